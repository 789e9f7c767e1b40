/*
 * A lazily created singleton holds the Bluetooth adapter and the connection state for game
 * controllers over three transports: BLE, SPP and HID. For BLE it scans for up to ten seconds for
 * a device whose name contains "gamesir" and stops the scan at the first match. It then binds
 * BluetoothBLeService and connects to the matched address once the service arrives. For SPP and
 * HID it walks the bonded devices, keeps those that pass GamesirUtil.checkHidDeviceName, and hands
 * each one to GamesirService or HidConncetUtil. Classic discovery is restarted when SPP started
 * nothing, and always after HID. connectedDevices records the MAC addresses that the SPP path
 * treats as already connected.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.xj.gamesir.sdk.FoundDevice;
import com.xj.gamesir.sdk.GamesirIndex;
import com.xj.gamesir.sdk.bluetooth.ble.BluetoothBLeService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothInstance {
    /**
     * Created on the first getInstance call, so all connection state below is shared by every
     * caller.
     */
    private static BluetoothInstance instance;
    /**
     * Resolved once at class load and null on hardware without Bluetooth; doesBluetoothExist looks
     * it up again when it is null.
     */
    private static BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Return codes of discover, startDiscovery and forceDiscovery: 0 means no adapter, 1 means a
     * discovery is already running and no restart was asked, 2 means a fresh start, and 3 means a
     * running discovery was cancelled and started again.
     */
    public static final int DISCOVERY_ADAPTER_NULL = 0;
    public static final int DISCOVERY_ALREADY_ONGOING = 1;
    public static final int DISCOVERY_STARTED = 2;
    public static final int DISCOVERY_RESTARTED = 3;
    /**
     * Read only in the private constructor, so it takes effect only if set before the first
     * getInstance call.
     */
    public static boolean forceOpenBluetooth = false;
    private GamesirBTConnector btConnector;
    private FoundDevice foundDevice;

    /**
     * Keys are MAC addresses and the value "1" is only a marker, because isConnected tests for a
     * non-null entry.
     */
    private HashMap<String, String> connectedDevices = new HashMap<>();

    // BLE 连接方式的相关操作
    private BluetoothBLeService bleService;
    private static final long SCAN_PERIOD_MS = 1 * 10 * 1000; // 10秒
    private boolean scanning;
    /**
     * The callback of the most recently started scan; scanLeDevice(c, false) passes it to
     * stopLeScan.
     */
    private BluetoothAdapter.LeScanCallback scanCallback;
    private boolean bleBound = false;
    /**
     * Set by the scan callback before bindService, because onServiceConnected reads it to know
     * which device to connect.
     */
    private String connectAddress;
    /**
     * Set by autoConnectToBLE and disConnectBLE but not by scanLeDevice, so a match binds the
     * service with the context of the latest of those two calls.
     */
    private Context context;

    /**
     * BLE 的连接相关方法
     * @param c
     */
    public void autoConnectToBLE(Context c) {
        // Any exception here is only logged, so a caller gets no signal that the BLE connect did
        // not start.
        try {
            context = c;
            LogUtil.d(GamesirUtil.LOGTAG, "autoConnectToBLE  --- START");
            // Without BLE hardware no scan starts; the toast is posted to the main looper so this
            // method can run on a thread without a looper.
            if (!c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                new Handler(c.getMainLooper()).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Toast.makeText(context.getApplicationContext(),
                                    "该设备不支持GCM", Toast.LENGTH_SHORT).show();

                        } catch (Exception e) {

                        }
                    }
                }, 0);
            } else {
                scanLeDevice(c, true);
            }
        } catch (Exception e) {
            LogUtil.e(GamesirUtil.LOGTAG, "autoConnectToBLE  --- START exception " + e.getMessage());
        }
    }

    public void disConnectBLE(Context c) {
            context = c;
            LogUtil.d(GamesirUtil.LOGTAG, "----disBleConnect  " );
            // bleService is set only after the service binds following a BLE match. Before that,
            // or after onServiceDisconnected, there is nothing to disconnect.
            if (bleService != null) {
                bleService.disconnect();
            }
    }

    public void Alert() {
        if (bleService != null) {
            bleService.Alert();
        }
    }

    @SuppressLint("NewApi")
    public void scanLeDevice(final Context c, boolean enable) {
        // Only logs a reminder about location services on Android 6 and later; nothing is checked
        // or enforced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LogUtil.e(GamesirUtil.LOGTAG, "对于少部分手机，为了能找到手柄，要打开位置信息服务");
        }
        // Below API 18 this method does nothing at all, since LeScanCallback and startLeScan start
        // at that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            // A new callback is created on every call. The one a scan starts is kept, so that a
            // call with enable=false stops that scan.
            final BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {

                    LogUtil.d(GamesirUtil.LOGTAG, "find device " + device.getName() + " " + device.getAddress());
                    // Match rule: non-empty address and name, and a name that contains "gamesir"
                    // in any letter case, so a device named "GameSir-X1" matches.
                    if (!TextUtils.isEmpty(device.getAddress()) && !TextUtils.isEmpty(device.getName()) && device.getName().toLowerCase().contains("gamesir")) {
                        // Stopping with this callback ends the scan at the first match; the
                        // ten-second timer still fires later and sends a second stop broadcast.
                        BluetoothInstance.getInstance().adapter.stopLeScan(this);
                        connectAddress = device.getAddress();
                        // With no bound service, the connect is deferred to onServiceConnected;
                        // once bound, later matches connect directly.
                        if (bleService == null) {
                            Intent gattServiceIntent = new Intent(context, BluetoothBLeService.class);
                            context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                        } else {
                            if (connectAddress != null) {
                                LogUtil.d(GamesirUtil.LOGTAG, "call connect " + device.getName() + " " + device.getAddress());
                                bleService.connect(connectAddress);
                            }
                        }
                    }
                }
            };

            // 是否为扫描模式
            if (enable) {
                // 扫描模式，如果超过规定的时间，则结束扫描
                final Timer scanTimer = new Timer();
                // The one-shot task cancels its own Timer first so the timer thread ends; it runs
                // even if a match already stopped the scan.
                scanTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        scanTimer.cancel();
                        try {
                            scanning = false;
                            LogUtil.d(GamesirUtil.LOGTAG, "autoConnectToBLE --- stopLeScan");
                            BluetoothInstance.getInstance().adapter.stopLeScan(callback);
                            Intent intent = new Intent("ACTION_BLE_SCAN_STOP");
                            c.sendBroadcast(intent);
                        } catch (Exception e) {
                            LogUtil.e(GamesirUtil.LOGTAG, "autoConnectToBLE  --- stopLeScan, " + e.toString());
                        }
                    }
                }, SCAN_PERIOD_MS);
                // scanCallback is replaced before the scan starts, so a later stop call targets
                // this scan; an earlier overlapping scan ends only by its own timer.
                scanning = true;
                scanCallback = callback;
                LogUtil.d(GamesirUtil.LOGTAG, "autoConnectToBLE  --- startLeScan");
                adapter.startLeScan(callback);
                // Start and stop are announced as plain broadcasts with no extras, so receivers
                // must match these action names exactly.
                Intent intent = new Intent("ACTION_BLE_SCAN_START");
                c.sendBroadcast(intent);
            } else {
                // 停止模式，结束扫描
                scanning = false;
                // Uses the stored callback, not the new one built above, because the running scan
                // was registered with the stored one.
                adapter.stopLeScan(scanCallback);
                Intent intent = new Intent("ACTION_BLE_SCAN_STOP");
                c.sendBroadcast(intent);
            }
        }
    }

    // BleService链接
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            LogUtil.d(GamesirUtil.LOGTAG, "autoConnectToBLE  --- onServiceConnected");
            // The cast to LocalBinder works only when the service runs in the same process as the
            // caller.
            bleService = ((BluetoothBLeService.LocalBinder) service).getService();
            if (!bleService.initialize()) {

            }
            // 自动连接设备
            bleService.connect(connectAddress);
            bleBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the next scan match bind the service again instead of
            // calling connect on a lost service.
            bleService = null;
            bleBound = false;
        }
    };

    /**
     * Consulted only by powerOff(true): while true and the adapter is off, a graceful power-off
     * turns Bluetooth on and returns false.
     */
    private boolean enableOnRequest = false;
    /**
     * True after autoConnectToSPP and false after autoConnectToHID, so it tells which classic mode
     * was started last.
     */
    private boolean connSPP = false;

    public boolean isConnSPP() {
        return connSPP;
    }

    public void setConnSPP(boolean connSPP) {
        this.connSPP = connSPP;
    }

    /**
     * SPP 的连接
     * @param c 上下文参数
     */
    public void autoConnectToSPP(Context c) {
        setConnSPP(true);
        LogUtil.d(GamesirUtil.LOGTAG, "1--> connectToSPPFromPairedDevices");
        Set<BluetoothDevice> pairedDevices = getBondedDevices();
        // Records whether any bonded controller was handed to the service; if none was, discovery
        // is restarted so that unbonded controllers can be found.
        boolean started = false;
        if (pairedDevices.size() > 0) {
            LogUtil.d(GamesirUtil.LOGTAG, "pairedDevices.size() = "
                    + pairedDevices.size());
            for (BluetoothDevice iter : pairedDevices) {
                if (GamesirUtil.checkHidDeviceName(iter.getName())) {
                    FoundDevice device = new FoundDevice(iter.getName(), iter);
                    // Skips controllers whose MAC is already in connectedDevices, so calling this
                    // again does not start a second SPP session for the same device.
                    if (!BluetoothInstance.getInstance().isConnected(iter.getAddress())) {
                        LogUtil.d(GamesirUtil.LOGTAG, "2--> connectToSPPFromPairedDevices--> startServiceConnectToSPP");
                        // Each eligible controller triggers its own startService call, with that
                        // device carried in the Intent.
                        startServiceConnectToSPP(c, device);
                        started = true;
                    } else {
                        LogUtil.e(GamesirUtil.LOGTAG, iter.getAddress() + "  has connected");
                    }
                }
            }
            if (!started) {
                forceDiscovery();
            }
        }else{
            LogUtil.d(GamesirUtil.LOGTAG, "pairedDevices.size()< =0----forceDiscovery");
            forceDiscovery();
        }

    }

    public void disConnectSPP(Context c) {
        LogUtil.d(GamesirUtil.LOGTAG, "dis--> 1 --> disConnectSPP");
            // Stops the whole service; nothing here disconnects a single device.
            c.stopService(new Intent(c, GamesirService.class));
    }

    /**
     * HID 的连接
     * @param c 上下文参数
     */
    public void autoConnectToHID(Context c) {
        setConnSPP(false);
        LogUtil.d(GamesirUtil.LOGTAG, "connectToHIDFromPairedDevices  --- START");
        Set<BluetoothDevice> pairedDevices = getBondedDevices();
        if (pairedDevices.size() > 0) {
            LogUtil.d(GamesirUtil.LOGTAG, "pairedDevices.size() = " + pairedDevices.size());
            for (BluetoothDevice iter : pairedDevices) {
                if (GamesirUtil.checkHidDeviceName(iter.getName())) {
                    final FoundDevice device = new FoundDevice(iter.getName(), iter);
                    LogUtil.d(GamesirUtil.LOGTAG, "connectToHIDFromPairedDevices-->connectToHID");
                    // Unlike the SPP path, there is no connectedDevices check, so every bonded
                    // controller is asked to connect again.
                    connectToHid(c, device);
                }
            }
            // Discovery is restarted even when bonded controllers were found and asked to connect.
            forceDiscovery();
        }else{
            LogUtil.d(GamesirUtil.LOGTAG, "pairedDevices.size()< =0----forceDiscovery");
            forceDiscovery();
        }
    }

    public void disConnectHID(Context c) {
        final HidConncetUtil hid = new HidConncetUtil(c.getApplicationContext());
        // The disconnect happens in the listener, when HidConncetUtil reports its connected list,
        // which can be after this method has returned.
        hid.getHidConncetList(new HidConncetUtil.GetHidConncetListListener() {

            @Override
            public void getSuccess(ArrayList<BluetoothDevice> devices) {
                for (BluetoothDevice iter : devices) {
                    if (GamesirUtil.checkHidDeviceName(iter.getName())){
                        hid.disconnect(iter);
                    }
                }
            }
        });
    }

    /**
     * @param context 上下文参数
     * @param device  搜索到的蓝牙设备
     */
    public void startServiceConnectToSPP(Context context,
                                          FoundDevice device) {
        Intent intent = new Intent(context, GamesirService.class);
        // putExtra compiles only for a Parcelable or Serializable value, so FoundDevice travels to
        // GamesirService under the key "SPP_DEVICE".
        intent.putExtra("SPP_DEVICE", device);
        context.startService(intent);
    }


    public void connectToHid(Context context, FoundDevice device) {
        new HidConncetUtil(context.getApplicationContext()).connect(device.getBluetoothDevice());
    }

    public void connectToSpp(Context context, FoundDevice device) {
        LogUtil.d(GamesirUtil.LOGTAG, "BluetoothInstance -->connectToSpp() id = " + Thread.currentThread().getId());
        // This UUID is the standard Serial Port Profile UUID.
        GamesirBTConnector conn = new GamesirBTConnector(device, "00001101-0000-1000-8000-00805f9b34fb", context);
        // Stored on the singleton before execute so that forceDiscovery can call stopRetryConnect
        // on this connector.
        getInstance().setBTConnector(conn);
        conn.execute();
    }

    private BluetoothInstance() {
        if (forceOpenBluetooth)
            ensureBluetoothOn();
    }

    /**
     * The first call runs the constructor, which turns Bluetooth on only when forceOpenBluetooth
     * is already true.
     */
    public static BluetoothInstance getInstance() {
        if (instance == null) {
            instance = new BluetoothInstance();
            return instance;
        } else {
            return instance;
        }
    }

    public FoundDevice getFoundDevice() {
        return foundDevice;
    }

    public void setFoundDevice(FoundDevice firstFoundDevice) {
        this.foundDevice = firstFoundDevice;
    }

    public GamesirBTConnector getBTConnector() {
        return btConnector;
    }

    public void setBTConnector(GamesirBTConnector btConnector) {
        this.btConnector = btConnector;
    }

    /**
     * get bluetooth name
     *
     * @return
     */
    public String getDeviceName() {
        return adapter.getName();
    }

    /**
     * get bluetooth MAC address
     *
     * @return
     */
    public String getDeviceAddress() {
        return adapter.getAddress();
    }

    public void setDeviceName(String name) {
        adapter.setName(name);
    }

    /**
     *
     * @return true已开启，false未开启
     */
    private boolean ensureBluetoothOn() {
        // Short-circuits, so initBluetooth, which may call adapter.enable, runs only when
        // Bluetooth is off or the adapter is null.
        return isOn() || initBluetooth();
    }

    /**
     * 打开蓝牙
     *
     * @return
     */
    public boolean initBluetooth() {
        // adapter.enable() only asks the system to turn Bluetooth on; true means the request was
        // accepted, not that the radio is on yet.
        return doesBluetoothExist() && (adapter.isEnabled() || adapter.enable());
    }

    /**
     * 判断是否有蓝牙部件
     *
     * @return
     */
    public boolean doesBluetoothExist() {
        // Looks the adapter up again so that a null from class load can be replaced later.
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        return adapter != null;
    }

    /**
     * 判断是否开启
     *
     * @return
     */
    public boolean isOn() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * 关闭
     *
     * @return
     */
    public boolean turnOffBluetooth() {
        return powerOff(false);
    }

    /**
     * A null adapter reports true without any action. In graceful mode with enableOnRequest set
     * and the adapter off, it turns the adapter on and returns false. In non-graceful mode a
     * running discovery is cancelled before disable; for example, turnOffBluetooth during
     * discovery cancels it and then returns disable's result.
     */
    private boolean powerOff(boolean gracefully) {
        if (adapter == null) {
            return true;
        } else if (gracefully && enableOnRequest && !adapter.isEnabled()) {
            adapter.enable();
            return false;
        } else if (!gracefully && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        return adapter.disable();
    }

    public boolean isDiscovering() {
        return adapter.isDiscovering();
    }

    /**
     * Trace: discovering with restart false returns 1; discovering with restart true cancels,
     * starts and returns 3; idle starts and returns 2. The result of startDiscovery itself is not
     * reported.
     */
    private int discover(boolean restart) {
        if (adapter == null) {
            return DISCOVERY_ADAPTER_NULL;
        } else if (adapter.isDiscovering() && !restart) {
            return DISCOVERY_ALREADY_ONGOING;
        } else {
            boolean restarted = false;
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
                restarted = true;
            }
            adapter.startDiscovery();
            return restarted ? DISCOVERY_RESTARTED : DISCOVERY_STARTED;
        }
    }

    /**
     * Reads two hex digits at every third character, skipping the separator, for at most six
     * bytes; for example "00:11:22:33:44:55" yields 0x00 through 0x55, and digits above 7F become
     * negative bytes.
     */
    private byte[] macToBytes(String macAddress) {
        byte[] mac = new byte[6];
        int len = macAddress.length();
        for (int i = 0, j = 0; i < len && j < mac.length; i += 3, j++) {
            mac[j] = (byte) Integer.parseInt(macAddress.substring(i, i + 1)
                    + macAddress.substring(i + 1, i + 2), 16);
        }
        return mac;
    }

    public BluetoothDevice getDeviceByMAC(String devMac) {
        return adapter.getRemoteDevice(devMac);
    }

    public int startDiscovery() {
        return discover(false);
    }

    public boolean stopDiscovery() {
        // Called for its side effect of reloading a null adapter before cancelDiscovery.
        doesBluetoothExist();
        return adapter.cancelDiscovery();
    }

    public boolean turnOffBluetoothGracefully() {
        return powerOff(true);
    }

    public int forceDiscovery() {
        // Stops the current SPP connector from retrying before discovery is restarted.
        if (getBTConnector() != null) {
            getBTConnector().stopRetryConnect();
        }
        return discover(true);
    }

    public boolean isConnected(String remote) {
        return connectedDevices.get(remote) != null;
    }

    public void putDeviceToConnectedDevice(String macAddress) {
        LogUtil.d(GamesirUtil.LOGTAG, "4--> putDeviceToConnectedDevice put macAddress " + macAddress);
        // A duplicate put is ignored and the marker value stays "1".
        if (connectedDevices.get(macAddress) == null) {
            connectedDevices.put(macAddress, "1");
            LogUtil.d(GamesirUtil.LOGTAG, "4--> putDeviceToConnectedDevice put macAddress " + macAddress + " ok");
        }
    }

    public void removeDeviceFromConnectedDevice(String macAddress, int hashCode) {
        LogUtil.d(GamesirUtil.LOGTAG, "dis--> 4 --> removeDeviceFromConnectedDevice  mac = " + macAddress + "  hashCode = " + hashCode);
        if (connectedDevices.get(macAddress) != null) {
            LogUtil.d(GamesirUtil.LOGTAG, "dis--> 4 --> removeDeviceFromConnectedDevice  mac = " + macAddress + "  hashCode = " + hashCode + " OK");
            connectedDevices.remove(macAddress);
        }
        // The gamepad index for hashCode is released even when the MAC was not in the map.
        GamesirIndex.removeGamapadIndex(hashCode);
    }

    public Set<BluetoothDevice> getBondedDevices() {
        return adapter.getBondedDevices();
    }
}
