/*
 * Shows a date picker inside an AlertDialog and reports the user's choice back to the target
 * fragment. newInstance writes every option into the fragment arguments, and onCreateDialog reads
 * them back each time the dialog is built, so the settings survive when the fragment is recreated.
 * The layout is one of three: a spinner, a calendar, or a spinner with a time picker. Save, Clear
 * and the optional lease-date neutral button each call the target fragment through
 * DatePickerCaller, passing the original caller context. If no target fragment implementing that
 * interface is set, the buttons only hide the keyboard.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.util.Calendar;

/**
 * Date picker fragment
 */
public class DatePickerFragment extends DialogFragment {

    /**
     * Tells the caller which field opened the picker; it is passed back unchanged in every
     * callback. The three AUTO_PAY_NEW_STYLE start constants and the three end constants also
     * decide which neutral button can appear.
     */
    public enum DatePickerCallerContext {
        AUTHORIZED_GUEST_START_DATE,
        AUTHORIZED_GUEST_END_DATE,
        AWAY_NOTICE_START_DATE,
        AWAY_NOTICE_END_DATE,
        REGISTRATION_DATE_OF_BIRTH,
        AUTO_PAY_NEW_STYLE_PWIO_START_DATE,
        AUTO_PAY_NEW_STYLE_PWIO_END_DATE,
        AUTO_PAY_NEW_STYLE_FIXED_CHARGE_START_DATE,
        AUTO_PAY_NEW_STYLE_FIXED_CHARGE_END_DATE,
        AUTO_PAY_NEW_STYLE_VARIABLE_CHARGE_START_DATE,
        AUTO_PAY_NEW_STYLE_VARIABLE_CHARGE_END_DATE,
        SMART_HOME_GUEST_START_DATE,
        SMART_HOME_GUEST_END_DATE,
        SMART_HOME_THERMOSTAT_SCHEDULE_START_TIME
    }

    /**
     * Must be implemented by the target fragment. isLeaseDate is true only when the value came
     * from a lease-date neutral button, and false for a date picked on the dial.
     */
    public interface DatePickerCaller {
        void onDateSelected(DatePickerCallerContext context, Calendar date, boolean isLeaseDate);

        void onDateCleared(DatePickerCallerContext context);
    }

    public static final String FRAGMENT_NAME = "date_picker";
    /**
     * Each key is written in newInstance and read in onCreateDialog, so both sides must use the
     * same constant.
     */
    private static final String BUNDLE_KEY_CALLER_CONTEXT = "bundle_key_caller_context";
    private static final String BUNDLE_KEY_CALENDAR = "bundle_key_calendar";
    private static final String BUNDLE_KEY_MIN_DATE = "bundle_key_min_date";
    private static final String BUNDLE_KEY_DIALOG_TITLE = "bundle_key_dialog_title";
    private static final String BUNDLE_KEY_SHOW_CALENDAR = "bundle_key_show_calendar";
    private static final String BUNDLE_KEY_SHOW_LEASE_DATES = "bundle_key_show_lease_dates";
    private static final String BUNDLE_KEY_SHOW_TIME = "bundle_key_show_time";
    private static final String BUNDLE_KEY_SHOW_TIME_ONLY = "bundle_key_show_time_only";

    private DatePickerCallerContext mCallerContext;
    /**
     * Null until onCreateDialog runs, which then fills it with the current time or with the
     * minimum date.
     */
    private Calendar mCalendar;
    private String mDialogTitle;
    private boolean mShowCalendar = false;
    private boolean mShowLeaseDates = false;
    private boolean mShowTime = false;
    private boolean mShowTimeOnly = false;
    private Calendar mMinimumDate;

