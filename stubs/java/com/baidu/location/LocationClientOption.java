// Stand-in for the Baidu location SDK (a device service; see README "Stand-ins"): called members only.
package com.baidu.location;

public class LocationClientOption {
	int scanSpan;

	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setPriority(int priority) {
	}

	public void setProdName(String prodName) {
	}

	public void setAddrType(String addrType) {
	}

	/** Milliseconds between fixes; below 1000, one fix per start or request. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
