/*
 * Requests an access token by posting the stored username and password with request type
 * GetAccessToken, then runs the XML reply through this object's own SAX callbacks. endElement
 * copies the text of the Token element into mToken, which getToken returns afterwards, so
 * getAccessToken must finish before getToken is read.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.content.Context;
import android.content.SharedPreferences;

import com.evremex.systems.rentcafe.resident.adcp.R;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AccessTokenGetWs extends WebServiceUtil
{
    /**
     * Starts empty, so getToken yields "" when the reply is empty or holds no Token element.
     */
    private String mToken = "";

    String getToken()
    {
        return mToken;
    }

    public void endElement(final String namespaceURI,
                           final String localName,
                           final String qName)
    throws SAXException
    {
        super.endElement(namespaceURI, localName, qName);

        if (localName.equalsIgnoreCase("Token"))
        {
            // mCurrentValue is read only after the base endElement has run, and the element name
            // is matched without regard to case.
            mToken = mCurrentValue;
        }
    }

    void getAccessToken(final Context context) throws Exception
    {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(
                context.getString(R.string.pref_key),
                Context.MODE_PRIVATE
        );

        // Missing preferences default to "", so the request is still sent, with empty credentials.
        final String username = sharedPreferences.getString(context.getString(R.string.pref_key_username), "");
        final String password = sharedPreferences.getString(context.getString(R.string.pref_key_password), "");

        final List<WebServiceUtil.NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new WebServiceUtil.NameValuePair("requestType", "GetAccessToken"));
        nameValuePairs.add(new WebServiceUtil.NameValuePair("Email", username));
        nameValuePairs.add(new WebServiceUtil.NameValuePair("Password", password));

        final String xmlOutput = httpPost(context, nameValuePairs);

        if (xmlOutput.length() > 0)
        {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill localName, which endElement matches on.
            factory.setNamespaceAware(true);

            final SAXParser xmlParser = factory.newSAXParser();

            xmlParser.parse(new InputSource(new StringReader(xmlOutput)), AccessTokenGetWs.this);
        }
    }
}
