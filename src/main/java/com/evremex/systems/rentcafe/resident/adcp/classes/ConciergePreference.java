package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.Arrays;

/**
 * ConciergePreference class (resident notification and in-home service preferences).
 */
public class ConciergePreference implements Serializable {
    /**
     * Changing this value makes instances serialized under the old value fail to deserialize with
     * InvalidClassException. Adding or removing fields while keeping it at 1L stays compatible:
     * missing fields keep their Java defaults (false, 0, null), not the initialisers below.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A new instance holds no nulls: the id is 0, flags are false, strings are "" and arrays are
     * zero-length. Setters store null as given, which is why clone() and equals() are null-aware.
     * Any field added here must also be copied in clone() and compared in equals(), or copies and
     * comparisons will silently ignore it.
     */
    private int mPreferenceId = 0;
    /**
     * This is written only through setTenantId and read only by clone() and equals(). Two
     * preferences that differ only in tenant id are unequal.
     */
    private int mTenantId = 0;
    private boolean mShouldNotifyDeliveryCreation = false;
    private boolean mShouldNotifyDeliveryPickUp = false;
    private boolean mShouldNotifyDeliveryRevisions = false;
    private boolean mShouldNotifyDeliveryBySMS = false;
    private boolean mShouldNotifyOutsidePartyCreation = false;
    private boolean mShouldNotifyOutsidePartyPickUp = false;
    private boolean mShouldNotifyOutsidePartyRevisions = false;
    private boolean mShouldNotifyOutsidePartyBySMS = false;
    private boolean mShouldNotifyKeyPickUp = false;
    private boolean mShouldNotifyKeyReturn = false;
    private boolean mShouldNotifyKeyPickUpInBulk = false;
    private boolean mShouldNotifyKeyReturnInBulk = false;
    private boolean mShouldNotifyKeyReturnBySMS = false;
    private boolean mIsInHomeDeliveryApproved = false;
    private boolean mShouldRefrigeratePerishables = false;
    /**
     * An unset service value is "", not null. equals() treats "" and null as different values.
     */
    private String mInHomeService1Value = "";
    private String mInHomeService2Value = "";
    /**
     * These start as zero-length arrays. Arrays.equals treats new String[0] and null as unequal,
     * so a preference whose options were set to null no longer equals a fresh one.
     */
    private String[] mInHomeService1Options = new String[0];
    private String[] mInHomeService2Options = new String[0];
    /**
     * Nothing in this class ties the phone number, mShouldShowSMSFields or any BySMS flag to one
     * another. A BySMS flag set to true with an empty number is stored as is.
     */
    private String mSMSPhoneNumber = "";
    private boolean mShouldShowSMSFields = false;
    private boolean mShouldNotifyGuestSignIn = false;
    private boolean mShouldNotifyGuestSignOut = false;
    private boolean mShouldNotifyGuestBySMS = false;
    private boolean mShouldNotifyReservationCreation = false;
    private boolean mShouldNotifyReservationConfirm = false;
    private boolean mShouldNotifyReservationComplete = false;
    private boolean mShouldNotifyReservationCancel = false;
    private boolean mShouldNotifyReservationApproval = false;
    private boolean mShouldNotifyReservationDeny = false;
    private boolean mShouldNotifyReservationBySMS = false;
    /**
     * Each notification group has its own address. All five default to "" and are compared
     * null-safely in equals().
     */
    private String mDeliveryNotificationEmail = "";
    private String mOutsidePartyNotificationEmail = "";
    private String mKeyNotificationEmail = "";
    private String mGuestNotificationEmail = "";
    private String mReservationNotificationEmail = "";

    /**
     * Gets the preference id.
     *
     * @return the preference id
     */
    public int getPreferenceId() {
        return mPreferenceId;
    }

    /**
     * Sets the preference id.
     *
     * @param preferenceId preference id
     */
    public void setPreferenceId(final int preferenceId) {
        // No range check: 0, negative and duplicate ids are stored unchanged.
        mPreferenceId = preferenceId;
    }

    /**
     * Sets the tenant id.
     *
     * @param tenantId tenant id
     */
    public void setTenantId(final int tenantId) {
        mTenantId = tenantId;
    }

