package com.evremex.systems.rentcafe.resident.adcp.classes;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Serializable holder for one AutoPay setup: amounts, selected account, dates, fees and roommates.
 * equals uses instanceof, so it also accepts subclass instances.
 */
@SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
public class AutoPayPwio implements Serializable {
	/**
	 * Kept at 1L. Changing it makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private double                   mAverageMonthlyCharge         = 0.00;
	private String                   mSelectedAccountMasked        = "";
	private String                   mSelectedAccountUnmasked      = "";
	private String                   mSelectedAccountUnmaskedForDisplay = "";
	/**
	 * Null until a start date is set. clone and equals both accept null here and in mEndDate.
	 */
	private Calendar                 mStartDate                    = null;
	private Calendar                 mEndDate                      = null;
	private int                      mPayOnDay                     = 0;
	private double                   mPercentage                   = 0.00;
	private double                   mMaxAmount                    = 0.00;
	private boolean                  mIsByPercentageEnabled        = false;
	private double                   mConvenienceFeeAmount         = 0.00;
	private String                   mConvenienceFeeDescription    = "";
	private String                   mServiceFee                   = "";
	private String                   mServiceFeeInfo               = "";
	private boolean                  mIsPrimaryResSetupEnabled     = false;
	/**
	 * Starts empty rather than null, but setRoommates can store null, and equals handles that
	 * case.
	 */
	private ArrayList<Roommate>      mRoommates                    = new ArrayList<Roommate>();
	private boolean                  mHasSelectedLeaseStartDate    = false;
	private boolean                  mHasSelectedLeaseEndDate      = false;
	/**
	 * Has no default, so it stays null until setPaymentType is called. equals compares it with ==,
	 * which works for enum constants and for null.
	 */
	private Common.PaymentType		 mPaymentType;
	
	/**
	 * Default constructor
	 */
	public AutoPayPwio() { }

	/**
	 * Gets the average monthly charge.
	 * @return the average monthly charge
	 */
	public double getAverageMonthlyCharge() {
		return mAverageMonthlyCharge;
	}

	/**
	 * Sets the average monthly charge.
	 * @param averageMonthlyCharge the average monthly charge
	 */
	public void setAverageMonthlyCharge(final double averageMonthlyCharge) {
		mAverageMonthlyCharge = averageMonthlyCharge;
	}

	/**
	 * Gets the masked account selected for processing.
	 * @return the masked account #
	 */
	public String getSelectedAccountMasked() {
		return mSelectedAccountMasked;
	}

	/**
	 * Sets the masked account selected for processing.
	 * @param selectedAccountMasked the selected account.
	 */
	public void setSelectedAccountMasked(final String selectedAccountMasked) {
		mSelectedAccountMasked = selectedAccountMasked;
	}

	/**
	 * Gets the unmasked selected for processing.
	 * @return the unmasked selected account.
	 */
	public String getSelectedAccountUnmasked() {
		return mSelectedAccountUnmasked;
	}

	/**
	 * Sets the unmasked account selected for processing.
	 * @param selectedAccountUnmasked the unmasked account.
	 */
	public void setSelectedAccountUnmasked(final String selectedAccountUnmasked) {
		mSelectedAccountUnmasked = selectedAccountUnmasked;
	}
	/**
	 * Gets the unmasked selected account for display.
	 * @return the unmasked selected account for display.
	 */
	public String getSelectedAccountUnmaskedForDisplay() {
		return mSelectedAccountUnmaskedForDisplay;
	}

	/**
	 * Sets the unmasked selected account for display.
	 * @param selectedAccountUnmasked the unmasked selected account for display.
	 */
	public void setSelectedAccountUnmaskedForDisplay(final String selectedAccountUnmasked) {
		mSelectedAccountUnmaskedForDisplay = selectedAccountUnmasked;
	}

	/**
	 * Gets the selected charge start date.
	 * @return the selected date for the charge start date.
	 */
	public Calendar getStartDate() {
		return mStartDate;
	}

	/**
	 * Sets the start date selected for the charge.
	 * @param startDate the selected start date
	 */
	public void setStartDate(final Calendar startDate) {
		mStartDate = startDate;
	}

	/**
	 * Gets the selected charge end date.
	 * @return the selected charge end date.
	 */
	public Calendar getEndDate() {
		return mEndDate;
	}

