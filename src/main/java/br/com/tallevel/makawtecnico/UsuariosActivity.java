/*
 * Configures ListaDaOsActivity for the account's users: the request and reply actions, URL, JSON
 * key "usuarios" and the empty and error texts.
 */
package br.com.tallevel.makawtecnico;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lista os usuários da conta de alarme do cliente da OS.
 */
public class UsuariosActivity extends ListaDaOsActivity {

    public UsuariosActivity() {
        super(Constants.ACTION_SEND_HTTP_USUARIOS, Constants.ACTION_RECEIVE_HTTP_USUARIOS, Constants.URL_SOMASEG_USUARIOS,
                "usuarios", "Não há usuários para esta conta", "Erro ao carregar os usuários");
    }

    @Override
    protected String linha(JSONObject j) throws JSONException {
        String telefone = j.getString("telefone");
        // An empty telefone adds nothing; otherwise the number goes on a second line of the row.
        return j.getString("numero") + " - " + j.getString("nome") + (telefone.equals("") ? "" : "\n" + telefone);
    }
}
