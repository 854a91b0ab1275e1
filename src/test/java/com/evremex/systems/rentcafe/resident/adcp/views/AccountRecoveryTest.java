/*
 * Drives the forgot-password and registration flows through the app's own activities and fragments
 * under Robolectric. AppHost starts and follows activities, while a local ResidentWebService
 * answers requests and records them. Each test starts the service before it runs and stops it
 * after. The shared helpers wait with AppHost.runUntil until a fragment is resumed with no dialog
 * showing, or until a dialog with a given message appears. Each step therefore proceeds only after
 * the previous screen has finished loading. Both registration tests share the steps up to the
 * options screen and the sign-in after completing.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.views.redesign.HomeActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.AppHost;
import stubs.webservice.ResidentWebService;

/** Forgot password and registration, run from the app's own screens against the stand-in web service */
@RunWith(RobolectricTestRunner.class)
public class AccountRecoveryTest {

    /**
     * An account the service already knows, used for the password reset.
     */
    private static final String JANE = "jane.resident@example.com";
    /**
     * A new address that the registration tests create an account for and then sign in with.
     */
    private static final String SAM = "sam.newcomb@example.com";
    private static final String SAM_PASSWORD = "Welcome#2026";

    private ResidentWebService mService;

    @Before
    public void setUp() throws Exception {
        // A fresh service per test, so changes such as the reset password do not carry into other
        // tests.
        mService = AppHost.startWebService();
    }

    @After
    public void tearDown() {
        mService.stop();
    }

