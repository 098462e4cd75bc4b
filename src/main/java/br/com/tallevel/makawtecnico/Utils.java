package br.com.tallevel.makawtecnico;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class Utils {

    /**
     * Guarda no "DataFile" os dados do novo servidor vindos de uma resposta REDIRECT. O HttpService
     * usa esses dados no lugar da Url, Host, DbUsername e DbPassword de cada requisição.
     */
    public static void salvarDadosServidor(Context context, JSONObject json) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit();
        prefs.putString("urlServidor", json.optString("url"));
        prefs.putString("hostServidor", json.optString("host"));
        prefs.putString("dbUsernameServidor", json.optString("dbUsername"));
        prefs.putString("dbPasswordServidor", json.optString("dbPassword"));
        prefs.commit();
    }
}
