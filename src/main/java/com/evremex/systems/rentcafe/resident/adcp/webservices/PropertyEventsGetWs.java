/*
 * Fetches property events with a "GetPropertyEvents" post and builds them up while this object
 * acts as the SAX handler for the reply. startElement empties the list at Events and starts a new
 * event at each Event. endElement sets the description, the date and the start and end times from
 * mCurrentValue, and appends the event when its Event element closes. Callers read the outcome
 * through getEvents after getPropertyEvents returns.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.PropertyEvent;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PropertyEventsGetWs extends WebServiceUtil {

    /**
     * The event being filled; the time fields clone its date, so EventDate must come before
     * StartTime and EndTime in each Event.
     */
    private PropertyEvent mEvent = new PropertyEvent();
    /**
     * getEvents returns this same list, which each fetch and each Events element empties and then
     * refills.
     */
    private final ArrayList<PropertyEvent> mEvents = new ArrayList<>();

    /*
     * Public functions.
     */

    public PropertyEventsGetWs() {
        super();
    }

    public ArrayList<PropertyEvent> getEvents() {
        return this.mEvents;
    }

    /*
     * Override DefaultHandler functions.
     */

    @Override
    public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes atts) throws SAXException {
        if (localName.equalsIgnoreCase("Events")) {
            this.mEvents.clear();
        }
        else if (localName.equalsIgnoreCase("Event")) {
            // A fresh object for each Event keeps events already in the list from being changed by
            // later elements.
            this.mEvent = new PropertyEvent();
        }
    }

    @Override
    public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);

        // Matching is by localName ignoring case, and the event is appended as it closes.
        if (localName.equalsIgnoreCase("Event")) {
            this.mEvents.add(this.mEvent);
        }
        else if (localName.equalsIgnoreCase("Description")) {
            // The description goes through Common.decodeXmlString before it is stored.
            this.mEvent.setDescription(Common.decodeXmlString(this.mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("EventDate")) {
            // The date is read with the pattern "M/d/y", and the null third argument is passed
            // straight to Formatter.
            this.mEvent.setEventDate(Formatter.fromStringToCalendar(this.mCurrentValue, "M/d/y", null));
        }
        else if (localName.equalsIgnoreCase("StartTime")) {
            // A trimmed value longer than 2 characters is read as "hh:mm aa", and its hour, minute
            // and second are copied onto a clone of the event date. A shorter value is read as a
            // bare hour from 0 to 24, for example "9" sets hour 9 with minute and second 0. Text
            // that is not a number keeps -1, so no start time is set.
            if (this.mCurrentValue != null) {
                this.mCurrentValue = this.mCurrentValue.trim();
                if (this.mCurrentValue.length() > 2) {
                    Calendar l_Time = Formatter.fromStringToCalendar(this.mCurrentValue, "hh:mm aa", null);
                    // Cloning keeps the event's own date unchanged while the time is applied.
                    Calendar l_Date = (Calendar)this.mEvent.getEventDate().clone();
                    l_Date.set(Calendar.HOUR, l_Time.get(Calendar.HOUR_OF_DAY));
                    l_Date.set(Calendar.MINUTE, l_Time.get(Calendar.MINUTE));
                    l_Date.set(Calendar.SECOND, l_Time.get(Calendar.SECOND));
                    this.mEvent.setStartTime(l_Date);
                }
                else {
                    int l_Hour = -1;
                    try {
                        l_Hour = Integer.parseInt(this.mCurrentValue);
                    }
                    catch (Exception ex) {
                        // Do nothing.
                    }
                    if (l_Hour >= 0 && l_Hour < 25) {
                        Calendar l_Date = (Calendar)this.mEvent.getEventDate().clone();
                        l_Date.set(Calendar.HOUR, l_Hour);
                        l_Date.set(Calendar.MINUTE, 0);
                        l_Date.set(Calendar.SECOND, 0);
                        this.mEvent.setStartTime(l_Date);
                    }
                }
            }
        }
        else if (localName.equalsIgnoreCase("EndTime")) {
            // End times follow exactly the same rules as start times above, including the
            // bare-hour form and the need for EventDate to come first.
            if (this.mCurrentValue != null) {
                this.mCurrentValue = this.mCurrentValue.trim();
                if (this.mCurrentValue.length() > 2) {
                    Calendar l_Time = Formatter.fromStringToCalendar(this.mCurrentValue, "hh:mm aa", null);
                    Calendar l_Date = (Calendar)this.mEvent.getEventDate().clone();
                    l_Date.set(Calendar.HOUR, l_Time.get(Calendar.HOUR_OF_DAY));
                    l_Date.set(Calendar.MINUTE, l_Time.get(Calendar.MINUTE));
                    l_Date.set(Calendar.SECOND, l_Time.get(Calendar.SECOND));
                    this.mEvent.setEndTime(l_Date);
                }
                else {
                    int l_Hour = -1;
                    try {
                        l_Hour = Integer.parseInt(this.mCurrentValue);
                    }
                    catch (Exception ex) {
                        // Do nothing.
                    }
                    if (l_Hour >= 0 && l_Hour < 25) {
                        Calendar l_Date = (Calendar)this.mEvent.getEventDate().clone();
                        l_Date.set(Calendar.HOUR, l_Hour);
                        l_Date.set(Calendar.MINUTE, 0);
                        l_Date.set(Calendar.SECOND, 0);
                        this.mEvent.setEndTime(l_Date);
                    }
                }
            }
        }
    }

    public void getPropertyEvents(final Activity pActivity) throws Exception {
        // Cleared before the post, so an empty reply leaves no events from an earlier call.
        this.mEvents.clear();

        /*
         * Build request.
         */
        List<NameValuePair> l_PostValues = new ArrayList<>();
        // The request sends only its type and the credentials.
        l_PostValues.add(new NameValuePair("requestType", "GetPropertyEvents"));

        /*
         * Post request.
         */
        String l_XML = httpPost(pActivity, setUsernamePassword(pActivity, l_PostValues));

        /*
         * Parse results if any.
         */
        if (l_XML.length() > 0) {
            // Get a SAXParser from the SAXPArserFactory
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness gives the localName values that the handler methods above match
            // on.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();

            // This object is the content handler.
            sp.parse(new InputSource(new StringReader(l_XML)), this);
        }
    }

}
