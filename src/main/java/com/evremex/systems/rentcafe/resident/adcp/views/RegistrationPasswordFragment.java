/*
 * Runs the password step of registration: it reads a serialized UserRegistration from its
 * arguments, tracks the typed password in mPassword, and dims or brightens the next button to
 * match. Pressing next with a non-empty password starts a LoginTask, which calls LoginWs.login off
 * the main thread using the registration's email and that password. On success the task stores the
 * password and the existing-profile flag in the registration and replaces the registration
 * container with RegistrationDetailsFragment. On failure it shows the service's error message, a
 * certificate dialog that can retry the login, or a general snackbar. onStop cancels any running
 * task.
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
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.UserRegistration;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.webservices.LoginWs;

/**
 * The host activity must be an AppCompatActivity, because onResume casts it to read the support
 * action bar; the close menu item finishes it only when it is a RegistrationActivity.
 */
public class RegistrationPasswordFragment extends Fragment {

    /**
     * newInstance stores the registration under this key and onCreate reads it back, so both must
     * use the same key.
     */
    private static final String BUNDLE_USER_REGISTRATION = "user_registration";

    // region FRAGMENT DATA MEMBERS
    public static final String FRAGMENT_NAME = "registration_password";
    // endregion FRAGMENT DATA MEMBERS

    // region FACTORY METHOD
    public static RegistrationPasswordFragment newInstance(final UserRegistration userRegistration) {

        RegistrationPasswordFragment fragment = new RegistrationPasswordFragment();
        Bundle bundle = new Bundle();

        // The registration travels as a Serializable in the arguments bundle, so the framework can
        // restore it along with the arguments when it recreates the fragment.
        bundle.putSerializable(BUNDLE_USER_REGISTRATION, userRegistration);
        fragment.setArguments(bundle);

        return fragment;
    }

    // endregion FACTORY METHOD

    // Registration data as it accumulates
    private UserRegistration mUserRegistration;

    /**
     * Holds the most recent login task. A next tap or a certificate retry replaces it, and onStop
     * cancels it.
     */
    private LoginTask mLoginTask;

    // region LIFECYCLE METHODS
    public RegistrationPasswordFragment() {
        // The password starts empty so shouldEnableNextButton can call length() before any text is
        // typed, and the next button starts dimmed.
        mPassword = "";
    }


    /**
     * Written by the text watcher on the main thread and read by LoginTask.doInBackground on a
     * worker thread.
     */
    private String mPassword;

