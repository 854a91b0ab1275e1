/*
 * Previews a batch of edited variable auto-pay charges by posting one indexed group of fields per
 * charge and parsing the XML reply into this object. getNewStyleAutoPayVariableInfo builds and
 * sends the request, and during parsing endElement fills the narrative, the service fee texts and
 * the warning list. The getters return defaults until a non-empty reply has been parsed.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;
import android.text.Html;

import com.evremex.systems.rentcafe.resident.adcp.classes.AutoPayVariableCharge;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AutoPayNewStyleVariableInfoGetWs extends WebServiceUtil {
    private String mCustomNarrative = "";
    private String mServiceFee = "";
    private String mServiceFeeInfoText = "";
    /**
     * Accumulates non-blank warnings in the order received. The list is never cleared, so reusing
     * an instance keeps earlier entries.
     */
    private final ArrayList<String> mWarnings = new ArrayList<>();

    public String getCustomNarrative() {
        return mCustomNarrative;
    }

    public String getServiceFee() {
        return mServiceFee;
    }

    public String getServiceFeeInfoText() {
        return mServiceFeeInfoText;
    }

    /**
     * Returns the live list itself.
     */
    public ArrayList<String> getWarnings() {
        return mWarnings;
    }

    @Override
    public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);
        final String elementName = localName;
        if(elementName.equalsIgnoreCase("CustomNarrative")) {
            try {
                // The text is URL-decoded, then HTML is stripped. If either step throws, the
                // narrative falls back to "".
                mCustomNarrative = URLDecoder.decode(mCurrentValue, "UTF-8");
                mCustomNarrative = Common.fromHtml(mCustomNarrative).toString();
            }
            catch(Exception ex) {
                mCustomNarrative = "";
            }
        }
        else if(elementName.equalsIgnoreCase("ServiceFee")) {
            // Android's Html.fromHtml drops markup and decodes entities, so "&amp;" becomes "&".
            mServiceFee = Html.fromHtml(mCurrentValue).toString();
        }
        else if(elementName.equalsIgnoreCase("ServiceFeeInfoText")) {
            mServiceFeeInfoText = Html.fromHtml(mCurrentValue).toString();
        }
        else if(elementName.equalsIgnoreCase("Warning")) {
            try {
                String text = URLDecoder.decode(mCurrentValue, "UTF-8");
                text = Common.fromHtml(text).toString();

                if(text != null && text.length() > 0) {
                    // Surrounding whitespace is trimmed, and a warning that is empty after
                    // trimming is not added.
                    text = text.trim();

                    if(text.length() > 0) {
                        mWarnings.add(text);
                    }
                }
            }
            catch(UnsupportedEncodingException ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * ChargeCount precedes the groups so the receiver knows how many indexed groups to read.
     * Unlike the roommate keys, these keys have no underscore: the first charge sends ChargeId0,
     * PaymentId0 and so on.
     */
    public void getNewStyleAutoPayVariableInfo(final Activity activity, final ArrayList<AutoPayVariableCharge> charges) throws Exception {
        final List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new NameValuePair("requestType", "GetNewStyleAutoPayVariableInfo"));
        nameValuePairList.add(new NameValuePair("ChargeCount", Integer.toString(charges.size())));

        for (int index = 0; index < charges.size(); index++) {
            final AutoPayVariableCharge charge = charges.get(index);
            nameValuePairList.add(new NameValuePair("ChargeId" + index, Long.toString(charge.getChargeId())));
            nameValuePairList.add(new NameValuePair("PaymentId" + index, Long.toString(charge.getPaymentId())));
            nameValuePairList.add(new NameValuePair("PaymentAccount" + index, charge.getSelectedAccountUnmasked()));
            nameValuePairList.add(new NameValuePair("StartDate" + index, Formatter.fromCalendarToString(charge.getStartDate(), "M/d/yyyy")));
            nameValuePairList.add(new NameValuePair("EndDate" + index, Formatter.fromCalendarToString(charge.getEndDate(), "M/d/yyyy")));
            nameValuePairList.add(new NameValuePair("PayOnDay" + index, Integer.toString(charge.getPayOnDay())));
            // The percentage is sent as a whole number, whereas MaxAmount uses two decimal places.
            nameValuePairList.add(new NameValuePair("Percentage" + index, Integer.toString(charge.getPercentage())));
            nameValuePairList.add(new NameValuePair("MaxAmount" + index, String.format(Locale.US, "%.2f", charge.getMaxAmount())));
            // Every charge in the list is marked as edited, whatever its prior state.
            nameValuePairList.add(new NameValuePair("WasEdited" + index, "true"));
            nameValuePairList.add(new NameValuePair("HasSelectedLeaseStart" + index, charge.hasSelectedLeaseStartDate() ? "true" : "false"));
            nameValuePairList.add(new NameValuePair("HasSelectedLeaseEnd" + index, charge.hasSelectedLeaseEndDate() ? "true" : "false"));
        }

        final String response = httpPost(activity, WebServiceUtil.setUsernamePassword(activity, nameValuePairList));
        // An empty reply leaves the narrative, fees and warnings at their defaults.
        if (response.length() > 0) {
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            final SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(response)), this);
        }
    }
}
