/*
 * Builds the home screen from one server reply that onCreate fetches before showing anything. The
 * reply holds a marquee message, a device guid to store, and two optional lists of image URLs, and
 * these lists feed two looping carousel fragments. The request carries the guid saved in
 * preferences and the device id from TelephonyManager, so a device that already has a guid keeps
 * sending it. If the reply is too short, the activity shows a toast and finishes; if a step
 * throws, it finishes and kills the process. Clicks go through openUrl to other screens, and
 * onResume starts an update check whose callbacks drive a download progress dialog.
 */
package com.cylelor.hao.xjsya;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.androiddevelop.cycleviewpager.lib.CycleViewPager;
import cn.androiddevelop.cycleviewpager.lib.CycleViewPagerGgw;

import com.cylelor.hao.xjsya.bean.ADInfo;
import com.cylelor.mps.xjsya.baidu.NetWorkChangeBroadcastReceiver;
import com.cylelor.mps.xjsya.baidu.PoiSearchList;
import com.cylelor.utils.DialogHelper;
import com.cylelor.utils.StreamTool;
import com.cylelor.utils.ViewFactory;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.loonggg.statusbardemo.util.DisplayUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 入口功能
 * 
 */
public class MainActivity extends Activity {

	private  DisplayMetrics dm; // 获取手机的分辨率，必需步骤
	private DisplayMetrics localDisplayMetrics; // 获取手机的分辨率，必需步骤
	private View view;
	private CycleViewPager cycleViewPager;
	private CycleViewPagerGgw cycleViewPagerGgw;
	/**
	 * The two view lists end up two items longer than their info lists. A copy of the last image
	 * goes in front and a copy of the first goes at the end, which lets the pager wrap around.
	 */
	private List<ImageView> views = new ArrayList<ImageView>();
	private List<ImageView> viewsGgw = new ArrayList<ImageView>();
	private List<ADInfo> infos = new ArrayList<ADInfo>();
	private List<ADInfo> infosGgw = new ArrayList<ADInfo>();
	String titleStr = "";
	private TextView marquee = null;
	String guid = "";
	private String jsonStr = "";
	EditText infoPrice1 = null;
	EditText infoPrice2 = null;
	int place = 1;

	ListAdapter adapter = null;
	ListAdapter adapter2 = null;

	/**
	 * These arrays stay null when the reply lacks "linkurl" or "linkurl2". The matching initialize
	 * method then returns before touching its carousel.
	 */
	private String[] imageUrls = null;
	private String[] imageUrls2 = null;
	private GridView grid;
	private GridView secgrid;
	ImageView headView;
	ArrayList<String> packagNameList;
	TextView paomaText;
	SharedPreferences preference;

	private File cache;
	private TelephonyManager tm;
	private NetWorkChangeBroadcastReceiver receiver;
	private MarqueeView marqueeView = null;// 滚动对象
	private SharedPreferences.Editor editor;
	private  UpdateManager updateMan;

	private ProgressDialog updateProgressDialog;

	/**
	 * In cycle mode the pager index is one ahead of the info index, because views starts with an
	 * extra copy of the last image. Pager index 1 is therefore infos index 0.
	 */
	private CycleViewPager.ImageCycleViewListener mAdCycleViewListener = new CycleViewPager.ImageCycleViewListener() {

		public void onImageClick(ADInfo info, int position, View imageView) {
			if (cycleViewPager.isCycle()) {
				position = position - 1;
			}

		}

	};

	private CycleViewPagerGgw.GgwImageCycleViewListener mAdCycleViewListenerGgw = new CycleViewPagerGgw.GgwImageCycleViewListener() {

		public void onImageClick(ADInfo info, int position, View imageView) {
			if (cycleViewPagerGgw.isCycle()) {
				position = position - 1;
			}

		}

	};

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must come before setContentView. Android throws if a window feature is requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		view = getLayoutInflater().inflate(R.layout.main, null);
		setContentView(view);

