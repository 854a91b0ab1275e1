/*
 * Robolectric tests that drive the resident profile, its edit form and the contact-us e-mail
 * screen through the real fragments, against a local web service that setUp gets from
 * AppHost.startWebService and tearDown stops. A typical flow signs in, opens ProfileFragment in a
 * BlankActivity, switches to ProfileEditFragment from the options menu, changes fields and saves
 * back. Waits go through AppHost.runUntil with conditions on the service's log of request types,
 * such as a rise in the GetProfile count. As a result, assertions run only after the service has
 * answered and the screen has been refilled. Some tests read or change the service's data document
 * directly, to check what was stored or to set up a case such as a profile that may not be edited.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentContact;
import com.evremex.systems.rentcafe.resident.adcp.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.views.redesign.HomeActivity;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ResidentContactListWs;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.w3c.dom.Element;

import java.util.List;

import stubs.host.AppHost;
import stubs.webservice.ProfileRequests;
import stubs.webservice.ResidentWebService;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Web service for the current test: its requestTypes log backs the call counts, and its data
     * document is read and altered by the tests.
     */
    private ResidentWebService mService;

    @Before
    public void setUp() throws Exception {
        // Started before any screen opens, so that sign-in and every later request have a service
        // to answer them.
        mService = AppHost.startWebService();
    }

    @After
    public void tearDown() {
        // Stops the service this test started.
        mService.stop();
    }

    // region Helpers

    private static String field(final View root, final int section) {
        // Display and edit sections both put their text in a child with the same id, so this
        // reader works on either screen. A section without that child ends in a
        // NullPointerException.
        return ((TextView) root.findViewById(section).findViewById(R.id.txt_list_item_edit_text)).getText().toString();
    }

    /**
     * setText runs the form's text watchers, so validation errors are already set when the call
     * returns; the rules test reads them without waiting.
     */
    private static void type(final View root, final int section, final String text) {
        ((EditText) root.findViewById(section).findViewById(R.id.txt_list_item_edit_text)).setText(text);
    }

    /**
     * Matches with equals against the adapter's items, so those items must be the plain strings.
     * The first match is selected, and an absent item fails the test.
     */
    private static void choose(final View root, final int section, final String item) {
        Spinner spinner = root.findViewById(section).findViewById(R.id.spinner_list_item_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError(item + " is not offered");
    }

    /** Picks an option of the drop-down dialog that is showing */
    private static void pickOption(final String option) {
        // The drop-down dialog opens after the click has been handled, so this waits for a dialog
        // whose texts include the option before it looks for the row.
        assertTrue(AppHost.runUntil(() -> AppHost.shownDialog() != null
                && AppHost.texts(AppHost.shownDialog().getWindow().getDecorView()).contains(option)));
        RecyclerView options = AppHost.shownDialog().findViewById(R.id.recycler_dialog_drop_down_options);
        // Only rows the RecyclerView has attached are searched, so the option has to be among the
        // laid-out rows.
        for (int i = 0; i < options.getChildCount(); i++) {
            if (AppHost.texts(options.getChildAt(i)).contains(option)) {
                options.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(option + " is not offered");
    }

    /**
     * Linear scan of every recorded request. Callers mostly compare counts taken before and after
     * an action, not absolute values.
     */
    private int calls(final String requestType) {
        int count = 0;
        for (String type : mService.requestTypes()) {
            count += type.equals(requestType) ? 1 : 0;
        }
        return count;
    }

    /**
     * Finds the account by its phone attribute, takes its first Resident and returns that
     * resident's Profile element. Values put there show in every later GetProfile answer. get(0)
     * throws if the account has no Resident.
     */
    private Element profileData() {
        Element account = ResidentWebService.find(mService.data(), "Account", "Phone", "5550102000");
        return ResidentWebService.child(ResidentWebService.elements(account, "Resident").get(0), "Profile");
    }

    /** Signs in and opens the profile as the navigation menu does; returns it once GetProfile's answer shows */
    private BlankActivity openProfile() {
        // Signs in with the sample account and opens the profile from the home activity it lands
        // on.
        return openProfile(AppHost.signIn("jane.resident@example.com", "Sample#2026"));
    }

    private BlankActivity openProfile(final Activity from) {
        // The count is read first, so that only a GetProfile made after this point satisfies the
        // wait.
        int before = calls("GetProfile");
        BlankActivity screen = AppHost.openScreen(from, ProfileFragment.class, null);
        // The name field must also be filled, because the answer can arrive before the fragment
        // has copied it into its views.
        assertTrue(AppHost.runUntil(() -> calls("GetProfile") > before
                && field(screen.getWindow().getDecorView(), R.id.section_fragment_profile_name).length() > 0));
        return screen;
    }

    /** Opens the edit screen from the profile's own menu */
    private static View edit(final BlankActivity screen) {
        // Robolectric's clickMenuItem dispatches the item to the activity's options-menu handling,
        // as a tap on the toolbar action would.
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_edit);
        // The fragment's view is created after the transaction runs, so the wait needs both the
        // type and a non-null view.
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof ProfileEditFragment
                && AppHost.shownFragment(screen).getView() != null));
        return AppHost.shownFragment(screen).getView();
    }

    /** Saves from the edit screen's menu and waits for the service to take it and the profile to show what it now holds */
    private void saveAndReturn(final BlankActivity screen) {
        // Both counts are taken before the click, so each wait condition only counts requests
        // caused by this save.
        int saved = calls("SetProfile");
        int before = calls("GetProfile");
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_save);
        // All four must hold: SetProfile sent, ProfileFragment back, a new GetProfile made and no
        // dialog showing. An error dialog from the save therefore fails the wait.
        assertTrue(AppHost.runUntil(() -> calls("SetProfile") > saved && AppHost.shownFragment(screen) instanceof ProfileFragment
                && calls("GetProfile") > before && AppHost.shownDialog() == null));
        // A second wait for the progress bar to hide, so the fields hold the re-read values before
        // the caller asserts on them.
        assertTrue(AppHost.runUntil(() -> !AppHost.shownFragment(screen).getView()
                .findViewById(R.id.section_fragment_profile_progress_bar).isShown()));
    }

    /** Lets the main thread finish what it was given (no web call is expected) */
    private static void settle() {
        // Five passes, so tasks posted by earlier tasks also get to run. idle runs only work
        // already due and does not wait for a web answer.
        for (int i = 0; i < 5; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean checked(final View root, final int id) {
        return ((Checkable) root.findViewById(id)).isChecked();
    }

    /**
     * Loads the contact list with the same web-service class the app uses, on the test thread, and
     * returns the first contact whose name matches exactly.
     */
    private ResidentContact officeContact(final Activity home, final String name) throws Exception {
        ResidentContactListWs contacts = new ResidentContactListWs();
        contacts.getResidentContacts(home);
        for (ResidentContact contact : contacts.getContacts()) {
            if (contact.getName().equals(name)) {
                return contact;
            }
        }
        throw new AssertionError(name + " is not a contact");
    }

    /** Opens the e-mail screen for a contact as the home screen's contact tile does */
    private static BlankActivity openContactUs(final Activity home, final ResidentContact contact) {
        Bundle args = new Bundle();
        // The contact reaches the fragment as a Serializable argument under the key the fragment
        // reads.
        args.putSerializable(PropertyContactUsEmailComposeFragment.BUNDLE_KEY_CONTACT, contact);
        BlankActivity screen = AppHost.openScreen(home, PropertyContactUsEmailComposeFragment.class, args);
        // The wait's result is not asserted here: a screen that never shows fails later, when the
        // caller looks up its views.
        AppHost.runUntil(() -> AppHost.shownFragment(screen) != null && AppHost.shownFragment(screen).getView() != null);
        return screen;
    }

    /**
     * FormEditText wraps an EditText; the text goes into the wrapped field so that the control's
     * own watchers see it.
     */
    private static void write(final View root, final int id, final String text) {
        ((FormEditText) root.findViewById(id)).getEditText().setText(text);
    }

    private static String dialogMessage() {
        // android.R.id.message is the message view of an AlertDialog. With no dialog showing,
        // shownDialog is expected to be null and this throws.
        TextView message = AppHost.shownDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    // endregion

    // region Jobs

    @Test
    public void profileShowsTheResidentsContactDetailsLeaseVehiclesAndPreferences() {
        BlankActivity screen = openProfile();
        View root = screen.getWindow().getDecorView();

        // Values come from the sample account in the service's data. The phone fields show the
        // stored digits with dashes inserted, as the edit test's 5550109999 showing as
        // 555-010-9999 confirms.
        assertEquals("Jane Resident", field(root, R.id.section_fragment_profile_name));
        assertEquals("Janie", field(root, R.id.section_fragment_profile_nick_name));
        assertEquals("t0005001", field(root, R.id.section_fragment_profile_resident_id));
        assertEquals("jane.resident@example.com", field(root, R.id.section_fragment_profile_email));
        assertEquals("555-010-2000", field(root, R.id.section_fragment_profile_phone_1));
        assertEquals("555-010-2099", field(root, R.id.section_fragment_profile_phone_2));
        assertEquals("Email", field(root, R.id.section_fragment_profile_preferred_method_of_contact));
        assertEquals("100 Maple Court, Unit 204\nSpringfield, IL 62701", field(root, R.id.section_fragment_profile_address));
        assertEquals("1/1/26", field(root, R.id.section_fragment_profile_lease_from));
        assertEquals("12/31/26", field(root, R.id.section_fragment_profile_lease_to));
        assertEquals("Jane R.", field(root, R.id.section_fragment_profile_bb_display_name));
        assertEquals("Weekly", field(root, R.id.section_fragment_profile_bb_email_notification));
        // no statement type chosen yet: the property's default shows
        assertEquals("eBill", field(root, R.id.section_fragment_profile_ub));
        // The switches reflect the profile's opt-in flags; voice starts off, and the edit test
        // turns it on.
        assertTrue(checked(root, R.id.switch_fragment_profile_allow_sms));
        assertTrue(checked(root, R.id.switch_fragment_profile_allow_pms_from_walls));
        assertTrue(checked(root, R.id.switch_fragment_profile_email_opt_in));
        assertFalse(checked(root, R.id.switch_fragment_profile_subscribe_to_voice));
        // one vehicle: its section shows, the empty ones and the "no vehicles" label do not
        assertTrue(root.findViewById(R.id.section_fragment_profile_vehicle_1).isShown());
        assertEquals("Honda", field(root, R.id.section_fragment_profile_vehicle_1_make));
        assertEquals("2019", field(root, R.id.section_fragment_profile_vehicle_1_year));
        assertEquals("JR 2040", field(root, R.id.section_fragment_profile_vehicle_1_license_plate_number));
        assertFalse(root.findViewById(R.id.section_fragment_profile_vehicle_2).isShown());
        assertFalse(root.findViewById(R.id.lbl_fragment_profile_no_vehicles).isShown());
    }

    @Test
    public void editedContactDetailsPreferencesAndVehicleShowOnTheProfileAfterSaving() {
        BlankActivity screen = openProfile();
        // edit waits until the form's view exists, so every section below can be found.
        View form = edit(screen);

        type(form, R.id.section_fragment_profile_edit_nick_name, "JJ");
        type(form, R.id.section_fragment_profile_edit_phone_2, "5550109999");
        choose(form, R.id.section_fragment_profile_edit_preferred_moc, "Text Message");
        // The bulletin-board notification and statement-type fields open a drop-down dialog rather
        // than a Spinner, hence pickOption instead of choose.
        form.findViewById(R.id.section_fragment_profile_edit_bb_email_notification).performClick();
        pickOption("Daily");
        form.findViewById(R.id.section_fragment_profile_edit_ub).performClick();
        pickOption("Paper");
        ((View) form.findViewById(R.id.switch_fragment_profile_edit_allow_opt_in_voice)).performClick();
        type(form, R.id.section_fragment_profile_edit_vehicle_2_make, "Toyota");
        type(form, R.id.section_fragment_profile_edit_vehicle_2_model, "Prius");
        type(form, R.id.section_fragment_profile_edit_vehicle_2_year, "2021");
        type(form, R.id.section_fragment_profile_edit_vehicle_2_color, "Silver");
        type(form, R.id.section_fragment_profile_edit_vehicle_2_license_plate_number, "MC 7702");
        choose(form, R.id.section_fragment_profile_edit_vehicle_2_license_plate_state, "WI");
        // saveAndReturn requires that no dialog is showing, so the wait lets the last drop-down
        // dialog close first.
        AppHost.runUntil(() -> AppHost.shownDialog() == null);
        saveAndReturn(screen);

        View root = screen.getWindow().getDecorView();
        assertEquals("JJ", field(root, R.id.section_fragment_profile_nick_name));
        assertEquals("555-010-9999", field(root, R.id.section_fragment_profile_phone_2));
        // The option chosen as "Text Message" on the form shows as "Text" on the profile.
        assertEquals("Text", field(root, R.id.section_fragment_profile_preferred_method_of_contact));
        assertEquals("Daily", field(root, R.id.section_fragment_profile_bb_email_notification));
        assertEquals("Paper", field(root, R.id.section_fragment_profile_ub));
        assertTrue(checked(root, R.id.switch_fragment_profile_subscribe_to_voice));
        assertTrue(root.findViewById(R.id.section_fragment_profile_vehicle_2).isShown());
        assertEquals("Toyota", field(root, R.id.section_fragment_profile_vehicle_2_make));
        assertEquals("2021", field(root, R.id.section_fragment_profile_vehicle_2_year));
        assertEquals("WI", field(root, R.id.section_fragment_profile_vehicle_2_license_plate_state));
        // Filling vehicle 2 leaves vehicle 1 as it was.
        assertEquals("Honda", field(root, R.id.section_fragment_profile_vehicle_1_make));

        // read again: a new visit to the profile shows what the service kept
        View again = openProfile(screen).getWindow().getDecorView();
        assertEquals("JJ", field(again, R.id.section_fragment_profile_nick_name));
        assertEquals("Prius", field(again, R.id.section_fragment_profile_vehicle_2_model));
        assertEquals("Text", field(again, R.id.section_fragment_profile_preferred_method_of_contact));
    }

    @Test
    public void messageToAContactReachesTheOfficeInbox() throws Exception {
        Activity home = AppHost.signIn("jane.resident@example.com", "Sample#2026");
        BlankActivity screen = openContactUs(home, officeContact(home, "Email Us"));
        View root = screen.getWindow().getDecorView();
        // The From field is filled from the signed-in resident's e-mail, not typed.
        assertEquals("jane.resident@example.com",
                ((FormEditText) root.findViewById(R.id.fet_fragment_contact_us_compose_email_from)).getValue());

        write(root, R.id.fet_fragment_contact_us_compose_email_subject, "Hallway light");
        write(root, R.id.fet_fragment_contact_us_compose_email_message, "The light outside 204 is out.");
        // The compose screen's send button uses the bulletin board's submit id.
        root.findViewById(R.id.btn_fragment_bulletin_board_new_post_submit).performClick();

        assertTrue(AppHost.runUntil(() -> AppHost.shownDialog() != null
                && AppHost.texts(AppHost.shownDialog().getWindow().getDecorView()).contains("Your message has been sent.")));
        // officeInbox lists the mails the service received; exactly one means a single send
        // produced one mail.
        List<ProfileRequests.Email> inbox = ProfileRequests.officeInbox(mService);
        assertEquals(1, inbox.size());
        assertEquals("maintenance@maplecourt.example.com", inbox.get(0).toEmail);
        assertEquals("jane.resident@example.com", inbox.get(0).from);
        assertEquals("Hallway light", inbox.get(0).subject);
        assertEquals("The light outside 204 is out.", inbox.get(0).body);

        // Done goes back to the screen the resident came from
        ((AlertDialog) AppHost.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(screen::isFinishing));
    }

    // endregion

    // region Rules and error paths

    @Test
    public void editScreenRefusesAnInvalidEmailYearOrNoContactPreferenceBeforeAnyCall() {
        BlankActivity screen = openProfile();
        View form = edit(screen);
        // Baseline size of the whole request log. Every rejected save below must leave it
        // unchanged.
        int calls = mService.requestTypes().size();

        type(form, R.id.section_fragment_profile_edit_email, "jane.resident");
        TextInputLayout email = form.findViewById(R.id.section_fragment_profile_edit_email).findViewById(R.id.input_list_item_edit_text);
        // The error appears while typing, before any save. Saving anyway must not send.
        assertEquals("Invalid email address", String.valueOf(email.getError()));
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_save);
        type(form, R.id.section_fragment_profile_edit_email, "jane.resident@example.com");

        type(form, R.id.section_fragment_profile_edit_vehicle_3_year, "1850");
        TextInputLayout year = form.findViewById(R.id.section_fragment_profile_edit_vehicle_3_year).findViewById(R.id.input_list_item_edit_text);
        // A year outside 1900 to 2100, such as 1850, gets this message while typing. A save
        // attempt replaces it with "Invalid Year".
        assertEquals("Please enter a year between 1900 and 2100.", String.valueOf(year.getError()));
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_save);
        assertEquals("Invalid Year", String.valueOf(year.getError()));
        // An empty year is accepted, because vehicle 3 is left blank, so only the
        // contact-preference rule remains for the next step.
        type(form, R.id.section_fragment_profile_edit_vehicle_3_year, "");

        // The spinner's selection is handled through posted work, so settle lets it apply before
        // the save.
        choose(form, R.id.section_fragment_profile_edit_preferred_moc, "No Preference");
        settle();
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_save);
        TextView preference = form.findViewById(R.id.section_fragment_profile_edit_preferred_moc).findViewById(R.id.title_list_item_spinner);
        // On a save with "No Preference", the field's title turns the tertiary color instead of a
        // message or a request.
        assertEquals(ColorManager.getInstance().getColor(screen, R.color.tertiary), preference.getCurrentTextColor());

        settle();
        // After settling, the log has the same size and the edit screen is still shown, so none of
        // the three rejections reached the service.
        assertEquals(calls, mService.requestTypes().size());
        assertTrue(AppHost.shownFragment(screen) instanceof ProfileEditFragment);
    }

    @Test
    public void newEmailBecomesTheSignInNameUnlessAnotherAccountUsesIt() {
        BlankActivity screen = openProfile();
        View form = edit(screen);

        type(form, R.id.section_fragment_profile_edit_email, "morgan.rivera@example.com");
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_save);
        // No save has been sent before this one in the test, so a SetProfile count of one is this
        // attempt. The service refuses it with a dialog.
        assertTrue(AppHost.runUntil(() -> calls("SetProfile") == 1 && AppHost.shownDialog() instanceof AlertDialog));
        assertEquals("This email address is already in use by another account.", dialogMessage());
        // The refusal keeps the form open with its values, so the e-mail can be retyped and saved
        // again.
        assertTrue(AppHost.shownFragment(screen) instanceof ProfileEditFragment);
        AppHost.shownDialog().dismiss();

        type(form, R.id.section_fragment_profile_edit_email, "jane.r@example.com");
        saveAndReturn(screen);
        View root = screen.getWindow().getDecorView();
        assertEquals("jane.r@example.com", field(root, R.id.section_fragment_profile_email));
        Context app = screen.getApplicationContext();
        // The saved e-mail also replaces the username kept in the app's private shared
        // preferences.
        assertEquals("jane.r@example.com", app.getSharedPreferences(app.getString(R.string.pref_key), Context.MODE_PRIVATE)
                .getString(app.getString(R.string.pref_key_username), ""));

        // the old name no longer signs in, the new one does
        mService.expireTokens();
        Activity login = AppHost.follow(AppHost.start(SplashActivity.class, null));
        ((EditText) login.findViewById(R.id.txt_activity_login_username)).setText("jane.resident@example.com");
        ((EditText) login.findViewById(R.id.txt_activity_login_password)).setText("Sample#2026");
        login.findViewById(R.id.btn_activity_login_sign_in).performClick();
        // The old e-mail is refused with the app's invalid-credentials message, while the new one
        // signs in and reaches HomeActivity.
        assertTrue(AppHost.runUntil(() -> AppHost.shownDialog() != null
                && "Invalid username or password.".equals(dialogMessage())));
        assertTrue(AppHost.signIn("jane.r@example.com", "Sample#2026") instanceof HomeActivity);
    }

    @Test
    public void profileMenuFollowsWhatTheServiceAllows() {
        // occupants are managed on the property's web page, offered under "more"
        BlankActivity screen = openProfile();
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_more);
        // "More" opens a dialog, which is waited for before its texts are read.
        assertTrue(AppHost.runUntil(() -> AppHost.shownDialog() != null));
        assertTrue(AppHost.texts(AppHost.shownDialog().getWindow().getDecorView()).contains("Manage Occupants"));
        AppHost.shownDialog().dismiss();

        // a profile the resident may not change opens no edit screen
        ResidentWebService.put(profileData(), "IsProfileEditAllowed", "false");
        BlankActivity readOnly = openProfile(screen);
        Shadows.shadowOf(readOnly).clickMenuItem(R.id.action_edit);
        // settle gives any fragment switch time to happen. The profile must still be shown
        // afterwards, so the edit item did nothing.
        settle();
        assertTrue(AppHost.shownFragment(readOnly) instanceof ProfileFragment);
    }

    @Test
    public void leavingTheEditScreenAsksOnlyWhenSomethingChanged() {
        BlankActivity screen = openProfile();
        edit(screen);
        // Back with nothing changed returns straight to the profile, without a confirmation
        // dialog.
        screen.onBackPressed();
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof ProfileFragment));
        assertNull(AppHost.shownDialog());

        View form = edit(screen);
        type(form, R.id.section_fragment_profile_edit_nick_name, "Jay");
        // Once a field differs from what was loaded, back asks first. The positive button discards
        // the change.
        screen.onBackPressed();
        assertTrue(AppHost.runUntil(() -> AppHost.shownDialog() != null));
        assertEquals("Are you sure you want to discard your changes?", dialogMessage());
        ((AlertDialog) AppHost.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof ProfileFragment));
        // Discarding sends no SetProfile, and the profile keeps the old nickname.
        assertEquals(0, calls("SetProfile"));
        assertEquals("Janie", field(screen.getWindow().getDecorView(), R.id.section_fragment_profile_nick_name));
    }

    @Test
    public void contactUsRefusesEmptyFieldsAndContactsThatAreNotTheResidents() throws Exception {
        Activity home = AppHost.signIn("jane.resident@example.com", "Sample#2026");
        BlankActivity screen = openContactUs(home, officeContact(home, "Email Us"));
        View root = screen.getWindow().getDecorView();
        // Baseline of the request log for the two refusals the app handles on its own.
        int calls = mService.requestTypes().size();

        // empty subject and message: the fields say so and nothing is sent
        root.findViewById(R.id.btn_fragment_bulletin_board_new_post_submit).performClick();
        settle();
        assertEquals("Please enter a message.", String.valueOf(
                ((FormEditText) root.findViewById(R.id.fet_fragment_contact_us_compose_email_message)).getTextLayout().getError()));
        assertEquals(calls, mService.requestTypes().size());

        // no contact at all: the app's own check
        BlankActivity noContact = openContactUs(home, new ResidentContact());
        View form = noContact.getWindow().getDecorView();
        write(form, R.id.fet_fragment_contact_us_compose_email_subject, "Question");
        write(form, R.id.fet_fragment_contact_us_compose_email_message, "Hello");
        form.findViewById(R.id.btn_fragment_bulletin_board_new_post_submit).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.shownDialog() instanceof AlertDialog
                && "Please select a valid contact.".equals(dialogMessage())));
        assertEquals(calls, mService.requestTypes().size());
        AppHost.shownDialog().dismiss();

        // a contact of another property: the service refuses it
        ResidentContact stranger = new ResidentContact();
        stranger.setName("Property");
        stranger.setEmail("office@cedarridge.example.com");
        BlankActivity other = openContactUs(home, stranger);
        View otherForm = other.getWindow().getDecorView();
        write(otherForm, R.id.fet_fragment_contact_us_compose_email_subject, "Question");
        write(otherForm, R.id.fet_fragment_contact_us_compose_email_message, "Hello");
        otherForm.findViewById(R.id.btn_fragment_bulletin_board_new_post_submit).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.shownDialog() instanceof AlertDialog
                && "The contact could not be found.".equals(dialogMessage())));
        assertTrue(ProfileRequests.officeInbox(mService).isEmpty());
    }

    // endregion
}
