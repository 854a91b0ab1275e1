/*
 * Shows what a concierge reservation will cost, lets the resident pick a payment account, and
 * submits the payment. On start it either loads the reservation's charge list or reuses charges
 * already on the reservation. Once charges are loaded and an account is chosen, it fetches the
 * convenience fee, which fills in the fee, total, pay-button text and footnote. Three AsyncTasks
 * and the account-selection callbacks all read and change the one shared mReservation, and two
 * completion flags decide how far a tap on the pay button gets. After a successful payment it
 * either notifies the target fragment or pops itself off the back stack.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.adcp.classes.CreditCardAccount;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.Reservation;
import com.evremex.systems.rentcafe.resident.adcp.classes.ReservationCharge;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.classes.ThirdPartyPaymentAccount;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ConciergeReservationChargeListGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ConciergeReservationConvenienceFeesGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ConciergeReservationPayWs;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Receives the chosen payment account from PaymentAccountsFragment, which is opened with this
 * fragment as its target.
 */
public class ConciergeReservationPayFragment extends Fragment implements Common.PaymentAccountSelectionCallback {
    /* Fields ------------------------------------------------------------------------------------------------------ */
    public static final String FRAGMENT_NAME = "concierge_reservation_pay";
    /**
     * Arguments key under which newInstance stores the serialized reservation and onCreate reads
     * it back.
     */
    private static final String BUNDLE_KEY_RESERVATION = "bundle_key_reservation";
    /**
     * The one reservation that every screen section, callback and task reads and writes; onCreate
     * ensures it is non-null before any view code runs.
     */
    private Reservation mReservation;
    /**
     * The charge-list task most recently started, kept so refreshCharges and onStop can cancel it.
     */
    private ReservationChargesListGetTask mChargesTask;
    /**
     * The fee task most recently started, kept so refreshFee and onStop can cancel it.
     */
    private ReservationConvenienceFeeTask mFeeTask;
    /**
     * Its label first reads as a plain pay action and is rewritten to include the total once the
     * fee loads.
     */
    private TextView mPayButton;
    /**
     * Set only when a charge list has loaded with charges; the charge task's onPreExecute clears
     * it together with the fee flag, because the fee depends on the charges.
     */
    private boolean mIsChargeListTaskCompleted = false;
    /**
     * Set only when the fee call succeeds; the pay click handler and updatePayButtonState both
     * require it.
     */
    private boolean mIsConvenienceFeeTaskCompleted = false;
    /**
     * Built in onCreateView and rebuilt after the fee loads, so the agreement sentence quotes the
     * current pay-button text.
     */
    private TextView mTermsLabel;
    /**
     * Hidden until an account is set and charges have loaded; onReservationChargesUpdated toggles
     * it.
     */
    private TextView mLegalLabel;

