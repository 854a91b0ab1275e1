package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentLedger;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Requests the resident ledger and SAX-parses each Tran element into a ResidentLedger in a list. A
 * new list starts when Trans opens. getResidentPayments then filters that list down to entries
 * whose type is PAY.
 */
public class PaymentRecentActivityGetWs extends WebServiceUtil
{
	/**
	 * Gets the list of recent ledger items.
	 * @return List of recent ledger items.
	 */
	public ArrayList<ResidentLedger> getResidentLedgers()
	{
		return mResidentLedgers;
	}
	
	/**
	 * Gets a filtered list of payments.
	 * @return List of recent payments.
	 */
	public ArrayList<ResidentLedger> getResidentPayments()
	{
		// A new list is built on each call, but it holds the same ledger objects as
		// mResidentLedgers rather than copies.
		ArrayList<ResidentLedger> payments = new ArrayList<ResidentLedger>();
		for(ResidentLedger ledger : mResidentLedgers)
		{
			// Type is matched against PAY ignoring letter case.
			if(ledger.getType().equalsIgnoreCase("PAY"))
			{
				payments.add(ledger);
			}
		}
		
		return payments;
	}
	
	public String getCustomNarrative()
	{
		return mCustomNarrative;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		if(localName.equalsIgnoreCase("Trans"))
		{
			// The list is replaced only when Trans opens, so a reply without it keeps the earlier
			// entries.
			mResidentLedgers = new ArrayList<ResidentLedger>();
		}
		else if(localName.equalsIgnoreCase("Tran"))
		{
			mResidentLedger = new ResidentLedger();
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);
		
		if(localName.equalsIgnoreCase("Type"))
		{
			mResidentLedger.setType(mCurrentValue);
		}
		else if(localName.equalsIgnoreCase("Date"))
		{
			// Dates use the M/d/y month/day/year pattern.
			mResidentLedger.setDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
		}
		else if(localName.equalsIgnoreCase("Amt"))
		{
			mResidentLedger.setAmount(Formatter.fromStringToDouble(mCurrentValue));
		}
		else if(localName.equalsIgnoreCase("Desc"))
		{
			mResidentLedger.setDescription(mCurrentValue);
		}
		else if(localName.equalsIgnoreCase("Tran"))
		{
			mResidentLedgers.add(mResidentLedger);
			// The current entry is cleared after each Tran closes, so Type, Date, Amt and Desc
			// must appear inside a Tran element.
			mResidentLedger = null;
		}
		else if(localName.equalsIgnoreCase("CustomNarrative"))
		{
			try
			{
				// Decoded the same way as the other narratives: URL-decoded as UTF-8,
				// HTML-decoded, and set to empty on any failure.
				mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			}
			catch(Exception ex)
			{
				mCustomNarrative = "";
			}
		}
	}
	
	public void getRecentActivity(Activity activity) throws Exception
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		// Request type
		nameValuePairs.add(new NameValuePair("requestType", "GetLedger"));
		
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
	
	private ResidentLedger mResidentLedger;
	private ArrayList<ResidentLedger> mResidentLedgers = new ArrayList<ResidentLedger>();
	private String mCustomNarrative = "";
}
