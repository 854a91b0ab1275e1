/*
 * Holds the result fields of a payment passed through an outside provider as plain strings:
 * status, transaction, log and cart ids, provider name, fee and total.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;

public class PaymentResponseThirdParty implements Serializable 
{

	private String mStatus = "";
	private String mTransId = "";
	private String mLogId = "";
	private String mCartId = "";
	private String mProvider = "";
	/**
	 * Both amounts are text defaulting to "0", so unset amounts read as zero once parsed; nothing
	 * here checks that they are numeric.
	 */
	private String mFeeAmt = "0";
	private String mTotAmt = "0";

	/**
	 * The TranStatus accessors read and write the mStatus field.
	 */
	public String getTranStatus()
	{
		return mStatus;
	}
	
	public void setTranStatus(String status)
	{
		mStatus = status;
	}
	
	public String getTransId()
	{
		return mTransId;
	}

	public void setTransId(String transId)
	{
		mTransId = transId;
	}
	
	public String getLogId()
	{
		return mLogId;
	}

	public void setLogId(String logId)
	{
		mLogId = logId;
	}
	
	public String getCartId()
	{
		return mCartId;
	}

	public void setCartId(String cartId)
	{
		mCartId = cartId;
	}
	
  public String getProvider()
  {
    return mProvider;
  }

  public void setProvider(String provider)
  {
    this.mProvider = provider;
  }
  
	public String getTotAmt()
	{
		return mTotAmt;
	}

	public void setTotAmt(String TotAmt)
	{
		mTotAmt = TotAmt;
	}
	
	public String getFeeAmt()
	{
		return mFeeAmt;
	} 
	
	public void setFeeAmt(String FeeAmt)
	{
		mFeeAmt = FeeAmt;
	}
}
