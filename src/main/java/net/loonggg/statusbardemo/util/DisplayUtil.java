/*
 * Paints the status bar a fixed colour on devices that support it.
 */
package net.loonggg.statusbardemo.util;

import android.app.Activity;
import android.os.Build;

/**
 * 状态栏
 */
public class DisplayUtil {

	/** 状态栏着色 */
	public static void initSystemBar(Activity activity) {
		// Window.setStatusBarColor exists only from API 21, so older devices keep their default
		// bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The value is a fixed ARGB colour with full alpha.
			activity.getWindow().setStatusBarColor(0xff2e7d32);
		}
	}
}
