/*
 * Stand-in for the Facebook SDK's com.facebook.GraphResponse. The Facebook SDK (a sign-in service)
 * is served by no registry here, and the sign-in service itself is not rebuilt: it holds the
 * answer of a GraphRequest that the stand-in made, or the error that it answered.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject object;
    private final String error;

    GraphResponse(JSONObject object, String error) {
        this.object = object;
        this.error = error;
    }

    /**
     * Package-private in this stub; the SDK's getJSONObject is public.
     */
    JSONObject getJSONObject() {
        return object;
    }

    @Override
    public String toString() {
        return error != null ? "error: " + error : String.valueOf(object);
    }
}
