/*
 * Saves the chosen refund account by posting a SaveRefundSettings request. The request carries the
 * account id as text (42 is sent as "42") along with the credentials added by setUsernamePassword.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class PaymentRefundSettingsSetWs extends WebServiceUtil {

    public void setRefundSettings(final Activity context, final long accountId) throws Exception {
        final List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("AccountId", Long.toString(accountId)));
        nameValuePairs.add(new NameValuePair("requestType", "SaveRefundSettings"));
        String xml = httpPost(context, setUsernamePassword(context, nameValuePairs));
        // A non-empty reply is parsed with this object as the handler; this class adds no element
        // handling of its own.
        if (xml.length() > 0) {
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            saxPF.setNamespaceAware(true);
            SAXParser parser = saxPF.newSAXParser();

            parser.parse(new InputSource(new StringReader(xml)), this);
        }
    }
}
