package stubs.webservice;

import static stubs.webservice.PaymentRequests.encode;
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
import org.w3c.dom.Node;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The home screen's calls of the stand-in resident web service: the menu of the resident's property (GetMenuSet),
 * hiding announcements (HidePropertyAnnouncement), the bulletin board (GetBulletinBoard, SaveBulletinBoardPost,
 * SaveBulletinBoardComment), maintenance and leasing office requests (GetWOLookUpList, CreateWorkOrder,
 * CreateLeasingOfficeRequest, GetWorkOrders, GetWorkOrdersOpen, GetLeasingOfficeRequests, GetWOImages,
 * GetWOVoiceCount, GetWOVoiceById, UploadWOSignature, GetWorkOrderForRating, UpdateWORating) and move-in / move-out
 * inspections (GetInspectionFormInfo, GetPendingInspections, GetPastInspections, GetInspectionAttachment,
 * UploadInspectionAttachment, SubmitInspection). Each answers with the elements the app's parser for it reads
 * (webservices/MenuSetGetWs, PropertyAnnouncementHideWs, BulletinBoard*Ws, Request*Ws, Inspection*Ws), from the data
 * file (stubs/resident-data.xml): WorkOrders and Inspections in the resident's Resident element, and the MenuSet,
 * BulletinBoard and RequestLookups of the resident's property (by the name of the property of the profile signed in
 * with) at the root. What the resident saves changes that data.
 */
public final class HomeRequests {

    static final String ANNOUNCEMENT_NOT_FOUND = "This announcement is no longer available.";
    static final String MISSING_POST = "Please enter a message for your post.";
    static final String MISSING_COMMENT = "Please enter a comment.";
    static final String POST_NOT_FOUND = "This post is no longer available.";
    static final String INVALID_CATEGORY = "The category is invalid.";
    static final String INVALID_PHOTO = "The photo could not be read.";
    static final String TOO_MANY_PHOTOS = "A post can have up to 10 photos.";
    static final String MISSING_DESCRIPTION = "Please enter a description of the request.";
    static final String MISSING_CATEGORY = "Please choose a category.";
    static final String INVALID_REQUEST = "The request's information is invalid.";
    static final String MISSING_FIELD = "Please fill in all required fields.";
    static final String REQUEST_NOT_FOUND = "This request is no longer available.";
    static final String MISSING_SIGNATURE = "Please sign before you submit.";
    static final String NOT_COMPLETED = "This work order is not completed yet.";
    static final String ALREADY_SIGNED = "This work order is already signed.";
    static final String INVALID_RATING = "The rating is invalid.";
    static final String ALREADY_RATED = "You have already rated this work order.";
    static final String FORM_NOT_FOUND = "This inspection form is no longer available.";
    static final String ATTACHMENT_NOT_FOUND = "This attachment is no longer available.";
    static final String MISSING_ANSWER = "Please answer every required item of the inspection.";
    static final String MISSING_NOTE = "Please add a note to each item that did not pass.";
    static final String INVALID_ANSWER = "An answer of the inspection is invalid.";

    private static final String COMPLETED = "Work Completed";
    private static final List<String> CLOSED = Arrays.asList(COMPLETED, "Canceled", "Cancelled");

    /** The elements of a request, as RequestHistoryWs reads them */
    private static final String[] REQUEST_FIELDS = {"WOId", "DtReq", "Status", "VoyagerStatus", "Priority",
            "Category", "SubCat", "AccessNotes", "FullDesc", "ProblemDesc", "TechNotes", "OkToEnter", "TenantRating",
            "VendorName", "DtCompleted", "TenantName", "PropertyName", "UnitCode", "SignerName", "SignDate",
            "CallerName"};
    /** The elements of a work order to rate, as RequestRatingGetWs reads them */
    private static final String[] RATING_FIELDS = {"WOId", "DtReq", "Status", "Priority", "Category", "SubCat",
            "AccessNotes", "FullDesc", "ProblemDesc", "TechNotes", "OkToEnter", "TenantRating", "VendorName",
            "DtCompleted"};
    /** The elements of a bulletin board post and comment, as BulletinBoardGetWs reads them */
    private static final String[] POST_FIELDS = {"PostId", "PostStatus", "PostMessage", "PosterPmUserExId",
            "PosterFirstName", "PosterLastName", "PostCreatedDate", "PostCategoryId", "PostCategoryName"};
    private static final String[] COMMENT_FIELDS = {"CommentStatus", "CommentMessage", "CommenterPmUserExId",
            "CommenterFirstName", "CommenterLastName", "CommentCreatedDate"};
    /** Bulletin board statuses */
    private static final String APPROVED = "1";
    private static final String DELETED = "2";
    private static final String PENDING = "3";
    /** The attachment object types of UploadInspectionAttachment: move-in image / signature, move-out image /
     *  signature */
    private static final List<String> SIGNATURE_TYPES = Arrays.asList("1338", "1340");
    private static final List<String> IMAGE_TYPES = Arrays.asList("1337", "1339");

    private HomeRequests() {
    }

    public static void register(final ResidentWebService service) {
        service.handle("GetMenuSet", signedIn((request, resident) -> menuSet(service, request, resident)));
        service.handle("HidePropertyAnnouncement", signedIn(HomeRequests::hideAnnouncements));
        registerBulletinBoard(service);
        registerRequests(service);
        registerInspections(service);
    }

    // region Menu

