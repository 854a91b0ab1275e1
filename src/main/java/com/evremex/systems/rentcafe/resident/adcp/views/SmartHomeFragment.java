/*
 * Shows the resident's smart-home devices in a two-column grid and keeps their states current.
 * SmartHomeInfoGetTask first loads the lists of locks, thermostats and other devices. Its success
 * path calls refreshDeviceInfo, which starts one state task per device, plus a battery task per
 * sensor, and records each task in a tracking list. Each finishing task removes itself from its
 * list and calls activateBackgroundRefresh, so the last one of a round schedules the next polling
 * round 30 seconds later. onPause cancels the tracked tasks and the pending round, and onResume
 * restarts polling; a tapped tile opens a dialog fragment that calls back through the Common
 * callback interfaces.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeDevice;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeThermostat;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.SmartHomeDeviceBatteryGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.SmartHomeDeviceStateGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.SmartHomeInfoGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.SmartHomeLockInfoWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.SmartHomeThermostatInfoWs;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The fragment instance holds both the device lists and the task lists. The lists are changed only
 * from main-thread code: lifecycle methods, click listeners, handler posts and the AsyncTask pre,
 * post and cancel callbacks.
 */
public class SmartHomeFragment extends Fragment implements Common.SmartHomeLockCallback, Common.SmartHomeThermostatCallback, Common.SmartHomeDeviceCallback {

    public static final String FRAGMENT_NAME = "smart_home";
    /**
     * Delay in milliseconds from the end of one polling round to the start of the next: 30000 ms
     * is 30 seconds.
     */
    private static final int STATUS_UPDATE_INTERVAL = 30000;

    /**
     * Model the adapter reads, in this order: locks, then thermostats, then generic devices.
     * SmartHomeInfoGetTask clears and refills all three on success, and the per-device tasks swap
     * single elements in place, matched by id.
     */
    private final ArrayList<SmartHomeLock> mSmartHomeLocks = new ArrayList<>();
    private final ArrayList<SmartHomeThermostat> mThermostats = new ArrayList<>();
    /**
     * Holds sensors, dimmers and switches; only the three sensor types also get battery tasks.
     */
    private final ArrayList<SmartHomeDevice> mGenericDevices = new ArrayList<>();
    /**
     * In-flight state tasks. activateBackgroundRefresh schedules the next poll only when all four
     * lists are empty, and deactivateBackgroundRefresh cancels and clears them. A task that is
     * started but never added here, as in updateSmartLock, is neither cancelled on pause nor
     * waited for.
     */
    private final ArrayList<SmartLockInfoTask> mLockInfoTasks = new ArrayList<>();
    private final ArrayList<ThermostatInfoTask> mThermostatInfoTasks = new ArrayList<>();
    private final ArrayList<DeviceInfoTask> mGenericDeviceInfoTasks = new ArrayList<>();
    private final ArrayList<DeviceBatteryInfoTask> mBatteryInfoTasks = new ArrayList<>();
    /**
     * Current list-loading task, kept so that a newer refresh or onStop can cancel it.
     */
    private SmartHomeInfoGetTask mSmartHomeInfoGetTask;
    private SmartDeviceListAdapter mSmartDeviceListAdapter;
    /**
     * Last dialog shown of each kind. Each is dismissed before a new one of that kind is shown,
     * and the state tasks push fresh data into the one that is open.
     */
    private SmartHomeLockDialogFragment mLockDialogFragment;
    private SmartHomeThermostatDialogFragment mThermostatDialogFragment;
    private SmartHomeSensorDialogFragment mSensorDialogFragment;
    private SmartHomeDimmerDialogFragment mDimmerDialogFragment;
    private SmartHomeSwitchDialogFragment mSwitchDialogFragment;
    private String mEmptyContentText;
    /**
     * Replaced on every successful list load, together with the three device lists.
     */
    private String mFaqUrl;
    /**
     * Poll timer. The handler posts mUpdateRunnable only once; the cycle continues only because
     * finishing tasks call activateBackgroundRefresh again.
     */
    private Handler mUpdateHandler;
    private Runnable mUpdateRunnable;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Stays false until the first onPause, so the first onResume does not start polling. Until
     * then, polling starts from the tasks launched by the first load.
     */
    private boolean mShouldRefreshInBackground = false;

