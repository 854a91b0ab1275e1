/*
 * Drives the resident app's payment screens under Robolectric and checks what they show, and what
 * they store in the web service's data, against fixed sample data. Each test signs the sample
 * resident in against a freshly started web service, opens a screen or the one-time payment flow
 * from the home activity, and taps through it. It then waits with AppHost.runUntil for fragments,
 * list rows or dialogs to appear. The private helpers at the end wrap the repeated steps: moving
 * through the payment steps, opening account detail screens, finding and pressing dialogs, and
 * reading the resident's payment elements from the service's document.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.adcp.controls.RadioBalanceView;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.host.AppHost;
import stubs.host.WebPage;
import stubs.webservice.ResidentWebService;

/**
 * Payments: the balance (job 16), the one-time payment (job 17), the payment accounts (job 18) and the recent activity
 * (job 19), from the sign-in of the sample resident, opened as the navigation opens them (the payment as the home
 * screen's Pay button starts it), with the stand-in web service answering as the property's payment service.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

    /**
     * Started again before every test, so each test sees the same sample data; the requests it
     * records and the elements it holds are what the assertions check.
     */
    private ResidentWebService mService;
    /**
     * The signed-in home activity; every screen and payment flow here is opened from it.
     */
    private Activity mHome;

    /**
     * Runs before each test: the service must be up before signIn, which talks to it.
     */
    @Before
    public void setUp() throws Exception {
        mService = AppHost.startWebService();
        mHome = AppHost.signIn("jane.resident@example.com", "Sample#2026");
    }

    /**
     * Stops the service after each test, including tests that already stopped it to simulate a
     * failed connection.
     */
    @After
    public void tearDown() {
        mService.stop();
    }

    // region Jobs

    @Test
    public void balanceListsTheUnpaidCharges() {
        // Rows load in the background, so the test waits for the adapter to have at least one item
        // before reading them.
        BlankActivity screen = AppHost.openScreen(mHome, PaymentBalanceFragment.class, null);
        RecyclerView list = screen.findViewById(R.id.recycler_fragment_payment_recent_activity_content);
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getItemCount() > 0));

        // oldest first, each day's date heading its first charge
        assertEquals(List.of(List.of("Utilities - December 2026", "$62.40"),
                List.of("Jan 1, 2027", "Rent - January 2027", "$1,450.00"),
                List.of("Parking - January 2027", "$75.00")), AppHost.rows(list));
        // The action bar title is set by the fragment and read here as the screen's label.
        assertEquals("ACCOUNT BALANCE", screen.getSupportActionBar().getTitle().toString());
        // Confirms the rows came from the unpaid-charges request and not from another source.
        assertTrue(mService.requestTypes().contains("GetUnpaidCharges"));
    }

    /**
     * Pays twice against the same data, so the second payment starts from the reduced balance and
     * gets the next confirmation number.
     */
    @Test
    public void oneTimePaymentsFromABankAccountAndACardShowInTheBalanceAndActivity() {
        // from the bank account: no fee
        PaymentMakeOneTimeActivity payment = AppHost.startPayment(mHome);
        // The total balance is the three unpaid charges: 62.40 + 1,450.00 + 75.00 = 1,587.40.
        assertTrue(AppHost.texts(payment).containsAll(List.of("Pay total balance", "$1,587.40", "Pay a custom amount")));
        // Amounts are typed as digits whose last two are cents: "30000" is $300.00.
        AppHost.enterAmount(payment, "30000");
        next(payment);
        chooseAccount(payment, "JANE RESIDENT");
        // Amount, fee, total, button: the bank account adds no fee, so 300.00 + 0.00 = 300.00.
        assertEquals(List.of("$300.00", "$0.00", "$300.00", "PAY $300.00"), confirmation(payment));
        assertEquals("Your payment of $300.00 has been received. Confirmation number: 10431\n\n"
                + "Your payment is being processed.\n\nIt will appear on your statement as MAPLE COURT APTS.\n\n"
                + "Your payment is pending until the property posts it.", pay(payment));
        // Pressing Done on the confirmation ends the payment activity.
        assertTrue(payment.isFinishing());

        // from the credit card: the card's fee rule, 2.95 percent
        payment = AppHost.startPayment(mHome);
        // The balance after the first payment: 1,587.40 − 300.00 = 1,287.40.
        assertTrue(AppHost.texts(payment).contains("$1,287.40"));
        AppHost.enterAmount(payment, "10000");
        next(payment);
        chooseAccount(payment, "VISA CC");
        // The card fee is 2.95 percent: 100.00 × 0.0295 = 2.95, total 102.95; the activity later
        // lists only the 100.00 amount.
        assertEquals(List.of("$100.00", "$2.95", "$102.95", "PAY $102.95"), confirmation(payment));
        assertTrue(pay(payment).startsWith("Your payment of $102.95 has been received. Confirmation number: 10432"));

        // the balance: the utilities and then the rent were paid, oldest first
        BlankActivity balance = AppHost.openScreen(mHome, PaymentBalanceFragment.class, null);
        RecyclerView charges = balance.findViewById(R.id.recycler_fragment_payment_recent_activity_content);
        assertTrue(AppHost.runUntil(() -> charges.getAdapter().getItemCount() > 0));
        // The 400.00 paid clears the oldest charge first: 400.00 − 62.40 = 337.60 goes to rent,
        // leaving 1,450.00 − 337.60 = 1,112.40; parking is untouched.
        assertEquals(List.of(List.of("Rent - January 2027", "$1,112.40"), List.of("Parking - January 2027", "$75.00")), AppHost.rows(charges));

        // the activity: both payments are pending, the newest first
        BlankActivity activity = AppHost.openScreen(mHome, PaymentRecentActivityFragment.class, null);
        RecyclerView rows = activity.findViewById(R.id.recycler_fragment_payment_recent_activity_content);
        // Nine rows: the seven posted rows the plain ledger test counts, plus the two payments
        // just made.
        assertTrue(AppHost.runUntil(() -> rows.getAdapter().getItemCount() == 9));
        List<List<String>> pending = new ArrayList<>();
        for (List<String> row : AppHost.rows(rows)) {
            if (row.contains("Pending")) {
                // Keeps the last three cells (description, status, amount), so a row that also
                // carries a date heading compares the same as one without.
                pending.add(row.subList(row.size() - 3, row.size()));
            }
        }
        assertEquals(List.of(List.of("Payment - Visa ************4242", "Pending", "-$100.00"),
                List.of("Payment - Bank account *****6789", "Pending", "-$300.00")), pending);
    }

    /**
     * Follows one bank account through its whole life: added in the payment flow, refused for
     * payment, submitted, verified with the test deposit, then deleted from Payment Accounts.
     */
    @Test
    public void bankAccountIsAddedSubmittedVerifiedAndDeleted() {
        // added while paying (the payment asks the service what the resident may pay with)
        PaymentMakeOneTimeActivity payment = AppHost.startPayment(mHome);
        ((RadioBalanceView) payment.findViewById(R.id.rbv_CurrentBalance)).getRadioButton().performClick();
        next(payment);
        addAccount(payment, "Bank Account");
        // Waits for both the fragment and its view, since the fields below are looked up in that
        // view.
        assertTrue(AppHost.runUntil(() -> AppHost.paymentStep(payment) instanceof PaymentAccountBankFragment && AppHost.paymentStep(payment).getView() != null));
        View form = AppHost.paymentStep(payment).getView();
        type(form, R.id.txt_fragment_payment_account_bank_name, "Jane Resident");
        type(form, R.id.txt_fragment_payment_account_bank_account_number, "55501234");
        type(form, R.id.txt_fragment_payment_account_bank_account_number_confirm, "55501234");
        type(form, R.id.txt_fragment_payment_account_bank_routing_number, "011000015");
        type(form, R.id.txt_fragment_payment_account_bank_routing_number_confirm, "011000015");
        // Picks checking as the account type before submitting.
        form.findViewById(R.id.btn_fragment_payment_account_bank_checking).performClick();
        form.findViewById(R.id.btn_fragment_payment_account_bank_submit).performClick();
        // Pressing OK returns the flow to the accounts list.
        press(waitForDialog("Your bank account has been added. It will be available for payments once it has been verified."),
                DialogInterface.BUTTON_POSITIVE);

        // back on the list it shows, and can't pay until it is verified
        assertTrue(AppHost.runUntil(() -> AppHost.paymentStep(payment) instanceof PaymentAccountsFragment && AppHost.tiles(payment).contains("*****1234")));
        // The new tile shows the number masked to its last four digits.
        AppHost.tile(payment, "*****1234").performClick();
        assertNotNull(waitForDialog("Please verify this bank account in Payment Accounts before paying from it."));
        Element bank = bankAccount("55501234");
        // The stored verification status right after the account is added; the later steps check
        // how it changes.
        assertEquals("10", ResidentWebService.text(bank, "VerificationStatus"));
        // Closes the payment so Payment Accounts is opened fresh from home.
        payment.finish();

        // in Payment Accounts: submit it, and the bank sends a test deposit
        BlankActivity accounts = openAccounts();
        // The subtitle and buttons of the bank screen depend on the account's verification status,
        // so the screen is reopened after each step.
        View account = openBankAccount(accounts, "*****1234");
        assertEquals("Submit this bank account for verification.", text(account, R.id.lbl_fragment_payment_account_bank_subtitle));
        account.findViewById(R.id.btn_fragment_payment_account_bank_verify).performClick();
        press(waitForDialog("Your bank account has been submitted. A test deposit will reach it soon."), DialogInterface.BUTTON_POSITIVE);
        // The deposit amount is generated by the service on submit, so it is read back from the
        // service's data rather than fixed in the test.
        String deposit = ResidentWebService.text(bank, "TestDeposit");
        assertEquals("2", ResidentWebService.text(bank, "VerificationStatus"));

        // verify it with the deposit from the statement; a wrong amount is refused first
        account = openBankAccount(accounts, "*****1234");
        assertEquals("Verify this bank account before you pay from it.", text(account, R.id.lbl_fragment_payment_account_bank_subtitle));
        // "99" means $0.99 and is expected not to equal the deposit.
        verify(account, "99");
        assertNotNull(waitForDialog("The amount does not match the test deposit."));
        // Drops the decimal point so the dialog gets digits with the last two as cents; a stored
        // deposit of "0.37" would be typed as "037".
        verify(account, deposit.replace(".", ""));
        press(waitForDialog("Your bank account has been verified."), DialogInterface.BUTTON_POSITIVE);
        // After the correct amount, the status changes again to the value a verified account
        // holds.
        assertEquals("0", ResidentWebService.text(bank, "VerificationStatus"));

        // delete it
        account = openBankAccount(accounts, "*****1234");
        // Once verified, the same submit button becomes the delete button.
        assertEquals("Review your bank account.", text(account, R.id.lbl_fragment_payment_account_bank_subtitle));
        Button delete = account.findViewById(R.id.btn_fragment_payment_account_bank_submit);
        assertEquals("DELETE ACCOUNT", delete.getText().toString());
        delete.performClick();
        press(waitForDialog("Are you sure?"), DialogInterface.BUTTON_POSITIVE);
        // Also requires the other bank account's tile, so the wait ends only on a reloaded list,
        // not on one that is still empty.
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(accounts) instanceof PaymentAccountsFragment
                && !AppHost.tiles(accounts).contains("*****1234") && AppHost.tiles(accounts).contains("*****6789")));
        // The account must be gone from the service's data as well as from the screen.
        assertNull(bankAccount("55501234"));
    }

    /**
     * Reads the posted ledger as shown by the recent activity screen, which uses a single request
     * for ledger and pending items.
     */
    @Test
    public void recentActivityListsThePostedLedger() {
        BlankActivity screen = AppHost.openScreen(mHome, PaymentRecentActivityFragment.class, null);
        RecyclerView list = screen.findViewById(R.id.recycler_fragment_payment_recent_activity_content);
        // Seven posted entries in the sample data, and no pending payments yet.
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getItemCount() == 7));

        // newest first, in one call to her property's ledger service; charges add, payments take away
        List<List<String>> rows = AppHost.rows(list);
        // Rows carry a leading date cell only where a date heading is shown, so rows have two or
        // three cells.
        assertEquals(List.of("Parking - January 2027", "+$75.00"), rows.get(0));
        assertEquals(List.of("Rent - January 2027", "+$1,450.00"), rows.get(1));
        assertEquals(List.of("Dec 15, 2026", "Utilities - December 2026", "+$62.40"), rows.get(2));
        // A payment's amount is shown with a minus sign, a charge's with a plus.
        assertEquals(List.of("Dec 2, 2026", "Payment - thank you", "-$1,450.00"), rows.get(3));
        assertEquals(List.of("Nov 1, 2026", "Rent - November 2026", "+$1,450.00"), rows.get(6));
        assertEquals("Recent Activity", screen.getSupportActionBar().getTitle().toString());
        // The single combined request; the older-service test checks the two-request path instead.
        assertTrue(mService.requestTypes().contains("GetRecentAndPendingActivity"));
    }

    // endregion

    // region Payment rules

    @Test
    public void amountsOutsideThePaymentRulesAreRefused() {
        // the property takes no partial payments, but takes prepayments
        ResidentWebService.put(payments("PayConfig"), "PartialAllowed", "false");
        // Amounts are entered in cents as digits, so each case below divides by 100.
        PaymentMakeOneTimeActivity payment = AppHost.startPayment(mHome);
        // One error label holds the message for each refused amount; the test reads it after every
        // Next.
        TextView error = payment.findViewById(R.id.lbl_fragment_payment_make_onetime_step_one_error);

        // nothing entered
        ((RadioBalanceView) payment.findViewById(R.id.rbv_CustomBalance)).getRadioButton().performClick();
        next(payment);
        // An empty custom amount is refused like an amount of zero.
        assertEquals("Please enter an amount greater than zero.", error.getText().toString());
        // more than a payment may be (the profile's 5,000)
        AppHost.enterAmount(payment, "600000");
        next(payment);
        assertEquals("A payment can't be more than $5,000.00.", error.getText().toString());
        // more than 1,000 over the balance of 1,587.40
        AppHost.enterAmount(payment, "260000");
        next(payment);
        assertEquals("You can pay at most $1,000.00 more than your balance.", error.getText().toString());
        // less than the balance
        AppHost.enterAmount(payment, "1000");
        next(payment);
        assertEquals("Partial payments are not accepted: please pay the full balance.", error.getText().toString());
        // A refused amount keeps the flow on the first step.
        assertTrue(AppHost.paymentStep(payment) instanceof PaymentMakeOneTimeStepOneFrag);

        // 12.60 over the balance pays every charge and leaves a credit
        AppHost.enterAmount(payment, "160000");
        next(payment);
        // A valid amount clears the label left by the previous refusal.
        assertEquals("", error.getText().toString());
        chooseAccount(payment, "JANE RESIDENT");
        assertTrue(pay(payment).startsWith("Your payment of $1,600.00 has been received."));
        BlankActivity balance = AppHost.openScreen(mHome, PaymentBalanceFragment.class, null);
        RecyclerView charges = balance.findViewById(R.id.recycler_fragment_payment_recent_activity_content);
        // Only one row remains: every charge is paid, and the 1,600.00 − 1,587.40 = 12.60 surplus
        // shows as a credit.
        assertTrue(AppHost.runUntil(() -> charges.getAdapter().getItemCount() == 1));
        // Cells 1 and 2 skip the leading date cell of the row.
        assertEquals(List.of("Unapplied credit", "-$12.60"), AppHost.rows(charges).get(0).subList(1, 3));
    }

    /**
     * Pays through an outside provider whose pages load into the activity's WebView; the test
     * fills those pages through WebPage.
     */
    @Test
    public void thirdPartyPaymentIsMadeOnTheProvidersPage() throws Exception {
        PaymentMakeOneTimeActivity payment = AppHost.startPayment(mHome);
        AppHost.enterAmount(payment, "20000");
        next(payment);
        chooseAccount(payment, "PayPal");
        // the provider's fee rule: 0.50 and 3.5 percent
        assertEquals(List.of("$200.00", "$7.50", "$207.50", "PAY $207.50"), confirmation(payment));
        WebView page = payment.findViewById(R.id.web_activity_payment_make_one_time_checkout);

        // cancelled on the provider's page: nothing is paid
        payment.findViewById(R.id.btn_fragment_payment_make_one_time_confirm_payment).performClick();
        // The WebView is hidden until the provider's page is loaded.
        assertTrue(AppHost.runUntil(() -> page.getVisibility() == View.VISIBLE));
        // Submits the page's Cancel with no fields filled in.
        WebPage.of(page).submit(Map.of(), "Cancel");
        // The wait is not asserted; the next line fails if the dialog never appears.
        AppHost.runUntil(() -> dialogWith("Your payment was cancelled.") != null);
        assertNotNull(waitForDialog("Your payment was cancelled."));
        // A cancelled payment returns to the confirmation step, so it can be confirmed again.
        assertTrue(AppHost.paymentStep(payment) instanceof PaymentMakeOneTimeStepThreeFrag);

        // paid there: the provider asks to sign in first
        payment.findViewById(R.id.btn_fragment_payment_make_one_time_confirm_payment).performClick();
        assertTrue(AppHost.runUntil(() -> page.getVisibility() == View.VISIBLE));
        // An empty e-mail gets the provider's sign-in prompt back, not a payment.
        WebPage provider = WebPage.of(page).submit(Map.of("Email", ""), "Pay");
        assertTrue(provider.html().contains("Please sign in with your e-mail address."));
        provider.submit(Map.of("Email", "jane.resident@example.com"), "Pay");
        // The confirmation number is the first in a fresh service, since the cancelled attempt
        // created no payment.
        assertTrue(AppHost.runUntil(() -> dialogWith("Your payment of $207.50 has been received. Confirmation number: 10431\n\n"
                + "It will appear on your statement as MAPLE COURT APTS.\n\nYour payment is pending until the property posts it.") != null));
        assertTrue(ResidentWebService.text(pendingPayments().get(0), "Notes").startsWith("Payment - PayPal"));
        // Exactly one pending payment was stored: the cancel added none.
        assertEquals(1, pendingPayments().size());
    }

    @Test
    public void paymentClosesWhenItsInformationCannotBeLoaded() {
        // Stopping the service first makes every request of the flow fail.
        mService.stop();
        // Builds the payment intent by hand with the resident's profile extra, since
        // AppHost.startPayment may expect the flow to load.
        Intent intent = new Intent(mHome, PaymentMakeOneTimeActivity.class)
                .putExtra("bundle_key_selected_profile", Common.getResidentProfile(mHome));
        PaymentMakeOneTimeActivity payment = AppHost.start(PaymentMakeOneTimeActivity.class, intent);
        assertTrue(AppHost.runUntil(() -> dialogWith(mHome.getString(R.string.system_connection_error)) != null));
        // No payment step fragment is shown when the payment information never arrived.
        assertNull(AppHost.paymentStep(payment));
        press(waitForDialog(mHome.getString(R.string.system_connection_error)), DialogInterface.BUTTON_POSITIVE);
        // Dismissing the connection error closes the payment activity.
        assertTrue(AppHost.runUntil(payment::isFinishing));
    }

    @Test
    public void paymentAccountsThatCannotBeLoadedLeaveNoLoadingDialog() {
        // With the service stopped, the accounts list request fails.
        mService.stop();
        BlankActivity accounts = AppHost.openScreen(mHome, PaymentAccountsFragment.class, null);
        // Waits for AppHost to report the started calls finished before checking for a leftover
        // loading dialog.
        assertTrue(AppHost.runUntilCallsDone());
        assertTrue(AppHost.shownFragment(accounts) instanceof PaymentAccountsFragment);
        // The failed load must still dismiss its loading dialog; the list fragment stays shown.
        assertNull(dialogWith(mHome.getString(R.string.system_loading)));
    }

    // endregion

    // region Payment accounts: cards and settings

    @Test
    public void cardIsAddedAndEditedOnTheProcessorsPageAndDeleted() throws Exception {
        // a new credit card while paying: the processor refuses a wrong number, then takes the card
        PaymentMakeOneTimeActivity payment = AppHost.startPayment(mHome);
        ((RadioBalanceView) payment.findViewById(R.id.rbv_CurrentBalance)).getRadioButton().performClick();
        next(payment);
        addAccount(payment, "Credit Card");
        // Waits until the processor's form has loaded in the WebView, since the fragment's view is
        // the WebView itself.
        assertTrue(AppHost.runUntil(() -> AppHost.paymentStep(payment) instanceof PaymentAccountCardEditFragment
                && WebPage.of((WebView) AppHost.paymentStep(payment).getView()).html().contains("CardNumber")));
        WebPage page = WebPage.of((WebView) AppHost.paymentStep(payment).getView());
        Map<String, String> card = Map.of("CardNumber", "4111111111111112", "NameOnCard", "Jane Resident",
                "ExpMonth", "9", "ExpYear", "2030", "Zip", "62701");
        // The processor refuses this number and shows its error on the same page.
        assertTrue(page.submit(card, "Save").html().contains("The card number is not valid."));
        // Spaces in the card number are accepted by the processor.
        page.submit(Map.of("CardNumber", "4111 1111 1111 1111", "NameOnCard", "Jane Resident", "ExpMonth", "9",
                "ExpYear", "2030", "Zip", "62701"), "Save");
        // The saved card shows as a new tile masked to its last four digits.
        assertTrue(AppHost.runUntil(() -> AppHost.paymentStep(payment) instanceof PaymentAccountsFragment && AppHost.tiles(payment).contains("************1111")));
        payment.finish();

        // in Payment Accounts: the Visa changed on the processor's page to a MasterCard
        BlankActivity accounts = openAccounts();
        View visa = openCard(accounts, "************4242");
        // Heading, network and masked number of the card's view screen, read before editing.
        assertEquals(List.of("CREDIT CARD", "Visa", "************4242"), List.of(text(visa, R.id.lbl_fragment_view_card_account_heading),
                ((FormEditText) visa.findViewById(R.id.input_fragment_view_card_account_network)).getValue(),
                ((FormEditText) visa.findViewById(R.id.input_fragment_view_card_account_card_number)).getValue()));
        // The edit menu item opens the processor's page for the card shown.
        Shadows.shadowOf(accounts).clickMenuItem(R.id.action_edit_general);
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(accounts) instanceof PaymentAccountCardEditFragment
                && WebPage.of((WebView) AppHost.shownFragment(accounts).getView()).html().contains("CardNumber")));
        WebPage.of((WebView) AppHost.shownFragment(accounts).getView()).submit(Map.of("CardNumber", "5555555555554444",
                "NameOnCard", "Jane Resident", "ExpMonth", "12", "ExpYear", "2031", "Zip", "62701"), "Save");
        // After saving, the app returns to the card's view screen, and Back then returns to the
        // list.
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(accounts) instanceof PaymentAccountCardViewFragment));
        accounts.onBackPressed();
        // The tile follows the new card: a new network label and the new last four digits.
        assertTrue(AppHost.runUntil(() -> AppHost.tiles(accounts).contains("MASTERCARD CC") && AppHost.tiles(accounts).contains("************4444")));
        assertFalse(AppHost.tiles(accounts).contains("************4242"));

        // delete the new Visa
        View added = openCard(accounts, "************1111");
        added.findViewById(R.id.btn_fragment_view_card_account_network_delete).performClick();
        press(waitForDialog("Are you sure?"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(accounts) instanceof PaymentAccountsFragment
                && !AppHost.tiles(accounts).contains("************1111") && AppHost.tiles(accounts).contains("************4444")));
        // Checks that the page fetch, the processor's response and the delete all reached the
        // service.
        assertTrue(mService.requestTypes().containsAll(List.of("GetPaymentProcessorPage", "PostPaymentProcessorResponse", "DeleteCreditCard")));
    }

    /**
     * Saves the refund account and the Text to Pay settings through their drop-down dialogs, then
     * checks both the screen and the stored attributes.
     */
    @Test
    public void refundAndTextToPaySettingsAreSavedAndReadAgain() {
        BlankActivity accounts = openAccounts();
        View view = AppHost.shownFragment(accounts).getView();
        // Placeholders show until a choice is saved; waiting for them means the screen has loaded.
        assertTrue(AppHost.runUntil(() -> AppHost.texts(view).containsAll(List.of("Select a debit card", "Select a default account"))));
        assertTrue(AppHost.texts(view).contains("Refunds can go to a debit card of yours. A fee of $1.50 applies to each refund."));

        // refunds to the debit card
        view.findViewById(R.id.btn_fragment_payment_accounts_refund_account).performClick();
        Dialog refund = AppHost.shownDialog();
        // Only the debit card is offered for refunds.
        assertEquals(List.of("MasterCard ************5100"), options(refund));
        choose(refund, 0);
        refund.findViewById(R.id.btn_dialog_drop_down_options_positive).performClick();
        press(waitForDialog("Your refund account has been saved."), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(view).contains("MasterCard DB")));
        // The refund choice is stored as the chosen card's account id.
        assertEquals("802", payments("Refund").getAttribute("AccountId"));

        // Text to Pay from the bank account, with a PIN of at least four
        view.findViewById(R.id.btn_fragment_payment_accounts_text_to_pay).performClick();
        Dialog textToPay = AppHost.shownDialog();
        // Text to Pay offers the bank account and both cards, in this order.
        assertEquals(List.of("Jane Resident Chk *****6789", "Visa ************4242", "MasterCard ************5100"), options(textToPay));
        choose(textToPay, 0);
        // The PIN field sits in the dialog's custom views container, so it is found by searching
        // that container.
        EditText pin = findEditText(textToPay.findViewById(R.id.container_dialog_drop_down_custom_views));
        pin.setText("12");
        textToPay.findViewById(R.id.btn_dialog_drop_down_options_positive).performClick();
        // A two-character PIN is refused and the dialog stays open for another try.
        assertNotNull(waitForDialog("Please enter a PIN of at least 4 letters or digits."));
        pin.setText("4321");
        textToPay.findViewById(R.id.btn_dialog_drop_down_options_positive).performClick();
        press(waitForDialog("Your Text to Pay settings have been saved."), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.runUntil(() -> AppHost.texts(view).contains("PIN: 4321")));
        assertEquals("701", payments("TextToPay").getAttribute("AccountId"));
        // The bank account is stored with its id and the ACH account type.
        assertEquals("ACH", payments("TextToPay").getAttribute("AccountType"));
    }

    /**
     * Lowering the version in the shared resident profile before the screen opens sends the screen
     * down the two-request path.
     */
    @Test
    public void olderLedgerServiceListsLedgerAndPendingPaymentsApart() {
        // a property on an older ledger service (the profile's VoyagerConnectVersion before 8.4): the posted ledger and
        // the pending payments come in two calls and are put in date order, newest first
        Common.getResidentProfile(mHome).setVoyagerConnectVersion(8.0);
        BlankActivity screen = AppHost.openScreen(mHome, PaymentRecentActivityFragment.class, null);
        RecyclerView list = screen.findViewById(R.id.recycler_fragment_payment_recent_activity_content);
        // Same seven posted entries as with the single request, merged into one list.
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getItemCount() == 7));
        assertEquals(List.of("Rent - January 2027", "+$1,450.00"), AppHost.rows(list).get(0));
        assertEquals(List.of("Nov 1, 2026", "Rent - November 2026", "+$1,450.00"), AppHost.rows(list).get(6));
        assertTrue(mService.requestTypes().containsAll(List.of("GetLedger", "GetPendingPayments")));
        // The combined request must not be sent on this path.
        assertFalse(mService.requestTypes().contains("GetRecentAndPendingActivity"));
    }

    // endregion

    // region Helpers

    /** Next: on to the accounts, unless the amount is refused */
    private static void next(final PaymentMakeOneTimeActivity payment) {
        TextView error = payment.findViewById(R.id.lbl_fragment_payment_make_onetime_step_one_error);
        payment.findViewById(R.id.btn_fragment_payment_make_one_time_select_payment_account).performClick();
        AppHost.runUntil(() -> error.getText().length() > 0
                || AppHost.paymentStep(payment) instanceof PaymentAccountsFragment && AppHost.tiles(payment).contains("Add Account"));
    }

    /**
     * Tapping an account tile moves the flow to the confirmation step; the wait includes the view
     * because the amounts are read from it next.
     */
    private static void chooseAccount(final PaymentMakeOneTimeActivity payment, final String tileText) {
        AppHost.tile(payment, tileText).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.paymentStep(payment) instanceof PaymentMakeOneTimeStepThreeFrag && AppHost.paymentStep(payment).getView() != null));
    }

    /** The amount, fee, total and pay button of the confirmation step */
    private static List<String> confirmation(final PaymentMakeOneTimeActivity payment) {
        // Read by id from the activity, so the confirmation step's view must be attached, which
        // chooseAccount waits for.
        return List.of(text(payment, R.id.fragment_payment_make_one_time_step_three_account_balance),
                text(payment, R.id.fragment_payment_make_one_time_step_three_service_charge),
                text(payment, R.id.fragment_payment_make_one_time_step_three_total_balance),
                text(payment, R.id.btn_fragment_payment_make_one_time_confirm_payment));
    }

    /** Pays, and closes the confirmation with Done; returns its message */
    private static String pay(final PaymentMakeOneTimeActivity payment) {
        // Paying may be asynchronous; the wait ends when the thank-you dialog shows.
        payment.findViewById(R.id.btn_fragment_payment_make_one_time_confirm_payment).performClick();
        assertTrue(AppHost.runUntil(() -> waitForDialog("Thank You") != null));
        Dialog confirmation = waitForDialog("Thank You");
        // android.R.id.message is the AlertDialog's message view, where the confirmation text is
        // shown.
        String message = ((TextView) confirmation.findViewById(android.R.id.message)).getText().toString();
        press(confirmation, DialogInterface.BUTTON_POSITIVE);
        return message;
    }

    /** Taps the list's Add Account tile and the kind of account */
    private static void addAccount(final PaymentMakeOneTimeActivity payment, final String kind) {
        // The kind dialog always offers these three kinds in this order; the test picks by the
        // label's position.
        AppHost.tile(payment, "Add Account").performClick();
        Dialog kinds = AppHost.shownDialog();
        assertEquals(List.of("Bank Account", "Credit Card", "Debit Card"), options(kinds));
        choose(kinds, options(kinds).indexOf(kind));
    }

    /**
     * The bank account ending 6789 is always in the sample data, so its tile shows that the list
     * has loaded.
     */
    private BlankActivity openAccounts() {
        BlankActivity accounts = AppHost.openScreen(mHome, PaymentAccountsFragment.class, null);
        assertTrue(AppHost.runUntil(() -> AppHost.tiles(accounts).contains("*****6789")));
        return accounts;
    }

    /**
     * Waits for the list and the tile first, so a late reload of the list can't replace the detail
     * screen after the click.
     */
    private static View openBankAccount(final BlankActivity accounts, final String number) {
        // Lets web calls from the previous step finish first, so their results don't land after
        // the click.
        settle();
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(accounts) instanceof PaymentAccountsFragment
                && AppHost.tiles(accounts).contains(number)));
        AppHost.tile(accounts, number).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(accounts) instanceof PaymentAccountBankFragment
                && AppHost.shownFragment(accounts).getView() != null));
        return AppHost.shownFragment(accounts).getView();
    }

    /**
     * Same steps as openBankAccount, but waits for the card's view screen.
     */
    private static View openCard(final BlankActivity accounts, final String number) {
        settle();
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(accounts) instanceof PaymentAccountsFragment
                && AppHost.tiles(accounts).contains(number)));
        AppHost.tile(accounts, number).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.shownFragment(accounts) instanceof PaymentAccountCardViewFragment
                && AppHost.shownFragment(accounts).getView() != null));
        return AppHost.shownFragment(accounts).getView();
    }

    /** Lets the web calls the app started finish and their results show */
    private static void settle() {
        // Web calls run on AsyncTask's shared pool; the wait ends when every submitted task has
        // completed.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        AppHost.runUntil(() -> executor.getTaskCount() == executor.getCompletedTaskCount());
        // Runs the results those tasks posted to the main thread, so the screen shows them before
        // the test goes on.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Verify: the dialog asks for the test deposit's amount (digits, the last two the cents) */
    private static void verify(final View account, final String digits) {
        // The verify button opens a dialog asking for the deposit amount.
        account.findViewById(R.id.btn_fragment_payment_account_bank_verify).performClick();
        Dialog dialog = waitForDialog("Verify bank account");
        // The dialog's first EditText, in child order, is taken as the amount field.
        findEditText(dialog.getWindow().getDecorView()).setText(digits);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Types into a field and presses the keyboard's Done */
    private static void type(final View form, final int id, final String text) {
        // FormEditText wraps the real field; typing goes to that inner EditText.
        EditText field = ((FormEditText) form.findViewById(id)).getEditText();
        field.setText(text);
        // Fires the editor action as the keyboard's Done would, so the form reacts to the entry as
        // it would to a user's.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** The options of a drop-down's dialog */
    private static List<String> options(final Dialog dialog) {
        // Each row's first cell is the option's label; other cells are dropped.
        RecyclerView list = dialog.findViewById(R.id.recycler_dialog_drop_down_options);
        List<String> options = new ArrayList<>();
        for (List<String> row : AppHost.rows(list)) {
            options.add(row.get(0));
        }
        return options;
    }

    /**
     * Taps the row, then moves the main looper 300 ms ahead so work the tap posted with a delay
     * runs before the caller goes on.
     */
    private static void choose(final Dialog dialog, final int position) {
        AppHost.row(dialog.findViewById(R.id.recycler_dialog_drop_down_options), position).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Reads a TextView's text by id anywhere in the activity; a view of another type would fail
     * the cast.
     */
    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Same as above, but searches only within the given view.
     */
    private static String text(final View view, final int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first, in child order; returns the first EditText found, or null when there is none,
     * including for a null view.
     */
    private static EditText findEditText(final View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A dialog shown that has the text (its message, title or any label); progress dialogs may stay open under it */
    private static Dialog dialogWith(final String text) {
        // A condition that holds at once lets AppHost run its step before the shown dialogs are
        // scanned.
        AppHost.runUntil(() -> true);
        // Only dialogs still showing count; a loading dialog under the matching one doesn't stop
        // it being found.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && AppHost.texts(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * Fails the test, naming the text, if no dialog with it shows during the wait.
     */
    private static Dialog waitForDialog(final String title) {
        AppHost.runUntil(() -> dialogWith(title) != null);
        Dialog dialog = dialogWith(title);
        assertNotNull("dialog " + title, dialog);
        return dialog;
    }

    /**
     * Handles both the platform and the AndroidX AlertDialog; any other dialog type fails on the
     * cast.
     */
    private static void press(final Dialog dialog, final int which) {
        assertNotNull(dialog);
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        }
        // Waits for the dialog to close so the next step sees the screen it leads to.
        AppHost.runUntil(() -> !dialog.isShowing());
    }

    /** A part of the sample resident's payment data at the stand-in */
    private Element payments(final String part) {
        // Finds the resident's account by user name, then the resident by its cross-reference id,
        // then the Payments element in it.
        Element account = ResidentWebService.find(mService.data(), "Account", "Username", "jane.resident@example.com");
        Element payments = ResidentWebService.child(ResidentWebService.find(account, "Resident", "UserXRefID", "XREF-5001-7001"), "Payments");
        // A null part returns the whole Payments element.
        return part == null ? payments : ResidentWebService.child(payments, part);
    }

    /**
     * Each pending payment is one PendingTran element under PendingPayments.
     */
    private List<Element> pendingPayments() {
        return ResidentWebService.elements(payments("PendingPayments"), "PendingTran");
    }

    /** The bank account with the number at the stand-in, if any */
    private Element bankAccount(final String number) {
        // Matches on the full account number, not the masked one shown in the app; returns null
        // once the account is deleted.
        for (Element bank : ResidentWebService.elements(payments("BankAccounts"), "BankAccount")) {
            if (ResidentWebService.text(bank, "AccountNumber").equals(number)) {
                return bank;
            }
        }
        return null;
    }

    // endregion
}