    /* Initializer ------------------------------------------------------------------------------------------------- */
    public static ConciergeReservationPayFragment newInstance(final Reservation reservation) {
        // The reservation travels in the arguments bundle, so the fragment can be rebuilt from it
        // after recreation.
        ConciergeReservationPayFragment fragment = new ConciergeReservationPayFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_RESERVATION, reservation);
        fragment.setArguments(args);
        return fragment;
    }

    /* Fragment Lifecycle ---------------------------------------------------------------------------------------- */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slide transitions exist only on API 21 and later, so older devices leave without an exit
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Slide out toward the start edge
            Slide exitTransition = new Slide();
            // Gravity.START is resolved against the layout direction, so the screen slides out
            // left in left-to-right locales and right in right-to-left ones.
            int gravity = GravityCompat.getAbsoluteGravity(Gravity.START, getResources().getConfiguration().getLayoutDirection());
            exitTransition.setSlideEdge(gravity);
            exitTransition.setDuration(300);
            setExitTransition(exitTransition);
        }

        // The arguments are absent when the fragment is created without newInstance.
        if (getArguments() != null) {
            mReservation = (Reservation) getArguments().getSerializable(BUNDLE_KEY_RESERVATION);
        }

        // An empty reservation stands in when none was passed, so later code can call mReservation
        // without null checks.
        if (mReservation == null) {
            mReservation = new Reservation();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_concierge_reservation_pay, container, false);
        // A named reference to the fragment, needed inside the listeners where this would mean the
        // listener.
        final ConciergeReservationPayFragment fragment = this;
        SwipeRefreshLayout refreshLayout = view.findViewById(R.id.refresh_fragment_concierge_reservation_pay);
        // Pull-to-refresh reloads the charge list, which in turn may trigger a fee reload.
        refreshLayout.setOnRefreshListener(fragment::refreshCharges);

        // ------------------------------------------------------------------------------------------------------------
        // Payment section
        TextView titleLabel = view.findViewById(R.id.title_fragment_concierge_reservation_pay_paying_from);
        titleLabel.setText(getString(R.string.concierge_reservation_payment_account));
        TextView nameLabel = view.findViewById(R.id.lbl_fragment_concierge_reservation_pay_paying_from);
        nameLabel.setText(mReservation.getPaymentAccount());
        View payingFrom = view.findViewById(R.id.btn_fragment_concierge_reservation_pay_paying_from);
        // Opens the account picker in the same container and puts it on the back stack. Because
        // this fragment is its target, the picker's choice comes back through the didSelect
        // callbacks below.
        payingFrom.setOnClickListener(v -> {

            PaymentAccountsFragment fragmentPA = PaymentAccountsFragment.newInstance(PaymentAccountsFragment.PaymentAccountsPageMode.ReservationPayment);
            fragmentPA.setTargetFragment(fragment, 0);

            FragmentManager paManager = getFragmentManager();
            FragmentTransaction transaction = paManager.beginTransaction();
            // getViewContainerId returns 0 unless the host is BlankActivity.
            transaction.replace(getViewContainerId(), fragmentPA, "payment_make_one_time_step_two");
            transaction.addToBackStack("payment_make_one_time_step_two");
            transaction.commit();
        });
        // ------------------------------------------------------------------------------------------------------------
        // Payment charges
        view.findViewById(R.id.btn_fragment_concierge_reservation_pay_payment_details).setOnClickListener(v -> {
            // The charges detail screen gets the current reservation, including the charge and
            // deposit lists loaded by the charge task.
            ConciergeReservationPayChargesFragment chargesFragment = ConciergeReservationPayChargesFragment.newInstance(mReservation);

            FragmentManager paManager = getFragmentManager();
            FragmentTransaction transaction = paManager.beginTransaction();
            transaction.replace(getViewContainerId(), chargesFragment, "concierge_reservation_charges");
            transaction.addToBackStack("concierge_reservation_charges");
            transaction.commit();
        });
        // ------------------------------------------------------------------------------------------------------------
        // Pay button
        mPayButton = view.findViewById(R.id.btn_fragment_concierge_reservation_pay);
        // mutate() gives this button its own copy of the background drawable, so the tint does not
        // spread to other views that share the same drawable.
        mPayButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        ViewCompat.setTransitionName(mPayButton, getString(R.string.system_bottom_buttons_transition));
        ViewCompat.setElevation(mPayButton, getResources().getDimension(R.dimen.elevation));
        mPayButton.setText(getString(R.string.concierge_reservation_pay));
        // The checks run in order and each failing step ends the tap. With no account, the section
        // title turns red and a snackbar asks for review. With charges not loaded, it reloads
        // them. With loaded but empty charge and deposit lists, it reports that there is nothing
        // to pay. With the fee not loaded, it reloads the fee. Only when all of these pass does it
        // start the payment. The dimmed look set by updatePayButtonState does not block the tap;
        // this chain does.
        mPayButton.setOnClickListener(v -> {
            if (mReservation.getPaymentAccount() == null || mReservation.getPaymentAccount().length() == 0) {
                if (getView() != null) {
                    TextView paymentTitle = getView().findViewById(R.id.title_fragment_concierge_reservation_pay_paying_from);
                    paymentTitle.setTextColor(Color.RED);
                    Snackbar.make(getView(), getString(R.string.review_information), Snackbar.LENGTH_LONG).show();
                }
            } else if (!mIsChargeListTaskCompleted) {
                refreshCharges();
            } else if (mReservation.getReservationCharges().size() == 0 && mReservation.getReservationDeposits().size() == 0) {
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.concierge_reservation_no_charge), Snackbar.LENGTH_LONG).show();
                }
            } else if (!mIsConvenienceFeeTaskCompleted) {
                refreshFee();
            } else {
                new ReservationPayTask().execute();
            }
        });

        // The agreement sentence quotes the button's current text; the fee task rebuilds it later
        // with the amount included.
        String termsText = getString(R.string.by_clicking_i_agree_to, mPayButton.getText().toString(), getString(R.string.terms_and_conditions));
        SpannableStringBuilder builder = new SpannableStringBuilder(termsText);

        // Tapping the terms phrase opens InformationActivity and passes the current resident
        // profile in the extras.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(final View widget) {
                Intent informationIntent = new Intent(getActivity(), InformationActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
                informationIntent.putExtras(bundle);
                startActivity(informationIntent);
            }
        };

        if (builder.length() > 0) {
            // The clickable span runs from where the terms phrase begins to the end of the
            // sentence.
            builder.setSpan(clickableSpan, termsText.indexOf(getString(R.string.terms_and_conditions)), termsText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        mTermsLabel = view.findViewById(R.id.lbl_fragment_concierge_reservation_pay_terms);
        mTermsLabel.setText(builder);
        // LinkMovementMethod is what lets a TextView deliver taps to a ClickableSpan.
        mTermsLabel.setMovementMethod(LinkMovementMethod.getInstance());

        mLegalLabel = view.findViewById(R.id.lbl_fragment_concierge_reservation_pay_legal);
        mLegalLabel.setVisibility(View.GONE);
        // Like the terms label, the legal text quotes the button label and is rewritten after the
        // fee loads.
        mLegalLabel.setText(getString(R.string.concierge_reservation_legal, mPayButton.getText().toString()));

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the host activity exists, because the helpers below need it.
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());
        // Both completion flags are still false here, so the button starts dimmed.
        updatePayButtonState();

        // Charges already on the reservation, for example after returning from the charges detail
        // screen, are shown without a new request. At this point the charge flag is false, so
        // onReservationChargesUpdated only redraws and does not fetch the fee; a later pay tap or
        // refresh reloads the charges.
        if (mReservation.getReservationCharges().size() == 0 && mReservation.getReservationDeposits().size() == 0) {
            refreshCharges();
        } else {
            onReservationChargesUpdated();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so returning to the screen applies the app's inactivity
        // handling.
        Common.checkUserInactivity(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string.concierge_reservation));

        // The cast assumes the host is an AppCompatActivity.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();

        // The bar shows no title and a close icon in place of the usual up arrow, on a dark
        // content background.
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
            actionBar.setTitle("");
        }

        // Status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public void onStop() {
        // Only the charge and fee loads are cancelled when the screen stops; a payment already
        // started keeps running.
        try {
            if (mChargesTask != null) {
                mChargesTask.cancel(true);
            }

            if (mFeeTask != null) {
                mFeeTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }

        super.onStop();
    }

    /* Private methods --------------------------------------------------------------------------------------------- */
    private int getViewContainerId() {
        // Both fragment transactions in onCreateView use this as the container id.
        int id = 0;

        if (getActivity() != null) {
            if (getActivity() instanceof BlankActivity) {
                id = R.id.container_activity_blank_content;
            }
        }

        return id;
    }

    /**
     * Cancelling the previous task sends it to onCancelled instead of onPostExecute, so its
     * results never overwrite the reservation.
     */
    private void refreshCharges() {
        if (mChargesTask != null) {
            mChargesTask.cancel(true);
        }

        mChargesTask = new ReservationChargesListGetTask();
        // The thread-pool executor lets this load run alongside the fee task instead of queuing
        // behind it.
        mChargesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same replace-and-cancel pattern as refreshCharges, applied to the fee load.
     */
    private void refreshFee() {
        if (mFeeTask != null) {
            mFeeTask.cancel(true);
        }

        mFeeTask = new ReservationConvenienceFeeTask();
        mFeeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shared failure path for all three tasks: it stops the refresh spinner, hides the four amount
     * progress bars and shows the message in a snackbar. It does nothing when the view is gone.
     */
    private void onAsyncTaskFailed(final String errorMessage) {
        try {
            if (getView() != null) {
                SwipeRefreshLayout refreshLayout = getView().findViewById(R.id.refresh_fragment_concierge_reservation_pay);
                refreshLayout.setRefreshing(false);

                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_cost_progress_bar).setVisibility(View.GONE);
                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_deposit_progress_bar).setVisibility(View.GONE);
                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_fee_progress_bar).setVisibility(View.GONE);
                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_total_progress_bar).setVisibility(View.GONE);

                Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    /**
     * Called after charges load and after each account selection. It formats cost and deposit with
     * the resident profile's currency code, using an empty code when the host is not BlankActivity
     * or has no profile. It then decides whether the fee can be fetched.
     */
    private void onReservationChargesUpdated() {
        if (getView() != null && getActivity() != null) {
            String currencyCode = "";

            if (getActivity() instanceof BlankActivity) {
                ResidentProfile residentProfile = ((BlankActivity) getActivity()).getResidentProfile();

                if (residentProfile != null) {
                    currencyCode = residentProfile.getCurrencyCode();
                }
            }

            TextView costLabel = getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_cost);
            costLabel.setText(Formatter.getCurrencyFormatter(currencyCode).format(mReservation.getCost()));

            TextView depositLabel = getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_deposit);
            depositLabel.setText(Formatter.getCurrencyFormatter(currencyCode).format(mReservation.getDeposit()));

            // The fee needs both a payment account and a loaded charge list. Until both exist, the
            // spinner stops here; otherwise it keeps spinning until the fee task finishes.
            if (mReservation.getPaymentAccount() == null || mReservation.getPaymentAccount().length() <= 0 || !mIsChargeListTaskCompleted) {
                SwipeRefreshLayout refreshLayout = getView().findViewById(R.id.refresh_fragment_concierge_reservation_pay);
                refreshLayout.setRefreshing(false);
                updatePayButtonState();
                mLegalLabel.setVisibility(View.GONE);
            } else {
                mLegalLabel.setVisibility(View.VISIBLE);
                // Showing the legal text together with starting the fee load keeps it hidden
                // whenever no fee request is possible.
                refreshFee();
            }
        }
    }

    /**
     * Only changes opacity: full when account name, account id and both loads are ready, half
     * otherwise. It also refreshes the account name and resets the section title, which undoes the
     * red colour set by a failed pay tap.
     */
    private void updatePayButtonState() {
        if (getView() != null) {
            TextView nameLabel = getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_paying_from);
            nameLabel.setText(mReservation.getPaymentAccount());

            TextView titleLabel = getView().findViewById(R.id.title_fragment_concierge_reservation_pay_paying_from);
            titleLabel.setText(getString(R.string.concierge_reservation_payment_account));

            boolean isPayButtonEnabled = mReservation.getPaymentAccount().length() > 0
                    && mReservation.getPaymentAccountId().length() > 0
                    && mIsConvenienceFeeTaskCompleted
                    && mIsChargeListTaskCompleted;

            View payButton = getView().findViewById(R.id.btn_fragment_concierge_reservation_pay);
            payButton.setAlpha(isPayButtonEnabled ? 1.0f : 0.5f);
        }
    }

    /* Implementation - PaymentAccountSelectionCallback ------------------------------------------------------------ */
    @Override
    public void didSelectBankAccount(final BankAccount bankAccount) {
        // Bank accounts always pay by ACH. The id is stored as a string, and the label shown is
        // the account type followed by the number.
        mReservation.setPaymentType(Common.PaymentType.ACH);
        mReservation.setPaymentAccountId(Integer.toString(bankAccount.getAccountId()));
        mReservation.setPaymentAccount(bankAccount.getAccountType() + " " + bankAccount.getAccountNumber());

        // Any account type other than Checking is recorded as "Saving".
        if (bankAccount.getAccountType() == Common.PaymentBankAccountType.Checking) {
            mReservation.setCardType("Checking");
        } else {
            mReservation.setCardType("Saving");
        }

        // A new account can change the fee, so the fee is refetched when charges are loaded.
        onReservationChargesUpdated();
    }

    @Override
    public void didSelectCreditCardAccount(final CreditCardAccount creditCardAccount) {
        // Only credit or debit card types are taken; any other card type leaves the reservation
        // and screen unchanged.
        if (creditCardAccount.getCardType() == Common.PaymentType.CreditCard || creditCardAccount.getCardType() == Common.PaymentType.DebitCard) {
            mReservation.setPaymentType(creditCardAccount.getCardType());
            // Card ids are longs, unlike bank account ids, but both are stored as strings.
            mReservation.setPaymentAccountId(Long.toString(creditCardAccount.getCardId()));
            mReservation.setPaymentAccount(creditCardAccount.getCardAssociation() + " " + creditCardAccount.getCardNumber());
            // Card association, for example the card network name returned with the card, is used
            // as the card type.
            mReservation.setCardType(creditCardAccount.getCardAssociation());
            onReservationChargesUpdated();
        }

    }

    @Override
    public void didSelectDebitCardAccount(final CreditCardAccount creditCardAccount) {
        // Handled exactly like didSelectCreditCardAccount; the card's own type, not the callback
        // used, decides the payment type.
        if (creditCardAccount.getCardType() == Common.PaymentType.CreditCard || creditCardAccount.getCardType() == Common.PaymentType.DebitCard) {
            mReservation.setPaymentType(creditCardAccount.getCardType());
            mReservation.setPaymentAccountId(Long.toString(creditCardAccount.getCardId()));
            mReservation.setPaymentAccount(creditCardAccount.getCardAssociation() + " " + creditCardAccount.getCardNumber());
            mReservation.setCardType(creditCardAccount.getCardAssociation());
            onReservationChargesUpdated();
        }

    }

    /**
     * Third-party accounts are accepted but ignored, so choosing one leaves the previous selection
     * in place.
     */
    @Override
    public void didSelectThirdPartyAccount(final ThirdPartyPaymentAccount thirdPartyPaymentAccount) {

    }

    /* Inner class */
    private class ReservationChargesListGetTask extends AsyncTask<Void, Void, Void> {
        /* Fields -------------------------------------------------------------------------------------------------- */
        private final ConciergeReservationChargeListGetWs mWebService = new ConciergeReservationChargeListGetWs();

        /* Task Lifecycle ------------------------------------------------------------------------------------------ */
        @Override
        protected void onPreExecute() {
            // A new charge list makes any earlier fee stale, so both flags are cleared and the
            // button dims before the request.
            mIsChargeListTaskCompleted = false;
            mIsConvenienceFeeTaskCompleted = false;
            updatePayButtonState();

            if (getView() != null) {
                // Shows the loading bars, hides the payment section and the no-charges label,
                // blanks every amount and resets the button to its plain label until fresh amounts
                // arrive.
                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_progress_bar).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_cost_progress_bar).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_deposit_progress_bar).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_payment).setVisibility(View.GONE);
                getView().findViewById(R.id.lbl_fragment_concierge_reservations_pay_no_charges).setVisibility(View.GONE);
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_cost)).setText("");
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_deposit)).setText("");
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_fee_amount)).setText("");
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_total)).setText("");
                ((TextView) getView().findViewById(R.id.btn_fragment_concierge_reservation_pay)).setText(getString(R.string.concierge_reservation_pay));
            }
        }

        /**
         * Runs off the main thread. Known failures are recorded on the web service object and the
         * task is cancelled, so onCancelled handles them instead of onPostExecute.
         */
        @Override
        protected Void doInBackground(final Void... voids) {
            try {
                mWebService.setReservation(mReservation);
                mWebService.getReservationChargesList(getActivity());
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                // A stored resident error message is not shown by onCancelled, which only singles
                // out certificate errors; all other failures there show the general error text.
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            try {
                // The view is gone if the fragment was torn down while loading, so nothing is
                // updated.
                if (getView() == null) {
                    return;
                }

                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_progress_bar).setVisibility(View.GONE);
                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_cost_progress_bar).setVisibility(View.GONE);
                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_deposit_progress_bar).setVisibility(View.GONE);

                // The old charges and totals are cleared first, so every path except a successful
                // load leaves the reservation with no charges and zero amounts.
                mReservation.setReservationCharges(null);
                mReservation.setReservationDeposits(null);
                mReservation.setCost(0.0);
                mReservation.setDeposit(0.0);

                // A timeout logs the user out, ahead of any other error handling.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() != 0) {
                    // This exact server message, compared without regard to case, means there is
                    // nothing to pay and shows the no-charges label instead of an error.
                    if (mWebService.getErrorMessage().compareToIgnoreCase("No charges exist for given input values.") == 0) {
                        getView().findViewById(R.id.section_fragment_concierge_reservation_pay_payment).setVisibility(View.GONE);
                        getView().findViewById(R.id.lbl_fragment_concierge_reservations_pay_no_charges).setVisibility(View.VISIBLE);
                    } else {
                        onAsyncTaskFailed(mWebService.getErrorMessage());
                    }
                } else if (mWebService.getReservationCharges() == null || mWebService.getReservationCharges().size() > 0) {
                    getView().findViewById(R.id.section_fragment_concierge_reservation_pay_payment).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.lbl_fragment_concierge_reservations_pay_no_charges).setVisibility(View.GONE);
                    // Only this branch sets the charge flag, so an empty list keeps the pay button
                    // dimmed.
                    mIsChargeListTaskCompleted = true;

                    // Only entries with a charge date are counted. For example, charges of 50.00
                    // with a date and 20.00 without one give a cost of 50.00, and the same rule
                    // applies to deposits.
                    double chargeAmount = 0.0;
                    double depositAmount = 0.0;

                    for (ReservationCharge c : mWebService.getReservationCharges()) {
                        if (c.getChargeDate() != null) {
                            chargeAmount += c.getAmount();
                        }
                    }

                    for (ReservationCharge c : mWebService.getReservationDeposits()) {
                        if (c.getChargeDate() != null) {
                            depositAmount += c.getAmount();
                        }
                    }

                    // The full lists, undated entries included, are stored for the charges detail
                    // screen, while cost and deposit hold only the dated sums.
                    mReservation.setReservationCharges(mWebService.getReservationCharges());
                    mReservation.setReservationDeposits(mWebService.getReservationDeposits());
                    mReservation.setCost(chargeAmount);
                    mReservation.setDeposit(depositAmount);
                } else {
                    getView().findViewById(R.id.section_fragment_concierge_reservation_pay_payment).setVisibility(View.GONE);
                    getView().findViewById(R.id.lbl_fragment_concierge_reservations_pay_no_charges).setVisibility(View.VISIBLE);
                }

                // Runs on every path that reaches here, including errors, so the amount labels
                // always reflect the cleared or new values and the fee load starts when possible.
                onReservationChargesUpdated();
            } catch (Exception e) {
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // isAdded guards against touching a detached fragment whose activity is gone.
                if (isAdded()) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // A certificate failure shows the certificate dialog with a callback that
                        // starts a fresh charge task and stores it in mChargesTask, so it can
                        // still be cancelled.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mChargesTask = new ReservationChargesListGetTask();
                            mChargesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        onAsyncTaskFailed(getString(R.string.err_msg_general));
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    private class ReservationConvenienceFeeTask extends AsyncTask<Void, Void, Void> {
        /* Fields -------------------------------------------------------------------------------------------------- */
        private final ConciergeReservationConvenienceFeesGetWs mWebService = new ConciergeReservationConvenienceFeesGetWs();

        /* Task Lifecycle ------------------------------------------------------------------------------------------ */
        @Override
        protected void onPreExecute() {
            // Only the fee flag is cleared; the charge list stays valid.
            mIsConvenienceFeeTaskCompleted = false;
            updatePayButtonState();

            if (getView() != null) {
                // Only the fee and total rows show progress and are blanked; cost and deposit keep
                // their values until the result arrives.
                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_fee_progress_bar).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_total_progress_bar).setVisibility(View.VISIBLE);
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_fee_amount)).setText("");
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_total)).setText("");
            }
        }

        /**
         * Same error routing as the charge task: exceptions become a stored message or code, and
         * cancel sends control to onCancelled.
         */
        @Override
        protected Void doInBackground(final Void... voids) {
            try {
                mWebService.setReservation(mReservation);
                mWebService.getReservationConvenienceFees(getActivity());
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            try {
                if (getView() == null) {
                    return;
                }

                // This is the last step of a refresh that got this far, so the spinner stops here.
                SwipeRefreshLayout refreshLayout = getView().findViewById(R.id.refresh_fragment_concierge_reservation_pay);
                refreshLayout.setRefreshing(false);

                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_fee_progress_bar).setVisibility(View.GONE);
                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_total_progress_bar).setVisibility(View.GONE);

                // Cost and deposit are zeroed before the result is read, so on any error they
                // display as zero; on success the amounts from the fee service replace the dated
                // sums from the charge task.
                mReservation.setCost(0.0);
                mReservation.setDeposit(0.0);

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() != 0) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else {
                    mIsConvenienceFeeTaskCompleted = true;
                    mReservation.setCost(mWebService.getCost());
                    mReservation.setDeposit(mWebService.getDeposit());
                    updatePayButtonState();
                }

                // The currency code is found the same way as in onReservationChargesUpdated.
                String currencyCode = "";

                if (getActivity() != null) {
                    if (getActivity() instanceof BlankActivity) {
                        ResidentProfile residentProfile = ((BlankActivity) getActivity()).getResidentProfile();

                        if (residentProfile != null) {
                            currencyCode = residentProfile.getCurrencyCode();
                        }
                    }
                }

                NumberFormat currencyFormatter = Formatter.getCurrencyFormatter(currencyCode);
                TextView costLabel = getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_cost);
                costLabel.setText(currencyFormatter.format(mReservation.getCost()));

                TextView depositLabel = getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_deposit);
                depositLabel.setText(currencyFormatter.format(mReservation.getDeposit()));

                TextView feeDescLabel = getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_fee_description);
                // Which of two labels the fee row shows depends on the service's isPP2Fee flag: a
                // fixed service-fee string or the description the service returned.
                feeDescLabel.setText(mWebService.isPP2Fee() ? getString(R.string.service_fee) : mWebService.getConvenienceFeeDescription());

                TextView feeAmountLabel = getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_fee_amount);
                feeAmountLabel.setText(currencyFormatter.format(mWebService.getConvenienceFee()));

                TextView totalLabel = getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_total);
                totalLabel.setText(currencyFormatter.format(mWebService.getTotalPaymentAmount()));

                // The button now quotes the formatted total, and the terms and legal texts below
                // are rebuilt from this title so all three match.
                String buttonTitle = String.format(getString(R.string.concierge_reservation_pay_amount), currencyFormatter.format(mWebService.getTotalPaymentAmount()));
                mPayButton.setText(buttonTitle);

                String termsText = getString(R.string.by_clicking_i_agree_to, buttonTitle, getString(R.string.terms_and_conditions));
                SpannableStringBuilder termsBuilder = new SpannableStringBuilder(termsText);

                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(final View widget) {
                        Intent informationIntent = new Intent(getActivity(), InformationActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
                        informationIntent.putExtras(bundle);
                        startActivity(informationIntent);
                    }
                };

                if (termsBuilder.length() > 0) {
                    termsBuilder.setSpan(clickableSpan, termsText.indexOf(getString(R.string.terms_and_conditions)), termsText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                mTermsLabel.setText(termsBuilder);
                mLegalLabel.setText(getString(R.string.concierge_reservation_legal, buttonTitle));

                // Lower-cased words for the fee type, either the service or the convenience
                // string, followed by the fee string, are inserted into the card footnotes.
                String feeType = (mWebService.isPP2Fee() ? getString(R.string.service) : getString(R.string.convenience)).toLowerCase(Locale.US) + " " + getString(R.string.fee).toLowerCase();

                // The footnote appears only when the fee call reported no error and the fee is
                // above zero; a fee of 0.00 hides it.
                boolean showFooter = (mWebService.getErrorMessage() == null || mWebService.getErrorMessage().length() == 0) && (mWebService.getConvenienceFee() > 0);
                TextView footer = getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_footnote);
                ResidentProfile residentProfile = ((BlankActivity) getActivity()).getResidentProfile();
                String footnote = "";

                // International residents get an empty footnote. For others, ACH uses the
                // profile's own ACH fee message when it is non-empty and the default ACH text
                // otherwise, while cards use the PP2 or standard footnote filled in with the fee
                // type.
                if (!residentProfile.isInternational()) {
                    if (mReservation.getPaymentType() == Common.PaymentType.ACH) {
                        footnote = residentProfile.getAchFeeMessage() != null && residentProfile.getAchFeeMessage().length() > 0
                                   ? Formatter.formatCustomNarrative(residentProfile.getAchFeeMessage())
                                   : Formatter.formatCustomNarrative(getString(R.string.payment_fee_footnote_ach));
                    } else {
                        footnote = mWebService.isPP2Fee() ? Formatter.formatCustomNarrative(getString(R.string.payment_fee_footnote_pp2, feeType)) :
                                   Formatter.formatCustomNarrative(getString(R.string.payment_fee_footnote, feeType));
                    }
                }

                footer.setText(footnote);
                footer.setVisibility(showFooter ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Mirrors the charge task: a certificate failure offers a retry that stores the
                // new task in mFeeTask, and any other cancel shows the general error.
                if (isAdded()) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mFeeTask = new ReservationConvenienceFeeTask();
                            mFeeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        onAsyncTaskFailed(getString(R.string.err_msg_general));
                    }
                }

            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    private class ReservationPayTask extends AsyncTask<Void, Void, Void> {
        /* Fields -------------------------------------------------------------------------------------------------- */
        private final ConciergeReservationPayWs mWebService = new ConciergeReservationPayWs();
        /**
         * Created when the task is constructed, so the fragment must still be attached to an
         * activity when the pay button is tapped.
         */
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity(), R.style.RedesignBaseTheme_AlertDialog);

        /* Task Lifecycle ------------------------------------------------------------------------------------------ */
        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.loading));
            // Not cancelable, so the user cannot dismiss it while the payment is in flight.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(final Void... voids) {
            try {
                mWebService.setReservation(mReservation);
                mWebService.payReservation(getActivity());
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            try {
                // The dialog is dismissed before any outcome is shown.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() > 0 && !mWebService.getErrorMessage().equalsIgnoreCase("success")) {
                    if (getActivity() != null) {
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                } else if (mWebService.getPaymentErrorMessage().length() > 0) {
                    if (getActivity() != null) {
                        Common.createInformationDialog(getActivity(), "", mWebService.getPaymentErrorMessage());
                    }
                } else if (mWebService.getPaymentConfirmationMessage().length() > 0) {
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.ConciergeReservationPaid.name());
                    Common.createInformationDialog(getActivity(), "", mWebService.getPaymentConfirmationMessage());

                    // A target fragment that implements ConciergeReservationPayCallback decides
                    // what happens next; otherwise every back-stack entry down to and including
                    // the one named FRAGMENT_NAME is popped.
                    if (getTargetFragment() != null && getTargetFragment() instanceof Common.ConciergeReservationPayCallback) {
                        ((Common.ConciergeReservationPayCallback) getTargetFragment()).onReservationPaid();
                    } else {
                        getFragmentManager().popBackStack(FRAGMENT_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                } else {
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.ConciergeReservationPaid.name());

                    if (getTargetFragment() != null && getTargetFragment() instanceof Common.ConciergeReservationPayCallback) {
                        ((Common.ConciergeReservationPayCallback) getTargetFragment()).onReservationPaid();
                    } else {
                        getFragmentManager().popBackStack(FRAGMENT_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Unlike the load tasks, a certificate error gets no retry here; every cancelled
                // payment dismisses the dialog and shows the general error.
                if (isAdded()) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }
}
