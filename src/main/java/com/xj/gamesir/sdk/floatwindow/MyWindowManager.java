/*
 * Holds the floating windows and the controller connection state as static fields shared across
 * the app. createSmallWindow and createBigWindow build a view and its LayoutParams and add it
 * through a cached WindowManager. The remove methods take a view off the screen and null its
 * field, which is what isWindowShowing tests. Connection flags are set from outside and read by
 * isHandleConnected, which decides the icon picture. The update methods push status text or the
 * icon into whichever window exists and do nothing otherwise; like any view change, they belong on
 * the UI thread, which FloatWindowService ensures by posting to its handler.
 */
package com.xj.gamesir.sdk.floatwindow;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;

/**
 * 提供创建大悬浮窗和小悬浮窗的方法，以及更新连接状态显示的相关方法。
 */
public class MyWindowManager {

    /**
     * 小悬浮窗View的实例
     */
    private static FloatWindowSmallView smallView;

    /**
     * 大悬浮窗View的实例
     */
    private static FloatWindowBigView bigView;

    /**
     * 小悬浮窗View的参数
     */
    private static LayoutParams smallParams;

    /**
     * 大悬浮窗View的参数
     */
    private static LayoutParams bigParams;

    /**
     * 用于控制在屏幕上添加或移除悬浮窗
     */
    private static WindowManager windowManager;

    /**
     * ActivityManager的实例
     */
    private static ActivityManager activityManager;
    /**
     * Name of the last matching HID device found by FloatWindowSmallView; empty until one is seen.
     */
    public static String conn_dev_name = "";

    /**
     * BLE连接状态，true代表已连接，false代表未连接或断开
     */
    public static boolean isBLEConnnected = false;
    /**
     * Same as isBLEConnnected for SPP, HID and USB links; isHandleConnected treats any one of them
     * as connected.
     */
    public static boolean isSPPConnnected = false;
    public static boolean isHIDConnnected = false;
    public static boolean isHIDSupport = true;
    public static boolean isUSBConnnected = false;

    /**
     * 获取ActivityManager的实例
     */
    private static ActivityManager getActivityManager(Context context) {
        // Cached from the first context passed in and reused on later calls.
        if (activityManager == null) {
            activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
        }
        return activityManager;
    }

