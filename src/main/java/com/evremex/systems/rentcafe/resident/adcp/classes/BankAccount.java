package com.evremex.systems.rentcafe.resident.adcp.classes;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.Serializable;
import java.util.Calendar;

/**
 * BankAccount class.
 */
public class BankAccount implements Serializable {
    /**
     * The serialized form stays compatible only while this value is unchanged, so it must be
     * bumped when fields change incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private int mAccountId = 0;
    private String mAccountHolderName = "";
    private String mAccountNumber = "";
    /**
     * There is no setter for this field. setAccountNumber always rebuilds it, so it stays in step
     * with mAccountNumber.
     */
    private String mAccountNumberMasked = "";
    /**
     * This field is stored as given and never derived from or checked against mAccountNumber.
     * Nothing here trims or masks it.
     */
    private String mAccountNumberUnmasked = "";
    private Common.PaymentBankAccountType mAccountType = Common.PaymentBankAccountType.Checking;
    private String mRoutingNumber = "";
    /**
     * setRoutingNumber rebuilds this field. It has no setter of its own.
     */
    private String mRoutingNumberMasked = "";
    private boolean mIsDefault = false;
    private Common.PaymentBankVerificationStatus mVerificationStatus = Common.PaymentBankVerificationStatus.NA;
    private String mCountryCode = "";
    private String mBankName = "";
    private String mNotes = "";
    private String mInstitutionNumber = "";
    /**
     * setInstitutionNumber rebuilds this field. It has no setter of its own.
     */
    private String mInstitutionNumberMasked = "";
    private String mTransitNumber = "";
    /**
     * setTransitNumber rebuilds this field. It has no setter of its own.
     */
    private String mTransitNumberMasked = "";
    private String mRejectReason = "";
    private String mRejectReasonDetail = "";
    private String mUnverifiedId = "";
    /**
     * The date fields start as null, unlike the strings, so callers must null-check them.
     */
    private Calendar mCreationDate = null;
    private Calendar mVerificationDate = null;
    private String mRentCafeAccountId = "";
    private boolean mHasAllocations = false;
    private boolean mHasPendingPayments = false;

    /**
     * Gets the account Id.
     *
     * @return the account Id
     */
    public int getAccountId() {
        return mAccountId;
    }

    /**
     * Sets the account Id.
     *
     * @param accountId account Id
     */
    public void setAccountId(final int accountId) {
        mAccountId = accountId;
    }

    /**
     * Gets the account holder name.
     *
     * @return the account holder name
     */
    public String getAccountHolderName() {
        return mAccountHolderName;
    }

    /**
     * Sets the account holder name.
     *
     * @param accountHolderName account holder name
     */
    public void setAccountHolderName(final String accountHolderName) {
        mAccountHolderName = accountHolderName;
    }

    /**
     * Gets the account number.
     *
     * @return the account number
     */
    public String getAccountNumber() {
        return mAccountNumber;
    }

    /**
     * Sets the account number.
     *
     * @param accountNumber account number
     */
    public void setAccountNumber(final String accountNumber) {
        // Also store the last four digits of the account number
        mAccountNumber = accountNumber;
        // The masked value is cleared first so that a null input leaves "" and no stale mask from
        // an earlier number.
        mAccountNumberMasked = "";
        if (accountNumber != null) {
            // A null input is stored as null, while any other input is trimmed before it is stored
            // and masked.
            mAccountNumber = accountNumber.trim();

            // Asterisks are stripped so that an already-masked input like "*****6789" still yields
            // its digits and is not masked twice.
            String lastFourDigits = mAccountNumber.replace("*", "");
            if (lastFourDigits.length() > 4) {
                // Only the last four characters are kept, so "123456789" becomes "6789".
                lastFourDigits = lastFourDigits.substring(lastFourDigits.length() - 4);
            } else {
                // Short values are left-padded with "*" to four characters, so "12" becomes "**12"
                // and "" becomes "****".
                while (lastFourDigits.length() < 4) {
                    lastFourDigits = "*" + lastFourDigits;
                }
            }

            // A non-null input always gives exactly nine characters: five asterisks plus four. For
            // example, "123456789" becomes "*****6789".
            mAccountNumberMasked = "*****" + lastFourDigits;
        }
    }

