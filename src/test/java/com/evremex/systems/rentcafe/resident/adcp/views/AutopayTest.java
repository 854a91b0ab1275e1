/*
 * Drives the autopay screens and the one-time wallet checkout through the app's activities and
 * fragments under Robolectric. A local ResidentWebService answers as the payment services and
 * holds the resident's data as an XML DOM. Each test signs in the sample resident before it runs
 * and stops the service after. Tests that change the resident's configuration sign in again so the
 * app reloads it. Steps run the main looper with idle or wait with AppHost.runUntil, then assert
 * on both the screen's texts and the elements the service saved. PostingWebView, installed as a
 * shadow, records what a WebView posts so the checkout page can be submitted.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.adcp.controls.RadioTextView;
import com.sylatix.commerce.CheckoutButton;
import com.sylatix.commerce.CommerceWebSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

import java.util.List;
import java.util.Map;

import stubs.host.AppHost;
import stubs.host.PostingWebView;
import stubs.host.WebPage;
import stubs.webservice.ResidentWebService;

/**
 * Autopay (job 20) and wallet pay (job 21), from the sign-in of the sample resident, the autopay opened as the
 * navigation opens it, with the stand-in web service answering as the property's autopay and payment services.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class AutopayTest {

    /**
     * Started fresh for each test, so saved autopays and checkouts do not carry over.
     */
    private ResidentWebService mService;
    /**
     * Reassigned by tests that sign in again after changing the service data.
     */
    private Activity mHome;

    @Before
    public void setUp() throws Exception {
        mService = AppHost.startWebService();
        // Every test starts signed in as the same sample resident.
        mHome = AppHost.signIn("jane.resident@example.com", "Sample#2026");
    }

    @After
    public void tearDown() {
        mService.stop();
    }

    // region Jobs

    @Test
    public void fixedAutopayIsSetUpShownAndDeleted() {
        BlankActivity screen = openAutopay();
        // Opens the kinds menu and picks the roommates kind, which lists fixed and variable
        // payments.
        chooseKind(screen, "Pay with roommates");
        Fragment view = AppHost.shownFragment(screen);
        assertTrue(view instanceof PaymentAutopayViewFragment);
        // No fixed payment exists yet.
        assertTrue(AppHost.texts(screen).contains("Add a fixed payment"));

        // set up: the 10th, $500 from the bank account
        clickButton(screen, "SET UP", 0);
        // SET UP at index 0 opens the payment editor for the first offered payment, the fixed one.
        PaymentAutopayPaymentViewFragment payment = (PaymentAutopayPaymentViewFragment) AppHost.shownFragment(screen);
        // The lease charges load after the editor shows, so this waits for them.
        assertTrue(AppHost.runUntil(() -> AppHost.texts(screen).contains("Your monthly lease charges")));
        assertTrue(AppHost.texts(screen).contains("$1,525.00"));
        // Both selections are matched against the spinner adapters' items, so the texts must match
        // exactly.
        select(screen, R.id.spinner_fragment_autopay_payment_view_account, "Bank account *****6789");
        select(screen, R.id.spinner_fragment_autopay_payment_view_day, "10th");
        ((EditText) screen.findViewById(R.id.txt_fragment_autopay_payment_view_amount)).setText("500");
        // Saving first shows a review alert; nothing is stored until it is confirmed.
        screen.findViewById(R.id.btn_fragment_autopay_payment_view_save).performClick();

        // the review: the day is after the late fee starts
        AlertDialog review = alert("Review your autopay");
        // The message is read as plain text from the alert's standard message view.
        String message = String.valueOf(((TextView) review.findViewById(android.R.id.message)).getText());
        assertTrue(message, message.contains("Pay $500.00 each month"));
        assertTrue(message, message.contains("Payments after the 5th of the month may carry a late fee."));
        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // saved: the autopay starts again and shows the payment
        AlertDialog saved = alert("Thank You");
        assertTrue(String.valueOf(((TextView) saved.findViewById(android.R.id.message)).getText())
                .contains("A confirmation was sent to jane.resident@example.com."));
        saved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the thank-you alert, the autopay view reloads and lists the new payment.
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof PaymentAutopayViewFragment
                && AppHost.texts(screen).contains("Pay $500.00 each month")));
        assertTrue(AppHost.texts(screen).contains("Pay on the 10th from Bank account *****6789"));
        // no end date: it shows from when it starts
        assertTrue(AppHost.texts(screen).toString(), AppHost.texts(screen).stream()
                .anyMatch(text -> text.matches("From [A-Z][a-z]{2} \\d{1,2}, \\d{4}")));
        // The service saved exactly one fixed payment.
        assertEquals(1, elements("FixedPayments", "FixedPayment").size());

        // delete it from its own screen
        clickButton(screen, "VIEW", 0);
        // VIEW opens the saved payment in the same editor fragment, now with a delete button.
        assertTrue(AppHost.shownFragment(screen) instanceof PaymentAutopayPaymentViewFragment);
        screen.findViewById(R.id.btn_fragment_autopay_payment_view_delete).performClick();
        alert("Are you sure?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for three things: the start screen is shown; an info request came after the delete
        // (for info, delete, info, lastIndexOf gives 2 against an indexOf of 1); and the action
        // button is visible again.
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof PaymentAutopayStartFragment
                && mService.requestTypes().lastIndexOf("GetNewStyleAutoPayInfo") > mService.requestTypes().indexOf("DeleteNewStyleAutoPayFixed")
                && ((BottomMenuBar) screen.findViewById(R.id.bmb_fragment_autopay_start_action)).getActionButton().getVisibility() == View.VISIBLE));
        // The service no longer holds any fixed payment.
        assertTrue(elements("FixedPayments", "FixedPayment").isEmpty());
    }

    @Test
    public void variableChargePaymentIsSetUp() {
        BlankActivity screen = openAutopay();
        chooseKind(screen, "Pay with roommates");
        // The roommates kind also lists variable charges, here utilities.
        assertTrue(AppHost.texts(screen).containsAll(List.of("VARIABLE MONTHLY CHARGES", "Utilities")));

        // the utilities: 100 percent up to $150 on the 1st, by the Visa card
        clickButton(screen, "SET UP", 1);
        // Index 1 is the second SET UP button on the screen, for the utilities charge, whose
        // editor title is in upper case.
        assertEquals("UTILITIES", text(screen, R.id.lbl_fragment_autopay_payment_view_title));
        select(screen, R.id.spinner_fragment_autopay_payment_view_account, "Visa ************4242");
        select(screen, R.id.spinner_fragment_autopay_payment_view_day, "1st");
        ((EditText) screen.findViewById(R.id.txt_fragment_autopay_payment_view_percentage)).setText("100");
        ((EditText) screen.findViewById(R.id.txt_fragment_autopay_payment_view_amount)).setText("150");
        screen.findViewById(R.id.btn_fragment_autopay_payment_view_save).performClick();
        AlertDialog review = alert("Review your autopay");
        // With the card account, the review states the convenience fee.
        assertTrue(message(review).contains("Convenience fee applies to each payment: 2.95 percent plus 0.00."));
        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        alert("Thank You").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the autopay view shows the charge's payment
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof PaymentAutopayViewFragment
                && AppHost.texts(screen).contains("Pay on the 1st from Visa ************4242")));
        // The view shows the percentage and the cap together.
        assertTrue(AppHost.texts(screen).contains("PAY100% up to $150.00"));
        // The service stored the card's account id and the percentage.
        Element utilities = elements("VariableCharges", "VariableCharge").get(0);
        assertEquals("CC-801", ResidentWebService.text(utilities, "Account"));
        assertEquals("100", ResidentWebService.text(utilities, "Percent"));
    }

    @Test
    public void pwioPaymentWithRoommateSharesIsSetUp() throws Exception {
        BlankActivity screen = openAutopay();
        // The pay-what-I-owe kind shows the average monthly charges and its own set-up offer.
        chooseKind(screen, "Pay what I owe");
        assertTrue(AppHost.texts(screen).containsAll(List.of("PAY WHAT I OWE", "Your average monthly charges are $1,495.80.", "Set up autopay")));
        clickButton(screen, "SET UP", 0);

        // the monthly charges it pays: the ledger's by month, and next month's lease charges
        screen.findViewById(R.id.btn_fragment_autopay_payment_view_monthly_charges).performClick();
        // Runs the queued main-thread work so the charges fragment is added.
        idle();
        RecyclerView charges = screen.findViewById(R.id.list_fragment_payment_auto_pay_new_style_pwio_monthly_charges);
        // Waits for all eleven rows: month headers, charges and the total.
        assertTrue(AppHost.runUntil(() -> charges.getAdapter() != null && charges.getAdapter().getItemCount() == 11));
        // Laid out 1080 by 20000 so the RecyclerView creates views for all eleven rows, not just
        // those a screen-sized height would fit.
        AppHost.layOut(charges, 1080, 20000);
        List<String> shown = AppHost.texts(charges);
        // Checks headers for past and future months, a charge line and the total.
        assertTrue(shown.toString(), shown.containsAll(List.of("Recent charges (Nov 2026)", "Rent - November 2026", "$1,450.00",
                "Recent charges (Jan 2027)", "Future charges (Feb 2027)", "Total", "$1,525.00")));
        // Returns to the payment editor.
        screen.getSupportFragmentManager().popBackStack();
        idle();

        // Sam's share from 40 to 30 percent
        screen.findViewById(R.id.btn_fragment_autopay_payment_view_roommates).performClick();
        idle();
        EditText share = screen.findViewById(R.id.txt_list_item_auto_pay_new_style_pwio_edit_roommate);
        // The roommate's share starts at 40.00%.
        assertEquals("40.00%", share.getText().toString());
        // Digits typed into the share field are read with the last two as decimals, so 3000
        // becomes 30.00%.
        share.setText("3000");
        assertEquals("30.00%", share.getText().toString());
        // Saving the shares returns to the payment editor.
        screen.findViewById(R.id.btn_fragment_payment_auto_pay_new_style_pwio_edit_roommates_save).performClick();
        idle();

        // the rest, up to $1,200, from the bank account on the 3rd
        assertTrue(AppHost.shownFragment(screen) instanceof PaymentAutopayPaymentViewFragment);
        select(screen, R.id.spinner_fragment_autopay_payment_view_account, "Bank account *****6789");
        select(screen, R.id.spinner_fragment_autopay_payment_view_day, "3rd");
        ((EditText) screen.findViewById(R.id.txt_fragment_autopay_payment_view_amount)).setText("1200");
        screen.findViewById(R.id.btn_fragment_autopay_payment_view_save).performClick();
        AlertDialog review = alert("Review your autopay");
        // The review lists the roommate's share as 30.0%.
        assertTrue(message(review), message(review).contains("Sam Roommate pays 30.0%"));
        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        alert("Thank You").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the autopay now opens on the PWIO payment
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof PaymentAutopayViewFragment
                && AppHost.texts(screen).contains("Pay on the 3rd from Bank account *****6789")));
        assertTrue(AppHost.texts(screen).contains("UP TO $1,200.00"));
        // The saved pay-what-I-owe payment is read from the resident's AutoPay element.
        Element pwio = ResidentWebService.child(ResidentWebService.child(resident(), "AutoPay"), "PWIO");
        assertEquals("ACH-701", ResidentWebService.text(pwio, "Account"));
        // The roommate percentage is stored with two decimals.
        assertEquals("30.00", ResidentWebService.text(ResidentWebService.child(ResidentWebService.child(pwio, "Roommates"), "Roommate"), "Percentage"));
    }

    @Test
    public void oldStyleAutopayShowsTheChargesAndWhatTheAutopaysPay() {
        // a property without the payment manager: the old-style autopay
        Element account = ResidentWebService.find(mService.data(), "Account", "Username", "jane.resident@example.com");
        // Turning the payment manager off in the resident's profile selects the old-style autopay.
        ResidentWebService.put(ResidentWebService.child(account, "ResProfileForApp"), "UsePaymentManager", "false");
        // Signs in again so the app loads the changed profile.
        mHome = AppHost.signIn("jane.resident@example.com", "Sample#2026");

        BlankActivity screen = AppHost.openScreen(mHome, PaymentAutopayStartFragment.class, null);
        // The remaining amount is the total charges less what autopay covers: 1,525.00 - 1,000.00
        // = 525.00.
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof PaymentAutopayOldStyleFragment
                && "$525.00".equals(text(screen, R.id.lbl_fragment_payment_auto_pay_old_style_remaining_amount))));
        assertEquals("$1,525.00", text(screen, R.id.lbl_fragment_payment_auto_pay_old_style_total_charges));
        assertEquals("$1,000.00", text(screen, R.id.lbl_fragment_payment_auto_pay_old_style_current_auto_pay));
        RecyclerView list = screen.findViewById(R.id.list_fragment_payment_auto_pay_old_style);
        // Laid out tall so that every charge row exists as a view.
        AppHost.layOut(list, 1080, 20000);
        assertTrue(AppHost.texts(list).containsAll(List.of("Rent", "$1,450.00", "Parking", "$75.00")));
        // The old style never asks for the new-style information.
        assertFalse(mService.requestTypes().contains("GetNewStyleAutoPayInfo"));
    }

    @Test
    public void walletCheckoutNotCompletedIsCancelledAndCompletedBecomesAPayment() throws Exception {
        // The digits 10000 mean $100.00, the last two digits being cents.
        PaymentMakeOneTimeActivity payment = startWalletPayment("10000");
        ViewGroup wallet = payment.findViewById(R.id.section_fragment_payment_accounts_masterpass);
        // Waits for the wallet section to hold exactly one CheckoutButton.
        assertTrue(AppHost.runUntil(() -> wallet.getChildCount() == 1 && wallet.getChildAt(0) instanceof CheckoutButton));
        CheckoutButton button = (CheckoutButton) wallet.getChildAt(0);

        // the wallet answers that the checkout was not completed: the app cancels it at the service
        button.performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.dialogWith("Your payment was cancelled.") != null));
        // The service recorded the checkout as cancelled.
        assertEquals("Cancelled", checkouts().get(0).getAttribute("Status"));
        // 102.95 is the 100.00 entered plus 2.95, which is 2.95 percent of it.
        assertEquals("102.95", checkouts().get(0).getAttribute("payTotal"));
        // Dismissed so the next dialog lookup finds the confirmation and not this one.
        AppHost.dialogWith("Your payment was cancelled.").dismiss();

        // completed with the wallet's transaction: the processor's page authorises it and the service makes it a payment
        CommerceWebSdk.completeNextCheckout("MP-TX-7001");
        // The second click runs the checkout that CommerceWebSdk was told to complete with a
        // transaction id.
        button.performClick();
        WebView page = payment.findViewById(R.id.web_activity_payment_make_one_time_checkout);
        // PostingWebView records the last URL posted to the checkout page's WebView; a non-null
        // value means the page was loaded.
        assertTrue(AppHost.runUntil(() -> ((PostingWebView) Shadow.extract(page)).getLastPostUrl() != null));
        // Submits the posted page's form with its Continue button and no extra fields.
        WebPage.posted(page).submit(Map.of(), "Continue");
        Dialog confirmation = dialog("Thank You");
        // The confirmation shows the same total and the service's confirmation number.
        assertTrue(message(confirmation), message(confirmation).startsWith("Your payment of $102.95 has been received. Confirmation number: 10431"));
        // The second checkout is the completed one, while the first stays cancelled.
        Element paid = checkouts().get(1);
        assertEquals("Paid", paid.getAttribute("Status"));
        assertEquals("MP-TX-7001", paid.getAttribute("TransactionId"));
        // The paid checkout also became a pending payment with the transaction in its notes.
        Element pending = ResidentWebService.child(ResidentWebService.child(resident(), "Payments"), "PendingPayments");
        assertEquals("Payment - Masterpass MP-TX-7001", ResidentWebService.text(ResidentWebService.child(pending, "PendingTran"), "Notes"));
    }

    // endregion

    // region Rules and error paths

    @Test
    public void setUpIsCheckedByTheAppAndByTheService() {
        BlankActivity screen = openAutopay();
        chooseKind(screen, "Pay with roommates");
        clickButton(screen, "SET UP", 0);
        // One error label shows both the app's messages and the service's.
        TextView error = screen.findViewById(R.id.lbl_fragment_autopay_payment_view_error);

        // no amount: the app asks for one and does not call the service
        screen.findViewById(R.id.btn_fragment_autopay_payment_view_save).performClick();
        // The empty amount is checked locally, so idle alone is enough, with no wait for a reply.
        idle();
        assertEquals("Enter an amount of more than zero.", error.getText().toString());
        // No fixed-payment request was sent.
        assertFalse(mService.requestTypes().contains("GetNewStyleAutoPayFixedInfo"));

        // more than the lease charges: the service refuses it, and nothing is saved
        ((EditText) screen.findViewById(R.id.txt_fragment_autopay_payment_view_amount)).setText("2000");
        // 2,000 is above the $1,525.00 monthly charges, so the service refuses it and the app
        // shows the service's message.
        screen.findViewById(R.id.btn_fragment_autopay_payment_view_save).performClick();
        assertTrue(AppHost.runUntil(() -> error.getVisibility() == View.VISIBLE
                && "Your fixed payments can't be more than your monthly charges of $1,525.00.".equals(error.getText().toString())));
        // The refused payment was not saved.
        assertTrue(elements("FixedPayments", "FixedPayment").isEmpty());

        // a variable charge needs its percentage
        screen.getSupportFragmentManager().popBackStack();
        // Back to the autopay view, then on to the variable charge's editor.
        idle();
        clickButton(screen, "SET UP", 1);
        screen.findViewById(R.id.btn_fragment_autopay_payment_view_save).performClick();
        idle();
        // A variable charge with no percentage fails the app's own check.
        assertEquals("Enter a percentage from 1 to 100.",
                ((TextView) screen.findViewById(R.id.lbl_fragment_autopay_payment_view_error)).getText().toString());
    }

    @Test
    public void oneKindOfAutopayAtATime() {
        // with a PWIO payment, the autopay opens on it and offers no fixed or variable payments
        Element pwio = ResidentWebService.child(ResidentWebService.child(resident(), "AutoPay"), "PWIO");
        // Setting an account, a day and a start date on the PWIO element makes a pay-what-I-owe
        // payment exist before the screen opens.
        ResidentWebService.put(pwio, "Account", "ACH-701");
        ResidentWebService.put(pwio, "PayOnDay", "1");
        ResidentWebService.put(pwio, "StartDate", "1/1/2027");
        BlankActivity screen = AppHost.openScreen(mHome, PaymentAutopayStartFragment.class, null);
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof PaymentAutopayViewFragment
                && AppHost.texts(screen).contains("Pay on the 1st from Bank account *****6789")));
        // While it exists, the fixed payment offer is hidden.
        assertFalse(AppHost.texts(screen).contains("Add a fixed payment"));

        // cancelling the autopay deletes it
        clickButton(screen, "Cancel autopay", 0);
        // The confirmation alert asks before every autopay payment is cancelled.
        alert("Cancel all your autopay payments?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // deleted, both kinds are offered again
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(screen) instanceof PaymentAutopayStartFragment
                && ((BottomMenuBar) screen.findViewById(R.id.bmb_fragment_autopay_start_action)).getActionButton().getVisibility() == View.VISIBLE));
        // Cancelling cleared the stored account to an empty value.
        assertEquals("", ResidentWebService.text(pwio, "Account"));
        chooseKind(screen, "Pay with roommates");
        // With no autopay left, the roommates kind offers fixed payments again.
        assertTrue(AppHost.texts(screen).contains("Add a fixed payment"));
    }

    @Test
    public void walletCheckoutIsOfferedOnlyWhereTheBuildAndPropertyAllowIt() {
        // this white-label build never offers Masterpass, even where the property supports it
        enableMasterpassAtTheProperty();
        // Signs in again so the app loads the property configuration set just above.
        mHome = AppHost.signIn("jane.resident@example.com", "Sample#2026");
        PaymentMakeOneTimeActivity payment = AppHost.startPayment(mHome);
        AppHost.enterAmount(payment, "10000");
        next(payment);
        // The section stays gone, and the payment detail's flag stays false.
        assertEquals(View.GONE, payment.findViewById(R.id.section_fragment_payment_accounts_masterpass).getVisibility());
        assertFalse(payment.getPaymentDetail().isMasterpassEnabled());

        // where the property turns Masterpass off meanwhile, the service refuses the checkout
        payment = startWalletPayment("10000");
        ViewGroup wallet = payment.findViewById(R.id.section_fragment_payment_accounts_masterpass);
        assertTrue(AppHost.runUntil(() -> wallet.getChildCount() == 1));
        // Support is withdrawn after the button is shown, so only the service can refuse the
        // checkout.
        Element config = ResidentWebService.child(ResidentWebService.child(resident(), "Payments"), "PayConfig");
        ResidentWebService.put(config, "IsMasterpassSupported", "false");
        wallet.getChildAt(0).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.dialogWith("Masterpass is not available for your property.") != null));
        // The refusal records no checkout.
        assertTrue(checkouts().isEmpty());
    }



    /** The autopay as the navigation menu opens it, once it has loaded */
    private BlankActivity openAutopay() {
        // Opens the start fragment in a BlankActivity, as the navigation does.
        BlankActivity screen = AppHost.openScreen(mHome, PaymentAutopayStartFragment.class, null);
        // Waits for the info request and for the start fragment to be either replaced or ready:
        // the negation holds once another fragment shows or the action button is visible. The
        // wait's result is not asserted.
        AppHost.runUntil(() -> mService.requestTypes().contains("GetNewStyleAutoPayInfo") && !(AppHost.shownFragment(screen) instanceof PaymentAutopayStartFragment
                && ((BottomMenuBar) screen.findViewById(R.id.bmb_fragment_autopay_start_action)).getActionButton().getVisibility() != View.VISIBLE));
        // Runs whatever main-thread work is left after the wait.
        idle();
        return screen;
    }

    /** The menu bar's action: the kinds of autopay, one chosen */
    private static void chooseKind(final BlankActivity screen, final String kind) {
        ((BottomMenuBar) screen.findViewById(R.id.bmb_fragment_autopay_start_action)).getActionButton().performClick();
        // Runs the click's work so the options dialog is shown.
        idle();
        // The kinds list is in the most recently created dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.recycler_dialog_drop_down_options);
        // Laid out tall so that every option row is a child to search.
        AppHost.layOut(list, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            RadioTextView row = (RadioTextView) list.getChildAt(i);
            // Rows are RadioTextView, and the match is on their exact text.
            if (kind.equals(row.getText())) {
                row.performClick();
                // Waits for the dialog to close before the chosen kind's screen is used.
                AppHost.runUntil(() -> !dialog.isShowing());
                idle();
                return;
            }
        }
        // Reached when no row has the text.
        throw new AssertionError(kind + " is not a kind of autopay offered");
    }

    /** Clicks the screen's n-th button with the text */
    private static void clickButton(final Activity screen, final String text, final int index) {
        List<Button> buttons = new java.util.ArrayList<>();
        // Walks the window's whole view tree, starting from the decor view.
        collectButtons(screen.getWindow().getDecorView(), text, buttons);
        // Fails, listing the screen's texts, when fewer than index + 1 matching buttons exist.
        assertTrue(text + " is not on the screen: " + AppHost.texts(screen), buttons.size() > index);
        buttons.get(index).performClick();
        idle();
    }

    private static void collectButtons(final View view, final String text, final List<Button> buttons) {
        // A view that is not VISIBLE is skipped along with all its children, so hidden buttons are
        // never counted.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // contentEquals compares against the button's CharSequence text; buttons are collected in
        // depth-first order, which the index follows.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            buttons.add((Button) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectButtons(((ViewGroup) view).getChildAt(i), text, buttons);
            }
        }
    }

    private static void select(final Activity screen, final int spinnerId, final String item) {
        Spinner spinner = screen.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are compared with equals against the whole text, so only an item equal to the
            // string matches.
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                // Runs the selection listener's queued work.
                idle();
                return;
            }
        }
        throw new AssertionError(item + " is not an item of the list");
    }

    /** The alert dialog with the title that the app shows, once it shows it */
    private static AlertDialog alert(final String title) {
        // A one-element array lets the lambda store the found dialog, since a captured local must
        // be effectively final.
        final AlertDialog[] found = new AlertDialog[1];
        assertTrue("no dialog " + title, AppHost.runUntil(() -> (found[0] = showing(title)) != null));
        return found[0];
    }

    private static AlertDialog showing(final String title) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searched newest first, so a later dialog with the same title wins.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            // Only dialogs that are still showing have their title checked.
            TextView label = dialog.isShowing() ? dialog.findViewById(R.id.alertTitle) : null;
            if (dialog instanceof AlertDialog && label != null && title.contentEquals(label.getText())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** The one-time payment of an amount (digits, the last two the cents) up to its accounts, where Masterpass is
     *  on: the property supports it (its payment configuration) and the build offers it (this white-label build does
     *  not, PaymentConfigGetWs: the test stands for one that does, setting what the configuration would) */
    private PaymentMakeOneTimeActivity startWalletPayment(final String digits) {
        // The property's support is set in the service data before signing in, so the app loads
        // it.
        enableMasterpassAtTheProperty();
        mHome = AppHost.signIn("jane.resident@example.com", "Sample#2026");
        PaymentMakeOneTimeActivity payment = AppHost.startPayment(mHome);
        // The build's side is set on the payment detail directly.
        payment.getPaymentDetail().setMasterpassEnabled(true);
        // The amount is entered as digits, then next moves on to the accounts step.
        AppHost.enterAmount(payment, digits);
        next(payment);
        return payment;
    }

    private void enableMasterpassAtTheProperty() {
        Element config = ResidentWebService.child(ResidentWebService.child(resident(), "Payments"), "PayConfig");
        ResidentWebService.put(config, "IsMasterpassSupported", "true");
        ResidentWebService.put(config, "MasterpassCheckoutIdAndroid", "CHK-MAPLE-01");
        Element account = ResidentWebService.find(mService.data(), "Account", "Username", "jane.resident@example.com");
        // The profile's VoyagerVersion is also set as part of enabling the wallet at the property.
        ResidentWebService.put(ResidentWebService.child(account, "ResProfileForApp"), "VoyagerVersion", "70S");
    }

    private static void next(final PaymentMakeOneTimeActivity payment) {
        // The select-account button moves to PaymentAccountsFragment; the wait also needs its view
        // built and the accounts grid showing Add Account.
        payment.findViewById(R.id.btn_fragment_payment_make_one_time_select_payment_account).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.paymentStep(payment) instanceof PaymentAccountsFragment && AppHost.paymentStep(payment).getView() != null
                && AppHost.texts((View) payment.findViewById(R.id.grid_fragment_payment_accounts)).contains("Add Account")));
    }

    /** The checkouts started at the property's payment processor */
    private List<Element> checkouts() {
        // The Checkout elements under the resident's WalletPay element.
        return ResidentWebService.elements(ResidentWebService.child(resident(), "WalletPay"), "Checkout");
    }

    private static Dialog dialog(final String text) {
        // Waits for a dialog with the text, then looks it up again for the caller.
        assertTrue("no dialog " + text, AppHost.runUntil(() -> AppHost.dialogWith(text) != null));
        return AppHost.dialogWith(text);
    }

    private static String message(final Dialog dialog) {
        // The text of the dialog's standard message view.
        return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    private static String text(final Activity screen, final int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    /** The resident's autopay data at the stand-in */
    private List<Element> elements(final String parent, final String tag) {
        Element autoPay = ResidentWebService.child(resident(), "AutoPay");
        // The children with the tag under the named parent inside the resident's AutoPay element.
        return ResidentWebService.elements(ResidentWebService.child(autoPay, parent), tag);
    }

    private Element resident() {
        Element account = ResidentWebService.find(mService.data(), "Account", "Username", "jane.resident@example.com");
        // The resident with this UserXRefID inside the sample account.
        return ResidentWebService.find(account, "Resident", "UserXRefID", "XREF-5001-7001");
    }

    private static void idle() {
        // Runs the tasks queued on the main looper that are due now, without advancing the clock.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    // endregion
}
