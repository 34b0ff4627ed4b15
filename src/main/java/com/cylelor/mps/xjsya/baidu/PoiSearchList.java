/*
 * The activity finds the current position once, then searches around it. A location listener waits
 * for a network fix, stops the client, centres the map and calls search, and each category button
 * changes type and searches again. search replaces every map overlay with one OverPoiT holding the
 * new results and hides the popup.
 */
package com.cylelor.mps.xjsya.baidu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.cylelor.hao.xjsya.R;

/**
 * 周边查询: the places of the chosen category (int extra "type", the index in CATEGORY_IDS) near the
 * current location, on the map. A tap on one shows mPopView, which OverPoiT fills.
 */
public class PoiSearchList extends Activity {
	/**
	 * Index order defines type; each button's label text doubles as the search keyword.
	 */
	private static final int[] CATEGORY_IDS = { R.id.restaurant, R.id.shipin, R.id.store, R.id.qixie,
			R.id.hospital, R.id.market, R.id.yaopin, R.id.huazhuang, R.id.baojian, R.id.yiliao };
	private static final int RADIUS = 5000; // 米
	/**
	 * Interval for repeated location requests passed to setScanSpan; requests continue until a
	 * network fix arrives.
	 */
	private static final int UPDATE_TIME = 5000;

	/** The popup, a child of the map, hidden until a place is tapped. */
	public View mPopView;
	private MapView mapView;
	private MKSearch mkSearch = new MKSearch();
	private LocationClient locationClient;
	private GeoPoint myGeoPoint;
	private int type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_result);
		type = getIntent().getIntExtra("type", 0);
		mapView = (MapView) findViewById(R.id.bmapsView);
		mPopView = getLayoutInflater().inflate(R.layout.overlay_pop, null);
		mapView.addView(mPopView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));
		mPopView.setVisibility(View.GONE);
		for (int i = 0; i < CATEGORY_IDS.length; i++) {
			final int category = i;
			findViewById(CATEGORY_IDS[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					type = category;
					search();
				}
			});
		}

		locationClient = new LocationClient(this);
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll");
		option.setScanSpan(UPDATE_TIME);
		locationClient.setLocOption(option);
		locationClient.registerLocationListener(new BDLocationListener() {
			public void onReceiveLocation(BDLocation location) {
				// Fixes of other types are ignored and the client keeps running; the first network
				// fix stops it.
				if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
					locationClient.stop();
					// Degrees become integer microdegrees: a latitude of 39.915 gives 39915000.
					myGeoPoint = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
					mapView.getController().animateTo(myGeoPoint);
					search();
				}
			}

			public void onReceivePoi(BDLocation location) {
			}
		});
		locationClient.start();
	}

	/** Shows the places of the current type around the current location. */
	private void search() {
		// Before the first fix, category taps do nothing.
		if (myGeoPoint == null) {
			return;
		}
		String key = ((TextView) findViewById(CATEGORY_IDS[type])).getText().toString();
		OverPoiT overlay = new OverPoiT(this, mapView, mkSearch, type, myGeoPoint);
		overlay.setData(mkSearch.poiSearchNearBy(key, myGeoPoint, RADIUS));
		// Old result overlays go, and the popup is hidden since it may describe a place from the
		// previous results.
		mapView.getOverlays().clear();
		mapView.getOverlays().add(overlay);
		mPopView.setVisibility(View.GONE);
		mapView.invalidate();
	}

	@Override
	protected void onDestroy() {
		// Stops location requests still pending if no network fix came.
		locationClient.stop();
		super.onDestroy();
	}
}
