/*
 * Looks up an account's first name and admin flag by e-mail. setEmail stores the address, and
 * getAccountUserName posts it as a GetAccountUserName request. The XML reply is parsed with SAX
 * using this object as the handler, and endElement stores the values that the getters then read.
 * Both results are reset at the start of each call, so they hold their defaults when the reply is
 * empty.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RegistrationAccountUserNameGetWs extends WebServiceUtil {

    private String mEmail = "";
    private String mUserFirstName = "";
    /**
     * Stays false unless the reply has an IsAdminUser element.
     */
    private boolean mIsAdminUser = false;

    public RegistrationAccountUserNameGetWs() {
    }

    public void setEmail(final String email) {
        mEmail = email;
    }

    public String getUserFirstName() {
        return mUserFirstName;
    }

    public boolean isAdminUser() {
        return mIsAdminUser;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName,
                             final Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName)
            throws SAXException {
        super.endElement(uri, localName, qName);

        // Matched on the local name, ignoring case; the local name is filled in because the parser
        // is made namespace-aware.
        if (localName.equalsIgnoreCase("FirstName")) {
            // A missing value becomes an empty string, so the getter returns an empty string
            // rather than null for an empty FirstName.
            mUserFirstName = (mCurrentValue == null ? "" : mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsAdminUser")) {
            mIsAdminUser = Formatter.fromStringToBoolean(mCurrentValue);
        }
	}

    public void getAccountUserName(final Context context, final Common.WebServiceServerCountry webServiceServerLocation) throws Exception {
        // Cleared before the request, so an empty reply, or one without these elements, does not
        // leave the values of an earlier lookup.
        mUserFirstName = "";
        mIsAdminUser = false;
        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new NameValuePair("requestType", "GetAccountUserName"));
        // A null e-mail is sent as an empty value.
        nameValuePairs.add(new NameValuePair("Email", (mEmail == null ? "" : mEmail)));

        String xmlString = httpPost(context, webServiceServerLocation, nameValuePairs);
        // An empty reply is not parsed, which leaves the reset defaults.
        if(xmlString.length() > 0) {
            SAXParserFactory saxFactory = SAXParserFactory.newInstance();
            saxFactory.setNamespaceAware(true);
            // External general and parameter entities are turned off, so the parser does not load
            // content that the reply points to outside itself.
            saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = saxFactory.newSAXParser();
            InputSource inputSource = new InputSource(new StringReader(xmlString));
            // Parsing calls back into startElement and endElement on this object.
            parser.parse(inputSource, this);
        }
    }
}
