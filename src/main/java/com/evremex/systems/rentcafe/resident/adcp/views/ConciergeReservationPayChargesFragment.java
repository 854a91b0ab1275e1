/*
 * Shows a reservation's charges and deposits in one list, loaded from a web service on a
 * background task, and works out the reservation's cost and deposit totals. The reservation comes
 * in through the fragment arguments and is the state shared by the adapter, the task and the
 * lifecycle methods. onActivityCreated starts a load only when the reservation has no charges or
 * deposits; pull-to-refresh always reloads. The task swaps the progress bar, list, no-charge label
 * and error label, and replaces the reservation's lists. The cancel-payment menu item pops the
 * back stack to the "concierge_reservation" entry.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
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
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.Reservation;
import com.evremex.systems.rentcafe.resident.adcp.classes.ReservationCharge;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ConciergeReservationChargeListGetWs;

public class ConciergeReservationPayChargesFragment extends Fragment {

    /**
     * Key for the reservation in both the fragment arguments and the saved instance state.
     */
    private static final String BUNDLE_KEY_RESERVATION = "bundle_key_reservation";

    public static final String FRAGMENT_NAME = "concierge_reservation_charges";

    /**
     * Never null after onCreate, which falls back to an empty Reservation when the arguments hold
     * none.
     */
    private Reservation mReservation;

    /**
     * The latest load task; refreshCharges cancels it before starting another, and onStop cancels
     * it.
     */
    private ReservationChargesListGetTask mChargesGetTask;

    private ConciergeReservationChargesListAdapter mConciergeReservationChargesListAdapter;

    /**
     * Puts charges and deposits into one flat list: charges take positions 0 to c-1 and deposits
     * take c to c+d-1, where c and d are the two list sizes.
     */
    private class ConciergeReservationChargesListAdapter extends RecyclerView.Adapter<ConciergeReservationChargesListAdapter.ConciergeReservationViewHolder> {

        ConciergeReservationChargesListAdapter() {
        }

        @Override
        public int getItemCount() {
            // Sums both lists, so the reservation's charge and deposit lists must be set before
            // the RecyclerView asks for a count. With 2 charges and 3 deposits the list has 5
            // rows.
            int recordCount = 0;
            recordCount += mReservation.getReservationCharges().size();
            recordCount += mReservation.getReservationDeposits().size();
            return recordCount;
        }

        @NonNull
        @Override
        public ConciergeReservationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View itemView = layoutInflater.inflate(R.layout.list_item_simple, parent, false);
            return new ConciergeReservationViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull final ConciergeReservationViewHolder holder, final int position) {

            // With no resident profile the currency code falls back to an empty string, which is
            // still passed to the formatter.
            ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
            String currencyCode = (residentProfile != null) ? residentProfile.getCurrencyCode() : "";

            // Charges come first, followed by deposits
            if ((position >= 0) && (position < mReservation.getReservationCharges().size())) {

                // This branch handles positions below the charge count.
                ReservationCharge charge = mReservation.getReservationCharges().get(position);

                holder.getTitleView().setText(charge.getChargeDescription());
                holder.getDetailView().setText(Formatter.getCurrencyFormatter(currencyCode).format(charge.getAmount()));

            } else if ((position >= 0) && (position < (mReservation.getReservationCharges().size() + mReservation.getReservationDeposits().size()))) {

                // Deposit index is the position minus the charge count. With 2 charges, position 3
                // shows deposit index 1.
                ReservationCharge charge = mReservation.getReservationDeposits().get(position - mReservation.getReservationCharges().size());

                holder.getTitleView().setText(charge.getChargeDescription());
                holder.getDetailView().setText(Formatter.getCurrencyFormatter(currencyCode).format(charge.getAmount()));

            }

            // QA builds tag each row's title and detail with its position, so tests can find the
            // cells.
            if (Common.IS_QA) {

                holder.getTitleView().setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_title), position));
                holder.getDetailView().setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_detail), position));

            }

        }

        /**
         * Holds the title, detail and header views of one list_item_simple row. Binding fills only
         * the title and detail.
         */
        class ConciergeReservationViewHolder extends RecyclerView.ViewHolder {

            private final View mItemView;
            private final TextView mHeaderView;
            private final TextView mTitleView;
            private final TextView mDetailView;

            View getItemView() {
                return mItemView;
            }

            TextView getHeaderView() {
                return mHeaderView;
            }

            TextView getTitleView() {
                return mTitleView;
            }

            TextView getDetailView() {
                return mDetailView;
            }

            ConciergeReservationViewHolder(View itemView) {

                super(itemView);

                mItemView = itemView;

                mHeaderView = itemView.findViewById(R.id.lbl_list_item_simple_header);
                mTitleView = itemView.findViewById(R.id.lbl_list_item_simple_title);
                mDetailView = itemView.findViewById(R.id.lbl_list_item_simple_detail);

            }

        }

    }

    private class ReservationChargesListGetTask extends AsyncTask<Void, Void, Void> {

        /**
         * One web service object per task. It carries the request reservation, the results and any
         * error code or message from doInBackground to onPostExecute or onCancelled.
         */
        private final ConciergeReservationChargeListGetWs mWebService = new ConciergeReservationChargeListGetWs();

        @Override
        protected void onPreExecute() {

            // During a pull-to-refresh the list stays on screen. Otherwise the list and both
            // labels are hidden and the progress bar is shown.
            if (getView() != null) {

                SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.refresh_fragment_concierge_reservation_pay_charges);
                if (!swipeRefreshLayout.isRefreshing()) {

                    getView().findViewById(R.id.list_fragment_concierge_reservation_pay_charges).setVisibility(View.GONE);
                    getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_charges_no_charge).setVisibility(View.GONE);
                    getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_charges_error).setVisibility(View.GONE);

                    getView().findViewById(R.id.section_fragment_concierge_reservation_pay_charges_progress_bar).setVisibility(View.VISIBLE);

                }

            }

        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                mWebService.setReservation(mReservation);
                // Runs on a worker thread and fills the web service object with the charge and
                // deposit lists, or with an error.
                mWebService.getReservationChargesList(getActivity());

            } catch (RentCafeResidentException e) {

                // Each catch calls cancel(true), so onCancelled runs instead of onPostExecute. A
                // resident exception keeps its message, a certificate exception sets
                // CERTIFICATE_ERROR, and any other exception is only logged.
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
        protected void onPostExecute(Void result) {

            try {

                // The view can be gone if the fragment was torn down while the request ran; then
                // no result is applied.
                if (getView() == null) {
                    return;
                }

                ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_reservation_pay_charges)).setRefreshing(false);

                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_charges_progress_bar).setVisibility(View.GONE);
                getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_charges_error).setVisibility(View.GONE);

                // Both lists are cleared first. They get new values only on the success branch,
                // and a timeout or error leaves them cleared.
                mReservation.setReservationCharges(null);
                mReservation.setReservationDeposits(null);

                // A timeout logs the user out instead of showing a message.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {

                    Common.timeoutLogout(getActivity());

                } else if (mWebService.getErrorMessage().length() == 0) {

                    // The reservation takes the fetched lists before the adapter is notified, so
                    // the adapter reads the new data.
                    mReservation.setReservationCharges(mWebService.getReservationCharges());
                    mReservation.setReservationDeposits(mWebService.getReservationDeposits());

                    if (mConciergeReservationChargesListAdapter != null) {
                        mConciergeReservationChargesListAdapter.notifyDataSetChanged();
                    }

                    // Only dated charges count towards the totals
                    double cost = 0;
                    // Items without a charge date are skipped. For example, charges of 50 (dated)
                    // and 20 (undated) give a cost of 50.
                    for (ReservationCharge charge : mReservation.getReservationCharges()) {
                        if (charge.getChargeDate() != null) {
                            cost += charge.getAmount();
                        }
                    }

                    double deposit = 0;
                    for (ReservationCharge charge : mReservation.getReservationDeposits()) {
                        if (charge.getChargeDate() != null) {
                            deposit += charge.getAmount();
                        }
                    }

                    mReservation.setCost(cost);
                    mReservation.setDeposit(deposit);

                    // A successful call with both lists empty shows the no-charge label instead of
                    // an empty list.
                    if ((mReservation.getReservationCharges().size() == 0) && (mReservation.getReservationDeposits().size() == 0)) {

                        getView().findViewById(R.id.list_fragment_concierge_reservation_pay_charges).setVisibility(View.GONE);
                        getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_charges_no_charge).setVisibility(View.VISIBLE);

                    } else {

                        getView().findViewById(R.id.list_fragment_concierge_reservation_pay_charges).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_charges_no_charge).setVisibility(View.GONE);

                    }

                } else if (mWebService.getErrorMessage().compareToIgnoreCase("No charges exist for given input values.") == 0) {

                    getView().findViewById(R.id.list_fragment_concierge_reservation_pay_charges).setVisibility(View.GONE);
                    getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_charges_no_charge).setVisibility(View.VISIBLE);

                } else {

                    onAsyncTaskFailed(mWebService.getErrorMessage());

                }

            } catch (Exception e) {

                // Any exception while applying the result falls back to the general error message.
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));

            }

        }

        /**
         * AsyncTask calls this in place of onPostExecute after any cancel(true). That covers the
         * calls in doInBackground and the calls from onStop and refreshCharges.
         */
        @Override
        protected void onCancelled() {

            try {

                // Skipped when the fragment is no longer attached, since getActivity and getString
                // need a host.
                if (isAdded()) {

                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {

                        // On a certificate error the dialog's callback starts a fresh task and
                        // stores it in mChargesGetTask, so onStop and refreshCharges can still
                        // cancel it.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {

                            mChargesGetTask = new ReservationChargesListGetTask();
                            mChargesGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        }).show();

                    } else {

                        onAsyncTaskFailed(getString(R.string.err_msg_general));

                    }

                }

            } catch (Exception e) {
                Common.logException(e);
            }

        }

        /**
         * Ends any refresh or progress state and hides the no-charge label.
         */
        private void onAsyncTaskFailed(String errorMessage) {

            try {

                if (getView() != null) {

                    ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_reservation_pay_charges)).setRefreshing(false);

                    getView().findViewById(R.id.section_fragment_concierge_reservation_pay_charges_progress_bar).setVisibility(View.GONE);
                    getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_charges_no_charge).setVisibility(View.GONE);

                    // The error label appears only when the list is hidden. A failed
                    // pull-to-refresh therefore keeps the earlier rows on screen and shows no
                    // message.
                    if (getView().findViewById(R.id.list_fragment_concierge_reservation_pay_charges).getVisibility() == View.GONE) {

                        TextView label = getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_charges_error);
                        label.setVisibility(View.VISIBLE);
                        label.setText(errorMessage);

                    }

                }

            } catch (Exception e) {
                Common.logException(e);
            }

        }

    }

    public ConciergeReservationPayChargesFragment() {

    }

    /**
     * Puts the reservation into the arguments, so the system can rebuild the fragment with it
     * after recreation.
     */
    public static ConciergeReservationPayChargesFragment newInstance(Reservation reservation) {

        ConciergeReservationPayChargesFragment instance = new ConciergeReservationPayChargesFragment();

        Bundle bundle = new Bundle();

        // Reservation must be Serializable for this bundle entry.
        bundle.putSerializable(BUNDLE_KEY_RESERVATION, reservation);

        instance.setArguments(bundle);

        return instance;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Slide transitionStart = new Slide();
            // The slide edge is resolved from START or END against the layout direction, so it
            // follows right-to-left layouts.
            transitionStart.setSlideEdge(GravityCompat.getAbsoluteGravity(Gravity.START, getResources().getConfiguration().getLayoutDirection()));
            transitionStart.setDuration(300);
            setExitTransition(transitionStart);

            Slide transitionEnd = new Slide();
            transitionEnd.setSlideEdge(GravityCompat.getAbsoluteGravity(Gravity.END, getResources().getConfiguration().getLayoutDirection()));
            transitionEnd.setDuration(300);
            setExitTransition(transitionEnd);

        }

        if (getArguments() != null) {
            // Only the arguments are read here; the saved instance state is not consulted.
            mReservation = (Reservation) getArguments().getSerializable(BUNDLE_KEY_RESERVATION);
        }

        if (mReservation == null) {
            mReservation = new Reservation();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The swipe listener reloads the charges through refreshCharges, which cancels any task
        // still running.
        View view = inflater.inflate(R.layout.fragment_concierge_reservation_pay_charges, container, false);

        ((SwipeRefreshLayout) view.findViewById(R.id.refresh_fragment_concierge_reservation_pay_charges)).setOnRefreshListener(() -> refreshCharges());

        // Created before the first load can finish, so onPostExecute's null check normally finds
        // it.
        mConciergeReservationChargesListAdapter = new ConciergeReservationChargesListAdapter();

        RecyclerView list = view.findViewById(R.id.list_fragment_concierge_reservation_pay_charges);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(linearLayoutManager);
        list.setVerticalScrollBarEnabled(true);
        list.setAdapter(mConciergeReservationChargesListAdapter);

        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());

        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());

        // A reservation with no charges or deposits triggers a fetch. Otherwise the lists it
        // already holds are shown without a network call.
        if ((mReservation.getReservationCharges().size() == 0) && (mReservation.getReservationDeposits().size() == 0)) {

            refreshCharges();

        } else {

            if (mConciergeReservationChargesListAdapter != null) {
                mConciergeReservationChargesListAdapter.notifyDataSetChanged();
            }

        }

    }

    @Override
    public void onResume() {

        super.onResume();

        // Runs on every resume, before the title and bar colours are set.
        Common.checkUserInactivity(getActivity());

        Common.setCustomTitle(getActivity(), getString(R.string.concierge_reservation));

        // The cast needs the host activity to be an AppCompatActivity.
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {

            // Action bar and, on Lollipop and later, the status bar both take the
            // background_dark_content colour from ColorManager.
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));

            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);

            // The action bar title is set to an empty string; the screen title comes from
            // Common.setCustomTitle above.
            actionBar.setTitle("");

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));

        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the current reservation, including any fetched lists and totals, under the same
        // key used for the arguments.
        outState.putSerializable(BUNDLE_KEY_RESERVATION, mReservation);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {

        try {

            if (mChargesGetTask != null) {
                // cancel(true) may interrupt the worker thread; the task's onCancelled then runs,
                // and it skips its UI work once the fragment is detached.
                mChargesGetTask.cancel(true);
            }

        } catch (Exception e) {
            Common.logException(e);
        }

        super.onStop();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_concierge_reservation_pay, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // The cancel-payment item is made visible each time the menu is prepared.
        for (int i = 0; i < menu.size(); i++) {

            if (menu.getItem(i).getItemId() == R.id.action_cancel_payment) {
                menu.getItem(i).setVisible(true);
            }

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        int idMenuItem = item.getItemId();

        if (idMenuItem == R.id.action_cancel_payment) {

            if (getFragmentManager() != null) {
                // With flags 0, popBackStack removes entries above the one named
                // "concierge_reservation" and keeps that entry on the stack.
                getFragmentManager().popBackStack("concierge_reservation", 0);
            }

            handled = true;

        }

        // Items other than cancel-payment go to the base Fragment handling.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;

    }

    /**
     * Keeps at most one load task tracked: the previous task is cancelled before a new one is
     * stored.
     */
    private void refreshCharges() {

        if (mChargesGetTask != null) {
            mChargesGetTask.cancel(true);
        }

        mChargesGetTask = new ReservationChargesListGetTask();
        // Runs on the shared thread pool instead of the default serial executor, so other queued
        // AsyncTasks do not delay this load.
        mChargesGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

}
