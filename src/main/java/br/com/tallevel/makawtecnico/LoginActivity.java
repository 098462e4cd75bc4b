/*
 * Collects a user and password, posts them through HttpService with the login action, and waits
 * for the reply on a local receiver registered in onCreate. On an OK reply it stores the session
 * in the DataFile preferences, where MainActivity and GpsReceiver read it, and moves on to
 * MainActivity. Every other reply keeps the login form on screen and shows a message.
 */
package br.com.tallevel.makawtecnico;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText mUsuario;
    private EditText mSenha;
    private View mLoginForm;
    private View mLoginProgress;
    public HttpReceiver mHttpReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mUsuario = findViewById(R.id.usuario_login);
        mSenha = findViewById(R.id.senha_login);
        mLoginForm = findViewById(R.id.login_form);
        mLoginProgress = findViewById(R.id.login_progress);
        // The null check keeps this to one registration per instance; onDestroy removes it.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver,
                    new IntentFilter(Constants.ACTION_RECEIVE_HTTP_LOGIN));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHttpReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
            mHttpReceiver = null;
        }
    }

    /**
     * Errors from an earlier tap are cleared first. Only the first empty field, user before
     * password, gets an error and focus, and no request goes out until both are filled.
     */
    public void EntrarAcao(View v) {
        mUsuario.setError(null);
        mSenha.setError(null);
        if (TextUtils.isEmpty(mUsuario.getText().toString())) {
            mUsuario.setError("Este campo é obrigatório");
            mUsuario.requestFocus();
        } else if (TextUtils.isEmpty(mSenha.getText().toString())) {
            mSenha.setError("Este campo é obrigatório");
            mSenha.requestFocus();
        } else {
            CriaServiceHttp();
        }
    }

    private void CriaServiceHttp() {
        if (isOnline()) {
            // The form is hidden only when a request actually goes out; the receiver shows it
            // again on any reply.
            showProgress(true);
            Intent intentHttp = new Intent(getApplicationContext(), HttpService.class);
            intentHttp.setAction(Constants.ACTION_SEND_HTTP_LOGIN);
            intentHttp.putExtra("Url", Constants.URL_SOMASEG_LOGIN);
            intentHttp.putExtra("Host", Constants.HOST);
            intentHttp.putExtra("DbUsername", Constants.DBUSERNAME);
            intentHttp.putExtra("DbPassword", Constants.DBPASSWORD);
            // Both values are sent as typed, with no trimming, so surrounding spaces reach the
            // server.
            intentHttp.putExtra("usuario", mUsuario.getText().toString());
            intentHttp.putExtra("senha", mSenha.getText().toString());
            getApplicationContext().startService(intentHttp);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    private void showProgress(boolean show) {
        mLoginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        mLoginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void ShowToastMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    private class HttpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Restores the form before anything else, so it is usable again after a failure of any
            // kind.
            showProgress(false);
            String httpResult = intent.getStringExtra("HttpResult");
            if ("".equals(httpResult)) {
                ShowToastMessage("Erro ao realizar o login");
                return;
            }
            try {
                JSONObject json = new JSONObject(httpResult);
                String message = json.getString("message");
                if (message.equals("OK")) {
                    // Every value is read from the JSON before commit. A reply missing idEmpresa,
                    // idTecnico, produtos or metodoConsultaInicial throws into the catch, nothing
                    // is saved, and the stored session stays as it was.
                    SharedPreferences.Editor prefs = getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit();
                    prefs.putInt("Logado", 1);
                    prefs.putString("idEmpresa", json.getString("idEmpresa"));
                    prefs.putString("idTecnico", json.getString("idTecnico"));
                    prefs.putString("produtos", json.getJSONArray("produtos").toString());
                    prefs.putString("metodoConsultaInicial", json.getString("metodoConsultaInicial"));
                    // commit writes synchronously, so the VerificaLogin of the MainActivity
                    // started right after already sees Logado 1 and the ids.
                    prefs.commit();
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    finish();
                } else if (message.equals("REDIRECT")) {
                    // The reply goes to Utils.salvarDadosServidor and the user is asked to tap
                    // again; the form keeps its text for the retry.
                    Utils.salvarDadosServidor(getApplicationContext(), json);
                    ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                } else if (message.equals("MIGRANDO")) {
                    ShowToastMessage(json.has("motivo") ? json.getString("motivo") : "No momento seu acesso está indisponível");
                } else {
                    // A refusal from the server may carry its own text in motivo; without it the
                    // generic login error is shown.
                    ShowToastMessage(json.has("motivo") ? json.getString("motivo") : "Erro ao realizar o login");
                }
            } catch (Exception e) {
                ShowToastMessage("Erro ao realizar o login");
            }
        }
    }
}
