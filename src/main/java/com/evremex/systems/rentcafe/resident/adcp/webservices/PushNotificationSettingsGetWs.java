package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.PushNotificationSetting;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Used to get the user's push notification settings.
 *
 */
public class PushNotificationSettingsGetWs extends WebServiceUtil {
	//region Variables
	/**
	 * The push notification settings of the current user.
	 */
	private PushNotificationSetting mSetting = new PushNotificationSetting();
	//endregion

	//region Properties
	/**
	 * Get the push notification settings obtained from this web service.
	 * @return The push notification settings of the current user.
	 */
	public PushNotificationSetting getSetting() {
		// This is the live object the parser fills, replaced on the next call to
		// getPushNotificationSettings.
		return mSetting;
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

		// Each flag is read independently and names match in any case. bSubscribeToBulletinBoard
		// feeds the wall-posts setting.
		if (localName.equalsIgnoreCase("bSubscribeToAnnouncements")) {
			mSetting.setSubscribedToAnnouncements(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("bSubscribeToEvents")) {
			mSetting.setSubscribedToEvents(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("bSubscribeToBulletinBoard")) {
			mSetting.setSubscribedToWallPosts(Formatter.fromStringToBoolean(mCurrentValue));
		}
	}
	//endregion

	//region Web service call
	/**
	 * Get the push notification settings for the current user.
	 * @param context The context from which this method is being called.
	 * @throws Exception Thrown if the web service XML could not be parsed.
	 */
    public void getPushNotificationSettings(final Activity context) throws Exception {
    	// A fresh object on each call means flags missing from the reply keep
    	// PushNotificationSetting's defaults rather than values from an earlier call. It also
    	// means a setting returned earlier is left unchanged.
    	mSetting = new PushNotificationSetting();
    	final List<NameValuePair> parms = new ArrayList<NameValuePair>();
    	parms.add(new NameValuePair("requestType", "GetPushNotificationSettings"));
    	final String response = httpPost(context, WebServiceUtil.setUsernamePassword(context, parms));
    	if (response.length() > 0) {
    	    final SAXParserFactory spf = SAXParserFactory.newInstance();
    	    // endElement matches on localName, which SAX fills only when namespace processing is
    	    // on; without it no flag would be read.
    	    spf.setNamespaceAware(true);
    	    final SAXParser sp = spf.newSAXParser();
    	    sp.parse(new InputSource(new StringReader(response)), this);
    	}
    }
	//endregion
}
