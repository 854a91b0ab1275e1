/*
 * Fetches the details of one resource and collects every non-empty ReasonsForBooking value from
 * the XML reply. getResourceDetails clears the list, posts the request and parses the reply with
 * this object as handler. endElement then appends to the list, which callers read through
 * getOverbookReasons once the call returns.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConciergeReservationAmenityDetailGetWs extends WebServiceUtil {
	/**
	 * Final and returned as is, so callers hold the live list, and the next getResourceDetails
	 * call clears it under them.
	 */
	private final ArrayList<String> mOverbookReasons = new ArrayList<>();

	public ConciergeReservationAmenityDetailGetWs() {
		super();
	}

  public ArrayList<String> getOverbookReasons() {
    return mOverbookReasons;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
    super.startElement(uri, localName, qName, attrs);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
    // The match ignores case and uses localName, which SAX fills in because the factory below is
    // made namespace aware.
    if (localName.equalsIgnoreCase("ReasonsForBooking")) {
      // A null or zero-length value is dropped, so the list never holds empty strings.
      if (mCurrentValue != null && mCurrentValue.length() > 0)
        mOverbookReasons.add(mCurrentValue);
    }
  }

	public void getResourceDetails(Activity activity, int resourceId) throws Exception {
		// Cleared first so reasons from an earlier call do not pile up with the new ones.
		mOverbookReasons.clear();
		final var params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair("requestType", "GetResourceDetails"));
		params.add(new NameValuePair("ResourceId", Integer.toString(resourceId)));
		var xml = httpPost(activity, setUsernamePassword(activity, params));
		if (xml.length() > 0) {
			final var xmlFactory = SAXParserFactory.newInstance();
			xmlFactory.setNamespaceAware(true);
			final var sr = new StringReader(xml);
			final var is = new InputSource(sr);
			xmlFactory.newSAXParser().parse(is, this);
		}
	}
}
