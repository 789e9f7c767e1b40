/*
 * Stand-in for the Facebook SDK's com.facebook.FacebookException. The Facebook SDK (a sign-in
 * service) is served by no registry here, and the sign-in service itself is not rebuilt: it is the
 * error that a failed login hands to FacebookCallback.onError.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
