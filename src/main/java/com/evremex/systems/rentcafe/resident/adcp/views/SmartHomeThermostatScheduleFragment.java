/*
 * Shows a thermostat's weekly schedule as one list per day inside a calendar view, and lets the
 * user edit it and send it back to a web service. GetScheduleTask fills mSchedulesGroupByDay and
 * mIsActive from the server. toEditMode builds mSchedulesGroupByDayEdited from clones of that live
 * data, and onScheduleUpdated and the copy-to-days action change that edited copy. saveSchedule
 * validates the edited copy and starts SetScheduleTask, which on success fetches again and returns
 * to view mode. The calendar pulls a fresh RecyclerView per day through
 * getWeeklyCalendarContentViewAtIndex, reading whichever list mIsEditing selects, so list changes
 * are pushed with notifyDataSetChanged.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeThermostat;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeThermostatSchedule;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.adcp.controls.WeeklyCalendarView;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.SmartHomeThermostatScheduleGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.SmartHomeThermostatScheduleSetWs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

/**
 * Acts as the back-press handler, as the receiver of updated schedule lists, and as the content
 * provider for the weekly calendar, which asks it for each day's view.
 */
public class SmartHomeThermostatScheduleFragment extends DialogFragment implements Common.OnBackClickListener, Common.SmartHomeThermostatScheduleCallback, WeeklyCalendarView.WeeklyCalendarViewCallback {
    public static final String FRAGMENT_NAME = "fragment_smart_home_thermostat_schedule";
    /**
     * Argument key under which newInstance stores the thermostat and onCreate reads it back.
     */
    private static final String BUNDLE_KEY_THERMOSTAT = "bundle_key_thermostat";

    private SwipeRefreshLayout mRefreshLayout;
    private SwitchCompat mActiveSwitch;
    private TextView mTitleMessageLabel;
    private WeeklyCalendarView mWeeklyCalendarView;
    private Button mCopyButton;

    /**
     * Thermostat
     */
    private SmartHomeThermostat mThermostat;

    /**
     * A list of all schedules group by day
     */
    private final ArrayList<ArrayList<SmartHomeThermostatSchedule>> mSchedulesGroupByDay = new ArrayList<>();

    /**
     * A list of edited schedules group by day
     */
    private final ArrayList<ArrayList<SmartHomeThermostatSchedule>> mSchedulesGroupByDayEdited = new ArrayList<>();

    /**
     * A list of the selected days of week to copy
     */
    private final ArrayList<String> mSelectedDaysToCopy = new ArrayList<>();

    /**
     * Handle to the most recent fetch. refreshSchedule cancels the previous task before replacing
     * it, and GetScheduleTask.onCancelled compares itself against this field to tell a superseded
     * request from a failed one.
     */
    private GetScheduleTask mGetScheduleTask;
    /**
     * Handle to the most recent save; saveSchedule cancels any earlier save before starting a new
     * one, and onStop cancels it.
     */
    private SetScheduleTask mSetScheduleTask;

    /**
     * Flag for editing mode
     */
    private boolean mIsEditing;

    /**
     * Flag for whether it is active or not
     */
    private boolean mIsActive;

    /**
     * Flag for whether edited schedule it is active or not
     */
    private boolean mIsActiveEdited;

    /**
     * Flag for whether one or more schedules saved
     */
    private boolean mHasSavedSchedule = false;

