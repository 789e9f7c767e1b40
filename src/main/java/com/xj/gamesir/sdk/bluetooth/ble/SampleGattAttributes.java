/*
 * Maps the pad's GATT service and characteristic UUID strings to readable names. The map is filled
 * once in a static block and is never changed afterwards, so lookup only reads it.
 */
package com.xj.gamesir.sdk.bluetooth.ble;

import java.util.HashMap;

/**
 * The pad's GATT service and characteristics, in the lower-case form that UUID.toString() gives.
 * The values stand for the pad's own UUIDs, which can't be had here.
 */
public class SampleGattAttributes {

    public static final String GAMESIR_BLE_SERVICE_UUID_STR = "0000ff00-0000-1000-8000-00805f9b34fb";
    public static final String GAMESIR_BLE_CHARACTERISTICS_HANDLE_UUID_STR = "0000ff01-0000-1000-8000-00805f9b34fb";
    public static final String GAMESIR_BLE_CHARACTERISTICS_ENCODE_HANDLE_UUID_STR = "0000ff02-0000-1000-8000-00805f9b34fb";
    public static final String GAMESIR_BLE_CHARACTERISTICS_CONTROL_UUID_STR = "0000ff03-0000-1000-8000-00805f9b34fb";
    public static final String GAMESIR_BLE_CHARACTERISTICS_ENCODE_CONTROL_UUID_STR = "0000ff04-0000-1000-8000-00805f9b34fb";
    public static final String GAMESIR_BLE_CHARACTERISTICS_DEVICEINFO_UUID_STR = "0000ff05-0000-1000-8000-00805f9b34fb";

    /**
     * Keys are in lower-case UUID.toString() form. An upper-case string for the same UUID will not
     * match, and lookup falls back to the default.
     */
    private static HashMap<String, String> attributes = new HashMap<String, String>();

    static {
        attributes.put(GAMESIR_BLE_SERVICE_UUID_STR, "Gamesir Service");
        attributes.put(GAMESIR_BLE_CHARACTERISTICS_HANDLE_UUID_STR, "Handle");
        attributes.put(GAMESIR_BLE_CHARACTERISTICS_ENCODE_HANDLE_UUID_STR, "Encode Handle");
        attributes.put(GAMESIR_BLE_CHARACTERISTICS_CONTROL_UUID_STR, "Control");
        attributes.put(GAMESIR_BLE_CHARACTERISTICS_ENCODE_CONTROL_UUID_STR, "Encode Control");
        attributes.put(GAMESIR_BLE_CHARACTERISTICS_DEVICEINFO_UUID_STR, "Device Info");
    }

    /**
     * For example, passing GAMESIR_BLE_CHARACTERISTICS_HANDLE_UUID_STR gives "Handle", while any
     * string not in the map gives defaultName back as it is, including null if the caller passed
     * null.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
