/*
 * Stores app appearance settings (three color strings, three image paths and a last-updated
 * string) in one SQLite table and reads them back column by column. onCreate builds the schema
 * when the helper creates the database. Each instance owns its own helper, and open() must run
 * before updateAppInfo or any getter, because they all use the database handle it sets. Writes go
 * through replace, and every getter reads the first row of an unfiltered query, so only that first
 * row is ever read back.
 */
package com.evremex.systems.rentcafe.resident.adcp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

public class AppInfoTable {
	
	private static final String TABLE_NAME = "appInfo";
	
	private static final String COLUMN_APP_INFO_HMY = "hmy";
	private static final String COLUMN_APP_INFO_PRIMARY_COLOR = "primaryColor";
	private static final String COLUMN_APP_INFO_SECONDARY_COLOR = "secondaryColor";
	private static final String COLUMN_APP_INFO_ACCENT_COLOR = "accentColor";
	
	private static final String COLUMN_APP_INFO_LOGIN_IMAGE = "loginImage";
	private static final String COLUMN_APP_INFO_HOME_IMAGE = "homeImage";
	private static final String COLUMN_APP_INFO_LOGO_IMAGE = "logoImage";
	
	private static final String COLUMN_APP_INFO_LAST_UPDATED = "lastUpdated";
	
	
	private final RentCafeResidentDbHelper mDatabaseHelper;
	private SQLiteDatabase mDatabase;

	static void onCreate(SQLiteDatabase database){
		
		StringBuilder query = new StringBuilder();
		
		
		// "if not exists" makes this a no-op when the table is already present.
		query.append("create table if not exists ").append(TABLE_NAME);
		query.append(" (");
		
		query.append(COLUMN_APP_INFO_HMY).append(" integer primary key autoincrement, ");
		
		query.append(COLUMN_APP_INFO_PRIMARY_COLOR).append(" text, ");
		query.append(COLUMN_APP_INFO_SECONDARY_COLOR).append(" text, ");
		query.append(COLUMN_APP_INFO_ACCENT_COLOR).append(" text, ");
		
		query.append(COLUMN_APP_INFO_LOGIN_IMAGE).append(" text, ");
		query.append(COLUMN_APP_INFO_HOME_IMAGE).append(" text, ");
		query.append(COLUMN_APP_INFO_LOGO_IMAGE).append(" text, ");
		
		query.append(COLUMN_APP_INFO_LAST_UPDATED).append(" text)");
		query.append(" ");
		
        database.execSQL(query.toString());
	}
	
	/**
	 * Empty, so a version change keeps this table and its rows as they are.
	 */
	static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion){
	}
	
	static void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion){
	}
	
	public AppInfoTable(Context context){
		this.mDatabaseHelper = new RentCafeResidentDbHelper(context);
	}
	
	public void open() throws SQLException{
		this.mDatabase = mDatabaseHelper.getWritableDatabase();
	}
	
	public void close(){
		mDatabaseHelper.close();
	}
	
	
	/**
	 * A non-negative hmy is put into the row, so replace overwrites the row with that key; a
	 * negative hmy leaves the key out and autoincrement assigns a new one, adding another row. Any
	 * failure, including a call before open(), is printed and swallowed.
	 */
	public void updateAppInfo(long hmy, String pColor, String sColor, String aColor, String loginImage, String logoImage, String homeImage, String lastUpdated){
		
		try{
			ContentValues cv = new ContentValues();
			if(hmy >= 0)cv.put(COLUMN_APP_INFO_HMY, hmy);
			cv.put(COLUMN_APP_INFO_PRIMARY_COLOR, pColor);
			cv.put(COLUMN_APP_INFO_SECONDARY_COLOR, sColor);
			cv.put(COLUMN_APP_INFO_ACCENT_COLOR, aColor);
			
			cv.put(COLUMN_APP_INFO_HOME_IMAGE, homeImage);
			cv.put(COLUMN_APP_INFO_LOGIN_IMAGE, loginImage);
			cv.put(COLUMN_APP_INFO_LOGO_IMAGE, logoImage);
			
			cv.put(COLUMN_APP_INFO_LAST_UPDATED, lastUpdated);
		
			mDatabase.replace(TABLE_NAME, null, cv);
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Read through getIntValue, so this is 0 when no row exists.
	 */
	public long getHmy(){
		return getIntValue(COLUMN_APP_INFO_HMY);
				
	}
	
	public String getPrimaryColor(){
		return getStringValue(COLUMN_APP_INFO_PRIMARY_COLOR);
	}
	
	public String getSecondaryColor(){
		return getStringValue(COLUMN_APP_INFO_SECONDARY_COLOR);
	}
	
	public String getAccentColor(){
		return getStringValue(COLUMN_APP_INFO_ACCENT_COLOR);
	}
	
	public String getLastUpdated(){
		return getStringValue(COLUMN_APP_INFO_LAST_UPDATED);		
	}
	
	public String getHomeImagePath(){
		return getStringValue(COLUMN_APP_INFO_HOME_IMAGE);		
	}
	
	public String getLoginImagePath(){
		return getStringValue(COLUMN_APP_INFO_LOGIN_IMAGE);		
	}
	
	public String getLogoImagePath(){
		return getStringValue(COLUMN_APP_INFO_LOGO_IMAGE);		
	}
	
	/**
	 * Returns the named column of the first row as a long, or 0 when the table is empty or the
	 * query fails; failures are logged, not thrown.
	 */
	private long getIntValue(String columnName){
		Cursor cursor = null;
		long temp = 0;
		try{
			cursor = mDatabase.query(TABLE_NAME, new String[] { columnName }, "", null, null, null, null);
			// A null cursor is turned into an exception so it takes the same logged path as any
			// other query failure.
			if(cursor == null){
				throw new SQLiteAbortException();
			}
			
			if(cursor != null && cursor.getCount() > 0){
				if(cursor.moveToFirst()){
					temp = cursor.getLong(cursor.getColumnIndexOrThrow(columnName));
				}
			}
		}catch(Exception ex){
			Common.logException(ex);
		}finally{
			if (cursor != null){
				cursor.close();
			}
		}
		
		return temp;
	}
	
	/**
	 * Same lookup as getIntValue but as text: an empty string when there is no row or the query
	 * fails, and null when the first row holds NULL in that column.
	 */
	private String getStringValue(String columnName){
		Cursor cursor = null;
		String temp = "";
    	try{
    		cursor = mDatabase.query(TABLE_NAME, new String[] {columnName}, "", null, null, null, null);
    		
    		if(cursor == null){
    			throw new SQLiteAbortException();
    		}
    		
    		if (cursor.getCount() >= 1) {
    			if (cursor.moveToFirst()) {
    				temp =  cursor.getString(cursor.getColumnIndexOrThrow(columnName));
    			 }
    		 }
    	}catch(Exception ex){
    		Common.logException(ex);
    	}finally{
    		if(cursor != null){
    			cursor.close();
    		}
    		
    	}
    	
    	return temp;
	}

}