	/**
	 * Sets the end date selected for the charge.
	 * @param endDate the selected end date.
	 */
	public void setEndDate(final Calendar endDate) {
		mEndDate = endDate;
	}

	/**
	 * Get the day chosen for the payment.
	 * @return the day where payment is due
	 */
	public int getPayOnDay() {
		return mPayOnDay;
	}

	/**
	 * Sets the day chosen for the payment.
	 * @param payOnDay the day payment is due
	 */
	public void setPayOnDay(final int payOnDay) {
		mPayOnDay = payOnDay;
	}

	/**
	 * Gets the percentage of the charges that will be paid.
	 * @return the percentage of the charges paid
	 */
	public double getPercentage() {
		return mPercentage;
	}

	/**
	 * Sets the percentage of the charges to be paid.
	 * @param percentage the percentage of the charges paid
	 */
	public void setPercentage(final double percentage) {
		mPercentage = percentage;
	}

	/**
	 * Gets the max amount that will be paid.
	 * @return the maximum amount that will be paid
	 */
	public double getMaxAmount() {
		return mMaxAmount;
	}

	/**
	 * Sets the max amount
	 * @param maxAmount maximum amount paid
	 */
	public void setMaxAmount(final double maxAmount) {
		mMaxAmount = maxAmount;
	}

	/**
	 * Gets the flag to determine whether this is using percentage method.
	 * @return the use percentage flag.
	 */
	public boolean isByPercentageEnabled() {
		return mIsByPercentageEnabled;
	}

	/**
	 * Sets the flag for using percentage method.
	 * @param useByPercentage the use percentage is enabled flag.
	 */
	public void setIsByPercentageEnabled(final boolean useByPercentage) {
		mIsByPercentageEnabled = useByPercentage;
	}

	/**
	 * Sets the convenience fee amount.
	 * @param convenienceAmt the convenience fee amount.
	 */
	public void setConvenienceFeeAmount(final double convenienceAmt) {
		mConvenienceFeeAmount = convenienceAmt;
	}

	/**
	 * Gets the convenience fee amount.
	 * @return the convenience fee amount.
	 */
	public double getConvenienceFeeAmount() {
		return mConvenienceFeeAmount;
	}

	/**
	 * Sets the convenience fee description.
	 * @param convenienceDesc the convenience fee description.
	 */
	public void setConvenienceFeeDescription(final String convenienceDesc) {
		mConvenienceFeeDescription = convenienceDesc;
	}

	/**
	 * Gets the convenience fee description.
	 * @return the convenience fee description.
	 */
	public String getConvenienceFeeDescription() {
		return mConvenienceFeeDescription;
	}

	/**
	 * Gets the service fee.
	 * @return the service fee.
	 */
	public String getServiceFee() {
		return mServiceFee;
	}

	/**
	 * Sets the service fee.
	 * @param serviceFee the service fee.
	 */
	public void setServiceFee(final String serviceFee) {
		mServiceFee = serviceFee;
	}

	/**
	 * Gets the service fee info.
	 * @return the service fee info.
	 */
	public String getServiceFeeInfo() {
		return mServiceFeeInfo;
	}

	/**
	 * Sets the service fee info.
	 * @param serviceFeeInfo the service fee info.
	 */
	public void setServiceFeeInfo(final String serviceFeeInfo) {
		mServiceFeeInfo = serviceFeeInfo;
	}

	/**
	 * Gets the primary resident setup enabled flag.
	 * @return the primary resident setup enabled flag.
	 */
	public boolean isPrimaryResSetupEnabled() {
		return mIsPrimaryResSetupEnabled;
	}

	/**
	 * Sets the primary resident setup enabled flag.
	 * @param primaryResSetupEnabled the primary resident setup enabled flag.
	 */
	public void setPrimaryResSetupEnabled(final boolean primaryResSetupEnabled) {
		mIsPrimaryResSetupEnabled = primaryResSetupEnabled;
	}

	/**
	 * Gets the list of roommates.
	 * @return the list of roommates.
	 */
	public ArrayList<Roommate> getRoommates() {
		return mRoommates;
	}