    /**
     * @param callerContext Used to identify the action that initiated the dialog
     * @param currentDate   Shown on dialog when initially loaded, null implies current date
     * @param minimumDate   Limits what's displayed in the picker, null implies no min
     * @param dialogTitle   Title of the dialog
     * @param showCalendar  Indicates whether to show the calendar layout instead of the spinner layout
     * @param showLeaseDates  Indicates whether to show a button for displaying the lease dates or not
     * @param showTime  Indicates whether to show the time picker or not
     * @param showTimeOnly  Indicates whether to hide the date picker when the time picker is shown
     * @return new instance of the fragment with parameters set
     */
    public static DatePickerFragment newInstance(final DatePickerCallerContext callerContext, final Calendar currentDate, final Calendar minimumDate, final String dialogTitle, final boolean showCalendar, final boolean showLeaseDates, final boolean showTime, final boolean showTimeOnly) {
        DatePickerFragment fragment = new DatePickerFragment();

        Bundle args = new Bundle();
        // The enum travels as its name() string and is restored with valueOf; a null callerContext
        // throws NullPointerException here.
        args.putString(BUNDLE_KEY_CALLER_CONTEXT, callerContext.name());
        // A null currentDate is stored as null, and onCreateDialog later replaces it with the
        // current time.
        args.putSerializable(BUNDLE_KEY_CALENDAR, currentDate);
        args.putSerializable(BUNDLE_KEY_MIN_DATE, minimumDate);
        args.putString(BUNDLE_KEY_DIALOG_TITLE, dialogTitle);
        args.putBoolean(BUNDLE_KEY_SHOW_CALENDAR, showCalendar);
        args.putBoolean(BUNDLE_KEY_SHOW_LEASE_DATES, showLeaseDates);
        args.putBoolean(BUNDLE_KEY_SHOW_TIME, showTime);
        args.putBoolean(BUNDLE_KEY_SHOW_TIME_ONLY, showTimeOnly);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Booleans missing from the arguments read back as false, so a fragment built without
        // newInstance gets the spinner layout with no time picker and no lease buttons.
        if (getArguments() != null) {
            // Get callerContext parameter and restore calendar object
            if (getArguments().getString(BUNDLE_KEY_CALLER_CONTEXT) != null) {
                // valueOf throws IllegalArgumentException if the stored name matches no constant.
                mCallerContext = DatePickerCallerContext.valueOf(getArguments().getString(BUNDLE_KEY_CALLER_CONTEXT));
            }
            if (getArguments().getSerializable(BUNDLE_KEY_CALENDAR) != null) {
                mCalendar = (Calendar) getArguments().getSerializable(BUNDLE_KEY_CALENDAR);
            }
            if (getArguments().getSerializable(BUNDLE_KEY_MIN_DATE) != null) {
                mMinimumDate = (Calendar) getArguments().getSerializable(BUNDLE_KEY_MIN_DATE);
            }
            if (getArguments().getString(BUNDLE_KEY_DIALOG_TITLE) != null) {
                mDialogTitle = getArguments().getString(BUNDLE_KEY_DIALOG_TITLE);
            }
            mShowCalendar = getArguments().getBoolean(BUNDLE_KEY_SHOW_CALENDAR);
            mShowLeaseDates = getArguments().getBoolean(BUNDLE_KEY_SHOW_LEASE_DATES);
            mShowTime = getArguments().getBoolean(BUNDLE_KEY_SHOW_TIME);
            mShowTimeOnly = getArguments().getBoolean(BUNDLE_KEY_SHOW_TIME_ONLY);
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        DatePicker datePicker;
        TimePicker timePicker = null;
        // The lambdas below can capture only effectively final locals, and datePicker and
        // timePicker are assigned in branches, so these final copies are what the Save listener
        // reads.
        final DatePicker capturedDatePicker;
        final TimePicker capturedTimePicker;

        View dialogView;
        // Determine the style of the picker
        if (mShowTime) {
            dialogView = inflater.inflate(R.layout.list_item_date_picker_with_time, null);

            datePicker = dialogView.findViewById(R.id.date_picker);
            datePicker.setCalendarViewShown(false);
            datePicker.setSpinnersShown(true);
            datePicker.setVisibility(mShowTimeOnly ? View.GONE : View.VISIBLE);
            timePicker = dialogView.findViewById(R.id.time_picker);
        } else {
            if (mShowCalendar) {
                dialogView = inflater.inflate(R.layout.list_item_date_picker_calendar, null);
                // In the calendar and spinner layouts the inflated root view is the DatePicker
                // itself, so it is cast directly.
                datePicker = (DatePicker) dialogView;
            } else {
                dialogView = inflater.inflate(R.layout.list_item_date_picker_spinner, null);
                if (Common.IS_QA) {
                    dialogView.setContentDescription(getString(R.string.acc_id_date_picker));
                }
                datePicker = (DatePicker) dialogView;
            }
        }
        capturedDatePicker = datePicker;

        // Minimum date
        if (mMinimumDate != null) {
            // Applied before updateDate so the picker already knows its lower bound when the start
            // date is set.
            datePicker.setMinDate(mMinimumDate.getTimeInMillis());
        }

        // Set current date, default is current date
        if (mCalendar == null) {
            mCalendar = Calendar.getInstance();
        }
        // Calendar.before returns false for a null argument, so no clamping happens without a
        // minimum. For example, a minimum of March 10 with a current date of March 1 makes
        // mCalendar refer to the same object as mMinimumDate.
        if (mCalendar.before(mMinimumDate)) {
            mCalendar = mMinimumDate;
        }
        // Only year, month and day are applied. Calendar.MONTH and DatePicker both count months
        // from zero, so January is passed as 0.
        datePicker.updateDate(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));

        // Set the time with the deprecated setters and, on API 23+, the newer ones
        if (timePicker != null) {
            // HOUR_OF_DAY (0–23) is still the input: a stored hour of 15 is shown as 3 PM.
            timePicker.setIs24HourView(false);
            timePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePicker.setHour(mCalendar.get(Calendar.HOUR_OF_DAY));
                timePicker.setMinute(mCalendar.get(Calendar.MINUTE));
            }
        }
        capturedTimePicker = timePicker;

