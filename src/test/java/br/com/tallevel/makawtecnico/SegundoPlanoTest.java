/*
 * Tests the background side of a logged-in session. This covers GpsService running in the
 * foreground, a five-minute alarm that posts the last GPS position, push registration through
 * Pushy or through Firebase plus SNS, and pushes that alert the open screen and post notifications
 * that open the OS. Before each test the server is started and Hospedeiro.logar is called. Most
 * tests open MainActivity through abrirApp, which saves the push method first. Results are read
 * back from the server's in-memory data, preferences, scheduled alarms and posted notifications.
 */
package br.com.tallevel.makawtecnico;

import static android.os.Looper.getMainLooper;
import static br.com.tallevel.makawtecnico.Hospedeiro.app;
import static br.com.tallevel.makawtecnico.Hospedeiro.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.google.firebase.messaging.FirebaseMessaging;

import me.pushy.sdk.Pushy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;


@RunWith(RobolectricTestRunner.class)
public class SegundoPlanoTest {

    @Before
    public void iniciar() throws Exception {
        Hospedeiro.iniciarServidor();
        Hospedeiro.logar("1", "10", 1001);
        // As AsyncTasks do GpsService rodam na hora, sem outra thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void parar() {
        Hospedeiro.pararServidor();
    }

    /** Abre a lista de OSs, que inicia o GpsService com o método de push salvo no login. */
    private void abrirApp(String metodoConsultaInicial) {
        // Must be saved before setup, because the GpsService started by MainActivity carries this
        // method.
        prefs().edit().putString("metodoConsultaInicial", metodoConsultaInicial).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        Hospedeiro.executarServicos();
    }

    private ShadowAlarmManager alarmes() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private void dispararAlarme() {
        // Fires the next scheduled alarm, which in these tests is the periodic position alarm. It
        // then calls executarServicos so the work the alarm starts finishes before the assertions.
        alarmes().fireAlarm(alarmes().peekNextScheduledAlarm());
        Hospedeiro.executarServicos();
    }

    private ShadowNotificationManager notificacoes() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private JSONObject joao() throws Exception {
        // The first technician in the server's data, treated as joao. Positions and registration
        // ids sent by the app are read back from this object.
        return Hospedeiro.servidor.dados.getJSONArray("tecnicos").getJSONObject(0);
    }

