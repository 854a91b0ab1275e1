/*
 * Shows one guest of a smart lock as a form and sends the guest's change to the server. onCreate
 * reads the lock and guest from the arguments and works on a copy. A guest with no user id counts
 * as new and gets a default day of access. onCreateView fills the form, and the guest's state
 * decides what can be edited and which buttons show. Save runs validate(), which writes the form
 * into the copy, and then a GuestTask calls the web service for the chosen action on a pool
 * thread. The result goes to the opening screen's SmartHomeLockGuestCallback, or to a snackbar, a
 * retry dialog or a timeout sign-out; picked dates come back through onDateSelected and
 * onDateCleared.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLockGuest;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.SmartHomeGuestAddWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.SmartHomeGuestRegeneratePinWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.SmartHomeGuestRevokeWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.SmartHomeGuestUpdateWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.WebServiceUtil;

import java.util.Calendar;

/**
 * A smart lock guest: a new one (empty, or filled from a contact) is added to the lock; one who has access is
 * updated, gets a new PIN, or has the access revoked. The screen it was opened from is told when the guest was
 * created, updated or revoked ({@link Common.SmartHomeLockGuestCallback}).
 */
public class SmartHomeLockGuestFragment extends Fragment implements Common.OnBackClickListener, DatePickerFragment.DatePickerCaller {

    public static final String FRAGMENT_NAME = "fragment_smart_home_lock_guest";

    /**
     * Argument keys that newInstance writes and onCreate reads; both values travel as
     * Serializable, and a null guest reads back as null.
     */
    private static final String BUNDLE_KEY_SMART_LOCK = "bundle_key_smart_lock";
    private static final String BUNDLE_KEY_GUEST = "bundle_key_guest";

    /**
     * The four server calls GuestTask can make: Add or Update come from the save button, chosen by
     * mIsNewGuest; RegeneratePin and Revoke come from their confirm dialogs.
     */
    private enum GuestAction { Add, Update, Revoke, RegeneratePin }

    /**
     * Never null after onCreate: it is the lock from the arguments, or an empty SmartHomeLock when
     * the arguments hold none.
     */
    private SmartHomeLock mLock;
    /**
     * The copy being edited; validate and the date callbacks write into it, and GuestTask sends it
     * with the lock.
     */
    private SmartHomeLockGuest mGuest;
    /**
     * True when no guest was passed or its user id is null or empty; it picks Add over Update, the
     * title, the save label and whether regenerate and revoke can show.
     */
    private boolean mIsNewGuest;
    /**
     * The running task, if any; startTask cancels it before starting another, and onStop cancels
     * it.
     */
    private GuestTask mGuestTask;

    private TextInputLayout mNameLayout;
    private TextInputLayout mEmailLayout;
    private EditText mNameEditText;
    private EditText mEmailEditText;
    private EditText mPhoneEditText;
    /**
     * Null until onCreateView runs; updateDates returns early while either date view is missing.
     */
    private TextView mStartDateTextView;
    private TextView mEndDateTextView;