    /**
     * Initialize the fragment and pass the Smart Home thermostat as an argument
     *
     * @param thermostat Smart Home Thermostat
     * @return instance of the fragment
     */
    public static SmartHomeThermostatScheduleFragment newInstance(final SmartHomeThermostat thermostat) {
        SmartHomeThermostatScheduleFragment fragment = new SmartHomeThermostatScheduleFragment();

        Bundle args = new Bundle();
        // The thermostat travels as a Serializable argument so the fragment manager can restore it
        // when it recreates the fragment; onCreate reads it back under the same key.
        args.putSerializable(BUNDLE_KEY_THERMOSTAT, thermostat);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // enable menu options
        setHasOptionsMenu(true);

        // get the thermostat if there is one
        if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_THERMOSTAT) != null) {
            // The argument is read only when both the bundle and the value exist, so a missing or
            // null thermostat leaves the field null for the fallback below.
            mThermostat = (SmartHomeThermostat)getArguments().getSerializable(BUNDLE_KEY_THERMOSTAT);
        }

        // if there isn't one initialize a new one
        if (null == mThermostat) {
            // Fallback so mThermostat is never null when the fetch and save tasks pass it to their
            // web services.
            mThermostat = new SmartHomeThermostat();
        }

        // A retained instance keeps its lists, flags and task handles across activity
        // configuration changes, and onCreate does not run again on such a recreation, so the
        // thermostat is read from the arguments only once.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to its
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_smart_home_thermostat_schedule, container, false);

        // initialize the title message label
        mTitleMessageLabel = rootView.findViewById(R.id.lbl_fragment_smart_home_thermostat_schedule_message);

        // initialize the switch
        mActiveSwitch = rootView.findViewById(R.id.switch_fragment_smart_home_thermostat_schedule);
        mActiveSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getActivity()));
        // In edit mode a toggle only records the pending state in mIsActiveEdited, which
        // SetScheduleTask sends on save. Outside edit mode, a value that differs from mIsActive
        // asks for confirmation. OK applies it at once by saving the live schedule with the new
        // flag, and Cancel flips the switch back. The isChecked != mIsActive test also keeps
        // programmatic setChecked(mIsActive) calls, from the fetch result and from Cancel, from
        // reopening the dialog.
        mActiveSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (mIsEditing) {
                mIsActiveEdited = isChecked;
            } else {
                if (isChecked != mIsActive) {
                    Common.createWarningDialog(getActivity(), getString(R.string.iot_thermostat_schedule_deactivate), "",
                            getString(android.R.string.ok), getString(android.R.string.cancel),
                            (dialog, which) -> {
                                mIsActive = isChecked;
                                mIsActiveEdited = isChecked;
                                // The edited list is reset to the live day lists, so that
                                // saveSchedule validates and SetScheduleTask sends the current
                                // schedule with only the active flag changed. addAll shares the
                                // same inner day lists rather than cloning them.
                                mSchedulesGroupByDayEdited.clear();
                                mSchedulesGroupByDayEdited.addAll(mSchedulesGroupByDay);
                                saveSchedule();
                            },
                            (dialog, which) -> {
                                // Reverting re-enters this listener, but isChecked then equals
                                // mIsActive, so nothing further happens.
                                mActiveSwitch.setChecked(mIsActive);
                                dialog.dismiss();
                            });
                }
            }
        });

        // initialize the refresh layout
        mRefreshLayout = rootView.findViewById(R.id.refresh_fragment_smart_home_thermostat_schedule);
        // Pull-to-refresh starts a new fetch. GetScheduleTask.onPreExecute skips the progress
        // dialog while the refresh spinner is already showing, so only one indicator appears.
        mRefreshLayout.setOnRefreshListener(this::refreshSchedule);

        // initialize the calendar view
        mWeeklyCalendarView = rootView.findViewById(R.id.container_fragment_smart_home_thermostat_schedule_calendar);
        // From here on the calendar calls getWeeklyCalendarContentViewAtIndex to build the view
        // for each day.
        mWeeklyCalendarView.setCallback(this);

        getResources().getStringArray(R.array.day_of_week_full);

        // initialize drop down list of days
        IconActionDropDown daysDropDown = new IconActionDropDown(getActivity());
        daysDropDown.setVisibility(View.GONE);
        daysDropDown.setTitle(getString(R.string.iot_thermostat_schedule_copy));
        daysDropDown.setIsMultiSelect(true);
        daysDropDown.setDismissOnSelect(false);
        // Each chosen option's title, a day name, is appended to mSelectedDaysToCopy.
        // copyScheduleToSelectedDays later turns these titles back into day values by comparing
        // them with the full day-name strings.
        daysDropDown.setOnOptionSelectedListener((view, optionTitle, position) -> mSelectedDaysToCopy.add(optionTitle));
        daysDropDown.setPositiveButtonVisibility(View.VISIBLE);
        // The positive button asks for confirmation before overwriting the chosen days.
        daysDropDown.setPositiveButtonOnClickListener((view) -> Common.createWarningDialog(getActivity(),
                getString(R.string.iot_thermostat_schedule_copy_warning_title),
                getString(R.string.iot_thermostat_schedule_copy_warning_message),
                getString(R.string.label_continue),
                getString(android.R.string.cancel),
                (dialog, which) -> {
                    // The copy runs first, then the drop-down is closed and the confirmation
                    // dismissed.
                    copyScheduleToSelectedDays();
                    daysDropDown.hideOptionsDialog();
                    dialog.dismiss();
                },
                (dialog, which) -> dismiss()));

        // initialize the copy button
        mCopyButton = rootView.findViewById(R.id.btn_fragment_smart_home_thermostat_schedule_copy);
        // mutate() gives this button its own drawable state, so the colour filter does not spread
        // to other views that share the same background resource.
        mCopyButton.getBackground().mutate().setColorFilter(
                ColorManager.getInstance().getColor(getContext(), R.color.secondary),
                PorterDuff.Mode.SRC_IN);
        mCopyButton.setVisibility(View.GONE);
        // Clicking clears any days picked earlier, so each copy starts from an empty selection.
        mCopyButton.setOnClickListener(button -> {
            Common.hideSoftKeyboard(getActivity());

            // clear selected days
            mSelectedDaysToCopy.clear();
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // View mode is set before the first fetch so the switch, refresh gesture, menu and header
        // start in the read-only state. This relies on onCreateView having already assigned the
        // views that toViewMode touches.
        super.onActivityCreated(savedInstanceState);

        // set to view mode
        toViewMode();

        // get a fresh copy of the schedule on view load
        refreshSchedule();
    }

    @Override
    public void onResume() {
        // Runs on every return to the screen, so the inactivity check, action bar styling, status
        // bar colour and shown day are reapplied each time.
        super.onResume();

        // test if user was logged out due to inactivity
        Common.checkUserInactivity(getActivity());

        // initialize the custom action bar
        Common.setCustomTitle(getActivity(), getString(R.string.iot_thermostat_schedule_title));

        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);

                // Passing null restores the theme's default up indicator, undoing the close icon
                // that toEditMode may have set. The title is blanked because the custom title set
                // above is shown instead.
                actionBar.setHomeAsUpIndicator(null);
                actionBar.setTitle("");
            }
        }

        // check for lollipop (5.0) API level 21 to apply new material features
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }

        // get current day of week
        Calendar cal = Calendar.getInstance();
        // Calendar.DAY_OF_WEEK gives 1 for Sunday through 7 for Saturday; for a Wednesday, 4 is
        // passed on unchanged to showDayOfWeek.
        int currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        // set index of current day of week
        mWeeklyCalendarView.showDayOfWeek(currentDayOfWeek);
    }

    @Override
    public void onStop() {
        // Cancelling makes a pending task end in onCancelled instead of onPostExecute. The try
        // keeps a failure here from skipping super.onStop().
        try {
            if (mGetScheduleTask != null) {
                mGetScheduleTask.cancel(true);
            }
            if (mSetScheduleTask != null) {
                mSetScheduleTask.cancel(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    //region Menu Related

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The shared edit menu supplies both the edit and the save items, and onPrepareOptionsMenu
        // shows only one of them.
        inflater.inflate(R.menu.edit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The visibility of both items follows mIsEditing. toEditMode and toViewMode call
        // invalidateOptionsMenu so this runs again whenever the mode changes.
        MenuItem editMenuItem = menu.findItem(R.id.action_edit_general);
        MenuItem saveMenuItem = menu.findItem(R.id.action_save_general);

        // automation
        if (Common.IS_QA) {
            MenuItemCompat.setContentDescription(editMenuItem, getString(R.string.acc_id_edit));
            MenuItemCompat.setContentDescription(saveMenuItem, getString(R.string.acc_id_save));
        }

        saveMenuItem.setVisible(mIsEditing);
        editMenuItem.setVisible(!mIsEditing);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // The up button goes through the activity's back handling rather than popping the fragment
        // here, and the event is consumed either way.
        if (item.getItemId() == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }

            return true;
        } else if (item.getItemId() == R.id.action_edit_general) {
            // switch to edit mode
            toEditMode();

            // Save validates first, and may stay in edit mode if two entries clash.
            return true;
        } else if (item.getItemId() == R.id.action_save_general) {
            saveSchedule();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //endregion

    //region Local Helpers

    private void refreshSchedule() {
        // The old task's onCancelled is delivered later on the main thread, after the field below
        // has been replaced. It therefore sees a different handle and returns without showing an
        // error.
        if (mGetScheduleTask != null) {
            mGetScheduleTask.cancel(true);
        }

        mGetScheduleTask = new GetScheduleTask();
        // The thread pool lets a fetch run alongside a save instead of queuing behind it on
        // AsyncTask's default serial executor.
        mGetScheduleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only filled entries count: each needs a start time and heat and cool set points above zero.
     * If no day has any filled entry, the fragment returns to view mode without saving. If two
     * filled entries in the same day share a start time, an information dialog appears and edit
     * mode stays. Otherwise a new save task replaces any earlier one.
     */
    private void saveSchedule() {
        // check for invalid time slots
        boolean isValid = true;
        boolean isChecked = false;
        for (ArrayList<SmartHomeThermostatSchedule> schedules : mSchedulesGroupByDayEdited) {
            // The set is rebuilt for each day, so the same start time on different days is
            // allowed. For example, Monday 07:00 and Tuesday 07:00 pass, while two Monday 07:00
            // entries fail.
            HashSet<String> timeSet = new HashSet<>();

            if (schedules != null && schedules.size() > 0) {
                for (SmartHomeThermostatSchedule schedule : schedules) {
                    if (schedule != null &&
                            schedule.getStartTime() != null &&
                            schedule.getHeatSetPointC() > 0d &&
                            schedule.getCoolSetPointC() > 0d) {
                        isChecked = true;

                        // test for valid schedule times
                        String timeValueMilitary = Formatter.fromCalendarToString(schedule.getStartTime(), "HH:mm", null);

                        if (timeSet.contains(timeValueMilitary)) {
                            isValid = false;
                            // This break leaves the entry loop; the check after the loop then
                            // leaves the day loop, so the first clash ends validation.
                            break;
                        } else {
                            // An empty formatted time is not recorded, so such entries never
                            // collide with each other.
                            if (timeValueMilitary.length() > 0) {
                                timeSet.add(timeValueMilitary);
                            }
                        }
                    }
                }
            }

            if (!isValid) {
                break;
            }
        }

        // isChecked is true once at least one filled entry was seen in any day.
        if (!isChecked) {
            toViewMode();
        } else if (isValid) {
            if (mSetScheduleTask != null) {
                mSetScheduleTask.cancel(true);
            }

            mSetScheduleTask = new SetScheduleTask();
            mSetScheduleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Common.createInformationDialog(getActivity(), getString(R.string.iot_thermostat_schedule_invalid_title), getString(R.string.iot_thermostat_schedule_invalid_message));
        }
    }

    /**
     * Shared failure path for both tasks: it closes the progress dialog and shows the message in
     * an untitled information dialog.
     */
    private void onTaskFailed(final String message) {
        Common.hideProgressDialog(getActivity());

        Common.createInformationDialog(getActivity(), "", message);
    }

    /**
     * Replaces the whole edited schedule with the list handed in. A null argument leaves the
     * edited list empty, and the calendar is not notified in that case.
     */
    @Override
    public void onScheduleUpdated(final ArrayList<ArrayList<SmartHomeThermostatSchedule>> schedules) {
        mSchedulesGroupByDayEdited.clear();

        if (schedules != null) {
            mSchedulesGroupByDayEdited.addAll(schedules);

            if (mWeeklyCalendarView != null) {
                // notify calendar view about changes
                mWeeklyCalendarView.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View getWeeklyCalendarContentViewAtIndex(final int dayOfWeekIndex) {
        // Edit mode shows the edited copy and view mode the live data, so leaving edit mode
        // without saving simply shows the live lists again.
        ArrayList<ArrayList<SmartHomeThermostatSchedule>> tempSchedulesGroupByDay = mIsEditing ? mSchedulesGroupByDayEdited :
                mSchedulesGroupByDay;

        // A new RecyclerView is built on every call. The day is picked by its position in the
        // grouped list, and an index outside the list gives an adapter with a null list, which
        // shows zero rows.
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(new ListViewAdapter(dayOfWeekIndex >= 0 && dayOfWeekIndex < tempSchedulesGroupByDay.size() ? tempSchedulesGroupByDay.get(dayOfWeekIndex) : null));

        return recyclerView;
    }

    private void toEditMode() {
        // This flag switches which list the calendar, the day lookups and the row click handling
        // use.
        mIsEditing = true;

        // disable refresh
        mRefreshLayout.setEnabled(false);
        // enable switch
        mActiveSwitch.setEnabled(true);

        // hide back icon and show close icon
        if (getActivity() != null) {
            // Recreating the menu runs onPrepareOptionsMenu, which hides edit and shows save.
            getActivity().invalidateOptionsMenu();

            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                // The close icon replaces the up arrow and is tinted to match the light action bar
                // content; if the drawable cannot be loaded, the default indicator stays.
                Drawable drawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_action_close, null);

                if (drawable != null) {
                    drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                    actionBar.setHomeAsUpIndicator(drawable);
                }
            }
        }

        // initialize header label
        mTitleMessageLabel.setText(String.format(getString(R.string.iot_thermostat_schedule_message_edit), getString(mIsActive ? R.string.iot_thermostat_schedule_active : R.string.iot_thermostat_schedule_inactive).toUpperCase()));

        // set schedule is active flag
        mIsActiveEdited = mIsActive;

        // copy live schedule into edited
        mSchedulesGroupByDayEdited.clear();
        // Builds the edited list from new day lists holding clones of each live entry, so adding,
        // removing or replacing entries in the edited copy leaves mSchedulesGroupByDay untouched.
        for (ArrayList<SmartHomeThermostatSchedule> groupBySchedules : mSchedulesGroupByDay) {
            ArrayList<SmartHomeThermostatSchedule> tempSchedules = new ArrayList<>();

            for (SmartHomeThermostatSchedule schedule : groupBySchedules) {
                tempSchedules.add(schedule.clone());
            }

            mSchedulesGroupByDayEdited.add(tempSchedules);
        }

        if (mWeeklyCalendarView != null) {
            // notify calendar view about changes
            mWeeklyCalendarView.notifyDataSetChanged();
        }
    }

    private void toViewMode() {
        // The edited list is not cleared here; with the flag false every reader goes back to
        // mSchedulesGroupByDay, which is how discarding edits works. toEditMode rebuilds the
        // edited copy on the next entry.
        mIsEditing = false;

        // enable refresh
        mRefreshLayout.setEnabled(true);
        // disable switch
        mActiveSwitch.setEnabled(false);

        // show back icon and hide close icon
        if (getActivity() != null) {
            // The menu swaps back to the edit item, and the close icon gives way to the theme's
            // default indicator.
            getActivity().invalidateOptionsMenu();

            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(null);
            }
        }

        // update header label
        mTitleMessageLabel.setText(String.format(getString(R.string.iot_thermostat_schedule_message_view), getString(mIsActive ? R.string.iot_thermostat_schedule_active : R.string.iot_thermostat_schedule_inactive).toUpperCase()));

        // hide copy button
        mCopyButton.setVisibility(View.GONE);

        if (mWeeklyCalendarView != null) {
            // notify calendar view about changes
            mWeeklyCalendarView.notifyDataSetChanged();
        }
    }

    /**
     * Finds a day's group by the day of its first entry, not by position. Null or empty groups are
     * skipped, so a day with no entries gives null. For example, if the groups are [Monday
     * entries, Wednesday entries], asking for Wednesday returns the second group.
     */
    private ArrayList<SmartHomeThermostatSchedule> getSchedulesForDay(final Common.DayOfWeek dayOfWeek) {
        ArrayList<ArrayList<SmartHomeThermostatSchedule>> tempSchedulesGroupByDay = mIsEditing ? mSchedulesGroupByDayEdited :
                mSchedulesGroupByDay;

        if (tempSchedulesGroupByDay != null) {
            for (ArrayList<SmartHomeThermostatSchedule> schedules : tempSchedulesGroupByDay) {
                if (schedules != null && schedules.size() > 0) {
                    SmartHomeThermostatSchedule schedule = schedules.get(0);

                    if (schedule != null && schedule.getDayOfWeek() == dayOfWeek) {
                        return schedules;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Uses the same search as getSchedulesForDay on the same mode-selected list, so the returned
     * position matches the group that method would return. It returns -1 when no group starts with
     * that day.
     */
    private int getIndexOfSchedulesForDay(final Common.DayOfWeek dayOfWeek) {
        ArrayList<ArrayList<SmartHomeThermostatSchedule>> tempSchedulesGroupByDay = mIsEditing ? mSchedulesGroupByDayEdited :
                mSchedulesGroupByDay;

        if (tempSchedulesGroupByDay != null) {
            for (int idx = 0; idx < tempSchedulesGroupByDay.size(); idx++) {
                ArrayList<SmartHomeThermostatSchedule> schedules = tempSchedulesGroupByDay.get(idx);

                if (schedules != null && schedules.size() > 0) {
                    SmartHomeThermostatSchedule schedule = schedules.get(0);

                    if (schedule != null && schedule.getDayOfWeek() == dayOfWeek) {
                        return idx;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * The source is the day the calendar is currently showing. For each selected day name, a fresh
     * list of clones stamped with that day either replaces that day's existing group in place or
     * is appended as a new group. If the source day has no entries, nothing changes.
     */
    private void copyScheduleToSelectedDays() {
        try {
            ArrayList<SmartHomeThermostatSchedule> fromSchedules = getSchedulesForDay(mWeeklyCalendarView.getCurrentDayOfWeek());
            if (fromSchedules != null && fromSchedules.size() > 0) {
                for (String dayOfWeekStr : mSelectedDaysToCopy) {
                    // Sunday is the default, so Sunday's own name and any title that matches none
                    // of the other six names both map to Sunday.
                    Common.DayOfWeek dayOfWeek = Common.DayOfWeek.Sunday;

                    // from string to day of week enum
                    if (dayOfWeekStr.equalsIgnoreCase(getString(R.string.day_of_week_full_monday))) {
                        dayOfWeek = Common.DayOfWeek.Monday;
                    } else if (dayOfWeekStr.equalsIgnoreCase(getString(R.string.day_of_week_full_tuesday))) {
                        dayOfWeek = Common.DayOfWeek.Tuesday;
                    } else if (dayOfWeekStr.equalsIgnoreCase(getString(R.string.day_of_week_full_wednesday))) {
                        dayOfWeek = Common.DayOfWeek.Wednesday;
                    } else if (dayOfWeekStr.equalsIgnoreCase(getString(R.string.day_of_week_full_thursday))) {
                        dayOfWeek = Common.DayOfWeek.Thursday;
                    } else if (dayOfWeekStr.equalsIgnoreCase(getString(R.string.day_of_week_full_friday))) {
                        dayOfWeek = Common.DayOfWeek.Friday;
                    } else if (dayOfWeekStr.equalsIgnoreCase(getString(R.string.day_of_week_full_saturday))) {
                        dayOfWeek = Common.DayOfWeek.Saturday;
                    }

                    // Each target day gets its own list of clones, so target groups do not share
                    // list objects with the source or with each other.
                    ArrayList<SmartHomeThermostatSchedule> toSchedules = new ArrayList<>();

                    // add schedules copy to list
                    for (SmartHomeThermostatSchedule fromSchedule : fromSchedules) {
                        SmartHomeThermostatSchedule copiedSchedule = fromSchedule.clone();
                        copiedSchedule.setDayOfWeek(dayOfWeek);
                        toSchedules.add(copiedSchedule);
                    }

                    ArrayList<SmartHomeThermostatSchedule> schedulesForCurrentDay = getSchedulesForDay(dayOfWeek);
                    int indexOfSchedulesForCurrentDay = getIndexOfSchedulesForDay(dayOfWeek);

                    if (schedulesForCurrentDay != null) {
                        // The index is checked against the edited list, since that is the list
                        // being written.
                        if (indexOfSchedulesForCurrentDay >= 0 && indexOfSchedulesForCurrentDay < mSchedulesGroupByDayEdited.size()) {
                            // update current schedule at day of week index
                            mSchedulesGroupByDayEdited.set(indexOfSchedulesForCurrentDay, toSchedules);
                        }
                    } else {
                        // add to schedules list
                        mSchedulesGroupByDayEdited.add(toSchedules);
                    }
                }

                // The calendar is notified once, after every selected day has been written.
                if (mWeeklyCalendarView != null) {
                    // notify calendar view about changes
                    mWeeklyCalendarView.notifyDataSetChanged();
                }
            }
        } catch (Exception ex) {
            // If an exception occurs, the days already written before it stay in the edited list.
            ex.printStackTrace();
        }
    }

    //endregion

    //region Inner Classes

    private class ListViewAdapter extends RecyclerView.Adapter<ListViewAdapter.ScheduleViewHolder> {
        private final ArrayList<SmartHomeThermostatSchedule> mSchedules;

        ListViewAdapter(final ArrayList<SmartHomeThermostatSchedule> schedules) {
            mSchedules = schedules;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so onBindViewHolder is only called when mSchedules
            // holds entries.
            return mSchedules != null ? mSchedules.size() : 0;
        }

        @Override
        public ScheduleViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_thermostat_schedule, parent, false);

            return new ScheduleViewHolder(rootView);
        }

        @Override
        public void onBindViewHolder(final ScheduleViewHolder holder, final int position) {
            // show the header only for the first item and hide the other views
            holder.getHeaderLabel().setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            // Everything is hidden first because a recycled holder may still show the content or
            // empty state of a previous row.
            holder.getContentContainer().setVisibility(View.GONE);
            holder.getContentIndicator().setVisibility(View.GONE);
            holder.getEmptyContainer().setVisibility(View.GONE);
            holder.getEmptyIndicator().setVisibility(View.GONE);

            // get schedule
            SmartHomeThermostatSchedule schedule = null;

            // The bounds check leaves schedule null for an out-of-range position, and such a row
            // then shows nothing but the header.
            if (position >= 0 && position < mSchedules.size()) {
                schedule = mSchedules.get(position);
            }

            if (null != schedule) {
                holder.getHeaderLabel().setText(Formatter.fromDayOfWeekToString(getActivity(), schedule.getDayOfWeek()));

                // This uses the same filled-entry test as saveSchedule. A filled entry shows time,
                // type and set points; anything else shows the empty placeholder naming the
                // schedule type.
                if (schedule.getStartTime() != null && schedule.getHeatSetPointC() > 0d && schedule.getCoolSetPointC() > 0d) {
                    // show content views
                    holder.getContentContainer().setVisibility(View.VISIBLE);
                    // The indicator appears only in edit mode, when rows respond to taps.
                    holder.getContentIndicator().setVisibility(mIsEditing ? View.VISIBLE : View.GONE);

                    // set values
                    holder.getTimeLabel().setText(Formatter.fromCalendarToString(schedule.getStartTime(), "h:mm", null));
                    holder.getAmPmLabel().setText(Formatter.fromCalendarToString(schedule.getStartTime(), "a", null));
                    holder.getTypeLabel().setText(Formatter.fromSmartHomeThermostatScheduleTypeToString(getActivity(), schedule.getScheduleType()).toUpperCase());

                    if (getActivity() != null) {
                        // get temperature display unit
                        String temperatureDisplayUnit = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE).getString(getString(R.string.pref_key_smart_home_display_unit), getString(R.string.fahrenheit));
                        temperatureDisplayUnit = temperatureDisplayUnit == null ? "" : temperatureDisplayUnit;

                        if (temperatureDisplayUnit.equalsIgnoreCase(getString(R.string.celsius))) {
                            // Celsius keeps one decimal, and Locale.US fixes the decimal point, so
                            // 21.5 always prints as "21.5".
                            holder.getHeatLabel().setText(String.format(Locale.US, "%.1f", schedule.getHeatSetPointC()));
                            holder.getCoolLabel().setText(String.format(Locale.US, "%.1f", schedule.getCoolSetPointC()));
                        } else {
                            // Fahrenheit values are rounded to whole degrees; a converted value of
                            // 70.7 shows as "71".
                            holder.getCoolLabel().setText(String.format(Locale.US, "%d", Math.round(Formatter.fromCelsiusToFahrenheit(schedule.getCoolSetPointC()))));
                            holder.getHeatLabel().setText(String.format(Locale.US, "%d", Math.round(Formatter.fromCelsiusToFahrenheit(schedule.getHeatSetPointC()))));
                        }
                    }
                } else {
                    // show empty view
                    holder.getEmptyContainer().setVisibility(View.VISIBLE);
                    holder.getEmptyIndicator().setVisibility(mIsEditing ? View.VISIBLE : View.GONE);

                    holder.getEmptyLabel().setText(String.format(getString(R.string.iot_thermostat_schedule_empty), Formatter.fromSmartHomeThermostatScheduleTypeToString(getActivity(), schedule.getScheduleType()).toUpperCase()));
                }
            }

            // The listener is attached only in edit mode, and it checks the flag again at tap time
            // because a bound holder can outlive the mode it was bound in.
            if (mIsEditing) {
                // The lambda needs an effectively final copy of the entry.
                SmartHomeThermostatSchedule finalSchedule = schedule;
                holder.getItemView().setOnClickListener(view -> {
                    if (mIsEditing) {
                        // set the fragment and push it onto the manager's back stack to be viewed
                        if (getFragmentManager() != null) {
                            // set the fragment
                            SmartHomeThermostatScheduleDetailFragment scheduleDetailFragment = SmartHomeThermostatScheduleDetailFragment.newInstance(finalSchedule, mSchedulesGroupByDay);
                            scheduleDetailFragment.setTargetFragment(SmartHomeThermostatScheduleFragment.this, 0);

                            // push it onto the manager's backstack
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            // The detail is added on top in the activity's content container
                            // rather than replacing this fragment, and the back stack entry lets
                            // back remove it.
                            fragmentTransaction.add(R.id.container_activity_blank_content, scheduleDetailFragment, "fragment_smart_home_thermostat_schedule_detail");
                            fragmentTransaction.addToBackStack("fragment_smart_home_thermostat_schedule_detail");
                            fragmentTransaction.commit();
                        }
                    }
                });
            } else {
                // Clearing the listener keeps rows recycled from edit mode from opening the detail
                // screen in view mode.
                holder.getItemView().setOnClickListener(null);
            }
        }

        /**
         * Looks up each row's views once, so binding does not repeat findViewById.
         */
        class ScheduleViewHolder extends RecyclerView.ViewHolder {
            private final View mItemView;
            private final TextView mHeaderLabel;
            private final View mContentContainer;
            private final View mEmptyContainer;
            private final TextView mEmptyLabel;
            private final TextView mTimeLabel;
            private final TextView mAmPmLabel;
            private final TextView mTypeLabel;
            private final TextView mHeatLabel;
            private final TextView mCoolLabel;
            private final ImageView mIndicator;
            private final ImageView mEmptyIndicator;

            View getItemView() {
                return mItemView;
            }

            TextView getHeaderLabel() {
                return mHeaderLabel;
            }

            View getContentContainer() {
                return mContentContainer;
            }

            View getEmptyContainer() {
                return mEmptyContainer;
            }

            TextView getEmptyLabel() {
                return mEmptyLabel;
            }

            TextView getTimeLabel() {
                return mTimeLabel;
            }

            TextView getAmPmLabel() {
                return mAmPmLabel;
            }

            TextView getTypeLabel() {
                return mTypeLabel;
            }

            TextView getHeatLabel() {
                return mHeatLabel;
            }

            TextView getCoolLabel() {
                return mCoolLabel;
            }

            View getContentIndicator() {
                return mIndicator;
            }

            View getEmptyIndicator() {
                return mEmptyIndicator;
            }

            /**
             * The icon tints do not depend on the bound entry, so they are applied once when the
             * holder is created.
             */
            ScheduleViewHolder(final View itemView) {
                super(itemView);

                mItemView = itemView;
                mHeaderLabel = itemView.findViewById(R.id.lbl_list_item_thermostat_schedule_header);
                mContentContainer = itemView.findViewById(R.id.container_list_item_thermostat_schedule);
                mEmptyContainer = itemView.findViewById(R.id.container_list_item_thermostat_schedule_empty);
                mEmptyLabel = itemView.findViewById(R.id.lbl_list_item_thermostat_schedule_empty);
                mTimeLabel = itemView.findViewById(R.id.lbl_list_item_thermostat_schedule_time);
                mAmPmLabel = itemView.findViewById(R.id.lbl_list_item_thermostat_schedule_time_am_pm);
                mTypeLabel = itemView.findViewById(R.id.lbl_list_item_thermostat_schedule_type);
                mHeatLabel = itemView.findViewById(R.id.lbl_list_item_thermostat_schedule_heat);
                mCoolLabel = itemView.findViewById(R.id.lbl_list_item_thermostat_schedule_cool);
                mIndicator = itemView.findViewById(R.id.img_list_item_thermostat_schedule_indicator);
                mEmptyIndicator = itemView.findViewById(R.id.img_list_item_thermostat_schedule_empty_indicator);

                // initialize the image views
                ImageView coolImageView = itemView.findViewById(R.id.img_list_item_thermostat_schedule_cool);
                ImageView heatImageView = itemView.findViewById(R.id.img_list_item_thermostat_schedule_heat);
                coolImageView.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.tertiary), PorterDuff.Mode.SRC_IN);
                heatImageView.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.tertiary), PorterDuff.Mode.SRC_IN);
                mIndicator.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                mEmptyIndicator.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    //endregion

    //region Common.OnBackClickListener Implementation

    @Override
    public boolean onBackClicked() {
        // Always consumes back. While editing, it asks before discarding: OK returns to view mode,
        // and Cancel keeps editing. Otherwise it pops the back stack, first telling the target
        // fragment to show its thermostat drawer, but only when the container currently holds this
        // schedule screen.
        if (mIsEditing) {
            // discard edits
            Common.createWarningDialog(getActivity(), "", getString(R.string.discard_your_changes), getString(android.R.string.ok), getString(android.R.string.cancel), (dialog, which) -> {
                toViewMode();
            }, (dialog, which) -> {
                dialog.dismiss();
            });
        } else {
            // pop fragment off the back stack
            if (getFragmentManager() != null) {
                // findFragmentById returns the fragment currently shown in the container; if
                // another screen sits on top, the target is not notified.
                boolean isTopLevelFragment = getFragmentManager().findFragmentById(R.id.container_activity_blank_content) instanceof SmartHomeThermostatScheduleFragment;

                // notify parent view for it to be visible again
                if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeThermostatCallback && isTopLevelFragment) {
                    ((Common.SmartHomeThermostatCallback)getTargetFragment()).showThermostatDrawerView(mThermostat);
                }

                getFragmentManager().popBackStack();
            }
        }

        return true;
    }

    //endregion

    //region SetSchedule Inner Class

    /**
     * An AsyncTask class to handle setting, saving, thermostat schedule on
     * background thread
     */
    private class SetScheduleTask extends AsyncTask<Void, Void, Void> {
        /**
         * A new web service object per task carries that request's error code and message to
         * onPostExecute.
         */
        private final SmartHomeThermostatScheduleSetWs mWebService;

        SetScheduleTask() {
            mWebService = new SmartHomeThermostatScheduleSetWs();
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                // attempt to set the thermostat
                mWebService.setThermostatSchedule(getActivity(), mThermostat, mIsActiveEdited, mSchedulesGroupByDayEdited);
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
                // This is set before the attachment check. Later fetches use it to decide whether
                // to show a status error returned by the server.
                mHasSavedSchedule = true;

                // The UI is skipped when the activity is gone or finishing or the view was
                // destroyed.
                if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
                    return;
                }

                // dismiss the progress dialog
                Common.hideProgressDialog(getActivity());

                // check for any errors
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    // A timeout logs the user out instead of showing an error.
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    // get a fresh copy of the schedule
                    refreshSchedule();

                    // return to view mode
                    toViewMode();
                } else {
                    onTaskFailed(mWebService.getErrorMessage());
                }
            } catch (Exception e) {
                Common.logException(e);

                onTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            // Also reached when onStop or a newer save cancels this task, so any cancellation ends
            // with the general error dialog.
            try {
                // dismiss the progress dialog
                Common.hideProgressDialog(getActivity());

                onTaskFailed(getString(R.string.err_msg_general));
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    //endregion

    //region GetSchedule Inner Class

    /**
     * An AsyncTask class to handle retrieving thermostat schedule on
     * background thread
     */
    private class GetScheduleTask extends AsyncTask<Void, Void, Void> {
        private final SmartHomeThermostatScheduleGetWs mWebService;

        GetScheduleTask() {
            mWebService = new SmartHomeThermostatScheduleGetWs();
        }

        @Override
        protected void onPreExecute() {
            // When the refresh gesture started the fetch, its spinner is already showing, so no
            // progress dialog is added.
            if (!mRefreshLayout.isRefreshing()) {
                Common.showProgressDialog(getActivity());
            }
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                // attempt to retrieve the thermostat schedule
                mWebService.getThermostatSchedule(getActivity(), mThermostat);
            } catch (RentCafeResidentException e) {
                // This failure is not recorded on the web service; only the cancellation reports
                // it, through the general error in onCancelled.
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
                // The UI is skipped when the activity is gone or finishing or the view was
                // destroyed.
                if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
                    return;
                }

                // dismiss the progress dialog
                Common.hideProgressDialog(getActivity());
                // set refreshing to false
                mRefreshLayout.setRefreshing(false);

                // check for any errors
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    // A server status error is shown only after this fragment has completed at
                    // least one save, so a plain load never displays it.
                    if (mHasSavedSchedule && mWebService.getStatusError() != null && mWebService.getStatusError().length() > 0) {
                        Common.createInformationDialog(getActivity(), "", mWebService.getStatusError());
                    }

                    // clear old data and update it with the schedule pulled from the server
                    mSchedulesGroupByDay.clear();
                    // The live lists are replaced wholesale; an edited copy built earlier is
                    // unaffected until toEditMode rebuilds it.
                    mSchedulesGroupByDay.addAll(mWebService.getSchedulesGroupByDay());

                    // read is active flag
                    mIsActive = mWebService.isActive();
                    mActiveSwitch.setChecked(mIsActive);

                    // update header label
                    mTitleMessageLabel.setText(String.format(getString(R.string.iot_thermostat_schedule_message_view), getString(mIsActive ? R.string.iot_thermostat_schedule_active : R.string.iot_thermostat_schedule_inactive).toUpperCase()));

                    if (mWeeklyCalendarView != null) {
                        // notify calendar view about changes
                        mWeeklyCalendarView.notifyDataSetChanged();
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // a newer request has replaced this one
                if (mGetScheduleTask != this) {
                    return;
                }

                // dismiss the progress dialog
                Common.hideProgressDialog(getActivity());
                // set refreshing to false
                mRefreshLayout.setRefreshing(false);

                // A cancellation of the current fetch, from a failure or from onStop, ends with
                // the general error message.
                onTaskFailed(getString(R.string.err_msg_general));
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    //endregion
}
