package br.com.tallevel.makawtecnico;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers the Firebase token as an Amazon SNS endpoint of the platform application
 * Constants.AWS_ARN. The calls block on the network, so GpsService runs them off the main thread.
 */
public class RegistrationEndPoint {

    private AmazonSNSClient snsClient;
    private String tokenFirebase;
    private String endpointArn;

    /**
     * tokenAws is the endpoint ARN saved from an earlier registration, or "" for none.
     */
    public RegistrationEndPoint(Context context, String tokenFirebase, String tokenAws) {
        // Credenciais do pool do Cognito (as duas constantes são da região us-east-1, a padrão do cliente SNS)
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context.getApplicationContext(), Constants.AWS_COGNITO, Regions.US_EAST_1);
        this.snsClient = new AmazonSNSClient(credentialsProvider);
        this.tokenFirebase = tokenFirebase;
        this.endpointArn = tokenAws;
    }

    /**
     * Keeps the saved endpoint when it still has this token and is enabled, brings its token and
     * Enabled flag up to date otherwise, and creates a new endpoint when none is saved or the
     * saved one no longer exists.
     */
    public void registerWithSNS() {
        boolean updateNeeded = false;
        boolean createNeeded = TextUtils.isEmpty(endpointArn);

        if (createNeeded) {
            // Primeiro registro: criar o endpoint
            endpointArn = createEndpoint();
            createNeeded = false;
        }

        try {
            // Verificar se o endpoint ainda tem o token atual e está habilitado
            GetEndpointAttributesRequest geaReq = new GetEndpointAttributesRequest().withEndpointArn(endpointArn);
            GetEndpointAttributesResult geaRes = snsClient.getEndpointAttributes(geaReq);
            Map<String, String> atributos = geaRes.getAttributes();
            updateNeeded = !tokenFirebase.equals(atributos.get("Token"))
                    || !"true".equalsIgnoreCase(atributos.get("Enabled"));
        } catch (NotFoundException e) {
            // O endpoint foi excluído: criar novamente
            Log.e(getClass().getSimpleName(), "[RegistrationEndPoint] Endpoint não encontrado: " + endpointArn);
            createNeeded = true;
        }

        if (createNeeded) {
            endpointArn = createEndpoint();
        }

        if (updateNeeded) {
            // Atualizar o token e habilitar o endpoint
            Log.i(getClass().getSimpleName(), "[RegistrationEndPoint] Atualizando o endpoint: " + endpointArn);
            Map<String, String> atributos = new HashMap<>();
            atributos.put("Token", tokenFirebase);
            atributos.put("Enabled", "true");
            SetEndpointAttributesRequest saeReq = new SetEndpointAttributesRequest()
                    .withEndpointArn(endpointArn)
                    .withAttributes(atributos);
            snsClient.setEndpointAttributes(saeReq);
        }
    }

    private String createEndpoint() {
        CreatePlatformEndpointRequest cpeReq = new CreatePlatformEndpointRequest()
                .withPlatformApplicationArn(Constants.AWS_ARN)
                .withToken(tokenFirebase);
        CreatePlatformEndpointResult cpeRes = snsClient.createPlatformEndpoint(cpeReq);
        Log.i(getClass().getSimpleName(), "[RegistrationEndPoint] Endpoint criado: " + cpeRes.getEndpointArn());
        return cpeRes.getEndpointArn();
    }

    public String retrieveEndpointArn() {
        return endpointArn;
    }
}
