/*
 * Shows the guarantor's residents in a vertical list and reports the tapped one to the host
 * activity. onCreate seeds the shared resident list from the fragment arguments. If that list is
 * still empty, onResume starts ResidentsGetTask to load residents from the web service. The task
 * refills the list and picks the row matching the stored guarantor resident, which the adapter
 * marks with a tinted image. onBackClicked lets the host block leaving while a student guarantor
 * has no saved resident and property id.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.webservices.GuarantorResidentGetWs;

import java.util.ArrayList;

public class GuarantorResidentSelectionFragment extends Fragment implements Common.OnBackClickListener {
    
    /**
     * Key under which onCreate reads the resident list from the arguments and onSaveInstanceState
     * writes it to the saved state.
     */
    private static final String BUNDLE_KEY_RESIDENTS = "bundle_key_residents";
    
    public static final String FRAGMENT_NAME = "guarantor_resident_selection_fragment";
    
    /**
     * The one list shared by onCreate, the fetch task and the adapter. It is final and is cleared
     * and refilled in place, so the adapter always reads the same instance.
     */
    private final ArrayList<GuarantorResident> mResidents = new ArrayList<>();
    /**
     * The fetch in progress, if any. onStop cancels it, and refreshResidents cancels it before
     * starting another.
     */
    private ResidentsGetTask                   mGetTask;
    /**
     * Set by the fetch task when a loaded resident has the same person id and property id as the
     * stored guarantor resident. While it is null, no row shows the select image.
     */
    private GuarantorResident                  mSelectedResident;
    private RecyclerView                       mListView;
    private ListAdapter                        mListAdapter;
    private TextView                           mInfoTextView;
    private SwipeRefreshLayout                 mRefreshLayout;
    
    public static GuarantorResidentSelectionFragment newInstance() {
        return new GuarantorResidentSelectionFragment();
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The list is cleared before copying, so running this again on a list that already has
        // entries cannot add duplicates. A missing or null list leaves it empty.
        if (getArguments() != null) {
            @SuppressWarnings("unchecked")
            ArrayList<GuarantorResident> residents =
                    (ArrayList<GuarantorResident>) getArguments().getSerializable(BUNDLE_KEY_RESIDENTS);
            mResidents.clear();
            if (residents != null) { mResidents.addAll(residents); }
        }
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guarantor_resident_selection, container, false);
        mInfoTextView = (TextView) view.findViewById(R.id.lbl_fragment_guarantor_resident_selection_message);
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_fragment_guarantor_resident_selection);
        mListView = (RecyclerView) view.findViewById(R.id.list_fragment_guarantor_resident_selection);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListView.setLayoutManager(layoutManager);
        mListView.setVerticalScrollBarEnabled(true);
        // The adapter outlives the view. When the layout is rebuilt, the existing adapter is
        // reattached and notified, so the rows show mResidents again without a new request.
        if (mListAdapter == null) {
            mListAdapter = new ListAdapter();
            mListView.setAdapter(mListAdapter);
        } else {
            mListView.setAdapter(mListAdapter);
            mListAdapter.notifyDataSetChanged();
        }
        return view;
    }
    
    @Override
    public void onActivityCreated(final Bundle savedInstanceSaved) {
        super.onActivityCreated(savedInstanceSaved);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(),
                Common.AnalyticsContentType.Settings.name());
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Common.hideSoftKeyboard(getActivity());
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                // When GuarantorResidentSelectionActivity hosts this fragment directly, the up
                // arrow is hidden. Any other AppCompat host shows it.
                boolean isActivity = false;
                if (getActivity() != null && getActivity() instanceof GuarantorResidentSelectionActivity) {
                    isActivity = true;
                }
                actionBar.setBackgroundDrawable(new ColorDrawable(
                        ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(!isActivity);
                actionBar.setTitle(getString(R.string.guarantor_accounts_title));
            }
            // Window.setStatusBarColor exists only from API 21, so older devices keep their status
            // bar color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getActivity().getWindow();
                // let the window draw the system bar backgrounds:
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // finally change the color
                window.setStatusBarColor(ColorManager.getInstance()
                        .getColor(getActivity(), R.color.background_dark_content));
            }
        }
        // A fetch happens only while the list is empty. A list seeded from the arguments skips the
        // network, but an empty server result triggers another fetch on every resume.
        if (mResidents.size() == 0) { refreshResidents(); }
    }
    
    @Override
    public void onStop() {
        try {
            // cancel(true) interrupts the worker thread, and AsyncTask then calls onCancelled
            // instead of onPostExecute.
            if (mGetTask != null) { mGetTask.cancel(true); }
        } catch (Exception e) {
            Common.logException(e);
        }
        super.onStop();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Only a non-empty list is written to the saved state.
        if (mResidents.size() > 0) {
            outState.putSerializable(BUNDLE_KEY_RESIDENTS, mResidents);
        }
        super.onSaveInstanceState(outState);
    }
    
    private void refreshResidents() {
        // Cancels any earlier task so two tasks cannot both clear and refill mResidents.
        if (mGetTask != null) { mGetTask.cancel(true); }
        mGetTask = new ResidentsGetTask();
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        mGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    @Override
    public boolean onBackClicked() {
        // a student guarantor without a stored resident and property id returns false
        boolean allow = true;
        // Only student guarantors are checked. Both preference reads default to 0 when unset, so
        // an id of 42 with a property id of 0 still blocks going back.
        if (Common.getResidentProfile(getActivity()).isStudentGuarantor() && getActivity() != null) {
            SharedPreferences sharedPref = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
            long id = sharedPref.getLong(getString(R.string.pref_key_guarantor_resident_id), 0);
            long propId = sharedPref.getLong(getString(R.string.pref_key_guarantor_resident_prop_id), 0);
            if (id <= 0 || propId <= 0) { allow = false; }
        }
        return allow;
    }
    
    /**
     * Flow: onPreExecute shows the progress dialog, doInBackground runs the request, then
     * onPostExecute updates the list. If the task is cancelled, onCancelled reports a general
     * error instead.
     */
    private class ResidentsGetTask extends AsyncTask<Void, Void, Void> {
        
        /**
         * Holds the results, error message and error code of the request, which are read back on
         * the main thread in onPostExecute.
         */
        private final GuarantorResidentGetWs mWebService = new GuarantorResidentGetWs();
        
        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }
        
        @Override
        protected Void doInBackground(final Void... params) {
            try {
                // Results and errors are kept inside mWebService rather than returned, which is
                // why the task's result type is Void.
                mWebService.getGuarantorResidents(getActivity());
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                // Cancelling from inside doInBackground sends completion to onCancelled. The user
                // therefore sees the general error text, not the message stored here.
                cancel(true);
            } catch (RentCafeCertificateException ignored) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(final Void o) {
            try {
                // If the fragment no longer has a view, it returns before touching mRefreshLayout,
                // mListView or the info label.
                if (getView() == null) { return; }
                Common.hideProgressDialog(getActivity());
                mRefreshLayout.setRefreshing(false);
                // The list is cleared before branching, so after a timeout or an error it stays
                // empty.
                mResidents.clear();
                // A timeout is checked first and logs the user out, whatever error message was
                // also set.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    // session has timed out, so immediately log the user out...
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    mResidents.addAll(mWebService.getResidents());
                    // Both the person id and the property id must match. For the same person at
                    // two properties, only the row for the stored property becomes
                    // mSelectedResident.
                    GuarantorResident selectedResident = Common.getGuarantorResident(getActivity());
                    if (selectedResident != null) {
                        for (GuarantorResident resident : mResidents) {
                            if (resident.getExtHmyPerson() == selectedResident.getExtHmyPerson() &&
                                resident.getPropertyId() == selectedResident.getPropertyId()) {
                                mSelectedResident = resident;
                                break;
                            }
                        }
                    }
                    // An empty result hides the list and shows the info message in its place.
                    mInfoTextView.setVisibility(mResidents.size() > 0 ? View.GONE : View.VISIBLE);
                    mListView.setVisibility(mResidents.size() > 0 ? View.VISIBLE : View.GONE);
                    mListAdapter.notifyDataSetChanged();
                } else {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }
            } catch (Exception e) {
                // Any failure while updating the views is logged and reported with the general
                // error text.
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }
        
        @Override
        protected void onCancelled() {
            // Runs both after onStop cancels the task and after doInBackground cancels it on
            // failure. In both cases it shows the general error text if the view still exists.
            Common.hideProgressDialog(getActivity());
            onAsyncTaskFailed(getString(R.string.err_msg_general));
        }
        
        /**
         * Stops the refresh spinner, hides the dialog, and shows a snackbar only when there is a
         * view and a non-empty message. Its own try block means a failure here is only logged.
         */
        private void onAsyncTaskFailed(final String errorMessage) {
            try {
                mRefreshLayout.setRefreshing(false);
                Common.hideProgressDialog(getActivity());
                if (getView() != null && errorMessage != null && errorMessage.length() > 0) {
                    Snackbar snackbar = Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }
    
    /**
     * Reads mResidents and mSelectedResident directly, so notifyDataSetChanged must follow any
     * change to them.
     */
    class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {
        
        @Override
        public int getItemCount() {
            return mResidents.size();
        }
        
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_profile, parent, false);
            return new ViewHolder(view);
        }
        
        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
            GuarantorResident resident = mResidents.get(position);
            // The title is the first name, one space, then the last name, for example "Ana Ruiz".
            holder.getTitle().setText(resident.getFirstName() + " " + resident.getLastName());
            holder.getDetail().setText(resident.getStatus());
            // The mark compares the person id only, so every row of the selected person shows the
            // image tinted with the secondary color. Other rows keep their layout space but hide
            // the image.
            if (mSelectedResident != null && mSelectedResident.getExtHmyPerson() == resident.getExtHmyPerson()) {
                holder.getImage().setVisibility(View.VISIBLE);
                holder.getImage().setColorFilter(
                        ColorManager.getInstance().getColor(getContext(), R.color.secondary));
            } else {
                holder.getImage().setVisibility(View.INVISIBLE);
            }
            // The lambda captures the resident bound at this position. A tap is forwarded only
            // when the host activity implements GuarantorResidentSelectionCallback; otherwise it
            // does nothing.
            holder.getItemView().setOnClickListener(v -> {
                if (getActivity() instanceof GuarantorResidentSelectionCallback) {
                    ((GuarantorResidentSelectionCallback) getActivity()).onResidentSelected(resident);
                }
            });
            // In QA builds, each row gets a content description built from the format string and
            // its position, for example position 0 for the first row.
            if (Common.IS_QA) {
                holder.getItemView().setContentDescription(
                        String.format(getString(R.string.acc_id_guarantor_resident), position));
            }
        }
        
        /**
         * Caches the row views so binding does not search the layout again for each row.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            
            private final View      mItemView;
            private final TextView  mTitle;
            private final TextView  mDetail;
            private final ImageView mImageView;
            
            View getItemView() { return mItemView; }
            
            TextView getTitle() { return mTitle; }
            
            TextView getDetail() { return mDetail; }
            
            ImageView getImage() { return mImageView; }
            
            ViewHolder(View itemView) {
                super(itemView);
                mItemView = itemView.findViewById(R.id.container_list_item_profile);
                mTitle = (TextView) itemView.findViewById(R.id.lbl_list_item_profile_title);
                mDetail = (TextView) itemView.findViewById(R.id.lbl_list_item_profile_detail);
                mImageView = (ImageView) itemView.findViewById(R.id.img_list_item_profile_select);
                // The row background is cast to GradientDrawable and given a dark fill and a
                // 4-pixel separator-colored stroke. This is skipped when there is no background or
                // no activity.
                GradientDrawable shape = (GradientDrawable) itemView.getBackground();
                if (getActivity() != null && shape != null) {
                    shape.setColor(ContextCompat.getColor(GuarantorResidentSelectionFragment.this.getActivity(),
                            R.color.background_dark_content));
                    shape.setStroke(4, ContextCompat.getColor(GuarantorResidentSelectionFragment.this.getActivity(),
                            R.color.separator));
                }
            }
        }
    }
    
    /**
     * The host activity implements this to receive the resident the user tapped.
     */
    interface GuarantorResidentSelectionCallback {
        void onResidentSelected(GuarantorResident resident);
    }
}
