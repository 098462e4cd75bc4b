/*
 * Robolectric tests of the signature flow: DetalheActivity asking for the signer's name, and
 * AssinarActivity refusing, sending or clearing a drawing. Before each test, Hospedeiro starts its
 * server and logs in company "1" and technician "10" with OS 1001, and storage and location
 * permissions are granted. After each action that starts a request, executarServicos is called,
 * and assinaturas() reads back what the server stored for OS 1001.
 */
package br.com.tallevel.makawtecnico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.tallevel.makawtecnico.SignatureView.SignatureView;

@RunWith(RobolectricTestRunner.class)
public class AssinarActivityTest {

    @Before
    public void iniciar() throws Exception {
        Hospedeiro.iniciarServidor();
        Hospedeiro.logar("1", "10", 1001);
        shadowOf(Hospedeiro.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void parar() {
        Hospedeiro.pararServidor();
    }

    /**
     * Kept so a test can drive the lifecycle, such as pausing and stopping before the reply.
     */
    private ActivityController<AssinarActivity> tela;

    private AssinarActivity abrir() {
        Intent it = new Intent(Hospedeiro.app(), AssinarActivity.class).putExtra("idOs", 1001)
                .putExtra("idEmpresa", "1").putExtra("idTecnico", "10").putExtra("nomeAssinante", "Maria Souza");
        // setup() runs create, start and resume, so the views are laid out and SignatureView has
        // its bitmap.
        tela = Robolectric.buildActivity(AssinarActivity.class, it).setup();
        return tela.get();
    }

    /**
     * Builds an event at the current uptime with meta state 0; dispatchTouchEvent delivers it to
     * onTouchEvent.
     */
    private static void tocar(SignatureView v, int acao, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, acao, x, y, 0));
    }

    private static SignatureView desenhar(AssinarActivity a) {
        SignatureView v = a.findViewById(R.id.signature_view_assinar);
        // The view must be larger than 100 by 100 so that the points used below fall inside it.
        assertTrue(v.getWidth() > 100 && v.getHeight() > 100 && v.isBitmapEmpty());
        tocar(v, MotionEvent.ACTION_DOWN, 20, 20);
        tocar(v, MotionEvent.ACTION_MOVE, 60, 60);
        // The MOVE clears the empty state, and the UP stamps the stroke into the bitmap that will
        // be sent.
        tocar(v, MotionEvent.ACTION_UP, 100, 60);
        assertFalse(v.isBitmapEmpty());
        return v;
    }

    /** Toca o botão da fileira (tag) e confirma com OK. */
    private static void confirmar(AssinarActivity a, String tag) {
        a.getWindow().getDecorView().findViewWithTag(tag).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the request started by the confirmation reach the server before the assertions.
        Hospedeiro.executarServicos();
    }

    private static JSONArray assinaturas() throws Exception {
        JSONArray os = Hospedeiro.servidor.dados.getJSONArray("os");
        for (int i = 0; i < os.length(); i++) {
            // optJSONArray gives null while the OS has no signatures; null also comes back when OS
            // 1001 is absent.
            if (os.getJSONObject(i).getInt("idOs") == 1001) return os.getJSONObject(i).optJSONArray("assinaturas");
        }
        return null;
    }

    @Test
    public void assinarPedeONomeDoAssinanteEAbreATelaDeAssinatura() {
        DetalheActivity d = Robolectric.buildActivity(DetalheActivity.class).setup().get();
        Hospedeiro.executarServicos();
        ArrayList<View> assinar = new ArrayList<>();
        d.getWindow().getDecorView().findViewsWithText(assinar, "Assinar", View.FIND_VIEWS_WITH_TEXT);
        assinar.get(0).performClick();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText nome = dialogo.findViewById(R.id.descricao_modal);
        // Clicking with an empty name must set the field error and start no activity.
        dialogo.findViewById(R.id.enviar_button_modal).performClick();
        assertEquals("Este campo é obrigatório", String.valueOf(nome.getError()));
        assertNull(shadowOf(d).getNextStartedActivity());

        nome.setText("Maria Souza");
        dialogo.findViewById(R.id.enviar_button_modal).performClick();
        AssinarActivity a = (AssinarActivity) Hospedeiro.abrirProxima(d);
        assertEquals("Maria Souza", a.getIntent().getStringExtra("nomeAssinante"));
        assertEquals(1001, a.getIntent().getIntExtra("idOs", 0));
        assertFalse(dialogo.isShowing());
    }

    @Test
    public void enviarSemAssinaturaAvisaENaoEnviaNada() throws Exception {
        AssinarActivity a = abrir();
        // Tag "1" is the send button; nothing has been drawn here.
        confirmar(a, "1");
        assertEquals("Insira uma assinatura", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Hospedeiro.app()).getNextStartedService());
        assertNull(assinaturas());
        assertFalse(a.isFinishing());
    }

    @Test
    public void assinaturaDesenhadaEEnviadaComONomeEAOs() throws Exception {
        AssinarActivity a = abrir();
        SignatureView v = desenhar(a);
        a.getWindow().getDecorView().findViewWithTag("1").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The assertions that follow show that the reply is still handled, and the screen
        // finished, after it left the foreground.
        tela.pause().stop(); // outro app na frente antes da resposta
        Hospedeiro.executarServicos();

        JSONObject guardada = assinaturas().getJSONObject(0);
        assertEquals("Maria Souza", guardada.getString("nomeAssinante"));
        // The stored name is eight digits, an underscore, six digits and ".png".
        assertTrue(guardada.getString("nome").matches("\\d{8}_\\d{6}\\.png"));
        byte[] png = Base64.getDecoder().decode(guardada.getString("conteudo"));
        android.graphics.Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
        // Checks the PNG signature, and the next line checks that the image keeps the view's
        // width.
        assertEquals("PNG", new String(png, 1, 3));
        assertEquals(v.getWidth(), b.getWidth());
        assertEquals("Assinatura enviada com sucesso", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        File pasta = new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "MakawTecnico");
        // No copy of the image is left in the app's pictures folder.
        assertFalse(new File(pasta, guardada.getString("nome")).exists());
    }

    @Test
    public void limparApagaODesenho() {
        AssinarActivity a = abrir();
        SignatureView v = desenhar(a);
        // Tag "2" is the clear button; confirming it must empty the drawing.
        confirmar(a, "2");
        assertTrue(v.isBitmapEmpty());
    }
}
