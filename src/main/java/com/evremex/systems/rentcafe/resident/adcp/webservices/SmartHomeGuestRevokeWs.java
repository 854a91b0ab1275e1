package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLockGuest;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * This is the SmartHomeGuestRevokeWs class that revokes access for the guest.
 */
public class SmartHomeGuestRevokeWs extends WebServiceUtil {

    // -------------------------
    // PUBLIC FUNCTIONS
    // -------------------------

    /**
     * Communicates with the web service to revoke a guests access.
     *
     * @param activity     Reference to parent activity.
     * @param smartHomeLck Current smart home lock.
     * @param currentUser  Current guest.
     */
    public void revokeGuestAccess(final Activity activity, final SmartHomeLock smartHomeLck, final SmartHomeLockGuest currentUser) throws Exception {
        // Any null argument returns quietly, with no request and no error.
        if (activity == null || smartHomeLck == null || currentUser == null) {
            return;
        }

        List<NameValuePair> params = new ArrayList<>();
        params.add(new NameValuePair("GatewayId", smartHomeLck.getLockGateway()));
        params.add(new NameValuePair("DeviceId", smartHomeLck.getLockId()));
        // The guest is identified by its UserId on the given lock's gateway and device.
        params.add(new NameValuePair("UserId", currentUser.getUserId()));
        params.add(new NameValuePair("requestType", "RevokeGuestAccess"));

        String requestXML = httpPost(activity, setUsernamePassword(activity, params));

        // An empty response skips parsing without an error.
        if (requestXML.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(new StringReader(requestXML)), this);
        }
    }

}
