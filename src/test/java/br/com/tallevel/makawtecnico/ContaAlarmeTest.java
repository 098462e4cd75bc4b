/*
 * Robolectric tests for the screens that an order's detail opens through its Users, Zones, Alarms
 * and History buttons. Each test runs against a ServidorStub that is started before the test and
 * stopped after it. A test logs a technician into an order with detalhe, taps a button found by
 * its label with tocar, and opens the activity the detail started through Hospedeiro.abrirProxima.
 * It then checks the screen text or the list rows. The alarm history test scrolls the list and
 * runs the started services, so the paged requests reach the server and its rows can be compared
 * with the server's event data.
 */
package br.com.tallevel.makawtecnico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContaAlarmeTest {

    @Before
    public void iniciar() throws Exception {
        Hospedeiro.iniciarServidor();
        // Um celular começa em modo de toque (sem item selecionado na lista); o Robolectric, não.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    @After
    public void parar() {
        Hospedeiro.pararServidor();
    }

    /**
     * The login is written to preferences before the activity is built, so it is already present
     * when setup runs. executarServicos then runs the requests the screen started, so the returned
     * activity already shows the server's data.
     */
    private Activity detalhe(int idOs) {
        Hospedeiro.logar("1", "10", idOs);
        Activity detalhe = Robolectric.buildActivity(DetalheActivity.class).setup().get();
        Hospedeiro.executarServicos();
        return detalhe;
    }

    /**
     * Collects the views whose text contains the label, ignoring case, and clicks only the first
     * Button among them, so a TextView with the same text is skipped. If no Button is found, the
     * test fails.
     */
    private static void tocar(Activity a, String rotulo) {
        ArrayList<View> achados = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(achados, rotulo, View.FIND_VIEWS_WITH_TEXT);
        for (View v : achados) if (v instanceof Button) { v.performClick(); return; }
        throw new AssertionError("sem botão " + rotulo);
    }

    /**
     * Returns the activity that the tap started, or null if the tap started none.
     */
    private Activity abrir(int idOs, String rotulo) {
        Activity detalhe = detalhe(idOs);
        tocar(detalhe, rotulo);
        return Hospedeiro.abrirProxima(detalhe);
    }

    @Test
    public void usuariosDaContaListamOQueOServidorTem() {
        String tela = Hospedeiro.textoDaTela(abrir(1001, "Usuários"));
        assertTrue(tela, tela.contains("01 - Carlos Oliveira\n(11) 98888-7777\n02 - Marta Oliveira\n(11) 97777-6666\n"
                + "03 - Diarista\n"));
    }

    @Test
    public void zonasDaContaListamOQueOServidorTem() {
        String tela = Hospedeiro.textoDaTela(abrir(1001, "Zonas"));
        assertTrue(tela, tela.contains("01 - Porta de entrada\n02 - Garagem\n03 - Sala\n04 - Cozinha\n"));
    }

    @Test
    public void historicoDeAtendimentoListaAsOutrasOsDoCliente() {
        String tela = Hospedeiro.textoDaTela(abrir(1001, "Histórico"));
        assertTrue(tela, tela.contains("OS 1000 - 06/01/2024 09:02 - João Silva\nCheck-in\n"
                + "OS 1000 - 06/01/2024 11:40 - João Silva\nCheck-out: Sensores instalados e testados\n"
                + "OS 1000 - 06/01/2024 11:45 - João Silva\nOS resolvida: Cliente orientado sobre o uso do sistema\n"));
    }

    @Test
    public void historicoDeAlarmesPedePaginasAoRolarAteOFim() throws Exception {
        ListView lista = abrir(1001, "Alarmes").findViewById(R.id.list_alarmes);
        // Sozinha, a tela pediu páginas até encher a lista: 10 eventos e o rodapé de "carregando".
        assertEquals(11, lista.getCount());
        // Rows are keyed by adapter position. A row seen in several scroll steps is therefore
        // stored once, and the TreeMap returns the values in list order.
        Map<Integer, String> linhas = new TreeMap<>(), meses = new TreeMap<>();
        // Each step scrolls 100 pixels and then runs the page request that the list issues when it
        // reaches its end.
        for (int passo = 0; passo < 30; passo++) {
            for (int i = 0; i < lista.getChildCount(); i++) {
                TextView evento = lista.getChildAt(i).findViewById(R.id.historico_evento);
                if (evento == null) continue;
                // The position is the first visible position plus the child index, because the
                // ListView reuses its children. The text colour becomes a suffix: red gives A,
                // blue gives M and any other colour gives ?.
                int cor = evento.getCurrentTextColor(), pos = lista.getFirstVisiblePosition() + i;
                linhas.put(pos, evento.getText() + (cor == Color.RED ? " A" : cor == Color.BLUE ? " M" : " ?"));
                TextView mes = lista.getChildAt(i).findViewById(R.id.textView);
                // The expected headers at positions 0, 5 and 9 mean that a row shows its month
                // only where a new month starts.
                if (mes.getVisibility() == View.VISIBLE) meses.put(pos, mes.getText().toString());
            }
            lista.scrollListBy(100);
            Hospedeiro.executarServicos();
        }
        List<String> esperado = new ArrayList<>();
        // The expected rows are the first account's events in array order, as the event text plus
        // alarmeMensagem. That field must therefore hold the same A or M suffix the colours
        // produce.
        JSONArray eventos = Hospedeiro.servidor.dados.getJSONArray("contas").getJSONObject(0).getJSONArray("eventos");
        for (int i = 0; i < eventos.length(); i++) {
            esperado.add(eventos.getJSONObject(i).getString("evento") + " " + eventos.getJSONObject(i).getString("alarmeMensagem"));
        }
        assertEquals(esperado, new ArrayList<>(linhas.values()));
        assertEquals("{0=Março/2024, 5=Fevereiro/2024, 9=Janeiro/2024}", meses.toString());
        // After the last page the loading footer is removed, so the list stops asking for more.
        assertEquals(0, lista.getFooterViewsCount());
    }

    @Test
    public void contaSemEventosAvisaNaLista() {
        // Order 1005's account has no events. The empty message is shown and no footer is left
        // behind.
        Activity alarmes = abrir(1005, "Alarmes");
        assertTrue(Hospedeiro.textoDaTela(alarmes).contains("Não há eventos para esta conta"));
        assertEquals(0, ((ListView) alarmes.findViewById(R.id.list_alarmes)).getFooterViewsCount());
    }

    @Test
    public void osSemContaDeAlarmeNaoAbreAsTelasDaConta() {
        Activity detalhe = detalhe(1002);
        // Every pending started activity is consumed here, so the null checks below see only what
        // each tap starts.
        while (shadowOf(detalhe).getNextStartedActivity() != null) { } // o pedido de permissão do GPS
        // Without an account, each of these three buttons shows the same toast and starts no
        // activity. History still opens and shows its own empty text.
        for (String rotulo : new String[] {"Usuários", "Zonas", "Alarmes"}) {
            tocar(detalhe, rotulo);
            assertEquals(rotulo, "A OS não está vinculada a uma conta de alarme", ShadowToast.getTextOfLatestToast());
            assertNull(rotulo, shadowOf(detalhe).getNextStartedActivity());
        }
        tocar(detalhe, "Histórico");
        String tela = Hospedeiro.textoDaTela(Hospedeiro.abrirProxima(detalhe));
        assertTrue(tela, tela.contains("Não há histórico de atendimento para esta OS"));
    }
}
