package szy.utility;

import java.util.LinkedList;

/**
 * Every callback here runs on a worker thread started by LoginClient.login, not on the caller's
 * thread.
 */
public interface SdkHandle2 {

	/**
	 * 发送登陆之前需要访问控制服务器的返回结果
	 * 
	 * @param sUserId
	 * @param sClubName
	 * @param sMediaIp
	 * @param sMediaPort
	 */
	void serverInfoCallback(String sUserId, String sClubName,
			String sMediaIp, int sMediaPort);

	/**
	 * 发送登陆请求后的返回结果。 如果 登陆成功，nodeList 为空 如果 登陆不成功（也可为获取列表结果），则nodeList 为null
	 * 
	 * @param sMsg
	 *            : 登陆返回的信息
	 * @param nResult
	 *            : 登陆结果 1=成功 初始化时，nResult=-7: 连接控制服务器超时 -3: 子服务器过期 -5: OEM过期
	 *            -7: 连接服务器超时 -4: 达到最大在线客户 -1: 用户名密码错误 -2：用户名被停用 登陆时, nResult = -8
	 *            登陆获取列表超时
	 * @param nodeList
	 *            ：LinkedList<T>。T表示一个节点 依次为id（0）,名称(1),是否有子节点(2)（0：是；1否）,父节点id(3)
	 */
	void loginCallback(int nResult, String sMsg, LinkedList nodeList);

	/**
	 * 发送获取节点列表请求，返回结果。nodeList不为null，即使没数据
	 * 
	 * @param sMsg
	 *            : 返回信息
	 * @param nResult
	 *            : 获取列表，错误结果
	 * @param nodeList
	 *            ：LinkedList<T>。T表示一个节点 依次为id（0）,名称(1),是否有子节点(2),父节点id(3)
	 *            ,摄像头个数（4）,节点个数（5），是否存活（6），是否为云平台（6）
	 */
	void nodelistCallback(String sMsg, int nResult, LinkedList nodeList);
}
