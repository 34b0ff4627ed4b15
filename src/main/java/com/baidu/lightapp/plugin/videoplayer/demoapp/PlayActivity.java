/*
 * Shows a full-screen live camera stream whose address comes from a web request built from two
 * intent extras. A background thread fetches and parses the JSON reply, then posts one message to
 * a main-thread handler that either shows a toast and finishes or passes the returned url to
 * LivePlayerControl and starts it. Player callbacks store their values in fields and forward them
 * to mUIHandler, which only logs them. The lifecycle methods close the player on pause, restart a
 * stopped one on resume, and close and exit it on destroy. Debug text from the player is appended
 * to a scrolling view while that view is visible.
 */
package com.baidu.lightapp.plugin.videoplayer.demoapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.glview.GL2RenderJNIView;
import com.baidu.lightapp.plugin.videoplayer.coreplayer.BMediaController;
import com.baidu.lightapp.plugin.videoplayer.coreplayer.Constants;
import com.baidu.lightapp.plugin.videoplayer.coreplayer.LivePlayerControl;
import com.baidu.lightapp.plugin.videoplayer.coreplayer.LivePlayerControllerListener;
import com.cylelor.hao.xjsya.R;
import com.cylelor.utils.StreamTool;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayActivity extends Activity implements View.OnClickListener, LivePlayerControllerListener 
{	
	private final static String TAG = "PlayActivity";
	private static final int CONTROLLER_SEEKTO						= 109;
	private ScrollView svResult 									= null;
	private TextView debugView;
	private RelativeLayout playBrowser;	
	private long lastTouchTime;
	private int SCREEN_WITH;
	private String vpath = "/sdcard/video/video.mp4";  
	
	private BMediaController mControllerBar 		= null;
	static private final int MSG_PLAY_TASK 			= 2;
	static private final int MSG_PLAYER_STATUS_CHANGED = 3;
	static private final int MSG_UPDATE_CURRPOSITION = 4;
	static private final int MSG_CACHE_STATUS_CHANGED = 5;
	static private final int MSG_UPDATE_CACHE_PROGRESS = 6;
	static private final int MSG_TOTAL_CACHE_PROGRESS = 7;
	static private final int MSG_UPDATE_DURATION	  = 8;

	static {
		// Runs once when the class is first initialised, so the libraries are loaded before
		// onCreate runs.
		System.loadLibrary("audioels");
		System.loadLibrary("gl2jni");
		System.loadLibrary("ffmpeg");
		System.loadLibrary("liveplayer");
	}

	GL2RenderJNIView mView;

	LivePlayerControl playerctrl						= null;
	/**
	 * Starts as PLAYER_IDLE and changes only in onPlayStatusChanged; onPause and onDestroy compare
	 * it with PLAYER_INIT.
	 */
	LivePlayerControl.PLAYER_STATUS mCurPlayerStatus	= LivePlayerControl.PLAYER_STATUS.PLAYER_IDLE;
	LivePlayerControl.CACHE_STATUS mCacheStatus;
	private int mCurrentPosition 						= 0;

	private LinearLayout videodisplay = null;
	
	private boolean isSource							= false;
	private int srcType									= 1;
	private boolean enableRoom 							= true;

	private ProgressDialog progressDialog;
	private String username;
	private String passwd;
	/**
	 * Written by the fetch thread when a reply carries a url, then read on the main thread by
	 * playHandler and onResume; it stays empty until then.
	 */
	private String m_strPlayUrl 						= "";
	private String m_strToken 							= "YOUR_ACCESS_TOKEN";
	private String m_devID 								= "YOUR_DEVICE_ID";

	 /**
	  * onCreate replaces this with a one-element array, and only element 0 is read.
	  */
	 String[] playSources = {"http://www.iermu.com/svideo/YOUR_SHARE_ID/YOUR_UK"};

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        setContentView(R.layout.playcontroller);
        Intent intent = this.getIntent();
		// Both extras must be present: a missing one makes get return null, and the toString call
		// then throws.
		username = intent.getExtras().get("username").toString();
		passwd = intent.getExtras().get("passwd").toString();
        videodisplay = (LinearLayout)findViewById(R.id.videodisplay);

		// The two extras are joined into the query as they are, without escaping.
		playSources = new String[]{
				"https://api.iermu.com/v2/pcs/device?method=liveplay&shareid=" + username + "&uk=" + passwd
		};

        playerctrl = new LivePlayerControl();
		progressDialog = new ProgressDialog(PlayActivity.this);
		progressDialog.setMessage("Loading...");
		// The dialog stays up until playHandler handles its single message, and every branch there
		// cancels it.
		progressDialog.show();
		
        mView = new GL2RenderJNIView(getApplication());

		videodisplay.addView(mView);

        // Registered before the fetch thread exists, so callbacks raised by the later start()
        // reach this activity.
        playerctrl.setControllerListener(this);

		// Built in onCreate, so handleMessage runs on the main thread. A what of -1 means offline,
		// -2 an empty reply and -3 any other bad status or a failed fetch. Any other value is the
		// status itself, and playback starts with m_strPlayUrl.
		final Handler playHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (m_strPlayUrl == null) {
					return;
				} else {
					switch (msg.what) {
						case -1:
							// 离线
							progressDialog.cancel();
							Toast.makeText(getApplicationContext(), "摄像头离线,请稍后再试! ", 200).show();
							try {
								PlayActivity.this.finish();
							} catch (Throwable e) {
								e.printStackTrace();
							}
							break;
						case -2:
							progressDialog.cancel();
							Toast.makeText(getApplicationContext(), "摄像头已关闭分享! ", 200).show();
							try {
								PlayActivity.this.finish();
							} catch (Throwable e) {
								e.printStackTrace();
							}
							break;
						case -3:
							Toast.makeText(getApplicationContext(), "摄像头故障! ", 200).show();
							progressDialog.cancel();
							try {
								PlayActivity.this.finish();
							} catch (Throwable e) {
								e.printStackTrace();
							}
							break;
						default:
							progressDialog.cancel();
							// Once the screen is finishing nothing starts: onDestroy releases the player.
							if (isFinishing()) {
								break;
							}
							playerctrl.setVideoPath(m_strPlayUrl);
							playerctrl.start();
							progressDialog.cancel();
					}
				}
			}
		};

		// Keeps the network fetch off the main thread. Every path sends exactly one message to
		// playHandler, and any thrown exception, including a parse failure, becomes -3.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String ret = "";
				try {
					ret = StreamTool.getJsonString(playSources[0]);
					if (ret.equals("")) {
						Message message = new Message();
						message.what = -2;
						playHandler.sendMessage(message);
					} else {
						// 解析返回的json串 status url
						JSONObject retMsg = new JSONObject(ret);
						// The status arrives as a string. A missing or non-numeric value throws
						// and ends in the catch below.
						int status = Integer.parseInt(retMsg.getString("status"));
						// Status must be positive with the 4 bit set, and must also be at least 5 to
						// play. For example, 5, 6, 7 and 12 play. 4, 8 (8 & 4 = 0), negative values
						// and a reply without url give -3.
						if (status > 0 && (status & 4) == 4) {
							if(status >= 5) {
								try {
									m_strPlayUrl = retMsg.getString("url");
									Log.d("player", "url is " + m_strPlayUrl);
									Message message = new Message();
									message.what = status;
									playHandler.sendMessage(message);
								} catch (JSONException e) {
									e.printStackTrace();
									Message message = new Message();
									message.what = -3;
									playHandler.sendMessage(message);
								}
							} else {
								Message message = new Message();
								message.what = -3;
								playHandler.sendMessage(message);
							}
						} else if (status == 0) {
							// Only changes what the log line after the try prints.
							ret = "-1";
							Message message = new Message();
							message.what = -1;
							playHandler.sendMessage(message);
						} else {
							Message message = new Message();
							message.what = -3;
							playHandler.sendMessage(message);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = -3;
					playHandler.sendMessage(message);
				}
				Log.d("ret2", "url is " + ret);
			}
		}).start();

        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);        
    	SCREEN_WITH = wm.getDefaultDisplay().getWidth();
    	
    	debugView = (TextView) findViewById(R.id.debugView);
    	svResult  = (ScrollView) findViewById(R.id.debugScrollView);
    }

		
	private void playVideo() {
		if (isSource == true) {
			playBrowser.setVisibility(View.INVISIBLE);

			playerctrl.close();

			playerctrl.setVideoPath(m_strPlayUrl);

			if (playerctrl.playerstatus() == LivePlayerControl.PLAYER_STATUS.PLAYER_STOPPED ||
				playerctrl.playerstatus() == LivePlayerControl.PLAYER_STATUS.PLAYER_IDLE)
			{
				playerctrl
						.setLogLevel(Constants.LOGLEVEL.LOG_LEVEL_E);
				playerctrl.start();
			}

			Toast.makeText(getApplicationContext(),
					playSources[0],
					Toast.LENGTH_SHORT).show();
		}
		isSource = true;
		srcType = 1;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("PlayAcitvity::onPause ");
		// The player is stopped here unless it is still PLAYER_INIT, and onResume starts it again.
		// onDestroy applies the same guard and releases it.
		if (mCurPlayerStatus != LivePlayerControl.PLAYER_STATUS.PLAYER_INIT) {
			playerctrl.close();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		 System.out.println("PlayAcitvity::onResume ");
		// Only a PLAYER_STOPPED player is restarted here, reusing the url that the fetch stored.
		// In any other state, starting is left to playHandler.
		if (playerctrl.playerstatus() == LivePlayerControl.PLAYER_STATUS.PLAYER_STOPPED) {
			playerctrl.setVideoPath(m_strPlayUrl);
			playerctrl.start();
		}
	}

	@Override
	protected void onDestroy() {
		 super.onDestroy();
		 System.out.println("PlayAcitvity::onDestroy " + mCurPlayerStatus);
		// close runs before exit. While the status is still PLAYER_INIT, neither of them runs.
		if (mCurPlayerStatus != LivePlayerControl.PLAYER_STATUS.PLAYER_INIT) {
			playerctrl.close();
			playerctrl.exit();
		}	 
	}

	@Override
	protected void onStop() {
		 super.onStop();
		 System.out.println("PlayAcitvity::onStop " + mCurPlayerStatus );
	}

	@Override
	public void onPlayStatusChanged(LivePlayerControl.PLAYER_STATUS status,
			int arg1, int arg2) {
		// The field is set before posting, because mUIHandler logs the field rather than msg.obj.
		mCurPlayerStatus = status;
		if (mUIHandler != null) {
			Message msg = new Message();
			msg.what = MSG_PLAYER_STATUS_CHANGED;
			msg.obj = status;
			mUIHandler.sendMessage(msg);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
	
	public void setRoomable(boolean enable) 
	{
		enableRoom = enable;
	}

	@Override
	public void onClick(View view) {

	}

 
	/**
	 * Created with the activity on the main thread. It only logs the status, cache start or end,
	 * and cache percent messages. Any other what, such as MSG_UPDATE_CURRPOSITION, falls through
	 * to default and is ignored.
	 */
	private final Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PLAYER_STATUS_CHANGED:
				Log.e(TAG, "playStatus: " + mCurPlayerStatus);
				break;
			case MSG_CACHE_STATUS_CHANGED:
				{
					// Reads the field, not msg.obj, so a newer callback that arrives before this
					// runs decides what is printed.
					if (mCacheStatus == LivePlayerControl.CACHE_STATUS.CACHE_START)
					{
						System.out.println(" PlayAcitvity::  start cache  ");
					}
					else if (mCacheStatus == LivePlayerControl.CACHE_STATUS.CACHE_END)
					{
						System.out.println(" PlayAcitvity::  end cache  ");
					}
				}
				break;
			case MSG_UPDATE_CACHE_PROGRESS:
				{
					System.out.println("PlayAcitvity:: update cache progress " + msg.arg1);
					// Every percent except 100 is also logged at error level, so 40 is logged and
					// 100 is not.
					if(msg.arg1 != 100) {
						Log.e(TAG, "msg.arg : " + msg.arg1);
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	
	@Override
	public void onCacheStatusChanged(LivePlayerControl.CACHE_STATUS status) {
		mCacheStatus = status;
		if (mUIHandler != null) {
			Message msg = new Message();
			msg.what = MSG_CACHE_STATUS_CHANGED;
			msg.obj = status;
			mUIHandler.sendMessage(msg);
		}
	}

	@Override
	public void onCachingUpdate(int percent) {
		Log.e(TAG, "cache: " + percent);
		if (mUIHandler != null) {
			Message msg = new Message();
			msg.what = MSG_UPDATE_CACHE_PROGRESS;
			msg.arg1 = percent;
			mUIHandler.sendMessage(msg);
		}
	}

	@Override
	public void onDurationUpdate(int arg0) {
	
	}

	@Override
	public void onPositionUpdate(int arg0) {
	
	}
	
	@Override
	public void onError(int errCode) {
		// errCode is ignored. Every error shows the same toast and closes the screen.
		Toast.makeText(getApplicationContext(), "摄像头离线,请稍后再试! ", 200).show();
		finish();
	}
	
	@Override
	public void onDebugInfoUpdate(final String debugInfo) {
		// Nothing is kept while the view is hidden. The scroll is posted so that it runs after the
		// pending append, which puts the new last line in view.
		if (svResult.getVisibility() == View.VISIBLE) {
			debugView.append(debugInfo + "\n");
			svResult.post(new Runnable(){

				@Override
				public void run() {
					svResult.fullScroll(ScrollView.FOCUS_DOWN);
				}});
		}
	}
}
