/*
 * Bridges the Facebook Android SDK to a Unity game by sending login outcomes to the Unity object
 * "_GameRoot" as OnLoginSDK, with a semicolon-separated info string, or as OnLoginSDKFail, with an
 * empty string. One handler is obtained through getInstance, and its constructor registers the
 * login callback, starts the token and profile trackers and asks for the profile of any saved
 * token. When the token changes, a Graph "me" request rebuilds the current Profile, which later
 * login reports read. GetLoginCallbackMgr exposes the manager that the login callback is
 * registered with, and onDestroy stops both trackers.
 */
package com.raldalix.dfws.db;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.unity3d.player.UnityPlayer;

import java.math.BigDecimal;
import java.util.Currency;

import org.json.JSONObject;

public class FacebookHandler {

    /**
     * Shared by every caller; mActivity is overwritten by each constructor call.
     */
    private static FacebookHandler mHandler = null;
    private static MainActivity mActivity = null;

    private CallbackManager callbackMgr;
    private AccessTokenTracker accessTokenTracker;
    private ProfileTracker profileTracker;

    /**
     * Only the first call uses its activity argument; later calls return the existing handler
     * unchanged.
     */
    public static FacebookHandler getInstance(MainActivity activity) {
        if (mHandler == null) mHandler = new FacebookHandler(activity);
        return mHandler;
    }

    public void onDestroy() {
        accessTokenTracker.stopTracking();
        profileTracker.stopTracking();
    }

    /**
     * Each direct construction replaces the static activity and registers a further login callback
     * and new trackers.
     */
    public FacebookHandler(MainActivity activity) {
        mActivity = activity;

        InitSdk();
    }

    public CallbackManager GetLoginCallbackMgr() {
        return callbackMgr;
    }

    private void InitSdk() {
        callbackMgr = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackMgr,
                new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Reads the SDK's current token and profile rather than loginResult, so
                        // the profile may still be the one from before this login.
                        String loginInfo = GetLoginInfo(AccessToken.getCurrentAccessToken(), Profile.getCurrentProfile());
                        {
                            UnityPlayer.UnitySendMessage("_GameRoot", "OnLoginSDK", loginInfo);
                        }
                    }

                    @Override
                    public void onCancel() {
                        // indicate login canceled
                        UnityPlayer.UnitySendMessage("_GameRoot", "OnLoginSDKFail", "");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        UnityPlayer.UnitySendMessage("_GameRoot", "OnLoginSDKFail", "");
                    }
                });

        // On any token change, the token is re-set as current and its profile is fetched from the
        // Graph API, so profile data follows the token.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(
                    AccessToken oldAccessToken,
                    AccessToken currentAccessToken) {
                AccessToken.setCurrentAccessToken(currentAccessToken);

                GraphRequest request = GraphRequest.newMeRequest(currentAccessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // A null object, as when the request returns no user data, clears the
                        // current profile.
                        if (object == null) {

                            Profile.setCurrentProfile(null);

                        } else {
                            String facebookId = object.optString("id");
                            if (facebookId != null) {
                                String linkUri = object.optString("link");
                                // The link text is parsed into a Uri for the Profile.
                                Profile profile = new Profile(
                                        facebookId,
                                        object.optString("first_name"),
                                        object.optString("middle_name"),
                                        object.optString("last_name"),
                                        object.optString("name"),
                                        (linkUri != null ? Uri.parse(linkUri) : null));
                                Profile.setCurrentProfile(profile);
                            }
                        }
                    }
                });

                Bundle parameters = new Bundle();
                // Every field that the profile above is built from is requested.
                parameters.putString("fields", "id,first_name,middle_name,last_name,name,link");
                request.setParameters(parameters);
                // Enables SDK logging of Graph requests before the call is made.
                FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
                request.executeAsync();
            }
        };

        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(
                    Profile oldProfile,
                    Profile currentProfile) {
                Profile.setCurrentProfile(currentProfile);
            }
        };

        // The profile for a token restored at startup is fetched on the UI thread, so AutoLogin
        // can report a name.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
                Profile.fetchProfileForCurrentAccessToken();
            }
        });

        AppLinkData.fetchDeferredAppLinkData(mActivity.getApplicationContext(), new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
            }
        });
    }

    // Builds "<first+last name>;<user id>;<token>" for the Unity side
    private String GetLoginInfo(AccessToken accessToken, Profile curProfile) {
        // Example: first "Ann", last "Lee", user id "123", token "abc" give "AnnLee;123;abc"; with
        // neither profile nor token the result is ";;".
        String datas = "";
        if (curProfile != null) {
            // Names are joined with no separator, so "Ann" and "Lee" become "AnnLee".
            datas += curProfile.getFirstName() + curProfile.getLastName() + ";";
        } else {
            datas += ";";
            Log.d("FacebookHandler", "curProfile get nil");
        }

        if (accessToken != null) {
            datas += accessToken.getUserId() + ";" + accessToken.getToken();
        } else {
            datas += ";";
            Log.d("FacebookHandler", "accessToken get nil");
        }

        return datas;
    }

    public void DoLogin() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });

        // A held token is logged out first, so the user always goes through a new login.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            Logout();
        }

        // Tries the native Facebook app first and falls back to a web dialog, with the outcome
        // arriving through the callback registered in InitSdk.
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        LoginManager.getInstance().logInWithReadPermissions(
                mActivity,
                null);
    }

    public void AutoLogin() {

        // Reports a cached token without any user interaction and otherwise reports failure at
        // once.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {

            String data = GetLoginInfo(accessToken, Profile.getCurrentProfile());

            {
                UnityPlayer.UnitySendMessage("_GameRoot", "OnLoginSDK", data);
            }
        } else {
            UnityPlayer.UnitySendMessage("_GameRoot", "OnLoginSDKFail", "");
        }
    }

    public void Logout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Ty must be an ISO 4217 currency code such as "USD", or Currency.getInstance throws
     * IllegalArgumentException; a null price fails on unboxing.
     */
    public void LogPurchase(Double price, String Ty) {
        AppEventsLogger logger = AppEventsLogger.newLogger(mActivity);
        logger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(Ty));
    }
}
