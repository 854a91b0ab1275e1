/*
 * Fetches a device's activity log from the web service and turns each ActivityLog element of the
 * reply into a SmartHomeLockActivity. getDeviceLog resets the list and the entry in progress,
 * posts the device identifiers, and parses any non-empty reply with this object as the SAX
 * handler. startElement opens a new entry for each ActivityLog. endElement fills that entry's
 * state, person, method and time from its child elements and appends it when the ActivityLog
 * closes, dropping entries whose method is Cloud. getActivities returns the live list, which the
 * next getDeviceLog call clears.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeDevice;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLockActivity;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This is the SmartHomeDeviceLogGetWs class that gets the log entries for devices.
 */
public class SmartHomeDeviceLogGetWs extends WebServiceUtil {

    // -------------------------
    // PRIVATE PROPERTIES
    // -------------------------

    private final ArrayList<SmartHomeLockActivity> mActivities;
    /**
     * Entry being filled while inside an ActivityLog element; it is null outside one, so matching
     * child elements found elsewhere are ignored.
     */
    private SmartHomeLockActivity mActivity;

    // -------------------------
    // CONSTRUCTOR
    // -------------------------

    public SmartHomeDeviceLogGetWs() {
        // Created once and reused: the same list object is returned by getActivities and cleared
        // between requests.
        mActivities = new ArrayList<>();
    }


    // -------------------------
    // PUBLIC FUNCTIONS
    // -------------------------

    /**
     * This function returns an array of {@link SmartHomeLockActivity}.
     *
     * @return An array of {@link SmartHomeLockActivity}
     */
    public ArrayList<SmartHomeLockActivity> getActivities() {
        // Returns the internal list itself, so a later getDeviceLog call empties and refills what
        // the caller already holds.
        return mActivities;
    }

    /********************************************************************************************
     *  OVERRIDDEN PARSER FUNCTIONS
     ********************************************************************************************/

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {

        super.startElement(uri, localName, qName, attributes);

        if (localName.equalsIgnoreCase("ActivityLogs")) {
            // Because the list is cleared on each ActivityLogs opening tag, only entries after the
            // last such tag remain if a reply holds more than one.
            mActivities.clear();
        } else if (localName.equalsIgnoreCase("ActivityLog")) {
            // Each ActivityLog gets a fresh object; an earlier one left without its end tag is
            // simply replaced.
            mActivity = new SmartHomeLockActivity();
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {

        super.endElement(uri, localName, qName);

        if (localName.equalsIgnoreCase("ActivityLog")) {
            // Entries with method Cloud are dropped. An entry whose Method text was missing or
            // unrecognised keeps whatever method SmartHomeLockActivity starts with, and is kept
            // unless that method is Cloud.
            if (mActivity != null && mActivity.getMethod() != Common.SmartHomeLockActivityMethod.Cloud) {
                mActivities.add(mActivity);
            }

            // Reset so that State or other child tags appearing after this entry cannot change it
            // once it is in the list.
            mActivity = null;
        } else if (localName.equalsIgnoreCase("State")) {
            if (mActivity != null) {
                try {
                    // The parse only tests whether the text is numeric. "75" becomes "75%", while
                    // text such as a word fails, prints a stack trace and is stored unchanged.
                    Double.parseDouble(mCurrentValue);
                    mCurrentValue += "%";
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mActivity.setState(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("PersonName")) {
            if (mActivity != null) {
                mActivity.setPerson(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("Method")) {
            if (mActivity != null) {
                // Matching ignores case; any other text leaves the method as it was.
                if (mCurrentValue.equalsIgnoreCase("Cloud")) {
                    mActivity.setMethod(Common.SmartHomeLockActivityMethod.Cloud);
                } else if (mCurrentValue.equalsIgnoreCase("Manual")) {
                    mActivity.setMethod(Common.SmartHomeLockActivityMethod.Manual);
                } else if (mCurrentValue.equalsIgnoreCase("Keypad")) {
                    mActivity.setMethod(Common.SmartHomeLockActivityMethod.Keypad);
                }
            }
        } else if (localName.equalsIgnoreCase("ActivityTime")) {
            if (mActivity != null) {
                // The text is read with the pattern MM/dd/yyyy HH:mm:ss, which uses a 24-hour
                // clock and a two-digit month and day.
                mActivity.setTime(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy HH:mm:ss", null));
            }
        }
    }

    /**
     * Communicates with the web service and loads the log entries for the device provided.
     *
     * @param activity Parent activity
     * @param device   The current device
     */
    public void getDeviceLog(final Activity activity, final SmartHomeDevice device) throws Exception {
        // Both are reset so that a handler object used again starts with no leftover entry or
        // results.
        mActivity = null;
        mActivities.clear();

        String deviceTypeStr;

        // Uses the same type-to-code mapping as the other device services: ContactSensor is "3"
        // through WaterSensor "8", and any other type sends empty text.
        switch (device.getDeviceType()) {
            case ContactSensor:
                deviceTypeStr = "3";
                break;
            case Dimmer:
                deviceTypeStr = "4";
                break;
            case Switch:
                deviceTypeStr = "5";
                break;
            case Outlet:
                deviceTypeStr = "6";
                break;
            case MotionSensor:
                deviceTypeStr = "7";
                break;
            case WaterSensor:
                deviceTypeStr = "8";
                break;
            default:
                deviceTypeStr = "";
        }

        List<NameValuePair> params = new ArrayList<>();
        params.add(new NameValuePair("DeviceType", deviceTypeStr));
        params.add(new NameValuePair("UserId", device.getUserId()));
        params.add(new NameValuePair("GatewayId", device.getGatewayId()));
        params.add(new NameValuePair("DeviceId", device.getDeviceId()));
        params.add(new NameValuePair("requestType", "GetDeviceActivityLog"));

        String requestXML = httpPost(activity, setUsernamePassword(activity, params));

        // An empty reply is not parsed, so getActivities then returns an empty list.
        if (requestXML.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Needed so localName is filled in for the tag checks in startElement and endElement.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(new StringReader(requestXML)), this);
        }
    }

}
