/*
 * Fetches system-wide maintenance notices from the web service for the region the app resolves,
 * and parses them into a list of message objects. getSystemMaintenanceMessages clears the list,
 * picks the server country and posts only the request type, adding no credentials. It runs the
 * reply through startElement and endElement, which build one message per MaintenanceMessage
 * element.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.adcp.classes.SystemMaintenanceMessage;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SystemMaintenanceMessageGetWs extends WebServiceUtil {

    /**
     * Live list returned by getMaintenanceMessages; callers see it emptied when the next fetch
     * starts.
     */
    private final ArrayList<SystemMaintenanceMessage> mMaintenanceMessages = new ArrayList<>();

    private SystemMaintenanceMessage mMessage;

    public ArrayList<SystemMaintenanceMessage> getMaintenanceMessages() {
        return mMaintenanceMessages;
    }

    /**
     * Opening MaintenanceMessages empties the list. Each MaintenanceMessage start creates the
     * entry that the following field elements fill.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        if (localName.equalsIgnoreCase("MaintenanceMessages")) {
            mMaintenanceMessages.clear();
        }
        if (localName.equalsIgnoreCase("MaintenanceMessage")) {
            mMessage = new SystemMaintenanceMessage();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // A closed MaintenanceMessage is appended. The same reference stays in mMessage until the
        // next one opens.
        if (localName.equalsIgnoreCase("MaintenanceMessage")) {
            mMaintenanceMessages.add(mMessage);
        } else if (localName.equalsIgnoreCase("Message")) {
            mMessage.setMessage(mCurrentValue);
        } else if (localName.equalsIgnoreCase("StartDate")) {
            // Dates are parsed with the pattern M/d/y h:m:s aa, a 12-hour clock with an AM/PM
            // marker, in the EST zone.
            mMessage.setStartDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y h:m:s aa", TimeZone.getTimeZone("EST")));
        } else if (localName.equalsIgnoreCase("EndDate")) {
            mMessage.setEndDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y h:m:s aa", TimeZone.getTimeZone("EST")));
        } else if (localName.equalsIgnoreCase("IsForPaymentProcessor")) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; "1" or "yes"
            // give false.
            mMessage.setIsForPaymentProcessor(Boolean.parseBoolean(mCurrentValue));
        }
    }

    public void getSystemMaintenanceMessages(Context applicationContext) throws Exception {
        mMaintenanceMessages.clear();

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "GetSystemMaintenanceMessages"));

        // US is the fallback. The checks run in this order and the first match wins, so a later
        // country is tested only when all earlier ones fail.
        Common.WebServiceServerCountry serverCountry = Common.WebServiceServerCountry.US;
        if (Common.isLocatedInCountry(Common.WebServiceServerCountry.AUSTRALIA)) {
            serverCountry = Common.WebServiceServerCountry.AUSTRALIA;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.CANADA)) {
            serverCountry = Common.WebServiceServerCountry.CANADA;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.INDIA)) {
            serverCountry = Common.WebServiceServerCountry.INDIA;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.IRELAND)) {
            serverCountry = Common.WebServiceServerCountry.IRELAND;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.MEXICO)) {
            serverCountry = Common.WebServiceServerCountry.MEXICO;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.NETHERLANDS)) {
            serverCountry = Common.WebServiceServerCountry.NETHERLANDS;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.UAE)) {
            serverCountry = Common.WebServiceServerCountry.UAE;
        } else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.UK)) {
            serverCountry = Common.WebServiceServerCountry.UK;
        }

        // This httpPost variant takes the chosen server country, and the context is passed
        // straight through.
        String xml = httpPost(applicationContext, serverCountry, nameValuePairs);

        if (xml.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            InputSource inputSource = new InputSource(new StringReader(xml));
            sp.parse(inputSource, this);
        }
    }

}
