/*
 * Exercises InputInterceptor through GameHost: pads are plugged with a name, product id and vendor
 * id, and key and motion events are dispatched from them. The events the listener heard are
 * compared as text such as "64/0/1", meaning button code, action and pad index. Each test starts
 * the SDK in support mode 0, 1 or 2 from stored config. A dispatch's boolean result tells whether
 * the event was consumed. setUp plugs a Gamesir pad as id 5 and an Xbox pad as id 6, which most
 * tests reuse.
 */
package com.xj.gamesir.sdk;

import static android.view.KeyEvent.*;
import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.ACTION_UP;
import static android.view.MotionEvent.*;
import static com.xj.gamesir.sdk.model.GamesirButton.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.xj.gamesir.sdk.model.GamePadIndex;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputManager;

/** Jobs G1-G3 on the key path: a game's activity passes its input to InputInterceptor. */
@RunWith(RobolectricTestRunner.class)
public class InputInterceptorTest {

    /**
     * Keys that every mode must leave to the system: dispatching them is expected to return false
     * even where other keys are consumed.
     */
    private static final int[] SYSTEM_KEYS = {KEYCODE_BACK, KEYCODE_MENU, KEYCODE_VOLUME_DOWN, KEYCODE_VOLUME_UP};
    private final GameHost game = new GameHost();

    @Before
    public void setUp() throws Exception {
        // The SDK's statics survive between tests in one sandbox, so pad indices or pressed masks
        // left by an earlier test would shift the pad numbers expected below.
        GameHost.resetStatics();
        game.plug(5, "Gamesir-G3s", 0x46f, 0x5ac);
        game.plug(6, "Xbox Wireless Controller", 0x2e0, 0x45e);
    }

    @Test
    public void g1_keysOfAGamesirPadBecomeButtonEvents() {
        game.start(2);
        assertTrue(game.key(5, ACTION_DOWN, KEYCODE_BUTTON_A));
        assertTrue(game.key(5, ACTION_UP, KEYCODE_BUTTON_A));
        // The SDK reports its own button code 64 rather than the Android key code; action 0 is
        // down and 1 is up, and pad 5 becomes gamepad 1.
        assertEquals("64/0/1 64/1/1", game.heardButtons());
    }

    @Test
    public void buttonEventsCarryTheKeyEventsTime() {
        game.start(2);
        game.sdk.dispatchKeyEvent(game.from(5, new KeyEvent(40, 42, ACTION_DOWN, KEYCODE_BUTTON_A, 0, 0, 5, 0)));
        // The button event takes the KeyEvent's event time (42), not its down time (40).
        assertEquals(42, game.lastButton.getEventTime());
    }

    @Test
    public void g2_motionOfAGamesirPadBecomesAxisEvents() {
        game.start(2);
        // The motion is not consumed, yet one AxisEvent carries all the axes: X goes to left X, RZ
        // to right RZ, BRAKE to L2 and GAS to R2, and axes not given read 0.0.
        assertFalse(game.motion(5, ACTION_MOVE, AXIS_X, 0.5f, AXIS_RZ, -0.25f, AXIS_BRAKE, 0.75f, AXIS_GAS, 1));
        AxisEvent event = game.axes.get(0);
        assertEquals(1, game.axes.size());
        assertEquals(1, event.getGamepadIndex());
        assertEquals("0.5 0.0 0.0 -0.25 0.75 1.0", event.getLeft3DX() + " " + event.getLeft3DY() + " "
                + event.getRight3DZ() + " " + event.getRight3DRZ() + " " + event.getL2() + " " + event.getR2());
    }

    @Test
    public void g3_heldCombinationBecomesACompositeEvent() {
        game.start(2);
        assertTrue(game.sdk.registerCompositeButtons(GamePadIndex.GAMEPAD_1, "dash", BUTTON_A, BUTTON_B));
        game.chord(5, KEYCODE_BUTTON_A, KEYCODE_BUTTON_B);
        assertEquals("dash/0/1 dash/1/1", game.heardComposites());
        // Plain button events still arrive beside the composite: A and B go down, then chord
        // releases them in reverse.
        assertEquals("64/0/1 128/0/1 128/1/1 64/1/1", game.heardButtons());
    }

    @Test
    public void supportModesAndSystemKeys() {
        // Mode 0 hears the Xbox pad and consumes its key, while its motion is passed on.
        game.start(0);  // every device is heard
        assertTrue(game.key(6, ACTION_DOWN, KEYCODE_BUTTON_X));
        assertFalse(game.motion(6, ACTION_MOVE, AXIS_Z, 1));
        assertEquals("256/0/1", game.heardButtons());
        assertEquals(1, game.axes.size());

        game.start(1);  // nothing is heard; system keys are left to the system
        game.axes.clear();
        assertTrue(game.key(5, ACTION_DOWN, KEYCODE_BUTTON_A));
        assertTrue(game.motion(5, ACTION_MOVE, AXIS_X, 1));
        for (int key : SYSTEM_KEYS) {
            assertFalse(game.key(5, ACTION_DOWN, key));
        }

        // In mode 2 the Xbox pad's input is consumed silently, and pad 5 now reports as pad 2
        // because the Xbox pad took index 1 in mode 0.
        game.start(2);  // Gamesir pads only
        assertTrue(game.key(6, ACTION_DOWN, KEYCODE_BUTTON_A));
        assertTrue(game.motion(6, ACTION_MOVE, AXIS_X, 1));
        assertTrue(game.key(5, ACTION_DOWN, KEYCODE_BUTTON_A));
        for (int key : SYSTEM_KEYS) {
            assertFalse(game.key(5, ACTION_DOWN, key));
        }
        assertEquals("64/0/2", game.heardButtons());
        assertEquals(0, game.axes.size());
    }

