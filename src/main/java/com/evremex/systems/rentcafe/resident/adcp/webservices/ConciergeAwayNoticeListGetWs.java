/*
 * Fetches the resident's away notices with a GetResidentAwayNoticeList POST and turns each
 * ResidentAwayNotice element of the XML reply into an AwayNotice. getAwayNoticeList(Activity)
 * clears the list, sends the request and runs this object as the SAX handler. startElement begins
 * a notice, and endElement fills it and keeps it when its id is positive. A CustomNarrative
 * element, if present, is decoded into plain text kept beside the list, and getAwayNotices()
 * returns the list sorted by start date.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.AwayNotice;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConciergeAwayNoticeListGetWs extends WebServiceUtil {
    private AwayNotice mAwayNotice = null;
    private final ArrayList<AwayNotice> mAwayNotices = new ArrayList<>();
    private String mCustomNarrative = "";


    /*
     *  Get away notices
     */
    public ArrayList<AwayNotice> getAwayNotices() {
        // Sorts the stored list in place on each call by ascending start date. A pair where either
        // notice or either start date is null counts as equal rather than being ordered first or
        // last.
        Collections.sort(mAwayNotices, (o1, o2) -> {
            if (o1 == null || o2 == null || o1.getStartDate() == null || o2.getStartDate() == null) {
                return 0;
            }
            return o1.getStartDate().compareTo(o2.getStartDate());
        });

        // The returned list is the same one the parser fills, not a copy.
        return mAwayNotices;
    }

    public String getCustomNarrative() {
        return mCustomNarrative;
    }


    /*
     *  XML element started
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
        if (localName.equalsIgnoreCase("ResidentAwayNotice")) {
            mAwayNotice = new AwayNotice();
        }
    }


    /*
     *  XML element ended
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equalsIgnoreCase("ResidentAwayNotice")) {
            // Notices whose Id is missing, zero or not a number are discarded.
            if (mAwayNotice.getAwayNoticeId() > 0) {
                mAwayNotices.add(mAwayNotice);
            }
            mAwayNotice = null;
        }
        else if (localName.equalsIgnoreCase("Id")) {
            try {
                mAwayNotice.setAwayNoticeId(Integer.parseInt(mCurrentValue));
            }
            catch (NumberFormatException ignored) {
                mAwayNotice.setAwayNoticeId(0);
            }
        }
        else if (localName.equalsIgnoreCase("dtStart")) {
            try {
                // Start and end times are read as UTC; a failed parse prints the trace and leaves
                // the date unset.
                mAwayNotice.setStartDate(Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd HH:mm:ss.S", TimeZone.getTimeZone("UTC")));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("dtEnd")) {
            try {
                mAwayNotice.setEndDate(Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd HH:mm:ss.S", TimeZone.getTimeZone("UTC")));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("sName")) {
            mAwayNotice.setName(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("CustomNarrative")) {
            try {
                // The text is URL-decoded as UTF-8 and then converted from HTML to plain text; any
                // failure leaves an empty narrative.
                mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();  // FROM HTML FORMAT
            }
            catch (Exception ignored) {
                mCustomNarrative = "";
            }
        }
    }



    /*
     *  Get the away notice list - there can be more than 1 XML element
     */
    public void getAwayNoticeList(Activity activity) throws Exception {
        // Resets the notice in progress and the list, so a repeated call starts fresh.
        mAwayNotice = null;
        mAwayNotices.clear();

        final List<NameValuePair> params = new ArrayList<>();
        params.add(new NameValuePair("requestType", "GetResidentAwayNoticeList"));

        // execute HTTP Post Request
        final String response = httpPost(activity, setUsernamePassword(activity, params));
        // An empty response leaves the list empty.
        if (!response.isEmpty()) {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new InputSource(new StringReader(response)), this);
        }
    }
}
