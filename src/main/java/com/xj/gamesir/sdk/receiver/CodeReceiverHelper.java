/*
 * Turns gamepad broadcasts into axis, button and composite-button callbacks on one listener.
 * onReceive updates the floating window's connection state for the BLE connect, disconnect and
 * scan actions. Any other action carries a key array and an axis array. Those feed an AxisEvent,
 * then parserGamesirKeyEvent, which compares each key with its last state and calls
 * handlerGamesirButtonEvent only on a change. The handler ORs or XORs the key's bit into the pad's
 * static pressed mask and looks that mask up in compositeButtons to fire a composite event.
 */
package com.xj.gamesir.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import com.xj.gamesir.sdk.AxisEvent;
import com.xj.gamesir.sdk.ButtonEvent;
import com.xj.gamesir.sdk.CompositeButtonEvent;
import com.xj.gamesir.sdk.GamesirIndex;
import com.xj.gamesir.sdk.IGameSirEventListener;
import com.xj.gamesir.sdk.InputInterceptor;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;

public class CodeReceiverHelper extends BroadcastReceiver {

    /**
     * One bit mask per slot, built from getCodeByIndex values; every instance of the receiver
     * shares it.
     */
    private static int[] pressedMasks = {0, 0, 0, 0};
    /**
     * Per slot, 0 until parserGamesirKeyEvent has seen its first broadcast, then 1; also static,
     * so a second instance skips the first broadcast only for slots no instance has used yet.
     */
    private static int[] initFlags = {0, 0, 0, 0};

    /**
     * Looked up by gamepad index, not by the % 4 slot used for pressedMasks.
     */
    private SparseArray<SparseArray<String>> compositeButtons = new SparseArray<>();// 按手柄序号保存按键掩码到组合键名称的映射

    /**
     * Keyed by gamepad index; each inner array maps a key position in KEY_CODE to 1 (pressed) or
     * 0, and a missing entry reads as 0.
     */
    private SparseArray<SparseIntArray> lastButtonStates = new SparseArray<>();

    private int[] indexValues = new int[17];
    /**
     * onReceive ignores every broadcast when mode is 1; any other value enables processing.
     */
    private int mode = 2;
    private IGameSirEventListener eventListener;

    public CodeReceiverHelper(int mode, IGameSirEventListener listener) {
        this.mode = mode;
        eventListener = listener;
        for (int i = 0; i < indexValues.length; i++) {
            indexValues[i] = 0;
        }
    }


    /**
     * Returns the live map, so changes made through it affect lookups in onKeyDown and onKeyUp.
     */
    public SparseArray<SparseArray<String>> getAllCompositeButton() {
        return compositeButtons;
    }


    //根据广播中按键序号得到按键代码，未知序号返回64
    public int getCodeByIndex(int keyCode) {
        // Every case yields a distinct power of two, so ORing codes gives a mask that identifies
        // the exact set of held keys; position 10 gives 1, position 8 gives 16, and position 0 or
        // anything past 16 gives 64.
        int code = 64;
        switch (keyCode) {
            case 1:
                code = 128;
                break;
            case 2:
                code = 256;
                break;
            case 3:
                code = 512;
                break;
            case 4:
                code = 1024;
                break;
            case 5:
                code = 2048;
                break;
            case 6:
                code = 4096;
                break;
            case 7:
                code = 8192;
                break;
            case 8:
                code = 16;
                break;
            case 9:
                code = 32;
                break;
            case 10:
                code = 1;
                break;
            case 11:
                code = 2;
                break;
            case 12:
                code = 4;
                break;
            case 13:
                code = 8;
                break;
            case 14:
                code = 16384;
                break;
            case 15:
                code = 32768;
                break;
            case 16:
                code = 65536;
                break;
            default:
                break;
        }
        return code;
    }


