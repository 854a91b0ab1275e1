package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.RSVP;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Used to save the user's RSVP to an event.
 *
 */
public class PropertyRSVPSaveWs extends WebServiceUtil {
	//region Web service call
	/**
	 * Call the web service to save the RSVP.
	 * @param context The context from which this method is being called.
	 * @param rsvp The RSVP to save, with the number of guests attending.
	 * @throws Exception Thrown if the web service XML could not be parsed.
	 */
    public void saveRSVP(final Activity context, final RSVP rsvp) throws Exception {
    	// A null RSVP is replaced by a default one, so the request is still sent with that
    	// object's ids and guest count.
    	final RSVP newRSVP = (rsvp == null ? new RSVP() : rsvp);
    	final List<NameValuePair> parms = new ArrayList<NameValuePair>();
    	parms.add(new NameValuePair("requestType", "SaveRSVPEvent"));
    	parms.add(new NameValuePair("InvitationId", Long.toString(newRSVP.getInvitationId())));
    	parms.add(new NameValuePair("EventId", Long.toString(newRSVP.getEventId())));
    	parms.add(new NameValuePair("NumOfGuests", Integer.toString(newRSVP.getNumOfGuest())));
    	final String response = httpPost(context, WebServiceUtil.setUsernamePassword(context, parms));
    	// An empty reply is not parsed. This class adds no element handling, so a non-empty reply
    	// goes only through the inherited handler.
    	if (response.length() > 0) {
    	    final SAXParserFactory spf = SAXParserFactory.newInstance();
    	    spf.setNamespaceAware(true);
    	    final SAXParser sp = spf.newSAXParser();
    	    sp.parse(new InputSource(new StringReader(response)), this);
    	}
    }
	//endregion
}
