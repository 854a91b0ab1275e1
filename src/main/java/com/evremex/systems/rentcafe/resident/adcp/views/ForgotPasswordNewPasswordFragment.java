/*
 * Lets a resident set a new password using a reset key passed in the fragment arguments. Each
 * keystroke in the two fields updates the stored password strings, sets or clears field errors and
 * dims or restores the save button. Tapping save runs validatePasswords and, only if it passes,
 * starts a SaveNewPasswordTask that sends the key and password on a background thread. The task
 * either succeeds through onPostExecute, which can send the resident back to sign-in, or fails
 * through onCancelled, which the task reaches by cancelling itself. Stopping the fragment cancels
 * any running task.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ForgotPasswordSaveNewPasswordWs;

/***********************************************************************************************************************
 * Opened from a password reset link: the resident types a new password twice and saves it, then goes back to sign-in
 *
 **********************************************************************************************************************/
public class ForgotPasswordNewPasswordFragment extends Fragment implements Common.OnBackClickListener {
    public static final String FRAGMENT_NAME = "user_forgot_password_new_password";

    // TYPE: String, the password reset key ("key") of the reset link
    private static final String BUNDLE_KEY_PASSWORD_RESET_KEY = "bundle_key_password_reset_key";

    /**
     * The latest save task, kept so that a new save or onStop can cancel the previous one.
     */
    private SaveNewPasswordTask mSaveTask;
    /**
     * Stays empty when the arguments carry no key, and that empty value is what the task then
     * sends.
     */
    private String mPasswordResetKey = "";
    /**
     * These two fields mirror the text of the two fields and are updated by their TextWatchers.
     * They start empty so the length checks work before any typing.
     */
    private String mPassword = "";
    private String mPasswordConfirm = "";

    private TextInputLayout mPasswordLayout;
    private TextInputLayout mPasswordConfirmLayout;
    private Button mSaveButton;

