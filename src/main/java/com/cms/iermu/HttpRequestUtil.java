package com.cms.iermu;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

public class HttpRequestUtil {
	static final int TIMEOUT = 15000;
	
	/**
	 * Opens a GET of url with the parameters, URL-encoded, as its query and the headers set. The
	 * connection comes back unread, for the caller to take the status and body from.
	 */
	public static URLConnection sendGetRequest(String url, Map<String, String> params, Map<String, String> headers) throws Exception {
		StringBuilder buf = new StringBuilder(url);
		if (params != null) {
			char sep = '?';
			for (Map.Entry<String, String> entry : params.entrySet()) {
				buf.append(sep).append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				sep = '&';
			}
		}
		URLConnection conn = new URL(buf.toString()).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet())
				conn.setRequestProperty(entry.getKey(), entry.getValue());
		}
		return conn;
	}
}
