/*
 * A TextView that always reports being focused, so a marquee keeps scrolling without the view
 * actually holding focus.
 */
package com.cylelor.hao.xjsya;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 一直滚动的文字（跑马灯不需要焦点）
 */
public class MarqueeView extends TextView {

	public MarqueeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
