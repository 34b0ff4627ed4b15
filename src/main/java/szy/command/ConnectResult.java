/*
 * Builds a connection result from string values in a map, parsing result and port as integers and
 * copying ip and msg as they are.
 */
package szy.command;

import java.util.Map;

/**
 * 连接请求返回的结果。
 */
public final class ConnectResult {
	/**
	 * 连接结果。
	 */
	private int result;

	/**
	 * IP地址。
	 */
	private String ip;
	
	/**
	 * 连接端口。
	 */
	private int port;

	/**
	 * 返回信息。
	 */
	private String msg = "";

	/**
	 * 从Map中返回对象。
	 * @param context
	 */
	public static ConnectResult fromMap(Map context) {
		ConnectResult result = new ConnectResult();
		
		try {
			// A missing or non-numeric value makes parseInt throw NumberFormatException, and
			// result then falls back to 0. The port below is handled the same way.
			result.result = Integer.parseInt((String) context.get("result"));
		} catch (NumberFormatException e) {
			result.result = 0;
			e.printStackTrace();
		}
		
		result.ip = (String) context.get("ip");
		
		try {
			result.port = Integer.parseInt((String) context.get("port"));
		} catch (NumberFormatException e) {
			result.port = 0;
			e.printStackTrace();
		}
		// Overwrites the empty initial value, so msg is null when the key is absent.
		result.msg = (String) context.get("msg");
		
		return result;
	}
	
	/**
	 * 获取连接端口。
	 */
	public final int getPort() {
		return port;
	}
	
	/**
	 * 获取连接结果。
	 */
	public final int getResult() {
		return result;
	}
	
	/**
	 * 获取连接的IP地址。
	 */
	public final String getIp() {
		return ip;
	}
	
	/**
	 * 获取返回的信息。
	 */
	public final String getMsg() {
		return msg;
	}
}
