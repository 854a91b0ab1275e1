/*
 * Holds the state of one wallet payment as plain fields with getters and setters. The state covers
 * per-card-brand fees, payment amounts and totals, which brands are accepted, a token map, several
 * token and id strings, the Pp request and response strings, a list of receipts and the wallet
 * type. No method computes or checks anything: each getter returns the field as last set and each
 * setter overwrites it, so callers must keep related fields consistent themselves. The map and
 * list are handed out and taken in by reference, not copied, and no method is synchronized.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every field starts at a usable default, so the getters of a newly built instance return false,
 * 0, empty strings, an empty map and list, and the Masterpass type rather than null.
 */
public class WalletPay {
    private static final long serialVersionUID = 1L;
    /**
     * False until set, so a fresh instance reports that no service fee applies; the description
     * below is independent and is not cleared when this flag changes.
     */
    private boolean mIsServiceFeeRequired = false;
    private String mServiceFeeDescription = "";
    /**
     * Fees per card brand are kept as double, so decimal amounts such as 0.1 are stored only
     * approximately; nothing here ties a fee to its brand's payment amount or total.
     */
    private double mFeeAmex = 0;
    private double mFeeVisa = 0;
    private double mFeeMC = 0;
    private double mFeeDiners = 0;
    private double mFeeDiscover = 0;
    private double mFeeJcb = 0;
    private double mFeeUnionPay = 0;
    /**
     * Payment amounts per brand are each set on their own; a value set for one brand does not
     * affect any other brand's amount, fee or total.
     */
    private double mPaymentAmountAmex = 0;
    private double mPaymentAmountVisa = 0;
    private double mPaymentAmountMC = 0;
    private double mPaymentAmountDiners = 0;
    private double mPaymentAmountDiscover = 0;
    private double mPaymentAmountJcb = 0;
    private double mPaymentAmountUnionPay = 0;
    /**
     * Totals are stored, not derived. With a Visa fee of 2.5 and a Visa payment amount of 100,
     * getTotalVisa still returns 0 until setTotalVisa(102.5) is called.
     */
    private double mTotalAmex = 0;
    private double mTotalVisa = 0;
    private double mTotalMC = 0;
    private double mTotalDiners = 0;
    private double mTotalDiscover = 0;
    private double mTotalJcb = 0;
    private double mTotalUnionPay = 0;
    /**
     * All default to false, so until the caller sets them a fresh instance accepts no brand.
     */
    private boolean mIsVisaSupported = false;
    private boolean mIsMCSupported = false;
    private boolean mIsAmexSupported = false;
    private boolean mIsDiscoverSupported = false;
    private boolean mIsJcbSupported = false;
    private boolean mIsUnionPaySupported = false;
    /**
     * Starts empty; the map is exposed and replaced by reference, so changes made through the map
     * returned by getTokenList show up in this object.
     */
    private HashMap<String, String> mTokenList = new HashMap<>();
    /**
     * Token, id and Pp strings default to the empty string, not null; a setter given null stores
     * null, so callers that test for emptiness must handle both cases.
     */
    private String mAuthenticationToken = "";
    private String mPaymentToken = "";
    private String mPaymentProcessorUrl = "";
    private String mPpRequestId = "";
    private String mPpCompanyCode = "";
    private String mPpKeyVersion = "";
    private String mPpRequestToken = "";
    private String mPpResponse = "";
    private String mPpTimeStamp = "";
    private String mPpStatus = "";
    private String mPpStatusCode = "";
    private String mPpMessage = "";
    /**
     * Receipt list, empty by default and, like the token map, shared with callers by reference.
     */
    private ArrayList<WalletPayPaymentProcessorReceipt> mPpTransactions = new ArrayList<>();
    private String mResPayLogId = "";
    private String mTrackingId = "";
    /**
     * Defaults to Masterpass, so code that never calls setWalletPayType treats the payment as that
     * type.
     */
    private Common.WalletPayType mWalletPayType = Common.WalletPayType.Masterpass;

    public boolean isServiceFeeRequired() {
        return mIsServiceFeeRequired;
    }

    public void setServiceFeeRequired(boolean serviceFeeRequired) {
        mIsServiceFeeRequired = serviceFeeRequired;
    }

    public String getServiceFeeDescription() {
        return mServiceFeeDescription;
    }

    public void setServiceFeeDescription(String serviceFeeDescription) {
        mServiceFeeDescription = serviceFeeDescription;
    }

    public double getFeeAmex() {
        return mFeeAmex;
    }

