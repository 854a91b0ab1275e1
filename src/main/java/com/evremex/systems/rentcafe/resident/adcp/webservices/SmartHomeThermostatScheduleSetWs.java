/*
 * Sends a full weekly thermostat schedule and the schedule-active flag to the web service in one
 * post. The nested lists, in the shape getSchedulesGroupByDay returns, are flattened into form
 * fields whose names join day, schedule type and field. Gateway, device, request type and
 * credentials are then appended. Any reply is parsed with this object as the SAX handler, which
 * adds no element handling of its own.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeThermostat;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeThermostatSchedule;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class SmartHomeThermostatScheduleSetWs extends WebServiceUtil {

    /**
     * Example: a Monday Leave entry at 08:15 with heat 20.0 and cool 24.5 gives
     * MondayLeaveStartTime=08:15, MondayLeaveHeatSetPoint=20.0 and MondayLeaveCoolSetPoint=24.5.
     * Every entry yields three fields, so placeholder entries are sent too, and a repeated day and
     * type produce repeated names.
     */
    public void setThermostatSchedule(Activity activity, SmartHomeThermostat thermostat, boolean isActive, ArrayList<ArrayList<SmartHomeThermostatSchedule>> schedulesGroupByDay) throws Exception {
        List<NameValuePair> nameValuePairs = new ArrayList<>();

        for (ArrayList<SmartHomeThermostatSchedule> item : schedulesGroupByDay) {
            for (SmartHomeThermostatSchedule setPoint : item) {
                // A new builder for each entry keeps one entry's prefix from carrying into the
                // next.
                StringBuilder typeAndDay = new StringBuilder();

                switch (setPoint.getDayOfWeek()) {
                    case Sunday:
                        typeAndDay.append("Sunday");
                        break;
                    case Monday:
                        typeAndDay.append("Monday");
                        break;
                    case Tuesday:
                        typeAndDay.append("Tuesday");
                        break;
                    case Wednesday:
                        typeAndDay.append("Wednesday");
                        break;
                    case Thursday:
                        typeAndDay.append("Thursday");
                        break;
                    case Friday:
                        typeAndDay.append("Friday");
                        break;
                    case Saturday:
                        typeAndDay.append("Saturday");
                        break;
                }

                switch (setPoint.getScheduleType()) {
                    case Wake:
                        typeAndDay.append("Wake");
                        break;
                    case Leave:
                        typeAndDay.append("Leave");
                        break;
                    case Return:
                        typeAndDay.append("Return");
                        break;
                    case Sleep:
                        typeAndDay.append("Sleep");
                        break;
                }

                // The start time goes out in 24-hour HH:mm through Formatter with no time zone.
                // Setpoints use Double.toString, so a whole value such as 21 is sent as 21.0.
                nameValuePairs.add(new NameValuePair(typeAndDay.toString() + "StartTime", Formatter.fromCalendarToString(setPoint.getStartTime(), "HH:mm", null)));
                nameValuePairs.add(new NameValuePair(typeAndDay.toString() + "HeatSetPoint", Double.toString(setPoint.getHeatSetPointC())));
                nameValuePairs.add(new NameValuePair(typeAndDay.toString() + "CoolSetPoint", Double.toString(setPoint.getCoolSetPointC())));
            }
        }

        // Sent as 1 or 0, not as true or false.
        nameValuePairs.add(new NameValuePair("IsScheduleActive", (isActive) ? "1" : "0"));
        nameValuePairs.add(new NameValuePair("GatewayId", thermostat.getThermostatGateway()));
        nameValuePairs.add(new NameValuePair("DeviceId", thermostat.getThermostatId()));
        nameValuePairs.add(new NameValuePair("requestType", "SetThermostatSchedule"));
        nameValuePairs = setUsernamePassword(activity, nameValuePairs);

        String xml = httpPost(activity, nameValuePairs);

        // Empty replies are skipped; any other reply goes only through the inherited handler
        // methods.
        if (xml.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            InputSource inputSource = new InputSource(new StringReader(xml));
            sp.parse(inputSource, this);
        }
    }

}
