package com.cms.iermu.baidu;

/**
 * The error code and message that a cloud call leaves for its caller.
 */
public class pcsErr {
	int m_iErrCode;
	String m_strErrMsg;
	
	public pcsErr(int iCode, String strMsg) {
		setErrValue(iCode, strMsg);
	}
	
	public void setErrValue(int iCode, String strMsg) {
		m_iErrCode = iCode;
		m_strErrMsg = strMsg;
	}
	
	public int getErrCode() {
		return m_iErrCode;
	}
}
