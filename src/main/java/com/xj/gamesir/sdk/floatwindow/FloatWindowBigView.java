/*
 * Builds, entirely in code, the expanded floating panel for choosing a controller connection mode.
 * It has a top row of four equal-weight buttons (the Bluetooth LE mode, HID, SPP and hide) split
 * by thin dividers, then a horizontal rule, then a bottom strip with a status hint and a
 * Bluetooth-settings button. Icons are decoded from asset PNG streams that are opened at the start
 * of the constructor and closed at its end. Clicks go to the BluetoothInstance singleton and to
 * MyWindowManager, whose static connection flags and device name drive both the click branches and
 * refreshButtonTexts. A listener-based HID device query refreshes the labels when it reports.
 */
package com.xj.gamesir.sdk.floatwindow;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xj.gamesir.sdk.bluetooth.BluetoothInstance;
import com.xj.gamesir.sdk.bluetooth.GamesirUtil;
import com.xj.gamesir.sdk.bluetooth.HidConncetUtil;
import com.xj.gamesir.sdk.bluetooth.InputDeviceUtil;
import com.xj.gamesir.sdk.bluetooth.LogUtil;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * 
 * 浮动窗口View 用来连接手柄的
 *
 */
public class FloatWindowBigView extends LinearLayout {
	
	/**
	 * 记录大悬浮窗的宽度
	 */
	public static int viewWidth;
	
	/**
	 * 记录大悬浮窗的高度
	 */
	public static int viewHeight;
	
	/**
	 * Source of the five icon streams opened in the constructor; it must be set before the first
	 * open call.
	 */
	private AssetManager assetManager;

