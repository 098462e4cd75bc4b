/*
 * Collects the app-wide constants: the server host and database credentials copied from
 * BuildConfig, notification channel identifiers, permission request codes, GPS timing values,
 * endpoint URLs and broadcast action names. Each URL is URL_SOMASEG followed by a path, and each
 * action is the package name followed by ".action." and a name. Every value here is a compile-time
 * constant, so classes that use one get the value written into their own code and must be rebuilt
 * when it changes. Most action names come in SEND/RECEIVE pairs; AssinarActivity, for example,
 * starts HttpService with ACTION_SEND_HTTP_ASSINATURA and listens for
 * ACTION_RECEIVE_HTTP_ASSINATURA.
 */
package br.com.tallevel.makawtecnico;

public final class Constants {

    // AWS
    public static final String AWS_COGNITO = "us-east-1:00000000-0000-0000-0000-000000000000";
    /**
     * An ARN in the form Amazon SNS uses for a platform application, next to the identity-pool ID
     * above.
     */
    public static final String AWS_ARN = "arn:aws:sns:us-east-1:000000000000:app/GCM/YOUR_APP_NAME";

    // Informações armazenadas no apk
    public static final String DBUSERNAME = BuildConfig.DBUSERNAME;
    /**
     * The host and credentials come from BuildConfig, so the build type and flavor decide them.
     * AssinarActivity passes HOST, DBUSERNAME and DBPASSWORD unchanged as extras to HttpService.
     */
    public static final String DBPASSWORD = BuildConfig.DBPASSWORD;
    public static final String HOST = BuildConfig.HOST;
    /**
     * Equals the application ID and prefixes every broadcast action below, which keeps those
     * action names within this app's package.
     */
    public static final String PACKAGE_NAME = BuildConfig.APPLICATION_ID;
    /**
     * Base for every URL_* endpoint below, so changing it moves all of them together.
     */
    public static final String URL_SOMASEG = "https://www.servidor.example";

    // Keys para notificação
    public static final String ANDROID_CHANNEL_ID_BACKGROUND = "br.com.tallevel.makawtecnico.BACKGROUND";
    /**
     * The channel IDs are the keys Android uses to tell notification channels apart, and the names
     * are the labels users see in the system notification settings. Changing an ID creates a new
     * channel instead of renaming the old one.
     */
    public static final String ANDROID_CHANNEL_NAME_BACKGROUND = "Atualizar informações em segundo plano";
    public static final String ANDROID_CHANNEL_ID_PUSH = "br.com.tallevel.makawtecnico.PUSH";
    public static final String ANDROID_CHANNEL_NAME_PUSH = "Receber notificações de novas OSs";

    // Permissões
    public static final int CAMERA_PERMISSION = 102;
    /**
     * Request codes let a permission result be matched to its request, so the two values must stay
     * different. AssinarActivity uses CAMERA_PERMISSION for its storage request.
     */
    public static final int GPS_PERMISSION = 101;

    // TAGs
    public static final String TAG_DEBUG = "makawTecnico";

    // Intervalos GPS
    public static final int INTERVAL_GPS_NORMAL = 4000;
    public static final int INTERVAL_GPS_FAST = 2000;
    /**
     * Read as milliseconds, as Android location requests take intervals, the values above are 4 s
     * and 2 s, and this one is 5 minutes.
     */
    public static final long POSITION_TIME_UPDATE = 300000;

    // URLs
    public static final String URL_SOMASEG_LOGIN = URL_SOMASEG + "/mobile/loginTecnicoMakaw";
    public static final String URL_SOMASEG_REGID = URL_SOMASEG + "/mobile/regIdTecnicoMakaw";

