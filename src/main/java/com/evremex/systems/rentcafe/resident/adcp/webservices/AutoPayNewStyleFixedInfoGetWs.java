/*
 * Sends a fixed auto-pay setup to the server and copies the server's view of it back into the same
 * charge object. getNewStyleAutoPayFixedInfo keeps a reference to the caller's AutoPayFixedCharge,
 * posts its fields with request type GetNewStyleAutoPayFixedInfo, and parses the XML reply with
 * this object as the handler. endElement writes dates, amounts, fees and account text into that
 * charge in place, collects warnings and stores a custom narrative. getUpdatedFixedCharge returns
 * the same object that was passed in, and endElement relies on mFixedCharge being set, so parsing
 * only works during that call.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;
import android.text.Html;

import com.evremex.systems.rentcafe.resident.adcp.classes.AutoPayFixedCharge;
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

public class AutoPayNewStyleFixedInfoGetWs extends WebServiceUtil {
    /**
     * Holds the caller's own object rather than a copy, so parsed values change the caller's
     * charge directly.
     */
    private AutoPayFixedCharge mFixedCharge;
    private String mCustomNarrative = "";
    /**
     * Non-empty, trimmed plain-text warnings in reply order; getWarnings returns this same list.
     */
    private final ArrayList<String> mWarnings = new ArrayList<>();

    public AutoPayFixedCharge getUpdatedFixedCharge() {
        return mFixedCharge;
    }

    public String getCustomNarrative() {
        return mCustomNarrative;
    }

    public ArrayList<String> getWarnings() {
        return mWarnings;
    }

    @Override
    public void endElement(
            final String namespaceURI,
            final String localName,
            final String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);

        if (localName.equalsIgnoreCase("CustomNarrative")) {
            try {
                // The narrative arrives as URL-encoded HTML. It is decoded as UTF-8, then turned
                // into plain text, and any failure leaves it empty rather than half-decoded.
                mCustomNarrative = URLDecoder.decode(mCurrentValue, "UTF-8");
                mCustomNarrative = Common.fromHtml(mCustomNarrative).toString();
            } catch (Exception e) {
                mCustomNarrative = "";
            }
        } else if (localName.equalsIgnoreCase("PaymentAccount")) {
            mFixedCharge.setSelectedAccountUnmaskedForDisplay(mCurrentValue);
        } else if (localName.equalsIgnoreCase("StartDate")) {
            // Reply dates are parsed with pattern M/d/y, while the request below formats them as
            // M/d/yyyy.
            mFixedCharge.setStartDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
        } else if (localName.equalsIgnoreCase("EndDate")) {
            mFixedCharge.setEndDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
        } else if (localName.equalsIgnoreCase("PayOnDay")) {
            // A malformed day or amount here is logged, and the charge keeps its earlier value
            // because the setter is never reached.
            try {
                mFixedCharge.setPayOnDay(Integer.parseInt(mCurrentValue));
            } catch (Throwable t) {
                Common.logException(t);
            }
        } else if (localName.equalsIgnoreCase("PaymentAmount")) {
            try {
                mFixedCharge.setAmount(Double.parseDouble(mCurrentValue));
            } catch (Throwable t) {
                Common.logException(t);
            }
        } else if (localName.equalsIgnoreCase("TotalPaymentAmount")) {
            try {
                mFixedCharge.setTotalPaymentAmount(Double.parseDouble(mCurrentValue));
            } catch (Throwable t) {
                Common.logException(t);
            }
        } else if (localName.equalsIgnoreCase("ConvenienceFeeAmount")) {
            // Unlike the amounts above, a bad convenience fee is reset to 0.0 instead of keeping
            // its old value.
            try {
                mFixedCharge.setConvenienceFeeAmount(Double.parseDouble(mCurrentValue));
            } catch (Throwable t) {
                mFixedCharge.setConvenienceFeeAmount(0.0);
            }
        } else if (localName.equalsIgnoreCase("ConvenienceFeeDescription")) {
            mFixedCharge.setConvenienceFeeDescription(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ServiceFee")) {
            //The service fee is html and needs to be converted
            // to be saved and displayed properly
            @SuppressWarnings("deprecation") final String serviceFee = Html.fromHtml(mCurrentValue).toString();
            mFixedCharge.setServiceFee(serviceFee);
        } else if (localName.equalsIgnoreCase("ServiceFeeInfoText")) {
            //The service fee is html and needs to be converted
            // to be saved and displayed properly
            @SuppressWarnings("deprecation") final String serviceFeeInfo = Html.fromHtml(mCurrentValue).toString();
            mFixedCharge.setServiceFeeInfo(serviceFeeInfo);
        } else if (localName.equalsIgnoreCase("Warning")) {
            try {
                String warning = URLDecoder.decode(mCurrentValue, "UTF-8");

                // A warning is kept only if it is non-empty both after URL decoding and after HTML
                // stripping and trimming, so a warning made only of markup and spaces, such as
                // "<br> ", is dropped.
                if (warning != null && warning.length() > 0) {
                    warning = Common.fromHtml(warning).toString();
                    warning = warning.trim();
                    if (warning.length() > 0) {
                        mWarnings.add(warning);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                Common.logException(e);
            }
        }
    }

    public void getNewStyleAutoPayFixedInfo(
            Activity activity,
            AutoPayFixedCharge fixedPayment) throws Exception {
        // Must be set before parsing starts, because endElement calls setters on it.
        mFixedCharge = fixedPayment;

        final List<WebServiceUtil.NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new WebServiceUtil.NameValuePair("requestType", "GetNewStyleAutoPayFixedInfo"));
        nameValuePairs.add(new WebServiceUtil.NameValuePair("PaymentId", Long.toString(fixedPayment.getId())));
        nameValuePairs.add(new WebServiceUtil.NameValuePair("PaymentAccount", fixedPayment.getSelectedAccountUnmasked()));
        nameValuePairs.add(new WebServiceUtil.NameValuePair("StartDate", Formatter.fromCalendarToString(fixedPayment.getStartDate(), "M/d/yyyy")));
        nameValuePairs.add(new WebServiceUtil.NameValuePair("EndDate", Formatter.fromCalendarToString(fixedPayment.getEndDate(), "M/d/yyyy")));
        nameValuePairs.add(new WebServiceUtil.NameValuePair("PayOnDay", Integer.toString(fixedPayment.getPayOnDay())));
        // Locale.US fixes a decimal point and two places whatever the device locale: 1234.5
        // becomes "1234.50", where a comma-decimal locale would give "1234,50".
        nameValuePairs.add(new WebServiceUtil.NameValuePair("PaymentAmount", String.format(Locale.US, "%.2f", fixedPayment.getAmount())));
        // The lease-date flags are sent as the literal strings true and false.
        nameValuePairs.add(new WebServiceUtil.NameValuePair("HasSelectedLeaseStart", fixedPayment.hasSelectedLeaseStartDate() ? "true" : "false"));
        nameValuePairs.add(new WebServiceUtil.NameValuePair("HasSelectedLeaseEnd", fixedPayment.hasSelectedLeaseEndDate() ? "true" : "false"));

        // Credentials are attached through WebServiceUtil.setUsernamePassword before the post; an
        // empty reply skips parsing and leaves the charge as it was.
        final String xmlOutput = httpPost(
                activity,
                WebServiceUtil.setUsernamePassword(activity, nameValuePairs)
        );

        if (xmlOutput.length() > 0) {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);

            final SAXParser xmlParser = factory.newSAXParser();

            xmlParser.parse(new InputSource(new StringReader(xmlOutput)), AutoPayNewStyleFixedInfoGetWs.this);
        }
    }
}
