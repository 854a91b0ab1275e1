/*
 * Sends a device's desired on/off state to the web service, plus its brightness for dimmers.
 * updateDeviceInfo reads every value from the device passed in, keeps it in mDevice and posts the
 * request. A non-empty reply is parsed with this object as the SAX handler, but this class adds no
 * element handling of its own, so it does not change the device. getDevice returns the same object
 * that was passed in.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeDevice;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * This is the SmartHomeDeviceStateSetWs that updates the state of the device.
 */
public class SmartHomeDeviceStateSetWs extends WebServiceUtil {

    // -------------------------
    // PRIVATE PROPERTIES
    // -------------------------

    private SmartHomeDevice mDevice;

    // -------------------------
    // PUBLIC FUNCTIONS
    // -------------------------

    /**
     * This function returns information about the device.
     *
     * @return Instance of {@link SmartHomeDevice}
     */
    public SmartHomeDevice getDevice() {
        // Returns the object given to updateDeviceInfo, or null before the first call.
        return mDevice;
    }

    /**
     * Hits the web service and sets the new values for the device.
     *
     * @param activity A reference to the parent activity.
     * @param device   An instance of {@link SmartHomeDevice}
     */
    public void updateDeviceInfo(final Activity activity, final SmartHomeDevice device) throws Exception {
        mDevice = device;

        String deviceType;

        // Uses the same code mapping as the other device services; unmatched types send an empty
        // value.
        switch (mDevice.getDeviceType()) {
            case ContactSensor:
                deviceType = "3";
                break;
            case Dimmer:
                deviceType = "4";
                break;
            case Switch:
                deviceType = "5";
                break;
            case Outlet:
                deviceType = "6";
                break;
            case MotionSensor:
                deviceType = "7";
                break;
            case WaterSensor:
                deviceType = "8";
                break;
            default:
                deviceType = "";
        }

        List<NameValuePair> params = new ArrayList<>();

        // Only dimmers send DeviceBrightness. With no fraction digits the level is rounded to a
        // whole number in the default locale, so 42.7 becomes "43". NumberFormat rounds halves to
        // even, so 42.5 gives "42".
        if (mDevice.getDeviceType() == Common.SmartHomeDeviceType.Dimmer) {
            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            numberFormat.setMinimumFractionDigits(0);
            numberFormat.setMaximumFractionDigits(0);
            String brightnessOut = numberFormat.format(mDevice.getBrightnessLevel());

            params.add(new NameValuePair("DeviceBrightness", brightnessOut));
        }
        params.add(new NameValuePair("DeviceType", deviceType));
        // Any status other than On, including Unknown or Open, is sent as "Off".
        params.add(new NameValuePair("DeviceState", mDevice.getDeviceStatus() == Common.SmartHomeDeviceStatus.On ? "On" : "Off"));
        params.add(new NameValuePair("GatewayId", mDevice.getGatewayId()));
        params.add(new NameValuePair("DeviceId", mDevice.getDeviceId()));
        params.add(new NameValuePair("UserId", mDevice.getUserId()));
        params.add(new NameValuePair("requestType", "SetDeviceState"));

        String requestXML = httpPost(activity, setUsernamePassword(activity, params));

        // An empty reply skips parsing.
        if (requestXML.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(new StringReader(requestXML)), this);
        }
    }

}
