/*
 * Runs the verification-code step of resident registration. The fragment receives a
 * UserRegistration through its arguments, collects a typed code and a terms agreement, and submits
 * them through RegisterUserTask; GetVerificationCodeTask requests a fresh code for the stored
 * phone number. The code and the agreement flag live in two fields that the listeners update and
 * that shouldEnableNextButton reads, both to dim the register button and to gate its click. Both
 * tasks cancel themselves on certificate or unexpected errors so that onCancelled reports them,
 * and onStop cancels both. A successful registration clears the back stack and shows
 * RegistrationCompleteFragment.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.UserRegistration;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.webservices.RegistrationRegisterUserVerificationCodeWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.RegistrationVerificationCodeGetWs;

/**
 * The Class RegistrationVerificationCodeFragment.
 */
public class RegistrationVerificationCodeFragment extends Fragment {

    /**
     * Argument key that newInstance writes the UserRegistration under and onCreate reads it back
     * from.
     */
    private static final String BUNDLE_USER_REGISTRATION = "user_registration";
    public static final String FRAGMENT_NAME = "registration_verification_code";

    /**
     * Registration data carried from earlier steps; onCreate guarantees it is non-null, and both
     * tasks read its phone number, and GetVerificationCodeTask also its property.
     */
    private UserRegistration mUserRegistration;
    /**
     * Most recent registration task; a new register click cancels it before replacing it, and
     * onStop cancels it.
     */
    private RegisterUserTask mRegisterUserTask;
    /**
     * Most recent code-request task; kept so a resend click can check whether one is still
     * running, and so onStop can cancel it.
     */
    private GetVerificationCodeTask mGetVerificationCodeTask;

    /**
     * Mirrors the code field on every text change; it starts as an empty string so the length
     * checks in shouldEnableNextButton work before anything is typed.
     */
    private String mVerificationCode = "";
    /**
     * Set only by the terms checkbox listener; while false the register button stays dimmed and
     * its click does nothing.
     */
    private boolean mHasAgreedToTermsAndConditions = false;

    public RegistrationVerificationCodeFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment RegistrationVerificationCodeFragment.
     */
    public static RegistrationVerificationCodeFragment newInstance(final UserRegistration userRegistration) {

        // Storing the registration in the arguments rather than a field lets it be read again in
        // onCreate when the framework recreates the fragment.
        RegistrationVerificationCodeFragment fragment = new RegistrationVerificationCodeFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_USER_REGISTRATION, userRegistration);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // Requesting an options menu is what makes onCreateOptionsMenu and onPrepareOptionsMenu
        // run, which supply the close action.
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (getArguments() != null) {
            mUserRegistration = (UserRegistration) getArguments().getSerializable(BUNDLE_USER_REGISTRATION);
        }

        // Falls back to an empty registration so later getter calls on mUserRegistration never
        // meet a null reference, even when no arguments were supplied.
        if (mUserRegistration == null) {
            mUserRegistration = new UserRegistration();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_registration_verification_code, container, false);
        EditText txtVerificationCode = rootView.findViewById(R.id.txt_fragment_registration_verification_code);

