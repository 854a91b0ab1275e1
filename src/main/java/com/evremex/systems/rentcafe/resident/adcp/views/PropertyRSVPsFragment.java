/*
 * Shows the property's RSVP events as a scrollable list, loading them on a background task when
 * the screen is created, on pull-to-refresh, on return after an interrupted load, and after
 * onRSVPSaved. The fragment owns mRSVPs, which the adapter reads and the task's onPostExecute
 * clears and refills on the main thread. Only the task in mGetRSVPTask counts: starting a load
 * cancels the previous one, and cancel callbacks from replaced tasks are ignored. Tapping a row
 * adds a detail fragment on the back stack with this fragment as its target. Each load outcome
 * switches between the progress, list, empty and error views, or shows a snackbar when the list is
 * already on screen.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RSVP;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PropertyRSVPGetWs;

import java.util.ArrayList;

public class PropertyRSVPsFragment extends Fragment implements Common.PropertyRSVPCallback {
    public static final String FRAGMENT_NAME = "fragment_property_rsvps";

    private SpinKitView mProgressBar;
    private RecyclerView mRecyclerView;
    private TextView mEmptyTextView;
    private TextView mErrorTextView;
    private SwipeRefreshLayout mRefreshLayout;
    private RSVPAdapter mRSVPAdapter;
    /**
     * Shared between the adapter and the load task. It is only changed in onPostExecute, which
     * always ends by notifying the adapter so rows and data stay in step.
     */
    private ArrayList<RSVP> mRSVPs = new ArrayList<>();
    /**
     * The live load task. onCancelled compares itself to this field, so a task that was replaced
     * or nulled out shows no error.
     */
    private RSVPGetTask mGetRSVPTask;
    /** Whether a load was stopped with the screen and must run again when it returns */
    private boolean mReloadOnResume;

    /**
     * Takes no arguments and sets none, so every instance starts empty and loads its data itself.
     */
    public static PropertyRSVPsFragment newInstance() {
        PropertyRSVPsFragment fragment = new PropertyRSVPsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_property_rsvps, container, false);

        mProgressBar = (SpinKitView)view.findViewById(R.id.progressbar_fragment_rsvps);
        mRecyclerView = (RecyclerView)view.findViewById(R.id.list_fragment_rsvps);
        mEmptyTextView = (TextView)view.findViewById(R.id.lbl_fragment_rsvps_empty);
        mErrorTextView = (TextView)view.findViewById(R.id.lbl_fragment_rsvps_error);

        mRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.refresh_fragment_rsvps);
        // A pull starts a load while the refresh spinner is already showing, which onPreExecute
        // checks to keep the list visible instead of swapping in the full-screen progress bar.
        mRefreshLayout.setOnRefreshListener(() -> updateRSVPs());

        mRSVPAdapter = new RSVPAdapter();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setVerticalScrollBarEnabled(true);
        mRecyclerView.setAdapter(mRSVPAdapter);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());

        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());

        // The first load runs here, after onCreateView, so every view the task touches has already
        // been found.
        updateRSVPs();
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.checkUserInactivity(getActivity());

        Common.setCustomTitle(getActivity(), getString(R.string.property_rsvp));

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("");

            Drawable upArrow = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_close_light).mutate();
            DrawableCompat.setTint(upArrow, ColorManager.getInstance().getColor(getActivity(), R.color.c_text_color_base));
            actionBar.setHomeAsUpIndicator(upArrow);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }

        // The flag is cleared before reloading so a later resume does not load again unless
        // another stop interrupts a load.
        if (mReloadOnResume) {
            mReloadOnResume = false;
            updateRSVPs();
        }
    }

    @Override
    public void onStop() {
        try {
            // cancel(true) returns false when the task has already finished or was already
            // cancelled, so a reload is flagged only when a load was really cut short. Nulling the
            // field makes that task's later onCancelled fail its identity check and stay silent.
            if (mGetRSVPTask != null && mGetRSVPTask.cancel(true)) {
                mGetRSVPTask = null;
                mReloadOnResume = true;
            }
        } catch (Exception ex) { Common.logException(ex); }

        super.onStop();
    }

    /**
     * The field is replaced right after cancelling, before the old task's onCancelled can run on
     * the main thread, so that callback sees another task and shows nothing. THREAD_POOL_EXECUTOR
     * lets the new task start without waiting behind the cancelled one.
     */
    private void updateRSVPs() {
        if (mGetRSVPTask != null) {
            mGetRSVPTask.cancel(true);
        }

        mGetRSVPTask = new RSVPGetTask();
        mGetRSVPTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Pops the top back-stack entry, which is the detail fragment when it was opened from a row
     * here, then reloads so the list shows the saved answer. Failures are only logged.
     */
    @Override
    public void onRSVPSaved() {
        try {
            getFragmentManager().popBackStack();
            updateRSVPs();
        }
        catch (Exception ex) {
            Common.logException(ex);
        }
    }

    private class RSVPAdapter extends RecyclerView.Adapter<RSVPAdapter.RSVPViewHolder> {
        @Override
        public RSVPViewHolder onCreateViewHolder(final ViewGroup parent, final int type) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_simple, parent, false);

            RSVPViewHolder viewHolder = new RSVPViewHolder(view);
            viewHolder.getItemView().setMinimumHeight((int)getResources().getDimension(R.dimen.button_height_1_extra_large));

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final RSVPViewHolder holder, final int position) {
            // Out-of-range positions yield null and leave the row unbound. The previous item is
            // read only to decide whether this row starts a new day.
            RSVP currentRsvp = (position >= 0 && position < mRSVPs.size()) ? mRSVPs.get(position) : null;
            RSVP previousRsvp = (position > 0 && (position - 1) < mRSVPs.size()) ? mRSVPs.get(position - 1) : null;
            if (currentRsvp == null) {
                return;
            }

            // A header shows only when this row's formatted day differs from the row above. For
            // example, two events both on "Mar 5, 2024" in a row give the second one a hidden
            // header. Grouping therefore depends on the order the list arrives in. The first row
            // compares with "", so it shows its header whenever its date string is not empty.
            String dateFormat = (Formatter.useDMYForDateFormat(getActivity())) ? "d MMM yyyy" : "MMM d, yyyy";
            String startDate = Formatter.fromCalendarToString(currentRsvp.getStartDate(), dateFormat);
            String prevStartDate = "";
            if (previousRsvp != null) {
                prevStartDate = Formatter.fromCalendarToString(previousRsvp.getStartDate(), dateFormat);
            }
            if (startDate.compareTo(prevStartDate) != 0) {
                holder.getHeader().setVisibility(View.VISIBLE);
                holder.getHeader().setText(startDate);
            }
            else {
                holder.getHeader().setVisibility(View.GONE);
            }

            // In standard date patterns, the DMY choice uses a 24-hour clock ("H") and the other a
            // 12-hour clock with an AM/PM marker ("h:mma").
            String hourFormat = (Formatter.useDMYForDateFormat(getActivity())) ? "d MMM H:mm" : "MMM d, h:mma";
            StringBuilder detailText = new StringBuilder();
            if (currentRsvp.getStartDate() != null) {
                detailText.append(Formatter.fromCalendarToString(currentRsvp.getStartDate(), hourFormat));
            }
            // The detail is the start time, then a newline, then the location. Each part is
            // optional, and the newline is added only when both are present.
            if (currentRsvp.getLocation() != null && currentRsvp.getLocation().length() > 0) {
                if (detailText.length() > 0) {
                    detailText.append("\n");
                }
                detailText.append(currentRsvp.getLocation());
            }

            // Events that already have an RSVP get a different title colour from those that do
            // not.
            holder.getTitleView().setTextColor(ContextCompat.getColor(getActivity(), (currentRsvp.hasRSVP()) ? R.color.c_light_x1 : R.color.c_light_x3));
            holder.getTitleView().setText(currentRsvp.getName());

            holder.getDetailView().setText(detailText);

            // add rather than replace keeps this fragment and its view under the detail screen.
            // Setting the target fragment gives the detail screen a reference back to this
            // fragment.
            holder.getItemView().setOnClickListener(view -> {
                PropertyRSVPFragment fragment = PropertyRSVPFragment.newInstance(currentRsvp);
                fragment.setTargetFragment(PropertyRSVPsFragment.this, 0);

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.container_activity_blank_content, fragment, "fragment_property_rsvp");
                ft.addToBackStack("fragment_property_rsvp");
                ft.commit();
            });
        }

        @Override
        public int getItemCount() {
            return mRSVPs.size();
        }

        class RSVPViewHolder extends RecyclerView.ViewHolder {
            private View mItemView;
            private TextView mHeader;
            private TextView mTitle;
            private TextView mDetail;

            View getItemView() { return mItemView; }
            TextView getHeader() { return mHeader; }
            TextView getTitleView() { return mTitle; }
            TextView getDetailView() { return mDetail; }

            RSVPViewHolder(final View itemView) {
                super(itemView);

                mItemView = itemView;
                mHeader = (TextView)itemView.findViewById(R.id.lbl_list_item_simple_header);
                mTitle = (TextView)itemView.findViewById(R.id.lbl_list_item_simple_title);
                // The title wraps its text, and the detail takes the remaining width through
                // weight 1. Weight only takes effect because these params are for a LinearLayout
                // parent.
                mTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mDetail = (TextView)itemView.findViewById(R.id.lbl_list_item_simple_detail);
                mDetail.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            }
        }
    }

    /**
     * Each task builds its own web service object, which holds both the fetched RSVPs and any
     * error, so a retry always starts with no leftover error state.
     */
    private class RSVPGetTask extends AsyncTask<Void, Void, Void> {
        private final PropertyRSVPGetWs mWebService = new PropertyRSVPGetWs();

        @Override
        protected void onPreExecute() {
            try {
                // During a pull-to-refresh the swipe spinner is already visible, so the current
                // list stays on screen. Otherwise the list and empty label are hidden behind the
                // progress bar.
                if (!mRefreshLayout.isRefreshing()) {
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyTextView.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception ex) { ex.printStackTrace(); }
        }

        @Override
        protected Void doInBackground(final Void... voids) {
            // Failures are recorded on the web service object. cancel(true) then makes onCancelled
            // run instead of onPostExecute. A resident exception keeps its message and a
            // certificate exception sets an error code. Any other exception records nothing, so
            // onCancelled falls back to the general message.
            try {
                mWebService.getRSVPEvents(getActivity());
            }
            catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            }
            catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void nothing) {
            try {
                if (getView() == null) {
                    // A post-execute event is triggered, while the fragment is being closed.
                    // Hence, there is no view for the fragment.
                    return;
                }

                mRefreshLayout.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                mErrorTextView.setVisibility(mErrorTextView.GONE);
                // The list is cleared before branching, so on a timeout or error message the
                // adapter is notified with no rows.
                mRSVPs.clear();

                // A timeout logs the user out instead of showing data or an error.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                }
                else if (mWebService.getErrorMessage().length() > 0) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }
                else {
                    mRSVPs.addAll(mWebService.getRSVPs());
                    // An empty successful result shows the empty label rather than a blank list.
                    if (mRSVPs.size() == 0) {
                        mRecyclerView.setVisibility(View.GONE);
                        mErrorTextView.setVisibility(View.GONE);
                        mEmptyTextView.setVisibility(View.VISIBLE);
                    }
                    else {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mEmptyTextView.setVisibility(View.GONE);
                    }
                }

                if (mRSVPAdapter != null) {
                    mRSVPAdapter.notifyDataSetChanged();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                Common.logException(ex);
                // If updating the views throws, the user sees the general error message instead.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // isAdded skips work after the fragment has detached. The identity check ignores
                // tasks cancelled by updateRSVPs or onStop.
                if (isAdded() && mGetRSVPTask == this) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // The retry stores the new task in the field before running it, so that
                        // task's own onCancelled passes the identity check if it fails too.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mGetRSVPTask = new RSVPGetTask();
                            mGetRSVPTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    }
                    else {
                        onAsyncTaskFailed(getString(R.string.err_msg_general));
                    }
                }
            }
            catch (Exception ex) {
                Common.logException(ex);
            }
        }

        /**
         * Shows the error in place when the list is hidden (first load or empty list), otherwise
         * as a snackbar over the rows. Example: a pull-to-refresh over five rows hits a network
         * exception, onCancelled runs instead of onPostExecute, the rows stay, and a snackbar
         * shows the general message.
         */
        private void onAsyncTaskFailed(final String errorMessage) {
            try {
                if (getView() != null) {
                    mRefreshLayout.setRefreshing(false);
                    mProgressBar.setVisibility(View.GONE);

                    if (mRecyclerView.getVisibility() == View.GONE) {
                        mErrorTextView.setVisibility(View.VISIBLE);
                        mErrorTextView.setText(errorMessage);
                    }
                    else {
                        Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ex) { Common.logException(ex); }
        }
    }
}