	/**
	 * Sets the list of roommates.
	 * @param roommates the list of roommates.
	 */
	public void setRoommates(final ArrayList<Roommate> roommates) {
		mRoommates = roommates;
	}

	/**
	 * Gets the flag for whether a start date has been selected for this AutoPAY.
	 * @return the flag for whether a start date has been selected for this AutoPAY.
	 */
	public boolean hasSelectedLeaseStartDate() {
		return mHasSelectedLeaseStartDate;
	}

	/**
	 * Sets the flag for whether a start date has been selected for this AutoPAY.
	 * @param hasSelectedLeaseStartDate the flag for whether a start date has been selected for this AutoPAY.
	 */
	public void setHasSelectedLeaseStartDate(final boolean hasSelectedLeaseStartDate) {
		mHasSelectedLeaseStartDate = hasSelectedLeaseStartDate;
	}

	/**
	 * Gets the flag for whether a end date has been selected for this AutoPAY.
	 * @return the flag for whether a end date has been selected for this AutoPAY.
	 */
	public boolean hasSelectedLeaseEndDate() {
		return mHasSelectedLeaseEndDate;
	}

	/**
	 * Sets the flag for whether a end date has been selected for this AutoPAY.
	 * @param hasSelectedLeaseEndDate the flag for whether a end date has been selected for this AutoPAY.
	 */
	public void setHasSelectedLeaseEndDate(final boolean hasSelectedLeaseEndDate) {
		mHasSelectedLeaseEndDate = hasSelectedLeaseEndDate;
	}

	public Common.PaymentType getPaymentType() {
		return mPaymentType;
	}

	public void setPaymentType(Common.PaymentType type) {
		mPaymentType = type;
	}

	/**
	 * Copies every field through its getter and setter. The Calendars and the roommate list are
	 * shared with the copy, not duplicated, so changing a date or adding a roommate on one object
	 * shows up on the other. A new field must be added here and in equals.
	 */
	@Override
	public AutoPayPwio clone() {
		AutoPayPwio newObject = new AutoPayPwio();
		newObject.setAverageMonthlyCharge(getAverageMonthlyCharge());
		newObject.setSelectedAccountMasked(getSelectedAccountMasked());
		newObject.setSelectedAccountUnmasked(getSelectedAccountUnmasked());
		newObject.setSelectedAccountUnmaskedForDisplay(getSelectedAccountUnmaskedForDisplay());
		newObject.setStartDate(getStartDate());
		newObject.setEndDate(getEndDate());
		newObject.setPayOnDay(getPayOnDay());
		newObject.setPercentage(getPercentage());
		newObject.setMaxAmount(getMaxAmount());
		newObject.setIsByPercentageEnabled(isByPercentageEnabled());
		newObject.setConvenienceFeeAmount(getConvenienceFeeAmount());
		newObject.setConvenienceFeeDescription(getConvenienceFeeDescription());
		newObject.setServiceFee(getServiceFee());
		newObject.setServiceFeeInfo(getServiceFeeInfo());
		newObject.setPrimaryResSetupEnabled(isPrimaryResSetupEnabled());
		newObject.setRoommates(getRoommates());
		newObject.setHasSelectedLeaseStartDate(hasSelectedLeaseStartDate());
		newObject.setHasSelectedLeaseEndDate(hasSelectedLeaseEndDate());
		newObject.setPaymentType(getPaymentType());
		return newObject;
	}

