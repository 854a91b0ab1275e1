/*
 * Drives the options step of a concierge amenity reservation: it turns the amenity, overbook
 * reasons or existing Reservation from its arguments into one shared mReservation, then lets the
 * user set duration, overbook reason, waitlist choice, guest count and notes on it. onStart
 * launches background tasks that fetch the amenity list when no amenity was passed (otherwise the
 * amenity detail) and always the notification preferences. Each task's onPostExecute writes into
 * mReservation and mAmenity and reruns the update methods that rebuild the option rows. The Next
 * button opens ConciergeReservationTimeFragment only after both the amenity and its detail are
 * marked loaded; otherwise it restarts the missing fetches and shows a snackbar. onStop cancels
 * all three tasks.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.ConciergePreference;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.Reservation;
import com.evremex.systems.rentcafe.resident.adcp.classes.ReservationAmenity;
import com.evremex.systems.rentcafe.resident.adcp.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.adcp.controls.PaymentStepView;
import com.evremex.systems.rentcafe.resident.adcp.controls.ScrollingDateView;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ConciergePreferenceGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ConciergeReservationAmenityDetailGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ConciergeReservationAmenityListGetWs;

import java.util.ArrayList;
import java.util.Calendar;

public class ConciergeReservationOptionsFragment extends Fragment {

    /**
     * Private argument keys that only newInstance writes and onCreate reads.
     */
    private static final String BUNDLE_KEY_AMENITY = "bundle_key_passed_amenity";
    private static final String BUNDLE_KEY_OVERBOOK_REASONS = "bundle_key_overbook_reasons";

    /**
     * Not private, so code elsewhere in this package can put an existing Reservation under it;
     * onCreate then reuses that reservation instead of building a new one.
     */
    static final String BUNDLE_KEY_RESERVATION = "bundle_key_passed_reservation";

    private ScrollingDateView mScrollingDateView;
    private View mBottomMenuBarContainer;
    private BottomMenuBar mBottomMenuBar;
    private EditText mGuestsEditText;
    private TextView mEmailLabel, mPhoneLabel;

    /**
     * Index into mAmenity.getDurations() for the chosen duration. It starts at 0 to match the
     * first-duration default set in onCreate and AmenityGetTask. The date listener and the
     * duration row both bounds-check it before use.
     */
    private int mSelectedDurationIndex = 0;

    private Reservation mReservation;
    private final ArrayList<ReservationAmenity> mAmenities = new ArrayList<>();
    private ReservationAmenity mAmenity;
    /**
     * Each task reference is kept so that a new launch can cancel the previous task of the same
     * kind, and so that onStop can cancel whatever is still running.
     */
    private AmenityGetTask mAmenityGetTask;
    private AmenityDetailGetTask mAmenityDetailGetTask;
    private PreferenceGetTask mPreferenceGetTask;
    private boolean mIsDailyMode = false;
    /**
     * False only while AmenityGetTask runs (from onPreExecute until its result or cancellation).
     * While it is false, the date listener ignores selections so a half-loaded amenity is never
     * written into the reservation.
     */
    private boolean mIsTaskCompleted = true;
    /**
     * Starts true and is cleared by onCreate when no amenity argument arrived; AmenityGetTask sets
     * it back only when it finds the matching amenity. It gates AmenityDetailGetTask, every option
     * row and the Next button.
     */
    private boolean mIsAmenitySet = true;
    /**
     * Set true only by a successful AmenityDetailGetTask; the Next button refuses to move on until
     * it is true.
     */
    private boolean mIsAmenityDetailSet = false;

    /**
     * Waitlist choice, copied into mReservation on change. true maps to option index 0 ("show")
     * and false to index 1 in updateWaitlistButton.
     */
    private boolean mShowWaitlist = false;

    /**
     * Always stores the amenity, even when it is null. The overbook reasons are stored only when
     * non-empty, so a null or empty list leaves the key absent and onCreate falls back to an empty
     * list.
     */
    public static ConciergeReservationOptionsFragment newInstance(ReservationAmenity amenity, ArrayList<String> overbookReasons) {
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_AMENITY, amenity);
        if (overbookReasons != null && overbookReasons.size() > 0) {
            args.putStringArrayList(BUNDLE_KEY_OVERBOOK_REASONS, overbookReasons);
        }

        ConciergeReservationOptionsFragment fragment = new ConciergeReservationOptionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts empty so the reservation always receives a non-null reasons list, even when the
        // argument is absent.
        ArrayList<String> reasons = new ArrayList<>();
        if (getArguments() != null) {
            if (getArguments().containsKey(BUNDLE_KEY_AMENITY)) {
                mAmenity = (ReservationAmenity) getArguments().getSerializable(BUNDLE_KEY_AMENITY);
                if (mAmenity != null) {
                    mIsDailyMode = mAmenity.isDaily();
                }

            }
            if (getArguments().containsKey(BUNDLE_KEY_RESERVATION)) {
                mReservation = (Reservation) getArguments().getSerializable(BUNDLE_KEY_RESERVATION);
            }
            // Copies the reasons only when the key exists and holds a non-null, non-empty list; in
            // every other case the reasons list stays empty.
            if (getArguments().containsKey(BUNDLE_KEY_OVERBOOK_REASONS) && getArguments().getStringArrayList(BUNDLE_KEY_OVERBOOK_REASONS) != null && getArguments().getStringArrayList(BUNDLE_KEY_OVERBOOK_REASONS).size() > 0) {
                reasons.addAll(getArguments().getStringArrayList(BUNDLE_KEY_OVERBOOK_REASONS));
            }
        }

        // A missing amenity makes onStart fetch the whole amenity list instead of one amenity's
        // detail.
        if (mAmenity == null) {
            mIsAmenitySet = false;
        }

        // With no passed reservation, a new one is built from the amenity. Its duration is the
        // first entry of getDurations(), or 0 when that list is null or empty, and its start date
        // is today. Example: durations [60, 120] give a duration of 60, which matches
        // mSelectedDurationIndex 0.
        if (mReservation == null) {
            mReservation = new Reservation();
            mReservation.setAmenity(mAmenity);
            mReservation.setDuration(mAmenity.getDurations() != null && mAmenity.getDurations().size() > 0 ? mAmenity.getDurations().get(0) : 0);
            mReservation.setOverbookReasons(reasons);

            // Zeroing hour, minute and second moves the current time back to today's midnight in
            // the device time zone; milliseconds keep whatever Calendar.getInstance() returned.
            Calendar reservationStartDate = Calendar.getInstance();
            reservationStartDate.set(Calendar.HOUR_OF_DAY, 0);
            reservationStartDate.set(Calendar.MINUTE, 0);
            reservationStartDate.set(Calendar.SECOND, 0);
            mReservation.setReservationStartDate(reservationStartDate);
        } else {
            // A passed reservation keeps all its other fields, but its overbook reasons are
            // replaced by the list from the arguments, which may be empty.
            mReservation.setOverbookReasons(reasons);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_concierge_reservation_options, container, false);

        mScrollingDateView = view.findViewById(R.id.sdv_fragment_concierge_reservation_options);
        // Starts with an empty list; the date view is populated through its own code.
        mScrollingDateView.generateDays(new ArrayList<>());
        // When no list fetch is running, this copies the amenity, the duration at
        // mSelectedDurationIndex and the newly selected date into the reservation. If the amenity
        // or its durations are missing, or the index is out of range, duration stays -1 and
        // nothing is written, so the reservation keeps its previous date.
        mScrollingDateView.setOnDateSelectedListener(rootView -> {
            if (mIsTaskCompleted) {
                int duration = -1;
                if (mAmenity != null && mAmenity.getDurations() != null && mSelectedDurationIndex >= 0 && mSelectedDurationIndex < mAmenity.getDurations().size()) {
                    duration = mAmenity.getDurations().get(mSelectedDurationIndex);
                }
                if (duration >= 0) {
                    mReservation.setAmenity(mAmenity);
                    mReservation.setDuration(duration);
                    mReservation.setReservationStartDate(mScrollingDateView.getSelectedDate());
                }
            }
        });

        // The bottom bar and its container stay hidden until showInstruction finds non-empty
        // amenity instructions; the bar's action button is never shown on this screen.
        mBottomMenuBarContainer = view.findViewById(R.id.container_fragment_concierge_reservation_options_bmb);
        mBottomMenuBarContainer.setVisibility(View.GONE);

        mBottomMenuBar = view.findViewById(R.id.bmb_fragment_concierge_reservation_options);
        mBottomMenuBar.setVisibility(View.GONE);
        mBottomMenuBar.getActionButton().setVisibility(View.GONE);

        TextView notes = view.findViewById(R.id.txt_fragment_concierge_reservation_options_notes);
        // Mirrors the notes field into the reservation after every edit; only afterTextChanged
        // does any work.
        notes.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mReservation != null) {
                    mReservation.setNotes(s.toString());
                }
            }
        });

        // The guest row is made visible here, but updateNumberOfGuests later hides it again unless
        // the amenity uses guest-based pricing.
        view.findViewById(R.id.container_fragment_concierge_reservation_options_guests).setVisibility(View.VISIBLE);
        mGuestsEditText = view.findViewById(R.id.txt_fragment_concierge_reservation_options_guests);
        // Seeds the field from the reservation, so a passed reservation shows its stored guest
        // count.
        mGuestsEditText.setText(Integer.toString(mReservation.getGuestCount()));
        mGuestsEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mReservation != null) {
                    // Any text that does not parse as an int resets the count to 0 and writes "0"
                    // back into the field. Example: clearing the field gives "", parseInt throws,
                    // and the count becomes 0. The setText call fires this watcher once more,
                    // which parses "0" cleanly and stops there.
                    try {
                        int guests = Integer.parseInt(s.toString());
                        mReservation.setGuestCount(guests);
                    } catch (Exception error) {
                        mReservation.setGuestCount(0);
                        mGuestsEditText.setText("0");
                    }
                }
            }
        });

        View emailField = view.findViewById(R.id.container_fragment_concierge_reservation_options_email);
        emailField.setVisibility(View.VISIBLE);
        // Email and phone rows cannot be edited here; tapping either one only shows an information
        // dialog. Their labels are filled from the reservation now and refreshed by updateUI after
        // PreferenceGetTask returns.
        emailField.setOnClickListener(v -> Common.createInformationDialog(getActivity(), "", getString(R.string.concierge_reservation_update_notification)));
        mEmailLabel = view.findViewById(R.id.lbl_fragment_concierge_reservation_options_email);
        mEmailLabel.setText(mReservation != null && mReservation.getNotificationEmail() != null ? mReservation.getNotificationEmail() : "");

        View phoneField = view.findViewById(R.id.container_fragment_concierge_reservation_options_phone);
        phoneField.setVisibility(View.VISIBLE);
        phoneField.setOnClickListener(v -> Common.createInformationDialog(getActivity(), "", getString(R.string.concierge_reservation_update_notification)));
        mPhoneLabel = view.findViewById(R.id.lbl_fragment_concierge_reservation_options_phone);
        // The stored phone number is passed through PhoneNumberUtils.formatNumber for display; a
        // null number shows an empty label.
        mPhoneLabel.setText(mReservation != null && mReservation.getNotificationPhone() != null ? PhoneNumberUtils.formatNumber(mReservation.getNotificationPhone()) : "");

        Button nextButton = view.findViewById(R.id.btn_fragment_reservation_options_next);
        nextButton.setVisibility(View.VISIBLE);

        // mutate() gives this button its own drawable state, so the color filter does not tint
        // other views that share the same background drawable.
        nextButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        // When either loaded flag is false, the click restarts the matching fetch (cancelling an
        // older one), shows a snackbar and does not navigate. When both flags are true, the click
        // moves to the time step. If the amenity is not set, both tasks start, but
        // AmenityDetailGetTask cancels itself in onPreExecute.
        nextButton.setOnClickListener(v -> {
            boolean skipUpdate = false;

            // Get amenities if the amenity is not set
            if (!mIsAmenitySet) {
                skipUpdate = true;
                if (mAmenityGetTask != null) {
                    mAmenityGetTask.cancel(true);
                }
                mAmenityGetTask = new AmenityGetTask();
                mAmenityGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // Get amenity details if not set
            if (!mIsAmenityDetailSet) {
                skipUpdate = true;
                if (mAmenityDetailGetTask != null) {
                    mAmenityDetailGetTask.cancel(true);
                }
                mAmenityDetailGetTask = new AmenityDetailGetTask();
                mAmenityDetailGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            if (skipUpdate) {
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.review_information), Snackbar.LENGTH_LONG).show();
                }
            } else {
                // Navigation happens only when the host is a BlankActivity; with any other host
                // the click does nothing. addToBackStack lets Back return to this step with its
                // state.
                if (getActivity() instanceof BlankActivity) {
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container_activity_blank_content, ConciergeReservationTimeFragment.newInstance(mReservation));
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // The view exists by now, so the update methods can find their rows. The rows are first
        // built from the arguments alone, and the task results rebuild them later.
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());
        setHasOptionsMenu(true);

        updateDurationButton();
        updateOverbookButton();
        updateWaitlistButton();
        updateNumberOfGuests();
        updateUI();

        // The step header reuses a PaymentStepView already sitting at child 0 of the header, or
        // creates a three-label one when the header is empty. If the header's first child is
        // something else, it is left untouched. Index 1 highlights the second label, the options
        // step.
        RelativeLayout relativeLayout = getActivity().findViewById(R.id.container_activity_blank_header);
        if (relativeLayout != null) {
            PaymentStepView paymentStepView = null;
            if (relativeLayout.getChildCount() > 0) {
                if (relativeLayout.getChildAt(0) instanceof PaymentStepView) {
                    paymentStepView = (PaymentStepView) relativeLayout.getChildAt(0);
                }
            } else {
                paymentStepView = new PaymentStepView(getContext());
                paymentStepView.setLabels(new String[]{getString(R.string.concierge_reservation_amenity).toUpperCase(), getString(R.string.concierge_reservation_options), getString(R.string.concierge_reservation_verify)});
                relativeLayout.removeAllViews();
                relativeLayout.addView(paymentStepView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

                int margin = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);
                paymentStepView.setPadding(margin, margin, margin, margin);
            }

            if (paymentStepView != null) {
                paymentStepView.setSelectedIndex(1);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Every start fetches again: the amenity list when no amenity is set, otherwise the
        // amenity detail, and the preferences every time. Any task of the same kind still running
        // is cancelled first.
        if (!mIsAmenitySet) {
            if (mAmenityGetTask != null) {
                mAmenityGetTask.cancel(true);
            }
            mAmenityGetTask = new AmenityGetTask();
            mAmenityGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (mAmenityDetailGetTask != null) {
                mAmenityDetailGetTask.cancel(true);
            }
            mAmenityDetailGetTask = new AmenityDetailGetTask();
            mAmenityDetailGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if (mPreferenceGetTask != null) {
            mPreferenceGetTask.cancel(true);
        }
        mPreferenceGetTask = new PreferenceGetTask();
        mPreferenceGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStop() {
        // The cancels are wrapped so that a failure is logged and super.onStop() still runs.
        try {
            if (mAmenityGetTask != null) {
                mAmenityGetTask.cancel(true);
            }
            if (mPreferenceGetTask != null) {
                mPreferenceGetTask.cancel(true);
            }
            if (mAmenityDetailGetTask != null) {
                mAmenityDetailGetTask.cancel(true);
            }
        } catch (Exception error) {
            Common.logException(error);
        }
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Uses the menu resource of the payment step flow; onOptionsItemSelected handles its home
        // and close items.
        inflater.inflate(R.menu.fragment_payment_one_time_step, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes back one step. Close asks for confirmation and then finishes the whole
        // activity, not just this fragment.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_close) {
            Common.showConfirmCancelDialog(getContext(), v -> getActivity().finish());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Refreshes only the two notification labels from the reservation, using the same formatting
     * as onCreateView.
     */
    private void updateUI() {

        mPhoneLabel.setText(mReservation != null && mReservation.getNotificationPhone() != null ? PhoneNumberUtils.formatNumber(mReservation.getNotificationPhone()) : "");
        mEmailLabel.setText(mReservation != null && mReservation.getNotificationEmail() != null ? mReservation.getNotificationEmail() : "");
    }

    private void updateDurationButton() {
        // Each call builds a fresh, hidden IconActionDropDown and binds it to the duration row.
        // Picking a position stores that index and the matching duration in minutes, then calls
        // this method again to rebuild the label. Any exception, such as a missing view, is logged
        // and the row is left as it was.
        try {
            IconActionDropDown actionDropDown = new IconActionDropDown(getContext());
            actionDropDown.setTitle(getString(R.string.concierge_reservation_duration));
            actionDropDown.setVisibility(View.GONE);
            actionDropDown.setOnOptionSelectedListener((view, title, position) -> {
                mSelectedDurationIndex = position;
                mReservation.setDuration(mAmenity.getDurations().get(position));
                updateDurationButton();
            });

            View durationButton = getView().findViewById(R.id.container_fragment_concierge_reservation_options_duration);
            TextView durationTitle = getView().findViewById(R.id.lbl_fragment_concierge_reservation_options_duration_title);
            TextView durationLabel = getView().findViewById(R.id.lbl_fragment_concierge_reservation_options_duration_message);

            // The label, title and click handler are set only once an amenity is set; before that,
            // the row keeps its layout defaults and has no handler.
            if (mAmenity != null && mIsAmenitySet) {
                ArrayList<String> durations = new ArrayList<>();
                if (mAmenity.getDurations() != null) {
                    for (int i = 0; i < mAmenity.getDurations().size(); i++) {
                        // Each duration in minutes is turned into words by
                        // getStringForMinuteDuration, so the option index lines up with
                        // getDurations().
                        durations.add(getStringForMinuteDuration(mAmenity.getDurations().get(i)));
                    }
                }
                actionDropDown.setOptions(durations);
                actionDropDown.setEnabled(true);

                // The label is the uppercased text of the selected duration, or empty when the
                // index is out of range. Example: 90 minutes becomes the hour part plus the
                // 30-minute part, uppercased, with the trailing space left by
                // getStringForMinuteDuration.
                String duration = mSelectedDurationIndex >= 0 && mSelectedDurationIndex < durations.size() && durations.get(mSelectedDurationIndex) != null ? durations.get(mSelectedDurationIndex).toUpperCase() : "";

                durationLabel.setText(getString(R.string.concierge_reservation_for) + " " + duration);
                durationTitle.setText(getString(R.string.concierge_reservation_booking, mAmenity.getAmenityName()));

                durationButton.setOnClickListener(v -> {
                    if (actionDropDown != null) {
                        actionDropDown.selectOption(mSelectedDurationIndex);
                        actionDropDown.showOptionsDialog();
                    }
                });
            }

            if (Common.IS_QA) {
                durationButton.setContentDescription(getString(R.string.acc_id_concierge_reservation_new_duration));
            }
        } catch (Exception error) {
            Common.logException(error);
        }
    }

    /**
     * Rebuilds the overbook row on every call. It is shown only when an amenity is set and the
     * reservation's amenity is overbookable, and its options are the reservation's current
     * overbook reasons. The chosen option's title text itself is stored as the reason, so
     * selectOption later looks it up by that same title.
     */
    private void updateOverbookButton() {
        try {
            IconActionDropDown actionDropDown = new IconActionDropDown(getContext());
            actionDropDown.setTitle(getString(R.string.concierge_reservation_overbooking));
            actionDropDown.setVisibility(View.GONE);
            actionDropDown.setOnOptionSelectedListener((view, title, position) -> {
                mReservation.setOverbookReason(title);
                updateOverbookButton();
            });

            View overbookButton = getView().findViewById(R.id.container_fragment_concierge_reservation_options_overbook);
            if (mAmenity != null && mIsAmenitySet && mReservation.getAmenity().isOverbookable()) {
                actionDropDown.setOptions(mReservation.getOverbookReasons());
                actionDropDown.setEnabled(true);

                TextView reasonView = getView().findViewById(R.id.lbl_fragment_concierge_reservation_options_overbook);
                // Shows the chosen reason, or the uppercased placeholder string when none has been
                // chosen yet.
                reasonView.setText(mReservation.getOverbookReason() != null && mReservation.getOverbookReason().length() > 0 ? mReservation.getOverbookReason() : getString(R.string.concierge_reservation_reason).toUpperCase());

                overbookButton.setVisibility(View.VISIBLE);
                overbookButton.setOnClickListener(v -> {
                    if (actionDropDown != null) {
                        if (mReservation.getOverbookReason() != null && mReservation.getOverbookReason().length() > 0) {
                            actionDropDown.selectOption(mReservation.getOverbookReason());
                        }
                        actionDropDown.showOptionsDialog();
                    }
                });
            } else {
                overbookButton.setVisibility(View.GONE);
                actionDropDown.setEnabled(false);
            }

            if (Common.IS_QA) {
                overbookButton.setContentDescription(getString(R.string.acc_id_concierge_reservation_new_overbook));
            }
        } catch (Exception error) {
            Common.logException(error);
        }
    }

    /**
     * Rebuilds the waitlist row, which appears only for an amenity that supports a waitlist. The
     * two options always come in the order show then don't show. A selection counts as "show" when
     * its title matches the first option's string, ignoring case, and only an actual change
     * updates the field and the reservation and rebuilds the row.
     */
    private void updateWaitlistButton() {
        try {
            IconActionDropDown actionDropDown = new IconActionDropDown(getContext());
            actionDropDown.setTitle(getString(R.string.concierge_reservation_waitlist));
            actionDropDown.setVisibility(View.GONE);
            actionDropDown.setOnOptionSelectedListener((view, title, position) -> {
                boolean option = title.equalsIgnoreCase(getString(R.string.concierge_reservation_waitlist_lower));
                if (mShowWaitlist != option) {
                    mShowWaitlist = option;
                    mReservation.setShowWaitlist(mShowWaitlist);
                    updateWaitlistButton();
                }
            });

            View waitlistButton = getView().findViewById(R.id.container_fragment_concierge_reservation_options_waitlist);
            TextView waitlistTextView = getView().findViewById(R.id.lbl_fragment_concierge_reservation_options_waitlist);
            if (mIsAmenitySet && mAmenity != null && mAmenity.isWaitlist()) {
                ArrayList<String> options = new ArrayList<>();
                options.add(getString(R.string.concierge_reservation_waitlist_lower));
                options.add(getString(R.string.concierge_reservation_waitlist_dont_show));
                actionDropDown.setOptions(options);
                actionDropDown.setEnabled(true);

                // Example: with mShowWaitlist false the label reads the uppercased don't-show
                // string, and the dialog opens with index 1 preselected.
                waitlistTextView.setText(mShowWaitlist ? getString(R.string.concierge_reservation_waitlist_lower).toUpperCase() : getString(R.string.concierge_reservation_waitlist_dont_show).toUpperCase());

                waitlistButton.setVisibility(View.VISIBLE);
                waitlistButton.setOnClickListener(v -> {
                    actionDropDown.selectOption(mShowWaitlist ? 0 : 1);
                    if (actionDropDown != null) {
                        actionDropDown.showOptionsDialog();
                    }

                });
            } else {
                waitlistButton.setVisibility(View.GONE);
                actionDropDown.setEnabled(false);
            }

            if (Common.IS_QA) {
                waitlistButton.setContentDescription(getString(R.string.acc_id_concierge_reservation_new_duration));
            }
        } catch (Exception error) {
            Common.logException(error);
        }
    }

    /**
     * Non-empty amenity instructions are loaded into the bottom bar, its narrative dialog is
     * opened, and the bar is shown; otherwise the bar stays hidden. Any exception is only printed.
     * It runs after the list task finds an amenity and after a successful detail fetch.
     */
    private void showInstruction() {
        try {
            if (mAmenity.getInstructions() != null && mAmenity.getInstructions().length() > 0) {
                mBottomMenuBar.setNarrativeText(mAmenity.getInstructions());
                mBottomMenuBar.showNarrativeDialog();
                mBottomMenuBar.setVisibility(View.VISIBLE);
                mBottomMenuBarContainer.setVisibility(View.VISIBLE);
            } else {
                mBottomMenuBar.setVisibility(View.GONE);
                mBottomMenuBarContainer.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The guest row is visible only for a set amenity with guest-based pricing. The method returns
     * early when there is no view, which can happen when a task finishes before the view exists.
     */
    private void updateNumberOfGuests() {
        if (getView() == null) {
            return;
        }

        try {
            View container = getView().findViewById(R.id.container_fragment_concierge_reservation_options_guests);

            container.setVisibility(mIsAmenitySet && mAmenity != null && mAmenity.isGuestBasedPricing() ? View.VISIBLE : View.GONE);

        } catch (Exception error) {
            Common.logException(error);
        }
    }

    // Duration helpers
    private String getStringForMinuteDuration(int minuteDuration) {
        // Splits the minutes into weeks (10080 = 7 × 1440), days (1440 = 24 × 60), hours and
        // leftover minutes. Only non-zero parts are appended, each followed by its singular or
        // plural resource string and a trailing space. Example: 1530 gives 0 weeks and 1 day with
        // 90 minutes left, which becomes 1 hour and 30 minutes. Zero or any negative input yields
        // an empty string.
        StringBuilder durationString = new StringBuilder();

        int weeks = minuteDuration / 10080;
        int remainingMinutes = minuteDuration % 10080;

        int days = remainingMinutes / 1440;
        remainingMinutes = remainingMinutes % 1440;

        int hours = remainingMinutes / 60;
        remainingMinutes = remainingMinutes % 60;

        if (weeks > 0) {
            durationString.append(weeks);
            durationString.append(" ");
            durationString.append(getString(weeks > 1 ? R.string.concierge_reservation_weeks : R.string.concierge_reservation_week));
            durationString.append(" ");
        }

        if (days > 0) {
            durationString.append(days);
            durationString.append(" ");
            durationString.append(getString(days > 1 ? R.string.concierge_reservation_days : R.string.concierge_reservation_day));
            durationString.append(" ");
        }

        if (hours > 0) {
            durationString.append(hours);
            durationString.append(" ");
            durationString.append(getString(hours > 1 ? R.string.concierge_reservation_hours : R.string.concierge_reservation_hour));
            durationString.append(" ");
        }

        if (remainingMinutes > 0) {
            durationString.append(remainingMinutes);
            durationString.append(" ");
            durationString.append(getString(remainingMinutes > 1 ? R.string.concierge_reservation_minutes : R.string.concierge_reservation_minute));
            durationString.append(" ");
        }

        return durationString.toString();
    }

    // Web service calls
    private class AmenityGetTask extends AsyncTask<Void, Void, Void> {

        /**
         * Fetches every reservable amenity and picks the one whose resource id matches the
         * reservation's amenity id. Errors in doInBackground are recorded on the web service
         * object and the task cancels itself, so AsyncTask runs onCancelled instead of
         * onPostExecute.
         */
        private final ConciergeReservationAmenityListGetWs mWebService = new ConciergeReservationAmenityListGetWs();

        @Override
        protected void onPreExecute() {
            if (getView() != null) {
                getView().announceForAccessibility(getString(R.string.loading_content));
            }
            // Blocks date selections in the listener until this task finishes or is cancelled.
            mIsTaskCompleted = false;
        }

        @Override
        protected Void doInBackground(Void... none) {
            try {
                mWebService.getReservationAmenityList(getActivity());
            } catch (RentCafeResidentException error) {
                mWebService.setErrorMessage(error.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException error) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception error) {
                Common.logException(error);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void webServiceResponse) {
            try {
                // Without a view the result is dropped and no row is updated.
                if (getView() == null) {
                    return;
                }
                mIsTaskCompleted = true;
                Common.hideProgressDialog(getActivity());
                getView().announceForAccessibility(getString(R.string.loading_finished));
                mAmenities.clear();

                // A timeout logs the user out. Any other error message stops processing, except
                // the no-resources message, which is handled like a normal empty result. The list
                // is cleared beforehand so results never pile up across repeated fetches.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() > 0 && !mWebService.getErrorMessage().contains("No Resources exist for given input values.")) {
                    mIsTaskCompleted = true;
                    Common.hideProgressDialog(getActivity());
                } else {
                    mAmenities.addAll(mWebService.getAmenities());
                    if (mAmenities.size() > 0) {
                        if (mReservation != null) {
                            mReservation.setOverbookReasons(mWebService.getOverbookReasons());
                            // The match runs only when the reservation already has an amenity
                            // name. The first amenity with the same resource id becomes both the
                            // reservation's and the fragment's amenity, and it resets daily mode
                            // and the default first duration.
                            if (mReservation.getAmenityName() != null) {
                                for (ReservationAmenity amenity : mAmenities) {
                                    if (amenity.getResourceId() == mReservation.getAmenityId()) {
                                        mReservation.setAmenity(amenity);
                                        mAmenity = mReservation.getAmenity();
                                        mIsAmenitySet = true;
                                        mIsDailyMode = mAmenity.isDaily();

                                        if (amenity.getDurations() != null && amenity.getDurations().size() > 0) {
                                            mReservation.setDuration(amenity.getDurations().get(0));
                                        }
                                        break;
                                    }
                                }
                            }
                        }

                        // Once an amenity is set, the detail fetch is started and every option row
                        // is rebuilt from the new amenity.
                        if (mIsAmenitySet) {
                            if (mAmenityDetailGetTask != null) {
                                mAmenityDetailGetTask.cancel(true);
                            }
                            mAmenityDetailGetTask = new AmenityDetailGetTask();
                            mAmenityDetailGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            updateDurationButton();
                            updateOverbookButton();
                            updateWaitlistButton();
                            updateNumberOfGuests();
                            updateUI();
                            showInstruction();
                        }
                    }
                }

                // Asks the activity to rebuild its options menu, but only if it is still alive.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().invalidateOptionsMenu();
                }

            } catch (Exception ex) {
                Common.logException(ex);
                mIsTaskCompleted = true;
                Common.hideProgressDialog(getActivity());
            }
        }

        @Override
        protected void onCancelled() {
            // Runs only while the fragment is still attached. A certificate error shows a dialog
            // whose callback starts a fresh copy of this task. Any other cancellation just
            // re-enables date selection and hides the progress dialog.
            try {
                if (isAdded()) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mAmenityGetTask = new AmenityGetTask();
                            mAmenityGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        mIsTaskCompleted = true;
                        Common.hideProgressDialog(getActivity());
                    }
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
        }

    }

    private class AmenityDetailGetTask extends AsyncTask<Void, Void, Void> {

        /**
         * Loads detail for the reservation's amenity, using the amenity object's resource id when
         * present and the reservation's stored amenity id otherwise. onPreExecute cancels the task
         * before any network work when no amenity is set, so callers can start it unconditionally.
         */
        private final ConciergeReservationAmenityDetailGetWs mWebService = new ConciergeReservationAmenityDetailGetWs();

        @Override
        protected void onPreExecute() {
            if (!mIsAmenitySet) {
                cancel(true);
            } else {
                if (getView() != null) {
                    getView().announceForAccessibility(getString(R.string.loading_content));
                }
            }
        }

        @Override
        protected Void doInBackground(Void... none) {
            try {
                mWebService.getResourceDetails(getActivity(), mReservation.getAmenity() != null ? mReservation.getAmenity().getResourceId() : mReservation.getAmenityId());
            } catch (RentCafeResidentException error) {
                mWebService.setErrorMessage(error.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException error) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception error) {
                Common.logException(error);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void response) {
            try {
                if (getView() == null) {
                    return;
                }

                Common.hideProgressDialog(getActivity());
                getView().announceForAccessibility(getString(R.string.loading_finished));

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() > 0) {
                    Common.hideProgressDialog(getActivity());
                } else {
                    // A successful call marks the detail as loaded. Overbook reasons are replaced
                    // only when the detail returns a non-empty list, so reasons from arguments or
                    // the list fetch survive otherwise; the instructions are then shown.
                    mIsAmenityDetailSet = true;
                    if (mWebService.getOverbookReasons() != null && mWebService.getOverbookReasons().size() > 0) {
                        mReservation.setOverbookReasons(mWebService.getOverbookReasons());
                        updateOverbookButton();
                        updateUI();
                    }
                    showInstruction();
                }

            } catch (Exception ex) {
                Common.logException(ex);
                Common.hideProgressDialog(getActivity());
            }
        }

        @Override
        protected void onCancelled() {
            // Same cancellation handling as the list task: a certificate error offers a retry with
            // a new task, and anything else only hides the progress dialog.
            try {
                if (isAdded()) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mAmenityDetailGetTask = new AmenityDetailGetTask();
                            mAmenityDetailGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        Common.hideProgressDialog(getActivity());
                    }
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

    private class PreferenceGetTask extends AsyncTask<Void, Void, Void> {

        /**
         * Loads the user's notification preferences. On success it copies the SMS phone and the
         * reservation email into the reservation and refreshes the labels. A null or empty error
         * message counts as success. Failures that cancel the task end silently, because no
         * cancellation handler is defined here.
         */
        private final ConciergePreferenceGetWs mWebService = new ConciergePreferenceGetWs();

        @Override
        protected void onPreExecute() {
            if (getView() != null) {
                getView().announceForAccessibility(getString(R.string.loading_content));
            }
        }

        @Override
        protected Void doInBackground(Void... none) {
            try {
                mWebService.getPreference(getActivity());
            } catch (RentCafeResidentException error) {
                mWebService.setErrorMessage(error.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException error) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception error) {
                Common.logException(error);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void response) {
            try {
                if (getView() == null) {
                    return;
                }

                getView().announceForAccessibility(getString(R.string.loading_finished));

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage() == null || mWebService.getErrorMessage().length() == 0) {
                    ConciergePreference preference = mWebService.getPreference();
                    // These values overwrite any phone and email carried by a passed reservation
                    // each time the fragment starts.
                    mReservation.setNotificationPhone(preference.getSMSPhoneNumber());
                    mReservation.setNotificationEmail(preference.getReservationNotificationEmail());

                    updateUI();
                }

            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }
}
