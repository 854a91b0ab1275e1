/*
 * Shows one smart lock in a full-screen dialog: battery level as five segments, the door code as a
 * row of character boxes, and a status strip whose knob can be dragged to lock the door. The lock
 * arrives serialized in the arguments and is kept in mLock; every redraw goes through
 * updateLockView, which reads only mLock and rewires the listeners for the current status. Two
 * AsyncTasks call web services off the main thread: LockDoorTask sends the lock command and
 * GetCodeTask fetches the code. Both report back by changing mLock and redrawing, and LockDoorTask
 * also hands the lock to the target fragment when it implements Common.SmartHomeLockCallback.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.webservices.SmartHomeLockCodeGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.SmartHomeLockDoorWs;

import java.text.DecimalFormat;
import java.util.Locale;

public class SmartHomeLockDialogFragment extends DialogFragment {

    public static final String FRAGMENT_NAME = "fragment_smart_home_lock_dialog";

    /**
     * Argument key under which newInstance stores the serialized lock and onCreate reads it back.
     */
    private static final String BUNDLE_KEY_SMART_LOCK = "bundle_key_smart_lock";

    // margin of the status image in pixels.
    private static final int STATUS_IMAGE_MARGIN = 55;

    /**
     * Latest lock command started; a new drag to lock cancels the previous one before replacing
     * this reference.
     */
    private LockDoorTask mLockDoorTask;
    /**
     * The lock being shown. onCreate sets it to a non-null object, and it is replaced wholesale
     * when a lock command succeeds or updateLockView(SmartHomeLock) is called.
     */
    private SmartHomeLock mLock;
    /**
     * Latest code fetch started; a new reveal tap cancels the previous one before replacing this
     * reference.
     */
    private GetCodeTask mGetCodeTask;

    /**
     * Passes the lock through the arguments bundle so the framework can recreate the fragment with
     * it; putSerializable requires SmartHomeLock to be Serializable.
     */
    public static SmartHomeLockDialogFragment newInstance(@NonNull SmartHomeLock lock) {
        SmartHomeLockDialogFragment fragment = new SmartHomeLockDialogFragment();

        Bundle params = new Bundle();
        params.putSerializable(BUNDLE_KEY_SMART_LOCK, lock);
        fragment.setArguments(params);
        return fragment;
    }

    /**
     * Reads the lock from the arguments and falls back to an empty SmartHomeLock when none was
     * passed, so later code can read mLock without a null check.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_SMART_LOCK) != null) {
            mLock = (SmartHomeLock) getArguments().getSerializable(BUNDLE_KEY_SMART_LOCK);
        }
        if (mLock == null) {
            mLock = new SmartHomeLock();
        }

        // Keeps this instance across configuration changes, so mLock and any running task survive
        // an activity recreation instead of being rebuilt from the arguments.
        setRetainInstance(true);
    }

    /**
     * Strips the title bar and window background so only the inflated layout is visible. Back
     * press still cancels the dialog, but a touch outside the window does not.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The title feature must be requested before the dialog window gets its content, which
        // happens later when the fragment attaches its view.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Inflates the layout and wires the listeners that do not depend on the lock state; the lock
     * itself is drawn later, from onStart.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_smart_home_lock, container, false);

        // The blurred backdrop fills the window once onStart stretches it, so tapping it acts as
        // the outside-tap dismiss that onCreateDialog switched off.
        v.findViewById(R.id.section_smart_home_lock_blur).setOnClickListener((View clickedView) -> {
            dismiss();
        });

        v.findViewById(R.id.img_smart_home_lock_hide).setOnClickListener((View clickedView) -> {
            dismiss();
        });

        // Refresh does not touch mLock itself. It hands the lock to the target fragment when that
        // fragment implements the callback, and does nothing otherwise.
        v.findViewById(R.id.btn_smart_home_lock_refresh).setOnClickListener((View clickedView) -> {
            if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeLockCallback) {
                ((Common.SmartHomeLockCallback) getTargetFragment()).updateSmartLock(mLock);
            }
        });

        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressbar_fragment_smart_home_lock);
        // Older releases get a tinted wrapper via DrawableCompat. Newer ones colour the spinner
        // white with an SRC_IN filter, which keeps the drawable's shape and replaces its colour.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrapDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(wrapDrawable, Color.WHITE);
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(wrapDrawable));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }

        return v;
    }

    /**
     * Makes the window fill the screen each time the dialog starts, then draws the lock after
     * layout.
     */
    @Override
    public void onStart() {
        super.onStart();

        Dialog d = getDialog();
        if (d != null) {
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // update the lock view once the layout has been measured
        if (getView() != null) {
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener at once makes the redraw run once per start, not on
                    // every later layout pass. The knob positions it sets rely on the widths
                    // measured by that first pass.
                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateLockView();
                }
            });
        }
    }

    /**
     * Shows an error in a long Snackbar and hides the shared progress dialog, but only while the
     * view exists; with no view, nothing is shown. Failures here are logged rather than thrown,
     * because this runs from task callbacks.
     */
    private void onAsyncTaskFailed(@NonNull String errorMessage) {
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
     * Replaces the shown lock and redraws. Without a view the redraw returns early, and onStart
     * draws the stored lock later.
     */
    void updateLockView(@NonNull SmartHomeLock lock) {
        mLock = lock;
        updateLockView();
    }

    /**
     * Redraws everything from mLock and builds fresh click and touch listeners for its current
     * state, so it can be called after any change to mLock. It returns at once before the view
     * exists.
     */
    private void updateLockView() {
        if (getView() == null) {
            return;
        }

        // title
        ((TextView) getView().findViewById(R.id.lbl_smart_home_lock_name)).setText(getString(R.string.iot_lock));

        // battery status
        TextView lblLockStatus = (TextView) getView().findViewById(R.id.lbl_smart_home_lock_battery_status);
        // DecimalFormat with pattern # prints no fraction digits, so a fractional level such as
        // 57.6 shows as 58%; the %% in the format yields the literal percent sign.
        lblLockStatus.setText(String.format(Locale.US,"%s%%", new DecimalFormat("#").format(mLock.getBatteryStatus())));
        lblLockStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));

        View imgBattery0 = getView().findViewById(R.id.img_smart_home_lock_battery_0);
        View imgBattery1 = getView().findViewById(R.id.img_smart_home_lock_battery_1);
        View imgBattery2 = getView().findViewById(R.id.img_smart_home_lock_battery_2);
        View imgBattery3 = getView().findViewById(R.id.img_smart_home_lock_battery_3);
        View imgBattery4 = getView().findViewById(R.id.img_smart_home_lock_battery_4);

        // Segments fill by level, and the rest are dark grey: 0 lights none, 1 to 19 one, 20 to 39
        // two, 40 to 59 three, 60 to 79 four and 80 or more all five, each band in its own colour.
        // A negative value falls into the first band and lights one segment. For example, 45 first
        // passes the < 60 test and lights segments 0 to 2.
        if (mLock.getBatteryStatus() == 0) {
            Common.updateDrawableBackgroundColor(imgBattery0, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(imgBattery1, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(imgBattery2, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(imgBattery3, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(imgBattery4, ContextCompat.getColor(getActivity(), R.color.gray_dark));

        } else if (mLock.getBatteryStatus() < 20) {
            Common.updateDrawableBackgroundColor(imgBattery0, Common.getIntFromRGB(0xFF, 0x00, 0x00));
            Common.updateDrawableBackgroundColor(imgBattery1, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(imgBattery2, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(imgBattery3, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(imgBattery4, ContextCompat.getColor(getActivity(), R.color.gray_dark));

        } else if (mLock.getBatteryStatus() < 40) {
            Common.updateDrawableBackgroundColor(imgBattery0, Common.getIntFromRGB(0xFF, 0x8C, 0x00));
            Common.updateDrawableBackgroundColor(imgBattery1, Common.getIntFromRGB(0xFF, 0x8C, 0x00));
            Common.updateDrawableBackgroundColor(imgBattery2, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(imgBattery3, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(imgBattery4, ContextCompat.getColor(getActivity(), R.color.gray_dark));

        } else if (mLock.getBatteryStatus() < 60) {
            Common.updateDrawableBackgroundColor(imgBattery0, Common.getIntFromRGB(0xFF, 0xFF, 0x00));
            Common.updateDrawableBackgroundColor(imgBattery1, Common.getIntFromRGB(0xFF, 0xFF, 0x00));
            Common.updateDrawableBackgroundColor(imgBattery2, Common.getIntFromRGB(0xFF, 0xFF, 0x00));
            Common.updateDrawableBackgroundColor(imgBattery3, ContextCompat.getColor(getActivity(), R.color.gray_dark));
            Common.updateDrawableBackgroundColor(imgBattery4, ContextCompat.getColor(getActivity(), R.color.gray_dark));

        } else if (mLock.getBatteryStatus() < 80) {
            Common.updateDrawableBackgroundColor(imgBattery0, Common.getIntFromRGB(0x00, 0xFF, 0x00));
            Common.updateDrawableBackgroundColor(imgBattery1, Common.getIntFromRGB(0x00, 0xFF, 0x00));
            Common.updateDrawableBackgroundColor(imgBattery2, Common.getIntFromRGB(0x00, 0xFF, 0x00));
            Common.updateDrawableBackgroundColor(imgBattery3, Common.getIntFromRGB(0x00, 0xFF, 0x00));
            Common.updateDrawableBackgroundColor(imgBattery4, ContextCompat.getColor(getActivity(), R.color.gray_dark));

        } else {
            Common.updateDrawableBackgroundColor(imgBattery0, Common.getIntFromRGB(0x00, 0xFF, 0x00));
            Common.updateDrawableBackgroundColor(imgBattery1, Common.getIntFromRGB(0x00, 0xFF, 0x00));
            Common.updateDrawableBackgroundColor(imgBattery2, Common.getIntFromRGB(0x00, 0xFF, 0x00));
            Common.updateDrawableBackgroundColor(imgBattery3, Common.getIntFromRGB(0x00, 0xFF, 0x00));
            Common.updateDrawableBackgroundColor(imgBattery4, Common.getIntFromRGB(0x00, 0xFF, 0x00));

        }

        // lock settings
        View btnLockSettings = getView().findViewById(R.id.btn_smart_home_lock_settings);
        // Adds the settings screen to the activity's content container, hands it the same target
        // fragment, and dismisses this dialog. The back-stack entry makes back remove the added
        // screen.
        btnLockSettings.setOnClickListener((View clickedView) -> {
            SmartHomeLockSettingsFragment fragment = SmartHomeLockSettingsFragment.newInstance(mLock);
            fragment.setTargetFragment(getTargetFragment(), 0);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container_activity_blank_content, fragment, "fragment_smart_home_lock_settings");
            fragmentTransaction.addToBackStack("fragment_smart_home_lock_settings");
            fragmentTransaction.commit();
            dismiss();
        });

        // lock access
        View btnLockAccess = getView().findViewById(R.id.btn_smart_home_lock_access);
        // Same pattern as the settings button, for the guest access screen under its own tag and
        // back-stack name.
        btnLockAccess.setOnClickListener((View clickedView) -> {
            SmartHomeLockGuestsFragment fragment = SmartHomeLockGuestsFragment.newInstance(mLock);
            fragment.setTargetFragment(getTargetFragment(), 0);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container_activity_blank_content, fragment, "fragment_smart_home_lock_guest");
            fragmentTransaction.addToBackStack("fragment_smart_home_lock_guest");
            fragmentTransaction.commit();
            dismiss();
        });

        // reveal btn
        View btnLockReveal = getView().findViewById(R.id.btn_smart_home_lock_reveal_code);
        // Hidden only while a non-empty code is being shown. The click handler below additionally
        // treats a code containing * as masked.
        btnLockReveal.setVisibility(mLock.isShowingCode() && mLock.getLockCode() != null && mLock.getLockCode().length() != 0 ? View.GONE : View.VISIBLE);
        btnLockReveal.setOnClickListener((View clickedView) -> {
            // A code already held and free of * is shown without a request. An empty, null or
            // masked code is fetched by GetCodeTask, which sets the showing flag itself on
            // success.
            boolean hasCode = mLock != null && mLock.getLockCode() != null && mLock.getLockCode().length() > 0 && !mLock.getLockCode().contains("*");
            if (hasCode) {
                mLock.setShowingCode(true);
                updateLockCodeSection();
            } else {
                // An earlier fetch is cancelled before the new one starts; a cancelled task
                // reports through onCancelled rather than onPostExecute.
                if (mGetCodeTask != null) {
                    mGetCodeTask.cancel(true);
                }
                mGetCodeTask = new GetCodeTask();
                // THREAD_POOL_EXECUTOR lets this run alongside a lock command instead of queueing
                // behind it on AsyncTask's serial default executor.
                mGetCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // update code section
        updateLockCodeSection();

        // status view
        final View sectionStatus = getView().findViewById(R.id.section_smart_home_lock_status);
        final TextView lblStatus = (TextView) getView().findViewById(R.id.lbl_smart_home_lock_status);
        final TextView lblTransStatus = (TextView) getView().findViewById(R.id.lbl_smart_home_lock_message);
        final ImageView imgStatus = (ImageView) getView().findViewById(R.id.img_smart_home_lock_status);
        final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progressbar_fragment_smart_home_lock);

        // refresh the lock status when the status section is clicked.
        final View.OnClickListener updateStatusClickListener = (View clickedView) -> {
            if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeLockCallback) {
                ((Common.SmartHomeLockCallback) getTargetFragment()).updateSmartLock(mLock);
            }
        };

        // slide the knob to lock the door
        final View.OnTouchListener knobOnTouchListener = new View.OnTouchListener() {

            // Finger x of the last move, relative to the status section. It is reset on each new
            // touch, so a tap with no move leaves it 0 and the knob snaps back.
            float xDelta = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // The knob reacts only while the lock is Unlocked. Once a release has set
                    // Locking, further touches are ignored even before the listener is removed.
                    if (getView() == null || mLock == null || mLock.getLockStatus() != Common.SmartHomeLockStatus.Unlocked) {
                        return false;
                    }

                    // Masking off the pointer index bits lets multi-touch actions match the plain
                    // action constants.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            xDelta = 0;
                            return false;

                        // Every end-of-gesture action breaks out of the switch to the release test
                        // below.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_HOVER_EXIT:
                            break;

                        case MotionEvent.ACTION_MOVE:
                            xDelta = event.getX();
                            // The knob follows the finger only while x stays short of the right
                            // rest position. For example, a 600 px section and a 100 px knob let
                            // it move while x is under 445. Past that the knob stays put, but
                            // xDelta still records the finger.
                            if (xDelta < (sectionStatus.getWidth() - imgStatus.getWidth() - STATUS_IMAGE_MARGIN)) {
                                // Centres the spinner on the knob: a 100 px knob and a 40 px
                                // spinner give an offset of 30.
                                int progressBarOffset = (imgStatus.getWidth() - progressBar.getWidth()) / 2;
                                imgStatus.setX(xDelta);
                                progressBar.setX(imgStatus.getX() + progressBarOffset);
                            }
                            return true;

                        default:
                            return false;
                    }

                    // Releasing past half the section width commits the lock command; with integer
                    // division that is 300 for 600 px. Otherwise the knob returns to its left rest
                    // position.
                    if (xDelta > sectionStatus.getWidth() / 2) {
                        // Text, colour and knob are switched to Locking at once, before the task's
                        // own loading redraw runs.
                        mLock.setLockStatus(Common.SmartHomeLockStatus.Locking);
                        lblStatus.setText(getString(R.string.iot_lock_status_locking));
                        lblTransStatus.setText(getString(R.string.loading));
                        imgStatus.setImageResource(R.drawable.ic_lock_unlocked);
                        Common.updateDrawableBackgroundColor(imgStatus, ContextCompat.getColor(getActivity(), R.color.green));

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgStatus.getLayoutParams();
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        imgStatus.setLayoutParams(params);

                        // Both listeners are removed so no further drag or tap reaches the section
                        // while the command runs.
                        sectionStatus.setOnClickListener(null);
                        sectionStatus.setOnTouchListener(null);

                        // Any earlier lock command is cancelled first. The new task marks the lock
                        // as loading in onPreExecute, which redraws the whole view.
                        if (mLockDoorTask != null) {
                            mLockDoorTask.cancel(true);
                        }
                        mLockDoorTask = new LockDoorTask();
                        mLockDoorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        imgStatus.setX(STATUS_IMAGE_MARGIN);
                    }

                    return false;
                } catch (Exception e) {
                    // Any failure during the gesture is logged, and the touch is reported as not
                    // handled.
                    Common.logException(e);
                }

                return false;
            }
        };

        // While loading, the knob icon is cleared, the spinner shown and both listeners removed,
        // so the status strip ignores input until the lock leaves the loading state.
        if (mLock.isLoading()) {
            lblStatus.setText(getString(R.string.loading_now));
            lblTransStatus.setText(getString(R.string.loading));
            imgStatus.setImageResource(0);

            progressBar.setVisibility(View.VISIBLE);
            sectionStatus.setOnClickListener(null);
            sectionStatus.setOnTouchListener(null);

            Common.showProgressDialog(getActivity());
        } else {
            progressBar.setVisibility(View.GONE);
            Common.hideProgressDialog(getActivity());

            // Computed from current widths, which only hold real values after layout; this is why
            // onStart waits for the first layout pass.
            int progressBarOffset = (imgStatus.getWidth() - progressBar.getWidth()) / 2;
            // Each state sets its text, knob colour and icon, and places the knob: left for
            // Unknown and Unlocked, right for Locked and Locking. Only Unknown takes a tap, which
            // asks the target fragment to refresh, and only Unlocked takes the drag. A state
            // without a case leaves the view as it was.
            switch (mLock.getLockStatus()) {
                case Unknown:
                    lblStatus.setText(getString(R.string.iot_lock_status_unknown));
                    lblTransStatus.setText(getString(R.string.iot_lock_status_unknown_message));
                    Common.updateDrawableBackgroundColor(imgStatus, ContextCompat.getColor(getActivity(), R.color.red));
                    imgStatus.setImageResource(R.drawable.ic_unknown);
                    imgStatus.setX(STATUS_IMAGE_MARGIN);
                    progressBar.setX(imgStatus.getX() + progressBarOffset);

                    sectionStatus.setOnClickListener(updateStatusClickListener);
                    sectionStatus.setOnTouchListener(null);
                    break;

                case Locked:
                    lblStatus.setText(getString(R.string.iot_lock_status_locked));
                    lblTransStatus.setText(getString(R.string.iot_lock_status_locked_message));
                    Common.updateDrawableBackgroundColor(imgStatus, ContextCompat.getColor(getActivity(), R.color.green));
                    imgStatus.setImageResource(R.drawable.ic_lock_locked);
                    // The right rest position mirrors the left one: section width, minus knob
                    // width, minus the same margin.
                    imgStatus.setX(sectionStatus.getWidth() - imgStatus.getWidth() - STATUS_IMAGE_MARGIN);
                    progressBar.setX(imgStatus.getX() + progressBarOffset);

                    sectionStatus.setOnClickListener(null);
                    sectionStatus.setOnTouchListener(null);
                    break;

                case Unlocked:
                    lblStatus.setText(getString(R.string.iot_lock_status_unlocked));
                    lblTransStatus.setText(getString(R.string.iot_lock_status_unlocked_message));
                    Common.updateDrawableBackgroundColor(imgStatus, ContextCompat.getColor(getActivity(), R.color.red));
                    imgStatus.setImageResource(R.drawable.ic_lock_unlocked);
                    imgStatus.setX(STATUS_IMAGE_MARGIN);
                    progressBar.setX(imgStatus.getX() + progressBarOffset);

                    sectionStatus.setOnClickListener(null);
                    sectionStatus.setOnTouchListener(knobOnTouchListener);
                    break;

                case Locking:
                    lblStatus.setText(getString(R.string.iot_lock_status_locking));
                    lblTransStatus.setText(getString(R.string.loading));
                    Common.updateDrawableBackgroundColor(imgStatus, ContextCompat.getColor(getActivity(), R.color.green));
                    imgStatus.setImageResource(R.drawable.ic_lock_unlocked);
                    imgStatus.setX(sectionStatus.getWidth() - imgStatus.getWidth() - STATUS_IMAGE_MARGIN);
                    progressBar.setX(imgStatus.getX() + progressBarOffset);

                    sectionStatus.setOnClickListener(null);
                    sectionStatus.setOnTouchListener(null);
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Rebuilds the code row from scratch. Each character gets a transparent spacer of weight 1
     * followed by a bordered box of weight 3, and one more spacer closes the row. For the
     * six-character mask that is 13 children with total weight 25, so each box takes 3/25 of the
     * width.
     */
    private void updateLockCodeSection() {
        try {
            // return if there is no lock.
            if (mLock == null || getView() == null) {
                return;
            }

            // get the lock code section
            final LinearLayout sectionCode = (LinearLayout) getView().findViewById(R.id.section_smart_home_lock_code);

            // component constants
            final int WEIGHT_SPACE = 1;
            final int WEIGHT_CODE = 3;
            final float TEXT_SIZE = 20f;

            // the code to display. Only show the real code when it is revealed and not masked.
            String code = "******";
            // A code containing * still shows as the six-star mask, even when the showing flag is
            // set.
            if (mLock.isShowingCode() && mLock.getLockCode() != null && mLock.getLockCode().length() > 0 && !mLock.getLockCode().contains("*")) {
                code = mLock.getLockCode();
            }

            // Clearing first makes repeated calls replace the row instead of appending to it.
            sectionCode.removeAllViews();
            LinearLayout.LayoutParams layoutParams;

            // One params object is shared by all spacers in the loop, since they all have the same
            // weight; each box gets its own params.
            layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.weight = WEIGHT_SPACE;
            for (int i = 0; i <= code.length() - 1; i++) {
                View empty1 = new View(getActivity());
                empty1.setBackgroundColor(Color.TRANSPARENT);
                empty1.setLayoutParams(layoutParams);

                sectionCode.addView(empty1);

                LinearLayout.LayoutParams codeLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                codeLayoutParams.weight = WEIGHT_CODE;
                TextView txtCode = new TextView(getActivity());
                txtCode.setGravity(Gravity.CENTER);
                txtCode.setBackgroundResource(R.drawable.background_border_solid_gray);
                txtCode.setLayoutParams(codeLayoutParams);
                // TEXT_SIZE is in sp, so it scales with the user's font size setting.
                txtCode.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
                txtCode.setTextColor(ContextCompat.getColor(getActivity(), R.color.c_light_x2));

                txtCode.setText(Character.toString(code.charAt(i)));

                sectionCode.addView(txtCode);
            }

            // trailing space after the last digit
            layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.weight = WEIGHT_SPACE;
            View empty1 = new View(getActivity());
            empty1.setBackgroundColor(Color.TRANSPARENT);
            empty1.setLayoutParams(layoutParams);
            sectionCode.addView(empty1);
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    /**
     * Sends the lock command for mLock on a background thread. Any exception in doInBackground
     * cancels the task, so AsyncTask calls onCancelled instead of onPostExecute. The web service
     * object carries the error message or code from the worker to whichever callback runs.
     */
    private class LockDoorTask extends AsyncTask<Void, Void, Void> {

        private final SmartHomeLockDoorWs mWebService;

        private LockDoorTask() {
            mWebService = new SmartHomeLockDoorWs();
        }

        @Override
        protected void onPreExecute() {
            // Marking the lock loading and redrawing shows the spinner and blocks the status strip
            // before the request starts.
            mLock.setLoading(true);
            updateLockView();
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.lockDoor(getActivity(), mLock);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                // Calling cancel(true) from inside doInBackground routes completion to
                // onCancelled.
                cancel(true);
            } catch (RentCafeCertificateException e) {
                // Only the error code is set here, not a message; onCancelled checks this code to
                // offer a retry.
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
                // Returns without any change when the activity is gone or finishing, or the view
                // is gone.
                if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
                    return;
                }

                // The catch blocks above never set a timeout code, so it can only come from the
                // web service itself; on a timeout the user is logged out.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else {
                    // An empty error message means success. The lock returned by the service
                    // replaces mLock and its loading flag is cleared, with no redraw here.
                    if (mWebService.getErrorMessage().length() == 0) {
                        mLock = mWebService.getLock();
                        mLock.setLoading(false);

                    } else {
                        // set the lock to unknown state when locking fails
                        mLock.setLockStatus(Common.SmartHomeLockStatus.Unknown);
                        mLock.setLoading(false);
                        updateLockView();

                        onAsyncTaskFailed(mWebService.getErrorMessage());
                    }
                }

                // notify the target fragment after a delay.
                Runnable runnable = () -> {
                    Common.hideProgressDialog(getActivity());

                    if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeLockCallback) {
                        ((Common.SmartHomeLockCallback) getTargetFragment()).updateSmartLock(mLock);
                    }
                };
                (new Handler()).postDelayed(runnable, 2400);

            } catch (Exception e) {
                // Any failure while handling the result is logged and shown as the general error.
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        /**
         * Runs instead of onPostExecute when doInBackground cancelled the task or a newer drag
         * cancelled it. The lock is marked Unknown, redrawn, and passed to the target immediately,
         * with no delay.
         */
        @Override
        protected void onCancelled() {
            try {
                // set the lock to unknown state when locking fails
                mLock.setLockStatus(Common.SmartHomeLockStatus.Unknown);
                mLock.setLoading(false);
                updateLockView();
                if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeLockCallback) {
                    ((Common.SmartHomeLockCallback) getTargetFragment()).updateSmartLock(mLock);
                }

                // A certificate error opens a dialog whose action reruns the lock command with a
                // fresh task. Any other cause, including a service message stored in
                // doInBackground, shows the general error text.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mLockDoorTask = new LockDoorTask();
                        mLockDoorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();

                } else {
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

    }

    /**
     * Fetches the door code for mLock in the background. Errors follow the same
     * cancel-and-onCancelled path as LockDoorTask; success stores the code and shows it.
     */
    private class GetCodeTask extends AsyncTask<Void, Void, Void> {

        private final SmartHomeLockCodeGetWs mWebService;

        private GetCodeTask() {
            mWebService = new SmartHomeLockCodeGetWs();
        }

        @Override
        protected void onPreExecute() {
            // Unlike LockDoorTask, this does not mark mLock as loading, so the status strip stays
            // usable during the fetch.
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getLockCode(getActivity(), mLock);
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
                if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
                    return;
                }

                // The progress dialog is hidden before the result is inspected, so it closes on
                // both success and error.
                Common.hideProgressDialog(getActivity());

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else {
                    if (mWebService.getErrorMessage().length() == 0) {
                        // Storing the code and setting the showing flag before the full redraw
                        // hides the reveal button. The real characters then render, provided the
                        // code is non-empty and free of *.
                        mLock.setLockCode(mWebService.getLockCode());
                        mLock.setShowingCode(true);
                        updateLockView();

                    } else {
                        onAsyncTaskFailed(mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                Common.hideProgressDialog(getActivity());

                // The certificate dialog or error Snackbar appears only while the fragment is
                // still added; hiding the progress dialog is attempted either way.
                if (isAdded()) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mGetCodeTask = new GetCodeTask();
                            mGetCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        onAsyncTaskFailed(getString(R.string.err_msg_general));
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }
}
