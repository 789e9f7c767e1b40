/*
 * Launches MainActivity under Robolectric with a Facebook token already held, then checks that it
 * shows a UnityPlayer, makes itself UnityPlayer's current activity, loads a profile, reports its
 * start to XG push and begins billing setup, reading the last two from the shadow log.
 */
package com.raldalix.dfws.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Job A1: Android launches MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        FacebookHandlerTest.resetFacebook();
    }

    @Test
    public void startShowsTheUnityPlayerAndSetsUpFacebookPushAndBilling() {
        // A token held from an earlier session: the start fetches its profile.
        AccessToken.setCurrentAccessToken(new AccessToken("held", "7"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work that the launch posted to the main looper, so results of posted tasks are
        // visible before the assertions read them.
        ShadowLooper.idleMainLooper();

        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertSame(activity, UnityPlayer.currentActivity);

        assertNotNull(Profile.getCurrentProfile());

        // get(0) requires the start report to be the first message logged under this tag.
        assertEquals("onActivityStarted MainActivity",
                ShadowLog.getLogsForTag("XGPushManager").get(0).msg);

        assertTrue(logged("IabForUnity", "Starting setup."));
    }

    /**
     * Scans every log item under the tag for an exact message match, and returns false when the
     * tag has no entries.
     */
    private static boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (msg.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }
}
