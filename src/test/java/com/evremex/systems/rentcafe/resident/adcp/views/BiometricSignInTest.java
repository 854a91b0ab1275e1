/*
 * Drives the whole biometric sign-in journey under Robolectric: a password sign-in from the splash
 * screen, fingerprint setup in the settings screen, a timed-out sign-out, and a sign-in with the
 * fingerprint alone back to the home screen. setUp gives each test a running web service, a
 * keystore and an enrolled fingerprint, and tearDown stops the service. The helpers must run in
 * this order, because each one relies on what the step before it left behind. The setup step
 * writes the username, the encrypted password and the initialization vector to the preferences
 * file named by R.string.pref_key, and the fingerprint sign-in reads them back.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.views.redesign.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyStore;

import stubs.host.AppHost;
import stubs.webservice.ResidentWebService;

/**
 * Biometric sign-in: Jane sets it up with her fingerprint after signing in with her password, and once signed out
 * signs in again with her fingerprint alone. The device has a fingerprint sensor and its Android keystore
 * (AppHost.enrollFingerprint, AppHost.installAndroidKeyStore); the app asks for the finger with its own dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometricSignInTest {

    private static final String JANE = "jane.resident@example.com";
    private static final String PASSWORD = "Sample#2026";

    private ResidentWebService mService;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // The service must run before any screen starts, because the splash and login screens call
        // it.
        mService = AppHost.startWebService();
        // The keystore and the enrolled fingerprint are in place before any activity is started,
        // so the app finds both when it first checks for them.
        AppHost.installAndroidKeyStore();
        AppHost.enrollFingerprint();
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        mService.stop();
    }

    private SharedPreferences preferences() {
        // This reads the same private preferences file the app writes to, so the assertions see
        // exactly what the app stored.
        return mContext.getSharedPreferences(mContext.getString(R.string.pref_key), Context.MODE_PRIVATE);
    }

    private Activity signInWithPassword() {
        // The splash screen is followed to the screen it opens, and with no session that must be
        // the login screen.
        Activity login = AppHost.follow(AppHost.start(SplashActivity.class, null));
        assertTrue(login instanceof LoginActivity);
        ((EditText) login.findViewById(R.id.txt_activity_login_username)).setText(JANE);
        ((EditText) login.findViewById(R.id.txt_activity_login_password)).setText(PASSWORD);
        // Tapping sign in sends the typed credentials to the web service, and following the login
        // screen must then reach the home screen.
        login.findViewById(R.id.btn_activity_login_sign_in).performClick();
        Activity home = AppHost.follow(login);
        assertTrue(home instanceof HomeActivity);
        return home;
    }

    /** The app's fingerprint dialog is up and listening */
    private static boolean fingerprintDialogListens(final FragmentActivity activity) {
        // The dialog is found by its fragment tag, and the fragment must also be resumed, so the
        // touch is not sent before the dialog is ready to receive it.
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(FingerprintDialogFragment.FRAGMENT_NAME);
        return dialog != null && dialog.isResumed();
    }

    /** Settings > biometric sign-in: set up, touch the sensor, setup complete, done */
    private void setUpFingerprint() throws Exception {
        FingerprintActivity setup = AppHost.start(FingerprintActivity.class, new Intent(mContext, FingerprintActivity.class));
        // The setup screen opens on the reminder text, before any fingerprint is asked for.
        assertTrue(AppHost.texts(setup).contains(mContext.getString(R.string.biometric_reminder)));
        setup.findViewById(R.id.btn_fragment_fingerprint_setup).performClick();
        // runUntil keeps the app running until the condition holds; a touch sent before the dialog
        // listens would be lost.
        assertTrue("the fingerprint dialog listens", AppHost.runUntil(() -> fingerprintDialogListens(setup)));
        AppHost.touchFingerprint();

        // The completion fragment replaces the setup fragment in the container only once the touch
        // has been accepted.
        assertTrue("setup is complete", AppHost.runUntil(() -> setup.getSupportFragmentManager()
                .findFragmentById(R.id.container_activity_fingerprint) instanceof FingerprintSetupCompleteFragment));
        assertTrue(AppHost.texts(setup).contains(mContext.getString(R.string.biometric_setup_success)));
        SharedPreferences prefs = preferences();
        assertTrue(prefs.getBoolean(mContext.getString(R.string.pref_key_is_using_fingerprint), false));
        assertEquals(JANE, prefs.getString(mContext.getString(R.string.pref_key_username_for_fingerprint_sign_in), ""));
        String encrypted = prefs.getString(mContext.getString(R.string.pref_key_password_encrypted), "");
        // The stored password must not be empty and must not contain the plain text, which shows
        // it was encrypted rather than copied.
        assertFalse(encrypted.isEmpty());
        assertFalse("the password is kept encrypted", encrypted.contains(PASSWORD));
        // The initialization vector is stored next to the encrypted password, and both are needed
        // to decrypt it at the next sign-in.
        assertFalse(prefs.getString(mContext.getString(R.string.pref_key_fingerprint_iv_parameter), "").isEmpty());
        KeyStore keyStore = KeyStore.getInstance(mContext.getString(R.string.keystore_name));
        // A keystore must be loaded before it can be queried; the key alias must be present for
        // the later decryption to work.
        keyStore.load(null);
        assertTrue("the key is in the device's keystore", keyStore.containsAlias(mContext.getString(R.string.key_name)));
        setup.findViewById(R.id.btn_fragment_fingerprint_setup_complete_done).performClick();
        assertTrue(setup.isFinishing());
    }

    /** Signs out as a timed-out session does, then signs in with the fingerprint; returns the screen that opens */
    private Activity signOutAndSignInWithFingerprint(final Activity home) {
        // timeoutLogout ends the session the way a timeout does; following the home screen must
        // then lead back to the login screen.
        Common.timeoutLogout(home);
        Activity next = AppHost.follow(home);
        assertTrue(next instanceof LoginActivity);
        LoginActivity login = (LoginActivity) next;
        // Sign-out removes the plain password preference, so the fingerprint sign-in below can
        // only succeed by decrypting the stored copy.
        assertFalse("the password is gone", preferences().contains(mContext.getString(R.string.pref_key_password)));
        View fingerprintButton = login.findViewById(R.id.btn_activity_login_fingerprint);
        assertEquals(View.VISIBLE, fingerprintButton.getVisibility());

        fingerprintButton.performClick();
        assertTrue("the fingerprint dialog listens", AppHost.runUntil(() -> fingerprintDialogListens(login)));
        AppHost.touchFingerprint();
        Activity signedIn = AppHost.follow(login);
        // On failure, the text of any dialog shown, or else of the login screen, goes into the
        // assertion message so the cause can be read.
        if (!(signedIn instanceof HomeActivity)) {
            android.app.Dialog dialog = AppHost.shownDialog();
            throw new AssertionError("not signed in; the screen says "
                    + (dialog != null ? AppHost.texts(dialog.getWindow().getDecorView()) : AppHost.texts(login)));
        }
        return signedIn;
    }

    @Test
    public void fingerprintSetUpAfterSigningInSignsJaneInAgainWithoutHerPassword() throws Exception {
        Activity home = signInWithPassword();
        setUpFingerprint();

        // The number of requests made so far is noted, so that only the requests sent by the
        // fingerprint sign-in are checked below.
        int requests = mService.requestTypes().size();
        Activity signedIn = signOutAndSignInWithFingerprint(home);
        // These profile values come from the web service's answer, which proves the sign-in loaded
        // the sample resident's account.
        assertEquals("XREF-5001-7001", Common.getResidentProfile(signedIn).getPmUserExResXRefId());
        assertEquals("Jane Resident", Common.getResidentProfile(signedIn).getFullName());
        // GetMultipleProfiles must appear among the new requests, which shows the sign-in went to
        // the service again.
        assertTrue(mService.requestTypes().subList(requests, mService.requestTypes().size()).contains("GetMultipleProfiles"));
        // After the sign-in, the decrypted password is written back under the plain password key
        // and matches the one typed at first.
        assertEquals(PASSWORD, preferences().getString(mContext.getString(R.string.pref_key_password), ""));
    }
}