    /**
     * Gets the masked account number (including only last 4 digits).
     *
     * @return the masked account number
     */
    public String getAccountNumberMasked() {
        return mAccountNumberMasked;
    }

    /**
     * Gets the unmasked account number.
     *
     * @return the unmasked account  number
     */
    public String getAccountNumberUnmasked() {
        return mAccountNumberUnmasked;
    }

    /**
     * Sets the unmasked account number.
     *
     * @param accountNumber unmasked account number
     */
    public void setAccountNumberUnmasked(final String accountNumber) {
        mAccountNumberUnmasked = accountNumber;
    }

    /**
     * Gets the account type.
     *
     * @return the account type
     */
    public Common.PaymentBankAccountType getAccountType() {
        return mAccountType;
    }

    /**
     * Sets the account type.
     *
     * @param accountType account type
     */
    public void setAccountType(final Common.PaymentBankAccountType accountType) {
        mAccountType = accountType;
    }

    /**
     * Gets the routing number.
     *
     * @return the routing number
     */
    public String getRoutingNumber() {
        return mRoutingNumber;
    }

    /**
     * Sets the routing number.
     *
     * @param routingNumber routing number
     */
    public void setRoutingNumber(final String routingNumber) {
        // Also store the last four digits of the routing number
        mRoutingNumber = routingNumber;
        mRoutingNumberMasked = "";
        if (routingNumber != null) {
            // A null input is stored as null with an empty mask, while any other input is trimmed
            // first.
            mRoutingNumber = routingNumber.trim();

            // This uses the same rule as the account number. Asterisks are stripped, then the
            // value is cut or padded to four, so "021000021" becomes "*****0021".
            String lastFourDigits = mRoutingNumber.replace("*", "");
            if (lastFourDigits.length() > 4) {
                lastFourDigits = lastFourDigits.substring(lastFourDigits.length() - 4);
            } else {
                while (lastFourDigits.length() < 4) {
                    lastFourDigits = "*" + lastFourDigits;
                }
            }

            mRoutingNumberMasked = "*****" + lastFourDigits;
        }
    }

    /**
     * Gets the masked routing number (including only last 4 digits).
     *
     * @return the masked routing number
     */
    public String getRoutingNumberMasked() {
        return mRoutingNumberMasked;
    }

    /**
     * Check if the bank account is a default account.
     *
     * @return true if default, false otherwise
     */
    public boolean isDefault() {
        return mIsDefault;
    }

    /**
     * Sets whether bank account is default.
     *
     * @param isDefault default bank account
     */
    public void setIsDefault(final boolean isDefault) {
        mIsDefault = isDefault;
    }

    /**
     * Gets the bank account verification status.
     *
     * @return the verification status
     */
    public Common.PaymentBankVerificationStatus getVerificationStatus() {
        return mVerificationStatus;
    }

    /**
     * Sets the bank account verification status.
     *
     * @param verificationStatus verification status
     */
    public void setVerificationStatus(final Common.PaymentBankVerificationStatus verificationStatus) {
        mVerificationStatus = verificationStatus;
    }

    /**
     * Gets the country code.
     *
     * @return the country code
     */
    public String getCountryCode() {
        return mCountryCode;
    }

    /**
     * Sets the country code.
     *
     * @param countryCode country code
     */
    public void setCountryCode(final String countryCode) {
        mCountryCode = countryCode;
    }

    /**
     * Gets the bank name.
     *
     * @return the bank name
     */
    public String getBankName() {
        return mBankName;
    }

    /**
     * Sets the bank name.
     *
     * @param bankName bank name
     */
    public void setBankName(final String bankName) {
        mBankName = bankName;
    }

    /**
     * Gets the notes.
     *
     * @return the notes
     */
    public String getNotes() {
        return mNotes;
    }

    /**
     * Sets the notes.
     *
     * @param notes notes
     */
    public void setNotes(final String notes) {
        mNotes = notes;
    }

