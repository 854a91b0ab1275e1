/*
 * Holds one parcel tracked for a resident's unit. It stores property and unit identifiers, the
 * tenant, source, type and arrival date, days on hand, priority, storage location, quantity,
 * direction, status, barcode with tracking URL, and pickup authorization and pickup details. All
 * values are stored as set with no checks, and days on hand is its own field rather than being
 * worked out from the package date. clone produces a new Package carrying every one of the
 * twenty-two instance fields.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.Calendar;

public class Package implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String mPropertyCode = "";
	private int mPropertyId = 0;
	private String mUnitCode = "";
	private int mUnitId = 0;
	private int mTenantId = 0;
	private int mPackageId = 0;
	private String mTenantName = "";
	private String mSource = "";
	private String mType = "";
	/**
	 * Null until set. This and the pickup authorization date are the only two fields that start
	 * null, while every string starts empty.
	 */
	private Calendar mPackageDate = null;
	/**
	 * Kept separately from mPackageDate, so a caller that changes the date must update this count
	 * too. For example, moving the date back two days does not raise this count by two.
	 */
	private int mDaysOnHand = 0;
	private String mPriority = "";
	private String mLocation = "";
	private int mQuantity = 0;
	private boolean mIsInbound = false;
	private String mStatus = "";
	private String mBarcode = "";
	private String mBarcodeTrackingURL = "";
	/**
	 * The flag, the authorizing name and the authorization date are three independent fields, so
	 * setting the flag to false does not clear the name or the date.
	 */
	private boolean mIsAuthorizedForPickup = false;
	private String mAuthorizedForPickupBy = "";
	private Calendar mAuthorizedForPickupDate = null;
	private String mPickedUpBy = "";

	public String getPropertyCode()
	{
		return mPropertyCode;
	}

	public void setPropertyCode(final String propertyCode)
	{
		mPropertyCode = propertyCode;
	}

	public int getPropertyId()
	{
		return mPropertyId;
	}

	public void setPropertyId(final int propertyId)
	{
		mPropertyId = propertyId;
	}

	public String getUnitCode()
	{
		return mUnitCode;
	}

	public void setUnitCode(final String unitCode)
	{
		mUnitCode = unitCode;
	}

	public int getUnitId()
	{
		return mUnitId;
	}

	public void setUnitId(final int unitId)
	{
		mUnitId = unitId;
	}

	public int getTenantId()
	{
		return mTenantId;
	}

	public void setTenantId(final int tenantId)
	{
		mTenantId = tenantId;
	}

	public int getPackageId()
	{
		return mPackageId;
	}

	public void setPackageId(final int packageId)
	{
		mPackageId = packageId;
	}

	public String getTenantName()
	{
		return mTenantName;
	}

	public void setTenantName(final String tenantName)
	{
		mTenantName = tenantName;
	}

	public String getSource()
	{
		return mSource;
	}

	public void setSource(final String source)
	{
		mSource = source;
	}

	public String getType()
	{
		return mType;
	}

	public void setType(final String type)
	{
		mType = type;
	}

	public Calendar getPackageDate()
	{
		return mPackageDate;
	}

	public void setPackageDate(final Calendar packageDate)
	{
		mPackageDate = packageDate;
	}

	public int getDaysOnHand()
	{
		return mDaysOnHand;
	}

	public void setDaysOnHand(final int daysOnHand)
	{
		mDaysOnHand = daysOnHand;
	}

	public String getPriority()
	{
		return mPriority;
	}

	public void setPriority(final String priority)
	{
		mPriority = priority;
	}

	public String getLocation()
	{
		return mLocation;
	}

	public void setLocation(final String location)
	{
		mLocation = location;
	}

	public int getQuantity()
	{
		return mQuantity;
	}

	public void setQuantity(final int quantity)
	{
		mQuantity = quantity;
	}

	public boolean isInbound()
	{
		return mIsInbound;
	}

	public void setIsInbound(final boolean isInbound)
	{
		mIsInbound = isInbound;
	}

	public String getStatus()
	{
		return mStatus;
	}

	public void setStatus(final String status)
	{
		mStatus = status;
	}

	public String getBarcode()
	{
		return mBarcode;
	}

	public void setBarcode(final String barcode)
	{
		mBarcode = barcode;
	}

	public String getBarcodeTrackingURL()
	{
		return mBarcodeTrackingURL;
	}

	public void setBarcodeTrackingURL(final String barcodeTrackingURL)
	{
		mBarcodeTrackingURL = barcodeTrackingURL;
	}

	public boolean isAuthorizedForPickup()
	{
		return mIsAuthorizedForPickup;
	}

	public void setAuthorizedForPickup(final boolean authorizedForPickup)
	{
		mIsAuthorizedForPickup = authorizedForPickup;
	}

	public String getAuthorizedForPickupBy()
	{
		return mAuthorizedForPickupBy;
	}

	public void setAuthorizedForPickupBy(final String authorizedForPickupBy)
	{
		mAuthorizedForPickupBy = authorizedForPickupBy;
	}

	public Calendar getAuthorizedForPickupDate()
	{
		return mAuthorizedForPickupDate;
	}

	public void setAuthorizedForPickupDate(final Calendar authorizedForPickupDate)
	{
		mAuthorizedForPickupDate = authorizedForPickupDate;
	}

	public String getPickedUpBy()
	{
		return mPickedUpBy;
	}

	public void setPickedUpBy(final String pickedUpBy)
	{
		mPickedUpBy = pickedUpBy;
	}

	/**
	 * Copies through the setters in a different order from the field declarations, which has no
	 * effect because each setter only assigns its own field. The two Calendar objects are shared
	 * with this package, so changing the date on either Calendar changes both packages. The
	 * strings and numbers are immutable or primitive, so edits to one package's values cannot
	 * reach the other through them.
	 */
	public Package clone()
	{
		Package p = new Package();
		p.setPropertyCode(this.mPropertyCode);
		p.setPropertyId(this.mPropertyId);
		p.setUnitId(this.mUnitId);
		p.setUnitCode(this.mUnitCode);
		p.setTenantId(this.mTenantId);
		p.setPackageId(this.mPackageId);
		p.setTenantName(this.mTenantName);
		p.setSource(this.mSource);
		p.setType(this.mType);
		p.setPackageDate(this.mPackageDate);
		p.setDaysOnHand(this.mDaysOnHand);
		p.setPriority(this.mPriority);
		p.setLocation(this.mLocation);
		p.setQuantity(this.mQuantity);
		p.setIsInbound(this.mIsInbound);
		p.setStatus(this.mStatus);
		p.setBarcode(this.mBarcode);
		p.setBarcodeTrackingURL(this.mBarcodeTrackingURL);
		p.setAuthorizedForPickup(this.mIsAuthorizedForPickup);
		p.setAuthorizedForPickupBy(this.mAuthorizedForPickupBy);
		p.setAuthorizedForPickupDate(this.mAuthorizedForPickupDate);
		p.setPickedUpBy(this.mPickedUpBy);
		return p;
	}
}
