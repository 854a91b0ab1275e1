/*
 * Models one section of an inspection form, with its id, title, description, owning form id,
 * display order, selection flag and an ordered list of InspectionDetail items. clone copies the
 * fields into a new header with a new list. equals compares the fields and then each detail in
 * order.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class InspectionHeader implements Serializable
{
	private static final long					serialVersionUID		= 1L;
	
	private long								mHeaderId				= 0;
	private String								mHeaderTitle			= "";
	private String								mHeaderDescription		= "";
	private long								mFormId					= 0;
	/**
	 * The order here is an int, while InspectionDetail keeps its order as a long.
	 */
	private int									mOrder					= 0;
	/**
	 * The detail list is final and returned live by getDetails, so details are added to it in
	 * place.
	 */
	private final ArrayList<InspectionDetail>	mDetails				= new ArrayList<>();
	private boolean								mIsSelected				= false;
	
	public long getHeaderId()
	{
		return mHeaderId;
	}
	
	public void setHeaderId(long headerId)
	{
		this.mHeaderId = headerId;
	}
	
	public String getHeaderTitle()
	{
		return mHeaderTitle;
	}
	
	public void setHeaderTitle(String headerTitle)
	{
		this.mHeaderTitle = headerTitle;
	}
	
	public String getHeaderDescription()
	{
		return mHeaderDescription;
	}
	
	public void setHeaderDescription(String headerDescription)
	{
		this.mHeaderDescription = headerDescription;
	}
	
	public long getFormId()
	{
		return mFormId;
	}
	
	public void setFormId(long formId)
	{
		this.mFormId = formId;
	}
	
	public int getOrder()
	{
		return mOrder;
	}
	
	public void setOrder(int order)
	{
		this.mOrder = order;
	}
	
	public ArrayList<InspectionDetail> getDetails()
	{
		return mDetails;
	}
	
	public boolean isSelected()
	{
		return mIsSelected;
	}
	
	public void setSelected(boolean isSelected)
	{
		this.mIsSelected = isSelected;
	}
	
	/**
	 * The copy's detail list is new, but it holds the same InspectionDetail objects, so editing a
	 * detail through either header changes both.
	 */
	@Override
	public InspectionHeader clone()
	{
		InspectionHeader header = new InspectionHeader();
		
		header.setHeaderId(mHeaderId);
		header.setHeaderTitle(mHeaderTitle);
		header.setHeaderDescription(mHeaderDescription);
		header.setFormId(mFormId);
		header.setOrder(mOrder);
		header.getDetails().clear();
		header.getDetails().addAll(mDetails);
		header.setSelected(mIsSelected);
		
		return header;
	}
	
	/**
	 * Unlike InspectionDetail.equals, this comparison includes the selected flag, so a selected
	 * header differs from an unselected copy. The details must match in count and, at each
	 * position, through InspectionDetail.equals.
	 */
	@Override
	public boolean equals(final Object compare)
	{
		boolean equals = true;
		
		if (this != compare)
		{
			if (compare instanceof InspectionHeader)
			{
				final InspectionHeader header = (InspectionHeader) compare;
				
				equals = header.getHeaderId() == mHeaderId && header.getFormId() == mFormId && header.getOrder() == mOrder && header.isSelected() == mIsSelected && (header.getHeaderTitle() == null && mHeaderTitle == null || header.getHeaderTitle() != null && header.getHeaderTitle().equals(mHeaderTitle)) && (header.getHeaderDescription() == null && mHeaderDescription == null || header.getHeaderDescription() != null && header.getHeaderDescription().equals(mHeaderDescription));
				
				if (equals)
				{
					equals = header.getDetails().size() == mDetails.size();
					
					if (equals)
					{
						for (int d = 0; d < header.getDetails().size(); d++)
						{
							equals = header.getDetails().get(d).equals(mDetails.get(d));
							
							if (!equals)
							{
								break;
							}
						}
					}
				}
				
			} else
			{
				equals = false;
			}
		}
		
		return equals;
	}
}