    public void setFeeAmex(double feeAmex) {
        mFeeAmex = feeAmex;
    }

    public double getFeeVisa() {
        return mFeeVisa;
    }

    public void setFeeVisa(double feeVisa) {
        mFeeVisa = feeVisa;
    }

    public double getFeeMC() {
        return mFeeMC;
    }

    public void setFeeMC(double feeMC) {
        mFeeMC = feeMC;
    }

    public double getFeeDiners() {
        return mFeeDiners;
    }

    public void setFeeDiners(double feeDiners) {
        mFeeDiners = feeDiners;
    }

    public double getFeeDiscover() {
        return mFeeDiscover;
    }

    public void setFeeDiscover(double feeDiscover) {
        mFeeDiscover = feeDiscover;
    }

    public double getFeeJcb() {
        return mFeeJcb;
    }

    public void setFeeJcb(double feeJcb) {
        mFeeJcb = feeJcb;
    }

    public double getFeeUnionPay() {
        return mFeeUnionPay;
    }

    public void setFeeUnionPay(double feeUnionPay) {
        mFeeUnionPay = feeUnionPay;
    }

    public double getPaymentAmountAmex() {
        return mPaymentAmountAmex;
    }

    public void setPaymentAmountAmex(double paymentAmountAmex) {
        mPaymentAmountAmex = paymentAmountAmex;
    }

    public double getPaymentAmountVisa() {
        return mPaymentAmountVisa;
    }

    public void setPaymentAmountVisa(double paymentAmountVisa) {
        mPaymentAmountVisa = paymentAmountVisa;
    }

    public double getPaymentAmountMC() {
        return mPaymentAmountMC;
    }

    public void setPaymentAmountMC(double paymentAmountMC) {
        mPaymentAmountMC = paymentAmountMC;
    }

    public double getPaymentAmountDiners() {
        return mPaymentAmountDiners;
    }

    public void setPaymentAmountDiners(double paymentAmountDiners) {
        mPaymentAmountDiners = paymentAmountDiners;
    }

    public double getPaymentAmountDiscover() {
        return mPaymentAmountDiscover;
    }

    public void setPaymentAmountDiscover(double paymentAmountDiscover) {
        mPaymentAmountDiscover = paymentAmountDiscover;
    }

    public double getPaymentAmountJcb() {
        return mPaymentAmountJcb;
    }

    public void setPaymentAmountJcb(double paymentAmountJcb) {
        mPaymentAmountJcb = paymentAmountJcb;
    }

    public double getPaymentAmountUnionPay() {
        return mPaymentAmountUnionPay;
    }

    public void setPaymentAmountUnionPay(double paymentAmountUnionPay) {
        mPaymentAmountUnionPay = paymentAmountUnionPay;
    }

    /**
     * Reads only the stored field; changing the Amex fee or payment amount later leaves this value
     * as it was.
     */
    public double getTotalAmex() {
        return mTotalAmex;
    }

    public void setTotalAmex(double totalAmex) {
        mTotalAmex = totalAmex;
    }

    public double getTotalVisa() {
        return mTotalVisa;
    }

    public void setTotalVisa(double totalVisa) {
        mTotalVisa = totalVisa;
    }

    public double getTotalMC() {
        return mTotalMC;
    }

    public void setTotalMC(double totalMC) {
        mTotalMC = totalMC;
    }

    public double getTotalDiners() {
        return mTotalDiners;
    }

    public void setTotalDiners(double totalDiners) {
        mTotalDiners = totalDiners;
    }

    public double getTotalDiscover() {
        return mTotalDiscover;
    }

    public void setTotalDiscover(double totalDiscover) {
        mTotalDiscover = totalDiscover;
    }

    public double getTotalJcb() {
        return mTotalJcb;
    }

    public void setTotalJcb(double totalJcb) {
        mTotalJcb = totalJcb;
    }

    public double getTotalUnionPay() {
        return mTotalUnionPay;
    }

    public void setTotalUnionPay(double totalUnionPay) {
        mTotalUnionPay = totalUnionPay;
    }

    public boolean isVisaSupported() {
        return mIsVisaSupported;
    }

    public void setVisaSupported(boolean visaSupported) {
        mIsVisaSupported = visaSupported;
    }

    public boolean isMCSupported() {
        return mIsMCSupported;
    }

    public void setMCSupported(boolean MCSupported) {
        mIsMCSupported = MCSupported;
    }

    public boolean isAmexSupported() {
        return mIsAmexSupported;
    }

    public void setAmexSupported(boolean amexSupported) {
        mIsAmexSupported = amexSupported;
    }

