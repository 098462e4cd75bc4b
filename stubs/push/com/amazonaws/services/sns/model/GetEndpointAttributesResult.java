/*
 * Stand-in for the SNS GetEndpointAttributes result (aws-android-sdk-sns): the real service can't
 * be reached here; see AmazonSNSClient.
 */
package com.amazonaws.services.sns.model;

import java.util.Map;

public class GetEndpointAttributesResult {

    private Map<String, String> attributes;

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public GetEndpointAttributesResult withAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
        return this;
    }
}