	/**
	 * Suppresses lint's API-level check for the newer framework calls used below, such as
	 * setBackground.
	 */
	@SuppressLint("NewApi")
	public FloatWindowBigView(final Context context) {
		super(context);
		assetManager = context.getAssets();
		setOrientation(VERTICAL);

		/**
		 * 大窗口的布局
		 */
		LayoutParams layoutParams = new LayoutParams(
				dip2px(context, 360), dip2px(context, 150));
		// The streams are declared outside the try and start as null so the cleanup after the
		// catch can reach them; a stream that was never opened stays null, its close throws, and
		// the empty catch there absorbs it.
		InputStream inputStream_hid_background = null;
		InputStream inputStream_spp_background = null;
		InputStream inputStream_close = null;
		InputStream inputStream_help = null;
		InputStream inputStream_setting = null;
		// Any exception thrown while building, such as a missing asset, lands in the catch below,
		// and every view step after the failing line is skipped.
		try {
			// Opens run in this order, so if one asset fails, every stream opened after it stays
			// null.
			inputStream_hid_background = assetManager
					.open("gamesir_conn_hid.png");
			inputStream_spp_background = assetManager
					.open("gamesir_conn_spp.png");
			inputStream_help = assetManager
					.open("gamesir_conn_help.png");
			inputStream_close = assetManager
					.open("gamesir_conn_hide.png");
			inputStream_setting = assetManager
					.open("gamesir_bluetoothsetting.png");

			setLayoutParams(layoutParams);
			
			/**
			 * 大窗口的背景
			 */
			GradientDrawable bgShape = new GradientDrawable();
			bgShape.setShape(GradientDrawable.RECTANGLE);
			bgShape.setColor(Color.parseColor("#C0211b1a"));
			// The corner radius is in raw pixels, while the stroke width goes through dip2px; at
			// density 2.0 the stroke is (int)(1*2+0.5) = 2 px.
			bgShape.setCornerRadius(20);
			bgShape.setStroke(dip2px(context, 1),
					Color.parseColor("#FFEBEBEB"));
			setBackground(bgShape);

			
			LinearLayout mainLayout = new LinearLayout(context);
			LayoutParams mainParams = new LayoutParams(LayoutParams.MATCH_PARENT,
					dip2px(context, 100));
			mainLayout.setOrientation(HORIZONTAL);
			mainLayout.setGravity(Gravity.CENTER);
			
			
			/**
			 * 选中状态的第一个背景
			 */
			GradientDrawable bgshape_first_black = new GradientDrawable();
			bgshape_first_black.setShape(GradientDrawable.RECTANGLE);
			// Radii come in x/y pairs per corner, in the order top-left, top-right, bottom-right,
			// bottom-left, so only the top-left corner is rounded, matching the panel's first
			// button.
			bgshape_first_black.setCornerRadii(new float[] {20, 20, 0, 0, 0,
					0, 0, 0 });
			bgshape_first_black.setColor(Color.parseColor("#FFFD8900"));

			/**
			 * 选中状态的中间背景
			 */
			GradientDrawable bgshape_middle_black = new GradientDrawable();
			bgshape_middle_black.setShape(GradientDrawable.RECTANGLE);
			bgshape_middle_black.setColor(Color.parseColor("#FFFD8900"));

			/**
			 * 选中状态最后一个背景
			 */
			GradientDrawable bgshape_last_black = new GradientDrawable();
			bgshape_last_black.setShape(GradientDrawable.RECTANGLE);
			// Only the top-right pair is non-zero, so this shape rounds just the corner of the
			// last button.
			bgshape_last_black.setCornerRadii(new float[] {0, 0, 20, 20, 0,
					0, 0, 0 });
			bgshape_last_black.setColor(Color.parseColor("#FFFD8900"));

			
			/**
			 * 配置背景的点击效果
			 */
			StateListDrawable stateListDrawable_first = new StateListDrawable();
			// No default state is added, so in the normal state the list draws nothing and the
			// panel background shows through; the highlight appears only while pressed, focused or
			// selected.
			stateListDrawable_first.addState(View.PRESSED_STATE_SET,
					bgshape_first_black);
			stateListDrawable_first.addState(View.FOCUSED_STATE_SET,
					bgshape_first_black);
			stateListDrawable_first.addState(View.SELECTED_STATE_SET,
					bgshape_first_black);

			StateListDrawable stateListDrawable_middle = new StateListDrawable();
			stateListDrawable_middle.addState(View.PRESSED_STATE_SET,
					bgshape_middle_black);
			stateListDrawable_middle.addState(View.FOCUSED_STATE_SET,
					bgshape_middle_black);
			stateListDrawable_middle.addState(View.SELECTED_STATE_SET,
					bgshape_middle_black);

			// This list has the same content as the middle one but is a separate instance, because
			// a drawable tracks a single state; shared between the HID and SPP buttons, pressing
			// one would highlight both.
			StateListDrawable stateListDrawable_middle_second = new StateListDrawable();
			stateListDrawable_middle_second.addState(View.PRESSED_STATE_SET,
					bgshape_middle_black);
			stateListDrawable_middle_second.addState(View.FOCUSED_STATE_SET,
					bgshape_middle_black);
			stateListDrawable_middle_second.addState(View.SELECTED_STATE_SET,
					bgshape_middle_black);

			StateListDrawable stateListDrawable_last = new StateListDrawable();
			stateListDrawable_last.addState(View.PRESSED_STATE_SET,
					bgshape_last_black);
			stateListDrawable_last.addState(View.FOCUSED_STATE_SET,
					bgshape_last_black);
			stateListDrawable_last.addState(View.SELECTED_STATE_SET,
					bgshape_last_black);

			
			/**
			 * 第一个按钮布局
			 */
			LinearLayout button_conn_ble = new LinearLayout(context);
			// A width of 0 with weight 1 on each of the four buttons makes them split the row
			// equally, with the 1 dp dividers taking their fixed width first.
			LayoutParams button_conn_ble_Params = new LayoutParams(0,
					LayoutParams.MATCH_PARENT);
			button_conn_ble_Params.weight = 1;
			button_conn_ble.setGravity(Gravity.CENTER);
			button_conn_ble.setClickable(true);
			button_conn_ble.setOrientation(VERTICAL);
			button_conn_ble.setBackground(stateListDrawable_first);

			/**
			 * 第一个按钮的文字显示
			 */
			final TextView button_conn_ble_tv = new TextView(context);
			LayoutParams button_conn_ble_tv_Params = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			button_conn_ble_tv.setTextColor(Color.WHITE);
			button_conn_ble_tv.setId(10004);
			button_conn_ble_tv.setText("连接");
			button_conn_ble_tv.setGravity(Gravity.CENTER);

			/**
			 * 第一个按钮的图标
			 */
			ImageView button_conn_ble_iv = new ImageView(context);
			LayoutParams button_conn_ble_iv_Params = new LayoutParams(
					dip2px(context, 60), dip2px(context, 40));
			button_conn_ble_iv
					.setBackground(inputStream2Drawable(inputStream_help));

			/**
			 * 判断是否支持GCM,如果支持就显示推荐标签，不支持GCM就禁用第一个按钮
			 */
			if (!context.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				// A disabled view gets no click callbacks, so the BLE listener below never fires
				// on devices without the LE feature.
				button_conn_ble.setEnabled(false);
				button_conn_ble.setGravity(Gravity.CENTER);
				button_conn_ble_tv.setText("不支持GCM");
			} else {
				GradientDrawable supportBg = new GradientDrawable();
				supportBg.setShape(GradientDrawable.RECTANGLE);
				supportBg.setColor(Color.parseColor("#C0FF0000"));
				supportBg.setCornerRadius(20);
				
				TextView supportText = new TextView(context);
				LayoutParams textParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				textParams.gravity = Gravity.TOP | Gravity.RIGHT;
				textParams.rightMargin = dip2px(context, 8);
				textParams.topMargin = dip2px(context, 8);
				// The negative bottom margin pulls the icon up under the badge; at density 2.0,
				// dip2px(-5) gives (int)(-10+0.5) = -9, because the cast truncates toward zero.
				textParams.bottomMargin = dip2px(context, -5);
				
				supportText.setTextColor(Color.WHITE);
				supportText.setText("推荐");
				supportText.setTextSize(10);
				// The padding values are raw pixels, not dp.
				supportText.setPadding(15, 3, 15, 3);
				supportText.setBackground(supportBg);
				// The gravity changes to CENTER_HORIZONTAL only when the badge is added, so the
				// badge, icon and label stack from the top instead of being centred vertically as
				// a group.
				button_conn_ble.setGravity(Gravity.CENTER_HORIZONTAL);
				button_conn_ble.addView(supportText, textParams);
			}
			button_conn_ble.addView(button_conn_ble_iv, button_conn_ble_iv_Params);
			button_conn_ble.addView(button_conn_ble_tv, button_conn_ble_tv_Params);

			

			/**
			 * 第二个布局，HID模式
			 */
			final LinearLayout button_conn_hid = new LinearLayout(context);
			LayoutParams button_conn_hid_Params = new LayoutParams(0,
					LayoutParams.MATCH_PARENT);
			button_conn_hid_Params.weight = 1;
			
			/**
			 * 不支持GCM、HID可用且推荐HID时，HID按钮显示推荐标签
			 */
			if (context.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)||
					!FloatWindowConfig.getRecommendHID() ||
					!MyWindowManager.isHIDSupport
					){
				button_conn_hid.setGravity(Gravity.CENTER);
			}else{
				button_conn_hid.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			button_conn_hid.setClickable(true);
			button_conn_hid.setOrientation(VERTICAL);
			button_conn_hid.setBackground(stateListDrawable_middle);

			// 第二个按钮的文字显示
			final TextView mHidConnTV = new TextView(context);
			LayoutParams mHidConnTVParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			mHidConnTV.setTextColor(Color.WHITE);
			mHidConnTV.setId(10001);
			mHidConnTV.setText("连接");
			mHidConnTV.setGravity(Gravity.CENTER);

			// 第二个按钮的图标
			ImageView mImageView_hid_conn = new ImageView(context);
			LayoutParams button_conn_hid_iv_Params = new LayoutParams(
					dip2px(context, 60), dip2px(context, 40));
			mImageView_hid_conn
					.setBackground(inputStream2Drawable(inputStream_hid_background));

			// The three badge conditions exclude one another, so at most one button is marked. BLE
			// is marked when the LE feature exists. Otherwise HID is marked when it is recommended
			// and supported, and SPP when HID is unsupported. With no LE feature, HID supported
			// and not recommended, no badge appears.
			if (!context.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE) &&
					FloatWindowConfig.getRecommendHID() &&
					MyWindowManager.isHIDSupport) {
				GradientDrawable supportBg = new GradientDrawable();
				supportBg.setShape(GradientDrawable.RECTANGLE);
				supportBg.setColor(Color.parseColor("#C0FF0000"));
				supportBg.setCornerRadius(20);
				
				TextView supportText = new TextView(context);
				LayoutParams textParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				textParams.gravity = Gravity.TOP | Gravity.RIGHT;
				textParams.rightMargin = dip2px(context, 8);
				textParams.topMargin = dip2px(context, 8);
				textParams.bottomMargin = dip2px(context, -5);
				
				supportText.setTextColor(Color.WHITE);
				supportText.setText("推荐");
				supportText.setTextSize(10);
				supportText.setPadding(15, 3, 15, 3);
				supportText.setBackground(supportBg);
				button_conn_hid.addView(supportText, textParams);
			}

			button_conn_hid.addView(mImageView_hid_conn, button_conn_hid_iv_Params);
			button_conn_hid.addView(mHidConnTV, mHidConnTVParams);
			
			
			

			// 第三个布局
			LinearLayout button_conn_spp = new LinearLayout(context);
			LayoutParams button_conn_spp_Params = new LayoutParams(0,
					LayoutParams.MATCH_PARENT);
			button_conn_spp_Params.weight = 1;
			// 既不支持GCM也不支持HID时，SPP按钮显示推荐标签
			if (context.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)||
					MyWindowManager.isHIDSupport
					){
				button_conn_spp.setGravity(Gravity.CENTER);
			}else{
				button_conn_spp.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			button_conn_spp.setClickable(true);
			button_conn_spp.setOrientation(VERTICAL);
			button_conn_spp.setBackground(stateListDrawable_middle_second);

			// 第三个按钮的文字显示
			final TextView button_conn_spp_tv = new TextView(context);
			LayoutParams button_conn_spp_tv_Params = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			button_conn_spp_tv.setTextColor(Color.WHITE);
			button_conn_spp_tv.setId(10002);
			button_conn_spp_tv.setText("连接");
			button_conn_spp_tv.setGravity(Gravity.CENTER);

			// 第三个按钮的图标
			ImageView button_conn_spp_iv = new ImageView(context);
			LayoutParams button_conn_spp_iv_Params = new LayoutParams(
					dip2px(context, 60), dip2px(context, 40));
			button_conn_spp_iv
					.setBackground(inputStream2Drawable(inputStream_spp_background));

			if (!context.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE) &&
					!MyWindowManager.isHIDSupport) {
				GradientDrawable supportBg = new GradientDrawable();
				supportBg.setShape(GradientDrawable.RECTANGLE);
				supportBg.setColor(Color.parseColor("#C0FF0000"));
				supportBg.setCornerRadius(20);
				
				TextView supportText = new TextView(context);
				LayoutParams textParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				textParams.gravity = Gravity.TOP | Gravity.RIGHT;
				textParams.rightMargin = dip2px(context, 8);
				textParams.topMargin = dip2px(context, 8);
				textParams.bottomMargin = dip2px(context, -5);
				
				supportText.setTextColor(Color.WHITE);
				supportText.setText("推荐");
				supportText.setTextSize(10);
				supportText.setPadding(15, 3, 15, 3);
				supportText.setBackground(supportBg);
				button_conn_spp.addView(supportText, textParams);
			}

