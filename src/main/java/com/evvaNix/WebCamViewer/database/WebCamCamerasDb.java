/*
 * Wraps one SQLite file holding three tables: devices, alarm records and cameras. A private
 * SQLiteOpenHelper creates the tables and seeds the default device when the file is first made.
 * Callers construct the wrapper, call open before any insert, delete or fetch, and call close when
 * done. Rows go in through their own ContentValues and come back through setFromCursor on cursors
 * that select every column. Single-row fetches return null when no row has the id, and list
 * fetches return an empty list when nothing matches.
 */
package com.evvaNix.WebCamViewer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The module's database: devices, alarm records and cameras, one table each, with the columns in
 * the order the rows' setFromCursor reads them. Row 1 of the device table is the camera on its own
 * access point, with the LAN defaults.
 */
public class WebCamCamerasDb {
	/**
	 * Callers pass these names to insertRow and deleteRow, so they must match the tables created
	 * in onCreate.
	 */
	public static final String TABLE_DEV = "dev";
	public static final String TABLE_ALM_INFO = "alarm";
	public static final String TABLE_CAMERAS = "cameras";
	
	/**
	 * The file name and version given to SQLiteOpenHelper decide when onCreate runs: only when no
	 * file of this name exists yet.
	 */
	static final String DB_NAME = "webcam.db";
	static final int DB_VERSION = 1;
	
	/**
	 * Owns the helper for the whole life of the object; close goes through it, and that also
	 * closes m_db.
	 */
	private final DbHelper m_helper;
	/**
	 * Stays null until open runs, so every method that touches it fails with a
	 * NullPointerException if open was skipped.
	 */
	private SQLiteDatabase m_db;
	
	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context c) {
			super(c, DB_NAME, null, DB_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every column except _id is text, port and flag values included, so the rows store
			// numbers as strings such as "8000" and "0".
			db.execSQL("create table " + TABLE_DEV + " (_id integer primary key autoincrement, name text, url text, type text, username text, password text, port text, ch_num text, nat_id text, nat_server text, nat_port text, nat_on text, alarm_on text)");
			db.execSQL("create table " + TABLE_ALM_INFO + " (_id integer primary key autoincrement, dvr_name text, natid text, alm_ch text, alm_ch_name text, alm_event text, alm_time text, rec_time text, rec_flag text)");
			db.execSQL("create table " + TABLE_CAMERAS + " (_id integer primary key autoincrement, name text, type text, url text, username text, password text, extra1 text, extra2 text, extra3 text, extra4 text)");
			// The seed runs inside onCreate, so it is inserted only once per database file and
			// takes _id 1 in an empty autoincrement table.
			DevRow dev = new DevRow();
			dev.name = "IPCam";
			dev.url = "192.168.58.1";
			dev.type = "1";
			dev.username = "admin";
			dev.password = "";
			dev.port = "8000";
			dev.ch_num = "1";
			dev.nat_id = "";
			dev.nat_server = "";
			dev.nat_port = "0";
			dev.nat_on = "0";
			dev.alarm_on = "0";
			db.insert(TABLE_DEV, null, dev.createContentValues());
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
	
	/**
	 * Building the helper opens nothing; the file is created or opened only by the first open
	 * call.
	 */
	public WebCamCamerasDb(Context c) {
		m_helper = new DbHelper(c);
	}
	
	/**
	 * getWritableDatabase is what triggers onCreate on first use, so the seed device exists only
	 * after the first open.
	 */
	public void open() {
		m_db = m_helper.getWritableDatabase();
	}
	
	public void close() {
		m_helper.close();
	}
	
	/**
	 * Stores one row's createContentValues in table; returns the new _id, or -1.
	 */
	public long insertRow(ContentValues values, String table) {
		// SQLite's insert reports a failure by returning -1 instead of throwing, so callers must
		// check the id.
		return m_db.insert(table, null, values);
	}
	
	public boolean deleteRow(int _id, String table) {
		// _id is the primary key, so at most one row matches and the result is true only when that
		// id existed.
		return m_db.delete(table, "_id=?", new String[] {Integer.toString(_id)}) > 0;
	}
	
	public boolean deleteAlminfoRow(int _id) {
		return deleteRow(_id, TABLE_ALM_INFO);
	}
	
	public DevRow fetchDevRow(long _id) {
		DevRow row = null;
		// Passing null for the columns selects every column in table order, which is the layout
		// setFromCursor reads.
		Cursor c = m_db.query(TABLE_DEV, null, "_id=?", new String[] {Long.toString(_id)}, null, null, null);
		if (c.moveToFirst()) {
			row = new DevRow();
			row.setFromCursor(c);
		}
		// The cursor is closed on both paths before returning, so the returned row holds copied
		// values and not the cursor.
		c.close();
		return row;
	}
	
	public CameraRow fetchCameraRow(long _id) {
		CameraRow row = null;
		Cursor c = m_db.query(TABLE_CAMERAS, null, "_id=?", new String[] {Long.toString(_id)}, null, null, null);
		if (c.moveToFirst()) {
			row = new CameraRow();
			row.setFromCursor(c);
		}
		c.close();
		return row;
	}
	
	public List<AlminfoRow> fetchAlminfoRowByNatID(String natid) {
		// Matches natid exactly through a bound argument, so a null natid makes the argument array
		// hold null.
		return fetchAlminfoRows("natid=?", new String[] {natid});
	}
	
	public List<AlminfoRow> fetchAllAlminfoRow() {
		// Null selection and arguments select every alarm row.
		return fetchAlminfoRows(null, null);
	}
	
	private List<AlminfoRow> fetchAlminfoRows(String where, String[] args) {
		ArrayList<AlminfoRow> rows = new ArrayList<AlminfoRow>();
		// Rows come back in ascending _id order, which is insertion order; moveToNext starts
		// before the first row, so an empty result leaves the loop at once and returns an empty
		// list.
		Cursor c = m_db.query(TABLE_ALM_INFO, null, where, args, null, null, "_id");
		while (c.moveToNext()) {
			AlminfoRow row = new AlminfoRow();
			row.setFromCursor(c);
			rows.add(row);
		}
		c.close();
		return rows;
	}
}
