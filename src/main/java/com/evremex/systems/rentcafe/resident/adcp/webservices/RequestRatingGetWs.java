/*
 * Fetches the work orders awaiting a resident rating and turns the XML reply into Request objects.
 * getMaintenanceForRating clears the list, posts GetWorkOrderForRating and parses a non-empty
 * reply with this object as the SAX handler. startElement clears the list at WOs and starts a
 * fresh Request at each WO. endElement copies each child's text into the current Request and
 * appends the Request when WO closes.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.Request;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RequestRatingGetWs extends WebServiceUtil {
	/**
	 * Initialised so that field tags parsed before any WO element still have an object to write
	 * to.
	 */
	private Request mRequest = new Request();
	private final ArrayList<Request> mRequests = new ArrayList<>();
	
	public ArrayList<Request> getRequests() {
		return mRequests;
	}

    /* ****************************************************************************************************************
	 * SAX XML Parser
     * ****************************************************************************************************************
     */

    @Override
    public void startElement(final String uri, final String name, final String qName, final Attributes atts) throws SAXException {
		if (name.equalsIgnoreCase("WOs")) 					{
			// A WOs element empties the list, so only the orders inside it are kept.
			mRequests.clear();
		}
		else if (name.equalsIgnoreCase("WO"))				{
			mRequest = new Request();
		}
	}

    @Override
    public void endElement(final String uri, final String name, final String qName) throws SAXException {
    	super.endElement(uri, name, qName);
		if (name.equalsIgnoreCase("WO"))					{
			// mRequest is not reset here; the next WO start replaces it with a new object.
			mRequests.add(mRequest);
		}
		else if (name.equalsIgnoreCase("WOId")) 			{
			mRequest.setCode(mCurrentValue);
		}
		else if (name.equalsIgnoreCase("DtReq")) 			{
			// DtReq is parsed with the pattern M/d/y, while DtCompleted below uses a date-time
			// pattern with a literal T, so the two fields need different text formats.
			mRequest.setCallDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
		}
		else if (name.equalsIgnoreCase("Status")) 			{
			mRequest.setStatus(mCurrentValue);
		}
		else if (name.equalsIgnoreCase("Priority")) 		{
			mRequest.setPriority(mCurrentValue);
		}
		else if (name.equalsIgnoreCase("Category")) 		{
			mRequest.setCategory(mCurrentValue);
		}
		else if  (name.equalsIgnoreCase("SubCat")) 			{
			mRequest.setSubcategory(mCurrentValue);
		}
		else if  (name.equalsIgnoreCase("AccessNotes")) 	{
			mRequest.setAccessNotes(mCurrentValue);
		}
		else if  (name.equalsIgnoreCase("FullDesc")) 		{
			mRequest.setFullDescription(mCurrentValue);
		}
		else if  (name.equalsIgnoreCase("ProblemDesc")) 	{
			mRequest.setProblemDescription(mCurrentValue);
		}
		else if  (name.equalsIgnoreCase("TechNotes")) 		{
			mRequest.setTechnicianNotes(mCurrentValue);
		}
		else if (name.equalsIgnoreCase("OkToEnter")) 		{
			// An empty value or "0" gives false; any other text, such as "1", gives true.
			mRequest.setIsOkToEnter(mCurrentValue.length()>0 && !mCurrentValue.equals("0"));
		}
		else if (name.equalsIgnoreCase("TenantRating"))    {
			try {
				// A rating that does not parse as an integer, including an empty one, is stored as
				// 0.
				mRequest.setTenantRating(Integer.parseInt(mCurrentValue));
			} catch (Exception e) {
				mRequest.setTenantRating(0);
			}
		}
		else if (name.equalsIgnoreCase("VendorName")) 		{
			mRequest.setVendor(mCurrentValue);
		}
		else if (name.equalsIgnoreCase("DtCompleted")) 		{
			mRequest.setCompletionDate(Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd'T'HH:mm:ss", null));
		}
	}

    /* ****************************************************************************************************************
	 * Online Requests
	 * ****************************************************************************************************************
	 */

	// Fetch Work Orders
	public void getMaintenanceForRating(final Activity activity) throws Exception {
		// Cleared before the request so the list holds only this call's orders, and stays empty
		// when the reply is empty.
		mRequests.clear();

		String xmlString = "";

		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new NameValuePair("requestType", "GetWorkOrderForRating"));
		nameValuePairs = WebServiceUtil.setUsernamePassword(activity, nameValuePairs);
		xmlString = httpPost(activity, nameValuePairs);

	    if (xmlString.length() > 0) {
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        spf.setNamespaceAware(true);
	        SAXParser sp = spf.newSAXParser();
	        sp.parse(new InputSource(new StringReader(xmlString)), this);
	    } 
	}
}
