/*
 * Persists inspection section headers in an SQLite table grouped by form id, and rebuilds
 * InspectionHeader objects from it. insertHeaders replaces all rows for a form, getHeaders reads
 * them back and deleteHeaders clears them, each selecting on the stored formId column. open() must
 * run first to set the database handle these methods use.
 */
package com.evremex.systems.rentcafe.resident.adcp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;

import com.evremex.systems.rentcafe.resident.adcp.classes.InspectionHeader;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.util.ArrayList;

public class InspectionHeaderTable {
	
	private static final String TABLE_NAME = "inspectionHeader";
	
	private static final String COLUMN_INSPECTION_HEADER_HMY = "hmy";
	
	private static final String COLUMN_INSPECTION_HEADER_ID = "headerId";
	private static final String COLUMN_INSPECTION_HEADER_TITLE = "headerTitle";
	private static final String COLUMN_INSPECTION_HEADER_DESCRIPTION = "headerDescription";
	private static final String COLUMN_INSPECTION_HEADER_FORM_ID = "formId";
	private static final String COLUMN_INSPECTION_HEADER_ORDER = "headerOrder";
	
	private final RentCafeResidentDbHelper mDatabaseHelper;
	private SQLiteDatabase mDatabase;
	
	static void onCreate(SQLiteDatabase database){
		StringBuilder query = new StringBuilder();
		
		query.append("create table if not exists ").append(TABLE_NAME);
		query.append(" (");
			query.append(COLUMN_INSPECTION_HEADER_HMY).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
			query.append(COLUMN_INSPECTION_HEADER_ID).append(" INTEGER, ");
			query.append(COLUMN_INSPECTION_HEADER_TITLE).append(" TEXT, ");
			query.append(COLUMN_INSPECTION_HEADER_DESCRIPTION).append(" TEXT, ");
			query.append(COLUMN_INSPECTION_HEADER_FORM_ID).append(" INTEGER, ");
			query.append(COLUMN_INSPECTION_HEADER_ORDER).append(" INTEGER");
		query.append(")");
		
        database.execSQL(query.toString());
	}
	
	/**
	 * Upgrading drops and recreates the table, so stored headers are lost on any version increase.
	 */
	static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion){
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
	
	/**
	 * Does nothing on downgrade, leaving the table as it is.
	 */
	static void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion){
	}
	
	public InspectionHeaderTable(Context context){
		this.mDatabaseHelper = new RentCafeResidentDbHelper(context);
	}
	
	public void open() throws SQLException{
		this.mDatabase = mDatabaseHelper.getWritableDatabase();
	}
	
	public void close(){
		mDatabaseHelper.close();
	}
	
	/**
	 * Old rows for formId are deleted outside the transaction; if the loop throws, only the new
	 * inserts roll back, leaving the form with no headers. Null headers are skipped.
	 */
	public void insertHeaders(long formId, ArrayList<InspectionHeader> headerList) {
		deleteHeaders(formId);
		mDatabase.beginTransaction();
		try {
			for (InspectionHeader header : headerList) {
				if (header != null) {
					ContentValues cv = new ContentValues();
					cv.put(COLUMN_INSPECTION_HEADER_ID, header.getHeaderId());
					cv.put(COLUMN_INSPECTION_HEADER_TITLE, header.getHeaderTitle());
					cv.put(COLUMN_INSPECTION_HEADER_DESCRIPTION, header.getHeaderDescription());
					// The stored formId comes from each header, not from the argument, and later
					// reads and deletes match on this value.
					cv.put(COLUMN_INSPECTION_HEADER_FORM_ID, header.getFormId());
					cv.put(COLUMN_INSPECTION_HEADER_ORDER, header.getOrder());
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
	 * Returns the form's headers in SQLite's row order, since no order-by is passed. An empty list
	 * means no match or an error before the first row, and an error partway through returns the
	 * headers read so far.
	 */
	public ArrayList<InspectionHeader> getHeaders(long formId) {
		ArrayList<InspectionHeader> headerList = new ArrayList<InspectionHeader>();
		Cursor cursor = null;
		try {
			// formId is a long, so the clause is a plain numeric match such as formId = 7.
			String where = COLUMN_INSPECTION_HEADER_FORM_ID + " = " + formId;
			cursor = mDatabase.query(TABLE_NAME, null, where, null, null, null, null);
			if (cursor == null) {
				throw new SQLiteAbortException();
			}
			if (cursor.moveToFirst()) {
	            while (!cursor.isAfterLast()) {	            	
	            	InspectionHeader header = new InspectionHeader();
	            	header.setHeaderId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_HEADER_ID)));
	            	header.setHeaderTitle(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_HEADER_TITLE)));
	            	header.setHeaderDescription(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_HEADER_DESCRIPTION)));
	            	header.setFormId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_HEADER_FORM_ID)));
	            	header.setOrder(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_HEADER_ORDER)));
	            	headerList.add(header);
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
		return headerList;
	}
	
	/**
	 * Errors are logged and swallowed, so callers cannot tell a failed delete from a successful
	 * one.
	 */
	public void deleteHeaders(long formId){
		try{
			mDatabase.execSQL("delete from " + TABLE_NAME + " where " + COLUMN_INSPECTION_HEADER_FORM_ID + " = " + formId);
		} 
		catch(Exception ex) {
			Common.logException(ex);
		}
	}
	
}
