/*
 * Builds command 1003 for a node, taking the user id from the session at construction time.
 */
package szy.command;

import com.shenzhouying.dom4jXml.XmlTool;

import szy.utility.SessionManager;

/**
 * 命令1003，携带当前会话的用户id和节点id。
 */
public final class NodeLeaveCommand extends ViewCommand {
	/**
	 * 构造函数。
	 * @param nodeId
	 * @param commandId
	 */
	public NodeLeaveCommand(String nodeId, String commandId) {
		// Replaces the sequence-based commandid that ViewCommand put with the caller's value.
		params.put("commandid", commandId);
		params.put("commandname", "1003");
		// The session id is read once here, so a later session change does not alter a command
		// that has already been built.
		params.put("userid", SessionManager.getInstance().getSessionId());
		params.put("nodeid", nodeId);
	}
	
	/**
	 * 将命令以Xml数据的形式返回。
	 */
	public final String toXml() {
		return XmlTool.xmlEncoder(params);
	}
}
