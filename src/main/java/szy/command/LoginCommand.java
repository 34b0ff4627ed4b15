package szy.command;

import com.shenzhouying.dom4jXml.XmlTool;

import szy.dataserver.Md5Util;
import szy.dataserver.VideoConfig;

/**
 * 客户端登陆命令。
 */
public final class LoginCommand extends ViewCommand {
	/**
	 * 构造函数。
	 * @param user  用户名称
	 * @param password  密码
	 * @param devKey 设备密钥
	 * @param version 程序版本
	 */
	public LoginCommand(String user, String password, String devKey, String version) {
		params.put("commandname", "1001");
		params.put("devkey", devKey);
		params.put("devtype", "4");
		params.put("oem", VideoConfig.versionTag);
		// Only the MD5 hex of the password is placed in params.
		params.put("password", Md5Util.md5Hex(password));
		params.put("user", user);
		// commandid keeps the sequence number from ViewCommand.
		params.put("version", version);
	}
	
	/**
	 * 将命令以Xml数据的形式返回。
	 */
	public final String toXml() {
		return XmlTool.xmlEncoder(params);
	}
}
