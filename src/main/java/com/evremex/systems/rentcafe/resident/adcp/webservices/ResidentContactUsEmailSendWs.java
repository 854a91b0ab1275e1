/*
 * Checks an email for a resident contact and sends it through the web service. sendEmailToContact
 * requires a contact with a name and an email, a subject and a message. The first missing value
 * sets the inherited mErrorMessage to a localized string, and no request is sent. Otherwise it
 * trims the values, posts SendEmailToContact with them and parses a non-empty reply; the two
 * handler overrides only pass each event to WebServiceUtil.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentContact;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ResidentContactUsEmailSendWs extends WebServiceUtil {

	/* ****************************************************************************************************************
	 * SAX XML Parser
	 * ****************************************************************************************************************
	 */

    @Override
    public void startElement(final String uri, final String name, final String qName, final Attributes atts) throws SAXException {
		// Only delegates to the base class, so the reply is handled entirely there.
		super.startElement(uri, name, qName, atts);
	}
	
    @Override
    public void endElement(final String uri, final String name, final String qName) throws SAXException {
    	// Same as startElement: the base class handles each end tag.
    	super.endElement(uri, name, qName);
	}
	
    /* ****************************************************************************************************************
	 * Online Requests
	 * ****************************************************************************************************************
	 */
	
	public void sendEmailToContact(final Activity activity, final ResidentContact contact, final String Subject, final String Message) throws Exception {
		
		String xmlString = "";

		// Checks run in order: contact, then subject, then message. For example, a valid contact
		// with an empty subject sets the subject error, and the message is never checked.
		if (contact == null || contact.getName() == null || contact.getName().length() == 0 || contact.getEmail() == null || contact.getEmail().length() == 0) {
			// invalid contact
			mErrorMessage = activity.getString(R.string.contact_us_invalid);
		} else if (Subject == null || Subject.length() == 0) {
			// invalid subject
			mErrorMessage = activity.getString(R.string.contact_us_subject_invalid);
		} else if (Message == null || Message.length() == 0) {
			// invalid message
			mErrorMessage = activity.getString(R.string.contact_us_message_invalid);
		} else {
			// good to go
			
			// trim all parameters
			contact.setName(contact.getName().trim());
			// The name and email are trimmed on the caller's contact object, so the caller sees
			// the trimmed values afterwards; subject and message are trimmed into locals.
			contact.setEmail(contact.getEmail().trim());
			String trimmedSubject = Subject.trim();
			String trimmedMessage = Message.trim();

			List<NameValuePair> nameValuePairs = new ArrayList<>();
			nameValuePairs.add(new NameValuePair("ContactName", contact.getName()));
			nameValuePairs.add(new NameValuePair("ContactEmail", contact.getEmail()));
			nameValuePairs.add(new NameValuePair("EmailSubject", trimmedSubject));
			nameValuePairs.add(new NameValuePair("EmailBody", trimmedMessage));
			nameValuePairs.add(new NameValuePair("requestType", "SendEmailToContact"));

			// The list is replaced with the result of WebServiceUtil.setUsernamePassword before
			// posting.
			nameValuePairs = WebServiceUtil.setUsernamePassword(activity, nameValuePairs);
			xmlString = httpPost(activity, nameValuePairs);

			// An empty reply is not parsed; after a failed check no request is made.
			if (xmlString.length() > 0) {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				sp.parse(new InputSource(new StringReader(xmlString)), this);
			}
		}
	}
}
