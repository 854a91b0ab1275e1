/*
 * Asks the service to delete one variable auto-pay payment, identified by the id set beforehand
 * with setPaymentId. The reply is parsed with this object as the handler, but the class adds no
 * element handling of its own.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class AutoPayNewStyleVariableDeleteWs extends WebServiceUtil {
    /**
     * Stays 0 if setPaymentId is not called before the request is made.
     */
    private long mPaymentId;

    public void setPaymentId(final long paymentId) {
        mPaymentId = paymentId;
    }

    /**
     * Sends the request type and payment id. Parsing is skipped when the reply is empty, and
     * errors from the network, parser setup or malformed XML are thrown to the caller.
     */
    public void deleteNewStyleAutoPayVariable(final Activity activity) throws Exception {
        final List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new NameValuePair("requestType", "DeleteNewStyleAutoPayVariable"));
        nameValuePairList.add(new NameValuePair("PaymentId", Long.toString(mPaymentId)));

        final String response = httpPost(activity, WebServiceUtil.setUsernamePassword(activity, nameValuePairList));
        if(response.length() > 0) {
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            final SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(response)), this);
        }
    }
}
