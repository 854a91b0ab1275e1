/*
 * Reads a device's current state and brightness from the web service into the device object the
 * caller passes. getDeviceState keeps the device in mDevice, posts its identifiers and type code,
 * and parses any non-empty reply with this object as the SAX handler. endElement turns the State
 * text into a status value and the Brightness text into a number. getDevice then returns that same
 * object with its loading flag cleared, and needs getDeviceState to have run first.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeDevice;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This is the SmartHomeDeviceStateGetWs class this gets a device's current state.
 */
public class SmartHomeDeviceStateGetWs extends WebServiceUtil {

    // -------------------------
    // PRIVATE PROPERTIES
    // -------------------------

    private SmartHomeDevice mDevice;

    // -------------------------
    // PUBLIC FUNCTIONS
    // -------------------------

    /**
     * This function returns the current device.
     *
     * @return An instance of {@link SmartHomeDevice}
     */
    public SmartHomeDevice getDevice() {
        // Clears the loading flag each time the device is handed back.
        mDevice.setLoading(false);

        return mDevice;
    }

    /********************************************************************************************
     *  OVERRIDDEN PARSER FUNCTIONS
     ********************************************************************************************/

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {

        super.endElement(uri, localName, qName);

        // State text is matched against eight words without regard to case, so "no motion" gives
        // NoMotion. Any other text, including an empty value, sets Unknown rather than keeping the
        // old status.
        if (localName.equalsIgnoreCase("State")) {
            if (mCurrentValue.equalsIgnoreCase("Closed")) {
                mDevice.setDeviceStatus(Common.SmartHomeDeviceStatus.Closed);
            } else if (mCurrentValue.equalsIgnoreCase("Open")) {
                mDevice.setDeviceStatus(Common.SmartHomeDeviceStatus.Open);
            } else if (mCurrentValue.equalsIgnoreCase("On")) {
                mDevice.setDeviceStatus(Common.SmartHomeDeviceStatus.On);
            } else if (mCurrentValue.equalsIgnoreCase("Off")) {
                mDevice.setDeviceStatus(Common.SmartHomeDeviceStatus.Off);
            } else if (mCurrentValue.equalsIgnoreCase("Motion")) {
                mDevice.setDeviceStatus(Common.SmartHomeDeviceStatus.Motion);
            } else if (mCurrentValue.equalsIgnoreCase("No Motion")) {
                mDevice.setDeviceStatus(Common.SmartHomeDeviceStatus.NoMotion);
            } else if (mCurrentValue.equalsIgnoreCase("Leak")) {
                mDevice.setDeviceStatus(Common.SmartHomeDeviceStatus.Leak);
            } else if (mCurrentValue.equalsIgnoreCase("No Leak")) {
                mDevice.setDeviceStatus(Common.SmartHomeDeviceStatus.NoLeak);
            } else {
                mDevice.setDeviceStatus(Common.SmartHomeDeviceStatus.Unknown);
            }
        } else if (localName.equalsIgnoreCase("Brightness")) {
            // A Brightness of "60" gives 60.0; text that will not parse sets 0.
            try {
                mDevice.setBrightnessLevel(Double.parseDouble(mCurrentValue));
            } catch (Exception e) {
                mDevice.setBrightnessLevel(0);
            }
        }

    }

    /********************************************************************************************
     *  PUBLIC FUNCTIONS
     ********************************************************************************************/

    /**
     * Hits the service and loads the current device's state.
     *
     * @param activity Parent activity
     * @param device   Current device object.
     */
    public void getDeviceState(final Activity activity, final SmartHomeDevice device) throws Exception {
        // Shared with endElement, which writes into this object while the reply is parsed.
        mDevice = device;

        String deviceTypeStr;

        // Type codes "3" to "8" match the other device services; other types send an empty
        // DeviceType.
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
        params.add(new NameValuePair("requestType", "GetDeviceState"));

        // The parameters pass through setUsernamePassword before httpPost, and the reply arrives
        // as a string.
        String requestXML = httpPost(activity, setUsernamePassword(activity, params));

        // With an empty reply there is no parsing, so the device's status and brightness stay
        // unchanged.
        if (requestXML.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness fills in localName, which endElement compares against State and
            // Brightness.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(new StringReader(requestXML)), this);
        }
    }

}
