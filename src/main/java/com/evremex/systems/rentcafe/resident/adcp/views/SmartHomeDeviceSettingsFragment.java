/*
 * Shows a settings screen for one smart home device that offers only an activity log entry, while
 * the notification log and reset code buttons stay hidden. Tapping the entry adds a
 * SmartHomeDeviceLogFragment for the same device over this one on the back stack. When back is
 * pressed, and this fragment is the one showing in the container, its target fragment is asked to
 * show the device drawer if it implements Common.SmartHomeDeviceCallback. The back stack is then
 * popped in either case.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeDevice;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

public class SmartHomeDeviceSettingsFragment extends DialogFragment implements Common.OnBackClickListener {
    public static final String FRAGMENT_NAME = "fragment_smart_home_lock_settings";
    private static final String BUNDLE_KEY_DEVICE = "bundle_key_device";

    /**
     * Never null after onCreate, because a missing argument becomes an empty device; it is handed
     * to the log fragment and to the target's drawer callback.
     */
    private SmartHomeDevice mDevice;

    public static SmartHomeDeviceSettingsFragment newInstance(final SmartHomeDevice device) {
        SmartHomeDeviceSettingsFragment instance = new SmartHomeDeviceSettingsFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_KEY_DEVICE, device);
        instance.setArguments(bundle);

        return instance;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_DEVICE) != null) {
            mDevice = (SmartHomeDevice) getArguments().getSerializable(BUNDLE_KEY_DEVICE);
        }
        if (mDevice == null) {
            mDevice = new SmartHomeDevice();
        }

        // A retained instance keeps mDevice and the target link across configuration changes,
        // without reading the arguments again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_smart_home_lock_settings, container, false);

        rootView.findViewById(R.id.btn_fragment_smart_home_settings_notification_log)
                .setVisibility(View.GONE);

        rootView.findViewById(R.id.btn_fragment_smart_home_settings_reset_code)
                .setVisibility(View.GONE);

        View button = rootView.findViewById(R.id.btn_fragment_smart_home_settings_activity_log);
        // The button is itself a list_item_simple row, so its title label is looked up inside it.
        TextView label = button.findViewById(R.id.lbl_list_item_simple_title);
        label.setText(getString(R.string.iot_device_activity_log));

        button.setOnClickListener(view -> {
            SmartHomeDeviceLogFragment fragment = SmartHomeDeviceLogFragment.newInstance(mDevice);
            fragment.setTargetFragment(SmartHomeDeviceSettingsFragment.this, 0);

            // add rather than replace keeps this fragment underneath the log. The back stack entry
            // lets popBackStack return here.
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container_activity_blank_content, fragment, "fragment_smart_home_lock_dialog");
            fragmentTransaction.addToBackStack("fragment_smart_home_lock_dialog");
            fragmentTransaction.commit();
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Start the user inactivity timer
        Common.checkUserInactivity(getActivity());

        Common.setCustomTitle(getActivity(), getString(R.string.iot_device_settings));

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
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
        // Only execute the back change logic if the user is currently on the Settings page
        Fragment fragment = getFragmentManager().findFragmentById(R.id.container_activity_blank_content);
        boolean isOnSettings = fragment instanceof SmartHomeDeviceSettingsFragment;

        if (getTargetFragment() != null &&
                getTargetFragment() instanceof Common.SmartHomeDeviceCallback &&
                isOnSettings) {
            ((Common.SmartHomeDeviceCallback) getTargetFragment()).showDeviceDrawerView(mDevice);
        }
        // Always pops, so back from the log returns to settings and back from settings leaves it.
        // Returning true marks the back press as handled.
        getFragmentManager().popBackStack();

        return true;
    }
}
