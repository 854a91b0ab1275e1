/*
 * Collects the user's email address and asks the web service to send a password-reset email. A
 * text watcher copies every edit into mEmail and refreshes the Next button's look. A click checks
 * mEmail again and starts SendForgotPasswordEmailTask, cancelling any earlier task first. The task
 * calls ForgotPasswordSendEmailWs on a background thread and records failures on that service
 * object. On success, onPostExecute swaps in ForgotPasswordConfirmationFragment with the server's
 * message; a failure ends in onCancelled, which shows an error or a certificate dialog offering a
 * retry, and onStop cancels any running task.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ForgotPasswordSendEmailWs;

public class ForgotPasswordEmailFragment extends Fragment implements Common.OnBackClickListener {
    public static final String FRAGMENT_NAME = "forgot_password_email";

    /**
     * Holds only the latest task: a new click replaces it after cancelling the old one, and a
     * certificate retry also replaces it.
     */
    private SendForgotPasswordEmailTask mSendEmailTask;
    /**
     * Null until the first text change; this stored value is what gets validated and sent, rather
     * than a value read from the field at click time.
     */
    private String mEmail;
    private Button mNextButton;

    public static ForgotPasswordEmailFragment newInstance() {
        return new ForgotPasswordEmailFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password_email, container, false);

        EditText usernameEditText = view.findViewById(R.id.txt_fragment_forgot_password_email);

        if (Common.IS_QA) {
            usernameEditText.setContentDescription(getString(R.string.acc_id_forgot_password_email));
        }

        // On the Done key the button look is refreshed and the keyboard closed; returning false
        // leaves the editor's default handling of the action in place.
        usernameEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateNextButtonState();
                Common.hideSoftKeyboard(getActivity());
            }
            return false;
        });

        usernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                mEmail = s.toString();
                updateNextButtonState();
            }
        });

        mNextButton = view.findViewById(R.id.btn_fragment_forgot_password_email_next);

        if (Common.IS_QA) {
            mNextButton.setContentDescription(getString(R.string.acc_id_forgot_password_next));
        }

        mNextButton
                .getBackground()
                .mutate()
                .setColorFilter(
                        ColorManager
                                .getInstance()
                                .getColor(getActivity(), R.color.secondary),
                        PorterDuff.Mode.SRC_IN);

        mNextButton.setOnClickListener(v -> {
            Common.hideSoftKeyboard(getActivity());

            // The button is only dimmed and never disabled, so this handler checks the email again
            // and ignores taps while it is invalid.
            if (shouldEnableNextButton()) {
                try {
                    // The earlier task is cancelled before the field is replaced, so only the
                    // newest task is tracked and cancelled later by onStop.
                    if (mSendEmailTask != null) {
                        mSendEmailTask.cancel(true);
                    }

                    mSendEmailTask = new SendForgotPasswordEmailTask();
                    // The task's constructor builds its ProgressDialog from getActivity(), so the
                    // fragment has to be attached when a task is created.
                    mSendEmailTask.execute();
                } catch (Exception e) {
                    Common.logException(e);
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());

        Common.logAnalyticContentView(getActivity(),
                getClass().getSimpleName(),
                Common.AnalyticsContentType.ForgotPassword.name());

        // Sets the button's starting look once mNextButton exists, before the user has typed
        // anything.
        updateNextButtonState();
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.hideSoftKeyboard(getActivity());

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar supportActionBar = activity.getSupportActionBar();

        if (supportActionBar != null) {
            supportActionBar.setBackgroundDrawable(new ColorDrawable(ColorManager
                    .getInstance()
                    .getColor(getActivity(), R.color.background_dark_content)));
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
            supportActionBar.setTitle(getString(R.string.forgot_password).toUpperCase());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager
                    .getInstance()
                    .getColor(getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public void onStop() {
        // After cancellation, AsyncTask calls onCancelled instead of onPostExecute, and
        // onCancelled returns early when the fragment is no longer added or has no view.
        try {
            if (mSendEmailTask != null) {
                mSendEmailTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }

        super.onStop();
    }

    private boolean shouldEnableNextButton() {
        // The button look and the click guard both use this check, so they always agree on whether
        // the current email is acceptable.
        return Formatter.isValidEmail(mEmail);
    }

    private void updateNextButtonState() {
        if (mNextButton != null) {
            //Make the button look disabled if the email is invalid.
            mNextButton.setAlpha(shouldEnableNextButton() ? 1 : 0.5f);
        }
    }

    @Override
    public boolean onBackClicked() {
        return false;
    }

    /**
     * doInBackground passes errors to the main-thread methods only through mWebService, as an
     * error message or an error code. It also calls cancel(true), which makes AsyncTask call
     * onCancelled instead of onPostExecute.
     */
    private class SendForgotPasswordEmailTask extends AsyncTask<Void, Void, Void> {
        private final ProgressDialog mProgressDialog;
        private final ForgotPasswordSendEmailWs mWebService;

        SendForgotPasswordEmailTask() {
            mWebService = new ForgotPasswordSendEmailWs();
            mProgressDialog = new ProgressDialog(getActivity());
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.loading));
            // Not cancelable, so the user cannot dismiss it and tap Next again while the request
            // runs; it is dismissed in onPostExecute or onCancelled.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(final Void... voids) {
            try {
                // Runs off the main thread; getActivity() supplies both the context and the stored
                // country that go with mEmail.
                mWebService.sendForgotPasswordEmail(getActivity(),
                        Common.getCountry(getActivity()),
                        mEmail);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                // A certificate failure sets only the error code, which onCancelled checks first
                // so it can offer the retry dialog.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                // Other exceptions are logged and set nothing on mWebService, so onCancelled
                // chooses its branch from whatever the service already holds.
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            try {
                if (getView() == null || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                if (mProgressDialog != null) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }

                // The timeout is checked before the message, so a timeout ends in
                // Common.timeoutLogout even when an error message is also set.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    //The email was successfully sent.

                    if (mWebService.isSuccess()) {
                        // isSuccess only decides whether the analytics event is logged; the move
                        // to the confirmation screen depends only on the error message being
                        // empty.
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.ForgotPasswordEmailSent.name());
                    }

                    // isAdded guards getFragmentManager. The whole back stack is popped before the
                    // replace, so the confirmation screen sits alone in the container and no
                    // earlier entry is left for back to return to.
                    if (isAdded()) {
                        //Go to the confirmation fragment
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        // The confirmation text is the message the web service returned, not a
                        // local string.
                        ForgotPasswordConfirmationFragment fragment = ForgotPasswordConfirmationFragment.newInstance(mWebService.getMessage());
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.container_activity_forgot_password, fragment, ForgotPasswordConfirmationFragment.FRAGMENT_NAME);
                        transaction.commit();
                    }
                } else if (getView() != null) {
                    Snackbar.make(getView(), mWebService.getErrorMessage(), Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Common.logException(e);

                if (getView() != null) {
                    //General error. Show a snack bar to make sure that the user notices.
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (!isAdded() || getView() == null) {
                    return;
                }

                if (mProgressDialog != null) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common
                            .getInvalidCertificateAlertDialog(getActivity(), () -> {
                                // The retry stores a new task in the fragment's field, because an
                                // AsyncTask instance can run only once, and starts it on the
                                // thread pool executor.
                                ForgotPasswordEmailFragment.this.mSendEmailTask = new SendForgotPasswordEmailTask();
                                ForgotPasswordEmailFragment.this.mSendEmailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            })
                            .show();
                } else if (mWebService.getErrorMessage().length() > 0) {
                    // A server error message takes priority; the generic text covers failures that
                    // set neither a certificate code nor a message.
                    Snackbar.make(getView(), mWebService.getErrorMessage(), Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }
}
