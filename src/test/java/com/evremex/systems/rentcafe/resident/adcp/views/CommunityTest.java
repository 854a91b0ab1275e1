/*
 * Exercises the community screens of a signed-in resident: the announcement list, the event list
 * with its date strip, and the RSVP list with its answer screen. setUp starts the web service and
 * signs in, and every screen opens inside BlankActivity through AppHost.openScreen. Each test
 * waits with runUntil until its list is filled before it reads the rows. Several tests edit the
 * service's XML data through mService.data(), either before a screen opens or while it is open, so
 * the app's next request sees the change. The RSVP test counts GetRSVPEvents requests to know that
 * the list was fetched a second time.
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.adcp.controls.ScrollingDateView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.w3c.dom.Element;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import stubs.host.AppHost;
import stubs.webservice.ResidentWebService;

/**
 * Community: announcements (job 31), events (job 33) and RSVPs (job 34), from the sign-in of the sample resident,
 * opened as the navigation menu opens them, with the stand-in web service answering.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

    private ResidentWebService mService;
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mService = AppHost.startWebService();
        // Each test starts from a home activity that is already signed in with the sample
        // credentials.
        mHome = AppHost.signIn("jane.resident@example.com", "Sample#2026");
    }

    @After
    public void tearDown() {
        mService.stop();
    }

    // region Jobs

    @Test
    public void announcementsListTheResidentsAnnouncements() {
        BlankActivity screen = AppHost.openScreen(mHome, PropertyAnnouncementFragment.class, null);
        RecyclerView list = screen.findViewById(R.id.container_fragment_bulletin_board_content);
        // The assertion fails if the adapter never receives any items.
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getItemCount() > 0));

        // Each row is compared as a list of its texts, with the title first and the body second.
        List<List<String>> rows = AppHost.rows(list);
        assertEquals(2, rows.size());
        assertEquals("Pool opens for the season", rows.get(0).get(0));
        // the HTML shows as text
        assertEquals("The pool opens on May 29. Bring your resident card.", rows.get(0).get(1));
        assertEquals("Parking lot repaving", rows.get(1).get(0));
        assertTrue(rows.get(1).get(1).startsWith("The north lot is closed for repaving on January 12."));
        // the one announcement with a picture shows it
        assertEquals(View.GONE, AppHost.row(list, 0).findViewById(R.id.pager_view_bullet_board_post_images).getVisibility());
        assertEquals(View.VISIBLE, AppHost.row(list, 1).findViewById(R.id.pager_view_bullet_board_post_images).getVisibility());
        assertEquals("Announcements", screen.getSupportActionBar().getTitle().toString());
        // The request log proves the list came from the service.
        assertTrue(mService.requestTypes().contains("GetPropertyAnnouncements"));
    }

    @Test
    public void eventsListByDayWithTheirTimes() {
        BlankActivity screen = AppHost.openScreen(mHome, PropertyEventsFragment.class, null);
        RecyclerView list = screen.findViewById(R.id.list_fragment_property_events);
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getItemCount() > 0));

        List<List<String>> rows = AppHost.rows(list);
        // Four rows cover three days, because the first day has two events and only its first row
        // carries the day heading.
        assertEquals(4, rows.size());
        // the day heads its first event; a day's events go by their start
        assertEquals(List.of("Friday, Jan 15, 2027", "9:00AM - 10:00AM", "Yoga on the lawn"), rows.get(0));
        assertEquals(List.of("6:00PM - 8:00PM", "Resident mixer in the clubhouse"), rows.get(1));
        assertEquals(List.of("Friday, Jan 22, 2027", "7:00PM - 10:00PM", "Game night"), rows.get(2));
        // an event without times lasts all day
        assertEquals(List.of("Saturday, Jan 30, 2027", "All day", "Community yard sale"), rows.get(3));
        assertEquals("Events", screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void rsvpSavedShowsWhenTheListIsReadAgain() {
        BlankActivity screen = AppHost.openScreen(mHome, PropertyRSVPsFragment.class, null);
        RecyclerView list = screen.findViewById(R.id.list_fragment_rsvps);
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getItemCount() > 0));
        // The third text puts the date and time and the place on two lines, joined by a newline.
        assertEquals(List.of("Jan 15, 2027", "Resident mixer", "Jan 15, 6:00PM\nClubhouse"), AppHost.rows(list).get(0));

        // open the invitation: it asks how many will come, one to start with, up to the event's four
        View rsvp = openInvitation(screen, list, 0);
        assertEquals("Let us know how many will attend.", text(rsvp, R.id.lbl_fragment_property_rsvp_subtitle));
        assertTrue(AppHost.texts(rsvp).containsAll(List.of("Resident mixer", "Clubhouse",
                "Meet your neighbors over snacks and drinks.", "Friday Jan 15, 6:00PM")));
        IconActionDropDown guests = rsvp.findViewById(R.id.dd_fragment_property_rsvp_num_of_guests);
        assertEquals("1", guests.getText());
        assertEquals(List.of("1", "2", "3", "4"), guests.getOptions());

        // three will come
        chooseOption(guests, 2);
        assertEquals("3", guests.getText());
        // Saving sends the RSVP; the confirmation dialog must be dismissed before the list screen
        // comes back.
        rsvp.findViewById(R.id.btn_fragment_smart_home_lock_guest_save).performClick();
        assertTrue(AppHost.runUntil(() -> "Thank you. The office has your RSVP.".equals(dialogMessage())));
        ((AlertDialog) AppHost.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // back on the list, read again: the invitation is answered, for three
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof PropertyRSVPsFragment
                && mService.requestTypes().stream().filter("GetRSVPEvents"::equals).count() == 2
                && list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() > 0));
        View answered = openInvitation(screen, list, 0);
        assertEquals("Your RSVP has been received.", text(answered, R.id.lbl_fragment_property_rsvp_subtitle));
        IconActionDropDown answeredGuests = answered.findViewById(R.id.dd_fragment_property_rsvp_num_of_guests);
        assertEquals("3", answeredGuests.getText());
        // An answered invitation cannot be changed: the guest drop-down is disabled and the save
        // button is hidden.
        assertFalse(answeredGuests.isEnabled());
        assertEquals(View.GONE, answered.findViewById(R.id.btn_fragment_smart_home_lock_guest_save).getVisibility());
    }

    // endregion

    // region Rules and error paths

    @Test
    public void dateStripMarksEventDaysAndPicksADaysEvents() {
        BlankActivity screen = AppHost.openScreen(mHome, PropertyEventsFragment.class, null);
        RecyclerView list = screen.findViewById(R.id.list_fragment_property_events);
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getItemCount() > 0));
        ScrollingDateView dates = screen.findViewById(R.id.sdv_fragment_property_events);
        TextView message = screen.findViewById(R.id.lbl_fragment_property_events_message);

        // the days with events are marked, the others are not
        assertEquals(View.VISIBLE, day(dates, 2027, Calendar.JANUARY, 22).findViewById(R.id.img_view_weekly_calendar_view).getVisibility());
        assertEquals(View.INVISIBLE, day(dates, 2027, Calendar.JANUARY, 23).findViewById(R.id.img_view_weekly_calendar_view).getVisibility());

        // a day shows its events only
        day(dates, 2027, Calendar.JANUARY, 22).performClick();
        // The wait is not asserted here; the assertion on the rows that follows checks the
        // outcome.
        AppHost.runUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(List.of(List.of("Friday, Jan 22, 2027", "7:00PM - 10:00PM", "Game night")), AppHost.rows(list));
        assertEquals(View.GONE, message.getVisibility());

        // a day without events says so
        day(dates, 2027, Calendar.JANUARY, 23).performClick();
        AppHost.runUntil(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("There are no events on this day.", message.getText().toString());

        // the same day again shows every day's events
        day(dates, 2027, Calendar.JANUARY, 23).performClick();
        // Four is the full list seen before any day was picked, so the second tap on the same day
        // cleared the filter.
        AppHost.runUntil(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(View.GONE, message.getVisibility());
    }

    @Test
    public void withdrawnInvitationShowsTheServiceErrorAndStaysOpen() {
        BlankActivity screen = AppHost.openScreen(mHome, PropertyRSVPsFragment.class, null);
        RecyclerView list = screen.findViewById(R.id.list_fragment_rsvps);
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getItemCount() > 0));
        View rsvp = openInvitation(screen, list, 0);

        // the office withdraws the invitation while the resident has it open
        Element invitations = ResidentWebService.child(resident(), "RSVPEvents");
        invitations.removeChild(ResidentWebService.elements(invitations, "Event").get(0));
        rsvp.findViewById(R.id.btn_fragment_smart_home_lock_guest_save).performClick();

        assertTrue(AppHost.runUntil(() -> "This invitation is no longer available.".equals(dialogMessage())));
        // After the error the RSVP screen stays shown and its save button stays visible, so the
        // resident can try again.
        assertTrue(AppHost.shownFragment(screen) instanceof PropertyRSVPFragment);
        assertEquals(View.VISIBLE, rsvp.findViewById(R.id.btn_fragment_smart_home_lock_guest_save).getVisibility());
    }

    @Test
    public void emptyListsSaySo() {
        Element resident = resident();
        // Announcements and RSVP events sit under the resident record, while property events sit
        // at the top of the service data, so each is removed from where it lives.
        resident.removeChild(ResidentWebService.child(resident, "Announcements"));
        resident.removeChild(ResidentWebService.child(resident, "RSVPEvents"));
        mService.data().removeChild(ResidentWebService.child(mService.data(), "PropertyEvents"));

        BlankActivity announcements = AppHost.openScreen(mHome, PropertyAnnouncementFragment.class, null);
        TextView announcementsMessage = announcements.findViewById(R.id.lbl_fragment_bulletin_board_view_messages);
        assertTrue(AppHost.runUntil(() -> announcementsMessage.getVisibility() == View.VISIBLE));
        assertEquals("There are no announcements.", announcementsMessage.getText().toString());

        BlankActivity events = AppHost.openScreen(mHome, PropertyEventsFragment.class, null);
        TextView eventsMessage = events.findViewById(R.id.lbl_fragment_property_events_message);
        assertTrue(AppHost.runUntil(() -> eventsMessage.getVisibility() == View.VISIBLE));
        assertEquals("There are no events.", eventsMessage.getText().toString());

        BlankActivity rsvps = AppHost.openScreen(mHome, PropertyRSVPsFragment.class, null);
        TextView rsvpsEmpty = rsvps.findViewById(R.id.lbl_fragment_rsvps_empty);
        assertTrue(AppHost.runUntil(() -> rsvpsEmpty.getVisibility() == View.VISIBLE));
        assertEquals("You have no invitations to answer.", rsvpsEmpty.getText().toString());
        // An empty RSVP list hides the list view itself, instead of leaving a blank list on
        // screen.
        assertEquals(View.GONE, rsvps.findViewById(R.id.list_fragment_rsvps).getVisibility());
    }

    @Test
    public void listsSayWhenTheServiceCannotBeReached() {
        // Stopping the service before any screen opens makes every request fail to connect.
        mService.stop();
        String general = mHome.getString(R.string.err_msg_general);

        BlankActivity rsvps = AppHost.openScreen(mHome, PropertyRSVPsFragment.class, null);
        TextView rsvpsError = rsvps.findViewById(R.id.lbl_fragment_rsvps_error);
        assertTrue(AppHost.runUntil(() -> rsvpsError.getVisibility() == View.VISIBLE));
        // The RSVP screen shows the general error string and hides its progress bar, while the
        // events screen below shows the connection error string.
        assertEquals(general, rsvpsError.getText().toString());
        assertEquals(View.GONE, rsvps.findViewById(R.id.progressbar_fragment_rsvps).getVisibility());

        BlankActivity events = AppHost.openScreen(mHome, PropertyEventsFragment.class, null);
        TextView eventsMessage = events.findViewById(R.id.lbl_fragment_property_events_message);
        assertTrue(AppHost.runUntil(() -> eventsMessage.getVisibility() == View.VISIBLE));
        assertEquals(mHome.getString(R.string.system_connection_error), eventsMessage.getText().toString());
        assertEquals(0, ((RecyclerView) events.findViewById(R.id.list_fragment_property_events)).getAdapter().getItemCount());
    }

    // endregion

    // region Helpers

    /** The Resident record of the sample resident in the stand-in's data */
    private Element resident() {
        // The account is found by its Username attribute, then the resident inside it by its
        // UserXRefID.
        Element account = ResidentWebService.find(mService.data(), "Account", "Username", "jane.resident@example.com");
        return ResidentWebService.find(account, "Resident", "UserXRefID", "XREF-5001-7001");
    }

    private static String text(final View view, final int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps an invitation of the RSVP list and returns the RSVP screen's view */
    private static View openInvitation(final BlankActivity screen, final RecyclerView list, final int position) {
        AppHost.row(list, position).performClick();
        // The wait also requires the fragment's view, because getView returns null until the
        // fragment has created its view.
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof PropertyRSVPFragment
                && AppHost.shownFragment(screen).getView() != null));
        Fragment rsvp = AppHost.shownFragment(screen);
        return rsvp.getView();
    }

    /** Opens a drop-down's options and taps one */
    private static void chooseOption(final IconActionDropDown dropDown, final int position) {
        dropDown.performClick();
        Dialog options = AppHost.shownDialog();
        assertNotNull(options);
        AppHost.row(options.findViewById(R.id.recycler_dialog_drop_down_options), position).performClick();
        // Moving the main looper on by 300 ms lets the options dialog close and the drop-down
        // update before they are checked.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(options.isShowing());
    }

    /** The message of the dialog shown, if any */
    private static String dialogMessage() {
        Dialog dialog = AppHost.shownDialog();
        // The result is null when no dialog is shown or the dialog has no standard message view,
        // so callers compare with "expected".equals(...), which accepts null.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** A day of the date strip, scrolled into view */
    private static View day(final ScrollingDateView dates, final int year, final int month, final int dayOfMonth) {
        Calendar date = Calendar.getInstance();
        // The month is a zero-based Calendar constant, such as Calendar.JANUARY.
        date.set(year, month, dayOfMonth);
        int position = dates.getPositionForDate(date);
        assertTrue("the strip has the day", position >= 0);
        // A negative position would mean the strip has no such day; otherwise the row at that
        // position in the strip's container is the day's view.
        return AppHost.row(dates.findViewById(R.id.container_view_weekly_calendar), position);
    }

    // endregion
}
