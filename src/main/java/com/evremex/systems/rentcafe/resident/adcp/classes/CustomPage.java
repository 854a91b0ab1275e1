/*
 * Holds one custom page as a serializable value bean with a caption, data, URL, deep-link flag and
 * an mHmy number. Accessors only store and return fields, with no checks. The strings start empty
 * rather than null, the flag starts false and the number starts at 0.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;

public class CustomPage implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	
	private String				mCaption			= "";
	private String				mData				= "";
	private String				mUrl				= "";
	private boolean				mIsDeepLink			= false;
	private long				mHmy				= 0;
	
	public String getCaption()
	{
		return mCaption;
	}
	
	public void setCaption(final String caption)
	{
		this.mCaption = caption;
	}
	
	public String getData()
	{
		return mData;
	}
	
	public void setData(final String data)
	{
		this.mData = data;
	}
	
	public String getUrl()
	{
		return mUrl;
	}
	
	public void setUrl(final String url)
	{
		this.mUrl = url;
	}
	
	public boolean isDeepLink()
	{
		return mIsDeepLink;
	}
	
	public void setIsDeepLink(boolean isDeepLink)
	{
		this.mIsDeepLink = isDeepLink;
	}
	
	public long getHmy()
	{
		return mHmy;
	}
	
	public void setHmy(final long hmy)
	{
		this.mHmy = hmy;
	}
}
