/*
 * Shows a full-screen dialog with the name, battery level and current state of one sensor device.
 * newInstance puts the device into the arguments bundle, and onCreate reads it back or falls back
 * to an empty device. onCreateView wires the dismiss, refresh and settings buttons, and onStart
 * sizes the window and delays the first render until layout has finished. updateDeviceView fills
 * the name, the battery percentage and five battery bars, then shows either a loading state or a
 * status icon. Refresh and settings actions go through the target fragment, and
 * updateDeviceView(device) swaps in a new device and renders it again.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeDevice;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * The host must call setTargetFragment with a fragment that implements
 * Common.SmartHomeDeviceCallback, or the refresh button does nothing.
 */
public class SmartHomeSensorDialogFragment extends DialogFragment {

    public static final String FRAGMENT_NAME = "fragment_smart_home_sensor_dialog";

    /**
     * Key that newInstance writes the device under and onCreate reads it from; the two must match.
     */
    private static final String BUNDLE_KEY_DEVICE = "bundle_key_generic_device";

    private static final int STATUS_IMAGE_MARGIN = 55;

    /**
     * Device currently shown. It is never null once onCreate has run, because of the empty-device
     * fallback there.
     */
    private SmartHomeDevice mDevice;

    public SmartHomeDevice getDevice() { return mDevice; }

    public SmartHomeSensorDialogFragment() {
        //Empty constructor required by Fragment
    }

    /**
     * Passing the device through the arguments bundle lets the framework restore it when it
     * recreates the fragment. putSerializable only compiles because SmartHomeDevice is
     * Serializable. A null device is stored as null, and onCreate then replaces it with an empty
     * one.
     */
    public static SmartHomeSensorDialogFragment newInstance(final SmartHomeDevice device) {
        SmartHomeSensorDialogFragment fragment = new SmartHomeSensorDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_DEVICE, device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Render device if it's stored in the bundle
        if(getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_DEVICE) != null) {
            mDevice = (SmartHomeDevice) getArguments().getSerializable(BUNDLE_KEY_DEVICE);
        }

