/*
 * Shows the details of one concierge reservation that is passed in through the fragment arguments.
 * Dates are formatted in the property time zone and amounts in the profile currency. A pay button,
 * a sign button and cancel/edit menu actions appear according to the reservation's state and the
 * profile's payment options. Paying replaces this fragment in the host container, while signing
 * and editing launch BlankActivity hosting another fragment. Cancelling asks for confirmation,
 * then runs a background task that calls the cancel web service and, on success, notifies the
 * target fragment through ConciergeReservationEditCallback; the task shares mReservation with the
 * fragment and is cancelled in onStop.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.Reservation;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ConciergeReservationCancelWs;

import java.text.NumberFormat;
import java.util.Calendar;

/**
 * Needs a host that is an AppCompatActivity (onResume casts to it); payment availability is read
 * only when the host is a BlankActivity.
 */
public class ConciergeReservationFragment extends Fragment {

    public static final String FRAGMENT_NAME = "concierge_reservation";
    /**
     * Key shared by newInstance, which writes the reservation, and onCreate, which reads it back;
     * both sides must use the same key.
     */
    private static final String BUNDLE_KEY_RESERVATION = "bundle_key_reservation";

    /**
     * Set in onCreate from the arguments, or to an empty Reservation when none was passed, so the
     * rest of the class never sees it null after onCreate.
     */
    private Reservation mReservation;
    /**
     * Holds the latest cancel task so that onStop and a repeated confirmation can cancel it; it
     * stays null until the user first confirms a cancellation.
     */
    private CancelReservationTask mCancelReservationTask = null;

    /**
     * Implemented by the target fragment to learn about changes; the code in this class only ever
     * calls onReservationCanceled.
     */
    interface ConciergeReservationEditCallback {
        void onReservationEdited();
        void onReservationCanceled();
    }

    /**
     * Stores the reservation in the arguments Bundle rather than in a field, so it survives when
     * the framework recreates the fragment; the reservation must therefore be Serializable.
     */
    public static ConciergeReservationFragment newInstance(Reservation reservation) {
        ConciergeReservationFragment fragment = new ConciergeReservationFragment();

        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_RESERVATION, reservation);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The framework re-instantiates fragments through this no-argument constructor, so callers
     * should use newInstance to supply the reservation.
     */
    public ConciergeReservationFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu and onPrepareOptionsMenu would not be called, and
        // the cancel/edit actions would never appear.
        setHasOptionsMenu(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide slideExit = new Slide();
            // Resolves START against the layout direction, so the exit slide goes toward the left
            // edge in left-to-right layouts and toward the right edge in right-to-left ones.
            slideExit.setSlideEdge(GravityCompat.getAbsoluteGravity(GravityCompat.START, getResources().getConfiguration().getLayoutDirection()));
            slideExit.setDuration(300L);
            setExitTransition(slideExit);
        }

        // Arguments can be absent if the fragment was built with the bare constructor, in which
        // case the fallback below applies.
        if (getArguments() != null) {
            mReservation = (Reservation) getArguments().getSerializable(BUNDLE_KEY_RESERVATION);
        }

