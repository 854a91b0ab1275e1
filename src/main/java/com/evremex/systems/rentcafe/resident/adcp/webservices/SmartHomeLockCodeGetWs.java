/*
 * Reads a smart lock's keypad code from the web service. postLockCode posts the lock's user,
 * gateway and device ids with a request type, then parses the XML reply with this object as the
 * SAX handler. endElement keeps the LockCode element's value for getLockCode.
 * getLockCode(Activity, SmartHomeLock) sends GetLockCode, and a subclass reuses postLockCode with
 * its own request type.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLock;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * @description gets the keypad code of a smart lock
 * for the lock's user id, gateway and device id
 */
public class SmartHomeLockCodeGetWs extends WebServiceUtil {

	private String mLockCode = "";

	public String getLockCode() {
		return mLockCode;
	}


	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
	}


	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);

		if (localName.equalsIgnoreCase("LockCode")) {
			// Takes the value held when LockCode closes; a later LockCode element in the same
			// reply would replace it.
			mLockCode = mCurrentValue;
		}
	}

	public void getLockCode(Activity activity, final SmartHomeLock lock) throws Exception {
		postLockCode(activity, lock, "GetLockCode");
	}

	/**
	 * Posts the lock's ids with the request type and reads the lock code answered
	 */
	protected void postLockCode(Activity activity, final SmartHomeLock lock, final String requestType) throws Exception {
		// With no activity or lock, nothing is posted and the code from any earlier call stays as
		// it was.
		if (activity == null || lock == null)
			return;

		// Reset before posting, so an empty reply leaves an empty code.
		mLockCode = "";

		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new NameValuePair("UserId", lock.getUserId()));
		parameters.add(new NameValuePair("GatewayId", lock.getLockGateway()));
		parameters.add(new NameValuePair("DeviceId", lock.getLockId()));
		parameters.add(new NameValuePair("requestType", requestType));

		// The parameters pass through setUsernamePassword before posting, and no server region is
		// given to this httpPost call.
		String str = httpPost(activity, WebServiceUtil.setUsernamePassword(activity, parameters));

		if (str.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			InputSource is = new InputSource(new StringReader(str));
			sp.parse(is, this);
		}
	}
}
