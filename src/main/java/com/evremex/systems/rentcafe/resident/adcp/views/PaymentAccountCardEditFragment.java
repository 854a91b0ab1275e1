/*
 * Shows a payment processor web page for adding or editing a card or bank account, and returns its
 * result to the caller. When the activity is created, a background task fetches the page HTML and
 * loads it into this fragment's WebView. When the page lands on the postback URL, injected
 * JavaScript passes a hidden field's value into the "paymentResponse" bridge. The bridge either
 * reports a user cancel or starts a post task that sends the response to the server. Results go
 * through AccountPaymentCreditCardEditCallback, checked on the target fragment first and then on
 * the activity; back presses go through a discard confirmation.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentProcessorPageGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentProcessorPostResponseAchWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentProcessorPostResponseWs;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PaymentAccountCardEditFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PaymentAccountCardEditFragment extends Fragment implements Common.OnBackClickListener {

    /**
     * Keys under which newInstance stores the arguments that onCreate reads back.
     */
    private static final String BUNDLE_KEY_PAYMENT_TYPE = "bundle_key_payment_type";
    private static final String BUNDLE_KEY_CARD_ID_TO_EDIT = "card_id_to_edit";
    public static final String FRAGMENT_NAME = "payment_accounts_credit_card_edit";
    /**
     * Stays null if the argument is missing. It is sent with the page request and decides whether
     * the ACH service is used after posting.
     */
    private Common.PaymentType mPaymentType;
    /**
     * Zero unless an id is passed. A value of 0 or less is posted as a new card, and exactly 0 is
     * logged as "created" rather than "edited".
     */
    private long mCardIdToEdit = 0;
    /**
     * Kept so that an earlier fetch can be cancelled before a new one starts, and so onStop can
     * cancel it.
     */
    private PaymentProcessorPageGetTask mGetPageTask;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of PaymentAccountCardEditFragment.
     */
    public static PaymentAccountCardEditFragment newInstance(Common.PaymentType type, long cardIdToEdit) {
        PaymentAccountCardEditFragment fragment = new PaymentAccountCardEditFragment();
        Bundle args = new Bundle();
        // The type is stored by enum name, and onCreate rebuilds it with valueOf. A null type
        // throws here.
        args.putString(BUNDLE_KEY_PAYMENT_TYPE, type.name());
        args.putLong(BUNDLE_KEY_CARD_ID_TO_EDIT, cardIdToEdit);
        fragment.setArguments(args);
        return fragment;
    }

    public PaymentAccountCardEditFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so the menu callbacks below are called for this fragment.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            if (getArguments().containsKey(BUNDLE_KEY_PAYMENT_TYPE))
                mPaymentType = Common.PaymentType.valueOf(getArguments().getString(BUNDLE_KEY_PAYMENT_TYPE));

            if (getArguments().containsKey(BUNDLE_KEY_CARD_ID_TO_EDIT))
                mCardIdToEdit = getArguments().getLong(BUNDLE_KEY_CARD_ID_TO_EDIT);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The step menu is inflated, but onPrepareOptionsMenu then hides every item.
        inflater.inflate(R.menu.fragment_payment_one_time_step, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Close asks for confirmation and finishes the activity only if the user confirms. It
            // falls through to super and is not reported as consumed.
            case R.id.action_close:
                Common.showConfirmCancelDialog(getActivity(), view -> getActivity().finish());

                break;

            case android.R.id.home:
                // Up is routed through the activity's back handling and reported as consumed.
                getActivity().onBackPressed();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides each item every time the menu is prepared, so none of them shows while this
        // fragment is in place.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(false);
        }
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout's root must be a WebView; both the cast here and the cast when the HTML is
        // loaded depend on it.
        final WebView webview = (WebView) inflater.inflate(R.layout.fragment_payment_accounts_credit_card_edit, container, false);
        webview.getSettings().setBuiltInZoomControls(false);
        // JavaScript must be on for the injected call and the bridge to work.
        webview.getSettings().setJavaScriptEnabled(true);

        // The name "paymentResponse" must match the window.paymentResponse call injected below.
        webview.addJavascriptInterface(new PaymentResponseJavaScriptInterface(), "paymentResponse");

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // Skips null or empty URLs. The lowercase check lets the postback page match in
                // any letter case.
                if (url != null && url.length() > 0) {
                    if (url.toLowerCase().contains("mobileresidentcashmanagementpostback.aspx")) {
                        // Reads the hidden response field from the postback page and hands its
                        // value to PaymentResponseJavaScriptInterface.processResponse.
                        webview.loadUrl("javascript:window.paymentResponse.processResponse(document.getElementById('MobileResidentCashManagementResponseMessage').value);");
                    }
                }
            }
        });

        return webview;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());

        // Cancels any earlier fetch so only one result reaches the WebView. The thread pool
        // executor keeps this task from waiting behind other AsyncTasks on the default serial
        // executor.
        if (mGetPageTask != null)
            mGetPageTask.cancel(true);

        mGetPageTask = new PaymentProcessorPageGetTask();
        mGetPageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including returns from the background.
        Common.checkUserInactivity(getActivity());

        Common.setCustomTitle(getActivity(), getString(R.string.payment_account_cc_title));

        // The status bar color API only exists from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public void onStop() {
        try {
            // Only the page fetch is cancelled here; a post task that is already running
            // continues.
            if (mGetPageTask != null)
                mGetPageTask.cancel(true);
        } catch (Exception ex) {
            Common.logException(ex);
        }

        super.onStop();
    }

    private void confirmCancelEdit() {
        // Skips the dialog when the fragment is detached or the activity is closing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            Common.hideSoftKeyboard(getActivity());

            // On OK, the cancellation goes to the target fragment if it implements the callback,
            // otherwise to the activity. If neither implements it, the back stack is popped.
            Common.createWarningDialog(getActivity(),
                    "",
                    getString(R.string.discard_your_changes),
                    getString(android.R.string.ok), getString(android.R.string.cancel),
                    (dialog12, whichButton) -> {
                        // cancel
                        if (getTargetFragment() != null && getTargetFragment() instanceof AccountPaymentCreditCardEditCallback) {
                            ((AccountPaymentCreditCardEditCallback) getTargetFragment()).onCreditCardEditCancelled();
                        } else if (getActivity() != null && getActivity() instanceof AccountPaymentCreditCardEditCallback)
                            ((AccountPaymentCreditCardEditCallback) getActivity()).onCreditCardEditCancelled();
                        else if (getFragmentManager() != null) {
                            getFragmentManager().popBackStack();
                        }
                    },
                    (dialog1, whichButton) -> dialog1.dismiss());
        }
    }

    @Override
    public boolean onBackClicked() {
        confirmCancelEdit();

        // Returning true tells the caller that the back press was handled here.
        return true;
    }

    private class PaymentResponseJavaScriptInterface {
        @JavascriptInterface
        public void processResponse(final String paymentConfirmation) {
            // JavaScript bridge methods are called on a WebView thread, not the main thread. The
            // work is posted to the main looper before it touches fragment state or starts a task.
            new Handler(Looper.getMainLooper()).post(() -> {
            // A null or empty response is ignored, and the fragment stays on the page.
            if (paymentConfirmation != null && paymentConfirmation.length() > 0) {

                // A response containing the user-cancel marker is reported through
                // onCreditCardEditCompleted, and nothing is posted to the server.
                if (paymentConfirmation.contains("Operation+cancelled+by+user")) {
                    // cancelled
                    if (getTargetFragment() != null && getTargetFragment() instanceof AccountPaymentCreditCardEditCallback) {
                        ((AccountPaymentCreditCardEditCallback) getTargetFragment()).onCreditCardEditCompleted();
                    } else if (getActivity() != null && getActivity() instanceof AccountPaymentCreditCardEditCallback)
                        ((AccountPaymentCreditCardEditCallback) getActivity()).onCreditCardEditCompleted();
                } else {
                    // The new-card flag is true when mCardIdToEdit is 0 or less.
                    new PaymentProcessorPostTask(paymentConfirmation, mCardIdToEdit <= 0).execute();
                }
            }
            });
        }
    }

    private class PaymentProcessorPageGetTask extends AsyncTask<Void, Void, Void> {

        private final PaymentProcessorPageGetWs mWebService = new PaymentProcessorPageGetWs();
        /**
         * The dialog is built when the task is constructed, so the task has to be created while an
         * activity is attached.
         */
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            // If showing the dialog fails, the error is only logged and the fetch still runs.
            try {
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The web service keeps the HTML and any error state. Each catch records what it
                // can and cancels, so onCancelled runs instead of onPostExecute.
                mWebService.paymentProcessorPageGet(getActivity(), mCardIdToEdit, mPaymentType);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (isAdded() && mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // A timeout logs the user out. An empty error message means success, so the HTML
                // is loaded. Any other message is shown in a dialog.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    if (getView() != null)
                        ((WebView) getView()).loadData(mWebService.getPaymentProcessorPageHtml(), "text/html", null);
                } else {
                    if (getActivity() != null)
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                }
            } catch (Exception e) {
                Common.logException(e);
                try {
                    if (getView() != null && isAdded())
                        Snackbar.make(PaymentAccountCardEditFragment.this.getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                } catch (Exception innerException) {
                    Common.logException(innerException);
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Nothing is shown once the fragment has lost its view or been detached.
                if (getView() != null && isAdded()) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    // On a certificate error, the dialog's action retries with a new task, because
                    // an AsyncTask can execute only once.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mGetPageTask = new PaymentProcessorPageGetTask();
                            mGetPageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        // Every other cancellation shows the generic snackbar, so a message stored
                        // from RentCafeResidentException is not displayed.
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    private class PaymentProcessorPostTask extends AsyncTask<Void, Void, Void> {

        private final PaymentProcessorPostResponseWs mWebService = new PaymentProcessorPostResponseWs();
        private final PaymentProcessorPostResponseAchWs mAchWebService = new PaymentProcessorPostResponseAchWs();
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
        /**
         * Set on the main thread in onPreExecute, before doInBackground and onPostExecute read it.
         */
        private boolean mIsInternational = false;
        private final String mResponseMessage;
        private final boolean mIsNewCard;

        PaymentProcessorPostTask(final String paymentConfirmation, final boolean isNewCard) {
            mResponseMessage = paymentConfirmation;
            mIsNewCard = isNewCard;
        }

        @Override
        protected void onPreExecute() {
            try {
                mIsInternational = Common.getResidentProfile(getActivity()).isInternational();

                if (isAdded()) {
                    mProgressDialog.setMessage(getString(R.string.loading));
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                }
            } catch (WindowManager.BadTokenException tokenException) {
                tokenException.printStackTrace();
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // International residents paying by ACH use the ACH service, which takes no
                // new-card flag. Everyone else uses the general service.
                if (mIsInternational && mPaymentType == Common.PaymentType.ACH) {
                    mAchWebService.postPaymentProcessorResponse(getActivity(), mResponseMessage);
                } else {
                    mWebService.postPaymentProcessorResponse(getActivity(), mResponseMessage, mIsNewCard);
                }
            } catch (RentCafeResidentException e) {
                // All three catches store their error on mWebService and cancel, so onCancelled
                // handles every failure in either branch.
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
        protected void onPostExecute(Void result) {

            try {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();

                // Uses the same condition as doInBackground, so the results are read from the
                // service that was actually called.
                if (mIsInternational && mPaymentType == Common.PaymentType.ACH) {
                    if (mAchWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                        Common.timeoutLogout(getActivity());
                    } else if (mAchWebService.getErrorMessage().length() > 0) {
                        if (getActivity() != null)
                            Common.createInformationDialog(getActivity(), "", mAchWebService.getErrorMessage());
                    } else {
                        // Logs "created" only when mCardIdToEdit is exactly 0; any other value is
                        // logged as "edited".
                        Common.logAnalyticCustom(getActivity(), mCardIdToEdit == 0 ? Common.AnalyticsEvent.PaymentAccountCreated.name() : Common.AnalyticsEvent.PaymentAccountEdited.name());
                        Common.getResidentProfile(getActivity());

                        // On ACH success, a thank-you dialog is shown, and its continue button
                        // tells the target fragment or activity that editing is complete. With no
                        // callback implementer, no dialog appears.
                        if (getTargetFragment() != null && getTargetFragment() instanceof AccountPaymentCreditCardEditCallback) {
                            Common.showConfirmationDialog(getActivity(),
                                    new SpannableString(getString(R.string.thank_you)),
                                    getString(R.string.payment_account_ach_added_available_verify),
                                    null,
                                    true,
                                    null,
                                    null,
                                    getString(R.string.label_continue),
                                    view -> ((AccountPaymentCreditCardEditCallback) getTargetFragment()).onCreditCardEditCompleted());
                        } else if (getActivity() != null && getActivity() instanceof AccountPaymentCreditCardEditCallback) {
                            Common.showConfirmationDialog(getActivity(),
                                    new SpannableString(getString(R.string.thank_you)),
                                    getString(R.string.payment_account_ach_added_available_verify),
                                    null,
                                    true,
                                    null,
                                    null,
                                    getString(R.string.label_continue),
                                    view -> ((AccountPaymentCreditCardEditCallback) getActivity()).onCreditCardEditCompleted());
                        }
                    }
                } else {
                    // Same order of checks as the page fetch, but success goes to the callback
                    // directly without a dialog.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                        Common.timeoutLogout(getActivity());
                    } else if (mWebService.getErrorMessage().length() == 0) {
                        Common.logAnalyticCustom(getActivity(), mCardIdToEdit == 0 ? Common.AnalyticsEvent.PaymentAccountCreated.name() : Common.AnalyticsEvent.PaymentAccountEdited.name());
                        if (getTargetFragment() != null && getTargetFragment() instanceof AccountPaymentCreditCardEditCallback) {
                            ((AccountPaymentCreditCardEditCallback) getTargetFragment()).onCreditCardEditCompleted();
                        } else if (getActivity() != null && getActivity() instanceof AccountPaymentCreditCardEditCallback) {
                            ((AccountPaymentCreditCardEditCallback) getActivity()).onCreditCardEditCompleted();
                        }
                    } else {
                        if (getActivity() != null)
                            Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Reached after any exception in doInBackground. The user sees only the generic
                // snackbar, whatever the stored error was.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                if (getView() != null && isAdded())
                    Snackbar.make(PaymentAccountCardEditFragment.this.getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Implemented by either the target fragment or the host activity. The target fragment is
     * checked first everywhere this fragment reports a result.
     */
    public interface AccountPaymentCreditCardEditCallback {
        void onCreditCardEditCompleted();

        void onCreditCardEditCancelled();
    }
}
