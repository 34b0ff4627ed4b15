/*
 * Builds the camera settings dialogs and sends their read and write commands to one device over a
 * BaiduCam command channel, each command being a main code, a sub code and a byte buffer packed by
 * cmsUtils.getUserCmdJSON. Most reads go through getDevParam, which shows the shared progress
 * dialog, sends from a worker thread and, on a parsed reply, either hands the struct to the
 * caller's Handler or routes it by its codes through whatActionNext to the matching dialog. Most
 * writes go through setDevParam, which after a parsed reply with main code 75 sends a 65/3
 * follow-up before reporting success. Results cross from the command callback to the UI thread as
 * Handler messages, what 0 meaning success and -1 or a send error code meaning failure. Static
 * fields carry state between calls: the progress and menu dialogs, the index that picks the dialog
 * for a 74/43 reply, and the alarm rows and selection flags behind the alarm-history list.
 */
package com.cms.iermu.cms;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.baiducam.camapi.BaiduCam;
import com.baidu.baiducam.camapi.BaiduCam.OnCommandResultListener;
import com.baidu.baiducam.camapi.BdUserMsg;
import com.cms.iermu.baidu.pcs.pcs;
import com.cms.iermu.baidu.pcsErr;
import com.cms.iermu.baidu.push.AlarmActivity;
import com.cms.iermu.baidu.push.pushutils;
import com.cms.iermu.cmsUtils;
import com.cms.iermu.ui.XListView;
import com.evvaNix.WebCamViewer.database.AlminfoRow;
import com.evvaNix.WebCamViewer.database.WebCamCamerasDb;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class cmsMenu {
	
	/**
	 * Each START/STOP pair bounds a range of codes; the ranges do not overlap and all lie below
	 * LOG_LAST.
	 */
	static final int LOG_SYSTEM_START = 1;
	static final int LOG_SYSTEM_STOP = 50;
	static final int LOG_CONFIG_START = 100;
	static final int LOG_CONFIG_STOP = 150;
	static final int LOG_ALARM_START = 500;
	static final int LOG_ALARM_STOP = 550;
	static final int LOG_RECORD_START = 600;
	static final int LOG_RECORD_STOP = 650;
	static final int LOG_PUSHMSG_START = 800;
	static final int LOG_PUSHMSG_STOP = 820;
	static final int LOG_ACCOUNT_START = 700;
	static final int LOG_ACCOUNT_STOP = 750;	
	static final int LOG_DATA_START = 400;
	static final int LOG_DATA_STOP = 450;
	static final int LOG_LAST = 1023;
	
	/**
	 * Holds the most recent alarm-history or share dialog; setPushAlarm and setDevShare dismiss
	 * and clear whatever it holds before opening their own.
	 */
	static AlertDialog m_cmsDlg = null;
	/**
	 * The single progress dialog set by showConnTip; the result handlers in this class dismiss it
	 * and set it back to null when a reply or failure arrives.
	 */
	static ProgressDialog m_cmsConnDlg = null;		
	
	/**
	 * Connects on demand and sends one command. A zero return means the command was handed to
	 * sendCommand; callers in this class call their own listener with that code and null reply
	 * text when the return is non-zero.
	 */
	public static int sendCmdViaRtmp(BaiduCam bdCmdCh, cmsCmdStruct cmsData, String strDevID, OnCommandResultListener msgDevRet)
	{
		int ret = 0;
		if (bdCmdCh.checkState() != 0)
		{
			// initConnect's code replaces the initial 0, so a failed connect returns that code and
			// skips the send.
			ret = bdCmdCh.initConnect();
			if (ret == 0)
			{
				// Waits one second after a fresh connect before the first send; a channel that was
				// already ready skips the pause. getDevParam runs this on a worker thread, while
				// setDevParam, rebootDev and several others call it on the calling thread.
				SystemClock.sleep(1000);
			}
		}	
		if (ret == 0)
		{
			BdUserMsg pMsg = new BdUserMsg();
			pMsg.cmd = "userCmd";
			// Codes and raw parameter bytes travel as the userData JSON; replies come back as JSON
			// with main_cmd, sub_cmd and a hex params string, which the listeners here parse back
			// into a cmsCmdStruct.
			pMsg.userData = cmsUtils.getUserCmdJSON(cmsData.cmsMainCmd, cmsData.cmsSubCmd, cmsData.bParams);
			pMsg.devType = "1";
			pMsg.devId = strDevID; 
			ret = bdCmdCh.sendCommand(pMsg, msgDevRet, 20000);
		}
		return ret;
	}
	
	/**
	 * Replaces the shared progress dialog with a new one that outside touches do not cancel, and
	 * registers it with cmsUtils.setPrgDlg as well.
	 */
	static void showConnTip(final Context c)
	{
		if (m_cmsConnDlg != null) {
			m_cmsConnDlg = null;
		}
		m_cmsConnDlg = new ProgressDialog(c);
		m_cmsConnDlg.setTitle(cmsUtils.getRes(c, "app_name", "string"));
		m_cmsConnDlg.setMessage(c.getResources().getString(cmsUtils.getRes(c, "tip_conning_baidu", "string")));
		m_cmsConnDlg.setCanceledOnTouchOutside(false);
		m_cmsConnDlg.show();
		
		//保存全局
		cmsUtils.setPrgDlg(m_cmsConnDlg);
		
		// Clears the field only if it still holds this dialog, so dismissing an older dialog
		// cannot wipe out a newer one that a later showConnTip stored.
		m_cmsConnDlg.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (m_cmsConnDlg == dialog) {
					m_cmsConnDlg = null;
				}
			}
		});
	}
		
	/**
	 * Sends command 65/3 and, on any callback whatever its status or text, posts what 0 to h;
	 * setDevParam and setMotionDetect use it as the second step after a successful write, so their
	 * handler sees success once this reply arrives. The send result is returned unchanged.
	 */
	public static int writeFlashViaRtmp(final Handler h, BaiduCam bdCmdCh, String strDevID)
	{
		cmsCmdStruct cmsData = new cmsCmdStruct();
		cmsData.cmsMainCmd = 65;  
		cmsData.cmsSubCmd = 3;
		
		OnCommandResultListener msgDevRet = new OnCommandResultListener() {		
			public void onCommandCallback(int resStatus, String userData, String errorInfo) {	
				Message msg = new Message();
				msg.what = 0;
				h.sendMessage(msg);
			}
		};
		
		return sendCmdViaRtmp(bdCmdCh, cmsData, strDevID, msgDevRet);
	}		
	
	/**
	 * Builds the numeric device ID from the six bytes at offsets 68 to 73 of a device info block,
	 * the same bytes getVerInfo prints as the MAC address. They are read as one unsigned 48-bit
	 * big-endian number and returned in decimal.
	 */
	public static String getDevID(byte[]  b)
	{
		int[] bnatid = new int[6];		
		for (int i = 68; i < 74; i++) {
			bnatid[i-68] = 0xFF & b[i];
		}		
		// tInt1 holds the top two bytes and tInt2 the low four; the 0xFFFFFFFFL mask keeps a high
		// bit in byte 2 from sign-extending when the int shift turns negative. For bytes 00 11 22
		// 33 44 55, tInt1 is 0x11, tInt2 is 0x22334455 and the result is 73588229205.
		long tInt1 = (long)(bnatid[0] << 8) & 0xFFFFFFFF;
		tInt1 |= bnatid[1];
		long tInt2 = (bnatid[2] << 24) & 0xFFFFFFFFL;
		tInt2 |= (bnatid[3] << 16);
		tInt2 |= (bnatid[4] << 8);
		tInt2 |= bnatid[5];
		// Shifting tInt1 up 32 bits puts the top two bytes in bits 32 to 47 before the low word is
		// ORed in.
		long natid = (tInt1 << 32) & 0xFFFFFFFFFFFFFFFFL;
		natid |= tInt2;
		return Long.toString(natid);
	}
	
	/**
	 * Same 48-bit conversion as getDevID, but from a colon-separated hex MAC string: the colons
	 * are dropped, the hex becomes bytes and the first six are used, so the string must hold at
	 * least six bytes. For example 00:11:22:33:44:55 gives 73588229205.
	 */
	public static String getDevIDByMac(String strMac)
	{
		String[] strMacB = cmsUtils.split(strMac, ":");
		String strTemp = "";
		int iLen = strMacB.length;
		for (int i = 0; i < iLen; i ++ )
		{
			// Joining the pieces gives plain hex such as 001122334455 for hexStringToBytes.
			strTemp += strMacB[i];
		}
		
		int[] bnatid = new int[6];
		byte[]  b = cmsUtils.hexStringToBytes(strTemp);
		for (int i = 0; i < 6; i++) {
			bnatid[i] = 0xFF & b[i];
		}		
		long tInt1 = (long)(bnatid[0] << 8) & 0xFFFFFFFF;
		tInt1 |= bnatid[1];
		long tInt2 = (bnatid[2] << 24) & 0xFFFFFFFFL;
		tInt2 |= (bnatid[3] << 16);
		tInt2 |= (bnatid[4] << 8);
		tInt2 |= bnatid[5];
		long natid = (tInt1 << 32) & 0xFFFFFFFFFFFFFFFFL;
		natid |= tInt2;
		
		String ret = Long.toString(natid);
		Log.d("cmsMenu", "mac is " + strMac + ", natid="+ret);
		return ret;
	}
	
	/**
	 * Turns a device info block into multi-line text of labelled fields. It returns null for a
	 * null block or one shorter than 122 bytes, the end of the last field read, the 16-byte
	 * settings-file name at 106. Text fields are fixed-width and trimmed; each four-byte number is
	 * copied in reverse order into intV before ByteArrayToint reads it.
	 */
	public static String getVerInfo(Context c, byte[]  bParams)
	{
		String strT = null;
		if (bParams == null) return strT;
		if (bParams.length < 122) return strT;
		
		byte[] intV = new byte[4];		
		// Bytes 0-15 are the model text and 16-31 the board text.
		String dstM = new String(bParams,0,16);
		strT = c.getResources().getString(cmsUtils.getRes(c, "cms_dvr_model", "string")) + dstM.trim() + "\n";
			
		//硬件型号
		dstM = new String(bParams,16,16);
		strT += c.getResources().getString(cmsUtils.getRes(c, "cms_board_model", "string")) + dstM.trim() + "\n";
			 		
		//软件版本
		int i;
		for (i = 32; i < 36; i++) {
			intV[3-(i-32)] = bParams[i];
		}
		// The version number is shown divided by 1000 as a float, so 1234 prints as 1.234.
		strT += c.getResources().getString(cmsUtils.getRes(c, "cms_sys_version", "string")) + Float.toString((float)cmsUtils.ByteArrayToint(intV)/1000) + "\n";

		//生成日期
		for (i = 36; i < 40; i++) {
			intV[3-(i-36)] = bParams[i];
		}
		int ibuildDate = cmsUtils.ByteArrayToint(intV);
		// The build date is bit-packed: bits 26-31 are added to a base year of 1984, bits 22-25
		// are the month and bits 17-21 the day; the low 17 bits are not shown.
		int iY = 1984+((ibuildDate>>26)&0x3F);
		int iM = ((ibuildDate>>22)&0xF);
		int iD = ((ibuildDate>>17)&0x1F);	
		strT +=  c.getResources().getString(cmsUtils.getRes(c, "cms_build_date", "string"))+Integer.toString(iY) + "-" + Integer.toString(iM) + "-" + Integer.toString(iD) + "\n";

		//设置文件版本
		for (i = 40; i < 44; i++) {
			intV[3-(i-40)] = bParams[i];
		}
		// The settings-file line joins the number from bytes 40-43 with the name text from bytes
		// 106-121.
		strT += c.getResources().getString(cmsUtils.getRes(c, "cms_set_file", "string")) + Integer.toString(cmsUtils.ByteArrayToint(intV)) + " " + new String(bParams,106,16).trim() + "\n";
		
		//menu版本
		for (i = 44; i < 48; i++) {
			intV[3-(i-44)] = bParams[i];
		}
		// The menu version is shown in hex without leading zeros.
		String strMenu = Integer.toHexString(cmsUtils.ByteArrayToint(intV));
		strT += c.getResources().getString(cmsUtils.getRes(c, "cms_menu_version", "string")) + strMenu + "\n";

		//视频ch
		for (i = 48; i < 52; i++) {
			intV[3-(i-48)] = bParams[i];
		}
		cmsUtils.ByteArrayToint(intV);
		strT += c.getResources().getString(cmsUtils.getRes(c, "cms_video_ch", "string")) + Integer.toString(cmsUtils.ByteArrayToint(intV)) + "\n";

		//音频ch
		for (i = 52; i < 56; i++) {
			intV[3-(i-52)] = bParams[i];
		}
		strT += c.getResources().getString(cmsUtils.getRes(c, "cms_audeo_ch", "string")) + Integer.toString(cmsUtils.ByteArrayToint(intV)) + "\n";

		//报警输入1
		for (i = 56; i < 60; i++) {
			intV[3-(i-56)] = bParams[i];
		}
		strT += c.getResources().getString(cmsUtils.getRes(c, "cms_alarm_in1", "string")) + Integer.toString(cmsUtils.ByteArrayToint(intV)) + "\n";
		
		//报警输出1
		for (i = 60; i < 64; i++) {
			intV[3-(i-60)] = bParams[i];
		}
		strT += c.getResources().getString(cmsUtils.getRes(c, "cms_alarm_out1", "string")) + Integer.toString(cmsUtils.ByteArrayToint(intV)) + "\n";

		//IP
		for (i = 64; i < 68; i++) {
			// Unlike the numeric fields, the four IP bytes are copied in their stored order, since
			// getByAddress takes them most significant first.
			intV[i-64] = bParams[i];
		}
		String strIp = null;
		try {
			strIp = InetAddress.getByAddress(intV).toString();
			// InetAddress.toString gives host name, slash, address; with no host name the text
			// starts with the slash, which is cut off here.
			if (strIp.substring(0, 1).equals("/")) {
				strIp = strIp.substring(1);
			}
		} catch (UnknownHostException e) {			
			e.printStackTrace();
		}
		strT += c.getResources().getString(cmsUtils.getRes(c, "cms_ip_addr", "string")) + strIp + "\n";
		
		//mac
		String strMAC = "";
		int[] bnatid = new int[6];		
		for (i = 68; i < 74; i++) {
			bnatid[i-68] = 0xFF & bParams[i];
			// Each MAC byte is masked to 0-255 and padded to two hex digits, so 0x0A prints as 0a;
			// the trailing colon is cut after the loop.
			String sTemp = Integer.toHexString(bParams[i]&0xFF);
			if (sTemp.length() == 1) {
				sTemp = "0" + sTemp;
			}
			strMAC += sTemp + ":";			
		}		
		strMAC = strMAC.substring(0, strMAC.lastIndexOf(":"));
		strT += c.getResources().getString(cmsUtils.getRes(c, "cms_mac_addr", "string")) + strMAC + "\n";

		//natid
		long tInt1 = (long)(bnatid[0] << 8) & 0xFFFFFFFF;
		tInt1 |= bnatid[1];
		long tInt2 = (bnatid[2] << 24) & 0xFFFFFFFFL;
		tInt2 |= (bnatid[3] << 16);
		tInt2 |= (bnatid[4] << 8);
		tInt2 |= bnatid[5];
		long natid = (tInt1 << 32) & 0xFFFFFFFFFFFFFFFFL;
		natid |= tInt2;
		
		strT += c.getResources().getString(cmsUtils.getRes(c, "cms_dev_id", "string")) + Long.toString(natid) + "\n";
		
		//序列号
		strT += c.getResources().getString(cmsUtils.getRes(c, "cms_serial_num", "string")) + new String(bParams, 74, 32).trim();
		
		return strT;
	}
	
	/**
	 * Shows the infrared dialog for a read reply and writes it back as 75/41. Byte 4 packs two
	 * settings as the sum of an in/out part of 0 or 3 and a mode of 0, 1 or 2, so values 0-2
	 * belong to the in setting and 3-5 to the out setting.
	 */
	public static void setInfraredParam(final Context c, final BaiduCam cmsRtmpCtrl,
			 final cmsCmdStruct cmsData, final String strDevID)
	{
		if (cmsData == null) return; 

		//生成对话框
		LayoutInflater factory = LayoutInflater.from(c);
		View textEntryView = factory.inflate(cmsUtils.getRes(c, "cms_nor_win", "layout"),null);	
		LinearLayout layout_main = (LinearLayout)textEntryView.findViewById(cmsUtils.getRes(c, "layout_main_win", "id"));	
					
		TextView tvInoutTip = new TextView(c);
		tvInoutTip.setText(cmsUtils.getRes(c, "tip_inout_mode_title", "string"));
		tvInoutTip.setPadding(10, 5, 5, 5);
		
		final RadioGroup rdgInout = new RadioGroup(c);
		final RadioButton rbIn = new RadioButton(c);
		final RadioButton rbOut = new RadioButton(c);
		rbIn.setPadding(rbIn.getPaddingLeft(), rbIn.getPaddingTop(), 50, rbIn.getPaddingBottom());
		rbIn.setText(cmsUtils.getRes(c, "tip_in_mode_title", "string"));
		rbOut.setText(cmsUtils.getRes(c, "tip_out_mode_title", "string"));
		// Any value below 3 selects the in button, so 4 selects out.
		if (cmsData.bParams[4] < 3)
		{
			rbIn.setChecked(true);
		}	
		else
		{
			rbOut.setChecked(true);
		}
		
		// These listeners uncheck the sibling whenever one button is checked, so only one of the
		// two stays selected.
		rbIn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked) {
					rbOut.setChecked(false);
				}
			}
		});
		
		rbOut.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked) {
					rbIn.setChecked(false);
				}
			}
		});
			
		rdgInout.setOrientation(RadioGroup.HORIZONTAL);
		rdgInout.addView(rbIn);
		rdgInout.addView(rbOut);
		
		layout_main.addView(tvInoutTip);
		layout_main.addView(rdgInout);
		
		TextView tvModeTip = new TextView(c);
		tvModeTip.setPadding(10, 5, 5, 5);
		tvModeTip.setText(cmsUtils.getRes(c, "tip_Infrared_mode_title", "string"));
		RadioGroup rdg = new RadioGroup(c);
		final RadioButton rbAuto = new RadioButton(c);
		final RadioButton rbClose = new RadioButton(c);
		final RadioButton rbOpenLight = new RadioButton(c);	
		
		rbAuto.setText(cmsUtils.getRes(c, "dev_set_infrared_auto", "string"));
		rbClose.setText(cmsUtils.getRes(c, "dev_set_infrared_close", "string"));
		rbOpenLight.setText(cmsUtils.getRes(c, "dev_set_infrared_open", "string"));
		
		// The mode is the remainder by 3: 4 gives 1, the close button, and 5 gives 2, the light-on
		// button.
		switch (cmsData.bParams[4]%3) {
			case 0:
				rbAuto.setChecked(true);
				break;
			case 1:
				rbClose.setChecked(true);
				break;
			case 2:
				rbOpenLight.setChecked(true);
				break;
			default:				
				break;
		}	
		
		rdg.addView(rbAuto);
		rdg.addView(rbClose);
		rdg.addView(rbOpenLight);
		
		layout_main.addView(tvModeTip);
		layout_main.addView(rdg);
		
		rbAuto.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked) {
						rbClose.setChecked(false);
						rbOpenLight.setChecked(false);
					} 
				}
			});
		
		rbClose.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked) {
						rbAuto.setChecked(false);
						rbOpenLight.setChecked(false);
					} 
				}
			});
		
		rbOpenLight.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked) {
						rbClose.setChecked(false);
						rbAuto.setChecked(false);
					} 
				}
			});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(cmsUtils.getRes(c, "dev_set_infrared", "string"));
		
		//添加view
		builder.setView(textEntryView);
		
		builder.setPositiveButton(cmsUtils.getRes(c, "btn_cam_ok", "string"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cmsData.cmsMainCmd = 75;
				cmsData.cmsSubCmd = 41;
				
				byte bIrIO = (byte) (rbIn.isChecked() ? 0x0 : 0x3);			
				byte bWorkMode = (byte) (rbAuto.isChecked() ? 0x0 : rbClose.isChecked() ? 0x1 : rbOpenLight.isChecked() ? 0x2 : 0x3);
				
				// Re-packs byte 4 as in/out part plus mode; out with light on gives 3 + 2 = 5.
				// Every other byte of the read reply is sent back as read.
				cmsData.bParams[4] = (byte) (bIrIO + bWorkMode);
				setDevParam(c, cmsRtmpCtrl, cmsData, strDevID, null);
			}});
	
		builder.setNegativeButton(cmsUtils.getRes(c, "btn_cam_back", "string"), null);
		
		AlertDialog dlg = builder.create();
		dlg.show();
	}
	
	/**
	 * Success is judged only by the reply text being non-null and free of "error"; a failed send
	 * counts as a failed reply. The toast appears only while m_cmsConnDlg is still set, so the
	 * result is dropped if that dialog was already cleared.
	 */
	public static int rebootDev(final Context c, final BaiduCam bdCmdCh, String strDevID)
	{
		// Bound to the thread that called rebootDev, so the toast shows there even when the
		// command callback arrives on another thread.
		final Handler h = new Handler(){
			public void handleMessage(Message msg) {   
				if (m_cmsConnDlg != null) {
					m_cmsConnDlg.dismiss();
					m_cmsConnDlg = null;
					String strErrTip  = (String)msg.obj;
					Toast.makeText(c, strErrTip, Toast.LENGTH_SHORT).show();
				}
		     }
		};
		
		// Command 65/1 goes out with the struct's default parameters.
		cmsCmdStruct cmsData = new cmsCmdStruct();
		cmsData.cmsMainCmd = 65;  
		cmsData.cmsSubCmd = 1;
		
		OnCommandResultListener msgDevRet = new OnCommandResultListener() {		
			public void onCommandCallback(int resStatus, String userData, String errorInfo) {	
				
				// Any non-null reply without "error" yields the wait text whether or not the JSON
				// parse below succeeds, since a parse exception is only logged.
				cmsCmdStruct cmsData = new cmsCmdStruct();
				String strErrTip  = "";
				if ((userData != null) && (userData.indexOf("error") < 0)) {
					try {
						JSONObject cmsuserData;						
							cmsuserData = new JSONObject(userData);
							cmsData.cmsMainCmd = (byte)cmsuserData.getInt("main_cmd");
							cmsData.cmsSubCmd = (byte)cmsuserData.getInt("sub_cmd");							
							cmsData.bParams = cmsUtils.hexStringToBytes(cmsuserData.getString("params"));
						} catch (Exception e) {						
							e.printStackTrace();
						}								
					strErrTip = c.getString(cmsUtils.getRes(c, "dev_reboot_wait", "string"));
				}
				else {
					strErrTip = c.getString(cmsUtils.getRes(c, "tip_dev_conn_err", "string"));
				}
				Message msg = new Message();
				msg.obj = strErrTip;
				h.sendMessage(msg);
			}
		};
		
		// The progress dialog is shown before the send so that the handler, which acts only while
		// m_cmsConnDlg is set, finds it when the result arrives.
		showConnTip(c);
		int ret = sendCmdViaRtmp(bdCmdCh, cmsData, strDevID, msgDevRet);	
		if (ret != 0) {
			msgDevRet.onCommandCallback(ret, null, null);
		}
		return ret;
	}
	
	/**
	 * Byte 2 of the 74/43 reply is the direction: 0 normal, 1 turned 180 degrees; any other value
	 * leaves both buttons unchecked. A changed choice is confirmed and written to byte 2 alone.
	 */
	private static void setVideoDir(final Context c, final BaiduCam cmsRtmpCtrl,
			 final cmsCmdStruct cmsData, final String strDevID)
	{
		if (cmsData == null) return; 

		LayoutInflater factory = LayoutInflater.from(c);
		View textEntryView = factory.inflate(cmsUtils.getRes(c, "cms_nor_win", "layout"),null);
		LinearLayout layout_main = (LinearLayout)textEntryView.findViewById(cmsUtils.getRes(c, "layout_main_win", "id"));			
	
		String strText = c.getResources().getString(cmsUtils.getRes(c, "dev_video_dir", "string")) + "：";

		TextView tvTip = new TextView(c);
		tvTip.setText(strText);
		tvTip.setPadding(10, 5, 5, 5);
		tvTip.setTextSize(18);
		
		final RadioButton rbNor = new RadioButton(c);
		final RadioButton rbNor180 = new RadioButton(c);
		rbNor.setText(cmsUtils.getRes(c, "dev_video_dir_nor", "string"));
		rbNor180.setText(cmsUtils.getRes(c, "dev_video_dir_180", "string"));
		rbNor.setChecked(cmsData.bParams[2]==0x0?true:false);
		rbNor180.setChecked(cmsData.bParams[2]==0x1?true:false);
		// Each listener sets the other button to the opposite state; the echo from that call sets
		// this button to the state it already has, which raises no further change event, so the
		// pair settles after one round.
		rbNor.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	        {
	        	rbNor180.setChecked(!isChecked);
	        }
	    });
	    
		rbNor180.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	        {
	        	rbNor.setChecked(!isChecked);
	        }
	    });
		
		LinearLayout _layout = new LinearLayout(c);
		_layout.setPadding(20, 20, 10, 20);
		_layout.setOrientation(LinearLayout.HORIZONTAL);
		_layout.addView(tvTip);
		_layout.addView(rbNor);
		_layout.addView(rbNor180);
		
		layout_main.addView(_layout);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(cmsUtils.getRes(c, "dev_video_dir_set", "string"));//视频方向
		
		//添加view
		builder.setView(textEntryView);
		
		// VideoDirListener gets the read struct and the normal-direction button to build the
		// write.
		builder.setPositiveButton(cmsUtils.getRes(c, "btn_cam_ok", "string"), new VideoDirListener(cmsData, rbNor, c, cmsRtmpCtrl, strDevID));
	
		builder.setNegativeButton(cmsUtils.getRes(c, "btn_cam_back", "string"), null);
		builder.create().show();		
	}	
	
	/**
	 * Marks the pending 74/43 reply for the direction dialog: whatActionNext reads
	 * m_iSensConfIndex only when the reply arrives, so it must be set before the request, and a
	 * getRecOnOff call made before that reply would send it to the recording dialog instead.
	 */
	private static void getVideoDir(Context c, BaiduCam cmsRtmpCtrl,
			String strDevID)
	{
		cmsCmdStruct cmsData = new cmsCmdStruct();
		cmsData.cmsMainCmd = 74;  
		cmsData.cmsSubCmd = 43;   
		m_iSensConfIndex = 2;
		getDevParam(c, cmsRtmpCtrl, cmsData, strDevID, null);
	}
	
	/**
	 * Shows the stream-limit dialog for a 74/49 reply; bytes 0-3 hold the current limit, shown in
	 * kb.
	 */
	private static void setLimitStream(final Context c, final BaiduCam cmsRtmpCtrl,
			final cmsCmdStruct cmsData, final String strDevID)
	{
		if (cmsData == null) return; 

		LayoutInflater factory = LayoutInflater.from(c);
		View textEntryView = factory.inflate(cmsUtils.getRes(c, "cms_nor_win", "layout"),null);
		LinearLayout layout_main = (LinearLayout)textEntryView.findViewById(cmsUtils.getRes(c, "layout_main_win", "id"));				
		String strText = c.getResources().getString(cmsUtils.getRes(c, "dev_limit_stream", "string")) + "：";

		TextView tvTip = new TextView(c);
		tvTip.setText(strText);
		tvTip.setPadding(10, 5, 5, 5);
		tvTip.setTextSize(18);
		
		final int iLimitStream = cmsUtils.ByteArrayToint(cmsData.bParams, 0);
		final EditText etLimitStream = new EditText(c);
		etLimitStream.setTextSize(20.0f);
		etLimitStream.setInputType(InputType.TYPE_CLASS_NUMBER);
		etLimitStream.setText(Integer.toString(iLimitStream));
		
		final String strTip = c.getString(cmsUtils.getRes(c, "dev_limit_stream_tip", "string"));		

		TextView tvTip1 = new TextView(c);
		tvTip1.setText("kb");
		tvTip1.setPadding(10, 5, 5, 5);
		tvTip1.setTextSize(15);

		LinearLayout _layout = new LinearLayout(c);
		_layout.setPadding(20, 20, 10, 20);
		_layout.setOrientation(LinearLayout.HORIZONTAL);
		_layout.addView (tvTip);
		_layout.addView(etLimitStream);
		_layout.addView(tvTip1);
		
		layout_main.addView(_layout);
		
		TextView tvTip2 = new TextView(c);
		tvTip2.setText(strTip);
		tvTip2.setPadding(10, 5, 5, 20);
		tvTip2.setTextSize(15);
		layout_main.addView(tvTip2);

		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(cmsUtils.getRes(c, "dev_limit_stream", "string"));
		
		//添加view
		builder.setView(textEntryView);
		
		builder.setPositiveButton(cmsUtils.getRes(c, "btn_cam_ok", "string"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Text that is not a number becomes 0, which falls below the range and shows the
				// tip.
				int iNewValue = cmsUtils.toint(etLimitStream.getText().toString(), 0);
				
				// Only a changed value is checked and sent; the accepted range is 50 to 2000
				// inclusive, so 2000 is written while 49 or 2001 only shows the tip.
				if (iLimitStream != iNewValue) {
					if ((iNewValue < 50) || (iNewValue > 2000)) {
						Toast.makeText(c, strTip, Toast.LENGTH_SHORT).show();
					}
				  else {
					  	cmsData.cmsMainCmd = 75;
						cmsData.cmsSubCmd = 49;
						// htonl gives the bytes of the new value, copied over the start of the
						// read buffer; the remaining bytes go back as read, under 75/49.
						byte[] bValue = cmsUtils.htonl(iNewValue);									
						System.arraycopy(bValue, 0, cmsData.bParams, 0, bValue.length);
						setDevParam(c, cmsRtmpCtrl, cmsData, strDevID, null);
					 }
					}
			}});
	
		builder.setNegativeButton(cmsUtils.getRes(c, "btn_cam_back", "string"), null);
		builder.create().show();		
	}	
	
	/**
	 * whatActionNext opens setLimitStream from the 74/49 reply.
	 */
	private static void getLimitStream(Context c, BaiduCam cmsRtmpCtrl, String strDevID)
	{
		cmsCmdStruct cmsData = new cmsCmdStruct();
		cmsData.cmsMainCmd = 74;  
		cmsData.cmsSubCmd = 49;   
		getDevParam(c, cmsRtmpCtrl, cmsData, strDevID, null);
	}
	
	/**
	 * Dialog form of the codec write for a codec read struct: byte 13 is the audio flag, bytes 8-9
	 * an override stream value and 10-11 the stream value, the override winning when positive. The
	 * write keeps the read's sub code and sends main code 75.
	 */
	public static void setCodecParams(final Context c, final BaiduCam cmsRtmpCtrl, 
			final cmsCmdStruct cmd_get, final String strDevID) {		
		if (cmd_get.bParams == null) return; 

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(c);
			LayoutInflater factory = LayoutInflater.from(c);
			View textEntryView = factory.inflate(cmsUtils.getRes(c, "cms_nor_win", "layout"),null);
			LinearLayout layout_main = (LinearLayout)textEntryView.findViewById(cmsUtils.getRes(c, "layout_main_win", "id"));			
							
			final CheckBox ckAudioOn = new CheckBox(c);						
			ckAudioOn.setText(cmsUtils.getRes(c, "cms_codec_audio_close", "string"));
			// Audio is checked only when byte 13 is exactly 1.
			ckAudioOn.setChecked(cmd_get.bParams[13]==1);
			ckAudioOn.setTextSize(20.0f);
			ckAudioOn.setGravity(Gravity.CENTER_VERTICAL);
			layout_main.addView(ckAudioOn);
						
			cmsUtils.decodeShort(cmd_get.bParams, 6);
			short iStream_default = cmsUtils.decodeShort(cmd_get.bParams, 8);
			short iStream = cmsUtils.decodeShort(cmd_get.bParams, 10);
			TextView tvTip = new TextView(c);			
			tvTip.setText(cmsUtils.getRes(c, "dev_set_stream_tip", "string"));
			tvTip.setTextSize(20.0f);			
			final EditText etStream = new EditText(c);
			etStream.setTextSize(20.0f);
			// A positive value at 8-9 is shown instead of the one at 10-11, as getStreamValue
			// does.
			if (iStream_default>0) {
				iStream = iStream_default;
			}
			etStream.setText(Short.toString(iStream));
			
			View vD = new View(c);
			vD.setBackgroundColor(Color.GRAY);
			LinearLayout.LayoutParams layout_p = new LinearLayout.LayoutParams(2,30);
			layout_p.gravity = Gravity.CENTER_VERTICAL;
			layout_p.setMargins(20, 0, 5, 0);
			vD.setLayoutParams(layout_p);
			
			Button btnDefault = new Button(c, null, android.R.attr.buttonBarButtonStyle);
			btnDefault.setText(cmsUtils.getRes(c, "btn_default_value", "string"));
			btnDefault.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// The default button only refills the field with 400; nothing is sent until
					// OK.
					etStream.setText("400");
				}
			});
			
			LinearLayout layout = new LinearLayout(c);						
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.addView(tvTip);
			layout.addView(etStream);
			layout.addView(vD);
			layout.addView(btnDefault);
			layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			layout.setPadding(10, 10, 10, 10);
			
			layout_main.addView(layout);
			
			Button btnLimitStream = new Button(c, null, android.R.attr.buttonBarButtonStyle);
			btnLimitStream.setText(cmsUtils.getRes(c, "dev_limit_stream", "string"));
			btnLimitStream.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// This button and the direction button start separate reads whose replies open
					// their own dialogs over this one.
					getLimitStream(c, cmsRtmpCtrl, strDevID);
				}
			});
			
			View v = new View(c);
			v.setBackgroundColor(Color.GRAY);
			LinearLayout.LayoutParams layout_p1 = new LinearLayout.LayoutParams(2,30);
			layout_p1.gravity = Gravity.CENTER_VERTICAL;
			layout_p1.setMargins(20, 0, 20, 0);
			v.setLayoutParams(layout_p1);
			
			Button btnVideoDir = new Button(c, null, android.R.attr.buttonBarButtonStyle);
			btnVideoDir.setText(cmsUtils.getRes(c, "dev_video_dir_set", "string"));
			btnVideoDir.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					getVideoDir(c, cmsRtmpCtrl, strDevID);
				}
			});
			
			LinearLayout layout1 = new LinearLayout(c);						
			layout1.setPadding(10, 10, 10, 20);
			layout1.addView(btnLimitStream);
			layout1.addView(v);
			layout1.addView(btnVideoDir);
			
			layout_main.addView(layout1);
			
			builder.setTitle(cmsUtils.getRes(c, "dev_set_codec", "string"));
			
			//添加view
			builder.setView(textEntryView);
			
			builder.setPositiveButton(cmsUtils.getRes(c, "btn_cam_ok", "string"), new DialogInterface.OnClickListener() {                 
		        public void onClick(DialogInterface dialog, int whichButton) {      	
		        	
		        	String strStream = etStream.getText().toString();
		        	// Empty or non-numeric text shows an input-error toast and sends nothing; the
		        	// dialog closes either way.
		        	if ((strStream.isEmpty()) || (cmsUtils.isNumeric(strStream) == false)) {
		        		Toast.makeText(c, c.getResources().getString(cmsUtils.getRes(c, "tip_enter_err", "string")), Toast.LENGTH_SHORT).show();
		        	}
		        	else {		        		
		        		int iStream = cmsUtils.toint(strStream, 0);
		        		// The stream value must be 50 to 500 inclusive.
		        		if ((iStream < 50) || (iStream > 500)) {
		        			Toast.makeText(c, c.getResources().getString(cmsUtils.getRes(c, "tip_stream_err", "string")), Toast.LENGTH_SHORT).show();
		        		}
		        		else {
		        			cmd_get.bParams[13] = (byte) (ckAudioOn.isChecked() ? 1: 0);
		        			// Clearing bytes 8-9 removes the override, so the typed value is the
		        			// one getStreamValue will report afterwards. The value goes high byte
		        			// first: 400 is 0x0190, so byte 10 becomes 0x01 and byte 11 0x90.
		        			cmd_get.bParams[8] = 0;
		        			cmd_get.bParams[9] = 0;
		        			cmd_get.bParams[10] = (byte) ((iStream >> 8) & 0xFF);
		        			cmd_get.bParams[11] = (byte) (iStream & 0xFF);
		        			cmd_get.cmsMainCmd = 75;
		        			setDevParam(c, cmsRtmpCtrl, cmd_get, strDevID, null);
		        		}
		        	}
		        }    
		    });   
			
			builder.setNegativeButton(cmsUtils.getRes(c, "btn_cam_back", "string"), null);
			builder.setCancelable(false);
			builder.create().show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(c, c.getResources().getString(cmsUtils.getRes(c, "tip_net_error", "string")), Toast.LENGTH_SHORT).show();
           }				
		}

	/**
	 * Shows the status LED dialog for a read struct; the box starts checked when byte 1 is 0.
	 */
	public static void setStatusLedParams(final Context c, final BaiduCam cmsRtmpCtrl, 
			final cmsCmdStruct cmd_get, final String strDevID) {		
		if (cmd_get.bParams == null) return; 

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(c);
			LayoutInflater factory = LayoutInflater.from(c);
			View textEntryView = factory.inflate(cmsUtils.getRes(c, "cms_nor_win", "layout"),null);
			LinearLayout layout_main = (LinearLayout)textEntryView.findViewById(cmsUtils.getRes(c, "layout_main_win", "id"));			
							
			final CheckBox ckLedOn = new CheckBox(c);						
			ckLedOn.setText(cmsUtils.getRes(c, "dev_param_ad_led_on", "string"));
			ckLedOn.setChecked(cmd_get.bParams[1]==0);
			ckLedOn.setTextSize(20.0f);
			ckLedOn.setGravity(Gravity.CENTER_VERTICAL);
			layout_main.addView(ckLedOn);
				
			builder.setTitle(cmsUtils.getRes(c, "dev_param_ad_led_set", "string"));
			
			//添加view
			builder.setView(textEntryView);
			
			builder.setPositiveButton(cmsUtils.getRes(c, "btn_cam_ok", "string"), new DialogInterface.OnClickListener() {                 
		        public void onClick(DialogInterface dialog, int whichButton) {      	
		        	// On OK the whole buffer is overwritten with 0xFF and only byte 1 is set, 0
		        	// for on and 1 for off, so no other read value is sent back; the read's sub
		        	// code is kept.
		        	byte bNull = (byte)0xFF;
		        	for (int i = 0; i < cmd_get.bParams.length; i++) {
		        		cmd_get.bParams[i] = bNull;
		        	}
		        	
		        	cmd_get.bParams[1] = (byte) (ckLedOn.isChecked() ? 0:1);
		        	cmd_get.cmsMainCmd = 75;
		        	setDevParam(c, cmsRtmpCtrl, cmd_get, strDevID, null);
		        }    
		    });   
			
			builder.setNegativeButton(cmsUtils.getRes(c, "btn_cam_back", "string"), null);
			builder.setCancelable(false);
			builder.create().show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(c, c.getResources().getString(cmsUtils.getRes(c, "tip_net_error", "string")), Toast.LENGTH_SHORT).show();
           }				
		}
	
	/**
	 * Sends 75/47 with {2, 0xFF, 0xFF, 0xFF}. what becomes 0 only after the reply parses. A failed
	 * send, a non-zero status, an "error" reply or a parse failure leaves -1, which shows the
	 * connection-error text.
	 */
	private static void setDevUpdate(final Context c, final BaiduCam cmsRtmpCtrl, final String strDevID)
	{
		final Handler h = new Handler(){
			public void handleMessage(Message msg) {   
				if (m_cmsConnDlg != null) {
					m_cmsConnDlg.dismiss();
					m_cmsConnDlg = null;
				}
				
				// The result is shown in a dialog rather than a toast, after the progress dialog
				// is closed.
				int iTipID = ((msg.what == 0) ? cmsUtils.getRes(c, "dev_ver_update_wait", "string") : cmsUtils.getRes(c, "tip_dev_conn_err", "string"));		
				new AlertDialog.Builder(c).setTitle(cmsUtils.getRes(c, "dev_ver_update", "string")).setMessage(c.getResources().getString(iTipID)).show();
		     }
		};
		
		cmsCmdStruct cmsData = new cmsCmdStruct();
		cmsData.cmsMainCmd = 75;  
		cmsData.cmsSubCmd = 47;
		byte bUp = 0x2;
		byte bDef = (byte)0xFF;
		// The four parameter bytes are built here in place of the struct's default buffer.
		cmsData.bParams = new byte[]{bUp, bDef, bDef, bDef};
		OnCommandResultListener msgDevRet = new OnCommandResultListener() {		
			public void onCommandCallback(int resStatus, String userData, String errorInfo) {	
				Message msg = new Message();
				msg.what = -1;
				if (resStatus != 0) {
					h.sendMessage(msg);
					return;
				}
				cmsCmdStruct cmsData = new cmsCmdStruct();
				if (userData.indexOf("error") < 0) {
					try {
						JSONObject cmsuserData;						
						cmsuserData = new JSONObject(userData);
						cmsData.cmsMainCmd = (byte)cmsuserData.getInt("main_cmd");
						cmsData.cmsSubCmd = (byte)cmsuserData.getInt("sub_cmd");							
						cmsData.bParams = cmsUtils.hexStringToBytes(cmsuserData.getString("params"));
						
						msg.what = 0;
						msg.obj = cmsData;
					} catch (Exception e) {						
						e.printStackTrace();
					}
				}
				
				h.sendMessage(msg);
			}
		};
		
		showConnTip(c);
		int ret = sendCmdViaRtmp(cmsRtmpCtrl, cmsData, strDevID, msgDevRet);	
		if (ret != 0) {
			msgDevRet.onCommandCallback(ret, null, null);
		}
	}	
	
	/**
	 * Handles the 74/47 reply: byte 0 equal to 1 offers the update, any other value shows the
	 * no-update message.
	 */
	private static void getDevUpdate(final Context c, final BaiduCam cmsRtmpCtrl, final cmsCmdStruct cmsData, final String strDevID)
	{
		if (cmsData.bParams[0] == 1) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(c);
			LayoutInflater factory = LayoutInflater.from(c);
			View textEntryView = factory.inflate(cmsUtils.getRes(c, "cms_nor_win", "layout"),null);
			LinearLayout layout_main = (LinearLayout)textEntryView.findViewById(cmsUtils.getRes(c, "layout_main_win", "id"));
			String strTip = c.getResources().getString(cmsUtils.getRes(c, "dev_ver_update_ask", "string"));		
			String strImport = c.getResources().getString(cmsUtils.getRes(c, "dev_ver_update_import", "string"));	
			SpannableString sp = new SpannableString(strTip);
			// The important phrase is coloured red where it occurs inside the question; if it is
			// absent indexOf gives -1 and no span is set.
			int iS = strTip.indexOf(strImport);
			int iE = iS+strImport.length();
			if (iS >= 0) {
				sp.setSpan(new ForegroundColorSpan(Color.RED), iS, iE, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			
			TextView txtTip = new TextView(c);
			txtTip.setTextSize(20.0f);
			txtTip.setPadding(10, 20, 10, 20);
			txtTip.setText(sp);
			
			layout_main.addView(txtTip);
			
			builder.setTitle(cmsUtils.getRes(c, "dev_ver_update", "string"));
			//添加view
			builder.setView(textEntryView);
			builder.setPositiveButton(cmsUtils.getRes(c, "btn_cam_ok", "string"), new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int which) {
					// Confirming sends the 75/47 write through setDevUpdate, which shows its own
					// progress and result.
					setDevUpdate(c, cmsRtmpCtrl, strDevID);
				} 
			 }); 
			
			builder.setNegativeButton(cmsUtils.getRes(c, "btn_cam_cancel", "string"), null);
			builder.create().show();
		}
		else {
			new AlertDialog.Builder(c).setTitle(cmsUtils.getRes(c, "dev_ver_update", "string")).setMessage(c.getResources().getString(cmsUtils.getRes(c, "dev_ver_update_no", "string"))).
			   setPositiveButton(cmsUtils.getRes(c, "btn_cam_ok", "string"), null).show();			
		}
	}
	
	/**
	 * whatActionNext turns the 74/47 reply into getDevUpdate.
	 */
	public static void getDevUpdateP(Context c, BaiduCam cmsRtmpCtrl, String strDevID)
	{
		cmsCmdStruct cmsData = new cmsCmdStruct();
		cmsData.cmsMainCmd = 74;  
		cmsData.cmsSubCmd = 47;   
		getDevParam(c, cmsRtmpCtrl, cmsData, strDevID, null);
	}
	
	/**
	 * Byte 3 of the 74/43 reply is the recording flag: 0 on, 1 off; other values leave both
	 * buttons unchecked. A changed choice is confirmed; every other byte is sent as 0xFF.
	 */
	private static void setRecOnOff(final Context c, final BaiduCam cmsRtmpCtrl,
			 final cmsCmdStruct cmsData, final String strDevID)
	{
		if (cmsData == null) return; 

		LayoutInflater factory = LayoutInflater.from(c);
		View textEntryView = factory.inflate(cmsUtils.getRes(c, "cms_nor_win", "layout"),null);
		LinearLayout layout_main = (LinearLayout)textEntryView.findViewById(cmsUtils.getRes(c, "layout_main_win", "id"));			
	
		TextView tvTip = new TextView(c);
		// Four spaces act as an empty label before the two buttons.
		tvTip.setText("    ");
		tvTip.setPadding(10, 5, 5, 5);
		tvTip.setTextSize(18);
		
		final RadioButton rbOn = new RadioButton(c);
		final RadioButton rbOff = new RadioButton(c);
		rbOn.setText(cmsUtils.getRes(c, "dev_rec_set_on", "string"));
		rbOff.setText(cmsUtils.getRes(c, "dev_rec_set_off", "string"));
		rbOn.setChecked(cmsData.bParams[3]==0x0?true:false);
		rbOff.setChecked(cmsData.bParams[3]==0x1?true:false);
		rbOn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	        {
	        	rbOff.setChecked(!isChecked);
	        }
	    });
	    
		rbOff.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	        {
	        	rbOn.setChecked(!isChecked);
	        }
	    });
		
		LinearLayout _layout = new LinearLayout(c);
		_layout.setPadding(20, 20, 10, 20);
		_layout.setOrientation(LinearLayout.HORIZONTAL);
		_layout.addView(tvTip);
		_layout.addView(rbOn);
		_layout.addView(rbOff);
		
		layout_main.addView(_layout);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(cmsUtils.getRes(c, "dev_rec_set_onoff", "string"));
		
		//添加view
		builder.setView(textEntryView);
		
		builder.setPositiveButton(cmsUtils.getRes(c, "btn_cam_ok", "string"), new RecordOnOffListener(cmsData, rbOn, c, cmsRtmpCtrl, strDevID));
	
		builder.setNegativeButton(cmsUtils.getRes(c, "btn_cam_back", "string"), null);
		builder.create().show();		
	}	
	
	/**
	 * Shows the device power dialog for a read whose byte 2 is 0 when on. Unlike the direction
	 * dialog, every non-zero value checks the off button, so one button is always checked. A
	 * reboot button sits below, and the OK handler also gets the menu dialog and the camera
	 * handler.
	 */
	private static void setDevOnOff(final Context c, final Handler h_cam, final BaiduCam cmsRtmpCtrl,
			 final cmsCmdStruct cmsData, final String strDevID, final AlertDialog dlgMenu)
	{
		if (cmsData == null) return; 

		LayoutInflater factory = LayoutInflater.from(c);
		View textEntryView = factory.inflate(cmsUtils.getRes(c, "cms_nor_win", "layout"),null);
		LinearLayout layout_main = (LinearLayout)textEntryView.findViewById(cmsUtils.getRes(c, "layout_main_win", "id"));			
	
		String strText = c.getResources().getString(cmsUtils.getRes(c, "dev_on_off", "string")) + "：";

		TextView tvTip = new TextView(c);
		tvTip.setText(strText);
		tvTip.setPadding(10, 5, 5, 5);
		tvTip.setTextSize(18);
		
		final RadioButton rbOn = new RadioButton(c);
		final RadioButton rbOff = new RadioButton(c);
		rbOn.setText(cmsUtils.getRes(c, "dev_dev_set_on", "string"));
		rbOff.setText(cmsUtils.getRes(c, "dev_dev_set_off", "string"));
		rbOn.setChecked(cmsData.bParams[2]==0x0?true:false);
		rbOff.setChecked(cmsData.bParams[2]==0x0?false:true);
		rbOn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	        {
	        	rbOff.setChecked(!isChecked);
	        }
	    });
	    
		rbOff.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	        {
	        	rbOn.setChecked(!isChecked);
	        }
	    });
					
		View v = new View(c);
		v.setBackgroundColor(Color.GRAY);
		LinearLayout.LayoutParams layout_p = new LinearLayout.LayoutParams(2,30);
		layout_p.gravity = Gravity.CENTER_VERTICAL;
		layout_p.setMargins(20, 0, 10, 0);
		v.setLayoutParams(layout_p);
		
		View v1 = new View(c);
		v1.setBackgroundColor(Color.GRAY);
		LinearLayout.LayoutParams layout_p2 = new LinearLayout.LayoutParams(2,30);
		layout_p2.gravity = Gravity.CENTER_VERTICAL;
		layout_p2.setMargins(10, 0, 10, 0);
		v1.setLayoutParams(layout_p2);
		
		// RebootListener handles the reboot apart from the on/off write.
		Button btnRebootDev = new Button(c, null, android.R.attr.buttonBarButtonStyle);
		btnRebootDev.setText(cmsUtils.getRes(c, "dev_reboot", "string"));
		btnRebootDev.setOnClickListener(new RebootListener(c, cmsRtmpCtrl, strDevID));
		
		LinearLayout _layout = new LinearLayout(c);
		_layout.setPadding(20, 20, 10, 20);
		_layout.setOrientation(LinearLayout.HORIZONTAL);
		_layout.addView(tvTip);
		_layout.addView(rbOn);
		_layout.addView(rbOff);
		
		layout_main.addView(_layout);
		
		LinearLayout _layout1 = new LinearLayout(c);
		_layout1.addView(v);
		_layout1.addView(btnRebootDev);
		_layout1.addView(v1);
		
		layout_main.addView(_layout1);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(cmsUtils.getRes(c, "dev_on_off", "string"));
		
		//添加view
		builder.setView(textEntryView);
		
		builder.setPositiveButton(cmsUtils.getRes(c, "btn_cam_ok", "string"), new DevOnOffListener(cmsData, rbOn, c, cmsRtmpCtrl, strDevID, dlgMenu, h_cam));
	
		builder.setNegativeButton(cmsUtils.getRes(c, "btn_cam_back", "string"), null);
		builder.create().show();		
	}	
	
	public static void getRecOnOff(Context c, BaiduCam cmsRtmpCtrl, String strDevID)
	{
		cmsCmdStruct cmsData = new cmsCmdStruct();
		cmsData.cmsMainCmd = 74;  
		cmsData.cmsSubCmd = 43;   
		m_iSensConfIndex = 3;
		getDevParam(c, cmsRtmpCtrl, cmsData, strDevID, null);
	}
	
	/**
	 * Reads the power state through FetchDevInfoTask on a worker thread and opens setDevOnOff from
	 * the result. The handler takes what -1 as an error string in obj and any other what as a
	 * cmsCmdStruct in obj.
	 */
	public static void getDevOnOff(final Context c, final Handler h_cam, final BaiduCam cmsRtmpCtrl, final String strDevID, final AlertDialog dlgMenu)
	{
		final Handler h = new Handler(){
			public void handleMessage(Message msg) {   
				if (m_cmsConnDlg != null) {
					m_cmsConnDlg.dismiss();
					m_cmsConnDlg = null;
				}
				if (msg.what == -1) {
					String strErrTip  = (String)msg.obj;
					Toast.makeText(c, strErrTip, Toast.LENGTH_SHORT).show();
					return;
				}
				cmsCmdStruct cmsData = (cmsCmdStruct)msg.obj;
				// A byte 2 of 0xFF shows the dev_ver_update_err message in place of the dialog.
				if (cmsData.bParams[2] == (byte)0xFF) {
					new AlertDialog.Builder(c).setTitle(cmsUtils.getRes(c, "dev_rec_set", "string")).
						setMessage(c.getResources().getString(cmsUtils.getRes(c, "dev_ver_update_err", "string"))).show();
				}
				else {
					setDevOnOff(c, h_cam, cmsRtmpCtrl, cmsData, strDevID, dlgMenu);				
				}
			}
		};
		
		showConnTip(c);
		
		new Thread(new FetchDevInfoTask(cmsRtmpCtrl, strDevID, c, h)).start();
	}
	
	/**
	 * Routes a parsed read reply to its dialog by the codes the device sent back. Only main code
	 * 74 is handled; sub codes other than 12, 16, 43, 47, 49 and 50, and any other main code, are
	 * dropped without a message.
	 */
	private static void whatActionNext(Context c, BaiduCam cmsRtmpCtrl, cmsCmdStruct cmsData, String strDevID)
	{
		switch (cmsData.cmsMainCmd)
		{
			case 74:
				switch (cmsData.cmsSubCmd){
					case 12:
						setEmailParam(c, cmsRtmpCtrl, cmsData, strDevID);
						break;
					case 16:
						setVmotionParam(c, cmsRtmpCtrl, cmsData, strDevID);
						break;
					case 43:
						// Sub code 43 serves both the direction and recording dialogs, so the
						// static m_iSensConfIndex set by the caller decides: 2 opens the direction
						// dialog, 3 the recording one, and any other value nothing.
						switch(m_iSensConfIndex) {
							case 2:
								setVideoDir(c, cmsRtmpCtrl,  cmsData, strDevID);
								break;
							case 3:
								setRecOnOff(c, cmsRtmpCtrl,  cmsData, strDevID);
								break;
						}			
						break;
					case 47:
						getDevUpdate(c, cmsRtmpCtrl, cmsData, strDevID);
						break;	
					case 49:
						setLimitStream(c, cmsRtmpCtrl,  cmsData, strDevID); //写入限流
						break;
					case 50:
						setEmailPort(c, cmsRtmpCtrl, cmsData, strDevID);
						break;
				}
				break;		
		}
	}
	
	/**
	 * Shows the progress dialog, sends on a worker thread so the connect wait does not block the
	 * caller, and reports through h, which is bound to the calling thread. With h_result, success
	 * forwards what 0 with the parsed struct and failure forwards the failure code with no obj;
	 * without it, success goes to whatActionNext and failure only closes the progress dialog.
	 */
	private static void getDevParam(final Context c, final BaiduCam cmsRtmpCtrl, 
			final cmsCmdStruct cmsData, final String strDevID, final Handler h_result)
	{
		final Handler h = new Handler(){
			public void handleMessage(Message msg) {   
				if (m_cmsConnDlg != null) {
					m_cmsConnDlg.dismiss();
					m_cmsConnDlg = null;
					
				}		
				if (msg.what == 0) {
					cmsCmdStruct cmsData = (cmsCmdStruct)msg.obj;
					if (h_result != null) {
						Message msg_ret = new Message();
						msg_ret.what = 0;
						msg_ret.obj = cmsData;
						h_result.sendMessage(msg_ret);
					}
					else {
						// whatActionNext runs on the handler's thread, so the dialogs it opens are
						// built there.
						whatActionNext(c, cmsRtmpCtrl, cmsData, strDevID);
					}
				}
				else if (h_result != null) {
					Message msg_ret = new Message();
					msg_ret.what = msg.what;
					h_result.sendMessage(msg_ret);
				}
		     }
		};
		
		showConnTip(c);
		
		new Thread(new Runnable() {		
			@Override
			public void run() {
				int ret = sendCmdViaRtmp(cmsRtmpCtrl, cmsData, strDevID, new OnCommandResultListener() {
					public void onCommandCallback(int resStatus, String userData, String errorInfo) {
						Message msg = new Message();
						msg.what = -1;
						// Success needs a zero status, reply text and no "error" in it; anything
						// else leaves what at -1.
						if ((resStatus == 0) && (userData != null) && (userData.indexOf("error") < 0)) {
							try {
								JSONObject cmsuserData = new JSONObject(userData);
								cmsCmdStruct cmsRet = new cmsCmdStruct();
								cmsRet.cmsMainCmd = (byte)cmsuserData.getInt("main_cmd");
								cmsRet.cmsSubCmd = (byte)cmsuserData.getInt("sub_cmd");
								cmsRet.bParams = cmsUtils.hexStringToBytes(cmsuserData.getString("params"));
								msg.what = 0;
								msg.obj = cmsRet;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						h.sendMessage(msg);
					}
				});
				// A failed send does not reach the callback here, so the send code itself,
				// non-zero in this branch, is posted as what.
				if (ret != 0) {
					Message msg = new Message();
					msg.what = ret;
					h.sendMessage(msg);
				}
			}
		}).start();				
	}

	/**
	 * Sends a write and reports the outcome. A failed send, a failure status with no reply text, a
	 * reply containing "error", or one that fails to parse, posts what -1 with an error string. A
	 * parsed reply whose main command is 75 is followed by writeFlashViaRtmp with the local toast
	 * handler, so h_result gets no message on that path. Any other parsed reply posts what 0 with no
	 * obj, to h_result if given and otherwise to the local handler.
	 */
	static void setDevParam(final Context c, final BaiduCam cmsRtmpCtrl, 
			final cmsCmdStruct cmsData, final String strDevID, final Handler h_result)
	{
		final Handler h = new Handler(){
			public void handleMessage(Message msg) {   
				// Starts from the success text so that a what-0 message, which carries no obj,
				// still has text to show.
				String strErrTip  = c.getString(cmsUtils.getRes(c, "tip_savemenu_ok", "string"));
				if (m_cmsConnDlg != null) {
					m_cmsConnDlg.dismiss();
					m_cmsConnDlg = null;
				}
				if (msg.what == 0) {
					strErrTip = c.getString(cmsUtils.getRes(c, "tip_savemenu_ok", "string"));
				}
				else {
					strErrTip  = (String)msg.obj;
				}
				Toast.makeText(c, strErrTip, Toast.LENGTH_SHORT).show();
		     }
		};
		
		OnCommandResultListener msgDevRet = new OnCommandResultListener() {		
			public void onCommandCallback(int resStatus, String userData, String errorInfo) {	
				// A call with status 0 and no reply text is ignored; the direct call below with a
				// failed send code always passes this test.
				if (userData != null || resStatus != 0) {
					cmsCmdStruct cmsData = new cmsCmdStruct();
					Message msg = new Message();
					String strErrTip;
					// A failed send reaches this branch with userData null and reports the
					// connection-error text.
					if (userData == null || userData.indexOf("error") >= 0) {
						strErrTip = c.getString(cmsUtils.getRes(c, "tip_dev_conn_err", "string"));
						msg.what = -1;
						msg.obj = strErrTip;
					}
					else {
						try {
						JSONObject cmsuserData;						
							cmsuserData = new JSONObject(userData);
							cmsData.cmsMainCmd = (byte)cmsuserData.getInt("main_cmd");
							cmsData.cmsSubCmd = (byte)cmsuserData.getInt("sub_cmd");					
							cmsData.bParams = cmsUtils.hexStringToBytes(cmsuserData.getString("params"));							
							// A write reply with main code 75 is not reported yet; the 65/3
							// follow-up posts what 0 to the local handler h when its own reply
							// comes, so the toast appears after that second step.
							if (cmsData.cmsMainCmd == 75) {
								writeFlashViaRtmp(h, cmsRtmpCtrl, strDevID);
								return;
							}
							msg.what = 0;
							
						} catch (Exception e) {	
							strErrTip  = c.getString(cmsUtils.getRes(c, "tip_dev_conn_err", "string"));
							msg.obj = strErrTip;
							msg.what = -1;
							e.printStackTrace();
						}								
					}					
					
					// Apart from the 75 follow-up, each result goes to one handler only: h_result
					// when given, with no toast from this method, otherwise the local toast
					// handler.
					if (h_result != null) {
						h_result.sendMessage(msg);
					}
					else {
						h.sendMessage(msg);
					}
				}
			}
		};
		
		// The send runs on the calling thread, before the progress dialog is shown; when both run
		// on the UI thread the handler's message is handled only after this method returns, so the
		// dialog exists by then for it to dismiss.
		int ret = sendCmdViaRtmp(cmsRtmpCtrl, cmsData, strDevID, msgDevRet);
		showConnTip(c);
		if (ret != 0) {
			msgDevRet.onCommandCallback(ret, null, null);
		}
	}
	
	/**
	 * Bytes 0-1 hold the port as an unsigned big-endian short. It is written back the same way, for
	 * example 587 as 0x02, 0x4B, and only when changed; an empty field keeps it.
	 */
	private static void setEmailPort(final Context c, final BaiduCam cmsRtmpCtrl,
			 final cmsCmdStruct cmsData, final String strDevID)
	{
		if (cmsData == null) return; 

		LayoutInflater factory = LayoutInflater.from(c);
		View textEntryView = factory.inflate(cmsUtils.getRes(c, "cms_nor_win", "layout"),null);
		LinearLayout layout_main = (LinearLayout)textEntryView.findViewById(cmsUtils.getRes(c, "layout_main_win", "id"));							
		String strText = c.getResources().getString(cmsUtils.getRes(c, "cms_net_email_smtp_port_num", "string")) + "：";

		TextView tvTip = new TextView(c);
		tvTip.setText(strText);
		tvTip.setPadding(10, 5, 5, 5);
		tvTip.setTextSize(18);
		
		// Masking with 0xFFFF keeps ports above 32767 positive, so a short of -16384 reads as
		// 49152.
		final int iEmailPort = cmsUtils.decodeShort(cmsData.bParams, 0) & 0xFFFF;
		final EditText etEmailPort = new EditText(c);
		etEmailPort.setTextSize(20.0f);
		etEmailPort.setInputType(InputType.TYPE_CLASS_NUMBER);
		etEmailPort.setText(Integer.toString(iEmailPort));
		
		LinearLayout _layout = new LinearLayout(c);
		_layout.setPadding(20, 20, 10, 20);
		_layout.setOrientation(LinearLayout.HORIZONTAL);
		_layout.addView (tvTip);
		_layout.addView(etEmailPort);
		
		layout_main.addView(_layout);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(cmsUtils.getRes(c, "cms_net_email_smtp_port", "string"));
		
		//添加view
		builder.setView(textEntryView);
		
		builder.setPositiveButton(cmsUtils.getRes(c, "btn_cam_ok", "string"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// An empty or non-numeric field falls back to the current port, so it counts as
				// unchanged and nothing is sent.
				int iNewValue = cmsUtils.toint(etEmailPort.getText().toString(), iEmailPort);
				
				if (iEmailPort != iNewValue) {
					cmsData.cmsMainCmd = 75;
					cmsData.cmsSubCmd = 50;
					byte[] bValue = new byte[2];
					// Only the low 16 bits are written, high byte first: 25 becomes 0x00, 0x19,
					// and 70000 keeps only 0x11, 0x70.
					bValue[1] = (byte) (iNewValue&0x00FF);
					bValue[0] = (byte) ((iNewValue&0xFF00)>>8);
									
					System.arraycopy(bValue, 0, cmsData.bParams, 0, bValue.length);
					setDevParam(c, cmsRtmpCtrl, cmsData, strDevID, null);
				}
			}});
	
		builder.setNegativeButton(cmsUtils.getRes(c, "btn_cam_back", "string"), null);
		builder.create().show();		
	}
	
	/**
	 * Shows the email dialog for a 74/12 reply. The buffer holds fixed-width text fields: sender
	 * 0-31, recipient 32-63, copy 64-95, SMTP server 96-127, user 128-159 and password 160-175; a
	 * buffer of at least 178 bytes also holds the port at 176-177. A null buffer shows nothing.
	 */
	private static void setEmailParam(final Context c, final BaiduCam cmsRtmpCtrl, 
			final cmsCmdStruct cmsData, final String strDevID)
	{
		try {
			final byte[] b = cmsData.bParams;
			if (b != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(c);
				
				LayoutInflater factory = LayoutInflater.from(c);
				final View textEntryView = factory.inflate(cmsUtils.getRes(c, "netemailset", "layout"),null);
				builder.setTitle(cmsUtils.getRes(c, "cms_net_emailset", "string"));
				
				//添加view
				builder.setView(textEntryView);
				
				final EditText tvSmtp = (EditText) textEntryView.findViewById(cmsUtils.getRes(c, "cms_email_smtp", "id"));
				// Each field is read at its full width and trimmed, which also strips trailing
				// zero bytes; the fields are filled in display order, not offset order.
				tvSmtp.setText(new String(b,96,32).trim());
				final EditText tvSend = (EditText) textEntryView.findViewById(cmsUtils.getRes(c, "cms_email_send", "id"));
				tvSend.setText(new String(b,0,32).trim());
				final EditText tvTo = (EditText) textEntryView.findViewById(cmsUtils.getRes(c, "cms_email_to", "id"));
				tvTo.setText(new String(b,32,32).trim());
				final EditText tvCc = (EditText) textEntryView.findViewById(cmsUtils.getRes(c, "cms_email_cc", "id"));
				tvCc.setText(new String(b,64,32).trim());
				final EditText tvUser = (EditText) textEntryView.findViewById(cmsUtils.getRes(c, "cms_username", "id"));
				tvUser.setText(new String(b,128,32).trim());
				final EditText tvPwd = (EditText) textEntryView.findViewById(cmsUtils.getRes(c, "cms_pwd", "id"));
				tvPwd.setText(new String(b,160,16).trim());
				tvPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				tvPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				
				final EditText etMailPort = (EditText) textEntryView.findViewById(cmsUtils.getRes(c, "cms_mail_port", "id"));
				// For a shorter buffer the port row is hidden and no port bytes are written back.
				if (b.length >= 178) {
					etMailPort.setText(Integer.toString(cmsUtils.decodeShort(cmsData.bParams, 176) & 0xFFFF));
				}
				else {
					LinearLayout layout_port = (LinearLayout) textEntryView.findViewById(cmsUtils.getRes(c, "layout_port", "id"));
					layout_port.setVisibility(View.GONE);
					etMailPort.setText("");
				}
			
				final LinearLayout _layout_ad = (LinearLayout) textEntryView.findViewById(cmsUtils.getRes(c, "_layout_ad", "id"));
				final Button btnDefault = (Button) textEntryView.findViewById(cmsUtils.getRes(c, "btnDefault", "id"));
				btnDefault.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						Toast.makeText(c, c.getResources().getString(cmsUtils.getRes(c, "iermu_def_smtp_no", "string")), Toast.LENGTH_SHORT).show();
					}
				});
				final LinearLayout layoutDivider = (LinearLayout) textEntryView.findViewById(cmsUtils.getRes(c, "layout_default", "id")); 
				CheckBox ckAd = (CheckBox) textEntryView.findViewById(cmsUtils.getRes(c, "ck_ad","id"));
				ckAd.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						_layout_ad.setVisibility(isChecked?View.VISIBLE:View.GONE);
						layoutDivider.setVisibility(isChecked?View.VISIBLE:View.GONE);
						// Turning the box on with an SMTP entry shorter than 6 characters shows
						// the no-default tip.
						if (isChecked) {
							String strT = tvSmtp.getText().toString().trim();
							if ((strT == null) || (strT.equals("")) || (strT.length() < 6)) {
								btnDefault.performClick();
							}
						}
					}
				});
				builder.setPositiveButton(cmsUtils.getRes(c, "btn_cam_ok", "string"), new DialogInterface.OnClickListener() {                 
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	String strT = tvSmtp.getText().toString().trim();
						// The same short-SMTP tip shows on OK, but the save goes ahead regardless.
						if ((strT == null) || (strT.equals("")) || (strT.length() < 6)) {
							btnDefault.performClick();
						}						
			        	byte[] bFrom, bTo, bCc, bSmtp, bUser, bPwd;
			        	byte[] bPort = null;
			        	bFrom = tvSend.getText().toString().getBytes();
			        	bTo = tvTo.getText().toString().getBytes();
			        	bCc = tvCc.getText().toString().getBytes();
			        	bSmtp = tvSmtp.getText().toString().getBytes();
			        	bUser = tvUser.getText().toString().getBytes();
			        	bPwd = tvPwd.getText().toString().getBytes();
			        	// The port falls back to the value read when the field is empty or not a
			        	// number, and is written high byte first.
			        	if (b.length >= 178) {
			        		int iNewValue = cmsUtils.toint(etMailPort.getText().toString(), cmsUtils.decodeShort(b, 176) & 0xFFFF);
			        		bPort = new byte[2];
			        		bPort[1] = (byte) (iNewValue&0x00FF);
			        		bPort[0] = (byte) ((iNewValue&0xFF00)>>8);
			        	}
			        	
			        	// A fresh zero-filled buffer of the read length replaces the old one, so
			        	// each field shorter than its width ends in zero bytes and none of the old
			        	// text survives.
			        	cmsData.bParams = new byte[b.length];
			        	int iLen = bFrom.length;
			        	// Each field is cut at its width in bytes; a 40-byte sender keeps its
			        	// first 32 bytes. The read's sub code is kept for the write.
			        	if (iLen > 32) {
			        		iLen = 32;
			        	}
			        	System.arraycopy(bFrom, 0, cmsData.bParams, 0, iLen);
			        	
			        	iLen = bTo.length;
			        	if (iLen > 32) {
			        		iLen = 32;
			        	}
			        	System.arraycopy(bTo, 0, cmsData.bParams, 32, iLen);
			        	
			        	iLen = bCc.length;
			        	if (iLen > 32) {
			        		iLen = 32;
			        	}
			        	System.arraycopy(bCc, 0, cmsData.bParams, 64, iLen);
			        	
			        	iLen = bSmtp.length;
			        	if (iLen > 32) {
			        		iLen = 32;
			        	}
			        	System.arraycopy(bSmtp, 0, cmsData.bParams, 96, iLen);
			        	
			        	iLen = bUser.length;
			        	if (iLen > 32) {
			        		iLen = 32;
			        	}
			        	System.arraycopy(bUser, 0, cmsData.bParams, 128, iLen);
			        	
			        	iLen = bPwd.length;
			        	if (iLen > 16) {
			        		iLen = 16;
			        	}
			        	System.arraycopy(bPwd, 0, cmsData.bParams, 160, iLen);	
			        	
			        	if (bPort != null) {
			        		System.arraycopy(bPort, 0, cmsData.bParams, 176, bPort.length);	
			        	}
			        	
			        	cmsData.cmsMainCmd = 75;		
			        	setDevParam(c, cmsRtmpCtrl, cmsData, strDevID, null);
			        }    
			    });   
				
				builder.setNegativeButton(cmsUtils.getRes(c, "btn_cam_back", "string"), null);
				builder.create().show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(c, c.getResources().getString(cmsUtils.getRes(c, "tip_dev_conn_err", "string")), Toast.LENGTH_SHORT).show();
		}		
	}
	
	/**
	 * whatActionNext opens setEmailParam from the 74/12 reply.
	 */
	public static void getEmailParam(Context c, BaiduCam cmsRtmpCtrl, String strDevID)
	{
		cmsCmdStruct cmsData = new cmsCmdStruct();
		cmsData.cmsMainCmd = 74;  
		cmsData.cmsSubCmd = 12;   
		getDevParam(c, cmsRtmpCtrl, cmsData, strDevID, null);
	}
	
	/**
	 * The 74/50 reply opens setEmailPort through whatActionNext.
	 */
	public static void getEmailPort(Context c, BaiduCam cmsRtmpCtrl, String strDevID)
	{
		cmsCmdStruct cmsData = new cmsCmdStruct();
		cmsData.cmsMainCmd = 74;  
		cmsData.cmsSubCmd = 50;   
		getDevParam(c, cmsRtmpCtrl, cmsData, strDevID, null);
	}
	
	/**
	 * Queries the device through getDevVer and reacts only to problems: what -1 shows the error
	 * toast, -2 does nothing, and a struct with byte 2 equal to 0xFF shows a message; any other
	 * struct is accepted silently.
	 */
	private static void getHaveCmd(final Context c, BaiduCam cmsRtmpCtrl, String strDevID)
	{
		final Handler h = new Handler(){
			public void handleMessage(Message msg) {   
				if (m_cmsConnDlg != null) {
					m_cmsConnDlg.dismiss();
					m_cmsConnDlg = null;
				}
				if (msg.what == -1) {
					String strErrTip  = (String)msg.obj;
					Toast.makeText(c, strErrTip, Toast.LENGTH_SHORT).show();
					return;
				}
				if (msg.what == -2) {
					return;
				}
				cmsCmdStruct cmsData = (cmsCmdStruct)msg.obj;
				if (cmsData.bParams[2] == (byte)0xFF) {
					new AlertDialog.Builder(c).setTitle(cmsUtils.getRes(c, "dev_rec_set", "string")).
						setMessage(c.getResources().getString(cmsUtils.getRes(c, "dev_ver_update_err", "string"))).show();
				}
			}
		};
		
		getDevVer(c, h, cmsRtmpCtrl, strDevID);
	}
	
	/**
	 * Queries 5/18 from a worker thread and posts to h what 0 with the parsed struct, -2 when
	 * param_len is 0, or -1 with an error string.
	 */
	public static void getDevVer(final Context c, final Handler h, final BaiduCam cmsRtmpCtrl, final String strDevID)
	{
		cmsCmdStruct cmsData = new cmsCmdStruct();
		cmsData.cmsMainCmd = 5;  
		cmsData.cmsSubCmd = 18;
		
		new Thread(new FetchParamsTask(cmsRtmpCtrl, cmsData, strDevID, c, h)).start();
	}	

	/**
	 * Chooses which dialog a 74/43 reply opens in whatActionNext: 2 for direction, 3 for
	 * recording. getVideoDir and the three-argument getRecOnOff set it before their requests; it
	 * is never reset, so it keeps the last value.
	 */
	private static int m_iSensConfIndex = 0;
	
	/**
	 * Fetches one page of cloud clips on a worker thread, starting at iStart, and posts what 0
	 * with the array, which is null when getMyclip returns null.
	 */
	private static void getFilelistThread(final Handler h, final String strAccessToken, final int iStart)
	{
		new Thread(new Runnable() {
            @Override 
            public void run() {
            	pcsErr pcserr = new pcsErr(-1, "start");            	
            	cmsUtils.baiduFileStruct[] strFiles = pcs.getMyclip(strAccessToken, iStart, pcserr);
    			Message msg  = new Message();
    			msg.what = 0;
    			msg.obj = strFiles;
    			h.sendMessage(msg);
            }
        }).start();
	}
	
	/**
	 * Shows a popup listing the clips from getMyclip, 200 pixels narrower than iScrSize.x and as
	 * tall as iScrSize.y. A text tip shows the connecting message until the first result;
	 * pull-to-refresh reloads from the start and load-more is off.
	 */
	public static void showMyclip(final Context c, final String strAccessToken, Point iScrSize)
	{
		final XListView lstMyclip;
		final TextView tvTip = new TextView(c);
		tvTip.setTextSize(20.0f);
		tvTip.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    tvTip.setGravity(Gravity.CENTER);
	    tvTip.setTextColor(Color.YELLOW);
	    tvTip.setText(cmsUtils.getRes(c, "tip_conning_baidu", "string"));
	    lstMyclip = new XListView(c);
	    lstMyclip.setPullRefreshEnable(true);
	    lstMyclip.setPullLoadEnable(false);	    
	    
	    lstMyclip.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));		    

	    final Handler h = new Handler(){
			public void handleMessage(Message msg) {   
				// Each result stops both refresh animations first, so a reload that returns
				// nothing does not leave the spinner running.
				if (lstMyclip != null) {
					lstMyclip.stopRefresh();
	    			lstMyclip.stopLoadMore();
	    			lstMyclip.setRefreshTime("刚刚");
	    			
	    			cmsUtils.baiduFileStruct[] strFiles = (cmsUtils.baiduFileStruct[]) msg.obj;
	    			// A non-null array hides the tip and builds three parallel arrays for
	    			// ItemAdapter: name, creation time with size, and a thumbnail URL per clip; a
	    			// null array keeps the tip and shows the empty-list text.
	    			if (strFiles != null) {
	    				tvTip.setVisibility(View.GONE);
	    				int iCount = strFiles.length;
	    				String[] strMenu = new String[iCount];
		    			String[] strMenuTip = new String[iCount];
		    			String[] strMenuImg = new String[iCount];
		    			for (int i = 0; i < iCount; i++)
		    			{
		    				strMenu[i] = strFiles[i].strName;
		    				strMenuTip[i] = strFiles[i].strCtime+"  "+strFiles[i].strSize;
		    				strMenuImg[i] = pcs.getPcsThumbnailUrl(strAccessToken, strFiles[i].strName);
		    			}
		    			ItemAdapter itemAdapter = new ItemAdapter(c, strMenu, strMenuTip, strMenuImg);
		    			lstMyclip.setAdapter(itemAdapter);
	    			}
	    			else {
	    				tvTip.setText(cmsUtils.getRes(c, "myclip_list_null", "string"));
	    			}
				}
		     }
		};
		
		lstMyclip.setXListViewListener(new XListView.IXListViewListener() {
	    	public void onRefresh() {
	    		getFilelistThread(h, strAccessToken, 0);
	    	}
	    	
			public void onLoadMore() {
			}
	    });
		
	    lstMyclip.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// Any tap opens the netdisk app by its package if it is installed, whatever
					// clip was tapped; without it a toast asks to install it.
					String packageNmae = "com.baidu.netdisk";
					PackageManager pm = c.getPackageManager();  
					Intent intent = pm.getLaunchIntentForPackage(packageNmae);  
					if (intent != null) {
						c.startActivity(intent);
					}
					else {
						Toast.makeText(c, c.getResources().getString(cmsUtils.getRes(c, "tip_install_baiduyun", "string")), Toast.LENGTH_SHORT).show();
					}
				}
			});
	    
	  //生成对话框
		LayoutInflater factory = LayoutInflater.from(c);
		View textEntryView = factory.inflate(cmsUtils.getRes(c, "cms_nor_win", "layout"),null);
		LinearLayout layout_main = (LinearLayout)textEntryView.findViewById(cmsUtils.getRes(c, "layout_main_win", "id"));
		layout_main.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout_main.addView(tvTip);
		layout_main.addView(lstMyclip);
				
		// The popup takes focus and closes on outside touches, over a rounded dark background.
		PopupWindow mPopupWindow = new PopupWindow(textEntryView, iScrSize.x - 200, iScrSize.y);
		mPopupWindow.setContentView(textEntryView);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(c.getResources().getDrawable(cmsUtils.getRes(c, "rounded_corners_pop_dark", "drawable")));	
		mPopupWindow.setOnDismissListener(null);
		mPopupWindow.showAtLocation(textEntryView, Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
		// The first load starts right after the popup appears.
		getFilelistThread(h, strAccessToken, 0);
	}
	
	/**
	 * Writes the alarm setting with 75/43: eight parameter bytes, byte 0 being 0x81 when bAlmON is
	 * set and 0 otherwise. A parsed reply triggers writeFlashViaRtmp, whose reply posts what 0 to
	 * h; a reply with "error" or one that fails to parse posts what -1 with the connection-error
	 * text.
	 */
	static void setMotionDetect(final Context c, final Handler h,
			final BaiduCam cmsRtmpCtrl, final String strDevID, boolean bAlmON)
	{
		OnCommandResultListener msgDevRet = new OnCommandResultListener() {		
			public void onCommandCallback(int resStatus, String userData, String errorInfo) {	
				// Calls with no reply text are ignored and post nothing to h.
				if (userData != null) {
					Log.d("cmsMenu", "from " + strDevID + " callback msg is " + userData);
					cmsCmdStruct cmsData = new cmsCmdStruct();
					Message msg = new Message();
					String strErrTip;
					if (userData.indexOf("error") >= 0) {
						strErrTip = c.getString(cmsUtils.getRes(c, "tip_dev_conn_err", "string"));
						msg.what = -1;
						msg.obj = strErrTip;
					}
					else {
						try {
						JSONObject cmsuserData;						
							cmsuserData = new JSONObject(userData);
							cmsData.cmsMainCmd = (byte)cmsuserData.getInt("main_cmd");
							cmsData.cmsSubCmd = (byte)cmsuserData.getInt("sub_cmd");					
							cmsData.bParams = cmsUtils.hexStringToBytes(cmsuserData.getString("params"));							

							writeFlashViaRtmp(h, cmsRtmpCtrl, strDevID);
							return;
						} catch (Exception e) {	
							strErrTip  = c.getString(cmsUtils.getRes(c, "tip_dev_conn_err", "string"));
							msg.obj = strErrTip;
							msg.what = -1;
							e.printStackTrace();
						}								
					}	
					h.sendMessage(msg);
				}
			}
		};
		
		cmsCmdStruct cmdAlm = new cmsCmdStruct();
		cmdAlm.cmsMainCmd = 75;  
		cmdAlm.cmsSubCmd = 43;
		byte bNull = (byte)0xFF;
		// Bytes 1-7 are 0xFF in both cases; only byte 0 differs.
		if (bAlmON) {
			byte bPush = (byte)0x81;
			cmdAlm.bParams = new byte[]{
				bPush, bNull, bNull, bNull,
				bNull, bNull, bNull, bNull
				};			
		}
		else {
			cmdAlm.bParams = new byte[]{
				0, bNull, bNull, bNull,
				bNull, bNull, bNull, bNull
				};
		}
		
		sendCmdViaRtmp(cmsRtmpCtrl, cmdAlm, strDevID, msgDevRet);
	}

	/**
	 * Alarm rows of the device shown by viewAlminfo, loaded from the database; also read by
	 * ItemAdapterAlm's constructor and getAlmInfoByPage, and set to null when the dialog closes.
	 */
	static ArrayList<AlminfoRow> m_alminfoRows = null;
	/**
	 * One selection flag per alarm row, replaced by each ItemAdapterAlm constructor with a new
	 * all-false array of the row count.
	 */
	static boolean[] m_bAlmSel = null;
	/**
	 * Index of the last row slot visited by getAlmInfoByPage; reset to 0 when the alarm dialog is
	 * dismissed.
	 */
	private static int m_iCurrIndex = 0;
	
	/**
	 * Fills a page of iAlmrecCount row views starting at row iRecIndex: a slot with a row shows
	 * its number and alarm time, tags the text with the row index and the checkbox with the row's
	 * database id, and clears the check; slots past the end are made invisible but keep their
	 * space. With 7 rows, a start of 5 and 4 slots, slots 0 and 1 show rows 6 and 7, slots 2 and 3
	 * are hidden, and m_iCurrIndex ends at 8. A start at or past the row count changes nothing.
	 */
	private static void getAlmInfoByPage(int iRecIndex, int iAlmrecCount,
			CheckBox[] m_ckAlmOn, TextView[] m_tvAlmInfo, LinearLayout[] m_layout_almrec)
	{
		int iAllalmrecNum = m_alminfoRows.size();
		int iIndex = 0;
		if (m_alminfoRows == null || iRecIndex >= iAllalmrecNum) {
			if (m_alminfoRows == null) {
				for (int i = 0; i < iAlmrecCount; i++) {				
					m_layout_almrec[i].setVisibility(View.INVISIBLE);
				}
			}
			return;
		}
		
		for (int i = 0; i < iAlmrecCount; i++) {	
			iIndex = i + iRecIndex;			
			if (iIndex < 0) {
				return;
			}
			if ((iIndex < iAllalmrecNum) && (m_alminfoRows.size() != 0))
			{
				int iNO = iIndex+1;
				m_tvAlmInfo[i].setText(Integer.toString(iNO) + "、" + m_alminfoRows.get(iIndex).alm_time);
				m_tvAlmInfo[i].setTag(Integer.valueOf(iIndex));
				m_ckAlmOn[i].setTag(Integer.valueOf(m_alminfoRows.get(iIndex)._id));
				m_ckAlmOn[i].setChecked(false);
				if (m_layout_almrec[i].getVisibility() != View.VISIBLE) {
					m_layout_almrec[i].setVisibility(View.VISIBLE);
				}
			}
			else {
				m_layout_almrec[i].setVisibility(View.INVISIBLE);
			}
			// m_iCurrIndex is updated for every slot, shown or hidden.
			m_iCurrIndex = iIndex;
		}
	}
	
	/**
	 * Shows the alarm history of one device from the local database. The database opened here
	 * stays open while the dialog is up, for delete and refresh, and is closed only on dismiss.
	 * The dialog is kept in m_cmsDlg.
	 */
	public static void viewAlminfo(final Context c, final String strDevID)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		LayoutInflater factory = LayoutInflater.from(c);
		View textEntryView = factory.inflate(cmsUtils.getRes(c, "view_alminfo", "layout"),null);
		
		builder.setTitle(cmsUtils.getRes(c, "alarm_msg_receive_on", "string"));
		
		//添加view
		builder.setView(textEntryView);
		
		//打开数据库
		final WebCamCamerasDb dbhelper = new WebCamCamerasDb(c);	
		dbhelper.open();
		//读取报警信息
		m_alminfoRows = (ArrayList<AlminfoRow>) dbhelper.fetchAlminfoRowByNatID(strDevID);
		
		final CheckBox ckSelect = (CheckBox) textEntryView.findViewById(cmsUtils.getRes(c, "ckSelAll", "id"));
		final Button btnDelDev = (Button) textEntryView.findViewById(cmsUtils.getRes(c, "btnDelIMSI", "id"));
		final Button btnRefresh = (Button) textEntryView.findViewById(cmsUtils.getRes(c, "btnRefresh", "id"));
		final ListView lstAlminfo = (ListView) textEntryView.findViewById(cmsUtils.getRes(c, "lstAlminfo", "id"));
				
		ckSelect.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	        {
	        	// Relies on m_bAlmSel having been sized to the rows by the current ItemAdapterAlm,
	        	// then redraws the list.
	        	int iLen = m_alminfoRows.size();
	        	for (int i = 0; i < iLen; i++){
	        		m_bAlmSel[i] = isChecked;
	        	}	        	
	        	((ItemAdapterAlm)lstAlminfo.getAdapter()).notifyDataSetChanged();
	        }
	    });
		
		// The adapter reads the static m_alminfoRows, so the rows must be loaded first; its
		// constructor also resets every selection flag.
		lstAlminfo.setAdapter(new ItemAdapterAlm(c, m_alminfoRows, m_bAlmSel));
		
		lstAlminfo.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	        {	
				// Opens the alarm screen in history mode with the tapped row's fields; value is
				// sent empty.
				Intent aIntent = new Intent();
				aIntent.setClass(c, AlarmActivity.class);
				aIntent.putExtra("show_history", "true");
				aIntent.putExtra("dvrname", m_alminfoRows.get(position).dvr_name);
				aIntent.putExtra("type",  m_alminfoRows.get(position).alm_event);
				aIntent.putExtra("value", "");
				aIntent.putExtra("chname", m_alminfoRows.get(position).alm_ch_name);
				aIntent.putExtra("recflag", m_alminfoRows.get(position).rec_flag);
				aIntent.putExtra("natid", m_alminfoRows.get(position).natid);
				aIntent.putExtra("recdatetime", m_alminfoRows.get(position).rec_time);
				aIntent.putExtra("recchan",m_alminfoRows.get(position).alm_ch);
				aIntent.putExtra("alarmtime",m_alminfoRows.get(position).alm_time);
				c.startActivity(aIntent);		
	        }
	    });
		
		// ClearAlarmListener gets the open database and the list to act on.
		btnDelDev.setOnClickListener(new ClearAlarmListener(c, dbhelper, lstAlminfo));
		
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (m_alminfoRows != null) {
					m_alminfoRows.clear();
					m_alminfoRows = null;
				}
				// Reloads the rows and installs a new adapter, which also clears all selections.
				m_alminfoRows = (ArrayList<AlminfoRow>) dbhelper.fetchAlminfoRowByNatID(strDevID);
				lstAlminfo.setAdapter(new ItemAdapterAlm(c, m_alminfoRows, m_bAlmSel));
			}
		});
		
		builder.setNegativeButton(cmsUtils.getRes(c, "btn_cam_back", "string"), null);
		m_cmsDlg = builder.create();
		m_cmsDlg.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Dismissal drops the rows, closes the database and resets the page index, so the
				// next opening starts from the first page.
				m_alminfoRows.clear();
				m_alminfoRows = null;
				dbhelper.close();
				m_iCurrIndex = 0;
			}
		});
		m_cmsDlg.show();
	}
	
	/**
	 * Shows the motion dialog for a 74/16 reply: byte 6 is the sensitivity index into the
	 * vmotion_grade_value array, and bit 0 of byte 27 is the email flag. Confirming writes the
	 * same buffer back as 75/16.
	 */
	private static void setVmotionParam(final Context c, final BaiduCam cmsRtmpCtrl, 
			final cmsCmdStruct cmsData, final String strDevID)
	{
		if (cmsData == null) return; 

		LayoutInflater factory = LayoutInflater.from(c);
		View textEntryView = factory.inflate(cmsUtils.getRes(c, "cms_nor_win", "layout"),null);
		LinearLayout layout_main = (LinearLayout)textEntryView.findViewById(cmsUtils.getRes(c, "layout_main_win", "id"));			
	
		String strText = c.getResources().getString(cmsUtils.getRes(c, "dev_vmotion_grade", "string")) + "：";

		TextView tvTip = new TextView(c);
		tvTip.setText(strText);
		tvTip.setPadding(10, 5, 5, 5);
		tvTip.setTextSize(18);
		
		final Spinner spGrade = new Spinner(c);
		String[] strGrade = c.getResources().getStringArray(cmsUtils.getRes(c, "vmotion_grade_value", "array"));					
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(c, cmsUtils.getRes(c, "cms_spinner", "layout"), strGrade);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spGrade.setAdapter(adapter);
		// The byte is used as the spinner position directly, so it must lie within the array's
		// range.
		spGrade.setSelection(cmsData.bParams[6]);
		spGrade.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {	
				// The choice is stored into the read buffer at once; the buffer is sent only on
				// OK.
				cmsData.bParams[6] = (byte) position;
			}
			public void onNothingSelected(AdapterView<?> arg0) {					
			}
		});
		
		TextView tvTip1 = new TextView(c);
		tvTip1.setText(cmsUtils.getRes(c, "dev_vmotion_grade_tip", "string"));
		tvTip1.setPadding(10, 5, 5, 5);
		tvTip1.setTextSize(12);
		
		LinearLayout _layout = new LinearLayout(c);
		_layout.setPadding(10, 20, 10, 10);
		_layout.addView (tvTip);
		_layout.addView(spGrade);
		layout_main.addView(_layout);
		layout_main.addView(tvTip1);
		
		final CheckBox ckEmailOn = new CheckBox(c);						
		ckEmailOn.setText(c.getResources().getString(cmsUtils.getRes(c, "cms_net_email_on", "string")) + "  ");
		ckEmailOn.setChecked((cmsData.bParams[27]&0x1)==1);
		ckEmailOn.setTextSize(20.0f);
		ckEmailOn.setGravity(Gravity.CENTER_VERTICAL);
		
		LinearLayout _layout1 = new LinearLayout(c);
		_layout1.setPadding(10, 20, 10, 0);
		
		View v = new View(c);
		v.setBackgroundColor(Color.GRAY);
		LinearLayout.LayoutParams layout_p = new LinearLayout.LayoutParams(2,30);
		layout_p.gravity = Gravity.CENTER_VERTICAL;
		layout_p.setMargins(20, 0, 0, 0);
		v.setLayoutParams(layout_p);
		
		Button btnSetEmail = new Button(c, null, android.R.attr.buttonBarButtonStyle);
		btnSetEmail.setTextSize(18.0f);
		btnSetEmail.setText(cmsUtils.getRes(c, "action_settings", "string"));
		btnSetEmail.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// Opens the email settings from a fresh 74/12 read, separate from this dialog.
				getEmailParam(c, cmsRtmpCtrl, strDevID);
			}
		});
		
		_layout1.addView(ckEmailOn);
		_layout1.addView(v);
		_layout1.addView(btnSetEmail);
		
		layout_main.addView(_layout1);
		
		TextView tvTip2 = new TextView(c);
		tvTip2.setText(cmsUtils.getRes(c, "dev_vmotion_email_tip", "string"));
		tvTip2.setPadding(10, 0, 5, 5);
		tvTip2.setTextSize(12);
		layout_main.addView(tvTip2);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(cmsUtils.getRes(c, "dev_vmotion_grade_title", "string"));
		
		//添加view
		builder.setView(textEntryView); 
		
		builder.setPositiveButton(cmsUtils.getRes(c, "btn_cam_ok", "string"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cmsData.cmsMainCmd = 75;		
				cmsData.cmsSubCmd = 16;  			
				// Byte 27 becomes 3 with email on and 2 with it off; bit 1 is set either way and
				// any other bits of the read value are replaced.
				cmsData.bParams[27] = (byte) (ckEmailOn.isChecked() ? 0x3:0x2);
				setDevParam(c, cmsRtmpCtrl, cmsData, strDevID, null);
			}});
	
		builder.setNegativeButton(cmsUtils.getRes(c, "btn_cam_back", "string"), null);
		builder.create().show();		
	}
	
	private static void getVmotionParam(Context c, BaiduCam cmsRtmpCtrl,
			String strDevID)
	{
		cmsCmdStruct cmsData = new cmsCmdStruct();
		cmsData.cmsMainCmd = 74;  
		cmsData.cmsSubCmd = 16;   
		getDevParam(c, cmsRtmpCtrl, cmsData, strDevID,null);
	}
	
	/**
	 * Shows the push-alarm dialog for a list of push registrations read from the device. If the
	 * stored push user id is empty it starts push setup, shows a tip and returns with no dialog.
	 * Otherwise the box starts checked when a record matches this app's push ids, and OK
	 * subscribes or unsubscribes locally before MotionDetectClickListener takes over with handler
	 * h.
	 */
	public static void setPushAlarm(final Context c, final BaiduCam cmsRtmpCtrl,
			final cmsCmdStruct cmd_get, final String strDevID, final String strToken)
	{
		if (m_cmsDlg != null) {
			m_cmsDlg.dismiss();
			m_cmsDlg = null;
		}
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);	
	    // channel_id and user_id are read from the default preferences; an empty user id ends the
	    // method just below.
	    final String channelId = sp.getString("channel_id", "");
	    final String clientId = sp.getString("user_id", "");

	    if (clientId.equals(null) || clientId.equals("")) {
	        pushutils.initPushWithBD(c, strToken);
	        Toast.makeText(c, cmsUtils.getRes(c, "tip_push_start_ch", "string"), Toast.LENGTH_SHORT).show();
		 return;
	    }
		try{
			final Handler h = new Handler(){
				public void handleMessage(Message msg) {   
					if (m_cmsConnDlg != null) {
						m_cmsConnDlg.dismiss();
						m_cmsConnDlg = null;
					}
					String strErrTip  = c.getString(cmsUtils.getRes(c, "tip_savemenu_ok", "string"));
					if (msg.what == -1) {
						strErrTip  = (String)msg.obj;
					}
					
					Toast.makeText(c, strErrTip, Toast.LENGTH_SHORT).show();
			     }
			};
		
			boolean boolOn = false;
			// The phone's IMSI goes to MotionDetectClickListener along with both push ids.
			final String strIMSI = cmsUtils.getIMSI(c);
			// bParams starts with a four-byte record count, then records of 96 bytes, each three
			// 32-byte texts: IMSI, user id and channel id. Record i starts at i*96+4, so record 2
			// starts at byte 196.
			int iLen = cmsUtils.ByteArrayToint(cmd_get.bParams, 0);
			int i;
			StringBuilder strPushlist = new StringBuilder();
			strPushlist.append("mypush:" + strIMSI + ", userid=" + clientId + ", chid=" + channelId + "\n\n");
			for (i = 0; i < iLen; i++) {
				String sIMSI = new String(cmd_get.bParams,i*96+4,32).trim().toString();
				String sUserID = new String(cmd_get.bParams,i*96+4+32,32).trim();
				String sChID = new String(cmd_get.bParams,i*96+4+64,32).trim();
				strPushlist.append("NO"+ i +"、" + sIMSI + ", userid=" + sUserID + ", chid=" + sChID + "\n\n");
				
				if (sIMSI.indexOf(strIMSI) >= 0) {
				}
				// Matching is by substring, so an empty stored channel id leaves only the user id
				// to match; the first record with both ids ends the search.
				if ((sChID.indexOf(channelId) >= 0) && (sUserID.indexOf(clientId) >= 0)) {
					boolOn = true;
					break;
				}
			}
			AlertDialog.Builder builder1 = new AlertDialog.Builder(c);
			LayoutInflater factory = LayoutInflater.from(c);
			View textEntryView = factory.inflate(cmsUtils.getRes(c, "almnotifyset", "layout"),null);
			
			builder1.setTitle(cmsUtils.getRes(c, "alarm_msg_receive_on", "string"));
			
			//添加view
			builder1.setView(textEntryView);
			final TextView tvPushStatus = (TextView) textEntryView.findViewById(cmsUtils.getRes(c, "tv_alarm_ch_status","id"));
			// The status label is set once here and again each time the check button is pressed;
			// it does not update on its own.
			if (pushutils.isConnPushServer(c)) {
				tvPushStatus.setText(cmsUtils.getRes(c, "alarm_ch_status_ok", "string"));
				tvPushStatus.setTextColor(Color.GREEN);
			} else {
				tvPushStatus.setText(cmsUtils.getRes(c, "alarm_ch_status_fail", "string"));
				tvPushStatus.setTextColor(Color.RED);
			}
			final Button btnRefresh = (Button) textEntryView.findViewById(cmsUtils.getRes(c, "btnCheckPushStatus","id"));
			btnRefresh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (pushutils.isConnPushServer(c)) {
						tvPushStatus.setText(cmsUtils.getRes(c, "alarm_ch_status_ok", "string"));
						tvPushStatus.setTextColor(Color.GREEN);
					} else {
						tvPushStatus.setText(cmsUtils.getRes(c, "alarm_ch_status_fail", "string"));
						tvPushStatus.setTextColor(Color.RED);
					}
				}
			});
			final LinearLayout _layout_vmotion = (LinearLayout) textEntryView.findViewById(cmsUtils.getRes(c, "layout_vmotion", "id"));
			// The motion section starts visible even when the box is unchecked, and follows the
			// box only once it is toggled.
			_layout_vmotion.setVisibility(View.VISIBLE);
			Button btnVmotionParam = (Button) textEntryView.findViewById(cmsUtils.getRes(c, "btn_vmotion_grade", "id"));
			btnVmotionParam.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getVmotionParam(c, cmsRtmpCtrl, strDevID);
				}
			});
			
		    final CheckBox ckAlmOn = (CheckBox) textEntryView.findViewById(cmsUtils.getRes(c, "enableAlmOn", "id"));
		    ckAlmOn.setChecked(boolOn);
		    ckAlmOn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					_layout_vmotion.setVisibility(isChecked?View.VISIBLE : View.GONE);
				}
			});
		    builder1.setPositiveButton(cmsUtils.getRes(c, "btn_cam_ok", "string"), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	boolean boolOnTemp = ckAlmOn.isChecked();
		        	// The saving toast shows before the subscribe call and the device write.
		        	Toast.makeText(c, c.getResources().getString(cmsUtils.getRes(c, "tip_savemenuing", "string")), Toast.LENGTH_SHORT).show();
			        	
			        if (boolOnTemp) {
			        	pushutils.subcribeAlm(c);
			        } else {
			        	pushutils.unSubcribeAlm(c);
			        }
			        // The listener is called with the same dialog and button, so it sees the
			        // checkbox state read above.
			        new MotionDetectClickListener(ckAlmOn, strIMSI, clientId, channelId, c, cmsRtmpCtrl, strDevID, h).onClick(dialog, whichButton);
			    }});
	
			builder1.setNegativeButton(cmsUtils.getRes(c, "btn_cam_back", "string"), null);
		    builder1.setCancelable(false);
		    builder1.create().show();
					
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(c, c.getResources().getString(cmsUtils.getRes(c, "tip_net_error", "string")), Toast.LENGTH_SHORT).show();
	    	}
	}
	
	/**
	 * Share type "1" selects public, "2" private, and anything else the cancel option. Choosing
	 * cancel when the type is already "0" does nothing. Choosing a share without a push connection
	 * starts push setup but still saves, through ShareDevClickListener.
	 */
	public static void setDevShare(final Context c, final String strDevID, final String strToken, final String sShareType, 
			final Handler h, final String strDevDesc)
	{
		try {
			// Dismisses any dialog held in m_cmsDlg first, so only one of these menu dialogs is
			// open.
			if (m_cmsDlg != null) {
				m_cmsDlg.dismiss();
				m_cmsDlg = null;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(c);
			LayoutInflater factory = LayoutInflater.from(c);
			View textEntryView = factory.inflate(cmsUtils.getRes(c, "activity_share_dev", "layout"),null);
			
			builder.setTitle(strDevDesc);
			
			//添加view
			builder.setView(textEntryView);
			
			final RadioButton rbtnShareDevPub = (RadioButton) textEntryView.findViewById(cmsUtils.getRes(c, "share_dev_pub", "id"));
			final RadioButton rbtnShareDevPrv = (RadioButton) textEntryView.findViewById(cmsUtils.getRes(c, "share_dev_private", "id"));
			final RadioButton rbtnShareDevCancel = (RadioButton) textEntryView.findViewById(cmsUtils.getRes(c, "share_dev_cancel", "id"));
			
			if (sShareType.equals("1")) {
				rbtnShareDevPub.setChecked(true);
			} else if (sShareType.equals("2")) {
				rbtnShareDevPrv.setChecked(true);
			} else {
				rbtnShareDevCancel.setChecked(true);
			}
			
			builder.setPositiveButton(cmsUtils.getRes(c, "btn_cam_ok", "string"), new DialogInterface.OnClickListener() {                 
		        public void onClick(DialogInterface dialog, int whichButton) {							
					if (rbtnShareDevCancel.isChecked()) {
						if (sShareType.equals("0")) return;
					} else if (pushutils.isConnPushServer(c) == false) {
						Toast.makeText(c, cmsUtils.getRes(c, "tip_push_start_ch", "string"), Toast.LENGTH_SHORT).show();
						pushutils.initPushWithBD(c, strToken);
					}
					
					new ShareDevClickListener(rbtnShareDevCancel, sShareType, strDevDesc, c, rbtnShareDevPub, h, strToken, strDevID).onClick(dialog, whichButton);
		        	}
			    });   
			
			builder.setNegativeButton(cmsUtils.getRes(c, "btn_cam_back", "string"), null);
			builder.setCancelable(true);
			
			m_cmsDlg = builder.create();
			m_cmsDlg.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Clears m_cmsDlg on any dismissal, including the OK and back buttons, so the
					// next call starts with nothing held.
					if (m_cmsDlg != null) {
						m_cmsDlg.dismiss();
						m_cmsDlg = null;
					}
				}
			});
			m_cmsDlg.show();
		} catch (Exception e) {
			// An exception while building shows the network-error toast.
			Toast.makeText(c, c.getResources().getString(cmsUtils.getRes(c, "tip_net_error", "string")), Toast.LENGTH_SHORT).show();
    	}
	}
	
	/**
	 * Calls pcs.unregisterDev on a worker thread and, when h is given, posts what 0x5FFF with arg1
	 * 0 for a non-null reply and -1 for null, with the reply text in obj.
	 */
	public static void unregisterDev(final Handler h, final String strToken, final String strDevID)
	{
		 new Thread(new Runnable() {
	                @Override
	                public void run() {
	                	String ret = pcs.unregisterDev(strDevID, strToken);
	                	if (h != null) {
		                	Message msg = new Message();
		                	msg.what = 0x5FFF;
		                	msg.arg1 = (ret != null) ? 0 : -1;
		                	msg.obj = ret;
		                	h.sendMessage(msg);
	                	}
	                }
	            }).start();
	}
	
	/**
	 * Handler form of the recording read: the 74/43 struct goes straight to h, with no use of
	 * m_iSensConfIndex, and getRecON then reads it.
	 */
	public static void getRecOnOff(Context c, BaiduCam cmsRtmpCtrl, String strDevID, Handler h)
	{
		cmsCmdStruct cmsData = new cmsCmdStruct();
		cmsData.cmsMainCmd = 74;  
		cmsData.cmsSubCmd = 43;   
		getDevParam(c, cmsRtmpCtrl, cmsData, strDevID, h);
	}
	
	/**
	 * True only when byte 3 is 0; a null struct, a null buffer or one under 4 bytes gives false.
	 */
	public static boolean getRecON(cmsCmdStruct cmsGet)
	{
		return ((cmsGet != null) && (cmsGet.bParams != null) && (cmsGet.bParams.length >= 4)) ? cmsGet.bParams[3] == 0x0 : false;
	}
	
	/**
	 * Reads 74/5 and hands the struct to h for getAudioON and getStreamValue.
	 */
	public static void getCodecParams(Context c, BaiduCam cmsRtmpCtrl, 
			String strDevID, Handler h)
	{
		cmsCmdStruct cmsData = new cmsCmdStruct();
		cmsData.cmsMainCmd = 74;  
		cmsData.cmsSubCmd = 5;   
		getDevParam(c, cmsRtmpCtrl, cmsData, strDevID, h);
	}
	
	/**
	 * True only when byte 13 is 1; a buffer under 14 bytes gives false.
	 */
	public static boolean getAudioON(cmsCmdStruct cmsGet)
	{
		return ((cmsGet != null) && (cmsGet.bParams != null) && (cmsGet.bParams.length >= 14)) ? cmsGet.bParams[13] == 0x1 : false;
	}
	
	/**
	 * Returns -1 when the struct is missing or under 14 bytes. A positive value at 8-9 wins over
	 * 10-11: 300 at 8-9 and 400 at 10-11 gives 300, while 0 at 8-9 gives 400.
	 */
	public static int getStreamValue(cmsCmdStruct cmsGet)
	{
		short iStream = -1;
		if ((cmsGet != null) && (cmsGet.bParams != null) && (cmsGet.bParams.length >= 14)) {
			short iStream_default = cmsUtils.decodeShort(cmsGet.bParams, 8);
			iStream = cmsUtils.decodeShort(cmsGet.bParams, 10);
			if (iStream_default > 0) {
				iStream = iStream_default;
			}
		}		
		return iStream;
	}
	
	/**
	 * Writes a stream value with 75/45 in a fresh six-byte buffer: bytes 0-1 and 4 are 0, 2-3 hold
	 * the value high byte first and byte 5 is 100, so 400 goes as 0x01, 0x90. The callback posts
	 * what 0 with the parsed reply, or -1 for a non-zero status or an "error" reply.
	 */
	public static void setFluency(Context c, BaiduCam cmsRtmpCtrl, String strDevID, int iStreamValue, final Handler h)
	{
		cmsCmdStruct cmsData = new cmsCmdStruct();
		cmsData.cmsMainCmd = 75;  
		cmsData.cmsSubCmd = 45;
		// The cast to short keeps the low 16 bits, so 70000 would go out as 4464.
		short iStream = (short) iStreamValue;
		byte[] bP = new byte[6];
		bP[2] = (byte) ((iStream >> 8) & 0xFF);
		bP[3] = (byte) (iStream & 0xFF);
		bP[4] = 0;
		bP[5] = 100;
		cmsData.bParams = bP;
		sendCmdViaRtmp(cmsRtmpCtrl, cmsData, strDevID, new BaiduCam.OnCommandResultListener() { 	
	         public void onCommandCallback(int resStatus, String userData, String errorInfo) {      	
	        	 Message msg = new Message();
	        	 if ((resStatus == 0) && (userData.indexOf("error") < 0)) {
	 				JSONObject cmsuserData;			
	 				try {
	 					cmsuserData = new JSONObject(userData);
	 					cmsCmdStruct cmsRet = new cmsCmdStruct();
	 					cmsRet.cmsMainCmd = (byte)cmsuserData.getInt("main_cmd");
	 					cmsRet.cmsSubCmd = (byte)cmsuserData.getInt("sub_cmd");
	 					cmsRet.bParams = cmsUtils.hexStringToBytes(cmsuserData.getString("params"));	 				 			
	 					msg.what = 0;
	 					msg.obj = cmsRet;
	 				} catch (JSONException e) {			
	 					e.printStackTrace();
	 				}
	 			} else {
	 				msg.what = -1;
	 			}
	        	 h.sendMessage(msg);
	         }
		});
	}
	
	/**
	 * Sets every parameter byte to 0xFF and byte 3 to 0 for on or 1 for off, matching getRecON,
	 * then writes 75/43 through setDevParam, whose result goes to h.
	 */
	public static void setRecOnOff(Context c, BaiduCam cmsRtmpCtrl,
			String strDevID, boolean bon, Handler h)
	{
		cmsCmdStruct cmsData = new cmsCmdStruct();
		cmsData.cmsMainCmd = 75;	
		cmsData.cmsSubCmd = 43; 
		
		byte bDef = (byte)0xFF;
		// Uses the buffer cmsCmdStruct creates by default; its length decides how many bytes go
		// out.
		for (int i = 0; i < cmsData.bParams.length; i++) {
			cmsData.bParams[i] = bDef;
		}
		cmsData.bParams[3] = (byte)(bon?0x0:0x1);
		setDevParam(c, cmsRtmpCtrl, cmsData, strDevID, h);
	}
	
	/**
	 * Reads 74/40 and hands the struct to h; getDevON then checks byte 2.
	 */
	public static void getDevOnOff(Context c, BaiduCam cmsRtmpCtrl, 
			String strDevID, Handler h)
	{
		cmsCmdStruct cmsData = new cmsCmdStruct();
		cmsData.cmsMainCmd = 74;  
		cmsData.cmsSubCmd = 40;   
		getDevParam(c, cmsRtmpCtrl, cmsData, strDevID, h);
	}
	
	/**
	 * True only when byte 2 is 0 and the buffer has at least 3 bytes.
	 */
	public static boolean getDevON(cmsCmdStruct cmsGet)
	{
		return (cmsGet != null) && (cmsGet.bParams != null) && (cmsGet.bParams.length >= 3)  ? (cmsGet.bParams[2] == 0x0 ? true : false) : false;
	}
	
	/**
	 * Switches the device with main code 72 and sub code 0x0D for on or 0x0C for off; the
	 * parameters are the struct's defaults.
	 */
	public static void setDevOnOff(Context c, BaiduCam cmsRtmpCtrl,
			String strDevID, boolean bon, Handler h)
	{
		cmsCmdStruct cmsData = new cmsCmdStruct();
		cmsData.cmsMainCmd = 72;					
		cmsData.cmsSubCmd = (byte)(bon ? 0x0D:0x0C);	
		setDevParam(c, cmsRtmpCtrl, cmsData, strDevID, h);
	}
	
	/**
	 * Handler form of the codec write using a 74/5 struct. Bytes 10-11 change only for values
	 * strictly between 50 and 500, so 50 or 500 keeps the old value; the audio flag in byte 13 and
	 * the cleared override at 8-9 are always written.
	 */
	public static void setCodecParams(Context c,  BaiduCam cmsRtmpCtrl,
			cmsCmdStruct cmd_get, String strDevID, Handler h, int iStreamValue, boolean bAudioOn)
	{
		cmd_get.cmsMainCmd = 75;
		cmd_get.cmsSubCmd = 5; 
		if ((iStreamValue > 50) && (iStreamValue < 500)) {
			cmd_get.bParams[10] = (byte) ((iStreamValue >> 8) & 0xFF);
        	cmd_get.bParams[11] = (byte) (iStreamValue & 0xFF);
		}
		cmd_get.bParams[13] = (byte) (bAudioOn ? 1: 0);
		cmd_get.bParams[8] = 0;
    	cmd_get.bParams[9] = 0;
		setDevParam(c, cmsRtmpCtrl, cmd_get, strDevID, h);
	}
	
	
    /**
     * Fades an image in over 500 ms only the first time its URI is displayed; the list is static
     * and synchronized, so it spans all adapters and image-loader threads for the life of the
     * process.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
         static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

         @Override
         public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
             // A null bitmap is not recorded, so the fade can still happen on a later successful
             // load of the same URI.
             if (loadedImage != null) {
                 ImageView imageView = (ImageView) view;
                 boolean firstDisplay = !displayedImages.contains(imageUri);
                 if (firstDisplay) {                	
                     FadeInBitmapDisplayer.animate(imageView, 500);
                     displayedImages.add(imageUri);
                 }              
             }
         }
     }
	
	/**
	 * List adapter for the clip popup over three parallel arrays of names, tips and thumbnail
	 * URLs, which must have equal length; the count comes from the names.
	 */
	static class ItemAdapter extends BaseAdapter {
		
		private class ViewHolder {
			public TextView text;
			public TextView textTip;
			public ImageView image;	
			public Button button;
		}
		
		Context m_context;
		String[] m_strMenu;
		String[] m_strMenuTip;
		String[] m_strUrl;
		
		protected ImageLoader imageLoader = ImageLoader.getInstance();
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		DisplayImageOptions options ;
		
		public ItemAdapter(Context c, String[] strMenu, String[] strMenuTip, String[] strUrl) {
			m_context = c;
			m_strMenu = strMenu;
			m_strMenuTip = strMenuTip;
			m_strUrl = strUrl;
			// Shows the stub image while loading, for an empty URI and on failure; caches on disk
			// but not in memory, and rounds corners with radius 10.
			options = new DisplayImageOptions.Builder()
			.showStubImage(cmsUtils.getRes(m_context, "ic_stub_dark", "drawable"))          // 设置图片下载期间显示的图片
			.showImageForEmptyUri(cmsUtils.getRes(m_context,  "ic_stub_dark", "drawable"))  // 设置图片Uri为空或是错误的时候显示的图片
			.showImageOnFail(cmsUtils.getRes(m_context, "ic_stub_dark", "drawable"))        // 设置图片加载或解码过程中发生错误显示的图片        
			.cacheInMemory(false)                        // 设置下载的图片是否缓存在内存中
			.cacheOnDisc(true)                          // 设置下载的图片是否缓存在SD卡中
			.displayer(new RoundedBitmapDisplayer(10))  // 设置成圆角图片
			.build();   
		}
		

		/**
		 * A null name array gives an empty list.
		 */
		public int getCount() {
			return m_strMenu == null ? 0 : m_strMenu.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		
		public android.view.View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view = convertView;
			
			// New rows are inflated once and keep their views in a ViewHolder tag; recycled rows
			// reuse it. The row button is hidden on creation.
			if(convertView == null) {				
				LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(cmsUtils.getRes(m_context, "item_list_image", "layout"), parent, false);
				holder = new ViewHolder();
				holder.text = (TextView) view.findViewById(cmsUtils.getRes(m_context,"text", "id"));
				holder.textTip = (TextView) view.findViewById(cmsUtils.getRes(m_context, "text_tip", "id"));
				holder.image = (ImageView) view.findViewById(cmsUtils.getRes(m_context,"image", "id"));
				holder.button = (Button) view.findViewById(cmsUtils.getRes(m_context,"btn_menu", "id"));
				holder.button.setBackgroundResource(cmsUtils.getRes(m_context, "title_share", "drawable"));
				holder.button.setVisibility(View.GONE);
				view.setTag(holder);				
			}else{
				holder = (ViewHolder) view.getTag();
			}
			
			String strTitle = m_strMenu[position];
			String strTip = m_strMenuTip[position];

			holder.text.setText(strTitle);
			holder.textTip.setText(strTip);
			// Restores the tip's visibility in case a recycled row had it hidden.
			if (holder.textTip.getVisibility() != View.VISIBLE) {
				holder.textTip.setVisibility(View.VISIBLE);
			}
			
			// The loader fills the image asynchronously; animateFirstListener fades it in only on
			// the URI's first display.
			imageLoader.displayImage(m_strUrl[position], holder.image, options, animateFirstListener);	
			addListener(view);			
			return view;
		}	
		
		/**
		 * Attaches an empty click handler to the row's button, replacing any left from the row's
		 * earlier use.
		 */
		public void addListener(View convertView) {
			ViewHolder holder = (ViewHolder) convertView.getTag();			
			holder.button.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {					
				}
			});
		  }
		}
	
	/**
	 * Adapter for the alarm history list. Its labels come from the static m_alminfoRows, which
	 * must hold at least as many rows as arrayALm, and it replaces the static m_bAlmSel, so
	 * viewAlminfo's select-all and the row checkboxes share that array.
	 */
	static  class ItemAdapterAlm extends BaseAdapter {
		
		private class ViewHolder {
			public TextView text;
			public CheckBox ckSel;
		}
		
		String[] m_strText;
		Context m_context;
		ArrayList<AlminfoRow> m_arrayALm;
		
		public ItemAdapterAlm(Context c, ArrayList<AlminfoRow> arrayALm, boolean[] bSel) {
			m_context = c;
			int iCount = arrayALm.size();
			m_strText = new String[iCount];
			m_bAlmSel = new boolean[iCount];
			for (int i = 0; i < iCount; i++) {
				// Labels are numbered from 1, followed by the alarm time.
				m_strText[i] = Integer.toString(i+1) + "、" + m_alminfoRows.get(i).alm_time;
				m_bAlmSel[i] = false;
			}			
		}

		/**
		 * The count is the number of labels built in the constructor.
		 */
		public int getCount() {
			return m_strText == null ? (m_arrayALm == null ? 0 : m_arrayALm.size()) : m_strText.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		
		public android.view.View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if(convertView == null) {				
				LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(cmsUtils.getRes(m_context, "item_list_ck", "layout"), parent, false);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(cmsUtils.getRes(m_context, "text_tip", "id"));
				holder.ckSel = (CheckBox) convertView.findViewById(cmsUtils.getRes(m_context,"ck_sel", "id"));
				convertView.setTag(holder);				
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.text.setText(m_strText[position]);
			// The new listener is set before setChecked so that the change event fired when a
			// recycled checkbox takes this row's state reaches this position's AlmCheckedListener,
			// not the previous row's.
			holder.ckSel.setOnCheckedChangeListener(new AlmCheckedListener(this, position));
			holder.ckSel.setChecked(m_bAlmSel[position]);

			return convertView;
		}	
		}
}