    /**
     * 创建悬浮窗大角标
     */
    public static void createBigWindow(Context context) {
        LogUtil.d(GamesirUtil.LOGTAG, "createBigWindow " + context);
        try {
            WindowManager windowManager = getWindowManager(context);
            int screenWidth = windowManager.getDefaultDisplay().getWidth();
            int screenHeight = windowManager.getDefaultDisplay().getHeight();
            // Only one big window exists at a time; calling again while it exists does nothing.
            if (bigView == null) {
                bigView = new FloatWindowBigView(context);
                bigParams = new LayoutParams();
                // Centres the window. On a 1080 x 1920 screen with a 600 x 400 big view, x = 540 -
                // 300 = 240 and y = 960 - 200 = 760. The size is FloatWindowBigView's static
                // value, read after its constructor has run.
                bigParams.x = screenWidth / 2 - FloatWindowBigView.viewWidth / 2;
                bigParams.y = screenHeight / 2 - FloatWindowBigView.viewHeight / 2;
                // API 19 to 23 use TYPE_TOAST; older versions and API 24 onward use TYPE_PHONE.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    bigParams.type = LayoutParams.TYPE_TOAST;
                } else {
                    bigParams.type = LayoutParams.TYPE_PHONE;
                }

                bigParams.format = PixelFormat.RGBA_8888;
                // NOT_TOUCH_MODAL lets touches outside the window reach what is below, and
                // NOT_FOCUSABLE leaves key input with the app.
                bigParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
                // Top-left gravity makes x and y offsets from the screen's top-left corner.
                bigParams.gravity = Gravity.LEFT | Gravity.TOP;
                bigParams.width = FloatWindowBigView.viewWidth;
                bigParams.height = FloatWindowBigView.viewHeight;
                windowManager.addView(bigView, bigParams);
            }

        } catch (Exception e) {
            // Any failure here is logged and swallowed, so callers get no signal.
            LogUtil.d(GamesirUtil.LOGTAG, "createBigWindow error  " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 创建悬浮窗小角标
     */
    public static void createSmallWindow(Context context) {
        LogUtil.d(GamesirUtil.LOGTAG, "createSmallWindow");
        WindowManager windowManager = getWindowManager(context);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        if (smallView == null) {
            smallView = new FloatWindowSmallView(context);
            // smallParams survive removeSmallWindow, so a recreated icon reappears where it was
            // last dragged or snapped; the configured ICON_LOCATION applies only on first
            // creation.
            if (smallParams == null) {
                smallParams = new LayoutParams();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    smallParams.type = LayoutParams.TYPE_TOAST;
                } else {
                    smallParams.type = LayoutParams.TYPE_PHONE;
                }

                smallParams.format = PixelFormat.RGBA_8888;
                smallParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
                smallParams.gravity = Gravity.LEFT | Gravity.TOP;
                // Read after the view's constructor, which is where these static sizes are set.
                smallParams.width = FloatWindowSmallView.viewWidth;
                smallParams.height = FloatWindowSmallView.viewHeight;
                setWindowParamsXY(FloatWindowConfig.ICON_LOCATION, screenWidth, screenHeight);
            }
            // Handed to the view so its drag handling moves this same window.
            smallView.setParams(smallParams);
            windowManager.addView(smallView, smallParams);

        }
    }


    /**
     * 如果WindowManager还未创建，则创建一个新的WindowManager返回。否则返回当前已创建的WindowManager。
     *
     * @param context 必须为应用程序的Context.
     * @return WindowManager的实例，用于控制在屏幕上添加或移除悬浮窗。
     */
    public static WindowManager getWindowManager(Context context) {
        // Cached statically from the first caller's context and reused for every later call,
        // whatever context is passed.
        if (windowManager == null) {
            windowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    /**
     * 检查手柄连接情况（BLE，HID，SPP，USB）
     *
     * @return true：已连接  false:未连接
     */
    public static boolean isHandleConnected() {
        LogUtil.d(GamesirUtil.LOGTAG, "--isHandleConnected--ble = " + isBLEConnnected + " hid = " + isHIDConnnected + " spp = " + isSPPConnnected + " usb = " + isUSBConnnected);
        return isBLEConnnected || isHIDConnnected || isSPPConnnected || isUSBConnnected;
    }

    /**
     * 判断窗口是否正在显示
     */
    public static boolean isWindowShowing() {
        // True while either window exists, so the service does not add a small icon while the big
        // window is up.
        return smallView != null || bigView != null;
    }

    /**
     * 移除大悬浮窗角标
     *
     * @param context 可传入应用程序上下文。
     */
    public static void removeBigWindow(Context context) {
        LogUtil.d(GamesirUtil.LOGTAG, "removeBigWindow");
        if (bigView != null) {
            WindowManager windowManager = getWindowManager(context);
            // Clearing the field after removal lets the next create build a fresh view and keeps
            // isWindowShowing accurate.
            windowManager.removeView(bigView);
            bigView = null;
        }

    }

    /**
     * 移除小悬浮窗角标
     *
     * @param context 可传入应用程序上下文。
     */
    public static void removeSmallWindow(Context context) {
        LogUtil.d(GamesirUtil.LOGTAG, "removeSmallWindow");
        if (smallView != null) {

            WindowManager windowManager = getWindowManager(context);
            windowManager.removeView(smallView);
            // Only the view is dropped; smallParams stay for the next createSmallWindow.
            smallView = null;
        }
    }

    /**
     * Writes into smallParams, so it must run after they are created, as createSmallWindow does.
     * Right and bottom positions set x or y to the full screen width or height, and unknown values
     * fall back to the centre-right position.
     */
    public static void setWindowParamsXY(int wLocation, int screenWidth, int screenHeight) {
        switch (wLocation) {
            case FloatWindowConfig.ICON_LOCATION_TOP_LEFT: // 左上
                smallParams.x = 0;
                smallParams.y = 0;
                break;
            case FloatWindowConfig.ICON_LOCATION_TOP_CENTER: // 上中
                smallParams.x = screenWidth / 2;
                smallParams.y = 0;
                break;
            case FloatWindowConfig.ICON_LOCATION_TOP_RIGHT: // 右上
                smallParams.x = screenWidth;
                smallParams.y = 0;
                break;
            case FloatWindowConfig.ICON_LOCATION_CENTER_LEFT: // 左中
                smallParams.x = 0;
                smallParams.y = screenHeight / 2;
                break;
            case FloatWindowConfig.ICON_LOCATION_CENTER_RIGHT: // 右中
                smallParams.x = screenWidth;
                smallParams.y = screenHeight / 2;
                break;
            case FloatWindowConfig.ICON_LOCATION_BOTTOM_LEFT: // 左下
                smallParams.x = 0;
                smallParams.y = screenHeight;
                break;
            case FloatWindowConfig.ICON_LOCATION_BOTTOM_CENTER: // 下中
                smallParams.x = screenWidth / 2;
                smallParams.y = screenHeight;
                break;
            case FloatWindowConfig.ICON_LOCATION_BOTTOM_RIGHT: // 右下
                smallParams.x = screenWidth;
                smallParams.y = screenHeight;
                break;
            default:
                smallParams.x = screenWidth;
                smallParams.y = screenHeight / 2;
                break;
        }
    }

    /**
     * update gamesir bluetooth status
     */
    public static void updateBleStatus(String conn_result) {
        if (bigView != null) {
            // Sets the text of the view with id 10004 in the big window; like the other status
            // updaters, it does nothing while the big window is absent.
            TextView textView = (TextView) bigView.findViewById(10004);
            textView.setText(conn_result);
        }
    }

    /**
     * update handle connect icon status
     */
    public static void updateConnIcon() {
        if (smallView != null) {
            // Refreshes the small icon's picture from the current connection flags.
            smallView.setIconBitmap();
        }
    }

    /**
     * update connect log status
     */
    public static void updateConnLog(String log_content) {
        if (bigView != null) {
            TextView conn_log = (TextView) bigView.findViewById(10003);
            conn_log.setText(log_content);
        }
    }

    /**
     * update handle hid status
     */
    public static void updateHidStatus(String hid_result) {
        if (bigView != null) {
            TextView textView = (TextView) bigView.findViewById(10001);
            textView.setText(hid_result);
        }
    }

    /**
     * update handle spp status
     */
    public static void updateSppStatus(String spp_result) {
        if (bigView != null) {
            TextView textView = (TextView) bigView.findViewById(10002);
            textView.setText(spp_result);
        }
    }
}
