/*
 * Asks the server to hide property announcements. It posts "HidePropertyAnnouncement" with the ids
 * of one announcement plus caret-joined ids of a list of announcements. Set the fields through
 * setAnnouncement and setAnnouncements before calling hidePropertyAnnouncement. A non-empty reply
 * is parsed with this object as the SAX handler.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.PropertyAnnouncement;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class PropertyAnnouncementHideWs extends WebServiceUtil {

    /**
     * Starts as a fresh announcement, so the request can be built even if setAnnouncement was
     * never called.
     */
    private PropertyAnnouncement mAnnouncement = new PropertyAnnouncement();
    private ArrayList<PropertyAnnouncement> mAnnouncements = new ArrayList<>();

    public PropertyAnnouncementHideWs() {
        super();
    }

    public void setAnnouncement(final PropertyAnnouncement pAnnouncement) {
        this.mAnnouncement = pAnnouncement;
    }

    /**
     * The list is copied into this object's own list; passing null just empties it, so no id lists
     * are sent.
     */
    public void setAnnouncements(final ArrayList<PropertyAnnouncement> pAnnouncements) {
        this.mAnnouncements.clear();
        if (pAnnouncements != null) this.mAnnouncements.addAll(pAnnouncements);
    }

    public void hidePropertyAnnouncement(final Activity pActivity) throws Exception {
        /*
         * Build request.
         */

        List<NameValuePair> l_PostValues = new ArrayList<>();
        l_PostValues.add(new NameValuePair("requestType", "HidePropertyAnnouncement"));
        l_PostValues.add(new NameValuePair("AnnouncementId", Long.toString(this.mAnnouncement.getAnnouncementId())));
        l_PostValues.add(new NameValuePair("MessageId", Long.toString(this.mAnnouncement.getMessageId())));

        // Ids are joined with "^" and no leading separator, so ids 5, 7 and 9 become "5^7^9", and
        // an empty list sends an empty string.
        StringBuilder l_AnnouncementIds = new StringBuilder();
        for (PropertyAnnouncement l_Announcement : this.mAnnouncements) {
            if (l_AnnouncementIds.length() > 0) l_AnnouncementIds.append("^");
            l_AnnouncementIds.append(l_Announcement.getAnnouncementId());
        }
        l_PostValues.add(new NameValuePair("AnnouncementIds", l_AnnouncementIds.toString()));

        // Built from the same list in the same order as AnnouncementIds, so the nth message id
        // pairs with the nth announcement id.
        StringBuilder l_MessageIds = new StringBuilder();
        for (PropertyAnnouncement l_Announcement : this.mAnnouncements) {
            if (l_MessageIds.length() > 0) l_MessageIds.append("^");
            l_MessageIds.append(l_Announcement.getMessageId());
        }
        l_PostValues.add(new NameValuePair("MessageIds", l_MessageIds.toString()));


        // Add Auth ticket.
        l_PostValues = setUsernamePassword(pActivity, l_PostValues);

        /*
         * Post request.
         */

        String l_XML = httpPost(pActivity, l_PostValues);

        /*
         * Parse results if any.
         */

        if (l_XML.length() > 0) {
            // Get a SAXParser from the SAXPArserFactory
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();

            // This object is the content handler.
            sp.parse(new InputSource(new StringReader(l_XML)), this);
        }
    }

}
