// Stand-in for the Baidu map SDK v2 (a renderer; see README "Stand-ins"): the places of a search.
package com.baidu.mapapi.map;

import android.app.Activity;

import com.baidu.mapapi.search.MKPoiInfo;

import java.util.ArrayList;
import java.util.List;

public class PoiOverlay extends ItemizedOverlay<OverlayItem> {
	private final List<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();

	public PoiOverlay(Activity activity, MapView mapView) {
		super(null, mapView);
	}

	public void setData(List<MKPoiInfo> data) {
		for (MKPoiInfo poi : data) {
			pois.add(poi);
			addItem(new OverlayItem(poi.pt, poi.name, poi.address));
		}
	}

	public MKPoiInfo getPoi(int index) {
		return pois.get(index);
	}

	@Override
	protected boolean onTap(int index) {
		return true;
	}
}