    /**
     * @param lock  the lock the guest opens
     * @param guest the guest to show, or null for a new one (a guest without a user id, e.g. from a contact, is new)
     */
    public static SmartHomeLockGuestFragment newInstance(final SmartHomeLock lock, final SmartHomeLockGuest guest) {
        SmartHomeLockGuestFragment fragment = new SmartHomeLockGuestFragment();

        Bundle bundle = new Bundle();
        // A null guest is stored as null, so onCreate treats it as a new guest.
        bundle.putSerializable(BUNDLE_KEY_SMART_LOCK, lock);
        bundle.putSerializable(BUNDLE_KEY_GUEST, guest);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays null when there are no arguments, which also makes the guest new.
        SmartHomeLockGuest guest = null;
        if (getArguments() != null) {
            if (getArguments().getSerializable(BUNDLE_KEY_SMART_LOCK) != null) {
                mLock = (SmartHomeLock) getArguments().getSerializable(BUNDLE_KEY_SMART_LOCK);
            }
            guest = (SmartHomeLockGuest) getArguments().getSerializable(BUNDLE_KEY_GUEST);
        }

        if (mLock == null) {
            mLock = new SmartHomeLock();
        }

        // A guest from a contact with a user id of "" counts as new, so saving adds the guest
        // rather than updating one.
        mIsNewGuest = guest == null || guest.getUserId() == null || guest.getUserId().length() == 0;
        // edit a copy: the list keeps showing what the lock holds until the change is saved
        mGuest = guest == null ? new SmartHomeLockGuest() : guest.clone();

        if (mIsNewGuest) {
            // a new guest gets a day of access from now unless told otherwise
            if (mGuest.getStartDate() == null) {
                // Seconds and milliseconds are zeroed so the default start is a whole minute, like
                // the dates onDateSelected stores.
                Calendar start = Calendar.getInstance();
                start.set(Calendar.SECOND, 0);
                start.set(Calendar.MILLISECOND, 0);
                mGuest.setStartDate(start);
            }
            if (mGuest.getEndDate() == null) {
                // The end is cloned from the start so that adding a day leaves the start
                // unchanged; a start of 14:30 today gives an end of 14:30 tomorrow, and
                // Calendar.add rolls into the next month or year when needed.
                Calendar end = (Calendar) mGuest.getStartDate().clone();
                end.add(Calendar.DAY_OF_MONTH, 1);
                mGuest.setEndDate(end);
            }
        }

        // The instance is kept across configuration changes, so the edited copy and mGuestTask
        // survive while onCreateView builds new views.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_smart_home_lock_guest, container, false);

        mNameLayout = rootView.findViewById(R.id.txt_fragment_smart_home_lock_guest_name_layout);
        mEmailLayout = rootView.findViewById(R.id.txt_fragment_smart_home_lock_guest_email_layout);
        mNameEditText = rootView.findViewById(R.id.txt_fragment_smart_home_lock_guest_name);
        mEmailEditText = rootView.findViewById(R.id.txt_fragment_smart_home_lock_guest_email);
        mPhoneEditText = rootView.findViewById(R.id.txt_fragment_smart_home_lock_guest_phone);
        mStartDateTextView = rootView.findViewById(R.id.lbl_fragment_smart_home_lock_guest_start);
        mEndDateTextView = rootView.findViewById(R.id.lbl_fragment_smart_home_lock_guest_end);

        // The fields show the copy's values, so whatever validate or the date callbacks stored in
        // mGuest reappears when the view is rebuilt.
        mNameEditText.setText(mGuest.getName());
        mEmailEditText.setText(mGuest.getEmail());
        mPhoneEditText.setText(mGuest.getPhone());
        updateDates();

        // a new guest, or one who has access, can be edited; a guest whose access ended or was revoked can't
        boolean canEdit = mIsNewGuest || mGuest.hasAccess();
        mNameEditText.setEnabled(canEdit);
        mEmailEditText.setEnabled(canEdit);
        mPhoneEditText.setEnabled(canEdit);
        // The status label shows only when the form is locked.
        rootView.findViewById(R.id.lbl_fragment_smart_home_lock_guest_status).setVisibility(canEdit ? View.GONE : View.VISIBLE);

        // The date labels only get click listeners when editing is allowed, so a locked guest's
        // dates are display-only.
        if (canEdit) {
            // The context value passed here comes back in onDateSelected or onDateCleared and
            // tells the start from the end.
            mStartDateTextView.setOnClickListener(view -> showDatePicker(DatePickerFragment.DatePickerCallerContext.SMART_HOME_GUEST_START_DATE,
                    mGuest.getStartDate(), getString(R.string.iot_lock_guest_access_start)));
            mEndDateTextView.setOnClickListener(view -> showDatePicker(DatePickerFragment.DatePickerCallerContext.SMART_HOME_GUEST_END_DATE,
                    mGuest.getEndDate(), getString(R.string.iot_lock_guest_access_end)));
        }

        TextView saveButton = rootView.findViewById(R.id.btn_fragment_smart_home_lock_guest_save);
        saveButton.setText(getString(mIsNewGuest ? R.string.iot_lock_guest_add : R.string.iot_lock_guest_save));
        // One button either adds or saves, and it is hidden when the form is locked.
        saveButton.setVisibility(canEdit ? View.VISIBLE : View.GONE);
        saveButton.setOnClickListener(view -> {
            Common.hideSoftKeyboard(getActivity());

            // validate has already stored the trimmed fields in mGuest even when it returns false;
            // the task only starts when every check passed.
            if (validate()) {
                startTask(mIsNewGuest ? GuestAction.Add : GuestAction.Update);
            }
        });

        View regenerateButton = rootView.findViewById(R.id.btn_fragment_smart_home_lock_guest_regenerate);
        // Regenerate and revoke need a guest already on the server who still has access; a new
        // guest has neither.
        regenerateButton.setVisibility(!mIsNewGuest && mGuest.hasAccess() ? View.VISIBLE : View.GONE);
        // The confirm dialog shows the guest's name; only its positive button starts the task, and
        // cancel just dismisses it.
        regenerateButton.setOnClickListener(view -> Common.createWarningDialog(getActivity(),
                getString(R.string.iot_lock_guest_regenerate_pin),
                getString(R.string.iot_lock_guest_regenerate_message, mGuest.getName()),
                getString(R.string.iot_lock_guest_regenerate_pin), getString(android.R.string.cancel),
                (dialogInterface, id) -> startTask(GuestAction.RegeneratePin),
                (dialogInterface, id) -> dialogInterface.dismiss()));

        View revokeButton = rootView.findViewById(R.id.btn_fragment_smart_home_lock_guest_revoke);
        revokeButton.setVisibility(!mIsNewGuest && mGuest.hasAccess() ? View.VISIBLE : View.GONE);
        revokeButton.setOnClickListener(view -> Common.createWarningDialog(getActivity(),
                getString(R.string.iot_lock_guest_revoke),
                getString(R.string.iot_lock_guest_revoke_message, mGuest.getName()),
                getString(R.string.iot_lock_guest_revoke), getString(android.R.string.cancel),
                (dialogInterface, id) -> startTask(GuestAction.Revoke),
                (dialogInterface, id) -> dialogInterface.dismiss()));

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Logs the screen view under the class's simple name with the SmartHome content type.
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.SmartHome.name());
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.checkUserInactivity(getActivity());
        // The title is the "new guest" text for a new guest, otherwise the guest's name.
        Common.setCustomTitle(getActivity(), mIsNewGuest ? getString(R.string.iot_lock_guest_new) : mGuest.getName());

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