        //Fall back to an empty device if none was passed
        if(mDevice == null) {
            mDevice = new SmartHomeDevice();
        }
        // Retaining the instance keeps mDevice across configuration changes, including a device
        // set later through updateDeviceView(device).
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // requestFeature has to run before the dialog's content is set, so it is done here on the
        // freshly created dialog rather than once the view exists.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A color value of 0 is fully transparent, so only the inflated layout's own background
        // shows around the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCancelable(true);
        // Back still cancels the dialog. Taps anywhere are caught by the full-screen blur section
        // below, which dismisses through its own listener.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_smart_home_sensor, container, false);
        // The window is stretched to MATCH_PARENT in onStart, so this blur section covers the
        // screen and acts as the tap-outside area.
        view.findViewById(R.id.section_smart_home_sensor_blur).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.img_smart_home_sensor_hide).setOnClickListener(v -> dismiss());


        // Sends the device currently held in mDevice, not the one passed to newInstance, so a
        // refresh after updateDeviceView(device) uses the newer object.
        view.findViewById(R.id.btn_smart_home_sensor_refresh).setOnClickListener(v -> {
            if(getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeDeviceCallback) {
                ((Common.SmartHomeDeviceCallback) getTargetFragment()).refreshDevice(mDevice);
            }
        });

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressbar_fragment_smart_home_sensor);
        // Below API 21 the indeterminate drawable is wrapped, tinted white and unwrapped with
        // DrawableCompat. From API 21 on, an SRC_IN color filter paints it white directly.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(drawable, Color.WHITE);
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(drawable));
        } else {
            //Shortcut way of doing DrawableCompat for Android 5.0 and higher
            progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }

        //Hide settings button
        view.findViewById(R.id.btn_smart_home_sensor_settings).setVisibility(View.GONE);

        //Show Device Settings
        view.findViewById(R.id.btn_smart_home_sensor_settings).setOnClickListener(v -> {
            //Open the device settings screen
            SmartHomeDeviceSettingsFragment fragment = SmartHomeDeviceSettingsFragment.newInstance(mDevice);
            // The settings screen gets the same target fragment, so its callbacks reach the same
            // receiver as this dialog's refresh.
            fragment.setTargetFragment(getTargetFragment(), 0);

            // The settings fragment is added to the activity's container_activity_blank_content
            // view and put on the back stack, so Back returns from it. This listener only fires if
            // the button is made visible again, since it is set to GONE just above.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.container_activity_blank_content, fragment, "fragment_smart_home_lock_settings");
            transaction.addToBackStack("fragment_smart_home_lock_settings");
            transaction.commit();

            //Hide this view
            dismiss();
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if(dialog != null) {
            // The window is resized in onStart, after super.onStart has shown the dialog, so that
            // it fills the whole screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        if(getView() != null) {
            // Rendering waits for the first global layout so that widths read in updateDeviceView
            // are measured sizes rather than 0. The listener removes itself first, so it runs only
            // once per onStart.
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateDeviceView();
                }
            });
        }
    }

    /**
     * Stores the new device even when no view exists. The render step then returns early, and the
     * stored device is drawn on the next onStart.
     */
    void updateDeviceView(final SmartHomeDevice device) {
        mDevice = device;
        updateDeviceView();
    }

    private void updateDeviceView() {
        //Exit if the user isn't currently viewing the content
        if(getView() == null) {
            return;
        }

        // set device name
        String deviceName = "";
        // Only the three sensor types get a label; any other device type leaves the name empty.
        switch (mDevice.getDeviceType()) {
            case ContactSensor:
                deviceName = getString(R.string.iot_contact_sensor);
                break;

            case MotionSensor:
                deviceName = getString(R.string.iot_motion_sensor);
                break;

            case WaterSensor:
                deviceName = getString(R.string.iot_water_sensor);
                break;
        }

        ((TextView) getView().findViewById(R.id.lbl_smart_home_sensor_name)).setText(deviceName);

        //Get Battery Information using the DecimalFormat class to Format Percentage to 0 decimals
        TextView taxBatteryStatus = (TextView) getView().findViewById(R.id.lbl_smart_home_sensor_battery_status);
        // DecimalFormat("#") rounds to a whole number using half-even rounding, then the percent
        // sign is appended; for example 57.6 becomes "58" and shows as "58%".
        taxBatteryStatus.setText(String.format(Locale.US, "%s%%", new DecimalFormat("#").format(mDevice.getBatteryStatus())));
        taxBatteryStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));

        View batteryIcon0 = getView().findViewById(R.id.img_smart_home_sensor_battery_0);
        View batteryIcon1 = getView().findViewById(R.id.img_smart_home_sensor_battery_1);
        View batteryIcon2 = getView().findViewById(R.id.img_smart_home_sensor_battery_2);
        View batteryIcon3 = getView().findViewById(R.id.img_smart_home_sensor_battery_3);
        View batteryIcon4 = getView().findViewById(R.id.img_smart_home_sensor_battery_4);

        //Color the battery bars by charge level
        if(mDevice.getBatteryStatus() == 0) {
            Common.updateDrawableBackgroundColor(batteryIcon0, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(batteryIcon1, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(batteryIcon2, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(batteryIcon3, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(batteryIcon4, ContextCompat.getColor(getActivity(), R.color.gray_dark));
        } else if(mDevice.getBatteryStatus() < 20.0) {
            Common.updateDrawableBackgroundColor(batteryIcon0, Common.getIntFromRGB(255, 0, 0));
            Common.updateDrawableBackgroundColor(batteryIcon1, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(batteryIcon2, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(batteryIcon3, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(batteryIcon4, ContextCompat.getColor(getActivity(), R.color.gray_dark));
        } else if(mDevice.getBatteryStatus() < 40.0) {
            Common.updateDrawableBackgroundColor(batteryIcon0, Common.getIntFromRGB(255, 140, 0));
            Common.updateDrawableBackgroundColor(batteryIcon1, Common.getIntFromRGB(255, 140, 0));
            Common.updateDrawableBackgroundColor(batteryIcon2, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(batteryIcon3, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(batteryIcon4, ContextCompat.getColor(getActivity(), R.color.gray_dark));
        } else if(mDevice.getBatteryStatus() < 60.0) {
            Common.updateDrawableBackgroundColor(batteryIcon0, Common.getIntFromRGB(255, 255, 0));
            Common.updateDrawableBackgroundColor(batteryIcon1, Common.getIntFromRGB(255, 255, 0));
            Common.updateDrawableBackgroundColor(batteryIcon2, Common.getIntFromRGB(255, 255, 0));
            Common.updateDrawableBackgroundColor(batteryIcon3, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(batteryIcon4, ContextCompat.getColor(getActivity(), R.color.gray_dark));
        } else if(mDevice.getBatteryStatus() < 80.0) {
            Common.updateDrawableBackgroundColor(batteryIcon0, Common.getIntFromRGB(0, 255, 0));
            Common.updateDrawableBackgroundColor(batteryIcon1, Common.getIntFromRGB(0, 255, 0));
            Common.updateDrawableBackgroundColor(batteryIcon2, Common.getIntFromRGB(0, 255, 0));
            Common.updateDrawableBackgroundColor(batteryIcon3, Common.getIntFromRGB(0, 255, 0));
            Common.updateDrawableBackgroundColor(batteryIcon4, ContextCompat.getColor(getActivity(), R.color.gray_dark));
        } else {
            Common.updateDrawableBackgroundColor(batteryIcon0, Common.getIntFromRGB(0, 255, 0));
            Common.updateDrawableBackgroundColor(batteryIcon1, Common.getIntFromRGB(0, 255, 0));
            Common.updateDrawableBackgroundColor(batteryIcon2, Common.getIntFromRGB(0, 255, 0));
            Common.updateDrawableBackgroundColor(batteryIcon3, Common.getIntFromRGB(0, 255, 0));
            Common.updateDrawableBackgroundColor(batteryIcon4, Common.getIntFromRGB(0, 255, 0));
        }

        TextView lblStatusText = (TextView) getView().findViewById(R.id.lbl_smart_home_sensor_status);
        ImageView imageView = (ImageView) getView().findViewById(R.id.img_smart_home_sensor_status);
        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progressbar_fragment_smart_home_sensor);

        //Refreshes the device through the target fragment (currently not attached to any view)
        final View.OnClickListener clickListener = v -> {
            if(getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeDeviceCallback) {
                ((Common.SmartHomeDeviceCallback) getTargetFragment()).refreshDevice(mDevice);
            }
        };

        //Show progress bar while the device is loading
        if(mDevice.isLoading()) {
            lblStatusText.setText(getString(R.string.loading_now));
            // A resource id of 0 clears the status image while the inline spinner and the shared
            // progress dialog are shown.
            imageView.setImageResource(0);
            progressBar.setVisibility(View.VISIBLE);
            Common.showProgressDialog(getActivity());
        } else {
            //Hide progress bar as update is complete
            progressBar.setVisibility(View.GONE);
            // The progress dialog is hidden before the activity check below, so that
            // Common.hideProgressDialog receives whatever getActivity returns, including null.
            Common.hideProgressDialog(getActivity());
            //Exit if the activity no longer exists
            if(getActivity() == null) {
                return;
            }

            //Offset between the status image width and the progress bar width
            final int offset = ((imageView.getWidth() - progressBar.getWidth()) / 2);

            // Unknown, Open, Motion and Leak get a red background; Closed, NoMotion and NoLeak get
            // green with a checkmark. Any other status keeps the previous label and icon.
            switch(mDevice.getDeviceStatus()) {
                case Unknown:
                    lblStatusText.setText(getString(R.string.iot_device_status_error));
                    Common.updateDrawableBackgroundColor(imageView, ContextCompat.getColor(getActivity(), R.color.red));
                    imageView.setImageResource(R.drawable.ic_unknown);
                    break;

                case Open:
                    lblStatusText.setText(getString(R.string.iot_device_status_open));
                    Common.updateDrawableBackgroundColor(imageView, ContextCompat.getColor(getActivity(), R.color.red));
                    imageView.setImageResource(R.drawable.ic_closed);
                    break;

                case Closed:
                    lblStatusText.setText(getString(R.string.iot_device_status_closed));
                    Common.updateDrawableBackgroundColor(imageView, ContextCompat.getColor(getActivity(), R.color.green));
                    imageView.setImageResource(R.drawable.ic_checkmark);
                    break;

                case Motion:
                    lblStatusText.setText(getString(R.string.iot_device_status_motion));
                    Common.updateDrawableBackgroundColor(imageView, ContextCompat.getColor(getActivity(), R.color.red));
                    imageView.setImageResource(R.drawable.ic_warning);
                    break;

                case NoMotion:
                    lblStatusText.setText(getString(R.string.iot_device_status_motion_no));
                    Common.updateDrawableBackgroundColor(imageView, ContextCompat.getColor(getActivity(), R.color.green));
                    imageView.setImageResource(R.drawable.ic_checkmark);
                    break;

                case Leak:
                    lblStatusText.setText(getString(R.string.iot_device_status_leak));
                    Common.updateDrawableBackgroundColor(imageView, ContextCompat.getColor(getActivity(), R.color.red));
                    imageView.setImageResource(R.drawable.ic_closed);
                    break;

                case NoLeak:
                    lblStatusText.setText(getString(R.string.iot_device_status_leak_no));
                    Common.updateDrawableBackgroundColor(imageView, ContextCompat.getColor(getActivity(), R.color.green));
                    imageView.setImageResource(R.drawable.ic_checkmark);
                    break;
            }
        }
    }

}
