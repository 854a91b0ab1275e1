/*
 * Requests the resident's pending payments and SAX-parses the XML reply into a list of
 * PendingPayment objects. startElement creates a new list when PendingTrans opens and a new item
 * when PendingTran opens. endElement fills the current item's fields and appends it when
 * PendingTran closes. Callers read the list and the narrative through the getters after
 * getPendingActivity returns.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.PendingPayment;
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

public class PaymentPendingActivityWs extends WebServiceUtil
{
	/**
	 * Gets the list of pending payments.
	 * @return List of pending payments.
	 */
	public ArrayList<PendingPayment> getPendingPayments()
	{
		return mPendingPayments;
	}
	
	public String getCustomNarrative()
	{
		return mCustomNarrative;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// mPendingPayment starts as null, so Id, RecId, ResId, Date, Amount and Notes are valid
		// only inside a PendingTran.
		if(localName.equalsIgnoreCase("PendingTran"))
		{
			mPendingPayment = new PendingPayment();
		}
		else if(localName.equalsIgnoreCase("PendingTrans"))
		{
			// The list is replaced only when PendingTrans opens, so a reply without that element
			// leaves the previous list in place.
			mPendingPayments = new ArrayList<PendingPayment>();
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);
		
		if(localName.equalsIgnoreCase("Id"))
		{
			mPendingPayment.setPaymentId(mCurrentValue);
		}
		else if(localName.equalsIgnoreCase("RecId"))
		{
			mPendingPayment.setRecordId(mCurrentValue);
		}
		else if(localName.equalsIgnoreCase("ResId"))
		{
			mPendingPayment.setPersonId(mCurrentValue);
		}
		else if(localName.equalsIgnoreCase("Date"))
		{
			// Parsed with the month/day/four-digit-year pattern M/d/yyyy, so single-digit months
			// and days are accepted.
			mPendingPayment.setPaymentDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/yyyy", null));
		}
		else if(localName.equalsIgnoreCase("Amount"))
		{
			try
			{
				mPendingPayment.setAmount(Double.parseDouble(mCurrentValue));
			}
			catch(NumberFormatException ex)
			{
				// Only a NumberFormatException is caught here, and such an amount becomes 0.0.
				mPendingPayment.setAmount(0.0);
			}
		}
		else if(localName.equalsIgnoreCase("Notes"))
		{
			mPendingPayment.setNotes(mCurrentValue);
		}
		else if(localName.equalsIgnoreCase("PendingTran"))
		{
			// Each PendingTran opens with a new object, so items appended here are never
			// overwritten by the next entry.
			mPendingPayments.add(mPendingPayment);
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
	
	public void getPendingActivity(Activity activity) throws Exception
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		// Request type
		nameValuePairs.add(new NameValuePair("requestType", "GetPendingPayments"));
		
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
	
	private PendingPayment mPendingPayment;
	private ArrayList<PendingPayment> mPendingPayments = new ArrayList<PendingPayment>();
	private String mCustomNarrative = "";
}
