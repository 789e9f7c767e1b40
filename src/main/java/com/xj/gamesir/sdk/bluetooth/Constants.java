package com.xj.gamesir.sdk.bluetooth;

/**
 * Commands sent to the pad. The value stands for the pad's own command, which can't be had here.
 */
public class Constants {

    /**
     * Written to the BLE control characteristic to make the pad vibrate.
     */
    public static final byte[] VIBRATION_DATA = {0x05, 0x01};
}
