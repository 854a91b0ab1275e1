/*
 * Pairs a notification message with the Calendar it was sent on. clone gives a copy that shares
 * the same Calendar, and equals treats two entries as equal when they fall on the same calendar
 * day and carry the same message.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.Calendar;

public class NotificationHistory implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String mMessage = "";
	private Calendar mDateSent = null;

	public String getMessage()
	{
		return mMessage;
	}

	public void setMessage(String message)
	{
		mMessage = message;
	}

	public Calendar getDateSent()
	{
		return mDateSent;
	}

	public void setDateSent(Calendar dateSent)
	{
		mDateSent = dateSent;
	}

	/**
	 * The Calendar is passed by reference, so changing the date on the copy's Calendar also
	 * changes it on this entry.
	 */
	public NotificationHistory clone()
	{
		NotificationHistory nh = new NotificationHistory();
		nh.setMessage(this.mMessage);
		nh.setDateSent(this.mDateSent);
		return nh;
	}

	@Override
	public boolean equals(final Object obj)
	{
		boolean result = false;

		if (this == obj)
		{
			result = true;
		}
		else if (!(obj instanceof NotificationHistory))
		{
			result = false;
		}
		else
		{
			// Same day (year, month, day) and same message
			NotificationHistory h = (NotificationHistory) obj;
			// Time of day is ignored, so 9:00 and 18:30 on the same day match. Two null dates or
			// two null messages also match, but a null date against a non-null one never does.
			result = (((h.getDateSent() == null) && (this.mDateSent == null))
					|| ((h.getDateSent() != null)
							&& (this.mDateSent != null) && (h.getDateSent().get(
							Calendar.YEAR) == this.mDateSent.get(Calendar.YEAR))
							&& (h.getDateSent().get(Calendar.MONTH) == this.mDateSent
									.get(Calendar.MONTH)) && (h.getDateSent()
							.get(Calendar.DATE) == this.mDateSent
							.get(Calendar.DATE))))
					&& ((h.getMessage() == null) && (this.mMessage == null) || ((h
							.getMessage() != null) && (h.getMessage()
							.equals(this.mMessage))));
		}

		return result;
	}
}