    /**
     * Gets the flag that determines if the resident should be notified (delivery creation).
     *
     * @return true if set, false otherwise
     */
    public boolean shouldNotifyDeliveryCreation() {
        return mShouldNotifyDeliveryCreation;
    }

    /**
     * Sets the flag that determines if the resident should be notified (delivery creation).
     *
     * @param shouldNotifyDeliveryCreation flag value
     */
    public void setShouldNotifyDeliveryCreation(final boolean shouldNotifyDeliveryCreation) {
        mShouldNotifyDeliveryCreation = shouldNotifyDeliveryCreation;
    }

    /**
     * Gets the flag that determines if the resident should be notified (delivery pick up).
     *
     * @return true if set, false otherwise
     */
    public boolean shouldNotifyDeliveryPickUp() {
        return mShouldNotifyDeliveryPickUp;
    }

    /**
     * Sets the flag that determines if the resident should be notified (delivery pick up).
     *
     * @param shouldNotifyDeliveryPickUp flag value
     */
    public void setShouldNotifyDeliveryPickUp(final boolean shouldNotifyDeliveryPickUp) {
        mShouldNotifyDeliveryPickUp = shouldNotifyDeliveryPickUp;
    }

    /**
     * Gets the flag that determines if the resident should be notified (delivery revisions).
     *
     * @return true if set, false otherwise
     */
    public boolean shouldNotifyDeliveryRevisions() {
        return mShouldNotifyDeliveryRevisions;
    }

    /**
     * Sets the flag that determines if the resident should be notified (delivery revisions).
     *
     * @param shouldNotifyDeliveryRevisions flag value
     */
    public void setShouldNotifyDeliveryRevisions(final boolean shouldNotifyDeliveryRevisions) {
        mShouldNotifyDeliveryRevisions = shouldNotifyDeliveryRevisions;
    }

    /**
     * Gets the flag that determines if the resident should be notified (delivery by SMS).
     *
     * @return true if set, false otherwise
     */
    public boolean shouldNotifyDeliveryBySMS() {
        return mShouldNotifyDeliveryBySMS;
    }

    /**
     * Sets the flag that determines if the resident should be notified (delivery by SMS).
     *
     * @param shouldNotifyDeliveryBySMS flag value
     */
    public void setShouldNotifyDeliveryBySMS(final boolean shouldNotifyDeliveryBySMS) {
        mShouldNotifyDeliveryBySMS = shouldNotifyDeliveryBySMS;
    }

    /**
     * Gets the flag that determines if the resident should be notified (outside party creation).
     *
     * @return true if set, false otherwise
     */
    public boolean shouldNotifyOutsidePartyCreation() {
        return mShouldNotifyOutsidePartyCreation;
    }

    /**
     * Sets the flag that determines if the resident should be notified (outside party creation).
     *
     * @param shouldNotifyOutsidePartyCreation flag value
     */
    public void setShouldNotifyOutsidePartyCreation(final boolean shouldNotifyOutsidePartyCreation) {
        mShouldNotifyOutsidePartyCreation = shouldNotifyOutsidePartyCreation;
    }

    /**
     * Gets the flag that determines if the resident should be notified (outside party pick up).
     *
     * @return true if set, false otherwise
     */
    public boolean shouldNotifyOutsidePartyPickUp() {
        return mShouldNotifyOutsidePartyPickUp;
    }

    /**
     * Sets the flag that determines if the resident should be notified (outside party pick up).
     *
     * @param shouldNotifyOutsidePartyPickUp flag value
     */
    public void setShouldNotifyOutsidePartyPickUp(final boolean shouldNotifyOutsidePartyPickUp) {
        mShouldNotifyOutsidePartyPickUp = shouldNotifyOutsidePartyPickUp;
    }

    /**
     * Gets the flag that determines if the resident should be notified (outside party revisions).
     *
     * @return true if set, false otherwise
     */
    public boolean shouldNotifyOutsidePartyRevisions() {
        return mShouldNotifyOutsidePartyRevisions;
    }

    /**
     * Sets the flag that determines if the resident should be notified (outside party revisions).
     *
     * @param shouldNotifyOutsidePartyRevisions flag value
     */
    public void setShouldNotifyOutsidePartyRevisions(final boolean shouldNotifyOutsidePartyRevisions) {
        mShouldNotifyOutsidePartyRevisions = shouldNotifyOutsidePartyRevisions;
    }

