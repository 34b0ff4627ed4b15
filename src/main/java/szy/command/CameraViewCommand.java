/*
 * Builds command 1002 from a user id and node id, adding them to the map ViewCommand prepares, and
 * encodes the whole map as XML.
 */
package szy.command;

import com.shenzhouying.dom4jXml.XmlTool;

/**
 * 命令1002，携带用户id和节点id。
 */
public final class CameraViewCommand extends ViewCommand {
	/**
	 * 构造函数。
	 * @param userId
	 * @param nodeId
	 * @param commandId
	 */
	public CameraViewCommand(String userId, String nodeId, String commandId) {
		// Replaces the sequence-based commandid that ViewCommand put with the caller's value.
		params.put("commandid", commandId);
		params.put("commandname", "1002");
		params.put("userid", userId);
		params.put("nodeid", nodeId);
	}
	
	/**
	 * 将命令以Xml数据的形式返回。
	 */
	public final String toXml() {
		return XmlTool.xmlEncoder(params);
	}
}
