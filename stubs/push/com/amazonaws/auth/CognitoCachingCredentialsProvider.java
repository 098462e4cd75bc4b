/*
 * Stand-in for the Amazon Cognito credentials provider (aws-android-sdk-core): the real service
 * can't be reached here; the SNS stand-in needs no credentials, so this only takes the pool's data.
 */
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}
