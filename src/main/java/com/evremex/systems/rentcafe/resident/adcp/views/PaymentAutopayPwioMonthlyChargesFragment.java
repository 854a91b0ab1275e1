/*
 * Shows the resident's autopay monthly charges as a month-sorted, pull-to-refresh list that a
 * background web-service task loads. refreshCharges starts a MonthlyChargesListGetTask, which
 * fetches on a thread pool and then, on the UI thread, refills the shared mCharges list, sorts it
 * by month and tells the adapter to redraw. Failures reach the screen through onCancelled or
 * onAsyncTaskFailed, either as an inline error label or as a Snackbar. The adapter reads mCharges
 * directly by position and adds a header wherever a charge's date differs from the one before it.
 * When the target fragment implements the PWIO edit callback, a close menu item can cancel that
 * flow after the user confirms.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.DialogInterface;
import android.graphics.Typeface;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.AutoPayMonthlyCharge;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.AutoPayNewStylePwioMonthlyChargesGetWs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/**
 * Fragment of Autopay Monthly Charges list
 */
public class PaymentAutopayPwioMonthlyChargesFragment extends Fragment {
    public static final String FRAGMENT_NAME = "payment_auto_pay_new_style_pwio_monthly_charges";

    // Variables handling Charges Information
    private final ArrayList<AutoPayMonthlyCharge> mCharges = new ArrayList<>();
    /**
     * The task currently in charge; onCancelled compares itself against this field so that a
     * replaced or superseded task stays silent instead of showing an error.
     */
    private MonthlyChargesListGetTask mChargesTask;

    // ListView management variables
    private PaymentAutoPayNewStylePwioMonthlyChargesListAdapter mChargesAdapter;

    /**
     * Empty constructor
     */
    public PaymentAutopayPwioMonthlyChargesFragment() {
    }

    /**
     * Use this factory method to create a new instance of this fragment
     *
     * @return A new instance of fragment PaymentAutopayPwioMonthlyChargesFragment
     */
    public static PaymentAutopayPwioMonthlyChargesFragment newInstance() {
        return new PaymentAutopayPwioMonthlyChargesFragment();
    }

    // Fragment Override Methods
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fragment is setting in the menu
        setHasOptionsMenu(true);

