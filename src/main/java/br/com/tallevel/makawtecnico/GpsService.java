/*
 * Runs as a started, unbound service that keeps itself in the foreground and schedules a repeating
 * wake-up alarm that broadcasts to GpsReceiver. It also obtains a push registration token. A start
 * command carrying "A" or "P" sends a local broadcast that comes back to the service's own
 * HttpReceiver. That receiver starts the Firebase token plus RegistrationEndPoint path, or the
 * Pushy registration path. Each path stores its token in the "DataFile" preferences and broadcasts
 * a "recovered" action. On that action the receiver copies the token into registration_Id and
 * starts HttpService to post it. On an "OK" reply under the registration action, the receiver
 * saves registration_Id. The token fields are shared between background tasks, the Firebase
 * listener and the receiver.
 */
package br.com.tallevel.makawtecnico;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import me.pushy.sdk.Pushy;

import org.json.JSONObject;

public class GpsService extends Service {

    /**
     * Token last chosen for sending to the server: the Pushy token or the RegistrationEndPoint
     * result, whichever "recovered" broadcast arrived last.
     */
    public String registration_Id = "";
    public String tokenFirebase = "";
    public String tokenAws = "";
    public String tokenPushy = "";
    /**
     * One receiver instance serves every local action registered in onCreate, so unregistering it
     * once in onDestroy detaches it from all six filters.
     */
    private HttpReceiver mHttpReceiver;
    public AlarmManager alarmMgr;
    /**
     * Kept so onDestroy can cancel the same alarm that onCreate scheduled.
     */
    public PendingIntent alarmIntent;

    @Override
    public void onCreate() {

        // Faz o próprio servico ficar em primeiro plano (requisito do Android 8+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8+ a foreground service needs a notification channel before
            // startForeground. The sound is cleared so the persistent notification stays silent.
            NotificationChannel serviceChannel = new NotificationChannel(Constants.ANDROID_CHANNEL_ID_BACKGROUND, Constants.ANDROID_CHANNEL_NAME_BACKGROUND, NotificationManager.IMPORTANCE_DEFAULT);
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            serviceChannel.setSound(null, null);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(serviceChannel);
            NotificationCompat.Builder notificationBuilderCompat = new NotificationCompat.Builder(getApplicationContext(), Constants.ANDROID_CHANNEL_ID_BACKGROUND);
            notificationBuilderCompat.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilderCompat.setContentTitle("Técnico");
            notificationBuilderCompat.setContentText("Atualizando informações");
            notificationBuilderCompat.setAutoCancel(true);
            // The notification id must be non-zero; 100 identifies this ongoing notification.
            // Below Android 8 the service is not promoted to the foreground at all.
            startForeground(100, notificationBuilderCompat.build());
        }

