/*
 * Fetches refund settings. getRefundSettings first resets the three values to false, 0 and 0, then
 * posts a GetRefundSettings request. For a non-empty reply, endElement copies
 * IsPushToDebitEnabled, ServiceFeeAmt and SelectRefundAccountId into those fields, and the getters
 * return them.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentRefundSettingsGetWs extends WebServiceUtil {

    private boolean mIsRefundSupported = false;

    private double mServiceFee = 0D;

    private long mRefundAccountId = 0;


    public boolean isRefundSupported() {
        return mIsRefundSupported;
    }

    public double getServiceFee() {
        return mServiceFee;
    }

    public long getRefundAccountId() {
        return mRefundAccountId;
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equalsIgnoreCase("IsPushToDebitEnabled")) {
            // Boolean.parseBoolean gives true only for "true" in any case. Anything else,
            // including a blank value, marks refunds as unsupported.
            mIsRefundSupported = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ServiceFeeAmt")) {
            // A fee that Double.parseDouble rejects, such as "1,50", falls back to 0.
            try {
                mServiceFee = Double.parseDouble(mCurrentValue);
            } catch (NumberFormatException nfx) {
                mServiceFee = 0D;
            }
        } else if (localName.equalsIgnoreCase("SelectRefundAccountId")) {
            try {
                // A missing or non-numeric account id becomes 0.
                mRefundAccountId = Long.parseLong(mCurrentValue);
            } catch (Exception e) {
                mRefundAccountId = 0;
            }
        }
    }

    public void getRefundSettings(final Activity context) throws Exception {
        // Resetting first means that a reply missing an element, or an empty reply, yields these
        // defaults instead of values from an earlier call.
        mIsRefundSupported = false;
        mServiceFee = 0D;
        mRefundAccountId = 0;
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "GetRefundSettings"));
        nameValuePairs = setUsernamePassword(context, nameValuePairs);
        String xml = httpPost(context, nameValuePairs);

        if (xml.length() > 0) {
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            saxPF.setNamespaceAware(true);
            SAXParser parser = saxPF.newSAXParser();

            parser.parse(new InputSource(new StringReader(xml)), this);
        }
    }
}
