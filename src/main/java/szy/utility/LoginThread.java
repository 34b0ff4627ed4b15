/*
 * Performs the login step on its own thread once ServerConnectThread has stored the media server
 * address. It routes controller results to the client's ResultDispatcher, ensures a connection,
 * and sends the stored user name, password, key and version. On success it fills SessionManager
 * with the session id, keep-alive timeout and module map, starts NodeListWatchdog and calls
 * serverInfoCallback; each failure goes to loginCallback instead.
 */
package szy.utility;

import szy.command.LoginResult;

/**
 * Login Thread: when IP list is settled, it begins to work
 * 
 */
public final class LoginThread extends Thread {

	private LoginClient client;

	protected LoginThread(LoginClient client) {
		super();
		this.client = client;
	}

	public final void run() {
		SessionManager.getInstance().getController()
				.setListener(client.handler);
		// If the connection cannot be made, it is reported as a connection timeout.
		if (SessionManager.getInstance().getController().ensureConnected(2)) {
			LoginResult loginResult = SessionManager.getInstance()
					.getController()
					.getClient()
					.login(
							client.userName,
							client.password,
							client.key, client.version, 8L);
			if (loginResult != null) {

				// Any positive result counts as success, e.g. LOGIN_SUCCESS (1).
				if (loginResult.getResult() > 0)// 用户登录成功
				{
					SessionManager.getInstance().setSessionId(
							loginResult.getUserId());
					SessionManager.getInstance();
					loginResult.getClubName();
					SessionManager.getInstance().setTimeout(
							loginResult.getKeepAliveTime());
					SessionManager.getInstance().buildNodeMap(
							loginResult.getModuleIdList(),
							loginResult.getModuleNameList());

					Thread th = new NodeListWatchdog(client);
					th.start();

					client.callback.serverInfoCallback(loginResult.getUserId(),
							loginResult.getClubName(), SessionManager
									.getInstance().getMediaIp(),
							SessionManager.getInstance().getMediaPort());

				} else {
					// Clears text kept from a connect result of 5, so every failure except -4
					// reports an empty message.
					client.serverMessage = "";
					if (loginResult.getResult() == SzyUtility.LOGIN_ONLINE_MAX_NUM) {
						client.serverMessage = loginResult.getMaxOnlineNum();
					}
					client.callback.loginCallback(loginResult.getResult(),
							client.serverMessage, null);
				}
			} else {
				client.callback.loginCallback(SzyUtility.LOGIN_CONNECT_TIMEOUT,
						"", null);
			}
		} else {
			client.callback.loginCallback(SzyUtility.LOGIN_CONNECT_TIMEOUT, "", null);
		}
		super.run();
	}
}