    /**
     * Gets the institution number.
     *
     * @return the institution number
     */
    public String getInstitutionNumber() {
        return mInstitutionNumber;
    }

    /**
     * Sets the institution number.
     *
     * @param institutionNumber institution number
     */
    public void setInstitutionNumber(final String institutionNumber) {
        // Also store the last two digits of the institution number
        mInstitutionNumber = institutionNumber;
        mInstitutionNumberMasked = "";
        if (institutionNumber != null) {
            // A null input is stored as null with an empty mask, while any other input is trimmed
            // first.
            mInstitutionNumber = institutionNumber.trim();

            // Only two characters are kept here, so the mask is always seven characters long. For
            // example, "001" becomes "01" and then "*****01", and "7" becomes "*****" plus "*7".
            String lastTwoDigits = mInstitutionNumber.replace("*", "");
            if (lastTwoDigits.length() > 2) {
                lastTwoDigits = lastTwoDigits.substring(lastTwoDigits.length() - 2);
            } else {
                while (lastTwoDigits.length() < 2) {
                    lastTwoDigits = "*" + lastTwoDigits;
                }
            }

            mInstitutionNumberMasked = "*****" + lastTwoDigits;
        }
    }

    /**
     * Gets the masked institution number (including only last 2 digits).
     *
     * @return the masked institution number
     */
    public String getInstitutionNumberMasked() {
        return mInstitutionNumberMasked;
    }

    /**
     * Gets the transit number.
     *
     * @return the transit number
     */
    public String getTransitNumber() {
        return mTransitNumber;
    }

    /**
     * Sets the transit number.
     *
     * @param transitNumber transit number
     */
    public void setTransitNumber(final String transitNumber) {
        // Also store the last two digits of the transit number
        mTransitNumber = transitNumber;
        mTransitNumberMasked = "";
        if (transitNumber != null) {
            // A null input is stored as null with an empty mask, while any other input is trimmed
            // first.
            mTransitNumber = transitNumber.trim();

            // This uses the same two-character rule as the institution number. For example,
            // "12345" becomes "*****45".
            String lastTwoDigits = mTransitNumber.replace("*", "");
            if (lastTwoDigits.length() > 2) {
                lastTwoDigits = lastTwoDigits.substring(lastTwoDigits.length() - 2);
            } else {
                while (lastTwoDigits.length() < 2) {
                    lastTwoDigits = "*" + lastTwoDigits;
                }
            }

            mTransitNumberMasked = "*****" + lastTwoDigits;
        }
    }

    /**
     * Gets the masked transit number (including only last 2 digits).
     *
     * @return the masked transit number
     */
    public String getTransitNumberMasked() {
        return mTransitNumberMasked;
    }

    /**
     * Gets the reject reason.
     *
     * @return the reject reason
     */
    public String getRejectReason() {
        return mRejectReason;
    }

    /**
     * Sets the reject reason.
     *
     * @param rejectReason reject reason
     */
    public void setRejectReason(final String rejectReason) {
        mRejectReason = rejectReason;
    }

    /**
     * Gets the reject reason detail.
     *
     * @return the reject reason detail
     */
    public String getRejectReasonDetail() {
        return mRejectReasonDetail;
    }

    /**
     * Sets the reject reason detail.
     *
     * @param rejectReasonDetail reject reason detail
     */
    public void setRejectReasonDetail(final String rejectReasonDetail) {
        mRejectReasonDetail = rejectReasonDetail;
    }

    /**
     * Gets the unverified Id.
     *
     * @return the unverified Id
     */
    public String getUnverifiedId() {
        return mUnverifiedId;
    }

    /**
     * Sets the unverified Id.
     *
     * @param unverifiedId unverified Id
     */
    public void setUnverifiedId(final String unverifiedId) {
        mUnverifiedId = unverifiedId;
    }

    /**
     * Gets the bank account creation date.
     *
     * @return the creation date
     */
    public Calendar getCreationDate() {
        return mCreationDate;
    }

    /**
     * Sets the bank account creation date.
     *
     * @param creationDate creation date
     */
    public void setCreationDate(final Calendar creationDate) {
        mCreationDate = creationDate;
    }

