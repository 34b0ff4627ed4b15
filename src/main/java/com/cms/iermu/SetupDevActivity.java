/*
 * Puts a camera on a home wifi network, either registering a new camera with the account or only
 * changing the wifi of a known one, as the intent extras say. A token is fetched on a worker
 * thread, scanDev finds camera access points, and showWifiList and showInpuPwdDlg collect the
 * network, password and static address settings. The automatic setup is a state machine in
 * m_handler: wifi broadcasts, worker threads and TimeThread post messages to it, and m_SetIpcStep
 * says which phase each belongs to. Camera commands go through myCmsNet to the camera's fixed
 * address, so the phone must be on the camera's access point while they run.
 */
package com.cms.iermu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cms.iermu.baidu.pcs.pcs;
import com.cms.iermu.baidu.pcsErr;
import com.cms.iermu.cms.cmsCmdStruct;
import com.cms.iermu.cms.cmsMenu;
import com.cms.iermu.cms.cmsNative;
import com.cms.iermu.cms.cmsNetUtils;
import com.evvaNix.WebCamViewer.database.DevRow;
import com.evvaNix.WebCamViewer.database.WebCamCamerasDb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupDevActivity extends Activity 
{
		
	/**
	 * UI-thread handler built in onCreate; worker threads, wifiBroadCastReceiver and TimeThread
	 * post to it, and its switch moves the automatic setup from one phase to the next.
	 */
	Handler m_handler;
	Settings m_settings;
	/**
	 * Camera list fetched right after a token is obtained; only tested for null, to choose between
	 * entering add mode and leaving the activity at once.
	 */
	cmsUtils.baiduDevStruct[] myCams;

	SharedPreferences m_prefs;
	static final String DEV_CENTER = "https://openapi.baidu.com/";
	// baidu user define info
	private static final String REDIRECT = "bdconnect://success";
	private static final String IP_FORMAT = "[0-9]{1,3}(\\.[0-9]{1,3}){3}";

	/**
	 * Copies of the tokens stored in m_settings; regDev and the automatic register step reload
	 * them from m_settings, and setToken writes them into the camera.
	 */
	private String m_strToken, m_strRefreshToken;
	
	WebCamCamerasDb dbHelper;
	DevRow devrow;
	cmsNetUtils myCmsNet = null;
	/**
	 * Message codes for m_handler; MSG_GET_IPC_DATA_FAIL and MSG_CONN_IPC_FAIL also reach
	 * setDevManual's handler, where they differ from the step values 0 to 2 it receives.
	 */
	private static final int MSG_CONN_IPC_FAIL   		= 0x7297;
	private static final int MSG_GET_IPC_DEVID   		= 0x7293;
	private static final int MSG_GET_IPC_DATA_FAIL   	= 0x7294;	
	private static final int MSG_REGISTER_DEV   		= 0x7295;	
	private static final int MSG_REGISTER_DEV_FAIL   	= 0x7296;
	private static final int MSG_TOKEN_OK   		 	= 0x7262;
	private static final int MSG_TOKEN_FAIL   			= 0x7263;
	private static final int MSG_WIFI_PWD_OK        	= 0x7291;
	private static final int MSG_WIFI_PWD_FAIL         	= 0x7292;
	
	/**
	 * One tick from TimeThread per second; each tick moves the progress dialog by one.
	 */
	private static final int EVENT_TIME           		= 0x1000;

	/**
	 * Values for m_iErrCode; MSG_REGISTER_DEV_FAIL shows one text for ERR_REGISTER_IPC and another
	 * for any other value.
	 */
	private static final int ERR_WIFI_NET         		= -1;
	private static final int ERR_CONN_IPC         		= -2;
	private static final int ERR_REGISTER_IPC     		= -3;
	private static final int ERR_CONN_PCS         		= -4;
	
	/**
	 * Values of m_SetIpcStep. The automatic setup goes CONN_MYWIFI_AP_1, IPC_REGISTER,
	 * CONN_IPC_AP_2, CONN_MYWIFI_AP_2 and ends at CHECK_DEV_ONLINE_QUIT; the manual setup walks 0,
	 * 1 and 2 through whatAction.
	 */
	private static final int CONN_IPC_AP_1    		= 1;
	private static final int CONN_MYWIFI_AP_1    	= 2;
	private static final int IPC_REGISTER         		= 3;
	private static final int CONN_IPC_AP_2    		= 4;
	private static final int CONN_MYWIFI_AP_2    	= 5;
	private static final int CHECK_DEV_ONLINE_WAIT	= 6;
	private static final int CHECK_DEV_ONLINE_QUIT	= 7;	
	
	/**
	 * Step 0 of the manual setup, at which whatAction calls regDev.
	 */
	private static final int TEST_WIFI_PWD        		= 0;

	/**
	 * The camera's address on its own access point, given to devrow in onCreate; its first ten
	 * characters, "192.168.58", are searched for in the phone's address to tell whether the phone
	 * is on the camera's network.
	 */
	private static final String m_strIpcIP  = "192.168.58.1";
	/**
	 * Set in onCreate from cmsNative; used to join the camera's access point and copied to the
	 * clipboard at manual step 1.
	 */
	private String IPC_AP_PWD         = "";
	/**
	 * Replaced by scanDev or a pick in showDevList; onDestroy removes this network from the
	 * phone's saved networks.
	 */
	private String myIPC_AP_SSID      = "iermu";
	private String myIPC_AP_BSSID     = "";
	// wifi type as returned by getWifiType
	private int    IPC_AP_TYPE        = 3;
	
	/**
	 * Taken from a camera access point's BSSID by scanDev or showDevList, or read from the camera;
	 * the ID the camera reports must equal it before any parameter is written.
	 */
	private String m_strIpcDevID      = "";
	/**
	 * In wifi-change mode, the camera to look for, read from the "deviceid" extra when the token
	 * is ready.
	 */
	private String m_strMyIpcDevID    = "";

	private String m_strIpcName       = "my cam";
	/**
	 * Guard so one device-info read runs at a time: set true when a read starts and back to false
	 * when it fails, so a later broadcast or retry can read again.
	 */
	private boolean m_bGetDevID       = false;

	/**
	 * Retries counted by MSG_GET_IPC_DATA_FAIL; reset to zero each time a setup starts or
	 * registration succeeds.
	 */
	private int m_iConnIPC_num        = 0;
	int m_iWifiOkNum		          = 0;
	private static final int IPC_SET_FAIL = -1;
	/**
	 * Current phase, written by the UI thread and worker threads and polled by TimeThread;
	 * IPC_SET_FAIL, CHECK_DEV_ONLINE_QUIT and CONN_AP_TIMEOUT also make TimeThread stop.
	 */
	private int m_SetIpcStep          = 0;
	/**
	 * In add mode, the number of camera access points in the last scan pass; showDevList needs at
	 * least two, and ItemAdapter type 2 uses it as its row count.
	 */
	private int m_iApNum              = 0;
	private int m_iConnAp_timeout     = 0;
	/**
	 * Divided by three in MSG_GET_IPC_DATA_FAIL, giving the retry limit of 10.
	 */
	private static final int CONN_AP_TIMEOUT      = 30;
	/**
	 * When true, setToken is skipped while the camera is set up and the result dialog leads with a
	 * registration error.
	 */
	private boolean m_bRegisteredDevErr = false;
	/**
	 * Set when the setup gives up, so the delayed wifi check posted by MSG_GET_IPC_DEVID shows no
	 * second error.
	 */
	private boolean m_bExitThread = false;

	String    m_strSSID;
	String    m_strWifiMac;
	String    m_strWifiPwd;
	/**
	 * Type of the network the phone is on, found by BSSID in scanDev (3 if not found);
	 * showWifiList refuses a WEP choice unless this is 2.
	 */
	int	      m_iWifiType;
	/**
	 * Type of the network picked for the camera; setWifi sets the WEP flag when it is 2 and connAP
	 * passes it on.
	 */
	int	      m_iConnWifiType;
	
	int	      myIpcWifiLevel;
	int	      m_myWifiID;
	WifiAdmin mWifiAdmin;

	/**
	 * Filled by scanDev: m_wifi_list with every non-camera network, m_dev_list with camera access
	 * points; both are cleared at the start of each scan pass.
	 */
	List<ScanResult> m_wifi_list;
	List<ScanResult> m_dev_list;
	wifiBroadCastReceiver myWifiBroadCastReceiver;

	Button btnRescanDev;
	Button btnHelp;
	Button m_btnScanWifi;
	TextView m_tvTip;
	TextView m_tvTipDevScan;
	ProgressDialog m_tipDlg;

	/**
	 * Intent extra "code"; the value "pcs" makes getAccessToken ask pcs for the token instead of
	 * doing the code exchange.
	 */
	String m_strCode = null;

	/**
	 * Mode flags from the intent: m_strAddDev non-null means adding a camera, m_strSetDevWifi
	 * non-null means only changing a known camera's wifi; getAccessToken may switch to add mode.
	 */
	String m_strAddDev     = null;
	String m_strSetDevWifi = null;		
	boolean m_bDevScanning = false;
	boolean m_bDevFindOK = false;
	boolean m_bDevFinddFail = false;
	long m_lFindDevTime = 0;
	/**
	 * Set just before MSG_TOKEN_OK clicks the scan button, and cleared by scanDev.
	 */
	boolean m_bAutoClickBtn = false;
	int m_iErrCode  = 0;
	boolean m_bMobileOpen = false;
	private String m_strDevDesc = null;
	private String m_strStreamID = null;
	boolean m_bResetDev = false;
	/**
	 * Settings from the password dialog: whether connAP's last argument is true for the home
	 * network, whether the automatic setup runs, and whether setDhcp leaves the camera on DHCP.
	 */
	boolean m_bCheckWifiPwd = true;
	boolean m_bAutoMode = true;
	boolean m_bDHCP = true;
	String  m_strNetIP;
	String  m_strNetMask;
	String  m_strGateway;
	
	/**
	 * Opens the activity cmsUtils names next, or else lets startActivity pick one from m_settings,
	 * then closes this activity.
	 */
	private void setdevFinish()
	{
	    if(cmsUtils.getNextActivity() != null)
	    {
			Intent myCamIntent = new Intent(SetupDevActivity.this, 
					cmsUtils.getNextActivity());
			SetupDevActivity.this.startActivity(myCamIntent);
	    }
	    else
	    {
	    	startActivity.startNextActivity(SetupDevActivity.this, m_settings);
	    }
		
		SetupDevActivity.this.finish();		
	}

	/**
	 * Runs on the worker thread started in onCreate. On success it stores both tokens in
	 * m_settings, marks MAIN_VIEW as the start screen and saves the prefs before deciding where to
	 * go; every failure ends in MSG_TOKEN_FAIL.
	 */
	private void getAccessToken(String sCode)
	{
		String strUrl = DEV_CENTER + "oauth/2.0/token";
		StringBuilder buf = new StringBuilder();
		try 
		{
			// OAuth authorization-code exchange: a form-encoded POST of the code, client id,
			// client secret and REDIRECT. Any reply other than 200, like any failure of the
			// exchange below, sends MSG_TOKEN_FAIL.
			if(m_strCode.equals("pcs") == false)
			{
				buf.append("grant_type=" + URLEncoder.encode("authorization_code", "UTF-8") + "&");
				buf.append("code=" + URLEncoder.encode(sCode, "UTF-8") + "&");
				buf.append("client_id=" + URLEncoder.encode(cmsUtils.getMetaValue("a"), "UTF-8") + "&");
				buf.append("client_secret=" + URLEncoder.encode(cmsUtils.getMetaValue("s"), "UTF-8") + "&");
				buf.append("redirect_uri=" + URLEncoder.encode(REDIRECT, "UTF-8"));
				byte[] data = buf.toString().getBytes("UTF-8");
				HttpURLConnection conn = (HttpsURLConnection) new URL(strUrl).openConnection();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.flush();
				out.close();

				int retCode = conn.getResponseCode();

				if (retCode == HttpURLConnection.HTTP_OK) 
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line,responseData = "";
					while ((line = in.readLine()) != null) 
					{
						responseData += line;
					}
					in.close();
					conn.disconnect();
					JSONObject retMsg = new JSONObject(responseData);
					String sRefreshToken = retMsg.getString("refresh_token");
					String sAccessToken = retMsg.getString("access_token");
					m_settings.setAccessToken(sAccessToken);
					m_settings.setRefreshToken(sRefreshToken);
					m_strToken = sAccessToken;
					m_strRefreshToken = sRefreshToken;
					m_settings.setStartActivity(Settings.START_ACTIVITY.MAIN_VIEW);
					m_settings.saveToSharedPreferences(m_prefs);
					// With no mode given, the account's camera list decides: a null list turns on
					// add mode and starts the scan through MSG_TOKEN_OK, a list leaves the
					// activity.
					if(m_strAddDev == null && m_strSetDevWifi == null)
					{
						pcsErr listErr = new pcsErr(-1, "");
						myCams = pcs.getMyCamList(m_settings.getAccessToken(), listErr);
						if( myCams == null)
						{
							m_strAddDev = "add";
							m_handler.sendMessage(m_handler.obtainMessage(MSG_TOKEN_OK));
						}
						else
						{
							setdevFinish();
						}
					}
					else
					{
						// A mode was given, so no list is fetched; MSG_TOKEN_OK starts the scan
						// for that mode.
						myCams = null;
						m_handler.sendMessage(m_handler.obtainMessage(MSG_TOKEN_OK));
					}
					
				} 
				else
				{
					m_handler.sendMessage(m_handler.obtainMessage(MSG_TOKEN_FAIL));
				}
			}
			else
			{
                // Token path through pcs: a result of at least two entries, access token first and
                // refresh token second, with error code 0 is needed; anything else sends
                // MSG_TOKEN_FAIL.
                pcsErr tokenErr = new pcsErr(-1, "");
            	String[] strToken = pcs.getTokenFromPCS(tokenErr);
            	if(tokenErr.getErrCode()!=0 || strToken == null || strToken.length < 2)
            	{
        			m_handler.sendMessage(m_handler.obtainMessage(MSG_TOKEN_FAIL));
            	}
            	else if(strToken != null)
            	{
            		if(strToken.length >= 2) //r[0]:access_token, r[1]:refresh_token
                	{
						m_strToken = strToken[0];
						m_strRefreshToken = strToken[1];                							
						m_settings.setAccessToken(m_strToken);
						m_settings.setRefreshToken(m_strRefreshToken);
						m_settings.setStartActivity(Settings.START_ACTIVITY.MAIN_VIEW);
						m_settings.saveToSharedPreferences(m_prefs);
						if(m_strAddDev == null && m_strSetDevWifi == null)
						{
							pcsErr listErr = new pcsErr(-1, "");
							myCams = pcs.getMyCamList(m_settings.getAccessToken(), listErr);
							if( myCams == null)
							{
								m_strAddDev = "add";
								m_handler.sendMessage(m_handler.obtainMessage(MSG_TOKEN_OK));
							}
							else
							{
								setdevFinish();
							}
						}
						else
						{
							myCams = null;
							m_handler.sendMessage(m_handler.obtainMessage(MSG_TOKEN_OK));
						}
                	}
            	}			
			}
		}
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
			m_handler.sendMessage(m_handler.obtainMessage(MSG_TOKEN_FAIL));
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
			m_handler.sendMessage(m_handler.obtainMessage(MSG_TOKEN_FAIL));
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			m_handler.sendMessage(m_handler.obtainMessage(MSG_TOKEN_FAIL));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			m_handler.sendMessage(m_handler.obtainMessage(MSG_TOKEN_FAIL));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			m_handler.sendMessage(m_handler.obtainMessage(MSG_TOKEN_FAIL));
		}
		
		return;
	}
	
	/**
	 * Manual step 0: on a worker thread, registers the camera or finds its stream ID, sets
	 * m_bRegisteredDevErr and m_iErrCode, and on success moves the manual handler to step
	 * CONN_IPC_AP_1. The automatic setup uses the same logic inline under CONN_MYWIFI_AP_1.
	 */
	private void regDev( Context c, Handler h)
	{		
		showConnTip(c.getResources().getString(
				cmsUtils.getRes(c, "tip_conning_baidu", "string")));
		
		new Thread(new Runnable()
		{
			public void run()
			{
				if(m_strIpcName == null || m_strIpcName.equals(""))
				{
					m_strIpcName = "my cam";
				}
				
	            m_bRegisteredDevErr = false;
				m_strToken = m_settings.getAccessToken();
				m_strRefreshToken = m_settings.getRefreshToken();
				
				String ret = null;

				// Changing wifi registers nothing: a stored stream ID is used as if it had just
				// been returned, and without one "-1" forces the lookup below.
				if(m_strSetDevWifi != null)
				{
					if(m_strStreamID == null)
					{
						ret = "-1";
					}
					else
					{
						ret = m_strStreamID;
					}
				}
				else
				{
					ret = pcs.registerDev(m_strIpcDevID, m_strToken, m_strIpcName);
				}
				
				m_bResetDev = false;
	            // A result longer than 5 characters is a new stream ID, and a new registration
	            // also makes the camera get resetDevParams; "-1" means look up the existing
	            // stream; "ff" is a connection error; null is a registration error. Another short
	            // result, such as "0", sets no error and keeps the old stream ID.
	            if(ret == null)
	            {
					m_iErrCode = ERR_REGISTER_IPC;
	            	m_bRegisteredDevErr = true;
	            }
	            else if(ret.length() > 5)
	            {
	        		m_strStreamID = ret;
	        		if(m_strSetDevWifi == null)
	        		{
	        			m_bResetDev = true;
	        		}
	            }
	            else if(ret.equals("-1"))
	            {
	        		// The lookup must return exactly two entries, stream ID and description; the
	        		// description replaces the camera name, and a stream ID shorter than 5
	        		// characters counts as a failure.
	        		String[] retDev = pcs.getMyCamStreamID(m_strToken, m_strIpcDevID);
	        		
		        	if(retDev != null && retDev.length == 2)
		        	{
		             	m_strStreamID = retDev[0];
		            	m_strDevDesc = retDev[1];
		            	m_strIpcName = m_strDevDesc;
		            	if(m_strStreamID == null || m_strStreamID.length() < 5)
		            	{
		    				m_iErrCode = ERR_REGISTER_IPC;
		    		    	m_bRegisteredDevErr = true;
		            	}        		
		        	}
		        	else
		        	{
		        		m_iErrCode = ERR_REGISTER_IPC;
		        	    m_bRegisteredDevErr = true;
		        	}        		
	            }
	            else if(ret.equals("ff"))
	            {
	        		m_iErrCode = ERR_CONN_PCS;
	        		m_bRegisteredDevErr = true;          	
	            }
	            
	            // Failure goes to m_handler, success to the manual handler h.
	            if(m_bRegisteredDevErr)
	            {
					m_handler.sendMessage(m_handler.obtainMessage(MSG_REGISTER_DEV_FAIL));
	            }
	            else
	            {
	            	m_SetIpcStep = CONN_IPC_AP_1;
					h.sendMessage(h.obtainMessage(CONN_IPC_AP_1));
	            }
			}
		}).start();	            
	}
	
	/**
	 * Sends the phone's standard offset to a new camera (not when only changing wifi). Hours go in
	 * the low bits, 13 is added to the hours for offsets west of UTC, and quarter hours go in the
	 * top two bits.
	 */
	private void setTimezone()
	{
		if(m_strSetDevWifi == null)
		{
			int iT = TimeZone.getDefault().getRawOffset()/1000/60;
			
			int iH = Math.abs(iT/60);
			if(iT < 0)
			{
				// West of UTC, e.g. UTC-3: iT = -180, iH = 3 + 13 = 16.
				iH += 13;
			}
			int iM = Math.abs(iT%60);
			byte bTimezone = (byte)iH;
			if(iM != 0)
			{
				// E.g. UTC+5:30: iT = 330, iH = 5, iM = 30, so 5 | (2 << 6) = 133, which the log
				// prints as the signed byte -123.
				bTimezone = (byte)(bTimezone|(iM/15)<<6);
			}
			
			cmsCmdStruct cmdTimezone = new cmsCmdStruct();
			cmdTimezone.cmsMainCmd = 75;
			cmdTimezone.cmsSubCmd = 40;
			// Only byte 1 is computed; the other three bytes are fixed at 0xff.
			cmdTimezone.bParams = new byte[] {(byte)0xff, bTimezone, (byte)0xff, (byte)0xff};
			boolean bSetTimezone = myCmsNet.setDevParam(SetupDevActivity.this, cmdTimezone);
			Log.d("setupdev", "set timezone ret " + bSetTimezone + "! timezone=" + bTimezone);				
		}
	}
	
	/**
	 * With a static address chosen, reads the camera's network block (74/8), changes it and writes
	 * it back as main command 75, so every byte beyond 15 keeps the camera's value. Nothing
	 * happens if the read fails or returns 30 bytes or fewer.
	 */
	private void setDhcp()
	{
		if(!m_bDHCP)
		{
			cmsCmdStruct cmsData = new cmsCmdStruct();
			
			cmsData.cmsMainCmd = 74;
			cmsData.cmsSubCmd = 8;
			cmsCmdStruct cmdNetParams = myCmsNet.getDevParam(SetupDevActivity.this, cmsData);
			
			if(cmdNetParams != null && cmdNetParams.bParams != null 
					&& cmdNetParams.bParams.length > 30)
			{
				cmdNetParams.cmsMainCmd = 75;
				
				// turn dhcp off and use the static address
				cmdNetParams.bParams[3] = 0;
				String[] strIP = cmsUtils.split(m_strNetIP, ".");
				if(strIP.length == 4 && !TextUtils.isEmpty(strIP[3]))
				{
					cmdNetParams.bParams[4] = (byte)Integer.parseInt(strIP[0]);
					cmdNetParams.bParams[5] = (byte)Integer.parseInt(strIP[1]);
					cmdNetParams.bParams[6] = (byte)Integer.parseInt(strIP[2]);
					cmdNetParams.bParams[7] = (byte)Integer.parseInt(strIP[3]);
				}				
				String[] strNetmask = cmsUtils.split(m_strNetMask, ".");
				if(strNetmask.length == 4 && !TextUtils.isEmpty(strNetmask[3]))
				{
					cmdNetParams.bParams[8] = (byte)Integer.parseInt(strNetmask[0]);
					cmdNetParams.bParams[9] = (byte)Integer.parseInt(strNetmask[1]);
					cmdNetParams.bParams[10] = (byte)Integer.parseInt(strNetmask[2]);
					cmdNetParams.bParams[11] = (byte)Integer.parseInt(strNetmask[3]);
				}				
				String[] strGateway = cmsUtils.split(m_strGateway, ".");
				if(strGateway.length == 4 && !TextUtils.isEmpty(strGateway[3]))
				{
					cmdNetParams.bParams[12] = (byte)Integer.parseInt(strGateway[0]);
					cmdNetParams.bParams[13] = (byte)Integer.parseInt(strGateway[1]);
					cmdNetParams.bParams[14] = (byte)Integer.parseInt(strGateway[2]);
					cmdNetParams.bParams[15] = (byte)Integer.parseInt(strGateway[3]);
				}				
				
				boolean bNetOK = myCmsNet.setDevParam(SetupDevActivity.this, cmdNetParams);						
				Log.d("setupdev", "set dhcp off ret " + bNetOK);
			}
		}
	}
	
	/**
	 * Builds the 97-byte wifi command. Byte 0 holds flags, bytes 1-32 the SSID, 33-64 the MAC
	 * field and 65-96 the password. getBytes() encodes in UTF-8 on Android, so a non-ASCII SSID
	 * takes more bytes than characters. The password dialog keeps the password to 32 bytes.
	 */
	private void setWifi()
	{
		byte[] bssid = m_strSSID.getBytes();
			
		// The MAC field gets this fixed string in place of the BSSID that showInpuPwdDlg stored.
		m_strWifiMac = "******";
		byte[] bmac = m_strWifiMac.getBytes();
			
		// set wifi
		cmsCmdStruct cmdWifi = new cmsCmdStruct();
		cmdWifi.cmsMainCmd = 72;
		cmdWifi.cmsSubCmd = 8;
		cmdWifi.bParams = new byte[97];

		String strPwd = m_strWifiPwd;
		if(m_iConnWifiType == 2)
		{
			// WEP networks (type 2) set the top bit of the flags byte.
			cmdWifi.bParams[0] |= 0x80;
			int iLen = m_strWifiPwd.length();
			// A WEP password of 5, 13 or 16 characters is sent in double quotes, so "abcde"
			// becomes 7 bytes.
			if(iLen == 5 || iLen == 13 || iLen == 16)
			{
				strPwd = "\"" + m_strWifiPwd + "\"";
			}
			Log.d("setupdev", "wep is " + cmdWifi.bParams[0]);
		}
			
		byte[] bpwd = strPwd.getBytes();
		// bssid holds the SSID's bytes, despite its name.
		System.arraycopy(bssid, 0, cmdWifi.bParams, 1, bssid.length);			
		System.arraycopy(bmac, 0, cmdWifi.bParams, 
				33, bmac.length);			
		System.arraycopy(bpwd, 0, cmdWifi.bParams, 
				65, bpwd.length);

		Boolean bOk = myCmsNet.cmsExecCMD(SetupDevActivity.this, cmdWifi);
		Log.d("setupdev", "set wifi ret " + bOk);			
	}
	
	/**
	 * Fills a zeroed 192-byte block: access token from byte 0, refresh token from byte 80, stream
	 * ID from byte 160. The block goes out as main command 75, sub command 39, and the return
	 * value is whether the camera accepted it.
	 */
	private boolean setToken()
	{
        byte[] bAccessToken = m_strToken.getBytes();
        byte[] bRefreshToken = m_strRefreshToken.getBytes();
        byte[] bStreamID = null;
        
        if(m_strStreamID != null)
        {
        	bStreamID = m_strStreamID.getBytes();
        }

		cmsCmdStruct cmdToken = new cmsCmdStruct();
		cmdToken.cmsMainCmd = 75;
		cmdToken.cmsSubCmd = 39;
		cmdToken.bParams = new byte[192]; 
		for(int i=0; i<cmdToken.bParams.length; i++)
		{
			cmdToken.bParams[i] = 0;
		}
		System.arraycopy(bAccessToken, 0, cmdToken.bParams, 0, bAccessToken.length);
		if(bRefreshToken != null)
		{
			System.arraycopy(bRefreshToken, 0, cmdToken.bParams, 80, bRefreshToken.length);
		}
		if(bStreamID != null)
		{
			System.arraycopy(bStreamID, 0, cmdToken.bParams, 
					160, bStreamID.length);
		}

		Boolean bOk_token = myCmsNet.setDevParam(SetupDevActivity.this, cmdToken);
		Log.d("setupdev", "set token info is " + bOk_token);
		return bOk_token;
	}
	
	/**
	 * Main command 72, sub command 6, with a zeroed 32-byte block that starts with a fixed string;
	 * run instead of resetDevParams when the camera was not newly registered.
	 */
	private void clearPushlist()
	{
		cmsCmdStruct cmdPush = new cmsCmdStruct();
		cmdPush.cmsMainCmd = 72;
		cmdPush.cmsSubCmd = 6;
		cmdPush.bParams = new byte[32];
		
		for(int i=0; i<cmdPush.bParams.length; i++)
		{
			cmdPush.bParams[i] = 0;
		}
		
		byte[] bSSID = "******".getBytes();
		System.arraycopy(bSSID, 0, cmdPush.bParams, 0, bSSID.length);

		boolean bClearPush = myCmsNet.cmsExecCMD(SetupDevActivity.this, cmdPush);			
		Log.d("setupdev", "clear push list ret " + bClearPush);
	}
	
	/**
	 * Main command 72, sub command 9, with a zeroed 64-byte block that starts with the same fixed
	 * string as clearPushlist.
	 */
	private void clearWifilist()
	{
		cmsCmdStruct cmdClearWifi = new cmsCmdStruct();
		cmdClearWifi.cmsMainCmd = 72;
		cmdClearWifi.cmsSubCmd = 9;
		cmdClearWifi.bParams = new byte[64];
		
		for(int i=0; i<cmdClearWifi.bParams.length; i++)
		{
			cmdClearWifi.bParams[i] = 0;
		}
		
		byte[] bSSID = "******".getBytes();
		System.arraycopy(bSSID, 0, cmdClearWifi.bParams, 0, bSSID.length);

		boolean bClearWifi = myCmsNet.cmsExecCMD(SetupDevActivity.this, cmdClearWifi);			
		Log.d("setupdev", "clear wifi list ret " + bClearWifi);
	}
	
	/**
	 * Main command 72, sub command 14, with no parameter bytes; run when registration returned a
	 * new stream ID (m_bResetDev).
	 */
	private void resetDevParams()
	{
		cmsCmdStruct cmdResetDev = new cmsCmdStruct();
		cmdResetDev.cmsMainCmd = 72;
		cmdResetDev.cmsSubCmd = 14;
		boolean bResetDev = myCmsNet.cmsExecCMD(SetupDevActivity.this, cmdResetDev);
		Log.d("setupdev", "reset dev ret " + bResetDev);	
	}
	
	/**
	 * Manual step 1: the user has joined the camera's access point by hand. Checks the phone's
	 * address, then on a worker thread reads the camera's ID and, if it matches, writes token,
	 * address and wifi settings before moving the manual handler to step 2.
	 */
	private void setDevParams( Context c, Handler h)
	{
		showConnTip(c.getResources().getString(
				cmsUtils.getRes(c, "tip_conning_baidu", "string")));

		mWifiAdmin = new WifiAdmin(SetupDevActivity.this);
        String strIP = cmsUtils.intToIp(mWifiAdmin.getIpAddress());
        // "192.168.58" must appear in the phone's address; otherwise the manual handler tells the
        // user to join the camera's network.
        String strIpcNet = m_strIpcIP.substring(0, 10);
        if(strIP.indexOf(strIpcNet) < 0)
        {
			m_bGetDevID = false;
			h.sendMessage(h.obtainMessage(MSG_CONN_IPC_FAIL));
			return;
        }
        
		// The message goes on the busy dialog that showConnTip just opened.
		String strTip = getResources().getString(
			cmsUtils.getRes(SetupDevActivity.this, "tip_ipc_no_data", "string"));
		m_tipDlg.setMessage(strTip);

		new Thread(new Runnable()
		{
			public void run()
			{
				// m_bGetDevID stops a second read while one is running; each failure below clears
				// it so the next attempt can read.
				if(!m_bGetDevID)
				{
					m_bGetDevID = true;
			    	
			    	cmsCmdStruct cmsVerInfo = new cmsCmdStruct();
			    	cmsVerInfo.cmsMainCmd = 74;
			    	cmsVerInfo.cmsSubCmd = 3;
			    	cmsCmdStruct cmsDevInfo = myCmsNet.getDevParam(SetupDevActivity.this, cmsVerInfo);    	
			    	// Device info (74/3) must be at least 78 bytes for cmsMenu.getDevID to read
			    	// the ID.
			    	if(cmsDevInfo != null && cmsDevInfo.bParams.length >= 78)
			    	{
			    		String strDevID = cmsMenu.getDevID(cmsDevInfo.bParams);
			    		if(strDevID != null && strDevID.equals(m_strIpcDevID))
			    		{
	    					// Order matters: reset or push-list clear first, then the token
	    					// (skipped after a registration error), then the static address, and
	    					// setWifi last.
	    					if(m_bResetDev)
	    					{
	    						resetDevParams();
	    					}
	    					else
	    					{
	    						clearPushlist();
	    					}
							if(!m_bRegisteredDevErr)
							{
								setToken();
							}
							setDhcp();
							setWifi();
	            	    	// Step 2 makes the manual dialog show its final text; the next "Next"
	            	    	// runs setDevOk.
	            	    	m_SetIpcStep = CONN_MYWIFI_AP_1;
	    					h.sendMessage(h.obtainMessage(m_SetIpcStep));
			    		}
	    				else
	    				{
	    					h.sendMessage(h.obtainMessage(MSG_GET_IPC_DATA_FAIL));
	    		        	m_bGetDevID = false;
	    				}	    		
			    	}
			    	else
			    	{
			    		h.sendMessage(h.obtainMessage(MSG_GET_IPC_DATA_FAIL));
			        	m_bGetDevID = false;
			    	}
			    	
				}
			}
		}).start();		
	}
	
	/**
	 * Last manual step: shows the same result dialog as the automatic setup.
	 */
	private void setDevOk( Context c)
	{
		tipDevSetupResult();
	}
	
	/**
	 * Runs the manual step for iStep; only 0, 1 and 2 pass the range test, so any other value does
	 * nothing.
	 */
	private void whatAction( Context c, int iStep, Handler h)
	{
		// E.g. iStep 2 passes (2 < 3 and 2 > -1), while IPC_REGISTER (3) and IPC_SET_FAIL (-1) do
		// not.
		if(iStep < IPC_REGISTER && iStep > IPC_SET_FAIL)
		{					
			switch(iStep)
			{
			case TEST_WIFI_PWD:
        		regDev(this,  h);
			    break;
			case CONN_IPC_AP_1:
				setDevParams(this, h);
				break;
			case CONN_MYWIFI_AP_1:
				setDevOk(this);
				break;
			}
		}
	}
	
	AlertDialog   m_cmsDlg;
	
	/**
	 * Guided setup: one dialog whose "Next" runs the current step through whatAction and whose
	 * "Last" steps back one. The steps advance by posting their step number to h, which retitles
	 * the same dialog.
	 */
	private void setDevManual(Context c)
	{
		m_SetIpcStep = 0;
		if(m_tipDlg != null)
		{
			m_tipDlg.dismiss();
			m_tipDlg = null;
		}
		
		// First closes any busy dialog that regDev or setDevParams opened; the two failure codes
		// show their own dialog and return before retitling.
		final Handler h  = new Handler() 
		{
			public void handleMessage(Message msg)
			{
				String strTip = "";
				String strTitle = "";
				if(m_tipDlg != null)
				{
					m_tipDlg.dismiss();
				}
				switch(msg.what)
				{
				case 0:
					strTip = "manual_set_dev_1";
					strTitle = "manual_set_dev_title_1";
					break;
				case 1:
					// Step 1 asks the user to join the camera's access point, so its password goes
					// to the clipboard first.
					ClipboardManager clipboard = 
							(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("pwd", IPC_AP_PWD);
					clipboard.setPrimaryClip(clip);
					strTip = "manual_set_dev_2";
					strTitle = "manual_set_dev_title_2";
					break;
				case 2:
					strTip = "manual_set_dev_3";
					strTitle = "manual_set_dev_title_3";
					break;
				// The camera returned no usable info or a different ID; only an OK button is
				// offered.
				case MSG_GET_IPC_DATA_FAIL:
					AlertDialog.Builder dlgOK = new AlertDialog.Builder(c);			
					dlgOK.setTitle(getResources().getString(
							cmsUtils.getRes(c, "app_name", "string")));
					dlgOK.setCancelable(false);
					strTip = "manual_set_dev_get_params_err";
					final String strErr = getResources().getString(
							cmsUtils.getRes(c, strTip, "string"));
					dlgOK.setMessage(strErr);
					dlgOK.setPositiveButton(cmsUtils.getRes(c, "btn_cam_ok", "string"), null);			
					dlgOK.create().show();
					return;
				case MSG_CONN_IPC_FAIL:
					AlertDialog.Builder dlgOK_conn = new AlertDialog.Builder(c);			
					dlgOK_conn.setTitle(getResources().getString(
							cmsUtils.getRes(c, "app_name", "string")));
					dlgOK_conn.setCancelable(false);
					strTip = "manual_set_dev_conn_err";
					final String strErr_conn = getResources().getString(
							cmsUtils.getRes(c, strTip, "string"));
					dlgOK_conn.setMessage(strErr_conn);
					dlgOK_conn.setPositiveButton(cmsUtils.getRes(c, "btn_enter_wifi_set", "string"), 
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								c.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
							}
						});
					dlgOK_conn.setNegativeButton(cmsUtils.getRes(c, "btn_cam_back", "string"), null);			
					dlgOK_conn.create().show();
					return;
				default:
					return;
				}
				// Reaches here only for steps 0 to 2; the step's resource names retitle m_cmsDlg.
				m_cmsDlg.setTitle(c.getResources().getString(
					cmsUtils.getRes(c, strTitle, "string")));
				m_cmsDlg.setMessage(c.getResources().getString(
					cmsUtils.getRes(c, strTip, "string")));
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(cmsUtils.getRes(c, "manual_set_dev_title_1", "string"));
		builder.setMessage(cmsUtils.getRes(c, "manual_set_dev_1", "string"));
		builder.setPositiveButton(cmsUtils.getRes(c, "manual_set_dev_next", "string"), 
				new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// Runs whatever step m_SetIpcStep holds; the step's worker, not this click, moves
				// the step forward.
				cmsUtils.setDlgShow(m_cmsDlg, true);
				whatAction( SetupDevActivity.this, m_SetIpcStep, h);
			}
		});
		builder.setNeutralButton(cmsUtils.getRes(c, "manual_set_dev_last", "string"), 
				new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				cmsUtils.setDlgShow(m_cmsDlg, true);
				// Step 0 has nothing before it; otherwise this moves back one and shows that
				// step's text without running it.
				if(m_SetIpcStep>0)
				{
					m_SetIpcStep = m_SetIpcStep-1;
					h.sendMessage(h.obtainMessage(m_SetIpcStep));
				}			
			}
		});
		builder.setNegativeButton(cmsUtils.getRes(c, "btn_cam_back", "string"), 
			new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				cmsUtils.setDlgShow(m_cmsDlg, false);
			}
		});
		
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() 
                        {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
            {
    			cmsUtils.setDlgShow(m_cmsDlg, false);
                // Returning false leaves the key to the dialog's normal handling.
                return false;
            }
        });	
		
		m_cmsDlg = builder.create();
		m_cmsDlg.setOnDismissListener(null);
		
		m_cmsDlg.show();
	}	

	/**
	 * Asks for the password of the network at position in m_wifi_list and, on OK, checks the input
	 * and starts the automatic or manual setup. SSID, BSSID and type are stored in fields as soon
	 * as the dialog opens.
	 */
	private void showInpuPwdDlg(final Context context, final int position)
	{		
		AlertDialog.Builder addWifiDlg = new AlertDialog.Builder(context);

		LayoutInflater factory = LayoutInflater.from(context);
		final View mainView = factory.inflate(
				cmsUtils.getRes(context, "wifi_input_pwd", "layout"), null);
		
		TextView tvWifiTip  = (TextView)mainView.findViewById(
				cmsUtils.getRes(context, "tvWifiTip", "id"));
		TextView tvPwdTip  = (TextView)mainView.findViewById(
				cmsUtils.getRes(context, "tvPwdTip", "id"));
		final EditText etInputPwd  = (EditText)mainView.findViewById(
				cmsUtils.getRes(context, "et_ignore_wifi", "id"));
		final EditText etIpAddr = (EditText)mainView.findViewById(
				cmsUtils.getRes(context, "cms_net_ip", "id"));
		final EditText etNetMask = (EditText)mainView.findViewById(
				cmsUtils.getRes(context, "cms_net_mask", "id"));
		final EditText etGateway = (EditText)mainView.findViewById(
				cmsUtils.getRes(context, "cms_net_gateway", "id"));
		final LinearLayout layout_dhcp = (LinearLayout)mainView.findViewById(
				cmsUtils.getRes(context, "layout_dhcp", "id"));
		final LinearLayout layout_adset = (LinearLayout)mainView.findViewById(
				cmsUtils.getRes(context, "layout_adset", "id"));
		final CheckBox ckAutoMode = (CheckBox)mainView.findViewById(
				cmsUtils.getRes(context, "check_auto_mode", "id"));
		final CheckBox ckDHCP = (CheckBox)mainView.findViewById(
				cmsUtils.getRes(context, "check_dhcp", "id"));
		final CheckBox ckAdset = (CheckBox)mainView.findViewById(
				cmsUtils.getRes(context, "check_adset", "id"));

		final CheckBox ckShowPwd  = (CheckBox)mainView.findViewById(
				cmsUtils.getRes(context, "showWifiPwd", "id"));
		final CheckBox ckCheckPwd  = (CheckBox)mainView.findViewById(
				cmsUtils.getRes(context, "checkWifiPwd", "id"));
		TextView tvAddWifiTip  = (TextView)mainView.findViewById(
				cmsUtils.getRes(context, "tvAddWifiTip", "id"));
		tvAddWifiTip.setVisibility(View.VISIBLE);

		boolean bInputPwd;
		// A network counts as open when its capabilities mention none of WEP, WPA and EAP; such a
		// network gets no password field and an empty password.
		if(getOpenWifi(m_wifi_list.get(position).capabilities))
		{
			bInputPwd = false;// open wifi 
		}
		else
		{
			bInputPwd = true;// need input password
		}

		// The dialog is shown only for a list row, so position points into m_wifi_list as it was
		// then.
		m_strSSID = m_wifi_list.get(position).SSID;//wifi SSID;
		m_strWifiMac = m_wifi_list.get(position).BSSID;//wifi mac		
		m_iConnWifiType = getWifiType(m_wifi_list.get(position).capabilities);//wifi type
		
		int iSignal = m_wifi_list.get(position).level;

		String strSignal = "";
		if(iSignal <= -95)
		{
			strSignal = getResources().getString(
				cmsUtils.getRes(SetupDevActivity.this, "tip_dev_wifi_level_low", "string"));
		}
		
		addWifiDlg.setTitle(cmsUtils.getRes(SetupDevActivity.this, "tip_net_wifi_pwd", "string"));

		etInputPwd.setVisibility(bInputPwd?View.VISIBLE:View.GONE);
		tvWifiTip.setVisibility(bInputPwd?View.VISIBLE:View.GONE);
		tvPwdTip.setVisibility(bInputPwd?View.VISIBLE:View.GONE);
		ckShowPwd.setVisibility(bInputPwd?View.VISIBLE:View.GONE);
		ckCheckPwd.setVisibility(bInputPwd?View.VISIBLE:View.GONE);
		
		tvWifiTip.setText("SSID: " + m_strSSID);
		ckShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{  
			@Override  
			public void onCheckedChanged(CompoundButton buttonView,    
			boolean isChecked) 
			{  
				etInputPwd.setInputType( isChecked 
						? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD 
								: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);  
			}  
		});
		// The listener is attached first, so this call runs it and the password starts out
		// visible.
		ckShowPwd.setChecked(true);
		ckCheckPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{  
			@Override  
			public void onCheckedChanged(CompoundButton buttonView,    
			boolean isChecked) 
			{  
				m_bCheckWifiPwd = isChecked;
			}  
		});
		
		// The box is read inverted on OK: checked means manual setup. Each toggle also unchecks
		// the password check box.
		ckAutoMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{  
			@Override  
			public void onCheckedChanged(CompoundButton buttonView,    
			boolean isChecked) 
			{  
				ckCheckPwd.setChecked(false);
			}  
		});
		
		ckDHCP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{  
			@Override  
			public void onCheckedChanged(CompoundButton buttonView,    
			boolean isChecked) 
			{
				// The first time the box is toggled with an empty address, the fields are filled
				// from the phone's own address, mask and gateway; mWifiAdmin is the one scanDev
				// made.
				if(etIpAddr.getText().toString().equals(""))
				{
					etIpAddr.setText(cmsUtils.intToIp(mWifiAdmin.getIpAddress()));
					etNetMask.setText(cmsUtils.intToIp(mWifiAdmin.getNetmask()));
					etGateway.setText(cmsUtils.intToIp(mWifiAdmin.getGateway()));
				}
				layout_dhcp.setVisibility(isChecked?View.GONE:View.VISIBLE);
			}  
		});
		
		ckAdset.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{  
			@Override  
			public void onCheckedChanged(CompoundButton buttonView,    
			boolean isChecked) 
			{
				layout_adset.setVisibility(isChecked?View.VISIBLE:View.GONE);
			}  
		});	

		addWifiDlg.setPositiveButton(cmsUtils.getRes(context, "btn_cam_ok", "string"), 
			new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String strPwd = "";
				if(bInputPwd)
				{
					strPwd = etInputPwd.getText().toString().trim();
				}
				
				// WEP and WPA networks (type 2 or 3) need a password of at least 5 characters, and
				// the camera's wifi command holds at most 32 bytes of it. Any other one only shows
				// tip_pwd_err and starts nothing.
				if(m_iConnWifiType > 1
				&& (strPwd.length() < 5 || strPwd.getBytes().length > 32))
				{
					showToast(cmsUtils.getRes(context, "tip_pwd_err", "string"));								
				}				
				else 
				{
					// Reached only with a valid password or an open network; for types 1 and 4 any
					// length passes.
					m_bAutoMode = !ckAutoMode.isChecked();
					
					m_bDHCP = ckDHCP.isChecked();
					if(!m_bDHCP)
					{
						cmsUtils.setDlgShow(m_cmsDlg, true);
						
						Context c = SetupDevActivity.this;
						boolean bNetIpOK = false;
						String strErrTip = null;
						m_strNetIP = etIpAddr.getText().toString();
						// Each field must be four dotted numbers of up to three digits, as setDhcp
						// parses them. Errors for all three fields are collected into one message,
						// one per line, and the flow does not start.
						if(!TextUtils.isEmpty(m_strNetIP))
						{
							if(m_strNetIP.matches(IP_FORMAT))
							{
								bNetIpOK = true;
							}
						}
						
						boolean bNetmaskOK = false;
						m_strNetMask = etNetMask.getText().toString();
						if(!TextUtils.isEmpty(m_strNetMask))
						{
							if(m_strNetMask.matches(IP_FORMAT))
							{
								bNetmaskOK = true;
							}
						}
						
						boolean bNetGatewayOK = false;
						m_strGateway = etGateway.getText().toString();
						if(!TextUtils.isEmpty(m_strGateway))
						{
							if(m_strGateway.matches(IP_FORMAT))
							{
								bNetGatewayOK = true;
							}
						}
						
						if(!bNetIpOK)
						{
							strErrTip = "";
							strErrTip += c.getResources().getString(
								cmsUtils.getRes(c, "cms_net_ip_err", "string")) + "\n";
						}
						if(!bNetmaskOK)
						{
							if(strErrTip == null)
							{
								strErrTip = "";
							}
							strErrTip += c.getResources().getString(
									cmsUtils.getRes(c, "cms_net_mask_err", "string")) + "\n";						
						}
						if(!bNetGatewayOK)
						{
							if(strErrTip == null)
							{
								strErrTip = "";
							}
							strErrTip += c.getResources().getString(
									cmsUtils.getRes(c, "cms_net_gateway_err", "string"));						
						}

						// Any field error shows the list and stops here without starting the
						// setup.
						if(strErrTip != null)
						{
							AlertDialog.Builder dlgErr = new AlertDialog.Builder(SetupDevActivity.this)
							.setTitle(cmsUtils.getRes(c, "app_name", "string"))
							.setMessage(strErrTip)
							.setPositiveButton(cmsUtils.getRes(c, "btn_cam_ok", "string"), null);
							dlgErr.show();
							return;
						}
					}
					
					// Normally made in onCreate; rebuilt with the same devrow if missing.
					if(myCmsNet == null)
					{
						myCmsNet = new cmsNetUtils();
		        		myCmsNet.setNatConn(false, devrow);		
					}
					
					m_strWifiPwd = strPwd;//wifi password
					// The automatic start handler replaces this step value at once.
					m_SetIpcStep = MSG_GET_IPC_DEVID;
        			m_bGetDevID = false;
        			m_iConnIPC_num = 0;
        			m_bExitThread = false;
            	    m_bRegisteredDevErr = false;
        			
					// Automatic setup: a 0 to 100 progress dialog, TimeThread ticking it once a
					// second, and MSG_GET_IPC_DEVID as the first step.
					if(m_bAutoMode)
					{
						m_tipDlg = new ProgressDialog(SetupDevActivity.this);
						m_tipDlg.setTitle(cmsUtils.getRes(SetupDevActivity.this, "tip_set_ipc_title", "string"));
						m_tipDlg.setMessage(getResources().getString(
							cmsUtils.getRes(SetupDevActivity.this, "tip_ipc_setting", "string")));
						m_tipDlg.setMax(100);
						m_tipDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						m_tipDlg.setProgressNumberFormat(null);
	        			m_tipDlg.setCanceledOnTouchOutside(false);
						m_tipDlg.show();
						cmsUtils.setPrgDlg(m_tipDlg);
						TimeThread tt = new TimeThread();// 启动线程
						tt.start();
						m_handler.sendMessage(m_handler.obtainMessage(MSG_GET_IPC_DEVID));
					}
					else
					{
						setDevManual(SetupDevActivity.this);
					}
				}
			}
		});

		addWifiDlg.setNegativeButton(cmsUtils.getRes(context, "btn_cam_cancel", "string"), null);
		addWifiDlg.setView(mainView);
		addWifiDlg.create().show();

		// Runs when the dialog opens, not on OK: mobile data is turned off and remembered in
		// m_bMobileOpen, so onDestroy can turn it back on.
		m_bMobileOpen = cmsUtils.getMobileDataStatus(SetupDevActivity.this, 
				"getMobileDataEnabled");
        if(m_bMobileOpen)
        {
			cmsUtils.setMobileDataStatus(SetupDevActivity.this, false);
        }
	}
	
	/**
	 * Lists m_wifi_list for the camera's target network. EAP networks are refused, and a WEP
	 * choice is allowed only when the phone is on a WEP network; any other choice opens the
	 * password dialog.
	 */
	private void showWifiList(final Context context)
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(SetupDevActivity.this);
        LayoutInflater factory = LayoutInflater.from(SetupDevActivity.this);           
        final View textEntryView = factory.inflate(
        		cmsUtils.getRes(context, "cms_nor_win", "layout"), null);
        builder.setIcon(cmsUtils.getRes(context, "camera", "drawable"));
        builder.setTitle(cmsUtils.getRes(context, "dev_net_wifi_set", "string"));
        builder.setView(textEntryView);
        LinearLayout layoutMain = (LinearLayout)textEntryView.findViewById(
        		cmsUtils.getRes(context, "layout_main_win", "id"));
        ListView lvWifi = new ListView(context);
		lvWifi.setAdapter(new ItemAdapter(1));
		layoutMain.addView(lvWifi);

		AlertDialog tipWifilistDlg = null;
		
		lvWifi.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id)
            {			
				// Type above 3 is EAP (see getWifiType).
				int iEncryption = getWifiType(m_wifi_list.get(position).capabilities);
				if(iEncryption > 3)
			    {
			    	showToast(cmsUtils.getRes(SetupDevActivity.this, "tip_net_wifi_ap_sel_err", "string"));
			    }
			    else if(m_iWifiType != 2
			    && iEncryption == 2)
			    {
					if(m_tipDlg != null)
					{
						m_tipDlg.dismiss();
						m_tipDlg = null;
					}
					
					AlertDialog.Builder dlgWifiErr = new AlertDialog.Builder(SetupDevActivity.this);			
					dlgWifiErr.setTitle(getResources().getString(
							cmsUtils.getRes(SetupDevActivity.this, "app_name", "string")));
					dlgWifiErr.setCancelable(true);
					dlgWifiErr.setMessage(getResources().getString(
							cmsUtils.getRes(SetupDevActivity.this, "tip_wifi_wep_sel_err", "string")));
					dlgWifiErr.setPositiveButton(cmsUtils.getRes(SetupDevActivity.this, "btn_cam_ok", "string"), 
							new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							setdevFinish();
						}
					});

					dlgWifiErr.setNegativeButton(cmsUtils.getRes(SetupDevActivity.this, "btn_cam_cancel", "string"), null);			
					dlgWifiErr.create().show();
			    }
			    else
				{				
					showInpuPwdDlg(context, position);
				}
            }

		});
		
		tipWifilistDlg = builder.create();
		// On close, brings back the scan and help buttons if they are hidden.
		tipWifilistDlg.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				if(m_btnScanWifi.getVisibility() != View.VISIBLE)
				{
		    		m_btnScanWifi.setVisibility(View.VISIBLE);
					btnHelp.setVisibility(View.VISIBLE);
		    		m_tvTip.setText(cmsUtils.getRes(SetupDevActivity.this, "guide_set_dev_tip1", "string"));
				}
			}
		});
		tipWifilistDlg.show();	
	}	

	/**
	 * Lets the user pick one camera when the last scan pass found two or more; a pick replaces the
	 * SSID and ID that scanDev chose by signal strength.
	 */
	private void showDevList(final Context context)
	{	
		if(m_iApNum >= 2)
		{
			try
			{
		        AlertDialog.Builder builder = new AlertDialog.Builder(SetupDevActivity.this);
		        LayoutInflater factory = LayoutInflater.from(SetupDevActivity.this);           
		        final View textEntryView = factory.inflate(
		        		cmsUtils.getRes(context, "cms_nor_win", "layout"), null);
		        builder.setTitle(cmsUtils.getRes(context, "dev_sel_tip", "string"));
		        builder.setView(textEntryView);
		        LinearLayout layoutMain = (LinearLayout)textEntryView.findViewById(
		        		cmsUtils.getRes(context, "layout_main_win", "id"));
		        ListView listDev = new ListView(context);
		        listDev.setAdapter(new ItemAdapter(2));
		        layoutMain.addView(listDev);

				final AlertDialog tipWifilistDlg = builder.create();
				tipWifilistDlg.setOnDismissListener(null);		
				tipWifilistDlg.show();

				listDev.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> parent, View view,
		                        int position, long id)
		            {			
						// Positions match m_dev_list because the adapter's count, m_iApNum, equals
						// its size after an add-mode scan.
						myIPC_AP_SSID = m_dev_list.get(position).SSID;
						m_strIpcDevID = cmsMenu.getDevIDByMac(m_dev_list.get(position).BSSID);
						m_tvTipDevScan.setText("ID:"+m_strIpcDevID);								
						tipWifilistDlg.dismiss();
			        }

				});			
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}	
	}

	/**
	 * Formats the standard offset for display: UTC+5:45 gives "+5:45", UTC-3:30 gives "-3:30" (iH
	 * = -210 / 60 = -3 by truncation, iM = 30), UTC gives "+0".
	 */
	private String getTimezone()
	{
		int iT = TimeZone.getDefault().getRawOffset()/1000/60;
		int iH = iT/60;
		int iM = Math.abs(iT%60);
		String strH;
		if(iH >= 0)
		{
			strH = "+" + Integer.toString(iH);
		}
		else
		{
			strH = Integer.toString(iH);
		}
				
		String ret = null;
		if(iM == 0)
		{
			ret = strH;
		}
		else
		{
			ret = strH + ":" + Integer.toString(iM);
		}
		
		return ret;
		
	}
	/**
	 * Asks for the new camera's name, then opens the wifi list; Back leaves the activity. Only the
	 * name field is added to the layout.
	 */
	private void showFindDevTip(Context c)
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        LayoutInflater factory = LayoutInflater.from(c);           
        final View textEntryView = factory.inflate(
        		cmsUtils.getRes(c, "cms_nor_win", "layout"), null);
        builder.setTitle(cmsUtils.getRes(c, "app_name", "string"));
        builder.setView(textEntryView);
        
        TextView tvTip = new TextView(c);
        tvTip.setText(cmsUtils.getRes(c, "dev_name_tip", "string"));
        final EditText etDevName = new EditText(c);
        tvTip.setPadding(10, 10, 10, 10);
        etDevName.setPadding(10, 10, 10, 10);
        etDevName.setText(cmsUtils.getRes(c, "my_cam", "string"));
        etDevName.setGravity(Gravity.CENTER);

        TextView tvTip1 = new TextView(c);
        tvTip1.setText(cmsUtils.getRes(c, "dev_timezone_set", "string"));
        final EditText etTimezone = new EditText(c);
        tvTip1.setPadding(10, 10, 10, 10);
        etTimezone.setPadding(10, 10, 10, 10);
        etTimezone.setText("GMT"+getTimezone());
        etTimezone.setGravity(Gravity.CENTER);
        etTimezone.setEnabled(false);

        LinearLayout layout = (LinearLayout)textEntryView.findViewById(
        		cmsUtils.getRes(c, "layout_main_win", "id"));        
        layout.addView(tvTip);
        layout.addView(etDevName);

		builder.setPositiveButton(cmsUtils.getRes(SetupDevActivity.this, "btn_cam_ok", "string"), 
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// An empty name is allowed here; regDev and the register step replace it with "my
				// cam".
				m_strIpcName = etDevName.getText().toString();						
				showWifiList(SetupDevActivity.this);
			}
		});

		builder.setNegativeButton(cmsUtils.getRes(SetupDevActivity.this, "btn_cam_back", "string"), 
			new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				setdevFinish();
			}
		});	
		
		builder.setCancelable(true);	
		AlertDialog dlgMenu = builder.create();
		dlgMenu.setOnDismissListener(null);
		
		dlgMenu.show();
	}	
	
	/**
	 * Wifi-change mode: confirms the found camera's ID before opening the wifi list, or leaves the
	 * activity on cancel.
	 */
	private void showFindDevTip()
	{		
		String strMsg;
		{
			strMsg = getResources().getString(
					cmsUtils.getRes(SetupDevActivity.this, "tip_find_dev", "string"));
			strMsg += m_strIpcDevID + "\uff01\n" + getResources().getString(
					cmsUtils.getRes(SetupDevActivity.this, "tip_dev_set_continue", "string"))
				+ "\n";
		}
		
		new AlertDialog.Builder(SetupDevActivity.this)
		.setTitle(cmsUtils.getRes(SetupDevActivity.this, "app_name", "string"))
		.setMessage(strMsg)
		.setPositiveButton(cmsUtils.getRes(SetupDevActivity.this, 
				"btn_cam_ok", "string"), 
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{									
				showWifiList(SetupDevActivity.this);
			}
		})
		.setNegativeButton(cmsUtils.getRes(SetupDevActivity.this, "btn_cam_cancel", "string"), 
			new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				setdevFinish();
			}
		})
		.show();
	}	

	/**
	 * OK clicks the scan button, which scans again unless a camera has already been found.
	 */
	private void showNoFindDevTip()
	{		
		String strMsg;
		{
			strMsg = getResources().getString(
					cmsUtils.getRes(SetupDevActivity.this, "tip_ipc_no_on", "string"));
		}
		
		new AlertDialog.Builder(SetupDevActivity.this)
		.setTitle(cmsUtils.getRes(SetupDevActivity.this, "app_name", "string"))
		.setMessage(strMsg)
		.setPositiveButton(cmsUtils.getRes(SetupDevActivity.this, 
				"btn_cam_ok", "string"), 
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{									
				// performClick runs the button's listener, so this is the same as the user tapping
				// it.
				m_btnScanWifi.performClick();
			}
		})
		.setNegativeButton(cmsUtils.getRes(SetupDevActivity.this, "btn_cam_cancel", "string"), 
			new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				setdevFinish();
			}
		})
		.show();
	}		
	
	/**
	 * Closes the progress dialog, which also makes TimeThread stop, then shows the error text
	 * named by strRes.
	 */
	private void showSetDevErrTip(String strRes)
	{
		if(m_tipDlg != null)
		{
			m_tipDlg.dismiss();
			m_tipDlg = null;
		}
		AlertDialog.Builder dlgWifiErr = new AlertDialog.Builder(SetupDevActivity.this);			
		dlgWifiErr.setTitle(getResources().getString(
				cmsUtils.getRes(SetupDevActivity.this, "app_name", "string")));
		dlgWifiErr.setCancelable(true);
		dlgWifiErr.setMessage(getResources().getString(
				cmsUtils.getRes(SetupDevActivity.this, strRes, "string")));
		dlgWifiErr.setPositiveButton(cmsUtils.getRes(SetupDevActivity.this, "btn_cam_ok", "string"), null);			
		dlgWifiErr.create().show();	
	}
	
	/**
	 * A new receiver is made each time, so every path that registers it must unregister it once;
	 * onDestroy unregisters the last one.
	 */
	private void setWifiReceverON()
	{
		myWifiBroadCastReceiver = new wifiBroadCastReceiver();
		IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(myWifiBroadCastReceiver, intentFilter);
	}	
	
	/**
	 * Tells a camera access point from other networks by checking that its SSID matches the ID
	 * derived from its BSSID.
	 */
	private boolean isIpcAP(ScanResult wifiIPC)
	{
		boolean ret = false;
		
		String strSsid = wifiIPC.SSID;
		String strMac = wifiIPC.BSSID;

		// SSID must start with the literal prefix and have at least 11 characters, so the
		// 6-character tail below can be cut.
		if(strSsid.indexOf("iermu") == 0
		&& strSsid.length() >= 11)
		{
			String strDevID = cmsMenu.getDevIDByMac(strMac);
			int iLen = strDevID.length();
			if(iLen > 6)
			{
				// E.g. an ID ending "123456" matches an SSID ending "123456"; IDs of 6 characters
				// or fewer never match.
				String strMatch = strDevID.substring(iLen - 6);
				String strIpc = wifiIPC.SSID.substring(strSsid.length() - 6);
				if(strMatch.equals(strIpc))
				{
					ret = true;
				}
			}
		}
		
		return ret;
	}

	/**
	 * Scans for up to 10 seconds on a worker thread and reports to a local handler. In add mode
	 * the strongest camera access point is chosen; in wifi-change mode the one whose ID equals
	 * m_strMyIpcDevID.
	 */
	private void scanDev()
	{				
		if(m_tvTipDevScan.getVisibility() != View.VISIBLE)
		{
			m_tvTipDevScan.setVisibility(View.VISIBLE);
		}
		
		if(m_bAutoClickBtn)
		{
			m_bAutoClickBtn = false;
		}
		// Taps during a scan are ignored; the handler clears the flag for every message it gets.
		if(!m_bDevScanning)
		{				
			m_bDevScanning = true;
			m_iApNum = 0;
			m_tvTipDevScan.setText(cmsUtils.getRes(SetupDevActivity.this, 
    				"dev_wait_scanning", "string"));
			final Handler h = new Handler()
			{
				public void handleMessage(Message msg)
				{
					switch(msg.what)
					{
					case 0:
						if(m_tipDlg != null)
						{
							m_tipDlg.dismiss();
						}
						// true means a camera was seen in at least two scan results; false means
						// the 10 seconds ran out.
						boolean bIPC_ON = (Boolean)msg.obj;
						if(bIPC_ON)
						{
							
					    	m_iConnIPC_num = 0;
							if(m_strSetDevWifi != null)
							{
								showFindDevTip();
							}
							else if(m_strAddDev != null)
							{
								// With one access point the camera was already chosen during the
								// scan, so no list is needed.
								if(m_iApNum > 1)
								{
									showDevList(SetupDevActivity.this);
								}
							}
							m_tvTipDevScan.setText("ID:"+m_strIpcDevID);
							m_bDevFindOK = true;
						}
						else
						{
							if(m_btnScanWifi.getVisibility() != View.VISIBLE)
							{
					    		m_btnScanWifi.setVisibility(View.VISIBLE);
								btnHelp.setVisibility(View.VISIBLE);
					    		m_tvTip.setText(cmsUtils.getRes(SetupDevActivity.this, "guide_set_dev_tip1", "string"));
							}
							m_tvTipDevScan.setText(cmsUtils.getRes(SetupDevActivity.this, 
									"dev_not_find", "string"));
							showToast(cmsUtils.getRes(SetupDevActivity.this, 
									"tip_ipc_no_on", "string"));
							m_bDevFinddFail = true;
						}
						break;
					case -1:
						if(m_tipDlg != null)
						{
							m_tipDlg.dismiss();
						}
						showToast(cmsUtils.getRes(SetupDevActivity.this, 
								"tip_phone_wifi_err", "string"));
						break;
					default:
						break;
					}
					// Clearing the flag here means a scan ended by the wifi-off message can be
					// started again too.
					m_bDevScanning = false;
				}
			};
	
			new Thread(new Runnable()
			{
				public void run()
				{
					m_bDevFinddFail = false;
					m_bDevFindOK = false;
					long lSt = System.currentTimeMillis();
					boolean bIPC_ON = false;
					int iScanNum = 0;
					// Each pass takes about 1.5 seconds of scanning plus a 0.5 second pause, so
					// about five passes fit.
					while((System.currentTimeMillis()-lSt) < 10000)// in 10s
					{	
						m_iApNum = 0;
						bIPC_ON = false;
						if (mWifiAdmin != null)
						{
							mWifiAdmin = null;
						}
						mWifiAdmin = new WifiAdmin(SetupDevActivity.this);
		
						int wifiState = mWifiAdmin.checkState();
						// Wifi off: report -1 and end the thread at once.
						if( wifiState != WifiManager.WIFI_STATE_ENABLED)
						{
							h.sendMessage(h.obtainMessage(-1));
							return;
						}
		
						m_myWifiID = mWifiAdmin.getNetWorkId();
						m_iWifiType = 3;
		
						// Three scan requests 500 ms apart, then the results are read once.
						mWifiAdmin.startScan();
						SystemClock.sleep(500);
						mWifiAdmin.startScan();
						SystemClock.sleep(500);
						mWifiAdmin.startScan();
		
						List<ScanResult> list = mWifiAdmin.getWifiList();
		
						if (list != null)
						{
							int iLen = list.size();
		
							if (m_wifi_list == null)
								m_wifi_list = new ArrayList<ScanResult>();
		
							if (m_dev_list == null)
								m_dev_list = new ArrayList<ScanResult>();
		
							// Each pass rebuilds both lists, so they hold only the last pass's
							// results.
							m_wifi_list.clear();
							m_dev_list.clear();
		
							for (int i = 0; i < iLen; i++)
							{
								ScanResult mScanResult = list.get(i);
								if (isIpcAP(mScanResult))
								{
									m_dev_list.add(mScanResult);
									if(m_strAddDev != null)
									{
										// iScanNum is not reset between passes: the first sighting
										// only sets it to 1, and a second sighting, in the same
										// pass or a later one, sets bIPC_ON.
										if(iScanNum>0)
										{
											bIPC_ON = true;
										}
										iScanNum++;
										// The first camera in a pass sets the baseline, and a
										// stronger one replaces it; only the first one sets
										// myIPC_AP_BSSID.
										if(m_iApNum == 0)
										{
			             				    myIpcWifiLevel = mScanResult.level;
				             				myIPC_AP_SSID = mScanResult.SSID;
				    		           		IPC_AP_TYPE   = getWifiType(mScanResult.capabilities);
				    		           		myIPC_AP_BSSID = mScanResult.BSSID;
				    		           		m_strIpcDevID = cmsMenu.getDevIDByMac(mScanResult.BSSID);										
										}
										else if(mScanResult.level > myIpcWifiLevel)
										{
											myIpcWifiLevel = mScanResult.level;
				             				myIPC_AP_SSID = mScanResult.SSID;
				    		           		IPC_AP_TYPE   = getWifiType(mScanResult.capabilities);
				    		           	    m_strIpcDevID = cmsMenu.getDevIDByMac(mScanResult.BSSID);
										}
										m_iApNum++;							
									}
									else if(m_strSetDevWifi != null)
									{
										// Every camera seen changes m_strIpcDevID until one
										// matches m_strMyIpcDevID; after a match the rest of the
										// pass is skipped.
										if(!bIPC_ON)
										{
						             		m_strIpcDevID = cmsMenu.getDevIDByMac(mScanResult.BSSID);
						     		    	if(m_strMyIpcDevID.equals(m_strIpcDevID))
						     		    	{
												if(iScanNum>0)
												{
													bIPC_ON = true;
												}
												iScanNum++;
					             				myIpcWifiLevel = mScanResult.level;
					             				myIPC_AP_SSID = mScanResult.SSID;
					    		           		IPC_AP_TYPE   = getWifiType(mScanResult.capabilities);
						     		    	}
		    								
										}
									}			    		           		
								}
								else
								{
									m_wifi_list.add(mScanResult);
									// The network the phone is on is found by BSSID, and its type
									// goes to m_iWifiType.
									if(mWifiAdmin.getBSSID() != null
									&& mWifiAdmin.getBSSID().equals(mScanResult.BSSID))
									{
										m_iWifiType = getWifiType(mScanResult.capabilities);
									}
								}
							}
						}
		
						// Stop early once a camera has been seen twice; otherwise wait 500 ms and
						// scan again.
						if(bIPC_ON)
							break;
						
						SystemClock.sleep(500);
					}// in 10s
					
					Message msg = new Message();
					msg.what = 0;
					msg.obj  = bIPC_ON;
					h.sendMessage(msg);
				}
			}).start();			
		}
	}

	private void tipDevSetupResult()
	{
		// ends the TimeThread, and later connect broadcasts no longer show this again
		m_SetIpcStep = CHECK_DEV_ONLINE_QUIT;
		// The camera's ID is stored in a file through cmsUtils before the dialog shows.
		cmsUtils.writeDataToFile(m_strIpcDevID);
		if(m_tipDlg!=null)
		{
			m_tipDlg.dismiss();
			m_tipDlg = null;
		}
		AlertDialog.Builder dlgOK = new AlertDialog.Builder(SetupDevActivity.this);			
		dlgOK.setTitle(getResources().getString(
				cmsUtils.getRes(SetupDevActivity.this, "tip_dev_set_ok", "string")));
		dlgOK.setCancelable(false);
		
		String strErr = "";
		if(m_bRegisteredDevErr)
		{
			strErr = getResources().getString(cmsUtils.getRes(SetupDevActivity.this, "tip_ipc_register_err", "string"))
				+"\n\n";
		}

		String strDevIDName = "";
		// Name and ID are shown only for a new camera that registered without error.
		if(m_strSetDevWifi == null && !m_bRegisteredDevErr)
		{
			strDevIDName = getResources().getString(cmsUtils.getRes(SetupDevActivity.this, "tip_dev_set_desc", "string"))
				+ m_strIpcName + "\n" 
				+ getResources().getString(cmsUtils.getRes(SetupDevActivity.this, "cms_dev_id", "string"))
				+ m_strIpcDevID + "\n\n";
		}
	
		String strTip = strErr + strDevIDName
			+ getResources().getString(cmsUtils.getRes(SetupDevActivity.this, "tip_ipc_set_token_ok", "string"));
		dlgOK.setMessage(strTip);
		dlgOK.setPositiveButton(cmsUtils.getRes(SetupDevActivity.this, "btn_cam_ok", "string"), 
			new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
	    	    // Passes the camera's ID and stream ID to the next screen, myCamActivity when
	    	    // cmsUtils names none.
	    	    Intent myCamIntent = new Intent(SetupDevActivity.this, 
	    	    		cmsUtils.getNextActivity()!=null?cmsUtils.getNextActivity():myCamActivity.class);
	    		myCamIntent.putExtra("scan_dev", m_strIpcDevID);
				myCamIntent.putExtra("scan_dev_streamid", m_strStreamID);
	
				SetupDevActivity.this.startActivity(myCamIntent);
	
				SetupDevActivity.this.finish();			    				
			}
		});			
		dlgOK.create().show();
	}	

	/**
	 * Builds a wifi configuration for SSID and joins it through WifiAdmin; returns whether it was
	 * added, not whether the phone has joined. The joined state comes later through
	 * wifiBroadCastReceiver.
	 */
	private boolean connAP(String SSID, String Password, int Type, boolean bRemoveWifi)
	{
		WifiConfiguration config = mWifiAdmin.createWifiInfo(SSID, Password, Type, bRemoveWifi);
		boolean bWifiOK = mWifiAdmin.addNetWork(config);
		Log.d("setupdev", "conn ssid:" + SSID
				+ ", type:" + Type);
		return bWifiOK;
	}
	
	/**
	 * Reads the mode and stream ID from the intent, builds m_handler, loads settings, points
	 * myCmsNet at the camera address, and starts the token fetch when a code is given. Without a
	 * code no token is fetched and no scan starts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(cmsUtils.getRes(this, "activity_setdev", "layout"));
		getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        m_tvTip = (TextView) findViewById(cmsUtils.getRes(this, "textTip", "id"));
		
        final Intent intent = getIntent();
        // "code" starts the token fetch; "add_new_dev" and "reset_dev_wifi" set the mode;
        // "stream_id" is the known camera's stream.
        m_strCode = intent.getStringExtra("code");
	    m_strAddDev = intent.getStringExtra("add_new_dev");
	    m_strSetDevWifi = intent.getStringExtra("reset_dev_wifi");	
	    m_strStreamID = intent.getStringExtra("stream_id");
	    
	    setTitle(cmsUtils.getRes(this, "app_name", "string"));
	    
	    // The argument "3" is passed to cmsNative as it stands.
	    IPC_AP_PWD = cmsNative.getIpcApPwd("3");
	    
		m_handler = null;
		m_handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				try
				{
					switch ( msg.what )
					{
					case EVENT_TIME:
						if(m_tipDlg != null)
						{
							// Progress starts at 0 and max is 100, so the tick at 99 ends the
							// setup after about 100 seconds.
							int iProg = m_tipDlg.getProgress() + 1;
							if(iProg < m_tipDlg.getMax())
							{
								m_tipDlg.setProgress(iProg);
							}
							else
							{
								if(m_tipDlg != null)
								{
									m_tipDlg.dismiss();
									m_tipDlg = null;
								}
								// At CONN_MYWIFI_AP_2 the camera already has its settings and only
								// the phone's return to the home network is unconfirmed, so the
								// timeout shows the success dialog.
								if(m_SetIpcStep == CONN_MYWIFI_AP_2)
								{
									tipDevSetupResult();
								}
								else
								{
									showSetDevErrTip("tip_ipc_register_err");
								}
							}
						}
						break;
					case MSG_GET_IPC_DEVID:
					{
					    // For this one ID the setup stops: the receiver is dropped, the phone
					    // rejoins the chosen network and an error is shown.
					    if(m_strIpcDevID.equals("22817078135"))
					    {
					    	m_bExitThread = true;
				    		unregisterReceiver(myWifiBroadCastReceiver);
			  				connAP(m_strSSID, m_strWifiPwd, m_iConnWifiType, m_bCheckWifiPwd);
				    		showSetDevErrTip("tip_dev_no_activated");
				    		return;
					    }
						m_SetIpcStep = CONN_MYWIFI_AP_1;
					    String strTip = getResources().getString(
					    	cmsUtils.getRes(SetupDevActivity.this, 
					    			m_strSetDevWifi==null?"tip_ipc_set_ok":"tip_ipc_get_streamid", "string"));
					    m_tipDlg.setMessage(strTip);

		                // The automatic setup first joins the chosen home network, so registration
		                // runs over it.
		                connAP(m_strSSID, m_strWifiPwd, m_iConnWifiType, m_bCheckWifiPwd);
                		
		    			// The receiver is registered 100 ms after connAP is called.
		    			m_handler.postDelayed(new Runnable()
						{
							public void run()
							{
								setWifiReceverON();
							}
						}, 100);

					    // give up if the phone has not joined the wifi in time
					    m_handler.postDelayed(new Runnable()
					    {
							public void run()
							{
								try
								{
									// If the phone still has not joined the home network 100
									// seconds later, the receiver is dropped and a wrong-password
									// error is shown, unless the setup already gave up.
									if(!m_bExitThread && m_SetIpcStep == CONN_MYWIFI_AP_1)
									{
										unregisterReceiver(myWifiBroadCastReceiver);
										showSetDevErrTip("tip_wifi_pwd_err");
									}
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
						}, 100000L);
						break;
					}
					case MSG_WIFI_PWD_FAIL:
						showToast(cmsUtils.getRes(SetupDevActivity.this, "tip_dev_set_fail", "string"));
						break;
					case MSG_WIFI_PWD_OK:
						// Every connect broadcast lands here; the current SSID and m_SetIpcStep
						// decide which phase, if any, it completes.
						mWifiAdmin = new WifiAdmin(SetupDevActivity.this);
						if(mWifiAdmin != null && mWifiAdmin.getSSID() != null)
						{
							String sSSID = mWifiAdmin.getSSID().trim();
							// WifiManager reports SSIDs in double quotes when they are text, so
							// "\"HomeNet\"" becomes HomeNet before comparison.
							if(sSSID.length() > 1 
							&& sSSID.substring(0, 1).equals("\""))
							{
								sSSID = sSSID.substring(1, sSSID.length()-1);
							}
							// On the camera's access point at CONN_IPC_AP_1, reads the camera's ID
							// and restarts the automatic setup with MSG_GET_IPC_DEVID; a failed
							// read only clears the guard.
							if(m_SetIpcStep == CONN_IPC_AP_1)
							{	
					        	if(sSSID.equals(myIPC_AP_SSID))
					        	{
			    	            	String strIP = cmsUtils.intToIp(mWifiAdmin.getIpAddress());
			    	        		String strIpcNet = m_strIpcIP.substring(0, 10);
			    	        		if(strIP.indexOf(strIpcNet) < 0)
			    	        		{
			    	        			m_bGetDevID = false;
			    	        			Log.d("setupdev", "get dev id send fail  1!");
			     					    m_handler.sendMessage( m_handler.obtainMessage(MSG_GET_IPC_DATA_FAIL));
			    	        			return;
			    	        		}        		
			    	        		
									new Thread(new Runnable()
									{
										public void run()
										{
											// Same guard as setDevParams: one read at a time.
											if(!m_bGetDevID)
											{
												m_bGetDevID = true;
										    	
										    	cmsCmdStruct cmdGetDevInfo = new cmsCmdStruct();
										    	cmdGetDevInfo.cmsMainCmd = 74;
										    	cmdGetDevInfo.cmsSubCmd = 3;
										    	cmsCmdStruct cmdDevInfo = myCmsNet.getDevParam(SetupDevActivity.this, cmdGetDevInfo);
										    	if(cmdDevInfo == null || cmdDevInfo.bParams == null
										    	|| cmdDevInfo.bParams.length < 78)
										    	{
										    		m_bGetDevID = false;
										    	}
										    	else
										    	{
										    		m_strIpcDevID = cmsMenu.getDevID(cmdDevInfo.bParams);
									    			m_handler.sendMessage( m_handler.obtainMessage(MSG_GET_IPC_DEVID));
										    	}
											}										
										}
									}).start();
					        		
					        	}        		
							}
							else if(m_SetIpcStep == CONN_MYWIFI_AP_1)
							{
								// Joined the home network: register the camera, then go to the
								// camera's access point.
								if(sSSID.equals(m_strSSID))
								{
									// Set before the thread starts, so a repeated connect
									// broadcast does not start a second registration.
									m_SetIpcStep = IPC_REGISTER;
				    				new Thread(new Runnable()
				    				{
				    					public void run()
				    					{
				    						if(m_strIpcName == null || m_strIpcName.equals(""))
				    						{
				    							m_strIpcName = "my cam";
				    						}
				    						
				    			            m_bRegisteredDevErr = false;
				    						m_strToken = m_settings.getAccessToken();
				    						m_strRefreshToken = m_settings.getRefreshToken();
				    						
				    						String ret = null;

				    						// Same result handling as regDev; on success the setup
				    						// moves on instead of posting to the manual handler.
				    						if(m_strSetDevWifi != null)
				    						{
				    							if(m_strStreamID == null)
				    							{
				    								ret = "-1";
				    							}
				    							else
				    							{
				    								ret = m_strStreamID;
				    							}
				    						}
				    						else
				    						{
				    							ret = pcs.registerDev(m_strIpcDevID, m_strToken, m_strIpcName);
				    						}
				    						
				    						m_bResetDev = false;
				    			            if(ret == null)
				    			            {
				    			        		m_iErrCode = ERR_REGISTER_IPC;
				    			            	m_bRegisteredDevErr = true;
				    			            }
				    			            else if(ret.length() > 5)
				    			            {
				    			        		m_strStreamID = ret;
				    			        		if(m_strSetDevWifi == null)
				    			        		{
				    			        			m_bResetDev = true;
				    			        		}
				    			            }
				    			            else if(ret.equals("-1"))
				    			            {
				    			        		String[] retDev = pcs.getMyCamStreamID(m_strToken, m_strIpcDevID);

				    				        	if(retDev != null && retDev.length == 2)
				    				        	{
				    				             	m_strStreamID = retDev[0];
				    				            	m_strDevDesc = retDev[1];
				    				            	m_strIpcName = m_strDevDesc;
				    				            	if(m_strStreamID == null || m_strStreamID.length() < 5)
				    				            	{
				    				        			m_iErrCode = ERR_REGISTER_IPC;
				    				        			m_bRegisteredDevErr = true;
				    				            	}        		
				    				        	}
				    				        	else
				    				        	{
				    			            		m_iErrCode = ERR_REGISTER_IPC;
				    			            	    m_bRegisteredDevErr = true;
				    				        	}        		
				    			            }
				    			            else if(ret.equals("ff"))
				    			            {
				    			        		m_iErrCode = ERR_CONN_PCS;
				    			        		m_bRegisteredDevErr = true;          	
				    			            }
				    			            
				    			            if(m_bRegisteredDevErr)
				    			            {
				    									m_handler.sendMessage(m_handler.obtainMessage(MSG_REGISTER_DEV_FAIL));
				    			            }
				    			            else
				    			            {
				    			            	// Success: reset the retry count and the read guard,
				    			            	// then join the camera's access point; the next
				    			            	// connect broadcast continues at CONN_IPC_AP_2.
				    			            	m_SetIpcStep = CONN_IPC_AP_2;
				    			            	m_bGetDevID = false;
				    			            	m_iConnIPC_num = 0;
				    			            	connAP(myIPC_AP_SSID, IPC_AP_PWD, IPC_AP_TYPE, true);
				    			            }
				    					}
				    				}).start();	 				
								}
							}
							else if(m_SetIpcStep == CONN_IPC_AP_2)
							{
								// On the camera's access point at CONN_IPC_AP_2: check the
								// address, read the ID and, if it matches, write the settings as
								// setDevParams does.
								if(sSSID.equals(myIPC_AP_SSID))
								{
									String strIP = cmsUtils.intToIp(mWifiAdmin.getIpAddress());
									String strIpcNet = m_strIpcIP.substring(0, 10);
									if(strIP.indexOf(strIpcNet) < 0)
									{
										m_bGetDevID = false;
										m_handler.sendMessage( m_handler.obtainMessage(MSG_GET_IPC_DATA_FAIL));
										return;
									}
									
									String strTip = getResources().getString(
										cmsUtils.getRes(SetupDevActivity.this, "tip_ipc_no_data", "string"));
									m_tipDlg.setMessage(strTip);
									
									new Thread(new Runnable()
									{
										public void run()
										{
											if(!m_bGetDevID)
											{
												m_bGetDevID = true;
										    	
										    	cmsCmdStruct cmsVerInfo = new cmsCmdStruct();
										    	cmsVerInfo.cmsMainCmd = 74;
										    	cmsVerInfo.cmsSubCmd = 3;
										    	cmsCmdStruct cmsDevInfo = myCmsNet.getDevParam(SetupDevActivity.this, cmsVerInfo);    	
										    	if(cmsDevInfo != null && cmsDevInfo.bParams.length >= 78)
										    	{
										    		String strDevID = cmsMenu.getDevID(cmsDevInfo.bParams);
										    		if(strDevID != null && strDevID.equals(m_strIpcDevID))
										    		{
				    	    					// Same order as setDevParams: reset or push-list
				    	    					// clear, token unless registration failed, static
				    	    					// address, wifi last.
				    	    					if(m_bResetDev)
						    						{
						    							resetDevParams();
						    						}
						    						else
						    						{
						    							clearPushlist();
						    						}
				    									if(!m_bRegisteredDevErr)
				    									{
				    										setToken();
				    									}
			    										setDhcp();
				    									setWifi();						    		
				    					    				// MSG_REGISTER_DEV takes the phone back to the home
				    					    				// network.
				    					    				m_handler.sendMessage(m_handler.obtainMessage(MSG_REGISTER_DEV));
										    		}
								    				else
								    				{
								    					m_handler.sendMessage(m_handler.obtainMessage(MSG_GET_IPC_DATA_FAIL));
								    		        	m_bGetDevID = false;
								    				}	    		
										    	}
										    	else
										    	{
										    		m_handler.sendMessage(m_handler.obtainMessage(MSG_GET_IPC_DATA_FAIL));
										        	m_bGetDevID = false;
										    	}
										    	
											}
										}
									}).start();
								}
							}
							else if(m_SetIpcStep == CONN_MYWIFI_AP_2)
							{
								// Back on the home network after the camera was set up: show the
								// result.
								if(sSSID.equals(m_strSSID))
								{
									tipDevSetupResult();
								}
							}
						}
						break;
					case MSG_REGISTER_DEV_FAIL:
					{
						if(m_tipDlg != null)
						{
							m_tipDlg.dismiss();
							m_tipDlg = null;
						}
						// The automatic flow registers at IPC_REGISTER with its receiver on; it
						// goes here, as a new attempt registers a new one.
						if(m_SetIpcStep == IPC_REGISTER)
						{
							unregisterReceiver(myWifiBroadCastReceiver);
						}
						AlertDialog.Builder dlgOK = new AlertDialog.Builder(SetupDevActivity.this);			
						dlgOK.setTitle(getResources().getString(
								cmsUtils.getRes(SetupDevActivity.this, "tip_dev_set_fail", "string")));
						dlgOK.setCancelable(false);
						String sRes = "";
						// ERR_REGISTER_IPC gets its own text; ERR_CONN_PCS and any other value get
						// the connection text.
						if(m_iErrCode == ERR_REGISTER_IPC)
						{
							sRes = "tip_ipc_register_err_have";
						}
						else
						{
							sRes = "tip_ipc_register_err_conn_pcs";
						}
						final String strErr = getResources().getString(
								cmsUtils.getRes(SetupDevActivity.this, sRes, "string"));
						dlgOK.setMessage(strErr);
						dlgOK.setPositiveButton(cmsUtils.getRes(SetupDevActivity.this, "btn_cam_ok", "string"), null);			
						dlgOK.create().show();
						break;
					}
					case MSG_GET_IPC_DATA_FAIL:
					{
						// The limit is 30 / 3 = 10: failures 1 to 11 rejoin the camera's access
						// point and count up, and the twelfth (count 11) gives up, stops
						// TimeThread with IPC_SET_FAIL and rejoins the home network.
						if(m_iConnIPC_num > CONN_AP_TIMEOUT/3)
						{
							m_SetIpcStep = IPC_SET_FAIL;
							m_bExitThread = true;
				    		unregisterReceiver(myWifiBroadCastReceiver);
			  				connAP(m_strSSID, m_strWifiPwd, m_iConnWifiType, m_bCheckWifiPwd);
				    		showSetDevErrTip("tip_conn_ipc_fail");
							return;
						}
						// Joining again makes a new connect broadcast, which retries the read.
						connAP(myIPC_AP_SSID, IPC_AP_PWD, IPC_AP_TYPE, true);
						String strTip = getResources().getString(
							cmsUtils.getRes(SetupDevActivity.this, "tip_ipc_no_data", "string"));
						m_iConnIPC_num++;
						if(m_tipDlg != null)
						{
							m_tipDlg.setMessage(strTip);
						}
						break;
					}
					case MSG_REGISTER_DEV:// dev params set, go back to my wifi
					{
						// The camera has its settings; CONN_MYWIFI_AP_2 makes the next
						// home-network connect broadcast, or the timeout, show the result.
						String strTip = getResources().getString(
								cmsUtils.getRes(SetupDevActivity.this, "tip_ipc_param_data_ok", "string"));
						m_tipDlg.setMessage(strTip);
						m_SetIpcStep = CONN_MYWIFI_AP_2;
						connAP(m_strSSID, m_strWifiPwd, m_iConnWifiType, m_bCheckWifiPwd);
						break;
					}
					case MSG_TOKEN_FAIL:
					{
						String strMsg = SetupDevActivity.this.getResources().getString(
								cmsUtils.getRes(SetupDevActivity.this, "tip_get_dev_list_err", "string"));
					    // An error code is appended only when the message carries one in obj.
					    if(msg.obj != null)
					    {
						    String strErrCodeTip = SetupDevActivity.this.getResources().getString(
									cmsUtils.getRes(SetupDevActivity.this, "pcs_ret_errcode", "string"));
						    strMsg += "\n\n" + strErrCodeTip + ": " + msg.obj;
					    }
						showConnTip(strMsg);
						break;
					}
					case MSG_TOKEN_OK:
					{
					    if(m_tipDlg != null)
					    {
					        m_tipDlg.dismiss();
					    }
					    if(SetupDevActivity.this.m_settings.getStartActivity() != Settings.START_ACTIVITY.MAIN_VIEW)
					    {
					    	SetupDevActivity.this.m_settings.setStartActivity(Settings.START_ACTIVITY.MAIN_VIEW);
					    	SetupDevActivity.this.m_settings.saveToSharedPreferences(SetupDevActivity.this.m_prefs);
					    }
					    
					    // Add mode shows the scan controls and clicks scan; wifi-change mode needs
					    // the "deviceid" extra before it scans.
					    if( m_strAddDev != null )
					    {
							m_btnScanWifi.setVisibility(View.VISIBLE);
							btnHelp.setVisibility(View.VISIBLE);
							m_tvTip.setText(cmsUtils.getRes(SetupDevActivity.this, "guide_set_dev_tip1", "string"));
							m_bAutoClickBtn = true;
							m_btnScanWifi.performClick();	
					    }
					    else if( m_strSetDevWifi != null)
					    {
							// Without the extra nothing scans; the busy dialog is already closed.
							m_strMyIpcDevID = getIntent().getStringExtra("deviceid");
							if(m_strMyIpcDevID != null)
							{
								m_btnScanWifi.performClick();
							}
						}
					}
					break;
					default:
						break;
					}
				}
				catch (Exception e) 
				{
					// Any exception in a step clears the read guard so a later broadcast can read
					// the camera again.
					m_bGetDevID = false;
		    		e.printStackTrace();
				}
			}
		};
		m_prefs = getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
		m_settings = Settings.createFromSharedPreferences(m_prefs);

		dbHelper = new WebCamCamerasDb(this);
		dbHelper.open();

		// Row 1 gets the camera's fixed address, so myCmsNet talks to the camera on its access
		// point.
		devrow = dbHelper.fetchDevRow(1L);
		devrow.url = m_strIpcIP;
		if(myCmsNet == null)
		{
			myCmsNet = new cmsNetUtils();
    		myCmsNet.setNatConn(false, devrow);		
		}

		btnRescanDev = (Button) findViewById(cmsUtils.getRes(this, "btnRescanDev", "id"));
		btnRescanDev.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
	    		scanDev();
			}
		});
		
		btnHelp = (Button) findViewById(cmsUtils.getRes(this, "btnHelp", "id"));
		btnHelp.setVisibility(View.INVISIBLE);
		btnHelp.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
			    AlertDialog.Builder dlgOK = new AlertDialog.Builder(SetupDevActivity.this);			
			    dlgOK.setTitle(getResources().getString(
				    	cmsUtils.getRes(SetupDevActivity.this, "tip_dev_add_tip_dlg_title", "string")));
			    dlgOK.setCancelable(true);
			    String strMsg = getResources().getString(
				    	cmsUtils.getRes(SetupDevActivity.this, "tip_dev_add_tip", "string"));			    
			    dlgOK.setMessage(strMsg);
			    dlgOK.setPositiveButton(cmsUtils.getRes(SetupDevActivity.this, "btn_cam_ok", "string"), null);			
			    dlgOK.create().show();	
			}
		});
		
	    m_tvTipDevScan = (TextView) findViewById(cmsUtils.getRes(this, "textTipScan", "id"));
	    m_tvTipDevScan.setVisibility(View.INVISIBLE);
		m_btnScanWifi     = (Button) findViewById(cmsUtils.getRes(this, "btnScanWifi", "id"));
		m_btnScanWifi.setVisibility(View.INVISIBLE);
		m_btnScanWifi.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// Once a camera is found, the button moves on to the naming dialog instead of
            	// scanning again.
            	if(m_bDevFindOK)
        	    {
        	    	showFindDevTip(SetupDevActivity.this);
        	    }
            	else
            	{
            		scanDev();
            	}
            }
        });
		
		// Token fetch runs off the UI thread; its result arrives as MSG_TOKEN_OK or
		// MSG_TOKEN_FAIL, and the busy dialog shown here closes on success.
		if(m_strCode != null)
		{
			new Thread(new Runnable() 
			{
				public void run() 
				{
					getAccessToken(m_strCode);
				}
			}).start();	
		    showConnTip(getResources().getString(
			    	cmsUtils.getRes(SetupDevActivity.this, "tip_conning_baidu", "string")));
		}
	}


	private Toast mToast;

	/**
	 * One Toast is kept and reused, so a new message replaces the text of the one on screen.
	 */
	private void showToast( int resID )
	{
		if( mToast == null )
		{
			mToast = Toast.makeText( this, resID, Toast.LENGTH_SHORT );
		}
		else
		{
			mToast.setText( resID );
			mToast.setDuration( Toast.LENGTH_SHORT );
		}
		mToast.show();
	}	
	
	/**
	 * Replaces any open busy dialog with a new one and makes it m_tipDlg for TimeThread and the
	 * handlers.
	 */
	private void showConnTip(String strMsg)
	{
		if( m_tipDlg != null )
			m_tipDlg.dismiss();
		m_tipDlg = new ProgressDialog(this);
		m_tipDlg.setTitle(cmsUtils.getRes(this, "app_name", "string"));
		m_tipDlg.setMessage(strMsg);
		m_tipDlg.setCanceledOnTouchOutside(false);
		m_tipDlg.show();
		cmsUtils.setPrgDlg(m_tipDlg);
		m_tipDlg.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Only the dialog still held in m_tipDlg clears it, so dismissing an older one
				// leaves a newer dialog in place.
				if(m_tipDlg == dialog)
				{
					m_tipDlg = null;
				}
			}
		});
	}

	/**
	 * Back goes to the next screen the same way as finishing, then the default back handling runs.
	 */
	public void onBackPressed()
	{
		setdevFinish();
		super.onBackPressed();
	}

	/**
	 * Closes the database, drops the receiver, turns mobile data back on if showInpuPwdDlg turned
	 * it off, and removes the camera's access point from the phone's saved networks.
	 */
	protected void onDestroy() 
	{
		super.onDestroy();
		dbHelper.close();
		
		try
		{
			// unregisterReceiver throws for a receiver that was already unregistered by a handler,
			// so the exception is caught.
			if(myWifiBroadCastReceiver != null)
			{
	    		unregisterReceiver(myWifiBroadCastReceiver);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		if(m_tipDlg != null)
		{
			m_tipDlg = null;
		}
		
		// m_bMobileOpen is set only when mobile data was on as the password dialog opened.
		if(m_bMobileOpen)
		{
			cmsUtils.setMobileDataStatus(this, true);
		}
		// mWifiAdmin exists once a scan or setup has run.
		if(myIPC_AP_SSID != null && mWifiAdmin != null)
		{
			mWifiAdmin.delWifi(myIPC_AP_SSID);		
		}
	}

	/**
	 * Open means the lower-cased capabilities contain none of "wep", "wpa" and "eap": "[ESS]" is
	 * open, "[WPA2-PSK-CCMP][ESS]" is not.
	 */
	private boolean getOpenWifi(String strEncryption)
	{
		boolean ret = false;
		
		if(strEncryption.toLowerCase().indexOf("wep") == -1 
		&& strEncryption.toLowerCase().indexOf("wpa") == -1
		&& strEncryption.toLowerCase().indexOf("eap") == -1)
		{
			ret = true;
		}
		
		return ret;
	}
	
	private int getWifiType(String strEncryption)
	{
		// 1 open, 2 WEP, 3 WPA/WPA2, 4 EAP
		int ret = 1;
      	
		// EAP is tested first, so "[WPA2-EAP-CCMP]" gives 4 even though it also contains "wpa";
		// "[WEP][ESS]" gives 2, "[WPA2-PSK-CCMP]" gives 3.
		if(strEncryption.toLowerCase().indexOf("eap") != -1)
		{
			ret = 4;
		}
		else if(strEncryption.toLowerCase().indexOf("wep") != -1)
		{
			ret = 2;
		}
		else if(strEncryption.toLowerCase().indexOf("wpa") != -1)
		{
			ret = 3;
		}
		
		return ret;
	}
	
	/**
	 * Maps signal in dBm to four icon levels, with a lock variant for secured networks: -70 gives
	 * level 4, -80 level 3, -90 level 2, -100 level 1.
	 */
	private int getWifiImg(int iSignal, boolean bOpen)
	{
		int ret;
		if(iSignal>=-75)
		{
			ret = cmsUtils.getRes(this, bOpen?"ic_wifi_signal_4":"ic_wifi_lock_signal_4", "drawable");
		}
		else if(iSignal>=-85)
		{
			ret = cmsUtils.getRes(this, bOpen?"ic_wifi_signal_3":"ic_wifi_lock_signal_3", "drawable");
		}
		else if(iSignal >= -95)
		{
			ret = cmsUtils.getRes(this, bOpen?"ic_wifi_signal_2":"ic_wifi_lock_signal_2", "drawable");
		}
		else
		{
			ret = cmsUtils.getRes(this, bOpen?"ic_wifi_signal_1":"ic_wifi_lock_signal_1", "drawable");
		}

		return ret;
	}
	
	 /**
	  * Row adapter for both dialogs: type 2 lists camera IDs from m_dev_list, any other type lists
	  * m_wifi_list with signal icons.
	  */
	 class ItemAdapter extends BaseAdapter
	{
		private int m_list_type;
		public ItemAdapter(int list_type)
		{
			m_list_type = list_type;
		}

		public int getCount()
		{
			// Type 2 counts m_iApNum rather than the list size; a missing wifi list counts as
			// empty.
			return m_list_type==2?m_iApNum:(m_wifi_list==null?0:m_wifi_list.size());
		}

		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
	        ViewHolder holder;
	        if (convertView == null) 
	        {
	            view = getLayoutInflater().inflate(cmsUtils.getRes(SetupDevActivity.this, "wifi_item_list", "layout"), parent, false);
	            holder = new ViewHolder();
	            holder.text = (TextView)view.findViewById(cmsUtils.getRes(SetupDevActivity.this, "wifiText", "id"));
	            holder.image = (ImageView)view.findViewById(cmsUtils.getRes(SetupDevActivity.this, "wifiImg", "id"));
	            view.setTag(holder);
	        }
	        else
	        {
	            holder = (ViewHolder) view.getTag();
	        }
	        
			if(m_list_type == 2)
			{
				String strMac = m_dev_list.get(position).BSSID;				
				// The first camera access point seen in the scan is shown in red.
				if(strMac.equals(myIPC_AP_BSSID))
				{
					holder.text.setTextColor(Color.RED);
				}
				else
				{
					holder.text.setTextColor(Color.BLACK);
				}
				holder.text.setText(cmsMenu.getDevIDByMac(strMac));
				holder.image = null;
			}
			else
			{
				// The network the phone is on is shown in red, compared after its quotes are
				// stripped.
				String sSSID = mWifiAdmin.getSSID().trim();
				if(sSSID.length() > 1 
				&& sSSID.substring(0, 1).equals("\""))
				{
					sSSID = sSSID.substring(1, sSSID.length()-1);
				}
				String strSsid = m_wifi_list.get(position).SSID;
				if(sSSID.equals(strSsid))
				{
					holder.text.setTextColor(Color.RED);
				}
				else
				{
					holder.text.setTextColor(Color.BLACK);
				}

				boolean bOpen = getOpenWifi(m_wifi_list.get(position).capabilities);					
				int iLevel = m_wifi_list.get(position).level;

				holder.text.setText(strSsid);
				holder.image.setImageResource(getWifiImg(iLevel, bOpen));
			}
			return view;
		}
		
	    private class ViewHolder
	    {
	        public TextView text;
	        public ImageView image;
	    }
	}

	/**
	 * Passes every check to the default hostname verifier of HttpsURLConnection.
	 */
	public class NullHostNameVerifier implements HostnameVerifier 
	{

		public boolean verify(String hostname, SSLSession session) 
		{
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	}
	
	/**
	 * Posts EVENT_TIME once a second. With the progress maximum of 100 set in showInpuPwdDlg, the
	 * automatic setup gets about 100 seconds before the EVENT_TIME handler ends it. The thread ends
	 * once the flow has closed the progress dialog, whether it succeeded or gave up.
	 */
	private class TimeThread extends Thread 
	{
		public void run() 
		{
			while (true) 
			{
		        SystemClock.sleep(1000);
				// The loop also stops for IPC_SET_FAIL, set when retries run out, and
				// CHECK_DEV_ONLINE_QUIT, set by tipDevSetupResult.
				if(m_SetIpcStep == CONN_AP_TIMEOUT
				|| m_SetIpcStep == IPC_SET_FAIL
				|| m_SetIpcStep == CHECK_DEV_ONLINE_QUIT
				|| m_tipDlg == null)
				{
					break;
				}
                m_handler.sendMessage( m_handler.obtainMessage( EVENT_TIME));
			}

			Log.d("setupdev", "exit time thread");
		}
	}

	/**
	 * Turns wifi state broadcasts into m_handler messages; the handler, not the receiver, checks
	 * which network was joined.
	 */
	public class wifiBroadCastReceiver extends BroadcastReceiver
	{	
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
			{				
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		        // Only a connected state is reported, so a failed join sends nothing; the
		        // 100-second check in MSG_GET_IPC_DEVID covers that case.
		        if(networkInfo.isConnected())
		        {
		        	m_handler.sendMessage(m_handler.obtainMessage(MSG_WIFI_PWD_OK));
		        	Log.d("setupdev", "Wifi is connected: " + networkInfo);
                }
			}
			else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		        if(networkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED)
		        {
		        	m_handler.sendMessage(m_handler.obtainMessage(MSG_WIFI_PWD_FAIL));
	        		Log.d("setupdev", "Wifi is disconnected: " + networkInfo);
                }
			}
		}
	}
}
