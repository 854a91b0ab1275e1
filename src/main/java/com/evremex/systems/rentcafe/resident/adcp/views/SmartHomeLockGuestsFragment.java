/*
 * Shows the guests who can open one smart lock, split into an Active tab and an Inactive tab, and
 * lets the resident add, open or refresh them. LogGetTask fetches both lists through
 * SmartHomeLockLogGetWs and stores them in mActiveLog and mInactiveLog. onTabSelectionChanged then
 * copies the selected tab's list into mGuests, which GuestListAdapter renders with one letter
 * header per initial-letter group. Adding a guest, by hand or from a picked contact, or tapping a
 * row, pushes SmartHomeLockGuestFragment onto the back stack with this fragment as its target. The
 * create, update and revoke callbacks pop that screen and fetch the lists again.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLockGuest;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.SmartHomeLockLogGetWs;

import java.util.ArrayList;

/**
 * Implements the guest-screen callbacks so a pushed SmartHomeLockGuestFragment can report back,
 * and the back-click hook so the hosting screen can delegate its back navigation here.
 */
public class SmartHomeLockGuestsFragment extends Fragment implements Common.OnBackClickListener,
                                                                     Common.SmartHomeLockGuestCallback {

    /**
     * Arguments key under which newInstance stores the Serializable lock and onCreate reads it
     * back.
     */
    private static final String BUNDLE_KEY_SMART_LOCK = "bundle_key_smart_lock";

    public static final String FRAGMENT_NAME = "fragment_smart_home_lock_guests";
    private SwipeRefreshLayout mRefreshLayout;
    private SpinKitView mProgressBar;
    private RecyclerView mRecyclerView;
    private TextView mEmptyTextView;
    private TextView mErrorTextView;
    private TabLayout mTabLayout;
    /**
     * Tab 0 is the Active list and tab 1 the Inactive list. onCreateView and onResume re-select
     * this tab only when the value is 0 or 1, which keeps getTabAt from returning null.
     */
    private int mLastSelectedTabIndex = 0;
    private GuestListAdapter mGuestAdapter;
    /**
     * The rows the adapter actually shows. Each tab change clears and refills this list from one
     * of the two logs below.
     */
    private final ArrayList<SmartHomeLockGuest> mGuests = new ArrayList<>();
    /**
     * Filled only by onPostExecute. These lists live on the fragment instance, not on its view, so
     * they outlive view re-creation. That lets onActivityCreated redraw from them instead of
     * fetching again.
     */
    private ArrayList<SmartHomeLockGuest> mActiveLog = new ArrayList<>();
    private ArrayList<SmartHomeLockGuest> mInactiveLog = new ArrayList<>();
    private SmartHomeLock mLock;
    /**
     * The most recent fetch. updateLog cancels it before starting a new one, and the
     * certificate-retry dialog replaces it.
     */
    private LogGetTask mGetLogTask;

    /**
     * One fetch of the lock's guest log. Any exception in doInBackground cancels the task, so
     * AsyncTask runs onCancelled instead of onPostExecute. The outcome is then read from the
     * web-service object's error fields and lists.
     */
    private class LogGetTask extends AsyncTask<Void, Void, Void> {
        private final SmartHomeLockLogGetWs mWebService = new SmartHomeLockLogGetWs();

        @Override
        protected void onPreExecute() {
            try {
                if (getView() != null) {
                    // A pull-to-refresh already shows its own spinner. So the list is swapped for
                    // the centre progress bar only on a first load or a programmatic reload.
                    if (!mRefreshLayout.isRefreshing()) {
                        mRecyclerView.setVisibility(View.GONE);
                        mEmptyTextView.setVisibility(View.GONE);
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Runs off the UI thread. The service keeps the active list, the inactive list and
                // any error code or message for onPostExecute to read.
                mWebService.getLockLog(getActivity(), mLock);
            } catch (RentCafeResidentException rce) {
                mWebService.setErrorMessage(rce.getMessage());
                // cancel(true) makes AsyncTask skip onPostExecute and call onCancelled, which
                // chooses between the certificate dialog and the general error.
                cancel(true);
            } catch (RentCafeCertificateException rcce) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                ex.printStackTrace();
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            try {
                // The view is gone when the fragment was detached during the fetch, and every step
                // below touches views.
                if (getView() == null) {
                    return;
                }

                mRefreshLayout.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                mErrorTextView.setVisibility(View.GONE);

                // Clearing happens before the error checks, so a failed fetch leaves both tabs
                // empty rather than showing the previous results.
                mActiveLog.clear();
                mInactiveLog.clear();

                // A timeout logs the user out but still falls through to onTabSelectionChanged,
                // which draws the now-empty lists. A non-empty error message instead returns early
                // and skips the tab refresh.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() > 0) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                    return;
                } else {
                    mActiveLog.addAll(mWebService.getActiveAccessLog());
                    mInactiveLog.addAll(mWebService.getInactiveAccessLog());

                    // Sets the empty label for the remembered tab. onTabSelectionChanged below
                    // then settles the final visibility from the tab that is actually selected.
                    if (mLastSelectedTabIndex == 0 && mActiveLog.size() == 0 ||
                        mLastSelectedTabIndex == 1 && mInactiveLog.size() == 0) {
                        mRecyclerView.setVisibility(View.GONE);
                        mErrorTextView.setVisibility(View.GONE);
                        mEmptyTextView.setVisibility(View.VISIBLE);
                    } else {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mEmptyTextView.setVisibility(View.GONE);
                    }
                }

                onTabSelectionChanged();
            } catch (Exception e) {
                e.printStackTrace();
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // onCancelled can arrive after the fragment left its activity. getString and the
                // dialog both need an attached fragment.
                if (!isAdded()) {
                    return;
                }

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    // The certificate dialog's retry action starts a brand-new task, because an
                    // AsyncTask instance cannot be executed twice. The new task is stored in
                    // mGetLogTask so a later updateLog can still cancel it.
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mGetLogTask = new LogGetTask();
                        mGetLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * If no list is on screen, the message goes into the inline error label. If guests are
         * showing, a Snackbar is used so the list stays visible. For example, a failed
         * pull-to-refresh over a visible list only shows a Snackbar.
         */
        private void onAsyncTaskFailed(final String errMsg) {
            try {
                if (getView() != null) {
                    mRefreshLayout.setRefreshing(false);
                    mProgressBar.setVisibility(View.GONE);

                    if (mRecyclerView.getVisibility() == View.GONE) {
                        mErrorTextView.setVisibility(View.VISIBLE);
                        mErrorTextView.setText(errMsg);
                    } else {
                        Snackbar.make(getView(), errMsg, Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * The lock goes into the arguments Bundle as a Serializable, so it is restored when the system
     * re-creates the fragment.
     */
    public static SmartHomeLockGuestsFragment newInstance(final SmartHomeLock lock) {
        SmartHomeLockGuestsFragment fragment = new SmartHomeLockGuestsFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_KEY_SMART_LOCK, lock);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to an empty SmartHomeLock when the arguments hold none, so later code that
        // reads mLock never meets null.
        if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_SMART_LOCK) != null) {
            mLock = (SmartHomeLock) getArguments().getSerializable(BUNDLE_KEY_SMART_LOCK);
        }

        if (mLock == null) {
            mLock = new SmartHomeLock();
        }

        if (mActiveLog == null) {
            mActiveLog = new ArrayList<>();
        }

        if (mInactiveLog == null) {
            mInactiveLog = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_smart_home_lock_guests, container, false);

        mRefreshLayout = rootView.findViewById(R.id.refresh_fragment_smart_home_lock_guests);
        mProgressBar = rootView.findViewById(R.id.progressbar_fragment_smart_home_lock_guests);
        mRecyclerView = rootView.findViewById(R.id.list_fragment_smart_home_lock_guests);
        mEmptyTextView = rootView.findViewById(R.id.lbl_fragment_smart_home_lock_guests_empty);
        mErrorTextView = rootView.findViewById(R.id.lbl_fragment_smart_home_lock_guests_error);
        mTabLayout = rootView.findViewById(R.id.section_fragment_smart_home_lock_guests_tab);

        // A pull-to-refresh goes through updateLog, which cancels any fetch still running before
        // starting a new one.
        mRefreshLayout.setOnRefreshListener(this::updateLog);

        mTabLayout = rootView.findViewById(R.id.section_fragment_smart_home_lock_guests_tab);
        // Unselected tabs use the base text colour at alpha round(255 × 0.49) = 125, and the
        // selected tab uses it fully opaque.
        mTabLayout.setTabTextColors(
                ColorUtils.setAlphaComponent(ContextCompat.getColor(getActivity(), R.color.c_text_color_base), Math.round(255f * .49f)),
                ContextCompat.getColor(getActivity(), R.color.c_text_color_base));
        mTabLayout.setSelectedTabIndicatorColor(ColorManager.getInstance().getColor(getActivity(), R.color.tertiary));
        // The order in which tabs are added fixes positions 0 = Active and 1 = Inactive, which
        // onTabSelectionChanged relies on.
        mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.iot_lock_guest_active)));
        mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.iot_lock_guest_inactive)));
        // The listener is attached after both tabs exist, so adding the tabs does not trigger a
        // list rebuild. Only a real tab switch rebuilds mGuests.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                onTabSelectionChanged();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        if (mLastSelectedTabIndex >= 0 && mLastSelectedTabIndex < 2) {
            mTabLayout.getTabAt(mLastSelectedTabIndex).select();
        }

        // The adapter has no list of its own; it reads mGuests from the enclosing fragment
        // directly.
        mGuestAdapter = new GuestListAdapter();
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setSmoothScrollbarEnabled(true);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);
        mRecyclerView.setVerticalScrollBarEnabled(true);
        mRecyclerView.setAdapter(mGuestAdapter);

        View addGuestButton = rootView.findViewById(R.id.btn_fragment_smart_home_lock_guests_add);
        addGuestButton.setOnClickListener(view -> {
            ArrayList<String> options = new ArrayList<>();
            options.add(getString(R.string.iot_lock_guest_new_manual));
            options.add(getString(R.string.iot_lock_guest_new_contact));

            IconActionDropDown dialog = new IconActionDropDown(getActivity());
            dialog.setOptions(options);
            dialog.setTitle(getString(R.string.iot_lock_guest_new));
            // The choice is matched by its label text, not by its index. The guard only drops
            // callbacks that have a null label or an index outside 0 to 2.
            dialog.setOnOptionSelectedListener((v, option, index) -> {
                if (index < 0 || index > 2 || option == null) {
                    return;
                }

                if (option.compareToIgnoreCase(getString(R.string.iot_lock_guest_new_manual)) == 0) {
                    // A null guest asks the guest screen to create a new one. The target fragment
                    // lets that screen call this fragment's onGuestCreated, onGuestUpdated or
                    // onGuestRevoked.
                    SmartHomeLockGuestFragment fragment = SmartHomeLockGuestFragment.newInstance(mLock, null);
                    fragment.setTargetFragment(this, 0);

                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    // The guest screen is added on top of this one rather than replacing it, and
                    // it goes on the back stack so the callbacks' popBackStack returns here.
                    ft.add(R.id.container_activity_blank_content, fragment, "fragment_smart_home_lock_guest");
                    ft.addToBackStack("fragment_smart_home_lock_guest");
                    ft.commit();
                } else if (option.compareToIgnoreCase(getString(R.string.iot_lock_guest_new_contact)) == 0) {
                    // Without contacts permission, this asks for it with request code 5;
                    // onRequestPermissionsResult then opens the picker. With permission, the
                    // picker opens at once with request code 300, which onActivityResult handles.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 5);
                    } else {
                        Intent openContactsIntent = new Intent(Intent.ACTION_PICK);
                        openContactsIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);

                        startActivityForResult(openContactsIntent, 300);
                    }
                }
            });
            dialog.showOptionsDialog();
        });

        if (addGuestButton.getBackground() != null) {
            addGuestButton.getBackground().setColorFilter(
                    ColorManager.getInstance().getColor(getContext(), R.color.secondary),
                    PorterDuff.Mode.SRC_IN);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.SmartHome.name());

        // Both lists are empty on first creation, so a fetch starts. When the view is rebuilt
        // after a back-stack pop, the kept lists are simply redrawn. A fetch that returned two
        // empty lists will fetch again the next time the view is created.
        if (mActiveLog.size() == 0 && mInactiveLog.size() == 0) {
            updateLog();
        } else {
            onTabSelectionChanged();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK continues. A cancelled pick is silent, and any other result code shows
        // the general error with code 300.
        if (resultCode != Activity.RESULT_OK) {
            if (resultCode != Activity.RESULT_CANCELED) {
                if (getView() != null && isAdded()) {
                    try {
                        String msg = getString(R.string.err_msg_general) + ". Error Code: 300";
                        Snackbar.make(getView(), msg, Snackbar.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return;
        }

        // If this is not the import contact action, then we'll leave.
        if (requestCode == 300) {
            try {
                // The picker returns the URI of the chosen contact, which is queried for its row
                // id and display name.
                Uri contactData = data.getData();
                String id = "";
                String name = "";
                String phoneNumber = "";
                String emailAddress = "";

                String[] projection = {ContactsContract.CommonDataKinds.Phone._ID,
                                       ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
                // A null cursor makes the close call at the end throw, and the catch turns that
                // into the general-error Snackbar.
                Cursor cursorData = getContext().getContentResolver().query(contactData, projection, null, null, null);

                if (cursorData != null && cursorData.moveToFirst()) {
                    name = cursorData.getString(cursorData.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    id = cursorData.getString(cursorData.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));

                    // Get Phone Number
                    String contactNumber = ContactsContract.CommonDataKinds.Phone.NUMBER;
                    // Data rows are matched on the picked contact's id. The email query below
                    // reuses the same selection text.
                    String contactId = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? ";

                    Cursor cNum = getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[]{contactNumber}, contactId, new String[]{id}, null);
                    // Only the first phone number and the first email are used. If none is found,
                    // the field stays an empty string.
                    if (cNum.moveToFirst()) {
                        int columnIndex = cNum.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        phoneNumber = cNum.getString(columnIndex);
                    }
                    cNum.close();

                    cNum = getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS}, contactId, new String[]{id}, null);
                    if (cNum.moveToFirst()) {
                        int columnIndex = cNum.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                        emailAddress = cNum.getString(columnIndex);
                    }
                    cNum.close();

                    // The guest is only prefilled here. It is handed to the guest screen to be
                    // completed and saved there.
                    SmartHomeLockGuest guest = new SmartHomeLockGuest();
                    guest.setName(name);
                    guest.setPhone(phoneNumber);
                    guest.setEmail(emailAddress);

                    SmartHomeLockGuestFragment fragment = SmartHomeLockGuestFragment.newInstance(mLock, guest);
                    fragment.setTargetFragment(this, 0);

                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(R.id.container_activity_blank_content, fragment, "fragment_smart_home_lock_guest");
                    ft.addToBackStack("fragment_smart_home_lock_guest");
                    ft.commit();
                }

                // This close runs whether or not the contact row was found, so the cursor is
                // released in both cases.
                cursorData.close();
            } catch (Exception ex) {
                Common.logException(ex);
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs the shared inactivity check, then restyles the action bar and status bar to the
        // dark content colour each time the screen comes back into view.
        Common.checkUserInactivity(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string.iot_lock_access_permissions));

        AppCompatActivity parent = (AppCompatActivity) getActivity();
        ActionBar toolbar = parent.getSupportActionBar();

        if (toolbar != null) {
            toolbar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            toolbar.setHomeButtonEnabled(true);
            toolbar.setDisplayShowTitleEnabled(true);
            toolbar.setDisplayHomeAsUpEnabled(true);
            toolbar.setDisplayShowHomeEnabled(true);
            toolbar.setHomeAsUpIndicator(null);
            toolbar.setTitle("");
        }

        // Window.setStatusBarColor exists only from Lollipop on, so older devices keep their
        // default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }

        // Re-selects the remembered tab from the live view, so returning to this screen shows the
        // same list as before.
        if (mLastSelectedTabIndex >= 0 && mLastSelectedTabIndex < 2 && getView() != null) {
            TabLayout tabLayout = getView().findViewById(R.id.section_fragment_smart_home_lock_guests_tab);
            if (tabLayout != null) {
                tabLayout.getTabAt(mLastSelectedTabIndex).select();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 5 is the contacts request made by the add-guest menu. If the permission is granted,
        // the same picker as the direct path opens; a denial or an empty result does nothing.
        if (requestCode == 5) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent openContactsIntent = new Intent(Intent.ACTION_PICK);
                openContactsIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);

                startActivityForResult(openContactsIntent, 300);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.info, menu);
    }

    /**
     * Cancelling the previous task means its onPostExecute will not run. Only the newest fetch
     * fills the two logs.
     */
    private void updateLog() {
        if (mGetLogTask != null) {
            mGetLogTask.cancel(true);
        }

        mGetLogTask = new LogGetTask();
        mGetLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each guest change closes the guest screen first, then reloads. The reload shows the progress
     * bar, because the refresh layout is not refreshing.
     */
    @Override
    public void onGuestCreated() {
        getFragmentManager().popBackStack();
        updateLog();
    }

    @Override
    public void onGuestUpdated() {
        getFragmentManager().popBackStack();
        updateLog();
    }

    @Override
    public void onGuestRevoked() {
        getFragmentManager().popBackStack();
        updateLog();
    }

    /**
     * Nothing happens without a view, because the views below would be unusable. A selected
     * position other than 0 or 1 leaves mGuests empty and only refreshes the adapter.
     */
    private void onTabSelectionChanged() {
        if (getView() == null) {
            return;
        }

        mGuests.clear();

        if (mTabLayout.getSelectedTabPosition() == 0) {
            if (mActiveLog.size() > 0) {
                mRecyclerView.setVisibility(View.VISIBLE);
                mErrorTextView.setVisibility(View.GONE);
                mEmptyTextView.setVisibility(View.GONE);

                mGuests.addAll(mActiveLog);
            } else {
                mRecyclerView.setVisibility(View.GONE);
                mErrorTextView.setVisibility(View.GONE);
                mEmptyTextView.setVisibility(View.VISIBLE);
            }
        } else if (mTabLayout.getSelectedTabPosition() == 1) {
            if (mInactiveLog.size() > 0) {
                mRecyclerView.setVisibility(View.VISIBLE);
                mErrorTextView.setVisibility(View.GONE);
                mEmptyTextView.setVisibility(View.GONE);

                mGuests.addAll(mInactiveLog);
            } else {
                mRecyclerView.setVisibility(View.GONE);
                mErrorTextView.setVisibility(View.GONE);
                mEmptyTextView.setVisibility(View.VISIBLE);
            }
        }

        if (mGuestAdapter != null) {
            mGuestAdapter.notifyDataSetChanged();
        }
    }

    /**
     * isConditionMet is true only when this fragment is the one currently in the content
     * container. Only then is the target asked to reopen its lock drawer for mLock. The back stack
     * is popped in every case, and returning true marks the back press as handled.
     */
    @Override
    public boolean onBackClicked() {
        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.container_activity_blank_content);
        boolean isConditionMet = (currentFragment instanceof SmartHomeLockGuestsFragment);

        // If the target fragment handles smart lock callbacks, show the smart lock drawer view again.
        if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeLockCallback && isConditionMet) {
            ((Common.SmartHomeLockCallback)getTargetFragment()).showSmartLockDrawerView(mLock);
        }

        getFragmentManager().popBackStack();

        return true;
    }

    /**
     * Each row shows the guest's name, their pending state when there is one, and their access
     * dates. A letter header appears when a new initial-letter group starts.
     */
    private class GuestListAdapter extends RecyclerView.Adapter<GuestListAdapter.GuestViewHolder> {
        @Override
        public int getItemCount() {
            return mGuests.size();
        }

        @Override
        public GuestViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            return new GuestViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false));
        }

        @Override
        public void onBindViewHolder(final GuestViewHolder holder, int position) {
            final SmartHomeLockGuest currentGuest = mGuests.get(position);
            final SmartHomeLockGuest previousGuest = position > 0 ? mGuests.get(position - 1) : null;
            // nextGuest is also left null at position 0, not only at the last row.
            final SmartHomeLockGuest nextGuest = position > 0 && position + 1 < mGuests.size() ? mGuests.get(position + 1) : null;
            // The header is shown on the first row of each group of names that share an uppercase
            // first letter. For example, with "Anna", "alex", "Bob", the header appears on "Anna"
            // and "Bob" and is hidden on "alex". The first row always shows its header, because
            // previousGuest is null there. Consecutive empty names share one header.
            final boolean hideHeader = (currentGuest == null && previousGuest == null) || // Both are null OR
                                       (currentGuest != null && previousGuest != null) && // Both have value AND
                                       ((currentGuest.getName().length() == 0 && previousGuest.getName().length() == 0) || // both have empty names OR
                                       (currentGuest.getName().length() != 0 && previousGuest.getName().length() != 0 &&
                                       currentGuest.getName().length() > 0 && previousGuest.getName().length() > 0 &&
                                       Character.toUpperCase(currentGuest.getName().charAt(0)) == Character.toUpperCase(previousGuest.getName().charAt(0)))); // they both have same first character.
            StringBuilder guestDates = new StringBuilder();
            String dateFormat;

            // The date format follows the user's day-month-year preference: a 24-hour "d MMM yyyy,
            // H:mm" or a 12-hour "MMM d yyyy, h:mma".
            if (Formatter.useDMYForDateFormat(SmartHomeLockGuestsFragment.this.getActivity())) {
                dateFormat = "d MMM yyyy, H:mm";
            } else {
                dateFormat = "MMM d yyyy, h:mma";
            }

            // The detail text becomes "From: …" and "To: …" on separate lines. A guest with only
            // an end date gets just the "To:" line, and a guest with neither date gets an empty
            // detail.
            if (currentGuest.getStartDate() != null) {
                guestDates.append(String.format("From: %s", Formatter.fromCalendarToString(currentGuest.getStartDate(), dateFormat)));
            }

            if (currentGuest.getEndDate() != null) {
                if (guestDates.length() > 0) {
                    guestDates.append("\n");
                }

                guestDates.append(String.format("To: %s", Formatter.fromCalendarToString(currentGuest.getEndDate(), dateFormat)));
            }

            StringBuilder title = new StringBuilder();
            title.append(currentGuest.getName());

            // If the guest is in a pending state, highlight the title and show the pending action.
            if (currentGuest.getStatus().equalsIgnoreCase("Pending") ||
                    currentGuest.getStatus().equalsIgnoreCase("Retrying") ||
                    currentGuest.getStatus().equalsIgnoreCase("Submitted")) {
                // Guests whose change is still Pending, Retrying or Submitted get a different
                // title colour. For Delete or Add actions, a second title line names the pending
                // change.
                holder.getTitle().setTextColor(ContextCompat.getColor(getActivity(), R.color.c_light_x1));

                if (currentGuest.getAction().equalsIgnoreCase("Delete")) {
                    if (title.length() > 0) {
                        title.append("\n");
                    }

                    title.append(getString(R.string.iot_lock_guest_pending_delete));
                } else if (currentGuest.getAction().equalsIgnoreCase("Add")) {
                    if (title.length() > 0) {
                        title.append("\n");
                    }

                    title.append(getString(R.string.iot_lock_guest_pending_add));
                }
            } else {
                holder.getTitle().setTextColor(ContextCompat.getColor(getActivity(), R.color.c_light_x3));
            }

            // The separator is hidden when the next row starts a new letter group. For example,
            // "Anna" followed by "Bob" hides Anna's separator, because "Bob" shows its own header.
            // "Anna" followed by "alex" keeps it. When both names are empty the separator stays.
            final boolean hideSeparator = (currentGuest != null && nextGuest != null) && // Both are not null AND
                    ((currentGuest.getName().length() != 0 || nextGuest.getName().length() != 0) && // at least one has a name AND
                    (currentGuest.getName().length() == 0 || nextGuest.getName().length() == 0 || // one name is empty OR
                    Character.toUpperCase(currentGuest.getName().charAt(0)) != Character.toUpperCase(nextGuest.getName().charAt(0)))); // the first characters differ.
            holder.getSeparator().setVisibility(hideSeparator ? View.GONE : View.VISIBLE);
            holder.getHeader().setVisibility(hideHeader ? View.GONE : View.VISIBLE);
            // The header shows the first character as it is stored, so "alex" would show "a" even
            // though grouping compares letters in uppercase.
            holder.getHeader().setText(currentGuest.getName().length() > 0 ? Character.toString(currentGuest.getName().charAt(0)) : "");
            holder.getTitle().setText(title);
            holder.getDetail().setText(guestDates.toString());
            final SmartHomeLockGuest tempGuest = currentGuest;
            // Tapping a row opens the guest screen for that existing guest, with this fragment as
            // the target so its callbacks reload the list.
            holder.getItemView().setOnClickListener(view -> {
                SmartHomeLockGuestFragment fragment = SmartHomeLockGuestFragment.newInstance(mLock, tempGuest);
                fragment.setTargetFragment(SmartHomeLockGuestsFragment.this, 0);

                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.container_activity_blank_content, fragment, "fragment_smart_home_lock_guest");
                ft.addToBackStack("fragment_smart_home_lock_guest");
                ft.commit();
            });

            // In QA builds, the title and detail views get per-position content descriptions so
            // each row can be found by position.
            if (Common.IS_QA) {
                holder.getTitle().setContentDescription(getString(R.string.acc_id_general_list_cell_title, position));
                holder.getDetail().setContentDescription(getString(R.string.acc_id_general_list_cell_detail, position));
            }
        }

        /**
         * Looks up the row's views once per inflated item so rebinding does not search the layout
         * again. The detail text is set to 12sp here, overriding the shared list-item layout.
         */
        class GuestViewHolder extends RecyclerView.ViewHolder {
            private final View mItemView;
            private final TextView mHeader;
            private final TextView mTitle;
            private final TextView mDetail;
            private final View mSeparator;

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

            GuestViewHolder(View itemView) {
                super(itemView);

                mItemView = itemView;
                mHeader = itemView.findViewById(R.id.lbl_list_item_simple_header);
                mTitle = itemView.findViewById(R.id.lbl_list_item_simple_title);
                mDetail = itemView.findViewById(R.id.lbl_list_item_simple_detail);
                mDetail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
                mSeparator = itemView.findViewById(R.id.view_list_item_simple_separator);
            }
        }
    }
}
