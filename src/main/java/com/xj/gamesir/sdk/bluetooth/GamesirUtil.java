/*
 * Helpers for the SDK: a name filter for controllers, an integration check that logs the first
 * missing permission or undeclared service, and a short call-stack logger. Nothing here throws or
 * changes state. The integration check reports problems only through the log.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.xj.gamesir.sdk.bluetooth.ble.BluetoothBLeService;
import com.xj.gamesir.sdk.floatwindow.FloatWindowService;

import java.util.List;

public class GamesirUtil {

    public static String LOGTAG = "gamesir";

    /**
     * Check for service in AndroidManifest.xml
     */
    private static boolean isServiceDeclared(Context context, Class serviceClass) {
        Intent intent = new Intent(context, serviceClass);
        PackageManager packageManager = context.getPackageManager();
        int flags = PackageManager.MATCH_DEFAULT_ONLY;
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentServices(intent, flags);
        // True when at least one service matches the explicit intent with MATCH_DEFAULT_ONLY,
        // which shows the service is declared in the manifest.
        if (resolveInfoList.size() <= 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * @return whether the given permission is granted
     */
    private static boolean hasPermission(Context context, String permission) {
        return PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(permission);
    }

    public static boolean checkHidDeviceName(String name) {
        // Matching ignores case. For example, "GameSir-G3" passes, while "Gamesir-BLE", "gamesir
        // gcm", null and "" fail.
        if (!TextUtils.isEmpty(name) && name.toLowerCase().contains("gamesir") && !name.toLowerCase().contains("ble") && !name.toLowerCase().contains("gcm")) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Each chain is if/else, so only the first missing permission is logged. The service checks
     * run only when all six permissions are granted.
     */
    public static void checkIntegrationSDK(Context context) {
        //check permission
        if (!hasPermission(context, Manifest.permission.BLUETOOTH)) {
            LogUtil.e(GamesirUtil.LOGTAG, "has not get " + Manifest.permission.BLUETOOTH);
        } else if (!hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN)) {
            LogUtil.e(LOGTAG, "has not get " + Manifest.permission.BLUETOOTH_ADMIN);
        } else if (!hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            LogUtil.e(LOGTAG, "has not get " + Manifest.permission.ACCESS_COARSE_LOCATION);
        } else if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            LogUtil.e(LOGTAG, "has not get " + Manifest.permission.ACCESS_FINE_LOCATION);
        } else if (!hasPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            LogUtil.e(LOGTAG, "has not get " + Manifest.permission.SYSTEM_ALERT_WINDOW);
        } else if (!hasPermission(context, Manifest.permission.INTERNET)) {
            LogUtil.e(LOGTAG, "has not get " + Manifest.permission.INTERNET);
        } else {
            //check declared service
            if (!isServiceDeclared(context, GamesirService.class)) {
                LogUtil.e(LOGTAG, "has not get com.xj.gamesir.sdk.bluetooth.GamesirService");
            } else if (!isServiceDeclared(context, FloatWindowService.class)) {
                LogUtil.e(LOGTAG, "has not get com.xj.gamesir.sdk.floatwindow.FloatWindowService");
            } else if (!isServiceDeclared(context, BluetoothBLeService.class)) {
                LogUtil.e(LOGTAG, "has not get com.xj.gamesir.sdk.bluetooth.ble.BluetoothBLeService");
            }

        }

    }

    public static void printCallStack() {
        // Index 0 is this method's own frame, so the loop starts at 1 and logs at most four caller
        // frames. Shorter stacks are clamped by callLength.
        StackTraceElement[] stacks = new Throwable().getStackTrace();
        int callLength = 5;
        if (stacks != null) {
            callLength = stacks.length < callLength ? stacks.length : callLength;
            String info = "callstack:\n";
            for (int i = 1; i < callLength; i++) {
                info += stacks[i].getClassName() + "/" + stacks[i].getFileName() + "/" + stacks[i].getMethodName() + "\n";
            }
            LogUtil.d(GamesirUtil.LOGTAG, info);
        }
    }
}
