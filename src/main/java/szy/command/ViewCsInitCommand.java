/*
 * Builds command 1029. It puts again the View-CS type that ViewCommand already set, keeps the
 * sequence-based commandid, and encodes the map as XML.
 */
package szy.command;

import com.shenzhouying.dom4jXml.XmlTool;

/**
 * View-CS类型的命令1029。
 */
public final class ViewCsInitCommand extends ViewCommand {
	/**
	 * 一个默认的构造函数，设置命令类型和命令名称。
	 */
	public ViewCsInitCommand() {
		params.put("commandtype", "View-CS"); 
		params.put("commandname", "1029");
		
	}
	
	/**
	 * 将该命令以字符串XML格式返回。
	 */
	public final String toXml() {
		return XmlTool.xmlEncoder(params);
	}
}
