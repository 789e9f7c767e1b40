/*
 * Stand-in for the Facebook SDK's com.facebook.login.LoginResult. The Facebook SDK (a sign-in
 * service) is served by no registry here, and the sign-in service itself is not rebuilt: it holds
 * the access token that a successful login returned.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    /**
     * This stub gives no getter for the token, unlike the SDK's LoginResult.getAccessToken().
     */
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }
}
