package com.xj.gamesir.sdk.bluetooth;

import static android.bluetooth.BluetoothDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;

import com.xj.gamesir.sdk.GamesirIndex;
import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.model.GamesirButton;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;

/** G4, G5, G6 and G12 as a game reaches them. */
public class BluetoothConnectionTest extends PadTestBase {

    @Test
    public void sppPadReportsBecomeEventsUntilDisconnected() throws Exception {
        startGame();
        BluetoothDevice pad = pad("00:11:22:33:44:55", "Gamesir-G3s", BOND_BONDED);
        ServiceController<GamesirService> service = connectSppPad(pad, pad("00:11:22:33:44:66", "Headset", BOND_BONDED));
        assertNull("only the Gamesir pad", shadowOf(app).getNextStartedService());
        BluetoothInstance bt = BluetoothInstance.getInstance();
        assertTrue(bt.isConnected(pad.getAddress()));

        OutputStream padOut = shadowOf(pad.createRfcommSocketToServiceRecord(SPP)).getInputStreamFeeder();
        sppReport(padOut, 0xC4, 128, 128, 128, 128, 0, 0, 0, 0, 0);
        sppReport(padOut, 0xC4, 0, 128, 128, 128, 0, 0, 0x01, 0, 0);
        assertEquals("down " + GamesirButton.BUTTON_A.value() + "@1", heardButtons());
        assertEquals(-1f, axes.get(1).getLeft3DX(), 0);
        assertEquals(1, axes.get(1).getGamepadIndex());

        bt.disConnectSPP(app);
        assertEquals(GamesirService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        destroy(service);
        await("SPP disconnection", () -> !InputInterceptor.gamesirSppConnected);
        assertFalse(bt.isConnected(pad.getAddress()));
        assertEquals("pad 1's index is free again", 1, GamesirIndex.getGamapadIndex(12345));
    }

    @Test
    public void hidPadsConnectThroughTheProfileAndFoundOnesArePaired() {
        startGame();
        BluetoothDevice bonded = pad("00:11:22:33:44:01", "Gamesir-G3s", BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(bonded, pad("00:11:22:33:44:02", "Headset", BOND_BONDED))));
        BluetoothInstance bt = BluetoothInstance.getInstance();

        bt.autoConnectToHID(app);
        assertEquals(Arrays.asList(bonded), hid.connected);
        assertTrue("discovery looks for more pads", adapter.isDiscovering());

        BluetoothDevice found = pad("00:11:22:33:44:03", "Gamesir-G3s", BOND_NONE);
        shadowOf(found).setCreatedBond(true);
        app.sendBroadcast(new Intent(ACTION_FOUND).putExtra(EXTRA_DEVICE, found));
        idle();
        assertEquals("paired", BOND_BONDED, found.getBondState());
        app.sendBroadcast(new Intent(ACTION_BOND_STATE_CHANGED).putExtra(EXTRA_DEVICE, found)
                .putExtra(EXTRA_BOND_STATE, BOND_BONDED).putExtra(EXTRA_PREVIOUS_BOND_STATE, BOND_BONDING));
        idle();
        assertEquals(Arrays.asList(bonded, found), hid.connected);

        bt.disConnectHID(app);
        assertTrue(hid.connected.isEmpty());
    }

    @Test
    public void blePadIsFoundConnectedReadAndVibrated() {
        startGame();
        BluetoothInstance bt = BluetoothInstance.getInstance();
        bt.disConnectBLE(app);  // no BLE pad yet: nothing to do
        bt.Alert();
        bt.autoConnectToBLE(app);
        bt.scanLeDevice(app, false);
        assertTrue("the scan is stopped", shadowOf(adapter).getLeScanCallbacks().isEmpty());
        BluetoothGatt gatt = connectBlePad(pad("00:11:22:33:44:77", "Gamesir-G3s", BOND_NONE));
        assertTrue("scan stopped", shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertTrue(shadowOf(gatt).isConnected());
        assertTrue(InputInterceptor.gamesirBLEConnected);
        await("vibration on connect", () -> vibrations() == 1);

        blePacket(gatt, 0xa1, 0, 128, 128, 128, 128, 0, 0, 0, 0, 0);
        blePacket(gatt, 0xa1, 0, 128, 0, 128, 128, 0, 0, 0x02, 0, 0);
        assertEquals("down " + GamesirButton.BUTTON_B.value() + "@1", heardButtons());
        assertEquals(-1f, axes.get(1).getLeft3DY(), 0);
        assertEquals(1, axes.get(1).getGamepadIndex());

        assertTrue("initialised again", bleService.get().initialize());
        BluetoothInstance.getInstance().Alert();
        await("vibration on Alert", () -> vibrations() == 2);
        assertArrayEquals(Constants.VIBRATION_DATA, shadowOf(gatt).getLatestWrittenBytes());

        BluetoothInstance.getInstance().disConnectBLE(app);
        idle();
        assertFalse(InputInterceptor.gamesirBLEConnected);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void adapterDoesWhatIsAsked() throws Exception {
        setStatic(BluetoothInstance.class, "adapter", null);
        shadowOf(adapter).setEnabled(false);
        BluetoothInstance bt = BluetoothInstance.getInstance();
        assertFalse(bt.isOn());
        assertTrue("the adapter is looked up again and switched on", bt.initBluetooth());
        assertTrue(bt.isOn());

        bt.setDeviceName("Player one");
        assertEquals("Player one", adapter.getName());
        assertEquals("Player one", bt.getDeviceName());
        shadowOf(adapter).setAddress("AA:BB:CC:DD:EE:FF");
        assertEquals("AA:BB:CC:DD:EE:FF", bt.getDeviceAddress());
        assertSame(adapter.getRemoteDevice("00:11:22:33:44:55"), bt.getDeviceByMAC("00:11:22:33:44:55"));

        assertEquals(BluetoothInstance.DISCOVERY_STARTED, bt.startDiscovery());
        assertTrue(adapter.isDiscovering());
        assertEquals(BluetoothInstance.DISCOVERY_ALREADY_ONGOING, bt.startDiscovery());
        assertEquals(BluetoothInstance.DISCOVERY_RESTARTED, bt.forceDiscovery());
        assertTrue(adapter.isDiscovering());
        assertTrue(bt.stopDiscovery());
        assertFalse(adapter.isDiscovering());
        assertEquals(BluetoothInstance.DISCOVERY_STARTED, bt.forceDiscovery());

        assertTrue(bt.turnOffBluetooth());
        assertFalse(bt.isOn());
        assertFalse("discovery is cancelled first", adapter.isDiscovering());
        bt.initBluetooth();
        assertTrue(bt.turnOffBluetoothGracefully());
        assertFalse(bt.isOn());
    }
}
