/*
 * Fetches one thermostat's weekly schedule from the web service, turns the XML reply into a flat
 * list of schedule entries, and regroups that list by weekday. getThermostatSchedule resets the
 * shared state, posts the request and parses the reply with this object as the SAX handler. The
 * startElement and endElement callbacks fill one entry per Schedule element and append it to
 * mSchedules, and they record the reply's State and StatusMessage values. Call
 * getSchedulesGroupByDay only after parsing: it buckets the entries by day, pads each day so all
 * four schedule types appear, and sorts each day by time.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeThermostat;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeThermostatSchedule;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SmartHomeThermostatScheduleGetWs extends WebServiceUtil {

    /**
     * Entries in reply order. The list is cleared at the start of each fetch and again whenever a
     * Schedules element opens, so only the last Schedules block in a reply is kept.
     */
    private final ArrayList<SmartHomeThermostatSchedule> mSchedules = new ArrayList<>();

    /**
     * Entry being filled between a Schedule start tag and its end tag. It is null outside one, so
     * the day and name handlers skip their writes when no Schedule is open.
     */
    private SmartHomeThermostatSchedule mSchedule;
    /**
     * Set from the State element and not reset by getThermostatSchedule, so a reply with no State
     * element keeps the previous value.
     */
    private boolean mIsActive = false;
    /**
     * Text of the StatusMessage element. It is reset to empty before each fetch, so empty means
     * the reply carried no such message.
     */
    private String mStatusError = "";

    /**
     * Buckets mSchedules by weekday, pads and sorts each day, and returns the days in order from
     * Sunday to Saturday. Padding adds an entry for every missing type, so each day holds at least
     * four entries, every size check below passes and the result always has seven lists. With
     * nothing parsed, each day is four placeholders.
     */
    public ArrayList<ArrayList<SmartHomeThermostatSchedule>> getSchedulesGroupByDay() {
        ArrayList<ArrayList<SmartHomeThermostatSchedule>> mSchedulesGroupByDay = new ArrayList<>();

        ArrayList<SmartHomeThermostatSchedule> sunday = new ArrayList<>();
        ArrayList<SmartHomeThermostatSchedule> monday = new ArrayList<>();
        ArrayList<SmartHomeThermostatSchedule> tuesday = new ArrayList<>();
        ArrayList<SmartHomeThermostatSchedule> wednesday = new ArrayList<>();
        ArrayList<SmartHomeThermostatSchedule> thursday = new ArrayList<>();
        ArrayList<SmartHomeThermostatSchedule> friday = new ArrayList<>();
        ArrayList<SmartHomeThermostatSchedule> saturday = new ArrayList<>();

        // Entries keep their reply order inside a bucket; only the sort below sets their order
        // within a day.
        for (SmartHomeThermostatSchedule item : mSchedules) {
            switch (item.getDayOfWeek()) {
                case Sunday:
                    sunday.add(item);
                    break;
                case Monday:
                    monday.add(item);
                    break;
                case Tuesday:
                    tuesday.add(item);
                    break;
                case Wednesday:
                    wednesday.add(item);
                    break;
                case Thursday:
                    thursday.add(item);
                    break;
                case Friday:
                    friday.add(item);
                    break;
                case Saturday:
                    saturday.add(item);
                    break;
            }
        }

        // Example: a Monday with Wake at 06:30 and Sleep at 22:00 gains Leave and Return
        // placeholders that have no start time and 0 setpoints, giving four entries.
        sunday = addEmptyThermostatSchedule(sunday, Common.DayOfWeek.Sunday);
        monday = addEmptyThermostatSchedule(monday, Common.DayOfWeek.Monday);
        tuesday = addEmptyThermostatSchedule(tuesday, Common.DayOfWeek.Tuesday);
        wednesday = addEmptyThermostatSchedule(wednesday, Common.DayOfWeek.Wednesday);
        thursday = addEmptyThermostatSchedule(thursday, Common.DayOfWeek.Thursday);
        friday = addEmptyThermostatSchedule(friday, Common.DayOfWeek.Friday);
        saturday = addEmptyThermostatSchedule(saturday, Common.DayOfWeek.Saturday);

        // Compares time of day only, through Common.compareTimeWithoutDate. Placeholders pass a
        // null time, so where they land after sorting depends on that method.
        Comparator<SmartHomeThermostatSchedule> scheduleComparator = (o1, o2) -> {
            java.util.Calendar t1 = (o1!=null) ? o1.getStartTime() : null;
            java.util.Calendar t2 = (o2!=null) ? o2.getStartTime() : null;
            return Common.compareTimeWithoutDate(t1, t2);
        };

        // Sorting runs after padding, so placeholders are ordered together with the real entries.
        if (sunday.size() > 0) {
            Collections.sort(sunday, scheduleComparator);
            mSchedulesGroupByDay.add(sunday);
        }

        if (monday.size() > 0) {
            Collections.sort(monday, scheduleComparator);
            mSchedulesGroupByDay.add(monday);
        }

        if (tuesday.size() > 0) {
            Collections.sort(tuesday, scheduleComparator);
            mSchedulesGroupByDay.add(tuesday);
        }

        if (wednesday.size() > 0) {
            Collections.sort(wednesday, scheduleComparator);
            mSchedulesGroupByDay.add(wednesday);
        }

        if (thursday.size() > 0) {
            Collections.sort(thursday, scheduleComparator);
            mSchedulesGroupByDay.add(thursday);
        }

        if (friday.size() > 0) {
            Collections.sort(friday, scheduleComparator);
            mSchedulesGroupByDay.add(friday);
        }

        if (saturday.size() > 0) {
            Collections.sort(saturday, scheduleComparator);
            mSchedulesGroupByDay.add(saturday);
        }

        return mSchedulesGroupByDay;
    }

    /**
     * Returns a new list with the given entries plus one placeholder for each of Wake, Leave,
     * Return and Sleep that is absent; the input list is left unchanged. A null input counts as
     * empty and yields four placeholders. Duplicates stay as they are: two Wake entries remain
     * two, and no Wake placeholder is added.
     */
    private ArrayList<SmartHomeThermostatSchedule> addEmptyThermostatSchedule(ArrayList<SmartHomeThermostatSchedule> schedule, Common.DayOfWeek dayOfWeek) {
        if (schedule==null) { schedule = new ArrayList<>(); }
        ArrayList<SmartHomeThermostatSchedule> data = new ArrayList<>(schedule);
        boolean wakeFound = false;
        boolean leaveFound = false;
        boolean returnFound = false;
        boolean sleepFound = false;

        for (SmartHomeThermostatSchedule ts : schedule) {
            switch (ts.getScheduleType()) {
                case Wake:
                    wakeFound = true;
                    break;
                case Leave:
                    leaveFound = true;
                    break;
                case Return:
                    returnFound = true;
                    break;
                case Sleep:
                    sleepFound = true;
                    break;
            }
        }

        // All four blocks build the same placeholder: heat and cool setpoints of 0, no start time,
        // the given day and the missing type, appended after the real entries.
        if (!wakeFound) {
            SmartHomeThermostatSchedule newItem = new SmartHomeThermostatSchedule();
            newItem.setCoolSetPointC(0);
            newItem.setHeatSetPointC(0);
            newItem.setStartTime(null);
            newItem.setDayOfWeek(dayOfWeek);
            newItem.setScheduleType(Common.SmartHomeThermostatScheduleType.Wake);
            data.add(newItem);
        }

        if (!leaveFound) {
            SmartHomeThermostatSchedule newItem = new SmartHomeThermostatSchedule();
            newItem.setCoolSetPointC(0);
            newItem.setHeatSetPointC(0);
            newItem.setStartTime(null);
            newItem.setDayOfWeek(dayOfWeek);
            newItem.setScheduleType(Common.SmartHomeThermostatScheduleType.Leave);
            data.add(newItem);
        }

        if (!returnFound) {
            SmartHomeThermostatSchedule newItem = new SmartHomeThermostatSchedule();
            newItem.setCoolSetPointC(0);
            newItem.setHeatSetPointC(0);
            newItem.setStartTime(null);
            newItem.setDayOfWeek(dayOfWeek);
            newItem.setScheduleType(Common.SmartHomeThermostatScheduleType.Return);
            data.add(newItem);
        }

        if (!sleepFound) {
            SmartHomeThermostatSchedule newItem = new SmartHomeThermostatSchedule();
            newItem.setCoolSetPointC(0);
            newItem.setHeatSetPointC(0);
            newItem.setStartTime(null);
            newItem.setDayOfWeek(dayOfWeek);
            newItem.setScheduleType(Common.SmartHomeThermostatScheduleType.Sleep);
            data.add(newItem);
        }

        return data;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public String getStatusError() {
        return mStatusError;
    }

    /**
     * Opening Schedules empties the list; opening Schedule starts a fresh entry that the later
     * field elements fill in.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        if (localName.equalsIgnoreCase("Schedules")) {
            mSchedules.clear();
        } else if (localName.equalsIgnoreCase("Schedule")) {
            mSchedule = new SmartHomeThermostatSchedule();
        }
    }

    /**
     * Maps each closing element onto the entry in progress or onto the reply-level fields, using
     * the value in mCurrentValue after the base handler has run.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // A closed Schedule is appended once and then released, so later fields cannot change it.
        if (localName.equalsIgnoreCase("Schedule")) {
            if (mSchedule!=null) { mSchedules.add(mSchedule); }
            mSchedule = null;
        } else if (localName.equalsIgnoreCase("DayOfWeek")) {
            // Text other than Monday through Saturday, compared without case, falls back to
            // Sunday. For example, "FRIDAY" gives Friday and "Fri" gives Sunday.
            Common.DayOfWeek dayofWeek = Common.DayOfWeek.Sunday;
            if (mCurrentValue.equalsIgnoreCase("Monday")) {
                dayofWeek = Common.DayOfWeek.Monday;
            } else if (mCurrentValue.equalsIgnoreCase("Tuesday")) {
                dayofWeek = Common.DayOfWeek.Tuesday;
            } else if (mCurrentValue.equalsIgnoreCase("Wednesday")) {
                dayofWeek = Common.DayOfWeek.Wednesday;
            } else if (mCurrentValue.equalsIgnoreCase("Thursday")) {
                dayofWeek = Common.DayOfWeek.Thursday;
            } else if (mCurrentValue.equalsIgnoreCase("Friday")) {
                dayofWeek = Common.DayOfWeek.Friday;
            } else if (mCurrentValue.equalsIgnoreCase("Saturday")) {
                dayofWeek = Common.DayOfWeek.Saturday;
            }
            if (mSchedule!=null) { mSchedule.setDayOfWeek(dayofWeek); }
        } else if (localName.equalsIgnoreCase("Name")) {
            // The type uses the same kind of fallback: text other than Leave, Return or Sleep
            // becomes Wake.
            Common.SmartHomeThermostatScheduleType scheduleType = Common.SmartHomeThermostatScheduleType.Wake;
            if (mCurrentValue.equalsIgnoreCase("Leave")) {
                scheduleType = Common.SmartHomeThermostatScheduleType.Leave;
            } else if (mCurrentValue.equalsIgnoreCase("Return")) {
                scheduleType = Common.SmartHomeThermostatScheduleType.Return;
            } else if (mCurrentValue.equalsIgnoreCase("Sleep")) {
                scheduleType = Common.SmartHomeThermostatScheduleType.Sleep;
            }
            if (mSchedule!=null) { mSchedule.setScheduleType(scheduleType); }
        } else if (localName.equalsIgnoreCase("StartTime")) {
            try {
                // Parsed as 24-hour HH:mm with no time zone given. Text that fails to parse leaves
                // the start time null, the same as a placeholder.
                mSchedule.setStartTime(Formatter.fromStringToCalendar(mCurrentValue, "HH:mm", null));
            } catch (Exception e) {
                mSchedule.setStartTime(null);
            }
        } else if (localName.equalsIgnoreCase("HeatSetPoint")) {
            try {
                // Setpoints are read as plain decimals. Unparsable text, such as an empty value,
                // becomes 0, the same value placeholders use.
                mSchedule.setHeatSetPointC(Double.parseDouble(mCurrentValue));
            } catch (Exception e) {
                mSchedule.setHeatSetPointC(0);
            }
        } else if (localName.equalsIgnoreCase("CoolSetPoint")) {
            try {
                mSchedule.setCoolSetPointC(Double.parseDouble(mCurrentValue));
            } catch (Exception e) {
                mSchedule.setCoolSetPointC(0);
            }
        } else if (localName.equalsIgnoreCase("State")) {
            // Whether the schedule is active is read from the State text through
            // Formatter.fromStringToBoolean.
            mIsActive = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("StatusMessage")) {
            mStatusError = mCurrentValue;
        }
    }

    /**
     * Clears the status text, the entry list and the entry in progress before the request. It
     * posts GatewayId, DeviceId and the GetThermostatSchedule request type, plus the fields added
     * by setUsernamePassword. An empty reply is not parsed and leaves the list empty, and
     * exceptions from posting or parsing are not caught here.
     */
    public void getThermostatSchedule(Activity activity, SmartHomeThermostat thermostat) throws Exception {
        mStatusError = "";
        mSchedules.clear();
        mSchedule = null;

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("GatewayId", thermostat.getThermostatGateway()));
        nameValuePairs.add(new NameValuePair("DeviceId", thermostat.getThermostatId()));
        nameValuePairs.add(new NameValuePair("requestType", "GetThermostatSchedule"));
        nameValuePairs = setUsernamePassword(activity, nameValuePairs);

        String xml = httpPost(activity, nameValuePairs);

        if (xml.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill localName, which every handler here
            // matches on.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            InputSource inputSource = new InputSource(new StringReader(xml));
            sp.parse(inputSource, this);
        }
    }

}
