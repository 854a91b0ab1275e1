/*
 * Loads the property's events on a background task, sorts them by start, gives the date strip
 * copies of their days and filters them into the list the RecyclerView shows. mEvents holds every
 * loaded event, and showEvents rebuilds mShownEvents from it and mSelectedDate; the adapter reads
 * only mShownEvents. refreshEvents cancels any running task before starting a new one. onStop
 * cancels a running task and sets mReloadOnResume, so onResume starts the load again. Failures
 * reach onCancelled or onAsyncTaskFailed, which put the message in the message label, or in a
 * Snackbar when events are already listed.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.PropertyEvent;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.controls.ScrollingDateView;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PropertyEventsGetWs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * The property's events: a strip of dates with a mark on the days that have events, and the events by date below it.
 * Tapping a day shows that day's events only; tapping it again shows them all.
 */
public class PropertyEventsFragment extends Fragment
{
    public static final String FRAGMENT_NAME = "fragment_property_events";

    // region private variables

    /** All the events, in date order */
    private final ArrayList<PropertyEvent> mEvents = new ArrayList<>();
    /** The events the list shows: those of the selected day, or all */
    private final ArrayList<PropertyEvent> mShownEvents = new ArrayList<>();
    /** The day the resident picked, or null for all days */
    private Calendar mSelectedDate;

    /**
     * The load now running, or null. onCancelled compares itself against this field to tell a task
     * that failed on its own from one that was replaced or stopped.
     */
    private PropertyEventsGetTask mGetEventsTask;
    /** Whether a load was stopped with the screen and must run again when it returns */
    private boolean mReloadOnResume;

    private ScrollingDateView mDateView;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    private TextView mMessageView;

    // endregion

