/*
 * Base for View commands. Its constructor seeds params with the inherited commandId and the
 * View-CS type, and subclass constructors can overwrite these afterwards.
 */
package szy.command;

import java.util.HashMap;

/**
 * 所有与View客户端相关的命令都从该类派生。
 */
public class ViewCommand extends CommandBase {
	/**
	 * Map类型封装了该命令的所有与命令相关的参数。
	 */
	protected HashMap params = new HashMap();
	/**
	 * 标识该命令要发送的目标。
	 */
	private String type = "View-CS";
	
	/**
	 * 一个默认的构造函数，该函数主要是将父类中封装的命令id和该命令类型放入Map中。
	 */
	public ViewCommand() {
		params.put("commandid", commandId);
		params.put("commandtype", type);
	}
}
