package com.cms.iermu.baidu.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.cms.iermu.cmsUtils;

/**
 * One camera alarm, as the alarm history hands it over in the extras: the camera, the alarm
 * time, the event, the channel and the recording time.
 */
public class AlarmActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setTitle(intent.getStringExtra("dvrname"));
		TextView tvAlarm = new TextView(this);
		tvAlarm.setTextSize(18);
		tvAlarm.setPadding(20, 20, 20, 20);
		tvAlarm.setText(getString(cmsUtils.getRes(this, "alarm_info", "string"), intent.getStringExtra("dvrname"),
				intent.getStringExtra("alarmtime"), intent.getStringExtra("type"), intent.getStringExtra("chname"),
				intent.getStringExtra("recdatetime")));
		setContentView(tvAlarm);
	}
}