    @Override
    public void onCreate(final Bundle bundle) {

        super.onCreate(bundle);

        // Tell android that we will override the group menu and inflate custom menu options
        setHasOptionsMenu(true);

        // Without arguments, or with no registration stored in them, mUserRegistration falls back
        // to a new empty UserRegistration, so later steps never see null.
        if (getArguments() != null) {
            mUserRegistration = (UserRegistration) getArguments().getSerializable(BUNDLE_USER_REGISTRATION);
        }

        if (mUserRegistration == null) {
            mUserRegistration = new UserRegistration();
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Set the view for the fragment.
        View view = inflater.inflate(R.layout.fragment_registration_password, container, false);
        TextView textView = (TextView) view.findViewById(R.id.lbl_fragment_registration_password_message);
        // The property's name fills the placeholder in the description string resource.
        textView.setText(String.format(getString(R.string.registration_password_description), mUserRegistration
           .getProperty().getName()));
        final TextInputEditText editText = view.findViewById(R.id.txt_fragment_registration_password);
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // Only the Done action refreshes the button and hides the keyboard. Other IME actions
            // pass through untouched.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateNextButtonState();
                // close keyboard
                Common.hideSoftKeyboard(getActivity());
            }

            // Returning false leaves the action unconsumed, so the editor still does its default
            // handling.
            return false;
        });
        // Set the password field with a capture on change so we can update things on change.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Updated after every edit, deletions included, so the button state and the next
                // login always use the current text.
                mPassword = s.toString();
                updateNextButtonState();
            }
        });

        final View nextButton = view.findViewById(R.id.btn_fragment_registration_password_next);

        // mutate() gives this button its own drawable state, so the tint does not spill onto other
        // views that share the same background drawable.
        nextButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        nextButton.setOnClickListener(v -> {
            // Hide soft keyboard to reveal message
            Common.hideSoftKeyboard(getActivity());

            // The button is never disabled, only dimmed. A tap with an empty password does nothing
            // except hide the keyboard.
            if (shouldEnableNextButton()) {
                try {
                    // cancel(true) on an earlier task routes it to onCancelled instead of
                    // onPostExecute, so only the newest task can navigate forward.
                    if (mLoginTask != null) {
                        mLoginTask.cancel(true);
                    }

                    mLoginTask = new LoginTask();
                    // execute() uses AsyncTask's default serial executor. The certificate retry in
                    // onCancelled uses THREAD_POOL_EXECUTOR instead.
                    mLoginTask.execute();
                } catch (Exception ex) {
                    Common.logException(ex);
                }
            }
        });

        final View forgotPassword =  view.findViewById(R.id.btn_fragment_registration_password_forgot_password);

        forgotPassword.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), ForgotPasswordActivity.class));
        });

        // Content descriptions for these views are set only when Common.IS_QA is true.
        if (Common.IS_QA) {
            editText.setContentDescription(getString(R.string.acc_id_registration_password)); //acc id
            nextButton.setContentDescription(getString(R.string.acc_id_registration_password_next)); //acc id
        }

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Registration.name());

        // Applies the starting alpha. With the empty initial password the button shows at 0.5.
        updateNextButtonState();

    }

    @Override
    public void onResume() {
        super.onResume();

        Common.hideSoftKeyboard(getActivity());
        if (getActivity() != null) {
            // Resize mode lets the layout shrink around the keyboard, and STATE_VISIBLE asks for
            // the keyboard when the window gains focus. This can follow the hideSoftKeyboard call
            // just above.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // Set the title of the action bar.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_clickable)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle(getString(R.string.registration));
        }

        // setStatusBarColor exists only from API 21 and needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS to
        // take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public void onStop() {
        try {
            // Cancelling here sends a running task to onCancelled, which dismisses its progress
            // dialog and only shows messages while the fragment is still added.
            if (mLoginTask != null)
                mLoginTask.cancel(true);
        } catch (Exception ex) {
            Common.logException(ex);
        }

        super.onStop();
    }

    // endregion LIFECYCLE METHODS

    // region MENU
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.close, menu);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Hide all the unused menu items.
        for (int counter = 0; counter < menu.size(); counter += 1) {

            // Every item in the close menu is visited: search is hidden and collapsed with its
            // SearchView gone, close is shown, and any other item is hidden.
            switch (menu.getItem(counter).getItemId()) {
                case R.id.action_search:
                    MenuItem itemSearch = menu.findItem(R.id.action_search);

                    if (itemSearch != null) {
                        itemSearch.setVisible(false);
                        itemSearch.collapseActionView();
                        SearchView searchView = (SearchView) MenuItemCompat.getActionView(itemSearch);
                        if (searchView != null) {
                            searchView.setVisibility(View.GONE);
                        }
                    }
                    break;
                case R.id.action_close:
                    menu.getItem(counter).setVisible(true);
                    break;
                default:
                    menu.getItem(counter).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean handled = false;

        // Only the close item is handled here. Every other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_close:
                handled = true;
                confirmCancelRegistration();
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }
    // endregion MENU

    // region PRIVATE METHODS

    /**
     * @return If next button should be enabled or not.
     */
    private boolean shouldEnableNextButton() {
        // The only rule is a non-empty password, for example "a" qualifies. No length or content
        // checks are made here.
        return mPassword.length() > 0;
    }

    /**
     * Update the visual state of the next button.
     */
    private void updateNextButtonState() {
        final boolean shouldEnable = shouldEnableNextButton();

        if (getView() != null) {
            // getView() is null before onCreateView and after the view is destroyed, and then the
            // call does nothing. Otherwise alpha is 1.0 when enabled and 0.5 when not.
            getView().findViewById(R.id.btn_fragment_registration_password_next).setAlpha(shouldEnable ? 1.0f : 0.5f);
        }
    }

    private void confirmCancelRegistration() {
        // Hide the keyboard if it's up.
        Common.hideSoftKeyboard(getActivity());

        // Show alert dialog to confirm that user wants to close.
        Common.createWarningDialog(getActivity(), "", getString(R.string.registration_cancel), getString(android.R.string.ok), getString(android.R.string.cancel), (dialog, which) -> {
            // The OK callback can run later, so the activity is checked for presence, for not
            // already finishing, and for being a RegistrationActivity before it is finished.
            if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof RegistrationActivity) {
                getActivity().finish();
            }
        }, (dialog, which) -> dialog.dismiss());
    }
    // endregion PRIVATE METHODS

    private class LoginTask extends AsyncTask<Void, Void, Void> {

        /* Private Data Members */

        private final LoginWs mWebService = new LoginWs();

        // Displays the progress dialog while loading
        private final ProgressDialog mProgressDialog;

        /**
         * Default class constructor.
         */
        LoginTask() {
            // The dialog is built from the current activity, so a LoginTask must be created while
            // the fragment is attached.
            mProgressDialog = new ProgressDialog(getActivity());
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.loading));
            // The dialog cannot be dismissed by the user, which blocks further taps until the task
            // ends or is cancelled.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(final Void... params) {

            try {
                // Each catch records what it can on mWebService and then calls cancel(true), so
                // onCancelled runs instead of onPostExecute.
                mWebService.login(getActivity(), mUserRegistration.getEmail(), mPassword);
            } catch (RentCafeResidentException rex) {
                mWebService.setErrorMessage(rex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                // A certificate failure is recorded only as an error code, which onCancelled turns
                // into the retry dialog.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                // A generic exception is only logged and sets nothing on mWebService, so
                // onCancelled shows the service's message if one was set, or the general snackbar
                // if not.
                Common.logException(ex);
                cancel(true);
            }


            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            try {
                // A detached fragment returns early, skipping the dialog dismissal and the
                // navigation below.
                if (!isAdded()) {
                    // fragment is no longer attached
                    return;
                }

                // Dismiss the progress dialog
                if (mProgressDialog != null)
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                // If we got this far without an error, continue to the registration details.

                if (mWebService.getErrorMessage().length() == 0) {
                    // Populate and store user registration.
                    mUserRegistration.setFirstName("");
                    // Reached when login returned with an empty error message. The typed password
                    // and the existing-profile flag are copied into the same registration object
                    // that is passed on.
                    mUserRegistration.setPassword(mPassword);
                    mUserRegistration.setHasExistingProfile(true);

                    // Look up the country code.
                    Common.getCountry(getActivity());

                    // Show the registration details.
                    RegistrationDetailsFragment registrationDetailsFragment = RegistrationDetailsFragment.newInstance(mUserRegistration);

                    // replace plus addToBackStack means Back pops the details screen and shows
                    // this password step again.
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container_activity_registration, registrationDetailsFragment, "registration_details");
                    fragmentTransaction.addToBackStack("registration_details");
                    fragmentTransaction.commit();
                } else {
                    // An error occurred during login that should be explained to the user.
                    if (getActivity() != null) {
                        // Covers a login that returned normally but left an error message on the
                        // service.
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                }
            } catch (Exception ex) {
                // An exception anywhere in the success path, including the fragment transaction,
                // is logged, and the user sees the general error snackbar if the view is still
                // attached.
                Common.logException(ex);
                try {
                    if (getView() != null && isAdded()) {
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                } catch (Exception iex) {
                    Common.logException(iex);
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Dismiss the progress dialog
                if (mProgressDialog != null)
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                // Messages are shown only while the fragment has a view and is added. A task
                // cancelled after detaching only dismisses its dialog.
                if (getView() != null && isAdded()) {
                    // The certificate branch comes first. The retry builds a fresh LoginTask and
                    // stores it in mLoginTask, so onStop can cancel the retried run as well.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // Show the Invalid SSL certificate Dialog.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            // Invoke the task again
                            mLoginTask = new LoginTask();
                            mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else if (mWebService.getErrorMessage().length() > 0) {
                        // An error occurred during login that should be explained to the user.
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    } else {
                        // Reached for a generic exception, or for any cancellation with no
                        // message, such as onStop or a new next tap cancelling a running task.
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }

        }

    }

}
