/*
 * Shows one concierge away notice, lets the resident create or edit it, and saves it through a web
 * service. AwayNoticeGetTask loads the notice into mAwayNotice and a cloned working copy,
 * mEditedAwayNotice. AwayNoticeSetTask sends that working copy back. switchViewMode flips every
 * input between read-only and edit state, re-clones the working copy from the loaded notice and
 * calls onAwayNoticeUpdated to repaint the form. Text watchers, drop-downs, switches and
 * date-picker callbacks write input into the working copy only in edit mode, while the options
 * menu, back handling and target-fragment callbacks decide when edits are saved, discarded or
 * reported.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.AwayNotice;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ConciergeAwayNoticeGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ConciergeAwayNoticeSetWs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Implements the back-press hook so edit mode can intercept leaving the screen. It also implements
 * the date-picker caller interface, so picked or cleared dates come back through onDateSelected
 * and onDateCleared.
 */
@SuppressWarnings({"ConstantConditions", "unused"})
public class ConciergeAwayNoticeFragment extends Fragment implements Common.OnBackClickListener, DatePickerFragment.DatePickerCaller {

    // Saves the working copy in the background behind a blocking progress dialog. On success it
    // either reports a newly created notice to the target fragment or returns an existing notice
    // to read-only mode and reloads it.
    private class AwayNoticeSetTask extends AsyncTask<Void, Void, Void> {

        /**
         * Built in the constructor from the fragment's activity, so the task must be created while
         * the fragment is attached.
         */
        private final ProgressDialog mProgressDialog;
        /**
         * A new service object per task; its error message and error code carry the outcome from
         * doInBackground to onPostExecute or onCancelled.
         */
        private final ConciergeAwayNoticeSetWs mWebService;

        AwayNoticeSetTask() {
            mWebService = new ConciergeAwayNoticeSetWs();
            mProgressDialog = new ProgressDialog(getActivity());
        }

        @Override
        protected void onPreExecute() {
            try {
                // Any pull-to-refresh spinner is stopped so the progress dialog is the only
                // loading indicator during the save.
                if (getView() != null) {
                    ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_away_notice)).setRefreshing(false);
                }

