/*
 * Lists the technician's OSs and opens DetalheActivity for the OS that is tapped or the OS a push
 * notice carried. onCreate checks the session saved by LoginActivity, starts GpsService, binds the
 * list and registers HttpReceiver. onResume then asks HttpService for the OSs each time the screen
 * comes back to the front. The receiver rebuilds two parallel lists, the row texts and the OS ids,
 * and a tap maps the row position back to its id.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    private ListView listOs;
    private TextView semOs;
    private final ArrayList<String> itensLista = new ArrayList<String>();
    /**
     * Kept at the same indices as itensLista: position n in the list view is the OS whose id is
     * idsOs.get(n).
     */
    private final ArrayList<Integer> idsOs = new ArrayList<Integer>();
    private ArrayAdapter<String> mAdapter;
    private String idEmpresa;
    private String idTecnico;
    public HttpReceiver mHttpReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // VerificaLogin also loads idEmpresa and idTecnico into the fields that CriaServiceHttp
        // sends. The return keeps a logged-out start from touching the views or registering the
        // receiver.
        if (!VerificaLogin()) {
            Intent telaLogin = new Intent(getApplicationContext(), LoginActivity.class);
            telaLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(telaLogin);
            finish();
            return;
        }
        Intent gps = new Intent(getApplicationContext(), GpsService.class);
        // The value saved at login is passed to GpsService, or "" when it was never saved.
        gps.putExtra("metodoConsultaInicial", getSharedPreferences("DataFile", Context.MODE_PRIVATE).getString("metodoConsultaInicial", ""));
        startService(gps);

        semOs = findViewById(R.id.textViewSemOs);
        listOs = findViewById(R.id.list_os);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, itensLista);
        listOs.setAdapter(mAdapter);
        listOs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences.Editor prefs = getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit();
                // The chosen OS reaches DetalheActivity through the idOs preference rather than an
                // intent extra, and commit stores it before that activity starts.
                prefs.putInt("idOs", idsOs.get(position));
                prefs.commit();
                startActivity(new Intent(getApplicationContext(), DetalheActivity.class));
            }
        });
        // Created only after a successful login check. onResume takes a non-null receiver as the
        // sign that the screen is set up.
        mHttpReceiver = new HttpReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver,
                new IntentFilter(Constants.ACTION_RECEIVE_HTTP_OS));

        // Aviso de push tocado: a OS dele vai para a DetalheActivity como push_idOs, só na primeira criação
        int idOsPush = getIntent().getIntExtra("idOs", 0);
        // savedInstanceState is null only on a fresh creation, so a rotation or other recreation
        // does not reopen the pushed OS. An idOs of 0 means there was no push.
        if (idOsPush != 0 && savedInstanceState == null) {
            SharedPreferences.Editor prefs = getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit();
            prefs.putInt("push_idOs", idOsPush);
            prefs.commit();
            startActivity(new Intent(getApplicationContext(), DetalheActivity.class));
        }
    }

    /**
     * onResume also runs right after onCreate on the first start, so the first load happens here
     * as well. Without a receiver the request is skipped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A lista é recarregada ao voltar de uma OS, cujo status pode ter mudado
        if (mHttpReceiver != null) CriaServiceHttp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHttpReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
            mHttpReceiver = null;
        }
    }

    public boolean VerificaLogin() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
        // The key must be present and its value must be 1; any other stored number counts as
        // logged out.
        if (prefs.contains("Logado") && prefs.getInt("Logado", 0) == 1) {
            idEmpresa = prefs.getString("idEmpresa", "");
            idTecnico = prefs.getString("idTecnico", "");
            return true;
        }
        return false;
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
            Intent intentHttp = new Intent(getApplicationContext(), HttpService.class);
            intentHttp.setAction(Constants.ACTION_SEND_HTTP_OS);
            intentHttp.putExtra("Url", Constants.URL_SOMASEG_OS);
            intentHttp.putExtra("Host", Constants.HOST);
            intentHttp.putExtra("DbUsername", Constants.DBUSERNAME);
            intentHttp.putExtra("DbPassword", Constants.DBPASSWORD);
            intentHttp.putExtra("idEmpresa", idEmpresa);
            intentHttp.putExtra("idTecnico", idTecnico);
            getApplicationContext().startService(intentHttp);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    private class HttpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String httpResult = intent.getStringExtra("HttpResult");
            // An empty result means HttpService failed or the server answered outside 2xx. The
            // current rows stay on screen.
            if ("".equals(httpResult)) {
                ShowToastMessage("Erro ao carregar as OSs");
                return;
            }
            try {
                JSONObject json = new JSONObject(httpResult);
                String message = json.getString("message");
                if (message.equals("OK")) {
                    // Both lists are cleared and refilled in the same loop, so each reload
                    // replaces the rows instead of adding to them, and the indices stay aligned.
                    itensLista.clear();
                    idsOs.clear();
                    JSONArray lista = json.getJSONArray("os");
                    for (int i = 0; i < lista.length(); i++) {
                        JSONObject os = lista.getJSONObject(i);
                        idsOs.add(os.getInt("idOs"));
                        // Example: {idOs: 42, nomeCliente: "Cliente X", status: "Aberta", data:
                        // "d"} becomes a two-line row, "OS 42 - Cliente X" then "Aberta - d".
                        itensLista.add("OS " + os.getInt("idOs") + " - " + os.getString("nomeCliente")
                                + "\n" + os.getString("status") + " - " + os.getString("data"));
                    }
                    mAdapter.notifyDataSetChanged();
                    // The empty notice appears only after an OK reply with no OSs; errors leave
                    // whatever was shown before.
                    semOs.setVisibility(itensLista.isEmpty() ? View.VISIBLE : View.GONE);
                } else if (message.equals("REDIRECT")) {
                    // Unlike the screens built on ListaDaOsActivity, this one stays open after
                    // REDIRECT, and the next onResume sends the request again.
                    Utils.salvarDadosServidor(getApplicationContext(), json);
                    ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                } else if (message.equals("MIGRANDO")) {
                    ShowToastMessage(json.has("motivo") ? json.getString("motivo") : "No momento seu acesso está indisponível");
                } else {
                    ShowToastMessage("Erro ao carregar as OSs");
                }
            } catch (Exception e) {
                ShowToastMessage("Erro ao carregar as OSs");
            }
        }
    }
}
