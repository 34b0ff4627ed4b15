// Stand-in for the cloud push SDK that pushutils wraps (a push service is not rebuilt here). Binding
// with a sign-in token gives this install a user id and a channel id, made once and kept on the phone,
// and starts the service; tags and the started state are kept on the phone; nothing is ever pushed.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public final class PushClient {
	public interface BindListener {
		/** errorCode 0 with the ids, or non-zero with nulls; called on the main thread. */
		void onBind(int errorCode, String userId, String channelId);
	}

	private PushClient() {}

	private static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences("push_standin", Context.MODE_PRIVATE);
	}

	public static void bind(Context c, String token, final BindListener listener) {
		SharedPreferences sp = prefs(c);
		final boolean ok = token != null && token.length() > 0;
		if (ok && !sp.contains("user_id")) {
			Random r = new Random();
			sp.edit().putString("user_id", Long.toString(r.nextLong() & Long.MAX_VALUE))
					.putString("channel_id", Long.toString(r.nextLong() & Long.MAX_VALUE)).commit();
		}
		sp.edit().putBoolean("started", ok || sp.getBoolean("started", false)).commit();
		final String userId = ok ? sp.getString("user_id", null) : null;
		final String channelId = ok ? sp.getString("channel_id", null) : null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onBind(ok ? 0 : 10001, userId, channelId);
			}
		});
	}

	/** Started once bound, until stopped. */
	public static boolean isStarted(Context c) {
		return prefs(c).getBoolean("started", false);
	}

	/** Starts the service again for a bound install. */
	public static void resume(Context c) {
		prefs(c).edit().putBoolean("started", prefs(c).contains("user_id")).commit();
	}

	public static void setTag(Context c, String tag, boolean on) {
		Set<String> tags = new HashSet<String>(prefs(c).getStringSet("tags", new HashSet<String>()));
		if (on) {
			tags.add(tag);
		} else {
			tags.remove(tag);
		}
		prefs(c).edit().putStringSet("tags", tags).commit();
	}
}
