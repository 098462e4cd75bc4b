package br.com.tallevel.makawtecnico;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receives a push ("pushy.me" broadcast, payload fields as extras) telling that an OS was
 * assigned to the technician: tells the open screens with ACTION_RECEIVE_PUSH and posts a
 * notification whose tap opens MainActivity with the OS, which opens it in DetalheActivity.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // O idOs chega como texto no payload do push (ou como número)
            Object valorIdOs = intent.getExtras() != null ? intent.getExtras().get("idOs") : null;
            int idOs = valorIdOs != null ? Integer.parseInt(String.valueOf(valorIdOs).trim()) : 0;
            if (idOs == 0) {
                Log.e(getClass().getSimpleName(), "[PushReceiver] Push sem idOs");
                return;
            }
            String mensagem = intent.getStringExtra("message");

            // Avisar as telas abertas
            Intent intentPush = new Intent(Constants.ACTION_RECEIVE_PUSH);
            intentPush.putExtra("idOs", idOs);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intentPush);

            // Notificação que abre a OS
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel canal = new NotificationChannel(Constants.ANDROID_CHANNEL_ID_PUSH,
                        Constants.ANDROID_CHANNEL_NAME_PUSH, NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(canal);
            }
            Intent intentOs = new Intent(context, MainActivity.class);
            intentOs.putExtra("idOs", idOs);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, idOs, intentOs,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Constants.ANDROID_CHANNEL_ID_PUSH);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle(mensagem != null && !mensagem.isEmpty() ? mensagem : "Central informa");
            builder.setContentText("A OS " + idOs + " foi atribuída a você!");
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
            manager.notify(idOs, builder.build());
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "[PushReceiver] Erro: " + e.getMessage());
        }
    }
}