    /**
     * Gets the flag that determines if the resident should be notified (outside party by SMS).
     *
     * @return true if set, false otherwise
     */
    public boolean shouldNotifyOutsidePartyBySMS() {
        return mShouldNotifyOutsidePartyBySMS;
    }

    /**
     * Sets the flag that determines if the resident should be notified (outside party by SMS).
     *
     * @param shouldNotifyOutsidePartyBySMS flag value
     */
    public void setShouldNotifyOutsidePartyBySMS(final boolean shouldNotifyOutsidePartyBySMS) {
        mShouldNotifyOutsidePartyBySMS = shouldNotifyOutsidePartyBySMS;
    }

    /**
     * Gets the flag that determines if the resident should be notified (key pick up).
     *
     * @return true if set, false otherwise
     */
    public boolean shouldNotifyKeyPickUp() {
        return mShouldNotifyKeyPickUp;
    }

    /**
     * Sets the flag that determines if the resident should be notified (key pick up).
     *
     * @param shouldNotifyKeyPickUp flag value
     */
    public void setShouldNotifyKeyPickUp(final boolean shouldNotifyKeyPickUp) {
        mShouldNotifyKeyPickUp = shouldNotifyKeyPickUp;
    }

    /**
     * Gets the flag that determines if the resident should be notified (key return).
     *
     * @return true if set, false otherwise
     */
    public boolean shouldNotifyKeyReturn() {
        return mShouldNotifyKeyReturn;
    }

    /**
     * Sets the flag that determines if the resident should be notified (key return).
     *
     * @param shouldNotifyKeyReturn flag value
     */
    public void setShouldNotifyKeyReturn(final boolean shouldNotifyKeyReturn) {
        mShouldNotifyKeyReturn = shouldNotifyKeyReturn;
    }

    /**
     * Gets the flag that determines if the resident should be notified (key pick up in bulk).
     *
     * @return true if set, false otherwise
     */
    public boolean shouldNotifyKeyPickUpInBulk() {
        return mShouldNotifyKeyPickUpInBulk;
    }

    /**
     * Sets the flag that determines if the resident should be notified (key pick up in bulk).
     *
     * @param shouldNotifyKeyPickUpInBulk flag value
     */
    public void setShouldNotifyKeyPickUpInBulk(final boolean shouldNotifyKeyPickUpInBulk) {
        mShouldNotifyKeyPickUpInBulk = shouldNotifyKeyPickUpInBulk;
    }

    /**
     * Gets the flag that determines if the resident should be notified (key return in bulk).
     *
     * @return true if set, false otherwise
     */
    public boolean shouldNotifyKeyReturnInBulk() {
        return mShouldNotifyKeyReturnInBulk;
    }

    /**
     * Sets the flag that determines if the resident should be notified (key return in bulk).
     *
     * @param shouldNotifyKeyReturnInBulk flag value
     */
    public void setShouldNotifyKeyReturnInBulk(final boolean shouldNotifyKeyReturnInBulk) {
        mShouldNotifyKeyReturnInBulk = shouldNotifyKeyReturnInBulk;
    }

    /**
     * Gets the flag that determines if the resident should be notified (key return by SMS).
     *
     * @return true if set, false otherwise
     */
    public boolean shouldNotifyKeyReturnBySMS() {
        return mShouldNotifyKeyReturnBySMS;
    }

    /**
     * Sets the flag that determines if the resident should be notified (key return by SMS).
     *
     * @param shouldNotifyKeyReturnBySMS flag value
     */
    public void setShouldNotifyKeyReturnBySMS(final boolean shouldNotifyKeyReturnBySMS) {
        mShouldNotifyKeyReturnBySMS = shouldNotifyKeyReturnBySMS;
    }

    /**
     * Gets the flag that determines if in-home delivery is approved.
     *
     * @return true if set, false otherwise
     */
    public boolean isInHomeDeliveryApproved() {
        return mIsInHomeDeliveryApproved;
    }

    /**
     * Sets the flag that determines if in-home delivery is approved.
     *
     * @param isInHomeDeliveryApproved flag value
     */
    public void setIsInHomeDeliveryApproved(final boolean isInHomeDeliveryApproved) {
        mIsInHomeDeliveryApproved = isInHomeDeliveryApproved;
    }

