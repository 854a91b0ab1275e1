/*
 * Asks the web service to send a registration verification code for a property and phone number.
 * The reply is parsed with this object as the handler, but since it overrides no SAX callbacks,
 * only the inherited WebServiceUtil handling sees it.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class RegistrationVerificationCodeGetWs extends WebServiceUtil {

    public void getVerificationCode(final Context context, final Common.WebServiceServerCountry webServiceServerLocation, final int propertyId,
            String phoneNumber) throws Exception {
        // A null phone number is sent as an empty string, and a longer one is cut to its first 10
        // characters, so 12345678901 goes out as 1234567890.
        if (phoneNumber != null) {
            if (phoneNumber.length() > 10) {
                phoneNumber = phoneNumber.substring(0, 10);
            }
        } else {
            phoneNumber = "";
        }

        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new NameValuePair("requestType", "GetRegistrationVerificationCode"));
        nameValuePairs.add(new NameValuePair("PropertyId", Integer.toString(propertyId)));
        nameValuePairs.add(new NameValuePair("PhoneNumber", phoneNumber));

        String xmlString = httpPost(context, webServiceServerLocation, nameValuePairs);
        // An empty reply skips parsing.
        if(xmlString.length() > 0) {
            SAXParserFactory saxFactory = SAXParserFactory.newInstance();
            saxFactory.setNamespaceAware(true);
            saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = saxFactory.newSAXParser();
            InputSource inputSource = new InputSource(new StringReader(xmlString));
            parser.parse(inputSource, this);
        }
    }
}
