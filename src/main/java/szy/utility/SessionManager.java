package szy.utility;

import java.util.HashMap;

import szy.ctrlserver.CtrlManager;

/**
 * Session manager Session是面向连接的，控制服务器的所有命令都是在Session的基础上发送的；
 * Session生命周期包括连接服务器，验证用户的合法性，同服务器交互，断开连接；
 * 
 */
public final class SessionManager {

	/**
	 * Both singletons are created lazily by getInstance(). After reset, getController() returns
	 * null until getInstance() is called again.
	 */
	private static SessionManager instance = null;
	private static CtrlManager controller = null;

	/**
	 * 获得SessionManager实例,单件模式调用
	 * 
	 * @return 返回唯一的session实例
	 */
	public static SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		if (controller == null) {
			controller = new CtrlManager();
		}
		return instance;
	}

	public static CtrlManager getController() {
		return controller;
	}

	/**
	 * 用于指令的请求ID，linux服务器根据这个ID来区分不同返回指令
	 */
	private int sequenceIndex = 888888;

	/**
	 * get next one sequence
	 * 
	 * @return return sequenceIndex+1, original start 888888
	 */
	public final int nextSeq() {
		// 我们不考虑这个ID是否上限，整数有幅度的话，实际使用中问题不大
		return ++sequenceIndex;
	}

	/**
	 * 超时，初始是20000
	 */
	private int timeout = 20000;

	public final int getTimeout() {
		return timeout;
	}

	/**
	 * 媒体终端服务器ip；初始是空
	 */
	private String mediaIp = "";

	public final String getMediaIp() {
		return mediaIp;
	}

	/**
	 * 媒体终端服务器端口；初始是0
	 */
	private int mediaPort = 0;

	public final int getMediaPort() {
		return mediaPort;
	}

	/**
	 * key,初始是空
	 */
	private String key = "";

	public final String getKey() {
		return key;
	}

	/**
	 * 版本号；初始是空
	 */
	private String version = "";

	/**
	 * get version
	 * 
	 * @return current version number, i.e. "2.1.6"
	 */
	public final String getVersion() {
		return version;
	}

	/**
	 * 存放登陆的密码
	 */
	private String password = "";

	/**
	 * get current user password
	 * 
	 * @return return current user password
	 */
	public final String getPassword() {
		return password;
	}

	/**
	 * 用于存放module id 及module 名的组合 HashMap<id, name>
	 */
	private HashMap nodeMap = new HashMap();

	/**
	 * 清除会话数据并释放单件实例
	 */
	public final void reset() {
		if (nodeMap != null) {
			nodeMap.clear();
		}
		sessionId = "";
		userName = "";
		password = "";
		mediaIp = "";
		mediaPort = 0;
		controller = null;
		instance = null;
	}

	/**
	 * 增加module id和module 名的组合
	 * 
	 * @param s_Ids
	 *            : id 列表 id之间用逗号隔开，例如“88888,12345,56789”
	 * @param s_Names
	 *            : 名字列表 名字之间用逗号隔开，例如“name1,name2,name3”
	 */
	public final void buildNodeMap(String s_Ids, String s_Names) {
		// Pairs ids and names by position, and ids without a matching name are dropped. For
		// example, "1,2,3" with "a,b" maps 1→a and 2→b. A null argument throws
		// NullPointerException.
		nodeMap.clear();
		String[] key = s_Ids.split(",");
		String[] value = s_Names.split(",");
		for (int i = 0; i < key.length; i++) {
			if (i < value.length) {
				nodeMap.put(key[i], value[i]);
			}
		}
	}

	/**
	 * 设置超时
	 * 
	 * @param s_TimeInSeconds
	 *            : time out value as a string
	 */
	public final void setTimeout(String s_TimeInSeconds) {
		// A non-numeric or null string throws NumberFormatException, which is caught here, so the
		// previous timeout stays in force.
		try {
			timeout = Integer.valueOf(s_TimeInSeconds).intValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * session id
	 */
	private String sessionId = "";

	/**
	 * get current user session id
	 * 
	 * @return
	 */
	public final String getSessionId() {
		return sessionId;
	}

	/**
	 * set current Media Server address
	 * 
	 * @param ip
	 */
	public final void setMediaIp(String ip) {
		mediaIp = ip;
	}

	/**
	 * set current Media Server status key
	 * 
	 * @param key
	 */
	public final void setKey(String key) {
		this.key = key;
	}

	/**
	 * set client software version
	 * 
	 * @param version
	 */
	public final void setVersion(String version) {
		this.version = version;
	}

	/**
	 * userName 用户名
	 */
	private String userName = "";

	/**
	 * get current user name
	 * 
	 * @return
	 */
	public final String getUserName() {
		return userName;
	}

	/**
	 * set user current password
	 * 
	 * @param password
	 */

	public final void setPassword(String password) {
		this.password = password;
	}

	/**
	 * set current user name
	 * 
	 * @param username
	 */
	public final void setUserName(String username) {
		userName = username;
	}

	/**
	 * set current session id
	 * 
	 * @param session_id
	 */
	public final void setSessionId(String session_id) {
		sessionId = session_id;
	}

	/**
	 * set Media Server port
	 * 
	 * @param port
	 */
	public final void setMediaPort(int port) {
		mediaPort = port;
	}
}
