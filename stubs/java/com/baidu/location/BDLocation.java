// Stand-in for the Baidu location SDK (a device service; see README "Stand-ins"): one fix.
package com.baidu.location;

public class BDLocation {
	/** A fix from the network. */
	public static final int TypeNetWorkLocation = 161;
	/** No network: no fix. */
	public static final int TypeNetWorkException = 63;

	private final int locType;
	private final double latitude, longitude;
	private final String addrStr, time;

	BDLocation(int locType, double latitude, double longitude, String addrStr, String time) {
		this.locType = locType;
		this.latitude = latitude;
		this.longitude = longitude;
		this.addrStr = addrStr;
		this.time = time;
	}

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public String getTime() {
		return time;
	}
}
