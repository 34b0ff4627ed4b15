// Stand-in for the vendor's camera control channel SDK (not the real one). The channel is a TCP
// connection to the host:port of the control server's address ("rtmp://host:port/live", as
// pcs.getCtrlCHRtmpServer gives it). A command goes out as one JSON line {cmd, devType, devId,
// userData} and its answer comes back as one line {status, userData, errorInfo}; the listener gets it
// on a worker thread.
package com.baidu.baiducam.camapi;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import org.json.JSONObject;

public class BaiduCam {
	public interface OnCommandResultListener {
		void onCommandCallback(int resStatus, String userData, String errorInfo);
	}

	private final String m_strHost;
	private final int m_iPort;
	private final Object m_io = new Object();
	private volatile Socket m_socket;
	private BufferedReader m_in;
	private Writer m_out;

	public BaiduCam(String strServer) {
		URI uri = URI.create(strServer.trim());
		m_strHost = uri.getHost();
		m_iPort = uri.getPort();
	}

	/** 0 while the channel is connected. */
	public int checkState() {
		return (m_socket != null) ? 0 : -1;
	}

	/** 0 once connected, -1 when the control server cannot be reached. */
	public int initConnect() {
		synchronized (m_io) {
			release();
			try {
				Socket s = new Socket();
				s.connect(InetSocketAddress.createUnresolved(m_strHost, m_iPort), 10000);
				m_in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				m_out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
				m_socket = s;
				return 0;
			} catch (IOException e) {
				return -1;
			}
		}
	}

	/** 0 when the command is on its way; the answer, or the failure after iTimeout ms, goes to listener. */
	public int sendCommand(BdUserMsg msg, final OnCommandResultListener listener, final int iTimeout) {
		if (checkState() != 0) {
			return -1;
		}
		final String strLine;
		try {
			strLine = new JSONObject().put("cmd", msg.cmd).put("devType", msg.devType).put("devId", msg.devId)
					.put("userData", msg.userData).toString();
		} catch (Exception e) {
			return -2;
		}
		new Thread(new Runnable() {
			public void run() {
				int iStatus = -1;
				String strData = null;
				String strErr;
				try {
					JSONObject ret = new JSONObject(exchange(strLine, iTimeout));
					iStatus = ret.getInt("status");
					strData = ret.isNull("userData") ? null : ret.getString("userData");
					strErr = ret.optString("errorInfo");
				} catch (Exception e) {
					strErr = e.toString();
				}
				listener.onCommandCallback(iStatus, strData, strErr);
			}
		}).start();
		return 0;
	}

	private String exchange(String strLine, int iTimeout) throws IOException {
		synchronized (m_io) {
			if (m_socket == null) {
				throw new IOException("not connected");
			}
			try {
				m_socket.setSoTimeout(iTimeout);
				m_out.write(strLine + "\n");
				m_out.flush();
				String ret = m_in.readLine();
				if (ret == null) {
					throw new EOFException("channel closed");
				}
				return ret;
			} catch (IOException e) {
				release();
				throw e;
			}
		}
	}

	/** Closes the channel; initConnect opens it again. */
	public void release() {
		Socket s = m_socket;
		m_socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
