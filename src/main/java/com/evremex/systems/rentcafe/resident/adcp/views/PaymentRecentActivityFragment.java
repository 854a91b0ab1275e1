/*
 * Shows a resident's recent payment activity: ledger entries and pending payments in one scrolling
 * list, under a header with the account balance and a date label that follows the first visible
 * row. On each resume or pull-to-refresh, updateRecentActivity picks one of two paths from the
 * resident profile. One path is a single combined request (RecentPendingActivityTask) that fills
 * the list with ledger entries as returned. The other is two parallel requests (RecentActivityTask
 * and PendingActivityTask) whose results are each appended to mAllPayments and re-sorted newest
 * first. The two parallel tasks share done flags and two narrative strings, so the progress
 * indicator and the bottom bar text stay correct whichever task finishes first.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.PendingPayment;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentLedger;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentPendingActivityWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentRecentActivityGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentRecentPendingActivityGetWs;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class PaymentRecentActivityFragment extends Fragment {
    private PendingActivityTask mPendingActivityTask;
    private RecentActivityTask mRecentActivityTask;
    private RecentPendingActivityTask mRecentPendingActivityTask;
    /**
     * Ledger entries from the latest load. In the combined path this list is cleared and refilled
     * in onPostExecute before being copied into mAllPayments.
     */
    private final ArrayList<ResidentLedger> mResidentLedgers = new ArrayList<>();
    /**
     * Mixed list of ResidentLedger and PendingPayment objects that backs ViewAdapter and
     * setDateView. Any other type is bound as a row with no date, empty text and a zero total.
     */
    private final ArrayList<Serializable> mAllPayments = new ArrayList<>();
    private SwipeRefreshLayout mRefreshLayout;
    private TextView mDateView;
    private RecyclerView mRecyclerView;
    private BottomMenuBar mBottomMenuBar;
    /**
     * Narrative parts from the two parallel tasks. They are kept here so that whichever task
     * finishes second can show both parts together in the bottom bar.
     */
    private String mOldNarrativeOne = "";
    private String mOldNarrativeTwo = "";
    /**
     * Each parallel task sets its flag to false in onPreExecute and to true when it ends, either
     * normally or by a non-certificate cancel. The spinner and dialog are hidden only once both
     * flags are true.
     */
    private boolean mIsActivityTaskDone = false, mIsPendingTaskDone = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_payment_recent_activity, container, false);

        mRefreshLayout = view.findViewById(R.id.refresh_fragment_payment_recent_activity_container);
        mDateView = view.findViewById(R.id.lbl_fragment_payment_recent_activity_date);
        mRecyclerView = view.findViewById(R.id.recycler_fragment_payment_recent_activity_content);
        mBottomMenuBar = view.findViewById(R.id.bmb_fragment_payment_recent_activity_menu);

        if (Common.IS_QA) {
            view.findViewById(R.id.lbl_fragment_payment_recent_activity_header).setContentDescription(getString(R.string.acc_id_general_header_title));
            view.findViewById(R.id.lbl_fragment_payment_recent_activity_balance).setContentDescription(getString(R.string.acc_id_general_header_detail));
        }

        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());

        mBottomMenuBar.getActionButton().setVisibility(View.GONE);
        mRecyclerView.setAdapter(new ViewAdapter());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        final ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
        final TextView balanceText = view.findViewById(R.id.lbl_fragment_payment_recent_activity_balance);

        // The balance is formatted with the profile's currency code and inserted into the
        // payment_recent_message string.
        balanceText.setText(getString(R.string.payment_recent_message, Formatter.getCurrencyFormatter(residentProfile.getCurrencyCode()).format(residentProfile.getAccountBalance())));

        // Starts blank; setDateView fills it from the first visible row once the list reports
        // scroll callbacks.
        mDateView.setText("");

        // Both scroll callbacks refresh the label, so it tracks the top row during drags as well
        // as flings.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                setDateView();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                setDateView();
            }
        });

        // Pull-to-refresh reuses the normal loader. Because the refresh spinner is already
        // showing, each task's onPreExecute skips the modal progress dialog.
        mRefreshLayout.setOnRefreshListener(this::updateRecentActivity);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.checkUserInactivity(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string.menu_payments_recent_activity));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back from another screen fetches fresh data.
        updateRecentActivity();
    }

    @Override
    public void onStop() {
        // A task cancelled here gets onCancelled instead of onPostExecute, so no stale results are
        // appended after the fragment stops. Each onCancelled guards its own UI work.
        try {
            if (mRecentActivityTask != null)
                mRecentActivityTask.cancel(true);

            if (mPendingActivityTask != null)
                mPendingActivityTask.cancel(true);

            if (mRecentPendingActivityTask != null)
                mRecentPendingActivityTask.cancel(true);
        } catch (Exception ex) {
            Common.logException(ex);
        }

        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //noinspection SimplifiableIfStatement
        if (item.getItemId() == android.R.id.home) {
            // The toolbar home arrow is handled as a back press by the host activity.
            getActivity().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the full-style date of the first visible row. When the list is empty, the layout
     * manager returns -1 and the label is left unchanged.
     */
    private void setDateView() {
        final LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        final int index = layoutManager.findFirstVisibleItemPosition();

        if (index >= 0 && index < mAllPayments.size()) {
            final Serializable object = mAllPayments.get(index);
            Calendar calendar = null;

            if (object instanceof ResidentLedger)
                calendar = ((ResidentLedger) object).getDate();

            else if (object instanceof PendingPayment)
                calendar = ((PendingPayment) object).getPaymentDate();

            // A row with no date, or of another type, shows today's date instead of blanking the
            // label.
            final Date date = calendar != null ? calendar.getTime() : new Date();

            mDateView.setText(DateFormat.getDateInstance(DateFormat.FULL).format(date));
        }
    }

    /**
     * Chooses between the combined endpoint and the two separate endpoints, cancels any earlier
     * run of the chosen tasks so results are not appended twice, and clears the shared list first.
     */
    private void updateRecentActivity() {
        final ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        // The combined path needs a non-null, non-international profile with connect version at
        // least 8.4 (or a student guarantor), and a Voyager version that is not "60" unless
        // ConnectPlus is used. For example, version "60" without ConnectPlus falls to the two-task
        // path.
        if (residentProfile != null && !residentProfile.isInternational() &&
                (residentProfile.getVoyagerConnectVersion() >= 8.4 || residentProfile.isStudentGuarantor()) &&
                    (residentProfile.getVoyagerVersion() == null || !residentProfile.getVoyagerVersion().equalsIgnoreCase("60") ||
                        residentProfile.isUsingConnectPlus())) {
            // Only mAllPayments is cleared here; RecentPendingActivityTask clears mResidentLedgers
            // itself when its results arrive.
            mAllPayments.clear();

            if (mRecentPendingActivityTask != null)
                mRecentPendingActivityTask.cancel(true);

            mRecentPendingActivityTask = new RecentPendingActivityTask();
            mRecentPendingActivityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        else {
            // Both lists are cleared because RecentActivityTask appends to both and
            // PendingActivityTask appends to mAllPayments.
            mAllPayments.clear();
            mResidentLedgers.clear();

            if (mRecentActivityTask != null)
                mRecentActivityTask.cancel(true);

            mRecentActivityTask = new RecentActivityTask();
            mRecentActivityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (mPendingActivityTask != null)
                mPendingActivityTask.cancel(true);

            mPendingActivityTask = new PendingActivityTask();
            mPendingActivityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Notifies right away so the list shows empty while the new requests run, rather than
        // keeping rows that were just cleared.
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null)
            mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Loads ledger entries from one endpoint and shows them in the order returned, without
     * sorting. This path does not use the shared done flags.
     */
    private class RecentPendingActivityTask extends AsyncTask<Void, Void, Void> {
        private final PaymentRecentPendingActivityGetWs mWebService = new PaymentRecentPendingActivityGetWs();

        @Override
        protected void onPreExecute() {
            if (!mRefreshLayout.isRefreshing())
                Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(final Void... arg0) {
            // Each failure is recorded on the web service object and then cancels the task, so
            // onCancelled runs instead of onPostExecute.
            try {
                mWebService.getRecentPendingActivity(getActivity());
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void param) {
            try {
                // A null view means the fragment's layout has been torn down, so there is nothing
                // to update.
                if (getView() == null)
                    return;

                mRefreshLayout.setRefreshing(false);

                Common.hideProgressDialog(getActivity());
                // Cleared before refilling so a repeated load does not duplicate entries. On
                // timeout or error it stays empty, and no rows are added.
                mResidentLedgers.clear();

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    Common.timeoutLogout(getActivity());

                else if (mWebService.getErrorMessage().length() > 0)
                    onAsyncTaskFailed();

                else {
                    mBottomMenuBar.setNarrativeText(mWebService.getCustomNarrative());
                    mResidentLedgers.addAll(mWebService.getResidentLedgers());
                }

                // Appended unsorted; this path has no pending payments to merge.
                mAllPayments.addAll(mResidentLedgers);

                if (getActivity() != null && !getActivity().isFinishing())
                    getActivity().invalidateOptionsMenu();

                mRecyclerView.getAdapter().notifyDataSetChanged();
            } catch (Exception ex) {
                Common.logException(ex);
                // Any failure while updating the UI still hides the spinner and the dialog.
                onAsyncTaskFailed();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Only touches the UI while the fragment is attached to its activity.
                if (PaymentRecentActivityFragment.this.isAdded())
                    onAsyncTaskFailed();
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        /**
         * Hides both the progress dialog and the refresh spinner, but only if the fragment's view
         * still exists.
         */
        private void onAsyncTaskFailed() {
            try {
                if (getView() != null) {
                    Common.hideProgressDialog(getActivity());
                    mRefreshLayout.setRefreshing(false);
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Fetches pending payments to merge with the ledger entries from RecentActivityTask. It may
     * finish before or after that task, so its results are sorted into whatever is already in the
     * list.
     */
    private class PendingActivityTask extends AsyncTask<Void, Void, Void> {
        private final PaymentPendingActivityWs mWebService = new PaymentPendingActivityWs();

        @Override
        protected void onPreExecute() {
            if (!mRefreshLayout.isRefreshing())
                Common.showProgressDialog(getActivity());

            // Resetting here makes the other task wait for this one before hiding the spinner.
            mIsPendingTaskDone = false;
        }

        @Override
        protected Void doInBackground(final Void... arg0) {
            try {
                mWebService.getPendingActivity(getActivity());
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void param) {
            try {
                mIsPendingTaskDone = true;

                // The spinner is hidden only if the other task already finished. For example, if
                // this task ends first, the activity flag is still false and the spinner stays
                // until RecentActivityTask sets its flag and hides it.
                if (mIsPendingTaskDone && mIsActivityTaskDone) {
                    mRefreshLayout.setRefreshing(false);
                    Common.hideProgressDialog(getActivity());
                }

                // A timeout logs the user out. Any other error message skips the merge, so only
                // ledger rows remain.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    Common.timeoutLogout(getActivity());

                else if (mWebService.getErrorMessage().length() == 0) {
                    // Stored as the second narrative part. The bar shows part one, which is empty
                    // or from an earlier load if RecentActivityTask has not finished, followed by
                    // this part.
                    mOldNarrativeTwo = mWebService.getCustomNarrative();

                    mBottomMenuBar.setNarrativeText(Formatter.formatCustomNarrative(mOldNarrativeOne) +
                            Formatter.formatCustomNarrative(mOldNarrativeTwo));

                    if (getActivity() != null && !getActivity().isFinishing())
                        getActivity().invalidateOptionsMenu();

                    if (mWebService.getPendingPayments() != null) {
                        mAllPayments.addAll(mWebService.getPendingPayments());

                        // Sorts newest first. If first is 1 March and second is 5 March, first is
                        // before second, so the result is 1 and 1 March goes after 5 March.
                        // Collections.sort is stable, so items with equal dates keep their
                        // relative order.
                        Collections.sort(mAllPayments, (first, second) -> {
                            Calendar firstDate = null, secondDate = null;

                            if (first instanceof PendingPayment)
                                firstDate = ((PendingPayment) first).getPaymentDate();

                            else if (first instanceof ResidentLedger)
                                firstDate = ((ResidentLedger) first).getDate();

                            if (second instanceof PendingPayment)
                                secondDate = ((PendingPayment) second).getPaymentDate();

                            else if (second instanceof ResidentLedger)
                                secondDate = ((ResidentLedger) second).getDate();

                            if (firstDate.before(secondDate))
                                return 1;

                            else if (firstDate.after(secondDate))
                                return -1;
                            else
                                return 0;
                        });
                    }

                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // On a certificate error, the callback given to the invalid-certificate dialog
                // starts a fresh PendingActivityTask. The done flag is not set in this branch, so
                // the spinner is not hidden on its account.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mPendingActivityTask = new PendingActivityTask();
                        mPendingActivityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    // Any other cancel still counts as finished, so the spinner can close once the
                    // other task also ends.
                    mIsPendingTaskDone = true;

                    if (mIsPendingTaskDone && mIsActivityTaskDone) {
                        Common.hideProgressDialog(getActivity());
                        mRefreshLayout.setRefreshing(false);
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Fetches ledger entries for the two-task path. It adds them to both lists and re-sorts the
     * merged list by date.
     */
    private class RecentActivityTask extends AsyncTask<Void, Void, Void> {
        private final PaymentRecentActivityGetWs mWebService = new PaymentRecentActivityGetWs();

        @Override
        protected void onPreExecute() {
            // Resetting here makes the pending task wait for this one before hiding the spinner.
            mIsActivityTaskDone = false;

            if (!mRefreshLayout.isRefreshing())
                Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(final Void... arg0) {
            try {
                mWebService.getRecentActivity(getActivity());
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void param) {
            try {
                mIsActivityTaskDone = true;

                // Same two-flag check as the pending task: the spinner closes only when both tasks
                // have ended.
                if (mIsActivityTaskDone && mIsPendingTaskDone) {
                    Common.hideProgressDialog(getActivity());
                    mRefreshLayout.setRefreshing(false);
                }

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    Common.timeoutLogout(getActivity());

                else if (mWebService.getErrorMessage().length() == 0) {
                    // Stored as the first narrative part and shown together with whatever second
                    // part the pending task has stored so far.
                    mOldNarrativeOne = mWebService.getCustomNarrative();

                    mBottomMenuBar.setNarrativeText(Formatter.formatCustomNarrative(mOldNarrativeOne) +
                            Formatter.formatCustomNarrative(mOldNarrativeTwo));

                    if (getActivity() != null && !getActivity().isFinishing())
                        getActivity().invalidateOptionsMenu();

                    if (mWebService.getResidentLedgers() != null) {
                        // Added to both lists: mResidentLedgers keeps the ledger-only set, and
                        // mAllPayments holds the merged rows shown.
                        mResidentLedgers.addAll(mWebService.getResidentLedgers());
                        mAllPayments.addAll(mWebService.getResidentLedgers());
                    }

                    // The sort runs even when no ledgers arrived, so pending payments already
                    // present are ordered newest first.
                    Collections.sort(mAllPayments, (first, second) -> {
                        Calendar firstDate = null, secondDate = null;

                        if (first instanceof PendingPayment)
                            firstDate = ((PendingPayment) first).getPaymentDate();

                        else if (first instanceof ResidentLedger)
                            firstDate = ((ResidentLedger) first).getDate();

                        if (second instanceof PendingPayment)
                            secondDate = ((PendingPayment) second).getPaymentDate();

                        else if (second instanceof ResidentLedger)
                            secondDate = ((ResidentLedger) second).getDate();

                        if (firstDate.before(secondDate))
                            return 1;

                        else if (firstDate.after(secondDate))
                            return -1;
                        else
                            return 0;
                    });

                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // A certificate error offers a retry through a new RecentActivityTask; any other
                // cancel marks this task as done.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mRecentActivityTask = new RecentActivityTask();
                        mRecentActivityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    mIsActivityTaskDone = true;

                    if (mIsActivityTaskDone && mIsPendingTaskDone) {
                        mRefreshLayout.setRefreshing(false);
                        Common.hideProgressDialog(getActivity());
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Binds each entry in mAllPayments to one row showing its description, a pending label, a
     * signed colored amount and, only when the date changes from the previous row, a date header.
     */
    public class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.ItemHolder> {
        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int i) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_payment_recent_activity, parent, false);

            return new ItemHolder(v);
        }

        @Override
        public void onBindViewHolder(ItemHolder itemHolder, int i) {
            Serializable object = null;
            Calendar calendar = null;
            String header = "", status = "";
            double total = 0;

            // An index outside the list leaves object null, which binds as an empty row with a
            // zero total.
            if (i >= 0 && i < mAllPayments.size())
                object = mAllPayments.get(i);

            if (object instanceof ResidentLedger) {
                final ResidentLedger ledger = (ResidentLedger) object;

                calendar = ledger.getDate();
                header = ledger.getDescription();

                // Ledger entries can carry their own pending state, shown with the same label as
                // PendingPayment rows.
                if (ledger.isPendingActivity())
                    status = getString(R.string.payment_recent_pending);

                // A non-zero amount is negated for type "Pay" (case ignored); otherwise the charge
                // amount, then the negated payment amount, is used. For example, a "Pay" entry of
                // 100 gives -100, while a charge entry of 50 gives +50.
                if (ledger.getAmount() != 0) {
                    if (ledger.getType() != null && ledger.getType().equalsIgnoreCase("Pay"))
                        total = -ledger.getAmount();
                    else
                        total = ledger.getAmount();
                }

                else if (ledger.getChargeAmount() != 0)
                    total = ledger.getChargeAmount();

                else
                    total = -ledger.getPaymentAmount();
            }

            else if (object instanceof PendingPayment) {
                final PendingPayment payment = (PendingPayment) object;

                calendar = payment.getPaymentDate();
                header = payment.getNotes();
                status = getString(R.string.payment_recent_pending);
                // Pending payments are always shown negative because they are money paid in.
                total = -payment.getAmount();
            }

            final String currencyString = Formatter.getCurrencyFormatter(Common.getResidentProfile(getActivity()).getCurrencyCode()).format(total);
            // Zero and positive totals get an explicit "+"; negative totals keep the sign from the
            // currency formatter.
            SpannableString coloredTotal = new SpannableString(total >= 0 ? "+" + currencyString : currencyString);

            // Only the first character is colored, the sign or the formatter's first character.
            // Negative totals use c_success_valid, and zero or positive totals use warning.
            coloredTotal.setSpan(new ForegroundColorSpan(ColorManager.getInstance().getColor(getContext(), (total < 0) ? R.color.c_success_valid : R.color.warning)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The date pattern follows the day-month-year preference, so 5 March 2024 shows as "5
            // Mar 2024" or "Mar 5, 2024".
            final String pattern = Formatter.useDMYForDateFormat(getActivity()) ? "d MMM yyyy" : "MMM d, yyyy";

            itemHolder.mDate.setText(Formatter.fromCalendarToString(calendar, pattern));
            itemHolder.mHeader.setText(header);
            itemHolder.mStatus.setText(status);
            itemHolder.mAmount.setText(coloredTotal);

            if (Common.IS_QA) {
                itemHolder.mHeader.setContentDescription(String.format(getString(R.string.acc_id_payment_recent_detail), i));
                itemHolder.mAmount.setContentDescription(String.format(getString(R.string.acc_id_payment_recent_amount), i));
            }

            // The date header starts hidden on every bind because rows are recycled. The first row
            // never shows it.
            itemHolder.mDate.setVisibility(View.GONE);

            if (i > 0) {
                Serializable previousObject = mAllPayments.get(i - 1);
                Calendar previousCalendar = null;

                if (previousObject instanceof ResidentLedger)
                    previousCalendar = ((ResidentLedger) previousObject).getDate();

                else if (previousObject instanceof PendingPayment)
                    previousCalendar = ((PendingPayment) previousObject).getPaymentDate();

                final String previousDate = Formatter.fromCalendarToString(previousCalendar, pattern);

                // Compares formatted strings, so entries on the same day share one header even if
                // their times differ. The previous row's date goes through the same pattern.
                if (!itemHolder.mDate.getText().toString().equals(previousDate))
                    itemHolder.mDate.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return mAllPayments.size();
        }

        @Override
        public int getItemViewType(int i) {
            // All rows use one layout, so a single view type is returned.
            return 0;
        }

        /**
         * Caches the row's views once per inflated layout, so binding does not look them up again.
         */
        class ItemHolder extends RecyclerView.ViewHolder {
            View mContainer;
            TextView mHeader, mAmount, mStatus, mDate;

            ItemHolder(View v) {
                super(v);

                mContainer = v.findViewById(R.id.container_list_item_recent_activity_container);
                mHeader = v.findViewById(R.id.lbl_list_item_recent_activity_header);
                mAmount = v.findViewById(R.id.lbl_list_item_recent_activity_amount);
                mStatus = v.findViewById(R.id.lbl_list_item_recent_activity_status);
                mDate = v.findViewById(R.id.lbl_list_item_recent_activity_date);
            }
        }
    }
}
