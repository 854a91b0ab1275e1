/*
 * Lets the resident pick a start time for the reservation carried in the arguments. Each change of
 * day on the strip, each swipe and the first show starts a background request. That request lists
 * the free times and writes the cost and deposit rules back into the reservation. The reservation
 * object is the shared state: the strip writes its day, the task reads it and stores the prices,
 * and a tap on a time sets its start, end and mode before handing it to the next screen. Only the
 * most recent request may update the screen, because starting a new one cancels the old.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.Reservation;
import com.evremex.systems.rentcafe.resident.adcp.classes.ReservationAvailableTime;
import com.evremex.systems.rentcafe.resident.adcp.controls.PaymentStepView;
import com.evremex.systems.rentcafe.resident.adcp.controls.ScrollingDateView;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ConciergeReservationAvailableTimeGetWs;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The time of a reservation: a strip of days and, for the day picked (the reservation's day to begin with), the times
 * the amenity is free for the reservation's duration. The service's answer also gives what the reservation costs and
 * whether that is paid as it is made: picking a time goes on to the review (ConciergeReservationNewReviewFragment), or
 * to paying and reserving at once (ConciergeReservationNewPaymentFragment).
 */
public class ConciergeReservationTimeFragment extends Fragment
{
    public static final String FRAGMENT_NAME = "concierge_reservation_time";
    /**
     * Key under which newInstance stores the reservation and onCreate reads it back.
     */
    private static final String BUNDLE_KEY_RESERVATION = "bundle_key_reservation";

    // region private variables

    private Reservation mReservation;
    /** The free times of the day shown */
    private final ArrayList<ReservationAvailableTime> mTimes = new ArrayList<>();

    /**
     * Holds only the latest request. refreshTimes replaces it, and onCancelled compares itself
     * against it to tell a replaced task from the current one.
     */
    private AvailableTimeGetTask mTimeGetTask;

    private ScrollingDateView mDateView;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    private TextView mMessageView;

    // endregion

    public static ConciergeReservationTimeFragment newInstance(final Reservation reservation)
    {
        ConciergeReservationTimeFragment fragment = new ConciergeReservationTimeFragment();

        Bundle args = new Bundle();
        // The reservation travels in the arguments as a Serializable, so a fragment rebuilt from
        // its arguments gets it back.
        args.putSerializable(BUNDLE_KEY_RESERVATION, reservation);
        fragment.setArguments(args);

        return fragment;
    }

