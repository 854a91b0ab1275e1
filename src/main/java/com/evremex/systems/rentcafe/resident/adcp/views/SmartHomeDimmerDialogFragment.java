/*
 * Shows a full-screen dialog for a dimmable smart home device where the user drags a bar to set
 * brightness in 20 percent steps or taps a power button. The device comes in serialized in the
 * arguments. The view draws the bar plus four dividers, which are placed once the first layout
 * pass gives the section a width. Releasing a drag snaps the bar to a level, writes it into
 * mDevice and detaches input, then schedules an UpdateStateTask 800 ms later through a Handler.
 * The task sends mDevice to the web service, redraws the view and reports to the target fragment
 * through SmartHomeDeviceCallback; mDevice and mUpdateStateTask are shared by the UI callbacks and
 * the task.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeDevice;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common.SmartHomeDeviceCallback;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common.SmartHomeDeviceStatus;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common.WebServiceErrorCode;
import com.evremex.systems.rentcafe.resident.adcp.webservices.SmartHomeDeviceStateSetWs;

import java.text.NumberFormat;

/**
 * Retained dialog fragment. The target fragment, if it implements SmartHomeDeviceCallback,
 * receives refresh, grid-update and background-refresh calls from here.
 */
public class SmartHomeDimmerDialogFragment extends DialogFragment {
    public static final String FRAGMENT_NAME = "fragment_smart_home_dimmer_dialog";

    /**
     * Key under which newInstance stores the device and onCreate reads it back.
     */
    private static final String BUNDLE_KEY_DIMMER = "bundle_key_smart_dimmer";

    /**
     * The device being shown and edited. The touch and power handlers change it in place before a
     * task sends it, and updateDeviceView(SmartHomeDevice) replaces it.
     */
    private SmartHomeDevice mDevice;
    /**
     * Latest update task; onCancelled compares itself against this field to tell whether it is
     * still the current request or has been superseded.
     */
    private UpdateStateTask mUpdateStateTask;
    /**
     * Thin marker views at 20, 40, 60 and 80 percent of the swipe section; their x positions stay
     * at zero until updateDividerViews runs after layout.
     */
    private View mDivider20;
    private View mDivider40;
    private View mDivider60;
    private View mDivider80;
    /**
     * Debounce pair for updateDeviceState; each call replaces both, and onDestroy removes the
     * pending runnable.
     */
    private Handler mUpdateHandler;
    private Runnable mUpdateRunnable;

    public SmartHomeDimmerDialogFragment() { }

    public SmartHomeDevice getDevice() {
        return mDevice;
    }