                mProgressDialog.setMessage(getString(R.string.loading));
                // The dialog cannot be cancelled, so the user cannot touch the form while the
                // request is running.
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        protected Void doInBackground(Void... params) {
            try {
                // The working copy, not the loaded notice, is what gets sent: the service is given
                // it first and is then called with the activity.
                mWebService.setAwayNotice(mEditedAwayNotice);
                mWebService.setAwayNotice(getActivity());
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException cex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                // Unexpected exceptions are logged and also sent to onCancelled with no error code
                // set, which leads to the generic error message.
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // The dialog is dismissed first so that every later branch, including the timeout
                // logout, runs with it off screen.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // A timeout signs the user out instead of showing an error. Otherwise an empty
                // error message means success, and a non-empty one is shown as a snackbar.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    // mAwayNoticeId comes from the arguments, so zero means the screen was opened
                    // for a new notice and the save is logged as a creation; any other id is
                    // logged as an edit.
                    Common.logAnalyticCustom(getActivity(),
                            (mAwayNoticeId == 0
                                    ? Common.AnalyticsEvent.ConciergeAwayNoticeCreated.name()
                                    : Common.AnalyticsEvent.ConciergeAwayNoticeEdited.name()));

                    if (mAwayNoticeId == 0) {
                    /*
                    * Returns to the Concierge Fragment, and let it know that a new away notice was created
                    **/
                        if (getTargetFragment() != null && getTargetFragment() instanceof ConciergeAwayNoticeEditCallback) {
                            ((ConciergeAwayNoticeEditCallback) getTargetFragment()).onAwayNoticeCreated();
                        }
                    } else {
                        // Saving an existing notice keeps the user on this screen, so the
                        // confirmation is shown in place.
                        if (getView() != null) {
                            Snackbar.make(getView(), getString(R.string.concierge_away_notice_updated), Snackbar.LENGTH_LONG).show();
                        }

                        // Remembered so that onBackClicked can later tell the target fragment an
                        // edit was completed.
                        mDidEditAwayNotice = true;
                        getActivity().invalidateOptionsMenu();

                        // Switching to read-only discards the working copy by re-cloning
                        // mAwayNotice, which still holds the pre-save values until the reload
                        // below replaces it.
                        switchViewMode(Common.ViewMode.READ_ONLY);

                        // Any load already running is cancelled so only one get task writes
                        // mAwayNotice; a new task object is needed because an AsyncTask runs only
                        // once.
                        if (mAwayNoticeGetTask != null) {
                            mAwayNoticeGetTask.cancel(true);
                        }

                        mAwayNoticeGetTask = new AwayNoticeGetTask();
                        mAwayNoticeGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    if (getView() != null) {
                        Snackbar.make(getView(), mWebService.getErrorMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ex) {
                // Any exception while handling the result is logged and reported with the generic
                // error text.
                Common.logException(ex);
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // After the dialog is dismissed, nothing else touches the UI if the fragment has
                // lost its view or is no longer added.
                if (getView() == null || !isAdded()) {
                    return;
                }

                // Certificate failures show a dialog whose callback retries the save with a new
                // task. All other cancellations, including those from unexpected exceptions, show
                // the generic error.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {

                        mAwayNoticeSetTask = new AwayNoticeSetTask();
                        mAwayNoticeSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }).show();
                } else {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /*
    * AsyncTask for retrieving the away notice
    **/
    private class AwayNoticeGetTask extends AsyncTask<Void, Void, Void> {

        /**
         * A new service object per task; it carries the notice id in and the loaded notice, error
         * message and error code out.
         */
        private final ConciergeAwayNoticeGetWs mWebService;

        AwayNoticeGetTask() {
            mWebService = new ConciergeAwayNoticeGetWs();
        }

        @Override
        protected void onPreExecute() {
            // Clearing the flag makes onPrepareOptionsMenu hide both the edit and save actions
            // until the load finishes, so half-loaded data cannot be edited or saved.
            mHasCompletedAwayNoticeTask = false;

            // On a first load or a reload started in code, the form is hidden behind the progress
            // bar. During a pull-to-refresh the swipe spinner is already showing, so the form
            // stays visible.
            if (getView() != null && !((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_away_notice)).isRefreshing()) {
                getView().findViewById(R.id.section_fragment_concierge_away_notice_main).setVisibility(View.GONE);
                getView().findViewById(R.id.progressbar_fragment_concierge_away_notice).setVisibility(View.VISIBLE);
            }

            // Rebuilding the menu now applies the cleared completion flag.
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        protected Void doInBackground(Void... params) {
            try {
                // An id of zero is passed through unchanged; what comes back for a new notice is
                // handled in onPostExecute.
                mWebService.setAwayNoticeId(mAwayNoticeId);
                mWebService.getAwayNotice(getActivity());
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException cex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // If the fragment lost its view or activity during the load, the result is dropped
                // and the completion flag stays false.
                if (getView() == null || getActivity() == null) {
                    return;
                }

                // Set before the menu is invalidated below so the edit or save action can appear.
                mHasCompletedAwayNoticeTask = true;

                ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_away_notice)).setRefreshing(false);
                getView().findViewById(R.id.progressbar_fragment_concierge_away_notice).setVisibility(View.GONE);
                // Any earlier inline load error is hidden before the result decides what to show.
                getView().findViewById(R.id.lbl_fragment_concierge_authorized_away_notice_error).setVisibility(View.GONE);

                getActivity().invalidateOptionsMenu();

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    getView().findViewById(R.id.section_fragment_concierge_away_notice_main).setVisibility(View.VISIBLE);
                    // A null result becomes an empty AwayNotice, whose zero id is then treated as
                    // a new notice.
                    mAwayNotice = mWebService.getAwayNotice();

                    if (mAwayNotice == null) {
                        mAwayNotice = new AwayNotice();
                    }

                    // The working copy starts as a clone, so edits never change mAwayNotice until
                    // a save succeeds and the notice is reloaded.
                    mEditedAwayNotice = mAwayNotice.clone();

                    getActivity().invalidateOptionsMenu();
                    // A notice with id zero opens straight into edit mode for creation, and a
                    // stored notice opens read-only. For example, a resident with no notice gets
                    // id 0 and sees the editable form with the save action.
                    switchViewMode(mAwayNotice.getAwayNoticeId() == 0 ? Common.ViewMode.EDIT : Common.ViewMode.READ_ONLY);
                } else {
                    onAsyncTaskFailed(mWebService.getErrorMessage());

                }
            } catch (Exception ex) {
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                /*
                * Don't try to catch anything if the fragment is no longer attached to an Activity
                **/
                if (!isAdded()) {
                    return;
                }

                // Certificate failures show a dialog whose callback starts a new get task. Every
                // other cancellation is reported through onAsyncTaskFailed with the generic error
                // text.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {

                        mAwayNoticeGetTask = new AwayNoticeGetTask();
                        mAwayNoticeGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }).show();
                } else {
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        /**
         * Reports a failed load: the completion flag is cleared so the menu actions stay hidden,
         * and the refresh spinner and progress bar are stopped.
         */
        private void onAsyncTaskFailed(final String errorMessage) {
            try {
                mHasCompletedAwayNoticeTask = false;

                if (getView() == null) {
                    return;
                }

                ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_away_notice)).setRefreshing(false);
                getView().findViewById(R.id.progressbar_fragment_concierge_away_notice).setVisibility(View.GONE);

                // The main section is still hidden only if no load has succeeded yet, so the error
                // replaces the form as an inline label. Once the form has been shown, a snackbar
                // is used so the existing data stays visible.
                if (getView().findViewById(R.id.section_fragment_concierge_away_notice_main).getVisibility() == View.GONE) {
                    TextView txtError = getView().findViewById(R.id.lbl_fragment_concierge_authorized_away_notice_error);
                    txtError.setVisibility(View.VISIBLE);
                    txtError.setText(errorMessage);
                } else {
                    Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    // Implemented by the target fragment. onAwayNoticeCreated is called after a new notice is
    // saved, and onAwayNoticeEditCompleted when the user leaves after saving an edit to an
    // existing notice.
    interface ConciergeAwayNoticeEditCallback {
        void onAwayNoticeCreated();

        void onAwayNoticeEditCompleted();
    }

    // Argument key written by newInstance and read in onCreate.
    private static final String BUNDLE_KEY_AWAY_NOTICE_ID = "away_notice_id";

    // Used as the back stack entry name; popping it inclusively removes this screen when a new
    // notice is abandoned.
    public static final String FRAGMENT_NAME = "concierge_away_notice";

    // The notice as last loaded from the service. Read-only mode renders it, and every working
    // copy is cloned from it.
    private AwayNotice mAwayNotice;
    private AwayNoticeGetTask mAwayNoticeGetTask;
    private AwayNoticeSetTask mAwayNoticeSetTask;

    // The working copy edited by the form and sent by the save task; it is re-cloned from
    // mAwayNotice on every mode switch.
    private AwayNotice mEditedAwayNotice;
    // Zero means the screen was opened to create a notice; the value picks the title, the
    // analytics event and the path taken after a save.
    private int mAwayNoticeId = 0;
    // Starts read-only. onCreateView reads it for the initial enabled states, before the first
    // load chooses the real mode.
    private Common.ViewMode mViewMode = Common.ViewMode.READ_ONLY;
    // Every service switch created by onAwayNoticeUpdated is added here, so switchViewMode can
    // update clickability and alpha without rebuilding the rows.
    private final ArrayList<SwitchCompat> mServiceSwitches = new ArrayList<>();
    // Set after an existing notice is saved, and checked on back press to notify the target
    // fragment.
    private boolean mDidEditAwayNotice = false;
    // True only between a successful load and the start or failure of the next one; it gates both
    // menu actions.
    private boolean mHasCompletedAwayNoticeTask = false;

    // Builds the fragment with its notice id in the arguments so the id survives re-creation of
    // the fragment; pass 0 for a new notice.
    public static ConciergeAwayNoticeFragment newInstance(final int awayNoticeId) {
        final ConciergeAwayNoticeFragment fragment = new ConciergeAwayNoticeFragment();
        final Bundle args = new Bundle();

        args.putInt(BUNDLE_KEY_AWAY_NOTICE_ID, awayNoticeId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Required for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this
        // fragment.
        setHasOptionsMenu(true);

        // Without the argument the id stays 0, and the screen behaves as if for a new notice.
        if (getArguments() != null && getArguments().containsKey(BUNDLE_KEY_AWAY_NOTICE_ID)) {
            mAwayNoticeId = getArguments().getInt(BUNDLE_KEY_AWAY_NOTICE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each input's initial enabled state and its listener are set up once here; the field
        // contents are filled in later by onAwayNoticeUpdated.
        final View view = inflater.inflate(R.layout.fragment_concierge_away_notice, container, false);

        ((SwipeRefreshLayout) view.findViewById(R.id.refresh_fragment_concierge_away_notice)).setOnRefreshListener(() -> {

            // Pull-to-refresh cancels any running load and starts a new task, since an AsyncTask
            // instance can run only once.
            if (mAwayNoticeGetTask != null) {
                mAwayNoticeGetTask.cancel(true);
            }

            mAwayNoticeGetTask = new AwayNoticeGetTask();
            mAwayNoticeGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        // Start Date
        view.findViewById(R.id.btn_fragment_concierge_away_notice_start_date).setClickable(mViewMode == Common.ViewMode.EDIT);

        // Content descriptions are only set when Common.IS_QA is true.
        if (Common.IS_QA) {
            view.findViewById(R.id.btn_fragment_concierge_away_notice_start_date).setContentDescription(getString(R.string.acc_id_concierge_notice_start_date));
        }
        // The mode is checked inside the listener, so a click in read-only mode only hides the
        // keyboard.
        view.findViewById(R.id.btn_fragment_concierge_away_notice_start_date).setOnClickListener(v -> {
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == Common.ViewMode.EDIT) {
                // The picker opens on the working start date and reports back through
                // onDateSelected or onDateCleared, tagged AWAY_NOTICE_START_DATE.
                final DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(DatePickerFragment.DatePickerCallerContext.AWAY_NOTICE_START_DATE,
                        mEditedAwayNotice.getStartDate(),
                        null,
                        getString(R.string.start_date),
                        false,
                        false,
                        false,
                        false);

                datePickerFragment.setCancelable(true);
                // Setting this fragment as the target is how the picker reaches the
                // DatePickerCaller callbacks.
                datePickerFragment.setTargetFragment(this, 0);
                datePickerFragment.show(getFragmentManager(), "date_picker");
            }
        });

        // End Date
        if (Common.IS_QA) {
            view.findViewById(R.id.btn_fragment_concierge_away_notice_end_date).setContentDescription(getString(R.string.acc_id_concierge_notice_end_date));
        }

        view.findViewById(R.id.btn_fragment_concierge_away_notice_end_date).setClickable(mViewMode == Common.ViewMode.EDIT);
        view.findViewById(R.id.btn_fragment_concierge_away_notice_end_date).setOnClickListener(v -> {
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == Common.ViewMode.EDIT) {
                // Works like the start-date picker, but is seeded with the working end date and
                // tagged AWAY_NOTICE_END_DATE, so onDateSelected adjusts the start date if needed.
                final DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(DatePickerFragment.DatePickerCallerContext.AWAY_NOTICE_END_DATE,
                        mEditedAwayNotice.getEndDate(),
                        null,
                        getString(R.string.end_date),
                        false,
                        false,
                        false,
                        false);

                datePickerFragment.setCancelable(true);
                datePickerFragment.setTargetFragment(this, 0);
                datePickerFragment.show(getFragmentManager(), "date_picker");
            }
        });


        // Email
        final TextInputLayout emailInputLayout = view.findViewById(R.id.input_fragment_concierge_away_notice_email);

        // The initial enabled state follows mViewMode; switchViewMode keeps it in step afterwards.
        view.findViewById(R.id.txt_fragment_concierge_away_notice_email).setEnabled(mViewMode == Common.ViewMode.EDIT);

        if (Common.IS_QA) {
            view.findViewById(R.id.txt_fragment_concierge_away_notice_email).setContentDescription(getString(R.string.acc_id_concierge_notice_email));
        }
        ((TextInputEditText)view.findViewById(R.id.txt_fragment_concierge_away_notice_email)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only edit-mode text reaches the working copy. Text set in read-only mode, as
                // when onAwayNoticeUpdated repaints the form, leaves it untouched.
                if (mViewMode == Common.ViewMode.EDIT) {
                    mEditedAwayNotice.setEmail(s.toString());

                    // An empty email is allowed. Only non-empty text that fails
                    // Formatter.isValidEmail shows the inline error, the same rule
                    // saveAwayNoticeEdit applies.
                    if (mEditedAwayNotice.getEmail().length() > 0 && !Formatter.isValidEmail(mEditedAwayNotice.getEmail())) {
                        emailInputLayout.setErrorEnabled(true);
                        emailInputLayout.setError(getString(R.string.invalid_email));
                    } else {
                        emailInputLayout.setError(null);
                        emailInputLayout.setErrorEnabled(false);
                    }
                }
            }
        });

        // Phone Number
        final TextInputEditText phoneInput = view.findViewById(R.id.txt_fragment_concierge_away_notice_phone_number);
        if (Common.IS_QA) {
            phoneInput.setContentDescription(getString(R.string.acc_id_concierge_notice_phone));
        }
        phoneInput.setEnabled(mViewMode == Common.ViewMode.EDIT);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mViewMode == Common.ViewMode.EDIT) {
                    // Only digits are stored, so the formatted number shown by onAwayNoticeUpdated
                    // returns to plain digits. For example, "(555) 123-4567" is stored as
                    // "5551234567".
                    mEditedAwayNotice.setPhone(s.toString().replaceAll("\\D+", ""));
                }
            }
        });

        // Address 1
        view.findViewById(R.id.txt_fragment_concierge_away_notice_address_1).setEnabled(mViewMode == Common.ViewMode.EDIT);

        if (Common.IS_QA) {
            view.findViewById(R.id.txt_fragment_concierge_away_notice_address_1).setContentDescription(getString(R.string.acc_id_concierge_notice_addr_1));
        }

        ((TextInputEditText)view.findViewById(R.id.txt_fragment_concierge_away_notice_address_1)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mViewMode == Common.ViewMode.EDIT) {
                    // The address, city, zip and notes watchers follow the same rule: the raw text
                    // is copied into the working copy only in edit mode.
                    mEditedAwayNotice.setAddress1(s.toString());
                }
            }
        });

        // Address 2
        view.findViewById(R.id.txt_fragment_concierge_away_notice_address_2).setEnabled(mViewMode == Common.ViewMode.EDIT);

        if (Common.IS_QA) {
            view.findViewById(R.id.txt_fragment_concierge_away_notice_address_2).setContentDescription(getString(R.string.acc_id_concierge_notice_addr_2));
        }

        ((TextInputEditText)view.findViewById(R.id.txt_fragment_concierge_away_notice_address_2)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mViewMode == Common.ViewMode.EDIT) {
                    mEditedAwayNotice.setAddress2(s.toString());
                }
            }
        });

        // Address 3
        view.findViewById(R.id.txt_fragment_concierge_away_notice_address_3).setEnabled(mViewMode == Common.ViewMode.EDIT);

        if (Common.IS_QA) {
            view.findViewById(R.id.txt_fragment_concierge_away_notice_address_3).setContentDescription(getString(R.string.acc_id_concierge_notice_addr_3));
        }

        ((TextInputEditText)view.findViewById(R.id.txt_fragment_concierge_away_notice_address_3)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mViewMode == Common.ViewMode.EDIT) {
                    mEditedAwayNotice.setAddress3(s.toString());
                }
            }
        });

        // City
        view.findViewById(R.id.txt_fragment_concierge_away_notice_city).setEnabled(mViewMode == Common.ViewMode.EDIT);

        if (Common.IS_QA) {
            view.findViewById(R.id.txt_fragment_concierge_away_notice_city).setContentDescription(getString(R.string.acc_id_concierge_notice_city));
        }

        ((TextInputEditText)view.findViewById(R.id.txt_fragment_concierge_away_notice_city)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mViewMode == Common.ViewMode.EDIT) {
                    mEditedAwayNotice.setCity(s.toString());
                }
            }
        });

        // Zip / Postal Code
        view.findViewById(R.id.txt_fragment_concierge_away_notice_zip_postal_code).setEnabled(mViewMode == Common.ViewMode.EDIT);

        if (Common.IS_QA) {
            view.findViewById(R.id.txt_fragment_concierge_away_notice_zip_postal_code).setContentDescription(getString(R.string.acc_id_concierge_notice_zip));
        }

        ((TextInputEditText)view.findViewById(R.id.txt_fragment_concierge_away_notice_zip_postal_code)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mViewMode == Common.ViewMode.EDIT) {
                    mEditedAwayNotice.setZipCode(s.toString());
                }
            }
        });

        // Notes
        view.findViewById(R.id.txt_fragment_concierge_away_notice_notes).setEnabled(mViewMode == Common.ViewMode.EDIT);

        if (Common.IS_QA) {
            view.findViewById(R.id.txt_fragment_concierge_away_notice_notes).setContentDescription(getString(R.string.acc_id_concierge_notice_notes));
        }

        ((TextInputEditText)view.findViewById(R.id.txt_fragment_concierge_away_notice_notes)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mViewMode == Common.ViewMode.EDIT) {
                    // Notes are required at save time; an empty string here makes
                    // saveAwayNoticeEdit mark the notes hint in the warning color.
                    mEditedAwayNotice.setNotes(s.toString());
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());

        // A working copy with a stored id already exists when the view is recreated, for example
        // on returning from the back stack. In that case the form is repainted from memory;
        // otherwise the notice is fetched.
        if (mEditedAwayNotice != null && mEditedAwayNotice.getAwayNoticeId() != 0) {
            onAwayNoticeUpdated();
        } else {
            // Any earlier load is cancelled before a new task starts.
            if (mAwayNoticeGetTask != null) {
                mAwayNoticeGetTask.cancel(true);
            }

            mAwayNoticeGetTask = new AwayNoticeGetTask();
            mAwayNoticeGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title follows the same new-versus-existing rule used in switchViewMode.
        Common.checkUserInactivity(getActivity());
        Common.setCustomTitle(getActivity(), getString(mAwayNoticeId == 0 ? R.string.concierge_away_notice_new : R.string.concierge_away_notice));

        // Coloring the status bar needs Lollipop-level window APIs, so older devices skip it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getActivity().getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public void onStop() {
        try {
            // Both tasks are cancelled when the screen stops, which sends each of them to its
            // onCancelled handler instead of onPostExecute.
            if (mAwayNoticeGetTask != null) {
                mAwayNoticeGetTask.cancel(true);
            }

            if (mAwayNoticeSetTask != null) {
                mAwayNoticeSetTask.cancel(true);
            }

        } catch (Exception ex) {
            Common.logException(ex);
        }

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items are only inflated here; their visibility is set in onPrepareOptionsMenu.
        inflater.inflate(R.menu.fragment_concierge_away_notice, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // True only when a load has completed, the view exists and no pull-to-refresh is in
        // progress, and both actions require it. For example, during a swipe refresh both edit and
        // save are hidden.
        final boolean isAwayNoticeRefreshing = mHasCompletedAwayNoticeTask &&
                getView() != null &&
                !((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_away_notice)).isRefreshing();

        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);

            switch (item.getItemId()) {
                // Edit shows only in read-only mode and save only in edit mode, so at most one of
                // them is visible at a time.
                case R.id.action_edit:
                    item.setVisible(mViewMode == Common.ViewMode.READ_ONLY && isAwayNoticeRefreshing);

                    // A menu item with its own action view receives clicks on that view instead of
                    // through onOptionsItemSelected, so listeners are attached here that call the
                    // same handlers.
                    if (item.getActionView() != null) {
                        item.getActionView().setOnClickListener(v -> switchViewMode(Common.ViewMode.EDIT));
                    }
                    break;

                case R.id.action_save:
                    item.setVisible(mViewMode == Common.ViewMode.EDIT && isAwayNoticeRefreshing);

                    if (item.getActionView() != null) {
                        item.getActionView().setOnClickListener(v -> saveAwayNoticeEdit());
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit and save are handled here; any other item, such as home, goes to the superclass.
        boolean handledEvent = false;

        if (item.getItemId() == R.id.action_edit) {
            switchViewMode(Common.ViewMode.EDIT);
            handledEvent = true;
        } else if (item.getItemId() == R.id.action_save) {
            saveAwayNoticeEdit();
            handledEvent = true;
        }

        return handledEvent || super.onOptionsItemSelected(item);
    }

    // Validates the working copy, marks every failing field at once, and starts the save task only
    // when no check failed.
    private void saveAwayNoticeEdit() {
        Common.hideSoftKeyboard(getActivity());

        boolean errorsFound = false;

        if (getView() != null) {
            final TextInputLayout emailInputLayout = getView().findViewById(R.id.input_fragment_concierge_away_notice_email);

            // The email may be empty; a non-empty invalid address blocks the save.
            if (mEditedAwayNotice.getEmail().length() > 0 && !Formatter.isValidEmail(mEditedAwayNotice.getEmail())) {
                emailInputLayout.setErrorEnabled(true);
                emailInputLayout.setError(getString(R.string.invalid_email));
                errorsFound = true;
            } else {
                emailInputLayout.setError(null);
                emailInputLayout.setErrorEnabled(false);
            }

            // Both dates are required. A missing date turns its title to the warning color, and a
            // present one restores the normal color, so earlier warnings clear on the next
            // attempt.
            if (mEditedAwayNotice.getEndDate() == null) {
                ((TextView) getView().findViewById(R.id.title_fragment_concierge_away_notice_end_date)).setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.warning));
                errorsFound = true;
            } else {
                ((TextView) getView().findViewById(R.id.title_fragment_concierge_away_notice_end_date)).setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x1));
            }

            if (mEditedAwayNotice.getStartDate() == null) {
                ((TextView) getView().findViewById(R.id.title_fragment_concierge_away_notice_start_date)).setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.warning));
                errorsFound = true;
            } else {
                ((TextView) getView().findViewById(R.id.title_fragment_concierge_away_notice_start_date)).setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x1));
            }

            // Notes must be non-null and non-empty.
            if (mEditedAwayNotice.getNotes() == null || mEditedAwayNotice.getNotes().length() == 0) {
                FormEditText.setHintColor(((TextInputLayout) getView().findViewById(R.id.layout_fragment_concierge_away_notice_notes)), ColorManager.getInstance().getColor(getActivity(), R.color.warning));
                errorsFound = true;
            } else {
                FormEditText.setHintColor(((TextInputLayout) getView().findViewById(R.id.layout_fragment_concierge_away_notice_notes)), ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x1));
            }
        }

        // One snackbar covers every failure, because the individual fields already carry their
        // markers.
        if (errorsFound) {
            if (getView() != null) {
                Snackbar.make(getView(), getString(R.string.review_information), Snackbar.LENGTH_LONG).show();
            }

            return;
        }

        // A save that is still running is cancelled before the new one starts.
        if (mAwayNoticeSetTask != null) {
            mAwayNoticeSetTask.cancel(true);
        }

        mAwayNoticeSetTask = new AwayNoticeSetTask();
        mAwayNoticeSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*
