/*
 * Runs one autopay payment screen in a fixed order: onCreate turns the arguments into the charge
 * object for the current ChargeMode and builds the sorted account list and the allowed-day list,
 * and onCreateView binds the widgets, fills them from that charge and lets showMode set what the
 * mode and view state show. That single charge object is the shared state: readInput writes the
 * fields into it, inputProblem, summary and canEdit read it, and the web tasks send it. A save
 * runs review, then InfoTask, then a confirm dialog, then SetTask. Every web call goes through
 * startTask and the AutopayTask base, which keeps one call at a time and puts failures in the
 * error label. The roommate and monthly-charge screens open on top of this fragment and report
 * back through the Common callbacks it implements.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.AutoPay;
import com.evremex.systems.rentcafe.resident.adcp.classes.AutoPayFixedCharge;
import com.evremex.systems.rentcafe.resident.adcp.classes.AutoPayMonthlyCharge;
import com.evremex.systems.rentcafe.resident.adcp.classes.AutoPayPwio;
import com.evremex.systems.rentcafe.resident.adcp.classes.AutoPayVariableCharge;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.classes.Roommate;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.AutoPayNewStyleFixedDeleteWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.AutoPayNewStyleFixedInfoGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.AutoPayNewStyleFixedMonthlyChargesGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.AutoPayNewStyleFixedSetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.AutoPayNewStylePwioDeleteWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.AutoPayNewStylePwioInfoGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.AutoPayNewStylePwioSetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.AutoPayNewStyleVariableDeleteWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.AutoPayNewStyleVariableInfoGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.AutoPayNewStyleVariableSetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.WebServiceUtil;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/***********************************************************************************************************************
 * One autopay payment of the new-style autopay, as the autopay view (PaymentAutopayViewFragment) opens it: a fixed
 * payment of the lease charges (FIXED, with the monthly charges it can cover), a payment of a variable charge
 * (VARIABLE, a percentage up to a maximum) or the "pay what I owe" payment (PWIO, with the roommates' shares and the
 * monthly charges it pays). In view mode (1) it shows the payment with Edit and Delete; in set-up mode (0) the
 * resident picks the account, the day of the month and the amount, reviews the fee and warnings the service works out
 * (GetNewStyleAutoPay*Info) and saves it (SaveNewStyleAutoPay*); after a save or a delete the autopay starts again
 * with the service's new state.
 *
 **********************************************************************************************************************/
