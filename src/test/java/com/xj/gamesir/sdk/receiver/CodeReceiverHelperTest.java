/*
 * Sends pad reports as the broadcasts the services send, and checks what the game hears as button,
 * composite and axis events. Each report carries a 17-slot key array and an 8-value axis array. A
 * pad's first report only sets it up, and later changes become button events. Tests cover changing
 * composite bindings, separate pads, a report that arrives after its stream was freed, and cases
 * where nothing is heard.
 */
package com.xj.gamesir.sdk.receiver;

import static com.xj.gamesir.sdk.model.GamesirButton.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.xj.gamesir.sdk.GameHost;
import com.xj.gamesir.sdk.GamesirIndex;
import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.model.GamePadIndex;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job G3 on the SPP/BLE path: the services broadcast each report of a pad, which InputInterceptor hears. */
@RunWith(RobolectricTestRunner.class)
public class CodeReceiverHelperTest {

    /**
     * A, B and X are indexes into the report's key array; 100 is the stream key used for the BLE
     * pad.
     */
    private static final int A = 0, B = 1, X = 2, BLE = 100;  // report slots; BLE's stream key
    private final GameHost game = new GameHost();

    @Before
    public void setUp() throws Exception {
        // Statics are reset so that pad indexes claimed in one test do not carry into the next.
        GameHost.resetStatics();
    }

    /** One report from the pad with this stream key, with the given slots held. */
    private void report(int key, int... held) {
        int[] keyCode = new int[17];
        for (int slot : held) {
            keyCode[slot] = 1;
        }
        // Axis values 0.5, 0.25 and -1 sit at positions 0, 4 and 6, read back as left 3D X, L2 and
        // hat X.
        game.activity.sendBroadcast(new Intent("KEY_CODE_FROM_SERVICE_SDK").putExtra("KEY_INDEX", key)
                .putExtra("KEY_CODE", keyCode).putExtra("KEY_3D", new float[] {0.5f, 0, 0, 0, 0.25f, 0, -1, 0}));
        GameHost.idle();
    }

    @Test
    public void firstReportInitialisesThenChangesBecomeButtonAndCompositeEvents() {
        game.start(2);
        game.sdk.onResume();  // back from the background: each report is still heard once
        game.sdk.registerCompositeButtons(GamePadIndex.GAMEPAD_1, "dash", BUTTON_A, BUTTON_B);
        // Even with A held, the first report gives no button events, yet it still gives an axis
        // event for pad 1.
        report(BLE, A);
        assertEquals("", game.heardButtons());
        assertEquals("1 0.5 0.25 -1.0", game.axes.get(0).getGamepadIndex() + " " + game.axes.get(0).getLeft3DX()
                + " " + game.axes.get(0).getL2() + " " + game.axes.get(0).getHatX());
        report(BLE, A, B);
        report(BLE);
        // The strings read as code/action/pad. A and B go down (0) and then up (1) on pad 1.
        assertEquals("64/0/1 128/0/1 64/1/1 128/1/1", game.heardButtons());
        assertEquals("dash/0/1 dash/1/1", game.heardComposites());

        game.sdk.modifyCompositeButtons(GamePadIndex.GAMEPAD_1, "dash", BUTTON_A, BUTTON_X);
        report(BLE, A, B);
        report(BLE);
        report(BLE, A, X);
        report(BLE);
        assertEquals("dash/0/1 dash/1/1", game.heardComposites());

        game.sdk.unregisterCompositeButtons(GamePadIndex.GAMEPAD_1, "dash");
        report(BLE, A, X);
        report(BLE);
        assertEquals("", game.heardComposites());
        // Each of the nine reports above gives one axis event, the first report included.
        assertEquals(9, game.axes.size());
    }

    @Test
    public void pad4HasItsOwnFirstReportAndMask() {
        game.start(2);
        // Registering without a pad index binds dash to pad 1, as the dash/0/1 below shows.
        game.sdk.registerCompositeButtons("dash", BUTTON_A, BUTTON_B);
        report(1);                      // pad 1
        // Keys 2 and 3 take pads 2 and 3, so key 4 becomes pad 4.
        GamesirIndex.getGamapadIndex(2);
        GamesirIndex.getGamapadIndex(3);
        report(4, X);                   // pad 4's first report
        assertEquals("", game.heardButtons());
        // Pad 4's second report with X still held gives X's down event.
        report(4, X);
        report(1, A, B);
        assertEquals("256/0/4 64/0/1 128/0/1", game.heardButtons());
        assertEquals("dash/0/1", game.heardComposites());
    }

    @Test
    public void aLateReportOfADroppedSppPadTakesNoIndex() {
        game.start(2);
        // Key 200 takes pad 1 here.
        report(200);
        // The parser's thread saw the link drop and freed the stream's key; a report it broadcast before comes after.
        BluetoothInstance.getInstance().removeDeviceFromConnectedDevice("00:11:22:33:44:55", 200);
        report(200, A);
        assertEquals("", game.heardButtons());
        assertEquals(1, game.axes.size());
        // Pad 1 is free again, so a new key gets index 1.
        assertEquals(1, GamesirIndex.getGamapadIndex(300));
    }

    @Test
    public void reportsUnheardInMode1OrWithoutAFreePad() {
        game.start(1);
        report(BLE);
        report(BLE, A);
        game.start(2);
        // Keys 1 to 4 take all four pads, leaving none for the BLE key.
        for (int key = 1; key <= 4; key++) {
            GamesirIndex.getGamapadIndex(key);
        }
        report(BLE);
        report(BLE, A);
        assertTrue(game.buttons.isEmpty() && game.axes.isEmpty());
    }
}
