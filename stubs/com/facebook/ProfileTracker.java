/*
 * Stand-in for the Facebook SDK's com.facebook.ProfileTracker. The Facebook SDK (a sign-in
 * service) is served by no registry here, and the sign-in service itself is not rebuilt: a tracker
 * tracks from when it is built until stopTracking, and hears every change of the current Profile.
 */
package com.facebook;

public abstract class ProfileTracker {

    private boolean tracking = false;

    public ProfileTracker() {
        tracking = true;
        Profile.addTracker(this);
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
        tracking = false;
        Profile.removeTracker(this);
    }

    void notifyChanged(Profile oldProfile, Profile currentProfile) {
        if (tracking) {
            onCurrentProfileChanged(oldProfile, currentProfile);
        }
    }
}
