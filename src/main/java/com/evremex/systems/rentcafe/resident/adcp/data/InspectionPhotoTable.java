/*
 * Keeps encoded photo strings in an SQLite table linked to a detail id. insertPhotos replaces a
 * detail's photos, and getPhotos returns them as Photo objects that hold only the encoded string.
 * open() must be called first because every operation uses the handle it sets.
 */
package com.evremex.systems.rentcafe.resident.adcp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;

import com.evremex.systems.rentcafe.resident.adcp.classes.Photo;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.util.ArrayList;

public class InspectionPhotoTable {
	
	private static final String TABLE_NAME = "inspectionPhoto";
	
	private static final String COLUMN_INSPECTION_PHOTO_HMY = "hmy";
	private static final String COLUMN_INSPECTION_PHOTO_DETAIL_ID = "detailId";	
	private static final String COLUMN_INSPECTION_PHOTO_DATA = "photo";
	
	private final RentCafeResidentDbHelper mDatabaseHelper;
	private SQLiteDatabase mDatabase;
	
	static void onCreate(SQLiteDatabase database){
		
		StringBuilder query = new StringBuilder();		
		
		query.append("create table if not exists ").append(TABLE_NAME);
		query.append(" (");		
			query.append(COLUMN_INSPECTION_PHOTO_HMY).append(" integer primary key autoincrement, ");
			query.append(COLUMN_INSPECTION_PHOTO_DETAIL_ID).append(" integer, ");
			query.append(COLUMN_INSPECTION_PHOTO_DATA).append(" text) ");
		
        database.execSQL(query.toString());
	}
	
	/**
	 * Upgrading drops and recreates the table, losing stored photos.
	 */
	static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion){
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
	
	static void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion){
	}
	
	public InspectionPhotoTable(Context context){
		this.mDatabaseHelper = new RentCafeResidentDbHelper(context);
	}
	
	public void open() throws SQLException{
		this.mDatabase = mDatabaseHelper.getWritableDatabase();
	}
	
	public void close(){
		mDatabaseHelper.close();
	}
	
	/**
	 * Previous photos for detailId are deleted outside the transaction, so a throw in the loop
	 * leaves the detail with none. Unlike the detail and header tables, every row is tagged with
	 * the detailId argument itself.
	 */
	public void insertPhotos(long detailId, ArrayList<Photo> photoList) {
		deletePhotos(detailId);
		mDatabase.beginTransaction();
		try {
			for (Photo photo : photoList) {
				// Null photos and photos with a null or empty encoded string are skipped, so a
				// list holding only such entries just clears the detail's photos.
				if (photo != null && photo.getEncodedPhotoString() != null && photo.getEncodedPhotoString().length() > 0) {
					ContentValues cv = new ContentValues();
					cv.put(COLUMN_INSPECTION_PHOTO_DETAIL_ID, detailId);
					cv.put(COLUMN_INSPECTION_PHOTO_DATA, photo.getEncodedPhotoString());
					mDatabase.insert(TABLE_NAME, null, cv);
				}
			}
			mDatabase.setTransactionSuccessful();
		}
		finally {
			mDatabase.endTransaction();
		}
	}
	
	/**
	 * Returns the detail's photos in SQLite row order. Only the photo column is copied into each
	 * Photo, and on error the photos read so far are returned after logging.
	 */
	public ArrayList<Photo> getPhotos(long detailId) {
		ArrayList<Photo> photoList = new ArrayList<Photo>();
		Cursor cursor = null;
		try {
			String where = COLUMN_INSPECTION_PHOTO_DETAIL_ID + " = " + detailId;
			cursor = mDatabase.query(TABLE_NAME, null, where, null, null, null, null);
			
			if (cursor == null) {
				throw new SQLiteAbortException();
			}
			
			if (cursor.moveToFirst()) {
	            while (!cursor.isAfterLast()) {
	            	Photo photo = new Photo();
	            	photo.setEncodedPhotoString(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_PHOTO_DATA)));
	            	photoList.add(photo);
	                cursor.moveToNext();
	            }
	        }
		} 
		catch (Exception ex) {
			Common.logException(ex);
		} 
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return photoList;
	}
	
	/**
	 * Errors are logged and swallowed.
	 */
	public void deletePhotos(long detailId){
		try{
			mDatabase.execSQL("delete from " + TABLE_NAME + " where " + COLUMN_INSPECTION_PHOTO_DETAIL_ID + " = " + detailId);
		} 
		catch(Exception ex) {
			Common.logException(ex);
		}
	}
	
}