    /**
     * Gets the flag that determines if perishables should be refrigerated.
     *
     * @return true if set, false otherwise
     */
    public boolean shouldRefrigeratePerishables() {
        return mShouldRefrigeratePerishables;
    }

    /**
     * Sets the flag that determines if perishables should be refrigerated.
     *
     * @param shouldRefrigeratePerishables flag value
     */
    public void setShouldRefrigeratePerishables(final boolean shouldRefrigeratePerishables) {
        mShouldRefrigeratePerishables = shouldRefrigeratePerishables;
    }

    /**
     * Gets the in-home service 1 (dry cleaning) value.
     *
     * @return the in-home service 1 (dry cleaning) value
     */
    public String getInHomeService1Value() {
        return mInHomeService1Value;
    }

    /**
     * Sets the in-home service 1 (dry cleaning) value.
     *
     * @param inHomeService1Value in-home service 1 (dry cleaning) value
     */
    public void setInHomeService1Value(final String inHomeService1Value) {
        // null is accepted and kept; getInHomeService1Value then returns null rather than "".
        mInHomeService1Value = inHomeService1Value;
    }

    /**
     * Gets the in-home service 2 (other) value.
     *
     * @return the in-home service 2 (other) value
     */
    public String getInHomeService2Value() {
        return mInHomeService2Value;
    }

    /**
     * Sets the in-home service 2 (other) value.
     *
     * @param inHomeService2Value in-home service 2 (other) value
     */
    public void setInHomeService2Value(final String inHomeService2Value) {
        mInHomeService2Value = inHomeService2Value;
    }

    /**
     * Gets the in-home service 1 (dry cleaning) options.
     *
     * @return the in-home service 1 (dry cleaning) options
     */
    public String[] getInHomeService1Options() {
        // Returns the stored array itself, not a copy. Writing into it changes this preference and
        // every other holder of the same array. Use clone() for an independent copy.
        return mInHomeService1Options;
    }

    /**
     * Sets the in-home service 1 (dry cleaning) options.
     *
     * @param inHomeService1Options in-home service 1 (dry cleaning) options
     */
    public void setInHomeService1Options(final String[] inHomeService1Options) {
        // Keeps the caller's array reference, so later edits the caller makes to that array show
        // up here. null is stored, and the getter then returns null.
        mInHomeService1Options = inHomeService1Options;
    }

    /**
     * Gets the in-home service 2 (other) options.
     *
     * @return the in-home service 2 (other) options
     */
    public String[] getInHomeService2Options() {
        // Same sharing rule as service 1: the returned array is the stored one.
        return mInHomeService2Options;
    }

    /**
     * Sets the in-home service 2 (other) options.
     *
     * @param inHomeService2Options in-home service 2 (other) options
     */
    public void setInHomeService2Options(final String[] inHomeService2Options) {
        // Keeps the caller's reference and accepts null, as setInHomeService1Options does.
        mInHomeService2Options = inHomeService2Options;
    }

    /**
     * Gets the SMS phone number.
     *
     * @return the SMS phone number
     */
    public String getSMSPhoneNumber() {
        return mSMSPhoneNumber;
    }

    /**
     * Sets the SMS phone number.
     *
     * @param smsPhoneNumber SMS phone number
     */
    public void setSMSPhoneNumber(final String smsPhoneNumber) {
        mSMSPhoneNumber = smsPhoneNumber;
    }

    /**
     * Gets the flag that determines if the SMS fields should be shown.
     *
     * @return true if set, false otherwise
     */
    public boolean shouldShowSMSFields() {
        return mShouldShowSMSFields;
    }

    /**
     * Sets the flag that determines if the SMS fields should be shown.
     *
     * @param shouldShowSMSFields flag value
     */
    public void setShouldShowSMSFields(final boolean shouldShowSMSFields) {
        mShouldShowSMSFields = shouldShowSMSFields;
    }

    /**
     * Gets the flag that determines if the resident should be notified (guest sign in).
     *
     * @return true if set, false otherwise
     */
    public boolean shouldNotifyGuestSignIn() {
        return mShouldNotifyGuestSignIn;
    }

    /**
     * Sets the flag that determines if the resident should be notified (guest sign in).
     *
     * @param shouldNotifyGuestSignIn flag value
     */
    public void setShouldNotifyGuestSignIn(final boolean shouldNotifyGuestSignIn) {
        mShouldNotifyGuestSignIn = shouldNotifyGuestSignIn;
    }

