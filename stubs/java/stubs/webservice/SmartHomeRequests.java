package stubs.webservice;

import static stubs.webservice.ResidentWebService.ERROR_INVALID_PARAMETER;
import static stubs.webservice.ResidentWebService.ERROR_VALIDATION;
import static stubs.webservice.ResidentWebService.child;
import static stubs.webservice.ResidentWebService.element;
import static stubs.webservice.ResidentWebService.elements;
import static stubs.webservice.ResidentWebService.error;
import static stubs.webservice.ResidentWebService.find;
import static stubs.webservice.ResidentWebService.put;
import static stubs.webservice.ResidentWebService.signedIn;
import static stubs.webservice.ResidentWebService.text;

import org.w3c.dom.Element;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BiFunction;

/**
 * The smart-home hub of the stand-in resident web service: the devices of the signed-in resident's unit (the
 * SmartHome element of the resident's record in stubs/resident-data.xml) and what the app's requests do to them.
 * <ul>
 * <li>GetSmartHomeInfo: the unit's locks, thermostats and other devices</li>
 * <li>GetDeviceState, GetDeviceBatteryStatus, SetDeviceState, GetDeviceActivityLog: switches, dimmers and sensors</li>
 * <li>GetLockInformation, LockDoor, GetLockCode, ResetLockCode, GetSmartLockLog: a lock, its keypad code, activity,
 * guests and notifications</li>
 * <li>CreateGuest, UpdateGuestAccessSchedule, RevokeGuestAccess, RegenerateGuestAccessPin: the lock's guests</li>
 * <li>GetThermostatInformation, UpdateThermostatSettings, GetThermostatSchedule, SetThermostatSchedule: a
 * thermostat (degrees Celsius) and its weekly schedule</li>
 * </ul>
 * Each answer holds the elements that the app's parser for it reads. What the app changes through the hub (a switch, a
 * lock, a set point) is logged with the method "Cloud", as the hub logs what comes through it; the keypad code and
 * the guests' PINs are what the lock holds (a guest's PIN goes to the guest, not to the app).
 */
public final class SmartHomeRequests {

    static final String DEVICE_NOT_FOUND = "The device was not found.";
    static final String GUEST_NOT_FOUND = "The guest was not found.";
    static final String NOT_SWITCHABLE = "This device can't be switched on or off.";
    static final String NO_BATTERY = "This device has no battery.";
    static final String INVALID_STATE = "The device state is invalid.";
    static final String INVALID_BRIGHTNESS = "The brightness must be between 0 and 100.";
    static final String INVALID_SETTINGS = "The thermostat settings are invalid.";
    static final String INVALID_SET_POINTS = "The heat set point must be below the cool set point.";
    static final String INVALID_SCHEDULE = "The schedule is invalid.";
    static final String GUEST_NAME_REQUIRED = "Please enter the guest's name.";
    static final String GUEST_DATES_INVALID = "The access must end after it starts.";
    static final String GUEST_NO_ACCESS = "This guest no longer has access.";

    /** The device type codes the app posts (SmartHomeDeviceStateGetWs and its siblings) */
    private static final String[][] DEVICE_TYPES = {{"3", "ContactSensor"}, {"4", "Dimmer"}, {"5", "Switch"},
            {"6", "Outlet"}, {"7", "MotionSensor"}, {"8", "WaterSensor"}};
    private static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    private static final String[] SET_POINT_NAMES = {"Wake", "Leave", "Return", "Sleep"};

    /** The hub's time format, and the one the notification log's access period uses */
    private static final String TIME = "MM/dd/yyyy HH:mm:ss";
    private static final String ACCESS_TIME = "yyyy-MM-dd'T'HH:mm:ssZ";

    private static final SecureRandom RANDOM = new SecureRandom();

    private SmartHomeRequests() {
    }

    public static void register(final ResidentWebService service) {
        service.handle("GetSmartHomeInfo", signedIn(SmartHomeRequests::info));
        registerDevices(service);
        registerLock(service);
        registerGuests(service);
        registerThermostat(service);
    }

    // region The unit's devices

