/*
 * Carries one outstanding charge as serializable data, with the original, paid and unpaid amounts
 * plus the user's choice of whether to pay it and how much. Every field is set on its own, so
 * nothing keeps unpaid equal to total minus paid or caps the amount to pay. Callers own those
 * rules.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.Calendar;

public class UnpaidCharge implements Serializable {

	private static final long serialVersionUID = 1L;

	private long mChargeId = 0;
	/**
	 * Stays null until set, so readers of getDate must handle a missing date.
	 */
	private Calendar mDate = null;
	private String mNotes = "";
	private double mTotalAmount = 0.0;
	private double mPaidAmount = 0.0;
	private double mUnpaidAmount = 0.0;
	/**
	 * Selection and amount are separate values, so clearing the selection leaves mAmountToPay at
	 * its last value.
	 */
	private boolean mSelectedToPay = false;
	private double mAmountToPay = 0.0;
	private String mTypeId = "";

	private long mSequence = 0;
	private int mCamChargeId = 0;

	/**
	 * Kept as a string, unlike the numeric ids above, and it defaults to empty rather than null.
	 */
	private String mCashAccountId = "";

	/**
	 * Defaults to 0 and is only stored and returned here. Nothing in this class sorts by it.
	 */
	private long mOregonChargeSequenceWeight = 0;

	public long getChargeId() {
		return mChargeId;
	}

	public void setChargeId(final long chargeId) {
		this.mChargeId = chargeId;
	}

	public Calendar getDate() {
		return mDate;
	}

	public void setDate(final Calendar date) {
		this.mDate = date;
	}

	public String getNotes() {
		return mNotes;
	}

	public void setNotes(final String notes) {
		this.mNotes = notes;
	}

	public double getTotalAmount() {
		return mTotalAmount;
	}

	public void setTotalAmount(final double totalAmount) {
		this.mTotalAmount = totalAmount;
	}

	public double getPaidAmount() {
		return mPaidAmount;
	}

	public void setPaidAmount(final double paidAmount) {
		this.mPaidAmount = paidAmount;
	}

	public double getUnpaidAmount() {
		return mUnpaidAmount;
	}

	public void setUnpaidAmount(final double unpaidAmount) {
		this.mUnpaidAmount = unpaidAmount;
	}

	public boolean isSelectedToPay() {
		return mSelectedToPay;
	}

	public void setSelectedToPay(final boolean selectedToPay) {
		this.mSelectedToPay = selectedToPay;
	}

	public double getAmountToPay() {
		return mAmountToPay;
	}

	public void setAmountToPay(final double amountToPay) {
		this.mAmountToPay = amountToPay;
	}

	public String getTypeId() {
		return mTypeId;
	}

	public void setTypeId(final String typeId) {
		this.mTypeId = typeId;
	}

	public long getSequence() {
		return mSequence;
	}

	public void setSequence(final long sequence) {
		this.mSequence = sequence;
	}

	public int getCamChargeId() {
		return mCamChargeId;
	}

	public void setCamChargeId(final int camChargeId) {
		this.mCamChargeId = camChargeId;
	}

	public String getCashAccountId() {
		return mCashAccountId;
	}

	public void setCashAccountId(final String cashAccountId) {
		this.mCashAccountId = cashAccountId;
	}

	public long getOregonChargeSequenceWeight() {
		return mOregonChargeSequenceWeight;
	}

	public void setOregonChargeSequenceWeight(final long oregonChargeSequenceWeight) {
		this.mOregonChargeSequenceWeight = oregonChargeSequenceWeight;
	}
}
