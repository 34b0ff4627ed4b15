package szy.utility;

/**
 * Facade over LoginClient and SessionManager. Every call is a no-op until init has created
 * loginClient.
 */
public class SzyUtility {

	/*
	 * 登陆成功
	 */
	public static final int LOGIN_SUCCESS = 1;
	/*
	 * 处理回复数据错误
	 */
	public static final int LOGIN_RET_MSG_ERROR = 0;
	/*
	 * 用户名密码错误
	 */
	public static final int LOGIN_PASSWORD_ERROR = -1;
	/*
	 * 用户名被停用
	 */
	public static final int LOGIN_USERNAME_ERROR = -2;
	/*
	 * 子用户过期
	 */
	public static final int LOGIN_CHILD_USER_OVERDATE = -3;
	/*
	 * 到达最大在线数
	 */
	public static final int LOGIN_ONLINE_MAX_NUM = -4;
	/*
	 * OEM用户过期
	 */
	public static final int LOGIN_OEM_OVERDATE = -5;
	/*
	 * 连接流媒体服务器超时
	 */
	public static final int LOGIN_SERVER_ERROR = -6;
	/*
	 * 连接服务器超时
	 */
	public static final int LOGIN_CONNECT_TIMEOUT = -7;
	/*
	 * 登陆成功，获取节点列表
	 */
	public static final int LOGIN_SUCCESS_GETNODELIST = 6;
	/*
	 * 登陆成功，获取节点列表超时
	 */
	public static final int LOGIN_LIST_TIMEOUT = -8;

	/**
	 * loginclient
	 */
	private LoginClient loginClient = null;

	/**
	 * 
	 * @param strIPArrays
	 *            : 控制服务器 ip 数据
	 * @param nPort
	 *            : 控制服务器 port
	 * @param callback
	 *            : 接口回调
	 */
	public void init(String[] strIPArrays, int nPort, SdkHandle2 callback) {
		// loginClient is never cleared, even by release, so only the first init takes effect.
		// Later server lists and callbacks are ignored.
		if (loginClient == null) {
			loginClient = new LoginClient(strIPArrays, nPort);
			loginClient.setCallback(callback);
		}
	}

	/**
	 * 点击登陆
	 * 
	 * @param sUserName
	 *            :用户名
	 * @param sPassword
	 *            :密码
	 * @param sKey
	 *            :key 不用设置
	 */
	public void login(String sUserName, String sPassword, String sKey) {
		// Returns at once. The outcome arrives later through the SdkHandle2 callback.
		if (loginClient != null) {
			loginClient.login(sUserName, sPassword, sKey);
		}
	}

	/**
	 * 获取列表
	 * 
	 * @param sCmdid
	 *            ：当前id
	 * @param sNodeId
	 *            ：列表flag id
	 * @param nSxtCount
	 *            : 摄像头个数
	 * @param nJieDianCount
	 *            : 节点个数
	 */
	public void getNodeList(String sCmdid, String sNodeId, int nSxtCount,
			int nJieDianCount) {
		if (loginClient != null) {
			// The bare getInstance() call creates the session and controller if they are absent,
			// so getController() below is not null. nJieDianCount is not sent.
			SessionManager.getInstance();
			SessionManager.getController().getClient()
					.requestNodeList(sCmdid, SessionManager.getInstance().getSessionId(),
							sNodeId, nSxtCount);
		}
	}

	/**
	 * 释放资源
	 */
	public void release() {
		// Heartbeat and client are shut down before reset, because reset nulls the controller
		// these calls need.
		if (loginClient != null) {
			SessionManager.getInstance();
			SessionManager.getController().stopHeartbeat();
			SessionManager.getInstance();
			SessionManager.getController().getClient().setClosed(true);
			SessionManager.getInstance().reset();
		}
	}

}
