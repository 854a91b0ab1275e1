package stubs.host;

import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the browser behind a WebView of the device. Robolectric's WebView keeps the page the app loads into it
 * but shows nothing and runs no script: this reads that page, submits its form as the resident would (the fields typed
 * in, a button pressed) to the form's address, navigates the view there and tells the app's WebViewClient that the
 * page finished loading; when the app then loads a one-line script that hands one of the page's fields to its
 * JavaScript interface, it runs that script (a page without the field leaves the script without effect).
 */
public final class WebPage {

    private static final Pattern FORM = Pattern.compile("<form[^>]*action=\"([^\"]+)\"");
    private static final Pattern SCRIPT = Pattern.compile(
            "javascript:window\\.(\\w+)\\.(\\w+)\\(document\\.getElementById\\('([^']+)'\\)\\.value\\);?");

    private final WebView mView;
    private String mHtml;

    private WebPage(final WebView view, final String html) {
        mView = view;
        mHtml = html;
    }

    /** The page the app loaded into the view */
    public static WebPage of(final WebView view) {
        ShadowWebView shadow = Shadows.shadowOf(view);
        String html = shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL().data
                : shadow.getLastLoadData() == null ? "" : shadow.getLastLoadData().data;
        return new WebPage(view, html);
    }

    /** The page the app posted the view to (WebView.postUrl, kept by the PostingWebView shadow): the browser posts
     *  the app's form data to that address and shows the answer */
    public static WebPage posted(final WebView view) throws Exception {
        PostingWebView shadow = org.robolectric.shadow.api.Shadow.extract(view);
        if (shadow.getLastPostUrl() == null) {
            throw new IllegalStateException("the app posted nothing to the view");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(shadow.getLastPostUrl()).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(shadow.getLastPostData());
        }
        WebPage page;
        try {
            page = new WebPage(view, new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
        page.loaded(shadow.getLastPostUrl());
        return page;
    }

    /** The page shown */
    public String html() {
        return mHtml;
    }

    /** Submits the page's form with the fields typed in and the named button pressed, and shows the answer */
    public WebPage submit(final Map<String, String> typed, final String button) throws Exception {
        Matcher action = FORM.matcher(mHtml);
        if (!action.find()) {
            throw new IllegalStateException("no form on the page: " + mHtml);
        }
        Map<String, String> fields = new LinkedHashMap<>();
        // Hidden inputs count only with their attributes in exactly this order, unlike a browser,
        // which reads any order.
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(mHtml);
        while (hidden.find()) {
            fields.put(hidden.group(1), unescape(hidden.group(2)));
        }
        fields.putAll(typed);
        Matcher pressed = Pattern.compile("<button type=\"submit\" name=\"([^\"]+)\" value=\"([^\"]+)\">"
                + Pattern.quote(button) + "<").matcher(mHtml);
        if (!pressed.find()) {
            throw new IllegalStateException("no button " + button + " on the page: " + mHtml);
        }
        fields.put(pressed.group(1), pressed.group(2));

        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            form.append(form.length() == 0 ? "" : "&").append(field.getKey()).append('=')
                    .append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
        }
        String address = unescape(action.group(1));
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try {
            mHtml = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
        loaded(address);
        return this;
    }

    /** The view shows the page at the address: the app's client hears it finished, and the script it loads runs */
    private void loaded(final String address) throws Exception {
        ShadowWebView shadow = Shadows.shadowOf(mView);
        // pages load successfully from now on: the client hears of each one on the main thread
        shadow.performSuccessfulPageLoadClientCallbacks();
        mView.loadUrl(address);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Matcher script = SCRIPT.matcher(String.valueOf(shadow.getLastLoadedUrl()));
        // Only a one-line script of the SCRIPT form, loaded after the page, runs here; a browser
        // runs any script.
        if (address.equals(shadow.getLastLoadedUrl()) || !script.matches()) {
            return;
        }
        Matcher field = Pattern.compile("id=\"" + Pattern.quote(script.group(3)) + "\" value=\"([^\"]*)\"").matcher(mHtml);
        Object bridge = shadow.getJavascriptInterface(script.group(1));
        if (field.find() && bridge != null) {
            Method method = bridge.getClass().getMethod(script.group(2), String.class);
            method.setAccessible(true);
            method.invoke(bridge, unescape(field.group(1)));
        }
    }

    private static String unescape(final String text) {
        // Only these four entities are decoded, unlike a browser, which decodes every HTML entity.
        return text.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
