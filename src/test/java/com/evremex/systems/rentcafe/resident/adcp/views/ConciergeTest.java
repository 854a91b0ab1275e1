/*
 * Drives the concierge screens end to end under Robolectric. Each test signs in against a local
 * web service, opens a screen from the home activity, acts on its views, and checks what the
 * screens show and which request types the service received. The ordered request log, read through
 * the called and calledAfter helpers, tells whether a screen asked for its data or whether a
 * refused form sent nothing. Actions post work to the main looper, so they are followed by idle,
 * runUntil or waitFor before anything is asserted. The first group walks whole jobs; the second
 * checks the forms' rules and refusals.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.adcp.controls.RadioTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import stubs.host.AppHost;
import stubs.webservice.ResidentWebService;

/**
 * The concierge jobs (25-29), from sign-in through the screens the navigation menu opens: authorized guests, away
 * notices, keys, packages and the notification preferences, with the stand-in web service answering.
 */
@RunWith(RobolectricTestRunner.class)
public class ConciergeTest {

    /**
     * Started fresh in setUp and stopped in tearDown. Its requestTypes list records each request's
     * type in order of arrival, and tests compare its size before and after a save to prove
     * nothing was sent.
     */
    private ResidentWebService mService;
    /**
     * The default time zone found before setUp, restored in tearDown so the New York zone does not
     * leak into other tests in the same process.
     */
    private TimeZone mTimeZone;
    /**
     * The activity the sign-in ends on; open starts each concierge screen from it.
     */
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        // the device is at the property; the app shows away notice dates in Eastern time
        mTimeZone = TimeZone.getDefault();
        // Set before the service starts and before the sign-in, so every date the app parses or
        // formats in a test uses this one zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        mService = AppHost.startWebService();
        // Each test begins signed in with the same account.
        mHome = AppHost.signIn("jane.resident@example.com", "Sample#2026");
    }

    @After
    public void tearDown() {
        // The service stops before the zone is restored, and JUnit runs this even when a test
        // fails.
        mService.stop();
        TimeZone.setDefault(mTimeZone);
    }

    // region Jobs

    @Test
    public void authorizedGuestIsAddedWithWeeklyVisitsAndAVehicleAndShowsInTheList() {
        // open waits until the list shows the first guest, so the list request has answered before
        // the assertions run.
        BlankActivity screen = open(ConciergeAuthorizedGuestsFragment.class, "Alex Morgan");
        assertTrue(AppHost.texts(screen).containsAll(List.of("Alex Morgan", "Family", "Maria Lopez", "Caregiver")));

        screen.findViewById(R.id.btn_fragment_concierge_authorized_guests_add).performClick();
        // shown waits for the edit fragment's view and for a GetResidentGuest request made by the
        // click or after it.
        View edit = shown(screen, ConciergeAuthorizedGuestEditFragment.class, "GetResidentGuest");
        // the new guest's form, with the relations the property offers
        IconActionDropDown relation = edit.findViewById(R.id.dd_fragment_concierge_guest_edit_relation);
        // The relation options arrive with that request, so choosing waits until they are loaded.
        assertTrue(AppHost.runUntil(() -> relation.getOptions().contains("Friend")));
        AppHost.type(edit, R.id.txt_fragment_concierge_guest_edit_first_name, "Priya");
        AppHost.type(edit, R.id.txt_fragment_concierge_guest_edit_last_name, "Shah");
        choose(relation, "Friend");
        ((FormEditText) edit.findViewById(R.id.txt_fragment_concierge_guest_edit_start_date)).getEditText().performClick();
        // Months count from 0, so 2 is the third month.
        pickDate(2031, 2, 14);
        choose(edit.findViewById(R.id.dd_fragment_concierge_guest_edit_recurring_type), "Weekly");
        ((FormEditText) edit.findViewById(R.id.input_fragment_concierge_guest_edit_weekly)).getEditText().performClick();
        // The occurrence picker makes no request, so only its view is awaited.
        View picker = shown(screen, ConciergeAuthorizedGuestOccurrencePickerFragment.class, null);
        AppHost.textView(picker, "Wednesday").performClick();
        // Each tap is followed by idle so the picker's posted updates finish before the next tap.
        idle();
        AppHost.textView(picker, "Friday").performClick();
        idle();
        picker.findViewById(R.id.btn_fragment_occurrence_picker_submit).performClick();
        idle();
        // The picked days come back as short names joined by a comma and a space.
        assertEquals("Wed, Fri", value(edit, R.id.input_fragment_concierge_guest_edit_weekly));
        // Adding a vehicle puts its make, model, plate and state fields into the form.
        edit.findViewById(R.id.btn_fragment_concierge_guest_edit_vehicle_add).performClick();
        AppHost.type(edit, R.id.txt_list_item_vehicle_edit_make, "Honda");
        AppHost.type(edit, R.id.txt_list_item_vehicle_edit_model, "Civic");
        AppHost.type(edit, R.id.txt_list_item_vehicle_edit_plate, "XYZ987");
        choose(edit.findViewById(R.id.dd_list_item_vehicle_edit_state), "IL");
        // Save is a menu action, clicked through the activity's shadow.
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_save);

        // The new name in the list means the save and the list's reload have both finished.
        AppHost.waitFor(screen, "Priya Shah");
        assertTrue(AppHost.texts(screen).containsAll(List.of("Priya Shah", "Friend", "The guest has been added.")));
        // read back through the app: the guest's own screen
        clickRow(screen, "Priya Shah");
        View guest = shown(screen, ConciergeAuthorizedGuestFragment.class, "GetResidentGuest");
        AppHost.waitFor(guest, "Priya");
        assertEquals("Shah", value(guest, R.id.txt_fragment_concierge_guest_last_name));
        assertEquals("Mar 14, 2031", value(guest, R.id.txt_fragment_concierge_guest_start_date));
        assertEquals("Weekly", value(guest, R.id.txt_fragment_concierge_guest_recurring_pattern));
        assertEquals("Wed, Fri", value(guest, R.id.txt_fragment_concierge_guest_recurring_weekly_recurrence));
        // the vehicle: its plate is the label of its line
        assertEquals("IL XYZ987", ((TextInputLayout) guest.findViewById(R.id.input_list_item_edit_text)).getHint().toString());
        assertEquals("Honda Civic", value(guest, R.id.txt_list_item_edit_text));
    }

    @Test
    public void authorizedGuestIsViewedAndEdited() {
        BlankActivity screen = open(ConciergeAuthorizedGuestsFragment.class, "Alex Morgan");
        clickRow(screen, "Alex Morgan");
        View guest = shown(screen, ConciergeAuthorizedGuestFragment.class, "GetResidentGuest");
        AppHost.waitFor(guest, "Alex");
        assertEquals("Family", value(guest, R.id.txt_fragment_concierge_guest_relation));
        assertEquals("Jan 15, 2026", value(guest, R.id.txt_fragment_concierge_guest_start_date));
        assertEquals("Dec 31, 2027", value(guest, R.id.txt_fragment_concierge_guest_end_date));
        assertEquals("Sat, Sun", value(guest, R.id.txt_fragment_concierge_guest_recurring_weekly_recurrence));
        assertTrue(((SwitchCompat) guest.findViewById(R.id.switch_fragment_concierge_guest_announce_guest)).isChecked());
        assertEquals("IL ABC1234", ((TextInputLayout) guest.findViewById(R.id.input_list_item_edit_text)).getHint().toString());
        assertEquals("2019 Toyota Corolla Blue (P-77)", value(guest, R.id.txt_list_item_edit_text));

        // The edit opens from the guest already loaded, so shown waits for no request.
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_edit);
        View edit = shown(screen, ConciergeAuthorizedGuestEditFragment.class, null);
        assertEquals("Alex", value(edit, R.id.txt_fragment_concierge_guest_edit_first_name));
        AppHost.type(edit, R.id.txt_fragment_concierge_guest_edit_notes, "Visits every other weekend.");
        edit.findViewById(R.id.switch_fragment_concierge_guest_edit_has_key).performClick();
        choose(edit.findViewById(R.id.dd_fragment_concierge_guest_edit_frequency_weekly), "2");
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_save);

        // back on the guest's screen, which reads the guest again
        View saved = shown(screen, ConciergeAuthorizedGuestFragment.class, "SetResidentGuest");
        AppHost.waitFor(saved, "Visits every other weekend.");
        assertTrue(((SwitchCompat) saved.findViewById(R.id.switch_fragment_concierge_guest_has_key)).isChecked());
        // The frequency shows with a space on each side.
        assertEquals(" 2 ", value(saved, R.id.txt_fragment_concierge_guest_recurring_frequency));
        // The vehicle, untouched by the edit, survives the save.
        assertEquals("2019 Toyota Corolla Blue (P-77)", value(saved, R.id.txt_list_item_edit_text));
    }

    @Test
    public void changingOnlyAGuestsStartDateAsksBeforeLeavingTheEdit() {
        BlankActivity screen = open(ConciergeAuthorizedGuestsFragment.class, "Alex Morgan");
        clickRow(screen, "Alex Morgan");
        View guest = shown(screen, ConciergeAuthorizedGuestFragment.class, "GetResidentGuest");
        AppHost.waitFor(guest, "Alex");
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_edit);
        View edit = shown(screen, ConciergeAuthorizedGuestEditFragment.class, null);
        ((FormEditText) edit.findViewById(R.id.txt_fragment_concierge_guest_edit_start_date)).getEditText().performClick();
        // Month 1 is the second month; the edit form shows the date in a short numeric form.
        pickDate(2026, 1, 1);
        assertEquals("2/1/26", value(edit, R.id.txt_fragment_concierge_guest_edit_start_date));

        // Changing only the date is enough to make the back press ask first.
        screen.onBackPressed();
        idle();
        assertEquals("Are you sure you want to discard your changes?", message(AppHost.shownDialog()));
    }

    @Test
    public void awayNoticeIsAddedAndShowsInTheListThenEdited() {
        BlankActivity screen = open(ConciergeAwayNoticesFragment.class, "Jan 10, 2027 - Jan 17, 2027");
        assertTrue(AppHost.texts(screen).containsAll(List.of("Jan 10, 2027 - Jan 17, 2027", "Mar 5, 2027 - Mar 8, 2027")));

        screen.findViewById(R.id.btn_fragment_concierge_away_notices_add).performClick();
        View notice = shown(screen, ConciergeAwayNoticeFragment.class, "GetResidentAwayNotice");
        // The form is filled only after its main section shows.
        assertTrue(AppHost.runUntil(() -> notice.findViewById(R.id.section_fragment_concierge_away_notice_main).isShown()));
        notice.findViewById(R.id.btn_fragment_concierge_away_notice_start_date).performClick();
        // Month 5 is the sixth month.
        pickDate(2031, 5, 1);
        notice.findViewById(R.id.btn_fragment_concierge_away_notice_end_date).performClick();
        pickDate(2031, 5, 15);
        AppHost.type(notice, R.id.txt_fragment_concierge_away_notice_email, "jane.summer@example.com");
        AppHost.type(notice, R.id.txt_fragment_concierge_away_notice_phone_number, "555-010-7777");
        AppHost.type(notice, R.id.txt_fragment_concierge_away_notice_address_1, "8 Lake Shore Drive");
        AppHost.type(notice, R.id.txt_fragment_concierge_away_notice_city, "Madison");
        choose(notice.findViewById(R.id.dd_fragment_concierge_away_notice_state), "WI");
        AppHost.type(notice, R.id.txt_fragment_concierge_away_notice_zip_postal_code, "53703");
        choose(notice.findViewById(R.id.dd_fragment_concierge_away_notice_country), "US");
        AppHost.type(notice, R.id.txt_fragment_concierge_away_notice_notes, "Summer at the lake.");
        // Each service is a row found by its label; only package holding is switched on.
        serviceSwitch(notice, "Hold packages").performClick();
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_save);

        // The list shows each notice as its start and end joined by a dash.
        AppHost.waitFor(screen, "Jun 1, 2031 - Jun 15, 2031");
        assertTrue(AppHost.texts(screen).contains("Your away notice has been saved."));
        clickRow(screen, "Jun 1, 2031 - Jun 15, 2031");
        View saved = shown(screen, ConciergeAwayNoticeFragment.class, "GetResidentAwayNotice");
        AppHost.waitFor(saved, "jane.summer@example.com");
        assertEquals("Jun 1, 2031", value(saved, R.id.btn_fragment_concierge_away_notice_start_date));
        assertEquals("Jun 15, 2031", value(saved, R.id.btn_fragment_concierge_away_notice_end_date));
        assertEquals("555-010-7777", value(saved, R.id.txt_fragment_concierge_away_notice_phone_number));
        assertEquals("Madison", value(saved, R.id.txt_fragment_concierge_away_notice_city));
        assertEquals("WI", ((IconActionDropDown) saved.findViewById(R.id.dd_fragment_concierge_away_notice_state)).getText());
        assertEquals("US", ((IconActionDropDown) saved.findViewById(R.id.dd_fragment_concierge_away_notice_country)).getText());
        // The switch turned on was saved, and one left alone is still off.
        assertTrue(serviceSwitch(saved, "Hold packages").isChecked());
        assertFalse(serviceSwitch(saved, "Hold mail").isChecked());

        // edit it: the screen saves and reads it again, read-only
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_edit);
        AppHost.type(saved, R.id.txt_fragment_concierge_away_notice_notes, "Summer at the lake, back on the 15th.");
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_save);
        // The save is finished once a read follows the write and the notes field is disabled
        // again.
        assertTrue(AppHost.runUntil(() -> calledAfter("SetResidentAwayNotice", "GetResidentAwayNotice")
                && !saved.findViewById(R.id.txt_fragment_concierge_away_notice_notes).isEnabled()));
        AppHost.waitFor(saved, "Summer at the lake, back on the 15th.");
        // The state survives the edit and the second read.
        assertEquals("WI", ((IconActionDropDown) saved.findViewById(R.id.dd_fragment_concierge_away_notice_state)).getText());
    }

    @Test
    public void keyActivityIsListedAndShown() {
        BlankActivity screen = open(ConciergeKeysFragment.class, "Unit 204 front door");
        assertTrue(AppHost.texts(screen).containsAll(List.of("Unit 204 front door", "Garage remote")));
        clickRow(screen, "Unit 204 front door");
        View key = shown(screen, ConciergeKeyFragment.class, null);
        assertEquals("K-204-A", value(key, R.id.txt_fragment_concierge_key_code));
        assertEquals("Unit key", value(key, R.id.txt_fragment_concierge_key_type));
        assertEquals("Nov 2 2026 9:30AM", value(key, R.id.txt_fragment_concierge_key_pickup_date));
        assertEquals("Nov 2 2026 1:45PM", value(key, R.id.txt_fragment_concierge_key_return_date));
        // Pick-up at 9:30 AM and return at 1:45 PM the same day give 4 hours 15 minutes, shown as
        // days, hours and minutes.
        assertEquals("0d 4h 15m", value(key, R.id.txt_fragment_concierge_key_elapsed_time));
    }

    @Test
    public void keyNotReturnedYetIsListedWithTheReturnedOnes() {
        // the garage remote is picked up and still out: the service sends no return date for it
        Element keys = (Element) mService.data().getElementsByTagName("KeyActivities").item(0);
        // The service data is changed before the screen opens: key activity 402 gets an empty
        // return date.
        ResidentWebService.put(ResidentWebService.find(keys, "KeyActivity", "Id", "402"), "ReturnDt", "");

        // Waiting for the key not yet returned proves it is listed; the next line shows the
        // returned one is listed too.
        BlankActivity screen = open(ConciergeKeysFragment.class, "Garage remote");
        assertTrue(AppHost.texts(screen).contains("Unit 204 front door"));
    }

    @Test
    public void packageIsAuthorizedForPickUpAndShowsTheAuthorization() {
        BlankActivity screen = open(ConciergePackagesFragment.class, "UPS");
        assertTrue(AppHost.texts(screen).containsAll(List.of("UPS", "Open", "FedEx", "Closed")));
        clickRow(screen, "UPS");
        View pkg = shown(screen, ConciergePackageFragment.class, null);
        assertEquals("Open", value(pkg, R.id.txt_fragment_concierge_package_status));
        assertEquals("Package room, shelf B", value(pkg, R.id.txt_fragment_concierge_package_pick_up_location));
        // Before authorization the authorized-by line is hidden.
        assertEquals(View.GONE, pkg.findViewById(R.id.txt_fragment_concierge_package_authorized_by).getVisibility());

        pkg.findViewById(R.id.btn_fragment_concierge_package_release).performClick();
        // past the loading dialog, to the confirmation
        assertTrue(AppHost.runUntil(() -> called(0, "AuthorizeContactlessPickUp") && AppHost.shownDialog() instanceof AlertDialog
                && ((AlertDialog) AppHost.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null
                && ((AlertDialog) AppHost.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().length() > 0));
        // The positive button of the confirmation reads DONE and closes it.
        AlertDialog done = (AlertDialog) AppHost.shownDialog();
        assertEquals("DONE", done.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // back on the list, read again: the package now shows its authorization
        AppHost.waitFor(screen, "UPS");
        clickRow(screen, "UPS");
        // The package is opened again after the list reloads, to read its new state.
        View authorized = shown(screen, ConciergePackageFragment.class, null);
        assertEquals("Jane Resident", value(authorized, R.id.txt_fragment_concierge_package_authorized_by));
        // The authorization date is today, formatted when the assertion runs in the pattern the
        // screen uses.
        assertEquals(new SimpleDateFormat("MMM d, yyyy", Locale.US).format(new Date()),
                value(authorized, R.id.txt_fragment_concierge_package_authorized_date));
        // An authorized package offers no release button.
        assertEquals(View.GONE, authorized.findViewById(R.id.btn_fragment_concierge_package_release).getVisibility());
    }

    @Test
    public void changedPreferenceShowsWhenTheScreenIsOpenedAgain() {
        BlankActivity screen = open(ConciergePreferenceFragment.class, "555-010-2000");
        SwitchCompat revisions = screen.findViewById(R.id.switch_fragment_preference_delivery_revision);
        assertFalse(revisions.isChecked());
        assertEquals("Hall closet", ((IconActionDropDown) screen.findViewById(R.id.dd_fragment_concierge_preference_dry_cleaning)).getText());

        // Edit turns the fields on. Save sends SetResidentPreference and then reads the
        // preferences again, which calledAfter waits for.
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_edit);
        revisions.performClick();
        AppHost.type(screen.getWindow().getDecorView(), R.id.txt_fragment_concierge_preference_keys_email, "keys@example.com");
        choose(screen.findViewById(R.id.dd_fragment_concierge_preference_other), "Dining table");
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_save);
        assertTrue(AppHost.runUntil(() -> calledAfter("SetResidentPreference", "getResidentPreference")));

        // A new screen reads the saved values from the service.
        BlankActivity again = open(ConciergePreferenceFragment.class, "keys@example.com");
        assertTrue(((SwitchCompat) again.findViewById(R.id.switch_fragment_preference_delivery_revision)).isChecked());
        assertEquals("Dining table", ((IconActionDropDown) again.findViewById(R.id.dd_fragment_concierge_preference_other)).getText());
        // Fields on a freshly opened screen stay read-only until edit is chosen.
        assertFalse(again.findViewById(R.id.txt_fragment_concierge_preference_keys_email).isEnabled());
    }

    // endregion

    // region Rules

    @Test
    public void guestFormRefusesAMissingNameAndAWeeklyVisitWithoutADay() {
        BlankActivity screen = open(ConciergeAuthorizedGuestsFragment.class, "Alex Morgan");
        // the property's narrative is behind the information button
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_info);
        // The info dialog is checked by its message text, then dismissed so later dialog checks
        // see a new dialog.
        assertEquals("Guests you authorize are let in by the front desk.", message(AppHost.shownDialog()));
        AppHost.shownDialog().dismiss();

        screen.findViewById(R.id.btn_fragment_concierge_authorized_guests_add).performClick();
        View edit = shown(screen, ConciergeAuthorizedGuestEditFragment.class, "GetResidentGuest");
        IconActionDropDown relation = edit.findViewById(R.id.dd_fragment_concierge_guest_edit_relation);
        assertTrue(AppHost.runUntil(() -> relation.getOptions().contains("Friend")));
        ((FormEditText) edit.findViewById(R.id.txt_fragment_concierge_guest_edit_start_date)).getEditText().performClick();
        pickDate(2031, 2, 14);
        // an end date before the start is taken as the start
        ((FormEditText) edit.findViewById(R.id.btn_fragment_concierge_guest_edit_end_date)).getEditText().performClick();
        pickDate(2031, 2, 1);
        // Both date fields then show the same date.
        assertEquals(value(edit, R.id.txt_fragment_concierge_guest_edit_start_date),
                value(edit, R.id.btn_fragment_concierge_guest_edit_end_date));
        // The request count before any save; refused saves must leave it unchanged.
        int calls = mService.requestTypes().size();

        Shadows.shadowOf(screen).clickMenuItem(R.id.action_save);
        idle();
        // An empty form is refused with a dialog about a missing required field, and the first
        // name is marked invalid.
        assertRefused(AppHost.shownDialog(), "Missing required field", "Please review the information you entered.");
        assertFalse(((FormEditText) edit.findViewById(R.id.txt_fragment_concierge_guest_edit_first_name)).isValid());

        AppHost.type(edit, R.id.txt_fragment_concierge_guest_edit_first_name, "Priya");
        AppHost.type(edit, R.id.txt_fragment_concierge_guest_edit_last_name, "Shah");
        // A weekly pattern with no day picked is refused the same way.
        choose(edit.findViewById(R.id.dd_fragment_concierge_guest_edit_recurring_type), "Weekly");
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_save);
        idle();
        assertRefused(AppHost.shownDialog(), "Missing required field", "Please review the information you entered.");
        assertEquals(calls, mService.requestTypes().size());
    }

    @Test
    public void awayNoticeFormRefusesMissingNotesAndABadEmailAndKeepsItsDatesInOrder() {
        BlankActivity screen = open(ConciergeAwayNoticesFragment.class, "Jan 10, 2027 - Jan 17, 2027");
        screen.findViewById(R.id.btn_fragment_concierge_away_notices_add).performClick();
        View notice = shown(screen, ConciergeAwayNoticeFragment.class, "GetResidentAwayNotice");
        assertTrue(AppHost.runUntil(() -> notice.findViewById(R.id.section_fragment_concierge_away_notice_main).isShown()));
        // The request count once the form is ready; no refused save may add to it.
        int calls = mService.requestTypes().size();

        Shadows.shadowOf(screen).clickMenuItem(R.id.action_save);
        idle();
        // The refusal text is found among the screen's texts.
        assertTrue(AppHost.texts(screen).contains("Please review the information you entered."));

        // a day already past is taken as today; an end before the start moves the start back to it
        String today = new SimpleDateFormat("MMM d, yyyy", Locale.US).format(new Date());
        notice.findViewById(R.id.btn_fragment_concierge_away_notice_start_date).performClick();
        // A date years in the past is replaced by today.
        pickDate(2020, 0, 1);
        assertEquals(today, value(notice, R.id.btn_fragment_concierge_away_notice_start_date));
        notice.findViewById(R.id.btn_fragment_concierge_away_notice_start_date).performClick();
        pickDate(2031, 5, 20);
        notice.findViewById(R.id.btn_fragment_concierge_away_notice_end_date).performClick();
        pickDate(2031, 5, 10);
        assertEquals("Jun 10, 2031", value(notice, R.id.btn_fragment_concierge_away_notice_start_date));
        assertEquals("Jun 10, 2031", value(notice, R.id.btn_fragment_concierge_away_notice_end_date));

        AppHost.type(notice, R.id.txt_fragment_concierge_away_notice_notes, "Weekend away.");
        AppHost.type(notice, R.id.txt_fragment_concierge_away_notice_email, "jane@");
        TextInputLayout email = notice.findViewById(R.id.input_fragment_concierge_away_notice_email);
        // The email error appears as soon as the text is typed, before any save.
        assertEquals("Invalid email address", String.valueOf(email.getError()));
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_save);
        idle();
        // A save with the bad email sends nothing.
        assertEquals(calls, mService.requestTypes().size());

        AppHost.type(notice, R.id.txt_fragment_concierge_away_notice_email, "jane@example.com");
        // A valid address clears the error.
        assertEquals(null, email.getError());
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_save);
        // A one-day notice shows the same date on both sides of the dash.
        AppHost.waitFor(screen, "Jun 10, 2031 - Jun 10, 2031");
    }

    @Test
    public void packagesShowTheirDirectionAndStateAndTheServiceRefusesAPickedUpOne() {
        BlankActivity screen = open(ConciergePackagesFragment.class, "UPS");
        // a pick-up already picked up shows who took it; the service refuses to authorize it, the screen says why
        clickRow(screen, "FedEx");
        View closed = shown(screen, ConciergePackageFragment.class, null);
        assertEquals("Picked up", value(closed, R.id.txt_fragment_concierge_package_status));
        assertEquals("Jane Resident", value(closed, R.id.txt_fragment_concierge_package_picked_up_by));
        closed.findViewById(R.id.btn_fragment_concierge_package_release).performClick();
        AppHost.waitFor(screen, "Only a package waiting for pick-up can be authorized.");
        // Back leaves the package for the list.
        screen.onBackPressed();
        idle();

        // drop-offs are on their own tab, with their own titles
        TabLayout tabs = screen.findViewById(R.id.section_fragment_concierge_package_deliveries_tab);
        // Tab 1 holds the drop-offs.
        tabs.getTabAt(1).select();
        idle();
        AppHost.waitFor(screen, "USPS");
        // The pick-ups are no longer listed.
        assertFalse(AppHost.texts(screen).contains("UPS"));
        clickRow(screen, "USPS");
        View dropOff = shown(screen, ConciergePackageFragment.class, null);
        // A drop-off's id field carries a title of its own.
        assertEquals("Drop-off ID", ((FormEditText) dropOff.findViewById(R.id.txt_fragment_concierge_package_id)).getTitle());
        assertEquals("603", value(dropOff, R.id.txt_fragment_concierge_package_id));
        // Drop-offs have no release button.
        assertEquals(View.GONE, dropOff.findViewById(R.id.btn_fragment_concierge_package_release).getVisibility());
    }

    @Test
    public void preferenceFormRefusesSmsWithoutAValidPhoneAndABadEmail() {
        BlankActivity screen = open(ConciergePreferenceFragment.class, "555-010-2000");
        int calls = mService.requestTypes().size();
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_edit);
        View root = screen.getWindow().getDecorView();
        screen.findViewById(R.id.switch_fragment_concierge_preference_delivery_sms).performClick();
        // Turning SMS on with an empty phone number is refused by a dialog.
        AppHost.type(root, R.id.txt_fragment_concierge_preference_sms_phone_number, "");
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_save);
        idle();
        assertEquals("Please enter an SMS phone number to get SMS notifications.", message(AppHost.shownDialog()));
        AppHost.shownDialog().dismiss();

        // A seven-digit number is refused as invalid.
        AppHost.type(root, R.id.txt_fragment_concierge_preference_sms_phone_number, "555-0107");
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_save);
        idle();
        assertEquals("The SMS phone number is invalid.", message(AppHost.shownDialog()));
        AppHost.shownDialog().dismiss();

        // A ten-digit number with brackets and a dash passes, leaving the email as the only
        // refusal.
        AppHost.type(root, R.id.txt_fragment_concierge_preference_sms_phone_number, "(555) 010-7777");
        AppHost.type(root, R.id.txt_fragment_concierge_preference_guest_email, "guests@");
        assertEquals("Invalid email address",
                String.valueOf(((TextInputLayout) screen.findViewById(R.id.input_fragment_concierge_preference_guest_email)).getError()));
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_save);
        idle();
        // On save the email error is also raised as a toast.
        assertEquals("Invalid email address", ShadowToast.getTextOfLatestToast());
        // None of the three refused saves sent a request.
        assertEquals(calls, mService.requestTypes().size());

        // leaving the edit asks first, then shows the preferences as they were
        screen.onBackPressed();
        idle();
        AlertDialog discard = (AlertDialog) AppHost.shownDialog();
        assertEquals("Are you sure you want to discard your changes?", message(discard));
        // The positive button discards the changes.
        discard.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The switch and the number are back to the values loaded from the service.
        assertFalse(((SwitchCompat) screen.findViewById(R.id.switch_fragment_concierge_preference_delivery_sms)).isChecked());
        assertEquals("555-010-2000", value(root, R.id.txt_fragment_concierge_preference_sms_phone_number));
    }

    @Test
    public void preferenceEmailTakesTwoAddressesWithASpaceAfterTheirComma() {
        BlankActivity screen = open(ConciergePreferenceFragment.class, "555-010-2000");
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_edit);
        AppHost.type(screen.getWindow().getDecorView(), R.id.txt_fragment_concierge_preference_keys_email,
                "keys@example.com, frontdesk@example.com");
        // Two addresses separated by a comma and a space raise no error.
        assertEquals(null, ((TextInputLayout) screen.findViewById(R.id.input_fragment_concierge_preference_keys_email)).getError());
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_save);
        assertTrue(AppHost.runUntil(() -> calledAfter("SetResidentPreference", "getResidentPreference")));
        // The save raises no email toast.
        assertFalse("Invalid email address".equals(ShadowToast.getTextOfLatestToast()));

        // Reopening waits for both addresses, which shows they were saved as one value.
        BlankActivity again = open(ConciergePreferenceFragment.class, "keys@example.com, frontdesk@example.com");
        assertFalse(again.findViewById(R.id.txt_fragment_concierge_preference_keys_email).isEnabled());
    }

    // endregion

    // region Helpers

    /** Opens a concierge screen as the navigation menu does and waits until it shows the text */
    private BlankActivity open(final Class<? extends Fragment> fragment, final String shows) {
        BlankActivity screen = AppHost.openScreen(mHome, fragment, null);
        AppHost.waitFor(screen, shows);
        return screen;
    }

    /** The view of the fragment of the type that the screen shows, once it has asked the service for its data */
    private View shown(final BlankActivity screen, final Class<? extends Fragment> type, final String requestType) {
        // Counting from one below the current size lets the request sent just before this call
        // count too, since the click that opens the fragment may already have sent it. An empty
        // log gives -1, which is clamped to 0 below.
        int calls = mService.requestTypes().size() - 1;
        // A one-element array lets the lambda store what it finds; the loop keeps the last
        // matching fragment that has a view.
        Fragment[] found = new Fragment[1];
        assertTrue(AppHost.runUntil(() -> {
            for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.getView() != null) {
                    found[0] = fragment;
                }
            }
            return found[0] != null && (requestType == null || called(Math.max(calls, 0), requestType));
        }));
        // One more idle lets the found view finish its posted work before it is returned.
        idle();
        return found[0].getView();
    }

    /** Whether the service got a request of the second type after one of the first */
    private boolean calledAfter(final String first, final String then) {
        List<String> types = mService.requestTypes();
        // Compares the last occurrence of each type: for [Set, Get] the later Get counts, for
        // [Get, Set] it does not. The contains check is needed because a missing first type has
        // index -1, which any later type would beat.
        return types.contains(first) && types.lastIndexOf(then) > types.lastIndexOf(first);
    }

    private boolean called(final int since, final String requestType) {
        List<String> types = mService.requestTypes();
        // Clamping since to the size keeps subList from throwing when fewer requests exist; a null
        // type always counts as called.
        return requestType == null || types.subList(Math.min(since, types.size()), types.size()).contains(requestType);
    }

    private static void idle() {
        // Runs the main looper's queued and delayed tasks for half a second of the looper's clock.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The message of a dialog */
    private static String message(final Dialog dialog) {
        assertNotNull(dialog);
        // android.R.id.message is the platform alert dialog's message view; a dialog without one
        // makes this throw.
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    private static void assertRefused(final Dialog dialog, final String title, final String message) {
        assertEquals(message, message(dialog));
        // The title is looked up as a text anywhere in the dialog window, and the dialog is then
        // dismissed so it does not carry into the next step.
        assertNotNull(AppHost.textView(dialog.getWindow().getDecorView(), title));
        dialog.dismiss();
    }

    /** The switch of an away notice's service */
    private static SwitchCompat serviceSwitch(final View notice, final String service) {
        // The switch sits in the same row as the service's label.
        ViewGroup row = (ViewGroup) AppHost.textView(notice, service).getParent();
        return row.findViewById(R.id.switch_list_item_concierge_away_notice_service);
    }

    /** Clicks the row of a list that shows the text */
    private static void clickRow(final Activity screen, final String text) {
        View view = AppHost.textView(screen.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        // Walks up from the text to the list's direct child, the row that takes the click. The
        // text must be inside a RecyclerView, or the walk fails.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** What a form field shows */
    private static String value(final View root, final int id) {
        View field = root.findViewById(id);
        // Form fields give their value; any other view must be a TextView.
        return field instanceof FormEditText ? ((FormEditText) field).getValue() : ((TextView) field).getText().toString();
    }

    /** Chooses an option of a drop-down the way the resident does: opens its list and taps the option */
    private static void choose(final IconActionDropDown dropDown, final String option) {
        // Opens the dropdown's options dialog as a tap would.
        dropDown.showOptionsDialog();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.recycler_dialog_drop_down_options);
        // Lays the list out 20000 pixels tall so every option gets a row child to search, not only
        // the ones a screen would show.
        AppHost.layOut(list, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            RadioTextView row = (RadioTextView) list.getChildAt(i);
            if (option.equals(row.getText())) {
                row.performClick();
                idle();
                return;
            }
        }
        // An absent option fails with the option and the dropdown's title.
        throw new AssertionError(option + " is not an option of " + dropDown.getTitle());
    }

    /** Picks a date in the date picker the screen opened (month from 0) and saves it */
    private static void pickDate(final int year, final int month, final int day) {
        // Date pickers are platform AlertDialogs, not the androidx AlertDialog checked elsewhere
        // in this class, so the wait checks that class.
        assertTrue(AppHost.runUntil(() -> AppHost.shownDialog() instanceof android.app.AlertDialog));
        android.app.AlertDialog dialog = (android.app.AlertDialog) AppHost.shownDialog();
        DatePicker picker = AppHost.find(dialog.getWindow().getDecorView(), DatePicker.class);
        // The month counts from 0, as DatePicker's does.
        picker.updateDate(year, month, day);
        // The positive button saves the date to the field that opened the picker.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // endregion
}