    /**
     * Gets the bank account verification date.
     *
     * @return the verification date
     */
    public Calendar getVerificationDate() {
        return mVerificationDate;
    }

    /**
     * Sets the bank account verification date.
     *
     * @param verificationDate verification date
     */
    public void setVerificationDate(final Calendar verificationDate) {
        mVerificationDate = verificationDate;
    }

    /**
     * Gets the RentCafe payment account Id.
     *
     * @return the RentCafe payment account Id
     */
    public String getRentCafeAccountId() {
        return mRentCafeAccountId;
    }

    /**
     * Sets the RentCafe payment account Id.
     *
     * @param rentCafeAccountId RentCafe payment account Id
     */
    public void setRentCafeAccountId(final String rentCafeAccountId) {
        mRentCafeAccountId = rentCafeAccountId;
    }

    /**
     * gets the flag that determines if the bank account has attached allocations.
     *
     * @return true if the account has allocations, false otherwise
     */
    public boolean hasAllocations() {
        return mHasAllocations;
    }

    /**
     * Sets the flag that determines if the bank account has attached allocations.
     *
     * @param hasAllocations has allocations flag
     */
    public void setHasAllocations(final boolean hasAllocations) {
        mHasAllocations = hasAllocations;
    }

    /**
     * Gets the flag that determines if the bank account has pending payments.
     *
     * @return true if the account has pending payments, false otherwise
     */
    public boolean hasPendingPayments() {
        return mHasPendingPayments;
    }

    /**
     * Sets the flag that determines if the bank account has pending payments.
     *
     * @param hasPendingPayments hasPendingPayments
     */
    public void setHasPendingPayments(final boolean hasPendingPayments) {
        mHasPendingPayments = hasPendingPayments;
    }

    /**
     * @return description
     */
    public String getDescription() {
        // The format is "<holder> (<type> - <last digits>)". The holder name and its trailing
        // space are left out when the name is empty.
        StringBuilder sb = new StringBuilder();
        sb.append(mAccountHolderName);
        if (sb.length() > 0) {
            sb.append(" ");
        }

        // mAccountNumber must be non-null here. Asterisks are stripped, so a masked number still
        // shows its digits.
        String accountDigits = mAccountNumber.replace("*", "");
        // Unlike the masked field, shorter values are neither padded nor cut. "12" shows as "12"
        // and "" shows as nothing.
        if (accountDigits.length() >= 4) {
            accountDigits = accountDigits.substring(accountDigits.length() - 4);
        }

        // The type is appended as its string form, giving for example "(<type> - 6789)" for the
        // number "123456789".
        sb.append("(")
          .append(mAccountType)
          .append(" - ")
          .append(accountDigits)
          .append(")");

        return sb.toString();
    }

    /**
     * Clones the bank account.
     *
     * @return cloned bank account
     */
    @Override
    public BankAccount clone() {
        // A new instance is built through the setters, so the masked fields are recomputed from
        // the copied numbers rather than copied directly.
        BankAccount clone = new BankAccount();

        clone.setAccountId(mAccountId);
        clone.setAccountHolderName(mAccountHolderName);
        // The number passes through setAccountNumber again and is trimmed again. Because the
        // stored value is already trimmed, the result is the same value.
        clone.setAccountNumber(mAccountNumber);
        clone.setAccountNumberUnmasked(mAccountNumberUnmasked);
        clone.setAccountType(mAccountType);
        clone.setRoutingNumber(mRoutingNumber);
        clone.setIsDefault(mIsDefault);
        clone.setVerificationStatus(mVerificationStatus);
        clone.setCountryCode(mCountryCode);
        clone.setBankName(mBankName);
        clone.setNotes(mNotes);
        clone.setInstitutionNumber(mInstitutionNumber);
        clone.setTransitNumber(mTransitNumber);
        clone.setRejectReason(mRejectReason);
        clone.setRejectReasonDetail(mRejectReasonDetail);
        clone.setUnverifiedId(mUnverifiedId);
        // The Calendar objects are shared by reference, not copied. Mutating a date on the clone
        // also changes the original.
        clone.setCreationDate(mCreationDate);
        clone.setVerificationDate(mVerificationDate);
        clone.setRentCafeAccountId(mRentCafeAccountId);
        clone.setHasAllocations(mHasAllocations);
        clone.setHasPendingPayments(mHasPendingPayments);

        return clone;
    }

