/*
 * Robolectric tests that drive the resident app against a stub web service and check both what the
 * screens show and what the service recorded. Each test signs in through AppHost, opens a screen
 * or calls a helper the app offers, and then runs the main looper or advances device time until a
 * condition holds. The service's request log and its stored XML are then read back to confirm what
 * was sent or saved. setUp gives every test a fresh service, an empty portal session and a widget
 * provider with no drawn state. tearDown waits for queued background work to finish before it
 * stops the service. The helpers at the end find views in dialogs, build Firebase messages from
 * maps, read the widget's rows and let the widget host's nested broadcasts pass.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.CustomPage;
import com.evremex.systems.rentcafe.resident.adcp.utils.CafeSessionGrabber;
import com.evremex.systems.rentcafe.resident.adcp.utils.CloudMessagingService;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.PropertyRatingReview;
import com.evremex.systems.rentcafe.resident.adcp.utils.WidgetProvider;
import com.evremex.systems.rentcafe.resident.adcp.webservices.CustomPagesWs;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.w3c.dom.Element;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.host.AppHost;
import stubs.webservice.NotificationsRequests;
import stubs.webservice.ResidentWebService;

/**
 * Jobs 9-12: custom pages and web pages, information and feedback, the home-screen widget, push notifications
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Credentials the stub service accepts for the resident. The portal sign-in test expects both
     * of them inside the injected script, and the review test expects the username as the saved
     * Email.
     */
    private static final String USERNAME = "jane.resident@example.com";
    private static final String PASSWORD = "Sample#2026";
    /**
     * Cross-reference that NotificationsRequests.push addresses messages to. The test for another
     * resident overwrites the message's pmuserexresxrefid entry with a different value, so the app
     * drops that message.
     */
    private static final String XREF = "XREF-5001-7001";

    /**
     * Replaced in every setUp and stopped in tearDown. Tests read its request log (requestTypes,
     * oldest first) and its stored document (data) to check what the app sent.
     */
    private ResidentWebService mService;

    @Before
    public void setUp() throws Exception {
        mService = AppHost.startWebService();
        // a new process: no portal session yet, the widget has not drawn
        CafeSessionGrabber.getInstance().setStatus(CafeSessionGrabber.CafeSessionStatus.NOTHING);
        // The widget provider keeps what it has drawn in static fields, and those outlive a test
        // within the same JVM. Resetting them makes each test place a widget that has never drawn.
        resetWidgetProcessState();
    }

    @After
    public void tearDown() {
        // the web screens wait for a portal session in the app's one-at-a-time background work, up to a minute of
        // device time: let time pass until that work is done, so that no wait outlives the test
        AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... voids) {
                return null;
            }
        }.execute();
        // execute queues this empty task behind any earlier one, so its FINISHED status means
        // every task queued before it has completed. passTimeUntil moves device time forward so
        // that a task waiting for a session can reach its time limit.
        assertTrue(passTimeUntil(() -> last.getStatus() == AsyncTask.Status.FINISHED));
        // The service is stopped only after the drain, so no queued task calls it once it is gone.
        mService.stop();
    }

    // region Job 9: custom pages and web pages

    @Test
    public void customPageShowsThePropertysPage() throws Exception {
        Activity home = AppHost.signIn(USERNAME, PASSWORD);
        // Fetches the menu's custom pages on a separate thread, as the home screen would. The
        // captions check below shows the order the tests rely on: index 0 holds inline data, index
        // 1 an address and index 2 a deep link.
        List<CustomPage> pages = customPages(home);

        // the page without data or address is left out
        assertEquals(List.of("Pool Rules", "My Documents", "Amenity Pass"), captions(pages));

        // The first page carries HTML data rather than an address, so the web view receives it
        // through loadData. The check compares that data exactly as the page gave it.
        BlankActivity screen = AppHost.openScreen(home, CustomPageFragment.class, pageArgs(pages.get(0)));
        ShadowWebView web = shadowOf((WebView) screen.findViewById(R.id.web_fragment_custom_page));
        assertEquals("<html><h2>Pool rules</h2><p>Open 8 AM to 10 PM. No glass & no pets.</p></html>",
                web.getLastLoadData().data);
        // no portal session: it waits for one while the page shows, at most a minute
        assertNotNull(AppHost.shownDialog());
        // Each step advances device time by five seconds until the session wait ends and its
        // dialog closes. The page's content stays loaded the whole time, which the next line
        // confirms.
        assertTrue(passTimeUntil(() -> AppHost.shownDialog() == null));
        assertTrue(web.getLastLoadData().data.contains("Pool rules"));
    }

    @Test
    public void portalPageSignsInThroughThePageWhenTheSessionCouldNotBeHad() throws Exception {
        // No session status is set here; setUp left it at NOTHING until start runs.
        Activity home = AppHost.signIn(USERNAME, PASSWORD);
        // the home screen starts the portal session; this profile has no portal sign-in address, so it fails
        CafeSessionGrabber.getInstance().start(home);
        // runUntil loops the main looper until the grabber records FAILURE. That leaves the screen
        // opened below with no session.
        assertTrue(AppHost.runUntil(() ->
                CafeSessionGrabber.getInstance().getStatus() == CafeSessionGrabber.CafeSessionStatus.FAILURE));

        // This page's data is an address, so the web view loads it as a URL instead of as data.
        CustomPage documents = customPages(home).get(1);
        BlankActivity screen = AppHost.openScreen(home, CustomPageFragment.class, pageArgs(documents));
        WebView webView = screen.findViewById(R.id.web_fragment_custom_page);
        ShadowWebView web = shadowOf(webView);
        // Without a session the page is still loaded directly, and the portal's redirect is what
        // triggers the sign-in.
        assertEquals(documents.getData(), web.getLastLoadedUrl());

        // the portal sends the page to its sign-in page: the app signs in there with the resident's credentials
        web.getWebViewClient().onPageFinished(webView,
                "https://maplecourt.example.com/residentservices/maplecourt/userlogin.aspx");
        // The client answers the sign-in page by evaluating a script, and only the last script
        // evaluated is checked.
        String script = web.getLastEvaluatedJavascript();
        assertTrue(script.contains("document.getElementById('Username').value = 'jane.resident@example.com';"));
        assertTrue(script.contains("document.getElementById('Password').value = 'Sample#2026';"));
        assertTrue(script.contains("document.getElementById('SignIn').click();"));

        // signed in, the portal shows its home page: the app goes on to the page, and now has a session
        web.getWebViewClient().onPageFinished(webView, "https://maplecourt.example.com/residentservices/maplecourt/home.aspx");
        // Once a page other than sign-in finishes, the client loads the custom page's address
        // again.
        assertEquals(documents.getData(), web.getLastLoadedUrl());
        assertTrue(CafeSessionGrabber.getInstance().isSessionSet());
        // The wait dialog shown while the screen waited for a session closes after this sign-in,
        // without device time being advanced.
        assertTrue(AppHost.runUntil(() -> AppHost.shownDialog() == null));
    }

    @Test
    public void deepLinkPageOpensTheStoreForAnAppNotInstalled() throws Exception {
        Activity home = AppHost.signIn(USERNAME, PASSWORD);

        // Index 2 is the deep-link page. Robolectric's package manager has no app installed for
        // its package, so the screen starts a store intent straight from onCreate.
        BlankActivity screen = AppHost.openScreen(home, CustomPageFragment.class, pageArgs(customPages(home).get(2)));

        Intent store = shadowOf(screen).getNextStartedActivity();
        // The store intent carries the target app's package in its data.
        assertEquals("market://details?id=com.example.amenitypass", store.getDataString());
    }

    @Test
    public void informationDocumentsOpenAsWebPageOrText() {
        Activity home = AppHost.signIn(USERNAME, PASSWORD);
        // Passes the profile the same way the navigation menu does; see openInformation.
        InformationActivity information = openInformation(home);

        // the privacy policy is a narrative: a click shows it
        TextView privacy = information.findViewById(R.id.lbl_fragment_information_menu_privacy_narrative);
        // The narrative stays hidden until its section is clicked.
        assertEquals(View.GONE, privacy.getVisibility());
        information.findViewById(R.id.section_fragment_information_menu_privacy).performClick();
        assertEquals(View.VISIBLE, privacy.getVisibility());
        assertEquals("Maple Court keeps your information only to manage your lease.", privacy.getText().toString());

        // the terms are an address: a click opens the app's web page, which waits up to 10 seconds for the portal
        information.findViewById(R.id.section_fragment_information_menu_terms).performClick();
        // Idling runs the pending fragment transaction, so the web page's view exists for the
        // lookup that follows.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = information.findViewById(R.id.web_fragment_webview);
        assertNotNull(webView);
        // Nothing has loaded yet because the page first waits for the portal session.
        assertNull(shadowOf(webView).getLastLoadedUrl());
        // Advancing device time past the wait makes the page load its address even though no
        // session was ever made.
        assertTrue(passTimeUntil(() -> shadowOf(webView).getLastLoadedUrl() != null));
        assertEquals("https://maplecourt.example.com/residentservices/maplecourt/terms.aspx",
                shadowOf(webView).getLastLoadedUrl());
    }

    // endregion

    // region Job 10: information and feedback

    @Test
    public void feedbackIsSentFromTheInformationScreen() {
        Activity home = AppHost.signIn(USERNAME, PASSWORD);
        // Built with the same intent extras the navigation menu uses.
        InformationActivity information = openInformation(home);

        EditText feedback = information.findViewById(R.id.txt_fragment_information_menu_feedback);
        feedback.setText("Please add more bike racks.");
        information.findViewById(R.id.btn_fragment_information_menu_feedback_submit).performClick();

        // The field clears only after the send succeeds, so runUntil waits for the background call
        // to finish.
        assertTrue(AppHost.runUntil(() -> feedback.getText().length() == 0));
        assertTrue(AppHost.texts(information).contains("Thank you for your feedback!"));
        // Reads the Message entries the stub saved under the resident's Feedback section, which
        // confirms the text reached the service unchanged.
        assertEquals(List.of("Please add more bike racks."), feedbackSent());
    }

    @Test
    public void emptyFeedbackIsRefusedBeforeAnyCall() {
        Activity home = AppHost.signIn(USERNAME, PASSWORD);
        InformationActivity information = openInformation(home);
        // Request count before the click. If it is unchanged afterwards, the refusal happened
        // before any service call.
        int calls = mService.requestTypes().size();

        ((EditText) information.findViewById(R.id.txt_fragment_information_menu_feedback)).setText("   ");
        information.findViewById(R.id.btn_fragment_information_menu_feedback_submit).performClick();

        com.google.android.material.textfield.TextInputLayout layout =
                information.findViewById(R.id.input_fragment_information_menu_feedback);
        // The error is set on the TextInputLayout, not the EditText. A text of three spaces is
        // refused, so the check ignores surrounding whitespace.
        assertEquals(information.getString(R.string.contact_us_message_invalid), String.valueOf(layout.getError()));
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets any progress dialog the app posted appear. None appears, which shows
        // no work was started.
        assertNull(AppHost.shownDialog());
        assertEquals(calls, mService.requestTypes().size());
    }

    @Test
    public void propertyReviewIsSavedAndTheProfileSaysSoAtTheNextSignIn() {
        Activity home = AppHost.signIn(USERNAME, PASSWORD);
        // The profile from this sign-in asks for a review and has none on record; the second
        // sign-in at the end must flip the second flag.
        assertTrue(Common.getResidentProfile(home).showPropertyReview());
        assertFalse(Common.getResidentProfile(home).hasSubmittedPropertyReview());

        // the home screen's review tile
        PropertyRatingReview.showPropertyReviewCategoryDialog(home);
        // Idling lets the category dialog attach before the test fetches it as the shown dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog categories = (AlertDialog) AppHost.shownDialog();
        List<String> texts = AppHost.texts(categories.getWindow().getDecorView());
        assertTrue(texts.containsAll(List.of("Maintenance", "Staff", "Amenities")));

        // no star chosen: the dialog says so and stays
        categories.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing the positive button with no star chosen keeps the dialog open and adds an error
        // text to it.
        assertTrue(AppHost.texts(categories.getWindow().getDecorView())
                .contains(home.getString(R.string.property_review_category_error_message)));
        // The dialog stays because its positive button checks the stars rather than dismissing at
        // once.
        assertTrue(categories.isShowing());

        // four stars for Staff
        stars(categories, home.getString(R.string.property_review_four_star)).get(1).performClick();
        categories.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling shows the second dialog, the written review, which replaces the category dialog
        // as the shown one.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog review = (AlertDialog) AppHost.shownDialog();
        // Fields come in layout order. The first takes the title and the fourth takes the review
        // text. The Name and Email checked below are not typed here.
        List<EditText> fields = editTexts(review.getWindow().getDecorView());
        fields.get(0).setText("Friendly office");
        fields.get(3).setText("The office staff fixed my door the same day.");
        review.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The confirmation toast appears only once the save call returns, so runUntil waits for
        // the background request.
        assertTrue(AppHost.runUntil(() -> home.getString(R.string.feedback_rate_us_confirm)
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        Element saved = (Element) mService.data().getElementsByTagName("PropertyReview").item(0);
        assertEquals("Friendly office", ResidentWebService.text(saved, "Title"));
        assertEquals("Jane Resident", ResidentWebService.text(saved, "Name"));
        assertEquals(USERNAME, ResidentWebService.text(saved, "Email"));
        // The Rating entry whose Category is Staff holds 4, matching the four-star image clicked
        // in the second row.
        assertEquals("4", ResidentWebService.find(saved, "Rating", "Category", "Staff").getTextContent());

        // A new sign-in reloads the profile from the service, which now reports the review as
        // submitted.
        Activity again = AppHost.signIn(USERNAME, PASSWORD);
        assertTrue(Common.getResidentProfile(again).hasSubmittedPropertyReview());
    }

    @Test
    public void rateUsPromptAfterAFinishedTaskSendsFeedbackOrOpensTheReview() {
        Activity home = AppHost.signIn(USERNAME, PASSWORD);
        // Any screen that hosts the rate-us flow works; this one is used for its onActivityResult.
        BlankActivity screen = AppHost.openScreen(home, PropertyNotificationsFragment.class, null);

        // a screen that finished a task asks for the prompt; "No" leads to feedback
        screen.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("bundle_key_show_rate_us", true));
        // A result with bundle_key_show_rate_us set is what makes the screen show the prompt.
        AlertDialog prompt = (AlertDialog) AppHost.shownDialog();
        assertTrue(AppHost.texts(prompt.getWindow().getDecorView()).contains(screen.getString(R.string.feedback_title)));
        // The negative answer leads to the feedback dialog and not to the store.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog feedback = (AlertDialog) AppHost.shownDialog();
        // The feedback dialog has one text field, at index 0.
        editTexts(feedback.getWindow().getDecorView()).get(0).setText("Love the new app.");
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> screen.getString(R.string.feedback_thank_you)
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // Only this message is stored, so the feedback list holds exactly one entry.
        assertEquals(List.of("Love the new app."), feedbackSent());

        // it is not asked again for 60 days
        screen.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("bundle_key_show_rate_us", true));
        // A second result with the same extra shows nothing because the prompt was just answered.
        assertNull(AppHost.shownDialog());

        // asked by hand, "Yes" and "Yes": the store's review; this device has no Play Store app to review in, so
        // the app opens the store's page instead
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
        // The true argument asks for the prompt directly, without the waiting period that blocked
        // the result above.
        PropertyRatingReview.showRateUsDialog(screen, true);
        ((AlertDialog) AppHost.shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling shows the rate dialog that the first Yes leads to.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rate = (AlertDialog) AppHost.shownDialog();
        assertTrue(AppHost.texts(rate.getWindow().getDecorView()).contains(screen.getString(R.string.feedback_rate_us_message)));
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A one-slot array lets the lambda record the intent it polls for, because a captured
        // local must be effectively final.
        final Intent[] store = new Intent[1];
        assertTrue(AppHost.runUntil(() -> (store[0] = shadowOf(screen).getNextStartedActivity()) != null));
        // The store page is for this app's own package.
        assertEquals("market://details?id=" + screen.getPackageName(), store[0].getDataString());
    }

    // endregion

    // region Job 11: the home-screen widget

    @Test
    public void widgetShowsTheResidentsFigures() throws Exception {
        AppHost.signIn(USERNAME, PASSWORD);
        // Binds widget 1 and sends the update broadcast after the sign-in above, so the provider
        // has a session to fetch with.
        int widgetId = placeWidget();

        // The event row is the last one filled, so waiting for its text covers the whole fetch.
        // runHostUntil tolerates the nested broadcast finish described at its declaration.
        assertTrue(runHostUntil(() -> widgetRows(widgetId).contains("Resident mixer in the clubhouse")));
        View widget = shadowOf(widgetManager()).getViewFor(widgetId);
        // Signed in, the list is shown and the sign-in section is hidden.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.list_widget).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.section_widget_login).getVisibility());
        assertEquals(List.of("Balance", "$1,450.00", "Announcement", "Pool opens for the season",
                "Upcoming Event (Jan 15)", "Resident mixer in the clubhouse"), widgetRows(widgetId));
        // a touch on a row opens the app at its sign-in screen
        assertEquals(LoginActivity.class.getName(), touchRow(widgetId).getComponent().getClassName());
    }

    @Test
    public void widgetSignedOutAsksToSignInAndLeadsToSignIn() throws Exception {
        // No sign-in in this test, so the provider has no resident to fetch for.
        int widgetId = placeWidget();

        View widget = shadowOf(widgetManager()).getViewFor(widgetId);
        // This is the opposite visibility of the signed-in widget above.
        assertEquals(View.GONE, widget.findViewById(R.id.list_widget).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.section_widget_login).getVisibility());
        assertTrue(AppHost.texts(widget).contains(RuntimeEnvironment.getApplication().getString(R.string.widget_sign_in)));
        // The provider skips its info request when there is no sign-in.
        assertFalse(mService.requestTypes().contains("GetWidgetInfo"));
        // the widget's touch opens the sign-in screen
        assertEquals(LoginActivity.class.getName(), touchRow(widgetId).getComponent().getClassName());
    }

    // endregion

    // region Job 12: push notifications

    @Test
    public void pushNotificationSettingChangedShowsWhenReadAgain() {
        Activity home = AppHost.signIn(USERNAME, PASSWORD);
        BlankActivity screen = AppHost.openScreen(home, PushNotificationSettingsFragment.class, null);
        // The read-only board switch is looked up once. Later checks look it up again because
        // saving rebuilds the view.
        SwitchCompat boardSwitch = screen.findViewById(R.id.switch_fragment_push_notifications_bb);
        // A loading dialog covers the settings fetch, and its closing marks that the values are
        // shown.
        assertTrue(AppHost.runUntil(() -> AppHost.shownDialog() == null));
        assertTrue(((SwitchCompat) screen.findViewById(R.id.switch_fragment_push_notification_events)).isChecked());
        assertTrue(((SwitchCompat) screen.findViewById(R.id.switch_fragment_push_notification_announcements)).isChecked());
        assertFalse(boardSwitch.isChecked());
        // The bulletin board switch is off and not enabled in the read-only view.
        assertFalse(boardSwitch.isEnabled());

        shadowOf(screen).clickMenuItem(R.id.action_edit);
        // Idling applies the change to the edit view, so the edit switches can be found.
        shadowOf(Looper.getMainLooper()).idle();
        ((SwitchCompat) screen.findViewById(R.id.switch_fragment_push_notification_edit_bb)).performClick();
        ((SwitchCompat) screen.findViewById(R.id.switch_fragment_push_notification_edit_announcements)).performClick();
        // At this point board posts are toggled on and announcements off; events are left as they
        // were.
        shadowOf(screen).clickMenuItem(R.id.action_save);

        // The read-only view comes back after saving. Its switch id is missing until it does, so
        // the null check must come first.
        assertTrue(AppHost.runUntil(() -> screen.findViewById(R.id.switch_fragment_push_notifications_bb) != null
                && ((SwitchCompat) screen.findViewById(R.id.switch_fragment_push_notifications_bb)).isChecked()));
        assertFalse(((SwitchCompat) screen.findViewById(R.id.switch_fragment_push_notification_announcements)).isChecked());
        assertTrue(((SwitchCompat) screen.findViewById(R.id.switch_fragment_push_notification_events)).isChecked());
        assertTrue(AppHost.texts(screen).contains(screen.getString(R.string.push_notification_updated)));
        // The last three requests are read, write and read again, which shows the screen reloads
        // from the service after saving rather than keeping its local edits.
        assertEquals(List.of("GetPushNotificationSettings", "SetPushNotificationSettings", "GetPushNotificationSettings"),
                mService.requestTypes().subList(mService.requestTypes().size() - 3, mService.requestTypes().size()));
    }

    @Test
    public void notificationHistoryListsTheNotificationsNewestFirst() {
        Activity home = AppHost.signIn(USERNAME, PASSWORD);
        BlankActivity screen = AppHost.openScreen(home, PropertyNotificationsFragment.class, null);
        // List of the property's notifications. It stays hidden until the fetch ends.
        RecyclerView list = screen.findViewById(R.id.list_fragment_property_notifications);

        // Waits until it is visible with two rows, so the fetch and the layout are both done.
        assertTrue(AppHost.runUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 2));
        // Two texts per row, a date and the message. The newer date comes first.
        List<String> texts = AppHost.texts(list);
        assertEquals(List.of("Dec 1, 2026", "Don't miss the resident mixer & raffle!",
                "Nov 3, 2026", "Water will be shut off on Tuesday from 9 AM to noon."), texts);
        // a touch shows the whole message
        list.getChildAt(1).performClick();
        // A row's click opens a dialog with the full text in the platform message view.
        TextView message = AppHost.shownDialog().findViewById(android.R.id.message);
        assertEquals("Water will be shut off on Tuesday from 9 AM to noon.", message.getText().toString());
    }

    @Test
    public void pushTokenAndMessageReachTheResident() throws Exception {
        Activity home = AppHost.signIn(USERNAME, PASSWORD);
        BlankActivity screen = AppHost.openScreen(home, PropertyNotificationsFragment.class, null);
        // setupService runs the service's onCreate the way the system would before delivering
        // messages.
        CloudMessagingService messaging = Robolectric.setupService(CloudMessagingService.class);

        // a new token: the service registers it for the resident
        messaging.onNewToken("device-token-1");
        // The token is stored in the shared preferences under the push-token key.
        assertEquals("device-token-1", preferences().getString(home.getString(R.string.pref_key_push_notification_token), ""));
        // The token is also registered with the service under the signed-in resident.
        assertNotNull(ResidentWebService.find(resident("PushNotificationTokens"), "Token", "Value", "device-token-1"));

        // the service sends an announcement; the app is not in the foreground: a system notification
        messaging.onMessageReceived(remoteMessage(NotificationsRequests.push(mService, XREF, "announcement",
                "Maple Court", "The gym is closed on Friday.")));
        // a second message keeps its own notification beside the first
        messaging.onMessageReceived(remoteMessage(NotificationsRequests.push(mService, XREF, "announcement",
                "Maple Court", "The pool opens on Monday.")));
        // Idling posts the notifications, which the service may hand to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> shown = new ArrayList<>();
        // Collects the content text of every posted notification, in whatever order the manager
        // keeps.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            shown.add(shadowOf(notification).getContentText().toString());
        }
        // Two entries show that the second message did not replace the first.
        assertEquals(2, shown.size());
        assertTrue(shown.containsAll(List.of("The gym is closed on Friday.", "The pool opens on Monday.")));

        // in the foreground: a dialog on the screen
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        // Pointing the top task at this app's activity makes the app look foreground to the
        // activity manager.
        top.topActivity = new ComponentName(screen, BlankActivity.class);
        // With that task set, the next message is shown as a dialog rather than a system
        // notification.
        shadowOf((ActivityManager) screen.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(top));
        messaging.onMessageReceived(remoteMessage(NotificationsRequests.push(mService, XREF, "event",
                "Maple Court", "Movie night is on Saturday.")));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = AppHost.shownDialog();
        // The dialog shows the sender and the message text.
        assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).containsAll(List.of("Maple Court", "Movie night is on Saturday.")));

        // the history shows what was sent
        screen.finish();
        // A fresh history screen fetches again, so it lists what the service stored for each push.
        BlankActivity history = AppHost.openScreen(home, PropertyNotificationsFragment.class, null);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(history).contains("The gym is closed on Friday.")));
        assertTrue(AppHost.texts(history).contains("Movie night is on Saturday."));
    }

    @Test
    public void messagesForSomeoneElseOrNotSubscribedDoNotShow() throws Exception {
        Activity home = AppHost.signIn(USERNAME, PASSWORD);
        AppHost.openScreen(home, PropertyNotificationsFragment.class, null);
        CloudMessagingService messaging = Robolectric.setupService(CloudMessagingService.class);
        // Registers a token for the resident, the same way the previous test does.
        messaging.onNewToken("device-token-2");
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);

        // a message for another resident signed in on this device before
        Map<String, String> forOther = NotificationsRequests.push(mService, XREF, "general", "Cedar Ridge", "Not for Jane.");
        // The message now names another resident, so the app drops it.
        forOther.put("pmuserexresxrefid", "XREF-5301-7301");
        messaging.onMessageReceived(remoteMessage(forOther));
        // a data message without a notification
        Map<String, String> dataOnly = NotificationsRequests.push(mService, XREF, "general", "Maple Court", "Data only.");
        // Without this entry the message no longer counts as one that carries a notification, and
        // the app posts nothing for it.
        dataOnly.remove("gcm.n.e");
        messaging.onMessageReceived(remoteMessage(dataOnly));
        shadowOf(Looper.getMainLooper()).idle();
        // Neither message posted a notification.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // the resident does not subscribe to bulletin board posts: the service sends nothing
        assertNull(NotificationsRequests.push(mService, XREF, "bulletinboard", "Maple Court", "New post."));

        // an unknown category is shown as a general one
        messaging.onMessageReceived(remoteMessage(NotificationsRequests.push(mService, XREF, "parking", "Maple Court",
                "Move your car for street cleaning.")));
        // An unknown category still produces a notification.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // That notification goes on the general channel.
        assertEquals(Common.NotificationCategory.general.name(), shadowOf(manager).getAllNotifications().get(0).getChannelId());
    }

    @Test
    public void tokenOfASignedOutDeviceIsNotKept() {
        Activity home = AppHost.signIn(USERNAME, PASSWORD);
        // Clearing the preferences stands in for a sign-out while the activity stays alive.
        Common.clearPreferences(home);
        CloudMessagingService messaging = Robolectric.setupService(CloudMessagingService.class);

        // The token arrives with no one signed in.
        messaging.onNewToken("device-token-3");

        // Neither the preference nor the service gets it.
        assertEquals("", preferences().getString(home.getString(R.string.pref_key_push_notification_token), ""));
        assertNull(ResidentWebService.find(resident("PushNotificationTokens"), "Token", "Value", "device-token-3"));
    }

    // endregion

    // region The service's refusals and the screens' own checks

    @Test
    public void whenTheSignInIsGoneTheScreensShowTheServicesError() {
        Activity home = AppHost.signIn(USERNAME, PASSWORD);
        // The settings screen is opened and its values loaded while still signed in.
        BlankActivity settings = AppHost.openScreen(home, PushNotificationSettingsFragment.class, null);
        assertTrue(AppHost.runUntil(() -> AppHost.shownDialog() == null));
        // Enters edit and toggles events before the sign-out below.
        shadowOf(settings).clickMenuItem(R.id.action_edit);
        shadowOf(Looper.getMainLooper()).idle();
        ((SwitchCompat) settings.findViewById(R.id.switch_fragment_push_notification_edit_events)).performClick();

        // the resident was signed out meanwhile (another screen timed out)
        Common.clearPreferences(home);

        // saving: the service's message, and the change stays on the edit screen
        shadowOf(settings).clickMenuItem(R.id.action_save);
        // The save call is made without credentials, and the stub answers with its sign-in error.
        // The test waits until the dialog shows that message.
        assertTrue(AppHost.runUntil(() -> AppHost.shownDialog() != null
                && AppHost.texts(AppHost.shownDialog().getWindow().getDecorView()).contains("Invalid username or password.")));
        // The edit view stays after the refused save, so the change is kept.
        assertNotNull(settings.findViewById(R.id.switch_fragment_push_notification_edit_events));
        // The stored setting is unchanged because the write was refused.
        assertEquals("true", ResidentWebService.text(resident("PushNotificationSettings"), "bSubscribeToEvents"));

        // the history: the message where the list would be
        BlankActivity history = AppHost.openScreen(home, PropertyNotificationsFragment.class, null);
        // With the sign-in gone, the history screen's fetch fails too.
        TextView error = history.findViewById(R.id.lbl_fragment_property_notifications_error);
        // The error label replaces the list.
        assertTrue(AppHost.runUntil(() -> error.getVisibility() == View.VISIBLE));
        assertEquals("Invalid username or password.", error.getText().toString());
        // The list stays hidden whenever the error is shown.
        assertEquals(View.GONE, history.findViewById(R.id.list_fragment_property_notifications).getVisibility());
    }

    @Test
    public void leavingTheSettingsEditWithAChangeAsksFirst() {
        Activity home = AppHost.signIn(USERNAME, PASSWORD);
        BlankActivity settings = AppHost.openScreen(home, PushNotificationSettingsFragment.class, null);
        assertTrue(AppHost.runUntil(() -> AppHost.shownDialog() == null));
        shadowOf(settings).clickMenuItem(R.id.action_edit);
        shadowOf(Looper.getMainLooper()).idle();
        ((SwitchCompat) settings.findViewById(R.id.switch_fragment_push_notification_edit_events)).performClick();

        // Back with an unsaved change asks first instead of leaving.
        settings.onBackPressed();
        // This confirm dialog is the androidx AlertDialog, unlike the framework dialogs elsewhere,
        // so the cast must match.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) AppHost.shownDialog();
        assertTrue(AppHost.texts(confirm.getWindow().getDecorView()).contains(settings.getString(R.string.discard_your_changes)));
        // The positive answer discards the change.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling brings back the read-only view.
        shadowOf(Looper.getMainLooper()).idle();

        // back on the settings, nothing saved
        assertNotNull(settings.findViewById(R.id.switch_fragment_push_notification_events));
        // Events is still on as loaded, so the toggle was dropped.
        assertTrue(((SwitchCompat) settings.findViewById(R.id.switch_fragment_push_notification_events)).isChecked());
        // No write was ever sent.
        assertFalse(mService.requestTypes().contains("SetPushNotificationSettings"));
    }

    // endregion

    // region Helpers

    /** Lets device time pass, a few seconds a step, until the condition holds (for at most 20 seconds) */
    private static boolean passTimeUntil(final BooleanSupplier condition) {
        // The limit is 20 seconds of real time, while each step advances device time by 5 seconds.
        // One call can therefore move device time much further, for example 100 seconds if the
        // loop runs 20 times.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            // Runs every main-looper task due within the next five device seconds, including
            // delayed ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // The condition is checked after each step, so a true result can come after as little
            // as one step.
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // A short real sleep gives background threads time to post their results before
                // the next step.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller can still see it, and the wait
                // reports failure.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    private static List<CustomPage> customPages(final Activity home) throws Exception {
        // the home screen loads the custom pages of its menu
        CustomPagesWs webService = new CustomPagesWs();
        // The fetch runs on its own thread, and join waits for it, so the list read afterwards is
        // complete.
        Thread thread = new Thread(() -> {
            try {
                webService.getCustomPages(home);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        thread.start();
        thread.join();
        // The no-argument call returns what the fetch above stored in this instance.
        return webService.getCustomPages();
    }

    private static List<String> captions(final List<CustomPage> pages) {
        // Captions are kept in the pages' order, so the assertion that uses them checks order too.
        List<String> captions = new ArrayList<>();
        for (CustomPage page : pages) {
            captions.add(page.getCaption());
        }
        return captions;
    }

    /** The arguments the navigation menu gives a custom page's screen */
    private static Bundle pageArgs(final CustomPage page) {
        Bundle args = new Bundle();
        // The page goes in under the fragment's own key, the same key the menu uses.
        args.putSerializable(CustomPageFragment.BUNDLE_KEY_CUSTOM_PAGE, page);
        return args;
    }

    /** The information screen as the navigation menu opens it */
    private static InformationActivity openInformation(final Activity from) {
        // The profile goes in as an extra, the way the menu opens this screen.
        Intent intent = new Intent(from, InformationActivity.class)
                .putExtra("bundle_key_selected_profile", Common.getResidentProfile(from));
        return AppHost.start(InformationActivity.class, intent);
    }

    private List<String> feedbackSent() {
        List<String> messages = new ArrayList<>();
        // Message elements under the resident's Feedback section, in document order.
        for (Element message : ResidentWebService.elements(resident("Feedback"), "Message")) {
            messages.add(message.getTextContent());
        }
        return messages;
    }

    private Element resident(final String section) {
        // Uses the first Resident element in the stub's document, then its child section of that
        // name.
        Element resident = (Element) mService.data().getElementsByTagName("Resident").item(0);
        return ResidentWebService.child(resident, section);
    }

    private static android.content.SharedPreferences preferences() {
        Context context = RuntimeEnvironment.getApplication();
        // The preferences file whose name is the pref_key string resource.
        return context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE);
    }

    private static List<ImageView> stars(final Dialog dialog, final String description) {
        List<ImageView> stars = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), ImageView.class, stars);
        // Only images whose content description equals the given text are kept. A missing
        // description counts as empty, so it never matches unless the text itself is empty.
        stars.removeIf(star -> !description.contentEquals(star.getContentDescription() == null ? "" : star.getContentDescription()));
        return stars;
    }

    private static List<EditText> editTexts(final View root) {
        List<EditText> fields = new ArrayList<>();
        // Fields come in layout order, which is what the tests index by.
        collect(root, EditText.class, fields);
        return fields;
    }

    /**
     * Depth-first and pre-order: a view is added before its children, and children in index order.
     * The result therefore follows layout order.
     */
    private static <T extends View> void collect(final View view, final Class<T> type, final List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private static RemoteMessage remoteMessage(final Map<String, String> data) {
        // Copies every entry as a string into the bundle that RemoteMessage reads from.
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return new RemoteMessage(bundle);
    }

    private static AppWidgetManager widgetManager() {
        // The same manager each call, so the binding made in placeWidget can be read back.
        return AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The launcher places the widget and Android asks the app's provider, declared in the manifest, to draw it */
    private static int placeWidget() {
        Context context = RuntimeEnvironment.getApplication();
        // Always 1. setUp's reset keeps each test's placement fresh.
        int widgetId = 1;
        // Binds the id to the provider so the update broadcast reaches it.
        shadowOf(widgetManager()).bindAppWidgetId(widgetId, new ComponentName(context, WidgetProvider.class));
        // The broadcast is addressed to the provider and names the widget.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(context, WidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        // A condition that is always true runs the looper once to deliver the broadcast, still
        // allowing the double finish.
        runHostUntil(() -> true);
        return widgetId;
    }

    /**
     * Runs the main looper as {@link AppHost#runUntil} does. Robolectric's widget host starts the list's
     * RemoteViewsService inside the provider's onReceive and runs the main looper there, so a refresh broadcast the
     * app sent meanwhile is delivered inside the first one, and Robolectric then finishes the outer broadcast a second
     * time; on a device the widget host is another process. That second finish is let pass.
     */
    private static boolean runHostUntil(final BooleanSupplier condition) {
        // The loop has no end test; it leaves by returning or throwing.
        for (int attempt = 0; ; attempt++) {
            try {
                return AppHost.runUntil(condition);
            } catch (IllegalStateException e) {
                // Only the repeated finish message is retried. At most 11 are passed: on attempt
                // 11 the test 11 > 10 holds and the exception is thrown.
                if (attempt > 10 || !"Broadcast already finished".equals(e.getMessage())) {
                    throw e;
                }
            }
        }
    }

    /** The widget's list rows, as the launcher gets them through the app's RemoteViewsService */
    private static List<String> widgetRows(final int widgetId) {
        // The launcher's view of the widget, with its adapter backed by the app's service.
        ListView list = shadowOf(widgetManager()).getViewFor(widgetId).findViewById(R.id.list_widget);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's texts in order, so rows appear as label then value.
            texts.addAll(AppHost.texts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    /** Touches a row of the widget's list: the activity it starts */
    private static Intent touchRow(final int widgetId) {
        // The pending intent template sits in the list's tag.
        ListView list = shadowOf(widgetManager()).getViewFor(widgetId).findViewById(R.id.list_widget);
        // the launcher sends the list's pending intent template, filled in with the row's intent (Robolectric's list
        // adapter leaves rows without their fill-in intents, so the row's own, empty, is used here)
        try {
            ((PendingIntent) list.getTag()).send(list.getContext(), 0, new Intent());
        } catch (PendingIntent.CanceledException e) {
            // Only thrown if the pending intent was cancelled.
            throw new IllegalStateException(e);
        }
        // Idling delivers the start.
        shadowOf(Looper.getMainLooper()).idle();
        // The activity started by the intent, recorded by the application shadow.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A new process: the widget's drawn state lives in the provider's static fields */
    private static void resetWidgetProcessState() throws Exception {
        // These boolean fields are static, so the receiver is null, and each is reset to false.
        for (String field : new String[]{"mHasUpdated", "mShowNeedsLogin", "mHidePaymentSection"}) {
            java.lang.reflect.Field f = WidgetProvider.class.getDeclaredField(field);
            f.setAccessible(true);
            f.setBoolean(null, false);
        }
        // The stored texts are reset to null, as if never drawn.
        for (String field : new String[]{"mBalanceText", "mAnnouncementText", "mEventText"}) {
            java.lang.reflect.Field f = WidgetProvider.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    // endregion
}
