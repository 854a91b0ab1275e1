/*
 * Shows a full-screen dialog for turning one smart-home device on or off by dragging a green bar
 * along a track, then sends the new state to a web service. The device arrives through the
 * fragment arguments and is kept in one shared object that the swipe handler, the request task and
 * the redraw code all read and change. When the target fragment implements the smart-home
 * callback, it is told to stop background refresh while a request runs, and to redraw its grid and
 * resume refresh afterwards. It is also asked to reload the device after a failure or when refresh
 * is tapped. A status change schedules the request 800 ms later through a Handler, and the task's
 * main-thread callbacks redraw the view from the shared device.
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
import android.widget.TextView;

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
import com.evremex.systems.rentcafe.resident.adcp.webservices.SmartHomeDeviceStateSetWs;

public class SmartHomeSwitchDialogFragment extends DialogFragment {

    public static final String FRAGMENT_NAME = "fragment_smart_home_switch_dialog";
    /**
     * Argument key under which newInstance stores the device and onCreate reads it back.
     */
    private static final String BUNDLE_KEY_SWITCH = "bundle_key_smart_switch";

    /**
     * The device shown and edited. The swipe handler changes its status in place, UpdateStateTask
     * sends it, and updateDeviceView(device) replaces it. It is not null after onCreate.
     */
    private SmartHomeDevice mDevice;
    /**
     * The pending delayed start of a request, kept so that a newer status change or onDestroy can
     * remove it before it runs.
     */
    private Runnable mUpdateRunnable;
    private Handler mUpdateHandler;
    /**
     * The latest state request, cancelled when the next delayed start fires, so an older request
     * ends in onCancelled rather than onPostExecute.
     */
    private UpdateStateTask mUpdateStateTask;
    /**
     * The view that received the last down event; while it is set, touches on any other view are
     * ignored, and an up, cancel or similar end event clears it.
     */
    private View mActiveView;

    /**
     * Returns the shared device object itself, so callers see status changes made by the swipe
     * handler.
     */
    public SmartHomeDevice getDevice() {
        return mDevice;
    }

    /**
     * The device goes into the arguments rather than a field, so it is still available when the
     * system recreates the fragment.
     */
    public static SmartHomeSwitchDialogFragment newInstance(final SmartHomeDevice device) {
        final SmartHomeSwitchDialogFragment fragment = new SmartHomeSwitchDialogFragment();
        final Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_SWITCH, device);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_SWITCH) != null) {
            mDevice = (SmartHomeDevice) getArguments().getSerializable(BUNDLE_KEY_SWITCH);
        }

        // Falls back to an empty device when the argument is missing, so later code can use
        // mDevice without null checks.
        if (mDevice == null) {
            mDevice = new SmartHomeDevice();
        }

        // Retaining the instance keeps the handler, pending runnable and running task across
        // configuration changes.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The title feature must be requested before content is added to the window, which is why
        // it is done here, before the dialog gets its view.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back dismisses the dialog but touches outside the window do not; since the window fills
        // the screen, the backdrop's own click listener handles closing instead.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_smart_home_switch, container, false);
        final View section = v.findViewById(R.id.section_smart_home_switch_blur);
        section.setOnClickListener(view -> dismiss());

        final View imgClose = v.findViewById(R.id.img_smart_home_switch_hide);
        imgClose.setOnClickListener(view -> dismiss());

        final View btnRefresh = v.findViewById(R.id.btn_smart_home_switch_refresh);
        btnRefresh.setOnClickListener(view -> refreshDevice());

        final ProgressBar progressBar = v.findViewById(R.id.progressbar_fragment_smart_home_switch);
        // Before Lollipop the spinner is tinted through a DrawableCompat wrapper; newer versions
        // use a colour filter. Both make it white.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            final Drawable originalProgressDrawable = progressBar.getIndeterminateDrawable();
            final Drawable newProgressDrawable = DrawableCompat.wrap(originalProgressDrawable);
            DrawableCompat.setTint(newProgressDrawable, 0xFFFFFFFF);
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(newProgressDrawable));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }

        final View btnSettings = v.findViewById(R.id.btn_smart_home_switch_settings);
        // Opens the settings screen in the activity's container, passes on the same target
        // fragment so it can report back there, pushes it onto the back stack, and then closes
        // this dialog.
        btnSettings.setOnClickListener(view -> {
            final SmartHomeDeviceSettingsFragment fragment = SmartHomeDeviceSettingsFragment.newInstance(mDevice);
            fragment.setTargetFragment(getTargetFragment(), 0);

            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.container_activity_blank_content, fragment, "fragment_smart_home_lock_settings");
            transaction.addToBackStack("fragment_smart_home_lock_settings");
            transaction.commit();

            dismiss();
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the dialog window to the full screen; this is done in onStart, when the
            // window exists.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }

        if (getView() != null) {
            // The swipe geometry uses the measured track width, which can still be zero before
            // layout, so the first draw waits for a global layout. The listener removes itself, so
            // it runs once per onStart.
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    updateDeviceView();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Drops any delayed request that has not started yet, so it does not launch after the
        // fragment is destroyed.
        if (mUpdateHandler != null && mUpdateRunnable != null) {
            mUpdateHandler.removeCallbacks(mUpdateRunnable);
        }
        super.onDestroy();
    }

    /**
     * Debounces requests: each call removes the previous pending start and schedules a new one 800
     * ms later. For example, two status changes 300 ms apart produce one request, 800 ms after the
     * second change.
     */
    private void updateDeviceState() {
        if (mUpdateHandler != null && mUpdateRunnable != null) {
            mUpdateHandler.removeCallbacks(mUpdateRunnable);
        }

        mUpdateRunnable = () -> {
            // Cancels any task that is still running before starting the new one, so only the
            // newest request reaches onPostExecute.
            if (mUpdateStateTask != null) {
                mUpdateStateTask.cancel(true);
            }

            mUpdateStateTask = new UpdateStateTask();
            mUpdateStateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        };

        // The Handler is bound to the calling thread, the main thread for touch events, so the
        // task is also launched from there.
        mUpdateHandler = new Handler();
        mUpdateHandler.postDelayed(mUpdateRunnable, 800);
    }

    /**
     * Hides the progress dialog and shows the message only while the fragment still has a view;
     * any exception is logged rather than thrown.
     */
    private void onAsyncTaskFailed(final String errorMsg) {
        try {
            if (getView() != null) {
                Common.hideProgressDialog(getActivity());
                Snackbar.make(getView(), errorMsg, Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception exc) {
            Common.logException(exc);
        }
    }

    private class UpdateStateTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the error code and message from the call, which onPostExecute and onCancelled read
         * to choose an outcome.
         */
        private final SmartHomeDeviceStateSetWs mWebService = new SmartHomeDeviceStateSetWs();

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());

            // Stops the target's background refresh for the duration of the request; the finishing
            // paths below turn it back on, except the certificate retry, which starts another task
            // first.
            if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeDeviceCallback) {
                ((Common.SmartHomeDeviceCallback) getTargetFragment()).deactivateBackgroundRefresh();
            }
        }

        @Override
        protected Void doInBackground(final Void... Nothing) {
            try {
                // Each failure records its cause and cancels the task, so AsyncTask calls
                // onCancelled instead of onPostExecute.
                mWebService.updateDeviceInfo(getActivity(), mDevice);
            } catch (RentCafeResidentException exc) {
                mWebService.setErrorMessage(exc.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException exc) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception exc) {
                Common.logException(exc);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void Nothing) {
            try {
                // If the screen has gone away, no views are touched; the task only hides progress
                // and resumes the target's refresh.
                if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
                    if (getActivity() != null) {
                        Common.hideProgressDialog(getActivity());
                    }
                    if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeDeviceCallback) {
                        ((Common.SmartHomeDeviceCallback) getTargetFragment()).activateBackgroundRefresh();
                    }
                    return;
                }

                Common.hideProgressDialog(getActivity());

                // A timeout logs the user out. An empty error message counts as success and
                // redraws the view. Any other message is shown, and the target is asked to reload
                // the device so the real state is displayed.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    updateDeviceView();
                } else {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                    refreshDevice();
                }

                // In all three outcomes the target's grid gets the changed device and background
                // refresh resumes.
                if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeDeviceCallback) {
                    ((Common.SmartHomeDeviceCallback) getTargetFragment()).updateGridView(mDevice);
                    ((Common.SmartHomeDeviceCallback) getTargetFragment()).activateBackgroundRefresh();
                }
            } catch (Exception exc) {
                Common.logException(exc);
                // Unexpected errors while handling the result fall back to the general error
                // message.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                Common.hideProgressDialog(getActivity());

                // For a certificate error, the alert's callback starts a fresh task for the same
                // device; background refresh stays off until that task ends.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mUpdateStateTask = new UpdateStateTask();
                        mUpdateStateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    // Any other cancellation shows the general error and asks the target to reload
                    // the device, replacing the optimistic status set by the swipe.
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                    refreshDevice();

                    if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeDeviceCallback) {
                        ((Common.SmartHomeDeviceCallback) getTargetFragment()).activateBackgroundRefresh();
                    }
                }
            } catch (Exception exc) {
                Common.logException(exc);
            }
        }
    }

    /**
     * Does nothing when there is no target fragment or it does not implement the callback.
     */
    private void refreshDevice() {
        if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeDeviceCallback) {
            ((Common.SmartHomeDeviceCallback) getTargetFragment()).refreshDevice(mDevice);
        }
    }

    /**
     * Entry point for the target to push fresh device data; it replaces the shared device and
     * redraws.
     */
    void updateDeviceView(final SmartHomeDevice device) {
        mDevice = device;
        updateDeviceView();
    }

    private void updateDeviceView() {
        // Before onCreateView or after the view is destroyed there is nothing to draw.
        if (getView() == null) {
            return;
        }

        final TextView lblName = getView().findViewById(R.id.lbl_smart_home_switch_name);
        lblName.setText(getString(R.string.iot_switch));

        final View swipeSection = getView().findViewById(R.id.section_fragment_smart_home_switch_swipe);
        final View swipeView = getView().findViewById(R.id.view_fragment_smart_home_switch_swipe);
        final TextView lblStatus = getView().findViewById(R.id.lbl_smart_home_switch_status);
        final ImageView imgStatus = getView().findViewById(R.id.img_smart_home_switch_status);
        final ProgressBar progressBar = getView().findViewById(R.id.progressbar_fragment_smart_home_switch);
        Common.setDrawableBackgroundColor(getContext(), swipeSection, R.color.background_dark_clickable);
        swipeView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green));
        swipeView.setAlpha(0.5f);

        // The bar is half the track wide and sits at x = 0 for Off or at half the width for On.
        // For example, a 400 px track gives a 200 px bar that rests at 0 or 200.
        final ViewGroup.LayoutParams params = swipeView.getLayoutParams();
        params.width = (int) (swipeSection.getWidth() * 0.5);
        swipeView.setLayoutParams(params);

        final View.OnClickListener refreshListener = view -> refreshDevice();
        // Only move events are consumed; the final state is applied when the gesture ends
        final View.OnTouchListener swipeListener = new View.OnTouchListener() {
            // The x of the last move event, reset on each down, which decides the final state on
            // release. A tap with no move leaves it at 0, which resolves to Off.
            float newX = 0;

            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                try {
                    // Rejects events while another view owns the gesture, and when there is no
                    // view or device.
                    if (getView() == null || mDevice == null || (mActiveView != null && mActiveView != view)) {
                        return false;
                    }

                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            mActiveView = view;
                            newX = 0;
                            return false;
                        case MotionEvent.ACTION_MOVE:
                            newX = event.getX();

                            // The bar follows the finger only within the left half of the track,
                            // and the label flips at 30%. With a 400 px track, x = 100 moves the
                            // bar and shows Off, x = 150 shows On, and x = 250 is ignored.
                            if (newX < swipeSection.getWidth() * 0.5 && newX >= 0) {
                                swipeView.setX(newX);

                                if (newX < swipeSection.getWidth() * 0.3) {
                                    lblStatus.setText(getString(R.string.iot_device_status_off));
                                } else {
                                    lblStatus.setText(getString(R.string.iot_device_status_on));
                                }
                            }
                            return true;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_HOVER_EXIT:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                        case MotionEvent.ACTION_POINTER_UP:
                            mActiveView = null;

                            Common.SmartHomeDeviceStatus status;
                            // On release the bar snaps to a state. With a 400 px track, a last x
                            // of 130 is at least 120, so the status becomes On and the bar moves
                            // to 200.
                            if (newX < swipeSection.getWidth() * 0.3) {
                                lblStatus.setText(getString(R.string.iot_device_status_off));
                                status = Common.SmartHomeDeviceStatus.Off;
                                swipeView.setX(0);
                            } else {
                                lblStatus.setText(getString(R.string.iot_device_status_on));
                                status = Common.SmartHomeDeviceStatus.On;
                                swipeView.setX((int) (swipeSection.getWidth() * 0.5));
                            }

                            // Only a real change updates the device in place, detaches the
                            // listeners so no second gesture starts during the request, and
                            // schedules the request. After a successful request, updateDeviceView
                            // attaches the listeners again.
                            if (status != mDevice.getDeviceStatus()) {
                                mDevice.setDeviceStatus(status);
                                swipeSection.setOnClickListener(null);
                                swipeSection.setOnTouchListener(null);
                                updateDeviceState();
                            }
                            return false;
                        default:
                            return false;
                    }
                } catch (Exception exc) {
                    Common.logException(exc);
                    return false;
                }
            }
        };

        // While the device is loading the track ignores input, and both the inline spinner and the
        // progress dialog are shown.
        if (mDevice.isLoading()) {
            lblStatus.setText(getString(R.string.loading_now));
            imgStatus.setImageResource(0);

            progressBar.setVisibility(View.VISIBLE);
            swipeSection.setOnClickListener(null);
            swipeSection.setOnTouchListener(null);
            Common.showProgressDialog(getActivity());
        } else {
            progressBar.setVisibility(View.GONE);
            Common.hideProgressDialog(getActivity());

            // On and Off get a green icon, the matching bar position and swipe handling. Unknown
            // gets a red icon, the bar at rest and no swipe, and a tap on the track asks the
            // target to reload the device.
            switch (mDevice.getDeviceStatus()) {
                case On:
                    lblStatus.setText(getString(R.string.iot_device_status_on));
                    Common.updateDrawableBackgroundColor(imgStatus, ContextCompat.getColor(getActivity(), R.color.green));
                    imgStatus.setImageResource(R.drawable.ic_lights_on);
                    swipeView.setX((int) (swipeSection.getWidth() * 0.5));
                    swipeSection.setOnClickListener(null);
                    swipeSection.setOnTouchListener(swipeListener);
                    break;
                case Off:
                    lblStatus.setText(getString(R.string.iot_device_status_off));
                    Common.updateDrawableBackgroundColor(imgStatus, ContextCompat.getColor(getActivity(), R.color.green));
                    imgStatus.setImageResource(R.drawable.ic_lights_off);
                    swipeView.setX(0);
                    swipeSection.setOnClickListener(null);
                    swipeSection.setOnTouchListener(swipeListener);
                    break;
                case Unknown:
                    lblStatus.setText(getString(R.string.iot_lock_status_unknown));
                    Common.updateDrawableBackgroundColor(imgStatus, ContextCompat.getColor(getActivity(), R.color.red));
                    imgStatus.setImageResource(R.drawable.ic_unknown);
                    swipeView.setX(0);
                    swipeSection.setOnClickListener(refreshListener);
                    swipeSection.setOnTouchListener(null);
                    break;
            }
        }
    }
}
