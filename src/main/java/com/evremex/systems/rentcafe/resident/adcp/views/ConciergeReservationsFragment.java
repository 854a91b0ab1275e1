/*
 * Shows the resident's concierge reservation history as a list loaded from a web service, with
 * pull-to-refresh, an add button and an info menu item. Each load goes through refreshList, which
 * cancels any running ReservationListGetTask and starts a new one on the thread pool; the task
 * calls ConciergeReservationListGetWs in the background, then on the UI thread replaces
 * mReservations, which ReservationAdapter renders grouped under day headers. The same response
 * supplies mCustomNarrative, which decides whether the info item is shown. Tapping a row opens a
 * detail fragment whose pay, cancel and edit callbacks return here and mark the list for reload;
 * creating a reservation runs in a separate activity whose result also triggers a reload.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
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

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.Reservation;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ConciergeReservationListGetWs;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements the pay and edit callback interfaces so the detail fragment opened from a row can
 * report back; each callback pops the back stack and sets a reload flag.
 */
public class ConciergeReservationsFragment extends Fragment implements Common.ConciergeReservationPayCallback, ConciergeReservationFragment.ConciergeReservationEditCallback {

    /**
     * Public name for this screen, available to code that looks it up by name.
     */
    public static final String FRAGMENT_NAME = "concierge_reservation_list";
    //Request codes
    private static final int INTENT_REQUEST_CODE_CREATE_RESERVATION = 400;
    //Data objects
    private final ArrayList<Reservation> mReservations = new ArrayList<>();
    //List adapters
    private ReservationAdapter mConciergeReservationListAdapter;
    //Async tasks and Metadata
    private ReservationListGetTask mListGetTask;
    /**
     * Set by every reservation callback so that onActivityCreated reloads the list when this
     * fragment's view is rebuilt after the back stack is popped.
     */
    private boolean mDidMakePayment = false;
    /**
     * Checked and reset alongside mDidMakePayment in onActivityCreated; no shown code sets it to
     * true.
     */
    private boolean mDidCreateNewReservation = false;
    /**
     * Info text from the last successful response; an empty or null value hides the info menu item
     * and makes the info action do nothing.
     */
    private String mCustomNarrative = "";

    /**
     * Plain factory with no arguments; the list state is loaded from the web service rather than
     * passed in.
     */
    public static ConciergeReservationsFragment newInstance() {
        return new ConciergeReservationsFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Menu items are hidden or shown later in onPrepareOptionsMenu, so the menu must be
        // enabled here for that callback to run.
        super.onCreate(savedInstanceState);
        //Set the fragment to display menu items
        setHasOptionsMenu(true);

        // Transition APIs exist only from API 21, so older devices get the default exit with no
        // slide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide slideExit = new Slide();
            // Resolves START to LEFT or RIGHT using the current layout direction, so in
            // right-to-left locales the list slides out on the right.
            slideExit.setSlideEdge(GravityCompat.getAbsoluteGravity(GravityCompat.START, getResources().getConfiguration().getLayoutDirection()));
            slideExit.setDuration(300);

            setExitTransition(slideExit);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_concierge_reservations, container, false);

        ((SwipeRefreshLayout) rootView.findViewById(R.id.refresh_fragment_concierge_reservations)).setOnRefreshListener(ConciergeReservationsFragment.this::refreshList);
        // The adapter reads the shared mReservations list directly, so it has nothing to show
        // until a load task fills that list and calls notifyDataSetChanged.
        mConciergeReservationListAdapter = new ReservationAdapter();
        RecyclerView rvReservations = rootView.findViewById(R.id.list_fragment_concierge_reservations);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setSmoothScrollbarEnabled(true);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rvReservations.setLayoutManager(llm);
        rvReservations.setVerticalScrollBarEnabled(true);
        rvReservations.setAdapter(mConciergeReservationListAdapter);

        View btnAdd = rootView.findViewById(R.id.btn_fragment_concierge_reservations_add);
        btnAdd.setContentDescription(getString(R.string.concierge_reservation_add));
        // The click does nothing unless the host is a BlankActivity and the view exists; see
        // onAddReservationButtonClicked.
        btnAdd.setOnClickListener(view -> onAddReservationButtonClicked());

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // Runs again when this fragment is brought back from the back stack, which is when the
        // reload flags set by the callbacks are read.
        super.onActivityCreated(savedInstanceState);

