// Stand-in for the Baidu map SDK v2 (see README "Stand-ins"): one point of interest.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKPoiInfo {
	public String name;
	public String address;
	public String phoneNum;
	public GeoPoint pt;
	public int ePoiType;
}