			button_conn_spp.addView(button_conn_spp_iv, button_conn_spp_iv_Params);
			button_conn_spp.addView(button_conn_spp_tv, button_conn_spp_tv_Params);
			
			
			
			// ///////////////////////////////////第四个布局
			LinearLayout button_conn_hide = new LinearLayout(context);
			LayoutParams button_conn_hide_Params = new LayoutParams(0,
					LayoutParams.MATCH_PARENT);
			button_conn_hide_Params.weight = 1;
			button_conn_hide.setGravity(Gravity.CENTER);
			button_conn_hide.setClickable(true);
			button_conn_hide.setOrientation(VERTICAL);
			button_conn_hide.setBackground(stateListDrawable_last);

			// 第四个按钮的文字显示
			final TextView button_conn_hide_tv = new TextView(context);
			LayoutParams button_conn_hide_tv_Params = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			button_conn_hide_tv.setTextColor(Color.WHITE);
			button_conn_hide_tv.setText("隐藏");
			button_conn_hide_tv.setGravity(Gravity.CENTER);

			// 第四个按钮的图标
			ImageView button_conn_hide_iv = new ImageView(context);
			LayoutParams button_conn_hide_iv_Params = new LayoutParams(
					dip2px(context, 60), dip2px(context, 40));
			button_conn_hide_iv
					.setBackground(inputStream2Drawable(inputStream_close));

