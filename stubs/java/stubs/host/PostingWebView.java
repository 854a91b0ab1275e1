package stubs.host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * STAND-IN for the part of the device's browser that posts a form the app hands a WebView (WebView.postUrl), which
 * Robolectric's WebView drops: this shadow keeps the address and the form data, so that WebPage.posted can send them
 * as the browser would. A test asks for it with @Config(shadows = PostingWebView.class).
 */
@Implements(WebView.class)
public class PostingWebView extends ShadowWebView {

    private String mPostUrl;
    private byte[] mPostData;

    /**
     * Only keeps the post, unlike WebView, which also loads the page.
     */
    @Implementation
    protected void postUrl(final String url, final byte[] postData) {
        mPostUrl = url;
        mPostData = postData == null ? new byte[0] : postData.clone();
    }

    /** The address the app last posted the view to, or null */
    public String getLastPostUrl() {
        return mPostUrl;
    }

    /** The form data the app last posted */
    public byte[] getLastPostData() {
        return mPostData;
    }
}
