/*
 * Shows a web page in a WebView and lets that page call into the device through a JavaScript
 * bridge named myfunction. onCreate reads a type extra from the launching intent and builds the
 * page address from it, a stored guid, the phone number and the device id. It also starts periodic
 * location updates that fill the shared address, latitude, lon and dingweitime fields, then loads
 * the page. Bridge methods run off the UI thread, so they either post javascript: calls back
 * through webView.post or start other screens. A photo from takephoto and a scan from jybg both
 * come back through onActivityResult, which shrinks and stamps the photo and hands it, or the
 * barcode, to page functions.
 */
package com.cylelor.hao.xjsya;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.lightapp.plugin.videoplayer.demoapp.PlayActivity;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.cylelor.hao.xjsya.sdk.ListActivity;
import com.cylelor.mps.xjsya.baidu.PoiSearchList;
import com.cylelor.utils.Base64;
import com.xjsya.app.zxing.view.View_Zxing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.loonggg.statusbardemo.util.DisplayUtil;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class FuctionActivity extends Activity{

	/**
	 * Interval in milliseconds passed to setScanSpan, so the location listener fires about every 5
	 * seconds while the client runs.
	 */
	private static final int UPDATE_TIME = 5000;
	// 本应用页面所在的主机：只有它们的链接在webView里打开（页面可以调用myfunction）
	private static final List<String> APP_HOSTS = Arrays.asList("www.appserver.example", "www.food-app.example");
	private WebView webView; // 显示项目内容的webView实例
	
	/**
	 * Container of webView; onDestroy detaches the WebView from it before destroying it.
	 */
	private LinearLayout _layout;
	
	ProgressDialog myDialog = null; 			// 如果需要等待的话就要重新实例化进度条
	/**
	 * Set to the newest instance in onCreate; the location listener uses it as the context for its
	 * alert dialog.
	 */
	public static FuctionActivity activityInstance;
	
	/**
	 * Each bridge method that shows a loading dialog replaces this one. It is cancelled when a
	 * launched screen reports back in onActivityResult or when a call fails early.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Name of the camera output file inside xjImage on external storage. takephoto sets it and
	 * onActivityResult decodes the photo from it.
	 */
	public String orgfilename = "";
	public String image = "";
	String phoneNum = "";
	private String jsonStr = "";
	/**
	 * Value of the type extra. "dp" and "tsjb" build linkUrl in their own ways; any other value
	 * takes the url extra and appends only the guid.
	 */
	private String type="";
	private String linkUrl="";
	private String name="", qylx, distance="";
	private TelephonyManager telephonyManager;
	/**
	 * address is overwritten by each network fix and stays null until the first one arrives.
	 */
	String cameraDir, title, address;
	
	/**
	 * Time string of the last network fix, sent to the page with the stamped photo; empty until a
	 * fix arrives.
	 */
	String dingweitime="";
	
	/**
	 * Screen size in pixels; onActivityResult uses it to choose how far to downsample the photo.
	 */
	private DisplayMetrics dm;
    private SharedPreferences.Editor editor;
    private String tel="";
    
	/**
	 * Lowercased package names of installed apps, captured once in onCreate. detectApk checks this
	 * snapshot, so apps installed later are not seen until the screen is recreated.
	 */
	ArrayList<String> packagNameList;
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onStart() {
		super.onStart(); 
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The location client is stopped first so no more callbacks arrive while the views are
		// torn down.
		if (locationClient != null && locationClient.isStarted()) {
			locationClient.stop();
			locationClient = null;
		}
		// Any exception during teardown is swallowed so that super.onDestroy is still reached.
		try{
			if(webView!=null){
				
		            // The WebView is taken out of the view hierarchy before destroy. Removing it
		            // from _layout afterwards does nothing when _layout was its parent.
		            ViewGroup parent = (ViewGroup) webView.getParent();
		            if(parent != null){
		               parent.removeView(webView);
		            }

		            _layout.removeView(webView);                    
		           
		            //强制取消网络访问
		            webView.stopLoading();

		            //移除所有的view对象
		            webView.removeAllViews();

		            //销毁webview对象
		            webView.destroy();
				}
		}catch (Exception e) {
		}
		 
		super.onDestroy();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityInstance = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);// 加此句去除虚拟键盘

		setContentView(R.layout.jubao);
		DisplayUtil.initSystemBar(this);
		initpackagNameList();

		webView = (WebView) findViewById(R.id.webviewjb);
		_layout = (LinearLayout) findViewById(R.id.webviewRelativeLayout);
		
		WebSettings weSettings = webView.getSettings();
        weSettings.setAllowFileAccess(true);
        
        weSettings.setBuiltInZoomControls(true);
        // 在js中调用本地java方法
        weSettings.setJavaScriptEnabled(true);
        
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Every page loaded in this WebView sees MyFuction as the global myfunction. Only its
        // methods marked @JavascriptInterface are callable.
        webView.addJavascriptInterface(new MyFuction(), "myfunction");

		Intent intent = getIntent();
		// The launching intent must carry extras with a type entry.
		type = intent.getExtras().get("type").toString();
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Created once here and kept until onDestroy stops it and clears the field.
		locationClient = new LocationClient(this);
		//设置定位条件
		LocationClientOption option = new LocationClientOption();
				
				option.setOpenGps(false);           // 是否打开GPS
				option.setCoorType("bd09ll");       // 设置返回值的坐标类型。
				option.setPriority(2);              // 设置定位优先级
				option.setProdName("食药安定位");       // 设置产品线名称。
				option.setAddrType("all");          // 返回的定位结果包含地址信息
				option.setScanSpan(UPDATE_TIME);    // 设置定时定位的时间间隔。单位毫秒
		locationClient.setLocOption(option);
		//注册位置监听器
		locationClient.registerLocationListener(new BDLocationListener(){

			@Override
			public void onReceiveLocation(BDLocation myLocation) {
				// Only network fixes update address, latitude, lon and dingweitime. Any other
				// location type, including GPS results (GPS is switched off above), takes the
				// no-network branch.
				if (myLocation != null) {
					StringBuffer sb = new StringBuffer(256);
					int locType = myLocation.getLocType();
					if (locType == BDLocation.TypeNetWorkLocation) {
						address = myLocation.getAddrStr();
						latitude = myLocation.getLatitude();
						lon = myLocation.getLongitude();
						sb.append("定位时间 : ");
						sb.append(myLocation.getTime());
						dingweitime=myLocation.getTime().toString();
						sb.append("\n当前的地址是：");
						sb.append(myLocation.getAddrStr());
					} else {
						// networkWarned makes the alert appear only for the first non-network
						// result; later ones just set the flag again.
						if (networkWarned==0) {
							new AlertDialog.Builder(activityInstance)
									.setTitle("提示")
									.setMessage("目前木有打开网络")
									.setPositiveButton("确定", null)
									.show();
						}
						networkWarned = 1;
						sb.append("等待您打开网络随时为您定位！！ ");
					}
				}
				
			}
			
			@Override
			public void onReceivePoi(BDLocation poiLocation) {
			}
		});
		
		//开始定位
		locationClient.start();
		// Asks for a fix right away. Results arrive asynchronously, so address and the coordinates
		// are still unset when the next lines run.
		locationClient.requestLocation();
		
		
		title=address+"(食药安定位)";

		cameraDir = "DCIM/Camera";

		try {

			// The number is read only when a SIM is present. If getLine1Number throws, tel becomes
			// empty. If it returns null, tel.length() throws and the outer catch resets tel to
			// empty. A leading +86 is stripped, so "+86" followed by 11 digits becomes the 11
			// digits.
			if(TelephonyManager.SIM_STATE_ABSENT!=telephonyManager.getSimState()){
				try{
					tel=telephonyManager.getLine1Number();
				}catch (Exception e) {
					tel="";
				}
				if(tel.length()>0){
					tel=tel.replace("+86", "");
				}
			}
		} catch (Exception e) {
			tel="";
		}
		// Holds the guid under the key guid. getuuid rereads the same preferences.
		preference = getSharedPreferences("xjguid", MODE_PRIVATE);
		// For dp, the qylx and distance extras are read only when name is present. Without name
		// the screen shows a toast, closes at once and loads nothing.
		if(type.equals("dp")){
			if(intent.getExtras().get("name")!=null){
				
				name = intent.getExtras().get("name").toString();
				qylx = intent.getExtras().get("qylx").toString();
				distance=intent.getExtras().get("distance").toString();
			}else{
				Toast.makeText(getApplicationContext(),
						"当前没有所选信息！", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			
			
			// Values are concatenated as given, without URL encoding.
			linkUrl = "http://www.food-app.example:1626/mobileand/raty.aspx?qyid=" + name + "&guid="
					+ preference.getString("guid", "") + "&qylx="+qylx+"&tel="+tel+"&distance="+distance;
		}else{
			// tsjb adds the phone number as well as the guid. Both branches append with &, so the
			// url extra is expected to already contain a query string.
			if(type.equals("tsjb")){
				linkUrl = intent.getExtras().get("url").toString()+"&tel="+tel+"&guid="
						+ preference.getString("guid", "");
			}else{
				Log.i("lnUrl", linkUrl);
				linkUrl = intent.getExtras().get("url").toString()+"&guid="
						+ preference.getString("guid", "");
			}
		}
		String immi="";
		try{
			// If reading the device id throws, immi stays empty and an empty imei parameter is
			// sent.
			immi=telephonyManager.getDeviceId();
		}catch (Exception e) {
		}
		
		
		// A url extra of "#" yields "#&guid=…", which marks a page not yet open: only a toast is
		// shown and nothing loads.
		if(linkUrl.startsWith("#&guid=")){
			Toast.makeText(getApplicationContext(),
					"项目正在建设中，尚未开通！", Toast.LENGTH_LONG).show();
		}else{
			webView.loadUrl(linkUrl+"&imei="+immi);
			webView.setWebViewClient(new WebViewClient() {
				// 本应用的页面不跳转，其他链接交给浏览器打开
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Hosts are compared exactly, so a subdomain, a different letter case or a URL
					// with no host counts as foreign and is handed to ACTION_VIEW. If no app
					// handles it, the exception is swallowed and the navigation is still
					// cancelled.
					if (!APP_HOSTS.contains(Uri.parse(url).getHost())) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (ActivityNotFoundException e) {
						}
						return true;
					}
					// App pages load in this same view with zoom controls re-enabled. Returning
					// true stops the WebView from loading the URL a second time itself.
					view.getSettings().setBuiltInZoomControls(true);
					view.loadUrl(url);
					return true;

				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					// Any load error replaces the page with a short message; the UTF-8 encoding
					// lets the Chinese text display.
					webView.getSettings().setDefaultTextEncodingName("UTF-8");
					webView.loadData("网络不可访问，请稍后再试", "text/html", "UTF-8");
				}
			});
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history. On the first page the WebView's child views are
		// cleared and the key falls through to the default back handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {

				webView.goBack();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_BACK
					&& !webView.canGoBack()) {
				if (webView != null) {
					webView.removeAllViews();
				}

			}
		}

		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Snapshot of all installed packages, lowercased so detectApk can compare without regard to
	 * case.
	 */
	private void initpackagNameList(){
		packagNameList=new ArrayList<String>();
		 List<PackageInfo >packageInfos = getPackageManager().getInstalledPackages(0); 
		  for(int i=0;i<packageInfos.size();i++){ 
		  PackageInfo pI=packageInfos.get(i);
		  packagNameList.add(pI.packageName.toLowerCase());
		   
		  } 
	}
	private boolean detectApk(String packageName){
		
		// Both sides are lowercased, so "COM.X" matches "com.x".
		return packagNameList.contains(packageName.toLowerCase());
	}
	 /**
	  * Coordinates of the last network fix. They are 0.0 until one arrives and are sent to the
	  * page as they are.
	  */
	 double latitude = 0.0;
	  double lon=0.0;
	/**
	 * Bridge object called from page script. Methods that touch the WebView post to it. Results
	 * return as calls to global functions the page must define: setuuid, setDeviceId, setLocation,
	 * getsss and viewcall.
	 */
	public final class MyFuction {
		@JavascriptInterface
		public void getuuid() {
			// Reloads the preferences into the shared field before posting, so the Runnable reads
			// the current guid.
			preference = getSharedPreferences("xjguid", MODE_PRIVATE);
			webView.post(new Runnable() {
				@Override
				public void run() {
					// The guid is passed as a single-quoted string argument, empty when none is
					// stored.
					webView.loadUrl("javascript:setuuid('"
							+ preference.getString("guid", "") + "');");
				}
			});
		}

		@JavascriptInterface
		public void getDeviceId() {
			webView.post(new Runnable() {
				@Override
				public void run() {
					// If reading the device id throws, the page still gets a callback, with an
					// empty string.
					try {
						webView.loadUrl("javascript:setDeviceId('"
								+ telephonyManager.getDeviceId() + "');");
					} catch (Exception e) {
						webView.loadUrl("javascript:setDeviceId('');");
					}
				}
			});
		}
		 
		@JavascriptInterface
		public void getLocation() {
			webView.post(new Runnable() {
				@Override
				public void run() {
					
					// Sends whatever is stored. Before any fix this is 0.0, 0.0 and the text null.
					webView.loadUrl("javascript:setLocation('" + lon + "','"
							+latitude + "','"+address
							+ "');");
						
					
				}
			});
		}

		@JavascriptInterface
		public void takephoto() {
			// The dialog stays up while the camera runs and is cancelled in onActivityResult.
			progressDialog = new ProgressDialog(FuctionActivity.this);
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			/**
			 * sd成功否
			 */
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				try {
					// 存入SD卡
					orgfilename = "110.jpg";
					File dir = new File(Environment
							.getExternalStorageDirectory()
							+ "/xjImage");
					if (!dir.exists()) {
						dir.mkdirs();
					}
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					File f = new File(dir,
							orgfilename);
					Uri u = Uri.fromFile(f);
					intent.putExtra("orientation", 0);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, u);// uri的路径
					
					// onActivityResult branches on the result code, not on this request code 1.
					startActivityForResult(intent, 1);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(FuctionActivity.this,"没有找到储存目录", Toast.LENGTH_LONG).show();
					progressDialog.cancel();
				}

			} else {
				Toast.makeText(FuctionActivity.this, "没有储存卡",
				Toast.LENGTH_LONG).show();
				progressDialog.cancel();
			}

		}
		@JavascriptInterface
		public void opennew(final String url) {
			Log.i("opennew", "url="+url);
		     new Thread() {//新开启一个线程
		        @Override
		       public void run() {
		        Intent intent = new Intent();
		        intent.setAction("android.intent.action.VIEW");
		        Uri content_url = Uri.parse("http://" + url);
		        intent.setData(content_url);
		        startActivity(intent);
		       }
		     }.start();
		}
		@JavascriptInterface
		public void openVideo(final String url) {
			Log.i("opennew", "url="+url);
			 new Thread() {//新开启一个线程
			        @Override
			       public void run() {
			        Intent intent = new Intent();
			        intent.setAction("android.intent.action.VIEW");
			        /*
			         * 使用手机中自带的视频播放器来观看视频. 
			         */
			        Uri mUri = Uri.parse(url);
			        intent.setData(mUri);
			        startActivity(intent);
			       }
			     }.start();
		}
		@JavascriptInterface
		public void mclz(String username, String passwd, String flag){
			// Same as mclzNew with a null ip and port.
			mclzNew(null, null, username, passwd, flag);   
		}
		@JavascriptInterface
		public void mclzNew(String ip, String port, String username, String passwd, String flag){
			progressDialog = new ProgressDialog(FuctionActivity.this);
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			Log.i("flag===========",flag);
			// Flag "1" opens the list screen with credentials and address. Flag "2" launches an
			// external app if it is installed. Any other flag opens the play screen, unless either
			// credential is "0".
			if(flag.equals("1")){
				Intent intent = new Intent(FuctionActivity.this, ListActivity.class);
				intent.putExtra("username", username);
				intent.putExtra("passwd", passwd);
				intent.putExtra("ip", ip);
				intent.putExtra("port", port);
				startActivity(intent); 
				progressDialog.cancel();
				overridePendingTransition(R.anim.main_enter,R.anim.main_exit);
			}else if(flag.equals("2")){
				// Checks the package snapshot taken in onCreate.
				final boolean ivmsExist=detectApk("com.mcu.iVMS");
				if(ivmsExist){
					new Thread(){
				        @Override
				        public void run(){
				        	Log.d("time", "getPackageManager start "+System.currentTimeMillis());
				            Intent intent = new Intent();
				            // The external app is started by explicit package and class name.
				            intent.setClassName("com.mcu.iVMS", "com.mcu.iVMS.login.LoadingActivity");
				            startActivity(intent);
				            progressDialog.cancel();
				    		overridePendingTransition(R.anim.main_enter,R.anim.main_exit);
				        };
				    }.start();
				}else{
					Toast.makeText(getApplicationContext(),
							"您还没有安装明厨亮灶平台！", Toast.LENGTH_LONG).show();
					progressDialog.cancel();
				}
			}else{
				// A username or password of "0" marks an institution that has no video access.
				if(username.equals("0")||passwd.equals("0")){
					Toast.makeText(getApplicationContext(),
							"该机构暂未接入明厨亮灶平台！！", Toast.LENGTH_LONG).show();
					progressDialog.cancel();
				}else{
					Intent intent = new Intent(FuctionActivity.this, PlayActivity.class);
					intent.putExtra("username", username);
					intent.putExtra("passwd", passwd);
					startActivity(intent); 
					progressDialog.cancel();
					overridePendingTransition(R.anim.main_enter,R.anim.main_exit);
				}
			}
			
			
		}
		@JavascriptInterface
		public void bbzx() {
			// Opens the list screen with no credentials or address extras.
			progressDialog = new ProgressDialog(FuctionActivity.this);
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			new Thread() {
				@Override
				public void run() {
					Intent intent = new Intent(FuctionActivity.this, ListActivity.class);
					startActivity(intent); 
					progressDialog.cancel();
					overridePendingTransition(R.anim.main_enter,R.anim.main_exit);
				}
			}.start();
			
		}
		@JavascriptInterface
		public void no() {
			Toast.makeText(getApplicationContext(),
					"该机构暂未接入明厨亮灶平台！！", Toast.LENGTH_LONG).show();
		}
		
		@JavascriptInterface
		public void search(final int types){
			new Thread() {
				@Override
				public void run() {
					Intent localIntent = new Intent(FuctionActivity.this,
							PoiSearchList.class);
					localIntent.putExtra("type", types);
					startActivity(localIntent);
				}
			}.start();
		}
		@JavascriptInterface
		public void gotoindex(){ 
			// Closes this screen and returns to whatever launched it.
			finish();
		}
		@JavascriptInterface
		public void calltel(final String number){
			new Thread() {
				@Override
				public void run() {
					// ACTION_DIAL only fills in the dialer; the user still places the call.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri
							.parse("tel:" +number));
					startActivity(intent);
				}
			}.start();
		}
		@JavascriptInterface
		public void jybg(){
			progressDialog = new ProgressDialog(FuctionActivity.this);
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			new Thread(){
				 @Override
				public void run() {
					 // Request code 100. onActivityResult treats a result code of 100 as a scan
					 // and reads its barcode extra.
					 Intent localIntent = new Intent(FuctionActivity.this, View_Zxing.class);
	                   localIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
	                   startActivityForResult(localIntent, 100);
				}
			}.start();
			 
		}
	}
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		Log.i("TAG", "回调");
		super.onActivityResult(requestCode, resultCode, intent);
		Log.i("TAG", "向下执行");
		Bitmap bitmap1 = null;
		
		
		// RESULT_OK is taken as a finished photo and result code 100 as a scan. Anything else,
		// such as a cancel, only closes the loading dialog.
		if (resultCode==RESULT_OK)
		{
			Log.i("TAG", "RESULT_OK");
		//SD卡检测
				String sdStatus = Environment.getExternalStorageState();
				if(!sdStatus.equals(Environment.MEDIA_MOUNTED)){
					Log.i("TAG", "sd卡");
				}else{
				/**
				 * 拍照图片生成
				 */
				//时间
				DateFormat df = new DateFormat();
				// Local time in the pattern yyyyMMdd_hhmmss plus .jpg; hh is the 12-hour hour.
				String name = df.format("yyyyMMdd_hhmmss",
						Calendar.getInstance(Locale.CHINA))
						+ ".jpg";
				
				Log.i("TAG", "时间"+name);
				/**
				 * 压缩图片
				 */
	            BitmapFactory.Options opts=new BitmapFactory.Options();
	            // The first decode only fills outWidth and outHeight and allocates no pixels.
	            opts.inJustDecodeBounds = true;

	            //获取缩放比例
	            
	            BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()+"/xjImage/"+orgfilename,opts);
	            opts.inJustDecodeBounds = false;
	            // Screens at most 1000 px tall, or tall and exactly 720 px wide, aim at a width of
	            // about 400 px; other tall screens divide the height by 150. For example, outWidth
	            // 3264 gives 3264/400 = 8, and outHeight 2448 gives 16 after truncation. The
	            // decoder may round inSampleSize down to a power of two.
	            int scale = 0;
	            if(dm.heightPixels > 1000){
					if(dm.widthPixels == 720){
						scale = (int)(opts.outWidth / (400f)); 
					}else{
						scale = (int)(opts.outHeight / (150f)); 
					}
				}else{
					scale = (int)(opts.outWidth / (400f)); 
				}
	            // A photo smaller than the divisor gives 0, which is raised to 1 so it is decoded
	            // at full size.
	            if(scale <= 0)
	            	scale = 1;
	            
	            opts.inSampleSize = scale;
	            //重新读入图片，注意这次要把options.inJustDecodeBounds 设为 false哦
	            bitmap1=BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()+"/xjImage/"+orgfilename,opts);
	            if (bitmap1 == null) {// 相机没有留下可读的照片
	            	progressDialog.cancel();
	            	return;
	            }
	            FileOutputStream wtriter=null;
	            //sd卡文件夹
				File f = new File("/sdcard/xjImage/");
				f.mkdirs();
				Log.i("TAG", "文件夹创建成功");
				//文件名字
				String fileName = "/sdcard/xjImage/"+name;
				Log.i("TAG", "文件名字+时间"+fileName);
				try {
					Log.i("TAG", "定义b");
					wtriter = new java.io.FileOutputStream(fileName);
					Log.i("TAG", "写入");
					bitmap1.compress(Bitmap.CompressFormat.JPEG, 100, wtriter);
					Log.i("TAG", "压缩");
				}catch (FileNotFoundException e) {
					e.printStackTrace();
				}finally{
					try {
						Log.i("TAG", "缓冲写入了");
						if (wtriter != null) {
							wtriter.flush();
							wtriter.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// 添加水印
			    Bitmap b =createBitmap(bitmap1, "");
			    
			    if (b != null) {
			    	Log.i("tag", "不等于空执行");
			    	progressDialog.cancel();
			    	// The stamped image is sent as Base64 of PNG bytes, together with the address,
			    	// coordinates and fix time. The loading dialog is cancelled in this branch
			    	// only when b is not null.
			    	webView.loadUrl("javascript:getsss('" + Base64.encode(Bitmap2Bytes(b)) + "','"
				    		+ address + "','"+ lon+ "','"+latitude+"','"+dingweitime+"');");
				   
				}
			}					
		}else if(100==resultCode){
			 // The scan screen returns its result in the barcode extra.
			 String barcode=intent.getExtras().getString("barcode");  
             Toast.makeText(this, "正在解析，请稍后...", Toast.LENGTH_SHORT).show();
             progressDialog.cancel();
             // JSON字符串就是JS字符串字面量；其中的%再写成JS的Unicode转义，javascript:地址解码时就不会改动它
             webView.loadUrl("javascript:viewcall(" + JSONObject.quote(barcode).replace("%", "\\u0025") + ")");
		}else if (progressDialog != null) {// 取消了拍照或扫码
			// progressDialog is still null if no bridge call has shown a dialog yet.
			progressDialog.cancel();
		}
	}
	/**
	 * Captures a view's drawing cache as a bitmap. Caching is forced on and the cache background
	 * set to transparent for the capture. The cache is copied so the copy survives
	 * destroyDrawingCache, then the original settings are restored. Returns null when the view
	 * yields no cache.
	 */
	private  Bitmap getViewBitmap(View v) {  
        v.clearFocus();  
        v.setPressed(false);  
  
        boolean willNotCache = v.willNotCacheDrawing();    
        v.setWillNotCacheDrawing(false);    
           
        // Reset the drawing cache background color to fully transparent  
        // for the duration of this operation  
        int color = v.getDrawingCacheBackgroundColor();    
        v.setDrawingCacheBackgroundColor(0);  
        
        // If a background colour was set, the old cache is discarded so it is rebuilt with the
        // transparent background.
        if (color != 0) {    
            v.destroyDrawingCache();    
        }    
        v.buildDrawingCache();    
        Bitmap cacheBitmap = v.getDrawingCache();    
        if (cacheBitmap == null) {    
            return null;    
        }    
      
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);    
      
        // Restore the view  
        v.destroyDrawingCache();    
        v.setWillNotCacheDrawing(willNotCache);  
        v.setDrawingCacheBackgroundColor(color);    
        return bitmap;    
    }  
	 /**
	  * PNG is lossless and ignores the quality argument, so the output is usually larger than the
	  * JPEGs saved to disk.
	  */
	 public byte[] Bitmap2Bytes(Bitmap bm) {
		        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		        return baos.toByteArray();
		    }
	/**
	 * Draws src at full size onto a new ARGB_8888 bitmap of the same size. Four yellow 15 px lines
	 * go at baselines 15, 35, 55 and 75 from the left edge: place name, longitude, latitude and
	 * capture time. The result is saved as another timestamped JPEG and returned.
	 */
	private Bitmap createBitmap(Bitmap src, String watermark) {
        Time t = new Time(); 
		 t.setToNow();
        int w = src.getWidth();
        int h = src.getHeight();
        Log.i("daxiao", w+"-----"+h);
        // Fields are not zero-padded, so 9:05:07 prints as 9:5:7.
        String mstrTitle ="拍照时间："+t.hour+":"+ t.minute+":"+t.second;
        Log.i("TAG", "时间"+mstrTitle);
        Bitmap bmpTemp  = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); 	
        Log.i("TAG", ""); 
        Canvas canvas = new Canvas(bmpTemp );
		Paint p = new Paint();
		Typeface font=Typeface.create("宋体", Typeface.BOLD);
		Log.i("TAG", "字体"); 
		p.setColor(Color.YELLOW);
		p.setTypeface(font);
		p.setTextSize(15);
		canvas.drawBitmap(src, 0, 0, p);	
		//地名
	    canvas.drawText(address+"(食药安定位)", 0, 15,p);
		//经度
		canvas.drawText("经度："+lon, 0, 35,p);
		//纬度
		canvas.drawText("纬度："+latitude, 0, 55,p);
		//拍摄时间
		canvas.drawText(mstrTitle, 0, 75,p);
		//保存
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		Log.i("TAG", "保存");
		DateFormat df = new DateFormat();
		//	尾缀名
		String name = df.format("yyyyMMdd_hhmmss",
				Calendar.getInstance(Locale.CHINA)) + ".jpg";
		//	以指定的文件夹路径创建文件
		File file = new File("/sdcard/xjImage/",name);	    	    
		// Only IOException is caught; the returned bitmap is the same whether or not the save
		// succeeded.
		try {
			FileOutputStream bitmapWtriter =  new FileOutputStream(file);
			//以流的形式保存到本地
			if (bmpTemp.compress(Bitmap.CompressFormat.JPEG, 100, bitmapWtriter)) {
			      Log.d("TAG", "保存文件成功!");	     
			    }
			bitmapWtriter.close();
		} catch (IOException e) {
				e.printStackTrace();
			}
        return bmpTemp;
    } 
     /**
      * 初始状态网络故障提示只提示一次
      */
     int networkWarned=0;
	/**
	 * Created in onCreate; onDestroy stops it if it is running and sets it to null.
	 */
	private LocationClient locationClient = null;
	/**
	 * Assigned in onCreate and again on each getuuid call.
	 */
	SharedPreferences preference;
}
