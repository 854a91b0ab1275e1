/*
 * Loads auto-pay data from a web service and sends the resident to the matching auto-pay screen.
 * onStart checks the resident profile: if it uses neither payment manager nor PWIO, this fragment
 * is replaced by PaymentAutopayOldStyleFragment. Otherwise an AutoPayNewInfoGetTask fetches the
 * data, and its onPostExecute stores it in mAutoPay and calls onAutoPayInfoUpdated. That method
 * either opens an existing auto-pay view or fills the action drop-down with setup options.
 * mInfoTask holds the latest task so onStop, refreshRequest and onCancelRequest can cancel it, and
 * swipe-to-refresh, refreshRequest and the certificate retry each start a fresh one.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.AutoPay;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.webservices.AutoPayNewStyleInfoGetWs;

import java.util.ArrayList;

public class PaymentAutopayStartFragment extends Fragment implements BlankActivity.WebServiceListener {
    /**
     * Tag string for this fragment.
     */
    public static String FRAGMENT_NAME = "fragment_auto_pay_start";


    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Drop-down that holds the auto-pay setup options; it is emptied and refilled on each
     * successful load.
     */
    private IconActionDropDown mAutopayOptions;

    private BottomMenuBar mBottomMenuBar;
    /**
     * Latest auto-pay data, set in onPostExecute; null until the first load finishes and again
     * after refreshRequest.
     */
    private AutoPay mAutoPay;
    // WebService Tasks
    private AutoPayNewInfoGetTask mInfoTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_autopay_start, container, false);
        // SwipeRefreshLayout
        mRefreshLayout = view.findViewById(R.id.refresh_fragment_autopay_start_container);
        // Pull-to-refresh starts a new fetch and overwrites mInfoTask, so later cancels reach only
        // this newest task.
        mRefreshLayout.setOnRefreshListener(() -> {
            mInfoTask = new AutoPayNewInfoGetTask();
            mInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
        // IconAction Button Options
        mAutopayOptions = new IconActionDropDown(getContext());
        mBottomMenuBar = view.findViewById(R.id.bmb_fragment_autopay_start_action);
        // The bottom bar's action button only opens the drop-down, so it offers whatever
        // onAutoPayInfoUpdated last put into mAutopayOptions.
        mBottomMenuBar.getActionButton().setOnClickListener((View.OnClickListener) v -> mAutopayOptions.performClick());
        return view;
    }


    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());
        // Get Custom Title Label
        String title = getString(R.string.menu_payments_auto_pay);
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
        // The title defaults to the string resource and is replaced by the profile's auto-pay
        // label only when that label is non-null and non-empty.
        if (residentProfile.getAutopayLabel() != null && residentProfile.getAutopayLabel().length() > 0) {
            title = residentProfile.getAutopayLabel();
        }
        Common.setCustomTitle(getActivity(), title);
    }


    @Override
    public void onStart() {
        super.onStart();
        ResidentProfile profile = Common.getResidentProfile(getActivity());
        if (profile != null) {
            if (!profile.isUsingPaymentManager() && !profile.isUsingPWIO()) {
                // Profiles that use neither payment manager nor PWIO get the old-style screen. The
                // replace is not added to the back stack, so Back does not return to this
                // fragment.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment fragment = PaymentAutopayOldStyleFragment.newInstance();
                ft.replace(R.id.container_activity_blank_content, fragment);
                ft.commit();
            } else {
                // The new-style path fetches the data on the thread pool each time the fragment
                // starts.
                mInfoTask = new AutoPayNewInfoGetTask();
                mInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }


    @Override
    public void onResume() {
        // Repeats the title logic from onActivityCreated so the title is set again each time the
        // fragment resumes, for example after coming back from a fragment added to the back stack.
        super.onResume();
        // Get Custom Title Label
        String title = getString(R.string.menu_payments_auto_pay);
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
        if (residentProfile.getAutopayLabel() != null && residentProfile.getAutopayLabel().length() > 0) {
            title = residentProfile.getAutopayLabel();
        }
        Common.setCustomTitle(getActivity(), title);
    }


    @Override
    public void onStop() {
        // Cancels the fetch so no callback runs after stopping; any exception from the cancel is
        // only logged.
        try {
            // AsyncTasks
            if (mInfoTask != null) {
                mInfoTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }
        super.onStop();
    }

    @Override
    public void refreshRequest() {
        if (mInfoTask != null) {
            mInfoTask.cancel(true);
        }
        // mAutoPay is cleared before the new fetch, so the onAutoPayInfoUpdated call below fails
        // its null check and changes nothing. The screen is rebuilt when the new task finishes.
        mAutoPay = null;
        mInfoTask = new AutoPayNewInfoGetTask();
        mInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        onAutoPayInfoUpdated();
    }


    @Override
    public void onCancelRequest() {
        // Goes back first, then cancels the fetch if it has not already been cancelled.
        getActivity().onBackPressed();
        if (mInfoTask != null && !mInfoTask.isCancelled()) {
            mInfoTask.cancel(true);
        }
    }

    // Events
    private void onAutoPayInfoUpdated() {
        // Runs only while the view exists and data has loaded; otherwise the call does nothing.
        if (getView() != null && mAutoPay != null) {
            ResidentProfile profile = Common.getResidentProfile(getActivity());
            // PWIO Option for Auto Pay
            String pwioAutoPay = getString(R.string.payment_autopay_pwio);
            // Roommate Option for Auto Pay
            String roommateAutoPay = getString(R.string.payment_autopay_pwio_roommate_title);
            // Reset IconAction Sub-Options
            mAutopayOptions.setOptions(new ArrayList<>());
            // Flag whether PWIO payment by percentage is enabled
            boolean isByPercentage = ((mAutoPay.showPWIOAdd() || mAutoPay.hasPWIOPayment()) && mAutoPay.getPWIOPayment().isByPercentageEnabled());
            // Flag to verify if an auto pay view has been settled
            boolean isAutoPayPerformed = false;
            // Check the sub-options that will be show to the user for AutoPay
            if ((mAutoPay.showPWIOPayment() || mAutoPay.hasPWIOPayment()) &&
                    (mAutoPay.getPWIOWarningMessage() == null || mAutoPay.getPWIOWarningMessage().length() == 0)) {
                // The PWIO option appears only when PWIO is shown or present and there is no
                // warning message; null and empty warnings both count as none.
                mAutopayOptions.addOption(pwioAutoPay);
            }
            // The roommate option needs at least one variable charge, or lease charges that allow
            // a fixed payment.
            if ((mAutoPay.showVariableAdd() && mAutoPay.getVariableCharges().size() > 0) || (mAutoPay.showFixedAdd() && mAutoPay.hasLeaseChargesForFixedPayment())) {
                if (!isByPercentage) {
                    mAutopayOptions.addOption(roommateAutoPay);
                }
            }
            // Open the existing Auto Pay view, if any
            if (mAutoPay.showPWIOPayment() && mAutoPay.hasPWIOPayment() && mAutoPay.getPWIOPayment() != null &&
                    mAutoPay.getPWIOPayment().getSelectedAccountUnmasked() != null && mAutoPay.getPWIOPayment().getSelectedAccountUnmasked().length() > 0) {
                isAutoPayPerformed = true;
                // ShowPayment settled for PWIO
                final PaymentAutopayViewFragment autoPayFragment = new PaymentAutopayViewFragment();
                Bundle args = new Bundle();
                args.putSerializable("arg_autopay_info", mAutoPay);
                args.putBoolean("arg_autopay_type", true);
                autoPayFragment.setArguments(args);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.container_activity_blank_content, autoPayFragment);
                ft.addToBackStack(null);
                ft.commit();
            } else if (mAutoPay.showFixedAndVariableCharges() && (mAutoPay.hasExistingFixedPayments() || mAutoPay.hasExistingVariableChargePayment())) {
                // ShowPayment settled for RoomMate
                isAutoPayPerformed = true;
                final PaymentAutopayViewFragment autoPayFragment = new PaymentAutopayViewFragment();
                Bundle args = new Bundle();
                args.putSerializable("arg_autopay_info", mAutoPay);
                args.putBoolean("arg_autopay_type", false);
                autoPayFragment.setArguments(args);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.container_activity_blank_content, autoPayFragment);
                ft.addToBackStack(null);
                ft.commit();
            }
            // Set the visibility of BottomMenuBar Action Button
            mBottomMenuBar.getActionButton().setVisibility(View.VISIBLE);
            if (Common.IS_QA) {
                mBottomMenuBar.getActionButton().setContentDescription(getString(R.string.acc_id_payment_autopay_add));
            }
            // Set the IconAction Button Options
            mAutopayOptions.setTitle(getString(R.string.menu_payments_auto_pay));
            // Each pick pushes a PaymentAutopayViewFragment built from the current mAutoPay. The
            // listener is skipped when the activity is gone or finishing.
            mAutopayOptions.setOnOptionSelectedListener((view, option, resourceId) -> {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                final PaymentAutopayViewFragment autoPayFragment = new PaymentAutopayViewFragment();
                Bundle args = new Bundle();
                args.putSerializable("arg_autopay_info", mAutoPay);
                // For PWIO
                if (option.equals(pwioAutoPay)) {
                    // true selects the PWIO flow and false the roommate flow. An option that
                    // matches neither label leaves the flag unset.
                    args.putBoolean("arg_autopay_type", true);
                } else if (option.equals(roommateAutoPay)) {// For RoomMate
                    // Boolean to define the type of AutoPay Action
                    args.putBoolean("arg_autopay_type", false);
                }
                autoPayFragment.setArguments(args);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.container_activity_blank_content, autoPayFragment);
                ft.addToBackStack(null);
                ft.commit();
            });
            // Hide ProgressDialog
            Common.hideProgressDialog(getActivity());
            // Open the only option directly if no auto pay view was shown
            if (mAutopayOptions.getOptions().size() == 1 && !isAutoPayPerformed) {
                mAutopayOptions.selectOption(0);
                mAutopayOptions.onOptionSelected(0, mAutopayOptions.getOptions().get(0), mAutopayOptions);
            } else if (getView() != null && !isAutoPayPerformed) {
                // No options and no existing auto-pay: a roommate who has their own PWIO gets the
                // already-set-up message, and the action button is hidden.
                if (mAutoPay.roommateHasPWIOPayment()) { // Show Message about show the roommate already configured his own PWIO
                    getView().findViewById(R.id.lbl_fragment_autopay_start_message).setVisibility(View.VISIBLE);
                    ((TextView) getView().findViewById(R.id.lbl_fragment_autopay_start_message)).setText(getString(R.string.payment_autopay_already_setup));
                    mBottomMenuBar.getActionButton().setVisibility(View.GONE);
                } else { // Show message for Non-Primary Resident
                    getView().findViewById(R.id.lbl_fragment_autopay_start_message).setVisibility(View.VISIBLE);
                    // The roommate text is set only for a non-primary resident who cannot add any
                    // auto-pay type and whose PWIO payment has percentages enabled. In the other
                    // cases the label is shown with its layout text.
                    if (!mAutoPay.showFixedAndVariableAdd() && !mAutoPay.showFixedAdd() && !mAutoPay.showPWIOAdd() && !profile.isPrimaryResident() &&
                            mAutoPay.getPWIOPayment().isByPercentageEnabled()) {
                        ((TextView) getView().findViewById(R.id.lbl_fragment_autopay_start_message)).setText(getString(R.string.payment_autopay_roommate));
                    }
                }
            }
        }
    }

    /**
     * Background fetch whose callbacks run on the main thread. Each fetch uses a new instance, so
     * its error state starts empty.
     */
    private class AutoPayNewInfoGetTask extends AsyncTask<Void, Void, Void> {

        /**
         * Holds the request result along with any error message or code that the callbacks
         * inspect.
         */
        private final AutoPayNewStyleInfoGetWs mWebService;

        public AutoPayNewInfoGetTask() {
            mWebService = new AutoPayNewStyleInfoGetWs();
        }

        @Override
        protected void onPreExecute() {
            if (getActivity() instanceof BlankActivity) {
                ((BlankActivity) getActivity()).showProgressDialog(true);
            }
            // The action button is hidden during loading only when no swipe refresh is in
            // progress.
            if (getView() != null && !mRefreshLayout.isRefreshing()) mBottomMenuBar.getActionButton().setVisibility(View.INVISIBLE);
        }

        @Override
        protected Void doInBackground(final Void... voids) {
            try {
                // The activity is captured on the worker thread; errors are recorded on the web
                // service before the task cancels itself.
                mWebService.autoPayNewInfoGet(getActivity());
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                // Cancelling inside doInBackground makes AsyncTask run onCancelled instead of
                // onPostExecute.
                cancel(true);
            } catch (RentCafeCertificateException e) {
                // This error code lets onCancelled tell certificate errors apart and offer a
                // retry.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void results) {
            try {
                // Results are dropped if the fragment lost its activity or view while the request
                // ran.
                if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
                    // Hide Loading
                    mRefreshLayout.setRefreshing(false);
                    // get AutoPay Data
                    mAutoPay = mWebService.getAutoPay();
                    // A timeout logs the resident out. Otherwise an empty error message means
                    // success and anything else is a failure.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                        Common.timeoutLogout(getActivity());
                    } else {
                        if (mWebService.getErrorMessage().length() == 0) {
                            onAutoPayInfoUpdated();
                        } else {
                            onAsyncTaskFailed();
                            final ResidentProfile profile = Common.getResidentProfile(getActivity());
                            // The error text is shown in a dialog only to student guarantors;
                            // other residents just see loading stop.
                            if (profile.isStudentGuarantor()) {
                                Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                            }
                        }

                    }
                }

            } catch (Exception e) {
                // Any exception while applying results is logged and handled like a failed fetch.
                Common.logException(e);
                onAsyncTaskFailed();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Skipped when the fragment is no longer attached, for example after onStop
                // cancelled it.
                if (isAdded()) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // The certificate dialog's callback starts a fresh task and stores it in
                        // mInfoTask. Other cancels just end the loading state.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mInfoTask = new AutoPayNewInfoGetTask();
                            mInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        onAsyncTaskFailed();
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * Ends the loading state by hiding the progress dialog and the refresh spinner; exceptions
         * are only logged.
         */
        private void onAsyncTaskFailed() {
            try {
                Common.hideProgressDialog(getActivity());
                // Hide SwipeRefreshCapacity
                mRefreshLayout.setRefreshing(false);
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }
}