    public static final String URL_SOMASEG_HISTORICO = URL_SOMASEG + "/mobile/historicoTecnico";
    public static final String URL_SOMASEG_HISTORICOA = URL_SOMASEG + "/mobile/getHistoricoAtendimentoMakaw";
    public static final String URL_SOMASEG_OS = URL_SOMASEG + "/mobile/getOsMakaw";
    public static final String URL_TECNICO_POSITION = URL_SOMASEG + "/mobile/posicaoTecnico";
    public static final String URL_SOMASEG_DETALHE_OS = URL_SOMASEG + "/mobile/getDetalheMakaw";
    /**
     * The signature upload endpoint, which AssinarActivity sends to HttpService as the "Url"
     * extra; it resolves to URL_SOMASEG followed by "/mobile/assinaturaOs".
     */
    public static final String URL_SEND_ASSINATURA = URL_SOMASEG + "/mobile/assinaturaOs";
    public static final String URL_SEND_FOTO = URL_SOMASEG + "/mobile/sendFoto";
    public static final String URL_SOMASEG_GET_ITENS_OS = URL_SOMASEG + "/mobile/getItensOsMakaw";
    public static final String URL_SOMASEG_ATUALIZA_ITENS_OS = URL_SOMASEG + "/mobile/atualizaItensOSMakaw";
    public static final String URL_SOMASEG_INSERE_NOVOS_ITENS_OS = URL_SOMASEG + "/mobile/insereNovosItensOSMakaw";
    public static final String URL_SOMASEG_ACAO_OS = URL_SOMASEG + "/mobile/acaoOsMakaw";
    public static final String URL_SOMASEG_DESCREVER_OS = URL_SOMASEG + "/mobile/descreverOsMakaw";
    public static final String URL_SOMASEG_ZONAS = URL_SOMASEG + "/mobile/getZonasSContaMakaw";
    public static final String URL_SOMASEG_USUARIOS = URL_SOMASEG + "/mobile/getUsuariosSContaMakaw";
    /**
     * The only endpoint under "/acionamento" rather than "/mobile".
     */
    public static final String URL_GET_URL_VIGILLARE = URL_SOMASEG + "/acionamento/getUrlVigillare";
    public static final String URL_GET_INFO_EMPRESA = URL_SOMASEG + "/mobile/getInfoEmpresaTecnico";
    public static final String URL_SOMASEG_GET_ITENS_MANUTENCAO_TECNICO = URL_SOMASEG + "/mobile/getItensManutencaoTecnicoMakaw";

    // Ações broadcast
    public static final String ACTION_GET_GPS_POSITION = PACKAGE_NAME + ".action.GET_GPS_POSITION";
    /**
     * The string ends in RECEIVE_GPS_HTTP while the field is named RECEIVE_GPS_POSITION. Broadcast
     * matching uses the string, so senders and receivers must both refer to this field.
     */
    public static final String ACTION_RECEIVE_GPS_POSITION = PACKAGE_NAME + ".action.RECEIVE_GPS_HTTP";
    public static final String ACTION_RECEIVE_PUSH = PACKAGE_NAME + ".action.ACTION_RECEIVE_PUSH";

    public static final String ACTION_SEND_HTTP_LOGIN = PACKAGE_NAME + ".action.SEND_HTTP_LOGIN";
    public static final String ACTION_RECEIVE_HTTP_LOGIN = PACKAGE_NAME + ".action.RECEIVE_HTTP_LOGIN";

    public static final String ACTION_SEND_HTTP_DETALHE_OS = PACKAGE_NAME + ".action.SEND_HTTP_DETALHE_OS";
    public static final String ACTION_RECEIVE_HTTP_DETALHE_OS = PACKAGE_NAME + ".action.RECEIVE_HTTP_DETALHE_OS";

    public static final String ACTION_SEND_HTTP_GET_ITENS_OS = PACKAGE_NAME + ".action.SEND_HTTP_GET_ITENS_OS";
    public static final String ACTION_RECEIVE_HTTP_GET_ITENS_OS = PACKAGE_NAME + ".action.RECEIVE_HTTP_GET_ITENS_OS";

    /**
     * The token actions below are named GET and RECUPEROU rather than SEND and RECEIVE, unlike the
     * HTTP pairs.
     */
    public static final String ACTION_GET_TOKEN_PUSHY = PACKAGE_NAME + ".action.GET_TOKEN_PUSHY";
    public static final String ACTION_RECUPEROU_TOKEN_PUSHY = PACKAGE_NAME + ".action.RECUPEROU_TOKEN_PUSHY";

    public static final String ACTION_GET_TOKEN_AWS = PACKAGE_NAME + ".action.GET_TOKEN_AWS";
    public static final String ACTION_RECUPEROU_TOKEN_AWS = PACKAGE_NAME + ".action.RECUPEROU_TOKEN_AWS";

    public static final String ACTION_SEND_HTTP_REGID = PACKAGE_NAME + ".action.SEND_HTTP_REGID";
    public static final String ACTION_RECEIVE_HTTP_REGID= PACKAGE_NAME + ".action.RECEIVE_HTTP_REGID";

    public static final String ACTION_SEND_HTTP_HISTORICO= PACKAGE_NAME + ".action.SEND_HTTP_HISTORICO";
    public static final String ACTION_RECEIVE_HTTP_HISTORICO= PACKAGE_NAME + ".action.RECEIVE_HTTP_HISTORICO";

