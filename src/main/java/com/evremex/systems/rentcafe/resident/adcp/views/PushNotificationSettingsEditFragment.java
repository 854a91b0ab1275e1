/*
 * Edits three push-notification subscription flags (events, announcements, wall posts) on a
 * working copy of a setting, then saves that copy through a background web-service call. The
 * baseline setting comes from the fragment arguments or saved state, and both the baseline and the
 * copy are saved again on recreation. Save can come from the menu item or its action view; it
 * starts an AsyncTask that posts the copy. On success the task notifies the target fragment and
 * pops the back stack; on failure it cancels itself, and onCancelled shows a certificate retry
 * dialog or a snackbar.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.graphics.drawable.ColorDrawable;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.PushNotificationSetting;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PushNotificationSettingsSetWs;

/**
 * Back handling goes through onBackClicked, which always returns true, so the fragment always
 * consumes the back press itself.
 */
public class PushNotificationSettingsEditFragment extends Fragment
                                                  implements Common.OnBackClickListener {
    public static final String FRAGMENT_NAME = "push_notifications_edit_fragment";
    private static final String BUNDLE_KEY_NOTIFICATION_SETTINGS = "bundle_key_notification_settings";
    private static final String BUNDLE_KEY_NOTIFICATION_SETTINGS_EDITED = "bundle_key_notification_settings_edited";

    /**
     * Holds the most recent save task so that onStop, a repeated save and the certificate retry
     * can cancel or replace it.
     */
    private NotificationSettingsSetTask mSettingsSetTask;
    /**
     * Unchanged baseline; onBackClicked compares it with the working copy to decide whether to
     * warn about discarding.
     */
    private PushNotificationSetting mSetting;
    /**
     * Working copy that the switches write to and the save task sends.
     */
    private PushNotificationSetting mEditedSetting;

    /**
     * The setting is stored as a Serializable argument; a null setting still works because
     * onCreate falls back to a new PushNotificationSetting.
     */
    public static PushNotificationSettingsEditFragment newInstance(final PushNotificationSetting setting) {
        PushNotificationSettingsEditFragment f = new PushNotificationSettingsEditFragment();

        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_NOTIFICATION_SETTINGS, setting);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Prefer the saved state so edits survive recreation
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        // State is null only on a first creation without arguments; the null checks below then
        // supply defaults.
        if (state != null) {
            mSetting = (PushNotificationSetting) state.getSerializable(BUNDLE_KEY_NOTIFICATION_SETTINGS);
            // Arguments never hold the edited key, so on first creation the copy is built by
            // cloning below; after recreation, the saved copy keeps the user's unsaved toggles.
            if (state.containsKey(BUNDLE_KEY_NOTIFICATION_SETTINGS_EDITED)) {
                mEditedSetting = (PushNotificationSetting) state.getSerializable(BUNDLE_KEY_NOTIFICATION_SETTINGS_EDITED);
            }
        }

        if (mSetting == null) {
            mSetting = new PushNotificationSetting();
        }

        // Toggles go only to this clone, leaving mSetting as the reference that onBackClicked
        // compares against.
        if (mEditedSetting == null) {
            mEditedSetting = mSetting.clone();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup root, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_push_notification_edit, root, false);

        SwitchCompat scEvents = (SwitchCompat) v.findViewById(R.id.switch_fragment_push_notification_edit_events);
        scEvents.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        scEvents.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));
        // setChecked runs before the listener is attached, so the initial state does not trigger
        // the listener or hide the keyboard.
        scEvents.setChecked(mEditedSetting != null && mEditedSetting.isSubscribedToEvents());

        // Each toggle only updates the working copy; nothing is sent until save.
        scEvents.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedSetting.setSubscribedToEvents(isChecked);
        });

        SwitchCompat scAnnouncements = (SwitchCompat) v.findViewById(R.id.switch_fragment_push_notification_edit_announcements);
        scAnnouncements.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        scAnnouncements.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));
        scAnnouncements.setChecked(mEditedSetting != null && mEditedSetting.isSubscribedToAnnouncements());

        scAnnouncements.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedSetting.setSubscribedToAnnouncements(isChecked);
        });

        SwitchCompat scBB = (SwitchCompat) v.findViewById(R.id.switch_fragment_push_notification_edit_bb);
        scBB.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        scBB.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));
        scBB.setChecked(mEditedSetting != null && mEditedSetting.isSubscribedToWallPosts());

        scBB.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedSetting.setSubscribedToWallPosts(isChecked);
        });

        // Accessibility content descriptions are set only when Common.IS_QA is true.
        if (Common.IS_QA) {
            scAnnouncements.setContentDescription(getString(R.string.acc_id_push_notification_announcements));
            scEvents.setContentDescription(getString(R.string.acc_id_push_notification_events));
            scBB.setContentDescription(getString(R.string.acc_id_push_notification_bb));
        }

        return v;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceSaved) {
        super.onActivityCreated(savedInstanceSaved);

        Common.hideSoftKeyboard(getActivity());

        // Log screen view
        Common.logAnalyticContentView(getActivity(),
                getClass().getSimpleName(),
                Common.AnalyticsContentType.Settings.name());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The inactivity check runs on every resume, not only on first display.
        Common.checkUserInactivity(getActivity());

        Common.hideSoftKeyboard(getActivity());

        // The title text is set through Common.setCustomTitle, and the action bar's own title is
        // then cleared to an empty string; the up indicator becomes a close icon.
        Common.setCustomTitle(getActivity(), getString(R.string.menu_profile));
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
            actionBar.setTitle("");
        }

        // setStatusBarColor exists only from Lollipop on, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        // must be set for the colour to be drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Both objects are written so that onCreate can restore the baseline and the unsaved copy
        // after recreation.
        outState.putSerializable(BUNDLE_KEY_NOTIFICATION_SETTINGS, mSetting);
        outState.putSerializable(BUNDLE_KEY_NOTIFICATION_SETTINGS_EDITED, mEditedSetting);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        // Cancelling in onStop means onCancelled runs instead of onPostExecute; onCancelled checks
        // getView and isAdded before showing any UI. Exceptions are logged and do not block
        // super.onStop.
        try {
            if (mSettingsSetTask != null) {
                mSettingsSetTask.cancel(true);
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.save, menu);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Every item except action_save is hidden. A custom action view does not reach
        // onOptionsItemSelected, so it gets its own click listener that routes to the same save.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.action_save) {
                item.setVisible(true);

                if (item.getActionView() != null) {
                    item.getActionView().setOnClickListener(v -> onSaveButtonClicked());
                }
            } else {
                item.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = false;

        if (item.getItemId() == R.id.action_save) {
            consumed = true;
            onSaveButtonClicked();
        }

        // Returns true if this fragment handled save or the superclass consumed the item.
        if (!consumed && !super.onOptionsItemSelected(item)) {
            return false;
        }

        return true;
    }

    private void confirmCancelEdit() {
        Common.hideSoftKeyboard(getActivity());

        // OK pops the back stack, which drops the working copy; Cancel only dismisses the dialog
        // and keeps editing.
        Common.createWarningDialog(
                getActivity(),
                "",
                getString(R.string.discard_your_changes),
                getString(android.R.string.ok),
                getString(android.R.string.cancel),
                (dialog, which) -> getFragmentManager().popBackStack(),
                (dialog, which) -> dialog.dismiss());
    }

    private void onSaveButtonClicked() {
        // Without a view the fragment is not on screen, so no save is started.
        if (getView() == null) {
            return;
        }

        Common.hideSoftKeyboard(getActivity());

        try {
            // Any earlier task is cancelled before a new one replaces it in mSettingsSetTask.
            if (mSettingsSetTask != null) {
                mSettingsSetTask.cancel(true);
            }

            mSettingsSetTask = new NotificationSettingsSetTask();
            // execute() uses the default executor, while the certificate retry uses
            // THREAD_POOL_EXECUTOR.
            mSettingsSetTask.execute();
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    @Override
    public boolean onBackClicked() {
        // For example, if the events flag started true and the user turned it off, the two objects
        // differ and the discard dialog appears; if it was toggled back on, the fragment closes at
        // once.
        if (!mSetting.equals(mEditedSetting)) {
            confirmCancelEdit();
        } else {
            getFragmentManager().popBackStack();
        }

        return true;
    }

    /**
     * Reads mEditedSetting when it runs on the background thread, not when it is created, so
     * toggles made before then are included.
     */
    private class NotificationSettingsSetTask extends AsyncTask<Void, Void, Void> {
        private final PushNotificationSettingsSetWs mWebService = new PushNotificationSettingsSetWs();

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // Each failure branch records its cause on mWebService and calls cancel(true), so
            // onCancelled runs instead of onPostExecute.
            try {
                mWebService.setPushNotificationSettings(getActivity(), mEditedSetting);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ec) {
                // This error code is what makes onCancelled offer the certificate dialog with a
                // retry.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void params) {
            try {
                // If the fragment or activity is gone, the method returns without touching the UI,
                // including the progress dialog.
                if (getView() == null || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                Common.hideProgressDialog(getActivity());
                // A TIMEOUT_ERROR code left on the web service logs the user out instead of
                // showing a result.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PushNotificationSettingsSaved.name());

                    // The target fragment is notified only if it implements
                    // PushNotificationsSaveCallback; otherwise the fragment just closes.
                    if (getTargetFragment() != null && getTargetFragment() instanceof PushNotificationsSaveCallback) {
                        ((PushNotificationsSaveCallback) getTargetFragment()).onPushNotificationsSaved();
                    }

                    if (!isDetached() && getFragmentManager() != null) {
                        getFragmentManager().popBackStack();
                    }
                } else if (getActivity() != null) {
                    // A non-empty error message is shown as-is in an information dialog, and the
                    // fragment stays open.
                    Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                }
            } catch (Exception ex) {
                Common.logException(ex);

                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                Common.hideProgressDialog(getActivity());

                if (getView() != null && isAdded()) {
                    // The retry action builds a new task because an AsyncTask instance can be
                    // executed only once.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(
                                getActivity(),
                                () -> {
                                    mSettingsSetTask = new NotificationSettingsSetTask();
                                    mSettingsSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }).show();
                    } else {
                        // Any other cancellation, including a RentCafeResidentException or a
                        // cancel from onStop, shows the general error snackbar rather than the
                        // stored message.
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Implemented by the target fragment to react after a successful save, before this fragment
     * pops itself.
     */
    interface PushNotificationsSaveCallback {
        void onPushNotificationsSaved();
    }
}
