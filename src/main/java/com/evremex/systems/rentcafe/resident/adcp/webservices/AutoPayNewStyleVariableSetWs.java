/*
 * Sends a list of variable auto-pay charges to the server as one flat form request and reads back
 * the XML reply with this object acting as the SAX handler. saveNewStyleAutoPayVariable turns each
 * charge into a group of name/value pairs whose keys end in the charge's list index. It posts them
 * and, if the reply is non-empty, parses it, so endElement fills the four result fields. The
 * getters only mean something after that call, and fields whose tags are absent keep their
 * defaults.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.AutoPayVariableCharge;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AutoPayNewStyleVariableSetWs extends WebServiceUtil {

    /**
     * Result fields start as empty strings and null so the getters return defaults when the reply
     * lacks a tag or is empty.
     */
    private String mCustomNarrative = "";
    private Calendar mFirstPaymentDate = null;
    private String mCreditCardPaymentMessage = "";
    private String mConfirmationEmailMessage = "";


    public String getCustomNarrative() {
        return mCustomNarrative;
    }

    public Calendar getFirstPaymentDate() { return mFirstPaymentDate; }

    public String getCreditCardPaymentMessage() {
        return mCreditCardPaymentMessage;
    }

    public String getConfirmationEmailMessage() {
        return mConfirmationEmailMessage;
    }


    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        super.endElement(uri, localName, qName);

        // The narrative is first URL-decoded as UTF-8, then its HTML is rendered to plain text;
        // any exception from either step leaves an empty string.
        if (localName.equalsIgnoreCase("CustomNarrative")) {

            try {
                mCustomNarrative = URLDecoder.decode(mCurrentValue, "UTF-8");
                mCustomNarrative = Common.fromHtml(mCustomNarrative).toString();
            }
            catch (Exception e) {
                mCustomNarrative = "";
            }

        }

        else if (localName.equalsIgnoreCase("FirstPaymentDate")) {
            mFirstPaymentDate = Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null);
        }

        else if (localName.equalsIgnoreCase("CreditCardPaymentMessage")) {

            // Only the encoding exception is caught here; it is logged and the field keeps its
            // earlier value.
            try {
                mCreditCardPaymentMessage = URLDecoder.decode(mCurrentValue, "UTF-8");
                mCreditCardPaymentMessage = Common.fromHtml(mCreditCardPaymentMessage).toString();
            } catch (UnsupportedEncodingException e) {
                Common.logException(e);
            }

        }

        else if (localName.equalsIgnoreCase("ConfirmationEmailMessage")) {
            // Stored as received, with no URL or HTML decoding, unlike the two messages above.
            mConfirmationEmailMessage = mCurrentValue;
        }

    }


    public void saveNewStyleAutoPayVariable(Activity activity, ArrayList<AutoPayVariableCharge> autoPayVariableCharges) throws Exception {

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new NameValuePair("requestType", "SaveNewStyleAutoPayVariable"));
        // ChargeCount lets the reader know how many indexed groups follow.
        nameValuePairs.add(new NameValuePair("ChargeCount", Integer.toString(autoPayVariableCharges.size())));

        // Each charge contributes 11 pairs with its index appended to the key, so two charges give
        // ChargeId0 through HasSelectedLeaseEnd0, then ChargeId1 onward, for 24 pairs in all.
        for (int x = 0; x < autoPayVariableCharges.size(); x++) {

            final AutoPayVariableCharge autoPayVariableCharge = autoPayVariableCharges.get(x);

            nameValuePairs.add(new NameValuePair("ChargeId" + x, Long.toString(autoPayVariableCharge.getChargeId())));
            nameValuePairs.add(new NameValuePair("PaymentId" + x, Long.toString(autoPayVariableCharge.getPaymentId())));
            nameValuePairs.add(new NameValuePair("PaymentAccount" + x, autoPayVariableCharge.getSelectedAccountUnmasked()));
            // Dates are written as month/day/four-digit year without leading zeros, the same order
            // as the "M/d/y" pattern used when parsing replies.
            nameValuePairs.add(new NameValuePair("StartDate" + x, Formatter.fromCalendarToString(autoPayVariableCharge.getStartDate(), "M/d/yyyy")));
            nameValuePairs.add(new NameValuePair("EndDate" + x, Formatter.fromCalendarToString(autoPayVariableCharge.getEndDate(), "M/d/yyyy")));
            nameValuePairs.add(new NameValuePair("PayOnDay" + x, Integer.toString(autoPayVariableCharge.getPayOnDay())));
            nameValuePairs.add(new NameValuePair("Percentage" + x, Integer.toString(autoPayVariableCharge.getPercentage())));
            // Locale.US forces a dot decimal separator whatever the device locale, so 1234.5 is
            // sent as "1234.50".
            nameValuePairs.add(new NameValuePair("MaxAmount" + x, String.format(Locale.US, "%.2f", autoPayVariableCharge.getMaxAmount())));
            // Every charge in the list is marked as edited.
            nameValuePairs.add(new NameValuePair("WasEdited" + x, "true"));
            nameValuePairs.add(new NameValuePair("HasSelectedLeaseStart" + x, autoPayVariableCharge.hasSelectedLeaseStartDate() ? "true" : "false"));
            nameValuePairs.add(new NameValuePair("HasSelectedLeaseEnd" + x, autoPayVariableCharge.hasSelectedLeaseEndDate() ? "true" : "false"));

        }

        final String xmlResponse = httpPost(activity, WebServiceUtil.setUsernamePassword(activity, nameValuePairs));

        // An empty reply skips parsing, so the result fields keep whatever values they held
        // before.
        if (xmlResponse.length() > 0) {

            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes SAX fill localName, which endElement compares against;
            // without it localName may be empty and no tag would match.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(new StringReader(xmlResponse)), this);

        }

    }

}
