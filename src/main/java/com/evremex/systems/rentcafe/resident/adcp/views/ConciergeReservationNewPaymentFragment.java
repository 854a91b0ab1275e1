/*
 * Shows the verify-and-pay step of a concierge reservation, filling in the amenity, times, cost
 * and deposit from a Reservation taken from the arguments or from saved state. A background fee
 * lookup then fills in the convenience fee, the total and the pay button wording. Choosing a bank
 * or card account writes that account onto the shared Reservation and starts a new fee lookup,
 * which first clears the completion flag. The pay button submits only after a fee lookup has
 * succeeded. The create task then shows a confirmation dialog whose confirm action finishes the
 * host activity, and may first open a document-signing page.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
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
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.classes.ThirdPartyPaymentAccount;
import com.evremex.systems.rentcafe.resident.adcp.controls.PaymentStepView;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ConciergeReservationConvenienceFeesGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ConciergeReservationCreateWs;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Fragment to display the concierge reservation verify page.
 *
 */
public class ConciergeReservationNewPaymentFragment extends Fragment implements Common.PaymentAccountSelectionCallback
{
    public static final String FRAGMENT_NAME = "concierge_reservation_new_payment";
    /**
     * One key serves both the fragment arguments and the saved instance state, so onCreate reads
     * the reservation from either place the same way.
     */
    private static final String BUNDLE_KEY_RESERVATION = "bundle_key_reservation";
    /**
     * Taken from the host activity header, where earlier steps may already have placed it, or
     * created there when the header is empty.
     */
    private PaymentStepView mStepView;
    /**
     * Hidden at first and shown when a bank account is chosen; card choices hide it again. Its
     * text is rebuilt with the pay button wording after each fee lookup.
     */
    private TextView mLegalLabel;
    /**
     * Holds the agreement sentence with its clickable terms link. It is set in onCreateView and
     * set again by the fee task, because the sentence embeds the pay button text.
     */
    private TextView mTermsLabel;
    /**
     * The reservation being paid for. Account selections and fee results change it in place, and
     * both web service tasks send this same object.
     */
    private Reservation mReservation;
    /**
     * True only from a successful fee lookup until the next lookup starts. It gates both the
     * submit path of the pay button and the button's full-opacity look.
     */
    private boolean mIsConvenienceFeeTaskCompleted = false;
    /**
     * Only one fee task and one create task are tracked at a time. Starting a new one cancels the
     * previous one, and onStop cancels both.
     */
    private ReservationConvenienceFeeTask mFeeTask;
    private ReservationCreateTask mCreateTask;

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment ConciergeReservationNewPaymentFragment.
     */
    public static ConciergeReservationNewPaymentFragment newInstance(final Reservation reservation)
    {
        ConciergeReservationNewPaymentFragment fragment = new ConciergeReservationNewPaymentFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_KEY_RESERVATION, reservation);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // set fragment transition
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Slide slide = new Slide();
            // The exit slide edge is resolved from the layout direction. The page leaves toward
            // the left in left-to-right layouts and toward the right in right-to-left ones.
            slide.setSlideEdge(GravityCompat.getAbsoluteGravity(Gravity.START, getResources().getConfiguration().getLayoutDirection()));
            slide.setDuration(300);
            setExitTransition(slide);
        }

        if (getArguments() != null)
        {
            mReservation = (Reservation) getArguments().getSerializable(BUNDLE_KEY_RESERVATION);
        }

        // Saved state is read after the arguments, so it wins. After recreation, the saved copy
        // holds the chosen account and the fetched fees rather than the reservation first passed
        // in.
        if (savedInstanceState != null && savedInstanceState.getSerializable(BUNDLE_KEY_RESERVATION) != null)
        {
            mReservation = (Reservation) savedInstanceState.getSerializable(BUNDLE_KEY_RESERVATION);
        }

        // Falls back to an empty Reservation so the view code has an object to read. onCreateView
        // still reads its amenity name, so that getter chain must resolve for an empty reservation
        // too.
        if (mReservation == null)
        {
            mReservation = new Reservation();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_concierge_reservation_new_payment,
            container, false);

        // init the step view
        if (getActivity() instanceof BlankActivity)
        {
            // try and find the view from the previous fragments
            RelativeLayout header = getActivity().findViewById(R.id.container_activity_blank_header);
            // A non-empty header is reused only when its first child is a step view. An empty
            // header gets a new step view labelled amenity, options and verify.
            if (header.getChildCount() > 0)
            {
                if (header.getChildAt(0) instanceof PaymentStepView)
                {
                    mStepView = (PaymentStepView) header.getChildAt(0);
                }
            }
            else
            {
                header.removeAllViews();
                mStepView = new PaymentStepView(getContext());
                mStepView.setLabels(new String[] {
                    getString(R.string.concierge_reservation_amenity),
                    getString(R.string.concierge_reservation_options),
                    getString(R.string.concierge_reservation_verify),
                });
                header.addView(mStepView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));

                int padding = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);
                mStepView.setPadding(padding, padding, padding, padding);
            }

            // Indexes count from zero, so 2 selects the third label, the verify step.
            mStepView.setSelectedIndex(2);
        }

        // pull to refresh
        SwipeRefreshLayout mRefreshLayout = view.findViewById(R.id.refresh_fragment_concierge_reservation_new_payment);
        // Pull to refresh only reruns the fee lookup. The spinner is stopped in the fee task's
        // onPostExecute.
        mRefreshLayout.setOnRefreshListener(() -> ConciergeReservationNewPaymentFragment.this.refreshConvenienceFee());

        ResidentProfile profile = Common.getResidentProfile(getActivity());
        // When no resident profile is stored, an empty currency code is passed and Formatter
        // decides the resulting format.
        NumberFormat currencyFormat = Formatter.getCurrencyFormatter(profile != null ? profile.getCurrencyCode() : "");
        String formatDMY = "d MMM yyyy H:mm";
        String formatMDY = "MMM d yyyy h:mm a";
        // Start and end use the same pattern, picked by the user's date order. Day-first mode uses
        // a 24-hour clock; otherwise the month comes first with a 12-hour clock and an AM/PM
        // marker.
        String startDateFormat = (Formatter.useDMYForDateFormat(getActivity()) ? formatDMY : formatMDY);

        // get a reference to the label
        TextView label;

        // set up the labels based on the reservation
        label = view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_cost);
        label.setText(currencyFormat.format(mReservation.getCost()));

        label = view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_deposit);
        label.setText(currencyFormat.format(mReservation.getDeposit()));

        // Fee and total start blank because they depend on the selected account; only the fee task
        // fills them.
        label = view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_fee_amount);
        label.setText("");

        label = view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_total);
        label.setText("");

        label = view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_total_text);
        label.setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));

        label = view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_amenity);
        label.setText(mReservation.getAmenity().getAmenityName());

        label = view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_start);
        label.setText(Formatter.fromCalendarToString(mReservation.getStartDate(), startDateFormat));

        label = view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_end);
        label.setText(Formatter.fromCalendarToString(mReservation.getEndDate(), startDateFormat));

        // Only when Common.IS_QA is set do these labels get content descriptions taken from string
        // resources.
        if (Common.IS_QA)
        {
            view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_cost).setContentDescription(getString(R.string.acc_id_concierge_reservation_new_review_cost));
            view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_deposit).setContentDescription(getString(R.string.acc_id_concierge_reservation_new_review_deposit));
            view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_total).setContentDescription(getString(R.string.acc_id_concierge_reservation_new_review_cost));
            view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_amenity).setContentDescription(getString(R.string.acc_id_concierge_reservation_new_review_amenity));
            view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_start).setContentDescription(getString(R.string.acc_id_concierge_reservation_new_review_start_time));
            view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_end).setContentDescription(getString(R.string.acc_id_concierge_reservation_new_review_end_time));
        }

        // display the custom status
        label = view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_deposit_narrative);
        // A null or empty custom status hides the narrative row, so no blank line takes space.
        label.setVisibility(mReservation.getCustomStatus() != null && mReservation.getCustomStatus().length() > 0 ? View.VISIBLE : View.GONE);
        label.setText(mReservation.getCustomStatus());

        // add the event handler to select a payment account
        label = view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_paying_from);
        // Shows the account text left by an earlier selection or restored state; it is empty until
        // an account is chosen.
        label.setText(mReservation.getPaymentAccount());

        label = view.findViewById(R.id.title_fragment_concierge_reservation_new_payment_paying_from);
        // The asterisk marks the account as required. The pay handler turns this title red when no
        // account is set.
        label.setText(getString(R.string.concierge_reservation_payment_account) + " *");
        view.findViewById(R.id.btn_fragment_concierge_reservation_new_payment_paying_from).setOnClickListener(source -> {
            if (getActivity() instanceof BlankActivity)
            {
                // The accounts screen opens in reservation-payment mode with this fragment as its
                // target fragment. It replaces the content container, and the back stack entry
                // lets Back return to this step.
                PaymentAccountsFragment fragment = PaymentAccountsFragment.newInstance(PaymentAccountsFragment.PaymentAccountsPageMode.ReservationPayment);
                fragment.setTargetFragment(ConciergeReservationNewPaymentFragment.this, 0);
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.container_activity_blank_content, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        // mutate gives this button its own drawable state before tinting, so the secondary-color
        // filter does not spread to other views sharing the same background drawable.
        view.findViewById(R.id.btn_fragment_concierge_reservation_new_payment_paying_from).getBackground()
                .mutate()
                .setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);

        // add the event handler for paying
        TextView button = view.findViewById(R.id.btn_fragment_concierge_reservation_new_payment_pay);
        if (Common.IS_QA)
        {
            button.setContentDescription(getString(R.string.acc_id_submit));
        }

        button.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        // The flag can already be true when the view is rebuilt after returning from the accounts
        // screen. In that case the button shows cost plus deposit plus fee; for example 100 + 50 +
        // 2.5 is formatted as 152.50 in the pay-and-reserve string. Otherwise it just reads
        // reserve.
        String payButtonText = (mIsConvenienceFeeTaskCompleted ?
            String.format(getString(R.string.concierge_reservation_pay_reserve), currencyFormat.format(mReservation.getCost() + mReservation.getDeposit() + mReservation.getConvenienceFee())) :
            getString(R.string.concierge_reservation_reserve));
        button.setText(payButtonText);
        button.setOnClickListener(source -> {
            // Checks run in order. A missing account stops here and highlights the field. A free
            // reservation only shows a no-charge message. A missing fee result starts a new lookup
            // instead of submitting. Only after all three is the reservation created.
            if (mReservation.getPaymentAccount() == null || mReservation.getPaymentAccount().length() == 0)
            {
                if (getView() != null)
                {
                    TextView textView = getView().findViewById(R.id.title_fragment_concierge_reservation_new_payment_paying_from);
                    textView.setTextColor(Color.RED);

                    Snackbar.make(getView(),
                            getString(R.string.review_information), Snackbar.LENGTH_LONG)
                            .show();
                }

                return;
            }

            // When cost and deposit are both zero, this button submits nothing and only shows the
            // no-charge snackbar.
            if (mReservation.getCost() == 0 && mReservation.getDeposit() == 0)
            {
                // check to see if we have a message to show
                if (getView() != null)
                {
                    Snackbar snackbar = Snackbar.make(getView(), getString(R.string.concierge_reservation_no_charge), Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
            }
            else if (!mIsConvenienceFeeTaskCompleted)
            {
                // reload the fee info
                refreshConvenienceFee();
            }
            else
            {
                // submit the reservation
                if (mCreateTask != null)
                {
                    // A running create task is cancelled before a replacement starts, so only one
                    // tracked create task exists.
                    mCreateTask.cancel(true);
                }
                mCreateTask = new ReservationCreateTask();
                mCreateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // add the legal disclaimers
        final String formatString = getString(R.string.by_clicking_i_agree_to,
            payButtonText,
            getString(R.string.terms_and_conditions));
        SpannableStringBuilder span = new SpannableStringBuilder(formatString);
        final ClickableSpan requirementsLink = new ClickableSpan()
        {
            @Override
            public void onClick(View v)
            {
                // The information screen receives the current resident profile under the
                // selected-profile key.
                Intent intent = new Intent(getActivity(), InformationActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
                intent.putExtras(bundle);
                ConciergeReservationNewPaymentFragment.this.startActivity(intent);
            }
        };
        // The link runs from the first occurrence of the terms text to the end of the sentence.
        // For a 60-character sentence whose terms text starts at index 40, characters 40 through
        // 59 open the information screen.
        if (span.length() > 0)
        {
            span.setSpan(requirementsLink,
                formatString.indexOf(getString(R.string.terms_and_conditions)),
                formatString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mTermsLabel = view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_terms);
        mTermsLabel.setText(span);
        // LinkMovementMethod is what lets taps inside the TextView reach the ClickableSpan.
        mTermsLabel.setMovementMethod(LinkMovementMethod.getInstance());

        // legal copy
        mLegalLabel = view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_legal);
        // Starts hidden; a bank account selection makes it visible.
        mLegalLabel.setVisibility(View.GONE);
        mLegalLabel.setText(getString(R.string.concierge_reservation_legal, payButtonText));

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());

        // update display
        if (mReservation.getPaymentAccount() != null && mReservation.getPaymentAccount().length() > 0)
        {
            refreshConvenienceFee();
        }
        else
        {
            updatePayButtonState();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The inactivity check runs on every resume, including a return from the accounts screen.
        Common.checkUserInactivity(getActivity());

        // set the title
        Common.setCustomTitle(getActivity(), getString(R.string.concierge_reservation));

        // color the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // The status bar is recolored on each resume, so it is set again after returning from
            // other screens.
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public void onStop()
    {
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute. Exceptions here
        // are only logged, so super.onStop still runs.
        try
        {
            if (mFeeTask != null)
            {
                mFeeTask.cancel(true);
            }

            if (mCreateTask != null)
            {
                mCreateTask.cancel(true);
            }
        }
        catch (Exception ex)
        {
            Common.logException(ex);
        }

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // Saves the reservation with its chosen account and fetched fees; onCreate prefers this
        // copy over the arguments.
        outState.putSerializable(BUNDLE_KEY_RESERVATION, mReservation);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }

    private void refreshConvenienceFee()
    {
        // The older lookup is cancelled before its replacement starts, so its onPostExecute, which
        // writes cost, deposit and fee onto the reservation, does not run.
        if (mFeeTask != null)
        {
            mFeeTask.cancel(true);
        }
        mFeeTask = new ReservationConvenienceFeeTask();
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        mFeeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The message appears as a long snackbar only while a view exists. Any failure while showing
     * it is logged, not rethrown.
     */
    private void onAsyncTaskFailed(final String message)
    {
        try
        {
            // check to see if we have a message to show
            if (getView() != null)
            {
                Snackbar snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        }
        catch (Exception ex)
        {
            Common.logException(ex);
        }
    }

    /**
     * The button is only faded to half opacity here, never disabled, so the click handler does its
     * own checks. Full opacity needs a non-empty account text, a non-empty account id and a
     * finished fee lookup.
     */
    private void updatePayButtonState()
    {
        if (getView() != null)
        {
            boolean hasAccount = mReservation.getPaymentAccount().length() > 0 && mReservation.getPaymentAccountId().length() > 0;
            boolean enablePayButton = hasAccount && mIsConvenienceFeeTaskCompleted;
            getView().findViewById(R.id.btn_fragment_concierge_reservation_new_payment_pay).setAlpha(enablePayButton ? 1f : .5f);
        }
    }

    /**
     * Does nothing unless the host is a BlankActivity, because the callback finishes that activity
     * with a result.
     */
    private void showConfirmation(final String paymentConfirmationMessage, final boolean hasAddendumToSign, final String signatureURL)
    {
        // make sure we have a valid activity to pass the intent
        if (!(getActivity() instanceof BlankActivity))
        {
            return;
        }

        // show the confirmation dialog
        String confirmText = getString(hasAddendumToSign ? R.string.menu_doc_signing : R.string.done);
        // With an addendum to sign, the confirm button reads document signing and a sign label is
        // passed as the deny text. Without one, the confirm button reads done and the deny text is
        // empty.
        String denyText = hasAddendumToSign ? getString(R.string.concierge_reservation_sign) : "";
        // The confirm callback returns RESULT_OK with a show-rate-us extra and finishes the host.
        // When an addendum exists, it first starts a signing screen.
        Common.showConfirmationDialog(getContext(), new SpannableString(paymentConfirmationMessage), denyText, null, true, null, null, confirmText, view -> {

            Activity activity = getActivity();

            // build the intent for the result
            Intent returnIntent = new Intent();
            returnIntent.putExtra("bundle_key_show_rate_us", true);

            // start the page to sign the document
            if (hasAddendumToSign)
            {
                // The signing screen is another BlankActivity that hosts the web view fragment.
                // Its arguments are nested inside the outer bundle.
                Intent intent = new Intent(getActivity(), BlankActivity.class);
                Bundle bundleParent = new Bundle();
                Bundle bundleChild = new Bundle();

                // load the resident profile
                ResidentProfile profile = Common.getResidentProfile(activity);

                // add the url to load
                bundleChild.putString("bundle_key_url", profile.getReservationSignatureURL());

                // add additional url to watch for exiting
                bundleChild.putString("bundle_key_url_closing", profile.getReservationSignatureURL());

                // add the title of the page
                bundleChild.putString("bundle_key_title", activity.getString(R.string.menu_doc_signing));

                // navigation options
                bundleChild.putBoolean("bundle_key_can_go_back", true);
                bundleChild.putBoolean("bundle_key_show_cancel", false);

                // number of closing url hits
                bundleChild.putInt("bundle_key_closing_hit_count", 2);

                // set the bundle and pass into the blank activity intent
                bundleParent.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                // The outer bundle names the fragment class to start and carries that fragment's
                // own arguments as a nested Parcelable bundle, together with a title and the
                // profile.
                bundleParent.putParcelable("bundle_key_start_fragment_with_args", bundleChild);
                bundleParent.putString("bundle_key_fragment_title", getString(R.string.menu_doc_signing).toUpperCase());
                bundleParent.putSerializable("bundle_key_selected_profile", profile);
                intent.putExtras(bundleParent);

                // start for result
                activity.startActivityForResult(intent, 12);
            }

            // set the result and finish the current activity
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            getActivity().finish();
        });
    }

    @Override
    public void didSelectBankAccount(final BankAccount account)
    {
        // A bank selection sets the ACH type and the numeric id as a string. The display text is
        // the type followed by the number, and the card type becomes Checking for checking
        // accounts or Saving for any other kind.
        mReservation.setPaymentType(Common.PaymentType.ACH);
        mReservation.setPaymentAccountId(Integer.toString(account.getAccountId()));
        mReservation.setPaymentAccount(account.getAccountType() + " " + account.getAccountNumber());
        mReservation.setCardType(account.getAccountType() == Common.PaymentBankAccountType.Checking ? "Checking" : "Saving");
        // With account text present, the legal copy is shown and fees are fetched again for this
        // account.
        if (mReservation.getPaymentAccount() != null && mReservation.getPaymentAccount().length() > 0)
        {
            mLegalLabel.setVisibility(View.VISIBLE);
            refreshConvenienceFee();
        }
        else
        {
            updatePayButtonState();
            mLegalLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void didSelectCreditCardAccount(final CreditCardAccount account)
    {
        // don't do anything if the account type isn't a credit or debit card
        if (account.getCardType() != Common.PaymentType.CreditCard && account.getCardType() != Common.PaymentType.DebitCard)
        {
            return;
        }

        mReservation.setPaymentType(account.getCardType());
        // Card ids are longs and are stored as decimal strings, the same form as the bank account
        // id.
        mReservation.setPaymentAccountId(Long.toString(account.getCardId()));
        mReservation.setPaymentAccount(account.getCardAssociation() + " " + account.getCardNumber());
        mReservation.setCardType(account.getCardAssociation());
        // Legal copy is hidden for card payments and shown only on the bank path.
        mLegalLabel.setVisibility(View.GONE);
        if (mReservation.getPaymentAccount() != null && mReservation.getPaymentAccount().length() > 0)
        {
            refreshConvenienceFee();
        }
        else
        {
            updatePayButtonState();
            mLegalLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void didSelectDebitCardAccount(final CreditCardAccount account)
    {
        // Debit cards reuse the credit card path, which already accepts DebitCard as a card type.
        didSelectCreditCardAccount(account);
    }

    @Override
    public void didSelectThirdPartyAccount(ThirdPartyPaymentAccount account)
    {
        // does nothing
    }

    /**
     * Represents an asynchronous task used to create the concierge reservation.
     */
    private class ReservationCreateTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * The dialog is built when the task object is created, using the fragment's current
         * activity. It is not cancelable, so the user waits for the create call to finish.
         */
        private final ProgressDialog mDialog = new ProgressDialog(getActivity(), R.style.RedesignBaseTheme_AlertDialog);
        private final ConciergeReservationCreateWs mWebService = new ConciergeReservationCreateWs();

        @Override
        protected void onPreExecute()
        {
            mDialog.setMessage(getString(R.string.loading));
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected Void doInBackground(final Void... arg0)
        {
            // Every failure cancels the task so that onCancelled handles it. Resident errors keep
            // their message, certificate errors set a code that onCancelled turns into a retry
            // prompt, and any other exception is only logged.
            try
            {
                // call the web service
                mWebService.setReservation(mReservation);
                mWebService.createReservation(getActivity());
            }
            catch (RentCafeResidentException ex)
            {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            }
            catch (RentCafeCertificateException ex)
            {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception ex)
            {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void param)
        {
            try
            {
                // make sure the view exists and the fragment is added
                if (getView() != null && isAdded())
                {
                    // hide the progress dialog
                    if (mDialog != null && mDialog.isShowing())
                    {
                        mDialog.dismiss();
                    }

                    // A timeout logs the user out. An empty or success message, matched ignoring
                    // case, counts as created. Any other message is shown in an information
                    // dialog.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    {
                        Common.timeoutLogout(getActivity());
                    }
                    else if (mWebService.getErrorMessage().length() == 0 || mWebService.getErrorMessage().equalsIgnoreCase("success"))
                    {
                        // A created reservation can still carry a payment error, which is shown in
                        // place of the confirmation.
                        if (mWebService.getPaymentErrorMessage().length() > 0)
                        {
                            // there was an error while trying to pay for the reservation
                            if (getActivity() != null)
                            {
                                Common.createInformationDialog(getActivity(), "", mWebService.getPaymentErrorMessage());
                            }
                        }
                        else
                        {
                            // there weren't any errors, so show the confirmation dialog
                            if (mWebService.getPaymentConfirmationMessage().length() > 0)
                            {
                                Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.ConciergeReservationCreatedWithPayment.name());
                                showConfirmation(mWebService.getPaymentConfirmationMessage(), mWebService.hasAddendumToSign(), mWebService.getSignatureUrl());
                            }
                            else
                            {
                                Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.ConciergeReservationCreatedWithPayment.name());
                                showConfirmation("", mWebService.hasAddendumToSign(), mWebService.getSignatureUrl());
                            }
                        }
                    }
                    else
                    {
                        // there was an exception error while trying to create the reservation
                        if (getActivity() != null)
                        {
                            Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                // The dialog is dismissed before the isAdded check, so it closes even when the
                // fragment has been removed.
                if (mDialog != null && mDialog.isShowing())
                {
                    mDialog.dismiss();
                }

                if (isAdded())
                {
                    // On a certificate error, the alert's retry action starts a brand-new create
                    // task, because an AsyncTask instance can run only once.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                    {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mCreateTask = new ReservationCreateTask();
                            mCreateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }).show();
                    }
                    else
                    {
                        onAsyncTaskFailed(getString(R.string.err_msg_general));
                    }
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }
    }

    /**
     * Represents an asynchronous task used to get the reservation convenience fee.
     */
    private class ReservationConvenienceFeeTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * A new web service object is made for each task, so errors and fee values from an earlier
         * lookup are not carried over.
         */
        private final ConciergeReservationConvenienceFeesGetWs mWebService = new ConciergeReservationConvenienceFeesGetWs();

        @Override
        protected void onPreExecute()
        {
            // Clearing the flag first fades the button, and a click during the lookup then starts
            // another lookup instead of submitting.
            mIsConvenienceFeeTaskCompleted = false;
            updatePayButtonState();
            if (getView() != null)
            {
                // Progress bars stand in for the fee and total, and their old values are blanked
                // until the result arrives.
                getView().findViewById(R.id.section_fragment_concierge_reservation_new_payment_fee_progress_bar).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.section_fragment_concierge_reservation_new_payment_total_progress_bar).setVisibility(View.VISIBLE);
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_fee_amount)).setText("");
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_total)).setText("");
            }
        }

        @Override
        protected Void doInBackground(final Void... arg0)
        {
            // As with the create task, every failure cancels the task, and onCancelled decides
            // between a certificate retry prompt and the general error.
            try
            {
                // call the web service
                mWebService.setReservation(mReservation);
                mWebService.getReservationConvenienceFees(getActivity());
            }
            catch (RentCafeResidentException ex)
            {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            }
            catch (RentCafeCertificateException ex)
            {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception ex)
            {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void param)
        {
            try
            {
                // With no view there is nothing to update, and the flag stays false, so paying
                // stays locked.
                if (getView() == null)
                {
                    return;
                }

                ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_reservation_new_payment)).setRefreshing(false);
                getView().findViewById(R.id.section_fragment_concierge_reservation_new_payment_fee_progress_bar).setVisibility(View.GONE);
                getView().findViewById(R.id.section_fragment_concierge_reservation_new_payment_total_progress_bar).setVisibility(View.GONE);
                // A timeout logs out. On success the server's cost, deposit and fee replace the
                // reservation's values and unlock paying. On an error message the old values stay,
                // but the labels below are still redrawn.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                {
                    Common.timeoutLogout(getActivity());
                }
                else if (mWebService.getErrorMessage().length() == 0)
                {
                    mIsConvenienceFeeTaskCompleted = true;
                    mReservation.setCost(mWebService.getCost());
                    mReservation.setDeposit(mWebService.getDeposit());
                    mReservation.setConvenienceFee(mWebService.getConvenienceFee());
                    updatePayButtonState();
                }
                else
                {
                    // there was an exception error trying to get the convenience fee
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }

                // update display
                ResidentProfile profile = Common.getResidentProfile(getActivity());
                // The currency formatter is built again from the stored profile, so amounts match
                // the format used when the view was created.
                NumberFormat currencyFormat = Formatter.getCurrencyFormatter(profile != null ? profile.getCurrencyCode() : "");
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_paying_from)).setText(mReservation.getPaymentAccount());
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_cost)).setText(currencyFormat.format(mReservation.getCost()));
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_deposit)).setText(currencyFormat.format(mReservation.getDeposit()));
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_fee_description)).setText(mWebService.isPP2Fee() ? getString(R.string.service_fee) : mWebService.getConvenienceFeeDescription());
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_fee_amount)).setText(currencyFormat.format(mWebService.getConvenienceFee()));
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_total)).setText(currencyFormat.format(mWebService.getTotalPaymentAmount()));
                // The button and the agreement text now use the server's total payment amount. For
                // example, a total of 152.5 shows as 152.50 in the profile's currency.
                String payButtonText = String.format(getString(R.string.concierge_reservation_pay_reserve), currencyFormat.format(mWebService.getTotalPaymentAmount()));
                ((TextView) getView().findViewById(R.id.btn_fragment_concierge_reservation_new_payment_pay)).setText(payButtonText);

                // add the legal disclaimers
                final String formatString = getString(R.string.by_clicking_i_agree_to,
                    payButtonText,
                    getString(R.string.terms_and_conditions));
                // The span is built the same way as in onCreateView: it links from the terms text
                // to the end of the sentence.
                SpannableStringBuilder span = new SpannableStringBuilder(formatString);
                final ClickableSpan requirementsLink = new ClickableSpan()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(getActivity(), InformationActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
                        intent.putExtras(bundle);
                        ConciergeReservationNewPaymentFragment.this.startActivity(intent);
                    }
                };
                if (span.length() > 0)
                {
                    span.setSpan(requirementsLink,
                        formatString.indexOf(getString(R.string.terms_and_conditions)),
                        formatString.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                mTermsLabel.setText(span);
                // The legal copy gets the new button text whether or not it is currently visible.
                mLegalLabel.setText(getString(R.string.concierge_reservation_legal, payButtonText));

                // update the footnote text
                String convenience = (mWebService.isPP2Fee() ? getString(R.string.service) : getString(R.string.convenience)).toLowerCase(Locale.US)
                    + " "
                    + getString(R.string.fee).toLowerCase();
                // The footnote is visible only after an error-free lookup with a fee above zero.
                boolean showMessage = (mWebService.getErrorMessage() == null || mWebService.getErrorMessage().length() == 0) && mWebService.getConvenienceFee() > 0;
                TextView footnote = getView().findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_footnote);
                // International profiles get an empty footnote. ACH payments use the profile's own
                // ACH fee message when it is non-empty, else the stock ACH footnote. Cards use the
                // PP2 or standard footnote with the fee phrase filled in.
                footnote.setText(!profile.isInternational() ? mReservation.getPaymentType() == Common.PaymentType.ACH ?
                    (profile.getAchFeeMessage() != null && profile.getAchFeeMessage().length() > 0 ? Formatter.formatCustomNarrative(profile.getAchFeeMessage()) : Formatter.formatCustomNarrative(getString(R.string.payment_fee_footnote_ach))) :
                    (mWebService.isPP2Fee() ? Formatter.formatCustomNarrative(getString(R.string.payment_fee_footnote_pp2, convenience)) : Formatter.formatCustomNarrative(getString(R.string.payment_fee_footnote, convenience))) : "");
                footnote.setVisibility(showMessage ? View.VISIBLE : View.GONE);
            }
            catch (Exception ex)
            {
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                // There is no dialog to dismiss here. Once the fragment is added, a certificate
                // error gets a retry prompt that builds a new fee task, and any other failure
                // shows the general error message.
                if (isAdded())
                {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                    {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mFeeTask = new ReservationConvenienceFeeTask();
                            mFeeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    }
                    else
                    {
                        onAsyncTaskFailed(getString(R.string.err_msg_general));
                    }
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }
    }
}
