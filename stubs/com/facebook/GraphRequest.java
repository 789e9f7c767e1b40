/*
 * Stand-in for the Facebook SDK's com.facebook.GraphRequest. The Facebook SDK (a sign-in service)
 * is served by no registry here, and the sign-in service itself is not rebuilt: there is no Graph
 * server, so the /me request answers plainly from the access token that it was given (the user's
 * id) and the names that a run gave for that user with putUser, each field only when it was asked
 * for, or with an error when it was given no token. The answer is posted to the main looper.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private static final String TAG = "GraphRequest";
    private static final Map<String, String[]> userNames = new HashMap<String, String[]>();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath,
            GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    /** The first and last name of the user with this id, as the Graph server knows them. */
    public static void putUser(String userId, String firstName, String lastName) {
        // The SDK's GraphRequest has no putUser.
        userNames.put(userId, new String[] {firstName, lastName});
    }

    public static GraphRequest newMeRequest(AccessToken accessToken,
            GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        if (FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.REQUESTS)) {
            Log.d(TAG, "GET /" + graphPath + " fields=" + parameters.getString("fields"));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = answer();
                if (FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.REQUESTS)) {
                    Log.d(TAG, "Response to /" + graphPath + ": " + response);
                }
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    private GraphResponse answer() {
        if (accessToken == null || TextUtils.isEmpty(accessToken.getToken())) {
            return new GraphResponse(null, "No access token to ask about the current user");
        }
        String fields = parameters.getString("fields");
        List<String> asked = fields == null ? null : Arrays.asList(fields.split(","));
        String[] names = userNames.get(accessToken.getUserId());
        JSONObject object = new JSONObject();
        try {
            // With no fields asked, this stub answers every field it knows, whereas the Graph API
            // then answers only id and name; middle_name and link it never answers.
            if (asked == null || asked.contains("id")) {
                object.put("id", accessToken.getUserId());
            }
            if (names != null && (asked == null || asked.contains("first_name"))) {
                object.put("first_name", names[0]);
            }
            if (names != null && (asked == null || asked.contains("last_name"))) {
                object.put("last_name", names[1]);
            }
            if (names != null && (asked == null || asked.contains("name"))) {
                object.put("name", names[0] + " " + names[1]);
            }
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
        return new GraphResponse(object, null);
    }
}
