/*
 * Robolectric tests that drive the resident app's less common sign-in paths against a stub web
 * service, which is started before each test and stopped after it. Each test starts a screen
 * through AppHost, types into fields and clicks buttons, then follows the activity that screen
 * started and checks what Common holds for the resident. The stub is shared state: tests read the
 * verification codes it issued and edit its XML data before the app asks for it. The helpers poll
 * with AppHost.runUntil wherever the app waits on the service.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.views.redesign.HomeActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.w3c.dom.Element;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import stubs.host.AppHost;
import stubs.webservice.ResidentWebService;

/** The other ways in and out of a session: a code sent to a phone, several profiles, a student guarantor's
 *  residents, the inactivity time-out and the service's maintenance notice */
@RunWith(RobolectricTestRunner.class)
public class SignInChoicesTest {

    /**
     * Holds the stub service for one test; verificationCodes and data() are read from it.
     */
    private ResidentWebService mService;

    @Before
    public void setUp() throws Exception {
        // Started before any activity is launched, so the screens have a service to call from
        // their first request.
        mService = AppHost.startWebService();
    }

    @After
    public void tearDown() {
        // Pairs with setUp, so each test starts its own service.
        mService.stop();
    }

    @Test
    public void phoneCodeSignsInAfterAWrongCodeIsRefused() {
        LoginActivity login = AppHost.start(LoginActivity.class, null);
        login.findViewById(R.id.btn_activity_login_verification_code).performClick();
        // Waits until the fragment with this tag is attached and has a view; the assert inside
        // fragmentView names the tag if it never appears.
        View request = fragmentView(login, LoginVerificationCodeRequestFragment.FRAGMENT_NAME);
        type(request, R.id.txt_fragment_login_verification_code_request_phone_number, "(555) 010-2000");
        request.findViewById(R.id.btn_fragment_login_verification_code_request_send_code).performClick();

        View verify = fragmentView(login, LoginVerificationCodeVerifyFragment.FRAGMENT_NAME);
        // Codes are looked up by the number's digits alone: "(555) 010-2000" is keyed as
        // "5550102000".
        String code = mService.verificationCodes.get("5550102000");
        assertNotNull(code);

        // a wrong code: the field says so and nothing opens
        type(verify, R.id.txt_fragment_login_verification_code_verify_verification_code, code.equals("000000") ? "111111" : "000000");
        // The wrong code is "000000", or "111111" when the real code happens to be "000000", so it
        // can never match.
        verify.findViewById(R.id.btn_fragment_login_verification_code_verify_verify_device).performClick();
        TextInputLayout codeInput = verify.findViewById(R.id.input_fragment_login_verification_code_verify_verification_code);
        // The error is set only after the service answers, so this polls until the layout shows a
        // non-empty error.
        assertTrue(AppHost.runUntil(() -> codeInput.getError() != null && codeInput.getError().length() > 0));
        assertEquals(login.getString(R.string.login_invalid_code), codeInput.getError().toString());
        // A null next-started activity means the refused code opened no screen.
        assertNull(shadowOf(login).getNextStartedActivity());

        // The same fragment is reused; setText replaces the wrong code typed before.
        type(verify, R.id.txt_fragment_login_verification_code_verify_verification_code, code);
        verify.findViewById(R.id.btn_fragment_login_verification_code_verify_verify_device).performClick();
        // follow returns the activity that the sign-in screen started.
        Activity home = AppHost.follow(login);

        assertTrue(home instanceof HomeActivity);
        // This cross-reference ID is the profile the stub links to that phone number.
        assertEquals("XREF-5001-7001", Common.getResidentProfile(home).getPmUserExResXRefId());
    }

