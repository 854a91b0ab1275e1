package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A class representing a charge for an existing reservation
 */
public class ReservationCharge implements Serializable
{
    /**
     * Part of the serialized form. Changing it makes previously serialized charges fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    // region Private Members

    private int mReservationId;
    private int mPricingId;
    private int mChargeId;
    private String mChargeCode;
    private String mChargeDescription;
    /**
     * Amount and taxes are binary doubles, so sums are inexact. For example, 0.1 + 0.2 evaluates
     * to 0.30000000000000004, and equality checks on totals can fail.
     */
    private double mAmount;
    private double mTax1;
    private double mTax2;
    private boolean mIsDeposit;
    private boolean mIsDepositHeld;
    /**
     * Held as a double, unlike the int duration on Reservation, so it can carry fractional values
     * such as 1.5.
     */
    private double mDuration;
    private Calendar mChargeDate;
    private Calendar mPaidDate;
    /**
     * Held as a long, unlike the int ids above, so values above 2147483647 fit.
     */
    private long mTransactionId;
    private String mControlNumber;

    // endregion

    /* ############################################################## */

    // region Construction

    /**
     * Default constructor
     */
    public ReservationCharge()
    {
        super();

        this.mReservationId = 0;
        this.mPricingId = 0;
        this.mChargeId = 0;
        this.mChargeCode = "";
        this.mChargeDescription = "";
        this.mAmount = 0;
        this.mTax1 = 0;
        this.mTax2 = 0;
        this.mIsDeposit = false;
        this.mIsDepositHeld = false;
        this.mDuration = 0;
        // Both dates stay null until set, so an unpaid or unloaded charge must be checked for null
        // before use.
        this.mChargeDate = null;
        this.mPaidDate = null;
        this.mTransactionId = 0;
        this.mControlNumber = "";
    }

    // endregion

    /* ############################################################## */

    // region Public Accessors

    /**
     * @return The id of the reservation with which the charge is associated
     */
    public int getReservationId()
    {
        return this.mReservationId;
    }

    /**
     * Sets the id of the reservation with which the charge is associated
     *
     * @param reservationId The id of the reservation with which the charge is associated
     */
    public void setReservationId(final int reservationId)
    {
        this.mReservationId = reservationId;
    }

    /**
     * @return The id of the pricing applied to the reservation
     */
    public int getPricingId()
    {
        return this.mPricingId;
    }

    /**
     * Sets the id of the pricing applied to the reservation
     *
     * @param pricingId The id of the pricing applied to the reservation
     */
    public void setPricingId(final int pricingId)
    {
        this.mPricingId = pricingId;
    }

    /**
     * @return The id of the charge code on the tenant account to which the charge is posted
     */
    public int getChargeId()
    {
        return this.mChargeId;
    }

    /**
     * Sets the id of the charge code on the tenant account to which the charge is posted
     *
     * @param chargeId The id of the charge code on the tenant account to which the charge is posted
     */
    public void setChargeId(final int chargeId)
    {
        this.mChargeId = chargeId;
    }

    /**
     * @return The unique identifier for the charge code on the tenant account to which the charge is posted
     */
    public String getChargeCode()
    {
        return this.mChargeCode;
    }

    /**
     * Sets the unique identifier for the charge code on the tenant account to which the charge is posted
     *
     * @param chargeCode The unique identifier for the charge code on the tenant account to which the charge is posted
     */
    public void setChargeCode(final String chargeCode)
    {
        this.mChargeCode = chargeCode;
    }

    /**
     * @return The description of the charge type on the tenant account to which the charge is posted
     */
    public String getChargeDescription()
    {
        return this.mChargeDescription;
    }

    /**
     * Sets the description of the charge type on the tenant account to which the charge is posted
     *
     * @param chargeDescription The description of the charge type on the tenant account to which the charge is posted
     */
    public void setChargeDescription(final String chargeDescription)
    {
        this.mChargeDescription = chargeDescription;
    }

    /**
     * @return The amount to be paid
     */
    public double getAmount()
    {
        return this.mAmount;
    }

    /**
     * Sets the amount to be paid
     *
     * @param amount The amount to be paid
     */
    public void setAmount(final double amount)
    {
        this.mAmount = amount;
    }

    /**
     * @return The calculated value of the tax
     */
    public double getTax1()
    {
        return this.mTax1;
    }

    /**
     * Sets the calculated value of the tax
     *
     * @param tax1 The calculated value of the tax
     */
    public void setTax1(final double tax1)
    {
        this.mTax1 = tax1;
    }

