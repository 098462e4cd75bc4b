/*
 * Robolectric test of how HttpService handles failure. A receiver on the local broadcast manager
 * records the HttpResult extra of each reply. listaOs calls the service's onHandleIntent directly
 * with an order-list request, as the main screen sends it. Both a refused connection and an HTTP
 * error status are expected to produce an empty string.
 */
package br.com.tallevel.makawtecnico;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class HttpServiceTest {

    private String resposta;

    @Before
    public void iniciar() throws Exception {
        Hospedeiro.iniciarServidor();
        // The receiver is registered after iniciarServidor has reset the LocalBroadcastManager
        // singleton, so it belongs to this test's instance.
        LocalBroadcastManager.getInstance(Hospedeiro.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                resposta = intent.getStringExtra("HttpResult");
            }
        }, new IntentFilter(Constants.ACTION_RECEIVE_HTTP_OS));
    }

    @After
    public void parar() {
        Hospedeiro.pararServidor();
    }

    /** Pede a lista de OSs como a MainActivity pede, com a Url e o Host do app. */
    private String listaOs(String idEmpresa, String idTecnico) {
        Intent it = new Intent(Hospedeiro.app(), HttpService.class).setAction(Constants.ACTION_SEND_HTTP_OS)
                .putExtra("Url", Constants.URL_SOMASEG_OS).putExtra("Host", Constants.HOST)
                .putExtra("DbUsername", Constants.DBUSERNAME).putExtra("DbPassword", Constants.DBPASSWORD)
                .putExtra("idEmpresa", idEmpresa).putExtra("idTecnico", idTecnico);
        // Cleared first, so a missing broadcast shows as null rather than an earlier reply.
        resposta = null;
        Robolectric.buildService(HttpService.class, it).create().get().onHandleIntent(it);
        // LocalBroadcastManager delivers through a handler on the main looper, so the looper must
        // be idled before the receiver runs.
        shadowOf(getMainLooper()).idle();
        return resposta;
    }

    @Test
    public void falhaDoServidorDaRespostaVazia() throws Exception {
        int porta;
        // Binding to port 0 picks a free port. Closing the socket right away leaves nothing
        // listening there, so the connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            porta = s.getLocalPort();
        }
        Utils.salvarDadosServidor(Hospedeiro.app(), new JSONObject().put("url", "http://127.0.0.1:" + porta));
        assertEquals("", listaOs("1", "10"));

        // Um status de erro (caminho que o servidor não conhece) também
        Intent it = new Intent(Hospedeiro.app(), HttpService.class).setAction(Constants.ACTION_SEND_HTTP_OS)
                .putExtra("Url", Hospedeiro.servidor.getUrl() + "/mobile/naoExiste").putExtra("idEmpresa", "1");
        // Clearing preferences drops the server address saved for the first case, so this request
        // follows the Url extra to a path the server does not serve.
        Hospedeiro.prefs().edit().clear().commit();
        resposta = null;
        Robolectric.buildService(HttpService.class, it).create().get().onHandleIntent(it);
        shadowOf(getMainLooper()).idle();
        assertEquals("", resposta);
    }
}
