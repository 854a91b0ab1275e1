/*
 * Holds one invitation: ids, name, description, location, start and end Calendars, whether a reply
 * exists, and guest counts. clone copies every field through the setters into a new instance.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.Calendar;

public class RSVP implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private long				mInvitationId		= 0;
	private long				mEventId			= 0;
	private String				mName				= "";
	private String				mDescription		= "";
	private String				mLocation			= "";
	/**
	 * Dates are null until set and are stored as given, without copying.
	 */
	private Calendar			mStartDate			= null;
	private Calendar			mEndDate			= null;
	private boolean				mHasRSVP			= false;
	/**
	 * Guest counts default to 0; nothing here keeps mNumOfGuest within mMaxGuest.
	 */
	private int					mMaxGuest			= 0;
	private int					mNumOfGuest			= 0;

	public long getInvitationId()
	{
		return mInvitationId;
	}

	public void setInvitationId(final long invitationId)
	{
		this.mInvitationId = invitationId;
	}

	public long getEventId()
	{
		return mEventId;
	}

	public void setEventId(final long eventId)
	{
		this.mEventId = eventId;
	}

	public String getName()
	{
		return mName;
	}

	/**
	 * Parameters share the field names, so the this prefix is what makes each assignment reach the
	 * field rather than the parameter.
	 */
	public void setName(final String mName)
	{
		this.mName = mName;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public void setDescription(final String mDescription)
	{
		this.mDescription = mDescription;
	}

	public String getLocation()
	{
		return mLocation;
	}

	public void setLocation(final String mLocation)
	{
		this.mLocation = mLocation;
	}

	public Calendar getStartDate()
	{
		return mStartDate;
	}

	public void setStartDate(final Calendar mStartDate)
	{
		this.mStartDate = mStartDate;
	}

	public Calendar getEndDate()
	{
		return mEndDate;
	}

	public void setEndDate(final Calendar mEndDate)
	{
		this.mEndDate = mEndDate;
	}

	public boolean hasRSVP()
	{
		return mHasRSVP;
	}

	public void setHasRSVP(final boolean mHasRSVP)
	{
		this.mHasRSVP = mHasRSVP;
	}

	public int getMaxGuest()
	{
		return mMaxGuest;
	}

	public void setMaxGuest(final int mMaxGuest)
	{
		this.mMaxGuest = mMaxGuest;
	}

	public int getNumOfGuest()
	{
		return mNumOfGuest;
	}

	public void setNumOfGuest(final int mNumOfGuest)
	{
		this.mNumOfGuest = mNumOfGuest;
	}
	
	/**
	 * Primitives and strings are copied, but both Calendar fields are passed by reference, so the
	 * copy and the original share the same start and end Calendar objects and a change made to
	 * either object is seen by both instances.
	 */
	@Override
	public RSVP clone()
	{
		RSVP RSVPEvent = new RSVP();

		RSVPEvent.setInvitationId(mInvitationId);
		RSVPEvent.setEventId(mEventId);
		RSVPEvent.setName(mName);
		RSVPEvent.setDescription(mDescription);
		RSVPEvent.setLocation(mLocation);
		RSVPEvent.setStartDate(mStartDate);
		RSVPEvent.setEndDate(mEndDate);
		RSVPEvent.setHasRSVP(mHasRSVP);
		RSVPEvent.setMaxGuest(mMaxGuest);
		RSVPEvent.setNumOfGuest(mNumOfGuest);

		return RSVPEvent;
	}
}
