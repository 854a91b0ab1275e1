/*
 * Collects and checks the password for a resident registration whose email was entered on an
 * earlier step, then hands the shared UserRegistration to the options step. Two text watchers keep
 * the registration's password and a local confirmation copy up to date, recolour the requirement
 * hints and dim the Next button. The Next click re-checks everything and shows field errors before
 * moving on. A background task fetches the property's validation settings, copies them into the
 * registration's property, and fills the info menu and email sign-up section. Lifecycle callbacks
 * cancel, flag and restart that task so it is not left running while the fragment is stopped.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.UserRegistration;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.RegistrationValidationInfoGetWs;

public class RegistrationAccountInfoFragment extends Fragment {

    /**
     * Public name for this screen; nothing in this class uses it, so callers can use it to find or
     * tag the fragment.
     */
    public static final String FRAGMENT_NAME = "registration_account_info";

    /**
     * Argument key under which newInstance stores the registration and onCreate reads it back.
     */
    private static final String BUNDLE_USER_REGISTRATION = "user_registration";

    /**
     * Registration shared across the steps; this screen writes the password and email opt-in into
     * it and the task writes property settings into it.
     */
    private UserRegistration mUserRegistration;

    /**
     * Confirmation text kept only in this fragment; starting at "" lets shouldEnableNextButton and
     * the Next check compare it before the user types.
     */
    private String mPasswordConfirm = "";
    /**
     * Info text from the web service; the info menu item is shown and opens a dialog only while
     * this is non-empty.
     */
    private String mCustomNarrative = "";

    /**
     * Current validation task, replaced on each start so later callbacks and cancels reach the
     * newest one.
     */
    private GetValidationInfoTask mGetValidationInfoTask;
    /**
     * Set by onStop when a task was cut off mid-run, so onResume knows to start a fresh one.
     */
    private boolean mRestartValidationInfo = false;

    /**
     * Factory that passes the registration through the arguments bundle rather than a constructor,
     * so it is still there when the fragment is recreated.
     */
    public static RegistrationAccountInfoFragment newInstance(final UserRegistration userRegistration) {
        RegistrationAccountInfoFragment localFragment = new RegistrationAccountInfoFragment();

        // pass arguments
        Bundle args = new Bundle();
        // Stored with putSerializable, so UserRegistration must be Serializable and onCreate gets
        // it back as a Serializable to cast.
        args.putSerializable(BUNDLE_USER_REGISTRATION, userRegistration);
        localFragment.setArguments(args);

        return localFragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        // Reads the arguments and turns on the options menu; no views exist yet at this point.
        super.onCreate(savedInstanceState);

        // adding actionbar menu options for this fragment
        setHasOptionsMenu(true);

        // get passed data
        if (getArguments() != null) {
            // The cast relies on newInstance having stored a UserRegistration under this key.
            mUserRegistration = (UserRegistration) getArguments().getSerializable(BUNDLE_USER_REGISTRATION);
        }

        // prevent restoring NullPointerException
        if (mUserRegistration == null) {
            // Falls back to an empty registration when no arguments were passed, so later calls on
            // mUserRegistration always have an object to work on.
            mUserRegistration = new UserRegistration();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                                final ViewGroup container,
                                final Bundle savedInstanceState) {
        // Builds the screen and wires every listener; the watchers and click handler capture local
        // views and the requirement strings, so they stay tied to this inflated view.
        View rootView = inflater.inflate(R.layout.fragment_registration_account_info, container, false);

        // setting this fragment view
        TextView txtEmail = rootView.findViewById(R.id.txt_fragment_registration_account_info_email);
        // The email comes from the registration and is shown read-only, so this screen never
        // changes it.
        txtEmail.setEnabled(false);
        txtEmail.setText(mUserRegistration.getEmail());

        String passwordReq1 = getString(R.string.registration_password_requirement_1);
        String passwordReq2 = getString(R.string.registration_password_requirement_2);
        String passwordReq3 = getString(R.string.registration_password_requirement_3);

        TextView lblPasswordRequirement = rootView.findViewById(R.id.lbl_fragment_registration_account_info_password_requirement);
        // The three requirement lines are joined with line separators; the watcher rebuilds this
        // same string so that span offsets line up with the label text.
        String passwordString = passwordReq1 + System.lineSeparator() + passwordReq2 + System.lineSeparator() + passwordReq3;
        SpannableString spannable = new SpannableString(passwordString);
        int passwordReqColor = ContextCompat.getColor(getActivity(), R.color.c_light_x3);
        // Starts with the whole hint in the neutral colour; the watcher later colours each line on
        // its own.
        spannable.setSpan(new ForegroundColorSpan(passwordReqColor), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        lblPasswordRequirement.setText(spannable);

        TextInputLayout txtLayoutPassword = rootView.findViewById(R.id.input_fragment_registration_account_info_password);
        // Adds the show/hide eye icon so the user can check the masked password.
        txtLayoutPassword.setPasswordVisibilityToggleEnabled(true);

        EditText txtPassword = rootView.findViewById(R.id.txt_fragment_registration_account_info_password);
        // Each edit stores the new password, refreshes the Next button's look, recolours the hints
        // and clears any error left by a failed Next press.
        txtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) { }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) { }

            @Override
            public void afterTextChanged(final Editable s) {
                mUserRegistration.setPassword(s.toString());
                updateNextButtonState();

                // password validation sequence
                if (!mUserRegistration.hasExistingProfile() && mUserRegistration.getPassword() != null) {
                    // Each flag matches one hint line. "Abcdefgh1!" passes all three: 10 chars,
                    // mixed case, and a digit plus "!", which the [A-Za-z0-9 ]* pattern rejects.
                    // "password12" fails case because it equals its lowercase form; "Password12"
                    // fails the third flag because it has no symbol.
                    boolean lengthCriteria = mUserRegistration.getPassword() != null && mUserRegistration.getPassword().length() >= 10;
                    // Mixed case is shown by the text differing from both its lower and upper
                    // form; a string with no letters equals both and so fails.
                    boolean caseCriteria = !mUserRegistration.getPassword().equals(mUserRegistration.getPassword().toLowerCase())
                            && !mUserRegistration.getPassword().equals(mUserRegistration.getPassword().toUpperCase());
                    boolean numbersAndSymbolsCriteria = mUserRegistration.getPassword().matches(".*\\d.*")
                            && !mUserRegistration.getPassword().matches("[A-Za-z0-9 ]*");

                    try {
                        int warnColor = ContextCompat.getColor(getActivity(), R.color.warning);
                        int passwordReqColor1 = ContextCompat.getColor(getActivity(), R.color.c_light_x3);

                        // A fresh span string is built on each keystroke; each line's range goes
                        // green or warning colour from its own flag.
                        SpannableString spannableLocal = new SpannableString(passwordString);
                        spannableLocal.setSpan(new ForegroundColorSpan(lengthCriteria ? passwordReqColor1 : warnColor),
                                0, passwordReq1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // The start of the second and third lines is found with indexOf on the
                        // joined string, so each range covers exactly that requirement's text.
                        spannableLocal.setSpan(new ForegroundColorSpan(caseCriteria ? passwordReqColor1 : warnColor),
                                passwordString.indexOf(passwordReq2), passwordString.indexOf(passwordReq2) + passwordReq2.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableLocal.setSpan(new ForegroundColorSpan(numbersAndSymbolsCriteria ? passwordReqColor1 : warnColor),
                                passwordString.indexOf(passwordReq3), passwordString.indexOf(passwordReq3) + passwordReq3.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        lblPasswordRequirement.setText(spannableLocal);
                    } catch (final Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Clears the password error from a failed Next press as soon as the user edits the
                // field.
                txtLayoutPassword.setError(null);
                txtLayoutPassword.setErrorEnabled(false);
            }
        });
        // Long press and text selection are turned off so the selection menu cannot be opened on
        // this field.
        txtPassword.setLongClickable(false);
        txtPassword.setTextIsSelectable(false);
        // Returning false from onCreateActionMode stops the cut/copy/paste action mode from
        // starting, so the password cannot be copied out of or pasted into this field.
        txtPassword.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            // disable the copy/paste action mode
            @Override
            public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(final ActionMode mode) {

            }
        });

        final TextInputLayout txtLayoutPasswordConfirm = rootView.findViewById(R.id.input_fragment_registration_account_info_password_confirm);
        txtLayoutPasswordConfirm.setPasswordVisibilityToggleEnabled(true);

        EditText txtPasswordConfirm = rootView.findViewById(R.id.txt_fragment_registration_account_info_password_confirm);
        // Each change stores the confirmation, refreshes the Next look, and shows or clears the
        // mismatch error against the current password.
        txtPasswordConfirm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) { }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) { }

            @Override
            public void afterTextChanged(final Editable s) {
                mPasswordConfirm = s.toString();
                updateNextButtonState();

                // compareTo is 0 only for identical strings, so "Abc" against "abc" shows the
                // mismatch error.
                if (mPasswordConfirm.compareTo(mUserRegistration.getPassword()) != 0) {
                    txtLayoutPasswordConfirm.setErrorEnabled(true);
                    txtLayoutPasswordConfirm.setError(getString(R.string.forgot_password_dont_match));
                } else {
                    txtLayoutPasswordConfirm.setError(null);
                    txtLayoutPasswordConfirm.setErrorEnabled(false);
                }
            }
        });
        // Same copy/paste lockdown as the password field, so the confirmation has to be typed by
        // hand.
        txtPasswordConfirm.setLongClickable(false);
        txtPasswordConfirm.setTextIsSelectable(false);
        txtPasswordConfirm.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            // disable the copy/paste action mode
            @Override
            public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(final ActionMode mode) {

            }
        });

        CheckBox mSwitchSignUpForEmails = rootView.findViewById(R.id.switch_fragment_registration_account_info_sign_up_for_emails);
        // The checkbox writes the opt-in straight into the registration; whether its section is
        // visible is decided by the validation task.
        mSwitchSignUpForEmails.setOnCheckedChangeListener((buttonView, isChecked) ->
                mUserRegistration.setHasAgreedToReceiveEmails(isChecked));

        View mButtonNext = rootView.findViewById(R.id.btn_fragment_registration_account_info_next);

        //Tint the button background
        Drawable unwrappedDrawable = mButtonNext.getBackground();
        // mutate gives this button its own drawable state, so the colour filter does not tint
        // other views that share the same background resource.
        Drawable wrappedDrawable = unwrappedDrawable.mutate();
        wrappedDrawable.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);

        // Next re-runs validation in priority order: empty password, then rules, then mismatch.
        // Only the first failing check sets an error, and the other field's error is cleared. When
        // a profile already exists, all three checks are skipped and the flow moves on.
        mButtonNext.setOnClickListener(view -> {
            Common.hideSoftKeyboard(getActivity());

            boolean isError = false;
            // Focus target after a failure; it is the password layout by default and only the
            // mismatch case switches it to the confirmation layout.
            TextInputLayout errorEditText = txtLayoutPassword;

            // password validation sequence

            if (!mUserRegistration.hasExistingProfile() && mUserRegistration.getPassword().length() <= 0) {
                isError = true;
                txtLayoutPassword.setErrorEnabled(true);
                txtLayoutPassword.setError(getString(R.string.required_field));

                txtLayoutPasswordConfirm.setError(null);
                txtLayoutPasswordConfirm.setErrorEnabled(false);
            } else if (!mUserRegistration.hasExistingProfile() && !Formatter.isValidPassword(mUserRegistration.getPassword())) {
                isError = true;

                // Default text if Formatter rejects the password but all three local flags pass;
                // then the length requirement text is shown.
                String passwordError = getString(R.string.registration_password_requirement_1);
                if (mUserRegistration.getPassword() != null) {
                    boolean lengthCriteria = mUserRegistration.getPassword() != null && mUserRegistration.getPassword().length() >= 10;
                    boolean caseCriteria = !mUserRegistration.getPassword().equals(mUserRegistration.getPassword().toLowerCase())
                            && !mUserRegistration.getPassword().equals(mUserRegistration.getPassword().toUpperCase());
                    boolean numericCriterea = mUserRegistration.getPassword().matches(".*\\d.*");
                    boolean specialCriterea = !mUserRegistration.getPassword().matches("[A-Za-z0-9 ]*");

                    // Picks the first unmet rule: "Short1!" fails length and gets requirement 1;
                    // "password123!" passes length, fails case and gets requirement 2;
                    // "Password123" fails only the symbol check and gets requirement 3.
                    if (!lengthCriteria) {
                        passwordError = getString(R.string.registration_password_requirement_1);
                    } else if (!caseCriteria) {
                        passwordError = getString(R.string.registration_password_requirement_2);
                    } else if (!numericCriterea || !specialCriterea) {
                        passwordError = getString(R.string.registration_password_requirement_3);
                    }
                }

                txtLayoutPassword.setErrorEnabled(true);
                txtLayoutPassword.setError(passwordError);

                txtLayoutPasswordConfirm.setError(null);
                txtLayoutPasswordConfirm.setErrorEnabled(false);
            } else if (!mUserRegistration.hasExistingProfile() && mUserRegistration.getPassword().compareTo(mPasswordConfirm) != 0) {
                isError = true;
                errorEditText = txtLayoutPasswordConfirm;

                txtLayoutPasswordConfirm.setErrorEnabled(true);
                txtLayoutPasswordConfirm.setError(getString(R.string.forgot_password_dont_match));

                txtLayoutPassword.setError(null);
                txtLayoutPassword.setErrorEnabled(false);
            } else {
                txtLayoutPassword.setError(null);
                txtLayoutPassword.setErrorEnabled(false);

                txtLayoutPasswordConfirm.setError(null);
                txtLayoutPasswordConfirm.setErrorEnabled(false);
            }

            // On error, a snackbar is shown and the focus is moved from the button to the field
            // that failed.
            if (isError) {
                Snackbar.make(rootView, getString(R.string.review_information), Snackbar.LENGTH_LONG).show();

                if (errorEditText != null) {
                    mButtonNext.clearFocus();
                    errorEditText.requestFocus();
                }
            } else {
                Common.getCountry(getActivity());

                // Replaces this screen in the activity container and adds it to the back stack
                // under the same tag, so Back returns here with the same registration object.
                RegistrationOptionsFragment localFragment = RegistrationOptionsFragment.newInstance(mUserRegistration);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container_activity_registration, localFragment,
                        "registration_options");
                transaction.addToBackStack("registration_options");
                transaction.commit();
            }
        });

        // When Common.IS_QA is set, the main views get content descriptions from acc_id strings.
        if (Common.IS_QA) {
            txtEmail.setContentDescription(getString(R.string.acc_id_registration_email));
            txtLayoutPassword.getEditText().setContentDescription(getString(R.string.acc_id_registration_password));
            txtLayoutPasswordConfirm.getEditText().setContentDescription(getString(R.string.acc_id_registration_password_confirm));

            mButtonNext.setContentDescription(getString(R.string.acc_id_registration_info_next));
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        // Runs after the view is created, so Back from the options step returns to this screen
        // with the password and security answer cleared and a fresh task started.
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(),
                Common.AnalyticsContentType.Registration.name());

        // clear password and security answer
        mUserRegistration.setPassword("");
        // Both secrets are emptied on each pass through here, so the user has to type the password
        // again; the empty password also keeps the Next button dimmed.
        mUserRegistration.setSecurityAnswer("");

        // Cancels any earlier task before replacing the reference, so only one validation task is
        // tied to the field.
        if (mGetValidationInfoTask != null) {
            mGetValidationInfoTask.cancel(true);
        }
        mGetValidationInfoTask = new GetValidationInfoTask();
        mGetValidationInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Sets the button's starting look; the earlier call in onCreateView's watchers cannot run
        // before text changes.
        updateNextButtonState();
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.hideSoftKeyboard(getActivity());

        // Restarts the task only when onStop cut one off while it was running; the flag is reset
        // first so a restart happens once.
        if (mRestartValidationInfo) {
            mRestartValidationInfo = false;
            mGetValidationInfoTask = new GetValidationInfoTask();
            mGetValidationInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if (getActivity() != null) {
            // Shows the keyboard and resizes the window for it while this password form is
            // visible.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // The cast assumes the host is an AppCompatActivity; the action bar is given the
        // registration title, colour and an up arrow.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance()
                    .getColor(getActivity(),R.color.background_dark_clickable)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle(getString(R.string.registration));
        }

        // color the status bar on 21+ API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public void onStop() {
        // Records whether the task was still in progress before cancelling, so onResume can
        // restart it. A finished or already cancelled task does not set the flag.
        try {
            if (mGetValidationInfoTask != null) {
                if (mGetValidationInfoTask.getStatus() != AsyncTask.Status.FINISHED
                        && !mGetValidationInfoTask.isCancelled()) {
                    mRestartValidationInfo = true;
                }
                mGetValidationInfoTask.cancel(true);
            }
        } catch (final Exception ex) {
            Common.logException(ex);
        }
        // The task is cancelled before super.onStop, while the fragment is still added.
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_registration_details, menu);
    }

    /**
     * Runs after each invalidateOptionsMenu from the task, so the info item tracks
     * mCustomNarrative. Close is always shown, search is hidden and collapsed, and any other item
     * is hidden.
     */
    @Override
    public void onPrepareOptionsMenu(@NonNull final Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            switch (menu.getItem(i).getItemId()) {
                case R.id.action_info:
                    menu.getItem(i).setVisible(mCustomNarrative != null && mCustomNarrative.length() > 0);
                    break;
                case R.id.action_search:
                    // The search item is looked up again by id; its action view is hidden too, so
                    // no search field stays on screen.
                    MenuItem searchItem = menu.findItem(R.id.action_search);
                    if (searchItem != null) {
                        searchItem.setVisible(false);
                        searchItem.collapseActionView();

                        SearchView searchView = (SearchView) searchItem.getActionView();
                        if (searchView != null) {
                            searchView.setVisibility(View.GONE);
                        }
                    }
                    break;
                case R.id.action_close:
                    menu.getItem(i).setVisible(true);
                    break;
                default:
                    menu.getItem(i).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        // Info and close are reported as handled even if info shows nothing; other items, such as
        // home/up, go to the superclass.
        boolean retValue = false;
        switch (item.getItemId()) {
            case R.id.action_info:
                if (mCustomNarrative != null && mCustomNarrative.length() > 0) {
                    Common.createInformationDialog(getActivity(), "", mCustomNarrative);
                }
                retValue = true;
                break;
            case R.id.action_close:
                confirmCancelRegistration();
                retValue = true;
                break;
        }

        return retValue || super.onOptionsItemSelected(item);
    }

    /***************************************  PRIVATE METHODS  ***************************************/

    private boolean shouldEnableNextButton() {
        // The button looks enabled for an existing profile, or when the password is non-empty and
        // exactly equals the confirmation. This only drives the alpha in updateNextButtonState;
        // the click handler still runs its own checks.
        return mUserRegistration.hasExistingProfile()
                || (mUserRegistration.getPassword().length() > 0
                    && mUserRegistration.getPassword().compareTo(mPasswordConfirm) == 0);
    }

    private void updateNextButtonState() {
        // Skipped while there is no view, as when a watcher fires before onCreateView returns.
        if (getView() != null) {
            View btnNext = getView().findViewById(R.id.btn_fragment_registration_account_info_next);
            // Only the alpha changes, 1 when ready and 0.5 otherwise; the button stays clickable
            // either way.
            btnNext.setAlpha(shouldEnableNextButton() ? 1f : 0.5f);
        }
    }

    private void confirmCancelRegistration() {
        Common.hideSoftKeyboard(getActivity());

        // OK closes the host only when it is a RegistrationActivity that is not already finishing,
        // which ends the whole registration flow.
        DialogInterface.OnClickListener positiveOnClickListener = (dialogInterface, which) -> {
            if (getActivity() != null && !getActivity().isFinishing()
                    && getActivity() instanceof RegistrationActivity) {
                getActivity().finish();
            }
        };

        DialogInterface.OnClickListener negativeOnClickListener = (dialogInterface, which) -> dialogInterface.dismiss();

        Common.createWarningDialog(getActivity(), "",
                getString(R.string.registration_cancel),
                getString(android.R.string.ok), getString(android.R.string.cancel),
                positiveOnClickListener, negativeOnClickListener);
    }

    /***************************************** ASYNCTASKS *****************************************/

    private class GetValidationInfoTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each task owns its own web service object, which holds the fetched settings and any
         * error message or code for the callbacks.
         */
        private final RegistrationValidationInfoGetWs mWebService = new RegistrationValidationInfoGetWs();
        /**
         * The dialog is built with the activity current when the task object is created; it is
         * made non-cancelable in onPreExecute so it stays up until the task ends.
         */
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            try {
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            } catch (final Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(final Void... arg0) {

            try {
                // The request is scoped to the property picked earlier and the country from
                // Common; it needs the registration's property to be set.
                this.mWebService.setPropertyId(mUserRegistration.getProperty().getId());
                this.mWebService.getValidationInfo(getActivity(), Common.getCountry(getActivity()));

            } catch (RentCafeResidentException e) {
                this.mWebService.setErrorMessage(e.getMessage());
                this.cancel(true);

            } catch (RentCafeCertificateException certificateEx) {
                this.mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);

            } catch (Exception ex) {
                Common.logException(ex);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            try {
                // dismiss progress
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // The narrative is read before the error check, so the info item can update even
                // when an error is shown.
                mCustomNarrative = mWebService.getCustomNarrative();

                // check for web service error
                if (mWebService.getErrorMessage().length() == 0) {
                    mUserRegistration.getProperty().setShowFirstName(mWebService.getShowFirstName());
                    mUserRegistration.getProperty().setShowLastName(mWebService.getShowLastName());
                    mUserRegistration.getProperty().setShowPhoneNumber(mWebService.getShowPhoneNumber());
                    mUserRegistration.getProperty().setShowEmail(mWebService.getShowEmail());
                    mUserRegistration.getProperty().setShowDateOfBirth(mWebService.getShowDateOfBirth());
                    mUserRegistration.getProperty().setShowRegistrationCode(mWebService.getShowRegistrationCode());
                    mUserRegistration.getProperty().setShowApartmentNumber(mWebService.getShowApartmentNumber());

                    mUserRegistration.getProperty().setValidateFirstName(mWebService.getValidateFirstName());
                    mUserRegistration.getProperty().setValidateLastName(mWebService.getValidateLastName());
                    mUserRegistration.getProperty().setValidatePhoneNumber(mWebService.getValidatePhoneNumber());
                    mUserRegistration.getProperty().setValidateEmail(mWebService.getValidateEmail());
                    mUserRegistration.getProperty().setValidateDateOfBirth(mWebService.getValidateDateOfBirth());
                    mUserRegistration.getProperty().setValidateRegistrationCode(mWebService.getValidateRegistrationCode());
                    mUserRegistration.getProperty().setValidateApartmentNumber(mWebService.getValidateApartmentNumber());

                    mUserRegistration.getProperty().setValidateEitherRegistrationCodeOrPhoneNumber(mWebService.getValidateEitherRegistrationCodeOrPhoneNumber());

                    // Later steps read these settings from the same registration object after it
                    // is passed on through newInstance.
                    mUserRegistration.getProperty().setSecurityQuestions(mWebService.getSecurityQuestions());

                    mUserRegistration.getProperty().setShowEmailSignUpOption(mWebService.showEmailSignUpOption());
                    mUserRegistration.getProperty().setEmailSignUpNarrative(mWebService.getEmailSignUpNarrative());

                    // Updates the sign-up section only if the view still exists; the data above is
                    // stored either way.
                    if (getView() != null) {
                        View sectionView = getView().findViewById(R.id.section_fragment_registration_account_info_sign_up_for_emails);
                        sectionView.setVisibility(mUserRegistration.getProperty().getShowEmailSignUpOption() ?
                                View.VISIBLE : View.GONE);
                        TextView lblSignUpForEmails = getView().findViewById(R.id.lbl_fragment_registration_account_info_sign_up_for_emails);
                        lblSignUpForEmails.setText(mUserRegistration.getProperty().getEmailSignUpNarrative());
                    }

                } else {
                    // show error message
                    if (getActivity() != null) {
                        Common.createInformationDialog(getActivity(), "",
                                mWebService.getErrorMessage());
                    }
                }

                // update menu once the service has returned
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().invalidateOptionsMenu();
                }
            } catch (final Exception ex) {
                Common.logException(ex);
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general),
                            Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Shows nothing unless the fragment is still added with a view. The branches are
                // tried in order: a certificate error, then a stored message, then a general
                // snackbar.
                if (getView() != null && isAdded()) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // The certificate dialog's callback starts a new task and stores it in
                        // mGetValidationInfoTask, so later onStop/onResume handling applies to the
                        // retry.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mGetValidationInfoTask = new GetValidationInfoTask();
                            mGetValidationInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0) {
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    } else {
                        Snackbar.make(getView(), getString(R.string.err_msg_general),
                                Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (final Exception ex) {
                Common.logException(ex);
            }
        }
    }
}
