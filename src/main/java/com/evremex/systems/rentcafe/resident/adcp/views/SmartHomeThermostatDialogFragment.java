/*
 * Shows a full-screen dialog for viewing and changing one thermostat's HVAC mode, fan mode and set
 * points, all held in Celsius on a single SmartHomeThermostat passed in through the fragment
 * arguments. Every control edits that shared model in place, redraws the labels through
 * updateTemperatureView and updateThermostatStatusView, and then calls updateThermostatSettings.
 * That method waits 800 ms so quick taps collapse into one UpdateSettingsTask, which sends the
 * model through the web service. While the task runs, the target fragment's background refresh is
 * switched off, and it is switched back on when the task finishes or is cancelled. The target
 * fragment can also hand in a new model through updateThermostat(SmartHomeThermostat), which
 * redraws without uploading. The preferred display unit comes from shared preferences and defaults
 * to Fahrenheit, shown as whole degrees.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeThermostat;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.SmartHomeThermostatUpdateWs;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Dialog fragment that owns the thermostat model while it is shown, and reports refresh requests
 * and upload pauses to its target fragment when that fragment implements
 * Common.SmartHomeThermostatCallback.
 */
public class SmartHomeThermostatDialogFragment extends DialogFragment {

    /**
     * Argument key that newInstance writes the thermostat under and onCreate reads it back from.
     */
    private static final String BUNDLE_KEY_THERMOSTAT = "bundle_key_thermostat";
    public static final String FRAGMENT_NAME = "fragment_smart_home_thermostat_dialog";

    /**
     * The one model that every button and picker mutates and that UpdateSettingsTask uploads; set
     * points and temperature are in Celsius, and updateThermostat(SmartHomeThermostat) replaces
     * the whole object.
     */
    private SmartHomeThermostat mThermostat;
    /**
     * Handler that posts the delayed upload. It is kept so the next change, or onDestroy, can
     * remove the pending post.
     */
    private Handler mUpdateHandler;
    /**
     * The upload runnable currently waiting on mUpdateHandler; removing it before posting a new
     * one is what makes the upload debounced.
     */
    private Runnable mUpdateRunnable;
    /**
     * The most recent upload task. It is cancelled when a newer debounced upload fires, and
     * onCancelled compares against it to decide whether to reactivate background refresh.
     */
    private UpdateSettingsTask mUpdateSettingsTask;
    /**
     * Single value derived by updateComfortNumber from the mode: the cool set point in Cool, the
     * heat set point in Heat, or their average in Auto. 0 means there is no usable set point,
     * which the plus and minus buttons treat as nothing to do and the labels show as "--".
     */
    private double mComfortNumber;

