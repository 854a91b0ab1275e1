/*
 * Holds one resident's profile as a flat, serializable set of values: identity and name, property
 * and unit details, portal and document links, balances and payment amounts, switches for each
 * payment method and gateway, visibility flags for concierge, work orders, bulletin board and
 * other sections, and narrative texts. Callers fill it through setters and read it back through
 * getters. Nearly every pair stores and returns its field as given, with no validation and no
 * checks across fields. A few getters derive values instead: names are trimmed, the full name and
 * initials are built from first and last name, the autopay label is trimmed and passed to
 * Formatter, and the time zone id is turned into a TimeZone with a fallback. The review category
 * list is the only collection, and the profile owns it and refills it in place on each set.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Implements Serializable so the whole profile can be written and restored as one object; every
 * field added here must also be serializable, or writing the object throws
 * NotSerializableException.
 */
public class ResidentProfile implements Serializable {
	/**
	 * Fixed at 1 so streams written before a field change still read back. On reading, fields
	 * absent from the stream are left at the Java zero defaults (null, false, 0), not at the
	 * initializers below, because deserialization does not run this class's field initializers.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Numeric ids start at 0, which this class never treats specially, so a profile that was never
	 * filled reports 0.
	 */
	private long mPrimaryResId = 0L;
	/**
	 * This cross-reference id is a String while the id below is a long. String fields across the
	 * class start as "" rather than null, so their getters return "" until a setter stores
	 * something else, null included.
	 */
	private String mPmUserExResXRefId = "";
	private long mPmUserExId = 0L;
	/**
	 * First and last name are stored raw; their getters, getFullName and getInitials work from
	 * these fields, so setters do not need trimmed input.
	 */
	private String mFirstName = "";
	private String mLastName = "";
	private String mCompanyName = "";
	private String mPropertyName = "";
	private String mPropertyAddress = "";
	private String mPropertyCity = "";
	private String mPropertyState = "";
	private String mPropertyImageUrl = "";
	private String mPropertyPhoneNumber = "";
	private String mUnitCode = "";
	private String mCurrencyCode = "";
	private String mCountryCode = "";
	/**
	 * This string version is kept apart from the numeric versions below; nothing here derives one
	 * from the other.
	 */
	private String mVoyagerVersion = "";
	private String mPortalLoginUrl = "";
	private String mDocumentSigningUrl = "";
	private String mMyDocumentsUrl = "";
	private String mLeaseRenewalURL = "";
	private String mReservationSignatureURL = "";

	/**
	 * Versions are doubles, so callers compare them numerically; each starts at 0 until set.
	 */
	private boolean mIsUsingConnectPlus = false;
	private boolean mIsPP2 = false;
	private boolean mIsPrimaryResident = false;
	private double mVoyagerConnectVersion = 0;
	private double mConciergeConnectVersion = 0;
	private double mRentCafeVersion = 0;

	/**
	 * Amounts are plain doubles with no currency attached; mCurrencyCode is the only currency
	 * context kept, and no rounding, sign or range check happens on set.
	 */
	private double mMaxPaymentAmount = 0;
	private double mAccountBalance = 0;
	private double mPrepaymentAmount = 0;
	private double mPendingPaymentAmount = 0;

	/**
	 * These monthly amounts are stored independently of mRent; nothing in this class keeps them
	 * consistent with each other.
	 */
	private double mMonthlyChargeAmount = 0;
	private double mMonthlyAutoPayment = 0;

	/**
	 * Free-text narratives, stored as given and defaulting to "".
	 */
	private String mPrePayCustomNarrative = "";
	private String mPayAccountCustomNarrative = "";
	private String mPaymentCustomNarrative = "";
	private String mMaintenanceCustomNarrative = "";

	/**
	 * Payment-method switches default to false, so a profile loaded without payment settings
	 * reports no one-time or recurring method until set.
	 */
	private boolean mIsInactive = false;
	private boolean mIsOneTimeAchEnabled = false;
	private boolean mIsOneTimeCreditCardEnabled = false;
	private boolean mIsOneTimeDebitCardEnabled = false;
	private boolean mIsRecurringAchEnabled = false;
	private boolean mIsRecurringCreditCardEnabled = false;
	private boolean mIsRecurringDebitCardEnabled = false;

	/**
	 * Each gateway flag stands alone; nothing here makes them exclusive, so more than one may be
	 * true at once.
	 */
	private boolean mIsThirdPartyPaymentEnabled = false;
	private boolean mIsWorldPayPaymentEnabled = false;
	private boolean mIsSagePayPaymentEnabled = false;
	private boolean mIsPayPalPaymentEnabled = false;
	private boolean mIsCCAvenuePaymentEnabled = false;
	private boolean mIsEMSPaymentEnabled = false;
	private boolean mIsUAEPGSPaymentEnabled = false;
	private boolean mIsMPGSPaymentEnabled = false;
	private boolean mCanAddBankAccount = false;

	/**
	 * These method-level switches are separate from the one-time and recurring switches above;
	 * none is derived from another.
	 */
	private boolean mIsAchPaymentEnabled = false;
	private boolean mIsCreditCardPaymentEnabled = false;
	private boolean mIsDebitCardPaymentEnabled = false;
	private boolean mCanAddCreditCardAccount = false;
	private boolean mCanAddDebitCardAccount = false;

	private boolean mIsUsingPaymentManager = false;
	private boolean mIsUsingPWIO = false;

	private boolean mShouldShowPaymentRecentActivity = false;

	/**
	 * The concierge hide flags default to true, the opposite of most flags here, so concierge
	 * sections read as hidden until a caller clears each one. Autopay and maintenance request
	 * start as shown.
	 */
	private boolean mShouldHideConcierge = true;
	private boolean mShouldHideConciergeReservation = true;
	private boolean mShouldHideConciergeNoneReservationMenu = true;
	private boolean mShouldHideConciergeAuthorizedGuest = true;
	private boolean mShouldHideConciergePackageDelivery = true;
	private boolean mShouldHideConciergeAwayNotice = true;
	private boolean mShouldHideConciergeKeyTracking = true;
	private boolean mShouldHideConciergePreference = true;
	private boolean mShouldHideConciergeInHomeDelivery = true;
	private boolean mShouldHideAutoPay = false;
	private boolean mShouldHideMaintenanceRequest = false;