    /** MenuSetGetWs: bUseDefaultMenuSet (1 when the property has no menu of its own), then a MenuSection per group
     *  whose first MenuItem is the group's header (the parser takes the first item with an Hmy as the header); each
     *  item's Hmy, Caption, Key, iOrder, iType, hParent, hThemeMenuItem (the custom page), IsTile and Icon */
    private static String menuSet(final ResidentWebService service, final ResidentWebService.Request request,
                                  final Element resident) {
        Element menu = ofProperty(service, request, resident, "MenuSet");
        StringBuilder answer = new StringBuilder("<MenuSet>").append(element("bUseDefaultMenuSet", menu == null ? 1 : 0));
        for (Element section : menu == null ? new ArrayList<Element>() : elements(menu, "MenuSection")) {
            List<Element> items = elements(section, "MenuItem");
            if (items.isEmpty()) {
                continue;
            }
            String header = items.get(0).getAttribute("Hmy");
            answer.append("<MenuSection>");
            for (Element item : items) {
                answer.append("<MenuItem>").append(element("Hmy", item.getAttribute("Hmy")))
                        .append(element("Caption", item.getAttribute("Caption")))
                        .append(element("Key", item.getAttribute("Key")))
                        .append(element("iOrder", number(item.getAttribute("Order"))))
                        .append(element("iType", number(item.getAttribute("Type"))))
                        .append(element("hParent", item == items.get(0) ? "0" : header))
                        .append(element("hThemeMenuItem", number(item.getAttribute("Page"))))
                        .append(element("IsTile", "1".equals(item.getAttribute("Tile")) ? 1 : 0))
                        .append(element("Icon", item.getAttribute("Icon")))
                        .append("</MenuItem>");
            }
            answer.append("</MenuSection>");
        }
        return answer.append("</MenuSet>").toString();
    }

    // endregion

    // region Announcements

