/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent calls
 * enviar, which rewrites the target URL when a server is saved in the DataFile preferences, builds
 * the whole body in memory, POSTs it and reads the reply as UTF-8. Every intent that has an action
 * gets a reply broadcast, whatever happens inside enviar, so the waiting screen receives either
 * the server text or "", and the screens treat "" as failure.
 */
package br.com.tallevel.makawtecnico;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

/**
 * Envia ao servidor os extras do intent SEND_HTTP_X como campos de formulário (POST para o extra
 * "Url") e devolve a resposta por broadcast local RECEIVE_HTTP_X, no extra "HttpResult" ("" em
 * qualquer falha). Os arquivos nomeados por "foto" e "photoPath" vão junto, em multipart.
 */
public class HttpService extends IntentService {

    /**
     * The names are checked in this order, so when both extras are present the file named by
     * photoPath is the one sent.
     */
    private static final String[] CAMPOS_ARQUIVO = {"foto", "photoPath"};

    public HttpService() {
        super("HttpService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        String resultado = "";
        try {
            resultado = enviar(intent.getExtras() != null ? intent.getExtras() : new Bundle());
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "[HttpService] Erro: " + e.getMessage());
        }
        // The reply's action is the request's with .action.SEND_ replaced by .action.RECEIVE_. An
        // action without that text is broadcast unchanged.
        Intent resposta = new Intent(intent.getAction().replace(".action.SEND_", ".action.RECEIVE_"));
        resposta.putExtra("HttpResult", resultado);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resposta);
    }

    private String enviar(Bundle extras) throws Exception {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
        Uri url = Uri.parse(extras.getString("Url"));
        if (!prefs.getString("urlServidor", "").isEmpty()) {
            // O servidor salvo substitui esquema, host e porta; o caminho fica
            Uri servidor = Uri.parse(prefs.getString("urlServidor", ""));
            url = url.buildUpon().scheme(servidor.getScheme()).encodedAuthority(servidor.getEncodedAuthority()).build();
            extras.putString("Host", prefs.getString("hostServidor", ""));
            extras.putString("DbUsername", prefs.getString("dbUsernameServidor", ""));
            extras.putString("DbPassword", prefs.getString("dbPasswordServidor", ""));
        }
        // Url is removed so it is not sent as a field. Every other extra, including the file-path
        // extras, becomes a field.
        extras.remove("Url");

        File arquivo = null;
        for (String campo : CAMPOS_ARQUIVO) {
            if (extras.get(campo) != null) arquivo = new File(String.valueOf(extras.get(campo)));
        }
        String fronteira = "----HttpService" + System.currentTimeMillis();
        ByteArrayOutputStream corpo = new ByteArrayOutputStream();
        if (arquivo == null) {
            StringBuilder form = new StringBuilder();
            for (String chave : extras.keySet()) {
                // Fields are joined in the Bundle's key order, for example idOs=12&idEmpresa=7. A
                // null value is sent as the text null.
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(chave, "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(extras.get(chave)), "UTF-8"));
            }
            corpo.write(form.toString().getBytes("UTF-8"));
        } else {
            for (String chave : extras.keySet()) {
                // Each extra becomes its own text part ahead of the file part, so the server gets
                // the same fields as in the form case plus arquivo.
                corpo.write(("--" + fronteira + "\r\nContent-Disposition: form-data; name=\"" + chave + "\"\r\n\r\n"
                        + extras.get(chave) + "\r\n").getBytes("UTF-8"));
            }
            corpo.write(("--" + fronteira + "\r\nContent-Disposition: form-data; name=\"arquivo\"; filename=\""
                    + arquivo.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            // The file is read whole into memory. A missing or unreadable file throws, and
            // onHandleIntent then broadcasts "".
            corpo.write(Files.readAllBytes(arquivo.toPath()));
            corpo.write(("\r\n--" + fronteira + "--\r\n").getBytes("UTF-8"));
        }

        HttpURLConnection conexao = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            conexao.setConnectTimeout(15000);
            conexao.setReadTimeout(30000);
            conexao.setDoOutput(true);
            conexao.setRequestMethod("POST");
            conexao.setRequestProperty("Content-Type", arquivo == null
                    ? "application/x-www-form-urlencoded; charset=UTF-8"
                    : "multipart/form-data; boundary=" + fronteira);
            try (OutputStream saida = conexao.getOutputStream()) {
                corpo.writeTo(saida);
            }
            // Any status outside 200-299 is reported as "" without reading the body, the same as a
            // network failure.
            if (conexao.getResponseCode() / 100 != 2) return "";
            ByteArrayOutputStream resposta = new ByteArrayOutputStream();
            try (InputStream entrada = conexao.getInputStream()) {
                byte[] buffer = new byte[8192];
                int lidos;
                while ((lidos = entrada.read(buffer)) != -1) resposta.write(buffer, 0, lidos);
            }
            return resposta.toString("UTF-8");
        } finally {
            // Runs on every path, including the early return for a non-2xx status.
            conexao.disconnect();
        }
    }
}
