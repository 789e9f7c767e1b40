package com.xj.gamesir.sdk;

import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.InputDevice;

/**
 * Gives each device key (an input device id, an SPP stream's key, BLE's 100) a gamepad index from 1
 * to InputInterceptor.maxSupportGamepadNumber.
 */
public class GamesirIndex {

    private static SparseIntArray indices = new SparseIntArray();
    /** Whether a key was an input device when it took its index. */
    private static SparseBooleanArray inputDevices = new SparseBooleanArray();

    /**
     * Returns the key's index, or gives a new key the lowest free one, after input devices that are
     * gone gave theirs back. Returns 0 when every index is taken, and -1 for a key that
     * removeGamapadIndex freed.
     */
    public static synchronized int getGamapadIndex(int key) {
        // get returns 0 for an absent key. That is why indices start at 1 and 0 means "none".
        int index = indices.get(key);
        if (index != 0) {
            return index;
        }
        // The loop walks backward so that removeAt never shifts an entry not yet visited.
        for (int i = indices.size() - 1; i >= 0; i--) {
            // Only keys that were input devices are reclaimed. SPP and BLE keys have no
            // InputDevice, so they keep their index.
            if (inputDevices.get(indices.keyAt(i)) && InputDevice.getDevice(indices.keyAt(i)) == null) {
                indices.removeAt(i);
            }
        }
        for (index = 1; index <= InputInterceptor.maxSupportGamepadNumber; index++) {
            // This is the lowest unused number. With {7→1, 9→3} and a maximum of 4, a new key gets
            // 2.
            if (indices.indexOfValue(index) < 0) {
                indices.put(key, index);
                inputDevices.put(key, InputDevice.getDevice(key) != null);
                return index;
            }
        }
        return 0;
    }

    /** Frees the key's index for good: a late report of the key takes none. */
    public static synchronized void removeGamapadIndex(int key) {
        // Storing -1 instead of deleting the key makes get return a nonzero value, so no new index
        // is handed out. No index from 1 up equals -1, so the freed number can go to another key.
        indices.put(key, -1);
    }
}
