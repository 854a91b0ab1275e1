/*
 * Fetches the resident's contacts and builds ResidentContact objects from the XML reply.
 * getResidentContacts resets the list, stores the activity as context, posts GetResidentContacts
 * and parses a non-empty reply with this object as the handler. A Contact start creates a holder;
 * child tags fill it, and the holder joins mContacts when Contact closes. When Name is read, a few
 * fixed names are mapped to localized strings through the stored context.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;
import android.content.Context;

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

public class ResidentContactListWs extends WebServiceUtil {
	private final ArrayList<ResidentContact> mContacts = new ArrayList<>();
	private ResidentContact mContact;
	/**
	 * Set by getResidentContacts and used only to look up localized names; while it is null no
	 * translated name is set.
	 */
	private Context mContext;
	
	public ArrayList<ResidentContact> getContacts() {
		return mContacts;
	}

	/* ****************************************************************************************************************
	 * SAX XML Parser
	 * ****************************************************************************************************************
	 */

    @Override
    public void startElement(final String uri, final String name, final String qName, final Attributes atts) throws SAXException {
		// The base handler is called first so that it also sees each start tag.
		super.startElement(uri, name, qName, atts);
		if (name.equalsIgnoreCase("Contact")){
			mContact = new ResidentContact();
        }
	}
	
    @Override
    public void endElement(final String uri, final String name, final String qName) throws SAXException {
    	super.endElement(uri, name, qName);
		if (name.equalsIgnoreCase("Contact")){
			// The finished contact is added, and mContact is nulled until the next Contact starts.
			if (mContact != null) {
				mContacts.add(mContact);
			}
			mContact = null;
        }
		else if (name.equalsIgnoreCase("Id")) {
			try {
				// An Id that does not parse as a long, including an empty one, becomes 0L.
				mContact.setContactId(Long.parseLong(mCurrentValue));
			} catch (Exception e) {
				mContact.setContactId(0L);
			}
        }
		else if (name.equalsIgnoreCase("Name")) {
			mContact.setName(mCurrentValue);
			// run through and catch common names and translate them
			if (mCurrentValue != null && mContext != null) {
				if (mCurrentValue.equalsIgnoreCase("Email Us")) {
					mContact.setNameTranslated(mContext.getString(R.string.contact_us_email_us));
				} else if (mCurrentValue.equalsIgnoreCase("Property")) {
					mContact.setNameTranslated(mContext.getString(R.string.contact_us_property));
				} else if (mCurrentValue.equalsIgnoreCase("Call Us")) {
					mContact.setNameTranslated(mContext.getString(R.string.contact_us_call_us));
				} else {
					mContact.setNameTranslated(mCurrentValue);
				}
			}

        }
		else if (name.equalsIgnoreCase("Title")) {
			mContact.setTitle(mCurrentValue);
        }
		else if (name.equalsIgnoreCase("Email")) {
			mContact.setEmail(mCurrentValue);
        }
		else if (name.equalsIgnoreCase("Phone")) {
			mContact.setPhoneNumber(mCurrentValue);
        }
	}
	
    /* ****************************************************************************************************************
	 * Online Requests
	 * ****************************************************************************************************************
	 */
	
	public void getResidentContacts(final Activity activity) throws Exception {
		
		// Reset before the request so a new call starts with no contacts; the activity is kept as
		// the context for name translation.
		mContact = null;
		mContacts.clear();
		mContext = activity;

		String xmlString = "";

		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new NameValuePair("requestType", "GetResidentContacts"));
		nameValuePairs = WebServiceUtil.setUsernamePassword(activity, nameValuePairs);
		xmlString = httpPost(activity, nameValuePairs);
		
	    // An empty reply is not parsed and the list stays empty.
	    if (xmlString.length() > 0) {
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        spf.setNamespaceAware(true);
	        SAXParser sp = spf.newSAXParser();
	        sp.parse(new InputSource(new StringReader(xmlString)), this);
	    } 
	}
}