    /**
     * Gets the flag that determines if the resident should be notified (guest sign out).
     *
     * @return true if set, false otherwise
     */
    public boolean shouldNotifyGuestSignOut() {
        return mShouldNotifyGuestSignOut;
    }

    /**
     * Sets the flag that determines if the resident should be notified (guest sign out).
     *
     * @param shouldNotifyGuestSignOut flag value
     */
    public void setShouldNotifyGuestSignOut(final boolean shouldNotifyGuestSignOut) {
        mShouldNotifyGuestSignOut = shouldNotifyGuestSignOut;
    }

    /**
     * Gets the flag that determines if the resident should be notified (guest by SMS).
     *
     * @return true if set, false otherwise
     */
    public boolean shouldNotifyGuestBySMS() {
        return mShouldNotifyGuestBySMS;
    }

    /**
     * Sets the flag that determines if the resident should be notified (guest by SMS).
     *
     * @param shouldNotifyGuestBySMS flag value
     */
    public void setShouldNotifyGuestBySMS(final boolean shouldNotifyGuestBySMS) {
        mShouldNotifyGuestBySMS = shouldNotifyGuestBySMS;
    }

    /**
     * Gets the flag that determines if the resident should be notified (reservation creation).
     *
     * @return true if set, false otherwise
     */
    public boolean shouldNotifyReservationCreation() {
        return mShouldNotifyReservationCreation;
    }

    /**
     * Sets the flag that determines if the resident should be notified (reservation creation).
     *
     * @param shouldNotifyReservationCreation flag value
     */
    public void setShouldNotifyReservationCreation(final boolean shouldNotifyReservationCreation) {
        mShouldNotifyReservationCreation = shouldNotifyReservationCreation;
    }

    /**
     * Gets the flag that determines if the resident should be notified (reservation confirm).
     *
     * @return true if set, false otherwise
     */
    public boolean shouldNotifyReservationConfirm() {
        return mShouldNotifyReservationConfirm;
    }

    /**
     * Sets the flag that determines if the resident should be notified (reservation confirm).
     *
     * @param shouldNotifyReservationConfirm flag value
     */
    public void setShouldNotifyReservationConfirm(final boolean shouldNotifyReservationConfirm) {
        mShouldNotifyReservationConfirm = shouldNotifyReservationConfirm;
    }

    /**
     * Gets the flag that determines if the resident should be notified (reservation complete).
     *
     * @return true if set, false otherwise
     */
    public boolean shouldNotifyReservationComplete() {
        return mShouldNotifyReservationComplete;
    }

    /**
     * Sets the flag that determines if the resident should be notified (reservation complete).
     *
     * @param shouldNotifyReservationComplete flag value
     */
    public void setShouldNotifyReservationComplete(final boolean shouldNotifyReservationComplete) {
        mShouldNotifyReservationComplete = shouldNotifyReservationComplete;
    }

    /**
     * Gets the flag that determines if the resident should be notified (reservation cancel).
     *
     * @return true if set, false otherwise
     */
    public boolean shouldNotifyReservationCancel() {
        return mShouldNotifyReservationCancel;
    }

    /**
     * Sets the flag that determines if the resident should be notified (reservation cancel).
     *
     * @param shouldNotifyReservationCancel flag value
     */
    public void setShouldNotifyReservationCancel(final boolean shouldNotifyReservationCancel) {
        mShouldNotifyReservationCancel = shouldNotifyReservationCancel;
    }

    /**
     * Gets the flag that determines if the resident should be notified (reservation approval).
     *
     * @return true if set, false otherwise
     */
    public boolean shouldNotifyReservationApproval() {
        return mShouldNotifyReservationApproval;
    }

    /**
     * Sets the flag that determines if the resident should be notified (reservation approval).
     *
     * @param shouldNotifyReservationApproval flag value
     */
    public void setShouldNotifyReservationApproval(final boolean shouldNotifyReservationApproval) {
        mShouldNotifyReservationApproval = shouldNotifyReservationApproval;
    }

    /**
     * Gets the flag that determines if the resident should be notified (reservation deny).
     *
     * @return true if set, false otherwise
     */
    public boolean shouldNotifyReservationDeny() {
        return mShouldNotifyReservationDeny;
    }

