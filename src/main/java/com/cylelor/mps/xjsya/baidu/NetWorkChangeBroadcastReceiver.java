/*
 * Shows a long toast whenever a broadcast arrives while the device has no connected active
 * network; a restored connection shows nothing.
 */
package com.cylelor.mps.xjsya.baidu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.cylelor.hao.xjsya.R;

/**
 * 网络变化：没有网络时提示用户
 */
public class NetWorkChangeBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network at all gives a null info.
		if (info == null || !info.isConnected()) {
			Toast.makeText(context, R.string.nonetwork, Toast.LENGTH_LONG).show();
		}
	}
}
