package br.com.tallevel.makawtecnico;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lista os usuários da conta de alarme do cliente da OS.
 */
public class UsuariosActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private ListView listUsuarios;
    private TextView textViewSemItens;
    public HttpReceiver mHttpReceiver;
    private int idOs;
    private String idEmpresa;
    private ArrayList<String> itensLista;
    private ArrayAdapter<String> mAdapter;
    private AlertDialog modalMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usuarios);
        if (!VerificaLogin()) {
            Intent telaLogin = new Intent(getApplicationContext(), LoginActivity.class);
            telaLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(telaLogin);
            finish();
        }
        progressBar = (ProgressBar) findViewById(R.id.progressbar_usuarios);
        listUsuarios = (ListView) findViewById(R.id.listview_usuarios);
        textViewSemItens = (TextView) findViewById(R.id.textViewSemItens_usuarios);

        Intent i = getIntent();
        idOs = i.getIntExtra("idOs", 0);
        idEmpresa = i.getStringExtra("idEmpresa");

        itensLista = new ArrayList<String>();
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, itensLista);
        listUsuarios.setAdapter(mAdapter);

        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter filtro = new IntentFilter(Constants.ACTION_RECEIVE_HTTP_USUARIOS);
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filtro);
            filtro = new IntentFilter(Constants.ACTION_RECEIVE_PUSH);
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filtro);
        }
        CriaServiceHttp();
    }

    public void onDestroy() {
        super.onDestroy();
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    private class HttpReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.ACTION_RECEIVE_HTTP_USUARIOS.equals(action)) {
                progressBar.setVisibility(View.GONE);
                String httpResult = intent.getStringExtra("HttpResult");
                if (!"".equals(httpResult)) {
                    try {
                        JSONObject json = new JSONObject(httpResult);
                        String message = json.getString("message");
                        if (message.equals("OK")) {
                            JSONArray usuarios = json.getJSONArray("usuarios");
                            for (int i = 0; i < usuarios.length(); i++) {
                                JSONObject j = usuarios.getJSONObject(i);
                                String telefone = j.getString("telefone");
                                itensLista.add(j.getString("numero") + " - " + j.getString("nome") + (telefone.equals("") ? "" : "\n" + telefone));
                            }
                            mAdapter.notifyDataSetChanged();
                            textViewSemItens.setVisibility(itensLista.isEmpty() ? View.VISIBLE : View.GONE);
                        } else if (message.equals("REDIRECT")) {
                            Utils.salvarDadosServidor(getApplicationContext(), json);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                            finish();
                        } else if (message.equals("MIGRANDO")) {
                            String migrando_motivo = (json.has("motivo")) ? json.getString("motivo") : "No momento seu acesso está indisponível";
                            ShowToastMessage(migrando_motivo);
                            finish();
                        } else {
                            ShowToastMessage("Erro ao carregar os usuários");
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao carregar os usuários");
                        finish();
                    }
                } else {
                    ShowToastMessage("Erro ao carregar os usuários");
                    finish();
                }
            }
            if (Constants.ACTION_RECEIVE_PUSH.equals(action)) {
                int idOsRecebida = intent.getIntExtra("idOs", 0);
                if (idOsRecebida != 0) {
                    modalMessage(idOsRecebida);
                }
            }
        }
    }

    public boolean VerificaLogin() {
        SharedPreferences prefs;
        try {
            prefs = this.getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            if (prefs.contains("Logado") && prefs.getInt("Logado", 0) == 1) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ShowToastMessage("Houve um erro ao recuperar as informações");
            return false;
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    private void ShowToastMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    private void CriaServiceHttp() {
        if (isOnline()) {
            Intent it = new Intent(getApplicationContext(), HttpService.class);
            it.setAction(Constants.ACTION_SEND_HTTP_USUARIOS);
            it.putExtra("Url", Constants.URL_SOMASEG_USUARIOS);
            it.putExtra("Host", Constants.HOST);
            it.putExtra("DbUsername", Constants.DBUSERNAME);
            it.putExtra("DbPassword", Constants.DBPASSWORD);
            it.putExtra("idEmpresa", idEmpresa);
            it.putExtra("idOs", idOs);
            getApplicationContext().startService(it);
        } else {
            progressBar.setVisibility(View.GONE);
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    private void modalMessage(int idOs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(UsuariosActivity.this);
        builder.setTitle("Central informa");
        builder.setMessage("A OS " + idOs + " foi atribuída a você!");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                modalMessage.dismiss();
            }
        });

        modalMessage = builder.create();
        modalMessage.show();
    }
}
