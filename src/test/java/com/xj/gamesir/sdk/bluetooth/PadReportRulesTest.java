package com.xj.gamesir.sdk.bluetooth;

import static android.bluetooth.BluetoothDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;

import com.xj.gamesir.sdk.AxisEvent;
import com.xj.gamesir.sdk.ButtonEvent;
import com.xj.gamesir.sdk.FoundDevice;
import com.xj.gamesir.sdk.GamesirIndex;
import com.xj.gamesir.sdk.InputInterceptor;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/** The rules of the pads' reports, the connector's retries and a pad's removal. */
public class PadReportRulesTest extends PadTestBase {

    /** Key slots 0..9, 14, 15 and 16 (A B X Y L1 R1 L2 R2 SELECT START THUMBL THUMBR, and 16). */
    static final Set<Integer> ALL_KEYS = set(64, 128, 256, 512, 1024, 2048, 4096, 8192, 16, 32, 16384, 32768, 65536);
    static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8;

    @Test
    public void sppReportsGiveKeysAxesTriggersAndHat() throws Exception {
        startGame();
        BluetoothDevice pad = pad("00:11:22:33:44:55", "Gamesir-G3s", BOND_BONDED);
        connectSppPad(pad);
        OutputStream padOut = shadowOf(pad.createRfcommSocketToServiceRecord(SPP)).getInputStreamFeeder();

        // 0xC4: sticks 2..5, triggers 6..7, keys 8..9, hat 10. The first report only sets the key state.
        sppReport(padOut, 0xC4, 128, 128, 128, 128, 0, 0, 0, 0, 0);
        assertAxes(0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals(0, buttons.size());
        sppReport(padOut, 0xC4, 0, 255, 130, 64, 200, 100, 0xDB, 0x7F, 2);
        assertAxes(-1, 1, 0, -0.5f, 0.5625f, 0, 1, -1);
        Set<Integer> upRight = new TreeSet<>(ALL_KEYS);
        upRight.addAll(set(UP, RIGHT));
        assertEquals(upRight, keys(0, 0));

        int mark = buttons.size();
        sppReport(padOut, 0xC4, 128, 128, 128, 128, 255, 128, 0, 0, 6);
        assertAxes(0, 0, 0, 0, 1, 0, -1, 1);
        assertEquals(upRight, keys(1, mark));
        assertEquals(set(DOWN, LEFT), keys(0, mark));

        // 0x12 carries only key 16 (byte 2, bit 0x08); the axes and other keys stay.
        mark = buttons.size();
        sppReport(padOut, 0x12, 0x08);
        assertAxes(0, 0, 0, 0, 1, 0, -1, 1);
        assertEquals(set(65536), keys(0, mark));
        assertEquals(set(), keys(1, mark));
    }

    @Test
    public void blePacketsA1GiveEventsC9GivesStateDataAndARepeatIsDropped() {
        startGame();
        BluetoothGatt gatt = connectBlePad(pad("00:11:22:33:44:77", "Gamesir-G3s", BOND_BONDED));
        blePacket(gatt, 0xa1, 0, 128, 128, 128, 128, 0, 0, 0, 0, 0);
        int heard = axes.size();
        int[] keysAndLeft = {0xa1, 0, 255, 128, 128, 128, 255, 0, 0x01, 0x10, 7};
        blePacket(gatt, keysAndLeft);
        assertEquals(heard + 1, axes.size());
        assertAxes(1, 0, 0, 0, 1, 0, -1, 0);
        assertEquals(set(64, 65536, LEFT), keys(0, 0));

        blePacket(gatt, keysAndLeft);
        int[] battery = new int[20];
        battery[0] = 0xc9;
        blePacket(gatt, battery);
        assertEquals("a repeat and a 0xc9 packet are not heard", heard + 1, axes.size());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.hasExtra("KEY_CODE_FROM_SERVICE_STATE_DATA")));
        blePacket(gatt, keysAndLeft);
        assertEquals("no longer a repeat", heard + 2, axes.size());
        assertEquals(3, buttons.size());
    }

    @Test
    public void connectorFallsBackToChannelOneAndRetriesBeforeDiscovering() throws Exception {
        startGame();
        BluetoothDevice pad = pad("00:11:22:33:44:55", "Gamesir-G3s", BOND_BONDED);
        BluetoothSocket byRecord = pad.createRfcommSocketToServiceRecord(SPP);
        byRecord.close(); // the pad's SPP record doesn't answer
        shadowOf(adapter).setEnabled(false); // nor can channel 1 be opened

        shadowOf(adapter).setBondedDevices(Collections.singleton(pad));
        BluetoothInstance bt = BluetoothInstance.getInstance();
        bt.autoConnectToSPP(app);
        start(GamesirService.class, shadowOf(app).getNextStartedService());
        await("discovery after the retries", adapter::isDiscovering);
        long attempts = ShadowLog.getLogsForTag("BluetoothDevice").stream().filter(l -> l.msg.contains("not enabled")).count();
        assertEquals("one attempt and six retries", 7, attempts);
        assertFalse(InputInterceptor.gamesirSppConnected);

        shadowOf(adapter).setEnabled(true);
        connectSppPad(pad);
        BluetoothSocket channel1 = bt.getBTConnector().getSocket();
        assertNotSame(byRecord, channel1);
        sppReport(shadowOf(channel1).getInputStreamFeeder(), 0xC4, 0, 128, 128, 128, 0, 0, 0, 0, 0);
        assertAxes(-1, 0, 0, 0, 0, 0, 0, 0);
    }

    @Test
    public void aDroppedSppPadIsRemoved() throws Exception {
        startGame();
        BluetoothDevice pad = pad("00:11:22:33:44:55", "Gamesir-G3s", BOND_BONDED);
        connectSppPad(pad);
        BluetoothSocket socket = pad.createRfcommSocketToServiceRecord(SPP);
        sppReport(shadowOf(socket).getInputStreamFeeder(), 0xC4, 128, 128, 128, 128, 0, 0, 0, 0, 0);
        assertEquals(1, axes.get(0).getGamepadIndex());

        // The link drops: the read waiting on it fails, and so does every read after.
        socket.getInputStream().close();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().equals(GamesirDataParser.class.getName()))) {
                t.interrupt();
            }
        }
        await("ACTION_SPP_DISCONNECTED", () -> !InputInterceptor.gamesirSppConnected);
        assertFalse(BluetoothInstance.getInstance().isConnected(pad.getAddress()));
        assertEquals("pad 1's index is free again", 1, GamesirIndex.getGamapadIndex(12345));
    }

    @Test
    public void aSplitReportIsReadWholeAndAPadWhoseStreamEndsIsDropped() throws Exception {
        startGame();
        BluetoothDevice pad = pad("00:11:22:33:44:55", "Gamesir-G3s", BOND_BONDED);
        connectSppPad(pad);
        OutputStream padOut = shadowOf(pad.createRfcommSocketToServiceRecord(SPP)).getInputStreamFeeder();
        sppReport(padOut, 0xC4, 128, 128, 128, 128, 0, 0, 0, 0, 0);
        int heard = axes.size();
        padOut.write(new byte[] {0, (byte) 0xC4, 0, (byte) 128, (byte) 128});
        padOut.flush();
        Thread.sleep(200);
        padOut.write(new byte[] {(byte) 128, (byte) 255, 0, 0, 0, 0, 0});
        padOut.flush();
        await("the report", () -> axes.size() > heard);
        Thread.sleep(200);
        idle();
        assertEquals(heard + 1, axes.size());
        assertAxes(-1, 0, 0, 0, 1, 0, 0, 0);

        padOut.close();
        await("ACTION_SPP_DISCONNECTED", () -> !InputInterceptor.gamesirSppConnected);
        assertFalse(BluetoothInstance.getInstance().isConnected(pad.getAddress()));
    }

    @Test
    public void aConnectorClosesOnlyItsOwnPadEvenBeforeItHasASocket() throws Exception {
        startGame();
        BluetoothInstance bt = BluetoothInstance.getInstance();
        BluetoothDevice one = pad("00:11:22:33:44:55", "Gamesir-G3s", BOND_BONDED);
        BluetoothDevice two = pad("00:11:22:33:44:66", "Gamesir-G3s", BOND_BONDED);
        connectSppPad(one);
        GamesirBTConnector first = bt.getBTConnector();
        sppReport(shadowOf(first.getSocket()).getInputStreamFeeder(), 0xC4, 128, 128, 128, 128, 0, 0, 0, 0, 0);
        ShadowBluetoothDevice.reset();  // Robolectric's devices share one socket until this
        connectSppPad(two);
        await("pad two", () -> bt.isConnected(two.getAddress()));
        OutputStream twoOut = shadowOf(two.createRfcommSocketToServiceRecord(SPP)).getInputStreamFeeder();
        sppReport(twoOut, 0xC4, 128, 128, 128, 128, 0, 0, 0, 0, 0);

        first.closeConnectionWithHost();
        assertFalse(bt.isConnected(one.getAddress()));
        sppReport(twoOut, 0xC4, 0, 128, 128, 128, 0, 0, 0, 0, 0);
        assertEquals(2, axes.get(axes.size() - 1).getGamepadIndex());
        assertEquals("pad 1's index is free again", 1, GamesirIndex.getGamapadIndex(12345));

        bt.putDeviceToConnectedDevice(one.getAddress());
        new GamesirBTConnector(new FoundDevice("Gamesir-G3s", one), SPP.toString(), app).closeConnectionWithHost();
        assertFalse(bt.isConnected(one.getAddress()));
    }

    private void assertAxes(float lx, float ly, float rz, float rrz, float l2, float r2, float hatX, float hatY) {
        AxisEvent a = axes.get(axes.size() - 1);
        float[] heard = {a.getLeft3DX(), a.getLeft3DY(), a.getRight3DZ(), a.getRight3DRZ(), a.getL2(), a.getR2(), a.getHatX(), a.getHatY()};
        assertEquals(Arrays.toString(new float[]{lx, ly, rz, rrz, l2, r2, hatX, hatY}), Arrays.toString(heard));
    }

    /** The key codes of the button events with this action, from event number {@code from} on. */
    private Set<Integer> keys(int action, int from) {
        Set<Integer> codes = new TreeSet<>();
        for (ButtonEvent e : buttons.subList(from, buttons.size())) {
            assertEquals(1, e.getGamepadIndex());
            if (e.getAction() == action) {
                codes.add(e.getKeyCode());
            }
        }
        return codes;
    }

    private static Set<Integer> set(Integer... codes) {
        Set<Integer> s = new TreeSet<>();
        Collections.addAll(s, codes);
        return s;
    }
}
