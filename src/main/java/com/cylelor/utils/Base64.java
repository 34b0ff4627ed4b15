package com.cylelor.utils;

/** Base64 text for binary data: standard alphabet, padded, on one line (it goes into a JS string). */
public class Base64 {
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
