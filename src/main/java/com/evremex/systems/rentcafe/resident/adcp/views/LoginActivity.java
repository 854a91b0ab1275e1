/*
 * Runs the sign-in screen: a user name and password form, a fingerprint sign-in that decrypts a
 * stored password with a keystore key, and links to phone-code sign-in, password reset and
 * registration. Both sign-in paths end in LoginTask, which calls Common.clearPreferences, calls
 * LoginWs in the background, and on success saves the credentials and hands the returned profiles
 * to onSuccessfulLogin. onSuccessfulLogin keeps the active profiles, opens profile selection,
 * guarantor resident selection or the home screen, and finishes this activity. A
 * SystemMaintenanceMessageTask started in onCreate shows the notices that are current.
 * mFingerprintCipher is set by onFingerprintSignInClicked and must be ready before
 * onAuthenticationSucceeded uses it.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.classes.SystemMaintenanceMessage;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.views.redesign.HomeActivity;
import com.evremex.systems.rentcafe.resident.adcp.webservices.LoginWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.SystemMaintenanceMessageGetWs;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/***********************************************************************************************************************
 * Sign-in screen: signs the resident in with a user name and password and opens the home screen
 *
 **********************************************************************************************************************/
public class LoginActivity extends AppCompatActivity implements Common.BiometricAuthenticationCallback {

    // TYPE: boolean, whether the resident was signed out because the session ended
    public static final String BUNDLE_KEY_SESSION_TIMED_OUT = "bundle_key_session_timed_out";

