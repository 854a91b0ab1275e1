/*
 * Describes one lease charge as a serializable value object. It holds an amount, several related
 * IDs, a numeric type, a description, rentable item details, a code, a date range and notes. Every
 * field has a non-null default except the two Calendar dates, which start as null. clone() returns
 * a new instance with the same values, but it shares the date objects with the source instead of
 * copying them.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.Calendar;

public class LeaseCharge implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Held as a double, so amounts carry binary floating-point rounding; for example, 0.1 plus 0.2
     * gives 0.30000000000000004.
     */
    private double mAmount = 0;
    private long mChargeId = 0;
    private long mCamRulePropId = 0;
    private long mTermId = 0;
    private long mSpecialId = 0;
    /**
     * Defaults to 0; this class gives no meaning to particular values.
     */
    private int mType = 0;
    private String mChargeDescription = "";
    private long mRentableItemId = 0;
    private String mRentableItem = "";
    private String mRentableItemType = "";
    private String mCode = "";
    /**
     * Both dates start null and may stay null, so code reading them must check before use.
     */
    private Calendar mFromDate = null;
    private Calendar mToDate = null;
    private String mNotes = "";
    private long mNewCamRuleId = 0;
    private long mChargeCode = 0;

    public double getAmount() { return mAmount; }
    public void setAmount(double amount) { mAmount = amount; }

    public long getChargeId() { return mChargeId; }
    public void setChargeId(long chargeId) { mChargeId = chargeId; }

    public long getCamRulePropId() { return mCamRulePropId; }
    public void setCamRulePropId(long camRulePropId) { mCamRulePropId = camRulePropId; }

    public long getTermId() { return mTermId; }
    public void setTermId(long termId) { mTermId = termId; }

    public long getSpecialId() { return mSpecialId; }
    public void setSpecialId(long specialId) { mSpecialId = specialId; }

    public int getType() { return mType; }
    public void setType(int type) { mType = type; }

    public String getChargeDescription() { return mChargeDescription; }
    public void setChargeDescription(String chargeDescription) { mChargeDescription = chargeDescription; }

    public long getRentableItemId() { return mRentableItemId; }
    public void setRentableItemId(long rentableItemId) { mRentableItemId = rentableItemId; }

    public String getRentableItem() { return mRentableItem; }
    public void setRentableItem(String rentableItem) { mRentableItem = rentableItem; }

    public String getRentableItemType() { return mRentableItemType; }
    public void setRentableItemType(String rentableItemType) { mRentableItemType = rentableItemType; }

    public String getCode() { return mCode; }
    public void setCode(String code) { mCode = code; }

    public Calendar getFromDate() { return mFromDate; }
    public void setFromDate(Calendar fromDate) { mFromDate = fromDate; }

    public Calendar getToDate() { return mToDate; }
    public void setToDate(Calendar toDate) { mToDate = toDate; }

    public String getNotes() { return mNotes; }
    public void setNotes(String notes) { mNotes = notes; }

    public long getNewCamRuleId() { return mNewCamRuleId; }
    public void setNewCamRuleId(long newCamRuleId) { mNewCamRuleId = newCamRuleId; }

    public long getChargeCode() { return mChargeCode; }
    public void setChargeCode(long chargeCode) { mChargeCode = chargeCode; }

    /**
     * Numbers are copied by value and strings cannot change, but fromDate and toDate pass the same
     * Calendar objects. Calling set or add on the clone's date therefore also changes the source's
     * date.
     */
    public LeaseCharge clone()  {
        LeaseCharge clone = new LeaseCharge();

        clone.setAmount(mAmount);
        clone.setChargeId(mChargeId);
        clone.setCamRulePropId(mCamRulePropId);
        clone.setTermId(mTermId);
        clone.setSpecialId(mSpecialId);
        clone.setType(mType);
        clone.setChargeDescription(mChargeDescription);
        clone.setRentableItemId(mRentableItemId);
        clone.setRentableItem(mRentableItem);
        clone.setRentableItemType(mRentableItemType);
        clone.setCode(mCode);
        clone.setFromDate(mFromDate);
        clone.setToDate(mToDate);
        clone.setNotes(mNotes);
        clone.setNewCamRuleId(mNewCamRuleId);
        clone.setChargeCode(mChargeCode);

        return clone;
    }
}
