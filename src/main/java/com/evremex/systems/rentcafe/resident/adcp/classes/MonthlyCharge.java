/*
 * Records one monthly charge for a resident: its identity and description, the covered date range,
 * a set of amounts, the ePay entries attached to it, and the amounts a payer has chosen for each
 * payment path. It is a mutable holder only, so each amount keeps whatever its setter last
 * received and none is recalculated from another.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.util.ArrayList;
import java.util.Calendar;

public class MonthlyCharge
{
	private String mMonthlyChargeId = "";
	private String mResidentName = "";
	private String mDescription = "";
	private String mChargeCode = "";
	private boolean mIsAch = false;
	private boolean mIsCreditCard = false;
	/**
	 * Both dates stay null until set, so callers formatting the range must check for null first.
	 */
	private Calendar mFromDate = null;
	private Calendar mToDate = null;
	/**
	 * These totals are independent: setting the paid amount does not change the remaining amount.
	 * A caller must update each one, for example with a total of 1000 and 400 paid, the remaining
	 * amount must be set to 600 explicitly.
	 */
	private double mTotalAmount = 0;
	private double mTaxRate = 0;
	private double mPaidAmount = 0;
	private double mRemainingAmount = 0;
	private double mCanPayAmount = 0;
	private double mEPayByRoommate = 0;
	private double mEPayByUser = 0;

	/**
	 * Final and created empty, so the list object itself is never replaced. Entries arrive only
	 * through addEPay or through changes to the list returned by getEPays, and nothing here clears
	 * it.
	 */
	private final ArrayList<EPay> mEPays = new ArrayList<>();

	/**
	 * Starts as an empty string rather than null, so a caller can test for no selection with
	 * isEmpty without a null check.
	 */
	private String mPaySelected = "";
	/**
	 * The four payment split amounts start at 0 and are stored independently. Nothing here checks
	 * that their sum stays within the can-pay or remaining amount.
	 */
	private double mPayAmountCc = 0;
	private double mPayAmountAch = 0;
	private double mPayAmountCcRoommate = 0;
	private double mPayAmountAchRoommate = 0;

	public String getMonthlyChargeId()
	{
		return mMonthlyChargeId;
	}

	public void setMonthlyChargeId(final String monthlyChargeId)
	{
		mMonthlyChargeId = monthlyChargeId;
	}

	public String getResidentName()
	{
		return mResidentName;
	}

	public void setResidentName(final String residentName)
	{
		mResidentName = residentName;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public void setDescription(final String description)
	{
		mDescription = description;
	}

	public String getChargeCode()
	{
		return mChargeCode;
	}

	public void setChargeCode(final String chargeCode)
	{
		mChargeCode = chargeCode;
	}

	public boolean isAch()
	{
		return mIsAch;
	}

	public void setAch(final boolean isAch)
	{
		mIsAch = isAch;
	}

	public boolean isCreditCard()
	{
		return mIsCreditCard;
	}

	public void setCreditCard(final boolean isCreditCard)
	{
		mIsCreditCard = isCreditCard;
	}

	public Calendar getFromDate()
	{
		return mFromDate;
	}

	public void setFromDate(final Calendar fromDate)
	{
		mFromDate = fromDate;
	}

	public Calendar getToDate()
	{
		return mToDate;
	}

	public void setToDate(final Calendar toDate)
	{
		mToDate = toDate;
	}

	public double getTotalAmount()
	{
		return mTotalAmount;
	}

	public void setTotalAmount(final double totalAmount)
	{
		mTotalAmount = totalAmount;
	}

	public double getTaxRate()
	{
		return mTaxRate;
	}

	public void setTaxRate(final double taxRate)
	{
		mTaxRate = taxRate;
	}

	public double getPaidAmount()
	{
		return mPaidAmount;
	}

	public void setPaidAmount(final double paidAmount)
	{
		mPaidAmount = paidAmount;
	}

	public double getRemainingAmount()
	{
		return mRemainingAmount;
	}

	public void setRemainingAmount(final double remainingAmount)
	{
		mRemainingAmount = remainingAmount;
	}

	public double getCanPayAmount()
	{
		return mCanPayAmount;
	}

	public void setCanPayAmount(final double canPayAmount)
	{
		mCanPayAmount = canPayAmount;
	}

	public double getEPayByRoommate()
	{
		return mEPayByRoommate;
	}

	public void setEPayByRoommate(final double ePayByRoommate)
	{
		mEPayByRoommate = ePayByRoommate;
	}

	public double getEPayByUser()
	{
		return mEPayByUser;
	}

	public void setEPayByUser(final double ePayByUser)
	{
		mEPayByUser = ePayByUser;
	}

	/**
	 * Returns the live list rather than a copy, so changes a caller makes to it are seen by this
	 * charge.
	 */
	public ArrayList<EPay> getEPays()
	{
		return mEPays;
	}

	public void addEPay(final EPay ePay)
	{
		mEPays.add(ePay);
	}

	public String getPaySelected()
	{
		return mPaySelected;
	}

	public void setPaySelected(final String paySelected)
	{
		mPaySelected = paySelected;
	}

	public double getPayAmountCc()
	{
		return mPayAmountCc;
	}

	public void setPayAmountCc(final double payAmountCc)
	{
		mPayAmountCc = payAmountCc;
	}

	public double getPayAmountAch()
	{
		return mPayAmountAch;
	}

	public void setPayAmountAch(final double payAmountAch)
	{
		mPayAmountAch = payAmountAch;
	}

	public double getPayAmountCcRoommate()
	{
		return mPayAmountCcRoommate;
	}

	public void setPayAmountCcRoommate(final double payAmountCcRoommate)
	{
		mPayAmountCcRoommate = payAmountCcRoommate;
	}

	public double getPayAmountAchRoommate()
	{
		return mPayAmountAchRoommate;
	}

	public void setPayAmountAchRoommate(final double payAmountAchRoommate)
	{
		mPayAmountAchRoommate = payAmountAchRoommate;
	}
}
