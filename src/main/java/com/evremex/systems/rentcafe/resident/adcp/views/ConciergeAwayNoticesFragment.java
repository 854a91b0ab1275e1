/*
 * Shows the signed-in resident's away notices as a date-grouped list and lets them open the editor
 * to add or change one. An AwayNoticeListGetTask fetches the list in the background and copies it
 * into mAwayNotices, which the adapter reads directly. The task runs on first display, on
 * swipe-to-refresh, and after the editor reports a change. The editor is
 * ConciergeAwayNoticeFragment with this fragment as its target; its callbacks set a flag and pop
 * the back stack, and the next onActivityCreated sees the flag and reloads. The web service's
 * custom narrative decides whether the info menu item is shown.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.AwayNotice;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ConciergeAwayNoticeListGetWs;

import java.util.ArrayList;

/**
 * Implements the editor's callback interface so ConciergeAwayNoticeFragment, given this fragment
 * as its target, can report a create or an edit back here.
 */
public class ConciergeAwayNoticesFragment extends Fragment implements ConciergeAwayNoticeFragment.ConciergeAwayNoticeEditCallback {

    // region -- CONSTANTS --

    public static final String FRAGMENT_NAME = "concierge_away_notices";

    /**
     * Used as the starting value of mCustomNarrative and as the empty title of the info dialog.
     */
    private static final String EMPTY_STRING = "";

    // endregion

    // region -- VARIABLES --

    private AwayNoticeListGetTask mListGetTask;

    /**
     * Created in onCreateView, so it is null before the first view exists; the later calls that
     * notify it check for that.
     */
    private ConciergeAwayNoticeListAdapter mConciergeAwayNoticeListAdapter;

    /**
     * Backing list shared by the task and the adapter. It is changed only in onPostExecute, which
     * runs on the main thread, and each change is followed by notifyDataSetChanged. Being a field,
     * it outlives view re-creation, so returning from the editor keeps the rows already loaded.
     */
    private final ArrayList<AwayNotice> mAwayNotices = new ArrayList<>();

    /**
     * Set by the editor callbacks and read and reset in onActivityCreated, which decides from them
     * whether to reload.
     */
    private boolean mDidEditAwayNotice = false;
    private boolean mDidCreateAwayNotice = false;
    /**
     * Refreshed from the web service after every completed fetch; a non-empty value shows the info
     * menu item and is the body of its dialog.
     */
    private String mCustomNarrative = EMPTY_STRING;

    // endregion

    // region -- ACTIVITY METHODS --

    @NonNull
    public static ConciergeAwayNoticesFragment newInstance() {
        // Takes no arguments; all state is loaded over the network after the view exists.
        return new ConciergeAwayNoticesFragment();
    }

    // endregion