    private void posicaoDoGps(double latitude, double longitude) {
        // Grants fine location so the app is allowed to read the simulated GPS fix.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(latitude);
        gps.setLongitude(longitude);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gps);
    }

    @Test
    public void servicoFicaEmPrimeiroPlanoEAgendaAPosicaoACada5Minutos() {
        abrirApp("P");
        // The running service shows notification 100. Its alarm must wake the device on elapsed
        // time and repeat every 5 × 60 × 1000 = 300000 ms.
        Notification aviso = notificacoes().getNotification(100);
        assertEquals(Constants.ANDROID_CHANNEL_ID_BACKGROUND, aviso.getChannelId());
        assertEquals("Atualizando informações", aviso.extras.getString(Notification.EXTRA_TEXT));
        ShadowAlarmManager.ScheduledAlarm alarme = alarmes().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarme.type);
        assertEquals(5 * 60 * 1000, alarme.interval);
    }

    @Test
    public void alarmeEnviaAUltimaPosicaoAoServidor() throws Exception {
        // The fix is simulated before the app opens, so it is already the last known position when
        // the alarm fires.
        posicaoDoGps(-23.5614, -46.6558);
        abrirApp("P");
        dispararAlarme();
        JSONObject posicao = joao().getJSONArray("posicoes").getJSONObject(0);
        assertEquals(-23.5614, posicao.getDouble("latitude"), 0);
        assertEquals(-46.6558, posicao.getDouble("longitude"), 0);
    }

    /**
     * The first alarm fires with permission but no fix. The second fires with a fix, but after
     * "Logado" has been removed. Neither may reach the server, so "posicoes" must never appear.
     */
    @Test
    public void semPosicaoOuDeslogadoNadaEEnviado() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        abrirApp("P");
        dispararAlarme();
        posicaoDoGps(-23.5614, -46.6558);
        prefs().edit().remove("Logado").commit();
        dispararAlarme();
        assertFalse(joao().has("posicoes"));
    }

    @Test
    public void registroPushyChegaAoServidorEFicaSalvo() throws Exception {
        abrirApp("P");
        // Pushy.register is expected to return the same token the app registered when it opened.
        // That token must match both the server's registrationId and the saved "registration".
        String token = Pushy.register(app());
        assertEquals(token, joao().getString("registrationId"));
        assertEquals(token, prefs().getString("registration", ""));
    }

    @Test
    public void registroFirebaseViraEndpointSnsEChegaAoServidor() throws Exception {
        abrirApp("A");
        // With method "A" the server receives an SNS endpoint ARN, not the Firebase token. A fresh
        // AmazonSNSClient can resolve that ARN because endpoints live in a static map shared by
        // every client in the process. Its "Token" attribute must equal the Firebase token.
        String endpoint = joao().getString("registrationId");
        assertEquals(endpoint, prefs().getString("registration", ""));
        String tokenFirebase = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(tokenFirebase, new AmazonSNSClient(null).getEndpointAttributes(
                new GetEndpointAttributesRequest().withEndpointArn(endpoint)).getAttributes().get("Token"));
    }

    @Test
    public void pushAvisaATelaAbertaENotificacaoAbreAOs() throws Exception {
        // Two pushes arrive while DetalheActivity is open, and idling the main looper delivers
        // them. The last dialog must name the second OS, 1005. Each OS gets its own notification,
        // using the OS id as the notification id.
        Robolectric.buildActivity(DetalheActivity.class).setup();
        Hospedeiro.executarServicos();
        app().sendBroadcast(new Intent("pushy.me").putExtra("idOs", "1002"));
        app().sendBroadcast(new Intent("pushy.me").putExtra("idOs", "1005"));
        shadowOf(getMainLooper()).idle();
        TextView aviso = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("A OS 1005 foi atribuída a você!", aviso.getText().toString());
        assertEquals(Constants.ANDROID_CHANNEL_ID_PUSH, notificacoes().getNotification(1002).getChannelId());
        // Cada aviso abre a sua OS
        assertTrue(tocarNoAviso(1002).contains("Padaria Pão Quente"));
        assertTrue(tocarNoAviso(1005).contains("Escritório Nunes"));
        // Depois de um push, o toque na lista abre a OS tocada
        app().sendBroadcast(new Intent("pushy.me").putExtra("idOs", "1002"));
        // Item 0 is OS 1001, whose client the login test shows as Carlos Oliveira, not the pushed
        // 1002.
        Activity lista = Robolectric.buildActivity(MainActivity.class).setup().get();
        Hospedeiro.executarServicos();
        shadowOf((ListView) lista.findViewById(R.id.list_os)).performItemClick(0);
        assertTrue(Hospedeiro.textoDaTela(Hospedeiro.abrirProxima(lista)).contains("Carlos Oliveira"));
    }

    /** Toca no aviso do push e segue as telas que ele abre; o texto da OS aberta. A lista girada não a abre de novo. */
    private String tocarNoAviso(int idOs) throws Exception {
        // Sending the notification's PendingIntent queues an activity start. That intent is
        // replayed into a real MainActivity, which must forward to the screen whose text is
        // returned.
        notificacoes().getNotification(idOs).contentIntent.send();
        Intent toque = shadowOf(app()).getNextStartedActivity();
        ActivityController<MainActivity> lista = Robolectric.buildActivity(MainActivity.class, toque).setup();
        Hospedeiro.executarServicos();
        String texto = Hospedeiro.textoDaTela(Hospedeiro.abrirProxima(lista.get()));
        // recreate rebuilds the activity with the same intent. Any DetalheActivity started
        // afterwards would be a second opening of the pushed OS.
        lista.recreate();
        for (Intent it; (it = shadowOf(app()).getNextStartedActivity()) != null; )
            assertFalse(String.valueOf(it.getComponent()).contains("DetalheActivity"));
        return texto;
    }
}
