/*
 * Reads fixed 12-byte controller reports from a Bluetooth input stream on its own thread. It
 * decodes them into button states and axis values and broadcasts the full state after every
 * report. run sets GamesirBTConnector's static connected flag, sets driverStarted, and loops read
 * → parseKeyData → broadcast. parseKeyData updates the keyvalues and values fields in place, so
 * state carries across reports. terminateStopDriver or more than ten read or parse failures end
 * the loop. The failure path also broadcasts ACTION_SPP_DISCONNECTED and unregisters the device.
 */
package com.xj.gamesir.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;

public class GamesirDataParser implements Runnable {
    public static final String DRIVER_NAME = "HID.";
    public static final String DISPLAY_NAME = "Wiimote (HID)";
    /**
     * Bitmask derived from the hat nibble: 1 up, 2 down, 4 left, 8 right. For example, up+right is
     * 9.
     */
    public int hatchange;
    private Context context;
    /**
     * Indices 0–3 hold the two sticks (x, y), 4 and 5 hold the triggers, and 6 and 7 hold the hat
     * as x and y, with up as -1.
     */
    float[] values = new float[8];
    /**
     * One 0/1 entry per button: 0–9 and 14–16 come from report bits, and 10–13 are derived from
     * hatchange.
     */
    int[] keyvalues = new int[17];
    private String lastData = "";
    private StringBuilder builder = new StringBuilder();
    /**
     * The read loop runs only while both driverStarted and isRunning are true. Clearing either one
     * ends it after the current pass.
     */
    private volatile boolean driverStarted = false;
    public volatile boolean isRunning = true;
    boolean active = true;
    private InputStream inputStream;
    private BluetoothDevice device;
    private Intent intent;

    /**
     * A single Intent is built once and reused for every key broadcast. Each report overwrites its
     * extras.
     */
    public GamesirDataParser(BluetoothDevice device, InputStream inputStream, Context context) {
        this.device = device;
        this.inputStream = inputStream;
        this.context = context;
        intent = new Intent();
        intent.setAction("KEY_CODE_FROM_SERVICE_SDK");
        intent.setPackage(context.getPackageName());
    }

    /**
     * Maps a byte 0–255 to roughly -1..1 around 128. Values near either end snap to ±1, and values
     * inside ±0.02 snap to 0. Examples: 0 gives -1.0; 255 gives 0.992, which snaps to 1.0; 130
     * gives 0.0156, which becomes 0; 200 gives 0.5625.
     */
    private float filterAxisValue(int axisInt) {
        float axisValue = (axisInt - 128.0F) / 128.0F;
        if (axisValue < -0.98D) {
            axisValue = -1.0F;
        }

        if (axisValue > 0.98D) {
            axisValue = 1.0F;
        }

        if (axisValue > -0.02D && axisValue < 0.02D) {
            axisValue = 0.0F;
        }

        return axisValue;
    }

