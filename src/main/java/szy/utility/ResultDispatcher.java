/*
 * Forwards controller results to the client's SdkHandle2, dropping them while no callback is set.
 * A login result is reported as LOGIN_SUCCESS with the client's serverMessage, ignoring the code;
 * then credentials and version go to SessionManager and the heartbeat starts. Other results go to
 * nodelistCallback.
 */
package szy.utility;

import java.util.LinkedList;

final class ResultDispatcher implements ResultListener {

	private LoginClient client;

	ResultDispatcher(LoginClient client) {
		this.client = client;
	}

	@Override
	public final void onResult(int code, String sMsg, LinkedList list,
			boolean isLoginResult) {
		if (client.callback != null) {
			if (isLoginResult) {
				client.callback
						.loginCallback(SzyUtility.LOGIN_SUCCESS, client.serverMessage, list);
				SessionManager.getInstance().setKey(client.key);
				SessionManager.getInstance().setUserName(client.userName);
				SessionManager.getInstance().setPassword(client.password);
				SessionManager.getInstance().setVersion(client.version);
				SessionManager.getInstance().getController().startHeartbeat();
			} else {
				client.callback.nodelistCallback(sMsg, code, list);
			}
		}
	}
}
