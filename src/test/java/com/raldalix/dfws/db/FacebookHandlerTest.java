package com.raldalix.dfws.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.login.LoginManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs A2-A5: the game's Facebook calls, run from MainActivity as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
public class FacebookHandlerTest {

    private MainActivity activity;
    private FacebookHandler handler;

    /**
     * FacebookHandler keeps its handler (and the activity it was built with) in a private static,
     * and the current token and profile are static too: all of it carries over between tests.
     */
    static void resetFacebook() throws Exception {
        // The field is found by name: renaming it fails every test with NoSuchFieldException.
        Field field = FacebookHandler.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        FacebookHandler old = (FacebookHandler) field.get(null);
        if (old != null) {
            // onDestroy runs before the static is cleared, so the next getInstance builds a
            // handler for this test's activity.
            old.onDestroy();
        }
        field.set(null, null);
        // This clears the static token and profile left by an earlier test.
        LoginManager.getInstance().logOut();
    }

    /** What the game heard, as "gameObject.method(text)". */
    static List<String> heard() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    static String lastHeard() {
        List<String> messages = heard();
        // Returns null when nothing was heard, so an assertion fails on the value instead of
        // throwing.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    @Before
    public void setUp() throws Exception {
        resetFacebook();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This is called after the activity is built, so the handler holds this test's activity.
        handler = FacebookHandler.getInstance(activity);
    }

    /** DoLogin, then the sign-in's answer delivered to the activity as Android would. */
    private void login(int resultCode, Intent data) {
        handler.DoLogin();
        // This takes the started intent off the queue, so a later check sees only the next one.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Delivered with the request code that DoLogin used, as Android would deliver it.
        shadowOf(activity).receiveResult(signIn, resultCode, data);
    }

    private static Intent signedIn(String userId, String token) {
        return new Intent().putExtra("user_id", userId).putExtra("access_token", token);
    }

    @Test
    public void loginTellsTheGameTheUserAndTokenAndLoadsTheProfile() {
        // The message is "name;id;token", and the name is the first name followed by the last:
        // "Ann" and "Lee" give "AnnLee".
        GraphRequest.putUser("42", "Ann", "Lee");
        login(Activity.RESULT_OK, signedIn("42", "tok-42"));

        // The profile is not loaded yet when the login ends, so the name part is empty.
        assertEquals("_GameRoot.OnLoginSDK(;42;tok-42)", lastHeard());
        assertEquals("tok-42", AccessToken.getCurrentAccessToken().getToken());
        assertNull(Profile.getCurrentProfile());

        // The token tracker's /me request answers and the profile is set, with the user's names.
        ShadowLooper.idleMainLooper();
        // The first report went out before the profile loaded, so AutoLogin is called again to see
        // the name.
        handler.AutoLogin();
        assertEquals("_GameRoot.OnLoginSDK(AnnLee;42;tok-42)", lastHeard());

        // A new login ends the held session before the sign-in starts.
        handler.DoLogin();
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(Profile.getCurrentProfile());
        // This takes the second sign-in screen, showing the new login opened one.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void loginFailsOnCancelErrorAndMissingToken() {
        // The three attempts are a cancel, an error extra and a missing token. Each must report a
        // failure.
        login(Activity.RESULT_CANCELED, null);
        assertEquals("_GameRoot.OnLoginSDKFail()", lastHeard());

        login(Activity.RESULT_OK, new Intent().putExtra("error", "sign-in refused"));
        assertEquals("_GameRoot.OnLoginSDKFail()", lastHeard());

        login(Activity.RESULT_OK, new Intent().putExtra("user_id", "42"));
        assertEquals("_GameRoot.OnLoginSDKFail()", lastHeard());

        // Counting proves that each attempt reported its own failure. lastHeard alone would pass
        // if the first two said nothing.
        int fails = 0;
        for (String message : heard()) {
            if (message.equals("_GameRoot.OnLoginSDKFail()")) fails++;
        }
        assertEquals(3, fails);
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void autoLoginReportsTheHeldTokenWithItsProfile() {
        AccessToken.setCurrentAccessToken(new AccessToken("held", "7"));
        // This lets the held token's /me request answer before AutoLogin, so the profile is there
        // and nothing is logged under FacebookHandler.
        ShadowLooper.idleMainLooper();

        handler.AutoLogin();

        assertEquals("_GameRoot.OnLoginSDK(;7;held)", lastHeard());
        assertTrue(ShadowLog.getLogsForTag("FacebookHandler").isEmpty());
    }

    @Test
    public void autoLoginFailsWithoutTokenAndReportsNoNameWithoutProfile() {
        handler.AutoLogin();
        assertEquals("_GameRoot.OnLoginSDKFail()", lastHeard());

        // The token is held but its /me request has not answered yet.
        AccessToken.setCurrentAccessToken(new AccessToken("held", "7"));
        handler.AutoLogin();
        assertEquals("_GameRoot.OnLoginSDK(;7;held)", lastHeard());
        // get(0) holds only because the first AutoLogin, with no token, logged nothing under this
        // tag.
        assertEquals("curProfile get nil", ShadowLog.getLogsForTag("FacebookHandler").get(0).msg);
    }

    @Test
    public void logoutClearsTokenAndProfile() {
        login(Activity.RESULT_OK, signedIn("42", "tok-42"));
        // Runs the /me callback so that the profile is set before logout.
        ShadowLooper.idleMainLooper();
        assertNotNull(Profile.getCurrentProfile());

        handler.Logout();
        ShadowLooper.idleMainLooper();

        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(Profile.getCurrentProfile());
        handler.AutoLogin();
        assertEquals("_GameRoot.OnLoginSDKFail()", lastHeard());
    }

    @Test
    public void logPurchaseLogsThePurchaseEvent() {
        handler.LogPurchase(4.99, "USD");

        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("AppEventsLogger");
        // One call must log exactly one event. Its text is the package name, then "purchase", the
        // amount and the currency.
        assertEquals(1, events.size());
        assertEquals("com.raldalix.dfws.db: purchase 4.99 USD", events.get(0).msg);
    }
}
