/*
 * Deletes a fixed auto-pay payment on the server. setPaymentId stores the id, then
 * deleteNewStyleAutoPayFixed posts it with request type DeleteNewStyleAutoPayFixed and parses any
 * XML reply with this object as the handler.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class AutoPayNewStyleFixedDeleteWs extends WebServiceUtil
{
    /**
     * Defaults to 0 when setPaymentId has not been called, and that 0 would be sent.
     */
    private long mPaymentId;

    public void setPaymentId(final long paymentId)
    {
        mPaymentId = paymentId;
    }

    public void deleteNewStyleAutoPayFixed(Activity activity) throws Exception {
        final List<WebServiceUtil.NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new WebServiceUtil.NameValuePair("requestType", "DeleteNewStyleAutoPayFixed"));
        nameValuePairs.add(new WebServiceUtil.NameValuePair("PaymentId", Long.toString(mPaymentId)));

        // The pairs pass through WebServiceUtil.setUsernamePassword before posting; this class
        // overrides no SAX callback, so parsing uses only the base handler's behaviour.
        final String xmlOutput = httpPost(
                activity,
                WebServiceUtil.setUsernamePassword(activity, nameValuePairs)
        );

        if (xmlOutput.length() > 0) {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);

            final SAXParser xmlParser = factory.newSAXParser();

            xmlParser.parse(new InputSource(new StringReader(xmlOutput)), AutoPayNewStyleFixedDeleteWs.this);
        }
    }
}
