/*
 * Keeps one stored photo string per email address in the "profilePhoto" table. updateProfilePhoto
 * first asks getHmy for the existing row id so that replace overwrites that row rather than adding
 * a second one, and getProfilePhoto reads the data back. open must be called before either method,
 * because mDatabase is null until then.
 */
package com.evremex.systems.rentcafe.resident.adcp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

public class ProfilePhotoTable
{
	private static final String TABLE_NAME = "profilePhoto";

	private static final String COLUMN_PROFILE_PHOTO_HMY = "hmy";
	private static final String COLUMN_PROFILE_PHOTO_EMAIL = "email";
	private static final String COLUMN_PROFILE_PHOTO_DATA = "photoData";

	private SQLiteDatabase mDatabase;
	private final RentCafeResidentDbHelper mDatabaseHelper;

	static void onCreate (SQLiteDatabase database)
	{
		database.execSQL
		(
			"create table if not exists " + TABLE_NAME + " " +
			"(" +
				COLUMN_PROFILE_PHOTO_HMY + " integer primary key autoincrement, " +
				COLUMN_PROFILE_PHOTO_EMAIL + " text, " +
				COLUMN_PROFILE_PHOTO_DATA + " text" +
			") "
		);
	}

	/**
	 * Has no steps, so a version change leaves this table and its rows as they are.
	 */
	static void onUpgrade (SQLiteDatabase database, int oldVersion, int newVersion)
	{

	}

	static void onDowngrade (SQLiteDatabase database, int oldVersion, int newVersion)
	{

	}

	public ProfilePhotoTable (Context context)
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
	 * When exactly one row has this email, its id is included and replace overwrites that row;
	 * otherwise the id is left out, SQLite assigns a new one and a row is added. replace returns
	 * -1 on failure, so the result is true for any stored row id.
	 */
	public boolean updateProfilePhoto (String emailAddress, String photoData)
	{
		int hmy = getHmy(emailAddress);
		ContentValues values = new ContentValues();
		if (hmy > 0)
		{
			values.put(COLUMN_PROFILE_PHOTO_HMY, hmy);
		}
		values.put(COLUMN_PROFILE_PHOTO_EMAIL, emailAddress);
		values.put(COLUMN_PROFILE_PHOTO_DATA, photoData);
		return	mDatabase.replace(TABLE_NAME, null, values) >= 0;
	}

	/**
	 * Returns an empty string when no row or more than one row matches, or when the query fails; a
	 * stored null comes back as null.
	 */
	public String getProfilePhoto (String emailAddress)
	{
		Cursor cursor = null;
		String profilePhotoData = "";

		try
		{
			String selection = COLUMN_PROFILE_PHOTO_EMAIL + " = ?";
			cursor = mDatabase.query(TABLE_NAME, null, selection, new String[] { emailAddress }, null, null, null);

			if (cursor == null)
				throw new SQLiteAbortException();

			if (cursor.getCount() == 1)
			{
				if (cursor.moveToFirst())
				{
					profilePhotoData = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROFILE_PHOTO_DATA));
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

		return profilePhotoData;
	}

	/**
	 * Returns 0 when the email has no match or several matches, or when the query fails, and
	 * updateProfilePhoto treats 0 as no row. Autoincrement ids start at 1, so 0 is never a real
	 * id.
	 */
	private int getHmy (String emailAddress)
	{
		Cursor cursor = null;
		int hmy = 0;

		try
		{
			String selection = COLUMN_PROFILE_PHOTO_EMAIL + " = ?";
			cursor = mDatabase.query(TABLE_NAME, null, selection, new String[] { emailAddress }, null, null, null);

			if (cursor == null)
				throw new SQLiteAbortException();

			if (cursor.getCount() == 1)
			{
				if (cursor.moveToFirst())
				{
					hmy = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PROFILE_PHOTO_HMY));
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
