/*
 * Sends one work order's rating to the web service. The request posts UpdateWORating with the
 * order's code and the rating, and a non-empty reply is parsed by the SAX handlers inherited from
 * WebServiceUtil, because this class overrides none.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.adcp.classes.Request;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class RequestRatingUpdateWs extends WebServiceUtil {
	
    /* ****************************************************************************************************************
	 * Online Requests
	 * ****************************************************************************************************************
	 */

	// Send a work order's rating
	public void updateRating(final Context context, final Request request, final int rating) throws Exception {
		String xmlString = "";

		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new NameValuePair("requestType", "UpdateWORating"));
		// request must be non-null; its getCode value is sent as the work order id.
		nameValuePairs.add(new NameValuePair("WOId", request.getCode()));
		// The rating is sent as decimal text, for example 4 becomes "4"; no range is checked here.
		nameValuePairs.add(new NameValuePair("WORating", Integer.toString(rating)));
		// The list is replaced with the result of WebServiceUtil.setUsernamePassword before
		// posting.
		nameValuePairs = WebServiceUtil.setUsernamePassword(context, nameValuePairs);
		xmlString = httpPost(context, nameValuePairs);

	    // An empty reply skips parsing; otherwise the inherited handlers process it.
	    if (xmlString.length() > 0) {
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        spf.setNamespaceAware(true);
	        SAXParser sp = spf.newSAXParser();
	        sp.parse(new InputSource(new StringReader(xmlString)), this);
	    } 
	}
}
