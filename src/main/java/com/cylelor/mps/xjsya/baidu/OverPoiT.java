/*
 * Draws search results on the map and opens a detail popup for a tapped result. The popup shows
 * the name, phone, address and the distance from the point given to the constructor. A background
 * thread asks a rating service for the place's score and puts it on the rating bar back on the UI
 * thread. Tapping the name, phone text, address, distance or rating bar opens FuctionActivity with
 * the place's type, name and rounded distance. The popup and its views come from the PoiSearchList
 * activity.
 */
package com.cylelor.mps.xjsya.baidu;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PoiOverlay;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.cylelor.hao.xjsya.FuctionActivity;
import com.cylelor.hao.xjsya.R;
import com.cylelor.utils.StreamTool;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

//定义PoiOverlay的派生类
public class OverPoiT extends PoiOverlay
{
	/**
	 * Distance in meters from the constructor's point to the last tapped result, read by the click
	 * listeners when they run.
	 */
	public double distance;
	private String callphone;
	private String name;
	private RatingBar mSmallRatingBar;
	private List<OverlayItem> mGeoList = new ArrayList<OverlayItem>();
	private PoiSearchList mContext;
	private MKSearch mSearch;
	private MapView mv;
	/**
	 * Reference point for distances, fixed at construction; it is not the tapped point, which is a
	 * local of the same name in onTap.
	 */
	private GeoPoint geoPoint;
	/**
	 * Passed to FuctionActivity as the "qylx" extra.
	 */
	private int qytype;
	public OverPoiT(PoiSearchList poiSearchList,MapView mv,MKSearch search,int qytype,GeoPoint point)
	{
		super(poiSearchList, mv);
		this.mSearch=search;
		this.mv=mv;
		mContext=poiSearchList;
		this.qytype = qytype;
		this.geoPoint=point;
	}
	// 处理点击事件
	@Override
	protected boolean onTap(int i)
	{
		// The base overlay gets its own tap handling before the popup is filled.
		super.onTap(i);
		Log.i("onTapindex","index======" + i);	
	    boolean handled=false;						
		MKPoiInfo poiInfo;
		poiInfo = getPoi(i);
		GeoPoint geoPoint=poiInfo.pt;
		//按中心点为弹出层定位
		mv.getController().animateTo(geoPoint);
		//定位泼泡
		mv.updateViewLayout(mContext.mPopView, new MapView.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT, geoPoint, MapView.LayoutParams.BOTTOM_CENTER));
		
		TextView infoTitle = (TextView)mContext.findViewById(R.id.map_infoTitle);
		Button infoPhone_btn = (Button)mContext.findViewById(R.id.map_infoPhone_btn);
		TextView infoPhone = (TextView)mContext.findViewById(R.id.map_infoPhone);
		TextView infoAddress = (TextView)mContext.findViewById(R.id.map_infoAddress);
		TextView distances = (TextView)mContext.findViewById(R.id.distance);
		//评分初始化
		mSmallRatingBar = (RatingBar)mContext.findViewById(R.id.small_ratingbar);
		// Four stars in half-star steps; 2.5 is shown until the rating request finishes.
		mSmallRatingBar.setNumStars(4);
		mSmallRatingBar.setStepSize(0.5f);
		mSmallRatingBar.setRating(2.5f);

		
		infoTitle.setText(poiInfo.name);