    public ConciergeReservationTimeFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            mReservation = (Reservation) getArguments().getSerializable(BUNDLE_KEY_RESERVATION);
        }

        // A missing argument or a null reservation falls back to an empty one, so later code can
        // call its getters without null checks.
        if (mReservation == null)
        {
            mReservation = new Reservation();
        }

        // onCreateView positions the strip by this date, so a reservation without a day is first
        // set to midnight of today.
        if (mReservation.getReservationStartDate() == null)
        {
            mReservation.setReservationStartDate(startOfDay(Calendar.getInstance()));
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_concierge_reservation_time, container, false);

        mDateView = view.findViewById(R.id.sdv_fragment_concierge_reservation_time);
        mDateView.generateDays(new ArrayList<>());
        // Each pick is cut to midnight and reloads the times; the reload cancels any request still
        // running.
        mDateView.setOnDateSelectedListener(v -> {
            // A second tap on the day picked clears the pick: the day shown stays
            Calendar day = mDateView.getSelectedDate();
            if (day != null)
            {
                mReservation.setReservationStartDate(startOfDay(day));
                refreshTimes();
            }
        });

        // The strip starts with today picked: pick the reservation's day on it instead, as a tap on that day does
        final int position = mDateView.getPositionForDate(mReservation.getReservationStartDate());
        // A position of zero or less leaves the strip as it starts.
        if (position > 0)
        {
            final RecyclerView days = mDateView.findViewById(R.id.container_view_weekly_calendar);
            // The row for the day exists only after the list lays out at its new scroll position,
            // so the click waits for a posted run.
            days.scrollToPosition(position);
            days.post(() -> {
                RecyclerView.ViewHolder day = days.findViewHolderForAdapterPosition(position);
                // The click goes through the same listener as a resident's tap, so it sets the
                // reservation's day and reloads. It is skipped when that day is already picked,
                // since a second tap would clear the pick.
                if (day != null && mDateView.getSelectedIndex() != position)
                {
                    day.itemView.performClick();
                }
            });
        }

        mRefreshLayout = view.findViewById(R.id.refresh_fragment_concierge_reservation_time);
        // A swipe reloads the times, and onPreExecute sees the refresh indicator and adds no
        // progress dialog.
        mRefreshLayout.setOnRefreshListener(this::refreshTimes);

        mRecyclerView = view.findViewById(R.id.list_fragment_concierge_reservation_time);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter reads mTimes directly, so every change to that list is followed by
        // notifyDataSetChanged in the task.
        mRecyclerView.setAdapter(new TimeAdapter());

        mMessageView = view.findViewById(R.id.lbl_fragment_concierge_reservation_time_message);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());

        if (getActivity() != null)
        {
            // The time is part of the options step
            RelativeLayout header = getActivity().findViewById(R.id.container_activity_blank_header);
            // Only a PaymentStepView as the header's first child is moved; any other header is
            // left untouched.
            if (header != null && header.getChildCount() > 0 && header.getChildAt(0) instanceof PaymentStepView)
            {
                ((PaymentStepView) header.getChildAt(0)).setSelectedIndex(1);
            }
        }

        // The first load starts here, after onCreateView, since the task's callbacks reach the
        // list, the refresh layout and the message view.
        refreshTimes();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Common.checkUserInactivity(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string.concierge_reservation_time));
    }

    @Override
    public void onStop()
    {
        try
        {
            // Stopping the screen cancels its request; an exception while cancelling is logged so
            // super.onStop still runs.
            if (mTimeGetTask != null)
            {
                mTimeGetTask.cancel(true);
            }
        }
        catch (Exception ex)
        {
            Common.logException(ex);
        }

        super.onStop();
    }

    // region Private methods

    private void refreshTimes()
    {
        // A task still running is cancelled so its result never reaches the list. An AsyncTask
        // runs only once, hence a new object every time.
        if (mTimeGetTask != null)
        {
            mTimeGetTask.cancel(true);
        }

        mTimeGetTask = new AvailableTimeGetTask();
        // The thread pool lets this request run beside other AsyncTasks rather than queue behind
        // them on the default serial executor.
        mTimeGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The reservation runs from the time picked for its duration; it is paid as it is made when its cost or deposit
     *  must be paid up front */
    private void onTimeSelected(final ReservationAvailableTime time)
    {
        // The next screen goes into the BlankActivity's content container through its fragment
        // manager, so a tap does nothing in any other activity.
        if (!(getActivity() instanceof BlankActivity))
        {
            return;
        }

        // The picked time is cloned so adding the duration does not move the listed time. A 10:00
        // start with a 90-minute duration ends at 11:30.
        Calendar start = (Calendar) time.getTime().clone();
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MINUTE, mReservation.getDuration());
        mReservation.setStartDate(start);
        mReservation.setEndDate(end);

        // A charge counts only when it is required and above zero. A required cost of 25 gives
        // ReserveAndPay, while a required cost of 0 with no required deposit gives ReserveOnly.
        boolean payFirst = (mReservation.isCostRequired() && mReservation.getCost() > 0)
                || (mReservation.isDepositRequired() && mReservation.getDeposit() > 0);
        mReservation.setReservationMode(payFirst ? Reservation.ReservationMode.ReserveAndPay : Reservation.ReservationMode.ReserveOnly);

        Fragment next = payFirst ? ConciergeReservationNewPaymentFragment.newInstance(mReservation)
                : ConciergeReservationNewReviewFragment.newInstance(mReservation);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container_activity_blank_content, next);
        // Back from the next screen returns to this list.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private String formatTime(final Calendar time)
    {
        // Day-month-year locales get a 24-hour clock and others a 12-hour clock with AM or PM, so
        // one time reads 14:05 or 2:05 PM.
        return Formatter.fromCalendarToString(time, Formatter.useDMYForDateFormat(getActivity()) ? "H:mm" : "h:mm a");
    }

    private static Calendar startOfDay(final Calendar day)
    {
        // Works on a copy so the caller's calendar keeps its time; 15:30:12.250 becomes
        // 0:00:00.000 of the same day.
        Calendar start = (Calendar) day.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start;
    }

    private void showMessage(final String message)
    {
        // An empty message hides the view and any other shows it; a null message throws.
        mMessageView.setVisibility(message.length() > 0 ? View.VISIBLE : View.GONE);
        mMessageView.setText(message);
    }

    // endregion

    // region List adapter

    private class TimeAdapter extends RecyclerView.Adapter<TimeAdapter.TimeHolder>
    {
        @NonNull
        @Override
        public TimeHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType)
        {
            // Uses the shared simple row, whose holder hides the header label.
            return new TimeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final TimeHolder holder, final int position)
        {
            final ReservationAvailableTime time = mTimes.get(position);
            String text = formatTime(time.getTime());
            // The title is the start time, wrapped in the waitlist text for a waitlist time.
            holder.mTitle.setText(time.isIsWaitlist() ? getString(R.string.concierge_reservation_waitlist_time, text) : text);

            Calendar end = (Calendar) time.getTime().clone();
            // The detail is the end time, the start plus the reservation's duration: a 9:00 start
            // with 60 minutes shows 10:00.
            end.add(Calendar.MINUTE, mReservation.getDuration());
            holder.mDetail.setText(formatTime(end));

            if (Common.IS_QA)
            {
                // In QA builds each label gets a content description built from the row's
                // position.
                holder.mTitle.setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_title), position));
                holder.mDetail.setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_detail), position));
            }

            // The listener captures this row's time, so a recycled holder gets a new listener on
            // every bind.
            holder.itemView.setOnClickListener(v -> onTimeSelected(time));
        }

        @Override
        public int getItemCount()
        {
            return mTimes.size();
        }

        class TimeHolder extends RecyclerView.ViewHolder
        {
            private final TextView mTitle;
            private final TextView mDetail;

            TimeHolder(final View itemView)
            {
                super(itemView);
                mTitle = itemView.findViewById(R.id.lbl_list_item_simple_title);
                mDetail = itemView.findViewById(R.id.lbl_list_item_simple_detail);
                itemView.findViewById(R.id.lbl_list_item_simple_header).setVisibility(View.GONE);
            }
        }
    }

    // endregion

    // region AsyncTasks

    /**
     * Web service task for fetching the free times of the amenity on the day, and what the reservation costs
     */
    @SuppressLint("StaticFieldLeak")
    private class AvailableTimeGetTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Carries the answer and any error message or code from doInBackground to the main-thread
         * callbacks.
         */
        private final ConciergeReservationAvailableTimeGetWs mWebService = new ConciergeReservationAvailableTimeGetWs();

        @Override
        protected void onPreExecute()
        {
            // Without a view nothing is cleared or shown.
            if (getView() != null)
            {
                getView().announceForAccessibility(getString(R.string.loading_content));
                // The old times are cleared before the request, so a failed request leaves the
                // list empty instead of showing another day's times.
                mTimes.clear();
                if (mRecyclerView.getAdapter() != null)
                {
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
                showMessage("");

                // Show the progress dialog unless the swipe refresh indicator is already showing
                if (!mRefreshLayout.isRefreshing())
                {
                    Common.showProgressDialog(getActivity());
                }
            }
        }

        @Override
        protected Void doInBackground(final Void... args)
        {
            // Runs off the main thread. Each failure records what the callbacks need on the
            // service object and cancels the task, so onCancelled runs instead of onPostExecute.
            try
            {
                mWebService.setReservation(mReservation);
                mWebService.getReservationAvailableTimeList(getActivity(), mReservation.showWaitlist());
            }
            catch (RentCafeResidentException e)
            {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            }
            catch (RentCafeCertificateException e)
            {
                // A certificate failure is kept as an error code so onCancelled can offer the
                // certificate dialog.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception e)
            {
                // Any other exception is only logged; with no message recorded, onCancelled falls
                // through to the general error.
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void args)
        {
            try
            {
                if (getView() == null)
                {
                    return;
                }

                getView().announceForAccessibility(getString(R.string.loading_finished));
                mRefreshLayout.setRefreshing(false);
                Common.hideProgressDialog(getActivity());

                // A timeout signs the resident out. Otherwise a non-empty error message is shown
                // in place of the list.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                {
                    Common.timeoutLogout(getActivity());
                }
                else if (mWebService.getErrorMessage().length() > 0)
                {
                    showMessage(mWebService.getErrorMessage());
                }
                else
                {
                    // The prices are copied into the reservation here, and onTimeSelected decides
                    // from them whether payment or review comes next.
                    mReservation.setCost(mWebService.getCost());
                    mReservation.setDeposit(mWebService.getDeposit());
                    mReservation.setIsCostRequired(mWebService.isCostRequired());
                    mReservation.setIsDepositRequired(mWebService.isDepositRequired());
                    mReservation.setIsDepositHeld(mWebService.isDepositHeld());
                    mReservation.setCustomStatus(mWebService.getCustomStatus());

                    mTimes.addAll(mWebService.getAvailableTime());
                    if (mRecyclerView.getAdapter() != null)
                    {
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                    }
                    // An empty answer shows the no-time message; otherwise the message is hidden.
                    showMessage(mTimes.size() == 0 ? getString(R.string.concierge_reservation_no_time) : "");
                }
            }
            catch (Exception ex)
            {
                // A failure while showing the answer is logged and shown as the general error.
                Common.logException(ex);
                showMessage(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                // a task that a newer one replaced has nothing to show
                if (!isAdded() || mTimeGetTask != this)
                {
                    return;
                }

                // Past the check above only the current task remains. It clears both progress
                // indicators, then shows the certificate dialog, the service's message or the
                // general error, taking the first that applies.
                mRefreshLayout.setRefreshing(false);
                Common.hideProgressDialog(getActivity());

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                {
                    // The dialog's callback starts the request again.
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> refreshTimes()).show();
                }
                else if (mWebService.getErrorMessage().length() > 0)
                {
                    showMessage(mWebService.getErrorMessage());
                }
                else
                {
                    showMessage(getString(R.string.err_msg_general));
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }
    }

    // endregion
}
