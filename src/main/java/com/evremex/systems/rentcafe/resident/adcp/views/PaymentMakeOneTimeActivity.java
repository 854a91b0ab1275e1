/*
 * Runs a three-step one-time payment screen around one shared PaymentDetail that the step
 * fragments read and change through the public methods here. On a fresh start a background task
 * loads the payment options, rules, narratives, unpaid charges, card types and accounts, copies
 * them onto the resident profile and the detail, and only then adds the first step. Choosing an
 * account spreads the amount over the unpaid charges and starts a fee lookup, whose result is
 * passed to the step on screen through notifyStep. Submitting checks the amount again and posts
 * the payment, then shows a confirmation dialog; third-party and wallet payments first go through
 * a WebView that takes the steps' place and reports back before the confirmation. Each task is
 * kept in a field so it can be replaced or cancelled, and onSaveInstanceState keeps what a
 * recreated step needs so the load is not repeated.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.sylatix.commerce.CheckoutButton;
import com.sylatix.commerce.CommerceWebSdk;
import com.evremex.systems.rentcafe.resident.adcp.appclasses.WalletPay;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.adcp.classes.CreditCardAccount;
import com.evremex.systems.rentcafe.resident.adcp.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.adcp.classes.PaymentResponseThirdParty;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.classes.ThirdPartyPaymentAccount;
import com.evremex.systems.rentcafe.resident.adcp.classes.UnpaidCharge;
import com.evremex.systems.rentcafe.resident.adcp.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.adcp.controls.PaymentStepView;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentAccountBalanceGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentAccountsGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentConfigGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentFeeGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentInfoGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentMakeOneTimeWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentResponseThirdPartyPostWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentSupportedCardTypesGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.WebServiceUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/***********************************************************************************************************************
 * Makes a one-time payment in three steps: the amount (PaymentMakeOneTimeStepOneFrag), the account to pay from
 * (PaymentAccountsFragment in its one-time payment mode) and the confirmation with the fee (PaymentMakeOneTimeStepThreeFrag).
 * It loads what the payment needs (the resident's payment options, the payment rules and narratives, the unpaid
 * charges, the supported card types, the payment accounts), checks the amount against the rules, spreads it over the
 * unpaid charges, gets the fee for the chosen account and makes the payment; a third-party account pays on its
 * provider's page. It is a BlankActivity, so the steps read the signed-in profile and resident from it.
 *
 **********************************************************************************************************************/
