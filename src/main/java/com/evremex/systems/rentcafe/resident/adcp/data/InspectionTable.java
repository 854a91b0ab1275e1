/*
 * Stores at most one inspection form per resident cross-reference key in the "inspection" table of
 * the shared app database. insertForm deletes every row for the key and then inserts the new one,
 * getForm rebuilds an InspectionForm from the first matching row, and deleteForms clears the key.
 * Each instance builds its own helper on the same database file. open must run before any read or
 * write because mDatabase stays null until then, and close releases the connection.
 */
package com.evremex.systems.rentcafe.resident.adcp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;

import com.evremex.systems.rentcafe.resident.adcp.classes.InspectionForm;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

public class InspectionTable
{
	private static final String TABLE_NAME = "inspection";

	/**
	 * Row id assigned by SQLite. Lookups filter on the pmUserExResXRef column instead, and getForm
	 * does not read this value back.
	 */
	private static final String COLUMN_INSPECTION_HMY = "hmy";
	private static final String COLUMN_INSPECTION_FORM_ID = "formId";
	private static final String COLUMN_INSPECTION_FORM_TITLE = "formTitle";
	private static final String COLUMN_INSPECTION_FORM_DESCRIPTION = "formDescription";
	private static final String COLUMN_INSPECTION_FORM_TYPE = "formType";
	private static final String COLUMN_INSPECTION_FORM_DATE_SUBMITTED = "dateSubmitted";
	private static final String COLUMN_INSPECTION_FORM_IS_HISTORICAL = "isHistorical";
	private static final String COLUMN_INSPECTION_FORM_OBJECT_TYPE = "objectType";
	private static final String COLUMN_INSPECTION_FORM_OBJECT_POINTER = "objectPointer";
	/**
	 * Grouping key: insertForm, getForm and deleteForms all filter on this column.
	 */
	private static final String COLUMN_INSPECTION_FORM_PMUSEREXRESXREF = "pmUserExResXRef";

	/**
	 * Null until open() is called; every data method dereferences it.
	 */
	private SQLiteDatabase mDatabase;
	private final RentCafeResidentDbHelper mDatabaseHelper;

	static void onCreate (SQLiteDatabase database)
	{
		database.execSQL
		(
			"create table if not exists " + TABLE_NAME + " " +
			"(" +
				COLUMN_INSPECTION_HMY + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				COLUMN_INSPECTION_FORM_ID + " INTEGER, " +
				COLUMN_INSPECTION_FORM_TITLE + " TEXT, " +
				COLUMN_INSPECTION_FORM_DESCRIPTION + " TEXT, " +
				COLUMN_INSPECTION_FORM_TYPE + " TEXT, " +
				COLUMN_INSPECTION_FORM_DATE_SUBMITTED + " TEXT, " +
				COLUMN_INSPECTION_FORM_IS_HISTORICAL + " INTEGER DEFAULT 0, " +
				COLUMN_INSPECTION_FORM_OBJECT_TYPE + " INTEGER, " +
				COLUMN_INSPECTION_FORM_OBJECT_POINTER + " INTEGER, " +
				COLUMN_INSPECTION_FORM_PMUSEREXRESXREF + " INTEGER" +
			") "
		);
	}

	/**
	 * Upgrading drops the table and recreates it, so stored forms are discarded on a version
	 * change rather than carried over.
	 */
	static void onUpgrade (SQLiteDatabase database, int oldVersion, int newVersion)
	{
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}

	static void onDowngrade (SQLiteDatabase database, int oldVersion, int newVersion)
	{

	}

	public InspectionTable (Context context)
	{
		mDatabaseHelper = new RentCafeResidentDbHelper(context);
	}

	public void open() throws SQLException
	{
		mDatabase = mDatabaseHelper.getWritableDatabase();
	}

	public void close()
	{
		mDatabaseHelper.close();
	}

	/**
	 * Deleting first keeps at most one row per key, so passing a null form just clears the key's
	 * stored form. Errors while building or inserting the row are logged and swallowed, so the
	 * caller cannot tell whether the insert happened.
	 */
	public void insertForm (long pmUserExResXRef, InspectionForm form)
	{
		deleteForms(pmUserExResXRef);

		if (form != null)
		{
			try
			{
				ContentValues values = new ContentValues();
				values.put(COLUMN_INSPECTION_FORM_ID, form.getFormId());
				values.put(COLUMN_INSPECTION_FORM_TITLE, form.getFormTitle());
				values.put(COLUMN_INSPECTION_FORM_DESCRIPTION, form.getFormDescription());
				// The type is stored by its enum constant name so that getForm can restore it with
				// valueOf; renaming a constant makes older rows fail to load.
				values.put(COLUMN_INSPECTION_FORM_TYPE, form.getType().name());
				// Must use the same pattern as the parse in getForm, or the submitted date will
				// not round-trip.
				values.put(COLUMN_INSPECTION_FORM_DATE_SUBMITTED, Formatter.fromCalendarToString (form.getDateSubmitted(), "yyyy-MM-dd'T'HH:mm:ssZ", null));
				// SQLite has no boolean type, so the flag is stored as 1 or 0 and read back as
				// non-zero.
				values.put(COLUMN_INSPECTION_FORM_IS_HISTORICAL, form.isHistorical() ? 1 : 0);
				values.put(COLUMN_INSPECTION_FORM_OBJECT_TYPE, form.getObjectType());
				values.put(COLUMN_INSPECTION_FORM_OBJECT_POINTER, form.getObjectPointer());
				values.put(COLUMN_INSPECTION_FORM_PMUSEREXRESXREF, pmUserExResXRef);

				mDatabase.insert(TABLE_NAME, null, values);
			}
			catch (Exception e)
			{
				Common.logException(e);
			}
		}
	}

	/**
	 * Returns null when no row matches the key or the query fails; if several rows match, only the
	 * first is read.
	 */
	public InspectionForm getForm (long pmUserExResXRef)
	{
		Cursor cursor = null;
		InspectionForm form = null;

		try
		{
			String selection = COLUMN_INSPECTION_FORM_PMUSEREXRESXREF + " = " + pmUserExResXRef;
			cursor = mDatabase.query(TABLE_NAME, null, selection, null, null, null, null);

			if (cursor == null)
				throw new SQLiteAbortException();

			// If a column read or conversion throws after the form is created, the exception is
			// logged and the partly filled form is still returned.
			if (cursor.moveToFirst())
			{
				form = new InspectionForm();
				form.setFormId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_FORM_ID)));
				form.setFormTitle(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_FORM_TITLE)));
				form.setFormDescription(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_FORM_DESCRIPTION)));
				form.setObjectType(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_FORM_OBJECT_TYPE)));
				form.setObjectPointer(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_FORM_OBJECT_POINTER)));
				form.setHistorical(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_FORM_IS_HISTORICAL)) != 0);
				form.setType(Common.InspectionType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_FORM_TYPE))));
				form.setDateSubmitted(Formatter.fromStringToCalendar(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_FORM_DATE_SUBMITTED)), "yyyy-MM-dd'T'HH:mm:ssZ", null));
			}
		}
		catch (Exception e)
		{
			Common.logException(e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return form;
	}

	public void deleteForms (long pmUserExResXRef)
	{
		try
		{
			mDatabase.execSQL ("delete from " + TABLE_NAME + " where " + COLUMN_INSPECTION_FORM_PMUSEREXRESXREF + " = " +  pmUserExResXRef);
		}
		catch (Exception e)
		{
			Common.logException(e);
		}
	}
}
