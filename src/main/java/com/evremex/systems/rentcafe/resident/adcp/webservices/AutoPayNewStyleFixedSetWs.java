/*
 * Sends one fixed AutoPay payment to the server as a SaveNewStyleAutoPayFixed form post and reads
 * the reply's narrative, first payment date and two messages out of the XML.
 * saveNewStyleAutoPayFixed builds the name-value pairs, adds the login fields through
 * setUsernamePassword, posts them with httpPost and then runs a SAX parse with this object as the
 * handler, so endElement fills the four result fields during that call. Read the getters only
 * after the save returns: before then, or when the reply is empty, they hold their initial empty
 * strings and a null date.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.AutoPayFixedCharge;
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

/***
 * Web service call to save fixed AutoPay payments
 */
public class AutoPayNewStyleFixedSetWs extends WebServiceUtil
{
    /**
     * Set from the CustomNarrative element after URL-decoding and HTML-to-text conversion; any
     * failure in either step leaves it empty.
     */
    private String mCustomNarrative = "";
    /**
     * Stays null unless the reply carries a FirstPaymentDate element.
     */
    private Calendar mFirstPaymentDate = null;
    private String mCreditCardPaymentMessage = "";
    private String mConfirmationEmailMessage = "";

    //%%%%%   GET %%%%%
    public String getCustomNarrative()
    {
        return mCustomNarrative;
    }
    public Calendar getFirstPaymentDate()
    {
        return mFirstPaymentDate;
    }
    public String getCreditCardPaymentMessage()
    {
        return mCreditCardPaymentMessage;
    }
    public String getConfirmationEmailMessage()
    {
        return mConfirmationEmailMessage;
    }


    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);

        // Elements are matched on localName, which the parser fills because
        // saveNewStyleAutoPayFixed makes it namespace aware.
        if (localName.equalsIgnoreCase("CustomNarrative"))
        {
            try
            {
                // URLDecoder turns %XX escapes into UTF-8 characters and '+' into spaces, so
                // "Rent%20due+soon" becomes "Rent due soon"; the HTML pass then reduces markup to
                // plain text.
                mCustomNarrative = URLDecoder.decode(mCurrentValue, "UTF-8");
                mCustomNarrative = Common.fromHtml(mCustomNarrative).toString();
            }
            catch (Exception ignored)
            {
                mCustomNarrative = "";
            }
        }
        else if (localName.equalsIgnoreCase("FirstPaymentDate"))
        {
            mFirstPaymentDate = Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null);
        }
        else if (localName.equalsIgnoreCase("CreditCardPaymentMessage"))
        {
            try
            {
                // Only an encoding failure is caught here, and it is logged rather than clearing
                // the field, so the message keeps its earlier value in that case.
                mCreditCardPaymentMessage = URLDecoder.decode(mCurrentValue, "UTF-8");
                mCreditCardPaymentMessage = Common.fromHtml(mCreditCardPaymentMessage).toString();
            }
            catch (UnsupportedEncodingException ex)
            {
                Common.logException(ex);
            }
        }
        else if (localName.equalsIgnoreCase("ConfirmationEmailMessage"))
        {
            // Stored exactly as received, with no URL decoding or HTML conversion, unlike the
            // other two messages.
            mConfirmationEmailMessage = mCurrentValue;
        }

    }

    /**
     * web service to save a fixed payment to the server
     * @param context calling activity
     * @param fixedPayment the instance of AutoPayFixedCharge to save
     * @throws Exception Exception: throws the exception
     */
    public void saveNewStyleAutoPayFixed(Activity context, AutoPayFixedCharge fixedPayment) throws Exception
    {
        // build request
        List<NameValuePair> postData = new ArrayList<>();
        postData.add(new NameValuePair("requestType", "SaveNewStyleAutoPayFixed"));

        postData.add(new NameValuePair("PaymentId", Long.toString(fixedPayment.getId())));
        postData.add(new NameValuePair("PaymentAccount", fixedPayment.getSelectedAccountUnmasked()));
        postData.add(new NameValuePair("StartDate", Formatter.fromCalendarToString(fixedPayment.getStartDate(), "M/d/yyyy")));
        postData.add(new NameValuePair("EndDate", Formatter.fromCalendarToString(fixedPayment.getEndDate(), "M/d/yyyy")));
        postData.add(new NameValuePair("PayOnDay", Integer.toString(fixedPayment.getPayOnDay())));
        // Locale.US keeps the decimal separator a dot whatever the device locale, and %.2f rounds
        // to cents: 1234.5 is sent as "1234.50" and 19.999 as "20.00".
        postData.add(new NameValuePair("PaymentAmount", String.format(Locale.US, "%.2f", fixedPayment.getAmount())));
        // Both lease flags are sent as the literal strings "true" or "false".
        postData.add(new NameValuePair("HasSelectedLeaseStart", fixedPayment.hasSelectedLeaseStartDate() ? "true" : "false"));
        postData.add(new NameValuePair("HasSelectedLeaseEnd", fixedPayment.hasSelectedLeaseEndDate() ? "true" : "false"));

        postData = WebServiceUtil.setUsernamePassword(context, postData);

        String xmlString = httpPost(context, postData);

        // An empty reply skips parsing and leaves the result fields at their defaults.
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
