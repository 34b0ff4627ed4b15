package com.cms.iermu.baidu.push;

import android.content.Context;
import android.preference.PreferenceManager;

import com.baidu.android.pushservice.PushClient;

/**
 * This phone's side of the cloud push: binding it with the signed-in user's token, and its
 * subscription to the cameras' alarms.
 */
public class pushutils {
	static final String TAG_ALARM = "alarm";
	
	/**
	 * The ids of a successful bind go to the default preferences as "user_id" and "channel_id",
	 * where cmsMenu reads them.
	 */
	public static void initPushWithBD(final Context c, String strAccessToken) {
		PushClient.bind(c, strAccessToken, new PushClient.BindListener() {
			public void onBind(int errorCode, String userId, String channelId) {
				if (errorCode == 0) {
					PreferenceManager.getDefaultSharedPreferences(c).edit()
						.putString("user_id", userId).putString("channel_id", channelId).commit();
				}
			}
		});
	}
	
	public static boolean isConnPushServer(Context c) {
		return PushClient.isStarted(c);
	}
	
	public static void subcribeAlm(Context c) {
		PushClient.setTag(c, TAG_ALARM, true);
	}
	
	public static void unSubcribeAlm(Context c) {
		PushClient.setTag(c, TAG_ALARM, false);
	}
	
	public static void resumePushService(Context c) {
		PushClient.resume(c);
	}
}
