/*
 * Holds process-wide settings for the floating connection window as static fields, along with the
 * fixed key strings, the default controller list text and the icon-position codes. Mutable values
 * are read and written through public static fields or static getters and setters, without
 * synchronization. FloatWindowBigView reads getRecommendHID while building its panel and reads
 * displayConnectIcon when its hide button is tapped.
 */
package com.xj.gamesir.sdk.floatwindow;

/**
 * 配置文件
 *
 */
public class FloatWindowConfig {

	/**
	 * SDK服务器地址
	 */
	public static String SERVER_URL = "https://client.api-host.example/clientapi/";
	
	/**
	 * SDK帮助页面地址
	 */
	public static final String SERVER_HELP_URL = "http://www.help-site.example/help/sdk/";
	
	/**
	 * sdk版本号
	 */
	public static final String SDK_VERSION = "4";	
	
	/**
	 * 是否显示连接图标
	 */
	public static boolean displayConnectIcon = true;
	
	/**
	 * HID模式下是否显示推荐
	 */
	private static boolean recommendHID = false;
	
	/**
	 * 禁用状态
	 */
	public static final String GAMESIR_FORBIDDEN = "gamesir_forbidden";
	
	/**
	 * 是否支持HID
	 */
	public static final String GAMESIR_SUPPORTHID = "gamesir_supportHID";
	
	/**
	 * 上一次请求的时间
	 */
	public static final String GAMESIR_LASTTIME = "gamesir_lastTime";

	/**
	 * 支持的手柄列表
	 */
	public static final String GAMESIR_GAMESIRLIST = "gamesir_gamesirlist";

	/**
	 * 默认手柄列表
	 */
	public static final String GAMESIR_GAMESIRLIST_DEFAULT = "[{\"driveName\":\"Usb Joystick Usb Joystick\",\"keyName\":\"小鸡手柄-AK47\",\"vid\":\"2358\",\"pid\":\"00d3\"},{\"driveName\":\"Gamesir-G2s\",\"keyName\":\"小鸡手柄G2\",\"vid\":\"ffff\",\"pid\":\"046d\"},{\"driveName\":\"Gamesir-G2\",\"keyName\":\"小鸡手柄G2\",\"vid\":\"ffff\",\"pid\":\"046d\"},{\"driveName\":\"xiaoji Gamesir-G2\",\"keyName\":\"小鸡手柄G2\",\"vid\":\"05ac\",\"pid\":\"033c\"},{\"driveName\":\"Gamesir-G2s\",\"keyName\":\"小鸡手柄G2\",\"vid\":\"05ac\",\"pid\":\"022c\"},{\"driveName\":\"Gamesir-G2u\",\"keyName\":\"小鸡手柄蓝牙\",\"vid\":\"ffff\",\"pid\":\"046e\"},{\"driveName\":\"Gamesir-G2u\",\"keyName\":\"小鸡手柄(2.4G)\",\"vid\":\"05ac\",\"pid\":\"022d\"},{\"driveName\":\"Gamesir-G3f\",\"keyName\":\"小鸡手柄G3\",\"vid\":\"05ac\",\"pid\":\"055a\"},{\"driveName\":\"Gamesir-G3w\",\"keyName\":\"小鸡手柄G3\",\"vid\":\"05ac\",\"pid\":\"055b\"},{\"driveName\":\"GameSir-G3\",\"keyName\":\"小鸡手柄G3\",\"vid\":\"05ac\",\"pid\":\"046f\"},{\"driveName\":\"GameSir-G3s\",\"keyName\":\"小鸡手柄G3\",\"vid\":\"05ac\",\"pid\":\"046f\"},{\"driveName\":\"GameSir-G3s\",\"keyName\":\"小鸡手柄G3\",\"vid\":\"05ac\",\"pid\":\"033d\"}]";
	
	/**
	 * 请求限制
	 */
	public static final String GAMESIR_CHECK_LIMIT = "GAMESIR_CHECK_LIMIT";
	
	/**
	 * 配置文件
	 */
	public static final String GAMESIR_CONFIG = "gamesir_config";
	
	/**
	 * 配置文件下是否是首次安装
	 */
	public static final String GAMESIR_ISFIRST = "gamesir_isFirst";
	
	/**
	 * 是否支持包名
	 */
	private static boolean packageNameSupport = true;
	
	/**
	 * 图标位置
	 */
	public static int ICON_LOCATION;

	/**
	 * 屏幕左上角
	 */
	public static final int ICON_LOCATION_TOP_LEFT = 1;

	/**
	 * 屏幕上侧居中
	 */
	public static final int ICON_LOCATION_TOP_CENTER = 2;

	/**
	 * 屏幕右上角
	 */
	public static final int ICON_LOCATION_TOP_RIGHT = 3;

	/**
	 * 屏幕左侧居中
	 */
	public static final int ICON_LOCATION_CENTER_LEFT = 4;

	/**
	 * 屏幕右侧居中
	 */
	public static final int ICON_LOCATION_CENTER_RIGHT = 5;

	/**
	 * 屏幕左下角
	 */
	public static final int ICON_LOCATION_BOTTOM_LEFT = 6;

	/**
	 * 屏幕下侧居中
	 */
	public static final int ICON_LOCATION_BOTTOM_CENTER = 7;

	/**
	 * 屏幕右下角
	 */
	public static final int ICON_LOCATION_BOTTOM_RIGHT = 8;
	
	static{
		// Positions use codes 1 to 8 clockwise from the top-left, skipping the centre; the default
		// here is ICON_LOCATION_CENTER_RIGHT, value 5.
		ICON_LOCATION = ICON_LOCATION_CENTER_RIGHT;
	}
	
	
	/**
	 * All state is static, so instances carry nothing.
	 */
	public FloatWindowConfig(){
			
	}
	
	/**
	 * @return the packageNameSupport
	 */
	public static boolean getPackageNameSupport() {
		// Returns the current static value, which defaults to true.
		return packageNameSupport;
	}

	/**
	 * @param packageNameSupport the packageNameSupport to set
	 */
	public static void setPackageNameSupport(boolean packageNameSupport) {
		// Changes the flag for every reader in the process from this point on.
		FloatWindowConfig.packageNameSupport = packageNameSupport;
	}
	
	/**
	 * HID模式下是否显示推荐
	 * @return the recommendHID
	 */
	public static boolean getRecommendHID() {
		return recommendHID;
	}
	
	/**
	 * HID模式下是否显示推荐
	 * @param recommendHID the recommendHID to set
	 */
	public static void setRecommendHID(boolean recommendHID) {
		// FloatWindowBigView reads this only in its constructor, so a change affects only panels
		// built afterwards.
		FloatWindowConfig.recommendHID = recommendHID;
	}

	/**
	 * @param displayConnectIcon
	 *            弹窗悬浮图标是否显示，true显示，false不显示
	 */
	public static void setDisplayConnectIcon(boolean displayConnectIcon) {
		// FloatWindowBigView reads this when its hide button is tapped, so a change takes effect
		// at the next hide.
		FloatWindowConfig.displayConnectIcon = displayConnectIcon;
	}
}
