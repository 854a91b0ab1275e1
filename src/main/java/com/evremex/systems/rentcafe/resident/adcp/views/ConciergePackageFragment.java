/*
 * Shows one concierge package read-only and, for an inbound package not yet authorized, lets the
 * resident request contactless pick-up authorization through a background web call. newInstance
 * stores the package as a serializable argument, onCreate reads it back, and onCreateView binds
 * every field once, switching titles and labels on whether the package is inbound. The release
 * button, onStop and the certificate retry all act on the single task held in
 * mAuthorizePickupTask. A clean result opens a confirmation dialog that notifies the target
 * fragment. A failed call cancels the task, so onCancelled reports the error or offers a retry.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.Package;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ConciergePackageAuthorizePickupWs;

import java.util.TimeZone;

public class ConciergePackageFragment extends Fragment {
    public static final String FRAGMENT_NAME = "concierge_package_delivery";

    /**
     * Written by newInstance and read back by onCreate; the two must use the same key.
     */
    private static final String BUNDLE_KEY_PACKAGE_DELIVERY_DETAIL = "concierge_package_delivery";

    private Package mPackage;
    /**
     * Starts as a task that never runs, so the cancel calls in the click handler and onStop have
     * something to act on before the first click; each start replaces it.
     */
    private AuthorizePickupTask mAuthorizePickupTask = new AuthorizePickupTask();

    public ConciergePackageFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory rather than the constructor so the package survives fragment re-creation
     * through the arguments bundle.
     */
    public static ConciergePackageFragment newInstance(Package packageDelivery) {
        ConciergePackageFragment fragment = new ConciergePackageFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_PACKAGE_DELIVERY_DETAIL, packageDelivery);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        // Missing arguments or a null package fall back to an empty Package, so onCreateView and
        // onResume can dereference mPackage without null checks.
        if (getArguments() != null) {
            mPackage = (Package) getArguments().getSerializable(BUNDLE_KEY_PACKAGE_DELIVERY_DETAIL);
        }
        if (mPackage == null)
            mPackage = new Package();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_concierge_package_delivery, container, false);

        FormEditText txtPackageId = view.findViewById(R.id.txt_fragment_concierge_package_id);
        // Packages that are not inbound are labelled as drop-offs; the same inbound test picks the
        // date, location and screen titles below.
        txtPackageId.setTitle(getString(!mPackage.isInbound()
                ? R.string.concierge_package_drop_offs : R.string.concierge_package_delivery));
        txtPackageId.setValue(String.valueOf(mPackage.getPackageId()));
        txtPackageId.setEnabled(false);
        txtPackageId.setEditable(false);

        FormEditText txtShipper = view.findViewById(R.id.txt_fragment_concierge_package_shipper);
        txtShipper.setValue(mPackage.getSource());
        txtShipper.setEnabled(false);
        txtShipper.setEditable(false);

        // Underlines the whole barcode text; the field is tinted blue even when there is no
        // tracking URL to open.
        SpannableString content = new SpannableString(mPackage.getBarcode());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        FormEditText txtTracking = view.findViewById(R.id.txt_fragment_concierge_package_tracking);
        txtTracking.setEnabled(false);
        txtTracking.setEditable(false);
        txtTracking.setValue(content);
        txtTracking.getEditText().setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.blue));

        // The tap listener is attached only for a non-empty URL, and resolveActivity returning
        // null means no app can show it, so the tap then does nothing.
        if (mPackage.getBarcodeTrackingURL().length() > 0) {
            txtTracking.setOnClickListener(v -> {
                Uri webpage = Uri.parse(mPackage.getBarcodeTrackingURL());
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                if (intent.resolveActivity(getActivity().getPackageManager()) != null)
                    startActivity(intent);
            });
        }

        // Chooses a day-first 24-hour pattern or a month-first 12-hour pattern from the locale
        // preference in Formatter.
        String format = Formatter.useDMYForDateFormat(getActivity()) ? "d MMM yyyy H:mm" : "MMM d, yyyy h:mm a";
        FormEditText txtPackageDeliveryDate = view.findViewById(R.id.txt_fragment_concierge_package_delivery_date);
        txtPackageDeliveryDate.setTitle(getString(!mPackage.isInbound()
                ? R.string.concierge_package_drop_off_date : R.string.concierge_package_delivery_date));
        // Appends the device's short time-zone name. The true argument asks for the daylight-time
        // form of that name.
        txtPackageDeliveryDate.setValue(String.format("%s %s",
                Formatter.fromCalendarToString(mPackage.getPackageDate(), format),
                TimeZone.getDefault().getDisplayName(true, TimeZone.SHORT)));
        txtPackageDeliveryDate.setEnabled(false);
        txtPackageDeliveryDate.setEditable(false);

        FormEditText txtLocation = view.findViewById(R.id.txt_fragment_concierge_package_pick_up_location);
        txtLocation.setTitle(getString(!mPackage.isInbound()
                ? R.string.concierge_package_drop_off_location : R.string.concierge_package_pick_up_location));
        txtLocation.setValue(mPackage.getLocation());
        txtLocation.setEnabled(false);
        txtLocation.setEditable(false);

        FormEditText txtItems = view.findViewById(R.id.txt_fragment_concierge_package_number_of_items);
        txtItems.setValue(Integer.toString(mPackage.getQuantity()));
        txtItems.setEnabled(false);
        txtItems.setEditable(false);

        FormEditText txtStatus = view.findViewById(R.id.txt_fragment_concierge_package_status);
        // Only an inbound package whose status is Closed (any case) shows the localized picked-up
        // text; every other status is shown as received.
        txtStatus.setValue(mPackage.isInbound() && mPackage.getStatus().equalsIgnoreCase("Closed")
                ? getString(R.string.concierge_package_picked_up) : mPackage.getStatus());
        txtStatus.setEnabled(false);
        txtStatus.setEditable(false);

        FormEditText txtPickedUpBy = view.findViewById(R.id.txt_fragment_concierge_package_picked_up_by);
        // The picked-up-by field uses the same inbound-and-Closed test as the status above, so it
        // appears only when the status reads as picked up.
        txtPickedUpBy.setVisibility(mPackage.isInbound() &&
                mPackage.getStatus().equalsIgnoreCase("Closed") ? View.VISIBLE : View.GONE);
        txtPickedUpBy.setValue(mPackage.getPickedUpBy());
        txtPickedUpBy.setEnabled(false);
        txtPickedUpBy.setEditable(false);

        // Show the contactless pick-up authorization information if available
        FormEditText txtAuthorizedBy = view.findViewById(R.id.txt_fragment_concierge_package_authorized_by);
        FormEditText txtAuthorizedDate = view.findViewById(R.id.txt_fragment_concierge_package_authorized_date);
        // Already authorized: both authorization fields are shown, with a date-only pattern that
        // follows the same day-first preference.
        if (mPackage.isAuthorizedForPickup()) {
            txtAuthorizedBy.setVisibility(View.VISIBLE);
            txtAuthorizedDate.setVisibility(View.VISIBLE);
            txtAuthorizedBy.setValue(mPackage.getAuthorizedForPickupBy());
            txtAuthorizedDate.setValue(Formatter.fromCalendarToString(mPackage.getAuthorizedForPickupDate(),
                    Formatter.useDMYForDateFormat(getActivity()) ? "d MMM yyyy" : "MMM d, yyyy", null));
        } else {
            // Unauthorized inbound packages get the release button; unauthorized outbound ones
            // show neither the fields nor the button.
            if (mPackage.isInbound()) {
                txtAuthorizedBy.setVisibility(View.GONE);
                txtAuthorizedDate.setVisibility(View.GONE);

                ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
                View btnRelease = view.findViewById(R.id.btn_fragment_concierge_package_release);
                // mutate gives this view its own drawable state, so the tint does not leak to
                // other views sharing the same background drawable.
                btnRelease.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(),
                        R.color.secondary), PorterDuff.Mode.SRC_IN);
                // Visible only when the profile enables contactless pick-up authorization and its
                // version value meets the threshold checked again on click.
                btnRelease.setVisibility(residentProfile.isEnableConciergeContactlessPickupAuth() &&
                        residentProfile.getVoyagerConnectVersion() >= 13.6 ? View.VISIBLE : View.GONE);
                btnRelease.setOnClickListener(v -> {
                    // Conditions are re-read at click time rather than trusted from when the
                    // button was shown.
                    if (!mPackage.isAuthorizedForPickup() && residentProfile.isEnableConciergeContactlessPickupAuth() &&
                            residentProfile.getVoyagerConnectVersion() >= 13.6) {
                        // Cancelling the previous task keeps at most one request started from this
                        // button; the thread-pool executor lets it run alongside other AsyncTasks
                        // instead of queuing behind them.
                        if (mAuthorizePickupTask != null)
                            mAuthorizePickupTask.cancel(true);
                        mAuthorizePickupTask = new AuthorizePickupTask();
                        mAuthorizePickupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            } else {
                txtAuthorizedBy.setVisibility(View.GONE);
                txtAuthorizedDate.setVisibility(View.GONE);
            }
        }

        // Accessibility ids for QA builds
        if (Common.IS_QA) {
            // Content descriptions are set only when Common.IS_QA is on, and only for these six
            // fields.
            view.findViewById(R.id.txt_fragment_concierge_package_id).setContentDescription(getString(R.string.acc_id_concierge_package_id));
            view.findViewById(R.id.txt_fragment_concierge_package_shipper).setContentDescription(getString(R.string.acc_id_concierge_package_source));
            view.findViewById(R.id.txt_fragment_concierge_package_delivery_date).setContentDescription(getString(R.string.acc_id_concierge_package_date));
            view.findViewById(R.id.txt_fragment_concierge_package_pick_up_location).setContentDescription(getString(R.string.acc_id_concierge_package_location));
            view.findViewById(R.id.txt_fragment_concierge_package_number_of_items).setContentDescription(getString(R.string.acc_id_concierge_package_item_count));
            view.findViewById(R.id.txt_fragment_concierge_package_status).setContentDescription(getString(R.string.acc_id_concierge_package_status));
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Logs the content view under this class's simple name with the Concierge content type.
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(),
                Common.AnalyticsContentType.Concierge.name());
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.hideSoftKeyboard(getActivity());
        Common.checkUserInactivity(getActivity());
        // The screen title uses the same inbound switch as the field labels.
        Common.setCustomTitle(getActivity(), getString(!mPackage.isInbound()
                ? R.string.concierge_package_drop_off : R.string.concierge_package_pick_up));

        // setStatusBarColor exists only from API 21, and the status bar color takes effect only
        // with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public void onStop() {
        // Cancelling here stops a running request from showing dialogs or snackbars after the
        // screen leaves; exceptions are printed rather than rethrown so super.onStop still runs.
        try {
            if (mAuthorizePickupTask != null)
                mAuthorizePickupTask.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onStop();
    }

    /**
     * Inner class, so its callbacks read the enclosing fragment's mPackage, activity and view.
     */
    private class AuthorizePickupTask extends AsyncTask<Void, Void, Void> {
        private final ConciergePackageAuthorizePickupWs mWebService = new ConciergePackageAuthorizePickupWs();
        /**
         * Set in onPreExecute; lets onCancelled hide the progress dialog only when this task
         * actually showed it, not when an unstarted task is cancelled.
         */
        private boolean mStarted = false;

        @Override
        protected void onPreExecute() {
            mStarted = true;
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // Runs on a worker thread. Each catch below records what went wrong and cancels
                // the task, so AsyncTask calls onCancelled instead of onPostExecute.
                mWebService.authorizeContactlessPickup(getActivity(), mPackage.getPackageId());
            } catch (RentCafeResidentException e) {
                // The resident exception's message becomes the snackbar text shown by onCancelled.
                mWebService.setErrorMessage(e.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException e) {
                // The certificate error code makes onCancelled offer the invalid-certificate
                // dialog with a retry.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception e) {
                // Other failures are only logged, so onCancelled has no message or code to show.
                Common.logException(e);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void arg0) {
            try {
                // Snackbar needs a view, so nothing is shown once the fragment's view is gone.
                if (getView() == null)
                    return;

                Common.hideProgressDialog(getActivity());
                // Timeout leads to logout. Otherwise a non-empty message other than "true" (any
                // case) is shown as a snackbar. An empty message or "true" counts as success and
                // opens the confirmation dialog.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                }
                else if (mWebService.getErrorMessage().length() > 0 && mWebService.getErrorMessage().compareToIgnoreCase("true") != 0)
                    Snackbar.make(getView(), mWebService.getErrorMessage(), Snackbar.LENGTH_LONG).show();
                else
                    Common.showConfirmationDialog(getContext(),
                            new SpannableString(getString(R.string.concierge_package_release_title)),
                            "",
                            null,
                            true,
                            null,
                            null,
                            getString(R.string.done).toUpperCase(),
                            v -> {
                                // The Done action notifies the target fragment only when it is a
                                // ConciergePackagesFragment; any other or absent target gets no
                                // callback.
                                if (getTargetFragment() != null && getTargetFragment() instanceof ConciergePackagesFragment)
                                    ((ConciergePackagesFragment) getTargetFragment()).onAuthorizePackageRelease();
                            });
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Also runs when a pending task is cancelled, in which case onPreExecute never
                // showed a dialog.
                if (mStarted) {
                    Common.hideProgressDialog(getActivity());
                }
                // isAdded and getView guard against the fragment having been detached by the time
                // cancellation is delivered.
                if (isAdded() && getView() != null && mWebService.getErrorMessage().length() > 0
                        && mWebService.getErrorMessage().compareToIgnoreCase("true") != 0) {
                    Snackbar.make(getView(), mWebService.getErrorMessage(), Snackbar.LENGTH_LONG).show();
                }
                // The retry builds a new task because an AsyncTask can execute only once, and
                // stores it in mAuthorizePickupTask so onStop and later clicks can cancel it.
                if (isAdded() && mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mAuthorizePickupTask = new AuthorizePickupTask();
                        mAuthorizePickupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }
}
