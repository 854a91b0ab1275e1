/*
 * Fetches property announcements with a "GetPropertyAnnouncements" post and builds them up while
 * this object acts as the SAX handler for the reply. startElement empties the list at
 * Announcements and starts a new object at each Announcement. endElement copies each child
 * element's value from mCurrentValue onto that object, and appends the object when its
 * Announcement element closes. Call setIsForPopUps before getPropertyAnnouncements, then read the
 * outcome through getAnnouncements.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.PropertyAnnouncement;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PropertyAnnouncementsGetWs extends WebServiceUtil {

    /**
     * Sent as the IsForPopUps field, "1" when true and "0" when false.
     */
    private boolean mIsForPopUps = false;
    private PropertyAnnouncement mAnnouncement = new PropertyAnnouncement();
    /**
     * getAnnouncements hands out this same list, so a caller that keeps it sees it cleared and
     * refilled on the next fetch.
     */
    private final ArrayList<PropertyAnnouncement> mAnnouncements = new ArrayList<>();

    /*
     * Public functions.
     */

    public PropertyAnnouncementsGetWs() {
        super();
    }

    public void setIsForPopUps(final boolean pIsForPopUps) {
        this.mIsForPopUps = pIsForPopUps;
    }

    public ArrayList<PropertyAnnouncement> getAnnouncements() {
        return this.mAnnouncements;
    }

    /*
     * Override DefaultHandler functions.
     */

    @Override
    public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes atts) throws SAXException {
        // Tags are matched by localName ignoring case, which depends on the namespace-aware parser
        // set up in getPropertyAnnouncements.
        if (localName.equalsIgnoreCase("Announcements")) {
            this.mAnnouncements.clear();
        } else if (localName.equalsIgnoreCase("Announcement")) {
            // A new object for each Announcement keeps the objects already added to the list from
            // being overwritten by later elements.
            this.mAnnouncement = new PropertyAnnouncement();
        }
    }

    @Override
    public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
        // The superclass runs first, before any field below reads mCurrentValue.
        super.endElement(namespaceURI, localName, qName);

        // Each announcement is appended when it closes, unless its event type is
        // UtilityBillDeliveryOptionChanged (code 8); those are left out of the list.
        if (localName.equalsIgnoreCase("Announcement")) {
            // If the event type is UtilityBillDeliveryOptionChanged, we exclude it from
            // mAnnouncements.
            if (this.mAnnouncement.getEventType() != PropertyAnnouncement.AnnouncementEventType.UtilityBillDeliveryOptionChanged) {
                this.mAnnouncements.add(this.mAnnouncement);
            }
        } else if (localName.equalsIgnoreCase("AnnouncementId")) {
            // An id that will not parse as a long is stored as 0 rather than ending the parse.
            try {
                this.mAnnouncement.setAnnouncementId(Long.parseLong(this.mCurrentValue));
            } catch (Exception ex) {
                this.mAnnouncement.setAnnouncementId(0);
            }
        } else if (localName.equalsIgnoreCase("MessageId")) {
            try {
                this.mAnnouncement.setMessageId(Long.parseLong(this.mCurrentValue));
            } catch (Exception ex) {
                this.mAnnouncement.setMessageId(0);
            }
        } else if (localName.equalsIgnoreCase("Title")) {
            this.mAnnouncement.setTitle(this.mCurrentValue);
        } else if (localName.equalsIgnoreCase("Description")) {
            this.mAnnouncement.setDescription(this.mCurrentValue);
        } else if (localName.equalsIgnoreCase("DisableOptOut")) {
            // Only "true", in any case, gives true; any other text gives false.
            this.mAnnouncement.setIsOptOutDisabled(Boolean.parseBoolean(this.mCurrentValue));
        } else if (localName.equalsIgnoreCase("AnnouncementType")) {
            PropertyAnnouncement.AnnouncementType l_Value = PropertyAnnouncement.AnnouncementType.None;
            // 1 maps to Adhoc, 2 to EventBased, and any other number to None. Text that is not a
            // number is not caught here, so NumberFormatException leaves the parse.
            int l_Type = Integer.parseInt(this.mCurrentValue);
            if (l_Type == 1)
                l_Value = PropertyAnnouncement.AnnouncementType.Adhoc;
            else if (l_Type == 2)
                l_Value = PropertyAnnouncement.AnnouncementType.EventBased;
            this.mAnnouncement.setAnnouncementType(l_Value);
        } else if (localName.equalsIgnoreCase("EventType")) {
            PropertyAnnouncement.AnnouncementEventType l_Value = PropertyAnnouncement.AnnouncementEventType.None;
            // Codes 1 to 9 map in order to the constants below, and any other number leaves None;
            // a non-numeric value propagates NumberFormatException as above.
            int l_Type = Integer.parseInt(this.mCurrentValue);
            if (l_Type == 1)
                l_Value = PropertyAnnouncement.AnnouncementEventType.PendingRenewalOffer;
            else if (l_Type == 2)
                l_Value = PropertyAnnouncement.AnnouncementEventType.AutopaySetupAfterRenewal;
            else if (l_Type == 3)
                l_Value = PropertyAnnouncement.AnnouncementEventType.PendingAddendum;
            else if (l_Type == 4)
                l_Value = PropertyAnnouncement.AnnouncementEventType.RegenerateRenewalLease;
            else if (l_Type == 5)
                l_Value = PropertyAnnouncement.AnnouncementEventType.RSVP;
            else if (l_Type == 6)
                l_Value = PropertyAnnouncement.AnnouncementEventType.NYLeaseRenewal;
            else if (l_Type == 7)
                l_Value = PropertyAnnouncement.AnnouncementEventType.RefundPaymentSetup;
            else if (l_Type == 8)
                l_Value = PropertyAnnouncement.AnnouncementEventType.UtilityBillDeliveryOptionChanged;
            else if (l_Type == 9)
                l_Value = PropertyAnnouncement.AnnouncementEventType.PaymentAccountSubmission;
            this.mAnnouncement.setEventType(l_Value);
        } else if (localName.equalsIgnoreCase("RSVPInviteId")) {
            // No fallback here: a value that does not parse as a long throws out of the parse.
            this.mAnnouncement.setRSVPInviteId(Long.parseLong(this.mCurrentValue));
        }
    }

    public void getPropertyAnnouncements(final Activity pActivity, final boolean pIsForWidget) throws Exception {
        // The list is cleared before the request, so an empty reply leaves getAnnouncements empty
        // instead of showing the last result.
        this.mAnnouncements.clear();

        /*
         * Build request.
         */
        List<NameValuePair> l_PostValues = new ArrayList<>();
        l_PostValues.add(new NameValuePair("requestType", "GetPropertyAnnouncements"));
        l_PostValues.add(new NameValuePair("IsForPopUps", this.mIsForPopUps ? "1" : "0"));
        // The widget flag is sent only when true and is omitted otherwise.
        if (pIsForWidget) l_PostValues.add(new NameValuePair("isForWidget", "true"));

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
            // Namespace awareness gives the localName values that startElement and endElement
            // match on.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();

            // This object is the content handler.
            sp.parse(new InputSource(new StringReader(l_XML)), this);
        }
    }
}
