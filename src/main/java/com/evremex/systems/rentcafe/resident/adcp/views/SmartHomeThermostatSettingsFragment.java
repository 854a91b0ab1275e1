/*
 * Shows the thermostat settings screen, where the user picks the temperature display unit, which
 * is saved in shared preferences. Tapping the row opens an IconActionDropDown dialog preset to the
 * saved unit. Picking an option writes the new unit and updates the row's detail text. The
 * schedule detail screen reads the same preference key when it draws set points. On back, the
 * target fragment is asked to show the thermostat drawer and is told the unit may have changed,
 * then this fragment is popped.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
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

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeThermostat;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.util.ArrayList;
import java.util.Arrays;

public class SmartHomeThermostatSettingsFragment extends DialogFragment implements Common.OnBackClickListener {
    public static final String FRAGMENT_NAME = "fragment_smart_home_thermostat_settings";
    private static final String BUNDLE_KEY_THERMOSTAT = "bundle_key_thermostat";

    /**
     * The thermostat passed to newInstance, or a new empty one; it is only handed back to the
     * target fragment on back.
     */
    private SmartHomeThermostat mThermostat;

    public static SmartHomeThermostatSettingsFragment newInstance(final SmartHomeThermostat thermostat) {
        SmartHomeThermostatSettingsFragment fragment = new SmartHomeThermostatSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_KEY_THERMOSTAT, thermostat);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_THERMOSTAT) != null) {
            mThermostat = (SmartHomeThermostat)getArguments().getSerializable(BUNDLE_KEY_THERMOSTAT);
        }

        if (mThermostat == null) {
            mThermostat = new SmartHomeThermostat();
        }

        // Keeps this instance across configuration changes, so mThermostat is not rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_smart_home_thermostat_settings, container, false);

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        // One editor serves every selection made while this view lives.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        View displayUnitSetting = view.findViewById(R.id.btn_fragment_smart_home_thermostat_settings_display_unit);
        TextView displayUnitTitle = displayUnitSetting.findViewById(R.id.lbl_list_item_simple_title);
        displayUnitTitle.setText(getString(R.string.iot_thermostat_display_unit));
        TextView displayUnitDetail = displayUnitSetting.findViewById(R.id.lbl_list_item_simple_detail);
        // The row shows the saved unit, or the fahrenheit string when none is saved.
        displayUnitDetail.setText(sharedPreferences.getString(getString(R.string.pref_key_smart_home_display_unit), getString(R.string.fahrenheit)));

        // The drop-down is never added to the layout; it stays hidden and is used only for its
        // options dialog.
        IconActionDropDown dropDown = new IconActionDropDown(getActivity());
        dropDown.setVisibility(View.GONE);
        dropDown.setTitle(getString(R.string.iot_thermostat_display_unit));
        // Option order matters: the listener maps position 0 to Celsius and every other position
        // to Fahrenheit.
        dropDown.setOptions(new ArrayList<>(Arrays.asList(getString(R.string.celsius), getString(R.string.fahrenheit))));
        dropDown.setOnOptionSelectedListener((selectedView, item, position) -> {
            String newUnit;

            if (position == 0) {
                newUnit = getString(R.string.celsius);
            } else {
                newUnit = getString(R.string.fahrenheit);
            }

            editor.putString(getString(R.string.pref_key_smart_home_display_unit), newUnit);
            // apply() writes to disk in the background, but later reads through this
            // SharedPreferences already see the new value.
            editor.apply();

            displayUnitDetail.setText(newUnit);
        });

        displayUnitSetting.setOnClickListener(clickedView -> {
            Common.hideSoftKeyboard(getActivity());
            // Reads the preference again on each tap, so the dialog marks the current choice
            // rather than the one from when the view was built.
            String displayUnit = sharedPreferences.getString(getString(R.string.pref_key_smart_home_display_unit), getString(R.string.fahrenheit));
            dropDown.selectOption(displayUnit);
            dropDown.showOptionsDialog();
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.checkUserInactivity(getActivity());

        Common.setCustomTitle(getActivity(), getString(R.string.iot_thermostat_settings));

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // Passing null restores the theme's default up indicator in place of any custom icon
            // set earlier.
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle("");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public boolean onBackClicked() {
        // The target is only notified when this fragment is the one in the content container;
        // otherwise the back press just pops.
        boolean settingsOnTop = getFragmentManager().findFragmentById(R.id.container_activity_blank_content) instanceof SmartHomeThermostatSettingsFragment;
        if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeThermostatCallback && settingsOnTop) {
            ((Common.SmartHomeThermostatCallback)getTargetFragment()).showThermostatDrawerView(mThermostat);
            ((Common.SmartHomeThermostatCallback)getTargetFragment()).onUnitUpdated();
        }

        // Runs whether or not the target was notified, and the return value of true is fixed.
        getFragmentManager().popBackStack();
        return true;
    }
}