    /**
     * Sets the flag that determines if the resident should be notified (reservation deny).
     *
     * @param shouldNotifyReservationDeny flag value
     */
    public void setShouldNotifyReservationDeny(final boolean shouldNotifyReservationDeny) {
        mShouldNotifyReservationDeny = shouldNotifyReservationDeny;
    }

    /**
     * Gets the flag that determines if the resident should be notified (reservation by SMS).
     *
     * @return true if set, false otherwise
     */
    public boolean shouldNotifyReservationBySMS() {
        return mShouldNotifyReservationBySMS;
    }

    /**
     * Sets the flag that determines if the resident should be notified (reservation by SMS).
     *
     * @param shouldNotifyReservationBySMS flag value
     */
    public void setShouldNotifyReservationBySMS(final boolean shouldNotifyReservationBySMS) {
        mShouldNotifyReservationBySMS = shouldNotifyReservationBySMS;
    }

    /**
     * Gets the delivery notification email.
     *
     * @return the delivery notification email
     */
    public String getDeliveryNotificationEmail() {
        return mDeliveryNotificationEmail;
    }

    /**
     * Sets the delivery notification email.
     *
     * @param deliveryNotificationEmail delivery notification email
     */
    public void setDeliveryNotificationEmail(final String deliveryNotificationEmail) {
        mDeliveryNotificationEmail = deliveryNotificationEmail;
    }

    /**
     * Gets the outside party notification email.
     *
     * @return the outside party notification email
     */
    public String getOutsidePartyNotificationEmail() {
        return mOutsidePartyNotificationEmail;
    }

    /**
     * Sets the outside party notification email.
     *
     * @param outsidePartyNotificationEmail outside party notification email
     */
    public void setOutsidePartyNotificationEmail(final String outsidePartyNotificationEmail) {
        mOutsidePartyNotificationEmail = outsidePartyNotificationEmail;
    }

    /**
     * Gets the key notification email.
     *
     * @return the key notification email
     */
    public String getKeyNotificationEmail() {
        return mKeyNotificationEmail;
    }

    /**
     * Sets the key notification email.
     *
     * @param keyNotificationEmail key notification email
     */
    public void setKeyNotificationEmail(final String keyNotificationEmail) {
        mKeyNotificationEmail = keyNotificationEmail;
    }

    /**
     * Gets the guest notification email.
     *
     * @return the guest notification email
     */
    public String getGuestNotificationEmail() {
        return mGuestNotificationEmail;
    }

    /**
     * Sets the guest notification email.
     *
     * @param guestNotificationEmail guest notification email
     */
    public void setGuestNotificationEmail(final String guestNotificationEmail) {
        mGuestNotificationEmail = guestNotificationEmail;
    }

    /**
     * Gets the reservation notification email.
     *
     * @return the reservation notification email
     */
    public String getReservationNotificationEmail() {
        return mReservationNotificationEmail;
    }

    /**
     * Sets the reservation notification email.
     *
     * @param reservationNotificationEmail reservation notification email
     */
    public void setReservationNotificationEmail(final String reservationNotificationEmail) {
        mReservationNotificationEmail = reservationNotificationEmail;
    }

