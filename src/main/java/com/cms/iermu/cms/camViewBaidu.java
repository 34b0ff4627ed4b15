/*
 * onCreate builds the screen and the menu dialog. A worker thread then reads the share state,
 * fetches the live address and the control server from the cloud, and opens the BaiduCam channel.
 * Back on the UI thread it stores the camera, enables the settings button and starts playback.
 * Menu entries either call cmsMenu or read a block with fetch, with replies arriving in m_hParams.
 * Camera switching, sharing and removal report through h_cam.
 */
package com.cms.iermu.cms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.android.glview.GL2RenderJNIView;
import com.baidu.baiducam.camapi.BaiduCam;
import com.baidu.lightapp.plugin.videoplayer.coreplayer.LivePlayerControl;
import com.baidu.lightapp.plugin.videoplayer.coreplayer.LivePlayerControllerListener;
import com.cms.iermu.baidu.pcs.pcs;
import com.cms.iermu.baidu.pcsErr;
import com.cms.iermu.cmsUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Live view of one of my cameras, started from my cameras with the extras "deviceid",
 * "stream_id", "description" and "access_token". It plays the camera's live address through the
 * player into a GL view, opens the camera's control channel, and its settings button opens the
 * menu of the camera's settings (cmsMenu).
 */
public class camViewBaidu extends Activity implements LivePlayerControllerListener {
	/** h_cam: close the view. */
	public static final int CMD_RET_CLOSE = 0x1001;
	
	String m_strDevID, m_strStreamID, m_strDesc, m_strToken;
	/**
	 * Written by readShare on worker threads and read on the UI thread by the share entry; it
	 * stays "0" until the first read finishes.
	 */
	volatile String m_strShare = "0";
	/**
	 * Null until the worker finishes; while it is null, play only shows an error.
	 */
	String m_strPlayUrl;
	BaiduCam m_cam;
	LivePlayerControl m_player = new LivePlayerControl();
	LivePlayerControl.PLAYER_STATUS m_playerStatus = LivePlayerControl.PLAYER_STATUS.PLAYER_IDLE;
	AlertDialog m_dlgMenu;
	Button m_btnMenu;
	
