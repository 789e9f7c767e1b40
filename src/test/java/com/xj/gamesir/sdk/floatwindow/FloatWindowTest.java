/*
 * Drives the game's float window under Robolectric. Both windows are found in the shadow window
 * manager's list of added views: a small icon window that is dragged and snapped, and a big
 * connect window that a tap on the icon opens. The first test covers the icon's placement, hiding,
 * dragging and tap. It then presses the big window's HID, SPP, BLE, hide and settings buttons. The
 * second test sends connection broadcasts and checks the labels, the log line, the icon image and
 * the usage reports the server receives. Most helpers that act call idle() afterwards so that
 * queued work runs before the assertions.
 */
package com.xj.gamesir.sdk.floatwindow;

import static android.bluetooth.BluetoothDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import com.xj.gamesir.sdk.bluetooth.GamesirService;
import com.xj.gamesir.sdk.bluetooth.PadTestBase;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.*;
import java.util.function.Predicate;

/** G7 (the float window) and G8 (its connection state and the usage report). */
public class FloatWindowTest extends PadTestBase {

    @Test
    public void iconAndConnectWindowServeTheGame() throws Exception {
        // A bonded pad is needed so that the HID button below has a device to connect.
        BluetoothDevice pad = pad("00:11:22:33:44:55", "Gamesir-G3s", BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(pad));
        newGame();
        // With TOP_LEFT set before resume, the icon is added at window position 0,0.
        game.setIconLocation(IconLocation.TOP_LEFT);
        resume();
        View icon = awaitWindow(FloatWindowSmallView.class);
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) icon.getLayoutParams();
        assertEquals(0, at.x);
        assertEquals(0, at.y);
        assertIcon(icon, false);

        game.setHiddenConnectIcon();
        // Hiding removes the icon from the window manager, so no window at all is left.
        await("icon hidden", () -> windows().isEmpty());
        game.setDisplayConnectIcon();
        icon = awaitWindow(FloatWindowSmallView.class);

        int width = MyWindowManager.getWindowManager(app).getDefaultDisplay().getWidth();
        // The drag moves the window by the finger's travel: from 10,10 to 200,200 shifts x and y
        // by 190 each.
        touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
        touch(icon, MotionEvent.ACTION_MOVE, 200, 200);
        assertEquals(190, at.x);
        assertEquals(190, at.y);
        // Releasing snaps x to the right edge, the display width minus 10, while y keeps its
        // dragged value of 190.
        touch(icon, MotionEvent.ACTION_UP, 200, 200);
        assertEquals("snapped to the right edge", width - 10, at.x);
        assertEquals(190, at.y);

