package com.cms.iermu;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import com.cms.iermu.cms.cmsNative;
import com.cylelor.hao.xjsya.BuildConfig;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Static helpers of the camera module: resources by name, byte order of the device commands,
 * the app's cloud credentials and a few phone settings.
 */
public final class cmsUtils {
	/**
	 * Seconds added to the times sent to the cloud and taken off the times it returns.
	 */
	public static int iTzOffset = 0;
	
	static ProgressDialog m_prgDlg = null;
	static Class<?> m_nextActivity = null;
	
	public static class baiduDevStruct {
		public String devID, devDesc, devStreamID, devThumbnail, devShare;
		public int devStatus, devRecDay;
		public long devExpireTime;
	}
	
	public static class baiduFileStruct {
		public String strName, strCtime, strMtime, strSize;
	}
	
	public static int getRes(Context c, String name, String type) {
		return c.getResources().getIdentifier(name, type, c.getPackageName());
	}
	
	/**
	 * The separator is literal text, and empty parts are kept, so "/a/b/" gives "", "a", "b", "".
	 */
	public static String[] split(String s, String sep) {
		return s.split(Pattern.quote(sep), -1);
	}
	
	public static byte[] hexStringToBytes(String s) {
		if (s == null) return null;
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
	
	// 高位在前
	public static int ByteArrayToint(byte[] b) {
		return ByteArrayToint(b, 0);
	}
	
	public static int ByteArrayToint(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}
	
	public static short decodeShort(byte[] b, int off) {
		return (short)(((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
	}
	
	public static short ByteArrayToshort(byte[] b) {
		return decodeShort(b, 0);
	}
	
	public static byte[] htonl(int i) {
		return new byte[] {(byte)(i >> 24), (byte)(i >> 16), (byte)(i >> 8), (byte)i};
	}
	
	public static boolean isNumeric(String s) {
		return s.matches("[0-9]+");
	}
	
	/**
	 * The user command that the control channel carries, in the shape of its replies.
	 */
	public static String getUserCmdJSON(byte main, byte sub, byte[] params) {
		StringBuilder hex = new StringBuilder();
		int iLen = (params == null) ? 0 : params.length;
		for (int i = 0; i < iLen; i++)
			hex.append(String.format("%02x", params[i] & 0xFF));
		return "{\"main_cmd\":" + (main & 0xFF) + ",\"sub_cmd\":" + (sub & 0xFF) + ",\"param_len\":" + iLen + ",\"params\":\"" + hex + "\"}";
	}
	
	/**
	 * The SIM's subscriber id where the phone gives it, else this install's id.
	 */
	public static String getIMSI(Context c) {
		String strIMSI = null;
		try {
			strIMSI = ((TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
		} catch (Exception e) {
		}
		if (strIMSI == null)
			strIMSI = Secure.getString(c.getContentResolver(), Secure.ANDROID_ID);
		return strIMSI;
	}
	
	/**
	 * With bKeep the dialog stays up when one of its buttons is pressed; without it, it closes.
	 */
	public static void setDlgShow(Dialog d, boolean bKeep) {
		if (d == null) return;
		try {
			Field f = Dialog.class.getDeclaredField("mShowing");
			f.setAccessible(true);
			f.setBoolean(d, !bKeep);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void setPrgDlg(ProgressDialog dlg) {
		m_prgDlg = dlg;
	}
	
	/**
	 * The app's id (""), API key ("a") and secret ("s"), which the native library keeps.
	 */
	public static String getMetaValue(String key) {
		String pkg = BuildConfig.class.getPackage().getName();
		if (key.equals("")) return cmsNative.getAppInfo(pkg);
		if (key.equals("a")) return cmsNative.getAppInfoA(pkg);
		if (key.equals("s")) return cmsNative.getAppInfoS(pkg);
		return null;
	}
	
	public static String MD5(String s) {
		try {
			byte[] b = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, b));
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Whether a cloud device is one of this brand's cameras: its id is the decimal number that
	 * cmsMenu.getDevIDByMac makes of the camera's six-byte MAC.
	 */
	public static boolean isAuthForCaihong(String devID) {
		return devID != null && devID.matches("0|[1-9][0-9]{0,14}") && Long.parseLong(devID) < (1L << 48);
	}
	
	public static String timeStamp2Date(long lSec) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lSec * 1000));
	}
	
	/**
	 * The address int of WifiManager holds the first octet in its lowest byte.
	 */
	public static String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ((i >> 24) & 0xFF);
	}
	
	public static Class<?> getNextActivity() {
		return m_nextActivity;
	}
	
	public static boolean getMobileDataStatus(Context c, String methodName) {
		try {
			ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
			return (Boolean)ConnectivityManager.class.getMethod(methodName).invoke(cm);
		} catch (Exception e) {
			return false;
		}
	}
	
	public static void setMobileDataStatus(Context c, boolean bOn) {
		try {
			ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
			ConnectivityManager.class.getMethod("setMobileDataEnabled", boolean.class).invoke(cm, bOn);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds one line to iermu/devid.txt on the external storage.
	 */
	public static void writeDataToFile(String strData) {
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), "iermu");
			dir.mkdirs();
			FileWriter w = new FileWriter(new File(dir, "devid.txt"), true);
			w.write(strData + "\n");
			w.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static int toint(String s, int iDef) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return iDef;
		}
	}
	
	public static int setOption(int iMask, int iOption, boolean bOn) {
		return bOn ? (iMask | iOption) : (iMask & ~iOption);
	}
}
