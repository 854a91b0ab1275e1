/*
 * Fetches the list of monthly charges for the auto-pay plan and parses the XML reply into
 * AutoPayMonthlyCharge objects. startElement opens a new charge at each
 * NewStyleAutoPayPWIOMonthlyCharge element, and the child elements fill that charge as they close.
 * The charge's own end tag then keeps it or discards it. getCharges returns the result ordered by
 * date.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.AutoPayMonthlyCharge;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AutoPayNewStylePwioMonthlyChargesGetWs extends WebServiceUtil {
    /**
     * The charge currently being built. It is non-null only between the start and end tags of a
     * charge element, and the child handlers rely on that.
     */
    private AutoPayMonthlyCharge mCharge = null;
    private final ArrayList<AutoPayMonthlyCharge> mCharges = new ArrayList<>();

    public ArrayList<AutoPayMonthlyCharge> getCharges() {
        // Sorts the stored list in place on every call, using the compareTo of the getDate values,
        // and returns that same list rather than a copy.
        Collections.sort(mCharges, (charge, otherCharge) -> charge.getDate().compareTo(otherCharge.getDate()));
        return mCharges;
    }

    @Override
    public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);
        final String elementName = localName;
        if(elementName.equalsIgnoreCase("NewStyleAutoPayPWIOMonthlyCharge")) {
            mCharge = new AutoPayMonthlyCharge();
        }
    }

    @Override
    public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);
        final String elementName = localName;
        if(elementName.equalsIgnoreCase("NewStyleAutoPayPWIOMonthlyCharge")) {
            // Charges whose amount is exactly 0 are dropped. Because a bad Amount is also set to
            // 0, such a charge is dropped as well.
            if(mCharge.getAmount() != 0) {
                mCharges.add(mCharge);
            }

            // Clears the charge so that the next start tag begins a fresh object.
            mCharge = null;
        }
        else if(elementName.equalsIgnoreCase("Date")) {
            mCharge.setDate(mCurrentValue);
        }
        else if(elementName.equalsIgnoreCase("Notes")) {
            mCharge.setNotes(mCurrentValue);
        }
        else if(elementName.equalsIgnoreCase("Amount")) {
            try {
                mCharge.setAmount(Double.parseDouble(mCurrentValue));
            }
            catch(Throwable ex) {
                // Non-numeric or missing amount text falls back to 0, which causes the charge to
                // be dropped when its element closes.
                mCharge.setAmount(0);
            }
        }
        else if(elementName.equalsIgnoreCase("IsPosted")) {
            // Boolean.parseBoolean returns true only for "true" in any case; any other text,
            // including null, gives false.
            mCharge.setIsPosted(Boolean.parseBoolean(mCurrentValue));
        }
    }

    /**
     * Sends only the request type. The charges are built up in this object, so calling this twice
     * on one instance adds to the same list.
     */
    public void newStyleAutoPayPwioMonthlyChargesGet(final Activity activity) throws Exception {
        final List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new NameValuePair("requestType", "GetNewStyleAutoPayPWIOMonthlyCharges"));

        final String response = httpPost(activity, WebServiceUtil.setUsernamePassword(activity, nameValuePairList));
        // An empty reply leaves the list empty.
        if(response.length() > 0) {
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            final SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(response)), this);
        }
    }
}
