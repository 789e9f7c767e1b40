/*
 * Drives XgPush from an activity that Robolectric has built and set up, and judges each call by
 * the newest message logged under the TPush or XGPushManager tag. Registration must log a device
 * token and the account, and tags grow and shrink per registered account. The activity's start,
 * stop, new-intent and restart steps must each leave a matching report. A fresh controller per
 * test lets those lifecycle steps be driven in order.
 */
package com.raldalix.dfws.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Jobs A12-A14: the game's XG push calls, run from MainActivity as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
public class XgPushTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // XG's state lives in the app's SharedPreferences, which every test gets anew.
        FacebookHandlerTest.resetFacebook();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static String lastLogged(String tag) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        // Returns null when the tag has no entries; otherwise it returns the last item, which is
        // the newest message.
        return items.isEmpty() ? null : items.get(items.size() - 1).msg;
    }

    @Test
    public void registerLogsTheDeviceTokenAndAccount() {
        XgPush.getInstance(activity).RegisteXgPush("player1");

        String logged = lastLogged("TPush");
        // The pattern accepts any 40 lowercase hex digits, so the test does not depend on the
        // token generated, and the logged text serves as the failure message.
        assertTrue(logged, logged.matches("注册成功，设备token为：[0-9a-f]{40}，账号：player1"));
        assertTrue(lastLogged("XGPushManager").startsWith("registerPush account player1, token "));
    }

    @Test
    public void tagsAreSetAndDeletedForTheRegisteredAccount() {
        XgPush push = XgPush.getInstance(activity);
        push.RegisteXgPush("player1");

        push.XgSetTag("vip");
        push.XgSetTag("guild");
        // vip was set before guild, yet the log lists [guild, vip], so the expected text fixes
        // that order.
        assertEquals("setTag guild: account player1 has tags [guild, vip]",
                lastLogged("XGPushManager"));

        push.XgDeleteTag("vip");
        assertEquals("deleteTag vip: account player1 has tags [guild]",
                lastLogged("XGPushManager"));
    }

    @Test
    public void activityHooksReportStartStopAndTheNotificationClick() {
        assertEquals("onActivityStarted MainActivity", lastLogged("XGPushManager"));

        // Pause must come before stop in the controller, as in the Android lifecycle, and the stop
        // report then becomes the newest line.
        controller.pause().stop();
        assertEquals("onActivityStoped MainActivity", lastLogged("XGPushManager"));

        // A notification click brings the stopped activity back with a new intent.
        Intent clicked = new Intent(activity, MainActivity.class).putExtra("xg_action_type", 2L);
        // The click intent reaches the stopped activity and replaces getIntent, and the restart's
        // start report then reads its action type 2.
        controller.newIntent(clicked);
        assertSame(clicked, activity.getIntent());
        controller.restart().resume();
        assertEquals("onActivityStarted MainActivity, clicked, action type 2",
                lastLogged("XGPushManager"));

        // The game hands a click result on; the first commit does nothing with it.
        activity.setIntent(new Intent().putExtra("xg_action_type", 0L));
        // A direct start call with action type 0 yields the result that is passed on, and the null
        // call only has to be accepted without throwing.
        XGPushClickedResult click = XGPushManager.onActivityStarted(activity);
        XgPush.getInstance(activity).XgNotifactionClickedResult(click);
        XgPush.getInstance(activity).XgNotifactionClickedResult(null);
    }
}
