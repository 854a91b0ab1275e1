/*
 * Loads the monthly charges that apply to a fixed auto-pay, along with a title for them.
 * newStyleAutoPayFixedMonthlyChargesGet clears earlier results, posts a
 * GetNewStyleAutoPayFixedMonthlyCharges request and parses the XML reply with this object as the
 * handler. startElement opens a new charge for each NewStyleAutoPayFixedMonthlyCharge element, and
 * endElement fills in its Notes and Amount and then closes it, so mCharge holds the charge being
 * built between those two callbacks.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.AutoPayMonthlyCharge;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AutoPayNewStyleFixedMonthlyChargesGetWs extends WebServiceUtil
{
    private final ArrayList<AutoPayMonthlyCharge> mCharges = new ArrayList<>();
    private String mTitle = "";
    private AutoPayMonthlyCharge mCharge = null;

    public ArrayList<AutoPayMonthlyCharge> getCharges()
    {
        return mCharges;
    }

    public String getTitle()
    {
        return mTitle;
    }

    @Override
    public void startElement(final String namespaceURI,
                             final String localName,
                             final String qName,
                             final Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);

        // A fresh object per element keeps each charge's notes and amount separate; Notes and
        // Amount are expected inside this element, where mCharge is non-null.
        if (localName.equalsIgnoreCase("NewStyleAutoPayFixedMonthlyCharge")) {
            mCharge = new AutoPayMonthlyCharge();
        }
     }

    @Override
    public void endElement(final String namespaceURI,
                           final String localName,
                           final String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);

        if (localName.equalsIgnoreCase("NewStyleAutoPayFixedMonthlyCharge")) {
            // Only charges with a positive amount are listed, so 0, a negative value, or an amount
            // that failed to parse (set to 0.0 below) is dropped.
            if (mCharge.getAmount() > 0.0) {
                mCharges.add(mCharge);
            }
            mCharge = null;
        } else if (localName.equalsIgnoreCase("Notes")) {
            mCharge.setNotes(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Amount")) {
            try {
                mCharge.setAmount(Double.parseDouble(mCurrentValue));
            } catch (Throwable t) {
                mCharge.setAmount(0.0);
            }
        } else if (localName.equalsIgnoreCase("Title")) {
            // Title is not tied to a charge, so if it appears more than once the last value wins.
            mTitle = mCurrentValue;
        }
    }

    public void newStyleAutoPayFixedMonthlyChargesGet(final Activity activity) throws Exception {
        // Clearing first keeps a repeated call from appending to the previous results.
        mCharges.clear();
        mTitle = "";

        final List<WebServiceUtil.NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new WebServiceUtil.NameValuePair("requestType", "GetNewStyleAutoPayFixedMonthlyCharges"));

        final String xmlOutput = httpPost(
                activity,
                WebServiceUtil.setUsernamePassword(activity, nameValuePairs)
        );

        if (xmlOutput.length() > 0) {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);

            final SAXParser xmlParser = factory.newSAXParser();

            xmlParser.parse(new InputSource(new StringReader(xmlOutput)), AutoPayNewStyleFixedMonthlyChargesGetWs.this);
        }
    }
}
