/*
 * Shows image views in a ViewPager with one dot per ad, optional looping and optional timed
 * paging. onCreateView must run before setData, which wires the adapter, the clicks and the dots.
 * With looping on, the caller's views carry a copy of the last image first and a copy of the first
 * image last. realIndex maps pager positions to ad indexes, and wrap moves off either copy without
 * animation, both when a scroll settles and before each timed step.
 */
package cn.androiddevelop.cycleviewpager.lib;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cylelor.hao.xjsya.R;
import com.cylelor.hao.xjsya.bean.ADInfo;

import java.util.List;

/**
 * 图片轮播。循环时视图列表为 [最后一张, 第1..n张, 第一张]，翻到两端的副本后跳回对应的真实页面
 */
public class CycleViewPager extends Fragment implements ViewPager.OnPageChangeListener {

	private ViewPager viewPager;
	private LinearLayout indicatorLayout;
	/**
	 * One per ADInfo, so n entries while the views may number n + 2.
	 */
	private ImageView[] indicators;
	private List<ImageView> views;
	private boolean isCycle = false;
	private boolean isWheel = false;
	private int time = 5000;
	private Handler handler = new Handler();

	// 轮播：每隔 time 毫秒翻到下一页
	private Runnable wheelRunnable = new Runnable() {
		public void run() {
			wrap();
			// With looping the modulo never wraps, since wrap has just left the copies; without
			// looping the last page returns to 0.
			viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % views.size(), true);
			handler.postDelayed(this, time);
		}
	};

	public interface ImageCycleViewListener {
		void onImageClick(ADInfo info, int position, View imageView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_cycle_viewpager_contet, container, false);
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		indicatorLayout = (LinearLayout) view.findViewById(R.id.layout_viewpager_indicator);
		return view;
	}

	public void setCycle(boolean isCycle) {
		this.isCycle = isCycle;
	}

	public boolean isCycle() {
		return isCycle;
	}

	public void setData(final List<ImageView> views, final List<ADInfo> list, final ImageCycleViewListener listener) {
		this.views = views;
		indicators = new ImageView[list.size()];
		indicatorLayout.removeAllViews();
		for (int i = 0; i < indicators.length; i++) {
			View item = LayoutInflater.from(getActivity()).inflate(R.layout.view_cycle_viewpager_indicator, indicatorLayout, false);
			indicators[i] = (ImageView) item.findViewById(R.id.image_indicator);
			indicatorLayout.addView(item);
		}
		for (int i = 0; i < views.size(); i++) {
			final int position = i;
			views.get(i).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The listener gets the pager position, copies included; only the ADInfo goes
					// through realIndex.
					listener.onImageClick(list.get(realIndex(position)), position, v);
				}
			});
		}
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(views.get(position));
				return views.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		viewPager.setOnPageChangeListener(this);
		viewPager.setCurrentItem(isCycle ? 1 : 0);
		// Called directly so the dots are right even when the pager reports no change, as when it
		// stays at 0.
		onPageSelected(viewPager.getCurrentItem());
	}

	// 视图位置对应的图片序号
	private int realIndex(int position) {
		if (!isCycle) {
			return position;
		}
		// For n = 3 (5 views), positions 0, 1, 3 and 4 give 2, 0, 2 and 0, so each copy maps to
		// the image it copies.
		return (position + indicators.length - 1) % indicators.length;
	}

	public void setWheel(boolean isWheel) {
		this.isWheel = isWheel;
		restartWheel();
	}

	public void setTime(int time) {
		this.time = time;
		restartWheel();
	}

	private void restartWheel() {
		handler.removeCallbacks(wheelRunnable);
		// Nothing is posted before setData, so the timer starts only from a setWheel or setTime
		// call made after it.
		if (isWheel && views != null && views.size() > 1) {
			handler.postDelayed(wheelRunnable, time);
		}
	}

	// 圆点指示居中显示
	public void setIndicatorCenter() {
		indicatorLayout.setGravity(Gravity.CENTER_HORIZONTAL);
	}

	public void onPageSelected(int position) {
		for (int i = 0; i < indicators.length; i++) {
			indicators[i].setImageResource(i == realIndex(position) ? R.drawable.icon_point_pre : R.drawable.icon_point);
		}
	}

	public void onPageScrollStateChanged(int state) {
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			wrap();
		}
	}

	// 停在两端的副本上时跳回对应的真实页面
	private void wrap() {
		int position = viewPager.getCurrentItem();
		int last = views.size() - 1;
		if (isCycle && (position == 0 || position == last)) {
			// With 5 views, 0 jumps to 3 and 4 jumps to 1.
			viewPager.setCurrentItem(position == 0 ? last - 1 : 1, false);
		}
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onDestroy() {
		// Stops the self-reposting timer so it no longer touches the pager.
		handler.removeCallbacks(wheelRunnable);
		super.onDestroy();
	}
}
