/*
 * Fetches current readings for one thermostat with a GetThermostatInformation request and writes
 * the parsed XML values straight into the SmartHomeThermostat passed in. getThermostatInfo stores
 * that object, posts its gateway and device IDs, and parses the reply with this handler.
 * endElement maps each known element onto a setter. getThermostat then clears the loading flag and
 * hands back the same object, so it must be called only after getThermostatInfo.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeThermostat;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SmartHomeThermostatInfoWs extends WebServiceUtil {

    /**
     * The caller's object, updated in place; it is null until getThermostatInfo runs.
     */
    private SmartHomeThermostat mThermostat;

    public SmartHomeThermostatInfoWs() { }

    /**
     * Needs getThermostatInfo first, since mThermostat is null before then. It marks the
     * thermostat as no longer loading and returns the same object the caller passed in.
     */
    public SmartHomeThermostat getThermostat() {
        mThermostat.setIsLoading(false);
        return mThermostat;
    }

    @Override
    public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);

        if(localName.equalsIgnoreCase("Temperature")) {
            // An unparseable or empty reading stores 0 rather than failing the parse. The two set
            // points below do the same.
            try {
                mThermostat.setTemperature(Double.parseDouble(mCurrentValue));
            } catch (Exception e) {
                mThermostat.setTemperature(0D);
            }
        } else if (localName.equalsIgnoreCase("HeatSetPoint")) {
            try {
                mThermostat.setHeatSetPointC(Double.parseDouble(mCurrentValue));
            } catch (Exception e) {
                mThermostat.setHeatSetPointC(0D);
            }
        } else if (localName.equalsIgnoreCase("CoolSetPoint")) {
            try {
                mThermostat.setCoolSetPointC(Double.parseDouble(mCurrentValue));
            } catch (Exception e) {
                mThermostat.setCoolSetPointC(0D);
            }
        } else if (localName.equalsIgnoreCase("FanState")) {
            // Only FanOn, in any case, means On, and every other value, including empty, is stored
            // as Auto. FanMode uses the same rule.
            if (mCurrentValue.equalsIgnoreCase("FanOn")) {
                mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.On);
            } else {
                mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.Auto);
            }
        } else if (localName.equalsIgnoreCase("FanMode")) {
            if (mCurrentValue.equalsIgnoreCase("FanOn")) {
                mThermostat.setFanMode(Common.SmartHomeThermostatFanStatus.On);
            } else {
                mThermostat.setFanMode(Common.SmartHomeThermostatFanStatus.Auto);
            }
        } else if (localName.equalsIgnoreCase("HVACMode")) {
            // Values other than Auto, Cool, Heat and Off map to Error. HVACState below uses the
            // same mapping.
            if (mCurrentValue.equalsIgnoreCase("Auto")) {
                mThermostat.setHVACMode(Common.SmartHomeThermostatHVACStatus.Auto);
            } else if (mCurrentValue.equalsIgnoreCase("Cool")) {
                mThermostat.setHVACMode(Common.SmartHomeThermostatHVACStatus.Cool);
            } else if (mCurrentValue.equalsIgnoreCase("Heat")) {
                mThermostat.setHVACMode(Common.SmartHomeThermostatHVACStatus.Heat);
            } else if (mCurrentValue.equalsIgnoreCase("Off")) {
                mThermostat.setHVACMode(Common.SmartHomeThermostatHVACStatus.Off);
            } else {
                mThermostat.setHVACMode(Common.SmartHomeThermostatHVACStatus.Error);
            }
        } else if (localName.equalsIgnoreCase("HVACState")) {
            if (mCurrentValue.equalsIgnoreCase("Auto")) {
                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Auto);
            } else if (mCurrentValue.equalsIgnoreCase("Cool")) {
                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Cool);
            } else if (mCurrentValue.equalsIgnoreCase("Heat")) {
                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Heat);
            } else if (mCurrentValue.equalsIgnoreCase("Off")) {
                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Off);
            } else {
                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Error);
            }
        }
    }

    public void getThermostatInfo(Activity activity, SmartHomeThermostat thermostat) throws Exception {
        // Stored before the request so endElement can write into it while parsing.
        mThermostat = thermostat;

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("GatewayId", mThermostat.getThermostatGateway()));
        nameValuePairs.add(new NameValuePair("DeviceId", mThermostat.getThermostatId()));
        nameValuePairs.add(new NameValuePair("requestType", "GetThermostatInformation"));

        String result = httpPost(activity, setUsernamePassword(activity, nameValuePairs));
        // An empty reply skips parsing, leaving the thermostat's earlier values in place.
        if (result.length() > 0) {
            SAXParserFactory sp = SAXParserFactory.newInstance();
            // Namespace awareness makes SAX pass the localName that endElement compares.
            sp.setNamespaceAware(true);
            SAXParser parser = sp.newSAXParser();
            parser.parse(new InputSource(new StringReader(result)), this);
        }
    }
}