    /**
     * @return The calculated value of the tax
     */
    public double getTax2()
    {
        return this.mTax2;
    }

    /**
     * Sets the calculated value of the tax
     *
     * @param tax2 The calculated value of the tax
     */
    public void setTax2(final double tax2)
    {
        this.mTax2 = tax2;
    }

    /**
     * Flag indicating whether the charge is for a deposit
     *
     * @return Flag indicating whether the charge is for a deposit
     */
    public boolean isDeposit()
    {
        return this.mIsDeposit;
    }

    /**
     * Sets the flag indicating whether the charge is for a deposit
     *
     * @param isDeposit Flag indicating whether the charge is for a deposit
     */
    public void setIsDeposit(final boolean isDeposit)
    {
        this.mIsDeposit = isDeposit;
    }

    /**
     * Flag indicating whether the deposit is currently being held
     *
     * @return Flag indicating whether the deposit is currently being held
     */
    public boolean isDepositHeld()
    {
        return this.mIsDepositHeld;
    }

    /**
     * Sets the flag indicating whether the deposit is currently being held.
     *
     * @param isDepositHeld Flag indicating whether the deposit is currently
     *                      being held.
     */
    public void setIsDepositHeld(final boolean isDepositHeld)
    {
        this.mIsDepositHeld = isDepositHeld;
    }

    /**
     * @return The duration of the charge as measured within the interval
     */
    public double getDuration()
    {
        return this.mDuration;
    }

    /**
     * Sets the duration of the charge as measured within the interval
     *
     * @param duration The duration of the charge as measured within the interval
     */
    public void setDuration(final double duration)
    {
        this.mDuration = duration;
    }

    /**
     * @return The date on which the charge was made
     */
    public Calendar getChargeDate()
    {
        return this.mChargeDate;
    }

    /**
     * Sets the date on which the charge was made
     *
     * @param chargeDate The date on which the charge was made
     */
    public void setChargeDate(final Calendar chargeDate)
    {
        this.mChargeDate = chargeDate;
    }

    /**
     * @return The date on which the charge was paid
     */
    public Calendar getPaidDate()
    {
        return this.mPaidDate;
    }

    /**
     * Sets the date on which the charge was paid
     *
     * @param paidDate The date on which the charge was paid
     */
    public void setPaidDate(final Calendar paidDate)
    {
        this.mPaidDate = paidDate;
    }

    /**
     * @return The id of the transaction in which the charge was paid
     */
    public long getTransactionId()
    {
        return this.mTransactionId;
    }

    /**
     * Sets the id of the transaction in which the charge was paid
     *
     * @param transactionId The id of the transaction in which the charge was paid
     */
    public void setTransactionId(final long transactionId)
    {
        this.mTransactionId = transactionId;
    }

    /**
     * @return The control number of the payment transaction
     */
    public String getControlNumber()
    {
        return this.mControlNumber;
    }

    /**
     * Sets the control number of the payment transaction
     *
     * @param controlNumber The control number of the payment transaction
     */
    public void setControlNumber(final String controlNumber)
    {
        this.mControlNumber = controlNumber;
    }

    // endregion

    /* ############################################################## */

    // region Cloning

    /**
     * Clones the object
     *
     * @return The cloned object
     */
    @Override
    public ReservationCharge clone()
    {
        // Every field except the two dates is a primitive or an immutable String, so those copies
        // are independent.
        ReservationCharge newObj = new ReservationCharge();

        newObj.setReservationId(this.mReservationId);
        newObj.setPricingId(this.mPricingId);
        newObj.setChargeId(this.mChargeId);
        newObj.setChargeCode(this.mChargeCode);
        newObj.setChargeDescription(this.mChargeDescription);
        newObj.setAmount(this.mAmount);
        newObj.setTax1(this.mTax1);
        newObj.setTax2(this.mTax2);
        newObj.setIsDeposit(this.mIsDeposit);
        newObj.setIsDepositHeld(this.mIsDepositHeld);
        newObj.setDuration(this.mDuration);
        // Both Calendars are shared with the original rather than copied, so changing a date
        // through either object changes both.
        newObj.setChargeDate(this.mChargeDate);
        newObj.setPaidDate(this.mPaidDate);
        newObj.setTransactionId(this.mTransactionId);
        newObj.setControlNumber(this.mControlNumber);

        return newObj;
    }

    // endregion
}
