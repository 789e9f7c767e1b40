/*
 * Android service that starts a Bluetooth connection for the FoundDevice passed in its start
 * intent. On destroy it closes that connection if the shared connected flag is set. It cannot be
 * bound.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.xj.gamesir.sdk.FoundDevice;

public class GamesirService extends Service {
    public final static String TAG = "GamesirListener";
    private Context context;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        Log.d(TAG, "GamesirService -->onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "dis--> 2" + " --> " + "GamesirService -->onDestroy()");

        try {
            // The connected flag is static, so this checks whether any parser has started, not
            // this service's device in particular. Exceptions here are ignored, so destroy always
            // finishes.
            if (GamesirBTConnector.isConnected()) {
                BluetoothInstance.getInstance().getBTConnector().closeConnectionWithHost();
            }
        } catch (Exception e) {
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "GamesirService -->onStartCommand()" + " id = " + Thread.currentThread().getId());


        if (intent != null) {
            // A null intent, which a restart can deliver, starts no connection.
            BluetoothInstance.getInstance().connectToSpp(context, (FoundDevice) intent.getParcelableExtra("SPP_DEVICE"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
