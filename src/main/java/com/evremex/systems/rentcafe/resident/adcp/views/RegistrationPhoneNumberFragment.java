/*
 * Collects the phone number for one registration step, checks it against a per-country digit rule,
 * and asks a web service to send a verification code to that number. The field's listeners keep
 * mPhoneNumber current and dim or brighten the send button. Pressing the button either shows a
 * field error or starts GetVerificationCodeTask. The task strips the number to digits and runs the
 * request off the main thread. On success it stores the number in the shared UserRegistration and
 * pushes RegistrationVerificationCodeFragment onto the back stack. Failures are routed to
 * onCancelled, which shows a message, or for certificate errors shows a dialog that can retry the
 * request.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.UserRegistration;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.webservices.RegistrationVerificationCodeGetWs;

/**
 * @brief User Registration Phone Number
 */
public class RegistrationPhoneNumberFragment extends Fragment {
    /**
     * Key under which newInstance stores the registration in the arguments bundle and onCreate
     * reads it back.
     */
    private static final String BUNDLE_USER_REGISTRATION = "user_registration";
    public static final String FRAGMENT_NAME = "registration_phone_number";
    /**
     * Registration data carried through the flow; it is read in onCreate and handed on, with the
     * phone number added, to the verification code step.
     */
    private UserRegistration mUserRegistration;
    /**
     * Raw text of the phone field, refreshed by the text watcher on every edit; the background
     * task later rewrites it in place to digits only.
     */
    private String mPhoneNumber = "";
    /**
     * Tracks at most one request: a new valid click or onStop cancels the previous task, and the
     * certificate retry replaces it with a fresh one.
     */
    private GetVerificationCodeTask mGetVerificationCodeTask;

    public RegistrationPhoneNumberFragment() {
        // Required empty public constructor
    }

