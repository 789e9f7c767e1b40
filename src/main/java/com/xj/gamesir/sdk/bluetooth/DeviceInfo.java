/*
 * Holds the properties of one input device: bus, vendor, product and version numbers, name, phys,
 * uniq, handler names, and capability values such as KEY, ABS, EV and REL. Most setters are
 * protected, so the fields are filled from this package or from subclasses; setishcidev is public.
 * Fields that were never set keep sentinels: -1 for numbers, the text "null" for strings, and
 * "unknown" for the device type. setHandlers also derives eventId from the handler list.
 */
package com.xj.gamesir.sdk.bluetooth;

import java.util.Arrays;

public class DeviceInfo {
	/**
	 * @param handlers the handlers to set
	 */
	protected void setHandlers(String[] handlers) {
		// The array must not be null or contain null entries, because setEventId iterates it and
		// calls indexOf on each entry.
		this.handlers = handlers;
		setEventId(this.handlers);
	}

	/**
	 * @param abs the aBS to set
	 */
	protected void setABS(String[] abs) {
		this.abs = abs;
	}

	/**
	 * @param key the kEY to set
	 */
	protected void setKEY(String[] key) {
		this.key = key;
	}

	/**
	 * @param ev the ev to set
	 */
	protected void setEV(String ev) {
		this.ev = ev;
	}

	/**
	 * @param uniq the uniq to set
	 */
	protected void setUniq(String uniq) {
		this.uniq = uniq;
	}

	// 其他信息
	private int bus = -1;
	private int vendor = -1;
	private int product = -1;
	private int version = -1;
	private int deviceId = -1;// 设备ID
	private String phys = "null";
	private String name = "null";
	private String uniq = "null";
	private String[] handlers;
	private String[] key;
	private String deviceType = "unknown";
	private int eventId = -1;

	private int prop = -1;

	private String ev = "null";

	private int rel = -1;
	private String[] abs = null;
	private int msc = -1;
	private int led = -1;
	private boolean hciDevice = false;
	/**
	 * keyevent总个数
	 */
	private int num = 1;

	public String[] getABS() {
		return abs;
	}

	public int getBus() {
		return bus;
	}

	/**
	 * 返回蓝牙设备标识
	 */
	public String getDescriptor() {
		// Formats vendor and product in hexadecimal; vendor 255 and product 16 give
		// "Vendor_ff_Product_10", and an unset -1 prints as "ffffffff".
		return "Vendor_" + Integer.toHexString(vendor).toLowerCase()
				+ "_Product_" + Integer.toHexString(product).toLowerCase();
	}

	public int getDeviceId() {
		return deviceId;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getEV() {
		return ev;
	}

	public int getEventId() {
		return eventId;
	}

	public String[] getHandlers() {
		return handlers;
	}

	public String[] getKEY() {
		return key;
	}

	public int getLED() {
		return led;
	}

	public int getMSC() {
		return msc;

	}

	public String getName() {
		return name;
	}

	public int getNum() {
		return num;
	}

	public int getPROP() {
		return prop;
	}

	public String getPhys() {
		return phys;
	}

	public int getProduct() {
		return product;
	}

	public int getREL() {
		return rel;
	}

	public String getUniq() {
		return uniq;
	}

	public int getVendor() {
		return vendor;
	}

	public int getVersion() {
		return version;
	}

	public boolean getishcidev() {
		return hciDevice;
	}

	protected void setBus(int bus) {
		this.bus = bus;
	}

	protected void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	protected void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	protected void setEventId(String[] str) {
		for (String temp : str) {
			// Any entry containing "event" sets eventId from the text after its fifth character,
			// so "event7" gives 7. A later match overwrites an earlier one, and the parse assumes
			// the entry starts with "event".
			if (temp.indexOf("event") != -1) {
				this.eventId = Integer.valueOf(temp.substring(5));
			}
		}
	}

	protected void setLED(int led) {
		this.led = led;
	}

	protected void setMSC(int msc) {
		this.msc = msc;
	}

	protected void setName(String name) {
		this.name = name;
	}

	protected void setNum(int num) {
		this.num = num;
	}

	protected void setPROP(int prop) {
		this.prop = prop;
	}

	protected void setPhys(String phys) {
		this.phys = phys;
	}

	protected void setProduct(int product) {
		this.product = product;
	}

	protected void setREL(int rel) {
		this.rel = rel;
	}

	protected void setVendor(int vendor) {
		this.vendor = vendor;
	}

	protected void setVersion(int version) {
		this.version = version;
	}

	public void setishcidev(boolean hciDevice) {
		this.hciDevice = hciDevice;
	}

	@Override
	public String toString() {
		// Arrays are printed with Arrays.toString, so arrays that were never set show as "null"
		// instead of causing an exception.
		return "DeviceInfo [Bus=" + bus + ", Vendor=" + vendor + ", Product="
				+ product + ", Version=" + version + ", Name=" + name
				+ ", Phys=" + phys + ", DeviceType=" + deviceType
				+ ", DeviceId=" + deviceId + ", Uniq=" + uniq + ", Handlers="
				+ Arrays.toString(handlers) + ", EventId=" + eventId
				+ ", PROP=" + prop + ", EV=" + ev + ", KEY="
				+ Arrays.toString(key) + ", REL=" + rel + ", ABS="
				+ Arrays.toString(abs) + ", MSC=" + msc + ", LED=" + led
				+ ", ishcidev=" + hciDevice + ", Num=" + num + "]";
	}

}
