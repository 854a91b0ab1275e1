/*
 * Requests the payment processor page for adding or editing a card or ACH account, and keeps the
 * text of the reply's Page element. The card id decides between add and edit mode, and the payment
 * type sets the debit and ACH flags.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentProcessorPageGetWs extends WebServiceUtil
{
	/**
	 * Gets the payment processor page HTML.
	 * @return The payment processor page HTML.
	 */
	public String getPaymentProcessorPageHtml()
	{
		return mPaymentProcessorPageHtml;
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);
		
		if(localName.equalsIgnoreCase("Page"))
		{
			// The page replaces any earlier value. If the reply has no Page element, the last
			// value, initially empty, remains.
			mPaymentProcessorPageHtml = mCurrentValue;
		}
	}
	
	public void paymentProcessorPageGet(Activity activity, long cardIdToEdit, Common.PaymentType type) throws Exception
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		// Request type
		nameValuePairs.add(new NameValuePair("requestType", "GetPaymentProcessorPage"));
		
		// Is adding new card
		nameValuePairs.add(new NameValuePair("IsAddingNewCard", (cardIdToEdit <= 0 ? "1" : "0")));
		
		// Is for debit card
		nameValuePairs.add(new NameValuePair("IsForDebitCard", (type == Common.PaymentType.DebitCard ? "1" : "0")));
		
		// Is for ACH payment
		nameValuePairs.add(new NameValuePair("IsForACH", (type == Common.PaymentType.ACH ? "1" : "0")));
		
		// Card ID to edit
		if(cardIdToEdit > 0)
		{
			nameValuePairs.add(new NameValuePair("CardIdToEdit", Long.toString(cardIdToEdit)));
		}
		
		nameValuePairs = setUsernamePassword(activity, nameValuePairs);
		String responseString = httpPost(activity, nameValuePairs);
		
		// Parse the response
		if(responseString.length() > 0)
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new InputSource(new StringReader(responseString)), this);
		}
	}
	
	private String mPaymentProcessorPageHtml = "";
}