        // Window.setStatusBarColor exists only from Lollipop on, and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the window paint that color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public void onStop() {
        // A task cancelled here ends in onCancelled instead of onPostExecute; any exception is
        // logged so that super.onStop still runs.
        try {
            if (mGuestTask != null) {
                mGuestTask.cancel(true);
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
        super.onStop();
    }

    @Override
    public boolean onBackClicked() {
        Common.hideSoftKeyboard(getActivity());
        getFragmentManager().popBackStack();
        // Returning true reports the back press as handled after the fragment is popped.
        return true;
    }

    @Override
    public void onDateSelected(final DatePickerFragment.DatePickerCallerContext context, final Calendar date, final boolean isLeaseDate) {
        // Zeroing seconds and milliseconds makes validate compare whole minutes: a start of
        // 10:00:45 and an end of 10:00:10 both become 10:00, so end.after(start) is false and the
        // dates are rejected.
        if (date != null) {
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);
        }

        // Contexts other than the two guest dates change nothing, but the labels are still
        // redrawn.
        if (context == DatePickerFragment.DatePickerCallerContext.SMART_HOME_GUEST_START_DATE) {
            mGuest.setStartDate(date);
        } else if (context == DatePickerFragment.DatePickerCallerContext.SMART_HOME_GUEST_END_DATE) {
            mGuest.setEndDate(date);
        }

        updateDates();
    }

