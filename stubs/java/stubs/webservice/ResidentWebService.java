package stubs.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * STAND-IN for the resident web service (mobileresidentws.aspx) that the app posts its form fields to. The real
 * service can't be had here: this is a small HTTP server on 127.0.0.1 that answers each requestType with the XML
 * elements the app's parser for it reads, built from one data file (stubs/resident-data.xml) held in memory. What the
 * app saves changes that data, so the next read shows it; what the service would refuse gets the Error / ErrorCode
 * answer that WebServiceUtil reads. It also serves the branding images that GetAppInfo names.
 */
public class ResidentWebService {

    public static final String ERROR_LOGIN = "100";
    public static final String ERROR_VALIDATION = "400";
    public static final String ERROR_INVALID_PARAMETER = "500";
    public static final String ERROR_TOKEN_EXPIRED = "701";

    private final HttpServer mServer;
    final Document mData;
    private final Map<String, Function<Request, String>> mHandlers = new HashMap<>();
    private final Map<String, Element> mTokens = new HashMap<>();
    private final List<String> mRequestTypes = new ArrayList<>();
    /** The sign-in codes sent, by phone number: only the last code sent to a phone signs in with it */
    public final Map<String, String> verificationCodes = new HashMap<>();
    /** The resident's mailbox: the password reset links e-mailed, each with its key, by e-mail address (the account's
     *  user name, without case): only the last link sent to an address resets its password, once */
    public final Map<String, String> resetKeys = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** One request: its form fields (names compared without case) and the account it signed in as, if any. */
    public static class Request {
        public final Map<String, String> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public Element account;

        public String get(final String name) {
            String value = fields.get(name);
            return value == null ? "" : value;
        }
    }

    public static ResidentWebService start() throws Exception {
        return start(new File(System.getProperty("stubs.data", "stubs/resident-data.xml")));
    }

