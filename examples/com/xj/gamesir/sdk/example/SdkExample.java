/*
 * A Robolectric test that plays the part of a game using the GameSir SDK. First it picks a config
 * server: the gamesir.server property, or a ConfigServer started here. Then it grants Bluetooth
 * permissions, registers a gamepad input device and answers the bind to FloatWindowService, and
 * builds GameActivity. It feeds key and joystick events through the activity, waits for the config
 * answer in shared preferences, and broadcasts a Bluetooth connection. Last, it tears the activity
 * down. GameActivity gives each input event to its InputInterceptor first, and the listener
 * callbacks print whatever the SDK reports back.
 */
package com.xj.gamesir.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.xj.gamesir.sdk.AxisEvent;
import com.xj.gamesir.sdk.ButtonEvent;
import com.xj.gamesir.sdk.CompositeButtonEvent;
import com.xj.gamesir.sdk.IGameSirEventListener;
import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.floatwindow.FloatWindowConfig;
import com.xj.gamesir.sdk.floatwindow.FloatWindowService;
import com.xj.gamesir.sdk.model.GamePadIndex;
import com.xj.gamesir.sdk.model.GamesirButton;

import configserver.ConfigServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputEvent;

/**
 * The SDK's example: a game's activity that hosts InputInterceptor and prints what it hears. Run by
 * `mvn -B -q test -Dtest=SdkExample`; with -Dgamesir.server=URL the SDK asks that config server,
 * else the config server stand-in started here.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    /** The game's activity: it forwards its input and lifecycle to the SDK. */
    public static class GameActivity extends Activity implements IGameSirEventListener {

        /**
         * Assigned in onCreate. onResume, onDestroy and both dispatch methods use it unchecked, so
         * they rely on onCreate having run first.
         */
        InputInterceptor inputInterceptor;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            inputInterceptor = new InputInterceptor(this, this);
            // The name "A+B" is what getCompositeName returns in onGamesirCompositeButtonEvent for
            // this pair on gamepad 1.
            inputInterceptor.registerCompositeButtons(GamePadIndex.GAMEPAD_1, "A+B",
                    GamesirButton.BUTTON_A, GamesirButton.BUTTON_B);
        }

        @Override
        protected void onResume() {
            super.onResume();
            // Runs after super.onResume, so the activity is already resumed when the SDK is told.
            inputInterceptor.onResume();
        }

        @Override
        protected void onDestroy() {
            // The interceptor is shut down before super.onDestroy, while the activity is still
            // alive.
            inputInterceptor.OnDestory();
            super.onDestroy();
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Short-circuit: when the interceptor returns true, Activity's own key handling is
            // skipped for that event.
            return inputInterceptor.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            // Same rule as for keys: the event goes on to Activity's handling only when the
            // interceptor returns false.
            return inputInterceptor.dispatchGenericMotionEvent(event) || super.dispatchGenericMotionEvent(event);
        }

        @Override
        public void onGamesirButtonEvent(ButtonEvent event) {
            System.out.println("ButtonEvent keyCode=" + event.getKeyCode() + " action=" + event.getAction()
                    + " gamepad=" + event.getGamepadIndex());
        }

        @Override
        public void onGamesirAxisEvent(AxisEvent event) {
            System.out.println("AxisEvent x=" + event.getLeft3DX() + " y=" + event.getLeft3DY() + " l2=" + event.getL2()
                    + " r2=" + event.getR2() + " gamepad=" + event.getGamepadIndex());
        }

        @Override
        public void onGamesirCompositeButtonEvent(CompositeButtonEvent event) {
            System.out.println("CompositeButtonEvent " + event.getCompositeName() + " action=" + event.getAction()
                    + " gamepad=" + event.getGamepadIndex());
        }
    }

    @Test
    public void run() throws Exception {
        // The SDK asks the config server given by -Dgamesir.server, else a stand-in of its own here.
        ConfigServer ownServer = null;
        if (System.getProperty("gamesir.server") == null) {
            ownServer = new ConfigServer(0, 2, "hid,spp", 0, FloatWindowConfig.GAMESIR_GAMESIRLIST_DEFAULT);
        }
        // A static field shared with the SDK, assigned before setup() creates the activity and its
        // InputInterceptor.
        FloatWindowConfig.SERVER_URL = ownServer != null ? ownServer.getUrl() : System.getProperty("gamesir.server");
        // Boolean.getBoolean reads the system property gamesir.debug and is true only when it
        // equals "true", ignoring case.
        InputInterceptor.SetDebug(Boolean.getBoolean("gamesir.debug"));

        // Android's part: the manifest's install-time permissions are granted, the pad is plugged
        // in, and FloatWindowService answers the SDK's bind.
        shadowOf(application()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        InputManager inputManager = (InputManager) application().getSystemService(InputManager.class);
        // Id 7 must match the deviceId given to every KeyEvent and to stick(), since fromPad looks
        // the device up by that id.
        shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(7).setName("Gamesir-G3s")
                .setVendorId(0x05ac).setProductId(0x033d).setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        // A bind to FloatWindowService now receives the binder of a service set up here.
        shadowOf(application()).setComponentNameAndServiceForBindService(
                new ComponentName(application(), FloatWindowService.class),
                Robolectric.setupService(FloatWindowService.class).onBind(null));

        // setup() drives create, start and resume, so the interceptor has been built and resumed
        // before any event is sent.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = controller.get();

        System.out.println("Pad \"Gamesir-G3s\": A and B pressed, the left stick pushed, then let go");
        // KeyEvent arguments: downTime 0, eventTime 0, action, key code, repeat 0, metaState 0,
        // deviceId 7, scanCode 0. The order is A down, B down, B up, A up.
        game.dispatchKeyEvent(fromPad(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0)));
        game.dispatchKeyEvent(fromPad(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 0, 0, 7, 0)));
        game.dispatchKeyEvent(fromPad(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B, 0, 0, 7, 0)));
        game.dispatchKeyEvent(fromPad(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0)));
        // One joystick move with the left stick at x 0.5, y -1.
        game.dispatchGenericMotionEvent(fromPad(stick(7, 0.5f, -1f)));

        // The SDK asked the config server on a thread of its own; the answer lands in its prefs.
        SharedPreferences config = game.getSharedPreferences("gamesir_config", 0);
        // Polls every 100 ms for at most 100 rounds, about 10 s. It stops once gamesir_isFirst
        // reads false; a missing key reads true and keeps it waiting.
        for (int i = 0; i < 100 && config.getBoolean("gamesir_isFirst", true); i++) {
            Thread.sleep(100);
        }
        // The defaults (-1, false, "[]") are what print when the SDK stored no value for that key.
        System.out.println("Stored from the config server: forbidden=" + config.getInt("gamesir_forbidden", -1)
                + " supportHID=" + config.getBoolean("gamesir_supportHID", false)
                + " limit=" + config.getInt("GAMESIR_CHECK_LIMIT", -1)
                + " gamesirList of " + new JSONArray(config.getString("gamesir_gamesirlist", "[]")).length() + " pads");

        // Android's part: the pad connects over HID, which the SDK reports to the server.
        BluetoothDevice pad = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The name is set so the broadcast carries a device named like the pad registered above.
        shadowOf(pad).setName("Gamesir-G3s");
        game.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, pad));
        // Runs the main looper so that receivers registered for ACTION_ACL_CONNECTED handle the
        // broadcast before the flag is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("HID connected: " + InputInterceptor.gamesirHidConnected + ", usage reported to the server");
        // Gives work the SDK started off the main thread a second to run before teardown.
        Thread.sleep(1000);

        // Drives onPause, onStop and onDestroy, so OnDestory is reached.
        controller.pause().stop().destroy();
        if (ownServer != null) {
            ownServer.stop();
        }
    }

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** Hands the event its device, as Android does. */
    private static <E extends InputEvent> E fromPad(E event) {
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(InputDevice.getDevice(event.getDeviceId()));
        // The device comes from InputDevice.getDevice by the event's own id, here the one added to
        // the InputManager under id 7.
        return event;
    }

    private static MotionEvent stick(int deviceId, float x, float y) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_Y, y);
        // MotionEvent.obtain arguments: downTime 0, eventTime now, ACTION_MOVE, 1 pointer, then
        // its properties and coords. After those come metaState 0, buttonState 0, x and y
        // precision 1, the device id, edgeFlags 0, SOURCE_JOYSTICK and flags 0.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1, 1, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }
}