		DisplayUtil.initSystemBar(MainActivity.this);
		
		tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		receiver = new NetWorkChangeBroadcastReceiver();

		// The "guid" key holds the id the server assigned. An empty string means no id has been
		// stored yet.
		preference = getSharedPreferences("xjguid", Context.MODE_PRIVATE);

		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 获取手机的分辨率，必需步骤
		localDisplayMetrics = getResources().getDisplayMetrics();

		String immi = "";

		// getDeviceId can throw, for example SecurityException when the phone-state permission is
		// missing. In that case immi stays empty and the request is still sent with an empty imei
		// value.
		try {
			immi = tm.getDeviceId();
		} catch (Exception e) {

		}
		try {

			// getJsonString hands back the reply text directly, so onCreate waits for the server
			// before any view is filled.
			jsonStr = StreamTool
					.getJsonString("http://www.appserver.example:1626/mobile/mobile_menu_newsec.ashx?guid="
							+ preference.getString("guid", "") + "&imei=" + immi);
			// The substring below drops the first and last characters of the reply. For example,
			// [{"msg":"hi"}] becomes {"msg":"hi"}. A reply of length 0 or 1 takes the else branch.
			// A reply of length 2 leaves an empty string, whose parse throws and lands in the
			// catch.
			if (jsonStr.length() > 1) {
			
				JSONObject jsonObject = new JSONObject(jsonStr.substring(1,
						jsonStr.length() - 1));
				System.out.println("jsonStr==" + jsonStr);

				// The reply's guid is written only when none is stored, so a stored guid is never
				// replaced. When storing is needed, getString throws if the reply has no "guid"
				// key, which leads to the catch.
				if (!preference.getString("guid", "").equals("")) {

				} else {
					guid = jsonObject.getString("guid");
					preference = getApplicationContext().getSharedPreferences(
							"xjguid", MODE_PRIVATE);
					editor = preference.edit();
					editor.putString("guid", guid);
					editor.commit();
				}

				// "msg" is required. If it is missing, getString throws and the whole screen setup
				// ends in the catch block.
				titleStr = jsonObject.getString("msg");
				
				     
				      //---得到广告图片数组----
				if(jsonObject.has("linkurl")){
					// Each string is copied in array order. An empty JSON array gives a
					// zero-length array, which initialize treats like a missing one.
					JSONArray urlArray = jsonObject.getJSONArray("linkurl");
					imageUrls = new String[urlArray.length()];
					for (int i = 0; i < urlArray.length(); i++) {
						  imageUrls[i] = urlArray.getString(i);
					}
				}
				
				//---得到广告图片数组2----
				if(jsonObject.has("linkurl2")){
					JSONArray urlArray2 = jsonObject.getJSONArray("linkurl2");
					imageUrls2 = new String[urlArray2.length()];
					for (int i = 0; i < urlArray2.length(); i++) {
						imageUrls2[i] = urlArray2.getString(i);
					}
				}
				
				
				
				// The title view is filled only after parsing succeeds. The leading spaces pad the
				// scrolling text.
				marquee = (TextView) findViewById(R.id.title);
				marquee.setText("        " + titleStr);
				marquee.setGravity(Gravity.CENTER_HORIZONTAL);
				marquee.setFocusableInTouchMode(true);

			} else {
				// An empty or one-character reply ends here, before the image loader or carousels
				// are set up.
				Toast.makeText(getApplicationContext(), "失败", Toast.LENGTH_LONG)
						.show();
				finish();
				return;
			}
		} catch (Exception e) {
			// A failure in the request, JSON parsing or any required key ends up here.
			e.printStackTrace();
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
           
			Toast.makeText(getApplicationContext(), "服务器异常，请稍后再试 ！",
					Toast.LENGTH_LONG).show();
			titleStr = "服务器异常，请稍后再试 ！";
			marquee = (TextView) findViewById(R.id.title);
			marquee.setText("        " + titleStr);
			marquee.setGravity(Gravity.CENTER_HORIZONTAL);
			marquee.setFocusableInTouchMode(true);
			return;
		}

