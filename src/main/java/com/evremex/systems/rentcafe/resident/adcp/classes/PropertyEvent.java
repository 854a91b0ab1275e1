/*
 * Holds an event's description with its date, start time and end time as Calendar values; the
 * three Calendars start null and are stored and returned as the same objects, not copies.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.Calendar;

public class PropertyEvent implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private String				mDescription		= "";
	private Calendar			mEventDate			= null;
	private Calendar			mStartTime			= null;
	private Calendar			mEndTime			= null;

	/**
	 * Trims on read and maps null to "", so "  Pool party " comes back as "Pool party".
	 */
	public String getDescription()
	{
		return mDescription != null ? mDescription.trim() : "";
	}

	public void setDescription(final String description)
	{
		this.mDescription = description;
	}

	public Calendar getEventDate()
	{
		return mEventDate;
	}

	public void setEventDate(final Calendar eventDate)
	{
		this.mEventDate = eventDate;
	}

	public Calendar getStartTime()
	{
		return mStartTime;
	}

	public void setStartTime(final Calendar startTime)
	{
		this.mStartTime = startTime;
	}

	public Calendar getEndTime()
	{
		return mEndTime;
	}

	public void setEndTime(final Calendar endTime)
	{
		this.mEndTime = endTime;
	}
}