        // Positive button listener (Save)
        DialogInterface.OnClickListener saveListener = (dialog, which) -> {
            // Get reference to the caller fragment to return selected data
            if ((getTargetFragment() != null) && (getTargetFragment() instanceof DatePickerCaller)) {
                // Starts from the current instant, so seconds and milliseconds come from now. In
                // the date-only branch the hour and minute also stay as now: picking the 5th at
                // 14:37 returns the 5th at 14:37.
                Calendar mSelectedCalendar = Calendar.getInstance();
                if (capturedTimePicker != null) {
                    // getCurrentHour returns 0–23, matching the hour-of-day slot of Calendar.set.
                    mSelectedCalendar.set(capturedDatePicker.getYear(), capturedDatePicker.getMonth(), capturedDatePicker.getDayOfMonth(), capturedTimePicker.getCurrentHour(), capturedTimePicker.getCurrentMinute());
                } else {
                    mSelectedCalendar.set(capturedDatePicker.getYear(), capturedDatePicker.getMonth(), capturedDatePicker.getDayOfMonth());
                }
                ((DatePickerCaller) getTargetFragment()).onDateSelected(mCallerContext, mSelectedCalendar, false);
            }
            // Hide keyboard
            Common.hideSoftKeyboard(getActivity());
        };

        // Clear button listener
        final String clearButtonTitle = getString(R.string.action_clear);
        // Notifies the caller that the field was cleared. It calls dismiss itself after hiding the
        // keyboard.
        DialogInterface.OnClickListener clearListener = (dialog, which) -> {
            // Get access to the caller fragment to return data
            if ((getTargetFragment() != null)
                    && (getTargetFragment() instanceof DatePickerCaller)) {
                ((DatePickerCaller) getTargetFragment()).onDateCleared(mCallerContext);
            }

            // Hide keyboard
            Common.hideSoftKeyboard(getActivity());

            // Dismiss date picker
            dialog.dismiss();
        };

        // Build "choose a date" dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RedesignBaseTheme_AlertDialog)
                .setTitle(mDialogTitle)
                .setView(dialogView)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.action_save), saveListener);
        
        // Get the resident profile when needed to show the lease dates and 
        // add the neutral button only if pertaining to an actual scheduled start date
        final ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        // If relevant, add the neutral button (lease dates)
        if (mShowLeaseDates
                && ((residentProfile.getLeaseStartDate() != null && residentProfile.getLeaseStartDate().getTimeInMillis() > Calendar.getInstance().getTimeInMillis())
                    && ((mCallerContext == DatePickerCallerContext.AUTO_PAY_NEW_STYLE_PWIO_START_DATE)
                        || mCallerContext == DatePickerCallerContext.AUTO_PAY_NEW_STYLE_FIXED_CHARGE_START_DATE
                        || mCallerContext == DatePickerCallerContext.AUTO_PAY_NEW_STYLE_VARIABLE_CHARGE_START_DATE))) {
            // Added only when lease dates are requested, the profile's lease start date exists and
            // is later than now, and the context is one of the three autopay start contexts. It
            // sends that lease start date with isLeaseDate true. If the lease has already started,
            // the button is absent.
            DialogInterface.OnClickListener neutralListener = (dialog, which) -> {
                if ((getTargetFragment() != null)
                        && (getTargetFragment() instanceof DatePickerCaller)) {
                    ((DatePickerCaller) getTargetFragment()).onDateSelected(mCallerContext, residentProfile.getLeaseStartDate(), true);
                }
                Common.hideSoftKeyboard(getActivity());
            };
            builder.setNeutralButton(getString(R.string.payment_autopay_lease_start), neutralListener);
        }
        // If relevant, add the neutral button (lease dates)
        if (mShowLeaseDates
                && ((mCallerContext == DatePickerCallerContext.AUTO_PAY_NEW_STYLE_PWIO_END_DATE) 
                    || mCallerContext == DatePickerCallerContext.AUTO_PAY_NEW_STYLE_FIXED_CHARGE_END_DATE
                    || mCallerContext == DatePickerCallerContext.AUTO_PAY_NEW_STYLE_VARIABLE_CHARGE_END_DATE)) {
            // For the three autopay end contexts the lease end date is offered without the
            // future-date check used for start dates. The start and end contexts do not overlap,
            // so each dialog sets at most one neutral button.
            DialogInterface.OnClickListener neutralListener = (dialog, which) -> {
                if ((getTargetFragment() != null)
                        && (getTargetFragment() instanceof DatePickerCaller)) {
                    ((DatePickerCaller) getTargetFragment()).onDateSelected(mCallerContext, residentProfile.getLeaseEndDate(), true);
                }
                Common.hideSoftKeyboard(getActivity());
            };
            builder.setNeutralButton(getString(R.string.payment_autopay_lease_end), neutralListener);
        }
        
        // Add the negative button (clear)
        builder.setNegativeButton(clearButtonTitle, clearListener);

        // Create and show
        final AlertDialog alertDialog = builder.create();
        // The dialog is shown here so its buttons exist before getButton is called for the QA
        // content descriptions below.
        alertDialog.show();
        if (Common.IS_QA) {
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                    .setContentDescription(getString(R.string.acc_id_cancel));
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setContentDescription(getString(R.string.acc_id_save));
        }
        return alertDialog;
    }
}
