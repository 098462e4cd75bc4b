/*
 * Checks that opening any of the app's screens with no technician logged in sends the user to
 * LoginActivity and closes that screen. Each listed activity is built with a "tipo" extra of
 * "pedido". Every activity it then starts is collected, and the test requires exactly one: the
 * login screen.
 */
package br.com.tallevel.makawtecnico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginObrigatorioTest {

    @Test
    public void tecnicoDeslogadoEmQualquerTelaVaiParaOLogin() {
        // Any new screen that must require login belongs in this array, since the loop applies the
        // same expectations to each entry.
        Class<?>[] telas = {MainActivity.class, DetalheActivity.class, AlarmesActivity.class,
                AssinarActivity.class, PedidosActivity.class, UsuariosActivity.class, ZonasActivity.class,
                HistoricoAtendimentoActivity.class, ManutencaoActivity.class, NovosItensOSActivity.class};
        for (Class<?> tela : telas) {
            @SuppressWarnings("unchecked")
            Class<Activity> classe = (Class<Activity>) tela;
            Intent abrir = new Intent(Hospedeiro.app(), classe).putExtra("tipo", "pedido");
            Activity a = Robolectric.buildActivity(classe, abrir).setup().get();
            List<String> abertas = new ArrayList<>();
            // Drains the whole started-activity queue, so a screen that also opened something
            // else, or opened the login twice, fails the list equality below.
            for (Intent it; (it = shadowOf(a).getNextStartedActivity()) != null; ) {
                if (it.getComponent() != null) abertas.add(it.getComponent().getClassName());
            }
            assertEquals(tela.getSimpleName(), Arrays.asList(LoginActivity.class.getName()), abertas);
            assertTrue(tela.getSimpleName(), a.isFinishing());
        }
    }
}