    /**
     * Presses and releases Y and drains what was heard, so true means the device counted as a
     * Gamesir pad, and the buffer is left empty for the next check.
     */
    private boolean heard(int id) {
        game.chord(id, KEYCODE_BUTTON_Y);
        return !game.heardButtons().isEmpty();
    }

    @Test
    public void gamesirPadsByNameListOrIdsCheckedOncePerDevice() {
        game.start(2);
        game.plug(7, "GAMESIR T1 pad", 0x1234, 0x4321);
        game.plug(8, "usb joystick usb joystick", 0x11, 0x79);
        game.plug(9, "Wireless Controller", 0x55a, 0x5ac);
        game.plug(10, "Wireless Controller", 0x55a, 0x45e);
        game.plug(11, "Wireless Controller", 0, 0);
        // Three things qualify a device: "gamesir" in its name in any case, a name from the pad
        // list, or a pid/vid pair from that list; the same name with another vendor id, or with
        // zero ids, does not.
        assertTrue(heard(7));   // "gamesir" in the name
        assertTrue(heard(8));   // a driveName of the pad list
        assertTrue(heard(9));   // pid and vid of the pad list
        assertFalse(heard(10));
        assertFalse(heard(11));  // no ids
        assertFalse(heard(6));

        game.plug(9, "Xbox Wireless Controller", 0x2e0, 0x45e);
        game.plug(10, "Gamesir-G3s", 0x46f, 0x5ac);
        // Ids 9 and 10 are re-plugged with their identities swapped, but the answers stay as they
        // were, because the first result is cached per device id.
        assertTrue(heard(9));   // the first answer holds for the device id
        assertFalse(heard(10));
    }

    @Test
    public void virtualAndExcludedDevicesAreCheckedEachTime() {
        game.start(2);
        game.plug(7, "Gamesir Virtual Pad", 0x46f, 0x5ac);
        game.plug(8, "FeiZhi Gamesir-G3s", 0x46f, 0x5ac);
        game.plug(9, "newgame Gamesir", 0x46f, 0x5ac);
        // Pad 7's key is passed on while its motion is consumed, but no pad named here is ever
        // heard.
        assertFalse(game.key(7, ACTION_DOWN, KEYCODE_BUTTON_A));
        assertTrue(game.motion(7, ACTION_MOVE, AXIS_X, 1) && game.motion(8, ACTION_MOVE, AXIS_X, 1));
        assertFalse(heard(7) || heard(8) || heard(9));
        assertEquals(0, game.axes.size());

        // Re-plugging id 8 under a plain Gamesir name is heard at once, so unlike the previous
        // test this check is not cached per id.
        game.plug(8, "Gamesir-G3s", 0x46f, 0x5ac);
        assertTrue(heard(8));
    }

    @Test
    public void deadZoneTriggerFallbacksAndHat() {
        game.start(2);
        // Values under 0.005 in size are zeroed, so X 0.004 and Z -0.003 become 0.0 while Y -0.005
        // and RZ 0.01 remain. LTRIGGER and RTRIGGER fill L2 and R2 (0.6, 0.7) when BRAKE and GAS
        // are absent.
        game.motion(5, ACTION_MOVE, AXIS_X, 0.004f, AXIS_Y, -0.005f, AXIS_Z, -0.003f, AXIS_RZ, 0.01f,
                AXIS_LTRIGGER, 0.6f, AXIS_RTRIGGER, 0.7f);
        // BRAKE 0.2 wins over LTRIGGER 0.6, and THROTTLE 0.3 wins over RTRIGGER 0.7.
        game.motion(5, ACTION_MOVE, AXIS_BRAKE, 0.2f, AXIS_LTRIGGER, 0.6f, AXIS_THROTTLE, 0.3f, AXIS_RTRIGGER, 0.7f);
        // GAS 0.1 wins over THROTTLE 0.3 for R2, and HAT_X -1 is reported as the hat.
        assertFalse(game.motion(5, ACTION_MOVE, AXIS_GAS, 0.1f, AXIS_THROTTLE, 0.3f, AXIS_HAT_X, -1, AXIS_X, 1));
        StringBuilder text = new StringBuilder();
        for (AxisEvent e : game.axes) {
            text.append(e.getLeft3DX() + " " + e.getLeft3DY() + " " + e.getRight3DZ() + " " + e.getRight3DRZ() + " "
                    + e.getL2() + " " + e.getR2() + " " + e.getHatX() + " " + e.getHatY() + "|");
        }
        assertEquals("0.0 -0.005 0.0 0.01 0.6 0.7 0.0 0.0|0.0 0.0 0.0 0.0 0.2 0.3 0.0 0.0|"
                + "1.0 0.0 0.0 0.0 0.0 0.1 -1.0 0.0|", text.toString());

        // A moved stick is not consumed (the system may make dpad keys of it) until the game says so.
        game.sdk.disableRockerWithDpad();
        // After disableRockerWithDpad a stick move is consumed, while a hover move is still passed
        // on; both are reported, which makes four axis events in all.
        assertTrue(game.motion(5, ACTION_MOVE, AXIS_X, 1));
        assertFalse(game.motion(5, ACTION_HOVER_MOVE, AXIS_X, 1));
        assertEquals(4, game.axes.size());
    }