* Asks the user to confirm discarding the edits, then leaves the
* new notice or switches back to read-only
**/
    private void confirmCancelEdit() {

        Common.hideSoftKeyboard(getActivity());

        Common.createWarningDialog(getActivity(),
                "",
                getString(R.string.discard_your_changes),
                getString(android.R.string.ok),
                getString(android.R.string.cancel),
                (dialog, which) -> {

                    // The loaded notice's id decides what happens. A notice that was never stored
                    // is abandoned by popping this screen off the back stack. A stored notice
                    // returns to read-only, which discards the edits by re-cloning.
                    if (mAwayNotice.getAwayNoticeId() == 0) {
                        getFragmentManager().popBackStack(ConciergeAwayNoticeFragment.FRAGMENT_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } else {
                        switchViewMode(Common.ViewMode.READ_ONLY);
                    }

                },
                (dialog, which) -> dialog.dismiss());
    }

    // Applies a view mode to the whole form. The working copy is always reset to a clone of the
    // loaded notice, so entering edit mode starts from the stored values and leaving it discards
    // changes; the form is then repainted by onAwayNoticeUpdated.
    private void switchViewMode(final Common.ViewMode viewMode) {
        mViewMode = viewMode;

        // With no loaded notice yet, an empty AwayNotice keeps the working copy non-null for the
        // listeners.
        mEditedAwayNotice = mAwayNotice != null ? mAwayNotice.clone() : new AwayNotice();

        // Action Bar
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            // In edit mode the up indicator becomes a close icon tinted with the base text color;
            // read-only mode passes 0 for the default indicator.
            actionBar.setHomeAsUpIndicator(mViewMode == Common.ViewMode.READ_ONLY ? 0 : R.drawable.ic_action_close_light);

            if (mViewMode == Common.ViewMode.READ_ONLY) {
                actionBar.setHomeAsUpIndicator(0);
            } else {
                // mutate() gives this drawable its own state, so the tint does not spread to other
                // uses of the same resource.
                final Drawable iconCancel = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_close_light).mutate();
                DrawableCompat.setTint(iconCancel, ColorManager.getInstance().getColor(getActivity(), R.color.c_text_color_base));
                actionBar.setHomeAsUpIndicator(iconCancel);
            }

            Common.setCustomTitle(getActivity(), getString(mAwayNoticeId == 0 ? R.string.concierge_away_notice_new : R.string.concierge_away_notice));
        }

        // Services
        for (SwitchCompat switchCompat : mServiceSwitches) {
            // Only switches that still have a parent are updated.
            if (switchCompat.getParent() != null && switchCompat.getParent() instanceof ViewManager) {
                switchCompat.setClickable(viewMode == Common.ViewMode.EDIT);
                switchCompat.setAlpha(viewMode == Common.ViewMode.EDIT ? 1f : 0.4f);
            }
        }

        if (getView() != null) {
            // Focus is requested on the root view and cleared from each field below, which takes
            // the cursor out of the inputs.
            getView().requestFocus();

            // Pull-to-refresh is disabled while editing, because a completed load re-clones the
            // working copy and would replace edits in progress.
            getView().findViewById(R.id.refresh_fragment_concierge_away_notice).setEnabled(mViewMode == Common.ViewMode.READ_ONLY);

            // Start Date
            ((TextView) getView().findViewById(R.id.btn_fragment_concierge_away_notice_start_date)).setTextColor(viewMode == Common.ViewMode.EDIT ? ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x3) : ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x1));

            // End Date
            ((TextView) getView().findViewById(R.id.btn_fragment_concierge_away_notice_end_date)).setTextColor(viewMode == Common.ViewMode.EDIT ? ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x3) : ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x1));

            // Start Date
            getView().findViewById(R.id.btn_fragment_concierge_away_notice_start_date).setClickable(viewMode == Common.ViewMode.EDIT);
            // End Date
            getView().findViewById(R.id.btn_fragment_concierge_away_notice_end_date).setClickable(viewMode == Common.ViewMode.EDIT);

            // Email
            getView().findViewById(R.id.txt_fragment_concierge_away_notice_email).setEnabled(mViewMode == Common.ViewMode.EDIT);
            getView().findViewById(R.id.txt_fragment_concierge_away_notice_email).clearFocus();

            // Phone
            getView().findViewById(R.id.txt_fragment_concierge_away_notice_phone_number).setEnabled(mViewMode == Common.ViewMode.EDIT);
            getView().findViewById(R.id.txt_fragment_concierge_away_notice_phone_number).clearFocus();

            // Address 1
            getView().findViewById(R.id.txt_fragment_concierge_away_notice_address_1).setEnabled(mViewMode == Common.ViewMode.EDIT);
            getView().findViewById(R.id.txt_fragment_concierge_away_notice_address_1).clearFocus();

            // Address 2
            getView().findViewById(R.id.txt_fragment_concierge_away_notice_address_2).setEnabled(mViewMode == Common.ViewMode.EDIT);
            getView().findViewById(R.id.txt_fragment_concierge_away_notice_address_2).clearFocus();

            // Address 3
            getView().findViewById(R.id.txt_fragment_concierge_away_notice_address_3).setEnabled(mViewMode == Common.ViewMode.EDIT);
            getView().findViewById(R.id.txt_fragment_concierge_away_notice_address_3).clearFocus();

            // City
            getView().findViewById(R.id.txt_fragment_concierge_away_notice_city).setEnabled(mViewMode == Common.ViewMode.EDIT);
            getView().findViewById(R.id.txt_fragment_concierge_away_notice_city).clearFocus();

            // State
            getView().findViewById(R.id.dd_fragment_concierge_away_notice_state).setClickable(viewMode == Common.ViewMode.EDIT);
            // Both drop-downs are made clickable and enabled according to the mode.
            getView().findViewById(R.id.dd_fragment_concierge_away_notice_state).setEnabled(mViewMode == Common.ViewMode.EDIT);

            // Zip / Postal Code
            getView().findViewById(R.id.txt_fragment_concierge_away_notice_zip_postal_code).setEnabled(mViewMode == Common.ViewMode.EDIT);
            getView().findViewById(R.id.txt_fragment_concierge_away_notice_zip_postal_code).clearFocus();

            // Country
            getView().findViewById(R.id.dd_fragment_concierge_away_notice_country).setClickable(viewMode == Common.ViewMode.EDIT);
            getView().findViewById(R.id.dd_fragment_concierge_away_notice_country).setEnabled(viewMode == Common.ViewMode.EDIT);

            // Notes
            getView().findViewById(R.id.txt_fragment_concierge_away_notice_notes).setEnabled(mViewMode == Common.ViewMode.EDIT);
            getView().findViewById(R.id.txt_fragment_concierge_away_notice_notes).clearFocus();
        }

        // Rebuilding the menu swaps the edit and save actions for the new mode.
        getActivity().invalidateOptionsMenu();

        onAwayNoticeUpdated();
    }

    // Repaints every field from the notice that matches the mode: mAwayNotice when read-only,
    // mEditedAwayNotice when editing. In edit mode each setText fires the text watchers, which
    // write the same values back into the working copy.
    private void onAwayNoticeUpdated() {
        final AwayNotice notice = mViewMode == Common.ViewMode.READ_ONLY ? mAwayNotice /* Main */ : mEditedAwayNotice /* Edited */;

        // Nothing is painted while the notice for the current mode is still null, for example
        // before the first load.
        if ((mViewMode == Common.ViewMode.READ_ONLY && mAwayNotice != null) || (mViewMode == Common.ViewMode.EDIT && mEditedAwayNotice != null)) {

            // A day-first or month-first format is chosen from Formatter.useDMYForDateFormat, and
            // dates are rendered in the EST time zone here.
            final String customDateFormat = Formatter.useDMYForDateFormat(getActivity()) ? "d MMM yyyy" : "MMM d, yyyy";

            if (getView() != null) {
                ((TextView) getView().findViewById(R.id.btn_fragment_concierge_away_notice_start_date)).setText(Formatter.fromCalendarToString(notice.getStartDate(), customDateFormat, TimeZone.getTimeZone("EST")));
                ((TextView) getView().findViewById(R.id.btn_fragment_concierge_away_notice_end_date)).setText(Formatter.fromCalendarToString(notice.getEndDate(), customDateFormat, TimeZone.getTimeZone("EST")));

                // Email
                ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_away_notice_email)).setText(notice.getEmail());

                // Phone
                ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_away_notice_phone_number)).setText(PhoneNumberUtils.formatNumber(notice.getPhone().replaceAll("\\D+", "")));

                // Address 1
                ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_away_notice_address_1)).setText(notice.getAddress1());

                // Address 2
                ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_away_notice_address_2)).setText(notice.getAddress2());

                // Address 3
                ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_away_notice_address_3)).setText(notice.getAddress3());

                // City
                ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_away_notice_city)).setText(notice.getCity());

                // Zip / Postal Code
                ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_away_notice_zip_postal_code)).setText(notice.getZipCode());

                // Notes
                ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_away_notice_notes)).setText(notice.getNotes());

                // State
                final ArrayList<String> stateList = new ArrayList<>();

                // The state options are the notice's state ids, and the current state is found by
                // matching the notice's state name against those ids.
                for (AwayNotice.AwayNoticeState awayNoticeState : notice.getStates()) {
                    stateList.add(awayNoticeState.getStateId());
                }

                // indexOf returns -1 when the name is not among the ids, and the next lines turn
                // that into the first option. For example, a notice with no state shows option 0.
                final int selectedStateIndex = stateList.indexOf(notice.getStateName());
                final IconActionDropDown stateDropDown = getView().findViewById(R.id.dd_fragment_concierge_away_notice_state);
                stateDropDown.setTitle(getString(R.string.concierge_away_notice_state));
                stateDropDown.setOptions(stateList);
                stateDropDown.selectOption(selectedStateIndex < 0 || selectedStateIndex >= stateList.size() ? 0 : selectedStateIndex); // Default to the first item if this is a new item
                stateDropDown.setText(stateDropDown.getSelectedOption());
                // The listener rebuilds the list from mEditedAwayNotice when an option is picked,
                // so the choice always lands in the working copy and the index is checked against
                // that list.
                stateDropDown.setOnOptionSelectedListener((dropDown, option, index) -> {

                    Common.hideSoftKeyboard(getActivity());

                    // Rebuild the states list, so that we're working directly with the edited away notice's states
                    final ArrayList<String> stateListNoOffset = new ArrayList<>();

                    for (AwayNotice.AwayNoticeState awayNoticeStateNoOffset : mEditedAwayNotice.getStates()) {
                        stateListNoOffset.add(awayNoticeStateNoOffset.getStateId());
                    }

                    // Indexes outside the working copy's state list are ignored.
                    if (stateListNoOffset.size() > index && index >= 0) {
                        mEditedAwayNotice.setState(mEditedAwayNotice.getStates().get(index));
                    }
                });

                // Country options are shifted by one: index 0 is a blank label entry with id -1,
                // so option i maps to getCountries().get(i - 1). For example, countries US and CA
                // give the options " ", "US" and "CA", and picking index 2 selects CA.
                final ArrayList<String> countryList = new ArrayList<>();
                final ArrayList<Integer> countryIds = new ArrayList<>();

                // Add 1 blank spot for the label
                countryList.add(" ");
                countryIds.add(-1);

                for (AwayNotice.AwayNoticeCountry awayNoticeCountry : notice.getCountries()) {
                    countryList.add(awayNoticeCountry.getCode());
                    countryIds.add(awayNoticeCountry.getCountryId());
                }

                // The current country is found by id; an id that is not in the list (indexOf gives
                // -1) falls back to the blank first option.
                final int selectedCountryIndex = countryIds.indexOf(notice.getCountryId());
                final IconActionDropDown countryDropDown = getView().findViewById(R.id.dd_fragment_concierge_away_notice_country);
                countryDropDown.setTitle(getString(R.string.concierge_away_notice_country));
                countryDropDown.setOptions(countryList);
                countryDropDown.selectOption(selectedCountryIndex < 0 || selectedCountryIndex >= countryList.size() ? 0 : selectedCountryIndex); // Default to the first item if this is a new item
                countryDropDown.setText(countryDropDown.getSelectedOption());
                countryDropDown.setOnOptionSelectedListener((dropDown, option, index) -> {

                    Common.hideSoftKeyboard(getActivity());

                    try {
                        // Index 0 is the blank label, so picking it returns without changing the
                        // working copy.
                        if (mEditedAwayNotice != null && countryList.size() > (index - 1)) {
                            if ((index - 1) < 0) {
                                return;
                            }

                            // newCountry is looked up in the notice captured when the form was
                            // painted, so the index matches the options on screen.
                            final AwayNotice.AwayNoticeCountry oldCountry = mEditedAwayNotice.getCountry();
                            final AwayNotice.AwayNoticeCountry newCountry = notice.getCountries().get(index - 1);

                            // When a country code is already set and differs, ignoring case, from
                            // the new one, the state is cleared and the state drop-down reset to
                            // its first option, so a state chosen under the old country is not
                            // kept.
                            if (oldCountry != null && oldCountry.getCode() != null && oldCountry.getCode().length() > 0) {

                                if (newCountry != null && newCountry.getCode() != null && !oldCountry.getCode().equalsIgnoreCase(newCountry.getCode())) {
                                    mEditedAwayNotice.setState(null);
                                    stateDropDown.selectOption(0);
                                    stateDropDown.setText(stateDropDown.getSelectedOption());
                                }
                            }

                            // After the new country is stored, updateStateList rebuilds the state
                            // options from the working copy.
                            mEditedAwayNotice.setCountry(newCountry);

                            updateStateList();
                        }
                    } catch (Exception ex) {
                        Common.logException(ex);
                    }
                });

                // Services
                getView().findViewById(R.id.section_fragment_concierge_away_notice_services).setVisibility(notice.getServices().size() > 0 ? View.VISIBLE : View.GONE);

                // The container is emptied before inflating, so repeated repaints do not duplicate
                // rows.
                final LinearLayout servicesContainer = getView().findViewById(R.id.container_fragment_concierge_away_notice_services);
                servicesContainer.removeAllViews();

                for (final AwayNotice.AwayNoticeService service : notice.getServices()) {
                    // One row is inflated per service. The label color and switch follow the mode:
                    // read-only switches are not clickable and are dimmed to 0.4 alpha.
                    final View item = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_concierge_away_notice_service, servicesContainer, false);

                    ((TextView) item.findViewById(R.id.lbl_list_item_concierge_away_notice_service)).setText(service.getServiceName());
                    ((TextView) item.findViewById(R.id.lbl_list_item_concierge_away_notice_service)).setTextColor(mViewMode == Common.ViewMode.EDIT ? ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x3) : ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x1));

                    final SwitchCompat servicesSwitch = item.findViewById(R.id.switch_list_item_concierge_away_notice_service);
                    servicesSwitch.setChecked(service.isSelected());
                    servicesSwitch.setClickable(mViewMode == Common.ViewMode.EDIT);
                    servicesSwitch.setAlpha(mViewMode == Common.ViewMode.EDIT ? 1f : 0.4f);
                    // A toggle updates the working copy's service with the same id, found by a
                    // linear search. The loaded notice's services stay unchanged, and toggles in
                    // read-only mode are ignored.
                    servicesSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                        Common.hideSoftKeyboard(getActivity());

                        if (mViewMode == Common.ViewMode.EDIT) {
                            for (AwayNotice.AwayNoticeService editedService : mEditedAwayNotice.getServices()) {
                                if (editedService.getServiceId() == service.getServiceId()) {
                                    editedService.setIsSelected(isChecked);
                                    // The loop stops at the first matching id.
                                    return;
                                }
                            }
                        }
                    });

                    servicesSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getActivity()));
                    servicesSwitch.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getActivity()));

                    // Kept for switchViewMode; the list grows on every repaint.
                    mServiceSwitches.add(servicesSwitch);

                    servicesContainer.addView(item);
                }
            }
        }
    }

    // Called after a country change. Rebuilds the state options from the working copy and selects
    // its current state by name.
    private void updateStateList() {
        // Nothing is rebuilt without a view or a working copy.
        if (getView() == null || mEditedAwayNotice == null) {
            return;
        }

        final ArrayList<String> stateList = new ArrayList<>();

        for (AwayNotice.AwayNoticeState state : mEditedAwayNotice.getStates()) {
            stateList.add(state.getStateId());
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, stateList.toArray(new String[0]));
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final IconActionDropDown stateSpinner = getView().findViewById(R.id.dd_fragment_concierge_away_notice_state);
        stateSpinner.setOptions(stateList);
        // Selection here is by state name, not by index.
        stateSpinner.selectOption(mEditedAwayNotice.getStateName());
        stateSpinner.setText(stateSpinner.getSelectedOption());
    }

    // Clamps the picked date to today or later and stores it in the working copy. It then moves
    // the other date if needed so the start never falls after the end, and refreshes both labels.
    @Override
    public void onDateSelected(DatePickerFragment.DatePickerCallerContext callerContext, Calendar dateSelected, boolean isLeaseDate) {
        final String customDateFormat = Formatter.useDMYForDateFormat(getActivity()) ? "d MMM yyyy" : "MMM d, yyyy";

        // The time of day is removed from both dates so the comparison is by calendar day.
        final Calendar todayDate = Formatter.removeTimeInDate(Calendar.getInstance());
        Calendar selectedDate = Formatter.removeTimeInDate(dateSelected);

        // Adjust the selected date if it's earlier than today
        if (selectedDate.getTimeInMillis() < todayDate.getTimeInMillis()) {
            // For example, picking yesterday stores today's date.
            selectedDate = todayDate;
        }

        switch (callerContext) {
            case AWAY_NOTICE_START_DATE:

                mEditedAwayNotice.setStartDate(selectedDate);

                // Update the end date in regards to the start date
                if (mEditedAwayNotice.getEndDate() != null && mEditedAwayNotice.getEndDate().getTimeInMillis() < mEditedAwayNotice.getStartDate().getTimeInMillis()) {
                    // For example, if the end is the 10th and the start picked is the 12th, the
                    // end becomes the 12th as well.
                    mEditedAwayNotice.setEndDate(mEditedAwayNotice.getStartDate());
                }

                // Both labels are refreshed because either date may have changed.
                if (getView() != null) {
                    ((TextView) getView().findViewById(R.id.btn_fragment_concierge_away_notice_start_date)).setText(Formatter.fromCalendarToString(mEditedAwayNotice.getStartDate(), customDateFormat));
                    ((TextView) getView().findViewById(R.id.btn_fragment_concierge_away_notice_end_date)).setText(Formatter.fromCalendarToString(mEditedAwayNotice.getEndDate(), customDateFormat));
                }

                break;

            case AWAY_NOTICE_END_DATE:
                mEditedAwayNotice.setEndDate(selectedDate);

                // Update the start date in regards to the end date
                if (mEditedAwayNotice.getStartDate() != null && mEditedAwayNotice.getStartDate().getTimeInMillis() > mEditedAwayNotice.getEndDate().getTimeInMillis()) {
                    // For example, if the start is the 12th and the end picked is the 10th, the
                    // start moves back to the 10th.
                    mEditedAwayNotice.setStartDate(mEditedAwayNotice.getEndDate());
                }

                if (getView() != null) {
                    ((TextView) getView().findViewById(R.id.btn_fragment_concierge_away_notice_start_date)).setText(Formatter.fromCalendarToString(mEditedAwayNotice.getStartDate(), customDateFormat));
                    ((TextView) getView().findViewById(R.id.btn_fragment_concierge_away_notice_end_date)).setText(Formatter.fromCalendarToString(mEditedAwayNotice.getEndDate(), customDateFormat));
                }

                break;
        }
    }

    // Clearing one date leaves the other untouched; saveAwayNoticeEdit later reports the missing
    // date.
    @Override
    public void onDateCleared(DatePickerFragment.DatePickerCallerContext callerContext) {
        final String customDateFormat = Formatter.useDMYForDateFormat(getActivity()) ? "d MMM yyyy" : "MMM d, yyyy";

        switch (callerContext) {
            case AWAY_NOTICE_START_DATE:
                mEditedAwayNotice.setStartDate(null);

                if (getView() != null) {
                    ((TextView) getView().findViewById(R.id.btn_fragment_concierge_away_notice_start_date)).setText(Formatter.fromCalendarToString(mEditedAwayNotice.getStartDate(), customDateFormat));
                }

                break;

            case AWAY_NOTICE_END_DATE:
                mEditedAwayNotice.setEndDate(null);

                if (getView() != null) {
                    ((TextView) getView().findViewById(R.id.btn_fragment_concierge_away_notice_end_date)).setText(Formatter.fromCalendarToString(mEditedAwayNotice.getEndDate(), customDateFormat));
                }
                break;
        }
    }

    // Returns true when this fragment consumed the back press.
    @Override
    public boolean onBackClicked() {
        // Starts as handled, and only the final branch clears it, so notifying the target after a
        // saved edit also consumes the press.
        boolean backPressHandled = true;

        if (mViewMode == Common.ViewMode.EDIT) {
            // Unsaved differences, as reported by AwayNotice.equals, trigger a confirmation and
            // consume the press.
            if (mEditedAwayNotice != null && mAwayNotice != null && !mEditedAwayNotice.equals(mAwayNotice)) {
                confirmCancelEdit();
                return backPressHandled;
            }

            // When there isn't an actual away notice ID, then it can be assumed that it's a new request. At this point
            // in the application flow, if the user wants to exit out of it, then the ConciergeAwayNoticeFragment
            // can be completely removed from the back stack
            if (mAwayNotice != null && mAwayNotice.getAwayNoticeId() == 0) {
                getFragmentManager().popBackStack(ConciergeAwayNoticeFragment.FRAGMENT_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                // An Away Notice already existed, so we'll just switch back to read-only
                switchViewMode(Common.ViewMode.READ_ONLY);
            }
        } else if (mDidEditAwayNotice && getTargetFragment() != null && getTargetFragment() instanceof ConciergeAwayNoticeEditCallback) {
            ((ConciergeAwayNoticeEditCallback) getTargetFragment()).onAwayNoticeEditCompleted();
        } else {
            // Reached in read-only mode when no edit was saved or no callback target is set; the
            // caller then handles back itself.
            backPressHandled = false;
        }

        return backPressHandled;
    }
}
