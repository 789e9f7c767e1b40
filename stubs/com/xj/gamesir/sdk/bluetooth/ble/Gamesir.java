/*
 * Stand-in for the pad maker's native cipher (Gamesir.setBTMac / Gamesir.decryJoyData), which
 * decrypts the pad's encrypted BLE packets and can't be had here. It keeps the pad's address it is
 * given, and a packet passes as it came.
 */
package com.xj.gamesir.sdk.bluetooth.ble;

public class Gamesir {

    private static byte[] btMac;

    public static void setBTMac(byte[] mac) {
        btMac = mac;
    }

    public static int[] decryJoyData(int[] data) {
        return data;
    }
}
