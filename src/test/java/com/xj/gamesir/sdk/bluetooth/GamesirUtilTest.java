package com.xj.gamesir.sdk.bluetooth;

import static android.Manifest.permission.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.KeyEvent;

import com.xj.gamesir.sdk.GameHost;
import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.floatwindow.FloatWindowService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job G11: the SDK's debug log, and its check of the game's manifest when InputInterceptor starts. */
@RunWith(RobolectricTestRunner.class)
public class GamesirUtilTest {

    private final GameHost game = new GameHost();

    @Before
    public void setUp() throws Exception {
        GameHost.resetStatics();
        game.plug(5, "Gamesir-G3s", 0x46f, 0x5ac);
        ShadowLog.clear();
    }

    /** The SDK's log lines that contain the text. */
    private static String logged(String text) {
        StringBuilder lines = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GamesirUtil.LOGTAG)) {
            if (item.msg.contains(text)) {
                lines.append(item.msg).append('\n');
            }
        }
        ShadowLog.clear();
        return lines.toString();
    }

    @Test
    public void g11_debugLogOnAndOff() {
        InputInterceptor.SetDebug(true);
        game.start(2);
        game.key(5, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(logged("dispatchKeyEvent is gamesir keycode").length() > 0);

        InputInterceptor.SetDebug(false);
        game.key(5, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(ShadowLog.getLogsForTag(GamesirUtil.LOGTAG).isEmpty());
    }

    @Test
    public void missingPermissionOrServiceIsLogged() {
        InputInterceptor.SetDebug(true);
        shadowOf(game.activity.getApplication()).grantPermissions(BLUETOOTH, BLUETOOTH_ADMIN, ACCESS_COARSE_LOCATION,
                ACCESS_FINE_LOCATION, SYSTEM_ALERT_WINDOW, INTERNET);
        game.start(2);
        assertEquals("", logged("has not get"));

        shadowOf(game.activity.getApplication()).denyPermissions(ACCESS_FINE_LOCATION);
        game.start(2);
        assertEquals("has not get " + ACCESS_FINE_LOCATION + "\n", logged("has not get"));

        shadowOf(game.activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(game.activity.getPackageManager()).removeService(
                new ComponentName(game.activity, FloatWindowService.class));
        game.start(2);
        assertEquals("has not get " + FloatWindowService.class.getName() + "\n", logged("has not get"));
    }
}
