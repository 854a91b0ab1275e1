/*
 * Fetches the resident's text-to-pay settings with a GetTextToPaySettings request and reads the
 * default payment account id, its type and the PIN out of the XML reply. getTextToPaySettings
 * resets the three fields, appends credentials through setUsernamePassword, posts the request, and
 * then runs a SAX parse with this object as the handler. During that parse, endElement fills each
 * field as its element closes. Callers should read the getters only after the request returns. An
 * empty reply leaves the defaults of 0, NONE and an empty PIN.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentTextToPaySettingsGetWs extends WebServiceUtil
{
	//------------------------------------------------------------------------------
	// Public Methods
	//------------------------------------------------------------------------------

	public PaymentTextToPaySettingsGetWs()
	{
		mDefaultPaymentAccountId = 0;
		mDefaultPaymentAccountType = Common.PaymentType.NONE;
		mPin = "";
	}
	
	public long getDefaultPaymentAccountId()
	{
		return mDefaultPaymentAccountId;
	}
	
	public Common.PaymentType getDefaultPaymentAccountType()
	{
		return mDefaultPaymentAccountType;
	}
	
	public String getPin()
	{
		return mPin;
	}
	
	//------------------------------------------------------------------------------
	// Overridden Methods From WebServiceUtil
	//------------------------------------------------------------------------------

	@Override
	public void endElement(String uri, String localName, String name)
		throws SAXException
	{
		super.endElement(uri, localName, name);
		
		// Element names match without regard to case. A value that does not parse as a long, such
		// as "12a", falls back to 0 instead of aborting the parse.
		if (localName.equalsIgnoreCase("DefaultPaymentAccountId"))
		{
			try 
			{
				mDefaultPaymentAccountId = Long.parseLong(mCurrentValue);
			} 
			
			catch (Exception parsException) 
			{
				mDefaultPaymentAccountId = 0;
			}	
		}
		
		else if (localName.equalsIgnoreCase("DefaultPaymentAccountType"))
		{
			// Any non-empty value other than ACH maps to CreditCard. For example, "Visa" gives
			// CreditCard, while "" gives NONE.
			if (mCurrentValue.equalsIgnoreCase("ACH"))
			{
				mDefaultPaymentAccountType = Common.PaymentType.ACH;
			}
			else if (mCurrentValue.length() > 0)
			{
				mDefaultPaymentAccountType = Common.PaymentType.CreditCard;
			}
			else
			{
				mDefaultPaymentAccountType = Common.PaymentType.NONE;
			}
		}
		
		else if (localName.equalsIgnoreCase("PIN"))
		{
			// Trimmed so that whitespace around the element text does not become part of the PIN.
			mPin = mCurrentValue.trim();
		}
	}

	//------------------------------------------------------------------------------
	// Request Methods
	//------------------------------------------------------------------------------

	public void getTextToPaySettings(Activity activity)
		throws Exception
	{
		// Cleared before each request so that values from an earlier call do not survive when the
		// new reply omits an element or is empty.
		mDefaultPaymentAccountId = 0;
		mDefaultPaymentAccountType = Common.PaymentType.NONE;
		mPin = "";
		
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		
		nameValuePairs.add(new NameValuePair("requestType", "GetTextToPaySettings"));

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
	
	//------------------------------------------------------------------------------
	// Private Attributes
	//------------------------------------------------------------------------------

	private long mDefaultPaymentAccountId;
	private Common.PaymentType mDefaultPaymentAccountType;
	private String mPin;
}
