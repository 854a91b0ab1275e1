package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.PushNotificationSetting;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Used to save the user's push notification settings.
 *
 */
public class PushNotificationSettingsSetWs extends WebServiceUtil {
	//region Web service call
	/**
	 * Set the push notification settings for the current user.
	 * @param context The context from which this method is being called.
	 * @param settings The new push notification settings for the current user.
	 * @throws Exception Thrown if the web service XML could not be parsed.
	 */
    public void setPushNotificationSettings(final Activity context, final PushNotificationSetting settings) throws Exception {
    	// A null argument is replaced by a new PushNotificationSetting, so that object's default
    	// flags are sent.
    	PushNotificationSetting newSettings = (settings == null ? new PushNotificationSetting() : settings);
    	final List<NameValuePair> parms = new ArrayList<NameValuePair>();
    	parms.add(new NameValuePair("requestType", "SetPushNotificationSettings"));
    	// The server takes each flag as "1" or "0", not as true or false.
    	parms.add(new NameValuePair("bSubscribeToAnnouncements", (newSettings.isSubscribedToAnnouncements() ? "1" : "0")));
    	parms.add(new NameValuePair("bSubscribeToEvents", (newSettings.isSubscribedToEvents() ? "1" : "0")));
    	// The wall post flag goes under the bulletin board parameter name.
    	parms.add(new NameValuePair("bSubscribeToBulletinBoard", (newSettings.isSubscribedToWallPosts() ? "1" : "0")));
    	final String response = httpPost(context, WebServiceUtil.setUsernamePassword(context, parms));
    	// The response is only passed to the base handler. Nothing is stored from it.
    	if (response.length() > 0) {
    	    final SAXParserFactory spf = SAXParserFactory.newInstance();
    	    spf.setNamespaceAware(true);
    	    final SAXParser sp = spf.newSAXParser();
    	    sp.parse(new InputSource(new StringReader(response)), this);
    	}
    }
	//endregion
}