    /**
     * Expects unsigned values, at least 11 of them. data[1] selects the report type. Any other
     * type leaves all state untouched, so the next broadcast repeats the previous state.
     */
    private void parseKeyData(int[] data) {
        switch (data[1]) {
            // A short report that updates only keyvalues[16], from bit 0x08 of data[2]. All other
            // buttons and axes keep their last values.
            case 0x12:
                if ((data[2] & 8) == 8) {
                    if (keyvalues[16] != 1) {
                        keyvalues[16] = 1;
                    }
                } else {
                    if (keyvalues[16] != 0) {
                        keyvalues[16] = 0;
                    }
                }

                break;
            // Full report: bytes 2–5 are the sticks and 6–7 the triggers. In data[8], bits 0x01,
            // 0x02, 0x08, 0x10, 0x40 and 0x80 map in that order to keyvalues[0] through
            // keyvalues[5].
            case 0xC4:
                float leftAxisX = filterAxisValue(data[2]);
                values[0] = leftAxisX;
                float leftAxisY = filterAxisValue(data[3]);
                values[1] = leftAxisY;
                float rightAxisX = filterAxisValue(data[4]);
                values[2] = rightAxisX;
                float rightAxisY = filterAxisValue(data[5]);
                values[3] = rightAxisY;
                // Triggers pass through the same centred mapping, so any byte below 128 gives a
                // negative value that the 0.002 floor turns into 0. Example: 64 gives -0.5, which
                // becomes 0; 192 gives 0.5.
                float brakeAxis = filterAxisValue(data[6]);

                if (brakeAxis > 0.98D) {
                    brakeAxis = 1.0F;
                }
                if (brakeAxis < 0.002D) {
                    brakeAxis = 0.0F;
                }
                values[4] = brakeAxis;
                float throttleAxis = filterAxisValue(data[7]);

                if (throttleAxis > 0.98D) {
                    throttleAxis = 1.0F;
                }

                if (throttleAxis < 0.002D) {
                    throttleAxis = 0.0F;
                }
                values[5] = throttleAxis;

                // button bits
                if ((data[8] & 0x01) == 0x01) {
                    if (keyvalues[0] != 1) {
                        keyvalues[0] = 1;
                    }
                } else {

                    if (keyvalues[0] != 0) {
                        keyvalues[0] = 0;
                    }
                }

                if ((data[8] & 0x02) == 0x02) {
                    if (keyvalues[1] != 1) {
                        keyvalues[1] = 1;
                    }
                } else {
                    if (keyvalues[1] != 0) {
                        keyvalues[1] = 0;
                    }
                }
                if ((data[8] & 0x08) == 0x08) {
                    if (keyvalues[2] != 1) {
                        keyvalues[2] = 1;
                    }
                } else {
                    if (keyvalues[2] != 0) {
                        keyvalues[2] = 0;
                    }
                }
                if ((data[8] & 0x10) == 0x10) {
                    if (keyvalues[3] != 1) {
                        keyvalues[3] = 1;
                    }
                } else {
                    if (keyvalues[3] != 0) {
                        keyvalues[3] = 0;
                    }
                }
                if ((data[8] & 0x40) == 0x40) {
                    if (keyvalues[4] != 1) {
                        keyvalues[4] = 1;
                    }
                } else {
                    if (keyvalues[4] != 0) {
                        keyvalues[4] = 0;
                    }
                }
                if ((data[8] & 0x80) == 0x80) {
                    if (keyvalues[5] != 1) {
                        keyvalues[5] = 1;
                    }
                } else {
                    if (keyvalues[5] != 0) {
                        keyvalues[5] = 0;
                    }
                }
                // In data[9], bits 0x01 and 0x02 go to keyvalues[6] and [7], and 0x10 goes to
                // [16]. Bits 0x04 and 0x08 go to [8] and [9], and 0x20 and 0x40 go to [14] and
                // [15].
                if ((data[9] & 0x01) == 0x01) {
                    if (keyvalues[6] != 1) {
                        keyvalues[6] = 1;
                    }
                } else {
                    if (keyvalues[6] != 0) {
                        keyvalues[6] = 0;
                    }
                }
                if ((data[9] & 0x02) == 0x02) {
                    if (keyvalues[7] != 1) {
                        keyvalues[7] = 1;
                    }
                } else {
                    if (keyvalues[7] != 0) {
                        keyvalues[7] = 0;

                    }
                }
                // keyvalues[16] is also written by the 0x12 report, so whichever report arrived
                // last decides its value.
                if ((data[9] & 0x10) == 0x10) {
                    if (keyvalues[16] != 1) {
                        keyvalues[16] = 1;
                    }
                } else {
                    if (keyvalues[16] != 0) {
                        keyvalues[16] = 0;
                    }
                }
                if ((data[9] & 0x04) == 0x04) {
                    if (keyvalues[8] != 1) {
                        keyvalues[8] = 1;
                    }
                } else {
                    if (keyvalues[8] != 0) {
                        keyvalues[8] = 0;
                    }
                }

                if ((data[9] & 0x08) == 0x08) {
                    if (keyvalues[9] != 1) {
                        keyvalues[9] = 1;
                    }
                } else {
                    if (keyvalues[9] != 0) {
                        keyvalues[9] = 0;
                    }
                }

                if ((data[9] & 0x20) == 0x20) {
                    if (keyvalues[14] != 1) {
                        keyvalues[14] = 1;
                    }
                } else {
                    if (keyvalues[14] != 0) {
                        keyvalues[14] = 0;
                    }
                }

                if ((data[9] & 0x40) == 0x40) {
                    if (keyvalues[15] != 1) {
                        keyvalues[15] = 1;
                    }
                } else {
                    if (keyvalues[15] != 0) {
                        keyvalues[15] = 0;
                    }
                }

                // hatchange
                switch (data[10] & 0x0F) {
                    // The low nibble of data[10] runs 1–8 clockwise from up. 0 and 9–15 fall to
                    // the default, which clears hatchange and centres values[6] and values[7].
                    case 0x01:
                        hatchange = 1; //up
                        values[6] = 0.0f;
                        values[7] = -1.0f;
                        break;
                    case 0x02:
                        hatchange = 9; //up+right
                        values[6] = 1.0f;
                        values[7] = -1.0f;
                        break;
                    case 0x03:
                        hatchange = 8; //right
                        values[6] = 1.0f;
                        values[7] = 0.0f;
                        break;
                    case 0x04:
                        hatchange = 10; //down+right
                        values[6] = 1.0f;
                        values[7] = 1.0f;
                        break;
                    case 0x05:
                        hatchange = 2; //down
                        values[6] = 0.0f;
                        values[7] = 1.0f;
                        break;
                    case 0x06:
                        hatchange = 6;//down+left
                        values[6] = -1.0f;
                        values[7] = 1.0f;
                        break;
                    case 0x07:
                        hatchange = 4; //left
                        values[6] = -1.0f;
                        values[7] = 0.0f;
                        break;
                    case 0x08:
                        hatchange = 5; //up+left
                        values[6] = -1.0f;
                        values[7] = -1.0f;
                        break;
                    default:
                        hatchange = 0;
                        values[6] = 0.0f;
                        values[7] = 0.0f;
                }
                // dpadup
                if ((hatchange & 0x01) == 0x01) {
                    // The four d-pad buttons are read from the hatchange bits rather than the raw
                    // nibble. For example, nibble 0x04 gives hatchange 10, which is 2|8, so down
                    // [11] and right [13] are set.
                    if (keyvalues[10] != 1) {
                        keyvalues[10] = 1; //up
                    }
                } else {
                    if (keyvalues[10] != 0) {
                        keyvalues[10] = 0;
                    }
                }
                // dpaddown
                if ((hatchange & 0x02) == 0x02) {
                    if (keyvalues[11] != 1) {
                        keyvalues[11] = 1; //down
                    }
                } else {
                    if (keyvalues[11] != 0) {
                        keyvalues[11] = 0;
                    }
                }
                // dpadleft
                if ((hatchange & 0x04) == 0x04) {
                    if (keyvalues[12] != 1) {
                        keyvalues[12] = 1; //left
                    }
                } else {
                    if (keyvalues[12] != 0) {
                        keyvalues[12] = 0;
                    }
                }
                // dpadright
                if ((hatchange & 0x08) == 0x08) {
                    if (keyvalues[13] != 1) {
                        keyvalues[13] = 1; //right
                    }
                } else {
                    if (keyvalues[13] != 0) {
                        keyvalues[13] = 0;
                    }
                }

                break;
            default:

        }

    }

