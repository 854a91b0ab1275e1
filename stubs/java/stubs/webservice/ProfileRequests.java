/*
 * Serves a resident's profile requests through three handlers that require a signed-in resident,
 * all working on the service's XML data. GetProfile answers the resident's Profile element as it
 * stands. SetProfile makes every check before it writes anything, so a refused request leaves the
 * profile unchanged. The checks cover editing being allowed, the e-mail pattern, the address not
 * being another account's user name, vehicle years 1 to 4 and the choice fields. It then copies
 * only the posted fields and makes the e-mail the account's user name. SendEmailToContact matches
 * a contact by name and e-mail, ignoring case, and appends the message to an OfficeInbox element,
 * creating that element if needed. officeInbox reads those messages back in order while holding
 * the service's lock.
 */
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
import static stubs.webservice.ResidentWebService.xml;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The profile requests of the stand-in resident web service: the resident's profile (GetProfile), its changes
 * (SetProfile) and the e-mails a resident sends to a contact of the property (SendEmailToContact). The profile is the
 * Profile element of the signed-in resident in stubs/resident-data.xml, with the fields GetProfile's parser reads; the
 * e-mails land in the OfficeInbox element of the data, which {@link #officeInbox} reads.
 */
public final class ProfileRequests {

    static final String INVALID_EMAIL = "Please enter a valid email address.";
    static final String EMAIL_IN_USE = "This email address is already in use by another account.";
    static final String INVALID_YEAR = "Vehicle year must be between 1900 and 2100.";
    static final String EDIT_NOT_ALLOWED = "Your profile cannot be changed online. Please contact your property.";
    static final String NO_PROFILE = "Your profile is not available.";
    static final String INVALID_PARAMETER = "Invalid parameter: %s";
    static final String INVALID_CONTACT = "The contact could not be found.";
    static final String MISSING_SUBJECT = "Please enter a subject.";
    static final String MISSING_MESSAGE = "Please enter a message.";

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    /** The text fields SetProfile posts that the profile keeps as they are */
    private static final String[] TEXT_FIELDS = {"Email", "Ph0", "Ph1", "Ph2", "NickName", "SMSPhoneNumber",
            "WallDisplayName"};

    /** Posted 1 / 0 flags, with the profile element each one is kept in and its two values there */
    private static final String[][] FLAGS = {
            {"bSubscribeToEmails", "bSubscribeToEmails", "1", "0"},
            {"bAllowPMsFromWall", "bAllowPMsFromWall", "1", "0"},
            {"bSubscribeToVoiceCalls", "bSubscribeToVoiceCalls", "true", "false"},
            {"bSubscribeToAnnouncements", "bSubscribeToAnnouncements", "true", "false"},
            {"bSubscribeToEvents", "bSubscribeToEvents", "true", "false"},
            {"bSubscribeToBulletinBoard", "bSubscribeToWallPosts", "true", "false"},
            {"IsOptInForSMS", "IsOptOutOfSMS", "0", "1"}};

    private static final String[] VEHICLE_FIELDS = {"AutoType", "AutoModel", "AutoYear", "AutoColor", "AutoLicense",
            "AutoState"};

    private ProfileRequests() {
    }

    /** One e-mail in the offices' inbox */
    public static final class Email {
        public final String from;
        public final String toName;
        public final String toEmail;
        public final String subject;
        public final String body;

        Email(final Element email) {
            from = text(email, "From");
            toName = text(email, "ToName");
            toEmail = text(email, "ToEmail");
            subject = text(email, "Subject");
            body = text(email, "Body");
        }
    }

    /** The e-mails the offices received, oldest first */
    public static List<Email> officeInbox(final ResidentWebService service) {
        List<Email> emails = new ArrayList<>();
        synchronized (service) {
            Element inbox = child(service.data(), "OfficeInbox");
            if (inbox != null) {
                for (Element email : elements(inbox, "Email")) {
                    emails.add(new Email(email));
                }
            }
        }
        return emails;
    }

    public static void register(final ResidentWebService service) {
        // ProfileGetWs: a flat list of the profile's fields
        service.handle("GetProfile", signedIn((request, resident) -> {
            Element profile = child(resident, "Profile");
            return profile == null ? error(NO_PROFILE, ERROR_INVALID_PARAMETER) : xml(profile);
        }));
        service.handle("SetProfile", signedIn((request, resident) -> setProfile(service, request, resident)));
        service.handle("SendEmailToContact", signedIn((request, resident) -> sendEmail(service, request, resident)));
    }

    // region SetProfile

    /** ProfileSetWs: its parser reads only Error / ErrorCode, and skips an answer that says "success" */
    private static String setProfile(final ResidentWebService service, final ResidentWebService.Request request,
                                     final Element resident) {
        Element profile = child(resident, "Profile");
        if (profile == null) {
            return error(NO_PROFILE, ERROR_INVALID_PARAMETER);
        }
        if (!Boolean.parseBoolean(text(profile, "IsProfileEditAllowed"))) {
            return error(EDIT_NOT_ALLOWED, ERROR_VALIDATION);
        }
        String email = request.get("Email").trim();
        if (!EMAIL.matcher(email).matches()) {
            return error(INVALID_EMAIL, ERROR_VALIDATION);
        }
        Element owner = find(service.data(), "Account", "Username", email);
        if (owner != null && owner != request.account) {
            return error(EMAIL_IN_USE, ERROR_VALIDATION);
        }
        for (int vehicle = 1; vehicle <= 4; vehicle++) {
            int year;
            try {
                year = Integer.parseInt(request.get("AutoYear" + vehicle).isEmpty() ? "0" : request.get("AutoYear" + vehicle));
            } catch (NumberFormatException e) {
                return error(String.format(INVALID_PARAMETER, "AutoYear" + vehicle), ERROR_INVALID_PARAMETER);
            }
            if (year != 0 && (year < 1900 || year > 2100)) {
                return error(INVALID_YEAR, ERROR_VALIDATION);
            }
        }
        String[][] choices = {{"PreferredMoC", "0", "1", "2", "3"}, {"WallDigestEmailType", "0", "1", "2"},
                {"UtilityTenant_Selected_StatementType", "10", "20", "30"}};
        for (String[] choice : choices) {
            String value = request.fields.get(choice[0]);
            if (value != null && !Arrays.asList(choice).subList(1, choice.length).contains(value)) {
                return error(String.format(INVALID_PARAMETER, choice[0]), ERROR_INVALID_PARAMETER);
            }
        }

        for (String field : TEXT_FIELDS) {
            if (request.fields.containsKey(field)) {
                put(profile, field, request.get(field).trim());
            }
        }
        for (String[] flag : FLAGS) {
            if (request.fields.containsKey(flag[0])) {
                put(profile, flag[1], "1".equals(request.get(flag[0])) ? flag[2] : flag[3]);
            }
        }
        for (int vehicle = 1; vehicle <= 4; vehicle++) {
            for (String field : VEHICLE_FIELDS) {
                if (request.fields.containsKey(field + vehicle)) {
                    put(profile, field + vehicle, request.get(field + vehicle).trim());
                }
            }
        }
        for (String field : new String[] {"PreferredMoC", "WallDigestEmailType"}) {
            if (request.fields.containsKey(field)) {
                put(profile, field, request.get(field));
            }
        }
        if (request.fields.containsKey("UtilityTenant_Selected_StatementType")
                && Boolean.parseBoolean(text(profile, "IsUBProperty"))) {
            put(profile, "UtilityTenant_StatementType", request.get("UtilityTenant_Selected_StatementType"));
            put(profile, "HasChangedUBStatementType", "true");
        }
        // the e-mail address is the account's user name: the resident signs in with the new one from now on
        request.account.setAttribute("Username", email);
        return "<Response>" + element("Result", "success") + "</Response>";
    }

    // endregion

    // region SendEmailToContact

    /** ResidentContactUsEmailSendWs: its parser reads only Error / ErrorCode; the e-mail goes to the offices' inbox */
    private static String sendEmail(final ResidentWebService service, final ResidentWebService.Request request,
                                    final Element resident) {
        Element contact = null;
        Element contacts = child(resident, "Contacts");
        for (Element candidate : contacts == null ? new ArrayList<Element>() : elements(contacts, "Contact")) {
            if (text(candidate, "Name").equalsIgnoreCase(request.get("ContactName").trim())
                    && text(candidate, "Email").equalsIgnoreCase(request.get("ContactEmail").trim())) {
                contact = candidate;
            }
        }
        if (contact == null) {
            return error(INVALID_CONTACT, ERROR_INVALID_PARAMETER);
        }
        if (request.get("EmailSubject").trim().isEmpty()) {
            return error(MISSING_SUBJECT, ERROR_VALIDATION);
        }
        if (request.get("EmailBody").trim().isEmpty()) {
            return error(MISSING_MESSAGE, ERROR_VALIDATION);
        }
        Element inbox = child(service.data(), "OfficeInbox");
        if (inbox == null) {
            inbox = service.data().getOwnerDocument().createElement("OfficeInbox");
            service.data().appendChild(inbox);
        }
        Element email = service.data().getOwnerDocument().createElement("Email");
        put(email, "From", request.account.getAttribute("Username"));
        put(email, "ToName", text(contact, "Name"));
        put(email, "ToEmail", text(contact, "Email"));
        put(email, "Subject", request.get("EmailSubject").trim());
        put(email, "Body", request.get("EmailBody").trim());
        inbox.appendChild(email);
        return "<Response>" + element("Success", "true") + "</Response>";
    }

    // endregion
}
