/*
 * Runs a wallet checkout for a one-time payment. It sets up the commerce SDK and its button, then
 * chains AsyncTask web calls: one prepares the payment, one fetches its configuration and hands a
 * checkout request to the SDK, the SDK's transaction is posted to a payment processor page in a
 * WebView, a JavaScript bridge reads the processor's answer, and a last call updates the receipt.
 * The hosting screen supplies and receives the shared PaymentDetail and every UI outcome through
 * WalletPayCallback. mWalletPayInfo carries tokens, cart id, currency, fee totals and the
 * processor response from one step to the next. The calls come in order: initWalletPay, then
 * getCheckoutRequest from the SDK, then onMasterpassCheckoutComplete or
 * onMasterpassCheckoutFailed.
 */
package com.evremex.systems.rentcafe.resident.adcp.appclasses;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.material.snackbar.Snackbar;
import com.sylatix.commerce.CardType;
import com.sylatix.commerce.CheckoutButton;
import com.sylatix.commerce.CheckoutCallback;
import com.sylatix.commerce.CheckoutRequest;
import com.sylatix.commerce.CommerceConfig;
import com.sylatix.commerce.CommerceWebSdk;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.classes.WalletPayInfo;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentWalletPayCancelWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentWalletPayConfigGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentWalletPayInitWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentWalletPayRedirectWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentWalletPayUpdateReceiptWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.WebServiceUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Implements CheckoutCallback so that getMasterpassButton can register this object with the SDK's
 * button, and the SDK then asks it for a request through getCheckoutRequest.
 */
public class WalletPay implements CheckoutCallback {
    /**
     * Contract the hosting screen fulfils: it owns the PaymentDetail, validates amounts, provides
     * the WebView, and is told of each outcome (started, SDK success, processor response, receipt
     * updated, cancelled, or an error with a user-facing message).
     */
    public interface WalletPayCallback {
        PaymentDetail getPaymentDetail();
        void setPaymentDetail(final PaymentDetail paymentDetail);
        /**
         * Returns the WebView that receives the processor form post; a null return makes
         * onMasterpassCheckoutComplete do nothing further.
         */
        WebView initializeMasterpassPpCheckout();
        /**
         * Its return value is stored as the current PaymentDetail before the init task starts,
         * because that task reads the detail back in its constructor.
         */
        PaymentDetail configurePaymentAmountDistribution(final PaymentDetail paymentDetail);
        /**
         * A null or empty result means the amount is valid; any other text is shown to the user as
         * the reason.
         */
        String validatePaymentAmount(final double paymentAmount);
        /**
         * Gate checked in getCheckoutRequest; when false no web call starts and the SDK's listener
         * is never given a request.
         */
        boolean canInitializeWalletPay();
        CheckoutButton getMasterpassButton();
        void showMasterpassButton();
        void onMasterpassSdkCheckoutSucceeded();
        void onMasterpassSdkCheckoutFailed();
        void onMasterpassPaymentCompleted();
        void onMasterpassErrorOccurred(final String errorMessage);
        void onMasterpassStarted();
        void onMasterpassCancelled();
        void onMasterpassReceiptUpdated();
    }

    private final WalletPayCallback mCallback;
    private final Activity mActivity;
    /**
     * Created fresh by initWalletPay and then replaced by the init and config tasks with their web
     * service's result, so later steps read what the server returned. It is null until
     * initWalletPay runs, and onMasterpassCheckoutComplete and every task dereference it.
     */
    private WalletPayInfo mWalletPayInfo;
    /**
     * Set only when the SDK reports it is already initialized; while false, each initWalletPay
     * call re-checks eligibility and calls initialize again.
     */
    private boolean mIsWalletPayInitialized = false;
    /**
     * One dialog shared by the tasks: each dismisses it if showing before setting its message and
     * showing it again.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Saved by getCheckoutRequest and answered later, after the config step succeeds, with the
     * built CheckoutRequest.
     */
    private CheckoutCallback.CheckoutRequestListener mMasterpassCheckoutRequestListener;
    /**
     * One reference per task type so that starting a step again first cancels the previous run of
     * the same step.
     */
    private WalletPayInitTask mWalletPayInitTask;
    private WalletPayGetConfigTask mWalletPayGetConfigTask;
    private WalletPayCancelTask mWalletPayCancelTask;
    private WalletPayUpdateReceiptTask mWalletPayUpdateReceiptTask;
    private WalletPayRedirectTask mWalletPayRedirectTask;

    public WalletPay(final Activity activity, final WalletPayCallback callback) {
        mActivity = activity;
        mCallback = callback;
        mProgressDialog = new ProgressDialog(activity, R.style.RedesignBaseTheme_AlertDialog);
    }