        // Hide the soft keyboard when navigating from fragment to fragment
        Common.hideSoftKeyboard(getActivity());

        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());

        // Reloads after a payment, cancel or edit callback, or when nothing has been loaded yet;
        // the flags are cleared first so a later view rebuild does not reload for the same event
        // again.
        if (mDidCreateNewReservation || mDidMakePayment || mReservations.size() == 0) {
            mDidMakePayment = false;
            mDidCreateNewReservation = false;
            refreshList();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start, including a return from another app; refreshList cancels any
        // task that onActivityCreated just began, so only one load finishes.
        refreshList();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check for user inactivity
        Common.checkUserInactivity(getActivity());

        Common.setCustomTitle(getActivity(), getString(R.string.menu_concierge_reservation_history));

        // The header lives in the host activity, so it is hidden only while both this view and the
        // activity exist; the status bar code below uses the activity without this check.
        if (getView() != null && getActivity() != null) {
            // Hide the activity header
            View activityHeader = getActivity().findViewById(R.id.container_activity_blank_header);

            if (activityHeader != null) {
                activityHeader.setVisibility(View.GONE);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // Set the status bar color
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For the create request, both OK and CANCELED reload the list, so backing out of the
        // create flow also refreshes; any other result code shows a general error snackbar,
        // whatever the request code.
        if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == INTENT_REQUEST_CODE_CREATE_RESERVATION) {
                refreshList();
            }
        } else {
            if (getView() != null) {
                Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onStop() {
        // Cancelling with interruption makes the task's onCancelled run instead of onPostExecute;
        // because a cancel from here sets no error code, message or failure flag, no error is
        // shown.
        try {
            if (mListGetTask != null) {
                mListGetTask.cancel(true);
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Only the info item from this menu is ever visible; onPrepareOptionsMenu hides everything
        // else it contains.
        inflater.inflate(R.menu.info, menu);
    }

    /**
     * Runs after each load, because onPostExecute calls invalidateOptionsMenu once
     * mCustomNarrative has been updated.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        //this method is called after invalidateOptionsMenu is called
        for (int i = 0; i < menu.size(); i++) {
            // Show the info button if info data exists
            if (menu.getItem(i).getItemId() == R.id.action_info) {
                menu.getItem(i).setVisible(mCustomNarrative != null && mCustomNarrative.length() > 0);
            } else {
                // Hide all other options menu items
                menu.getItem(i).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The info item counts as handled even when there is no narrative to show, so the
        // superclass never sees it.
        boolean handled = false;

        if (item.getItemId() == R.id.action_info) {
            if (mCustomNarrative != null && mCustomNarrative.length() > 0) {
                Common.createInformationDialog(getActivity(), "", mCustomNarrative);
            }
            handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void onAddReservationButtonClicked() {
        // The new reservation flow is started only when the host is a BlankActivity; in any other
        // host the button does nothing.
        if (getView() != null && getActivity() != null && getActivity() instanceof BlankActivity) {
            // Launch an intent to begin creating the new reservation
            onRevealAnimationCompleted();
        }
    }

    private void onRevealAnimationCompleted() {
        // Opens a fresh BlankActivity that reads the bundle to pick its first fragment (step one
        // of reservation creation), its title and the resident profile.
        Intent intent = new Intent(getActivity(), BlankActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
        bundle.putString("bundle_key_start_with_fragment_name", ConciergeReservationStepOneFragment.class.getCanonicalName());
        bundle.putString("bundle_key_fragment_title", getString(R.string.concierge_reservation));
        intent.putExtras(bundle);

        // The result comes back to onActivityResult under this request code, which triggers the
        // reload.
        startActivityForResult(intent, INTENT_REQUEST_CODE_CREATE_RESERVATION);
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Keeps at most one load running: the previous task is cancelled before being replaced, and
     * its onCancelled shows nothing unless it had already recorded an error.
     */
    private void refreshList() {
        if (mListGetTask != null) {
            mListGetTask.cancel(true);
        }

        mListGetTask = new ReservationListGetTask();
        mListGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onReservationPaid() {
        // Sets the reload flag, then pops every back stack entry (null name with INCLUSIVE),
        // returning to this list, whose onActivityCreated then reloads.
        mDidMakePayment = true;
        // Return to the previous fragment
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onReservationCanceled() {
        // Uses the same flag as payment, so a cancelled reservation also forces a reload when the
        // list comes back.
        mDidMakePayment = true;
        // Return to the previous fragment
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onReservationEdited() {
        // Editing is handled like payment: the same flag is set and the whole back stack is
        // popped, so the list reloads.
        mDidMakePayment = true;
        // Return to the previous fragment
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Renders mReservations in order; rows on the same day share one header, so the list is
     * expected to arrive from the web service already grouped by start date.
     */
    private class ReservationAdapter extends RecyclerView.Adapter<ReservationAdapter.ReservationViewHolder> {
        @Override
        public int getItemCount() {
            return mReservations.size();
        }

        @Override
        public ReservationViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false);
            return new ReservationViewHolder(listItem);
        }

        @Override
        public void onBindViewHolder(final ReservationViewHolder holder, final int position) {
            // Read for each bound row to get the property's time zone, which is used when
            // formatting the day header.
            ResidentProfile resProfile = Common.getResidentProfile(getActivity());

            final Reservation item = mReservations.get(position);
            Reservation previous = null;
            if (position > 0) {
                previous = mReservations.get(position - 1);
            }
            // The header is hidden when this row starts on the same day of year and year as the
            // row above. Example: rows at day 62, 10:00 and day 62, 14:00 of the same year show
            // one header; a row on day 62 of the next year still gets a header, because the year
            // is compared too.
            final boolean headerHidden = item != null && previous != null && item.getReservationStartDate().get(Calendar.DAY_OF_YEAR) == previous.getReservationStartDate().get(Calendar.DAY_OF_YEAR) && item.getReservationStartDate().get(Calendar.YEAR) == previous.getReservationStartDate().get(Calendar.YEAR);
            String dateFormat = "MMM d yyyy";
            // Resident profiles that use day-month-year order get "3 Mar 2024"-style headers
            // instead of "Mar 3 2024".
            if (Formatter.useDMYForDateFormat(getActivity())) {
                dateFormat = "d MMM yyyy";
            }

            holder.getHeader().setVisibility(headerHidden ? View.GONE : View.VISIBLE);
            holder.getHeader().setText(Formatter.fromCalendarToString(item != null ? item.getReservationStartDate() : null, dateFormat, resProfile.getPropertyTimeZone()));

            holder.getTitle().setText(item != null ? item.getAmenityName() : "");

            if (Common.IS_QA) {
                // In QA builds the accessibility ids get the row position, so test tools can pick
                // out each cell; this replaces the unnumbered ids set in the view holder.
                holder.getTitle().setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_title), position));
                holder.getDetail().setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_detail), position));
            }

            // Hour-only format for times on the hour, otherwise with minutes
            String startTimeFormat = "H:mm";
            // In day-month-year mode both patterns are 24-hour "H:mm", so the minute test below
            // has no effect there.
            String endTimeFormat = "H:mm";
            if (!Formatter.useDMYForDateFormat(getActivity())) {
                // The 12-hour mode uses the hour-only pattern "ha" for times on the hour and
                // "h:mma" otherwise, so a 9:00 to 10:30 slot is formatted with "ha" for the start
                // and "h:mma" for the end.
                startTimeFormat = "ha";
                endTimeFormat = "h:mma";
            }

            // The pattern is chosen per time by its own minutes: the startTimeFormat variable is
            // used for any time on the hour, the endTimeFormat variable for any time with minutes,
            // whether it is a start or an end.
            final String startTime = Formatter.fromCalendarToString(item != null ? item.getReservationStartDate() : null, item != null && item.getReservationStartDate().get(Calendar.MINUTE) == 0 ? startTimeFormat : endTimeFormat);
            final String endTime = Formatter.fromCalendarToString(item != null ? item.getReservationEndDate() : null, item != null && item.getReservationEndDate().get(Calendar.MINUTE) == 0 ? startTimeFormat : endTimeFormat);
            String detail = "";
            if (item != null) {
                // Status goes on the first line and the time range on the second, for example a
                // status line followed by "9AM - 10:30AM".
                detail = item.getStatus() + "\n" + startTime + " - " + endTime;
            } else {
                detail = startTime + " - " + endTime;
            }

            SpannableString ss = new SpannableString(detail);
            // A 1.0 relative size leaves the time range at the same size as the status line; the
            // span is added only when the text is non-empty and contains the range.
            if (ss.length() > 0 && detail.contains(startTime + " - " + endTime)) {
                ss.setSpan(new RelativeSizeSpan(1.0f), detail.indexOf(startTime + " - " + endTime), detail.indexOf(startTime + " - " + endTime) + (startTime + " - " + endTime).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            holder.getDetail().setText(ss);

            // The item is captured when the row is bound, so a tap opens the reservation that was
            // shown at bind time.
            holder.getItemView().setOnClickListener(view -> {
                @SuppressLint("CommitTransaction")
                final ConciergeReservationFragment reservationFragment = ConciergeReservationFragment.newInstance(item);
                // The detail fragment gets this list as its target; this class implements the pay
                // and edit callback interfaces.
                reservationFragment.setTargetFragment(ConciergeReservationsFragment.this, 0);

                @SuppressLint("CommitTransaction") final FragmentTransaction trans = ConciergeReservationsFragment.this.getFragmentManager().beginTransaction();
                trans.replace(R.id.container_activity_blank_content, reservationFragment, "concierge_reservation");
                // Added to the back stack so Back returns to this list; the callbacks above pop
                // this entry with POP_BACK_STACK_INCLUSIVE.
                trans.addToBackStack("concierge_reservation");
                trans.commit();
            });
        }

        /**
         * Finds the views of list_item_simple once, when the holder is created, so binding does
         * not search the layout again.
         */
        class ReservationViewHolder extends RecyclerView.ViewHolder {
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

            ReservationViewHolder(final View itemView) {
                super(itemView);

                mItemView = itemView;
                mHeader = (TextView) mItemView.findViewById(R.id.lbl_list_item_simple_header);
                mTitle = (TextView) mItemView.findViewById(R.id.lbl_list_item_simple_title);
                mDetail = (TextView) mItemView.findViewById(R.id.lbl_list_item_simple_detail);

                // The separator line is always hidden for these rows; the day headers mark the
                // groups instead.
                itemView.findViewById(R.id.view_list_item_simple_separator).setVisibility(View.GONE);

                if (Common.IS_QA) {
                    mTitle.setContentDescription(ConciergeReservationsFragment.this.getString(R.string.acc_id_general_list_cell_title));
                    mDetail.setContentDescription(ConciergeReservationsFragment.this.getString(R.string.acc_id_general_list_cell_detail));
                }
            }
        }
    }

    /**
     * Loads the list once per instance; a new instance is made for each refresh and for each
     * certificate retry. An exception in the background cancels the task, so errors reach the user
     * through onCancelled, while errors the web service only records end up in onPostExecute.
     */
    private class ReservationListGetTask extends AsyncTask<Void, Void, Void> {
        private final ConciergeReservationListGetWs mWebService = new ConciergeReservationListGetWs();
        /**
         * Set only for unexpected exceptions; onCancelled shows the general error message when
         * this is set.
         */
        private boolean mLoadFailed = false;

        @Override
        protected void onPreExecute() {
            if (getView() != null) {
                getView().announceForAccessibility(getString(R.string.loading_content));
                // A pull-to-refresh already shows its own spinner, so the list and empty label are
                // hidden and the full-screen progress bar shown only for loads not started by a
                // swipe.
                if (!((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_reservations)).isRefreshing()) {
                    getView().findViewById(R.id.list_fragment_concierge_reservations).setVisibility(View.GONE);
                    getView().findViewById(R.id.lbl_fragment_concierge_reservations_no_reservation).setVisibility(View.GONE);
                    getView().findViewById(R.id.progressbar_fragment_concierge_reservations).setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                // Fetches with the activity as context; the results and any error state stay
                // inside mWebService until the UI thread reads them.
                mWebService.getReservationList(getActivity());
            } catch (RentCafeResidentException ex) {
                // Resident errors carry a message for the user; it is saved on the web service so
                // that onCancelled can show it.
                mWebService.setErrorMessage(ex.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException e) {
                // A certificate error is turned into an error code so that onCancelled can offer
                // the certificate dialog with a retry.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                mLoadFailed = true;
                this.cancel(true);
            }

            return null;
        }

        /**
         * Runs only when the background step was not cancelled, so only error states the web
         * service recorded itself are handled here.
         */
        @Override
        protected void onPostExecute(final Void result) {
            try {
                if (getView() == null) {
                    // If the progress wheel refresh was triggered by clicking a button or opening the fragment, this fragment must be active when we land here
                    // If the progress wheel refresh was triggered by resuming the App, this fragment may not be active when we land here
                    return;
                }

                getView().announceForAccessibility(getString(R.string.loading_finished));

                ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_reservations)).setRefreshing(false);
                getView().findViewById(R.id.progressbar_fragment_concierge_reservations).setVisibility(View.GONE);
                getView().findViewById(R.id.lbl_fragment_concierge_reservations_error).setVisibility(View.GONE);

                // The old data is cleared before the error checks, so after a timeout or an error
                // message the adapter is left empty once notifyDataSetChanged runs.
                mReservations.clear();
                mCustomNarrative = mWebService.getCustomNarrative();

                // A timeout logs the resident out instead of showing an error; this is checked
                // before the error message.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() > 0) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else {
                    mReservations.addAll(mWebService.getReservations());

                    // An empty successful result shows the no-reservation label instead of the
                    // list.
                    if (mReservations.size() == 0) {
                        getView().findViewById(R.id.list_fragment_concierge_reservations).setVisibility(View.GONE);
                        getView().findViewById(R.id.lbl_fragment_concierge_reservations_error).setVisibility(View.GONE);
                        getView().findViewById(R.id.lbl_fragment_concierge_reservations_no_reservation).setVisibility(View.VISIBLE);
                    } else {
                        getView().findViewById(R.id.list_fragment_concierge_reservations).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.lbl_fragment_concierge_reservations_no_reservation).setVisibility(View.GONE);
                    }
                }

                if (mConciergeReservationListAdapter != null) {
                    mConciergeReservationListAdapter.notifyDataSetChanged();
                }

                if (getActivity() != null && !getActivity().isFinishing()) {
                    // Rebuilds the options menu so onPrepareOptionsMenu sees the new
                    // mCustomNarrative; skipped while the activity is finishing.
                    getActivity().invalidateOptionsMenu();
                }
            } catch (Exception ex) {
                Common.logException(ex);
                // Any failure while updating the views falls back to the general error message.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (isAdded()) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // The dialog's callback starts a fresh task and stores it in mListGetTask,
                        // so a later refresh or onStop can cancel the retry.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mListGetTask = new ReservationListGetTask();
                            mListGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0) {
                        onAsyncTaskFailed(mWebService.getErrorMessage());
                    } else if (mLoadFailed) {
                        onAsyncTaskFailed(getString(R.string.err_msg_general));
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        private void onAsyncTaskFailed(final String errorMessage) {
            try {
                // The error label is shown only when the list is hidden, which happens on loads
                // not started by a swipe; after a failed pull-to-refresh the list stays on screen
                // and the label stays hidden.
                if (getView() != null) {
                    ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_reservations)).setRefreshing(false);
                    getView().findViewById(R.id.progressbar_fragment_concierge_reservations).setVisibility(View.GONE);
                    getView().findViewById(R.id.lbl_fragment_concierge_reservations_no_reservation).setVisibility(View.GONE);

                    if (getView().findViewById(R.id.list_fragment_concierge_reservations).getVisibility() == View.GONE) {
                        TextView tv = (TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservations_error);
                        tv.setVisibility(View.VISIBLE);
                        tv.setText(errorMessage);
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }
}
