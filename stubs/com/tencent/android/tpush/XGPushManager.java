/*
 * Stand-in for Tencent's XG push com.tencent.android.tpush.XGPushManager, which no registry here
 * serves; the push service itself is not rebuilt. What the service would keep for this device is
 * kept in the app's SharedPreferences "xg_push": the device token that registerPush makes once,
 * the account registered last, and each account's tags. Every call is written to the log under the
 * tag "XGPushManager". An activity opened from a notification carries the long extra
 * "xg_action_type" (what the user did with it) in its intent.
 */
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class XGPushManager {

    private static final String TAG = "XGPushManager";
    private static final String PREFS = "xg_push";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_TAGS = "tags.";
    private static final String EXTRA_ACTION_TYPE = "xg_action_type";

    private XGPushManager() {
    }

    /** Registers this device and the account; answers with the device token. */
    public static void registerPush(Context context, String account, XGIOperateCallback callback) {
        SharedPreferences prefs = prefs(context);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = makeToken(context);
        }
        prefs.edit().putString(KEY_TOKEN, token).putString(KEY_ACCOUNT, account).apply();
        Log.i(TAG, "registerPush account " + account + ", token " + token);
        // The callback runs at once on the calling thread and never hears onFail; the push SDK
        // answers only after its server replies.
        if (callback != null) {
            callback.onSuccess(token, 0);
        }
    }

    public static void setTag(Context context, String tag) {
        String account = prefs(context).getString(KEY_ACCOUNT, "");
        Set<String> tags = tags(context, account);
        tags.add(tag);
        keepTags(context, account, tags, "setTag " + tag);
    }

    public static void deleteTag(Context context, String tag) {
        String account = prefs(context).getString(KEY_ACCOUNT, "");
        Set<String> tags = tags(context, account);
        tags.remove(tag);
        keepTags(context, account, tags, "deleteTag " + tag);
    }

    /**
     * Returns what the user did with the notification that opened the activity, once, or null
     * when the activity was not opened from a notification.
     */
    public static XGPushClickedResult onActivityStarted(Activity activity) {
        Intent intent = activity.getIntent();
        XGPushClickedResult click = null;
        if (intent != null && intent.hasExtra(EXTRA_ACTION_TYPE)) {
            click = new XGPushClickedResult(intent.getLongExtra(EXTRA_ACTION_TYPE, 0L));
            intent.removeExtra(EXTRA_ACTION_TYPE);
        }
        Log.i(TAG, "onActivityStarted " + activity.getClass().getSimpleName()
                + (click != null ? ", clicked, action type " + click.getActionType() : ""));
        return click;
    }

    public static void onActivityStoped(Activity activity) {
        Log.i(TAG, "onActivityStoped " + activity.getClass().getSimpleName());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Set<String> tags(Context context, String account) {
        Set<String> kept = prefs(context).getStringSet(KEY_TAGS + account, new HashSet<String>());
        return new TreeSet<String>(kept);
    }

    private static void keepTags(Context context, String account, Set<String> tags, String what) {
        prefs(context).edit().putStringSet(KEY_TAGS + account, new HashSet<String>(tags)).apply();
        Log.i(TAG, what + ": account " + account + " has tags " + tags);
    }

    /** A device token: 40 hex digits, made from the app's package and a random id. */
    private static String makeToken(Context context) {
        String seed = context.getPackageName() + ":" + UUID.randomUUID();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(seed.getBytes("UTF-8"));
            StringBuilder token = new StringBuilder();
            for (byte b : digest) {
                token.append(String.format("%02x", b & 0xff));
            }
            return token.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
