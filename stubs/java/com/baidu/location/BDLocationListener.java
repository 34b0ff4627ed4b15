// Stand-in for the Baidu location SDK (a device service; see README "Stand-ins"): called members only.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation location);
}
