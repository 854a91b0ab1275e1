/*
 * Builds a preview request for an auto-pay plan described by an AutoPayPwio, posts it, and parses
 * the XML reply with this object as the SAX handler. The request is sent by
 * newStyleAutoPayPwioInfoGet, and while the parse runs, endElement fills the fields that the
 * getters expose. The fields therefore hold their defaults until that call returns, and they keep
 * them if the reply is empty. Each element's text arrives through the inherited mCurrentValue, and
 * elements are matched by local name without regard to case.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;
import android.text.Html;

import com.evremex.systems.rentcafe.resident.adcp.classes.AutoPayPwio;
import com.evremex.systems.rentcafe.resident.adcp.classes.Roommate;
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

public class AutoPayNewStylePwioInfoGetWs extends WebServiceUtil {
    private String mCustomNarrative = "";
    /**
     * Stays null when the reply has no FirstPaymentDate element or the text does not parse.
     */
    private Calendar mFirstPaymentDate = null;
    private double mConvenienceFeeAmount = 0;
    private String mConvenienceFeeDescription = "";
    private String mServiceFee = "";
    private String mServiceFeeInfo = "";
    /**
     * Collects every non-blank Warning in the order received; nothing here clears it, so a second
     * request on the same instance appends to the earlier warnings.
     */
    private final ArrayList<String> mWarnings = new ArrayList<>();

    public String getCustomNarrative() {
        return mCustomNarrative;
    }

    public Calendar getFirstPaymentDate() {
        return mFirstPaymentDate;
    }

    public double getConvenienceFeeAmount() {
        return mConvenienceFeeAmount;
    }

    public String getConvenienceFeeDescription() {
        return mConvenienceFeeDescription;
    }

    public String getServiceFee() {
        return mServiceFee;
    }

    public String getServiceFeeInfo() {
        return mServiceFeeInfo;
    }

    /**
     * Returns the live list, not a copy, so changes by a caller affect this object.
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
                // The narrative arrives URL-encoded, so '+' becomes a space and %XX escapes become
                // characters. Any remaining HTML is then stripped to plain text.
                mCustomNarrative = URLDecoder.decode(mCurrentValue, "UTF-8");
                mCustomNarrative = Common.fromHtml(mCustomNarrative).toString();
            }
            catch(Exception ex) {
                // Catching Exception covers both UnsupportedEncodingException and the
                // IllegalArgumentException thrown for malformed % escapes, leaving an empty
                // narrative instead of aborting the parse.
                mCustomNarrative = "";
            }
        }
        else if(elementName.equalsIgnoreCase("FirstPaymentDate")) {
            mFirstPaymentDate = Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null);
        }
        else if(elementName.equalsIgnoreCase("ConvenienceFeeAmount")) {
            try {
                // Catching Throwable also covers NullPointerException on null text, so non-numeric
                // or missing text such as "abc" yields 0 rather than failing.
                mConvenienceFeeAmount = Double.parseDouble(mCurrentValue);
            }
            catch(Throwable ex) {
                mConvenienceFeeAmount = 0;
            }
        }
        else if(elementName.equalsIgnoreCase("ConvenienceFeeDescription")) {
            mConvenienceFeeDescription = mCurrentValue;
        }
        else if(elementName.equalsIgnoreCase("ServiceFee")) {
            // Android's Html.fromHtml parses the markup, and toString keeps only the text, so
            // "<b>$2.95</b>" becomes "$2.95".
            mServiceFee = Html.fromHtml(mCurrentValue).toString();
        }
        else if(elementName.equalsIgnoreCase("ServiceFeeInfoText")) {
            mServiceFeeInfo = Html.fromHtml(mCurrentValue).toString();
        }
        else if(elementName.equalsIgnoreCase("Warning")) {
            try {
                String text = URLDecoder.decode(mCurrentValue, "UTF-8");
                text = Common.fromHtml(text).toString();

                // Warnings that are empty, or that contain only whitespace after trimming, are
                // dropped.
                if(text != null && text.length() > 0) {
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
     * Sends the plan's account, day, limits, dates, lease-date flags and per-roommate splits, then
     * parses the reply into this object. It throws on network, parser-setup or XML errors.
     */
    public void newStyleAutoPayPwioInfoGet(final Activity activity, final AutoPayPwio autoPayPwio) throws Exception {
        final List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new NameValuePair("requestType", "GetNewStyleAutoPayPWIOInfo"));
        nameValuePairList.add(new NameValuePair("PaymentAccount", autoPayPwio.getSelectedAccountUnmasked()));
        nameValuePairList.add(new NameValuePair("PayOnDay", Integer.toString(autoPayPwio.getPayOnDay())));
        // Locale.US keeps '.' as the decimal separator with exactly two places, so 1250.5 is sent
        // as "1250.50" whatever the device locale.
        nameValuePairList.add(new NameValuePair("MaxAmount", String.format(Locale.US, "%.2f", autoPayPwio.getMaxAmount())));
        nameValuePairList.add(new NameValuePair("Percentage", String.format(Locale.US, "%.2f", autoPayPwio.getPercentage())));
        // The pattern "M/d/yyyy" does not pad the month or day, so the third day of the ninth
        // month is sent as "9/3/…".
        nameValuePairList.add(new NameValuePair("StartDate", Formatter.fromCalendarToString(autoPayPwio.getStartDate(), "M/d/yyyy")));
        nameValuePairList.add(new NameValuePair("EndDate", Formatter.fromCalendarToString(autoPayPwio.getEndDate(), "M/d/yyyy")));
        nameValuePairList.add(new NameValuePair("HasSelectedLeaseStart", autoPayPwio.hasSelectedLeaseStartDate() ? "true" : "false"));
        nameValuePairList.add(new NameValuePair("HasSelectedLeaseEnd", autoPayPwio.hasSelectedLeaseEndDate() ? "true" : "false"));
        // RoommateCount tells the receiver how many indexed groups follow. With two roommates, the
        // keys RoommateId_0 through RoommatePercentage_1 are sent.
        nameValuePairList.add(new NameValuePair("RoommateCount", Integer.toString(autoPayPwio.getRoommates().size())));

        for(int index = 0; index < autoPayPwio.getRoommates().size(); index ++) {
            final Roommate roommate = autoPayPwio.getRoommates().get(index);
            nameValuePairList.add(new NameValuePair(String.format(Locale.US, "RoommateId_%d", index), Long.toString(roommate.getRoommateId())));
            nameValuePairList.add(new NameValuePair(String.format(Locale.US, "RoommateName_%d", index), roommate.getName()));
            nameValuePairList.add(new NameValuePair(String.format(Locale.US, "RoommateEmail_%d", index), roommate.getEmail()));
            nameValuePairList.add(new NameValuePair(String.format(Locale.US, "RoommatePercentage_%d", index), String.format(Locale.US, "%.2f", roommate.getPercentage())));
        }

        final String response = httpPost(activity, WebServiceUtil.setUsernamePassword(activity, nameValuePairList));
        // An empty reply skips parsing, so every field keeps its default value.
        if(response.length() > 0) {
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            final SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(response)), this);
        }
    }
}