	/**
	 * The view's own messages: CMD_RET_CLOSE; 0x1010 (camera switched, arg1 1 on, 0 off: off closes
	 * the view); the share change of setDevShare (1 started, 0 done with arg1 0 or -1); the removal of
	 * unregisterDev (0x5FFF, arg1 0 or -1).
	 */
	final Handler h_cam = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case CMD_RET_CLOSE:
					finish();
					break;
				case 0x1010:
					// Switched on: play again with the address already held; switched off: close
					// through CMD_RET_CLOSE.
					if (msg.arg1 == 1) {
						play();
					} else {
						sendEmptyMessage(CMD_RET_CLOSE);
					}
					break;
				case 1:
					toast("tip_savemenuing");
					break;
				case 0:
				case 0x5FFF:
					toast(msg.arg1 == 0 ? "tip_savemenu_ok" : "tip_savemenu_err");
					// Only a removal that succeeded closes the view; a share result keeps it open.
					if (msg.what == 0x5FFF && msg.arg1 == 0) {
						finish();
					}
					// The share state is read again off the UI thread, since readShare waits on
					// the cloud.
					new Thread(new Runnable() {
						public void run() {
							readShare();
						}
					}).start();
					break;
			}
		}
	};
	
	/**
	 * Parameter blocks read for a menu entry open its dialog; the 5/18 version reply goes on to the
	 * device info, and a fluency write reports its result.
	 */
	final Handler m_hParams = new Handler() {
		public void handleMessage(Message msg) {
			// Any result other than 0, or one with no reply, counts as a connection error.
			if (msg.what != 0 || msg.obj == null) {
				toast("tip_dev_conn_err");
				return;
			}
			cmsCmdStruct cmsData = (cmsCmdStruct) msg.obj;
			switch (cmsData.cmsSubCmd) {
				case 5:
					cmsMenu.setCodecParams(camViewBaidu.this, m_cam, cmsData, m_strDevID);
					break;
				case 43:
					cmsMenu.setStatusLedParams(camViewBaidu.this, m_cam, cmsData, m_strDevID);
					break;
				case 41:
					cmsMenu.setInfraredParam(camViewBaidu.this, m_cam, cmsData, m_strDevID);
					break;
				case 7:
					cmsMenu.setPushAlarm(camViewBaidu.this, m_cam, cmsData, m_strDevID, m_strToken);
					break;
				case 18:
					// A reply with sub-command 18 leads to a second read, main 74 sub 3, whose
					// reply comes back here to case 3 and opens the version dialog.
					fetch(74, 3);
					break;
				case 3:
					new AlertDialog.Builder(camViewBaidu.this).setTitle(m_strDesc)
						.setMessage(cmsMenu.getVerInfo(camViewBaidu.this, cmsData.bParams))
						.setPositiveButton(cmsUtils.getRes(camViewBaidu.this, "btn_cam_ok", "string"), null).show();
					break;
				case 45:
					toast("tip_savemenu_ok");
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		m_strDevID = intent.getStringExtra("deviceid");
		m_strStreamID = intent.getStringExtra("stream_id");
		m_strDesc = intent.getStringExtra("description");
		m_strToken = intent.getStringExtra("access_token");
		setTitle(m_strDesc);
		// The image loader is process-wide and set up once; a screen that opens later finds it
		// ready.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Height 0 with weight 1 gives the video view all the height left above the button.
		layout.addView(new GL2RenderJNIView(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		m_btnMenu = new Button(this);
		m_btnMenu.setText(cmsUtils.getRes(this, "action_settings", "string"));
		// Kept off until the worker sets m_cam, since most menu entries pass the camera on.
		m_btnMenu.setEnabled(false);
		m_btnMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_dlgMenu.show();
			}
		});
		layout.addView(m_btnMenu);
		setContentView(layout);
		
		// Built once and shown again on each press; getDevOnOff also receives it.
		m_dlgMenu = new AlertDialog.Builder(this).setTitle(m_strDesc)
			.setItems(cmsUtils.getRes(this, "cam_menu", "array"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onMenu(which);
				}
			}).create();
		m_player.setControllerListener(this);
		
		// The cloud gives the live address and the control server; the channel opens here too.
		new Thread(new Runnable() {
			public void run() {
				// Read first, so the share entry has the current state once the menu opens.
				readShare();
				// The error details are discarded; only the address, or null, is used.
				final String strUrl = pcs.getLivePlayAddr(m_strToken, m_strDevID, new pcsErr(-1, ""));
				final BaiduCam cam = new BaiduCam(pcs.getCtrlCHRtmpServer(m_strToken, m_strDevID, m_strStreamID));
				// Opens the control channel on this worker thread, before the UI sees the camera.
				cam.initConnect();
				runOnUiThread(new Runnable() {
					public void run() {
						// The fields are set on the UI thread, where the menu and play read them.
						m_cam = cam;
						m_btnMenu.setEnabled(true);
						m_strPlayUrl = strUrl;
						play();
					}
				});
			}
		}).start();
	}
	
	/**
	 * The entries of cam_menu, in its order.
	 */
	void onMenu(int which) {
		switch (which) {
			case 0:
				cmsMenu.getCodecParams(this, m_cam, m_strDevID, m_hParams);
				break;
			case 1:
				fetch(74, 43);
				break;
			case 2:
				cmsMenu.getRecOnOff(this, m_cam, m_strDevID);
				break;
			case 3:
				cmsMenu.getDevOnOff(this, h_cam, m_cam, m_strDevID, m_dlgMenu);
				break;
			case 4:
				fetch(74, 41);
				break;
			case 5:
				cmsMenu.getDevUpdateP(this, m_cam, m_strDevID);
				break;
			case 6:
				cmsMenu.getEmailParam(this, m_cam, m_strDevID);
				break;
			case 7:
				cmsMenu.getEmailPort(this, m_cam, m_strDevID);
				break;
			case 8:
				fetch(72, 7);
				break;
			case 9:
				cmsMenu.viewAlminfo(this, m_strDevID);
				break;
			case 10:
				// Each value must parse as an integer; parseInt throws on one that does not.
				final String[] strValues = getResources().getStringArray(cmsUtils.getRes(this, "cam_fluency_value", "array"));
				new AlertDialog.Builder(this).setTitle(cmsUtils.getRes(this, "cam_fluency", "string"))
					.setItems(strValues, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							cmsMenu.setFluency(camViewBaidu.this, m_cam, m_strDevID, Integer.parseInt(strValues[i]), m_hParams);
						}
					}).show();
				break;
			case 11:
				cmsMenu.setDevShare(this, m_strDevID, m_strToken, m_strShare, h_cam, m_strDesc);
				break;
			case 12:
				cmsMenu.unregisterDev(h_cam, m_strToken, m_strDevID);
				break;
			case 13:
				Point size = new Point();
				getWindowManager().getDefaultDisplay().getSize(size);
				cmsMenu.showMyclip(this, m_strToken, size);
				break;
			case 14:
				cmsMenu.getDevVer(this, m_hParams, m_cam, m_strDevID);
				break;
		}
	}
	
	/** Reads a block of the camera into m_hParams. */
	void fetch(int iMain, int iSub) {
		cmsCmdStruct cmsData = new cmsCmdStruct();
		cmsData.cmsMainCmd = (byte) iMain;
		cmsData.cmsSubCmd = (byte) iSub;
		// The read runs on its own thread, so several can be in flight; each reply is handled by
		// its sub-command in m_hParams.
		new Thread(new FetchParamsTask(m_cam, cmsData, m_strDevID, this, m_hParams)).start();
	}
	
	/** The camera's share state, "0", "1" or "2", from my cameras in the cloud. */
	void readShare() {
		// Waits on the cloud, so it runs only on worker threads here. A null list leaves the state
		// as it was, and with repeated ids the last match wins.
		cmsUtils.baiduDevStruct[] myCams = pcs.getMyCamList(m_strToken, new pcsErr(-1, ""));
		for (int i = 0; myCams != null && i < myCams.length; i++) {
			if (myCams[i].devID.equals(m_strDevID)) {
				m_strShare = myCams[i].devShare;
			}
		}
	}
	
	void play() {
		if (m_strPlayUrl == null) {
			toast("tip_net_error");
			return;
		}
		// Closing first lets a restart after switching on replace the running stream.
		m_player.close();
		m_player.setVideoPath(m_strPlayUrl);
		m_player.start();
	}
	
	void toast(String strName) {
		Toast.makeText(this, cmsUtils.getRes(this, strName, "string"), Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_player.close();
		// m_cam is still null when the screen closes before the worker has finished.
		if (m_cam != null) {
			m_cam.release();
		}
	}
	
	public void onPlayStatusChanged(LivePlayerControl.PLAYER_STATUS status, int arg1, int arg2) {
		m_playerStatus = status;
	}
	
	public void onCacheStatusChanged(LivePlayerControl.CACHE_STATUS status) {
	}
	
	public void onCachingUpdate(int percent) {
	}
	
	public void onDurationUpdate(int duration) {
	}
	
	public void onPositionUpdate(int position) {
	}
	
	public void onError(int errCode) {
		// Any player error shows the network message; the stream is not restarted.
		toast("tip_net_error");
	}
	
	public void onDebugInfoUpdate(String debugInfo) {
	}
}
