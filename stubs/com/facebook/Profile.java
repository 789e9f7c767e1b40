/*
 * Stand-in for the Facebook SDK's com.facebook.Profile. The Facebook SDK (a sign-in service) is
 * served by no registry here, and the sign-in service itself is not rebuilt: this class keeps the
 * signed-in user's profile, and the current profile of the app, whose every change the
 * ProfileTrackers hear. The profile is fetched with the /me request of GraphRequest.
 */
package com.facebook;

import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class Profile {

    private static Profile currentProfile = null;
    private static final List<ProfileTracker> trackers = new ArrayList<ProfileTracker>();

    private final String id;
    private final String firstName;
    private final String middleName;
    private final String lastName;
    private final String name;
    private final Uri linkUri;

    public Profile(String id, String firstName, String middleName, String lastName, String name,
            Uri linkUri) {
        this.id = id;
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        this.name = name;
        this.linkUri = linkUri;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    /** Sets the current profile; the trackers hear it only when the profile really changes. */
    public static void setCurrentProfile(Profile profile) {
        Profile oldProfile = currentProfile;
        if (same(oldProfile, profile)) {
            return;
        }
        currentProfile = profile;

        List<ProfileTracker> listeners = new ArrayList<ProfileTracker>(trackers);
        for (ProfileTracker tracker : listeners) {
            tracker.notifyChanged(oldProfile, profile);
        }
    }

    /**
     * Fetches the profile of the current token's user with a /me request and makes it the current
     * profile; with no current token the current profile is cleared.
     */
    public static void fetchProfileForCurrentAccessToken() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            setCurrentProfile(null);
            return;
        }

        GraphRequest request = GraphRequest.newMeRequest(accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (object == null) {
                    return;
                }
                String link = object.optString("link", null);
                setCurrentProfile(new Profile(
                        object.optString("id"),
                        object.optString("first_name"),
                        object.optString("middle_name"),
                        object.optString("last_name"),
                        object.optString("name"),
                        link != null ? Uri.parse(link) : null));
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,middle_name,last_name,name,link");
        request.setParameters(parameters);
        request.executeAsync();
    }

    static void addTracker(ProfileTracker tracker) {
        if (!trackers.contains(tracker)) {
            trackers.add(tracker);
        }
    }

    static void removeTracker(ProfileTracker tracker) {
        trackers.remove(tracker);
    }

    private static boolean same(Profile a, Profile b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return equal(a.id, b.id) && equal(a.firstName, b.firstName)
                && equal(a.middleName, b.middleName) && equal(a.lastName, b.lastName)
                && equal(a.name, b.name)
                && equal(a.linkUri != null ? a.linkUri.toString() : null,
                        b.linkUri != null ? b.linkUri.toString() : null);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
