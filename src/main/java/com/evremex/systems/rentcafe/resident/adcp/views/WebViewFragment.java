/*
 * Shows a web page inside a WebView, after a shared session's cookies are in place, and stays tied
 * to the host activity until a closing URL is reached. onActivityCreated wires the views and the
 * download listener, and sets up two clients. The chrome client handles pop-up windows,
 * geolocation, media permissions and file choosing. The page client rewrites links, drives the
 * login, resident-select and home chain, and counts closing-URL hits. File choosing spans several
 * calls that share mFilePathCallback and mCameraPhotoUri: a source dialog, then an optional
 * camera-permission request and takePhoto, then onActivityResult, which passes the chosen URIs
 * back to the page. The first load waits for the session: it runs at once if the session is
 * already set, or else after a background wait.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.utils.CafeSessionGrabber;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.JavascriptInjector;

import java.io.File;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Also registers as a Common back-click listener; onBackClicked at the end is its only part of
 * that contract.
 */
public class WebViewFragment extends Fragment implements Common.OnBackClickListener {
    /**
     * Tag-style name for this fragment; it is not used inside this class.
     */
    public final static String FRAGMENT_NAME = "lease_renewal_signing";
    public final static String BUNDLE_KEY_URL = "bundle_key_url";
    public final static String BUNDLE_KEY_TITLE = "bundle_key_title";
    public final static String BUNDLE_KEY_CAN_GO_BACK = "bundle_key_can_go_back";
    public final static String BUNDLE_KEY_SHOW_CANCEL = "bundle_key_show_cancel";
    /**
     * This key and the two below it are never written by newInstance; they take effect only if the
     * caller builds the arguments bundle itself.
     */
    public final static String BUNDLE_KEY_FORCE_IFRAME_CONTENT = "bundle_key_force_iframe_content";
    public final static String BUNDLE_KEY_URL_CLOSING = "bundle_key_url_closing";
    public final static String BUNDLE_KEY_CLOSING_HIT_COUNT = "bundle_key_closing_hit_count";
    public final static String BUNDLE_KEY_JAVASCRIPT = "bundle_key_javascript";
    private String mUrl;
    private String mClosingUrl;
    private String mTitle;
    /**
     * Script run once on the target page; it stays empty, never null, unless the arguments bundle
     * holds an explicit null.
     */
    private String mJavaScript = "";
    private boolean mForceIFrameContent;
    /**
     * Set after the first injection so that reloads or redirects back to the target URL do not run
     * the script again.
     */
    private boolean mHasLoadedJavaScript = false;
    /**
     * Background wait for the session; kept so a later run can cancel a pending one before
     * starting another.
     */
    private AsyncTask<Void, Void, Void> mSessionCheckTask;
    /**
     * Pending result for the page's file input; at most one is held at a time, and each path that
     * ends a choice sets it back to null after replying.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Content URI of the temporary photo file handed to the camera; onActivityResult returns it
     * when the camera sends back no data.
     */
    private Uri mCameraPhotoUri;
    /**
     * Origin and callback of a geolocation prompt that is waiting for the runtime location
     * permission (request code 4).
     */
    private String mGeolocationOrigin;
    private GeolocationPermissions.Callback mGeolocationCallback;
    /**
     * Number of page loads matching mClosingUrl needed before the activity finishes; 0 or less
     * means finish on the first match.
     */
    private int mHitCountBeforeClosing;
    /**
     * Running count of page loads that matched mClosingUrl.
     */
    private int mHitCount;

