// Stand-in for the Baidu map SDK v2's map (a renderer; see README "Stand-ins"): a plain ViewGroup
// at one fixed scale around its centre. It draws the items of its overlays as dots with their
// titles, places each child above its LayoutParams point, and hands taps to the overlays.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK's map, which shows map tiles, zooms and pans with gestures, this one keeps one
 * fixed scale around a centre that only the controller moves, and draws each overlay item as a red
 * dot with its title rather than its marker image.
 */
public class MapView extends ViewGroup {
	private static final double PIXELS_PER_DEGREE = 20000;
	private final List<ItemizedOverlay<?>> overlays = new ArrayList<ItemizedOverlay<?>>();
	private final MapController controller = new MapController(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density = getResources().getDisplayMetrics().density;
	GeoPoint center = new GeoPoint(0, 0);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(0xFFF2EFE9);
		paint.setTextSize(12 * density);
	}

	public MapController getController() {
		return controller;
	}

	public List<ItemizedOverlay<?>> getOverlays() {
		return overlays;
	}

	private Point toPixels(GeoPoint p) {
		return new Point(getWidth() / 2 + (int) ((p.getLongitudeE6() - center.getLongitudeE6()) * PIXELS_PER_DEGREE / 1e6),
				getHeight() / 2 - (int) ((p.getLatitudeE6() - center.getLatitudeE6()) * PIXELS_PER_DEGREE / 1e6));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			GeoPoint at = child.getLayoutParams() instanceof LayoutParams ? ((LayoutParams) child.getLayoutParams()).point : null;
			Point p = toPixels(at != null ? at : center);
			int w = child.getMeasuredWidth();
			child.layout(p.x - w / 2, p.y - child.getMeasuredHeight(), p.x - w / 2 + w, p.y);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (ItemizedOverlay<?> overlay : overlays) {
			for (int i = 0; i < overlay.size(); i++) {
				Point p = toPixels(overlay.getItem(i).getPoint());
				paint.setColor(Color.RED);
				canvas.drawCircle(p.x, p.y, 6 * density, paint);
				paint.setColor(Color.DKGRAY);
				canvas.drawText(String.valueOf(overlay.getItem(i).getTitle()), p.x + 8 * density, p.y + 4 * density, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP) {
			return true;
		}
		for (ItemizedOverlay<?> overlay : overlays) {
			for (int i = 0; i < overlay.size(); i++) {
				Point p = toPixels(overlay.getItem(i).getPoint());
				if (Math.hypot(p.x - event.getX(), p.y - event.getY()) < 16 * density) {
					return overlay.onTap(i);
				}
			}
		}
		GeoPoint at = new GeoPoint(center.getLatitudeE6() - (int) ((event.getY() - getHeight() / 2) * 1e6 / PIXELS_PER_DEGREE),
				center.getLongitudeE6() + (int) ((event.getX() - getWidth() / 2) * 1e6 / PIXELS_PER_DEGREE));
		for (ItemizedOverlay<?> overlay : overlays) {
			overlay.onTap(at, this);
		}
		return true;
	}

	/** A child's place: the bottom centre of the child at point (the map's centre when null). */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = 81;
		final GeoPoint point;

		/**
		 * The alignment argument is ignored here: each child sits with its bottom centre on the
		 * point, whereas the SDK places the child by the alignment it is given.
		 */
		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
		}
	}
}