	/**
	 * The bulletin board starts as shown, while RSVP and image upload start off.
	 */
	private boolean mShowBulletinBoard = true;
	private boolean mShowRSVP = false;
	private boolean mCanUploadBulletinBoardImage = false;

	private boolean mCanAddWorkOrder = false;
	private boolean mCanAddWorkOrderAttachment = false;
	private boolean mShouldShowPriority = false;

	private boolean mShouldShowWorkOrderVendor = false;
	private boolean mShouldShowWorkOrderFullDescription = false;
	private boolean mShouldShowWorkOrderPetQuestion = false;
	private boolean mShouldShowWorkOrderTechnicianNotes = false;
	/**
	 * Access instructions are the one work-order field shown by default.
	 */
	private boolean mShouldShowWorkOrderAccessInstruction = true;
	/**
	 * The permission-to-enter default starts at No; its setter stores whatever it is given.
	 */
	private Common.WorkOrderPermissionToEnter mWorkOrderPermissionToEnterDefault = Common.WorkOrderPermissionToEnter.No;

	/**
	 * Completion markers start false; this class only stores them, and they are serialized with
	 * the rest of the profile.
	 */
	private boolean mIsPaymentAccountGetTaskCompleted = false;
	private boolean mIsPaymentInfoTaskCompleted = false;
	private boolean mIsCustomPageTaskCompleted = false;
	private boolean mIsResidentContactTaskCompleted = false;
	private boolean mIsWorkOrderHistoryTaskCompleted = false;

	private boolean mCanAddServiceRequest = false;
	private boolean mShowServiceRequestHistory = false;

	private boolean mIsNYLeaseRenewal = false;

	/**
	 * Section visibility flags, each independent and defaulting to false.
	 */
	private boolean mShouldShowPreferredMoC = false;
	private boolean mShouldShowLeaseRenewal = false;
	private boolean mShouldShowDocumentSigning = false;
	private boolean mShouldShowSmartHome = false;
	private boolean mShouldShowPaymentPercentageBox = false;

	/**
	 * The payment-only and maintenance-only flags are not checked against each other, so both may
	 * be true at once.
	 */
	private boolean mIsPaymentOnlyPortal = false;
	private boolean mIsMaintenanceOnlyPortal = false;
	/**
	 * Lease dates start null, so readers get null until set. The Calendar objects are stored and
	 * returned by reference, so changing a returned Calendar changes the profile's lease date.
	 */
	private Calendar mLeaseStartDate = null;
	private Calendar mLeaseEndDate = null;

	/**
	 * URLs and narratives for terms and privacy are separate fields; setting one leaves the other
	 * untouched.
	 */
	private String mTermOfServiceURL = "";
	private String mPrivacyPolicyURL = "";
	private String mTermOfServiceNarrative = "";
	private String mPrivacyPolicyNarrative = "";

	/**
	 * The referrals flag and its URL are independent, so the flag can be true while the URL is
	 * still "".
	 */
	private boolean mShowInspectionForm = false;
	private boolean mShowResidentReferrals = false;
	private String mResidentReferralsUrl = "";
	/**
	 * Stored separately from mIsPaymentOnlyPortal; neither flag affects the other.
	 */
	private boolean mHidePaymentSection = false;

	private boolean mIsRequestSubcategoryRequired = false;

	/**
	 * The tenant code and the flag for showing it are set separately.
	 */
	private String mTenantCode = "";
	private boolean mShowTenantCode = false;

	private boolean mIsUsingAchVerification = false;

	/**
	 * Rating and signature switches are separate from the rating period and narrative, which keep
	 * their values whatever the switches say.
	 */
	private boolean mIsUsingWorkOrderRating = false;
	private boolean mIsUsingWorkOrderSignature = false;
	private int mWorkOrderRatingPeriod = 0;
	private String mWorkOrderRatingNarrative = "";

	private boolean mShowTextToPay = false;
	private boolean mHideAutopayEndDate = false;

	/**
	 * The review flags are independent; recording a submitted review does not clear
	 * mShowPropertyReview.
	 */
	private boolean mShowPropertyReview = false;
	private boolean mHasSubmittedPropertyReview = false;
	/**
	 * Created once and kept for the life of the object; setPropertyReviewCategories refills this
	 * instance rather than replacing it.
	 */
	private ArrayList<String> mPropertyReviewCategories = new ArrayList<String>();


	/**
	 * The rent period is free text next to the numeric rent; nothing here links the two or checks
	 * the period's value.
	 */
	private String mRentPeriod = "";
	private double mRent = 0.0;
	private String mCountry = "";

	/**
	 * The deferral switch, URL, narrative and status are separate fields; enabling deferral leaves
	 * the status at Unknown until it is set.
	 */
	private boolean mIsPaymentDeferralEnabled = false;
	private String mPaymentDeferralUrl = "";
	private String mPaymentDeferralNarrative = "";
	private Common.PaymentDeferralStatus mPaymentDeferralStatus = Common.PaymentDeferralStatus.Unknown;

	/**
	 * Not derived from mCountry or mCountryCode; callers set it directly.
	 */
	private boolean mIsInternational = false;
	/**
	 * Kept as the raw id string; getPropertyTimeZone converts it on every call.
	 */
	private String mPropertyTimeZone = "";
	private String mAutopayLabel = "";

	private String mAchFeeMessage = "";

	private boolean mIsStudentGuarantor = false;
	private String mGuarantorProfileUrl = "";

	private String mPortalName = "";

	/**
	 * Another flag that defaults to true, unlike the concierge hide flags, which read the other
	 * way.
	 */
	private boolean mEnableConciergeContactlessPickupAuth = true;

	public long getPrimaryResId() {
		return mPrimaryResId;
	}

	public void setPrimaryResId(final long primaryResId) {
		this.mPrimaryResId = primaryResId;
	}

	public long getPmUserExId() {
		return this.mPmUserExId;
	}

	public void setPmUserExId(final long id) {
		this.mPmUserExId = id;
	}

	public String getPmUserExResXRefId() {
		return this.mPmUserExResXRefId;
	}

	public void setPmUserExResXRefId(final String pmUserExResXRefId) {
		this.mPmUserExResXRefId = pmUserExResXRefId;
	}

	/**
	 * Returns the trimmed first name, or "" when null was stored, so this getter never returns
	 * null even though setFirstName accepts null.
	 */
	public String getFirstName() {
		return this.mFirstName != null ? this.mFirstName.trim() : "";
	}

