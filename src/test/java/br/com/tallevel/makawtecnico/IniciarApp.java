package br.com.tallevel.makawtecnico;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Inicia o app sob o Robolectric, com o servidor substituto: abre a activity do launcher, segue as
 * telas que ela abre, roda os serviços iniciados e mostra o que a tela exibe. Fica fora do
 * "mvn test"; o README diz como rodá-lo.
 */
@RunWith(RobolectricTestRunner.class)
public class IniciarApp {

    @Test
    public void iniciar() throws Exception {
        Hospedeiro.iniciarServidor();
        try {
            Activity tela = Robolectric.buildActivity(MainActivity.class).setup().get();
            Hospedeiro.executarServicos();
            for (Activity proxima; (proxima = Hospedeiro.abrirProxima(tela)) != null; ) tela = proxima;
            System.out.println("== " + tela.getClass().getSimpleName() + "\n" + Hospedeiro.textoDaTela(tela));
        } finally {
            Hospedeiro.pararServidor();
        }
    }
}
