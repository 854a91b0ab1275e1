/*
 * Collects a phone number, strips it to digits, checks a minimum length for the device's country,
 * then asks a web service to send a verification code; on success it stacks the verify screen,
 * passing it the number. The inner AsyncTask, held in mSendVerificationCodeTask, carries each
 * request. onPreExecute dims the button and shows the spinner. doInBackground calls the service;
 * on an exception it records an error message or a certificate code and cancels itself.
 * onPostExecute or onCancelled then restores the button and reports the result. A second link pops
 * back to the email/password screen, and onStop cancels any running task.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.webservices.LoginVerificationCodeGetWs;

public class LoginVerificationCodeRequestFragment extends Fragment {

    public static final String FRAGMENT_NAME = "login_verification_code_request";

    private TextInputLayout mPhoneNumberLayout;
    private View mRequestCodeButton;
    private View mRequestCodeLabel;
    private View mProgressBar;
    /**
     * The single request in flight: it is cancelled before a new tap replaces it, replaced again
     * by the certificate retry, and cancelled in onStop.
     */
    private GetVerificationCodeTask mSendVerificationCodeTask;

    public static LoginVerificationCodeRequestFragment newInstance() {
        return new LoginVerificationCodeRequestFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_verification_code_request, container, false);

        ImageView backgroundImg = view.findViewById(R.id.img_fragment_login_verification_code_request_background);
        backgroundImg.setImageDrawable(ColorManager.getInstance().getDrawable(getContext(), R.drawable.img_background));

        final ImageView logoImg = view.findViewById(R.id.img_fragment_login_verification_code_request_logo);
        logoImg.setImageDrawable(ColorManager.getInstance().getDrawable(getContext(), R.drawable.ic_logo));

        mPhoneNumberLayout = view.findViewById(R.id.input_fragment_login_verification_code_request_phone_number);
        // Starts with no error space shown; validation failure turns it on and the task's
        // onPreExecute turns it off again.
        mPhoneNumberLayout.setErrorEnabled(false);
        final TextInputEditText phoneNumberTxt = view.findViewById(R.id.txt_fragment_login_verification_code_request_phone_number);

        mProgressBar = view.findViewById(R.id.progressbar_fragment_login_verification_code_request_send_code);
        mRequestCodeLabel = view.findViewById(R.id.lbl_fragment_login_verification_code_request_send_code);
        mRequestCodeButton = view.findViewById(R.id.btn_fragment_login_verification_code_request_send_code);
        // mutate() gives this button its own drawable state, so the tint does not spread to other
        // views that share the same background resource.
        mRequestCodeButton
                .getBackground()
                .mutate()
                .setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        mRequestCodeButton.setOnClickListener(view12 -> {
            Common.hideSoftKeyboard(getActivity());

            String value = "";
            if (phoneNumberTxt != null && phoneNumberTxt.getText() != null) {
                value = phoneNumberTxt.getText().toString();
                if (value != null && value.length() > 0) {
                    // Drops every non-digit, so "(555) 123-4567" becomes "5551234567", whose 10
                    // digits pass the US/Canada check below.
                    value = value.replaceAll("[^\\d]", "");
                }
            }

            boolean valid = true;
            // Countries without a case here keep valid as true at any length, even zero; an empty
            // number then reaches the task, whose doInBackground skips the service call.
            switch (Common.getCountry(getActivity())) {
                case US:
                case CANADA:
                    if (value.length() < 10) {
                        valid = false;
                    }
                    break;
                case UK:
                    // UK numbers need at least 7 digits, against 10 for the US and Canada.
                    if(value.length() < 7) {
                        valid = false;
                    }
                    break;
            }

            // A failed check shows the error under the field and sends no request.
            if (!valid) {
                phoneNumberTxt.setHintTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.tertiary));
                mPhoneNumberLayout.setErrorEnabled(true);
                mPhoneNumberLayout.setError(getString(R.string.login_invalid_phone_number));
            } else {
                try {
                    // Cancelling the previous task first keeps one request in flight; the
                    // cancelled task still runs its onCancelled, which clears preferences.
                    if (mSendVerificationCodeTask != null) {
                        mSendVerificationCodeTask.cancel(true);
                    }
                    mSendVerificationCodeTask = new GetVerificationCodeTask(value);
                    mSendVerificationCodeTask.execute();
                } catch (Exception e) {
                    Common.logException(e);
                }
            }
        });

        String signInText = getString(R.string.login_email_password);
        String signWithText = getString(R.string.login_with, signInText);

        Spannable signInSpanStr = new SpannableString(signWithText);
        // posNo is where the inner text sits inside the composed sentence. For example, if it
        // starts at index 5, indices 0–3 turn gray, index 4 stays unstyled, and 5 to the end turns
        // white at 1.2× size. If the text is missing (-1) or starts at index 0 or 1, no span is
        // set and the plain sentence shows.
        int posNo = signWithText.indexOf(signInText);
        if(posNo > 1) {
            signInSpanStr.setSpan(new ForegroundColorSpan(ColorManager.getInstance().getColor(getActivity(), R.color.gray)), 0, posNo - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            signInSpanStr.setSpan(new ForegroundColorSpan(Color.WHITE), posNo, signWithText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            signInSpanStr.setSpan(new RelativeSizeSpan(1.2f), posNo, signWithText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView loginWithEmailPasswordTxt = view.findViewById(R.id.btn_fragment_login_verification_code_request_login_with_email_password);
        loginWithEmailPasswordTxt.setText(signInSpanStr);
        loginWithEmailPasswordTxt.setOnClickListener(view1 -> {
            Common.hideSoftKeyboard(getActivity());
            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    Common.hideSoftKeyboard(getActivity());
                    if (getFragmentManager() != null) {
                        // With flag 0, this pops every entry above the one named
                        // "login_email_password" and leaves that entry on top.
                        getFragmentManager().popBackStackImmediate("login_email_password", 0);
                    }
                } catch (Throwable e) {
                    Common.logException(e);
                }
            }
        });

        // Content descriptions are set only when Common.IS_QA is true.
        if (Common.IS_QA) {
            logoImg.setContentDescription(getString(R.string.img_description_activity_login_logo));
            mPhoneNumberLayout.setContentDescription(getString(R.string.acc_id_login_phone));
            mRequestCodeButton.setContentDescription(getString(R.string.acc_id_login_verification_send));
            loginWithEmailPasswordTxt.setContentDescription(getString(R.string.acc_id_login_sign_in));
        }
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceSaved) {
        super.onActivityCreated(savedInstanceSaved);
        // Records a content view under this class's simple name with the SignIn content type.
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(),
                Common.AnalyticsContentType.SignIn.name());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the action bar title and shows the up arrow each time the screen resumes, as long
        // as the activity is not finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle("");
            }

        }
    }

    /**
     * Runs one code request; the outer fragment's view fields and mSendVerificationCodeTask are
     * shared with it, and its callbacks other than doInBackground run on the main thread.
     */
    private class GetVerificationCodeTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each task has its own service object, which carries the error message and error code
         * from doInBackground to the later callbacks.
         */
        private final LoginVerificationCodeGetWs mWebService = new LoginVerificationCodeGetWs();
        private final String mPhoneNumber;

        GetVerificationCodeTask(final String phoneNumber) {
            mPhoneNumber = phoneNumber;
        }

        @Override
        protected void onPreExecute() {
            try {
                // The UI is touched only while the fragment still has a view, since the task can
                // outlive it.
                if (getView() != null) {

                    if (mRequestCodeButton != null) {
                        mRequestCodeButton.setAlpha(0.5f);
                        mRequestCodeButton.setClickable(false);
                    }
                    if (mRequestCodeLabel != null) {
                        mRequestCodeLabel.setVisibility(View.GONE);
                    }
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                    if (mPhoneNumberLayout != null) {
                        // Clears any leftover validation error before the request starts.
                        mPhoneNumberLayout.setError("");
                        mPhoneNumberLayout.setErrorEnabled(false);
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }

        }

        @Override
        protected Void doInBackground(final Void... unused) {
            try {
                // A null or empty number skips the call, leaving the service's error state as it
                // was.
                if (mPhoneNumber != null && mPhoneNumber.length() > 0) {
                    mWebService.getVerificationCode(getActivity(), mPhoneNumber);
                }

            } catch (RentCafeResidentException e) {
                // Each catch records why and calls cancel(true), so AsyncTask runs onCancelled
                // instead of onPostExecute after this returns.
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ce) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                // getString needs the fragment attached, so a detached fragment records no message
                // here.
                if (isAdded()) {
                    mWebService.setErrorMessage(getString(R.string.err_msg_general_try_again));
                }
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            try {
                // Without a view there is nothing to restore or navigate from.
                if (getView() == null) {
                    return;
                }

                if (mRequestCodeButton != null) {
                    mRequestCodeButton.setAlpha(1.0f);
                    mRequestCodeButton.setClickable(true);
                }
                if (mRequestCodeLabel != null) {
                    mRequestCodeLabel.setVisibility(View.VISIBLE);
                }
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }

                // An empty error message counts as success.
                if (mWebService.getErrorMessage().length() == 0) {

                    // The extra checks stop navigation if the task was cancelled or the fragment
                    // or activity is gone.
                    if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInVerificationCodeRequested.name());
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        // add() places the verify screen over this one, and the back-stack name
                        // matches the tag, so back returns here.
                        fragmentTransaction.add(R.id.container_activity_login, LoginVerificationCodeVerifyFragment.newInstance(mPhoneNumber),
                                "login_verification_code_verify");
                        fragmentTransaction.addToBackStack("login_verification_code_verify");
                        fragmentTransaction.commit();
                    }

                } else {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        // Shows the service's error in an information dialog with an empty title.
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Preferences are cleared on every cancellation, including the ones from onStop
                // and from a repeated tap.
                Common.clearPreferences(getActivity());

                if (getView() != null) {
                    // On a certificate error, the dialog's callback retries with the same number
                    // on the thread pool executor. The button stays dimmed with the spinner
                    // showing until that new task finishes.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mSendVerificationCodeTask = new GetVerificationCodeTask(mPhoneNumber);
                            mSendVerificationCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        if (mRequestCodeButton != null) {
                            mRequestCodeButton.setAlpha(1.0f);
                            mRequestCodeButton.setClickable(true);
                        }
                        if (mRequestCodeLabel != null) {
                            mRequestCodeLabel.setVisibility(View.VISIBLE);
                        }
                        if (mProgressBar != null) {
                            mProgressBar.setVisibility(View.GONE);
                        }

                        if (getActivity() != null && !getActivity().isFinishing()) {
                            // A cancellation without a message, such as one from onStop or a new
                            // tap, restores the button silently.
                            if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0) {
                                Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    @Override
    public void onStop() {
        try {
            // Cancelling here stops a result arriving after the screen is no longer visible; the
            // task's onCancelled still runs and clears preferences.
            if (mSendVerificationCodeTask != null) {
                mSendVerificationCodeTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }
        super.onStop();
    }
}
