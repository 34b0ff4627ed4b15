package szy.command;

import com.shenzhouying.dom4jXml.XmlTool;

import szy.dataserver.Md5Util;

/**
 * OEM客户端登陆命令
 */
public final class OemLoginCommand extends ViewCommand {
	/**
	 * @param user 用户名称
	 * @param key 密码
	 * @param devKey 设备密钥
	 * @param oem 标识
	 * @param version 程序版本
	 */
	public OemLoginCommand(String user, String key, String devKey, String oem, String version) {
		params.put("commandname", "1030");
		params.put("devkey", devKey);
		params.put("devtype", "4");
		params.put("oem", oem);
		// The password is sent hashed under the key "key" rather than "password", with command
		// 1030 instead of 1001.
		params.put("key", Md5Util.md5Hex(key));
		params.put("user", user);
		params.put("version", version);
	}
	
	/**
	 * 将命令以Xml数据的形式返回。
	 */
	public final String toXml() {
		return XmlTool.xmlEncoder(params);
	}
}
