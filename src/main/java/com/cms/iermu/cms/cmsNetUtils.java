package com.cms.iermu.cms;

import android.content.Context;

import com.cms.iermu.cmsUtils;
import com.evvaNix.WebCamViewer.database.DevRow;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

/**
 * The camera's command client: one command a connection to the address and port of the DevRow,
 * one line each way carrying the command JSON of the control channel. A reply that holds "error"
 * is a refusal. With NAT on, the line goes through CMSNetNat to the camera behind the DevRow's
 * NAT server instead. The calls block, so they run on worker threads.
 */
public class cmsNetUtils {
	private static final int NAT_ID = 1;
	private DevRow m_dev;
	private CMSNetNat m_nat = null;
	
	public void setNatConn(boolean bNat, DevRow dev) {
		m_dev = dev;
		m_nat = null;
		if (bNat) {
			m_nat = new CMSNetNat();
			m_nat.addHostNatInfo(NAT_ID, dev.nat_id, dev.nat_server, cmsUtils.toint(dev.nat_port, 0),
					dev.username, dev.password, 0, cmsUtils.toint(dev.port, 0), 0, 0, 0);
			m_nat.initNatService();
		}
	}
	
	/**
	 * The camera's reply, or null when it refused or did not answer.
	 */
	public cmsCmdStruct getDevParam(Context c, cmsCmdStruct cmd) {
		String strReply = sendCmd(cmd);
		if (strReply == null || strReply.indexOf("error") >= 0)
			return null;
		try {
			JSONObject json = new JSONObject(strReply);
			cmsCmdStruct ret = new cmsCmdStruct();
			ret.cmsMainCmd = (byte)json.getInt("main_cmd");
			ret.cmsSubCmd = (byte)json.getInt("sub_cmd");
			ret.bParams = cmsUtils.hexStringToBytes(json.getString("params"));
			return ret;
		} catch (Exception e) {
			return null;
		}
	}
	
	public boolean setDevParam(Context c, cmsCmdStruct cmd) {
		String strReply = sendCmd(cmd);
		return strReply != null && strReply.indexOf("error") < 0;
	}
	
	public boolean cmsExecCMD(Context c, cmsCmdStruct cmd) {
		return setDevParam(c, cmd);
	}
	
	private String sendCmd(cmsCmdStruct cmd) {
		byte[] bCmd = (cmsUtils.getUserCmdJSON(cmd.cmsMainCmd, cmd.cmsSubCmd, cmd.bParams) + "\n").getBytes();
		if (m_nat != null)
			return sendNat(bCmd);
		try {
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(m_dev.url, cmsUtils.toint(m_dev.port, 0)), 5000);
				s.setSoTimeout(10000);
				s.getOutputStream().write(bCmd);
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				InputStream in = s.getInputStream();
				for (int b; (b = in.read()) >= 0 && b != '\n'; )
					reply.write(b);
				return reply.size() > 0 ? reply.toString("UTF-8") : null;
			} finally {
				s.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private String sendNat(byte[] bCmd) {
		if (m_nat.startNatService(NAT_ID) != 0)
			return null;
		try {
			if (m_nat.cmsNatSend(NAT_ID, CMSNetNat.ZNATTYPE_CMD, bCmd, bCmd.length) != bCmd.length)
				return null;
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = m_nat.cmsNatRecv(NAT_ID, CMSNetNat.ZNATTYPE_CMD, buf, buf.length)) > 0; ) {
				reply.write(buf, 0, n);
				if (buf[n - 1] == '\n')
					return reply.toString("UTF-8").trim();
			}
			return null;
		} catch (Exception e) {
			return null;
		} finally {
			m_nat.stopNatService(NAT_ID);
		}
	}
}
