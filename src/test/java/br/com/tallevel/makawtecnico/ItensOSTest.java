/*
 * Robolectric tests of the order's item screens, run against the ServidorStub on an h1200dp
 * configuration. Before each test the technician is logged into order 1001 and the server's
 * product catalogue is saved in preferences. Screens are opened from intents through abrir, which
 * keeps their controllers in abertas in opening order, so voltar can resume the first one and
 * fecharTudo can destroy them all. Each open and click runs executarServicos, so server replies
 * arrive before the asserts. The checks read views by id or row, card stroke colours, toasts and
 * the server's item and stock JSON.
 */
package br.com.tallevel.makawtecnico;

import static android.os.Looper.getMainLooper;
import static br.com.tallevel.makawtecnico.Hospedeiro.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Itens da OS: usados (PedidosActivity), novos (NovosItensOSActivity) e do meu estoque (ManutencaoActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ItensOSTest {
    private static final String SENSOR = "Sensor infravermelho passivo IVP 3000", BATERIA = "Bateria selada 12V 7Ah",
            CENTRAL = "Central de alarme 8 zonas", SIRENE = "Sirene piezoelétrica 120dB";
    /**
     * View ids the helpers use. FINALIDADE is the purpose dropdown, an AutoCompleteTextView that
     * escrever fills without filtering.
     */
    private static final int MAIS = R.id.card_itens_pedido_os_btn_aumentar_qtd_utilizada,
            MENOS = R.id.card_itens_pedido_os_btn_diminuir_qtd_utilizada, BUSCA = R.id.recyclerView_novosItensOSSearch,
            VALOR = R.id.inputValor_novosItensOSAdd, QTD = R.id.inputQuantidade_novosItensOSAdd,
            FINALIDADE = R.id.android_material_design_spinner;
    /**
     * Controllers in opening order. Index 0 is the first screen, which voltar resumes, and each
     * proxima appends the next.
     */
    private final List<ActivityController<?>> abertas = new ArrayList<>();

    @Before
    public void iniciar() throws Exception {
        iniciarServidor();
        logar("1", "10", 1001);
        // O catálogo como o login o salva (aqui o de todas as empresas)
        prefs().edit().putString("produtos", servidor.dados.getJSONArray("produtos").toString()).commit();
    }

    @After
    public void parar() {
        fecharTudo();
        pararServidor();
    }

    @Test
    public void maisEMenosMarcamOCartaoESalvarEnviaSoOsAlterados() throws Exception {
        Activity a = pedidos(1001, 1);
        // Card 0 starts with stock 6 and used 1. Each label and its value render on separate
        // lines.
        assertTrue(tela(a).contains(SENSOR + "\nPreço: \n85,00\nEstoque: \n6\n  Utilizada: \n1\n"));
        clicar(linha(a, 0), MAIS);
        // Plus moves one unit from stock to used (6 becomes 5, 1 becomes 2) and turns the card
        // green.
        assertEquals("5 2", texto(linha(a, 0), R.id.card_itens_pedido_os_qtd_estoque) + " " + texto(linha(a, 0), R.id.card_itens_pedido_os_qtd_utilizada));
        assertEquals(Color.GREEN, cor(a, 0));
        clicar(linha(a, 1), MAIS);
        clicar(linha(a, 1), MENOS);
        // Plus then minus on card 1 returns it to white, so only card 0 counts as changed.
        assertEquals(Color.WHITE, cor(a, 1));
        v(a, R.id.activity_pedido_btn_salvar).performClick();
        // peekNextStartedService reads the request without consuming it, so executarServicos still
        // runs it. Only item 501 is sent, with its new quantity and the action somar.
        assertEquals("[{\"id\":\"501\",\"quantidade\":2,\"acao\":\"somar\"}]",
                shadowOf(app()).peekNextStartedService().getStringExtra("itensModificados"));
        executarServicos();
        assertEquals("Itens utilizados com sucesso", ShadowToast.getTextOfLatestToast());
        assertEquals("2", item("P", "501").getString("qtdUtilizada"));
        assertEquals("5 1", estoque().getInt("501") + " " + estoque().getInt("503"));
        assertEquals(Color.WHITE, cor(a, 0)); // recarregado: o salvo é o utilizado
    }

    @Test
    public void salvarSemAlterarNadaERecusado() throws Exception {
        Activity a = pedidos(1001, 1);
        // With nothing changed, saving only shows a toast and starts no request.
        v(a, R.id.activity_pedido_btn_salvar).performClick();
        assertEquals("Modifique pelo menos um item para que seja possível salvar", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).peekNextStartedService());

        // Sem rede nada é pedido, e a tela não fica presa no progresso
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        a = pedidos(1001, 1);
        assertEquals("Sem internet disponível no momento", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, v(a, R.id.progressbar_itensPedidos).getVisibility());
        assertEquals(View.VISIBLE, v(a, R.id.activity_pedido_btn_meu_estoque).getVisibility());
    }

    @Test
    public void semCodigosFiscaisOsTresBotoesMostramODialogo() throws Exception {
        // With this company flag at 0, the save, my-stock and request buttons each show the
        // fiscal-code dialog and neither open a screen nor start a request.
        servidor.dados.getJSONArray("empresas").getJSONObject(0).put("temcfopPadraoConfig", 0);
        Activity a = pedidos(1001, 1);
        for (int botao : new int[] {R.id.activity_pedido_btn_salvar, R.id.activity_pedido_btn_meu_estoque,
                R.id.activity_pedido_btn_pedir_produtos}) {
            v(a, botao).performClick();
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(texto(d.findViewById(android.R.id.message), 0).contains("códigos fiscais padronizados"));
            d.dismiss();
        }
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(shadowOf(app()).peekNextStartedService());
    }

    @Test
    public void buscaListaOCatalogoDaEmpresaEFiltraAoDigitar() throws Exception {
        Activity n = pedirProdutos(1001, 1);
        // The request screen lists the company catalogue, with dot-decimal values here and comma
        // values in the stock search, and shows five rows.
        assertTrue(tela(n).contains(SENSOR + "\nValor: 85.00\n" + BATERIA + "\n"));
        assertEquals(5, lista(n, BUSCA).getChildCount());
        // Typing runs the adapter filter on the background thread named Filter. Idling that
        // looper, while the thread is alive, finishes the filtering and leaves one row.
        escrever(n, R.id.editTextSearch_novosItensOSSearch, "BAT");
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l.getThread().getName().equals("Filter") && l.getThread().isAlive()) shadowOf(l).idle();
        }
        assertEquals(1, lista(n, BUSCA).getChildCount());
        assertTrue(tela(n).contains(BATERIA));
    }

    @Test
    public void tocarNoProdutoAbreOFormularioComAsFinalidadesEOPreco() throws Exception {
        Activity n = pedirProdutos(1001, 1);
        tocar(n, BATERIA);
        // The battery offers Venda and Garantia and fills the value field with its price.
        assertEquals("[Venda, Garantia] R$ 98,90", finalidades(n) + " " + texto(n, VALOR));
        n.onBackPressed();
        tocar(n, CENTRAL);
        // The central offers only Comodato, and its value field is disabled.
        assertEquals("[Comodato]", finalidades(n));
        assertFalse(v(n, VALOR).isEnabled());
        fecharTudo();
        // Order 1002, opened with dentroEstado 0, offers all three purposes for the siren.
        n = pedirProdutos(1002, 0);
        tocar(n, SIRENE);
        assertEquals("[Venda, Garantia, Comodato] R$ 49,00", finalidades(n) + " " + texto(n, VALOR));
    }

    @Test
    public void salvarItemNovoVerificaFinalidadeValorQuantidadeEDuplicado() throws Exception {
        Activity n = pedirProdutos(1001, 1);
        tocar(n, BATERIA);
        // Each failed save is checked in turn: first no purpose, then a zero value, then the
        // generic failure after the purpose is chosen again, then a zero quantity. Finally a
        // quantity of 2 saves with no toast.
        salvarItem(n, "Escolha uma finalidade");
        escrever(n, FINALIDADE, "Venda");
        escrever(n, VALOR, "0");
        salvarItem(n, "O valor deve ser informado");
        escrever(n, FINALIDADE, "Venda");
        salvarItem(n, "Falha ao salvar o item, verifique se todos os dados estão preenchidos corretamente!");
        escrever(n, QTD, "0");
        salvarItem(n, "A quantidade deve ser preenchida");
        escrever(n, QTD, "2");
        salvarItem(n, null);
        clicar(n, R.id.floatingbtnadd_novosItensOSGrid);
        // Adding the same product again, even with another purpose, is refused as a duplicate.
        adicionar(n, BATERIA, "Garantia", "1");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Este item já foi inserido na sua solicitação."));
    }

    @Test
    public void gradeListaRemoveOsMarcadosEEnviaEAOsRecebeOsItens() throws Exception {
        Activity n = pedirProdutos(1001, 1);
        adicionar(n, BATERIA, "Venda", "2");
        clicar(n, R.id.floatingbtnadd_novosItensOSGrid);
        adicionar(n, SIRENE, "Comodato", "1");
        // The grid shows the quantity as a decimal with a comma; the Comodato item shows R$ 0,00.
        assertTrue(tela(n).contains(BATERIA + "\nQuantidade: 2,0\nFinalidade: Venda\nValor: R$ 98,90\n"
                + SIRENE + "\nQuantidade: 1,0\nFinalidade: Comodato\nValor: R$ 0,00\n"));
        // Row 1 of the grid is the siren. Ticking its checkbox and tapping remove drops it from
        // the grid.
        clicar(linha(n, R.id.list_novosItensOSGrid, 1), R.id.card_novo_item_os_checkBox);
        clicar(n, R.id.floatingbtnremove_novosItensOSGrid);
        assertFalse(tela(n).contains(SIRENE));
        // Sending stores the battery on the server as requested item P502, with quantity 2, V and
        // its price. The screen finishes, the siren is not stored, and the resumed first screen
        // shows the battery as card 2.
        clicar(n, R.id.floatingbtnenviar_novosItensOSGrid);
        assertEquals("Todos os itens foram inseridos com sucesso!", ShadowToast.getTextOfLatestToast());
        assertTrue(n.isFinishing());
        JSONObject i = item("P", "502");
        assertEquals("2 V 98.90", i.get("qtdPedida") + " " + i.get("vendaLocacao") + " " + i.get("precoVenda"));
        assertNull(item("P", "504"));
        assertEquals(BATERIA, texto(linha(voltar(), 2), R.id.card_itens_pedido_os_especificacao));
    }

    @Test
    public void meuEstoqueListaOsItensDeManutencaoEABuscaMostraOEstoqueDoTecnico() throws Exception {
        // OS de cliente fora do estado: os itens do estoque têm um só preço
        Activity a = pedidos(1001, 0), m = proxima(a, R.id.activity_pedido_btn_meu_estoque);
        // tela turns non-breaking spaces into plain ones, so the three spaces between fields
        // match.
        assertTrue(tela(m).contains("Cabo de alarme 4 vias (metro)\nQtd. utilizada: 5   Preço: R$ 3,50   Venda\n"));
        // PedidosActivity, ainda aberta, não recebe a resposta dos itens de manutenção
        assertTrue(tela(a).contains(SENSOR));
        Activity n = proxima(m, R.id.activity_manutencao_btn_adicionar);
        // Opened from my stock, the search shows the technician's stock with comma prices and four
        // rows.
        assertTrue(tela(n).contains(SENSOR + "\nValor: 85,00\nEstoque: 6\n"));
        assertEquals(4, lista(n, BUSCA).getChildCount());
        tocar(n, SENSOR);
        escrever(n, FINALIDADE, "Venda");
        // Choosing Venda fills in the single price.
        assertEquals("R$ 85,00", texto(n, VALOR));
    }

    @Test
    public void quantidadeAcimaDoEstoqueERecusada() throws Exception {
        Activity n = meuEstoque();
        // Asking for 2 of an item with 1 in stock shows the available amount, and the form stays
        // open on the central.
        adicionar(n, CENTRAL, "Venda", "2");
        assertEquals("A quantidade disponível em estoque é: 1", ShadowToast.getTextOfLatestToast());
        assertEquals(CENTRAL, texto(n, R.id.descricaoProduto_novosItensOSAdd));
    }

    @Test
    public void itensDoEstoqueEntramNaOsESaemDoEstoque() throws Exception {
        Activity a = pedidos(1001, 1), m = proxima(a, R.id.activity_pedido_btn_meu_estoque);
        Activity n = proxima(m, R.id.activity_manutencao_btn_adicionar);
        adicionar(n, SENSOR, "Venda", "5");
        clicar(n, R.id.floatingbtnenviar_novosItensOSGrid);
        assertTrue(n.isFinishing());
        // Five sensors from stock become maintenance item M501 at the stock price, and the server
        // stock for 501 drops to 1.
        assertEquals("5 85.00", item("M", "501").get("qtdUtilizada") + " " + item("M", "501").get("precoVenda"));
        assertEquals(1, estoque().getInt("501"));
        // Ao voltar, o meu estoque recarrega; ao sair dele, os itens utilizados mostram o estoque novo
        abertas.get(1).pause().resume();
        executarServicos();
        assertTrue(tela(m).contains(SENSOR + "\nQtd. utilizada: 5"));
        // Finishing my stock and pausing its controller, then resuming the first screen, shows the
        // sensor card with stock 1.
        m.finish();
        abertas.get(1).pause();
        assertTrue(tela(voltar()).contains(SENSOR + "\nPreço: \n85,00\nEstoque: \n1\n"));
    }

    private Activity pedidos(int idOs, int dentroEstado) throws Exception {
        // The technician and company are fixed; dentroEstado is 1 or 0 in these tests and changes
        // which prices and purposes appear.
        return abrir(new Intent(app(), PedidosActivity.class).putExtra("idOs", idOs).putExtra("idTecnico", "10")
                .putExtra("idEmpresa", "1").putExtra("idEmpresaOS", 1).putExtra("dentroEstado", dentroEstado));
    }

    private Activity pedirProdutos(int idOs, int dentroEstado) throws Exception {
        return proxima(pedidos(idOs, dentroEstado), R.id.activity_pedido_btn_pedir_produtos);
    }

    /** "Manutenção" no detalhe da OS 1001, e "Adicionar itens do meu estoque". */
    private Activity meuEstoque() throws Exception {
        return proxima(abrir(new Intent(app(), ManutencaoActivity.class).putExtra("idOs", 1001)
                .putExtra("idTecnico", "10").putExtra("idEmpresa", "1")), R.id.activity_manutencao_btn_adicionar);
    }

    /** Toca no botão e abre a tela que ele pede. */
    private Activity proxima(Activity a, int botao) throws Exception {
        v(a, botao).performClick();
        // getNextStartedActivity consumes the intent, so each click opens exactly one screen.
        return abrir(shadowOf(a).getNextStartedActivity());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Activity abrir(Intent it) throws Exception {
        // The activity class comes from the intent's component. Raw types let one list hold
        // controllers of different activities.
        ActivityController c = Robolectric.buildActivity((Class) Class.forName(it.getComponent().getClassName()), it).setup();
        abertas.add(c);
        executarServicos();
        return (Activity) c.get();
    }

    /** Volta à primeira tela aberta, que retoma. */
    private Activity voltar() {
        // Pause then resume runs the first screen's resume path; executarServicos runs the reload
        // it requests.
        Activity a = (Activity) abertas.get(0).pause().resume().get();
        executarServicos();
        return a;
    }

    private void fecharTudo() {
        // Every controller is destroyed, and the list is emptied so a later pedirProdutos in the
        // same test starts again at index 0.
        for (ActivityController<?> c : abertas) c.pause().stop().destroy();
        abertas.clear();
    }

    private static void tocar(Activity n, String produto) {
        ViewGroup lista = lista(n, BUSCA);
        for (int i = 0; i < lista.getChildCount(); i++) {
            // The description must match exactly, not as a substring. Id 0 makes clicar press the
            // row itself, and a missing product fails with its name.
            if (texto(lista.getChildAt(i), R.id.card_produto_empresa_especificacao).equals(produto)) {
                clicar(lista.getChildAt(i), 0);
                return;
            }
        }
        fail(produto);
    }

    private static void adicionar(Activity n, String produto, String finalidade, String quantidade) {
        tocar(n, produto);
        escrever(n, FINALIDADE, finalidade);
        escrever(n, QTD, quantidade);
        clicar(n, R.id.btnSalvar_novosItensOSAdd);
    }

    private static void salvarItem(Activity n, String aviso) {
        // Resetting toasts first means an earlier toast cannot satisfy the check, and a null aviso
        // means the save showed none.
        ShadowToast.reset();
        clicar(n, R.id.btnSalvar_novosItensOSAdd);
        assertEquals(aviso, ShadowToast.getTextOfLatestToast());
    }

    private static String finalidades(Activity n) {
        // Reads every adapter entry instead of the dropdown rows, so the result lists all offered
        // purposes, whatever is shown.
        ListAdapter ad = ((AutoCompleteTextView) v(n, FINALIDADE)).getAdapter();
        List<Object> l = new ArrayList<>();
        for (int i = 0; i < ad.getCount(); i++) l.add(ad.getItem(i));
        return l.toString();
    }

    /** Digita no campo; na finalidade, como a escolha na lista (sem filtrar). */
    private static void escrever(Activity a, int id, String texto) {
        if (id == FINALIDADE) ((AutoCompleteTextView) v(a, id)).setText(texto, false);
        else ((EditText) v(a, id)).setText(texto);
    }

    private static String tela(Activity a) {
        // Non-breaking spaces are replaced so the expected strings can use plain spaces.
        return textoDaTela(a).replace('\u00a0', ' ');
    }

    private static ViewGroup lista(Activity a, int id) {
        // Idles first, so pending adapter updates are laid out before the children are counted.
        shadowOf(getMainLooper()).idle();
        return a.findViewById(id);
    }

    /** O cartão pos da lista de itens utilizados, ou a linha pos da lista id. */
    private static View linha(Activity a, int... pos) {
        // One int selects a card of the used-items list; two ints give a list id and a row index.
        return pos.length == 1 ? linha(a, R.id.listview_itensPedidos, pos[0]) : lista(a, pos[0]).getChildAt(pos[1]);
    }

    private static int cor(Activity a, int pos) {
        return ((MaterialCardView) linha(a, pos)).getStrokeColor();
    }

    /** A view id da tela ou da linha raiz (id 0: a própria raiz). */
    private static View v(Object raiz, int id) {
        return raiz instanceof Activity ? ((Activity) raiz).findViewById(id) : id == 0 ? (View) raiz : ((View) raiz).findViewById(id);
    }

    private static void clicar(Object raiz, int id) {
        v(raiz, id).performClick();
        // Each click runs the started services, so any request it triggered finishes before the
        // next step.
        executarServicos();
    }

    private static String texto(Object raiz, int id) {
        return ((TextView) v(raiz, id)).getText().toString().replace('\u00a0', ' ');
    }

    /** O item da OS 1001 no servidor. */
    private static JSONObject item(String tipo, String id) throws Exception {
        // Order 1001 sits at index 1 of the server's orders. Items are matched on tipo plus id, so
        // P and 501 give P501, and null means the item is absent.
        JSONArray l = servidor.dados.getJSONArray("os").getJSONObject(1).getJSONArray("itens");
        for (int i = 0; i < l.length(); i++) {
            if ((tipo + id).equals(l.getJSONObject(i).getString("tipo") + l.getJSONObject(i).getString("id"))) return l.getJSONObject(i);
        }
        return null;
    }

    /** O estoque do técnico 10 no servidor. */
    private static JSONObject estoque() throws Exception {
        // Technician 10 is the first entry; estoque maps each product id to its quantity.
        return servidor.dados.getJSONArray("tecnicos").getJSONObject(0).getJSONObject("estoque");
    }
}
