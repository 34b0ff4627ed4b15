/*
 * Carries one camera entry between Java code and an Android database row. createContentValues maps
 * fields to columns, several under generic extra names. setFromCursor restores them by column
 * position. The option bits live in an int that setOption changes in memory until the next write.
 */
package com.evvaNix.WebCamViewer.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.cms.iermu.cmsUtils;

import java.io.Serializable;

public class CameraRow implements Serializable {
	public 	static final int MAX_LENGTH_NAME = 25;
	
	public int _id;
	public String name;
	public String type;
	public String url;
	public String username;
	public String password;
	public String camInstance;
	public String enabled;
	public String devId;
	public int bitOptions=0;
	
	/**
	 * Cuts a name to its first MAX_LENGTH_NAME characters, so a 30-character name becomes 25
	 * characters; shorter names and null come back unchanged.
	 */
	public static String filterName(String strName) {
		String strRet = strName;
		if (strName != null) {
			if (strName.length() >= MAX_LENGTH_NAME) {
				strRet = strName.substring(0, MAX_LENGTH_NAME);
			}
		}
		return strRet;
	}

	/**
	 * camInstance, enabled, devId and bitOptions go to columns extra1 to extra4, with bitOptions
	 * stored as decimal text, so 5 is written as "5".
	 */
	public ContentValues createContentValues() {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("type", type);
		values.put("url", url);
		values.put("username", username);
		values.put("password", password);
		values.put("extra1", camInstance);
		values.put("extra2", enabled);
		values.put("extra3", devId);
		values.put("extra4", Integer.toString(bitOptions));
		return values;
	}
	
	/**
	 * Column 9 holds that text and is turned back into an int through cmsUtils.toint, called with
	 * 0 as its second argument.
	 */
	public void setFromCursor(Cursor c) {
		_id=c.getInt(0);
		name=c.getString(1);
		type=c.getString(2);
		url=c.getString(3);
		username=c.getString(4);
		password=c.getString(5);
		camInstance=c.getString(6);
		enabled=c.getString(7);
		devId=c.getString(8);
		bitOptions=cmsUtils.toint(c.getString(9),0);			
	}
	
	public int setOption(int nOption,boolean bEnable) {
		bitOptions=cmsUtils.setOption(bitOptions,nOption,bEnable);
		return bitOptions;
	}
}
