package szy.utility;

/**
 * a client, to make a successful login
 * 
 */
public final class LoginClient {

	/**
	 * Fields are package-private because the worker threads and ResultDispatcher read them
	 * directly.
	 */
	SdkHandle2 callback = null;
	String[] serverIps;
	int serverPort;

	String userName = "";
	String password = "";
	String key;
	/**
	 * Sent to the server when connecting and logging in. On a successful login it is copied into
	 * SessionManager.
	 */
	String version = "2.1.6";
	String serverMessage = "";

	ResultListener handler = new ResultDispatcher(this);

	/**
	 * constructor
	 * 
	 * @param strServerIps
	 *            : all control serials server ip address
	 * @param nServerPort
	 *            : control server port
	 */
	public LoginClient(String[] strServerIps, int nServerPort) {
		serverIps = strServerIps;
		serverPort = nServerPort;
	}

	/**
	 * 登录
	 * 
	 * @param userName
	 *            : user name
	 * @param strPassword
	 *            : user password
	 * @param strKey
	 *            : hole key, not use
	 */
	public final void login(String userName, String strPassword, String strKey) {
		// Stores the credentials before the thread starts so the thread sees them. The chain then
		// runs ServerConnectThread, LoginThread and NodeListWatchdog.
		this.userName = userName;
		password = strPassword;
		key = strKey;
		Thread th = new ServerConnectThread(this);
		th.start();
	}

	/**
	 * set Sdk Handler, for callback use when operation done
	 * 
	 * @param handler
	 *            : SdkHandle, interface listener
	 */
	public final void setCallback(SdkHandle2 handler) {
		callback = handler;
	}
}
