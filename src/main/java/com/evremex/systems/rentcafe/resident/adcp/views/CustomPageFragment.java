/*
 * Shows a configured custom page inside a WebView with its own back and forward buttons, after
 * making sure a cafe session exists so the page opens logged in. onActivityCreated sets up the
 * WebView and its clients, then either loads the page at once or first waits on a background task
 * for CafeSessionGrabber to report a session. Once the session is ready it copies the session
 * cookies into the WebView. onPageFinished then drives the login flow: it injects login or
 * resident selection through JavascriptInjector and jumps from the home page to the custom page.
 * Location prompts from the page are parked in two fields until onRequestPermissionsResult answers
 * them, and onResume restyles the action bar and opens a deep link at most once.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.CustomPage;
import com.evremex.systems.rentcafe.resident.adcp.utils.CafeSessionGrabber;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.JavascriptInjector;

/**
 * Fragment hosting one CustomPage; its back-click hook reports false and does nothing else.
 */
public class CustomPageFragment extends Fragment implements Common.OnBackClickListener {

    /**
     * Key under which newInstance stores the serialized CustomPage and onCreate reads it back.
     */
    public static final String BUNDLE_KEY_CUSTOM_PAGE = "custom_page_detail";
    public static final String FRAGMENT_NAME = "custom_page";

    /**
     * Request code that onRequestPermissionsResult matches to recognise the location request made
     * from the WebChromeClient.
     */
    private static final int PERMISSION_REQUEST_CODE_LOCATION = 1;

    private CustomPage mCustomPage = null;
    /**
     * Held in a field so a second setup pass and onStop can cancel a wait that is still running.
     */
    private AsyncTask<Void, Void, Void> mSessionCheckTask;
    private ProgressDialog mProgressDialog;
    /**
     * Saved together with mGeolocationOrigin when the runtime permission is requested, then
     * invoked once the user answers in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback mGeolocationCallback;
    private String mGeolocationOrigin;
    /**
     * onResume runs every time the fragment returns to the foreground, including after the
     * launched activity closes, so this flag keeps the deep link from opening again.
     */
    private boolean mDeepLinkLaunched = false;

    /**
     * Builder method to pass in the page data
     *
     * @param customPage custom page data
     * @return CustomPageFragment
     */
    public static CustomPageFragment newInstance(final CustomPage customPage) {
        // The page travels through the arguments bundle instead of a constructor so the fragment
        // can be recreated from its arguments.
        final CustomPageFragment fragment = new CustomPageFragment();
        final Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_CUSTOM_PAGE, customPage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments or a missing entry leave mCustomPage null, and the fallback below
        // replaces it with an empty page so later getUrl and getData calls have an object to call.
        if (getArguments() != null) {
            mCustomPage = (CustomPage) getArguments().getSerializable(BUNDLE_KEY_CUSTOM_PAGE);
        }
        if (mCustomPage == null) {
            mCustomPage = new CustomPage();
        }
        // Built here with getActivity(), so the fragment must already be attached; the same dialog
        // is shown while waiting for the session and cancelled when a page finishes.
        mProgressDialog = new ProgressDialog(getActivity(), R.style.RedesignBaseTheme_AlertDialog);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_custom_page, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // close the keyboard
        Common.hideSoftKeyboard(getActivity());

        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.CustomPage.name());

