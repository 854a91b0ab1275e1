/*
 * Shows the lock activity log for one smart home device as a refreshable list. The first load
 * starts when the list is empty in onActivityCreated, and swipe-to-refresh starts a new one.
 * updateLog starts a LogGetTask, which calls SmartHomeDeviceLogGetWs off the main thread and then
 * refills the shared mActivities list that LogAdapter reads row by row. Failures cancel the task,
 * so onCancelled shows a certificate dialog or an error instead of onPostExecute running. onStop
 * cancels an unfinished fetch and sets a flag so that onResume fetches again; mGetLogTask marks
 * the one task whose results and errors may touch the UI.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeDevice;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLockActivity;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.SmartHomeDeviceLogGetWs;

import java.util.ArrayList;

public class SmartHomeDeviceLogFragment extends Fragment {
    public static final String FRAGMENT_NAME = "fragment_smart_home_device_log";
    private static final String BUNDLE_KEY_DEVICE = "bundle_key_device";

    /**
     * The task currently allowed to update the UI. onCancelled compares itself against this field,
     * so a task replaced by updateLog or dropped by onStop shows no error.
     */
    private LogGetTask mGetLogTask;
    /**
     * Set only when onStop actually cancels a running fetch; onResume clears it and reloads once.
     */
    private boolean mReloadLogOnResume = false;

    /**
     * Never null after onCreate, because a missing argument falls back to an empty device; it is
     * passed to the web service on each fetch.
     */
    private SmartHomeDevice mDevice;

    private SwipeRefreshLayout mRefreshLayout;
    private SpinKitView mProgressBar;
    private RecyclerView mRecyclerView;
    private TextView mEmptyTextView;
    private TextView mErrorTextView;

    private LogAdapter mLogAdapter;
    /**
     * Shared backing list. LogGetTask clears and refills it on the main thread, and LogAdapter
     * reads it directly, so every change must be followed by notifyDataSetChanged.
     */
    private ArrayList<SmartHomeLockActivity> mActivities = new ArrayList<>();

    /**
     * Stores the device as a Serializable under BUNDLE_KEY_DEVICE; onCreate reads it back under
     * the same key.
     */
    public static SmartHomeDeviceLogFragment newInstance(final SmartHomeDevice device) {
        SmartHomeDeviceLogFragment instance = new SmartHomeDeviceLogFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_KEY_DEVICE, device);
        instance.setArguments(bundle);

        return instance;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_DEVICE) != null) {
            mDevice = (SmartHomeDevice) getArguments().getSerializable(BUNDLE_KEY_DEVICE);
        }
        if (mDevice == null) {
            mDevice = new SmartHomeDevice();
        }

        if (mActivities == null) {
            mActivities = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_smart_home_log, container, false);

        mRefreshLayout = rootView.findViewById(R.id.refresh_fragment_smart_home_log);
        mProgressBar = rootView.findViewById(R.id.progressbar_fragment_smart_home_lock_log);
        mRecyclerView = rootView.findViewById(R.id.list_fragment_smart_home_lock_log);
        mEmptyTextView = rootView.findViewById(R.id.lbl_fragment_smart_home_lock_log_empty);
        mErrorTextView = rootView.findViewById(R.id.lbl_fragment_smart_home_lock_log_error);

        // *********************************************************************
        // Configure Refresh Layout
        // *********************************************************************

        mRefreshLayout.setOnRefreshListener(this::updateLog);

        // *********************************************************************
        // Configure UI
        // *********************************************************************

        mEmptyTextView.setText(getString(R.string.iot_lock_activity_log_empty));

        mLogAdapter = new LogAdapter();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setVerticalScrollBarEnabled(true);
        mRecyclerView.setAdapter(mLogAdapter);

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hide the soft keyboard
        Common.hideSoftKeyboard(getActivity());

        // Log analytic event
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.SmartHome.name());

        // The fragment's fields outlive its view, so returning to it with entries already loaded
        // reuses them instead of fetching again.
        if (mActivities.size() == 0) {
            updateLog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Start the user inactivity timer
        Common.checkUserInactivity(getActivity());

        Common.setCustomTitle(getActivity(), getString(R.string.iot_device_activity_log));

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle("");
        }

        // Resumes a fetch that onStop interrupted, and does so only once per interruption.
        if (mReloadLogOnResume) {
            mReloadLogOnResume = false;
            updateLog();
        }

        // setStatusBarColor only exists from API 21, so older versions keep the default bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public void onStop() {
        try {
            // Stop the async task if needed
            if (mGetLogTask != null && mGetLogTask.cancel(true)) {
                mGetLogTask = null;
                mReloadLogOnResume = true;
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
        super.onStop();
    }

    // *********************************************************************
    // Public/Private Methods
    // *********************************************************************

    private void updateLog() {
        // Stop the async task if needed
        if (mGetLogTask != null) {
            // The old task's onCancelled runs later on the main thread, after mGetLogTask already
            // points at the new task, so it shows no error.
            mGetLogTask.cancel(true);
        }

        mGetLogTask = new LogGetTask();
        // The thread pool lets the new fetch start at once instead of queuing behind a cancelled
        // task that may still be blocked in its network call, as it would on the default serial
        // executor.
        mGetLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // *********************************************************************
    // Private Classes
    // *********************************************************************

    private class LogGetTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task owns its own web service object, which holds that fetch's activities, error
         * message and error code for the UI callbacks.
         */
        private final SmartHomeDeviceLogGetWs mWebService = new SmartHomeDeviceLogGetWs();

        @Override
        protected void onPreExecute() {
            try {
                if (getView() != null) {
                    // During pull-to-refresh the old list stays visible; otherwise the list and
                    // empty label are hidden and the progress bar takes their place.
                    if (!mRefreshLayout.isRefreshing()) {
                        mRecyclerView.setVisibility(View.GONE);
                        mEmptyTextView.setVisibility(View.GONE);
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // Every failure ends in cancel(true), so onPostExecute is skipped and onCancelled runs
            // instead. A certificate error is recorded as an error code so that onCancelled can
            // offer its dialog; other failures lead there to the general error message.
            try {
                mWebService.getDeviceLog(getActivity(), mDevice);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                ex.printStackTrace();
                Common.logException(ex);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            try {
                // The view is gone after onDestroyView, and touching the view fields then would
                // act on detached widgets.
                if (getView() == null) {
                    return;
                }
                mRefreshLayout.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                mErrorTextView.setVisibility(View.GONE);
                // The list is cleared on every path, so after a timeout or an error message the
                // rows that were shown disappear once the adapter is notified below.
                mActivities.clear();
                // A timeout logs the user out. A non-empty error message shows that message.
                // Otherwise the result is copied into the shared list.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else {
                    if (mWebService.getErrorMessage().length() > 0) {
                        onAsyncTaskFailed(mWebService.getErrorMessage());
                    } else {
                        mActivities.addAll(mWebService.getActivities());

                        // Zero entries swap the list for the empty label; any entries show the
                        // list, with the error label already hidden above.
                        if (mActivities.size() == 0) {
                            mRecyclerView.setVisibility(View.GONE);
                            mErrorTextView.setVisibility(View.GONE);
                            mEmptyTextView.setVisibility(View.VISIBLE);
                        } else {
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mEmptyTextView.setVisibility(View.GONE);
                        }
                    }
                }

                // Runs on every path above, so the adapter always matches the cleared or refilled
                // list.
                if (mLogAdapter != null) {
                    mLogAdapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // isAdded guards against a detached fragment. The identity check drops callbacks
                // from tasks that are no longer current.
                if (isAdded() && mGetLogTask == this) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // Retrying builds a fresh task directly, because this one is already
                        // cancelled and cannot be run again.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mGetLogTask = new LogGetTask();
                            mGetLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        onAsyncTaskFailed(getString(R.string.err_msg_general));
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        /**
         * Clears both spinners first, so a failed pull-to-refresh does not leave the refresh
         * indicator spinning.
         */
        private void onAsyncTaskFailed(final String errorMessage) {
            try {
                if (getView() != null) {
                    mRefreshLayout.setRefreshing(false);
                    mProgressBar.setVisibility(View.GONE);

                    // Only display an error message if there's not existing data in the list
                    if (mRecyclerView.getVisibility() == View.GONE) {
                        mErrorTextView.setVisibility(View.VISIBLE);
                        mErrorTextView.setText(errorMessage);
                    } else {
                        Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Binds each SmartHomeLockActivity in mActivities to one list_item_simple row, with the state
     * as the title and who, how and when as the detail.
     */
    private class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> {
        @Override
        public int getItemCount() {
            return mActivities.size();
        }

        @NonNull
        @Override
        public LogViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, final int i) {
            LogViewHolder viewHolder = new LogViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_item_simple, viewGroup, false));

            // Gives every row at least the extra-large button height, whatever its text length.
            viewHolder.getItemView().setMinimumHeight((int) getResources().getDimension(R.dimen.button_height_1_extra_large));

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull final LogViewHolder viewHolder, final int position) {
            SmartHomeLockActivity activity = mActivities.get(position);
            // A null entry leaves the recycled row with whatever text it was last bound with.
            if (activity == null) {
                return;
            }

            // With a person and method Keypad, the title becomes the person, then " via", then " "
            // and the keypad string. For Manual or Unknown it is only the person. With no person
            // and method Cloud, it starts with a leading space before the cloud string.
            StringBuilder title = new StringBuilder();

            if (activity.getPerson() != null && activity.getPerson().length() > 0) {
                title.append(activity.getPerson());

                if (activity.getMethod() != Common.SmartHomeLockActivityMethod.Unknown &&
                        activity.getMethod() != Common.SmartHomeLockActivityMethod.Manual) {
                    title.append(" via");
                }
            }

            switch (activity.getMethod()) {
                case Cloud:
                    title.append(" ").append(getString(R.string.iot_lock_cloud));
                    break;
                case Keypad:
                    title.append(" ").append(getString(R.string.iot_lock_keypad));
                    break;
                default:
                    break;
            }

            // The device's date order picks the pattern, for example "5 Mar 2024 14:30" for
            // day-month-year or "Mar 5, 2024 2:30PM" otherwise.
            String dateFormat = Formatter.useDMYForDateFormat(getActivity()) ? "d MMM yyyy H:mm" : "MMM d, yyyy h:mma";

            // The leading newline puts the time on its own line under the title.
            String detail = String.format("\n%s", Formatter.fromCalendarToString(activity.getTime(), dateFormat));

            // Each span covers the whole string, so the title is large and in one colour while the
            // detail is small and in another.
            SpannableString spannableTitle = new SpannableString(title);
            spannableTitle.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.txt_size_large)),
                    0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.c_light_x3)),
                    0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            SpannableString spannableDetail = new SpannableString(detail);
            spannableDetail.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.txt_size_small)),
                    0, detail.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableDetail.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.c_light_x1)),
                    0, detail.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            // TextUtils.concat keeps both sets of spans. The result is the title, a space, then
            // the newline and the formatted time.
            CharSequence text = TextUtils.concat(spannableTitle, " ", spannableDetail);

            // The row's title view shows the lock state, and the detail view carries the styled
            // who, how and when text.
            viewHolder.getTitleView().setText(activity.getState());
            viewHolder.getDetailView().setText(text);
        }

        class LogViewHolder extends RecyclerView.ViewHolder {
            private View mItemView;
            private TextView mTitle;
            private TextView mDetail;

            View getItemView() {
                return mItemView;
            }

            TextView getTitleView() {
                return mTitle;
            }

            TextView getDetailView() {
                return mDetail;
            }

            /**
             * Hides the header and gives the title its natural width. The detail gets zero width
             * with weight 1, so it fills the space left in the row.
             */
            LogViewHolder(final View view) {
                super(view);

                mItemView = view;
                View header = mItemView.findViewById(R.id.lbl_list_item_simple_header);
                header.setVisibility(View.GONE);
                mTitle = mItemView.findViewById(R.id.lbl_list_item_simple_title);
                mTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                mDetail = mItemView.findViewById(R.id.lbl_list_item_simple_detail);
                mDetail.setLayoutParams(new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            }
        }
    }
}