        // A move of only 2 pixels between down and up counts as a tap, which swaps the icon for
        // the big window.
        touch(icon, MotionEvent.ACTION_DOWN, 50, 50);
        touch(icon, MotionEvent.ACTION_UP, 52, 50);
        View big = window(FloatWindowBigView.class);
        assertNull("the icon gives way", window(FloatWindowSmallView.class));
        // The labels with ids 10001, 10002 and 10004 (HID, SPP, BLE) each read "连接" when nothing
        // is connected.
        assertEquals("连接连接连接", text(big, 10001) + text(big, 10002) + text(big, 10004));
        press(big, 10001);
        assertEquals("HID connects the bonded pad", Collections.singletonList(pad), hid.connected);
        press(big, 10002);
        assertEquals(GamesirService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        press(big, 10004);
        assertEquals("BLE scans", 1, shadowOf(adapter).getLeScanCallbacks().size());
        ((View) find(big, v -> v instanceof TextView && "隐藏".contentEquals(((TextView) v).getText())).getParent()).performClick();
        assertNull(window(FloatWindowBigView.class));
        assertNotNull(window(FloatWindowSmallView.class));

        // The big window can also be opened and closed through the game's API.
        assertNotNull(openDialog());
        game.closeConnectDialog();
        idle();
        assertNull(window(FloatWindowBigView.class));
        // The dialog's image button starts the system Bluetooth settings activity and leaves the
        // big window closed.
        find(openDialog(), v -> v instanceof ImageButton).performClick();
        assertNull(window(FloatWindowBigView.class));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void windowFollowsThePadAndConnectionsAreReported() throws Exception {
        startGame();
        View icon = awaitWindow(FloatWindowSmallView.class);
        // The big window stays open so that each broadcast's label change is read from the same
        // view.
        View big = openDialog();
        BluetoothDevice pad = pad("00:11:22:33:44:55", "Gamesir-G3s", BOND_BONDED);

        send(new Intent(ACTION_ACL_CONNECTED).putExtra(EXTRA_DEVICE, pad));
        assertWindow(big, icon, "断开", "连接", "连接", "Gamesir-G3s HID模式连接成功");
        send(new Intent(ACTION_ACL_DISCONNECTED).putExtra(EXTRA_DEVICE, pad));
        assertWindow(big, icon, "连接", "连接", "连接", "Gamesir-G3s HID模式断开连接");
        send(new Intent("ACTION_SPP_CONNECTED").putExtra(EXTRA_DEVICE, pad));
        assertWindow(big, icon, "连接", "断开", "连接", "Gamesir-G3s SPP模式连接成功");
        send(new Intent("ACTION_SPP_DISCONNECTED").putExtra(EXTRA_DEVICE, pad));
        assertWindow(big, icon, "连接", "连接", "连接", "Gamesir-G3s SPP模式断开连接");
        send(new Intent("ACTION_BLE_CONNECTED").putExtra("BLE_DEVICE_NAME", "Gamesir-G3s"));
        assertWindow(big, icon, "连接", "连接", "断开", "Gamesir-G3s GCM模式连接成功");
        send(new Intent("ACTION_BLE_DISCONNECTED").putExtra("BLE_DEVICE_NAME", "Gamesir-G3s"));
        assertWindow(big, icon, "连接", "连接", "连接", "Gamesir-G3s GCM模式断开连接");

        // Each mode's connection sends one usage report, so three reports carry the three distinct
        // connect_model values.
        await("three usage reports", () -> server.reports.size() == 3);
        Set<String> models = new HashSet<>();
        for (Map<String, String> r : server.reports) {
            assertEquals("Gamesir-G3s", r.get("joystick_model"));
            models.add(r.get("connect_model"));
        }
        assertEquals(new HashSet<>(Arrays.asList("hid_model", "spp_model1", "ble_model")), models);
    }

    private View openDialog() {
        game.openConnectDialog();
        idle();
        return window(FloatWindowBigView.class);
    }

    /** Clicks the window's button whose label has this id. */
    private static void press(View window, int labelId) {
        ((View) window.findViewById(labelId).getParent()).performClick();
    }

    private void send(Intent broadcast) {
        app.sendBroadcast(broadcast);
        idle();
    }

    /** HID, SPP and BLE labels, the log line, and the icon showing connected exactly when a label says 断开. */
    private void assertWindow(View big, View icon, String hid, String spp, String ble, String log) throws Exception {
        assertEquals(hid, text(big, 10001));
        assertEquals(spp, text(big, 10002));
        assertEquals(ble, text(big, 10004));
        assertEquals(log, text(big, 10003));
        assertIcon(icon, (hid + spp + ble).contains("断开"));
    }

    private void assertIcon(View icon, boolean connected) throws Exception {
        // The icon window's first child is the ImageView whose bitmap is compared pixel by pixel
        // with the asset decoded from the app's assets.
        ImageView image = (ImageView) ((ViewGroup) icon).getChildAt(0);
        String asset = connected ? "gamesir_icon_conn.png" : "gamesir_icon_disconn.png";
        assertTrue(asset, ((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeStream(app.getAssets().open(asset))));
    }

    private static String text(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private List<View> windows() {
        // Robolectric's shadow of the window manager lists the views that have been added to it.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private View window(Class<? extends View> type) {
        for (View v : windows()) {
            if (type.isInstance(v)) {
                return v;
            }
        }
        return null;
    }

    /**
     * The window may be added later, so this waits for it and then looks it up again.
     */
    private View awaitWindow(Class<? extends View> type) {
        await(type.getSimpleName(), () -> window(type) != null);
        return window(type);
    }

    /**
     * Depth-first and pre-order: the view itself is tested before its children, and the first
     * match wins.
     */
    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), p);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
