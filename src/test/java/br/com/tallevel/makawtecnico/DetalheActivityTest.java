/*
 * Robolectric tests of the order detail screen under the pt-BR locale, run against the
 * ServidorStub. Location and storage permissions are granted before each test. Each test logs a
 * technician into an order and builds DetalheActivity through abrir, which keeps the controller in
 * tela so a test can drive its lifecycle. executarServicos then runs the started services, so
 * server replies reach the screen before the asserts. Helpers read the latest dialog and its
 * message, fill and send the description modal, find an order's server record and its last
 * activity, register fake apps in the package manager, and report which action buttons are
 * enabled.
 */
package br.com.tallevel.makawtecnico;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;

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
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class DetalheActivityTest {

    @Before
    public void iniciar() throws Exception {
        Hospedeiro.iniciarServidor();
        // O técnico já deu ao app as permissões que ele pede ao abrir a OS
        shadowOf(Hospedeiro.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void parar() {
        Hospedeiro.pararServidor();
    }

    /** O técnico joao abre a OS como se a tivesse tocado na lista. */
    private DetalheActivity abrir(int idOs) {
        return abrir("10", idOs);
    }

    /**
     * Holds the controller of the activity most recently opened by abrir; each call replaces it.
     */
    private ActivityController<DetalheActivity> tela;

    private DetalheActivity abrir(String idTecnico, int idOs) {
        Hospedeiro.logar("1", idTecnico, idOs);
        // setup takes the activity through create, start and resume before any service runs.
        tela = Robolectric.buildActivity(DetalheActivity.class).setup();
        Hospedeiro.executarServicos();
        return tela.get();
    }

    /**
     * Returns the first view whose text matches, with no type check, so the label must not appear
     * earlier in some other view. An empty result throws IndexOutOfBoundsException.
     */
    private static View botao(Activity a, String texto) {
        ArrayList<View> achados = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(achados, texto, View.FIND_VIEWS_WITH_TEXT);
        return achados.get(0);
    }

    private static AlertDialog dialogo() {
        // The latest dialog Robolectric recorded is cast to the AppCompat AlertDialog; a dialog of
        // another type throws ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String mensagem(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Preenche a descrição no modal aberto e envia. */
    private static void enviarDescricao(String texto) {
        AlertDialog d = dialogo();
        ((EditText) d.findViewById(R.id.descricao_modal)).setText(texto);
        d.findViewById(R.id.enviar_button_modal).performClick();
        // Runs the request the send button started, so later asserts see the server change and the
        // toast.
        Hospedeiro.executarServicos();
    }

    private static JSONObject os(int idOs) throws Exception {
        // The loop has no upper bound. An id that is not present ends in the JSONException that
        // getJSONObject throws past the end of the array.
        for (int i = 0; ; i++) {
            JSONObject os = Hospedeiro.servidor.dados.getJSONArray("os").getJSONObject(i);
            if (os.getInt("idOs") == idOs) return os;
        }
    }

    private static String ultimaAtividade(int idOs) throws Exception {
        JSONArray atividades = os(idOs).getJSONArray("atividades");
        // Reads the last element of atividades; the tests expect each new record to be appended
        // there.
        return atividades.getJSONObject(atividades.length() - 1).getString("descricao");
    }

    /** Um app do aparelho que atende o filtro. */
    private static void instalarApp(String pacote, IntentFilter filtro) throws Exception {
        ComponentName app = new ComponentName(pacote, pacote + ".Principal");
        // CATEGORY_DEFAULT is added because implicit intents passed to startActivity only resolve
        // to activities whose filters declare that category.
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        // The package manager must know the activity before a filter can be attached to it.
        shadowOf(Hospedeiro.app().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(Hospedeiro.app().getPackageManager()).addIntentFilterForActivity(app, filtro);
    }

    private static boolean[] botoes(DetalheActivity a) {
        // The enabled state of buttons 1, 2 and 3, in that order. The tests expect {on, off, on}
        // before check-in, {off, on, off} after it and all on after resolving.
        return new boolean[] {a.findViewById(R.id.button1_os).isEnabled(),
                a.findViewById(R.id.button2_os).isEnabled(), a.findViewById(R.id.button3_os).isEnabled()};
    }

    @Test
    public void abrirAOsMostraSeusDadosAtividadesEContrato() {
        String tela = Hospedeiro.textoDaTela(abrir(1001));
        for (String esperado : new String[] {"OS 1001 - Criada em 10/03/2024 09:12", "Agendada para 15/03/2024 14:00",
                "Aberta (SLA: 4)", "Sensor da sala disparando sem motivo", "Manutenção corretiva",
                "Alfa Segurança Eletrônica", "Marta Oliveira", "4321 - Residência Oliveira", "Carlos Oliveira",
                "(11) 98888-7777", "Rua Haddock Lobo, 595", "Central - OS aberta a pedido do cliente",
                "Monitoramento 24 horas", "Central de alarme 8 zonas\nCom.\n1,00",
                "Sensor infravermelho passivo IVP 3000\nLoc.\n3,00"}) {
            // The message carries the whole screen text, so a failure shows what was actually
            // rendered.
            assertTrue(esperado + " em\n" + tela, tela.contains(esperado));
        }
        // Order 1003, opened by technician 11, has no schedule, activities or contract. Those
        // sections are hidden or show their empty text.
        tela = Hospedeiro.textoDaTela(abrir("11", 1003));
        assertTrue(tela, tela.contains("Aberta (SLA: 8)\n"));
        assertTrue(tela, tela.contains("Não há atividades para esta ordem de serviço"));
        assertFalse(tela, tela.contains("Agendada") || tela.contains("Monitoramento"));
    }

    @Test
    public void checkInECheckOutMudamAOsNoServidorEOsBotoes() throws Exception {
        DetalheActivity a = abrir(1001);
        assertArrayEquals(new boolean[] {true, false, true}, botoes(a));

        a.findViewById(R.id.button1_os).performClick();
        // Pausing and stopping before the service runs checks that a reply arriving while the
        // screen is stopped is still applied once it restarts.
        tela.pause().stop(); // outro app na frente antes da resposta
        Hospedeiro.executarServicos();
        tela.restart().resume();
        assertEquals("Check-in realizado com sucesso", ShadowToast.getTextOfLatestToast());
        assertEquals("I", os(1001).getString("statusAtendimento"));
        assertEquals("Check-in", ultimaAtividade(1001));
        assertArrayEquals(new boolean[] {false, true, false}, botoes(a));
        assertTrue(Hospedeiro.textoDaTela(a).contains("Em atendimento (SLA: 4)"));

        a.findViewById(R.id.button2_os).performClick();
        EditText campo = dialogo().findViewById(R.id.descricao_modal);
        // Sending with an empty description sets the field error and starts no service, so the
        // check happens before any request.
        dialogo().findViewById(R.id.enviar_button_modal).performClick();
        assertEquals("Este campo é obrigatório", campo.getError().toString());
        assertNull(shadowOf(Hospedeiro.app()).peekNextStartedService());
        enviarDescricao("Sensor trocado");
        assertEquals("Check-out realizado com sucesso", ShadowToast.getTextOfLatestToast());
        assertEquals("L", os(1001).getString("statusAtendimento"));
        assertEquals("Check-out: Sensor trocado", ultimaAtividade(1001));
        assertArrayEquals(new boolean[] {true, false, true}, botoes(a));
        assertTrue(Hospedeiro.textoDaTela(a).contains("Check-out: Sensor trocado"));

        // Um novo check-in na mesma tela não leva a descrição do check-out
        a.findViewById(R.id.button1_os).performClick();
        Hospedeiro.executarServicos();
        assertEquals("Check-in", ultimaAtividade(1001));
    }

    @Test
    public void descreverEResolverChegamAoServidor() throws Exception {
        DetalheActivity a = abrir(1001);
        // Button 5 opens the same description modal for a free activity, which is stored without a
        // prefix. Button 3 stores its text with the "OS resolvida: " prefix.
        a.findViewById(R.id.button5_os).performClick();
        enviarDescricao("Cliente ausente");
        assertEquals("Atividade enviada com sucesso", ShadowToast.getTextOfLatestToast());
        assertEquals("Cliente ausente", ultimaAtividade(1001));
        assertTrue(Hospedeiro.textoDaTela(a).contains(" - João Silva - Cliente ausente"));

        a.findViewById(R.id.button3_os).performClick();
        enviarDescricao("Sensor recalibrado");
        assertEquals("OS resolvida com sucesso", ShadowToast.getTextOfLatestToast());
        assertEquals("R", os(1001).getString("statusAtendimento"));
        assertEquals("OS resolvida: Sensor recalibrado", ultimaAtividade(1001));
        // After resolving, all three buttons are enabled.
        assertArrayEquals(new boolean[] {true, true, true}, botoes(a));
        assertTrue(Hospedeiro.textoDaTela(a).contains("Resolvida (SLA: 4)"));
    }

    @Test
    public void atualizarPosicaoDaContaGuardaAPosicaoNoServidor() throws Exception {
        DetalheActivity a = abrir(1001);
        // The location callback is private, so reflection reaches it to feed a fix. The screen
        // keeps that last position for the update button.
        Field campo = DetalheActivity.class.getDeclaredField("mLocationCallback");
        campo.setAccessible(true);
        Location aqui = new Location("gps");
        aqui.setLatitude(-23.5505);
        aqui.setLongitude(-46.6333);
        ((LocationCallback) campo.get(a)).onLocationResult(LocationResult.create(Collections.singletonList(aqui)));
        botao(a, "Atualizar posição").performClick();
        assertEquals("Deseja atualizar as coordenadas da conta?", mensagem(dialogo()));
        // Confirming sends the position; the next call runs the request, so the account in the
        // server data holds the new coordinates.
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Hospedeiro.executarServicos();
        assertEquals("Ação enviada com sucesso", ShadowToast.getTextOfLatestToast());
        JSONObject conta = Hospedeiro.servidor.dados.getJSONArray("contas").getJSONObject(0);
        assertEquals(-23.5505, conta.getDouble("latitude"), 0);
        assertEquals(-46.6333, conta.getDouble("longitude"), 0);

        // Sem posição ainda (0 = desconhecida) a conta fica como está e o app avisa
        botao(abrir(1001), "Atualizar posição").performClick();
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Hospedeiro.executarServicos();
        assertEquals("Houve um erro ao obter as coordenadas da conta", mensagem(dialogo()));
        assertEquals(-23.5505, conta.getDouble("latitude"), 0);

        // Order 1002 has no alarm account, so the update stops with a toast.
        botao(abrir(1002), "Atualizar posição").performClick();
        assertEquals("A OS não está vinculada a uma conta de alarme", ShadowToast.getTextOfLatestToast());

        // Blanking the first client's address makes the update show a dialog about the missing
        // address.
        Hospedeiro.servidor.dados.getJSONArray("clientes").getJSONObject(0).put("endereco", "");
        botao(abrir(1001), "Atualizar posição").performClick();
        assertEquals("Endereço da conta não cadastrado", mensagem(dialogo()));

        // Localização desligada: as atualizações seguem pedidas, e as permissões não são pedidas de novo
        shadowOf(Hospedeiro.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a = abrir(1001);
        PermissionsRequest pedido = shadowOf(a).getLastRequestedPermission();
        // Reflection picks each public LocationAvailability field whose value reports location as
        // unavailable and passes that value to the callback.
        for (Field f : LocationAvailability.class.getFields()) {
            if (f.getType() == LocationAvailability.class && !((LocationAvailability) f.get(null)).isLocationAvailable()) {
                ((LocationCallback) campo.get(a)).onLocationAvailability((LocationAvailability) f.get(null));
            }
        }
        // Idling the main looper runs anything the callback posted before the permission check.
        shadowOf(getMainLooper()).idle();
        assertSame(pedido, shadowOf(a).getLastRequestedPermission());
    }

    @Test
    public void rotaAbreONavegadorDoMapsNasCoordenadasOuNoEndereco() throws Exception {
        DetalheActivity a = abrir(1001);
        // With no app handling the navigation scheme, the screen shows a toast and starts nothing.
        botao(a, "Rota").performClick();
        assertEquals("Instale o aplicativo Google Maps", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // A fake app in the maps package, with a VIEW filter for the google.navigation scheme,
        // lets the same tap resolve.
        IntentFilter filtro = new IntentFilter(Intent.ACTION_VIEW);
        filtro.addDataScheme("google.navigation");
        instalarApp("com.google.android.apps.maps", filtro);
        botao(a, "Rota").performClick();
        Intent rota = shadowOf(a).getNextStartedActivity();
        // The query holds the account's coordinates when it has them. For order 1002 it falls back
        // to the client's address.
        assertEquals("google.navigation:q=-23.561414,-46.655881", rota.getData().toString());
        assertEquals("com.google.android.apps.maps", rota.getPackage());

        a = abrir(1002);
        botao(a, "Rota").performClick();
        assertEquals("google.navigation:q=Av. Brasil, 1500 - Centro, Rio de Janeiro - RJ",
                shadowOf(a).getNextStartedActivity().getData().toString());
    }

    @Test
    public void fotoTiradaVaiAoServidorEOBotaoVolta() throws Exception {
        // A fake camera app answers IMAGE_CAPTURE, so the photo button's intent resolves.
        instalarApp("com.exemplo.camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        // Nas versões recentes o armazenamento nunca é concedido; a pasta do app não precisa dele
        shadowOf(Hospedeiro.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DetalheActivity a = abrir(1001);
        TextView foto = a.findViewById(R.id.button4_os);
        foto.performClick();
        PermissionsRequest pedido = shadowOf(a).getLastRequestedPermission();
        // -1 equals PackageManager.PERMISSION_DENIED; the capture intent must start anyway.
        a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[] {-1});
        shadowOf(getMainLooper()).idle();

        Intent captura = shadowOf(a).getNextStartedActivityForResult().intent;
        // The output URI comes from the app's FileProvider. Its last segment is the file name in
        // the app's Pictures/MakawTecnico folder.
        Uri uri = captura.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("br.com.tallevel.makawtecnico.fileprovider", uri.getAuthority());
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
        // A câmera grava a foto no arquivo que a URI nomeia
        File arquivo = new File(a.getExternalFilesDir("Pictures"), "MakawTecnico/" + uri.getLastPathSegment());
        Files.write(arquivo.toPath(), jpeg);
        // Delivering RESULT_OK starts the upload. Until the reply arrives, the photo button is
        // disabled and shows a progress label.
        shadowOf(a).receiveResult(captura, Activity.RESULT_OK, null);
        assertFalse(foto.isEnabled());
        assertEquals("Enviando foto...", foto.getText().toString());

        Hospedeiro.executarServicos();
        assertEquals("Imagem enviada com sucesso", ShadowToast.getTextOfLatestToast());
        // The server keeps the file name and the Base64 of its bytes, and the local file is
        // removed after a successful upload.
        JSONObject guardada = os(1001).getJSONArray("fotos").getJSONObject(0);
        assertEquals(arquivo.getName(), guardada.getString("nome"));
        assertEquals(Base64.getEncoder().encodeToString(jpeg), guardada.getString("conteudo"));
        assertFalse(arquivo.exists());
        // Once the upload finishes, the button is enabled again and its text is cleared.
        assertTrue(foto.isEnabled());
        assertEquals("", foto.getText().toString());
    }
}
