/*
 * Loads the resident's concierge key records from a web service on a background AsyncTask, lists
 * them in a RecyclerView grouped under pickup-day headers, and opens a detail fragment when a row
 * is tapped. The shared mKeys list is refilled only in onPostExecute on the main thread, and the
 * adapter reads it directly. The same response sets mCustomNarrative, which decides whether the
 * info menu item shows. Loading starts in onActivityCreated when nothing is loaded yet, or on
 * pull-to-refresh, and each cancels any earlier task first; onStop cancels a running task.
 * Failures end in onAsyncTaskFailed, which picks an inline label or a Snackbar.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.KeyActivity;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ConciergeKeyListGetWs;

import java.util.ArrayList;
import java.util.Calendar;

public class ConciergeKeysFragment extends Fragment
{
    public static final String FRAGMENT_NAME = "concierge_key_list";

    //region Members
    private KeyListGetTask mListGetTask;
    /**
     * Created in onCreateView and null before it, which is why onPostExecute checks it before
     * notifying.
     */
    private ConciergeKeyListAdapter mConciergeKeyListAdapter;
    /**
     * Final and shared by the adapter and the task; it outlives the view, so a recreated view
     * shows the old rows at once and onActivityCreated can skip reloading.
     */
    private final ArrayList<KeyActivity> mKeys = new ArrayList<>();

    /**
     * Starts empty so the info item stays hidden until a response supplies text; the web service
     * may set it to null, hence the null checks wherever it is read.
     */
    private String mCustomNarrative = "";
    //endregion

    //region Constructor
    public static ConciergeKeysFragment newInstance()
    {
        // No arguments bundle is set; the fragment loads everything itself.
        return new ConciergeKeysFragment();
    }

    public ConciergeKeysFragment()
    {
        // Android re-creates fragments through this public no-argument constructor after
        // configuration changes or process restarts.
        super();    // Required.
    }
    //endregion

    //region Life Cycle
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without this the host never calls onCreateOptionsMenu or onPrepareOptionsMenu for this
        // fragment.
        setHasOptionsMenu(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Slide slide_out = new Slide();
            // START becomes an absolute LEFT or RIGHT from the layout direction, so in a
            // right-to-left layout the list slides out to the right.
            slide_out.setSlideEdge(GravityCompat.getAbsoluteGravity(GravityCompat.START, getResources().getConfiguration().getLayoutDirection()));
            slide_out.setDuration(300L);

            // Plays when this fragment is replaced, such as when a row opens the detail fragment.
            setExitTransition(slide_out);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_concierge_keys, container, false);

        // Pull to refresh
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.refresh_fragment_concierge_keys);
        // A refresh cancels any running task and starts a new one; onPreExecute then sees
        // isRefreshing() true and leaves the list visible instead of showing the progress bar.
        swipeRefreshLayout.setOnRefreshListener(() ->
        {
            if (mListGetTask != null)
                mListGetTask.cancel(true);

            mListGetTask = new KeyListGetTask();
            // THREAD_POOL_EXECUTOR lets the task run in parallel rather than queue behind other
            // AsyncTasks on the default serial executor.
            mListGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        // Recycler View
        mConciergeKeyListAdapter = new ConciergeKeyListAdapter();

        RecyclerView recyclerView = view.findViewById(R.id.list_fragment_concierge_keys);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setVerticalScrollBarEnabled(true);
        // The adapter reads mKeys directly, so rows kept from an earlier load appear as soon as
        // the view is attached.
        recyclerView.setAdapter(mConciergeKeyListAdapter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());

        // Log
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());

        // Fetch only when nothing is loaded, such as on first display or after leaving before a
        // load finished; returning from the back stack with data keeps the existing rows.
        if (mKeys.size() == 0)
        {
            if (mListGetTask != null)
                mListGetTask.cancel(true);

            mListGetTask = new KeyListGetTask();
            mListGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume so returning to the screen after inactivity is checked.
        Common.checkUserInactivity(getActivity());

        Common.setCustomTitle(getActivity(), getString(R.string.menu_concierge_key_tracking));

        // Status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The status bar colour needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set first, which is
            // only available from Lollipop.
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public void onStop()
    {
        try
        {
            // cancel(true) interrupts the worker and makes onCancelled run instead of
            // onPostExecute once doInBackground returns.
            if (mListGetTask != null)
                mListGetTask.cancel(true);
        }
        catch (Exception ex)
        {
            Common.logException(ex);
        }

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The info menu is inflated once; what is visible is decided in onPrepareOptionsMenu.
        inflater.inflate(R.menu.info, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Every item other than action_info is hidden; action_info shows only with a non-empty
        // narrative, rechecked after each load through invalidateOptionsMenu.
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getItemId() == R.id.action_info)
            {
                menu.getItem(i).setVisible(mCustomNarrative != null && mCustomNarrative.length() > 0);
            }
            else
            {
                menu.getItem(i).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean menuHandled = false;

        if (item.getItemId() == R.id.action_info)
        {
            // Opens a dialog with an empty title and the narrative as its body; the item still
            // counts as handled when the narrative is empty.
            if (mCustomNarrative != null && mCustomNarrative.length() > 0)
                Common.createInformationDialog(getActivity(), "", mCustomNarrative);

            menuHandled = true;
        }

        // Unhandled items fall through to the default fragment handling.
        if (menuHandled || super.onOptionsItemSelected(item))
            return true;

        return false;
    }
    //endregion

    //region Recycler View
    private class ConciergeKeyListAdapter extends RecyclerView.Adapter<ConciergeKeyListAdapter.ConciergeKeyViewHolder>
    {
        @Override
        public int getItemCount()
        {
            // Row count tracks mKeys, so callers must notify the adapter after changing the list.
            return mKeys.size();
        }

        @Override
        public ConciergeKeyListAdapter.ConciergeKeyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // create a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false);
            return new ConciergeKeyListAdapter.ConciergeKeyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ConciergeKeyListAdapter.ConciergeKeyViewHolder holder, final int position)
        {
            // previousKey is null for row 0, so the first row always gets a header.
            final KeyActivity currentKey = mKeys.get(position);
            final KeyActivity previousKey = position > 0 ? mKeys.get(position - 1) : null;
            // The date pattern is chosen per bind from the user's day-month-year preference and
            // shared by the header and the detail text.
            String dateFormat = Formatter.useDMYForDateFormat(getActivity()) ? "d MMM yyyy" : "MMM d, yyyy";

            // The header hides only when the row above has the same pickup day-of-year and year,
            // and both dates are non-null. Rows picked up on day 40, day 40 and day 41 show
            // headers on rows 0 and 2 only. Matching days that are not next to each other each get
            // a header.
            holder.getHeaderView().setVisibility(
                    currentKey != null && currentKey.getPickUpDate() != null
                        && previousKey != null && previousKey.getPickUpDate() != null
                        && previousKey.getPickUpDate().get(Calendar.DAY_OF_YEAR) == currentKey.getPickUpDate().get(Calendar.DAY_OF_YEAR)
                        && previousKey.getPickUpDate().get(Calendar.YEAR) == currentKey.getPickUpDate().get(Calendar.YEAR)
                            ? View.GONE : View.VISIBLE
            );
            holder.getHeaderView().setText(currentKey != null ? Formatter.fromCalendarToString(currentKey.getPickUpDate(), dateFormat): "");

            // Detail text is the pickup date, then " - " and a line break only when a pickup date
            // exists, then the return date. With both dates it reads pickup, dash, newline,
            // return; with no return date it ends after the dash; with no pickup date it is only
            // the return date.
            final StringBuilder sbDate = new StringBuilder((currentKey == null || currentKey.getPickUpDate() == null
                    ? ""
                    : Formatter.fromCalendarToString(currentKey.getPickUpDate(), dateFormat)
                ));

            if (sbDate.length() > 0)
            {
                sbDate.append(" - ")
                        .append(System.lineSeparator());
            }

            sbDate.append(currentKey == null || currentKey.getReturnDate() == null
                    ? ""
                    : Formatter.fromCalendarToString(currentKey.getReturnDate(), dateFormat)
                );

            holder.getTitleView().setText(currentKey != null ? currentKey.getKeyDescription() : "");
            holder.getDetailView().setText(sbDate.toString());

            // QA builds add the row position to the content descriptions set in the view holder,
            // so UI tests can find each cell by index.
            if (Common.IS_QA)
            {
                holder.getTitleView().setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_title), position));
                holder.getDetailView().setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_detail), position));
            }

            // currentKey is captured at bind time, so a click opens the record the row showed when
            // it was last bound.
            holder.getItemView().setOnClickListener(view ->
            {
                ConciergeKeyFragment conciergeKeyFragment = ConciergeKeyFragment.newInstance(currentKey);

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // replace swaps out the whole content container, and addToBackStack lets Back
                // return to this list with mKeys intact.
                fragmentTransaction.replace(R.id.container_activity_blank_content, conciergeKeyFragment, "concierge_key");
                fragmentTransaction.addToBackStack("concierge_key");
                fragmentTransaction.commit();
            });
        }

        /**
         * Caches the lookups so binding does not call findViewById on every scroll.
         */
        class ConciergeKeyViewHolder extends RecyclerView.ViewHolder
        {
            private View mItemView;
            private TextView mHeader;
            private TextView mTitle;
            private TextView mDetail;

            @NonNull
            View getItemView()
            {
                return mItemView;
            }

            @NonNull
            TextView getHeaderView()
            {
                return mHeader;
            }

            @NonNull
            TextView getTitleView()
            {
                return mTitle;
            }

            @NonNull
            TextView getDetailView()
            {
                return mDetail;
            }

            ConciergeKeyViewHolder(View view)
            {
                super(view);

                // Kept so the adapter can attach the click listener to the whole row.
                mItemView = view;

                // Set views.
                mHeader = view.findViewById(R.id.lbl_list_item_simple_header);
                mTitle = view.findViewById(R.id.lbl_list_item_simple_title);
                mDetail = view.findViewById(R.id.lbl_list_item_simple_detail);

                // Generic descriptions for QA builds; onBindViewHolder replaces them with
                // position-specific ones.
                if (Common.IS_QA)
                {
                    mTitle.setContentDescription(getString(R.string.acc_id_general_list_cell_title));
                    mDetail.setContentDescription(getString(R.string.acc_id_general_list_cell_detail));
                }
            }
        }
    }
    //endregion

    //region Async Task
    private class KeyListGetTask extends AsyncTask<Void, Void, Void>
    {
        //region Members
        private final ConciergeKeyListGetWs mWebService = new ConciergeKeyListGetWs();
        //endregion

        @Override
        protected void onPreExecute()
        {
            // The progress bar replaces the list only on a regular load; during pull-to-refresh
            // the swipe spinner shows progress and the old rows stay visible. The null check skips
            // all of this when the view is gone.
            if (getView() != null && !((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_keys)).isRefreshing())
            {
                getView().findViewById(R.id.list_fragment_concierge_keys).setVisibility(View.GONE);
                getView().findViewById(R.id.lbl_fragment_concierge_keys_no_key).setVisibility(View.GONE);

                // Only want progress dialog during regular loading, not pull refresh.
                getView().findViewById(R.id.progressbar_fragment_concierge_keys).setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // Results and error state stay inside mWebService, and the main-thread callbacks
                // read them later.
                mWebService.getKeyList(getActivity());
            }
            catch (RentCafeResidentException ex)
            {
                // Each failure records its cause in the web service and then cancels, so
                // onCancelled runs instead of onPostExecute and picks its message from that state;
                // a generic exception records nothing, so onCancelled shows the general error.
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

            // The task returns nothing; all output goes through mWebService.
            return null;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected void onPostExecute(Void aVoid)
        {
            try
            {
                // The view may be gone if the user left before the response arrived.
                if (getView() == null)
                    return;

                ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_keys)).setRefreshing(false);
                getView().findViewById(R.id.progressbar_fragment_concierge_keys).setVisibility(View.GONE);
                getView().findViewById(R.id.lbl_fragment_concierge_keys_error).setVisibility(View.GONE);

                // Cleared on every completion, including the timeout and error branches, so after
                // the notify below the adapter shows only this response's keys.
                mKeys.clear();
                mCustomNarrative = mWebService.getCustomNarrative();

                // A timeout logs the user out rather than showing an error.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                {
                    Common.timeoutLogout(getActivity());
                }
                else if (mWebService.getErrorMessage().length() > 0)
                {
                    // An error message returned by a call that did not throw is shown like any
                    // other failure.
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }
                else
                {
                    mKeys.addAll(mWebService.getKeys());

                    // An empty result shows the no-key label in place of the list.
                    if (mKeys.size() == 0)
                    {
                        getView().findViewById(R.id.list_fragment_concierge_keys).setVisibility(View.GONE);
                        getView().findViewById(R.id.lbl_fragment_concierge_keys_error).setVisibility(View.GONE);
                        getView().findViewById(R.id.lbl_fragment_concierge_keys_no_key).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // The error label was already hidden above, so only the list and the
                        // no-key label need setting.
                        getView().findViewById(R.id.list_fragment_concierge_keys).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.lbl_fragment_concierge_keys_no_key).setVisibility(View.GONE);
                    }
                }

                if (mConciergeKeyListAdapter != null)
                {
                    // A full rebind is needed because each row's header depends on the row before
                    // it.
                    mConciergeKeyListAdapter.notifyDataSetChanged();
                }

                // Redraw menu
                if (getActivity() != null && !getActivity().isFinishing())
                {
                    // Lets onPrepareOptionsMenu re-check the narrative that was just loaded.
                    getActivity().invalidateOptionsMenu();
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
                // Any exception while updating the views turns into the general error message.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                // getActivity and getString need the fragment to still be attached, so a detached
                // fragment skips error reporting.
                if (!isAdded())
                    return;

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                {
                    // The dialog's retry action builds a new task, because an AsyncTask instance
                    // can run only once.
                    Common.getInvalidCertificateAlertDialog(getActivity(), () ->
                    {
                        mListGetTask = new KeyListGetTask();
                        mListGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                }
                else if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0)
                {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }
                else
                {
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }

        //region Methods
        @SuppressWarnings("ConstantConditions")
        private void onAsyncTaskFailed(String msg)
        {
            try
            {
                if (getView() != null)
                {
                    ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_keys)).setRefreshing(false);
                    getView().findViewById(R.id.progressbar_fragment_concierge_keys).setVisibility(View.GONE);

                    // If the list is hidden, as on a first load or an empty result, the error goes
                    // in the inline label. If it is visible, as on a failed refresh with rows
                    // showing, a Snackbar keeps the existing rows on screen.
                    if (getView().findViewById(R.id.list_fragment_concierge_keys).getVisibility() == View.GONE)
                    {
                        TextView lblError = getView().findViewById(R.id.lbl_fragment_concierge_keys_error);
                        lblError.setVisibility((View.VISIBLE));
                        lblError.setText(msg);
                    }
                    else
                    {
                        Snackbar.make(getView(), msg, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }
        //endregion
    }
    //endregion
}