    @Override
    public void onDateCleared(final DatePickerFragment.DatePickerCallerContext context) {
        // A cleared date stays null, and validate rejects it until a new one is picked.
        if (context == DatePickerFragment.DatePickerCallerContext.SMART_HOME_GUEST_START_DATE) {
            mGuest.setStartDate(null);
        } else if (context == DatePickerFragment.DatePickerCallerContext.SMART_HOME_GUEST_END_DATE) {
            mGuest.setEndDate(null);
        }

        updateDates();
    }

    private void showDatePicker(final DatePickerFragment.DatePickerCallerContext context, final Calendar date, final String title) {
        // Without a FragmentManager (the fragment is detached) no picker opens.
        if (getFragmentManager() == null) {
            return;
        }

        Common.hideSoftKeyboard(getActivity());

        // A date that is not set opens the picker at the current time.
        DatePickerFragment fragment = DatePickerFragment.newInstance(context, date == null ? Calendar.getInstance() : date,
                null, title, false, false, true, false);
        fragment.setCancelable(true);
        // The picker's target is this fragment, which is how its result reaches onDateSelected or
        // onDateCleared.
        fragment.setTargetFragment(this, 0);
        fragment.show(getFragmentManager(), DatePickerFragment.FRAGMENT_NAME);
    }

    private void updateDates() {
        // Date callbacks can arrive while no view exists; the dates are still kept in mGuest and
        // shown when onCreateView calls this.
        if (mStartDateTextView == null || mEndDateTextView == null) {
            return;
        }

        // Day-first users get a 24-hour clock and others a month-first, 12-hour clock with am/pm,
        // so 14:05 shows as "14:05" or "2:05PM".
        String dateFormat = Formatter.useDMYForDateFormat(getActivity()) ? "d MMM yyyy, H:mm" : "MMM d yyyy, h:mma";
        mStartDateTextView.setText(Formatter.fromCalendarToString(mGuest.getStartDate(), dateFormat));
        mEndDateTextView.setText(Formatter.fromCalendarToString(mGuest.getEndDate(), dateFormat));
    }

    /**
     * Reads the fields into the guest and checks them: a name, an e-mail or a phone number for the PIN (a valid
     * e-mail when one is given), and an access period that ends after it starts
     */
    private boolean validate() {
        // Trimming first means a field of only spaces counts as empty.
        mGuest.setName(mNameEditText.getText().toString().trim());
        mGuest.setEmail(mEmailEditText.getText().toString().trim());
        mGuest.setPhone(mPhoneEditText.getText().toString().trim());

        // Old errors are cleared so that only this pass's errors show.
        mNameLayout.setError(null);
        mEmailLayout.setError(null);

        boolean isValid = true;

        if (mGuest.getName().length() == 0) {
            mNameLayout.setError(getString(R.string.iot_lock_guest_name_required));
            isValid = false;
        }

        // An e-mail or a phone number is enough; the e-mail's format is checked only when one is
        // given, and the phone is not checked at all.
        if (mGuest.getEmail().length() == 0 && mGuest.getPhone().length() == 0) {
            mEmailLayout.setError(getString(R.string.iot_lock_guest_contact_required));
            isValid = false;
        } else if (mGuest.getEmail().length() > 0 && !Formatter.isValidEmail(mGuest.getEmail())) {
            mEmailLayout.setError(getString(R.string.iot_lock_guest_email_invalid));
            isValid = false;
        }

        // The date dialog only appears once the fields pass, so it never shows on top of field
        // errors; an end equal to the start fails because after() is strict.
        if (isValid && (mGuest.getStartDate() == null || mGuest.getEndDate() == null
                || !mGuest.getEndDate().after(mGuest.getStartDate()))) {
            Common.createInformationDialog(getActivity(), "", getString(R.string.iot_lock_guest_dates_invalid));
            isValid = false;
        }

        return isValid;
    }

