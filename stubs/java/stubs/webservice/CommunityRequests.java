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

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The community requests of the stand-in resident web service: the announcements of the signed-in resident
 * (GetPropertyAnnouncements), the events of the resident's property (GetPropertyEvents), and the events the resident
 * is invited to, with the answers (GetRSVPEvents, SaveRSVPEvent). Each answers with the elements the app's parser for
 * it reads (webservices/PropertyAnnouncementsGetWs, PropertyEventsGetWs, PropertyRSVPGetWs, PropertyRSVPSaveWs), from
 * the data file (stubs/resident-data.xml): Announcements and RSVPEvents in the resident's Resident element, and the
 * PropertyEvents of the resident's property (by the name of the property of the profile signed in with) at the root.
 */
public final class CommunityRequests {

    static final String INVITATION_NOT_FOUND = "This invitation is no longer available.";
    static final String INVALID_GUESTS = "Please choose the number of guests.";
    static final String TOO_MANY_GUESTS = "The number of guests is more than this event allows.";

    /** The elements of an announcement, as PropertyAnnouncementsGetWs reads them */
    private static final String[] ANNOUNCEMENT_FIELDS = {"AnnouncementId", "MessageId", "Title", "Description",
            "DisableOptOut", "AnnouncementType", "EventType", "RSVPInviteId"};
    /** The elements of an event, as PropertyEventsGetWs reads them */
    private static final String[] EVENT_FIELDS = {"Description", "EventDate", "StartTime", "EndTime"};
    /** The elements of an invitation, as PropertyRSVPGetWs reads them */
    private static final String[] RSVP_FIELDS = {"InvitationId", "EventId", "Name", "Description", "Location",
            "StartDate", "EndDate", "HasRSVP", "MaxGuests", "NumOfGuests"};

    private CommunityRequests() {
    }

    public static void register(final ResidentWebService service) {
        registerAnnouncements(service);
        registerEvents(service);
        registerRSVPs(service);
    }

    // region Announcements

    private static void registerAnnouncements(final ResidentWebService service) {
        // IsForPopUps 1: the pop-ups only (PopUp="true"), less those the resident hid (Hidden="true"); 0: them all
        service.handle("GetPropertyAnnouncements", signedIn((request, resident) -> {
            boolean forPopUps = "1".equals(request.get("IsForPopUps"));
            StringBuilder answer = new StringBuilder("<Announcements>");
            for (Element announcement : list(resident, "Announcements", "Announcement")) {
                if (forPopUps && (!"true".equalsIgnoreCase(announcement.getAttribute("PopUp"))
                        || "true".equalsIgnoreCase(announcement.getAttribute("Hidden")))) {
                    continue;
                }
                answer.append("<Announcement>");
                for (String field : ANNOUNCEMENT_FIELDS) {
                    String value = text(announcement, field);
                    if (field.equals("Description")) {
                        value = withImageUrls(service, value);
                    }
                    // the parser reads the ids and types as numbers: an empty one is left out
                    if (!value.isEmpty() || field.equals("Title") || field.equals("Description")) {
                        answer.append(element(field, value));
                    }
                }
                answer.append("</Announcement>");
            }
            return answer.append("</Announcements>").toString();
        }));
    }

    /** The images of an announcement's HTML as addresses on the stand-in (it serves an image at any /images/ path) */
    private static String withImageUrls(final ResidentWebService service, final String html) {
        String url = service.url();
        String root = url.substring(0, url.indexOf("/mobileresidentws.aspx"));
        return html.replaceAll("(<img[^>]+src\\s*=\\s*['\"])(/images/)", "$1" + root + "$2");
    }

    // endregion

    // region Events

    private static void registerEvents(final ResidentWebService service) {
        // The events of the property of the profile signed in with
        service.handle("GetPropertyEvents", signedIn((request, resident) -> {
            Element profile = null;
            for (Element candidate : elements(request.account, "ResProfileForApp")) {
                if (text(candidate, "UserXRefID").equalsIgnoreCase(resident.getAttribute("UserXRefID"))) {
                    profile = candidate;
                }
            }
            Element events = profile == null ? null
                    : find(service.data(), "PropertyEvents", "Property", text(profile, "PropertyName"));
            StringBuilder answer = new StringBuilder("<Events>");
            for (Element event : events == null ? new ArrayList<Element>() : elements(events, "Event")) {
                answer.append("<Event>");
                for (String field : EVENT_FIELDS) {
                    answer.append(element(field, text(event, field)));
                }
                answer.append("</Event>");
            }
            return answer.append("</Events>").toString();
        }));
    }

    // endregion

    // region RSVPs

    private static void registerRSVPs(final ResidentWebService service) {
        // The invitations; the description goes URL-encoded, as the parser decodes it
        service.handle("GetRSVPEvents", signedIn((request, resident) -> {
            StringBuilder answer = new StringBuilder("<Events>");
            for (Element event : list(resident, "RSVPEvents", "Event")) {
                answer.append("<Event>");
                for (String field : RSVP_FIELDS) {
                    String value = text(event, field);
                    if (field.equals("Description")) {
                        value = URLEncoder.encode(value, StandardCharsets.UTF_8);
                    }
                    answer.append(element(field, value));
                }
                answer.append("</Event>");
            }
            return answer.append("</Events>").toString();
        }));
        // The resident's answer: how many come (1 up to the event's MaxGuests); the parser reads only Error / ErrorCode
        service.handle("SaveRSVPEvent", signedIn((request, resident) -> {
            Element invitation = null;
            for (Element event : list(resident, "RSVPEvents", "Event")) {
                if (text(event, "InvitationId").equals(request.get("InvitationId"))
                        && text(event, "EventId").equals(request.get("EventId"))) {
                    invitation = event;
                }
            }
            if (invitation == null) {
                return error(INVITATION_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            int guests;
            try {
                guests = Integer.parseInt(request.get("NumOfGuests"));
            } catch (NumberFormatException e) {
                return error(INVALID_GUESTS, ERROR_VALIDATION);
            }
            if (guests < 1) {
                return error(INVALID_GUESTS, ERROR_VALIDATION);
            }
            if (guests > Integer.parseInt(text(invitation, "MaxGuests"))) {
                return error(TOO_MANY_GUESTS, ERROR_VALIDATION);
            }
            put(invitation, "HasRSVP", "true");
            put(invitation, "NumOfGuests", Integer.toString(guests));
            return "<Response><Success>true</Success></Response>";
        }));
    }

    // endregion

    /** The items of a list element of the resident's record (none when the list is missing) */
    private static List<Element> list(final Element resident, final String listTag, final String itemTag) {
        Element list = child(resident, listTag);
        return list == null ? new ArrayList<>() : elements(list, itemTag);
    }
}
