/*
 * Resolves a friendly name for a connected gamepad and keeps the shared connection state in
 * MyWindowManager current. cutDeviceName reduces a raw device name to a single word.
 * getDisplayName and updateInputDeviceList then look that word up in a JSON list stored in the
 * "gamesir_config" preferences, which falls back to a built-in default. The lookup tries driveName
 * first, then four-digit hex pid and vid. updateInputDeviceList scans the input devices, stores
 * the first joystick's resolved name in conn_dev_name and sets isUSBConnnected; if the scan finds
 * no joystick it clears that flag and may clear isHIDSupport.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.xj.gamesir.sdk.floatwindow.MyWindowManager;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class InputDeviceUtil {
    /**
     * Determines if all of the bits indicated by the bitMask argument are set in sourceFlags.
     *
     * @param bitMask the source mask. Examples of source masks are InputDevice.SOURCE_CLASS_POINTER or InputDevice.SOURCE_TOUCHSCREEN
     */
    private static boolean hasFlags(int sourceFlags, int bitMask) {
        // Only a full match counts: flags 0b0110 with mask 0b0100 gives true, but the same flags
        // with mask 0b1100 give false because one bit of the mask is missing.
        return (sourceFlags & bitMask) == bitMask;
    }

    /**
     * From the name of the device cut the kinds of manufacturers and unknown string
     */
    public static String cutDeviceName(String name) {
        // Names without "gamesir" in any letter case come back unchanged. A null name throws
        // NullPointerException here.
        if (name.toLowerCase().contains("gamesir")) {
            //去掉设备名前后空格
            String tmpName = name.trim();
            if (tmpName.toLowerCase().contains("xiaoji")) {
                //取空格后的字符串
                Pattern p = Pattern.compile("\\s+[^\\s]+");
                Matcher m = p.matcher(tmpName);
                if (m.find()) {
                    name = m.group(0).trim();
                    return name;
                }
            } else {
                //取空格前的字符串
                Pattern p = Pattern.compile("[^\\s]+\\s+");
                Matcher m = p.matcher(tmpName);
                if (m.find()) {
                    name = m.group(0).trim();
                    return name;
                }
            }
            // Reached when neither pattern matched, such as for a one-word name. The result is
            // then the whole trimmed name.
            name = tmpName.trim();
        }
        return name;
    }


    /**
     * Finds the display name for this device
     *
     * @param dev an InputDevice
     * @return the name of the InputDevice
     */
    public static String getDisplayName(Context context, InputDevice dev) {
        // The shortened name is what the driveName pass below compares against.
        String name = InputDeviceUtil.cutDeviceName(dev.getName());
        // Both IDs stay 0 when no source supplies them, and they then format as "0000" in the ID
        // pass.
        int productID = 0, vendorID = 0;

        // InputDevice only offers getProductId and getVendorId from API 19. Older systems read the
        // IDs from InputInfoUtils instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            productID = dev.getProductId();
            vendorID = dev.getVendorId();
        } else {
            InputInfoUtils inputInfoUtils = new InputInfoUtils();
            List<DeviceInfo> devs = inputInfoUtils.getInputDeviceList();
            for (DeviceInfo info : devs) {
                // The match is exact and case-sensitive on the trimmed raw names, and the first
                // matching entry wins.
                if (dev.getName().trim().equals(info.getName().trim())) { // 比较不确定此处是否可以这样。
                    productID = info.getProduct();
                    vendorID = info.getVendor();
                    break;
                }

            }
        }


        // MODE_MULTI_PROCESS is passed only above API 8 so that other processes see the same
        // "gamesir_config" file.
        SharedPreferences sharedPreferences = context.getSharedPreferences("gamesir_config",
                (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE));
        // The stored list replaces the default whenever the key exists. Every entry needs
        // driveName, keyName, pid and vid, because a missing key throws JSONException and the
        // method then returns the shortened name.
        String gamepadListJson = sharedPreferences.getString("gamesir_gamesirlist",
                "[{\"driveName\":\"Usb Joystick Usb Joystick\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4-AK47\",\"vid\":\"2358\",\"pid\":\"00d3\"},{\"driveName\":\"Gamesir-G2s\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G2\",\"vid\":\"ffff\",\"pid\":\"046d\"},{\"driveName\":\"Gamesir-G2\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G2\",\"vid\":\"ffff\",\"pid\":\"046d\"},{\"driveName\":\"xiaoji Gamesir-G2\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G2\",\"vid\":\"05ac\",\"pid\":\"033c\"},{\"driveName\":\"Gamesir-G2s\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G2\",\"vid\":\"05ac\",\"pid\":\"022c\"},{\"driveName\":\"Gamesir-G2u\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4\u84dd\u7259\",\"vid\":\"ffff\",\"pid\":\"046e\"},{\"driveName\":\"Gamesir-G2u\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4(2.4G)\",\"vid\":\"05ac\",\"pid\":\"022d\"},{\"driveName\":\"Gamesir-G3f\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G3\",\"vid\":\"05ac\",\"pid\":\"055a\"},{\"driveName\":\"Gamesir-G3w\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G3\",\"vid\":\"05ac\",\"pid\":\"055b\"},{\"driveName\":\"GameSir-G3\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G3\",\"vid\":\"05ac\",\"pid\":\"046f\"},{\"driveName\":\"GameSir-G3s\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G3\",\"vid\":\"05ac\",\"pid\":\"046f\"},{\"driveName\":\"GameSir-G3s\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G3\",\"vid\":\"05ac\",\"pid\":\"033d\"}]");
        try {
            JSONArray jArray = new JSONArray(gamepadListJson);
            int count = jArray.length();
            for (int k = 0; k < count; k++) {
                // The name pass runs first, so a driveName match beats an ID match. Entries are
                // checked in array order and the first case-insensitive hit wins.
                if (name.equalsIgnoreCase(jArray.getJSONObject(k).getString("driveName"))) {
                    name = jArray.getJSONObject(k).getString("keyName");
                    return name;
                }
            }

            // This second pass runs only when no driveName matched.
            for (int k = 0; k < count; k++) {
                String productid = jArray.getJSONObject(k).getString("pid");
                // The match is by equality with the stored four-digit hex text, so a product ID of
                // 0x33c becomes "033c". Both pid and vid must match.
                if (String.format("%04x", productID).equalsIgnoreCase(productid) &&
                        String.format("%04x", vendorID).equalsIgnoreCase(jArray.getJSONObject(k).getString("vid"))) {
                    name = jArray.getJSONObject(k).getString("keyName");
                    return name;
                }
            }
        } catch (JSONException e) {
            // On malformed JSON the method returns the shortened name, since name has not been
            // reassigned yet.
            e.printStackTrace();
        }
        // With no match in either pass, the result is the shortened device name.
        return name;
    }

    /**
     * Determines whether a device is a joystick based on its sources.
     */
    public static boolean isStickJoy(InputDevice dev) {
        // Before API 12 no device counts as a joystick.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // The device needs the full joystick source bits and an X-axis range for that source.
            // A device named exactly "eventserver-Joystick" is excluded.
            return hasFlags(dev.getSources(), InputDevice.SOURCE_JOYSTICK)
                    && dev.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK) != null
                    && !"eventserver-Joystick".equals(dev.getName());
        } else {
            return false;
        }


    }

    public static void updateInputDeviceList(Context context) {
        // This flag stays true unless some device scanned before the first joystick has a raw name
        // equal to the current conn_dev_name.
        boolean connectedDeviceMissing = true;
        int[] ids = InputDevice.getDeviceIds();
        InputDevice inputDevice;

        for (int i = 0; i < ids.length; i++) {
            inputDevice = InputDevice.getDevice(ids[i]);
            // A null device ends the method at once, so the flag updates at the end are skipped as
            // well.
            if (inputDevice == null) {
                return;
            }
            // This comparison runs before the joystick filter, so non-joystick devices can also
            // clear the flag.
            if (inputDevice.getName().equals(MyWindowManager.conn_dev_name)) {
                connectedDeviceMissing = false;
            }

            if (!InputDeviceUtil.isStickJoy(inputDevice)) {
                continue;
            }

            // The loop body below always returns, so only the first joystick in ID order is
            // handled.
            MyWindowManager.isUSBConnnected = true;

            // conn_dev_name first holds the shortened raw name. A list entry found below may then
            // replace it with its keyName.
            MyWindowManager.conn_dev_name = InputDeviceUtil.cutDeviceName(inputDevice.getName());
            int productID = 0, vendorID = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                productID = inputDevice.getProductId();
                vendorID = inputDevice.getVendorId();
            } else {
                InputInfoUtils inputInfoUtils = new InputInfoUtils();
                List<DeviceInfo> devs = inputInfoUtils.getInputDeviceList();
                for (DeviceInfo info : devs) {
                    if (inputDevice.getName().trim().equals(info.getName().trim())) { // 比较不确定此处是否可以这样。
                        productID = info.getProduct();
                        vendorID = info.getVendor();
                        break;
                    }

                }
            }
            // Integer.toHexString does not pad, so the log shows "46f" where the lookup below
            // compares "046f".
            LogUtil.d(GamesirUtil.LOGTAG, "get pid = " + Integer.toHexString(productID)
                    + "  vid = " + Integer.toHexString(vendorID));
            SharedPreferences sharedPreferences = context.getSharedPreferences("gamesir_config",
                    (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE));
            String gamepadListJson = sharedPreferences.getString("gamesir_gamesirlist",
                    "[{\"driveName\":\"Usb Joystick Usb Joystick\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4-AK47\",\"vid\":\"2358\",\"pid\":\"00d3\"},{\"driveName\":\"Gamesir-G2s\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G2\",\"vid\":\"ffff\",\"pid\":\"046d\"},{\"driveName\":\"Gamesir-G2\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G2\",\"vid\":\"ffff\",\"pid\":\"046d\"},{\"driveName\":\"xiaoji Gamesir-G2\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G2\",\"vid\":\"05ac\",\"pid\":\"033c\"},{\"driveName\":\"Gamesir-G2s\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G2\",\"vid\":\"05ac\",\"pid\":\"022c\"},{\"driveName\":\"Gamesir-G2u\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4\u84dd\u7259\",\"vid\":\"ffff\",\"pid\":\"046e\"},{\"driveName\":\"Gamesir-G2u\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4(2.4G)\",\"vid\":\"05ac\",\"pid\":\"022d\"},{\"driveName\":\"Gamesir-G3f\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G3\",\"vid\":\"05ac\",\"pid\":\"055a\"},{\"driveName\":\"Gamesir-G3w\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G3\",\"vid\":\"05ac\",\"pid\":\"055b\"},{\"driveName\":\"GameSir-G3\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G3\",\"vid\":\"05ac\",\"pid\":\"046f\"},{\"driveName\":\"GameSir-G3s\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G3\",\"vid\":\"05ac\",\"pid\":\"046f\"},{\"driveName\":\"GameSir-G3s\",\"keyName\":\"\u5c0f\u9e21\u624b\u67c4G3\",\"vid\":\"05ac\",\"pid\":\"033d\"}]");
            try {
                JSONArray jArray = new JSONArray(gamepadListJson);
                int count = jArray.length();
                for (int k = 0; k < count; k++) {
                    // Same two-pass lookup as getDisplayName, but the result is written into
                    // conn_dev_name instead of being returned.
                    if (MyWindowManager.conn_dev_name.equalsIgnoreCase(jArray.getJSONObject(k).getString("driveName"))) {
                         MyWindowManager.conn_dev_name = jArray.getJSONObject(k).getString("keyName");
                        return;
                    }
                }

                for (int k = 0; k < count; k++) {
                    String productid = jArray.getJSONObject(k).getString("pid");
                    // Same rule as in getDisplayName. For example, product ID 0x46f gives "046f".
                    if (String.format("%04x", productID).equalsIgnoreCase(productid) &&
                            String.format("%04x", vendorID).equalsIgnoreCase(jArray.getJSONObject(k).getString("vid"))) {
                         MyWindowManager.conn_dev_name = jArray.getJSONObject(k).getString("keyName");
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Returning here even without a list match skips the resets below, so isUSBConnnected
            // stays true while a joystick is present.
            return;
        }
        // Reached only when every device was non-null and none was a joystick. HID support is
        // cleared only if HID was marked connected and no device name equalled conn_dev_name.
        if (MyWindowManager.isHIDConnnected && connectedDeviceMissing) {
            MyWindowManager.isHIDSupport = false;
        }
        MyWindowManager.isUSBConnnected = false;

    }
}