    /**
     * Overwrites action and keyCode on the same ButtonEvent for every change in one broadcast, so
     * a listener that keeps the reference later sees the last values written.
     */
    public void handlerGamesirButtonEvent(int action, int keyCode, final ButtonEvent event) {
        event.setAction(action);
        event.setKeyCode(keyCode);
        // The composite event is dispatched before the plain button event for the same key, on
        // both press and release.
        if (action == KeyEvent.ACTION_DOWN) {
            String name = onKeyDown(event.getGamepadIndex(), keyCode);
            if (name != null) {
                CompositeButtonEvent compositeButtonEvent = new CompositeButtonEvent();
                compositeButtonEvent.setCompositeName(name);
                compositeButtonEvent.setEventTime(System.currentTimeMillis());
                compositeButtonEvent.setAction(KeyEvent.ACTION_DOWN);
                compositeButtonEvent.setGamepadIndex(event.getGamepadIndex());
                eventListener.onGamesirCompositeButtonEvent(compositeButtonEvent);
            }

        } else {
            String name = onKeyUp(event.getGamepadIndex(), keyCode);
            if (name != null) {
                CompositeButtonEvent compositeButtonEvent = new CompositeButtonEvent();
                compositeButtonEvent.setCompositeName(name);
                compositeButtonEvent.setEventTime(System.currentTimeMillis());
                compositeButtonEvent.setAction(KeyEvent.ACTION_UP);
                compositeButtonEvent.setGamepadIndex(event.getGamepadIndex());
                eventListener.onGamesirCompositeButtonEvent(compositeButtonEvent);
            }
        }
        // The plain button event always goes out, whether or not a composite name matched.
        eventListener.onGamesirButtonEvent(event);

    }


    public String onKeyDown(int index, int keyCode) {
        String compositeName = null;

        // Masks are shared statically across instances and indexed by (index - 1) % 4, one slot
        // per pad. An index below 1 gives a negative slot and throws.
        pressedMasks[(index - 1) % 4] = pressedMasks[(index - 1) % 4] | keyCode;
        // The name is looked up with the whole mask after adding this key; for example, codes 1
        // then 2 give mask 3, and a name stored under 3 fires on the second press.
        if (compositeButtons.get(index) != null)
            compositeName = compositeButtons.get(index).get(pressedMasks[(index - 1) % 4]);

        return compositeName;
    }

    public String onKeyUp(int index, int keyCode) {
        String compositeName = null;
        if (compositeButtons.get(index) != null) {
            // The copy keeps the mask as it was before this release, so a composite fires its up
            // event when any of its keys is released while the mask still matches exactly.
            int[] pressedMasks_temp = pressedMasks.clone();
            // XOR removes the bit set by the matching onKeyDown; with mask 3, releasing code 2
            // looks up 3 and leaves 1.
            pressedMasks[(index - 1) % 4] = pressedMasks[(index - 1) % 4] ^ keyCode;
            compositeName = compositeButtons.get(index).get(pressedMasks_temp[(index - 1) % 4]);
        } else {
            // With no composite map for this pad, the mask is still updated so later lookups stay
            // in step.
            pressedMasks[(index - 1) % 4] = pressedMasks[(index - 1) % 4] ^ keyCode;
        }
        return compositeName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Status actions come first; any action they do not match is treated as an input report.
        if (1 != mode) {
            if ("ACTION_BLE_CONNECTED".equals(intent.getAction())) {
                MyWindowManager.isBLEConnnected = true;
                MyWindowManager.conn_dev_name = intent.getStringExtra("BLE_DEVICE_NAME");
                MyWindowManager.updateBleStatus("断开");
                MyWindowManager.updateConnLog(MyWindowManager.conn_dev_name + " " + "GCM模式连接成功");
                MyWindowManager.updateConnIcon();


                InputInterceptor.gamesirBLEConnected = true;
                // Reports the device name and the phone model on each connect.
                InputInterceptor.report_usage(MyWindowManager.conn_dev_name, Build.MODEL, "ble_model");
            } else if ("ACTION_BLE_DISCONNECTED".equals(intent.getAction())) {
                MyWindowManager.isBLEConnnected = false;
                MyWindowManager.conn_dev_name = intent.getStringExtra("BLE_DEVICE_NAME");
                MyWindowManager.updateBleStatus("连接");
                MyWindowManager.updateConnLog(MyWindowManager.conn_dev_name + " " + "GCM模式断开连接");
                MyWindowManager.updateConnIcon();

                InputInterceptor.gamesirBLEConnected = false;
            } else if ("ACTION_BLE_SCAN_START".equals(intent.getAction())) {
                MyWindowManager.updateConnLog("正在搜索GCM设备...");
            } else if ("ACTION_BLE_SCAN_STOP".equals(intent.getAction())) {
                if (!MyWindowManager.isBLEConnnected) {//搜索结束且没有已连接设备时才提示
                    MyWindowManager.updateConnLog("搜索GCM设备结束");
                }

            }

            else {//means the intent receives Gamesir action
                // KEY_CODE holds one entry per key position; KEY_3D needs at least eight floats in
                // the order the axis setters below read them.
                int KEY_CODE[] = intent.getIntArrayExtra("KEY_CODE");
                float KEY_3D[] = intent.getFloatArrayExtra("KEY_3D");
                if (KEY_CODE == null || KEY_3D == null || KEY_3D.length < 8) {
                    return;
                }
                if (InputInterceptor.isDebug) {
                    String keyCodeText = "";
                    for (int i = 0; i < KEY_CODE.length; i++) {
                        keyCodeText += KEY_CODE[i];
                    }
                    String key3dText = "";
                    for (int i = 0; i < KEY_3D.length; i++) {
                        key3dText += KEY_3D[i];
                    }


                    LogUtil.d(GamesirUtil.LOGTAG, "Key_code:" + keyCodeText + ", key_3d:" + key3dText);
                }

                // A missing KEY_INDEX becomes 10000 before mapping; a mapped pad number below 1
                // drops the report, which also prevents the negative slot described in onKeyDown.
                int index = intent.getIntExtra("KEY_INDEX", 10000);
                int gamepadIndex = GamesirIndex.getGamapadIndex(index);
                if (gamepadIndex < 1) {
                    return;
                }


                final AxisEvent axisEvent = new AxisEvent();
                axisEvent.setEventTime(System.currentTimeMillis());
                axisEvent.setGamepadIndex(gamepadIndex);
                axisEvent.setLeft3DX(KEY_3D[0]);
                axisEvent.setLeft3DY(KEY_3D[1]);
                axisEvent.setRight3DZ(KEY_3D[2]);
                axisEvent.setRight3DRZ(KEY_3D[3]);
                axisEvent.setL2(KEY_3D[4]);
                axisEvent.setR2(KEY_3D[5]);
                axisEvent.setHatX(KEY_3D[6]);
                axisEvent.setHatY(KEY_3D[7]);

                // Axis values go out on every report, before any button changes from the same
                // report.
                eventListener.onGamesirAxisEvent(axisEvent);


                ButtonEvent event = new ButtonEvent();
                event.setEventTime(System.currentTimeMillis());
                event.setGamepadIndex(gamepadIndex);
                parserGamesirKeyEvent(KEY_CODE, event);

            }
        }
    }

