/*
 * Pull-to-refresh comes from onTouchEvent resizing a header TextView. Moves at the list top grow
 * or shrink it, and on release it either locks at m_iPullHeight and calls onRefresh or collapses.
 * setHeaderHeight is the single place that stores the height, and it rewrites the header text from
 * m_bRefreshing, the height and m_strTime. The footer click and stopLoadMore toggle m_bLoading the
 * same way for load-more.
 */
package com.cms.iermu.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cms.iermu.cmsUtils;

/**
 * A ListView that refreshes when its top is pulled down past the header and loads more when its
 * footer is tapped. The header shows the state and the last refresh time; the listener gets
 * onRefresh and onLoadMore, and stopRefresh / stopLoadMore end them.
 */
public class XListView extends ListView {
	
	public interface IXListViewListener {
		public void onRefresh();
		public void onLoadMore();
	}
	
	private final TextView m_header;
	private final TextView m_footer;
	/**
	 * Drag threshold of 60 dp in pixels. At density 2.0 it is 120 px, and since the header opens
	 * by half the finger travel, about 240 px of drag reach the ready state.
	 */
	private final int m_iPullHeight;
	private IXListViewListener m_listener;
	private boolean m_bRefreshEnable = true;
	private boolean m_bLoadEnable = true;
	private boolean m_bRefreshing = false;
	private boolean m_bLoading = false;
	private String m_strTime = "";
	private int m_iHeaderHeight = 0;
	private float m_fLastY = 0;
	
	public XListView(Context c) {
		super(c);
		m_iPullHeight = (int) (60 * c.getResources().getDisplayMetrics().density);
		m_header = new TextView(c);
		m_header.setGravity(Gravity.CENTER);
		addHeaderView(m_header, null, false);
		m_footer = new TextView(c);
		m_footer.setGravity(Gravity.CENTER);
		m_footer.setPadding(0, 20, 0, 20);
		m_footer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// m_bLoading blocks repeat taps until stopLoadMore, so onLoadMore runs once per
				// load.
				if (m_bLoadEnable && !m_bLoading && m_listener != null) {
					m_bLoading = true;
					m_footer.setText(cmsUtils.getRes(getContext(), "xlistview_loading", "string"));
					m_listener.onLoadMore();
				}
			}
		});
		addFooterView(m_footer, null, false);
		setHeaderHeight(0);
		// Sets the footer's initial text.
		stopLoadMore();
	}
	
	public void setXListViewListener(IXListViewListener listener) {
		m_listener = listener;
	}
	
	public void setPullRefreshEnable(boolean bEnable) {
		m_bRefreshEnable = bEnable;
	}
	
	public void setPullLoadEnable(boolean bEnable) {
		m_bLoadEnable = bEnable;
		m_footer.setVisibility(bEnable ? View.VISIBLE : View.GONE);
	}
	
	public void stopRefresh() {
		m_bRefreshing = false;
		setHeaderHeight(0);
	}
	
	public void stopLoadMore() {
		m_bLoading = false;
		m_footer.setText(cmsUtils.getRes(getContext(), "xlistview_footer_more", "string"));
	}
	
	public void setRefreshTime(String strTime) {
		m_strTime = strTime;
		setHeaderHeight(m_iHeaderHeight);
	}
	
	private void setHeaderHeight(int iHeight) {
		// Negative heights clamp to 0, so pushing up while the header is open shrinks it to closed
		// but not below.
		m_iHeaderHeight = Math.max(0, iHeight);
		String strState = m_bRefreshing ? "xlistview_loading"
				: (m_iHeaderHeight >= m_iPullHeight ? "xlistview_header_ready" : "xlistview_header_pull");
		Context c = getContext();
		m_header.setText(c.getString(cmsUtils.getRes(c, strState, "string")) + "\n"
				+ c.getString(cmsUtils.getRes(c, "xlistview_header_time", "string")) + m_strTime);
		m_header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, m_iHeaderHeight));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				m_fLastY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				float fDelta = ev.getRawY() - m_fLastY;
				m_fLastY = ev.getRawY();
				// Pulling the top of the list down opens the header by half the distance.
				if (m_bRefreshEnable && !m_bRefreshing && getFirstVisiblePosition() == 0
						&& (m_iHeaderHeight > 0 || fDelta > 0)) {
					// Once the header is open it follows moves in either direction, while a closed
					// header opens only on downward moves. Returning true keeps the list from
					// scrolling during the pull.
					setHeaderHeight(m_iHeaderHeight + (int) (fDelta / 2));
					return true;
				}
				break;
			// Any other action, such as release or cancel, settles the header. At or past the
			// threshold with a listener set, it stays open at the threshold height and onRefresh
			// is called, until stopRefresh closes it; otherwise it closes.
			default:
				if (!m_bRefreshing && m_iHeaderHeight > 0) {
					m_bRefreshing = m_iHeaderHeight >= m_iPullHeight && m_listener != null;
					setHeaderHeight(m_bRefreshing ? m_iPullHeight : 0);
					if (m_bRefreshing) {
						m_listener.onRefresh();
					}
				}
				break;
		}
		return super.onTouchEvent(ev);
	}
}