    public boolean isDiscoverSupported() {
        return mIsDiscoverSupported;
    }

    public void setDiscoverSupported(boolean discoverSupported) {
        mIsDiscoverSupported = discoverSupported;
    }

    public boolean isJcbSupported() {
        return mIsJcbSupported;
    }

    /**
     * The JCB and UnionPay setters are named setIs..., unlike the other brand setters, so anything
     * that looks up setters by name must use these exact names.
     */
    public void setIsJcbSupported(boolean jcbSupported) {
        mIsJcbSupported = jcbSupported;
    }

    public boolean isUnionPaySupported() {
        return mIsUnionPaySupported;
    }

    public void setIsUnionPaySupported(boolean unionPaySupported) {
        mIsUnionPaySupported = unionPaySupported;
    }

    /**
     * Returns the live map, not a copy; putting or removing entries through it changes this
     * object's tokens.
     */
    public HashMap<String, String> getTokenList() {
        return mTokenList;
    }

    /**
     * Stores the given map itself; null is accepted and makes getTokenList return null afterwards.
     */
    public void setTokenList(HashMap<String, String> tokenList) {
        mTokenList = tokenList;
    }

    public String getAuthenticationToken() {
        return mAuthenticationToken;
    }

    public void setAuthenticationToken(String authenticationToken) {
        mAuthenticationToken = authenticationToken;
    }

    public String getPaymentToken() {
        return mPaymentToken;
    }

    public void setPaymentToken(String paymentToken) {
        mPaymentToken = paymentToken;
    }

    public String getPaymentProcessorUrl() {
        return mPaymentProcessorUrl;
    }

    public void setPaymentProcessorUrl(String paymentProcessorUrl) {
        mPaymentProcessorUrl = paymentProcessorUrl;
    }

    public String getPpRequestId() {
        return mPpRequestId;
    }

    public void setPpRequestId(String ppRequestId) {
        mPpRequestId = ppRequestId;
    }

    public String getPpCompanyCode() {
        return mPpCompanyCode;
    }

    public void setPpCompanyCode(String ppCompanyCode) {
        mPpCompanyCode = ppCompanyCode;
    }

    public String getPpKeyVersion() {
        return mPpKeyVersion;
    }

    public void setPpKeyVersion(String ppKeyVersion) {
        mPpKeyVersion = ppKeyVersion;
    }

    public String getPpRequestToken() {
        return mPpRequestToken;
    }

    public void setPpRequestToken(String ppRequestToken) {
        mPpRequestToken = ppRequestToken;
    }

    public String getPpResponse() {
        return mPpResponse;
    }

    public void setPpResponse(String ppResponse) {
        mPpResponse = ppResponse;
    }

    public String getPpTimeStamp() {
        return mPpTimeStamp;
    }

    public void setPpTimeStamp(String ppTimeStamp) {
        mPpTimeStamp = ppTimeStamp;
    }

    public String getPpStatus() {
        return mPpStatus;
    }

    public void setPpStatus(String ppStatus) {
        mPpStatus = ppStatus;
    }

    public String getPpStatusCode() {
        return mPpStatusCode;
    }

    public void setPpStatusCode(String ppStatusCode) {
        mPpStatusCode = ppStatusCode;
    }

    public String getPpMessage() {
        return mPpMessage;
    }

    public void setPpMessage(String ppMessage) {
        mPpMessage = ppMessage;
    }

    /**
     * Returns the live list; adding receipts to it adds them to this object.
     */
    public ArrayList<WalletPayPaymentProcessorReceipt> getPpTransactions() {
        return mPpTransactions;
    }

    /**
     * Keeps the caller's list reference; null is stored as is, replacing the empty default.
     */
    public void setPpTransactions(ArrayList<WalletPayPaymentProcessorReceipt> ppTransactions) {
        mPpTransactions = ppTransactions;
    }

    public String getResPayLogId() {
        return mResPayLogId;
    }

    public void setResPayLogId(String resPayLogId) {
        mResPayLogId = resPayLogId;
    }

    public String getTrackingId() {
        return mTrackingId;
    }

    public void setTrackingId(String trackingId) {
        mTrackingId = trackingId;
    }

    /**
     * Returns Masterpass unless setWalletPayType has been called, and null only if that call was
     * given null.
     */
    public Common.WalletPayType getWalletPayType() {
        return mWalletPayType;
    }

    /**
     * No check is made on the value, so null is stored as given.
     */
    public void setWalletPayType(Common.WalletPayType walletPayType) {
        mWalletPayType = walletPayType;
    }
}