    @Test
    public void forgotPasswordLinkSetsTheNewPasswordToSignInWith() {
        Activity login = openSignIn();
        // The forgot-password button opens a new activity, which AppHost.follow returns.
        login.findViewById(R.id.btn_activity_login_forgot_password).performClick();
        FragmentActivity forgot = (FragmentActivity) AppHost.follow(login);
        shown(forgot, R.id.container_activity_forgot_password, ForgotPasswordEmailFragment.class);
        type(forgot, R.id.txt_fragment_forgot_password_email, JANE);
        forgot.findViewById(R.id.btn_fragment_forgot_password_email_next).performClick();
        shown(forgot, R.id.container_activity_forgot_password, ForgotPasswordConfirmationFragment.class);
        // The confirmation fragment shows the check-your-email message once the request has
        // completed.
        assertTrue(AppHost.texts(forgot).contains("Please check your email for instructions to reset your password."));

        // the e-mailed link opens the app; without its key, the app says the link is invalid
        Uri mailed = Uri.parse(mService.resetKeys.get(JANE));
        openLink(mailed.buildUpon().clearQuery().build());
        // The invalid-link alert is dismissed before the full link is opened.
        dialogSaying(login.getString(R.string.forgot_password_invalid_link)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The full link, as the service recorded it for this address, opens the new-password step.
        FragmentActivity reset = openLink(mailed);
        shown(reset, R.id.container_activity_forgot_password, ForgotPasswordNewPasswordFragment.class);
        type(reset, R.id.txt_fragment_forgot_password_new_password, "Renewed#2026");
        // The confirmation differs from the new password by one digit.
        type(reset, R.id.txt_fragment_forgot_password_new_password_confirm, "Renewed#2027");
        // The request count is taken before saving, to show that the mismatch sends nothing.
        int calls = mService.requestTypes().size();
        reset.findViewById(R.id.btn_fragment_forgot_password_new_password_save).performClick();
        assertNull(AppHost.shownDialog()); // no "loading" of a save call
        // The mismatch is shown as the error on the confirm input.
        assertEquals(reset.getString(R.string.forgot_password_dont_match), ((TextInputLayout) reset
                .findViewById(R.id.input_fragment_forgot_password_new_password_confirm)).getError().toString());
        // The count matches the one before the click, so no request was made.
        assertEquals(calls, mService.requestTypes().size());

        type(reset, R.id.txt_fragment_forgot_password_new_password_confirm, "Renewed#2026");
        reset.findViewById(R.id.btn_fragment_forgot_password_new_password_save).performClick();
        AlertDialog saved = dialogSaying("Your password has been reset. Please sign in with your new password.");
        saved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dismissing the success alert leads back to the sign-in activity.
        Activity signIn = AppHost.follow(reset);
        assertTrue(signIn instanceof LoginActivity);
        // Read directly from the service's data: the account with this username now holds the new
        // password.
        assertEquals("Renewed#2026", ResidentWebService.find(mService.data(), "Account", "Username", JANE)
                .getAttribute("Password")); // Sample#2026 is no longer Jane's password
        // Signing in with the new password reaches the home screen.
        assertTrue(signIn(signIn, JANE, "Renewed#2026") instanceof HomeActivity);
    }

    @Test
    public void newResidentRegistersWithHisLeaseDetailsAndSignsIn() {
        Activity login = openSignIn();
        RegistrationActivity registration = registerUpToTheOptions(login);
        // The manual option asks for the lease details instead of a code.
        registration.findViewById(R.id.btn_fragment_registration_options_manual).performClick();

        shown(registration, R.id.container_activity_registration, RegistrationDetailsFragment.class);
        type(registration, R.id.txt_fragment_registration_details_first_name, "Sam");
        type(registration, R.id.txt_fragment_registration_details_last_name, "Newcomb");
        type(registration, R.id.txt_fragment_registration_details_phone_number, "5550104000");
        type(registration, R.id.txt_fragment_registration_details_apartment_code, "310");
        // The terms switch is turned on before registering.
        registration.findViewById(R.id.switch_fragment_registration_details_accept_terms).performClick();
        registration.findViewById(R.id.btn_fragment_registration_details_register).performClick();

        // Completing and signing in are shared with the verification-code test.
        signsInAfterRegistering(login, registration);
    }

    @Test
    public void newResidentRegistersWithTheCodeSentToHisPhoneAndSignsIn() {
        Activity login = openSignIn();
        RegistrationActivity registration = registerUpToTheOptions(login);
        registration.findViewById(R.id.btn_fragment_registration_options_verification_code).performClick();

        shown(registration, R.id.container_activity_registration, RegistrationPhoneNumberFragment.class);
        // The number is typed with its punctuation.
        type(registration, R.id.txt_fragment_registration_phone_number, "(555) 010-4000");
        registration.findViewById(R.id.btn_fragment_registration_phone_number_send).performClick();

        shown(registration, R.id.container_activity_registration, RegistrationVerificationCodeFragment.class);
        // Uses the code the service recorded, looked up under the digits of the number alone.
        type(registration, R.id.txt_fragment_registration_verification_code, mService.verificationCodes.get("5550104000"));
        registration.findViewById(R.id.switch_fragment_registration_verification_code_accept_terms).performClick();
        registration.findViewById(R.id.btn_fragment_registration_verification_code_register).performClick();

        signsInAfterRegistering(login, registration);
    }

    /** From sign-in: searches "Birch", picks Birch Hollow Apartments, gives Sam's e-mail and a new password */
    private static RegistrationActivity registerUpToTheOptions(final Activity login) {
        // The register button opens RegistrationActivity, which follow returns.
        login.findViewById(R.id.btn_activity_login_register).performClick();
        RegistrationActivity registration = (RegistrationActivity) AppHost.follow(login);

        // the query submitted in the action bar's search view comes back to the activity as ACTION_SEARCH
        AppHost.runUntil(() -> registration.getSearchView() != null);
        registration.getSearchView().setQuery("Birch", true);
        // The same query is also handed to onNewIntent as an explicit ACTION_SEARCH intent, the
        // form the activity handles.
        registration.onNewIntent(new Intent(Intent.ACTION_SEARCH).setClass(registration, RegistrationActivity.class)
                .putExtra(SearchManager.QUERY, "Birch"));
        RecyclerView properties = registration.findViewById(R.id.list_fragment_registration_property_list);
        // Waits for the first row to be bound, since the results come from a web service call.
        assertTrue(AppHost.runUntil(() -> properties.findViewHolderForAdapterPosition(0) != null));
        // Exactly one property matches the query.
        assertEquals(1, properties.getAdapter().getItemCount());
        View birchHollow = properties.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(AppHost.texts(birchHollow).contains("Birch Hollow Apartments"));
        // Picking the row moves on to the e-mail step.
        birchHollow.performClick();

        shown(registration, R.id.container_activity_registration, RegistrationEmailFragment.class);
        type(registration, R.id.txt_fragment_registration_email, SAM);
        registration.findViewById(R.id.btn_fragment_registration_email_next).performClick();

        shown(registration, R.id.container_activity_registration, RegistrationAccountInfoFragment.class);
        // The same new password goes in both fields, so the confirmation check passes.
        type(registration, R.id.txt_fragment_registration_account_info_password, SAM_PASSWORD);
        type(registration, R.id.txt_fragment_registration_account_info_password_confirm, SAM_PASSWORD);
        registration.findViewById(R.id.btn_fragment_registration_account_info_next).performClick();

        // Stops at the options screen, where each test then picks how to prove the lease.
        shown(registration, R.id.container_activity_registration, RegistrationOptionsFragment.class);
        return registration;
    }

    private static void signsInAfterRegistering(final Activity login, final RegistrationActivity registration) {
        // Both registration paths end on the completion fragment.
        shown(registration, R.id.container_activity_registration, RegistrationCompleteFragment.class);
        registration.findViewById(R.id.btn_fragment_registration_complete_sign_in).performClick();
        // Its sign-in button finishes the registration activity, leaving the sign-in screen that
        // started it.
        assertTrue(registration.isFinishing());

        // Signs in on that original sign-in activity with the new account.
        Activity home = signIn(login, SAM, SAM_PASSWORD);
        assertTrue(home instanceof HomeActivity);
        // The same full name is expected on both paths, although only the manual path types it.
        assertEquals("Sam Newcomb", Common.getResidentProfile(home).getFullName());
        // The chosen property shows on the home screen.
        assertTrue(AppHost.texts(home).contains("Birch Hollow Apartments"));
    }

    private static Activity openSignIn() {
        // The splash screen hands over to sign-in, and follow returns the next activity.
        Activity login = AppHost.follow(AppHost.start(SplashActivity.class, null));
        assertTrue(login instanceof LoginActivity);
        return login;
    }

    private static Activity signIn(final Activity login, final String username, final String password) {
        // Fills both fields and presses sign in; follow returns whichever activity opens next, so
        // callers check its type.
        type(login, R.id.txt_activity_login_username, username);
        type(login, R.id.txt_activity_login_password, password);
        login.findViewById(R.id.btn_activity_login_sign_in).performClick();
        return AppHost.follow(login);
    }

    /** Opens a link as the browser hands it to Android: starts the activity that it resolves to */
    private static FragmentActivity openLink(final Uri uri) {
        // ACTION_VIEW with the BROWSABLE category is how a browser sends a link, so only
        // activities whose intent filters accept browsable links match.
        Intent link = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
        // MATCH_DEFAULT_ONLY limits matches to filters that include the DEFAULT category; null
        // means no activity takes the link.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull("nothing opens " + uri, target);
        try {
            // Starts the resolved class, with the link made explicit by setClassName and its data
            // kept for the activity to read.
            return (FragmentActivity) AppHost.start(Class.forName(target.activityInfo.name).asSubclass(Activity.class),
                    link.setClassName(target.activityInfo.packageName, target.activityInfo.name));
        } catch (ClassNotFoundException e) {
            // The resolved name comes from the manifest, so a missing class is turned into an
            // unchecked error.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets the text directly, without key events; text-change listeners still run.
     */
    private static void type(final Activity activity, final int id, final String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits for the screen to show the fragment, with its loading (if any) done */
    private static void shown(final FragmentActivity activity, final int container, final Class<? extends Fragment> type) {
        // Polls until the container holds a resumed fragment of the type with no dialog showing,
        // since a loading dialog over it means its data has not arrived.
        assertTrue("waiting for " + type.getSimpleName(), AppHost.runUntil(() -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(container);
            // isInstance is false for null, so an empty container keeps the wait going.
            return type.isInstance(fragment) && fragment.isResumed() && AppHost.shownDialog() == null;
        }));
    }

    private static AlertDialog dialogSaying(final String message) {
        // Matches only an AlertDialog whose standard message view has exactly this text.
        assertTrue(AppHost.runUntil(() -> AppHost.shownDialog() instanceof AlertDialog
                && message.equals(((TextView) AppHost.shownDialog().findViewById(android.R.id.message))
                        .getText().toString())));
        return (AlertDialog) AppHost.shownDialog();
    }
}
