// Stand-in for the vendor's native live player (a player is not rebuilt here). It opens the path
// (a URL, or a file) and reads the stream on a worker thread until it ends or close() is called;
// nothing is decoded or shown. Status changes go to the listener on the main thread; a path that
// cannot be opened, or a stream that breaks off, gives onError.
package com.baidu.lightapp.plugin.videoplayer.coreplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class LivePlayerControl {
	public enum PLAYER_STATUS {
		PLAYER_IDLE, PLAYER_INIT, PLAYER_RUNNING, PLAYER_STOPPED
	}

	public enum CACHE_STATUS {
		CACHE_START, CACHE_END
	}

	private static final int ERROR_IO = -1;

	private volatile LivePlayerControllerListener listener;
	private volatile PLAYER_STATUS status = PLAYER_STATUS.PLAYER_IDLE;
	private String path;
	private volatile Thread reader;

	private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			LivePlayerControllerListener l = listener;
			if (l == null) {
				return;
			}
			if (msg.obj instanceof PLAYER_STATUS) {
				l.onPlayStatusChanged((PLAYER_STATUS) msg.obj, 0, 0);
			} else if (msg.obj instanceof CACHE_STATUS) {
				l.onCacheStatusChanged((CACHE_STATUS) msg.obj);
			} else {
				l.onError(msg.what);
			}
		}
	};

	public void setControllerListener(LivePlayerControllerListener listener) {
		this.listener = listener;
	}

	public void setVideoPath(String path) {
		this.path = path;
	}

	/** The stand-in writes no log. */
	public void setLogLevel(Constants.LOGLEVEL level) {
	}

	public PLAYER_STATUS playerstatus() {
		return status;
	}

	public synchronized void start() {
		final String source = path;
		reader = new Thread("LivePlayer") {
			public void run() {
				play(source, this);
			}
		};
		reader.setDaemon(true);
		changeStatus(reader, PLAYER_STATUS.PLAYER_INIT);
		mainHandler.obtainMessage(0, CACHE_STATUS.CACHE_START).sendToTarget();
		reader.start();
	}

	public synchronized void close() {
		changeStatus(reader, PLAYER_STATUS.PLAYER_STOPPED);
	}

	/** Releases the player; the stand-in holds nothing beyond the stream that close() ends. */
	public void exit() {
		close();
	}

	private void play(String source, Thread self) {
		try (InputStream in = source.contains("://") ? new URL(source).openStream() : new FileInputStream(source)) {
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n >= 0 && reader == self; n = in.read(buffer)) {
				if (status == PLAYER_STATUS.PLAYER_INIT) {
					mainHandler.obtainMessage(0, CACHE_STATUS.CACHE_END).sendToTarget();
					changeStatus(self, PLAYER_STATUS.PLAYER_RUNNING);
				}
			}
			changeStatus(self, PLAYER_STATUS.PLAYER_STOPPED);
		} catch (IOException e) {
			if (changeStatus(self, PLAYER_STATUS.PLAYER_STOPPED)) {
				mainHandler.sendEmptyMessage(ERROR_IO);
			}
		}
	}

	/** Changes the status for the current reader only; false once that reader was closed. */
	private synchronized boolean changeStatus(Thread self, PLAYER_STATUS next) {
		if (self == null || reader != self) {
			return false;
		}
		if (next == PLAYER_STATUS.PLAYER_STOPPED) {
			reader = null;
		}
		status = next;
		mainHandler.obtainMessage(0, next).sendToTarget();
		return true;
	}
}
