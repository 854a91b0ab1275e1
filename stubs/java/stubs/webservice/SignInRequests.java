package stubs.webservice;

import static stubs.webservice.ResidentWebService.ERROR_INVALID_PARAMETER;
import static stubs.webservice.ResidentWebService.ERROR_VALIDATION;
import static stubs.webservice.ResidentWebService.child;
import static stubs.webservice.ResidentWebService.children;
import static stubs.webservice.ResidentWebService.element;
import static stubs.webservice.ResidentWebService.elements;
import static stubs.webservice.ResidentWebService.error;
import static stubs.webservice.ResidentWebService.escape;
import static stubs.webservice.ResidentWebService.find;
import static stubs.webservice.ResidentWebService.signedIn;
import static stubs.webservice.ResidentWebService.text;
import static stubs.webservice.ResidentWebService.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The sign-in extras of the stand-in resident web service: sign-in by a code sent to a phone (GetVerificationCode),
 * the residents a student guarantor acts for (GetGuarantorResidents), forgot password (SendForgotPasswordEmail,
 * SaveNewPassword), registration (GetProperties, GetPropertyNames, GetValidationInfo, GetAccountUserName,
 * RegisterUser, GetRegistrationVerificationCode, RegisterWithVerificationCode) and the system maintenance messages
 * (GetSystemMaintenanceMessages). Each answers with the elements the app's parser for it reads, from the data file
 * (stubs/resident-data.xml); the messages of the errors are the service's, as the app's Translator knows them.
 * <p>
 * What the service would send out of band lands where a test can read it: the codes sent to a phone in
 * {@link ResidentWebService#verificationCodes} (by phone number, as posted), the password reset links e-mailed, each
 * with its key, in {@link ResidentWebService#resetKeys} (by e-mail address).
 */
public final class SignInRequests {

    static final String NOT_FOUND = "No account was found with the information provided.";
    static final String INVALID_PHONE = "The phone number you entered is invalid.";
    static final String INVALID_VALIDATION_CODE = "Invalid validation code"; // the text the app looks for
    static final String FORGOT_PASSWORD_SENT = "Please check your email for instructions to reset your password.";
    static final String FORGOT_PASSWORD_ERROR = "We were unable to process your password reset request.";
    static final String PASSWORD_RESET = "Your password has been reset. Please sign in with your new password.";
    static final String INVALID_RESET_KEY = "The password reset key is invalid.";
    static final String INVALID_PASSWORD = "Your password does not meet the requirements.";
    static final String MISSING_INFO = "Please fill in all required fields.";
    static final String INVALID_INFO = "The information you entered is invalid.";
    static final String RECORD_NOT_FOUND = "We could not find a resident record matching the information provided.";
    static final String MULTIPLE_RECORDS = "Multiple resident records match the information provided.";
    static final String ALREADY_REGISTERED = "You have already registered. Please sign in instead.";
    static final String EMAIL_IN_USE = "Registration failed: this email address is already in use by another account.";

    /** The rule of utils/Formatter.isValidPassword: 10 or more characters with a digit, a lower and an upper case
     *  letter and a symbol */
    private static final Pattern VALID_PASSWORD = Pattern.compile(
            "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[`~!@#$%^&*+'\"=._?|:;, \\\\/\\-\\(\\)\\[\\]\\{\\}<>])"
                    + "([a-zA-Z0-9`~!@#$%^&*+'\"=._?|:;, \\\\/\\-\\(\\)\\[\\]\\{\\}<>]){10,}$");

    /** The fields of a Property that the property search answers, as GetProperties' parser reads them */
    private static final String[] PROPERTY_FIELDS = {"Name", "Address", "City", "State", "ZipCode", "Phone",
            "RentMin", "RentMax", "BedMin", "BedMax", "BathMin", "BathMax"};

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The password reset link the service e-mails, but for its key: on the host of the US service (WebServiceUtil),
     *  the country this stand-in answers for */
    static final String RESET_LINK = "https://m.portal-us.example/resetpassword?key=";

    private SignInRequests() {
    }

    public static void register(final ResidentWebService service) {
        registerVerificationCode(service);
        registerGuarantor(service);
        registerForgotPassword(service);
        registerRegistration(service);
        service.handle("GetSystemMaintenanceMessages", request -> {
            Element messages = child(service.data(), "MaintenanceMessages");
            return messages == null ? "<MaintenanceMessages/>" : xml(messages);
        });
    }

    // region Sign-in by a code sent to a phone

    private static void registerVerificationCode(final ResidentWebService service) {
        // LoginVerificationCodeGetWs: its parser reads only Error / ErrorCode; the code goes to the phone
        service.handle("GetVerificationCode", request -> {
            String phone = request.get("PhoneNumber");
            if (phone.isEmpty()) {
                return error(INVALID_PHONE, ERROR_VALIDATION);
            }
            if (find(service.data(), "Account", "Phone", phone) == null) {
                return error(NOT_FOUND, ERROR_VALIDATION);
            }
            service.verificationCodes.put(phone, newCode());
            return "<Response><Success>true</Success></Response>";
        });
    }

    private static String newCode() {
        return String.format(Locale.US, "%06d", RANDOM.nextInt(1_000_000));
    }

    // endregion

    // region Student guarantor

    private static void registerGuarantor(final ResidentWebService service) {
        // GuarantorResidentGetWs: GuarantorResidents holding a GuarantorResident per resident
        service.handle("GetGuarantorResidents", signedIn((request, resident) -> {
            Element residents = child(resident, "GuarantorResidents");
            return residents == null ? "<GuarantorResidents/>" : xml(residents);
        }));
    }

    // endregion

    // region Forgot password

    private static void registerForgotPassword(final ResidentWebService service) {
        // ForgotPasswordSendEmailWs: Success, Message
        service.handle("SendForgotPasswordEmail", request -> {
            Element account = find(service.data(), "Account", "Username", request.get("Email"));
            if (request.get("Email").isEmpty() || account == null) {
                return error(FORGOT_PASSWORD_ERROR, ERROR_VALIDATION);
            }
            // only the last link sent to an address resets its password
            service.resetKeys.put(account.getAttribute("Username"), RESET_LINK + UUID.randomUUID());
            return "<Response>" + element("Success", true) + element("Message", FORGOT_PASSWORD_SENT) + "</Response>";
        });
        // ForgotPasswordSaveNewPasswordWs: Success, Message, UserName
        service.handle("SaveNewPassword", request -> {
            String key = request.get("PasswordResetKey");
            String email = null;
            for (Map.Entry<String, String> entry : service.resetKeys.entrySet()) {
                if (!key.isEmpty() && entry.getValue().equalsIgnoreCase(RESET_LINK + key)) {
                    email = entry.getKey();
                }
            }
            Element account = email == null ? null : find(service.data(), "Account", "Username", email);
            if (account == null) {
                return error(INVALID_RESET_KEY, ERROR_VALIDATION);
            }
            if (!isValidPassword(request.get("NewPassword"))) {
                return error(INVALID_PASSWORD, ERROR_VALIDATION);
            }
            account.setAttribute("Password", request.get("NewPassword"));
            service.resetKeys.remove(email);
            return "<Response>" + element("Success", true) + element("Message", PASSWORD_RESET)
                    + element("UserName", account.getAttribute("Username")) + "</Response>";
        });
    }

    static boolean isValidPassword(final String password) {
        return VALID_PASSWORD.matcher(password).matches();
    }

    // endregion

    // region Registration

    private static void registerRegistration(final ResidentWebService service) {
        // RegistrationPropertySearchWs: a Property per property (the parser starts one on <Property>)
        service.handle("GetProperties", request -> {
            StringBuilder answer = new StringBuilder("<ArrayOfProperty>");
            for (Element property : search(service, request)) {
                answer.append("<Property>").append(element("Id", property.getAttribute("Id")))
                        .append(element("CompanyId", property.getAttribute("CompanyId")));
                for (String field : PROPERTY_FIELDS) {
                    answer.append(element(field, text(property, field)));
                }
                answer.append(element("ImageURL", imageUrl(service, text(property, "ImageURL"))))
                        .append("</Property>");
            }
            return answer.append("</ArrayOfProperty>").toString();
        });
        // RegistrationPropertyNameSearchWs: the Name elements
        service.handle("GetPropertyNames", request -> {
            StringBuilder answer = new StringBuilder("<ArrayOfPropertyName>");
            for (Element property : search(service, request)) {
                answer.append("<PropertyName>").append(element("Name", text(property, "Name"))).append("</PropertyName>");
            }
            return answer.append("</ArrayOfPropertyName>").toString();
        });
        // RegistrationValidationInfoGetWs: the Show... / Validate... flags, SecurityQuestions (^ between them),
        // ShowEmailSignUpOption, EmailSignUpNarrative, CustomNarrative
        service.handle("GetValidationInfo", request -> {
            Element property = property(service, request.get("propertyId"));
            if (property == null) {
                return error(INVALID_INFO, ERROR_INVALID_PARAMETER);
            }
            Element info = child(property, "ValidationInfo");
            return "<ValidationInfo>" + (info == null ? "" : children(info)) + "</ValidationInfo>";
        });
        // RegistrationAccountUserNameGetWs: FirstName (empty when the e-mail has no account), IsAdminUser
        service.handle("GetAccountUserName", request -> {
            if (request.get("Email").trim().isEmpty()) {
                return error(MISSING_INFO, ERROR_INVALID_PARAMETER);
            }
            Element account = find(service.data(), "Account", "Username", request.get("Email").trim());
            String firstName = "";
            if (account != null) {
                List<Element> profiles = elements(account, "ResProfileForApp");
                firstName = profiles.isEmpty() ? account.getAttribute("Username") : text(profiles.get(0), "FirstName");
            }
            return "<AccountUserName>" + element("FirstName", firstName)
                    + element("IsAdminUser", account != null && "true".equalsIgnoreCase(account.getAttribute("IsAdminUser")))
                    + "</AccountUserName>";
        });
        // RegistrationRegisterUserWs: RegistrationError, EmailError, UseRegistrationCode
        service.handle("RegisterUser", request -> {
            Element property = property(service, request.get("PropertyId"));
            if (property == null) {
                return error(INVALID_INFO, ERROR_INVALID_PARAMETER);
            }
            List<Element> matches = new ArrayList<>();
            for (Element record : elements(property, "ResidentRecord")) {
                if (matches(child(property, "ValidationInfo"), record, request)) {
                    matches.add(record);
                }
            }
            if (matches.isEmpty()) {
                return registrationError(RECORD_NOT_FOUND, false);
            }
            if (matches.size() > 1) {
                return registrationError(MULTIPLE_RECORDS, true);
            }
            return register(service, property, matches.get(0), request);
        });
        // RegistrationVerificationCodeGetWs: its parser reads only Error / ErrorCode; the code goes to the phone
        service.handle("GetRegistrationVerificationCode", request -> {
            Element property = property(service, request.get("PropertyId"));
            if (property == null) {
                return error(INVALID_INFO, ERROR_INVALID_PARAMETER);
            }
            String phone = request.get("PhoneNumber");
            if (digits(phone).isEmpty()) {
                return error(INVALID_PHONE, ERROR_VALIDATION);
            }
            Element record = recordByPhone(property, phone);
            if (record == null) {
                return error(RECORD_NOT_FOUND, ERROR_VALIDATION);
            }
            if (!record.getAttribute("Account").isEmpty()) {
                return error(ALREADY_REGISTERED, ERROR_VALIDATION);
            }
            service.verificationCodes.put(phone, newCode());
            return "<Response><Success>true</Success></Response>";
        });
        // RegistrationRegisterUserVerificationCodeWs: RegistrationError, EmailError (and Error "Invalid validation
        // code", which the app shows at the code)
        service.handle("RegisterWithVerificationCode", request -> {
            String phone = request.get("PhoneNumber");
            String code = service.verificationCodes.get(phone);
            if (request.get("VerificationCode").isEmpty() || !request.get("VerificationCode").equals(code)) {
                return error(INVALID_VALIDATION_CODE, ERROR_VALIDATION);
            }
            Element property = property(service, request.get("PropertyId"));
            if (property == null) {
                return error(INVALID_INFO, ERROR_INVALID_PARAMETER);
            }
            Element record = recordByPhone(property, phone);
            if (record == null) {
                return registrationError(RECORD_NOT_FOUND, false);
            }
            return register(service, property, record, request);
        });
    }

    /** The properties whose name, address, city, state or zip code holds the search text (all without one), of the
     *  company the request names, if it names one */
    private static List<Element> search(final ResidentWebService service, final ResidentWebService.Request request) {
        String searchText = request.get("searchText").trim().toLowerCase(Locale.US);
        String companyId = request.get("CompanyId");
        List<Element> found = new ArrayList<>();
        for (Element property : properties(service)) {
            if (!companyId.isEmpty() && !companyId.equals("0") && !property.getAttribute("CompanyId").isEmpty()
                    && !property.getAttribute("CompanyId").equals(companyId)) {
                continue;
            }
            String haystack = String.join(" ", text(property, "Name"), text(property, "Address"),
                    text(property, "City"), text(property, "State"), text(property, "ZipCode")).toLowerCase(Locale.US);
            if (searchText.isEmpty() || haystack.contains(searchText)) {
                found.add(property);
            }
        }
        return found;
    }

    private static List<Element> properties(final ResidentWebService service) {
        Element properties = child(service.data(), "Properties");
        return properties == null ? new ArrayList<>() : elements(properties, "Property");
    }

    private static Element property(final ResidentWebService service, final String id) {
        Element properties = child(service.data(), "Properties");
        return properties == null || id.isEmpty() ? null : find(properties, "Property", "Id", id);
    }

    /** An image address on the stand-in for a path the data names (it serves an image at any /images/ path) */
    private static String imageUrl(final ResidentWebService service, final String path) {
        if (!path.startsWith("/")) {
            return path;
        }
        String url = service.url();
        return url.substring(0, url.indexOf("/mobileresidentws.aspx")) + path;
    }

    /** Whether a resident record has the details the request posts, for each field the property validates */
    private static boolean matches(final Element info, final Element record, final ResidentWebService.Request request) {
        if (info == null) {
            return same(text(record, "FirstName"), request.get("FirstName"))
                    && same(text(record, "LastName"), request.get("LastName"));
        }
        if (flag(info, "ValidateFirstName") && !same(text(record, "FirstName"), request.get("FirstName"))) {
            return false;
        }
        if (flag(info, "ValidateLastName") && !same(text(record, "LastName"), request.get("LastName"))) {
            return false;
        }
        boolean phone = digits(text(record, "Phone")).equals(digits(request.get("PhoneNumber")));
        boolean registrationCode = same(text(record, "RegistrationCode"), request.get("RegistrationCode"));
        if (flag(info, "ValidateEitherRegistrationCodeOrPhoneNumber") && !phone && !registrationCode) {
            return false;
        }
        if (flag(info, "ValidatePhoneNumber") && !phone) {
            return false;
        }
        if (flag(info, "ValidateRegistrationCode") && !registrationCode) {
            return false;
        }
        if (flag(info, "ValidateEmail") && !same(text(record, "Email"), request.get("Email"))) {
            return false;
        }
        if (flag(info, "ValidateApartmentNumber") && !same(text(record, "UnitCode"), request.get("ApartmentCode"))) {
            return false;
        }
        return !flag(info, "ValidateDateOfBirth")
                || sameDate(text(record, "DateOfBirth"), request.get("DateOfBirth"));
    }

    private static Element recordByPhone(final Element property, final String phone) {
        for (Element record : elements(property, "ResidentRecord")) {
            if (!digits(phone).isEmpty() && digits(text(record, "Phone")).equals(digits(phone))) {
                return record;
            }
        }
        return null;
    }

    /**
     * Gives the resident of a record an account: a new Account (user name = the posted Email) holding the record's
     * profile and a Resident record with the property's contacts. An e-mail that already has an account gets the
     * service's error, unless the posted password is that account's (the app's path for a user who has one: it
     * signs in first, RegistrationPasswordFragment): then the profile joins that account.
     */
    private static String register(final ResidentWebService service, final Element property, final Element record,
                                   final ResidentWebService.Request request) {
        if (!record.getAttribute("Account").isEmpty()) {
            return registrationError(ALREADY_REGISTERED, false);
        }
        String email = request.get("Email").trim();
        String password = request.get("Password");
        if (email.isEmpty() || !email.contains("@") || password.isEmpty()) {
            return registrationError(MISSING_INFO, false);
        }
        Element account = find(service.data(), "Account", "Username", email);
        if (account != null && !account.getAttribute("Password").equals(password)) {
            return registrationError(EMAIL_IN_USE, false);
        }
        if (account == null && !isValidPassword(password)) {
            return registrationError(INVALID_PASSWORD, false);
        }
        Element profile = child(record, "ResProfileForApp");
        if (profile == null) {
            return registrationError(RECORD_NOT_FOUND, false);
        }
        if (account == null) {
            account = service.data().getOwnerDocument().createElement("Account");
            account.setAttribute("Username", email);
            account.setAttribute("Password", password);
            account.setAttribute("Phone", digits(text(record, "Phone")));
            if (!request.get("SecurityQuestion").isEmpty()) {
                account.setAttribute("SecurityQuestion", request.get("SecurityQuestion"));
                account.setAttribute("SecurityAnswer", request.get("SecurityAnswer"));
            }
            insertAccount(service, account);
        }
        account.appendChild(profile.cloneNode(true));
        Element resident = service.data().getOwnerDocument().createElement("Resident");
        resident.setAttribute("UserXRefID", text(profile, "UserXRefID"));
        Element contacts = child(property, "Contacts");
        resident.appendChild(contacts != null ? contacts.cloneNode(true)
                : service.data().getOwnerDocument().createElement("Contacts"));
        account.appendChild(resident);
        record.setAttribute("Account", account.getAttribute("Username"));
        return "<RegisterUser>" + element("RegistrationError", "") + element("EmailError", "")
                + element("UseRegistrationCode", false) + "</RegisterUser>";
    }

    /** A new account goes after the last account of the data */
    private static void insertAccount(final ResidentWebService service, final Element account) {
        List<Element> accounts = elements(service.data(), "Account");
        Node after = accounts.isEmpty() ? null : accounts.get(accounts.size() - 1).getNextSibling();
        service.data().insertBefore(account, after);
    }

    /** The registration parsers read RegistrationError (and UseRegistrationCode); WebServiceUtil reads Error and
     *  ErrorCode: the answer holds both, with the same message */
    private static String registrationError(final String message, final boolean useRegistrationCode) {
        return "<Response>" + element("RegistrationError", message)
                + element("UseRegistrationCode", useRegistrationCode)
                + "<Error>" + escape(message) + "</Error><ErrorCode>" + ERROR_VALIDATION + "</ErrorCode></Response>";
    }

    private static boolean flag(final Element info, final String tag) {
        String value = text(info, tag).trim();
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    private static boolean same(final String expected, final String actual) {
        return !expected.trim().isEmpty() && expected.trim().equalsIgnoreCase(actual.trim());
    }

    private static boolean sameDate(final String expected, final String actual) {
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy", Locale.US);
        format.setLenient(false);
        try {
            Date a = format.parse(expected.trim());
            Date b = format.parse(actual.trim());
            return a.equals(b);
        } catch (ParseException e) {
            return same(expected, actual);
        }
    }

    private static String digits(final String text) {
        return text.replaceAll("[^0-9]", "");
    }

    // endregion
}