    /**
     * Puts the device in the arguments as a Serializable so that onCreate can restore it when the
     * fragment is recreated.
     */
    public static SmartHomeDimmerDialogFragment newInstance(final SmartHomeDevice device) {
        SmartHomeDimmerDialogFragment fragment = new SmartHomeDimmerDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_DIMMER, device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to an empty SmartHomeDevice when no device was passed, so the rest of the
        // class can use mDevice without null checks.
        if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_DIMMER) != null) {
            mDevice = (SmartHomeDevice) getArguments().getSerializable(BUNDLE_KEY_DIMMER);
        }
        if (mDevice == null) {
            mDevice = new SmartHomeDevice();
        }

        // Because the instance is retained, onCreate does not run again on rotation, so mDevice
        // and any running task survive while onCreateView rebuilds the views.
        setRetainInstance(true); //Retain instance during orientation changes
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to come before any content is added, which is why it runs here before
        // the fragment's view is attached; the transparent background lets the layout draw its own
        // backdrop.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back dismisses the dialog but outside touches do not; since the window is stretched to
        // full screen in onStart, taps on the blur section at the top of onCreateView do the
        // dismissing instead.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_smart_home_dimmer, container, false);
        view.findViewById(R.id.section_smart_home_dimmer_blur).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.img_smart_home_dimmer_hide).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.btn_smart_home_dimmer_refresh).setOnClickListener(v -> refreshDevice());

        //Set progress bar color
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressbar_fragment_smart_home_dimmer);
        // Before Lollipop the indeterminate drawable is wrapped and tinted through DrawableCompat;
        // on later versions a white SRC_IN color filter is applied directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable progressBarDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(progressBarDrawable, Color.WHITE);
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(progressBarDrawable));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }

        RelativeLayout sectionSwipe = (RelativeLayout) view.findViewById(R.id.section_fragment_smart_home_dimmer_swipe);

        //Create divider views
        RelativeLayout.LayoutParams dividerParams =
                new RelativeLayout.LayoutParams(1,
                                                (int) getResources().getDimension(R.dimen.button_height_large));

        // The swipe bar itself: green at half alpha, with its width standing for the brightness.
        // It is brought in front of the dividers below so they don't cover it.
        View viewSwipe = view.findViewById(R.id.view_fragment_smart_home_dimmer_swipe);
        viewSwipe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green));
        viewSwipe.setAlpha(0.5f);

        //20%
        mDivider20 = new View(getActivity());
        mDivider20.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.c_light_x3));
        mDivider20.setLayoutParams(dividerParams);
        mDivider20.setAlpha(0.3f);
        sectionSwipe.addView(mDivider20);

        //40%
        mDivider40 = new View(getActivity());
        mDivider40.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.c_light_x3));
        mDivider40.setLayoutParams(dividerParams);
        mDivider40.setAlpha(0.3f);
        sectionSwipe.addView(mDivider40);

        //60%
        mDivider60 = new View(getActivity());
        mDivider60.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.c_light_x3));
        mDivider60.setLayoutParams(dividerParams);
        mDivider60.setAlpha(0.3f);
        sectionSwipe.addView(mDivider60);

        //80%
        mDivider80 = new View(getActivity());
        mDivider80.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.c_light_x3));
        mDivider80.setLayoutParams(dividerParams);
        mDivider80.setAlpha(0.3f);
        sectionSwipe.addView(mDivider80);

        //Move the swipe view to front
        sectionSwipe.bringChildToFront(viewSwipe);

        view.findViewById(R.id.btn_smart_home_dimmer_settings).setOnClickListener(v -> {

            //Show settings fragment
            SmartHomeDeviceSettingsFragment fragment = SmartHomeDeviceSettingsFragment.newInstance(mDevice);
            // Passes this dialog's target along, so the settings screen reports to the same
            // parent; the fragment is added to the activity container with a back stack entry, and
            // then this dialog closes.
            fragment.setTargetFragment(getTargetFragment(), 0);

            FragmentTransaction sectionTransaction = getFragmentManager().beginTransaction();
            sectionTransaction.add(R.id.container_activity_blank_content, fragment, "fragment_smart_home_lock_settings");
            sectionTransaction.addToBackStack("fragment_smart_home_lock_settings");
            sectionTransaction.commit();
            dismiss();
        });

        // Power toggle: On goes to Off, and any other status, Unknown included, goes to On. A zero
        // brightness becomes 20 so the bar shows the first level. The request is sent at once,
        // with no 800 ms debounce.
        view.findViewById(R.id.btn_smart_home_dimmer_power).setOnClickListener(v -> {
            if (mDevice.getDeviceStatus() == SmartHomeDeviceStatus.On) {
                mDevice.setDeviceStatus(SmartHomeDeviceStatus.Off);
            } else {
                mDevice.setDeviceStatus(SmartHomeDeviceStatus.On);
                if (mDevice.getBrightnessLevel() == 0d) {
                    mDevice.setBrightnessLevel(20d);
                }
            }

            // Cancels the previous request before starting a new one, so only the latest state is
            // written to the device.
            if (mUpdateStateTask != null) {
                mUpdateStateTask.cancel(true);
            }

            mUpdateStateTask = new UpdateStateTask();
            mUpdateStateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        //Re-define the size of the dialog to utilize the whole screen
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }

        if (getView() != null) {
            // Widths are still zero before layout, so dividers and bar width are computed in a
            // one-shot global layout listener that removes itself on its first call.
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    updateDividerViews();
                    updateDeviceView();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Drops a pending debounced update so no task starts after the fragment is gone.
        if (mUpdateHandler != null && mUpdateRunnable != null) {
            mUpdateHandler.removeCallbacks(mUpdateRunnable);
        }
        super.onDestroy();
    }

    /**
     * Debounces updates: a pending runnable is removed and a new one posted 800 ms later. For
     * example, two drag releases 300 ms apart produce a single request with the second level. new
     * Handler() binds to the calling thread's looper, and touch events run on the main thread.
     */
    private void updateDeviceState() {

        if (mUpdateHandler != null && mUpdateRunnable != null) {
            mUpdateHandler.removeCallbacks(mUpdateRunnable);
        }

        mUpdateRunnable = () -> {
            if (mUpdateStateTask != null) {
                mUpdateStateTask.cancel(true);
            }

            mUpdateStateTask = new UpdateStateTask();
            mUpdateStateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        };

        mUpdateHandler = new Handler();
        mUpdateHandler.postDelayed(mUpdateRunnable, 800);
    }

    /**
     * Hides the global progress dialog and shows the message in a Snackbar, but only while the
     * view exists; any exception from this UI work is logged, not thrown.
     */
    private void onAsyncTaskFailed(final String errorMessage) {
        try {
            if (getView() != null) {
                Common.hideProgressDialog(getActivity());
                Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    /**
     * Delegates the refresh to the target fragment; nothing happens if there is no target or it
     * does not implement SmartHomeDeviceCallback.
     */
    private void refreshDevice() {
        //Refresh device in parent fragment
        if (getTargetFragment() != null && getTargetFragment() instanceof SmartHomeDeviceCallback) {
            ((SmartHomeDeviceCallback) getTargetFragment()).refreshDevice(mDevice);
        }
    }

    /**
     * Package-visible entry point for pushing a newer device state into the dialog; it replaces
     * mDevice and redraws.
     */
    void updateDeviceView(final SmartHomeDevice device) {
        mDevice = device;
        updateDeviceView();
    }

    /**
     * Places each divider at its fraction of the section width. For example, a width of 1000 px
     * puts them at x = 200, 400, 600 and 800.
     */
    private void updateDividerViews() {

        if (getView() == null) {
            return;
        }

        RelativeLayout section = (RelativeLayout) getView().findViewById(R.id.section_fragment_smart_home_dimmer_swipe);
        mDivider20.setX((int) (section.getWidth() * 0.2));
        mDivider40.setX((int) (section.getWidth() * 0.4));
        mDivider60.setX((int) (section.getWidth() * 0.6));
        mDivider80.setX((int) (section.getWidth() * 0.8));
    }

    /**
     * Rebuilds the whole dialog state from mDevice: the label, icon, progress, which listeners are
     * attached, and the bar width. It returns early if the view is gone.
     */
    private void updateDeviceView() {

        if (getView() == null) {
            return;
        }

        ((TextView) getView().findViewById(R.id.lbl_smart_home_dimmer_name)).setText(getString(R.string.iot_dimmer));

        RelativeLayout sectionSwipe = (RelativeLayout) getView().findViewById(R.id.section_fragment_smart_home_dimmer_swipe);
        View viewSwipe = getView().findViewById(R.id.view_fragment_smart_home_dimmer_swipe);
        TextView lblStatus = (TextView) getView().findViewById(R.id.lbl_smart_home_dimmer_status);
        ImageView imgStatus = (ImageView) getView().findViewById(R.id.img_smart_home_dimmer_status);
        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progressbar_fragment_smart_home_dimmer);
        // Default bar width in pixels for Off and Unknown, which leaves a 10 px sliver visible;
        // only the On case derives the width from brightness.
        double swipeWidth = 10d;

        Common.setDrawableBackgroundColor(getContext(), sectionSwipe, R.color.background_dark_clickable);

        View.OnClickListener onRefreshListener = v -> refreshDevice();
        // newX lives in the listener, so it carries the last position from the move events of a
        // gesture to its release.
        View.OnTouchListener onSwipeListener = new View.OnTouchListener() {
            float newX = 0;

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                try {
                    if (getView() == null || mDevice == null) {
                        return false;
                    }

                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            // Starting from the current bar width means a press and release with
                            // no move snaps to the level the bar already shows.
                            newX = viewSwipe.getWidth();
                            return false;
                        case MotionEvent.ACTION_MOVE:
                            newX = event.getX();

                            // Moves past the section's right edge are ignored and leave the bar at
                            // its last width; moves left of zero clamp the bar to zero width.
                            if (newX < sectionSwipe.getWidth()) {
                                android.view.ViewGroup.LayoutParams params = viewSwipe.getLayoutParams();

                                if (newX < 0) {
                                    params.width = 0;
                                } else {
                                    params.width = (int) newX;
                                }

                                viewSwipe.setLayoutParams(params);

                                //Show the level under the finger
                                if (newX < (sectionSwipe.getWidth() * 0.1)) {
                                    lblStatus.setText(getString(R.string.iot_device_status_off));
                                } else if (newX < (sectionSwipe.getWidth() * 0.3)) {
                                    lblStatus.setText(getString(R.string.iot_device_status_brightness, Integer.toString(20)));
                                } else if (newX < (sectionSwipe.getWidth() * 0.5)) {
                                    lblStatus.setText(getString(R.string.iot_device_status_brightness, Integer.toString(40)));
                                } else if (newX < (sectionSwipe.getWidth() * 0.7)) {
                                    lblStatus.setText(getString(R.string.iot_device_status_brightness, Integer.toString(60)));
                                } else if (newX < (sectionSwipe.getWidth() * 0.9)) {
                                    lblStatus.setText(getString(R.string.iot_device_status_brightness, Integer.toString(80)));
                                } else {
                                    lblStatus.setText(getString(R.string.iot_device_status_brightness, Integer.toString(100)));
                                }
                            }
                            return true;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_HOVER_EXIT:
                            //Snap to the nearest level and apply it
                            android.view.ViewGroup.LayoutParams params = viewSwipe.getLayoutParams();

                            double deviceBrightnessPercentage = 0d;
                            SmartHomeDeviceStatus deviceStatus;

                            if (newX < (sectionSwipe.getWidth() * 0.1)) {
                                lblStatus.setText(getString(R.string.iot_device_status_off));
                                deviceStatus = SmartHomeDeviceStatus.Off;
                                params.width = 0;
                            } else if (newX < (sectionSwipe.getWidth() * 0.3)) {
                                lblStatus.setText(getString(R.string.iot_device_status_brightness, Integer.toString(20)));
                                deviceStatus = SmartHomeDeviceStatus.On;
                                deviceBrightnessPercentage = 20d;
                                params.width = (int) (sectionSwipe.getWidth() * 0.2);
                            } else if (newX < (sectionSwipe.getWidth() * 0.5)) {
                                lblStatus.setText(getString(R.string.iot_device_status_brightness, Integer.toString(40)));
                                deviceStatus = SmartHomeDeviceStatus.On;
                                deviceBrightnessPercentage = 40d;
                                params.width = (int) (sectionSwipe.getWidth() * 0.4);
                            } else if (newX < (sectionSwipe.getWidth() * 0.7)) {
                                lblStatus.setText(getString(R.string.iot_device_status_brightness, Integer.toString(60)));
                                deviceStatus = SmartHomeDeviceStatus.On;
                                deviceBrightnessPercentage = 60d;
                                params.width = (int) (sectionSwipe.getWidth() * 0.6);
                            } else if (newX < (sectionSwipe.getWidth() * 0.9)) {
                                lblStatus.setText(getString(R.string.iot_device_status_brightness, Integer.toString(80)));
                                deviceStatus = SmartHomeDeviceStatus.On;
                                deviceBrightnessPercentage = 80d;
                                params.width = (int) (sectionSwipe.getWidth() * 0.8);
                            } else {
                                lblStatus.setText(getString(R.string.iot_device_status_brightness, Integer.toString(100)));
                                deviceStatus = SmartHomeDeviceStatus.On;
                                deviceBrightnessPercentage = 100d;
                                params.width = sectionSwipe.getWidth();
                            }

                            viewSwipe.setLayoutParams(params);

                            // A request is sent only when the level or status changed. All touch
                            // and click listeners are removed so the user can't drag again until
                            // the task's updateDeviceView reattaches them.
                            if (deviceBrightnessPercentage != mDevice.getBrightnessLevel() ||
                                deviceStatus != mDevice.getDeviceStatus()) {
                                mDevice.setDeviceStatus(deviceStatus);
                                mDevice.setBrightnessLevel(deviceBrightnessPercentage);

                                sectionSwipe.setOnClickListener(null);
                                sectionSwipe.setOnTouchListener(null);
                                viewSwipe.setOnClickListener(null);
                                viewSwipe.setOnTouchListener(null);

                                updateDeviceState();
                            }
                            // Returns false after release, unlike move events, which return true.
                            return false;
                        default:
                            return false;
                    }

                } catch (Exception e) {
                    Common.logException(e);
                    return false;
                }
            }
        };

        // While loading, the bar is left at its current width, swiping on the section is disabled
        // and both the inline progress bar and the global progress dialog are shown.
        if (mDevice.isLoading()) {
            lblStatus.setText(getString(R.string.loading_now));
            imgStatus.setImageResource(0);
            progressBar.setVisibility(View.VISIBLE);
            sectionSwipe.setOnClickListener(null);
            sectionSwipe.setOnTouchListener(null);
            Common.showProgressDialog(getActivity());
        } else {
            progressBar.setVisibility(View.GONE);
            Common.hideProgressDialog(getActivity());
            NumberFormat numberFormat;

            // Unknown turns the bar into a refresh button with swiping disabled; Off and On enable
            // swiping and clear the click listeners.
            switch (mDevice.getDeviceStatus()) {
                case Unknown:
                    lblStatus.setText(getString(R.string.iot_lock_status_unknown));
                    Common.updateDrawableBackgroundColor(imgStatus, ContextCompat.getColor(getActivity(), R.color.red));
                    imgStatus.setImageResource(R.drawable.ic_unknown);
                    sectionSwipe.setOnClickListener(onRefreshListener);
                    sectionSwipe.setOnTouchListener(null);
                    viewSwipe.setOnClickListener(onRefreshListener);
                    viewSwipe.setOnTouchListener(null);
                    break;
                case Off:
                    lblStatus.setText(getString(R.string.iot_device_status_off));
                    Common.updateDrawableBackgroundColor(imgStatus, ContextCompat.getColor(getActivity(), R.color.green));
                    imgStatus.setImageResource(R.drawable.ic_lights_off);
                    sectionSwipe.setOnClickListener(null);
                    sectionSwipe.setOnTouchListener(onSwipeListener);
                    viewSwipe.setOnClickListener(null);
                    viewSwipe.setOnTouchListener(onSwipeListener);
                    break;
                case On:
                    //Initialize number format
                    numberFormat = NumberFormat.getNumberInstance();
                    numberFormat.setMinimumFractionDigits(0);
                    numberFormat.setMaximumFractionDigits(0);

                    lblStatus.setText(getString(R.string.iot_device_status_brightness, numberFormat.format(mDevice.getBrightnessLevel())));
                    Common.updateDrawableBackgroundColor(imgStatus, ContextCompat.getColor(getActivity(), R.color.green));
                    imgStatus.setImageResource(R.drawable.ic_lights_on);
                    // The bar width is proportional to brightness. For example, a 1000 px section
                    // at 60 percent gives 600 px.
                    swipeWidth = sectionSwipe.getWidth() * (mDevice.getBrightnessLevel() / 100d);
                    sectionSwipe.setOnClickListener(null);
                    sectionSwipe.setOnTouchListener(onSwipeListener);
                    viewSwipe.setOnClickListener(null);
                    viewSwipe.setOnTouchListener(onSwipeListener);
                    break;
            }

            // Applied for every non-loading status: Unknown and Off use the 10 px default, and On
            // uses the computed width.
            android.view.ViewGroup.LayoutParams params = viewSwipe.getLayoutParams();
            params.width = (int) swipeWidth;
            viewSwipe.setLayoutParams(params);
        }
    }

    /**
     * Sends the current mDevice to the web service off the main thread. Any failure is stored on
     * the web service object and the task cancels itself, so onCancelled runs instead of
     * onPostExecute.
     */
    private class UpdateStateTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the error code and message of the call, which onPostExecute and onCancelled read
         * to choose their outcome.
         */
        private final SmartHomeDeviceStateSetWs mWebService;

        public UpdateStateTask() {
            super();
            mWebService = new SmartHomeDeviceStateSetWs();
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress dialog and pauses the target's background refresh during the
            // request; onPostExecute and onCancelled resume it.
            Common.showProgressDialog(getActivity());

            if (getTargetFragment() != null && getTargetFragment() instanceof SmartHomeDeviceCallback) {
                ((SmartHomeDeviceCallback) getTargetFragment()).deactivateBackgroundRefresh();
            }
        }

        @Override
        protected Void doInBackground(final Void... args) {

            // A resident exception keeps its message, a certificate exception sets
            // CERTIFICATE_ERROR, and anything else is only logged; each of these cancels the task.
            try {
                mWebService.updateDeviceInfo(getActivity(), mDevice);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            try {
                // If the activity is finishing or the view is gone, it only hides the progress
                // dialog and resumes the parent's refresh, without touching the views.
                if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
                    if (getActivity() != null) {
                        Common.hideProgressDialog(getActivity());
                    }
                    if (getTargetFragment() != null && getTargetFragment() instanceof SmartHomeDeviceCallback) {
                        ((SmartHomeDeviceCallback) getTargetFragment()).activateBackgroundRefresh();
                    }
                    return;
                }

                Common.hideProgressDialog(getActivity());

                // A timeout logs the user out. An empty error message counts as success and
                // redraws from mDevice. Otherwise it shows the message and asks the parent to
                // reload the device's real state.
                if (mWebService.getErrorCode() == WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    updateDeviceView();
                } else {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                    refreshDevice();
                }

                //Update parent fragment
                if (getTargetFragment() != null && getTargetFragment() instanceof SmartHomeDeviceCallback) {
                    ((SmartHomeDeviceCallback) getTargetFragment()).updateGridView(mDevice);
                    ((SmartHomeDeviceCallback) getTargetFragment()).activateBackgroundRefresh();
                }

            } catch (Exception e) {
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        /**
         * Runs for failures raised in doInBackground and for tasks cancelled by a newer request.
         * Only the task still held in mUpdateStateTask redraws and resumes the parent refresh; a
         * superseded task leaves that to its replacement.
         */
        @Override
        protected void onCancelled() {
            try {
                Common.hideProgressDialog(getActivity());

                if (mUpdateStateTask == this) {
                    updateDeviceView();
                    if (getTargetFragment() != null && getTargetFragment() instanceof SmartHomeDeviceCallback) {
                        ((SmartHomeDeviceCallback) getTargetFragment()).activateBackgroundRefresh();
                    }
                }

                // A certificate error shows an alert whose retry action starts a fresh task with
                // the current mDevice; any other cancellation shows the generic error message.
                if (mWebService.getErrorCode() == WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        //Retry the update
                        mUpdateStateTask = new UpdateStateTask();
                        mUpdateStateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }
}
