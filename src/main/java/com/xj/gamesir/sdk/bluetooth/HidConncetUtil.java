/*
 * Each HID action goes through getHidProfile, which asks the default adapter for a HID_HOST proxy.
 * The answer comes back asynchronously: the listener runs once the proxy connects, does its work
 * and then closes the proxy. connect and disconnect look up the method of that name on the proxy's
 * class and invoke it reflectively, logging either the boolean result or the exception. Pairing
 * calls createBond directly, and the list of connected devices is handed to a callback rather than
 * returned.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;

/**
 * Connects and disconnects pads through the system's HID host profile, which is reached through
 * BluetoothAdapter.getProfileProxy. Its connect and disconnect are hidden, so they are called by
 * name.
 */
public class HidConncetUtil {

    private Context context;
    /**
     * Null on a device with no Bluetooth; getHidProfile then does nothing, so no listener or
     * callback ever fires.
     */
    private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    public interface GetHidConncetListListener {
        void getSuccess(ArrayList<BluetoothDevice> devices);
    }

    public HidConncetUtil(Context context) {
        this.context = context;
    }

    public void connect(BluetoothDevice device) {
        callProfile("connect", device);
    }

    public void disconnect(BluetoothDevice device) {
        callProfile("disconnect", device);
    }

    public void pair(BluetoothDevice device) {
        device.createBond();
    }

    /**
     * The result arrives later on the callback. The list is copied before the proxy is closed, so
     * it stays usable afterwards.
     */
    public void getHidConncetList(final GetHidConncetListListener listener) {
        getHidProfile(new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                listener.getSuccess(new ArrayList<BluetoothDevice>(proxy.getConnectedDevices()));
                adapter.closeProfileProxy(profile, proxy);
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        });
    }

    private void callProfile(final String method, final BluetoothDevice device) {
        getHidProfile(new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                try {
                    // Any failure here, including a missing method, a failed invocation or a null
                    // result from the Boolean unboxing, is caught and only logged, so the caller
                    // never learns of it.
                    boolean done = (Boolean) proxy.getClass().getMethod(method, BluetoothDevice.class).invoke(proxy, device);
                    LogUtil.d(GamesirUtil.LOGTAG, "HID " + method + " " + device.getName() + " = " + done);
                } catch (Exception e) {
                    LogUtil.e(GamesirUtil.LOGTAG, "HID " + method + " " + e.toString());
                }
                // Closing here runs after both success and failure, so each call opens and
                // releases its own proxy.
                adapter.closeProfileProxy(profile, proxy);
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        });
    }

    private void getHidProfile(BluetoothProfile.ServiceListener listener) {
        if (adapter != null) {
            // Returns at once; the listener is called later, when the profile service binds.
            adapter.getProfileProxy(context, listener, BluetoothProfile.HID_HOST);
        }
    }
}
