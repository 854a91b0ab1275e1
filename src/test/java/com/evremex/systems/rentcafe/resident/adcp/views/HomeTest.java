/*
 * Drives the resident app's home screen, and the screens its menu and tiles open, under
 * Robolectric against a ResidentWebService that AppHost starts before each test and stops after
 * it. Before each test, setUp signs a resident in through signIn, which waits until the home
 * screen's loads have reached the service. The tests then tap menu entries, tiles, rows and dialog
 * options with the helpers at the end, and check two things: what the screens show, and what the
 * service recorded in its list of request types and in the XML its data() returns. Several tests
 * first edit that XML to set up a case, such as an unrated work order or a pop-up announcement,
 * and then sign in again so the app reads it. Screens started for a result hand their result back
 * through receiveResult, called by the test.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.evremex.systems.rentcafe.resident.adcp.classes.Request;
import com.evremex.systems.rentcafe.resident.adcp.classes.RequestRecording;
import com.evremex.systems.rentcafe.resident.adcp.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconActionDropDown;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconTextView;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.views.redesign.CustomNavigationView;
import com.evremex.systems.rentcafe.resident.adcp.views.redesign.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import stubs.host.AppHost;
import stubs.webservice.ResidentWebService;

/**
 * The home screen and its menu (job 8), requests (jobs 22-24), the announcement pop-up (job 31), the bulletin board
 * (job 32) and inspections (job 35), from the sign-in of the sample resident, through the screens the home screen's
 * menu and tiles open, with the stand-in web service answering.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** A 4x4 PNG and a short WAV, as the album and the recorder give them */
    private static final byte[] PHOTO = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGM4YWMDRwzEcQAREhQBbrqBkwAAAABJRU5ErkJggg==", 0);
    /**
     * Both arrays are decoded once, when the class loads, with flags 0 (Base64.DEFAULT). pickPhoto
     * serves PHOTO as the content behind the album's answer, and recording() re-encodes VOICE into
     * the RequestRecording the recorder would hand over.
     */
    private static final byte[] VOICE = android.util.Base64.decode(
            "UklGRiwAAABXQVZFZm10IBAAAAABAAEAQB8AAEAfAAABAAgAZGF0YQgAAACAgICAgICAgA==", 0);

    /**
     * A fresh service for each test, so any edits a test makes to its XML through data() never
     * leak into the next test. It also counts calls: requestTypes() lists every request type the
     * app sent, in order, and count() and the assertions read that list.
     */
    private ResidentWebService mService;
    /**
     * The signed-in home screen that clickMenuEntry, clickTile, menuEntries() and
     * bulletinBoardReceivers read. Tests that sign in a different resident or switch profile
     * reassign it, so every later helper call acts on that newer screen.
     */
    private HomeActivity mHome;

    @Before
    public void setUp() throws Exception {
        // The service must be running before signIn, because sign-in and the home screen's first
        // loads are calls to it.
        mService = AppHost.startWebService();
        // signIn returns only after the menu, balance, contacts and bulletin board have loaded, so
        // every test starts from a fully drawn home screen.
        mHome = signIn("jane.resident@example.com");
    }

    @After
    public void tearDown() {
        // Stopping the service per test pairs with the fresh start in setUp; a handler held by
        // holdAnswers is released in that test's own finally block before this runs.
        mService.stop();
    }

    // region Jobs

    @Test
    public void homeShowsTheResidentAndEachMenuEntryOpensItsScreen() {
        // the name card: the resident, her home and the balance GetAccountInfo gave
        List<String> texts = AppHost.texts(mHome);
        // containsAll ignores order and extra texts, so the check holds however the name card lays
        // out its labels. The message argument prints every text found when the check fails.
        assertTrue(texts.toString(), texts.containsAll(List.of("Jane Resident", "Maple Court Apartments, 204", "JR",
                "$1,587.40", "Make a Payment", "AutoPay")));
        // the tiles of the property's menu set, then contact us; the bulletin board's newest posts
        assertEquals(List.of("Make a Payment", "New Request", "Announcements", "Events", "Bulletin Board", "Contact Us"),
                AppHost.texts(mHome.findViewById(R.id.grid_fragment_re_home_tile_grid)));
        // The newest bulletin board post appears among the home screen's texts; this relies on
        // GetBulletinBoard, which signIn waited for.
        assertTrue(texts.contains("Does anyone know a good dog walker nearby?"));

        // every entry of the menu opens its screen, as the property's menu set names them
        Map<String, String> expected = new LinkedHashMap<>();
        // Each expected value uses the same string format that screenOf builds from an intent: an
        // activity class name, then a fragment name for BlankActivity, or a type number plus an
        // optional fragment for CommonActivity. blank() and common() build the BlankActivity and
        // CommonActivity forms.
        expected.put("Make a Payment", PaymentMakeOneTimeActivity.class.getName());
        expected.put("AutoPay", blank(PaymentAutopayStartFragment.class));
        expected.put("Account Balance", blank(PaymentBalanceFragment.class));
        expected.put("Recent Activity", blank(PaymentRecentActivityFragment.class));
        expected.put("Payment Accounts", blank(PaymentAccountsFragment.class));
        // New Request and Request History share CommonActivity type 0. Only the new-request entry
        // names a fragment to go straight to, so common(0, null) expects an intent with no
        // BUNDLE_STRAIGHT_TO_FRAGMENT key at all.
        expected.put("New Request", common(0, RequestNewFragment.class));
        expected.put("Request History", common(0, null));
        expected.put("Announcements", blank(PropertyAnnouncementFragment.class));
        expected.put("Events", blank(PropertyEventsFragment.class));
        // Bulletin Board opens CommonActivity type 2 with no straight-to fragment, so the screen
        // starts on its own pages.
        expected.put("Bulletin Board", common(2, null));
        expected.put("RSVP", blank(PropertyRSVPsFragment.class));
        expected.put("Notifications", blank(PropertyNotificationsFragment.class));
        expected.put("Authorized Guests", blank(ConciergeAuthorizedGuestsFragment.class));
        expected.put("Away Notices", blank(ConciergeAwayNoticesFragment.class));
        expected.put("Packages", blank(ConciergePackagesFragment.class));
        expected.put("Keys", blank(ConciergeKeysFragment.class));
        expected.put("Preferences", blank(ConciergePreferenceFragment.class));
        expected.put("Reservations", blank(ConciergeReservationsFragment.class));
        expected.put("Reserve an Amenity", blank(ConciergeReservationStepOneFragment.class));
        expected.put("Smart Home", blank(SmartHomeFragment.class));
        // Office requests use CommonActivity type 3, just as maintenance requests use type 0. The
        // form fragment is the same RequestNewFragment class.
        expected.put("New Office Request", common(3, RequestNewFragment.class));
        expected.put("Office Requests", common(3, null));
        expected.put("Profile", blank(ProfileFragment.class));
        expected.put("Push Notifications", blank(PushNotificationSettingsFragment.class));
        expected.put("Concierge Preferences", blank(ConciergePreferenceFragment.class));
        expected.put("Terms and Conditions", InformationActivity.class.getName());
        // Both custom pages open the same CustomPageFragment; their titles come from the
        // GetCustomPages load that signIn waits for.
        expected.put("Pool Rules", blank(CustomPageFragment.class));
        expected.put("Amenity Pass", blank(CustomPageFragment.class));
        // The screens actually opened are collected first and compared as a whole map afterwards,
        // so one failure reports every entry whose screen differs, not just the first.
        Map<String, String> opened = new LinkedHashMap<>();
        for (String entry : expected.keySet()) {
            // clickMenuEntry returns the intent started for a result, so the screen is read from
            // that intent and never launched here.
            Intent intent = clickMenuEntry(entry);
            // A LinkedHashMap keeps the menu's order, which makes the failure message easy to
            // read. The equality check at the end ignores order.
            opened.put(entry, screenOf(intent));
            // Every entry must also carry the signed-in profile under
            // "bundle_key_selected_profile". The entry title is the failure message, and the value
            // is compared with equals against Common.getResidentProfile.
            assertEquals(entry, Common.getResidentProfile(mHome), intent.getSerializableExtra("bundle_key_selected_profile"));
        }
        // Map.equals matches keys and values regardless of order. A menu entry that opens a
        // different screen, or one left out of opened, fails here.
        assertEquals(expected, opened);

        // a tile opens its screen the same way, and the screen shows
        clickTile("Announcements");
        // AppHost.follow returns the activity the home screen went on to start, which is then
        // checked as a live screen rather than as an intent.
        Activity announcements = AppHost.follow(mHome);
        assertTrue(announcements instanceof BlankActivity);
        // runUntil keeps advancing the app until the announcement list has loaded from the
        // service. Its boolean is asserted, so if it never loads the test fails instead of
        // hanging.
        assertTrue(AppHost.runUntil(() -> AppHost.texts(announcements).contains("Parking lot repaving")));
    }


    /**
     * Exercises the full new-request path: validation, a photo, a voice note, the submit, the
     * result sent back to home, and the saved work order's attachments as stored in the service's
     * XML.
     */
    @Test
    public void newRequestWithAPhotoAndAVoiceNoteShowsInTheRequestListAndTheAppAsksForARating() throws Exception {
        // The same intent is reused later as the requestCode key when the result is handed back to
        // the home screen.
        Intent newRequest = clickMenuEntry("New Request");
        // Starting CommonActivity from the menu's intent opens RequestNewFragment in its content
        // container, as the menu test expects.
        CommonActivity screen = AppHost.start(CommonActivity.class, newRequest);
        // The form is the fragment's view inside the common content container; every field id
        // below is looked up under it.
        View form = screen.findViewById(R.id.container_activity_common_content);
        IconActionDropDown category = form.findViewById(R.id.dd_fragment_maintenance_request_category);
        // Plumbing appears in the category options only once the GetWOLookUpList answer has
        // arrived, so this waits for the form's lists.
        assertTrue(AppHost.runUntil(() -> category.getOptions().contains("Plumbing")));

        // without a description the form says what is missing and sends nothing
        choose(category, "Appliances");
        choose(form.findViewById(R.id.dd_fragment_request_new_ok_to_enter), "Yes");
        form.findViewById(R.id.btn_fragment_maintenance_request_submit).performClick();
        assertTrue(dialogText(), dialogText().contains(screen.getString(R.string.wo_description_required)));
        // The validation dialog is dismissed so that later dialogText() calls read the next dialog
        // and not this one.
        AppHost.shownDialog().dismiss();
        // No CreateWorkOrder call proves the form refused locally before contacting the service.
        assertFalse(mService.requestTypes().contains("CreateWorkOrder"));

        AppHost.type(form, R.id.txt_fragment_maintenance_request_problem_description, "The dryer stops after five minutes.");
        AppHost.type(form, R.id.txt_fragment_request_access_notes, "The key is at the front desk.");

        // a photo from the album
        form.findViewById(R.id.btn_fragment_maintenance_request_submit_add_photos).performClick();
        // Choosing the album option makes the screen start a chooser intent for a result, which
        // pickPhoto then answers.
        chooseInDialog(screen.getString(R.string.album));
        pickPhoto(screen);
        View photos = form.findViewById(R.id.container_fragment_maintenance_request_photos);
        // The photos container gains one child view for the one photo returned; runUntil waits
        // while the image is read from the registered stream.
        assertTrue(AppHost.runUntil(() -> ((ViewGroup) photos).getChildCount() == 1));

        // a voice note: the recorder records for three seconds and hands the screen what it recorded
        form.findViewById(R.id.btn_fragment_maintenance_request_submit_add_voice).performClick();
        // The recorder lives inside a dialog, so its RequestRecorderView is found by searching the
        // dialog window's view tree.
        Dialog recorderDialog = AppHost.shownDialog();
        RequestRecorderView recorder = AppHost.find(recorderDialog.getWindow().getDecorView(), RequestRecorderView.class);
        recorder.findViewById(R.id.btn_list_item_request_recorder_record).performClick();
        // Advancing the main looper's clock by three seconds lets anything the recorder posted
        // with a delay, such as its timer, run as if that much time had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        recorder.findViewById(R.id.btn_list_item_request_recorder_stop).performClick();
        ((RequestNewFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container_activity_common_content))
                .onRecorderSavedRecording(recording(VOICE));
        // The dialog's positive button accepts the recording and closes the recorder.
        recorderDialog.findViewById(R.id.btn_dialog_record_container_positive).performClick();

        form.findViewById(R.id.btn_fragment_maintenance_request_submit).performClick();
        // The saved message appears only after the CreateWorkOrder call and its attachment uploads
        // finish, so runUntil waits for it.
        assertTrue(AppHost.runUntil(() -> dialogText().contains(screen.getString(R.string.wo_saved))));
        ((AlertDialog) AppHost.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the OK click lets the screen run its finish, so isFinishing and the result
        // code can be read.
        idle();
        assertTrue(screen.isFinishing());
        // RESULT_OK is what the home screen reacts to next, by asking for feedback.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // back on the home screen, the app asks whether she enjoys it
        shadowOf(mHome).receiveResult(newRequest, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The feedback dialog appears only for an OK result from the new-request screen; its title
        // string identifies it.
        assertTrue(dialogText(), dialogText().contains(mHome.getString(R.string.feedback_title)));

        // the request history lists it first among the open requests; the service keeps its photo and voice note
        CommonActivity history = AppHost.start(CommonActivity.class, clickMenuEntry("Request History"));
        ListView open = history.findViewById(R.id.list_fragment_request_list);
        // The open-requests page has the request that already existed plus the new one, so the
        // count must reach exactly 2.
        assertTrue(AppHost.runUntil(() -> open.getAdapter() != null && open.getAdapter().getCount() == 2));
        // The new request must be first, at position 0, ahead of the older open request.
        Request created = (Request) open.getAdapter().getItem(0);
        assertEquals("Appliances", created.getCategory());
        assertEquals("Call Received", created.getStatus());
        assertEquals("The dryer stops after five minutes.", created.getFullDescription());
        assertEquals("The key is at the front desk.", created.getAccessNotes());
        assertTrue(created.isOkToEnter());
        // The request's code is the WOId the service assigned, and workOrder() finds that element
        // in the service's XML.
        Element order = workOrder(created.getCode());
        // Exactly one Image and one Recording element confirm that the photo and the voice note
        // were each uploaded once.
        assertEquals(1, order.getElementsByTagName("Image").getLength());
        assertEquals(1, order.getElementsByTagName("Recording").getLength());
    }

    @Test
    public void completedRequestIsViewedRatedAndSigned() {
        // Setting TenantRating to "0" in the service's data makes work order 10231 count as
        // unrated, so the rate button shows.
        text(workOrder("10231"), "TenantRating", "0");
        CommonActivity history = AppHost.start(CommonActivity.class, clickMenuEntry("Request History"));
        ViewPager pages = history.findViewById(R.id.container_activity_common);
        // Page 1 of the history pager lists all requests, including completed ones; page 0 shows
        // open ones only.
        pages.setCurrentItem(1);
        // listOfPage(history, 1) returns the page fragment that has arguments; see listOfPage for
        // how a page number selects it.
        ListView all = listOfPage(history, 1);
        assertTrue(AppHost.runUntil(() -> all.getAdapter() != null && all.getAdapter().getCount() == 2));
        // Row 0 is the other, scheduled request, so the completed 10231 must be at index 1. The
        // row texts are category, location, number-and-date, and status, in order.
        assertEquals(List.of("Heating and Cooling", "Bedroom", "#10232, Dec 8, 2026", "Scheduled"), rowTexts(all, 0));

        // the completed one: its details, and the resident may rate and sign it
        View view = openRequest(history, all, "10231");
        List<String> texts = AppHost.texts(view);
        assertTrue(texts.toString(), texts.containsAll(List.of("Request #10231", "Work Completed", "Plumbing", "Leak",
                "The kitchen faucet drips all night.", "Call before coming in.")));
        // A completed, unrated, unsigned request shows both the rate button and the sign button.
        assertEquals(View.VISIBLE, view.findViewById(R.id.btn_fragment_request_rate_us).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.btn_fragment_request_sign).getVisibility());

        // four stars
        view.findViewById(R.id.btn_fragment_request_rate_us).performClick();
        // The rating dialog is answered with four stars; the rating is the star's position plus
        // one, as rateInShownDialog shows.
        rateInShownDialog(4);
        // The rating is stored only once the service has processed the call, so the XML is polled
        // until TenantRating reads "4".
        assertTrue(AppHost.runUntil(() -> "4".equals(text(workOrder("10231"), "TenantRating"))));

        // signed with the first script signature of her name
        view.findViewById(R.id.btn_fragment_request_sign).performClick();
        // The sign button replaces the request's detail with the signing screen in the same
        // content container, which is read again below.
        idle();
        View sign = history.findViewById(R.id.container_activity_common_content);
        // The switch label moves the signing screen from drawing to typed script signatures, so
        // the script labels appear.
        sign.findViewById(R.id.lbl_fragment_inspection_sign_switch).performClick();
        TextView script = sign.findViewById(R.id.lbl_fragment_inspection_sign_script_1);
        // The first script label is rendered from the resident's name, and that name becomes the
        // signer.
        assertEquals("Jane Resident", script.getText().toString());
        script.performClick();
        // the signature is the chosen label as drawn on the screen
        idle();
        sign.findViewById(R.id.btn_fragment_inspection_sign_submit).performClick();
        // Submit asks for confirmation first; the signature is sent only after the positive
        // button.
        assertTrue(AppHost.runUntil(() -> dialogText().contains(history.getString(R.string.wo_sign_confirm_title))));
        ((AlertDialog) AppHost.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // SignerName in the work order's XML shows that the service recorded the signature under
        // her name.
        assertEquals("Jane Resident", text(workOrder("10231"), "SignerName"));
        // The first back press leaves the signing screen and the second leaves the request's
        // detail, returning to the list of all requests.
        history.onBackPressed();
        history.onBackPressed();
        idle();

        // read again, the request shows its rating and who signed it, and offers neither any more
        assertTrue(AppHost.runUntil(() -> all.getAdapter().getCount() == 2
                && ((Request) all.getAdapter().getItem(1)).getTenantRating() == 4));
        View signed = openRequest(history, all, "10231");
        // The rating and signer fields are FormEditText controls, read through getValue rather
        // than their plain text.
        assertEquals("4", ((FormEditText) signed.findViewById(R.id.txt_fragment_request_rating)).getValue());
        assertEquals("Jane Resident", ((FormEditText) signed.findViewById(R.id.txt_fragment_request_sign_by)).getValue());
        // With a rating and a signer both present, neither button is offered again.
        assertEquals(View.GONE, signed.findViewById(R.id.btn_fragment_request_rate_us).getVisibility());
        assertEquals(View.GONE, signed.findViewById(R.id.btn_fragment_request_sign).getVisibility());
    }

    /**
     * Covers the rating dialog's submit when no star is selected: the resident is thanked, but no
     * rating is stored.
     */
    @Test
    public void ratingSubmittedWithoutAStarLeavesTheRequestUnrated() {
        // Reset to unrated so the rate button is offered.
        text(workOrder("10231"), "TenantRating", "0");
        CommonActivity history = AppHost.start(CommonActivity.class, clickMenuEntry("Request History"));
        ((ViewPager) history.findViewById(R.id.container_activity_common)).setCurrentItem(1);
        ListView all = listOfPage(history, 1);
        assertTrue(AppHost.runUntil(() -> all.getAdapter() != null && all.getAdapter().getCount() == 2));
        openRequest(history, all, "10231").findViewById(R.id.btn_fragment_request_rate_us).performClick();

        // Submit with no star chosen: the dialog closes and thanks her, and the work order stays unrated
        ((android.app.AlertDialog) AppHost.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The thank-you toast is the only sign the dialog handled the submit; ShadowToast reads
        // the most recent toast's text.
        assertTrue(AppHost.runUntil(() -> history.getString(R.string.feedback_thank_you).equals(ShadowToast.getTextOfLatestToast())));
        // Waiting for every outstanding call to finish means no late rating call can still be on
        // its way when the data is checked.
        assertTrue(AppHost.runUntilCallsDone());
        // The work order stays at "0", so a submit with no star changed nothing on the service.
        assertEquals("0", text(workOrder("10231"), "TenantRating"));
    }

    /**
     * Walks through the pop-up after sign-in: pages for an unrated work order and a pop-up
     * announcement, hiding the announcement, rating the work order, and then no pop-up at all.
     */
    @Test
    public void announcementPopsUpAfterSignInUntilTheResidentHidesIt() {
        // the office makes the pool announcement a pop-up, and her completed request is not rated yet: the next
        // sign-in opens the pop-ups over the home screen
        announcement("301").setAttribute("PopUp", "true");
        text(workOrder("10231"), "TenantRating", "0");
        // A new sign-in re-reads the service's data; the activity it starts next is the pop-up
        // screen.
        Activity popUp = AppHost.follow(signIn("jane.resident@example.com"));
        assertTrue(popUp instanceof BlankActivity);
        // The pop-up is a BlankActivity whose shown fragment is PropertyAnnouncementPopupFragment.
        assertTrue(AppHost.shownFragment((BlankActivity) popUp) instanceof PropertyAnnouncementPopupFragment);
        ViewPager pages = popUp.findViewById(R.id.viewpager_fragment_property_announcement_popup_pager);
        // The pager reaches two pages only after both the inspection lookup and the
        // work-order-for-rating lookup have answered, so both request types are awaited together.
        assertTrue(AppHost.runUntil(() -> pages.getAdapter().getCount() == 2
                && mService.requestTypes().containsAll(List.of("GetInspectionFormInfo", "GetWorkOrderForRating"))));
        // her unrated work order comes first, then the announcement
        assertTrue(AppHost.texts(popUp).containsAll(List.of("Rate Your Service", "RATE US")));
        View next = popUp.findViewById(R.id.icon_fragment_property_announcement_popup_next);
        next.performClick();
        idle();
        // The next icon moves the pager from page 0 to page 1, the announcement.
        assertEquals(1, pages.getCurrentItem());
        assertTrue(AppHost.texts(popUp).containsAll(List.of("Pool opens for the season",
                "The pool opens on May 29. Bring your resident card.")));
        CheckBox dontShow = popUp.findViewById(R.id.chk_fragment_property_announcement_popup_dashboard_show);
        // The "don't show again" checkbox starts checked; leaving it checked is what hides the
        // announcement in the steps below.
        assertTrue(dontShow.isChecked());

        // read to the end: the pop-up closes and the service hides the announcement from the pop-ups
        next.performClick();
        assertTrue(popUp.isFinishing());
        // Closing with the box checked sends HidePropertyAnnouncement, and the service marks
        // announcement 301 as Hidden.
        assertTrue(AppHost.runUntil(() -> mService.requestTypes().contains("HidePropertyAnnouncement")));
        assertEquals("true", announcement("301").getAttribute("Hidden"));

        // the next sign-in has no pop-up announcement: the pop-up opens for her unrated work order alone
        HomeActivity home = signIn("jane.resident@example.com");
        Activity again = AppHost.follow(home);
        ViewPager left = again.findViewById(R.id.viewpager_fragment_property_announcement_popup_pager);
        // All calls must finish before the page count is read, since the pager fills from their
        // answers.
        assertTrue(AppHost.runUntilCallsDone());
        assertEquals(1, left.getAdapter().getCount());
        assertTrue(AppHost.texts(again).contains("Rate Your Service"));

        // RATE US closes the pop-up, and the home screen asks her to rate the work order: five stars
        again.findViewById(R.id.btn_fragment_property_announcement_popup_learn_more).performClick();
        assertTrue(again.isFinishing());
        // The pop-up was started by this home screen, so its result is delivered back keyed by the
        // pop-up's own intent.
        shadowOf(home).receiveResult(again.getIntent(), shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        // The rating dialog's text is the wo_rating_description string filled with the work
        // order's ProblemDesc read from the XML.
        assertTrue(dialogText(), dialogText().contains(
                home.getString(R.string.wo_rating_description, text(workOrder("10231"), "ProblemDesc"))));
        rateInShownDialog(5);
        // The service's XML is polled until TenantRating reads "5".
        assertTrue(AppHost.runUntil(() -> "5".equals(text(workOrder("10231"), "TenantRating"))));

        // rated, the work order no longer pops up
        HomeActivity last = signIn("jane.resident@example.com");
        assertTrue(AppHost.runUntilCallsDone());
        assertNull(shadowOf(last).getNextStartedActivity());
    }

    /**
     * Reads a bulletin board post and comments on it, then creates a new post with a photo and
     * checks that it leads the list and appears in the service's data.
     */
    @Test
    public void bulletinBoardPostIsReadAndCommentedAndANewPostWithAPhotoIsListed() {
        CommonActivity board = AppHost.start(CommonActivity.class, clickMenuEntry("Bulletin Board"));
        // Passing false picks the bulletin board fragment without arguments, the page of all
        // posts, once its view exists.
        Fragment all = pageFragment(board, PropertyBulletinBoardFragment.class, false);
        RecyclerView posts = all.getView().findViewById(R.id.container_fragment_bulletin_board_content);
        // Three posts are seeded in the service's data, so the list is loaded once the adapter
        // counts three.
        assertTrue(AppHost.runUntil(() -> posts.getAdapter().getItemCount() == 3));
        // Row 1's texts, in order: the author's initials, the author's name, the date, the
        // category, the message and the comment count.
        assertEquals(List.of("SL", "Sam Lee", "Thursday, December 3, 2026", "Lost and Found",
                "Found a set of keys by the mailboxes. Ask at the front desk.", "1"), rows(posts).get(1));

        // the post about the keys shows its comment; the resident adds hers
        row(posts, 1).performClick();
        idle();
        View post = board.getSupportFragmentManager().findFragmentById(R.id.container_activity_common_content).getView();
        // The post shows its one existing comment along with a reply count.
        assertTrue(AppHost.texts(post).containsAll(List.of("1 replies", "Priya Shah", "Thank you, they're mine!")));
        // The bottom bar's action button is pressed on the post screen before the comment is
        // typed.
        board.getBottomMenuBar().getActionButton().performClick();
        ((EditText) post.findViewById(R.id.txt_fragment_bulletin_board_post_new_comment)).setText("Glad they found their way home.");
        post.findViewById(R.id.btn_fragment_bulletin_board_post_new_comment_send).performClick();
        // After sending, the reply count goes from 1 to 2 and her comment shows, once the
        // service's answer is back.
        assertTrue(AppHost.runUntil(() -> AppHost.texts(post).containsAll(List.of("2 replies", "Jane Resident",
                "Glad they found their way home."))));
        board.onBackPressed();
        idle();

        // a new post for sale, with a photo from the album
        board.getBottomMenuBar().getActionButton().performClick();
        idle();
        View form = board.getSupportFragmentManager().findFragmentById(R.id.container_activity_common_content).getView();
        choose(form.findViewById(R.id.dd_fragment_property_bulletin_board_new_post_category), "For Sale");
        AppHost.type(form, R.id.fet_fragment_bulletin_board_new_post_message, "Free moving boxes, come and take them.");
        form.findViewById(R.id.btn_fragment_bulletin_board_new_post_add_image).performClick();
        chooseInDialog(board.getString(R.string.album));
        pickPhoto(board);
        // The "1/10" counter appears after one image is added; the form counts images against its
        // own limit.
        assertTrue(AppHost.runUntil(() -> AppHost.texts(form).contains("1/10")));
        form.findViewById(R.id.btn_fragment_bulletin_board_new_post_submit).performClick();
        // The saved message follows the service's answer to the new post.
        assertTrue(AppHost.runUntil(() -> dialogText().contains(board.getString(R.string.property_bb_saved))));
        ((AlertDialog) AppHost.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // the board, read again, shows it first with its photo
        assertTrue(AppHost.runUntil(() -> posts.getAdapter().getItemCount() == 4));
        List<String> first = rows(posts).get(0);
        // Her new post must be row 0, the newest, holding her name, the category and the message.
        assertTrue(first.toString(), first.containsAll(List.of("Jane Resident", "For Sale", "Free moving boxes, come and take them.")));
        // Only a post that has images shows its image pager, so VISIBLE here means the photo was
        // kept with the post.
        assertEquals(View.VISIBLE, row(posts, 0).findViewById(R.id.pager_view_bullet_board_post_images).getVisibility());
        // The service's XML now holds four Post elements: the three seeded ones plus hers.
        assertEquals(4, mService.data().getElementsByTagName("Post").getLength());
    }

    /**
     * Fills in a move-in inspection area by area, agrees to the terms, signs and submits, and
     * checks that the form then shows as a past, submitted one.
     */
    @Test
    public void moveInInspectionIsFilledSignedAndSubmittedThenShownAsPast() {
        // Jane's roommate, whose move-in form the property set up
        mHome = signIn("sam.ortiz@example.com");
        // AppHost.openScreen opens InspectionHomeFragment in a BlankActivity with no extra
        // arguments.
        BlankActivity screen = AppHost.openScreen(mHome, InspectionHomeFragment.class, null);
        View home = screen.findViewById(R.id.container_activity_blank_content);
        RecyclerView areas = home.findViewById(R.id.list_fragment_inspection_home);
        // Before any answers, each area is listed with its count of completed items, reading 0 of
        // 2.
        assertTrue(AppHost.runUntil(() -> AppHost.texts(home).containsAll(List.of("Move-In Inspection", "1. Kitchen",
                "0 of 2 completed", "2. Bathroom"))));

        // each item of each area passes
        row(areas, 0).performClick();
        idle();
        View detail = screen.getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content).getView();
        // Both areas pass through the same detail fragment in order, and the area's name shown
        // confirms which one is current.
        for (String area : List.of("Kitchen", "Bathroom")) {
            assertTrue(AppHost.texts(detail).toString(), AppHost.texts(detail).contains(area));
            RecyclerView items = detail.findViewById(R.id.list_fragment_inspection_detail);
            // The item count is read from the adapter on every pass, so the loop covers each item
            // in the current area whatever their number.
            for (int position = 0; position < items.getAdapter().getItemCount(); position++) {
                // row() gives each item's view even when the list has not laid it out, so the
                // positive button can be clicked on every item.
                row(items, position).findViewById(R.id.btn_list_item_inspection_detail_positive).performClick();
                idle();
            }
            // The progress line is the inspection_progress string filled with 2 and 2, meaning two
            // of two items answered.
            assertTrue(AppHost.texts(detail).toString(), AppHost.texts(detail).contains(screen.getString(R.string.inspection_progress, 2, 2)));
            // Next leaves Kitchen for Bathroom, and after the last area it ends the walk-through.
            detail.findViewById(R.id.btn_fragment_inspection_detail_next).performClick();
            idle();
        }
        // Back returns to the inspection home, whose list now shows the finished count.
        screen.onBackPressed();
        idle();
        assertTrue(AppHost.texts(home).toString(), AppHost.texts(home).contains("2 of 2 completed"));

        // sign and submit: the terms first, agreed to, then her signature
        home.findViewById(R.id.btn_fragment_inspection_home_submit).performClick();
        idle();
        // The terms fragment is found by its FRAGMENT_NAME tag rather than by container.
        View terms = screen.getSupportFragmentManager().findFragmentByTag(InspectionTermsFragment.FRAGMENT_NAME).getView();
        assertTrue(AppHost.texts(terms).contains("Move-in inspection, unit 204"));
        // Next stays disabled until the agree box is checked.
        assertFalse(terms.findViewById(R.id.btn_fragment_inspection_terms_next).isEnabled());
        ((CheckBox) terms.findViewById(R.id.chk_fragment_inspection_terms_agree)).setChecked(true);
        terms.findViewById(R.id.btn_fragment_inspection_terms_next).performClick();
        idle();
        View sign = screen.getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content).getView();
        sign.findViewById(R.id.lbl_fragment_inspection_sign_switch).performClick();
        // Here the second script label is chosen, not the first as in the work-order test; either
        // label serves as a signature.
        sign.findViewById(R.id.lbl_fragment_inspection_sign_script_2).performClick();
        idle();
        sign.findViewById(R.id.btn_fragment_inspection_sign_submit).performClick();
        // Submit asks for confirmation; the positive button sends the inspection.
        assertTrue(AppHost.runUntil(() -> dialogText().contains(screen.getString(R.string.inspection_confirm_title))));
        ((AlertDialog) AppHost.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
        // Submitting sends the form with SubmitInspection and the signature with
        // UploadInspectionAttachment.
        assertTrue(mService.requestTypes().containsAll(List.of("SubmitInspection", "UploadInspectionAttachment")));

        // opened again, the form is a past one: submitted, its answers kept, its signature to review
        BlankActivity again = AppHost.openScreen(mHome, InspectionHomeFragment.class, null);
        View past = again.findViewById(R.id.container_activity_blank_content);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(past).containsAll(List.of("Move-In Inspection",
                again.getString(R.string.inspection_message_move_in_submitted), "2 of 2 completed",
                again.getString(R.string.inspection_review_signature)))));
        // A GetPastInspections call shows the screen read the submitted form back from the
        // service.
        assertTrue(mService.requestTypes().contains("GetPastInspections"));
    }

    // endregion

    // region Rules

    @Test
    public void switchingProfileShowsTheChosenProfilesHomeAndMenu() {
        // a resident with two profiles signs in with the townhome one: the menu offers to switch, Jane's does not
        assertEquals(View.GONE, mHome.findViewById(R.id.img_drawer_nav_header_switch_profile).getVisibility());
        // Signing in with an account that has several profiles leads to a profile selection screen
        // rather than straight to home.
        Activity selection = AppHost.signIn("morgan.rivera@example.com", "Guarantor#2026");
        AppHost.clickRow(selection, R.id.list_fragment_profile_selection, "Cedar Ridge Townhomes, 12B");
        // Choosing a profile row starts the home screen, which follow returns.
        mHome = (HomeActivity) AppHost.follow(selection);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(mHome).contains("Cedar Ridge Townhomes, 12B")));
        View switchProfile = mHome.findViewById(R.id.img_drawer_nav_header_switch_profile);
        assertEquals(View.VISIBLE, switchProfile.getVisibility());

        // switching to the student guarantor's profile asks which resident to act for, then shows that home
        switchProfile.performClick();
        // The switch icon starts profile selection for a result; its request code must match the
        // one the home screen checks.
        ShadowActivity.IntentForResult asked = shadowOf(mHome).getNextStartedActivityForResult();
        assertEquals(HomeActivity.REQUEST_CODE_PROFILE_SELECTION, asked.requestCode);
        // startForResult sets the calling activity before the screen is created, so the profile
        // screen can return its result to home.
        ProfileSelectionActivity profiles = startForResult(ProfileSelectionActivity.class, asked.intent, mHome);
        AppHost.clickRow(profiles, R.id.list_fragment_profile_selection, profiles.getString(R.string.guarantor));
        // Picking the guarantor profile makes the profile screen ask, in turn, which resident the
        // guarantor acts for.
        ShadowActivity.IntentForResult residentAsked = shadowOf(profiles).getNextStartedActivityForResult();
        GuarantorResidentSelectionActivity residents = startForResult(GuarantorResidentSelectionActivity.class,
                residentAsked.intent, profiles);
        AppHost.clickRow(residents, R.id.list_fragment_guarantor_resident_selection, "Jordan Rivera");
        // Results are passed up the chain by hand: from resident selection to the profile screen,
        // and from there to home.
        shadowOf(profiles).receiveResult(residentAsked.intent, shadowOf(residents).getResultCode(),
                shadowOf(residents).getResultIntent());
        // The profile screen finishes with RESULT_OK only after it has received the resident
        // selection.
        assertEquals(Activity.RESULT_OK, shadowOf(profiles).getResultCode());
        shadowOf(mHome).receiveResult(asked.intent, shadowOf(profiles).getResultCode(), shadowOf(profiles).getResultIntent());
        // Home finishes on an OK result and starts a new home for the chosen profile, which follow
        // returns.
        assertTrue(mHome.isFinishing());
        HomeActivity guarantor = (HomeActivity) AppHost.follow(mHome);
        // The new home's stored profile and guarantor resident are read back through Common.
        assertEquals("XREF-5302-7301", Common.getResidentProfile(guarantor).getPmUserExResXRefId());
        assertEquals("Jordan", Common.getGuarantorResident(guarantor).getFirstName());
        // The on-behalf line is the guarantor_on_behalf string filled with the chosen resident's
        // full name.
        assertTrue(AppHost.runUntil(() -> AppHost.texts(guarantor).contains(
                guarantor.getString(R.string.guarantor_on_behalf, "Jordan Rivera"))));
        // a guarantor's menu has no requests, community or concierge
        mHome = guarantor;
        List<String> entries = menuEntries();
        // None of the request, community or concierge entries appear in a guarantor's menu.
        assertFalse(entries.toString(), entries.contains("New Request") || entries.contains("Announcements")
                || entries.contains("Authorized Guests"));
    }

    /**
     * Dialling a contact from Contact Us, and the sign-out confirmation reached from back and from
     * the drawer's sign-out icon.
     */
    @Test
    public void contactUsCallsTheChosenContactAndBackOrTheMenusSignOutIconAsksBeforeSigningOut() {
        // With CALL_PHONE granted, the app can start an ACTION_CALL intent rather than a dial
        // intent.
        shadowOf(mHome.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        // The contact options come from the GetResidentContacts load, which sets the profile's
        // contact task as completed.
        assertTrue(AppHost.runUntil(() -> Common.getResidentProfile(mHome).isResidentContactTaskCompleted()));
        clickTile("Contact Us");
        chooseInDialog(mHome.getString(R.string.contact_us_email_us));
        // The started intent's action and tel: data are checked directly; no phone app runs.
        Intent call = shadowOf(mHome).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:(555) 010-2001", call.getDataString());

        // back on the home screen asks first; cancelling stays
        mHome.onBackPressed();
        AlertDialog ask = (AlertDialog) AppHost.shownDialog();
        assertTrue(dialogText().contains(mHome.getString(R.string.home_sign_out_confirm)));
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(mHome.isFinishing());
        // the menu's sign-out icon asks the same; yes signs out
        shadowOf(mHome).clickMenuItem(android.R.id.home);
        DrawerLayout drawer = mHome.findViewById(R.id.drawer_activity_home);
        assertTrue(AppHost.drawUntil(mHome, () -> drawer.isDrawerOpen(GravityCompat.START)));
        // The drawer header's sign-out icon shows the same confirmation as back.
        mHome.findViewById(R.id.img_drawer_nav_header_logout).performClick();
        assertTrue(dialogText().contains(mHome.getString(R.string.home_sign_out_confirm)));
        ((AlertDialog) AppHost.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(mHome.isFinishing());
        // After confirming, home finishes and starts the login screen.
        Activity login = AppHost.follow(mHome);
        assertTrue(login instanceof LoginActivity);
        // getString defaults to "", so this passes whether the stored password was cleared or
        // removed entirely.
        assertEquals("", mHome.getSharedPreferences(mHome.getString(R.string.pref_key), 0)
                .getString(mHome.getString(R.string.pref_key_password), ""));
    }

    /**
     * Covers office requests and the new-request action button. An office request asks no location
     * and lists under office requests; the maintenance list's button follows IsWOAllowed; office
     * requests still submit after the maintenance lists have been opened.
     */
    @Test
    public void officeRequestsAndTheRequestButtonFollowWhatThePropertyAllows() {
        // a leasing office request asks no location, and is listed with the office requests
        CommonActivity office = AppHost.start(CommonActivity.class, clickMenuEntry("New Office Request"));
        View form = office.findViewById(R.id.container_activity_common_content);
        IconActionDropDown category = form.findViewById(R.id.dd_fragment_maintenance_request_category);
        // Office categories come from the service. Any non-empty option list shows they have
        // loaded, and the first option is reused as the topic below.
        assertTrue(AppHost.runUntil(() -> !category.getOptions().isEmpty()));
        // Office requests hide the location drop-down.
        assertEquals(View.GONE, form.findViewById(R.id.dd_fragment_maintenance_request_location).getVisibility());
        String topic = category.getOptions().get(0);
        choose(category, topic);
        AppHost.type(form, R.id.txt_fragment_maintenance_request_problem_description, "Please add my partner to the lease.");
        form.findViewById(R.id.btn_fragment_maintenance_request_submit).performClick();
        assertTrue(AppHost.runUntil(() -> dialogText().contains(office.getString(R.string.wo_office_saved))));
        // Office requests go to the service as CreateLeasingOfficeRequest, not CreateWorkOrder.
        assertTrue(mService.requestTypes().contains("CreateLeasingOfficeRequest"));

        CommonActivity requests = AppHost.start(CommonActivity.class, clickMenuEntry("Office Requests"));
        // The office requests list is the page fragment that has arguments, so listOfPage is given
        // page 1.
        ListView list = listOfPage(requests, 1);
        assertTrue(AppHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        // The new office request is listed first, at position 0.
        assertEquals("Please add my partner to the lease.", ((Request) list.getAdapter().getItem(0)).getFullDescription());
        // The office list hides the tab header and shows a single list.
        assertEquals(View.GONE, requests.findViewById(R.id.tabs_activity_common_header).getVisibility());

        // maintenance: the list's new request button shows while the property takes work orders
        CommonActivity maintenance = AppHost.start(CommonActivity.class, clickMenuEntry("Request History"));
        // Page 0 of the maintenance history is the open-requests list, holding one request.
        ListView open = listOfPage(maintenance, 0);
        assertTrue(AppHost.runUntil(() -> open.getAdapter() != null && open.getAdapter().getCount() == 1));
        // The bottom bar's action button shows while the property allows work orders, and opens
        // RequestNewFragment.
        assertEquals(View.VISIBLE, maintenance.getBottomMenuBar().getActionButton().getVisibility());
        maintenance.getBottomMenuBar().getActionButton().performClick();
        idle();
        assertTrue(maintenance.getSupportFragmentManager().findFragmentById(R.id.container_activity_common_content)
                instanceof RequestNewFragment);
        maintenance.onBackPressed();
        idle();

        // IsWOAllowed set to "0" in the service's RequestSettings is read by the next screen
        // opened.
        text(mService.data().getElementsByTagName("RequestSettings").item(0), "IsWOAllowed", "0");
        CommonActivity closed = AppHost.start(CommonActivity.class, clickMenuEntry("Request History"));
        ListView stillListed = listOfPage(closed, 0);
        // Existing requests are still listed; only the button to make a new one goes away.
        assertTrue(AppHost.runUntil(() -> stillListed.getAdapter() != null && stillListed.getAdapter().getCount() == 1));
        assertEquals(View.GONE, closed.getBottomMenuBar().getActionButton().getVisibility());

        // the maintenance lists turned priorities on in their own screens' profiles: an office request asks none
        CommonActivity again = AppHost.start(CommonActivity.class, clickMenuEntry("New Office Request"));
        View againForm = again.findViewById(R.id.container_activity_common_content);
        IconActionDropDown againCategory = againForm.findViewById(R.id.dd_fragment_maintenance_request_category);
        assertTrue(AppHost.runUntil(() -> !againCategory.getOptions().isEmpty()));
        choose(againCategory, topic);
        AppHost.type(againForm, R.id.txt_fragment_maintenance_request_problem_description, "Please add a parking pass.");
        againForm.findViewById(R.id.btn_fragment_maintenance_request_submit).performClick();
        // Both office requests reach the service: the frequency check counts two
        // CreateLeasingOfficeRequest calls.
        assertTrue(dialogText(), AppHost.runUntil(() -> dialogText().contains(again.getString(R.string.wo_office_saved))
                && Collections.frequency(mService.requestTypes(), "CreateLeasingOfficeRequest") == 2));
    }

    /**
     * Checks the inspection rules: signing is refused while items are unreviewed, and a failed
     * item needs a note before Next moves on.
     */
    @Test
    public void inspectionIsSubmittedOnlyWithEveryItemReviewedAndFailedOnesDescribed() {
        mHome = signIn("sam.ortiz@example.com");
        BlankActivity screen = AppHost.openScreen(mHome, InspectionHomeFragment.class, null);
        RecyclerView areas = screen.findViewById(R.id.list_fragment_inspection_home);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(screen).contains("1. Kitchen")));

        // nothing reviewed yet: signing is refused
        screen.findViewById(R.id.btn_fragment_inspection_home_submit).performClick();
        assertTrue(dialogText().contains(screen.getString(R.string.inspection_submit_unreviewed_items_title)));
        AppHost.shownDialog().dismiss();
        // No terms fragment exists under its tag, showing that submit was refused.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(InspectionTermsFragment.FRAGMENT_NAME));

        // a failed item needs its description before the resident moves on to the next area
        row(areas, 0).performClick();
        idle();
        View detail = screen.getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content).getView();
        RecyclerView items = detail.findViewById(R.id.list_fragment_inspection_detail);
        // Item 0 fails and item 1 is marked not applicable, so only item 0 needs a note.
        row(items, 0).findViewById(R.id.btn_list_item_inspection_detail_negative).performClick();
        row(items, 1).findViewById(R.id.btn_list_item_inspection_detail_na).performClick();
        idle();
        detail.findViewById(R.id.btn_fragment_inspection_detail_next).performClick();
        idle();
        // Next refuses while the failed item has no note, and the screen stays on Kitchen.
        assertTrue(dialogText().contains(screen.getString(R.string.missing_required_field)));
        AppHost.shownDialog().dismiss();
        assertTrue(AppHost.texts(detail).contains("Kitchen"));
        // The note is typed into the failed item's own row; row() returns that row's view.
        AppHost.type(row(items, 0), R.id.txt_list_item_inspection_detail_note, "The freezer door does not close.");
        idle();
        detail.findViewById(R.id.btn_fragment_inspection_detail_next).performClick();
        idle();
        // With the note in, Next moves on to Bathroom.
        assertTrue(AppHost.texts(detail).contains("Bathroom"));
        // Moving between areas sends nothing; SubmitInspection is sent only from the signing step.
        assertFalse(mService.requestTypes().contains("SubmitInspection"));
    }

    /**
     * An inspection that is due opens a reminder pop-up after sign-in, its link opens the form,
     * and turning ShowAnnouncement off stops the pop-up.
     */
    @Test
    public void inspectionDueOpensThePopUpAfterSignInWhoseLinkOpensTheForm() {
        // Sam's move-in form is due and no announcement is a pop-up: the pop-up reminds him
        Activity popUp = AppHost.follow(signIn("sam.ortiz@example.com"));
        assertTrue(popUp instanceof BlankActivity);
        assertTrue(AppHost.runUntilCallsDone());
        assertTrue(AppHost.texts(popUp).toString(), AppHost.texts(popUp).containsAll(List.of("Inspection Form",
                "Your inspection form is ready to fill in.", "INSPECTION FORM")));
        // its link opens the form
        popUp.findViewById(R.id.btn_fragment_property_announcement_popup_learn_more).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.texts(popUp).containsAll(List.of("Move-In Inspection", "1. Kitchen"))));

        // once the property no longer asks for it, signing in opens no pop-up
        ((Element) mService.data().getElementsByTagName("Inspections").item(0)).setAttribute("ShowAnnouncement", "false");
        HomeActivity home = signIn("sam.ortiz@example.com");
        // With nothing left to pop up, the home screen starts no activity.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /**
     * If the resident unchecks the "don't show again" box before closing, the announcement is not
     * hidden and pops up again at the next sign-in.
     */
    @Test
    public void popUpAnnouncementTheResidentKeepsComesBack() {
        announcement("301").setAttribute("PopUp", "true");
        text(workOrder("10231"), "TenantRating", "0");
        Activity popUp = AppHost.follow(signIn("jane.resident@example.com"));
        ViewPager pages = popUp.findViewById(R.id.viewpager_fragment_property_announcement_popup_pager);
        assertTrue(AppHost.runUntil(() -> pages.getAdapter().getCount() == 2
                && mService.requestTypes().contains("GetWorkOrderForRating")));
        View next = popUp.findViewById(R.id.icon_fragment_property_announcement_popup_next);
        next.performClick();
        idle();
        ((CheckBox) popUp.findViewById(R.id.chk_fragment_property_announcement_popup_dashboard_show)).setChecked(false);
        next.performClick();
        assertTrue(popUp.isFinishing());
        idle();
        // Hidden stays "false" in the service's data.
        assertEquals("false", announcement("301").getAttribute("Hidden"));
        // The next sign-in opens the pop-up again.
        assertTrue(AppHost.follow(signIn("jane.resident@example.com")) instanceof BlankActivity);
    }

    /**
     * Stopping the bulletin board while its load is held must show no error, must unregister each
     * page's category receiver, and must load again on resume without gaining extra receivers over
     * repeated cycles.
     */
    @Test
    public void bulletinBoardStoppedWhileLoadingShowsNoErrorKeepsNoCategoryReceiverAndLoadsAgainWhenResumed() throws Exception {
        Intent intent = clickMenuEntry("Bulletin Board");
        // Receivers already registered before the board opens, such as any the home screen holds,
        // form the baseline.
        int homeReceivers = bulletinBoardReceivers();
        CountDownLatch answer = new CountDownLatch(1);
        // GetBulletinBoard answers are held until the latch opens, so the load is still in flight
        // when the screen stops. The latch is released in finally, so a failed assertion does not
        // leave the handler waiting.
        AtomicInteger loading = holdAnswers("GetBulletinBoard", answer);
        try {
            ActivityController<CommonActivity> controller =
                    Robolectric.buildActivity(CommonActivity.class, AppHost.parcelled(intent)).setup();
            CommonActivity board = controller.get();
            Fragment all = pageFragment(board, PropertyBulletinBoardFragment.class, false);
            // The arrival counter is read instead of requestTypes(), which also waits while an
            // answer is held.
            assertTrue(AppHost.runUntil(() -> loading.get() > 0));
            // the board's pages (all posts, and hers) each listen for category changes
            int shownReceivers = bulletinBoardReceivers();
            // The shown board's pages have each registered a receiver, so the count is above the
            // baseline.
            assertTrue(shownReceivers > homeReceivers);

            // she leaves the app while the board loads: its pages let go of their category receivers, and the
            // loads cut off show no error and close no screen
            controller.pause().stop();
            answer.countDown();
            assertTrue(AppHost.runUntilCallsDone());
            // dialogWith finds no general error dialog, so the cut-off load stayed silent.
            assertNull(AppHost.dialogWith(board.getString(R.string.err_msg_general)));
            assertFalse(board.isFinishing());
            // Stopping released the pages' receivers, bringing the count back to the baseline.
            assertEquals(homeReceivers, bulletinBoardReceivers());

            // back in the app, the board loads again and shows its posts
            int cutOff = loading.get();
            // restart then resume brings the screen back, and it must ask for the board again.
            controller.restart().resume();
            RecyclerView posts = all.getView().findViewById(R.id.container_fragment_bulletin_board_content);
            // The seeded three posts appear once the new load answers.
            assertTrue(AppHost.runUntil(() -> posts.getAdapter().getItemCount() == 3));
            assertTrue(loading.get() > cutOff);
            assertEquals(shownReceivers, bulletinBoardReceivers());
            // leaving and coming back again and again keeps one receiver a page, not one more each time
            for (int cycle = 0; cycle < 3; cycle++) {
                controller.pause().stop().restart().resume();
            }
            assertTrue(AppHost.runUntilCallsDone());
            assertEquals(shownReceivers, bulletinBoardReceivers());
            assertFalse(board.isFinishing());
        } finally {
            answer.countDown();
        }
    }

    /**
     * Stopping the new-request form while its lookup lists load must show no error, and on resume
     * it must load the lists exactly once more.
     */
    @Test
    public void newRequestFormStoppedWhileItsListsLoadShowsNoErrorAndLoadsThemWhenResumed() throws Exception {
        Intent newRequest = clickMenuEntry("New Request");
        CountDownLatch answer = new CountDownLatch(1);
        // GetWOLookUpList answers are held, so the form's lists are still loading when it stops.
        AtomicInteger lookups = holdAnswers("GetWOLookUpList", answer);
        try {
            ActivityController<CommonActivity> controller =
                    Robolectric.buildActivity(CommonActivity.class, AppHost.parcelled(newRequest)).setup();
            CommonActivity screen = controller.get();
            // The counter confirms that the first lookup has reached the service.
            assertTrue(AppHost.runUntil(() -> lookups.get() > 0));

            // she leaves the app while the form's lists load: the lookups cut off show no error
            controller.pause().stop();
            answer.countDown();
            assertTrue(AppHost.runUntilCallsDone());
            // The cut-off lookup shows no try-again error.
            assertNull(AppHost.dialogWith(screen.getString(R.string.err_msg_general_try_again)));

            // back in the app, the form asks for its lists again and offers the property's categories
            controller.restart().resume();
            View form = screen.findViewById(R.id.container_activity_common_content);
            IconActionDropDown category = form.findViewById(R.id.dd_fragment_maintenance_request_category);
            assertTrue(AppHost.runUntil(() -> category.getOptions().contains("Plumbing")));
            // Exactly two lookups: the one cut off by the stop, and one fresh one after resume.
            assertEquals(2, lookups.get());
            assertNull(AppHost.dialogWith(screen.getString(R.string.err_msg_general_try_again)));
            assertFalse(screen.isFinishing());
        } finally {
            answer.countDown();
        }
    }

    // endregion

    // region Helpers

    private HomeActivity signIn(final String username) {
        // These are the loads the home screen makes at sign-in; each one must happen again for
        // this sign-in, not merely have happened before.
        List<String> loads = List.of("GetMenuSet", "GetCustomPages", "GetAccountInfo", "GetBulletinBoard", "GetResidentContacts");
        // Counts are taken before signing in, because tests sign in several times against one
        // service; comparing with these counts waits for new calls. For example, if GetMenuSet had
        // been sent once before, this sign-in waits until it has been sent twice.
        Map<String, Long> before = new LinkedHashMap<>();
        for (String load : loads) {
            before.put(load, count(load));
        }
        // Each sample resident signs in with the same password; AppHost.signIn returns the screen
        // the login leads to.
        Activity home = AppHost.signIn(username, "Sample#2026");
        // A resident with one profile goes straight to home. Multi-profile sign-in is handled in
        // the switching test instead.
        assertTrue(home instanceof HomeActivity);
        // the home screen's loads: its menu, the balance, the contacts, the bulletin board
        assertTrue(AppHost.runUntil(() -> loads.stream().allMatch(load -> count(load) > before.get(load))
                && AppHost.texts(home).contains("See all") && menuEntries((HomeActivity) home).contains("Request History")));
        // A final idle lets anything posted after the last load run before the test starts
        // tapping.
        idle();
        return (HomeActivity) home;
    }

    /**
     * Builds the same string screenOf makes for a BlankActivity intent: the activity's class name,
     * a space, then the fragment's class name.
     */
    private static String blank(final Class<?> fragment) {
        return BlankActivity.class.getName() + " " + fragment.getName();
    }

    /**
     * Builds the string screenOf makes for a CommonActivity intent. For example, common(2, null)
     * gives the CommonActivity name followed by " 2", and a fragment adds a space and its class
     * name.
     */
    private static String common(final int type, final Class<?> fragment) {
        return CommonActivity.class.getName() + " " + type + (fragment == null ? "" : " " + fragment.getName());
    }

    /** The screen an intent opens: the activity, and the fragment it starts with */
    private static String screenOf(final Intent intent) {
        // Every intent compared here is explicit, so getComponent is expected to name the target
        // activity.
        String screen = intent.getComponent().getClassName();
        // A missing extras bundle is treated as empty, so the type defaults to 0 and the fragment
        // name reads null.
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        if (screen.equals(BlankActivity.class.getName())) {
            // A BlankActivity intent is told apart by the fragment name it starts with.
            screen += " " + extras.getString(BlankActivity.BUNDLE_KEY_START_WITH_FRAGMENT_NAME);
        } else if (screen.equals(CommonActivity.class.getName())) {
            // A missing type reads as 0, the same as an explicit type 0.
            screen += " " + extras.getInt(CommonActivity.BUNDLE_KEY_COMMON_ACTIVITY_TYPE, 0);
            // The straight-to fragment is added only when its key is present, matching common()
            // with a null fragment.
            if (extras.containsKey(CommonActivity.BUNDLE_STRAIGHT_TO_FRAGMENT)) {
                screen += " " + extras.getString(CommonActivity.BUNDLE_STRAIGHT_TO_FRAGMENT);
            }
        }
        return screen;
    }

    /** Taps the menu entry with the title and returns the intent it started for a result */
    private Intent clickMenuEntry(final String title) {
        // AppHost.clickMenuEntry taps the entry in this home screen's menu and returns the intent
        // that was started.
        return AppHost.clickMenuEntry(mHome, title);
    }

    /** Taps the home screen's tile with the title */
    private void clickTile(final String title) {
        // Positions come from the adapter rather than from child views, so a tile the grid has not
        // laid out can still be found through row().
        RecyclerView tiles = mHome.findViewById(R.id.grid_fragment_re_home_tile_grid);
        for (int position = 0; position < tiles.getAdapter().getItemCount(); position++) {
            View tile = row(tiles, position);
            if (AppHost.texts(tile).contains(title)) {
                tile.performClick();
                return;
            }
        }
        // A missing tile fails with its title in the message rather than passing silently.
        throw new AssertionError("no tile " + title);
    }

    /** Chooses an option of a drop-down the way the resident does: opens its list and taps the option */
    private static void choose(final IconActionDropDown dropDown, final String option) {
        // Opening the options dialog first makes it the shown dialog that chooseInDialog then
        // searches.
        dropDown.showOptionsDialog();
        chooseInDialog(option);
    }

    /** Taps the option of the options dialog shown */
    private static void chooseInDialog(final String option) {
        // Idling first lets the dialog finish showing before it is looked up.
        idle();
        Dialog dialog = AppHost.shownDialog();
        assertNotNull(dialog);
        RecyclerView list = dialog.findViewById(R.id.recycler_dialog_drop_down_options);
        // The loop below searches only the child views that exist after this layout, so the list
        // is laid out at a large height to make a child for every option.
        AppHost.layOut(list, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains(option)) {
                // The first child whose texts include the option is clicked, and the method
                // returns right away.
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        // An option that is absent fails with its text in the message.
        throw new AssertionError(option + " is not an option");
    }

    private static void idle() {
        // Advances the main looper's clock by 500 ms, running whatever was posted to it and fell
        // due within that time. Work delayed by longer than that still waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The texts of the dialog shown, "" when none is */
    private static String dialogText() {
        Dialog dialog = AppHost.shownDialog();
        // The dialog's texts are joined with newlines, so a contains check can match any one
        // label. When no dialog is showing, the empty string makes every such check fail.
        return dialog == null ? "" : String.join("\n", AppHost.texts(dialog.getWindow().getDecorView()));
    }

    /** What the recorder view hands the screen once its file is closed (Robolectric's FileObserver does not report
     *  the recorder closing the file) */
    private static RequestRecording recording(final byte[] audio) {
        // setIsNew marks it as a recording not yet sent, and the audio travels as a base64 string.
        RequestRecording recording = new RequestRecording();
        recording.setIsNew(true);
        recording.setEncodedRecordingString(android.util.Base64.encodeToString(audio, android.util.Base64.DEFAULT));
        return recording;
    }

    /** The stand-in's work order with the id */
    private Element workOrder(final String id) {
        // Searches every WO element in the service's XML.
        NodeList orders = mService.data().getElementsByTagName("WO");
        for (int i = 0; i < orders.getLength(); i++) {
            Element order = (Element) orders.item(i);
            // The first WOId under the work order holds its id; only an exact text match counts.
            if (id.equals(order.getElementsByTagName("WOId").item(0).getTextContent())) {
                return order;
            }
        }
        // An unknown id fails with the id in the message.
        throw new AssertionError("no work order " + id);
    }

    /** The request list of a page of CommonActivity */
    private static ListView listOfPage(final CommonActivity screen, final int page) {
        // The pager is used only in the failure message.
        ViewPager pages = screen.findViewById(R.id.container_activity_common);
        // Waits until the matching page fragment has a view. Pages are created as the pager lays
        // them out, so they may not exist yet.
        assertTrue(AppHost.runUntil(() -> {
            for (androidx.fragment.app.Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof RequestListFragment && fragment.getView() != null
                        && fragment.getArguments() != null == (page > 0)) {
                    return true;
                }
            }
            return false;
        }));
        // The same match is repeated once the wait succeeds, so the list is returned from a
        // fragment that has a view.
        for (androidx.fragment.app.Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RequestListFragment && fragment.getView() != null
                    && fragment.getArguments() != null == (page > 0)) {
                return fragment.getView().findViewById(R.id.list_fragment_request_list);
            }
        }
        throw new AssertionError("no page " + page + " of " + pages);
    }

    /** The texts of a row of a request list */
    private static List<String> rowTexts(final ListView list, final int position) {
        // The adapter builds a fresh row view with no view to reuse, so the texts come from the
        // data at that position even if the list has not drawn it.
        return AppHost.texts(list.getAdapter().getView(position, null, list));
    }

    /** Taps the request with the id in a list and returns the request screen's view once it shows */
    private static View openRequest(final CommonActivity screen, final ListView list, final String id) {
        // Rows are matched by the request's code rather than by position, so the list's order does
        // not affect which request opens.
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            if (id.equals(((Request) list.getAdapter().getItem(position)).getCode())) {
                // performItemClick with the row's view, position and id runs the list's item click
                // listener as a tap would.
                list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
                idle();
                // The request screen replaces the list in the content container; its view is
                // returned after an idle.
                View view = screen.getSupportFragmentManager().findFragmentById(R.id.container_activity_common_content).getView();
                assertNotNull(view);
                return view;
            }
        }
        throw new AssertionError("no request " + id);
    }

    /**
     * Walks the view tree depth first from root, adding every view of the given type in order,
     * root included.
     */
    private static <T extends View> void collect(final View root, final Class<T> type, final List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                collect(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
    }

    /** The text of a child element of the stand-in's data */
    private static String text(final Element parent, final String name) {
        NodeList found = parent.getElementsByTagName(name);
        // An absent child element gives "" rather than failing, so polled checks simply stay false
        // until the element has a value.
        return found.getLength() == 0 ? "" : found.item(0).getTextContent();
    }

    /** How many times the app called the service with the request type */
    private long count(final String requestType) {
        // Counts every recorded request of that type, not only distinct ones, so repeated loads
        // raise the count.
        return mService.requestTypes().stream().filter(requestType::equals).count();
    }

    /** The stand-in's announcement to the resident with the id */
    private Element announcement(final String id) {
        // Announcements are matched by the text of their AnnouncementId child.
        NodeList announcements = mService.data().getElementsByTagName("Announcement");
        for (int i = 0; i < announcements.getLength(); i++) {
            Element announcement = (Element) announcements.item(i);
            // text() returns "" for an announcement with no id, which never equals a real id.
            if (id.equals(text(announcement, "AnnouncementId"))) {
                return announcement;
            }
        }
        throw new AssertionError("no announcement " + id);
    }

    /** The fragment of a page of CommonActivity, once its view is there: the first page's, or the one with arguments */
    private static Fragment pageFragment(final CommonActivity screen, final Class<? extends Fragment> type,
                                         final boolean withArguments) {
        // A one-element array holds the result, because the lambda cannot assign a local variable.
        Fragment[] found = new Fragment[1];
        assertTrue(AppHost.runUntil(() -> {
            for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
                // The fragment must be of the type, have a view, and either have or lack arguments
                // as asked; the first such match is kept.
                if (type.isInstance(fragment) && fragment.getView() != null && (fragment.getArguments() != null) == withArguments) {
                    found[0] = fragment;
                    return true;
                }
            }
            return false;
        }));
        // If runUntil gave up, the assertion above has already failed, so found[0] is set whenever
        // this line runs.
        return found[0];
    }

    private static List<List<String>> rows(final RecyclerView list) {
        List<List<String>> rows = new ArrayList<>();
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            // Each row's texts come from row(), so rows the list has not laid out are included as
            // well.
            rows.add(AppHost.texts(row(list, position)));
        }
        return rows;
    }

    /** The album the screen opened hands it a photo */
    private static void pickPhoto(final Activity screen) {
        // The album choice starts a chooser for a result; the most recent such start is answered
        // here.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/42");
        // Registering PHOTO's bytes behind the Uri lets the screen open the Uri through its
        // content resolver and read the image.
        shadowOf(screen.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(PHOTO));
        // Answering RESULT_OK with the Uri as data is what the screen gets back from a real album
        // pick.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
    }

    /** The titles of the menu's entries and groups */
    private List<String> menuEntries() {
        return menuEntries(mHome);
    }

    private static List<String> menuEntries(final HomeActivity home) {
        // AppHost.menu returns the drawer's expandable menu list.
        ExpandableListView menu = AppHost.menu(home);
        ExpandableListAdapter adapter = menu.getExpandableListAdapter();
        List<String> entries = new ArrayList<>();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            // Each group's header text comes before its children, so entries follow the menu's
            // order, groups included.
            entries.add(((IconTextView) adapter.getGroupView(group, false, null, menu)).getHeader().getText().toString());
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                // Child titles come from the adapter's GridLink items, not from views, so
                // collapsed groups are read as well.
                entries.add(((CustomNavigationView.GridLink) adapter.getChild(group, child)).getTitle());
            }
        }
        return entries;
    }

    /** Gives the work order of the shown rating dialog so many stars and submits the rating */
    private static void rateInShownDialog(final int starsGiven) {
        // The rating dialog is the framework's android.app.AlertDialog; any other dialog type
        // fails the cast.
        android.app.AlertDialog rating = (android.app.AlertDialog) AppHost.shownDialog();
        List<ImageView> stars = new ArrayList<>();
        collect(rating.getWindow().getDecorView(), ImageView.class, stars);
        // Only ImageViews whose parent is a LinearLayout with exactly five children are kept,
        // leaving the five stars and dropping any other image in the dialog.
        stars.removeIf(star -> !(star.getParent() instanceof LinearLayout) || ((LinearLayout) star.getParent()).getChildCount() != 5);
        assertEquals(5, stars.size());
        // Stars are counted from one. For example, starsGiven 4 clicks index 3, the fourth star.
        stars.get(starsGiven - 1).performClick();
        // The positive button submits the rating chosen.
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Starts an activity for a result of the caller, as Android would */
    private static <T extends Activity> T startForResult(final Class<T> type, final Intent intent, final Activity caller) {
        // The intent is passed through AppHost.parcelled before the activity is built.
        org.robolectric.android.controller.ActivityController<T> controller = org.robolectric.Robolectric.buildActivity(type, AppHost.parcelled(intent));
        // The calling activity is set before setup, so it is already in place while the activity
        // is created.
        shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
        // setup() runs the activity through create, start and resume.
        return controller.setup().get();
    }

    /** Sets the text of a child element of the stand-in's data */
    private static void text(final org.w3c.dom.Node parent, final String name, final String value) {
        ((Element) parent).getElementsByTagName(name).item(0).setTextContent(value);
    }

    /** A row of a list, laid out as the list shows it */
    private static View row(final RecyclerView list, final int position) {
        // findViewHolderForAdapterPosition finds a holder only for a row the list has laid out.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            // Otherwise a holder is created and bound away from the list, so the returned view
            // shows that position's data and the listeners bound to it, but it is not a child of
            // the list.
            holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
            list.getAdapter().bindViewHolder(holder, position);
        }
        return holder.itemView;
    }

    /** Holds the stand-in's answers to the request type until the latch opens (at most 20 s), then answers as it
     *  does: the app's call stays in flight meanwhile. Returns how many such requests arrived. While one is held the
     *  stand-in answers nothing else, and its requestTypes() waits too: count arrivals with the returned counter. */
    @SuppressWarnings("unchecked")
    private AtomicInteger holdAnswers(final String requestType, final CountDownLatch release) throws Exception {
        // The registered handlers are read by reflection from the service's mHandlers field, so
        // the current answer can be wrapped.
        java.lang.reflect.Field handlers = ResidentWebService.class.getDeclaredField("mHandlers");
        handlers.setAccessible(true);
        // The handler currently registered is read before it is replaced, so the wrapper can still
        // give the real answer.
        Function<ResidentWebService.Request, String> answer =
                ((Map<String, Function<ResidentWebService.Request, String>>) handlers.get(mService)).get(requestType);
        AtomicInteger arrived = new AtomicInteger();
        // Registering a new handler for the same type replaces the one just read.
        mService.handle(requestType, request -> {
            // Arrivals are counted before the wait, so the test sees each request while it is
            // still held.
            arrived.incrementAndGet();
            try {
                // The wait's boolean is not checked: once the latch opens or the timeout passes,
                // the request is answered either way.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt sets the thread's flag again, and the request is still answered.
                Thread.currentThread().interrupt();
            }
            return answer.apply(request);
        });
        return arrived;
    }

    /** The receivers registered for the bulletin board's category changes */
    private int bulletinBoardReceivers() {
        // Counts the receivers on the application that would receive the
        // "bulletin_board_broadcast" action.
        return shadowOf(mHome.getApplication()).getReceiversForIntent(new Intent("bulletin_board_broadcast")).size();
    }

    // endregion
}
