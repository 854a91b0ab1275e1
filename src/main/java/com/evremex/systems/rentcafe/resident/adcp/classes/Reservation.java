package com.evremex.systems.rentcafe.resident.adcp.classes;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * A class representing a tenant reservation
 */
public class Reservation
        implements Serializable
{
    /**
     * Names the three flows a reservation can go through: ReserveOnly, PayOnly or ReserveAndPay.
     */
    public enum ReservationMode
    {
        ReserveOnly,
        PayOnly,
        ReserveAndPay;
    }

    /**
     * Part of the serialized form. Changing it makes previously serialized Reservation objects
     * fail to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    // region Private Members

    private int mReservationId;
    private String mStatus;
    private int mPropertyId;
    private String mPropertyCode;
    private int mUnitId;
    private String mUnitCode;
    private int mTenantId;
    private String mTenantCode;
    private Calendar mCreatedDate;
    private Calendar mStartDate;
    private Calendar mEndDate;
    private Calendar mReservationStartDate;
    private Calendar mReservationEndDate;
    /**
     * Stored as a whole number, whereas ReservationCharge keeps its duration as a double.
     */
    private int mDuration;
    private Calendar mApprovalDate;
    private Calendar mConfirmedDate;
    private Calendar mCompletedDate;
    private Calendar mCanceledDate;
    private Calendar mDeniedDate;
    private Calendar mPayByDate;
    private Calendar mCancelByDate;
    /**
     * Cost, deposit and fee are binary doubles, so totals built from them can carry small rounding
     * errors.
     */
    private double mCost;
    private double mDeposit;
    private double mConvenienceFee;
    private boolean mHasOpenCharges;
    private int mAmenityTypeId;
    private String mAmenityType;
    private int mAmenityId;
    private String mAmenityName;
    private ReservationAmenity mAmenity;
    /**
     * Not assigned in the constructor, so getReservationMode returns null until setReservationMode
     * is called.
     */
    private ReservationMode mReservationMode;
    private boolean mCanReschedule;
    private boolean mAreChargesPosted;
    private boolean mIsDepositRequired;
    private boolean mIsCostRequired;
    private boolean mIsDepositHeld;
    private boolean mIsSignatureRequired;
    private String mPaymentAccountId;
    private String mCustomStatus;
    private String mPaymentAccount;
    private Common.PaymentType mPaymentType;
    private String mCardType;
    private ArrayList<ReservationCharge> mReservationCharges;
    private ArrayList<ReservationCharge> mReservationDeposits;
    private String mNotes;
    private String mOverbookReason;
    private ArrayList<String> mOverbookReasons;
    private String mReason;
    private String mNotificationEmail;
    private String mNotificationPhone;
    private int mGuestCount;
    private boolean mShowWaitlist;

    // endregion

    /* ############################################################## */

    // region Construction

    /**
     * Default constructor
     */
    public Reservation()
    {
        // Text fields start as empty strings and numbers as zero. Dates, the amenity and the
        // payment type start as null, and the three lists start empty. Callers can test the
        // strings for emptiness but must check the dates for null.
        super();

        mReservationId = 0;
        mStatus = "";
        mPropertyId = 0;
        mPropertyCode = "";
        mUnitId = 0;
        mUnitCode = "";
        mTenantId = 0;
        mTenantCode = "";
        mCreatedDate = null;
        mStartDate = null;
        mEndDate = null;
        mReservationStartDate = null;
        mReservationEndDate = null;
        mDuration = 0;
        mApprovalDate = null;
        mConfirmedDate = null;
        mCompletedDate = null;
        mCanceledDate = null;
        mDeniedDate = null;
        mPayByDate = null;
        mCancelByDate = null;
        mCost = 0;
        mDeposit = 0;
        mConvenienceFee = 0;
        mHasOpenCharges = false;
        mAmenityTypeId = 0;
        mAmenityType = "";
        mAmenityId = 0;
        mAmenityName = "";
        mAmenity = null;
        mAreChargesPosted = false;
        mIsDepositRequired = false;
        mIsCostRequired = false;
        mIsDepositHeld = false;
        mIsSignatureRequired = false;
        mCustomStatus = "";
        mPaymentAccountId = "";
        mPaymentAccount = "";
        mPaymentType = null;
        mCardType = "";
        mCanReschedule = false;
        // These list objects are created only here. The setters clear and refill them rather than
        // replacing them, so a list obtained from a getter stays attached to this reservation.
        mReservationCharges = new ArrayList<>();
        mReservationDeposits = new ArrayList<>();
        mNotes = "";
        mOverbookReason = "";
        mOverbookReasons = new ArrayList<>();
        mReason = "";
        mNotificationEmail = "";
        mNotificationPhone = "";
        mGuestCount = 0;
        mShowWaitlist = false;
    }

    // endregion

    /* ############################################################## */

    // region Public Accessors

    /**
     * @return The id of the reservation
     */
    public int getReservationId()
    {
        return mReservationId;
    }

    /**
     * Sets the id of the reservation
     *
     * @param reservationId The id of the reservation
     */
    public void setReservationId(final int reservationId)
    {
        mReservationId = reservationId;
    }

    /**
     * @return The current status of the reservation
     */
    public String getStatus()
    {
        return mStatus;
    }

    /**
     * Sets the current status of the reservation
     *
     * @param status The current status of the reservation
     */
    public void setStatus(final String status)
    {
        mStatus = status;
    }

    /**
     * @return The id of the property
     */
    public int getPropertyId()
    {
        return mPropertyId;
    }

    /**
     * Sets the id of the property
     *
     * @param propertyId The id of the property
     */
    public void setPropertyId(final int propertyId)
    {
        mPropertyId = propertyId;
    }

    /**
     * @return The unique identifier code for the property
     */
    public String getPropertyCode()
    {
        return mPropertyCode;
    }

    /**
     * Sets the unique identifier code for the property
     *
     * @param propertyCode The unique identifier code for the property
     */
    public void setPropertyCode(final String propertyCode)
    {
        mPropertyCode = propertyCode;
    }

    /**
     * @return The id of the unit
     */
    public int getUnitId()
    {
        return mUnitId;
    }

    /**
     * Sets the id of the unit
     *
     * @param unitId The id of the unit
     */
    public void setUnitId(final int unitId)
    {
        mUnitId = unitId;
    }

    /**
     * @return The unique identifier code for the unit
     */
    public String getUnitCode()
    {
        return mUnitCode;
    }

    /**
     * Sets the unique identifier code for the unit
     *
     * @param unitCode The unique identifier code for the unit
     */
    public void setUnitCode(final String unitCode)
    {
        mUnitCode = unitCode;
    }

    /**
     * @return The id of the customer that made the reservation
     */
    public int getTenantId()
    {
        return mTenantId;
    }

    /**
     * Sets the id of the customer that made the reservation
     *
     * @param tenantId The id of the customer that made the reservation
     */
    public void setTenantId(final int tenantId)
    {
        mTenantId = tenantId;
    }

    /**
     * @return The unique identifier code for the tenant
     */
    public String getTenantCode()
    {
        return mTenantCode;
    }

    /**
     * Sets the unique identifier code for the tenant
     *
     * @param tenantCode The unique identifier code for the tenant
     */
    public void setTenantCode(final String tenantCode)
    {
        mTenantCode = tenantCode;
    }

    /**
     * @return The date the reservation was created
     */
    public Calendar getCreatedDate()
    {
        return mCreatedDate;
    }

    /**
     * Sets the date the reservation was created
     *
     * @param createdDate The date the reservation was created
     */
    public void setCreatedDate(final Calendar createdDate)
    {
        mCreatedDate = createdDate;
    }

    /**
     * @return The start date of the reservation
     */
    public Calendar getStartDate()
    {
        return mStartDate;
    }

    /**
     * Sets the start date of the reservation
     *
     * @param startDate The start date of the reservation
     */
    public void setStartDate(final Calendar startDate)
    {
        mStartDate = startDate;
    }

    /**
     * @return The end date of the reservation
     */
    public Calendar getEndDate()
    {
        return mEndDate;
    }

    /**
     * Sets the end date of the reservation
     *
     * @param endDate The end date of the reservation
     */
    public void setEndDate(final Calendar endDate)
    {
        mEndDate = endDate;
    }

    /**
     * @return The requested start time
     */
    public Calendar getReservationStartDate()
    {
        return mReservationStartDate;
    }

    /**
     * Sets the requested start time
     *
     * @param reservationStartDate The requested start time
     */
    public void setReservationStartDate(final Calendar reservationStartDate)
    {
        mReservationStartDate = reservationStartDate;
    }

    /**
     * @return The requested end time
     */
    public Calendar getReservationEndDate()
    {
        return mReservationEndDate;
    }

    /**
     * Sets the requested end time
     *
     * @param reservationEndDate The requested end time
     */
    public void setReservationEndDate(final Calendar reservationEndDate)
    {
        mReservationEndDate = reservationEndDate;
    }

    /**
     * @return The duration of the reservation
     */
    public int getDuration()
    {
        return mDuration;
    }

    /**
     * Sets the duration of the reservation
     *
     * @param duration The duration of the reservation
     */
    public void setDuration(final int duration)
    {
        mDuration = duration;
    }

    /**
     * @return The date of the approval
     */
    public Calendar getApprovalDate()
    {
        return mApprovalDate;
    }

    /**
     * Sets the date of the approval
     *
     * @param approvalDate The date of the approval
     */
    public void setApprovalDate(final Calendar approvalDate)
    {
        mApprovalDate = approvalDate;
    }

    /**
     * @return The date on which the confirmation was generated
     */
    public Calendar getConfirmedDate()
    {
        return mConfirmedDate;
    }

    /**
     * Sets the date on which the confirmation was generated
     *
     * @param confirmedDate The date on which the confirmation was generated
     */
    public void setConfirmedDate(final Calendar confirmedDate)
    {
        mConfirmedDate = confirmedDate;
    }

    /**
     * @return The date that the reservation was completed
     */
    public Calendar getCompletedDate()
    {
        return mCompletedDate;
    }

    /**
     * Sets the date that the reservation was completed
     *
     * @param completedDate The date that the reservation was completed
     */
    public void setCompletedDate(final Calendar completedDate)
    {
        mCompletedDate = completedDate;
    }

    /**
     * @return The date on which the reservation was canceled
     */
    public Calendar getCanceledDate()
    {
        return mCanceledDate;
    }

    /**
     * Sets the date on which the reservation was canceled
     *
     * @param canceledDate The date on which the reservation was canceled
     */
    public void setCanceledDate(final Calendar canceledDate)
    {
        mCanceledDate = canceledDate;
    }

    /**
     * @return The date on which the reservation was denied
     */
    public Calendar getDeniedDate()
    {
        return mDeniedDate;
    }

    /**
     * Sets the date on which the reservation was denied
     *
     * @param deniedDate The date on which the reservation was denied
     */
    public void setDeniedDate(final Calendar deniedDate)
    {
        mDeniedDate = deniedDate;
    }

    /**
     * @return The date on which the reservation must be paid
     */
    public Calendar getPayByDate()
    {
        return mPayByDate;
    }

    /**
     * Sets the date on which the reservation must be paid
     *
     * @param payByDate The date on which the reservation must be paid
     */
    public void setPayByDate(final Calendar payByDate)
    {
        mPayByDate = payByDate;
    }

    /**
     * @return The date by which the reservation must be canceled
     */
    public Calendar getCancelByDate()
    {
        return mCancelByDate;
    }

    /**
     * Sets the date by which the reservation must be canceled
     *
     * @param cancelByDate The date by which the reservation must be canceled
     */
    public void setCancelByDate(final Calendar cancelByDate)
    {
        mCancelByDate = cancelByDate;
    }

    /**
     * @return The calculated cost of the reservation
     */
    public double getCost()
    {
        return mCost;
    }

    /**
     * Sets The calculated cost of the reservation.
     *
     * @param cost The calculated cost of the reservation
     */
    public void setCost(final double cost)
    {
        mCost = cost;
    }

    /**
     * @return The cost of the reservation's deposit
     */
    public double getDeposit()
    {
        return mDeposit;
    }

    /**
     * Sets The cost of the reservation's deposit
     *
     * @param deposit The cost of the reservation's deposit
     */
    public void setDeposit(final double deposit)
    {
        mDeposit = deposit;
    }

    /**
     * @return The cost of the convenience fee
     */
    public double getConvenienceFee()
    {
        return mConvenienceFee;
    }

    /**
     * Sets the cost of the convenience fee
     *
     * @param convenienceFee The cost of the convenience fee
     */
    public void setConvenienceFee(final double convenienceFee)
    {
        mConvenienceFee = convenienceFee;
    }

    /**
     * @return Are there any open charges to pay
     */
    public boolean hasOpenCharges()
    {
        return mHasOpenCharges;
    }

    /**
     * Sets whether there are any open charges to pay
     *
     * @param hasOpenCharges Are there any open charges to pay
     */
    public void setHasOpenCharges(final boolean hasOpenCharges)
    {
        mHasOpenCharges = hasOpenCharges;
    }

    /**
     * @return The id of the amenity type identifying the category of the reserved amenity
     */
    public int getAmenityTypeId()
    {
        return mAmenityTypeId;
    }

    /**
     * Sets the id of the amenity type identifying the category of the reserved amenity
     *
     * @param amenityTypeId The id of the amenity type identifying the category of the reserved amenity
     */
    public void setAmenityTypeId(final int amenityTypeId)
    {
        mAmenityTypeId = amenityTypeId;
    }

    /**
     * @return The name of the amenity type identifying the category of the reserved amenity
     */
    public String getAmenityType()
    {
        return mAmenityType;
    }

    /**
     * Sets the name of the amenity type identifying the category of the reserved amenity
     *
     * @param amenityType The name of the amenity type identifying the category of the reserved amenity
     */
    public void setAmenityType(final String amenityType)
    {
        mAmenityType = amenityType;
    }

    /**
     * @return The id of the specific amenity that was reserved
     */
    public int getAmenityId()
    {
        return mAmenityId;
    }

    /**
     * Sets the id of the specific amenity that was reserved
     *
     * @param amenityId The id of the specific amenity that was reserved
     */
    public void setAmenityId(final int amenityId)
    {
        mAmenityId = amenityId;
    }

    /**
     * @return The display name of the specific amenity that was reserved
     */
    public String getAmenityName()
    {
        return mAmenityName;
    }

    /**
     * Sets the display name of the specific amenity that was reserved
     *
     * @param amenityName The display name of the specific amenity that was reserved
     */
    public void setAmenityName(final String amenityName)
    {
        mAmenityName = amenityName;
    }

    /**
     * @return The amenity itself
     */
    public ReservationAmenity getAmenity()
    {
        return mAmenity;
    }

    /**
     * Sets the amenity itself
     *
     * @param amenity The amenity itself
     */
    public void setAmenity(final ReservationAmenity amenity)
    {
        mAmenity = amenity;
    }

    /**
     * @return Have the charges been posted to the tenant's ledger
     */
    public boolean areChargesPosted()
    {
        return mAreChargesPosted;
    }

    /**
     * Sets whether the charges have been posted to the tenant's ledger
     *
     * @param areChargesPosted Have the charges been posted to the tenant's ledger
     */
    public void setAreChargesPosted(final boolean areChargesPosted)
    {
        mAreChargesPosted = areChargesPosted;
    }

    /**
     * @return Is a deposit required when making a reservation
     */
    public boolean isDepositRequired()
    {
        return mIsDepositRequired;
    }

    /**
     * Sets whether a deposit is required when making a reservation
     *
     * @param isDepositRequired Is a deposit required when making a reservation
     */
    public void setIsDepositRequired(final boolean isDepositRequired)
    {
        mIsDepositRequired = isDepositRequired;
    }

    /**
     * @return Has the tenant deposit been placed on hold
     */
    public boolean isDepositHeld()
    {
        return mIsDepositHeld;
    }

    /**
     * Sets whether the tenant's deposit has been placed on hold
     *
     * @param isDepositHeld Has the tenant deposit been placed on hold
     */
    public void setIsDepositHeld(final boolean isDepositHeld)
    {
        mIsDepositHeld = isDepositHeld;
    }

    /**
     * @return Is the payment of a cost required when making a reservation
     */
    public boolean isCostRequired()
    {
        return mIsCostRequired;
    }

    /**
     * Sets whether the payment of a cost is required when making a reservation
     *
     * @param isCostRequired Is the payment of a cost required when making a reservation
     */
    public void setIsCostRequired(final boolean isCostRequired)
    {
        mIsCostRequired = isCostRequired;
    }

    /**
     * @return Is a signature required on the reservation
     */
    public boolean isSignatureRequired()
    {
        return mIsSignatureRequired;
    }

    /**
     * Sets whether a signature is required on the reservation
     *
     * @param isSignatureRequired Is a signature required on the reservation
     */
    public void setSignatureRequired(boolean isSignatureRequired)
    {
        mIsSignatureRequired = isSignatureRequired;
    }

    /**
     * @return The id of the account used to pay for the reservation
     */
    public String getPaymentAccountId()
    {
        return mPaymentAccountId;
    }

    /**
     * Sets the id of the account used to pay for the reservation
     *
     * @param paymentAccountId The id of the account used to pay for the reservation
     */
    public void setPaymentAccountId(final String paymentAccountId)
    {
        mPaymentAccountId = paymentAccountId;
    }

    /**
     * @return The reservation's custom status.
     */
    public String getCustomStatus()
    {
        return mCustomStatus;
    }

    /**
     * Sets the reservation's custom status.
     *
     * @param customStatus The reservation's custom status.
     */
    public void setCustomStatus(final String customStatus)
    {
        mCustomStatus = customStatus;
    }

    /**
     * @return The name of the account used to pay for the reservation
     */
    public String getPaymentAccount()
    {
        return this.mPaymentAccount;
    }

    /**
     * Sets the name of the account used to pay for the reservation
     *
     * @param paymentAccount The name of the account used to pay for the reservation
     */
    public void setPaymentAccount(final String paymentAccount)
    {
        this.mPaymentAccount = paymentAccount;
    }

    /**
     * @return The type of payment used for the reservation
     */
    public Common.PaymentType getPaymentType()
    {
        return mPaymentType;
    }

    /**
     * Sets the type of payment used for the reservation
     *
     * @param paymentType The type of payment used for the reservation
     */
    public void setPaymentType(final Common.PaymentType paymentType)
    {
        mPaymentType = paymentType;
    }

    /**
     * @return The type of card used the payment
     */
    public String getCardType()
    {
        return mCardType;
    }

    /**
     * Sets the type of card used the payment
     *
     * @param cardType The type of card used the payment
     */
    public void setCardType(final String cardType)
    {
        mCardType = cardType;
    }

    /**
     * @return The mode of reservation
     */
    public ReservationMode getReservationMode()
    {
        return mReservationMode;
    }

    /**
     * Sets the mode of reservation
     *
     * @param reservationMode The mode of reservation
     */
    public void setReservationMode(final ReservationMode reservationMode)
    {
        mReservationMode = reservationMode;
    }

    /**
     * @return Can the reservation be rescheduled
     */
    public boolean canReschedule()
    {
        return mCanReschedule;
    }

    /**
     * Sets whether the reservation can be rescheduled
     *
     * @param canReschedule Can the reservation be rescheduled
     */
    public void setCanReschedule(boolean canReschedule)
    {
        mCanReschedule = canReschedule;
    }

    /**
     * @return A collection of charges associated with the reservation
     */
    public ArrayList<ReservationCharge> getReservationCharges()
    {
        // Returns the live list, not a copy. Adding or removing through it changes this
        // reservation directly.
        return mReservationCharges;
    }

    /**
     * Sets the collection of charges associated with the reservation
     *
     * @param reservationCharges The collection of charges associated with the reservation
     */
    public void setReservationCharges(final ArrayList<ReservationCharge> reservationCharges)
    {
        // The incoming elements are copied into this reservation's own list, so later changes to
        // the caller's list do not reach it. A null or empty argument leaves the list empty rather
        // than null, so the getter never returns null.
        mReservationCharges.clear();

        if (reservationCharges != null && reservationCharges.size() > 0)
        {
            mReservationCharges.addAll(reservationCharges);
        }
    }

    /**
     * @return A collection of deposits associated with the reservation
     */
    public ArrayList<ReservationCharge> getReservationDeposits()
    {
        return mReservationDeposits;
    }

    /**
     * Sets the collection of deposits associated with the reservation
     *
     * @param reservationDeposits The collection of deposits associated with the reservation
     */
    public void setReservationDeposits(final ArrayList<ReservationCharge> reservationDeposits)
    {
        // Same copy-in rule as the charges: null or empty input leaves an empty list, and the
        // caller's list is not kept.
        mReservationDeposits.clear();

        if (reservationDeposits != null && reservationDeposits.size() > 0)
        {
            mReservationDeposits.addAll(reservationDeposits);
        }
    }

    /**
     * @return Notes added to the reservation
     */
    public String getNotes()
    {
        return mNotes;
    }

    /**
     * Sets notes added to the reservation
     *
     * @param notes Notes added to the reservation
     */
    public void setNotes(final String notes)
    {
        mNotes = notes;
    }

    /**
     * @return The reason why the reservation was overbooked
     */
    public String getOverbookReason()
    {
        return mOverbookReason;
    }

    /**
     * Sets the reason why the reservation was overbooked
     *
     * @param overbookReason The reason why the reservation was overbooked
     */
    public void setOverbookReason(final String overbookReason)
    {
        mOverbookReason = overbookReason;
    }

    /**
     * @return The list of reasons for selection
     */
    public ArrayList<String> getOverbookReasons()
    {
        return mOverbookReasons;
    }

    /**
     * Sets the list of reasons for selection
     *
     * @param overbookReasons The list of reasons for selection
     */
    public void setOverbookReasons(final ArrayList<String> overbookReasons)
    {
        // Same copy-in rule as the charges, so the reasons list is never null and never shared
        // with the caller.
        mOverbookReasons.clear();

        if (overbookReasons != null && overbookReasons.size() > 0)
        {
            mOverbookReasons.addAll(overbookReasons);
        }
    }

    /**
     * @return The reason given for the reservation
     */
    public String getReason()
    {
        return mReason;
    }

    /**
     * Sets the reason given for the reservation
     *
     * @param reason The reason given for the reservation
     */
    public void setReason(final String reason)
    {
        mReason = reason;
    }

    /**
     * @return The email address to which reservation notifications should be sent
     */
    public String getNotificationEmail()
    {
        return mNotificationEmail;
    }

    /**
     * Sets the email address to which reservation notifications should be sent
     *
     * @param notificationEmail The email address to which reservation notifications should be sent
     */
    public void setNotificationEmail(final String notificationEmail)
    {
        mNotificationEmail = notificationEmail;
    }

    /**
     * @return The phone number to which reservation text notifications should be sent
     */
    public String getNotificationPhone()
    {
        return mNotificationPhone;
    }

    /**
     * Sets the phone number to which reservation text notifications should be sent
     *
     * @param notificationPhone The phone number to which reservation text notifications should be sent
     */
    public void setNotificationPhone(final String notificationPhone)
    {
        mNotificationPhone = notificationPhone;
    }

    /**
     * @return The number of guests for the reservation
     */
    public int getGuestCount()
    {
        return mGuestCount;
    }

    /**
     * Sets the number of guests for the reservation
     *
     * @param guestCount The number of guests for the reservation
     */
    public void setGuestCount(final int guestCount)
    {
        mGuestCount = guestCount;
    }

    /**
     * Waitlist ind for current time slot
     *
     * @return The waitlist ind for current time slot
     */
    public boolean showWaitlist()
    {
        return mShowWaitlist;
    }

    /**
     * Sets the waitlist ind for current time slot
     *
     * @param showWaitlist The waitlist ind for current time slot.
     */
    public void setShowWaitlist(final boolean showWaitlist)
    {
        this.mShowWaitlist = showWaitlist;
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
    public Reservation clone()
    {
        // The copy starts from the default constructor, so any field not copied below silently
        // keeps its default. A field added to this class needs its own line here as well.
        Reservation newObj = new Reservation();

        newObj.setReservationId(this.mReservationId);
        newObj.setStatus(this.mStatus);
        newObj.setPropertyId(this.mPropertyId);
        newObj.setPropertyCode(this.mPropertyCode);
        newObj.setUnitId(this.mUnitId);
        newObj.setUnitCode(this.mUnitCode);
        newObj.setTenantId(this.mTenantId);
        newObj.setTenantCode(this.mTenantCode);
        // This date and every date below are passed by reference. The clone and the original share
        // the same Calendar objects, so a change made through one is seen by the other.
        newObj.setCreatedDate(this.mCreatedDate);
        newObj.setStartDate(this.mStartDate);
        newObj.setEndDate(this.mEndDate);
        newObj.setReservationStartDate(this.mReservationStartDate);
        newObj.setReservationEndDate(this.mReservationEndDate);
        newObj.setDuration(this.mDuration);
        newObj.setApprovalDate(this.mApprovalDate);
        newObj.setConfirmedDate(this.mConfirmedDate);
        newObj.setCompletedDate(this.mCompletedDate);
        newObj.setCanceledDate(this.mCanceledDate);
        newObj.setDeniedDate(this.mDeniedDate);
        newObj.setPayByDate(this.mPayByDate);
        newObj.setCancelByDate(this.mCancelByDate);
        newObj.setCost(this.mCost);
        newObj.setDeposit(this.mDeposit);
        newObj.setConvenienceFee(this.mConvenienceFee);
        newObj.setHasOpenCharges(this.mHasOpenCharges);
        newObj.setAmenityTypeId(this.mAmenityTypeId);
        newObj.setAmenityType(this.mAmenityType);
        newObj.setAmenityId(this.mAmenityId);
        newObj.setAmenityName(this.mAmenityName);
        // Unlike the other object fields, the amenity is cloned, so the copy's amenity can be
        // edited without touching the original. A missing amenity stays null.
        newObj.setAmenity(this.mAmenity != null ? this.mAmenity.clone() : null);
        newObj.setAreChargesPosted(this.mAreChargesPosted);
        newObj.setIsDepositRequired(this.mIsDepositRequired);
        newObj.setIsCostRequired(this.mIsCostRequired);
        newObj.setIsDepositHeld(this.mIsDepositHeld);
        newObj.setSignatureRequired(this.mIsSignatureRequired);
        newObj.setCustomStatus(this.mCustomStatus);
        newObj.setPaymentAccountId(this.mPaymentAccountId);
        newObj.setPaymentAccount(this.mPaymentAccount);
        newObj.setPaymentType(this.mPaymentType);
        newObj.setCanReschedule(this.mCanReschedule);
        newObj.setCardType(this.mCardType);
        newObj.setReservationMode(this.mReservationMode);
        // The setter gives the clone a fresh list, but the ReservationCharge objects inside it are
        // the same instances as in the original. They are not cloned.
        newObj.setReservationCharges(this.mReservationCharges);
        newObj.setReservationDeposits(this.mReservationDeposits);
        newObj.setNotes(this.mNotes);
        newObj.setOverbookReason(this.mOverbookReason);
        // The setter copies the reasons into the clone's own list. The String elements are
        // immutable, so sharing them with the original is harmless.
        newObj.setOverbookReasons(this.mOverbookReasons);
        newObj.setReason(this.mReason);
        newObj.setNotificationEmail(this.mNotificationEmail);
        newObj.setNotificationPhone(this.mNotificationPhone);
        newObj.setGuestCount(this.mGuestCount);
        newObj.setShowWaitlist(this.mShowWaitlist);

        return newObj;
    }

    // endregion
}
