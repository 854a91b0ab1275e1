/*
 * Edits one thermostat schedule entry in a dialog fragment: its start time and its cool and heat
 * set points, stored in Celsius. onCreate copies the passed schedule into mScheduleEdited. The
 * plus and minus buttons and the date picker callbacks change only that copy, and updateUI redraws
 * the labels from it. Saving puts the copy into the passed day-grouped list, re-sorts that day,
 * hands the list to the target fragment and pops the back stack. Going back compares the copy with
 * the untouched mSchedule to decide whether to warn about discarding changes.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeThermostatSchedule;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

public class SmartHomeThermostatScheduleDetailFragment extends DialogFragment implements Common.OnBackClickListener, DatePickerFragment.DatePickerCaller {
    public static final String FRAGMENT_NAME = "fragment_smart_home_thermostat_schedule_detail";
    private static final String BUNDLE_KEY_SCHEDULE = "bundle_key_thermostat_schedule";
    private static final String BUNDLE_KEY_SCHEDULES = "bundle_key_thermostat_schedules";

    /**
     * The schedule as received, kept unchanged so onBackClicked can tell whether anything was
     * edited.
     */
    private SmartHomeThermostatSchedule mSchedule;
    /**
     * Working copy made by clone() in onCreate; every control writes here, and this object is
     * placed into the list on save.
     */
    private SmartHomeThermostatSchedule mScheduleEdited;
    /**
     * Schedules grouped by day, as passed to newInstance; the save action replaces one entry in it
     * and sends the whole list back.
     */
    private final ArrayList<ArrayList<SmartHomeThermostatSchedule>> mSchedulesGroupByDayEdited = new ArrayList<>();

    private TextView mStartTimeLabel;

    /**
     * Both arguments go into the Bundle as Serializable; either may be null, and onCreate then
     * falls back to a new empty schedule and an empty list.
     */
    public static SmartHomeThermostatScheduleDetailFragment newInstance(final SmartHomeThermostatSchedule schedule, final ArrayList<ArrayList<SmartHomeThermostatSchedule>> schedules) {
        SmartHomeThermostatScheduleDetailFragment fragment = new SmartHomeThermostatScheduleDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_KEY_SCHEDULE, schedule);
        bundle.putSerializable(BUNDLE_KEY_SCHEDULES, schedules);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu adds the save item to the activity's action bar.
        setHasOptionsMenu(true);

        if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_SCHEDULE) != null) {
            mSchedule = (SmartHomeThermostatSchedule)getArguments().getSerializable(BUNDLE_KEY_SCHEDULE);
        }

        if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_SCHEDULES) != null) {
            mSchedulesGroupByDayEdited.addAll((ArrayList<ArrayList<SmartHomeThermostatSchedule>>)getArguments().
                    getSerializable(BUNDLE_KEY_SCHEDULES));
        }

        if (mSchedule == null) {
            mSchedule = new SmartHomeThermostatSchedule();
        }

        // Edits go to a clone so that mSchedule stays the reference for the unsaved-changes check.
        mScheduleEdited = mSchedule.clone();

        // A schedule with no start time and both set points at zero is treated as new and seeded
        // with the current time, 21 for cooling and 16 for heating, a gap of 5 degrees.
        if (mScheduleEdited.getStartTime() == null && mScheduleEdited.getCoolSetPointC() == 0 && mScheduleEdited.getHeatSetPointC() == 0) {
            mScheduleEdited.setStartTime(Calendar.getInstance());
            mScheduleEdited.setCoolSetPointC(21);
            mScheduleEdited.setHeatSetPointC(16);
        }

        // Keeps this instance, and so the edited copy, across configuration changes; onCreate is
        // not run again then.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_smart_home_thermostat_schedule_detail, container, false);

        // The header text uses the original schedule's type and day, which no control here
        // changes.
        String scheduleDetailText = getString(R.string.iot_thermostat_schedule_detail_message,
                                              Formatter.fromSmartHomeThermostatScheduleTypeToString(getActivity(), mSchedule.getScheduleType()).toUpperCase(),
                                              Formatter.fromDayOfWeekToString(getActivity(), mSchedule.getDayOfWeek()));
        ((TextView)view.findViewById(R.id.lbl_fragment_smart_home_thermostat_schedule_detail_message)).setText(scheduleDetailText);

        if (getActivity() != null) {
            Common.updateDrawableBackgroundColor(view.findViewById(R.id.background_smart_home_thermostat_schedule_detail_cool_plus),
                                                 ContextCompat.getColor(getActivity(), R.color.background_dark_content));
            Common.updateDrawableBackgroundColor(view.findViewById(R.id.background_smart_home_thermostat_schedule_detail_cool_minus),
                                                 ContextCompat.getColor(getActivity(), R.color.background_dark_content));
            Common.updateDrawableBackgroundColor(view.findViewById(R.id.background_smart_home_thermostat_schedule_detail_heat_plus),
                                                 ContextCompat.getColor(getActivity(), R.color.background_dark_content));
            Common.updateDrawableBackgroundColor(view.findViewById(R.id.background_smart_home_thermostat_schedule_detail_heat_minus),
                                                 ContextCompat.getColor(getActivity(), R.color.background_dark_content));
        }

        mStartTimeLabel = (TextView)view.findViewById(R.id.lbl_fragment_smart_home_thermostat_schedule_detail_start_time);
        mStartTimeLabel.setOnClickListener(clickedView -> {
            if (getFragmentManager() != null) {
                // Opens the picker on the edited start time, or on the current time when that is
                // null; the result comes back in onDateSelected or onDateCleared through the
                // target fragment set below.
                DatePickerFragment fragment = DatePickerFragment.newInstance(DatePickerFragment.DatePickerCallerContext.SMART_HOME_THERMOSTAT_SCHEDULE_START_TIME,
                                                                             mScheduleEdited.getStartTime() == null ? Calendar.getInstance() : mScheduleEdited.getStartTime(),
                                                                             null, getString(R.string.start_date), false, false, true, true);
                fragment.setCancelable(true);
                fragment.setTargetFragment(SmartHomeThermostatScheduleDetailFragment.this, 0);
                fragment.show(getFragmentManager(), "date_picker");
            }
        });

        view.findViewById(R.id.btn_smart_home_thermostat_schedule_detail_cool_plus).setOnClickListener(clickedView -> {
            // Cooling rises in steps of 0.5 and stops at 32; past that, a press only redraws.
            double temp = mScheduleEdited.getCoolSetPointC() + 0.5;
            if (temp <= 32) {
                mScheduleEdited.setCoolSetPointC(temp);
            }

            updateUI();
        });

        view.findViewById(R.id.btn_smart_home_thermostat_schedule_detail_cool_minus).setOnClickListener(clickedView -> {
            double coolTemp = mScheduleEdited.getCoolSetPointC() - 0.5;
            // Lowering cooling keeps it at least 2.5 above heating, so heating also drops when the
            // gap would break; -1 marks that heating stays. Example: cool 21 and heat 19 give
            // coolTemp 20.5, which is below 21.5, so heat becomes 18.5; with heat 16 only cooling
            // moves.
            double heatTemp = coolTemp < (mScheduleEdited.getHeatSetPointC() + 2.5) ? mScheduleEdited.getHeatSetPointC() - 0.5 : -1;

            // Neither value may go below 10; if either would, nothing changes and the labels are
            // only redrawn.
            if ((heatTemp >= 0 && heatTemp < 10) || coolTemp < 10) {
                updateUI();
                return;
            }

            if (heatTemp > 0) {
                mScheduleEdited.setHeatSetPointC(heatTemp);
            }

            mScheduleEdited.setCoolSetPointC(coolTemp);
            updateUI();
        });

        view.findViewById(R.id.btn_smart_home_thermostat_schedule_detail_heat_plus).setOnClickListener(clickedView -> {
            double heatTemp = mScheduleEdited.getHeatSetPointC() + 0.5;
            // Mirror of cool minus: raising heating pushes cooling up 0.5 when heating would come
            // within 2.5 of it. Example: heat 18.5 and cool 21 give heatTemp 19, which is above
            // 18.5, so cool becomes 21.5; with heat 16 only heating moves.
            double coolTemp = heatTemp > (mScheduleEdited.getCoolSetPointC() - 2.5) ? mScheduleEdited.getCoolSetPointC() + 0.5 : -1;

            // Neither value may pass 32; if either would, nothing changes.
            if ((coolTemp >= 0 && coolTemp > 32) || heatTemp > 32) {
                updateUI();
                return;
            }

            if (coolTemp > 0) {
                mScheduleEdited.setCoolSetPointC(coolTemp);
            }

            mScheduleEdited.setHeatSetPointC(heatTemp);
            updateUI();
        });

        view.findViewById(R.id.btn_smart_home_thermostat_schedule_detail_heat_minus).setOnClickListener(clickedView -> {
            // Heating falls in steps of 0.5 and stops at 10.
            double temp = mScheduleEdited.getHeatSetPointC() - 0.5;
            if (temp >= 10) {
                mScheduleEdited.setHeatSetPointC(temp);
            }

            updateUI();
        });

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First fill of the labels; updateUI needs getView(), which is only set once onCreateView
        // has returned.
        updateUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.checkUserInactivity(getActivity());

        Common.setCustomTitle(getActivity(), getString(R.string.iot_thermostat_schedule_title));

        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setTitle("");

                // Replaces the up arrow with a close icon tinted light, so the bar button reads as
                // dismissing the editor.
                Drawable closeIcon = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_action_close, null);
                if (closeIcon != null) {
                    closeIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                    actionBar.setHomeAsUpIndicator(closeIcon);
                }
            }
        }

        // The status bar color is set only from API 21, where Window.setStatusBarColor exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.save, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Hides every item other than save, including any items the activity added to the same
        // menu.
        for (int i=0; i<menu.size(); i++) {
            if (menu.getItem(i).getItemId() != R.id.action_save) {
                menu.getItem(i).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // handle up navigation bar button
        if (item.getItemId() == android.R.id.home) {
            // act as pressed back key
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
            return true;
        }

        if (item.getItemId() == R.id.action_save) {
            // Looks for the first entry with the same schedule type and day, group by group, and
            // replaces it with the edited copy; the search stops at that match. If nothing
            // matches, the list is sent back unchanged.
            boolean found = false;

            for (int i=0; i<mSchedulesGroupByDayEdited.size(); i++) {
                ArrayList<SmartHomeThermostatSchedule> schedules = mSchedulesGroupByDayEdited.get(i);
                for (int j=0; j<schedules.size(); j++) {
                    SmartHomeThermostatSchedule s = schedules.get(j);

                    if (s.getScheduleType() == mScheduleEdited.getScheduleType() && s.getDayOfWeek() == mScheduleEdited.getDayOfWeek()) {
                        schedules.set(j, mScheduleEdited);
                        found = true;
                        break;
                    }
                }

                if (found) {
                    // Only the changed day group is re-sorted, by start time through
                    // Common.compareTimeWithoutDate, because the new start time can move the
                    // entry; null entries are passed as null times.
                    Collections.sort(schedules, (s1, s2) -> Common.compareTimeWithoutDate(s1 != null ? s1.getStartTime() : null,
                                                                                          s2 != null ? s2.getStartTime() : null));

                    mSchedulesGroupByDayEdited.set(i, schedules);
                    break;
                }
            }

            // The target fragment receives the full list whether or not an entry was replaced.
            if (getTargetFragment() instanceof Common.SmartHomeThermostatScheduleCallback) {
                ((Common.SmartHomeThermostatScheduleCallback)getTargetFragment()).onScheduleUpdated(mSchedulesGroupByDayEdited);
            }

            if (getFragmentManager() != null) {
                // Closes this screen at once, right after the target has been given the list.
                getFragmentManager().popBackStackImmediate();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateUI() {
        // Runs from button presses and from onActivityCreated; it returns without drawing while
        // the view or the activity is missing.
        if (getView() == null || getActivity() == null || mScheduleEdited == null) {
            return;
        }

        TextView coolSetPointLabel = (TextView)getView().findViewById(R.id.lbl_smart_home_thermostat_schedule_detail_cool_number);
        TextView heatSetPointLabel = (TextView)getView().findViewById(R.id.lbl_smart_home_thermostat_schedule_detail_heat_number);
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        // The unit comes from the same preference the thermostat settings screen writes; with no
        // saved value it defaults to the fahrenheit string.
        String displayUnit = sharedPreferences.getString(getString(R.string.pref_key_smart_home_display_unit), getString(R.string.fahrenheit));

        if (displayUnit == null) {
            displayUnit = "";
        }

        // Celsius shows the stored value with one decimal, so 21.5 shows as 21.5; any other unit
        // value, an empty one included, is converted through Formatter and rounded to a whole
        // number.
        if (displayUnit.equalsIgnoreCase(getString(R.string.celsius))) {
            coolSetPointLabel.setText(String.format(Locale.US, "%.1f", mScheduleEdited.getCoolSetPointC()));
            heatSetPointLabel.setText(String.format(Locale.US, "%.1f", mScheduleEdited.getHeatSetPointC()));

        } else {
            coolSetPointLabel.setText(String.format(Locale.US, "%d", Math.round(Formatter.fromCelsiusToFahrenheit(mScheduleEdited.getCoolSetPointC()))));
            heatSetPointLabel.setText(String.format(Locale.US, "%d", Math.round(Formatter.fromCelsiusToFahrenheit(mScheduleEdited.getHeatSetPointC()))));
        }

        mStartTimeLabel.setText(Formatter.fromCalendarToString(mScheduleEdited.getStartTime(), "h:mm a"));
    }

    @Override
    public void onDateSelected(final DatePickerFragment.DatePickerCallerContext context, final Calendar dateSelected, final boolean isLeaseDate) {
        Formatter.useDMYForDateFormat(getActivity());

        // Only results from the start-time picker are applied; other caller contexts are ignored.
        if (context == DatePickerFragment.DatePickerCallerContext.SMART_HOME_THERMOSTAT_SCHEDULE_START_TIME) {
            mScheduleEdited.setStartTime(dateSelected);

            // The label is set only while the view exists; otherwise the next updateUI shows the
            // stored time.
            if (getView() != null) {
                mStartTimeLabel.setText(Formatter.fromCalendarToString(mScheduleEdited.getStartTime(), "h:mm a"));
            }
        }
    }

    @Override
    public void onDateCleared(final DatePickerFragment.DatePickerCallerContext context) {
        Formatter.useDMYForDateFormat(getActivity());

        if (context == DatePickerFragment.DatePickerCallerContext.SMART_HOME_THERMOSTAT_SCHEDULE_START_TIME) {
            // Clearing leaves the start time null, and the start-time click then opens the picker
            // on the current time.
            mScheduleEdited.setStartTime(null);

            if (getView() != null) {
                mStartTimeLabel.setText(Formatter.fromCalendarToString(mScheduleEdited.getStartTime(), "h:mm a"));
            }
        }
    }

    @Override
    public boolean onBackClicked() {
        // Uses the schedule's equals against the unedited original; if there are changes, OK pops
        // and drops them and Cancel keeps the screen open. The method always returns true.
        if (!mScheduleEdited.equals(mSchedule)) {
            Common.createWarningDialog(getActivity(), "", getString(R.string.discard_your_changes),
                                       getString(android.R.string.ok), getString(android.R.string.cancel),
                                       (dialog, which) -> {
                                           if (getFragmentManager() != null) {
                                               getFragmentManager().popBackStackImmediate();
                                           }
                                       },
                                       (dialog, which) -> dialog.dismiss());
        } else if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }

        return true;
    }
}