    public static ResidentWebService start(final File dataFile) throws Exception {
        return new ResidentWebService(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile));
    }

    private ResidentWebService(final Document data) throws IOException {
        mData = data;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        registerSignIn();
        registerResident();
        SignInRequests.register(this);
        CommunityRequests.register(this);
        PaymentRequests.register(this);
        ConciergeRequests.register(this);
        SmartHomeRequests.register(this);
        ProfileRequests.register(this);
        NotificationsRequests.register(this);
        HomeRequests.register(this);
        ReservationRequests.register(this);
        AutopayRequests.register(this);
    }

    /** Teaches the service to answer a requestType */
    public void handle(final String requestType, final Function<Request, String> handler) {
        mHandlers.put(requestType, handler);
    }

    /** The service's data: the root element of the data file */
    public Element data() {
        return mData.getDocumentElement();
    }

    /** The address to point the app at */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/mobileresidentws.aspx";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The requestTypes received so far, in order */
    public synchronized List<String> requestTypes() {
        return new ArrayList<>(mRequestTypes);
    }

    /** Ends every access token that was handed out, as the real service does when they age */
    public synchronized void expireTokens() {
        mTokens.clear();
    }

    // region Sign-in: GetAppInfo, GetMultipleProfiles, GetAccessToken

    private void registerSignIn() {
        mHandlers.put("GetAppInfo", request -> {
            Element company = find(mData.getDocumentElement(), "Company", "Id", request.get("CompanyId"));
            if (company == null) {
                return "<AppInfo><NeedsUpdate>0</NeedsUpdate></AppInfo>";
            }
            return "<AppInfo><NeedsUpdate>1</NeedsUpdate>" + children(company) + "</AppInfo>";
        });
        mHandlers.put("GetMultipleProfiles", request -> {
            if (request.account == null) {
                return error("Invalid username or password.", ERROR_LOGIN);
            }
            StringBuilder answer = new StringBuilder("<ArrayOfResProfileForApp>");
            for (Element profile : elements(request.account, "ResProfileForApp")) {
                answer.append(xml(profile));
            }
            return answer.append("<AccessToken>").append(issueToken(request.account)).append("</AccessToken>")
                    .append("</ArrayOfResProfileForApp>").toString();
        });
        mHandlers.put("GetAccessToken", request -> {
            Element account = find(mData.getDocumentElement(), "Account", "Username", request.get("Email"));
            if (account == null || !account.getAttribute("Password").equals(request.get("Password"))) {
                return error("Invalid username or password.", ERROR_LOGIN);
            }
            return "<AccessToken><Token>" + issueToken(account) + "</Token></AccessToken>";
        });
    }

    /** A request that needs a signed-in resident: it gets the resident's record (the Resident element of the
     *  profile that pmuserexresxrefid names, or the account's first) */
    public static Function<Request, String> signedIn(final BiFunction<Request, Element, String> handler) {
        return request -> {
            if (request.account == null) {
                return error("Invalid username or password.", ERROR_LOGIN);
            }
            Element resident = find(request.account, "Resident", "UserXRefID", request.get("pmuserexresxrefid"));
            if (resident == null) {
                resident = elements(request.account, "Resident").get(0);
            }
            return handler.apply(request, resident);
        };
    }

    String issueToken(final Element account) {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, account);
        return token;
    }

    /** The account a request signs in as: by its access token, or by its user name and password */
    private Element authenticate(final Request request) {
        if (request.get("accessToken").length() > 0) {
            return mTokens.get(request.get("accessToken"));
        }
        if (request.get("verificationCode").length() > 0) {
            String code = verificationCodes.get(request.get("phoneNumber"));
            return request.get("verificationCode").equals(code)
                    ? find(mData.getDocumentElement(), "Account", "Phone", request.get("phoneNumber")) : null;
        }
        Element account = find(mData.getDocumentElement(), "Account", "Username", request.get("username"));
        if (account != null && account.getAttribute("Password").equals(request.get("password"))) {
            return account;
        }
        return null;
    }

    // endregion

    // region The signed-in resident

    private void registerResident() {
        mHandlers.put("GetResidentContacts", signedIn((request, resident) -> xml(child(resident, "Contacts"))));
    }

    // endregion

    // region HTTP

    private void handle(final HttpExchange exchange) throws IOException {
        byte[] body;
        String contentType = "text/xml; charset=utf-8";
        try {
            if (exchange.getRequestURI().getPath().startsWith("/images/")) {
                body = image(exchange.getRequestURI().getPath());
                contentType = "application/octet-stream"; // the JVM host would turn image/png into an AWT image
            } else {
                body = answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            body = error(String.valueOf(e), "300").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(final String form) throws Exception {
        Request request = new Request();
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                request.fields.put(pair.substring(0, equals),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8.name()));
            }
        }
        String requestType = request.get("requestType");
        mRequestTypes.add(requestType);
        Function<Request, String> handler = mHandlers.get(requestType);
        if (handler == null) {
            return error("Unknown request type " + requestType, ERROR_INVALID_PARAMETER);
        }
        if (request.get("accessToken").length() > 0 && !mTokens.containsKey(request.get("accessToken"))) {
            // the app gets a new token and sends the request again: this answer carries no message to show
            return "<Response><ErrorCode>" + ERROR_TOKEN_EXPIRED + "</ErrorCode></Response>";
        }
        request.account = authenticate(request);
        return handler.apply(request);
    }

    private static byte[] image(final String path) throws IOException {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(path.hashCode() & 0xFFFFFF);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    // endregion

    // region XML helpers

    public static String error(final String message, final String code) {
        return "<Response><Error>" + escape(message) + "</Error><ErrorCode>" + code + "</ErrorCode></Response>";
    }

    public static String escape(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The first child element with the tag, or null */
    public static Element child(final Element parent, final String tag) {
        List<Element> children = elements(parent, tag);
        return children.isEmpty() ? null : children.get(0);
    }

    /** The text of the first child element with the tag, or "" */
    public static String text(final Element parent, final String tag) {
        Element child = child(parent, tag);
        return child == null ? "" : child.getTextContent();
    }

    /** Sets the text of the first child element with the tag, adding the child when there is none */
    public static void put(final Element parent, final String tag, final String value) {
        Element child = child(parent, tag);
        if (child == null) {
            child = parent.getOwnerDocument().createElement(tag);
            parent.appendChild(child);
        }
        child.setTextContent(value);
    }

    /** An element with escaped text, as the answer's XML */
    public static String element(final String tag, final Object value) {
        return "<" + tag + ">" + escape(String.valueOf(value)) + "</" + tag + ">";
    }

    /** The child elements of a parent with the given tag name */
    public static List<Element> elements(final Element parent, final String tag) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(tag)) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    /** The child element with the tag whose attribute equals the value, without case */
    public static Element find(final Element parent, final String tag, final String attribute, final String value) {
        for (Element element : elements(parent, tag)) {
            if (element.getAttribute(attribute).equalsIgnoreCase(value)) {
                return element;
            }
        }
        return null;
    }

    public static String xml(final Node node) {
        try {
            StringWriter writer = new StringWriter();
            javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String children(final Element element) {
        StringBuilder builder = new StringBuilder();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                builder.append(xml(nodes.item(i)));
            }
        }
        return builder.toString();
    }

    // endregion
}
