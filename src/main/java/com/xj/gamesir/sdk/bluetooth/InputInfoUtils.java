/*
 * Reads the kernel's input device listing once, when an instance is built, by running cat on
 * /proc/bus/input/devices, and turns each block of lines into a DeviceInfo stored in a map keyed
 * by an id taken from the Sysfs path. The raw text is kept alongside for display. Every query
 * method reads that map: getInputDeviceList filters it to devices with absolute axes, the
 * Bluetooth and USB lists filter that result by type, and the lookups map an id or an Android
 * InputDevice to a stored entry.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.os.Build;
import android.view.InputDevice;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class InputInfoUtils {

    /**
     * Values stored as the device type, taken from the Sysfs path and compared with equals by the
     * Bluetooth and USB list methods.
     */
    public static final String BT = "BlueTooth";
    public static final String USB = "USB";


    public static String imsi = "204046330839890";
    public static String p = "0";
    public static String keyword = "电话";
    public static String tranlateKeyword = "%E7%94%B5%E8%AF%9D";

    /**
     * Keyed by the Sysfs input number plus one; a later block with the same id replaces the
     * earlier entry.
     */
    private HashMap<Integer, DeviceInfo> devices = new HashMap<Integer, DeviceInfo>();
    /**
     * Full listing text, each line followed by a newline, as returned by getallinfoText.
     */
    private String allInfoText = "";

    public InputInfoUtils() {
        devices = new HashMap<Integer, DeviceInfo>();

        // Parsing runs only here, so the map reflects the devices present when the instance was
        // built; later connections need a new instance.
        allInfoText = readDeviceListing();
    }

    // Parses /proc/bus/input/devices into the device map and returns the raw listing.
    private String readDeviceListing() {
        Process process = null;
        InputStreamReader ir = null;
        try {
            process = Runtime.getRuntime().exec("cat /proc/bus/input/devices");
            // Reads the command's standard output as UTF-8.
            ir = new InputStreamReader(process.getInputStream(), "utf8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        BufferedReader input = new BufferedReader(ir);
        StringBuffer text = new StringBuffer("");

        String line;
        // Collects the fields of the current block; it is replaced with a fresh object after each
        // block ends, so no values carry over between devices.
        DeviceInfo deviceInfo = new DeviceInfo();
        try {
            // Each line is appended to the raw text first, then matched against the field prefixes
            // in a fixed order. A block is stored only when a line shorter than two characters
            // follows it, so a final block with no trailing blank line is never stored.
            while ((line = input.readLine()) != null) {
                text.append(line);
                text.append("\n");

                // A (nearly) empty line ends the block of one device
                if (line.length() < 2) {
                    // Skip the "Usb Joystick" entry that reports an LED value
                    if (deviceInfo.getName().equals("Usb Joystick Usb Joystick")) {
                        // Dropped only when getLED() is not -1; the block is discarded and parsing
                        // goes on with a fresh object.
                        if (deviceInfo.getLED() != -1) {
                            deviceInfo = new DeviceInfo();
                            continue;
                        }
                    }

                    // Number the device among those already stored with the same name
                    int num = 1;
                    // Only stored devices count. Example: if two blocks named "Gamepad" are stored
                    // already, this one gets num 3, while the first one got 1.
                    for (int key : devices.keySet()) {
                        if (devices.get(key).getName().equals(deviceInfo.getName())) {
                            num++;
                        }
                    }
                    deviceInfo.setNum(num);

                    // Blocks whose id is still -1 are not stored, though their lines remain in the
                    // raw text.
                    if (deviceInfo.getDeviceId() != -1) {
                        devices.put(deviceInfo.getDeviceId(), deviceInfo);
                    }
                    deviceInfo = new DeviceInfo();
                    continue;
                }
                if (line.indexOf("Bus=") != -1) {
                    // Example: "I: Bus=0005 Vendor=1234 Product=5678 Version=0100" splits into
                    // Bus=0005, Vendor=1234 and so on; each value after = is parsed as hex, so Bus
                    // becomes 5 and Vendor 0x1234.
                    String[] fields = line.split(": ")[1].split(" ");
                    if (fields.length > 0) {
                        String bus = fields[0].split("=")[1];
                        deviceInfo.setBus(Integer.valueOf(bus, 16));
                    }
                    if (fields.length > 1) {
                        String vendor = fields[1].split("=")[1];
                        deviceInfo.setVendor(Integer.valueOf(vendor, 16));
                    }
                    if (fields.length > 2) {
                        String product = fields[2].split("=")[1];
                        deviceInfo.setProduct(Integer.valueOf(product, 16));
                    }
                    if (fields.length > 3) {
                        String version = fields[3].split("=")[1];
                        deviceInfo.setVersion(Integer.valueOf(version, 16));
                    }
                    continue;
                }
                // Name is tested before the bit-mask prefixes, so a quoted name that contains text
                // such as KEY= is still taken as the name; the name is the text between the first
                // pair of quotes.
                if (line.indexOf("Name=") != -1) {
                    try {
                        deviceInfo.setName(line.split("\"")[1]);
                    } catch (Exception e) {
                    }
                    continue;
                }
                // An empty value, as in "Phys=", leaves split with one element, so the index
                // throws and the field keeps its earlier value; Uniq behaves the same.
                if (line.indexOf("Phys=") != -1) {
                    try {
                        deviceInfo.setPhys(line.split("=")[1]);
                    } catch (Exception e) {
                    }
                    continue;
                }
                if (line.indexOf("Sysfs=") != -1) {
                    try {
                        // Example: Sysfs=/devices/virtual/input/input7 leaves "7" after the last
                        // /input, giving id 8. If that parse throws, the type and hci flag are not
                        // set either. The usb test comes first, so a path containing both words is
                        // typed USB; hci is matched without regard to case.
                        deviceInfo.setDeviceId(Integer.valueOf(line.substring(line.lastIndexOf("/input") + 6)) + 1);
                        if (line.indexOf("usb") != -1) {
                            deviceInfo.setDeviceType(USB);
                        } else if (line.indexOf("bluetooth") != -1) {
                            deviceInfo.setDeviceType(BT);
                        }
                        if (line.toLowerCase().indexOf("hci") != -1) {
                            deviceInfo.setishcidev(true);
                        }
                    } catch (Exception e) {
                    }
                    continue;
                }

                if (line.indexOf("Uniq=") != -1) {
                    try {
                        deviceInfo.setUniq(line.split("=")[1]);
                    } catch (Exception e) {
                    }
                    continue;
                }
                if (line.indexOf("Handlers=") != -1) {
                    try {
                        // Handlers, KEY and ABS are kept as arrays of the space-separated words
                        // after the = sign.
                        deviceInfo.setHandlers(line.split("=")[1].split(" "));
                    } catch (Exception e) {
                    }
                    continue;
                }
                if (line.indexOf("PROP=") != -1) {
                    try {
                        // PROP, REL and MSC are parsed as decimal while LED is parsed as hex; a
                        // value that fails to parse leaves the field unchanged.
                        deviceInfo.setPROP(Integer.valueOf(line.split("=")[1]));
                    } catch (Exception e) {
                    }
                    continue;
                }
                if (line.indexOf("EV=") != -1) {
                    try {
                        deviceInfo.setEV(line.split("=")[1]);
                    } catch (Exception e) {
                    }
                    continue;
                }
                if (line.indexOf("KEY=") != -1) {
                    try {
                        deviceInfo.setKEY(line.split("=")[1].split(" "));
                    } catch (Exception e) {
                    }
                    continue;
                }
                if (line.indexOf("REL=") != -1) {
                    try {
                        deviceInfo.setREL(Integer.valueOf(line.split("=")[1]));
                    } catch (Exception e) {
                    }
                    continue;
                }
                if (line.indexOf("ABS=") != -1) {
                    try {
                        deviceInfo.setABS(line.split("=")[1].split(" "));
                    } catch (Exception e) {
                    }
                    continue;
                }
                if (line.indexOf("MSC=") != -1) {
                    try {
                        deviceInfo.setMSC(Integer.valueOf(line.split("=")[1]));
                    } catch (Exception e) {
                    }
                    continue;
                }
                if (line.indexOf("LED=") != -1) {
                    try {
                        deviceInfo.setLED(Integer.valueOf(line.split("=")[1], 16));
                    } catch (Exception e) {
                    }
                    continue;
                }

            }
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs after the read loop whether or not reading threw an IOException.
        process.destroy();
        return text.toString();
    }

    /**
     * Builds a new list on each call, in HashMap iteration order. A device qualifies when getMSC()
     * is not -1 and it has ABS words, or when it is an hci device with ABS words; devices with no
     * ABS line are always left out.
     */
    public List<DeviceInfo> getInputDeviceList() {
        Iterator<Integer> iterator = devices.keySet().iterator();
        List<DeviceInfo> inputDevices = new ArrayList<>();
        while (iterator.hasNext()) {
            Integer key = iterator.next();
            if (devices.get(key).getMSC() != -1 && devices.get(key).getABS() != null) {
                inputDevices.add(devices.get(key));
            } else {
                if (devices.get(key).getishcidev()) {
                    // host controller device with absolute axes
                    if (devices.get(key).getABS() != null)
                        inputDevices.add(devices.get(key));
                }
            }
        }
        return inputDevices;
    }

    /**
     * Rebuilds the filtered list on every call just to count it.
     */
    public int getInputDeviceCount() {
        return getInputDeviceList().size();
    }

    /**
     * Devices whose Sysfs path named neither usb nor bluetooth fall in neither this list nor the
     * USB one.
     */
    public List<DeviceInfo> getBTInputDeviceList() {
        List<DeviceInfo> deviceList = getInputDeviceList();
        List<DeviceInfo> btDeviceList = new ArrayList<>();
        for (DeviceInfo device : deviceList) {
            if (device.getDeviceType().equals(BT)) {
                btDeviceList.add(device);
            }
        }

        return btDeviceList;
    }

    public int getBTInputDeviceCount() {
        return getBTInputDeviceList().size();
    }

    public List<DeviceInfo> getUSBInputDeviceList() {
        List<DeviceInfo> deviceList = getInputDeviceList();
        List<DeviceInfo> usbDeviceList = new ArrayList<>();
        for (DeviceInfo device : deviceList) {
            if (device.getDeviceType().equals(USB)) {
                usbDeviceList.add(device);
            }
        }

        return usbDeviceList;
    }

    public int getUSBInputDeviceCount() {
        return getUSBInputDeviceList().size();
    }

    /**
     * Keys are the Sysfs-derived ids, so this checks against the parsed listing, not against
     * Android's current devices.
     */
    public boolean isNotFoundDevice(int deviceId) {
        return !devices.containsKey(deviceId);
    }

    public String getallinfoText() {
        return allInfoText;
    }

    /**
     * From KitKat on, the Android id is resolved through InputDevice and matched by vendor and
     * product, returning the first stored entry in map order that has both, so two identical
     * controllers resolve to the same entry. Before KitKat the id is used directly as a map key.
     * Returns null when nothing matches or Android knows no such device.
     */
    public DeviceInfo getDeviceInfo(int deviceId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            InputDevice device = InputDevice.getDevice(deviceId);
            if (device == null) {
                return null;
            }
            int productId = device.getProductId();
            int vendorId = device.getVendorId();
            for (int keyDeviceId : devices.keySet()) {
                if (productId == devices.get(keyDeviceId).getProduct() && vendorId == devices.get(keyDeviceId).getVendor()) {
                    return devices.get(keyDeviceId);
                }
            }
            return null;
        } else {
            if (devices.containsKey(deviceId)) {
                return devices.get(deviceId);
            } else {
                return null;
            }
        }
    }

    /**
     * Uses the id directly as a map key on every API level, unlike getDeviceInfo; returns
     * "unKnown" when the key is absent.
     */
    public String getDeviceName(int deviceId) {
        if (devices.containsKey(deviceId))
            return devices.get(deviceId).getName();
        else
            return "unKnown";
    }

    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();
}
