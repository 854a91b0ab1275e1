package stubs.webservice;

import static stubs.webservice.ResidentWebService.ERROR_INVALID_PARAMETER;
import static stubs.webservice.ResidentWebService.ERROR_VALIDATION;
import static stubs.webservice.ResidentWebService.child;
import static stubs.webservice.ResidentWebService.children;
import static stubs.webservice.ResidentWebService.element;
import static stubs.webservice.ResidentWebService.elements;
import static stubs.webservice.ResidentWebService.error;
import static stubs.webservice.ResidentWebService.find;
import static stubs.webservice.ResidentWebService.put;
import static stubs.webservice.ResidentWebService.signedIn;
import static stubs.webservice.ResidentWebService.text;

import org.w3c.dom.Element;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * The concierge requests of the stand-in resident web service: authorized guests (GetAuthorizedGuest,
 * GetResidentGuest, SetResidentGuest), away notices (GetResidentAwayNoticeList, GetResidentAwayNotice,
 * SetResidentAwayNotice), key activity (GetKeyActivity), packages (GetPickUpsAndDropOffs, AuthorizeContactlessPickUp)
 * and the notification preferences (getResidentPreference, SetResidentPreference).
 * <p>
 * The resident's concierge data is the Concierge element of the signed-in Resident (its attributes are the ids of
 * the resident's property, unit and tenant); what the property offers (guest relations, away notice services,
 * countries and states, in-home service places, the narratives of each screen) is the ConciergeSettings element at
 * the root of the data file. Each answer holds the elements that the app's parser for it reads.
 */
public final class ConciergeRequests {

    static final String GUEST_NOT_FOUND = "The guest was not found.";
    static final String GUEST_NAME_REQUIRED = "Please enter the guest's first and last name.";
    static final String GUEST_START_REQUIRED = "Please enter the date the guest's access starts.";
    static final String END_BEFORE_START = "The end date cannot be before the start date.";
    static final String GUEST_FREQUENCY = "Please choose how often the guest visits.";
    static final String GUEST_DAYS = "Please choose the days of the week the guest visits.";
    static final String VEHICLE_REQUIRED = "Please enter the make and model of each vehicle.";
    static final String NOTICE_NOT_FOUND = "The away notice was not found.";
    static final String NOTICE_DATES_REQUIRED = "Please enter the dates you will be away.";
    static final String NOTICE_NOTES_REQUIRED = "Please enter notes for the concierge.";
    static final String PACKAGE_NOT_FOUND = "The package was not found.";
    static final String PACKAGE_NOT_AUTHORIZABLE = "Only a package waiting for pick-up can be authorized.";
    static final String PACKAGE_ALREADY_AUTHORIZED = "This package is already authorized for pick-up.";
    static final String PREFERENCE_NOT_FOUND = "The preferences were not found.";
    static final String INVALID_EMAIL = "Please enter a valid email address.";
    static final String SMS_PHONE_REQUIRED = "Please enter an SMS phone number to get SMS notifications.";
    static final String INVALID_IN_HOME = "Please choose one of the property's in-home service places.";

