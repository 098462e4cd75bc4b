/*
 * Drives the login screen end to end against a test server that is started before each test and
 * stopped after it. The cases are an empty password, a wrong password, a correct login, a
 * server-driven host change, and tapping an OS in the resulting list. Each login test reaches
 * LoginActivity through MainActivity, fills both fields and clicks Entrar. The tests call
 * Hospedeiro.executarServicos before checking anything that depends on the server's answer.
 * Results are read from shared preferences, toasts, whether the login activity is finishing, and
 * what it starts next.
 */
package br.com.tallevel.makawtecnico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void iniciar() throws Exception {
        Hospedeiro.iniciarServidor();
    }

    @After
    public void parar() {
        Hospedeiro.pararServidor();
    }

    /** Abre o app pelo launcher, que leva o técnico ainda deslogado ao login, e preenche os campos. */
    private LoginActivity telaDeLogin(String usuario, String senha) {
        // With no login saved, MainActivity starts LoginActivity. The cast on the next line throws
        // if abrirProxima returns any other activity.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity login = (LoginActivity) Hospedeiro.abrirProxima(main);
        ((EditText) login.findViewById(R.id.usuario_login)).setText(usuario);
        ((EditText) login.findViewById(R.id.senha_login)).setText(senha);
        login.findViewById(R.id.entrar_login).performClick();
        return login;
    }

    @Test
    public void senhaVaziaERecusadaNoCampo() {
        LoginActivity login = telaDeLogin("joao", "");
        assertEquals("Este campo é obrigatório", ((EditText) login.findViewById(R.id.senha_login)).getError().toString());
        // The field error alone must stop the attempt: no service may have been started to send
        // the request.
        assertNull(shadowOf(Hospedeiro.app()).peekNextStartedService());
    }

    @Test
    public void senhaErradaERecusadaPeloServidor() {
        LoginActivity login = telaDeLogin("joao", "0000");
        Hospedeiro.executarServicos();
        assertEquals("Usuário ou senha inválidos", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // A rejected login must leave no "Logado" key in the preferences.
        assertFalse(Hospedeiro.prefs().contains("Logado"));
    }

    @Test
    public void loginCertoAbreAListaDeOssEIniciaOGps() throws Exception {
        LoginActivity login = telaDeLogin("joao", "1234");
        Hospedeiro.executarServicos();
        assertTrue(login.isFinishing());
        // A successful login stores Logado as 1, the technician id "10", and a non-empty JSON
        // array of products.
        assertEquals(1, Hospedeiro.prefs().getInt("Logado", 0));
        assertEquals("10", Hospedeiro.prefs().getString("idTecnico", ""));
        assertTrue(new JSONArray(Hospedeiro.prefs().getString("produtos", "")).length() > 0);

        Intent it = shadowOf(login).getNextStartedActivity();
        // The intent LoginActivity started is replayed into a new MainActivity. That activity must
        // start GpsService with the push method "P" as its extra.
        Activity main = Robolectric.buildActivity(MainActivity.class, it).setup().get();
        Intent gps = shadowOf(Hospedeiro.app()).getNextStartedService();
        assertEquals(GpsService.class.getName(), gps.getComponent().getClassName());
        assertEquals("P", gps.getStringExtra("metodoConsultaInicial"));
        Hospedeiro.executarServicos();
        String tela = Hospedeiro.textoDaTela(main);
        assertTrue(tela, tela.contains("OS 1001 - Carlos Oliveira"));
        assertTrue(tela, tela.contains("OS 1002"));
        // OSs 1001 and 1002 must be listed for this technician, while 1003 must not.
        assertFalse(tela, tela.contains("OS 1003"));
    }

    @Test
    public void servidorMudouOLoginSalvaONovoEEntraNele() {
        LoginActivity login = telaDeLogin("carla", "1234");
        Hospedeiro.executarServicos();
        // carla's first attempt fails with a toast, but the answer still saves a new hostServidor.
        // The screen stays open so the user can retry.
        assertEquals("Falha ao enviar requisição. Por favor, tente novamente!", ShadowToast.getTextOfLatestToast());
        assertEquals("10.0.0.152", Hospedeiro.prefs().getString("hostServidor", ""));
        assertFalse(login.isFinishing());
        // O segundo Entrar vai ao servidor salvo, com o seu Host
        login.findViewById(R.id.entrar_login).performClick();
        Hospedeiro.executarServicos();
        assertTrue(login.isFinishing());
        // The retry succeeds and stores technician id "30", which differs from joao's "10".
        assertEquals("30", Hospedeiro.prefs().getString("idTecnico", ""));
    }

    @Test
    public void toqueNaOsAbreOSeuDetalhe() {
        // Starts already logged in, so MainActivity shows the list directly; the GpsService it
        // starts is taken off the queue before the services run.
        Hospedeiro.logar("1", "10", 0);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Hospedeiro.app()).getNextStartedService();
        Hospedeiro.executarServicos();
        ListView lista = main.findViewById(R.id.list_os);
        // Position 1 is OS 1002: the tap stores that id in "idOs" and opens DetalheActivity.
        shadowOf(lista).performItemClick(1);
        assertEquals(1002, Hospedeiro.prefs().getInt("idOs", 0));
        assertEquals(DetalheActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
