/*
 * Describes one link within HTML text by its display text, URL and start index, with -1 as the
 * default index until a position is set.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;

public class HTMLLink implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	
	private String				mDisplayText		= "";
	private String				mUrl				= "";
	private int					mStartIndex			= -1;
	
	public String getDisplayText()
	{
		return mDisplayText;
	}
	
	public void setDisplayText(final String displayText)
	{
		this.mDisplayText = displayText;
	}
	
	public String getUrl()
	{
		return mUrl;
	}
	
	public void setUrl(final String url)
	{
		this.mUrl = url;
	}
	
	public int getStartIndex()
	{
		return mStartIndex;
	}
	
	public void setStartIndex(final int startIndex)
	{
		this.mStartIndex = startIndex;
	}
	
	/**
	 * Builds a new HTMLLink by copying the three fields through setters instead of calling
	 * Object.clone, so the class needs no Cloneable.
	 */
	@Override
	public HTMLLink clone()
	{
		HTMLLink htmlLink = new HTMLLink();
		
		htmlLink.setDisplayText(mDisplayText);
		htmlLink.setUrl(mUrl);
		htmlLink.setStartIndex(mStartIndex);
		
		return htmlLink;
	}
}
