// Stand-in for the Baidu location SDK (a device service; see README "Stand-ins"). The device's
// position is the setting standin.location, "latitude,longitude,address" (bd09ll); set to ""
// there is no network, and every fix is locType 63. Fixes are delivered on the main thread, one
// on start and on each request, then every scan span while started.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocationClient {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable scan = new Runnable() {
		public void run() {
			if (!started) {
				return;
			}
			deliver();
			if (option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(scan);
		}
	}

	public boolean isStarted() {
		return started;
	}

	public void requestLocation() {
		handler.post(new Runnable() {
			public void run() {
				if (started) {
					deliver();
				}
			}
		});
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
	}

	private void deliver() {
		String[] fix = System.getProperty("standin.location", "30.274150,120.155150,示范市中山路1号").split(",", 3);
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		BDLocation location = fix.length < 3
				? new BDLocation(BDLocation.TypeNetWorkException, 4.9E-324, 4.9E-324, null, time)
				: new BDLocation(BDLocation.TypeNetWorkLocation, Double.parseDouble(fix[0]),
						Double.parseDouble(fix[1]), fix[2], time);
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(location);
		}
	}
}
