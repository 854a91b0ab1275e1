/*
 * Models a complete inspection form: its type, identity, submission date, signature, narrative, an
 * ordered list of InspectionHeader sections and a list of image ids. Each header holds its own
 * InspectionDetail items, so the form is the root of a three-level tree. clone copies the form and
 * its lists. equals walks the tree by handing each header to InspectionHeader.equals, which in
 * turn compares that header's details.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class InspectionForm implements Serializable
{
	private static final long					serialVersionUID	= 1L;
	
	/**
	 * A new form defaults to the MoveIn inspection type and has no submission date until
	 * setDateSubmitted is called.
	 */
	private Common.InspectionType				mType				= Common.InspectionType.MoveIn;
	private long								mFormId				= 0;
	private String								mFormTitle			= "";
	private String								mFormDescription	= "";
	private boolean								mIsHistorical		= false;
	private long								mObjectType			= 0;
	private long								mObjectPointer		= 0;
	private Calendar							mDateSubmitted		= null;
	private String								mSignatureImage		= "";
	private String								mCustomNarrative	= "";
	/**
	 * Both lists are final and created once; getHeaders hands out the live list, so headers are
	 * added to it in place.
	 */
	private final ArrayList<InspectionHeader>	mHeaders			= new ArrayList<>();
	private final ArrayList<Long>				mImageIds			= new ArrayList<>();
	
	public Common.InspectionType getType()
	{
		return mType;
	}
	
	public void setType(Common.InspectionType type)
	{
		this.mType = type;
	}
	
	public long getFormId()
	{
		return mFormId;
	}
	
	public void setFormId(long formId)
	{
		this.mFormId = formId;
	}
	
	public String getFormTitle()
	{
		return mFormTitle;
	}
	
	public void setFormTitle(String formTitle)
	{
		this.mFormTitle = formTitle;
	}
	
	public String getFormDescription()
	{
		return mFormDescription;
	}
	
	public void setFormDescription(String formDescription)
	{
		this.mFormDescription = formDescription;
	}
	
	public boolean isHistorical()
	{
		return mIsHistorical;
	}
	
	public void setHistorical(boolean isHistorical)
	{
		this.mIsHistorical = isHistorical;
	}
	
	public long getObjectType()
	{
		return mObjectType;
	}
	
	public void setObjectType(long objectType)
	{
		this.mObjectType = objectType;
	}
	
	public long getObjectPointer()
	{
		return mObjectPointer;
	}
	
	public void setObjectPointer(long objectPointer)
	{
		this.mObjectPointer = objectPointer;
	}
	
	public Calendar getDateSubmitted()
	{
		return mDateSubmitted;
	}
	
	public void setSignatureImage(final String signatureImage)
	{
		this.mSignatureImage = signatureImage;
	}
	
	public String getSignatureImage()
	{
		return mSignatureImage;
	}
	
	public void setCustomNarrative(final String narrative)
	{
		this.mCustomNarrative = narrative;
	}
	
	public String getCustomNarrative()
	{
		return mCustomNarrative;
	}
	
	public void setDateSubmitted(Calendar dateSubmitted)
	{
		this.mDateSubmitted = dateSubmitted;
	}
	
	public ArrayList<InspectionHeader> getHeaders()
	{
		return mHeaders;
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
	 * The copy gets new header and image id lists, but it shares the same InspectionHeader objects
	 * and the same submission Calendar with this form, so editing a header or the date through one
	 * form affects the other.
	 */
	@Override
	public InspectionForm clone()
	{
		InspectionForm form = new InspectionForm();
		
		form.setType(mType);
		form.setFormId(mFormId);
		form.setFormTitle(mFormTitle);
		form.setFormDescription(mFormDescription);
		form.setHistorical(mIsHistorical);
		form.setObjectType(mObjectType);
		form.setObjectPointer(mObjectPointer);
		form.setDateSubmitted(mDateSubmitted);
		form.setSignatureImage(mSignatureImage);
		form.setCustomNarrative(mCustomNarrative);
		form.getHeaders().clear();
		form.getHeaders().addAll(mHeaders);
		
		for (long id : mImageIds)
		{
			form.addImageId(id);
		}
		
		return form;
	}
	
	/**
	 * Returns true for the same reference and false for null or another type. Otherwise every
	 * scalar field must match, with strings and the date either equal or both null. Then the
	 * headers and image ids must match in size and at each position. The date uses
	 * Calendar.equals, which also compares calendar settings such as time zone, so the same
	 * instant held in two zones does not match.
	 */
	@Override
	public boolean equals(final Object compare)
	{
		boolean equals = true;
		
		if (this != compare)
		{
			if (compare instanceof InspectionForm)
			{
				final InspectionForm form = (InspectionForm) compare;
				
				equals = form.getType() == mType && form.getFormId() == mFormId && form.isHistorical() == mIsHistorical && form.getObjectType() == mObjectType && form.getObjectPointer() == mObjectPointer && (form.getFormTitle() == null && mFormTitle == null || form.getFormTitle() != null && form.getFormTitle().equals(mFormTitle)) && (form.getFormDescription() == null && mFormDescription == null || form.getFormDescription() != null && form.getFormDescription().equals(mFormDescription)) && (form.getSignatureImage() == null && mSignatureImage == null || form.getSignatureImage() != null && form.getSignatureImage().equals(mSignatureImage)) && (form.getCustomNarrative() == null && mCustomNarrative == null || form.getCustomNarrative() != null && form.getCustomNarrative().equals(mCustomNarrative)) && (form.getDateSubmitted() == null && mDateSubmitted == null || form.getDateSubmitted() != null && form.getDateSubmitted().equals(mDateSubmitted));
				
				if (equals)
				{
					equals = form.getHeaders().size() == mHeaders.size();
					
					if (equals)
					{
						for (int h = 0; h < form.getHeaders().size(); h++)
						{
							equals = form.getHeaders().get(h).equals(mHeaders.get(h));
							
							if (!equals)
							{
								break;
							}
						}
					}
				}
				
				// Runs only if the header check passed, because a false result skips this block.
				if (equals)
				{
					equals = form.getImageIds().size() == mImageIds.size();
					
					if (equals)
					{
						for (int p = 0; p < form.getImageIds().size(); p++)
						{
							// Ids are unboxed before comparing, so equal numbers match even when
							// their Long objects differ.
							equals = form.getImageIds().get(p).longValue() == mImageIds.get(p).longValue();
							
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
