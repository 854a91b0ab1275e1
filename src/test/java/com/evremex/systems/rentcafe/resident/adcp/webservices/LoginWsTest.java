/*
 * Exercises LoginWs and ResidentContactListWs under Robolectric against a local web service
 * started by AppHost, whose data a test may edit before making its call. Each test gets a fresh
 * service and activity, and the static Common.ACCESS_TOKEN and retry count are cleared first. The
 * code under test reads and writes that global state, so a token left over from one test would
 * change the requests of the next. The tests check that a login answer is read into a
 * ResidentProfile, that an empty rent still signs in, and that an expired token is renewed through
 * a GetAccessToken request.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import java.util.Calendar;

import stubs.host.AppHost;
import stubs.webservice.ResidentWebService;

@RunWith(RobolectricTestRunner.class)
public class LoginWsTest {

    private ResidentWebService mService;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        mService = AppHost.startWebService();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Common.ACCESS_TOKEN = "";
        // The retry counter is static like the token, so it is reset with it and no test starts
        // from a count left by another.
        Common.ACCESS_TOKEN_RETRY_COUNT = 0;
    }

    @After
    public void tearDown() {
        // Stopping frees the service for the next test's fresh start; the token is cleared again
        // so later test classes don't inherit it.
        mService.stop();
        Common.ACCESS_TOKEN = "";
    }

    @Test
    public void theProfileAnswerIsReadIntoTheResidentProfile() throws Exception {
        LoginWs ws = new LoginWs();
        ws.login(mActivity, "jane.resident@example.com", "Sample#2026");

        assertEquals("", ws.getErrorMessage());
        assertEquals(1, ws.getResidentProfiles().size());
        ResidentProfile profile = ws.getResidentProfiles().get(0);
        // Rent and lease end are compared as parsed values, a double within 0.001 and separate
        // calendar fields, not as the answer's text.
        assertEquals(1450.0, profile.getRent(), 0.001);
        assertEquals(2026, profile.getLeaseEndDate().get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, profile.getLeaseEndDate().get(Calendar.MONTH));
        assertEquals(31, profile.getLeaseEndDate().get(Calendar.DAY_OF_MONTH));
        assertTrue(profile.isUsingPaymentManager());
        assertEquals("Maple Court Apartments", profile.getPropertyName());
        // the answer's access token is what the next calls carry
        assertTrue(Common.ACCESS_TOKEN.length() > 0);
    }

    @Test
    public void anEmptyRentDoesNotFailTheSignIn() throws Exception {
        // Edits the service's data before the call: the Rent of this account's ResProfileForApp
        // element becomes empty, and the test expects it read as 0.0 with the rest of the profile
        // intact.
        Element account = ResidentWebService.find(mService.data(), "Account", "Username", "jane.resident@example.com");
        ResidentWebService.put(ResidentWebService.child(account, "ResProfileForApp"), "Rent", "");

        LoginWs ws = new LoginWs();
        ws.login(mActivity, "jane.resident@example.com", "Sample#2026");

        assertEquals("", ws.getErrorMessage());
        assertEquals(1, ws.getResidentProfiles().size());
        assertEquals(0.0, ws.getResidentProfiles().get(0).getRent(), 0.001);
        assertEquals("Maple Court Apartments", ws.getResidentProfiles().get(0).getPropertyName());
        assertTrue(Common.ACCESS_TOKEN.length() > 0);
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheCallStillSucceeds() throws Exception {
        // The credentials are saved to preferences as well as passed to login, so the token
        // renewal after the expiry below has saved credentials available.
        mActivity.getSharedPreferences(mActivity.getString(R.string.pref_key), Context.MODE_PRIVATE).edit()
                .putString(mActivity.getString(R.string.pref_key_username), "jane.resident@example.com")
                .putString(mActivity.getString(R.string.pref_key_password), "Sample#2026")
                .commit();
        new LoginWs().login(mActivity, "jane.resident@example.com", "Sample#2026");
        // Every token issued so far is made invalid, so the contact-list call's first attempt
        // meets an expired token.
        mService.expireTokens();

        ResidentContactListWs ws = new ResidentContactListWs();
        ws.getResidentContacts(mActivity);

        assertEquals("", ws.getErrorMessage());
        assertEquals("Leasing Office", ws.getContacts().get(0).getTitle());
        // The service records each request's type; a GetAccessToken among them shows the contacts
        // came back after the token was renewed.
        assertTrue(mService.requestTypes().contains("GetAccessToken"));
    }
}
