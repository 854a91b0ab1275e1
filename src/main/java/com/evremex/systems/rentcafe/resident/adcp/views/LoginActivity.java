package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.views.redesign.HomeActivity;
import com.evremex.systems.rentcafe.resident.adcp.webservices.LoginWs;

import java.util.ArrayList;

/***********************************************************************************************************************
 * Sign-in screen: signs the resident in with a user name and password and opens the home screen
 *
 **********************************************************************************************************************/
public class LoginActivity extends AppCompatActivity {

    // TYPE: boolean, whether the resident was signed out because the session ended
    public static final String BUNDLE_KEY_SESSION_TIMED_OUT = "bundle_key_session_timed_out";

    private TextInputLayout mUsernameInput;
    private TextInputEditText mUsernameText;
    private TextInputLayout mPasswordInput;
    private TextInputEditText mPasswordText;
    private Button mSignInButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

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

        final SharedPreferences preferences = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        mUsernameText.setText(preferences.getString(getString(R.string.pref_key_username), ""));

        if (getIntent().getBooleanExtra(BUNDLE_KEY_SESSION_TIMED_OUT, false)) {
            Common.createInformationDialog(this, "", getString(R.string.system_session_timed_out));
        }
    }

    private void onSignInClicked() {
        Common.hideSoftKeyboard(this);

        final String username = mUsernameText.getText() == null ? "" : mUsernameText.getText().toString().trim();
        final String password = mPasswordText.getText() == null ? "" : mPasswordText.getText().toString();

        mUsernameInput.setError(username.length() == 0 ? getString(R.string.login_username_required) : null);
        mPasswordInput.setError(password.length() == 0 ? getString(R.string.login_password_required) : null);

        if (username.length() > 0 && password.length() > 0) {
            new LoginTask(username, password).execute();
        }
    }

    /**
     * Opens the home screen for the profiles that a sign-in returned
     *
     * @param profiles the resident's profiles
     */
    public void onSuccessfulLogin(final ArrayList<ResidentProfile> profiles) {
        final ArrayList<ResidentProfile> activeProfiles = new ArrayList<>();
        for (ResidentProfile profile : profiles) {
            if (!profile.isInactive()) {
                activeProfiles.add(profile);
            }
        }
        if (activeProfiles.isEmpty()) {
            Common.createInformationDialog(this, "", getString(R.string.login_no_active_profile));
            return;
        }

        final ResidentProfile selectedProfile = activeProfiles.get(0);
        getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE).edit()
                .putString(getString(R.string.pref_key_pmuserexresxrefid), selectedProfile.getPmUserExResXRefId())
                .commit();

        final Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra(HomeActivity.BUNDLE_KEY_PROFILES, activeProfiles);
        intent.putExtra(HomeActivity.BUNDLE_KEY_SELECTED_PROFILE, selectedProfile);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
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
            mSignInButton.setEnabled(false);
            Common.showProgressDialog(LoginActivity.this);
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                mWebService.login(LoginActivity.this, mUsername, mPassword);
            }
            catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
            }
            catch (RentCafeCertificateException e) {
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
            Common.hideProgressDialog(LoginActivity.this);
            mSignInButton.setEnabled(true);
            if (isFinishing()) {
                return;
            }

            if (mWebService.getErrorMessage().length() > 0) {
                mPasswordText.setText("");
                Common.createInformationDialog(LoginActivity.this, "", mWebService.getErrorMessage());
                return;
            }

            Common.clearPreferences(LoginActivity.this);
            getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE).edit()
                    .putString(getString(R.string.pref_key_username), mUsername)
                    .putString(getString(R.string.pref_key_password), mPassword)
                    .commit();

            onSuccessfulLogin(mWebService.getResidentProfiles());
        }
    }
}
