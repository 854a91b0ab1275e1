/*
 * Holds one serializable rentable type on a lease: ids, a description, a service-charge flag, unit
 * prices before and after discount, a chosen quantity with its two totals, a tier and a list of
 * LeaseRentableItem entries. The setters only store values and never validate or recalculate, so
 * related fields stay consistent only if callers keep them so. clone builds a separate copy and
 * clones each item in turn.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class LeaseRentableType implements Serializable
{
	/**
	 * Fixed serialization version; changing it makes already serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private long mTypeId = 0;
	private String mTypeDescription = "";
	private long mChargeCodeId = 0;
	private boolean mIsServiceCharge = false;
	private double mPriceOriginal = 0;
	private double mPriceDiscounted = 0;
	private int mSelectedQuantity = 0;
	/**
	 * Stored, not derived: quantity 2 at 50.0 yields 100.0 here only if a caller sets it.
	 */
	private double mSelectedQuantityPriceOriginal = 0;
	private double mSelectedQuantityPriceDiscounted = 0;
	private long mTier = 0;
	/**
	 * Starts empty rather than null, so clone's loop works on a fresh instance; after
	 * setItems(null), clone throws NullPointerException.
	 */
	private ArrayList<LeaseRentableItem> mItems = new ArrayList<LeaseRentableItem>();

	public long getTypeId()
	{
		return mTypeId;
	}

	public void setTypeId(long typeId)
	{
		mTypeId = typeId;
	}

	public String getTypeDescription()
	{
		return mTypeDescription;
	}

	public void setTypeDescription(String typeDescription)
	{
		mTypeDescription = typeDescription;
	}

	public long getChargeCodeId()
	{
		return mChargeCodeId;
	}

	public void setChargeCodeId(long chargeCodeId)
	{
		mChargeCodeId = chargeCodeId;
	}

	public boolean isServiceCharge()
	{
		return mIsServiceCharge;
	}

	public void setServiceCharge(boolean serviceCharge)
	{
		mIsServiceCharge = serviceCharge;
	}

	public double getPriceOriginal()
	{
		return mPriceOriginal;
	}

	public void setPriceOriginal(double priceOriginal)
	{
		mPriceOriginal = priceOriginal;
	}

	public double getPriceDiscounted()
	{
		return mPriceDiscounted;
	}

	public void setPriceDiscounted(double priceDiscounted)
	{
		mPriceDiscounted = priceDiscounted;
	}

	public int getSelectedQuantity()
	{
		return mSelectedQuantity;
	}

	public void setSelectedQuantity(int selectedQuantity)
	{
		this.mSelectedQuantity = selectedQuantity;
	}

	public double getSelectedQuantityPriceOriginal()
	{
		return mSelectedQuantityPriceOriginal;
	}

	public void setSelectedQuantityPriceOriginal(double selectedQuantityPriceOriginal)
	{
		mSelectedQuantityPriceOriginal = selectedQuantityPriceOriginal;
	}

	public double getSelectedQuantityPriceDiscounted()
	{
		return mSelectedQuantityPriceDiscounted;
	}

	public void setSelectedQuantityPriceDiscounted(double selectedQuantityPriceDiscounted)
	{
		this.mSelectedQuantityPriceDiscounted = selectedQuantityPriceDiscounted;
	}

	public long getTier()
	{
		return mTier;
	}

	public void setTier(long tier)
	{
		mTier = tier;
	}

	/**
	 * Returns the live list, so edits through it change this object.
	 */
	public ArrayList<LeaseRentableItem> getItems()
	{
		return mItems;
	}

	/**
	 * Keeps the given list itself without copying it.
	 */
	public void setItems(ArrayList<LeaseRentableItem> items)
	{
		mItems = items;
	}

	public LeaseRentableType clone()
	{
		LeaseRentableType lrt = new LeaseRentableType();
		lrt.setTypeId(this.mTypeId);
		lrt.setTypeDescription(this.mTypeDescription);
		lrt.setChargeCodeId(this.mChargeCodeId);
		lrt.setServiceCharge(this.mIsServiceCharge);
		lrt.setPriceOriginal(this.mPriceOriginal);
		lrt.setPriceDiscounted(this.mPriceDiscounted);
		lrt.setSelectedQuantity(this.mSelectedQuantity);
		lrt.setSelectedQuantityPriceOriginal(this.mSelectedQuantityPriceOriginal);
		lrt.setSelectedQuantityPriceDiscounted(this.mSelectedQuantityPriceDiscounted);
		lrt.setTier(this.mTier);
		// Items are cloned one by one so edits to the copy's list or entries leave the original
		// untouched.
		ArrayList<LeaseRentableItem> items = new ArrayList<LeaseRentableItem>();
		for (LeaseRentableItem item : this.mItems) {
			items.add(item.clone());
		}
		lrt.setItems(items);
		return lrt;
	}
}
