/*
 * Stand-in for the SNS CreatePlatformEndpoint result (aws-android-sdk-sns): the real service can't
 * be reached here; see AmazonSNSClient.
 */
package com.amazonaws.services.sns.model;

public class CreatePlatformEndpointResult {

    private String endpointArn;

    public String getEndpointArn() {
        return endpointArn;
    }

    public CreatePlatformEndpointResult withEndpointArn(String endpointArn) {
        this.endpointArn = endpointArn;
        return this;
    }
}