    /**
     * Builds the fragment's arguments. Null or empty url, title and script are left out of the
     * bundle, so onCreate keeps its defaults for them. canGoBack and showCancel are always stored
     * but are not read back in this class.
     */
    public static WebViewFragment newInstance(final String url, final String title, final boolean canGoBack, final boolean showCancel, final String javaScript) {
        WebViewFragment fragment = new WebViewFragment();
        // put args
        Bundle args = new Bundle();
        if (url != null && url.length() > 0) {
            args.putString(BUNDLE_KEY_URL, url);
        }
        if (title != null && title.length() > 0) {
            args.putString(BUNDLE_KEY_TITLE, title);
        }
        if (javaScript != null && javaScript.length() > 0) {
            args.putString(BUNDLE_KEY_JAVASCRIPT, javaScript);
        }
        args.putBoolean(BUNDLE_KEY_CAN_GO_BACK, canGoBack);
        args.putBoolean(BUNDLE_KEY_SHOW_CANCEL, showCancel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each key is read only if present, so missing keys keep the field defaults: null title,
        // empty script, false iframe forcing and a hit count of 0.
        if (getArguments() != null) {
            if (getArguments().containsKey(BUNDLE_KEY_URL)) {
                mUrl = getArguments().getString(BUNDLE_KEY_URL);
            }
            if (getArguments().containsKey(BUNDLE_KEY_URL_CLOSING)) {
                mClosingUrl = getArguments().getString(BUNDLE_KEY_URL_CLOSING);
            }
            if (getArguments().containsKey(BUNDLE_KEY_TITLE)) {
                mTitle = getArguments().getString(BUNDLE_KEY_TITLE);
            }
            if (getArguments().containsKey(BUNDLE_KEY_FORCE_IFRAME_CONTENT)) {
                mForceIFrameContent = getArguments().getBoolean(BUNDLE_KEY_FORCE_IFRAME_CONTENT);
            }
            if (getArguments().containsKey(BUNDLE_KEY_CLOSING_HIT_COUNT)) {
                mHitCountBeforeClosing = getArguments().getInt(BUNDLE_KEY_CLOSING_HIT_COUNT);
            }
            if (getArguments().containsKey(BUNDLE_KEY_JAVASCRIPT)) {
                mJavaScript = getArguments().getString(BUNDLE_KEY_JAVASCRIPT);
            }
        }
        // An empty URL, rather than null, keeps later equalsIgnoreCase and length checks from
        // failing; with an empty URL no content is ever loaded.
        if (mUrl == null) {
            mUrl = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_lease_renewal_signing, container, false);
    }


    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // All setup below depends on the view from onCreateView; if getView() is null, nothing is
        // wired and no page loads.
        super.onActivityCreated(savedInstanceState);
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Inspection.name());
        if (getView() != null) {
            final RelativeLayout containerView = getView().findViewById(R.id.container_webview);
            final WebView webView = getView().findViewById(R.id.web_fragment_webview);
            final ImageView backButton = getView().findViewById(R.id.btn_fragment_lease_renewal_signing_back);
            final ImageView forwardButton = getView().findViewById(R.id.btn_fragment_lease_renewal_signing_next);
            // Shared by the download listener and the pop-up window client: shown for a
            // payment-page URL in a pop-up, dismissed on other pop-up links and when a download
            // starts.
            final ProgressDialog progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(true);
            // set button filter colors
            final int tintColor = ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base);
            backButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            forwardButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            // set onClick listeners for back / forward
            backButton.setOnClickListener(view -> {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            });
            forwardButton.setOnClickListener(view -> {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            });
            // Cookies must be accepted, including third-party ones on Lollipop and later, so the
            // session cookies set before loading reach the site and its embedded frames.
            CookieManager.getInstance().setAcceptCookie(true);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                CookieManager cookieManager = CookieManager.getInstance();
                if (cookieManager != null) {
                    cookieManager.setAcceptThirdPartyCookies(webView, true);
                }
            }
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setGeolocationEnabled(true);
            // Multiple-window support makes links that open a new window call onCreateWindow below
            // instead of loading in place.
            webView.getSettings().setSupportMultipleWindows(true);
            webView.getSettings().setGeolocationDatabasePath(getActivity().getFilesDir().getPath());
            // Handles downloads for the main WebView and for every pop-up WebView. A MIME type
            // containing "application" is queued with DownloadManager; any other type opens
            // externally through ACTION_VIEW. The isAdded check skips the work once the fragment
            // is detached, because getActivity and getView would then be unusable.
            final DownloadListener downloadListener = (url, userAgent, contentDisposition, mimeType, contentLength) -> {
                try {
                    if (isAdded()) {
                        progressDialog.dismiss();
                        if (mimeType != null && mimeType.contains("application")) {
                            String cookie = CookieManager.getInstance().getCookie(url);
                            // DownloadManager runs outside the WebView and has no access to its
                            // cookies, so the cookie header is built here. When the WebView store
                            // holds nothing for this URL, the default java.net store is searched
                            // instead.
                            if (cookie == null || cookie.length() == 0) {
                                // The cast assumes the default handler is a
                                // java.net.CookieManager; any other handler type throws and ends
                                // up in the catch below.
                                java.net.CookieManager cookieManager = (java.net.CookieManager) java.net.CookieManager.getDefault();
                                if (cookieManager != null) {
                                    CookieStore cookieStore = cookieManager.getCookieStore();
                                    if (cookieStore != null) {
                                        List<HttpCookie> cookies = cookieStore.getCookies();
                                        for (HttpCookie c : cookies) {
                                            String domain = c.getDomain();
                                            // Takes the first stored cookie whose domain contains
                                            // one of these fixed substrings. Only the cookie's
                                            // value is used, not a name=value pair.
                                            if (domain.contains("rentcafe")
                                                    || domain.contains("securecafe")
                                                    || domain.contains("rcqatol")
                                                    || domain.contains("securercqatol")
                                                    || domain.contains("securerc")) {
                                                cookie = c.getValue();
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // if the url leads to a file then use DownloadManager to download it
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            request.setMimeType(mimeType);
                            request.allowScanningByMediaScanner();
                            request.setVisibleInDownloadsUi(true);
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            // With no cookie found the request goes out without a Cookie header.
                            if (cookie != null && cookie.length() > 0) {
                                request.addRequestHeader("Cookie", cookie);
                            }
                            // get download service and enqueue file
                            DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                            downloadManager.enqueue(request);
                            Snackbar.make(getView(), getString(R.string.file_downloaded), Snackbar.LENGTH_LONG).show();
                        } else {
                            // if the url is not a file just open it
                            final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.setData(Uri.parse(url));
                            startActivity(browserIntent);
                        }
                    }
                } catch (Exception ex) {
                    // Catches failures such as a parse error, a missing activity handler or the
                    // cookie-handler cast, so the WebView callback does not crash the app.
                    Common.logException(ex);
                }
            };
            webView.setDownloadListener(downloadListener);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    final WebView webView = new WebView(view.getContext());
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    webView.getSettings().setAllowFileAccess(true);
                    webView.setDownloadListener(downloadListener);
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Returning false lets the pop-up load every URL itself; the check
                            // only toggles the shared progress dialog. For example, a URL
                            // containing intrcloadthirdpartypayment.aspx shows it, and any other
                            // URL dismisses it.
                            if (url.toLowerCase().contains("intrcloadthirdpartypayment.aspx")) {
                                progressDialog.show();
                            } else {
                                progressDialog.dismiss();
                            }
                            return false;
                        }
                    });
                    webView.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public void onCloseWindow(WebView window) {
                            // The page closing the pop-up removes the child view, which shows the
                            // main WebView underneath again.
                            containerView.removeView(window);
                        }
                    });
                    containerView.addView(webView);
                    webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(webView);
                    resultMsg.sendToTarget();
                    return true;
                }

                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                            Common.createInformationDialog(getActivity(), "", getString(R.string.location_permission));
                        } else {
                            // The request goes through the activity, so the case 4 reply here runs
                            // only if the activity passes the result on to this fragment.
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 4);
                            mGeolocationOrigin = origin;
                            mGeolocationCallback = callback;
                        }
                    } else {
                        callback.invoke(origin, true, false);
                    }
                }

                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void onPermissionRequest(PermissionRequest request) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        new AlertDialog.Builder(getActivity(), R.style.RedesignBaseTheme_AlertDialog)
                                .setTitle(request.getOrigin().toString())
                                .setMessage(Arrays.toString(request.getResources()))
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> request.grant(request.getResources()))
                                .setNegativeButton(android.R.string.cancel, (dialog, which) -> request.deny())
                                .setOnCancelListener(dialog -> request.deny())
                                .show();
                    }
                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                    // Double check that we don't have any existing callbacks
                    if (mFilePathCallback != null) {
                        // WebView allows one open chooser; a leftover callback gets null first so
                        // its earlier file input is released before the new one replaces it.
                        mFilePathCallback.onReceiveValue(null);
                    }
                    mFilePathCallback = filePathCallback;
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RedesignBaseTheme_AlertDialog);
                    builder.setTitle(getString(R.string.image_upload_source));
                    builder.setMessage(null);
                    builder.setCancelable(true);
                    builder.setOnCancelListener(dialog -> {
                        if (mFilePathCallback != null) {
                            mFilePathCallback.onReceiveValue(null);
                            mFilePathCallback = null;
                        }
                    });
                    boolean hasCamera = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
                    if (hasCamera) {
                        builder.setNeutralButton(getString(R.string.camera), (dialog, which) -> {
                            try {
                                int cameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
                                // Without camera permission the request uses code 1, and
                                // onRequestPermissionsResult either calls takePhoto or answers the
                                // callback with null.
                                if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
                                    takePhoto();
                                } else {
                                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                                }
                            } catch (Exception ex) {
                                Common.logException(ex);
                            }

                        });
                    }
                    builder.setPositiveButton(getString(R.string.album), (dialog, which) -> {
                        // open the file select dialog so they can choose from their photos
                        try {
                            // GET_CONTENT for images with multiple selection allowed; the picked
                            // items come back under request code 100 either as ClipData or as a
                            // single data string.
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.photos)), 100);
                        } catch (IllegalArgumentException ex) {
                            ex.printStackTrace();
                        }
                    });
                    builder.show();
                    return true;
                }
            });
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                    try {
                        if (url.toLowerCase().contains("requesttype=downloaddocument") || url.toLowerCase().contains("requesttype=reviewdocument")) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            return true;
                        } else {
                            // Iframe mode rebuilds the query so that ShowMenu=false and
                            // iFrameContent=1 are both present; the payment page is left
                            // untouched. Example: "p.aspx?b=2" becomes
                            // "p.aspx?ShowMenu=false&iFrameContent=1&b=2", because the missing
                            // pair is appended first and the existing parameters follow in the
                            // loop.
                            if (mForceIFrameContent && !url.toLowerCase().contains("intrcloadthirdpartypayment.aspx")) {
                                Uri uri = Uri.parse(url);
                                Uri.Builder builder = uri.buildUpon();
                                builder = builder.clearQuery();
                                Set<String> paramNames = uri.getQueryParameterNames();
                                boolean hasMenuParam = paramNames.contains("ShowMenu");
                                boolean hasFrameContentParam = paramNames.contains("iFrameContent");
                                // The URL is replaced only when something changes. Example:
                                // "p.aspx?ShowMenu=0&iFrameContent=true" has both names with
                                // accepted values, so the flag stays false and the URL loads
                                // unchanged.
                                boolean reloadWithoutMenu = !hasMenuParam;
                                if (!hasMenuParam) {
                                    builder = builder.appendQueryParameter("ShowMenu", "false");
                                    reloadWithoutMenu = true;
                                }
                                if (!hasFrameContentParam) {
                                    builder = builder.appendQueryParameter("iFrameContent", "1");
                                    reloadWithoutMenu = true;
                                }
                                // Every existing parameter is copied back once, with the menu and
                                // frame values forced. getQueryParameter returns only the first
                                // value, so a repeated name keeps one value.
                                for (String param : paramNames) {
                                    if (param.equalsIgnoreCase("ShowMenu")) {
                                        builder = builder.appendQueryParameter(param, "false");
                                        String value = uri.getQueryParameter("ShowMenu");
                                        if (value == null || value.length() == 0
                                                || (!value.equalsIgnoreCase("false") && !value.equalsIgnoreCase("0"))) {
                                            reloadWithoutMenu = true;
                                        }
                                    } else if (param.equalsIgnoreCase("iFrameContent")) {
                                        builder = builder.appendQueryParameter(param, "1");
                                        String value = uri.getQueryParameter("iFrameContent");
                                        if (value == null || value.length() == 0
                                                || (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("1"))) {
                                            reloadWithoutMenu = true;
                                        }
                                    } else {
                                        builder = builder.appendQueryParameter(param, uri.getQueryParameter(param));
                                    }
                                }
                                if (reloadWithoutMenu) {
                                    url = builder.toString();
                                }
                            }
                            view.loadUrl(url);
                            return true;
                        }
                    } catch (Exception ex) {
                        Common.logException(ex);
                        return false;
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                    try {
                        handler.cancel();
                        if (isAdded()) {
                            if (Common.IS_QA) {
                                // for qa just cancel without a dialog
                            } else {
                                Common.createInformationDialog(getActivity(), "", getString(R.string.system_invalid_certificate));
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onScaleChanged(WebView view, float oldScale, float newScale) {
                    super.onScaleChanged(view, oldScale, newScale);
                }

                @Override
                public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    if (url.equalsIgnoreCase(mUrl)) {
                        Common.hideProgressDialog(getActivity());
                        view.clearHistory();
                    }
                    forwardButton.setEnabled(webView.canGoForward());
                    backButton.setEnabled(webView.canGoBack());
                    forwardButton.setAlpha(webView.canGoForward() ? 1f : 0.3f);
                    backButton.setAlpha(webView.canGoBack() ? 1f : 0.3f);
                }

                @Override
                public void onPageFinished(final WebView view, final String url) {
                    super.onPageFinished(view, url);
                    if (url.contains("userlogin") && !url.equalsIgnoreCase(mUrl)) {
                        // log the user in
                        JavascriptInjector.getInstance().doLogin(view);
                    } else if (url.contains("multiloginwrapper") && !url.equalsIgnoreCase(mUrl)) {
                        // select the correct resident
                        JavascriptInjector.getInstance().doResidentSelect(view, CafeSessionGrabber.getInstance().getResidentIndex());
                    } else if (url.contains("home.aspx") && !url.equalsIgnoreCase(mUrl)) {
                        // try loading our url as we have successfully logged in
                        webView.loadUrl(mUrl);
                        CafeSessionGrabber.getInstance().setStatus(CafeSessionGrabber.CafeSessionStatus.SUCCESS);
                    } else if (url.equalsIgnoreCase(mUrl) || url.contains(mUrl)) {
                        // user is on the right page
                        Common.hideProgressDialog(getActivity());
                        // clear the history so they can not get out of the chain
                        view.clearHistory();
                        if (!mHasLoadedJavaScript && mJavaScript != null && mJavaScript.length() > 0) {
                            mHasLoadedJavaScript = true;
                            // evaluateJavascript exists from KitKat on; this branch uses it only
                            // above KitKat and otherwise runs the script through a javascript:
                            // URL.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                                view.evaluateJavascript(mJavaScript, null);
                            } else {
                                view.loadUrl("javascript:" + mJavaScript);
                            }
                        }
                    }
                    // update back / forward button status
                    forwardButton.setEnabled(webView.canGoForward());
                    backButton.setEnabled(webView.canGoBack());
                    // if the closing url was reached often enough then actions were taken
                    // so finish the activity
                    if (mClosingUrl != null && mClosingUrl.length() > 0 && url.contains(mClosingUrl)) {
                        if (mHitCountBeforeClosing > 0) {
                            mHitCount++;
                            if (mHitCount >= mHitCountBeforeClosing
                                    && getActivity() != null) {
                                getActivity().finish();
                            }
                        } else {
                            getActivity().finish();
                        }
                    }
                }
            });
            if (mUrl != null && mUrl.length() > 0) {
                // Loads at once only if the session is set and tryRefresh returns false. Otherwise
                // the session is not ready yet, so the progress dialog shows while a background
                // task waits for it.
                if (CafeSessionGrabber.getInstance().isSessionSet() && !CafeSessionGrabber.getInstance().tryRefresh(getActivity())) {
                    // go directly to the url since it already set its cookies
                    CafeSessionGrabber.getInstance().setWebViewCookies(CookieManager.getInstance());
                    loadContent(webView);
                } else {
                    // attempt to setup our own session in the webView
                    // session is going to take some time so show the loading dialog
                    Common.showProgressDialog(getActivity());
                    // Cancelling the earlier task first keeps two waits from each calling
                    // loadContent.
                    if (mSessionCheckTask != null) {
                        mSessionCheckTask.cancel(true);
                    }
                    mSessionCheckTask = new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... voids) {
                            // Polls for at most 10000 ms of elapsed real time; once the time runs
                            // out, onPostExecute applies the cookies and loads the page even if no
                            // session was set.
                            final long startTime = SystemClock.elapsedRealtime();
                            // wait for CafeSessionGrabber to set session but don't wait for over 10 seconds
                            while (!CafeSessionGrabber.getInstance().isSessionSet() && SystemClock.elapsedRealtime() - startTime <= 10000) {
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            // Cookies must be copied into the WebView store before loadContent so
                            // the first request carries the session.
                            CafeSessionGrabber.getInstance().setWebViewCookies(CookieManager.getInstance());
                            loadContent(webView);
                        }
                    };
                    mSessionCheckTask.execute();
                }
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK && (requestCode == 200 || requestCode == 100) && mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
        }
        if (resultCode == Activity.RESULT_OK) { // All good!
            if (requestCode == 200 || requestCode == 100) {
                Uri[] results = null;
                // Data counts as empty when both the data string and the ClipData are missing or
                // empty; only then is the camera file's URI used.
                if (data == null || ((data.getDataString() == null || data.getDataString().length() == 0)
                        && (data.getClipData() == null || data.getClipData().getItemCount() == 0))) {
                    // no data was returned, so use the camera photo uri
                    if (mCameraPhotoUri != null) {
                        results = new Uri[]{mCameraPhotoUri};
                    }
                } else { // user selected a file from file picker
                    if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                        ArrayList<Uri> photoUris = new ArrayList<>();
                        // Items without a URI are skipped; if none remain, results stays null and
                        // the page receives null.
                        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                            ClipData.Item photo = data.getClipData().getItemAt(i);
                            if (photo.getUri() != null) {
                                photoUris.add(photo.getUri());
                            }
                        }
                        if (photoUris.size() > 0) {
                            results = photoUris.toArray(new Uri[0]);
                        }
                    } else {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
                // send the result
                mFilePathCallback.onReceiveValue(results);
                mFilePathCallback = null;
            }
        } else if (resultCode != Activity.RESULT_CANCELED) { // if the result is canceled then show nothing, otherwise...
            if (getView() != null) {
                Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 300", Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                } else if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                }
                break;
            }
            case 4: {
                boolean success = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (mGeolocationCallback != null) {
                    mGeolocationCallback.invoke(mGeolocationOrigin, success, false);
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.checkUserInactivity(getActivity());
        Common.setCustomTitle(getActivity(), mTitle);
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("");
            // The drawable is assumed to exist; getDrawable returning null would throw here.
            final Drawable upArrow = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_close_light).mutate();
            DrawableCompat.setTint(upArrow, ColorManager.getInstance().getColor(getActivity(), R.color.c_text_color_base));
            actionBar.setHomeAsUpIndicator(upArrow);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // let the window draw the status bar background
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    /**
     * Shows the host activity's own progress dialog when it is a BlankActivity, then loads mUrl. A
     * null WebView or an empty URL loads nothing and leaves that dialog to other code.
     */
    private void loadContent(final WebView webView) {
        if (getActivity() instanceof BlankActivity) {
            ((BlankActivity) getActivity()).showProgressDialog(true);
        }
        if (webView != null && mUrl != null && mUrl.length() > 0) {
            webView.loadUrl(mUrl);
        }
    }

    /**
     * Creates a unique temporary JPEG named ResidentUpload_ plus a yyyyMMdd_HHmmss stamp in the
     * app's external pictures directory. It then shares the file through the FileProvider
     * authority "<package>.provider" and starts the camera with request code 200. onActivityResult
     * later returns mCameraPhotoUri.
     */
    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = null;
        try {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "ResidentUpload_" + timeStamp + "_";
            File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            file = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (Exception ex) {
            Log.e("camera err", ex.getMessage() + " : " + ex.getLocalizedMessage());
            ex.printStackTrace();
            Common.logException(ex);
            if (getView() != null) {
                Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
            }
        }
        // Continue only if the File was successfully created
        if (file != null) {
            mCameraPhotoUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", file);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoUri);
            // Before Lollipop, the URI flags on the intent are not applied to EXTRA_OUTPUT, so
            // read and write access is granted to each camera app that can handle the intent.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(packageName, mCameraPhotoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } else {
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            startActivityForResult(takePictureIntent, 200);
        } else if (getView() != null) {
            Snackbar.make(getView(), getString(R.string.err_msg_general) + " Error Code: 301", Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onBackClicked() {
        return false;
    }
}
