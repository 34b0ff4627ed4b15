/*
 * Builds a 1001 login command of type View-Mater, either for a given user id and version or for a
 * fixed demo user.
 */
package szy.command;

import com.shenzhouying.dom4jXml.XmlTool;

import szy.dataserver.VideoConfig;

/**
 * View-Mater客户端登陆命令。
 */
public final class MaterLoginCommand extends ViewCommand {
	/**
	 * 构造函数。
	 * @param userId  用户ID
	 * @param version 程序版本
	 */
	public MaterLoginCommand(String userId, String version) {
		params.put("commandname", "1001");
		// Overwrites the View-CS type that ViewCommand put, while the sequence-based commandid
		// stays.
		params.put("commandtype", "View-Mater"); 
		params.put("oemtype", "1"); 
		params.put("oem", VideoConfig.versionTag);
		params.put("userid", userId); 
		params.put("version", version); 
	}
	
	public MaterLoginCommand() {
		// This form adds no oem, oemtype or version keys.
		params.put("commandname", "1001");
		params.put("commandtype", "View-Mater"); 
		params.put("userid","demo");
		
	}
	
	/**
	 * 将命令以Xml数据的形式返回。
	 */
	public final String toXml() {
		return XmlTool.xmlEncoder(params);
	}
}
