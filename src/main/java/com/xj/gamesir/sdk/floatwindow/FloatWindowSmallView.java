/*
 * Draws a 30 dp floating icon whose picture shows whether a controller is connected, and lets the
 * user drag or tap it. The constructor sizes the icon and publishes that size through the static
 * viewWidth and viewHeight, which MyWindowManager reads for the window layout. It then starts an
 * asynchronous HID query that sets MyWindowManager's connection flags before choosing the picture.
 * Touch handling moves the window through the LayoutParams passed in by setParams: a short tap
 * switches to the big window, and a drag ends by snapping to a screen edge.
 */
package com.xj.gamesir.sdk.floatwindow;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.HidConncetUtil;
import com.xj.gamesir.sdk.bluetooth.InputDeviceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 悬浮窗小角标
 */
public class FloatWindowSmallView extends LinearLayout {

    /**
     * 记录小悬浮窗的宽度
     */
    public static int viewWidth;

    /**
     * 记录小悬浮窗的高度
     */
    public static int viewHeight;

    /**
     * Latest raw screen position of the finger; on release the snap logic overwrites these with
     * the target edge before the layout update.
     */
    private float rawX, rawY;
    /**
     * 记录手指按下时在小悬浮窗View上的坐标
     */
    private float touchOffsetX, touchOffsetY;

    /**
     * 用于更新小悬浮窗的位置
     */
    private WindowManager windowManager;

    /**
     * 小悬浮窗的参数
     */
    private WindowManager.LayoutParams params;

    /**
     * 小悬浮窗View的实例
     */
    private ImageView iconView;

    private AssetManager assets;

    /**
     * Screen position where the finger went down; on release it is compared with the last position
     * to tell a tap from a drag.
     */
    private float downRawX, downRawY;

    public FloatWindowSmallView(final Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.assets = context.getAssets();
        //初始化
        iconView = new ImageView(context);
        iconView.setLayoutParams(new LinearLayout.LayoutParams(
                dip2px(context, 30), dip2px(context, 30)));
        // Static and rewritten by each new instance; createSmallWindow reads them right after
        // construction for the window width and height.
        viewWidth = iconView.getLayoutParams().width;
        viewHeight = iconView.getLayoutParams().height;

        addView(iconView);
        // 查询已连接的HID设备
        HidConncetUtil hidConncetUtil = new HidConncetUtil(context.getApplicationContext());
        hidConncetUtil.getHidConncetList(new HidConncetUtil.GetHidConncetListListener() {
            @Override
            public void getSuccess(ArrayList<BluetoothDevice> conn_list) {
                Iterator<BluetoothDevice> iterator = conn_list.iterator();

                while (iterator.hasNext()) {
                    BluetoothDevice bluetoothDevice = iterator.next();
                    // Each matching device sets the HID flag and name, so with several matches the
                    // last one's name is kept.
                    if (GamesirUtil.checkHidDeviceName(bluetoothDevice.getName())) {
                        MyWindowManager.isHIDConnnected = true;
                        MyWindowManager.conn_dev_name = bluetoothDevice.getName();
                        setIconBitmap();
                    }
                }

                // After the loop the input device list is refreshed and the icon set again,
                // whether or not any device matched.
                InputDeviceUtil.updateInputDeviceList(context);
                setIconBitmap();
            }
        });

        // With Bluetooth reported off, the input device list and icon are refreshed at once
        // instead of only from the HID callback.
        if (!BluetoothInstance.getInstance().isOn()){
            InputDeviceUtil.updateInputDeviceList(context);
            setIconBitmap();
        }
    }

    /**
     * 更新小悬浮窗在屏幕中的位置。
     */
    private void updateLayoutPosition() {
        // Subtracting the touch offset keeps the finger on the same spot of the icon, because the
        // window is placed by its top-left corner (LEFT|TOP gravity). setParams must have been
        // called first.
        params.x = (int) (rawX - touchOffsetX);
        params.y = (int) (rawY - touchOffsetY);
        windowManager.updateViewLayout(this, params);
    }

    /**
     * 打开大悬浮窗，同时关闭小悬浮窗。
     */
    private void switchToBigWindow() {
        // Creating before removing means at least one window exists throughout, so isWindowShowing
        // never reports false during the switch.
        MyWindowManager.createBigWindow(getContext());
        MyWindowManager.removeSmallWindow(getContext());
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: 30 dp at density 2.75 gives 82.5
        // + 0.5 = 83.
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchOffsetX = event.getX();
                touchOffsetY = event.getY();
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                rawX = event.getRawX();
                rawY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                rawX = event.getRawX();
                rawY = event.getRawY();
                updateLayoutPosition();
                break;
            case MotionEvent.ACTION_UP:
                // A release within 15 px of the down point on both axes counts as a tap; rawX and
                // rawY here come from the last MOVE, or from DOWN if there was none.
                if (Math.abs(downRawX - rawX) < 15 && Math.abs(downRawY - rawY) < 15) {
                    switchToBigWindow();
                } else {
                    //吸附效果
                    rawX = event.getRawX();
                    // Horizontal snap: a release at or past the screen's middle goes to x equal to
                    // the screen width, otherwise to 0. On a 1080 px wide screen, a release at x
                    // 700 snaps to 1080.
                    if (rawX >= MyWindowManager.getWindowManager(getContext()).getDefaultDisplay().getWidth() / 2) {
                        rawX = MyWindowManager.getWindowManager(getContext()).getDefaultDisplay().getWidth();
                    } else {
                        rawX = 0;
                    }

                    // Within viewHeight + 30 px of the bottom or top, the snap is vertical
                    // instead: x goes back to the release point and y goes to the screen height or
                    // 0. With a 90 px icon on a 1920 px tall screen, a release at y 1850 gives
                    // 1920 - 1850 = 70 <= 120, so y becomes 1920.
                    if (MyWindowManager.getWindowManager(getContext()).getDefaultDisplay().getHeight() - rawY <= viewHeight + 30) {
                        rawX = event.getRawX();
                        rawY = MyWindowManager.getWindowManager(getContext()).getDefaultDisplay().getHeight();
                    } else if (rawY <= viewHeight + 30) {
                        rawX = event.getRawX();
                        rawY = 0;
                    }
                    updateLayoutPosition();//吸附效果
                }
                break;
            default:
                break;
        }

        // Consuming every event is what lets MOVE and UP reach this view after DOWN.
        return true;
    }

    public void setIconBitmap() {
        Bitmap bitmap = null;
        InputStream is_conn = null;
        InputStream is_disconn = null;

        try {
            // Both assets are opened on each call and one is decoded, chosen by isHandleConnected,
            // which is true when any of the four connection flags is set.
            is_conn = assets.open("gamesir_icon_conn.png");
            is_disconn = assets.open("gamesir_icon_disconn.png");
            if (MyWindowManager.isHandleConnected()){
                bitmap = BitmapFactory.decodeStream(is_conn);
            }else {
                bitmap = BitmapFactory.decodeStream(is_disconn);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // If opening or decoding fails, the current picture is left as it is.
        if (iconView != null && bitmap != null) {
            iconView.setImageBitmap(bitmap);
        }
        try {
            is_conn.close();
            is_disconn.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be called before the first drag, since updateLayoutPosition writes into these params;
     * createSmallWindow passes in the shared smallParams.
     */
    public void setParams(WindowManager.LayoutParams params) {
        this.params = params;
    }

}
