/*
 * Holds the tokens and the start screen, read from and written back to SharedPreferences under the
 * keys access_token, refresh_token and start_activity.
 */
package com.cms.iermu;

import android.content.SharedPreferences;

/**
 * The module's saved settings: the cloud tokens and the screen to start on.
 */
public class Settings {
	public enum START_ACTIVITY { SETUP_VIEW, MAIN_VIEW }
	
	private String m_strAccessToken;
	private String m_strRefreshToken;
	private START_ACTIVITY m_startActivity = START_ACTIVITY.SETUP_VIEW;
	
	public static Settings createFromSharedPreferences(SharedPreferences prefs) {
		Settings s = new Settings();
		s.m_strAccessToken = prefs.getString("access_token", null);
		s.m_strRefreshToken = prefs.getString("refresh_token", null);
		// A missing key gives SETUP_VIEW; a stored name that matches no constant makes valueOf
		// throw IllegalArgumentException.
		s.m_startActivity = START_ACTIVITY.valueOf(prefs.getString("start_activity", START_ACTIVITY.SETUP_VIEW.name()));
		return s;
	}
	
	public void saveToSharedPreferences(SharedPreferences prefs) {
		// commit writes synchronously and its result is ignored; a null token is stored as a
		// removed key, so it reads back as null.
		prefs.edit().putString("access_token", m_strAccessToken).putString("refresh_token", m_strRefreshToken)
			.putString("start_activity", m_startActivity.name()).commit();
	}
	
	public String getAccessToken() {
		return m_strAccessToken;
	}
	
	public void setAccessToken(String strToken) {
		m_strAccessToken = strToken;
	}
	
	public String getRefreshToken() {
		return m_strRefreshToken;
	}
	
	public void setRefreshToken(String strToken) {
		m_strRefreshToken = strToken;
	}
	
	public START_ACTIVITY getStartActivity() {
		return m_startActivity;
	}
	
	public void setStartActivity(START_ACTIVITY start) {
		m_startActivity = start;
	}
}