		// This step is reached only when the reply parsed. The image loader is configured before
		// either carousel is filled.
		configImageLoader();

		// 初始化页面
		initialize();

		initializeGgw();

	}

	@SuppressLint("NewApi")
	private void initialize() {

		// The fragment field is assigned before the empty check, so it is set even when there are
		// no images.
		cycleViewPager = (CycleViewPager) getFragmentManager()
				.findFragmentById(R.id.fragment_cycle_viewpager_content);
		if (imageUrls == null || imageUrls.length == 0) {// 回复中没有这组广告图片
			return;
		}

		// Each URL becomes one ADInfo with an index label. For URLs A, B, C, infos is [A,B,C] and
		// views becomes [C,A,B,C,A].
		for (int i = 0; i < imageUrls.length; i++) {
			ADInfo info = new ADInfo();
			info.setUrl(imageUrls[i]);
			info.setContent("图片-->" + i);
			infos.add(info);
		}

		// 将最后一个ImageView添加进来
		views.add(ViewFactory.getImageView(this,
				infos.get(infos.size() - 1).getUrl()));
		for (int i = 0; i < infos.size(); i++) {
			views.add(ViewFactory.getImageView(this, infos.get(i).getUrl()));
		}
		// 将第一个ImageView添加进来
		views.add(ViewFactory.getImageView(this, infos.get(0).getUrl()));
		// 设置循环，在调用setData方法前调用
		cycleViewPager.setCycle(true);
		// 加载数据
		cycleViewPager.setData(views, infos, mAdCycleViewListener);
		// //设置轮播
		cycleViewPager.setWheel(true);

		// 设置轮播时间
		cycleViewPager.setTime(5000);
		// //设置圆点指示图标组居中显示
		cycleViewPager.setIndicatorCenter();
	}

	@SuppressLint("NewApi")
	private void initializeGgw() {

		// This mirrors initialize, using a second fragment, the second URL list and its own
		// listener. The only configured difference is the interval value, 2000 here versus 5000.
		cycleViewPagerGgw = (CycleViewPagerGgw) getFragmentManager()
				.findFragmentById(R.id.idggw);
		if (imageUrls2 == null || imageUrls2.length == 0) {// 回复中没有这组广告图片
			return;
		}

		System.out.println("imageUrls2.length="+imageUrls2.length);
		
		// The same padding applies here. One URL A gives infosGgw [A] and viewsGgw [A,A,A].
		for (int i = 0; i < imageUrls2.length; i++) {
			ADInfo info = new ADInfo();
			info.setUrl(imageUrls2[i]);
			info.setContent("图片-->" + i);
			infosGgw.add(info);
		}

		// 将最后一个ImageView添加进来
		viewsGgw.add(ViewFactory.getImageView(this, infosGgw.get(infosGgw.size() - 1)
				.getUrl()));
		for (int i = 0; i < infosGgw.size(); i++) {
			viewsGgw.add(ViewFactory.getImageView(this, infosGgw.get(i).getUrl()));
		}
		// 将第一个ImageView添加进来
		viewsGgw.add(ViewFactory.getImageView(this, infosGgw.get(0).getUrl()));
		// 设置循环，在调用setData方法前调用
		cycleViewPagerGgw.setCycle(true);
		// 加载数据
		cycleViewPagerGgw.setData(viewsGgw, infosGgw, mAdCycleViewListenerGgw);
		// //设置轮播
		cycleViewPagerGgw.setWheel(true);

		// 设置轮播时间
		cycleViewPagerGgw.setTime(2000);
		// //设置圆点指示图标组居中显示
		cycleViewPagerGgw.setIndicatorCenter();
	}

	/**
	 * This sets up the single shared ImageLoader instance. Loader threads run at NORM_PRIORITY -
	 * 2, which is 3. LIFO makes the most recent request load first. Disc cache files are named by
	 * MD5 of the URL. Only one decoded size per image is kept in memory.
	 */
	private void configImageLoader() {
		// 初始化ImageLoader
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.icon_stub) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.icon_empty) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.icon_error) // 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
				.build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.defaultDisplayImageOptions(options)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);
	}

	/*
	 * 跳转界面
	 */
	public void openUrl(View view) {
		// The View parameter matches the signature Android expects for a layout click handler. The
		// id of the clicked view picks the target. An id with no case does nothing.
		Intent intent = new Intent();

		// Every case except idwydp opens FuctionActivity with a fixed page address and the string
		// type "other", then plays the same enter and exit animations.
		switch (view.getId()) {
		case R.id.idmsc:
			intent.setClass(this, FuctionActivity.class);
			intent.putExtra("url",
					"http://www.appserver.example:1626/mobileand/zlcx.aspx?src=zlcx");
			intent.putExtra("type", "other");
			startActivity(intent);
			overridePendingTransition(R.anim.main_enter, R.anim.main_exit);
			break;
		case R.id.idzsp:
			intent.setClass(this, FuctionActivity.class);
			intent.putExtra("url",
					"http://www.appserver.example:1626/mobileand/sy.aspx?src=ZhaoYao");
			intent.putExtra("type", "other");
			startActivity(intent);
			overridePendingTransition(R.anim.main_enter, R.anim.main_exit);
			break;
		case R.id.idmclz:
			intent.setClass(this, FuctionActivity.class);
			intent.putExtra("url",
					"http://www.appserver.example:1626/mobileand/sy.aspx?src=camera");
			intent.putExtra("type", "other");
			startActivity(intent);
			overridePendingTransition(R.anim.main_enter, R.anim.main_exit);
			break;
		// This case differs: it opens PoiSearchList and passes type as the int 0, not a string.
		case R.id.idwydp:
			intent.setClass(this, PoiSearchList.class);
			intent.putExtra("type", 0);
			startActivity(intent);
			overridePendingTransition(R.anim.main_enter, R.anim.main_exit);
			break;
		case R.id.idbgt:
			intent.setClass(this, FuctionActivity.class);
			intent.putExtra("url",
					"http://www.appserver.example:1626/mobileand/sy.aspx?src=bgt");
			intent.putExtra("type", "other");
			startActivity(intent);
			overridePendingTransition(R.anim.main_enter, R.anim.main_exit);
			break;
		case R.id.idtzgg:
			intent.setClass(this, FuctionActivity.class);
			intent.putExtra("url",
					"http://www.appserver.example:1626/mobileand/tzgg.aspx?src=tzgg");
			intent.putExtra("type", "other");
			startActivity(intent);
			overridePendingTransition(R.anim.main_enter, R.anim.main_exit);
			break;

		case R.id.idjkzs:
			intent.setClass(this, FuctionActivity.class);
			intent.putExtra("url",
					"http://www.appserver.example:1626/mobileand/jkcs.aspx?src=jkcs");
			intent.putExtra("type", "other");
			startActivity(intent);
			overridePendingTransition(R.anim.main_enter, R.anim.main_exit);
			break;

		case R.id.idgnjs:
			intent.setClass(this, FuctionActivity.class);
			intent.putExtra("url",
					"http://www.appserver.example:1626/mobileand/About.aspx?src=about");
			intent.putExtra("type", "other");
			startActivity(intent);
			overridePendingTransition(R.anim.main_enter, R.anim.main_exit);
			break;
		case R.id.idgrzx:
			intent.setClass(this, FuctionActivity.class);
			intent.putExtra("url",
					"http://www.appserver.example:1626/mobileand/sy.aspx?src=grzx");
			intent.putExtra("type", "other");
			startActivity(intent);
			overridePendingTransition(R.anim.main_enter, R.anim.main_exit);
			break;
		case R.id.idxjmore:
			intent.setClass(this, FuctionActivity.class);
			intent.putExtra("url",
					"http://www.appserver.example:1626/mobileand/more.aspx?src=more");
			intent.putExtra("type", "other");
			startActivity(intent);
			overridePendingTransition(R.anim.main_enter, R.anim.main_exit);
			break;

		}

	}

	@Override
	protected void onResume() {

		// Registration here pairs with unregisterReceiver in onPause. Without that pairing,
		// unregistering would throw IllegalArgumentException.
		IntentFilter intentFilter = new IntentFilter();
		// 添加接收网络变化的Action
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		// 注册接收系统广播，接收网络变化
		registerReceiver(receiver, intentFilter);
		
		//检查客户端版本并更新
		updateMan=new UpdateManager(this,appUpdateCb);
        updateMan.checkUpdate();
		
		super.onResume();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event opens the exit dialog and is consumed. Repeats from a held
		// key and all other keys go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			exit();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	
	//检查客户端升级回调函数
    UpdateManager.UpdateCallback appUpdateCb=new UpdateManager.UpdateCallback() {
		//更新下载进度
		@Override
		public void downloadProgressChanged(int progress) {
			// Progress is applied only while the dialog exists and is showing. Before the user
			// confirms the update, updateProgressDialog is null.
			if(updateProgressDialog!=null && updateProgressDialog.isShowing()) updateProgressDialog.setProgress(progress);
		}
		//下载完成
		@Override
		public void downloadCompleted(Boolean sucess,CharSequence errorMsg) {
			// The dialog is dismissed whether or not the download worked. update() is called only
			// on success.
			if(updateProgressDialog!=null && updateProgressDialog.isShowing())updateProgressDialog.dismiss();
			if(sucess){
		        updateMan.update();
			}
		}
		//取消下载
		@Override
		public void downloadCanceled() {
		}
		//升级检查完成
		@Override
		public void checkUpdateCompleted(Boolean hasUpdate,CharSequence version, CharSequence updateInfo) {
			if(hasUpdate){
				// The message is built as msg + version + msg3 + updateInfo + msg2, using string
				// resources around the two values from the check.
				String updateText = getText(R.string.dialog_update_msg)
						.toString()
						+ version
						+ getText(R.string.dialog_update_msg3).toString()
						+ updateInfo
						+ getText(R.string.dialog_update_msg2).toString();
				DialogHelper.Confirm(MainActivity.this, getText(R.string.dialog_update_title),updateText, getText(R.string.dialog_update_btnupdate),new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A fresh dialog is stored in the field so the progress and completion
						// callbacks above can reach it. Its max of 100 sets the scale for the
						// progress values it is given. The download starts only after the dialog
						// is shown.
						MainActivity.this.updateProgressDialog=new ProgressDialog(MainActivity.this);
						MainActivity.this.updateProgressDialog.setMessage(MainActivity.this.getText(R.string.dialog_downloading_msg));
						MainActivity.this.updateProgressDialog.setIndeterminate(false);
						MainActivity.this.updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						MainActivity.this.updateProgressDialog.setMax(100);
						MainActivity.this.updateProgressDialog.setCancelable(MainActivity.this.isFinishing());
						MainActivity.this.updateProgressDialog.setProgress(0);
						MainActivity.this.updateProgressDialog.show();
						MainActivity.this.updateMan.downloadPackage();
					}
				}, getText(R.string.dialog_update_btnnext),null);
			}
		}
	};
	
	private void exit() {
		// OK finishes the activity and then kills the process. Cancel only closes the dialog.
		new AlertDialog.Builder(MainActivity.this)
				.setMessage(R.string.exit_confirm)
				.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								/* User clicked OK: close the app */
								 finish();
								android.os.Process.killProcess(android.os.Process.myPid());

							}
						})
				.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								/* User clicked Cancel */
							}
						}).setTitle(R.string.exit).create().show();
	}

	@Override
	protected void onDestroy() {
		finish();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// This always follows the registration made in onResume, so the receiver is registered
		// when it is removed.
		unregisterReceiver(receiver);
		super.onPause();
	}

}
