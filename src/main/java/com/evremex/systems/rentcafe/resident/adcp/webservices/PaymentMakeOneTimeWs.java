/*
 * Builds and posts a one-time payment request from a PaymentDetail, then reads the XML reply into
 * receipt and status fields on this object. Callers set the payment detail with setPaymentDetail
 * before calling makeOneTimePayment. That method chooses a request type from the payment type and
 * formats every amount in US style. It joins the unpaid charges into caret-separated lists, adds
 * credentials, posts, and SAX-parses the reply with this object as handler. endElement pairs each
 * ReceiptId with the Amount that follows it in mReceipts, and getPaymentReceiptId later looks that
 * map up by the payment amount.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evremex.systems.rentcafe.resident.adcp.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.UnpaidCharge;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentMakeOneTimeWs extends WebServiceUtil
{
	public void setPaymentDetail(PaymentDetail paymentDetail)
	{
		mPaymentDetail = paymentDetail;
	}
	
	public String getReceiptId()
	{
		return mReceiptId;
	}
	
	public String getSoftDescriptor()
	{
		return mSoftDescriptor;
	}
	
	public String getCustomNarrative()
	{
		return mCustomNarrative;
	}
	
	/**
	 * Returns the payment receipt ID based on the payment amount. If a payment amount can't be found, returns any payment receipt ID.
	 * @return The payment receipt ID.
	 */
	public String getPaymentReceiptId()
	{
		String receiptId = "";
		try
		{
			// The key is the payment amount boxed to a Double, so a receipt is found only when the
			// parsed Amount equals it exactly. For example, 150.5 matches a stored 150.5 but not
			// 150.50000001.
			receiptId = mReceipts.get(mPaymentDetail.getPaymentAmount());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		if(receiptId == null || receiptId.length() == 0)
		{
			// A ReceiptId that was never followed by an Amount is still held in mReceiptId,
			// because only the Amount branch resets it.
			if(mReceiptId != null && mReceiptId.length() > 0)
			{
				receiptId = mReceiptId;
			}
			else if(mReceipts.size() > 0 && mReceipts.values().toArray() != null && mReceipts.values().toArray().length > 0)
			{
				// HashMap iteration order is unspecified, so when several receipts exist this
				// picks an arbitrary one.
				receiptId = (String)mReceipts.values().toArray()[0];
			}
		}
		
		return receiptId;
	}
	
	public String getThirdPartyPaymentResponse()
	{
		return mThirdPartyPaymentResponse;
	}
	
	public boolean isInProgress()
	{
		return mIsInProgress;
	}
	
	public boolean hasAutopaySetup()
	{
		return mHasAutopaySetup;
	}
	
	public boolean isUsingPaymentAgent()
	{
		return mIsUsingPaymentAgent;
	}
	
	public String getReferenceId()
	{
		return mReferenceId;
	}
	
	public int getRentDueDay()
	{
		return mRentDueDay;
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);
		
		// The id is held until the next Amount element pairs it in mReceipts, so the reply must
		// list ReceiptId before its Amount.
		if(localName.equalsIgnoreCase("ReceiptId"))
		{
			mReceiptId = mCurrentValue;
		}
		else if(localName.equalsIgnoreCase("Amount"))
		{
			try
			{
				double amount = Double.parseDouble(mCurrentValue);
				// For example, ReceiptId R1 followed by Amount 150.5 stores 150.5 -> R1. An
				// unparseable Amount drops the pending id without storing anything.
				mReceipts.put(amount, mReceiptId);
				mReceiptId = "";
			}
			catch(Exception ex)
			{
				mReceiptId = "";
			}
		}
		else if(localName.equalsIgnoreCase("SoftDescriptor"))
		{
			try
			{
				// The value is URL-decoded as UTF-8 and then HTML-decoded through Common.fromHtml;
				// any failure leaves an empty string.
				mSoftDescriptor = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			}
			catch(Exception ex)
			{
				mSoftDescriptor = "";
			}
		}
		else if(localName.equalsIgnoreCase("IsInProgress"))
		{
			// Boolean.parseBoolean yields true only for "true" in any letter case; any other text
			// gives false.
			mIsInProgress = Boolean.parseBoolean(mCurrentValue);
		}
		else if(localName.equalsIgnoreCase("ThirdPartyResponse"))
		{
			mThirdPartyPaymentResponse = mCurrentValue;
		}
		else if(localName.equalsIgnoreCase("HasAutopaySetup"))
		{
			mHasAutopaySetup = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("DueDay"))
		{
			try
			{
				// This will strip any non-numeric characters
				mCurrentValue = mCurrentValue.replaceAll("[^0-9]", "");
				// For example, "15th" becomes "15" and parses to 15. Text with no digits becomes
				// "", which fails to parse and falls back to day 1, as does a number too large for
				// an int.
				mRentDueDay = Integer.parseInt(mCurrentValue);
			}
			catch (Exception ex)
			{
				mRentDueDay = 1;
			}
		}
		else if(localName.equalsIgnoreCase("UsePaymentAgent"))
		{
			mIsUsingPaymentAgent = Boolean.parseBoolean(mCurrentValue);
		}
		else if(localName.equalsIgnoreCase("ReferenceNumber"))
		{
			mReferenceId = mCurrentValue;
		}
		else if(localName.equalsIgnoreCase("CustomNarrative"))
		{
			try
			{
				mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			}
			catch(Exception ex)
			{
				mCustomNarrative = "";
			}
		}
	}
	
	public void makeOneTimePayment(Activity activity) throws Exception
	{
		// Only the receipt map is cleared here. The other response fields keep their values from
		// an earlier call unless the new reply sets them again.
		mReceipts.clear();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		// Request type
		String requestType = "";
		switch(mPaymentDetail.getPaymentType())
		{
		case CreditCard:
			requestType = "MakeOneTimeCC";
			break;
		case DebitCard:
			requestType = "MakeOneTimeDB";
			break;
		case ACH:
			requestType = "MakeOneTimeACH";
			break;
		case ThirdParty:
			requestType = "MakeOneTimeThirdParty";
			break;
		default:
			// Any other payment type stops the call here, before any request is built or sent.
			throw new RentCafeResidentException("Invalid payment account type");
		}
		
		// US number format with at most two decimals for all amounts
		DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
		// The pattern has no grouping and drops trailing zeros: 10.0 gives "10", 1234.5 gives
		// "1234.5", and 1234.567 rounds to "1234.57".
		df.applyPattern("#.##");
		
		// Request type
		nameValuePairs.add(new NameValuePair("requestType", requestType));
		
		// Payment account ID
		nameValuePairs.add(new NameValuePair("payId", mPaymentDetail.getPaymentAccountId()));
		
		// Switch to US locale while building the request
		Locale orig = Locale.getDefault();
		// The default locale is process-wide, so it is switched only while the request is built
		// and is put back before the network call.
		Locale.setDefault(new Locale("en", "US"));
		
		// Prepayment amount
		nameValuePairs.add(new NameValuePair("prePayAmount", df.format(mPaymentDetail.getPrepaymentAmountToPay())));
		
		// Prepayment account ID
		nameValuePairs.add(new NameValuePair("prePayAccountId", mPaymentDetail.getPrepaymentAccountId()));
		
		// Prepayment charge code ID
		nameValuePairs.add(new NameValuePair("prePayChargeCodeId", mPaymentDetail.getPrepaymentChargeCodeId()));
		
		// Unpaid charges
		StringBuilder unpaidChargeAmounts = new StringBuilder();
		StringBuilder unpaidChargeCodeIds = new StringBuilder();
		StringBuilder unpaidChargeTypeCodeIds = new StringBuilder();
		// The three lists are built in the same order, so position n in each belongs to the same
		// charge. For example, charges of 50 and 25.5 with ids 7 and 9 give "50^25.5" and "7^9".
		// An empty charge list sends empty strings.
		for(UnpaidCharge unpaidCharge : mPaymentDetail.getUnpaidCharges())
		{
			if(unpaidChargeAmounts.length() > 0)
			{
				unpaidChargeAmounts.append("^");
			}
			unpaidChargeAmounts.append(df.format(unpaidCharge.getAmountToPay()));
			
			if(unpaidChargeCodeIds.length() > 0)
			{
				unpaidChargeCodeIds.append("^");
			}
			unpaidChargeCodeIds.append(unpaidCharge.getChargeId());
			
			if(unpaidChargeTypeCodeIds.length() > 0)
			{
				unpaidChargeTypeCodeIds.append("^");
			}
			unpaidChargeTypeCodeIds.append(unpaidCharge.getTypeId());
		}
		
		nameValuePairs.add(new NameValuePair("payAmounts", unpaidChargeAmounts.toString()));
		nameValuePairs.add(new NameValuePair("payCharges", unpaidChargeCodeIds.toString()));
		nameValuePairs.add(new NameValuePair("payChargeTypeIds", unpaidChargeTypeCodeIds.toString()));
		
		// Extra fee amount
		nameValuePairs.add(new NameValuePair("convFee", df.format(mPaymentDetail.getExtraFeeAmount())));
		
		// PP2 fee flag
		nameValuePairs.add(new NameValuePair("isPP2", mPaymentDetail.isPP2Fee() ? "1" : "0"));
		
		// Log when the summed charges don't match the selected payment amount
		double paymentSum = mPaymentDetail.getPrepaymentAmountToPay();
		// The sum of the prepayment and every charge amount is checked against the selected
		// amount. A mismatch is only logged, and the request still goes out.
		for(UnpaidCharge unpaidCharge : mPaymentDetail.getUnpaidCharges())
		{
			paymentSum += unpaidCharge.getAmountToPay();
		}
		
		// This compares doubles exactly, so a tiny rounding gap, such as 0.1 + 0.2 against 0.3, is
		// enough to trigger the log.
		if(paymentSum != mPaymentDetail.getPaymentAmount())
		{
			try
			{
				FirebaseCrashlytics.getInstance().log(String.format("PaymentMakeOneTimeWS: miss matching payment amount. Calculated: %s. Selected: %s. Difference: %s", paymentSum, mPaymentDetail.getPaymentAmount(), paymentSum - mPaymentDetail.getPaymentAmount()));
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		// Total payment amount
		double actualPaymentAmount = mPaymentDetail.getPaymentAmount() + mPaymentDetail.getExtraFeeAmount();
		nameValuePairs.add(new NameValuePair("payTotal", df.format(actualPaymentAmount)));
		
		nameValuePairs.add(new NameValuePair("emailPayAccount", mPaymentDetail.getPaymentAccountEmail()));
		
		// Transaction details may not be set
		if(mPaymentDetail.getTransactionDetails() != null && mPaymentDetail.getTransactionDetails().length() > 0)
		{
			// The details are URL-encoded before they go into the pair, and the parameter is sent
			// only when it is non-empty.
			nameValuePairs.add(new NameValuePair("transactionDetails", URLEncoder.encode(mPaymentDetail.getTransactionDetails(), "UTF-8")));
		}
		
		// setUsernamePassword returns the list that is posted, so its result replaces the local
		// list.
		nameValuePairs = setUsernamePassword(activity, nameValuePairs);
		
		Locale.setDefault(orig);
		
		String responseString = httpPost(activity, nameValuePairs);
		
		// Parse the response
		if(responseString.length() > 0)
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new InputSource(new StringReader(responseString)), this);
		}
	}
	
	// The payment details
	private PaymentDetail mPaymentDetail = new PaymentDetail();
	/**
	 * Maps each parsed Amount to the ReceiptId that preceded it. A repeated amount overwrites the
	 * earlier receipt.
	 */
	private HashMap<Double, String> mReceipts = new HashMap<Double, String>();
	/**
	 * Holds the most recent ReceiptId not yet paired with an Amount; the Amount branch resets it
	 * to empty.
	 */
	private String mReceiptId = "";
	private String mSoftDescriptor = "";
	private String mThirdPartyPaymentResponse = "";
	private String mCustomNarrative = "";
	
	private boolean mIsInProgress = false;
	private boolean mHasAutopaySetup = false;
	
	private boolean mIsUsingPaymentAgent = false;
	private String mReferenceId = "";
	
	/**
	 * Day 1 is both the default and the fallback when DueDay cannot be parsed.
	 */
	private int mRentDueDay = 1;
}
