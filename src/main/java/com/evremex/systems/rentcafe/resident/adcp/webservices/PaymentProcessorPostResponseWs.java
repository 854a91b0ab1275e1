package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Forwards a card payment processor response unchanged, along with whether it added or updated a
 * card. This class keeps no fields from the reply.
 */
public class PaymentProcessorPostResponseWs extends WebServiceUtil
{
	/**
	 * Posts the payment processor response back to RentCafe.
	 * @param activity The current activity that called this method.
	 * @param responseMessage The response message from the payment processor.
	 * @param isNewCard True if a new card was added. False if the card was updated.
	 * @throws Exception
	 */
	public void postPaymentProcessorResponse(Activity activity, String responseMessage, boolean isNewCard) throws Exception
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		// Request type
		nameValuePairs.add(new NameValuePair("requestType", "PostPaymentProcessorResponse"));
		
		// Response message
		nameValuePairs.add(new NameValuePair("responseMessage", responseMessage));
		
		// Is new card
		nameValuePairs.add(new NameValuePair("isNewCard", (isNewCard ? "1" : "0")));
		
		nameValuePairs = setUsernamePassword(activity, nameValuePairs);
		String responseString = httpPost(activity, nameValuePairs);
		
		// Parse the response
		if(responseString.length() > 0)
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// Parsed with the inherited handler only, since this class overrides no SAX callbacks.
			factory.newSAXParser().parse(new InputSource(new StringReader(responseString)), this);
		}
	}
}
