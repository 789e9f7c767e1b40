/*
 * Opens a Bluetooth serial connection to a controller on an AsyncTask thread and retries when it
 * fails. doInBackground runs the connect routine. It opens a service-record socket, or a reflected
 * channel-1 RFCOMM socket if that fails. On success it starts a GamesirDataParser thread on the
 * socket's input stream, broadcasts ACTION_SPP_CONNECTED and records the device address in
 * BluetoothInstance. On failure it closes the socket and recurses until the retry limit.
 * closeConnectionWithHost stops the parser, closes the socket and broadcasts
 * ACTION_SPP_DISCONNECTED. The static connected flag is set true by the parser thread and false
 * here.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelUuid;

import com.xj.gamesir.sdk.FoundDevice;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Runs one connection attempt on a background thread. Each instance keeps its own socket and data
 * parser; the connected flag is static, shared by all instances.
 */
public class GamesirBTConnector extends AsyncTask<Void, Void, Void> {

    public static final int HIDP_CONTROL_CHANNEL = 0x0011;
    public static final int HIDP_INTERRUPT_CHANNEL = 0x0013;
    /**
     * Number of retries allowed after the first failure, so one run makes at most seven connect
     * attempts.
     */
    static final int maxRetryCount = 6;
    GamesirDataParser dataParser;
    public OutputStream outputStream1;
    /**
     * Resolved once, when the class loads. It is null if the method cannot be found, and then
     * createRfcommSocket or createInsecureRfcommSocket throws NoSuchMethodException instead of
     * invoking it.
     */
    private static final Method createInsecureRfcommSocketMethod =
            findMethod(BluetoothDevice.class, "createInsecureRfcommSocket",
                    new Class[]{Integer.TYPE});
    private static final Method createRfcommSocketMethod =
            findMethod(BluetoothDevice.class, "createRfcommSocket",
                    new Class[]{Integer.TYPE});
    /**
     * BluetoothSocket constructor found by reflection and shared by both LCAP factory methods. It
     * is null when the lookup failed, in which case those methods throw NoSuchMethodException.
     */
    private static final Constructor<?> lcapSocketConstructor =
            findConstructor(BluetoothSocket.class,
                    new Class[]{Integer.TYPE, Integer.TYPE, Boolean.TYPE, Boolean.TYPE,
                            BluetoothDevice.class, Integer.TYPE, ParcelUuid.class});
    /**
     * Failures in the current run. It goes back to 0 after a success and after the run gives up,
     * so a later run starts with the full retry budget.
     */
    int retryCount = 0;
    /**
     * Read only at the start of doInBackground, so setting it does not stop an attempt that is
     * already running.
     */
    private boolean attemptsTerminated = false;
    private FoundDevice foundDevice;
    private final BluetoothDevice bluetoothDevice;
    private BluetoothSocket socket;
    private UUID sppUuid;
    private static boolean connected = false;
    private Context context;

    public GamesirBTConnector(FoundDevice device, String uuidStr, Context context) {
        this.foundDevice = device;
        this.bluetoothDevice = device.getBluetoothDevice();
        this.sppUuid = UUID.fromString(uuidStr);
        this.context = context;
    }

    /**
     * Uses getDeclaredConstructor so a non-public constructor is also found, then makes it
     * accessible. Any exception, including a refused setAccessible, yields null rather than
     * propagating out of the static initializer.
     */
    private static Constructor<?> findConstructor(Class<?> clazz, Class<?>[] paramTypes) {
        Constructor<?> constructor = null;
        try {
            constructor = clazz.getDeclaredConstructor(paramTypes);
            if (!constructor.isAccessible()) {
                constructor.setAccessible(true);
            }
        } catch (Exception e) {
            constructor = null;
        }

        return constructor;
    }

