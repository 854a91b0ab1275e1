/*
 * Carries everything about one payment through the app as a Serializable bag of fields: the unpaid
 * charges, payment type and option, amounts, account and prepayment details, extra-fee text,
 * outcome flags and per-card-brand support flags. Nearly every member is a plain getter or setter
 * with no validation or cross-field checks. The only built value is the account description, which
 * either overload of setPaymentAccountDescription assembles from a bank or card object and
 * overwrites on each call. Defaults are empty strings, zero amounts, false flags, an empty charge
 * list, rent due day 1, and a null payment type and option.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.Serializable;
import java.util.ArrayList;

public class PaymentDetail implements Serializable
{
	/**
	 * Keeping this value fixed lets instances serialized earlier still deserialize after
	 * compatible edits; changing it makes Java reject those older streams with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;	//Required for Serializable
	
	/**
	 * Starts as an empty list rather than null, so getUnpaidCharges returns a usable list until
	 * setUnpaidCharges replaces it, possibly with null.
	 */
	private ArrayList<UnpaidCharge> mUnpaidCharges = new ArrayList<UnpaidCharge>();
	/**
	 * Has no initializer, so this field and the payment option stay null until their setters run;
	 * code comparing them must allow for that.
	 */
	private Common.PaymentType mPaymentType;
	private Common.PaymentOption mPaymentOption;
	/**
	 * Amounts such as this one start at zero, so an unset payment reads as 0.0 rather than as
	 * missing.
	 */
	private double mPaymentAmount = 0;
	/**
	 * Text fields default to empty strings, so their getters only return null if a setter was
	 * handed null.
	 */
	private String mPaymentAccountId = "";               
  private String mPaymentAccountType = "";
  private String mPaymentAccountNumber = "";
  private String mPaymentAccountEmail = "";
  private String mPaymentAccountDescription = "";
  private String mPrepaymentAccountId = "";
  private String mPrepaymentChargeCodeId = "";
  private double mPrepaymentAmount = 0;
  private double mPrepaymentAmountToPay = 0;
  private String mExtraFeeDescription = "";
  private double mExtraFeeAmount = 0;
  private String mExtraFeeText = "";
  private int mRoommateCount = 0;
  private boolean mIsPrepaymentAllowed = false;
  private boolean mIsPartialPaymentAllowed = false;
  private boolean mIsPP2Fee = false;
  private String mReceiptId = "";
  private String mTransactionDetails = "";
  private String mSoftDescriptor = "";
  private String mConfirmationCustomNarrative = "";
  private double mMaxPrepaymentAmount = 0;
  private boolean mIsInProgress = false;
  private boolean mIsCancelled = false;
  private boolean mIsDeclined = false;
  private boolean mIsMasterpassEnabled = false;
  private String mMasterpassCheckoutId = "";
  private boolean mHasAutopaySetup = false;
  private boolean mIsUsingPaymentAgent = false;
  private String mReferenceId = "";
  /**
   * Defaults to 1, and setRentDueDay stores any int without checking that it lies within a month.
   */
  private int mRentDueDay = 1;
  private boolean mIsFIFOReceipts = false;
  private boolean mIsPayNewestCharges = false;
  private boolean mIsOregonRents = false;
  /**
   * Each card brand has one credit flag and one debit flag; all start false, so every brand reads
   * as unsupported until its setters are called.
   */
  private boolean mIsVisaCreditSupported = false;
  private boolean mIsVisaDebitSupported = false;
  private boolean mIsMasterCardCreditSupported = false;
  private boolean mIsMasterCardDebitSupported = false;
  private boolean mIsAmexCreditSupported = false;
  private boolean mIsAmexDebitSupported = false;
  private boolean mIsDiscoverCreditSupported = false;
  private boolean mIsDiscoverDebitSupported = false;
  private boolean mIsDinerCreditSupported = false;
  private boolean mIsDinerDebitSupported = false;
  private boolean mIsJcbCreditSupported = false;
  private boolean mIsJcbDebitSupported = false;
  private boolean mIsUnionPayCreditSupported = false;
  private boolean mIsUnionPayDebitSupported = false;

  /**
   * Returns the stored list itself, not a copy, so adding or removing charges through it changes
   * this object.
   */
  public ArrayList<UnpaidCharge> getUnpaidCharges()
  {
  	return mUnpaidCharges;
  }

  /**
   * Keeps the caller's list reference as given; later edits to that list show up here, and null is
   * accepted.
   */
  public void setUnpaidCharges(ArrayList<UnpaidCharge> unpaidCharges)
  {
  	mUnpaidCharges = unpaidCharges;
  }

  public double getPaymentAmount()
  {
  	return mPaymentAmount;
  }
  
  /**
   * Stores the amount as is; nothing here checks it against the unpaid charges, the prepayment
   * values or the partial-payment flag.
   */
  public void setPaymentAmount(double amount)
  {
  	mPaymentAmount = amount;
  }

  public Common.PaymentOption getPaymentOption()
  {
  	return mPaymentOption;
  }

  public void setPaymentOption(Common.PaymentOption paymentOption)
  {
  	mPaymentOption = paymentOption;
  }

  public Common.PaymentType getPaymentType()
  {
  	return mPaymentType;
  }

  public void setPaymentType(Common.PaymentType paymentType)
  {
  	mPaymentType = paymentType;
  }

  public String getPaymentAccountId()
  {
    return mPaymentAccountId;
  }

  public void setPaymentAccountId(String paymentAccountId)
  {
    mPaymentAccountId = paymentAccountId;
  }

  public String getPaymentAccountType()
  {
    return mPaymentAccountType;
  }

  public void setPaymentAccountType(String paymentAccountType)
  {
    mPaymentAccountType = paymentAccountType;
  }

  public String getPaymentAccountNumber()
  {
    return mPaymentAccountNumber;
  }

  public void setPaymentAccountNumber(String paymentAccountNumber)
  {
    mPaymentAccountNumber = paymentAccountNumber;
  }

  public String getPaymentAccountEmail()
  {
    return mPaymentAccountEmail;
  }

  public void setPaymentAccountEmail(String paymentAccountEmail)
  {
    mPaymentAccountEmail = paymentAccountEmail;
  }
  
  /**
   * There is no plain String setter for this value; it changes only through the two overloads
   * below, each of which replaces it.
   */
  public String getPaymentAccountDescription()
  {
  	return mPaymentAccountDescription;
  }
  
  /**
   * Builds a three-part value joined by '#': account id, account holder name and the fixed tag
   * ACH. For id 12 and holder X the result is 12#X#ACH.
   */
  public void setPaymentAccountDescription(BankAccount bankAccount)
  {
  	StringBuilder accountDescription = new StringBuilder();
    
  	if (bankAccount != null)
		{
    	accountDescription.append(bankAccount.getAccountId());
    	accountDescription.append("#");
    	accountDescription.append(bankAccount.getAccountHolderName());
    	accountDescription.append("#");
    	accountDescription.append("ACH");
		}

  	// Assigned after the null check, so passing null clears any earlier description to an empty
  	// string instead of keeping it.
  	mPaymentAccountDescription = accountDescription.toString();
  }
  
  /**
   * Builds a four-part value joined by '#': card id, then card association plus a space plus card
   * number, then CC or DB, then the association again. For id 7, association A, number 1111 and a
   * credit card type the result is 7#A 1111#CC#A.
   */
  public void setPaymentAccountDescription(CreditCardAccount creditCard)
  {
  	StringBuilder accountDescription = new StringBuilder();
    
  	if (creditCard != null)
		{
    	accountDescription.append(creditCard.getCardId());
    	accountDescription.append("#");
    	accountDescription.append(creditCard.getCardAssociation());
    	accountDescription.append(" ");
    	accountDescription.append(creditCard.getCardNumber());
    	accountDescription.append("#");
    	// Only a card type equal to PaymentType.CreditCard yields CC; any other type, including
    	// null, falls through to DB.
    	accountDescription.append(creditCard.getCardType() == Common.PaymentType.CreditCard ? "CC" : "DB");
    	accountDescription.append("#");
    	accountDescription.append(creditCard.getCardAssociation());
		}

  	// As in the bank overload, a null card empties the description, and whichever of the two
  	// overloads ran last decides the stored value.
  	mPaymentAccountDescription = accountDescription.toString();
  }

  public String getPrepaymentAccountId()
  {
    return mPrepaymentAccountId;
  }

  public void setPrepaymentAccountId(String prepaymentAccountId)
  {
    mPrepaymentAccountId = prepaymentAccountId;
  }

  public String getPrepaymentChargeCodeId()
  {
  	return mPrepaymentChargeCodeId;
  }
  
  public void setPrepaymentChargeCodeId(String chargeCodeId)
  {
  	mPrepaymentChargeCodeId = chargeCodeId;
  }
  
  public double getPrepaymentAmount()
  {
    return mPrepaymentAmount;
  }

  public void setPrepaymentAmount(double prepaymentAmount)
  {
    mPrepaymentAmount = prepaymentAmount;
  }
  
  public double getPrepaymentAmountToPay()
  {
  	return mPrepaymentAmountToPay;
  }
  
  /**
   * Kept apart from the prepayment amount and the maximum prepayment amount; this class never
   * compares the three or checks the prepayment-allowed flag.
   */
  public void setPrepaymentAmountToPay(double amount)
  {
  	mPrepaymentAmountToPay = amount;
  }

  public String getExtraFeeDescription()
  {
    return mExtraFeeDescription;
  }

  public void setExtraFeeDescription(String extraFeeDescription)
  {
    mExtraFeeDescription = extraFeeDescription;
  }
  
  public double getExtraFeeAmount()
  {
    return mExtraFeeAmount;
  }

  public void setExtraFeeAmount(double extraFeeAmount)
  {
    mExtraFeeAmount = extraFeeAmount;
  }
  
  public String getExtraFeeText()
  {
    return mExtraFeeText;
  }

  public void setExtraFeeText(String extraFeeText)
  {
    mExtraFeeText = extraFeeText;
  }

  public int getRoommateCount()
  {
    return mRoommateCount;
  }

  /**
   * Stored without a range check, so zero or negative counts pass through unchanged.
   */
  public void setRoommateCount(int roommateCount)
  {
    mRoommateCount = roommateCount;
  }
  
  public boolean isPrepaymentAllowed()
  {
  	return mIsPrepaymentAllowed;
  }
  
  /**
   * The prepayment-allowed and partial-payment-allowed flags only record a choice; no setter in
   * this class consults them before storing an amount.
   */
  public void setIsPrepaymentAllowed(boolean isAllowed)
  {
  	mIsPrepaymentAllowed = isAllowed;
  }
  
  public boolean isPartialPaymentAllowed()
  {
  	return mIsPartialPaymentAllowed;
  }
  
  public void setIsPartialPaymentAllowed(boolean isAllowed)
  {
  	mIsPartialPaymentAllowed = isAllowed;
  }
  
  public boolean isPP2Fee()
  {
  	return mIsPP2Fee;
  }
  
  public void setIsPP2Fee(boolean isPP2Fee)
  {
  	mIsPP2Fee = isPP2Fee;
  }
  
  public String getReceiptId()
  {
  	return mReceiptId;
  }
  
  public void setReceiptId(String receiptId)
  {
  	mReceiptId = receiptId;
  }
	
	public String getSoftDescriptor()
	{
		return mSoftDescriptor;
	}
	
	public void setSoftDescriptor(String softDescriptor)
	{
		mSoftDescriptor = softDescriptor;
	}
	
  public String getTransactionDetails()
  {
  	return mTransactionDetails;
  }
  
  public void setTransactionDetails(String transactionDetails)
  {
  	mTransactionDetails = transactionDetails;
  }
  
  public double getMaxPrepaymentAmount()
  {
  	return mMaxPrepaymentAmount;
  }
  
  public void setMaxPrepaymentAmount(double amount)
  {
  	mMaxPrepaymentAmount = amount;
  }

  public String getConfirmationCustomNarrative()
  {
  	return mConfirmationCustomNarrative;
  }
  
  public void setConfirmationCustomNarrative(String narrative)
  {
  	mConfirmationCustomNarrative = narrative;
  }
  
  public boolean isInProgress()
  {
  	return mIsInProgress;
  }
  
  /**
   * The in-progress, cancelled and declined flags are independent: no setter clears another, so
   * all three can be true at the same time.
   */
  public void setInProgress(boolean isInProgress)
  {
  	mIsInProgress = isInProgress;
  }

  public boolean isCancelled()
  {
  	return mIsCancelled;
  }
  
  public void setIsCancelled(boolean isCancelled)
  {
  	mIsCancelled = isCancelled;
  }

  public boolean isDeclined()
  {
  	return mIsDeclined;
  }
  
  public void setIsDeclined(boolean isDeclined)
  {
  	mIsDeclined = isDeclined;
  }

  public boolean isMasterpassEnabled()
  {
  	return mIsMasterpassEnabled;
  }
  
  public void setMasterpassEnabled(boolean isEnabled)
  {
  	mIsMasterpassEnabled = isEnabled;
  }
  
	public String getMasterpassCheckoutId()
	{
		return mMasterpassCheckoutId;
	}
	
	public void setMasterpassCheckoutId(String checkoutId)
	{
		mMasterpassCheckoutId = checkoutId;
	}

  public boolean hasAutopaySetup()
  {
  	return mHasAutopaySetup;
  }
  
  public void setHasAutopaySetup(boolean hasAutopaySetup)
  {
  	mHasAutopaySetup = hasAutopaySetup;
  }

  public boolean isUsingPaymentAgent()
  {
  	return mIsUsingPaymentAgent;
  }
  
  public void setIsUsingPaymentAgent(boolean isUsingPaymentAgent)
  {
  	mIsUsingPaymentAgent = isUsingPaymentAgent;
  }

  public String getReferenceId()
  {
  	return mReferenceId;
  }
  
  public void setReferenceId(String referenceId)
  {
  	mReferenceId = referenceId;
  }
  
  public int getRentDueDay()
  {
    return mRentDueDay;
  }

  public void setRentDueDay(int rentDueDay)
  {
    mRentDueDay = rentDueDay;
  }
  
  /**
   * Each brand's credit and debit flags are set separately, so a brand can be marked as accepting
   * credit but not debit, or the reverse.
   */
  public boolean isVisaCreditSupported()
  {
    return mIsVisaCreditSupported;
  }

  public void setIsVisaCreditSupported(boolean isVisaCreditSupported)
  {
    mIsVisaCreditSupported = isVisaCreditSupported;
  }
  
  public boolean isVisaDebitSupported()
  {
    return mIsVisaDebitSupported;
  }

  public void setIsVisaDebitSupported(boolean isVisaDebitSupported)
  {
    mIsVisaDebitSupported = isVisaDebitSupported;
  }
  
  public boolean isMasterCardCreditSupported()
  {
    return mIsMasterCardCreditSupported;
  }

  public void setIsMasterCardCreditSupported(boolean isMasterCardCreditSupported)
  {
    mIsMasterCardCreditSupported = isMasterCardCreditSupported;
  }
  
  public boolean isMasterCardDebitSupported()
  {
    return mIsMasterCardDebitSupported;
  }

  public void setIsMasterCardDebitSupported(boolean isMasterCardDebitSupported)
  {
    mIsMasterCardDebitSupported = isMasterCardDebitSupported;
  }
  
  public boolean isAmexCreditSupported()
  {
    return mIsAmexCreditSupported;
  }

  public void setIsAmexCreditSupported(boolean isAmexCreditSupported)
  {
    mIsAmexCreditSupported = isAmexCreditSupported;
  }
  
  public boolean isAmexDebitSupported()
  {
    return mIsAmexDebitSupported;
  }

  public void setIsAmexDebitSupported(boolean isAmexDebitSupported)
  {
    mIsAmexDebitSupported = isAmexDebitSupported;
  }
  
  public boolean isDiscoverCreditSupported()
  {
    return mIsDiscoverCreditSupported;
  }

  public void setIsDiscoverCreditSupported(boolean isDiscoverCreditSupported)
  {
    mIsDiscoverCreditSupported = isDiscoverCreditSupported;
  }
  
  public boolean isDiscoverDebitSupported()
  {
    return mIsDiscoverDebitSupported;
  }

  public void setIsDiscoverDebitSupported(boolean isDiscoverDebitSupported)
  {
    mIsDiscoverDebitSupported = isDiscoverDebitSupported;
  }
  
  public boolean isDinerCreditSupported()
  {
    return mIsDinerCreditSupported;
  }

  public void setIsDinerCreditSupported(boolean isDinerCreditSupported)
  {
    mIsDinerCreditSupported = isDinerCreditSupported;
  }
  
  public boolean isDinerDebitSupported()
  {
    return mIsDinerDebitSupported;
  }

  public void setIsDinerDebitSupported(boolean isDinerDebitSupported)
  {
    mIsDinerDebitSupported = isDinerDebitSupported;
  }
  
  public boolean isJcbCreditSupported()
  {
    return mIsJcbCreditSupported;
  }

  public void setIsJcbCreditSupported(boolean isJcbCreditSupported)
  {
    mIsJcbCreditSupported = isJcbCreditSupported;
  }
  
  public boolean isJcbDebitSupported()
  {
    return mIsJcbDebitSupported;
  }

  public void setIsJcbDebitSupported(boolean isJcbDebitSupported)
  {
    mIsJcbDebitSupported = isJcbDebitSupported;
  }
  
  public boolean isUnionPayCreditSupported()
  {
    return mIsUnionPayCreditSupported;
  }

  public void setIsUnionPayCreditSupported(boolean isUnionPayCreditSupported)
  {
    mIsUnionPayCreditSupported = isUnionPayCreditSupported;
  }
  
  public boolean isUnionPayDebitSupported()
  {
    return mIsUnionPayDebitSupported;
  }

  public void setIsUnionPayDebitSupported(boolean isUnionPayDebitSupported)
  {
    mIsUnionPayDebitSupported = isUnionPayDebitSupported;
  }

  /**
   * Flag setters are not named uniformly: many take a setIs prefix, while this one and others such
   * as setInProgress and setFIFOReceipts drop it, so check the exact name before calling.
   */
  public boolean isOregonRents()
  {
    return mIsOregonRents;
  }

  public void setOregonRents(boolean isOregonRents)
  {
    mIsOregonRents = isOregonRents;
  }

  public boolean isFIFOReceipts()
  {
    return mIsFIFOReceipts;
  }

  public void setFIFOReceipts(boolean isFIFOReceipts)
  {
    mIsFIFOReceipts = isFIFOReceipts;
  }

  public boolean isPayNewestCharges()
  {
    return mIsPayNewestCharges;
  }

  public void setPayNewestCharges(boolean isPayNewestCharges)
  {
    this.mIsPayNewestCharges = isPayNewestCharges;
  }
}
