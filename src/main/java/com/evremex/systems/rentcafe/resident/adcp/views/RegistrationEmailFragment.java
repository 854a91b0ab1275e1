/*
 * Collects an email address as one step of the registration flow in RegistrationActivity, then
 * asks a web service whether that address already has an account. A TextWatcher copies the field
 * into mEmail, and the Next button's opacity follows whether Formatter.isValidEmail accepts it. A
 * valid click on Next starts GetUserNameWithEmailTask. The result picks the next step: an admin
 * account clears the field, a returned first name leads to RegistrationPasswordFragment, and no
 * name leads to RegistrationAccountInfoFragment, each with the shared UserRegistration updated.
 * Errors cancel the task so onCancelled reports them, and onStop cancels any running task.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.EditText;

import androidx.annotation.NonNull;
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
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.RegistrationAccountUserNameGetWs;

public class RegistrationEmailFragment extends Fragment {
    public static final String FRAGMENT_NAME = "registration_email";
    /**
     * Package-visible argument key; its value matches the key used by RegistrationOptionsFragment.
     */
    static final String BUNDLE_USER_REGISTRATION = "user_registration";
    /**
     * Latest text of the email field, set on every edit by the TextWatcher and read on a worker
     * thread by doInBackground; null until the first edit.
     */
    private String mEmail;
    private UserRegistration mUserRegistration;
    /**
     * Most recent lookup. Next cancels it before starting a new one, and so does onStop, so a
     * lookup that has not finished ends in onCancelled instead of onPostExecute.
     */
    private GetUserNameWithEmailTask mGetUserNameWithEmailTask;

    public static RegistrationEmailFragment newInstance(@NonNull final UserRegistration userRegistration) {
        RegistrationEmailFragment fragment = new RegistrationEmailFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_USER_REGISTRATION, userRegistration);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Arguments come from newInstance. When they are missing or hold no registration, a fresh
        // UserRegistration is used, so later setters never act on null.
        if (getArguments() != null) {
            mUserRegistration = (UserRegistration) getArguments().getSerializable(BUNDLE_USER_REGISTRATION);
        }

        if (mUserRegistration == null) {
            mUserRegistration = new UserRegistration();
        }

        // Selects index 1 of the activity's step view; skipped under another host activity or when
        // the step view is null.
        if (getActivity() instanceof RegistrationActivity && ((RegistrationActivity) getActivity()).getStepView() != null) {
            ((RegistrationActivity) getActivity()).getStepView().setSelectedIndex(1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration_email, container, false);

        final TextInputEditText editTextEmail = view.findViewById(R.id.txt_fragment_registration_email);
        // The keyboard's Done action refreshes the button state and hides the keyboard; returning
        // false lets the default IME handling still run.
        editTextEmail.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateNextButtonState();
                Common.hideSoftKeyboard(getActivity());
            }
            return false;
        });
        editTextEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit lands here, including the programmatic clear after an admin result,
                // so mEmail and the button opacity track the field.
                mEmail = editable.toString();
                updateNextButtonState();
            }
        });

        final View buttonNext = view.findViewById(R.id.btn_fragment_registration_email_next);
        // mutate() gives this button its own drawable state, so the secondary-colour tint does not
        // spread to other views sharing the same background resource.
        buttonNext.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        buttonNext.setOnClickListener(view1 -> {
            Common.hideSoftKeyboard(getActivity());
            // The button is only dimmed, never disabled, so the click repeats the validity check;
            // with an invalid address a click just hides the keyboard.
            if (shouldEnableNextButton()) {
                try {
                    // Cancelling the previous task first leaves one lookup in flight after a
                    // double tap, and the earlier one reports through onCancelled.
                    if (mGetUserNameWithEmailTask != null) {
                        mGetUserNameWithEmailTask.cancel(true);
                    }
                    mGetUserNameWithEmailTask = new GetUserNameWithEmailTask();
                    mGetUserNameWithEmailTask.execute();
                } catch (Exception ex) {
                    Common.logException(ex);
                }
            }
        });

        // Accessibility identifiers are set only when Common.IS_QA is true.
        if (Common.IS_QA) {
            editTextEmail.setContentDescription(getString(R.string.acc_id_registration_email));
            buttonNext.setContentDescription(getString(R.string.acc_id_registration_email_next));
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Registration.name());
        // Runs once the view exists, so updateNextButtonState can find the button and set its
        // initial opacity from the current mEmail.
        updateNextButtonState();
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.hideSoftKeyboard(getActivity());

        if (getActivity() != null) {
            // With ADJUST_RESIZE the layout shrinks instead of being covered when the keyboard
            // opens.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_clickable)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle(getString(R.string.registration));
        }

        // Status bar colouring needs API 21 (Lollipop) or later; older devices keep the default
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public void onStop() {
        // Cancelling here keeps a lookup that completes after the fragment leaves the foreground
        // from navigating through onPostExecute; exceptions from cancel are only logged.
        try {
            if (mGetUserNameWithEmailTask != null) {
                mGetUserNameWithEmailTask.cancel(true);
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.close, menu);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Visits every item of the activity's combined menu. Close is shown; a search item is
        // hidden, collapsed and its view set to GONE; all others are hidden.
        for (int i = 0; i < menu.size(); i++) {
            switch (menu.getItem(i).getItemId()) {
                case R.id.action_close: {
                    menu.getItem(i).setVisible(true);
                    break;
                }
                case R.id.action_search: {
                    MenuItem menuSearch = menu.findItem(R.id.action_search);
                    if (menuSearch != null) {
                        menuSearch.setVisible(false);
                        menuSearch.collapseActionView();
                        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuSearch);
                        if (searchView != null) {
                            searchView.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
                default: {
                    menu.getItem(i).setVisible(false);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuOption = false;
        if (item.getItemId() == R.id.action_close) {
            menuOption = true;
            confirmCancelRegistration();
        }
        // Close is consumed here; any other item falls through to the default handling.
        return menuOption || super.onOptionsItemSelected(item);
    }

    private boolean shouldEnableNextButton() {
        // The one rule that drives both the button opacity and whether a lookup may start.
        return Formatter.isValidEmail(mEmail);
    }

    private void updateNextButtonState() {
        if (getView() != null) {
            // Opacity only signals validity: 1.0 when valid, 0.5 otherwise. The call does nothing
            // while there is no view.
            getView().findViewById(R.id.btn_fragment_registration_email_next).setAlpha(shouldEnableNextButton() ? 1.0f : 0.5f);
        }
    }

    private void confirmCancelRegistration() {
        Common.hideSoftKeyboard(getActivity());
        Common.createWarningDialog(getActivity(), "", getString(R.string.registration_cancel), getString(android.R.string.ok), getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Finishes only a RegistrationActivity that is not already finishing; the dialog's
                // second button just dismisses it.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (getActivity() instanceof RegistrationActivity) {
                        getActivity().finish();
                    }
                }
            }
        }, 
         (dialog, which) -> dialog.dismiss()
        );
    }

    /**
     * Runs one account lookup for mEmail. onPreExecute shows a blocking progress dialog and
     * doInBackground calls the web service. The outcome goes to onPostExecute on success, or to
     * onCancelled after any caught failure.
     */
    private class GetUserNameWithEmailTask extends AsyncTask<Void, Void, Void> {
        private final ProgressDialog mProgressDialog;
        private final RegistrationAccountUserNameGetWs mWebService;

        GetUserNameWithEmailTask() {
            this.mWebService = new RegistrationAccountUserNameGetWs();
            // Built on the UI thread when the task is created, so the dialog belongs to the
            // activity current at that moment.
            this.mProgressDialog = new ProgressDialog(getActivity());
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.loading));
            // Non-cancelable, so the user cannot dismiss it and act on the screen while the lookup
            // runs.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // mEmail is read when the worker runs, not when the task was created.
                mWebService.setEmail(mEmail);
                mWebService.getAccountUserName(getActivity(), Common.getCountry(getActivity()));
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                // Calling cancel from the worker makes AsyncTask deliver onCancelled instead of
                // onPostExecute; onCancelled shows the message stored just above.
                this.cancel(true);
            } catch (RentCafeCertificateException ex) {
                // A certificate failure records a code rather than a message, so onCancelled can
                // show the certificate dialog with a retry.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                this.cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                
                // An empty error message means the service answered normally; a non-empty one is
                // shown in a Snackbar.
                if (mWebService.getErrorMessage().length() == 0) {
                    // Admin accounts cannot continue here. An information dialog appears, and the
                    // email is cleared from mEmail and from the field, which dims Next again.
                    if (mWebService.isAdminUser()) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            Common.createInformationDialog(getActivity(), "", getString(R.string.registration_email_admin_error));
                        }
                        mEmail = "";
                        updateNextButtonState();
                        if (getView() != null) {
                            EditText editText = getView().findViewById(R.id.txt_fragment_registration_email);
                            editText.setText("");
                        }
                    } else {
                        // A non-empty first name marks an existing profile, which continues to the
                        // password step with the name prefilled. An empty name starts a new
                        // profile at the account info step.
                        if (mWebService.getUserFirstName().length() > 0) {
                            mUserRegistration.setFirstName(mWebService.getUserFirstName());
                            mUserRegistration.setEmail(mEmail);
                            // The password is reset on both paths, so a value from an earlier
                            // attempt is not carried into the next fragment.
                            mUserRegistration.setPassword("");
                            mUserRegistration.setHasExistingProfile(true);
                            
                            // isAdded guards getFragmentManager in case the fragment was detached
                            // while the request ran.
                            if (!isCancelled() && isAdded()) {
                                Fragment fragment = RegistrationPasswordFragment.newInstance(mUserRegistration);
                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                fragmentTransaction.replace(R.id.container_activity_registration, fragment, "registration_password");
                                fragmentTransaction.addToBackStack("registration_password");
                                fragmentTransaction.commit();
                            }
                        } else {
                            mUserRegistration.setFirstName("");
                            mUserRegistration.setEmail(mEmail);
                            mUserRegistration.setPassword("");
                            mUserRegistration.setHasExistingProfile(false);

                            // Flushes queued fragment transactions before the new replace is
                            // built.
                            getFragmentManager().executePendingTransactions();
                            
                            if (!isCancelled() && isAdded()) {
                                Fragment fragment = RegistrationAccountInfoFragment.newInstance(mUserRegistration);
                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                fragmentTransaction.replace(R.id.container_activity_registration, fragment, "registration_details");
                                fragmentTransaction.addToBackStack("registration_details");
                                fragmentTransaction.commit();
                            }
                        }
                        updateNextButtonState();
                    }
                } else {
                    if (getView() != null) {
                        Snackbar.make(getView(), mWebService.getErrorMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ex) {
                // Any failure while handling the result is logged and reported with the general
                // error message.
                Common.logException(ex);
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Touches the UI only while the fragment is attached and has a view.
                if (getView() != null && isAdded()) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    
                    // Certificate errors take priority. The alert's callback starts a fresh task,
                    // with its own web service and dialog, on the thread-pool executor.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mGetUserNameWithEmailTask = new GetUserNameWithEmailTask();
                            mGetUserNameWithEmailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        }).show();
                    } else if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0) {
                        // Messages from RentCafeResidentException are shown as received. The
                        // generic text covers logged exceptions and cancels from Next or onStop.
                        Snackbar.make(getView(), mWebService.getErrorMessage(), Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }
}
