/*
 * Lets a technician pick products to add to a service order (OS) and submit them to the server.
 * onCreate copies the intent extras into static fields, parses the items already on the OS, and
 * places a search fragment in R.id.frameLayout. The three nested fragments share the static lists.
 * FragmentSearch picks a product into produtoSelecionado, FragmentAdd turns it into an ItemNovoOS
 * in itensListaNovosProdutos, and FragmentGrid lists those items and sends them through
 * HttpService. Server replies come back as local broadcasts to each fragment's receiver. onDestroy
 * clears the static state, so it is not carried into the next launch.
 */
package br.com.tallevel.makawtecnico;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.tallevel.makawtecnico.Adapters.ListProdutosEmpresaAdapter;
import br.com.tallevel.makawtecnico.entity.ItemManutencao;
import br.com.tallevel.makawtecnico.entity.ItemNovoOS;
import br.com.tallevel.makawtecnico.entity.ItemPedidoOS;
import br.com.tallevel.makawtecnico.entity.Produto;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NovosItensOSActivity extends AppCompatActivity {
    public ProgressBar progressBar;
    public TextView textViewSemItens;
    /**
     * Kept in a field so the negative button's listener can dismiss the same dialog that
     * onBackPressed created.
     */
    public AlertDialog modalMessage;

    /**
     * Items added during this session. The list is static so all three fragments share one
     * instance. It is also the backing list of FragmentGrid's ArrayAdapter, so any change to it
     * needs notifyDataSetChanged to reach the screen.
     */
    public static ArrayList<ItemNovoOS> itensListaNovosProdutos = new ArrayList<ItemNovoOS>();
    /**
     * Ids of grid rows whose checkbox is ticked. The list lives outside the row views because
     * getView inflates a fresh row on each call and reads the checked state back from here.
     */
    public static ArrayList<String> idItensSelecionados = new ArrayList<String>();

    public static String idEmpresa;
    /**
     * idEmpresaOS filters the cached product list by company. When dentroEstado is 1, the in-state
     * price is used instead of the out-of-state price.
     */
    public static int idEmpresaOS, dentroEstado;
    public static String idTecnico;
    public static int idOs;
    /**
     * Compared against "pedido" and "manutencao". It decides how the OS items are parsed, where
     * FragmentSearch loads its products from, and which purposes FragmentAdd offers.
     */
    public static String tipoItem;

    /**
     * Items already on the OS, parsed from the "itensOSJson" extra. FragmentAdd uses them to limit
     * the purposes offered and to reuse the price the OS already has.
     */
    public static ArrayList<ItemPedidoOS> itensJaNaOSPedido = new ArrayList<ItemPedidoOS>();
    public static ArrayList<ItemManutencao> itensJaNaOSManutencao= new ArrayList<ItemManutencao>();
    /**
     * Passes the chosen product from FragmentSearch to FragmentAdd. It is set before FragmentAdd
     * is created and cleared when FragmentAdd is destroyed.
     */
    public static Produto produtoSelecionado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_novos_itens_os);

        // Removes the action bar shadow.
        getSupportActionBar().setElevation(0);

        progressBar = findViewById(R.id.progressbar_novosItensOS);
        textViewSemItens = findViewById(R.id.textViewSemItens_novosItensOS);


        // Must be assigned before stringToItemPedidoOS runs at 102, because the parser chooses the
        // item type from this value.
        tipoItem = getIntent().getStringExtra("tipo");
        // When an extra is missing, idEmpresaOS defaults to 1, dentroEstado to 1 (in-state prices)
        // and idOs to 0.
        idEmpresaOS = getIntent().getIntExtra("idEmpresaOS", 1);
        dentroEstado  = getIntent().getIntExtra("dentroEstado", 1);
        idOs  = getIntent().getIntExtra("idOs", 0);
        idEmpresa = getIntent().getStringExtra("idEmpresa");
        idTecnico = getIntent().getStringExtra("idTecnico");

        String jsonItensOS = getIntent().getStringExtra("itensOSJson");
        stringToItemPedidoOS(jsonItensOS);


        final FragmentManager fragmentManager = getFragmentManager();
        // Runs whenever the back stack changes. When it becomes empty and at least one new item
        // exists, the root is swapped for a fresh FragmentGrid. Example: the search screen is
        // root, choosing a product pushes FragmentAdd, and saving pops everything. The count is
        // then 0 and the list holds 1 item, so the grid is shown instead of the search screen.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null && fragmentManager.getBackStackEntryCount() == 0 && itensListaNovosProdutos.size() > 0) {
                    Fragment fragmentNovoPedido = new FragmentGrid();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frameLayout, fragmentNovoPedido);
                    fragmentTransaction.commit();

                }
            }
        });


        // A user who is not logged in is sent to LoginActivity with FLAG_ACTIVITY_CLEAR_TOP, and
        // this activity finishes.
        if(!VerificaLogin()){
            Intent loginActivity = new Intent(getApplicationContext(), LoginActivity.class);
            loginActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginActivity);
            finish();
        }

        // The search fragment is added without a back-stack entry, so it is the root. Pressing
        // Back on it reaches the cancel dialog in onBackPressed.
        selectFrag(this, 2, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides the activity-level progress bar each time the screen returns to the foreground.
        showProgress(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The fields are static and outlive this instance. Clearing them here stops the next
        // opening of the screen from seeing stale items, selections or a stale product.
        itensListaNovosProdutos.clear();
        idItensSelecionados.clear();
        itensJaNaOSPedido.clear();
        itensJaNaOSManutencao.clear();
        produtoSelecionado = null;
    }

    @Override
    public void onBackPressed() {

        // Back first pops one fragment. Only at the root fragment does it ask for confirmation
        // before discarding the session.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(NovosItensOSActivity.this);
            builder.setTitle("Cancelar");
            builder.setMessage("Deseja realmente cancelar a inserção de novos itens?");
            builder.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Sets the refresh flag before finish, so it is already written when the
                    // activity closes.
                    setaAtualizacaoTela();
                    finish();
                }
            });

            builder.setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    modalMessage.dismiss();
                }
            });

            modalMessage = builder.create();
            // Neither Back nor a tap outside closes the dialog, so only the SIM/NÃO buttons end
            // it.
            modalMessage.setCancelable(false);
            modalMessage.setCanceledOnTouchOutside(false);
            modalMessage.show();
        }
    }

    /**
     * Writes AtualizaTela=1 into the "DataFile" preferences. It uses commit(), which writes
     * synchronously, so the flag is stored before the caller finishes the activity. Any failure
     * only shows a toast.
     */
    public void setaAtualizacaoTela() {
        try {
            Context context = getApplicationContext();
            SharedPreferences sharedPref = context.getSharedPreferences("DataFile" , Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("AtualizaTela", 1);
            editor.commit();

        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações");
        }
    }

    /**
     * Returns true only when "DataFile" holds Logado with the value 1. A missing key, any other
     * value, or an exception gives false; an exception also shows a toast.
     */
    public boolean VerificaLogin() {
        boolean logado = false;

        try {
            Context context = getApplicationContext();
            SharedPreferences sharedPref = context.getSharedPreferences("DataFile" , Context.MODE_PRIVATE);
            if (sharedPref.contains("Logado")) {
                if(sharedPref.getInt("Logado", 0) == 1){
                    logado = true;
                }
            }

        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações");
        }

        return logado;
    }

    /**
     * Parses the JSON array of items already on the OS into the list matching tipoItem. A null or
     * empty string adds nothing. Decimal fields switch '.' to ',', so "12.50" becomes "12,50". A
     * JSONException stops the loop, and any items parsed before the failing element stay in the
     * list.
     */
    public void stringToItemPedidoOS(String jsonItensOS) {
        if(jsonItensOS != null && !jsonItensOS.equals("")){
            try {
                JSONArray jsonArray = new JSONArray(jsonItensOS);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // "pedido" items also carry the ordered, shipped and delivered quantities and
                    // the sale/rental code. Every other type is stored as ItemManutencao with id,
                    // spec, price and purpose only.
                    if(tipoItem.equals("pedido")){
                        ItemPedidoOS itemPedidoOS = new ItemPedidoOS();
                        itemPedidoOS.setId(jsonObject.getString("id"));
                        itemPedidoOS.setEspecificacao(jsonObject.getString("especificacao"));
                        itemPedidoOS.setQtdPedida(jsonObject.getString("qtdPedida").replace('.', ','));
                        itemPedidoOS.setQtdExpedida(jsonObject.getString("qtdExpedida").replace('.', ','));
                        itemPedidoOS.setQtdEntregue(jsonObject.getString("qtdEntregue").replace('.', ','));
                        itemPedidoOS.setPrecoVenda(jsonObject.getString("precoVenda").replace('.', ','));
                        itemPedidoOS.setFinalidade(jsonObject.getString("finalidade"));
                        itemPedidoOS.setVendaLocacao(jsonObject.getString("vendaLocacao"));

                        itensJaNaOSPedido.add(itemPedidoOS);
                    }else{
                        ItemManutencao itemManutencao = new ItemManutencao();
                        itemManutencao.setId(jsonObject.getString("id"));
                        itemManutencao.setEspecificacao(jsonObject.getString("especificacao"));
                        itemManutencao.setPrecoVenda(jsonObject.getString("precoVenda").replace('.', ','));
                        itemManutencao.setFinalidade(jsonObject.getString("finalidade"));

                        itensJaNaOSManutencao.add(itemManutencao);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static so the fragments can call it with getActivity(). Position 2 maps to search, 3 to add,
     * and any other value to the grid. backStack decides whether Back can return to the fragment
     * being replaced. The tag is used only as the back-stack entry name.
     */
    public static void selectFrag(Activity context, int position, boolean backStack) {
        Fragment frag = null;
        String tag = null;
        switch (position){
            case 2:
                frag = new FragmentSearch();
                tag = "search";
                break;
            case 3:
                frag = new FragmentAdd();
                tag = "add";
                break;
            default:
                frag = new FragmentGrid();
                tag = "grid";
                break;
        }

        FragmentManager fragmentManager = context.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // replace removes whatever fragment is currently in frameLayout before adding the new one.
        fragmentTransaction.replace(R.id.frameLayout, frag);

        if(backStack)
            fragmentTransaction.addToBackStack(tag);

        fragmentTransaction.commit();
    }

    /**
     * A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The count then reaches 0, which
     * fires the listener from onCreate.
     */
    public void removeAllFragments(){
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Returns true only when there is an active network and it reports connected. Having no active
     * network (null) counts as offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    private void ShowToastMessage(String message){
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Showing the bar also hides the "no items" text. Hiding the bar leaves that text as it was.
     */
    private void showProgress(boolean show){
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);

        if(show)
            textViewSemItens.setVisibility(View.GONE);
    }

    public void alteraTitleActivity(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Lists the items added in this session as checkable cards. A floating menu offers three
     * actions: add another item, remove the checked items, or send all items to the server.
     */
    public static class FragmentGrid extends Fragment {
        private ListView listNovoItens;
        private ProgressBar progressBar;
        private TextView textSemNovosItens;

        private FloatingActionMenu fbtnMenu;
        private FloatingActionButton fbtnAdd;
        private FloatingActionButton fbtnRemove;
        private FloatingActionButton fbtnEnviarPedido;
        private ArrayAdapter<ItemNovoOS> mAdapter;

        /**
         * Registered in onCreate and unregistered in onDestroy, so the send result is handled only
         * while this fragment instance is alive.
         */
        public HttpReceiver mHttpReceiver;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The null check stops a second registration if onCreate runs again on the same
            // instance.
            if(null == mHttpReceiver){
                mHttpReceiver = new HttpReceiver();
                IntentFilter filterHttpAdicao = new IntentFilter(Constants.ACTION_RECEIVE_HTTP_INSERE_NOVOS_ITENS_OS);
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mHttpReceiver, filterHttpAdicao);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.fragment_novos_itens_os_grid, container, false);
            listNovoItens = v.findViewById(R.id.list_novosItensOSGrid);
            progressBar = v.findViewById(R.id.progressbar_novosItensOSGrid);
            textSemNovosItens = v.findViewById(R.id.textViewSemItens_novosItensOSGrid);

            fbtnMenu = v.findViewById(R.id.floatingmenu_novosItensOSGrid);
            fbtnAdd = v.findViewById(R.id.floatingbtnadd_novosItensOSGrid);
            fbtnRemove  = v.findViewById(R.id.floatingbtnremove_novosItensOSGrid);
            fbtnEnviarPedido  = v.findViewById(R.id.floatingbtnenviar_novosItensOSGrid);

            // Set drawables
            fbtnAdd.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_plus_24px_white));
            fbtnRemove.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_delete_white_24dp));
            fbtnEnviarPedido.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_send_white_24dp));

            // Set up listeners
            fbtnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The search screen is pushed onto the back stack, so Back returns here.
                    // Saving an item instead pops everything, and the activity listener then
                    // rebuilds the grid.
                    selectFrag(getActivity(), 2, true);
                    fbtnMenu.close(true);
                }
            });

            fbtnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeItensSelecionados();
                }
            });

            fbtnEnviarPedido.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sending is only attempted when there is at least one new item.
                    if(itensListaNovosProdutos.size() > 0){
                        criaServiceEnviarPedidoHttp();
                    }else{
                        ShowToastMessage("Não existe item para ser inserido na OS");
                    }

                    fbtnMenu.close(true);
                }
            });

            // The adapter wraps the static list directly, so removals and additions elsewhere only
            // appear after notifyDataSetChanged or a rebuild.
            mAdapter = new ArrayAdapter<ItemNovoOS>(getActivity(), R.layout.card_view_novo_item_os, itensListaNovosProdutos) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent){
                    // A new row is inflated on every call and convertView is ignored. The checkbox
                    // state therefore comes only from idItensSelecionados.
                    View listItemView = LayoutInflater.from(getContext()).inflate(R.layout.card_view_novo_item_os, parent, false);

                    CheckBox checkBox = listItemView.findViewById(R.id.card_novo_item_os_checkBox);
                    TextView especificacao = listItemView.findViewById(R.id.card_novo_item_os_especificacao);
                    TextView qtd = listItemView.findViewById(R.id.card_novo_item_os_qtd);
                    TextView finalidade = listItemView.findViewById(R.id.card_novo_item_os_finalidade);
                    TextView valor = listItemView.findViewById(R.id.card_novo_item_os_valor);

                    final ItemNovoOS item = itensListaNovosProdutos.get(position);

                    especificacao.setText(item.getEspecificacao());
                    qtd.setText("Quantidade: ".concat(item.getQuantidade()));
                    finalidade.setText("Finalidade: ".concat(item.getFinalidade()));
                    valor.setText("Valor: ".concat(item.getValor()));

                    // The checked state is restored before the listener is attached, so restoring
                    // it does not fire the listener and change the selection.
                    if(idItensSelecionados.contains(String.valueOf(item.getId()))){
                        checkBox.setChecked(true);
                    }

                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Ticking adds the id once and unticking removes it. The contains
                            // checks keep the id list free of duplicates.
                            if(isChecked){
                                if(!idItensSelecionados.contains(item.getId())){
                                    idItensSelecionados.add(item.getId());
                                }
                            }else{
                                if(idItensSelecionados.contains(item.getId())){
                                    idItensSelecionados.remove(item.getId());
                                }
                            }
                        }
                    });

                    return listItemView;
                }
            };

            listNovoItens.setAdapter(mAdapter);

            return v;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            ((NovosItensOSActivity)getActivity()).alteraTitleActivity("Itens novos");
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // If unregistering throws IllegalStateException, the error is only logged and the
            // field keeps its reference.
            if(null != mHttpReceiver){
                try{
                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mHttpReceiver);
                    mHttpReceiver = null;
                }catch(IllegalStateException e){
                    System.out.println("Não foi possível unregistrar httpreceiver");
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            // Refreshes the empty-state view each time the grid becomes visible, for example after
            // returning from the add form.
            listItensNovoPedido();
        }

        /**
         * For each selected id, removes the first new item with that id. The break stops the inner
         * loop right after a removal, so shifted indexes are never read. Example: items [A,B,C]
         * with selection [C,A] remove C, then A, leaving [B]. The selection is then cleared and
         * the list and empty state are refreshed.
         */
        public void removeItensSelecionados() {
            if(idItensSelecionados.size() <= 0){
                ShowToastMessage("Selecione pelo menos um item para ser removido");
            }else{
                for(int i = 0; i < idItensSelecionados.size(); i++){
                    for(int y = 0; y < itensListaNovosProdutos.size(); y++){
                        if(itensListaNovosProdutos.get(y).getId().equals(idItensSelecionados.get(i))){
                            itensListaNovosProdutos.remove(y);
                            break;
                        }
                    }
                }

                idItensSelecionados.clear();
                mAdapter.notifyDataSetChanged();
                listItensNovoPedido();
            }
        }

        /**
         * The adapter count is the size of the static list, so this switches between the list and
         * the "no items" text.
         */
        public void listItensNovoPedido() {
            if(mAdapter.getCount() > 0){
                showNenhumItem(false);
            }else {
                showNenhumItem(true);
            }
        }

        /**
         * Serializes every new item as an object with id, finalidade, quantidade and valor. Values
         * are sent exactly as stored: quantity with a decimal comma such as "2,0", and valor as
         * the masked currency text. If put throws for an item, that object is still appended with
         * the fields set so far.
         */
        public String getItensFromObj() {
            JSONArray jsonArray = new JSONArray();

            for (ItemNovoOS itemNovoOS : itensListaNovosProdutos) {
                JSONObject itemNovoOSObj = new JSONObject();
                try {
                    itemNovoOSObj.put("id", itemNovoOS.getId());
                    itemNovoOSObj.put("finalidade", itemNovoOS.getFinalidade());
                    itemNovoOSObj.put("quantidade", itemNovoOS.getQuantidade());
                    itemNovoOSObj.put("valor", itemNovoOS.getValor());

                } catch (JSONException e) {
                    System.out.println(e);
                }

                jsonArray.put(itemNovoOSObj);
            }

            return jsonArray.toString();
        }

        /**
         * Builds the HttpService request only when online. It carries the endpoint, the connection
         * settings from Constants, the company, technician, OS id, item type and the serialized
         * items. The reply arrives as the ACTION_RECEIVE_HTTP_INSERE_NOVOS_ITENS_OS broadcast
         * handled by HttpReceiver.
         */
        public void criaServiceEnviarPedidoHttp() {

            if(isOnline()){
                final Intent msgIntent = new Intent(getActivity(), HttpService.class);
                msgIntent.setAction(Constants.ACTION_SEND_HTTP_INSERE_NOVOS_ITENS_OS);
                msgIntent.putExtra("Url", "https://www.servidor-app.example/mobile/insereNovosItensOS");
                msgIntent.putExtra("Host", Constants.HOST);
                msgIntent.putExtra("DbUsername", Constants.DBUSERNAME);
                msgIntent.putExtra("DbPassword", Constants.DBPASSWORD);
                msgIntent.putExtra("idEmpresa", idEmpresa);
                msgIntent.putExtra("idTecnico", idTecnico);
                msgIntent.putExtra("idOs", idOs);
                msgIntent.putExtra("tipoItem", tipoItem);
                msgIntent.putExtra("itens", getItensFromObj());

                getActivity().startService(msgIntent);

            }else {
                ShowToastMessage("Sem internet no momento!");
            }
        }

        public void ShowToastMessage(String message) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }

        /**
         * Shows either the progress bar or the list, never both.
         */
        public void showProgress(boolean show) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            listNovoItens.setVisibility(show ? View.GONE : View.VISIBLE);
        }

        /**
         * With no items, the remove and send actions are hidden from the floating menu, leaving
         * only add. With items, both actions are shown again.
         */
        public void showNenhumItem(boolean show) {
            textSemNovosItens.setVisibility(show ? View.VISIBLE : View.GONE);
            listNovoItens.setVisibility(show ? View.GONE : View.VISIBLE);

            if(show){
                progressBar.setVisibility(View.GONE);

                fbtnRemove.hideButtonInMenu(true);
                fbtnEnviarPedido.hideButtonInMenu(true);
            }else{

                fbtnRemove.showButtonInMenu(true);
                fbtnEnviarPedido.showButtonInMenu(true);
            }
        }

        public boolean isOnline() {
            ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return (netInfo != null && netInfo.isConnected());
        }

        /**
         * Handles the insert reply, a JSON object with a "message" code. OK shows "info" or a
         * success text, sets the refresh flag and closes the activity. REDIRECT saves the returned
         * server data through Utils and asks the user to retry. MIGRANDO shows "motivo" or a
         * default text. Any other code shows "info" if present and may add a second toast for the
         * technician or purpose codes.
         */
        private class HttpReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(Constants.ACTION_RECEIVE_HTTP_INSERE_NOVOS_ITENS_OS.equals(intent.getAction())) {
                    // The progress bar is hidden before the reply is examined, so it is cleared
                    // for every outcome.
                    showProgress(false);

                    String httpResult = intent.getStringExtra("HttpResult");

                    // An empty result string means no usable reply, and the else branch shows a
                    // failure toast. A malformed body or a missing "message" key lands in the
                    // catch instead.
                    if(!"".equals(httpResult)){
                        try {
                            JSONObject result = new JSONObject(httpResult);

                            String message = result.getString("message");

                            if(message.equals("OK")) {
                                if(result.has("info")){
                                    ShowToastMessage(result.getString("info"));
                                }else{
                                    ShowToastMessage("Todos os itens foram inseridos com sucesso!");
                                }

                                ((NovosItensOSActivity) getActivity()).setaAtualizacaoTela();
                                getActivity().finish();

                            }else if(message.equals("REDIRECT")) {
                                Utils.salvarDadosServidor(getActivity().getApplicationContext() , result);

                                ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                            }else if(message.equals("MIGRANDO")) {
                                String info = "No momento seu acesso está indisponível";
                                if(result.has("motivo")){
                                    info = result.getString("motivo");
                                }

                                ShowToastMessage(info);
                            }else{
                                if(result.has("info")){
                                    ShowToastMessage(result.getString("info"));
                                }
                                if(message.equals("TECNICODIFERENTE") || message.equals("SEMTECNICO")) {
                                    ShowToastMessage("Está OS não está atribuida a você");
                                }else if(message.equals("FINALIDADE")) {
                                    ShowToastMessage("Todos os novos itens já estão presentes na OS em outro regime!");
                                }
                            }
                        } catch (Exception e) {

                            ShowToastMessage("Falha ao inserir os itens na OS");

                            System.out.println(e);
                        }
                    }else{
                        ShowToastMessage("Não foi possível inserir os itens  na OS");
                    }
                }
            }
        }
    }

    /**
     * Lets the user choose one product. Maintenance OSs load the technician's stock from the
     * server; every other type reads the cached product list from preferences, filtered by
     * company. Typing filters the list. Choosing a product stores it in produtoSelecionado and
     * pushes FragmentAdd.
     */
    public static class FragmentSearch extends Fragment implements ListProdutosEmpresaAdapter.ListProdutosEmpresaListener {
        private RecyclerView recyclerView;
        private EditText editTextSearch;
        private List<Produto> produtoList;
        private ListProdutosEmpresaAdapter mAdapter;
        protected ProgressBar progressBar;

        public HttpReceiver mHttpReceiver;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if(null == mHttpReceiver){
                mHttpReceiver = new HttpReceiver();
                // Listens only for the maintenance-items reply that
                // criaServiceGetItensManutencaoTecnicoHttp requests.
                IntentFilter filterHttpItensManutencao = new IntentFilter(Constants.ACTION_RECEIVE_HTTP_GET_ITENS_MANUTENCAO_TECNICO);
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mHttpReceiver, filterHttpItensManutencao);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.fragment_novos_itens_os_form_search, container, false);
            recyclerView = v.findViewById(R.id.recyclerView_novosItensOSSearch);
            editTextSearch = v.findViewById(R.id.editTextSearch_novosItensOSSearch);
            progressBar = v.findViewById(R.id.progressbar_novosItensOSSearch);


            produtoList = new ArrayList<>();

            // The adapter gets the list it displays plus dentroEstado and the items already on the
            // OS. produtoList starts empty and is filled later by listItensEmpresa or
            // HttpReceiver.
            mAdapter = new ListProdutosEmpresaAdapter(getActivity(), produtoList, this, dentroEstado, itensJaNaOSPedido);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
            recyclerView.setAdapter(mAdapter);

            editTextSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each keystroke runs the adapter's Filter with the whole current text.
                    mAdapter.getFilter().filter(s);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            return v;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            ((NovosItensOSActivity)getActivity()).alteraTitleActivity("Selecionar item");

            // Only "manutencao" goes to the server, showing progress until the reply arrives.
            // Every other type uses the cached list right away.
            if(tipoItem.equals("manutencao")){
                showProgress(true);
                criaServiceGetItensManutencaoTecnicoHttp();
            }else{
                listItensEmpresa();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            if(null != mHttpReceiver){
                try{
                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mHttpReceiver);
                    mHttpReceiver = null;
                }catch(IllegalStateException e){
                    System.out.println("Não foi possível unregistrar httpreceiver");
                }
            }
        }

        @Override
        public void onProdutoSelected(Produto produto) {
            // The shared product must be set before FragmentAdd is pushed, because FragmentAdd's
            // onCreateView reads it.
            produtoSelecionado = produto;

            selectFrag(getActivity(), 3, true);

            // Clearing the text also fires the watcher with an empty query.
            editTextSearch.setText("");
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        /**
         * Reads the "produtos" JSON string from "DataFile" and keeps entries whose idEmpresa
         * equals idEmpresaOS. For each it copies the sale, rental, loan and replenishment flags
         * and fourteen prices, in-state and out-of-state, unchanged. A missing key, an empty
         * string or no matching product shows a toast and closes the activity. A missing field
         * throws, and the catch does the same.
         */
        public void listItensEmpresa(){

            try {
                SharedPreferences sharedPref = getActivity().getSharedPreferences("DataFile" , Context.MODE_PRIVATE);
                if (sharedPref.contains("produtos")) {
                    String produtos = sharedPref.getString("produtos","");
                    if(!produtos.equals("")){
                        JSONArray arrProdutos = new JSONArray(produtos);

                        produtoList.clear();

                        for (int i = 0; i < arrProdutos.length(); i++) {
                            JSONObject objProduto = arrProdutos.getJSONObject(i);

                            if(objProduto.getInt("idEmpresa") == idEmpresaOS){
                                Produto produto = new Produto();
                                produto.setId(objProduto.getString("id"));
                                produto.setEspecificacao(objProduto.getString("especificacao"));
                                produto.setVenda(objProduto.getBoolean("venda"));
                                produto.setLocacao(objProduto.getBoolean("locacao"));
                                produto.setComodato(objProduto.getBoolean("comodato"));
                                produto.setReposicao(objProduto.getBoolean("reposicao"));

                                produto.setPrecoVenda(objProduto.getString("preco_venda"));
                                produto.setPrecoVendaForaEstado(objProduto.getString("preco_venda_fora_estado"));
                                produto.setPrecoGarantia(objProduto.getString("preco_garantia"));
                                produto.setPrecoGarantiaForaEstado(objProduto.getString("preco_garantia_fora_estado"));
                                produto.setPrecoSubstituicao(objProduto.getString("preco_substituicao"));
                                produto.setPrecoSubstituicaoForaEstado(objProduto.getString("preco_substituicao_fora_estado"));
                                produto.setPrecoBonificacao(objProduto.getString("preco_bonificacao"));
                                produto.setPrecoBonificacaoForaEstado(objProduto.getString("preco_bonificacao_fora_estado"));
                                produto.setPrecoRemessa(objProduto.getString("preco_remessa"));
                                produto.setPrecoRemessaForaEstado(objProduto.getString("preco_remessa_fora_estado"));
                                produto.setPrecoComodato(objProduto.getString("preco_comodato"));
                                produto.setPrecoComodatoForaEstado(objProduto.getString("preco_comodato_fora_estado"));
                                produto.setPrecoLocacao(objProduto.getString("preco_locacao"));
                                produto.setPrecoLocacaoForaEstado(objProduto.getString("preco_locacao_fora_estado"));

                                produtoList.add(produto);
                            }
                        }

                        // When no cached product belongs to this company, the activity finishes.
                        // notifyDataSetChanged below still runs.
                        if(produtoList.isEmpty()){
                            ShowToastMessage("Não existem produtos disponíveis para serem utilizados");
                            getActivity().finish();
                        }

                        mAdapter.notifyDataSetChanged();
                    }else{
                        ShowToastMessage("Não existem produtos disponíveis para serem utilizados");
                        getActivity().finish();
                    }
                } else {
                    ShowToastMessage("Não existem produtos disponíveis para serem utilizados");
                    getActivity().finish();
                }
            }catch(Exception e){
                ShowToastMessage("Falha ao listar produtos");
                getActivity().finish();
                System.out.println(e);
            }
        }

        /**
         * Asks HttpService for the technician's maintenance items for this OS. Unlike the grid's
         * send, it does not check connectivity first. The reply comes back as
         * ACTION_RECEIVE_HTTP_GET_ITENS_MANUTENCAO_TECNICO.
         */
        public void criaServiceGetItensManutencaoTecnicoHttp() {
            final Intent msgIntent = new Intent(getActivity(), HttpService.class);
            msgIntent.setAction(Constants.ACTION_SEND_HTTP_GET_ITENS_MANUTENCAO_TECNICO);
            msgIntent.putExtra("Url", "https://www.servidor-app.example/mobile/getItensManutencaoTecnico");
            msgIntent.putExtra("Host", Constants.HOST);
            msgIntent.putExtra("DbUsername", Constants.DBUSERNAME);
            msgIntent.putExtra("DbPassword", Constants.DBPASSWORD);
            msgIntent.putExtra("idEmpresa", idEmpresa);
            msgIntent.putExtra("idTecnico", idTecnico);
            msgIntent.putExtra("idOs", idOs);

            getActivity().startService(msgIntent);

        }

        public void ShowToastMessage(String message){
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }

        /**
         * Shows either the progress bar or the product list, never both.
         */
        public void showProgress(boolean show){
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        }

        /**
         * Handles the maintenance-items reply. OK with qtdItens above 0 rebuilds produtoList from
         * "itensManutencao"; OK with no items shows a toast and closes the activity. SEMUNIDADE,
         * TECNICODIFERENTE, SEMTECNICO, REDIRECT and MIGRANDO only show a message, and any other
         * code does nothing. An empty result or a parse error shows a toast and closes the
         * activity.
         */
        private class HttpReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(Constants.ACTION_RECEIVE_HTTP_GET_ITENS_MANUTENCAO_TECNICO.equals(intent.getAction())) {
                    String httpResult = intent.getStringExtra("HttpResult");

                    if(!"".equals(httpResult)){
                        try {
                            JSONObject result = new JSONObject(httpResult);

                            String message = result.getString("message");

                            if(message.equals("OK")) {

                                int qtdItens = result.getInt("qtdItens");
                                if(qtdItens > 0){
                                    JSONArray jsonArray = result.getJSONArray("itensManutencao");
                                    produtoList.clear();

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject itemObj = jsonArray.getJSONObject(i);

                                        // Only id, spec, price (with '.' turned into ',') and
                                        // integer stock are set. The sale/rental flags stay unset,
                                        // which is fine because getFinalidadesProduto does not
                                        // read them for maintenance items. FragmentAdd checks the
                                        // typed quantity against this stock.
                                        Produto produto = new Produto();
                                        produto.setId(itemObj.getString("id"));
                                        produto.setEspecificacao(itemObj.getString("especificacao"));
                                        produto.setPrecoVenda(itemObj.getString("precoVenda").replace('.', ','));
                                        produto.setEstoque(itemObj.getInt("estoque"));

                                        produtoList.add(produto);
                                    }
                                    mAdapter.notifyDataSetChanged();
                                    showProgress(false);
                                }else{

                                    ShowToastMessage("Não existem itens com estoque para esse técnico");
                                    getActivity().finish();
                                }

                            } else if(message.equals("SEMUNIDADE")) {
                                ShowToastMessage("Você não possui unidade de estoque ativa");
                            }else if(message.equals("TECNICODIFERENTE")){
                                ShowToastMessage("Está OS não está atribuida a você");
                            }else if(message.equals("SEMTECNICO")){
                                ShowToastMessage("Está OS não está atribuida a você");
                            }else if(message.equals("REDIRECT")) {
                                Utils.salvarDadosServidor(getActivity().getApplicationContext() , result);

                                ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                            }else if(message.equals("MIGRANDO")) {
                                String info = "No momento seu acesso está indisponível";
                                if(result.has("motivo")){
                                    info = result.getString("motivo");
                                }

                                ShowToastMessage(info);
                            }

                        } catch (Exception e) {
                            mAdapter.notifyDataSetChanged();
                            ShowToastMessage("Falha ao carregar os itens de manutenção do técnico");

                            e.printStackTrace();
                            System.out.println("Erro ao carregar ordens de serviço:" + e.getMessage());
                            getActivity().finish();
                        }
                    }else{
                        mAdapter.notifyDataSetChanged();
                        ShowToastMessage("Erro ao carregar os itens de manutenção do técnico");
                        System.out.println("Erro ao carregar ordens de serviço");
                        getActivity().finish();
                    }
                }
            }
        }
    }

    /**
     * Form for the selected product's purpose (finalidade), quantity and value. Save validates the
     * input, appends an ItemNovoOS to the shared list and pops the whole back stack, which brings
     * up the grid. Cancel goes back one step.
     */
    public static class FragmentAdd extends Fragment {
        private TextView descricaoProduto;
        private EditText inputQuantidade;
        private EditText inputValor;

        /**
         * Set by getFinalidadesProduto when the product is already on the OS. The value then comes
         * from the OS item and the value field stays locked.
         */
        private boolean jaExisteNaOs = false;
        private MaterialBetterSpinner spinnerFinalidade;
        private Button btnSalvar;
        private Button btnCancelar;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // ADJUST_PAN makes the keyboard pan the window instead of resizing it, so the form
            // fields keep their layout.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.fragment_novos_itens_os_form_add, container, false);
            // This runs first because it also sets jaExisteNaOs and may replace the product's
            // precoVenda. The initial value filled in further down depends on both.
            ArrayList<String> finalidades = getFinalidadesProduto(produtoSelecionado);

            // With no purposes available, the form goes back. The view is still built and returned
            // below.
            if(finalidades.size() == 0){
                ShowToastMessage("Não existem finalidades disponíveis para este produto");
                getActivity().onBackPressed();
            }

            ArrayAdapter<String> finalidadesAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_dropdown_item_1line, finalidades);
            spinnerFinalidade = v.findViewById(R.id.android_material_design_spinner);
            spinnerFinalidade.setAdapter(finalidadesAdapter);

            descricaoProduto = v.findViewById(R.id.descricaoProduto_novosItensOSAdd);
            inputQuantidade = v.findViewById(R.id.inputQuantidade_novosItensOSAdd);
            inputValor = v.findViewById(R.id.inputValor_novosItensOSAdd);
            btnSalvar = v.findViewById(R.id.btnSalvar_novosItensOSAdd);
            btnCancelar = v.findViewById(R.id.btnCancelar_novosItensOSAdd);

            descricaoProduto.setText(produtoSelecionado.getEspecificacao());

            inputQuantidade.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done on the quantity field moves focus to the value field instead of closing
                    // the keyboard.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        inputValor.requestFocus();

                        return true;
                    }

                    return false;
                }
            });


            inputValor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done on the value field hides the keyboard. Returning true marks the action
                    // as handled.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputValor.getWindowToken(), 0);

                        return true;
                    }

                    return false;
                }
            });


            // Currency mask: every change keeps only the digits, reads them as cents and formats
            // them for pt-BR. Example: typing 1, 2, 3 gives "123", which is 1.23 and shows as R$
            // 1,23; a preset "10,00" gives "1000", or R$ 10,00. The listener is detached while the
            // formatted text is written back, and "current" skips re-processing the same text.
            // Text with no digits leaves an empty string, so parsing throws and the form goes
            // back.
            inputValor.addTextChangedListener(new TextWatcher() {

                private String current = "";

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(!s.toString().equals(current)){
                        if(s.length() > 0){
                            try {
                                Locale local = new Locale("pt", "BR");

                                inputValor.removeTextChangedListener(this);

                                String cleanString = s.toString().replaceAll("[^\\d]", "");

                                double parsed = Double.parseDouble(cleanString);
                                String formatted = NumberFormat.getCurrencyInstance(local).format((parsed / 100));

                                current = formatted;
                                inputValor.setText(formatted);
                                inputValor.setSelection(formatted.length());

                                inputValor.addTextChangedListener(this);
                            } catch (Exception e) {
                                ShowToastMessage("Falha ao obter o valor do item!");

                                getActivity().onBackPressed();
                            }
                        }
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                }

            });


            // After a successful add, the whole back stack is popped. The activity's back-stack
            // listener then shows the grid with the new item.
            btnSalvar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(addItemListaProdutoNovos()){
                        ((NovosItensOSActivity)getActivity()).removeAllFragments();
                    }
                }
            });

            btnCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });


            // Prefills the value. A product not on the OS gets the in-state or out-of-state sale
            // price according to dentroEstado. A product already on the OS gets the OS price that
            // getFinalidadesProduto copied into precoVenda, and the field is then disabled.
            if(!jaExisteNaOs){
                if(dentroEstado == 1){
                    inputValor.setText(produtoSelecionado.getPrecoVenda());
                }else{
                    inputValor.setText(produtoSelecionado.getPrecoVendaForaEstado());
                }
            }else{
                inputValor.setText(produtoSelecionado.getPrecoVenda());
            }

            if(jaExisteNaOs){
                inputValor.setEnabled(false);
            }

            // Choosing Garantia, Subst. prod. loc. or Comodato disables the value field and sets
            // "0", which the mask shows as R$ 0,00. Any other purpose restores the price. The
            // field is re-enabled only when the product is not already on the OS.
            spinnerFinalidade.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if(!spinnerFinalidade.getText().toString().equals("Garantia") && !spinnerFinalidade.getText().toString().equals("Subst. prod. loc.") && !spinnerFinalidade.getText().toString().equals("Comodato")){
                        if(!jaExisteNaOs){
                            inputValor.setEnabled(true);
                            if(dentroEstado == 1){
                                inputValor.setText(produtoSelecionado.getPrecoVenda());
                            }else{
                                inputValor.setText(produtoSelecionado.getPrecoVendaForaEstado());
                            }
                        }else{
                            inputValor.setText(produtoSelecionado.getPrecoVenda());
                        }
                    }else{
                        inputValor.setEnabled(false);
                        inputValor.setText("0");
                    }
                }
            });



            return v;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            ((NovosItensOSActivity)getActivity()).alteraTitleActivity("Informações do item");
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Clears the shared selection whenever this form is destroyed, by Back, Cancel or
            // Save.
            produtoSelecionado = null;
        }

        /**
         * Builds the purpose options. A null product gives an empty list. For "pedido", a matching
         * OS item limits the options by its sale/rental code: "" or V gives Venda and Garantia, L
         * gives Subst. prod. loc., C gives Comodato, and any other code gives none. Otherwise the
         * options come from the product flags, with null treated as false. Maintenance always
         * offers three options, and a match only changes the price. A match overwrites the shared
         * product's precoVenda and sets jaExisteNaOs.
         */
        public ArrayList<String> getFinalidadesProduto(Produto produto) {
            ArrayList<String> finalidades = new ArrayList<>();
            if(produto != null){
                if(tipoItem.equals("pedido")){
                    if(!itensJaNaOSPedido.isEmpty()){
                        for (ItemPedidoOS itemPedidoOS : itensJaNaOSPedido) {
                            if(itemPedidoOS.getId().equals(produto.getId())){
                                if(itemPedidoOS.getVendaLocacao().equals("") || itemPedidoOS.getVendaLocacao().equals("V")){
                                    finalidades.add("Venda");
                                    finalidades.add("Garantia");
                                }else if(itemPedidoOS.getVendaLocacao().equals("L")){
                                    finalidades.add("Subst. prod. loc.");
                                }else if(itemPedidoOS.getVendaLocacao().equals("C")){
                                    finalidades.add("Comodato");
                                }

                                produto.setPrecoVenda(itemPedidoOS.getPrecoVenda());
                                jaExisteNaOs = true;
                                break;
                            }
                        }
                    }
                    // Runs only when no OS item matched. Example: venda true, comodato false,
                    // locacao true gives [Venda, Garantia, Subst. prod. loc.].
                    if(itensJaNaOSPedido.isEmpty() || !jaExisteNaOs){
                        if(produto.getVenda() != null && produto.getVenda()){
                            finalidades.add("Venda");
                            finalidades.add("Garantia");
                        }
                        if(produto.getComodato() != null && produto.getComodato()){
                            finalidades.add("Comodato");
                        }
                        if(produto.getLocacao() != null && produto.getLocacao()){
                            finalidades.add("Subst. prod. loc.");
                        }
                    }
                }else{
                    // For maintenance, a match only carries over the OS price and locks the value.
                    // The purpose list below is the same in every case.
                    if(!itensJaNaOSManutencao.isEmpty()){
                        for (ItemManutencao itemManutencao : itensJaNaOSManutencao) {
                            if(itemManutencao.getId().equals(produto.getId())){

                                produto.setPrecoVenda(itemManutencao.getPrecoVenda());
                                jaExisteNaOs = true;
                                break;
                            }
                        }
                    }

                    finalidades.add("Venda");
                    finalidades.add("Garantia");
                    finalidades.add("Subst. prod. loc.");
                }
            }

            return finalidades;
        }

        public void ShowToastMessage(String message){
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }

        /**
         * Validation order: a purpose must be chosen; the value must not be the formatted zero,
         * except for the three zero-value purposes; the quantity must be non-zero; for maintenance
         * the quantity must not exceed the stock; the id must not already be among the new items.
         * Any failure shows a toast and returns false. A parse exception, such as an empty
         * quantity, hits the catch and also returns false.
         */
        public boolean addItemListaProdutoNovos() {
            boolean sucesso = false;
            try{
                if(spinnerFinalidade.getText().toString().length() == 0){
                    ShowToastMessage("Escolha uma finalidade");
                    return false;
                }else if(spinnerFinalidade.getText().toString().equals("Garantia") || spinnerFinalidade.getText().toString().equals("Subst. prod. loc.") || spinnerFinalidade.getText().toString().equals("Comodato")){
                    //não precisa validar valor
                }else{
                    // O zero como a máscara do campo o escreve ("R$ 0,00", com espaço fixo)
                    if(inputValor.getText().toString().equals(NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(0))){
                        ShowToastMessage("O valor deve ser informado");
                        return false;
                    }
                }

                // A decimal comma is accepted: "1,5" becomes "1.5", which parses to 1.5. Empty
                // text throws NumberFormatException and falls into the catch.
                Double qtd = Double.parseDouble(inputQuantidade.getText().toString().replace(',', '.'));

                if(qtd == 0){
                    ShowToastMessage("A quantidade deve ser preenchida");
                    return false;
                }

                // Example: with stock 3, a quantity of 4 is rejected and the available stock is
                // shown in the message.
                if(tipoItem.equals("manutencao") && qtd > produtoSelecionado.getEstoque()){
                    ShowToastMessage("A quantidade disponível em estoque é: ".concat(String.valueOf(produtoSelecionado.getEstoque()).replace('.', ',')));
                    return false;
                }

                // The duplicate check looks only at this session's new items, matched by product
                // id.
                for (ItemNovoOS itemNovoOS : itensListaNovosProdutos) {
                    if(itemNovoOS.getId().equals(produtoSelecionado.getId())){
                        ShowToastMessage("Este item já foi inserido na sua solicitação. Se necessário exclua o mesmo e insira novamente");
                        return false;
                    }
                }

                ItemNovoOS novoItem = new ItemNovoOS();
                novoItem.setId(produtoSelecionado.getId());
                novoItem.setEspecificacao(produtoSelecionado.getEspecificacao());
                novoItem.setFinalidade(spinnerFinalidade.getText().toString());
                // The Double's text form is stored with a comma, so an input of "2" is saved as
                // "2,0". The value is stored as the masked text shown in the field.
                novoItem.setQuantidade(qtd.toString().replace('.', ','));
                novoItem.setValor(inputValor.getText().toString());

                itensListaNovosProdutos.add(novoItem);
                sucesso = true;
            } catch(Exception e) {
                ShowToastMessage("Falha ao salvar o item, verifique se todos os dados estão preenchidos corretamente!");
                System.out.println(e);
            }

            return sucesso;
        }
    }
}
