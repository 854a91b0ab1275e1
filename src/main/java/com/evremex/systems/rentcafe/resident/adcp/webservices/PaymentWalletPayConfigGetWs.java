/*
 * Asks the payment processor for wallet-pay fee details and writes the reply into a
 * caller-supplied WalletPayInfo. The reply supplies processor tokens, service-fee settings, the
 * supported card types with a fee, payment amount and total for each, and Masterpass checkout
 * options. getWalletPayConfig stores the WalletPayInfo, clears the section flags, builds the
 * request from fixed fields plus selected tokens, and posts it to that object's own processor URL.
 * startElement and endElement then act as a small state machine: boolean flags record which
 * section or card block is open, so that shared element names such as Description, Fee,
 * PaymentAmount and TotalPayAmount reach the right setter. The same WalletPayInfo is filled in
 * place and is also handed back by getWalletPayInfo, which returns null before the first request.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.adcp.classes.WalletPayInfo;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentWalletPayConfigGetWs extends WebServiceUtil
{
	//------------------------------------------------------------------------------
	// Public Methods
	//------------------------------------------------------------------------------
	
	public PaymentWalletPayConfigGetWs()
	{
		// Flags start cleared. getWalletPayConfig clears them again, so a reused instance does not
		// carry state from an earlier parse.
		mIsServiceFeeSection = false;
		mIsPaymentTypeSection = false;
		mIsCardTypeSection = false;
		mIsVisaSection = false;
		mIsMcSection = false;
		mIsAmexSection = false;
		mIsDiscoverSection = false;
		mIsJcbSection = false;
		mIsUnionPaySection = false;
	}	

	/**
	 * Returns the object passed to the last getWalletPayConfig call, now holding the parsed
	 * values, or null if no request has been made.
	 */
	public WalletPayInfo getWalletPayInfo()
	{
		return mWalletPayInfo;
	}
	
	//------------------------------------------------------------------------------
	// Overridden Methods From WebServiceUtil
	//------------------------------------------------------------------------------

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes)
		throws SAXException
	{
		super.startElement(uri, localName, name, attributes);		

		// Opening tags only raise section flags, and the matching closing tags in endElement lower
		// them. This is what lets nested elements with shared names be told apart.
		if (localName.equalsIgnoreCase("ServiceFee"))
		{
			mIsServiceFeeSection = true;
		}

		else if (localName.equalsIgnoreCase("Type"))
		{
			mIsPaymentTypeSection = true;
		}
		
		else if (localName.equalsIgnoreCase("CardType"))
		{
			mIsCardTypeSection = true;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
		throws SAXException
	{
		super.endElement(uri, localName, name);
		
		// Token and service-fee elements are stored whatever section is open, using the inherited
		// mCurrentValue text.
		if (localName.equalsIgnoreCase("RequestId"))
		{
			mWalletPayInfo.setPpRequestId(mCurrentValue);
		}
		
		else if (localName.equalsIgnoreCase("CompanyCode"))
		{
			mWalletPayInfo.setPpCompanyCode(mCurrentValue);
		}	     	
		
		else if (localName.equalsIgnoreCase("KeyVersion"))
		{
			mWalletPayInfo.setPpKeyVersion(mCurrentValue);
		}	
		
		else if (localName.equalsIgnoreCase("RequestToken"))
		{
			mWalletPayInfo.setPpRequestToken(mCurrentValue);
		}
		
		else if (localName.equalsIgnoreCase("Applicable"))
		{
			// Boolean.parseBoolean returns true only for "true" in any case, so a value of "1" or
			// "yes" sets the service-fee requirement to false.
			mWalletPayInfo.setServiceFeeRequired(Boolean.parseBoolean(mCurrentValue));
		}
		
		else if (localName.equalsIgnoreCase("Description"))
		{
			// Description is read only inside a ServiceFee block, so descriptions elsewhere in the
			// reply are ignored.
			if (mIsServiceFeeSection)
			{
				mWalletPayInfo.setServiceFeeDescription(mCurrentValue);
			}
		}
		
		else if (localName.equalsIgnoreCase("ServiceFee"))
		{
			mIsServiceFeeSection = false;
		}		
		
		else if (localName.equalsIgnoreCase("Code"))
		{
			// The Type check comes first. While mIsPaymentTypeSection is set, a Code never reaches
			// the card-type branch, so no card is recorded.
			if (mIsPaymentTypeSection)
			{
				if (mCurrentValue.equalsIgnoreCase("Credit"))
				{
					
				}
			}
			
			else if (mIsCardTypeSection)
			{
				// A matching card Code marks that card as supported and opens its card block. The
				// Fee, PaymentAmount and TotalPayAmount elements that follow go to that card until
				// CardType closes. Codes are compared without regard to case, and unknown codes
				// set no flag, so their amounts are dropped.
				if (mCurrentValue.equalsIgnoreCase("Visa"))
				{
					mWalletPayInfo.setVisaSupported(true);
					mIsVisaSection = true;
				}
				
				else if (mCurrentValue.equalsIgnoreCase("MC"))
				{
					mWalletPayInfo.setMCSupported(true);
					mIsMcSection = true;
				}
				
				else if (mCurrentValue.equalsIgnoreCase("Amex"))
				{
					mWalletPayInfo.setAmexSupported(true);
					mIsAmexSection = true;			
				}							
				
				else if (mCurrentValue.equalsIgnoreCase("Discover"))
				{
					mWalletPayInfo.setDiscoverSupported(true);
					mIsDiscoverSection = true;				
				}
				
				else if (mCurrentValue.equalsIgnoreCase("Jcb"))
				{
					mWalletPayInfo.setJcbSupported(true);
					mIsJcbSection = true;
				}
				
				else if (mCurrentValue.equalsIgnoreCase("UnionPay"))
				{
					mWalletPayInfo.setUnionPaySupported(true);
					mIsUnionPaySection = true;					
				}
			}
			
		}
		
		else if (localName.equalsIgnoreCase("Type"))
		{
			mIsPaymentTypeSection = false;
		}		

		else if (localName.equalsIgnoreCase("PaymentType"))
		{
			
		}
		
		else if (localName.equalsIgnoreCase("Fee"))
		{
			// Only the first raised card flag, in this order, is used. Because closing CardType
			// clears them all, each CardType block needs its Code ahead of its amounts for them to
			// be stored. A Fee that arrives before the Code, or outside any card block, is
			// ignored.
			if (mIsVisaSection)
			{
				try
				{
					// Unparsable text such as "2.5%" or an empty value stores 0 instead of
					// stopping the parse, while "2.50" stores 2.5.
					mWalletPayInfo.setFeeVisa(Double.parseDouble(mCurrentValue));
				}
				
				catch (Throwable e)
				{
					mWalletPayInfo.setFeeVisa(0);
				}
			}				
			
			else if (mIsMcSection)
			{
				try
				{
					mWalletPayInfo.setFeeMC(Double.parseDouble(mCurrentValue));
				}
				
				catch (Throwable e)
				{
					mWalletPayInfo.setFeeMC(0);
				}
			}
			
			else if (mIsAmexSection)
			{
				try
				{
					mWalletPayInfo.setFeeAmex(Double.parseDouble(mCurrentValue));
				}
				
				catch (Throwable e)
				{
					mWalletPayInfo.setFeeAmex(0);
				}
			}						
			
			else if (mIsDiscoverSection)
			{
				try
				{
					mWalletPayInfo.setFeeDiscover(Double.parseDouble(mCurrentValue));
				}
				
				catch (Throwable e)
				{
					mWalletPayInfo.setFeeDiscover(0);				
				}
			}
			
			else if (mIsJcbSection)
			{
				try
				{
					mWalletPayInfo.setFeeJcb(Double.parseDouble(mCurrentValue));
				}
				
				catch (Throwable e)
				{
					mWalletPayInfo.setFeeJcb(0);
				}
			}	
			
			else if (mIsUnionPaySection)
			{
				try
				{
					mWalletPayInfo.setFeeUnionPay(Double.parseDouble(mCurrentValue));
				}
				
				catch (Throwable e)
				{
					mWalletPayInfo.setFeeUnionPay(0);
				}
			}				
		}
		
		else if (localName.equalsIgnoreCase("PaymentAmount"))
		{
			// Uses the same card routing and zero fallback as Fee. For example, in a Visa block
			// "125.00" sets the Visa payment amount to 125.0.
			if (mIsVisaSection)
			{
				try
				{
					mWalletPayInfo.setPaymentAmountVisa(Double.parseDouble(mCurrentValue));
				}
				
				catch (Throwable e)
				{
					mWalletPayInfo.setPaymentAmountVisa(0);
				}	
			}
			
			else if (mIsMcSection)
			{
				try
				{
					mWalletPayInfo.setPaymentAmountMC(Double.parseDouble(mCurrentValue));
				}
				
				catch (Throwable e)
				{
					mWalletPayInfo.setPaymentAmountMC(0);
				}
			}
			
			else if (mIsAmexSection)
			{
				try
				{
					mWalletPayInfo.setPaymentAmountAmex(Double.parseDouble(mCurrentValue));
				}
				
				catch (Throwable e)
				{
					mWalletPayInfo.setPaymentAmountAmex(0);
				}
			}					
			
			else if (mIsDiscoverSection)
			{
				try
				{
					mWalletPayInfo.setPaymentAmountDiscover(Double.parseDouble(mCurrentValue));
				}
				
				catch (Throwable e)
				{
					mWalletPayInfo.setPaymentAmountDiscover(0);
				}
			}
			
			else if (mIsJcbSection)
			{
				try
				{
					mWalletPayInfo.setPaymentAmountJcb(Double.parseDouble(mCurrentValue));
				}
				
				catch (Throwable e)
				{
					mWalletPayInfo.setPaymentAmountJcb(0);
				}
			}
			
			else if (mIsUnionPaySection)
			{
				try
				{
					mWalletPayInfo.setPaymentAmountUnionPay(Double.parseDouble(mCurrentValue));
				}
				
				catch (Throwable e)
				{
					mWalletPayInfo.setPaymentAmountUnionPay(0);
				}				
			}			
		}

		else if (localName.equalsIgnoreCase("TotalPayAmount"))
		{
			// Totals use the same routing. The parsed value is stored as sent and is not checked
			// against the fee plus the payment amount.
			if (mIsVisaSection)
			{
				try 
				{
					mWalletPayInfo.setTotalVisa(Double.parseDouble(mCurrentValue));
				} 
				
				catch (Throwable e) 
				{
					mWalletPayInfo.setTotalVisa(0);
				}
			}
			
			else if (mIsMcSection)
			{
				try 
				{
					mWalletPayInfo.setTotalMC(Double.parseDouble(mCurrentValue));						
				} 
				
				catch (Throwable e) 
				{
					mWalletPayInfo.setTotalMC(0);
				}
			}
			
			else if (mIsAmexSection)
			{
				try 
				{
					mWalletPayInfo.setTotalAmex(Double.parseDouble(mCurrentValue));
				} 
				
				catch (Throwable e) 
				{
					mWalletPayInfo.setTotalAmex(0);
				}
			}				
			
			else if (mIsDiscoverSection)
			{
				try 
				{
					mWalletPayInfo.setTotalDiscover(Double.parseDouble(mCurrentValue));
				} 
				
				catch (Throwable e) 
				{
					mWalletPayInfo.setTotalDiscover(0);
				}
			}
			
			else if (mIsJcbSection)
			{
				try
				{
					mWalletPayInfo.setTotalJcb(Double.parseDouble(mCurrentValue));
				}
				
				catch (Throwable e)
				{
					mWalletPayInfo.setTotalJcb(0);
				}				
			}
			
			else if (mIsUnionPaySection)
			{
				try
				{
					mWalletPayInfo.setTotalUnionPay(Double.parseDouble(mCurrentValue));
				}
				
				catch (Throwable e)
				{
					mWalletPayInfo.setTotalUnionPay(0);
				}				
			}	
		}
		
		else if (localName.equalsIgnoreCase("CardType"))
		{
			// Closing CardType clears every card flag along with the section flag, so the next
			// card block starts with none set.
			mIsCardTypeSection = false;
			mIsVisaSection = false;
			mIsMcSection = false;
			mIsAmexSection = false;
			mIsDiscoverSection = false;
			mIsJcbSection = false;
			mIsUnionPaySection = false;
		}	
		
		else if (localName.equalsIgnoreCase("CheckoutId"))
		{
			// Masterpass checkout values are stored whatever section is open.
			mWalletPayInfo.setMasterpassCheckoutId(mCurrentValue);
		}
		
		else if (localName.equalsIgnoreCase("Currency"))
		{
			mWalletPayInfo.setMasterpassCurrency(mCurrentValue);
		}				
		
		else if (localName.equalsIgnoreCase("CartId"))
		{
			mWalletPayInfo.setMasterpassCartId(mCurrentValue);
		}
		
		else if (localName.equalsIgnoreCase("ShippingLocationProfile"))
		{
			mWalletPayInfo.setMasterpassShippingLocationProfile(mCurrentValue);
		}	     	
		
		else if (localName.equalsIgnoreCase("Suppress3Ds"))
		{
			// Parsed like Applicable: only "true", in any case, yields true.
			mWalletPayInfo.setMasterpassSuppress3Ds(Boolean.parseBoolean(mCurrentValue));
		}	
		
		else if (localName.equalsIgnoreCase("SuppressShippingAddress"))
		{
			mWalletPayInfo.setMasterpassSuppressShippingAddress(Boolean.parseBoolean(mCurrentValue));
		}	
		
		else if (localName.equalsIgnoreCase("AllowedCardTypes"))
		{
			// Entries are split on commas without trimming, so "visa,amex" sets two flags but
			// "visa, amex" sets only Visa. Unknown names are skipped, and these flags are only
			// ever set to true here.
			String cardTypes[] = mCurrentValue.split(",");
			
			for (String cardType : cardTypes)
			{
				if (cardType.equalsIgnoreCase("visa"))
				{
					mWalletPayInfo.setMasterpassVisaSupported(true);
				}
				
				else if (cardType.equalsIgnoreCase("master"))
				{
					mWalletPayInfo.setMasterpassMcSupported(true);
				}
				
				else if (cardType.equalsIgnoreCase("amex"))
				{
					mWalletPayInfo.setMasterpassAmexSupported(true);
				}
				
				else if (cardType.equalsIgnoreCase("discover"))
				{
					mWalletPayInfo.setMasterpassDiscoverSupported(true);
				}
				
				else if (cardType.equalsIgnoreCase("diners"))
				{
					mWalletPayInfo.setMasterpassDinersSupported(true);
				}
				
				else if (cardType.equalsIgnoreCase("jcb"))
				{
					mWalletPayInfo.setMasterpassJcbSupported(true);
				}			
				
				else if (cardType.equalsIgnoreCase("unionpay"))
				{
					mWalletPayInfo.setMasterpassUnionPaySupported(true);
				}
			}
		}	
	}

	//------------------------------------------------------------------------------
	// Request Methods
	//------------------------------------------------------------------------------

	public void getWalletPayConfig(Context context, WalletPayInfo walletPayInfo)
		throws Exception
	{
		// Stored before parsing because every endElement setter writes into this object.
		mWalletPayInfo = walletPayInfo;
		
		// Reset so that a flag left raised by an earlier, unclosed section cannot misroute values
		// in this reply.
		mIsServiceFeeSection = false;
		mIsPaymentTypeSection = false;
		mIsCardTypeSection = false;
		mIsVisaSection = false;
		mIsMcSection = false;
		mIsAmexSection = false;
		mIsDiscoverSection = false;
		mIsJcbSection = false;
		mIsUnionPaySection = false;
				
		List<NameValuePair> nameValuePairs = new ArrayList<>();

		// No setUsernamePassword call is made for this request. Only these fixed fields, the app
		// name, the wallet type and the tokens below are sent.
		nameValuePairs.add(new NameValuePair("RequestType", "PAYMENT"));
		nameValuePairs.add(new NameValuePair("RequestCode", "PAYMENT_GET_TRANSACTION_FEEDETAILS"));
		nameValuePairs.add(new NameValuePair("RequestVersion", "1"));
		nameValuePairs.add(new NameValuePair("Platform", "android"));
		
		nameValuePairs.add(new NameValuePair("AppName", Common.getMasterpassAppName(context)));
		
		// Set wallet type
		if (mWalletPayInfo.getWalletPayType() == Common.WalletPayType.Masterpass)
		{
			nameValuePairs.add(new NameValuePair("walletType", "MasterPass"));	
		}
		
		// Eight token names are forwarded, compared without regard to case. Tokens with an empty
		// key or value, and tokens with any other name, are left out.
		for (String key : mWalletPayInfo.getTokenList().keySet())
		{
			if (key != null && key.length() > 0)
			{
				String value = mWalletPayInfo.getTokenList().get(key);
				
				if (value != null && value.length() > 0)
				{
					if (key.equalsIgnoreCase("CompanyCode")
						|| key.equalsIgnoreCase("KeyVersion")
						|| key.equalsIgnoreCase("RequestToken")
						|| key.equalsIgnoreCase("CheckoutResourceURL")
						|| key.equalsIgnoreCase("TransactionID")
						|| key.equalsIgnoreCase("CartID")
						|| key.equalsIgnoreCase("PairingTransactionID")
						|| key.equalsIgnoreCase("PairingUserID"))
					{
						nameValuePairs.add(new NameValuePair(key, value));
					}
				}
			}
		}
				
		// Send request to web service.
		String response = httpPost(context, mWalletPayInfo.getPaymentProcessorWalletPayUrl(), nameValuePairs, false);
		
		// An empty reply skips parsing, so this call leaves WalletPayInfo unchanged.
		if (response.length() > 0)
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser parser = spf.newSAXParser();
		
			StringReader stringReader = new StringReader(response);
			InputSource xml = new InputSource(stringReader);
			parser.parse(xml, this);
		}	
	}
	
	//------------------------------------------------------------------------------
	// Private Attributes
	//------------------------------------------------------------------------------
	
	private WalletPayInfo mWalletPayInfo;
	
	/**
	 * Section flags are set by startElement and cleared in endElement. The six card flags route
	 * per-card amounts, and all of them are cleared when CardType closes.
	 */
	private boolean mIsServiceFeeSection;
	private boolean mIsPaymentTypeSection;
	private boolean mIsCardTypeSection;
	private boolean mIsVisaSection;
	private boolean mIsMcSection;
	private boolean mIsAmexSection;
	private boolean mIsDiscoverSection;
	private boolean mIsJcbSection;
	private boolean mIsUnionPaySection;	
}