    private TextInputLayout mUsernameInput;
    private TextInputEditText mUsernameText;
    private TextInputLayout mPasswordInput;
    private TextInputEditText mPasswordText;
    private Button mSignInButton;
    private View mSignInForm;
    /**
     * Set up in DECRYPT_MODE by onFingerprintSignInClicked and used again by
     * onAuthenticationSucceeded, which calls doFinal on it once a fingerprint succeeds.
     */
    private Cipher mFingerprintCipher;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Status bar colouring needs API 21 and the FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ColorManager.getInstance().getColor(this, R.color.background_dark_content));
        }

        mUsernameInput = findViewById(R.id.txt_activity_login_username_layout);
        mUsernameText = findViewById(R.id.txt_activity_login_username);
        mPasswordInput = findViewById(R.id.txt_activity_login_password_layout);
        mPasswordText = findViewById(R.id.txt_activity_login_password);
        mSignInButton = findViewById(R.id.btn_activity_login_sign_in);
        mSignInButton.setBackgroundColor(ColorManager.getInstance().getColor(this, R.color.secondary));
        mSignInButton.setOnClickListener(view -> onSignInClicked());

        // the sign-in form hides while a phone code sign-in is on screen
        mSignInForm = findViewById(R.id.section_activity_login_form);
        // The form is visible only when the back stack is empty: adding the code-request fragment
        // makes the count 1 and hides the form, and Back pops to 0 and shows it again.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> mSignInForm.setVisibility(
                getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE));
        // The fragment is added on top rather than replacing anything, and goes on the back stack
        // so Back removes it.
        findViewById(R.id.btn_activity_login_verification_code).setOnClickListener(view ->
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container_activity_login, LoginVerificationCodeRequestFragment.newInstance(), "login_verification_code_request")
                        .addToBackStack("login_verification_code_request")
                        .commit());
        findViewById(R.id.btn_activity_login_forgot_password).setOnClickListener(view ->
                startActivity(new Intent(this, ForgotPasswordActivity.class)));
        findViewById(R.id.btn_activity_login_register).setOnClickListener(view ->
                startActivity(new Intent(this, RegistrationActivity.class)));

        final SharedPreferences preferences = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        // Prefills the user name that the last successful LoginTask saved.
        mUsernameText.setText(preferences.getString(getString(R.string.pref_key_username), ""));

        final Button fingerprintButton = findViewById(R.id.btn_activity_login_fingerprint);
        // The fingerprint button shows only when fingerprint sign-in is turned on, not disabled,
        // and the device supports biometrics.
        final boolean usesFingerprint = preferences.getBoolean(getString(R.string.pref_key_is_using_fingerprint), false)
                && !preferences.getBoolean(getString(R.string.pref_key_is_fingerprint_disabled), false);
        fingerprintButton.setVisibility(usesFingerprint && Common.isBiometricSupported(this) ? View.VISIBLE : View.GONE);
        fingerprintButton.setOnClickListener(view -> onFingerprintSignInClicked(preferences));

        // Runs alongside the form; notices appear as dialogs whenever the call returns.
        new SystemMaintenanceMessageTask().execute();

        // Set when the resident was signed out because the session ended, so the reason is shown
        // on arrival.
        if (getIntent().getBooleanExtra(BUNDLE_KEY_SESSION_TIMED_OUT, false)) {
            Common.createInformationDialog(this, "", getString(R.string.system_session_timed_out));
        }
    }

    private void onSignInClicked() {
        Common.hideSoftKeyboard(this);

        // The user name is trimmed, but the password is not, so spaces inside a password are kept.
        final String username = mUsernameText.getText() == null ? "" : mUsernameText.getText().toString().trim();
        final String password = mPasswordText.getText() == null ? "" : mPasswordText.getText().toString();

        // Each field's error is set or cleared on its own, so both can show at once, and a fixed
        // field loses its error.
        mUsernameInput.setError(username.length() == 0 ? getString(R.string.login_username_required) : null);
        mPasswordInput.setError(password.length() == 0 ? getString(R.string.login_password_required) : null);

        if (username.length() > 0 && password.length() > 0) {
            new LoginTask(username, password).execute();
        }
    }

    /**
     * Signs in with the password that biometric setup stored encrypted, once a fingerprint unlocks its key: through
     * BiometricPrompt where the device offers it, else through the app's fingerprint dialog
     */
    private void onFingerprintSignInClicked(final SharedPreferences preferences) {
        try {
            // A KeyStore must be loaded before getKey; load(null) passes no input stream.
            KeyStore keyStore = KeyStore.getInstance(getString(R.string.keystore_name));
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(getString(R.string.key_name), null);
            // AES/CBC/PKCS7 has to match how the password was encrypted when fingerprint sign-in
            // was set up, or doFinal fails.
            mFingerprintCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + '/' + KeyProperties.BLOCK_MODE_CBC + '/'
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // CBC decryption needs the same IV that encryption used; it is read from preferences
            // as URL-safe Base64.
            mFingerprintCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Base64.decode(
                    preferences.getString(getString(R.string.pref_key_fingerprint_iv_parameter), ""), Base64.URL_SAFE)));

            // BiometricPrompt is used when it reports BIOMETRIC_SUCCESS; otherwise the fingerprint
            // dialog gets the same cipher in a FingerprintManager.CryptoObject.
            if (BiometricManager.from(this).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                // The cipher is passed in a CryptoObject, which ties its use to this
                // authentication.
                new BiometricPrompt(this, ContextCompat.getMainExecutor(this), new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(final BiometricPrompt.AuthenticationResult result) {
                        LoginActivity.this.onAuthenticationSucceeded();
                    }

                    @Override
                    public void onAuthenticationError(final int errorCode, final CharSequence errString) {
                        // Cancelling or pressing the negative button closes quietly; any other
                        // error is shown in a dialog.
                        if (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON && errorCode != BiometricPrompt.ERROR_USER_CANCELED) {
                            LoginActivity.this.onAuthenticationError(errString.toString());
                        }
                    }
                }).authenticate(new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(getString(R.string.biometric_sign_in))
                        .setNegativeButtonText(getString(R.string.cancel))
                        .build(), new BiometricPrompt.CryptoObject(mFingerprintCipher));
            } else {
                FingerprintDialogFragment fragment = new FingerprintDialogFragment();
                fragment.setAuthenticationCallBack(this);
                fragment.setCryptoObject(new FingerprintManager.CryptoObject(mFingerprintCipher));
                fragment.show(getSupportFragmentManager(), FingerprintDialogFragment.FRAGMENT_NAME);
            }
        } catch (Exception e) {
            // e.g. the key is gone because a new fingerprint was enrolled: sign in with the password once more
            Common.logException(e);
            onAuthenticationError(getString(R.string.biometric_error));
        }
    }

    @Override
    public void onAuthenticationSucceeded() {
        final SharedPreferences preferences = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        try {
            // The stored password is decrypted with the authenticated cipher; the user name comes
            // from its own fingerprint preference, not from the form field.
            String password = new String(mFingerprintCipher.doFinal(Base64.decode(
                    preferences.getString(getString(R.string.pref_key_password_encrypted), ""), Base64.URL_SAFE)), StandardCharsets.UTF_8);
            new LoginTask(preferences.getString(getString(R.string.pref_key_username_for_fingerprint_sign_in), ""), password).execute();
        } catch (Exception e) {
            Common.logException(e);
            // A failed decryption, for example a wrong key or padding, ends in the same biometric
            // error dialog.
            onAuthenticationError(getString(R.string.biometric_error));
        }
    }

    /**
     * This no-argument overload does nothing; only the message overload below shows a dialog.
     */
    @Override
    public void onAuthenticationError() {
        // the fingerprint dialog tells the resident itself
    }

    @Override
    public void onAuthenticationError(final String errorMessage) {
        Common.createInformationDialog(this, "", errorMessage);
    }

    /**
     * Opens the home screen for the profiles that a sign-in returned
     *
     * @param profiles the resident's profiles
     */
    public void onSuccessfulLogin(final ArrayList<ResidentProfile> profiles) {
        // Inactive profiles are dropped before any routing or saving.
        final ArrayList<ResidentProfile> activeProfiles = new ArrayList<>();
        for (ResidentProfile profile : profiles) {
            if (!profile.isInactive()) {
                activeProfiles.add(profile);
            }
        }
        // With no active profile, a dialog is shown and the resident stays on this screen.
        if (activeProfiles.isEmpty()) {
            Common.createInformationDialog(this, "", getString(R.string.login_no_active_profile));
            return;
        }

        // The first active profile is the selection; with several, it is only passed along as the
        // default.
        final ResidentProfile selectedProfile = activeProfiles.get(0);
        // The resident ids are saved here only for a single profile; with several, nothing is
        // stored in this method.
        if (activeProfiles.size() == 1) {
            getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE).edit()
                    .putString(getString(R.string.pref_key_pmuserexresxrefid), selectedProfile.getPmUserExResXRefId())
                    // the resident the home-screen widget and the push notifications are for
                    .putString(getString(R.string.pref_key_pmuserexresxrefid_widget), selectedProfile.getPmUserExResXRefId())
                    .putString(getString(R.string.pref_key_push_notification_pmuserexresxrefid), selectedProfile.getPmUserExResXRefId())
                    .putBoolean(getString(R.string.pref_key_push_notification_is_user_signed_in), true)
                    .commit();
        }

        // several profiles: the resident picks one; a student guarantor picks the resident they act for
        final Intent intent = new Intent(this, activeProfiles.size() > 1 ? ProfileSelectionActivity.class
                : selectedProfile.isStudentGuarantor() ? GuarantorResidentSelectionActivity.class : HomeActivity.class);
        // For example, 2 active profiles open ProfileSelectionActivity, 1 student-guarantor
        // profile opens GuarantorResidentSelectionActivity, and 1 other profile opens
        // HomeActivity.
        intent.putExtra(HomeActivity.BUNDLE_KEY_PROFILES, activeProfiles);
        intent.putExtra(HomeActivity.BUNDLE_KEY_SELECTED_PROFILE, selectedProfile);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing removes the sign-in screen, so Back from the next screen does not return to
        // it.
        finish();
    }

    /**
     * Shows the service's maintenance notices that are in force now
     */
    private class SystemMaintenanceMessageTask extends AsyncTask<Void, Void, Void> {
        private final SystemMaintenanceMessageGetWs mWebService = new SystemMaintenanceMessageGetWs();

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                mWebService.getSystemMaintenanceMessages(getApplicationContext());
            } catch (Exception e) {
                Common.logException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // "Now" is taken once, so every notice is judged against the same moment.
            final Calendar now = Calendar.getInstance();
            for (SystemMaintenanceMessage message : mWebService.getMaintenanceMessages()) {
                // A null start counts as already started, and a null end as never ending; for
                // example, a start after now leaves the notice unshown. Payment-processor notices
                // are skipped, and each matching notice opens its own dialog.
                boolean started = message.getStartDate() == null || !message.getStartDate().after(now);
                boolean ended = message.getEndDate() != null && message.getEndDate().before(now);
                if (started && !ended && !message.isForPaymentProcessor()) {
                    Common.createInformationDialog(LoginActivity.this, getString(R.string.system_maintenance), message.getMessage());
                }
            }
        }
    }

    private class LoginTask extends AsyncTask<Void, Void, Void> {
        private final LoginWs mWebService = new LoginWs();
        private final String mUsername;
        private final String mPassword;

        LoginTask(final String username, final String password) {
            mUsername = username;
            mPassword = password;
        }

        @Override
        protected void onPreExecute() {
            // Disabling the button blocks a second sign-in while this one runs; onPostExecute
            // enables it again.
            mSignInButton.setEnabled(false);
            Common.showProgressDialog(LoginActivity.this);
            // the last sign-in goes before this one's access token comes
            Common.clearPreferences(LoginActivity.this);
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                mWebService.login(LoginActivity.this, mUsername, mPassword);
            }
            catch (RentCafeResidentException e) {
                // onPostExecute treats any non-empty message as failure, and every catch below
                // stores one.
                mWebService.setErrorMessage(e.getMessage());
            }
            catch (RentCafeCertificateException e) {
                // A certificate failure stores its code but shows only the connection-error text;
                // no retry is offered here.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                mWebService.setErrorMessage(getString(R.string.system_connection_error));
            }
            catch (Exception e) {
                Common.logException(e);
                mWebService.setErrorMessage(getString(R.string.system_connection_error));
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // The dialog and button are restored before the finishing check, so neither is left
            // stuck.
            Common.hideProgressDialog(LoginActivity.this);
            mSignInButton.setEnabled(true);
            if (isFinishing()) {
                return;
            }

            // On failure, the password field is cleared and the user name is kept.
            if (mWebService.getErrorMessage().length() > 0) {
                mPasswordText.setText("");
                Common.createInformationDialog(LoginActivity.this, "", mWebService.getErrorMessage());
                return;
            }

            // commit() writes the credentials at once, before onSuccessfulLogin saves more and
            // starts the next screen; the saved user name prefills this form next time.
            getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE).edit()
                    .putString(getString(R.string.pref_key_username), mUsername)
                    .putString(getString(R.string.pref_key_password), mPassword)
                    .putString(getString(R.string.pref_key_username_widget), mUsername)
                    .putString(getString(R.string.pref_key_password_widget), mPassword)
                    .commit();

            // The profiles returned by the service go on to routing; onSuccessfulLogin filters out
            // the inactive ones.
            onSuccessfulLogin(mWebService.getResidentProfiles());
        }
    }
}
