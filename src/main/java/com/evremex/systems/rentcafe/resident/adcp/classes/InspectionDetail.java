/*
 * Models one item of an inspection, with a title, answer value, input type, note, and attached
 * photos, photo ids and image ids. The lists are created once and handed out by their getters, so
 * callers fill them in place; image ids go through addImageId and clearImageIds. clone makes a
 * separate object with its own lists. equals compares the identifying and answer fields plus all
 * three lists in order.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.Serializable;
import java.util.ArrayList;

public class InspectionDetail implements Serializable
{
	private static final long					serialVersionUID	= 1L;
	
	private long								mDetailId			= 0;
	private String								mDetailTitle		= "";
	private String								mDetailDescription	= "";
	private long								mParentId			= 0;
	private long								mOrder				= 0;
	private String								mValue				= "";
	/**
	 * A new detail defaults to the YesNo input type until setType is called.
	 */
	private Common.InspectionInputType			mType				= Common.InspectionInputType.YesNo;
	private String								mNote				= "";
	/**
	 * Both photo lists are final and returned directly, so code that reads them can also add or
	 * remove entries, and the change shows in this detail.
	 */
	private final ArrayList<Photo>				mPhotos				= new ArrayList<>();
	private final ArrayList<String>				mPhotoIds			= new ArrayList<>();
	/**
	 * The photo count is kept apart from the lists; adding photos does not update it, and keeping
	 * the two in agreement is up to the caller.
	 */
	private int									mPhotoCount			= 0;
	private boolean								mIsRequired			= false;
	private boolean								mIsSelected			= false;
	private boolean								mIsExpanded			= false;
	private boolean								mHasNA				= false;
	private ArrayList<Long>						mImageIds			= new ArrayList<>();
	
	public long getDetailId()
	{
		return mDetailId;
	}
	
	public void setDetailId(long detailId)
	{
		this.mDetailId = detailId;
	}
	
	public String getDetailTitle()
	{
		return mDetailTitle;
	}
	
	public void setDetailTitle(String detailTitle)
	{
		this.mDetailTitle = detailTitle;
	}
	
	public String getDetailDescription()
	{
		return mDetailDescription;
	}
	
	public void setDetailDescription(String detailDescription)
	{
		this.mDetailDescription = detailDescription;
	}
	
	public long getParentId()
	{
		return mParentId;
	}
	
	public void setParentId(long detailParentId)
	{
		this.mParentId = detailParentId;
	}
	
	public long getOrder()
	{
		return mOrder;
	}
	
	public void setOrder(long order)
	{
		this.mOrder = order;
	}
	
	public String getValue()
	{
		return mValue;
	}
	
	public void setValue(String value)
	{
		this.mValue = value;
	}
	
	public Common.InspectionInputType getType()
	{
		return mType;
	}
	
	public void setType(Common.InspectionInputType type)
	{
		this.mType = type;
	}
	
	public String getNote()
	{
		return mNote;
	}
	
	public void setNote(String note)
	{
		this.mNote = note;
	}
	
	public ArrayList<Photo> getPhotos()
	{
		return mPhotos;
	}
	
	public ArrayList<String> getPhotoIds()
	{
		return mPhotoIds;
	}
	
	public int getPhotoCount()
	{
		return mPhotoCount;
	}
	
	public void setPhotoCount(int photoCount)
	{
		this.mPhotoCount = photoCount;
	}
	
	public boolean isRequired()
	{
		return mIsRequired;
	}
	
	public void setRequired(boolean isRequired)
	{
		this.mIsRequired = isRequired;
	}
	
	public boolean isSelected()
	{
		return mIsSelected;
	}
	
	public void setSelected(boolean isSelected)
	{
		this.mIsSelected = isSelected;
	}
	
	public boolean isExpanded()
	{
		return mIsExpanded;
	}
	
	public void setExpanded(boolean isExpanded)
	{
		this.mIsExpanded = isExpanded;
	}
	
	public boolean hasNA()
	{
		return mHasNA;
	}
	
	public void setHasNA(final boolean show)
	{
		this.mHasNA = show;
	}
	
	public void addImageId(final long imageId)
	{
		mImageIds.add(imageId);
	}
	
	public void clearImageIds()
	{
		mImageIds.clear();
	}
	
	public ArrayList<Long> getImageIds()
	{
		return mImageIds;
	}
	
	/**
	 * Each list in the copy is new, so adding or removing entries on one object leaves the other
	 * alone, but both objects share the same Photo objects. The clear calls run on freshly made
	 * empty lists, so the copy holds exactly this detail's entries.
	 */
	@Override
	public InspectionDetail clone()
	{
		InspectionDetail detail = new InspectionDetail();
		
		detail.setDetailId(mDetailId);
		detail.setDetailTitle(mDetailTitle);
		detail.setDetailDescription(mDetailDescription);
		detail.setParentId(mParentId);
		detail.setOrder(mOrder);
		detail.setValue(mValue);
		detail.setType(mType);
		detail.setNote(mNote);
		
		detail.getPhotos().clear();
		detail.getPhotos().addAll(mPhotos);
		
		detail.getPhotoIds().clear();
		detail.getPhotoIds().addAll(mPhotoIds);
		
		detail.setPhotoCount(mPhotoCount);
		detail.setRequired(mIsRequired);
		detail.setSelected(mIsSelected);
		detail.setExpanded(mIsExpanded);
		detail.setHasNA(mHasNA);
		
		for (long id : mImageIds)
		{
			detail.addImageId(id);
		}
		
		return detail;
	}
	
	/**
	 * Returns true for the same reference or a matching detail, and false for any other type or
	 * null. The photo count and the selected and expanded flags are left out, so a detail that
	 * differs only in being expanded still equals its copy. Strings match when both are null or
	 * equal. Every list must have the same size and equal entries at each position, so the same
	 * photos in another order count as different.
	 */
	@Override
	public boolean equals(final Object compare)
	{
		boolean equals = true;
		
		if (this != compare)
		{
			if (compare instanceof InspectionDetail)
			{
				final InspectionDetail detail = (InspectionDetail) compare;
				
				equals = detail.getDetailId() == mDetailId && detail.getParentId() == mParentId && detail.getOrder() == mOrder && detail.getType() == mType && detail.isRequired() == mIsRequired && detail.hasNA() == mHasNA && (detail.getDetailTitle() == null && mDetailTitle == null || detail.getDetailTitle() != null && detail.getDetailTitle().equals(mDetailTitle)) && (detail.getDetailDescription() == null && mDetailDescription == null || detail.getDetailDescription() != null && detail.getDetailDescription().equals(mDetailDescription)) && (detail.getValue() == null && mValue == null || detail.getValue() != null && detail.getValue().equals(mValue)) && (detail.getNote() == null && mNote == null || detail.getNote() != null && detail.getNote().equals(mNote));
				
				if (equals)
				{
					equals = detail.getPhotos().size() == mPhotos.size();
					
					if (equals)
					{
						for (int p = 0; p < detail.getPhotos().size(); p++)
						{
							// Photo entries are compared with Photo.equals, so that class's own
							// rules decide this step.
							equals = detail.getPhotos().get(p).equals(mPhotos.get(p));
							
							if (!equals)
							{
								break;
							}
						}
						
						if (equals)
						{
							equals = detail.getPhotoIds().size() == mPhotoIds.size();
							
							if (equals)
							{
								for (int p = 0; p < detail.getPhotoIds().size(); p++)
								{
									equals = detail.getPhotoIds().get(p).equals(mPhotoIds.get(p));
									
									if (!equals)
									{
										break;
									}
								}
							}
						}
						
						if (equals)
						{
							equals = detail.getImageIds().size() == mImageIds.size();
							
							if (equals)
							{
								for (int p = 0; p < detail.getImageIds().size(); p++)
								{
									// Comparing unboxed long values avoids comparing Long
									// references, which for ids outside the boxed cache could
									// differ even when the numbers match.
									equals = detail.getImageIds().get(p).longValue() == mImageIds.get(p).longValue();
									
									if (!equals)
									{
										break;
									}
								}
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
