/*
 * First step of a login, started by LoginClient.login: stops any heartbeat, sets the client's
 * closed flag to false, and asks a CtrlServerPool built from the client's server IPs and port for
 * a media server, sending user name, version and 6. Results 1 and 5 store the returned media IP
 * and port in SessionManager and start LoginThread; result 4 reports LOGIN_SERVER_ERROR with the
 * server's message, and a null result reports LOGIN_CONNECT_TIMEOUT.
 */
package szy.utility;

import szy.command.ConnectResult;
import szy.ctrlserver.CtrlServerPool;

/**
 * Server Connect Thread:
 * 
 */
public final class ServerConnectThread extends Thread {

	private LoginClient client;

	protected ServerConnectThread(LoginClient cl) {
		super();
		client = cl;
	}

	public final void run() {
		SessionManager.getInstance().getController().stopHeartbeat();
		// Drops the earlier session's connection before LoginThread connects again.
		SessionManager.getInstance().getController().getClient()
				.setClosed(false);
		CtrlServerPool ctrlServerPool = new CtrlServerPool(client.serverIps,
				client.serverPort);
		ConnectResult connectResult = ctrlServerPool.sendCommand(client.userName,
				client.version, 6L);
		if (connectResult != null) {
			if (connectResult.getResult() == 1) {
				SessionManager.getInstance().setMediaPort(
						connectResult.getPort());
				SessionManager.getInstance().setMediaIp(connectResult.getIp());
				Thread th = new LoginThread(client);
				th.start();
			} else {
				if (connectResult.getResult() == 4) {
					client.callback.loginCallback(SzyUtility.LOGIN_SERVER_ERROR,
							connectResult.getMsg(), null);
				} else if (connectResult.getResult() == 5) {
					SessionManager.getInstance().setMediaPort(
							connectResult.getPort());
					SessionManager.getInstance().setMediaIp(
							connectResult.getIp());
					// Kept so ResultDispatcher can pass it with LOGIN_SUCCESS; LoginThread clears
					// it on a failed login.
					client.serverMessage = connectResult.getMsg();
					Thread th = new LoginThread(client);
					th.start();
				}
			}
		} else {
			client.callback.loginCallback(SzyUtility.LOGIN_CONNECT_TIMEOUT,
					client.serverMessage, null);
		}
		super.run();
	}

}
