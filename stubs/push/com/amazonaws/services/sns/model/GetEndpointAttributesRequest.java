/*
 * Stand-in for the SNS GetEndpointAttributes request (aws-android-sdk-sns): the real service can't
 * be reached here; see AmazonSNSClient.
 */
package com.amazonaws.services.sns.model;

public class GetEndpointAttributesRequest {

    private String endpointArn;

    public String getEndpointArn() {
        return endpointArn;
    }

    public GetEndpointAttributesRequest withEndpointArn(String endpointArn) {
        this.endpointArn = endpointArn;
        return this;
    }
}
