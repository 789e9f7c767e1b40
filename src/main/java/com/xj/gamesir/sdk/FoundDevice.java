/*
 * Pairs a display name with a BluetoothDevice and makes the pair Parcelable. writeToParcel writes
 * the name and then the device, and CREATOR reads them back in that same order.
 */
package com.xj.gamesir.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Bluetooth device found for a connection. It travels to GamesirService in an Intent.
 */
public class FoundDevice implements Parcelable {

    private String name;
    private BluetoothDevice bluetoothDevice;

    public FoundDevice(String name, BluetoothDevice bluetoothDevice) {
        this.name = name;
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    @Override
    public int describeContents() {
        // Nothing here holds a file descriptor, so there are no special content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel; swapping one side without
        // the other would misread the parcel.
        dest.writeString(name);
        dest.writeParcelable(bluetoothDevice, flags);
    }

    public static final Creator<FoundDevice> CREATOR = new Creator<FoundDevice>() {
        @Override
        public FoundDevice createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the string is read before the device,
            // matching the order writeToParcel used.
            return new FoundDevice(source.readString(),
                    (BluetoothDevice) source.readParcelable(BluetoothDevice.class.getClassLoader()));
        }

        @Override
        public FoundDevice[] newArray(int size) {
            return new FoundDevice[size];
        }
    };
}
