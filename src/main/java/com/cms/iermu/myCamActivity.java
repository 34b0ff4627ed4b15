/*
 * Lists the cameras of the account whose access token is saved in the SharedPrefs preferences and
 * opens a camera's live view when its row is tapped. onCreate builds a bare ListView, then fetches
 * the list on a worker thread and hands it to showCams on the UI thread. showCams stores the array
 * that the click listener indexes, so row positions and array positions match.
 */
package com.cms.iermu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cms.iermu.baidu.pcs.pcs;
import com.cms.iermu.baidu.pcsErr;
import com.cms.iermu.cms.camViewBaidu;

/**
 * My cameras: the cameras of the saved account by name, online or not, as the cloud lists them
 * (so after setup the new camera is among them); a tap opens the live view.
 */
public class myCamActivity extends Activity {
	private ListView m_lvCams;
	private String m_strToken;
	/**
	 * Null until the fetch finishes; the list has no rows before then, so no tap can index it.
	 */
	private cmsUtils.baiduDevStruct[] m_myCams;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(cmsUtils.getRes(this, "my_cam", "string"));
		m_strToken = Settings.createFromSharedPreferences(getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE)).getAccessToken();
		m_lvCams = new ListView(this);
		setContentView(m_lvCams);
		m_lvCams.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				cmsUtils.baiduDevStruct cam = m_myCams[position];
				startActivity(new Intent(myCamActivity.this, camViewBaidu.class).putExtra("deviceid", cam.devID)
						.putExtra("stream_id", cam.devStreamID).putExtra("description", cam.devDesc)
						.putExtra("access_token", m_strToken));
			}
		});
		new Thread(new Runnable() {
			public void run() {
				// The pcsErr passed in is not read afterwards, so only the returned array decides
				// what is shown.
				final cmsUtils.baiduDevStruct[] cams = pcs.getMyCamList(m_strToken, new pcsErr(-1, ""));
				runOnUiThread(new Runnable() {
					public void run() {
						showCams(cams);
					}
				});
			}
		}).start();
	}
	
	private void showCams(cmsUtils.baiduDevStruct[] cams) {
		// Null becomes an empty array, so the adapter and the click listener see zero rows rather
		// than failing.
		m_myCams = (cams == null) ? new cmsUtils.baiduDevStruct[0] : cams;
		String[] names = new String[m_myCams.length];
		for (int i = 0; i < names.length; i++) {
			// status bit 2 is set while the camera is online
			boolean bOnline = (m_myCams[i].devStatus & 4) != 0;
			names[i] = m_myCams[i].devDesc + " (" + getString(cmsUtils.getRes(this, bOnline ? "cam_online" : "cam_offline", "string")) + ")";
		}
		m_lvCams.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}
}