        // Registrar o Broadcast Receiver para as respostas do Servico Http
        if(mHttpReceiver == null) {
            // Registered with LocalBroadcastManager, so only broadcasts sent within this app reach
            // it, and onReceive runs on the main thread.
            mHttpReceiver = new HttpReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, new
                    IntentFilter(Constants.ACTION_RECEIVE_HTTP_POSITION));
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, new
                    IntentFilter(Constants.ACTION_RECEIVE_HTTP_REGID));
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, new
                    IntentFilter(Constants.ACTION_RECUPEROU_TOKEN_PUSHY));
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, new
                    IntentFilter(Constants.ACTION_RECUPEROU_TOKEN_AWS));
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, new
                    IntentFilter(Constants.ACTION_GET_TOKEN_PUSHY));
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, new
                    IntentFilter(Constants.ACTION_GET_TOKEN_AWS));
        }

        // Preparar o Servico GPS by AlarmManager
        if (alarmMgr == null) {
            alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
            Intent intentGpsAlarm = new Intent(getApplicationContext(), GpsReceiver.class);
            // Request code 0 plus the same explicit intent yields the same PendingIntent on every
            // creation. FLAG_UPDATE_CURRENT reuses it, so cancel() in onDestroy matches it.
            // FLAG_IMMUTABLE is required when targeting recent Android versions.
            alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentGpsAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The first alarm fires at once (trigger time is "now" on the elapsed clock), then
            // repeats every Constants.POSITION_TIME_UPDATE milliseconds. The elapsed-realtime
            // clock ignores wall-clock changes, and the WAKEUP type wakes the device to deliver
            // the broadcast.
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), Constants.POSITION_TIME_UPDATE, alarmIntent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Desregistrar o Broadcast Receiver para respostas do HttpService
        if(mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }
            catch (IllegalStateException e) {
                // An unregister failure only prints a message; the alarm below is still cancelled.
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
        // Parar o GPS by AlarmManager
        if (alarmMgr != null) {
            // Without this cancel the alarm keeps firing GpsReceiver after the service is gone.
            alarmMgr.cancel(alarmIntent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; binding to it is refused.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Com START_STICKY o sistema pode reiniciar o servico com intent nulo
        Bundle bundle = intent != null ? intent.getExtras() : null;
        if (bundle != null) {
            // A missing key leaves this empty. An empty value, or any value other than "A" or "P",
            // triggers no token request.
            String metodoConsultaInicial = "";
            if (bundle.containsKey("metodoConsultaInicial")) {
                metodoConsultaInicial = (String) bundle.get("metodoConsultaInicial");
            }
            if (metodoConsultaInicial.equals("A")) {
                // Dar um broadcast no Aws
                Intent intent_token_aws = new Intent(Constants.ACTION_GET_TOKEN_AWS);
                // The request goes through the local broadcast rather than a direct call, so it is
                // handled by HttpReceiver on the main thread like every other token action.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent_token_aws);
            }
            else if (metodoConsultaInicial.equals("P")) {
                // Dar um broadcast no Pushy
                Intent intent_token_pushy = new Intent(Constants.ACTION_GET_TOKEN_PUSHY);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent_token_pushy);
            }
        }
        // After a restart onCreate runs again, which re-registers the receiver and reschedules the
        // alarm even though the restart intent is null.
        return START_STICKY;
    }

    public void getTokenPushy() {
        try {
            // Pushy registration blocks, so it runs in an AsyncTask; any failure inside the task
            // is reported through onPostExecute, not this catch.
            new registerPushy().execute();
        } catch(Exception e) {
            Log.e(getClass().getSimpleName(), "[GpsService][getTokenPusy] Erro: " + e.getMessage());
        }
    }

    /**
     * Loads the cached tokens, then asks Firebase for the current token asynchronously. The
     * listener runs later, so the fields may still hold cached values when this method returns.
     */
    public void getTokenAws() {
        try {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            if (prefs.contains("tokenAWS")) {
                tokenAws = prefs.getString("tokenAWS", "");
            } else {
                tokenAws = "";
            }
            if (prefs.contains("tokenFirebase")) {
                tokenFirebase = prefs.getString("tokenFirebase", "");
            } else {
                tokenFirebase = "";
            }

            // Pegar o tokenFirebase
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // On failure nothing is stored or broadcast, so no registration is
                            // sent in this round.
                            if (!task.isSuccessful()) {
                                Log.e(getClass().getSimpleName(), "[getTokenFirebase] Fetching FCM registration token failed: " + task.getException());
                                return;
                            }
                            // Get new FCM registration token
                            tokenFirebase = task.getResult();
                            if (tokenFirebase.isEmpty() == false) {
                                try {
                                    SharedPreferences.Editor prefs = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit();
                                    prefs.putString("tokenFirebase", tokenFirebase);
                                    // commit() writes synchronously, and it must finish before the
                                    // task below starts, because registerAwsToken reads the
                                    // Firebase token back from the preferences rather than from
                                    // the field.
                                    prefs.commit();
                                    // Inicializar registro AWS
                                    new registerAwsToken().execute();
                                } catch(Exception e) {
                                    Log.e(getClass().getSimpleName(), "[GpsService][FirebaseMessaging.getInstance().getToken()] -> "+ e.getMessage());
                                }
                            }
                        }
                    });
        } catch(Exception e) {
            Log.e(getClass().getSimpleName(), "[GpsService][getTokenAws] Erro: " + e.getMessage());
        }
    }

    /**
     * Sends the current registration_Id to HttpService only when both ids are stored and
     * non-empty. For example, idEmpresa "7" with idTecnico missing sends nothing and logs nothing.
     * The answer is handled by HttpReceiver's ACTION_RECEIVE_HTTP_REGID branch.
     */
    private void sendRegistrationToSomaseg(String metodoConsulta) {
        try {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
            String idEmpresa = "";
            if(prefs.contains("idEmpresa"))
                idEmpresa = prefs.getString("idEmpresa","");
            String idTecnico = "";
            if(prefs.contains("idTecnico"))
                idTecnico = prefs.getString("idTecnico","");
            if (idEmpresa.isEmpty()==false && idTecnico.isEmpty()==false) {
                // Enviar o registrationId para o Servidor
                Intent intent = new Intent(getApplicationContext(), HttpService.class);
                intent.setAction(Constants.ACTION_SEND_HTTP_REGID);
                intent.putExtra("Url", "https://www.servico-tecnico.example/mobile/regIdTecnico");
                intent.putExtra("Host", Constants.HOST);
                intent.putExtra("DbUsername", Constants.DBUSERNAME);
                intent.putExtra("DbPassword", Constants.DBPASSWORD);
                intent.putExtra("idEmpresa", idEmpresa);
                intent.putExtra("idTecnico", idTecnico);
                // The caller must set registration_Id before calling; the receiver does so just
                // before each call.
                intent.putExtra("registrationId", registration_Id);
                // HttpService is started as a plain service from the application context, separate
                // from this service's lifecycle.
                getApplicationContext().startService(intent);
            }
        } catch(Exception e) {
            Log.e(getClass().getSimpleName(), "[GpsService][sendRegistrationToSomaseg] Erro: " + e.getMessage());
        }
    }

    /**
     * Catches every exception in the background and returns it, so the only error handling is the
     * log written on the main thread in onPostExecute.
     */
    private class registerPushy extends AsyncTask<Void, Void, Exception> {
        @Override
        protected Exception doInBackground(Void... params) {
            try {
                // Network-bound registration; it also assigns the shared field from this worker
                // thread.
                tokenPushy = Pushy.register(getApplicationContext());
                SharedPreferences.Editor prefs = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE).edit();
                prefs.putString("tokenPushy", tokenPushy);
                // The token is persisted before the broadcast, so the stored copy is current when
                // the receiver reacts.
                prefs.commit();
                // Inicializar envio dos dados por broadcast
                Intent intent_token_pushy = new Intent(Constants.ACTION_RECUPEROU_TOKEN_PUSHY);
                intent_token_pushy.putExtra("tokenPushy", tokenPushy);
                // Delivered asynchronously to HttpReceiver's ACTION_RECUPEROU_TOKEN_PUSHY branch,
                // which copies the token from the extra, not from the field.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent_token_pushy);
            } catch (Exception exc) {
                return exc;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception exc) {
            // The exception that ended doInBackground, if any, is logged here.
            if (exc != null) Log.e(getClass().getSimpleName(), "[GpsService][registerPushy] Erro: " + exc.getMessage());
        }
    }

    /**
     * Re-reads both tokens from preferences so it always uses the values just committed by the
     * Firebase listener.
     */
    private class registerAwsToken extends AsyncTask<Void, Void, Exception> {
        @Override
        protected Exception doInBackground(Void... params) {
            try {
                // preferencias da APP
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);
                if (prefs.contains("tokenAWS")) {
                    tokenAws = prefs.getString("tokenAWS", "");
                } else {
                    tokenAws = "";
                }
                if (prefs.contains("tokenFirebase")) {
                    tokenFirebase = prefs.getString("tokenFirebase", "");
                } else {
                    tokenFirebase = "";
                }

                // The cached ARN is passed in, and may be "" on first run; whatever
                // retrieveEndpointArn returns replaces it below.
                RegistrationEndPoint registrationHandler = new RegistrationEndPoint(GpsService.this, tokenFirebase, tokenAws);
                registrationHandler.registerWithSNS();
                tokenAws = registrationHandler.retrieveEndpointArn();
                SharedPreferences.Editor prefsAws = prefs.edit();
                prefsAws.putString("tokenAWS", tokenAws);
                // Stored before broadcasting, so a later run starts from this endpoint value.
                prefsAws.commit();

                // Inicializar envio dos dados por broadcast
                Intent intent_token_aws = new Intent(Constants.ACTION_RECUPEROU_TOKEN_AWS);
                // Both tokens travel as extras so the receiver can set its fields from the
                // broadcast itself.
                intent_token_aws.putExtra("tokenFirebase", tokenFirebase);
                intent_token_aws.putExtra("tokenAWS", tokenAws);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent_token_aws);
            }
            catch (Exception exc) {
                return exc;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception exc) {
            // The exception that ended doInBackground, if any, is logged here.
            if (exc != null) Log.e(getClass().getSimpleName(), "[GpsService][registerAwsToken] Erro: " + exc.getMessage());
        }
    }

    // Receptor das Broadcast Messages do Servico HTTP
    public class HttpReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the intent action. Two branches handle HTTP replies, two start token
         * requests, and two take a recovered token and send it to the server.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Obter a resposta da execucao do servico
            final String action = intent.getAction();
            if (Constants.ACTION_RECEIVE_HTTP_POSITION.equals(action)) {
                String httpResult = intent.getStringExtra("HttpResult");
                // A null result is not equal to "" and enters the try block, where a parse failure
                // is caught and printed.
                if (!"".equals(httpResult)) {
                    try {
                        // Interpretar resposta do SOMASEG
                        JSONObject jsonObject = new JSONObject(httpResult);
                        // getString throws if "message" is absent, which lands in the catch below.
                        String mensagem = jsonObject.getString("message");
                        if (mensagem.equals("OK")) {
                        }
                    } catch (Exception exc) {
                        System.out.println(exc.getMessage());
                        System.out.println("Erro ao Atualizar Posicao (Exception)");
                    }
                } else {
                    System.out.println("Erro ao Atualizar Posicao (Resposta vazia)");
                }
            }
            else if (Constants.ACTION_RECEIVE_HTTP_REGID.equals(action)) {
                String httpResult = intent.getStringExtra("HttpResult");
                // An empty reply to the registration request is ignored without any log.
                if (!"".equals(httpResult)) {
                    try {
                        // Interpretar a resposta do SOMASEG
                        JSONObject jsonObject = new JSONObject(httpResult);
                        String mensagem = jsonObject.getString("message");
                        // Verificar a mensagem
                        if (mensagem.equals("OK")) {
                            try {
                                // Salvar o registration
                                SharedPreferences pref = context.getSharedPreferences("DataFile", Context.MODE_PRIVATE);
                                SharedPreferences.Editor prefs = pref.edit();
                                // Saves whatever registration_Id holds when the reply arrives,
                                // which is the token from the most recent "recovered" broadcast.
                                prefs.putString("registration", registration_Id);
                                prefs.commit();
                            }
                            catch(Exception e) {
                                Log.e(getClass().getSimpleName(), "Houve um erro ao salvar as informações de Registration: " + e.getMessage());
                            }
                        }
                        else {
                            Log.e(getClass().getSimpleName(), "Houve um erro ao salvar as informações de Registration");
                        }
                    } catch (Exception exc) {
                        Log.e(getClass().getSimpleName(), exc.getMessage());
                    }
                }
            }
            else if (action.equals(Constants.ACTION_GET_TOKEN_PUSHY)) {
                getTokenPushy();
            }
            else if (action.equals(Constants.ACTION_RECUPEROU_TOKEN_PUSHY)) {
                // Pushy path: the token becomes the registration id, then it is sent to the
                // server.
                tokenPushy = intent.getStringExtra("tokenPushy");
                // definir registrationId para token pushy
                registration_Id = tokenPushy;
                // enviar sempre para o somaseg
                sendRegistrationToSomaseg("0");
            }
            else if (action.equals(Constants.ACTION_GET_TOKEN_AWS)) {
                getTokenAws();
            }
            else if (action.equals(Constants.ACTION_RECUPEROU_TOKEN_AWS)) {
                // Recuperar os parâmetros
                tokenFirebase = intent.getStringExtra("tokenFirebase");
                // AWS path: the endpoint value from RegistrationEndPoint becomes the registration
                // id, then it is sent to the server.
                tokenAws = intent.getStringExtra("tokenAWS");
                // definir registrationId para token aws
                registration_Id = tokenAws;
                // enviar sempre para o somaseg
                sendRegistrationToSomaseg("1");
            }
        }
    }
}