    /**
     * Builds the dialog with the thermostat stored as a Serializable argument, so the framework
     * can restore it when it recreates the fragment with the empty constructor.
     */
    public static SmartHomeThermostatDialogFragment newInstance(SmartHomeThermostat device) {
        final SmartHomeThermostatDialogFragment instance = new SmartHomeThermostatDialogFragment();
        final Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_THERMOSTAT, device);
        instance.setArguments(args);
        return instance;
    }

    public SmartHomeThermostatDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the thermostat only when arguments exist and hold a non-null value under the key;
        // otherwise the fallback below applies.
        if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_THERMOSTAT) != null) {
            mThermostat = (SmartHomeThermostat) getArguments().getSerializable(BUNDLE_KEY_THERMOSTAT);
        }
        // Falls back to a default SmartHomeThermostat so the listeners and views never start from
        // a null model through this path.
        if (mThermostat == null) {
            mThermostat = new SmartHomeThermostat();
        }
        // Keeps this fragment instance, with its model, handler and running task, across
        // configuration changes instead of rebuilding it from arguments.
        setRetainInstance(true);
    }

    /**
     * Configures the framework dialog: back cancels it, but a touch outside does not, and the
     * title bar and window background are removed so only the inflated layout is visible.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            // Window.requestFeature has to run before the dialog receives its content, which
            // DialogFragment adds later, so it is done here while the dialog is still empty.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return dialog;
    }

    /**
     * Inflates the layout and attaches every listener. Each listener changes mThermostat, redraws,
     * and schedules an upload; the first draw of the data happens later in onStart, after layout.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_smart_home_thermostat, container, false);

        // Since outside touches do not cancel the dialog, the layout's own blur section and the
        // hide icon are the tap targets that dismiss it.
        view.findViewById(R.id.section_smart_home_thermostat_blur).setOnClickListener(view12 -> dismiss());
        view.findViewById(R.id.img_smart_home_thermostat_hide).setOnClickListener(view1 -> dismiss());
        // Refresh does not touch the local model; it only asks the target fragment, when it
        // implements the callback, to reload this thermostat.
        view.findViewById(R.id.btn_smart_home_thermostat_refresh).setOnClickListener(view13 -> {
            if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeThermostatCallback) {
                ((Common.SmartHomeThermostatCallback) getTargetFragment()).updateThermostat(mThermostat);
            }
        });

        final ImageView imgMode = (ImageView) view.findViewById(R.id.img_smart_home_thermostat_mode);
        final ImageView imgFan = (ImageView) view.findViewById(R.id.img_smart_home_thermostat_fan);
        final ImageView imgSettings = (ImageView) view.findViewById(R.id.img_smart_home_thermostat_settings);
        final ImageView imgSchedule = (ImageView) view.findViewById(R.id.img_smart_home_thermostat_schedule);
        final TextView lblMode = (TextView) view.findViewById(R.id.lbl_smart_home_thermostat_mode);
        final TextView lblFan = (TextView) view.findViewById(R.id.lbl_smart_home_thermostat_fan);
        final TextView lblStatus = (TextView) view.findViewById(R.id.lbl_smart_home_thermostat_status);

        // Tints the four control icons with the tertiary colour only while the fragment is
        // attached, since ContextCompat.getColor needs a context.
        if (getActivity() != null) {
            final int color = ContextCompat.getColor(getActivity(), R.color.tertiary);
            imgMode.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            imgFan.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            imgSettings.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            imgSchedule.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        // The schedule button starts hidden, but its listener is still wired, so showing the
        // button is enough to enable the flow.
        view.findViewById(R.id.btn_smart_home_thermostat_schedule).setVisibility(View.GONE);
        // Opens the schedule screen in the host activity's content container, passing the same
        // thermostat and this dialog's target fragment so the new screen reports to the same
        // callback. The transaction goes on the back stack so back returns to the previous screen,
        // and then this dialog closes.
        view.findViewById(R.id.btn_smart_home_thermostat_schedule).setOnClickListener(view14 -> {
            // getFragmentManager is null once the fragment is detached, in which case the tap is
            // ignored.
            if (getFragmentManager() == null) {
                return;
            }

            final SmartHomeThermostatScheduleFragment fragment = SmartHomeThermostatScheduleFragment.newInstance(mThermostat);
            fragment.setTargetFragment(getTargetFragment(), 0);
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.container_activity_blank_content, fragment, "fragment_smart_home_thermostat_schedule");
            transaction.addToBackStack("fragment_smart_home_thermostat_schedule");
            transaction.commit();
            // Dismisses only after the transaction is committed, so the screen that replaces this
            // dialog is already queued.
            this.dismiss();
        });

        // Same flow as the schedule button, but it opens the settings screen, with the same
        // thermostat and target fragment and its own back-stack name.
        view.findViewById(R.id.btn_smart_home_thermostat_settings).setOnClickListener(view15 -> {
            if (getFragmentManager() == null) {
                return;
            }

            final SmartHomeThermostatSettingsFragment fragment = SmartHomeThermostatSettingsFragment.newInstance(mThermostat);
            fragment.setTargetFragment(getTargetFragment(), 0);
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.container_activity_blank_content, fragment, "fragment_smart_home_thermostat_settings");
            transaction.addToBackStack("fragment_smart_home_thermostat_settings");
            transaction.commit();
            this.dismiss();
        });

        // Mode picker. The options are listed in the order Cool, Heat, Auto, Off, which gives the
        // positions 0 to 3 that the selection guard below accepts.
        view.findViewById(R.id.btn_smart_home_thermostat_mode).setOnClickListener(view16 -> {
            final ArrayList<String> arrModeOptions = new ArrayList<>();
            arrModeOptions.add(getString(R.string.iot_thermostat_status_cool));
            arrModeOptions.add(getString(R.string.iot_thermostat_status_heat));
            arrModeOptions.add(getString(R.string.iot_thermostat_status_auto));
            arrModeOptions.add(getString(R.string.iot_thermostat_status_off));

            // Preselects the label of the current mode. It stays empty when the mode is Error or
            // any other value, so none of the four labels is matched.
            String selectedMode = "";
            if (mThermostat.getHVACMode() == Common.SmartHomeThermostatHVACStatus.Cool) {
                selectedMode = getString(R.string.iot_thermostat_status_cool);
            } else if (mThermostat.getHVACMode() == Common.SmartHomeThermostatHVACStatus.Heat) {
                selectedMode = getString(R.string.iot_thermostat_status_heat);
            } else if (mThermostat.getHVACMode() == Common.SmartHomeThermostatHVACStatus.Auto) {
                selectedMode = getString(R.string.iot_thermostat_status_auto);
            } else if (mThermostat.getHVACMode() == Common.SmartHomeThermostatHVACStatus.Off) {
                selectedMode = getString(R.string.iot_thermostat_status_off);
            }

            final IconActionDropDown dropDown = new IconActionDropDown(getActivity());
            dropDown.setOptions(arrModeOptions);
            dropDown.setTitle(getString(R.string.iot_thermostat_mode));
            dropDown.selectOption(selectedMode);
            // Maps the chosen label back to a mode by case-insensitive comparison with the same
            // string resources that built the list.
            dropDown.setOnOptionSelectedListener((view17, optionName, position) -> {
                // Ignores positions outside the four options and null labels.
                if (position < 0 || position > 3 || optionName == null) {
                    return;
                }

                // Error is the result when no label matches. Error then reaches the default branch
                // of the switch below, so the model is left unchanged.
                Common.SmartHomeThermostatHVACStatus hvacStatus = Common.SmartHomeThermostatHVACStatus.Error;
                if (optionName.compareToIgnoreCase(getString(R.string.iot_thermostat_status_cool)) == 0) {
                    hvacStatus = Common.SmartHomeThermostatHVACStatus.Cool;
                } else if (optionName.compareToIgnoreCase(getString(R.string.iot_thermostat_status_heat)) == 0) {
                    hvacStatus = Common.SmartHomeThermostatHVACStatus.Heat;
                } else if (optionName.compareToIgnoreCase(getString(R.string.iot_thermostat_status_auto)) == 0) {
                    hvacStatus = Common.SmartHomeThermostatHVACStatus.Auto;
                } else if (optionName.compareToIgnoreCase(getString(R.string.iot_thermostat_status_off)) == 0) {
                    hvacStatus = Common.SmartHomeThermostatHVACStatus.Off;
                }

                // Acts only on a real mode change, so picking the mode that is already set neither
                // redraws nor uploads.
                if (mThermostat.getHVACMode() != hvacStatus) {
                    // Each mode predicts the running state locally so the dialog reflects it at
                    // once. For Cool, a room at 24.0 with a cool set point of 22.0 gives state
                    // Cool with the fan On, while a set point of 25.0 gives state Off with the fan
                    // state copied from the fan mode.
                    switch (hvacStatus) {
                        case Cool:
                            mThermostat.setHVACMode(Common.SmartHomeThermostatHVACStatus.Cool);
                            if (mThermostat.getCoolSetPointC() < mThermostat.getTemperature()) {
                                mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.On);
                                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Cool);
                            } else {
                                mThermostat.setFanState(mThermostat.getFanMode());
                                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Off);
                            }
                            // updateThermostat redraws both the temperature and status views
                            // before updateThermostatSettings schedules the upload.
                            updateThermostat();
                            updateThermostatSettings();
                            break;
                        case Heat:
                            mThermostat.setHVACMode(Common.SmartHomeThermostatHVACStatus.Heat);
                            // Heat runs only when the heat set point is above the room
                            // temperature, for example 21.0 against 19.0; otherwise the system is
                            // idle.
                            if (mThermostat.getHeatSetPointC() > mThermostat.getTemperature()) {
                                mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.On);
                                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Heat);
                            } else {
                                mThermostat.setFanState(mThermostat.getFanMode());
                                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Off);
                            }
                            updateThermostat();
                            updateThermostatSettings();
                            break;
                        case Auto:
                            mThermostat.setHVACMode(Common.SmartHomeThermostatHVACStatus.Auto);
                            // Auto checks heating before cooling. With heat 20.0 and cool 24.0, a
                            // room at 18.0 gives Heat, 26.0 gives Cool, and 22.0 gives Off with
                            // the fan state set from the fan mode.
                            if (mThermostat.getHeatSetPointC() > mThermostat.getTemperature()) {
                                mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.On);
                                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Heat);
                            } else if (mThermostat.getCoolSetPointC() < mThermostat.getTemperature()) {
                                mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.On);
                                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Cool);
                            } else {
                                mThermostat.setFanState(mThermostat.getFanMode());
                                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Off);
                            }
                            updateThermostat();
                            updateThermostatSettings();
                            break;
                        case Off:
                            // Off copies the new mode into the running state, so the state becomes
                            // Off too; the fan state falls back to the configured fan mode.
                            mThermostat.setHVACMode(Common.SmartHomeThermostatHVACStatus.Off);
                            mThermostat.setHVACState(mThermostat.getHVACMode());
                            mThermostat.setFanState(mThermostat.getFanMode());
                            updateThermostat();
                            updateThermostatSettings();
                            break;
                        default:
                            break;
                    }
                }
            });
            dropDown.showOptionsDialog();
        });

        // Fan picker. The options are listed in the order On, Auto, Circulate, which matches the
        // positions 0 to 2 that the guard below accepts.
        view.findViewById(R.id.btn_smart_home_thermostat_fan).setOnClickListener(view18 -> {
            final ArrayList<String> arrFanOptions = new ArrayList<>();
            arrFanOptions.add(getString(R.string.iot_thermostat_status_fan_on));
            arrFanOptions.add(getString(R.string.iot_thermostat_status_fan_auto));
            arrFanOptions.add(getString(R.string.iot_thermostat_status_fan_circulate));

            // Preselects the current fan mode's label and stays empty when the mode is Unknown.
            String selectedOption = "";
            if (mThermostat.getFanMode() == Common.SmartHomeThermostatFanStatus.On) {
                selectedOption = getString(R.string.iot_thermostat_status_fan_on);
            } else if (mThermostat.getFanMode() == Common.SmartHomeThermostatFanStatus.Auto) {
                selectedOption = getString(R.string.iot_thermostat_status_fan_auto);
            } else if (mThermostat.getFanMode() == Common.SmartHomeThermostatFanStatus.Circulate) {
                selectedOption = getString(R.string.iot_thermostat_status_fan_circulate);
            }

            final IconActionDropDown dropDown = new IconActionDropDown(getActivity());
            dropDown.setOptions(arrFanOptions);
            dropDown.setTitle(getString(R.string.iot_thermostat_status_fan_mode));
            dropDown.selectOption(selectedOption);
            dropDown.setOnOptionSelectedListener((view19, optionName, position) -> {
                if (position < 0 || position > 2 || optionName == null) {
                    return;
                }

                // Get the new fan status based on the selected dropdown option
                Common.SmartHomeThermostatFanStatus fanMode = Common.SmartHomeThermostatFanStatus.Unknown;
                if (optionName.compareToIgnoreCase(getString(R.string.iot_thermostat_status_fan_on)) == 0) {
                    fanMode = Common.SmartHomeThermostatFanStatus.On;
                } else if (optionName.compareToIgnoreCase(getString(R.string.iot_thermostat_status_fan_auto)) == 0) {
                    fanMode = Common.SmartHomeThermostatFanStatus.Auto;
                } else if (optionName.compareToIgnoreCase(getString(R.string.iot_thermostat_status_fan_circulate)) == 0) {
                    fanMode = Common.SmartHomeThermostatFanStatus.Circulate;
                }

                // Update the device info inside the thermostat object
                mThermostat.setFanMode(fanMode);
                // The running fan state is set to the new mode straight away, whatever the HVAC
                // mode. Unlike the mode picker, this listener does not compare with the old value,
                // so choosing the current fan mode still schedules an upload.
                mThermostat.setFanState(fanMode);
                updateThermostat();
                updateThermostatSettings();
            });
            dropDown.showOptionsDialog();
        });

        // Background colour shared by the round backgrounds of the six plus and minus buttons.
        final int bgColor = ContextCompat.getColor(getActivity(), R.color.background_dark_content);
        final View backgroundMinus = view.findViewById(R.id.background_smart_home_thermostat_minus);
        Common.updateDrawableBackgroundColor(backgroundMinus, bgColor);
        // Lowers the single comfort value by 0.5 °C. It first recomputes mComfortNumber from the
        // current model, because a refresh or another button may have changed the set points since
        // the last click.
        view.findViewById(R.id.btn_smart_home_thermostat_minus).setOnClickListener(view110 -> {
            updateComfortNumber();

            // A comfort number of 0 means the mode is Off or Error, or that no set point is
            // positive, so there is nothing to lower.
            if (mThermostat == null || mComfortNumber <= 0) {
                return;
            }

            mComfortNumber -= 0.5;

            // Floor of 10.0 °C. From 10.0 the step gives 9.5 and returns, so the model keeps 10.0;
            // the field holds 9.5 only until the next recompute.
            if (mComfortNumber < 10.0) {
                return;
            }

            // In Cool or Heat the matching set point becomes the new comfort value. In Auto both
            // set points move down 0.5 so the gap between them is kept; for example, heat 20.0 and
            // cool 24.0 become 19.5 and 23.5, and the average drops from 22.0 to 21.5. The 10.0
            // floor is checked against that average, not against each set point.
            switch (mThermostat.getHVACMode()) {
                case Cool:
                    mThermostat.setCoolSetPointC(mComfortNumber);
                    break;
                case Heat:
                    mThermostat.setHeatSetPointC(mComfortNumber);
                    break;
                case Auto:
                    mThermostat.setCoolSetPointC(mThermostat.getCoolSetPointC() - 0.5);
                    mThermostat.setHeatSetPointC(mThermostat.getHeatSetPointC() - 0.5);
                    break;
                default:
                    break;
            }

            // Derives the running state again after the change, in the order Heat, Cool, Auto
            // cooling, Auto heating. If none applies, the system is idle and the fan state is set
            // to Auto whatever the configured fan mode is.
            if (mThermostat.getHVACMode() == Common.SmartHomeThermostatHVACStatus.Heat &&
                    mThermostat.getHeatSetPointC() > mThermostat.getTemperature()) {
                mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.On);
                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Heat);
            } else if (mThermostat.getHVACMode() == Common.SmartHomeThermostatHVACStatus.Cool &&
                    mThermostat.getCoolSetPointC() < mThermostat.getTemperature()) {
                mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.On);
                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Cool);
            } else if (mThermostat.getHVACMode() == Common.SmartHomeThermostatHVACStatus.Auto &&
                    mThermostat.getCoolSetPointC() < mThermostat.getTemperature()) {
                mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.On);
                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Cool);
            } else if (mThermostat.getHVACMode() == Common.SmartHomeThermostatHVACStatus.Auto &&
                    mThermostat.getHeatSetPointC() > mThermostat.getTemperature()) {
                mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.On);
                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Heat);
            } else {
                mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.Auto);
                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Off);
            }

            // Only the temperature labels are redrawn here; the status line is redrawn when the
            // upload ends in success and onPostExecute calls updateThermostat.
            updateTemperatureView();
            updateThermostatSettings();
        });

        final View backgroundPlus = view.findViewById(R.id.background_smart_home_thermostat_plus);
        Common.updateDrawableBackgroundColor(backgroundPlus, bgColor);
        // Mirror of the minus button: it raises the comfort value by 0.5 °C, with 32.0 °C as the
        // ceiling.
        view.findViewById(R.id.btn_smart_home_thermostat_plus).setOnClickListener(view111 -> {
            updateComfortNumber();

            if (mThermostat == null || mComfortNumber <= 0) {
                return;
            }

            mComfortNumber += 0.5;

            // From 32.0 the step gives 32.5 and returns, so no set point goes above 32.0 in Cool
            // or Heat; in Auto the ceiling is checked against the average.
            if (mComfortNumber > 32.0) {
                return;
            }

            switch (mThermostat.getHVACMode()) {
                case Cool:
                    mThermostat.setCoolSetPointC(mComfortNumber);
                    break;
                case Heat:
                    mThermostat.setHeatSetPointC(mComfortNumber);
                    break;
                case Auto:
                    mThermostat.setCoolSetPointC(mThermostat.getCoolSetPointC() + 0.5);
                    mThermostat.setHeatSetPointC(mThermostat.getHeatSetPointC() + 0.5);
                    break;
                default:
                    break;
            }

            if (mThermostat.getHVACMode() == Common.SmartHomeThermostatHVACStatus.Heat &&
                    mThermostat.getHeatSetPointC() > mThermostat.getTemperature()) {
                mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.On);
                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Heat);
            } else if (mThermostat.getHVACMode() == Common.SmartHomeThermostatHVACStatus.Cool &&
                    mThermostat.getCoolSetPointC() < mThermostat.getTemperature()) {
                mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.On);
                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Cool);
            } else if (mThermostat.getHVACMode() == Common.SmartHomeThermostatHVACStatus.Auto &&
                    mThermostat.getCoolSetPointC() < mThermostat.getTemperature()) {
                mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.On);
                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Cool);
            } else if (mThermostat.getHVACMode() == Common.SmartHomeThermostatHVACStatus.Auto &&
                    mThermostat.getHeatSetPointC() > mThermostat.getTemperature()) {
                mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.On);
                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Heat);
            } else {
                mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.Auto);
                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Off);
            }

            updateTemperatureView();
            updateThermostatSettings();
        });

        final View backgroundDoubleCoolPlus = view.findViewById(R.id.background_smart_home_thermostat_double_cool_plus);
        Common.updateDrawableBackgroundColor(backgroundDoubleCoolPlus, bgColor);
        // In the two-number Auto view, raises only the cool set point by 0.5, up to 32.0. The heat
        // set point does not need to move, because raising cooling only widens the gap between the
        // two.
        view.findViewById(R.id.btn_smart_home_thermostat_double_cool_plus).setOnClickListener(view112 -> {
            switch (mThermostat.getHVACMode()) {
                case Auto:
                    final double coolSetPoint = mThermostat.getCoolSetPointC() + 0.5;
                    if (coolSetPoint <= 32.0) {
                        mThermostat.setCoolSetPointC(coolSetPoint);
                    }
                    break;
                default:
                    break;
            }

            // Re-derives the running state for Auto only. Here cooling is checked before heating,
            // the reverse of the mode picker's order; when neither applies, the fan state is set
            // to Auto and the system to Off.
            if (mThermostat.getHVACMode() == Common.SmartHomeThermostatHVACStatus.Auto) {
                if (mThermostat.getCoolSetPointC() < mThermostat.getTemperature()) {
                    mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.On);
                    mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Cool);
                } else if (mThermostat.getHeatSetPointC() > mThermostat.getTemperature()) {
                    mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.On);
                    mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Heat);
                } else {
                    mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.Auto);
                    mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Off);
                }
            }

            updateTemperatureView();
            updateThermostatSettings();
        });

        final View backgroundDoubleCoolMinus = view.findViewById(R.id.background_smart_home_thermostat_double_cool_minus);
        Common.updateDrawableBackgroundColor(backgroundDoubleCoolMinus, bgColor);
        // Lowers the cool set point by 0.5 in Auto. If the new value would come within 2.5 of the
        // heat set point, heat is pushed down 0.5 as well to keep that gap; -1 marks heat as
        // unchanged.
        view.findViewById(R.id.btn_smart_home_thermostat_double_cool_minus).setOnClickListener(view113 -> {
            switch (mThermostat.getHVACMode()) {
                case Auto:
                    double coolSetPoint = mThermostat.getCoolSetPointC() - 0.5;
                    double heatSetPoint = -1;
                    if (coolSetPoint < (mThermostat.getHeatSetPointC() + 2.5)) {
                        heatSetPoint = mThermostat.getHeatSetPointC() - 0.5;
                    }

                    // Applies the change only if cool stays at or above 10.0 and heat is either
                    // unchanged or also at or above 10.0. With heat 20.0 and cool 23.0, cool
                    // becomes 22.5 and heat stays, because 22.5 is not below 22.5; the next tap
                    // gives cool 22.0 and heat 19.5. With heat 10.0 and cool 12.5, heat would
                    // become 9.5, so nothing changes.
                    if ((heatSetPoint < 0 || heatSetPoint >= 10.0) && coolSetPoint >= 10.0) {
                        // A positive value means heat was actually recomputed, rather than still
                        // holding the -1 marker.
                        if (heatSetPoint > 0) {
                            mThermostat.setHeatSetPointC(heatSetPoint);
                        }
                        mThermostat.setCoolSetPointC(coolSetPoint);
                    }
                    break;
                default:
                    break;
            }

            if (mThermostat.getHVACMode() == Common.SmartHomeThermostatHVACStatus.Auto) {
                if (mThermostat.getCoolSetPointC() < mThermostat.getTemperature()) {
                    mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.On);
                    mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Cool);
                } else if (mThermostat.getHeatSetPointC() > mThermostat.getTemperature()) {
                    mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.On);
                    mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Heat);
                } else {
                    mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.Auto);
                    mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Off);
                }
            }

            updateTemperatureView();
            updateThermostatSettings();
        });

        final View backgroundDoubleHeatPlus = view.findViewById(R.id.background_smart_home_thermostat_double_heat_plus);
        Common.updateDrawableBackgroundColor(backgroundDoubleHeatPlus, bgColor);
        // Raises the heat set point by 0.5 in Auto. If the new value would come within 2.5 of the
        // cool set point, cool is pushed up 0.5 too; -1 marks cool as unchanged. With heat 21.0
        // and cool 24.0, heat becomes 21.5 and cool stays; the next tap gives heat 22.0 and cool
        // 24.5.
        view.findViewById(R.id.btn_smart_home_thermostat_double_heat_plus).setOnClickListener(view114 -> {
            switch (mThermostat.getHVACMode()) {
                case Auto:
                    double coolSetPoint = -1;
                    double heatSetPoint = mThermostat.getHeatSetPointC() + 0.5;
                    if (heatSetPoint > (mThermostat.getCoolSetPointC() - 2.5)) {
                        coolSetPoint = mThermostat.getCoolSetPointC() + 0.5;
                    }

                    // The -1 marker passes the first test, so an untouched cool set point never
                    // blocks the change; otherwise both values must stay at or below 32.0.
                    if ((coolSetPoint < 0 || coolSetPoint <= 32.0) && heatSetPoint <= 32.0) {
                        if (coolSetPoint > 0) {
                            mThermostat.setCoolSetPointC(coolSetPoint);
                        }
                        mThermostat.setHeatSetPointC(heatSetPoint);
                    }
                    break;
                default:
                    break;
            }

            if (mThermostat.getHVACMode() == Common.SmartHomeThermostatHVACStatus.Auto) {
                if (mThermostat.getCoolSetPointC() < mThermostat.getTemperature()) {
                    mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.On);
                    mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Cool);
                } else if (mThermostat.getHeatSetPointC() > mThermostat.getTemperature()) {
                    mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.On);
                    mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Heat);
                } else {
                    mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.Auto);
                    mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Off);
                }
            }

            updateTemperatureView();
            updateThermostatSettings();
        });

        final View backgroundDoubleHeatMinus = view.findViewById(R.id.background_smart_home_thermostat_double_heat_minus);
        Common.updateDrawableBackgroundColor(backgroundDoubleHeatMinus, bgColor);
        // Lowers only the heat set point by 0.5 in Auto, down to 10.0. No gap check is needed,
        // because moving heat down only widens the gap to cool.
        view.findViewById(R.id.btn_smart_home_thermostat_double_heat_minus).setOnClickListener(view115 -> {
            switch (mThermostat.getHVACMode()) {
                case Auto:
                    double heatSetPoint = mThermostat.getHeatSetPointC() - 0.5;
                    if (heatSetPoint >= 10.0) {
                        mThermostat.setHeatSetPointC(heatSetPoint);
                    }
                    break;
                default:
                    break;
            }

            if (mThermostat.getHVACMode() == Common.SmartHomeThermostatHVACStatus.Auto) {
                if (mThermostat.getCoolSetPointC() < mThermostat.getTemperature()) {
                    mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.On);
                    mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Cool);
                } else if (mThermostat.getHeatSetPointC() > mThermostat.getTemperature()) {
                    mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.On);
                    mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Heat);
                } else {
                    mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.Auto);
                    mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Off);
                }
            }

            updateTemperatureView();
            updateThermostatSettings();
        });

        return view;
    }

    /**
     * Makes the dialog window fill the screen, then draws the model once, on the first layout pass
     * after the view is attached.
     */
    @Override
    public void onStart() {
        super.onStart();

        final Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        if (getView() != null) {
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (getView() != null) {
                        // The listener removes itself before drawing, so it runs only once for
                        // each onStart.
                        getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        updateThermostat();
                    }
                }
            });
        }
    }

    /**
     * Removes any debounced upload still waiting, so none is posted after the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        if (mUpdateHandler != null && mUpdateRunnable != null) {
            mUpdateHandler.removeCallbacks(mUpdateRunnable);
        }
        super.onDestroy();
    }

    /**
     * Debounces uploads. Each call removes the pending runnable and posts a new one 800 ms later,
     * so taps at 0, 300 and 600 ms produce a single upload at about 1400 ms, carrying the latest
     * model state.
     */
    private void updateThermostatSettings() {
        if (mUpdateHandler != null && mUpdateRunnable != null) {
            mUpdateHandler.removeCallbacks(mUpdateRunnable);
        }

        mUpdateRunnable = () -> {
            // When the delay ends, an upload that is still running is cancelled with interruption
            // before the replacement starts. That cancelled task then reaches onCancelled, not
            // onPostExecute.
            if (mUpdateSettingsTask != null) {
                mUpdateSettingsTask.cancel(true);
            }

            mUpdateSettingsTask = new UpdateSettingsTask();
            // Runs on the thread pool executor, so this upload does not wait behind other
            // AsyncTasks in the app.
            mUpdateSettingsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        };

        // A new Handler is created on the calling thread's looper; the callers here are click
        // listeners, so that is the main thread.
        mUpdateHandler = new Handler();
        mUpdateHandler.postDelayed(mUpdateRunnable, 800);
    }

    /**
     * Reports an upload failure: it hides the progress dialog and shows the message in a Snackbar,
     * but only while the view exists. Any exception is logged instead of being thrown back into
     * the task callbacks.
     */
    private void onAsyncTaskFailed(final String message) {
        try {
            if (getView() != null) {
                Common.hideProgressDialog(getActivity());
                Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    /**
     * Package-visible entry point that swaps in a new model and redraws both views. It does not
     * schedule an upload.
     */
    void updateThermostat(final SmartHomeThermostat thermostat) {
        mThermostat = thermostat;
        updateThermostat();
    }

    /**
     * Full redraw: temperature and set-point labels first, then the status, icons and visibility
     * of the comfort sections.
     */
    private void updateThermostat() {
        updateTemperatureView();
        updateThermostatStatusView();
    }

    /**
     * Shows the comfort number and both Auto set points in the preferred unit. Celsius gets one
     * decimal place. Any other preference value, including the missing-preference default of
     * Fahrenheit, gets a whole number converted by Formatter and rounded with Math.round, which
     * rounds halves up.
     */
    private void updateTemperatureView() {
        if (getView() == null || getActivity() == null || mThermostat == null) {
            return;
        }

        // Recomputes the comfort number here, so every redraw reflects the current mode and set
        // points.
        updateComfortNumber();

        final TextView lblComfortNumber = (TextView) getView().findViewById(R.id.lbl_smart_home_thermostat_comfort_number);
        final TextView lblCoolSetPoint = (TextView) getView().findViewById(R.id.lbl_smart_home_thermostat_double_cool_number);
        final TextView lblHeatSetPoint = (TextView) getView().findViewById(R.id.lbl_smart_home_thermostat_double_heat_number);
        // When there is no usable comfort value, all three labels show "--" instead of numbers.
        if (mComfortNumber > 0) {
            final SharedPreferences sharedPref = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
            String displayUnit = sharedPref.getString(getString(R.string.pref_key_smart_home_display_unit), getString(R.string.fahrenheit));
            // A null preference becomes an empty string, which does not match the Celsius string,
            // so the Fahrenheit branch is used.
            if (displayUnit == null) {
                displayUnit = "";
            }

            if (displayUnit.equalsIgnoreCase(getString(R.string.celsius))) {

                lblComfortNumber.setText(String.format(Locale.US, "%.1f", mComfortNumber));
                lblCoolSetPoint.setText(String.format(Locale.US, "%.1f", mThermostat.getCoolSetPointC()));
                lblHeatSetPoint.setText(String.format(Locale.US, "%.1f", mThermostat.getHeatSetPointC()));
            } else {
                lblComfortNumber.setText(String.format(Locale.US, "%d", Math.round(Formatter.fromCelsiusToFahrenheit(mComfortNumber))));
                lblCoolSetPoint.setText(String.format(Locale.US, "%d", Math.round(Formatter.fromCelsiusToFahrenheit(mThermostat.getCoolSetPointC()))));
                lblHeatSetPoint.setText(String.format(Locale.US, "%d", Math.round(Formatter.fromCelsiusToFahrenheit(mThermostat.getHeatSetPointC()))));
            }
        } else {
            lblComfortNumber.setText("--");
            lblCoolSetPoint.setText("--");
            lblHeatSetPoint.setText("--");
        }
    }

    /**
     * Draws the name, the current temperature, the status line, the mode and fan controls, and the
     * visibility of the comfort sections from mThermostat, using the same unit preference as the
     * set points.
     */
    private void updateThermostatStatusView() {
        if (getView() == null || getActivity() == null) {
            return;
        }

        final TextView lblName = (TextView) getView().findViewById(R.id.lbl_smart_home_thermostat_name);
        lblName.setText(getString(R.string.iot_thermostat));

        final SharedPreferences sharedPref = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        String displayUnit = sharedPref.getString(getString(R.string.pref_key_smart_home_display_unit), getString(R.string.fahrenheit));
        if (displayUnit == null) {
            displayUnit = "";
        }

        final TextView lblTemperature = (TextView) getView().findViewById(R.id.lbl_smart_home_thermostat_temperature);
        lblTemperature.setTextColor(ContextCompat.getColor(getActivity(), R.color.c_light_x2));
        if (displayUnit.equalsIgnoreCase(getString(R.string.celsius))) {
            lblTemperature.setText(String.format(Locale.US, "%.1f\u00B0C", mThermostat.getTemperature()));
        } else {
            final DecimalFormat fFahrenheit = new DecimalFormat("#");
            // Pattern "#" prints the rounded Fahrenheit value with no decimal part, and the degree
            // sign and F are appended.
            lblTemperature.setText(String.format(Locale.US, "%s\u00B0F", fFahrenheit.format(Math.round(Formatter.fromCelsiusToFahrenheit(mThermostat.getTemperature())))));
        }

        final int selectedTintColor = ContextCompat.getColor(getActivity(), R.color.tertiary);

        final ImageView imgModeIcon = (ImageView) getView().findViewById(R.id.img_smart_home_thermostat_mode);
        final ImageView imgReverbIcon = (ImageView) getView().findViewById(R.id.img_smart_home_thermostat_fan);
        final ImageView imgSettingsIcon = (ImageView) getView().findViewById(R.id.img_smart_home_thermostat_settings);
        final ImageView imgScheduleIcon = (ImageView) getView().findViewById(R.id.img_smart_home_thermostat_schedule);

        final TextView lblModeType = (TextView) getView().findViewById(R.id.lbl_smart_home_thermostat_mode);
        final TextView lblFanType = (TextView) getView().findViewById(R.id.lbl_smart_home_thermostat_fan);

        final TextView lblStatus = (TextView) getView().findViewById(R.id.lbl_smart_home_thermostat_status);
        final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progressbar_smart_home_thermostat);

        boolean hideComfortZones = false;
        // While the model is loading, the global progress dialog and the inline bar are shown, and
        // the mode and fan labels keep their previous text. hideComfortZones stays false, so a
        // comfort section still shows according to the mode.
        if (mThermostat.isLoading()) {
            Common.showProgressDialog(getActivity());
            lblStatus.setText(getString(R.string.loading_now));
            progressBar.setVisibility(View.VISIBLE);
        } else {
            Common.hideProgressDialog(getActivity());
            // The comfort sections are hidden when the mode is Off or Error, because no set point
            // applies then.
            hideComfortZones = (mThermostat.getHVACMode() == Common.SmartHomeThermostatHVACStatus.Off || mThermostat.getHVACMode() == Common.SmartHomeThermostatHVACStatus.Error);
            progressBar.setVisibility(View.GONE);
            final StringBuilder statusText = new StringBuilder();
            // The first part of the status text comes from the running state. An Auto state is
            // resolved against the temperature: above the cool set point reads as cooling, below
            // the heat set point reads as heating, and otherwise it reads as holding.
            switch (mThermostat.getHVACState()) {
                case Cool:
                    statusText.append(getString(R.string.iot_thermostat_status_system_cool));
                    break;
                case Heat:
                    statusText.append(getString(R.string.iot_thermostat_status_system_heat));
                    break;
                case Auto:
                    if (mThermostat.getTemperature() > mThermostat.getCoolSetPointC()) {
                        statusText.append(getString(R.string.iot_thermostat_status_system_cool));
                    } else if (mThermostat.getTemperature() < mThermostat.getHeatSetPointC()) {
                        statusText.append(getString(R.string.iot_thermostat_status_system_heat));
                    } else {
                        statusText.append(getString(R.string.iot_thermostat_status_system_hold));
                    }
                    break;
                case Off:
                    statusText.append(getString(R.string.iot_thermostat_status_system_off));
                    break;
                case Error:
                    statusText.append(getString(R.string.iot_thermostat_status_error));
                    break;
                default:
                    break;
            }

            // A fan part is appended only for On or Circulate, after a comma when a system part
            // exists; fan states Auto and Unknown add nothing.
            switch (mThermostat.getFanState()) {
                case On:
                    if (statusText.length() > 0) {
                        statusText.append(", ");
                    }
                    statusText.append(getString(R.string.iot_thermostat_status_fan_status_on));
                    break;
                case Circulate:
                    if (statusText.length() > 0) {
                        statusText.append(", ");
                    }
                    statusText.append(getString(R.string.iot_thermostat_status_fan_status_circulating));
                    break;
                default:
                    break;
            }

            lblStatus.setText(statusText.toString());
            // Sets the mode icon and label. Error and Off share the generic mode icon and label,
            // so the picker button looks unset in both cases.
            switch (mThermostat.getHVACMode()) {
                case Cool:
                    imgModeIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_thermostat_cool));
                    lblModeType.setText(getString(R.string.iot_thermostat_status_cool));
                    break;
                case Heat:
                    imgModeIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_thermostat_heat));
                    lblModeType.setText(getString(R.string.iot_thermostat_status_heat));
                    break;
                case Auto:
                    imgModeIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_thermostat_auto));
                    lblModeType.setText(getString(R.string.iot_thermostat_status_auto_mode));
                    break;
                case Error:
                case Off:
                    imgModeIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_thermostat_mode));
                    lblModeType.setText(getString(R.string.iot_thermostat_status_mode));
                    break;
                default:
                    break;
            }

            // Sets the fan label from the configured fan mode, not the running fan state, and
            // shows Unknown with the fan-off text.
            switch (mThermostat.getFanMode()) {
                case On:
                    lblFanType.setText(getString(R.string.iot_thermostat_status_fan_mode_on));
                    break;
                case Auto:
                    lblFanType.setText(getString(R.string.iot_thermostat_status_fan_mode_auto));
                    break;
                case Circulate:
                    lblFanType.setText(getString(R.string.iot_thermostat_status_fan_circulate));
                    break;
                case Unknown:
                    lblFanType.setText(getString(R.string.iot_thermostat_status_fan_mode_off));
                    break;
                default:
                    break;
            }
        }

        // Auto shows the two-number section driven by the separate cool and heat buttons; Cool and
        // Heat show the single-number section driven by the plus and minus buttons.
        if (hideComfortZones) {
            getView().findViewById(R.id.section_smart_home_thermostat_comfort_zone_single).setVisibility(View.GONE);
            getView().findViewById(R.id.section_smart_home_thermostat_comfort_zone_double).setVisibility(View.GONE);
        } else {
            if (mThermostat.getHVACMode() == Common.SmartHomeThermostatHVACStatus.Auto) {
                getView().findViewById(R.id.section_smart_home_thermostat_comfort_zone_single).setVisibility(View.GONE);
                getView().findViewById(R.id.section_smart_home_thermostat_comfort_zone_double).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.section_smart_home_thermostat_comfort_zone_single).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.section_smart_home_thermostat_comfort_zone_double).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets the value to 0 first, so Off, Error, or set points that are not positive all leave it
     * at 0. In Auto, cool 24.0 and heat 20.0 give 22.0, and if only one set point is positive that
     * one is used.
     */
    private void updateComfortNumber() {
        mComfortNumber = 0;

        if (mThermostat == null) {
            return;
        }

        switch (mThermostat.getHVACMode()) {
            case Cool:
                if (mThermostat.getCoolSetPointC() > 0) {
                    mComfortNumber = mThermostat.getCoolSetPointC();
                }
                break;
            case Heat:
                if (mThermostat.getHeatSetPointC() > 0) {
                    mComfortNumber = mThermostat.getHeatSetPointC();
                }
                break;
            case Auto:
                if (mThermostat.getCoolSetPointC() > 0 && mThermostat.getHeatSetPointC() > 0) {
                    mComfortNumber = (mThermostat.getCoolSetPointC() + mThermostat.getHeatSetPointC()) / 2.0;
                } else if (mThermostat.getCoolSetPointC() > 0) {
                    mComfortNumber = mThermostat.getCoolSetPointC();
                } else if (mThermostat.getHeatSetPointC() > 0) {
                    mComfortNumber = mThermostat.getHeatSetPointC();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Background upload of mThermostat through the web service. The target's background refresh is
     * deactivated before it starts and reactivated in onPostExecute or onCancelled.
     */
    private class UpdateSettingsTask extends AsyncTask<Void, Void, Void> {

        /**
         * One web service instance per task, so the error code and message read in the callbacks
         * belong to this run only.
         */
        private final SmartHomeThermostatUpdateWs mWebService = new SmartHomeThermostatUpdateWs();

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work, so the progress dialog and the
            // refresh pause take effect before any network call.
            Common.showProgressDialog(getActivity());
            if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeThermostatCallback) {
                ((Common.SmartHomeThermostatCallback) getTargetFragment()).deactivateBackgroundRefresh();
            }
        }

        @Override
        protected Void doInBackground(final Void... voids) {
            try {
                // Passes the same model object that the dialog keeps editing, by reference.
                mWebService.updateThermostatInfo(getActivity(), mThermostat);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            try {
                Common.hideProgressDialog(getActivity());

                // If the activity is gone or finishing, or the view is gone, only background
                // refresh is restored, and no UI is touched.
                if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
                    if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeThermostatCallback) {
                        ((Common.SmartHomeThermostatCallback) getTargetFragment()).activateBackgroundRefresh();
                    }
                    return;
                }

                // A timeout error logs the user out. An empty error message counts as success and
                // redraws from the model; any other message is shown in a Snackbar.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    updateThermostat();
                } else {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }

                // Background refresh is restored after all three outcomes above.
                if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeThermostatCallback) {
                    ((Common.SmartHomeThermostatCallback) getTargetFragment()).activateBackgroundRefresh();
                }
            } catch (Exception ex) {
                // An exception anywhere in this callback is logged and turned into the general
                // error message.
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                Common.hideProgressDialog(getActivity());

                // Only the task that is still current restores background refresh. A replaced task
                // leaves that to the newer task, which already deactivated it again in its own
                // onPreExecute.
                if (mUpdateSettingsTask == this && getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeThermostatCallback) {
                    ((Common.SmartHomeThermostatCallback) getTargetFragment()).activateBackgroundRefresh();
                }

                // On a certificate error, an alert is shown whose callback starts a fresh task
                // with the current model and records it as the current task.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mUpdateSettingsTask = new UpdateSettingsTask();
                        mUpdateSettingsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    // Any other cancellation shows the general error message.
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }
}