    /** Posted guest dates, stored dates of guests (as GetResidentGuest answers them) */
    private static final String POSTED_DATE = "M/d/yyyy";
    private static final String GUEST_DATE = "MM/dd/yyyy";
    /** The away notice dates are days in the concierge's time (Eastern), kept as the UTC time of their start */
    private static final TimeZone CONCIERGE_TIME = TimeZone.getTimeZone("EST");
    private static final String NOTICE_DATE = "yyyy-MM-dd HH:mm:ss.S";
    /** The day abbreviations the app shows, by the index it posts (0 = Sunday) */
    private static final String[] WEEK_DAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    private static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    private static final String[] VEHICLE_FIELDS = {"Make", "Model", "Color", "Year", "Plate:License", "State:Area",
            "Permit"};
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s,]+@[^@\\s,]+\\.[^@\\s,]+$");

    /** Preference flags the app posts under another name than it reads them */
    private static final String[][] PREFERENCE_RENAMES = {{"DeliverySMS", "DeliverySMSFlag"},
            {"DropoffSMS", "DropoffSMSFlag"}, {"KeySMS", "KeySMSFlag"}};
    private static final String[] PREFERENCE_FLAGS = {"DeliveryCreationFlag", "DeliveryPickupFlag",
            "DeliveryRevisionFlag", "DeliverySMSFlag", "DropoffCreationFlag", "DropoffPickupFlag", "DropoffRevisionFlag",
            "DropoffSMSFlag", "KeyPickupFlag", "KeyReturnFlag", "KeyPickupBulkFlag", "KeyReturnBulkFlag", "KeySMSFlag",
            "InHomeDeliveryFlag", "InHomeRefrigerate", "GuestSignInFlag", "GuestSignOutFlag", "GuestSMSFlag",
            "ReservationCreationFlag", "ReservationConfirmFlag", "ReservationCompleteFlag", "ReservationCancelFlag",
            "ReservationApprovalFlag", "ReservationDenyFlag", "ReservationSMSFlag"};
    private static final String[] PREFERENCE_EMAILS = {"DeliveryEmailAddr", "DropoffEmailAddr", "KeyEmailAddr",
            "GuestEmailAddr", "ReservationEmailAddr"};

    private ConciergeRequests() {
    }

    public static void register(final ResidentWebService service) {
        registerGuests(service);
        registerAwayNotices(service);
        registerKeys(service);
        registerPackages(service);
        registerPreferences(service);
    }

    // region Authorized guests

    private static void registerGuests(final ResidentWebService service) {
        // ConciergeAuthorizedGuestListGetWs: an AuthorisedGuest per guest, CustomNarrative
        service.handle("GetAuthorizedGuest", signedIn((request, resident) -> {
            Element concierge = concierge(resident);
            StringBuilder answer = new StringBuilder("<AuthorisedGuests>");
            for (Element guest : elements(child(concierge, "AuthorizedGuests"), "Guest")) {
                answer.append("<AuthorisedGuest>")
                        .append(element("GuestId", guest.getAttribute("Id")))
                        .append(element("PropertyCode", concierge.getAttribute("PropertyCode")))
                        .append(element("PropertyId", concierge.getAttribute("PropertyId")))
                        .append(element("UnitCode", text(profile(resident), "UnitCode")))
                        .append(element("UnitId", concierge.getAttribute("UnitId")))
                        .append(element("TenantId", concierge.getAttribute("TenantId")))
                        .append(element("TenantName", residentName(resident)))
                        .append(element("GuestName", (text(guest, "FirstName") + " " + text(guest, "LastName")).trim()))
                        .append(element("GuestType", text(guest, "RelationOrFunction")))
                        .append(element("GuestAnnounce", text(guest, "AnnounceFlag")))
                        .append(element("GuestHasKey", text(guest, "HasKeyFlag")))
                        .append(element("GuestAuth4LockOut", text(guest, "LockoutAssistanceFlag")))
                        .append(element("GuestAuth4Key", text(guest, "AuthorizedForKeyFlag")))
                        .append(element("DateStart", reformat(text(guest, "DateStart"), GUEST_DATE, POSTED_DATE)))
                        .append(element("DateEnd", reformat(text(guest, "DateEnd"), GUEST_DATE, POSTED_DATE)))
                        .append(element("IsInactive", text(guest, "InactiveFlag")))
                        .append(element("IsBlocked", text(guest, "AccessBlockedFlag")))
                        .append("</AuthorisedGuest>");
            }
            return answer.append(narrative(service, "GuestNarrative")).append("</AuthorisedGuests>").toString();
        }));
        // ConciergeAuthorizedGuestGetWs: one ResidentGuest (GuestId 0: a new guest, with what the property offers),
        // with a ResidentGuestVehicle per vehicle
        service.handle("GetResidentGuest", signedIn((request, resident) -> {
            Element concierge = concierge(resident);
            Element guest = null;
            if (!request.get("GuestId").equals("0")) {
                guest = find(child(concierge, "AuthorizedGuests"), "Guest", "Id", request.get("GuestId"));
                if (guest == null || request.get("GuestId").isEmpty()) {
                    return error(GUEST_NOT_FOUND, ERROR_INVALID_PARAMETER);
                }
            }
            StringBuilder answer = new StringBuilder("<ResidentGuests><ResidentGuest>")
                    .append(element("Id", guest == null ? "0" : guest.getAttribute("Id")))
                    .append(element("PropertyId", concierge.getAttribute("PropertyId")))
                    .append(element("UnitId", concierge.getAttribute("UnitId")))
                    .append(element("PersonId", concierge.getAttribute("TenantId")))
                    .append(element("TenantName", residentName(resident)))
                    .append(element("RelationOrFunctionSource", text(settings(service), "GuestRelations")));
            if (guest == null) {
                answer.append(element("RecurType", 0)).append(element("Frequency", 1));
            } else {
                for (Element field : fields(guest)) {
                    if (!field.getTagName().equals("Vehicle")) {
                        answer.append(element(field.getTagName(), field.getTextContent()));
                    }
                }
                for (Element vehicle : elements(guest, "Vehicle")) {
                    answer.append("<ResidentGuestVehicle>").append(element("Id", vehicle.getAttribute("Id")))
                            .append(children(vehicle)).append("</ResidentGuestVehicle>");
                }
            }
            return answer.append("</ResidentGuest></ResidentGuests>").toString();
        }));
        // ConciergeAuthorizedGuestSetWs: creates (GuestId 0) or updates a guest and its vehicles; its parser reads
        // only Error / ErrorCode
        service.handle("SetResidentGuest", signedIn((request, resident) -> {
            Element guests = child(concierge(resident), "AuthorizedGuests");
            Element guest = null;
            if (!request.get("GuestId").equals("0")) {
                guest = find(guests, "Guest", "Id", request.get("GuestId"));
                if (guest == null || request.get("GuestId").isEmpty()) {
                    return error(GUEST_NOT_FOUND, ERROR_INVALID_PARAMETER);
                }
            }
            String refusal = guestRefusal(request);
            if (refusal != null) {
                return error(refusal, ERROR_VALIDATION);
            }
            if (guest == null) {
                guest = guests.getOwnerDocument().createElement("Guest");
                guest.setAttribute("Id", nextId(guests));
                put(guest, "Code", "G-" + guest.getAttribute("Id"));
                guests.appendChild(guest);
            }
            saveGuest(guests, guest, request);
            return "<Response><Success>true</Success></Response>";
        }));
    }

    /** What the service refuses in a guest, or null */
    private static String guestRefusal(final ResidentWebService.Request request) {
        if (request.get("FirstName").trim().isEmpty() || request.get("LastName").trim().isEmpty()) {
            return GUEST_NAME_REQUIRED;
        }
        Date start = parse(request.get("AccessStartDate"), POSTED_DATE);
        Date end = parse(request.get("AccessEndDate"), POSTED_DATE);
        if (start == null) {
            return GUEST_START_REQUIRED;
        }
        if (end != null && end.before(start)) {
            return END_BEFORE_START;
        }
        int frequency = number(request.get("Frequency"));
        if (!request.get("RecurType").equals("3") && (frequency < 1 || frequency > 999)) {
            return GUEST_FREQUENCY;
        }
        if (request.get("RecurType").equals("1")) {
            boolean anyDay = false;
            for (String day : DAYS) {
                anyDay |= posted(request, day);
            }
            if (!anyDay) {
                return GUEST_DAYS;
            }
        }
        for (int i = 0; i < number(request.get("VehicleCount")); i++) {
            String prefix = "Vehicle" + i;
            if (request.fields.containsKey(prefix + "Id") && !posted(request, prefix + "Deleted")
                    && (request.get(prefix + "Make").trim().isEmpty() || request.get(prefix + "Model").trim().isEmpty())) {
                return VEHICLE_REQUIRED;
            }
        }
        return null;
    }

    private static void saveGuest(final Element guests, final Element guest, final ResidentWebService.Request request) {
        put(guest, "FirstName", request.get("FirstName").trim());
        put(guest, "LastName", request.get("LastName").trim());
        put(guest, "RelationOrFunction", request.get("Relation"));
        put(guest, "AnnounceFlag", String.valueOf(posted(request, "ShouldAnnounceGuest")));
        put(guest, "AuthorizedForKeyFlag", String.valueOf(posted(request, "IsAuthorizedForKey")));
        put(guest, "LockoutAssistanceFlag", String.valueOf(posted(request, "IsAuthorizedForLockoutAssist")));
        put(guest, "HasKeyFlag", String.valueOf(posted(request, "HasKey")));
        put(guest, "InactiveFlag", String.valueOf(posted(request, "IsInactive")));
        put(guest, "AccessBlockedFlag", String.valueOf(posted(request, "IsAccessBlocked")));
        put(guest, "Notes", request.get("Notes"));
        put(guest, "RecurSchedId", String.valueOf(number(request.get("RecurSchedId"))));
        put(guest, "DateStart", reformat(request.get("AccessStartDate"), POSTED_DATE, GUEST_DATE));
        put(guest, "DateEnd", reformat(request.get("AccessEndDate"), POSTED_DATE, GUEST_DATE));
        put(guest, "RecurType", String.valueOf(number(request.get("RecurType"))));
        put(guest, "Frequency", String.valueOf(number(request.get("Frequency"))));
        for (String day : DAYS) {
            put(guest, day, String.valueOf(posted(request, day)));
        }
        put(guest, "Occurence", String.valueOf(number(request.get("Occurrence"))));
        put(guest, "DayOfMonth", String.valueOf(number(request.get("DayOfMonth"))));
        put(guest, "WeekDayOfMonth", String.valueOf(number(request.get("WeekDayOfMonth"))));
        put(guest, "WeekDay", weekDay(request.get("WeekDay")));
        put(guest, "YearPattern", String.valueOf(number(request.get("YearPattern"))));
        put(guest, "YearDayOfMonth", String.valueOf(number(request.get("YearDayOfMonth"))));
        put(guest, "YearWeekOfMonth", String.valueOf(number(request.get("YearWeekOfMonth"))));
        put(guest, "YearDayOfWeek", weekDay(request.get("YearDayOfWeek")));
        put(guest, "MonthOfYear", String.valueOf(number(request.get("MonthOfYear"))));
        if (!request.get("ProfilePhoto").isEmpty()) {
            put(guest, "b64String", request.get("ProfilePhoto"));
        }
        for (int i = 0; i < number(request.get("VehicleCount")); i++) {
            String prefix = "Vehicle" + i;
            if (!request.fields.containsKey(prefix + "Id")) {
                continue; // a vehicle added and deleted again before the save
            }
            Element vehicle = find(guest, "Vehicle", "Id", request.get(prefix + "Id"));
            if (posted(request, prefix + "Deleted")) {
                if (vehicle != null) {
                    guest.removeChild(vehicle);
                }
                continue;
            }
            if (vehicle == null) {
                vehicle = guest.getOwnerDocument().createElement("Vehicle");
                vehicle.setAttribute("Id", nextId(guests, "NextVehicleId"));
                guest.appendChild(vehicle);
            }
            for (String field : VEHICLE_FIELDS) {
                String[] names = field.split(":");
                put(vehicle, names.length > 1 ? names[1] : names[0], request.get(prefix + names[0]));
            }
        }
    }

    /** The abbreviation of the week day the app posts as an index (0 = Sunday), or "" */
    private static String weekDay(final String index) {
        int day = number(index);
        return index.isEmpty() || day < 0 || day >= WEEK_DAYS.length ? "" : WEEK_DAYS[day];
    }

    // endregion

    // region Away notices

    private static void registerAwayNotices(final ResidentWebService service) {
        // ConciergeAwayNoticeListGetWs: a ResidentAwayNotice per notice (Id, dtStart, dtEnd, sName), CustomNarrative
        service.handle("GetResidentAwayNoticeList", signedIn((request, resident) -> {
            StringBuilder answer = new StringBuilder("<ResidentAwayNotices>");
            for (Element notice : elements(child(concierge(resident), "AwayNotices"), "AwayNotice")) {
                answer.append("<ResidentAwayNotice>").append(element("Id", notice.getAttribute("Id")))
                        .append(element("dtStart", text(notice, "dtStart"))).append(element("dtEnd", text(notice, "dtEnd")))
                        .append(element("sName", residentName(resident))).append("</ResidentAwayNotice>");
            }
            return answer.append(narrative(service, "AwayNoticeNarrative")).append("</ResidentAwayNotices>").toString();
        }));
        // ConciergeAwayNoticeGetWs: NoticeDetails (awayNoticeId 0: a new notice), then a ServiceDetails per service the
        // property offers, a States per state and a Country per country
        service.handle("GetResidentAwayNotice", signedIn((request, resident) -> {
            Element notice = null;
            if (!request.get("awayNoticeId").equals("0")) {
                notice = find(child(concierge(resident), "AwayNotices"), "AwayNotice", "Id", request.get("awayNoticeId"));
                if (notice == null) {
                    return error(NOTICE_NOT_FOUND, ERROR_INVALID_PARAMETER);
                }
            }
            StringBuilder answer = new StringBuilder("<AwayNotice><NoticeDetails>")
                    .append(element("Id", notice == null ? "0" : notice.getAttribute("Id")));
            if (notice != null) {
                for (Element field : fields(notice)) {
                    if (!field.getTagName().equals("Services")) {
                        answer.append(element(field.getTagName(), field.getTextContent()));
                    }
                }
            }
            answer.append("</NoticeDetails>");
            List<String> selected = notice == null ? new ArrayList<>()
                    : Arrays.asList(text(notice, "Services").split("\\^"));
            Element settings = settings(service);
            for (Element offered : elements(child(settings, "AwayNoticeServices"), "Service")) {
                answer.append("<ServiceDetails>").append(element("ServiceId", offered.getAttribute("Id")))
                        .append(element("ServiceName", offered.getTextContent()))
                        .append(element("SelectedId", selected.contains(offered.getAttribute("Id"))))
                        .append("</ServiceDetails>");
            }
            for (String state : text(settings, "States").split("\\^")) {
                if (!state.isEmpty()) {
                    answer.append("<States>").append(element("Id", state)).append(element("Code", state)).append("</States>");
                }
            }
            for (Element country : elements(child(settings, "Countries"), "Country")) {
                answer.append("<Country>").append(element("Id", country.getAttribute("Id")))
                        .append(element("Code", country.getTextContent())).append("</Country>");
            }
            return answer.append("</AwayNotice>").toString();
        }));
        // ConciergeAwayNoticeSetWs: creates (AwayNoticeId 0) or updates a notice; its parser reads only Error /
        // ErrorCode
        service.handle("SetResidentAwayNotice", signedIn((request, resident) -> {
            Element notices = child(concierge(resident), "AwayNotices");
            Element notice = null;
            if (!request.get("AwayNoticeId").equals("0")) {
                notice = find(notices, "AwayNotice", "Id", request.get("AwayNoticeId"));
                if (notice == null || request.get("AwayNoticeId").isEmpty()) {
                    return error(NOTICE_NOT_FOUND, ERROR_INVALID_PARAMETER);
                }
            }
            Date start = parse(request.get("StartDate"), POSTED_DATE);
            Date end = parse(request.get("EndDate"), POSTED_DATE);
            if (start == null || end == null) {
                return error(NOTICE_DATES_REQUIRED, ERROR_VALIDATION);
            }
            if (end.before(start)) {
                return error(END_BEFORE_START, ERROR_VALIDATION);
            }
            if (!request.get("Email").isEmpty() && !validEmails(request.get("Email"))) {
                return error(INVALID_EMAIL, ERROR_VALIDATION);
            }
            if (request.get("Notes").trim().isEmpty()) {
                return error(NOTICE_NOTES_REQUIRED, ERROR_VALIDATION);
            }
            if (notice == null) {
                notice = notices.getOwnerDocument().createElement("AwayNotice");
                notice.setAttribute("Id", nextId(notices));
                notices.appendChild(notice);
            }
            put(notice, "dtStart", noticeDate(request.get("StartDate")));
            put(notice, "dtEnd", noticeDate(request.get("EndDate")));
            put(notice, "sEmail", request.get("Email"));
            put(notice, "sPhone", request.get("Phone"));
            put(notice, "sAddress1", request.get("Address1"));
            put(notice, "sAddress2", request.get("Address2"));
            put(notice, "sAddress3", request.get("Address3"));
            put(notice, "sCity", request.get("City"));
            put(notice, "sState", request.get("State"));
            put(notice, "sZip", request.get("ZipCode"));
            put(notice, "hCountry", request.get("Country"));
            put(notice, "sNotes", request.get("Notes"));
            put(notice, "Services", request.get("ServiceId"));
            return "<Response><Success>true</Success></Response>";
        }));
    }

    /** A posted day (M/d/yyyy) as the UTC time its day starts at the concierge */
    private static String noticeDate(final String posted) {
        SimpleDateFormat in = new SimpleDateFormat(POSTED_DATE, Locale.US);
        in.setTimeZone(CONCIERGE_TIME);
        SimpleDateFormat out = new SimpleDateFormat(NOTICE_DATE, Locale.US);
        out.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return out.format(in.parse(posted));
        } catch (ParseException e) {
            return "";
        }
    }

    // endregion

    // region Keys

    private static void registerKeys(final ResidentWebService service) {
        // ConciergeKeyListGetWs: KeyActivities with a KeyActivity per pick-up of a key, CustomNarrative
        service.handle("GetKeyActivity", signedIn((request, resident) -> {
            Element concierge = concierge(resident);
            StringBuilder answer = new StringBuilder("<KeyActivities>");
            for (Element activity : elements(child(concierge, "KeyActivities"), "KeyActivity")) {
                answer.append("<KeyActivity>")
                        .append(element("KeyActivityId", activity.getAttribute("Id")))
                        .append(element("PropCode", concierge.getAttribute("PropertyCode")))
                        .append(element("UnitCode", text(profile(resident), "UnitCode")))
                        .append(element("ResId", concierge.getAttribute("TenantId")))
                        .append(element("TenantName", residentName(resident)))
                        .append(element("TenantEmail", ((Element) resident.getParentNode()).getAttribute("Username")))
                        .append(children(activity))
                        .append(element("ElapsedTime", elapsed(text(activity, "PickupDt"), text(activity, "ReturnDt"))))
                        .append("</KeyActivity>");
            }
            return answer.append(narrative(service, "KeyNarrative")).append("</KeyActivities>").toString();
        }));
    }

    /** The time a key was out, from its pick-up to its return (to now while it is out) */
    private static String elapsed(final String pickUp, final String returned) {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S");
        try {
            LocalDateTime from = LocalDateTime.parse(pickUp, format);
            LocalDateTime to = returned.isEmpty() ? LocalDateTime.now(ZoneOffset.UTC) : LocalDateTime.parse(returned, format);
            Duration duration = Duration.between(from, to);
            return String.format(Locale.US, "%dd %dh %dm", duration.toDays(), duration.toHoursPart(),
                    duration.toMinutesPart());
        } catch (RuntimeException e) {
            return "";
        }
    }

    // endregion

    // region Packages

    private static void registerPackages(final ResidentWebService service) {
        // ConciergePackageDeliveryGetWs: PickUpsAndDropOffs with a PickUpsAndDropOff per package, CustomNarrative
        service.handle("GetPickUpsAndDropOffs", signedIn((request, resident) -> {
            Element concierge = concierge(resident);
            StringBuilder answer = new StringBuilder("<PickUpsAndDropOffs>");
            for (Element pkg : elements(child(concierge, "Packages"), "Package")) {
                answer.append("<PickUpsAndDropOff>")
                        .append(element("PkgId", pkg.getAttribute("Id")))
                        .append(element("PropertyCode", concierge.getAttribute("PropertyCode")))
                        .append(element("PropertyId", concierge.getAttribute("PropertyId")))
                        .append(element("UnitCode", text(profile(resident), "UnitCode")))
                        .append(element("UnitId", concierge.getAttribute("UnitId")))
                        .append(element("TenantId", concierge.getAttribute("TenantId")))
                        .append(element("TenantName", residentName(resident)))
                        .append(children(pkg))
                        .append(element("pkgDaysOnHand", daysOnHand(pkg)))
                        .append("</PickUpsAndDropOff>");
            }
            return answer.append(narrative(service, "PackageNarrative")).append("</PickUpsAndDropOffs>").toString();
        }));
        // ConciergePackageAuthorizePickupWs: its parser reads only Error / ErrorCode
        service.handle("AuthorizeContactlessPickUp", signedIn((request, resident) -> {
            Element pkg = find(child(concierge(resident), "Packages"), "Package", "Id", request.get("PkgId"));
            if (pkg == null || request.get("PkgId").isEmpty()) {
                return error(PACKAGE_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            if (!text(pkg, "inbound").equals("1") || text(pkg, "Status").equalsIgnoreCase("Closed")) {
                return error(PACKAGE_NOT_AUTHORIZABLE, ERROR_VALIDATION);
            }
            if (text(pkg, "IsPkgAuthForContactlessPickup").equalsIgnoreCase("true")) {
                return error(PACKAGE_ALREADY_AUTHORIZED, ERROR_VALIDATION);
            }
            put(pkg, "IsPkgAuthForContactlessPickup", "true");
            put(pkg, "ContactlessPickupAuthByName", residentName(resident));
            put(pkg, "dtAuthContactlessPickup",
                    ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")));
            return "<Response><Success>true</Success></Response>";
        }));
    }

    /** The days a package that waits for pick-up has been at the concierge */
    private static long daysOnHand(final Element pkg) {
        if (text(pkg, "Status").equalsIgnoreCase("Closed")) {
            return 0;
        }
        try {
            ZonedDateTime arrived = ZonedDateTime.parse(text(pkg, "PkgDt"), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ"));
            return Math.max(0, Duration.between(arrived, ZonedDateTime.now(ZoneOffset.UTC)).toDays());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // endregion

    // region Preferences

    private static void registerPreferences(final ResidentWebService service) {
        // ConciergePreferenceGetWs: ResidentPreference (Id, PersonId, the flags, emails, in-home places and their
        // choices, SMSPhone), CustomNarrative
        service.handle("getResidentPreference", signedIn((request, resident) -> {
            Element concierge = concierge(resident);
            Element preference = child(concierge, "ResidentPreference");
            Element settings = settings(service);
            return "<ResidentPreferences><ResidentPreference>" + element("Id", preference.getAttribute("Id"))
                    + element("PersonId", concierge.getAttribute("TenantId")) + children(preference)
                    + element("InHomeLoc1Source", text(settings, "InHomeLoc1Source"))
                    + element("InHomeLoc2Source", text(settings, "InHomeLoc2Source"))
                    + "</ResidentPreference>" + narrative(service, "PreferenceNarrative") + "</ResidentPreferences>";
        }));
        // ConciergePreferenceSetWs: its parser takes an answer that holds "Success" for done, else reads Error /
        // ErrorCode
        service.handle("SetResidentPreference", signedIn((request, resident) -> {
            Element preference = child(concierge(resident), "ResidentPreference");
            if (!preference.getAttribute("Id").equals(request.get("PreferenceId"))) {
                return error(PREFERENCE_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            for (String email : PREFERENCE_EMAILS) {
                if (!request.get(email).isEmpty() && !validEmails(request.get(email))) {
                    return error(INVALID_EMAIL, ERROR_VALIDATION);
                }
            }
            boolean anySms = false;
            for (String[] rename : PREFERENCE_RENAMES) {
                anySms |= posted(request, rename[0]);
            }
            anySms |= posted(request, "GuestSMSFlag") || posted(request, "ReservationSMSFlag");
            if (anySms && request.get("SMSPhone").replaceAll("\\D", "").isEmpty()) {
                return error(SMS_PHONE_REQUIRED, ERROR_VALIDATION);
            }
            Element settings = settings(service);
            if (!offered(settings, "InHomeLoc1Source", request.get("InHomeLoc1"))
                    || !offered(settings, "InHomeLoc2Source", request.get("InHomeLoc2"))) {
                return error(INVALID_IN_HOME, ERROR_VALIDATION);
            }
            for (String flag : PREFERENCE_FLAGS) {
                String posted = flag;
                for (String[] rename : PREFERENCE_RENAMES) {
                    if (rename[1].equals(flag)) {
                        posted = rename[0];
                    }
                }
                put(preference, flag, String.valueOf(posted(request, posted)));
            }
            for (String email : PREFERENCE_EMAILS) {
                put(preference, email, request.get(email).trim());
            }
            put(preference, "InHomeLoc1", request.get("InHomeLoc1"));
            put(preference, "InHomeLoc2", request.get("InHomeLoc2"));
            put(preference, "SMSPhone", request.get("SMSPhone").replaceAll("\\D", ""));
            return "<Response><Success>true</Success></Response>";
        }));
    }

    /** Whether a place is empty or one of the property's choices (^ between them) */
    private static boolean offered(final Element settings, final String choices, final String value) {
        return value.isEmpty() || Arrays.asList(text(settings, choices).split("\\^")).contains(value);
    }

    // endregion

    // region Data

    /** The signed-in resident's concierge data */
    private static Element concierge(final Element resident) {
        return child(resident, "Concierge");
    }

    /** What the property's concierge offers */
    private static Element settings(final ResidentWebService service) {
        return child(service.data(), "ConciergeSettings");
    }

    /** The profile of the resident's account that the resident record belongs to */
    static Element profile(final Element resident) {
        Element account = (Element) resident.getParentNode();
        for (Element profile : elements(account, "ResProfileForApp")) {
            if (text(profile, "UserXRefID").equals(resident.getAttribute("UserXRefID"))) {
                return profile;
            }
        }
        return elements(account, "ResProfileForApp").get(0);
    }

    private static String residentName(final Element resident) {
        Element profile = profile(resident);
        return (text(profile, "FirstName") + " " + text(profile, "LastName")).trim();
    }

    /** The narrative of a screen, as the app reads it (URL-encoded HTML) */
    private static String narrative(final ResidentWebService service, final String tag) {
        return element("CustomNarrative", URLEncoder.encode(text(settings(service), tag), StandardCharsets.UTF_8));
    }

    /** The next id of a list (its NextId attribute, or the given counter attribute), counted on */
    private static String nextId(final Element list) {
        return nextId(list, "NextId");
    }

    private static String nextId(final Element list, final String counter) {
        int next = number(list.getAttribute(counter));
        list.setAttribute(counter, String.valueOf(next + 1));
        return String.valueOf(next);
    }

    /** All child elements */
    private static List<Element> fields(final Element parent) {
        List<Element> result = new ArrayList<>();
        for (org.w3c.dom.Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /** A posted flag: "1" (or "true") */
    private static boolean posted(final ResidentWebService.Request request, final String field) {
        return request.get(field).equals("1") || request.get(field).equalsIgnoreCase("true");
    }

    static int number(final String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Date parse(final String text, final String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** A date from one pattern to another, "" when it is empty or no date */
    private static String reformat(final String text, final String from, final String to) {
        Date date = parse(text, from);
        return date == null ? "" : new SimpleDateFormat(to, Locale.US).format(date);
    }

    /** One or more e-mail addresses, with commas between them */
    private static boolean validEmails(final String emails) {
        for (String email : emails.split(",")) {
            if (!EMAIL.matcher(email.trim()).matches()) {
                return false;
            }
        }
        return true;
    }

    // endregion
}
