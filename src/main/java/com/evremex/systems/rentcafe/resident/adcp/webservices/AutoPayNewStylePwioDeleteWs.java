/*
 * Asks the server to delete the resident's PWIO AutoPay payment with a single
 * DeleteNewStyleAutoPayPWIO post carrying only the request type and the login fields.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Web service call to delete PWIO AutoPay scheduled payments
 */

public class AutoPayNewStylePwioDeleteWs extends WebServiceUtil
{

    /**
     * Deletes PWIO AutoPay scheduled payment
     * @param context calling activity
     * @throws Exception
     */
    public void deleteNewStyleAutoPayPwio(Activity context) throws Exception
    {
        List<NameValuePair> postData = new ArrayList<>();
        postData.add(new NameValuePair("requestType", "DeleteNewStyleAutoPayPWIO"));
        postData = WebServiceUtil.setUsernamePassword(context, postData);

        String xmlString = httpPost(context, postData);

        // A non-empty reply is parsed with this object as handler, but this class adds no element
        // handling of its own, so only the inherited WebServiceUtil callbacks act on it.
        if (xmlString.length() > 0)
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            InputSource inputSource = new InputSource(new StringReader(xmlString));

            sp.parse(inputSource, this);
        }
    }
}
