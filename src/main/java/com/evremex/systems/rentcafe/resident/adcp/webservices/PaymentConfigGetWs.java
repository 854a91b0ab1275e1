/*
 * Requests the payment configuration from the server and parses the XML reply with SAX, using this
 * object as the handler so that its callbacks fill the fields the getters return. getPaymentConfig
 * builds a GetPayConfig request, adds credentials through setUsernamePassword, posts it, and
 * parses the body only when it is non-empty. startElement resets the narrative list at its
 * container element, and endElement copies each known element's text into one field. Masterpass is
 * switched on only when both white-label values are zero or negative and the server sends "true",
 * so company 0, property 0 and "TRUE" enables it, while property 5 disables it whatever the server
 * says. Call getPaymentConfig before reading any getter.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentConfigGetWs extends WebServiceUtil {

    /**
     * These defaults are what the getters return when no call was made, the reply was empty, or
     * the element was missing.
     */
    private boolean mIsPartialPaymentAllowed = false;
    private boolean mIsPrepayAllowed = false;
    private boolean mIsMasterpassEnabled = false;
    private String mPrepayAccountId = "";
    private String mPrepayChargeCodeId = "";
    /**
     * Stays 0 when RoommateCount is missing or is not an integer.
     */
    private int mRoommateCount = 0;
    private String mMasterpassCheckoutId = "";
    /**
     * Gets one entry per CustomNarrative element; getCustomNarratives returns this same list
     * instance, so callers see later clears and additions.
     */
    private ArrayList<String> mCustomNarratives = new ArrayList<String>();

    public PaymentConfigGetWs() {
        super();
    }

    public boolean isPartialPaymentAllowed() {
        return mIsPartialPaymentAllowed;
    }

    public boolean isPrepayAllowed() {
        return mIsPrepayAllowed;
    }

    public boolean isMasterpassEnabled() {
        return mIsMasterpassEnabled;
    }

    public String getPrepayAccountId() {
        return mPrepayAccountId;
    }

    public String getPrepayChargeCodeId() {
        return mPrepayChargeCodeId;
    }

    public int getRoommateCount() {
        return mRoommateCount;
    }

    public String getMasterpassCheckoutId() {
        return mMasterpassCheckoutId;
    }

    public ArrayList<String> getCustomNarratives() {
        return mCustomNarratives;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // Clearing at the container's start means a second CustomNarratives group, in one reply or
        // on a later call, replaces the earlier entries instead of adding to them.
        if (localName.equalsIgnoreCase("CustomNarratives")) {
            mCustomNarratives.clear();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // The base handler runs first; the branches below read mCurrentValue only after it
        // returns.
        super.endElement(uri, localName, qName);
        if (localName.equalsIgnoreCase("PrepayAllowed")) {
            // Boolean.parseBoolean gives true only for "true" in any letter case, so "1", "yes" or
            // empty text all give false.
            mIsPrepayAllowed = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("PrepayAccountId")) {
            mPrepayAccountId = mCurrentValue;
        } else if (localName.equalsIgnoreCase("PrepayChargeCodeId")) {
            mPrepayChargeCodeId = mCurrentValue;
        } else if (localName.equalsIgnoreCase("PartialAllowed")) {
            mIsPartialPaymentAllowed = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsMasterpassSupported")) {
            // Masterpass is only offered outside white-label builds
            mIsMasterpassEnabled = ((Common.getWhiteLabelCompany() <= 0 && Common.getWhiteLabelProperty() <= 0)
                    && Boolean.parseBoolean(mCurrentValue));
        } else if (localName.equalsIgnoreCase("RoommateCount")) {
            try {
                // A missing or non-numeric value such as "two" falls back to 0 instead of aborting
                // the parse.
                mRoommateCount = Integer.parseInt(mCurrentValue);
            } catch (NumberFormatException e) {
                mRoommateCount = 0;
            }
        } else if (localName.equalsIgnoreCase("MasterpassCheckoutIdAndroid")) {
            mMasterpassCheckoutId = mCurrentValue;
        } else if (localName.equalsIgnoreCase("CustomNarrative")) {
            try {
                // The text is URL-decoded as UTF-8, so "+" becomes a space, and then stripped of
                // HTML through Common.fromHtml. If either step throws, only that narrative is
                // skipped and the parse goes on.
                mCustomNarratives.add(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void getPaymentConfig(Activity activity) throws Exception {
        List<NameValuePair> requestParam = new ArrayList<NameValuePair>();
        requestParam
                .add(new NameValuePair("requestType", "GetPayConfig"));

        String clientResponse = httpPost(activity,
                setUsernamePassword(activity, requestParam));
        // An empty body skips parsing and leaves every field at its previous value.
        if (clientResponse.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser pass real localName values, which every
            // comparison in endElement matches on; without it localName can be empty.
            spf.setNamespaceAware(true);
            SAXParser saxParser = spf.newSAXParser();
            saxParser.parse(new InputSource(new StringReader(clientResponse)),
                    this);
        }
    }
}