    /**
     * Plain factory with no arguments; all data is loaded after the fragment is created.
     */
    public static SmartHomeFragment newInstance() {
        return new SmartHomeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {

        // Inflated without attaching it to the container. The grid and the empty label inside it
        // are later looked up again by id through getView().
        View rootView = inflater.inflate(R.layout.fragment_smart_home, container, false);

        final SmartHomeFragment mFragment = this;

        mRefreshLayout = rootView.findViewById(R.id.refresh_fragment_smart_home);
        // Pull-to-refresh reloads the whole device list, not only the device states.
        // SmartHomeInfoGetTask skips its progress dialog when this spinner is already showing.
        mRefreshLayout.setOnRefreshListener(() -> mFragment.refreshSmartHomeInfo());

        mSmartDeviceListAdapter = new SmartDeviceListAdapter();

        RecyclerView listView = rootView.findViewById(R.id.list_fragment_smart_home_devices);
        // Two spans and no span-size lookup, so each position takes one cell. The two header
        // positions therefore fill the first row, and device tiles follow two to a row.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        listView.setLayoutManager(layoutManager);
        listView.setVerticalScrollBarEnabled(true);
        // The adapter reads the fragment's lists directly. Until they are filled, getItemCount
        // returns 0 and the grid stays empty.
        listView.setAdapter(mSmartDeviceListAdapter);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.SmartHome.name());

        // Refresh smart home data
        if (mSmartHomeLocks.size() == 0 && mThermostats.size() == 0 && mGenericDevices.size() == 0) {
            // Runs only while all three lists are empty. A fragment instance that already holds
            // devices keeps them when its view is created again.
            refreshSmartHomeInfo();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Inactivity is checked on every resume, before any of the screen styling below.
        Common.checkUserInactivity(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string.iot));

        // The action bar gets the dark content colour and an up button. Its own title is blanked
        // because the screen title is set through Common.setCustomTitle just above.
        if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setTitle("");
            }
        }

        // setStatusBarColor exists only from API 21, hence the version check.
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the window to draw that colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }

        if (mSmartDeviceListAdapter != null) {
            // Rebinds every tile and the header. The header reads the temperature-unit preference
            // and the clock at bind time, so changes made while paused show up.
            mSmartDeviceListAdapter.notifyDataSetChanged();
        }

        // Restarts the poll cycle after a pause. activateBackgroundRefresh schedules a round only
        // if no state task is tracked.
        if (mShouldRefreshInBackground) {
            activateBackgroundRefresh();
        }
    }

    @Override
    public void onPause() {

        // Set before deactivating, so that every later onResume restarts polling.
        mShouldRefreshInBackground = true;

        // Cancels the tracked state tasks and the pending poll, so no polling round is started
        // while the fragment is paused.
        deactivateBackgroundRefresh();

        super.onPause();
    }

    @Override
    public void onStop() {

        // The list load is cancelled here rather than in onPause. Its onCancelled hides the
        // progress dialog and, if the task had already stored an error message, still shows it.
        try {
            if (mSmartHomeInfoGetTask != null) {
                mSmartHomeInfoGetTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }

        super.onStop();
    }

    private void refreshSmartHomeInfo() {

        // Cancels a list load that is still running, so two loads cannot both replace the lists.
        if (mSmartHomeInfoGetTask != null) {
            mSmartHomeInfoGetTask.cancel(true);
        }

        mSmartHomeInfoGetTask = new SmartHomeInfoGetTask();
        // THREAD_POOL_EXECUTOR lets this run in parallel with the per-device tasks instead of
        // queueing behind them on AsyncTask's default serial executor.
        mSmartHomeInfoGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts one state request per lock, thermostat and generic device, plus one battery request
     * per sensor, and tracks each task so polling resumes only after all of them end. With
     * isBackgroundRefresh false (the first load) every tile shows its spinner; with true (a poll)
     * the tiles keep showing their current state while data is fetched.
     */
    private void refreshDeviceInfo(boolean isBackgroundRefresh) {

        try {
            // Cancels and clears what the previous round left and removes any pending poll. Each
            // round therefore starts with empty task lists and a single timer.
            deactivateBackgroundRefresh();

            for (SmartHomeLock lock : mSmartHomeLocks) {
                SmartLockInfoTask task = new SmartLockInfoTask(lock);
                task.setIsBackgroundRefresh(isBackgroundRefresh);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                mLockInfoTasks.add(task);
            }

            for (SmartHomeThermostat thermostat : mThermostats) {
                ThermostatInfoTask task = new ThermostatInfoTask(thermostat);
                task.setIsBackgroundRefresh(isBackgroundRefresh);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                mThermostatInfoTasks.add(task);
            }

            for (SmartHomeDevice device : mGenericDevices) {
                DeviceInfoTask task = new DeviceInfoTask(device);
                task.setIsBackgroundRefresh(isBackgroundRefresh);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                mGenericDeviceInfoTasks.add(task);

                // Only these three sensor types get a battery request; a contact sensor, for
                // example, gets two tasks and a dimmer gets one.
                if (device.getDeviceType() == Common.SmartHomeDeviceType.ContactSensor
                        || device.getDeviceType() == Common.SmartHomeDeviceType.MotionSensor
                        || device.getDeviceType() == Common.SmartHomeDeviceType.WaterSensor) {

                    DeviceBatteryInfoTask task2 = new DeviceBatteryInfoTask(device);
                    task2.setIsBackgroundRefresh(isBackgroundRefresh);
                    task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    mBatteryInfoTasks.add(task2);
                }
            }
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    /**
     * Error display shared by the list load and the state tasks. It stops both the progress dialog
     * and the pull-to-refresh spinner, and does nothing once the view is gone.
     */
    private void onAsyncTaskFailed(final String errorMessage) {

        try {
            if (getView() != null) {
                Common.hideProgressDialog(getActivity());
                mRefreshLayout.setRefreshing(false);

                TextView emptyTextView = getView().findViewById(R.id.lbl_fragment_smart_home_empty);
                // While the empty label is showing, because there are no devices or an earlier
                // error is shown, the message replaces its text. Otherwise the grid is visible and
                // a long Snackbar is shown over it.
                if (emptyTextView.getVisibility() == View.VISIBLE) {
                    emptyTextView.setText(errorMessage);
                    emptyTextView.setText(errorMessage);
                } else {
                    Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    /**
     * Callback that re-reads one lock. The task keeps its default foreground mode, so the tile
     * shows a spinner. It is not added to mLockInfoTasks, so a pause does not cancel it, but when
     * it finishes it still calls activateBackgroundRefresh.
     */
    @Override
    public void updateSmartLock(final SmartHomeLock smartLock) {

        if (smartLock != null) {
            SmartLockInfoTask task = new SmartLockInfoTask(smartLock);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Opens the lock dialog, unless the lock's state is not yet known or the lock is loading.
     */
    @Override
    public void showSmartLockDrawerView(final SmartHomeLock smartLock) {

        // An Unknown lock gets a tracked state request instead of a dialog. As a background
        // request it leaves the loading flag false, and an Unknown reply does not overwrite the
        // list entry.
        if (smartLock.getLockStatus() == Common.SmartHomeLockStatus.Unknown) {
            SmartLockInfoTask task = new SmartLockInfoTask(smartLock);
            task.setIsBackgroundRefresh(true);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            mLockInfoTasks.add(task);
        } else if (!smartLock.isLoading()) {
            Common.setCustomTitle(getActivity(), getString(R.string.iot));

            if (getActivity() instanceof AppCompatActivity) {
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle("");
                }
            }

            // getFragmentManager returns null once the fragment is detached; no dialog is shown
            // then.
            if (getFragmentManager() != null) {
                // One lock dialog at a time: the previous one is dismissed before the new one is
                // shown.
                if (mLockDialogFragment != null) {
                    mLockDialogFragment.dismiss();
                }

                mLockDialogFragment = SmartHomeLockDialogFragment.newInstance(smartLock);
                // Registers this fragment as the target, so the dialog can reach it through
                // getTargetFragment.
                mLockDialogFragment.setTargetFragment(this, 0);
                mLockDialogFragment.show(getFragmentManager(), "fragment_smart_home_lock_dialog");
            }
        }
    }

    /**
     * Counterpart of updateSmartLock for a thermostat: foreground mode, and the task is not
     * tracked.
     */
    @Override
    public void updateThermostat(final SmartHomeThermostat thermostat) {

        if (thermostat != null) {
            ThermostatInfoTask task = new ThermostatInfoTask(thermostat);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void showThermostatDrawerView(final SmartHomeThermostat thermostat) {

        // A thermostat in the Error state is re-queried instead of opened. This plays the role
        // that the Unknown check plays for locks.
        if (thermostat.getHVACState() == Common.SmartHomeThermostatHVACStatus.Error) {
            ThermostatInfoTask task = new ThermostatInfoTask(thermostat);
            task.setIsBackgroundRefresh(true);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            mThermostatInfoTasks.add(task);
        } else if (!thermostat.isLoading()) {
            Common.setCustomTitle(getActivity(), getString(R.string.iot));

            if (getActivity() instanceof AppCompatActivity) {
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle("");
                }
            }

            if (getFragmentManager() != null) {
                // One thermostat dialog at a time: the previous one is dismissed first.
                if (mThermostatDialogFragment != null) {
                    mThermostatDialogFragment.dismiss();
                }

                mThermostatDialogFragment = SmartHomeThermostatDialogFragment.newInstance(thermostat);
                mThermostatDialogFragment.setTargetFragment(this, 0);
                mThermostatDialogFragment.show(getFragmentManager(), "fragment_smart_home_thermostat_dialog");
            }
        }
    }

    /**
     * Rebinds the grid. The header converts the average temperature using the unit preference it
     * reads at bind time.
     */
    @Override
    public void onUnitUpdated() {

        if (mSmartDeviceListAdapter != null) {
            mSmartDeviceListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSmartLockUpdated(final SmartHomeLock smartLock) {
        // Do nothing for now.
    }

    /**
     * Re-reads one generic device, plus its battery level for the three sensor types. Neither task
     * is tracked, so deactivateBackgroundRefresh does not cancel either of them.
     */
    @Override
    public void refreshDevice(final SmartHomeDevice device) {

        if (device != null) {
            DeviceInfoTask task = new DeviceInfoTask(device);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (device.getDeviceType() == Common.SmartHomeDeviceType.ContactSensor
                    || device.getDeviceType() == Common.SmartHomeDeviceType.MotionSensor
                    || device.getDeviceType() == Common.SmartHomeDeviceType.WaterSensor) {

                DeviceBatteryInfoTask task2 = new DeviceBatteryInfoTask(device);
                task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Resets the title and defers to showGenericDeviceDialogFragment, which chooses between a
     * state request and a dialog.
     */
    @Override
    public void showDeviceDrawerView(final SmartHomeDevice device) {

        Common.setCustomTitle(getActivity(), getString(R.string.iot));

        if (getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
            }
        }

        showGenericDeviceDialogFragment(device);
    }

    /**
     * Copies battery, brightness and status from the given device onto the list entry with the
     * same id, compared ignoring case, then rebinds. Only the first match is changed, entries with
     * a null id are skipped, and with no match only the rebind happens.
     */
    @Override
    public void updateGridView(final SmartHomeDevice device) {

        for (SmartHomeDevice temp : mGenericDevices) {
            if (temp.getDeviceId() != null && temp.getDeviceId().equalsIgnoreCase(device.getDeviceId())) {
                temp.setBatteryStatus(device.getBatteryStatus());
                temp.setBrightnessLevel(device.getBrightnessLevel());
                temp.setDeviceStatus(device.getDeviceStatus());
                break;
            }
        }

        if (mSmartDeviceListAdapter != null) {
            mSmartDeviceListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Schedules one polling round STATUS_UPDATE_INTERVAL (30 s) from now, but only when no tracked
     * state task is running. Every task calls this when it ends, so the last one to end starts the
     * timer: with one lock and two thermostats, the third task to finish schedules the poll.
     */
    @Override
    public void activateBackgroundRefresh() {

        if (mLockInfoTasks.size() == 0 && mThermostatInfoTasks.size() == 0 && mGenericDeviceInfoTasks.size() == 0 && mBatteryInfoTasks.size() == 0) {
            if (mUpdateHandler != null && mUpdateRunnable != null) {
                // Removes a pending poll, so at most one round is queued.
                mUpdateHandler.removeCallbacks(mUpdateRunnable);
            }

            mUpdateRunnable = () -> refreshDeviceInfo(true);

            // A new Handler binds to the calling thread's looper. All callers here run on the main
            // thread, so the next round starts on the main thread too.
            mUpdateHandler = new Handler();
            mUpdateHandler.postDelayed(mUpdateRunnable, STATUS_UPDATE_INTERVAL);
        }
    }

    /**
     * Cancels all tracked state tasks, clears the four lists and removes any pending poll.
     */
    @Override
    public void deactivateBackgroundRefresh() {

        try {
            for (SmartLockInfoTask task : mLockInfoTasks) {
                task.cancel(true);
            }

            for (ThermostatInfoTask task : mThermostatInfoTasks) {
                task.cancel(true);
            }

            for (DeviceInfoTask task : mGenericDeviceInfoTasks) {
                task.cancel(true);
            }

            for (DeviceBatteryInfoTask task : mBatteryInfoTasks) {
                task.cancel(true);
            }

            // The lists are cleared right after cancelling. A cancelled task's onCancelled runs
            // later, finds itself missing from its list, gets false from remove, and so does not
            // reschedule polling.
            mLockInfoTasks.clear();
            mThermostatInfoTasks.clear();
            mGenericDeviceInfoTasks.clear();
            mBatteryInfoTasks.clear();

            if (mUpdateHandler != null && mUpdateRunnable != null) {
                mUpdateHandler.removeCallbacks(mUpdateRunnable);
            }
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    /**
     * An Unknown status triggers a tracked background state request. Otherwise a device that is
     * not loading gets the dialog for its type, which replaces any open dialog of that type. Types
     * other than the three sensors, Dimmer and Switch get no dialog.
     */
    private void showGenericDeviceDialogFragment(final SmartHomeDevice device) {

        if (device.getDeviceStatus() == Common.SmartHomeDeviceStatus.Unknown) {
            DeviceInfoTask task = new DeviceInfoTask(device);
            task.setIsBackgroundRefresh(true);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            mGenericDeviceInfoTasks.add(task);
        } else if (!device.isLoading() && getFragmentManager() != null) {
            switch (device.getDeviceType()) {
                case ContactSensor:
                case MotionSensor:
                case WaterSensor:
                    if (mSensorDialogFragment != null) {
                        mSensorDialogFragment.dismiss();
                    }

                    mSensorDialogFragment = SmartHomeSensorDialogFragment.newInstance(device);
                    mSensorDialogFragment.setTargetFragment(this, 0);
                    mSensorDialogFragment.show(getFragmentManager(), "fragment_smart_home_sensor_dialog");
                    break;
                case Dimmer:
                    if (mDimmerDialogFragment != null) {
                        mDimmerDialogFragment.dismiss();
                    }

                    mDimmerDialogFragment = SmartHomeDimmerDialogFragment.newInstance(device);
                    mDimmerDialogFragment.setTargetFragment(this, 0);
                    mDimmerDialogFragment.show(getFragmentManager(), "fragment_smart_home_dimmer_dialog");
                    break;
                case Switch:
                    if (mSwitchDialogFragment != null) {
                        mSwitchDialogFragment.dismiss();
                    }

                    mSwitchDialogFragment = SmartHomeSwitchDialogFragment.newInstance(device);
                    mSwitchDialogFragment.setTargetFragment(this, 0);
                    mSwitchDialogFragment.show(getFragmentManager(), "fragment_smart_home_switch_dialog");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Pushes new data to the open dialog of the matching kind, but only when that dialog shows the
     * device with the same id, compared ignoring case. The state and battery tasks call it. This
     * is separate from the adapter's two-argument updateDeviceView, which binds a tile.
     */
    private void updateDeviceView(final SmartHomeDevice device) {

        switch (device.getDeviceType()) {
            case ContactSensor:
            case MotionSensor:
            case WaterSensor:
                if (mSensorDialogFragment != null
                        && mSensorDialogFragment.getDevice() != null
                        && mSensorDialogFragment.getDevice().getDeviceId().equalsIgnoreCase(device.getDeviceId())) {

                    mSensorDialogFragment.updateDeviceView(device);
                }
                break;
            case Dimmer:
                if (mDimmerDialogFragment != null
                        && mDimmerDialogFragment.getDevice() != null
                        && mDimmerDialogFragment.getDevice().getDeviceId().equalsIgnoreCase(device.getDeviceId())) {

                    mDimmerDialogFragment.updateDeviceView(device);
                }
                break;
            case Switch:
                if (mSwitchDialogFragment != null
                        && mSwitchDialogFragment.getDevice() != null
                        && mSwitchDialogFragment.getDevice().getDeviceId().equalsIgnoreCase(device.getDeviceId())) {

                    mSwitchDialogFragment.updateDeviceView(device);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Binds the grid. Positions 0 and 1 are header cells. From position 2 on, tiles follow in the
     * order locks, thermostats, generic devices, read straight from the fragment's lists.
     */
    private class SmartDeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_ACTION = 1;
        private static final int VIEW_TYPE_ITEM = 2;
        /**
         * Number of header positions before the first tile. It is also the offset subtracted from
         * a position to get a tile index.
         */
        private static final int VIEW_COUNT_HEADER = 2;
        private static final int VIEW_COUNT_ACTION = 2;

        /**
         * Holds the greeting, resident name, lock summary and average temperature of a header
         * cell.
         */
        class SmartDeviceHeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView mGreetingTextView;
            private final TextView mNameTextView;
            private final TextView mLockStatusTextView;
            private final TextView mTempTextView;

            TextView getGreetingTextView() {
                return mGreetingTextView;
            }

            TextView getNameTextView() {
                return mNameTextView;
            }

            TextView getLockStatusTextView() {
                return mLockStatusTextView;
            }

            TextView getTempTextView() {
                return mTempTextView;
            }

            SmartDeviceHeaderViewHolder(final View itemView) {
                super(itemView);

                mGreetingTextView = itemView.findViewById(R.id.lbl_smart_home_device_greeting);
                mNameTextView = itemView.findViewById(R.id.lbl_smart_home_device_name);
                mLockStatusTextView = itemView.findViewById(R.id.lbl_smart_home_device_lock_status);
                mTempTextView = itemView.findViewById(R.id.lbl_smart_home_device_temp);
            }
        }

        /**
         * One device tile: name, status text and icon on a coloured circle, a loading spinner, and
         * a battery gauge of five bars with a percentage.
         */
        class SmartDeviceViewHolder extends RecyclerView.ViewHolder {

            private final View mContentView;
            private final TextView mDeviceNameTextView;
            private final TextView mDeviceStatusTextView;
            private final TextView mBatteryStatusTextView;
            private final ProgressBar mProgressBar;
            private final ImageView mDeviceStatusImageView;
            private final View mDeviceStatusBackgroundView;
            /**
             * Battery bars in fill order: bar 0 lights first, and bar 4 lights only at 80 or more.
             */
            private final View mBatteryStatus0;
            private final View mBatteryStatus1;
            private final View mBatteryStatus2;
            private final View mBatteryStatus3;
            private final View mBatteryStatus4;
            private final View mBatterySection;

            View getContentView() {
                return mContentView;
            }

            ProgressBar getProgressBar() {
                return mProgressBar;
            }

            TextView getDeviceNameTextView() {
                return mDeviceNameTextView;
            }

            TextView getDeviceStatusTextView() {
                return mDeviceStatusTextView;
            }

            ImageView getDeviceStatusImageView() {
                return mDeviceStatusImageView;
            }

            View getDeviceStatusBackgroundView() {
                return mDeviceStatusBackgroundView;
            }

            View getBatterySection() {
                return mBatterySection;
            }

            TextView getBatteryStatusTextView() {
                return mBatteryStatusTextView;
            }

            View getBatteryStatus0() {
                return mBatteryStatus0;
            }

            View getBatteryStatus1() {
                return mBatteryStatus1;
            }

            View getBatteryStatus2() {
                return mBatteryStatus2;
            }

            View getBatteryStatus3() {
                return mBatteryStatus3;
            }

            View getBatteryStatus4() {
                return mBatteryStatus4;
            }

            SmartDeviceViewHolder(final View itemView) {
                super(itemView);

                mContentView = itemView;
                mDeviceNameTextView = itemView.findViewById(R.id.lbl_smart_home_device_name);
                mDeviceStatusTextView = itemView.findViewById(R.id.lbl_smart_home_device_status);
                mBatteryStatusTextView = itemView.findViewById(R.id.lbl_smart_home_device_battery_status);
                mProgressBar = itemView.findViewById(R.id.progressbar_smart_home_device);
                // Tints the spinner white once per holder; recycled holders keep the tint.
                mProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                mDeviceStatusImageView = itemView.findViewById(R.id.img_smart_home_device_status);
                mDeviceStatusBackgroundView = itemView.findViewById(R.id.view_smart_home_device_status_background);
                mBatteryStatus0 = itemView.findViewById(R.id.img_smart_home_device_battery_0);
                mBatteryStatus1 = itemView.findViewById(R.id.img_smart_home_device_battery_1);
                mBatteryStatus2 = itemView.findViewById(R.id.img_smart_home_device_battery_2);
                mBatteryStatus3 = itemView.findViewById(R.id.img_smart_home_device_battery_3);
                mBatteryStatus4 = itemView.findViewById(R.id.img_smart_home_device_battery_4);
                mBatterySection = itemView.findViewById(R.id.section_smart_home_device_battery);
            }
        }

        class SmartDeviceActionViewHolder extends RecyclerView.ViewHolder {

            private final View mItemView;
            private final View mIconSection;
            private final ImageView mIconImageView;
            private final View mIconBackgroundView;
            private final TextView mTitleTextView;
            private final TextView mMessageTextView;

            View getItemView() {
                return mItemView;
            }

            View getIconSection() {
                return mIconSection;
            }

            View getIconBackgroundView() {
                return mIconBackgroundView;
            }

            ImageView getIconImageView() {
                return mIconImageView;
            }

            TextView getTitleTextView() {
                return mTitleTextView;
            }

            TextView getMessageTextView() {
                return mMessageTextView;
            }

            SmartDeviceActionViewHolder(final View itemView) {
                super(itemView);

                mItemView = itemView;
                mIconSection = itemView.findViewById(R.id.section_smart_home_action_icon);
                mIconImageView = itemView.findViewById(R.id.img_smart_home_action);
                mIconBackgroundView = itemView.findViewById(R.id.view_smart_home_action_icon_background);
                mTitleTextView = itemView.findViewById(R.id.lbl_smart_home_action_title);
                mMessageTextView = itemView.findViewById(R.id.lbl_smart_home_action_message);
            }
        }

        /**
         * The two header positions are added only when there is at least one device. For example,
         * 1 lock, 2 thermostats and 3 devices give 6 + 2 = 8 positions; with no devices the count
         * is 0 and no header is shown.
         */
        @Override
        public int getItemCount() {
            int count = mSmartHomeLocks.size() + mThermostats.size() + mGenericDevices.size();

            return (count > 0) ? count + VIEW_COUNT_HEADER : count;
        }

        /**
         * Inflates a layout by view type. Any type other than header or action gets a device tile.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            RecyclerView.ViewHolder holder;

            if (viewType == VIEW_TYPE_HEADER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_smart_home_header, parent, false);
                holder = new SmartDeviceHeaderViewHolder(view);
            } else if (viewType == VIEW_TYPE_ACTION) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_smart_home_action, parent, false);
                holder = new SmartDeviceActionViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_smart_home_device, parent, false);
                holder = new SmartDeviceViewHolder(view);
            }

            return holder;
        }

        /**
         * Header positions are bound at 0, which has content, and at 1, a blanked filler cell.
         * Tile positions map to a lock, thermostat or generic device after the header count is
         * subtracted.
         */
        @Override
        public void onBindViewHolder(final @NonNull RecyclerView.ViewHolder holder, int position) {

            if (getItemViewType(position) == VIEW_TYPE_HEADER) {
                // Position 0 builds the summary from all devices. Position 1 uses the same header
                // layout but gets empty texts, so a holder recycled from position 0 shows nothing
                // there.
                if (position == 0) {
                    boolean execLockTasks = false;
                    boolean allLocksAreLocked = true;
                    boolean allLocksAreUnlocked = true;
                    String message;

                    // Scans the locks for the summary. A loading lock ends the scan at once, so
                    // the flags may cover only the locks before it, but the loading text is chosen
                    // in that case anyway.
                    for (SmartHomeLock lock : mSmartHomeLocks) {
                        if (lock.isLoading()) {
                            execLockTasks = true;
                            break;
                        }

                        if (lock.getLockStatus() != Common.SmartHomeLockStatus.Locked) {
                            allLocksAreLocked = false;
                        }

                        if (lock.getLockStatus() != Common.SmartHomeLockStatus.Unlocked) {
                            allLocksAreUnlocked = false;
                        }
                    }

                    // Summary text: no locks, or a mixed set such as one Locked and one Unlocked,
                    // give an empty line. A loading lock gives the loading text, and all Locked or
                    // all Unlocked give their own messages. A lock in Locking or Unknown clears
                    // both flags.
                    if (mSmartHomeLocks.size() <= 0) {
                        message = "";
                    } else if (execLockTasks) {
                        message = getString(R.string.loading_now);
                    } else if (allLocksAreLocked) {
                        message = getString(R.string.iot_doors_locked);
                    } else if (allLocksAreUnlocked) {
                        message = getString(R.string.iot_doors_unlocked);
                    } else {
                        message = "";
                    }

                    // Average indoor temperature across the thermostats. Any thermostat that is
                    // still loading replaces it with the loading text.
                    boolean execTempTasks = false;
                    String tempText = "";
                    double tempSum = 0;

                    if (mThermostats.size() > 0) {
                        for (SmartHomeThermostat thermostat : mThermostats) {
                            if (thermostat.isLoading()) {
                                execTempTasks = true;
                                break;
                            } else {
                                tempSum += thermostat.getTemperature();
                            }
                        }

                        if (execTempTasks) {
                            tempText = getString(R.string.loading_now);
                        } else {
                            // The unit preference defaults to the fahrenheit string. A null value
                            // becomes an empty string so the comparison below cannot fail, and it
                            // then falls to the Fahrenheit branch.
                            SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                            String currentUnit = prefs.getString(getString(R.string.pref_key_smart_home_display_unit), getString(R.string.fahrenheit));

                            if (currentUnit == null) {
                                currentUnit = "";
                            }

                            // The average is shown as is for Celsius or passed through
                            // fromCelsiusToFahrenheit first, so stored temperatures are in
                            // Celsius. Example: 21.0 and 22.0 average 21.5, which Math.round makes
                            // 22, shown as 22°C.
                            if (currentUnit.equalsIgnoreCase(getString(R.string.celsius))) {
                                tempText = String.format(getString(R.string.iot_indoor_temp), String.format(Locale.US, "%d", Math.round(tempSum / mThermostats.size())), "\u00b0C"); // NON-NLS
                            } else {
                                tempText = String.format(getString(R.string.iot_indoor_temp), String.format(Locale.US, "%d", Math.round(Formatter.fromCelsiusToFahrenheit(tempSum / mThermostats.size()))), "\u00b0F"); // NON-NLS
                            }
                        }
                    }

                    // Greeting by local hour: 0 to 11 is morning, 12 to 17 afternoon, 18 to 23
                    // evening. At 17:59 it is afternoon; at 18:00 it is evening.
                    Calendar calendar = Calendar.getInstance();
                    String greeting = "";

                    if (calendar.get(Calendar.HOUR_OF_DAY) < 12) {
                        greeting = getString(R.string.iot_good_morning);
                    } else if (calendar.get(Calendar.HOUR_OF_DAY) < 18) {
                        greeting = getString(R.string.iot_good_afternoon);
                    } else {
                        greeting = getString(R.string.iot_good_evening);
                    }

                    ((SmartDeviceHeaderViewHolder) holder).getGreetingTextView().setText(greeting);
                    ((SmartDeviceHeaderViewHolder) holder).getNameTextView().setText(Common.getResidentProfile(getActivity()).getFirstName());
                    ((SmartDeviceHeaderViewHolder) holder).getLockStatusTextView().setText(message);
                    ((SmartDeviceHeaderViewHolder) holder).getTempTextView().setText(tempText);
                } else if (position == 1) {
                    ((SmartDeviceHeaderViewHolder) holder).getGreetingTextView().setText("");
                    ((SmartDeviceHeaderViewHolder) holder).getNameTextView().setText("");
                    ((SmartDeviceHeaderViewHolder) holder).getLockStatusTextView().setText("");
                    ((SmartDeviceHeaderViewHolder) holder).getTempTextView().setText("");
                }
            } else if (getItemViewType(position) == VIEW_TYPE_ACTION) {
                final int index = position - VIEW_COUNT_ACTION;

                if (index == 0) {
                    Common.updateDrawableBackgroundColor(((SmartDeviceActionViewHolder) holder).getIconBackgroundView(), ContextCompat.getColor(getActivity(), R.color.blue));
                    ((SmartDeviceActionViewHolder) holder).getIconImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_unknown));
                    ((SmartDeviceActionViewHolder) holder).getTitleTextView().setText(getString(R.string.iot_faq));
                    ((SmartDeviceActionViewHolder) holder).getMessageTextView().setText(getString(R.string.iot_faq_message));
                    ((SmartDeviceActionViewHolder) holder).getIconSection().setVisibility(View.VISIBLE);
                    ((SmartDeviceActionViewHolder) holder).getItemView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.background_dark_content));

                    ((SmartDeviceActionViewHolder) holder).getItemView().setOnClickListener(view -> {
                        Fragment webViewFragment = WebViewFragment.newInstance(mFaqUrl, getString(R.string.iot_faq), true, false, "");
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.container_activity_blank_content, webViewFragment);
                        transaction.addToBackStack("lease_renewal_signing");
                        transaction.commit();
                    });
                } else if (index == 1) {
                    ((SmartDeviceActionViewHolder) holder).getTitleTextView().setText("");
                    ((SmartDeviceActionViewHolder) holder).getMessageTextView().setText("");
                    ((SmartDeviceActionViewHolder) holder).getIconSection().setVisibility(View.GONE);
                    ((SmartDeviceActionViewHolder) holder).getItemView().setBackground(null);
                    ((SmartDeviceActionViewHolder) holder).getItemView().setOnClickListener(null);
                }
            } else {
                // Tile index after the header cells, split into three ranges. With 1 lock and 2
                // thermostats: position 2 is index 0, the lock; position 4 is index 2, thermostat
                // 2 - 1 = 1; position 5 is index 3, generic device 3 - 1 - 2 = 0.
                final int index = position - VIEW_COUNT_HEADER;

                if (index >= 0 && index < mSmartHomeLocks.size()) {
                    updateLockView(mSmartHomeLocks.get(index), holder);
                } else if (index - mSmartHomeLocks.size() >= 0 && index - mSmartHomeLocks.size() < mThermostats.size()) {
                    updateThermostatView(mThermostats.get(index - mSmartHomeLocks.size()), holder);
                } else if (index - mSmartHomeLocks.size() - mThermostats.size() >= 0 && index - mSmartHomeLocks.size() - mThermostats.size() < mGenericDevices.size()) {
                    updateDeviceView(mGenericDevices.get(index - mSmartHomeLocks.size() - mThermostats.size()), holder);
                }
            }
        }

        /**
         * Fills a tile for a lock: a fixed name, the battery gauge, and a status colour, text and
         * icon. A tap re-queries an Unknown lock or opens its dialog.
         */
        private void updateLockView(final SmartHomeLock lock, final RecyclerView.ViewHolder holder) {

            // Header holders are skipped, and so is binding while detached, because resources
            // cannot be read without an activity.
            if (!(holder instanceof SmartDeviceViewHolder)) {
                return;
            } else if (getActivity() == null) {
                return;
            }

            ((SmartDeviceViewHolder) holder).getDeviceNameTextView().setText(getString(R.string.iot_lock));
            ((SmartDeviceViewHolder) holder).getBatterySection().setVisibility(View.VISIBLE);

            ((SmartDeviceViewHolder) holder).getContentView().setOnClickListener(view -> {
                // A tap is ignored while the lock is loading. For an Unknown lock the request runs
                // in background mode, which leaves the loading flag false, so the flag is set here
                // by hand and this holder is rebound at once to show the spinner.
                if (!lock.isLoading()) {
                    if (lock.getLockStatus() == Common.SmartHomeLockStatus.Unknown) {
                        SmartLockInfoTask task = new SmartLockInfoTask(lock);
                        task.setIsBackgroundRefresh(true);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        mLockInfoTasks.add(task);

                        lock.setLoading(true);
                        updateLockView(lock, holder);
                    } else {
                        showSmartLockDrawerView(lock);
                    }
                }
            });

            // Battery Status
            String formattedBatteryStatus = String.format(Locale.US, "%s%%",new DecimalFormat("#").format(lock.getBatteryStatus())); // NON-NLS
            ((SmartDeviceViewHolder) holder).getBatteryStatusTextView().setText(formattedBatteryStatus);
            ((SmartDeviceViewHolder) holder).getBatteryStatusTextView().setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_dark));

            // Five-bar gauge. 0 leaves all bars gray; below 20 lights one red bar, below 40 two
            // bars in the 255,140,0 colour, below 60 three yellow, below 80 four green, and 80 or
            // more all five green. Example: 45 lights three bars. The text above shows the value
            // with no fraction digits and a percent sign.
            if (lock.getBatteryStatus() == 0) {
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus0(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus1(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus2(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus3(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus4(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
            } else if (lock.getBatteryStatus() < 20) {
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus0(), Common.getIntFromRGB(255, 0, 0));
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus1(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus2(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus3(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus4(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
            } else if (lock.getBatteryStatus() < 40) {
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus0(), Common.getIntFromRGB(255, 140, 0));
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus1(), Common.getIntFromRGB(255, 140, 0));
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus2(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus3(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus4(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
            } else if (lock.getBatteryStatus() < 60) {
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus0(), Common.getIntFromRGB(255, 255, 0));
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus1(), Common.getIntFromRGB(255, 255, 0));
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus2(), Common.getIntFromRGB(255, 255, 0));
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus3(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus4(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
            } else if (lock.getBatteryStatus() < 80) {
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus0(), Common.getIntFromRGB(0, 255, 0));
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus1(), Common.getIntFromRGB(0, 255, 0));
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus2(), Common.getIntFromRGB(0, 255, 0));
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus3(), Common.getIntFromRGB(0, 255, 0));
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus4(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
            } else {
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus0(), Common.getIntFromRGB(0, 255, 0));
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus1(), Common.getIntFromRGB(0, 255, 0));
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus2(), Common.getIntFromRGB(0, 255, 0));
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus3(), Common.getIntFromRGB(0, 255, 0));
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus4(), Common.getIntFromRGB(0, 255, 0));
            }

            // Device Status
            if (lock.isLoading()) {
                // While loading, the status circle is green with no icon and the spinner is shown.
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                ((SmartDeviceViewHolder) holder).getDeviceStatusImageView().setImageDrawable(null);
                ((SmartDeviceViewHolder) holder).getDeviceStatusTextView().setText(getString(R.string.loading_now));

                ((SmartDeviceViewHolder) holder).getProgressBar().setVisibility(View.VISIBLE);
            } else {
                ((SmartDeviceViewHolder) holder).getProgressBar().setVisibility(View.GONE);

                // Colour and icon by lock state: Locked green, Unlocked red, Locking green with
                // text only, Unknown gray with the unknown icon.
                switch (lock.getLockStatus()) {
                    case Locked:
                        Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                        ((SmartDeviceViewHolder) holder).getDeviceStatusTextView().setText(getString(R.string.iot_lock_status_locked));
                        ((SmartDeviceViewHolder) holder).getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_lock_locked));
                        break;
                    case Unlocked:
                        Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.red));
                        ((SmartDeviceViewHolder) holder).getDeviceStatusTextView().setText(getString(R.string.iot_lock_status_unlocked));
                        ((SmartDeviceViewHolder) holder).getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_lock_unlocked));
                        break;
                    case Locking:
                        Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                        ((SmartDeviceViewHolder) holder).getDeviceStatusTextView().setText(getString(R.string.iot_lock_status_locking));
                        break;
                    case Unknown:
                        Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                        ((SmartDeviceViewHolder) holder).getDeviceStatusTextView().setText(getString(R.string.iot_lock_status_unknown));
                        ((SmartDeviceViewHolder) holder).getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_unknown));
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Fills a thermostat tile: the battery gauge is hidden with INVISIBLE, which keeps its
         * space in the layout, and the status follows the HVAC state. A tap re-queries an Error
         * thermostat or opens its dialog.
         */
        private void updateThermostatView(final SmartHomeThermostat thermostat, final RecyclerView.ViewHolder holder) {

            if (!(holder instanceof SmartDeviceViewHolder)) {
                return;
            } else if (getActivity() == null) {
                return;
            } else if (getFragmentManager() == null) {
                return;
            }

            ((SmartDeviceViewHolder) holder).getDeviceNameTextView().setText(getString(R.string.iot_thermostat));
            ((SmartDeviceViewHolder) holder).getBatterySection().setVisibility(View.INVISIBLE);

            ((SmartDeviceViewHolder) holder).getContentView().setOnClickListener(view -> {
                // Same pattern as for locks: the background request leaves the loading flag false,
                // so the flag is set here and the holder rebound. The dialog is opened directly
                // here rather than through showThermostatDrawerView, so the title is not reset.
                if (!thermostat.isLoading()) {
                    if (thermostat.getHVACState() == Common.SmartHomeThermostatHVACStatus.Error) {
                        ThermostatInfoTask task = new ThermostatInfoTask(thermostat);
                        task.setIsBackgroundRefresh(true);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        mThermostatInfoTasks.add(task);

                        thermostat.setIsLoading(true);
                        updateThermostatView(thermostat, holder);
                    } else {
                        if (mThermostatDialogFragment != null) {
                            mThermostatDialogFragment.dismiss();
                        }

                        mThermostatDialogFragment = SmartHomeThermostatDialogFragment.newInstance(thermostat);
                        mThermostatDialogFragment.setTargetFragment(SmartHomeFragment.this, 0);
                        mThermostatDialogFragment.show(getFragmentManager(), "fragment_smart_home_thermostat_dialog");
                    }
                }
            });

            // Device Status
            if (thermostat.isLoading()) {
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                ((SmartDeviceViewHolder) holder).getDeviceStatusImageView().setImageDrawable(null);
                ((SmartDeviceViewHolder) holder).getDeviceStatusTextView().setText(getString(R.string.loading_now));

                ((SmartDeviceViewHolder) holder).getProgressBar().setVisibility(View.VISIBLE);
            } else {
                ((SmartDeviceViewHolder) holder).getProgressBar().setVisibility(View.GONE);

                // Status by HVAC state. Off shows the fan icon when the fan mode is On and the
                // power icon otherwise. Error reuses the lock's unknown text with a gray circle.
                switch (thermostat.getHVACState()) {
                    case Off:
                        Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));

                        if (thermostat.getFanMode() == Common.SmartHomeThermostatFanStatus.On) {
                            ((SmartDeviceViewHolder) holder).getDeviceStatusTextView().setText(getString(R.string.iot_thermostat_status_fan_on));
                            ((SmartDeviceViewHolder) holder).getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_thermostat_fan));
                        } else {
                            ((SmartDeviceViewHolder) holder).getDeviceStatusTextView().setText(getString(R.string.off));
                            ((SmartDeviceViewHolder) holder).getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_power));
                        }
                        break;

                    case Cool:
                        Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                        ((SmartDeviceViewHolder) holder).getDeviceStatusTextView().setText(getString(R.string.iot_thermostat_status_cooling));
                        ((SmartDeviceViewHolder) holder).getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_thermostat_cool));
                        break;
                    case Heat:
                        Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                        ((SmartDeviceViewHolder) holder).getDeviceStatusTextView().setText(getString(R.string.iot_thermostat_status_heating));
                        ((SmartDeviceViewHolder) holder).getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_thermostat_heat));
                        break;
                    case Auto:
                        Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                        ((SmartDeviceViewHolder) holder).getDeviceStatusTextView().setText(getString(R.string.iot_thermostat_status_auto));
                        ((SmartDeviceViewHolder) holder).getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_thermostat_auto));
                        break;
                    case Error:
                        Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                        ((SmartDeviceViewHolder) holder).getDeviceStatusTextView().setText(getString(R.string.iot_lock_status_unknown));
                        ((SmartDeviceViewHolder) holder).getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_unknown));
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Fills a generic device tile. The name and battery visibility come from the device type,
         * and the status from the device status. The battery gauge is drawn only for the three
         * sensor types.
         */
        private void updateDeviceView(final SmartHomeDevice device, final RecyclerView.ViewHolder holder) {

            if (!(holder instanceof SmartDeviceViewHolder)) {
                return;
            }

            boolean showBatteryStatus = false;
            String deviceName = "";

            // Types not listed keep an empty name and no battery gauge.
            switch (device.getDeviceType()) {
                case ContactSensor:
                    deviceName = getString(R.string.iot_contact_sensor);
                    showBatteryStatus = true;
                    break;
                case MotionSensor:
                    deviceName = getString(R.string.iot_motion_sensor);
                    showBatteryStatus = true;
                    break;
                case WaterSensor:
                    deviceName = getString(R.string.iot_water_sensor);
                    showBatteryStatus = true;
                    break;
                case Dimmer:
                    deviceName = getString(R.string.iot_dimmer);
                    showBatteryStatus = false;
                    break;
                case Switch:
                    deviceName = getString(R.string.iot_switch);
                    showBatteryStatus = false;
                    break;
                default:
                    break;
            }

            ((SmartDeviceViewHolder) holder).getDeviceNameTextView().setText(deviceName);

            ((SmartDeviceViewHolder) holder).getBatterySection().setVisibility(showBatteryStatus ? View.VISIBLE : View.INVISIBLE);

            ((SmartDeviceViewHolder) holder).getContentView().setOnClickListener(view -> {
                // Same tap rules as the other tiles, keyed on the Unknown device status. Otherwise
                // showGenericDeviceDialogFragment picks the dialog by type.
                if (!device.isLoading()) {
                    if (device.getDeviceStatus() == Common.SmartHomeDeviceStatus.Unknown) {
                        DeviceInfoTask task = new DeviceInfoTask(device);
                        task.setIsBackgroundRefresh(true);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        mGenericDeviceInfoTasks.add(task);

                        // The background request leaves the flag false, so it is set here and this
                        // holder is rebound to show the spinner at once.
                        device.setLoading(true);
                        updateDeviceView(device, holder);
                    } else {
                        showGenericDeviceDialogFragment(device);
                    }
                }
            });

            ((SmartDeviceViewHolder) holder).getProgressBar().setVisibility(device.isLoading() ? View.VISIBLE : View.GONE);

            // Name, battery visibility, click handler and spinner are set even when detached. The
            // colours and strings below need the activity.
            if (getActivity() == null) {
                return;
            }

            if (device.isLoading()) {
                Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                ((SmartDeviceViewHolder) holder).getDeviceStatusImageView().setImageDrawable(null);
                ((SmartDeviceViewHolder) holder).getDeviceStatusTextView().setText(getString(R.string.loading_now));
            } else {
                String deviceStatus = "";

                // Red marks Motion, Open and Leak, green marks the other known states, and gray
                // marks Unknown.
                switch (device.getDeviceStatus()) {
                    case On:
                        deviceStatus = getString(R.string.iot_device_status_on);

                        // A dimmer that is On shows its brightness instead of the plain on text.
                        // The value is formatted with no fraction digits in the default locale,
                        // using NumberFormat's default half-even rounding.
                        if (device.getDeviceType() == Common.SmartHomeDeviceType.Dimmer) {
                            NumberFormat format = NumberFormat.getNumberInstance();
                            format.setMinimumFractionDigits(0);
                            format.setMaximumFractionDigits(0);

                            deviceStatus = getString(R.string.iot_device_status_brightness, format.format(device.getBrightnessLevel()));
                        }

                        Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                        ((SmartDeviceViewHolder) holder).getDeviceStatusTextView().setText(deviceStatus);
                        ((SmartDeviceViewHolder) holder).getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_lights_on));
                        break;
                    case Off:
                        deviceStatus = getString(R.string.iot_device_status_off);

                        Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                        ((SmartDeviceViewHolder) holder).getDeviceStatusTextView().setText(deviceStatus);
                        ((SmartDeviceViewHolder) holder).getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_lights_off));
                        break;
                    case Unknown:
                        Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                        ((SmartDeviceViewHolder) holder).getDeviceStatusTextView().setText(getString(R.string.iot_lock_status_unknown));
                        ((SmartDeviceViewHolder) holder).getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_unknown));
                        break;
                    case Motion:
                        deviceStatus = getString(R.string.iot_device_status_motion);

                        Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.red));
                        ((SmartDeviceViewHolder) holder).getDeviceStatusTextView().setText(deviceStatus);
                        ((SmartDeviceViewHolder) holder).getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_warning));
                        break;
                    case NoMotion:
                        deviceStatus = getString(R.string.iot_device_status_motion_no);

                        Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                        ((SmartDeviceViewHolder) holder).getDeviceStatusTextView().setText(deviceStatus);
                        ((SmartDeviceViewHolder) holder).getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_checkmark));
                        break;
                    case Open:
                        deviceStatus = getString(R.string.iot_device_status_open);

                        Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.red));
                        ((SmartDeviceViewHolder) holder).getDeviceStatusTextView().setText(deviceStatus);
                        ((SmartDeviceViewHolder) holder).getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_closed));
                        break;
                    case Closed:
                        deviceStatus = getString(R.string.iot_device_status_closed);

                        Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                        ((SmartDeviceViewHolder) holder).getDeviceStatusTextView().setText(deviceStatus);
                        ((SmartDeviceViewHolder) holder).getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_checkmark));
                        break;
                    case Leak:
                        deviceStatus = getString(R.string.iot_device_status_leak);

                        Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.red));
                        ((SmartDeviceViewHolder) holder).getDeviceStatusTextView().setText(deviceStatus);
                        ((SmartDeviceViewHolder) holder).getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_warning));
                        break;
                    case NoLeak:
                        deviceStatus = getString(R.string.iot_device_status_leak_no);

                        Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                        ((SmartDeviceViewHolder) holder).getDeviceStatusTextView().setText(deviceStatus);
                        ((SmartDeviceViewHolder) holder).getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_checkmark));
                        break;
                    default:
                        break;
                }
            }

            // Same five-bar thresholds as the lock tile: 0 leaves all bars gray, then one to five
            // bars light at the 20, 40, 60 and 80 boundaries. Example: exactly 20 lights two bars,
            // since only values below 20 light one.
            if (device.getDeviceType() == Common.SmartHomeDeviceType.ContactSensor
                    || device.getDeviceType() == Common.SmartHomeDeviceType.MotionSensor
                    || device.getDeviceType() == Common.SmartHomeDeviceType.WaterSensor) {

                // Battery Status
                String formattedBatteryStatus = String.format(Locale.US, "%s%%",new DecimalFormat("#").format(device.getBatteryStatus())); // NON-NLS
                ((SmartDeviceViewHolder) holder).getBatteryStatusTextView().setText(formattedBatteryStatus);
                ((SmartDeviceViewHolder) holder).getBatteryStatusTextView().setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_dark));

                if (device.getBatteryStatus() == 0) {
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus0(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus1(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus2(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus3(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus4(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                } else if (device.getBatteryStatus() < 20) {
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus0(), Common.getIntFromRGB(255, 0, 0));
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus1(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus2(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus3(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus4(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                } else if (device.getBatteryStatus() < 40) {
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus0(), Common.getIntFromRGB(255, 140, 0));
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus1(), Common.getIntFromRGB(255, 140, 0));
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus2(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus3(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus4(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                } else if (device.getBatteryStatus() < 60) {
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus0(), Common.getIntFromRGB(255, 255, 0));
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus1(), Common.getIntFromRGB(255, 255, 0));
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus2(), Common.getIntFromRGB(255, 255, 0));
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus3(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus4(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                } else if (device.getBatteryStatus() < 80) {
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus0(), Common.getIntFromRGB(0, 255, 0));
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus1(), Common.getIntFromRGB(0, 255, 0));
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus2(), Common.getIntFromRGB(0, 255, 0));
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus3(), Common.getIntFromRGB(0, 255, 0));
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus4(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                } else {
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus0(), Common.getIntFromRGB(0, 255, 0));
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus1(), Common.getIntFromRGB(0, 255, 0));
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus2(), Common.getIntFromRGB(0, 255, 0));
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus3(), Common.getIntFromRGB(0, 255, 0));
                    Common.updateDrawableBackgroundColor(((SmartDeviceViewHolder) holder).getBatteryStatus4(), Common.getIntFromRGB(0, 255, 0));
                }
            }
        }

        /**
         * Positions 0 and 1 are header cells; each other position is a device tile.
         */
        @Override
        public int getItemViewType(final int position) {

            if (position >= 0 && position < VIEW_COUNT_HEADER) {
                return VIEW_TYPE_HEADER;
            } else {
                return VIEW_TYPE_ITEM;
            }
        }
    }

    /**
     * Loads the lists of locks, thermostats and generic devices plus the FAQ link, then starts the
     * first round of state requests. On an error the task cancels itself, so onCancelled runs
     * instead of onPostExecute and decides how to report it.
     */
    private class SmartHomeInfoGetTask extends AsyncTask<Void, Void, Void> {

        /**
         * Holds both the result lists and the error message or code; the callbacks read them after
         * the call.
         */
        private final SmartHomeInfoGetWs mWebService = new SmartHomeInfoGetWs();

        @Override
        protected void onPreExecute() {
            // Only one loading indicator: the blocking progress dialog is skipped when the
            // pull-to-refresh spinner is already showing.
            if (!mRefreshLayout.isRefreshing()) {
                Common.showProgressDialog(getActivity());
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Errors from the call are recorded on the web service object, and the task cancels
            // itself. A resident exception stores its message, a certificate exception sets
            // CERTIFICATE_ERROR, and any other exception is only logged.
            try {
                mWebService.getSmartHomeInfo(getActivity());
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                // cancel(true) inside doInBackground makes the framework call onCancelled instead
                // of onPostExecute once this method returns.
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
        protected void onPostExecute(Void result) {

            try {
                // Does nothing once the activity is finishing or the view is gone, because the
                // lists and labels below need both.
                if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
                    Common.hideProgressDialog(getActivity());
                    mRefreshLayout.setRefreshing(false);

                    // A timeout logs the resident out instead of showing data or an error.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                        Common.timeoutLogout(getActivity());
                    } else if (mWebService.getErrorMessage().length() == 0) {
                        // The lists are replaced as a whole, so the device objects from the
                        // previous load are no longer in them.
                        mSmartHomeLocks.clear();
                        mSmartHomeLocks.addAll(mWebService.getLocks());

                        mThermostats.clear();
                        mThermostats.addAll(mWebService.getThermostats());

                        mGenericDevices.clear();
                        mGenericDevices.addAll(mWebService.getGenericDevices());

                        mFaqUrl = mWebService.getFaqUrl();

                        View devicesView = getView().findViewById(R.id.list_fragment_smart_home_devices);
                        TextView emptyView = getView().findViewById(R.id.lbl_fragment_smart_home_empty);

                        // With no devices at all, the grid is hidden and the empty label shows the
                        // unavailable text. Otherwise the grid is shown and the label hidden, and
                        // later errors then appear as a Snackbar.
                        if (mSmartHomeLocks.size() == 0 && mThermostats.size() == 0 && mGenericDevices.size() == 0) {
                            devicesView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            emptyView.setText(getString(R.string.iot_unavailable));
                        } else {
                            devicesView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }

                        mSmartDeviceListAdapter.notifyDataSetChanged();
                        // Starts the first state round in foreground mode, so each tile shows its
                        // spinner until its own request ends.
                        refreshDeviceInfo(false);
                    } else if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage().toLowerCase().contains("hub is currently offline, please contact your property manager for assistance")) { // NON-NLS
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());

                        TextView emptyView = getView().findViewById(R.id.lbl_fragment_smart_home_empty);
                        emptyView.setVisibility(View.VISIBLE);
                        emptyView.setText(mWebService.getErrorMessage());
                    } else {
                        // Any other message goes to onAsyncTaskFailed, which shows it in the empty
                        // label if that is visible and as a Snackbar otherwise.
                        onAsyncTaskFailed(mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                // An exception while applying the result shows the general error text.
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        /**
         * Runs after a self-cancel on error or an outside cancel from refreshSmartHomeInfo or
         * onStop. It first hides the progress dialog. A certificate error offers a retry, and a
         * stored message is shown through onPostExecute; with neither, the cancel just stops the
         * load.
         */
        @Override
        protected void onCancelled() {

            try {
                Common.hideProgressDialog(getActivity());

                // isAdded guards both branches, since the dialogs and labels need an attached
                // fragment.
                if (isAdded() && mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        // The retry starts a fresh task, because an AsyncTask instance can run
                        // only once, and stores it so that it can still be cancelled.
                        mSmartHomeInfoGetTask = new SmartHomeInfoGetTask();
                        mSmartHomeInfoGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else if (isAdded() && mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0) {
                    // onPostExecute is called directly to reuse its error handling. With a
                    // non-empty message it skips the success branch.
                    onPostExecute(null);
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Fetches one lock's state, replaces the matching entry in mSmartHomeLocks, and then lets the
     * poll cycle continue.
     */
    private class SmartLockInfoTask extends AsyncTask<Void, Void, Void> {

        private final SmartHomeLockInfoWs mWebService = new SmartHomeLockInfoWs();
        private final SmartHomeLock mLock;
        /**
         * False means a foreground request: the tile shows a spinner and any reply replaces the
         * entry. True means a poll or an Unknown re-query: no spinner, and an Unknown reply is not
         * stored.
         */
        private boolean mIsBackgroundRefresh = false;

        SmartLockInfoTask(final SmartHomeLock lock) {
            mLock = lock;
        }

        public void setIsBackgroundRefresh(final boolean isBackgroundRefresh) {
            mIsBackgroundRefresh = isBackgroundRefresh;
        }

        @Override
        protected void onPreExecute() {
            // The loading flag is set on the lock object passed in, which is the list entry when
            // the task comes from refreshDeviceInfo.
            mLock.setLoading(!mIsBackgroundRefresh);

            mSmartDeviceListAdapter.notifyDataSetChanged();

            // An open lock dialog is also updated with the lock.
            if (mLockDialogFragment != null) {
                mLockDialogFragment.updateLockView(mLock);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Errors are recorded and the task cancels itself, as in SmartHomeInfoGetTask;
                // onCancelled then clears the loading flag.
                mWebService.getLockInfo(getActivity(), mLock);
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
        protected void onPostExecute(Void result) {

            try {
                Common.hideProgressDialog(getActivity());

                if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                        Common.timeoutLogout(getActivity());
                    } else if (mWebService.getErrorMessage().length() == 0 && mWebService.getSmartLock() != null) {
                        // A background reply of Unknown keeps the last known state: a polled lock
                        // that was Locked stays Locked if the poll returns Unknown. Otherwise the
                        // entry with the same lock id is replaced by the returned object.
                        if (mWebService.getSmartLock().getLockStatus() != Common.SmartHomeLockStatus.Unknown || !mIsBackgroundRefresh) {
                            int index = -1;

                            // Linear search by exact lock id. If nothing matches, the list stays
                            // unchanged but the grid is still rebound.
                            for (int i = 0; i < mSmartHomeLocks.size(); i++) {
                                if (mSmartHomeLocks.get(i).getLockId().equals(mWebService.getSmartLock().getLockId())) {
                                    index = i;
                                    break;
                                }
                            }

                            if (index >= 0) {
                                mSmartHomeLocks.set(index, mWebService.getSmartLock());
                            }

                            mSmartDeviceListAdapter.notifyDataSetChanged();
                        }

                        // The open dialog gets the reply even when an Unknown background reply was
                        // not stored.
                        if (mLockDialogFragment != null) {
                            mLockDialogFragment.updateLockView(mWebService.getSmartLock());
                        }
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            } finally {
                // Runs after success and after a handled failure. The task leaves the tracking
                // list and, if it was the last of the round, schedules the next poll.
                try {
                    mLockInfoTasks.remove(this);
                    activateBackgroundRefresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Clears the loading flag this task may have set. It reschedules only if the task was
         * still tracked: after deactivateBackgroundRefresh has cleared the lists, remove returns
         * false and no poll is started.
         */
        @Override
        protected void onCancelled() {

            mLock.setLoading(false);
            mSmartDeviceListAdapter.notifyDataSetChanged();

            if (mLockInfoTasks.remove(this)) {
                activateBackgroundRefresh();
            }
        }
    }

    /**
     * Thermostat counterpart of SmartLockInfoTask, with the Error state playing the role of
     * Unknown.
     */
    private class ThermostatInfoTask extends AsyncTask<Void, Void, Void> {

        private final SmartHomeThermostatInfoWs mWebService = new SmartHomeThermostatInfoWs();
        private final SmartHomeThermostat mThermostat;
        private boolean mIsBackgroundRefresh = false;

        ThermostatInfoTask(final SmartHomeThermostat thermostat) {
            mThermostat = thermostat;
        }

        public void setIsBackgroundRefresh(final boolean isBackgroundRefresh) {
            mIsBackgroundRefresh = isBackgroundRefresh;
        }

        @Override
        protected void onPreExecute() {
            // The thermostat model uses setIsLoading; the spinner shows only for foreground
            // requests.
            mThermostat.setIsLoading(!mIsBackgroundRefresh);

            mSmartDeviceListAdapter.notifyDataSetChanged();

            if (mThermostatDialogFragment != null) {
                mThermostatDialogFragment.updateThermostat(mThermostat);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                mWebService.getThermostatInfo(getActivity(), mThermostat);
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
        protected void onPostExecute(Void result) {

            try {
                Common.hideProgressDialog(getActivity());

                if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                        Common.timeoutLogout(getActivity());
                    } else if (mWebService.getErrorMessage().length() == 0 && mWebService.getThermostat() != null) {
                        // A background reply in the Error state keeps the last stored thermostat.
                        // Otherwise the entry with the same thermostat id is replaced, and the
                        // open dialog gets the reply.
                        if (mWebService.getThermostat().getHVACState() != Common.SmartHomeThermostatHVACStatus.Error || !mIsBackgroundRefresh) {
                            int index = -1;

                            for (int i = 0; i < mThermostats.size(); i++) {
                                if (mThermostats.get(i).getThermostatId().equals(mWebService.getThermostat().getThermostatId())) {
                                    index = i;
                                    break;
                                }
                            }

                            if (index >= 0) {
                                mThermostats.set(index, mWebService.getThermostat());
                            }

                            mSmartDeviceListAdapter.notifyDataSetChanged();

                            if (mThermostatDialogFragment != null) {
                                mThermostatDialogFragment.updateThermostat(mWebService.getThermostat());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            } finally {
                try {
                    // Leaves the tracking list, and the last task of the round to finish schedules
                    // the next poll.
                    mThermostatInfoTasks.remove(this);
                    activateBackgroundRefresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {

            mThermostat.setIsLoading(false);
            mSmartDeviceListAdapter.notifyDataSetChanged();

            // Reschedules only if the task was still tracked; after a deactivation, remove returns
            // false.
            if (mThermostatInfoTasks.remove(this)) {
                activateBackgroundRefresh();
            }
        }
    }

    /**
     * State request for one sensor, dimmer or switch; the Unknown status plays the role it has for
     * locks.
     */
    private class DeviceInfoTask extends AsyncTask<Void, Void, Void> {

        private final SmartHomeDeviceStateGetWs mWebService = new SmartHomeDeviceStateGetWs();
        private final SmartHomeDevice mDevice;
        private boolean mIsBackgroundRefresh = false;

        DeviceInfoTask(final SmartHomeDevice device) {
            mDevice = device;
        }

        public void setIsBackgroundRefresh(final boolean isBackgroundRefresh) {
            mIsBackgroundRefresh = isBackgroundRefresh;
        }

        @Override
        protected void onPreExecute() {
            mDevice.setLoading(!mIsBackgroundRefresh);

            mSmartDeviceListAdapter.notifyDataSetChanged();

            // Also pushes the loading state to an open dialog that shows this device.
            updateDeviceView(mDevice);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                mWebService.getDeviceState(getActivity(), mDevice);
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
        protected void onPostExecute(Void result) {

            try {
                Common.hideProgressDialog(getActivity());

                if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                        Common.timeoutLogout(getActivity());
                    } else if (mWebService.getErrorMessage().length() == 0 && mWebService.getDevice() != null) {
                        // A background reply with Unknown status is not stored. Otherwise the
                        // device with the same id is replaced and the matching dialog updated.
                        if (mWebService.getDevice().getDeviceStatus() != Common.SmartHomeDeviceStatus.Unknown || !mIsBackgroundRefresh) {
                            int index = -1;

                            for (int i = 0; i < mGenericDevices.size(); i++) {
                                if (mGenericDevices.get(i).getDeviceId().equals(mWebService.getDevice().getDeviceId())) {
                                    index = i;
                                    break;
                                }
                            }

                            if (index >= 0) {
                                mGenericDevices.set(index, mWebService.getDevice());
                            }

                            mSmartDeviceListAdapter.notifyDataSetChanged();

                            updateDeviceView(mWebService.getDevice());
                        }
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            } finally {
                try {
                    // Same bookkeeping as in the other state tasks: leave the list, then maybe
                    // schedule the next poll.
                    mGenericDeviceInfoTasks.remove(this);
                    activateBackgroundRefresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {

            mDevice.setLoading(false);
            mSmartDeviceListAdapter.notifyDataSetChanged();

            if (mGenericDeviceInfoTasks.remove(this)) {
                activateBackgroundRefresh();
            }
        }
    }

    /**
     * Battery request for one sensor. It updates the same mGenericDevices entries as
     * DeviceInfoTask, matched by device id.
     */
    private class DeviceBatteryInfoTask extends AsyncTask<Void, Void, Void> {

        private final SmartHomeDeviceBatteryGetWs mWebService = new SmartHomeDeviceBatteryGetWs();
        private final SmartHomeDevice mDevice;
        private boolean mIsBackgroundRefresh = false;

        DeviceBatteryInfoTask(final SmartHomeDevice device) {
            mDevice = device;
        }

        public void setIsBackgroundRefresh(final boolean isBackgroundRefresh) {
            mIsBackgroundRefresh = isBackgroundRefresh;
        }

        @Override
        protected void onPreExecute() {
            mDevice.setLoading(!mIsBackgroundRefresh);

            mSmartDeviceListAdapter.notifyDataSetChanged();

            // A device that is not one of the three sensor types cancels the task here. The
            // request is then skipped, and onCancelled runs and clears the loading flag.
            if (mDevice.getDeviceType() == Common.SmartHomeDeviceType.ContactSensor
                    || mDevice.getDeviceType() == Common.SmartHomeDeviceType.MotionSensor
                    || mDevice.getDeviceType() == Common.SmartHomeDeviceType.WaterSensor) {

                updateDeviceView(mDevice);
            } else {
                cancel(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                mWebService.getBatteryStatus(getActivity(), mDevice);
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
        protected void onPostExecute(Void result) {

            try {
                Common.hideProgressDialog(getActivity());

                if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                        Common.timeoutLogout(getActivity());
                    } else if (mWebService.getErrorMessage().length() == 0 && mWebService.getDevice() != null) {
                        // As in DeviceInfoTask, a background reply with Unknown status is not
                        // stored.
                        if (mWebService.getDevice().getDeviceStatus() != Common.SmartHomeDeviceStatus.Unknown || !mIsBackgroundRefresh) {
                            int index = -1;

                            for (int i = 0; i < mGenericDevices.size(); i++) {
                                if (mGenericDevices.get(i).getDeviceId().equals(mWebService.getDevice().getDeviceId())) {
                                    index = i;
                                    break;
                                }
                            }

                            if (index >= 0) {
                                mGenericDevices.set(index, mWebService.getDevice());
                            }

                            mSmartDeviceListAdapter.notifyDataSetChanged();

                            if (mWebService.getDevice().getDeviceType() == Common.SmartHomeDeviceType.ContactSensor
                                    || mDevice.getDeviceType() == Common.SmartHomeDeviceType.MotionSensor
                                    || mDevice.getDeviceType() == Common.SmartHomeDeviceType.WaterSensor) {

                                updateDeviceView(mWebService.getDevice());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            } finally {
                try {
                    // Leaves the tracking list and may schedule the next poll.
                    mBatteryInfoTasks.remove(this);
                    activateBackgroundRefresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {

            // Clears the loading flag, and reschedules only if this task was still tracked.
            mDevice.setLoading(false);
            mSmartDeviceListAdapter.notifyDataSetChanged();

            if (mBatteryInfoTasks.remove(this)) {
                activateBackgroundRefresh();
            }
        }
    }
}
