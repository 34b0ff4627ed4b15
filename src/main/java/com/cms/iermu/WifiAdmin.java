package com.cms.iermu;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's Wi-Fi as setup uses it: the state, the scan, the network it is on (as it was when
 * this was made) and the networks it keeps.
 */
public class WifiAdmin {
	private WifiManager m_wifiManager;
	private WifiInfo m_wifiInfo;
	private List<ScanResult> m_wifiList;
	
	public WifiAdmin(Context c) {
		m_wifiManager = (WifiManager)c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		m_wifiInfo = m_wifiManager.getConnectionInfo();
	}
	
	/**
	 * One of WifiManager's WIFI_STATE_ values.
	 */
	public int checkState() {
		return m_wifiManager.getWifiState();
	}
	
	public void startScan() {
		m_wifiManager.startScan();
		m_wifiList = m_wifiManager.getScanResults();
	}
	
	public List<ScanResult> getWifiList() {
		return m_wifiList;
	}
	
	public int getNetWorkId() {
		return m_wifiInfo == null ? 0 : m_wifiInfo.getNetworkId();
	}
	
	public String getBSSID() {
		return m_wifiInfo == null ? null : m_wifiInfo.getBSSID();
	}
	
	/**
	 * In double quotes when the name is UTF-8 text.
	 */
	public String getSSID() {
		return m_wifiInfo == null ? null : m_wifiInfo.getSSID();
	}
	
	public int getIpAddress() {
		return m_wifiInfo == null ? 0 : m_wifiInfo.getIpAddress();
	}
	
	public int getNetmask() {
		return m_wifiManager.getDhcpInfo().netmask;
	}
	
	public int getGateway() {
		return m_wifiManager.getDhcpInfo().gateway;
	}
	
	/**
	 * A network to join: iType 1 open, 2 WEP, 3 WPA. With bRemove the phone first forgets the
	 * network of that name that it keeps, so the new password is the one tried.
	 */
	public WifiConfiguration createWifiInfo(String strSSID, String strPwd, int iType, boolean bRemove) {
		if (bRemove)
			delWifi(strSSID);
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + strSSID + "\"";
		if (iType == 2) {
			config.wepKeys[0] = "\"" + strPwd + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		} else if (iType == 3) {
			config.preSharedKey = "\"" + strPwd + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		return config;
	}
	
	/**
	 * Adds the network and has the phone join it.
	 */
	public boolean addNetWork(WifiConfiguration config) {
		int iNetID = m_wifiManager.addNetwork(config);
		return iNetID != -1 && m_wifiManager.enableNetwork(iNetID, true);
	}
	
	public void delWifi(String strSSID) {
		List<WifiConfiguration> configs = m_wifiManager.getConfiguredNetworks();
		if (configs == null)
			return;
		for (WifiConfiguration config : configs) {
			if (config.SSID.equals("\"" + strSSID + "\""))
				m_wifiManager.removeNetwork(config.networkId);
		}
	}
}
