/*
 * Holds one fixed auto-pay charge: payment type, id, three forms of the selected account, start
 * and end dates, pay day, amounts, fee text and edit and lease-date flags. clone and equals are
 * built over the same seventeen fields, so a fresh copy compares equal to its source unless a
 * double field holds NaN. A caller can clone a charge, edit the copy, then compare it with the
 * source to see whether anything changed. Adding a field means updating both methods, or copies
 * silently lose it and comparisons ignore it.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.Serializable;
import java.util.Calendar;

public class AutoPayFixedCharge implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to ACH, so a charge never given a type still reports one, and equals compares this
     * reference with ==.
     */
    private Common.PaymentType mPaymentType = Common.PaymentType.ACH;
    private long mId = 0;
    private String mSelectedAccountMasked = "";
    private String mSelectedAccountUnmasked = "";
    private String mSelectedAccountUnmaskedForDisplay = "";
    /**
     * Null until set; equals treats two null dates as matching and a null against a set date as
     * different.
     */
    private Calendar mStartDate = null, mEndDate = null;
    /**
     * Starts at -1, so readers should not take it as a real day until setPayOnDay has run.
     */
    private int mPayOnDay = -1;
    /**
     * The two amounts are independent: nothing here derives the total from mAmount and
     * mConvenienceFeeAmount, so callers must set each.
     */
    private double mAmount = 0.0, mTotalPaymentAmount = 0.0;
    private boolean mCanBeEdited = false;
    private double mConvenienceFeeAmount = 0.0;
    private String mConvenienceFeeDescription = "";
    private String mServiceFee = "";
    private String mServiceFeeInfo = "";
    /**
     * Kept apart from mStartDate and mEndDate; setting a date does not change these flags and the
     * reverse is also true.
     */
    private boolean mHasSelectedLeaseStartDate = false, mHasSelectedLeaseEndDate = false;

    public Common.PaymentType getPaymentType() { return mPaymentType; }
    public void setPaymentType(final Common.PaymentType paymentType) { mPaymentType = paymentType; }

    public long getId() { return mId; }
    public void setId(final long id) { mId = id; }

    public String getSelectedAccountMasked() { return mSelectedAccountMasked; }
    public void setSelectedAccountMasked(final String selectedAccountMasked) { mSelectedAccountMasked = selectedAccountMasked; }

    public String getSelectedAccountUnmasked() { return mSelectedAccountUnmasked; }
    public void setSelectedAccountUnmasked(final String selectedAccountUnmasked) { mSelectedAccountUnmasked = selectedAccountUnmasked; }

    public String getSelectedAccountUnmaskedForDisplay() { return mSelectedAccountUnmaskedForDisplay; }
    public void setSelectedAccountUnmaskedForDisplay(final String selectedAccountUnmasked) { mSelectedAccountUnmaskedForDisplay = selectedAccountUnmasked; }

    public Calendar getStartDate() { return mStartDate; }
    public void setStartDate(final Calendar startDate) { mStartDate = startDate; }

    public Calendar getEndDate() { return mEndDate; }
    public void setEndDate(final Calendar endDate) { mEndDate = endDate; }

    public int getPayOnDay() { return mPayOnDay; }
    public void setPayOnDay(final int payOnDay) { mPayOnDay = payOnDay; }

    public double getAmount() { return mAmount; }
    public void setAmount(final double amount) { mAmount = amount; }

    public double getTotalPaymentAmount() { return mTotalPaymentAmount; }
    public void setTotalPaymentAmount(final double amount) { mTotalPaymentAmount = amount; }

    public boolean canBeEdited() { return mCanBeEdited; }
    public void setCanBeEdited(final boolean canBeEdited) { mCanBeEdited = canBeEdited; }

    public double getConvenienceFeeAmount() { return mConvenienceFeeAmount; }
    public void setConvenienceFeeAmount(final double amount) { mConvenienceFeeAmount = amount; }

    public String getConvenienceFeeDescription() { return mConvenienceFeeDescription; }
    public void setConvenienceFeeDescription(final String description) { mConvenienceFeeDescription = description; }

    public String getServiceFee() { return mServiceFee; }
    public void setServiceFee(final String serviceFee) { mServiceFee = serviceFee; }

    public String getServiceFeeInfo() { return mServiceFeeInfo; }
    public void setServiceFeeInfo(final String serviceFeeInfo) { mServiceFeeInfo = serviceFeeInfo; }

    public boolean hasSelectedLeaseStartDate() { return mHasSelectedLeaseStartDate; }
    public void setHasSelectedLeaseStartDate(boolean hasSelectedLeaseStartDate) { mHasSelectedLeaseStartDate = hasSelectedLeaseStartDate; }

    public boolean hasSelectedLeaseEndDate() { return mHasSelectedLeaseEndDate; }
    public void setHasSelectedLeaseEndDate(boolean hasSelectedLeaseEndDate) { mHasSelectedLeaseEndDate = hasSelectedLeaseEndDate; }

    /**
     * Builds the copy through the setters rather than Object.clone, so it needs no Cloneable and
     * throws nothing. Strings, numbers and flags come across by value or immutable reference.
     */
    public AutoPayFixedCharge clone() {
        AutoPayFixedCharge clonedCharge = new AutoPayFixedCharge();
        clonedCharge.setPaymentType(mPaymentType);
        clonedCharge.setId(mId);
        clonedCharge.setSelectedAccountMasked(mSelectedAccountMasked);
        clonedCharge.setSelectedAccountUnmasked(mSelectedAccountUnmasked);
        clonedCharge.setSelectedAccountUnmaskedForDisplay(mSelectedAccountUnmaskedForDisplay);
        // The Calendar objects are shared rather than copied, so calling set on the copy's start
        // or end date also moves the source's date, and the two still compare equal.
        clonedCharge.setStartDate(mStartDate);
        clonedCharge.setEndDate(mEndDate);
        clonedCharge.setPayOnDay(mPayOnDay);
        clonedCharge.setAmount(mAmount);
        clonedCharge.setTotalPaymentAmount(mTotalPaymentAmount);
        clonedCharge.setCanBeEdited(mCanBeEdited);
        clonedCharge.setConvenienceFeeAmount(mConvenienceFeeAmount);
        clonedCharge.setConvenienceFeeDescription(mConvenienceFeeDescription);
        clonedCharge.setServiceFee(mServiceFee);
        clonedCharge.setServiceFeeInfo(mServiceFeeInfo);
        clonedCharge.setHasSelectedLeaseStartDate(mHasSelectedLeaseStartDate);
        clonedCharge.setHasSelectedLeaseEndDate(mHasSelectedLeaseEndDate);

        return clonedCharge;
    }

    /**
     * Two charges match when all seventeen fields match. Primitive and reference-type fields are
     * tested first, then each String and Calendar is tested null-safely.
     */
    @Override
    public boolean equals(final Object compareTo) {
        // A charge always equals itself, and this check skips the field walk for that case.
        if (this == compareTo) {
            return true;
        } else if (compareTo instanceof AutoPayFixedCharge) {
            // Each object test below holds when both sides are null or when the other side's value
            // is non-null and equals this one's. So "" against null is a mismatch, while null
            // against null is a match.
            AutoPayFixedCharge compareToCharge = (AutoPayFixedCharge)compareTo;
            // Doubles are compared with ==, so a stored 0.1 + 0.2 does not match 0.3, NaN never
            // matches even a copy of itself, and 0.0 matches -0.0. Calendar.equals compares the
            // time value and the calendar settings, so the same instant in two time zones is a
            // mismatch.
            return (compareToCharge.getPaymentType() == mPaymentType &&
                    compareToCharge.getId() == mId &&
                    compareToCharge.getPayOnDay() == mPayOnDay &&
                    compareToCharge.getAmount() == mAmount &&
                    compareToCharge.getTotalPaymentAmount() == mTotalPaymentAmount &&
                    compareToCharge.canBeEdited() == mCanBeEdited &&
                    compareToCharge.getConvenienceFeeAmount() == mConvenienceFeeAmount &&
                    compareToCharge.hasSelectedLeaseStartDate() == mHasSelectedLeaseStartDate &&
                    compareToCharge.hasSelectedLeaseEndDate() == mHasSelectedLeaseEndDate &&
                    (compareToCharge.getSelectedAccountMasked() == null && mSelectedAccountMasked == null || compareToCharge.getSelectedAccountMasked() != null && compareToCharge.getSelectedAccountMasked().equals(mSelectedAccountMasked)) &&
                    (compareToCharge.getSelectedAccountUnmasked() == null && mSelectedAccountUnmasked == null || compareToCharge.getSelectedAccountUnmasked() != null && compareToCharge.getSelectedAccountUnmasked().equals(mSelectedAccountUnmasked)) &&
                    (compareToCharge.getSelectedAccountUnmaskedForDisplay() == null && mSelectedAccountUnmaskedForDisplay == null || compareToCharge.getSelectedAccountUnmaskedForDisplay() != null && compareToCharge.getSelectedAccountUnmaskedForDisplay().equals(mSelectedAccountUnmaskedForDisplay)) &&
                    (compareToCharge.getStartDate() == null && mStartDate == null || compareToCharge.getStartDate() != null && compareToCharge.getStartDate().equals(mStartDate)) &&
                    (compareToCharge.getEndDate() == null && mEndDate == null || compareToCharge.getEndDate() != null && compareToCharge.getEndDate().equals(mEndDate)) &&
                    (compareToCharge.getConvenienceFeeDescription() == null && mConvenienceFeeDescription == null || compareToCharge.getConvenienceFeeDescription() != null && compareToCharge.getConvenienceFeeDescription().equals(mConvenienceFeeDescription)) &&
                    (compareToCharge.getServiceFee() == null && mServiceFee == null || compareToCharge.getServiceFee() != null && compareToCharge.getServiceFee().equals(mServiceFee)) &&
                    (compareToCharge.getServiceFeeInfo() == null && mServiceFeeInfo == null || compareToCharge.getServiceFeeInfo() != null && compareToCharge.getServiceFeeInfo().equals(mServiceFeeInfo)));
        } else {
            // Reached for null and for any other type, because instanceof is false for both.
            return false;
        }
    }
}