    /**
     * Clones the concierge preference.
     *
     * @return cloned concierge preference
     */
    @Override
    public ConciergePreference clone() {
        // Builds a new instance through setters instead of calling super.clone(). The class does
        // not implement Cloneable, so Object.clone() would throw CloneNotSupportedException. The
        // order of the setter calls does not matter, because each one is a plain assignment.
        ConciergePreference clone = new ConciergePreference();

        clone.setPreferenceId(mPreferenceId);
        // The tenant id is copied even though it has no getter, because equals() compares it.
        // Leaving it out would make a clone unequal to its source.
        clone.setTenantId(mTenantId);
        clone.setShouldNotifyDeliveryCreation(mShouldNotifyDeliveryCreation);
        clone.setShouldNotifyDeliveryPickUp(mShouldNotifyDeliveryPickUp);
        clone.setShouldNotifyDeliveryRevisions(mShouldNotifyDeliveryRevisions);
        clone.setShouldNotifyDeliveryBySMS(mShouldNotifyDeliveryBySMS);
        clone.setShouldNotifyOutsidePartyCreation(mShouldNotifyOutsidePartyCreation);
        clone.setShouldNotifyOutsidePartyPickUp(mShouldNotifyOutsidePartyPickUp);
        clone.setShouldNotifyOutsidePartyRevisions(mShouldNotifyOutsidePartyRevisions);
        clone.setShouldNotifyOutsidePartyBySMS(mShouldNotifyOutsidePartyBySMS);
        clone.setShouldNotifyKeyPickUp(mShouldNotifyKeyPickUp);
        clone.setShouldNotifyKeyReturn(mShouldNotifyKeyReturn);
        clone.setShouldNotifyKeyPickUpInBulk(mShouldNotifyKeyPickUpInBulk);
        clone.setShouldNotifyKeyReturnInBulk(mShouldNotifyKeyReturnInBulk);
        clone.setShouldNotifyKeyReturnBySMS(mShouldNotifyKeyReturnBySMS);
        clone.setIsInHomeDeliveryApproved(mIsInHomeDeliveryApproved);
        clone.setShouldRefrigeratePerishables(mShouldRefrigeratePerishables);
        // Strings are shared rather than copied because they are immutable.
        clone.setInHomeService1Value(mInHomeService1Value);
        clone.setInHomeService2Value(mInHomeService2Value);
        // The options arrays are copied so that edits through the clone's getter cannot reach the
        // original. The elements are Strings, so this shallow copy is fully independent. A null
        // array stays null and is not turned into an empty one, which keeps clone().equals(this)
        // true.
        clone.setInHomeService1Options(mInHomeService1Options != null ? mInHomeService1Options.clone() : null);
        clone.setInHomeService2Options(mInHomeService2Options != null ? mInHomeService2Options.clone() : null);
        clone.setSMSPhoneNumber(mSMSPhoneNumber);
        clone.setShouldShowSMSFields(mShouldShowSMSFields);
        clone.setShouldNotifyGuestSignIn(mShouldNotifyGuestSignIn);
        clone.setShouldNotifyGuestSignOut(mShouldNotifyGuestSignOut);
        clone.setShouldNotifyGuestBySMS(mShouldNotifyGuestBySMS);
        clone.setShouldNotifyReservationCreation(mShouldNotifyReservationCreation);
        clone.setShouldNotifyReservationConfirm(mShouldNotifyReservationConfirm);
        clone.setShouldNotifyReservationComplete(mShouldNotifyReservationComplete);
        clone.setShouldNotifyReservationCancel(mShouldNotifyReservationCancel);
        clone.setShouldNotifyReservationApproval(mShouldNotifyReservationApproval);
        clone.setShouldNotifyReservationDeny(mShouldNotifyReservationDeny);
        clone.setShouldNotifyReservationBySMS(mShouldNotifyReservationBySMS);
        clone.setDeliveryNotificationEmail(mDeliveryNotificationEmail);
        clone.setOutsidePartyNotificationEmail(mOutsidePartyNotificationEmail);
        clone.setKeyNotificationEmail(mKeyNotificationEmail);
        clone.setGuestNotificationEmail(mGuestNotificationEmail);
        clone.setReservationNotificationEmail(mReservationNotificationEmail);

        return clone;
    }