        // Slide to the start edge exit animation for newer version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Slide slide = new Slide();
            // START is resolved against the current layout direction, so the exit slides toward
            // the left edge in left-to-right layouts and toward the right edge in right-to-left
            // layouts.
            slide.setSlideEdge(GravityCompat.getAbsoluteGravity(Gravity.START, getResources().getConfiguration().getLayoutDirection()));
            slide.setDuration(300L);
            setExitTransition(slide);
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_payment_auto_pay_new_style_pwio_monthly_charges, container, false);

        // Setup pull down to refresh
        ((SwipeRefreshLayout) view.findViewById(R.id.refresh_fragment_payment_auto_pay_new_style_pwio_monthly_charges)).setOnRefreshListener(this::refreshCharges);

        // Adapter for the Charges list
        mChargesAdapter = new PaymentAutoPayNewStylePwioMonthlyChargesListAdapter();

        // List container set-up
        final RecyclerView mChargesList = view.findViewById(R.id.list_fragment_payment_auto_pay_new_style_pwio_monthly_charges);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mChargesList.setLayoutManager(layoutManager);
        mChargesList.setVerticalScrollBarEnabled(true);
        mChargesList.setAdapter(mChargesAdapter);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hide the soft keyboard
        Common.hideSoftKeyboard(getActivity());

        // Log the content view
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());

        // Fill out the fields with information
        if (mCharges.size() == 0) {
            refreshCharges();
        } else {
            // Reset the Charges Adapter
            if (mChargesAdapter != null) {
                mChargesAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check for user inactivity
        Common.checkUserInactivity(getActivity());

        Common.setCustomTitle(getActivity(), getString(R.string.payment_autopay_monthly_charges));

        // Customizing the Toolbar
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // Toolbar and status bar share one color resource, so both match the dark content
            // background.
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
            // The visible title comes from Common.setCustomTitle above; the action bar's own title
            // is blanked.
            actionBar.setTitle("");
        }

        // Set status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getActivity().getWindow();
            // setStatusBarColor only takes effect when the window draws the system bar
            // backgrounds, so the flag is added first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public void onStop() {
        // Cancel the tasks
        try {
            if (mChargesTask != null) {
                // Stopping the running fetch means a stale result is not delivered later;
                // onPostExecute also returns early when the view is gone.
                mChargesTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }

        super.onStop();
    }

    // Menu Override Methods
    @Override
    public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present
        inflater.inflate(R.menu.close, menu);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Hiding the Menu items
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.action_close) {
                // Show Close button on PWIO Edit flow
                menu.getItem(i).setVisible(getTargetFragment() != null && getTargetFragment() instanceof Common.PaymentAutoPayNewStylePwioEditCallback);
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_close) {
            // Hide the soft keyboard
            Common.hideSoftKeyboard(getActivity());

            // Confirms before discarding; OK notifies the edit callback, and Cancel just dismisses
            // the dialog, leaving the screen as it was.
            Common.createWarningDialog(getActivity(),
                    "",
                    getString(R.string.discard_your_changes),
                    getString(android.R.string.ok),
                    getString(android.R.string.cancel),
                    (final DialogInterface dialogInterface, final int i) -> {
                        // User clicked OK button, return the canceled property
                        if (getTargetFragment() != null && getTargetFragment() instanceof Common.PaymentAutoPayNewStylePwioEditCallback) {
                            ((Common.PaymentAutoPayNewStylePwioEditCallback) getTargetFragment()).onPwioPaymentEditCancelled();
                        }
                    },
                    (final DialogInterface dialogInterface, final int i) -> {
                        // User cancelled the dialog
                        dialogInterface.dismiss();
                    });
        }

        // The close item is not reported as consumed here, so the superclass's default answer is
        // returned for every item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refresh the autopay monthly charges
     */
    private void refreshCharges() {
        // Make sure any running task is canceled
        if (mChargesTask != null) {
            // Cancelling the old task and then replacing mChargesTask makes the old task fail the
            // mChargesTask == this check in onCancelled, so it shows no error.
            mChargesTask.cancel(true);
        }

        // Refreshing the charges list
        mChargesTask = new MonthlyChargesListGetTask();
        // Runs on the shared thread pool rather than AsyncTask's default serial executor, so the
        // fetch does not wait behind other serial tasks.
        mChargesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Monthly charges for the autopay user
     */
    private class MonthlyChargesListGetTask extends AsyncTask<Void, Void, Void> {
        private final AutoPayNewStylePwioMonthlyChargesGetWs mWebService;

        /**
         * Monthly charges for the autopay user constructor
         */
        MonthlyChargesListGetTask() {
            mWebService = new AutoPayNewStylePwioMonthlyChargesGetWs();
        }

        @Override
        protected void onPreExecute() {
            // A refresh started by pull-down keeps the current list visible under the spinner; any
            // other load hides the list and both labels and shows the full progress section
            // instead.
            if (getView() != null && !((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_payment_auto_pay_new_style_pwio_monthly_charges)).isRefreshing()) {
                // Disabling the charges list view on the activity screen
                // Only when the user has not initiated refreshing action by pull down the refresh view
                getView().findViewById(R.id.list_fragment_payment_auto_pay_new_style_pwio_monthly_charges).setVisibility(View.GONE);
                getView().findViewById(R.id.lbl_fragment_payment_auto_pay_new_style_pwio_monthly_charges_no_charge).setVisibility(View.GONE);
                getView().findViewById(R.id.lbl_fragment_payment_auto_pay_new_style_pwio_monthly_charges_error).setVisibility(View.GONE);

                // Showing progress bar
                getView().findViewById(R.id.section_fragment_payment_auto_pay_new_style_pwio_monthly_charges_progress_bar).setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(final Void... arg0) {
            try {
                // Doing the web service call
                mWebService.newStyleAutoPayPwioMonthlyChargesGet(getActivity());
            } catch (RentCafeResidentException e) {
                // cancel(true) makes AsyncTask deliver onCancelled instead of onPostExecute, so
                // each failure kind records what onCancelled needs: a message, a certificate error
                // code, or nothing, which falls back to the general message.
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
        protected void onPostExecute(final Void aVoid) {
            try {
                if (getView() == null) {
                    // View was unloaded
                    return;
                }

                // Hiding the refreshing view regardless
                ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_payment_auto_pay_new_style_pwio_monthly_charges)).setRefreshing(false);

                // Hiding the progress bar
                getView().findViewById(R.id.section_fragment_payment_auto_pay_new_style_pwio_monthly_charges_progress_bar).setVisibility(View.GONE);

                // Clears an error left over from a previous attempt before the new result is
                // applied.
                getView().findViewById(R.id.lbl_fragment_payment_auto_pay_new_style_pwio_monthly_charges_error).setVisibility(View.GONE);

                // Clearing the existing charges
                mCharges.clear();

                // A timeout code logs the user out instead of filling the list; mCharges stays
                // empty in that case.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    // This is a timeout error, log the user out
                    Common.timeoutLogout(getActivity());
                } else {
                    // An empty error message marks success; any message is shown via
                    // onAsyncTaskFailed, and the list stays cleared.
                    if (mWebService.getErrorMessage().length() == 0) {
                        // Loading the charges and sorting them by month
                        mCharges.addAll(mWebService.getCharges());

                        // Sorts by month by parsing each charge's date as "MMM yyyy" in US
                        // English. Collections.sort is stable, so charges in the same month keep
                        // the service's order, which is what lets the adapter group them under a
                        // single header.
                        Collections.sort(mCharges, (autoPayMonthlyCharge, autoPayMonthlyCharge2) -> {
                            try {
                                final SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy", Locale.US);

                                final Calendar date1 = Calendar.getInstance();
                                final Calendar date2 = Calendar.getInstance();

                                date1.setTime(sdf.parse(autoPayMonthlyCharge.getDate()));
                                date2.setTime(sdf.parse(autoPayMonthlyCharge2.getDate()));

                                return date1.compareTo(date2);
                            } catch (Exception e) {
                                Common.logException(e);
                            }

                            return 0;
                        });
                    } else {
                        // Normal error, display the error message
                        onAsyncTaskFailed(mWebService.getErrorMessage());
                    }
                }

                // Reset the Charges Adapter
                if (mChargesAdapter != null) {
                    mChargesAdapter.notifyDataSetChanged();
                }

                // The empty-state label appears only if no error label is showing, so an error
                // message is never covered by "no charges".
                if (mCharges.size() == 0) {
                    getView().findViewById(R.id.list_fragment_payment_auto_pay_new_style_pwio_monthly_charges).setVisibility(View.GONE);
                    if (getView().findViewById(R.id.lbl_fragment_payment_auto_pay_new_style_pwio_monthly_charges_error).getVisibility() != View.VISIBLE) {
                        getView().findViewById(R.id.lbl_fragment_payment_auto_pay_new_style_pwio_monthly_charges_no_charge).setVisibility(View.VISIBLE);
                    }
                } else {
                    getView().findViewById(R.id.list_fragment_payment_auto_pay_new_style_pwio_monthly_charges).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.lbl_fragment_payment_auto_pay_new_style_pwio_monthly_charges_no_charge).setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Skips all UI work once the fragment is detached, since getActivity and getString
                // need a host.
                if (isAdded()) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // Certificate error, display the proper warning message
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mChargesTask = new MonthlyChargesListGetTask();
                            mChargesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else if (mChargesTask == this) {
                        // Uses the service's message when one was recorded, otherwise the general
                        // error, for example when doInBackground caught an unexpected exception.
                        onAsyncTaskFailed(mWebService.getErrorMessage().length() > 0 ? mWebService.getErrorMessage() : getString(R.string.err_msg_general));
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * Handles errors from the async task
         * @param errorMessage Text to display when the async task failed
         */
        private void onAsyncTaskFailed(final String errorMessage) {
            try {
                if (getView() != null) {
                    // Hiding the refreshing view regardless
                    ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_payment_auto_pay_new_style_pwio_monthly_charges)).setRefreshing(false);

                    // Hiding the progress bar
                    getView().findViewById(R.id.section_fragment_payment_auto_pay_new_style_pwio_monthly_charges_progress_bar).setVisibility(View.GONE);

                    getView().findViewById(R.id.lbl_fragment_payment_auto_pay_new_style_pwio_monthly_charges_no_charge).setVisibility(View.GONE);

                    // Display the error message
                    if (getView().findViewById(R.id.list_fragment_payment_auto_pay_new_style_pwio_monthly_charges).getVisibility() == View.GONE) {
                        final TextView errorLabel = getView().findViewById(R.id.lbl_fragment_payment_auto_pay_new_style_pwio_monthly_charges_error);
                        errorLabel.setVisibility(View.VISIBLE);
                        errorLabel.setText(errorMessage);
                    } else {
                        Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

    }

    /**
     * Adapter for the list of charges
     */
    private class PaymentAutoPayNewStylePwioMonthlyChargesListAdapter extends RecyclerView.Adapter<PaymentAutoPayNewStylePwioMonthlyChargesListAdapter.AccountAutoPayNewStylePwioMonthlyChargeViewHolder> {

        @Override
        public AccountAutoPayNewStylePwioMonthlyChargeViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // Every row uses the shared simple list-item layout, which holds a header, a title and
            // a detail label.
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false);
            return new AccountAutoPayNewStylePwioMonthlyChargeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final AccountAutoPayNewStylePwioMonthlyChargeViewHolder holder, final int position) {
            final AutoPayMonthlyCharge charge = mCharges.get(position);
            AutoPayMonthlyCharge previousCharge = null;

            if (position > 0) {
                previousCharge = mCharges.get(position - 1);
            }

            // Row 0 always shows its header; later rows show it only when their date string
            // differs from the previous row's. For example, dates A, A, B give headers on rows 0
            // and 2 only, which relies on the month sort in onPostExecute.
            holder.getHeader().setVisibility(previousCharge == null || !previousCharge.getDate().equals(charge.getDate()) ? View.VISIBLE : View.GONE);
            // The header text says recent or future depending on whether this charge is posted,
            // followed by its date in parentheses.
            holder.getHeader().setText(String.format("%s (%s)", getString(charge.isPosted() ? R.string.payment_autopay_recent_charges : R.string.payment_autopay_future_charges), charge.getDate()));

            holder.getTitle().setText(charge.getNotes());

            // Use the currency of the resident's profile
            String currencyCode = "";
            // The currency code is taken from the resident profile only when the host is
            // BlankActivity and has a profile; otherwise the initial value above is passed to the
            // formatter unchanged.
            if (getActivity() instanceof BlankActivity) {
                final ResidentProfile residentProfile = ((BlankActivity) getActivity()).getResidentProfile();
                if (residentProfile != null) {
                    currencyCode = residentProfile.getCurrencyCode();
                }
            }

            holder.getDetail().setText(Formatter.getCurrencyFormatter(currencyCode).format(charge.getAmount()));

            // Check for a total note to make the text bold
            if (charge.getNotes().compareToIgnoreCase("Total") == 0) {
                holder.getTitle().setTypeface(null, Typeface.BOLD);
                holder.getDetail().setTypeface(null, Typeface.BOLD);
            } else {
                // Normal weight is set explicitly because recycled holders would otherwise keep
                // the bold style from a previous "Total" row.
                holder.getTitle().setTypeface(null, Typeface.NORMAL);
                holder.getDetail().setTypeface(null, Typeface.NORMAL);
            }
        }

        @Override
        public int getItemCount() {
            // The count always reflects the live mCharges list, which is why the task calls
            // notifyDataSetChanged after every change to it.
            return mCharges.size();
        }

        /**
         * Looks up the three labels once per inflated row, so rebinding a recycled row needs no
         * further findViewById calls.
         */
        class AccountAutoPayNewStylePwioMonthlyChargeViewHolder extends RecyclerView.ViewHolder {
            // Variables handling the information
            private View mItemView;
            private TextView mHeader;
            private TextView mTitle;
            private TextView mDetail;

            View getItemView() {
                return mItemView;
            }

            TextView getHeader() {
                return mHeader;
            }

            TextView getTitle() {
                return mTitle;
            }

            TextView getDetail() {
                return mDetail;
            }

            AccountAutoPayNewStylePwioMonthlyChargeViewHolder(final View itemView) {
                super(itemView);

                mItemView = itemView;
                mHeader = itemView.findViewById(R.id.lbl_list_item_simple_header);
                mTitle = itemView.findViewById(R.id.lbl_list_item_simple_title);
                mDetail = itemView.findViewById(R.id.lbl_list_item_simple_detail);
            }
        }
    }

}