    public void parserGamesirKeyEvent(int[] KEY_CODE, final ButtonEvent event) {
        // Creates the pad's state map before the first-broadcast check, so it exists but is empty
        // when the next report is compared.
        if (lastButtonStates.get(event.getGamepadIndex()) == null) {
            SparseIntArray sparseIntArray = new SparseIntArray();
            lastButtonStates.put(event.getGamepadIndex(), sparseIntArray);
        }

        // 每个手柄收到的第一次广播只做初始化，不产生按键事件
        if (initFlags[(event.getGamepadIndex() - 1) % 4] == 0) {
            initFlags[(event.getGamepadIndex() - 1) % 4] = 1;
            return;
        }

        // A value of 1 means pressed and any other value means released; because the skipped first
        // report stored nothing, a key held at that time produces its down event on the second
        // report.
        for (int i = 0; i < KEY_CODE.length; i++) {
            if (KEY_CODE[i] == 1) {
                // Only changes are sent: a key still held, or still released, since the last
                // report produces no event.
                if (lastButtonStates.get(event.getGamepadIndex()).get(i) != 1) {
                    handlerGamesirButtonEvent(KeyEvent.ACTION_DOWN, getCodeByIndex(i), event);
                    lastButtonStates.get(event.getGamepadIndex()).put(i, 1);
                }
            } else {
                if (lastButtonStates.get(event.getGamepadIndex()).get(i) != 0) {
                    handlerGamesirButtonEvent(KeyEvent.ACTION_UP, getCodeByIndex(i), event);
                    lastButtonStates.get(event.getGamepadIndex()).put(i, 0);
                }
            }
        }
    }

    /**
     * Replaces the map reference instead of merging, so composites set earlier for other pads are
     * dropped.
     */
    public void setAllCompositeButton(SparseArray<SparseArray<String>> compositeButtons) {
        this.compositeButtons = compositeButtons;
    }


}