    public String getDriverName() {
        return DRIVER_NAME;
    }

    @Override
    public void run() {
        runSPPDataParser();
    }

    /**
     * Runs on the thread started by the connector. It marks the link connected and starts the
     * driver before the loop, because the loop condition needs driverStarted to be true.
     */
    public void runSPPDataParser() {

        GamesirBTConnector.setConnected(true);
        terminateStartDriver();
        byte[] data = new byte[128];
        int size;
        int[] keyEvents = new int[32];
        // Uses the same stream hashCode the connector uses when closing, so both paths unregister
        // the device under the same key.
        int key = inputStream.hashCode();
        int errorCount = 0;

        while (isRunning && driverStarted) {
            try {
                // Reads until the whole 12-byte report is in. The end of the stream counts as a
                // read failure.
                size = 0;
                while (size < 12) {
                    int read = inputStream.read(data, size, 12 - size);
                    if (read < 0) {
                        throw new IOException("end of stream");
                    }
                    size += read;
                }
                // Converts signed bytes to 0–255, for example byte -60 becomes 196 (0xC4), so
                // comparisons against report types and bit masks work.
                for (int i = 0; i < size; i++) {
                    if (data[i] >= 0) {
                        keyEvents[i] = data[i];
                    } else {
                        keyEvents[i] = data[i] + 256;
                    }
                }

                parseKeyData(keyEvents);
                // lastData becomes a comma-terminated list: the 17 button values, then the 8
                // floats.
                for (int ii = 0; ii < keyvalues.length; ii++) {
                    builder.append(keyvalues[ii]);
                    builder.append(",");
                }
                for (int ii = 0; ii < values.length; ii++) {
                    builder.append(values[ii]);
                    builder.append(",");
                }

                lastData = builder.toString();
                builder.delete(0, builder.length());

                // KEY_INDEX tells listeners which stream, and so which device, the state came
                // from. KEY_CODE and KEY_3D carry the full current arrays, not just what changed.
                intent.putExtra("KEY_INDEX", inputStream.hashCode());
                intent.putExtra("KEY_CODE", keyvalues);
                intent.putExtra("KEY_3D", values);
                context.sendBroadcast(intent);

            } catch (Exception e) {
                // errorCount is never reset after a good report, so the limit counts all failures
                // over the connection's life. Once the stream has ended, each pass fails at once,
                // so the eleventh failure follows quickly.
                errorCount++;
                if (errorCount > 10) {
                    isRunning = false;
                    Intent sppDisconnectedIntent = new Intent();
                    sppDisconnectedIntent.setAction("ACTION_SPP_DISCONNECTED");
                    sppDisconnectedIntent.setPackage(context.getPackageName());
                    sppDisconnectedIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                    context.sendBroadcast(sppDisconnectedIntent);
                    BluetoothInstance.getInstance().removeDeviceFromConnectedDevice(device.getAddress(), key);
                    try {
                        inputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sets driverStarted to true. runSPPDataParser calls it before its loop, so a
     * terminateStopDriver call made before the thread runs is overridden.
     */
    public void terminateStartDriver() {
        driverStarted = true;
    }

    public void terminateStopDriver() {
        driverStarted = false;
    }
}
