package com.xj.gamesir.sdk.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.xj.gamesir.sdk.GameHost;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job G10: the pads' display names, the USB pad flag and the kernel's input device list. */
@RunWith(RobolectricTestRunner.class)
public class InputDeviceUtilTest {

    private static final String G3 = "小鸡手柄G3";
    private final Activity activity = new GameHost().activity;

    @Before
    public void setUp() throws Exception {
        GameHost.resetStatics();
    }

    private InputDevice device(int id, String name, int productId, int vendorId, int sources) {
        return new InputDevice.Builder().setId(id).setName(name).setProductId(productId).setVendorId(vendorId)
                .setSources(sources).addMotionRange(MotionEvent.AXIS_X, sources, -1, 1, 0, 0, 0).build();
    }

    private String displayName(String name, int productId, int vendorId) {
        return InputDeviceUtil.getDisplayName(activity, device(1, name, productId, vendorId, InputDevice.SOURCE_JOYSTICK));
    }

    @Test
    public void g10_aUsbPadIsFlaggedAndNamedWhileItIsPlugged() {
        InputManager inputManager = activity.getSystemService(InputManager.class);
        shadowOf(inputManager).addInputDevice(device(3, "gpio-keys", 1, 1, InputDevice.SOURCE_KEYBOARD));
        InputDeviceUtil.updateInputDeviceList(activity);
        assertFalse(MyWindowManager.isUSBConnnected);

        shadowOf(inputManager).addInputDevice(device(4, "Gamesir-G3f USB", 0x55a, 0x5ac, InputDevice.SOURCE_JOYSTICK));
        InputDeviceUtil.updateInputDeviceList(activity);
        assertTrue(MyWindowManager.isUSBConnnected);
        assertEquals(G3, MyWindowManager.conn_dev_name);

        shadowOf(inputManager).removeInputDevice(4);
        InputDeviceUtil.updateInputDeviceList(activity);
        assertFalse(MyWindowManager.isUSBConnnected);
    }

    @Test
    public void displayNamesByNameOrIdsFromTheStoredList() {
        assertEquals("Gamesir-G2", InputDeviceUtil.cutDeviceName("xiaoji Gamesir-G2 "));
        assertEquals("GameSir-G3s", InputDeviceUtil.cutDeviceName(" GameSir-G3s Controller"));
        assertEquals("Gamesir-G3", InputDeviceUtil.cutDeviceName(" Gamesir-G3 "));
        assertEquals(" Xbox Pad ", InputDeviceUtil.cutDeviceName(" Xbox Pad "));

        assertEquals(G3, displayName("gamesir-g3s Controller", 1, 2));
        assertEquals("小鸡手柄(2.4G)", displayName("Wireless Controller", 0x22d, 0x5ac));
        assertEquals("Xbox Controller", displayName("Xbox Controller", 0x2e0, 0x45e));

        activity.getSharedPreferences("gamesir_config", 0).edit().putString("gamesir_gamesirlist",
                "[{\"driveName\":\"Gamesir-G3s\",\"keyName\":\"G3s\",\"vid\":\"05ac\",\"pid\":\"046f\"}]").commit();
        assertEquals("G3s", displayName("Gamesir-G3s Controller", 1, 2));
        assertEquals("Wireless Controller", displayName("Wireless Controller", 0x22d, 0x5ac));
    }

    private static final String LISTING = "I: Bus=0003 Vendor=05ac Product=055a Version=0111\n"
            + "N: Name=\"Gamesir-G3f\"\nP: Phys=usb-xhci-hcd.0-1/input0\n"
            + "S: Sysfs=/devices/platform/usb1/1-1/1-1:1.0/0003:05AC:055A.0001/input/input4\n"
            + "U: Uniq=\nH: Handlers=event4 js0\nB: EV=1b\nB: KEY=7fff0000 0 0 0\nB: ABS=30627\nB: MSC=10\n\n"
            + "I: Bus=0019 Vendor=0001 Product=0001 Version=0100\nN: Name=\"gpio-keys\"\n"
            + "S: Sysfs=/devices/platform/gpio-keys/input/input0\nH: Handlers=event0\nB: KEY=1c0000 0 0 0\n\n"
            + "I: Bus=0005 Vendor=05ac Product=046f Version=0001\nN: Name=\"GameSir-G3s\"\n"
            + "S: Sysfs=/devices/virtual/bluetooth/hci0/hci0:12/0005:05AC:046F.0002/input/input7\n"
            + "H: Handlers=kbd event7\nB: ABS=3003f\n\n";

    /** Run in a JVM of its own, whose PATH starts with a `cat` that gives LISTING for /proc/bus/input/devices. */
    public static void main(String[] args) {
        List<String> found = new ArrayList<String>();
        for (DeviceInfo info : new InputInfoUtils().getInputDeviceList()) {
            found.add(info.getDeviceId() + " " + info.getName() + " " + info.getDescriptor() + " "
                    + info.getDeviceType() + " event" + info.getEventId() + " #" + info.getNum());
        }
        Collections.sort(found);
        System.out.print(String.join("\n", found));
    }

    @Test
    public void kernelListingIsParsed() throws Exception {
        File bin = Files.createTempDirectory("listing").toFile();
        File cat = new File(bin, "cat");
        Files.write(cat.toPath(), ("#!/bin/sh\n[ \"$1\" = /proc/bus/input/devices ] && printf '%s' '" + LISTING + "'\n")
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(cat.setExecutable(true));
        ProcessBuilder run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), InputDeviceUtilTest.class.getName());
        run.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
        Process process = run.redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor());
        assertEquals("5 Gamesir-G3f Vendor_5ac_Product_55a USB event4 #1\n"
                + "8 GameSir-G3s Vendor_5ac_Product_46f BlueTooth event7 #1", out);
    }
}
