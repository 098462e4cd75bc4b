package br.com.tallevel.makawtecnico;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import br.com.tallevel.makawtecnico.servidor.ServidorStub;

/** Faz a parte do Android: roda os serviços que o app inicia e entrega seus broadcasts. */
public class Hospedeiro {

    public static ServidorStub servidor;

    /** Sobe o servidor substituto e aponta o app para ele (a configuração salva em "DataFile"). */
    public static ServidorStub iniciarServidor() throws Exception {
        // O LocalBroadcastManager é estático: guardaria o Application e os receptores de um teste anterior
        Field instancia = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instancia.setAccessible(true);
        instancia.set(null, null);
        servidor = new ServidorStub();
        servidor.iniciar();
        Utils.salvarDadosServidor(app(), new JSONObject().put("url", servidor.getUrl())
                .put("host", Constants.HOST).put("dbUsername", Constants.DBUSERNAME)
                .put("dbPassword", Constants.DBPASSWORD));
        return servidor;
    }

    public static void pararServidor() {
        if (servidor != null) servidor.parar();
        servidor = null;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
    }

    /** O técnico logado como o LoginActivity deixaria. */
    public static void logar(String idEmpresa, String idTecnico, int idOs) {
        prefs().edit().putInt("Logado", 1).putString("idEmpresa", idEmpresa)
                .putString("idTecnico", idTecnico).putInt("idOs", idOs).commit();
    }

    /** Roda cada serviço iniciado (HttpService e GpsService) e entrega os broadcasts, até não sobrar nenhum. */
    public static void executarServicos() {
        shadowOf(getMainLooper()).idle();
        Intent it;
        while ((it = shadowOf(app()).getNextStartedService()) != null) {
            String classe = it.getComponent().getClassName();
            if (classe.equals(HttpService.class.getName())) {
                Robolectric.buildService(HttpService.class, it).create().get().onHandleIntent(it);
            } else if (classe.equals(GpsService.class.getName())) {
                Robolectric.buildService(GpsService.class, it).create().startCommand(0, 1);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Abre a próxima activity que a tela pediu, como o sistema faria. */
    public static Activity abrirProxima(Activity origem) {
        Intent it = shadowOf(origem).getNextStartedActivity();
        if (it == null) return null;
        Activity a = (Activity) Robolectric.buildActivity(classe(it), it).setup().get();
        executarServicos();
        return a;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classe(Intent it) {
        try {
            return (Class<? extends Activity>) Class.forName(it.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** O texto visível da tela, uma linha por view. */
    public static String textoDaTela(Activity a) {
        StringBuilder sb = new StringBuilder();
        texto(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texto(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().length() > 0 ? t.getText().toString()
                    : t.getHint() != null ? "[" + t.getHint() + "]" : "";
            if (!s.isEmpty()) sb.append(s).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texto(g.getChildAt(i), sb);
        }
    }
}
