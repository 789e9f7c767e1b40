/*
 * Stand-in for the Facebook SDK's com.facebook.LoggingBehavior. The Facebook SDK (a sign-in
 * service) is served by no registry here, and the sign-in service itself is not rebuilt: REQUESTS
 * makes the stand-in's GraphRequests log what they ask and what they are answered.
 */
package com.facebook;

public enum LoggingBehavior {
    /**
     * The SDK's enum has many more behaviours than REQUESTS.
     */
    REQUESTS
}
