/*
 * Checks a fixed server for a newer build, downloads it, and opens the installer. checkUpdate
 * fills apkUrl, version and updateInfo from the server's JSON, so it must run before
 * downloadPackage. Both work on their own threads and pass every result to the callback through a
 * main-looper Handler. The download is written to apkFile, which update then hands to the system
 * installer.
 */
package com.cylelor.hao.xjsya;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.cylelor.utils.DialogHelper;
import com.cylelor.utils.StreamTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 客户端升级：向服务器查询发布的版本并与本机版本比较，下载安装包，启动安装。回调都在主线程
 */
public class UpdateManager {

	private static final String UPDATE_URL = "http://www.appserver.example:1626/mobile/mobile_update.ashx";

	private Context context;
	private UpdateCallback callback;
	private Handler handler = new Handler(Looper.getMainLooper());
	private File apkFile;
	private String apkUrl;
	/**
	 * Kept between calls: if a later check fails before a field is set, the earlier value is
	 * reported again.
	 */
	private boolean hasUpdate = false;
	private String version = "";
	private String updateInfo = "";

	public interface UpdateCallback {
		void downloadProgressChanged(int progress);

		void downloadCompleted(Boolean sucess, CharSequence errorMsg);

		void downloadCanceled();

		void checkUpdateCompleted(Boolean hasUpdate, CharSequence version, CharSequence updateInfo);
	}

	public UpdateManager(Context context, UpdateCallback callback) {
		this.context = context;
		this.callback = callback;
		apkFile = new File(context.getExternalFilesDir(null), "xjsya.apk");
	}

	public void checkUpdate() {
		new Thread() {
			public void run() {
				try {
					JSONObject json = new JSONObject(StreamTool.getJsonString(UPDATE_URL));
					int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
					version = json.getString("versionName");
					updateInfo = json.getString("updateInfo");
					apkUrl = json.getString("url");
					// The server's versionCode must exceed the installed one: 12 against 11 is an
					// update, 11 against 11 is not.
					hasUpdate = json.getInt("versionCode") > versionCode;
				} catch (Exception e) {
					// Any failure is only logged; checkUpdateCompleted still runs, with the fields
					// as far as they were set.
					e.printStackTrace();
				}
				handler.post(new Runnable() {
					public void run() {
						callback.checkUpdateCompleted(hasUpdate, version, updateInfo);
					}
				});
			}
		}.start();
	}

	public void downloadPackage() {
		new Thread() {
			public void run() {
				try {
					// apkUrl is null until a check has read it, in which case the URL constructor
					// throws and the failure path runs.
					HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
					long length = conn.getContentLength();
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(apkFile);
					byte[] buffer = new byte[4096];
					long count = 0;
					int progress = 0;
					for (int len; (len = in.read(buffer)) != -1;) {
						out.write(buffer, 0, len);
						count += len;
						// Progress is posted only when the whole percentage rises. For a
						// 1,000,000-byte file, the first 4096 bytes give 0 and nothing is sent,
						// while 12288 bytes give 1, so at most about a hundred posts are made.
						if (count * 100 / length > progress) {
							progress = (int) (count * 100 / length);
							postProgress(progress);
						}
					}
					out.close();
					in.close();
					postCompleted(true);
				} catch (Exception e) {
					e.printStackTrace();
					postCompleted(false);
				}
			}
		}.start();
	}

	private void postProgress(final int progress) {
		handler.post(new Runnable() {
			public void run() {
				callback.downloadProgressChanged(progress);
			}
		});
	}

	// 下载失败时提示，可重新下载
	private void postCompleted(final boolean success) {
		handler.post(new Runnable() {
			public void run() {
				if (success) {
					callback.downloadCompleted(true, null);
					return;
				}
				// The failure callback is followed by a dialog whose first button restarts
				// downloadPackage and whose second only closes it.
				callback.downloadCompleted(false, context.getText(R.string.dialog_downfailed_msg));
				DialogHelper.Confirm(context, context.getText(R.string.dialog_error_title),
						context.getText(R.string.dialog_downfailed_msg), context.getText(R.string.dialog_downfailed_btndown),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								downloadPackage();
							}
						}, context.getText(R.string.dialog_downfailed_btnnext), null);
			}
		});
	}

	/** 启动安装 */
	public void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// NEW_TASK lets the installer start from a Context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
