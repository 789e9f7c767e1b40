/*
 * Stand-in for the Facebook SDK's com.facebook.login.LoginManager. The Facebook SDK (a sign-in
 * service) is served by no registry here, and the sign-in service itself is not rebuilt, but its
 * result travels as the real one does: logInWithReadPermissions starts the sign-in for a result
 * from the activity, and the result, handed by the activity to the CallbackManager, ends the
 * login. The sign-in answers RESULT_OK with the extras "user_id" and "access_token" (or "error"
 * with a message), or RESULT_CANCELED.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    static final int LOGIN_REQUEST_CODE = 0xFB01;

    static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    static final String EXTRA_LOGIN_BEHAVIOR = "login_behavior";
    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_ACCESS_TOKEN = "access_token";
    static final String EXTRA_ERROR = "error";

    private static LoginManager instance = null;

    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager,
            final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                finishLogin(resultCode, data, callback);
                return true;
            }
        });
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra(EXTRA_LOGIN_BEHAVIOR, loginBehavior.name());
        ArrayList<String> asked = new ArrayList<String>();
        if (permissions != null) {
            asked.addAll(permissions);
        }
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, asked);
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private void finishLogin(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return;
        }

        String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
        String userId = data != null ? data.getStringExtra(EXTRA_USER_ID) : null;
        String token = data != null ? data.getStringExtra(EXTRA_ACCESS_TOKEN) : null;
        if (error == null && resultCode != Activity.RESULT_OK) {
            error = "Unexpected result code " + resultCode;
        }
        if (error == null && (TextUtils.isEmpty(userId) || TextUtils.isEmpty(token))) {
            error = "The login result carries no user id or access token";
        }
        if (error != null) {
            callback.onError(new FacebookException(error));
            return;
        }

        AccessToken accessToken = new AccessToken(token, userId);
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken));
    }
}
