/*
 * Registers a new resident by posting the details held in a UserRegistration to the web service
 * and parsing the XML reply with this object as the SAX handler. Callers set the registration with
 * setUserRegistration and then call registerUser, which builds the request, posts it and parses
 * the reply. endElement copies the registration error, the email error and the registration-code
 * flag into fields that the getters then expose. Elements with other names get only the base class
 * handling.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.adcp.classes.UserRegistration;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.utils.Translator;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RegistrationRegisterUserWs extends WebServiceUtil {

    private Context mContext;
    /**
     * Must be set before registerUser, because its property supplies both ids and the email
     * sign-up switch. A null registration or a null property fails there with a
     * NullPointerException.
     */
    private UserRegistration mUserRegistration;
    /**
     * Stays empty unless the reply carries a RegistrationError element. registerUser does not
     * reset it, so a second call on the same instance keeps the earlier value if the new reply has
     * no such element.
     */
    private String mRegistrationRegisterError = "";
    private String mRegistrationEmailError = "";
    /**
     * Taken from the UseRegistrationCode element, and stays false when the reply leaves that
     * element out.
     */
    private boolean mForceRegistrationCode = false;

    public RegistrationRegisterUserWs() {
    }

    public void setUserRegistration(final UserRegistration userRegistration) {
        mUserRegistration = userRegistration;
    }

    public String getRegistrationRegisterError() {
        return mRegistrationRegisterError;
    }

    public String getRegistrationEmailError() {
        return mRegistrationEmailError;
    }

    public boolean shouldForceRegistrationCode() {
        return mForceRegistrationCode;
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

        // Names are compared case-insensitively against localName, which is filled in because
        // registerUser builds a namespace-aware parser.
        if ( localName.equalsIgnoreCase("RegistrationError")) {
            mRegistrationRegisterError = mCurrentValue;
            // The raw text is replaced by Translator's version for mContext. registerUser assigns
            // mContext before parsing starts, so it is set by the time this runs.
            mRegistrationRegisterError =  Translator.translateErrorMessage(mContext, mRegistrationRegisterError);
        } else if ( localName.equalsIgnoreCase("EmailError")) {
            // The email error is stored exactly as sent, without translation.
            mRegistrationEmailError = mCurrentValue;
        } else if ( localName.equalsIgnoreCase("UseRegistrationCode")) {
            mForceRegistrationCode = Formatter.fromStringToBoolean(mCurrentValue);
        }
	}

    public void registerUser(final Context context, final Common.WebServiceServerCountry webServiceServerLocation) throws Exception {
        // Assigned first so that endElement can use the context during the parse below.
        mContext = context;
        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new NameValuePair("requestType", "RegisterUser"));
        nameValuePairs.add(new NameValuePair("PropertyId", Integer.toString(mUserRegistration.getProperty().getId())));
        nameValuePairs.add(new NameValuePair("CompanyId", Integer.toString(mUserRegistration.getProperty().getCompanyId())));
        nameValuePairs.add(new NameValuePair("FirstName", mUserRegistration.getFirstName()));
        nameValuePairs.add(new NameValuePair("LastName", mUserRegistration.getLastName()));
        // The birth date is sent as month/day/year without zero padding, so the 7th of March 1990
        // goes out as 3/7/1990.
        nameValuePairs.add(new NameValuePair("DateOfBirth",
                Formatter.fromCalendarToString(mUserRegistration.getDateOfBirth(), "M/d/yyyy")));
        nameValuePairs.add(new NameValuePair("PhoneNumber", mUserRegistration.getPhoneNumber()));
        nameValuePairs.add(new NameValuePair("Email", mUserRegistration.getEmail()));
        nameValuePairs.add(new NameValuePair("Password", mUserRegistration.getPassword()));
        nameValuePairs.add(new NameValuePair("RegistrationCode", mUserRegistration.getRegistrationCode()));
        nameValuePairs.add(new NameValuePair("ApartmentCode", mUserRegistration.getApartmentCode()));
        nameValuePairs.add(new NameValuePair("SecurityQuestion", mUserRegistration.getSecurityQuestion()));
        nameValuePairs.add(new NameValuePair("SecurityAnswer", mUserRegistration.getSecurityAnswer()));

		// Only include optional email attribute if marketing option is displayed
		// to the user
		if (mUserRegistration.getProperty().getShowEmailSignUpOption()) {
			nameValuePairs.add(new NameValuePair("AgreeToReceiveEmails", Boolean
					.toString(mUserRegistration.hasAgreedToReceiveEmails())));
        }

        // Only a non-empty reply is parsed. An empty string leaves every result field as it was.
        String xmlString = httpPost(context, webServiceServerLocation, nameValuePairs);
        if(xmlString.length() > 0) {
            SAXParserFactory saxFactory = SAXParserFactory.newInstance();
            // Namespace awareness fills localName for endElement, and the two features turn off
            // resolution of external general and parameter entities.
            saxFactory.setNamespaceAware(true);
            saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = saxFactory.newSAXParser();
            InputSource inputSource = new InputSource(new StringReader(xmlString));
            parser.parse(inputSource, this);
        }
    }
}