    @Test
    public void compositeModifyUnregisterAndEachPadsOwnMask() {
        game.start(2);
        for (int id = 7; id <= 9; id++) {
            game.plug(id, "Gamesir-G3s", 0x46f, 0x5ac);
        }
        // Hearing Y once from ids 5, 7, 8 and 9 assigns them pads 1 to 4 in that order.
        for (int id : new int[] {5, 7, 8, 9}) {
            heard(id);  // pads 1 to 4
        }
        // Registering without a pad index covers every pad, so a second "dash" on pad 1 is
        // refused, and modify then makes pad 1's dash A+X only.
        assertTrue(game.sdk.registerCompositeButtons("dash", BUTTON_A, BUTTON_B));
        assertFalse(game.sdk.registerCompositeButtons(GamePadIndex.GAMEPAD_1, "dash", BUTTON_X));
        assertTrue(game.sdk.modifyCompositeButtons(GamePadIndex.GAMEPAD_1, "dash", BUTTON_A, BUTTON_X));
        game.chord(5, KEYCODE_BUTTON_A, KEYCODE_BUTTON_B);
        assertEquals("", game.heardComposites());

        // Y held on pad 4 is not part of pad 1's mask.
        game.key(9, ACTION_DOWN, KEYCODE_BUTTON_Y);
        game.chord(5, KEYCODE_BUTTON_A, KEYCODE_BUTTON_X);
        game.key(9, ACTION_UP, KEYCODE_BUTTON_Y);
        game.chord(9, KEYCODE_BUTTON_B, KEYCODE_BUTTON_A);
        assertEquals("dash/0/1 dash/1/1 dash/0/4 dash/1/4", game.heardComposites());

        game.sdk.unregisterCompositeButtons(GamePadIndex.GAMEPAD_1, "dash");
        game.chord(5, KEYCODE_BUTTON_A, KEYCODE_BUTTON_X);
        assertEquals("", game.heardComposites());
    }

    @Test
    public void padIndicesLowestFreeSameKeyNoneFreeAndFreed() {
        // getGamapadIndex returns the lowest free index and the same index for a repeated key.
        // Freeing 100 leaves 200 on 2, so the three new pads take 1, 3 and 4.
        assertEquals(1, GamesirIndex.getGamapadIndex(100));  // BLE
        assertEquals(2, GamesirIndex.getGamapadIndex(200));  // an SPP stream
        assertEquals(1, GamesirIndex.getGamapadIndex(100));
        GamesirIndex.removeGamapadIndex(100);
        game.start(2);
        for (int id = 7; id <= 9; id++) {
            game.plug(id, "Gamesir-G3s", 0x46f, 0x5ac);
            game.key(id, ACTION_DOWN, KEYCODE_BUTTON_A);
        }
        assertEquals("64/0/1 64/0/3 64/0/4", game.heardButtons());
        // With all four indices held, a new key gets a value below 1, and freeing 200 hands index
        // 2 to the next key.
        assertTrue(GamesirIndex.getGamapadIndex(10) < 1);  // no pad free
        GamesirIndex.removeGamapadIndex(200);
        assertEquals(2, GamesirIndex.getGamapadIndex(10));
    }

    @Test
    public void aPadThatWakesAsNewInputDevicesIsGamepad1EachTime() {
        game.start(2);
        ShadowInputManager android = shadowOf(game.activity.getSystemService(InputManager.class));
        for (int id = 31; id <= 35; id++) {
            android.addInputDevice(new InputDevice.Builder().setId(id).setName("Gamesir-G3s").build());
            // Each new device id is added and the previous one removed, and every time the pad is
            // still gamepad 1, so the removed device's index does not block it.
            android.removeInputDevice(id - 1);  // the pad slept, and woke as a new input device
            game.plug(id, "Gamesir-G3s", 0x46f, 0x5ac);
            assertTrue(game.key(id, ACTION_DOWN, KEYCODE_BUTTON_X));
        }
        assertEquals("256/0/1 256/0/1 256/0/1 256/0/1 256/0/1", game.heardButtons());
    }
}
