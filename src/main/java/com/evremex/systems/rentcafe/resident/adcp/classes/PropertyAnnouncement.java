package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;

/**
 * Class to hold messages
 */
public class PropertyAnnouncement implements Serializable
{
	/**
	 * Keep this at 1L, or announcements serialized earlier cannot be read back.
	 */
	private static final long	serialVersionUID	= 1L;

	/**
	 * Announcement Type
	 */
	public enum AnnouncementType
	{
		/**
		 * Enums serialize by constant name. Renaming a constant breaks reading back stored
		 * announcements that used it.
		 */
		None, Adhoc, EventBased
	};

	/**
	 * Event Type
	 */
	public enum AnnouncementEventType
	{
		/**
		 * The same name rule applies here. New constants can be added safely, but existing names
		 * must stay.
		 */
		None, PendingRenewalOffer, AutopaySetupAfterRenewal, PendingAddendum, RegenerateRenewalLease, RSVP, NYLeaseRenewal, RefundPaymentSetup, UtilityBillDeliveryOptionChanged, PaymentAccountSubmission, Inspection, WoRating, PropertyReview
	};

	private long					mAnnouncementId		= 0;
	private long					mMessageId			= 0;
	private String					mTitle				= "";
	private String					mDescription		= "";
	/**
	 * Unlike the other flags this defaults to true. An announcement whose data never sets it keeps
	 * opt-out disabled.
	 */
	private boolean					mIsOptOutDisabled	= true;													// Default to disabled
	private boolean					mBeenRead			= false;
	/**
	 * Both enum fields default to None rather than null, so switching on an unset announcement
	 * does not throw.
	 */
	private AnnouncementType		mAnnouncementType	= AnnouncementType.None;
	private AnnouncementEventType	mEventType			= AnnouncementEventType.None;
	private long					mRSVPInviteId		= 0;

	/**
	 * Get AnnouncementId
	 * 
	 * @return long
	 */
	public long getAnnouncementId()
	{
		return mAnnouncementId;
	}

	/**
	 * Set AnnouncementId
	 * 
	 * @param announcementId
	 */
	public void setAnnouncementId(long announcementId)
	{
		this.mAnnouncementId = announcementId;
	}

	/**
	 * Get MessageId
	 * 
	 * @return long
	 */
	public long getMessageId()
	{
		return mMessageId;
	}

	/**
	 * Set MessageId
	 * 
	 * @param messageId
	 */
	public void setMessageId(long messageId )
	{
		this.mMessageId = messageId;
	}

	/**
	 * Get Title
	 * 
	 * @return String
	 */
	public String getTitle()
	{
		// The title is trimmed and null becomes "". The description getter returns its value
		// untouched, including null.
		return mTitle != null ? mTitle.trim() : "";
	}

	/**
	 * Set Title
	 * 
	 * @param title
	 */
	public void setTitle(final String title)
	{
		this.mTitle = title;
	}

	/**
	 * Get Description
	 * 
	 * @return String
	 */
	public String getDescription()
	{
		return mDescription;
	}

	/**
	 * Set Description
	 * 
	 * @param description
	 */
	public void setDescription(final String description)
	{
		this.mDescription = description;
	}

	/**
	 * Get OptOutDisabled
	 * 
	 * @return boolean
	 */
	public boolean isOptOutDisabled()
	{
		return mIsOptOutDisabled;
	}

	/**
	 * Set isOptOutDisabled
	 * 
	 * @param isOptOutDisabled
	 */
	public void setIsOptOutDisabled(final boolean isOptOutDisabled)
	{
		this.mIsOptOutDisabled = isOptOutDisabled;
	}

	/**
	 * Set beenRead
	 * 
	 * @param val
	 */
	public void setBeenRead(boolean val)
	{
		this.mBeenRead = val;
	}

	/**
	 * Get beenRead
	 * 
	 * @return boolean
	 */
	public boolean getBeenRead()
	{
		return mBeenRead;
	}

	/**
	 * Get AnnouncementType
	 * 
	 * @return AnnouncementType
	 */
	public AnnouncementType getAnnouncementType()
	{
		return this.mAnnouncementType;
	}

	/**
	 * Set AnnouncementType
	 * 
	 * @param announcementType
	 */
	public void setAnnouncementType(final AnnouncementType announcementType)
	{
		this.mAnnouncementType = announcementType;
	}

	/**
	 * Get EventType
	 * 
	 * @return AnnouncementEventType
	 */
	public AnnouncementEventType getEventType()
	{
		return this.mEventType;
	}

	/**
	 * Set EventType
	 * 
	 * @param eventType
	 */
	public void setEventType(final AnnouncementEventType eventType)
	{
		this.mEventType = eventType;
	}

	/**
	 * Get RSVPInviteId
	 * 
	 * @return long
	 */
	public long getRSVPInviteId()
	{
		return mRSVPInviteId;
	}

	/**
	 * Set RSVPInviteId
	 * 
	 * @param RSVPInviteId
	 */
	public void setRSVPInviteId(final long RSVPInviteId)
	{
		this.mRSVPInviteId = RSVPInviteId;
	}
}
