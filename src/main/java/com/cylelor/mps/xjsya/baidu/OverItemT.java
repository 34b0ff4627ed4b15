/*
 * Marks points on a map and shows a shared popup when one is tapped. A tapped item's title goes
 * into the popup, and its snippet, expected as "phone%address", is split into the phone and
 * address lines. The popup view and its text views belong to the PoiSearchList activity passed to
 * the constructor. A tap on empty map hides the popup again.
 */
package com.cylelor.mps.xjsya.baidu;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.cylelor.hao.xjsya.R;

//定义ItemizedOverlay的派生类，实现onTap()来处理Item被点击事件
class OverItemT extends ItemizedOverlay<OverlayItem>
{
	/**
	 * Holds the phone number of the last item that was tapped; the dial button's listener reads it
	 * when clicked, not when it is created.
	 */
	private String callphone;
	private Drawable marker;
	private PoiSearchList mContext;
	private MapView mv;
	public OverItemT(Drawable marker, MapView mv,Context context)
	{
		super(marker, mv);
		this.marker=marker;
		this.mv=mv;
		// The context must be a PoiSearchList, because the popup view and its child views are
		// taken from that activity; any other context makes this cast throw.
		mContext=(PoiSearchList)context;
	}
	
	// 处理点击事件
	@Override
	protected boolean onTap(int i)
	{
		OverlayItem item =getItem(i);
		GeoPoint geoPoint=item.getPoint();
		//按中心点为弹出层定位
		mv.getController().animateTo(geoPoint);
		//定位泼泡
		mv.updateViewLayout(mContext.mPopView, new MapView.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT, geoPoint, MapView.LayoutParams.BOTTOM_CENTER));
		
		TextView infoTitle = (TextView)mContext.findViewById(R.id.map_infoTitle);
		Button infoPhone_btn = (Button)mContext.findViewById(R.id.map_infoPhone_btn);
		TextView infoPhone = (TextView)mContext.findViewById(R.id.map_infoPhone);
		TextView infoAddress = (TextView)mContext.findViewById(R.id.map_infoAddress);
		
		infoTitle.setText(item.getTitle());
		
		boolean handled = false;
		//判断弹出保存的snippet是否为空
		if(item.getSnippet()==null||item.getSnippet().length()==0){
			// With no snippet the popup has been moved but is not made visible, and false tells
			// the overlay the tap was not handled.
			handled = false;
		}else{
			String snippet = item.getSnippet();
			Log.i("PoiSearchDemo",item.getTitle()+ item.getSnippet());
			// For "12345%Main St" the index is 5, so the phone is "12345" and the address is "Main
			// St".
			int index = snippet.indexOf("%");
			//snippet格式为 电话%地址，电话为“暂无”时隐藏拨号按钮
			String phone = snippet.substring(0, index);
			
			if(phone.equals("暂无")){
				// INVISIBLE hides the button but keeps its space in the popup layout.
				infoPhone_btn.setVisibility(View.INVISIBLE);
			}else{
				infoPhone_btn.setVisibility(View.VISIBLE);
				callphone = phone;
				infoPhone_btn.setOnClickListener(new android.view.View.OnClickListener() 
				{
					public void onClick(View paramView)
					{
						mContext.startActivity(new Intent("android.intent.action.DIAL", Uri.parse("tel:" + callphone)));
					}
				});
			}
			
			infoPhone.setText("电话："+snippet.substring(0, index));
			infoAddress.setText("地址："+snippet.substring(index+1));
			mContext.mPopView.setVisibility(View.VISIBLE);
			
			handled = true;
		}
		return handled;
	}
	//处理非点击事件
	@Override
	public boolean onTap(GeoPoint geoPoint, MapView mapview)
	{
	  // Returning false leaves the tap for other overlays and the map.
	  mContext.mPopView.setVisibility(View.GONE);
	  return false;
	}
	
	@Override
	public int size(){
		return super.size();
	}
}
