/*
 * Shows a paged alarm history for one account in a ListView and pops up a dialog when a work order
 * is assigned to the technician. Pages are requested by starting HttpService from the scroll
 * listener's onLoadMore callback. JSON arrives as ACTION_RECEIVE_HTTP_HISTORICO broadcasts handled
 * by HttpReceiver, which appends rows to itensLista and refreshes mAdapter. Two fields carry state
 * between pages: contador is replaced by each OK response and sent with the next request, and
 * mesAno holds the last month label seen. The receiver is registered in onCreate and unregistered
 * in onDestroy.
 */
package br.com.tallevel.makawtecnico;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each list row is a HashMap of display strings; a row with an empty "dia" is the "no events"
 * placeholder and is drawn differently.
 */
public class AlarmesActivity extends AppCompatActivity {

    private ListView listAlarmes;
    private View footerView;
    public HttpReceiver mHttpReceiver;
    /**
     * True in landscape; getView reads it to choose which user/zone column is visible.
     */
    private boolean paisagem;
    /**
     * Last month label appended, kept across pages so a month header is not repeated when a month
     * spans two responses.
     */
    private String mesAno = "";
    int contaSomaseg;
    String dbSomaseg;
    /**
     * Paging cursor: overwritten by the server's "contador" on each OK response and sent back in
     * the next request; 0 with an empty page means the account has no events.
     */
    private int contador;
    private int idOs;
    private String idEmpresa;
    private ArrayAdapter<HashMap<String, String>> mAdapter;
    private ArrayList<HashMap<String, String>> itensLista;
    private AlertDialog modalMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_alarmes);
        // Without a login the login screen is started and this activity is finished.
        if (!VerificaLogin()) {
            Intent telaLogin = new Intent(getApplicationContext(), LoginActivity.class);
            telaLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(telaLogin);
            finish();
        }
        Intent i = getIntent();
        contaSomaseg = i.getIntExtra("contaSomaseg", 0);
        dbSomaseg = i.getStringExtra("dbSomaseg");
        idOs = i.getIntExtra("idOs", 0);
        idEmpresa = i.getStringExtra("idEmpresa");
        // One receiver instance serves both the history results and the push notifications.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter filtro = new IntentFilter(Constants.ACTION_RECEIVE_HTTP_HISTORICO);
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filtro);
            filtro = new IntentFilter(Constants.ACTION_RECEIVE_PUSH);
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filtro);
        }
        // No request is sent here; the first fetch comes through the scroll listener's onLoadMore.
        criaListaAlarme();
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

    /**
     * The page number is ignored; which page comes next is decided by contador alone.
     */
    public void customLoadMoreDataFromApi(int page) {
        CriaServiceHttp();
    }

    private void criaListaAlarme() {
        /*OBTEM STATUS DO DISPOSITIVO*/
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            paisagem = true;
        } else {
            paisagem = false;
        }

        /*CRIA LISTA DE ALARMES*/
        listAlarmes = findViewById(R.id.list_alarmes);
        /*=============CRIA LAYOUT FOOTER==============*/
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer stays until a response with no alarms arrives or the device is offline.
        footerView = inflater.inflate(R.layout.list_footer, null, false);
        listAlarmes.addFooterView(footerView);
        itensLista = new ArrayList<HashMap<String, String>>();
        // The anonymous adapter reads itensLista directly, so rows must be added to that list
        // before calling notifyDataSetChanged.
        mAdapter = new ArrayAdapter<HashMap<String, String>>(this, R.layout.list_alarmes, itensLista) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = LayoutInflater.from(this.getContext()).inflate(R.layout.list_alarmes, parent, false);

                TextView dia = view.findViewById(R.id.historico_dia);
                TextView evento = view.findViewById(R.id.historico_evento);
                TextView particao = view.findViewById(R.id.historico_particao);
                TextView usuarioZona = view.findViewById(R.id.historico_usuario_zona);
                TextView usuarioZona2 = view.findViewById(R.id.historico_usuario_zona2);
                TextView textMesAno = view.findViewById(R.id.textView);
                TextView cabecalhoUsuarioZona = view.findViewById(R.id.c_h_usuariozona);
                LinearLayout menu_historico = view.findViewById(R.id.menu_historico);

                HashMap<String, String> item = itensLista.get(position);
                // The column header menu is shown only on the first row, acting as a header for
                // the whole list.
                if (position != 0) {
                    menu_historico.setVisibility(View.GONE);
                }
                // Placeholder rows hide every column but the event text, center it and drop the
                // list dividers.
                if (!item.get("dia").equals("")) {
                    dia.setText(item.get("dia"));
                    evento.setText(item.get("evento"));
                    particao.setText(item.get("noParticao"));
                    usuarioZona.setText(item.get("usuarioZona"));
                    usuarioZona2.setText(item.get("usuarioZona"));
                } else {
                    dia.setVisibility(View.GONE);
                    particao.setVisibility(View.GONE);
                    usuarioZona.setVisibility(View.GONE);
                    usuarioZona2.setVisibility(View.GONE);
                    evento.setText(item.get("evento"));
                    evento.setGravity(Gravity.CENTER);
                    listAlarmes.setDivider(null);
                }

                // Rows whose alarmeMensagem is "A" are drawn red; all other rows, including the
                // placeholder, are blue.
                if (item.containsKey("alarmeMensagem") && item.get("alarmeMensagem").equals("A")) {
                    dia.setTextColor(Color.RED);
                    evento.setTextColor(Color.RED);
                    particao.setTextColor(Color.RED);
                    usuarioZona.setTextColor(Color.RED);
                    usuarioZona2.setTextColor(Color.RED);
                } else {
                    dia.setTextColor(Color.BLUE);
                    evento.setTextColor(Color.BLUE);
                    particao.setTextColor(Color.BLUE);
                    usuarioZona.setTextColor(Color.BLUE);
                    usuarioZona2.setTextColor(Color.BLUE);
                }
                // Only the first row of each month carries "mesAno", so only that row shows the
                // month label.
                if (item.containsKey("mesAno")) {
                    textMesAno.setText(item.get("mesAno"));
                    textMesAno.setVisibility(View.VISIBLE);
                }


                // Landscape shows the separate user/zone column with its header; portrait hides
                // them and shows usuarioZona2 below unless the value is empty.
                if (paisagem) {
                    usuarioZona.setVisibility(View.VISIBLE);
                    usuarioZona2.setVisibility(View.GONE);
                    cabecalhoUsuarioZona.setVisibility(View.VISIBLE);
                } else {
                    usuarioZona.setVisibility(View.GONE);
                    cabecalhoUsuarioZona.setVisibility(View.GONE);
                    if (item.containsKey("usuarioZona") && item.get("usuarioZona").equals("")) {
                        usuarioZona2.setVisibility(View.GONE);
                    } else {
                        usuarioZona2.setVisibility(View.VISIBLE);
                    }
                }
                return view;
            }
        };
        listAlarmes.setAdapter(mAdapter);

        listAlarmes.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // Triggered only when new data needs to be appended to the list
                customLoadMoreDataFromApi(page);
                return true;
            }
        });

        contador = 0;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rows are rebuilt on notifyDataSetChanged, so refreshing paisagem is enough to switch the
        // layout of visible rows.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            paisagem = true;
        } else {
            paisagem = false;
        }
        mAdapter.notifyDataSetChanged();
    }

    private class HttpReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            JSONObject json;
            if (Constants.ACTION_RECEIVE_HTTP_HISTORICO.equals(action)) {
                String httpResult = intent.getStringExtra("HttpResult");
                // An empty result, an unknown message or any parse exception all end with the same
                // toast and close the activity.
                if (!"".equals(httpResult)) {
                    try {
                        json = new JSONObject(httpResult);
                        String message = json.getString("message");
                        if (message.equals("OK")) {
                            JSONArray jsonArrayAlarmes;
                            JSONObject j;
                            // The loop runs countAlarmes times, so an "alarmes" array shorter than
                            // countAlarmes makes getJSONObject throw and lands in the catch block.
                            int countAlarmes = json.getInt("countAlarmes");
                            contador = json.getInt("contador");
                            HashMap<String, String> item = new HashMap<>();

                            if (countAlarmes > 0) {
                                jsonArrayAlarmes = json.getJSONArray("alarmes");
                                List<HashMap<String, String>> newList = new ArrayList<>();
                                for (int i = 0; i < countAlarmes; i++) {
                                    j = jsonArrayAlarmes.getJSONObject(i);
                                    item = new HashMap<String, String>();
                                    // Example: three alarms with mesAno X, X, Y after a previous
                                    // page ending in X give no header on the first two and a
                                    // header on the third.
                                    if (!j.getString("mesAno").equals(mesAno)) {
                                        mesAno = j.getString("mesAno");
                                        item.put("mesAno", j.getString("mesAno"));
                                    }
                                    item.put("alarmeMensagem", j.getString("alarmeMensagem"));
                                    item.put("dia", j.getString("dataRecepcao"));
                                    item.put("evento", j.getString("evento"));
                                    item.put("noParticao", j.getString("noParticao"));
                                    item.put("usuarioZona", j.getString("usuarioZona"));
                                    // Inserting at index i equals appending, since i always
                                    // matches newList's current size.
                                    newList.add(i, item);
                                }
                                itensLista.addAll(newList);
                                mAdapter.notifyDataSetChanged();
                            } else {
                                // An empty page ends paging, so the loading footer is removed.
                                listAlarmes.removeFooterView(footerView);
                                // The placeholder is added only when contador is 0, so an empty
                                // page after earlier data adds nothing.
                                if (contador == 0) {
                                    item = new HashMap<String, String>();
                                    item.put("dia", "");
                                    item.put("evento", "Não há eventos para esta conta");
                                    itensLista.add(item);
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        } else if (message.equals("REDIRECT")) {
                            // The response JSON is passed to Utils.salvarDadosServidor before
                            // closing, so the user is asked to retry instead of the request being
                            // resent.
                            Utils.salvarDadosServidor(getApplicationContext(), json);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                            finish();
                        } else if (message.equals("MIGRANDO")) {
                            // "motivo" is optional; without it a generic unavailability text is
                            // shown.
                            String migrando_motivo = (json.has("motivo")) ? json.getString("motivo") : "No momento seu acesso está indisponível";
                            ShowToastMessage(migrando_motivo);
                            finish();
                        } else {
                            ShowToastMessage("Erro ao carregar os alarmes");
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao carregar os alarmes");
                        System.out.println(e.getMessage());
                        finish();
                    }
                } else {
                    ShowToastMessage("Erro ao carregar os alarmes");
                    finish();
                }
            }
            // Checked separately from the history action, so a push shows its dialog whatever
            // state the list is in.
            if (Constants.ACTION_RECEIVE_PUSH.equals(action)) {
                int idOsRecebida = intent.getIntExtra("idOs", 0);
                // An intent without "idOs" gives 0 and is ignored.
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
            // Logged in only when the "DataFile" preferences hold "Logado" equal to 1; a read
            // error counts as logged out.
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
        // A null active network means no connectivity, so it is checked before isConnected.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    private void ShowToastMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    private void CriaServiceHttp() {
        // Offline, no request is made and the footer is removed; this is also the branch reached
        // on each later onLoadMore call.
        if (isOnline()) {
            Intent it = new Intent(getApplicationContext(), HttpService.class);
            it.setAction(Constants.ACTION_SEND_HTTP_HISTORICO);
            it.putExtra("Url", "https://www.servidor-tecnico.example/mobile/historicoTecnico");
            it.putExtra("Host", Constants.HOST);
            it.putExtra("DbUsername", Constants.DBUSERNAME);
            it.putExtra("DbPassword", Constants.DBPASSWORD);
            it.putExtra("idEmpresa", idEmpresa);
            it.putExtra("idConta", contaSomaseg);
            // The current contador tells the server where the previous page ended.
            it.putExtra("contador", contador);
            it.putExtra("dbSomaseg", dbSomaseg);
            getApplicationContext().startService(it);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
            listAlarmes.removeFooterView(footerView);
        }
    }

    private void modalMessage(int idOs) {
        // The dialog is kept in a field so the OK handler can dismiss it; a second push replaces
        // the reference with the newer dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(AlarmesActivity.this);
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