    /**
     * getMethod finds only public methods, inherited ones included. Any lookup failure yields
     * null.
     */
    private static Method findMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes) {
        try {
            return clazz.getMethod(methodName, parameterTypes);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Clears the parser's driverStarted flag so its read loop exits once the current pass ends.
     * Before a connection has started a parser there is nothing to stop.
     */
    private void stopDriver() {
        if (dataParser != null) {
            dataParser.terminateStopDriver();
        }
    }

    private void startDriver() {
        if (dataParser != null) {
            dataParser.terminateStartDriver();
        }
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setConnected(Boolean state) {
        connected = state;
    }

    /**
     * Does nothing below API level ECLAIR_MR1. Any exception from socket creation, connect, parser
     * start or broadcast lands in the outer catch. Each failure adds one to retryCount and calls
     * this method again, so retries run nested on the same background thread.
     */
    protected void L2cap_spp_connect_process() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
                /* try a "normal, secure" connection */
                socket = bluetoothDevice.createRfcommSocketToServiceRecord(sppUuid);
                try {
                    socket.connect();
                } catch (Exception e) {
                    // fall back to RFCOMM channel 1
                    socket.close();
                    // The first socket is closed before the fallback so the two sockets are never
                    // open at the same time.
                    socket = createRfcommSocket(1);
                    socket.connect();
                }
                // Only the first connected device becomes BluetoothInstance's found device. Later
                // connections leave it unchanged.
                if (BluetoothInstance.getInstance().getFoundDevice() == null) {
                    BluetoothInstance.getInstance().setFoundDevice(foundDevice);
                }

                // Failures while starting the parser or sending broadcasts count as a connect
                // failure and trigger a retry.
                try {
                    // The parser gets its own thread because its loop blocks on reads for as long
                    // as the connection lives.
                    dataParser = new GamesirDataParser(foundDevice.getBluetoothDevice(), socket.getInputStream(), context);
                    Thread thread = new Thread(dataParser);
                    thread.start();

                    LogUtil.d(GamesirUtil.LOGTAG, "GamesirBTConnector SEND BroadcastReceiver ACTION_SPP_CONNECTED");
                    Intent sppConnectedIntent = new Intent();
                    sppConnectedIntent.setAction("ACTION_SPP_CONNECTED");
                    sppConnectedIntent.setPackage(context.getPackageName());
                    sppConnectedIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, foundDevice.getBluetoothDevice());
                    context.sendBroadcast(sppConnectedIntent);

                    // Registration happens after the broadcast, so a failure here still counts as
                    // a connect failure and triggers a retry.
                    BluetoothInstance.getInstance().putDeviceToConnectedDevice(foundDevice.getBluetoothDevice().getAddress());
                } catch (Exception e) {
                    throw e;
                }
                retryCount = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The socket may be null if creating it threw, and close may fail. Both cases are
            // ignored so the retry logic always runs.
            try {
                socket.close();
            } catch (Exception closeError) {
            }
            // Example: on the seventh failure retryCount becomes 7, which is more than 6. The else
            // branch then triggers discovery, provided no parser has marked the link connected,
            // and resets the counter.
            retryCount += 1;
            if (retryCount <= maxRetryCount) {
                LogUtil.e(GamesirUtil.LOGTAG, "retry --> " + retryCount + "  connect error  \t" + e.toString());
                L2cap_spp_connect_process();
            } else {
                if (!connected) {
                    BluetoothInstance.getInstance().forceDiscovery();
                }
                retryCount = 0;
            }
        }
    }

    /**
     * Safe to call before any socket exists. In that case the disconnect broadcast and the removal
     * still happen, with key 0.
     */
    public void closeConnectionWithHost() {
        int key = 0;
        stopDriver();
        try {
            // The input stream's hashCode is the key used when the device was registered, so it
            // must be read before close. With no socket yet, the key stays 0.
            if (socket != null) {
                key = socket.getInputStream().hashCode();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (socket != null) {
                // here we close the connection to host
                socket.close();
                setConnected(false);
            }
        } catch (IOException e) {
            LogUtil.e(GamesirUtil.LOGTAG, "closeConnectionWithHost " + e.toString());
        } finally {
            // Runs in finally, so listeners hear about the disconnect and the device is
            // unregistered even when close throws.
            LogUtil.e(GamesirUtil.LOGTAG, "GamesirBTConnector SEND BroadcastReceiver ACTION_SPP_DISCONNECTED");
            Intent sppDisconnectedIntent = new Intent();
            sppDisconnectedIntent.setAction("ACTION_SPP_DISCONNECTED");
            sppDisconnectedIntent.setPackage(context.getPackageName());
            sppDisconnectedIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, foundDevice.getBluetoothDevice());
            context.sendBroadcast(sppDisconnectedIntent);

            BluetoothInstance.getInstance().removeDeviceFromConnectedDevice(foundDevice.getBluetoothDevice().getAddress(), key);
        }
    }

    /**
     * Differs from createLCAPSocket only in passing false for both boolean constructor arguments.
     * The remaining arguments are fixed, apart from the device and channel.
     */
    public BluetoothSocket createInsecureLCAPSocket(int channel) throws Exception {
        if (lcapSocketConstructor == null) {
            throw new NoSuchMethodException("new BluetoothSocket");
        }
        try {
            return (BluetoothSocket) lcapSocketConstructor.newInstance(3, -1, false, false,
                    bluetoothDevice, channel, null);
        } catch (InvocationTargetException e) {
            // Rethrows the constructor's own Exception, for example an IOException, instead of the
            // reflection wrapper. Only a cause that is not an Exception stays wrapped.
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw e;
        }
    }

    /**
     * Calls the reflected createInsecureRfcommSocket on this device. Failures are unwrapped the
     * same way as in the LCAP methods.
     */
    public BluetoothSocket createInsecureRfcommSocket(int port) throws Exception {
        if (createInsecureRfcommSocketMethod == null) {
            throw new NoSuchMethodException("createInsecureRfcommSocket");
        }
        try {
            return (BluetoothSocket) createInsecureRfcommSocketMethod.invoke(bluetoothDevice, port);
        } catch (InvocationTargetException invocationTargetException) {
            if (invocationTargetException.getCause() instanceof Exception) {
                throw (Exception) invocationTargetException.getCause();
            }
            throw invocationTargetException;
        }
    }

    public BluetoothSocket createLCAPSocket(int channel) throws Exception {
        if (lcapSocketConstructor == null) {
            throw new NoSuchMethodException("new BluetoothSocket");
        }
        try {
            return (BluetoothSocket) lcapSocketConstructor.newInstance(3, -1, true, true,
                    bluetoothDevice, channel, null);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw e;
        }
    }

    /**
     * Used as the channel-1 fallback in the connect routine. A missing method surfaces there as a
     * connect failure and a retry.
     */
    public BluetoothSocket createRfcommSocket(int port) throws Exception {
        if (createRfcommSocketMethod == null) {
            throw new NoSuchMethodException("createRfcommSocket");
        }
        try {
            return (BluetoothSocket) createRfcommSocketMethod.invoke(bluetoothDevice, port);
        } catch (InvocationTargetException invocationTargetException) {
            if (invocationTargetException.getCause() instanceof Exception) {
                throw (Exception) invocationTargetException.getCause();
            }
            throw invocationTargetException;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (!attemptsTerminated) {
            L2cap_spp_connect_process();
        }
        return null;

    }

    public BluetoothSocket getSocket() {
        // busy-wait until a socket has been created
        while (socket == null) {

        }
        return socket;
    }

    /**
     * Example: the counter becomes 7. The next failure raises it to 8, which is more than 6, so
     * the nested retries stop and the give-up branch runs.
     */
    public void stopRetryConnect() {
        retryCount = maxRetryCount + 1;
    }

    public void terminateConnectionAttempts() {
        attemptsTerminated = true;
    }
}