        // Defense sake just in case we come to this fragment without
        // a reservation argument. Object pre-construction will make
        // it easier to check for null objects.
        if (mReservation == null) {
            mReservation = new Reservation();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every row is an instance of a shared list item layout, and each one is filled the same
        // way: a title TextView gets a label and a detail TextView gets a value.
        View rootView = inflater.inflate(R.layout.fragment_concierge_reservation, container, false);

        // This profile supplies the property time zone for every date row, and it is captured
        // later by the sign button listener for the signature URL.
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
        String dateTimePattern;
        // The day-month-year pattern uses a 24-hour clock; the other pattern puts the month first
        // and uses a 12-hour clock with an AM/PM marker. Both end with the time zone name.
        if (Formatter.useDMYForDateFormat(getActivity()))
            dateTimePattern = "d MMM yyyy H:mm z";
        else
            dateTimePattern = "MMM d, yyyy h:mmaa z";

        TextView subtitleTextView = rootView.findViewById(R.id.lbl_fragment_concierge_reservation_subtitle);
        subtitleTextView.setText(getString(R.string.concierge_reservation) + " #" + mReservation.getReservationId());
        subtitleTextView.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

        View vReservationId = rootView.findViewById(R.id.btn_fragment_concierge_reservation_reservation_id);
        ((TextView) vReservationId.findViewById(R.id.lbl_list_item_general_title)).setText(getString(R.string.concierge_reservation_id));
        ((TextView) vReservationId.findViewById(R.id.lbl_list_item_general_detail)).setText(Integer.toString(mReservation.getReservationId()));

        View vReservationStatus = rootView.findViewById(R.id.btn_fragment_concierge_reservation_status);
        ((TextView) vReservationStatus.findViewById(R.id.lbl_list_item_general_title)).setText(getString(R.string.concierge_reservation_status));
        ((TextView) vReservationStatus.findViewById(R.id.lbl_list_item_general_detail)).setText(mReservation.getStatus());

        View vReservationAmenity = rootView.findViewById(R.id.btn_fragment_concierge_reservation_amenity);
        ((TextView) vReservationAmenity.findViewById(R.id.lbl_list_item_general_title)).setText(getString(R.string.concierge_reservation_amenity));
        ((TextView) vReservationAmenity.findViewById(R.id.lbl_list_item_general_detail)).setText(mReservation.getAmenityName());

        View vReservationStartTime = rootView.findViewById(R.id.btn_fragment_concierge_reservation_start_time);
        // Each optional date row is hidden when its Calendar is null; its detail text is still
        // assigned, but the row is not visible.
        vReservationStartTime.setVisibility(mReservation.getReservationStartDate() != null ? View.VISIBLE : View.GONE);
        ((TextView) vReservationStartTime.findViewById(R.id.lbl_list_item_general_title)).setText(getString(R.string.concierge_reservation_start_time));
        ((TextView) vReservationStartTime.findViewById(R.id.lbl_list_item_general_detail)).setText(Formatter.fromCalendarToString(mReservation.getReservationStartDate(), dateTimePattern, residentProfile.getPropertyTimeZone()));

        View vReservationEndTime = rootView.findViewById(R.id.btn_fragment_concierge_reservation_end_time);
        vReservationEndTime.setVisibility(mReservation.getReservationEndDate() != null ? View.VISIBLE : View.GONE);
        ((TextView) vReservationEndTime.findViewById(R.id.lbl_list_item_general_title)).setText(getString(R.string.concierge_reservation_end_time));
        ((TextView) vReservationEndTime.findViewById(R.id.lbl_list_item_general_detail)).setText(Formatter.fromCalendarToString(mReservation.getReservationEndDate(), dateTimePattern, residentProfile.getPropertyTimeZone()));

        View vReservationCreateDate = rootView.findViewById(R.id.btn_fragment_concierge_reservation_date_created);
        vReservationCreateDate.setVisibility(mReservation.getCreatedDate() != null ? View.VISIBLE : View.GONE);
        ((TextView) vReservationCreateDate.findViewById(R.id.lbl_list_item_general_title)).setText(getString(R.string.concierge_reservation_date_created));
        ((TextView) vReservationCreateDate.findViewById(R.id.lbl_list_item_general_detail)).setText(Formatter.fromCalendarToString(mReservation.getCreatedDate(), dateTimePattern, residentProfile.getPropertyTimeZone()));

        View vReservationCancelByDate = rootView.findViewById(R.id.btn_fragment_concierge_reservation_cancel_by_date);
        vReservationCancelByDate.setVisibility(mReservation.getCancelByDate() != null ? View.VISIBLE : View.GONE);
        ((TextView) vReservationCancelByDate.findViewById(R.id.lbl_list_item_general_title)).setText(getString(R.string.concierge_reservation_cancel_by_date));
        ((TextView) vReservationCancelByDate.findViewById(R.id.lbl_list_item_general_detail)).setText(Formatter.fromCalendarToString(mReservation.getCancelByDate(), dateTimePattern, residentProfile.getPropertyTimeZone()));

        View vReservationPayByDate = rootView.findViewById(R.id.btn_fragment_concierge_reservation_pay_by_date);
        vReservationPayByDate.setVisibility(mReservation.getPayByDate() != null ? View.VISIBLE : View.GONE);
        ((TextView) vReservationPayByDate.findViewById(R.id.lbl_list_item_general_title)).setText(getString(R.string.concierge_reservation_pay_by_date));
        ((TextView) vReservationPayByDate.findViewById(R.id.lbl_list_item_general_detail)).setText(Formatter.fromCalendarToString(mReservation.getPayByDate(), dateTimePattern, residentProfile.getPropertyTimeZone()));

        View vReservationApproved = rootView.findViewById(R.id.btn_fragment_concierge_reservation_date_approved);
        vReservationApproved.setVisibility(mReservation.getApprovalDate() != null ? View.VISIBLE : View.GONE);
        ((TextView) vReservationApproved.findViewById(R.id.lbl_list_item_general_title)).setText(getString(R.string.concierge_reservation_date_approved));
        ((TextView) vReservationApproved.findViewById(R.id.lbl_list_item_general_detail)).setText(Formatter.fromCalendarToString(mReservation.getApprovalDate(), dateTimePattern, residentProfile.getPropertyTimeZone()));

        // When no profile is found, an empty currency code is passed to the formatter; the same
        // formatter then renders both the cost and the deposit.
        ResidentProfile profile = Common.getResidentProfile(getActivity());
        String currencyCode = profile != null ? profile.getCurrencyCode(): "";
        NumberFormat formatter = Formatter.getCurrencyFormatter(currencyCode);

        View vReservationCost = rootView.findViewById(R.id.btn_fragment_concierge_reservation_reservation_cost);
        ((TextView) vReservationCost.findViewById(R.id.lbl_list_item_general_title)).setText(getString(R.string.concierge_reservation_cost));
        ((TextView) vReservationCost.findViewById(R.id.lbl_list_item_general_detail)).setText(formatter.format(mReservation.getCost()));

        View vReservationDeposit = rootView.findViewById(R.id.btn_fragment_concierge_reservation_reservation_deposit);
        ((TextView) vReservationDeposit.findViewById(R.id.lbl_list_item_general_title)).setText(getString(R.string.concierge_reservation_deposit));
        ((TextView) vReservationDeposit.findViewById(R.id.lbl_list_item_general_detail)).setText(formatter.format(mReservation.getDeposit()));

        // The title is chosen from the status, ignoring case: a status of "CANCELED" gives the
        // cancel-reason title and "denied" gives the denied-reason title. Any other status leaves
        // the title empty, but the row is then hidden at the next step.
        String reservationReasonTitle = "";
        if (mReservation.getStatus().equalsIgnoreCase("Canceled"))
            reservationReasonTitle = getString(R.string.concierge_reservation_cancel_reason);
        else if (mReservation.getStatus().equalsIgnoreCase("Denied"))
            reservationReasonTitle = getString(R.string.concierge_reservation_denied_reason);

        View vReservationReason = rootView.findViewById(R.id.btn_fragment_concierge_reservation_reservation_reason);
        // Uses the same two status checks as the title choice, so the reason row shows only when a
        // matching title was set.
        vReservationReason.setVisibility(mReservation.getStatus().equalsIgnoreCase("Canceled") || mReservation.getStatus().equalsIgnoreCase("Denied") ? View.VISIBLE : View.GONE);
        ((TextView) vReservationReason.findViewById(R.id.lbl_list_item_general_title)).setText(reservationReasonTitle);
        ((TextView) vReservationReason.findViewById(R.id.lbl_list_item_general_detail)).setText(mReservation.getReason());

        View vReservationNotes = rootView.findViewById(R.id.btn_fragment_concierge_reservation_reservation_notes);
        ((TextView) vReservationNotes.findViewById(R.id.lbl_list_item_general_title)).setText(getString(R.string.notes));
        ((TextView) vReservationNotes.findViewById(R.id.lbl_list_item_general_detail)).setText(mReservation.getNotes());

        // Payment is allowed when any one of the six one-time or saved payment options is enabled
        // on the profile held by the hosting BlankActivity. Under any other host it stays false.
        boolean allowsPayments = false;
        if (getActivity() != null && (getActivity() instanceof BlankActivity)) {
            ResidentProfile residentProfileEntity = ((BlankActivity) getActivity()).getResidentProfile();
            if (residentProfileEntity != null)
                allowsPayments = residentProfileEntity.isOneTimeAchEnabled()
                        || residentProfileEntity.isOneTimeCreditCardEnabled()
                        || residentProfileEntity.isOneTimeDebitCardEnabled()
                        || residentProfileEntity.isCreditCardPaymentEnabled()
                        || residentProfileEntity.isDebitCardPaymentEnabled()
                        || residentProfileEntity.isAchPaymentEnabled();
        }

        View vPayButton = rootView.findViewById(R.id.btn_fragment_concierge_reservation_pay);
        // mutate() gives this button its own drawable state, so the tint does not spill onto other
        // views that share the same background resource.
        vPayButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        // The sign button uses the same transition name, and the pay transaction below uses it as
        // the shared-element name for the bottom button.
        ViewCompat.setTransitionName(vPayButton, getString(R.string.system_bottom_buttons_transition));
        ViewCompat.setElevation(vPayButton, getResources().getDimension(R.dimen.elevation));
        // The button shows only when the reservation has open charges and payment is allowed. When
        // it is visible, allowsPayments is true, so its alpha is 1 in that case.
        vPayButton.setVisibility(mReservation.hasOpenCharges() && allowsPayments ? View.VISIBLE : View.GONE);
        vPayButton.setAlpha(allowsPayments ? 1f : 0.5f);
        vPayButton.setOnClickListener(v -> {
            // Marks the reservation as pay-only before handing it to the pay fragment, so that
            // fragment knows it is not booking a new reservation.
            mReservation.setReservationMode(Reservation.ReservationMode.PayOnly);
            ConciergeReservationPayFragment f = ConciergeReservationPayFragment.newInstance(mReservation);
            // Forwards this fragment's own target, so results from the pay flow reach the same
            // fragment that opened this one.
            f.setTargetFragment(getTargetFragment(), 0);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.addSharedElement(vPayButton, getString(R.string.system_bottom_buttons_transition));
            // Replaces this fragment inside BlankActivity's content container and adds the change
            // to the back stack, so pressing Back returns to these details.
            transaction.replace(R.id.container_activity_blank_content, f, "concierge_reservation_pay");
            transaction.addToBackStack("concierge_reservation_pay");
            transaction.commit();
        });

        View vSignButton = rootView.findViewById(R.id.btn_fragment_concierge_reservation_sign);
        vSignButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        ViewCompat.setTransitionName(vSignButton, getString(R.string.system_bottom_buttons_transition));
        ViewCompat.setElevation(vSignButton, getResources().getDimension(R.dimen.elevation));
        vSignButton.setVisibility(mReservation.isSignatureRequired() ? View.VISIBLE : View.GONE);
        // Builds the signing page address by appending the reservation id as a query parameter.
        // For example, a reservation id of 42 adds signreservationid=42, joined with "&" if the
        // URL already has a query. A null or empty URL is passed on unchanged.
        vSignButton.setOnClickListener(v -> {
            // Append the reservation id to the signature url from resident profile
            String signatureURL = residentProfile.getReservationSignatureURL();
            if (signatureURL != null && signatureURL.length() > 0)
                signatureURL = Uri.parse(signatureURL).buildUpon()
                        .appendQueryParameter("signreservationid", Integer.toString(mReservation.getReservationId())).build().toString();
            Bundle startFragmentArgs = new Bundle();
            // The same URL is given as both the starting URL and the closing URL for the web view
            // fragment.
            startFragmentArgs.putString("bundle_key_url", signatureURL);
            startFragmentArgs.putString("bundle_key_url_closing", signatureURL);
            startFragmentArgs.putString("bundle_key_title", getString(R.string.menu_doc_signing));
            startFragmentArgs.putBoolean("bundle_key_can_go_back", true);
            startFragmentArgs.putBoolean("bundle_key_show_cancel", false);
            startFragmentArgs.putInt("bundle_key_closing_hit_count", 2);

            Bundle webViewBundle = new Bundle();
            // BlankActivity reads these keys to decide which fragment to start, which arguments to
            // give it, which title to show and which profile to use.
            webViewBundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
            webViewBundle.putParcelable("bundle_key_start_fragment_with_args", startFragmentArgs);
            webViewBundle.putString("bundle_key_fragment_title", getString(R.string.menu_doc_signing).toUpperCase());
            webViewBundle.putSerializable("bundle_key_selected_profile", residentProfile);

            Intent intent = new Intent(getActivity(), BlankActivity.class);
            intent.putExtras(webViewBundle);
            // Activity.startActivityForResult is used here, so the result with request code 12 is
            // delivered to the activity's onActivityResult rather than to this fragment's.
            getActivity().startActivityForResult(intent, 12);
        });

        // Add accessibility identifiers for QA purposes
        if (Common.IS_QA) {
            vReservationId.findViewById(R.id.lbl_list_item_general_detail)
                    .setContentDescription(getString(R.string.acc_id_concierge_reservation_id));
            vReservationStatus.findViewById(R.id.lbl_list_item_general_detail)
                    .setContentDescription(getString(R.string.acc_id_concierge_reservation_status));
            vReservationStartTime.findViewById(R.id.lbl_list_item_general_detail)
                    .setContentDescription(getString(R.string.acc_id_concierge_reservation_start_time));
            vReservationEndTime.findViewById(R.id.lbl_list_item_general_detail)
                    .setContentDescription(getString(R.string.acc_id_concierge_reservation_end_time));
            vReservationCreateDate.findViewById(R.id.lbl_list_item_general_detail)
                    .setContentDescription(getString(R.string.acc_id_concierge_reservation_create_date));
            vReservationCancelByDate.findViewById(R.id.lbl_list_item_general_detail)
                    .setContentDescription(getString(R.string.acc_id_concierge_reservation_canceled_date));
            vReservationPayByDate.findViewById(R.id.lbl_list_item_general_detail)
                    .setContentDescription(getString(R.string.acc_id_concierge_reservation_pay_by_date));
            vReservationApproved.findViewById(R.id.lbl_list_item_general_detail)
                    .setContentDescription(getString(R.string.acc_id_concierge_reservation_approved_date));
            vReservationCost.findViewById(R.id.lbl_list_item_general_detail)
                    .setContentDescription(getString(R.string.acc_id_concierge_reservation_cost));
            vReservationNotes.findViewById(R.id.lbl_list_item_general_detail)
                    .setContentDescription(getString(R.string.acc_id_concierge_reservation_deposit));
            vPayButton.setContentDescription(getString(R.string.acc_id_submit));
        }

        return  rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Logs a content view for this screen under the Concierge analytics type once the host
        // activity exists.
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The inactivity check runs on every resume, including when the user returns from the pay,
        // sign or edit flows.
        Common.checkUserInactivity(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string.concierge_reservation));
        // Set the action bar back to default
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Passing null restores the theme's default up indicator. The action bar title is then
            // cleared because the screen title is set through Common.setCustomTitle.
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle("");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getActivity().getWindow();
            // The status bar color set on the next line only takes effect when the window draws
            // the system bar backgrounds.
            w.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public void onStop() {
        // Cancelling the task here makes AsyncTask call onCancelled instead of onPostExecute; any
        // exception is logged so that super.onStop still runs.
        try {
            if (mCancelReservationTask != null)
                mCancelReservationTask.cancel(true);
        } catch (Exception e) {
            Common.logException(e);
        }
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_concierge_reservation, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Walks every item in the inflated menu: the cancel and edit items get their visibility
        // computed, and any other item is hidden.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            switch (menu.getItem(i).getItemId()) {
                case R.id.action_reservation_cancel:
                    // Is visible if reservation can be canceled
                    boolean statusValid = mReservation.getStatus() != null &&
                            !mReservation.getStatus().toLowerCase().contains("completed") &&
                            !mReservation.getStatus().toLowerCase().contains("denied") &&
                            !mReservation.getStatus().toLowerCase().contains("canceled");
                    // Calendar.compareTo compares instants, so cancellation stays allowed up to
                    // and including the current moment at the cancel-by date. A missing cancel-by
                    // date hides the action.
                    boolean cancelDateValid = mReservation != null && mReservation.getCancelByDate() != null
                            && mReservation.getCancelByDate().compareTo(Calendar.getInstance()) >= 0;
                    item.setVisible(statusValid && cancelDateValid);

                    // An item with a custom action view does not route its clicks to
                    // onOptionsItemSelected, so the handler is attached directly to that view.
                    if (item.getActionView() != null)
                        item.getActionView().setOnClickListener(v -> onCancelButtonClicked());

                    break;
                case R.id.action_reservation_edit:
                    // Is visible if reservation can be changed
                    item.setVisible(mReservation.canReschedule());

                    if (item.getActionView() != null)
                        item.getActionView().setOnClickListener(v -> onEditButtonClicked());

                    break;
                default:
                    menu.getItem(i).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the two reservation actions and otherwise defers to the superclass, so
        // the up button and other items keep their default handling.
        boolean wasHandled = false;
        if (item.getItemId() == R.id.action_reservation_edit) {
            onEditButtonClicked();
            wasHandled = true;
        } else if (item.getItemId() == R.id.action_reservation_cancel) {
            onCancelButtonClicked();
            wasHandled = true;
        }
        return wasHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Opens BlankActivity with ConciergeReservationOptionsFragment and the current reservation.
     * The fragment's own startActivityForResult is used with request code 0, so the result comes
     * back to this fragment, and the host is asked for fade transitions.
     */
    private void onEditButtonClicked() {
        Common.hideSoftKeyboard(getActivity());

        Bundle reservationBundle = new Bundle();
        reservationBundle.putSerializable("bundle_key_passed_reservation", mReservation);

        // Start the editing activity for result
        Bundle webViewBundle = new Bundle();
        webViewBundle.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
        webViewBundle.putParcelable("bundle_key_start_fragment_with_args", reservationBundle);
        webViewBundle.putString("bundle_key_start_with_fragment_name", ConciergeReservationOptionsFragment.class.getCanonicalName());
        webViewBundle.putString("bundle_key_fragment_title", getString(R.string.concierge_reservation).toUpperCase());

        Intent intent = new Intent(getActivity(), BlankActivity.class);
        intent.putExtras(webViewBundle);
        startActivityForResult(intent, 0);
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Shows a confirmation dialog; only the positive button starts a cancellation, while the
     * negative button just dismisses the dialog.
     */
    private void onCancelButtonClicked() {
        Common.hideSoftKeyboard(getActivity());

        Common.createWarningDialog(getActivity(), "",
                getString(R.string.concierge_reservation_cancel_confirm),
                getString(R.string.concierge_reservation_cancel), getString(R.string.dismiss), (dialogInterface, i) -> {
                    // Cancel the task if it is already running
                    if (mCancelReservationTask != null)
                        mCancelReservationTask.cancel(true);

                    // Launch the asynchronous task
                    mCancelReservationTask = (ConciergeReservationFragment.CancelReservationTask) new ConciergeReservationFragment.CancelReservationTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }, (dialogInterface, i) ->
                        dialogInterface.dismiss());
    }

    /**
     * A non-static inner class, so it reads mReservation and the fragment's activity and view
     * directly. Success or a service-reported error ends in onPostExecute, while any thrown
     * exception cancels the task and ends in onCancelled.
     */
    private class CancelReservationTask extends AsyncTask<Void, Void, Void> {

        private final ConciergeReservationCancelWs mWebService;
        /**
         * Built in the field initializer from getActivity(), so the task must be constructed while
         * the fragment is attached to an activity.
         */
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity(), R.style.RedesignBaseTheme_AlertDialog);

        public CancelReservationTask() {
            mWebService = new ConciergeReservationCancelWs();
        }

        @Override
        protected void onPreExecute() {
            try {
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Runs the network call off the main thread; on success the web service object may
                // carry an error message or an info message for onPostExecute.
                mWebService.cancelReservation(getActivity(), mReservation.getReservationId());
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                // Setting this code makes onCancelled offer the invalid-certificate dialog with a
                // retry instead of showing the general error.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }
            // AsyncTask<Void, Void, Void> needs a return value, and null is the only one possible
            // for Void.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // The progress dialog is dismissed before the view check, so it is closed even
                // when the fragment no longer has a view.
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();

                // Stops here when the view is gone, because the snackbar and the callbacks below
                // assume the screen is still shown.
                if (getView() == null)
                    return;

                // Covers the case where the service reports an error without throwing; it is shown
                // as a snackbar and no callback is made.
                if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() != 0) {
                    showErrorMessage(mWebService.getErrorMessage());
                } else {

                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.ConciergeReservationCancelled.name());

                    // Check if the message variable is set and not empty
                    String infoMessage = mWebService.getMessage() != null && mWebService.getMessage().length() > 0 ? mWebService.getMessage() : "";
                    if (infoMessage.length() > 0) {
                        Common.createWarningDialog(getActivity(), "", infoMessage, getString(android.R.string.ok), "",
                                (dialogInterface, i) -> {
                                    // The target is notified only when it implements
                                    // ConciergeReservationEditCallback; otherwise the cancellation
                                    // completes silently.
                                    if (getTargetFragment() != null && (getTargetFragment() instanceof ConciergeReservationEditCallback))
                                        ((ConciergeReservationEditCallback) getTargetFragment()).onReservationCanceled();

                                    dialogInterface.dismiss();
                                }, null);
                    } else {
                        if (getTargetFragment() != null && (getTargetFragment() instanceof ConciergeReservationEditCallback))
                            ((ConciergeReservationEditCallback) getTargetFragment()).onReservationCanceled();
                    }
                }
            } catch (Exception ex) {
                // Any failure while showing the result falls back to the general error snackbar.
                Common.logException(ex);
                showErrorMessage(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();

                // Returns early once the fragment is detached, because getActivity and getString
                // would no longer have a context.
                if (!ConciergeReservationFragment.this.isAdded())
                    return;

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    // The retry builds a new task, since an AsyncTask can execute only once, and
                    // replaces the stored handle so that onStop can still cancel it.
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mCancelReservationTask = new ConciergeReservationFragment.CancelReservationTask();
                        mCancelReservationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    showErrorMessage(getString(R.string.err_msg_general));
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        /**
         * Shows the error as a long snackbar only while the fragment has a view; exceptions are
         * logged and not rethrown.
         */
        private void showErrorMessage(String error) {
            try {
                if (getView() != null)
                    Snackbar.make(getView(), error, Snackbar.LENGTH_LONG).show();
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }
}
