/*
 * Shows the items recorded on one service order and lets the technician change the quantity used
 * of each one, then sends the changes back. onCreate reads the order and user ids from the
 * launching Intent, builds a list adapter over itensLista and starts an HttpService GET. The reply
 * comes back as a local broadcast to HttpReceiver, which refills itensLista and records whether
 * the standard fiscal codes are configured. The plus and minus buttons change each item in memory.
 * Save sends only the changed items and then reloads the list. The three action buttons only work
 * once a GET has set temcfopPadraoConfig to 1.
 */
package br.com.tallevel.makawtecnico;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.makawtecnico.entity.ItemPedidoOS;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PedidosActivity extends AppCompatActivity {

    //Componentes
    private ProgressBar progressBar;
    /**
     * The list is hidden while a request is in flight and hidden again by ShowNenhumResultado when
     * the order has no items.
     */
    private ListView listItensOS;
    private MaterialButton btnSalvar;
    private MaterialButton btnMeuEstoque;
    private MaterialButton btnPedirProdutos;
    private MaterialCardView cardView;
    private TextView textViewSemItens;
    private View divider;

    /**
     * The same receiver instance is registered for three actions. onDestroy unregisters it once,
     * and a single unregister call on LocalBroadcastManager removes all of its filters.
     */
    public HttpReceiver mHttpReceiver;

    private String idEmpresa;
    private String idTecnico;
    /**
     * Defaults to 0 when the Intent has no "idOs" extra. It is sent unchanged in every request and
     * forwarded to the other screens.
     */
    private int idOs;

    /**
     * Raw JSON text of the "itensOs" array from the last GET that had items. It stays null until
     * then and is passed to NovosItensOSActivity.
     */
    private String itensOSJson;
    /**
     * Starts at 0 and is only overwritten by a successful GET reply, so temCfopPadrao blocks every
     * button until the server reports 1.
     */
    private int temcfopPadraoConfig = 0;
    /**
     * Only read from the Intent and forwarded to NovosItensOSActivity. It falls back to 1 when the
     * extra is absent.
     */
    private int idEmpresaOS = 1;
    private int dentroEstado = 1;
    //Modal
    private AlertDialog modalMessage;

    //Listview
    private ArrayList<ItemPedidoOS> itensLista;
    /**
     * Backed directly by itensLista, so clearing the adapter empties the list, and rows appended
     * to itensLista appear after notifyDataSetChanged.
     */
    private ArrayAdapter<ItemPedidoOS> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views are looked up right after setContentView because showProgress, called a few
        // lines later, dereferences every one of them.
        setContentView(R.layout.activity_pedido);

        this.progressBar = findViewById(R.id.progressbar_itensPedidos);
        this.listItensOS = findViewById(R.id.listview_itensPedidos);
        this.textViewSemItens = findViewById(R.id.textViewSemItens_itensPedidos);
        this.btnSalvar = findViewById(R.id.activity_pedido_btn_salvar);
        this.btnMeuEstoque = findViewById(R.id.activity_pedido_btn_meu_estoque);
        this.btnPedirProdutos = findViewById(R.id.activity_pedido_btn_pedir_produtos);
        this.divider = findViewById(R.id.activity_pedido_divider);

        Intent intent = getIntent();
        idEmpresaOS = intent.getIntExtra("idEmpresaOS", 1);
        dentroEstado = intent.getIntExtra("dentroEstado", 1);
        idOs = intent.getIntExtra("idOs", 0);
        idTecnico = intent.getStringExtra("idTecnico");
        idEmpresa = intent.getStringExtra("idEmpresa");

        // Opens the technician's stock screen for this order. It is gated by the fiscal-code check
        // like the other two buttons.
        btnMeuEstoque.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(temCfopPadrao()) {
                    Intent intent = new Intent(getApplicationContext(), ManutencaoActivity.class);
                    intent.putExtra("dentroEstado", dentroEstado);
                    intent.putExtra("idOs", idOs);
                    intent.putExtra("idTecnico", idTecnico);
                    intent.putExtra("idEmpresa", idEmpresa);
                    startActivity(intent);
                }
            }
        });

        // Opens the item picker in "pedido" mode and hands it the current items JSON, which is
        // null if no GET with items has finished yet.
        btnPedirProdutos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(temCfopPadrao()) {
                    Intent intent = new Intent(getApplicationContext(), NovosItensOSActivity.class);
                    intent.putExtra("tipo", "pedido");
                    intent.putExtra("itensOSJson", itensOSJson);
                    intent.putExtra("idEmpresaOS", idEmpresaOS);
                    intent.putExtra("dentroEstado", dentroEstado);
                    intent.putExtra("idOs", idOs);
                    intent.putExtra("idTecnico", idTecnico);
                    intent.putExtra("idEmpresa", idEmpresa);
                    startActivity(intent);
                }
            }
        });

        // Save goes through CriaServiceHttp("SET"), which itself refuses to send when nothing was
        // changed.
        btnSalvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(temCfopPadrao())
                {
                    CriaServiceHttp("SET");
                }
            }
        });

        // Shows the spinner and hides the buttons until the first GET reply arrives, or until
        // CriaServiceHttp finds no connection.
        showProgress(true);

        //Verifica se o usuário está logado
        if (!VerificaLogin())
        {
            Intent activity = new Intent(getApplicationContext(), LoginActivity.class);
            activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(activity);
            finish();
        }

        // Registering before the GET is started makes sure the reply broadcast has a listener when
        // HttpService sends it.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();

            IntentFilter filter = new IntentFilter(Constants.ACTION_RECEIVE_HTTP_GET_ITENS_OS);
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);

            filter = new IntentFilter(Constants.ACTION_RECEIVE_HTTP_ATUALIZA_ITENS_OS);
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);

            filter = new IntentFilter(Constants.ACTION_RECEIVE_PUSH);
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);

        }

        itensLista = new ArrayList<>();
        mAdapter = new ArrayAdapter<ItemPedidoOS>(this, R.layout.card_view_itens_pedido_os, itensLista) {
            @Override
            public boolean isEnabled(int position) {
                // Returning false makes the rows themselves unclickable. The plus and minus
                // buttons inside each card still get their own clicks.
                return false;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Recycled views are reused, so every field, visibility and listener below is set
                // again on each bind. Otherwise a card would keep the state of the item it showed
                // before.
                View view = convertView;
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.card_view_itens_pedido_os, parent, false);
                }

                ItemPedidoOS item = PedidosActivity.this.itensLista.get(position);
                MaterialCardView cardItem = view.findViewById(R.id.card_itens_pedido_os);
                TextView txtEspecificacao = view.findViewById(R.id.card_itens_pedido_os_especificacao);
                TextView txtPrecoVenda = view.findViewById(R.id.card_itens_pedido_os_preco_venda);
                TextView txtQtdEstoque = view.findViewById(R.id.card_itens_pedido_os_qtd_estoque);
                TextView txtQtdUtilizada = view.findViewById(R.id.card_itens_pedido_os_qtd_utilizada);
                TextView txtQtdUtilizadaPreco = view.findViewById(R.id.card_itens_pedido_os_qtd_utilizada_preco);
                Button btnAumentar = view.findViewById(R.id.card_itens_pedido_os_btn_aumentar_qtd_utilizada);
                Button btnDiminuir = view.findViewById(R.id.card_itens_pedido_os_btn_diminuir_qtd_utilizada);


                txtEspecificacao.setText(item.getEspecificacao());
                txtPrecoVenda.setText(item.getPrecoVenda());
                txtQtdEstoque.setText(String.valueOf(item.getQtdEstoque()));
                txtQtdUtilizadaPreco.setText(String.valueOf(item.getNovaQtdUtilizada()));
                txtQtdUtilizada.setText(String.valueOf(item.getNovaQtdUtilizada()));

                if (item.getNovaQtdUtilizada() > 0) {
                    btnDiminuir.setVisibility(View.VISIBLE);
                    txtQtdUtilizada.setVisibility(View.VISIBLE);
                } else {
                    btnDiminuir.setVisibility(View.GONE);
                    txtQtdUtilizada.setVisibility(View.GONE);
                }

                // Moves one unit from stock to used. For example, stock 3 and used 2 become stock
                // 2 and used 3. At stock 0 the item is left as it is and a toast is shown.
                btnAumentar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ((item.getQtdEstoque() - 1) >= 0) {
                            item.setNovaQtdUtilizada(item.getNovaQtdUtilizada() + 1);
                            item.setQtdEstoque(item.getQtdEstoque() - 1);
                            mAdapter.notifyDataSetChanged();

                        } else {
                            ShowToastMessage("Item não possui mais quantidade disponível em estoque");
                        }
                    }
                });

                // Returns one unit from used to stock, the reverse of the plus button. The button
                // is hidden whenever the new quantity is 0, so the toast branch is only a guard.
                btnDiminuir.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ((item.getNovaQtdUtilizada() - 1) >= 0) {
                            item.setNovaQtdUtilizada(item.getNovaQtdUtilizada() - 1);
                            item.setQtdEstoque(item.getQtdEstoque() + 1);
                            mAdapter.notifyDataSetChanged();

                        } else {
                            ShowToastMessage("Item não possui mais quantidade utilizada disponível");
                        }

                    }
                });

                // A green stroke marks cards whose edited quantity differs from the value loaded
                // from the server, which are the same items getItensModificados will send.
                if (item.getNovaQtdUtilizada() != item.getQtdUtilizada())
                {
                    cardItem.setStrokeColor(Color.GREEN);
                }
                else
                {
                    cardItem.setStrokeColor(Color.WHITE);
                }

                return view;
            }
        };

        listItensOS.setAdapter(mAdapter);

        // The first load. onResume may start another GET if the refresh flag is set.
        CriaServiceHttp("GET");
    }

    /**
     * Returns true straight away once the server has reported the fiscal codes as configured.
     * Otherwise it shows an explanatory dialog, stores it in the shared modalMessage field and
     * returns false, so the caller skips its action.
     */
    public boolean temCfopPadrao()
    {
        if(temcfopPadraoConfig == 1)
        {
            return true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Central informa");
        builder.setMessage("Por favor, preencha os códigos fiscais padronizados no sistema Gestor. Os mesmos estão disponíveis na tela \"Cadastros Gerais > Fiscais > Códigos fiscais padronizados\"");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                modalMessage.dismiss();
            }
        });

        modalMessage = builder.create();
        modalMessage.show();

        return false;
    }

    /**
     * onResume also runs right after onCreate, so if the flag is set at launch a second GET
     * follows the one onCreate already started.
     */
    @Override
    public void onResume(){
        super.onResume();

        //Verifica se deve refazer a chamada do HTTP Get para conseguir os itens da OS
        if (verificaAtualizaTela()) {
            CriaServiceHttp("GET");
        }
    }

    @Override
    public void onBackPressed(){
        // An empty JSONArray serializes as "[]", which is two characters, so a length above 2
        // means at least one item was edited and leaving would discard unsaved changes.
        if (getItensModificados().length() > 2)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Cancelar");
            builder.setMessage("Deseja realmente cancelar a utilização dos itens?");
            builder.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    modalMessage.dismiss();
                }
            });

            modalMessage = builder.create();
            // The dialog cannot be dismissed by back or an outside tap. The user must answer SIM,
            // which finishes the screen, or NÃO, which stays.
            modalMessage.setCancelable(false);
            modalMessage.setCanceledOnTouchOutside(false);
            modalMessage.show();
        }
        else
        {
            super.onBackPressed();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null check together with nulling the field keeps a second unregister from running on
        // the same receiver.
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }
            catch (IllegalStateException e)
            {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }

    }

    /**
     * Logged in means the "DataFile" preferences hold "Logado" with the value 1. A missing key,
     * any other value or an exception all count as not logged in.
     */
    public boolean VerificaLogin()
    {
        //Verifica se o usuário já está logado
        try
        {
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            if (sharedPreferences.contains("Logado"))
            {
                int dados = sharedPreferences.getInt("Logado", 0);
                if (dados == 1)
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            ShowToastMessage("Houve um erro ao recuperar as informações");
            return false;
        }

        return false;
    }

    /**
     * Reads the "AtualizaTela" flag and removes it whatever its value, so each stored flag causes
     * at most one refresh. Only the value 1 asks for a reload.
     */
    public boolean verificaAtualizaTela() {
        //Verifica se deve atualizar a tela
        try
        {
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            if (sharedPreferences.contains("AtualizaTela"))
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                int dados = sharedPreferences.getInt("AtualizaTela",0);
                editor.remove("AtualizaTela");
                // commit writes the removal synchronously, so the flag is gone before this method
                // returns and the next onResume does not see it again.
                editor.commit();
                if (dados == 1)
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            ShowToastMessage("Houve um erro ao recuperar as informações");
            return false;
        }

        return false;
    }

    /**
     * Starts HttpService with either the GET action, which loads items with tipoItens "P", or the
     * update action. The connection details come from Constants. The reply is delivered to
     * HttpReceiver by broadcast, not returned here.
     */
    private void CriaServiceHttp(String metodo)
    {
        if (isOnline())
        {
            if (metodo.equals("GET"))
            {
                showProgress(true);

                final Intent mServiceIntent = new Intent(getApplicationContext(), HttpService.class);
                mServiceIntent.setAction(Constants.ACTION_SEND_HTTP_GET_ITENS_OS);
                mServiceIntent.putExtra("Url", "https://api.servidor.example/mobile/getItensOs");
                mServiceIntent.putExtra("Host", Constants.HOST);
                mServiceIntent.putExtra("DbUsername", Constants.DBUSERNAME);
                mServiceIntent.putExtra("DbPassword", Constants.DBPASSWORD);
                mServiceIntent.putExtra("idEmpresa", idEmpresa);
                mServiceIntent.putExtra("idTecnico", idTecnico);
                mServiceIntent.putExtra("idOs", idOs);
                // The "P" item type is sent only on the load request. The update request sends the
                // modified items instead.
                mServiceIntent.putExtra("tipoItens", "P");
                getApplicationContext().startService(mServiceIntent);

            }
            else if (metodo.equals("SET"))
            {
                String itensModificados = getItensModificados();
                // Same two-character "[]" test as onBackPressed. Nothing is sent and the spinner
                // is not shown when no item changed.
                if (itensModificados.length() > 2)
                {
                    showProgress(true);
                    final Intent mServiceIntent = new Intent(getApplicationContext(), HttpService.class);
                    mServiceIntent.setAction(Constants.ACTION_SEND_HTTP_ATUALIZA_ITENS_OS);
                    mServiceIntent.putExtra("Url", "https://api.servidor.example/mobile/atualizaItensOS");
                    mServiceIntent.putExtra("Host", Constants.HOST);
                    mServiceIntent.putExtra("DbUsername", Constants.DBUSERNAME);
                    mServiceIntent.putExtra("DbPassword", Constants.DBPASSWORD);
                    mServiceIntent.putExtra("idEmpresa", idEmpresa);
                    mServiceIntent.putExtra("idTecnico", idTecnico);
                    mServiceIntent.putExtra("idOs", idOs);
                    mServiceIntent.putExtra("itensModificados", itensModificados);
                    getApplicationContext().startService(mServiceIntent);
                }
                else
                {
                    ShowToastMessage("Modifique pelo menos um item para que seja possível salvar");
                }
            }
        }
        else
        {
            // Nothing is sent, so no reply will hide the progress shown since onCreate.
            showProgress(false);
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, so null counts as offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    private void ShowToastMessage(String mensagem)
    {
        Toast.makeText(getApplicationContext(), mensagem, Toast.LENGTH_SHORT).show();
    }

    /**
     * Switches between a loading state and a content state. Showing progress also hides the
     * empty-list text, but hiding progress leaves that text as it was, so the GET handler follows
     * up with ShowNenhumResultado.
     */
    private void showProgress(boolean show)
    {
        this.listItensOS.setVisibility(show ? View.GONE : View.VISIBLE);
        this.btnSalvar.setVisibility(show ? View.GONE : View.VISIBLE);
        this.btnMeuEstoque.setVisibility(show ? View.GONE : View.VISIBLE);
        this.btnPedirProdutos.setVisibility(show ? View.GONE : View.VISIBLE);
        this.divider.setVisibility(show ? View.GONE : View.VISIBLE);
        this.progressBar.setVisibility(show ? View.VISIBLE : View.GONE);

        if (show)
        {
            this.textViewSemItens.setVisibility(View.GONE);
        }

    }

    /**
     * Leaves the stock and request buttons untouched, so with an empty order the technician can
     * still open those screens and add items.
     */
    private void ShowNenhumResultado(boolean show)
    {
        this.listItensOS.setVisibility(show ? View.GONE : View.VISIBLE);
        this.btnSalvar.setVisibility(show ? View.GONE : View.VISIBLE);
        this.textViewSemItens.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the save payload from items whose edited quantity differs from the loaded one.
     * "quantidade" is the new total, not the difference. For example, loaded 2 and edited 5 gives
     * quantidade 5 with acao "somar", and edited 1 gives quantidade 1 with "subtrair".
     */
    private String getItensModificados()
    {
        JSONArray jsonArray = new JSONArray();
        for (ItemPedidoOS item : this.itensLista)
        {
            if (item.getQtdUtilizada() != item.getNovaQtdUtilizada())
            {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("id", item.getId());
                    jsonObject.put("quantidade", item.getNovaQtdUtilizada());
                    if (item.getNovaQtdUtilizada() > item.getQtdUtilizada()) {
                        jsonObject.put("acao", "somar");
                    } else {
                        jsonObject.put("acao", "subtrair");
                    }

                    jsonArray.put(jsonObject);
                }
                catch (JSONException e)
                {
                    // An item that fails to serialize is only reported and then left out of the
                    // array. The remaining items are still returned.
                    ShowToastMessage("Falha ao obter os dados do item " + item.getEspecificacao());
                }
            }
        }

        return jsonArray.toString();
    }

    //Modal
    private void modalMessage(int numeroOs)
    {
        // Reuses the modalMessage field, so the OK button dismisses whichever dialog was stored
        // there last.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Central informa");
        builder.setMessage("A OS " + numeroOs + " foi atribuída a você!");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                modalMessage.dismiss();
            }
        });

        modalMessage = builder.create();
        modalMessage.show();
    }

    /**
     * Handles the three broadcasts registered in onCreate: the GET reply, the update reply and a
     * push announcing an order assigned to this technician.
     */
    private class HttpReceiver extends BroadcastReceiver {


        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
           // Runs for every action, including pushes, so the spinner is cleared before any branch
           // runs.
           showProgress(false);

            String action = intent.getAction();
            if(Constants.ACTION_RECEIVE_HTTP_GET_ITENS_OS.equals(action)) {
                String resultado = intent.getStringExtra("HttpResult");
                System.out.println(resultado);

                // Empties itensLista through the adapter before parsing, so a failed or empty
                // reply leaves no stale items on screen.
                mAdapter.clear();

                if (!"".equals(resultado))
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject(resultado);
                        String message = jsonObject.getString("message");
                        if (message.equals("OK"))
                        {
                            // The fiscal-code flag is read only on an "OK" reply. Any other
                            // outcome leaves the previous value in place.
                            temcfopPadraoConfig = jsonObject.getInt("temcfopPadraoConfig");
                            if (jsonObject.getInt("qtdItens") > 0) {
                                // Keeps the array as text for the request-products screen, as well
                                // as parsing it into items below.
                                itensOSJson = jsonObject.getString("itensOs");

                                JSONArray jsonArray = jsonObject.getJSONArray("itensOs");
                                for (int i = 0; i < jsonArray.length(); i++)
                                {
                                    JSONObject json = jsonArray.getJSONObject(i);
                                    ItemPedidoOS item = new ItemPedidoOS();
                                    item.setId(json.getString("id"));
                                    item.setEspecificacao(json.getString("especificacao"));
                                    // The price is shown with a comma as the decimal separator.
                                    // For example, "12.50" becomes "12,50".
                                    item.setPrecoVenda(json.getString("precoVenda").replace('.', ','));
                                    item.setFinalidade(json.getString("finalidade"));
                                    item.setVendaLocacao(json.getString("vendaLocacao"));
                                    item.setQtdUtilizada(Integer.parseInt(json.getString("qtdUtilizada")));
                                    // The edited quantity starts equal to the loaded one, so right
                                    // after a load no item counts as modified and no card is
                                    // green.
                                    item.setNovaQtdUtilizada(Integer.parseInt(json.getString("qtdUtilizada")));
                                    // A non-numeric quantity throws NumberFormatException, which
                                    // the generic catch below turns into the empty-list state.
                                    item.setQtdEstoque(Integer.parseInt(json.getString("qtdEstoque")));
                                    itensLista.add(item);
                                }

                                mAdapter.notifyDataSetChanged();
                                showProgress(false);
                                ShowNenhumResultado(false);
                            }
                            else
                            {
                                mAdapter.notifyDataSetChanged();
                                showProgress(false);
                                ShowNenhumResultado(true);
                            }
                        }
                        else if (message.equals("TECNICODIFERENTE"))
                        {
                            // The toast uses the application context, so it can still appear after
                            // finish has been called.
                            finish();
                            ShowToastMessage("O tecnico da OS não é você!");
                        }
                        else if (message.equals("SEMTECNICO"))
                        {
                            finish();
                            ShowToastMessage("Ordem de serviço sem técnico configurado ou inexistente!");
                        }
                        else if (message.equals("REDIRECT"))
                        {
                            // The response is handed to Utils.salvarDadosServidor before the
                            // screen closes, so the user can retry from the previous screen.
                            Utils.salvarDadosServidor(getApplicationContext(), jsonObject);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                            finish();
                        }
                        else if (message.equals("MIGRANDO"))
                        {
                            // A default text is used when the reply has no "motivo" field.
                            String motivo = "No momento seu acesso está indisponível";
                            if (jsonObject.has("motivo"))
                            {
                                motivo = jsonObject.getString("motivo");
                            }
                            ShowToastMessage(motivo);
                            finish();
                        }
                        else
                        {
                            // Any other message code is treated like an empty order, with an error
                            // toast.
                            mAdapter.notifyDataSetChanged();
                            showProgress(false);
                            ShowNenhumResultado(true);
                            ShowToastMessage("Erro ao carregar as itens");
                        }

                    }
                    catch (Exception e)
                    {
                        mAdapter.notifyDataSetChanged();
                        showProgress(false);
                        ShowNenhumResultado(true);
                        ShowToastMessage("Erro ao carregar as itens");
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                }
                else
                {
                    // An empty result string from the service also falls into the empty-list
                    // state.
                    mAdapter.notifyDataSetChanged();
                    showProgress(false);
                    ShowNenhumResultado(true);
                    ShowToastMessage("Erro ao carregar as itens");
                }
            }
            else if(Constants.ACTION_RECEIVE_HTTP_ATUALIZA_ITENS_OS.equals(action)) {
                String resultado = intent.getStringExtra("HttpResult");

                if (!"".equals(resultado)) {
                    try {
                        JSONObject jsonObject = new JSONObject(resultado);
                        String message = jsonObject.getString("message");
                        // An optional "info" text from the server replaces the default success
                        // message.
                        if (message.equals("OK")) {
                            if (jsonObject.has("info")) {
                                ShowToastMessage(jsonObject.getString("info"));
                            }
                            else
                            {
                                ShowToastMessage("Itens utilizados com sucesso");
                            }
                        }
                        else if (message.equals("REDIRECT"))
                        {
                            Utils.salvarDadosServidor(getApplicationContext(), jsonObject);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        }
                        else if (message.equals("MIGRANDO"))
                        {
                            String motivo = "No momento seu acesso está indisponível";
                            if (jsonObject.has("motivo"))
                            {
                                motivo = jsonObject.getString("motivo");
                            }
                            ShowToastMessage(motivo);
                        }
                        else if (jsonObject.has("info"))
                        {
                            ShowToastMessage(jsonObject.getString("info"));
                        }

                        // Runs after any reply that parsed and had a "message". It reloads the
                        // items from the server, so the edited quantities are replaced by the
                        // stored ones and the green marks are cleared. A parse failure skips the
                        // reload and leaves the edits in place.
                        CriaServiceHttp("GET");
                    } catch (Exception e) {
                        ShowToastMessage("Falha ao inserir os itens na OS");
                        System.out.println(e);
                    }
                }
                else
                {
                    ShowToastMessage("Não foi possível inserir os itens  na OS");
                }
            }
            else if(Constants.ACTION_RECEIVE_PUSH.equals(action))
            {
                // This local idOs shadows the field and is the number of the assigned order taken
                // from the push. The value 0 means the extra was absent, and then no dialog is
                // shown.
                int idOs = intent.getIntExtra("idOs", 0);
                if (idOs != 0)
                {
                    modalMessage(idOs);
                }
            }
        }
    }
}
