/*
 * Persists inspection detail items in an SQLite table keyed by the header they belong to, and
 * rebuilds InspectionDetail objects from it. insertDetails first clears a header's rows, then
 * writes the new list inside a transaction; getDetails and deleteDetails select on the stored
 * headerId column. Each instance owns its own database helper, and open() must be called before
 * any other method because they use the handle it sets.
 */
package com.evremex.systems.rentcafe.resident.adcp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;

import com.evremex.systems.rentcafe.resident.adcp.classes.InspectionDetail;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.util.ArrayList;

public class InspectionDetailTable {
	
	private static final String TABLE_NAME = "inspectionDetail";
	
	private static final String COLUMN_INSPECTION_DETAIL_HMY = "hmy";
	
	private static final String COLUMN_INSPECTION_DETAIL_ID = "detailId";
	private static final String COLUMN_INSPECTION_DETAIL_TITLE = "detailTitle";
	private static final String COLUMN_INSPECTION_DETAIL_DESCRIPTION = "detailDescription";
	private static final String COLUMN_INSPECTION_DETAIL_HEADER_ID = "headerId";
	private static final String COLUMN_INSPECTION_DETAIL_IS_REQUIRED = "isRequired";	
	private static final String COLUMN_INSPECTION_DETAIL_NOTE = "note";
	private static final String COLUMN_INSPECTION_DETAIL_ORDER = "detailOrder";
	private static final String COLUMN_INSPECTION_DETAIL_TYPE = "type";
	private static final String COLUMN_INSPECTION_DETAIL_VALUE = "value";
	
	private final RentCafeResidentDbHelper mDatabaseHelper;
	private SQLiteDatabase mDatabase;
	
	static void onCreate(SQLiteDatabase database){
		StringBuilder query = new StringBuilder();
		
		query.append("create table if not exists ").append(TABLE_NAME);
		query.append(" (");
			query.append(COLUMN_INSPECTION_DETAIL_HMY).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
			query.append(COLUMN_INSPECTION_DETAIL_ID).append(" INTEGER, ");
			query.append(COLUMN_INSPECTION_DETAIL_TITLE).append(" TEXT, ");
			query.append(COLUMN_INSPECTION_DETAIL_DESCRIPTION).append(" TEXT, ");
			query.append(COLUMN_INSPECTION_DETAIL_HEADER_ID).append(" INTEGER, ");
			query.append(COLUMN_INSPECTION_DETAIL_IS_REQUIRED).append(" INTEGER DEFAULT 0, ");
			query.append(COLUMN_INSPECTION_DETAIL_NOTE).append(" TEXT, ");
			query.append(COLUMN_INSPECTION_DETAIL_ORDER).append(" INTEGER, ");
			query.append(COLUMN_INSPECTION_DETAIL_TYPE).append(" TEXT, ");
			query.append(COLUMN_INSPECTION_DETAIL_VALUE).append(" TEXT");
		query.append(")");
		query.append(" ");
		
        database.execSQL(query.toString());
	}
	
	/**
	 * A schema version increase drops the table and recreates it empty, discarding all stored
	 * details.
	 */
	static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion){
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
	
	static void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion){
	}
	
	public InspectionDetailTable(Context context){
		this.mDatabaseHelper = new RentCafeResidentDbHelper(context);
	}
	
	public void open() throws SQLException{
		this.mDatabase = mDatabaseHelper.getWritableDatabase();
	}
	
	public void close(){
		mDatabaseHelper.close();
	}
	
	/**
	 * The delete runs before and outside the transaction, so if the loop throws, the transaction
	 * rolls back the new inserts while the old rows stay deleted. Null entries are skipped.
	 */
	public void insertDetails(long headerId, ArrayList<InspectionDetail> detailList) {
		deleteDetails(headerId);
		mDatabase.beginTransaction();
		try {
			for (InspectionDetail detail : detailList) {
				if (detail != null) {
					ContentValues cv = new ContentValues();
					cv.put(COLUMN_INSPECTION_DETAIL_ID, detail.getDetailId());
					cv.put(COLUMN_INSPECTION_DETAIL_TITLE, detail.getDetailTitle());
					cv.put(COLUMN_INSPECTION_DETAIL_DESCRIPTION, detail.getDetailDescription());
					// The stored headerId is each detail's parent id, not the headerId argument;
					// getDetails and deleteDetails later match on this stored value, so a detail
					// whose parent id differs from the argument is filed under that other header.
					cv.put(COLUMN_INSPECTION_DETAIL_HEADER_ID, detail.getParentId());
					// Booleans are stored as 1 or 0, and getDetails reads any non-zero value back
					// as true.
					cv.put(COLUMN_INSPECTION_DETAIL_IS_REQUIRED, detail.isRequired() ? 1 : 0);
					cv.put(COLUMN_INSPECTION_DETAIL_NOTE, detail.getNote());
					cv.put(COLUMN_INSPECTION_DETAIL_ORDER, detail.getOrder());
					// The enum constant's name is stored so that valueOf can restore it; getType()
					// must be non-null here.
					cv.put(COLUMN_INSPECTION_DETAIL_TYPE, detail.getType().name());
					cv.put(COLUMN_INSPECTION_DETAIL_VALUE, detail.getValue());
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
	 * Returns every detail for the header, or an empty list when none match. No order-by is
	 * passed, so rows arrive in SQLite's order, not by detailOrder. Any exception is logged and
	 * the list built so far is returned, so a row whose type name is not an InspectionInputType
	 * constant cuts the list short.
	 */
	public ArrayList<InspectionDetail> getDetails(long headerId) {
		ArrayList<InspectionDetail> detailList = new ArrayList<InspectionDetail>();
		Cursor cursor = null;
		try {
			// headerId is a long, so concatenating it gives a plain numeric comparison such as
			// headerId = 42.
			String where = COLUMN_INSPECTION_DETAIL_HEADER_ID + " = " + headerId;
			cursor = mDatabase.query(TABLE_NAME, null, where, null, null, null, null);
			if (cursor == null) {
				throw new SQLiteAbortException();
			}
			if (cursor.moveToFirst()) {
	            while (!cursor.isAfterLast()) {	            	
	            	InspectionDetail detail = new InspectionDetail();
	            	detail.setDetailId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_DETAIL_ID)));
	            	detail.setDetailTitle(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_DETAIL_TITLE)));
	            	detail.setDetailDescription(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_DETAIL_DESCRIPTION)));
	            	detail.setParentId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_DETAIL_HEADER_ID)));
	            	detail.setRequired(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_DETAIL_IS_REQUIRED)) != 0);
	            	detail.setNote(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_DETAIL_NOTE)));
	            	detail.setOrder(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_DETAIL_ORDER)));
	            	detail.setType(Common.InspectionInputType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_DETAIL_TYPE))));
	            	detail.setValue(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_DETAIL_VALUE)));
	            	detailList.add(detail);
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
		return detailList;
	}
	
	/**
	 * Failures, including a call before open(), are logged and swallowed rather than thrown.
	 */
	public void deleteDetails(long headerId){
		try{
			mDatabase.execSQL("delete from " + TABLE_NAME + " where " + COLUMN_INSPECTION_DETAIL_HEADER_ID + " = " + headerId);
		} 
		catch(Exception ex) {
			Common.logException(ex);
		}
	}
	
}
