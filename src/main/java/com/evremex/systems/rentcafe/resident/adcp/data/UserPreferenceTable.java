/*
 * Persists one UserPreference per resident cross-reference id in the "userPreference" table: the
 * preferred payment account id and description, plus the date a work-order rating was last shown.
 * updateUserPreference resolves the existing row id through getHmy and writes with replace so that
 * row is overwritten, and getUserPreference reads it back into a fresh UserPreference. On upgrade
 * the rating-date column is added when it is missing, and existing rows are kept. open must be
 * called before any read or write.
 */
package com.evremex.systems.rentcafe.resident.adcp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;

import com.evremex.systems.rentcafe.resident.adcp.classes.UserPreference;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

public class UserPreferenceTable
{
	private static final String TABLE_NAME = "userPreference";

	private static final String COLUMN_USER_PREFERENCE_HMY = "hmy";
	/**
	 * Stored as text and matched through a bound argument, so the id is compared as a string.
	 */
	private static final String COLUMN_USER_PREFERENCE_PM_USER_EX_RES_XREF_ID = "pmUserExResXRefId";
	private static final String COLUMN_USER_PREFERENCE_PAYMENT_ACCOUNT_HMY = "paymentAccountHmy";
	private static final String COLUMN_USER_PREFERENCE_PAYMENT_ACCOUNT_DESCRIPTION = "paymentAccountDescription";
	private static final String COLUMN_USER_PREFERENCE_WO_RATING_LAST_SHOWN_DATE = "woRatingLastShownDate";

	private SQLiteDatabase mDatabase;
	private final RentCafeResidentDbHelper mDatabaseHelper;

	static void onCreate (SQLiteDatabase database)
	{
		database.execSQL
		(
			"create table if not exists " + TABLE_NAME + " " +
			"(" +
				COLUMN_USER_PREFERENCE_HMY + " integer primary key autoincrement, " +
				COLUMN_USER_PREFERENCE_PM_USER_EX_RES_XREF_ID + " text, " +
				COLUMN_USER_PREFERENCE_PAYMENT_ACCOUNT_DESCRIPTION + " text, " +
				COLUMN_USER_PREFERENCE_WO_RATING_LAST_SHOWN_DATE + " text, " +
				COLUMN_USER_PREFERENCE_PAYMENT_ACCOUNT_HMY + " integer" +
			") "
		);
	}

	static void onUpgrade (SQLiteDatabase database, int oldVersion, int newVersion)
	{
		// Checks the live schema instead of relying on the version numbers alone, so running the
		// upgrade on a table that already has the column adds nothing and avoids a
		// duplicate-column error.
		if (newVersion > oldVersion && !hasColumn(database, COLUMN_USER_PREFERENCE_WO_RATING_LAST_SHOWN_DATE))
		{
			database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_USER_PREFERENCE_WO_RATING_LAST_SHOWN_DATE + " text");
		}
	}

	/**
	 * A LIMIT 0 select returns no rows but still carries the column names, and getColumnIndex
	 * searches those names; -1 means the column is absent.
	 */
	private static boolean hasColumn (SQLiteDatabase database, String column)
	{
		Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_NAME + " LIMIT 0", null);
		try
		{
			return cursor.getColumnIndex(column) != -1;
		}
		finally
		{
			cursor.close();
		}
	}

	static void onDowngrade (SQLiteDatabase database, int oldVersion, int newVersion)
	{

	}

	public UserPreferenceTable (Context context)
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
	 * When exactly one row matches the id, its hmy is included so replace overwrites that row;
	 * otherwise a new row is added. Returns false only when replace reports -1.
	 */
	public boolean updateUserPreference (String pmUserExResXRefId, UserPreference userPreference)
	{
		int hmy = getHmy(pmUserExResXRefId);
		ContentValues values = new ContentValues();
		if (hmy > 0)
		{
			values.put(COLUMN_USER_PREFERENCE_HMY, hmy);
		}
		values.put(COLUMN_USER_PREFERENCE_PM_USER_EX_RES_XREF_ID, pmUserExResXRefId);
		values.put(COLUMN_USER_PREFERENCE_PAYMENT_ACCOUNT_HMY, userPreference.getPreferredPaymentAccountHmy());
		values.put(COLUMN_USER_PREFERENCE_PAYMENT_ACCOUNT_DESCRIPTION, userPreference.getPreferredPaymentAccountDescription());
		// Written with the "M/d/y" pattern that getUserPreference parses, so the two patterns must
		// change together.
		values.put(COLUMN_USER_PREFERENCE_WO_RATING_LAST_SHOWN_DATE, Formatter.fromCalendarToString(userPreference.getWoRatingLastShownDate(), "M/d/y"));
		return mDatabase.replace(TABLE_NAME, null, values) >= 0;
	}

	/**
	 * Never returns null. When no single row matches or reading fails, the new instance is
	 * returned with whatever defaults it already holds.
	 */
	public UserPreference getUserPreference (String pmUserExResXRefId)
	{
		UserPreference preference = new UserPreference();
		Cursor cursor = null;

		try
		{
			String selection = COLUMN_USER_PREFERENCE_PM_USER_EX_RES_XREF_ID + " = ?";
			cursor = mDatabase.query(TABLE_NAME, null, selection, new String[] { pmUserExResXRefId }, null, null, null);

			if (cursor == null)
				throw new SQLiteAbortException();

			if (cursor.getCount() == 1)
			{
				if (cursor.moveToFirst())
				{
					preference.setPreferredPaymentAccountHmy(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_USER_PREFERENCE_PAYMENT_ACCOUNT_HMY)));
					preference.setPreferredPaymentAccountDescription(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USER_PREFERENCE_PAYMENT_ACCOUNT_DESCRIPTION)));
					preference.setWoRatingLastShownDate(Formatter.fromStringToCalendar(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USER_PREFERENCE_WO_RATING_LAST_SHOWN_DATE)), "M/d/y", null));
				}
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

		return preference;
	}

	/**
	 * Returns 0 when there is no match, several matches or a query error, and updateUserPreference
	 * then inserts a new row instead of overwriting one.
	 */
	private int getHmy (String pmUserExResXRefId)
	{
		Cursor cursor = null;
		int hmy = 0;

		try
		{
			String selection = COLUMN_USER_PREFERENCE_PM_USER_EX_RES_XREF_ID + " = ?";
			cursor = mDatabase.query(TABLE_NAME, null, selection, new String[] { pmUserExResXRefId }, null, null, null);

			if (cursor == null)
				throw new SQLiteAbortException();

			if (cursor.getCount() == 1)
			{
				if (cursor.moveToFirst())
				{
					hmy = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_USER_PREFERENCE_HMY));
				}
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

		return hmy;
	}
}
