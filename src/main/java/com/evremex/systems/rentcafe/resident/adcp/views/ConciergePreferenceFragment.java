/*
 * Loads a resident's concierge notification preferences from a web service, shows them and lets
 * the resident edit and save them. Two AsyncTask subclasses do the network work: PreferenceGetTask
 * fills mPreference and switches the screen to READ_ONLY, and PreferenceSetTask sends
 * mEditedPreference and then starts a fresh load. The switch listeners and most text watchers set
 * up in onCreateView write into mEditedPreference, and onPreferenceUpdated copies whichever object
 * the current mode selects back into the widgets. Only switchViewMode changes mViewMode; it
 * re-clones mEditedPreference from mPreference, restyles every control and rebuilds the options
 * menu, whose save, edit and info items follow the mode and the load state.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.ConciergePreference;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ConciergePreferenceGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ConciergePreferenceSetWs;

import java.util.ArrayList;
import java.util.Arrays;

//============= ConciergePreferenceFragment ============================================
@SuppressLint("StaticFieldLeak")
public class ConciergePreferenceFragment extends Fragment implements Common.OnBackClickListener {
    // region Properties ================================================================

    // region Constants ---------------------------------------------------------------------------
    public static final String FRAGMENT_NAME = "concierge_preference";
    // endregion

    // region Private Members ---------------------------------------------------------------------
    private ViewMode mViewMode = ViewMode.READ_ONLY;
    /**
     * The running load; refreshPreference and onStop cancel it before it is replaced or abandoned,
     * and the certificate retry in onCancelled assigns a new one.
     */
    private PreferenceGetTask mPreferenceGetTask;
    /**
     * The running save; onSaveButtonClicked cancels a previous one before starting another, onStop
     * cancels it, and the certificate retry assigns a new one.
     */
    private PreferenceSetTask mPreferenceSetTask;
    /**
     * False until a load delivers its result in onPostExecute, and set back to false by each new
     * load's onPreExecute; onPrepareOptionsMenu shows the edit action only while it is true.
     */
    private boolean mHasCompletedPreferenceGetTask = false;
    /**
     * Narrative text taken from the last handled load response and shown by the info action; null
     * or empty hides that action.
     */
    private String mCustomNarrative = "";
    /**
     * Working copy that the widgets write into and that PreferenceSetTask sends; switchViewMode
     * replaces it with a clone of mPreference on each mode change, which is how unsaved edits are
     * discarded.
     */
    private ConciergePreference mEditedPreference;
    /**
     * Last loaded preference, shown in READ_ONLY mode and compared with the working copy by
     * onBackClicked; only PreferenceGetTask's onPostExecute assigns it.
     */
    private ConciergePreference mPreference;
    // endregion

    // endregion

    // region Methods ===================================================================

    public static ConciergePreferenceFragment newInstance() {
        return new ConciergePreferenceFragment();
    }

    // region Life Cycle Methods ------------------------------------------------------------------

    // region OnCreate ------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu, onPrepareOptionsMenu and
        // onOptionsItemSelected are not invoked, so the save, edit and info actions would never
        // appear.
        setHasOptionsMenu(true);
    }
    // endregion

    // region OnCreateView --------------------------------------------------------------------

    @Override
    public View onCreateView(@NonNull LayoutInflater pInflater,
                             ViewGroup pContainer,
                             Bundle pSavedInstanceState) {
        // attachToRoot is false because the Fragment machinery adds the returned view to the
        // container itself.
        View rootView = pInflater.inflate(R.layout.fragment_concierge_preference,
                                          pContainer,
                                          false);
        ColorManager.getInstance().styleAllElementsInLayout(getContext(),
                                                            rootView.findViewById(R.id.section_fragment_concierge_preference_main));

        final TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);

        // SwipeRefresh
        SwipeRefreshLayout refreshLayout = rootView.findViewById(R.id.refresh_fragment_concierge_preference);
        // Pull-to-refresh starts a new load; its spinner stays until PreferenceGetTask's
        // onPostExecute or onAsyncTaskFailed calls setRefreshing(false). switchViewMode disables
        // this layout in EDIT mode, so a refresh cannot reload over edits in progress.
        refreshLayout.setOnRefreshListener(() -> refreshPreference());

        // Notifications: SMS Phone Number
        TextInputEditText smsPhoneNumberEditText = rootView.findViewById(R.id.txt_fragment_concierge_preference_sms_phone_number);

        // This watcher does not look at mViewMode, so every text change, including the setText
        // done by onPreferenceUpdated, is written into mEditedPreference as digits only. Example:
        // the field showing "(555) 123-4567" stores "5551234567"; onPreferenceUpdated formats the
        // stored digits for display, and onSaveButtonClicked checks the digit count.
        smsPhoneNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence pS, int pI, int pI1, int pI2) {
            }


            @Override
            public void onTextChanged(CharSequence pS, int pI, int pI1, int pI2) {
            }


            @Override
            public void afterTextChanged(Editable pEditable) {
                // Before the first load there is no working copy to write into, so text changes
                // are ignored.
                if (mEditedPreference == null) {
                    return;
                }

                if (pEditable != null) {
                    String updatedStr = pEditable.toString();
                    if (updatedStr.length() > 0) {
                        // Remove all characters except digits
                        updatedStr = updatedStr.replaceAll("[^\\d]", "");
                        updatedStr = updatedStr.replaceAll(" ", "");
                    }

                    mEditedPreference.setSMSPhoneNumber(updatedStr);
                } else {
                    // A null Editable is stored as an empty number, which onSaveButtonClicked
                    // treats as no SMS number at all.
                    mEditedPreference.setSMSPhoneNumber("");
                }
            }
        });

        // Notify a Delivery: Delivery Creation
        SwitchCompat deliveryCreationSwitch = rootView.findViewById(R.id.switch_fragment_preference_delivery_creation);

        // mViewMode is still READ_ONLY when the view is built, so this leaves the switch
        // non-clickable at first; switchViewMode later sets clickability and alpha together for
        // each switch.
        deliveryCreationSwitch.setClickable(mViewMode == ViewMode.EDIT);

        // onPreferenceUpdated calls setChecked on this switch, and CompoundButton fires this
        // listener whenever that changes the state. The EDIT check keeps such programmatic updates
        // in READ_ONLY mode from writing into mEditedPreference; in EDIT mode the value written
        // back is the one just read from mEditedPreference, so nothing changes.
        deliveryCreationSwitch.setOnCheckedChangeListener((pButtonView, pIsChecked) -> {
            // The keyboard is closed on every toggle so a focused email or phone field does not
            // keep it open; this also runs when onPreferenceUpdated changes the switch
            // programmatically.
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == ViewMode.EDIT) {
                mEditedPreference.setShouldNotifyDeliveryCreation(pIsChecked);
            }
        });

        // Notify a Delivery: Delivery Revision
        SwitchCompat deliveryRevisionSwitch = rootView.findViewById(R.id.switch_fragment_preference_delivery_revision);

        deliveryRevisionSwitch.setClickable(mViewMode == ViewMode.EDIT);

        // Same EDIT-only rule as the creation switch: only user toggles in EDIT mode reach
        // mEditedPreference.
        deliveryRevisionSwitch.setOnCheckedChangeListener((pButtonView, pIsChecked) -> {
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == ViewMode.EDIT) {
                mEditedPreference.setShouldNotifyDeliveryRevisions(pIsChecked);
            }
        });

        // Notify a Delivery: Pick-Up
        SwitchCompat deliveryPickUpSwitch = rootView.findViewById(R.id.switch_fragment_concierge_preference_notify_a_delivery_pick_up);

        deliveryPickUpSwitch.setClickable(mViewMode == ViewMode.EDIT);

        deliveryPickUpSwitch.setOnCheckedChangeListener((pButtonView, pIsChecked) -> {
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == ViewMode.EDIT) {
                mEditedPreference.setShouldNotifyDeliveryPickUp(pIsChecked);
            }
        });

        // Notify a Delivery: SMS
        SwitchCompat deliverySMSSwitch = rootView.findViewById(R.id.switch_fragment_concierge_preference_delivery_sms);

        deliverySMSSwitch.setClickable(mViewMode == ViewMode.EDIT);

        // One of the five SMS toggles that onSaveButtonClicked reads when deciding whether an SMS
        // phone number is required.
        deliverySMSSwitch.setOnCheckedChangeListener((pButtonView, pIsChecked) -> {
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == ViewMode.EDIT) {
                mEditedPreference.setShouldNotifyDeliveryBySMS(pIsChecked);
            }
        });

        // Notify a Delivery: Email
        TextInputLayout deliveryEmailInputLayout = rootView.findViewById(R.id.input_fragment_concierge_preference_delivery_email);
        TextInputEditText deliveryEmailEditText = rootView.findViewById(R.id.txt_fragment_concierge_preference_delivery_email);

        // Stores the typed text only in EDIT mode, but the validation below runs in both modes
        // against mEditedPreference's value. A null or empty address clears the error; a non-empty
        // one that Formatter.isValidEmails rejects shows the invalid_email text on the surrounding
        // TextInputLayout.
        deliveryEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence pS, int pI, int pI1, int pI2) {
            }


            @Override
            public void onTextChanged(CharSequence pS, int pI, int pI1, int pI2) {
            }


            @Override
            public void afterTextChanged(Editable pEditable) {
                if (mEditedPreference == null) {
                    return;
                }

                if (mViewMode == ViewMode.EDIT) {
                    // In READ_ONLY mode the text set by onPreferenceUpdated is not stored, since
                    // mEditedPreference already holds a clone of the same values.
                    mEditedPreference.setDeliveryNotificationEmail(pEditable.toString());
                }

                if (mEditedPreference.getDeliveryNotificationEmail() != null &&
                    mEditedPreference.getDeliveryNotificationEmail().length() > 0 &&
                    !Formatter.isValidEmails(mEditedPreference.getDeliveryNotificationEmail())) {
                    // The error line is turned on before its text is set; the else branch clears
                    // the text before turning the line off, so no stale message is left behind.
                    deliveryEmailInputLayout.setErrorEnabled(true);
                    deliveryEmailInputLayout.setError(getString(R.string.invalid_email));
                } else {
                    deliveryEmailInputLayout.setError(null);
                    deliveryEmailInputLayout.setErrorEnabled(false);
                }
            }
        });

        // Notify a Pick-Up: Creation
        SwitchCompat pickUpCreationSwitch = rootView.findViewById(R.id.switch_fragment_concierge_preference_notify_a_pick_up_creation);

        pickUpCreationSwitch.setClickable(mViewMode == ViewMode.EDIT);

        pickUpCreationSwitch.setOnCheckedChangeListener((pButtonView, pIsChecked) -> {
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == ViewMode.EDIT) {
                mEditedPreference.setShouldNotifyOutsidePartyCreation(pIsChecked);
            }
        });

        // Notify a Pick-Up: Revisions
        SwitchCompat pickUpRevisionSwitch = rootView.findViewById(R.id.switch_fragment_concierge_preference_notify_a_pick_up_revisions);

        pickUpRevisionSwitch.setClickable(mViewMode == ViewMode.EDIT);

        pickUpRevisionSwitch.setOnCheckedChangeListener((pButtonView, pIsChecked) -> {
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == ViewMode.EDIT) {
                mEditedPreference.setShouldNotifyOutsidePartyRevisions(pIsChecked);
            }
        });

        // Notify a Pick-Up: Pick-Up
        SwitchCompat pickUpCompletionSwitch = rootView.findViewById(R.id.switch_fragment_concierge_preference_notify_a_pick_up_completion);

        pickUpCompletionSwitch.setClickable(mViewMode == ViewMode.EDIT);

        pickUpCompletionSwitch.setOnCheckedChangeListener((pButtonView, pIsChecked) -> {
            if (mViewMode == ViewMode.EDIT) {
                mEditedPreference.setShouldNotifyOutsidePartyPickUp(pIsChecked);
            }
        });

        // Notify a Pick-Up: SMS
        SwitchCompat pickUpSMSSwitch = rootView.findViewById(R.id.switch_fragment_concierge_preference_pick_up_sms);

        pickUpSMSSwitch.setClickable(mViewMode == ViewMode.EDIT);

        pickUpSMSSwitch.setOnCheckedChangeListener((pButtonView, pIsChecked) -> {
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == ViewMode.EDIT) {
                mEditedPreference.setShouldNotifyOutsidePartyBySMS(pIsChecked);
            }
        });

        // Notify a Pick-Up: Email
        TextInputLayout pickUpEmailInputLayout = rootView.findViewById(R.id.input_fragment_concierge_preference_pick_up_email);
        TextInputEditText pickUpEmailEditText = rootView.findViewById(R.id.txt_fragment_concierge_preference_pick_up_email);

        // Same pattern as the delivery email watcher, writing the pick-up address and validating
        // it in both modes.
        pickUpEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence pS, int pI, int pI1, int pI2) {
            }


            @Override
            public void onTextChanged(CharSequence pS, int pI, int pI1, int pI2) {
            }


            @Override
            public void afterTextChanged(Editable pEditable) {
                if (mEditedPreference == null) {
                    return;
                }

                if (mViewMode == ViewMode.EDIT) {
                    // Stored only in EDIT mode, so programmatic text in READ_ONLY mode does not
                    // change the working copy.
                    mEditedPreference.setOutsidePartyNotificationEmail(pEditable.toString());
                }

                if (mEditedPreference.getOutsidePartyNotificationEmail() != null &&
                    mEditedPreference.getOutsidePartyNotificationEmail().length() > 0 &&
                    !Formatter.isValidEmails(mEditedPreference.getOutsidePartyNotificationEmail())) {
                    pickUpEmailInputLayout.setErrorEnabled(true);
                    pickUpEmailInputLayout.setError(getString(R.string.invalid_email));
                } else {
                    pickUpEmailInputLayout.setError(null);
                    pickUpEmailInputLayout.setErrorEnabled(false);
                }
            }
        });

        // Keys Tracking
        final ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
        // The profile flag is read once, when the view is created; hideKeys is captured by the key
        // listeners below, so the switches of a hidden keys section never write into
        // mEditedPreference even though onPreferenceUpdated still sets their checked state.
        final boolean hideKeys = residentProfile.shouldHideConciergeKeyTracking();

        View keysSection = rootView.findViewById(R.id.section_fragment_concierge_preference_keys);

        // GONE removes the whole keys section from the layout rather than just hiding it, so the
        // sections below move up.
        keysSection.setVisibility(hideKeys ? View.GONE : View.VISIBLE);

        // Keys Tracking: Notify Keys Picked Up
        SwitchCompat keysPickedUpSwitch = rootView.findViewById(R.id.switch_fragment_concierge_preference_notify_keys_picked_up);

        keysPickedUpSwitch.setClickable(mViewMode == ViewMode.EDIT);

        keysPickedUpSwitch.setOnCheckedChangeListener((pButtonView, pIsChecked) -> {
            Common.hideSoftKeyboard(getActivity());

            // Both conditions are needed: the mode check blocks programmatic updates and the
            // hideKeys check blocks writes from a section the profile hides.
            if (mViewMode == ViewMode.EDIT && !hideKeys) {
                mEditedPreference.setShouldNotifyKeyPickUp(pIsChecked);
            }
        });

        // Keys Tracking: Notify Keys Returned
        SwitchCompat keysReturnedSwitch = rootView.findViewById(R.id.switch_fragment_concierge_preference_notify_keys_returned);

        keysReturnedSwitch.setClickable(mViewMode == ViewMode.EDIT);

        keysReturnedSwitch.setOnCheckedChangeListener((pButtonView, pIsChecked) -> {
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == ViewMode.EDIT && !hideKeys) {
                mEditedPreference.setShouldNotifyKeyReturn(pIsChecked);
            }
        });

        // Keys Tracking: Notify Keys Picked Up In Bulk
        SwitchCompat keysPickedUpInBulkSwitch = rootView.findViewById(R.id.switch_fragment_concierge_preference_notify_keys_picked_up_in_bulk);

        keysPickedUpInBulkSwitch.setClickable(mViewMode == ViewMode.EDIT);

        keysPickedUpInBulkSwitch.setOnCheckedChangeListener((pButtonView, pIsChecked) -> {
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == ViewMode.EDIT && !hideKeys) {
                mEditedPreference.setShouldNotifyKeyPickUpInBulk(pIsChecked);
            }
        });

        // Keys Tracking: Notify Keys Returned In Bulk
        SwitchCompat keysReturnedInBulkSwitch = rootView.findViewById(R.id.switch_fragment_concierge_preference_notify_keys_returned_in_bulk);

        keysReturnedInBulkSwitch.setClickable(mViewMode == ViewMode.EDIT);

        keysReturnedInBulkSwitch.setOnCheckedChangeListener((pButtonView, pIsChecked) -> {
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == ViewMode.EDIT && !hideKeys) {
                mEditedPreference.setShouldNotifyKeyReturnInBulk(pIsChecked);
            }
        });

        // Keys Tracking: SMS
        SwitchCompat keysSMSSwitch = rootView.findViewById(R.id.switch_fragment_concierge_preference_keys_sms);

        keysSMSSwitch.setClickable(mViewMode == ViewMode.EDIT);

        // The keys SMS toggle; onSaveButtonClicked counts it among the SMS options that make a
        // phone number mandatory.
        keysSMSSwitch.setOnCheckedChangeListener((pButtonView, pIsChecked) -> {
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == ViewMode.EDIT && !hideKeys) {
                mEditedPreference.setShouldNotifyKeyReturnBySMS(pIsChecked);
            }
        });

        // Keys Tracking: Email
        TextInputLayout keysEmailInputLayout = rootView.findViewById(R.id.input_fragment_concierge_preference_keys_email);
        TextInputEditText keysEmailEditText = rootView.findViewById(R.id.txt_fragment_concierge_preference_keys_email);

        // Unlike the delivery and pick-up watchers this one has no early return; the null test is
        // folded into both conditions, so with no working copy the store is skipped and the error
        // is cleared.
        keysEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence pS, int pI, int pI1, int pI2) {
            }


            @Override
            public void onTextChanged(CharSequence pS, int pI, int pI1, int pI2) {
            }


            @Override
            public void afterTextChanged(Editable pEditable) {
                if (mViewMode == ViewMode.EDIT && mEditedPreference != null) {
                    // Written only in EDIT mode and only once a working copy exists.
                    mEditedPreference.setKeyNotificationEmail(pEditable.toString());
                }

                if (mEditedPreference != null && mEditedPreference.getKeyNotificationEmail() != null &&
                    mEditedPreference.getKeyNotificationEmail().length() > 0 &&
                    !Formatter.isValidEmails(mEditedPreference.getKeyNotificationEmail())) {
                    keysEmailInputLayout.setErrorEnabled(true);
                    keysEmailInputLayout.setError(getString(R.string.invalid_email));
                } else {
                    keysEmailInputLayout.setError(null);
                    keysEmailInputLayout.setErrorEnabled(false);
                }
            }
        });

        // In-Home Service
        View inHomeDeliverySection = rootView.findViewById(R.id.section_fragment_concierge_preference_in_home_delivery);

        // Only this section's visibility follows shouldHideConciergeInHomeDelivery; the two
        // in-home listeners below check the mode alone, not the hide flag.
        inHomeDeliverySection.setVisibility(residentProfile.shouldHideConciergeInHomeDelivery() ?
                                            View.GONE :
                                            View.VISIBLE);

        // In-Home Service: Approved
        SwitchCompat inHomeApprovedSwitch = rootView.findViewById(R.id.switch_fragment_concierge_preference_in_home_delivery_approved);

        inHomeApprovedSwitch.setClickable(mViewMode == ViewMode.EDIT);

        inHomeApprovedSwitch.setOnCheckedChangeListener((pButtonView, pIsChecked) -> {
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == ViewMode.EDIT) {
                mEditedPreference.setIsInHomeDeliveryApproved(pIsChecked);
            }
        });

        // In-Home Service: Refrigerate Perishables
        SwitchCompat refrigeratePerishablesSwitch = rootView.findViewById(R.id.switch_fragment_concierge_preference_refrigerate_perishables);

        refrigeratePerishablesSwitch.setClickable(mViewMode == ViewMode.EDIT);

        refrigeratePerishablesSwitch.setOnCheckedChangeListener((pButtonView, pIsChecked) -> {
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == ViewMode.EDIT) {
                mEditedPreference.setShouldRefrigeratePerishables(pIsChecked);
            }
        });

        // Guest
        final boolean hideGuest = residentProfile.getConciergeConnectVersion() < 9.8 ||
                                  residentProfile.shouldHideConciergeAuthorizedGuest();
        // hideGuest is true when getConciergeConnectVersion() is below 9.8 or the profile hides
        // authorized guests. Example: 9.4 hides the section whatever the flag says; 9.8 shows it
        // unless the flag is set.
        View guestSection = rootView.findViewById(R.id.section_fragment_concierge_preference_guest);

        // The guest listeners capture the same hideGuest value, so switches in a hidden guest
        // section never write into the working copy.
        guestSection.setVisibility(hideGuest ? View.GONE : View.VISIBLE);

        // Guest: Sign-In Notification
        SwitchCompat guestSignInSwitch = rootView.findViewById(R.id.switch_fragment_concierge_preference_guest_sign_in);

        guestSignInSwitch.setClickable(mViewMode == ViewMode.EDIT);

        guestSignInSwitch.setOnCheckedChangeListener((pButtonView, pIsChecked) -> {
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == ViewMode.EDIT && !hideGuest) {
                mEditedPreference.setShouldNotifyGuestSignIn(pIsChecked);
            }
        });

        // Guest: Sign-Out Notification
        SwitchCompat guestSignOutSwitch = rootView.findViewById(R.id.switch_fragment_concierge_preference_guest_sign_out);

        guestSignOutSwitch.setClickable(mViewMode == ViewMode.EDIT);

        guestSignOutSwitch.setOnCheckedChangeListener((pButtonView, pIsChecked) -> {
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == ViewMode.EDIT && !hideGuest) {
                mEditedPreference.setShouldNotifyGuestSignOut(pIsChecked);
            }
        });

        // Guest: SMS
        SwitchCompat guestSMSSwitch = rootView.findViewById(R.id.switch_fragment_concierge_preference_guest_sms);

        guestSMSSwitch.setClickable(mViewMode == ViewMode.EDIT);

        // The guest SMS toggle is another of the five SMS options checked when saving.
        guestSMSSwitch.setOnCheckedChangeListener((pButtonView, pIsChecked) -> {
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == ViewMode.EDIT && !hideGuest) {
                mEditedPreference.setShouldNotifyGuestBySMS(pIsChecked);
            }
        });

        // Guest: Email
        TextInputLayout guestEmailInputLayout = rootView.findViewById(R.id.input_fragment_concierge_preference_guest_email);
        TextInputEditText guestEmailEditText = rootView.findViewById(R.id.txt_fragment_concierge_preference_guest_email);

        // Stores the text in EDIT mode; the validation below checks mEditedPreference for null
        // itself before reading the address.
        guestEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence pS, int pI, int pI1, int pI2) {
            }


            @Override
            public void onTextChanged(CharSequence pS, int pI, int pI1, int pI2) {
            }


            @Override
            public void afterTextChanged(Editable pEditable) {
                if (mViewMode == ViewMode.EDIT) {
                    mEditedPreference.setGuestNotificationEmail(pEditable.toString());
                }

                // With no working copy, or with a null or empty address, the else branch runs and
                // any earlier error is cleared.
                if (mEditedPreference != null && mEditedPreference.getGuestNotificationEmail() != null &&
                    mEditedPreference.getGuestNotificationEmail().length() > 0 &&
                    !Formatter.isValidEmails(mEditedPreference.getGuestNotificationEmail())) {
                    guestEmailInputLayout.setErrorEnabled(true);
                    guestEmailInputLayout.setError(getString(R.string.invalid_email));
                } else {
                    guestEmailInputLayout.setError(null);
                    guestEmailInputLayout.setErrorEnabled(false);
                }
            }
        });

        // Reservation
        final boolean hideReservation = residentProfile.getConciergeConnectVersion() < 9.8;
        // The reservation section depends only on the version: a value of 9.7 hides it and 9.8
        // shows it. Each reservation listener below checks the same captured flag.
        View reservationSection = rootView.findViewById(R.id.section_fragment_concierge_preference_reservation);

        reservationSection.setVisibility(hideReservation ? View.GONE : View.VISIBLE);

        // Reservation: Creation
        SwitchCompat reservationCreationSwitch = rootView.findViewById(R.id.switch_fragment_concierge_preference_reservation_creation);

        reservationCreationSwitch.setClickable(mViewMode == ViewMode.EDIT);

        reservationCreationSwitch.setOnCheckedChangeListener((pButtonView, pIsChecked) -> {
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == ViewMode.EDIT && !hideReservation) {
                mEditedPreference.setShouldNotifyReservationCreation(pIsChecked);
            }
        });

        // Reservation: Confirm
        SwitchCompat reservationConfirmSwitch = rootView.findViewById(R.id.switch_fragment_concierge_preference_reservation_confirm);

        reservationConfirmSwitch.setClickable(mViewMode == ViewMode.EDIT);

        reservationConfirmSwitch.setOnCheckedChangeListener((pButtonView, pIsChecked) -> {
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == ViewMode.EDIT && !hideReservation) {
                mEditedPreference.setShouldNotifyReservationConfirm(pIsChecked);
            }
        });

        // Reservation: Completed
        SwitchCompat reservationCompletedSwitch = rootView.findViewById(R.id.switch_fragment_concierge_preference_reservation_complete);

        reservationCompletedSwitch.setClickable(mViewMode == ViewMode.EDIT);

        reservationCompletedSwitch.setOnCheckedChangeListener((pButtonView, pIsChecked) -> {
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == ViewMode.EDIT && !hideReservation) {
                mEditedPreference.setShouldNotifyReservationComplete(pIsChecked);
            }
        });

        // Reservation: Cancelled
        SwitchCompat reservationCancelledSwitch = rootView.findViewById(R.id.switch_fragment_concierge_preference_reservation_cancel);

        reservationCancelledSwitch.setClickable(mViewMode == ViewMode.EDIT);

        reservationCancelledSwitch.setOnCheckedChangeListener((pButtonView, pIsChecked) -> {
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == ViewMode.EDIT && !hideReservation) {
                mEditedPreference.setShouldNotifyReservationCancel(pIsChecked);
            }
        });

        // Reservation: Approval
        SwitchCompat reservationApprovalSwitch = rootView.findViewById(R.id.switch_fragment_concierge_preference_reservation_approval);

        reservationApprovalSwitch.setClickable(mViewMode == ViewMode.EDIT);

        reservationApprovalSwitch.setOnCheckedChangeListener((pButtonView, pIsChecked) -> {
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == ViewMode.EDIT && !hideReservation) {
                mEditedPreference.setShouldNotifyReservationApproval(pIsChecked);
            }
        });

        // Reservation: Deny
        SwitchCompat reservationDenySwitch = rootView.findViewById(R.id.switch_fragment_concierge_preference_reservation_deny);

        reservationDenySwitch.setClickable(mViewMode == ViewMode.EDIT);

        reservationDenySwitch.setOnCheckedChangeListener((pButtonView, pIsChecked) -> {
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == ViewMode.EDIT && !hideReservation) {
                mEditedPreference.setShouldNotifyReservationDeny(pIsChecked);
            }
        });

        // Reservation: SMS
        SwitchCompat reservationSMSSwitch = rootView.findViewById(R.id.switch_fragment_concierge_preference_reservation_sms);

        reservationSMSSwitch.setClickable(mViewMode == ViewMode.EDIT);

        // The reservation SMS toggle completes the five SMS options that make a phone number
        // mandatory on save.
        reservationSMSSwitch.setOnCheckedChangeListener((pButtonView, pIsChecked) -> {
            Common.hideSoftKeyboard(getActivity());

            if (mViewMode == ViewMode.EDIT && !hideReservation) {
                mEditedPreference.setShouldNotifyReservationBySMS(pIsChecked);
            }
        });

        // Reservation: Email
        TextInputLayout reservationEmailInputLayout = rootView.findViewById(R.id.input_fragment_concierge_preference_reservation_email);
        TextInputEditText reservationEmailEditText = rootView.findViewById(R.id.txt_fragment_concierge_preference_reservation_email);

        reservationEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence pS, int pI, int pI1, int pI2) {
            }


            @Override
            public void onTextChanged(CharSequence pS, int pI, int pI1, int pI2) {
            }


            @Override
            public void afterTextChanged(Editable pEditable) {
                // Without a working copy there is nothing to store or validate, so the watcher
                // returns and any earlier error stays as it was.
                if (mEditedPreference == null) {
                    return;
                }

                if (mViewMode == ViewMode.EDIT) {
                    // Stored only in EDIT mode; the validation after it runs in both modes.
                    mEditedPreference.setReservationNotificationEmail(pEditable.toString());
                }

                if (mEditedPreference.getReservationNotificationEmail() != null &&
                    mEditedPreference.getReservationNotificationEmail().length() > 0 &&
                    !Formatter.isValidEmails(mEditedPreference.getReservationNotificationEmail())) {
                    reservationEmailInputLayout.setErrorEnabled(true);
                    reservationEmailInputLayout.setError(getString(R.string.invalid_email));
                } else {
                    reservationEmailInputLayout.setError(null);
                    reservationEmailInputLayout.setErrorEnabled(false);
                }
            }
        });

        // Every widget starts unpopulated; values arrive when PreferenceGetTask finishes and
        // switchViewMode calls onPreferenceUpdated.
        return rootView;
    }
    // endregion

    // region OnActivityCreated ---------------------------------------------------------------
    @Override
    public void onActivityCreated(Bundle pSavedInstanceState) {
        super.onActivityCreated(pSavedInstanceState);

        // Track this screen
        Common.logAnalyticContentView(getActivity(),
                                      this.getClass().getSimpleName(),
                                      Common.AnalyticsContentType.Concierge.name());

        // The first load starts here because onActivityCreated runs after onCreateView;
        // PreferenceGetTask.onPreExecute needs getView() to find the progress bar and main
        // section.
        refreshPreference();
    }
    // endregion

    // region OnResume ------------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();

        Common.checkUserInactivity(getActivity());
        // The title is set through Common on every resume, and the action bar's own title is
        // hidden below so it does not show twice.
        Common.setCustomTitle(getActivity(), getString(R.string.menu_concierge_preferences));

        // Reset the support action bar
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            // Gives the bar the dark content background, hides its built-in title and shows the up
            // indicator; passing null to setHomeAsUpIndicator restores the theme's default
            // indicator until switchViewMode sets the close icon for EDIT mode.
            ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            supportActionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getContext(),
                                                                                                         R.color.background_dark_content)));
            supportActionBar.setDisplayShowTitleEnabled(false);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeAsUpIndicator(null);
            supportActionBar.setTitle("");
        }

        // setStatusBarColor exists only from API 21, and the window must have
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS for that color to be drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(),
                                                                         R.color.background_dark_content));
        }
    }
    // endregion

    // region OnStop --------------------------------------------------------------------------
    @Override
    public void onStop() {
        // Cancelling with cancel(true) makes AsyncTask call onCancelled instead of onPostExecute
        // for whichever task is still running once the screen is stopped.
        try {
            if (mPreferenceGetTask != null) {
                mPreferenceGetTask.cancel(true);
            }

            if (mPreferenceSetTask != null) {
                mPreferenceSetTask.cancel(true);
            }
        } catch (Exception e) {
            // A failure while cancelling is only logged, so super.onStop still runs.
            Common.logException(e);
        }

        super.onStop();
    }
    // endregion

    // endregion

    // region Options Menu Methods ----------------------------------------------------------------

    // region OnCreateOptionsMenu -------------------------------------------------------------
    @Override
    public void onCreateOptionsMenu(Menu pMenu, MenuInflater pInflater) {
        // Inflates the save, edit and info items; their visibility is decided afterwards in
        // onPrepareOptionsMenu.
        pInflater.inflate(R.menu.fragment_concierge_preference, pMenu);
    }
    // endregion

    // region OnPrepareOptionsMenu ------------------------------------------------------------
    @Override
    public void onPrepareOptionsMenu(Menu pMenu) {
        // Runs after every invalidateOptionsMenu call, which switchViewMode and both tasks make,
        // so item visibility follows the current mode and load state.
        for (int i = 0; i < pMenu.size(); i++) {
            MenuItem menuItem = pMenu.getItem(i);

            switch (menuItem.getItemId()) {
                case R.id.action_save:
                    // Save is offered only in EDIT mode.
                    menuItem.setVisible(mViewMode == ViewMode.EDIT);

                    if (menuItem.getActionView() != null) {
                        // A menu item with a custom action view does not deliver its clicks to
                        // onOptionsItemSelected, so the same action is wired to the view directly;
                        // items without an action view are handled in onOptionsItemSelected
                        // instead.
                        menuItem.getActionView().setOnClickListener(pView -> onSaveButtonClicked());
                    }

                    break;
                case R.id.action_edit:
                    // Edit needs READ_ONLY mode, a completed load, an attached view and no running
                    // pull-to-refresh. Example: right after launch mHasCompletedPreferenceGetTask
                    // is still false, so edit stays hidden even though the mode is READ_ONLY.
                    menuItem.setVisible(mViewMode == ViewMode.READ_ONLY && mHasCompletedPreferenceGetTask &&
                                        getView() != null &&
                                        !((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_preference))
                                                .isRefreshing());

                    if (menuItem.getActionView() != null) {
                        menuItem.getActionView().setOnClickListener(pView -> switchViewMode(ViewMode.EDIT));
                    }

                    break;
                case R.id.action_info:
                    // This is the same item as menuItem, fetched again by index.
                    final MenuItem infoIcon = pMenu.getItem(i);
                    infoIcon.setVisible(mCustomNarrative != null && mCustomNarrative.length() > 0 &&
                                        mViewMode == ViewMode.READ_ONLY);
                    break;
            }
        }
    }
    // endregion

    // region OnOptionsItemSelected -----------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem pMenuItem) {
        // handled starts true and only the fall-through branch clears it, so the superclass sees
        // only items this fragment does not own.
        boolean handled = true;

        if (pMenuItem.getItemId() == R.id.action_info) {
            // The info dialog opens only when there is narrative text, which onPrepareOptionsMenu
            // also requires for the item to be visible.
            if (mCustomNarrative != null && mCustomNarrative.length() > 0) {
                Common.createInformationDialog(getActivity(), "", mCustomNarrative);
            }
        } else if (pMenuItem.getItemId() == R.id.action_edit) {
            switchViewMode(ViewMode.EDIT);
        } else if (pMenuItem.getItemId() == R.id.action_save) {
            onSaveButtonClicked();
        } else {
            handled = false;
        }

        return handled || super.onOptionsItemSelected(pMenuItem);
    }
    // endregion

    // endregion

    // region Private Methods ---------------------------------------------------------------------

    // region ConfirmCancelEdit ---------------------------------------------------------------
    private void confirmCancelEdit() {
        // The keyboard is closed before the dialog so it does not cover it.
        Common.hideSoftKeyboard(getActivity());

        // OK calls switchViewMode(READ_ONLY), which replaces mEditedPreference with a fresh clone
        // of mPreference and so discards the edits; Cancel only closes the dialog and leaves EDIT
        // mode in place.
        Common.createWarningDialog(getActivity(),
                                   "",
                                   getString(R.string.discard_your_changes),
                                   getString(android.R.string.ok),
                                   getString(android.R.string.cancel),
                                   (pDialogInterface, pI) -> switchViewMode(ViewMode.READ_ONLY),
                                   (pDialogInterface, pI) -> pDialogInterface.dismiss());
    }
    // endregion

    // region SwitchViewMode ------------------------------------------------------------------
    private void switchViewMode(final ViewMode pViewMode) {
        // Set first, because onPrepareOptionsMenu and onPreferenceUpdated, both reached at the end
        // of this method, read mViewMode.
        mViewMode = pViewMode;

        // Both modes start from a clone of mPreference, so any earlier edits are dropped. If
        // nothing has loaded yet, a blank ConciergePreference is used, so the listeners that call
        // mEditedPreference without a null check still have an object.
        mEditedPreference = mPreference != null ? mPreference.clone() : new ConciergePreference();

        // Update the home indicator of the support action bar
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

            // Resource id 0 restores the theme's default up indicator in READ_ONLY mode; EDIT mode
            // shows the close icon, and onBackClicked decides what leaving does.
            supportActionBar.setHomeAsUpIndicator(mViewMode == ViewMode.READ_ONLY ?
                                                  0 :
                                                  R.drawable.ic_action_close_light);
        }

        // Without a view all styling is skipped, but the mode and working copy are still replaced
        // and the menu and widgets are still refreshed below.
        if (getView() != null) {
            // Focus moves to the refresh layout so no edit text that is about to be disabled keeps
            // it; disabling the layout in EDIT mode stops pull-to-refresh from reloading over
            // unsaved edits.
            getView().findViewById(R.id.refresh_fragment_concierge_preference).requestFocus();
            getView().findViewById(R.id.refresh_fragment_concierge_preference)
                    .setEnabled(mViewMode == ViewMode.READ_ONLY);

            // SMS
            getView().findViewById(R.id.txt_fragment_concierge_preference_sms_phone_number)
                    .setEnabled(pViewMode == ViewMode.EDIT);

            // Labels
            int labelsColor = ColorManager.getInstance()
                                          .getColor(getActivity(),
                                                    pViewMode == ViewMode.EDIT ?
                                                    R.color.c_light_x3 :
                                                    R.color.c_light_x1);

            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_notify_a_delivery_creation)).setTextColor(
                    labelsColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_notify_a_delivery_revisions)).setTextColor(
                    labelsColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_notify_a_delivery_pick_up)).setTextColor(
                    labelsColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_delivery_sms)).setTextColor(labelsColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_notify_a_pick_up_creation)).setTextColor(
                    labelsColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_notify_a_pick_up_revisions)).setTextColor(
                    labelsColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_notify_a_pick_up_completion)).setTextColor(
                    labelsColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_pick_up_sms)).setTextColor(labelsColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_notify_keys_picked_up)).setTextColor(labelsColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_notify_keys_returned)).setTextColor(labelsColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_notify_keys_picked_up_in_bulk)).setTextColor(
                    labelsColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_notify_keys_returned_in_bulk)).setTextColor(
                    labelsColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_keys_sms)).setTextColor(labelsColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_in_home_delivery_approved)).setTextColor(
                    labelsColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_refrigerate_perishables)).setTextColor(
                    labelsColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_guest_sign_in)).setTextColor(labelsColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_guest_sign_out)).setTextColor(labelsColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_guest_sms)).setTextColor(labelsColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_reservation_creation)).setTextColor(labelsColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_reservation_confirm)).setTextColor(labelsColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_reservation_complete)).setTextColor(labelsColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_reservation_cancel)).setTextColor(labelsColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_reservation_approval)).setTextColor(labelsColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_reservation_deny)).setTextColor(labelsColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_reservation_sms)).setTextColor(labelsColor);

            // Notify a Delivery
            getView().findViewById(R.id.switch_fragment_preference_delivery_creation)
                    .setClickable(pViewMode == ViewMode.EDIT);
            // Switches are drawn at 40% opacity in READ_ONLY and fully opaque in EDIT, next to the
            // clickability set just above; each switch below repeats this pair, the labels above
            // change color with the mode, and each email field is enabled only in EDIT.
            getView().findViewById(R.id.switch_fragment_preference_delivery_creation)
                    .setAlpha(pViewMode == ViewMode.EDIT ? 1f : .4f);

            getView().findViewById(R.id.switch_fragment_preference_delivery_revision)
                    .setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_preference_delivery_revision)
                    .setAlpha(pViewMode == ViewMode.EDIT ? 1f : .4f);

            getView().findViewById(R.id.switch_fragment_concierge_preference_notify_a_delivery_pick_up)
                    .setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_preference_notify_a_delivery_pick_up)
                    .setAlpha(pViewMode == ViewMode.EDIT ? 1f : .4f);

            getView().findViewById(R.id.switch_fragment_concierge_preference_delivery_sms)
                    .setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_preference_delivery_sms)
                    .setAlpha(pViewMode == ViewMode.EDIT ? 1f : .4f);

            getView().findViewById(R.id.txt_fragment_concierge_preference_delivery_email)
                    .setEnabled(pViewMode == ViewMode.EDIT);

            // Notify a Pick-Up
            getView().findViewById(R.id.switch_fragment_concierge_preference_notify_a_pick_up_creation)
                    .setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_preference_notify_a_pick_up_creation)
                    .setAlpha(pViewMode == ViewMode.EDIT ? 1f : .4f);

            getView().findViewById(R.id.switch_fragment_concierge_preference_notify_a_pick_up_revisions)
                    .setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_preference_notify_a_pick_up_revisions)
                    .setAlpha(pViewMode == ViewMode.EDIT ? 1f : .4f);

            getView().findViewById(R.id.switch_fragment_concierge_preference_notify_a_pick_up_completion)
                    .setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_preference_notify_a_pick_up_completion)
                    .setAlpha(pViewMode == ViewMode.EDIT ? 1f : .4f);

            getView().findViewById(R.id.switch_fragment_concierge_preference_pick_up_sms)
                    .setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_preference_pick_up_sms)
                    .setAlpha(pViewMode == ViewMode.EDIT ? 1f : .4f);

            getView().findViewById(R.id.txt_fragment_concierge_preference_pick_up_email)
                    .setEnabled(pViewMode == ViewMode.EDIT);

            // Keys Tracking
            getView().findViewById(R.id.switch_fragment_concierge_preference_notify_keys_picked_up)
                    .setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_preference_notify_keys_picked_up)
                    .setAlpha(pViewMode == ViewMode.EDIT ? 1f : .4f);

            getView().findViewById(R.id.switch_fragment_concierge_preference_notify_keys_returned)
                    .setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_preference_notify_keys_returned)
                    .setAlpha(pViewMode == ViewMode.EDIT ? 1f : .4f);

            getView().findViewById(R.id.switch_fragment_concierge_preference_notify_keys_picked_up_in_bulk)
                    .setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_preference_notify_keys_picked_up_in_bulk)
                    .setAlpha(pViewMode == ViewMode.EDIT ? 1f : .4f);

            getView().findViewById(R.id.switch_fragment_concierge_preference_notify_keys_returned_in_bulk)
                    .setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_preference_notify_keys_returned_in_bulk)
                    .setAlpha(pViewMode == ViewMode.EDIT ? 1f : .4f);

            getView().findViewById(R.id.switch_fragment_concierge_preference_keys_sms)
                    .setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_preference_keys_sms)
                    .setAlpha(pViewMode == ViewMode.EDIT ? 1f : .4f);

            getView().findViewById(R.id.txt_fragment_concierge_preference_keys_email).setEnabled(pViewMode == ViewMode.EDIT);

            // In-Home Service
            getView().findViewById(R.id.switch_fragment_concierge_preference_in_home_delivery_approved)
                    .setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_preference_in_home_delivery_approved)
                    .setAlpha(pViewMode == ViewMode.EDIT ? 1f : .4f);

            getView().findViewById(R.id.switch_fragment_concierge_preference_refrigerate_perishables)
                    .setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_preference_refrigerate_perishables)
                    .setAlpha(pViewMode == ViewMode.EDIT ? 1f : .4f);

            // The in-home drop-downs and their spinners are both disabled and made non-clickable
            // outside EDIT, while the switches above stay enabled and rely on clickability and
            // alpha.
            getView().findViewById(R.id.spinner_fragment_concierge_preference_dry_cleaning)
                    .setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.spinner_fragment_concierge_preference_dry_cleaning)
                    .setEnabled(pViewMode == ViewMode.EDIT);

            getView().findViewById(R.id.dd_fragment_concierge_preference_dry_cleaning)
                    .setEnabled(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.dd_fragment_concierge_preference_dry_cleaning)
                    .setClickable(pViewMode == ViewMode.EDIT);

            getView().findViewById(R.id.dd_fragment_concierge_preference_other).setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.dd_fragment_concierge_preference_other).setEnabled(pViewMode == ViewMode.EDIT);

            getView().findViewById(R.id.spinner_fragment_concierge_preference_other).setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.spinner_fragment_concierge_preference_other).setEnabled(pViewMode == ViewMode.EDIT);

            // Guest: Sign-In
            getView().findViewById(R.id.switch_fragment_concierge_preference_guest_sign_in)
                    .setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_preference_guest_sign_in)
                    .setAlpha(pViewMode == ViewMode.EDIT ? 1f : .4f);

            // Guest: Sign-Out
            getView().findViewById(R.id.switch_fragment_concierge_preference_guest_sign_out)
                    .setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_preference_guest_sign_out)
                    .setAlpha(pViewMode == ViewMode.EDIT ? 1f : .4f);

            // Guest: SMS
            getView().findViewById(R.id.switch_fragment_concierge_preference_guest_sms)
                    .setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_preference_guest_sms)
                    .setAlpha(pViewMode == ViewMode.EDIT ? 1f : .4f);

            // Guest: Email
            getView().findViewById(R.id.txt_fragment_concierge_preference_guest_email).setEnabled(pViewMode == ViewMode.EDIT);

            // Reservation: Creation
            getView().findViewById(R.id.switch_fragment_concierge_preference_reservation_creation)
                    .setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_preference_reservation_creation)
                    .setAlpha(pViewMode == ViewMode.EDIT ? 1f : .4f);

            // Reservation: Confirm
            getView().findViewById(R.id.switch_fragment_concierge_preference_reservation_confirm)
                    .setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_preference_reservation_confirm)
                    .setAlpha(pViewMode == ViewMode.EDIT ? 1f : .4f);

            // Reservation: Completed
            getView().findViewById(R.id.switch_fragment_concierge_preference_reservation_complete)
                    .setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_preference_reservation_complete)
                    .setAlpha(pViewMode == ViewMode.EDIT ? 1f : .4f);

            // Reservation: Cancelled
            getView().findViewById(R.id.switch_fragment_concierge_preference_reservation_cancel)
                    .setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_preference_reservation_cancel)
                    .setAlpha(pViewMode == ViewMode.EDIT ? 1f : .4f);

            // Reservation: Approval
            getView().findViewById(R.id.switch_fragment_concierge_preference_reservation_approval)
                    .setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_preference_reservation_approval)
                    .setAlpha(pViewMode == ViewMode.EDIT ? 1f : .4f);

            // Reservation: Deny
            getView().findViewById(R.id.switch_fragment_concierge_preference_reservation_deny)
                    .setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_preference_reservation_deny)
                    .setAlpha(pViewMode == ViewMode.EDIT ? 1f : .4f);

            // Reservation: SMS
            getView().findViewById(R.id.switch_fragment_concierge_preference_reservation_sms)
                    .setClickable(pViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_preference_reservation_sms)
                    .setAlpha(pViewMode == ViewMode.EDIT ? 1f : .4f);

            // Reservation: Email
            getView().findViewById(R.id.txt_fragment_concierge_preference_reservation_email).setEnabled(pViewMode == ViewMode.EDIT);
        }

        // The menu is rebuilt so save and edit follow the new mode before the widgets are
        // refilled.
        getActivity().invalidateOptionsMenu();

        // Refills every widget from the object the new mode selects.
        onPreferenceUpdated();
    }
    // endregion

    // region OnPreferenceUpdated -------------------------------------------------------------
    private void onPreferenceUpdated() {
        try {
            // Picks mPreference in READ_ONLY and mEditedPreference in EDIT; if that object is null
            // nothing is shown. Example: in EDIT before any load, switchViewMode has already
            // supplied a blank mEditedPreference, so the widgets show empty values.
            ConciergePreference concierge =
                    mViewMode == ViewMode.READ_ONLY && mPreference != null ?
                    mPreference :
                    mViewMode == ViewMode.EDIT && mEditedPreference != null ?
                    mEditedPreference : null;

            // A null result leaves the widgets showing whatever they held before.
            if (concierge == null) {
                return;
            }

            if (getView() != null) {
                // All six SMS rows follow the one shouldShowSMSFields flag. The setChecked and
                // setText calls that follow fire the listeners from onCreateView, which write back
                // only in the cases described there.
                getView().findViewById(R.id.section_fragment_concierge_preference_keys_sms)
                        .setVisibility(concierge.shouldShowSMSFields() ? View.VISIBLE : View.GONE);

                getView().findViewById(R.id.section_fragment_concierge_preference_delivery_sms)
                        .setVisibility(concierge.shouldShowSMSFields() ? View.VISIBLE : View.GONE);

                getView().findViewById(R.id.section_fragment_concierge_preference_pick_up_sms)
                        .setVisibility(concierge.shouldShowSMSFields() ? View.VISIBLE : View.GONE);

                getView().findViewById(R.id.section_fragment_concierge_preference_guest_sms)
                        .setVisibility(concierge.shouldShowSMSFields() ? View.VISIBLE : View.GONE);

                getView().findViewById(R.id.section_fragment_concierge_preference_reservation_sms)
                        .setVisibility(
                                concierge.shouldShowSMSFields() ?
                                View.VISIBLE :
                                View.GONE);

                // The phone row follows the same flag, so with SMS hidden a stored number is
                // neither shown nor editable.
                getView().findViewById(R.id.section_fragment_concierge_preference_sms_phone_number)
                        .setVisibility(
                                concierge.shouldShowSMSFields() ?
                                View.VISIBLE :
                                View.GONE);

                ((SwitchCompat) getView().findViewById(R.id.switch_fragment_preference_delivery_creation))
                        .setChecked(concierge.shouldNotifyDeliveryCreation());

                ((SwitchCompat) getView().findViewById(R.id.switch_fragment_preference_delivery_revision))
                        .setChecked(concierge.shouldNotifyDeliveryRevisions());

                ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_preference_notify_a_delivery_pick_up))
                        .setChecked(concierge.shouldNotifyDeliveryPickUp());

                ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_preference_notify_a_pick_up_creation))
                        .setChecked(concierge.shouldNotifyOutsidePartyCreation());

                ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_preference_notify_a_pick_up_revisions))
                        .setChecked(concierge.shouldNotifyOutsidePartyRevisions());

                ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_preference_notify_a_pick_up_completion))
                        .setChecked(concierge.shouldNotifyOutsidePartyPickUp());

                ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_preference_notify_keys_picked_up))
                        .setChecked(concierge.shouldNotifyKeyPickUp());

                ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_preference_notify_keys_returned))
                        .setChecked(concierge.shouldNotifyKeyReturn());

                ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_preference_notify_keys_picked_up_in_bulk))
                        .setChecked(concierge.shouldNotifyKeyPickUpInBulk());

                ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_preference_notify_keys_returned_in_bulk))
                        .setChecked(concierge.shouldNotifyKeyReturnInBulk());

                ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_preference_in_home_delivery_approved))
                        .setChecked(concierge.isInHomeDeliveryApproved());

                ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_preference_refrigerate_perishables))
                        .setChecked(concierge.shouldRefrigeratePerishables());

                ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_preference_guest_sign_in))
                        .setChecked(concierge.shouldNotifyGuestSignIn());

                ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_preference_guest_sign_out))
                        .setChecked(concierge.shouldNotifyGuestSignOut());

                ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_preference_guest_sms))
                        .setChecked(concierge.shouldNotifyGuestBySMS());

                ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_preference_reservation_creation))
                        .setChecked(concierge.shouldNotifyReservationCreation());

                ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_preference_reservation_confirm))
                        .setChecked(concierge.shouldNotifyReservationConfirm());

                ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_preference_reservation_complete))
                        .setChecked(concierge.shouldNotifyReservationComplete());

                ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_preference_reservation_cancel))
                        .setChecked(concierge.shouldNotifyReservationCancel());

                ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_preference_reservation_approval))
                        .setChecked(concierge.shouldNotifyReservationApproval());

                ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_preference_reservation_deny))
                        .setChecked(concierge.shouldNotifyReservationDeny());

                ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_preference_reservation_sms))
                        .setChecked(concierge.shouldNotifyReservationBySMS());

                ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_preference_delivery_sms))
                        .setChecked(concierge.shouldNotifyDeliveryBySMS());

                ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_preference_pick_up_sms))
                        .setChecked(concierge.shouldNotifyOutsidePartyBySMS());

                ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_preference_keys_sms))
                        .setChecked(concierge.shouldNotifyKeyReturnBySMS());

                ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_preference_sms_phone_number))
                        .setText(PhoneNumberUtils.formatNumber(concierge.getSMSPhoneNumber()));

                ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_preference_delivery_email))
                        .setText(concierge.getDeliveryNotificationEmail());

                ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_preference_pick_up_email))
                        .setText(concierge.getOutsidePartyNotificationEmail());

                ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_preference_keys_email))
                        .setText(concierge.getKeyNotificationEmail());

                ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_preference_guest_email))
                        .setText(concierge.getGuestNotificationEmail());

                ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_preference_reservation_email))
                        .setText(concierge.getReservationNotificationEmail());

                // In-Home Services
                final String[] inHomeService1Options = concierge.getInHomeService1Options();
                // indexOf gives -1 when the current value is not one of the offered options.
                int inHomeService1Ind = Arrays.asList(inHomeService1Options).indexOf(concierge.getInHomeService1Value());

                IconActionDropDown drycleaningDD = getView().findViewById(R.id.dd_fragment_concierge_preference_dry_cleaning);

                // The drop-down receives its own ArrayList, since Arrays.asList returns a
                // fixed-size view backed by the array.
                drycleaningDD.setOptions(new ArrayList<>(Arrays.asList(inHomeService1Options)));
                drycleaningDD.setTitle(getString(R.string.concierge_pref_dry_cleaning));

                // A selection stores the chosen option's text in mEditedPreference, and an index
                // outside the array is ignored. The listener does not check mViewMode;
                // switchViewMode disables the drop-down outside EDIT.
                drycleaningDD.setOnOptionSelectedListener((pDropDown, pText, pIndex) -> {
                    if (inHomeService1Options.length <= pIndex || pIndex < 0) {
                        return;
                    }

                    mEditedPreference.setInHomeService1Value(inHomeService1Options[pIndex]);
                });

                // The presence test reads mEditedPreference, while the index comes from the
                // displayed object; right after switchViewMode both hold the same values. A value
                // that matches no option selects the first one: with options [A, B] and value C,
                // indexOf gives -1 and option 0 is chosen.
                if (mEditedPreference.getInHomeService1Value() != null && mEditedPreference.getInHomeService1Value().length() > 0) {
                    drycleaningDD.selectOption(inHomeService1Ind < 0 || inHomeService1Ind >= inHomeService1Options.length ? 0 : inHomeService1Ind);
                    drycleaningDD.setText(drycleaningDD.getSelectedOption());
                } else {
                    // With no stored value nothing is selected and the text is set to a single
                    // space.
                    drycleaningDD.setText(" ");
                }

                // The second in-home service follows the same steps as the dry-cleaning drop-down.
                final String[] inHomeService2Options = concierge.getInHomeService2Options();
                int inHomeService2Ind = Arrays.asList(inHomeService2Options).indexOf(concierge.getInHomeService2Value());

                IconActionDropDown otherDD = getView().findViewById(R.id.dd_fragment_concierge_preference_other);

                otherDD.setOptions(new ArrayList<>(Arrays.asList(inHomeService2Options)));
                otherDD.setTitle(getString(R.string.concierge_pref_other));

                otherDD.setOnOptionSelectedListener((pDropDown, pText, pIndex) -> {
                    if (inHomeService2Options.length <= pIndex || pIndex < 0) {
                        return;
                    }

                    mEditedPreference.setInHomeService2Value(inHomeService2Options[pIndex]);
                });

                if (mEditedPreference.getInHomeService2Value() != null && mEditedPreference.getInHomeService2Value().length() > 0) {
                    // A value that is not among the options falls back to index 0, as for the
                    // first drop-down.
                    otherDD.selectOption(inHomeService2Ind < 0 || inHomeService2Ind >= inHomeService2Options.length ? 0 : inHomeService2Ind);
                    otherDD.setText(otherDD.getSelectedOption());
                } else {
                    otherDD.setText(" ");
                }
            }
        } catch (Exception e) {
            // Any failure while filling the widgets is only printed: fields set before it keep
            // their new values and the rest keep their old ones.
            e.printStackTrace();
        }
    }
    // endregion

    // region RefreshPreference ---------------------------------------------------------------
    private void refreshPreference() {
        // Only one load is kept: a running one is cancelled, and its onCancelled still runs,
        // before the replacement starts.
        if (mPreferenceGetTask != null) {
            mPreferenceGetTask.cancel(true);
        }

        mPreferenceGetTask = new PreferenceGetTask();
        // THREAD_POOL_EXECUTOR lets the load run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        mPreferenceGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    // endregion

    // endregion

    // region Public Methods ----------------------------------------------------------------------

    // region OnSaveButtonClicked -------------------------------------------------------------
    public void onSaveButtonClicked() {
        // Validate Data
        boolean isValidData = true,
                isValidPhoneNumber = true;

        // = NOTIFY with EMAILS =

        // Delivery Email
        if (mEditedPreference.getDeliveryNotificationEmail() != null &&
            mEditedPreference.getDeliveryNotificationEmail().length() != 0 &&
            !Formatter.isValidEmails(mEditedPreference.getDeliveryNotificationEmail())) {
            // Each address list is optional: null or empty passes, and only a non-empty value that
            // Formatter.isValidEmails rejects fails. All five checks run before one toast reports
            // a failure, without naming the field.
            isValidData = false;
        }

        // Guest Email
        if (mEditedPreference.getGuestNotificationEmail() != null &&
            mEditedPreference.getGuestNotificationEmail().length() != 0 &&
            !Formatter.isValidEmails(mEditedPreference.getGuestNotificationEmail())) {
            isValidData = false;
        }

        // Keys Tracking Email
        if (mEditedPreference.getKeyNotificationEmail() != null &&
            mEditedPreference.getKeyNotificationEmail().length() != 0 &&
            !Formatter.isValidEmails(mEditedPreference.getKeyNotificationEmail())) {
            isValidData = false;
        }

        // Pick-Up Email
        if (mEditedPreference.getOutsidePartyNotificationEmail() != null &&
            mEditedPreference.getOutsidePartyNotificationEmail().length() != 0 &&
            !Formatter.isValidEmails(mEditedPreference.getOutsidePartyNotificationEmail())) {
            isValidData = false;
        }

        // Reservation Email
        if (mEditedPreference.getReservationNotificationEmail() != null &&
            mEditedPreference.getReservationNotificationEmail().length() != 0 &&
            !Formatter.isValidEmails(mEditedPreference.getReservationNotificationEmail())) {
            isValidData = false;
        }

        if (!isValidData) {
            Toast.makeText(getActivity(),
                           getString(R.string.invalid_email),
                           Toast.LENGTH_LONG)
                    .show();

            // An invalid address stops the save before any SMS check.
            return;
        }

        // Check if the SMS phone number is required
        if (Common.getResidentProfile(getActivity()).getConciergeConnectVersion() >= 9.4 &&
            (mEditedPreference.getSMSPhoneNumber() == null ||
             mEditedPreference.getSMSPhoneNumber().length() == 0) &&
            (mEditedPreference.shouldNotifyDeliveryBySMS() ||
             mEditedPreference.shouldNotifyOutsidePartyBySMS() ||
             mEditedPreference.shouldNotifyKeyReturnBySMS() ||
             mEditedPreference.shouldNotifyGuestBySMS() ||
             mEditedPreference.shouldNotifyReservationBySMS())) {

            // A number is required only when getConciergeConnectVersion() is at least 9.4, no
            // number is stored and at least one of the five SMS toggles is on. Example: version
            // 9.4, guest SMS on, number empty: the phone field gets focus and the save stops.
            if (getView() != null) {
                TextInputEditText smsPhoneNumberEditText = getView().findViewById(R.id.txt_fragment_concierge_preference_sms_phone_number);
                smsPhoneNumberEditText.requestFocus();
            }

            Common.showErrorMessage(getActivity(), getString(R.string.concierge_pref_sms_missing));
            return;
        }

        // = SMS Phone Number =
        String phoneNumber = mEditedPreference.getSMSPhoneNumber();

        // Length is checked only when a number exists; an empty number that got this far leaves
        // isValidPhoneNumber true.
        if (phoneNumber != null && phoneNumber.length() > 0) {
            Common.WebServiceServerCountry webServiceServerCountry = Common.WebServiceServerCountry.US;
            // Mode 0 is Context.MODE_PRIVATE.
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key), 0);

            try {
                String webServiceServerCountryPreferenceKey = getString(R.string.pref_key_web_service_server_country);

                String webServiceServerCountryName = sharedPreferences.getString(webServiceServerCountryPreferenceKey,
                                                                                 Common.WebServiceServerCountry.US.name());

                // A missing key yields the US default; valueOf throws for a name that matches no
                // enum constant, and the catch falls back to US as well.
                webServiceServerCountry = Common.WebServiceServerCountry.valueOf(webServiceServerCountryName);
            } catch (Throwable pE) {
                webServiceServerCountry = Common.WebServiceServerCountry.US;
            }

            // Validate the phone number length
            switch (webServiceServerCountry) {
                case US:
                case CANADA:
                    // The stored number holds digits only. US and Canada accept 11 digits starting
                    // with 1 or 10 digits not starting with 1: 15551234567 and 5551234567 pass,
                    // 1555123456 fails. && binds tighter than ||, so each length goes with its own
                    // prefix test.
                    isValidPhoneNumber =
                            phoneNumber.startsWith("1") && phoneNumber.length() == 11 ||
                            !phoneNumber.startsWith("1") && phoneNumber.length() == 10;
                    break;
                case UK:
                    // UK numbers need at least 7 digits, with no upper bound.
                    isValidPhoneNumber = phoneNumber.length() >= 7;
                    break;
                // Any other country skips the length check and keeps the number valid.
                default:
                    break;
            }
        }

        if (!isValidPhoneNumber) {
            Common.showErrorMessage(getActivity(), getString(R.string.concierge_pref_sms_invalid));
            return;
        }

        Common.hideSoftKeyboard(getActivity());

        // A save already running is cancelled so only the newest one stays referenced.
        if (mPreferenceSetTask != null) {
            mPreferenceSetTask.cancel(true);
        }

        mPreferenceSetTask = new PreferenceSetTask();
        // Creating the task builds its ProgressDialog on this thread, and executeOnExecutor runs
        // onPreExecute here as well, so the dialog appears before the request starts.
        mPreferenceSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    // endregion

    // region OnBackClicked -------------------------------------------------------------------
    @Override
    public boolean onBackClicked() {
        // Returns true only in EDIT mode, so in READ_ONLY the host handles the back press itself.
        // If ConciergePreference.equals finds no change, the screen goes straight to READ_ONLY;
        // otherwise the discard dialog asks first.
        boolean eventHandled = false;

        if (mViewMode == ViewMode.EDIT) {
            if (mEditedPreference.equals(mPreference)) {
                switchViewMode(ViewMode.READ_ONLY);
            } else {
                confirmCancelEdit();
            }

            eventHandled = true;
        }

        return eventHandled;
    }
    // endregion

    // endregion

    // endregion

    private enum ViewMode {
        /**
         * In EDIT the widgets write into mEditedPreference and save is offered.
         */
        EDIT,
        /**
         * In READ_ONLY the widgets show mPreference and edit and info may be offered.
         */
        READ_ONLY
    }

    //============= PreferenceGetTask ==================================================
    private class PreferenceGetTask extends AsyncTask<Void, Void, Void> {
        // region Properties ================================================================
        private final ConciergePreferenceGetWs mWebService = new ConciergePreferenceGetWs();
        // endregion

        // region Methods ===================================================================

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request; the resident profile is given to the web
            // service object that doInBackground then uses.
            mWebService.setResidentProfile(Common.getResidentProfile(getActivity()));
            // Clearing the flag hides the edit action until this load finishes, through the
            // invalidateOptionsMenu call below.
            mHasCompletedPreferenceGetTask = false;

            if (getView() != null) {
                SwipeRefreshLayout refreshLayout = getView().findViewById(R.id.refresh_fragment_concierge_preference);

                // During a pull-to-refresh its own spinner is already showing, so the content
                // stays visible; otherwise, as for the first load or the reload after a save, the
                // content is swapped for the progress bar.
                if (!refreshLayout.isRefreshing()) {
                    getView().findViewById(R.id.section_fragment_concierge_preference_main)
                            .setVisibility(View.GONE);
                    getView().findViewById(R.id.progressbar_fragment_concierge_preference)
                            .setVisibility(View.VISIBLE);
                }
            }

            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }


        @Override
        protected Void doInBackground(Void... pParams) {
            try {
                // Runs on a worker thread; the result and any error stay inside mWebService for
                // onPostExecute.
                mWebService.getPreference(getActivity());
            } catch (RentCafeResidentException pE) {
                mWebService.setErrorMessage(pE.getMessage());
                // Calling cancel(true) inside doInBackground makes AsyncTask call onCancelled
                // instead of onPostExecute once this method returns. Each branch records what
                // failed in mWebService; onCancelled reads only the certificate code from it.
                cancel(true);
            } catch (RentCafeCertificateException pE) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception pE) {
                // Unexpected exceptions are logged and lead to the general error message through
                // onCancelled.
                Common.logException(pE);
                cancel(true);
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void pResult) {
            try {
                // The fragment may have lost its view or activity while the request ran; the
                // result is then dropped.
                if (getView() == null || getActivity() == null) {
                    return;
                }

                // Set before the menu refresh below so the edit action can show.
                mHasCompletedPreferenceGetTask = true;

                ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_preference)).setRefreshing(false);
                // Both progress indicators and any earlier error label are cleared before the
                // outcome is known.
                getView().findViewById(R.id.progressbar_fragment_concierge_preference)
                        .setVisibility(View.GONE);
                getView().findViewById(R.id.lbl_fragment_concierge_preference_error)
                        .setVisibility(View.GONE);

                getActivity().invalidateOptionsMenu();

                // The narrative is stored before the second menu refresh so the info action can
                // appear when it is non-empty.
                mCustomNarrative = mWebService.getCustomNarrative();

                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().invalidateOptionsMenu();
                }

                // A timeout logs the user out; otherwise a non-empty error message goes to
                // onAsyncTaskFailed, and only a response without an error fills the screen.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() > 0) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else {
                    getView().findViewById(R.id.section_fragment_concierge_preference_main)
                            .setVisibility(View.VISIBLE);

                    // Both fields receive the web service's preference, then switchViewMode
                    // replaces mEditedPreference with a clone, so later edits do not alter
                    // mPreference.
                    mPreference = mWebService.getPreference();
                    mEditedPreference = mWebService.getPreference();

                    // Switching to READ_ONLY re-renders every control and rebuilds the menu for
                    // the fresh data.
                    switchViewMode(ViewMode.READ_ONLY);
                    onPreferenceUpdated();
                }
            } catch (Exception pE) {
                Common.logException(pE);
                // A failure while handling the result shows the general error text rather than the
                // server's message.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }


        @Override
        protected void onCancelled() {
            try {
                // Returns once the fragment is no longer attached, since both the dialog and the
                // error label need its activity.
                if (!isAdded()) {
                    return;
                }

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    // A certificate failure offers a retry that starts a new PreferenceGetTask and
                    // stores it in mPreferenceGetTask, so onStop and refreshPreference can cancel
                    // it like any other load.
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mPreferenceGetTask = new PreferenceGetTask();
                        mPreferenceGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    // Text Error
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            } catch (Exception pE) {
                Common.logException(pE);
            }
        }


        /**
         * Stops both progress indicators; the message is shown only while the main section is
         * hidden, so a failed pull-to-refresh leaves the previously loaded values on screen with
         * no error label.
         */
        private void onAsyncTaskFailed(String pMessage) {
            try {
                if (getView() == null) {
                    return;
                }

                ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_preference)).setRefreshing(false);
                getView().findViewById(R.id.progressbar_fragment_concierge_preference)
                        .setVisibility(View.GONE);

                if (getView().findViewById(R.id.section_fragment_concierge_preference_main)
                             .getVisibility() == View.GONE) {
                    TextView errorLabel = getView().findViewById(R.id.lbl_fragment_concierge_preference_error);

                    errorLabel.setVisibility(View.VISIBLE);
                    errorLabel.setText(pMessage);
                }
            } catch (Exception pE) {
                Common.logException(pE);
            }
        }
        // endregion
    }

    //============= PreferenceSetTask ==================================================
    private class PreferenceSetTask extends AsyncTask<Void, Void, Void> {
        // region Properties ================================================================
        private final ConciergePreferenceSetWs mWebService = new ConciergePreferenceSetWs();
        /**
         * Built when the task object is constructed, on the UI thread in onSaveButtonClicked or in
         * the certificate retry, so getActivity() is read at that point.
         */
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity(),
                                                                          R.style.RedesignBaseTheme_AlertDialog);
        // endregion

        // region Methods ===================================================================

        @Override
        protected void onPreExecute() {
            try {
                // setCancelable(false) keeps the user from dismissing the dialog while the request
                // runs; a failure to show it is only logged and the save goes ahead.
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            } catch (Exception pE) {
                Common.logException(pE);
            }
        }


        @Override
        protected Void doInBackground(Void... pParams) {
            try {
                // Sends mEditedPreference, the working copy the widgets have been writing into.
                mWebService.setConciergePreference(mEditedPreference);
                mWebService.setPreference(getActivity());
            } catch (RentCafeResidentException pE) {
                mWebService.setErrorMessage(pE.getMessage());
                // Same cancel pattern as the load: onCancelled runs instead of onPostExecute, and
                // it reads only the certificate code.
                cancel(true);
            } catch (RentCafeCertificateException pE) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception pE) {
                Common.logException(pE);
                cancel(true);
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            try {
                // The dialog is dismissed first, since the user cannot close it.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // A timeout logs the user out before the message is looked at.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() != 0 && !mWebService.getErrorMessage()
                                                                                .equalsIgnoreCase("success")) {
                    // A non-empty message other than "success", in any letter case, is treated as
                    // a rejection: it is shown in a dialog and the screen stays in EDIT mode with
                    // the edits kept. An empty message or "success" counts as saved.
                    if (getActivity() != null) {
                        Common.createInformationDialog(getActivity(),
                                                       "",
                                                       mWebService.getErrorMessage());
                    }
                } else {
                    // Track the interaction
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.ConciergePreferenceUpdated.name());

                    // Order matters: switching to READ_ONLY re-clones the old mPreference, then
                    // refreshPreference hides the content behind the progress bar and reloads, so
                    // the saved values appear when the new load finishes.
                    getActivity().invalidateOptionsMenu();
                    switchViewMode(ViewMode.READ_ONLY);
                    refreshPreference();
                }
            } catch (Exception e) {
                // A failure anywhere in handling the result, including the analytics call, ends in
                // a general snackbar, and the mode may already have changed by then.
                Common.logException(e);

                if (getView() != null) {
                    Snackbar.make(getView(),
                                  getString(R.string.err_msg_general),
                                  Snackbar.LENGTH_LONG)
                            .show();
                }
            }
        }


        @Override
        protected void onCancelled() {
            try {
                // Dismissed first because the dialog is not cancelable by the user.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // No feedback is given once the view or the attachment is gone.
                if (getView() != null && isAdded()) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // The retry builds a new PreferenceSetTask, which sends mEditedPreference
                        // as it is at that moment and shows its own progress dialog.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mPreferenceSetTask = new PreferenceSetTask();
                            mPreferenceSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        // Non-certificate failures, including a server-side exception message
                        // stored in doInBackground, show only the general error text.
                        Snackbar.make(getView(),
                                      getString(R.string.err_msg_general),
                                      Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
            } catch (Exception pE) {
                Common.logException(pE);
            }
        }
        // endregion
    }
}
