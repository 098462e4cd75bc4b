/*
 * Shows one service order (OS) to the logged-in technician and sends the technician's actions and
 * photos for it, all through HttpService, with replies coming back as local broadcasts. onCreate
 * reads the login data and order id from SharedPreferences and requests the detail (opc 1).
 * onStart sets up the permission and camera launchers and starts the location flow. onResume
 * registers HttpReceiver, which parses each JSON reply, fills the views, sets the buttons from the
 * service status and reloads the detail after most actions. Location permission comes first: only
 * its grant requests fix updates, and only then is the storage permission asked. The fix is kept
 * in latitudeAtual/longitudeAtual and sent with every action, while photoPathTemp and photoPath
 * hold the image file from capture until upload.
 */
package br.com.tallevel.makawtecnico;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetalheActivity extends AppCompatActivity{
    /**
     * Request code used only by CallPermissionUser and AskPermissionUser, which ask through
     * ActivityCompat.requestPermissions instead of the result launchers below.
     */
    private static final int REQUEST_CODE_PHOTO_PERMISSION = 102;
    private FusedLocationProviderClient mFusedLocationClient;
    private SettingsClient mSettingsClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private LocationCallback mLocationCallback;
    private Location mLastLocation;
    /**
     * Set true when the location permission callback requests updates, and cleared only when
     * removeLocationUpdates completes; startLocationUpdates and stopLocationUpdates both test it,
     * so the permission dialog is not relaunched while updates run.
     */
    private boolean mRequestingLocationUpdates;
    /**
     * Set by the storage permission callback; true from Q on even without the permission.
     */
    private boolean fotoPermissao = false;
    /**
     * Set by the location permission callback; verificaPermissaoCamera asks nothing while it is
     * false, so location must be granted before the camera can be reached.
     */
    private boolean gpsPermissao = false;
    /**
     * True when the storage permission request came from the photo button and false when it was
     * chained from the location grant; the callback opens the camera only in the first case.
     */
    private boolean ehPraTirarFoto = false;
    private TextView tIdOs;
    private TextView dataAgendamento;
    private TextView descricaoOs;
    private TextView motivoOs;
    private TextView statusOs;
    private TextView nomeEmpresaOs;
    private TextView nomeSolicitanteOs;
    private TextView nomeContaSomaseg;
    private TextView nomeClienteOs;
    private TextView telefone;
    private TextView enderecoOs;
    private View atividadeTable;
    private LinearLayout dadosContrato;
    private LinearLayout servicosContrato;
    private LinearLayout locacaoComodatoContrato;
    private TableLayout tableServicosContrato;
    private TableLayout tableLocacaoComodatoContrato;
    /**
     * idEmpresa and idTecnico are read as strings from preferences and forwarded unchanged with
     * every request and screen launch.
     */
    private String idEmpresa;
    private String idTecnico;
    private int idOs;
    /**
     * Alarm account of the order from the detail reply; 0 means none is linked, and the users,
     * zones, alarms and coordinate-update actions then stop with a toast.
     */
    private int contaSomaseg;
    private String dbSomaseg;
    /**
     * Service status from the detail reply, passed to ToggleBotoes ("L", "I" or anything else).
     */
    private String statusAtendimento;
    /**
     * Each click listener dismisses its dialog through one of these fields, so each field must
     * hold the last dialog of its kind that was shown.
     */
    private AlertDialog modalEnvio;
    private AlertDialog modalMensagem;
    private AlertDialog modalAlert;
    private AlertDialog modalMessage;
    /**
     * Filled by the send button in modalAtividade, sent as "descricao" by CriaServiceHttp and
     * reset to "" right after sending.
     */
    private String descricaoAtividade = "";
    /**
     * Last fix from the fused provider; stays 0 until the first fix and is reset to 0 when
     * location permission is denied, and these values go out with every action.
     */
    private double latitudeAtual = 0;
    private double longitudeAtual = 0;
    /**
     * Client position from the detail reply or from a coordinate update; if either is 0,
     * RotaActivity navigates by address instead.
     */
    private double latitudeCliente = 0;
    private double longitudeCliente = 0;
    private ProgressDialog pd;
    /**
     * photoPath is the last captured image, the one being uploaded; photoPathTemp is the file
     * handed to the camera app for the capture in progress and is moved into photoPath only on
     * RESULT_OK.
     */
    private String photoPath = null;
    private String photoPathTemp = null;
    private MaterialButton buttonCheckin;
    private MaterialButton buttonCheckout;
    private MaterialButton buttonResolver;
    private MaterialButton buttonFoto;
    private MaterialButton buttonDescrever;
    private MaterialButton buttonUsuarios;
    private MaterialButton buttonZonas;
    private MaterialButton buttonAlarmes;
    private MaterialButton buttonRota;
    /**
     * Null means no receiver is registered; onResume creates one only in that case, and
     * onStop/onDestroy set it back to null after unregistering.
     */
    public HttpReceiver mHttpReceiver;
    private View mDetalheProgress;
    private View mDetalheForm;
    private View mButtonForm;
    private View mButtonForm2;
    private View mAcaoProgress;
    private ActivityResultLauncher<String[]> locationPermissionRequest;
    private ActivityResultLauncher<String[]> cameraPermissionRequest;
    private ActivityResultLauncher<Intent> fotoActivityResultLauncher;
    /**
     * idEmpresaOS and dentroEstado come from the detail reply and are only forwarded to
     * PedidosActivity; they are 0 until that reply arrives.
     */
    private int idEmpresaOS;
    private int dentroEstado;
    /**
     * Set only when a detail reply brings a non-empty address; RotaActivity and
     * AtualizaPosicaoContaView both test it for "".
     */
    private String enderecoCliente = "";
    /**
     * Binds all views and asks for the order detail. VerificaLogin also loads idEmpresa, idTecnico
     * and idOs, which the request below uses.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalhe);
        // finish() only schedules closing, so the view binding and the detail request below run in
        // both branches.
        if (!VerificaLogin()) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        mDetalheForm = findViewById(R.id.detalhe_form);
        mButtonForm = findViewById(R.id.button_form1);
        mButtonForm2 = findViewById(R.id.button_form2);
        mDetalheProgress = findViewById(R.id.detalhe_progress);
        mAcaoProgress = findViewById(R.id.acao_progress);
        this.tIdOs = findViewById(R.id.id_os);
        this.dataAgendamento = findViewById(R.id.data_agendamento);
        this.descricaoOs = findViewById(R.id.descricao_os);
        this.motivoOs = findViewById(R.id.motivo_os);
        this.statusOs = findViewById(R.id.status_os);
        this.nomeEmpresaOs = findViewById(R.id.nome_empresa_os);
        this.nomeSolicitanteOs = findViewById(R.id.nome_solicitante_os);
        this.nomeClienteOs = findViewById(R.id.nome_cliente_os);
        this.nomeContaSomaseg = findViewById(R.id.nome_conta_somaseg);
        this.telefone = findViewById(R.id.telefone_cliente_os);
        this.enderecoOs = findViewById(R.id.endereco_os);
        this.atividadeTable = findViewById(R.id.atividade_table);
        this.dadosContrato = findViewById(R.id.linear_layout_dados_contrato);
        this.servicosContrato = findViewById(R.id.linear_layout_servicos_contrato);
        this.locacaoComodatoContrato = findViewById(R.id.linear_layout_locacao_comodato_contrato);
        this.tableServicosContrato = findViewById(R.id.table_servicos_contrato);
        this.tableLocacaoComodatoContrato = findViewById(R.id.table_locacao_comodato_contrato);
        this.buttonCheckin = findViewById(R.id.button1_os);
        this.buttonCheckout = findViewById(R.id.button2_os);
        this.buttonResolver = findViewById(R.id.button3_os);
        this.buttonFoto = findViewById(R.id.button4_os);
        this.buttonDescrever = findViewById(R.id.button5_os);
        this.buttonUsuarios = findViewById(R.id.button6_os);
        this.buttonZonas = findViewById(R.id.button7_os);
        this.buttonAlarmes = findViewById(R.id.button8_os);
        this.buttonRota = findViewById(R.id.button9_os);
        // opc 1 shows the progress view and starts HttpService with the detail request; the reply
        // is handled in HttpReceiver under ACTION_RECEIVE_HTTP_DETALHE_OS.
        CriaServiceHttp(1);
    }

    /**
     * The launchers are registered before startLocationUpdates because that call launches
     * locationPermissionRequest, whose callback in turn uses cameraPermissionRequest.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registraResultadoPermissaoGPS();
        registraResultadoPermissaoCamera();
        registraResultadoActivityCamera();
        // inicializaGPS builds the client, callback and request only once; startLocationUpdates
        // then launches the permission request unless updates are already running, and updates
        // begin in the grant callback.
        inicializaGPS();
        startLocationUpdates();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is created only while none is registered. It is released when the screen
        // finishes, so one that is only stopped keeps getting the replies of its requests.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            // One receiver listens to five actions; onReceive picks the branch by the action of
            // each intent.
            IntentFilter filtroDetalhe = new IntentFilter(Constants.ACTION_RECEIVE_HTTP_DETALHE_OS);
            LocalBroadcastManager.getInstance(DetalheActivity.this).registerReceiver(mHttpReceiver, filtroDetalhe);
            IntentFilter filtroAcao = new IntentFilter(Constants.ACTION_RECEIVE_HTTP_ACAO_OS);
            LocalBroadcastManager.getInstance(DetalheActivity.this).registerReceiver(mHttpReceiver, filtroAcao);
            IntentFilter filtroGps = new IntentFilter(Constants.ACTION_RECEIVE_GPS_POSITION);
            LocalBroadcastManager.getInstance(DetalheActivity.this).registerReceiver(mHttpReceiver, filtroGps);
            IntentFilter filtroFoto = new IntentFilter(Constants.ACTION_RECEIVE_HTTP_SEND_FOTO);
            LocalBroadcastManager.getInstance(DetalheActivity.this).registerReceiver(mHttpReceiver, filtroFoto);
            IntentFilter filtroPush = new IntentFilter(Constants.ACTION_RECEIVE_PUSH);
            LocalBroadcastManager.getInstance(DetalheActivity.this).registerReceiver(mHttpReceiver, filtroPush);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop; the flag is cleared asynchronously, after which the next onStart
        // launches the permission request again.
        stopLocationUpdates();
        if(mHttpReceiver != null && isFinishing()) {
            try {
                LocalBroadcastManager.getInstance(DetalheActivity.this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (java.lang.IllegalStateException ex) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers a screen destroyed without finishing, such as on a configuration change, where
        // onStop left the receiver registered.
        if(mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(DetalheActivity.this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (java.lang.IllegalStateException ex) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * Storage permission result: grants fotoPermissao when WRITE_EXTERNAL_STORAGE was granted or
     * the device runs Q or later, and opens the camera when the request came from the photo
     * button.
     */
    private void registraResultadoPermissaoCamera(){
        this.cameraPermissionRequest =
                registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), permissoes -> {
                            // getOrDefault yields false when the permission is absent from the
                            // result map, for example when the system skipped it.
                            Boolean writeStoragePerm = permissoes.getOrDefault(Manifest.permission.WRITE_EXTERNAL_STORAGE,false);
                            // From Q on the photo goes to the app-specific folder, which needs no
                            // storage permission (never granted on recent versions).
                            if ((writeStoragePerm != null && writeStoragePerm) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                fotoPermissao = true;
                                if(ehPraTirarFoto){
                                    PodeTirarFoto();
                                }
                            }else {
                                ShowToastMessage("É necessário habilitar a permissão de Armazenamento para utilizar o aplicativo");
                                fotoPermissao = false;
                            }
                        }
                );
    }

    /**
     * Camera result: on RESULT_OK the previous photo file is deleted, the temporary file becomes
     * photoPath and is uploaded (opc 6); on any other result the temporary file is deleted and
     * photoPath stays as it was.
     */
    private void registraResultadoActivityCamera(){
        this.fotoActivityResultLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                            @Override
                            public void onActivityResult(ActivityResult result) {
                                if (result.getResultCode() == RESULT_OK) {
                                    // File.delete on a missing file just returns false, so a path
                                    // already removed after its upload causes no error here.
                                    if(photoPath != null) {
                                        Log.i("Excluir", "Excluiu o arquivo path");
                                        File img = new File(photoPath);
                                        img.delete();
                                    }
                                    photoPath = photoPathTemp;
                                    photoPathTemp = null;
                                    if (photoPath != null) {
                                        CriaServiceHttp(6);
                                    } else {
                                        ShowToastMessage("Não foi possível tirar a foto");
                                    }
                                } else if(photoPathTemp != null){
                                    File img = new File(photoPathTemp);
                                    img.delete();
                                    photoPathTemp = null;
                                }
                            }
                        }
                );
    }
    /**
     * Records why the camera permission is asked and launches the request only once location is
     * granted; without gpsPermissao the call does nothing and the photo button shows no message.
     */
    private void verificaPermissaoCamera(boolean ehPraTirarFoto){
        this.ehPraTirarFoto = ehPraTirarFoto;
        if(gpsPermissao){
            this.cameraPermissionRequest.launch(new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
    }

    /**
     * The null checks make repeated onStart calls reuse the same objects; createLocationRequest
     * must run before buildLocationSettingsRequest, which adds mLocationRequest to its builder.
     */
    private void inicializaGPS(){
        //Iniciando GPS
        if(mFusedLocationClient == null ) mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        if(mSettingsClient == null) mSettingsClient = LocationServices.getSettingsClient(this);
        if(mLocationCallback == null ) createLocationCallback();
        if( mLocationRequest == null) createLocationRequest();
        if( mLocationSettingsRequest == null) buildLocationSettingsRequest();
    }
    /**
     * Each result replaces mLastLocation and copies its coordinates into
     * latitudeAtual/longitudeAtual through updateLastLocation.
     */
    private void createLocationCallback(){
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                mLastLocation = locationResult.getLastLocation();
                updateLastLocation();
            }
            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                // The updates stay requested while the location is switched off and resume when
                // it returns, so the flag stays set; startLocationUpdates runs the permission flow
                // again only once the updates were stopped.
                if(!locationAvailability.isLocationAvailable()) {
                    startLocationUpdates();
                }
            }
        };
    }

    /**
     * Asks for fixes about every 2000 ms, accepts them as often as every 1000 ms, at high
     * accuracy.
     */
    private void createLocationRequest() {
        this.mLocationRequest = LocationRequest.create();
        this.mLocationRequest.setInterval(2000L);
        this.mLocationRequest.setFastestInterval(1000L);
        this.mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    }

    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(this.mLocationRequest);
        this.mLocationSettingsRequest = builder.build();
    }

    /**
     * Only launches the permission request; requestLocationUpdates itself is called in the grant
     * callback, which also sets the flag.
     */
    private void startLocationUpdates(){
        if(!mRequestingLocationUpdates) verificaPermissaoGPS();
    }

    /**
     * getLastLocation can yield null, in which case the previous coordinates are kept.
     */
    private void updateLastLocation(){
        if(this.mLastLocation != null) {
            this.latitudeAtual =  mLastLocation.getLatitude();
            this.longitudeAtual = mLastLocation.getLongitude();
        }
    }

    /**
     * Does nothing when no updates were requested; otherwise removes the callback and clears the
     * flag when the removal task completes, on this activity's listener.
     */
    private void stopLocationUpdates() {
        if (!mRequestingLocationUpdates) {
            return;
        }
        mFusedLocationClient.removeLocationUpdates(mLocationCallback).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                mRequestingLocationUpdates = false;
            }
        });
    }
    /**
     * Location permission result: fine or coarse access both start updates with the same request
     * and then chain the storage permission request with ehPraTirarFoto false; a denial zeroes the
     * coordinates, so actions are then sent with 0, 0.
     */
    public void registraResultadoPermissaoGPS(){
        this.locationPermissionRequest =
                registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), permissoes -> {
                            Boolean fineLocationGranted = permissoes.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION,false);
                            Boolean coarseLocationGranted = permissoes.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION,false);
                            if (fineLocationGranted != null && fineLocationGranted) {
                                // Precise location access granted.
                                gpsPermissao = true;
                                mRequestingLocationUpdates = true;
                                // The callback runs on the main thread, so Looper.myLooper()
                                // delivers location results on the main looper.
                                mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                                verificaPermissaoCamera(false);
                            } else if (coarseLocationGranted != null && coarseLocationGranted) {
                                // Only approximate location access granted.
                                gpsPermissao = true;
                                mRequestingLocationUpdates = true;
                                mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                                verificaPermissaoCamera(false);
                            } else {
                                ShowToastMessage("É necessário habilitar a permissão de GPS para utilizar o aplicativo");
                                gpsPermissao = false;
                                latitudeAtual = 0;
                                longitudeAtual = 0;
                            }
                        }
                );
    }

    /**
     * Up to Q, background location is asked in the same request; from Android 11 the system does
     * not grant background location asked together with foreground access, so only fine and coarse
     * are asked there.
     */
    public void verificaPermissaoGPS(){
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            this.locationPermissionRequest.launch(new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            });
        } else {
            this.locationPermissionRequest.launch(new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            });
        }
    }

    /**
     * Sets the three action buttons from the service status: "L" enables check-in and resolve and
     * disables check-out, "I" enables only check-out, and any other value enables all three.
     */
    private void ToggleBotoes(String tipo){
        if(tipo.equals("L")){

            //ENABLED CHECKIN
            buttonCheckin.setClickable(true);
            buttonCheckin.setEnabled(true);
            buttonCheckin.setIconTintResource(R.color.colorIconEnabled);

            //DISABLED CHECKOUT
            buttonCheckout.setClickable(false);
            buttonCheckout.setEnabled(false);
            buttonCheckout.setIconTintResource(R.color.colorIconDisabled);

            //ENABLED RESOLVER
            buttonResolver.setClickable(true);
            buttonResolver.setEnabled(true);
            buttonResolver.setIconTintResource(R.color.colorIconEnabled);
        }else if(tipo.equals("I")){
            //DISABLED CHECKIN
            buttonCheckin.setClickable(false);
            buttonCheckin.setEnabled(false);
            buttonCheckin.setIconTintResource(R.color.colorIconDisabled);

            //ENABLED CHECKOUT
            buttonCheckout.setClickable(true);
            buttonCheckout.setEnabled(true);
            buttonCheckout.setIconTintResource(R.color.colorIconEnabled);

            //DISABLED RESOLVER
            buttonResolver.setClickable(false);
            buttonResolver.setEnabled(false);
            buttonResolver.setIconTintResource(R.color.colorIconDisabled);
        }else{
            //ENABLED CHECKIN
            buttonCheckin.setClickable(true);
            buttonCheckin.setEnabled(true);
            buttonCheckin.setIconTintResource(R.color.colorIconEnabled);

            //ENABLED CHECKOUT
            buttonCheckout.setClickable(true);
            buttonCheckout.setEnabled(true);
            buttonCheckout.setIconTintResource(R.color.colorIconEnabled);

            //ENABLED RESOLVER
            buttonResolver.setClickable(true);
            buttonResolver.setEnabled(true);
            buttonResolver.setIconTintResource(R.color.colorIconEnabled);
        }
    }

    /**
     * Confirms and sends ATUALIZARLATLONG (opc 12) with the technician's current fix; it needs a
     * linked alarm account and a known client address, and the reply handler stores the
     * coordinates the server returns.
     */
    public void AtualizaPosicaoContaView(View v) {
        if(contaSomaseg == 0) {
            ShowToastMessage("A OS não está vinculada a uma conta de alarme");
        } else if(!enderecoCliente.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Atualização");
            builder.setMessage("Deseja atualizar as coordenadas da conta?");
            builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    modalMensagem.dismiss();
                    CriaServiceHttp(12);
                }
            });
            builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    modalMensagem.dismiss();
                }
            });
            modalMensagem = builder.create();
            modalMensagem.show();
        } else ShowAlertMessage("Erro","Endereço da conta não cadastrado");
    }

    /**
     * Opens the order history with idOs and idEmpresa.
     */
    public void HistoricoAtendimentoView(View v) {
        Intent intent = new Intent(getApplicationContext(), HistoricoAtendimentoActivity.class);
        intent.putExtra("idOs", idOs);
        intent.putExtra("idEmpresa", idEmpresa);
        startActivity(intent);
    }

    /**
     * Check-in is sent at once with no description; opc 2 maps to "CHECKIN" in CriaServiceHttp.
     */
    public void CheckInAcao(View v){
        CriaServiceHttp(2);
    }

    /**
     * Opens the description dialog; opc 3 is sent as "CHECKOUT" once text is entered.
     */
    public void CheckOutAcao(View v){
        modalAtividade(3);
    }

    /**
     * Opens the description dialog; opc 5 is sent as "RESOLVER".
     */
    public void ResolverAcao(View v){
        modalAtividade(5);
    }

    /**
     * Passing true makes the storage permission callback open the camera through PodeTirarFoto.
     */
    public void TirarFoto(View v){
        verificaPermissaoCamera(true);
    }

    /**
     * Opens the description dialog; opc 7 is sent as "DESCREVER".
     */
    public void DescreverAcao(View v){
        modalAtividade(7);
    }

    /**
     * Users, zones and alarms screens all require a linked alarm account (contaSomaseg != 0);
     * alarms also receives the account number and dbSomaseg.
     */
    public void UsuariosActivity(View v){
        if(contaSomaseg == 0) {
            ShowToastMessage("A OS não está vinculada a uma conta de alarme");
        } else {
            Intent intent = new Intent(getApplicationContext(), UsuariosActivity.class);
            intent.putExtra("idOs", idOs);
            intent.putExtra("idEmpresa", idEmpresa);
            startActivity(intent);
        }
    }

    public void ZonasActivity(View v){
        if(contaSomaseg == 0) {
            ShowToastMessage("A OS não está vinculada a uma conta de alarme");
        } else {
            Intent intent = new Intent(getApplicationContext(), ZonasActivity.class);
            intent.putExtra("idOs", idOs);
            intent.putExtra("idEmpresa", idEmpresa);
            startActivity(intent);
        }
    }

    public void AlarmesActivity(View v){
        if(contaSomaseg == 0) {
            ShowToastMessage("A OS não está vinculada a uma conta de alarme");
        } else
        {
            Intent intent = new Intent(getApplicationContext(), AlarmesActivity.class);
            intent.putExtra("idOs", idOs);
            intent.putExtra("idEmpresa", idEmpresa);
            intent.putExtra("contaSomaseg", contaSomaseg);
            intent.putExtra("dbSomaseg", dbSomaseg);
            startActivity(intent);
        }
    }

    /**
     * Builds a Google Maps navigation URI from the client coordinates, or from the address text
     * when either coordinate is 0; for example latitude -23.5 and longitude -46.6 give
     * "google.navigation:q=-23.5,-46.6". With no coordinates and no address it stops with a toast.
     */
    public void RotaActivity(View v){
        Uri gmmIntentUri;
        if(latitudeCliente == 0 || longitudeCliente == 0) {
            if(enderecoCliente.equals("")){
                ShowToastMessage("O Cliente não possui endereço informado!");
                return;
            }else{
                gmmIntentUri = Uri.parse("google.navigation:q=" + enderecoCliente);
            }

        }else{
            gmmIntentUri = Uri.parse("google.navigation:q=" + latitudeCliente + "," + longitudeCliente);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        intent.setPackage("com.google.android.apps.maps");
        // setPackage limits the intent to Google Maps, so resolveActivity returns null when that
        // app is not installed.
        if (intent.resolveActivity(getPackageManager()) == null){
            ShowToastMessage("Instale o aplicativo Google Maps");
        }else {
            startActivity(intent);
        }
    }
    /**
     * Reuses the description dialog layout to ask the signer's name, limited to 100 characters,
     * then opens AssinarActivity with the order, company, technician and name; the dialog is kept
     * in modalEnvio, shared with modalAtividade.
     */
    public void AssinarAcao(View v){
        View modalView = getLayoutInflater().inflate(R.layout.modal_checkout,null);
        modalView.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //errors treatment
                boolean cancel = false;
                View focusView = null;
                // The input is found from the root of the clicked button's window, which is the
                // dialog holding this layout.
                EditText descricaoInput = v.getRootView().findViewById(R.id.descricao_modal);
                if (TextUtils.isEmpty(descricaoInput.getText().toString())) {
                    descricaoInput.setError("Este campo é obrigatório");
                    focusView = descricaoInput;
                    cancel = true;
                }
                if (cancel) {
                    // Empty name; focus the field with the error.
                    focusView.requestFocus();
                } else {
                    Intent intent = new Intent(getApplicationContext(), AssinarActivity.class);
                    intent.putExtra("idOs", idOs);
                    intent.putExtra("idEmpresa", idEmpresa);
                    intent.putExtra("idTecnico", idTecnico);
                    intent.putExtra("nomeAssinante", descricaoInput.getText().toString());
                    startActivity(intent);
                    modalEnvio.dismiss();
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        EditText descricaoInput = modalView.findViewById(R.id.descricao_modal);
        descricaoInput.setHint("Nome do assinante");
        descricaoInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        builder.setTitle("Nome do assinante");
        builder.setView(modalView);
        modalEnvio = builder.create();
        modalEnvio.show();
    }

    /**
     * idEmpresaOS and dentroEstado come from the last detail reply and are 0 if it has not
     * arrived.
     */
    public void PedidosAcao(View v){
        Intent intent = new Intent(getApplicationContext(), PedidosActivity.class);
        intent.putExtra("idOs", idOs);
        intent.putExtra("idTecnico", idTecnico);
        intent.putExtra("idEmpresa", idEmpresa);
        intent.putExtra("idEmpresaOS",idEmpresaOS);
        intent.putExtra("dentroEstado",dentroEstado);
        startActivity(intent);
    }

    public void ManutencaoAcao(View v){
        Intent intent = new Intent(getApplicationContext(), ManutencaoActivity.class);
        intent.putExtra("idOs", idOs);
        intent.putExtra("idTecnico", idTecnico);
        intent.putExtra("idEmpresa", idEmpresa);
        startActivity(intent);
    }

    /**
     * Reads the "DataFile" preferences: only Logado == 1 counts as logged in, and then the ids are
     * loaded. A non-zero push_idOs overrides idOs and is reset to 0 with a synchronous commit, so
     * the next open shows the stored idOs again. Any exception shows a toast and returns false.
     */
    public boolean VerificaLogin()
    {
        try {
            SharedPreferences valores = getApplicationContext().getSharedPreferences(
                    "DataFile",
                    Context.MODE_PRIVATE);
            if (valores.contains("Logado") && valores.getInt("Logado", 0) == 1) {
                if(valores.contains("idEmpresa")) idEmpresa = valores.getString("idEmpresa","");
                if(valores.contains("idTecnico")) idTecnico  = valores.getString("idTecnico","");
                if(valores.contains("idOs")) idOs = valores.getInt("idOs",0);
                if(valores.contains("push_idOs") && valores.getInt("push_idOs",0) != 0) {
                    idOs = valores.getInt("push_idOs",0);
                    SharedPreferences.Editor editor = valores.edit();
                    editor.putInt("push_idOs", 0);
                    editor.commit();
                }
                return true;
            }
        }catch(Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações");
        }
        return false;
    }

    /**
     * Shows the description dialog for check-out (3), resolve (5) or describe (7); the send button
     * requires non-empty text, stores it in descricaoAtividade and calls CriaServiceHttp with the
     * same opc. Clearing the field first keeps a text from an earlier dialog from being sent.
     */
    private void modalAtividade(int opc){
        this.descricaoAtividade = "";
        View modalView = getLayoutInflater().inflate(R.layout.modal_checkout,null);
        modalView.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean cancel = false;
                View focusView = null;
                EditText descricaoInput = v.getRootView().findViewById(R.id.descricao_modal);
                if (TextUtils.isEmpty(descricaoInput.getText().toString())) {
                    descricaoInput.setError("Este campo é obrigatório");
                    focusView = descricaoInput;
                    cancel = true;
                }
                if (cancel) {
                    // Empty description; focus the field with the error.
                    focusView.requestFocus();
                } else {
                    modalEnvio.dismiss();
                    descricaoAtividade = descricaoInput.getText().toString();
                    CriaServiceHttp(opc);
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Check-out keeps the layout's own hint and sets only the title; resolve and describe
        // share the hint and differ in title.
        if(opc == 3){
            builder.setTitle("Check-out");
        }else if(opc == 7) {
            EditText descricaoInput = modalView.findViewById(R.id.descricao_modal);
            descricaoInput.setHint("Descrição da atividade");
            builder.setTitle("Descrição da atividade");
        }else if(opc == 5) {
            EditText descricaoInput = modalView.findViewById(R.id.descricao_modal);
            descricaoInput.setHint("Descrição da atividade");
            builder.setTitle("Resolver");
        }
        builder.setView(modalView);
        modalEnvio = builder.create();
        modalEnvio.show();
    }

    /**
     * Starts HttpService for one of three requests chosen by opc: 1 loads the detail, 6 uploads
     * photoPath, and any other value sends an action whose name is mapped from opc (2 CHECKIN, 3
     * CHECKOUT, 4 PAUSAR, 5 RESOLVER, 7 DESCREVER, 12 ATUALIZARLATLONG). Every branch first checks
     * connectivity and only shows a toast when offline.
     */
    private void CriaServiceHttp(int opc){

        if(opc == 1) {
            if (isOnline()) {
                // The progress view hides the form and the buttons until a detail reply or an
                // error in HttpReceiver calls showProgress(false).
                showProgress(true);
                Intent intentHttp = new Intent(getApplicationContext(), HttpService.class);
                intentHttp.setAction(Constants.ACTION_SEND_HTTP_DETALHE_OS);
                intentHttp.putExtra("Url", "https://servidor.example/mobile/getDetalheOs");
                intentHttp.putExtra("Host", Constants.HOST);
                intentHttp.putExtra("DbUsername", Constants.DBUSERNAME);
                intentHttp.putExtra("DbPassword", Constants.DBPASSWORD);
                intentHttp.putExtra("idEmpresa", idEmpresa);
                intentHttp.putExtra("idTecnico", idTecnico);
                intentHttp.putExtra("idOs", idOs);
                getApplicationContext().startService(intentHttp);
            } else {
                ShowToastMessage("Sem internet disponível no momento");
            }
        }else if(opc == 6){
            if (isOnline()) {
                // The photo upload leaves the form visible and only disables the photo button with
                // a text label; the ACTION_RECEIVE_HTTP_SEND_FOTO branch restores it.
                buttonFoto.setEnabled(false);
                buttonFoto.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                buttonFoto.setTextSize(10);
                buttonFoto.setText("Enviando foto...");
                Intent intentHttp = new Intent(getApplicationContext(), HttpService.class);
                intentHttp.setAction(Constants.ACTION_SEND_HTTP_SEND_FOTO);
                intentHttp.putExtra("Url", "https://servidor.example/mobile/sendFoto");
                intentHttp.putExtra("Host", Constants.HOST);
                intentHttp.putExtra("DbUsername", Constants.DBUSERNAME);
                intentHttp.putExtra("DbPassword", Constants.DBPASSWORD);
                intentHttp.putExtra("idEmpresa", idEmpresa);
                intentHttp.putExtra("idTecnico", idTecnico);
                intentHttp.putExtra("idOs", idOs);
                // Only the file path is passed; the service reads the image from that path, which
                // is why the file is deleted only after the reply.
                intentHttp.putExtra("foto", photoPath);
                getApplicationContext().startService(intentHttp);
            } else {
                ShowToastMessage("Sem internet disponível no momento");
            }
        }else {
            if (isOnline()) {
                showProgress(true);
                String acao = "";
                if(opc == 2) acao = "CHECKIN";
                else if(opc == 3) acao = "CHECKOUT";
                else if(opc == 4) acao = "PAUSAR";
                else if(opc == 5) acao = "RESOLVER";
                else if(opc == 7) acao = "DESCREVER";
                else if(opc == 12) acao = "ATUALIZARLATLONG";
                Intent intentHttp = new Intent(getApplicationContext(), HttpService.class);
                intentHttp.setAction(Constants.ACTION_SEND_HTTP_ACAO_OS);
                intentHttp.putExtra("Url", "https://servidor.example/mobile/acaoOs");
                intentHttp.putExtra("Host", Constants.HOST);
                intentHttp.putExtra("DbUsername", Constants.DBUSERNAME);
                intentHttp.putExtra("DbPassword", Constants.DBPASSWORD);
                intentHttp.putExtra("idEmpresa", idEmpresa);
                intentHttp.putExtra("idTecnico", idTecnico);
                intentHttp.putExtra("idOs", idOs);
                intentHttp.putExtra("acao", acao);
                // Zero until the first fix, or after location permission was denied.
                intentHttp.putExtra("latitude", latitudeAtual);
                intentHttp.putExtra("longitude", longitudeAtual);
                // descricaoAtividade is "" for check-in and coordinate updates, because only
                // modalAtividade fills it and it is cleared once sent.
                intentHttp.putExtra("descricao", descricaoAtividade);
                descricaoAtividade = "";
                getApplicationContext().startService(intentHttp);
            } else {
                ShowToastMessage("Sem internet disponível no momento");
            }
        }
    }

    /**
     * Older storage permission path: when the permission is missing it shows an explanation dialog
     * if the system asks for a rationale and otherwise requests it directly; when already granted
     * it opens the camera. Any other request code does nothing.
     */
    private void CallPermissionUser(int requestCode)
    {
        if(requestCode == REQUEST_CODE_PHOTO_PERMISSION)
        {
            if (ActivityCompat.checkSelfPermission(DetalheActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Permissão");
                    builder.setMessage("Este app necessita de permissão para salvar as fotos tiradas");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener()  {
                        public void onClick(DialogInterface dialog, int which) {
                            modalMensagem.dismiss();
                            AskPermissionUser(REQUEST_CODE_PHOTO_PERMISSION);
                        }
                    });
                    builder.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            modalMensagem.dismiss();
                        }
                    });
                    modalMensagem = builder.create();
                    modalMensagem.show();
                }else
                {
                    AskPermissionUser(requestCode);
                }
            }else
            {
                PodeTirarFoto();
            }
        }
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE under REQUEST_CODE_PHOTO_PERMISSION; other codes do nothing.
     */
    private void AskPermissionUser(int requestCode)
    {
        if(requestCode == REQUEST_CODE_PHOTO_PERMISSION)
        {
            ActivityCompat.requestPermissions(DetalheActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE_PHOTO_PERMISSION);
        }
    }

    /**
     * Opens the camera app with an output file. createImageFile sets photoPathTemp, and the result
     * callback decides whether that file becomes photoPath or is deleted. Nothing happens when no
     * camera app resolves or the file cannot be created.
     */
    public void PodeTirarFoto(){
        File photoFile = null;
        try {
            StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                System.out.println("Erro ao criar arquivo");
                System.out.println(ex.getMessage());
            }
            if (photoFile != null) {
                // From Q on the file lives in app-specific storage and is shared through the
                // FileProvider authority, which must match the one declared for the app; before Q
                // a plain file URI is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    System.out.println("putExtra on Camera SDK >= Q");
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(this,
                                    "br.com.tallevel.makawtecnico.fileprovider",
                                    photoFile));
                }else{
                    System.out.println("putExtra on Camera SDK < Q");
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                }
                fotoActivityResultLauncher.launch(takePictureIntent);
            }
        }
    }

    /**
     * Creates the directory and returns a File named JPEG_<yyyyMMdd>_<HHmmss>_.jpg from the
     * current time, without creating the file; two captures in the same second get the same name.
     * From Q on it is under the app's external Pictures folder, before Q under the public Pictures
     * folder, each in MakawTecnico.
     */
    private File createImageFile() throws IOException{
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File dir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            System.out.println("Create file: SDK >= Q");
            dir = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/MakawTecnico");
            dir.mkdirs();
        }else{
            System.out.println("Create file: SDK < Q");
            File image_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir = new File(image_path + "/MakawTecnico");
            dir.mkdirs();
        }

        // mkdirs returns false when the folder already exists, so success is judged by exists()
        // instead.
        if (!dir.exists()) {
            // On failure photoPathTemp is set to "" and the exception makes PodeTirarFoto skip
            // launching the camera.
            this.photoPathTemp = "";
            ShowToastMessage("Falha ao criar arquivo temporário");
            throw new IOException("Falha ao criar arquivo temporário");
        }
        File image = new File(dir.getAbsolutePath() + "/", imageFileName + ".jpg");
        this.photoPathTemp = image.getAbsolutePath();
        return image;
    }

    /**
     * Long toast shown on the application context.
     */
    private void ShowToastMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Single-button dialog kept in modalAlert so its button can dismiss it.
     */
    private void ShowAlertMessage(String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Fechar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                modalAlert.dismiss();
            }
        });
        modalAlert = builder.create();
        modalAlert.show();
    }

    /**
     * getActiveNetworkInfo returns null with no active network, which counts as offline.
     */
    public boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    /**
     * true hides the detail form and both button groups and shows the two progress views; false
     * reverses it.
     */
    private void showProgress(final boolean show) {
        mDetalheForm.setVisibility(show ? View.GONE : View.VISIBLE);
        mButtonForm.setVisibility(show ? View.GONE : View.VISIBLE);
        mButtonForm2.setVisibility(show ? View.GONE : View.VISIBLE);
        mDetalheProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        mAcaoProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Tells the technician that order idOrder was assigned to them; the dialog is kept in
     * modalMessage for its OK button.
     */
    private void modalMessage(int idOrder){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Central informa");
        builder.setMessage("A OS " + idOrder + " foi atribuída a você!");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                modalMessage.dismiss();
            }
        });
        modalMessage = builder.create();
        modalMessage.show();
    }

    /**
     * Handles the five registered actions: a GPS position is forwarded as an action request, the
     * detail reply fills the screen, an action reply confirms and usually reloads, a photo reply
     * restores the photo button, and a push opens the assignment dialog.
     */
    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The broadcast's extras are forwarded unchanged as an action request, with no
            // progress view and no change to this screen's fields.
            if(Constants.ACTION_RECEIVE_GPS_POSITION.equals(action)) {
                Intent intentHttp = new Intent(getApplicationContext(), HttpService.class);
                intentHttp.setAction(Constants.ACTION_SEND_HTTP_ACAO_OS);
                intentHttp.putExtras(intent.getExtras());
                getApplicationContext().startService(intentHttp);
            } else if(Constants.ACTION_RECEIVE_HTTP_DETALHE_OS.equals(action)) {
                String httpResult = intent.getStringExtra("HttpResult");
                // An empty result shows a toast, opens MainActivity and closes this screen; a null
                // result passes this test and fails in the JSON parser, landing in the catch
                // below.
                if (!"".equals(httpResult)){
                    try {
                        JSONObject jResult = new JSONObject(httpResult);
                        String message = jResult.getString("message");
                        // message is "OK" for data, "REDIRECT" or "MIGRANDO" for server-side
                        // states, and anything else for an error carrying error_message.
                        if(message.equals("OK")) {
                            String contentText = "OS " + idOs;
                            // getString throws when a key is missing, so every key read in this
                            // branch must be in the reply or the whole reply ends in the catch
                            // with "Erro ao carregar a OS".
                            if(!jResult.getString("data").equals("")) contentText += " - Criada em " + jResult.getString("data");
                            tIdOs.setText(contentText);
                            if(!jResult.getString("dataAgendamento").equals("")) dataAgendamento.setText("Agendada para "+jResult.getString("dataAgendamento"));
                            dataAgendamento.setVisibility(jResult.getString("dataAgendamento").equals("") ? View.GONE : View.VISIBLE);
                            String status = "";
                            if(!jResult.getString("status").equals("")) status = jResult.getString("status");
                            // An SLA other than "0" is appended to the status, for example status
                            // "S" and sla "4" give "S (SLA: 4)"; with an empty status this gives "
                            // (SLA: 4)".
                            if(jResult.getString("sla") != null && !jResult.getString("sla").equals("0")) status += " (SLA: "+jResult.getString("sla")+")";
                            if(!status.equals("")) statusOs.setText(status);
                            statusOs.setVisibility(status.equals("") ? View.GONE : View.VISIBLE);
                            if(!jResult.getString("descricao").equals("")) descricaoOs.setText(jResult.getString("descricao"));
                            descricaoOs.setVisibility(jResult.getString("descricao").equals("") ? View.GONE : View.VISIBLE);
                            if(!jResult.getString("motivo").equals("")) motivoOs.setText(jResult.getString("motivo"));
                            motivoOs.setVisibility(jResult.getString("motivo").equals("") ? View.GONE : View.VISIBLE);
                            if(!jResult.getString("nomeContaSomaseg").equals("")) nomeContaSomaseg.setText(jResult.getString("nomeContaSomaseg"));
                            nomeContaSomaseg.setVisibility(jResult.getString("nomeContaSomaseg").equals("") ? View.GONE : View.VISIBLE);
                            if(!jResult.getString("nomeEmpresa").equals("")) nomeEmpresaOs.setText(jResult.getString("nomeEmpresa"));
                            nomeEmpresaOs.setVisibility(jResult.getString("nomeEmpresa").equals("") ? View.GONE : View.VISIBLE);
                            if(!jResult.getString("nomeSolicitante").equals("")) nomeSolicitanteOs.setText(jResult.getString("nomeSolicitante"));
                            nomeSolicitanteOs.setVisibility(jResult.getString("nomeSolicitante").equals("") ? View.GONE : View.VISIBLE);
                            if(!jResult.getString("nomeCliente").equals("")) nomeClienteOs.setText(jResult.getString("nomeCliente"));
                            nomeClienteOs.setVisibility(jResult.getString("nomeCliente").equals("") ? View.GONE : View.VISIBLE);
                            if(!jResult.getString("telefone").equals("")) telefone.setText(jResult.getString("telefone"));
                            telefone.setVisibility(jResult.getString("telefone").equals("") ? View.GONE : View.VISIBLE);
                            // The address is stored in enderecoCliente only when non-empty, so an
                            // empty one leaves the previous value in place.
                            if(!jResult.getString("enderecoCliente").equals("")){
                                enderecoOs.setText(jResult.getString("enderecoCliente"));
                                enderecoOs.setVisibility(View.VISIBLE);
                                enderecoCliente = jResult.getString("enderecoCliente");
                            } else {
                                enderecoOs.setVisibility(View.GONE);
                            }
                            statusAtendimento = jResult.getString("statusAtendimento");
                            contaSomaseg = jResult.getInt("contaSomaseg");
                            dbSomaseg = jResult.getString("dbSomaseg");
                            latitudeCliente = jResult.getDouble("latitudeCliente");
                            longitudeCliente = jResult.getDouble("longitudeCliente");
                            idEmpresaOS = jResult.getInt("idEmpresaOS");
                            dentroEstado = jResult.getInt("dentroEstado");
                            // Buttons follow the status just read; see ToggleBotoes for "L", "I"
                            // and other values.
                            ToggleBotoes(statusAtendimento);
                            TableLayout table = (TableLayout) atividadeTable;
                            // The table is cleared on every reload so rows from an earlier reply
                            // do not pile up.
                            table.removeAllViews();
                            // The loop count comes from countAtividades, not the array length; a
                            // count above the array length throws and ends in the catch.
                            int countAtividades = jResult.getInt("countAtividades");
                            if(countAtividades > 0) {
                                JSONArray jArray = jResult.getJSONArray("atividades");
                                for (int i = 0; i < countAtividades; i++) {
                                    JSONObject jObject = jArray.getJSONObject(i);
                                    TableRow row = new TableRow(getApplicationContext());
                                    TextView desc = new TextView(getApplicationContext());
                                    TableRow.LayoutParams params = new TableRow.LayoutParams();

                                    desc.setText(jObject.getString("descricao"));
                                    desc.setTextSize(14);
                                    desc.setPadding(8, 8, 8, 8);
                                    desc.setTextColor(Color.parseColor("#FF909090"));
                                    desc.setGravity(Gravity.LEFT);

                                    params.column = 0;
                                    params.weight = 1;
                                    row.addView(desc, params);

                                    table.addView(row);
                                }
                            }else{
                                // With no activities a single grey placeholder row spanning three
                                // columns is shown.
                                TableRow row = new TableRow(getApplicationContext());
                                TextView desc = new TextView(getApplicationContext());
                                TableRow.LayoutParams params = new TableRow.LayoutParams();

                                desc.setText("Não há atividades para esta ordem de serviço");
                                desc.setTextSize(14);
                                desc.setPadding(8, 8, 8, 8);
                                desc.setTextColor(Color.parseColor("#FF909090"));
                                params.span = 3;
                                desc.setLayoutParams(params);
                                row.addView(desc);
                                table.addView(row);
                            }

                            // The contract section is shown when the key exists; both subsections
                            // are hidden first and each is shown, and its table rebuilt, only when
                            // its array has items.
                            if(jResult.has("dadosContrato")) {
                                dadosContrato.setVisibility(View.VISIBLE);
                                servicosContrato.setVisibility(View.GONE);
                                locacaoComodatoContrato.setVisibility(View.GONE);
                                JSONObject contrato = jResult.getJSONObject("dadosContrato");
                                if (contrato.has("servicosMensais")) {
                                    JSONArray servicosMensais = contrato.getJSONArray("servicosMensais");
                                    if (servicosMensais.length() > 0) {
                                        servicosContrato.setVisibility(View.VISIBLE);
                                        tableServicosContrato.removeAllViews();
                                        // Header row "Especificação" in a larger font, followed by
                                        // one row per monthly service.
                                        TableRow row = new TableRow(getApplicationContext());
                                        TextView desc = new TextView(getApplicationContext());
                                        TableRow.LayoutParams params = new TableRow.LayoutParams();

                                        row.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.border_cell_table));
                                        row.setBackgroundColor(Color.parseColor("#dddddd"));

                                        desc.setText("Especificação");
                                        desc.setTextSize(16);
                                        desc.setPadding(8, 8, 8, 8);
                                        desc.setTextColor(Color.parseColor("#FF909090"));
                                        desc.setGravity(Gravity.LEFT);

                                        params.column = 0;
                                        params.weight = 1;
                                        row.addView(desc, params);

                                        tableServicosContrato.addView(row);

                                        for (int i = 0; i < servicosMensais.length(); i++) {
                                            JSONObject servico = servicosMensais.getJSONObject(i);
                                            row = new TableRow(getApplicationContext());
                                            desc = new TextView(getApplicationContext());
                                            params = new TableRow.LayoutParams();

                                            desc.setText(servico.getString("especificacao"));
                                            desc.setTextSize(14);
                                            desc.setPadding(8, 8, 8, 8);
                                            desc.setTextColor(Color.parseColor("#FF909090"));
                                            desc.setGravity(Gravity.LEFT);

                                            params.column = 0;
                                            params.weight = 1;
                                            row.addView(desc, params);

                                            tableServicosContrato.addView(row);
                                        }
                                    }
                                }
                                if (contrato.has("locacaoComodato")) {
                                    JSONArray locacaoComodato = contrato.getJSONArray("locacaoComodato");
                                    if (locacaoComodato.length() > 0) {
                                        locacaoComodatoContrato.setVisibility(View.VISIBLE);
                                        tableLocacaoComodatoContrato.removeAllViews();
                                        LinearLayout linearLayout = new LinearLayout(getApplicationContext());
                                        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                        TextView desc = new TextView(getApplicationContext());
                                        TextView tipo = new TextView(getApplicationContext());
                                        TextView quantidade = new TextView(getApplicationContext());
                                        // params stretches the description; params2 and params3
                                        // give the type and quantity columns fixed pixel widths of
                                        // 110 and 150, and these objects are reused by the header
                                        // and every row so the columns line up.
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        params.weight = 1;
                                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(110, LinearLayout.LayoutParams.MATCH_PARENT);
                                        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(150, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        linearLayout.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.border_cell_table));
                                        linearLayout.setBackgroundColor(Color.parseColor("#dddddd"));
                                        desc.setText("Especificação");
                                        desc.setTextSize(16);
                                        desc.setPadding(8, 8, 8, 8);
                                        desc.setTextColor(Color.parseColor("#FF909090"));
                                        desc.setGravity(Gravity.LEFT);
                                        desc.setLayoutParams(params);
                                        tipo.setText("Tipo");
                                        tipo.setTextSize(16);
                                        tipo.setPadding(8, 8, 8, 8);
                                        tipo.setTextColor(Color.parseColor("#FF909090"));
                                        tipo.setGravity(Gravity.LEFT);
                                        tipo.setLayoutParams(params2);
                                        quantidade.setText("Qtd.");
                                        quantidade.setTextSize(16);
                                        quantidade.setPadding(8, 8, 8, 8);
                                        quantidade.setTextColor(Color.parseColor("#FF909090"));
                                        quantidade.setGravity(Gravity.RIGHT);
                                        quantidade.setLayoutParams(params3);
                                        linearLayout.addView(desc);
                                        linearLayout.addView(tipo);
                                        linearLayout.addView(quantidade);
                                        tableLocacaoComodatoContrato.addView(linearLayout);
                                        for (int i = 0; i < locacaoComodato.length(); i++) {
                                            JSONObject locacao = locacaoComodato.getJSONObject(i);
                                            linearLayout = new LinearLayout(getApplicationContext());
                                            desc = new TextView(getApplicationContext());
                                            tipo = new TextView(getApplicationContext());
                                            quantidade = new TextView(getApplicationContext());

                                            desc.setText(locacao.getString("especificacao"));
                                            desc.setTextSize(14);
                                            desc.setPadding(8, 8, 8, 8);
                                            desc.setTextColor(Color.parseColor("#FF909090"));
                                            desc.setGravity(Gravity.LEFT);
                                            desc.setLayoutParams(params);

                                            // "LC" in any case is shown as "Loc."; any other value
                                            // is shown as "Com.".
                                            if (locacao.getString("locacaoComodato").equalsIgnoreCase("LC")) {
                                                tipo.setText("Loc.");
                                            } else {
                                                tipo.setText("Com.");
                                            }
                                            tipo.setTextSize(14);
                                            tipo.setPadding(8, 8, 8, 8);
                                            tipo.setTextColor(Color.parseColor("#FF909090"));
                                            tipo.setGravity(Gravity.LEFT);
                                            tipo.setLayoutParams(params2);

                                            // quant is parsed as a double and formatted with two
                                            // decimals, for example "3" gives "3.00" with the
                                            // default locale's separator ("3,00" in a Portuguese
                                            // locale); non-numeric text throws and ends in the
                                            // catch.
                                            DecimalFormat myFormatter = new DecimalFormat("0.00");
                                            String output = myFormatter.format(Double.parseDouble(locacao.getString("quant")));

                                            quantidade.setText(output);
                                            quantidade.setTextSize(14);
                                            quantidade.setPadding(8, 8, 8, 8);
                                            quantidade.setTextColor(Color.parseColor("#FF909090"));
                                            quantidade.setGravity(Gravity.RIGHT);
                                            quantidade.setLayoutParams(params3);

                                            linearLayout.addView(desc);
                                            linearLayout.addView(tipo);
                                            linearLayout.addView(quantidade);

                                            tableLocacaoComodatoContrato.addView(linearLayout);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                dadosContrato.setVisibility(View.GONE);
                            }
                            // The progress view is hidden only after the whole reply was applied;
                            // on an exception the catch hides it.
                            showProgress(false);
                        } else if(message.equals("REDIRECT")) {
                            // The reply is handed to Utils.salvarDadosServidor and the user is
                            // asked to retry; no request is resent here.
                            Utils.salvarDadosServidor(getApplicationContext(), jResult);
                            showProgress(false);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if(message.equals("MIGRANDO")) {
                            String texto = "No momento seu acesso está indisponível";
                            // The server's motivo replaces the default text when present.
                            if(jResult.has("motivo")) texto = jResult.getString("motivo");
                            showProgress(false);
                            ShowToastMessage(texto);
                        }else {
                            showProgress(false);
                            // In this branch error_message must be present, otherwise getString
                            // throws and the catch shows the generic error.
                            final String error_message = jResult.getString("error_message");
                            if(!error_message.equals("")) ShowToastMessage(error_message);
                            else ShowToastMessage("Erro ao carregar as atividades");
                        }
                    }catch (Exception e) {
                        showProgress(false);
                        ShowToastMessage("Erro ao carregar a OS");
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao carregar a OS");
                    Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(mainIntent);
                    finish();
                }
            } else if(Constants.ACTION_RECEIVE_HTTP_ACAO_OS.equals(action)) {
                String httpResult = intent.getStringExtra("HttpResult");
                if (!"".equals(httpResult)){
                    try {
                        JSONObject jResult = new JSONObject(httpResult);
                        String message = jResult.getString("message");
                        // Most successful actions reload the detail, which shows the progress view
                        // again until the new detail reply hides it.
                        if(message.equals("OK")) {
                            String acao = jResult.getString("acao");
                            if(acao.equals("CHECKIN")) {
                                showProgress(false);
                                ShowToastMessage("Check-in realizado com sucesso");
                                CriaServiceHttp(1);
                            }else if(acao.equals("CHECKOUT")) {
                                ShowToastMessage("Check-out realizado com sucesso");
                                CriaServiceHttp(1);
                            }else if(acao.equals("DESCREVER")) {
                                ShowToastMessage("Atividade enviada com sucesso");
                                CriaServiceHttp(1);
                            }else if(acao.equals("PAUSAR")) {
                                ShowToastMessage("Ação enviada com sucesso");
                            }else if(acao.equals("RESOLVER")){
                                ShowToastMessage("OS resolvida com sucesso");
                                CriaServiceHttp(1);
                            } else if(acao.equals("ATUALIZARLATLONG")){
                                ShowToastMessage("Ação enviada com sucesso");
                                // Both values must be non-zero to replace the client coordinates
                                // used by RotaActivity; otherwise an error dialog is shown and the
                                // old ones stay.
                                double latitudeRetornada = jResult.getDouble("latitudeRetornada");
                                double longitudeRetornada = jResult.getDouble("longitudeRetornada");
                                if(latitudeRetornada != 0 && longitudeRetornada != 0) {
                                    latitudeCliente = latitudeRetornada;
                                    longitudeCliente = longitudeRetornada;
                                } else ShowAlertMessage("Erro","Houve um erro ao obter as coordenadas da conta");
                                CriaServiceHttp(1);
                            }else{
                                ShowToastMessage("Ação inválida");
                                showProgress(false);
                            }
                        } else if(message.equals("REDIRECT")) {
                            Utils.salvarDadosServidor(getApplicationContext(), jResult);
                            showProgress(false);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if(message.equals("MIGRANDO")) {
                            String texto = "No momento seu acesso está indisponível";
                            if(jResult.has("motivo")) texto = jResult.getString("motivo");
                            showProgress(false);
                            ShowToastMessage(texto);
                        }else {
                            showProgress(false);
                            final String error_message = jResult.getString("error_message");
                            if(!error_message.equals("")) ShowToastMessage(error_message);
                            else ShowToastMessage("Erro ao enviar ação");
                            // The detail is reloaded after a server-side error as well, so the
                            // screen shows the server's current state.
                            CriaServiceHttp(1);
                        }
                    }catch (Exception e) {
                        showProgress(false);
                        ShowToastMessage("Erro ao enviar ação");
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                } else {
                    showProgress(false);
                    ShowToastMessage("Erro ao enviar ação");
                }
            }else if(Constants.ACTION_RECEIVE_HTTP_SEND_FOTO.equals(action)) {
                // The photo button is restored and the uploaded file deleted for every reply,
                // before it is parsed; photoPath keeps the path, so the next successful capture's
                // delete finds nothing.
                buttonFoto.setEnabled(true);
                buttonFoto.setText("");
                buttonFoto.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, R.drawable.rsz_camera1);
                buttonFoto.setCompoundDrawablePadding(8);
                if(photoPath != null) {
                    File img = new File(photoPath);
                    img.delete();
                }
                String httpResult = intent.getStringExtra("HttpResult");
                // An empty result, a parse failure and any message other than OK, REDIRECT or
                // MIGRANDO all end in "Falha ao enviar imagem".
                if (!"".equals(httpResult)){
                    try {
                        JSONObject jResult = new JSONObject(httpResult);
                        String message = jResult.getString("message");
                        if(message.equals("OK")) {
                            ShowToastMessage("Imagem enviada com sucesso");
                        }else if(message.equals("REDIRECT")) {
                            Utils.salvarDadosServidor(getApplicationContext(), jResult);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        }else if(message.equals("MIGRANDO")) {
                            String texto = "No momento seu acesso está indisponível";
                            if(jResult.has("motivo")) texto = jResult.getString("motivo");
                            ShowToastMessage(texto);
                        }else{
                            ShowToastMessage("Falha ao enviar imagem");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Falha ao enviar imagem");
                        System.out.println(e.getMessage());
                    }
                }
                else ShowToastMessage("Falha ao enviar imagem");
            } else if(Constants.ACTION_RECEIVE_PUSH.equals(action)) {
                // A push without idOs (0) shows nothing; it does not change the order shown here.
                int idOrder = intent.getIntExtra("idOs",0);
                if(idOrder != 0) modalMessage(idOrder);
            }
        }
    }
}
