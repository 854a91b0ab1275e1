/*
 * Sends one authorized guest, with its access dates, recurrence pattern and vehicles, to the web
 * service as a SetResidentGuest POST request. setAuthorizedGuest flattens the AuthorizedGuest into
 * name/value pairs. It encodes booleans as "1"/"0", dates as M/d/yyyy, recurrence kinds and
 * weekdays as integer codes, and each vehicle under keys prefixed with its list index. A non-empty
 * response is parsed with this object as the SAX handler, using only the callbacks inherited from
 * WebServiceUtil. No state is kept between calls.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.AuthorizedGuest;
import com.evremex.systems.rentcafe.resident.adcp.classes.Vehicle;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Web service util for adding/editing authorized guest
 */
public class ConciergeAuthorizedGuestSetWs extends WebServiceUtil {

    /**
     * Creates new or modifies existing authorized guest
     */
    public void setAuthorizedGuest(final Activity activity, final AuthorizedGuest authorizedGuest) throws Exception {
        // Every field is sent on each call, including unchanged ones, so the request always
        // describes the whole guest rather than a set of changes.
        List<NameValuePair> nvps = new ArrayList<>();
        nvps.add(new NameValuePair("requestType", "SetResidentGuest"));
        // GuestId and the numeric schedule fields go out as decimal strings via Integer.toString,
        // so 0 is sent as "0" rather than left out.
        nvps.add(new NameValuePair("GuestId", Integer.toString(authorizedGuest.getGuestId())));
        nvps.add(new NameValuePair("PropertyId", authorizedGuest.getPropertyId()));
        nvps.add(new NameValuePair("UnitId", authorizedGuest.getUnitId()));
        nvps.add(new NameValuePair("FirstName", authorizedGuest.getFirstName()));
        nvps.add(new NameValuePair("LastName", authorizedGuest.getLastName()));
        nvps.add(new NameValuePair("Relation", authorizedGuest.getRelation()));

        // Each flag becomes "1" when true and "0" when false.
        nvps.add(new NameValuePair("ShouldAnnounceGuest", authorizedGuest.shouldAnnounceGuest() ? "1" : "0"));
        nvps.add(new NameValuePair("IsAuthorizedForKey", authorizedGuest.isAuthorizedForKey() ? "1" : "0"));
        nvps.add(new NameValuePair("IsAuthorizedForLockoutAssist", authorizedGuest.isAuthorizedForLockoutAssist() ? "1" : "0"));
        nvps.add(new NameValuePair("HasKey", authorizedGuest.hasKey() ? "1" : "0"));

        nvps.add(new NameValuePair("RecurSchedId", Integer.toString(authorizedGuest.getRecurringScheduledId())));
        // Start and end dates use the same M/d/yyyy pattern the list service parses, so a fetched
        // guest goes back in the same form.
        nvps.add(new NameValuePair("AccessStartDate", Formatter.fromCalendarToString(authorizedGuest.getStartDate(), "M/d/yyyy")));
        nvps.add(new NameValuePair("AccessEndDate", Formatter.fromCalendarToString(authorizedGuest.getEndDate(), "M/d/yyyy")));

        nvps.add(new NameValuePair("IsInactive", authorizedGuest.isInactive() ? "1" : "0"));
        nvps.add(new NameValuePair("IsAccessBlocked", authorizedGuest.isBlocked() ? "1" : "0"));
        nvps.add(new NameValuePair("Notes", authorizedGuest.getNotes()));

        // The photo is attached only when the guest reports an updated image and the image string
        // is non-null and non-empty; otherwise no ProfilePhoto key is sent.
        if (authorizedGuest.didUpdateImage() && authorizedGuest.getImage() != null && authorizedGuest.getImage().length() > 0) {
            nvps.add(new NameValuePair("ProfilePhoto", authorizedGuest.getImage()));
        }

        // Recurrence type codes expected by the web service
        int recurType;
        // Weekly maps to 1, Monthly to 2 and Yearly to 3; every other recurrence value is sent as
        // 0.
        switch (authorizedGuest.getRecurType()) {
            case Weekly:    recurType = 1; break;
            case Monthly:   recurType = 2; break;
            case Yearly:    recurType = 3; break;
            default: recurType = 0; break;
        }

        nvps.add(new NameValuePair("RecurType", Integer.toString(recurType)));
        nvps.add(new NameValuePair("Frequency", Integer.toString(authorizedGuest.getFrequency())));

        nvps.add(new NameValuePair("Monday", authorizedGuest.isMondaySelected() ? "1" : "0"));
        nvps.add(new NameValuePair("Tuesday", authorizedGuest.isTuesdaySelected() ? "1" : "0"));
        nvps.add(new NameValuePair("Wednesday", authorizedGuest.isWednesdaySelected() ? "1" : "0"));
        nvps.add(new NameValuePair("Thursday", authorizedGuest.isThursdaySelected() ? "1" : "0"));
        nvps.add(new NameValuePair("Friday", authorizedGuest.isFridaySelected() ? "1" : "0"));
        nvps.add(new NameValuePair("Saturday", authorizedGuest.isSaturdaySelected() ? "1" : "0"));
        nvps.add(new NameValuePair("Sunday", authorizedGuest.isSundaySelected() ? "1" : "0"));

        nvps.add(new NameValuePair("Occurrence", Integer.toString(authorizedGuest.getOccurrence())));
        nvps.add(new NameValuePair("DayOfMonth", Integer.toString(authorizedGuest.getDayOfMonth())));
        nvps.add(new NameValuePair("WeekDayOfMonth", Integer.toString(authorizedGuest.getWeekDayOfMonth())));
        // Weekday values go through Formatter.getDayOfWeekIndex instead of being sent as stored.
        nvps.add(new NameValuePair("WeekDay", Integer.toString(Formatter.getDayOfWeekIndex(authorizedGuest.getWeekDay()))));

        nvps.add(new NameValuePair("YearPattern", Integer.toString(authorizedGuest.getYearPattern())));
        nvps.add(new NameValuePair("YearDayOfMonth", Integer.toString(authorizedGuest.getYearDayOfMonth())));
        nvps.add(new NameValuePair("MonthOfYear", Integer.toString(authorizedGuest.getMonthOfYear())));
        nvps.add(new NameValuePair("YearWeekOfMonth", Integer.toString(authorizedGuest.getYearWeekOfMonth())));
        nvps.add(new NameValuePair("YearDayOfWeek", Integer.toString(Formatter.getDayOfWeekIndex(authorizedGuest.getYearDayOfWeek()))));

        // VehicleCount is the full list size, including vehicles skipped below, so it can exceed
        // the number of vehicles actually sent.
        nvps.add(new NameValuePair("VehicleCount", Integer.toString(authorizedGuest.getVehicles().size())));
        for (int i = 0; i < authorizedGuest.getVehicles().size(); i++) {
            Vehicle vehicle = authorizedGuest.getVehicles().get(i);

            // Only process new vehicle if it hasn't been deleted already
            if (vehicle.getVehicleId() != 0 || !vehicle.isDeleted()) {
                // The key prefix uses the list index i, not a count of vehicles sent, so skipped
                // entries leave gaps in the numbering.
                String iterative = "Vehicle" + i;
                nvps.add(new NameValuePair(iterative + "Deleted", vehicle.isDeleted() ? "1" : "0"));
                nvps.add(new NameValuePair(iterative + "Id", Long.toString(vehicle.getVehicleId())));
                nvps.add(new NameValuePair(iterative + "Make", vehicle.getMake()));
                nvps.add(new NameValuePair(iterative + "Model", vehicle.getModel()));
                nvps.add(new NameValuePair(iterative + "Color", vehicle.getColor()));
                nvps.add(new NameValuePair(iterative + "Year", Integer.toString(vehicle.getYear())));
                nvps.add(new NameValuePair(iterative + "State", vehicle.getLicensePlateState()));
                nvps.add(new NameValuePair(iterative + "Plate", vehicle.getLicensePlateNumber()));
                nvps.add(new NameValuePair(iterative + "Permit", vehicle.getPermit()));
            }
        }

        // Exceptions from the request or from parsing propagate to the caller; an empty response
        // skips parsing.
        String xmlStr = httpPost(activity, setUsernamePassword(activity, nvps));
        if (xmlStr.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new InputSource(new StringReader(xmlStr)), this);
        }
    }
}