    /** PropertyAnnouncementHideWs: the announcements read in the pop-up (AnnouncementIds and MessageIds, ^ between
     *  them, and AnnouncementId / MessageId when not 0) stop coming back as pop-ups; its parser reads only Error */
    private static String hideAnnouncements(final ResidentWebService.Request request, final Element resident) {
        List<String> ids = split(request.get("AnnouncementIds"), "\\^");
        List<String> messageIds = split(request.get("MessageIds"), "\\^");
        if (!request.get("AnnouncementId").isEmpty() && !request.get("AnnouncementId").equals("0")) {
            ids.add(request.get("AnnouncementId"));
            messageIds.add(request.get("MessageId"));
        }
        Element list = child(resident, "Announcements");
        List<Element> hide = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            Element found = null;
            for (Element announcement : list == null ? new ArrayList<Element>() : elements(list, "Announcement")) {
                if (text(announcement, "AnnouncementId").equals(ids.get(i)) && (i >= messageIds.size()
                        || text(announcement, "MessageId").equals(messageIds.get(i)))) {
                    found = announcement;
                }
            }
            if (found == null) {
                return error(ANNOUNCEMENT_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            hide.add(found);
        }
        for (Element announcement : hide) {
            announcement.setAttribute("Hidden", "true");
        }
        return success();
    }

    // endregion

    // region Bulletin board

    private static void registerBulletinBoard(final ResidentWebService service) {
        // BulletinBoardGetWs: Categories (CategoryId, CategoryName), then a Post per post with its Images (ImageCaption,
        // ImageData: an address) and Comments; posts and comments waiting for approval only to their writer
        service.handle("GetBulletinBoard", signedIn((request, resident) -> {
            Element board = ofProperty(service, request, resident, "BulletinBoard");
            String me = text(profile(request, resident), "PmUserExId");
            StringBuilder answer = new StringBuilder("<BulletinBoard>");
            if (board == null) {
                return answer.append("</BulletinBoard>").toString();
            }
            answer.append("<Categories>");
            for (Element category : list(board, "Categories", "Category")) {
                answer.append("<Category>").append(element("CategoryId", category.getAttribute("Id")))
                        .append(element("CategoryName", category.getTextContent())).append("</Category>");
            }
            answer.append("</Categories><Posts>");
            for (Element post : elements(board, "Post")) {
                if (PENDING.equals(text(post, "PostStatus")) && !me.equals(text(post, "PosterPmUserExId"))) {
                    continue;
                }
                answer.append("<Post>");
                for (String field : POST_FIELDS) {
                    answer.append(element(field, text(post, field)));
                }
                answer.append("<Images>");
                for (Element image : list(post, "Images", "Image")) {
                    answer.append("<Image>").append(element("ImageCaption", text(image, "ImageCaption")))
                            .append(element("ImageData", imageUrl(service, post, image))).append("</Image>");
                }
                answer.append("</Images><Comments>");
                for (Element comment : list(post, "Comments", "Comment")) {
                    if (PENDING.equals(text(comment, "CommentStatus"))
                            && !me.equals(text(comment, "CommenterPmUserExId"))) {
                        continue;
                    }
                    answer.append("<Comment>");
                    for (String field : COMMENT_FIELDS) {
                        answer.append(element(field, text(comment, field)));
                    }
                    answer.append("</Comment>");
                }
                answer.append("</Comments></Post>");
            }
            return answer.append("</Posts></BulletinBoard>").toString();
        }));
        // BulletinBoardPostSetWs: PostId 0 for a new post (with PostImageCount photos: PostImageFileName<n>,
        // PostImageFileData<n> base64, n from 1), or the id of the resident's own post to change its message and
        // category; PostMessage, PostCategoryId (optional)
        service.handle("SaveBulletinBoardPost", signedIn((request, resident) -> {
            Element board = ofProperty(service, request, resident, "BulletinBoard");
            Element profile = profile(request, resident);
            String message = request.get("PostMessage").trim();
            if (board == null) {
                return error(POST_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            if (message.isEmpty()) {
                return error(MISSING_POST, ERROR_VALIDATION);
            }
            String categoryId = request.get("PostCategoryId");
            Element category = categoryId.isEmpty() ? null : find(section(board, "Categories"), "Category", "Id", categoryId);
            if (!categoryId.isEmpty() && category == null) {
                return error(INVALID_CATEGORY, ERROR_INVALID_PARAMETER);
            }
            long postId = parseLong(request.get("PostId"), -1);
            if (postId > 0) {
                Element post = post(board, postId);
                if (post == null || DELETED.equals(text(post, "PostStatus"))
                        || !text(post, "PosterPmUserExId").equals(text(profile, "PmUserExId"))) {
                    return error(POST_NOT_FOUND, ERROR_INVALID_PARAMETER);
                }
                put(post, "PostMessage", message);
                put(post, "PostCategoryId", categoryId);
                put(post, "PostCategoryName", category == null ? "" : category.getTextContent());
                return success();
            }
            if (postId < 0) {
                return error(POST_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            int count = (int) parseLong(request.get("PostImageCount").isEmpty() ? "0" : request.get("PostImageCount"), -1);
            if (count < 0) {
                return error(INVALID_PHOTO, ERROR_INVALID_PARAMETER);
            }
            if (count > 10) {
                return error(TOO_MANY_PHOTOS, ERROR_VALIDATION);
            }
            Map<String, String> photos = new LinkedHashMap<>();
            for (int i = 1; i <= count; i++) {
                String data = request.get("PostImageFileData" + i);
                if (!isBase64(data)) {
                    return error(INVALID_PHOTO, ERROR_VALIDATION);
                }
                String name = request.get("PostImageFileName" + i).isEmpty()
                        ? "photo" + i + request.get("PostImageFileExtension" + i) : request.get("PostImageFileName" + i);
                photos.put(name, data);
            }
            long newId = 0;
            for (Element post : elements(board, "Post")) {
                newId = Math.max(newId, parseLong(text(post, "PostId"), 0));
            }
            Element post = create(board, "Post");
            put(post, "PostId", Long.toString(newId + 1));
            put(post, "PostStatus", moderated(board) ? PENDING : APPROVED);
            put(post, "PostMessage", message);
            put(post, "PosterPmUserExId", text(profile, "PmUserExId"));
            put(post, "PosterFirstName", text(profile, "FirstName"));
            put(post, "PosterLastName", text(profile, "LastName"));
            put(post, "PostCreatedDate", now("M/d/yyyy"));
            put(post, "PostCategoryId", categoryId);
            put(post, "PostCategoryName", category == null ? "" : category.getTextContent());
            Element images = create(post, "Images");
            for (Map.Entry<String, String> photo : photos.entrySet()) {
                Element image = create(images, "Image");
                image.setAttribute("FileName", photo.getKey());
                put(image, "ImageCaption", "");
                put(image, "ImageData", photo.getValue());
            }
            create(post, "Comments");
            // the newest post comes first
            Element first = elements(board, "Post").get(0);
            if (first != post) {
                board.insertBefore(post, first);
            }
            return success();
        }));
        // BulletinBoardCommentSetWs: PostId, CommentMessage
        service.handle("SaveBulletinBoardComment", signedIn((request, resident) -> {
            Element board = ofProperty(service, request, resident, "BulletinBoard");
            Element post = board == null ? null : post(board, parseLong(request.get("PostId"), -1));
            if (post == null || DELETED.equals(text(post, "PostStatus"))) {
                return error(POST_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            String message = request.get("CommentMessage").trim();
            if (message.isEmpty()) {
                return error(MISSING_COMMENT, ERROR_VALIDATION);
            }
            Element profile = profile(request, resident);
            Element comment = create(section(post, "Comments"), "Comment");
            put(comment, "CommentStatus", moderated(board) ? PENDING : APPROVED);
            put(comment, "CommentMessage", message);
            put(comment, "CommenterPmUserExId", text(profile, "PmUserExId"));
            put(comment, "CommenterFirstName", text(profile, "FirstName"));
            put(comment, "CommenterLastName", text(profile, "LastName"));
            put(comment, "CommentCreatedDate", now("M/d/yyyy"));
            return success();
        }));
    }

    private static Element post(final Element board, final long postId) {
        for (Element post : elements(board, "Post")) {
            if (text(post, "PostId").equals(Long.toString(postId))) {
                return post;
            }
        }
        return null;
    }

    private static boolean moderated(final Element board) {
        return Boolean.parseBoolean(board.getAttribute("Moderated"));
    }

    /** A post's image as an address on the stand-in (which serves an image at any /images/ path) */
    private static String imageUrl(final ResidentWebService service, final Element post, final Element image) {
        String url = service.url();
        return url.substring(0, url.indexOf("/mobileresidentws.aspx")) + "/images/bulletin/" + text(post, "PostId")
                + "/" + URLEncoder.encode(image.getAttribute("FileName"), StandardCharsets.UTF_8);
    }

    // endregion

    // region Requests

    private static void registerRequests(final ResidentWebService service) {
        // RequestLookupWs: the lists of the work order form, or with LookUpType LeaseOffice of the office request form;
        // the narratives URL-encoded
        service.handle("GetWOLookUpList", signedIn((request, resident) -> {
            String lookUpType = request.get("LookUpType");
            if (!lookUpType.isEmpty() && !lookUpType.equalsIgnoreCase("LeaseOffice")) {
                return error(INVALID_REQUEST, ERROR_INVALID_PARAMETER);
            }
            Element lists = lookups(service, request, resident, !lookUpType.isEmpty());
            StringBuilder answer = new StringBuilder("<LookUpLists>");
            for (Element list : lists == null ? new ArrayList<Element>() : children(lists)) {
                answer.append(list.getTagName().endsWith("CustomNarrative")
                        ? element(list.getTagName(), encode(list.getTextContent())) : xml(list));
            }
            return answer.append("</LookUpLists>").toString();
        }));
        service.handle("GetWorkOrders", signedIn((request, resident) -> requests(resident, "Maintenance", false)));
        service.handle("GetWorkOrdersOpen", signedIn((request, resident) -> requests(resident, "Maintenance", true)));
        service.handle("GetLeasingOfficeRequests",
                signedIn((request, resident) -> requests(resident, "LeasingOffice", false)));
        service.handle("CreateWorkOrder", signedIn((request, resident) -> create(service, request, resident, false)));
        service.handle("CreateLeasingOfficeRequest",
                signedIn((request, resident) -> create(service, request, resident, true)));
        // RequestAttachmentWs: WOImage (base64) and ShowOnPortal per photo; VoiceCount; WOVoice of the WOVoiceId'th note
        service.handle("GetWOImages", signedIn((request, resident) -> {
            Element order = workOrder(resident, request.get("WOId"), null);
            if (order == null) {
                return error(REQUEST_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            StringBuilder answer = new StringBuilder("<WOImages>");
            for (Element image : list(order, "Images", "Image")) {
                answer.append("<Image>").append(element("WOImage", image.getTextContent().trim()))
                        .append(element("ShowOnPortal", Boolean.parseBoolean(image.getAttribute("ShowOnPortal")) ? 1 : 0))
                        .append("</Image>");
            }
            return answer.append("</WOImages>").toString();
        }));
        service.handle("GetWOVoiceCount", signedIn((request, resident) -> {
            Element order = workOrder(resident, request.get("WOId"), null);
            return order == null ? error(REQUEST_NOT_FOUND, ERROR_INVALID_PARAMETER) : "<Response>"
                    + element("VoiceCount", list(order, "Recordings", "Recording").size()) + "</Response>";
        }));
        service.handle("GetWOVoiceById", signedIn((request, resident) -> {
            Element order = workOrder(resident, request.get("WOId"), null);
            List<Element> recordings = order == null ? new ArrayList<>() : list(order, "Recordings", "Recording");
            long index = parseLong(request.get("WOVoiceId"), -1);
            if (index < 0 || index >= recordings.size()) {
                return error(REQUEST_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            return "<Response>" + element("WOVoice", recordings.get((int) index).getTextContent().trim()) + "</Response>";
        }));
        // RequestSignatureSaveWs: WOId, WOSignature (base64) of a completed work order; the parser reads only Error
        service.handle("UploadWOSignature", signedIn((request, resident) -> {
            Element order = workOrder(resident, request.get("WOId"), "Maintenance");
            if (order == null) {
                return error(REQUEST_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            if (!isBase64(request.get("WOSignature"))) {
                return error(MISSING_SIGNATURE, ERROR_VALIDATION);
            }
            if (!COMPLETED.equalsIgnoreCase(text(order, "Status"))) {
                return error(NOT_COMPLETED, ERROR_VALIDATION);
            }
            if (!text(order, "SignerName").isEmpty()) {
                return error(ALREADY_SIGNED, ERROR_VALIDATION);
            }
            Element profile = profile(request, resident);
            put(order, "SignerName", text(profile, "FirstName") + " " + text(profile, "LastName"));
            put(order, "SignDate", now("yyyy-MM-dd'T'HH:mm:ss"));
            put(order, "Signature", request.get("WOSignature"));
            return success();
        }));
        // RequestRatingGetWs: the completed work orders the resident has not rated
        service.handle("GetWorkOrderForRating", signedIn((request, resident) -> {
            StringBuilder answer = new StringBuilder("<WOs>");
            for (Element order : workOrders(resident, "Maintenance")) {
                if (COMPLETED.equalsIgnoreCase(text(order, "Status")) && !text(order, "DtCompleted").isEmpty()
                        && parseLong(text(order, "TenantRating"), 0) <= 0) {
                    answer.append("<WO>");
                    for (String field : RATING_FIELDS) {
                        answer.append(element(field, text(order, field)));
                    }
                    answer.append("</WO>");
                }
            }
            return answer.append("</WOs>").toString();
        }));
        // RequestRatingUpdateWs: WOId, WORating 1 to 5, once per completed work order; the parser reads only Error
        service.handle("UpdateWORating", signedIn((request, resident) -> {
            Element order = workOrder(resident, request.get("WOId"), "Maintenance");
            if (order == null) {
                return error(REQUEST_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            long rating = parseLong(request.get("WORating"), 0);
            if (rating < 1 || rating > 5) {
                return error(INVALID_RATING, ERROR_INVALID_PARAMETER);
            }
            if (!COMPLETED.equalsIgnoreCase(text(order, "Status"))) {
                return error(NOT_COMPLETED, ERROR_VALIDATION);
            }
            if (parseLong(text(order, "TenantRating"), 0) > 0) {
                return error(ALREADY_RATED, ERROR_VALIDATION);
            }
            put(order, "TenantRating", Long.toString(rating));
            return success();
        }));
    }

    /** RequestHistoryWs: the request settings of the property (CustomNarrative URL-encoded), then a WO per request of
     *  the kind, newest first (open ones only: not completed or canceled) */
    private static String requests(final Element resident, final String kind, final boolean openOnly) {
        StringBuilder answer = new StringBuilder("<WOs>");
        Element orders = child(resident, "WorkOrders");
        Element settings = orders == null ? null : child(orders, "RequestSettings");
        for (Element setting : settings == null ? new ArrayList<Element>() : children(settings)) {
            answer.append(setting.getTagName().equals("CustomNarrative")
                    ? element("CustomNarrative", encode(setting.getTextContent())) : xml(setting));
        }
        List<Element> list = workOrders(resident, kind);
        list.sort((a, b) -> Long.compare(parseLong(text(b, "WOId"), 0), parseLong(text(a, "WOId"), 0)));
        for (Element order : list) {
            if (openOnly && CLOSED.stream().anyMatch(status -> status.equalsIgnoreCase(text(order, "Status")))) {
                continue;
            }
            answer.append("<WO>");
            for (String field : REQUEST_FIELDS) {
                answer.append(element(field, text(order, field)));
            }
            answer.append("</WO>");
        }
        return answer.append("</WOs>").toString();
    }

    /** RequestCreateWs: a work order or an office request from the form's fields (CATEGORY and FULLDESC required,
     *  the category, subcategory, priority and extra fields from the property's lists; photos WOImage_<n> and voice
     *  notes WOVoice_<n> base64); answers its Id */
    private static String create(final ResidentWebService service, final ResidentWebService.Request request,
                                 final Element resident, final boolean leasingOffice) {
        Element lists = lookups(service, request, resident, leasingOffice);
        String description = request.get("FULLDESC").trim();
        String category = request.get("CATEGORY").trim();
        if (lists == null) {
            return error(INVALID_REQUEST, ERROR_INVALID_PARAMETER);
        }
        if (description.isEmpty()) {
            return error(MISSING_DESCRIPTION, ERROR_VALIDATION);
        }
        if (category.isEmpty()) {
            return error(MISSING_CATEGORY, ERROR_VALIDATION);
        }
        if (!split(text(lists, "Category"), "\\^").contains(category)
                || !request.get("PRIORITY").isEmpty() && !split(text(lists, "Priority"), "\\^").contains(request.get("PRIORITY"))
                || !request.get("SUBCAT").isEmpty() && !subcategories(lists, category).contains(request.get("SUBCAT"))
                // a resident's form has no property, unit or occupant lists
                || !request.get("PropertyId").isEmpty() || !request.get("UnitId").isEmpty()
                || !request.get("OccupantId").isEmpty()) {
            return error(INVALID_REQUEST, ERROR_INVALID_PARAMETER);
        }
        // the extra fields: each posted one must be the property's, each required one answered
        Map<String, String> answers = new LinkedHashMap<>();
        int fieldCount = (int) parseLong(request.get("WOUdfCount").isEmpty() ? "0" : request.get("WOUdfCount"), -1);
        for (int i = 0; i < fieldCount; i++) {
            answers.put(request.get("WOUdfId" + i), request.get("WOUdfValue" + i).trim());
        }
        List<Element> fields = list(lists, "UserDefinedFields", "UserDefinedField");
        for (String id : answers.keySet()) {
            if (fields.stream().noneMatch(field -> text(field, "FieldId").equals(id))) {
                return error(INVALID_REQUEST, ERROR_INVALID_PARAMETER);
            }
        }
        for (Element field : fields) {
            String value = answers.getOrDefault(text(field, "FieldId"), "");
            if (Boolean.parseBoolean(text(field, "IsRequiredField")) && value.isEmpty()) {
                return error(MISSING_FIELD, ERROR_VALIDATION);
            }
            if (Boolean.parseBoolean(text(field, "IsList")) && !value.isEmpty()
                    && !split(text(field, "ListOptions"), "\\^").contains(value)) {
                return error(INVALID_REQUEST, ERROR_INVALID_PARAMETER);
            }
        }
        List<String> photos = attachments(request, "WOImageNum", "WOImage_");
        List<String> notes = attachments(request, "WOVoiceNum", "WOVoice_");
        if (fieldCount < 0 || photos == null || notes == null) {
            return error(INVALID_PHOTO, ERROR_VALIDATION);
        }
        Element orders = section(resident, "WorkOrders");
        long id = 10000;
        for (Element order : elements(orders, "WO")) {
            id = Math.max(id, parseLong(text(order, "WOId"), 0));
        }
        Element profile = profile(request, resident);
        String name = text(profile, "FirstName") + " " + text(profile, "LastName");
        Element order = create(orders, "WO");
        order.setAttribute("Kind", leasingOffice ? "LeasingOffice" : "Maintenance");
        String[] values = {Long.toString(id + 1), now("M/d/yyyy"),
                request.get("STATUS").isEmpty() ? "Call Received" : request.get("STATUS"), "Open",
                request.get("PRIORITY"), category, request.get("SUBCAT"), request.get("ACCESSNOTES"), description,
                request.get("BRIEFDESC"), "", "1".equals(request.get("OKTOENTER")) ? "1" : "0", "0", "", "", name,
                text(profile, "PropertyName"), text(profile, "UnitCode"), "", "", name};
        for (int i = 0; i < REQUEST_FIELDS.length; i++) {
            put(order, REQUEST_FIELDS[i], values[i]);
        }
        put(order, "HasPet", "1".equals(request.get("HasPet")) ? "1" : "0");
        Element extra = create(order, "UserDefinedFields");
        for (Map.Entry<String, String> answer : answers.entrySet()) {
            Element field = create(extra, "Field");
            field.setAttribute("Id", answer.getKey());
            field.setTextContent(answer.getValue());
        }
        Element images = create(order, "Images");
        for (String photo : photos) {
            Element image = create(images, "Image");
            image.setAttribute("ShowOnPortal", "true");
            image.setTextContent(photo);
        }
        Element recordings = create(order, "Recordings");
        for (String note : notes) {
            create(recordings, "Recording").setTextContent(note);
        }
        return "<WorkOrder>" + element("Id", id + 1) + "</WorkOrder>";
    }

    /** The base64 attachments a request posts (count field, then prefix0, prefix1...): null when one is not base64 */
    private static List<String> attachments(final ResidentWebService.Request request, final String countField,
                                            final String prefix) {
        List<String> result = new ArrayList<>();
        long count = parseLong(request.get(countField).isEmpty() ? "0" : request.get(countField), -1);
        if (count < 0) {
            return null;
        }
        for (int i = 0; i < count; i++) {
            String data = request.get(prefix + i);
            if (data.isEmpty()) {
                continue; // one the service already has
            }
            if (!isBase64(data)) {
                return null;
            }
            result.add(data);
        }
        return result;
    }

    private static Element lookups(final ResidentWebService service, final ResidentWebService.Request request,
                                   final Element resident, final boolean leasingOffice) {
        Element lookups = ofProperty(service, request, resident, "RequestLookups");
        return lookups == null ? null : child(lookups, leasingOffice ? "LeasingOffice" : "Maintenance");
    }

    private static List<String> subcategories(final Element lists, final String category) {
        for (Element subcategory : elements(lists, "Subcategory")) {
            if (text(subcategory, "CategoryName").equals(category)) {
                return split(text(subcategory, "Subcategories"), "\\^");
            }
        }
        return new ArrayList<>();
    }

    private static List<Element> workOrders(final Element resident, final String kind) {
        List<Element> result = new ArrayList<>();
        Element orders = child(resident, "WorkOrders");
        for (Element order : orders == null ? new ArrayList<Element>() : elements(orders, "WO")) {
            if (kind == null || kind.equals(order.getAttribute("Kind"))) {
                result.add(order);
            }
        }
        return result;
    }

    /** The resident's request with the id (of the kind, when one is given), or null */
    private static Element workOrder(final Element resident, final String id, final String kind) {
        for (Element order : workOrders(resident, kind)) {
            if (!id.isEmpty() && text(order, "WOId").equals(id)) {
                return order;
            }
        }
        return null;
    }

    // endregion

    // region Inspections

    private static void registerInspections(final ResidentWebService service) {
        // InspectionInfoGetWs: the current form's FormType, who set it up, whether it is submitted, the narratives
        service.handle("GetInspectionFormInfo", signedIn((request, resident) -> {
            Element inspections = child(resident, "Inspections");
            Element current = current(inspections);
            String setupBy = inspections == null ? "" : inspections.getAttribute("SetupBy");
            boolean submitted = current != null && "Submitted".equals(current.getAttribute("Status"));
            return "<InspectionFormInfo>" + element("FormType", current == null ? "Unknown" : current.getAttribute("Type"))
                    + element("ShowAnnouncement", inspections != null
                    && Boolean.parseBoolean(inspections.getAttribute("ShowAnnouncement")))
                    + element("hasPropertySetup", current != null && setupBy.equals("Property"))
                    + element("hasCompanySetup", current != null && setupBy.equals("Company"))
                    + element("hasSubmittedProperty", submitted && setupBy.equals("Property"))
                    + element("hasSubmittedCompany", submitted && setupBy.equals("Company"))
                    + element("SignatureCustomNarrative", encode(inspections == null ? "" : text(inspections, "SignatureCustomNarrative")))
                    + element("HomeCustomNarrative", encode(inspections == null ? "" : text(inspections, "HomeCustomNarrative")))
                    + "</InspectionFormInfo>";
        }));
        // InspectionTemplateGetWs: the current form while it is pending: ResInspectionHeader (hmy, sTitle, sDesc,
        // bHistorical, iCafeObjType, hCafeObjPointer) and a ResInspectionDetail per header (iType 3) and item
        service.handle("GetPendingInspections", signedIn((request, resident) -> {
            Element form = current(child(resident, "Inspections"));
            if (form == null || !"Pending".equals(form.getAttribute("Status"))) {
                return "<ResInspectionTemplate/>";
            }
            StringBuilder answer = new StringBuilder("<ResInspectionTemplate><ResInspectionHeader>")
                    .append(element("hmy", form.getAttribute("Id"))).append(element("sTitle", text(form, "Title")))
                    .append(element("sDesc", text(form, "Description")))
                    .append(element("bHistorical", Boolean.parseBoolean(form.getAttribute("Historical"))))
                    .append(element("iCafeObjType", form.getAttribute("ObjectType")))
                    .append(element("hCafeObjPointer", form.getAttribute("ObjectPointer")))
                    .append("</ResInspectionHeader><ResInspectionDetails>");
            for (Element header : elements(form, "Header")) {
                answer.append(templateDetail(form, header, "0", "3", "false", "false", ""));
                for (Element item : elements(header, "Item")) {
                    answer.append(templateDetail(form, item, header.getAttribute("Id"), item.getAttribute("Type"),
                            item.getAttribute("Required"), item.getAttribute("HasNA"), item.getAttribute("Value")));
                }
            }
            return answer.append("</ResInspectionDetails></ResInspectionTemplate>").toString();
        }));
        // InspectionGetWs: the submitted forms of the inspectionType (0 move-in, 1 move-out), newest first, as a
        // DetailInfo per header (ParentId 0) and item, each with its form's HeaderHmy, HeaderTitle, DateSubmitted
        // (M/d/yyyy h:mm:ss a), iObjectType and hObjectPointer; the SignatureImage of the newest
        service.handle("GetPastInspections", signedIn((request, resident) -> {
            String type = request.get("inspectionType").equals("0") ? "MoveIn"
                    : request.get("inspectionType").equals("1") ? "MoveOut" : null;
            if (type == null) {
                return error(FORM_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            Element inspections = child(resident, "Inspections");
            List<Element> forms = new ArrayList<>();
            for (Element form : inspections == null ? new ArrayList<Element>() : elements(inspections, "Inspection")) {
                if (type.equals(form.getAttribute("Type")) && "Submitted".equals(form.getAttribute("Status"))) {
                    forms.add(form);
                }
            }
            forms.sort((a, b) -> submitted(b).compareTo(submitted(a)));
            StringBuilder answer = new StringBuilder("<InspectionInfo>");
            for (Element form : forms) {
                for (Element header : elements(form, "Header")) {
                    answer.append(pastDetail(form, header, "0", "3", "", "", ""));
                    for (Element item : elements(header, "Item")) {
                        answer.append(pastDetail(form, item, header.getAttribute("Id"), item.getAttribute("Type"),
                                item.getAttribute("Value"), text(item, "Notes"),
                                String.join("^", split(item.getAttribute("AttachmentIds"), ","))));
                    }
                }
            }
            if (!forms.isEmpty()) {
                List<String> signatures = split(forms.get(0).getAttribute("SignatureIds"), ",");
                Element signature = signatures.isEmpty() ? null : attachment(inspections, signatures.get(0));
                answer.append(element("SignatureImage", signature == null ? "" : signature.getTextContent().trim()));
            }
            return answer.append("</InspectionInfo>").toString();
        }));
        // InspectionAttachmentGetWs: image (base64) and fileName of the attachmentId
        service.handle("GetInspectionAttachment", signedIn((request, resident) -> {
            Element attachment = attachment(child(resident, "Inspections"), request.get("attachmentId"));
            if (attachment == null) {
                return error(ATTACHMENT_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            return "<Attachment>" + element("image", attachment.getTextContent().trim())
                    + element("fileName", attachment.getAttribute("FileName")) + "</Attachment>";
        }));
        // InspectionAttachmentSaveWs: image (base64), fileName, fileExt, attachmentObjectType, inspectionDetailId (the
        // form's id for a signature, the item's for a photo) of the pending form; answers the ImageId (its parser reads
        // an answer only when the answer does not say "Successful")
        service.handle("UploadInspectionAttachment", signedIn((request, resident) -> {
            Element inspections = child(resident, "Inspections");
            Element form = current(inspections);
            String type = request.get("attachmentObjectType");
            String owner = request.get("inspectionDetailId");
            if (!isBase64(request.get("image"))) {
                return error(INVALID_PHOTO, ERROR_VALIDATION);
            }
            if (form == null || !"Pending".equals(form.getAttribute("Status"))
                    || !(SIGNATURE_TYPES.contains(type) && form.getAttribute("Id").equals(owner)
                    || IMAGE_TYPES.contains(type) && item(form, owner) != null)
                    || !type.equals(attachmentType(form, SIGNATURE_TYPES.contains(type)))) {
                return error(FORM_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
            Element attachments = section(inspections, "Attachments");
            long id = 0;
            for (Element attachment : elements(attachments, "Attachment")) {
                id = Math.max(id, parseLong(attachment.getAttribute("Id"), 0));
            }
            Element attachment = create(attachments, "Attachment");
            attachment.setAttribute("Id", Long.toString(id + 1));
            attachment.setAttribute("ObjectType", type);
            attachment.setAttribute("DetailId", owner);
            String extension = request.get("fileExt");
            attachment.setAttribute("FileName", request.get("fileName")
                    + (extension.isEmpty() ? "" : extension.startsWith(".") ? extension : "." + extension));
            attachment.setTextContent(request.get("image"));
            return "<Response>" + element("ImageId", id + 1) + "</Response>";
        }));
        service.handle("SubmitInspection", signedIn(HomeRequests::submitInspection));
    }

    /** InspectionSubmitWs: the pending form (FormId, InspectionType 0 / 1, ObjectType, ObjectId), HeaderCount headers
     *  (HeaderId<i>, HeaderDetailCount<i>) with their items (Header<i>DetailId<j>, ...ParentId<j>, ...DetailValue<j>:
     *  1, 0 or -1 for N/A, ...DetailNotes<j>: needed with 0, ...AttachmentIds<j>: photos uploaded for the item) and
     *  SignatureIds (the signature uploaded for the form); the form becomes a submitted one */
    private static String submitInspection(final ResidentWebService.Request request, final Element resident) {
        Element inspections = child(resident, "Inspections");
        Element form = current(inspections);
        if (form == null || !"Pending".equals(form.getAttribute("Status"))
                || !form.getAttribute("Id").equals(request.get("FormId"))
                || !request.get("InspectionType").equals(form.getAttribute("Type").equals("MoveIn") ? "0" : "1")
                || !request.get("ObjectType").equals(form.getAttribute("ObjectType"))
                || !request.get("ObjectId").equals(form.getAttribute("ObjectPointer"))) {
            return error(FORM_NOT_FOUND, ERROR_INVALID_PARAMETER);
        }
        List<String> signatures = split(request.get("SignatureIds"), ",");
        if (signatures.isEmpty()) {
            return error(MISSING_SIGNATURE, ERROR_VALIDATION);
        }
        for (String id : signatures) {
            Element signature = attachment(inspections, id);
            if (signature == null || !signature.getAttribute("DetailId").equals(form.getAttribute("Id"))
                    || !SIGNATURE_TYPES.contains(signature.getAttribute("ObjectType"))) {
                return error(ATTACHMENT_NOT_FOUND, ERROR_INVALID_PARAMETER);
            }
        }
        // the answers by item id: value, notes, attachment ids
        Map<String, String[]> answers = new LinkedHashMap<>();
        long headers = parseLong(request.get("HeaderCount"), -1);
        for (int i = 1; i <= headers; i++) {
            Element header = find(form, "Header", "Id", request.get("HeaderId" + i));
            long items = parseLong(request.get("HeaderDetailCount" + i), -1);
            if (header == null || items < 0) {
                return error(INVALID_ANSWER, ERROR_INVALID_PARAMETER);
            }
            for (int j = 1; j <= items; j++) {
                String prefix = "Header" + i;
                Element item = find(header, "Item", "Id", request.get(prefix + "DetailId" + j));
                if (item == null) {
                    return error(INVALID_ANSWER, ERROR_INVALID_PARAMETER);
                }
                String value = request.get(prefix + "DetailValue" + j).trim();
                String notes = request.get(prefix + "DetailNotes" + j).trim();
                List<String> attachmentIds = split(request.get(prefix + "AttachmentIds" + j), ",");
                if (!value.isEmpty() && !Arrays.asList("1", "0", "-1").contains(value)
                        || value.equals("-1") && !Boolean.parseBoolean(item.getAttribute("HasNA"))) {
                    return error(INVALID_ANSWER, ERROR_INVALID_PARAMETER);
                }
                for (String id : attachmentIds) {
                    Element photo = attachment(inspections, id);
                    if (photo == null || !photo.getAttribute("DetailId").equals(item.getAttribute("Id"))
                            || !IMAGE_TYPES.contains(photo.getAttribute("ObjectType"))) {
                        return error(ATTACHMENT_NOT_FOUND, ERROR_INVALID_PARAMETER);
                    }
                }
                if (value.equals("0") && notes.isEmpty()) {
                    return error(MISSING_NOTE, ERROR_VALIDATION);
                }
                answers.put(item.getAttribute("Id"), new String[]{value, notes, String.join(",", attachmentIds)});
            }
        }
        for (Element header : elements(form, "Header")) {
            for (Element item : elements(header, "Item")) {
                String[] answer = answers.get(item.getAttribute("Id"));
                if (Boolean.parseBoolean(item.getAttribute("Required")) && (answer == null || answer[0].isEmpty())) {
                    return error(MISSING_ANSWER, ERROR_VALIDATION);
                }
            }
        }
        for (Element header : elements(form, "Header")) {
            for (Element item : elements(header, "Item")) {
                String[] answer = answers.getOrDefault(item.getAttribute("Id"), new String[]{"", "", ""});
                item.setAttribute("Value", answer[0]);
                put(item, "Notes", answer[1]);
                item.setAttribute("AttachmentIds", answer[2]);
            }
        }
        form.setAttribute("SignatureIds", String.join(",", signatures));
        form.setAttribute("DateSubmitted", now("M/d/yyyy h:mm:ss a"));
        form.setAttribute("Status", "Submitted");
        return success();
    }

    /** The resident's current inspection form (Inspections' Current), or null */
    private static Element current(final Element inspections) {
        return inspections == null ? null : find(inspections, "Inspection", "Id", inspections.getAttribute("Current"));
    }

    private static Element item(final Element form, final String id) {
        for (Element header : elements(form, "Header")) {
            Element item = find(header, "Item", "Id", id);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /** The object type of a form's signature or image attachments */
    private static String attachmentType(final Element form, final boolean signature) {
        boolean moveIn = form.getAttribute("Type").equals("MoveIn");
        return signature ? (moveIn ? "1338" : "1340") : (moveIn ? "1337" : "1339");
    }

    private static Element attachment(final Element inspections, final String id) {
        Element attachments = inspections == null ? null : child(inspections, "Attachments");
        return attachments == null || id.isEmpty() ? null : find(attachments, "Attachment", "Id", id);
    }

    private static String templateDetail(final Element form, final Element object, final String parent,
                                         final String type, final String required, final String hasNA,
                                         final String value) {
        return "<ResInspectionDetail>" + element("hmy", object.getAttribute("Id"))
                + element("sTitle", text(object, "Title")) + element("sDesc", text(object, "Description"))
                + element("hHeader", form.getAttribute("Id")) + element("hParent", parent)
                + element("iOrder", number(object.getAttribute("Order"))) + element("sValue", value)
                + element("iType", type) + element("bRequired", Boolean.parseBoolean(required))
                + element("HasNA", Boolean.parseBoolean(hasNA)) + "</ResInspectionDetail>";
    }

    private static String pastDetail(final Element form, final Element object, final String parent, final String type,
                                     final String value, final String notes, final String imageList) {
        return "<DetailInfo>" + element("HeaderHmy", form.getAttribute("Id"))
                + element("HeaderTitle", text(form, "Title"))
                + element("DateSubmitted", form.getAttribute("DateSubmitted"))
                + element("iObjectType", form.getAttribute("ObjectType"))
                + element("hObjectPointer", form.getAttribute("ObjectPointer"))
                + element("DetailTemplate", object.getAttribute("Id")) + element("ParentId", parent)
                + element("DetailTitle", text(object, "Title")) + element("DetailDesc", text(object, "Description"))
                + element("DetailType", type) + element("Value", value) + element("sNotes", notes)
                + element("iOrder", number(object.getAttribute("Order"))) + element("ImageList", imageList)
                + "</DetailInfo>";
    }

    private static Date submitted(final Element form) {
        try {
            return format("M/d/yyyy h:mm:ss a").parse(form.getAttribute("DateSubmitted"));
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    // endregion

    // region Helpers

    /** The ResProfileForApp of the account for the resident's record */
    private static Element profile(final ResidentWebService.Request request, final Element resident) {
        for (Element profile : elements(request.account, "ResProfileForApp")) {
            if (text(profile, "UserXRefID").equalsIgnoreCase(resident.getAttribute("UserXRefID"))) {
                return profile;
            }
        }
        return elements(request.account, "ResProfileForApp").get(0);
    }

    /** The root element with the tag for the property of the profile signed in with, or null */
    private static Element ofProperty(final ResidentWebService service, final ResidentWebService.Request request,
                                      final Element resident, final String tag) {
        return find(service.data(), tag, "Property", text(profile(request, resident), "PropertyName"));
    }

    private static List<Element> children(final Element parent) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /** The items of a list element of a parent (none when the list is missing) */
    private static List<Element> list(final Element parent, final String listTag, final String itemTag) {
        Element list = child(parent, listTag);
        return list == null ? new ArrayList<>() : elements(list, itemTag);
    }

    /** The child element with the tag, added when there is none */
    private static Element section(final Element parent, final String tag) {
        Element section = child(parent, tag);
        return section != null ? section : create(parent, tag);
    }

    private static Element create(final Element parent, final String tag) {
        Element element = parent.getOwnerDocument().createElement(tag);
        parent.appendChild(element);
        return element;
    }

    private static List<String> split(final String text, final String separator) {
        List<String> result = new ArrayList<>();
        for (String part : text.split(separator)) {
            if (!part.trim().isEmpty()) {
                result.add(part.trim());
            }
        }
        return result;
    }

    private static long parseLong(final String text, final long otherwise) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static String number(final String text) {
        return Long.toString(parseLong(text, 0));
    }

    private static boolean isBase64(final String data) {
        if (data.trim().isEmpty()) {
            return false;
        }
        try {
            return Base64.getMimeDecoder().decode(data).length > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static SimpleDateFormat format(final String pattern) {
        // the service's dates are in the time of the host it runs on, which is the app's here
        return new SimpleDateFormat(pattern, Locale.US);
    }

    private static String now(final String pattern) {
        return format(pattern).format(new Date());
    }

    private static String success() {
        return "<Response>" + element("Success", true) + "</Response>";
    }

    // endregion
}
