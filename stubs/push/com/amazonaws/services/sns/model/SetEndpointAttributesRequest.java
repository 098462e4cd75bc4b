/*
 * Stand-in for the SNS SetEndpointAttributes request (aws-android-sdk-sns): the real service can't
 * be reached here; see AmazonSNSClient.
 */
package com.amazonaws.services.sns.model;

import java.util.Map;

public class SetEndpointAttributesRequest {

    private String endpointArn;
    private Map<String, String> attributes;

    public String getEndpointArn() {
        return endpointArn;
    }

    public SetEndpointAttributesRequest withEndpointArn(String endpointArn) {
        this.endpointArn = endpointArn;
        return this;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public SetEndpointAttributesRequest withAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
        return this;
    }
}
