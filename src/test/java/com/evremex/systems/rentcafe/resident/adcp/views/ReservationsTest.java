/*
 * Robolectric tests drive the amenity reservation screens end to end against a local web service,
 * signing in first so the home screen's menu can open the reservation history or the
 * new-reservation flow. Each test moves through the screens by tapping views and waits with
 * AppHost.runUntil for the asynchronous service calls to finish. It then asserts on visible text,
 * view state, the service's request log or the service's XML data. Some tests edit that XML
 * between steps to act out changes made elsewhere, such as an office cancellation or a removed
 * card. Expected dates are built from today's clock by the helpers at the end, so the tests hold
 * on any day they run.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.views.redesign.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import stubs.host.AppHost;
import stubs.webservice.ResidentWebService;

/**
 * Amenity reservations (job 30), from sign-in through the screens the navigation menu opens: the reservation history
 * (list, view, cancel) and a new reservation (amenity, options, time, review, and paying what it costs), with the
 * stand-in web service answering from the sample resident's data.
 */
// a tall screen, so that the lists show all their rows
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner.class)
public class ReservationsTest {

    /**
     * The service each test talks to; its data() DOM is read and edited directly, and
     * requestTypes() lists the calls in order, which the tests use to know that a load has
     * happened.
     */
    private ResidentWebService mService;
    /**
     * The screen returned by sign-in; openHistory and openNewReservation start their screens from
     * its menu, so every test depends on setUp having set it.
     */
    private HomeActivity mHome;

    @Before
    public void setUp() throws Exception {
        // The service has to be running before sign-in, because signing in calls it.
        mService = AppHost.startWebService();
        mHome = (HomeActivity) AppHost.signIn("jane.resident@example.com", "Sample#2026");
    }

    @After
    public void tearDown() {
        // Runs after every test, so the next test's setUp starts its own service.
        mService.stop();
    }

    // region Jobs

