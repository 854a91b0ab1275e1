/*
 * Cancels a reservation by id and keeps the text of the reply's Message element for getMessage.
 * cancelReservation resets the message, posts the request and parses the reply with this object as
 * handler. When the reply has no Message element or is empty, getMessage gives "".
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConciergeReservationCancelWs extends WebServiceUtil {

    private String mMessage = "";

    public String getMessage() {
        return mMessage;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
            throws SAXException {
        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        // The base handler runs first, and mCurrentValue is read only after it has handled the
        // element end.
        super.endElement(uri, localName, qName);

        // With several Message elements the last one wins, because each assignment overwrites the
        // previous one.
        if (localName.equalsIgnoreCase("Message")) {
            mMessage = mCurrentValue;
        }
    }

    public void cancelReservation(final Activity activity, final int reservationId) throws Exception {
        // Reset before the request so a message from an earlier cancellation never survives a
        // reply that lacks one.
        mMessage = "";
        final List<NameValuePair> data = new ArrayList<>();
        data.add(new NameValuePair("requestType", "CancelReservation"));
        data.add(new NameValuePair("ReservationId", Integer.toString(reservationId)));

        final String strXml = httpPost(activity, WebServiceUtil.setUsernamePassword(activity, data));

        if (strXml.length() > 0) {
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            final SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(strXml)), this);
        }
    }
}
