package szy.ctrlserver;

import szy.command.ConnectResult;

/**
 * 信令服务器组
 *
 */
public final class CtrlServerPool {

	/** 服务器IP组 */
	private String[] servers;

	/** 端口 */
	private int port;

	/**
	 * 构造函数
	 * 
	 * @param serverList
	 *            服务器列表 服务器IP组
	 * @param nPort
	 *            端口
	 * */
	public CtrlServerPool(final String[] serverList, final int nPort) {
		super();
		this.servers = serverList;
		this.port = nPort;
	}

	/**
	 * 发送指令
	 * 
	 * @param strAccountID
	 *            用户帐号
	 * @param strVersion
	 *            软件版本
	 * @param nWaitSeconds
	 *            等待时间
	 * @return 连接结果
	 * */
	public ConnectResult sendCommand(final String strAccountID, final String strVersion,
			final long nWaitSeconds) {
		ConnectResult rsp = null;

		for (int i = 0; i < servers.length; i++) {
			CtrlRequest client = new CtrlRequest();
			if (client.connect(servers[i], this.port)) { // 连接信令服务器
				// 发送登陆指令
				rsp = client.request(strAccountID, strVersion, nWaitSeconds);
			}
			client.disconnect(true);// 立即停止与信令服务器连接
			if (rsp != null) {
				break;
			}
		}
		return rsp;
	}

}
