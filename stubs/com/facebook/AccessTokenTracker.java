/*
 * Stand-in for the Facebook SDK's com.facebook.AccessTokenTracker. The Facebook SDK (a sign-in
 * service) is served by no registry here, and the sign-in service itself is not rebuilt: a tracker
 * tracks from when it is built until stopTracking, and hears every change of the current
 * AccessToken.
 */
package com.facebook;

public abstract class AccessTokenTracker {

    private boolean tracking = false;

    public AccessTokenTracker() {
        tracking = true;
        AccessToken.addTracker(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
            AccessToken currentAccessToken);

    public void stopTracking() {
        tracking = false;
        AccessToken.removeTracker(this);
    }

    void notifyChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        if (tracking) {
            onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
        }
    }
}
