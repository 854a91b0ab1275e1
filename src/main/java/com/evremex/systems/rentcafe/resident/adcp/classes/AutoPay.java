/*
 * Holds the auto-pay settings for one account as a serializable bag of flags, messages, amounts
 * and collections that callers fill through setters and read back through getters. The allowed
 * payment days, payment accounts, fixed charges and variable charges live in final containers that
 * setters refill in place, so a reference obtained from a getter stays attached to this object and
 * sees later updates. The one derived value is hasExistingVariableChargePayment, which scans the
 * variable charges. Nothing here orders the calls or checks that the flags agree with each other
 * or with the stored lists.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AutoPay implements Serializable {
    /**
     * Kept at 1 so a saved form can still be read after compatible field changes, with fields
     * absent from the stream taking Java defaults rather than the initialisers shown here.
     */
    private static final long serialVersionUID = 1L;

    private String mLateFeeWarning = "";
    private boolean mHasPaymentAccount = false;
    /**
     * Final and refilled by setAllowedPaymentDays, so it is never null and keeps its identity for
     * the life of the object.
     */
    private final ArrayList<Integer> mAllowedPaymentDays = new ArrayList<Integer>();
    private final HashMap<String, String> mPaymentAccounts = new HashMap<String, String>();
    private boolean mIsPartialPaymentEnabled = false, mIsMaxAmountEnabled = false;
    private boolean mShowLeaseDates = false;
    private boolean mIsPWIOMaxAmountEnabled = false, mShowPWIOPayment = false, mShowPWIOAdd = false, mShowPWIODelete = false, mHasPWIOPayment = false, mRoommateHasPWIOPayment = false;
    private String mPWIOWarningMessage = "", mPWIOCustomNarrative = "";
    /**
     * Starts as an empty AutoPayPwio, so getPWIOPayment is non-null until setPWIOPayment is passed
     * null. Serializing this object also serializes this value and the charge lists, so their
     * runtime types must be serializable too.
     */
    private AutoPayPwio mPwioPayment = new AutoPayPwio();
    private boolean mShowFixedAndVariableCharges = false, mShowFixedAndVariableAdd = false;
    private String mFixedAndVariableWarningMessage = "";
    private boolean mHasLeaseChargesForFixedPayment = false, mHasExistingFixedPayments = false, mShowFixedAdd = false;
    /**
     * Stored on its own: nothing here recomputes it from mFixedCharges, so it changes only through
     * setFixedChargesAmount.
     */
    private double mFixedChargesAmount = 0.0;
    private String mFixedChargesCustomNarrative = "";
    private final ArrayList<AutoPayFixedCharge> mFixedCharges = new ArrayList<AutoPayFixedCharge>();
    private boolean mHasVariableCharges = false, mCanEditVariableCharges = false, mShowVariableAdd = false;
    private String mVariableChargesCustomNarrative = "";
    private final ArrayList<AutoPayVariableCharge> mVariableCharges = new ArrayList<AutoPayVariableCharge>();

    public String getLateFeeWarning() { return mLateFeeWarning; }
    public void setLateFeeWarning(final String lateFeeWarning) { mLateFeeWarning = lateFeeWarning; }

    public void setHasPaymentAccount(final boolean hasPaymentAccount) { mHasPaymentAccount = hasPaymentAccount; }

    /**
     * Returns the internal list itself, not a copy, so adding or removing through it changes this
     * object directly.
     */
    public ArrayList<Integer> getAllowedPaymentDays() { return mAllowedPaymentDays; }

    /**
     * Clears before copying, so the call replaces rather than appends; null or an empty list
     * leaves no days. Duplicates and order are kept as given, so [5, 5, 15] stores three entries.
     */
    public void setAllowedPaymentDays(final List<Integer> allowedPaymentDays) {
        mAllowedPaymentDays.clear();
        if (allowedPaymentDays != null && allowedPaymentDays.size() > 0)
            mAllowedPaymentDays.addAll(allowedPaymentDays);
    }

    /**
     * Returns the live map, so writes made through it skip the empty-value filtering in
     * addPaymentAccount.
     */
    public HashMap<String, String> getPaymentAccounts() { return mPaymentAccounts; }

    /**
     * Drops the pair if either side is null or empty. A repeated key replaces its earlier value
     * through HashMap.put, so adding "a" to "x" and then "a" to "y" leaves a single entry, "a" to
     * "y".
     */
    public void addPaymentAccount(final String key, final String value) {
        if (key != null && key.length() > 0 && value != null && value.length() > 0)
            mPaymentAccounts.put(key, value);
    }

    public boolean isPartialPaymentEnabled() { return mIsPartialPaymentEnabled; }
    public void setIsPartialPaymentEnabled(final boolean isEnabled) { mIsPartialPaymentEnabled = isEnabled; }

    public boolean isMaxAmountEnabled() { return mIsMaxAmountEnabled; }
    public void setIsMaxAmountEnabled(final boolean isEnabled) { mIsMaxAmountEnabled = isEnabled; }

    public boolean showLeaseDates() { return mShowLeaseDates; }
    public void setShowLeaseDates(boolean showLeaseDates) { mShowLeaseDates = showLeaseDates; }

    public boolean isPWIOMaxAmountEnabled() { return mIsPWIOMaxAmountEnabled; }
    public void setIsPWIOMaxAmountEnabled(final boolean isEnabled) { mIsPWIOMaxAmountEnabled = isEnabled; }

    public boolean showPWIOPayment() { return mShowPWIOPayment; }
    public void setShowPWIOPayment(final boolean showPWIOPayment) { mShowPWIOPayment = showPWIOPayment; }

    public boolean showPWIOAdd() { return mShowPWIOAdd; }
    public void setShowPWIOAdd(final boolean showPWIOAdd) { mShowPWIOAdd = showPWIOAdd; }

    public boolean showPWIODelete() { return mShowPWIODelete; }
    public void setShowPWIODelete(final boolean showPWIODelete) { mShowPWIODelete = showPWIODelete; }

    public boolean hasPWIOPayment() { return mHasPWIOPayment; }
    public void setHasPWIOPayment(final boolean hasPWIOPayment) { mHasPWIOPayment = hasPWIOPayment; }

    public boolean roommateHasPWIOPayment() { return mRoommateHasPWIOPayment; }
    public void setRoommateHasPWIOPayment(final boolean roommateHasPWIOPayment) { mRoommateHasPWIOPayment = roommateHasPWIOPayment; }

    public String getPWIOCustomNarrative() { return mPWIOCustomNarrative; }
    public void setPWIOCustomNarrative(final String customNarrative) { mPWIOCustomNarrative = customNarrative; }

    public String getPWIOWarningMessage() { return mPWIOWarningMessage; }
    public void setPWIOWarningMessage(final String warningMessage) { mPWIOWarningMessage = warningMessage; }

    public AutoPayPwio getPWIOPayment() { return mPwioPayment; }
    public void setPWIOPayment(final AutoPayPwio pwio) { mPwioPayment = pwio; }

    public boolean showFixedAndVariableCharges() { return mShowFixedAndVariableCharges; }
    public void setShowFixedAndVariableCharges(final boolean showFixedAndVariableCharges) { mShowFixedAndVariableCharges = showFixedAndVariableCharges; }

    public boolean showFixedAndVariableAdd() { return mShowFixedAndVariableAdd; }
    public void setShowFixedAndVariableAdd(final boolean showFixedAndVariableAdd) { mShowFixedAndVariableAdd = showFixedAndVariableAdd; }

    public String getFixedAndVariableWarningMessage() { return mFixedAndVariableWarningMessage; }
    public void setFixedAndVariableWarningMessage(final String warningMessage) { mFixedAndVariableWarningMessage = warningMessage; }

    public boolean hasLeaseChargesForFixedPayment() { return mHasLeaseChargesForFixedPayment; }
    public void setHasLeaseChargesForFixedPayment(final boolean hasLeaseCharges) { mHasLeaseChargesForFixedPayment = hasLeaseCharges; }

    public boolean hasExistingFixedPayments() { return mHasExistingFixedPayments; }
    public void setHasExistingFixedPayments(final boolean hasExistingFixedPayments) { mHasExistingFixedPayments = hasExistingFixedPayments; }

    public boolean showFixedAdd() { return mShowFixedAdd; }
    public void setShowFixedAdd(final boolean showFixedAdd) { mShowFixedAdd = showFixedAdd; }

    public double getFixedChargesAmount() { return mFixedChargesAmount; }
    public void setFixedChargesAmount(final double fixedChargesAmount) { mFixedChargesAmount = fixedChargesAmount; }

    public String getFixedChargesCustomNarrative() { return mFixedChargesCustomNarrative; }
    public void setFixedChargesCustomNarrative(final String fixedChargesCustomNarrative) { mFixedChargesCustomNarrative = fixedChargesCustomNarrative; }

    /**
     * Returns the internal list, so callers that edit it change the stored charges.
     */
    public ArrayList<AutoPayFixedCharge> getFixedCharges() { return mFixedCharges; }

    /**
     * Replaces the contents in place. Passing the list that getFixedCharges returned empties it,
     * because clear runs on that same object before addAll copies from it.
     */
    public void setFixedCharges(final ArrayList<AutoPayFixedCharge> charges) {
        mFixedCharges.clear();
        if (charges != null)
            mFixedCharges.addAll(charges);
    }

    public boolean hasVariableCharges() { return mHasVariableCharges; }
    public void setHasVariableCharges(final boolean hasVariableCharges) { mHasVariableCharges = hasVariableCharges; }

    public boolean canEditVariableCharges() { return mCanEditVariableCharges; }
    public void setCanEditVariableCharges(final boolean canEditVariableCharges) { mCanEditVariableCharges = canEditVariableCharges; }

    public boolean showVariableAdd() { return mShowVariableAdd; }
    public void setShowVariableAdd(final boolean showVariableAdd) { mShowVariableAdd = showVariableAdd; }

    public String getVariableChargesCustomNarrative() { return mVariableChargesCustomNarrative; }
    public void setVariableChargesCustomNarrative(final String variableChargesCustomNarrative) { mVariableChargesCustomNarrative = variableChargesCustomNarrative; }

    /**
     * Returns the internal list that hasExistingVariableChargePayment scans, so edits made through
     * it change that method's answer.
     */
    public ArrayList<AutoPayVariableCharge> getVariableCharges() { return mVariableCharges; }

    /**
     * Replaces the contents in place; null or empty input leaves the list empty. The same-list
     * rule from setFixedCharges holds here.
     */
    public void setVariableCharges(final ArrayList<AutoPayVariableCharge> charges) {
        mVariableCharges.clear();
        if (charges != null && charges.size() > 0)
            mVariableCharges.addAll(charges);
    }

    /**
     * Returns true at the first charge whose payment id is above zero and false for an empty list.
     * With ids 0, 0 and 7 the loop returns true on the third charge; with ids 0 and -1 it returns
     * false.
     */
    public boolean hasExistingVariableChargePayment() {
        for(AutoPayVariableCharge charge : mVariableCharges) {
            if (charge.getPaymentId() > 0)
                return true;
        }

        return false;
    }
}