	/**
	 * Compares every field. Doubles are compared with ==, so 0.1 + 0.2 and 0.3 are unequal. A NaN
	 * never matches, except through the this == obj shortcut.
	 */
	@Override
	public boolean equals(final Object obj) {
		// Starts true so that comparing an object with itself returns true without checking any
		// field.
		boolean isEqual = true;
		if (this != obj) {
			if ((obj != null) && (obj instanceof AutoPayPwio)) {
				AutoPayPwio objToCompare = (AutoPayPwio) obj;
				// Primitive and enum fields are checked first, so the string, date and list
				// comparisons run only when these already match.
				isEqual = ((objToCompare.getAverageMonthlyCharge() == mAverageMonthlyCharge)
						&& (objToCompare.getPayOnDay() == mPayOnDay)
						&& (objToCompare.getPercentage() == mPercentage)
						&& (objToCompare.getMaxAmount() == mMaxAmount)
						&& (objToCompare.isByPercentageEnabled() == mIsByPercentageEnabled)
						&& (objToCompare.getConvenienceFeeAmount() == mConvenienceFeeAmount)
						&& (objToCompare.isPrimaryResSetupEnabled() == mIsPrimaryResSetupEnabled)
						&& (objToCompare.hasSelectedLeaseEndDate() == mHasSelectedLeaseEndDate)
						&& (objToCompare.hasSelectedLeaseStartDate() == mHasSelectedLeaseStartDate)
						&& (objToCompare.getPaymentType() == mPaymentType));
				if (isEqual) {
					// Null-safe string check: equal when both are null, or when the other value
					// equals ours. A null on only one side gives false.
					isEqual = ((objToCompare.getSelectedAccountMasked() == null
							&& mSelectedAccountMasked == null) || (objToCompare.getSelectedAccountMasked() != null
					&& objToCompare.getSelectedAccountMasked().equals(mSelectedAccountMasked)));
					if (isEqual) {
						isEqual = ((objToCompare.getSelectedAccountUnmasked() == null
								&& mSelectedAccountUnmasked == null) || (objToCompare.getSelectedAccountUnmasked() != null
								&& objToCompare.getSelectedAccountUnmasked().equals(mSelectedAccountUnmasked)));
					}
					if (isEqual) {
						isEqual = ((objToCompare.getSelectedAccountUnmaskedForDisplay() == null
								&& mSelectedAccountUnmaskedForDisplay == null) || (objToCompare.getSelectedAccountUnmaskedForDisplay() != null
								&& objToCompare.getSelectedAccountUnmaskedForDisplay().equals(mSelectedAccountUnmaskedForDisplay)));
					}
				}
				if (isEqual) {
					// Calendar.equals also compares time zone and calendar settings, so the same
					// instant in a different zone does not match.
					isEqual = ((objToCompare.getStartDate() == null
							&& mStartDate == null) || (objToCompare.getStartDate() != null
							&& objToCompare.getStartDate().equals(mStartDate)));
				}
				if (isEqual) {
					isEqual = ((objToCompare.getEndDate() == null
							&& mEndDate == null) || (objToCompare.getEndDate() != null
							&& objToCompare.getEndDate().equals(mEndDate)));
				}
				if (isEqual) {
					isEqual = ((objToCompare.getConvenienceFeeDescription() == null
							&& mConvenienceFeeDescription == null) || (objToCompare.getConvenienceFeeDescription() != null
							&& objToCompare.getConvenienceFeeDescription().equals(mConvenienceFeeDescription)));
				}
				if (isEqual) {
					isEqual = ((objToCompare.getServiceFee() == null
							&& mServiceFee == null) || (objToCompare.getServiceFee() != null
							&& objToCompare.getServiceFee().equals(mServiceFee)));
				}
				if (isEqual) {
					isEqual = ((objToCompare.getServiceFeeInfo() == null
							&& mServiceFeeInfo == null) || (objToCompare.getServiceFeeInfo() != null
							&& objToCompare.getServiceFeeInfo().equals(mServiceFeeInfo)));
				}
				if (isEqual) {
					// Only list sizes are compared here. The loop below compares the elements. Two
					// null lists count as equal.
					isEqual = ((objToCompare.getRoommates() == null
							&& mRoommates == null) || (objToCompare.getRoommates() != null && mRoommates != null
							&& objToCompare.getRoommates().size() == mRoommates.size()));
				}
				// Sizes already match, so indexing the other list by i stays in range. Order
				// matters: the same roommates in a different order are unequal.
				if (isEqual && mRoommates != null) {
					for (int i = 0; i < mRoommates.size(); i++) {
						Roommate roommate = mRoommates.get(i);
						Roommate roommateToCheck = objToCompare.getRoommates().get(i);
						// A null entry matches only a null entry at the same position.
						if (((roommate == null) && (roommateToCheck != null))
								|| ((roommate != null) && (roommateToCheck == null))) {
							isEqual = false;
							break;
						}
						if ((roommate != null) && (roommateToCheck != null)
								&& (!roommate.equals(roommateToCheck))) {
							isEqual = false;
							break;
						}
					}
				}
			} else {
				isEqual = false;
			}
		}
		return isEqual;
	}
}
