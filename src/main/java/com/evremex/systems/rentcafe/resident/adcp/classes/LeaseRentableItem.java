/*
 * Holds one rentable item offered with a lease as a serializable value object. It stores an ID,
 * code, description, available date, reserved tenant ID, original and discounted prices, and a
 * selected flag. clone() returns a new instance with the same field values and shares the
 * available-date Calendar with the source.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.Calendar;

public class LeaseRentableItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private long mItemId = 0;
    private String mCode = "";
    private String mItemDescription = "";
    /**
     * Null until set, so readers must check it before use.
     */
    private Calendar mAvailableDate = null;
    private long mTenantReservedId = 0;
    private double mItemPriceOriginal = 0;
    /**
     * Stored separately from the original price; nothing here derives one from the other or checks
     * that the discounted price is the lower one.
     */
    private double mItemPriceDiscounted = 0;
    private boolean mIsSelected = false;

    public long getItemId() { return mItemId; }
    public void setItemId(long itemId) { mItemId = itemId; }

    public String getCode() { return mCode; }
    public void setCode(String code) { mCode = code; }

    public String getItemDescription() { return mItemDescription; }
    public void setItemDescription(String itemDescription) { mItemDescription = itemDescription; }

    public Calendar getAvailableDate() { return mAvailableDate; }
    public void setAvailableDate(Calendar availableDate) { mAvailableDate = availableDate; }

    public long getTenantReservedId() { return mTenantReservedId; }
    public void setTenantReservedId(long tenantReservedId) { mTenantReservedId = tenantReservedId; }

    public double getItemPriceOriginal() { return mItemPriceOriginal; }
    public void setItemPriceOriginal(double itemPriceOriginal) { mItemPriceOriginal = itemPriceOriginal; }

    public double getItemPriceDiscounted() { return mItemPriceDiscounted; }
    public void setItemPriceDiscounted(double itemPriceDiscounted) { mItemPriceDiscounted = itemPriceDiscounted; }

    public boolean isSelected() { return mIsSelected; }
    public void setSelected(boolean selected) { mIsSelected = selected; }


    /**
     * The available date is the same Calendar object in both, so changing the clone's date in
     * place changes the source's date too. The selected flag is copied as well, so the clone
     * starts with the source's selection.
     */
    public LeaseRentableItem clone()  {
        LeaseRentableItem clone = new LeaseRentableItem();

        clone.setItemId(mItemId);
        clone.setCode(mCode);
        clone.setItemDescription(mItemDescription);
        clone.setAvailableDate(mAvailableDate);
        clone.setTenantReservedId(mTenantReservedId);
        clone.setItemPriceOriginal(mItemPriceOriginal);
        clone.setItemPriceDiscounted(mItemPriceDiscounted);
        clone.setSelected(mIsSelected);

        return clone;
    }
}