    /**
     * Equals function.
     *
     * @param other other BankAccount object
     * @return true if equivalent, false otherwise
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BankAccount)) {
            return false;
        }
        final BankAccount o = (BankAccount) other;
        // All stored fields take part in the comparison. Strings are compared with null-safe
        // equals and enums by identity.
        return o.getAccountId() == this.mAccountId  // field-by-field comparison
               && o.isDefault() == this.mIsDefault
               && o.getAccountType() == this.mAccountType
               && o.getVerificationStatus() == this.mVerificationStatus
               && ((o.getAccountHolderName() == null && this.mAccountHolderName == null)
                   || (o.getAccountHolderName() != null && o.getAccountHolderName().equals(this.mAccountHolderName)))
               && ((o.getAccountNumber() == null && this.mAccountNumber == null)
                   || (o.getAccountNumber() != null && o.getAccountNumber().equals(this.mAccountNumber)))
               && ((o.getAccountNumberMasked() == null && this.mAccountNumberMasked == null)
                   || (o.getAccountNumberMasked() != null && o.getAccountNumberMasked().equals(this.mAccountNumberMasked)))
               && ((o.getAccountNumberUnmasked() == null && this.mAccountNumberUnmasked == null)
                   || (o.getAccountNumberUnmasked() != null && o.getAccountNumberUnmasked().equals(this.mAccountNumberUnmasked)))
               && ((o.getRoutingNumber() == null && this.mRoutingNumber == null)
                   || (o.getRoutingNumber() != null && o.getRoutingNumber().equals(this.mRoutingNumber)))
               && ((o.getCountryCode() == null && this.mCountryCode == null)
                   || (o.getCountryCode() != null && o.getCountryCode().equals(this.mCountryCode)))
               && ((o.getBankName() == null && this.mBankName == null)
                   || (o.getBankName() != null && o.getBankName().equals(this.mBankName)))
               && ((o.getNotes() == null && this.mNotes == null)
                   || (o.getNotes() != null && o.getNotes().equals(this.mNotes)))
               && ((o.getInstitutionNumber() == null && this.mInstitutionNumber == null)
                   || (o.getInstitutionNumber() != null && o.getInstitutionNumber().equals(this.mInstitutionNumber)))
               && ((o.getTransitNumber() == null && this.mTransitNumber == null)
                   || (o.getTransitNumber() != null && o.getTransitNumber().equals(this.mTransitNumber)))
               && ((o.getRejectReason() == null && this.mRejectReason == null)
                   || (o.getRejectReason() != null && o.getRejectReason().equals(this.mRejectReason)))
               && ((o.getRejectReasonDetail() == null && this.mRejectReasonDetail == null)
                   || (o.getRejectReasonDetail() != null && o.getRejectReasonDetail().equals(this.mRejectReasonDetail)))
               && ((o.getUnverifiedId() == null && this.mUnverifiedId == null)
                   || (o.getUnverifiedId() != null && o.getUnverifiedId().equals(this.mUnverifiedId)))
               && ((o.getCreationDate() == null && this.mCreationDate == null)
                   || (o.getCreationDate() != null && this.mCreationDate != null
                       && o.getCreationDate().getTimeInMillis() == this.mCreationDate.getTimeInMillis()))
               && ((o.getVerificationDate() == null && this.mVerificationDate == null)
                   || (o.getVerificationDate() != null && this.mVerificationDate != null
                       && o.getVerificationDate().getTimeInMillis() == this.mVerificationDate.getTimeInMillis()))
               && ((o.getRentCafeAccountId() == null && this.mRentCafeAccountId == null)
                   || (o.getRentCafeAccountId() != null && o.getRentCafeAccountId().equals(this.mRentCafeAccountId)))
               && o.hasAllocations() == this.mHasAllocations
               && o.hasPendingPayments() == this.mHasPendingPayments;
    }
}