			button_conn_hide.addView(button_conn_hide_iv, button_conn_hide_iv_Params);
			button_conn_hide.addView(button_conn_hide_tv, button_conn_hide_tv_Params);
			
			
			

			// //////////////////底部布局
			RelativeLayout mainLayout2 = new RelativeLayout(context);
			LayoutParams mainParams2 = new LayoutParams(LayoutParams.MATCH_PARENT,
					dip2px(context, 50));
			
			ImageButton mImageButton = new ImageButton(context);
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(dip2px(context, 16),
					dip2px(context, 16));
			params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params1.addRule(RelativeLayout.CENTER_VERTICAL);
			params1.rightMargin = dip2px(context, 10);
			mImageButton.setBackground(inputStream2Drawable(inputStream_setting));

			mImageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The big window is removed before the settings screen opens.
					// FLAG_ACTIVITY_NEW_TASK is needed because the context that starts the
					// activity may not be an Activity.
					MyWindowManager.removeBigWindow(context);
					Intent intent = new Intent(
							Settings.ACTION_BLUETOOTH_SETTINGS);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//打开蓝牙页面
					context.startActivity(intent);
				}
			});
			
			//提示文字
			final TextView textView_hint = new TextView(context);
			textView_hint.setId(10003);
			textView_hint.setText("请在上方选择手柄连接模式");
			textView_hint.setTextColor(Color.WHITE);
			textView_hint.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			hintParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			mainLayout2.addView(mImageButton, params1);
			mainLayout2.addView(textView_hint, hintParams);
			
			
			
			
			
			// Three 1 dp vertical dividers sit between the buttons and one 1 dp horizontal rule
			// sits between the rows; each is its own View because a view can have only one parent.
			LayoutParams params5 = new LayoutParams(dip2px(context, 1),
					LayoutParams.MATCH_PARENT);
			View view5 = new View(context);
			view5.setBackgroundColor(Color.parseColor("#38D9DED9"));
			view5.setLayoutParams(params5);
			
			LayoutParams params6 = new LayoutParams(dip2px(context, 1),
					LayoutParams.MATCH_PARENT);
			View view6 = new View(context);
			view6.setBackgroundColor(Color.parseColor("#38D9DED9"));
			view6.setLayoutParams(params6);
			
			LayoutParams params7 = new LayoutParams(dip2px(context, 1),
					LayoutParams.MATCH_PARENT);
			View view7 = new View(context);
			view7.setBackgroundColor(Color.parseColor("#38D9DED9"));
			view7.setLayoutParams(params7);
			
			LayoutParams params8 = new LayoutParams(LayoutParams.MATCH_PARENT,
					dip2px(context, 1));
			View view8 = new View(context);
			view8.setBackgroundColor(Color.parseColor("#38D9DED9"));
			view8.setLayoutParams(params8);
			
			
			// The order in which views are added fixes the layout: BLE, divider, HID, divider,
			// SPP, divider, hide, then the row, the rule and the bottom strip stacked vertically.
			mainLayout.addView(button_conn_ble, button_conn_ble_Params);
			mainLayout.addView(view5);
			mainLayout.addView(button_conn_hid, button_conn_hid_Params);
			mainLayout.addView(view6);
			mainLayout.addView(button_conn_spp, button_conn_spp_Params);
			mainLayout.addView(view7);
			mainLayout.addView(button_conn_hide, button_conn_hide_Params);
			addView(mainLayout, mainParams);
			addView(view8);
			addView(mainLayout2, mainParams2);
			
			
			// When Bluetooth is off the tap only calls initBluetooth. Otherwise it toggles on the
			// static HID flag: disconnect if set, auto-connect if not. This listener does not
			// change any label itself.
			button_conn_hid.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (BluetoothInstance.getInstance().isOn()) {
						if (MyWindowManager.isHIDConnnected) {
							BluetoothInstance.getInstance().disConnectHID(context);
						} else {
							BluetoothInstance.getInstance().autoConnectToHID(context);
						}
					} else {
						BluetoothInstance.getInstance().initBluetooth();
					}
				}
			});
			
			
			// Same pattern as the HID button, toggling on the SPP flag.
			button_conn_spp.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (BluetoothInstance.getInstance().isOn()) {
						if (MyWindowManager.isSPPConnnected) {
							BluetoothInstance.getInstance().disConnectSPP(context);
						} else {
							BluetoothInstance.getInstance().autoConnectToSPP(context);
						}
					} else {
						BluetoothInstance.getInstance().initBluetooth();
					}
				}
			});
			
			
			// Unlike the HID and SPP handlers, this one branches only on the BLE flag and has no
			// isOn check.
			button_conn_ble.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (MyWindowManager.isBLEConnnected) {
						BluetoothInstance.getInstance().disConnectBLE(context);
					} else {
						BluetoothInstance.getInstance().autoConnectToBLE(context);
					}
				}
			});
			
			
			// The small icon is created only when displayConnectIcon is true, so turning that flag
			// off leaves nothing on screen after hiding.
			button_conn_hide.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MyWindowManager.removeBigWindow(context);
					if (FloatWindowConfig.displayConnectIcon) {
						MyWindowManager.createSmallWindow(context);
					}
				}
			});

			
			// The query runs with the application context. Each device whose name passes
			// checkHidDeviceName sets the static HID flag and device name, so the last matching
			// device's name wins. The labels refresh on each match and once more after the
			// input-device list updates, so they also refresh when no device matches or the list
			// is empty.
			new HidConncetUtil(context.getApplicationContext())
			.getHidConncetList(new HidConncetUtil.GetHidConncetListListener() {

				@Override
				public void getSuccess(ArrayList<BluetoothDevice> mBluetoothDeviceList) {
					for (BluetoothDevice mBluetoothDevice : mBluetoothDeviceList) {
						if (GamesirUtil.checkHidDeviceName(mBluetoothDevice
								.getName())) {
							MyWindowManager.isHIDConnnected = true;
							MyWindowManager.conn_dev_name = mBluetoothDevice.getName();
							refreshButtonTexts(textView_hint,mHidConnTV,button_conn_spp_tv,button_conn_ble_tv);
						}
					}
					InputDeviceUtil.updateInputDeviceList(context);
					refreshButtonTexts(textView_hint,mHidConnTV,button_conn_spp_tv,button_conn_ble_tv);
				}
			});
		} catch (Exception e) {
			// The error is printed and logged, and construction continues with whatever views were
			// already added.
			e.printStackTrace();
			LogUtil.e(GamesirUtil.LOGTAG, e.toString());
		}

		// Read from the window's own layout params, which are there even if the try block failed
		// before setLayoutParams was called.
		viewWidth = layoutParams.width;
		viewHeight = layoutParams.height;

		// Each close sits in its own try so one failure or null stream does not skip the rest; the
		// streams are already fully decoded by this point.
		try {
			inputStream_hid_background.close();
		} catch (Exception e1) {
		}
		try {
			inputStream_spp_background.close();
		} catch (Exception e2) {
		}
		try {
			inputStream_help.close();
		} catch (Exception e2) {
		}
		try {
			inputStream_close.close();
		} catch (Exception e2) {
		}
		try {
			inputStream_setting.close();
		} catch (Exception e2) {
		}

		// Runs on every construction, even when the try block failed.
		BluetoothInstance.getInstance().initBluetooth();
	}

	/**
	 * @param textView
	 *            提示文案
	 * @param textView_hid
	 *            连接或断开的按钮 hid
	 * @param textView_spp
	 *            连接或断开的按钮 spp
	 * @param textView_ble
	 *            连接或断开的按钮 GCM
	 */
	private void refreshButtonTexts(final TextView textView,
			final TextView textView_hid,
			final TextView textView_spp, final TextView textView_ble) {
		// Each mode label switches between the connect and disconnect wording based on its own
		// static flag. The BLE label has a third state for missing LE support, checked through
		// getContext. The hint checks run in the order HID, SPP, BLE, USB, and each one overwrites
		// the last, so with HID and USB both set the USB text shows. With no flag set, the hint is
		// left unchanged.
		if (MyWindowManager.isHIDConnnected) {
			textView_hid.setText("断开");
		} else {
			textView_hid.setText("连接");
		}
		if (MyWindowManager.isSPPConnnected) {
			textView_spp.setText("断开");
		} else {
			textView_spp.setText("连接");
		}
		if (MyWindowManager.isBLEConnnected) {
			textView_ble.setText("断开");
		} else if (!getContext().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			textView_ble.setText("不支持GCM");
		} else {
			textView_ble.setText("连接");
		}

		if (MyWindowManager.isHIDConnnected)
			textView.setText(MyWindowManager.conn_dev_name+" " + "HID模式已连接");
		if (MyWindowManager.isSPPConnnected)
			textView.setText(MyWindowManager.conn_dev_name+" " + "SPP模式已连接");
		if (MyWindowManager.isBLEConnnected)
			textView.setText(MyWindowManager.conn_dev_name+" " + "GCM模式已连接");
		if (MyWindowManager.isUSBConnnected)
			textView.setText(MyWindowManager.conn_dev_name+" "+ "已连接");
	}

	/**
	 * 将InputStream转换成Bitmap
	 * 
	 * @param is
	 * @return Bitmap
	 */
	public Bitmap InputStream2Bitmap(InputStream is) {
		// BitmapFactory.decodeStream returns null when the data cannot be decoded.
		return BitmapFactory.decodeStream(is);
	}

	/**
	 * 将Bitmap转换成Drawable
	 * 
	 * @param bitmap
	 * @return Drawable
	 */
	public Drawable bitmap2Drawable(Bitmap bitmap) {
		return new BitmapDrawable(bitmap);
	}

	
	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public int dip2px(Context context, float dpValue) {
		// The 0.5 rounds to the nearest pixel before truncation; at density 3.0, 360 dp gives
		// (int)1080.5 = 1080 and 150 dp gives 450.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 将InputStream转换成Drawable
	 * 
	 * @param is
	 *            输入流
	 * @return Drawable
	 */
	public Drawable inputStream2Drawable(InputStream is) {
		// Decodes the stream and wraps the bitmap in one chain; the caller keeps ownership of the
		// stream and closes it.
		return bitmap2Drawable(InputStream2Bitmap(is));
	}

}
