/*
 * Stand-in for the AWS regions (aws-android-sdk-core): the real service can't be reached here;
 * only the region the app names.
 */
package com.amazonaws.regions;

public enum Regions {
    US_EAST_1
}
