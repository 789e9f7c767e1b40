/*
 * One callback per kind of Bluetooth event: discovery start, discovery finish and found devices;
 * bond success, bond failure and bond removal; and connect and disconnect over HID or over SPP.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Hears the Bluetooth events that BluetoothBroadcastReceiver hands on.
 */
public interface OnBluetoothListener {

    void onHidConnected(BluetoothDevice device);

    void onSPPConnected(BluetoothDevice device);

    void onHidDisConnected(BluetoothDevice device);

    void onSPPDisConnected(BluetoothDevice device);

    void onDeviceFound(BluetoothDevice device);

    void onSearchStart();

    void onSearchOver();

    void onUnBonded(BluetoothDevice device);

    /**
     * Fires when the bond state falls to none straight from bonding. onUnBonded is the one that
     * follows a bond that had been made.
     */
    void onBondedFaild(BluetoothDevice device);

    void onBondedSuccess(BluetoothDevice device);
}
