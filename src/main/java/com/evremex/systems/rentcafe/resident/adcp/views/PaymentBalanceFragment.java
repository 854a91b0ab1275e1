/*
 * Shows the resident's account balance and a scrolling list of unpaid charges, with an extra
 * unapplied-credit row at the end when a prepayment amount exists. Each resume and each
 * pull-to-refresh starts a background task that calls the account balance web service. On success
 * the task refills the in-memory charges list, writes the fetched balance and prepayment values
 * back into the resident profile, updates the balance label and notifies the adapter. Exceptions
 * cancel the task, and its cancel callback shows a certificate retry dialog or a snackbar. A date
 * label above the list follows the first visible charge while scrolling.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.classes.UnpaidCharge;
import com.evremex.systems.rentcafe.resident.adcp.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentAccountBalanceGetWs;

import java.util.ArrayList;
import java.util.Calendar;

public class PaymentBalanceFragment extends Fragment {

    private TextView mDateView;
    private SwipeRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    /**
     * At most one task is kept here; refreshBalance and onStop cancel it before it is replaced or
     * the fragment stops.
     */
    private AccountBalanceGetTask mGetBalanceTask;

    /**
     * Written only by the task's onPostExecute on the main thread; the adapter and updateDateView
     * index into it, so it must be refilled before the adapter is notified.
     */
    private ArrayList<UnpaidCharge> mUnpaidCharges = new ArrayList<>();
    /**
     * Read by the adapter for currency code and prepayment amount, and updated in place by the
     * task after a successful fetch.
     */
    private ResidentProfile mResidentProfile;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_recent_activity, container, false);

        mDateView = view.findViewById(R.id.lbl_fragment_payment_recent_activity_date);
        // Left blank until a scroll callback finds a visible charge to take the date from.
        mDateView.setText("");

        mRefreshLayout = view.findViewById(R.id.refresh_fragment_payment_recent_activity_container);
        // Pull-to-refresh uses the same path as onResume, so it also cancels any running fetch.
        mRefreshLayout.setOnRefreshListener(this::refreshBalance);

        mRecyclerView = view.findViewById(R.id.recycler_fragment_payment_recent_activity_content);
        mRecyclerView.setAdapter(new ViewAdapter());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // Both callbacks refresh the date label, so it tracks the first visible row during a
        // scroll and after it settles.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                updateDateView();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateDateView();
            }
        });

        BottomMenuBar menuBar = view.findViewById(R.id.bmb_fragment_payment_recent_activity_menu);
        menuBar.getActionButton().setVisibility(View.GONE);

        TextView headerTextView = view.findViewById(R.id.lbl_fragment_payment_recent_activity_header);
        headerTextView.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

        // The balance label starts from the cached profile value and is overwritten with the
        // fetched total once the task succeeds.
        mResidentProfile = Common.getResidentProfile(getActivity());
        TextView currentBalanceTextView = view.findViewById(R.id.lbl_fragment_payment_recent_activity_balance);
        currentBalanceTextView.setText(getString(R.string.payment_recent_message,
                Formatter.getCurrencyFormatter(mResidentProfile.getCurrencyCode()).format(mResidentProfile.getAccountBalance())));

        // Content descriptions for the header and balance labels are set only when Common.IS_QA is
        // true.
        if(Common.IS_QA){
            headerTextView.setContentDescription(getString(R.string.acc_id_general_header_title));
            currentBalanceTextView.setContentDescription(getString(R.string.acc_id_general_header_detail));
        }

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());
        Common.setCustomTitle(getActivity(), getString(R.string.menu_payments_account_balance).toUpperCase());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Running the fetch on every resume means returning to this screen always refetches the
        // balance.
        refreshBalance();
    }

    @Override
    public void onStop() {
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute; any exception from
        // the cancel is logged so super.onStop still runs.
        try{

            if(mGetBalanceTask != null){
                mGetBalanceTask.cancel(true);
            }

        }
        catch (Exception e){
            Common.logException(e);
        }

        super.onStop();
    }

    private void refreshBalance(){
        // Cancelling the older task stops its onPostExecute from running, so a slower stale
        // response cannot overwrite the newer one's data.
        if(mGetBalanceTask != null){
            mGetBalanceTask.cancel(true);
        }
        mGetBalanceTask = new AccountBalanceGetTask();
        // The thread pool executor runs the fetch in parallel instead of queuing it behind other
        // AsyncTasks on the default serial executor.
        mGetBalanceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateDateView(){
        if(mUnpaidCharges.size() > 0){
            LinearLayoutManager layoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();
            int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            // findFirstVisibleItemPosition returns -1 when nothing is laid out, and the position
            // can point at the credit row, which has no charge; for example with 3 charges plus a
            // credit, position 3 returns here and leaves the label unchanged.
            if(firstVisiblePosition < 0 || firstVisiblePosition >= mUnpaidCharges.size()){
                return;
            }

            UnpaidCharge unpaidCharge = mUnpaidCharges.get(firstVisiblePosition);

            // The pattern puts the day first when the user's date format is day-month-year,
            // otherwise month first.
            String format = Formatter.useDMYForDateFormat(getActivity()) ? "d MMM yyyy" : "MMM d, yyyy";
            mDateView.setText(Formatter.fromCalendarToString(unpaidCharge.getDate(), format));
        }else{
            mDateView.setVisibility(View.GONE);
        }
    }

    /**
     * Gets data of account balance and the unpaid charges from the API and
     * display it in the view if not cancelled.
     */
    private class AccountBalanceGetTask extends AsyncTask<Void, Void, Void> {

        /**
         * A new service object per task holds both the results and the error code or message that
         * the callbacks read after doInBackground.
         */
        private final PaymentAccountBalanceGetWs mWebService = new PaymentAccountBalanceGetWs();

        @Override
        protected void onPreExecute(){
            // A pull-to-refresh already shows its own spinner, so the progress dialog is shown
            // only for other refreshes.
            if(!mRefreshLayout.isRefreshing()){
                Common.showProgressDialog(getActivity());
            }
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try{
                // Each catch below cancels the task so onCancelled, not onPostExecute, handles the
                // failure: a resident exception supplies a message for the user, a certificate
                // exception sets the code that triggers the retry dialog, and anything else is
                // logged and ends with the general error message.
                mWebService.getAccountBalance(getActivity(), true);
            }
            catch(RentCafeResidentException exception){
                mWebService.setErrorMessage(exception.getMessage());
                cancel(true);
            }
            catch(RentCafeCertificateException exception){
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch(Exception e){
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            try{
                // Returns early if the fragment is detached, the activity is finishing or is not a
                // BlankActivity, or the view is gone; in that case the dialog and refresh spinner
                // are left as they are.
                if (getActivity() == null || getActivity().isFinishing() || !(getActivity() instanceof BlankActivity) || getView() == null) {
                    return;
                }

                mRefreshLayout.setRefreshing(false);
                Common.hideProgressDialog(getActivity());

                // Update in-memory unpaid amount and charges list.
                mUnpaidCharges.clear();

                // A timeout logs the user out instead of showing a message, and it is checked
                // before the error message.
                if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                }else if(mWebService.getErrorMessage().length() > 0){

                    // Show error message from API
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }else{
                    // The profile is updated before the adapter is notified because the row count
                    // and credit row read the prepayment amount from the profile.
                    mUnpaidCharges.addAll(mWebService.getUnpaidCharges());
                    mResidentProfile.setPrepaymentAmount(mWebService.getPrepaymentAmount());
                    mResidentProfile.setMaxPaymentAmount(mWebService.getMaxPrepaymentAmount());
                    mResidentProfile.setAccountBalance(mWebService.getUnpaidAmountTotal());
                    mResidentProfile.setPrePayCustomNarrative(mWebService.getCustomNarrative());

                    TextView currentBalanceTextView = getView().findViewById(R.id.lbl_fragment_payment_recent_activity_balance);
                    currentBalanceTextView.setText(getString(R.string.payment_recent_message,
                            Formatter.getCurrencyFormatter(mResidentProfile.getCurrencyCode()).format(mResidentProfile.getAccountBalance())));
                }

                // Notify adapter that data set has changed
                if(mRecyclerView.getAdapter() != null){
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }

            }catch (Exception e) {
                Common.logException(e);

                if(isAdded()){
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {

                // The callback can arrive after the fragment is detached, so no dialog or snackbar
                // is shown then.
                if (isAdded()) {
                    if(mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {

                        // Prompt user to retry due to invalid certificate error
                        Common.getInvalidCertificateAlertDialog(getActivity(), () ->{

                            // The retry replaces the field with a new task without cancelling,
                            // because the current task has already been cancelled.
                            mGetBalanceTask = new AccountBalanceGetTask();
                            mGetBalanceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        }).show();
                    }else if(mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0){

                        // Show error message from API
                        onAsyncTaskFailed(mWebService.getErrorMessage());
                    }else{
                        onAsyncTaskFailed(getString(R.string.err_msg_general));
                    }
                }
            }
            catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * Hides the progress dialog when the async task is done and
         * displaying an error message in a snack bar.
         *
         * @param errorMessage The custom error message to be displayed.
         */
        private void onAsyncTaskFailed(final String errorMessage) {
            try{
                // Without a view there is no snackbar anchor, so nothing is shown or hidden.
                if(getView() != null){
                    Common.hideProgressDialog(getActivity());
                    mRefreshLayout.setRefreshing(false);
                    Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
                }
            }
            catch (Exception e){
                Common.logException(e);
            }
        }
    }

    public class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.ItemHolder> {

        @Override
        public ItemHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            View view = LayoutInflater
                            .from(getContext())
                            .inflate(R.layout.list_item_payment_recent_activity, parent, false);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(final ItemHolder holder, final int position) {

            String format = Formatter.useDMYForDateFormat(getActivity()) ? "d MMM yyyy" : "MMM d, yyyy";

            // Only the credit row can reach here, because getItemCount adds at most one row past
            // the charges; it shows today's date and the prepayment amount.
            if(position >= mUnpaidCharges.size()){

                // Current position is pointing at the unapplied credit if it exists
                // which is always located at the end of the Unpaid Charges list.
                holder.getDateTextView().setText(Formatter.fromCalendarToString(Calendar.getInstance(), format));
                holder.getHeaderTextView().setText(getString(R.string.payment_unapplied_credit));
                holder.getStatusTextView().setText("");
                holder.getAmountTextView().setText(Formatter.getCurrencyFormatter(mResidentProfile.getCurrencyCode())
                        .format(mResidentProfile.getPrepaymentAmount()));
            }else{
                UnpaidCharge unpaidCharge = mUnpaidCharges.get(position);

                // Notes can be long, so take the first 30 characters and append an ellipsis.
                String notes = unpaidCharge.getNotes();
                // Example: a 45-character note becomes its first 30 characters plus "..." for 33
                // in all; a null note is set on the view as is.
                if(notes != null && unpaidCharge.getNotes().length() > 30){
                    notes = notes.substring(0,30) + "...";
                }

                holder.getDateTextView().setText(Formatter.fromCalendarToString(unpaidCharge.getDate(), format));
                holder.getHeaderTextView().setText(notes);
                holder.getStatusTextView().setText("");
                holder.getAmountTextView()
                        .setText(Formatter.getCurrencyFormatter(mResidentProfile.getCurrencyCode()).format(unpaidCharge.getUnpaidAmount()));
                // The date starts hidden on every bind because recycled holders keep the last
                // visibility; position 0 stays hidden, and its date appears in the label above the
                // list.
                holder.getDateTextView().setVisibility(View.GONE);

                if(position > 0){

                    // compare date of the current item's view compare to date of previous item's view
                    // if they are different, show the date based on the current position item.
                    UnpaidCharge previousUnpaidCharge = mUnpaidCharges.get(position - 1);
                    String previousDate = Formatter.fromCalendarToString(previousUnpaidCharge.getDate(), format);

                    // Example: two charges on the same day format to the same text, so the second
                    // row's date stays hidden; a row on a new day shows it.
                    if(!holder.getDateTextView().getText().toString().equals(previousDate)){
                        holder.getDateTextView().setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public int getItemViewType(final int position) {
            // All rows, the credit row included, share one layout and one holder type.
            return 0;
        }

        @Override
        public int getItemCount() {
            ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

            // if there is an unapplied credit, we'll add it as the last item in the recycler view.
            return mUnpaidCharges.size() + (residentProfile != null && residentProfile.getPrepaymentAmount() != 0 ? 1 : 0);
        }

        /**
         * Looks up the four label views once per inflated row so each bind reuses them instead of
         * searching the layout again.
         */
        class ItemHolder extends RecyclerView.ViewHolder {

            private TextView mHeaderTextView;
            private TextView mAmountTextView;
            private TextView mStatusTextView;
            private TextView mDateTextView;

            TextView getHeaderTextView() {
                return mHeaderTextView;
            }

            TextView getStatusTextView() {
                return mStatusTextView;
            }

            TextView getAmountTextView() {
                return mAmountTextView;
            }

            TextView getDateTextView() {
                return mDateTextView;
            }

            ItemHolder(View itemView) {

                super(itemView);

                mHeaderTextView = (TextView)itemView.findViewById(R.id.lbl_list_item_recent_activity_header);
                mAmountTextView = (TextView)itemView.findViewById(R.id.lbl_list_item_recent_activity_amount);
                mStatusTextView = (TextView)itemView.findViewById(R.id.lbl_list_item_recent_activity_status);
                mDateTextView = (TextView)itemView.findViewById(R.id.lbl_list_item_recent_activity_date);
            }
        }
    }
}
