package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.RSVP;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A set of RSVPs.
 *
 */
public class PropertyRSVPGetWs extends WebServiceUtil {
	//region Variables
	/**
	 * The list of RSVPs.
	 */
	private final ArrayList<RSVP> mRSVPs = new ArrayList<RSVP>();
	/**
	 * The current RSVP to add to the list.
	 */
	private RSVP mRSVP = new RSVP();
	//endregion
	
	//region Properties
	/**
	 * Gets the list of RSVPs.
	 * @return The list of RSVPs.
	 */
	public ArrayList<RSVP> getRSVPs(){
		// sort the RSVPs by start date
		Collections.sort(mRSVPs, (r1, r2) -> r1.getStartDate().compareTo(r2.getStartDate()));
		// The sort runs on the stored list itself, so the caller gets the same list object in
		// start-date order. Every RSVP must have a start date by then, because compareTo is called
		// on it.
		return mRSVPs;
	}
	//endregion
	
	//region XML parsing
	/**
	 * Called when an starting element &lt; is found in the parsing of the XML response.
	 * @param uri Namespace URI.
	 * @param localName The local name.
	 * @param qName The qualified name.
	 * @param attributes The attribute.
	 * @throws SAXException Occurs if the XML went awry.
	 */
	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
		// An Events element empties the list, so only the events of the current response are kept.
		if (localName.equalsIgnoreCase("Events")){
			mRSVPs.clear();
		} else if (localName.equalsIgnoreCase("Event")){
			// Each Event starts from a fresh RSVP so no field carries over from the previous
			// event.
			mRSVP = new RSVP();
		}
	}

	/**
	 * Called when an ending element &gt; is found in the parsing of the XML response.
	 * @param uri Namespace URI.
	 * @param localName The local name.
	 * @param qName The qualified name.
	 * @throws SAXException Occurs if the XML went awry.
	 */
	@Override
	public void endElement(final String uri, final String localName, final String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equalsIgnoreCase("Event")){
			if (mRSVP != null) {
				mRSVPs.add(mRSVP);
			}
			// Clearing the current RSVP makes the null checks below skip any field that appears
			// outside an Event element.
			mRSVP = null;
		} else if (localName.equalsIgnoreCase("InvitationId")) {
			if (mRSVP != null) {
				try {
					// An empty or non-numeric id falls back to 0.
					mRSVP.setInvitationId(Long.parseLong(mCurrentValue));
				} catch (Exception ex) {
					mRSVP.setInvitationId(0);
				}
			}
		} else if (localName.equalsIgnoreCase("EventId")) {
			if (mRSVP != null) {
				try {
					mRSVP.setEventId(Long.parseLong(mCurrentValue));
				} catch (Exception ex) {
					mRSVP.setEventId(0);
				}
			}
		} else if (localName.equalsIgnoreCase("Name")) {
			if (mRSVP != null) {
				mRSVP.setName(mCurrentValue);
			}
		} else if (localName.equalsIgnoreCase("Description")) {
			if (mRSVP != null) {
				try {
					// First, decode the string.  This is to remove HTML entities from it (e.g. non-breaking spaces, etc.)
					// Second, remove any HTML markup from the description.
					// Third, replace any <br /> tags with newline characters.
					final String decodedDescription = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
					// The first pass can turn encoded entities into real tags, for example
					// "&lt;b&gt;" into "<b>", so a second pass is needed to strip those tags.
					final String strippedDescription = Common.fromHtml(decodedDescription).toString();
					final String description = strippedDescription.replace("<br />", "\n").replace("<br/>", "\n");
					mRSVP.setDescription(description);
				} catch (Exception ex) {
					// If decoding fails, the description is left as it was.
					ex.printStackTrace();
				}
			}
		} else if (localName.equalsIgnoreCase("Location")) {
			if (mRSVP != null) {
				mRSVP.setLocation(mCurrentValue);
			}
		} else if (localName.equalsIgnoreCase("StartDate")) {
			Calendar startDate = Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd HH:mm:ss a", null);
			mRSVP.setStartDate(startDate);
		} else if (localName.equalsIgnoreCase("EndDate")) {
			Calendar endDate = Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd HH:mm:ss a", null);
			mRSVP.setEndDate(endDate);
		} else if (localName.equalsIgnoreCase("HasRSVP")){
			if (mRSVP != null){
				mRSVP.setHasRSVP(Boolean.parseBoolean(mCurrentValue));
			}
		} else if (localName.equalsIgnoreCase("MaxGuests")){
			if (mRSVP != null){
				try {
					mRSVP.setMaxGuest(Integer.parseInt(mCurrentValue));
				} catch (Exception ex){
					mRSVP.setMaxGuest(0);
				}
			}
		} else if (localName.equalsIgnoreCase("NumOfGuests")){
			if (mRSVP != null){
				try {
					mRSVP.setNumOfGuest(Integer.parseInt(mCurrentValue));
				} catch (Exception ex){
					// An unreadable guest count falls back to 1, while MaxGuests falls back to 0.
					mRSVP.setNumOfGuest(1);
				}
			}
		}
	}
	//endregion
	
	//region Web service call
	/**
	 * Call the web service to get the RSVPs.
	 * @param context The context from which this method is being called.
	 * @throws Exception Thrown if the web service XML could not be parsed.
	 */
    public void getRSVPEvents(final Activity context) throws Exception {
    	// The list is cleared before the request, so an empty response or a failed call leaves no
    	// results from an earlier call.
    	mRSVPs.clear();
    	final List<NameValuePair> parms = new ArrayList<NameValuePair>();
    	parms.add(new NameValuePair("requestType", "GetRSVPEvents"));
    	final String response = httpPost(context, WebServiceUtil.setUsernamePassword(context, parms));
    	// An empty response skips parsing, and the list stays empty.
    	if (response.length() > 0) {
    	    final SAXParserFactory spf = SAXParserFactory.newInstance();
    	    spf.setNamespaceAware(true);
    	    final SAXParser sp = spf.newSAXParser();
    	    sp.parse(new InputSource(new StringReader(response)), this);
    	}
    }
	//endregion
}
