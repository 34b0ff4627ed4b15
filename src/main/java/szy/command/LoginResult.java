/*
 * Keeps a subset of a login reply map: result code, user id, club name, module id and name lists,
 * keep-alive time and the maximum online count. fromMap copies these as strings and parses only
 * result to an int. The getters return the stored values.
 */
package szy.command;

import java.util.Map;

/**
 * 登陆后返回的信息。
 */
public final class LoginResult {
	/** 登陆结果。 */
	private int result = 0;
	/** 用户ID。 */
	private String userId;
	/** 单位名称。 */
	private String clubName;
	/** 模块ID列表 */
	private String moduleIdList;
	/** 模块名称列表 */
	private String moduleNameList;
	/** 最大在线用户数 */
	private String maxOnlineNum = "0";
	/** 心跳保持时间 */
	private String keepAliveTime;
	
	/**
	 * 由Map对象创建该类的实例。
	 * @param info
	 */
	public static LoginResult fromMap(Map info) {
		LoginResult result = new LoginResult();
		
		// Integer.valueOf throws NumberFormatException on a missing or non-numeric result. fromMap
		// does not catch it, so the caller gets the exception and no object is returned.
		result.result = Integer.valueOf((String) info.get("result"));
		info.get("usertype");
		result.userId = (String) info.get("userid");
		result.clubName = (String) info.get("clubname");
		info.get("updateip");
		info.get("versionid");
		info.get("versionname");
		result.moduleIdList = (String) info.get("moduleidlist");
		result.moduleNameList = (String) info.get("modulenamelist");
		info.get("rolevalue");
		info.get("imagename");
		info.get("companyname");
		info.get("downloadmsg");
		// The value comes from the keeplivetime key and stays a string; no number check is made.
		result.keepAliveTime = (String) info.get("keeplivetime");
		info.get("nowversion");
		info.get("msg");
		// Replaces the "0" default even when the key is absent, which leaves null.
		result.maxOnlineNum = (String) info.get("maxonlinenum");
		info.get("oemurlname");
		info.get("oemupdateip");
		info.get("smsmsg");
		
		return result;
	}
	
	/**
	 * 获取支持最大同时在线人数。
	 */
	public final String getMaxOnlineNum() {
		return maxOnlineNum;
	}
	/**
	 * 获取登陆结果。
	 */
	public final int getResult()
	{
		return result;
	}
	
	/**
	 * 获取该用户ID。
	 */
	public final String getUserId()
	{
		return userId;
	}
	
	/**
	 * 获取单位名称。
	 */
	public final String getClubName()
	{
		return clubName;
	}
	
	/**
	 * 获取模块ID列表。
	 */
	public final String getModuleIdList()
	{
		return moduleIdList;
	}
	
	/**
	 * 获取模块名称列表。
	 */
	public final String getModuleNameList()
	{
		return moduleNameList;
	}
	
	/**
	 * 获取心跳检测间隔时长
	 */
	public final String getKeepAliveTime()
	{
		return keepAliveTime;
	}
}
