package com.cms.iermu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The camera module's entry: goes on to the screen that the saved settings name, and closes.
 */
public class startActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startNextActivity(this, Settings.createFromSharedPreferences(getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE)));
		finish();
	}
	
	/**
	 * With a token and MAIN_VIEW saved, my cameras; otherwise setup, signing in by the app's
	 * signature (code "pcs").
	 */
	public static void startNextActivity(Activity a, Settings settings) {
		if (settings.getAccessToken() != null && settings.getStartActivity() == Settings.START_ACTIVITY.MAIN_VIEW)
			a.startActivity(new Intent(a, myCamActivity.class));
		else
			a.startActivity(new Intent(a, SetupDevActivity.class).putExtra("code", "pcs"));
	}
}
