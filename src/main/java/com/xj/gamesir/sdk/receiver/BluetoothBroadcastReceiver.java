/*
 * onReceive reads the intent's action and its device extra, then calls one listener method per
 * action it knows; any other action is ignored. Bond changes are split by their new and previous
 * states. ACL link events are dropped while BluetoothInstance is connecting by SPP, and two custom
 * action strings report the SPP connection itself.
 */
package com.xj.gamesir.sdk.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.OnBluetoothListener;

/**
 * Hands the Bluetooth broadcasts on to an OnBluetoothListener. ACL connections count as the HID
 * connection's unless BluetoothInstance is connecting by SPP, whose own broadcasts tell of it.
 */
public class BluetoothBroadcastReceiver extends BroadcastReceiver {

    private OnBluetoothListener listener;

    public BluetoothBroadcastReceiver(OnBluetoothListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The discovery start and finish broadcasts carry no device, so device is null there;
        // those branches don't pass it on.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            listener.onDeviceFound(device);
        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            listener.onSearchStart();
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            listener.onSearchOver();
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            // With ERROR as the default, a missing extra matches none of the branches below, so
            // nothing is reported.
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            int previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
            // Bonded is reported whatever the previous state was. A change into the bonding state
            // itself is never reported.
            if (state == BluetoothDevice.BOND_BONDED) {
                listener.onBondedSuccess(device);
            } else if (state == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDING) {
                listener.onBondedFaild(device);
            } else if (state == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDED) {
                listener.onUnBonded(device);
            }
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            // While an SPP connection is being made, its ACL link is not a HID connection; the SPP
            // broadcasts below report it instead.
            if (!BluetoothInstance.getInstance().isConnSPP()) {
                listener.onHidConnected(device);
            }
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            if (!BluetoothInstance.getInstance().isConnSPP()) {
                listener.onHidDisConnected(device);
            }
        } else if ("ACTION_SPP_CONNECTED".equals(action)) {
            listener.onSPPConnected(device);
        } else if ("ACTION_SPP_DISCONNECTED".equals(action)) {
            listener.onSPPDisConnected(device);
        }
    }
}
