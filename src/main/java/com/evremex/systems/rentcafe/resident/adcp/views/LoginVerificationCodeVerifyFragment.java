/*
 * Shows the screen where a resident types the verification code issued for a phone number and
 * signs in with it. The phone number travels in the fragment arguments set by newInstance, is read
 * in onCreate, and is then used for the description text and by both background tasks. The verify
 * button runs a LoginTask that calls the login web service, saves the phone number and code in
 * shared preferences on success, and hands the resident profiles to LoginActivity. The resend link
 * runs a SendVerificationCodeTask. Both tasks are cancelled in onStop, and on a certificate
 * failure either task offers a dialog that restarts it.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.webservices.LoginVerificationCodeGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.LoginWs;

import java.util.Locale;

public class LoginVerificationCodeVerifyFragment extends Fragment {


    public static final String FRAGMENT_NAME = "login_verification_code_verify";
    private static final String BUNDLE_KEY_PHONE_NUMBER = "bundle_key_phone_number";
    /**
     * Holds the latest resend task so that a click while it is RUNNING does not start a second
     * request, and so that onStop can cancel it.
     */
    private SendVerificationCodeTask mSendVerificationCodeTask;
    /**
     * Holds the latest login task so that a new verify click can cancel it before replacing it,
     * and so that onStop can cancel it.
     */
    private LoginTask mLoginTask;
    /**
     * Starts empty, and Bundle.getString with an empty default never returns null, so the format
     * call and the length checks below never see null when no number was passed.
     */
    private String mPhoneNumber = "";

    private TextInputLayout mVerificationCodeInput;
    private TextInputEditText mVerificationCodeText;
    private SpinKitView mProgressBar;
    private TextView mVerifyLabel;
    private View mVerifyButton;

    /**
     * The phone number is kept in the arguments bundle, which the framework restores when it
     * recreates the fragment, so onCreate can read it back without a constructor parameter.
     */
    public static LoginVerificationCodeVerifyFragment newInstance(final String phoneNumber) {
        LoginVerificationCodeVerifyFragment fragment = new LoginVerificationCodeVerifyFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_PHONE_NUMBER, phoneNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on the onPrepareOptionsMenu callback, which hides every menu item while this
        // screen is shown.
        setHasOptionsMenu(true);

        // Get Arguments
        if (getArguments() != null && getArguments().containsKey(BUNDLE_KEY_PHONE_NUMBER)) {
            mPhoneNumber = getArguments().getString(BUNDLE_KEY_PHONE_NUMBER, "");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_verification_code_verify, container, false);

        // Background Image
        ImageView backgroundImg = (ImageView) view.findViewById(R.id.img_fragment_login_verification_code_verify_background);
        backgroundImg.setImageDrawable(ColorManager.getInstance().getDrawable(getContext(), R.drawable.img_background));

        // Logo Image
        ImageView logoImg = (ImageView) view.findViewById(R.id.img_fragment_login_verification_code_verify_logo);
        logoImg.setImageDrawable(ColorManager.getInstance().getDrawable(getContext(), R.drawable.ic_logo));

        // Phone Number Description
        String descriptionString;
        // From API 21 the number is formatted for the default locale's country, and older versions
        // use the deprecated one-argument overload. Either result fills the placeholder in the
        // description string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            descriptionString = String.format(getString(R.string.login_verify_description),
                    PhoneNumberUtils.formatNumber(mPhoneNumber, Locale.getDefault().getCountry()));
        } else {
            @SuppressWarnings("deprecation")
            String tempPhoneNumber = PhoneNumberUtils.formatNumber(mPhoneNumber);
            descriptionString = String.format(getString(R.string.login_verify_description), tempPhoneNumber);
        }

        TextView descriptionLabel = ((TextView) view.findViewById(R.id.lbl_fragment_login_verification_code_verify_description));
        descriptionLabel.setText(descriptionString);

        // Verification Code
        mVerificationCodeInput = (TextInputLayout) view.findViewById(R.id.input_fragment_login_verification_code_verify_verification_code);
        // The error area stays hidden until a validation or login error turns it on.
        mVerificationCodeInput.setErrorEnabled(false);

        mVerificationCodeText = ((TextInputEditText) view.findViewById(R.id.txt_fragment_login_verification_code_verify_verification_code));

        // Verify Button
        mProgressBar = ((SpinKitView) view.findViewById(R.id.progressbar_fragment_login_verification_code_verify_verify_device));
        mVerifyLabel = ((TextView) view.findViewById(R.id.lbl_fragment_login_verification_code_verify_verify_device));
        mVerifyButton = view.findViewById(R.id.btn_fragment_login_verification_code_verify_verify_device);

        // Tint the button background with the secondary color
        mVerifyButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);

        mVerifyButton.setOnClickListener((v) -> {
            Common.hideSoftKeyboard(getActivity());

            // A missing field or missing text falls back to an empty string, which then fails the
            // required-field check below.
            final String verificationCode = (mVerificationCodeText != null && mVerificationCodeText.getText() != null)
                    ? mVerificationCodeText.getText().toString() : "";

            boolean hasError = false;
            // Only an empty code is rejected here. Any other input, for example two spaces, has
            // length 2 and is sent to the server exactly as typed.
            if (verificationCode.length() == 0) {
                mVerificationCodeInput.setErrorEnabled(true);
                mVerificationCodeInput.setError(getString(R.string.required_field));

                hasError = true;
            }

            if (!hasError) {
                // Cancelling a task that has already finished has no effect. A task that is still
                // running gets onCancelled instead of onPostExecute.
                if (mLoginTask != null) {
                    mLoginTask.cancel(true);
                }

                mLoginTask = new LoginTask(verificationCode);
                mLoginTask.execute();
            }
        });

        // Send New Verification Code
        String buttonText = getString(R.string.login_resend_code);

        // The first span colours indices 0 to 22, because the end index 23 is exclusive, and the
        // second colours from index 24 to the end. Character 23 keeps the view's default colour.
        // The string must be at least 24 characters long, or setSpan throws
        // IndexOutOfBoundsException.
        Spannable textSpannable = new SpannableString(buttonText);
        textSpannable.setSpan(new ForegroundColorSpan(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x1)),
                0,
                23,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textSpannable.setSpan(new ForegroundColorSpan(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x3)),
                24,
                buttonText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView sendNewCodeBtn = (TextView) view.findViewById(R.id.btn_fragment_login_verification_code_verify_new_code);
        sendNewCodeBtn.setText(textSpannable);
        sendNewCodeBtn.setOnClickListener((v) -> {
            Common.hideSoftKeyboard(getActivity());

            // A click with no phone number does nothing. A task that is PENDING or FINISHED is
            // replaced by a new one, while a RUNNING task blocks a duplicate request.
            if (mPhoneNumber != null && mPhoneNumber.length() > 0) {
                if (mSendVerificationCodeTask == null || mSendVerificationCodeTask.getStatus() != AsyncTask.Status.RUNNING) {
                    mSendVerificationCodeTask = new SendVerificationCodeTask();
                    mSendVerificationCodeTask.execute();
                }
            }
        });

        // Accessibility
        if (Common.IS_QA) {
            logoImg.setContentDescription(getString(R.string.img_description_activity_login_logo));
            mVerificationCodeInput.setContentDescription(getString(R.string.acc_id_login_verification_code));
            mVerifyButton.setContentDescription(getString(R.string.acc_id_login_verify));
            sendNewCodeBtn.setContentDescription(getString(R.string.acc_id_login_verification_send));
        }

        // Return
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceSaved) {
        super.onActivityCreated(savedInstanceSaved);
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.SignIn.name());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast assumes the host is an AppCompatActivity. The title is hidden and the up arrow
        // shown on every resume, so these settings are applied again when the user returns to this
        // screen.
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Hide default ActionBar Title and Set Up Button
            ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayShowTitleEnabled(false);
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setTitle("");
            }
        }
    }

    @Override
    public void onStop() {
        // Cancelling here makes each unfinished task run its onCancelled callback instead of
        // onPostExecute. Any exception is only logged, so super.onStop still runs.
        try {
            if (mSendVerificationCodeTask != null) {
                mSendVerificationCodeTask.cancel(true);
            }

            if (mLoginTask != null) {
                mLoginTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }

        super.onStop();
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Loops by index over every item in the menu, so no action appears on this screen.
        for (int index = 0; index < menu.size(); index++) {
            menu.getItem(index).setVisible(false);
        }
    }

    /**
     * Requests a new code for mPhoneNumber on a background thread. On any failure it records the
     * error on its web service object and cancels itself, so onCancelled reports the failure
     * instead of onPostExecute.
     */
    private class SendVerificationCodeTask extends AsyncTask<Void, Void, Void> {

        /**
         * A new service object for each task run. It carries the error message and error code from
         * doInBackground to the UI-thread callbacks.
         */
        private final LoginVerificationCodeGetWs mWebService = new LoginVerificationCodeGetWs();

        @Override
        protected void onPreExecute() {
            try {
                // The Snackbar needs a view to attach to, so no notice is shown once the view is
                // gone.
                if (getView() != null && !isDetached()) {
                    Snackbar.make(getView(), getString(R.string.login_sending_new_code), Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                // Checked again here because the certificate retry starts a new task directly and
                // does not go through the click handler's check.
                if (mPhoneNumber != null && mPhoneNumber.length() > 0) {
                    mWebService.getVerificationCode(getActivity(), mPhoneNumber);
                }
            } catch (RentCafeResidentException rentCafeResidentException) {
                mWebService.setErrorMessage(rentCafeResidentException.getMessage());
                // Cancelling routes the result to onCancelled, which shows this message in a
                // dialog.
                this.cancel(true);
            } catch (RentCafeCertificateException rentCafeCertificateException) {
                // A certificate failure sets an error code instead of a message, and onCancelled
                // turns that code into a retry dialog.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception e) {
                // getString needs the fragment to be attached, so when it is not added no message
                // is set and only the log records the exception.
                if (isAdded()) {
                    mWebService.setErrorMessage(getString(R.string.err_msg_general_try_again));
                }

                Common.logException(e);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            try {
                // An empty error message counts as success. A message the service set without
                // throwing is shown with showErrorMessage.
                if (mWebService.getErrorMessage().length() == 0) {
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInVerificationCodeRequested.name());

                    if (getView() != null && isAdded()) {
                        Snackbar.make(getView(), getString(R.string.login_new_code_sent), Snackbar.LENGTH_LONG).show();
                    }
                } else if (getActivity() != null && !getActivity().isFinishing()) {
                    Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    // The dialog callback builds a fresh task because an AsyncTask instance can
                    // run only once. The retry uses the thread-pool executor rather than the
                    // default serial one.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mSendVerificationCodeTask = new SendVerificationCodeTask();
                            mSendVerificationCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else if (mWebService.getErrorMessage().length() > 0) {
                        Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Sends the phone number and the typed code to the login service. It shows a busy state while
     * it runs and, when it finishes, saves the credentials and either navigates or shows the
     * matching error.
     */
    private class LoginTask extends AsyncTask<Void, Void, Void> {

        private final LoginWs mWebService = new LoginWs();
        /**
         * Captured when the button is clicked, so a certificate retry sends the same code again
         * even though the text field has been cleared.
         */
        private final String mVerificationCode;

        LoginTask(final String verificationCode) {
            this.mVerificationCode = verificationCode;
        }

        @Override
        protected void onPreExecute() {
            try {
                if (getView() != null) {
                    if (mVerifyButton != null) {
                        // Half transparency and a non-clickable button mark the busy state, so
                        // another press cannot start a parallel login while this one runs.
                        mVerifyButton.setAlpha(0.5f);
                        mVerifyButton.setClickable(false);
                    }
                    if (mVerifyLabel != null) {
                        mVerifyLabel.setVisibility(View.GONE);
                    }
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }

                    if (mVerificationCodeInput != null) {
                        // Clears any error from the previous attempt before the new request
                        // starts.
                        mVerificationCodeInput.setError("");
                        mVerificationCodeInput.setErrorEnabled(false);
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                mWebService.loginWithVerificationCode(getActivity(), mPhoneNumber, mVerificationCode);
            } catch (RentCafeResidentException rentCafeResidentException) {
                mWebService.setErrorMessage(rentCafeResidentException.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException rentCafeCertificateException) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception e) {
                if (isAdded()) {
                    mWebService.setErrorMessage(getString(R.string.err_msg_general_try_again));
                }

                Common.logException(e);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            try {
                // If the view is gone, nothing is updated: the button state is not restored, no
                // preferences are written and no navigation happens.
                if (getView() == null) {
                    return;
                }

                if (mVerifyButton != null) {
                    mVerifyButton.setAlpha(1f);
                    mVerifyButton.setClickable(true);
                }
                if (mVerifyLabel != null) {
                    mVerifyLabel.setVisibility(View.VISIBLE);
                }
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }

                if (mVerificationCodeText != null) {
                    // The typed code is cleared after every completed attempt, whether it
                    // succeeded or failed.
                    mVerificationCodeText.setText("");
                }

                // There are three outcomes. No message and no TIMEOUT_ERROR means the code was
                // accepted. No message with TIMEOUT_ERROR means the code expired. Any message is
                // an error.
                if (mWebService.getErrorMessage().length() == 0) { // No Error
                    if (mWebService.getErrorCode() != Common.WebServiceErrorCode.TIMEOUT_ERROR) {

                        // Earlier saved data is wiped first, so that values from a username and
                        // password sign-in do not remain next to the new phone credentials.
                        Common.clearPreferences(getActivity());

                        final SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);

                        final SharedPreferences.Editor editor = pref.edit();
                        editor.putString(getString(R.string.pref_key_username), ""); // Just Phone Number/Verification Code
                        editor.putString(getString(R.string.pref_key_password), ""); // Just Phone Number/Verification Code
                        editor.putString(getString(R.string.pref_key_phone_number), mPhoneNumber);
                        editor.putString(getString(R.string.pref_key_verification_code), mVerificationCode);
                        // commit() writes synchronously, so the new values are already stored when
                        // onSuccessfulLogin runs below.
                        editor.commit();

                        // One profile that is not inactive is enough. For example, profiles
                        // [inactive, active] set the flag on the second iteration and stop the
                        // loop.
                        boolean hasActiveProfile = false;
                        for (ResidentProfile residentProfile : mWebService.getResidentProfiles()) {
                            if (!residentProfile.isInactive()) {
                                hasActiveProfile = true;
                                break;
                            }
                        }

                        if (hasActiveProfile) {
                            // Only a LoginActivity host that is not finishing receives the
                            // profiles. With any other host the credentials are still saved, but
                            // no analytics event is logged and no navigation happens.
                            if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof LoginActivity) {
                                Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInVerificationCodeVerified.name());

                                // Firebase Tracking
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.METHOD, Common.LogInType.VerificationCode.name());
                                FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

                                ((LoginActivity) getActivity()).onSuccessfulLogin(mWebService.getResidentProfiles());
                            }
                        } else if (getActivity() != null && !getActivity().isFinishing()) {

                            Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());

                            // If profiles exist but all are inactive, the locked-account message
                            // is shown. An empty list shows the no-active-profile message instead.
                            if (mWebService.getResidentProfiles().size() > 0) {
                                Common.createInformationDialog(getActivity(), "", getString(R.string.login_account_locked));
                            } else {
                                Common.createInformationDialog(getActivity(), "", getString(R.string.login_no_active_profile));
                            }
                        }
                    } else { // Timeout Error
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());

                        // An expired code is reported twice: as an error under the input field and
                        // in an information dialog.
                        if (getView() != null) {
                            mVerificationCodeInput.setErrorEnabled(true);
                            mVerificationCodeInput.setError(getString(R.string.login_expired_code));
                        }
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            Common.createInformationDialog(getActivity(), "", getString(R.string.login_verification_code_expired));
                        }
                    }
                } else { // Error
                    // This branch runs only when the service set a message without throwing,
                    // because thrown errors cancel the task. A message containing "invalid
                    // username" in any letter case is treated as a wrong code and shown under the
                    // field, and any other message goes to an error dialog.
                    if (mWebService.getErrorMessage().toLowerCase().contains("invalid username")) {
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());

                        if (getView() != null) {
                            mVerificationCodeInput.setErrorEnabled(true);
                            mVerificationCodeInput.setError(getString(R.string.login_invalid_code));
                        }
                    } else if (getActivity() != null && !getActivity().isFinishing()) {
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());
                        Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected void onCancelled() {
            // Runs after a failure in doInBackground and also after a cancellation from onStop or
            // a new verify click. Unless the failure is a certificate error, it clears saved
            // preferences, restores the button, empties the field and shows the stored message.
            try {
                if (getView() != null) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            // Reuses the captured code and a new task instance, because an
                            // AsyncTask can be executed only once.
                            mLoginTask = new LoginTask(mVerificationCode);
                            mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        Common.clearPreferences(getActivity());

                        if (mVerifyButton != null) {
                            mVerifyButton.setAlpha(1f);
                            mVerifyButton.setClickable(true);
                        }
                        if (mVerifyLabel != null) {
                            mVerifyLabel.setVisibility(View.VISIBLE);
                        }
                        if (mProgressBar != null) {
                            mProgressBar.setVisibility(View.GONE);
                        }

                        if (mVerificationCodeText != null) {
                            mVerificationCodeText.setText("");
                        }

                        if (getActivity() != null && !getActivity().isFinishing()) {
                            Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
                        }
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }
}