    /**
     * The registration goes into the arguments bundle rather than a field, because the framework
     * keeps arguments when it re-creates the fragment through the empty constructor.
     */
    public static RegistrationPhoneNumberFragment newInstance(final UserRegistration userRegistration) {
        final RegistrationPhoneNumberFragment fragment = new RegistrationPhoneNumberFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable(BUNDLE_USER_REGISTRATION, userRegistration);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            mUserRegistration = (UserRegistration) getArguments().getSerializable(BUNDLE_USER_REGISTRATION);
        }
        // Falls back to a blank registration when there were no arguments or no registration in
        // them, so later calls on mUserRegistration do not hit null.
        if (mUserRegistration == null) {
            mUserRegistration = new UserRegistration();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_registration_phone_number, container, false);
        final TextInputLayout phoneTextInputLayout = (TextInputLayout) rootView
                .findViewById(R.id.input_fragment_registration_phone_number);
        final TextInputEditText phoneTextInputEditText = (TextInputEditText) rootView
                .findViewById(R.id.txt_fragment_registration_phone_number);
        // The Done key rechecks the button state and hides the keyboard; returning false lets the
        // field keep its default handling of the action.
        phoneTextInputEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateNextButtonState();
                Common.hideSoftKeyboard(getActivity());
            }
            return false;
        });
        phoneTextInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Copies the text on every edit so mPhoneNumber matches the field when the task
                // starts.
                mPhoneNumber = s.toString();
                updateNextButtonState();
            }
        });
        View nextBtn = rootView.findViewById(R.id.btn_fragment_registration_phone_number_send);
        // mutate gives this button its own drawable state, so the color filter does not tint other
        // views that share the same background resource.
        nextBtn.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(
                getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        nextBtn.setOnClickListener(v -> {
                    Common.hideSoftKeyboard(getActivity());
                    // Validity is checked again here, because a dimmed button is still clickable.
                    if (shouldEnableNextButton()) {
                        // Any request already running is cancelled first, so only one task at a
                        // time writes mPhoneNumber and the progress dialog.
                        if (mGetVerificationCodeTask != null) {
                            mGetVerificationCodeTask.cancel(true);
                        }
                        mGetVerificationCodeTask = new GetVerificationCodeTask();
                        mGetVerificationCodeTask.execute();
                    } else {
                        // An invalid number turns the hint orange and shows the error text on the
                        // input layout; no request is sent.
                        phoneTextInputEditText.setHintTextColor(ColorManager.getInstance().getColor(
                                getActivity(), R.color.orange));
                        phoneTextInputLayout.setErrorEnabled(true);
                        phoneTextInputLayout.setError(getString(R.string.registration_phone_error));
                    }
                }
        );
        // QA builds only: the field and the button get content descriptions from the acc_id
        // strings.
        if (Common.IS_QA) {
            phoneTextInputLayout.getEditText().setContentDescription(
                    getString(R.string.acc_id_registration_verification_phone));
            nextBtn.setContentDescription(getString(R.string.acc_id_registration_verification_send));
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(),
                getClass().getSimpleName(),
                Common.AnalyticsContentType.Registration.name());
        // Sets the initial button alpha once the view exists. With an empty field and a US or
        // Canada country it starts dimmed at 0.5; for countries outside the switch it starts at
        // full alpha.
        updateNextButtonState();
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.hideSoftKeyboard(getActivity());
        if (getActivity() != null) {
            // Requests a visible keyboard, with the window resized around it, once this screen is
            // showing.
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance()
                    .getColor(getActivity(), R.color.background_dark_clickable)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle(getString(R.string.registration));
        }
        // Setting the status bar color needs API 21 or later, and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for the window to draw that color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public void onStop() {
        // Cancels the request when the screen stops. Any exception is logged so that super.onStop
        // still runs.
        try {
            if (mGetVerificationCodeTask != null) {
                mGetVerificationCodeTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.close, menu);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Walks every menu item: close is shown, the search item is hidden and collapsed with its
        // view gone, and all other items are hidden.
        for (int i = 0; i < menu.size(); i++) {
            switch (menu.getItem(i).getItemId()) {
                case R.id.action_close:
                    menu.getItem(i).setVisible(true);
                    break;
                case R.id.action_search:
                    MenuItem searchMenuItem = menu.findItem(R.id.action_search);
                    if (searchMenuItem != null) {
                        searchMenuItem.setVisible(false);
                        searchMenuItem.collapseActionView();
                        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            // Close asks for confirmation instead of leaving at once; any other item falls through
            // to the superclass.
            case R.id.action_close:
                confirmCancelRegistration();
                isHandled = true;
                break;
        }

        // Nothing matched, handle callback using the super method
        if (!isHandled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Reads the text straight from the field rather than from the mPhoneNumber field. The local
     * variable of the same name shadows the field, so the field is left untouched. Non-digits are
     * removed before the country rule is applied, and with no view it returns false.
     */
    private boolean shouldEnableNextButton() {
        boolean shouldEnable = false;
        if (getView() == null) {
            return false;
        }
        final TextInputEditText textInputEditText = (TextInputEditText) getView().findViewById(R.id.txt_fragment_registration_phone_number);
        String mPhoneNumber = "";
        if (textInputEditText != null && textInputEditText.getText() != null) {
            mPhoneNumber = textInputEditText.getText().toString();
            if (mPhoneNumber != null && mPhoneNumber.length() > 0) {
                mPhoneNumber = mPhoneNumber.replaceAll("[^\\d]", "");
            }
        }

        switch (Common.getCountry(getActivity())) {
            case US:
            case CANADA:
                // Only a 10-digit number that doesn't start with 1 is accepted.
                if (mPhoneNumber.length() == 10 && (!mPhoneNumber.startsWith("1") || mPhoneNumber.length() == 11)) {
                    shouldEnable = true;
                }
                break;
            case UK:
                // UK phone numbers need at least 7 digits.
                if (mPhoneNumber.length() >= 7) {
                    shouldEnable = true;
                }
                break;
            default:
                // Any other country enables the button, even when the field is empty.
                shouldEnable = true;
                break;
        }

        return shouldEnable;
    }

    /**
     * Only the alpha changes: 1 when the number is valid, 0.5 when it is not. The click listener
     * stays attached either way.
     */
    private void updateNextButtonState() {
        final boolean scheduleEnabled = shouldEnableNextButton();
        if (getView() != null) {
            getView().findViewById(R.id.btn_fragment_registration_phone_number_send)
                    .setAlpha(scheduleEnabled ? 1f : 0.5f);
        }
    }

    private void confirmCancelRegistration() {
        Common.hideSoftKeyboard(getActivity());
        // The dialog has an empty title. OK finishes the activity only when the host is a
        // RegistrationActivity that is not already finishing; Cancel just dismisses the dialog.
        Common.createWarningDialog(getActivity(),
                "",
                getString(R.string.registration_cancel),
                getString(android.R.string.ok),
                getString(android.R.string.cancel),
                (dialog, which) -> {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        if (getActivity() instanceof RegistrationActivity) {
                            getActivity().finish();
                        }
                    }
                },
                (dialog, which) -> {
                    dialog.dismiss();
                });
    }

    /**
     * Sends the verification code request. Every failure calls cancel(true), which makes AsyncTask
     * invoke onCancelled instead of onPostExecute, so success handling and error handling stay
     * apart.
     */
    private class GetVerificationCodeTask extends AsyncTask<Void, Void, Void> {

        private final RegistrationVerificationCodeGetWs mWebService = new RegistrationVerificationCodeGetWs();

        /**
         * Built when the task object is created, which happens on the main thread in the click
         * handler or in the retry callback, and bound to the activity of that moment.
         */
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.loading));
            // Not cancelable, so the user cannot dismiss the dialog while the request is in
            // flight.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(final Void... voids) {
            try {
                if (mPhoneNumber != null && mPhoneNumber.length() > 0) {
                    // Normalises the shared field in place: "(555) 123-4567" becomes "5551234567",
                    // and that digit string is both sent to the service and stored in the
                    // registration later.
                    mPhoneNumber = mPhoneNumber.replaceAll("[^\\d]", "");
                }
                mWebService.getVerificationCode(getActivity(),
                        Common.getCountry(getActivity()),
                        mUserRegistration.getProperty().getId(),
                        mPhoneNumber);
            } catch (RentCafeResidentException e) {
                // The error message, or for certificate failures the error code, is kept on
                // mWebService so that onCancelled can pick the matching dialog.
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
        protected void onPostExecute(final Void aVoid) {
            try {
                // The dialog is dismissed before the isAdded check, so it does not stay on screen
                // if the fragment has been detached.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (!isAdded()) {
                    return;
                }
                // An empty error message from the service means success, so the next step is
                // shown.
                if (mWebService.getErrorMessage().length() == 0) { // go to verification code screen
                    mUserRegistration.setPhoneNumber(mPhoneNumber);
                    if (isAdded()) {
                        final RegistrationVerificationCodeFragment fragment =
                                RegistrationVerificationCodeFragment.newInstance(mUserRegistration);
                        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.container_activity_registration, fragment,
                                "registration_verification_code");
                        // Added to the back stack so that Back returns to this phone step.
                        transaction.addToBackStack("registration_verification_code");
                        transaction.commit();
                    }
                } else if (getActivity() != null) {
                    Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                }
            } catch (Exception ex) {
                Common.logException(ex);
                try {
                    if (getView() != null && isAdded()) {
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                } catch (Exception ex2) {
                    Common.logException(ex2);
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (getView() != null && isAdded()) {

                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            // A new task is built for the retry, because an AsyncTask instance can
                            // be executed only once. It runs on the thread pool executor rather
                            // than the default serial one.
                            mGetVerificationCodeTask = new GetVerificationCodeTask();
                            mGetVerificationCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0) {
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    } else {
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }
}