    private void startTask(final GuestAction action) {
        // The previous task is cancelled before the new one starts, and the cancelled task still
        // ends in its own onCancelled.
        if (mGuestTask != null) {
            mGuestTask.cancel(true);
        }

        mGuestTask = new GuestTask(action);
        // THREAD_POOL_EXECUTOR runs the task beside other AsyncTasks instead of queuing it on the
        // default serial executor.
        mGuestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onAsyncTaskFailed(final String errorMessage) {
        try {
            // A Snackbar needs a view, so nothing shows once the view is gone; any exception is
            // only logged.
            if (getView() != null) {
                Common.hideProgressDialog(getActivity());
                Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    /**
     * Adds, updates or revokes the guest, or has a new PIN sent to the guest
     */
    private class GuestTask extends AsyncTask<Void, Void, Void> {
        private final GuestAction mAction;
        /**
         * Set in doInBackground to the service for mAction; onPostExecute and onCancelled read its
         * error code and message.
         */
        private WebServiceUtil mWebService;

        GuestTask(final GuestAction action) {
            mAction = action;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is hidden in onPostExecute, onAsyncTaskFailed or onCancelled.
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                // Each case creates the service for its action and sends the lock with the edited
                // copy; the outcome stays in the service's error code and message.
                switch (mAction) {
                    case Add:
                        mWebService = new SmartHomeGuestAddWs();
                        ((SmartHomeGuestAddWs) mWebService).addNewGuest(getActivity(), mLock, mGuest);
                        break;
                    case Update:
                        mWebService = new SmartHomeGuestUpdateWs();
                        ((SmartHomeGuestUpdateWs) mWebService).updateGuest(getActivity(), mLock, mGuest);
                        break;
                    case Revoke:
                        mWebService = new SmartHomeGuestRevokeWs();
                        ((SmartHomeGuestRevokeWs) mWebService).revokeGuestAccess(getActivity(), mLock, mGuest);
                        break;
                    case RegeneratePin:
                        mWebService = new SmartHomeGuestRegeneratePinWs();
                        ((SmartHomeGuestRegeneratePinWs) mWebService).regeneratePin(getActivity(), mLock, mGuest);
                        break;
                    default:
                        break;
                }
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                // The resident error's message is stored on the service, and cancelling routes the
                // task to onCancelled, which shows that message.
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                // The certificate error code makes onCancelled show the certificate dialog, whose
                // retry reruns the same action.
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                // Any other exception is logged, and onCancelled shows the general error.
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            try {
                // Once the activity is gone or finishing, or the view is gone, nothing is shown.
                if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
                    return;
                }

                Common.hideProgressDialog(getActivity());

                // A timeout is checked first and signs the resident out; an error message comes
                // next; only then is success handled.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() > 0) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else if (mAction == GuestAction.RegeneratePin) {
                    Snackbar.make(getView(), getString(R.string.iot_lock_guest_regenerated, mGuest.getName()), Snackbar.LENGTH_LONG).show();
                } else if (getTargetFragment() instanceof Common.SmartHomeLockGuestCallback) {
                    Common.SmartHomeLockGuestCallback callback = (Common.SmartHomeLockGuestCallback) getTargetFragment();

                    if (mAction == GuestAction.Add) {
                        callback.onGuestCreated();
                    } else if (mAction == GuestAction.Update) {
                        callback.onGuestUpdated();
                    } else {
                        callback.onGuestRevoked();
                    }
                } else if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
            } catch (Exception ex) {
                Common.logException(ex);
                // Any failure while handling the result is logged and the general error is shown.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // The dialog is hidden before the isAdded check, so it does not stay up after the
                // fragment is detached.
                Common.hideProgressDialog(getActivity());

                if (!isAdded()) {
                    return;
                }

                if (mWebService != null && mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    // The retry reruns startTask with the same action and the current mGuest.
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> startTask(mAction)).show();
                } else if (mWebService != null && mWebService.getErrorMessage().length() > 0) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else {
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }
}
