package br.com.tallevel.makawtecnico;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * Fired by GpsService's alarm every 5 minutes. Sends the last known position of a logged-in
 * technician to the server; GpsService handles the reply (RECEIVE_HTTP_POSITION).
 */
public class GpsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            SharedPreferences valores = context.getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            // Sem login nada é enviado
            if (!valores.contains("Logado") || valores.getInt("Logado", 0) != 1) {
                return;
            }
            String idEmpresa = valores.getString("idEmpresa", "");
            String idTecnico = valores.getString("idTecnico", "");

            // Última posição conhecida: primeiro o GPS, depois a rede
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location posicao = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (posicao == null) {
                posicao = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (posicao == null) {
                Log.i(getClass().getSimpleName(), "[GpsReceiver] Nenhuma posição disponível");
                return;
            }

            // Enviar a posição para o Servidor
            Intent intentHttp = new Intent(context, HttpService.class);
            intentHttp.setAction(Constants.ACTION_SEND_HTTP_POSITION);
            intentHttp.putExtra("Url", Constants.URL_TECNICO_POSITION);
            intentHttp.putExtra("Host", Constants.HOST);
            intentHttp.putExtra("DbUsername", Constants.DBUSERNAME);
            intentHttp.putExtra("DbPassword", Constants.DBPASSWORD);
            intentHttp.putExtra("idEmpresa", idEmpresa);
            intentHttp.putExtra("idTecnico", idTecnico);
            intentHttp.putExtra("latitude", posicao.getLatitude());
            intentHttp.putExtra("longitude", posicao.getLongitude());
            context.startService(intentHttp);
        } catch (Exception e) {
            // SecurityException quando falta a permissão de localização
            Log.e(getClass().getSimpleName(), "[GpsReceiver] Erro: " + e.getMessage());
        }
    }
}
