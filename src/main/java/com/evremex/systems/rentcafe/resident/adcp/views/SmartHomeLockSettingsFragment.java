/*
 * Shows the settings screen for one smart lock and loads that lock's guest, activity and
 * notification logs in the background. The lock arrives serialized in the arguments bundle, and
 * four fixed lists hold the log data. Those lists are filled either by GetLockLogTask's
 * onPostExecute or by the callback methods, and are handed to SmartHomeLockLogFragment when a log
 * button is tapped. Two AsyncTasks run on the thread pool executor, and each is cancelled and
 * replaced whenever it is started again. The reset button asks for confirmation before calling the
 * code-reset web service. Back presses pop the back stack, and they tell the target fragment to
 * show the lock drawer only when this screen is on top.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLockActivity;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLockGuest;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLockNotification;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.webservices.SmartHomeLockCodeResetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.SmartHomeLockLogGetWs;

import java.util.ArrayList;

/**
 * Smart Lock settings.
 */

public class SmartHomeLockSettingsFragment extends DialogFragment
        implements Common.OnBackClickListener, Common.SmartHomeLockSettingsCallback, Common.SmartHomeLockGuestCallback {

    public static final String FRAGMENT_NAME = "fragment_smart_home_lock_settings";

    /**
     * Key under which newInstance stores the lock and onCreate reads it back.
     */
    private static final String BUNDLE_KEY_SMART_LOCK = "bundle_key_smart_lock";

    /**
     * The lists are final, so references returned by the getters or passed to log screens stay the
     * same objects; contents are always replaced with clear plus addAll, never by reassignment.
     */
    private final ArrayList<SmartHomeLockGuest> mActiveAccessLog = new ArrayList<>();
    private final ArrayList<SmartHomeLockGuest> mInactiveAccessLog = new ArrayList<>();
    private final ArrayList<SmartHomeLockActivity> mActivities = new ArrayList<>();
    private final ArrayList<SmartHomeLockNotification> mNotifications = new ArrayList<>();

    /**
     * Never null after onCreate, because a missing argument falls back to an empty SmartHomeLock,
     * so later code uses it without null checks.
     */
    private SmartHomeLock mLock;

    /**
     * Kept so that starting a task again can cancel the earlier run first.
     */
    private ResetCodeTask mResetCodeTask;
    private GetLockLogTask mGetLogTask;

    /**
     * Method to provide instance of this fragment
     *
     * @return instance of fragment
     */
    public static SmartHomeLockSettingsFragment newInstance(final SmartHomeLock lock) {
        // Putting the lock in the arguments lets the framework hand it back to onCreate when it
        // recreates the fragment.
        SmartHomeLockSettingsFragment fragment = new SmartHomeLockSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_KEY_SMART_LOCK, lock);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Use this method to do initialization that does NOT depend on layout changes.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing bundle or a null value under the key leaves mLock null, which the next check
        // replaces with a new empty lock.
        if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_SMART_LOCK) != null) {
            mLock = (SmartHomeLock) getArguments().getSerializable(BUNDLE_KEY_SMART_LOCK);
        }

        if (mLock == null) {
            mLock = new SmartHomeLock();
        }

        // Retaining the instance keeps the lists, the lock and the running task references across
        // configuration changes instead of rebuilding them.
        setRetainInstance(true);
    }

    /**
     * Smart Lock settings fragment initialization.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_smart_home_lock_settings, container, false);

        // smart lock activity log button
        View activityLogButton = rootView.findViewById(R.id.btn_fragment_smart_home_settings_activity_log);
        // Each button is a simple list item layout whose title label is set here.
        TextView activityTitle = activityLogButton.findViewById(R.id.lbl_list_item_simple_title);
        activityTitle.setText(getString(R.string.iot_lock_activity_log));
        // Passes the same lock and list objects, and sets this fragment as target so the log
        // screen can reach it through getTargetFragment. This uses add, so this fragment's view
        // stays in the container under the log screen.
        activityLogButton.setOnClickListener((view) -> {
            // show smart lock log fragment
            SmartHomeLockLogFragment smartLockSettingsFragment =
                    SmartHomeLockLogFragment.newInstance(mLock, mActivities, mNotifications,
                            SmartHomeLockLogFragment.LockLogType.Activity);
            smartLockSettingsFragment.setTargetFragment(this, 0);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.container_activity_blank_content, smartLockSettingsFragment,
                    "fragment_smart_home_lock_dialog");
            // The back stack name matches the tag; the guest callbacks and onBackClicked close the
            // screen by popping this entry.
            transaction.addToBackStack("fragment_smart_home_lock_dialog");
            transaction.commit();
        });

        // smart lock notification log button
        View notificationLogButton = rootView.findViewById(R.id.btn_fragment_smart_home_settings_notification_log);
        TextView notificationTitle = notificationLogButton.findViewById(R.id.lbl_list_item_simple_title);
        notificationTitle.setText(getString(R.string.iot_lock_notification_log));
        notificationLogButton.setOnClickListener((view) -> {
            // show smart lock log fragment
            SmartHomeLockLogFragment smartLockSettingsFragment =
                    SmartHomeLockLogFragment.newInstance(mLock, mActivities, mNotifications,
                            SmartHomeLockLogFragment.LockLogType.Notification);
            smartLockSettingsFragment.setTargetFragment(this, 0);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // Unlike the activity log button, replace removes this fragment's view until the back
            // stack pops. onCreateView and onActivityCreated then run again, so the log is
            // reloaded.
            transaction.replace(R.id.container_activity_blank_content, smartLockSettingsFragment,
                    "fragment_smart_home_lock_dialog");
            transaction.addToBackStack("fragment_smart_home_lock_dialog");
            transaction.commit();
        });

        // smart lock reset code button
        View resetButton = rootView.findViewById(R.id.btn_fragment_smart_home_settings_reset_code);
        TextView resetTitle = resetButton.findViewById(R.id.lbl_list_item_simple_title);
        resetTitle.setText(getString(R.string.iot_lock_reset_code));
        // Only the positive button of the warning dialog starts a reset, and cancel just dismisses
        // it.
        resetButton.setOnClickListener((view) -> Common.createWarningDialog(getActivity(), getString(
                R.string.iot_lock_reset_title), getString(R.string.iot_lock_reset_message), getString(
                R.string.iot_lock_reset), getString(android.R.string.cancel),
                (dialogInterface, id) -> {
                    // Cancels any reset still running so that two requests do not race to update
                    // mLock. The thread pool executor lets the reset run alongside the log task
                    // instead of waiting behind it on the serial executor.
                    if (mResetCodeTask != null) {
                        mResetCodeTask.cancel(true);
                    }
                    mResetCodeTask = new ResetCodeTask();
                    mResetCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                },
                (dialogInterface, id) -> dialogInterface.dismiss()));

        return rootView;
    }

    /**
     * Collect lock log activity and notifications.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // Runs every time the view is created, so the log is fetched again each time; an earlier
        // fetch still in flight is cancelled first.
        super.onActivityCreated(savedInstanceState);
        if (mGetLogTask != null)
            mGetLogTask.cancel(true);
        mGetLogTask = new GetLockLogTask();
        mGetLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Action to perform when the dialog fragment is resuming.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Repeated on every resume, including after returning from a log screen.
        Common.checkUserInactivity(getActivity());

        // the title to the current fragment
        Common.setCustomTitle(getActivity(), getString(R.string.iot_device_settings));

        // set the background
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(
                    new ColorDrawable(ColorManager.getInstance().getColor(getActivity(),
                            R.color.background_dark_content)));

            // enable the button
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

            // A null indicator makes the action bar use the theme's default up arrow.
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle("");
        }

        // The system-bar background flag and setStatusBarColor need API 21, so older versions keep
        // their default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();

            // let the window draw the status bar background
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(
                    ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public void onStop() {
        // Only the log task is cancelled here; a running reset task keeps going. The catch makes
        // sure super.onStop is still reached.
        try {
            if (mGetLogTask != null)
                mGetLogTask.cancel(true);
        } catch (Exception ex) {
            Common.logException(ex);
        }
        super.onStop();
    }

    /**
     * Handle asynchronous task failure.
     *
     * @param errorMessage error message
     */
    private void onAsyncTaskFailed(final String errorMessage) {
        // A Snackbar needs a view to anchor to, so nothing is shown when the fragment has no view.
        try {
            if (getView() == null)
                return;

            Common.hideProgressDialog(getActivity());

            // show the error message in snack bar
            Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    @Override
    public ArrayList<SmartHomeLockGuest> getActiveAccessLog() {
        // Returns the live list rather than a copy, so callers see later replacements made through
        // clear and addAll.
        return mActiveAccessLog;
    }

    @Override
    public ArrayList<SmartHomeLockGuest> getInactiveAccessLog() {
        return mInactiveAccessLog;
    }

    @Override
    public ArrayList<SmartHomeLockActivity> getActivityLog() {
        return mActivities;
    }

    @Override
    public void refreshAccessLog() {
    }

    @Override
    public void onActiveAccessLogUpdated(final ArrayList<SmartHomeLockGuest> activeAccessLog) {
        // A null argument leaves the current contents alone. Any non-null list, even an empty one,
        // replaces them in place; for example, passing an empty list empties mActiveAccessLog.
        if (activeAccessLog != null) {
            mActiveAccessLog.clear();
            mActiveAccessLog.addAll(activeAccessLog);
        }
    }

    @Override
    public void onInactiveAccessLogUpdated(final ArrayList<SmartHomeLockGuest> inactiveAccessLog) {
        if (inactiveAccessLog != null) {
            mInactiveAccessLog.clear();
            mInactiveAccessLog.addAll(inactiveAccessLog);
        }
    }

    @Override
    public void onActivityLogUpdated(final ArrayList<SmartHomeLockActivity> activityLog) {
        if (activityLog != null) {
            mActivities.clear();
            mActivities.addAll(activityLog);
        }
    }

    @Override
    public void onNotificationLogUpdated(final ArrayList<SmartHomeLockNotification> notificationLog) {
        if (notificationLog != null) {
            mNotifications.clear();
            mNotifications.addAll(notificationLog);
        }
    }

    @Override
    public void onSmartLockUpdated(SmartHomeLock lock) {
        //do nothing
    }

    @Override
    public void onGuestCreated() {
        // Each guest callback pops the top back stack entry, closing the screen that reported the
        // change.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onGuestUpdated() {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onGuestRevoked() {
        getFragmentManager().popBackStack();
    }

    @Override
    public boolean onBackClicked() {
        // findFragmentById returns the fragment most recently added to the container. When the
        // activity log screen was added on top, topFragment is false, so the target is not told to
        // show the drawer and the pop only closes the log screen.
        boolean topFragment = getFragmentManager().findFragmentById(R.id.container_activity_blank_content)
                instanceof SmartHomeLockSettingsFragment;
        if (getTargetFragment() != null
                && getTargetFragment() instanceof Common.SmartHomeLockCallback && topFragment) {
            ((Common.SmartHomeLockCallback) getTargetFragment()).showSmartLockDrawerView(mLock);
        }

        // Returning true tells the caller the back press was handled here.
        getFragmentManager().popBackStack();
        return true;
    }

    /**
     * Reset smart lock code.
     */
    private class ResetCodeTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task owns its own web service object, which holds the new code and the error state,
         * so every run starts with fresh values.
         */
        private final SmartHomeLockCodeResetWs mWebService = new SmartHomeLockCodeResetWs();

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the request. It is hidden in onPostExecute or
            // onCancelled, whichever runs.
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.resetLockCode(getActivity(), mLock);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void param) {
            try {
                // Skips all UI work when the fragment is detached, has no view, or its activity is
                // finishing.
                if (getActivity() == null || getActivity().isFinishing() || getView() == null)
                    return;

                Common.hideProgressDialog(getActivity());
                // A timeout logs the user out. An empty error message counts as success and stores
                // the returned code on mLock, marked as showing. Any other message is shown in a
                // Snackbar.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    mLock.setLockCode(mWebService.getLockCode());
                    mLock.setShowingCode(true);
                } else {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }
            } catch (Exception ex) {
                Common.logException(ex);
                // Any exception while handling the result falls back to the general error message.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                Common.hideProgressDialog(getActivity());

                // getString needs an attached fragment, so the message is shown only while the
                // fragment is added.
                if (isAdded())
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Get lock log.
     */
    private class GetLockLogTask extends AsyncTask<Void, Void, Void> {
        /**
         * Unlike the reset task, this task shows no progress dialog and has no onCancelled. A
         * failed or cancelled fetch leaves the lists unchanged and shows nothing to the user.
         */
        private final SmartHomeLockLogGetWs mWebService = new SmartHomeLockLogGetWs();

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getLockLog(getActivity(), mLock);
            } catch (RentCafeResidentException ex) {
                // The exception message is dropped here, and the task is only cancelled.
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void param) {
            try {
                if (getActivity() == null || getActivity().isFinishing() || getView() == null)
                    return;

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    // All four lists are cleared before refilling, so repeated loads replace the
                    // data rather than appending to it. For example, 3 earlier activities followed
                    // by a response with 2 leaves exactly 2.
                    mActiveAccessLog.clear();
                    mInactiveAccessLog.clear();
                    mActivities.clear();
                    mNotifications.clear();
                    mActiveAccessLog.addAll(mWebService.getActiveAccessLog());
                    mInactiveAccessLog.addAll(mWebService.getInactiveAccessLog());
                    mActivities.addAll(mWebService.getActivities());
                    mNotifications.addAll(mWebService.getNotifications());
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }
}
