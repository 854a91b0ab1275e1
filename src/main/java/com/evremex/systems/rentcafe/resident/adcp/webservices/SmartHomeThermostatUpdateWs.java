/*
 * Pushes a thermostat's current setpoints and modes to the web service, sending only the values
 * that are set. updateThermostatInfo keeps the thermostat it is given for getThermostat and builds
 * the fields from it. It then adds the request type and credentials, posts, and parses any reply
 * with the inherited SAX handling.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeThermostat;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SmartHomeThermostatUpdateWs extends WebServiceUtil {

    /**
     * The object passed to the last updateThermostatInfo call, kept as given; parsing in this
     * class does not modify it.
     */
    private SmartHomeThermostat mThermostat;

    public SmartHomeThermostat getThermostat() {
        return mThermostat;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
    }

    public void updateThermostatInfo(Activity activity, SmartHomeThermostat thermostat) throws Exception {
        mThermostat = thermostat;

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("GatewayId", mThermostat.getThermostatGateway()));
        nameValuePairs.add(new NameValuePair("DeviceId", mThermostat.getThermostatId()));

        // A setpoint of 0 or below counts as unset and is left out. Set values are sent with one
        // decimal and Locale.US, so the separator is a dot; for example, 21.46 is sent as 21.5.
        if (mThermostat.getHeatSetPointC() > 0) { nameValuePairs.add(new NameValuePair("HeatSetPoint", String.format(Locale.US, "%.1f", mThermostat.getHeatSetPointC()))); }
        if (mThermostat.getCoolSetPointC() > 0) { nameValuePairs.add(new NameValuePair("CoolSetPoint", String.format(Locale.US, "%.1f", mThermostat.getCoolSetPointC()))); }
        // Modes are sent as the enum constant name. HVAC mode is skipped when it is Error, and fan
        // mode when it is Unknown.
        if (mThermostat.getHVACMode() != Common.SmartHomeThermostatHVACStatus.Error) { nameValuePairs.add(new NameValuePair("HVACMode", mThermostat.getHVACMode().name())); }
        if (mThermostat.getFanMode() != Common.SmartHomeThermostatFanStatus.Unknown) { nameValuePairs.add(new NameValuePair("FanMode", mThermostat.getFanMode().name())); }

        nameValuePairs.add(new NameValuePair("requestType", "UpdateThermostatSettings"));
        nameValuePairs = setUsernamePassword(activity, nameValuePairs);

        String xml = httpPost(activity, nameValuePairs);

        if (xml.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            InputSource inputSource = new InputSource(new StringReader(xml));
            sp.parse(inputSource, this);
        }
    }

}
