/*
 * Keeps three subscription flags, for events, announcements and wall posts, with clone and equals
 * both working field by field over exactly those three.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;

public class PushNotificationSetting implements Serializable
{
	/**
	 * All three flags start true, so a new instance counts as subscribed to everything.
	 */
	private boolean	mIsSubscribedToEvents			= true;
	private boolean	mIsSubscribedToAnnouncements	= true;
	private boolean	mIsSubscribedToWallPosts		= true;

	public boolean isSubscribedToEvents()
	{
		return mIsSubscribedToEvents;
	}

	public void setSubscribedToEvents(final boolean isSubscribedToEvents)
	{
		mIsSubscribedToEvents = isSubscribedToEvents;
	}

	public boolean isSubscribedToAnnouncements()
	{
		return mIsSubscribedToAnnouncements;
	}

	public void setSubscribedToAnnouncements(final boolean isSubscribedToAnnouncements)
	{
		mIsSubscribedToAnnouncements = isSubscribedToAnnouncements;
	}

	public boolean isSubscribedToWallPosts()
	{
		return mIsSubscribedToWallPosts;
	}

	public void setSubscribedToWallPosts(final boolean isSubscribedToWallPosts)
	{
		mIsSubscribedToWallPosts = isSubscribedToWallPosts;
	}

	/**
	 * Builds the copy through the setters rather than super.clone, so no Cloneable is needed.
	 */
	@Override
	public PushNotificationSetting clone()
	{
		PushNotificationSetting clone = new PushNotificationSetting();
		
		clone.setSubscribedToEvents(mIsSubscribedToEvents);
		clone.setSubscribedToAnnouncements(mIsSubscribedToAnnouncements);
		clone.setSubscribedToWallPosts(mIsSubscribedToWallPosts);
		
		return clone;
	}
	
	/**
	 * The same reference is equal at once; null or any other type fails the instanceof check;
	 * otherwise all three flags must match, so true/true/false against true/true/true is unequal.
	 */
	@Override
	public boolean equals(final Object object)
	{
	  if (this == object) {
	    return true;
	  }
	  if (!(object instanceof PushNotificationSetting)) {
	    return false;
	  }
	  PushNotificationSetting rhs = (PushNotificationSetting) object;
	  return 
		(rhs.isSubscribedToEvents() == mIsSubscribedToEvents) 
		&& (rhs.isSubscribedToAnnouncements() == mIsSubscribedToAnnouncements)
	    && (rhs.isSubscribedToWallPosts() == mIsSubscribedToWallPosts); 
	}
}