    /**
     * Equals function.
     *
     * @param other other ConciergePreference object
     * @return true if equivalent, false otherwise
     */
    @Override
    public boolean equals(final Object other) {
        // Identity shortcut. It also makes equals reflexive without walking every field.
        if (this == other) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false without a separate check.
        // Subclass instances pass this test.
        if (!(other instanceof ConciergePreference)) {
            return false;
        }
        final ConciergePreference o = (ConciergePreference) other;
        // Every field takes part in the comparison. For strings, two nulls are equal, and one null
        // against any value, including "", is not. Arrays.equals compares element by element and
        // treats two null arrays as equal. A new field must be added to this chain as well as to
        // clone().
        return o.mPreferenceId == this.mPreferenceId
               && o.mTenantId == this.mTenantId
               && o.mShouldNotifyDeliveryCreation == this.mShouldNotifyDeliveryCreation
               && o.mShouldNotifyDeliveryPickUp == this.mShouldNotifyDeliveryPickUp
               && o.mShouldNotifyDeliveryRevisions == this.mShouldNotifyDeliveryRevisions
               && o.mShouldNotifyDeliveryBySMS == this.mShouldNotifyDeliveryBySMS
               && o.mShouldNotifyOutsidePartyCreation == this.mShouldNotifyOutsidePartyCreation
               && o.mShouldNotifyOutsidePartyPickUp == this.mShouldNotifyOutsidePartyPickUp
               && o.mShouldNotifyOutsidePartyRevisions == this.mShouldNotifyOutsidePartyRevisions
               && o.mShouldNotifyOutsidePartyBySMS == this.mShouldNotifyOutsidePartyBySMS
               && o.mShouldNotifyKeyPickUp == this.mShouldNotifyKeyPickUp
               && o.mShouldNotifyKeyReturn == this.mShouldNotifyKeyReturn
               && o.mShouldNotifyKeyPickUpInBulk == this.mShouldNotifyKeyPickUpInBulk
               && o.mShouldNotifyKeyReturnInBulk == this.mShouldNotifyKeyReturnInBulk
               && o.mShouldNotifyKeyReturnBySMS == this.mShouldNotifyKeyReturnBySMS
               && o.mIsInHomeDeliveryApproved == this.mIsInHomeDeliveryApproved
               && o.mShouldRefrigeratePerishables == this.mShouldRefrigeratePerishables
               && ((o.mInHomeService1Value == null && this.mInHomeService1Value == null)
                   || (o.mInHomeService1Value != null && o.mInHomeService1Value.equals(this.mInHomeService1Value)))
               && ((o.mInHomeService2Value == null && this.mInHomeService2Value == null)
                   || (o.mInHomeService2Value != null && o.mInHomeService2Value.equals(this.mInHomeService2Value)))
               && Arrays.equals(o.mInHomeService1Options, this.mInHomeService1Options)
               && Arrays.equals(o.mInHomeService2Options, this.mInHomeService2Options)
               && ((o.mSMSPhoneNumber == null && this.mSMSPhoneNumber == null)
                   || (o.mSMSPhoneNumber != null && o.mSMSPhoneNumber.equals(this.mSMSPhoneNumber)))
               && o.mShouldShowSMSFields == this.mShouldShowSMSFields
               && o.mShouldNotifyGuestSignIn == this.mShouldNotifyGuestSignIn
               && o.mShouldNotifyGuestSignOut == this.mShouldNotifyGuestSignOut
               && o.mShouldNotifyGuestBySMS == this.mShouldNotifyGuestBySMS
               && o.mShouldNotifyReservationCreation == this.mShouldNotifyReservationCreation
               && o.mShouldNotifyReservationConfirm == this.mShouldNotifyReservationConfirm
               && o.mShouldNotifyReservationComplete == this.mShouldNotifyReservationComplete
               && o.mShouldNotifyReservationCancel == this.mShouldNotifyReservationCancel
               && o.mShouldNotifyReservationApproval == this.mShouldNotifyReservationApproval
               && o.mShouldNotifyReservationDeny == this.mShouldNotifyReservationDeny
               && o.mShouldNotifyReservationBySMS == this.mShouldNotifyReservationBySMS
               && ((o.mDeliveryNotificationEmail == null && this.mDeliveryNotificationEmail == null)
                   || (o.mDeliveryNotificationEmail != null && o.mDeliveryNotificationEmail.equals(this.mDeliveryNotificationEmail)))
               && ((o.mOutsidePartyNotificationEmail == null && this.mOutsidePartyNotificationEmail == null)
                   || (o.mOutsidePartyNotificationEmail != null && o.mOutsidePartyNotificationEmail.equals(this.mOutsidePartyNotificationEmail)))
               && ((o.mKeyNotificationEmail == null && this.mKeyNotificationEmail == null)
                   || (o.mKeyNotificationEmail != null && o.mKeyNotificationEmail.equals(this.mKeyNotificationEmail)))
               && ((o.mGuestNotificationEmail == null && this.mGuestNotificationEmail == null)
                   || (o.mGuestNotificationEmail != null && o.mGuestNotificationEmail.equals(this.mGuestNotificationEmail)))
               && ((o.mReservationNotificationEmail == null && this.mReservationNotificationEmail == null)
                   || (o.mReservationNotificationEmail != null && o.mReservationNotificationEmail.equals(this.mReservationNotificationEmail)));
    }
}
