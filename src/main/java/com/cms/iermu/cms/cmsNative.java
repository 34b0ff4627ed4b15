/*
 * Declares static native methods implemented in the cmsNative library, which the static
 * initializer loads when the class is first initialized.
 */
package com.cms.iermu.cms;

public class cmsNative {
	public static native String getIpcApPwd(String macAddr);
	public static native String getIpcLogPwd(String macAddr);
	public static native int pcm2adpcm(byte[] pcm,int n,byte[] adpcm);
	public static native String getAppInfo(String pkgName);
	public static native String getAppInfoS(String pkgName);
	public static native String getAppInfoA(String pkgName);
	static
	{
		System.loadLibrary("cmsNative");
	}
}
