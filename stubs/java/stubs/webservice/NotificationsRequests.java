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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Custom pages, information, the home-screen widget and push notifications of the stand-in resident web service:
 * GetCustomPages, SendFeedback, SavePropertyReview, GetWidgetInfo, SetPushNotificationToken,
 * GetPushNotificationSettings, SetPushNotificationSettings and GetPushNotificationHistory. Each answers with the
 * elements the app's parser for it reads, from the signed-in resident's data (stubs/resident-data.xml).
 * <p>
 * {@link #push} is the service sending a notification to the resident: it lands in the history, and it goes out to
 * the devices whose tokens the resident's app registered when the resident subscribes to its category; what it
 * returns is the message that the messaging host hands to the app's service.
 */
public final class NotificationsRequests {

    static final String MISSING_FEEDBACK = "Please enter your feedback.";
    static final String MISSING_REVIEW = "Please enter a title and a message for your review.";
    static final String INVALID_REVIEW_CATEGORY = "The review category is invalid.";
    static final String REVIEW_ALREADY_SUBMITTED = "You have already submitted a review.";
    static final String MISSING_TOKEN = "The push notification token is missing.";
    static final String INVALID_SETTING = "The notification setting is invalid.";

    /** The subscriptions the settings calls read and write, as the fields and elements are named */
    private static final String[] SUBSCRIPTIONS = {"bSubscribeToAnnouncements", "bSubscribeToEvents",
            "bSubscribeToBulletinBoard"};

    private NotificationsRequests() {
    }

    public static void register(final ResidentWebService service) {
        service.handle("GetCustomPages", signedIn((request, resident) -> customPages(resident)));
        service.handle("SendFeedback", signedIn((request, resident) -> sendFeedback(request, resident)));
        service.handle("SavePropertyReview", signedIn((request, resident) -> saveReview(request, resident)));
        service.handle("GetWidgetInfo", signedIn((request, resident) -> widgetInfo(service, request, resident)));
        service.handle("SetPushNotificationToken", signedIn((request, resident) -> {
            String token = request.get("pushNotificationToken").trim();
            if (token.isEmpty()) {
                return error(MISSING_TOKEN, ERROR_VALIDATION);
            }
            Element tokens = section(resident, "PushNotificationTokens");
            if (find(tokens, "Token", "Value", token) == null) {
                Element element = resident.getOwnerDocument().createElement("Token");
                element.setAttribute("Value", token);
                tokens.appendChild(element);
            }
            return "<Response>" + element("Success", true) + "</Response>";
        }));
        service.handle("GetPushNotificationSettings", signedIn((request, resident) -> {
            StringBuilder answer = new StringBuilder("<PushNotificationSettings>");
            for (String subscription : SUBSCRIPTIONS) {
                answer.append(element(subscription, isSubscribed(resident, subscription)));
            }
            return answer.append("</PushNotificationSettings>").toString();
        }));
        service.handle("SetPushNotificationSettings", signedIn((request, resident) -> {
            for (String subscription : SUBSCRIPTIONS) {
                if (!Arrays.asList("0", "1").contains(request.get(subscription))) {
                    return error(INVALID_SETTING, request.get(subscription).isEmpty()
                            ? ERROR_VALIDATION : ERROR_INVALID_PARAMETER);
                }
            }
            Element settings = section(resident, "PushNotificationSettings");
            for (String subscription : SUBSCRIPTIONS) {
                put(settings, subscription, String.valueOf(request.get(subscription).equals("1")));
            }
            return "<Response>" + element("Success", true) + "</Response>";
        }));
        service.handle("GetPushNotificationHistory", signedIn((request, resident) -> {
            StringBuilder answer = new StringBuilder("<Notifications>");
            for (Element notification : elements(section(resident, "Notifications"), "Notification")) {
                answer.append("<Notification>").append(element("Message", encode(text(notification, "Message"))))
                        .append(element("Date", text(notification, "Date"))).append("</Notification>");
            }
            return answer.append("</Notifications>").toString();
        }));
    }

    // region Custom pages

    /** CustomPagesWs: a CustomPage per page, with Caption, Data and Url URL-encoded, IsDeepLink 1 or 0, and hmy */
    private static String customPages(final Element resident) {
        StringBuilder answer = new StringBuilder("<CustomPages>");
        for (Element page : elements(section(resident, "CustomPages"), "CustomPage")) {
            answer.append("<CustomPage>").append(element("hmy", page.getAttribute("Hmy")))
                    .append(element("Caption", text(page, "Caption")))
                    .append(element("Data", encode(text(page, "Data"))))
                    .append(element("Url", encode(text(page, "Url"))))
                    .append(element("IsDeepLink", Boolean.parseBoolean(page.getAttribute("DeepLink")) ? 1 : 0))
                    .append("</CustomPage>");
        }
        return answer.append("</CustomPages>").toString();
    }

    // endregion

    // region Feedback and property review

    /** FeedbackSendWs: the message is kept with the resident's feedback */
    private static String sendFeedback(final ResidentWebService.Request request, final Element resident) {
        String message = request.get("FeedbackMessage").trim();
        if (message.isEmpty()) {
            return error(MISSING_FEEDBACK, ERROR_VALIDATION);
        }
        Element feedback = resident.getOwnerDocument().createElement("Message");
        feedback.setAttribute("Date", utcNow());
        feedback.setTextContent(message);
        section(resident, "Feedback").appendChild(feedback);
        return "<Response>" + element("Success", true) + "</Response>";
    }

    /** PropertyReviewSaveWs: a title, a message and a rating of 1 to 5 for each category named, of the categories of
     *  the resident's profile; one review per resident, after which the profile says it was submitted */
    private static String saveReview(final ResidentWebService.Request request, final Element resident) {
        Element profile = profile(request.account, resident);
        if (request.get("ReviewTitle").trim().isEmpty() || request.get("ReviewMessage").trim().isEmpty()) {
            return error(MISSING_REVIEW, ERROR_VALIDATION);
        }
        if (Boolean.parseBoolean(text(profile, "HasSubmittedPropertyReview"))) {
            return error(REVIEW_ALREADY_SUBMITTED, ERROR_VALIDATION);
        }
        List<String> categories = Arrays.asList(text(profile, "PropertyReviewCategories").split("\\^"));
        Map<String, Integer> ratings = new LinkedHashMap<>();
        try {
            int count = Integer.parseInt(request.get("ReviewCategoryCount"));
            for (int i = 1; i <= count; i++) {
                String category = request.get("ReviewCategoryName" + i);
                int rating = Integer.parseInt(request.get("ReviewRating" + i));
                if (!categories.contains(category) || rating < 1 || rating > 5) {
                    return error(INVALID_REVIEW_CATEGORY, ERROR_INVALID_PARAMETER);
                }
                ratings.put(category, rating);
            }
        } catch (NumberFormatException e) {
            return error(INVALID_REVIEW_CATEGORY, ERROR_INVALID_PARAMETER);
        }
        if (ratings.isEmpty()) {
            return error(INVALID_REVIEW_CATEGORY, ERROR_INVALID_PARAMETER);
        }
        Element review = resident.getOwnerDocument().createElement("PropertyReview");
        for (String field : new String[]{"Title", "Name", "Email", "Message"}) {
            put(review, field, request.get("Review" + field).trim());
        }
        for (Map.Entry<String, Integer> rating : ratings.entrySet()) {
            Element element = resident.getOwnerDocument().createElement("Rating");
            element.setAttribute("Category", rating.getKey());
            element.setTextContent(String.valueOf(rating.getValue()));
            review.appendChild(element);
        }
        section(resident, "PropertyReviews").appendChild(review);
        put(profile, "HasSubmittedPropertyReview", "true");
        return "<Response>" + element("Success", true) + "</Response>";
    }

    // endregion

    // region Widget

    /** WidgetInfoGetWs: AccountBalance, HidePaymentSection and CurrencyCode of the profile, the Announcement
     *  (AnnouncementTitle, AnnouncementDescription) and the next Event (EventDescription, EventDate M/d/y) */
    private static String widgetInfo(final ResidentWebService service, final ResidentWebService.Request request,
                                     final Element resident) {
        Element profile = profile(request.account, resident);
        StringBuilder answer = new StringBuilder("<WidgetInfo>")
                .append(element("AccountBalance", text(resident, "Balance").isEmpty() ? "0" : text(resident, "Balance")))
                .append(element("HidePaymentSection", Boolean.parseBoolean(text(profile, "HidePaymentSection"))))
                .append(element("CurrencyCode", text(profile, "CurrencyCode")));
        Element announcements = child(resident, "Announcements");
        for (Element announcement : announcements == null ? List.<Element>of() : elements(announcements, "Announcement")) {
            if (!Boolean.parseBoolean(announcement.getAttribute("Hidden"))) {
                answer.append("<Announcement>").append(element("AnnouncementTitle", text(announcement, "Title")))
                        .append(element("AnnouncementDescription", text(announcement, "Description")))
                        .append("</Announcement>");
                break;
            }
        }
        Element next = nextEvent(find(service.data(), "PropertyEvents", "Property", text(profile, "PropertyName")));
        if (next != null) {
            answer.append("<Event>").append(element("EventDescription", text(next, "Description")))
                    .append(element("EventDate", text(next, "EventDate"))).append("</Event>");
        }
        return answer.append("</WidgetInfo>").toString();
    }

    /** The first event from today on */
    private static Element nextEvent(final Element events) {
        if (events == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy", Locale.US);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Element next = null;
        Date nextDate = null;
        for (Element event : elements(events, "Event")) {
            try {
                Date date = format.parse(text(event, "EventDate"));
                if (!date.before(today.getTime()) && (nextDate == null || date.before(nextDate))) {
                    next = event;
                    nextDate = date;
                }
            } catch (ParseException e) {
                // not an event the widget can show
            }
        }
        return next;
    }

    // endregion

    // region Sending a push notification

    /**
     * The service notifies the resident: the message goes to the history, and when the resident subscribes to its
     * category (announcement, event, bulletinboard; any other is always sent) and a device registered a token, it
     * is sent out.
     *
     * @return the data of the message as the messaging host delivers it (the notification's gcm.n.* keys, the
     * category and the resident's pmuserexresxrefid), or null when nothing is sent
     */
    public static Map<String, String> push(final ResidentWebService service, final String userXRefId,
                                                         final String category, final String title, final String body) {
        synchronized (service) {
            Element resident = null;
            for (Element account : elements(service.data(), "Account")) {
                resident = resident == null ? find(account, "Resident", "UserXRefID", userXRefId) : resident;
            }
            if (resident == null) {
                throw new IllegalArgumentException("No resident " + userXRefId);
            }
            Element notification = resident.getOwnerDocument().createElement("Notification");
            notification.setAttribute("Category", category);
            put(notification, "Message", body);
            put(notification, "Date", utcNow());
            section(resident, "Notifications").appendChild(notification);

            String subscription = category.equals("announcement") ? "bSubscribeToAnnouncements"
                    : category.equals("event") ? "bSubscribeToEvents"
                    : category.equals("bulletinboard") ? "bSubscribeToBulletinBoard" : null;
            boolean subscribed = subscription == null
                    || isSubscribed(resident, subscription);
            if (!subscribed || elements(section(resident, "PushNotificationTokens"), "Token").isEmpty()) {
                return null;
            }
            Map<String, String> message = new LinkedHashMap<>();
            message.put("gcm.n.e", "1");
            message.put("gcm.n.title", title);
            message.put("gcm.n.body", body);
            message.put("category", category);
            message.put("pmuserexresxrefid", userXRefId);
            return message;
        }
    }

    // endregion

    /** Whether the resident subscribes to the notifications: a subscription not set yet is on */
    private static boolean isSubscribed(final Element resident, final String subscription) {
        String value = text(section(resident, "PushNotificationSettings"), subscription);
        return value.isEmpty() || Boolean.parseBoolean(value);
    }

    /** The resident's element with the tag, added empty when the resident has none yet */
    private static Element section(final Element resident, final String tag) {
        Element section = child(resident, tag);
        if (section == null) {
            section = resident.getOwnerDocument().createElement(tag);
            resident.appendChild(section);
        }
        return section;
    }

    /** The ResProfileForApp of the account for the resident's record */
    private static Element profile(final Element account, final Element resident) {
        for (Element profile : elements(account, "ResProfileForApp")) {
            if (text(profile, "UserXRefID").equalsIgnoreCase(resident.getAttribute("UserXRefID"))) {
                return profile;
            }
        }
        return elements(account, "ResProfileForApp").get(0);
    }

    private static String utcNow() {
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy H:mm:ss a", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String encode(final String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
