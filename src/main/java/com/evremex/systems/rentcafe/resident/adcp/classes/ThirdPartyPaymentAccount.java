/*
 * Describes a third-party payment provider as if it were a stored payment account, so it can sit
 * alongside other accounts. The constructor fills the id and both account-number strings from the
 * provider type. getDescription builds a display label from the holder name, the type and the last
 * characters of the number. clone and equals copy and compare every field.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common.PaymentThirdPartyType;

import java.io.Serializable;

public class ThirdPartyPaymentAccount implements Serializable {

	private static final long serialVersionUID = 1L;

	private int mAccountId = 0;
	private String mAccountHolderName = "";
	private String mAccountNumber = "";
	private String mAccountNumberUnmasked = "";
	private boolean mIsDefault = false;

	private PaymentThirdPartyType mAccountType;

	/**
	 * The type must not be null, because toString and the switch both throw NullPointerException
	 * on it. A type outside the seven cases keeps id 0 and empty account numbers.
	 */
	public ThirdPartyPaymentAccount(final PaymentThirdPartyType accountType) {
		this.mAccountType = accountType;
		this.mAccountHolderName = accountType.toString();

		// Each provider gets a fixed id and a placeholder account number
		switch (accountType) {
		case WorldPay:
			mAccountId = 1;
			mAccountNumber = "WP";
			mAccountNumberUnmasked = "WorldPay";
			break;
		case SagePay:
			mAccountId = 2;
			mAccountNumber = "SP";
			mAccountNumberUnmasked = "SagePay";
			break;
		case PayPal:
			mAccountId = 3;
			mAccountNumber = "PP";
			mAccountNumberUnmasked = "PayPal";
			break;
		case CCAvenue:
			mAccountId = 4;
			mAccountNumber = "CCAv";
			mAccountNumberUnmasked = "CCAvenue";
			break;
		case Ideal:
			mAccountId = 5;
			mAccountNumber = "EMS-IDEAL";
			mAccountNumberUnmasked = "EMSPAY";
			break;
		case UAEPGS:
			mAccountId = 6;
			mAccountNumber = "UAE";
			mAccountNumberUnmasked = "UAEPGS";
			break;
		case MPGS:
			mAccountId = 7;
			mAccountNumber = "MPGS";
			mAccountNumberUnmasked = "MPGS";
			break;
		}
	}

	public int getAccountId() {
		return mAccountId;
	}

	public void setAccountId(final int accountId) {
		this.mAccountId = accountId;
	}

	public String getAccountHolderName() {
		return mAccountHolderName;
	}

	public void setAccountHolderName(final String accountHolderName) {
		this.mAccountHolderName = accountHolderName;
	}

	public String getAccountNumber() {
		return mAccountNumber;
	}

	public void setAccountNumber(final String accountNumber) {
		this.mAccountNumber = accountNumber;
	}

	public String getAccountNumberUnmasked() {
		return mAccountNumberUnmasked;
	}

	public void setAccountNumberUnmasked(final String accountNumberUnmasked) {
		this.mAccountNumberUnmasked = accountNumberUnmasked;
	}

	public PaymentThirdPartyType getAccountType() {
		return mAccountType;
	}

	public void setAccountType(final PaymentThirdPartyType type) {
		this.mAccountType = type;
	}

	public boolean isDefault() {
		return mIsDefault;
	}

	public void setIsDefault(final boolean isDefault) {
		this.mIsDefault = isDefault;
	}

	/**
	 * Builds a label from the holder name, a space, and then the type with up to four trailing
	 * characters of the number, after asterisks are removed. The space is skipped when the holder
	 * name is empty.
	 */
	public String getDescription() {
		StringBuilder sb = new StringBuilder();

		sb.append(mAccountHolderName);
		if (sb.length() > 0) {
			sb.append(" ");
		}

		// For example, "****1234" becomes "1234". "EMS-IDEAL" has 9 characters and is cut to
		// "DEAL", while "WP" has fewer than 4 and is kept whole. A null number throws here.
		String acctNum = mAccountNumber.replace("*", "");
		if (acctNum.length() >= 4) {
			acctNum = acctNum.substring(acctNum.length() - 4);
		}

		sb.append("(").append(mAccountType).append(" - ").append(acctNum).append(")");

		return sb.toString();
	}

	/**
	 * The setters overwrite the constructor's defaults, so the copy matches this object field for
	 * field. A null type makes the constructor throw.
	 */
	public ThirdPartyPaymentAccount clone() {
		ThirdPartyPaymentAccount e = new ThirdPartyPaymentAccount(mAccountType);
		e.setAccountId(mAccountId);
		e.setAccountHolderName(mAccountHolderName);
		e.setAccountNumber(mAccountNumber);
		e.setAccountNumberUnmasked(mAccountNumberUnmasked);
		e.setAccountType(mAccountType);
		e.setIsDefault(mIsDefault);
		return e;
	}

	/**
	 * Two accounts are equal only when the id, the default flag and the type (compared by
	 * identity) match, and each of the three strings is either null on both sides or equal.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || !(o instanceof ThirdPartyPaymentAccount)) {
			return false;
		}

		ThirdPartyPaymentAccount e = (ThirdPartyPaymentAccount) o;
		return (e.getAccountId() == mAccountId
				&& e.isDefault() == mIsDefault
				&& e.getAccountType() == mAccountType
				&& (e.getAccountHolderName() == null && mAccountHolderName == null
						|| e.getAccountHolderName() != null && e.getAccountHolderName().equals(mAccountHolderName))
				&& (e.getAccountNumber() == null && mAccountNumber == null
						|| e.getAccountNumber() != null && e.getAccountNumber().equals(mAccountNumber))
				&& (e.getAccountNumberUnmasked() == null && mAccountNumberUnmasked == null
						|| e.getAccountNumberUnmasked() != null && e.getAccountNumberUnmasked().equals(
								mAccountNumberUnmasked)));
	}
}
