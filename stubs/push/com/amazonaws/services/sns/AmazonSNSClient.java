/*
 * Stand-in for the Amazon SNS client (aws-android-sdk-sns): the real service can't be reached here;
 * it keeps the platform endpoints in memory, per platform application ARN, for this process.
 * Creating an endpoint for a token that already has one gives that endpoint back; otherwise the
 * new ARN is the application's ARN with "endpoint/" in place of "app/" plus a new id.
 */
package com.amazonaws.services.sns;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AmazonSNSClient {

    // ARN da aplicação -> (ARN do endpoint -> atributos do endpoint)
    private static final Map<String, Map<String, Map<String, String>>> aplicacoes = new HashMap<>();

    public AmazonSNSClient(CognitoCachingCredentialsProvider credentialsProvider) {
    }

    public CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest request) {
        synchronized (aplicacoes) {
            String arnAplicacao = request.getPlatformApplicationArn();
            Map<String, Map<String, String>> endpoints = aplicacoes.get(arnAplicacao);
            if (endpoints == null) {
                endpoints = new HashMap<>();
                aplicacoes.put(arnAplicacao, endpoints);
            }
            for (Map.Entry<String, Map<String, String>> endpoint : endpoints.entrySet()) {
                if (endpoint.getValue().get("Token").equals(request.getToken())) {
                    return new CreatePlatformEndpointResult().withEndpointArn(endpoint.getKey());
                }
            }
            String arnEndpoint = arnAplicacao.replace(":app/", ":endpoint/") + "/" + UUID.randomUUID();
            Map<String, String> atributos = new HashMap<>();
            atributos.put("Token", request.getToken());
            atributos.put("Enabled", "true");
            endpoints.put(arnEndpoint, atributos);
            return new CreatePlatformEndpointResult().withEndpointArn(arnEndpoint);
        }
    }

    public GetEndpointAttributesResult getEndpointAttributes(GetEndpointAttributesRequest request) {
        synchronized (aplicacoes) {
            return new GetEndpointAttributesResult().withAttributes(new HashMap<>(atributos(request.getEndpointArn())));
        }
    }

    public void setEndpointAttributes(SetEndpointAttributesRequest request) {
        synchronized (aplicacoes) {
            atributos(request.getEndpointArn()).putAll(request.getAttributes());
        }
    }

    private static Map<String, String> atributos(String arnEndpoint) {
        for (Map<String, Map<String, String>> endpoints : aplicacoes.values()) {
            if (endpoints.containsKey(arnEndpoint)) {
                return endpoints.get(arnEndpoint);
            }
        }
        throw new NotFoundException("Endpoint does not exist");
    }
}
