/*
 * Creates a guest on a smart lock by posting the guest's name, email, cleaned phone number and
 * access window, along with the lock's gateway and device ids. If any argument is null,
 * addNewGuest returns without sending a request. A non-empty reply is parsed with this object as
 * the SAX handler, and this class adds no element handling of its own.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLockGuest;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * This is the SmartHomeGuestAddWs class that creates a new guest.
 */
public class SmartHomeGuestAddWs extends WebServiceUtil {

    // -------------------------
    // PUBLIC FUNCTIONS
    // -------------------------

    /**
     * Communicates with the web service to add a new guest to the lock.
     *
     * @param activity    Reference to the parent activity.
     * @param smartLock   Current smart home lock.
     * @param currentUser Guest to add.
     */
    public void addNewGuest(final Activity activity, final SmartHomeLock smartLock, final SmartHomeLockGuest currentUser) throws Exception {
        // Returns without sending anything and without throwing.
        if (activity == null || smartLock == null || currentUser == null) {
            return;
        }

        // Both dates use M/d/yyyy h:mm:ss followed by an AM/PM marker, and then every period is
        // removed, so a marker written as "p.m." goes out as "pm".
        String startDateStr = Formatter.fromCalendarToString(currentUser.getStartDate(), "M/d/yyyy h:mm:ss aa").replace(".", "");
        String endDateStr = Formatter.fromCalendarToString(currentUser.getEndDate(), "M/d/yyyy h:mm:ss aa").replace(".", "");
        // Keeps only digits and periods, so "(12) 345-678" becomes "12345678"; a null phone sends
        // an empty value.
        String phoneNumber = currentUser.getPhone() == null ? "" : currentUser.getPhone().replaceAll("[^\\d.]", "");

        List<NameValuePair> params = new ArrayList<>();
        params.add(new NameValuePair("GuestName", currentUser.getName()));
        params.add(new NameValuePair("GuestEmail", currentUser.getEmail()));
        params.add(new NameValuePair("GuestPhone", phoneNumber));
        params.add(new NameValuePair("AccessFromDateStr", startDateStr));
        params.add(new NameValuePair("AccessToDateStr", endDateStr));
        params.add(new NameValuePair("GatewayId", smartLock.getLockGateway()));
        params.add(new NameValuePair("DeviceId", smartLock.getLockId()));
        // No UserId is sent here, unlike the UpdateGuestAccessSchedule request.
        params.add(new NameValuePair("requestType", "CreateGuest"));

        String requestXML = httpPost(activity, setUsernamePassword(activity, params));

        if (requestXML.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(new StringReader(requestXML)), this);
        }
    }

}
