package br.com.tallevel.makawtecnico;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lista o histórico de atendimento do cliente da OS: as atividades das suas outras OSs.
 */
public class HistoricoAtendimentoActivity extends ListaDaOsActivity {

    public HistoricoAtendimentoActivity() {
        super(Constants.ACTION_SEND_HTTP_HISTORICOA, Constants.ACTION_RECEIVE_HTTP_HISTORICOA, Constants.URL_SOMASEG_HISTORICOA,
                "historico", "Não há histórico de atendimento para esta OS", "Erro ao carregar o histórico de atendimento");
    }

    @Override
    protected String linha(JSONObject j) throws JSONException {
        return "OS " + j.getInt("idOs") + " - " + j.getString("data") + " - "
                + j.getString("tecnico") + "\n" + j.getString("descricao");
    }
}
