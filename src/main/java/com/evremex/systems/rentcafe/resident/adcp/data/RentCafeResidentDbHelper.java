/*
 * Opens the single "RentCafeResident" SQLite database at schema version 3 and hands each lifecycle
 * event to the seven table classes in a fixed order. SQLiteOpenHelper calls onCreate when the file
 * does not exist yet, onUpgrade when the stored version is below 3, and onDowngrade when it is
 * above 3.
 */
package com.evremex.systems.rentcafe.resident.adcp.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class RentCafeResidentDbHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "RentCafeResident";
	/**
	 * Raising this number makes every table's onUpgrade run on the next open, and InspectionTable
	 * drops its rows at that point.
	 */
	private static final int DATABASE_VERSION = 3;

	RentCafeResidentDbHelper (Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate (SQLiteDatabase database)
	{
		ProfilePhotoTable.onCreate(database);
		UserPreferenceTable.onCreate(database);
		AppInfoTable.onCreate(database);
		InspectionTable.onCreate(database);
		InspectionHeaderTable.onCreate(database);
		InspectionDetailTable.onCreate(database);
		InspectionPhotoTable.onCreate(database);
	}

	@Override
	public void onUpgrade (SQLiteDatabase database, int oldVersion, int newVersion)
	{
		ProfilePhotoTable.onUpgrade(database, oldVersion, newVersion);
		UserPreferenceTable.onUpgrade(database, oldVersion, newVersion);
		AppInfoTable.onUpgrade(database, oldVersion, newVersion);
		InspectionTable.onUpgrade(database, oldVersion, newVersion);
		InspectionHeaderTable.onUpgrade(database, oldVersion, newVersion);
		InspectionDetailTable.onUpgrade(database, oldVersion, newVersion);
		InspectionPhotoTable.onUpgrade(database, oldVersion, newVersion);
	}

	/**
	 * Overriding this replaces SQLiteOpenHelper's default, which throws on a downgrade. With the
	 * override, a stored version above 3 no longer fails the open, and each table's own hook runs
	 * instead.
	 */
	@Override
	public void onDowngrade (SQLiteDatabase database, int oldVersion, int newVersion)
	{
		ProfilePhotoTable.onDowngrade(database, oldVersion, newVersion);
		UserPreferenceTable.onDowngrade(database, oldVersion, newVersion);
		AppInfoTable.onDowngrade(database, oldVersion, newVersion);
		InspectionTable.onDowngrade(database, oldVersion, newVersion);
		InspectionHeaderTable.onDowngrade(database, oldVersion, newVersion);
		InspectionDetailTable.onDowngrade(database, oldVersion, newVersion);
		InspectionPhotoTable.onDowngrade(database, oldVersion, newVersion);
	}
}
