/*
 * Holds one auto-payment setup for a variable charge as a mutable, serializable bean whose setters
 * store what they are given without checks. The setup covers the charge and payment ids, the
 * chosen account in three forms, a date range with lease-date selection flags, the pay-on day, the
 * percentage and caps, edit flags and convenience-fee details. Callers read and write it through
 * paired getters and setters. clone copies every field into a new instance through those
 * accessors, and equals compares the same set of fields.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.Serializable;
import java.util.Calendar;

@SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
public class AutoPayVariableCharge implements Serializable {
	/**
	 * Fixed so that serialized instances can still be read after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * A new charge defaults to ACH, and equals compares this enum with ==, so a null type only
	 * matches another null.
	 */
	private Common.PaymentType mPaymentType = Common.PaymentType.ACH;
	private long mChargeId = 0L;
	private String mDescription = "";
	private String mSelectedAccountMasked = "";
	private String mSelectedAccountUnmasked = "";
	private String mSelectedAccountUnmaskedForDisplay = "";
	private Calendar mStartDate = null;
	private Calendar mEndDate = null;
	/**
	 * Starts at -1 rather than 0, so a fresh charge and one whose day was explicitly set to 0
	 * compare unequal in equals.
	 */
	private int mPayOnDay = -1;
	/**
	 * Stored as a whole number, unlike the double amounts, so equals compares it exactly with no
	 * rounding concerns.
	 */
	private int mPercentage = 0;
	private double mMaxAmount = 0.00;
	private double mTotalPaymentAmount = 0.00;
	private boolean mCanBeEdited = false;
	private boolean mWasEdited = false;
	private double mConvenienceFeeAmount = 0.00;
	private String mConvenienceFeeInfo = "";
	private String mConvenienceFeeDescription = "";
	private boolean mHasSelectedLeaseStartDate = false;
	private boolean mHasSelectedLeaseEndDate = false;
	/**
	 * Defaults to 0 like the charge id, and equals compares both, so two charges differing only in
	 * payment id are unequal.
	 */
	private long mPaymentId = 0L;

	public AutoPayVariableCharge() { }

	public Common.PaymentType getPaymentType() {
		return mPaymentType;
	}

	public void setPaymentType(Common.PaymentType paymentType) {
		mPaymentType = paymentType;
	}

	public long getChargeId() {
		return mChargeId;
	}

	public void setChargeId(final long chargeId) {
		mChargeId = chargeId;
	}

	public long getPaymentId() {
		return mPaymentId;
	}

	public void setPaymentId(final long paymentId) {
		mPaymentId = paymentId;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(final String description) {
		mDescription = description;
	}

	public String getSelectedAccountMasked() {
		return mSelectedAccountMasked;
	}

	public void setSelectedAccountMasked(final String selectedAccountMasked) {
		mSelectedAccountMasked = selectedAccountMasked;
	}

	public String getSelectedAccountUnmasked() {
		return mSelectedAccountUnmasked;
	}

	public void setSelectedAccountUnmasked(final String selectedAccountUnmasked) {
		mSelectedAccountUnmasked = selectedAccountUnmasked;
	}

	public String getSelectedAccountUnmaskedForDisplay() {
		return mSelectedAccountUnmaskedForDisplay;
	}

	public void setSelectedAccountUnmaskedForDisplay(final String accountUnmaskedForDisplay) {
		this.mSelectedAccountUnmaskedForDisplay = accountUnmaskedForDisplay;
	}

	public Calendar getStartDate() {
		return mStartDate;
	}

	public void setStartDate(final Calendar startDate) {
		mStartDate = startDate;
	}

	public Calendar getEndDate() {
		return mEndDate;
	}

	public void setEndDate(final Calendar endDate) {
		mEndDate = endDate;
	}

	public int getPayOnDay() {
		return mPayOnDay;
	}

	public void setPayOnDay(final int payOnDay) {
		mPayOnDay = payOnDay;
	}

	public int getPercentage() {
		return mPercentage;
	}

	public void setPercentage(final int percentage) {
		mPercentage = percentage;
	}

	public double getMaxAmount() {
		return mMaxAmount;
	}

	public void setMaxAmount(final double maxAmount) {
		mMaxAmount = maxAmount;
	}

	public double getTotalPaymentAmount() {
		return mTotalPaymentAmount;
	}

	public void setTotalPaymentAmount(double totalPaymentAmount) {
		this.mTotalPaymentAmount = totalPaymentAmount;
	}

	public boolean canBeEdited() {
		return mCanBeEdited;
	}

	public void setCanBeEdited(final boolean canBeEdited) {
		mCanBeEdited = canBeEdited;
	}

	public boolean wasEdited() {
		return mWasEdited;
	}

	public void setWasEdited(final boolean wasBeEdited) {
		mWasEdited = wasBeEdited;
	}

	public double getConvenienceFeeAmount() {
		return mConvenienceFeeAmount;
	}

	public void setConvenienceFeeAmount(final double convenienceFeeAmount) {
		this.mConvenienceFeeAmount = convenienceFeeAmount;
	}

	public String getConvenienceFeeInfo() {
		return mConvenienceFeeInfo;
	}

	public void setConvenienceFeeInfo(final String convenienceFeeInfo) {
		this.mConvenienceFeeInfo = convenienceFeeInfo;
	}

	public String getConvenienceFeeDescription() {
		return mConvenienceFeeDescription;
	}

	public void setConvenienceFeeDescription(final String convenienceFeeDescription) {
		this.mConvenienceFeeDescription = convenienceFeeDescription;
	}

	public boolean hasSelectedLeaseStartDate() {
		return mHasSelectedLeaseStartDate;
	}

	public void setHasSelectedLeaseStartDate(final boolean hasSelectedLeaseStartDate) {
		this.mHasSelectedLeaseStartDate = hasSelectedLeaseStartDate;
	}

	public boolean hasSelectedLeaseEndDate() {
		return mHasSelectedLeaseEndDate;
	}

	public void setHasSelectedLeaseEndDate(final boolean hasSelectedLeaseEndDate) {
		this.mHasSelectedLeaseEndDate = hasSelectedLeaseEndDate;
	}

	@Override
	public AutoPayVariableCharge clone() {
		// Builds the copy with the no-argument constructor and setters rather than super.clone, so
		// no CloneNotSupportedException can arise even though Cloneable is not implemented. The
		// Calendar references are assigned, not duplicated, so changing a date object on the copy
		// also changes it on the original. All twenty fields are copied, which makes a fresh clone
		// equal to its source unless an amount holds NaN.
		AutoPayVariableCharge newObject = new AutoPayVariableCharge();
		newObject.setPaymentType(getPaymentType());
		newObject.setChargeId(getChargeId());
		newObject.setPaymentId(getPaymentId());
		newObject.setDescription(getDescription());
		newObject.setSelectedAccountMasked(getSelectedAccountMasked());
		newObject.setSelectedAccountUnmasked(getSelectedAccountUnmasked());
		newObject.setSelectedAccountUnmaskedForDisplay(getSelectedAccountUnmaskedForDisplay());
		newObject.setStartDate(getStartDate());
		newObject.setEndDate(getEndDate());
		newObject.setPayOnDay(getPayOnDay());
		newObject.setPercentage(getPercentage());
		newObject.setMaxAmount(getMaxAmount());
		newObject.setTotalPaymentAmount(getTotalPaymentAmount());
		newObject.setCanBeEdited(canBeEdited());
		newObject.setWasEdited(wasEdited());
		newObject.setConvenienceFeeAmount(getConvenienceFeeAmount());
		newObject.setConvenienceFeeInfo(getConvenienceFeeInfo());
		newObject.setConvenienceFeeDescription(getConvenienceFeeDescription());
		newObject.setHasSelectedLeaseStartDate(hasSelectedLeaseStartDate());
		newObject.setHasSelectedLeaseEndDate(hasSelectedLeaseEndDate());
		return newObject;
	}

	@Override
	public boolean equals(final Object obj) {
		// Starting at true means a comparison with the same reference returns true at once without
		// checking any field.
		boolean isEqual = true;
		if (this != obj) {
			// A null argument or a non-matching type falls through to the else branch; subclass
			// instances pass the instanceof test.
			if ((obj != null) && (obj instanceof AutoPayVariableCharge)) {
				AutoPayVariableCharge chargeToCompare = (AutoPayVariableCharge) obj;
				// Primitive fields are compared with ==, so doubles must match exactly. For
				// example, a max amount computed as 0.1 + 0.2 does not equal one set to 0.3, and a
				// NaN amount makes even a clone compare unequal to its source.
				isEqual = ((chargeToCompare.getPaymentType() == mPaymentType)
						&& (chargeToCompare.getChargeId() == mChargeId)
						&& (chargeToCompare.getPaymentId() == mPaymentId)
						&& (chargeToCompare.getPayOnDay() == mPayOnDay)
						&& (chargeToCompare.getPercentage() == mPercentage)
						&& (chargeToCompare.getMaxAmount() == mMaxAmount)
						&& (chargeToCompare.getTotalPaymentAmount() == mTotalPaymentAmount)
						&& (chargeToCompare.canBeEdited() == mCanBeEdited)
						&& (chargeToCompare.wasEdited() == mWasEdited)
						&& (chargeToCompare.hasSelectedLeaseStartDate() == mHasSelectedLeaseStartDate)
						&& (chargeToCompare.hasSelectedLeaseEndDate() == mHasSelectedLeaseEndDate)
						&& (chargeToCompare.getConvenienceFeeAmount() == mConvenienceFeeAmount));
				// Reference fields are checked only after all primitives matched. Each check
				// passes when both values are null, or when the other object's value is non-null
				// and equals this one's. If the other is non-null and this one is null,
				// String.equals(null) yields false.
				if (isEqual) {
					isEqual = ((chargeToCompare.getDescription() == null
							&& mDescription == null) || (chargeToCompare.getDescription() != null
							&& chargeToCompare.getDescription().equals(mDescription)));
					if (isEqual) {
						isEqual = ((chargeToCompare.getSelectedAccountMasked() == null
								&& mSelectedAccountMasked == null) || (chargeToCompare.getSelectedAccountMasked() != null
								&& chargeToCompare.getSelectedAccountMasked().equals(mSelectedAccountMasked)));
					}
					if (isEqual) {
						isEqual = ((chargeToCompare.getSelectedAccountUnmasked() == null
								&& mSelectedAccountUnmasked == null) || (chargeToCompare.getSelectedAccountUnmasked() != null
								&& chargeToCompare.getSelectedAccountUnmasked().equals(mSelectedAccountUnmasked)));
					}
					if (isEqual) {
						isEqual = ((chargeToCompare.getSelectedAccountUnmaskedForDisplay() == null
								&& mSelectedAccountUnmaskedForDisplay == null) || (chargeToCompare.getSelectedAccountUnmaskedForDisplay() != null
								&& chargeToCompare.getSelectedAccountUnmaskedForDisplay().equals(mSelectedAccountUnmaskedForDisplay)));
					}
					if (isEqual) {
						// Calendar.equals also compares calendar parameters such as the time zone,
						// so two dates for the same instant in different zones are unequal.
						isEqual = ((chargeToCompare.getStartDate() == null
								&& mStartDate == null) || (chargeToCompare.getStartDate() != null
								&& chargeToCompare.getStartDate().equals(mStartDate)));
					}
					if (isEqual) {
						isEqual = ((chargeToCompare.getEndDate() == null
								&& mEndDate == null) || (chargeToCompare.getEndDate() != null
								&& chargeToCompare.getEndDate().equals(mEndDate)));
					}
					if (isEqual) {
						isEqual = ((chargeToCompare.getConvenienceFeeDescription() == null
								&& mConvenienceFeeDescription == null) || (chargeToCompare.getConvenienceFeeDescription() != null
								&& chargeToCompare.getConvenienceFeeDescription().equals(mConvenienceFeeDescription)));
					}
					// This is the last check, so its outcome becomes the result whenever all
					// earlier comparisons passed.
					if (isEqual) {
						isEqual = ((chargeToCompare.getConvenienceFeeInfo() == null
								&& mConvenienceFeeInfo == null) || (chargeToCompare.getConvenienceFeeInfo() != null
								&& chargeToCompare.getConvenienceFeeInfo().equals(mConvenienceFeeInfo)));
					}
				}
			} else {
				// Reached for null or a different type; the identical-reference case never gets
				// here because the outer test skips it.
				isEqual = false;
			}
		}
		return isEqual;
	}
}
