package com.cylelor.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Fetches a URL's body as text. Callers on the main thread may use it: the request itself runs on
 * a worker thread, and this call waits for it.
 */
public class StreamTool {
	private static final int TIMEOUT = 10000;
	private static final ExecutorService worker = Executors.newCachedThreadPool();

	/** HTTP(S) GET; the body as UTF-8 text, "" for an empty body. */
	public static String getJsonString(final String url) throws Exception {
		Callable<String> get = new Callable<String>() {
			public String call() throws Exception {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				try {
					return new String(readStream(conn.getInputStream()), "UTF-8");
				} finally {
					conn.disconnect();
				}
			}
		};
		return worker.submit(get).get(2 * TIMEOUT, TimeUnit.MILLISECONDS);
	}

	private static byte[] readStream(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toByteArray();
	}
}
