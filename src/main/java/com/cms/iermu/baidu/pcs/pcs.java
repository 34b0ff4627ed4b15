/*
 * Wraps the Baidu PCS device and file REST endpoints as static helpers for camera registration,
 * device listing, live and recorded playback, thumbnails, sharing, subscriptions, clips and access
 * tokens. Nearly every method follows the same path: it fills a parameter map, issues a GET
 * through HttpRequestUtil.sendGetRequest, joins the response lines into one string, and parses it
 * with org.json when the status is 200 or reads the error stream otherwise. Results come back as
 * the return value. Many methods also report a code and message through a caller-supplied pcsErr.
 * Timestamps are shifted by cmsUtils.iTzOffset before they are sent and shifted back when they are
 * parsed, so callers work in local time throughout. The class holds no mutable state beyond the
 * two endpoint URLs, so the calls need no particular order.
 */
package com.cms.iermu.baidu.pcs;

import android.os.SystemClock;
import android.util.Log;

import com.cms.iermu.HttpRequestUtil;
import com.cms.iermu.baidu.pcsErr;
import com.cms.iermu.cms.cmsRecStruct;
import com.cms.iermu.cms.cmsThumbnailStruct;
import com.cms.iermu.cmsUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class pcs {
	/**
	 * Log tag shared by most methods; a few log under a separate literal tag instead.
	 */
	static final String TAG = pcs.class.getSimpleName();
	
	/**
	 * Device endpoint used by every request except the file-metadata calls, the user-info call and
	 * the vendor token call.
	 */
	static String m_strUrl = "https://pcs.baidu.com/rest/2.0/pcs/device";
	/**
	 * File endpoint, used only by isExistFile and getMyclip to query the clip folder.
	 */
	static String m_strUrl_file = "https://pcs.baidu.com/rest/2.0/pcs/file";
	
	/**
	 * Longest span one playback record may cover when getPlayList splits segments; a 4000-long
	 * segment becomes records of 1800, 1800 and 400.
	 */
	static final int MAX_REC_LEN = 1800;
	
	/**
	 * Supplies the header map passed to most requests; it returns null, so those requests send the
	 * same null headers as the calls that pass null directly.
	 */
	private static Map<String, String> getHeaders() {
        return null;
	}
	
	/**
	 * Performs a single register request and encodes the outcome as a string. It returns the new
	 * stream_id on 200, "-1" when a 403 body contains "device already exist", "-2" for any other
	 * status, and "ff" when an exception is thrown. A 200 whose JSON lacks stream_id also ends as
	 * "ff". registerDev relies on these exact sentinels to decide whether to retry.
	 */
	public static String regDev(Map<String, String> params) {
		String ret="";
		try {
			HttpURLConnection conn = (HttpURLConnection) HttpRequestUtil.sendGetRequest(m_strUrl, params, getHeaders());
			int retCode = conn.getResponseCode();
			// Preset after the status is known, so any non-200 response that is not recognised as
			// a duplicate keeps "-2".
			ret = "-2";
			if ( retCode == HttpURLConnection.HTTP_OK ) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				JSONObject retMsg = new JSONObject(responseData);
				ret = retMsg.getString("stream_id");
			} else if ( retCode == HttpURLConnection.HTTP_FORBIDDEN ) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				Log.d(TAG, "reg ret msg: " + conn.getResponseMessage() + ", ret stream is:" + responseData);
				// A 403 is treated as a duplicate only by substring match on the raw error body;
				// any other 403 text stays "-2".
				int iIndex = responseData.indexOf("device already exist");
				if ( iIndex >= 0 )
					ret = "-1";
				Log.d(TAG, "ret = " + retCode + "!!!");
			}
			conn.disconnect();
		} catch (Exception e) {
			ret = "ff";
		}
		return ret;
	}
	
	// 注册设备
	public static String registerDev(String strDevID, String strAccessToken, String strDesc) {
		String ret = "";
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "register");
		params.put("access_token", strAccessToken);
		params.put("device_type", "1");
		params.put("deviceid", strDevID);
		params.put("desc", strDesc);
		Log.d(TAG, "register dev, dev id = " + strDevID + "!!!");
		ret = regDev(params);
		if ( ret.equals("-2") || ret.equals("ff") ) { // 再来2次
			SystemClock.sleep(1000);
			ret = regDev(params);
			if ( ret.equals("-2") || ret.equals("ff") ) {
				SystemClock.sleep(1000);
				ret = regDev(params);
			}
		}
		Log.d("cms", "ret = " + ret);
		return ret;
	}
	
	// 注销设备
	public static String unregisterDev(String strDevID, String strAccessToken) {
		String ret = null;
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "drop");
		params.put("access_token", strAccessToken);
		params.put("deviceid", strDevID);
		Log.d(TAG, "drop dev, dev id = " + strDevID + "!!!");
		try {
			HttpURLConnection conn = (HttpURLConnection) HttpRequestUtil.sendGetRequest(m_strUrl, params, getHeaders());
			int retCode = conn.getResponseCode();
			if ( retCode == HttpURLConnection.HTTP_OK ) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				ret = responseData;
			} else if ( retCode == HttpURLConnection.HTTP_FORBIDDEN ) {
				Log.d(TAG, "ret = " + retCode + "!!!");
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	// 得到设备流ID和描述
	public static String[] getMyCamStreamID(String strAccessToken, String strDevID) {
		String ret[] = null;
		pcsErr pcsErr1 = new pcsErr(-1, "");
		cmsUtils.baiduDevStruct mycams[] = getMyCamList(strAccessToken, pcsErr1);
		if ( mycams != null ) {
			int iLen = mycams.length;
			for ( int i = 0; i < iLen; i++ ) {
				if ( mycams[i].devID.indexOf(strDevID) >= 0 ) {
					String strDevStreamID = mycams[i].devStreamID;
					String strDevDesc = mycams[i].devDesc;
					ret = new String[] {strDevStreamID, strDevDesc};
					break;
				}
			}
		}
		return ret;
	}
	
	// 得到我的设备列表
	public static cmsUtils.baiduDevStruct[] getMyCamList(String strAccessToken, pcsErr pcsErr1) {
		cmsUtils.baiduDevStruct ret[] = null;
		if ( strAccessToken != null && !strAccessToken.equals("") ) {
			Log.d(TAG, "get dev list start!");
			Map<String, String> params = new HashMap<String, String>();
			params.put("method", "list");
			params.put("access_token", strAccessToken);
			params.put("device_type", "1");
			try {
				HttpURLConnection conn = (HttpURLConnection) HttpRequestUtil.sendGetRequest(m_strUrl, params, getHeaders());
				int retCode = conn.getResponseCode();
				if ( retCode == HttpURLConnection.HTTP_OK ) {
					BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line, responseData = "";
					while ((line = in.readLine()) != null) {
						responseData += line;
					}
					in.close();
					JSONObject retMsg = new JSONObject(responseData);
					// The loop is bounded by the server's count field rather than the array
					// length, so both fields are expected to agree.
					int iCount = retMsg.getInt("count");
					JSONArray listDevs = retMsg.getJSONArray("list");
					JSONObject myCam;
					boolean bMycam[];
					cmsUtils.baiduDevStruct getCams[] = new cmsUtils.baiduDevStruct[iCount];
					int iMyDev = 0;
					bMycam = new boolean[iCount];
					for ( int i = 0; i < iCount; i++ ) {
						myCam = new JSONObject(listDevs.getString(i));
						getCams[i] = new cmsUtils.baiduDevStruct();
						getCams[i].devID = myCam.getString("deviceid");
						getCams[i].devDesc = myCam.getString("description");
						getCams[i].devStatus = myCam.getInt("status");
						getCams[i].devStreamID = myCam.getString("stream_id");
						getCams[i].devThumbnail = myCam.getString("thumbnail");
						getCams[i].devShare = myCam.getString("share");
						getCams[i].devRecDay = myCam.getInt("cvr_day");
						getCams[i].devExpireTime = myCam.getLong("expire_time");
						
						// Records which entries pass the filter in a parallel flag array, so the
						// result array can be sized exactly on a second pass.
						if ( cmsUtils.isAuthForCaihong(getCams[i].devID) ) {
							bMycam[i] = true;
							iMyDev++;
						} else {
							bMycam[i] = false;
						}
					}
					int j = 0;
					// With three devices of which the first and third pass, iMyDev is 2 and ret
					// becomes {dev0, dev2}; when none pass, the caller sees null.
					if ( iMyDev > 0 ) {
						ret = new cmsUtils.baiduDevStruct[iMyDev];
						for ( int i = 0 ; i < iCount; i++ )
							if (bMycam[i]) {
								ret[j++] = getCams[i];
							}
					} else {
						ret = null;
					}
					pcsErr1.setErrValue(0, "");
				} else {
					BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
					String line, responseData = "";
					while ((line = in.readLine()) != null) {
						responseData += line;
					}
					in.close();
					Log.d(TAG, "ret msg: " + conn.getResponseMessage() + ", ret stream is:" + responseData);
					JSONObject retMsg = new JSONObject(responseData);
					int iErrCode = retMsg.getInt("error_code");
					// Error code 31353 is folded into 0, so callers treat that server error the
					// same as success, with the server's message kept.
					if ( iErrCode == 31353 )
						iErrCode = 0;
					String strMsg = retMsg.getString("error_msg");
					pcsErr1.setErrValue(iErrCode, strMsg);
				}
				conn.disconnect();
			} catch (Exception e) {
				pcsErr1.setErrValue(-3, "net error");
				Log.d(TAG, "err is:" + e.getMessage());
				e.printStackTrace();
			}
			Log.d(TAG, "ret ok!");
		}
		return ret;
	}
	
	// 得到rtmp播放地址
	public static String getLivePlayAddr(String strAccessToken, String strDevID, pcsErr pcsErr1) {
		String ret = null;
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "liveplay");
		String strUrlHttp = m_strUrl;
		// Splitting "123,456" sends shareid=123 and uk=456; a value without a comma cannot supply
		// the second element.
		if ( strAccessToken == null || strAccessToken.equals("-1")) {
			String[] strShare = cmsUtils.split(strDevID, ",");
			params.put("shareid", strShare[0]);
			params.put("uk", strShare[1]);
		} else {
			params.put("access_token", strAccessToken);
			params.put("deviceid", strDevID);
			params.put("device_type", "1");
		}
		Log.d(TAG, "get liveplay url start!");
		try {
			HttpURLConnection conn = (HttpURLConnection) HttpRequestUtil.sendGetRequest(strUrlHttp, params, getHeaders());
			if ( conn.getResponseCode() == HttpURLConnection.HTTP_OK ) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				JSONObject retMsg = new JSONObject(responseData);
				String strUrl = retMsg.getString("url");
				ret = strUrl;
				// Only the literal "-1" token returns the whole JSON body instead of the URL. The
				// description lookup throws when that field is absent, which leaves ret at the URL
				// and skips the status update.
				if ( strAccessToken != null && strAccessToken.equals("-1") ) {
					retMsg.getString("description");
					ret = responseData;
				}
				String strStatus = retMsg.getString("status");
				if ( pcsErr1 != null )
					pcsErr1.setErrValue(0, strStatus);
				Log.d(TAG, "cam status is " + strStatus + ", request_id=" + retMsg.getString("request_id"));
			} else {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				if ( pcsErr1 != null )
					pcsErr1.setErrValue(-1, responseData);
				Log.d(TAG, "ret msg: " + conn.getResponseMessage() + ", ret stream is:" + responseData);
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, "ret ok!");
		return ret;
	}
	
	// 得到时间片
	public static ArrayList<cmsRecStruct> getPlayList(String strAccessToken, String strDevID, long lSt, long lEt, boolean bSplitRec) {
		ArrayList<cmsRecStruct> ret = null;
		String strSt = Long.toString(cmsUtils.iTzOffset + lSt);
		String strEt = Long.toString(cmsUtils.iTzOffset + lEt);
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "playlist");
		params.put("access_token", strAccessToken);
		params.put("deviceid", strDevID);
		params.put("device_type", "1");
		if ( strSt != null && strEt != null ) {
			params.put("st", strSt);
			params.put("et", strEt);
		}
		Log.d(TAG, "get playlist start!");
		try {
			HttpURLConnection conn = (HttpURLConnection) HttpRequestUtil.sendGetRequest(m_strUrl, params, getHeaders());
			int retCode = conn.getResponseCode();
			if ( retCode == HttpURLConnection.HTTP_OK ) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				JSONObject retMsg = new JSONObject(responseData);
				ArrayList<cmsRecStruct> reclist = new ArrayList<cmsRecStruct>();
				String strStreamID = retMsg.getString("stream_id");
				JSONArray playlist = retMsg.getJSONArray("results");
				int iLen = playlist.length();
				for ( int i = 0; i < iLen; i++ ) {
					JSONArray recTime = new JSONArray(playlist.getString(i));
					long recSt = recTime.getInt(0) - cmsUtils.iTzOffset;
					long recEt = recTime.getInt(1) - cmsUtils.iTzOffset;
					// The alarm flag comes from an optional third element; a two-element segment
					// or any value other than 1 means no alarm.
					boolean recAlarm = (recTime.length() > 2) ? ((recTime.getInt(2) == 1) ? true : false) : false;
					// A segment whose end is not after its start produces no record at all.
					while ( recEt > recSt ) {
						cmsRecStruct rec = new cmsRecStruct();
						rec.rec_stream_id = strStreamID;
						rec.rec_start_time = recSt;
						// Splitting 0..4000 yields 0..1800, 1800..3600, and then 3600..4000,
						// because the final piece is shorter than the limit.
						rec.rec_end_time = ( bSplitRec && ( recEt - recSt > MAX_REC_LEN ) ) ? (recSt + MAX_REC_LEN) : recEt;
						rec.rec_alarm = recAlarm;
						reclist.add(rec);
						if ( !bSplitRec ) //非分段录像以设备时间为最小时间片
							break;
						// Advancing the start to the previous end makes the pieces contiguous, and
						// the loop stops once the start reaches recEt.
						recSt = rec.rec_end_time;
					}
				}
				Log.d(TAG, retMsg.getString("request_id"));
				ret = reclist;
			} else {
				ret = null;
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				Log.d(TAG, "ret msg: " + conn.getResponseMessage() + ", ret stream is:" + responseData);
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, "ret ok!");
		return ret;
	}
	
	// 得到vod录像地址
	public static String getVodUrl(String strAccessToken, String strDevID, long lSt, long lEt) {
		String strSt = Long.toString(cmsUtils.iTzOffset + lSt);
		String strEt = Long.toString(cmsUtils.iTzOffset + lEt);
		return m_strUrl + "?method=vod&access_token=" + strAccessToken + "&deviceid=" + strDevID + "&device_type=1&st=" + strSt + "&et=" + strEt;
	}
	
	// 得到vod定位的起始时间
	public static long getVodSeek(String strAccessToken, String strDevID, long lTime) {
		long ret = lTime;
		long lAdjTime = lTime + cmsUtils.iTzOffset;
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "vodseek");
		params.put("access_token", strAccessToken);
		params.put("deviceid", strDevID);
		params.put("time", Long.toString(lAdjTime));
		params.put("device_type", "1");
		try {
			HttpURLConnection conn = (HttpURLConnection) HttpRequestUtil.sendGetRequest(m_strUrl, params, getHeaders());
			if ( conn.getResponseCode() == HttpURLConnection.HTTP_OK ) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				JSONObject retMsg = new JSONObject(responseData);
				long lStime = retMsg.getLong("start_time");
				lStime -= cmsUtils.iTzOffset;
				ret = lStime;
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	// 得到缩略图
	public static cmsThumbnailStruct getRecThumbnail(String strAccessToken, String strDevID, long lSt) {
		cmsThumbnailStruct ret = null;
		long lAdjSt = lSt + cmsUtils.iTzOffset;
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "thumbnail");
		params.put("access_token", strAccessToken);
		params.put("deviceid", strDevID);
		params.put("device_type", "1");
		params.put("st", Long.toString(lAdjSt));
		// The end bound is the adjusted start plus 180, so a start of 29800 sends et=29980.
		params.put("et", Long.toString(lAdjSt + 180));
		Log.d(TAG, "get rec time thumbnail start!");
		try {
			HttpURLConnection conn = (HttpURLConnection) HttpRequestUtil.sendGetRequest(m_strUrl, params, getHeaders());
			if ( conn.getResponseCode() == HttpURLConnection.HTTP_OK ) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				JSONObject retMsg = new JSONObject(responseData);
				JSONArray retlist = retMsg.getJSONArray("list");
				JSONObject thumbnail;
				int iLen = retlist.length();
				if ( iLen > 0 ) {
					cmsThumbnailStruct my_thumbnail = new cmsThumbnailStruct();
					thumbnail = new JSONObject(retlist.get(0).toString());
					my_thumbnail.dev_ID = strDevID;
					my_thumbnail.thumbnail_time = thumbnail.getLong("time") - cmsUtils.iTzOffset;
					my_thumbnail.thumbnail_url = thumbnail.getString("url");
					ret = my_thumbnail;
				}
				Log.d(TAG, retMsg.getString("request_id"));
			} else
				ret = null;
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, "ret ok!");
		return ret;
	}
	
	// 得到缩略图
	public static ArrayList<cmsThumbnailStruct> getThumbnail(String strAccessToken, String strDevID, long lSt, long lEt) {
		ArrayList<cmsThumbnailStruct> ret = null;
		String strSt = Long.toString(cmsUtils.iTzOffset + lSt);
		String strEt = Long.toString(cmsUtils.iTzOffset + lEt);
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "thumbnail");
		params.put("access_token", strAccessToken);
		params.put("deviceid", strDevID);
		params.put("device_type", "1");
		if ( strSt != null && strEt != null ) {
			params.put("st", strSt);
			params.put("et", strEt);
		}
		Log.d(TAG, "get rec thumbnail start!");
		try {
			HttpURLConnection conn = (HttpURLConnection) HttpRequestUtil.sendGetRequest(m_strUrl, params, getHeaders());
			int retCode = conn.getResponseCode();
			if ( retCode == HttpURLConnection.HTTP_OK ) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				JSONObject retMsg = new JSONObject(responseData);
				ArrayList<cmsThumbnailStruct> thumbnail_list = new ArrayList<cmsThumbnailStruct>();
				int iCount = retMsg.getInt("count");
				Log.d(TAG, "thumbnail count is " + iCount);
				JSONArray retlist = retMsg.getJSONArray("list");
				JSONObject thumbnail;
				cmsThumbnailStruct my_thumbnail;
				int iLen = retlist.length();
				for ( int i = 0; i < iLen; i++ ) {
					my_thumbnail = new cmsThumbnailStruct();
					thumbnail = new JSONObject(retlist.get(i).toString());
					my_thumbnail.dev_ID = strDevID;
					my_thumbnail.thumbnail_time = thumbnail.getLong("time") - cmsUtils.iTzOffset;
					my_thumbnail.thumbnail_url = thumbnail.getString("url");
					thumbnail_list.add(my_thumbnail);
				}
				ret = thumbnail_list;
				Log.d(TAG, retMsg.getString("request_id"));
			} else
				ret = null;
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		Log.d(TAG, "ret ok!");
		return ret;
	}
	
	/**
	 * Updates the device description and returns the HTTP status as text, for example "200" or
	 * "403". An exception gives null. The success body is read and discarded, so the caller learns
	 * the outcome only from the status code.
	 */
	public static String updateDevDesc(String strDevID, String strAccessToken, String strDesc) {
		String ret = null;
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "update");
		params.put("access_token", strAccessToken);
		params.put("deviceid", strDevID);
		params.put("device_type", "1");
		params.put("desc", strDesc);
		int retCode;
		try {
			HttpURLConnection conn = (HttpURLConnection) HttpRequestUtil.sendGetRequest(m_strUrl, params, getHeaders());
			retCode = conn.getResponseCode();
			if ( retCode == HttpURLConnection.HTTP_OK ) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
			}
			// Placed after the branch so that every status, not only 200, is reported to the
			// caller.
			ret = Integer.toString(retCode);
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Queries the logged-in user on the OpenAPI passport endpoint. When the body contains uname,
	 * the name is returned. When it contains error_code instead, the raw body is returned.
	 * Otherwise the result is null. The caller must tell a user name from an error JSON by its
	 * content.
	 */
	static public String getUserInfo(String sToken) {
		String ret = null;
		Map<String, String> params = new HashMap<String, String>();

       params.put("access_token", sToken);
		try {
			HttpURLConnection conn = (HttpURLConnection) HttpRequestUtil.sendGetRequest("https://openapi.baidu.com/rest/2.0/passport/users/getLoggedInUser", params, null);
			if ( conn.getResponseCode() == HttpURLConnection.HTTP_OK ) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				String strUname, strPortrait, strErrCode;
				strUname = "uname";
				strPortrait = "portrait";
				strErrCode = "error_code";
				// Both checks are plain substring searches on the raw body, and they run before
				// any JSON parsing.
				if ( responseData.indexOf(strUname) > 0 ) {
					JSONObject retMsg = new JSONObject(responseData);
					ret = retMsg.getString(strUname);
					String strPortraitUrl = retMsg.getString(strPortrait);
					// The portrait URL is assembled only for the log line and is not returned.
					strPortraitUrl = "http://tb.himg.baidu.com/sys/portraitn/item/{$" + strPortraitUrl + "}";
					Log.d(TAG, "url is: " + strPortraitUrl);
				} else if ( responseData.indexOf(strErrCode) > 0 ) {
					ret = responseData;
				}
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	
	
	/**
	 * Lists subscribed (favourite) shared cameras. The fields are stored in swapped roles: devID
	 * holds shareid, devStreamID holds uk, and devShare holds the real deviceid. These are the
	 * same shareid/uk pair that getLivePlayAddr and favoriteCam expect. Errors follow the same
	 * scheme as getMyCamList, with 31353 mapped to 0 and -3 on exceptions. A 200 with no entries
	 * returns an empty array rather than null.
	 */
	public static cmsUtils.baiduDevStruct[] getFavDevList(String strAccessToken, pcsErr pcsErr1) {
		cmsUtils.baiduDevStruct ret[] = null;
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "listsubscribe");
		params.put("access_token", strAccessToken);
		Log.d(TAG, "get favorite dev list start!");
		try {
			HttpURLConnection conn = (HttpURLConnection) HttpRequestUtil.sendGetRequest(m_strUrl, params, getHeaders());
			int retCode = conn.getResponseCode();
			if ( retCode == HttpURLConnection.HTTP_OK ) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				JSONObject retMsg = new JSONObject(responseData);
				int iCount = retMsg.getInt("count");
				JSONArray listDevs = retMsg.getJSONArray("device_list");
				JSONObject myCam;
				ArrayList<cmsUtils.baiduDevStruct> arrFavs = new ArrayList<cmsUtils.baiduDevStruct>();
				for ( int i = 0; i < iCount; i++ ) {
					myCam = new JSONObject(listDevs.getString(i));
					cmsUtils.baiduDevStruct newCam = new cmsUtils.baiduDevStruct();
					// Unlike getMyCamList, no stream id, record-day or expiry field is read here,
					// so those members keep their defaults.
					newCam.devID = myCam.getString("shareid");
					newCam.devDesc = myCam.getString("description");
					newCam.devStreamID = myCam.getString("uk");
					newCam.devStatus = myCam.getInt("status");
					newCam.devThumbnail = myCam.getString("thumbnail");
					newCam.devShare = myCam.getString("deviceid");
					arrFavs.add(newCam);
				}
				if ( arrFavs != null ) {
					int iLen = arrFavs.size();
					ret = new cmsUtils.baiduDevStruct[iLen];
					for ( int i = 0; i < ret.length; i++ ) {
						ret[i] = arrFavs.get(i);
					}
				}
				pcsErr1.setErrValue(0, "");
				Log.d(TAG, retMsg.getString("request_id"));
			} else {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				Log.d(TAG, "ret msg: " + conn.getResponseMessage() + ", ret stream is:" + responseData);
				JSONObject retMsg = new JSONObject(responseData);
				int iErrCode = retMsg.getInt("error_code");
				if ( iErrCode == 31353 )
					iErrCode = 0;
				String strMsg = retMsg.getString("error_msg");
				pcsErr1.setErrValue(iErrCode, strMsg);
			}
			conn.disconnect();
		} catch (Exception e) {
			pcsErr1.setErrValue(-3, "net error");
			e.printStackTrace();
		}
		Log.d(TAG, "ret ok!");
		return ret;
	}
	
	
	/**
	 * Subscribes when addFavorite is true and unsubscribes otherwise; only a 200 returns true. A
	 * 403 sets -1 with a permission message. A 404 sets code 0 with "device not exist" and still
	 * returns false. Any other status leaves pcsErr1 unchanged.
	 */
	public static boolean favoriteCam(String strAccessToken, String strShareID, String strUK, pcsErr pcsErr1, boolean addFavorite) {
		boolean ret = false;
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", addFavorite ? "subscribe" : "unsubscribe");
		params.put("access_token", strAccessToken);
		params.put("shareid", strShareID);
		params.put("uk", strUK);
		Log.d(TAG, "create favorite cam start!");
		try {
			HttpURLConnection conn = (HttpURLConnection) HttpRequestUtil.sendGetRequest(m_strUrl, params, getHeaders());
			int retCode = conn.getResponseCode();
			if ( retCode == HttpURLConnection.HTTP_OK ) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				JSONObject retMsg = new JSONObject(responseData);
				// Reading shareid checks the reply's shape; a 200 without it throws and is
				// reported as -3 "net error" with false.
				retMsg.getString("shareid");
				pcsErr1.setErrValue(0, "");
				ret = true;
				Log.d(TAG, retMsg.getString("request_id"));
			} else if ( retCode == HttpURLConnection.HTTP_FORBIDDEN ) {
				pcsErr1.setErrValue(-1, "No permission to do this operation");
			} else if ( retCode == HttpURLConnection.HTTP_NOT_FOUND ) {
				pcsErr1.setErrValue(0, "device not exist");
			}
			conn.disconnect();
		} catch (Exception e) {
			pcsErr1.setErrValue(-3, "net error");
			e.printStackTrace();
		}
		Log.d(TAG, "ret ok!");
		return ret;
	}
	
	
	/**
	 * Pages through publicly shared devices 50 at a time from iIndex. The request carries a
	 * signature instead of an access token. Only devices whose status passes the bit filter are
	 * returned. On success the pcsErr message holds the server's unfiltered count as text, which
	 * lets the caller advance paging even when entries are dropped.
	 */
	public static cmsUtils.baiduDevStruct[] getShareDevList(int iIndex, pcsErr pcsErr1) {
		cmsUtils.baiduDevStruct ret[] = null;
		String strAppid = cmsUtils.getMetaValue("");
		// The signature is valid for 60 seconds from now in Unix seconds; getTokenFromPCS uses the
		// same scheme with 600.
		long lExpire = (System.currentTimeMillis()) / 1000 + 60;
		String AK = cmsUtils.getMetaValue("a");
		String SK = cmsUtils.getMetaValue("s");
		// The sign parameter is appid-AK-MD5(appid + expire + AK + SK), so the secret itself is
		// never sent.
		String strRealSign = cmsUtils.MD5(strAppid + Long.toString(lExpire) + AK + SK);
		String strSign = strAppid + "-" + AK + "-" + strRealSign;
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "listshare");
		params.put("sign", strSign);
		params.put("expire", Long.toString(lExpire));
		params.put("start", Integer.toString(iIndex));
		params.put("num", Integer.toString(50));
		Log.d(TAG, "get share dev list start!");
		try {
			HttpURLConnection conn = (HttpURLConnection) HttpRequestUtil.sendGetRequest(m_strUrl, params, getHeaders());
			int retCode = conn.getResponseCode();
			if ( retCode == HttpURLConnection.HTTP_OK ) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				JSONObject retMsg = new JSONObject(responseData);
				int iCount = retMsg.getInt("count");
				JSONArray listDevs = retMsg.getJSONArray("device_list");
				JSONObject myCam;
				ArrayList<cmsUtils.baiduDevStruct> arrFavs = new ArrayList<cmsUtils.baiduDevStruct>();
				for ( int i = 0; i < iCount; i++ ) {
					myCam = new JSONObject(listDevs.getString(i));
					// Status 0 or 1 is skipped, and so is any status with bit value 4 clear: 5
					// (binary 101) is kept, 3 (binary 011) is dropped, and 4 is kept.
					int iStatus = myCam.getInt("status");
					// 只保留状态位2已置位的设备
					if ( iStatus <= 1 || ((iStatus >> 2) & 0x01) == 0 )
						continue;
					cmsUtils.baiduDevStruct newCam = new cmsUtils.baiduDevStruct();
					newCam.devID = myCam.getString("shareid");
					newCam.devDesc = myCam.getString("description");
					newCam.devStreamID = myCam.getString("uk");
					newCam.devStatus = myCam.getInt("status");
					newCam.devThumbnail = myCam.getString("thumbnail");
					newCam.devShare = myCam.getString("deviceid");
					
					arrFavs.add(newCam);
				}
				if ( arrFavs != null ) {
					int iLen = arrFavs.size();
					ret = new cmsUtils.baiduDevStruct[iLen];
					for ( int i = 0; i < ret.length; i++ ) {
						ret[i] = arrFavs.get(i);
					}
				}
				// The message is the count before filtering, so with 50 listed and 12 kept it
				// reads "50" while the array holds 12.
				pcsErr1.setErrValue(0, Integer.toString(iCount));
				Log.d(TAG, retMsg.getString("request_id"));
			} else {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				Log.d(TAG, "ret msg: " + conn.getResponseMessage() + ", ret stream is:" + responseData);
				JSONObject retMsg = new JSONObject(responseData);
				int iErrCode = retMsg.getInt("error_code");
				String strMsg = retMsg.getString("error_msg");
				pcsErr1.setErrValue(iErrCode, strMsg);
			}
			conn.disconnect();
		} catch (Exception e) {
			pcsErr1.setErrValue(-3, "net error");
			e.printStackTrace();
		}
		Log.d(TAG, "ret ok!");
		return ret;
	}
	
	
	/**
	 * Creates a share of the given type and returns {shareid, uk}, the pair the share-based
	 * methods take. Any non-200 status or exception returns null without detail.
	 */
	public static String[] createShareDev(String strAccessToken, String strDevID, String strShareType) {
		String ret[] = null;
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "createshare");
		params.put("access_token", strAccessToken);
		params.put("deviceid", strDevID);
		params.put("device_type", "1");
		params.put("share", strShareType);
		try {
			HttpURLConnection conn = (HttpURLConnection) HttpRequestUtil.sendGetRequest(m_strUrl, params, getHeaders());
			int retCode = conn.getResponseCode();
			if ( retCode == HttpURLConnection.HTTP_OK ) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				JSONObject retMsg = new JSONObject(responseData);
				String strShareID = retMsg.getString("shareid");
				String strShareUK = retMsg.getString("uk");
				ret = new String[] {strShareID, strShareUK};
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	
	/**
	 * Cancels the device share and returns true only on HTTP 200; any other status or exception
	 * returns false.
	 */
	public static boolean cancelShareDev(String strAccessToken, String strDevID) {
		boolean ret = false;
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "cancelshare");
		params.put("access_token", strAccessToken);
		params.put("deviceid", strDevID);
		params.put("device_type", "1");
		try {
			HttpURLConnection conn = (HttpURLConnection) HttpRequestUtil.sendGetRequest(m_strUrl, params, getHeaders());
			int retCode = conn.getResponseCode();
			if ( retCode == HttpURLConnection.HTTP_OK ) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				ret = true;
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static String getCtrlCHRtmpServer(String strToken, String strDevID, String strStreamID) {
		String ret = null;
		// A null token skips the request and returns the fixed default.
		if ( strToken == null ) {
			ret = "rtmp://qd.bms.baidu.com:1935/live";
		} else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("method", "info");
			params.put("access_token", strToken);
			params.put("deviceid", strDevID);
			params.put("streamid", strStreamID);
			params.put("device_type", "1");
			try {
				HttpURLConnection conn = (HttpURLConnection) HttpRequestUtil.sendGetRequest(m_strUrl, params, getHeaders());
				if ( conn.getResponseCode() == HttpURLConnection.HTTP_OK ) {
					BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line, responseData = "";
					while ((line = in.readLine()) != null) {
						responseData += line;
					}
					in.close();
					JSONObject retMsg = new JSONObject(responseData);
					ret = retMsg.getString("server");
				}
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if ( ret == null ) {
				Log.d("jdoe", "get rtmp server is error!!!");
				ret = "rtmp://qd.bms.baidu.com:1935/live";
			} else {
				ret = "rtmp://" + ret + "/live";
			}
		}
		return ret;
	}
	
	/**
	 * Reads the numeric status field from the same info request as getCtrlCHRtmpServer and returns
	 * -1 when the request fails or the field is missing.
	 */
	public static int getDevStatus(String strToken, String strDevID, String strStreamID) {
		int ret = -1;
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "info");
		params.put("access_token", strToken);
		params.put("deviceid", strDevID);
		params.put("streamid", strStreamID);
		params.put("device_type", "1");
		Log.d("jdoe", "get info: dev id is " + strDevID);
		try {
			HttpURLConnection conn = (HttpURLConnection) HttpRequestUtil.sendGetRequest(m_strUrl, params, getHeaders());
			if ( conn.getResponseCode() == HttpURLConnection.HTTP_OK ) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				JSONObject retMsg = new JSONObject(responseData);
				ret = retMsg.getInt("status");
				Log.d("jdoe", "get dev status ret: " + ret);
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Asks the server to cut a clip between the offset-adjusted times and returns true on 200. A
	 * name is sent only when it is non-empty. Success does not touch pcsErr1. A non-200 status
	 * copies error_code and error_msg. An exception, including an unparsable error body, sets -3
	 * "timeout".
	 */
	public static boolean startClip(String strAccessToken, String strDevID, long lSt, long lEt, String strClipName, pcsErr pcsErr1) {
		boolean ret = false;
		String strSt = Long.toString(cmsUtils.iTzOffset + lSt);
		String strEt = Long.toString(cmsUtils.iTzOffset + lEt);
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "clip");
		params.put("access_token", strAccessToken);
		params.put("deviceid", strDevID);
		if ( strClipName != null && !strClipName.equals("") )
			params.put("name", strClipName);
		if ( strSt != null && strEt != null ) {
			params.put("st", strSt);
			params.put("et", strEt);
		}
		Log.d(TAG, "clip start: " + strDevID + ", st=" + strSt + ", et=" + strEt);
		try {
			HttpURLConnection conn = (HttpURLConnection) HttpRequestUtil.sendGetRequest(m_strUrl, params, getHeaders());
			if ( conn.getResponseCode() == HttpURLConnection.HTTP_OK ) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				ret = true;
			} else {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				JSONObject retMsg = new JSONObject(responseData);
				int iErrCode = retMsg.getInt("error_code");
				String strMsg = retMsg.getString("error_msg");
				pcsErr1.setErrValue(iErrCode, strMsg);
				Log.d(TAG, "ret msg: " + conn.getResponseMessage() + ", ret stream is:" + responseData);
			}
			conn.disconnect();
		} catch (Exception e) {
			pcsErr1.setErrValue(-3, "timeout");
			e.printStackTrace();
		}
		Log.d(TAG, "ret ok!");
		return ret;
	}
	
	/**
	 * Queries clip progress when bTask is true and the clip quota otherwise, and returns the raw
	 * body in both the success and the error case. pcsErr1 distinguishes them: on success its code
	 * is the HTTP status 200 rather than 0, an error status gives -1, and an exception gives -2
	 * with a null return.
	 */
	public static String getClipStatus(String strAccessToken, String strDevID, boolean bTask, pcsErr pcsErr1) {
		String ret = null;
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "infoclip");
		params.put("access_token", strAccessToken);
		params.put("deviceid", strDevID);
		params.put("type", bTask ? "task" : "quota");
		Log.d(TAG, "clip search status start");
		try {
			HttpURLConnection conn = (HttpURLConnection) HttpRequestUtil.sendGetRequest(m_strUrl, params, getHeaders());
			int retCode = conn.getResponseCode();
			if ( retCode == HttpURLConnection.HTTP_OK ) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				pcsErr1.setErrValue(retCode, responseData);
				ret = responseData;
			} else {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				pcsErr1.setErrValue(-1, responseData);
				ret = responseData;
				Log.d(TAG, "ret msg: " + conn.getResponseMessage() + ", ret stream is:" + responseData);
			}
			conn.disconnect();
		} catch (Exception e) {
			Log.d(TAG, "timeout");
			pcsErr1.setErrValue(-2, "timeout");
			e.printStackTrace();
		}
		Log.d(TAG, "ret ok!");
		return ret;
	}
	
	
	/**
	 * Checks for the clip file name.mp4 in the fixed clip folder through the file meta call. It
	 * returns true only when a 200 body contains "fs_id". On a 200, pcsErr1 is "ok" whether or not
	 * the file exists. An error status gives -1 with the body, and an exception gives -2.
	 */
	public static boolean isExistFile(String strAccessToken, String strName, pcsErr pcsErr1) {
		boolean ret = false;
		String strPath = "/apps/iermu/clip/" + strName + ".mp4";
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "meta");
		params.put("access_token", strAccessToken);
		params.put("path", strPath);
		Log.d(TAG, "get file is exist start");
		try {
			HttpURLConnection conn = (HttpURLConnection) HttpRequestUtil.sendGetRequest(m_strUrl_file, params, getHeaders());
			if ( conn.getResponseCode() == HttpURLConnection.HTTP_OK ) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				Log.d(TAG, "ret msg: " + responseData);
				pcsErr1.setErrValue(0, "ok");
				int iIndex = responseData.indexOf("fs_id");
				if ( iIndex < 0 )
					ret = false;
				else
					ret = true;
			} else {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				pcsErr1.setErrValue(-1, responseData);
				Log.d(TAG, "ret msg: " + conn.getResponseMessage() + ", ret stream is:" + responseData);
			}
			conn.disconnect();
		} catch (Exception e) {
			pcsErr1.setErrValue(-2, "timeout");
			Log.d(TAG, "get file info timeout");
			e.printStackTrace();
		}
		Log.d(TAG, "ret ok!");
		return ret;
	}
	
	/**
	 * Lists clip files in the fixed clip folder by time. The entries are converted for display:
	 * the name is cut to the last path part, the creation time is formatted as a date and copied
	 * into the modified time, and the size is shown in megabytes. A 200 with no files returns null
	 * with code 0 and message "no file". Errors set -1 with the body, and exceptions set -2.
	 */
	public static cmsUtils.baiduFileStruct[] getMyclip(String strAccessToken, int iStart, pcsErr pcsErr1) {
		cmsUtils.baiduFileStruct ret[] = null;
		String strPath = "/apps/iermu/clip/";
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "list");
		params.put("access_token", strAccessToken);
		params.put("path", strPath);
		params.put("by", "time");
		// A start of 0 sends limit "0-20"; a negative start omits the limit and so requests the
		// whole folder.
		if ( iStart >= 0 ) {
			String strLimit;
			strLimit = Integer.toString(iStart) + "-" + Integer.toString(iStart + 20);
			params.put("limit", strLimit);
		}
		Log.d(TAG, "get my file list start");
		try {
			HttpURLConnection conn = (HttpURLConnection) HttpRequestUtil.sendGetRequest(m_strUrl_file, params, getHeaders());
			int retCode = conn.getResponseCode();
			if ( retCode == HttpURLConnection.HTTP_OK ) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				JSONObject retMsg = new JSONObject(responseData);
				JSONArray listMyclip = retMsg.getJSONArray("list");
				int iCount = listMyclip.length();
				if ( iCount > 0 ) {
					cmsUtils.baiduFileStruct[] strFiles = new cmsUtils.baiduFileStruct[iCount];
					JSONObject myFile;
					for ( int i = 0; i < iCount; i++ ) {
						myFile = new JSONObject(listMyclip.getString(i));
						strFiles[i] = new cmsUtils.baiduFileStruct();
						strFiles[i].strName = myFile.getString("path");
						// Only a split with exactly five parts replaces the name with the last
						// part; any other depth keeps the full path as the name.
						String strPathParts[] = cmsUtils.split(strFiles[i].strName, "/");
						int iLen = strPathParts.length;
						if ( iLen == 5 )
							strFiles[i].strName = strPathParts[4];
						strFiles[i].strCtime = cmsUtils.timeStamp2Date(myFile.getLong("ctime"));
						strFiles[i].strMtime = strFiles[i].strCtime;
						// A size of 3145728 bytes gives 3145728/1024/1024 = 3.0, formatted as
						// "3.00M".
						strFiles[i].strSize = new DecimalFormat("#.00").format((float)myFile.getLong("size") / 1024 / 1024) + "M";
					}
					ret = strFiles;
				}
				pcsErr1.setErrValue(0, (iCount > 0) ? "ok" : "no file");
				Log.d(TAG, "ret msg: ok");
			} else {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				pcsErr1.setErrValue(-1, responseData);
				Log.d(TAG, "ret msg: " + conn.getResponseMessage() + ", ret stream is:" + responseData);
			}
			conn.disconnect();
		} catch (Exception e) {
			pcsErr1.setErrValue(-2, "timeout");
			Log.d(TAG, "get file info timeout");
			e.printStackTrace();
		}
		Log.d(TAG, "ret ok!");
		return ret;
	}
	
	/**
	 * Builds a 284x160 thumbnail-generation URL for a clip path relative to the app folder,
	 * without sending a request and without URL encoding.
	 */
	public static String getPcsThumbnailUrl(String strToken, String strFilename) {
		return "https://pcs.baidu.com/rest/2.0/pcs/thumbnail?method=generate&path=./clip/" + strFilename + "&access_token=" + strToken + "&width=284&height=160";
	}
	
	/**
	 * Builds a share-viewing page URL from shareid and uk, or returns null when either is null; no
	 * request is made.
	 */
	public static String getLiveplayByShare(String strShareID, String strUK) {
		String ret = null;
		if ( strShareID != null && strUK != null ) {
			ret = "http://www.camvendor.example/view_share.php?shareid=" + strShareID + "&uk=" + strUK;
		}
		return ret;
	}
	
	/**
	 * Fetches an access token from a fixed vendor URL with no parameters or headers. Any non-200
	 * status, a missing field or an exception returns null.
	 */
	public static String getTokenFromIermu() {
		String ret = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) HttpRequestUtil.sendGetRequest("https://www.camvendor.example/dianxinToken.php", null, null);
			if ( conn.getResponseCode() == HttpURLConnection.HTTP_OK ) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				Log.d("jdoe", "get token ret: " + responseData.length() + " bytes");
				JSONObject retMsg = new JSONObject(responseData);
				ret = retMsg.getString("access_token");
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Obtains an access/refresh token pair using the same appid-AK-MD5 signature as
	 * getShareDevList but with a 600-second expiry, and returns {access_token, refresh_token}.
	 * Because the signing sits inside the try, a failure while building the signature is also
	 * reported as -3 "net error". Error responses copy the server's code and message without the
	 * 31353 remapping.
	 */
	public static String[] getTokenFromPCS(pcsErr pcsErr1) {
		String ret[] = null;
		try {
			String strAppid = cmsUtils.getMetaValue("");
			long lExpire = (System.currentTimeMillis()) / 1000 + 600;
			String AK = cmsUtils.getMetaValue("a");
			String SK = cmsUtils.getMetaValue("s");
			String strRealSign = cmsUtils.MD5(strAppid+ Long.toString(lExpire) + AK + SK);
			String strSign = strAppid + "-" + AK + "-" + strRealSign;
			Map<String, String> params = new HashMap<String, String>();
			params.put("method", "gettoken");
			params.put("sign", strSign);
			params.put("expire", Long.toString(lExpire));
			Log.d(TAG, "get token from pcs!");
			HttpURLConnection conn = (HttpURLConnection) HttpRequestUtil.sendGetRequest(m_strUrl, params, null);
			int retCode = conn.getResponseCode();
			if ( retCode == HttpURLConnection.HTTP_OK ) {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				JSONObject retMsg = new JSONObject(responseData);
				ret = new String[2];
				ret[0] = retMsg.getString("access_token");
				ret[1] = retMsg.getString("refresh_token");
				pcsErr1.setErrValue(0, "");
			} else {
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
				String line, responseData = "";
				while ((line = in.readLine()) != null) {
					responseData += line;
				}
				in.close();
				Log.d(TAG, "ret msg: " + conn.getResponseMessage() + ", ret stream is:" + responseData);
				JSONObject retMsg = new JSONObject(responseData);
				int iErrCode = retMsg.getInt("error_code");
				String strMsg = retMsg.getString("error_msg");
				pcsErr1.setErrValue(iErrCode, strMsg);
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			pcsErr1.setErrValue(-3, "net error");
			Log.d(TAG, "err is:" + e.getMessage());
		}
		return ret;
	}
	

}