public class PaymentAutopayPaymentViewFragment extends Fragment implements Common.PaymentAutoPayNewStylePwioRoommateEditCallback,
        Common.PaymentAutoPayNewStylePwioEditCallback {

    /**
     * Selects which one of mFixedCharge, mVariableCharge and mPwio is in use; onCreate sets only
     * the matching one and leaves the other two null, so any switch on mMode may touch only the
     * charge of its own case.
     */
    public enum ChargeMode { FIXED, VARIABLE, PWIO }

    /**
     * Values for mViewMode; the Edit button moves from 1 to 0, and nothing in this class moves
     * back to 1.
     */
    public static final int VIEW_MODE_EDIT = 0;
    public static final int VIEW_MODE_VIEW = 1;

    private static final String ARG_AUTOPAY = "arg_autopay";
    private static final String ARG_VIEW_MODE = "arg_view_mode";
    private static final String ARG_CHARGE_MODE = "arg_charge_mode";
    private static final String ARG_CHARGE = "arg_charge";

    /**
     * Source of the payment accounts, the allowed days, the narratives and the PWIO flags; the
     * charge objects hold what the resident picks.
     */
    private AutoPay mAutoPay;
    private int mViewMode = VIEW_MODE_EDIT;
    private ChargeMode mMode = ChargeMode.FIXED;
    private AutoPayFixedCharge mFixedCharge;
    private AutoPayVariableCharge mVariableCharge;
    private AutoPayPwio mPwio;

    // the accounts the resident may pay from: what they show, and what the service knows them by
    private final List<String> mAccountNames = new ArrayList<>();
    /**
     * Kept in the same order as mAccountNames, so one spinner position indexes both lists.
     */
    private final List<String> mAccountValues = new ArrayList<>();
    /**
     * Allowed payment days in the order the autopay gives them; onCreate adds day 1 when that list
     * is empty, so mDays.get(0) always exists as a fallback.
     */
    private final List<Integer> mDays = new ArrayList<>();

    private TextView mTitleLbl;
    private TextView mDescLbl;
    private TextView mChargesTitleLbl;
    private LinearLayout mChargesContainer;
    private View mEditSection;
    private Spinner mAccountSpinner;
    private Spinner mDaySpinner;
    private EditText mAmountTxt;
    private EditText mPercentageTxt;
    private TextView mStartDateLbl;
    private TextView mSummaryLbl;
    private TextView mErrorLbl;
    private Button mRoommatesBtn;
    private Button mMonthlyChargesBtn;
    private Button mSaveBtn;
    private Button mEditBtn;
    private Button mDeleteBtn;

    /**
     * The one web call in flight; startTask cancels it before starting another, and onStop cancels
     * it when the screen stops.
     */
    private AsyncTask<Void, Void, Void> mTask;

    /**
     * The charge may be null; onCreate then starts a new AutoPayFixedCharge or
     * AutoPayVariableCharge, or, for PWIO, uses the autopay's own PWIO payment.
     */
    public static PaymentAutopayPaymentViewFragment newInstance(final AutoPay autoPay, final int viewMode, final ChargeMode mode,
                                                                final Serializable charge) {
        final PaymentAutopayPaymentViewFragment fragment = new PaymentAutopayPaymentViewFragment();
        final Bundle args = new Bundle();
        args.putSerializable(ARG_AUTOPAY, autoPay);
        args.putInt(ARG_VIEW_MODE, viewMode);
        args.putSerializable(ARG_CHARGE_MODE, mode);
        if (charge != null) {
            args.putSerializable(ARG_CHARGE, charge);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments act as an empty bundle, which gives a new AutoPay, set-up mode and
        // FIXED.
        final Bundle args = getArguments() == null ? new Bundle() : getArguments();
        mAutoPay = args.containsKey(ARG_AUTOPAY) ? (AutoPay) args.getSerializable(ARG_AUTOPAY) : new AutoPay();
        mViewMode = args.getInt(ARG_VIEW_MODE, VIEW_MODE_EDIT);
        if (args.containsKey(ARG_CHARGE_MODE)) {
            mMode = (ChargeMode) args.getSerializable(ARG_CHARGE_MODE);
        }
        final Serializable charge = args.getSerializable(ARG_CHARGE);
        switch (mMode) {
            case FIXED:
                // The screen works on what clone() returns rather than on the object in the
                // arguments; a charge of the wrong type for the mode is ignored and a new charge
                // is used instead.
                mFixedCharge = charge instanceof AutoPayFixedCharge ? ((AutoPayFixedCharge) charge).clone() : new AutoPayFixedCharge();
                break;
            case VARIABLE:
                mVariableCharge = charge instanceof AutoPayVariableCharge ? ((AutoPayVariableCharge) charge).clone() : new AutoPayVariableCharge();
                break;
            case PWIO:
                // For PWIO the fallback is mAutoPay.getPWIOPayment(), which is cloned like a
                // passed charge.
                mPwio = (charge instanceof AutoPayPwio ? (AutoPayPwio) charge : mAutoPay.getPWIOPayment()).clone();
                break;
        }

        for (String name : mAutoPay.getPaymentAccounts().keySet()) {
            mAccountNames.add(name);
        }
        // The names are sorted before the values are looked up, so the two lists stay
        // index-aligned; for example names {"Savings", "Checking"} become ["Checking", "Savings"]
        // with values in that same order.
        Collections.sort(mAccountNames);
        for (String name : mAccountNames) {
            mAccountValues.add(mAutoPay.getPaymentAccounts().get(name));
        }
        mDays.addAll(mAutoPay.getAllowedPaymentDays());
        // This guarantees at least one day, so selectedDay never indexes an empty list.
        if (mDays.isEmpty()) {
            mDays.add(1);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_payment_autopay_payment_view, container, false);
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());

        mTitleLbl = view.findViewById(R.id.lbl_fragment_autopay_payment_view_title);
        mDescLbl = view.findViewById(R.id.lbl_fragment_autopay_payment_view_desc);
        mChargesTitleLbl = view.findViewById(R.id.lbl_fragment_autopay_payment_view_charges_title);
        mChargesContainer = view.findViewById(R.id.container_fragment_autopay_payment_view_charges);
        mEditSection = view.findViewById(R.id.section_fragment_autopay_payment_view_edit);
        mAccountSpinner = view.findViewById(R.id.spinner_fragment_autopay_payment_view_account);
        mDaySpinner = view.findViewById(R.id.spinner_fragment_autopay_payment_view_day);
        mAmountTxt = view.findViewById(R.id.txt_fragment_autopay_payment_view_amount);
        mPercentageTxt = view.findViewById(R.id.txt_fragment_autopay_payment_view_percentage);
        mStartDateLbl = view.findViewById(R.id.lbl_fragment_autopay_payment_view_start_date);
        mSummaryLbl = view.findViewById(R.id.lbl_fragment_autopay_payment_view_summary);
        mErrorLbl = view.findViewById(R.id.lbl_fragment_autopay_payment_view_error);
        mRoommatesBtn = view.findViewById(R.id.btn_fragment_autopay_payment_view_roommates);
        mMonthlyChargesBtn = view.findViewById(R.id.btn_fragment_autopay_payment_view_monthly_charges);
        mSaveBtn = view.findViewById(R.id.btn_fragment_autopay_payment_view_save);
        mEditBtn = view.findViewById(R.id.btn_fragment_autopay_payment_view_edit);
        mDeleteBtn = view.findViewById(R.id.btn_fragment_autopay_payment_view_delete);

        mTitleLbl.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

        // The adapter is given mAccountNames itself, so spinner position i shows
        // mAccountNames.get(i) and maps to mAccountValues.get(i).
        final ArrayAdapter<String> accounts = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, mAccountNames);
        accounts.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAccountSpinner.setAdapter(accounts);
        final List<String> dayNames = new ArrayList<>();
        // Labels are built in mDays order, so a day spinner position is also an index into mDays.
        for (int day : mDays) {
            dayNames.add(Formatter.getOrdinalNumberForDateOfMonth(getActivity(), day));
        }
        final ArrayAdapter<String> days = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, dayNames);
        days.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mDaySpinner.setAdapter(days);
        // Changing the day recomputes the first-payment date shown under the spinner.
        mDaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                updateStartDate();
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });

        mSaveBtn.setOnClickListener(v -> review());
        // Edit only switches to set-up mode; the fields already hold the payment because fillInput
        // ran when the view was created.
        mEditBtn.setOnClickListener(v -> {
            mViewMode = VIEW_MODE_EDIT;
            showMode();
        });
        // The delete call starts only after the resident confirms the dialog; cancelling does
        // nothing.
        mDeleteBtn.setOnClickListener(v -> Common.showConfirmCancelDialog(getContext(), getString(R.string.are_you_sure),
                getString(R.string.payment_autopay_delete_confirm), view1 -> startTask(new DeleteTask()), null));
        mRoommatesBtn.setOnClickListener(v -> {
            // The fields are read first so that the values entered so far are stored in mPwio
            // before another screen replaces this one.
            readInput();
            final PaymentAutopayPwioEditRoommateFragment fragment = PaymentAutopayPwioEditRoommateFragment.newInstance(mAutoPay, mPwio);
            // Setting this fragment as the target lets the opened screen reach the callbacks
            // implemented below.
            fragment.setTargetFragment(this, 0);
            show(fragment);
        });
        mMonthlyChargesBtn.setOnClickListener(v -> {
            readInput();
            final PaymentAutopayPwioMonthlyChargesFragment fragment = PaymentAutopayPwioMonthlyChargesFragment.newInstance();
            fragment.setTargetFragment(this, 0);
            show(fragment);
        });

        // fillInput must run before showMode, because showMode ends in updateStartDate, which
        // reads the day spinner's selection.
        fillInput();
        showMode();

        // Only a fixed payment loads the list of lease charges it can cover.
        if (mMode == ChargeMode.FIXED) {
            startTask(new FixedMonthlyChargesTask());
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.checkUserInactivity(getActivity());
        String title = getString(R.string.menu_payments_auto_pay);
        final ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
        // The resident profile's autopay label replaces the default title only when it is non-null
        // and non-empty.
        if (residentProfile.getAutopayLabel() != null && residentProfile.getAutopayLabel().length() > 0) {
            title = residentProfile.getAutopayLabel();
        }
        Common.setCustomTitle(getActivity(), title);
    }

    @Override
    public void onStop() {
        // A cancelled task gets onCancelled instead of onPostExecute, so the progress dialog is
        // also hidden here directly.
        if (mTask != null) {
            mTask.cancel(true);
        }
        Common.hideProgressDialog(getActivity());
        super.onStop();
    }

    // region What the screen shows

    private void showMode() {
        // Applied in both modes; view is true in view mode (1) and false in set-up mode (0).
        final boolean view = mViewMode == VIEW_MODE_VIEW;
        mErrorLbl.setVisibility(View.GONE);
        mEditSection.setVisibility(view ? View.GONE : View.VISIBLE);
        mSaveBtn.setVisibility(view ? View.GONE : View.VISIBLE);
        // Edit is offered only in view mode, and only when canEdit allows it for the current
        // charge.
        mEditBtn.setVisibility(view && canEdit() ? View.VISIBLE : View.GONE);
        mDeleteBtn.setVisibility(view ? View.VISIBLE : View.GONE);
        mSummaryLbl.setVisibility(view ? View.VISIBLE : View.GONE);
        // In set-up mode the Save button opens the review, so it carries the review label.
        mSaveBtn.setText(getString(R.string.payment_autopay_review).toUpperCase());

        final NumberFormat currency = currency();
        switch (mMode) {
            case FIXED:
                mTitleLbl.setText(getString(R.string.payment_autopay_fixed_title).toUpperCase());
                mDescLbl.setText(mAutoPay.getFixedChargesCustomNarrative());
                mAmountTxt.setHint(getString(R.string.payment_autopay_amount));
                mPercentageTxt.setVisibility(View.GONE);
                break;
            case VARIABLE:
                mTitleLbl.setText(mVariableCharge.getDescription().toUpperCase());
                mDescLbl.setText(mAutoPay.getVariableChargesCustomNarrative());
                mAmountTxt.setHint(getString(R.string.payment_autopay_max_amount));
                mPercentageTxt.setVisibility(View.VISIBLE);
                break;
            case PWIO:
                mTitleLbl.setText(getString(R.string.payment_autopay_pwio).toUpperCase());
                mDescLbl.setText(getString(R.string.payment_autopay_avg_monthly_charges, currency.format(mPwio.getAverageMonthlyCharge())));
                mAmountTxt.setHint(getString(R.string.payment_autopay_max_amount));
                // The PWIO amount field is shown only when the autopay allows a maximum amount;
                // readInput stores 0 for the maximum when it is not allowed.
                mAmountTxt.setVisibility(mAutoPay.isPWIOMaxAmountEnabled() ? View.VISIBLE : View.GONE);
                mPercentageTxt.setVisibility(mPwio.isByPercentageEnabled() ? View.VISIBLE : View.GONE);
                break;
        }
        // The roommates button needs set-up mode, PWIO and at least one roommate on mPwio.
        mRoommatesBtn.setVisibility(!view && mMode == ChargeMode.PWIO && mPwio.getRoommates().size() > 0 ? View.VISIBLE : View.GONE);
        // Unlike the roommates button, the monthly-charges button shows in both modes for PWIO.
        mMonthlyChargesBtn.setVisibility(mMode == ChargeMode.PWIO ? View.VISIBLE : View.GONE);
        // The summary is built only in view mode, where it describes the saved payment.
        if (view) {
            mSummaryLbl.setText(summary());
        }
        // Called last so the start date label matches the mode just set: the saved start in view
        // mode, the computed one in set-up mode.
        updateStartDate();
    }

    /**
     * A variable charge is editable if either the charge or the autopay allows it; PWIO is always
     * editable.
     */
    private boolean canEdit() {
        switch (mMode) {
            case FIXED:
                return mFixedCharge.canBeEdited();
            case VARIABLE:
                return mVariableCharge.canBeEdited() || mAutoPay.canEditVariableCharges();
            default:
                return true;
        }
    }

    /** The payment in words: from which account, on which day, how much, from when */
    private String summary() {
        final NumberFormat currency = currency();
        // The first line gives the day as an ordinal and the account's display text; each further
        // part goes on a new line.
        final StringBuilder summary = new StringBuilder(getString(R.string.payment_autopay_pay_on,
                Formatter.getOrdinalNumberForDateOfMonth(getActivity(), payOnDay()), accountForDisplay()));
        switch (mMode) {
            case FIXED:
                summary.append("\n").append(getString(R.string.payment_autopay_fixed_amount, currency.format(mFixedCharge.getAmount())));
                break;
            case VARIABLE:
                summary.append("\n").append(getString(R.string.payment_autopay_percentage_of, mVariableCharge.getPercentage() + "%"));
                // A max amount of 0 means no cap, so the "up to" part is left out.
                if (mVariableCharge.getMaxAmount() > 0) {
                    summary.append(" ").append(getString(R.string.payment_autopay_up_to)).append(" ").append(currency.format(mVariableCharge.getMaxAmount()));
                }
                break;
            case PWIO:
                // For PWIO the percentage and the cap each get a line only when above 0, followed
                // by one line per roommate share.
                if (mPwio.getPercentage() > 0) {
                    summary.append("\n").append(getString(R.string.payment_autopay_percentage_of, mPwio.getPercentage() + "%"));
                }
                if (mPwio.getMaxAmount() > 0) {
                    summary.append("\n").append(getString(R.string.payment_autopay_up_to)).append(" ").append(currency.format(mPwio.getMaxAmount()));
                }
                for (Roommate roommate : mPwio.getRoommates()) {
                    summary.append("\n").append(getString(R.string.payment_autopay_roommate_share, roommate.getName(), roommate.getPercentage() + "%"));
                }
                break;
        }
        final String from = Formatter.fromCalendarToString(startDate(), "MMM d, yyyy");
        // The "from" line is left out when the start date formats to an empty string.
        if (from.length() > 0) {
            summary.append("\n").append(getString(R.string.from)).append(" ").append(from);
        }
        return summary.toString();
    }

    private void fillInput() {
        final String account;
        final int day;
        switch (mMode) {
            case FIXED:
                account = mFixedCharge.getSelectedAccountUnmasked();
                day = mFixedCharge.getPayOnDay();
                // Amounts are written with two decimals in Locale.US, so parse, which keeps only
                // digits and dots, reads them back; for example 1250 becomes "1250.00". A value of
                // 0 leaves the field empty so its hint shows.
                mAmountTxt.setText(mFixedCharge.getAmount() > 0 ? String.format(Locale.US, "%.2f", mFixedCharge.getAmount()) : "");
                break;
            case VARIABLE:
                account = mVariableCharge.getSelectedAccountUnmasked();
                day = mVariableCharge.getPayOnDay();
                mAmountTxt.setText(mVariableCharge.getMaxAmount() > 0 ? String.format(Locale.US, "%.2f", mVariableCharge.getMaxAmount()) : "");
                mPercentageTxt.setText(mVariableCharge.getPercentage() > 0 ? Integer.toString(mVariableCharge.getPercentage()) : "");
                break;
            default:
                account = mPwio.getSelectedAccountUnmasked();
                day = mPwio.getPayOnDay();
                mAmountTxt.setText(mPwio.getMaxAmount() > 0 ? String.format(Locale.US, "%.2f", mPwio.getMaxAmount()) : "");
                // The PWIO percentage is shown with two decimals, while the variable percentage
                // above is an integer.
                mPercentageTxt.setText(mPwio.getPercentage() > 0 ? String.format(Locale.US, "%.2f", mPwio.getPercentage()) : "");
                break;
        }
        // An account not in mAccountValues, or null, leaves the spinner on its default position,
        // which is the first name in sorted order.
        if (account != null && mAccountValues.contains(account)) {
            mAccountSpinner.setSelection(mAccountValues.indexOf(account));
        }
        // Likewise, a day outside the allowed list leaves the day spinner on its first entry.
        if (mDays.contains(day)) {
            mDaySpinner.setSelection(mDays.indexOf(day));
        }
    }

    private void updateStartDate() {
        // View mode shows the saved start date; set-up mode shows the date nextPaymentDate would
        // give for the day now selected.
        final String start = Formatter.fromCalendarToString(mViewMode == VIEW_MODE_VIEW ? startDate() : nextPaymentDate(selectedDay()), "MMM d, yyyy");
        mStartDateLbl.setText(start.length() > 0 ? getString(R.string.payment_autopay_first_payment, start) : "");
    }

    /**
     * Like startDate and accountForDisplay below, this reads the saved value from the charge of
     * the current mode, not from the spinners.
     */
    private int payOnDay() {
        switch (mMode) {
            case FIXED:
                return mFixedCharge.getPayOnDay();
            case VARIABLE:
                return mVariableCharge.getPayOnDay();
            default:
                return mPwio.getPayOnDay();
        }
    }

    private Calendar startDate() {
        switch (mMode) {
            case FIXED:
                return mFixedCharge.getStartDate();
            case VARIABLE:
                return mVariableCharge.getStartDate();
            default:
                return mPwio.getStartDate();
        }
    }

    private String accountForDisplay() {
        switch (mMode) {
            case FIXED:
                return mFixedCharge.getSelectedAccountUnmaskedForDisplay();
            case VARIABLE:
                return mVariableCharge.getSelectedAccountUnmaskedForDisplay();
            default:
                return mPwio.getSelectedAccountUnmaskedForDisplay();
        }
    }

    private int selectedDay() {
        final int position = mDaySpinner.getSelectedItemPosition();
        // getSelectedItemPosition returns -1 when nothing is selected; that and any out-of-range
        // position fall back to the first allowed day.
        return position >= 0 && position < mDays.size() ? mDays.get(position) : mDays.get(0);
    }

    /** The first date on the day of the month after today */
    private static Calendar nextPaymentDate(final int day) {
        final Calendar date = Calendar.getInstance();
        // The time is zeroed so the result is midnight of the payment day.
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        // A day equal to today also moves to next month; for example on the 10th with day 10 the
        // result is the 10th of next month, and on the 15th with day 10 it is also the 10th of
        // next month.
        if (date.get(Calendar.DAY_OF_MONTH) >= day) {
            date.set(Calendar.DAY_OF_MONTH, 1);
            date.add(Calendar.MONTH, 1);
        }
        // The day is capped at the month's length; for example, day 31 gives the 28th in a 28-day
        // February and the 30th in April.
        date.set(Calendar.DAY_OF_MONTH, Math.min(day, date.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return date;
    }

    private NumberFormat currency() {
        // Money is formatted in the currency of the resident profile.
        return Formatter.getCurrencyFormatter(Common.getResidentProfile(getActivity()).getCurrencyCode());
    }

    private void showError(final String message) {
        mErrorLbl.setText(message);
        mErrorLbl.setVisibility(View.VISIBLE);
    }

    private void show(final Fragment fragment) {
        // The new screen replaces this one in the activity's content container and goes on the
        // back stack, so Back returns here.
        final FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.replace(R.id.container_activity_blank_content, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /** After a save or a delete: the autopay from the start, as the service now has it */
    private void restartAutopay() {
        // Nothing is done once the activity is gone or finishing, because a task's result can
        // arrive after that.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry; then the start
        // screen replaces the content without being added to the back stack.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(R.id.container_activity_blank_content, new PaymentAutopayStartFragment()).commit();
    }

    // endregion

    // region Input

    /** Reads the fields into the payment being set up */
    private void readInput() {
        // Before onCreateView mEditSection is null, and in view mode the fields are hidden, so
        // neither case overwrites the charge.
        if (mEditSection == null || mViewMode == VIEW_MODE_VIEW) {
            return;
        }
        final int accountPosition = mAccountSpinner.getSelectedItemPosition();
        // With no selection the account is stored as an empty string; inputProblem then rejects
        // the payment when there are no accounts at all.
        final String account = accountPosition >= 0 && accountPosition < mAccountValues.size() ? mAccountValues.get(accountPosition) : "";
        final String accountName = accountPosition >= 0 && accountPosition < mAccountNames.size() ? mAccountNames.get(accountPosition) : "";
        final int day = selectedDay();
        // The start date is computed in the app from the chosen day, not taken from the service.
        final Calendar start = nextPaymentDate(day);
        final double amount = parse(mAmountTxt.getText().toString());
        final double percentage = parse(mPercentageTxt.getText().toString());
        switch (mMode) {
            case FIXED:
                mFixedCharge.setSelectedAccountUnmasked(account);
                mFixedCharge.setSelectedAccountUnmaskedForDisplay(accountName);
                mFixedCharge.setPayOnDay(day);
                mFixedCharge.setStartDate(start);
                mFixedCharge.setAmount(amount);
                break;
            case VARIABLE:
                mVariableCharge.setSelectedAccountUnmasked(account);
                mVariableCharge.setSelectedAccountUnmaskedForDisplay(accountName);
                mVariableCharge.setPayOnDay(day);
                mVariableCharge.setStartDate(start);
                mVariableCharge.setMaxAmount(amount);
                // The variable percentage is stored as an integer, rounded; for example, 12.6
                // becomes 13 and 12.4 becomes 12.
                mVariableCharge.setPercentage((int) Math.round(percentage));
                // Marks the variable charge as changed whenever its fields are read.
                mVariableCharge.setWasEdited(true);
                break;
            case PWIO:
                mPwio.setSelectedAccountUnmasked(account);
                mPwio.setSelectedAccountUnmaskedForDisplay(accountName);
                mPwio.setPayOnDay(day);
                mPwio.setStartDate(start);
                // Values from fields the autopay does not allow are stored as 0, so leftover text
                // in a hidden field is not sent.
                mPwio.setMaxAmount(mAutoPay.isPWIOMaxAmountEnabled() ? amount : 0);
                mPwio.setPercentage(mPwio.isByPercentageEnabled() ? percentage : 0);
                break;
        }
    }

    /**
     * Everything but digits and dots is removed before parsing; for example "$1,234.50" gives
     * 1234.5 and "-5" gives 5, while "", "." or "1.2.3" throw and give 0.
     */
    private static double parse(final String text) {
        try {
            return Double.parseDouble(text.replaceAll("[^0-9.]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** What the app checks before it asks the service: an account, an amount for a fixed payment, a percentage */
    private String inputProblem() {
        // An empty string means no problem; the review checks that with length() > 0.
        if (mAccountNames.isEmpty()) {
            return getString(R.string.payment_autopay_no_account);
        }
        switch (mMode) {
            case FIXED:
                return mFixedCharge.getAmount() > 0 ? "" : getString(R.string.payment_autopay_amount_invalid);
            case VARIABLE:
                // A variable percentage must be from 1 to 100; the maximum amount is not checked.
                return mVariableCharge.getPercentage() > 0 && mVariableCharge.getPercentage() <= 100 ? "" : getString(R.string.payment_autopay_percentage_invalid);
            default:
                // A PWIO percentage is checked only when paying by percentage is enabled, and then
                // must be above 0 and at most 100.
                return !mPwio.isByPercentageEnabled() || (mPwio.getPercentage() > 0 && mPwio.getPercentage() <= 100)
                        ? "" : getString(R.string.payment_autopay_percentage_invalid);
        }
    }

    private void review() {
        Common.hideSoftKeyboard(getActivity());
        // readInput must come before inputProblem, which checks the charge object and not the
        // fields.
        readInput();
        final String problem = inputProblem();
        if (problem.length() > 0) {
            showError(problem);
            return;
        }
        // A previous error is cleared before the service is asked, so only the new result shows.
        mErrorLbl.setVisibility(View.GONE);
        startTask(new InfoTask());
    }

    /** The service's review of the payment: its fee, warnings and narrative; confirming saves it */
    private void confirm(final double fee, final String feeDescription, final List<String> warnings, final String narrative) {
        // In set-up mode summary reads the values readInput just stored, so the dialog describes
        // the pending payment.
        final StringBuilder message = new StringBuilder(summary());
        // A fee line is added only when the fee is above 0; an empty description falls back to the
        // generic fee label, and the amount is formatted in the profile currency.
        if (fee > 0) {
            message.append("\n\n").append(feeDescription.length() > 0 ? feeDescription : getString(R.string.payment_autopay_fee))
                    .append(": ").append(currency().format(fee));
        }
        for (String warning : warnings) {
            message.append("\n\n").append(warning);
        }
        if (narrative != null && narrative.length() > 0) {
            message.append("\n\n").append(narrative);
        }
        // Only confirming the dialog starts the save; cancelling leaves the screen in set-up mode
        // with the fields kept.
        Common.showConfirmCancelDialog(getContext(), getString(R.string.payment_autopay_review_title), message.toString(),
                view -> startTask(new SetTask()), null);
    }

    // endregion

    // region Roommates and monthly charges

    @Override
    public void onPwioRoommateEditCompleted(final AutoPayPwio pwio) {
        // Only the roommates are taken from the returned payment; the rest of mPwio is kept.
        mPwio.setRoommates(pwio.getRoommates());
    }

    @Override
    public void onPwioPaymentEditCancelled() {
        // closing the monthly charges leaves the PWIO payment without saving it
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Two calls remove the two topmost back stack entries, so both the screen on top and
            // this one are closed.
            getParentFragmentManager().popBackStack();
            getParentFragmentManager().popBackStack();
        }
    }

    @Override
    public void onPwioPaymentDeleteCompleted() {
        // A delete done on another screen also restarts the autopay from the service's state.
        restartAutopay();
    }

    // endregion

    // region Web calls

    private void startTask(final AsyncTask<Void, Void, Void> task) {
        // Only one call runs at a time; a new one cancels the last, whose onPostExecute then does
        // not run.
        if (mTask != null) {
            mTask.cancel(true);
        }
        mTask = task;
        // The thread pool executor lets this call run without waiting behind other AsyncTasks on
        // the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** A web call with the progress dialog; the screen handles its answer, or shows its error */
    private abstract class AutopayTask extends AsyncTask<Void, Void, Void> {
        /**
         * The service object call() returns, read by onPostExecute; it stays null when call()
         * throws.
         */
        private WebServiceUtil mWebService;
        /**
         * Set by any exception, so onPostExecute shows an error even when the service object was
         * created.
         */
        private boolean mFailed = false;
        private String mErrorText = "";

        abstract WebServiceUtil call() throws Exception;

        abstract void onSuccess();

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // Service exceptions keep their message and certificate exceptions get a fixed
            // message; onPostExecute turns these into the error label.
            try {
                mWebService = call();
            } catch (RentCafeResidentException e) {
                mFailed = true;
                mErrorText = e.getMessage();
            } catch (RentCafeCertificateException e) {
                mFailed = true;
                mErrorText = getString(R.string.system_invalid_certificate);
            } catch (Exception e) {
                // Other exceptions are logged and leave mErrorText empty, so the general error
                // message is shown.
                Common.logException(e);
                mFailed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // The dialog is hidden before the check below, so it never stays up when the fragment
            // has gone.
            Common.hideProgressDialog(getActivity());
            // A result arriving after the activity or view is gone is dropped, because the
            // handlers touch views.
            if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
                return;
            }
            // A timeout from the service logs the resident out and takes precedence over other
            // errors.
            if (mWebService != null && mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                Common.timeoutLogout(getActivity());
            } else if (mFailed || mWebService == null || mWebService.getErrorMessage().length() > 0) {
                // The service's own message wins, then the exception text, then the general
                // message; getMessage() may be null, which the null check covers.
                final String message = mWebService != null && mWebService.getErrorMessage().length() > 0 ? mWebService.getErrorMessage()
                        : mErrorText != null && mErrorText.length() > 0 ? mErrorText : getString(R.string.err_msg_general);
                showError(message);
            } else {
                onSuccess();
            }
        }

        @Override
        protected void onCancelled() {
            // The dialog shown in onPreExecute is hidden on cancel too, since onPostExecute is
            // skipped.
            Common.hideProgressDialog(getActivity());
        }
    }

    /** The lease charges a fixed payment can cover, with their total */
    private class FixedMonthlyChargesTask extends AutopayTask {
        /**
         * Each task holds its own service object, so a reloaded list never mixes with an earlier
         * call's.
         */
        private final AutoPayNewStyleFixedMonthlyChargesGetWs mWebService = new AutoPayNewStyleFixedMonthlyChargesGetWs();

        @Override
        WebServiceUtil call() throws Exception {
            mWebService.newStyleAutoPayFixedMonthlyChargesGet(getActivity());
            return mWebService;
        }

        @Override
        void onSuccess() {
            // The container is cleared first so that a second load does not add the rows twice.
            mChargesContainer.removeAllViews();
            final NumberFormat currency = currency();
            mChargesTitleLbl.setText(mWebService.getTitle());
            // An empty title hides the title label.
            mChargesTitleLbl.setVisibility(mWebService.getTitle().length() > 0 ? View.VISIBLE : View.GONE);
            for (AutoPayMonthlyCharge charge : mWebService.getCharges()) {
                final View row = LayoutInflater.from(getContext()).inflate(R.layout.list_item_simple, mChargesContainer, false);
                // Each charge is a list_item_simple row with its header hidden, showing the notes
                // and the amount in the profile currency.
                row.findViewById(R.id.lbl_list_item_simple_header).setVisibility(View.GONE);
                ((TextView) row.findViewById(R.id.lbl_list_item_simple_title)).setText(charge.getNotes());
                ((TextView) row.findViewById(R.id.lbl_list_item_simple_detail)).setText(currency.format(charge.getAmount()));
                mChargesContainer.addView(row);
            }
        }
    }

    private class InfoTask extends AutopayTask {
        /**
         * Only the field for the current mode is set by call(); onSuccess reads that same field.
         */
        private AutoPayNewStyleFixedInfoGetWs mFixedWs;
        private AutoPayNewStyleVariableInfoGetWs mVariableWs;
        private AutoPayNewStylePwioInfoGetWs mPwioWs;

        @Override
        WebServiceUtil call() throws Exception {
            switch (mMode) {
                case FIXED:
                    mFixedWs = new AutoPayNewStyleFixedInfoGetWs();
                    mFixedWs.getNewStyleAutoPayFixedInfo(getActivity(), mFixedCharge);
                    return mFixedWs;
                case VARIABLE:
                    mVariableWs = new AutoPayNewStyleVariableInfoGetWs();
                    // The variable calls take a list, so the one charge is wrapped in a new
                    // ArrayList.
                    mVariableWs.getNewStyleAutoPayVariableInfo(getActivity(), new ArrayList<>(Collections.singletonList(mVariableCharge)));
                    return mVariableWs;
                default:
                    mPwioWs = new AutoPayNewStylePwioInfoGetWs();
                    mPwioWs.newStyleAutoPayPwioInfoGet(getActivity(), mPwio);
                    return mPwioWs;
            }
        }

        @Override
        void onSuccess() {
            switch (mMode) {
                case FIXED:
                    // For a fixed payment the fee comes from mFixedCharge after the info call,
                    // while warnings and narrative come from the service object.
                    confirm(mFixedCharge.getConvenienceFeeAmount(), mFixedCharge.getConvenienceFeeDescription(), mFixedWs.getWarnings(),
                            mFixedWs.getCustomNarrative());
                    break;
                case VARIABLE:
                    // No fee line is shown for a variable charge; the service fee text, when not
                    // empty, is added after the narrative.
                    confirm(0, "", mVariableWs.getWarnings(), mVariableWs.getCustomNarrative()
                            + (mVariableWs.getServiceFee().length() > 0 ? "\n\n" + mVariableWs.getServiceFee() : ""));
                    break;
                default:
                    // The PWIO fee is stored on mPwio before confirming, so the object SetTask
                    // sends carries it.
                    mPwio.setConvenienceFeeAmount(mPwioWs.getConvenienceFeeAmount());
                    mPwio.setConvenienceFeeDescription(mPwioWs.getConvenienceFeeDescription());
                    confirm(mPwioWs.getConvenienceFeeAmount(), mPwioWs.getConvenienceFeeDescription(), mPwioWs.getWarnings(),
                            mPwioWs.getCustomNarrative());
                    break;
            }
        }
    }

    private class SetTask extends AutopayTask {
        private AutoPayNewStyleFixedSetWs mFixedWs;
        private AutoPayNewStyleVariableSetWs mVariableWs;
        private AutoPayNewStylePwioSetWs mPwioWs;

        @Override
        WebServiceUtil call() throws Exception {
            switch (mMode) {
                case FIXED:
                    mFixedWs = new AutoPayNewStyleFixedSetWs();
                    mFixedWs.saveNewStyleAutoPayFixed(getActivity(), mFixedCharge);
                    return mFixedWs;
                case VARIABLE:
                    mVariableWs = new AutoPayNewStyleVariableSetWs();
                    mVariableWs.saveNewStyleAutoPayVariable(getActivity(), new ArrayList<>(Collections.singletonList(mVariableCharge)));
                    return mVariableWs;
                default:
                    mPwioWs = new AutoPayNewStylePwioSetWs();
                    mPwioWs.saveNewStyleAutoPayPWIO(getActivity(), mPwio);
                    return mPwioWs;
            }
        }

        @Override
        void onSuccess() {
            // Fixed and variable saves take the first payment date from the service; PWIO uses the
            // start date readInput computed.
            final Calendar first = mMode == ChargeMode.FIXED ? mFixedWs.getFirstPaymentDate()
                    : mMode == ChargeMode.VARIABLE ? mVariableWs.getFirstPaymentDate() : mPwio.getStartDate();
            final String email = mMode == ChargeMode.FIXED ? mFixedWs.getConfirmationEmailMessage()
                    : mMode == ChargeMode.VARIABLE ? mVariableWs.getConfirmationEmailMessage() : mPwioWs.getConfirmationEmailMessage();
            final StringBuilder message = new StringBuilder(getString(R.string.payment_autopay_saved,
                    Formatter.fromCalendarToString(first, "MMM d, yyyy")));
            // The service's confirmation email text is added only when it is not empty.
            if (email != null && email.length() > 0) {
                message.append("\n\n").append(email);
            }
            Common.createInformationDialog(getActivity(), getString(R.string.thank_you), message.toString());
            // The information dialog is shown first, then the autopay restarts behind it with the
            // saved payment.
            restartAutopay();
        }
    }

    private class DeleteTask extends AutopayTask {
        @Override
        WebServiceUtil call() throws Exception {
            switch (mMode) {
                case FIXED:
                    final AutoPayNewStyleFixedDeleteWs fixedWs = new AutoPayNewStyleFixedDeleteWs();
                    // Fixed payments are deleted by their id and variable ones by their payment
                    // id; the PWIO delete sets no id.
                    fixedWs.setPaymentId(mFixedCharge.getId());
                    fixedWs.deleteNewStyleAutoPayFixed(getActivity());
                    return fixedWs;
                case VARIABLE:
                    final AutoPayNewStyleVariableDeleteWs variableWs = new AutoPayNewStyleVariableDeleteWs();
                    variableWs.setPaymentId(mVariableCharge.getPaymentId());
                    variableWs.deleteNewStyleAutoPayVariable(getActivity());
                    return variableWs;
                default:
                    final AutoPayNewStylePwioDeleteWs pwioWs = new AutoPayNewStylePwioDeleteWs();
                    pwioWs.deleteNewStyleAutoPayPwio(getActivity());
                    return pwioWs;
            }
        }

        @Override
        void onSuccess() {
            // The analytics event names which kind of payment was deleted, before the autopay
            // restarts.
            Common.logAnalyticCustom(getActivity(), (mMode == ChargeMode.FIXED ? Common.AnalyticsEvent.PaymentAutoPayNewStyleFixedDeleted
                    : mMode == ChargeMode.VARIABLE ? Common.AnalyticsEvent.PaymentAutoPayNewStyleVariableDeleted
                    : Common.AnalyticsEvent.PaymentAutoPayNewStylePWIODeleted).name());
            restartAutopay();
        }
    }

    // endregion
}
