package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.content.Context;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Used to register the device's push notification token for the current user.
 *
 */
public class PushNotificationTokenSetWs extends WebServiceUtil {
	//region Web service call
	/**
	 * Set the push notification token of this device for the current user.
	 * @param context The context from which this method is being called.
	 * @param token The push notification token given to this device.
	 * @throws Exception Thrown if the web service XML could not be parsed.
	 */
    public void setPushNotificationToken(final Context context, final String token) throws Exception {
    	// The request type names the server operation; the token travels beside it as a second
    	// name-value pair.
    	final List<NameValuePair> parms = new ArrayList<NameValuePair>();
    	parms.add(new NameValuePair("requestType", "SetPushNotificationToken"));
    	// A null token is sent as an empty string, so the pushNotificationToken parameter is
    	// always in the request.
    	parms.add(new NameValuePair("pushNotificationToken", (token == null ? "" : token)));
    	// The account's username and password are added to the same list before posting. An empty
    	// response skips parsing entirely.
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