		//与构造时传入的位置之间的距离
		Log.i("PoiSearchDemo", "距离-------：" + DistanceUtil.getDistance(this.geoPoint,poiInfo.pt));
		// The distance is kept in the field, so later clicks send the distance for this result.
		distance = DistanceUtil.getDistance(this.geoPoint,poiInfo.pt);
		Log.i("BaiduMapActivity","item.name()="+poiInfo.name+";item.ePoiType===" + poiInfo.ePoiType);
		if(poiInfo!=null)
		{	
			this.name = poiInfo.name;
			this.callphone = poiInfo.phoneNum;		
			//获取评分
			// The request waits on the network, so it runs off the UI thread.
			new Thread() {
				@Override
				public void run() {
					double rate = 0.0; // a failed or short reply shows no rating, not the last POI's
					try {
						String urlpath = "http://rating.example:1626/mobile/ra.ashx?" +
						"name=" +
						java.net.URLEncoder.encode(poiInfo.name,"UTF-8");							
						String jsonStr = StreamTool.getJsonString(urlpath);
						// The reply is expected to have one wrapper character at each end, for
						// example "[{"rate":3.5}]" becomes {"rate":3.5} and gives 3.5.
						if(jsonStr.length()>1){
							JSONObject obj = new JSONObject(jsonStr.substring(1, jsonStr.length()-1));
							rate = obj.getDouble("rate");
						}
						
					} catch (Exception e) {
						// On any failure a toast is shown, and rate stays 0.0, which is still
						// applied below.
						mContext.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(mContext, "服务器异常，请稍后再试 ！", Toast.LENGTH_LONG).show();
							}
						});
					} 
					final float rating = (float) rate;
					mContext.runOnUiThread(new Runnable() {
						public void run() {
							// The fetched value replaces the 2.5 placeholder while the popup still shows this POI.
							if (infoTitle.getText().toString().equals(poiInfo.name)) {
								mSmallRatingBar.setRating(rating);
							}
						}
					});
				}
			}.start();
		
			// An empty number is stored as "暂无", so the phone line shows that text instead of
			// nothing.
			if(callphone.equals("暂无")||callphone.equals("")){
				infoPhone_btn.setVisibility(View.INVISIBLE);
				callphone = "暂无";
			}else{
				infoPhone_btn.setVisibility(View.VISIBLE);
				infoPhone_btn.setOnClickListener(new android.view.View.OnClickListener() 
				{
					public void onClick(View paramView)
					{
						Log.i("BaiduMapActivity","localIntent"+callphone);
						// The field is read at click time, so the number dialed is that of the
						// most recently tapped result.
						mContext.startActivity(new Intent("android.intent.action.DIAL", Uri.parse("tel:" + callphone)));
					}
				});
			}
			
			//评分评论点击事件
			mSmallRatingBar.setOnClickListener(new android.view.View.OnClickListener() 
			{
				@Override
				public void onClick(View v) {
					Log.i("BaiduMapActivity","localIntent" + callphone);
					Intent localIntent = new Intent();
					// The five detail listeners build the same intent: type "dp", the place type,
					// the name and the distance.
					localIntent.setClass(mContext, FuctionActivity.class);
					localIntent.putExtra("type", "dp");	
					localIntent.putExtra("qylx", qytype);
					localIntent.putExtra("name", name);
					// The distance is rounded to two decimals, for example 1234.5678 → 123456.78 →
					// 123457 → 1234.57.
					localIntent.putExtra("distance", Math.round(distance*100)/100.00);
					mContext.startActivity(localIntent);
					mContext.overridePendingTransition(R.anim.main_enter, R.anim.main_exit);
				}
			});
			//名字点击事件
			infoTitle.setOnClickListener(new android.view.View.OnClickListener() 
			{
				@Override
				public void onClick(View v) {
					Log.i("BaiduMapActivity","localIntent" + callphone);
					Intent localIntent = new Intent();
					localIntent.setClass(mContext, FuctionActivity.class);
					localIntent.putExtra("type", "dp");	
					localIntent.putExtra("qylx",qytype);// 企业类型 
					localIntent.putExtra("distance", Math.round(distance*100)/100.00);
					localIntent.putExtra("name", name);
					mContext.startActivity(localIntent);
					mContext.overridePendingTransition(R.anim.main_enter, R.anim.main_exit);
				}
			});
			//电话点击事件
			infoPhone.setOnClickListener(new android.view.View.OnClickListener() 
			{
				@Override
				public void onClick(View v) {
					Log.i("BaiduMapActivity","localIntent" + callphone);
					Intent localIntent = new Intent();
					localIntent.setClass(mContext, FuctionActivity.class);
					localIntent.putExtra("type", "dp");	
					localIntent.putExtra("qylx", qytype);// 企业类型
					localIntent.putExtra("distance", Math.round(distance*100)/100.00);
					localIntent.putExtra("name", name);
					mContext.startActivity(localIntent);
					mContext.overridePendingTransition(R.anim.main_enter, R.anim.main_exit);
				}
			});
			//地址点击事件
			infoAddress.setOnClickListener(new android.view.View.OnClickListener() 
			{
				@Override
				public void onClick(View v) {
					Log.i("BaiduMapActivity","localIntent" + callphone);
					Intent localIntent = new Intent();
					localIntent.setClass(mContext, FuctionActivity.class);
					localIntent.putExtra("type", "dp");	
					localIntent.putExtra("qylx", qytype);// 企业类型
					localIntent.putExtra("distance", Math.round(distance*100)/100.00);
					localIntent.putExtra("name", name);
					mContext.startActivity(localIntent);
					mContext.overridePendingTransition(R.anim.main_enter, R.anim.main_exit);
				}
			});
			//距离点击事件
			distances.setOnClickListener(new android.view.View.OnClickListener() 
			{
				@Override
				public void onClick(View v) {
					Log.i("BaiduMapActivity","localIntent" + callphone);
					Intent localIntent = new Intent();
					localIntent.setClass(mContext, FuctionActivity.class);
					localIntent.putExtra("type", "dp");	
					localIntent.putExtra("qylx", qytype);// 企业类型
					localIntent.putExtra("distance", Math.round(distance*100)/100.00);
					localIntent.putExtra("name", name);
					mContext.startActivity(localIntent);
					mContext.overridePendingTransition(R.anim.main_enter, R.anim.main_exit);
				}
			});
			
			infoPhone.setText("电话："+callphone);
			infoAddress.setText("地址："+poiInfo.address);
			// Uses the same two-decimal rounding as the intent extras, so the shown value matches
			// what is passed on.
			distances.setText("距离："+ (Math.round(distance*100)/100.00)+"m");
			
			mContext.mPopView.setVisibility(View.VISIBLE);
			
			// Unlike OverItemT, a tapped result always fills the popup and reports the tap as
			// handled.
			handled = true;
		}
		return handled;
	}
}