        // Pressing Done re-evaluates the button state and hides the keyboard; returning false lets
        // the framework still apply its default handling of the action.
        txtVerificationCode.setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateNextButtonState();
                Common.hideSoftKeyboard(getActivity());
            }

            return false;
        });


        txtVerificationCode.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(final Editable s) {

                // Every edit overwrites the stored code and refreshes the button dimming, so the
                // field and mVerificationCode never drift apart.
                mVerificationCode = s.toString();
                updateNextButtonState();
            }

            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
        });

        View btnRegister = rootView.findViewById(R.id.btn_fragment_registration_verification_code_register);

        // mutate() gives this button its own drawable state, so the tint does not spread to other
        // views that share the same background drawable.
        btnRegister.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R
                .color.secondary), PorterDuff.Mode.SRC_IN);

        btnRegister.setOnClickListener(v -> {

            Common.hideSoftKeyboard(getActivity());

            // The button is only dimmed, never disabled, so the same rule is checked again here; a
            // click with a code shorter than 4 characters or without agreement does nothing.
            if (shouldEnableNextButton()) {

                // Cancelling the earlier task first means only one registration request is live;
                // its onCancelled still runs and may show a message if the view exists.
                if (mRegisterUserTask != null) {
                    mRegisterUserTask.cancel(true);
                }

                mRegisterUserTask = new RegisterUserTask();
                mRegisterUserTask.execute();
            }
        });

        final String lblSendNewCode = getString(R.string.registration_verification_resend);
        Spannable spannableSendNewCode = new SpannableString(lblSendNewCode);

        // Colours two fixed index ranges of the resend label, characters 0 to 22 and 24 to the
        // end. setSpan throws if these indices fall outside the label's length, and the catch
        // keeps view creation going with the label uncoloured.
        try {

            spannableSendNewCode.setSpan(new ForegroundColorSpan(ColorManager.getInstance().getColor(getActivity(), R
                    .color.c_light)), 0, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableSendNewCode.setSpan(new ForegroundColorSpan(ColorManager.getInstance().getColor(getActivity(), R
                    .color.c_light_x3)), 24, lblSendNewCode.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView btnSendNewCode = rootView.findViewById(R.id.btn_fragment_registration_verification_code_send_new_code);

        btnSendNewCode.setText(spannableSendNewCode);
        btnSendNewCode.setOnClickListener(v -> {

            Common.hideSoftKeyboard(getActivity());

            // A new code is only requested when a non-empty phone number is known, since that
            // number is what the web service sends the code to.
            if (mUserRegistration != null && mUserRegistration.getPhoneNumber() != null && mUserRegistration
                    .getPhoneNumber().length() > 0) {

                // Starts a task only if none is running; PENDING and FINISHED both pass, and
                // executeOnExecutor moves the new task to RUNNING at once, so rapid taps do not
                // stack requests.
                if (mGetVerificationCodeTask == null || mGetVerificationCodeTask.getStatus() != AsyncTask.Status.RUNNING) {
                    mGetVerificationCodeTask = new GetVerificationCodeTask();
                    mGetVerificationCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        final String termsAndConditionsTitle = getString(R.string.terms_and_conditions);
        final String label = getString(R.string.i_agree_to, termsAndConditionsTitle);

        SpannableStringBuilder builderTermsAndConditions = new SpannableStringBuilder(label);
        // Opens InformationActivity with the resident profile under bundle_key_selected_profile;
        // the label's own click listener below launches the same screen with the same extras.
        ClickableSpan clickableSpanTermsAndConditions = new ClickableSpan() {

            @Override
            public void onClick(final View view) {

                Intent intent = new Intent(getActivity(), InformationActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
                intent.putExtras(bundle);

                startActivity(intent);
            }
        };

        // The clickable range runs from where the terms title first appears in the label to the
        // label's end. For an 18-character label whose title starts at index 11, characters 11 to
        // 17 become clickable; if the title is absent, indexOf gives -1 and the whole label is
        // used.
        if (builderTermsAndConditions.length() > 0) {

            int startPoint = label.indexOf(termsAndConditionsTitle);
            int endPoint = label.length();
            
            if (startPoint < 0) {
                startPoint = 0;
            }

            builderTermsAndConditions.setSpan(clickableSpanTermsAndConditions, startPoint, endPoint, Spannable
                    .SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TextView lblAcceptTermsAndConditions = rootView.findViewById(R.id
                .lbl_fragment_registration_verification_code_accept_terms);

        lblAcceptTermsAndConditions.setTextColor(ContextCompat.getColor(getActivity(), R.color.c_light_x3));
        lblAcceptTermsAndConditions.setText(builderTermsAndConditions);
        lblAcceptTermsAndConditions.setOnClickListener(v -> {

            Intent intent = new Intent(getActivity(), InformationActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
            intent.putExtras(bundle);

            startActivity(intent);
        });

        CheckBox cbAcceptTermsAndConditions = rootView.findViewById(R.id
                .switch_fragment_registration_verification_code_accept_terms);

        // Ticking the box recolours the label, and every change records the agreement and
        // refreshes the button dimming, so unticking dims the button again.
        cbAcceptTermsAndConditions.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (isChecked) {
                lblAcceptTermsAndConditions.setTextColor(ColorManager.getInstance().getColor(getActivity(), R
                        .color.c_light_x3));
            }

            mHasAgreedToTermsAndConditions = isChecked;
            updateNextButtonState();
        });

        // Content descriptions are attached only when Common.IS_QA is true; otherwise these views
        // keep whatever the layout defines.
        if (Common.IS_QA) {

            txtVerificationCode.setContentDescription(getString(R.string.acc_id_registration_verification_code));
            btnRegister.setContentDescription(getString(R.string.acc_id_registration_verification_register));
            btnSendNewCode.setContentDescription(getString(R.string.acc_id_registration_verification_send));
            lblAcceptTermsAndConditions.setContentDescription(getString(R.string.acc_id_registration_verification_code_terms));
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Runs once the view exists, so the first updateNextButtonState call can find the button;
        // with an empty code it starts at alpha 0.5.
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType
                .Registration.name());

        updateNextButtonState();
    }

    @Override
    public void onResume() {

        super.onResume();

        Common.hideSoftKeyboard(getActivity());

        if (getActivity() != null) {
            // Resizes the window for the keyboard and asks for the keyboard to be shown on entry,
            // replacing whatever soft-input mode an earlier screen set on the shared activity
            // window.
            getActivity().getWindow()
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // Reapplied on every resume because the action bar belongs to the host activity and other
        // registration fragments may have restyled it.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {

            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R
                    .color.background_dark_clickable)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle(getString(R.string.registration));
        }

        // setStatusBarColor exists from Lollipop on, and the flag that lets the window draw the
        // system bar background must be set for the colour to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color
                    .background_dark_content));
        }
    }

    @Override
    public void onStop() {

        // Cancelling here stops both web calls once the fragment is no longer visible; their
        // onCancelled handlers check getView and isAdded before touching the UI.
        try {

            if (mGetVerificationCodeTask != null) {
                mGetVerificationCodeTask.cancel(true);
            }

            if (mRegisterUserTask != null) {
                mRegisterUserTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        inflater.inflate(R.menu.close, menu);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {

        // Walks every menu item, including items other sources added, so that on this screen only
        // the close action stays visible.
        for (int i = 0; i < menu.size(); i++) {

            switch (menu.getItem(i).getItemId()) {

                case R.id.action_close:
                    menu.getItem(i).setVisible(true);
                    break;

                // Search is hidden, collapsed and its action view set to GONE, so an expanded
                // search field left from another screen does not remain on top.
                case R.id.action_search:
                    MenuItem menuItem = menu.findItem(R.id.action_search);
                    if (menuItem != null) {

                        menuItem.setVisible(false);
                        menuItem.collapseActionView();

                        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
                        if (searchView != null) {
                            searchView.setVisibility(View.GONE);
                        }
                    }

                    break;

                default:
                    menu.getItem(i).setVisible(false);
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean isActionCalled = false;

        // Consuming close here stops the event from reaching other handlers; any other item falls
        // through to the default handling.
        if (item.getItemId() == R.id.action_close) {

            isActionCalled = true;
            confirmCancelRegistration();
        }

        return isActionCalled || super.onOptionsItemSelected(item);
    }

    //region Supporting methods
    private boolean shouldEnableNextButton() {
        // Accepts codes of 4 to 9 characters combined with the agreement: "1234" passes when the
        // box is ticked, "123" and any 10-character code fail regardless.
        return (mVerificationCode.length() > 3 && mVerificationCode.length() < 10) && mHasAgreedToTermsAndConditions;
    }

    /**
     * Reflects shouldEnableNextButton through opacity only, full for valid input and half
     * otherwise; it does nothing before a view exists.
     */
    private void updateNextButtonState() {

        if (getView() != null) {

            final View btnNext = getView().findViewById(R.id.btn_fragment_registration_verification_code_register);
            final float alpha = shouldEnableNextButton() ? 1.0f : 0.5f;

            btnNext.setAlpha(alpha);
        }
    }

    /**
     * Asks for confirmation before leaving; OK finishes the host only when it is a
     * RegistrationActivity that is not already finishing, and Cancel just closes the dialog.
     */
    private void confirmCancelRegistration() {

        Common.hideSoftKeyboard(getActivity());
        Common.createWarningDialog(getActivity(), "", getString(R.string.registration_cancel), getString(android.R
                .string.ok), getString(android.R.string.cancel), (dialog, which) -> {

            if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof RegistrationActivity) {
                getActivity().finish();
            }
        }, (dialog, which) -> dialog.dismiss());
    }
    //endregion

    //region Async Tasks
    private class GetVerificationCodeTask extends AsyncTask<Void, Void, Void> {

        /**
         * Holds both the call and the error state that doInBackground writes and onCancelled
         * reads, so each run needs its own instance, which is why a fresh task is made per
         * request.
         */
        private final RegistrationVerificationCodeGetWs mWebService = new RegistrationVerificationCodeGetWs();

        @Override
        protected void onPreExecute() {

            if (getView() != null) {
                Snackbar.make(getView(), getString(R.string.loading), Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        protected Void doInBackground(final Void... params) {

            // Every failure path calls cancel(true), so under the AsyncTask contract onCancelled
            // runs instead of onPostExecute; the resident exception keeps its message and the
            // certificate exception sets an error code for it.
            try {

                mWebService.getVerificationCode(getActivity(),
                        Common.getCountry(getActivity()),
                        mUserRegistration.getProperty().getId(),
                        mUserRegistration.getPhoneNumber());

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
        protected void onPostExecute(final Void nothing) {

            // Reached only when doInBackground completed without cancelling, so the analytics
            // event is logged only for requests that did not fail.
            Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent
                    .RegistrationVerificationCodeRequested.name());
        }

        @Override
        protected void onCancelled() {

            try {

                if (getView() != null && isAdded()) {

                    // A certificate error offers a dialog whose action retries with a new task;
                    // otherwise the service's message is shown, or a general error when the
                    // message is null or empty.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {

                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mGetVerificationCodeTask = new GetVerificationCodeTask();
                            mGetVerificationCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0) {
                        Snackbar.make(getView(), mWebService.getErrorMessage(), Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Submits the phone number and typed code to register the user and routes the response to an
     * inline error, a dialog, or the completion screen.
     */
    private class RegisterUserTask extends AsyncTask<Void, Void, Void> {

        private final RegistrationRegisterUserVerificationCodeWs mWebService = new
                RegistrationRegisterUserVerificationCodeWs();
        /**
         * Built with getActivity() when the task is constructed on the main thread, before the
         * work starts, so the dialog is tied to the activity current at click time.
         */
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {

            try {

                mProgressDialog.setMessage(getString(R.string.loading));
                // The dialog cannot be dismissed by the user, which blocks further input until
                // onPostExecute or onCancelled dismisses it.
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();

            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(final Void... params) {

            try {

                mWebService.setUserRegistration(mUserRegistration);
                mWebService
                        .registerUser(getActivity(),
                                Common.getCountry(getActivity()),
                                mUserRegistration.getPhoneNumber(),
                                mVerificationCode);

            } catch (RentCafeResidentException e) {

                // Unlike the other catches this one does not cancel, so onPostExecute runs and
                // reports the stored message through its error branches.
                mWebService.setErrorMessage(e.getMessage());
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
        protected void onPostExecute(final Void nothing) {

            try {

                // The dialog is dismissed before any branch runs so that it never stays over the
                // dialogs or the new fragment shown below.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // Branches are tested in order and only the first match acts: timeout, the
                // invalid-code message, a registration error, an email error, any other message,
                // and finally success.
                if (mWebService.getErrorCode() != null && mWebService.getErrorCode() == Common.WebServiceErrorCode
                        .TIMEOUT_ERROR) {

                    if (getActivity() != null) {

                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.RegistrationFailure.name());
                        Common.showErrorMessage(getActivity(), getString(R.string
                                .login_verification_code_expired));
                    }

                } else if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage().equalsIgnoreCase
                        ("Invalid validation code")) {

                    if (getView() != null) {

                        TextInputLayout inputVerificationCode = getView()
                                .findViewById(R.id.input_fragment_registration_verification_code);

                        inputVerificationCode.setErrorEnabled(true);
                        inputVerificationCode.setError(mWebService.getErrorMessage());
                    }
                } else if (mWebService.getRegistrationRegisterError().length() > 0) {

                    if (getActivity() != null) {

                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.RegistrationFailure.name());
                        Common.createInformationDialog(getActivity(), "", mWebService.getRegistrationRegisterError());
                    }
                } else if (mWebService.getRegistrationEmailError().length() > 0) {

                    if (getActivity() != null) {
                        // An email problem is only a warning: OK continues exactly like the
                        // success branch, while Cancel leaves the user on this screen.
                        Common.createWarningDialog(getActivity(), "", mWebService.getRegistrationEmailError(),
                                getString(android.R.string.ok), getString(android.R.string.cancel),
                                (dialog, which) -> {

                                    // The OK callback can arrive after the fragment was detached,
                                    // and the fragment manager calls below need it attached.
                                    if (isAdded()) {

                                        Bundle bundle = new Bundle();
                                        bundle.putString("method", Common.RegistrationType
                                                .VerificationCode.name());
                                        FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics
                                                .Event.SIGN_UP, bundle);

                                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent
                                                .RegistrationUserRegistered.name());

                                        // Remove all previous fragments from the stack
                                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                                        // Replace the current fragment with the registration complete page
                                        RegistrationCompleteFragment registrationCompleteFragment = RegistrationCompleteFragment.newInstance();
                                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                                        ft.replace(R.id.container_activity_registration, registrationCompleteFragment, "user_registration_complete");
                                        ft.commit();
                                    }

                                }, (dialog, which) -> dialog.dismiss());
                    }

                } else if (mWebService.getErrorMessage().length() > 0) {

                    if (getActivity() != null) {

                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.RegistrationFailure.name());
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                } else {

                    // Success logs the standard sign-up event with the verification-code method
                    // plus a custom event, then clears the back stack before showing the
                    // completion page so Back cannot return to earlier registration steps.
                    if (isAdded()) {

                        Bundle bundle = new Bundle();
                        bundle.putString("method", Common.RegistrationType
                                .VerificationCode.name());
                        FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);

                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.RegistrationUserRegistered.name());

                        // Remove all previous fragments from the stack
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        // Replace the current fragment with the registration complete page
                        RegistrationCompleteFragment registrationCompleteFragment = RegistrationCompleteFragment.newInstance();
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.container_activity_registration, registrationCompleteFragment, "user_registration_complete");
                        ft.commit();
                    }
                }
            } catch (Exception e) {

                // Any exception while handling the response is logged and replaced by a general
                // error snackbar rather than leaving the screen without feedback.
                Common.logException(e);

                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {

            try {

                if (getView() != null && isAdded()) {

                    // The progress dialog is dismissed here as well, because a cancelled task
                    // never reaches onPostExecute, the other place it is closed.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    // A certificate error offers a retry dialog that starts a new RegisterUserTask
                    // on the thread pool; every other cancellation, including a new register click
                    // or onStop, shows a general error if the view is still attached.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {

                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mRegisterUserTask = new RegisterUserTask();
                            mRegisterUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }
    //endregion
}
