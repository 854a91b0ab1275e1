/*
 * Shows a scrolling list of notification history that a background task loads from a web service,
 * grouping entries under a date header for each day. The task fills its web-service object off the
 * main thread, and `onPostExecute` then copies the results into the fragment's shared
 * `mNotifications` list, which the adapter reads directly by position. A load starts on first
 * display when the list is empty, on swipe-to-refresh, on resume after a stop that interrupted a
 * load, and from the certificate-error dialog's retry. Failures appear as an inline error label
 * when the list is hidden, or as a snackbar over a visible list.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.NotificationHistory;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PushNotificationHistoryGetWs;

import java.util.ArrayList;
import java.util.Calendar;

public class PropertyNotificationsFragment extends Fragment {
    private SwipeRefreshLayout mRefreshLayout;
    private RecyclerView mListView;
    private View mProgressView;
    private TextView mEmptyLabel;
    private TextView mErrorLabel;
    private NotificationListAdapter mListAdapter;
    /**
     * Holds the one in-flight load; the refresh and initial-load paths cancel the previous task
     * before replacing it.
     */
    private NotificationHistoryGetTask mHistoryTask;
    /**
     * Set only in `onStop` when a running load was actually interrupted, and cleared in `onResume`
     * when that load is restarted.
     */
    private boolean mReloadOnResume;

    public static final String FRAGMENT_NAME = "property_notifications";

    /**
     * Shared with the adapter, which reads it live rather than holding a copy. It is changed only
     * in `onPostExecute` on the main thread. Being a fragment field, it keeps its contents when
     * the view is recreated.
     */
    private final ArrayList<NotificationHistory> mNotifications = new ArrayList<>();

    public static PropertyNotificationsFragment newInstance() {
        return new PropertyNotificationsFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Slide slide = new Slide();
            // Converts the relative START edge to an absolute one using the layout direction, so
            // the exit slide goes left in left-to-right layouts and right in right-to-left
            // layouts.
            slide.setSlideEdge(GravityCompat.getAbsoluteGravity(Gravity.START, this.getResources().getConfiguration().getLayoutDirection()));
            slide.setDuration(300);
            this.setExitTransition(slide);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_property_notifications, container, false);

        // Refresh layout
        this.mRefreshLayout = rootView.findViewById(R.id.refresh_fragment_property_notifications);
        // Swipe-to-refresh restarts the load. Because `isRefreshing` is then true, `onPreExecute`
        // keeps the current list visible instead of swapping it for the progress view.
        this.mRefreshLayout.setOnRefreshListener(() -> {
            if (mHistoryTask != null) {
                mHistoryTask.cancel(true);
            }
            mHistoryTask = new NotificationHistoryGetTask();
            // Runs on the thread-pool executor rather than AsyncTask's default serial executor, so
            // the load is not queued behind other serial tasks.
            mHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        this.mListAdapter = new NotificationListAdapter();
        this.mListView = rootView.findViewById(R.id.list_fragment_property_notifications);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.mListView.setLayoutManager(layoutManager);
        this.mListView.setVerticalScrollBarEnabled(true);
        this.mListView.setAdapter(this.mListAdapter);

        this.mEmptyLabel = rootView.findViewById(R.id.lbl_fragment_property_notifications_empty);
        this.mErrorLabel = rootView.findViewById(R.id.lbl_fragment_property_notifications_error);
        this.mProgressView = rootView.findViewById(R.id.progressbar_fragment_property_notifications);

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(this.getActivity());

        Common.logAnalyticContentView(this.getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());

        // Loads only when no entries are held, e.g. when the view is rebuilt after returning from
        // the back stack with data kept. An empty result therefore reloads each time this runs.
        if (this.mNotifications.size() == 0) {
            if (mHistoryTask != null) {
                mHistoryTask.cancel(true);
            }
            mHistoryTask = new NotificationHistoryGetTask();
            mHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.checkUserInactivity(this.getActivity());

        Common.setCustomTitle(this.getActivity(), this.getString(R.string.property_notifications));

        // Restarts a load that `onStop` cancelled before it finished.
        if (this.mReloadOnResume) {
            this.mReloadOnResume = false;
            mHistoryTask = new NotificationHistoryGetTask();
            mHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = this.getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(this.getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public void onStop() {
        try {
            // `cancel(true)` returns false when the task has already finished or been cancelled,
            // so the reload flag is set only for an interrupted load. A cancelled task reaches
            // `onCancelled` with `mFailed` false and no certificate code, so no error is shown.
            if (this.mHistoryTask != null && this.mHistoryTask.cancel(true)) {
                this.mReloadOnResume = true;
            }
        } catch (Exception e) {
            Common.logException(e);
        }

        super.onStop();
    }

    /***************************************************
     *  Notification List Adapter
     ***************************************************/

    private class NotificationListAdapter extends RecyclerView.Adapter<NotificationListAdapter.NotificationViewHolder> {

        @Override
        public int getItemCount() {
            return PropertyNotificationsFragment.this.mNotifications.size();
        }

        @Override
        public NotificationViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new NotificationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false));
        }

        @Override
        public void onBindViewHolder(final NotificationViewHolder holder, final int position) {
            final NotificationHistory tempNotification = PropertyNotificationsFragment.this.mNotifications.get(position);
            NotificationHistory tempNotificationPrevious = null;
            if (position > 0)
                tempNotificationPrevious = PropertyNotificationsFragment.this.mNotifications.get(position - 1);

            // The header is hidden only when the previous row's send date falls on the same
            // day-of-year and year. For example, two adjacent entries sent on the same day show
            // one header, on the first. Position 0 always shows its header because it has no
            // previous row, and only adjacent rows are merged.
            holder.getHeaderView().setVisibility((tempNotification != null && tempNotification.getDateSent() != null
                    && tempNotificationPrevious != null && tempNotificationPrevious.getDateSent() != null && tempNotificationPrevious.getDateSent().get(Calendar.DAY_OF_YEAR) == tempNotification.getDateSent().get(Calendar.DAY_OF_YEAR) && tempNotificationPrevious.getDateSent().get(Calendar.YEAR) == tempNotification.getDateSent().get(Calendar.YEAR)) ? View.GONE : View.VISIBLE);
            // Chooses a day-first or month-first pattern from the user's date-format preference;
            // the same pattern is applied to every row's header.
            final String month = Formatter.useDMYForDateFormat(PropertyNotificationsFragment.this.getActivity()) ? "d MMM yyyy" : "MMM d, yyyy";
            holder.getHeaderView().setText(tempNotification != null ? Formatter.fromCalendarToString(tempNotification.getDateSent(), month) : "");

            holder.getTitleView().setText(tempNotification.getMessage());

            if (Common.IS_QA) {
                // Only when `Common.IS_QA` is set, the title's content description gets the row
                // position, giving each cell a distinct label.
                holder.getTitleView().setContentDescription(String.format(PropertyNotificationsFragment.this.getString(R.string.acc_id_general_list_cell_detail), position));
            }

            // The title is limited to five lines, so tapping a row shows the full message in an
            // information dialog.
            holder.getItemView().setOnClickListener(view -> Common.createInformationDialog(PropertyNotificationsFragment.this.getActivity(), "", tempNotification.getMessage()));
        }

        class NotificationViewHolder extends RecyclerView.ViewHolder {
            private final View mItemView;
            private final TextView mHeader;
            private final TextView mTitle;

            View getItemView() {
                return this.mItemView;
            }

            TextView getHeaderView() {
                return this.mHeader;
            }

            TextView getTitleView() {
                return this.mTitle;
            }

            NotificationViewHolder(final View view) {
                super(view);

                // The shared simple list-item layout's detail label is hidden; rows use only its
                // header and title.
                view.findViewById(R.id.lbl_list_item_simple_detail).setVisibility(View.GONE);

                this.mItemView = view;
                this.mItemView.setMinimumHeight((int) PropertyNotificationsFragment.this.getResources().getDimension(R.dimen.button_height_extra_large));

                this.mHeader = view.findViewById(R.id.lbl_list_item_simple_header);
                this.mTitle = view.findViewById(R.id.lbl_list_item_simple_title);
                this.mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, PropertyNotificationsFragment.this.getResources().getDimension(R.dimen.txt_size_small));
                this.mTitle.setMaxLines(5);

                // Converts 10 dp to pixels by screen density; at density 2.0 this gives 20 px of
                // top and bottom padding.
                final int padding = (int) (10 * PropertyNotificationsFragment.this.getActivity().getResources().getDisplayMetrics().density);
                this.mTitle.setPadding(0, padding, 0, padding);
            }
        }
    }

    /***************************************************
     *  Notification History Get Web Service Async Task
     ***************************************************/

    private class NotificationHistoryGetTask extends AsyncTask<Void, Void, Void> {

        /**
         * Carries both the fetched notifications and the error message and code that the
         * main-thread callbacks read after the background step.
         */
        private final PushNotificationHistoryGetWs mWebService;
        /**
         * Written on the background thread and read on the main thread in `onCancelled`, hence
         * volatile.
         */
        private volatile boolean mFailed;

        private NotificationHistoryGetTask() {
            this.mWebService = new PushNotificationHistoryGetWs();
        }

        @Override
        protected void onPreExecute() {
            try {
                // During a swipe refresh its own spinner is the indicator. Otherwise the list and
                // empty label are hidden and the full progress view is shown.
                if (!PropertyNotificationsFragment.this.mRefreshLayout.isRefreshing()) {
                    PropertyNotificationsFragment.this.mListView.setVisibility(View.GONE);
                    PropertyNotificationsFragment.this.mEmptyLabel.setVisibility(View.GONE);
                    PropertyNotificationsFragment.this.mProgressView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                mWebService.getNotificationHistory(getActivity());
            } catch (RentCafeResidentException e) {
                // Stores the message and cancels the task, so `onCancelled` runs instead of
                // `onPostExecute`; with `mFailed` set, it shows the general error string.
                this.mWebService.setErrorMessage(e.getMessage());
                this.mFailed = true;
                this.cancel(true);
            } catch (RentCafeCertificateException e) {
                // Leaves `mFailed` false so that `onCancelled` shows the certificate dialog rather
                // than the general error.
                this.mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                this.mFailed = true;
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            try {
                // If the fragment's view has been destroyed, no widgets are touched.
                if (PropertyNotificationsFragment.this.getView() == null) {
                    return;
                }

                PropertyNotificationsFragment.this.mRefreshLayout.setRefreshing(false);
                PropertyNotificationsFragment.this.mProgressView.setVisibility(View.GONE);
                PropertyNotificationsFragment.this.mErrorLabel.setVisibility(View.GONE);

                // Cleared before any branch, so the timeout and error paths also leave the list
                // empty; the adapter is notified below in every case.
                PropertyNotificationsFragment.this.mNotifications.clear();

                // A timeout is checked first and logs the user out, ahead of any error message.
                if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(PropertyNotificationsFragment.this.getActivity());
                } else if (this.mWebService.getErrorMessage().length() > 0) {
                    // A non-empty error message from the web service is shown through
                    // `onAsyncTaskFailed`, either as the inline label or as a snackbar.
                    this.onAsyncTaskFailed(this.mWebService.getErrorMessage());
                } else {
                    PropertyNotificationsFragment.this.mNotifications.addAll(this.mWebService.getNotifications());
                    // Zero results swap the list for the empty label; otherwise the list is shown
                    // and the label hidden.
                    if (PropertyNotificationsFragment.this.mNotifications.size() == 0) {
                        PropertyNotificationsFragment.this.mListView.setVisibility(View.GONE);
                        PropertyNotificationsFragment.this.mEmptyLabel.setVisibility(View.VISIBLE);
                    } else {
                        PropertyNotificationsFragment.this.mListView.setVisibility(View.VISIBLE);
                        PropertyNotificationsFragment.this.mEmptyLabel.setVisibility(View.GONE);
                    }
                }

                // Runs after every branch so the rows match the cleared or refilled list.
                if (PropertyNotificationsFragment.this.mListAdapter != null) {
                    PropertyNotificationsFragment.this.mListAdapter.notifyDataSetChanged();
                }

                // Re-queries the options menu, which this fragment takes part in through
                // `setHasOptionsMenu`, but only while the activity is not finishing.
                if (PropertyNotificationsFragment.this.getActivity() != null && !PropertyNotificationsFragment.this.getActivity().isFinishing()) {
                    PropertyNotificationsFragment.this.getActivity().invalidateOptionsMenu();
                }
            } catch (Exception e) {
                Common.logException(e);
                // An exception while updating the UI falls back to the general error string.
                this.onAsyncTaskFailed(PropertyNotificationsFragment.this.getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Cancellation can arrive after the fragment is detached; then nothing is shown.
                if (PropertyNotificationsFragment.this.isAdded()) {
                    if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // The dialog's retry action starts a new task and replaces `mHistoryTask`.
                        Common.getInvalidCertificateAlertDialog(PropertyNotificationsFragment.this.getActivity(), () -> {
                            PropertyNotificationsFragment.this.mHistoryTask = new NotificationHistoryGetTask();
                            PropertyNotificationsFragment.this.mHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else if (this.mFailed) {
                        this.onAsyncTaskFailed(PropertyNotificationsFragment.this.getString(R.string.err_msg_general));
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        private void onAsyncTaskFailed(final String errorMessage) {
            try {
                if (PropertyNotificationsFragment.this.getView() != null) {
                    PropertyNotificationsFragment.this.mRefreshLayout.setRefreshing(false);
                    PropertyNotificationsFragment.this.mProgressView.setVisibility(View.GONE);
                    // When the list is hidden, as on first load or after an empty result, the
                    // message goes in the inline error label. When the list is visible, as during
                    // a swipe refresh, a snackbar shows it and the list stays in place.
                    if (PropertyNotificationsFragment.this.mListView.getVisibility() == View.GONE) {
                        PropertyNotificationsFragment.this.mErrorLabel.setVisibility(View.VISIBLE);
                        PropertyNotificationsFragment.this.mErrorLabel.setText(errorMessage);
                    } else {
                        Snackbar.make(PropertyNotificationsFragment.this.getView(), errorMessage, Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }
}
