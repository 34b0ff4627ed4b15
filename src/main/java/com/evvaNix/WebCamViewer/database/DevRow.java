/*
 * Carries one device entry, including its address, login, channel count and NAT and alarm
 * settings, between Java code and an Android database row. createContentValues maps fields to
 * named columns, and setFromCursor reads them back by position.
 */
package com.evvaNix.WebCamViewer.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class DevRow implements Serializable {
	private static final long serialVersionUID = 1L;
public 	static final int MAX_LENGTH_NAME = 25;
	
	public int _id;
	public String name;
	public String url;
	public String type;
	public String username;
	public String password;
	public String port;
	public String ch_num;
	public String nat_id;
	public String nat_server;
	public String nat_port;
	public String nat_on;
	public String alarm_on;
	

	/**
	 * Every value, including port and ch_num, is written as text. _id is left out of the map.
	 */
	public ContentValues createContentValues() {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("url", url);
		values.put("type", type);
		values.put("username", username);
		values.put("password", password);
		values.put("port", port);
		values.put("ch_num", ch_num);
		values.put("nat_id", nat_id);
		values.put("nat_server", nat_server);
		values.put("nat_port", nat_port);
		values.put("nat_on", nat_on);
		values.put("alarm_on", alarm_on);
		return values;
	}
	
	/**
	 * Reads indexes 0 to 12 in the order _id, name, url, type, and so on, which is not the same as
	 * the field declaration order around url and type; the query's columns must follow this order.
	 */
	public void setFromCursor(Cursor c) {
		_id=c.getInt(0);
		name=c.getString(1);
		url=c.getString(2);
		type=c.getString(3);
		username=c.getString(4);
		password=c.getString(5);
		port=c.getString(6);
		ch_num=c.getString(7);
		nat_id=c.getString(8);
		nat_server=c.getString(9);
		nat_port=c.getString(10);
		nat_on=c.getString(11);
		alarm_on=c.getString(12);			
	}

	

}