public class PaymentMakeOneTimeActivity extends BlankActivity implements Common.PaymentAccountSelectionCallback,
        WalletPay.WalletPayCallback {

    // STATE KEYS
    private static final String STATE_KEY_PAYMENT_DETAIL = "state_key_payment_detail";
    private static final String STATE_KEY_PAYMENT_ACCOUNT = "state_key_payment_account";
    private static final String STATE_KEY_CUSTOM_BALANCE = "state_key_custom_balance";
    private static final String STATE_KEY_SELECTED_CUSTOM_BALANCE = "state_key_selected_custom_balance";
    private static final String STATE_KEY_NARRATIVES = "state_key_narratives";
    private static final String STATE_KEY_PROFILE = "state_key_profile";
    /**
     * Holds the three WIPS strings as one array in the order number, provider, URL; onCreate reads
     * them back by index 0, 1 and 2, so the order used in onSaveInstanceState and in onCreate must
     * stay the same.
     */
    private static final String STATE_KEY_WIPS = "state_key_wips";

    /**
     * The account the payment is made from, as the confirmation step shows it
     */
    public static class PaymentAccountProxy implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * The proxy is written to the saved-state bundle, so every field must stay Serializable;
         * for the wallet checkout the source is null because there is no stored account behind it.
         */
        public final Common.PaymentType paymentType;
        // the BankAccount, CreditCardAccount or ThirdPartyPaymentAccount
        public final Serializable mSource;
        public final String accountName;
        public final String accountNumber;

        PaymentAccountProxy(final Common.PaymentType type, final Serializable source, final String name, final String number) {
            paymentType = type;
            mSource = source;
            // Null name or number become empty strings, so code reading accountName or
            // accountNumber gets "" rather than null.
            accountName = name == null ? "" : name;
            accountNumber = number == null ? "" : number;
        }
    }

    private PaymentStepView mStepView;
    private BottomMenuBar mBottomMenuBar;
    /**
     * The one WebView used for both the third-party provider page and the wallet's payment
     * processor page; while it is visible the step container is hidden, and onBackPressed uses its
     * visibility to know a payment page is open.
     */
    private WebView mCheckoutView;
    /**
     * Stays null until WalletPay reports its button ready in showMasterpassButton; initMasterpass
     * uses null as the sign that the wallet has not been started yet.
     */
    private CheckoutButton mMasterpassButton;
    private WalletPay mWalletPay;

    /**
     * The single detail shared by all steps and every web call; each fee, payment and third-party
     * task hands this object to its service when it starts, so whatever the steps have set on it
     * by then is what gets sent.
     */
    private PaymentDetail mPaymentDetail = new PaymentDetail();
    private PaymentAccountProxy mPaymentAccountProxy;
    /**
     * When true, the amount entered in the first step (mCustomBalance) is paid instead of the
     * whole balance; both values are saved and restored together.
     */
    private boolean mSelectedCustomBalance = false;
    private double mCustomBalance = 0;
    // the narratives of the steps, as the payment configuration gives them
    private ArrayList<String> mStepNarratives = new ArrayList<>();
    /**
     * The fee narrative from the last successful fee lookup; getStepThreeNarrative appends it to
     * the confirmation step's own narrative.
     */
    private String mFeeNarrative = "";
    /**
     * Set by the info task and again on each accounts reload from the accounts service, then
     * handed to the steps through the getters below.
     */
    private String mWIPSNumber = "";
    private String mWIPSProvider = "";
    private String mWIPSUrl = "";

    /**
     * The accounts, fee, payment and third-party starters cancel their previous instance before
     * creating a new one, so at most one of each runs; onDestroy cancels whatever is left.
     */
    private PaymentInfoGetTask mInfoTask;
    private PaymentAccountsGetTask mAccountsTask;
    private PaymentFeeGetTask mFeeTask;
    private PaymentMakeTask mPaymentTask;
    private ThirdPartyResponsePostTask mThirdPartyTask;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(final Bundle savedInstanceState) {
        // BlankActivity reads the profile and the resident from the extras
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_make_one_time);
        Common.setCustomTitle(this, getString(R.string.menu_payments_make_a_payment));

        mStepView = findViewById(R.id.steps_activity_payment_make_one_time);
        mBottomMenuBar = findViewById(R.id.bmb_activity_payment_make_one_time_menu);
        mBottomMenuBar.getActionButton().setVisibility(View.GONE);
        mCheckoutView = findViewById(R.id.web_activity_payment_make_one_time_checkout);
        // WalletPay gets this activity both as its context and as its callback, so its events come
        // back through the WalletPayCallback methods further down.
        mWalletPay = new WalletPay(this, this);

        // Restores only when a step fragment was restored too, which the fragment manager does
        // during super.onCreate; if state was saved while the info task was still loading and no
        // step was added, the load simply starts again.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_KEY_PAYMENT_DETAIL) && getCurrentStep() != null) {
            mPaymentDetail = (PaymentDetail) savedInstanceState.getSerializable(STATE_KEY_PAYMENT_DETAIL);
            mPaymentAccountProxy = (PaymentAccountProxy) savedInstanceState.getSerializable(STATE_KEY_PAYMENT_ACCOUNT);
            mCustomBalance = savedInstanceState.getDouble(STATE_KEY_CUSTOM_BALANCE);
            mSelectedCustomBalance = savedInstanceState.getBoolean(STATE_KEY_SELECTED_CUSTOM_BALANCE);
            mStepNarratives = (ArrayList<String>) savedInstanceState.getSerializable(STATE_KEY_NARRATIVES);
            // the profile as the payment's information updated it
            mProfile = (ResidentProfile) savedInstanceState.getSerializable(STATE_KEY_PROFILE);
            // Relies on onSaveInstanceState having stored exactly three entries; an array of
            // another length would fail here.
            final String[] wips = savedInstanceState.getStringArray(STATE_KEY_WIPS);
            mWIPSNumber = wips[0];
            mWIPSProvider = wips[1];
            mWIPSUrl = wips[2];
        } else {
            // Fresh start: the info task shows the progress dialog, loads everything the payment
            // needs and then adds the first step.
            mInfoTask = new PaymentInfoGetTask();
            mInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The profile is saved along with the payment state because the info task changed its
        // payment options, balance and currency in place after it was first read.
        outState.putSerializable(STATE_KEY_PAYMENT_DETAIL, mPaymentDetail);
        outState.putSerializable(STATE_KEY_PAYMENT_ACCOUNT, mPaymentAccountProxy);
        outState.putDouble(STATE_KEY_CUSTOM_BALANCE, mCustomBalance);
        outState.putBoolean(STATE_KEY_SELECTED_CUSTOM_BALANCE, mSelectedCustomBalance);
        outState.putSerializable(STATE_KEY_NARRATIVES, mStepNarratives);
        outState.putSerializable(STATE_KEY_PROFILE, mProfile);
        outState.putStringArray(STATE_KEY_WIPS, new String[]{mWIPSNumber, mWIPSProvider, mWIPSUrl});
    }

    @Override
    protected void onDestroy() {
        // Cancels every task that was started; a cancelled AsyncTask runs onCancelled instead of
        // onPostExecute, so none of their results reach this destroyed activity.
        for (AsyncTask<?, ?, ?> task : new AsyncTask<?, ?, ?>[]{mInfoTask, mAccountsTask, mFeeTask, mPaymentTask, mThirdPartyTask}) {
            if (task != null) {
                task.cancel(true);
            }
        }
        // Hides the shared progress dialog in case a task showed it and will now never reach its
        // own hide call in onPostExecute.
        Common.hideProgressDialog(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While a payment page is showing, Back does not leave the screen: it is handled as an
        // empty provider answer, which has no TransId and so takes the cancel path in
        // onThirdPartyResponse.
        if (mCheckoutView.getVisibility() == View.VISIBLE) {
            // leaving the provider's page cancels the payment there
            onThirdPartyResponse("");
            return;
        }
        // The current step may consume Back itself, but it is asked only when it is attached and
        // has a view; otherwise the default handling pops the back stack or finishes the activity.
        final Fragment fragment = getCurrentStep();
        if (fragment instanceof Common.OnBackClickListener && fragment.isAdded() && fragment.getView() != null
                && ((Common.OnBackClickListener) fragment).onBackClicked()) {
            return;
        }
        super.onBackPressed();
    }

    // region What the steps read and set

    public PaymentDetail getPaymentDetail() {
        // Returns the live object, not a copy, so a step that changes it changes the activity's
        // state directly.
        return mPaymentDetail;
    }

    /**
     * Replaces the shared detail; fee and payment tasks started after this send the object set
     * here.
     */
    public void setPaymentDetail(final PaymentDetail paymentDetail) {
        mPaymentDetail = paymentDetail;
    }

    public PaymentAccountProxy getPaymentAccountProxy() {
        // Null until a bank, card or third-party account or the wallet checkout has been chosen,
        // or a chosen one was restored from saved state.
        return mPaymentAccountProxy;
    }

    public BottomMenuBar getBottomMenuBar() {
        return mBottomMenuBar;
    }

    public void setNarrativeText(final String text) {
        mBottomMenuBar.setNarrativeText(text);
    }

    /**
     * Marks the step the payment is at (0 amount, 1 account, 2 confirmation) and shows the steps
     */
    public void setPaymentStep(final int step) {
        // Showing the steps first undoes any hideProgressUI left by a screen that is not a step.
        showProgressUI();
        mStepView.setSelectedIndex(step);
    }

    /**
     * Shows the steps of the payment, which a screen that is not a step (a new bank account, say) hides
     */
    public void showProgressUI() {
        mStepView.setVisibility(View.VISIBLE);
    }

    public void hideProgressUI() {
        mStepView.setVisibility(View.GONE);
    }

    public String getStepTwoNarrative() {
        return getStepNarrative(1);
    }

    public String getStepThreeNarrative() {
        // The confirmation narrative is the third configured narrative followed by the fee
        // narrative from the last fee lookup, each formatted the same way.
        return getStepNarrative(2) + Formatter.formatCustomNarrative(mFeeNarrative);
    }

    private String getStepNarrative(final int step) {
        // The configuration may give fewer narratives than there are steps; a missing one yields
        // "" rather than an index error.
        return step < mStepNarratives.size() ? Formatter.formatCustomNarrative(mStepNarratives.get(step)) : "";
    }

    /**
     * The WIPS values are "" until the info task or an accounts reload sets them.
     */
    public String getWIPSNumber() {
        return mWIPSNumber;
    }

    public String getWIPSProvider() {
        return mWIPSProvider;
    }

    public String getWIPSUrl() {
        return mWIPSUrl;
    }

    /**
     * The balance to pay: what the resident owes now
     */
    public double getAccountBalance() {
        // Reads the balance the info task stored on the profile, already rounded to cents there.
        return getResidentProfile().getAccountBalance();
    }

    /**
     * Chooses between the full balance and the entered amount; the entered amount is kept even
     * while the full balance is chosen.
     */
    public void setSelectedCustomBalance(final boolean selected) {
        mSelectedCustomBalance = selected;
    }

    public void setCustomBalance(final double balance) {
        mCustomBalance = balance;
    }

    /**
     * The amount chosen in the first step: the balance, or the amount (or percentage of it) the resident entered
     */
    public Double getSelectedAccountBalance() {
        // Rounded to cents with half-up rounding: an entered 12.345 gives 12.35, and a balance of
        // 80 gives 80.0.
        return round(mSelectedCustomBalance ? mCustomBalance : getAccountBalance());
    }

    /**
     * The fee for the chosen account, as the service worked it out
     */
    public Double getServiceCharge() {
        // Holds the fee from the last successful fee lookup, rounded to cents; each change of
        // account starts a new lookup that replaces it.
        return mPaymentDetail.getExtraFeeAmount();
    }

    /**
     * Checks an amount against the payment rules; a refused amount's reason goes to the step shown
     *
     * @return whether the amount can be paid
     */
    public boolean isValidPaymentAmount(final double paymentAmount) {
        // The message, empty when the amount is allowed, is passed to the current step in either
        // case, so the step hears of accepted amounts as well as refused ones.
        final String errorMessage = validatePaymentAmount(paymentAmount);
        final Fragment step = getCurrentStep();
        if (step instanceof Common.PaymentActivityListener) {
            ((Common.PaymentActivityListener) step).OnErrorMessage(errorMessage);
        }
        return errorMessage.length() == 0;
    }

    /**
     * The reason the rules refuse an amount, or "" when they allow it: more than zero, at most the most a payment may
     * be, more than the balance only when prepayments are allowed (up to the most that may be prepaid), less than the
     * balance only when partial payments are allowed
     */
    public String validatePaymentAmount(final double paymentAmount) {
        final ResidentProfile profile = getResidentProfile();
        final NumberFormat currency = Formatter.getCurrencyFormatter(profile.getCurrencyCode());
        // Both sides are rounded to cents before comparing, so 99.99999999 counts as 100.00 and
        // equals a balance of 100.00 instead of looking like a prepayment.
        final double amount = round(paymentAmount);
        final double balance = round(getAccountBalance());
        // Zero and negative amounts are refused before any other rule is checked.
        if (amount <= 0) {
            return getString(R.string.payment_pay_invalid_amount);
        }
        // A maximum of zero or less means no maximum is set, so this check is skipped.
        if (profile.getMaxPaymentAmount() > 0 && amount > profile.getMaxPaymentAmount()) {
            return getString(R.string.payment_pay_invalid_maximum, currency.format(profile.getMaxPaymentAmount()));
        }
        // Above the balance the excess is a prepayment; at or below it only the partial rule
        // applies, and paying exactly the balance passes every remaining check.
        if (amount > balance) {
            if (!mPaymentDetail.isPrepaymentAllowed()) {
                return getString(R.string.payment_pay_invalid_prepay);
            }
            // A negative balance (a credit) counts as zero, so the whole amount is prepayment:
            // balance -20 and amount 50 give 50, not 70; balance 80 and amount 100 give 20.
            final double prepayment = round(amount - Math.max(balance, 0));
            // As with the payment maximum, a prepayment maximum of zero or less means no cap.
            if (mPaymentDetail.getMaxPrepaymentAmount() > 0 && prepayment > mPaymentDetail.getMaxPrepaymentAmount()) {
                return getString(R.string.payment_pay_invalid_prepay_maximum, currency.format(mPaymentDetail.getMaxPrepaymentAmount()));
            }
        } else if (amount < balance && !mPaymentDetail.isPartialPaymentAllowed()) {
            return getString(R.string.payment_pay_invalid_partial);
        }
        return "";
    }

    /**
     * Spreads the payment amount over the unpaid charges in the order the property applies receipts (Oregon rents by
     * their sequence, the newest charges first when the property asks, else the oldest first), credits applied first;
     * what is left is a prepayment
     */
    public PaymentDetail configurePaymentAmountDistribution(final PaymentDetail paymentDetail) {
        // Sorts a new list holding the same charge objects, so the caller's list keeps its order
        // while the charges themselves get their amounts set; the sorted list is stored back on
        // the detail at the end.
        final ArrayList<UnpaidCharge> charges = new ArrayList<>(paymentDetail.getUnpaidCharges());
        // Compares by date and then by sequence; if either date is missing the dates count as
        // equal and the sequence alone decides.
        final Comparator<UnpaidCharge> byDate = (first, second) -> {
            Calendar firstDate = first.getDate(), secondDate = second.getDate();
            int result = firstDate == null || secondDate == null ? 0 : firstDate.compareTo(secondDate);
            return result != 0 ? result : Long.compare(first.getSequence(), second.getSequence());
        };
        // Only one ordering applies, checked in this order: sequence weight when isOregonRents,
        // newest first when isPayNewestCharges, else oldest first. The order decides which charges
        // are paid when the amount does not cover them all.
        if (paymentDetail.isOregonRents()) {
            Collections.sort(charges, (first, second) -> Long.compare(first.getOregonChargeSequenceWeight(), second.getOregonChargeSequenceWeight()));
        } else if (paymentDetail.isPayNewestCharges()) {
            // Reversing byDate puts later dates first and, among equal dates, the higher sequence
            // first.
            Collections.sort(charges, Collections.reverseOrder(byDate));
        } else {
            Collections.sort(charges, byDate);
        }

        // Negative unpaid amounts are credits; subtracting them adds to what the positive charges
        // can take. Example: amount 100 and a -30 credit make 130 available.
        double available = round(paymentDetail.getPaymentAmount());
        for (UnpaidCharge charge : charges) {
            if (charge.getUnpaidAmount() < 0) {
                available = round(available - charge.getUnpaidAmount());
            }
        }
        // Each credit is set to pay its own negative amount, and each positive charge takes the
        // smaller of what is left and what it owes, in sorted order. Example: 130 available and
        // charges of 80 then 70 pay 80 and then 50, leaving 0; a third charge would get 0.
        for (UnpaidCharge charge : charges) {
            double amountToPay = charge.getUnpaidAmount() < 0 ? charge.getUnpaidAmount() : Math.min(available, charge.getUnpaidAmount());
            // Only positive charges use up the pool; credits were already added to it in the loop
            // above.
            if (charge.getUnpaidAmount() > 0) {
                available = round(available - amountToPay);
            }
            charge.setAmountToPay(round(amountToPay));
            // A charge that owes nothing or gets nothing of the pool is left unselected; credits
            // are selected because their amount is not zero.
            charge.setSelectedToPay(amountToPay != 0);
        }
        paymentDetail.setUnpaidCharges(charges);
        // What is left after every charge is the prepayment, held at zero or more. Example: amount
        // 100 over charges totalling 60 leaves a prepayment of 40.
        paymentDetail.setPrepaymentAmountToPay(Math.max(available, 0));
        return paymentDetail;
    }

    // endregion

    // region Accounts

    /**
     * Loads the payment accounts again (after one was added or changed) and has the list of accounts show them
     */
    public void getPaymentAccounts() {
        // A newer reload cancels the older one, so only the latest result reaches onPostExecute.
        if (mAccountsTask != null) {
            mAccountsTask.cancel(true);
        }
        mAccountsTask = new PaymentAccountsGetTask();
        mAccountsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A card added or changed on the payment processor's page: back to the list of accounts, which loads them again
     */
    @Override
    public void onCreditCardEditCompleted() {
        // Pops the topmost back-stack entry and then reloads the accounts; nothing happens once
        // the activity is finishing.
        if (!isFinishing()) {
            getSupportFragmentManager().popBackStack();
            getPaymentAccounts();
        }
    }

    /**
     * Offers the wallet checkout (Masterpass) in the list of accounts: WalletPay starts the wallet SDK when the service
     * allows it for the resident's property and card types, and then asks to show its button (showMasterpassButton)
     */
    public void initMasterpass() {
        if (mMasterpassButton == null) {
            // Starts the wallet only while no button has been received; once showMasterpassButton
            // stores it, later calls do nothing.
            mWalletPay.initWalletPay(Common.WalletPayType.Masterpass);
        }
    }

    @Override
    public CheckoutButton getMasterpassButton() {
        // Null until WalletPay has reported the button ready.
        return mMasterpassButton;
    }

    // region Wallet pay (WalletPay's callbacks)

    @Override
    public void showMasterpassButton() {
        // The button is stored even when another step is on screen, so getMasterpassButton can
        // return it later; only the accounts step is told to show it now.
        mMasterpassButton = mWalletPay.getMasterpassButton();
        final Fragment step = getCurrentStep();
        if (step instanceof PaymentAccountsFragment) {
            ((PaymentAccountsFragment) step).showMasterpassButton();
        }
    }

    /**
     * A wallet checkout may start once the first step chose an amount
     */
    @Override
    public boolean canInitializeWalletPay() {
        // A payment amount of zero means the first step has not set one yet, so no wallet checkout
        // may start; none may start while finishing either.
        return !isFinishing() && mPaymentDetail.getPaymentAmount() > 0;
    }

    @Override
    public void onMasterpassStarted() {
        // The wallet has no stored account, so the proxy gets no source and an empty number; only
        // the display name is set, for the confirmation step.
        mPaymentAccountProxy = new PaymentAccountProxy(Common.PaymentType.Masterpass, null, getString(R.string.payment_masterpass), "");
    }

    /**
     * The wallet SDK's answer: a completed checkout's transaction goes to the payment processor, else the checkout is
     * cancelled
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the wallet SDK's request code is handled here; other results go no further than the
        // superclass.
        if (requestCode == CommerceWebSdk.COMMERCE_REQUEST_CODE) {
            final String transactionId = data == null ? null : data.getStringExtra(CommerceWebSdk.COMMERCE_TRANSACTION_ID);
            // A missing intent, a result other than RESULT_OK, or a missing or empty transaction
            // id all count as a failed checkout.
            if (resultCode == RESULT_OK && transactionId != null && transactionId.length() > 0) {
                mWalletPay.onMasterpassCheckoutComplete(transactionId);
            } else {
                mWalletPay.onMasterpassCheckoutFailed();
            }
        }
    }

    @Override
    public void onMasterpassSdkCheckoutSucceeded() {
        // Uses this class's showProgressDialog, which shows the shared dialog; it stays up until a
        // later callback hides it.
        showProgressDialog(false);
    }

    @Override
    public void onMasterpassSdkCheckoutFailed() {
        Common.hideProgressDialog(this);
    }

    /**
     * The payment processor's page, where the wallet's transaction is authorised
     */
    @Override
    public WebView initializeMasterpassPpCheckout() {
        // Hides the progress dialog and takes the step container and the step indicator out of
        // view, then returns the shared checkout WebView for WalletPay to use.
        Common.hideProgressDialog(this);
        findViewById(R.id.activity_payment_make_one_time_container).setVisibility(View.GONE);
        hideProgressUI();
        return mCheckoutView;
    }

    @Override
    public void onMasterpassPaymentCompleted() {
        // Undoes initializeMasterpassPpCheckout: hides the WebView and brings back the container
        // and the steps.
        mCheckoutView.setVisibility(View.GONE);
        findViewById(R.id.activity_payment_make_one_time_container).setVisibility(View.VISIBLE);
        showProgressUI();
    }

    @Override
    public void onMasterpassErrorOccurred(final String errorMessage) {
        // The step is told of the failure before the dialog shows the message.
        Common.hideProgressDialog(this);
        notifyStep(step -> step.OnPaymentComplete(false));
        Common.createInformationDialog(this, "", errorMessage);
    }

    @Override
    public void onMasterpassCancelled() {
        notifyStep(step -> step.OnPaymentComplete(false));
        Common.createInformationDialog(this, "", getString(R.string.payment_cancelled));
    }

    /**
     * The service made the authorised checkout a payment: its confirmation, or the decline
     */
    @Override
    public void onMasterpassReceiptUpdated() {
        // A completed checkout may still come back declined; that goes through the same error path
        // as other wallet failures instead of showing a confirmation.
        if (mPaymentDetail.isDeclined()) {
            onMasterpassErrorOccurred(getString(R.string.payment_declined));
            return;
        }
        notifyStep(step -> step.OnPaymentComplete(true));
        showPaymentConfirmation();
    }

    // endregion

    @Override
    public void didSelectBankAccount(final BankAccount account) {
        // Fills the shared detail with the bank account and marks it ACH, builds the proxy shown
        // in the confirmation step, and then fetches the fee.
        mPaymentDetail.setPaymentType(Common.PaymentType.ACH);
        mPaymentDetail.setPaymentAccountId(Integer.toString(account.getAccountId()));
        // Any account type other than Saving is sent as "Checking".
        mPaymentDetail.setPaymentAccountType(account.getAccountType() == Common.PaymentBankAccountType.Saving ? "Savings" : "Checking");
        mPaymentDetail.setPaymentAccountNumber(account.getAccountNumberMasked());
        mPaymentDetail.setPaymentAccountDescription(account);
        mPaymentAccountProxy = new PaymentAccountProxy(Common.PaymentType.ACH, account, account.getAccountHolderName(),
                account.getAccountNumberMasked());
        // The fee depends on the account chosen, so each selection redistributes the amount and
        // fetches a new fee.
        getPaymentFee();
    }

    @Override
    public void didSelectCreditCardAccount(final CreditCardAccount account) {
        // Credit and debit cards differ only in the payment type and in the abbreviation string
        // added after the card association.
        selectCard(account, Common.PaymentType.CreditCard, R.string.payment_account_cc_abbr);
    }

    @Override
    public void didSelectDebitCardAccount(final CreditCardAccount account) {
        selectCard(account, Common.PaymentType.DebitCard, R.string.payment_account_db_abbr);
    }

    private void selectCard(final CreditCardAccount account, final Common.PaymentType type, final int abbreviation) {
        mPaymentDetail.setPaymentType(type);
        mPaymentDetail.setPaymentAccountId(Long.toString(account.getCardId()));
        mPaymentDetail.setPaymentAccountType(account.getCardAssociation());
        mPaymentDetail.setPaymentAccountNumber(account.getCardNumber());
        mPaymentDetail.setPaymentAccountDescription(account);
        // The association code "UPay" is spelled out in full for display; any other association is
        // shown as the account returns it.
        final String association = account.getCardAssociation().equalsIgnoreCase("UPay") ? "UnionPay" : account.getCardAssociation();
        // The display name is the association, a space and the abbreviation; the card number is
        // shown as the account gives it.
        mPaymentAccountProxy = new PaymentAccountProxy(type, account, association + " " + getString(abbreviation), account.getCardNumber());
        getPaymentFee();
    }

    @Override
    public void didSelectThirdPartyAccount(final ThirdPartyPaymentAccount account) {
        // A third-party account fills the same detail fields as a bank or card, but no account
        // description is set here.
        mPaymentDetail.setPaymentType(Common.PaymentType.ThirdParty);
        mPaymentDetail.setPaymentAccountId(Integer.toString(account.getAccountId()));
        mPaymentDetail.setPaymentAccountType(account.getAccountNumberUnmasked());
        mPaymentDetail.setPaymentAccountNumber(account.getAccountNumber());
        mPaymentAccountProxy = new PaymentAccountProxy(Common.PaymentType.ThirdParty, account, account.getAccountHolderName(),
                account.getAccountNumber());
        getPaymentFee();
    }

    private void getPaymentFee() {
        // The charges are split again before the fee task starts, so the detail it sends carries
        // the split for the current amount.
        configurePaymentAmountDistribution(mPaymentDetail);
        if (mFeeTask != null) {
            mFeeTask.cancel(true);
        }
        mFeeTask = new PaymentFeeGetTask();
        mFeeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // endregion

    // region Payment

    /**
     * Makes the payment of the chosen amount and fee from the chosen account
     */
    public void makeOneTimePayment() {
        // The amount is checked again at submit; a refused amount stops here, before any web call,
        // reports failure to the step and shows the reason.
        final String errorMessage = validatePaymentAmount(mPaymentDetail.getPaymentAmount());
        if (errorMessage.length() > 0) {
            notifyStep(step -> step.OnPaymentComplete(false));
            Common.createInformationDialog(this, "", errorMessage);
            return;
        }
        // An unfinished submission is cancelled, so only the newest task's result reaches
        // onPostExecute.
        if (mPaymentTask != null) {
            mPaymentTask.cancel(true);
        }
        mPaymentTask = new PaymentMakeTask();
        mPaymentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the provider's payment page of a third-party account; its post-back page hands the provider's answer to
     * the app
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void showThirdPartyPage(final String page) {
        // Script is needed both for the provider's page and for the injected call that reads its
        // answer.
        mCheckoutView.getSettings().setJavaScriptEnabled(true);
        // Exposes ThirdPartyResponseInterface to page scripts as window.paymentResponse; its one
        // method is the way the provider's answer reaches the app.
        mCheckoutView.addJavascriptInterface(new ThirdPartyResponseInterface(), "paymentResponse");
        mCheckoutView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String url) {
                // When a page whose URL contains the post-back page name finishes loading, script
                // is run that reads the value of the response field and passes it to
                // processResponse.
                if (url != null && url.toLowerCase().contains("mobileresidentcashmanagementpostback.aspx")) {
                    view.loadUrl("javascript:window.paymentResponse.processResponse(document.getElementById('MobileResidentCashManagementResponseMessage').value);");
                }
            }
        });
        // The WebView takes the place of the steps until onThirdPartyResponse brings them back.
        findViewById(R.id.activity_payment_make_one_time_container).setVisibility(View.GONE);
        hideProgressUI();
        mCheckoutView.setVisibility(View.VISIBLE);
        // The service's answer is either a URL to open or an HTML document to load directly.
        if (page.startsWith("http")) {
            mCheckoutView.loadUrl(page);
        } else {
            mCheckoutView.loadData(page, "text/html", null);
        }
    }

    private class ThirdPartyResponseInterface {
        @JavascriptInterface
        public void processResponse(final String responseMessage) {
            // JavaScript interface methods are called on a WebView background thread, so the
            // answer is posted to the UI thread before any view is touched.
            runOnUiThread(() -> onThirdPartyResponse(responseMessage));
        }
    }

    /**
     * The provider's answer (its fields in query-string form): a completed payment is posted to the service, else the
     * payment is cancelled
     */
    void onThirdPartyResponse(final String responseMessage) {
        // The steps come back first, whether the answer turns out to be a success or a cancel.
        mCheckoutView.setVisibility(View.GONE);
        findViewById(R.id.activity_payment_make_one_time_container).setVisibility(View.VISIBLE);
        showProgressUI();

        final Map<String, String> fields = new HashMap<>();
        // Splits the message on "&" into key=value pairs; a null message counts as empty. Example:
        // "TransId=7&TotAmt=10.50" gives TransId 7 and TotAmt 10.50.
        for (String pair : (responseMessage == null ? "" : responseMessage).split("&")) {
            final int equals = pair.indexOf('=');
            // A pair with no "=" or with an empty key is skipped; keys are kept as they are, only
            // values are decoded.
            if (equals > 0) {
                try {
                    // Values are URL-decoded as UTF-8; a malformed value is logged and its field
                    // left out, so that field reads as "".
                    fields.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
                    Common.logException(ex);
                }
            }
        }
        final PaymentResponseThirdParty response = new PaymentResponseThirdParty();
        response.setTransId(value(fields, "TransId"));
        response.setLogId(value(fields, "LogId"));
        response.setTranStatus(value(fields, "TranStatus"));
        response.setProvider(value(fields, "ProviderName"));
        response.setCartId(value(fields, "CartId"));
        // Missing amounts are sent as "0" rather than as empty strings.
        response.setTotAmt(value(fields, "TotAmt").length() > 0 ? value(fields, "TotAmt") : "0");
        response.setFeeAmt(value(fields, "FeeAmt").length() > 0 ? value(fields, "FeeAmt") : "0");

        // Cancelled when there is no message, when the raw message still holds the provider's
        // user-cancel text in its URL-encoded form (hence the plus signs), or when no TransId came
        // back; Back on the page passes "" and so ends here.
        if (responseMessage == null || responseMessage.contains("Operation+cancelled+by+user") || response.getTransId().length() == 0) {
            mPaymentDetail.setIsCancelled(true);
            notifyStep(step -> step.OnPaymentComplete(false));
            Common.createInformationDialog(this, "", getString(R.string.payment_cancelled));
            return;
        }
        // Otherwise the parsed answer is posted to the service with the progress dialog up; the
        // post task hides it when it ends.
        showProgressDialog(false);
        if (mThirdPartyTask != null) {
            mThirdPartyTask.cancel(true);
        }
        mThirdPartyTask = new ThirdPartyResponsePostTask(response);
        mThirdPartyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static String value(final Map<String, String> fields, final String name) {
        // Missing fields read as "" so the response setters and the checks above never see null.
        final String value = fields.get(name);
        return value == null ? "" : value;
    }

    /**
     * Tells the resident the payment was made, with its confirmation number; done closes the payment
     */
    private void showPaymentConfirmation() {
        // The total shown is amount plus fee: a payment of 100.00 with a 2.50 fee shows 102.50 in
        // the resident's currency, next to the receipt id.
        final NumberFormat currency = Formatter.getCurrencyFormatter(getResidentProfile().getCurrencyCode());
        final StringBuilder message = new StringBuilder(getString(R.string.payment_confirmation_message,
                currency.format(mPaymentDetail.getPaymentAmount() + mPaymentDetail.getExtraFeeAmount()), mPaymentDetail.getReceiptId()));
        // Each optional note (in progress, descriptor, confirmation narrative) is added after a
        // blank line, only when present.
        if (mPaymentDetail.isInProgress()) {
            message.append("\n\n").append(getString(R.string.payment_confirmation_in_progress));
        }
        if (mPaymentDetail.getSoftDescriptor() != null && mPaymentDetail.getSoftDescriptor().length() > 0) {
            message.append("\n\n").append(getString(R.string.payment_confirmation_descriptor, mPaymentDetail.getSoftDescriptor()));
        }
        if (mPaymentDetail.getConfirmationCustomNarrative() != null && mPaymentDetail.getConfirmationCustomNarrative().length() > 0) {
            message.append("\n\n").append(mPaymentDetail.getConfirmationCustomNarrative());
        }
        // The result is set before the dialog, so the caller sees RESULT_OK however the activity
        // then closes.
        setResult(RESULT_OK);
        // The dialog's only button finishes the activity.
        Common.showConfirmationDialog(this, new SpannableString(getString(R.string.thank_you)), message.toString(), null, false,
                null, null, getString(R.string.done).toUpperCase(), view -> finish());
    }

    // endregion

    // region Progress dialog and steps

    /**
     * The progress dialog of the payment is the shared one, which the steps hide when a web call ends
     */
    @Override
    public Dialog showProgressDialog(final boolean cancelable) {
        // Returns null in every case; the dialog has no handle and is hidden through
        // hideProgressDialog or Common.hideProgressDialog.
        Common.showProgressDialog(this);
        return null;
    }

    @Override
    public void hideProgressDialog() {
        Common.hideProgressDialog(this);
    }

    private Fragment getCurrentStep() {
        // The step is whatever fragment fills the container; null until the info task adds the
        // first step.
        return getSupportFragmentManager().findFragmentById(R.id.activity_payment_make_one_time_container);
    }

    /**
     * Lets notifyStep take one listener call as a lambda.
     */
    private interface StepCall {
        void on(Common.PaymentActivityListener step);
    }

    private void notifyStep(final StepCall call) {
        final Fragment step = getCurrentStep();
        // Calls the step only when it implements the listener and is attached; otherwise the
        // notification is dropped.
        if (step instanceof Common.PaymentActivityListener && step.isAdded()) {
            call.on((Common.PaymentActivityListener) step);
        }
    }

    /**
     * A web call's error: the session's end signs out, else the message is shown
     */
    private boolean onWebServiceError(final WebServiceUtil webService, final boolean cancelled) {
        // Returns true when the caller should stop. A timeout signs the resident out; an error
        // message, or a task marked cancelled after an unexpected exception, shows a dialog.
        if (webService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
            Common.timeoutLogout(this);
            return true;
        }
        // With no message text the general error is shown; while finishing the dialog is skipped
        // but the error is still reported as true.
        if (webService.getErrorMessage().length() > 0 || cancelled) {
            if (!isFinishing()) {
                Common.createInformationDialog(this, "", webService.getErrorMessage().length() > 0
                        ? webService.getErrorMessage() : getString(R.string.err_msg_general));
            }
            return true;
        }
        return false;
    }

    private static double round(final double amount) {
        // Goes through Double.toString so the decimal as printed is rounded, not the binary value:
        // 2.675 gives 2.68 here, where new BigDecimal(2.675) would give 2.67.
        return new BigDecimal(Double.toString(amount)).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    // endregion

    // region Web calls

    /**
     * Loads what the payment needs, then shows the first step
     */
    private class PaymentInfoGetTask extends AsyncTask<Void, Void, Void> {
        private final PaymentInfoGetWs mInfoWebService = new PaymentInfoGetWs();
        private final PaymentConfigGetWs mConfigWebService = new PaymentConfigGetWs();
        private final PaymentAccountBalanceGetWs mBalanceWebService = new PaymentAccountBalanceGetWs();
        private final PaymentSupportedCardTypesGetWs mCardTypesWebService = new PaymentSupportedCardTypesGetWs();
        private final PaymentAccountsGetWs mAccountsWebService = new PaymentAccountsGetWs(PaymentMakeOneTimeActivity.this);
        /**
         * The first service that reported an error or timeout, or the info service when a call
         * threw; onPostExecute reports only this one.
         */
        private WebServiceUtil mFailed;

        @Override
        protected void onPreExecute() {
            // The shared progress dialog stays up through all five calls and is hidden in
            // onPostExecute or onCancelled.
            showProgressDialog(false);
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // The calls run one after another and an error reported by one does not stop the next;
            // errors are checked only after all five have returned.
            final WebServiceUtil[] webServices = {mInfoWebService, mConfigWebService, mBalanceWebService, mCardTypesWebService, mAccountsWebService};
            try {
                mInfoWebService.accountInfoGet(PaymentMakeOneTimeActivity.this);
                mConfigWebService.getPaymentConfig(PaymentMakeOneTimeActivity.this);
                mBalanceWebService.getAccountBalance(PaymentMakeOneTimeActivity.this, true);
                mCardTypesWebService.getSupportedCardTypes(PaymentMakeOneTimeActivity.this);
                mAccountsWebService.getPaymentAccounts();
                // Keeps the first failure in array order, so an info error is reported before a
                // configuration error, and so on down the list.
                for (WebServiceUtil webService : webServices) {
                    if (mFailed == null && (webService.getErrorMessage().length() > 0
                            || webService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)) {
                        mFailed = webService;
                    }
                }
            } catch (RentCafeResidentException ex) {
                // A thrown exception stops the remaining calls; its message is put on the info
                // service so onPostExecute reports it in the same way as any other failure.
                mFailed = mInfoWebService;
                mInfoWebService.setErrorMessage(ex.getMessage());
            } catch (RentCafeCertificateException ex) {
                mFailed = mInfoWebService;
                mInfoWebService.setErrorMessage(getString(R.string.system_invalid_certificate));
            } catch (Exception ex) {
                Common.logException(ex);
                mFailed = mInfoWebService;
                mInfoWebService.setErrorMessage(getString(R.string.err_msg_general));
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            Common.hideProgressDialog(PaymentMakeOneTimeActivity.this);
            // The dialog is hidden first, even when the activity is finishing and nothing else is
            // done.
            if (isFinishing()) {
                return;
            }
            if (mFailed != null) {
                // A timeout signs out instead of showing a message.
                if (mFailed.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(PaymentMakeOneTimeActivity.this);
                } else {
                    // Other failures show the message and close the screen when the dialog goes
                    // away; if no dialog was created the screen stays open with no step.
                    final AlertDialog dialog = Common.createInformationDialog(PaymentMakeOneTimeActivity.this, "", mFailed.getErrorMessage());
                    if (dialog != null) {
                        dialog.setOnDismissListener(dialogInterface -> finish());
                    }
                }
                return;
            }

            // The payment options are written onto the profile in place, which is why
            // onSaveInstanceState saves the profile too.
            final ResidentProfile profile = getResidentProfile();
            profile.setIsOneTimeAchEnabled(mInfoWebService.isOneTimeAchEnabled());
            profile.setIsOneTimeCreditCardEnabled(mInfoWebService.isOneTimeCreditCardEnabled());
            profile.setIsOneTimeDebitCardEnabled(mInfoWebService.isOneTimeDebitCardEnabled());
            profile.setIsRecurringAchEnabled(mInfoWebService.isRecurringAchEnabled());
            profile.setIsRecurringCreditCardEnabled(mInfoWebService.isRecurringCreditCardEnabled());
            profile.setIsRecurringDebitCardEnabled(mInfoWebService.isRecurringDebitCardEnabled());
            profile.setAchPaymentEnabled(mInfoWebService.isAchPaymentEnabled());
            profile.setCreditCardPaymentEnabled(mInfoWebService.isCreditCardPaymentEnabled());
            profile.setDebitCardPaymentEnabled(mInfoWebService.isDebitCardPaymentEnabled());
            profile.setThirdPartyPaymentEnabled(mInfoWebService.isThirdPartyPaymentEnabled());
            profile.setWorldPayPaymentEnabled(mInfoWebService.isWorldPayEnabled());
            profile.setSagePayPaymentEnabled(mInfoWebService.isSagePayEnabled());
            profile.setPayPalPaymentEnabled(mInfoWebService.isPayPalEnabled());
            profile.setCCAvenuePaymentEnabled(mInfoWebService.isCCAvenueEnabled());
            profile.setEMSPayPaymentEnabled(mInfoWebService.isEMSPayEnabled());
            profile.setUAEPGSPaymentEnabled(mInfoWebService.isUAEPGSEnabled());
            profile.setMPGSPaymentEnabled(mInfoWebService.isMPGSEnabled());
            profile.setShouldShowPaymentRecentActivity(mInfoWebService.shouldShowPaymentRecentActivity());
            profile.setCanAddBankAccount(mInfoWebService.canAddBankAccount());
            profile.setCanAddCreditCardAccount(mInfoWebService.canAddCreditCardAccount());
            profile.setCanAddDebitCardAccount(mInfoWebService.canAddDebitCardAccount());
            profile.setIsUsingPaymentManager(mInfoWebService.isUsingPaymentManager());
            profile.setIsUsingPWIO(mInfoWebService.isUsingPWIO());
            profile.setMonthlyAutoPayment(mInfoWebService.getMonthlyAutoPayAmount());
            profile.setPaymentCustomNarrative(mInfoWebService.getCustomNarrative());
            // An empty currency code leaves the profile's existing one in place.
            if (mInfoWebService.getCurrencyCode().length() > 0) {
                profile.setCurrencyCode(mInfoWebService.getCurrencyCode());
            }
            // The stored balance is the unpaid total rounded to cents; getAccountBalance and
            // validatePaymentAmount read it from here.
            profile.setAccountBalance(round(mBalanceWebService.getUnpaidAmountTotal()));
            profile.setPrepaymentAmount(mBalanceWebService.getPrepaymentAmount());
            profile.setPrePayCustomNarrative(mBalanceWebService.getCustomNarrative());
            profile.setIsUsingAchVerification(mAccountsWebService.isUsingVerification());
            // Marks on the profile that this load has finished.
            profile.setIsPaymentInfoTaskCompleted(true);

            // Partial payment, prepayment and related rules that validatePaymentAmount and later
            // calls read from the shared detail.
            mPaymentDetail.setIsPartialPaymentAllowed(mConfigWebService.isPartialPaymentAllowed());
            mPaymentDetail.setIsPrepaymentAllowed(mConfigWebService.isPrepayAllowed());
            mPaymentDetail.setPrepaymentAccountId(mConfigWebService.getPrepayAccountId());
            mPaymentDetail.setPrepaymentChargeCodeId(mConfigWebService.getPrepayChargeCodeId());
            mPaymentDetail.setRoommateCount(mConfigWebService.getRoommateCount());
            mPaymentDetail.setMasterpassEnabled(mConfigWebService.isMasterpassEnabled());
            mPaymentDetail.setMasterpassCheckoutId(mConfigWebService.getMasterpassCheckoutId());
            // A new list indexed by step: entry 0 for the amount, 1 for the account, 2 for the
            // confirmation.
            mStepNarratives = new ArrayList<>(mConfigWebService.getCustomNarratives());

            // The unpaid charges and the receipt-order flags are what
            // configurePaymentAmountDistribution works from.
            mPaymentDetail.setUnpaidCharges(new ArrayList<>(mBalanceWebService.getUnpaidCharges()));
            mPaymentDetail.setPrepaymentAmount(mBalanceWebService.getPrepaymentAmount());
            mPaymentDetail.setMaxPrepaymentAmount(mBalanceWebService.getMaxPrepaymentAmount());
            mPaymentDetail.setFIFOReceipts(mBalanceWebService.isFIFOReceipts());
            mPaymentDetail.setPayNewestCharges(mBalanceWebService.isPayNewestCharges());
            mPaymentDetail.setOregonRents(mBalanceWebService.isOregonRents());

            // Supported card types are copied flag by flag onto the shared detail.
            mPaymentDetail.setIsVisaCreditSupported(mCardTypesWebService.isVisaCreditSupported());
            mPaymentDetail.setIsVisaDebitSupported(mCardTypesWebService.isVisaDebitSupported());
            mPaymentDetail.setIsMasterCardCreditSupported(mCardTypesWebService.isMasterCardCreditSupported());
            mPaymentDetail.setIsMasterCardDebitSupported(mCardTypesWebService.isMasterCardDebitSupported());
            mPaymentDetail.setIsAmexCreditSupported(mCardTypesWebService.isAmexCreditSupported());
            mPaymentDetail.setIsAmexDebitSupported(mCardTypesWebService.isAmexDebitSupported());
            mPaymentDetail.setIsDiscoverCreditSupported(mCardTypesWebService.isDiscoverCreditSupported());
            mPaymentDetail.setIsDiscoverDebitSupported(mCardTypesWebService.isDiscoverDebitSupported());
            mPaymentDetail.setIsDinerCreditSupported(mCardTypesWebService.isDinerCreditSupported());
            mPaymentDetail.setIsDinerDebitSupported(mCardTypesWebService.isDinerDebitSupported());
            mPaymentDetail.setIsJcbCreditSupported(mCardTypesWebService.isJcbCreditSupported());
            mPaymentDetail.setIsJcbDebitSupported(mCardTypesWebService.isJcbDebitSupported());
            mPaymentDetail.setIsUnionPayCreditSupported(mCardTypesWebService.isUnionPayCreditSupported());
            mPaymentDetail.setIsUnionPayDebitSupported(mCardTypesWebService.isUnionPayDebitSupported());

            // The accounts service also gives the WIPS values, so this first load sets them
            // without a separate reload.
            mWIPSNumber = mAccountsWebService.getWIPSNumber();
            mWIPSProvider = mAccountsWebService.getWIPSProvider();
            mWIPSUrl = mAccountsWebService.getWIPSUrl();

            // The first narrative goes on the bottom bar before the first step is added.
            setNarrativeText(getStepNarrative(0));
            // commitAllowingStateLoss lets the first step be added even if the activity's state
            // was already saved when the load ended; that step is then missing from the saved
            // state.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_payment_make_one_time_container, new PaymentMakeOneTimeStepOneFrag())
                    .commitAllowingStateLoss();
        }

        @Override
        protected void onCancelled() {
            // The shared dialog shown in onPreExecute is hidden here when onDestroy cancels the
            // task.
            Common.hideProgressDialog(PaymentMakeOneTimeActivity.this);
        }
    }

    private class PaymentAccountsGetTask extends AsyncTask<Void, Void, Void> {
        /**
         * Reloads the accounts with no progress dialog of its own; an unexpected exception marks
         * it cancelled so onWebServiceError shows the general message.
         */
        private final PaymentAccountsGetWs mWebService = new PaymentAccountsGetWs(PaymentMakeOneTimeActivity.this);
        private boolean mCancelled = false;

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                mWebService.getPaymentAccounts();
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
            } catch (Exception ex) {
                Common.logException(ex);
                mCancelled = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            if (isFinishing()) {
                return;
            }
            // On failure the current step is told the accounts load failed.
            if (onWebServiceError(mWebService, mCancelled)) {
                notifyStep(step -> step.OnGetPaymentAccountComplete(false));
                return;
            }
            // The WIPS values and the ACH verification flag are refreshed from this reload.
            mWIPSNumber = mWebService.getWIPSNumber();
            mWIPSProvider = mWebService.getWIPSProvider();
            mWIPSUrl = mWebService.getWIPSUrl();
            getResidentProfile().setIsUsingAchVerification(mWebService.isUsingVerification());
            // the list of accounts loads them again itself
            refreshWebserviceListeners();
        }
    }

    private class PaymentFeeGetTask extends AsyncTask<Void, Void, Void> {
        private final PaymentFeeGetWs mWebService = new PaymentFeeGetWs();
        private boolean mCancelled = false;

        @Override
        protected void onPreExecute() {
            showProgressDialog(false);
            // The shared detail, already split over the charges by getPaymentFee, is handed to the
            // service on the UI thread before the background call.
            mWebService.setPaymentDetail(mPaymentDetail);
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                mWebService.getPaymentFee(PaymentMakeOneTimeActivity.this);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
            } catch (Exception ex) {
                Common.logException(ex);
                mCancelled = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // The dialog is hidden before the finishing check, so it never stays up after this
            // task ends.
            Common.hideProgressDialog(PaymentMakeOneTimeActivity.this);
            if (isFinishing()) {
                return;
            }
            if (onWebServiceError(mWebService, mCancelled)) {
                notifyStep(step -> step.OnGetPaymentFeeComplete(false));
                return;
            }
            // The fee is rounded to cents before it is stored; getServiceCharge and the
            // confirmation total read it from here.
            mPaymentDetail.setExtraFeeAmount(round(mWebService.getFeeAmount()));
            mPaymentDetail.setExtraFeeDescription(mWebService.getFeeDescription());
            mPaymentDetail.setExtraFeeText(mWebService.getFeeText());
            mPaymentDetail.setIsPP2Fee(mWebService.isPP2Fee());
            mPaymentDetail.setTransactionDetails(mWebService.getTransactionDetails());
            mFeeNarrative = mWebService.getCustomNarrative();
            // The step is first told the detail changed and then that the fee call succeeded.
            notifyStep(step -> step.OnPaymentDetailUpdate());
            notifyStep(step -> step.OnGetPaymentFeeComplete(true));
        }

        @Override
        protected void onCancelled() {
            Common.hideProgressDialog(PaymentMakeOneTimeActivity.this);
        }
    }

    private class PaymentMakeTask extends AsyncTask<Void, Void, Void> {
        private final PaymentMakeOneTimeWs mWebService = new PaymentMakeOneTimeWs();
        private boolean mCancelled = false;

        @Override
        protected void onPreExecute() {
            showProgressDialog(false);
            mWebService.setPaymentDetail(mPaymentDetail);
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                mWebService.makeOneTimePayment(PaymentMakeOneTimeActivity.this);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
            } catch (Exception ex) {
                Common.logException(ex);
                mCancelled = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            Common.hideProgressDialog(PaymentMakeOneTimeActivity.this);
            if (isFinishing()) {
                return;
            }
            if (onWebServiceError(mWebService, mCancelled)) {
                // Any failure marks the payment declined on the shared detail before the step is
                // told.
                mPaymentDetail.setIsDeclined(true);
                notifyStep(step -> step.OnPaymentComplete(false));
                return;
            }
            mPaymentDetail.setHasAutopaySetup(mWebService.hasAutopaySetup());
            mPaymentDetail.setIsUsingPaymentAgent(mWebService.isUsingPaymentAgent());
            mPaymentDetail.setReferenceId(mWebService.getReferenceId());
            mPaymentDetail.setRentDueDay(mWebService.getRentDueDay());
            // A third-party payment is not finished yet: the step is told of success and the
            // provider's page opens, and its answer goes through onThirdPartyResponse and
            // ThirdPartyResponsePostTask before the confirmation.
            if (mPaymentDetail.getPaymentType() == Common.PaymentType.ThirdParty) {
                notifyStep(step -> step.OnPaymentComplete(true));
                showThirdPartyPage(mWebService.getThirdPartyPaymentResponse());
                return;
            }
            // For a direct payment the receipt, descriptor, narrative and in-progress flag come
            // from this answer and feed showPaymentConfirmation.
            mPaymentDetail.setReceiptId(mWebService.getPaymentReceiptId());
            mPaymentDetail.setSoftDescriptor(mWebService.getSoftDescriptor());
            mPaymentDetail.setConfirmationCustomNarrative(mWebService.getCustomNarrative());
            mPaymentDetail.setInProgress(mWebService.isInProgress());
            notifyStep(step -> step.OnPaymentComplete(true));
            showPaymentConfirmation();
        }

        @Override
        protected void onCancelled() {
            Common.hideProgressDialog(PaymentMakeOneTimeActivity.this);
        }
    }

    private class ThirdPartyResponsePostTask extends AsyncTask<Void, Void, Void> {
        private final PaymentResponseThirdPartyPostWs mWebService = new PaymentResponseThirdPartyPostWs();
        private boolean mCancelled = false;

        ThirdPartyResponsePostTask(final PaymentResponseThirdParty response) {
            // Runs on the UI thread when onThirdPartyResponse creates the task, so the service
            // gets the shared detail as it was at that moment.
            mWebService.setThirdPartyPaymentResponse(response);
            mWebService.setPaymentDetail(mPaymentDetail);
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                mWebService.setThirdPartyResponse(PaymentMakeOneTimeActivity.this);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
            } catch (Exception ex) {
                Common.logException(ex);
                mCancelled = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // onThirdPartyResponse showed the progress dialog before starting this task; it is
            // hidden here or in onCancelled.
            Common.hideProgressDialog(PaymentMakeOneTimeActivity.this);
            if (isFinishing()) {
                return;
            }
            if (onWebServiceError(mWebService, mCancelled)) {
                notifyStep(step -> step.OnPaymentComplete(false));
                return;
            }
            // The receipt, descriptor and narrative come from this post; the in-progress flag is
            // not set from it, so the confirmation shows that note only if it was already set.
            mPaymentDetail.setReceiptId(mWebService.getReceiptId());
            mPaymentDetail.setSoftDescriptor(mWebService.getSoftDescriptor());
            mPaymentDetail.setConfirmationCustomNarrative(mWebService.getCustomNarrative());
            notifyStep(step -> step.OnPaymentComplete(true));
            showPaymentConfirmation();
        }

        @Override
        protected void onCancelled() {
            Common.hideProgressDialog(PaymentMakeOneTimeActivity.this);
        }
    }

    // endregion
}