    // region -- FRAGMENT METHODS --

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for the info item.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_concierge_away_notices, container, false);

        final SwipeRefreshLayout refreshLayout = view.findViewById(R.id.refresh_fragment_concierge_away_notices);
        // A pull always starts a fresh task after cancelling the running one, so mListGetTask
        // points at the newest task. onCancelled uses that to ignore tasks that were replaced.
        refreshLayout.setOnRefreshListener(() -> {
            if (mListGetTask != null) {
                mListGetTask.cancel(true);
            }

            mListGetTask = new AwayNoticeListGetTask();
            mListGetTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        });
        // The adapter has no list of its own; getItemCount and onBindViewHolder read mAwayNotices.
        mConciergeAwayNoticeListAdapter = new ConciergeAwayNoticeListAdapter();

        final RecyclerView awayNoticeRecyclerView = view.findViewById(R.id.list_fragment_concierge_away_notices);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        awayNoticeRecyclerView.setLayoutManager(linearLayoutManager);
        awayNoticeRecyclerView.setVerticalScrollBarEnabled(true);
        awayNoticeRecyclerView.setAdapter(mConciergeAwayNoticeListAdapter);

        final View addAwayNoticeButton = view.findViewById(R.id.btn_fragment_concierge_away_notices_add);
        // The add button and each row both open ConciergeAwayNoticeFragment; the button goes
        // through onRevealAnimationCompleted, which passes id 0.
        addAwayNoticeButton.setOnClickListener(v -> {

            // open the edit fragment for a new away notice
            onRevealAnimationCompleted();
        });

        // Tints the button's background with the secondary colour using SRC_IN, which keeps the
        // shape and replaces its colour. It is skipped when the view has no background.
        if (addAwayNoticeButton.getBackground() != null) {
            addAwayNoticeButton.getBackground()
                    .setColorFilter(ColorManager.getInstance()
                            .getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        }

        // Content descriptions are set only when Common.IS_QA is on.
        if (Common.IS_QA) {
            addAwayNoticeButton.setContentDescription(getString(R.string.acc_id_concierge_guest_add));
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());

        // log the page view
        Common.logAnalyticContentView(getActivity(), this.getClass()
                .getSimpleName(), Common.AnalyticsContentType.Concierge.name());

        // This runs each time the view is re-created, including on return from the editor. It
        // reloads after a create or edit, or when the list is empty (first display, or the last
        // fetch gave no rows or failed). Otherwise it only rebinds the rows already held. For
        // example, with 3 notices loaded and the editor closed without changes, no request is
        // made.
        if (mDidEditAwayNotice || mDidCreateAwayNotice || mAwayNotices.size() == 0) {
            // Only the create flag shows this snackbar; an edit reloads silently.
            if (mDidCreateAwayNotice && getView() != null) {

                final Snackbar snackbar = Snackbar.make(getView(), getString(R.string.concierge_away_notice_updated), Snackbar.LENGTH_LONG);
                snackbar.show();
            }
            // Both flags are cleared before the fetch, so a later return without changes does not
            // reload again.
            mDidEditAwayNotice = false;
            mDidCreateAwayNotice = false;

            // get the away notice list
            if (mListGetTask != null) {
                mListGetTask.cancel(true);
            }

            // Any earlier task is cancelled just above, so only this one can still update the
            // screen.
            mListGetTask = new AwayNoticeListGetTask();
            mListGetTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else if (mConciergeAwayNoticeListAdapter != null) {
            mConciergeAwayNoticeListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.checkUserInactivity(getActivity());

        // update the title
        Common.setCustomTitle(getActivity(), getString(R.string.menu_concierge_away_notices));

        // Window.setStatusBarColor exists from API 21 (Lollipop), and the status bar colour only
        // takes effect with the system-bar-background flag added first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // change status bar color
            final Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance()
                    .getColor(getActivity(), R.color.background_dark_content));
        }

        // The overlay section is hidden again on every resume.
        if (getView() != null) {
            final View hiddenOverlaySection = getView().findViewById(R.id.section_fragment_concierge_away_notices_overlay);
            hiddenOverlaySection.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        // Cancelling makes AsyncTask run onCancelled instead of onPostExecute when the task
        // finishes. Failures here are only logged so that super.onStop still runs.
        try {
            if (mListGetTask != null) {
                mListGetTask.cancel(true);
            }
        } catch (final Exception ex) {
            Common.logException(ex);
        }

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.info, menu);
    }

    /**
     * Every menu item is hidden except action_info, which shows only when the narrative is
     * non-empty. onPostExecute calls invalidateOptionsMenu, so this runs again after each fetch.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        final int size = menu.size();
        for (int i = 0; i < size; i++) {
            if (menu.getItem(i)
                    .getItemId() == R.id.action_info) {
                menu.getItem(i)
                        .setVisible(mCustomNarrative != null && mCustomNarrative.length() > 0);
            } else {
                menu.getItem(i)
                        .setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Only action_info is handled here; other items go to the superclass. The item is consumed
        // even when the narrative is empty and no dialog opens.
        boolean consume = false;
        if (item.getItemId() == R.id.action_info) {

            if (mCustomNarrative != null && mCustomNarrative.length() > 0) {
                Common.createInformationDialog(getActivity(), EMPTY_STRING, mCustomNarrative);
            }
            consume = true;
        }

        return consume || super.onOptionsItemSelected(item);
    }

    // endregion

    // region -- HELPER METHODS --

    private void onRevealAnimationCompleted() {
        // Clearing the exit and reenter transitions (API 21+) makes the swap to the editor and
        // back happen without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setExitTransition(null);
            setReenterTransition(null);
        }

        // The add path passes id 0, while a row tap passes that notice's getAwayNoticeId().
        final ConciergeAwayNoticeFragment fragment = ConciergeAwayNoticeFragment.newInstance(0);
        // Setting the target fragment lets the editor call onAwayNoticeCreated and
        // onAwayNoticeEditCompleted on this instance.
        fragment.setTargetFragment(this, 0);

        final FragmentManager fragmentManager = getFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replacing rather than adding destroys this fragment's view but keeps the instance and
        // its fields. Popping the named back-stack entry re-creates the view and runs
        // onActivityCreated again, which is where the flags are read.
        fragmentTransaction.replace(R.id.container_activity_blank_content, fragment, "concierge_away_notice");
        fragmentTransaction.addToBackStack("concierge_away_notice");
        fragmentTransaction.commit();
    }

    // endregion

    // region -- CLASSES --

    private class AwayNoticeListGetTask extends AsyncTask<Void, Void, Void> {

        // region -- VARIABLES --

        private final ConciergeAwayNoticeListGetWs mWebService = new ConciergeAwayNoticeListGetWs();

        // endregion

        // region -- TASK METHODS --

        @Override
        protected void onPreExecute() {
            // A swipe-started load keeps the current rows visible under the refresh spinner. Any
            // other load hides the list and labels and shows the full progress section.
            if (getView() != null && !((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_away_notices)).isRefreshing()) {
                getView().findViewById(R.id.list_fragment_concierge_away_notices)
                        .setVisibility(View.GONE);
                getView().findViewById(R.id.lbl_fragment_concierge_away_notices_no_notice)
                        .setVisibility(View.GONE);
                getView().findViewById(R.id.lbl_fragment_concierge_away_notices_error)
                        .setVisibility(View.GONE);
                getView().findViewById(R.id.section_fragment_concierge_away_notices_progress_bar)
                        .setVisibility(View.VISIBLE);
            }
        }

        @Nullable
        @Override
        protected Void doInBackground(final Void... params) {
            try {
                // The web service object keeps its own results and error state; later steps read
                // them from mWebService, not from the return value.
                mWebService.getAwayNoticeList(getActivity());
            } catch (final RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                // Cancelling here routes the result to onCancelled instead of onPostExecute, which
                // then reads the error message or code stored just above.
                cancel(true);
            } catch (final RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (final Exception ex) {
                // Unexpected failures leave no message or code on the web service, so onCancelled
                // falls back to the general error text.
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void aResult) {
            try {
                // The view may be gone if the user has left; then nothing is updated.
                if (getView() == null) {
                    return;
                }

                ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_away_notices)).setRefreshing(false);
                getView().findViewById(R.id.section_fragment_concierge_away_notices_progress_bar)
                        .setVisibility(View.GONE);
                getView().findViewById(R.id.lbl_fragment_concierge_away_notices_error)
                        .setVisibility(View.GONE);

                // The list is cleared before any branch, so after a timeout or error message it
                // stays empty and the adapter shows no rows.
                mAwayNotices.clear();
                // The narrative is taken whatever the outcome, before the error checks.
                mCustomNarrative = mWebService.getCustomNarrative();

                // A timeout error code logs the user out instead of showing an error.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else {
                    // A non-empty error message means the call failed, even though no exception
                    // was thrown.
                    if (mWebService.getErrorMessage()
                            .length() > 0) {
                        onAsyncTaskFailed(mWebService.getErrorMessage());
                    } else {
                        mAwayNotices.addAll(mWebService.getAwayNotices());
                        // An empty result shows the "no notice" label in place of the list.
                        if (mAwayNotices.size() == 0) {
                            getView().findViewById(R.id.list_fragment_concierge_away_notices)
                                    .setVisibility(View.GONE);
                            getView().findViewById(R.id.lbl_fragment_concierge_away_notices_no_notice)
                                    .setVisibility(View.VISIBLE);
                        } else {
                            getView().findViewById(R.id.list_fragment_concierge_away_notices)
                                    .setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.lbl_fragment_concierge_away_notices_no_notice)
                                    .setVisibility(View.GONE);
                        }
                    }
                }

                // Notified in every branch, including the cleared error cases, so the RecyclerView
                // never shows rows that are no longer in mAwayNotices.
                if (mConciergeAwayNoticeListAdapter != null) {
                    mConciergeAwayNoticeListAdapter.notifyDataSetChanged();
                }

                // Rebuilds the menu so onPrepareOptionsMenu picks up the new narrative; skipped if
                // the activity is gone or finishing.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().invalidateOptionsMenu();
                }
            } catch (final Exception ex) {
                Common.logException(ex);
                // Any failure while updating the views falls back to the general error message.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Skips tasks that are detached or have been replaced. For example, two quick
                // swipes cancel the first task, and because mListGetTask now points at the second,
                // the first returns here without showing an error.
                if (!isAdded() || mListGetTask != this) {
                    return;
                }

                // For a certificate error a dialog is shown instead, and its callback retries with
                // a new task, which also becomes mListGetTask.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mListGetTask = new AwayNoticeListGetTask();
                        mListGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage()
                        .length() > 0) {
                    // Shows the server-provided message, or below it the general error text.
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else {
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            } catch (final Exception e) {
                Common.logException(e);
            }
        }

        // endregion

        // region -- HELPER METHODS --

        private void onAsyncTaskFailed(final String message) {
            try {
                if (getView() != null) {
                    ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_away_notices)).setRefreshing(false);
                    getView().findViewById(R.id.section_fragment_concierge_away_notices_progress_bar)
                            .setVisibility(View.GONE);
                    getView().findViewById(R.id.lbl_fragment_concierge_away_notices_no_notice)
                            .setVisibility(View.GONE);

                    // If the list is hidden (first load, or after an empty result) the error goes
                    // in the inline label. If rows are visible, as on a swipe refresh, a snackbar
                    // is used so the rows stay on screen.
                    if (getView().findViewById(R.id.list_fragment_concierge_away_notices)
                            .getVisibility() == View.GONE) {
                        final TextView errorLabel = getView().findViewById(R.id.lbl_fragment_concierge_away_notices_error);
                        errorLabel.setVisibility(View.VISIBLE);
                        errorLabel.setText(message);
                    } else {
                        final Snackbar snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                }
            } catch (final Exception ex) {
                Common.logException(ex);
            }
        }

        // endregion
    }

    /**
     * The adapter has no data of its own and reads the enclosing fragment's mAwayNotices on every
     * call.
     */
    private class ConciergeAwayNoticeListAdapter extends RecyclerView.Adapter<ConciergeAwayNoticeListAdapter.ConciergeAwayNoticeViewHolder> {

        @Override
        public int getItemCount() {
            return mAwayNotices.size();
        }

        @NonNull
        @Override
        public ConciergeAwayNoticeViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, final int i) {
            // Every row uses list_item_simple, which holds a header, a title and a detail line.
            return new ConciergeAwayNoticeViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_item_simple, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final ConciergeAwayNoticeViewHolder holder, final int position) {

            // get the current and previous item
            final AwayNotice current = mAwayNotices.get(position);
            AwayNotice previous = null;
            if (position > 0) {
                previous = mAwayNotices.get(position - 1);
            }

            // check if the date has been set
            boolean hasDateSet = true;
            // A null notice or a null start date marks the row as undated, and an undated row
            // never shows a header.
            if (current == null || current.getStartDate() == null) {
                hasDateSet = false;
            }

            // evaluate the start date
            boolean shouldShowHeader = hasDateSet;
            // A dated row shows a header unless the row before it has the same start date, so a
            // header appears once per run of equal dates in list order. For example, start dates
            // A, A, B show headers on rows 0 and 2. A row whose predecessor has no date always
            // shows its header.
            if (shouldShowHeader && previous != null && previous.getStartDate() != null) {
                shouldShowHeader = !previous.getStartDate()
                        .equals(current.getStartDate());
            }
            holder.getHeader()
                    .setVisibility(shouldShowHeader ? View.VISIBLE : View.GONE);
            // The header text is set even when it is hidden. The weekday pattern puts the day
            // before or after the month according to useDMYForDateFormat.
            holder.getHeader()
                    .setText(Formatter.fromCalendarToString(current.getStartDate(), Formatter.useDMYForDateFormat(getActivity()) ?
                            "EEEE d MMM yyyy" : "EEEE MMM d, yyyy"));

            // set values in views
            holder.getTitle()
                    .setText(current.getName());

            if (Common.IS_QA) {
                holder.getTitle()
                        .setContentDescription(getString(R.string.acc_id_general_list_cell_title, position));
                holder.getDetail()
                        .setContentDescription(getString(R.string.acc_id_general_list_cell_detail, position));
            }

            String format;
            if (Formatter.useDMYForDateFormat(getActivity())) {
                format = "d MMM yyyy";
            } else {
                format = "MMM d, yyyy";
            }

            // Builds the detail line as "start - end", using the same pattern for both dates. The
            // separator is added only when the start text is non-empty, and the end is appended
            // only when an end date exists.
            final StringBuilder startDateBuilder = new StringBuilder(Formatter.fromCalendarToString(current.getStartDate(), format));
            if (current.getEndDate() != null) {
                if (startDateBuilder.length() > 0) {
                    startDateBuilder.append(" - ");
                }

                startDateBuilder.append(Formatter.fromCalendarToString(current.getEndDate(), format));
            }
            holder.getDetail()
                    .setText(startDateBuilder);

            // set the onclick listener
            holder.getItemView()
                    .setOnClickListener(view -> {

                        // Opens the editor for this row's notice, with the same target, container
                        // and back-stack name as the add path.
                        final ConciergeAwayNoticeFragment fragment = ConciergeAwayNoticeFragment.newInstance(current.getAwayNoticeId());
                        fragment.setTargetFragment(ConciergeAwayNoticesFragment.this, 0);

                        final FragmentManager fragmentManager = getFragmentManager();
                        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.container_activity_blank_content, fragment, "concierge_away_notice");
                        fragmentTransaction.addToBackStack("concierge_away_notice");
                        fragmentTransaction.commit();
                    });
        }

        // region -- CLASSES --

        class ConciergeAwayNoticeViewHolder extends RecyclerView.ViewHolder {

            // region -- VARIABLES --

            private final View mItemView;
            private final TextView mHeader;
            private final TextView mTitle;
            private final TextView mDetail;

            // endregion

            // region -- GETTER/SETTERS --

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

            // endregion

            // region -- CONSTRUCTORS --

            ConciergeAwayNoticeViewHolder(@NonNull final View itemView) {
                super(itemView);

                // The three labels are looked up once here so binding does not repeat
                // findViewById.
                mItemView = itemView;
                mHeader = itemView.findViewById(R.id.lbl_list_item_simple_header);
                mTitle = itemView.findViewById(R.id.lbl_list_item_simple_title);
                mDetail = itemView.findViewById(R.id.lbl_list_item_simple_detail);
            }

            // endregion
        }

        // endregion
    }

    // endregion

    // region -- CONFIGURATION METHODS --


    @Override
    public void onAwayNoticeCreated() {
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back-stack entry,
        // not just the editor. The flag set here is read when onActivityCreated runs again, and it
        // triggers the reload and the snackbar.
        mDidCreateAwayNotice = true;

        // clear the back stack
        final FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onAwayNoticeEditCompleted() {
        // Same as the create callback, but the edit flag reloads without showing a snackbar.
        mDidEditAwayNotice = true;

        // clear the back stack
        final FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    // endregion
}
