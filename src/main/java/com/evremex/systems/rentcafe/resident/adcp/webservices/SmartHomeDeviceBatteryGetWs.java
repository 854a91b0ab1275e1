/*
 * Asks the web service for one smart home device's battery level and writes the reply into that
 * same device object. getBatteryStatus keeps the device in mDevice, posts its identifiers with a
 * numeric device type code, and parses any non-empty reply with this object as the SAX handler, so
 * endElement stores the Battery value on the device. Call getDevice only after getBatteryStatus,
 * because mDevice is unset until then.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeDevice;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This is the SmartHomeDeviceBatteryGetWs class that gets battery status information from devices.
 */
public class SmartHomeDeviceBatteryGetWs extends WebServiceUtil {

    // -------------------------
    // PRIVATE PROPERTIES
    // -------------------------

    private SmartHomeDevice mDevice;

    // -------------------------
    // PUBLIC FUNCTIONS
    // -------------------------

    /**
     * This function returns information about the smart home device.
     *
     * @return An instance of {@link SmartHomeDevice}
     */
    public SmartHomeDevice getDevice() {
        // Clears the device's loading flag each time the device is handed back; nothing in this
        // class sets it to true.
        mDevice.setLoading(false);

        return mDevice;
    }

    /********************************************************************************************
     *  OVERRIDDEN PARSER FUNCTIONS
     ********************************************************************************************/

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {

        // Keeps the base handler's work for every closing tag; the Battery check below adds to it
        // rather than replacing it.
        super.endElement(uri, localName, qName);

        if (localName.equalsIgnoreCase("Battery")) {
            try {
                // Parses the element text as a double, so "87.5" gives 87.5; text that does not
                // parse, such as an empty value, falls into the catch and sets 0 instead of
                // failing the whole parse.
                mDevice.setBatteryStatus(Double.parseDouble(mCurrentValue));
            } catch (Exception e) {
                mDevice.setBatteryStatus(0);
            }
        }

    }

    // -------------------------
    // PUBLIC FUNCTIONS
    // -------------------------

    /**
     * Communicates with the web service and updates the battery status for the device provided.
     *
     * @param activity Parent activity.
     * @param device   Current device.
     */
    public void getBatteryStatus(final Activity activity, final SmartHomeDevice device) throws Exception {
        // Stored so endElement can write into this same device object during parsing; the caller
        // sees the result through the reference it passed in or through getDevice.
        mDevice = device;

        String deviceTypeStr;

        // Maps the device type to the code the service expects, from "3" for ContactSensor to "8"
        // for WaterSensor; any other type sends an empty DeviceType.
        switch (mDevice.getDeviceType()) {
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
        params.add(new NameValuePair("GatewayId", mDevice.getGatewayId()));
        params.add(new NameValuePair("DeviceId", mDevice.getDeviceId()));
        params.add(new NameValuePair("UserId", mDevice.getUserId()));
        params.add(new NameValuePair("requestType", "GetDeviceBatteryStatus"));

        // The parameter list passes through setUsernamePassword before httpPost sends it, and the
        // reply comes back as a string.
        String requestXML = httpPost(activity, setUsernamePassword(activity, params));

        // An empty reply skips parsing, so the device's battery status stays as it was.
        if (requestXML.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill in localName, which every equalsIgnoreCase
            // check in endElement reads.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(new StringReader(requestXML)), this);
        }
    }

}
