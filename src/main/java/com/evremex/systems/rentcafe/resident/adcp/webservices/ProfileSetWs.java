/*
 * Sends the resident's profile, contact preferences and up to four vehicles to the server as one
 * "SetProfile" form post. A caller fills the state through setResident and all four setVehicleN
 * methods, then calls profileSet. profileSet dereferences every one of those fields without a null
 * check, so all five must be set first. profileSet turns each enum and boolean into the numeric or
 * "1"/"0" text the form expects. It adds the credentials, posts the form, and feeds a non-empty
 * reply that lacks "success" to a SAX parser that uses this object as its handler.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.Resident;
import com.evremex.systems.rentcafe.resident.adcp.classes.Vehicle;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class ProfileSetWs extends WebServiceUtil {

    /**
     * Source of every non-vehicle field in the request, and of the flags that decide which
     * optional fields are sent at all.
     */
    private Resident mResident = null;

    /**
     * The four vehicle slots map by number onto the form's suffixed fields, so slot 1 fills
     * AutoType1, AutoModel1, AutoYear1 and so on.
     */
    private Vehicle mVehicle1 = null;
    private Vehicle mVehicle2 = null;
    private Vehicle mVehicle3 = null;
    private Vehicle mVehicle4 = null;

    /*
     * Public functions.
     */

    public ProfileSetWs() {
        super();
    }

    public void setResident(final Resident pResident) {
        this.mResident = pResident;
    }

    public void setVehicle1(final Vehicle pVehicle1) {
        this.mVehicle1 = pVehicle1;
    }

    public void setVehicle2(final Vehicle pVehicle2) {
        this.mVehicle2 = pVehicle2;
    }

    public void setVehicle3(final Vehicle pVehicle3) {
        this.mVehicle3 = pVehicle3;
    }

    public void setVehicle4(final Vehicle pVehicle4) {
        this.mVehicle4 = pVehicle4;
    }

    /**
     * Pass an Activity, because the credentials, the HTTP post and the resident profile lookup all
     * take it; any build, network or parse error leaves this method as an exception.
     */
    public void profileSet(final Activity pActivity) throws Exception {
        /*
         * Build request.
         */

        List<NameValuePair> l_PostValues = new ArrayList<>();
        l_PostValues.add(new NameValuePair("requestType", "SetProfile"));
        l_PostValues.add(new NameValuePair("Email", this.mResident.getEmail()));
        l_PostValues.add(new NameValuePair("Ph0", this.mResident.getPhone1()));
        l_PostValues.add(new NameValuePair("Ph1", this.mResident.getPhone2()));
        l_PostValues.add(new NameValuePair("Ph2", this.mResident.getPhone3()));
        // A null nickname is sent as an empty string, while email and phone values go through
        // exactly as the getters return them.
        l_PostValues.add(new NameValuePair("NickName",
                this.mResident.getNickName() != null ? this.mResident.getNickName() : ""));
        l_PostValues.add(new NameValuePair("SMSPhoneNumber", this.mResident.getSMSPhoneNumber()));
        // The opt-in field is sent only when the SMS option is shown, and it inverts the stored
        // opt-out flag: an opted-out resident sends "0" and any other resident sends "1".
        if (!this.mResident.hideSMSOption())
            l_PostValues.add(new NameValuePair("IsOptInForSMS", this.mResident.isOptOutOfSMS() ? "0" : "1"));
        // The statement type is sent only for UB properties; the switch maps the enum onto the
        // codes in the comment, for example eBillAndPaper gives 20.
        if (this.mResident.isUBProperty()) {
            int statementType = 0; // 10:Paper, 20:Both paper and eBill, 30:eBills
            switch (this.mResident.getUBStatementType()) {
                case Paper:
                    statementType = 10;
                    break;
                case eBillAndPaper:
                    statementType = 20;
                    break;
                case eBill:
                    statementType = 30;
                    break;
            }
            // Any enum constant outside the three cases leaves statementType at 0, so the field is
            // left out rather than sent as 0.
            if (statementType > 0) {
                l_PostValues.add(new NameValuePair("UtilityTenant_Selected_StatementType", Integer.toString(statementType)));
            }
        }
        l_PostValues.add(new NameValuePair("bUpdateConciergePrefEmail",
                this.mResident.shouldUpdateConciergePreferenceEmail() ? "1" : "0"));

        // The digest code defaults to "0" for any setting other than Daily ("1") or Weekly ("2").
        String l_PMEmailDigest = "0";
        if (this.mResident.getPMEmailDigest() == Common.ProfilePMEmailDigest.Daily)
            l_PMEmailDigest = "1";
        else if (this.mResident.getPMEmailDigest() == Common.ProfilePMEmailDigest.Weekly)
            l_PMEmailDigest = "2";
        l_PostValues.add(new NameValuePair("WallDigestEmailType", l_PMEmailDigest));

        l_PostValues.add(new NameValuePair("WallDisplayName",
                this.mResident.getWallDisplayName() != null ? this.mResident.getWallDisplayName() : ""));

        // Every subscription flag is encoded the same way, "1" for true and "0" for false.
        l_PostValues.add(new NameValuePair("bSubscribeToVoiceCalls", this.mResident.isSubscribeToVoiceCalls() ? "1" : "0"));
        l_PostValues.add(new NameValuePair("bSubscribeToEmails", this.mResident.isSubscribeToEmails() ? "1" : "0"));
        l_PostValues.add(new NameValuePair("bAllowPMsFromWall", this.mResident.allowPMsFromWall() ? "1" : "0"));
        l_PostValues.add(new NameValuePair("bSubscribeToAnnouncements", this.mResident.isSubscribeToAnnouncementNotification() ? "1" : "0"));
        l_PostValues.add(new NameValuePair("bSubscribeToEvents", this.mResident.isSubscribeToEventsNotification() ? "1" : "0"));
        l_PostValues.add(new NameValuePair("bSubscribeToBulletinBoard", this.mResident.isSubscribeToBulletinBoardNotification() ? "1" : "0"));

        // Vehicle fields are grouped by attribute and not by vehicle, and all four slots are sent
        // each time whatever they hold.
        l_PostValues.add(new NameValuePair("AutoType1", this.mVehicle1.getMake()));
        l_PostValues.add(new NameValuePair("AutoType2", this.mVehicle2.getMake()));
        l_PostValues.add(new NameValuePair("AutoType3", this.mVehicle3.getMake()));
        l_PostValues.add(new NameValuePair("AutoType4", this.mVehicle4.getMake()));

        l_PostValues.add(new NameValuePair("AutoModel1", this.mVehicle1.getModel()));
        l_PostValues.add(new NameValuePair("AutoModel2", this.mVehicle2.getModel()));
        l_PostValues.add(new NameValuePair("AutoModel3", this.mVehicle3.getModel()));
        l_PostValues.add(new NameValuePair("AutoModel4", this.mVehicle4.getModel()));

        // The year is sent as its decimal text, so a year of 2015 is posted as "2015".
        l_PostValues.add(new NameValuePair("AutoYear1", Integer.toString(this.mVehicle1.getYear())));
        l_PostValues.add(new NameValuePair("AutoYear2", Integer.toString(this.mVehicle2.getYear())));
        l_PostValues.add(new NameValuePair("AutoYear3", Integer.toString(this.mVehicle3.getYear())));
        l_PostValues.add(new NameValuePair("AutoYear4", Integer.toString(this.mVehicle4.getYear())));

        l_PostValues.add(new NameValuePair("AutoLicense1", this.mVehicle1.getLicensePlateNumber()));
        l_PostValues.add(new NameValuePair("AutoLicense2", this.mVehicle2.getLicensePlateNumber()));
        l_PostValues.add(new NameValuePair("AutoLicense3", this.mVehicle3.getLicensePlateNumber()));
        l_PostValues.add(new NameValuePair("AutoLicense4", this.mVehicle4.getLicensePlateNumber()));

        l_PostValues.add(new NameValuePair("AutoState1", this.mVehicle1.getLicensePlateState()));
        l_PostValues.add(new NameValuePair("AutoState2", this.mVehicle2.getLicensePlateState()));
        l_PostValues.add(new NameValuePair("AutoState3", this.mVehicle3.getLicensePlateState()));
        l_PostValues.add(new NameValuePair("AutoState4", this.mVehicle4.getLicensePlateState()));

        l_PostValues.add(new NameValuePair("AutoColor1", this.mVehicle1.getColor()));
        l_PostValues.add(new NameValuePair("AutoColor2", this.mVehicle2.getColor()));
        l_PostValues.add(new NameValuePair("AutoColor3", this.mVehicle3.getColor()));
        l_PostValues.add(new NameValuePair("AutoColor4", this.mVehicle4.getColor()));

        // The preferred method of contact is sent only when the stored resident profile says to
        // show it and this resident's choice is not Undefine.
        if (Common.getResidentProfile(pActivity).shouldShowPreferredMoC() &&
                this.mResident.getPreferredMoC() != Common.ProfilePreferredMethodOfContact.Undefine) {
            // The mapping is None 0, Call 1, Text 2, Email 3; any other constant leaves -1, and
            // the check below then drops the field.
            int preferredMoC = -1;
            switch (this.mResident.getPreferredMoC()) {
                case None:
                    preferredMoC = 0;
                    break;
                case Call:
                    preferredMoC = 1;
                    break;
                case Text:
                    preferredMoC = 2;
                    break;
                case Email:
                    preferredMoC = 3;
                    break;
            }
            if (preferredMoC > -1)
                l_PostValues.add(new NameValuePair("PreferredMoC", Integer.toString(preferredMoC)));

        }

        // Add Auth ticket.
        l_PostValues = setUsernamePassword(pActivity, l_PostValues);

        /*
         * Post request.
         */

        String l_XML = httpPost(pActivity, l_PostValues);

        /*
         * Parse results if any.
         */

        if (l_XML.length() > 0 && !l_XML.contains("success")) {
            // Get a SAXParser from the SAXPArserFactory
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Parsing is skipped when the reply is empty or contains "success" anywhere in its
            // text. Namespace awareness makes the parser fill localName in the callbacks this
            // handler receives.
            spf.setNamespaceAware(true);
            // A new factory and parser are built on each call, and errors from parsing are thrown
            // out of profileSet.
            SAXParser sp = spf.newSAXParser();

            // This object is the content handler.
            sp.parse(new InputSource(new StringReader(l_XML)), this);
        }
    }

}
