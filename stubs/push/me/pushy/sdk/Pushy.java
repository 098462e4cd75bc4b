/*
 * Stand-in for the Pushy SDK (me.pushy:sdk): the real service can't be reached here; register
 * answers with a device token derived from the app's package name and an id made once per install.
 */
package me.pushy.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Pushy {

    public static String register(Context context) {
        // Id aleatório gravado uma vez nas preferências do app
        SharedPreferences prefs = context.getSharedPreferences("pushy", Context.MODE_PRIVATE);
        String idInstalacao = prefs.getString("idInstalacao", null);
        if (idInstalacao == null) {
            idInstalacao = UUID.randomUUID().toString();
            prefs.edit().putString("idInstalacao", idInstalacao).commit();
        }
        String base = context.getPackageName() + ":" + idInstalacao;
        return UUID.nameUUIDFromBytes(base.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
