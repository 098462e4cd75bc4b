/*
 * Shows the maintenance items of one OS and opens NovosItensOSActivity to add more. onCreate takes
 * the OS, technician and company ids from the Intent, registers HttpReceiver for this screen's own
 * reply action and for push broadcasts, binds mAdapter to itensLista and asks HttpService for the
 * items with tipoItens "M". The reply lands in HttpReceiver, which rebuilds the list and keeps the
 * raw array in itensOSJson for the add screen. onResume repeats the request only when
 * "AtualizaTela" in "DataFile" is 1. That read consumes the flag, so onPause sets it again when
 * finishing after such a reload.
 */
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
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.makawtecnico.entity.ItemManutencao;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lista os itens de manutenção da OS e abre NovosItensOSActivity para adicionar itens do estoque
 * do técnico. Recarrega ao voltar quando "AtualizaTela" foi marcado, e o marca de novo ao sair.
 */
public class ManutencaoActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private ListView listItensOS;
    private TextView textViewSemItens;
    private MaterialButton btnAdicionar;

    /**
     * Registered once in onCreate and set back to null in onDestroy after unregistering; the null
     * check in onCreate keeps it from being registered twice.
     */
    public HttpReceiver mHttpReceiver;

    private String idEmpresa;
    private String idTecnico;
    /**
     * 0 when the Intent carries no "idOs" extra, and that 0 is sent to the server as is.
     */
    private int idOs;
    /**
     * The last "itensOs" array received, as JSON text. It stays null until the first OK reply, so
     * pressing the add button earlier passes a null extra.
     */
    private String itensOSJson;
    /**
     * Becomes true after onResume has reloaded because of the flag. Only then does onPause hand
     * the flag on to the screen below.
     */
    private boolean atualizaTelaAnterior = false;

    /**
     * Holds the dialog most recently built by modalMessage(int); the OK button dismisses whatever
     * this field holds when it is pressed.
     */
    private AlertDialog modalMessage;

    /**
     * Backing list of mAdapter: ArrayAdapter works on this same list, so mAdapter.clear() also
     * empties it and getView reads positions from it.
     */
    private ArrayList<ItemManutencao> itensLista;
    private ArrayAdapter<ItemManutencao> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manutencao);

        this.progressBar = findViewById(R.id.progressbar_manutencao);
        this.listItensOS = findViewById(R.id.listview_manutencao);
        this.textViewSemItens = findViewById(R.id.textViewSemItens_manutencao);
        this.btnAdicionar = findViewById(R.id.activity_manutencao_btn_adicionar);

        Intent intent = getIntent();
        idOs = intent.getIntExtra("idOs", 0);
        idTecnico = intent.getStringExtra("idTecnico");
        idEmpresa = intent.getStringExtra("idEmpresa");

        btnAdicionar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // itensOSJson is read at click time, so the add screen gets the latest reply
                // received.
                Intent intent = new Intent(getApplicationContext(), NovosItensOSActivity.class);
                intent.putExtra("tipo", "manutencao");
                intent.putExtra("itensOSJson", itensOSJson);
                // Os itens do estoque do técnico têm um só preço (precoVenda), o de dentro do estado
                intent.putExtra("dentroEstado", 1);
                intent.putExtra("idOs", idOs);
                intent.putExtra("idTecnico", idTecnico);
                intent.putExtra("idEmpresa", idEmpresa);
                startActivity(intent);
            }
        });

        // Without a saved login, opens LoginActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes
        // this screen.
        if (!VerificaLogin()) {
            Intent activity = new Intent(getApplicationContext(), LoginActivity.class);
            activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(activity);
            finish();
        }

        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();

            // Ação própria: PedidosActivity (que abre esta tela) segue registrada para RECEIVE_HTTP_GET_ITENS_OS
            IntentFilter filter = new IntentFilter(Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_GET_ITENS_OS_MANUTENCAO");
            // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);

            // PushReceiver sends this action with the assigned idOs; the receiver turns it into a
            // dialog.
            filter = new IntentFilter(Constants.ACTION_RECEIVE_PUSH);
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);
        }

        itensLista = new ArrayList<>();
        // Uses the two-line row layout. super.getView fills text1 from the item's toString, then
        // both lines are overwritten: quantity 2, price "12,50" and finalidade X give "Qtd.
        // utilizada: 2   Preço: R$ 12,50   X".
        mAdapter = new ArrayAdapter<ItemManutencao>(this, android.R.layout.simple_list_item_2, android.R.id.text1, itensLista) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ItemManutencao item = itensLista.get(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(item.getEspecificacao());
                ((TextView) view.findViewById(android.R.id.text2)).setText("Qtd. utilizada: " + item.getQtdUtilizada()
                        + "   Preço: R$ " + item.getPrecoVenda() + "   " + item.getFinalidade());
                return view;
            }
        };
        listItensOS.setAdapter(mAdapter);

        // The first load; items appear later, when HttpReceiver gets the reply.
        CriaServiceHttp();
    }

    @Override
    public void onResume() {
        super.onResume();

        //Verifica se deve refazer a chamada do HTTP Get para conseguir os itens da OS
        if (verificaAtualizaTela()) {
            atualizaTelaAnterior = true;
            CriaServiceHttp();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Devolve "AtualizaTela" à tela de baixo (PedidosActivity), que também mostra o estoque
        if (isFinishing() && atualizaTelaAnterior) {
            // commit writes synchronously, so the flag is stored before the activity below resumes
            // and reads it.
            getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit().putInt("AtualizaTela", 1).commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHttpReceiver != null) {
            try {
                // Unregisters from the same LocalBroadcastManager instance used in onCreate. If
                // this throws IllegalStateException, only a message is printed and the field keeps
                // its value.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    public boolean VerificaLogin() {
        try {
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            // Logged in only when "Logado" holds 1; a missing key, any other value or an exception
            // all give false.
            if (sharedPreferences.contains("Logado") && sharedPreferences.getInt("Logado", 0) == 1) {
                return true;
            }
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações");
        }
        return false;
    }

    /**
     * Lê e remove "AtualizaTela" (marcado por NovosItensOSActivity), para uma única recarga.
     */
    public boolean verificaAtualizaTela() {
        try {
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            if (sharedPreferences.contains("AtualizaTela")) {
                int dados = sharedPreferences.getInt("AtualizaTela", 0);
                // The key is removed whatever its value, so each stored flag triggers at most one
                // reload.
                sharedPreferences.edit().remove("AtualizaTela").commit();
                return dados == 1;
            }
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações");
        }
        return false;
    }

    private void CriaServiceHttp() {
        // Offline, only a toast is shown; the progress bar and list keep their current state.
        if (isOnline()) {
            progressBar.setVisibility(View.VISIBLE);
            textViewSemItens.setVisibility(View.GONE);

            Intent mServiceIntent = new Intent(getApplicationContext(), HttpService.class);
            // Uses the private SEND action; HttpReceiver listens for the matching
            // RECEIVE_..._MANUTENCAO action.
            mServiceIntent.setAction(Constants.PACKAGE_NAME + ".action.SEND_HTTP_GET_ITENS_OS_MANUTENCAO");
            mServiceIntent.putExtra("Url", "https://api.servidor.example/mobile/getItensOs");
            mServiceIntent.putExtra("Host", Constants.HOST);
            mServiceIntent.putExtra("DbUsername", Constants.DBUSERNAME);
            mServiceIntent.putExtra("DbPassword", Constants.DBPASSWORD);
            mServiceIntent.putExtra("idEmpresa", idEmpresa);
            mServiceIntent.putExtra("idTecnico", idTecnico);
            mServiceIntent.putExtra("idOs", idOs);
            mServiceIntent.putExtra("tipoItens", "M");
            getApplicationContext().startService(mServiceIntent);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        return netInfo != null && netInfo.isConnected();
    }

    private void ShowToastMessage(String mensagem) {
        Toast.makeText(getApplicationContext(), mensagem, Toast.LENGTH_SHORT).show();
    }

    private void modalMessage(int numeroOs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Central informa");
        builder.setMessage("A OS " + numeroOs + " foi atribuída a você!");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses through the field, not the dialog argument, so it closes the newest
                // dialog built.
                modalMessage.dismiss();
            }
        });

        modalMessage = builder.create();
        modalMessage.show();
    }

    private class HttpReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handles the item reply and push broadcasts; any other action is ignored.
            if ((Constants.PACKAGE_NAME + ".action.RECEIVE_HTTP_GET_ITENS_OS_MANUTENCAO").equals(action)) {
                progressBar.setVisibility(View.GONE);
                // Cleared before parsing, so a failed or non-OK reply leaves the list empty rather
                // than stale.
                mAdapter.clear();
                String resultado = intent.getStringExtra("HttpResult");
                try {
                    JSONObject jsonObject = new JSONObject(resultado);
                    String message = jsonObject.getString("message");
                    if (message.equals("OK")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("itensOs");
                        itensOSJson = jsonArray.toString();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            ItemManutencao item = new ItemManutencao();
                            item.setId(json.getString("id"));
                            item.setEspecificacao(json.getString("especificacao"));
                            // Changes the decimal point to a comma for display, e.g. "12.50"
                            // becomes "12,50".
                            item.setPrecoVenda(json.getString("precoVenda").replace('.', ','));
                            item.setFinalidade(json.getString("finalidade"));
                            // qtdUtilizada arrives as text. A non-numeric value throws
                            // NumberFormatException, which goes to the catch below, and the items
                            // already added stay in the list that the catch redraws.
                            item.setQtdUtilizada(Integer.parseInt(json.getString("qtdUtilizada")));
                            itensLista.add(item);
                        }
                        mAdapter.notifyDataSetChanged();
                        // The empty-list text shows only when the OK reply had zero items.
                        textViewSemItens.setVisibility(itensLista.isEmpty() ? View.VISIBLE : View.GONE);
                    } else if (message.equals("TECNICODIFERENTE")) {
                        // Toasts use the application context, so they still show after finish().
                        finish();
                        ShowToastMessage("O tecnico da OS não é você!");
                    } else if (message.equals("SEMTECNICO")) {
                        finish();
                        ShowToastMessage("Ordem de serviço sem técnico configurado ou inexistente!");
                    } else if (message.equals("REDIRECT")) {
                        // Stores the new server data through Utils.salvarDadosServidor, then asks
                        // for a retry and closes this screen.
                        Utils.salvarDadosServidor(getApplicationContext(), jsonObject);
                        ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        finish();
                    } else if (message.equals("MIGRANDO")) {
                        // Shows the server's "motivo" when the reply has one, otherwise a default
                        // text.
                        String motivo = jsonObject.has("motivo") ? jsonObject.getString("motivo") : "No momento seu acesso está indisponível";
                        ShowToastMessage(motivo);
                        finish();
                    } else {
                        // Any other message keeps the cleared list and shows the empty text.
                        textViewSemItens.setVisibility(View.VISIBLE);
                        ShowToastMessage("Erro ao carregar os itens");
                    }
                } catch (Exception e) {
                    // Inclui a resposta vazia ("") de uma falha do HttpService.
                    mAdapter.notifyDataSetChanged();
                    textViewSemItens.setVisibility(View.VISIBLE);
                    ShowToastMessage("Erro ao carregar os itens");
                    e.printStackTrace();
                }
            } else if (Constants.ACTION_RECEIVE_PUSH.equals(action)) {
                // A push with no idOs, or with 0, opens no dialog.
                int idOsRecebida = intent.getIntExtra("idOs", 0);
                if (idOsRecebida != 0) {
                    modalMessage(idOsRecebida);
                }
            }
        }
    }
}
