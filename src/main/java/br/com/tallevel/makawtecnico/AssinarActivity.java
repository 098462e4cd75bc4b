/*
 * Captures a customer's signature for a service order, saves it as a PNG and hands the file path
 * to HttpService for upload, then handles the server's reply. onCreate reads the order and signer
 * data from the launching Intent. enviar writes the bitmap, stores its path in photoPath and calls
 * CriaServiceHttp, which starts the service with that path. HttpReceiver, registered in onResume,
 * deletes the file when the ACTION_RECEIVE_HTTP_ASSINATURA broadcast arrives, then either closes
 * the screen or restores the form. criaAlerta puts a confirmation dialog in front of send, clear
 * and cancel.
 */
package br.com.tallevel.makawtecnico;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.makawtecnico.SignatureView.SignatureView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class AssinarActivity extends AppCompatActivity {

    private SignatureView signatureView;
    private View mProgressBar;
    private View mButtonForm;
    /**
     * Holds whichever dialog was built last, so the button listeners can dismiss it; both
     * CallPermissionUser and criaAlerta overwrite it.
     */
    private AlertDialog modalMensagem;
    private HttpReceiver mHttpReceiver;

    /**
     * Stays null until enviar saves a file. It then holds the file's absolute path, or "" after a
     * failed save, and HttpReceiver deletes the file at this path.
     */
    private String photoPath = null;

    /**
     * Defaults to 0 when the launching Intent has no "idOs" extra; the string fields below stay
     * null when their extras are missing.
     */
    private int idOs;
    private String nomeAssinante;
    private String idEmpresa;
    private String idTecnico;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_assinar);

        Boolean logado = VerificaLogin();

        // finish() only schedules the close, so the rest of onCreate still runs and sets up the
        // views after LoginActivity has been started.
        if (!logado){
            Intent it = new Intent(getApplicationContext(), LoginActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(it);
            finish();
        }

        signatureView = findViewById(R.id.signature_view_assinar);
        signatureView.setPenColor(Color.BLACK);
        signatureView.setPenSize(5.0f);
        signatureView.setTamanhoFixo(true);
        signatureView.setEnableSignature(true);
        // A transparent background lets the layout behind the drawing area show through.
        signatureView.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        mButtonForm = findViewById(R.id.brn_form_assinar);
        mProgressBar = findViewById(R.id.progress_assinar);

        Intent it = getIntent();
        nomeAssinante = it.getStringExtra("nomeAssinante");
        idOs = it.getIntExtra("idOs", 0);
        idEmpresa = it.getStringExtra("idEmpresa");
        idTecnico = it.getStringExtra("idTecnico");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the storage permission is checked again after the user returns
        // from the system permission dialog or from settings.
        CallPermissionUser();

        // Registra receiver para receber informações da requisição http
        if (mHttpReceiver == null) {
            // The null check keeps a pause/resume cycle from registering a second receiver. The
            // field is cleared only when the receiver is released as the screen finishes.
            mHttpReceiver = new HttpReceiver();
            IntentFilter httpIt = new IntentFilter(Constants.ACTION_RECEIVE_HTTP_ASSINATURA);
            LocalBroadcastManager.getInstance(AssinarActivity.this).registerReceiver(mHttpReceiver, httpIt);
        }
    }

    @Override
    protected void onStop() {
        // A screen that is only stopped (another app in front) keeps its receiver, so an upload
        // result that arrives meanwhile is still handled; onDestroy releases it otherwise.
        super.onStop();

        // fecha receiver para não receber informações da requisição http
        if (mHttpReceiver != null && isFinishing()) {
            try {
                LocalBroadcastManager.getInstance(AssinarActivity.this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException exc) {
                System.out.println("Não foi possível unregistrar httpreceiver (Assinar)");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // fecha receiver para não receber informações da requisição http
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(AssinarActivity.this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException exc) {
                System.out.println("Não foi possível unregistrar httpreceiver (Assinar)");
            }
        }
    }

    /**
     * Home, Back and Menu only show a hint and return false; every other key returns true without
     * calling super. Either way, leaving the screen is left to the Cancelar button.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                ShowToastMessage("Clique em cancelar para sair da assinatura");
                return false;
        }
        return true;
    }

    public boolean VerificaLogin(){

        try {
            Context ctx = getApplicationContext();
            SharedPreferences prefs =
                    ctx.getSharedPreferences("DataFile", Context.MODE_PRIVATE);

            // Only a stored "Logado" value of 1 counts as logged in. A missing key, any other
            // value or an exception all give false, and the exception case also shows a toast.
            return prefs.contains("Logado") && (prefs.getInt("Logado", 0) == 1);
        } catch (Exception e){
            ShowToastMessage("Houve um erro ao recuperar as informações");
            return false;
        }
    }

    public void enviar(View view){

        // An empty canvas stops the flow here, so no file is written and no request is sent.
        if(signatureView.isBitmapEmpty()) {
            ShowToastMessage("Insira uma assinatura");
        } else {
            try {
                // The timestamp becomes the file name, so a signature saved at 14:30:05 gets a
                // name ending in _143005.png. Two saves within the same second share a name.
                final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                File photoDir;

                // From Android 10 on, the file goes to the app-specific Pictures directory, which
                // needs no storage permission. Older versions write to the shared public Pictures
                // directory, which relies on the WRITE_EXTERNAL_STORAGE grant requested by
                // CallPermissionUser.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    System.out.println("Create file: SDK >= Q");
                    photoDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/MakawTecnico");
                    photoDir.mkdirs();
                } else {
                    System.out.println("Create file: SDK < Q");
                    File mediaDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    photoDir = new File(mediaDir + "/MakawTecnico");
                    photoDir.mkdirs();
                }

                // mkdirs returns false when the folder already exists, so the code checks that the
                // folder exists instead of checking that return value.
                if (photoDir.exists()) {
                    File file = new File(photoDir.getAbsolutePath()+"/",timeStamp+".png");
                    Bitmap bitmap = signatureView.getSignatureBitmap();
                    FileOutputStream out = new FileOutputStream(file);

                    if (bitmap == null) {
                        throw new FileNotFoundException();
                    }

                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();

                    if(bitmap == null) {
                        throw new FileNotFoundException();
                    }

                    // photoPath must be set before CriaServiceHttp, because that method copies the
                    // field into the service Intent.
                    photoPath = file.getAbsolutePath();

                    // Cria serviço para enviar a assinatura para o servidor
                    CriaServiceHttp();
                } else {
                    throw new FileNotFoundException();
                }

            } catch (Exception e){
                // Any failure lands here, including a missing folder or a null bitmap. It resets
                // photoPath to "" and starts no upload, and the form stays visible.
                e.printStackTrace();
                photoPath = "";
                ShowToastMessage("Falha ao criar arquivo temporário de assinatura");
            }

        }
    }

    public void cancelar(View view){
        // Finishing lets onStop and onDestroy release the HTTP receiver.
        finish();
    }

    public void limpar(View view){
        signatureView.clearCanvas();
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        return netInfo != null && netInfo.isConnected();
    }

    private void showProgress(final boolean show) {
        // While a request is pending, the spinner replaces both the signature view and the
        // buttons, so nothing can be sent a second time. false restores the form.
        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        signatureView.setVisibility(show ? View.GONE : View.VISIBLE);
        mButtonForm.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private class HttpReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter only admits this action, but the check keeps the handler tied to the
            // signature reply.
            if(Constants.ACTION_RECEIVE_HTTP_ASSINATURA.equals(intent.getAction())){

                //Deleta imagem de assinatura
                if (photoPath != null) {
                    File fdelete = new File(photoPath);
                    fdelete.delete();
                }

                //Obtem resposta do servidor
                String resp = intent.getStringExtra("HttpResult");

                // An empty reply skips parsing and goes straight to the generic failure message.
                if (!"".equals(resp)) {
                    try {
                        JSONObject json = new JSONObject(resp);

                        //Recupera resposta
                        String message = json.getString("message");

                        // On success the screen closes, so the progress view is not reset.
                        if (message.equals("OK")) {
                            ShowToastMessage("Assinatura enviada com sucesso");
                            finish();
                        }else if(message.equals("REDIRECT")){
                            // Passes the whole reply to Utils.salvarDadosServidor, then asks the
                            // user to try again on the restored form.
                            Utils.salvarDadosServidor(getApplicationContext(), json);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                            showProgress(false);
                        }else if(message.equals("MIGRANDO")){
                            String motivo = "No momento seu acesso está indisponível";
                            // The server may supply its own reason text; otherwise the default
                            // message above is shown.
                            if(json.has("motivo")) {
                                motivo = json.getString("motivo");
                            }
                            ShowToastMessage(motivo);
                            showProgress(false);
                        } else {
                            ShowToastMessage("Falha ao enviar assinatura");
                            showProgress(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Falha ao enviar assinatura");
                        showProgress(false);
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowToastMessage("Falha ao enviar assinatura");
                    showProgress(false);
                }
            }
        }
    }

    private void ShowToastMessage(String message) {
        // Uses the application context, so the toast can still show while or after this screen
        // finishes.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    private void CriaServiceHttp(){
        // When offline, only a toast is shown; the progress view is never displayed, so the form
        // stays usable.
        if (isOnline()){
            showProgress(true);
            Intent intentHttp = new Intent(getApplicationContext(), HttpService.class);
            intentHttp.setAction(Constants.ACTION_SEND_HTTP_ASSINATURA);
            intentHttp.putExtra("Url", Constants.URL_SEND_ASSINATURA);
            intentHttp.putExtra("Host", Constants.HOST);
            intentHttp.putExtra("DbUsername", Constants.DBUSERNAME);
            intentHttp.putExtra("DbPassword", Constants.DBPASSWORD);
            intentHttp.putExtra("idEmpresa", idEmpresa);
            intentHttp.putExtra("idTecnico", idTecnico);
            intentHttp.putExtra("idOs", idOs);
            intentHttp.putExtra("photoPath", photoPath);
            // "somaseg" is always sent as 0 from this screen.
            intentHttp.putExtra("somaseg", 0);
            intentHttp.putExtra("nomeAssinante",nomeAssinante);
            // The service runs independently of this screen; its reply reaches HttpReceiver only
            // while the receiver is registered.
            getApplicationContext().startService(intentHttp);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    private void CallPermissionUser() {
        // Nothing happens once the storage permission is granted. Otherwise the user first sees an
        // explanation when the system says one is due, or gets the system request straight away.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Permissão");
                // The dialog cannot be dismissed by tapping outside it, so the user must choose
                // between granting the permission and leaving the screen.
                builder.setCancelable(false);
                builder.setMessage("Este app necessita de permissão para salvar as assinaturas");

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        modalMensagem.dismiss();
                        AskPermissionUser();
                    }
                });
                builder.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        modalMensagem.dismiss();
                        finish();
                    }
                });
                modalMensagem = builder.create();
                modalMensagem.show();
            } else {
                AskPermissionUser();
            }
        }
    }

    private void AskPermissionUser() {
        // The request is made with Constants.CAMERA_PERMISSION as its request code.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.CAMERA_PERMISSION);
    }

    /**
     * The tapped view's tag picks the action: "1" sends, "2" clears, "3" cancels. For example, tag
     * "2" gives the title "Limpar" and the message "Deseja realmente limpar esta assinatura?". Any
     * other tag leaves the title empty, and OK then does nothing.
     */
    public void criaAlerta(final View view) {
        String message = "";

        if (view.getTag().toString().equals("1")) {
            message = "Enviar";
        } else if (view.getTag().toString().equals("2")) {
            message = "Limpar";
        } else if (view.getTag().toString().equals("3")) {
            message = "Cancelar";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(message);
        builder.setCancelable(false);
        builder.setMessage("Deseja realmente " + message.toLowerCase() + " esta assinatura?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                modalMensagem.dismiss();

                // The tag is read again when OK is pressed, so the action matches the button that
                // opened the dialog.
                if (view.getTag().toString().equals("1")) {
                    enviar(view);
                } else if (view.getTag().toString().equals("2")) {
                    limpar(view);
                } else if (view.getTag().toString().equals("3")) {
                    cancelar(view);
                }
            }
        });
        builder.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                modalMensagem.dismiss();
            }
        });
        modalMensagem = builder.create();
        modalMensagem.show();
    }
}
