/*
 * Fetches a resident's widget summary (account balance, payment-section flag, currency code, one
 * announcement and one event) with a single POST request, and parses the XML reply with SAX, using
 * this object as the handler. getWidgetInfo resets the result fields and sends the request. It
 * then streams the response through startElement and endElement, which fill the fields from
 * mCurrentValue. Callers should read the getters only after getWidgetInfo returns, since parsing
 * rewrites the fields in place.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.adcp.classes.PropertyAnnouncement;
import com.evremex.systems.rentcafe.resident.adcp.classes.PropertyEvent;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WidgetInfoGetWs extends WebServiceUtil {

	private double mAccountBalance = 0;
	private boolean mHidePaymentSection = false;
	private String mCurrencyCode = "";
	private PropertyAnnouncement mAnnouncement = new PropertyAnnouncement();
	private PropertyEvent mEvent = new PropertyEvent();
	
	public double getAccountBalance() {
		return mAccountBalance;
	}

	public boolean hidePaymentSection() {
		return mHidePaymentSection;
	}
	
	public String getCurrencyCode() {
		return mCurrencyCode;
	}
	
	public PropertyAnnouncement getAnnouncement() {
		return mAnnouncement;
	}
	
	public PropertyEvent getEvent() {
		return mEvent;
	}
	
	public WidgetInfoGetWs() {
		super();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		// Each opening Event or Announcement element replaces the object, so when the reply holds
		// several, only the last one's fields survive.
		if (localName.equalsIgnoreCase("Event")) {
			mEvent = new PropertyEvent();
		} else if (localName.equalsIgnoreCase("Announcement")) {
			mAnnouncement = new PropertyAnnouncement();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		// mCurrentValue holds the text of the element just closed, so each field is set when its
		// closing tag arrives.
		if (localName.equalsIgnoreCase("AccountBalance")) {
			try {
				mAccountBalance = Double.parseDouble(mCurrentValue);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (localName.equalsIgnoreCase("HidePaymentSection")) {
			mHidePaymentSection = Formatter.fromStringToBoolean(mCurrentValue);
		} else if (localName.equalsIgnoreCase("CurrencyCode")) {
			try {
				// The currency code is URL-decoded as UTF-8 first, then passed through
				// Common.fromHtml, and the resulting text is stored.
				mCurrencyCode = Common.fromHtml(
						URLDecoder.decode(mCurrentValue, "UTF-8")).toString();				
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (localName.equalsIgnoreCase("AnnouncementTitle")) {
			mAnnouncement.setTitle(mCurrentValue);
		} else if (localName.equalsIgnoreCase("AnnouncementDescription")) {
			mAnnouncement.setDescription(mCurrentValue);
		} else if (localName.equalsIgnoreCase("EventDescription")) {
			mEvent.setDescription(mCurrentValue);
		} else if (localName.equalsIgnoreCase("EventDate")) {
			// The pattern is month/day/year with no zero padding required.
			mEvent.setEventDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
		}
	}

	public void getWidgetInfo(Context activity) throws Exception {
		// Resetting first keeps an empty or failed response from leaving data from an earlier
		// call.
		mAccountBalance = 0;
		mCurrencyCode = "";
		mAnnouncement = new PropertyAnnouncement();
		mEvent = new PropertyEvent();
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new NameValuePair("requestType", "GetWidgetInfo"));
		nameValuePairs.add(new NameValuePair("isForWidget", "true"));
		String response = httpPost(activity, setUsernamePassword(activity, nameValuePairs));
		// An empty response skips parsing, so the getters return the reset defaults.
		if (response.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which every handler branch
			// matches on; without it localName may arrive empty.
			spf.setNamespaceAware(true);
			// Do not resolve external entities from the server response
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = spf.newSAXParser();
			InputSource inputSource = new InputSource(new StringReader(response));
			// The parser calls back into this object's startElement and endElement for each
			// element.
			parser.parse(inputSource, this);
		}
	}
}
