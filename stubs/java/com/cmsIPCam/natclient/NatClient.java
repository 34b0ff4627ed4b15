// Stand-in for the camera vendor's NAT client (a native library in the real app), not the real one: a
// plain tunnel. startNatService connects to the NAT server of the host entry and names the camera (its
// NAT name, user, password and command port); the server then joins the connection to that camera, so
// cmsNatSend and cmsNatRecv carry the command channel. Forwarding and talk are not offered (-1).
package com.cmsIPCam.natclient;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

public class NatClient {
	private static final int TYPE_CMD = 1;
	private static final Map<Integer, String[]> hosts = new ConcurrentHashMap<>();
	private static final Map<Integer, Socket> tunnels = new ConcurrentHashMap<>();
	private static boolean init;

	public static int addHostNatInfo(int nid, String natName, String natServer, int serverPort, String user,
			String pass, int opera, int portCmd, int portData, int channel, int stream) {
		hosts.put(nid, new String[] {natName, natServer, Integer.toString(serverPort), user, pass, Integer.toString(portCmd)});
		return 0;
	}

	public static synchronized int initNatService() {
		init = true;
		return 0;
	}

	public static synchronized int exitNatService() {
		for (int nid : tunnels.keySet())
			stopNatService(nid);
		init = false;
		return 0;
	}

	/** 1 while the tunnel of nid is open, else 0. */
	public static int getNatServiceStatus(int nid) {
		return tunnels.containsKey(nid) ? 1 : 0;
	}

	public static int startNatService(int nid) {
		String[] h = hosts.get(nid);
		if (!init || h == null)
			return -1;
		Socket s = new Socket();
		try {
			s.connect(InetSocketAddress.createUnresolved(h[1], Integer.parseInt(h[2])), 5000);
			s.setSoTimeout(10000);
			s.getOutputStream().write((h[0] + " " + h[3] + " " + h[4] + " " + h[5] + "\n").getBytes(StandardCharsets.UTF_8));
			if (!"OK".equals(readLine(s.getInputStream()))) {
				s.close();
				return -1;
			}
		} catch (IOException | RuntimeException e) {
			return -1;
		}
		tunnels.put(nid, s);
		return 0;
	}

	public static int stopNatService(int nid) {
		Socket s = tunnels.remove(nid);
		try {
			if (s != null)
				s.close();
		} catch (IOException e) {
			return -1;
		}
		return 0;
	}

	public static int cmsCalcCrc(byte[] b, int len) {
		CRC32 crc = new CRC32();
		crc.update(b, 0, len);
		return (int)crc.getValue();
	}

	public static int LogoutNatCmd(String natName) {
		for (Map.Entry<Integer, String[]> e : hosts.entrySet())
			if (e.getValue()[0].equals(natName))
				stopNatService(e.getKey());
		return 0;
	}

	/** Bytes sent, or -1. */
	public static int cmsNatSend(int nid, int type, byte[] data, int len) {
		Socket s = tunnels.get(nid);
		try {
			if (s == null || type != TYPE_CMD)
				return -1;
			s.getOutputStream().write(data, 0, len);
			return len;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Bytes received (0 at the end of the stream), or -1. */
	public static int cmsNatRecv(int nid, int type, byte[] data, int len) {
		Socket s = tunnels.get(nid);
		try {
			if (s == null || type != TYPE_CMD)
				return -1;
			return Math.max(0, s.getInputStream().read(data, 0, len));
		} catch (IOException e) {
			return -1;
		}
	}

	public static int setForwarding(int nid) {
		return -1;
	}

	public static int startNatTalk(int nid, int type, int port) {
		return -1;
	}

	public static int stopNatTalk(int nid, int type) {
		return -1;
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) >= 0 && c != '\n'; )
			sb.append((char)c);
		return sb.toString();
	}
}
