/*
 * Configures ListaDaOsActivity for the account's zones: actions, URL, JSON key "zonas" and the
 * empty and error texts.
 */
package br.com.tallevel.makawtecnico;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lista as zonas da conta de alarme do cliente da OS.
 */
public class ZonasActivity extends ListaDaOsActivity {

    public ZonasActivity() {
        super(Constants.ACTION_SEND_HTTP_ZONAS, Constants.ACTION_RECEIVE_HTTP_ZONAS, Constants.URL_SOMASEG_ZONAS,
                "zonas", "Não há zonas para esta conta", "Erro ao carregar as zonas");
    }

    @Override
    protected String linha(JSONObject j) throws JSONException {
        // Numero "2" and descricao D give "2 - D". A missing key throws JSONException to the
        // caller.
        return j.getString("numero") + " - " + j.getString("descricao");
    }
}