    /**
     * The guid becomes the reset key that onCreate reads back. Fragment arguments survive
     * re-creation of the fragment, which constructor parameters would not.
     */
    public static ForgotPasswordNewPasswordFragment newInstance(final String guid) {
        ForgotPasswordNewPasswordFragment fragment = new ForgotPasswordNewPasswordFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_PASSWORD_RESET_KEY, guid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null key leaves the empty default in place.
        if (getArguments() != null && getArguments().getString(BUNDLE_KEY_PASSWORD_RESET_KEY) != null) {
            mPasswordResetKey = getArguments().getString(BUNDLE_KEY_PASSWORD_RESET_KEY);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password_new_password, container, false);

        TextView requirementTextView = view.findViewById(R.id.lbl_fragment_forgot_password_new_password_requirement);
        // All three requirement lines are shown together here. validatePasswords reuses the same
        // strings to name the first requirement that fails.
        requirementTextView.setText(getString(R.string.registration_password_requirement_1) + System.lineSeparator()
                + getString(R.string.registration_password_requirement_2) + System.lineSeparator()
                + getString(R.string.registration_password_requirement_3));

        mPasswordLayout = view.findViewById(R.id.input_fragment_forgot_password_new_password);
        mPasswordLayout.setPasswordVisibilityToggleEnabled(true);
        mPasswordConfirmLayout = view.findViewById(R.id.input_fragment_forgot_password_new_password_confirm);
        mPasswordConfirmLayout.setPasswordVisibilityToggleEnabled(true);

        EditText passwordEditText = view.findViewById(R.id.txt_fragment_forgot_password_new_password);
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // On every keystroke, store the text, drop any earlier error on this field and
                // recheck the button's look. Editing only this field does not recheck whether the
                // two passwords match.
                mPassword = s.toString();
                clearError(mPasswordLayout);
                updateSaveButtonState();
            }
        });

        EditText passwordConfirmEditText = view.findViewById(R.id.txt_fragment_forgot_password_new_password_confirm);
        passwordConfirmEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                mPasswordConfirm = s.toString();
                // A mismatch is flagged live only once the confirm field has text. An empty
                // confirm field clears the error.
                if (mPasswordConfirm.length() > 0 && !mPasswordConfirm.equals(mPassword)) {
                    mPasswordConfirmLayout.setErrorEnabled(true);
                    mPasswordConfirmLayout.setError(getString(R.string.forgot_password_dont_match));
                } else {
                    clearError(mPasswordConfirmLayout);
                }
                updateSaveButtonState();
            }
        });
        // Returning false lets the keyboard's own handling of the action run as well.
        passwordConfirmEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateSaveButtonState();
                Common.hideSoftKeyboard(getActivity());
            }
            return false;
        });

        mSaveButton = view.findViewById(R.id.btn_fragment_forgot_password_new_password_save);
        // mutate() gives this button its own copy of the background drawable, so the tint does not
        // spread to other views that share the drawable's state.
        mSaveButton
                .getBackground()
                .mutate()
                .setColorFilter(
                        ColorManager
                                .getInstance()
                                .getColor(getActivity(), R.color.secondary),
                        PorterDuff.Mode.SRC_IN);

        // Failed validation shows errors on the fields and sends nothing. If a previous task
        // exists it is cancelled first, and because its mFailed is false, its onCancelled only
        // dismisses its progress dialog.
        mSaveButton.setOnClickListener(v -> {
            Common.hideSoftKeyboard(getActivity());

            if (validatePasswords()) {
                try {
                    if (mSaveTask != null) {
                        mSaveTask.cancel(true);
                    }

                    mSaveTask = new SaveNewPasswordTask();
                    mSaveTask.execute();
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

        // Sets the dimmed look for the starting state, in which both passwords are still empty.
        updateSaveButtonState();
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.hideSoftKeyboard(getActivity());

        // The host must be an AppCompatActivity, because the cast is not checked.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar supportActionBar = activity.getSupportActionBar();

        if (supportActionBar != null) {
            supportActionBar.show();
            supportActionBar.setBackgroundDrawable(new ColorDrawable(ColorManager
                    .getInstance()
                    .getColor(getActivity(), R.color.background_dark_content)));
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
            supportActionBar.setTitle(getString(R.string.forgot_password).toUpperCase());
        }

        // Colouring the status bar needs API 21. Earlier versions keep the default colour.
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
        try {
            // Cancelling here leaves mFailed false, so onCancelled only hides the progress dialog
            // and shows no error.
            if (mSaveTask != null) {
                mSaveTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }

        super.onStop();
    }

    @Override
    public boolean onBackClicked() {
        return false;
    }

    /**
     * Checks the new password and its confirmation, showing what is wrong on the fields
     *
     * @return whether the password can be saved
     */
    private boolean validatePasswords() {
        // The checks run in order and stop at the first failure: empty, then
        // Formatter.isValidPassword, then whether the two fields match. Each failing branch flags
        // one field, clears the other and moves focus to the flagged one.
        boolean isValid = false;

        if (mPassword.length() == 0) {
            mPasswordLayout.setErrorEnabled(true);
            mPasswordLayout.setError(getString(R.string.required_field));
            clearError(mPasswordConfirmLayout);
            mPasswordLayout.requestFocus();
        } else if (!Formatter.isValidPassword(mPassword)) {
            // When the format check fails, this picks which requirement line to show. A length
            // under 10 wins first, then missing mixed case, otherwise the third requirement. A
            // string equal to its lower-case or upper-case form lacks one of the cases. Example:
            // "abcdefghij" is 10 long but equals its lower-case form, so requirement 2 is shown.
            boolean lengthCriteria = mPassword.length() >= 10;
            boolean caseCriteria = !mPassword.equals(mPassword.toLowerCase()) && !mPassword.equals(mPassword.toUpperCase());

            String passwordError = getString(R.string.registration_password_requirement_3);
            if (!lengthCriteria) {
                passwordError = getString(R.string.registration_password_requirement_1);
            } else if (!caseCriteria) {
                passwordError = getString(R.string.registration_password_requirement_2);
            }

            mPasswordLayout.setErrorEnabled(true);
            mPasswordLayout.setError(passwordError);
            clearError(mPasswordConfirmLayout);
            mPasswordLayout.requestFocus();
        } else if (!mPassword.equals(mPasswordConfirm)) {
            mPasswordConfirmLayout.setErrorEnabled(true);
            mPasswordConfirmLayout.setError(getString(R.string.forgot_password_dont_match));
            clearError(mPasswordLayout);
            mPasswordConfirmLayout.requestFocus();
        } else {
            clearError(mPasswordLayout);
            clearError(mPasswordConfirmLayout);
            isValid = true;
        }

        return isValid;
    }

    /**
     * Checks for null so it can be called before the layouts are bound. It clears the text and
     * turns the error display off, the reverse of the setErrorEnabled/setError pair used
     * elsewhere.
     */
    private static void clearError(final TextInputLayout layout) {
        if (layout != null) {
            layout.setError(null);
            layout.setErrorEnabled(false);
        }
    }

    private void updateSaveButtonState() {
        // Skipped while the button is not bound yet. Only the alpha changes, so taps still reach
        // validatePasswords, which reports the empty field.
        if (mSaveButton != null) {
            //Make the button look disabled until both passwords are typed.
            mSaveButton.setAlpha(mPassword.length() > 0 && mPasswordConfirm.length() > 0 ? 1 : 0.5f);
        }
    }

    /**
     * The password is saved: tell the resident, then go back to sign-in
     *
     * @param message the service's message, if any
     */
    private void onPasswordSaved(final String message) {
        // Falls back to the local "saved" text when the service returns a null or empty message.
        String text = message != null && message.length() > 0
                ? message
                : getString(R.string.forgot_password_new_password_saved);

        // The dialog cannot be cancelled, so dismissing it is the way on to sign-in. If no dialog
        // comes back, the resident goes straight there.
        AlertDialog dialog = Common.createInformationDialog(getActivity(), "", text);
        if (dialog != null) {
            dialog.setCancelable(false);
            dialog.setOnDismissListener(dialogInterface -> goBackToSignIn());
        } else {
            goBackToSignIn();
        }
    }

    private void goBackToSignIn() {
        // Does nothing once the activity is gone or already finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (getActivity().isTaskRoot()) {
                // Opened straight from the reset link: there is no sign-in screen to go back to
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP closes any activities that sit above an existing
                // LoginActivity in the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            getActivity().finish();
        }
    }

    /**
     * Errors are not returned as results. doInBackground records them on the web-service object,
     * sets mFailed and cancels itself, so AsyncTask calls onCancelled instead of onPostExecute.
     */
    private class SaveNewPasswordTask extends AsyncTask<Void, Void, Void> {
        private final ProgressDialog mProgressDialog;
        private final ForgotPasswordSaveNewPasswordWs mWebService;
        // Whether the call failed, as opposed to the task being cancelled because the screen stopped
        private boolean mFailed = false;

        /**
         * The fragment must be attached when this runs, because the progress dialog is built with
         * getActivity().
         */
        SaveNewPasswordTask() {
            mWebService = new ForgotPasswordSaveNewPasswordWs();
            mProgressDialog = new ProgressDialog(getActivity());
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(final Void... voids) {
            try {
                // Reads the fragment's mPassword and mPasswordResetKey at the moment the
                // background thread runs.
                mWebService.saveNewPassword(getActivity(), mPasswordResetKey, mPassword);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                mFailed = true;
                cancel(true);
            } catch (RentCafeCertificateException e) {
                // A certificate failure is tagged by its code so that onCancelled can offer the
                // retry dialog.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                mFailed = true;
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                mFailed = true;
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            try {
                // Returns without touching the UI once the view or the activity is gone.
                if (getView() == null || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                dismissProgressDialog();

                // The order of checks matters: a timeout logs the resident out first, then a
                // service error message is shown, then success is handled. A reply that is not
                // successful and has no error message shows the service's message, or the
                // invalid-reset text if that message is empty.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() > 0) {
                    Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                } else if (mWebService.isSuccessful()) {
                    onPasswordSaved(mWebService.getMessage());
                } else {
                    String message = mWebService.getMessage();
                    Common.createInformationDialog(getActivity(), "",
                            message != null && message.length() > 0 ? message : getString(R.string.err_msg_reset_password_invalid));
                }
            } catch (Exception e) {
                Common.logException(e);
                // Any exception while handling the reply ends in the general error dialog.
                Common.createInformationDialog(getActivity(), "", getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                dismissProgressDialog();

                // Cancels caused by a new save or by onStop leave mFailed false and stop here
                // after hiding the progress dialog. A failure stops here too if the fragment is
                // detached or its view is gone.
                if (!mFailed || !isAdded() || getView() == null) {
                    return;
                }

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common
                            .getInvalidCertificateAlertDialog(getActivity(), () -> {
                                // The retry builds a fresh task because an AsyncTask instance can
                                // run only once. It stores the new task so that onStop or another
                                // save can cancel it.
                                ForgotPasswordNewPasswordFragment.this.mSaveTask = new SaveNewPasswordTask();
                                ForgotPasswordNewPasswordFragment.this.mSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            })
                            .show();
                } else if (mWebService.getErrorMessage().length() > 0) {
                    Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                } else {
                    Common.createInformationDialog(getActivity(), "", getString(R.string.err_msg_general));
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * The isShowing check means a call after the dialog is already gone does nothing.
         */
        private void dismissProgressDialog() {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }
}
