/*
 * Stand-in for the SNS NotFoundException (aws-android-sdk-sns): the real service can't be reached
 * here; AmazonSNSClient throws it for an endpoint ARN it does not hold.
 */
package com.amazonaws.services.sns.model;

public class NotFoundException extends RuntimeException {

    public NotFoundException(String message) {
        super(message);
    }
}
