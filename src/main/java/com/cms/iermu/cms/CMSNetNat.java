/*
 * Wraps the static NatClient calls in an instance API, forwarding each call only while the static
 * bNatClient flag is set and otherwise returning a fixed negative code. The init-done flag is
 * static and shared by all instances, while the started flag belongs to each instance.
 * initNatService and startNatService skip the library once success is recorded, and exitNatService
 * and stopNatService clear those flags so the next call retries.
 */
package com.cms.iermu.cms;

import com.cmsIPCam.natclient.NatClient;

public class CMSNetNat {

	/**
	 * Checked by every forwarding method except the two talk methods; when false, each returns its
	 * default error code.
	 */
	private static Boolean bNatClient = true;
	/**
	 * Static, so one successful init covers every instance; only exitNatService clears it.
	 */
	private static boolean m_bNatInit_ok = false;
	private boolean m_bStartNat_ok = false;
	
	//type
	public final static int ZNATTYPE_CMD = 1;
	public final static int ZNATTYPE_DATA = 2;
	public final static int ZNATTYPE_TALKFROM = 3;
	public final static int ZNATTYPE_TALKTO = 4;

	public int addHostNatInfo(int nid, String sNatName, String sNatServer,
			int ServerPort, String suser, String spass, int opera, int port_cmd,
			int port_data, int channel, int stream) {
		int ret = -1;

		if (bNatClient) {
			ret = NatClient.addHostNatInfo(nid, sNatName, sNatServer,
					ServerPort, suser, spass, opera, port_cmd, port_data,
					channel, stream);
		}

		return ret;
	}

	public int initNatService() {
		int ret = 0;

		if (m_bNatInit_ok) // already initialized
		{
			return ret;
		}

		// Default failure when the client is disabled, which leaves the init flag false.
		ret = -1;
		if (bNatClient) {
			ret = NatClient.initNatService();
		}

		if (0 != ret) // initialization failed
		{
			m_bNatInit_ok = false;
		} else {
			m_bNatInit_ok = true;
		}
		return ret;
	}

	public static int exitNatService() {
		int ret = -1;
		if (bNatClient) {
			ret = NatClient.exitNatService();
		}

		// Cleared even when exit fails, so a later initNatService calls the library again.
		m_bNatInit_ok = false;
		return ret;
	}

	public int getNatServiceStatus(int nid) {
		int ret = -1;

		if (bNatClient) {
			ret = NatClient.getNatServiceStatus(nid);
		}
		return ret;
	}

	public int startNatService(int nid) {
		int ret = 0;
		if (m_bStartNat_ok) {
			return 0;
		}

		ret = -1;
		if (bNatClient) {
			ret = NatClient.startNatService(nid);
		}

		// Only a zero result sets the flag; a failed start is retried on the next call.
		if (0 == ret) {
			m_bStartNat_ok = true;
		}

		return ret;
	}

	public int stopNatService(int nid) {
		int ret = -1;
		if (bNatClient) {
			ret = NatClient.stopNatService(nid);
		}

		m_bStartNat_ok = false;
		return ret;
	}

	public static int cmsCalcCrc(byte[] b, int iLen) {
		int ret = -1;

		if (bNatClient) {
			ret = NatClient.cmsCalcCrc(b, iLen);
		}
		return ret;
	}

	// sNatName
	// Nat名称
	public int LogoutNatCmd(String sNatName) {
		int ret = -1;
		if (bNatClient) {
			ret = NatClient.LogoutNatCmd(sNatName);
		}
		return ret;
	}

	public int cmsNatSend(int nid, int type, byte[] data, int len) {
		// Send and receive use distinct defaults, -2 and -3, rather than the -1 used elsewhere.
		int ret = -2;

		if (bNatClient) {
			ret = NatClient.cmsNatSend(nid, type, data, len);
		}
		return ret;
	}

	public int cmsNatRecv(int nid, int type, byte[] data, int len) {
		int ret = -3;

		if (bNatClient) {
			ret = NatClient.cmsNatRecv(nid, type, data, len);
		}
		return ret;
	}

	public int cmsSetForWarding(int nid) {
		int ret = -1;

		if (bNatClient) {
			ret = NatClient.setForwarding(nid);
		}
		return ret;
	}

	public int cmsNatTalk(int nid, int type, int talkPort) {
		// Calls NatClient directly, without the bNatClient check.
		return NatClient.startNatTalk(nid, type, talkPort);
	}

	public int cmsNatTalkStop(int nid, int type) {
		return NatClient.stopNatTalk(nid, type);
	}
}
