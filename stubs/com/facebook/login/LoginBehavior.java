/*
 * Stand-in for the Facebook SDK's com.facebook.login.LoginBehavior. The Facebook SDK (a sign-in
 * service) is served by no registry here, and the sign-in service itself is not rebuilt: the
 * behaviour travels with the sign-in request that LoginManager starts.
 */
package com.facebook.login;

public enum LoginBehavior {
    /**
     * The SDK's enum has more behaviours, such as WEB_ONLY.
     */
    NATIVE_WITH_FALLBACK
}
