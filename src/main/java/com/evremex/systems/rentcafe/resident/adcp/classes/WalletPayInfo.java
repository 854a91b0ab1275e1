/*
 * Holds the state of one wallet-pay checkout as plain mutable fields, each with a getter and
 * setter, and computes nothing itself. For each card brand it keeps three separate doubles (fee,
 * payment amount and total) plus support flags. There is one set of flags for cards in general and
 * a second set prefixed Masterpass; the general set has no Diners flag while the Masterpass set
 * does. Payment-processor request and response strings, a list of receipts, log and tracking ids
 * and three progress flags sit beside them. Every field starts at zero, false, an empty string, an
 * empty collection or, for the type, Masterpass. No setter checks or converts its argument.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.util.ArrayList;
import java.util.HashMap;

public class WalletPayInfo
{
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to false with an empty description, so an instance that is never configured reports
     * no service fee; the flag and the description are held independently of each other.
     */
    private boolean                         mIsServiceFeeRequired = false;
    private String                          mServiceFeeDescription = "";
    /**
     * Per-brand fee amounts, one double per card network. Each starts at 0 and changes only
     * through its own setter, so an unset brand reads as a zero fee rather than as unknown.
     */
    private double mFeeAmex = 0;

    private double mFeeVisa = 0;

    private double mFeeMC = 0;

    private double mFeeDiners = 0;

    private double mFeeDiscover = 0;

    private double mFeeJcb = 0;

    private double mFeeUnionPay = 0;

    /**
     * Per-brand payment amounts, kept apart from the fees above and the totals below and starting
     * at 0 like them.
     */
    private double mPaymentAmountAmex = 0;

    private double mPaymentAmountVisa = 0;

    private double mPaymentAmountMC = 0;

    private double mPaymentAmountDiners = 0;

    private double mPaymentAmountDiscover = 0;

    private double mPaymentAmountJcb = 0;

    private double mPaymentAmountUnionPay = 0;

    /**
     * Totals are stored values, not sums worked out here. After setFeeVisa(2.50) and
     * setPaymentAmountVisa(100.00), getTotalVisa() still returns 0 until setTotalVisa(102.50) is
     * called, so whoever fills in fees and amounts also has to set the matching total. As doubles,
     * values such as 0.1 + 0.2 are not exact, and this class does no rounding.
     */
    private double mTotalAmex = 0;

    private double mTotalVisa = 0;

    private double mTotalMC = 0;

    private double mTotalDiners = 0;

    private double mTotalDiscover = 0;

    private double mTotalJcb = 0;

    private double mTotalUnionPay = 0;

    /**
     * General card-support flags for Visa, MC, Amex, Discover, JCB and UnionPay, all false by
     * default. Unlike the fee, amount and total fields, this set has no Diners entry.
     */
    private boolean mIsVisaSupported=false;

    private boolean mIsMCSupported=false;

    private boolean mIsAmexSupported=false;

    private boolean mIsDiscoverSupported=false;

    private boolean mIsJcbSupported=false;

    private boolean mIsUnionPaySupported=false;

    /**
     * Starts as an empty map rather than null, so reading it before any setter runs yields an
     * empty map.
     */
    private HashMap<String, String>    mTokenList = new HashMap<>();

    /**
     * Authentication and payment tokens plus two processor URLs, one general and one for wallet
     * pay; all start empty and are stored exactly as given.
     */
    private String                          mAuthenticationToken = "";
    private String                          mPaymentToken = "";
    private String                          mPaymentProcessorUrl = "";
    private String mPaymentProcessorWalletPayUrl = "";

    /**
     * Fields prefixed Pp hold payment-processor request and response values as raw strings. None
     * is parsed or validated here, so any numeric meaning of a status code or timestamp is left to
     * the code that reads it.
     */
    private String                          mPpRequestId = "";
    private String                          mPpCompanyCode = "";
    private String                          mPpKeyVersion = "";
    private String                          mPpRequestToken = "";
    private String                          mPpResponse = "";
    private String                          mPpTimeStamp = "";
    private String                          mPpStatus = "";
    private String                          mPpStatusCode = "";
    private String                          mPpMessage = "";

    /**
     * Starts as an empty list, so iterating it before any receipts are set does nothing.
     */
    private ArrayList<WalletPayPaymentProcessorReceipt>              mPpTransactions = new ArrayList<>();

    /**
     * Log and tracking identifiers, empty until set.
     */
    private String                          mResPayLogId = "";
    private String                          mTrackingId = "";
	
	/**
	 * Defaults to Masterpass, so an instance whose type is never set reports Masterpass rather
	 * than no type at all.
	 */
	private Common.WalletPayType			mWalletPayType = Common.WalletPayType.Masterpass;

    /**
     * Masterpass checkout settings. Both suppress flags default to false, so on a fresh instance
     * neither Suppress3Ds nor SuppressShippingAddress is turned on.
     */
    private String                          mMasterpassCheckoutId = "";
    private String                          mMasterpassCurrency = "";
    private String                          mMasterpassCartId = "";
    private String                          mMasterpassShippingLocationProfile = "";
    private boolean                         mMasterpassSuppress3Ds = false;
    private boolean							mMasterpassSuppressShippingAddress = false;

    /**
     * Masterpass-specific brand flags, all false at first and independent of the general flags
     * above; this set includes Diners, which the general set lacks.
     */
    private boolean mIsMasterpassVisaSupported=false;

    private boolean mIsMasterpassMcSupported=false;

    private boolean mIsMasterpassAmexSupported=false;

    private boolean mIsMasterpassDiscoverSupported=false;

    private boolean mIsMasterpassDinersSupported=false;

    private boolean mIsMasterpassJcbSupported=false;

    private boolean mIsMasterpassUnionPaySupported=false;

	/**
	 * Progress flags for the wallet-pay flow, all false at first. The class does not link them or
	 * enforce any order, so config can be marked retrieved while init is still false.
	 */
	private boolean							mIsWalletPayInitCompleted = false;

	private boolean							mIsWalletPayConfigRetrieved = false;

    private boolean                         mIsWalletPayCancelled = false;

    public boolean isServiceFeeRequired()
    {
        return mIsServiceFeeRequired;
    }

    /**
     * Leaves the description untouched, so switching the fee off keeps any description text set
     * earlier.
     */
    public void setServiceFeeRequired(boolean pIsServiceFeeRequired) {
        mIsServiceFeeRequired = pIsServiceFeeRequired;
    }

    public String getServiceFeeDescription() {
        return mServiceFeeDescription;
    }

    public void setServiceFeeDescription(String pServiceFeeDescription) {
        mServiceFeeDescription = pServiceFeeDescription;
    }

    public double getFeeAmex() {
        return mFeeAmex;
    }

    public void setFeeAmex(double pFeeAmex) {
        mFeeAmex = pFeeAmex;
    }

    public double getFeeVisa() {
        return mFeeVisa;
    }

    public void setFeeVisa(double pFeeVisa) {
        mFeeVisa = pFeeVisa;
    }

    public double getFeeMC() {
        return mFeeMC;
    }

    public void setFeeMC(double pFeeMC) {
        mFeeMC = pFeeMC;
    }

    public double getFeeDiners() {
        return mFeeDiners;
    }

    public void setFeeDiners(double pFeeDiners) {
        mFeeDiners = pFeeDiners;
    }

    public double getFeeDiscover() {
        return mFeeDiscover;
    }

    public void setFeeDiscover(double pFeeDiscover) {
        mFeeDiscover = pFeeDiscover;
    }

    public double getFeeJcb() {
        return mFeeJcb;
    }

    public void setFeeJcb(double pFeeJcb) {
        mFeeJcb = pFeeJcb;
    }

    public double getFeeUnionPay() {
        return mFeeUnionPay;
    }

    public void setFeeUnionPay(double pFeeUnionPay) {
        mFeeUnionPay = pFeeUnionPay;
    }

    public double getPaymentAmountAmex() {
        return mPaymentAmountAmex;
    }

    public void setPaymentAmountAmex(double pPaymentAmountAmex) {
        mPaymentAmountAmex = pPaymentAmountAmex;
    }

    public double getPaymentAmountVisa() {
        return mPaymentAmountVisa;
    }

    public void setPaymentAmountVisa(double pPaymentAmountVisa) {
        mPaymentAmountVisa = pPaymentAmountVisa;
    }

    public double getPaymentAmountMC() {
        return mPaymentAmountMC;
    }

    public void setPaymentAmountMC(double pPaymentAmountMC) {
        mPaymentAmountMC = pPaymentAmountMC;
    }

    public double getPaymentAmountDiners() {
        return mPaymentAmountDiners;
    }

    public void setPaymentAmountDiners(double pPaymentAmountDiners) {
        mPaymentAmountDiners = pPaymentAmountDiners;
    }

    public double getPaymentAmountDiscover() {
        return mPaymentAmountDiscover;
    }

    public void setPaymentAmountDiscover(double pPaymentAmountDiscover) {
        mPaymentAmountDiscover = pPaymentAmountDiscover;
    }

    public double getPaymentAmountJcb() {
        return mPaymentAmountJcb;
    }

    public void setPaymentAmountJcb(double pPaymentAmountJcb) {
        mPaymentAmountJcb = pPaymentAmountJcb;
    }

    public double getPaymentAmountUnionPay() {
        return mPaymentAmountUnionPay;
    }

    public void setPaymentAmountUnionPay(double pPaymentAmountUnionPay) {
        mPaymentAmountUnionPay = pPaymentAmountUnionPay;
    }

    public double getTotalAmex() {
        return mTotalAmex;
    }

    public void setTotalAmex(double pTotalAmex) {
        mTotalAmex = pTotalAmex;
    }

    public double getTotalVisa() {
        return mTotalVisa;
    }

    public void setTotalVisa(double pTotalVisa) {
        mTotalVisa = pTotalVisa;
    }

    public double getTotalMC() {
        return mTotalMC;
    }

    public void setTotalMC(double pTotalMC) {
        mTotalMC = pTotalMC;
    }

    public double getTotalDiners() {
        return mTotalDiners;
    }

    public void setTotalDiners(double pTotalDiners) {
        mTotalDiners = pTotalDiners;
    }

    public double getTotalDiscover() {
        return mTotalDiscover;
    }

    public void setTotalDiscover(double pTotalDiscover) {
        mTotalDiscover = pTotalDiscover;
    }

    public double getTotalJcb() {
        return mTotalJcb;
    }

    public void setTotalJcb(double pTotalJcb) {
        mTotalJcb = pTotalJcb;
    }

    public void setTotalUnionPay(double pTotalUnionPay) {
        mTotalUnionPay = pTotalUnionPay;
    }

    public double getTotalUnionPay()
    {
        return mTotalUnionPay;
    }

    public boolean isVisaSupported() {
        return mIsVisaSupported;
    }

    /**
     * Changes only the general flag. After setVisaSupported(true), isMasterpassVisaSupported()
     * still returns false until setMasterpassVisaSupported(true) is called.
     */
    public void setVisaSupported(boolean pIsVisaSupported) {
        mIsVisaSupported = pIsVisaSupported;
    }

    public boolean isMCSupported() {
        return mIsMCSupported;
    }

    public void setMCSupported(boolean pIsMCSupported) {
        mIsMCSupported = pIsMCSupported;
    }

    public boolean isAmexSupported() {
        return mIsAmexSupported;
    }

    public void setAmexSupported(boolean pIsAmexSupported) {
        mIsAmexSupported = pIsAmexSupported;
    }

    public boolean isDiscoverSupported() {
        return mIsDiscoverSupported;
    }

    public void setDiscoverSupported(boolean pIsDiscoverSupported) {
        mIsDiscoverSupported = pIsDiscoverSupported;
    }

    public boolean isJcbSupported() {
        return mIsJcbSupported;
    }

    public void setJcbSupported(boolean pIsJcbSupported) {
        mIsJcbSupported = pIsJcbSupported;
    }

    public boolean isUnionPaySupported() {
        return mIsUnionPaySupported;
    }

    public void setUnionPaySupported(boolean pIsUnionPaySupported) {
        mIsUnionPaySupported = pIsUnionPaySupported;
    }

    /**
     * Returns the stored map itself, not a copy, so a put by the caller changes this object's
     * token state.
     */
    public HashMap<String, String> getTokenList() {
        return mTokenList;
    }

    /**
     * Stores the caller's map reference without copying. Later changes to that map show up here,
     * and a null argument is kept and returned by getTokenList.
     */
    public void setTokenList(HashMap<String, String> pTokenList) {
        mTokenList = pTokenList;
    }

    public String getAuthenticationToken() {
        return mAuthenticationToken;
    }

    public void setAuthenticationToken(String pAuthenticationToken) {
        mAuthenticationToken = pAuthenticationToken;
    }

    public String getPaymentToken() {
        return mPaymentToken;
    }

    public void setPaymentToken(String pPaymentToken) {
        mPaymentToken = pPaymentToken;
    }

    public String getPaymentProcessorUrl() {
        return mPaymentProcessorUrl;
    }

    public void setPaymentProcessorUrl(String pPaymentProcessorUrl) {
        mPaymentProcessorUrl = pPaymentProcessorUrl;
    }

    public String getPaymentProcessorWalletPayUrl() {
        return mPaymentProcessorWalletPayUrl;
    }

    public void setPaymentProcessorWalletPayUrl(final String pPaymentProcessorWalletPayUrl) {
        mPaymentProcessorWalletPayUrl = pPaymentProcessorWalletPayUrl;
    }

    public String getPpRequestId() {
        return mPpRequestId;
    }

    public void setPpRequestId(String pPpRequestId) {
        mPpRequestId = pPpRequestId;
    }

    public String getPpCompanyCode() {
        return mPpCompanyCode;
    }

    public void setPpCompanyCode(String pPpCompanyCode) {
        mPpCompanyCode = pPpCompanyCode;
    }

    public String getPpKeyVersion() {
        return mPpKeyVersion;
    }

    public void setPpKeyVersion(String pPpKeyVersion) {
        mPpKeyVersion = pPpKeyVersion;
    }

    public String getPpRequestToken() {
        return mPpRequestToken;
    }

    public void setPpRequestToken(String pPpRequestToken) {
        mPpRequestToken = pPpRequestToken;
    }

    public String getPpResponse() {
        return mPpResponse;
    }

    public void setPpResponse(String pPpResponse) {
        mPpResponse = pPpResponse;
    }

    public String getPpTimeStamp() {
        return mPpTimeStamp;
    }

    public void setPpTimeStamp(String pPpTimeStamp) {
        mPpTimeStamp = pPpTimeStamp;
    }

    public String getPpStatus() {
        return mPpStatus;
    }

    public void setPpStatus(String pPpStatus) {
        mPpStatus = pPpStatus;
    }

    public String getPpStatusCode() {
        return mPpStatusCode;
    }

    public void setPpStatusCode(String pPpStatusCode) {
        mPpStatusCode = pPpStatusCode;
    }

    public String getPpMessage() {
        return mPpMessage;
    }

    public void setPpMessage(String pPpMessage) {
        mPpMessage = pPpMessage;
    }

    /**
     * Returns the stored list itself, so adding a receipt to the returned list adds it to this
     * object.
     */
    public ArrayList<WalletPayPaymentProcessorReceipt> getPpTransactions() {
        return mPpTransactions;
    }

    /**
     * Swaps in the caller's list without copying. Both sides then share one list, and null is
     * stored as given.
     */
    public void setPpTransactions(ArrayList<WalletPayPaymentProcessorReceipt> pPpTransactions) {
        mPpTransactions = pPpTransactions;
    }

    public String getResPayLogId() {
        return mResPayLogId;
    }

    public void setResPayLogId(String pResPayLogId) {
        mResPayLogId = pResPayLogId;
    }

    public String getTrackingId() {
        return mTrackingId;
    }

    public void setTrackingId(String pTrackingId) {
        mTrackingId = pTrackingId;
    }

    public Common.WalletPayType getWalletPayType() {
        return mWalletPayType;
    }

    /**
     * Accepts null without a check, after which getWalletPayType returns null instead of the
     * Masterpass default.
     */
    public void setWalletPayType(Common.WalletPayType pWalletPayType) {
        mWalletPayType = pWalletPayType;
    }

    public String getMasterpassCheckoutId() {
        return mMasterpassCheckoutId;
    }

    public void setMasterpassCheckoutId(String pMasterpassCheckoutId) {
        mMasterpassCheckoutId = pMasterpassCheckoutId;
    }

    public String getMasterpassCurrency() {
        return mMasterpassCurrency;
    }

    public void setMasterpassCurrency(String pMasterpassCurrency) {
        mMasterpassCurrency = pMasterpassCurrency;
    }

    public String getMasterpassCartId() {
        return mMasterpassCartId;
    }

    public void setMasterpassCartId(String pMasterpassCartId) {
        mMasterpassCartId = pMasterpassCartId;
    }

    public String getMasterpassShippingLocationProfile() {
        return mMasterpassShippingLocationProfile;
    }

    public void setMasterpassShippingLocationProfile(String pMasterpassShippingLocationProfile) {
        mMasterpassShippingLocationProfile = pMasterpassShippingLocationProfile;
    }

    public boolean isMasterpassSuppress3Ds() {
        return mMasterpassSuppress3Ds;
    }

    public void setMasterpassSuppress3Ds(boolean pMasterpassSuppress3Ds) {
        mMasterpassSuppress3Ds = pMasterpassSuppress3Ds;
    }

    public boolean isMasterpassSuppressShippingAddress() {
        return mMasterpassSuppressShippingAddress;
    }

    public void setMasterpassSuppressShippingAddress(boolean pMasterpassSuppressShippingAddress) {
        mMasterpassSuppressShippingAddress = pMasterpassSuppressShippingAddress;
    }

    public boolean isMasterpassVisaSupported() {
        return mIsMasterpassVisaSupported;
    }

    public void setMasterpassVisaSupported(boolean pIsMasterpassVisaSupported) {
        mIsMasterpassVisaSupported = pIsMasterpassVisaSupported;
    }

    public boolean isMasterpassMcSupported() {
        return mIsMasterpassMcSupported;
    }

    public void setMasterpassMcSupported(boolean pIsMasterpassMcSupported) {
        mIsMasterpassMcSupported = pIsMasterpassMcSupported;
    }

    public boolean isMasterpassAmexSupported() {
        return mIsMasterpassAmexSupported;
    }

    public void setMasterpassAmexSupported(boolean pIsMasterpassAmexSupported) {
        mIsMasterpassAmexSupported = pIsMasterpassAmexSupported;
    }

    public boolean isMasterpassDiscoverSupported() {
        return mIsMasterpassDiscoverSupported;
    }

    public void setMasterpassDiscoverSupported(boolean pIsMasterpassDiscoverSupported) {
        mIsMasterpassDiscoverSupported = pIsMasterpassDiscoverSupported;
    }

    public boolean isMasterpassDinersSupported() {
        return mIsMasterpassDinersSupported;
    }

    public void setMasterpassDinersSupported(boolean pIsMasterpassDinersSupported) {
        mIsMasterpassDinersSupported = pIsMasterpassDinersSupported;
    }

    public boolean isMasterpassJcbSupported() {
        return mIsMasterpassJcbSupported;
    }

    public void setMasterpassJcbSupported(boolean pIsMasterpassJcbSupported) {
        mIsMasterpassJcbSupported = pIsMasterpassJcbSupported;
    }

    public boolean isMasterpassUnionPaySupported() {
        return mIsMasterpassUnionPaySupported;
    }

    public void setMasterpassUnionPaySupported(boolean pIsMasterpassUnionPaySupported) {
        mIsMasterpassUnionPaySupported = pIsMasterpassUnionPaySupported;
    }

    /**
     * Returns only the stored flag; no other setter in this class changes it as a side effect.
     */
    public boolean isWalletPayInitCompleted() {
        return mIsWalletPayInitCompleted;
    }

    public void setWalletPayInitCompleted(boolean pIsWalletPayInitCompleted) {
        mIsWalletPayInitCompleted = pIsWalletPayInitCompleted;
    }

    public boolean isWalletPayConfigRetrieved() {
        return mIsWalletPayConfigRetrieved;
    }

    public void setWalletPayConfigRetrieved(boolean pIsWalletPayConfigRetrieved) {
        mIsWalletPayConfigRetrieved = pIsWalletPayConfigRetrieved;
    }

    /**
     * Independent of the other progress flags. Setting cancelled to true leaves init completed and
     * config retrieved as they were, so each flag has to be cleared separately to restart from a
     * fresh state.
     */
    public boolean isWalletPayCancelled() {
        return mIsWalletPayCancelled;
    }

    public void setWalletPayCancelled(boolean pIsWalletPayCancelled) {
        mIsWalletPayCancelled = pIsWalletPayCancelled;
    }
}
