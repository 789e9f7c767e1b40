/*
 * Routes an app's gamepad key and motion events to an IGameSirEventListener, deciding for each
 * event whether to forward it and what to return as "consumed", and handles Bluetooth pairing and
 * connection callbacks for a floating connection window. A mode read from the "gamesir_config"
 * preferences, and refreshed by a background server request, picks the filtering: forward
 * everything, consume without forwarding, or forward only devices matched by name or by vendor and
 * product id, with each device's result cached by device id. Button presses are kept as
 * per-gamepad bit masks, so registered button combinations raise composite events next to the
 * plain button events. The host calls onResume to register two broadcast receivers and bind
 * FloatWindowService, routes its input through the dispatch methods, and calls OnDestory to
 * unregister, unbind and disconnect. Connection callbacks update MyWindowManager's static state
 * and post usage reports from new threads.
 */
package com.xj.gamesir.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.DeviceInfo;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.HidConncetUtil;
import com.xj.gamesir.sdk.bluetooth.InputInfoUtils;
import com.xj.gamesir.sdk.bluetooth.LogUtil;
import com.xj.gamesir.sdk.bluetooth.OnBluetoothListener;
import com.xj.gamesir.sdk.floatwindow.FloatWindowConfig;
import com.xj.gamesir.sdk.floatwindow.FloatWindowService;
import com.xj.gamesir.sdk.floatwindow.HttpUtil;
import com.xj.gamesir.sdk.floatwindow.IconLocation;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;
import com.xj.gamesir.sdk.model.GamePadIndex;
import com.xj.gamesir.sdk.model.GamesirButton;
import com.xj.gamesir.sdk.receiver.BluetoothBroadcastReceiver;
import com.xj.gamesir.sdk.receiver.CodeReceiverHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class InputInterceptor implements OnBluetoothListener {
	/**
	 * Held as passed in and used for the receivers, the preferences and the service binding; only
	 * HidConncetUtil is given the application context instead.
	 */
	protected Context mContext;
    private HidConncetUtil hidConnectUtil;
    private CodeReceiverHelper codeReceiverHelper;
    private BluetoothBroadcastReceiver bluetoothReceiver;
    private IntentFilter bluetoothFilter;
    private IntentFilter serviceFilter;
    /**
     * The HID and SPP values are sent as the connect_model field by report_usage when the matching
     * connection callback fires.
     */
    public static final String HID_CONNECT_MODEL = "hid_model";
    public static final String BLE_CONNECT_MODEL = "ble_model";
    public static final String SPP_CONNECT_MODEL = "spp_model1";
    /**
     * Static, so shared by every instance; onHidConnected and onSPPConnected set the first two to
     * true and the disconnect callbacks set them back to false, only for device names accepted by
     * GamesirUtil.checkHidDeviceName.
     */
    public static boolean gamesirHidConnected = false;
    public static boolean gamesirSppConnected = false;
    public static boolean gamesirBLEConnected = false;
    /**
     * Static so that the static report_usage can send them as "package|version|app" in its serial
     * field; the constructor fills them, so a report made before any instance exists sends empty
     * parts.
     */
    public static String packageName = "";
    public static String versionName = "";
    public static String appName = "";
    /**
     * Copied into LogUtil.isDebug by SetDebug; when true, the first key dispatch and the first
     * motion dispatch of each instance print a call stack, and every button event is logged.
     */
    public static boolean isDebug = false;
	/**
	 * While true, left-stick motion outside the dead zone is returned as not consumed (false) by
	 * handleMotionEvent; disableRockerWithDpad sets it to false so that such motion is reported as
	 * consumed instead.
	 */
	public boolean axis_key_event = true;

    /*
     * mode 0 : every event is passed to the listener
     *
     *      1 : no event is passed to the listener
     *
     *      2 : only events from recognised Gamesir devices are passed to the listener
     */

	protected static int packageNameSupprotMode = 2;

    /**
     * One pressed-button bit mask per gamepad slot, indexed by (gamepadIndex - 1) % 4; the array
     * is static, so all instances in the process share the same press state.
     */
    private static int[] buttonStates = { 0, 0, 0 ,0};
    /**
     * Upper bound of the gamepad loop in registerCompositeButtons(String, ...); it is public and
     * mutable, while buttonStates keeps four slots regardless of its value.
     */
    public static int maxSupportGamepadNumber = 4;
    /**
     * Receives every button, composite and axis event; the handlers call it without a null check,
     * so a listener must be given whenever events reach handleKeyEvent or handleMotionEvent.
     */
    private IGameSirEventListener eventListener;
    /**
     * Static and set by initSupportMode; the dispatch methods load the mode only while it is still
     * false, and the constructor loads it on every new instance.
     */
    private static boolean initialized = false;

    //调试用
    private boolean keyDebugPending = true;
    /**
     * Together with keyDebugPending, limits the debug call-stack dump to the first key dispatch
     * and the first motion dispatch of each instance; each flag is cleared once it has fired.
     */
    private boolean motionDebugPending = true;

    /**
     * Reads the package's identity into the static report fields, loads the support mode, and
     * builds but does not register the receivers and filters; registration waits for onResume.
     */
    public InputInterceptor(Context context,IGameSirEventListener listener) {

        mContext = context;
        // Assigned through this but static, so each new instance overwrites the values the
        // previous one stored. If the package lookup fails, versionName keeps whatever value it
        // held before.
        this.packageName = mContext.getPackageName();

        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(this.packageName, 0);
            this.versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Runs after mContext is set, which getApplicationName reads; any failure inside it yields
        // an empty name rather than an exception.
        this.appName = getApplicationName();

        eventListener = listener;

        // Must run before codeReceiverHelper is built, because that helper receives the mode as an
        // int value taken at this moment; a later change to packageNameSupprotMode by the server
        // request is not passed to it by this class.
        initSupportMode();

        BluetoothInstance.getInstance();
        hidConnectUtil = new HidConncetUtil(mContext.getApplicationContext());

        // The receiver reports Bluetooth events back through this object's OnBluetoothListener
        // callbacks further down.
        bluetoothReceiver = new BluetoothBroadcastReceiver(this);

        codeReceiverHelper = new CodeReceiverHelper(packageNameSupprotMode, this.eventListener);

        // Covers USB attach and detach, ACL link changes, discovery, bond and adapter state, plus
        // custom SPP actions; bluetoothReceiver is registered with this filter in onResume.
        bluetoothFilter = new IntentFilter();
        bluetoothFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        bluetoothFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_FOUND);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        bluetoothFilter.addAction("ACTION_SPP_CONNECTED");
        bluetoothFilter.addAction("ACTION_SPP_DISCONNECTED");
        bluetoothFilter.addAction("miui.intent.action.APP_PERM_EDITOR");

        // Custom actions for codeReceiverHelper: key codes forwarded from a service, and BLE
        // connection and scan broadcasts.
        serviceFilter = new IntentFilter();
        serviceFilter.addAction("KEY_CODE_FROM_SERVICE_SDK");
        serviceFilter.addAction("ACTION_BLE_CONNECTED");
        serviceFilter.addAction("ACTION_BLE_DISCONNECTED");
        serviceFilter.addAction("ACTION_BLE_SCAN_START");
        serviceFilter.addAction("ACTION_BLE_SCAN_STOP");

        GamesirUtil.checkIntegrationSDK(mContext);

        keyDebugPending = true;
        motionDebugPending = true;
        // With debug enabled before construction, the call path that created this interceptor is
        // printed.
        if(isDebug)
            GamesirUtil.printCallStack();
    }

    /**
     * To start the debug log of SDK
     */
    public static void SetDebug(boolean isDebug){

        // Static, so it applies to all instances; calling it before constructing also enables the
        // constructor's call-stack print.
        InputInterceptor.isDebug = isDebug;
        LogUtil.isDebug = InputInterceptor.isDebug;
    }

    // Shortens a Gamesir device name to its model word; other names are
    // returned unchanged.
    private static String extractModelName(String deviceName) {
        // deviceName must not be null. Example: "Gamesir-G3s Pro" has no "xiaoji", so its first
        // word "Gamesir-G3s" is returned; a name with no whitespace finds no match and comes back
        // trimmed but otherwise unchanged.
        String deviceNameLower = deviceName.toLowerCase();

        if (deviceNameLower.contains("gamesir")) {
            deviceName = deviceName.trim();
            deviceNameLower = deviceNameLower.trim();

            // xiaoji names: take the word after the first whitespace
            if (deviceNameLower.contains("xiaoji")) {
                // Example: "xiaoji Gamesir-G2" matches " Gamesir-G2", which trims to "Gamesir-G2".
                // A one-word name gives no match and is kept.
                Pattern p = Pattern.compile("\\s+[^\\s]+");
                Matcher m = p.matcher(deviceName);

                if (m.find()) {
                    deviceName = m.group(0).trim();
                }
            }
            // other names: take the first word
            else {
                // The first word must be followed by whitespace to match; the trim above removes
                // trailing blanks, so "Gamesir-G3s " alone does not match and stays whole.
                Pattern p = Pattern.compile("[^\\s]+\\s+");
                Matcher m = p.matcher(deviceName);

                if (m.find()) {
                    deviceName = m.group(0).trim();
                }
            }
        }

        return deviceName;
    }

    /**
     * Called only from onResume behind the resumed flag, so each receiver is registered once until
     * OnDestory unregisters it.
     */
    private void registerReceivers() {
        mContext.registerReceiver(codeReceiverHelper, serviceFilter);
        mContext.registerReceiver(bluetoothReceiver, bluetoothFilter);
    }

    /**
     * Stays null until onServiceConnected runs, which happens after bindService has returned; the
     * dialog methods skip their call while it is null.
     */
    private FloatWindowService floatWindowService;

    /**
     * True as soon as bindService accepts the bind, before the connection arrives; stopFolatWindow
     * uses it to decide whether unbindService may be called.
     */
    private boolean serviceBound = false;

    /**
     * Guards onResume against registering twice; OnDestory clears it so a later onResume registers
     * and binds again.
     */
    private boolean resumed = false;

    private void startFloatWindow(Context mContext) {

        LogUtil.d(GamesirUtil.LOGTAG,"FloatWindowService startFolatWindow");

        Intent bindIntent = new Intent(mContext,FloatWindowService.class);
        // BIND_AUTO_CREATE creates the service if needed; the service object itself arrives later
        // through floatServiceConnection.
        serviceBound = mContext.bindService(bindIntent, floatServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection floatServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {

            // The cast expects the binder to be FloatWindowService's MyBinder, which hands back
            // the service object; that reference then serves openConnectDialog and
            // closeConnectDialog.
            floatWindowService = ((FloatWindowService.MyBinder) binder).getService();
            serviceBound = true;
            LogUtil.d(GamesirUtil.LOGTAG,"FloatWindowService onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            // Only logs; floatWindowService and serviceBound keep their values, so unbinding still
            // happens in OnDestory.
            LogUtil.e(GamesirUtil.LOGTAG,"FloatWindowService onServiceDisconnected");
        }
    };

    /**
     * Unbinding happens whenever the bind was accepted, connected yet or not, and also after the
     * service's process died. floatWindowService keeps its old reference.
     */
    protected void stopFolatWindow(Context context) {
        if(serviceBound) {
            context.unbindService(floatServiceConnection);
            serviceBound = false;
        }
    }

    public void closeConnectDialog() {

        // Does nothing until the service has connected, so a call made right after onResume may
        // have no effect.
        if(floatWindowService != null) {

            floatWindowService.closeDialog();
        }
    }

    public void openConnectDialog() {

        if(floatWindowService != null) {

            floatWindowService.openDialog();
        }
    }


    public void setIconLocation(int location){

        // Writes a static in FloatWindowConfig, so the setting is shared by every instance rather
        // than held per interceptor.
        FloatWindowConfig.ICON_LOCATION = location;
    }


    public void setIconLocation(IconLocation iconLocation){

        // Same static as the int overload, set from the enum's value().
        FloatWindowConfig.ICON_LOCATION = iconLocation.value();
    }


    public void setHiddenConnectIcon(){

        // Both icon methods write one static flag in FloatWindowConfig that all instances share.
        FloatWindowConfig.setDisplayConnectIcon(false);
    }

    public void setDisplayConnectIcon(){

        FloatWindowConfig.setDisplayConnectIcon(true);
    }


    public void disableRockerWithDpad(){
        // Only changes the return value of handleMotionEvent for left-stick motion; the axis event
        // is still sent to the listener.
        axis_key_event = false;
    }

    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        boolean code;

        // Loads the mode if no instance in this process has loaded it yet.
        if(!initialized){
            initSupportMode();
        }

        //调试信息，仅调试模式下启用
        if(isDebug && motionDebugPending){
            LogUtil.d(GamesirUtil.LOGTAG, "dispatchGenericMotionEvent packageNameSupprotMode = " + packageNameSupprotMode);
            GamesirUtil.printCallStack();
            motionDebugPending = false;
        }
		// Hover and scroll actions return false before any mode check, so they are neither
		// forwarded nor reported consumed.
		if (event.getAction() == MotionEvent.ACTION_HOVER_MOVE ||
                event.getAction() == MotionEvent.ACTION_HOVER_ENTER ||
                event.getAction() == MotionEvent.ACTION_HOVER_EXIT ||
                event.getAction() == MotionEvent.ACTION_SCROLL)
        {
            return false;
        }

        // Mode 0 forwards every motion event and returns handleMotionEvent's result; WHITE_MODE
        // (1) reports the event consumed without telling the listener; BLACK_MODE (2) forwards
        // only when CheckIsGamesir accepts the device and otherwise reports consumed; any other
        // value, such as one stored from the server, is consumed.
        if (packageNameSupprotMode == 0) {// global 全局模式
            code = handleMotionEvent(event);
        } else if (WHITE_MODE == packageNameSupprotMode) {
            code = true;
        } else if (BLACK_MODE == packageNameSupprotMode) {
            // No device info is given, so an event whose device cannot be read is judged by an
            // empty name and zero ids, which caches -1 for its device id.
            if (CheckIsGamesir(event, null))// 判断是否是小鸡设备
                code = handleMotionEvent(event);
            else
                code = true;
        } else {
            code = true;
        }
        return code;
    }

    /**
     * Same routing as the one-argument version, but deviceInfo supplies the name and ids when
     * event.getDevice() returns null.
     */
    public boolean dispatchGenericMotionEvent(MotionEvent event, InputDeviceInfo deviceInfo) {

        boolean code;

        if(!initialized){
            initSupportMode();
        }

        //调试信息，仅调试模式下启用
        if(isDebug && motionDebugPending){
            LogUtil.d(GamesirUtil.LOGTAG, "dispatchGenericMotionEvent packageNameSupprotMode = " + packageNameSupprotMode);
            GamesirUtil.printCallStack();
            motionDebugPending = false;
        }
		if (event.getAction() == MotionEvent.ACTION_HOVER_MOVE
                || event.getAction() == MotionEvent.ACTION_HOVER_ENTER
                || event.getAction() == MotionEvent.ACTION_HOVER_EXIT
                || event.getAction() == MotionEvent.ACTION_SCROLL) {
            return false;
        }

        if (packageNameSupprotMode == 0) {// global 全局模式
            code = handleMotionEvent(event);
        } else if (WHITE_MODE == packageNameSupprotMode) {
            code = true;
        } else if (BLACK_MODE == packageNameSupprotMode) {
            // Unlike the one-argument version, a rejected device is logged here.
            if (CheckIsGamesir(event, deviceInfo))// 判断是否是小鸡设备
                code = handleMotionEvent(event);
            else{
                code = true;
                LogUtil.d(GamesirUtil.LOGTAG,"dispatchKeyEvent is not gamesir keycode");
            }
        } else {
            code = true;
        }

        return code;
    }

    /**
     * Returns true for a consumed key and false to leave it to the caller; in WHITE_MODE and
     * BLACK_MODE the back, menu and volume keys are never consumed.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean code;

        if(!initialized){
            initSupportMode();
        }

        //调试信息，仅调试模式下启用
        if(isDebug && keyDebugPending){
            LogUtil.d(GamesirUtil.LOGTAG, "dispatchKeyEvent packageNameSupprotMode = " + packageNameSupprotMode);
            GamesirUtil.printCallStack();
            keyDebugPending = false;
        }

        LogUtil.d(GamesirUtil.LOGTAG,"dispatchKeyEvent packageNameSupprotMode:" + packageNameSupprotMode);
        // Mode 0 passes every key, back and volume included, to handleKeyEvent, which consumes
        // only the gamepad keys it maps.
        if (packageNameSupprotMode == 0) {
            code = handleKeyEvent(event);
        } else if (WHITE_MODE == packageNameSupprotMode) {

            // back, menu and volume keys are not consumed
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK 
             || event.getKeyCode() == KeyEvent.KEYCODE_MENU
             || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
             || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                code = false;
            } else {
                code = true;
            }
        } else if (BLACK_MODE == packageNameSupprotMode) {

            // only Gamesir devices are handled
            if(event.getDevice() != null) {
                // A device whose name contains "virtual" is left unconsumed before any key check
                // in this overload; the two-argument overload instead lets CheckIsGamesir reject
                // it, which returns true (consumed).
                String name = event.getDevice().getName();
                if (!TextUtils.isEmpty(name) && name.toLowerCase().contains("virtual")) {
                    LogUtil.d(GamesirUtil.LOGTAG, "Virtual device event");
                    return false;
                }
            }

            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK 
             || event.getKeyCode() == KeyEvent.KEYCODE_MENU
             || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
             || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                code = false;
            } else if (CheckIsGamesir(event, null)) {
                LogUtil.d(GamesirUtil.LOGTAG, "dispatchKeyEvent is gamesir keycode");
                code = handleKeyEvent(event);
            } else {
                LogUtil.d(GamesirUtil.LOGTAG, "dispatchKeyEvent is not gamesir keycode");
                code = true;
            }
        } else {
            code = true;
        }

        return code;
    }

    /**
     * deviceInfo serves CheckIsGamesir when the event carries no device.
     */
    public boolean dispatchKeyEvent(KeyEvent event, InputDeviceInfo deviceInfo) {

        boolean code;

        if(!initialized){
            initSupportMode();
        }

        //调试信息，仅调试模式下启用
        if(isDebug && keyDebugPending){
            LogUtil.d(GamesirUtil.LOGTAG, "dispatchKeyEvent packageNameSupprotMode = " + packageNameSupprotMode);
            GamesirUtil.printCallStack();
            keyDebugPending = false;
        }

        if (packageNameSupprotMode == 0) {
            code = handleKeyEvent(event);
        } else if (WHITE_MODE == packageNameSupprotMode) {

            // back, menu and volume keys are not consumed
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
             || event.getKeyCode() == KeyEvent.KEYCODE_MENU
             || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
             || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                code = false;
            } else {
                code = true;
            }
        } else if (BLACK_MODE == packageNameSupprotMode) {

            // Virtual devices are not tested separately here; CheckIsGamesir refuses them, so
            // their non-system keys return true without reaching the listener.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
             || event.getKeyCode() == KeyEvent.KEYCODE_MENU
             || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
             || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                code = false;
            } else if (CheckIsGamesir(event, deviceInfo)) {
                code = handleKeyEvent(event);
            } else {
                code = true;
            }
        } else {
            code = true;
        }

        return code;
    }

	/**
	 * Decides whether the event's device is recognised and caches the answer per device id: 1 for
	 * accepted, -1 for rejected by the list lookup. Names containing "virtual", "feizhi" or
	 * "newgame" are refused without caching and are tested again on every event. An exception
	 * outside the JSON block returns false and is not cached.
	 */
	public boolean CheckIsGamesir(InputEvent event, InputDeviceInfo deviceInfo) {
        try {
            boolean code = false;

            LogUtil.d(GamesirUtil.LOGTAG, "dispatchKeyEvent CheckIsGamesir");
            // SparseIntArray.get returns 0 for an id not stored yet, so 0 means unchecked and
            // starts the full test.
            if(deviceCheckState.get(event.getDeviceId()) == 0) {

                LogUtil.d(GamesirUtil.LOGTAG, "deviceChecked  == 0");

                String name;

                // The name comes from the event's device first, then from deviceInfo, else it is
                // empty.
                if(event.getDevice() != null) {

                    name = event.getDevice().getName();
                }else if(deviceInfo!=null){
                    name = deviceInfo.name;
                }else
                    name = "";

                if(!TextUtils.isEmpty(name) && name.toLowerCase().contains("virtual")) {
                    code = false;
                } else if (!TextUtils.isEmpty(name) &&
                        (name.toLowerCase().contains("feizhi") || name.toLowerCase().contains("newgame"))) {
                    code = false;
                } else if (!TextUtils.isEmpty(name) && name.toLowerCase().contains("gamesir")) {
                    // Any name containing "gamesir" in any case is accepted at once, for example
                    // "GameSir-G3s".
                    deviceCheckState.put(event.getDeviceId(),1);
                    code = true;
                } else {
                    LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir  name = " + name);

                    // The name lacks "gamesir" on this path, so extractModelName returns it
                    // unchanged; the value is only logged and the matching below uses the full
                    // name.
                    String cutDeviceName = extractModelName(name);
                    LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir  cutDeviceName = " + cutDeviceName);

                    int pid = 0;
                    int vid = 0;

                    // InputDevice.getProductId and getVendorId exist from API 19 (KITKAT), so
                    // older systems look the ids up by matching the trimmed name in
                    // InputInfoUtils' device list; no match leaves both at 0.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        InputInfoUtils info = new InputInfoUtils();
                        List<DeviceInfo> list = info.getInputDeviceList();
                        for (DeviceInfo d : list) {
                            String tempName = d.getName().trim();
                            if (name.trim().equals(tempName)) {
                                pid = d.getProduct();
                                vid = d.getVendor();
                                LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir get pid = "
                                        + pid);
                                break;
                            }
                        }
                    } else {
                        
                        if (event.getDevice() != null) {
                            pid = event.getDevice().getProductId();
                            vid = event.getDevice().getVendorId();
                        }else if(deviceInfo != null){
                            pid = deviceInfo.productId;
                            vid = deviceInfo.vendorId;
                        }

                        LogUtil.d(GamesirUtil.LOGTAG, "pid:" + pid + " vid:" + vid);
                    }

                    // The same preferences file that requestSupportConfig writes; the list stored
                    // under "gamesir_gamesirlist" replaces the built-in default once a server
                    // reply has been saved.
                    SharedPreferences config = mContext.getSharedPreferences(
                            "gamesir_config", Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);

                    String gamesirList = config.getString(
                            "gamesir_gamesirlist",
                            "[{\"driveName\":\"Usb Joystick Usb Joystick\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4-AK47\",\"vid\":\"2358\",\"pid\":\"00d3\"},{\"driveName\":\"Gamesir-G2s\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G2\",\"vid\":\"ffff\",\"pid\":\"046d\"},{\"driveName\":\"Gamesir-G2\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G2\",\"vid\":\"ffff\",\"pid\":\"046d\"},{\"driveName\":\"xiaoji Gamesir-G2\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G2\",\"vid\":\"05ac\",\"pid\":\"033c\"},{\"driveName\":\"Gamesir-G2s\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G2\",\"vid\":\"05ac\",\"pid\":\"022c\"},{\"driveName\":\"Gamesir-G2u\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4\u84dd\u7259\",\"vid\":\"ffff\",\"pid\":\"046e\"},{\"driveName\":\"Gamesir-G2u\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4(2.4G)\",\"vid\":\"05ac\",\"pid\":\"022d\"},{\"driveName\":\"Gamesir-G3f\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G3\",\"vid\":\"05ac\",\"pid\":\"055a\"},{\"driveName\":\"Gamesir-G3w\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G3\",\"vid\":\"05ac\",\"pid\":\"055b\"},{\"driveName\":\"GameSir-G3\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G3\",\"vid\":\"05ac\",\"pid\":\"046f\"},{\"driveName\":\"GameSir-G3s\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G3\",\"vid\":\"05ac\",\"pid\":\"046f\"},{\"driveName\":\"GameSir-G3s\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G3\",\"vid\":\"05ac\",\"pid\":\"033d\"}]");
                    LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir  gamesirList = "
                            + gamesirList);

                    try {
                        // First pass compares the whole name, ignoring case, with each driveName.
                        // Example: a device named "usb joystick usb joystick" equals the first
                        // entry and is cached as 1.
                        JSONArray array = new JSONArray(gamesirList);
                        for (int i = 0; i < array.length(); i++) {
                            if (name.equalsIgnoreCase(array.getJSONObject(i)
                                    .getString("driveName"))) {
                                LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir same driveName = "
                                        + name);

                                deviceCheckState.put(event.getDeviceId(),1);
                                return true;
                            }
                        }

                        LogUtil.d(GamesirUtil.LOGTAG, "pid:" + pid + " vid:" + vid);
                        String currentPid, currentVid;

                        // Second pass, reached only when no name matched; pid and vid must both
                        // match the same entry.
                        for (int i = 0; i < array.length(); i++) {
                            currentPid = array.getJSONObject(i).getString("pid");
                            currentVid = array.getJSONObject(i).getString("vid");

                            // Ids are compared whole with the stored four-digit hex text. For
                            // example, pid 0x46d becomes "046d". An id of 0 becomes "0000", which
                            // no entry holds.
                            if (String.format("%04x", pid).equalsIgnoreCase(currentPid)
                                    && String.format("%04x", vid).equalsIgnoreCase(currentVid)) {
                                LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir same pid = "
                                        + array.getJSONObject(i).getString(
                                                "pid"));

                                deviceCheckState.put(event.getDeviceId(),1);
                                return true;
                            }
                        }

                    } catch (JSONException e) {
                        // A list that cannot be parsed, or an entry missing a key, rejects the
                        // device and caches -1, so the stored list is not read again for that
                        // device.
                        e.printStackTrace();
                        LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir  JSONException = "
                                + e.toString());

                        deviceCheckState.put(event.getDeviceId(),-1);
                        return false;
                    }

                    // No entry matched by name or ids; the device stays rejected for later events
                    // as long as this instance's cache holds it.
                    deviceCheckState.put(event.getDeviceId(),-1);

                }
            } else if (1 == deviceCheckState.get(event.getDeviceId())) {
                // Cached results answer without touching preferences or the device list.
                LogUtil.d(GamesirUtil.LOGTAG, "deviceChecked  == 1 ");
                code = true;
            } else if (-1 == deviceCheckState.get(event.getDeviceId())) {
                LogUtil.d(GamesirUtil.LOGTAG, "deviceChecked  == -1 ");
                code = false;
            }else
                code = false;

            return code;
        } catch (Exception e){
            // Covers failures outside the JSON block; for example a null device name passes the
            // isEmpty checks and makes extractModelName throw, so the event returns false and
            // nothing is cached.
            LogUtil.d(GamesirUtil.LOGTAG, "CheckIsGamesir:" + e.toString());
            return false;
        }
    }

    /**
     * Must follow onResume: unregisterReceiver throws IllegalArgumentException for a receiver that
     * is not registered, and this method does not check the resumed flag.
     */
    public void OnDestory() {
        mContext.unregisterReceiver(bluetoothReceiver);

        mContext.unregisterReceiver(codeReceiverHelper);

        // Unbinds the float window service when a bind was accepted, then clears resumed so that
        // onResume can start over.
        stopFolatWindow(mContext);
        resumed = false;

        // BLE is disconnected only when MyWindowManager records a BLE link, while the SPP
        // disconnect below is requested every time.
        if(MyWindowManager.isBLEConnnected){
            LogUtil.e(GamesirUtil.LOGTAG,"InputInterceptor OnDestory" + " and disconnect ble");
            BluetoothInstance.getInstance().disConnectBLE(mContext);
        }

        BluetoothInstance.getInstance().disConnectSPP(mContext);
    }

    /**
     * The first call registers the receivers and binds the service; later calls before OnDestory
     * find them in place and do nothing.
     */
    public void onResume() {
        if (resumed) {
            return;
        }
        resumed = true;

        registerReceivers();

        startFloatWindow(mContext);
    }

    /**
     * records the button as pressed on the given gamepad
     *
     * @param gamepadIndex index of the gamepad the button belongs to
     * @param button the pressed button
     * @return the name of the composite button matching the pressed buttons,
     * otherwise null
     */
    public String onKeyDown(int gamepadIndex, GamesirButton button) {
        // Each gamepad index maps to its own slot through (index - 1) % 4, so gamepads 1 to 4
        // keep separate bit masks.
        buttonStates[(gamepadIndex - 1) % 4] |= button.value();
        // The lookup key is the whole mask, so a composite fires only when the held buttons equal
        // its registered set. Example: with "dash" registered for A and B, pressing A returns
        // null, pressing B next makes A|B and returns "dash", and pressing X as well makes A|B|X
        // and returns null.
        if(compositeButtonMap.get(gamepadIndex) != null) {
        return compositeButtonMap.get(gamepadIndex).get(buttonStates[(gamepadIndex - 1) % 4]);
        }else
            return null;
    }

    /**
     * records the button as released on the given gamepad
     *
     * @param gamepadIndex index of the gamepad the button belongs to
     * @param button the released button
     * @return the name of the composite button matching the buttons pressed
     * before the release, otherwise null
     */
    public String onKeyUp(int gamepadIndex, GamesirButton button) {
        if(compositeButtonMap.get(gamepadIndex) != null) {
        // The copy is taken before the bit is cleared, so the release is matched against the
        // buttons held just before it; releasing B from A|B returns "dash".
        final int[] lastButtonState = buttonStates.clone();
        // XOR clears the button's bit when onKeyDown has set it.
        buttonStates[(gamepadIndex - 1) % 4] ^= button.value();
        return compositeButtonMap.get(gamepadIndex).get(lastButtonState[(gamepadIndex - 1) % 4]);
        }else{
            buttonStates[(gamepadIndex - 1) % 4] ^= button.value();
            return null;
        }
    }


    /**
     * registers a composite button for one gamepad
     *
     * @param gamepadIndex the gamepad the composite button belongs to
     * @param compositeCallBackName name sent back in the CompositeButtonEvent
     * @param buttons you must use Parameter in GamesirButton
     * @return false if the name is null or already registered, otherwise true
     */
    public boolean registerCompositeButtons(GamePadIndex gamepadIndex, String compositeCallBackName,
                                            GamesirButton... buttons) {
        // The table for this gamepad is created here even when the call then returns false.
        if (compositeButtonMap.get(gamepadIndex.value()) == null) {
            SparseArray<String> compositeButtonArray = new SparseArray<String>();
            compositeButtonMap.put(gamepadIndex.value(), compositeButtonArray);
        }

        // A null name, or a name already present for this gamepad, returns false without any
        // change.
        if (compositeCallBackName != null && compositeButtonMap.get(gamepadIndex.value()) != null
                && compositeButtonMap.get(gamepadIndex.value()).indexOfValue(compositeCallBackName) < 0) {
            int compositeButtons = 0;
            for (GamesirButton gamesirButton : buttons) {
                compositeButtons |= gamesirButton.value();
            }

            // Keyed by the OR of the button values, so the order of the buttons does not matter;
            // put replaces any other name that already uses the same mask.
            compositeButtonMap.get(gamepadIndex.value()).put(compositeButtons, compositeCallBackName);

            // The full map is passed to codeReceiverHelper after every change.
            codeReceiverHelper.setAllCompositeButton(compositeButtonMap);
        } else {
            return false;
        }

        return true;
    }

    /**
     * registers a composite button for every supported gamepad
     *
     * @param compositeCallBackName name sent back in the CompositeButtonEvent
     * @param buttons you must use Parameter in GamesirButton
     * @return true if the name was registered for the last gamepad, otherwise false
     */
    public boolean registerCompositeButtons(String compositeCallBackName, GamesirButton... buttons) {
        // Gamepads 1 to maxSupportGamepadNumber each get the name unless they already hold it; a
        // gamepad that holds it is skipped and the loop goes on.
        for (int i = 1; i <= maxSupportGamepadNumber; i++) {
            if (compositeButtonMap.get(i) == null) {
                SparseArray<String> compositeButtonArray = new SparseArray<String>();
                compositeButtonMap.put(i, compositeButtonArray);
            }

            if (compositeCallBackName != null && compositeButtonMap.get(i) != null
                    && compositeButtonMap.get(i).indexOfValue(compositeCallBackName) < 0) {
                int compositeButtons = 0;
                for (GamesirButton gamesirButton : buttons) {
                    compositeButtons |= gamesirButton.value();
                }

                compositeButtonMap.get(i).put(compositeButtons, compositeCallBackName);

                codeReceiverHelper.setAllCompositeButton(compositeButtonMap);

                // The result reflects only the last gamepad. Example: if gamepad 2 already has the
                // name, gamepads 1, 3 and 4 get it and the call returns true; if only gamepad 4
                // has it, the other three still get it and the call returns false.
                if (i == maxSupportGamepadNumber) {
                    return true;
                }
            }
        }

        // Also reached for a null name, in which case nothing was registered.
        return false;
    }

    /**
     * remove the composite button,
     *
     * @param gamepadIndex button number from which GamePad
     * @param compositeCallBackName the compositeCallbackname which you want to remove
     */
    public void unregisterCompositeButtons(GamePadIndex gamepadIndex, String compositeCallBackName) {
        // Unknown names, null names and gamepads without a table are ignored without any signal.
        if (compositeCallBackName != null && compositeButtonMap.get(gamepadIndex.value()) != null) {
            int index = compositeButtonMap.get(gamepadIndex.value()).indexOfValue(compositeCallBackName);
            if (index >= 0) {
                // removeAt takes the position found by indexOfValue, not a mask key.
                compositeButtonMap.get(gamepadIndex.value()).removeAt(index);
                codeReceiverHelper.setAllCompositeButton(compositeButtonMap);
            }
        }
    }

    /**
     * changes the buttons of an already registered composite button
     *
     * @param gamepadIndex button number from which GamePad
     * @param compositeCallBackName name sent back in the CompositeButtonEvent
     * @param buttons you must use Parameter in GamesirButton
     * @return true if the name was registered before, otherwise false
     */
    public boolean modifyCompositeButtons(GamePadIndex gamepadIndex, String compositeCallBackName,
                                          GamesirButton... buttons) {
        if (compositeCallBackName != null && compositeButtonMap.get(gamepadIndex.value()) != null
                && compositeButtonMap.get(gamepadIndex.value()).indexOfValue(compositeCallBackName) >= 0) {
            int compositeButtons = 0;
            for (GamesirButton gamesirButton : buttons) {
                compositeButtons |= gamesirButton.value();
            }

            // The name's entry under its old mask is removed, then the new mask is stored with put.
            compositeButtonMap.get(gamepadIndex.value()).removeAt(compositeButtonMap.get(gamepadIndex.value()).indexOfValue(compositeCallBackName));
            // If another name already uses the new mask on this gamepad, put replaces it and that
            // name is lost.
            compositeButtonMap.get(gamepadIndex.value()).put(compositeButtons, compositeCallBackName);

            codeReceiverHelper.setAllCompositeButton(compositeButtonMap);
        } else {
            return false;
        }

        return true;
    }



    /**
     * Values of packageNameSupprotMode: BLACK_MODE forwards only accepted devices, WHITE_MODE
     * consumes input without forwarding, and 0 forwards everything.
     */
    private static final int BLACK_MODE = 0x02;

    private static final int WHITE_MODE = 0x01;

    /**
     * Hat handling flags: bit 1 passes hat values along, bit 2 sends them as zeros; hatMode starts
     * with both bits set (3).
     */
    private int rockerModeFlag = 1;

    private int dpadModeFlag = 2;

    private int bothModeFlags = rockerModeFlag | dpadModeFlag;

    private int hatMode = bothModeFlags;

    /**
     * True only when both bits are set; with hatMode at 3, this branch is taken first in
     * handleMotionEvent.
     */
    private boolean isHatBothEnabled() {
        return (hatMode & bothModeFlags) == bothModeFlags;
    }

    /**
     * True for 3 or 1; handleMotionEvent tests it only after the both-bits case fails, so there it
     * means exactly 1.
     */
    private boolean isHatRockerEnabled() {
        int result = hatMode & bothModeFlags;
        return result == bothModeFlags || result == rockerModeFlag;
    }

    /**
     * True for 3 or 2; handleMotionEvent reaches it only when hatMode is exactly 2.
     */
    private boolean isHatDpadEnabled() {
        int result = hatMode & bothModeFlags;
        return result == bothModeFlags || result == dpadModeFlag;
    }

    /**
     * Maps the d-pad and standard gamepad key codes to GamesirButton values; every mapped key is
     * forwarded and reported consumed.
     */
    private boolean handleKeyEvent(KeyEvent event) {
        boolean eventReturn;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                eventReturn = handleButtonEvent(GamesirButton.BUTTON_UP, event);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                eventReturn = handleButtonEvent(GamesirButton.BUTTON_DOWN, event);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                eventReturn = handleButtonEvent(GamesirButton.BUTTON_LEFT, event);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                eventReturn = handleButtonEvent(GamesirButton.BUTTON_RIGHT, event);
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
                eventReturn = handleButtonEvent(GamesirButton.BUTTON_A, event);
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                eventReturn = handleButtonEvent(GamesirButton.BUTTON_B, event);
                break;
            case KeyEvent.KEYCODE_BUTTON_C:
                eventReturn = handleButtonEvent(GamesirButton.BUTTON_C, event);
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                eventReturn = handleButtonEvent(GamesirButton.BUTTON_X, event);
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                eventReturn = handleButtonEvent(GamesirButton.BUTTON_Y, event);
                break;
            case KeyEvent.KEYCODE_BUTTON_Z:
                eventReturn = handleButtonEvent(GamesirButton.BUTTON_Z, event);
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                eventReturn = handleButtonEvent(GamesirButton.BUTTON_L1, event);
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                eventReturn = handleButtonEvent(GamesirButton.BUTTON_R1, event);
                break;
            case KeyEvent.KEYCODE_BUTTON_L2:
                eventReturn = handleButtonEvent(GamesirButton.BUTTON_L2, event);
                break;
            case KeyEvent.KEYCODE_BUTTON_R2:
                eventReturn = handleButtonEvent(GamesirButton.BUTTON_R2, event);
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                eventReturn = handleButtonEvent(GamesirButton.BUTTON_THUMBL, event);
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                eventReturn = handleButtonEvent(GamesirButton.BUTTON_THUMBR, event);
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
                eventReturn = handleButtonEvent(GamesirButton.BUTTON_START, event);
                break;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                eventReturn = handleButtonEvent(GamesirButton.BUTTON_SELECT, event);
                break;
            default:
                // Unmapped keys, such as a keyboard letter, reach no listener and return false.
                eventReturn = false;
                break;
        }
        return eventReturn;
    }

    /**
     * Builds a ButtonEvent carrying the SDK button value, not the Android key code, and the
     * gamepad index looked up for the event's device id.
     */
    private boolean handleButtonEvent(GamesirButton button, KeyEvent event) {
        ButtonEvent buttonEvent = new ButtonEvent();
        buttonEvent.setAction(event.getAction());
        buttonEvent.setKeyCode(button.value());
        buttonEvent.setEventTime(event.getEventTime());
        buttonEvent.setGamepadIndex(GamesirIndex.getGamapadIndex(event.getDeviceId()));

        if (isDebug) {
            LogUtil.d(GamesirUtil.LOGTAG,
                    "handleKeyEventCallback  code:" + buttonEvent.getKeyCode() + ", action:" + buttonEvent.getAction());
        }

        // Any action other than ACTION_DOWN takes the release path. Auto-repeat sends ACTION_DOWN
        // again, which ORs the same bit, so a held combination reports its composite again on each
        // repeat.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            String compositeName = onKeyDown(GamesirIndex.getGamapadIndex(event.getDeviceId()), button);
            if (compositeName != null) {
                CompositeButtonEvent compositeEvent = new CompositeButtonEvent();
                compositeEvent.setCompositeName(compositeName);
                compositeEvent.setEventTime(event.getEventTime());
                compositeEvent.setAction(KeyEvent.ACTION_DOWN);
                compositeEvent.setGamepadIndex(GamesirIndex.getGamapadIndex(event.getDeviceId()));
                // The composite event goes out before the plain button event below.
                eventListener.onGamesirCompositeButtonEvent(compositeEvent);
            }
        } else {
            String compositeName = onKeyUp(GamesirIndex.getGamapadIndex(event.getDeviceId()), button);
            if (compositeName != null) {
                CompositeButtonEvent compositeEvent = new CompositeButtonEvent();
                compositeEvent.setCompositeName(compositeName);
                compositeEvent.setEventTime(event.getEventTime());
                compositeEvent.setAction(KeyEvent.ACTION_UP);
                compositeEvent.setGamepadIndex(GamesirIndex.getGamapadIndex(event.getDeviceId()));
                eventListener.onGamesirCompositeButtonEvent(compositeEvent);
            }
        }

        // Sent for every mapped key, whether or not a composite matched.
        eventListener.onGamesirButtonEvent(buttonEvent);
        return true;
    }

    /**
     * Returns whether the motion counts as consumed; every call sends exactly one axis event to
     * the listener.
     */
    private boolean handleMotionEvent(MotionEvent event) {

        boolean eventReturn = false;

        AxisEvent axisEvent = new AxisEvent();
        axisEvent.setEventTime(event.getEventTime());
        axisEvent.setGamepadIndex(GamesirIndex.getGamapadIndex(event.getDeviceId()));

        // 主摇杆数据改变时取值
        if (Math.abs(event.getAxisValue(MotionEvent.AXIS_X)) > 0.004f) {
            // Magnitudes up to 0.004 are reported as 0, a dead zone: 0.003 becomes 0 while -0.2
            // stays -0.2.
            axisEvent.setLeft3DX(event.getAxisValue(MotionEvent.AXIS_X));
        } else {
            axisEvent.setLeft3DX(0);
        }

        if (Math.abs(event.getAxisValue(MotionEvent.AXIS_Y)) > 0.004f) {
            axisEvent.setLeft3DY(event.getAxisValue(MotionEvent.AXIS_Y));
        } else {
            axisEvent.setLeft3DY(0);
        }

        // 副摇杆数据改变时取值
        if (Math.abs(event.getAxisValue(MotionEvent.AXIS_Z)) > 0.004f) {
            axisEvent.setRight3DZ(event.getAxisValue(MotionEvent.AXIS_Z));
        } else {
            axisEvent.setRight3DZ(0);
        }

        if (Math.abs(event.getAxisValue(MotionEvent.AXIS_RZ)) > 0.004f) {
            axisEvent.setRight3DRZ(event.getAxisValue(MotionEvent.AXIS_RZ));
        } else {
            axisEvent.setRight3DRZ(0);
        }

        // triggers: brake/gas first, then the trigger axes as fallback
        float l2 = event.getAxisValue(MotionEvent.AXIS_BRAKE);
        float r2 = event.getAxisValue(MotionEvent.AXIS_GAS);

        // Brake and gas are read first, and a zero falls back to the trigger axes. Example: a pad
        // reporting only AXIS_RTRIGGER at 0.7 gives gas 0, then throttle 0, then r2 0.7.
        if(l2 == 0.0f) {
            l2 = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
        }

        if(r2 == 0.0f) {
            r2 = event.getAxisValue(MotionEvent.AXIS_THROTTLE);
        }

        if(r2 == 0.0f) {
            r2 = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
        }
        axisEvent.setL2(l2);
        axisEvent.setR2(r2);

        // The raw event travels with the axis event so the listener can read any other axis.
        axisEvent.setMontionEvent(event);

        // Any non-zero hat value selects the hat branches; the stick and trigger values set above
        // are sent along in each.
        if (event.getAxisValue(MotionEvent.AXIS_HAT_X) != 0
                || event.getAxisValue(MotionEvent.AXIS_HAT_Y) != 0) {
            if (isHatBothEnabled()) {
                axisEvent.setHatX(event.getAxisValue(MotionEvent.AXIS_HAT_X));
                axisEvent.setHatY(event.getAxisValue(MotionEvent.AXIS_HAT_Y));

                eventListener.onGamesirAxisEvent(axisEvent);
            } else if (isHatRockerEnabled() &&  ! isHatBothEnabled()) {
                // With hatMode 1 the hat values are passed and the event counts as consumed.
                axisEvent.setHatX(event.getAxisValue(MotionEvent.AXIS_HAT_X));
                axisEvent.setHatY(event.getAxisValue(MotionEvent.AXIS_HAT_Y));

                eventListener.onGamesirAxisEvent(axisEvent);

                eventReturn = true;

            } else if(isHatDpadEnabled() && ! isHatBothEnabled()) {
                // With hatMode 2 the hat is sent as 0 and the event is left unconsumed.
                axisEvent.setHatX(0);
                axisEvent.setHatY(0);

                eventListener.onGamesirAxisEvent(axisEvent);
            } else {
                // With neither bit set (hatMode 0) the raw hat values are passed and the event is
                // unconsumed.
                axisEvent.setHatX(event.getAxisValue(MotionEvent.AXIS_HAT_X));
                axisEvent.setHatY(event.getAxisValue(MotionEvent.AXIS_HAT_Y));
                eventListener.onGamesirAxisEvent(axisEvent);
            }
        } else {
            // Without hat input, only left-stick motion past the dead zone can be reported
            // consumed, and only after disableRockerWithDpad; right-stick and trigger motion
            // return false.
            if (Math.abs(event.getAxisValue(MotionEvent.AXIS_X)) > 0.004f || Math.abs(event.getAxisValue(MotionEvent.AXIS_Y)) > 0.004f) {
                eventListener.onGamesirAxisEvent(axisEvent);
                eventReturn = !axis_key_event;
            } else {
                eventListener.onGamesirAxisEvent(axisEvent);
            }

        }

        return eventReturn;

    }

    private void initSupportMode() {
        // The stored mode is returned at once; a server request started by loadSupportMode may
        // replace it later from its own thread.
        packageNameSupprotMode = loadSupportMode();

        initialized = true;
    }

    /**
     * For names accepted by checkHidDeviceName, marks the HID link in MyWindowManager, refreshes
     * the window's status text, log and icon, and reports usage with HID_CONNECT_MODEL.
     */
    @Override
    public void onHidConnected(BluetoothDevice device) {
        LogUtil.d(GamesirUtil.LOGTAG,"InputInterceptor-->onHidConnected STATE_HID_CONNECTED ");

        if(GamesirUtil.checkHidDeviceName(device.getName())) {


            MyWindowManager.isHIDConnnected = true;
            MyWindowManager.conn_dev_name = device.getName();
            MyWindowManager.updateHidStatus("断开");
            MyWindowManager.updateConnLog(device.getName() + " HID模式连接成功");
            MyWindowManager.updateConnIcon();

            gamesirHidConnected = true;
            report_usage(device.getName(), Build.MODEL, HID_CONNECT_MODEL);
        }
    }

    /**
     * Same steps as onHidConnected for an SPP link, reported with SPP_CONNECT_MODEL.
     */
    @Override
    public void onSPPConnected(BluetoothDevice device) {
        LogUtil.d(GamesirUtil.LOGTAG,"6--> InputInterceptor-->onSPPConnected");

        if(GamesirUtil.checkHidDeviceName(device.getName())) {

            MyWindowManager.updateConnLog(device.getName() + " SPP模式连接成功");
            MyWindowManager.isSPPConnnected = true;
            MyWindowManager.conn_dev_name = device.getName();
            MyWindowManager.updateSppStatus("断开");
            MyWindowManager.updateConnIcon();

            gamesirSppConnected = true;

            report_usage(device.getName(), Build.MODEL, SPP_CONNECT_MODEL);
        }

    }

    /**
     * Clears the HID window state and flag; no usage report is sent on disconnect.
     */
    @Override
    public void onHidDisConnected(BluetoothDevice device) {
        LogUtil.e(GamesirUtil.LOGTAG,"InputInterceptor-->onHidDisConnected STATE_HID_DISCONNECTED ");

        if(GamesirUtil.checkHidDeviceName(device.getName())) {

            MyWindowManager.updateConnLog(device.getName() + " HID模式断开连接");
            MyWindowManager.isHIDConnnected = false;
            MyWindowManager.conn_dev_name = device.getName();
            MyWindowManager.updateHidStatus("连接");
            MyWindowManager.updateConnIcon();

            gamesirHidConnected = false;
        }
    }

    /**
     * Clears the SPP window state and flag for accepted names.
     */
    @Override
    public void onSPPDisConnected(BluetoothDevice device) {
        LogUtil.e(GamesirUtil.LOGTAG,"dis--> 7--> InputInterceptor-->onSPPDisConnected");

        if(GamesirUtil.checkHidDeviceName(device.getName())) {

            MyWindowManager.updateConnLog(device.getName() + " SPP模式断开连接");
            MyWindowManager.isSPPConnnected = false;
            MyWindowManager.conn_dev_name = device.getName();
            MyWindowManager.updateSppStatus("连接");
            MyWindowManager.updateConnIcon();

            gamesirSppConnected = false;
        }
    }


	/**
	 * Logs every found device but acts only on names accepted by checkHidDeviceName.
	 */
	@Override
	public void onDeviceFound(BluetoothDevice device) {
        LogUtil.d(GamesirUtil.LOGTAG,"InputInterceptor onDeviceFound " + device.getName() + "  bondState = " + device.getBondState());

		if (GamesirUtil.checkHidDeviceName(device.getName())) {
            MyWindowManager.updateConnLog("发现设备 " + device.getName());

			// An unpaired device is paired, a paired one goes straight to onBondedSuccess, and one
			// still bonding is only logged.
			if (BluetoothDevice.BOND_NONE == device.getBondState()) {
				LogUtil.d(GamesirUtil.LOGTAG,"InputInterceptor onDeviceFound --> hidConncetUtil.pair");

                MyWindowManager.updateConnLog(device.getName() + " 正在绑定...");

                hidConnectUtil.pair(device);
            } else if (BluetoothDevice.BOND_BONDED == device.getBondState()) {
				LogUtil.d(GamesirUtil.LOGTAG,"InputInterceptor onDeviceFound --> onBonded(bluetoothdevice)");

                MyWindowManager.updateConnLog(device.getName() + " 绑定成功");

				onBondedSuccess(device);
			}
		}
	}

	/**
	 * Discovery start and finish only write a line to the window's connection log.
	 */
	@Override
	public void onSearchStart() {
        LogUtil.e(GamesirUtil.LOGTAG,"InputInterceptor-->onSearchStart");

        MyWindowManager.updateConnLog("搜索设备开始...");
	}

	@Override
	public void onSearchOver() {
        LogUtil.e(GamesirUtil.LOGTAG,"InputInterceptor-->onSearchOver ");

        MyWindowManager.updateConnLog("搜索设备结束...");
	}

	/**
	 * Unbonding and a failed bond only add a log line to the window, and only for accepted names.
	 */
	@Override
	public void onUnBonded(BluetoothDevice device) {
        LogUtil.e(GamesirUtil.LOGTAG,"InputInterceptor-->onUnBonded   " + device.getName());

        if(GamesirUtil.checkHidDeviceName(device.getName())) {
            MyWindowManager.updateConnLog(device.getName() + " 解绑成功");
        }
    }

	@Override
	public void onBondedFaild(BluetoothDevice device) {
        LogUtil.e(GamesirUtil.LOGTAG,"InputInterceptor-->onBondedFaild  " + device.getName());

        if(GamesirUtil.checkHidDeviceName(device.getName())) {
            MyWindowManager.updateConnLog(device.getName() + " 绑定失败");
        }
    }

	/**
	 * Opens the link for an accepted bonded device: through the SPP service when BluetoothInstance
	 * reports SPP as the chosen link, otherwise as HID; the StateEvent here only carries the
	 * FoundDevice.
	 */
	@Override
	public void onBondedSuccess(BluetoothDevice device) {
        LogUtil.d(GamesirUtil.LOGTAG,"InputInterceptor-->onBondedSuccess  " + device.getName());

        if(GamesirUtil.checkHidDeviceName(device.getName())) {
            StateEvent stateEvent = new StateEvent();
            stateEvent.setState(4);
            stateEvent.setFoundDevice(new FoundDevice(device.getName(), device));

            if (BluetoothInstance.getInstance().isConnSPP()) {
                BluetoothInstance.getInstance().startServiceConnectToSPP(mContext, stateEvent.getFoundDevice());
            } else {
                BluetoothInstance.getInstance().connectToHid(mContext, stateEvent.getFoundDevice());
            }
        }

    }

    /**
     * Builds the report's form fields and posts them on a new thread so the network call stays off
     * the caller's thread; an error while building the fields is swallowed.
     */
    public static void report_usage(final String joystick_model, final String phone_model, final String connect_model) {
        try {
            final List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("model", "appstore"));
            params.add(new BasicNameValuePair("action",
                    "collect_joystick_active_sdk"));
            params.add(new BasicNameValuePair("joystick_model", joystick_model));
            params.add(new BasicNameValuePair("device_model", phone_model));
            params.add(new BasicNameValuePair("connect_model", connect_model));
            params.add(new BasicNameValuePair("version", Build.VERSION.RELEASE));
            // Uses the static identity fields that the constructor fills.
            params.add(new BasicNameValuePair("serial",packageName + "|" + versionName + "|" + appName));

            LogUtil.d(GamesirUtil.LOGTAG, "report usage， joystick_model: "
                    + joystick_model + " phone_model:" + phone_model
                    + " connect_model:" + connect_model);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    // The response is only logged; a non-JSON body or a missing status is caught
                    // and logged.
                    String responseBody = HttpUtil.Post(
                            FloatWindowConfig.SERVER_URL, params, 10, 10);

                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        int status = jsonObject.getInt("status");
                        LogUtil.d(GamesirUtil.LOGTAG, "report usage = "
                                + status);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.d(GamesirUtil.LOGTAG, e.toString());
                    }
                }
            }).start();

        } catch (Exception e) {
        }

    }
    
    /**
     * Per device id: 0 unchecked (the default for a missing key), 1 accepted, -1 rejected; filled
     * by CheckIsGamesir and kept for the life of this instance.
     */
    private SparseIntArray deviceCheckState = new SparseIntArray();

    /**
     * Outer key is the gamepad index, inner key the OR'd button mask, value the composite name;
     * onKeyDown and onKeyUp read it and the register methods write it.
     */
    private SparseArray<SparseArray<String>> compositeButtonMap = new SparseArray<SparseArray<String>>();

    /**
     * Fetches the support settings on a background thread and stores them in configSp; the results
     * land after loadSupportMode has already returned.
     */
    private void requestSupportConfig(final SharedPreferences configSp) {

        // A stored positive "GAMESIR_CHECK_LIMIT" skips the request before anything else is done;
        // 0 or a missing value lets it proceed.
        int reconnect_limit = configSp.getInt("GAMESIR_CHECK_LIMIT", 0);
        if (reconnect_limit > 0) {
            LogUtil.d(GamesirUtil.LOGTAG, "reconnect_limit is  " + reconnect_limit + " and not request");
            return;
        }

        final List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("model", "appstore"));
        params.add(new BasicNameValuePair("action", "connectmodel"));
        params.add(new BasicNameValuePair("brand", Build.BRAND));
        params.add(new BasicNameValuePair("device", Build.MODEL));
        params.add(new BasicNameValuePair("package", mContext.getPackageName()));
        params.add(new BasicNameValuePair("sdkversion", "4"));

        new Thread(new Runnable() {
            @Override
            public void run() {

                String responseBody = HttpUtil.Post(
                        FloatWindowConfig.SERVER_URL, params, 10, 10);

                try {
                    JSONObject jsonObject = new JSONObject(responseBody);

                    int status = jsonObject.getInt("status");
                    // Only status 1 changes anything; other replies are just logged.
                    if (1 == status) {
                        int forbidden = jsonObject.getInt("forbidden");

                        JSONArray connectArray = jsonObject.getJSONArray("connect");

                        String connectModelName;
                        // Stops at the first "hid" entry; a reply without one leaves an earlier
                        // saved "gamesir_supportHID" as it was.
                        for (int i = 0; i < connectArray.length(); i++) {
                            connectModelName = connectArray.getString(i);
                            if ("hid".equals(connectModelName)) {
                                FloatWindowConfig.setRecommendHID(true);
                                configSp.edit().putBoolean("gamesir_supportHID", true).commit();
                                break;
                            }
                        }
                        configSp.edit().putInt("gamesir_forbidden", forbidden).commit();

                        // The new mode takes effect for later dispatch calls in this process,
                        // while codeReceiverHelper keeps the value it was built with.
                        packageNameSupprotMode = forbidden;

                        // Each value is committed on its own, so if a later key such as
                        // "gamesirList" or "limit_reconnect" is missing, the JSONException leaves
                        // the earlier writes in place. Example: a reply without "gamesirList"
                        // still saves forbidden, isFirst and lastTime, so no new request is made
                        // for an hour.
                        configSp.edit().putBoolean("gamesir_isFirst", false).commit();
                        configSp.edit().putLong("gamesir_lastTime", System.currentTimeMillis()).commit();
                        // The server's device list replaces the one CheckIsGamesir reads, but
                        // devices already cached keep their earlier result.
                        configSp.edit().putString("gamesir_gamesirlist", jsonObject.getJSONArray("gamesirList").toString()).commit();

                        int limitReconnect = jsonObject.getInt("limit_reconnect");
                        // A positive limit stored here makes later calls skip the request.
                        configSp.edit().putInt("GAMESIR_CHECK_LIMIT", limitReconnect).commit();
                    }

                    LogUtil.d(GamesirUtil.LOGTAG, "response = " + responseBody);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.d(GamesirUtil.LOGTAG, e.toString());
                }

            }
        }).start();

    }

    /**
     * Returns the locally stored mode (2 when none is stored) and decides whether to refresh it
     * from the server.
     */
    private int loadSupportMode() {

        SharedPreferences configSp = mContext.getSharedPreferences("gamesir_config", Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);

        int forbidden = configSp.getInt("gamesir_forbidden", 2);

        boolean isFirst = configSp.getBoolean("gamesir_isFirst", true);   //设置第一次进来新请求，不同本地数据
        long lastTime = configSp.getLong("gamesir_lastTime", 0);

        // The first run, or a run more than an hour (3,600,000 ms) after the last saved reply,
        // starts a request; for example 90 minutes gives 5,400,000 ms and triggers it, while 30
        // minutes does not.
        if (isFirst) {
            LogUtil.d(GamesirUtil.LOGTAG, "checkSupport > isFirst");
            requestSupportConfig(configSp);

        } else if (System.currentTimeMillis() - lastTime > 3600000L) {
            LogUtil.d(GamesirUtil.LOGTAG, "checkSupport > " + "(1000 * 60 * 60 )");
            requestSupportConfig(configSp);

        } else {
            LogUtil.d(GamesirUtil.LOGTAG, "checkSupport > " + "from local");
            // Only the cached path applies the saved HID recommendation here; the request path
            // applies it when the reply arrives.
            boolean isSupportHID = configSp.getBoolean("gamesir_supportHID", false);
            if (isSupportHID) {
                FloatWindowConfig.setRecommendHID(true);
            }
        }
        return forbidden;
    }

    /**
     * Any failure, including a failed package lookup, returns an empty string instead of throwing.
     */
    public String getApplicationName() {
        String applicationName = "";
        try {
            PackageManager packageManager = null;
            ApplicationInfo applicationInfo = null;
            try {
                packageManager = mContext.getApplicationContext().getPackageManager();
                applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                applicationInfo = null;
            }
            applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (Exception e){

        }

        return applicationName;
    }

    /**
     * A non-static inner class, so an instance is created through an interceptor, as in
     * interceptor.new InputDeviceInfo(); the dispatch overloads read its name and ids when the
     * event carries no device.
     */
    public class InputDeviceInfo {
        public String name;
        public int productId;
        public int vendorId;
    }
}
