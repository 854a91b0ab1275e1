/*
 * Shows a swipe-to-refresh list of authorized guests loaded from a web service, and opens screens
 * to add a guest or view one. A load starts from onActivityCreated or a swipe, always cancelling
 * the tracked GuestGetTask first. The task calls the web service off the UI thread, then on the UI
 * thread copies guests and states into the shared lists mGuests and mStates. It then refreshes the
 * adapter, which reads mGuests directly, and the options menu. Child screens get this fragment as
 * their target; their callbacks set a flag and pop the back stack, so the next onActivityCreated
 * reloads. Errors end in an inline label or a Snackbar, chosen by whether the list is showing.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.AuthorizedGuest;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ConciergeAuthorizedGuestListGetWs;

import java.util.ArrayList;
import java.util.Locale;

public class ConciergeAuthorizedGuestsFragment extends Fragment implements ConciergeAuthorizedGuestEditFragment.ConciergeAuthorizedGuestEditCallback {

    /**
     * Used as the back-stack transaction tag when a guest's detail screen is opened from a row
     * click.
     */
    public static final String FRAGMENT_NAME = "concierge_authorized_guest_list";
    /**
     * Backing list for the adapter, which reads it by index, so every change here must be followed
     * by notifyDataSetChanged; it is cleared and refilled only in onPostExecute.
     */
    private final ArrayList<AuthorizedGuest> mGuests = new ArrayList<>();
    /**
     * Replaced only after a successful load, then handed to both the create screen and the detail
     * screen.
     */
    private final ArrayList<String> mStates = new ArrayList<>();
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * The single load task this fragment tracks; each new load cancels the old one before
     * overwriting this reference.
     */
    private GuestGetTask mGuestGetTask;
    private ConciergeAuthorizedGuestListAdapter mConciergeAuthorizedGuestListAdapter;
    /**
     * Set by the edit and create callbacks, then read and reset in onActivityCreated to force a
     * reload when this screen is shown again.
     */
    private boolean mDidEditGuests = false;
    private boolean mDidCreateNewGuest = false;
    /**
     * Taken from the web service after every finished load, including failed ones; an empty or
     * null value hides the info menu item.
     */
    private String mCustomNarrative = "";

    public static ConciergeAuthorizedGuestsFragment newInstance() {
        return new ConciergeAuthorizedGuestsFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_concierge_authorized_guests, container, false);
        mRefreshLayout = view.findViewById(R.id.refresh_fragment_concierge_authorized_guests);
        // While the swipe spinner is showing, onPreExecute skips hiding the list and the progress
        // dialog, so a pull refresh keeps the old rows visible until results arrive.
        mRefreshLayout.setOnRefreshListener(() -> {
            if (null != mGuestGetTask) {
                mGuestGetTask.cancel(true);
            }
            mGuestGetTask = new GuestGetTask();
            mGuestGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
        mConciergeAuthorizedGuestListAdapter = new ConciergeAuthorizedGuestListAdapter();
        RecyclerView guestList = view.findViewById(R.id.list_fragment_concierge_authorized_guests);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        guestList.setLayoutManager(layoutManager);
        guestList.setVerticalScrollBarEnabled(true);
        guestList.setAdapter(mConciergeAuthorizedGuestListAdapter);
        View addGuest = view.findViewById(R.id.btn_fragment_concierge_authorized_guests_add);
        // Opens the create screen; no guest is passed, only the cached states.
        addGuest.setOnClickListener(v -> onRevealAnimationCompleted());
        // The background drawable may be absent, so the tint is applied only when one exists.
        if (null != addGuest.getBackground()) {
            addGuest.getBackground().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        }
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());
        // Reloads after a create or edit, or when nothing is cached. An empty result therefore
        // refetches on every rebuild. Example: returning from a create with three cached guests
        // shows the Snackbar, resets both flags and fetches again. Otherwise the cached list is
        // only rebound to the new view.
        if (mDidCreateNewGuest || mDidEditGuests || (0 == mGuests.size())) {
            if (mDidCreateNewGuest && null != getView()) {
                Snackbar.make(getView(), getString(R.string.concierge_guest_created), Snackbar.LENGTH_LONG).show();
            }
            // The flags are cleared before the fetch so a later view rebuild with no edits reuses
            // the cached list.
            mDidEditGuests = false;
            mDidCreateNewGuest = false;
            if (null != mGuestGetTask) {
                mGuestGetTask.cancel(true);
            }
            mGuestGetTask = new GuestGetTask();
            mGuestGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (null != mConciergeAuthorizedGuestListAdapter) {
            mConciergeAuthorizedGuestListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.checkUserInactivity(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string.menu_concierge_authorized_guests));
        // Assumes the host activity is an AppCompatActivity; the action bar itself may still be
        // null.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (null != actionBar) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark)));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle("");
        }
        // Status bar coloring needs API 21 or newer, so older devices keep their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
        // The overlay section is hidden again on each resume.
        if (null != getView()) {
            getView().findViewById(R.id.section_fragment_concierge_authorized_guests_overlay).setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        // Cancelling here makes AsyncTask route the result to onCancelled instead of
        // onPostExecute; any exception is logged so super.onStop still runs.
        try {
            if (null != mGuestGetTask) {
                mGuestGetTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.info, menu);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Hides every item except the info item, which shows only while a custom narrative exists;
        // invalidateOptionsMenu after each load re-runs this check.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.action_info) {
                menu.getItem(i).setVisible((null != mCustomNarrative) && (0 < mCustomNarrative.length()));
            } else {
                menu.getItem(i).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handledItem = false;
        int itemId = item.getItemId();
        // The info item counts as handled even when there is no narrative to show.
        if (itemId == R.id.action_info) {
            handledItem = true;
            if ((null != mCustomNarrative) && (0 < mCustomNarrative.length())) {
                Common.createInformationDialog(getActivity(), "", mCustomNarrative);
            }
        } else {
            handledItem = super.onOptionsItemSelected(item);
        }
        return handledItem;
    }

    private void onRevealAnimationCompleted() {
        // Transitions are cleared on API 21 and newer before this fragment is replaced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setExitTransition(null);
            setReenterTransition(null);
        }
        // A null guest opens the editor in create mode; setting the target lets the editor reach
        // this fragment's callbacks.
        ConciergeAuthorizedGuestEditFragment editGuest = ConciergeAuthorizedGuestEditFragment.newInstance(null, mStates);
        editGuest.setTargetFragment(this, 0);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The back-stack entry lets Back return to this list, which rebuilds its view and runs
        // onActivityCreated again.
        transaction.replace(R.id.container_activity_blank_content, editGuest, "concierge_authorized_guest_edit");
        transaction.addToBackStack("concierge_authorized_guest_edit");
        transaction.commit();
    }

    @Override
    public void onAuthorizedGuestEditCompleted() {
        mDidEditGuests = true;
        // Popping with a null name and the inclusive flag clears the entire back stack. The flag
        // set above then triggers a reload when this fragment's view is rebuilt.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onAuthorizedGuestCreated() {
        // Besides reloading, this flag makes onActivityCreated show the guest-created Snackbar.
        mDidCreateNewGuest = true;
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Keeps no list of its own; it binds rows straight from mGuests and groups consecutive guests
     * by the first letter of their names.
     */
    private class ConciergeAuthorizedGuestListAdapter extends RecyclerView.Adapter<ConciergeAuthorizedGuestListAdapter.ConciergeAuthorizedGuestViewHolder> {

        ConciergeAuthorizedGuestListAdapter() {
            super();
        }

        @Override
        public int getItemCount() {
            return mGuests.size();
        }

        @Override
        public ConciergeAuthorizedGuestViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false);
            return new ConciergeAuthorizedGuestViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ConciergeAuthorizedGuestViewHolder holder, final int position) {
            // The neighbouring guests decide whether this row opens a new letter group and whether
            // a separator follows it.
            AuthorizedGuest guest = mGuests.get(position), previousGuest = null, nextGuest = null;
            if (0 < position) {
                previousGuest = mGuests.get(position - 1);
            }
            if ((position + 1) < mGuests.size()) {
                nextGuest = mGuests.get(position + 1);
            }
            // Compares first letters after upper-casing with Locale.US; either name being null or
            // empty yields false. Example: for Anna, Adam, Ben, Adam hides its header because its
            // previous guest also starts with A. Anna shows a separator, and Adam shows none
            // because Ben follows.
            boolean prevSameLetter = (null != previousGuest) && (null != previousGuest.getFullName()) && (0 < previousGuest.getFullName().length()) && (null != guest) && (null != guest.getFullName()) && (0 < guest.getFullName().length()) && (previousGuest.getFullName().toUpperCase(Locale.US).charAt(0) == guest.getFullName().toUpperCase(Locale.US).charAt(0));
            boolean nextSameLetter = (null != nextGuest) && (null != nextGuest.getFullName()) && (0 < nextGuest.getFullName().length()) && (null != guest) && (null != guest.getFullName()) && (0 < guest.getFullName().length()) && (nextGuest.getFullName().toUpperCase(Locale.US).charAt(0) == guest.getFullName().toUpperCase(Locale.US).charAt(0));
            holder.getHeader().setVisibility((prevSameLetter) ? View.GONE : View.VISIBLE);
            // The header letter is blank when the guest has no name; whether it shows depends only
            // on prevSameLetter.
            holder.getHeader().setText((null != guest) && (null != guest.getFullName()) && (0 < guest.getFullName().length()) ? Character.toString(guest.getFullName().toUpperCase(Locale.US).charAt(0)) : "");
            holder.getSeparator().setVisibility((nextSameLetter) ? View.VISIBLE : View.GONE);
            holder.getTitle().setText((null != guest) ? guest.getFullName() : "'");
            // Inactive guests use a different text color from active ones.
            holder.getTitle().setTextColor(ColorManager.getInstance().getColor(getContext(), (null != guest) && guest.isInactive() ? R.color.c_light_x1 : R.color.c_light_x3));
            holder.getDetail().setText((null != guest) ? guest.getRelation() : "");
            // Only QA builds attach fixed content descriptions to the row labels.
            if (Common.IS_QA) {
                holder.getTitle().setContentDescription(getString(R.string.acc_id_general_list_cell_title));
                holder.getDetail().setContentDescription(getString(R.string.acc_id_general_list_cell_detail));
            }
            holder.getItemView().setOnClickListener(v -> {
                // A null guest sends id 0 to the detail screen, along with the current states
                // list.
                ConciergeAuthorizedGuestFragment guestFragment = ConciergeAuthorizedGuestFragment.newInstance((null != guest) ? guest.getGuestId() : 0, mStates);
                guestFragment.setTargetFragment(ConciergeAuthorizedGuestsFragment.this, 0);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container_activity_blank_content, guestFragment, FRAGMENT_NAME);
                transaction.addToBackStack("concierge_authorized_guest");
                transaction.commit();
            });
        }

        /**
         * Looks up the row's child views once per inflated row so binding does not search the
         * layout again.
         */
        class ConciergeAuthorizedGuestViewHolder extends RecyclerView.ViewHolder {

            private View mItemView;
            private TextView mHeader;
            private TextView mTitle;
            private TextView mDetail;
            private View mSeparator;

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

            View getSeparator() {
                return mSeparator;
            }

            ConciergeAuthorizedGuestViewHolder(final View itemView) {
                super(itemView);
                mItemView = itemView;
                mHeader = itemView.findViewById(R.id.lbl_list_item_simple_header);
                mTitle = itemView.findViewById(R.id.lbl_list_item_simple_title);
                mDetail = itemView.findViewById(R.id.lbl_list_item_simple_detail);
                mSeparator = itemView.findViewById(R.id.view_list_item_simple_separator);
            }
        }
    }

    /**
     * Each instance owns a fresh web-service object that holds the results and error state. A
     * retry therefore always builds a new task rather than rerunning this one.
     */
    private class GuestGetTask extends AsyncTask<Void, Void, Void> {

        private final ConciergeAuthorizedGuestListGetWs mWebService;

        GuestGetTask() {
            super();
            mWebService = new ConciergeAuthorizedGuestListGetWs();
        }

        @Override
        protected void onPreExecute() {
            if (null != getView()) {
                // Without an active swipe refresh, the list is hidden and a progress dialog is
                // shown instead.
                if ((null == mRefreshLayout) || !mRefreshLayout.isRefreshing()) {
                    getView().findViewById(R.id.list_fragment_concierge_authorized_guests).setVisibility(View.GONE);
                    Common.showProgressDialog(getActivity());
                }
            }
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // Every failure path records what happened on the web-service object and calls
            // cancel(true). The UI thread then sees the outcome in onCancelled rather than
            // onPostExecute.
            try {
                mWebService.getAuthorizedGuestList(getActivity());
            } catch (RentCafeResidentException e) {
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
        protected void onPostExecute(final Void result) {
            try {
                // Without a view the fragment is detached, so there is nothing to update.
                if (null == getView()) {
                    return;
                }
                if (null != mRefreshLayout) {
                    mRefreshLayout.setRefreshing(false);
                }
                getView().findViewById(R.id.lbl_fragment_concierge_authorized_guests_error).setVisibility(View.GONE);
                Common.hideProgressDialog(getActivity());
                // The list is emptied before checking the outcome, so a timeout or error leaves no
                // stale rows behind the error.
                mGuests.clear();
                mCustomNarrative = mWebService.getCustomNarrative();
                // Checked in order: a timeout logs the user out; a non-empty error message is
                // shown; otherwise the guests and states are stored.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (0 < mWebService.getErrorMessage().length()) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else {
                    mGuests.addAll(mWebService.getAuthorizedGuests());
                    mStates.clear();
                    mStates.addAll(mWebService.getStates());
                    // An empty successful result swaps the list for the no-guest label rather than
                    // showing an empty list.
                    if (0 == mGuests.size()) {
                        getView().findViewById(R.id.list_fragment_concierge_authorized_guests).setVisibility(View.GONE);
                        getView().findViewById(R.id.lbl_fragment_concierge_authorized_guests_error).setVisibility(View.GONE);
                        getView().findViewById(R.id.lbl_fragment_concierge_authorized_guests_no_guest).setVisibility(View.VISIBLE);
                    } else {
                        getView().findViewById(R.id.list_fragment_concierge_authorized_guests).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.lbl_fragment_concierge_authorized_guests_no_guest).setVisibility(View.GONE);
                    }
                }
                if (null != mConciergeAuthorizedGuestListAdapter) {
                    mConciergeAuthorizedGuestListAdapter.notifyDataSetChanged();
                }
                // Rebuilds the options menu so the info item tracks the newly loaded narrative.
                if ((null != getActivity()) && !getActivity().isFinishing()) {
                    getActivity().invalidateOptionsMenu();
                }
            } catch (Exception e) {
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Cancellation can arrive after the fragment is detached, for example after
                // onStop, so nothing is shown unless it is still added.
                if (isAdded()) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // The certificate dialog's callback starts a fresh task and stores it as
                        // the tracked load.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mGuestGetTask = new GuestGetTask();
                            mGuestGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0) {
                        onAsyncTaskFailed(mWebService.getErrorMessage());
                    } else {
                        onAsyncTaskFailed(getString(R.string.err_msg_general));
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * Clears loading state, then picks where to show the message. A hidden list gets the
         * inline error label; a visible one keeps its rows and gets a Snackbar. Example: a failed
         * pull refresh over a shown list produces a Snackbar.
         */
        private void onAsyncTaskFailed(final String errorMessage) {
            try {
                if (null != getView()) {
                    // Reached only when a view exists, which implies onCreateView has already
                    // assigned the refresh layout.
                    mRefreshLayout.setRefreshing(false);
                    getView().findViewById(R.id.lbl_fragment_concierge_authorized_guests_no_guest).setVisibility(View.GONE);
                    Common.hideProgressDialog(getActivity());
                    if (View.GONE == getView().findViewById(R.id.list_fragment_concierge_authorized_guests).getVisibility()) {
                        TextView lblError = getView().findViewById(R.id.lbl_fragment_concierge_authorized_guests_error);
                        lblError.setVisibility(View.VISIBLE);
                        lblError.setText(errorMessage);
                    } else {
                        Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }
}
