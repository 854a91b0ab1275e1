/*
 * Saves a new password during a forgotten-password reset and reads the outcome. saveNewPassword
 * posts a SaveNewPassword request that carries the reset key and new password. It sends the
 * request for the device's country rather than attaching stored credentials, then parses the XML
 * reply with this object as the SAX handler. endElement records the success flag, the message and
 * the user name for the getters to return afterward.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ForgotPasswordSaveNewPasswordWs extends WebServiceUtil {

    /**
     * Stays false when the reply is empty or has no Success element.
     */
    private boolean mIsSuccessful = false;
    private String mMessage = "";
    private String mUserName = "";

    public ForgotPasswordSaveNewPasswordWs() {
    }

    public boolean isSuccessful() {
        return mIsSuccessful;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getUserName() {
        return mUserName;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equalsIgnoreCase("Success")) {
            // Only "true", in any case, counts as success; "1" or any other text reads as failure.
            mIsSuccessful = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Message")) {
            mMessage = mCurrentValue;
        } else if (localName.equalsIgnoreCase("UserName")) {
            mUserName = mCurrentValue;
        }
    }

    public void saveNewPassword(final Context context, final String passwordResetKey, final String newPassword) throws Exception {
        final List<NameValuePair> data = new ArrayList<>();
        data.add(new NameValuePair("requestType", "SaveNewPassword"));
        data.add(new NameValuePair("PasswordResetKey", passwordResetKey));
        data.add(new NameValuePair("NewPassword", newPassword));

        // The credential helper is not used here, since the user cannot log in until the reset
        // completes.
        final String strXml = httpPost(context, Common.getCountry(context), data);

        if (strXml.length() > 0) {
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            final SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(strXml)), this);
        }
    }
}
