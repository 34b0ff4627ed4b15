// Stand-in for the vendor player's GL video view (a renderer, not rebuilt here): a plain black view
// that takes the place where the video shows.
package com.baidu.android.glview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class GL2RenderJNIView extends View {
	public GL2RenderJNIView(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
	}
}
