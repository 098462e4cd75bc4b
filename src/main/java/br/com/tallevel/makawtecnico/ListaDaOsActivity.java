/*
 * Fetches one list for an OS and shows it as plain text rows. Through the constructor, a subclass
 * supplies the send and reply actions, the URL, the JSON key that holds the array, and the empty
 * and error texts, and linha turns each JSON object into a row. onCreate registers HttpReceiver
 * for the reply action and then asks HttpService for the list. The receiver fills the list on an
 * OK reply and closes the screen on any other reply or failure.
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
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tela que lista o que o servidor devolve para a OS (extras idOs e idEmpresa): o histórico de
 * atendimento, os usuários ou as zonas da conta de alarme.
 */
public abstract class ListaDaOsActivity extends AppCompatActivity {

    private final String acaoEnvio;
    private final String acaoResposta;
    private final String url;
    /**
     * Name of the array inside an OK reply, for example "historico" for
     * HistoricoAtendimentoActivity.
     */
    private final String chaveLista;
    private final String textoVazio;
    private final String textoErro;
    private ProgressBar progressBar;
    private TextView textViewSemItens;
    public HttpReceiver mHttpReceiver;
    private int idOs;
    private String idEmpresa;
    private ArrayList<String> itensLista;
    private ArrayAdapter<String> mAdapter;

    protected ListaDaOsActivity(String acaoEnvio, String acaoResposta, String url, String chaveLista,
                                String textoVazio, String textoErro) {
        this.acaoEnvio = acaoEnvio;
        this.acaoResposta = acaoResposta;
        this.url = url;
        this.chaveLista = chaveLista;
        this.textoVazio = textoVazio;
        this.textoErro = textoErro;
    }

    /** O texto da linha de um item da lista devolvida pelo servidor. */
    protected abstract String linha(JSONObject item) throws JSONException;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_os);
        // finish only marks the activity to close, so onCreate still continues below after sending
        // a logged-out user to LoginActivity.
        if (!VerificaLogin()) {
            Intent telaLogin = new Intent(getApplicationContext(), LoginActivity.class);
            telaLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(telaLogin);
            finish();
        }
        progressBar = findViewById(R.id.progressbar_lista);
        textViewSemItens = findViewById(R.id.textViewSemItens_lista);
        textViewSemItens.setText(textoVazio);

        Intent i = getIntent();
        // 0 when the extra is missing; the value is sent to the server as it is.
        idOs = i.getIntExtra("idOs", 0);
        idEmpresa = i.getStringExtra("idEmpresa");

        itensLista = new ArrayList<String>();
        // The adapter holds itensLista itself, so the receiver only appends to that list and calls
        // notifyDataSetChanged.
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, itensLista);
        ((ListView) findViewById(R.id.listview_lista)).setAdapter(mAdapter);

        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            // Registered before CriaServiceHttp starts the service, so a receiver is already
            // listening when the reply arrives.
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, new IntentFilter(acaoResposta));
        }
        CriaServiceHttp();
    }

    public void onDestroy() {
        super.onDestroy();
        if (mHttpReceiver != null) {
            try {
                // The catch only logs, so a failed unregister never interrupts destruction.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    private class HttpReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            // The spinner is hidden first so that it goes away on every outcome, including the
            // ones that close the screen.
            progressBar.setVisibility(View.GONE);
            String httpResult = intent.getStringExtra("HttpResult");
            if (!"".equals(httpResult)) {
                try {
                    JSONObject json = new JSONObject(httpResult);
                    String message = json.getString("message");
                    if (message.equals("OK")) {
                        // Rows are appended without clearing, which works because CriaServiceHttp
                        // runs once per onCreate, so a single reply fills the list. Example: a
                        // historico array of three objects gives three rows in the server's order.
                        JSONArray lista = json.getJSONArray(chaveLista);
                        for (int i = 0; i < lista.length(); i++) {
                            itensLista.add(linha(lista.getJSONObject(i)));
                        }
                        mAdapter.notifyDataSetChanged();
                        // The empty text appears only after an OK reply with an empty array; every
                        // other path closes the screen instead.
                        textViewSemItens.setVisibility(itensLista.isEmpty() ? View.VISIBLE : View.GONE);
                    } else if (message.equals("REDIRECT")) {
                        // The reply is passed to Utils.salvarDadosServidor and the screen closes,
                        // so the user retries by opening it again.
                        Utils.salvarDadosServidor(getApplicationContext(), json);
                        ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        finish();
                    } else if (message.equals("MIGRANDO")) {
                        String migrando_motivo = (json.has("motivo")) ? json.getString("motivo") : "No momento seu acesso está indisponível";
                        ShowToastMessage(migrando_motivo);
                        finish();
                    } else {
                        ShowToastMessage(textoErro);
                        finish();
                    }
                } catch (Exception e) {
                    // Reached on malformed JSON, a missing message or list key, or an exception
                    // from linha; all of these show textoErro and close the screen.
                    e.printStackTrace();
                    ShowToastMessage(textoErro);
                    finish();
                }
            } else {
                ShowToastMessage(textoErro);
                finish();
            }
        }
    }

    public boolean VerificaLogin() {
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
        return prefs.contains("Logado") && prefs.getInt("Logado", 0) == 1;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    private void ShowToastMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    private void CriaServiceHttp() {
        if (isOnline()) {
            Intent it = new Intent(getApplicationContext(), HttpService.class);
            it.setAction(acaoEnvio);
            it.putExtra("Url", url);
            it.putExtra("Host", Constants.HOST);
            it.putExtra("DbUsername", Constants.DBUSERNAME);
            it.putExtra("DbPassword", Constants.DBPASSWORD);
            it.putExtra("idEmpresa", idEmpresa);
            it.putExtra("idOs", idOs);
            getApplicationContext().startService(it);
        } else {
            // When offline, no request is sent and the screen stays open with the spinner hidden
            // and no rows.
            progressBar.setVisibility(View.GONE);
            ShowToastMessage("Sem internet disponível no momento");
        }
    }
}