        // Every control lookup depends on the inflated layout, so nothing is set up when
        // onCreateView produced no view.
        if (getView() != null) {
            // set up the web view
            final WebView webView = (WebView) getView().findViewById(R.id.web_fragment_custom_page);

            final ImageView backButton = (ImageView) getView().findViewById(R.id.btn_fragment_custom_page_back);
            backButton.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base), PorterDuff.Mode.SRC_IN);

            // Navigation only moves when history exists; the enabled state and dimming are
            // refreshed in onPageFinished.
            backButton.setOnClickListener(view -> {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            });

            final ImageView forwardButton = (ImageView) getView().findViewById(R.id.btn_fragment_custom_page_next);
            forwardButton.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base), PorterDuff.Mode.SRC_IN);
            forwardButton.setOnClickListener(view -> {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            });

            // Cookies must be accepted before setWebViewCookies copies the session cookies, or the
            // page would load without the login.
            CookieManager.getInstance().setAcceptCookie(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            }

            // handle other web settings
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setGeolocationEnabled(true);
            // Geolocation data is kept in the app's private files directory.
            webView.getSettings().setGeolocationDatabasePath(getActivity().getFilesDir().getPath());

            // Downloads are passed to any app that views the URL; if no app can handle it,
            // startActivity throws and the exception is only printed.
            webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onGeolocationPermissionsShowPrompt(final String s, final GeolocationPermissions.Callback callback) {
                    // Below Android M, or when the permission is already granted, the origin is
                    // allowed immediately. Otherwise the user sees a rationale dialog if one is
                    // due, or gets a permission request, with the origin and callback stored for
                    // the reply.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                            Common.createInformationDialog(getActivity(), "", getString(R.string.location_permission));
                        } else {
                            ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE_LOCATION);
                            mGeolocationOrigin = s;
                            mGeolocationCallback = callback;
                        }
                    } else {
                        callback.invoke(s, true, false);
                    }
                    callback.invoke(s, true, false);
                }
            });

            // Every link is loaded in this same WebView, so navigation never leaves the app.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);

                    return true; // indicate that we handled this url
                }

                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError er) {
                    try {
                        // stop the connection when the ssl
                        // certificate cannot be verified
                        handler.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onScaleChanged(WebView view, float oldScale, float newScale) {
                    super.onScaleChanged(view, oldScale, newScale);
                }

                @Override
                public void onPageFinished(final WebView view, final String url) {
                    super.onPageFinished(view, url);

                    // After each page the arrows are enabled to match the history, and dimmed to
                    // 30% opacity when they cannot move.
                    backButton.setEnabled(webView.canGoBack());

                    forwardButton.setEnabled(webView.canGoForward());
                    forwardButton.setAlpha(webView.canGoForward() ? 1f : .3f);
                    backButton.setAlpha(webView.canGoBack() ? 1f : .3f);

                    // Any finished page ends the loading dialog, including the pages of the login
                    // steps.
                    mProgressDialog.cancel();

                    if (url.contains("userlogin")
                            && !url.equalsIgnoreCase(mCustomPage.getData())) {
                        // login
                        if (CafeSessionGrabber.getInstance().getStatus() == CafeSessionGrabber.CafeSessionStatus.FAILURE) {
                            // The login script is injected only after the session grabber has
                            // reported FAILURE.
                            JavascriptInjector.getInstance().doLogin(view);
                        }
                    } else if (url.contains("multiloginwrapper")
                            && !url.equalsIgnoreCase(mCustomPage.getData())) {
                        // resident select
                        JavascriptInjector.getInstance().doResidentSelect(view,
                                CafeSessionGrabber.getInstance().getResidentIndex());
                    } else if (url.contains("home.aspx")
                            && !url.equalsIgnoreCase(mCustomPage.getData())) {
                        // arrived on the home page, load the custom page
                        webView.loadUrl(mCustomPage.getData());
                        // Reaching the home page counts as a logged-in session for later screens.
                        CafeSessionGrabber.getInstance().setStatus(CafeSessionGrabber.CafeSessionStatus.SUCCESS);
                    } else if (url.equalsIgnoreCase(mCustomPage.getData())
                            || url.equalsIgnoreCase(mCustomPage.getUrl())) {
                        // we have arrived on the embedded page
                        view.clearHistory();
                    }
                }
            });

            // onCreate always sets mCustomPage, so this check passes once the fragment has been
            // created.
            if (mCustomPage != null) {
                // Waits when no session is set yet, or when tryRefresh returns true; otherwise it
                // copies the cookies and loads right away.
                if (!CafeSessionGrabber.getInstance().isSessionSet()
                        || CafeSessionGrabber.getInstance().tryRefresh(getActivity())) {
                    // wait for the session to be set
                    mProgressDialog.show();
                    // The user cannot dismiss the dialog while the session wait runs.
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setMessage(getString(R.string.loading));

                    // Cancels a wait left from an earlier pass, so only one task drives
                    // onPostExecute.
                    if (mSessionCheckTask != null) {
                        mSessionCheckTask.cancel(true);
                    }

                    mSessionCheckTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(final Void... params) {
                            // Checks isSessionSet repeatedly until it is true or 60000 ms (60 s)
                            // of elapsedRealtime have passed, then returns either way.
                            // onPostExecute therefore runs even when no session appeared.
                            final long start = SystemClock.elapsedRealtime();

                            do {
                                if (CafeSessionGrabber.getInstance().isSessionSet()) {
                                    break;
                                }
                            } while (SystemClock.elapsedRealtime() - start <= 60000);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(final Void aVoid) {
                            try {
                                // The task can finish after the fragment has lost its view or its
                                // activity, so it touches the UI only while both exist and the
                                // activity is not finishing.
                                if (getView() != null && getActivity() != null && !getActivity().isFinishing()) {
                                    mProgressDialog.dismiss();
                                    // Cookies are copied before loading so the request carries the
                                    // session.
                                    CafeSessionGrabber.getInstance().setWebViewCookies(CookieManager.getInstance());
                                    loadCustomPageData(webView);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    };
                    mSessionCheckTask.execute();
                    loadCustomPageData(webView);
                } else {
                    // we already have a session set up so we're ready to go
                    // populate cookies
                    CafeSessionGrabber.getInstance().setWebViewCookies(CookieManager.getInstance());
                    loadCustomPageData(webView);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.hideSoftKeyboard(getActivity());
        Common.checkUserInactivity(getActivity());
        // The caption goes into the custom title, and the action bar's own title is cleared below.
        Common.setCustomTitle(getActivity(), mCustomPage != null ? mCustomPage.getCaption() : "");

        // The host must be an AppCompatActivity for this cast to succeed.
        final ActionBar ab = ((AppCompatActivity) (getActivity())).getSupportActionBar();
        if (ab != null) {
            ab.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            ab.setHomeButtonEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle("");

            // mutate() gives this icon its own state, so the tint does not change other users of
            // the same drawable.
            final Drawable mIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_close_light).mutate();
            DrawableCompat.setTint(mIcon, ColorManager.getInstance().getColor(getActivity(), R.color.c_text_color_base));

            ab.setHomeAsUpIndicator(mIcon);
        }

        // Status bar colouring exists only from Lollipop on, and needs
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }

        // launch external links in a new screen
        if (mCustomPage != null && mCustomPage.isDeepLink() && !mDeepLinkLaunched) {
            mDeepLinkLaunched = true;
            try {
                // The page URL is parsed as an intent URI. An app that resolves it is started;
                // failing that, a package named in the intent sends the user to its store listing;
                // any other case throws, so it reaches the general error dialog below.
                final Intent intent = Intent.parseUri(mCustomPage.getUrl(), Intent.URI_INTENT_SCHEME);

                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivityForResult(intent, 200);
                } else if (intent.getPackage() != null) {
                    Common.navigateToPlayStoreFromPackageName(getActivity(), intent.getPackage());
                } else {
                    throw new ActivityNotFoundException();
                }
            } catch (Exception ex) {
                Common.createInformationDialog(getActivity(), getString(R.string.err_msg_general),
                    getString(R.string.err_msg_general_try_again));
            }
        }
    }

    @Override
    public void onStop() {
        // Cancel the session check task so that it stops
        // if it happens to be running.
        try {
            // Cancels the session wait when the fragment stops, so its onPostExecute does not load
            // the page later.
            if (mSessionCheckTask != null) {
                mSessionCheckTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[],
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE_LOCATION) {
            // An empty result array, as when the request is interrupted, counts as denied. Only a
            // grant of the first permission allows the stored origin.
            final boolean allow = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (mGeolocationCallback != null)
                mGeolocationCallback.invoke(mGeolocationOrigin, allow, false);
        }
    }

    @Override
    public boolean onBackClicked() {
        return false;
    }

    /**
     * Loads the first usable source. A non-empty URL wins; otherwise data starting with "http" in
     * any letter case is loaded as a URL; any other non-empty data is shown as HTML. For example,
     * data "<p>Hi</p>" is loaded as "<html><p>Hi</p></html>". When both the URL and the data are
     * empty, nothing is loaded.
     */
    public void loadCustomPageData(final WebView webView) {
        if (mCustomPage.getUrl() != null && mCustomPage.getUrl().length() > 0) {
            webView.loadUrl(mCustomPage.getUrl());
        } else if (mCustomPage.getData() != null && mCustomPage.getData().length() > 0
            && mCustomPage.getData().toLowerCase().startsWith("http")) {
            webView.loadUrl(mCustomPage.getData());
        } else if (mCustomPage.getData() != null && mCustomPage.getData().length() > 0) {
            webView.loadData("<html>" + mCustomPage.getData() + "</html>", "text/html", null);
        }
    }
}