    public PropertyEventsFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_property_events, container, false);

        mDateView = view.findViewById(R.id.sdv_fragment_property_events);
        // The strip hands back its selected day here; showEvents treats a null mSelectedDate as
        // all days.
        mDateView.setOnDateSelectedListener(v -> {
            mSelectedDate = mDateView.getSelectedDate();
            showEvents();
        });

        mRefreshLayout = view.findViewById(R.id.refresh_fragment_property_events);
        mRefreshLayout.setOnRefreshListener(this::refreshEvents);

        mRecyclerView = view.findViewById(R.id.list_fragment_property_events);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter reads mShownEvents directly, so showEvents only has to notify it after
        // rebuilding that list.
        mRecyclerView.setAdapter(new EventAdapter());

        mMessageView = view.findViewById(R.id.lbl_fragment_property_events_message);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());

        // The first load starts only once the activity exists, because the task's onPreExecute and
        // doInBackground use getView and getActivity.
        refreshEvents();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Common.checkUserInactivity(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string.menu_property_events));

        // The flag is set only by onStop, and only when it actually cut a running load short; it
        // is cleared before reloading so the load runs once.
        if (mReloadOnResume)
        {
            mReloadOnResume = false;
            refreshEvents();
        }
    }

    @Override
    public void onStop()
    {
        try
        {
            // cancel(true) returns false when the task has already finished or been cancelled, so
            // a completed load is not repeated. The field is nulled first so the cancelled task's
            // onCancelled sees it is no longer current and shows no error.
            if (mGetEventsTask != null && mGetEventsTask.cancel(true))
            {
                mGetEventsTask = null;
                mReloadOnResume = true;
            }
        }
        catch (Exception ex)
        {
            Common.logException(ex);
        }

        super.onStop();
    }

    // region Private methods

    private void refreshEvents()
    {
        // Cancelling the old task means its onPostExecute never runs. Its onCancelled then finds
        // mGetEventsTask pointing at the new task and returns, so a replaced load neither
        // overwrites the list nor reports a failure.
        if (mGetEventsTask != null)
        {
            mGetEventsTask.cancel(true);
        }

        mGetEventsTask = new PropertyEventsGetTask();
        mGetEventsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Fills the list with the events of the selected day, or all of them */
    private void showEvents()
    {
        // The filter keeps mEvents' sorted order, so each day's events stay next to each other, as
        // the adapter's day headers need. For example, events on the 3rd, 3rd and 5th with the 3rd
        // selected give two rows.
        mShownEvents.clear();
        for (PropertyEvent event : mEvents)
        {
            if (mSelectedDate == null || isSameDay(event.getEventDate(), mSelectedDate))
            {
                mShownEvents.add(event);
            }
        }

        if (mRecyclerView.getAdapter() != null)
        {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }

        // The text tells an empty property apart from an empty day: with no day selected it says
        // there are no events at all.
        if (mShownEvents.size() == 0)
        {
            mMessageView.setVisibility(View.VISIBLE);
            mMessageView.setText(getString(mSelectedDate == null ? R.string.property_events_empty : R.string.property_events_empty_day));
        }
        else
        {
            mMessageView.setVisibility(View.GONE);
        }
    }

    /**
     * Only year and day of year are compared, so times of day are ignored. A null on either side
     * gives false, so an undated event is hidden while a day is selected but listed when all days
     * are shown.
     */
    private static boolean isSameDay(final Calendar first, final Calendar second)
    {
        return first != null && second != null
                && first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /** When an event starts: its start time, else its day */
    private static Calendar getStart(final PropertyEvent event)
    {
        // Used by the sort, so events with no start time rank by their day instead.
        return event.getStartTime() != null ? event.getStartTime() : event.getEventDate();
    }

    // endregion

    // region AsyncTasks

    /**
     * Web service task for fetching the property's events
     */
    @SuppressLint("StaticFieldLeak")
    private class PropertyEventsGetTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Each task owns its own web service object, so the results and error fields it reads back
         * belong to this load only.
         */
        private final PropertyEventsGetWs mWebService = new PropertyEventsGetWs();

        @Override
        protected void onPreExecute()
        {
            // Show the progress dialog unless the swipe refresh indicator is already showing
            if (getView() != null && !mRefreshLayout.isRefreshing())
            {
                Common.showProgressDialog(getActivity());
            }
        }

        @Override
        protected Void doInBackground(final Void... args)
        {
            // On any caught failure the task calls cancel(true), so AsyncTask calls onCancelled
            // instead of onPostExecute. A resident exception's text becomes the shown message. A
            // certificate failure sets only the error code. Any other exception sets neither, so
            // onCancelled falls back to the general message.
            try
            {
                mWebService.getPropertyEvents(getActivity());
            }
            catch (RentCafeResidentException e)
            {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            }
            catch (RentCafeCertificateException e)
            {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception e)
            {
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
                // no changes if the view is not displayed
                if (getView() == null)
                {
                    return;
                }

                // Both busy indicators are cleared before the result is examined, so neither stays
                // up on any of the branches below.
                mRefreshLayout.setRefreshing(false);
                Common.hideProgressDialog(getActivity());

                // A timeout is checked before the error message, so it logs the resident out
                // instead of showing an error.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                {
                    Common.timeoutLogout(getActivity());
                }
                else if (mWebService.getErrorMessage().length() == 0)
                {
                    // A successful load replaces every event rather than merging with the previous
                    // ones.
                    mEvents.clear();
                    mEvents.addAll(mWebService.getEvents());
                    Collections.sort(mEvents, (e1, e2) -> {
                        Calendar start1 = getStart(e1);
                        Calendar start2 = getStart(e2);
                        // Events with no start and no day sort after all dated ones, and two such
                        // events compare equal. For example, start1 null and start2 set gives 1,
                        // which puts e1 after e2. Otherwise Calendar.compareTo orders by instant.
                        if (start1 == null || start2 == null)
                        {
                            return start1 == null ? (start2 == null ? 0 : 1) : -1;
                        }
                        return start1.compareTo(start2);
                    });

                    // Mark the days that have events; the date strip keeps and changes the dates it is given, so it
                    // gets copies
                    ArrayList<Calendar> eventDates = new ArrayList<>();
                    for (PropertyEvent event : mEvents)
                    {
                        // Events without a day get no mark on the strip, and isSameDay never
                        // matches them to a selected day.
                        if (event.getEventDate() != null)
                        {
                            eventDates.add((Calendar) event.getEventDate().clone());
                        }
                    }
                    mDateView.setEventDates(eventDates);

                    // The current mSelectedDate is reused, so a refresh keeps the resident's
                    // chosen day filtered.
                    showEvents();
                }
                else
                {
                    // Reached when the web service reports an error message itself without
                    // throwing; the task is not cancelled in this case.
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }
            }
            catch (Exception e)
            {
                Common.logException(e);
                // A failure while handling the result shows the general error.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                // A task whose fragment is gone, or that was replaced or stopped, returns here
                // without showing anything.
                if (!isAdded() || mGetEventsTask != this)
                {
                    return;
                }

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                {
                    // On retry, the dialog assigns the new task to the field before starting it,
                    // so that task passes the check above if it is cancelled in turn.
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mGetEventsTask = new PropertyEventsGetTask();
                        mGetEventsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                }
                else
                {
                    // Resident exceptions carry their own text; other failures leave the message
                    // empty and get the general error.
                    onAsyncTaskFailed(mWebService.getErrorMessage().length() > 0 ? mWebService.getErrorMessage() : getString(R.string.err_msg_general));
                }
            }
            catch (Exception e)
            {
                Common.logException(e);
            }
        }

        private void onAsyncTaskFailed(final String errorMessage)
        {
            try
            {
                if (getView() == null)
                {
                    return;
                }
                Common.hideProgressDialog(getActivity());
                mRefreshLayout.setRefreshing(false);

                // mShownEvents may still hold the previous load's events. If there are none, the
                // error fills the message label; if there are, a Snackbar reports the error and
                // leaves the list readable.
                if (mShownEvents.size() == 0)
                {
                    mMessageView.setVisibility(View.VISIBLE);
                    mMessageView.setText(errorMessage);
                }
                else
                {
                    Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
                }
            }
            catch (Exception e)
            {
                Common.logException(e);
            }
        }
    }

    // endregion

    // region Class: EventAdapter

    private class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder>
    {
        @NonNull
        @Override
        public EventViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType)
        {
            return new EventViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final EventViewHolder holder, final int position)
        {
            final PropertyEvent event = mShownEvents.get(position);
            // The previous row's day decides whether this row starts a new day.
            final PropertyEvent previousEvent = position > 0 ? mShownEvents.get(position - 1) : null;
            final boolean useDMY = Formatter.useDMYForDateFormat(getActivity());

            // The day heads the first of its events
            final String dateFormat = useDMY ? "EEEE d MMM yyyy" : "EEEE, MMM d, yyyy";
            final String date = Formatter.fromCalendarToString(event.getEventDate(), dateFormat);
            final String previousDate = previousEvent == null ? "" : Formatter.fromCalendarToString(previousEvent.getEventDate(), dateFormat);
            // Headers are chosen by comparing the formatted date strings. The first row compares
            // against "" and so gets a header whenever its date text is not empty. For example,
            // rows on the 3rd at 10:00, the 3rd at 14:00 and the 5th get headers on rows 0 and 2.
            // The GONE branch matters because holders are recycled from rows that did show a
            // header.
            if (date.compareTo(previousDate) != 0)
            {
                holder.mHeader.setVisibility(View.VISIBLE);
                holder.mHeader.setText(date);
            }
            else
            {
                holder.mHeader.setVisibility(View.GONE);
            }

            // When, then what
            final String hourFormat = useDMY ? "H:mm" : "h:mma";
            final String time;
            // No start time means an all-day event, and the end time is not checked. A start
            // without an end shows one time; with both, the range string joins the two.
            if (event.getStartTime() == null)
            {
                time = getString(R.string.property_events_all_day);
            }
            else if (event.getEndTime() == null)
            {
                time = Formatter.fromCalendarToString(event.getStartTime(), hourFormat);
            }
            else
            {
                time = getString(R.string.property_events_time_range,
                        Formatter.fromCalendarToString(event.getStartTime(), hourFormat),
                        Formatter.fromCalendarToString(event.getEndTime(), hourFormat));
            }
            holder.mTitle.setText(time);
            holder.mDetail.setText(event.getDescription());

            // Hardcoded Content Descriptions for UI testing
            if (Common.IS_QA)
            {
                // The row position is placed in the descriptions so each cell has its own id.
                holder.mTitle.setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_title), position));
                holder.mDetail.setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_detail), position));
            }
        }

        @Override
        public int getItemCount()
        {
            return mShownEvents.size();
        }

        /**
         * Holds the three labels of list_item_simple, looked up once per inflated row.
         */
        class EventViewHolder extends RecyclerView.ViewHolder
        {
            final TextView mHeader;
            final TextView mTitle;
            final TextView mDetail;

            EventViewHolder(final View itemView)
            {
                super(itemView);
                mHeader = itemView.findViewById(R.id.lbl_list_item_simple_header);
                mTitle = itemView.findViewById(R.id.lbl_list_item_simple_title);
                mDetail = itemView.findViewById(R.id.lbl_list_item_simple_detail);
            }
        }
    }

    // endregion
}