    /** SmartHomeInfoGetWs: a Lock, Thermostat or GenericDevice per device, each with its ids; the FAQ address */
    private static String info(final ResidentWebService.Request request, final Element resident) {
        Element hub = child(resident, "SmartHome");
        if (hub == null) {
            return "<SmartHomeInfo/>";
        }
        String userId = hub.getAttribute("UserId");
        String gateway = hub.getAttribute("Gateway");
        StringBuilder answer = new StringBuilder("<SmartHomeInfo>").append(element("FaqUrl", text(hub, "FaqUrl")));
        answer.append("<Locks>");
        for (Element lock : elements(hub, "Lock")) {
            answer.append("<Lock>").append(element("UserId", userId)).append(element("LockId", lock.getAttribute("Id")))
                    .append(element("LockGateway", gateway)).append(element("LockVoyagerId", lock.getAttribute("VoyagerId")))
                    .append("</Lock>");
        }
        answer.append("</Locks><Thermostats>");
        for (Element thermostat : elements(hub, "Thermostat")) {
            answer.append("<Thermostat>").append(element("UserId", userId))
                    .append(element("ThermostatId", thermostat.getAttribute("Id")))
                    .append(element("ThermostatGateway", gateway))
                    .append(element("ThermostatVoyagerId", thermostat.getAttribute("VoyagerId"))).append("</Thermostat>");
        }
        answer.append("</Thermostats><GenericDevices>");
        for (Element device : elements(hub, "Device")) {
            answer.append("<GenericDevice>").append(element("UserId", userId))
                    .append(element("DeviceType", device.getAttribute("Type")))
                    .append(element("DeviceId", device.getAttribute("Id"))).append(element("DeviceName", text(device, "Name")))
                    .append(element("DeviceGateway", gateway)).append(element("DeviceVoyagerId", device.getAttribute("VoyagerId")))
                    .append("</GenericDevice>");
        }
        return answer.append("</GenericDevices></SmartHomeInfo>").toString();
    }

    /** The resident's hub device of the tag that the request's GatewayId, DeviceId (and UserId, when posted) name */
    private static Element device(final Element resident, final ResidentWebService.Request request, final String tag) {
        Element hub = child(resident, "SmartHome");
        if (hub == null || !hub.getAttribute("Gateway").equalsIgnoreCase(request.get("GatewayId"))) {
            return null;
        }
        if (request.fields.containsKey("UserId") && tag.equals("Device")
                && !hub.getAttribute("UserId").equalsIgnoreCase(request.get("UserId"))) {
            return null;
        }
        return request.get("DeviceId").isEmpty() ? null : find(hub, tag, "Id", request.get("DeviceId"));
    }