	public void setFirstName(final String firstName) {
		this.mFirstName = firstName;
	}

	/**
	 * Same trimming and null handling as getFirstName, applied to the last name.
	 */
	public String getLastName() {
		return this.mLastName != null ? this.mLastName.trim() : "";
	}

	public void setLastName(final String lastName) {
		this.mLastName = lastName;
	}

	/**
	 * Builds "first last" from the raw fields. The space test runs after the first name is
	 * appended, because the chained call evaluates its argument only then, so a space is added
	 * only when the first name is non-empty. Example: "Ana" and "Ruiz" give "Ana Ruiz"; "" and
	 * "Ruiz" give "Ruiz"; the final trim removes only outer whitespace.
	 */
	public String getFullName() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.mFirstName).append(sb.length() > 0 ? " " : "").append(this.mLastName);
		return sb.toString().trim();
	}

	public String getCompanyName() {
		return mCompanyName;
	}

	public void setCompanyName(final String companyName) {
		this.mCompanyName = companyName;
	}

	public String getPropertyName() {
		return mPropertyName;
	}

	public void setPropertyName(final String propertyName) {
		this.mPropertyName = propertyName;
	}

	public String getPropertyImageUrl() {
		return mPropertyImageUrl;
	}

	public void setPropertyImageUrl(final String propertyImageUrl) {
		this.mPropertyImageUrl = propertyImageUrl;
	}

	public String getPropertyAddress() {
		return mPropertyAddress;
	}

	/**
	 * The parameter shadows the field, so the this. prefix is what makes the assignment reach the
	 * field; the same holds for the other setters whose parameters start with m.
	 */
	public void setPropertyAddress(String mPropertyAddress) {
		this.mPropertyAddress = mPropertyAddress;
	}

	public String getPropertyCity() {
		return mPropertyCity;
	}

	public void setPropertyCity(String mPropertyCity) {
		this.mPropertyCity = mPropertyCity;
	}

	public String getPropertyState() {
		return mPropertyState;
	}

	public void setPropertyState(String mPropertyState) {
		this.mPropertyState = mPropertyState;
	}

	public String getPropertyPhoneNumber() {
		return mPropertyPhoneNumber;
	}

	public void setPropertyPhoneNumber(final String propertyPhoneNumber) {
		this.mPropertyPhoneNumber = propertyPhoneNumber;
	}

	public String getUnitCode() {
		return mUnitCode;
	}

	public void setUnitCode(final String unitCode) {
		this.mUnitCode = unitCode;
	}

	public String getCurrencyCode() {
		return mCurrencyCode;
	}

	public void setCurrencyCode(final String currencyCode) {
		this.mCurrencyCode = currencyCode;
	}

	public String getCountryCode() {
		return mCountryCode;
	}

	public void setCountryCode(final String countryCode) {
		this.mCountryCode = countryCode;
	}

	public double getVoyagerConnectVersion() {
		return mVoyagerConnectVersion;
	}

	public void setVoyagerConnectVersion(final double voyagerConnectVersion) {
		this.mVoyagerConnectVersion = voyagerConnectVersion;
	}

	public double getConciergeConnectVersion() {
		return mConciergeConnectVersion;
	}

	public void setConciergeConnectVersion(final double conciergeConnectVersion) {
		this.mConciergeConnectVersion = conciergeConnectVersion;
	}

	public double getRentCafeVersion() {
		return mRentCafeVersion;
	}

	public void setRentCafeVersion(final double rentCafeVersion) {
		this.mRentCafeVersion = rentCafeVersion;
	}

	public boolean isUsingConnectPlus() {
		return mIsUsingConnectPlus;
	}

	public void setIsUsingConnectPlus(boolean isUsingConnectPlus) {
		this.mIsUsingConnectPlus = isUsingConnectPlus;
	}

	public boolean isPP2() {
		return mIsPP2;
	}

	public void setIsPP2(boolean isPP2) {
		this.mIsPP2 = isPP2;
	}

	public String getVoyagerVersion() {
		return mVoyagerVersion;
	}

	public void setVoyagerVersion(String voyagerVersion) {
		this.mVoyagerVersion = voyagerVersion;
	}

	public String getPortalLoginUrl() {
		return mPortalLoginUrl;
	}

	public void setPortalLoginUrl(String portalLoginUrl) {
		this.mPortalLoginUrl = portalLoginUrl;
	}

	public String getDocumentSigningUrl() {
		return mDocumentSigningUrl;
	}

	public void setDocumentSigningUrl(String documentSigningUrl) {
		this.mDocumentSigningUrl = documentSigningUrl;
	}

	public String getMyDocumentsUrl() {
		return mMyDocumentsUrl;
	}

	public void setMyDocumentsUrl(String myDocumentsUrl) {
		this.mMyDocumentsUrl = myDocumentsUrl;
	}

	public String getLeaseRenewalUrl() {
		return mLeaseRenewalURL;
	}

	public void setLeaseRenewalUrl(String value) {
		this.mLeaseRenewalURL = value;
	}

	public String getReservationSignatureURL() {
		return mReservationSignatureURL;
	}

	public void setReservationSignatureURL(final String reservationSignatureURL) {
		this.mReservationSignatureURL = reservationSignatureURL;
	}

	/**
	 * Returned as stored; this class does not compare payment amounts against this ceiling or
	 * against the balance.
	 */
	public double getMaxPaymentAmount() {
		return this.mMaxPaymentAmount;
	}

	public void setMaxPaymentAmount(final double maxPaymentAmount) {
		this.mMaxPaymentAmount = maxPaymentAmount;
	}

	public double getAccountBalance() {
		return this.mAccountBalance;
	}

	public void setAccountBalance(final double accountBalance) {
		this.mAccountBalance = accountBalance;
	}

	public double getPrepaymentAmount() {
		return this.mPrepaymentAmount;
	}

	public void setPrepaymentAmount(final double prepaymentAmount) {
		this.mPrepaymentAmount = prepaymentAmount;
	}

	public double getPendingPaymentAmount() {
		return this.mPendingPaymentAmount;
	}

	public void setPendingPaymentAmount(final double pendingPaymentAmount) {
		this.mPendingPaymentAmount = pendingPaymentAmount;
	}

	public double getMonthlyChargeAmount() {
		return mMonthlyChargeAmount;
	}

	public void setMonthlyChargeAmount(final double monthlyChargeAmount) {
		this.mMonthlyChargeAmount = monthlyChargeAmount;
	}

	public double getMonthlyAutoPayment() {
		return mMonthlyAutoPayment;
	}

	public void setMonthlyAutoPayment(final double monthlyAutoPayment) {
		this.mMonthlyAutoPayment = monthlyAutoPayment;
	}

	public String getPrePayCustomNarrative() {
		return this.mPrePayCustomNarrative;
	}

	public void setPrePayCustomNarrative(final String prePayCustomNarrative) {
		this.mPrePayCustomNarrative = prePayCustomNarrative;
	}

	public String getPayAccountCustomNarrative() {
		return this.mPayAccountCustomNarrative;
	}

	public void setPayAccountCustomNarrative(final String payAccountCustomNarrative) {
		this.mPayAccountCustomNarrative = payAccountCustomNarrative;
	}

	public String getPaymentCustomNarrative() {
		return this.mPaymentCustomNarrative;
	}

	public void setPaymentCustomNarrative(final String paymentCustomNarrative) {
		this.mPaymentCustomNarrative = paymentCustomNarrative;
	}

	public String getMaintenanceCustomNarrative() {
		return this.mMaintenanceCustomNarrative;
	}

	public void setMaintenanceCustomNarrative(final String maintenanceCustomNarrative) {
		this.mMaintenanceCustomNarrative = maintenanceCustomNarrative;
	}

	public boolean isPrimaryResident() {
		return this.mIsPrimaryResident;
	}

	public void setIsPrimaryResident(final boolean isPrimaryResident) {
		this.mIsPrimaryResident = isPrimaryResident;
	}

	public boolean isInactive() {
		return this.mIsInactive;
	}

	public void setIsInactive(final boolean isInactive) {
		this.mIsInactive = isInactive;
	}

	public boolean isOneTimeAchEnabled() {
		return this.mIsOneTimeAchEnabled;
	}

	public void setIsOneTimeAchEnabled(final boolean isOneTimeAchEnabled) {
		this.mIsOneTimeAchEnabled = isOneTimeAchEnabled;
	}

	public boolean isOneTimeCreditCardEnabled() {
		return this.mIsOneTimeCreditCardEnabled;
	}

	public void setIsOneTimeCreditCardEnabled(final boolean isOneTimeCreditCardEnabled) {
		this.mIsOneTimeCreditCardEnabled = isOneTimeCreditCardEnabled;
	}

	public boolean isOneTimeDebitCardEnabled() {
		return this.mIsOneTimeDebitCardEnabled;
	}

	public void setIsOneTimeDebitCardEnabled(final boolean isOneTimeDebitCardEnabled) {
		this.mIsOneTimeDebitCardEnabled = isOneTimeDebitCardEnabled;
	}

	public boolean isRecurringAchEnabled() {
		return this.mIsRecurringAchEnabled;
	}

	public void setIsRecurringAchEnabled(final boolean isRecurringAchEnabled) {
		this.mIsRecurringAchEnabled = isRecurringAchEnabled;
	}

	public boolean isRecurringCreditCardEnabled() {
		return this.mIsRecurringCreditCardEnabled;
	}

	public void setIsRecurringCreditCardEnabled(final boolean isRecurringCreditCardEnabled) {
		this.mIsRecurringCreditCardEnabled = isRecurringCreditCardEnabled;
	}

	public boolean isRecurringDebitCardEnabled() {
		return this.mIsRecurringDebitCardEnabled;
	}

	public void setIsRecurringDebitCardEnabled(final boolean isRecurringDebitCardEnabled) {
		this.mIsRecurringDebitCardEnabled = isRecurringDebitCardEnabled;
	}

	public boolean isThirdPartyPaymentEnabled() {
		return mIsThirdPartyPaymentEnabled;
	}

	public void setThirdPartyPaymentEnabled(boolean thirdPartyPaymentEnabled) {
		mIsThirdPartyPaymentEnabled = thirdPartyPaymentEnabled;
	}

	public boolean isWorldPayPaymentEnabled() {
		return mIsWorldPayPaymentEnabled;
	}

	public void setWorldPayPaymentEnabled(boolean worldPayPaymentEnabled) {
		this.mIsWorldPayPaymentEnabled = worldPayPaymentEnabled;
	}

	public boolean isSagePayPaymentEnabled() {
		return mIsSagePayPaymentEnabled;
	}

	public void setSagePayPaymentEnabled(boolean sagePayPaymentEnabled) {
		this.mIsSagePayPaymentEnabled = sagePayPaymentEnabled;
	}

	public boolean isPayPalPaymentEnabled() {
		return mIsPayPalPaymentEnabled;
	}

	public void setPayPalPaymentEnabled(boolean payPalPaymentEnabled) {
		this.mIsPayPalPaymentEnabled = payPalPaymentEnabled;
	}

	public boolean isCCAvenuePaymentEnabled() {
		return mIsCCAvenuePaymentEnabled;
	}

	public void setCCAvenuePaymentEnabled(boolean isCCAvenuePaymentEnabled) {
		this.mIsCCAvenuePaymentEnabled = isCCAvenuePaymentEnabled;
	}

	/**
	 * The method names say EMSPay, but both read and write mIsEMSPaymentEnabled.
	 */
	public boolean isEMSPayPaymentEnabled() {
		return mIsEMSPaymentEnabled;
	}

	public void setEMSPayPaymentEnabled(boolean isEMSPaymentEnabled) {
		this.mIsEMSPaymentEnabled = isEMSPaymentEnabled;
	}

	public boolean isUAEPGSPaymentEnabled() {
		return mIsUAEPGSPaymentEnabled;
	}

	public void setUAEPGSPaymentEnabled(boolean isUAEPGSPaymentEnabled) {
		this.mIsUAEPGSPaymentEnabled = isUAEPGSPaymentEnabled;
	}

	public boolean isMPGSPaymentEnabled() {
		return mIsMPGSPaymentEnabled;
	}

	public void setMPGSPaymentEnabled(boolean isMPGSPaymentEnabled) {
		this.mIsMPGSPaymentEnabled = isMPGSPaymentEnabled;
	}

	public boolean isAchPaymentEnabled() {
		return this.mIsAchPaymentEnabled;
	}

	public void setAchPaymentEnabled(boolean isAchPaymentEnabled) {
		this.mIsAchPaymentEnabled = isAchPaymentEnabled;
	}

	public boolean isCreditCardPaymentEnabled() {
		return this.mIsCreditCardPaymentEnabled;
	}

	public void setCreditCardPaymentEnabled(boolean isCreditCardPaymentEnabled) {
		this.mIsCreditCardPaymentEnabled = isCreditCardPaymentEnabled;
	}

	public boolean isDebitCardPaymentEnabled() {
		return this.mIsDebitCardPaymentEnabled;
	}

	public void setDebitCardPaymentEnabled(boolean isDebitCardPaymentEnabled) {
		this.mIsDebitCardPaymentEnabled = isDebitCardPaymentEnabled;
	}

	public boolean shouldShowPaymentRecentActivity() {
		return this.mShouldShowPaymentRecentActivity;
	}

	public void setShouldShowPaymentRecentActivity(final boolean shouldShowPaymentRecentActivity) {
		this.mShouldShowPaymentRecentActivity = shouldShowPaymentRecentActivity;
	}

	public boolean isUsingPaymentManager() {
		return this.mIsUsingPaymentManager;
	}

	public void setIsUsingPaymentManager(final boolean isUsingPaymentManager) {
		this.mIsUsingPaymentManager = isUsingPaymentManager;
	}

	public boolean isUsingPWIO() {
		return this.mIsUsingPWIO;
	}

	public void setIsUsingPWIO(final boolean isUsingPWIO) {
		this.mIsUsingPWIO = isUsingPWIO;
	}

	/**
	 * Permissions to add accounts are independent flags; enabling a payment method does not set
	 * them.
	 */
	public boolean canAddBankAccount() {
		return this.mCanAddBankAccount;
	}

	public void setCanAddBankAccount(boolean canAddBankAccount) {
		this.mCanAddBankAccount = canAddBankAccount;
	}

	public boolean canAddCreditCardAccount() {
		return this.mCanAddCreditCardAccount;
	}

	public void setCanAddCreditCardAccount(boolean canAddCreditCardAccount) {
		this.mCanAddCreditCardAccount = canAddCreditCardAccount;
	}

	public boolean canAddDebitCardAccount() {
		return this.mCanAddDebitCardAccount;
	}

	public void setCanAddDebitCardAccount(boolean canAddDebitCardAccount) {
		this.mCanAddDebitCardAccount = canAddDebitCardAccount;
	}

	/**
	 * The top-level concierge flag is stored apart from the per-feature flags below; setting it
	 * leaves them as they were.
	 */
	public boolean shouldHideConcierge() {
		return this.mShouldHideConcierge;
	}

	public void setShouldHideConcierge(final boolean shouldHideConcierge) {
		this.mShouldHideConcierge = shouldHideConcierge;
	}

	public boolean shouldHideConciergeReservation() {
		return this.mShouldHideConciergeReservation;
	}

	public void setShouldHideConciergeReservation(final boolean shouldHideConciergeReservation) {
		this.mShouldHideConciergeReservation = shouldHideConciergeReservation;
	}

	public boolean shouldHideConciergeNoneReservationMenu() {
		return this.mShouldHideConciergeNoneReservationMenu;
	}

	public void setShouldHideConciergeNoneReservationMenu(final boolean shouldHideConciergeNoneReservationMenu) {
		this.mShouldHideConciergeNoneReservationMenu = shouldHideConciergeNoneReservationMenu;
	}

	public boolean shouldHideConciergeAuthorizedGuest() {
		return this.mShouldHideConciergeAuthorizedGuest;
	}

	public void setShouldHideConciergeAuthorizedGuest(final boolean shouldHideConciergeAuthorizedGuest) {
		this.mShouldHideConciergeAuthorizedGuest = shouldHideConciergeAuthorizedGuest;
	}

	public boolean shouldHideConciergePackageDelivery() {
		return this.mShouldHideConciergePackageDelivery;
	}

	public void setShouldHideConciergePackageDelivery(final boolean shouldHideConciergePackageDelivery) {
		this.mShouldHideConciergePackageDelivery = shouldHideConciergePackageDelivery;
	}

	public boolean shouldHideConciergeAwayNotice() {
		return this.mShouldHideConciergeAwayNotice;
	}

	public void setShouldHideConciergeAwayNotice(final boolean shouldHideConciergeAwayNotice) {
		this.mShouldHideConciergeAwayNotice = shouldHideConciergeAwayNotice;
	}

	public boolean shouldHideConciergeKeyTracking() {
		return this.mShouldHideConciergeKeyTracking;
	}

	public void setShouldHideConciergeKeyTracking(final boolean shouldHideConciergeKeyTracking) {
		this.mShouldHideConciergeKeyTracking = shouldHideConciergeKeyTracking;
	}

	/**
	 * The plural method name reads mShouldHideConciergePreference, the same field written by
	 * setShouldHideConciergePreference.
	 */
	public boolean shouldHideConciergePreferences() {
		return this.mShouldHideConciergePreference;
	}

	public void setShouldHideConciergePreference(final boolean shouldHideConciergePreference) {
		this.mShouldHideConciergePreference = shouldHideConciergePreference;
	}

	public boolean shouldHideConciergeInHomeDelivery() {
		return this.mShouldHideConciergeInHomeDelivery;
	}

	public void setShouldHideConciergeInHomeDelivery(final boolean shouldHideConciergeInHomeDelivery) {
		this.mShouldHideConciergeInHomeDelivery = shouldHideConciergeInHomeDelivery;
	}

	public boolean shouldHideAutoPay() {
		return this.mShouldHideAutoPay;
	}

	public void setShouldHideAutoPay(final boolean shouldHideAutoPay) {
		this.mShouldHideAutoPay = shouldHideAutoPay;
	}

	public boolean shouldHideMaintenanceRequest() {
		return this.mShouldHideMaintenanceRequest;
	}

	public void setShouldHideMaintenanceRequest(final boolean shouldHideMaintenanceRequest) {
		this.mShouldHideMaintenanceRequest = shouldHideMaintenanceRequest;
	}

	public boolean showBulletinBoard() {
		return this.mShowBulletinBoard;
	}

	public void setShowBulletinBoard(final boolean showBulletinBoard) {
		this.mShowBulletinBoard = showBulletinBoard;
	}

	public boolean showRSVP() {
		return this.mShowRSVP;
	}

	public void setShowRSVP(final boolean showRSVP) {
		this.mShowRSVP = showRSVP;
	}

	public boolean canUploadBulletinBoardImage() {
		return this.mCanUploadBulletinBoardImage;
	}

	public void setCanUploadBulletinBoardImage(final boolean canUploadImage) {
		this.mCanUploadBulletinBoardImage = canUploadImage;
	}

	public boolean isPaymentAccountGetTaskCompleted() {
		return mIsPaymentAccountGetTaskCompleted;
	}

	public void setIsPaymentAccountGetTaskCompleted(final boolean isPaymentAccountGetTaskCompleted) {
		this.mIsPaymentAccountGetTaskCompleted = isPaymentAccountGetTaskCompleted;
	}

	public boolean isPaymentInfoTaskCompleted() {
		return this.mIsPaymentInfoTaskCompleted;
	}

	public void setIsPaymentInfoTaskCompleted(final boolean isAccountInfoTaskCompleted) {
		this.mIsPaymentInfoTaskCompleted = isAccountInfoTaskCompleted;
	}

	public boolean isCustomPageTaskCompleted() {
		return this.mIsCustomPageTaskCompleted;
	}

	public void setIsCustomPageTaskCompleted(final boolean isCustomPageTaskCompleted) {
		this.mIsCustomPageTaskCompleted = isCustomPageTaskCompleted;
	}

	public boolean isResidentContactTaskCompleted() {
		return this.mIsResidentContactTaskCompleted;
	}

	public void setIsResidentContactTaskCompleted(final boolean isResidentContactTaskCompleted) {
		this.mIsResidentContactTaskCompleted = isResidentContactTaskCompleted;
	}

	public boolean isWorkOrderHistoryTaskCompleted() {
		return this.mIsWorkOrderHistoryTaskCompleted;
	}

	public void setIsWorkOrderHistoryTaskCompleted(final boolean isWorkOrderHistoryTaskCompleted) {
		this.mIsWorkOrderHistoryTaskCompleted = isWorkOrderHistoryTaskCompleted;
	}

	public boolean canAddWorkOrder() {
		return this.mCanAddWorkOrder;
	}

	public void setCanAddWorkOrder(boolean canAddWorkOrder) {
		this.mCanAddWorkOrder = canAddWorkOrder;
	}

	public boolean canAddWorkOrderAttachment() {
		return this.mCanAddWorkOrderAttachment;
	}

	public void setCanAddWorkOrderAttachment(boolean canAddWorkOrderAttachment) {
		this.mCanAddWorkOrderAttachment = canAddWorkOrderAttachment;
	}

	/**
	 * Backed by mShouldShowPriority; the WorkOrder part appears only in the method names.
	 */
	public boolean shouldShowWorkOrderPriority() {
		return this.mShouldShowPriority;
	}

	public void setShouldShowWorkOrderPriority(boolean shouldShowPriority) {
		this.mShouldShowPriority = shouldShowPriority;
	}

	public boolean shouldShowWorkOrderVendor() {
		return this.mShouldShowWorkOrderVendor;
	}

	public void setShouldShowWorkOrderVendor(final boolean show) {
		this.mShouldShowWorkOrderVendor = show;
	}

	public boolean shouldShowWorkOrderFullDescription() {
		return this.mShouldShowWorkOrderFullDescription;
	}

	public void setShouldShowWorkOrderFullDescription(boolean shouldShowWorkOrderFullDescription) {
		this.mShouldShowWorkOrderFullDescription = shouldShowWorkOrderFullDescription;
	}

	public boolean shouldShowWorkOrderTechnicianNotes() {
		return this.mShouldShowWorkOrderTechnicianNotes;
	}

	public void setShouldShowWorkOrderTechnicianNotes(boolean shouldShowWorkOrderTechnicianNotes) {
		this.mShouldShowWorkOrderTechnicianNotes = shouldShowWorkOrderTechnicianNotes;
	}

	public boolean shouldShowWorkOrderPetQuestion() {
		return this.mShouldShowWorkOrderPetQuestion;
	}

	public void setShouldShowWorkOrderPetQuestion(boolean shouldShowWorkOrderPetQuestion) {
		this.mShouldShowWorkOrderPetQuestion = shouldShowWorkOrderPetQuestion;
	}

	public boolean shouldShowWorkOrderAccessInstruction() {
		return this.mShouldShowWorkOrderAccessInstruction;
	}

	public void setShouldShowWorkOrderAccessInstruction(final boolean shouldShowWorkOrderAccessInstruction) {
		this.mShouldShowWorkOrderAccessInstruction = shouldShowWorkOrderAccessInstruction;
	}

	public Common.WorkOrderPermissionToEnter getWorkOrderPermissionToEnterDefault() {
		return this.mWorkOrderPermissionToEnterDefault;
	}

	public void setWorkOrderPermissionToEnterDefault(Common.WorkOrderPermissionToEnter workOrderPermissionToEnterDefault) {
		this.mWorkOrderPermissionToEnterDefault = workOrderPermissionToEnterDefault;
	}

	public boolean canAddServiceRequest() {
		return this.mCanAddServiceRequest;
	}

	public void setCanAddServiceRequest(final boolean canAddServiceRequest) {
		this.mCanAddServiceRequest = canAddServiceRequest;
	}

	public boolean showServiceRequestHistory() {
		return this.mShowServiceRequestHistory;
	}

	public void setShowServiceRequestHistory(boolean showServiceRequestHistory) {
		this.mShowServiceRequestHistory = showServiceRequestHistory;
	}

	public boolean isNYLeaseRenewal() {
		return mIsNYLeaseRenewal;
	}

	public void setNYLeaseRenewal(boolean NYLeaseRenewal) {
		mIsNYLeaseRenewal = NYLeaseRenewal;
	}

	public boolean shouldShowPreferredMoC() {
		return mShouldShowPreferredMoC;
	}

	public void setShouldShowPreferredMoC(boolean shouldShowPreferredMoC) {
		this.mShouldShowPreferredMoC = shouldShowPreferredMoC;
	}

	public boolean shouldShowLeaseRenewal() {
		return mShouldShowLeaseRenewal;
	}

	public void setShouldShowLeaseRenewal(boolean shouldShowLeaseRenewal) {
		this.mShouldShowLeaseRenewal = shouldShowLeaseRenewal;
	}

	public boolean shouldShowDocumentSigning() {
		return mShouldShowDocumentSigning;
	}

	public void setShouldShowDocumentSigning(boolean shouldShowDocumentSigning) {
		this.mShouldShowDocumentSigning = shouldShowDocumentSigning;
	}

	public boolean shouldShowSmartHome() {
		return mShouldShowSmartHome;
	}

	public void setShouldShowSmartHome(boolean shouldShowSmartHome) {
		this.mShouldShowSmartHome = shouldShowSmartHome;
	}

	public boolean shouldShowPaymentPercentageBox() {
		return mShouldShowPaymentPercentageBox;
	}

	public void setShouldShowPaymentPercentageBox(final boolean shouldShowPaymentPercentageBox) {
		this.mShouldShowPaymentPercentageBox = shouldShowPaymentPercentageBox;
	}

	public Calendar getLeaseStartDate() {
		return mLeaseStartDate;
	}

	public void setLeaseStartDate(Calendar mLeaseStartDate) {
		this.mLeaseStartDate = mLeaseStartDate;
	}

	public Calendar getLeaseEndDate() {
		return mLeaseEndDate;
	}

	public void setLeaseEndDate(Calendar mLeaseEndDate) {
		this.mLeaseEndDate = mLeaseEndDate;
	}

	public boolean isPaymentOnlyPortal() {
		return mIsPaymentOnlyPortal;
	}

	public void setIsPaymentOnlyPortal(boolean isPaymentOnlyPortal) {
		this.mIsPaymentOnlyPortal = isPaymentOnlyPortal;
	}

	public boolean isMaintenanceOnlyPortal() {
		return mIsMaintenanceOnlyPortal;
	}

	public void setIsMaintenanceOnlyPortal(boolean isMaintenanceOnlyPortal) {
		this.mIsMaintenanceOnlyPortal = isMaintenanceOnlyPortal;
	}

	public String getTermOfServiceURL() {
		return mTermOfServiceURL;
	}

	public void setTermOfServiceURL(String mTermOfServiceURL) {
		this.mTermOfServiceURL = mTermOfServiceURL;
	}

	public String getPrivacyPolicyURL() {
		return mPrivacyPolicyURL;
	}

	public void setPrivacyPolicyURL(String mPrivacyPolicyURL) {
		this.mPrivacyPolicyURL = mPrivacyPolicyURL;
	}

	public String getTermOfServiceNarrative() {
		return mTermOfServiceNarrative;
	}

	public void setTermOfServiceNarrative(String mTermOfServiceNarrative) {
		this.mTermOfServiceNarrative = mTermOfServiceNarrative;
	}

	public String getPrivacyPolicyNarrative() {
		return mPrivacyPolicyNarrative;
	}

	public void setPrivacyPolicyNarrative(String mPrivacyPolicyNarrative) {
		this.mPrivacyPolicyNarrative = mPrivacyPolicyNarrative;
	}

	public boolean showInspectionForm() {
		return this.mShowInspectionForm;
	}

	public void setShowInspectionForm(boolean showInspectionForm) {
		this.mShowInspectionForm = showInspectionForm;
	}

	public boolean showResidentReferrals() {
		return mShowResidentReferrals;
	}

	public void setShowResidentReferrals(boolean showResidentReferrals) {
		this.mShowResidentReferrals = showResidentReferrals;
	}

	public String getResidentReferralsUrl() {
		return this.mResidentReferralsUrl;
	}

	public void setResidentReferralsUrl(String residentReferralsUrl) {
		this.mResidentReferralsUrl = residentReferralsUrl;
	}

	public boolean hidePaymentSection() {
		return mHidePaymentSection;
	}

	public void setHidePaymentSection(boolean hidePaymentSection) {
		this.mHidePaymentSection = hidePaymentSection;
	}

	public boolean isRequestSubcategoryRequired() {
		return this.mIsRequestSubcategoryRequired;
	}

	public void setRequestSubcategoryRequired(final boolean isRequired) {
		this.mIsRequestSubcategoryRequired = isRequired;
	}

	public String getTenantCode() {
		return this.mTenantCode;
	}

	public void setTenantCode(String tenantCode) {
		this.mTenantCode = tenantCode;
	}

	public boolean showTenantCode() {
		return this.mShowTenantCode;
	}

	public void setShowTenantCode(boolean showTenantCode) {
		this.mShowTenantCode = showTenantCode;
	}

	public boolean isUsingAchVerification() {
		return this.mIsUsingAchVerification;
	}

	public void setIsUsingAchVerification(final boolean isUsingAchVerification) {
		this.mIsUsingAchVerification = isUsingAchVerification;
	}

	public boolean isUsingWorkOrderRating() {
		return mIsUsingWorkOrderRating;
	}

	public void setIsUsingWorkOrderRating(final boolean isUsingWorkOrderRating) {
		this.mIsUsingWorkOrderRating = isUsingWorkOrderRating;
	}

	/**
	 * Stored as given, with no unit or range check; 0 is the starting value.
	 */
	public int getWorkOrderRatingPeriod() {
		return this.mWorkOrderRatingPeriod;
	}

	public void setWorkOrderRatingPeriod(final int period) {
		this.mWorkOrderRatingPeriod = period;
	}

	public String getWorkOrderRatingNarrative() {
		return this.mWorkOrderRatingNarrative;
	}

	public void setWorkOrderRatingNarrative(final String narrative) {
		this.mWorkOrderRatingNarrative = narrative;
	}

	public boolean isUsingWorkOrderSignature() {
		return this.mIsUsingWorkOrderSignature;
	}

	public void setIsUsingWorkOrderSignature(final boolean isUsingWorkOrderSignature) {
		this.mIsUsingWorkOrderSignature = isUsingWorkOrderSignature;
	}

	public boolean showTextToPay() {
		return this.mShowTextToPay;
	}

	public void setShowTextToPay(final boolean showTextToPay) {
		this.mShowTextToPay = showTextToPay;
	}

	public boolean hideAutopayEndDate() {
		return this.mHideAutopayEndDate;
	}

	public void setHideAutopayEndDate(final boolean hideAutopayEndDate) {
		this.mHideAutopayEndDate = hideAutopayEndDate;
	}

	public boolean showPropertyReview() {
		return this.mShowPropertyReview;
	}

	public void setShowPropertyReview(final boolean showPropertyReview) {
		this.mShowPropertyReview = showPropertyReview;
	}

	public boolean hasSubmittedPropertyReview() {
		return this.mHasSubmittedPropertyReview;
	}

	public void setHasSubmittedPropertyReview(final boolean hasSubmittedPropertyReview) {
		this.mHasSubmittedPropertyReview = hasSubmittedPropertyReview;
	}

	/**
	 * Returns the live internal list, not a copy, so adding to or clearing the returned list
	 * changes this profile directly.
	 */
	public ArrayList<String> getPropertyReviewCategories() {
		return this.mPropertyReviewCategories;
	}

	/**
	 * Clears first and then copies the elements in, so the profile never holds the caller's list
	 * and later changes to categories do not appear here.
	 */
	public void setPropertyReviewCategories(final ArrayList<String> categories) {
		this.mPropertyReviewCategories.clear();
		// Null or empty input skips the copy and leaves the list empty. Example: setting a
		// two-item list and then null leaves zero items.
		if (categories != null && categories.size() >0)
			this.mPropertyReviewCategories.addAll(categories);
	}

	public String getRentPeriod() {
		return this.mRentPeriod;
	}

	public void setRentPeriod(final String rentPeriod) {
		this.mRentPeriod = rentPeriod;
	}

	public double getRent() {
		return this.mRent;
	}

	public void setRent(final double rent) {
		this.mRent = rent;
	}

	public String getCountry() {
		return this.mCountry;
	}

	public void setCountry(final String country) {
		this.mCountry = country;
	}

	public boolean isPaymentDeferralEnabled() {
		return this.mIsPaymentDeferralEnabled;
	}

	public void setPaymentDeferralEnabled(final boolean isEnabled) {
		this.mIsPaymentDeferralEnabled = isEnabled;
	}

	public boolean isInternational() {
		return this.mIsInternational;
	}

	public void setIsInternational(final boolean isInternational) {
		this.mIsInternational = isInternational;
	}

	public String getPaymentDeferralUrl() {
		return this.mPaymentDeferralUrl;
	}

	public void setPaymentDeferralUrl(final String paymentDeferralUrl) {
		this.mPaymentDeferralUrl = paymentDeferralUrl;
	}

	public String getPaymentDeferralNarrative() {
		return this.mPaymentDeferralNarrative;
	}

	public void setPaymentDeferralNarrative(final String paymentDeferralNarrative) {
		this.mPaymentDeferralNarrative = paymentDeferralNarrative;
	}

	public Common.PaymentDeferralStatus getPaymentDeferralStatus() {
		return this.mPaymentDeferralStatus;
	}

	public void setPaymentDeferralStatus(final Common.PaymentDeferralStatus status) {
		this.mPaymentDeferralStatus = status;
	}

	/**
	 * Converts the stored id on each call and never returns null. A null or empty id skips the
	 * lookup and falls through to the default zone, and an exception from the lookup also gives
	 * the default zone. TimeZone.getTimeZone returns GMT for an id it does not recognise rather
	 * than throwing, so an unknown id yields GMT, not the default zone.
	 */
	public TimeZone getPropertyTimeZone() {
		TimeZone timeZone = null;
		try {
			if (this.mPropertyTimeZone != null && this.mPropertyTimeZone.length() > 0) {
				timeZone = TimeZone.getTimeZone(this.mPropertyTimeZone);
			}
		} catch (Exception e) {
			timeZone = TimeZone.getDefault();
		}

		// This null check covers the path where the lookup was skipped and timeZone was never
		// assigned.
		return timeZone == null ? TimeZone.getDefault() : timeZone;
	}

	public void setPropertyTimeZone(final String propertyTimeZone) {
		this.mPropertyTimeZone = propertyTimeZone;
	}

	/**
	 * Null becomes "" and surrounding whitespace is removed before the text reaches
	 * Formatter.capitalizeFirstLetter, so the formatter always receives a non-null string.
	 */
	public String getAutopayLabel() {
		return Formatter.capitalizeFirstLetter(this.mAutopayLabel != null ? this.mAutopayLabel.trim() : "");
	}

	public void setAutopayLabel(final String autopayLabel) {
		this.mAutopayLabel = autopayLabel;
	}

	public String getAchFeeMessage() {
		return this.mAchFeeMessage;
	}

	public void setAchFeeMessage(final String achFeeMessage) {
		this.mAchFeeMessage = achFeeMessage;
	}

	public boolean isStudentGuarantor() {
		return this.mIsStudentGuarantor;
	}

	public void setStudentGuarantor(final boolean isStudentGuarantor) {
		this.mIsStudentGuarantor = isStudentGuarantor;
	}

	public String getGuarantorProfileUrl() {
		return this.mGuarantorProfileUrl;
	}

	public void setGuarantorProfileUrl(final String url) {
		this.mGuarantorProfileUrl = url;
	}

	public String getPortalName() {
		return mPortalName;
	}

	public void setPortalName(final String portalName) {
		this.mPortalName = portalName;
	}

	public boolean isEnableConciergeContactlessPickupAuth() {
		return this.mEnableConciergeContactlessPickupAuth;
	}

	public void setEnableConciergeContactlessPickupAuth(boolean enableConciergeContactlessPickupAuth) {
		this.mEnableConciergeContactlessPickupAuth = enableConciergeContactlessPickupAuth;
	}

	/**
	 * Takes the first character of each trimmed name and upper-cases it. Example: "ana" and "
	 * ruiz" give "AR"; an empty first name with "ruiz" gives "R"; two null names give "".
	 */
	public String getInitials() {
		String firstInitial = this.mFirstName != null ? this.mFirstName.trim() : "";
		String lastInitial = this.mLastName != null ? this.mLastName.trim() : "";

		// The length test keeps charAt(0) from throwing StringIndexOutOfBoundsException on an
		// empty name, which stays "" and adds nothing to the result.
		if (firstInitial != null && firstInitial.length() > 0) {
			// toUpperCase with no argument uses the default locale, so the letter's case mapping
			// follows the device's locale settings.
			firstInitial = Character.toString(firstInitial.charAt(0)).toUpperCase();
		}
		if (lastInitial != null && lastInitial.length() > 0) {
			lastInitial = Character.toString(lastInitial.charAt(0)).toUpperCase();
		}

		// Joined without a separator, so the result is zero, one or two characters long.
		return firstInitial + lastInitial;
	}
}