    public static final String ACTION_SEND_HTTP_POSITION = PACKAGE_NAME + ".action.SEND_HTTP_POSITION";
    public static final String ACTION_RECEIVE_HTTP_POSITION= PACKAGE_NAME + ".action.RECEIVE_HTTP_POSITION";

    public static final String ACTION_RECEIVE_HTTP_SEND_FOTO= PACKAGE_NAME + ".action.RECEIVE_HTTP_SEND_FOTO";
    public static final String ACTION_SEND_HTTP_SEND_FOTO= PACKAGE_NAME + ".action.SEND_HTTP_SEND_FOTO";

    /**
     * AssinarActivity's HttpReceiver filters on this action, and the service request it starts
     * carries the SEND action on the next line.
     */
    public static final String ACTION_RECEIVE_HTTP_ASSINATURA= PACKAGE_NAME + ".action.RECEIVE_HTTP_ASSINATURA";
    public static final String ACTION_SEND_HTTP_ASSINATURA= PACKAGE_NAME + ".action.SEND_HTTP_ASSINATURA";

    public static final String ACTION_RECEIVE_HTTP_OS= PACKAGE_NAME + ".action.RECEIVE_HTTP_OS";
    public static final String ACTION_SEND_HTTP_OS= PACKAGE_NAME + ".action.SEND_HTTP_OS";

    public static final String ACTION_SEND_HTTP_ATUALIZA_ITENS_OS = PACKAGE_NAME + ".action.SEND_HTTP_ATUALIZA_ITENS_OS";
    public static final String ACTION_RECEIVE_HTTP_ATUALIZA_ITENS_OS = PACKAGE_NAME + ".action.RECEIVE_HTTP_ATUALIZA_ITENS_OS";

    public static final String ACTION_SEND_HTTP_INSERE_NOVOS_ITENS_OS = PACKAGE_NAME + ".action.SEND_HTTP_INSERE_NOVOS_ITENS_OS";
    public static final String ACTION_RECEIVE_HTTP_INSERE_NOVOS_ITENS_OS = PACKAGE_NAME + ".action.RECEIVE_HTTP_INSERE_NOVOS_ITENS_OS";

    public static final String ACTION_SEND_HTTP_ACAO_OS = PACKAGE_NAME + ".action.SEND_HTTP_ACAO_OS";
    public static final String ACTION_RECEIVE_HTTP_ACAO_OS = PACKAGE_NAME + ".action.RECEIVE_HTTP_ACAO_OS";

    public static final String ACTION_SEND_HTTP_DESCREVER_OS = PACKAGE_NAME + ".action.SEND_HTTP_DESCREVER_OS";
    public static final String ACTION_RECEIVE_HTTP_DESCREVER_OS = PACKAGE_NAME + ".action.RECEIVE_HTTP_DESCREVER_OS";

    public static final String ACTION_SEND_HTTP_HISTORICOA = PACKAGE_NAME + ".action.SEND_HTTP_HISTORICOA";
    public static final String ACTION_RECEIVE_HTTP_HISTORICOA = PACKAGE_NAME + ".action.RECEIVE_HTTP_HISTORICOA";

    public static final String ACTION_SEND_HTTP_ZONAS = PACKAGE_NAME + ".action.SEND_HTTP_ZONAS";
    public static final String ACTION_RECEIVE_HTTP_ZONAS = PACKAGE_NAME + ".action.RECEIVE_HTTP_ZONAS";

    public static final String ACTION_SEND_HTTP_USUARIOS = PACKAGE_NAME + ".action.SEND_HTTP_USUARIOS";
    public static final String ACTION_RECEIVE_HTTP_USUARIOS = PACKAGE_NAME + ".action.RECEIVE_HTTP_USUARIOS";

    public static final String ACTION_SEND_HTTP_INFO_EMPRESA = PACKAGE_NAME + ".action.SEND_HTTP_INFO_EMPRESA";
    public static final String ACTION_RECEIVE_HTTP_INFO_EMPRESA = PACKAGE_NAME + ".action.RECEIVE_HTTP_INFO_EMPRESA";

    public static final String ACTION_SEND_HTTP_GET_ITENS_MANUTENCAO_TECNICO = PACKAGE_NAME + ".action.SEND_HTTP_GET_ITENS_MANUTENCAO_TECNICO";
    /**
     * A sender and its receiver must use the same field. Renaming a string here silently stops
     * delivery to any component that still matches the old value.
     */
    public static final String ACTION_RECEIVE_HTTP_GET_ITENS_MANUTENCAO_TECNICO = PACKAGE_NAME + ".action.RECEIVE_HTTP_GET_ITENS_MANUTENCAO_TECNICO";
}
