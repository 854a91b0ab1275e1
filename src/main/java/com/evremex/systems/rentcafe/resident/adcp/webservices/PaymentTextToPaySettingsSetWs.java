/*
 * Saves the text-to-pay settings by posting a SaveTextToPaySettings request. The request carries
 * the PIN, the account description and the credentials added by setUsernamePassword. A non-empty
 * reply is SAX-parsed with this object as the handler, and this class adds no handler overrides of
 * its own.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class PaymentTextToPaySettingsSetWs extends WebServiceUtil
{
	//------------------------------------------------------------------------------
	// Public Methods
	//------------------------------------------------------------------------------

	public PaymentTextToPaySettingsSetWs()
	{

	}

	public void setTextToPaySettings(Activity activity, String pin, String accountDescription)
		throws Exception
	{
		// If the PIN or the description is null or empty, the call returns without sending
		// anything and without throwing. Callers therefore cannot tell a skipped save from a sent
		// one.
		if (pin != null && pin.length() > 0 && accountDescription != null && accountDescription.length() > 0)
		{
			List<NameValuePair> nameValuePairs = new ArrayList<>();
			
			nameValuePairs.add(new NameValuePair("pin", pin));
			nameValuePairs.add(new NameValuePair("AccountDesc", accountDescription));
			nameValuePairs.add(new NameValuePair("requestType", "SaveTextToPaySettings"));
	
			// Credentials are appended after the request fields, and the returned list replaces
			// the local one.
			nameValuePairs = setUsernamePassword(activity, nameValuePairs);
			
			// Send request to web service.
			String response = httpPost(activity, nameValuePairs);
			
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
	}
}
