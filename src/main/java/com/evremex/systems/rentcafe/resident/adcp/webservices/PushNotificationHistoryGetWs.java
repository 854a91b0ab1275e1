package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.NotificationHistory;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A set of push notifications.
 *
 */
public class PushNotificationHistoryGetWs extends WebServiceUtil {
	//region Variables
	/**
	 * The list of notifications.
	 */
	private final ArrayList<NotificationHistory> mNotifications = new ArrayList<NotificationHistory>();
	/**
	 * The notification being currently processed.
	 */
	private NotificationHistory mNotification = new NotificationHistory();
	//endregion
	
	//region Properties
	/**
	 * Get the list of notifications from this web service.
	 * @return The notifications obtained from this web service.
	 */
	public ArrayList<NotificationHistory> getNotifications() {
		// This builds a new list and leaves mNotifications untouched. Duplicates by equals are
		// dropped, and the first one seen is kept. The check is quadratic in the number of
		// notifications.
		ArrayList<NotificationHistory> sortedNotifications = new ArrayList<NotificationHistory>();
		for (NotificationHistory notification : mNotifications) {
			boolean added = false;
			for (NotificationHistory sorted : sortedNotifications) {
				if (sorted.equals(notification)) {
					added = true;
					break;
				}
			}
			if (added == false) {
				sortedNotifications.add(notification);
			}
		}
		// Newest notifications come first. Every kept notification must have a send date, because
		// compareTo is called on it.
		Collections.sort(sortedNotifications, (n1, n2) -> n2.getDateSent().compareTo(n1.getDateSent()));
		return sortedNotifications;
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
		super.startElement(uri, localName, qName, attributes);
		
		// A Notifications element empties the list, so only the current response is kept.
		if (localName.equalsIgnoreCase("Notifications")) {
			mNotifications.clear();
		} else if (localName.equalsIgnoreCase("Notification")) {
			mNotification = new NotificationHistory();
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
		
		if (localName.equalsIgnoreCase("Notification")) {
			// A notification with a null or empty message is never added.
			if (mNotification != null &&
				mNotification.getMessage() != null && 
				mNotification.getMessage().length() > 0) {
				mNotifications.add(mNotification);
			}
			// Clearing the current notification makes the null checks skip fields that appear
			// outside a Notification element.
			mNotification = null;
		} else if (localName.equalsIgnoreCase("Message")) {
			if (mNotification != null) {
				try {
					// URL-decode the message, then decode the XML entities in it.
					final String message = Common.decodeXmlString(URLDecoder.decode(mCurrentValue)).replace("''", "'");
					mNotification.setMessage(message);
				} catch (Exception ex) {
					// An empty message here means the notification is dropped when its element
					// closes.
					mNotification.setMessage("");
				}
			}
		} else if (localName.equalsIgnoreCase("Date")) {
			if (mNotification != null) {
				// The date is read as UTC with single-letter fields, so "3/5/2020 9:7:0 PM"
				// parses.
				mNotification.setDateSent(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y H:m:s a", TimeZone.getTimeZone("UTC")));
			}
		}
	}
	//endregion
	
	//region Web service call
	/**
	 * Calls the web service to get the notification history.
	 * @param context The context from which this method is being called.
	 * @throws Exception Thrown if the web service XML could not be parsed.
	 */
    public void getNotificationHistory(final Activity context) throws Exception {
    	// Starting with no current notification means fields before the first Notification element
    	// are ignored.
    	mNotification = null;
    	mNotifications.clear();
    	final List<NameValuePair> parms = new ArrayList<NameValuePair>();
    	parms.add(new NameValuePair("requestType", "GetPushNotificationHistory"));
    	final String response = httpPost(context, WebServiceUtil.setUsernamePassword(context, parms));
    	if (response.length() > 0) {
    	    final SAXParserFactory spf = SAXParserFactory.newInstance();
    	    spf.setNamespaceAware(true);
    	    final SAXParser sp = spf.newSAXParser();
    	    sp.parse(new InputSource(new StringReader(response)), this);
    	}
    }
	//endregion
}