    /**
     * Never returns null: while the activity is finishing, or when the host returns null, a new
     * empty PaymentDetail is returned. Changes to such a new object reach the host only if it is
     * passed to setPaymentDetail.
     */
    private PaymentDetail getPaymentDetail() {
        PaymentDetail result = null;

        if (!mActivity.isFinishing()) {
            result = mCallback.getPaymentDetail();
        }

        if (result == null) {
            result = new PaymentDetail();
        }

        return result;
    }

    /**
     * Dropped while the activity is finishing, so a task finishing late cannot push state into a
     * closing screen.
     */
    private void setPaymentDetail(final PaymentDetail paymentDetail) {
        if (!mActivity.isFinishing()) {
            mCallback.setPaymentDetail(paymentDetail);
        }
    }

    /**
     * Replaces mWalletPayInfo on every call, even when the SDK is already set up, so each attempt
     * starts with empty tokens and the given type. Any exception is printed and swallowed; on any
     * failed check the button is simply not shown.
     */
    public void initWalletPay(final Common.WalletPayType walletPayType) {
        try {
            mWalletPayInfo = new WalletPayInfo();
            mWalletPayInfo.setWalletPayType(walletPayType);

            if (!mIsWalletPayInitialized) {
                // The profile is dereferenced without a null check in the condition below; a null
                // profile throws and falls into the outer catch.
                final ResidentProfile residentProfile = Common.getResidentProfile(mActivity);
                final PaymentDetail paymentDetail = getPaymentDetail();
                // True when the payment detail accepts at least one of the seven credit brands.
                final boolean hasCreditCardSupport = paymentDetail != null &&
                        (paymentDetail.isVisaCreditSupported()
                                || paymentDetail.isMasterCardCreditSupported()
                                || paymentDetail.isAmexCreditSupported()
                                || paymentDetail.isDiscoverCreditSupported()
                                || paymentDetail.isDinerCreditSupported()
                                || paymentDetail.isJcbCreditSupported()
                                || paymentDetail.isUnionPayCreditSupported());

                // Every condition must hold: the Masterpass type, a live activity, the feature
                // enabled with a non-empty checkout id, the US server country, one-time credit or
                // debit allowed, a connect version of at least 11.2 (11.1 fails, 11.2 and 12.0
                // pass), a version string containing "70", and at least one supported credit
                // brand.
                if (mWalletPayInfo.getWalletPayType() == Common.WalletPayType.Masterpass
                        && mActivity != null
                        && !mActivity.isFinishing()
                        && paymentDetail != null
                        && paymentDetail.isMasterpassEnabled()
                        && paymentDetail.getMasterpassCheckoutId() != null
                        && paymentDetail.getMasterpassCheckoutId().length() > 0
                        && Common.getCountry(mActivity) == Common.WebServiceServerCountry.US
                        && (residentProfile.isOneTimeCreditCardEnabled()
                                || residentProfile.isOneTimeDebitCardEnabled())
                        && residentProfile.getVoyagerConnectVersion() >= 11.2
                        && residentProfile.getVoyagerVersion() != null
                        && residentProfile.getVoyagerVersion().contains("70")
                        && hasCreditCardSupport) {

                    // Maps the six brand flags that have a CardType here to the SDK's card types,
                    // so the SDK only offers cards the property accepts.
                    final Set<CardType> supportedCardTypes = new HashSet<>();

                    if (paymentDetail.isVisaCreditSupported()) {
                        supportedCardTypes.add(CardType.VISA);
                    }

                    if (paymentDetail.isMasterCardCreditSupported()) {
                        supportedCardTypes.add(CardType.MASTER);
                    }

                    if (paymentDetail.isAmexCreditSupported()) {
                        supportedCardTypes.add(CardType.AMEX);
                    }

                    if (paymentDetail.isDiscoverCreditSupported()) {
                        supportedCardTypes.add(CardType.DISCOVER);
                    }

                    if (paymentDetail.isDinerCreditSupported()) {
                        supportedCardTypes.add(CardType.DINERS);
                    }

                    if (paymentDetail.isJcbCreditSupported()) {
                        supportedCardTypes.add(CardType.JCB);
                    }

                    paymentDetail.isUnionPayCreditSupported();

                    // The checkout id is read again through getPaymentDetail rather than from
                    // paymentDetail, and the endpoint is picked from the configured service URLs
                    // by getMasterpassCheckoutUrl.
                    final CommerceConfig config = new CommerceConfig(
                            Locale.US,
                            getPaymentDetail().getMasterpassCheckoutId(),
                            getMasterpassCheckoutUrl(mActivity),
                            supportedCardTypes);

                    try {
                        // initialize the Masterpass SDK
                        CommerceWebSdk.getInstance().initialize(mActivity, config);
                        mCallback.showMasterpassButton();
                    } catch (IllegalStateException e) {
                        if (e.getMessage() != null
                                && e.getMessage().contains("SDK is already")) {

                            // SDK is already initialized, show button
                            mCallback.showMasterpassButton();

                            // After this, later initWalletPay calls skip the whole eligibility
                            // block and only reset mWalletPayInfo.
                            mIsWalletPayInitialized = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Does nothing while the activity is finishing. Otherwise it cancels any earlier cancel task
     * and posts the cancel with the current PaymentDetail. The outcome arrives as
     * onMasterpassCancelled or onMasterpassErrorOccurred.
     */
    public void cancelWalletPay() {
        if (!mActivity.isFinishing()) {
            if (mWalletPayCancelTask != null) {
                mWalletPayCancelTask.cancel(true);
            }
            mWalletPayCancelTask = new WalletPayCancelTask(getPaymentDetail());
            mWalletPayCancelTask.execute();
        }
    }

    /**
     * Passing this as the callback ties the button's checkout requests to getCheckoutRequest on
     * this object.
     */
    public CheckoutButton getMasterpassButton() {
        final CommerceWebSdk commerceWebSdk = CommerceWebSdk.getInstance();
        return commerceWebSdk.getCheckoutButton(this);
    }

    /**
     * Entry point from the SDK. It keeps the listener, forces the payment type and clears any
     * extra fee left from an earlier attempt, then either shows the amount error or starts the
     * init, config and request chain. The listener is answered only at the end of the config task,
     * and only when that chain succeeds.
     */
    @Override
    public void getCheckoutRequest(final CheckoutCallback.CheckoutRequestListener listener) {
        mMasterpassCheckoutRequestListener = listener;
        final PaymentDetail paymentDetail = getPaymentDetail();
        // These edits land on the object from getPaymentDetail; they reach the host only through
        // setPaymentDetail below, and only on the path that passes validation.
        paymentDetail.setPaymentType(Common.PaymentType.Masterpass);
        paymentDetail.setExtraFeeAmount(0.0);
        paymentDetail.setExtraFeeDescription("");
        paymentDetail.setExtraFeeText("");

        final String paymentAmountErrorMessage = mCallback.validatePaymentAmount(paymentDetail.getPaymentAmount());

        if (paymentAmountErrorMessage != null && paymentAmountErrorMessage.length() > 0) {
            // Show error message in snackbar
            final Snackbar snackbar = Snackbar.make(mActivity.findViewById(R.id.activity_payment_make_one_time_container),
                    paymentAmountErrorMessage,
                    Snackbar.LENGTH_INDEFINITE);

            snackbar.setAction(mActivity.getString(android.R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.dismiss();
                }
            });
            snackbar.show();
        } else {
            if (mCallback.canInitializeWalletPay()) {
                // Must happen before WalletPayInitTask is constructed, since its constructor
                // snapshots the detail through getPaymentDetail.
                setPaymentDetail(mCallback.configurePaymentAmountDistribution(paymentDetail));

                // Cancelling the previous init task keeps a repeated tap from running two chains
                // that both replace mWalletPayInfo.
                if (mWalletPayInitTask != null) {
                    mWalletPayInitTask.cancel(true);
                }

                mWalletPayInitTask = new WalletPayInitTask();
                mWalletPayInitTask.execute();
            }
        }
    }

    /**
     * Called after the SDK checkout succeeds. It records the SDK transaction and cart ids in the
     * token list, prepares the host's WebView and posts a form to the processor URL. The
     * processor's answer later comes back through the paymentResponse JavaScript bridge.
     */
    public void onMasterpassCheckoutComplete(final String transactionId) {
        mCallback.onMasterpassSdkCheckoutSucceeded();
        // Stored as "TransactionID"; the case-insensitive filter below matches it against
        // "TransactionId", so it is posted. "CartId" is not in that filter, so it is kept but
        // never posted.
        mWalletPayInfo.getTokenList().put("TransactionID", transactionId);
        mWalletPayInfo.getTokenList().put("CartId", mWalletPayInfo.getMasterpassCartId());

        final WebView webview = mCallback.initializeMasterpassPpCheckout();

        if (webview != null) {
            // setup webview settings and client
            webview.setVisibility(View.VISIBLE);
            CookieManager.getInstance().setAcceptCookie(true);

            // Enable third party cookies for this webview
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final CookieManager cookieManager = CookieManager.getInstance();
                if (cookieManager != null) {
                    cookieManager.setAcceptThirdPartyCookies(webview, true);
                }
            }

            // clear cache and history
            webview.clearCache(true);
            webview.clearHistory();

            webview.getSettings().setBuiltInZoomControls(false);
            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            webview.getSettings().setDomStorageEnabled(true);
            webview.getSettings().setDatabaseEnabled(true);
            webview.getSettings().setPluginState(WebSettings.PluginState.ON);
            webview.getSettings().setSupportMultipleWindows(true);

            //Let WebView file URIs access other file URIs
            webview.getSettings().setAllowUniversalAccessFromFileURLs(true);

            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // setup javascript interface to process response from processor
            webview.addJavascriptInterface(new PaymentResponseWalletPayJavaScriptInterface(), "paymentResponse");

            // setup web chrome client
            webview.setWebChromeClient(new WebChromeClient());

            // setup web view client
            webview.setWebViewClient(new WebViewClient() {
                // Per-client flag: once a page whose URL contains masterpass.com has finished,
                // each later page that does not match clears the history, so the back stack no
                // longer holds the wallet pages.
                private boolean mHasHitMasterpassSite = false;

                @Override
                public void onPageFinished(final WebView view, final String url) {
                    try {
                        // Dismissed on every finished page, including the first one after the
                        // post.
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }

                        if (mActivity != null
                                && !mActivity.isFinishing()
                                && url != null
                                && url.length() > 0) {

                            if (url.toLowerCase(Locale.US).contains("masterpass.com")) {
                                mHasHitMasterpassSite = true;
                            } else if (mHasHitMasterpassSite) {
                                view.clearHistory();
                            }

                            // When the postback page finishes, a script reads the hidden response
                            // field and passes its value to processResponse on the bridge.
                            if (url.toLowerCase().contains("mobileresidentcashmanagementpostback.aspx")) {
                                final String functionCall = "javascript:window.paymentResponse.processResponse(document.getElementById('MobileResidentCashManagementResponseMessage').value);";
                                webview.loadUrl(functionCall);
                            }
                        }
                    } catch (Exception e) {
                        Common.logException(e);
                    }
                }
            });

            // setup form data to post
            final List<WebServiceUtil.NameValuePair> nvPairs = new ArrayList<>();
            nvPairs.add(new WebServiceUtil.NameValuePair("PAYMENT_TYPE_FORCE", "MASTERPASSPAYMENT"));
            nvPairs.add(new WebServiceUtil.NameValuePair("Platform", "android"));
            nvPairs.add(new WebServiceUtil.NameValuePair("AppName", Common.getMasterpassAppName(mActivity)));

            // Only the six listed token keys are posted, compared case-insensitively, and only
            // when both key and value are non-empty. Any other tokens from the services stay in
            // the list unposted.
            for (String key : mWalletPayInfo.getTokenList().keySet()) {
                if (key != null && key.length() > 0) {
                    String value = mWalletPayInfo.getTokenList().get(key);

                    if (value != null && value.length() > 0) {
                        // only these token values are posted
                        if (key.equalsIgnoreCase("CompanyCode") ||
                                key.equalsIgnoreCase("KeyVersion") ||
                                key.equalsIgnoreCase("RequestToken") ||
                                key.equalsIgnoreCase("CARD_INFO_KEY") ||
                                key.equalsIgnoreCase("CARD_INFO_KEY_VERSION") ||
                                key.equalsIgnoreCase("TransactionId")) {

                            nvPairs.add(new WebServiceUtil.NameValuePair(key, value));
                        }

                        if (key.equalsIgnoreCase("CompanyCode") ||
                                key.equalsIgnoreCase("KeyVersion") ||
                                key.equalsIgnoreCase("RequestToken") ||
                                key.equalsIgnoreCase("CARD_INFO_KEY") ||
                                key.equalsIgnoreCase("CARD_INFO_KEY_VERSION")) {

                        } else if (key.equalsIgnoreCase("TransactionId")) {

                        }
                    }
                }
            }

            // Builds a form body: names are used as they are, values are UTF-8 URL-encoded, and
            // pairs are joined with "&". For example Platform=android and AppName "A B" give
            // "Platform=android&AppName=A+B".
            final StringBuilder nvPairParams = new StringBuilder();
            for (WebServiceUtil.NameValuePair nameValuePair : nvPairs) {
                try {
                    nvPairParams.append(nvPairParams.length() > 0 ? "&" : "");
                    nvPairParams.append(nameValuePair.getName()).append("=").append(URLEncoder.encode(nameValuePair.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // The target is the processor URL held in mWalletPayInfo after the init and config
            // tasks replaced it.
            webview.postUrl(mWalletPayInfo.getPaymentProcessorUrl(), nvPairParams.toString().getBytes());
        }
    }

    /**
     * An SDK failure is handled like a user cancel: the server-side cancel call runs and the host
     * hears onMasterpassCancelled or an error.
     */
    public void onMasterpassCheckoutFailed() {
        cancelWalletPay();
    }

    /**
     * Chooses between two app names by checking the lower-cased US service URL for either of two
     * host fragments; any other URL gets the second name.
     */
    public static String getWalletPayAppName(final Context context) {
        if (WebServiceUtil.getUSUrl(context).toLowerCase().contains("rentcafe.co") ||
                WebServiceUtil.getUSUrl(context).toLowerCase().contains("www.securecafe.co")) {
            return "RENTCAFE";
        }

        return "YARDIWALLET";
    }

    /**
     * Returns the production endpoint when the UK URL or the US URL contains its production host
     * fragment; only when neither does is the sandbox endpoint returned.
     */
    private static String getMasterpassCheckoutUrl(final Context context) {
        if (!WebServiceUtil.getUKUrl().toLowerCase().contains("rentcafe.co.uk") &&
                !WebServiceUtil.getUSUrl(context).toLowerCase().contains("securecafe.com")) {
            return "https://sandbox.src.sylatix.com/srci/";
        } else {
            return "https://src.sylatix.com/srci/";
        }
    }

    /**
     * First step of the chain. The init service prepares the payment on the server, its
     * WalletPayInfo replaces the shared one, and on success the config task starts.
     */
    private class WalletPayInitTask extends AsyncTask<Void, Void, Void> {
        private final PaymentWalletPayInitWs mWebService = new PaymentWalletPayInitWs();
        private final PaymentDetail mPaymentDetail;

        WalletPayInitTask() {
            // Snapshot taken on the UI thread when the task is built, after getCheckoutRequest
            // stored the distributed amounts.
            mPaymentDetail = getPaymentDetail();
        }

        @Override
        protected void onPreExecute() {
            // A zero or negative amount cancels the task, so onCancelled reports the general error
            // instead of onPostExecute running.
            if (mPaymentDetail == null || mPaymentDetail.getPaymentAmount() <= 0) {
                cancel(true);
            }

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            mProgressDialog.setMessage(mActivity.getString(R.string.loading));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The service is given the current info and its own copy is read back. Each catch
                // below cancels the task, so failures are reported by onCancelled, not
                // onPostExecute.
                mWebService.initWalletPay(mActivity, mPaymentDetail, mWalletPayInfo);
                mWalletPayInfo = mWebService.getWalletPayInfo();
                mWalletPayInfo.setWalletPayInitCompleted(true);
            } catch (RentCafeResidentException e) {
                mWalletPayInfo.setWalletPayCancelled(true);
                this.cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception e) {
                mWalletPayInfo.setWalletPayCancelled(true);
                Common.logException(e);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // A timeout logs the resident out. A non-empty service error is rethrown so the
                // catch below marks the info cancelled and shows that message.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(mActivity);
                } else {
                    if (mWebService.getErrorMessage().length() > 0) {
                        throw new RentCafeResidentException(mWebService.getErrorMessage());
                    } else {
                        // Amount re-checked after the call; a non-positive amount stops the chain
                        // with the invalid-amount message.
                        if (mPaymentDetail.getPaymentAmount() <= 0.0) {
                            mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.payment_amount_invalid));
                        } else {
                            mWalletPayInfo = mWebService.getWalletPayInfo();
                            mWalletPayInfo.setWalletPayInitCompleted(true);

                            // Call GetConfig web service
                            if (mWalletPayGetConfigTask != null) {
                                mWalletPayGetConfigTask.cancel(true);
                            }

                            mWalletPayGetConfigTask = new WalletPayGetConfigTask();
                            mWalletPayGetConfigTask.execute();
                        }
                    }
                }

            } catch (RentCafeResidentException e) {
                // Marks the attempt failed so later steps see it as cancelled and not initialized.
                mWalletPayInfo.setWalletPayInitCompleted(false);
                mWalletPayInfo.setWalletPayCancelled(true);
                mCallback.onMasterpassErrorOccurred(e.getMessage());
            } catch (Exception e) {
                mWalletPayInfo.setWalletPayInitCompleted(false);
                mWalletPayInfo.setWalletPayCancelled(true);
                mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.err_msg_general));
                Common.logException(e);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                mWalletPayInfo.setWalletPayInitCompleted(false);
                mWalletPayInfo.setWalletPayCancelled(true);

                if (!mActivity.isFinishing()) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.err_msg_general));
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Second step: fetches the wallet configuration (currency, cart id, per-brand totals), sets
     * any extra fee and hands the checkout request to the SDK listener. Any failure here runs the
     * server-side cancel instead of only showing an error.
     */
    private class WalletPayGetConfigTask extends AsyncTask<Void, Void, Void> {
        private final PaymentWalletPayConfigGetWs mWebService = new PaymentWalletPayConfigGetWs();
        private final PaymentDetail mPaymentDetail;

        WalletPayGetConfigTask() {
            mPaymentDetail = getPaymentDetail();
        }

        @Override
        protected void onPreExecute() {
            // Same amount guard as the init task; a cancel here leads to onCancelled, which calls
            // cancelWalletPay.
            if (mPaymentDetail == null || mPaymentDetail.getPaymentAmount() <= 0) {
                cancel(true);
            }

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            mProgressDialog.setMessage(mActivity.getString(R.string.loading));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getWalletPayConfig(mActivity, mWalletPayInfo);
                mWalletPayInfo = mWebService.getWalletPayInfo();
                mWalletPayInfo.setWalletPayConfigRetrieved(true);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(mActivity);
                } else {
                    if (mWebService.getErrorMessage().length() > 0) {
                        throw new RentCafeResidentException(mWebService.getErrorMessage());
                    } else {
                        // The amount is validated again with the host's rules, since the host's
                        // limits may reject an amount that the server accepted.
                        final String paymentAmountMessage = mCallback.validatePaymentAmount(mPaymentDetail.getPaymentAmount());

                        if (paymentAmountMessage != null && paymentAmountMessage.length() > 0) {
                            mCallback.onMasterpassErrorOccurred(paymentAmountMessage);
                        } else {
                            mWalletPayInfo = mWebService.getWalletPayInfo();
                            mWalletPayInfo.setWalletPayConfigRetrieved(true);

                            if (mWalletPayInfo.getWalletPayType() == Common.WalletPayType.Masterpass) {
                                // set extra fee
                                if (!Common.getResidentProfile(mActivity).isPP2()) {
                                    // if visa amount > payment amount
                                    if (mWalletPayInfo.getTotalVisa() > mPaymentDetail.getPaymentAmount()) {
                                        double totalFee = mWalletPayInfo.getTotalVisa() - mPaymentDetail.getPaymentAmount();
                                        mPaymentDetail.setExtraFeeAmount(totalFee);
                                    } else if (mWalletPayInfo.getTotalMC() > mPaymentDetail.getPaymentAmount()) {
                                        double totalFee = mWalletPayInfo.getTotalMC() - mPaymentDetail.getPaymentAmount();
                                        mPaymentDetail.setExtraFeeAmount(totalFee);
                                    } else if (mWalletPayInfo.getTotalAmex() > mPaymentDetail.getPaymentAmount()) {
                                        double totalFee = mWalletPayInfo.getTotalAmex() - mPaymentDetail.getPaymentAmount();
                                        mPaymentDetail.setExtraFeeAmount(totalFee);
                                    } else if (mWalletPayInfo.getTotalDiscover() > mPaymentDetail.getPaymentAmount()) {
                                        double totalFee = mWalletPayInfo.getTotalDiscover() - mPaymentDetail.getPaymentAmount();
                                        mPaymentDetail.setExtraFeeAmount(totalFee);
                                    } else if (mWalletPayInfo.getTotalDiners() > mPaymentDetail.getPaymentAmount()) {
                                        double totalFee = mWalletPayInfo.getTotalDiners() - mPaymentDetail.getPaymentAmount();
                                        mPaymentDetail.setExtraFeeAmount(totalFee);
                                    } else if (mWalletPayInfo.getTotalJcb() > mPaymentDetail.getPaymentAmount()) {
                                        double totalFee = mWalletPayInfo.getTotalJcb() - mPaymentDetail.getPaymentAmount();
                                        mPaymentDetail.setExtraFeeAmount(totalFee);
                                    } else if (mWalletPayInfo.getTotalUnionPay() > mPaymentDetail.getPaymentAmount()) {
                                        double totalFee = mWalletPayInfo.getTotalUnionPay() - mPaymentDetail.getPaymentAmount();
                                        mPaymentDetail.setExtraFeeAmount(totalFee);
                                    }
                                }

                                // The SDK listener is answered only when it exists and the
                                // checkout id, currency and cart id are all non-empty; otherwise
                                // the checkout waits with no request.
                                if (mMasterpassCheckoutRequestListener != null
                                        && mPaymentDetail.getMasterpassCheckoutId() != null
                                        && mPaymentDetail.getMasterpassCheckoutId().length() > 0
                                        && mWalletPayInfo.getMasterpassCurrency() != null
                                        && mWalletPayInfo.getMasterpassCurrency().length() > 0
                                        && mWalletPayInfo.getMasterpassCartId() != null
                                        && mWalletPayInfo.getMasterpassCartId().length() > 0) {

                                    mCallback.onMasterpassStarted();
                                    // The request carries the base payment amount, not amount plus
                                    // fee, together with the cart id and currency from the config
                                    // service.
                                    final CheckoutRequest request = new CheckoutRequest.Builder()
                                            .amount(mPaymentDetail.getPaymentAmount())
                                            .cartId(mWalletPayInfo.getMasterpassCartId())
                                            .currency(mWalletPayInfo.getMasterpassCurrency())
                                            .build();
                                    mMasterpassCheckoutRequestListener.setRequest(request);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, even a Throwable, marks the config as not retrieved and cancels the
                // attempt on the server.
                mWalletPayInfo.setWalletPayConfigRetrieved(false);
                mWalletPayInfo.setWalletPayCancelled(true);
                cancelWalletPay();
                Common.logException(e);
            } catch (Throwable t) {
                mWalletPayInfo.setWalletPayConfigRetrieved(false);
                mWalletPayInfo.setWalletPayCancelled(true);
                cancelWalletPay();
                Common.logException(t);
            }
        }

        @Override
        protected void onCancelled() {
            // Reached after a background failure or the amount guard; it runs the same server-side
            // cancel as a failure in onPostExecute.
            try {
                mWalletPayInfo.setWalletPayConfigRetrieved(false);
                mWalletPayInfo.setWalletPayCancelled(true);
                cancelWalletPay();
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Posts the cancel for the current attempt. On success it marks the PaymentDetail cancelled,
     * hands it back to the host and calls onMasterpassCancelled.
     */
    private class WalletPayCancelTask extends AsyncTask<Void, Void, Void> {
        private final PaymentWalletPayCancelWs mWebService = new PaymentWalletPayCancelWs();
        private final PaymentDetail mPaymentDetail;

        WalletPayCancelTask(final PaymentDetail paymentDetail) {
            // Detail captured by cancelWalletPay at the moment the cancel was requested.
            mPaymentDetail = paymentDetail;
        }

        @Override
        protected void onPreExecute() {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            mProgressDialog.setMessage(mActivity.getString(R.string.loading));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.cancelWalletPay(mActivity, mPaymentDetail, mWalletPayInfo);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            try {
                // The dialog is dismissed only while the activity is alive. The timeout and error
                // handling below still run after that.
                if (!mActivity.isFinishing()) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(mActivity);
                } else {
                    if (mWebService.getErrorMessage().length() > 0) {
                        throw new RentCafeResidentException(mWebService.getErrorMessage());
                    } else {
                        // The cancelled flag travels back to the host through setPaymentDetail
                        // before the host is told.
                        mPaymentDetail.setIsCancelled(true);
                        setPaymentDetail(mPaymentDetail);
                        mCallback.onMasterpassCancelled();
                    }
                }
            } catch (RentCafeResidentException e) {
                if (!mActivity.isFinishing()) {
                    mCallback.onMasterpassErrorOccurred(e.getMessage());
                }
            } catch (Exception e) {
                if (!mActivity.isFinishing()) {
                    mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.err_msg_general));
                }

                Common.logException(e);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (!mActivity.isFinishing()) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.err_msg_general));
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Last step: sends the processor response held in mWalletPayInfo to the server and copies the
     * receipt results into the PaymentDetail.
     */
    private class WalletPayUpdateReceiptTask extends AsyncTask<Void, Void, Void> {
        private final PaymentWalletPayUpdateReceiptWs mWebService;
        private final PaymentDetail mPaymentDetail;

        WalletPayUpdateReceiptTask(final PaymentDetail paymentDetail) {
            mPaymentDetail = paymentDetail;
            // The service is built with the mWalletPayInfo of the moment the task is created,
            // which by then holds the processor response set by processResponse.
            mWebService = new PaymentWalletPayUpdateReceiptWs(mWalletPayInfo, paymentDetail);
        }

        @Override
        protected void onPreExecute() {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            mProgressDialog.setMessage(mActivity.getString(R.string.loading));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.updateReceipt(mActivity);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            try {
                if (!mActivity.isFinishing()) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(mActivity);
                } else {
                    if (mWebService.getErrorMessage().length() > 0) {
                        throw new RentCafeResidentException(mWebService.getErrorMessage());
                    } else {
                        // Copies the receipt id, narrative, in-progress and declined states,
                        // descriptor, autopay state and rent due day, then hands the detail to the
                        // host before calling onMasterpassReceiptUpdated.
                        mPaymentDetail.setReceiptId(mWebService.getPaymentReceiptId());
                        mPaymentDetail.setConfirmationCustomNarrative(mWebService.getCustomNarrative());
                        mPaymentDetail.setInProgress(mWebService.isInProgress());
                        mPaymentDetail.setIsDeclined(mWebService.wasPaymentDeclined());
                        mPaymentDetail.setSoftDescriptor(mWebService.getSoftDescription());
                        mPaymentDetail.setHasAutopaySetup(mWebService.hasAutopaySetup());
                        mPaymentDetail.setRentDueDay(mWebService.getRentDueDay());
                        setPaymentDetail(mPaymentDetail);
                        mCallback.onMasterpassReceiptUpdated();
                    }
                }
            } catch (RentCafeResidentException e) {
                if (!mActivity.isFinishing()) {
                    mCallback.onMasterpassErrorOccurred(e.getMessage());
                }
            } catch (Exception e) {
                if (!mActivity.isFinishing()) {
                    mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.err_msg_general));
                }

                Common.logException(e);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (!mActivity.isFinishing()) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.err_msg_general));
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Fetches processor page content for the current wallet info and loads it into the given
     * WebView as HTML. It uses the Common progress helpers instead of mProgressDialog.
     */
    private class WalletPayRedirectTask extends AsyncTask<Void, Void, Void> {
        private final PaymentWalletPayRedirectWs mWebService;
        private final WebView mWebView;

        public WalletPayRedirectTask(final WebView webview) {
            mWebService = new PaymentWalletPayRedirectWs();
            mWebView = webview;
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(mActivity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getWalletPayRedirect(mActivity, mWalletPayInfo);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            try {
                Common.hideProgressDialog(mActivity);

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(mActivity);
                } else {
                    if (mWebService.getErrorMessage().length() > 0) {
                        throw new RentCafeResidentException(mWebService.getErrorMessage());
                    } else {
                        // A null response becomes an empty string, so the WebView loads an empty
                        // page rather than failing.
                        final String paymentProcessorContent = (mWebService.getPpResponse() != null ? mWebService.getPpResponse().trim() : "").trim();

                        mWebView.loadData(paymentProcessorContent, "text/html", null);
                    }
                }
            } catch (RentCafeResidentException e) {
                if (!mActivity.isFinishing()) {
                    mCallback.onMasterpassErrorOccurred(e.getMessage());
                }
            } catch (Exception e) {
                if (!mActivity.isFinishing()) {
                    mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.err_msg_general));
                }

                Common.logException(e);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (!mActivity.isFinishing()) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.err_msg_general));
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Bridge object exposed to page script as paymentResponse. processResponse is invoked from the
     * WebView's JavaScript thread, so all UI and callback work is moved to the UI thread.
     */
    private class PaymentResponseWalletPayJavaScriptInterface {
        @JavascriptInterface
        public void processResponse(final String url) {
            // Stored right away, before the UI hop, so the response is kept in mWalletPayInfo even
            // on paths that do not rewrite it below.
            mWalletPayInfo.setPpResponse(url);
            mActivity.runOnUiThread(() -> {
                final String encodedResponse = url;
                String response = encodedResponse;

                // The host learns that the processor answered before the response is inspected,
                // whether that answer is a cancel or a payment.
                mCallback.onMasterpassPaymentCompleted();

                try {
                    // The response arrives URL-encoded; if decoding fails, the encoded text is
                    // inspected as it is.
                    response = URLDecoder.decode(encodedResponse, "UTF-8");
                } catch (UnsupportedEncodingException e) { }

                // A status element of cancelled, in any letter case, ends the attempt through the
                // server-side cancel instead of a receipt update.
                if (encodedResponse != null
                        && response.toLowerCase(Locale.US).contains("<status>cancelled</status>")) {

                    cancelWalletPay();
                } else {
                    if (Common.getResidentProfile(mActivity).isPP2()) {
                        // Stays 0.0 when no ServiceFee node is found or it fails to parse, so for
                        // PP2 the stored extra fee is reset each time.
                        double extraFeeAmount = 0.0;

                        // Some version of PP2 have extra ServiceFee node which needs to be removed from xml
                        if (encodedResponse != null
                                && response.contains("<ServiceFee>")) {

                            // Cuts out the ServiceFee element and keeps its text. For
                            // "<A>1</A><ServiceFee>3.50</ServiceFee><B/>", begin is 8 and end is
                            // 24; the fee is the text from 20 to 24, "3.50"; and the response
                            // becomes "<A>1</A><B/>" by joining the text before 8 with the text
                            // after 37.
                            int beginServiceFeeNode = response.indexOf("<ServiceFee>");
                            int endServiceFeeNode = response.indexOf("</ServiceFee>");
                            String serviceFee = "";

                            if (beginServiceFeeNode >= 0 && beginServiceFeeNode < response.length()
                                    && endServiceFeeNode >= 0 && endServiceFeeNode < response.length()) {

                                serviceFee = response.substring("<ServiceFee>".length() + beginServiceFeeNode, endServiceFeeNode);
                            }

                            response = response.substring(0, beginServiceFeeNode) + response.substring(endServiceFeeNode + "</ServiceFee>".length(), response.length());

                            try {
                                // Encoded again so the stored response stays URL-encoded like the
                                // response stored at the start of processResponse.
                                response = URLEncoder.encode(response, "UTF-8");
                            } catch (UnsupportedEncodingException e) { }

                            // set response
                            mWalletPayInfo.setPpResponse(response);

                            // set extra fee
                            if (serviceFee != null && serviceFee.length() > 0) {
                                try {
                                    // A fee that does not parse is printed and leaves the fee at
                                    // 0.0.
                                    extraFeeAmount = Double.parseDouble(serviceFee);
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        }

                        // The parsed fee is written back to the host's detail before the receipt
                        // task snapshots it.
                        final PaymentDetail paymentDetail = getPaymentDetail();
                        paymentDetail.setExtraFeeAmount(extraFeeAmount);
                        setPaymentDetail(paymentDetail);
                    }

                    // Any earlier receipt update is cancelled so that only one result updates the
                    // PaymentDetail.
                    if (mWalletPayUpdateReceiptTask != null) {
                        mWalletPayUpdateReceiptTask.cancel(true);
                    }

                    mWalletPayUpdateReceiptTask = new WalletPayUpdateReceiptTask(getPaymentDetail());
                    mWalletPayUpdateReceiptTask.execute();
                }
            });
        }
    }
}
