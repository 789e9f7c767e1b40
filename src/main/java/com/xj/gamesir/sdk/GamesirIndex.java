package com.xj.gamesir.sdk;

import android.util.SparseIntArray;

/**
 * Gives each device key (an input device id, an SPP stream's key, BLE's 100) a gamepad index from 1
 * to InputInterceptor.maxSupportGamepadNumber.
 */
public class GamesirIndex {

    private static SparseIntArray indices = new SparseIntArray();

    /**
     * Returns the key's index, or gives a new key the lowest free one. Returns 0 when every index is
     * taken.
     */
    public static synchronized int getGamapadIndex(int key) {
        int index = indices.get(key);
        if (index > 0) {
            return index;
        }
        for (index = 1; index <= InputInterceptor.maxSupportGamepadNumber; index++) {
            if (indices.indexOfValue(index) < 0) {
                indices.put(key, index);
                return index;
            }
        }
        return 0;
    }

    public static synchronized void removeGamapadIndex(int key) {
        indices.delete(key);
    }
}
