/*
 * Drives sign-in under Robolectric against a ResidentWebService that is started before each test
 * and stopped after it. The signIn helper goes from SplashActivity to the login screen through
 * AppHost.follow, fills both fields and taps sign-in, then hands back the login activity. Tests
 * then follow on to the next screen or inspect the login screen. They also read the service's
 * record of request types, which lists calls in arrival order, so they compare counts or slices
 * taken before and after an action.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.views.redesign.HomeActivity;

import android.graphics.Color;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppHost;
import stubs.webservice.ResidentWebService;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Started before and stopped after each test, so every test works against a newly started
     * service.
     */
    private ResidentWebService mService;

    @Before
    public void setUp() throws Exception {
        mService = AppHost.startWebService();
    }

    @After
    public void tearDown() {
        mService.stop();
    }

    private Activity signIn(final String username, final String password) {
        // The login screen is reached from the splash activity through AppHost.follow; the type
        // check fails the test if splash leads anywhere else.
        Activity splash = AppHost.start(SplashActivity.class, null);
        Activity login = AppHost.follow(splash);
        assertTrue(login instanceof LoginActivity);
        ((EditText) login.findViewById(R.id.txt_activity_login_username)).setText(username);
        ((EditText) login.findViewById(R.id.txt_activity_login_password)).setText(password);
        login.findViewById(R.id.btn_activity_login_sign_in).performClick();
        // The login activity is returned without following on, so a caller can check either the
        // next screen or what stayed on the login screen.
        return login;
    }

    @Test
    public void startBrandsTheAppAndSignsInTheSampleResident() {
        Activity login = signIn("jane.resident@example.com", "Sample#2026");
        // Following from the login screen gives the activity started by a successful sign-in.
        Activity home = AppHost.follow(login);

        assertTrue(home instanceof HomeActivity);
        assertEquals("XREF-5001-7001", Common.getResidentProfile(home).getPmUserExResXRefId());
        assertEquals("Jane Resident", Common.getResidentProfile(home).getFullName());
        assertTrue(AppHost.texts(home).contains("Maple Court Apartments"));
        // the branding that GetAppInfo gave is what the app's colours now are
        assertEquals(Color.parseColor("#2E7D32"), ColorManager.getInstance().getColor(home, R.color.secondary));
        // The record keeps calls in order, so index 0 is the first call the service received.
        assertEquals("GetAppInfo", mService.requestTypes().get(0));
    }

    @Test
    public void wrongPasswordShowsTheServiceErrorAndStaysOnSignIn() {
        Activity login = signIn("jane.resident@example.com", "wrong");

        // the progress dialog shows first; the answer's dialog replaces it
        assertTrue(AppHost.runUntil(() -> AppHost.shownDialog() != null && !AppHost.texts(
                AppHost.shownDialog().getWindow().getDecorView()).contains(login.getString(R.string.system_loading))));
        // Read once the loading dialog has been replaced; android.R.id.message is the standard
        // message view of an AlertDialog.
        TextView message = AppHost.shownDialog().findViewById(android.R.id.message);
        assertEquals("Invalid username or password.", message.getText().toString());
        // No next started activity means the refused sign-in launched no screen.
        assertNull(org.robolectric.Shadows.shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyCall() {
        Activity login = AppHost.follow(AppHost.start(SplashActivity.class, null));
        // Calls made while reaching the login screen are counted first, so only a call caused by
        // the tap would change the total.
        int calls = mService.requestTypes().size();
        login.findViewById(R.id.btn_activity_login_sign_in).performClick();

        assertNotNull(((com.google.android.material.textfield.TextInputLayout)
                login.findViewById(R.id.txt_activity_login_username_layout)).getError());
        assertEquals(calls, mService.requestTypes().size());
    }

    @Test
    public void anExpiredAccessTokenIsRenewedAndTheCallSucceeds() {
        Activity home = AppHost.signIn("jane.resident@example.com", "Sample#2026");
        mService.expireTokens();
        int calls = mService.requestTypes().size();

        AppHost.waitFor(AppHost.openScreen(home, PropertyNotificationsFragment.class, null),
                "Water will be shut off on Tuesday from 9 AM to noon.");
        // Slice from the snapshot on: the history call is made, a new token is fetched, and the
        // same call is made once more.
        assertEquals(List.of("GetPushNotificationHistory", "GetAccessToken", "GetPushNotificationHistory"),
                mService.requestTypes().subList(calls, mService.requestTypes().size()));
    }
}