    /** A request about a switch, dimmer or sensor: the device the request names, of the type it posts */
    private static java.util.function.Function<ResidentWebService.Request, String> onDevice(
            final BiFunction<ResidentWebService.Request, Element[], String> handler) {
        return signedIn((request, resident) -> {
            Element device = device(resident, request, "Device");
            if (device == null || !device.getAttribute("DeviceType").equals(request.get("DeviceType"))) {
                return error(DEVICE_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            return handler.apply(request, new Element[]{resident, device});
        });
    }

    private static boolean isSensor(final Element device) {
        String type = device.getAttribute("Type");
        return type.equals("ContactSensor") || type.equals("MotionSensor") || type.equals("WaterSensor");
    }

    private static void registerDevices(final ResidentWebService service) {
        // SmartHomeDeviceStateGetWs: State, Brightness
        service.handle("GetDeviceState", onDevice((request, found) -> "<DeviceState>"
                + element("State", text(found[1], "State"))
                + (child(found[1], "Brightness") == null ? "" : element("Brightness", text(found[1], "Brightness")))
                + "</DeviceState>"));
        // SmartHomeDeviceBatteryGetWs: Battery
        service.handle("GetDeviceBatteryStatus", onDevice((request, found) -> child(found[1], "Battery") == null
                ? error(NO_BATTERY, ERROR_VALIDATION)
                : "<DeviceBattery>" + element("Battery", text(found[1], "Battery")) + "</DeviceBattery>"));
        // SmartHomeDeviceStateSetWs: its parser reads only Error / ErrorCode; the switch or dimmer takes the state
        // (and a dimmer the brightness) the app posts
        service.handle("SetDeviceState", onDevice((request, found) -> {
            Element device = found[1];
            String state = request.get("DeviceState");
            if (isSensor(device)) {
                return error(NOT_SWITCHABLE, ERROR_VALIDATION);
            }
            if (!state.equals("On") && !state.equals("Off")) {
                return error(INVALID_STATE, ERROR_INVALID_PARAMETER);
            }
            String logged = state;
            if (device.getAttribute("Type").equals("Dimmer") && request.fields.containsKey("DeviceBrightness")) {
                int brightness;
                try {
                    brightness = Integer.parseInt(request.get("DeviceBrightness").trim());
                } catch (NumberFormatException e) {
                    return error(INVALID_BRIGHTNESS, ERROR_VALIDATION);
                }
                if (brightness < 0 || brightness > 100) {
                    return error(INVALID_BRIGHTNESS, ERROR_VALIDATION);
                }
                put(device, "Brightness", String.valueOf(brightness));
                if (state.equals("On")) {
                    logged = String.valueOf(brightness);
                }
            }
            put(device, "State", state);
            log(device, logged, residentName(found[0]), "Cloud");
            return "<DeviceState>" + element("State", state) + "</DeviceState>";
        }));
        // SmartHomeDeviceLogGetWs: ActivityLogs of ActivityLog (State, PersonName, Method, ActivityTime), newest first
        service.handle("GetDeviceActivityLog", onDevice((request, found) -> {
            StringBuilder answer = new StringBuilder("<ActivityLogs>");
            java.util.List<Element> activities = elements(found[1], "Activity");
            for (int i = activities.size() - 1; i >= 0; i--) {
                Element activity = activities.get(i);
                answer.append("<ActivityLog>").append(element("State", text(activity, "State")))
                        .append(element("PersonName", text(activity, "Person")))
                        .append(element("Method", text(activity, "Method")))
                        .append(element("ActivityTime", text(activity, "Time"))).append("</ActivityLog>");
            }
            return answer.append("</ActivityLogs>").toString();
        }));
    }

    /** Adds an activity to a device's or lock's log, now */
    private static void log(final Element device, final String state, final String person, final String method) {
        Element activity = device.getOwnerDocument().createElement("Activity");
        put(activity, "State", state);
        put(activity, "Person", person);
        put(activity, "Method", method);
        put(activity, "Time", format(new Date(), TIME));
        Element after = null;
        for (Element existing : elements(device, "Activity")) {
            after = existing;
        }
        device.insertBefore(activity, after == null ? device.getFirstChild() : after.getNextSibling());
    }

    /** The signed-in resident's name, from the account's profile of the record */
    private static String residentName(final Element resident) {
        Element account = (Element) resident.getParentNode();
        for (Element profile : elements(account, "ResProfileForApp")) {
            if (text(profile, "UserXRefID").equalsIgnoreCase(resident.getAttribute("UserXRefID"))) {
                return (text(profile, "FirstName") + " " + text(profile, "LastName")).trim();
            }
        }
        return "";
    }

    // endregion

    // region The lock

    /** A request about a lock: the lock that the request's DeviceId (and GatewayId, when posted) name */
    private static java.util.function.Function<ResidentWebService.Request, String> onLock(
            final BiFunction<ResidentWebService.Request, Element[], String> handler) {
        return signedIn((request, resident) -> {
            Element hub = child(resident, "SmartHome");
            Element lock = hub == null || request.get("DeviceId").isEmpty() ? null : find(hub, "Lock", "Id", request.get("DeviceId"));
            if (lock == null || (request.fields.containsKey("GatewayId")
                    && !hub.getAttribute("Gateway").equalsIgnoreCase(request.get("GatewayId")))) {
                return error(DEVICE_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            return handler.apply(request, new Element[]{resident, lock});
        });
    }

    private static void registerLock(final ResidentWebService service) {
        // SmartHomeLockInfoWs: LockState, LockBatteryStatus
        service.handle("GetLockInformation", onLock((request, found) -> "<LockInformation>"
                + element("LockState", text(found[1], "State")) + element("LockBatteryStatus", text(found[1], "Battery"))
                + "</LockInformation>"));
        // SmartHomeLockDoorWs: LockState; the door locks
        service.handle("LockDoor", onLock((request, found) -> {
            put(found[1], "State", "Locked");
            log(found[1], "Locked", residentName(found[0]), "Cloud");
            return "<LockDoor>" + element("LockState", "Locked") + "</LockDoor>";
        }));
        // SmartHomeLockCodeGetWs: LockCode
        service.handle("GetLockCode", onLock((request, found) ->
                "<LockCodeResponse>" + element("LockCode", text(found[1], "Code")) + "</LockCodeResponse>"));
        // SmartHomeLockCodeResetWs: LockCode, the new one; the old one stops working
        service.handle("ResetLockCode", onLock((request, found) -> {
            String code = text(found[1], "Code");
            String newCode = code;
            while (newCode.equals(code)) {
                newCode = pin();
            }
            put(found[1], "Code", newCode);
            return "<LockCodeResponse>" + element("LockCode", newCode) + "</LockCodeResponse>";
        }));
        // SmartHomeLockLogGetWs: AccessPermissionLog (the guests), ActivityLog (newest first) and NotificationLog
        // (newest first)
        service.handle("GetSmartLockLog", onLock((request, found) -> {
            Element lock = found[1];
            StringBuilder answer = new StringBuilder("<SmartLockLog><AccessPermissionLogs>");
            for (Element guest : elements(lock, "Guest")) {
                answer.append("<AccessPermissionLog>").append(element("hMy", guest.getAttribute("Id")))
                        .append(element("Name", text(guest, "Name"))).append(element("Type", text(guest, "Type")))
                        .append(element("Access", text(guest, "Access")))
                        .append(element("PhoneNumber", text(guest, "Phone"))).append(element("Email", text(guest, "Email")))
                        .append(element("dtAccessStart", text(guest, "Start"))).append(element("dtAccessEnd", text(guest, "End")))
                        .append(element("IoTUserID", guest.getAttribute("UserId")))
                        .append(element("Action", text(guest, "Action"))).append(element("Status", text(guest, "Status")))
                        .append("</AccessPermissionLog>");
            }
            answer.append("</AccessPermissionLogs><ActivityLogs>");
            java.util.List<Element> activities = elements(lock, "Activity");
            for (int i = activities.size() - 1; i >= 0; i--) {
                Element activity = activities.get(i);
                answer.append("<ActivityLog>").append(element("sFieldState", text(activity, "State")))
                        .append(element("PersonName", text(activity, "Person")))
                        .append(element("sKey", text(activity, "Method")))
                        .append(element("sTime", text(activity, "Time"))).append("</ActivityLog>");
            }
            answer.append("</ActivityLogs><NotificationLogs>");
            java.util.List<Element> notifications = elements(lock, "Notification");
            for (int i = notifications.size() - 1; i >= 0; i--) {
                Element notification = notifications.get(i);
                answer.append("<NotificationLog>").append(element("Name", text(notification, "Name")))
                        .append(element("SentDate", text(notification, "Sent")))
                        .append(element("IoTAccessType", text(notification, "Type")))
                        .append(element("PersonType", text(notification, "PersonType")))
                        .append(element("StartDate", reformat(text(notification, "Start"))))
                        .append(element("EndDate", reformat(text(notification, "End"))))
                        .append(element("AgentName", text(notification, "Agent"))).append("</NotificationLog>");
            }
            return answer.append("</NotificationLogs></SmartLockLog>").toString();
        }));
    }

    private static String pin() {
        return String.format(Locale.US, "%06d", RANDOM.nextInt(1_000_000));
    }

    // endregion

    // region The lock's guests

    /** The notification types of the lock's log (SmartHomeLockLogGetWs' IoTAccessType) */
    private static final String GRANT_ACCESS = "1";
    private static final String REVOKE_ACCESS = "2";
    private static final String REGENERATE_PIN = "3";
    private static final String UPDATE_USER = "9";

    private static void registerGuests(final ResidentWebService service) {
        // SmartHomeGuestAddWs: its parser reads only Error / ErrorCode; the guest gets access and a PIN
        service.handle("CreateGuest", onLock((request, found) -> {
            Element lock = found[1];
            String checked = checkGuest(request);
            if (checked != null) {
                return checked;
            }
            int id = 0;
            for (Element guest : elements(lock, "Guest")) {
                id = Math.max(id, Integer.parseInt(guest.getAttribute("Id")));
            }
            id++;
            Element guest = lock.getOwnerDocument().createElement("Guest");
            guest.setAttribute("Id", String.valueOf(id));
            guest.setAttribute("UserId", "IOTG-" + id);
            put(guest, "Type", "Visitor");
            put(guest, "Access", "true");
            put(guest, "Action", "Add");
            put(guest, "Status", "Active");
            put(guest, "Pin", pin());
            fillGuest(guest, request);
            lock.insertBefore(guest, firstOf(lock, "Notification"));
            notify(lock, guest, GRANT_ACCESS, residentName(found[0]));
            return "<Response>" + element("Success", true) + "</Response>";
        }));
        // SmartHomeGuestUpdateWs: its parser reads only Error / ErrorCode; the guest's details and access period change
        service.handle("UpdateGuestAccessSchedule", onGuest((request, found) -> {
            String checked = checkGuest(request);
            if (checked != null) {
                return checked;
            }
            fillGuest(found[2], request);
            put(found[2], "Action", "Update");
            notify(found[1], found[2], UPDATE_USER, residentName(found[0]));
            return "<Response>" + element("Success", true) + "</Response>";
        }));
        // SmartHomeGuestRevokeWs: its parser reads only Error / ErrorCode; the guest's PIN stops working
        service.handle("RevokeGuestAccess", onGuest((request, found) -> {
            put(found[2], "Access", "false");
            put(found[2], "Action", "Delete");
            put(found[2], "Pin", "");
            notify(found[1], found[2], REVOKE_ACCESS, residentName(found[0]));
            return "<Response>" + element("Success", true) + "</Response>";
        }));
        // SmartHomeGuestRegeneratePinWs: its parser reads only Error / ErrorCode; the guest gets a new PIN
        service.handle("RegenerateGuestAccessPin", onGuest((request, found) -> {
            String old = text(found[2], "Pin");
            String pin = old;
            while (pin.equals(old)) {
                pin = pin();
            }
            put(found[2], "Pin", pin);
            notify(found[1], found[2], REGENERATE_PIN, residentName(found[0]));
            return "<Response>" + element("Success", true) + "</Response>";
        }));
    }

    /** A request about a guest of a lock: the guest that UserId names, who must still have access */
    private static java.util.function.Function<ResidentWebService.Request, String> onGuest(
            final BiFunction<ResidentWebService.Request, Element[], String> handler) {
        return onLock((request, found) -> {
            Element guest = request.get("UserId").isEmpty() ? null : find(found[1], "Guest", "UserId", request.get("UserId"));
            if (guest == null) {
                return error(GUEST_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            if (!hasAccess(guest)) {
                return error(GUEST_NO_ACCESS, ERROR_VALIDATION);
            }
            return handler.apply(request, new Element[]{found[0], found[1], guest});
        });
    }

    /** Whether a guest's PIN opens the lock now: access not revoked and the period not over */
    static boolean hasAccess(final Element guest) {
        Date end = parse(text(guest, "End"), TIME);
        return "true".equalsIgnoreCase(text(guest, "Access")) && end != null && end.after(new Date());
    }

    /** The refusal of a guest's posted details, or null: a name, and an access period that ends after it starts */
    private static String checkGuest(final ResidentWebService.Request request) {
        if (request.get("GuestName").trim().isEmpty()) {
            return error(GUEST_NAME_REQUIRED, ERROR_VALIDATION);
        }
        Date start = guestDate(request.get("AccessFromDateStr"));
        Date end = guestDate(request.get("AccessToDateStr"));
        if (start == null || end == null || !end.after(start)) {
            return error(GUEST_DATES_INVALID, ERROR_VALIDATION);
        }
        return null;
    }

    private static void fillGuest(final Element guest, final ResidentWebService.Request request) {
        put(guest, "Name", request.get("GuestName").trim());
        put(guest, "Phone", request.get("GuestPhone").trim());
        put(guest, "Email", request.get("GuestEmail").trim());
        put(guest, "Start", format(guestDate(request.get("AccessFromDateStr")), TIME));
        put(guest, "End", format(guestDate(request.get("AccessToDateStr")), TIME));
    }

    /** The dates the guest requests post, M/d/yyyy h:mm:ss am/pm */
    private static Date guestDate(final String value) {
        return parse(value.trim(), "M/d/yyyy h:mm:ss a");
    }

    /** Adds a notification about a guest to the lock's log, sent now */
    private static void notify(final Element lock, final Element guest, final String type, final String agent) {
        Element notification = lock.getOwnerDocument().createElement("Notification");
        put(notification, "Name", text(guest, "Name"));
        put(notification, "PersonType", text(guest, "Type"));
        put(notification, "Type", type);
        put(notification, "Sent", format(new Date(), TIME));
        put(notification, "Start", text(guest, "Start"));
        put(notification, "End", text(guest, "End"));
        put(notification, "Agent", agent);
        lock.appendChild(notification);
    }

    private static org.w3c.dom.Node firstOf(final Element parent, final String tag) {
        java.util.List<Element> children = elements(parent, tag);
        return children.isEmpty() ? null : children.get(0);
    }

    // endregion

    // region The thermostat

    private static void registerThermostat(final ResidentWebService service) {
        // SmartHomeThermostatInfoWs: Temperature, HeatSetPoint, CoolSetPoint, FanState, FanMode, HVACMode, HVACState
        service.handle("GetThermostatInformation", onThermostat((request, thermostat) -> {
            String state = hvacState(thermostat);
            String fanMode = text(thermostat, "FanMode");
            return "<ThermostatInformation>" + element("Temperature", text(thermostat, "Temperature"))
                    + element("HeatSetPoint", text(thermostat, "HeatSetPoint"))
                    + element("CoolSetPoint", text(thermostat, "CoolSetPoint"))
                    + element("FanState", fanMode.equals("FanOn") || !state.equals("Off") ? "FanOn" : fanMode)
                    + element("FanMode", fanMode) + element("HVACMode", text(thermostat, "HVACMode"))
                    + element("HVACState", state) + "</ThermostatInformation>";
        }));
        // SmartHomeThermostatUpdateWs: its parser reads only Error / ErrorCode; the thermostat takes the set points,
        // mode and fan mode posted (those not posted stay)
        service.handle("UpdateThermostatSettings", onThermostat((request, thermostat) -> {
            String mode = request.get("HVACMode");
            String fan = request.get("FanMode");
            if (!mode.isEmpty() && !mode.matches("Off|Heat|Cool|Auto")) {
                return error(INVALID_SETTINGS, ERROR_INVALID_PARAMETER);
            }
            if (!fan.isEmpty() && !fan.matches("On|Auto|Circulate")) {
                return error(INVALID_SETTINGS, ERROR_INVALID_PARAMETER);
            }
            Double heat = setPoint(request, "HeatSetPoint", thermostat);
            Double cool = setPoint(request, "CoolSetPoint", thermostat);
            if (heat == null || cool == null) {
                return error(INVALID_SETTINGS, ERROR_VALIDATION);
            }
            if ("Auto".equals(mode.isEmpty() ? text(thermostat, "HVACMode") : mode) && heat >= cool) {
                return error(INVALID_SET_POINTS, ERROR_VALIDATION);
            }
            put(thermostat, "HeatSetPoint", number(heat));
            put(thermostat, "CoolSetPoint", number(cool));
            if (!mode.isEmpty()) {
                put(thermostat, "HVACMode", mode);
            }
            if (!fan.isEmpty()) {
                put(thermostat, "FanMode", "Fan" + fan);
            }
            return "<Response>" + element("Success", true) + "</Response>";
        }));
        // SmartHomeThermostatScheduleGetWs: State (active), StatusMessage, Schedules of Schedule (DayOfWeek, Name,
        // StartTime HH:mm, HeatSetPoint, CoolSetPoint)
        service.handle("GetThermostatSchedule", onThermostat((request, thermostat) -> {
            Element schedule = child(thermostat, "Schedule");
            StringBuilder answer = new StringBuilder("<ThermostatSchedule>")
                    .append(element("State", schedule != null && "true".equalsIgnoreCase(schedule.getAttribute("Active"))))
                    .append(element("StatusMessage", "")).append("<Schedules>");
            for (Element setPoint : schedule == null ? java.util.List.<Element>of() : elements(schedule, "SetPoint")) {
                answer.append("<Schedule>").append(element("DayOfWeek", setPoint.getAttribute("Day")))
                        .append(element("Name", setPoint.getAttribute("Name")))
                        .append(element("StartTime", text(setPoint, "StartTime")))
                        .append(element("HeatSetPoint", text(setPoint, "HeatSetPoint")))
                        .append(element("CoolSetPoint", text(setPoint, "CoolSetPoint"))).append("</Schedule>");
            }
            return answer.append("</Schedules></ThermostatSchedule>").toString();
        }));
        // SmartHomeThermostatScheduleSetWs: its parser reads only Error / ErrorCode; per day and set point name the
        // <Day><Name>StartTime, HeatSetPoint, CoolSetPoint posted: a start time with two set points sets it, an empty
        // start time clears it; IsScheduleActive turns the schedule on or off
        service.handle("SetThermostatSchedule", onThermostat((request, thermostat) -> {
            Element schedule = child(thermostat, "Schedule");
            if (schedule == null) {
                schedule = thermostat.getOwnerDocument().createElement("Schedule");
                thermostat.appendChild(schedule);
            }
            java.util.List<String[]> changes = new java.util.ArrayList<>();
            for (String day : DAYS) {
                for (String name : SET_POINT_NAMES) {
                    String prefix = day + name;
                    if (!request.fields.containsKey(prefix + "StartTime")) {
                        continue;
                    }
                    String time = request.get(prefix + "StartTime").trim();
                    if (time.isEmpty()) {
                        changes.add(new String[]{day, name, null, null, null});
                        continue;
                    }
                    Double heat = number(request.get(prefix + "HeatSetPoint"));
                    Double cool = number(request.get(prefix + "CoolSetPoint"));
                    if (parse(time, "HH:mm") == null || heat == null || cool == null || heat <= 0 || cool <= 0 || heat >= cool) {
                        return error(INVALID_SCHEDULE, ERROR_VALIDATION);
                    }
                    changes.add(new String[]{day, name, time, number(heat), number(cool)});
                }
            }
            for (String[] change : changes) {
                Element setPoint = null;
                for (Element existing : elements(schedule, "SetPoint")) {
                    if (existing.getAttribute("Day").equals(change[0]) && existing.getAttribute("Name").equals(change[1])) {
                        setPoint = existing;
                    }
                }
                if (change[2] == null) {
                    if (setPoint != null) {
                        schedule.removeChild(setPoint);
                    }
                    continue;
                }
                if (setPoint == null) {
                    setPoint = schedule.getOwnerDocument().createElement("SetPoint");
                    setPoint.setAttribute("Day", change[0]);
                    setPoint.setAttribute("Name", change[1]);
                    schedule.appendChild(setPoint);
                }
                put(setPoint, "StartTime", change[2]);
                put(setPoint, "HeatSetPoint", change[3]);
                put(setPoint, "CoolSetPoint", change[4]);
            }
            if (request.fields.containsKey("IsScheduleActive")) {
                schedule.setAttribute("Active", String.valueOf("1".equals(request.get("IsScheduleActive"))));
            }
            return "<Response>" + element("Success", true) + "</Response>";
        }));
    }

    /** A request about a thermostat: the thermostat that the request's GatewayId and DeviceId name */
    private static java.util.function.Function<ResidentWebService.Request, String> onThermostat(
            final BiFunction<ResidentWebService.Request, Element, String> handler) {
        return signedIn((request, resident) -> {
            Element thermostat = device(resident, request, "Thermostat");
            return thermostat == null ? error(DEVICE_NOT_FOUND, ERROR_INVALID_PARAMETER) : handler.apply(request, thermostat);
        });
    }

    /** What the system is doing: cooling above the cool set point, heating below the heat set point, else off */
    static String hvacState(final Element thermostat) {
        String mode = text(thermostat, "HVACMode");
        double temperature = Double.parseDouble(text(thermostat, "Temperature"));
        double heat = Double.parseDouble(text(thermostat, "HeatSetPoint"));
        double cool = Double.parseDouble(text(thermostat, "CoolSetPoint"));
        if ((mode.equals("Cool") || mode.equals("Auto")) && temperature > cool) {
            return "Cool";
        }
        if ((mode.equals("Heat") || mode.equals("Auto")) && temperature < heat) {
            return "Heat";
        }
        return "Off";
    }

    /** The set point posted (10 to 32 degrees), the thermostat's own when none is posted, or null when it is invalid */
    private static Double setPoint(final ResidentWebService.Request request, final String name, final Element thermostat) {
        if (!request.fields.containsKey(name)) {
            return number(text(thermostat, name));
        }
        Double value = number(request.get(name));
        return value == null || value < 10 || value > 32 ? null : value;
    }

    private static Double number(final String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String number(final double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    // endregion

    // region Times

    private static Date parse(final String value, final String pattern) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String format(final Date date, final String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** A hub time as the notification log's access period writes it */
    private static String reformat(final String time) {
        return format(parse(time, TIME), ACCESS_TIME);
    }

    // endregion
}
