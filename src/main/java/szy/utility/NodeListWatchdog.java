package szy.utility;

/**
 * Watchdog: waits for the node list after login and reports a timeout to the
 * callback if it does not arrive
 * 
 */
public final class NodeListWatchdog extends Thread {

	private LoginClient client;

	protected NodeListWatchdog(LoginClient client) {
		super();
		this.client = client;
	}

	/**
	 * Sends the session id as both of the first two arguments. A false return is reported as
	 * LOGIN_LIST_TIMEOUT with a null list.
	 */
	public final void run() {
		boolean retStatus = SessionManager.getInstance().getController()
				.getClient().requestRootNodeList(SessionManager.getInstance().getSessionId(),
						SessionManager.getInstance().getSessionId(),
						5L);
		if (!retStatus) {
			if (client.callback != null) {
				client.callback.loginCallback(SzyUtility.LOGIN_LIST_TIMEOUT,
						"", null);
			}
		}
		super.run();
	}
}
