/*
 * Builds one banner image view from the view_banner layout and starts loading the picture at the
 * given url into it, so a carousel can fill its pages from a list of urls.
 */
package com.cylelor.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.cylelor.hao.xjsya.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 轮播用的图片视图
 */
public class ViewFactory {

	/** 图片由 ImageLoader 从 url 加载 */
	public static ImageView getImageView(Context context, String url) {
		// The root of view_banner must itself be an ImageView or the cast throws; inflating with a
		// null parent drops the root's layout params, so the carousel that adds the view decides
		// its size.
		ImageView imageView = (ImageView) LayoutInflater.from(context).inflate(R.layout.view_banner, null);
		// displayImage returns at once and fills the view later, so the caller gets the view
		// before the picture has arrived.
		ImageLoader.getInstance().displayImage(url, imageView);
		return imageView;
	}
}