    @Test
    public void residentWithSeveralProfilesPicksTheOneToUse() {
        // This account has several profiles, so sign-in stops at the selection screen instead of
        // opening home.
        Activity selection = signIn("morgan.rivera@example.com", "Guarantor#2026");
        assertTrue(selection instanceof ProfileSelectionActivity);

        // clickRow picks the row by its visible text.
        AppHost.clickRow(selection, R.id.list_fragment_profile_selection, "Cedar Ridge Townhomes, 12B");
        Activity home = AppHost.follow(selection);

        assertTrue(home instanceof HomeActivity);
        assertEquals("XREF-5301-7301", Common.getResidentProfile(home).getPmUserExResXRefId());
        assertEquals("Cedar Ridge Townhomes", Common.getResidentProfile(home).getPropertyName());
        // A plain resident profile leaves no guarantor resident set.
        assertNull(Common.getGuarantorResident(home));
    }

    @Test
    public void studentGuarantorPicksTheResidentToActFor() {
        Activity selection = signIn("morgan.rivera@example.com", "Guarantor#2026");
        // The guarantor row in the same list leads to choosing a resident rather than straight to
        // home.
        AppHost.clickRow(selection, R.id.list_fragment_profile_selection, selection.getString(R.string.guarantor));

        // ProfileSelectionActivity asks for the resident as a result, as Android would hand it back
        ShadowActivity.IntentForResult asked = shadowOf(selection).getNextStartedActivityForResult();
        // Robolectric only records a for-result start, so the test checks the target here and
        // launches it itself.
        assertNotNull(asked);
        assertEquals(GuarantorResidentSelectionActivity.class.getName(), asked.intent.getComponent().getClassName());
        GuarantorResidentSelectionActivity residents = startForResult(asked.intent, selection);

        View list = residents.findViewById(R.id.list_fragment_guarantor_resident_selection);
        // The list fills only after the service replies, so this waits until both of the
        // guarantor's residents are shown.
        assertTrue(AppHost.runUntil(() -> AppHost.texts(list).contains("Riley Rivera") && AppHost.texts(list).contains("Jordan Rivera")));
        AppHost.clickRow(residents, R.id.list_fragment_guarantor_resident_selection, "Jordan Rivera");
        // Picking a row finishes the screen with RESULT_OK and an intent carrying the choice.
        assertEquals(Activity.RESULT_OK, shadowOf(residents).getResultCode());
        // Hands the result back to the selection screen, which moves on to home only once it
        // receives it.
        shadowOf(selection).receiveResult(asked.intent, shadowOf(residents).getResultCode(), shadowOf(residents).getResultIntent());
        Activity home = AppHost.follow(selection);

        assertTrue(home instanceof HomeActivity);
        // The guarantor profile has its own ID, distinct from XREF-5301-7301 picked in the test
        // above.
        assertEquals("XREF-5302-7301", Common.getResidentProfile(home).getPmUserExResXRefId());
        GuarantorResident resident = Common.getGuarantorResident(home);
        assertEquals("Jordan", resident.getFirstName());
        assertEquals(9102, resident.getExtHmyPerson());
    }

    @Test
    public void inactivityEndsTheSessionOnTheNextScreen() throws Exception {
        Activity home = signIn("jane.resident@example.com", "Sample#2026");
        assertTrue(home instanceof HomeActivity);
        // Checked first so the empty password after the time-out shows that it was removed.
        assertEquals("Sample#2026", password(home));

        // the resident did nothing for 21 minutes, then opens a screen
        Field activeTime = Common.class.getDeclaredField("sUserActiveTime");
        activeTime.setAccessible(true);
        // The field is static, so setLong takes a null target; 21 × 60 × 1000 = 1,260,000 ms
        // before now.
        activeTime.setLong(null, System.currentTimeMillis() - 21 * 60 * 1000L);
        // The selected-profile extra makes BlankActivity open as a signed-in screen, which is
        // where the inactivity check runs.
        Intent intent = new Intent(home, BlankActivity.class)
                .putExtra(HomeActivity.BUNDLE_KEY_SELECTED_PROFILE, Common.getResidentProfile(home));
        // follow lands on the sign-in screen that the timed-out screen started.
        Activity login = AppHost.follow(AppHost.start(BlankActivity.class, intent));

        assertTrue(login instanceof LoginActivity);
        assertNotNull(AppHost.shownDialog());
        assertTrue(AppHost.texts(AppHost.shownDialog().getWindow().getDecorView())
                .contains(login.getString(R.string.system_session_timed_out)));
        // The default "" is also what is returned when the key is absent, so clearing and removing
        // both pass.
        assertEquals("", password(login));
    }

