/*
 * Asks the server to send a forgot-password email and records the reply's Success flag and Message
 * text. Unlike the other calls, it posts through the httpPost overload that takes a server
 * country. Its parameters do not pass through setUsernamePassword. Both results are reset before
 * each request and filled in by endElement while the reply is parsed.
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

public class ForgotPasswordSendEmailWs extends WebServiceUtil {

    private boolean mIsSuccess = false;
    private String mMessage = "";

    public ForgotPasswordSendEmailWs() {
    }

    public boolean isSuccess() {
        return mIsSuccess;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equalsIgnoreCase("Success")) {
            // Boolean.parseBoolean gives true only for "true" in any case, so "TRUE" yields true
            // while "1", "yes" or null yield false.
            mIsSuccess = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Message")) {
            mMessage = mCurrentValue;
        }
    }

    public void sendForgotPasswordEmail(final Context context, final Common.WebServiceServerCountry webServiceServerLocation, final String email) throws Exception {
        // Both results are reset so an empty reply, which skips parsing, reads as failure with no
        // message.
        mIsSuccess = false;
        mMessage = "";
        final List<NameValuePair> data = new ArrayList<>();
        data.add(new NameValuePair("requestType", "SendForgotPasswordEmail"));
        // A null email is sent as an empty string instead of failing here.
        data.add(new NameValuePair("Email", (email == null ? "" : email)));

        // The server location is passed explicitly, and no user credentials are added to the
        // request.
        final String strXml = httpPost(context, webServiceServerLocation, data);

        if (strXml.length() > 0) {
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            final SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(strXml)), this);
        }
    }
}