    @Test
    public void reservationsAreListedViewedAndOneIsCancelled() {
        // openHistory returns only once "Grill Station" shows, so the rows below are already
        // loaded.
        BlankActivity list = openHistory();
        // A row's status and time range are one text joined by a newline. assertShows checks only
        // that each text is present, not their order.
        assertShows(list, List.of("Clubhouse", "Grill Station", "Theater Room",
                "Approved\n6PM - 10PM", "Completed\n12PM - 2PM", "Approved\n7PM - 9PM", "Oct 16 2027", "Mar 6 2027"));

        // clickRow taps the whole list row that holds this text, not just the label.
        clickRow(list, "Theater Room");
        View reservation = shown(list, ConciergeReservationFragment.class);
        assertShows(reservation, List.of("Reservation #9003", "9003", "Approved", "Theater Room",
                "$25.00", "$0.00", "Movie night"));
        // its times show in the property's zone, which the app reads from the profile
        assertEquals("America/Chicago", Common.getResidentProfile(list).getPropertyTimeZone().getID());
        // paid when it was made: nothing to pay; it can be cancelled up to two days before
        assertEquals(View.GONE, reservation.findViewById(R.id.btn_fragment_concierge_reservation_pay).getVisibility());
        // Whether cancelling is offered is read from the options menu of the screen, not from a
        // view in the fragment.
        assertTrue(Shadows.shadowOf(list).getOptionsMenu().findItem(R.id.action_reservation_cancel).isVisible());

        // Cancelling asks twice: first a confirmation, then the result. press waits for each
        // dialog to close before the next wait starts.
        Shadows.shadowOf(list).clickMenuItem(R.id.action_reservation_cancel);
        press(waitForDialog("Do you want to cancel this reservation?"), DialogInterface.BUTTON_POSITIVE);
        press(waitForDialog("Your reservation #9003 is cancelled."), DialogInterface.BUTTON_POSITIVE);

        // back in the list, read again from the service
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(list) instanceof ConciergeReservationsFragment
                && AppHost.texts(list).contains("Canceled\n7PM - 9PM")));
        // The list was reloaded after the cancel, so this opens the refreshed reservation rather
        // than the one already viewed.
        clickRow(list, "Theater Room");
        View canceled = shown(list, ConciergeReservationFragment.class);
        assertShows(canceled, List.of("Canceled", "Reason for cancelling", "Cancelled by the resident"));
        // Once the reservation is cancelled, the menu entry is hidden again.
        assertFalse(Shadows.shadowOf(list).getOptionsMenu().findItem(R.id.action_reservation_cancel).isVisible());
    }

    @Test
    public void newReservationIsMadeItsChargesArePaidAndItsTimeIsNoLongerOffered() {
        // the amenity, its options (four hours, a note), a time tomorrow
        BlankActivity steps = openNewReservation();
        clickText(steps, "Clubhouse");
        View options = shown(steps, ConciergeReservationOptionsFragment.class);
        // Both requests must appear in the log before the screen's values are checked; otherwise
        // the options could be read before the second answer has filled them.
        assertTrue(AppHost.runUntil(() -> mService.requestTypes().contains("GetResourceDetails")
                && mService.requestTypes().contains("getResidentPreference")));
        // Lets the posted UI work run after the answers arrive.
        idle();
        // durations read "2 hours ", as the screen spells them
        assertShows(options, List.of("Booking Clubhouse", "For 2 HOURS ", "555-010-2000"));
        // Opens the duration drop-down; chooseOption finds the dialog as the latest one shown.
        options.findViewById(R.id.container_fragment_concierge_reservation_options_duration).performClick();
        chooseOption("4 hours");
        assertTrue(AppHost.texts(options).contains("For 4 HOURS "));
        ((TextView) options.findViewById(R.id.txt_fragment_concierge_reservation_options_notes)).setText("Book club");
        // Day 1 of the date strip is tomorrow, because pickDay counts positions from today.
        pickDay(options, 1);
        options.findViewById(R.id.btn_fragment_reservation_options_next).performClick();

        View times = shown(steps, ConciergeReservationTimeFragment.class);
        // The times list fills asynchronously after the options step, so this waits for a known
        // start time.
        assertTrue(AppHost.runUntil(() -> times(times).contains("6:00 PM")));
        // rowTexts returns the texts of the row that starts with 6:00 PM. Its second text is the
        // end, four hours later because of the duration picked above.
        assertEquals("10:00 PM", rowTexts(list(times, R.id.list_fragment_concierge_reservation_time), "6:00 PM").get(1));
        clickTime(times, "6:00 PM");

        // the review: the cost and the deposit are charged after it is made
        View review = shown(steps, ConciergeReservationNewReviewFragment.class);
        // Tomorrow with hour 18 and zeroed minutes formats under Locale.US as a month
        // abbreviation, day, year and "6:00 PM", the form the review uses.
        String start = format(tomorrowAt(18), "MMM d yyyy h:mm a");
        String end = format(tomorrowAt(22), "MMM d yyyy h:mm a");
        assertShows(review, List.of("Clubhouse", start, end, "$50.00", "$100.00", "RESERVE"));
        review.findViewById(R.id.btn_fragment_concierge_reservation_new_review_reserve).performClick();
        // The approval message puts a comma after the day, unlike the review and list texts.
        String made = "Your reservation #9004 of the Clubhouse on " + format(tomorrowAt(18), "MMM d, yyyy h:mm a")
                + " is approved.";
        press(waitForDialog(made), DialogInterface.BUTTON_POSITIVE);
        // After the approval is confirmed, the flow's activity finishes.
        assertTrue(AppHost.runUntil(steps::isFinishing));

        // it shows in the history; its charges are paid from the bank account
        BlankActivity list = openHistory();
        // The history row shows the day without a time and the range in short form.
        assertShows(list, List.of(format(tomorrowAt(18), "MMM d yyyy"), "Approved\n6PM - 10PM"));
        clickRow(list, format(tomorrowAt(18), "MMM d yyyy"));
        View reservation = shown(list, ConciergeReservationFragment.class);
        assertShows(reservation, List.of("Reservation #9004", "Clubhouse", "Book club", "$50.00", "$100.00"));
        reservation.findViewById(R.id.btn_fragment_concierge_reservation_pay).performClick();
        View pay = shown(list, ConciergeReservationPayFragment.class);
        // The pay screen loads its amounts from the service after it is shown.
        assertTrue(AppHost.runUntil(() -> AppHost.texts(pay).containsAll(List.of("$50.00", "$100.00"))));
        // its charges, one by one
        pay.findViewById(R.id.btn_fragment_concierge_reservation_pay_payment_details).performClick();
        View charges = shown(list, ConciergeReservationPayChargesFragment.class);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(charges).containsAll(List.of("Clubhouse rental", "$50.00",
                "Clubhouse deposit", "$100.00"))));
        // Going back from the charges list returns to the pay screen, which shown then waits for.
        list.onBackPressed();
        shown(list, ConciergeReservationPayFragment.class);
        // paying before choosing the account: the app asks to review
        View payAgain = AppHost.shownFragment(list).getView();
        payAgain.findViewById(R.id.btn_fragment_concierge_reservation_pay).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.texts(list).contains("Please review the information you entered.")));
        // Without a chosen account, the "paying from" title turns red to mark the missing field.
        assertEquals(Color.RED, ((TextView) payAgain.findViewById(R.id.title_fragment_concierge_reservation_pay_paying_from)).getCurrentTextColor());

        payAgain.findViewById(R.id.btn_fragment_concierge_reservation_pay_paying_from).performClick();
        // Accounts appear as tiles with masked numbers; the tile's text is how the test picks one.
        assertTrue(AppHost.runUntil(() -> AppHost.tiles(list).contains("*****6789")));
        AppHost.tile(list, "*****6789").performClick();
        // Picking the account returns to the pay screen. Its button then shows the total: $50.00
        // rental plus $100.00 deposit is $150.00.
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(list) instanceof ConciergeReservationPayFragment
                && AppHost.texts(list).contains("Pay $150.00")));
        View paying = AppHost.shownFragment(list).getView();
        // The bank account carries no fee, so the fee is $0.00 and the total stays $150.00.
        assertShows(paying, List.of("No fee", "$0.00", "$150.00"));
        paying.findViewById(R.id.btn_fragment_concierge_reservation_pay).performClick();
        press(waitForDialog("Your payment of $150.00 has been received. Confirmation number: 10431."), DialogInterface.BUTTON_POSITIVE);

        // read again: nothing left to pay; the payment is pending on the resident's account
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(list) instanceof ConciergeReservationsFragment
                && AppHost.texts(list).contains(format(tomorrowAt(18), "MMM d yyyy"))));
        clickRow(list, format(tomorrowAt(18), "MMM d yyyy"));
        View paid = shown(list, ConciergeReservationFragment.class);
        assertEquals(View.GONE, paid.findViewById(R.id.btn_fragment_concierge_reservation_pay).getVisibility());
        // The payment is written into the resident's PendingPayments in the service data. As the
        // only pending entry in this test, it is index 0.
        Element pending = pendingPayments().get(0);
        // The stored amount has no currency sign.
        assertEquals("150.00", ResidentWebService.text(pending, "Amount"));
        assertEquals("Reservation #9004 - Bank account *6789", ResidentWebService.text(pending, "Notes"));

        // its time is no longer offered (two-hour reservations: none may touch it)
        BlankActivity again = openNewReservation();
        clickText(again, "Clubhouse");
        shown(again, ConciergeReservationOptionsFragment.class);
        // Waits for a details request logged after the payment call, so the times come from data
        // that includes the new reservation rather than from the earlier load.
        assertTrue(AppHost.runUntil(() -> mService.requestTypes().lastIndexOf("GetResourceDetails")
                > mService.requestTypes().lastIndexOf("PayReservationCharges")));
        idle();
        again.findViewById(R.id.btn_fragment_reservation_options_next).performClick();
        View offered = shown(again, ConciergeReservationTimeFragment.class);
        // Same day as the reservation made above, which runs 6 to 10 PM.
        pickDay(offered, 1);
        assertTrue(AppHost.runUntil(() -> times(offered).contains("12:00 PM")));
        // A 3:00 PM slot ends at 5:00 PM, clear of 6:00 PM, so it stays offered.
        assertTrue(times(offered).contains("3:00 PM"));
        // A 4:00 PM slot would end exactly at 6:00 PM and is still left out, so touching the
        // reservation counts as a conflict. 8:00 PM to 10:00 PM overlaps it.
        for (String taken : List.of("4:00 PM", "5:00 PM", "6:00 PM", "7:00 PM", "8:00 PM")) {
            assertFalse(taken, times(offered).contains(taken));
        }
    }

    // endregion

    // region Rules and error paths

    @Test
    public void amenityPaidUpFrontIsPaidAsItIsReserved() {
        BlankActivity steps = openNewReservation();
        clickText(steps, "Theater Room");
        shown(steps, ConciergeReservationOptionsFragment.class);
        assertTrue(AppHost.runUntil(() -> mService.requestTypes().contains("GetResourceDetails")));
        idle();
        // its instructions are shown with the options
        assertNotNull(waitForDialog("No food in the theater room."));
        // Dismissed so that the Next button below it can be tapped.
        ShadowDialog.getLatestDialog().dismiss();
        steps.findViewById(R.id.btn_fragment_reservation_options_next).performClick();
        View times = shown(steps, ConciergeReservationTimeFragment.class);
        pickDay(times, 2);
        assertTrue(AppHost.runUntil(() -> times(times).contains("7:00 PM")));
        clickTime(times, "7:00 PM");

        // An amenity paid up front goes to a payment step instead of the review step.
        View payment = shown(steps, ConciergeReservationNewPaymentFragment.class);
        assertShows(payment, List.of("Theater Room", "$25.00", "The rental is paid as you reserve.", "Reserve"));
        payment.findViewById(R.id.btn_fragment_concierge_reservation_new_payment_pay).performClick();
        // Paying before an account is chosen shows the review message instead of calling the
        // service.
        assertTrue(AppHost.runUntil(() -> AppHost.texts(steps).contains("Please review the information you entered.")));

        payment.findViewById(R.id.btn_fragment_concierge_reservation_new_payment_paying_from).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.tiles(steps).contains("************4242")));
        // The card's fee: 2.95 percent of $25.00 is about $0.74, below the $1.00 floor, so the fee
        // is $1.00 and the total is $26.00.
        AppHost.tile(steps, "************4242").performClick();
        // the card's fee: 2.95 percent, at least $1.00
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(steps) instanceof ConciergeReservationNewPaymentFragment
                && AppHost.texts(steps).contains("Pay $26.00 and reserve")));
        View paying = AppHost.shownFragment(steps).getView();
        assertShows(paying, List.of("Convenience fee", "$1.00", "$26.00"));
        paying.findViewById(R.id.btn_fragment_concierge_reservation_new_payment_pay).performClick();
        // One dialog confirms both the payment and the approval, with the time two days ahead at 7
        // PM.
        press(waitForDialog("Your payment of $26.00 has been received. Confirmation number: 10431. Your reservation #9004 of "
                + "the Theater Room on " + format(dayAt(2, 19), "MMM d, yyyy h:mm a") + " is approved."), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.runUntil(steps::isFinishing));

        // in the history, paid: nothing to pay
        BlankActivity list = openHistory();
        clickRow(list, format(dayAt(2, 19), "MMM d yyyy"));
        View reservation = shown(list, ConciergeReservationFragment.class);
        assertShows(reservation, List.of("Reservation #9004", "Theater Room", "$25.00"));
        assertEquals(View.GONE, reservation.findViewById(R.id.btn_fragment_concierge_reservation_pay).getVisibility());
        // The notes name the reservation and the masked card.
        assertEquals("Reservation #9004 - Visa *4242", ResidentWebService.text(pendingPayments().get(0), "Notes"));
        // The fee charged is stored with the payment, without a currency sign.
        assertEquals("1.00", ResidentWebService.text(pendingPayments().get(0), "Fee"));
    }

    @Test
    public void timesLeaveOutTheStandingBookingsAndACancelledReservationFreesItsTime() {
        // every Saturday the yoga class has the clubhouse from 9 to 11
        int saturday = daysUntil(Calendar.SATURDAY);
        BlankActivity steps = openNewReservation();
        clickText(steps, "Clubhouse");
        shown(steps, ConciergeReservationOptionsFragment.class);
        assertTrue(AppHost.runUntil(() -> mService.requestTypes().contains("GetResourceDetails")));
        idle();
        steps.findViewById(R.id.btn_fragment_reservation_options_next).performClick();
        View times = shown(steps, ConciergeReservationTimeFragment.class);
        pickDay(times, saturday);
        assertTrue(AppHost.runUntil(() -> times(times).contains("12:00 PM")));
        // The yoga class runs 9 to 11, so an 8:00 AM two-hour slot overlaps it at 9, and a 10:00
        // AM slot overlaps it until 11.
        assertFalse(times(times).contains("8:00 AM"));
        assertFalse(times(times).contains("10:00 AM"));
        // On that Saturday, 8:00 PM is the last start offered.
        assertEquals("8:00 PM", times(times).get(times(times).size() - 1));
        pickDay(times, saturday + 1);
        // The next day has no standing booking, so 8:00 AM is offered again.
        assertTrue(AppHost.runUntil(() -> times(times).contains("8:00 AM")));

        // the resident's clubhouse party on October 16, 2027 from 6 to 10 PM takes those times; cancelled, it frees them
        int party = (int) java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.now(), java.time.LocalDate.of(2027, 10, 16));
        pickDay(times, party);
        assertTrue(AppHost.runUntil(() -> times(times).contains("3:00 PM")));
        // 3:00 PM to 5:00 PM is clear of the party, but 6:00 PM is inside it.
        assertFalse(times(times).contains("6:00 PM"));
        BlankActivity list = openHistory();
        clickRow(list, "Oct 16 2027");
        shown(list, ConciergeReservationFragment.class);
        Shadows.shadowOf(list).clickMenuItem(R.id.action_reservation_cancel);
        press(waitForDialog("Do you want to cancel this reservation?"), DialogInterface.BUTTON_POSITIVE);
        press(waitForDialog("Your reservation #9001 is cancelled."), DialogInterface.BUTTON_POSITIVE);
        // The cancel reached the service data, not just the screen.
        assertEquals("Canceled", ResidentWebService.text(reservation("9001"), "Status"));
        // Switching to another day and back makes the time screen show the party's day again after
        // the cancel.
        pickDay(times, party + 1);
        pickDay(times, party);
        assertTrue(AppHost.runUntil(() -> times(times).contains("6:00 PM")));
    }

    @Test
    public void serviceRefusalsAreShown() {
        // the office cancelled the reservation meanwhile: the app shows why it can't be cancelled again
        BlankActivity list = openHistory();
        clickRow(list, "Oct 16 2027");
        View reservation = shown(list, ConciergeReservationFragment.class);
        // The status changes in the service data after the screen has loaded, so the app still
        // offers cancelling.
        ResidentWebService.put(reservation("9001"), "Status", "Canceled");
        Shadows.shadowOf(list).clickMenuItem(R.id.action_reservation_cancel);
        press(waitForDialog("Do you want to cancel this reservation?"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(list).contains("This reservation can no longer be cancelled.")));
        // After the refusal, the reservation view stays shown rather than returning to the list.
        assertTrue(AppHost.shownFragment(list) instanceof ConciergeReservationFragment);

        // the time picked is booked meanwhile (the property's weekly booking of the grill from 11 to noon): the service
        // refuses it and the review says so
        BlankActivity steps = openNewReservation();
        clickText(steps, "Grill Station");
        View options = shown(steps, ConciergeReservationOptionsFragment.class);
        assertTrue(AppHost.runUntil(() -> mService.requestTypes().contains("GetResourceDetails")));
        idle();
        pickDay(options, 2);
        options.findViewById(R.id.btn_fragment_reservation_options_next).performClick();
        View times = shown(steps, ConciergeReservationTimeFragment.class);
        assertTrue(AppHost.runUntil(() -> times(times).contains("11:00 AM")));
        clickTime(times, "11:00 AM");
        View review = shown(steps, ConciergeReservationNewReviewFragment.class);
        // A weekly booking, built in the service's own XML document, on the same weekday as the
        // slot picked (EEEE gives the day name), covering 11:00 to 12:00.
        Element booking = mService.data().getOwnerDocument().createElement("Booking");
        booking.setAttribute("Id", "8002");
        booking.setAttribute("Day", format(dayAt(2, 11), "EEEE"));
        booking.setAttribute("Start", "11:00");
        booking.setAttribute("End", "12:00");
        // Appended to the amenity whose Id is 12 only after the time was picked, so the time
        // screen still offered it.
        ResidentWebService.find(ResidentWebService.child(mService.data(), "Amenities"), "Amenity", "Id", "12").appendChild(booking);
        review.findViewById(R.id.btn_fragment_concierge_reservation_new_review_reserve).performClick();
        press(waitForDialog("This time is no longer available. Please choose another time."), DialogInterface.BUTTON_POSITIVE);
        // The refusal leaves the review shown so another time can be chosen.
        assertTrue(AppHost.shownFragment(steps) instanceof ConciergeReservationNewReviewFragment);
        // nothing was reserved
        assertEquals(3, ResidentWebService.elements((Element) reservation("9001").getParentNode(), "Reservation").size());
    }

    @Test
    public void durationPickedWithoutATapOnTheDayIsTheReservationsDuration() {
        BlankActivity steps = openNewReservation();
        clickText(steps, "Clubhouse");
        View options = shown(steps, ConciergeReservationOptionsFragment.class);
        assertTrue(AppHost.runUntil(() -> mService.requestTypes().contains("GetResourceDetails")));
        idle();
        // The duration is changed, but no day is tapped on this screen.
        options.findViewById(R.id.container_fragment_concierge_reservation_options_duration).performClick();
        chooseOption("4 hours");
        // no tap on a day of the options: the four hours are the reservation's all the same
        options.findViewById(R.id.btn_fragment_reservation_options_next).performClick();
        View times = shown(steps, ConciergeReservationTimeFragment.class);
        // The day is picked only on the time screen.
        pickDay(times, 1);
        assertTrue(AppHost.runUntil(() -> times(times).contains("6:00 PM")));
        // The end is still four hours after the start, so the choice made without a day tap was
        // kept.
        assertEquals("10:00 PM", rowTexts(list(times, R.id.list_fragment_concierge_reservation_time), "6:00 PM").get(1));
    }

    @Test
    public void freeTimesThatCannotBeLoadedShowTheServicesMessage() {
        BlankActivity steps = openNewReservation();
        clickText(steps, "Clubhouse");
        shown(steps, ConciergeReservationOptionsFragment.class);
        assertTrue(AppHost.runUntil(() -> mService.requestTypes().contains("GetResourceDetails")));
        // Waits until no call is in flight, so stopping the service affects only the times
        // request.
        assertTrue(AppHost.runUntilCallsDone());
        // the service can't be reached as the times are asked for
        mService.stop();
        steps.findViewById(R.id.btn_fragment_reservation_options_next).performClick();
        View times = shown(steps, ConciergeReservationTimeFragment.class);
        // Only the connection message must show, not the general error text.
        AppHost.waitFor(times, steps.getString(R.string.system_connection_error));
        assertFalse(AppHost.texts(times).contains(steps.getString(R.string.err_msg_general)));
    }

    @Test
    public void feeTheServiceRefusesKeepsTheCostAndIsAskedForAgainOnPay() {
        BlankActivity steps = openNewReservation();
        clickText(steps, "Theater Room");
        shown(steps, ConciergeReservationOptionsFragment.class);
        assertTrue(AppHost.runUntil(() -> mService.requestTypes().contains("GetResourceDetails")));
        idle();
        // waitForDialog returns the instruction dialog, which is dismissed so the flow can go on.
        waitForDialog("No food in the theater room.").dismiss();
        steps.findViewById(R.id.btn_fragment_reservation_options_next).performClick();
        View times = shown(steps, ConciergeReservationTimeFragment.class);
        pickDay(times, 2);
        assertTrue(AppHost.runUntil(() -> times(times).contains("7:00 PM")));
        clickTime(times, "7:00 PM");
        shown(steps, ConciergeReservationNewPaymentFragment.class)
                .findViewById(R.id.btn_fragment_concierge_reservation_new_payment_paying_from).performClick();
        // The tiles are loaded before the card is removed, so the app still offers it.
        assertTrue(AppHost.runUntil(() -> AppHost.tiles(steps).contains("************4242")));

        // the card is removed meanwhile: the service refuses its fee
        Element resident = resident();
        Element cards = ResidentWebService.child(ResidentWebService.child(resident, "Payments"), "CreditCards");
        // Removes the card whose number ends in 4242; findFirst().get() fails the test if no such
        // card exists.
        cards.removeChild(ResidentWebService.elements(cards, "CreditCard").stream()
                .filter(card -> ResidentWebService.text(card, "Card_Num").endsWith("4242")).findFirst().get());
        AppHost.tile(steps, "************4242").performClick();
        View payment = shown(steps, ConciergeReservationNewPaymentFragment.class);
        // The service's refusal of the fee is shown on the payment step.
        AppHost.waitFor(steps, "The payment account was not found.");
        // The refused fee leaves the cost at $25.00.
        assertEquals("$25.00", ((TextView) payment.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_cost)).getText().toString());

        // paying asks for the fee again, not "no charges"
        int asked = java.util.Collections.frequency(mService.requestTypes(), "GetReservationConvenienceFee");
        payment.findViewById(R.id.btn_fragment_concierge_reservation_new_payment_pay).performClick();
        assertTrue(AppHost.runUntil(() -> java.util.Collections.frequency(mService.requestTypes(), "GetReservationConvenienceFee") > asked));
        // Waits for all calls to end before checking that "no charge" text never showed.
        assertTrue(AppHost.runUntilCallsDone());
        assertFalse(AppHost.texts(steps).contains(steps.getString(R.string.concierge_reservation_no_charge)));
    }

    // endregion

    // region Helpers

    /** The reservation history, as the home screen's menu opens it */
    private BlankActivity openHistory() {
        // Returns only after "Grill Station" shows, so callers see a loaded list.
        BlankActivity list = AppHost.start(BlankActivity.class, AppHost.clickMenuEntry(mHome, "Reservations"));
        AppHost.waitFor(list, "Grill Station");
        return list;
    }

    /** A new reservation, as the home screen's menu opens it: the amenities */
    private BlankActivity openNewReservation() {
        // Returns only after the amenity choices have loaded.
        BlankActivity steps = AppHost.start(BlankActivity.class, AppHost.clickMenuEntry(mHome, "Reserve an Amenity"));
        AppHost.waitFor(steps, "Theater Room");
        return steps;
    }

    /** The sample resident's record in the stand-in's data */
    private Element resident() {
        // Finds the account by its user name, then the resident inside it by cross-reference id.
        return ResidentWebService.find(ResidentWebService.find(mService.data(), "Account", "Username",
                "jane.resident@example.com"), "Resident", "UserXRefID", "XREF-5001-7001");
    }

    private List<Element> pendingPayments() {
        // The resident's pending payment entries in document order; tests read index 0.
        Element resident = resident();
        return ResidentWebService.elements(ResidentWebService.child(ResidentWebService.child(resident, "Payments"),
                "PendingPayments"), "PendingTran");
    }

    private Element reservation(final String id) {
        Element resident = resident();
        // The resident's reservation with this Id.
        return ResidentWebService.find(ResidentWebService.child(resident, "Reservations"), "Reservation", "Id", id);
    }

    /** The view of the fragment of the type that the screen shows */
    private static View shown(final BlankActivity screen, final Class<? extends Fragment> type) {
        // Waits for both the type and a created view, since a fragment can be shown before its
        // view exists. The type's simple name is the failure message.
        assertTrue(type.getSimpleName(), AppHost.runUntil(() -> type.isInstance(AppHost.shownFragment(screen))
                && AppHost.shownFragment(screen).getView() != null));
        // Lets the fragment's posted work settle before its view is returned.
        idle();
        return AppHost.shownFragment(screen).getView();
    }

    private static void assertShows(final Object screen, final List<String> texts) {
        // Collects texts from a whole activity or from one view, depending on what is passed.
        List<String> shown = screen instanceof Activity ? AppHost.texts((Activity) screen) : AppHost.texts((View) screen);
        List<String> missing = new ArrayList<>(texts);
        // removeAll drops every match, so what is left is exactly the expected texts not on
        // screen. An empty expected list always passes.
        missing.removeAll(shown);
        assertTrue("missing " + missing + " in " + shown, missing.isEmpty());
    }

    private static void idle() {
        // Advances the main looper's clock by 500 ms and runs the tasks that fall due, which lets
        // delayed posts and animations finish.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Taps the day of the date strip that is the number of days from today */
    private static void pickDay(final View root, final int days) {
        RecyclerView strip = root.findViewById(R.id.container_view_weekly_calendar);
        // The strip's position equals days from today. It is scrolled there and laid out 20000
        // pixels wide so that the holder for that position exists.
        strip.scrollToPosition(days);
        AppHost.layOut(strip, 20000, 300);
        RecyclerView.ViewHolder day = strip.findViewHolderForAdapterPosition(days);
        // Fails with the day count if that position was not laid out.
        assertNotNull("day " + days, day);
        day.itemView.performClick();
        idle();
    }

    /** The times the time screen offers */
    private static List<String> times(final View root) {
        List<String> times = new ArrayList<>();
        // Only laid-out children are read, so list() first lays the list out 20000 pixels tall to
        // fit every row.
        RecyclerView list = list(root, R.id.list_fragment_concierge_reservation_time);
        for (int i = 0; i < list.getChildCount(); i++) {
            times.add(((TextView) list.getChildAt(i).findViewById(R.id.lbl_list_item_simple_title)).getText().toString());
        }
        return times;
    }

    private static void clickTime(final View root, final String time) {
        RecyclerView list = list(root, R.id.list_fragment_concierge_reservation_time);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.lbl_list_item_simple_title)).getText().toString().equals(time)) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        // Fails when no row shows that time.
        throw new AssertionError(time + " is not offered");
    }

    /** A list laid out tall enough to hold all its rows */
    private static RecyclerView list(final View root, final int id) {
        RecyclerView list = root.findViewById(id);
        AppHost.layOut(list, 1080, 20000);
        return list;
    }

    private static List<String> rowTexts(final RecyclerView list, final String first) {
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = AppHost.texts(list.getChildAt(i));
            // Matches on the row's first text. For example, the 6:00 PM row yields a list whose
            // next text is its end time.
            if (!texts.isEmpty() && texts.get(0).equals(first)) {
                return texts;
            }
        }
        throw new AssertionError(first);
    }

    /** Clicks the row of a list that shows the text */
    private static void clickRow(final Activity screen, final String text) {
        AppHost.waitFor(screen, text);
        View view = AppHost.textView(screen.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        // Climbs from the label to the list's direct child, the row view that handles the click.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** Clicks the view that shows the text (a button of the amenities) */
    private static void clickText(final Activity screen, final String text) {
        // Taps the view that shows this text itself, with no search for a parent row.
        View view = AppHost.textView(screen.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
        idle();
    }

    /** Taps the option of the drop-down dialog the screen opened */
    private static void chooseOption(final String option) {
        // Lets the drop-down dialog appear before it is looked up as the latest dialog.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.recycler_dialog_drop_down_options);
        // Laid out tall so every option row is a child.
        AppHost.layOut(list, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = AppHost.textView(list.getChildAt(i), option);
            if (row == null) {
                // When no exact match exists, a shown text that trims to the option counts, such
                // as a label with a trailing space.
                for (String shown : AppHost.texts(list.getChildAt(i))) {
                    if (shown.trim().equals(option)) {
                        row = AppHost.textView(list.getChildAt(i), shown);
                    }
                }
            }
            if (row != null) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError(option + " is not an option: " + AppHost.texts(list));
    }

    private static Dialog waitForDialog(final String text) {
        // Waits for the dialog; the assertion below then fails with the text if it never showed.
        AppHost.runUntil(() -> AppHost.dialogWith(text) != null);
        Dialog dialog = AppHost.dialogWith(text);
        assertNotNull("dialog " + text, dialog);
        return dialog;
    }

    private static void press(final Dialog dialog, final int which) {
        // The app shows both framework and AppCompat alert dialogs, so the button is taken through
        // whichever class this one is.
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        }
        // Waits until the dialog closes, so the next step sees what the press caused.
        AppHost.runUntil(() -> !dialog.isShowing());
        idle();
    }

    /** Days from today until the next such weekday (today's is a week away: its times may have passed) */
    private static int daysUntil(final int weekday) {
        // Adding 7 keeps the difference non-negative. For example, on a Thursday (5) with Saturday
        // (7), (7 - 5 + 7) % 7 gives 2.
        int days = (weekday - Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 7) % 7;
        // On the weekday itself the modulo gives 0, which becomes 7.
        return days == 0 ? 7 : days;
    }

    private static Calendar tomorrowAt(final int hour) {
        return dayAt(1, hour);
    }

    private static Calendar dayAt(final int days, final int hour) {
        Calendar day = Calendar.getInstance();
        // Today's date plus the day offset, rolling over month ends.
        day.add(Calendar.DAY_OF_MONTH, days);
        day.set(Calendar.HOUR_OF_DAY, hour);
        // Zeroed below the hour so the formatted times read whole hours, such as 7:00 PM.
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private static String format(final Calendar calendar, final String pattern) {
        // Locale.US keeps English month and day names whatever the default locale, so they match
        // the screen's texts.
        return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
    }

    // endregion
}
