/*
 * Holds one row of a resident's ledger as plain mutable values: an id, a row number, a type
 * string, a date, four separate money figures, a description and a reference. No amount is derived
 * from another here; callers fill each one through its own setter. clone builds a fresh instance
 * field by field. Its strings and numbers then stand apart from the source, but the Calendar date
 * stays shared with it.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.Serializable;
import java.util.Calendar;

public class ResidentLedger implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private long mId = 0;
    private int mRow = 0;

    private String mType = "";
    /**
     * Null until setDate is called, so callers of getDate must allow for a missing date.
     */
    private Calendar mDate = null;
    /**
     * Amount, charge, payment and balance are stored independently; setting one never recalculates
     * or updates the others.
     */
    private double mAmount = 0;
    private double mChargeAmount = 0;
    private double mPaymentAmount = 0;
    private double mBalance = 0;
    private String mDescription = "";

    private String mReference = "";

    /**
     * False by default; clone carries it over along with the other fields.
     */
    private boolean mIsPendingActivity = false;

    // region public accessor methods

    public long getId() {
        return mId;
    }

    public void setId(final long id) {
        this.mId = id;
    }

    public int getRow() {
        return mRow;
    }

    public void setRow(final int row) {
        this.mRow = row;
    }

    public String getType() {
        return mType;
    }

    public void setType(final String type) {
        this.mType = type;
    }

    public Calendar getDate() {
        return mDate;
    }

    public void setDate(final Calendar date) {
        this.mDate = date;
    }

    public double getAmount() {
        return mAmount;
    }

    public void setAmount(final double amount) {
        this.mAmount = amount;
    }

    public double getChargeAmount() {
        return mChargeAmount;
    }

    public void setChargeAmount(final double chargeAmount) {
        this.mChargeAmount = chargeAmount;
    }

    public double getPaymentAmount() {
        return mPaymentAmount;
    }

    public void setPaymentAmount(final double paymentAmount) {
        this.mPaymentAmount = paymentAmount;
    }

    public double getBalance() {
        return mBalance;
    }

    public void setBalance(final double balance) {
        this.mBalance = balance;
    }

    public boolean isPendingActivity() {
        return mIsPendingActivity;
    }

    public void setIsPendingActivity(final boolean isPendingActivity) {
        this.mIsPendingActivity = isPendingActivity;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(final String description) {
        this.mDescription = description;
    }

    public String getReference() {
        return mReference;
    }

    public void setReference(final String reference) {
        this.mReference = reference;
    }

    // end region public accessor methods

    public ResidentLedger clone() {

        try {

            super.clone();

        } catch (final Exception e) {

            Common.logException(e);

        }

        // The copy is built on a new instance through setters, so each field is carried over
        // explicitly. A field added to the class must also be copied here, or clones will keep its
        // default value.
        final ResidentLedger ledger = new ResidentLedger();

        ledger.setId(mId);
        ledger.setRow(mRow);

        ledger.setType(mType);
        // Passes the same Calendar reference, so changing the date object of the clone in place
        // also changes the original's date.
        ledger.setDate(mDate);
        ledger.setAmount(mAmount);
        ledger.setChargeAmount(mChargeAmount);
        ledger.setPaymentAmount(mPaymentAmount);
        ledger.setBalance(mBalance);
        ledger.setDescription(mDescription);
        ledger.setReference(mReference);

        ledger.setIsPendingActivity(mIsPendingActivity);

        return ledger;

    }

}
