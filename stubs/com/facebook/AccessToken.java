/*
 * Stand-in for the Facebook SDK's com.facebook.AccessToken. The Facebook SDK (a sign-in service)
 * is served by no registry here, and the sign-in service itself is not rebuilt: this class keeps
 * the user's id and token that a login returned, and the current token of the app, whose every
 * change the AccessTokenTrackers hear.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public final class AccessToken {

    private static AccessToken currentAccessToken = null;
    private static final List<AccessTokenTracker> trackers = new ArrayList<AccessTokenTracker>();

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /** Sets the current token; the trackers hear it only when the token really changes. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken oldAccessToken = currentAccessToken;
        if (same(oldAccessToken, accessToken)) {
            return;
        }
        currentAccessToken = accessToken;

        List<AccessTokenTracker> listeners = new ArrayList<AccessTokenTracker>(trackers);
        for (AccessTokenTracker tracker : listeners) {
            tracker.notifyChanged(oldAccessToken, accessToken);
        }
    }

    static void addTracker(AccessTokenTracker tracker) {
        if (!trackers.contains(tracker)) {
            trackers.add(tracker);
        }
    }

    static void removeTracker(AccessTokenTracker tracker) {
        trackers.remove(tracker);
    }

    private static boolean same(AccessToken a, AccessToken b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return equal(a.token, b.token) && equal(a.userId, b.userId);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
