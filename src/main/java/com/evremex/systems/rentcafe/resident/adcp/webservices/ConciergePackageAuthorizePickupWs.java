/*
 * Sends an AuthorizeContactlessPickUp request for one package id, with the credentials that
 * setUsernamePassword adds, and parses any non-empty XML reply with this object as the SAX
 * handler. The class overrides no SAX callbacks, so it keeps no result of its own.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Authorizes a package to be picked up without contact (left for the resident).
 */
public class ConciergePackageAuthorizePickupWs extends WebServiceUtil {

	/**
	 * Any failure from the post or from building or running the parser reaches the caller.
	 */
	public void authorizeContactlessPickup(final Activity activity, final int packageId)
	throws Exception {
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new NameValuePair("requestType", "AuthorizeContactlessPickUp"));
		nameValuePairs.add(new NameValuePair("PkgId", Integer.toString(packageId)));

		final String strResponse = httpPost(activity, setUsernamePassword(activity, nameValuePairs));

		// An empty reply skips parsing entirely, so the call returns quietly.
		if (strResponse.length() > 0) {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);

			final SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(new InputSource(new StringReader(strResponse)), this);
		}
	}
}