    @Test
    public void signInShowsTheMaintenanceNoticeInForce() {
        // With this pattern in EST, the window runs from 3,600,000 ms (one hour) before now to one
        // hour after, so the notice is in force when sign-in starts.
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy h:mm:ss aa", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("EST"));
        long now = System.currentTimeMillis();
        // The message is appended to the stub's first MaintenanceMessages element before
        // LoginActivity starts, so the app's first fetch already sees it.
        Element messages = (Element) mService.data().getElementsByTagName("MaintenanceMessages").item(0);
        Element message = messages.getOwnerDocument().createElement("MaintenanceMessage");
        add(message, "Message", "Payments are offline tonight from 9 PM to 1 AM.");
        add(message, "StartDate", format.format(new Date(now - 3_600_000L)));
        add(message, "EndDate", format.format(new Date(now + 3_600_000L)));
        add(message, "IsForPaymentProcessor", "false");
        messages.appendChild(message);

        LoginActivity login = AppHost.start(LoginActivity.class, null);

        // The notice appears only after the fetch, so this polls for a shown dialog.
        assertTrue(AppHost.runUntil(() -> AppHost.shownDialog() != null));
        Dialog dialog = AppHost.shownDialog();
        assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).contains(login.getString(R.string.system_maintenance)));
        assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).contains("Payments are offline tonight from 9 PM to 1 AM."));
    }

    // region Helpers

    /** Signs in on the sign-in screen with a password and returns the screen the app opens next */
    private static Activity signIn(final String username, final String password) {
        // No intent is passed; the sign-in screen starts in its default state.
        LoginActivity login = AppHost.start(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.txt_activity_login_username)).setText(username);
        ((EditText) login.findViewById(R.id.txt_activity_login_password)).setText(password);
        login.findViewById(R.id.btn_activity_login_sign_in).performClick();
        // Returns whichever screen sign-in opened: home, profile selection, or something else that
        // the caller checks.
        return AppHost.follow(login);
    }

    /** Starts an activity that another started for a result, as Android does: it knows who called it */
    private static GuarantorResidentSelectionActivity startForResult(final Intent intent, final Activity caller) {
        // The activity is built from the intent the caller recorded, passed through
        // AppHost.parcelled.
        ActivityController<GuarantorResidentSelectionActivity> controller =
                Robolectric.buildActivity(GuarantorResidentSelectionActivity.class, AppHost.parcelled(intent));
        // Set before setup() runs the lifecycle, so the activity already has its caller while it
        // is being created.
        shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
        return controller.setup().get();
    }

    /** The view of the fragment with the tag, once the activity shows it */
    private static View fragmentView(final FragmentActivity activity, final String tag) {
        // The lambda can capture only effectively final locals, so a one-element array carries the
        // found fragment back out of the poll.
        final Fragment[] fragment = new Fragment[1];
        assertTrue("no fragment " + tag, AppHost.runUntil(() -> (fragment[0] = activity.getSupportFragmentManager()
                .findFragmentByTag(tag)) != null && fragment[0].getView() != null));
        return fragment[0].getView();
    }

    /**
     * Throws ClassCastException if the ID under root is not an EditText.
     */
    private static void type(final View root, final int field, final String text) {
        ((EditText) root.findViewById(field)).setText(text);
    }

    /** The password the app keeps for the signed-in resident */
    private static String password(final Activity activity) {
        // Reads the app's private preferences file named by pref_key and returns "" when no
        // password is stored.
        return activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE)
                .getString(activity.getString(R.string.pref_key_password), "");
    }

    private static void add(final Element parent, final String tag, final String text) {
        // The child is created from the parent's own document, because DOM refuses to append a
        // node that belongs to another document.
        Element child = parent.getOwnerDocument().createElement(tag);
        child.setTextContent(text);
        parent.appendChild(child);
    }

    // endregion
}
