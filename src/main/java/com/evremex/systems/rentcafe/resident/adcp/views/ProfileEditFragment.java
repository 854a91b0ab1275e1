/*
 * Lets a resident edit their profile and save it through a background web service call. The
 * profile covers contact details, messaging and notification preferences, bulletin board options,
 * the utility billing statement type and up to four vehicles. onCreate sets up two Resident
 * objects: an untouched original and a working copy. onCreateView fills every widget from the copy
 * and attaches listeners that write each change straight back into it, so the copy holds all
 * pending edits. The save menu item checks vehicle years, preferred contact method and email, then
 * starts ProfileSetTask, whose result pops the fragment, asks the user to log out or shows an
 * error.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.Resident;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.classes.Vehicle;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ProfileSetWs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Implements Common.OnBackClickListener so the host activity can route back presses to
 * onBackClicked, which returns true on both of its paths. Both Resident objects survive recreation
 * through the saved state bundle, and a back press compares them to decide whether to confirm
 * discarding changes.
 */
public class ProfileEditFragment extends Fragment implements Common.OnBackClickListener
{
    public static final String FRAGMENT_NAME = "profile_edit_fragment";

    /**
     * Key for the unedited resident, used both in the arguments built by newInstance and in the
     * saved instance state.
     */
    private static final String BUNDLE_KEY_ORIGINAL_RESIDENT = "original_resident";
    /**
     * Key for the working copy. newInstance never writes it to the arguments. onSaveInstanceState
     * writes it together with the original, and onCreate treats its presence in saved state as the
     * signal to restore both objects.
     */
    private static final String BUNDLE_KEY_EDITED_RESIDENT = "edited_resident";

    /**
     * Baseline that edits are measured against. onBackClicked compares it with the working copy,
     * and after a successful save its email and SMS number are compared with the edited ones. The
     * utility billing section's visibility and displayed value are also read from this object, not
     * from the copy.
     */
    private Resident mOriginalResident;
    /**
     * Working copy that every listener in onCreateView writes into. ProfileSetTask sends this
     * object, and onSaveInstanceState preserves it.
     */
    private Resident mEditedResident;
    /**
     * Current save request. It is kept so that a new save or onStop can cancel one still running,
     * and it is replaced when the certificate dialog retries.
     */
    private ProfileSetTask mProfileSetTask;

    /**
     * Set by a successful save when the email changed, ignoring case, and handed to
     * ProfileEditCallback. ProfileSetTask resets it to false in onPreExecute, so a value from an
     * earlier save never carries over.
     */
    private boolean mShouldShowEmailChangedMessage = false;

    /**
     * Contract for the target fragment. It is called after a successful save that does not take
     * the log-out path, with a flag saying whether the saved email differs from the original one.
     */
    interface ProfileEditCallback
    {
        void onProfileEditCompleted(boolean shouldShowEmailChangedMessage);
    }

    /**
     * Empty public constructor, which the framework needs to recreate the fragment. State comes
     * back through the arguments and the saved bundle rather than through constructor parameters.
     */
    public ProfileEditFragment() { }

    /**
     * Builds the fragment with only the original resident in its arguments; onCreate derives the
     * working copy from it. A null resident is accepted, because onCreate replaces a missing
     * original with a new empty Resident.
     */
    public static ProfileEditFragment newInstance(final Resident originalResident)
    {
        ProfileEditFragment fragment = new ProfileEditFragment();

        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_ORIGINAL_RESIDENT, originalResident);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without this call the fragment receives no onCreateOptionsMenu or onPrepareOptionsMenu
        // callbacks, and so there would be no save action.
        setHasOptionsMenu(true);

        // Arguments are read first, so that saved state, checked next, can override them after a
        // recreation.
        if (getArguments() != null)
        {
            mOriginalResident = (Resident) getArguments().getSerializable(ProfileEditFragment.BUNDLE_KEY_ORIGINAL_RESIDENT);

            if (getArguments().containsKey(BUNDLE_KEY_EDITED_RESIDENT))
            {
                mEditedResident = (Resident) getArguments().getSerializable(ProfileEditFragment.BUNDLE_KEY_EDITED_RESIDENT);
            }
        }

        // Saved state wins only when it holds the working copy. It then replaces both objects,
        // keeping the pair exactly as onSaveInstanceState stored it rather than mixing a saved
        // copy with an argument original.
        if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_EDITED_RESIDENT))
        {
            mOriginalResident = (Resident) savedInstanceState.getSerializable(BUNDLE_KEY_ORIGINAL_RESIDENT);
            mEditedResident = (Resident) savedInstanceState.getSerializable(BUNDLE_KEY_EDITED_RESIDENT);
        }

        // A missing original, for example from newInstance(null), becomes an empty Resident so the
        // calls on it below and in later callbacks have an object to work with.
        if (mOriginalResident == null)
        {
            mOriginalResident = new Resident();
        }

        // Each of the four vehicle slots on the original gets an empty Vehicle when absent. This
        // happens before the clone below is taken, and the text watchers later call getVehicle1 to
        // getVehicle4 on the working copy without null checks.
        if (mOriginalResident.getVehicle1() == null)
        {
            mOriginalResident.setVehicle1(new Vehicle());
        }
        if (mOriginalResident.getVehicle2() == null)
        {
            mOriginalResident.setVehicle2(new Vehicle());
        }
        if (mOriginalResident.getVehicle3() == null)
        {
            mOriginalResident.setVehicle3(new Vehicle());
        }
        if (mOriginalResident.getVehicle4() == null)
        {
            mOriginalResident.setVehicle4(new Vehicle());
        }

        // The copy is cloned from the original only when neither the arguments nor the saved state
        // supplied one, so a restored copy keeps the user's unsaved edits.
        if (mEditedResident == null)
        {
            mEditedResident = mOriginalResident.clone();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        // Every section is filled from the working copy. Each widget's text or selection is set
        // before its listener is attached, so filling the form does not write into
        // mEditedResident; only later user changes do.
        View rootView = inflater.inflate(R.layout.fragment_profile_edit, container, false);

        // These profile flags decide which optional sections appear: preferred contact method, the
        // concierge email option and the vehicle sections with their heading.
        final ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        // Each field section reuses one shared item layout. The hint and input type are therefore
        // set in code, and child views are looked up by the same two ids inside each section.
        View sectionProfileNickName = rootView.findViewById(R.id.section_fragment_profile_edit_nick_name);
        TextInputLayout nickNameInputLayout = (TextInputLayout) sectionProfileNickName.findViewById(
                R.id.input_list_item_edit_text);
        nickNameInputLayout.setHint(getString(R.string.profile_nick_name));

        TextView nickNameTextView = (TextView) sectionProfileNickName.findViewById(R.id.txt_list_item_edit_text);
        nickNameTextView.setInputType(InputType.TYPE_CLASS_TEXT);
        nickNameTextView.setText(mEditedResident.getNickName());
        // Stores the raw text on every change. The nick name is not trimmed or validated anywhere
        // in this class.
        nickNameTextView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                mEditedResident.setNickName(editable.toString());
            }
        });

        View sectionProfileEmail = rootView.findViewById(R.id.section_fragment_profile_edit_email);
        final TextInputLayout emailInputLayout = (TextInputLayout) sectionProfileEmail.findViewById(
                R.id.input_list_item_edit_text);
        emailInputLayout.setHint(getString(R.string.email));

        final TextView emailTextView = (TextView) sectionProfileEmail.findViewById(R.id.txt_list_item_edit_text);
        emailTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailTextView.setText(mEditedResident.getEmail());
        // The email is stored even when it is invalid; validity only drives the inline error under
        // the field.
        emailTextView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                mEditedResident.setEmail(editable.toString());
                // An empty field clears the error, so deleting the whole address shows no message.
                // Any non-empty text that Formatter.isValidEmail rejects shows invalid_email. The
                // stored text is untrimmed, whereas the save check trims it before validating.
                if (mEditedResident.getEmail() != null && mEditedResident.getEmail().length() > 0)
                {
                    if (Formatter.isValidEmail(mEditedResident.getEmail()))
                    {
                        emailInputLayout.setError(null);
                        emailInputLayout.setErrorEnabled(false);
                    }
                    else
                    {
                        emailInputLayout.setErrorEnabled(true);
                        emailInputLayout.setError(getString(R.string.invalid_email));
                    }
                }
                else
                {
                    emailInputLayout.setError(null);
                    emailInputLayout.setErrorEnabled(false);
                }
            }
        });

        View sectionProfilePhone1 = rootView.findViewById(R.id.section_fragment_profile_edit_phone_1);
        // A phone section is shown only when its label is non-empty, and the lower-cased label
        // becomes the hint. The label must be non-null, since length() and toLowerCase are called
        // on it directly.
        sectionProfilePhone1.setVisibility(
                mEditedResident.getPhoneLabel1().length() > 0 ? View.VISIBLE : View.GONE);
        TextInputLayout phone1InputLayout = (TextInputLayout) sectionProfilePhone1.findViewById(
                R.id.input_list_item_edit_text);
        phone1InputLayout.setHint(mEditedResident.getPhoneLabel1().toLowerCase(Locale.US));
        EditText phone1EditText = (EditText) sectionProfilePhone1.findViewById(R.id.txt_list_item_edit_text);
        phone1EditText.setInputType(InputType.TYPE_CLASS_PHONE);
        // The stored number is displayed through PhoneNumberUtils.formatNumber. Once the user
        // edits the field, the watcher stores the displayed text, including any formatting
        // characters.
        phone1EditText.setText(PhoneNumberUtils.formatNumber(mEditedResident.getPhone1()));
        phone1EditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                mEditedResident.setPhone1(editable.toString());
            }
        });

        View sectionProfilePhone2 = rootView.findViewById(R.id.section_fragment_profile_edit_phone_2);
        // Phone 2 follows the same rules as phone 1: hidden when its label is empty, with the
        // label as hint and the text stored as typed.
        sectionProfilePhone2.setVisibility(
                mEditedResident.getPhoneLabel2().length() > 0 ? View.VISIBLE : View.GONE);
        TextInputLayout phone2InputLayout = (TextInputLayout) sectionProfilePhone2.findViewById(
                R.id.input_list_item_edit_text);
        phone2InputLayout.setHint(mEditedResident.getPhoneLabel2().toLowerCase(Locale.US));
        EditText phone2EditText = (EditText) sectionProfilePhone2.findViewById(R.id.txt_list_item_edit_text);
        phone2EditText.setInputType(InputType.TYPE_CLASS_PHONE);
        phone2EditText.setText(PhoneNumberUtils.formatNumber(mEditedResident.getPhone2()));
        phone2EditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                mEditedResident.setPhone2(editable.toString());
            }
        });

        View sectionProfilePhone3 = rootView.findViewById(R.id.section_fragment_profile_edit_phone_3);
        // Phone 3 repeats the same pattern with its own label and value.
        sectionProfilePhone3.setVisibility(
                mEditedResident.getPhoneLabel3().length() > 0 ? View.VISIBLE : View.GONE);
        TextInputLayout phone3InputLayout = (TextInputLayout) sectionProfilePhone3.findViewById(
                R.id.input_list_item_edit_text);
        phone3InputLayout.setHint(mEditedResident.getPhoneLabel3().toLowerCase(Locale.US));
        EditText phone3EditText = (EditText) sectionProfilePhone3.findViewById(R.id.txt_list_item_edit_text);
        phone3EditText.setInputType(InputType.TYPE_CLASS_PHONE);
        phone3EditText.setText(PhoneNumberUtils.formatNumber(mEditedResident.getPhone3()));
        phone3EditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                mEditedResident.setPhone3(editable.toString());
            }
        });

        // Unlike the labelled phones, the SMS number section is always shown, and its hint comes
        // from a fixed string resource.
        View sectionSmsPhone = rootView.findViewById(R.id.section_fragment_profile_edit_phone_sms);
        TextInputLayout smsPhoneNumberInputLayout =
                (TextInputLayout) sectionSmsPhone.findViewById(
                        R.id.input_list_item_edit_text);
        smsPhoneNumberInputLayout.setHint(getString(R.string.profile_phone_sms));
        EditText smsPhoneNumberEditText = (EditText) sectionSmsPhone.findViewById(R.id.txt_list_item_edit_text);
        smsPhoneNumberEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        // The SMS number is stored as typed. Non-digits are stripped only when a successful save
        // copies it into the verification-code preference.
        smsPhoneNumberEditText.setText(PhoneNumberUtils.formatNumber(mEditedResident.getSMSPhoneNumber()));
        smsPhoneNumberEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                mEditedResident.setSMSPhoneNumber(editable.toString());
            }
        });

        View sectionSmsTextMessageOption = rootView.findViewById(R.id.section_fragment_profile_edit_sms);
        // The SMS opt-in row is hidden only when hideSMSOption reports true for the working copy;
        // otherwise it stays visible.
        sectionSmsTextMessageOption.setVisibility(
                mEditedResident != null && mEditedResident.hideSMSOption()
                        ? View.GONE
                        : View.VISIBLE);
        sectionSmsTextMessageOption.setContentDescription(getString(R.string.profile_sms_message));

        SwitchCompat allowSmsSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_fragment_profile_edit_allow_sms);
        // The switch shows the inverse of the opt-out flag: checked means SMS is allowed. Turning
        // it on therefore stores isOptOutOfSMS as false, and turning it off stores true.
        allowSmsSwitch.setChecked(mEditedResident != null && !mEditedResident.isOptOutOfSMS());
        allowSmsSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            // Toggling a switch closes the soft keyboard, which may still be open from a text
            // field above it.
            Common.hideSoftKeyboard(getActivity());
            mEditedResident.setIsOptOutOfSMS(!isChecked);
        });
        // The thumb and track colors come from ColorManager's state lists. Every switch on this
        // screen repeats these two calls.
        allowSmsSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        allowSmsSwitch.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        View sectionPreferredMethodOfContact = rootView.findViewById(R.id.section_fragment_profile_edit_preferred_moc);
        // The preferred contact section appears only when the resident profile asks for it. The
        // save check applies the same condition before requiring a choice.
        sectionPreferredMethodOfContact.setVisibility(residentProfile.shouldShowPreferredMoC() ? View.VISIBLE : View.GONE);
        ((TextView) sectionPreferredMethodOfContact.findViewById(R.id.title_list_item_spinner))
                .setText(getString(R.string.profile_moc));

        final String[] methodOfContactList = getResources().getStringArray(
                R.array.profile_preferred_method_of_contact);
        // The stored enum is matched against the array by its display string. indexOf returns -1
        // when no item matches, and the selection then falls back to the first item.
        int preferredMocPosition = Arrays.asList(methodOfContactList).indexOf(
                Formatter.fromMethodOfContactToString(getActivity(), mEditedResident.getPreferredMoC()));

        ArrayAdapter<String> preferredMocAdapter = new ArrayAdapter<>(
                getActivity(), android.R.layout.simple_spinner_item, methodOfContactList);
        preferredMocAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner preferredMocSpinner = (Spinner) sectionPreferredMethodOfContact.findViewById(R.id.spinner_list_item_spinner);
        preferredMocSpinner.setAdapter(preferredMocAdapter);
        preferredMocSpinner.setSelection(preferredMocPosition >= 0 && preferredMocPosition < methodOfContactList.length
                ? preferredMocPosition
                : 0);
        preferredMocSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(final AdapterView<?> parent, final View view,
                                       final int selectedPosition, final long id)
            {
                // Positions outside the array are ignored before the display string is mapped back
                // to an enum. onNothingSelected writes nothing, so the last stored value stays.
                if ((methodOfContactList.length > selectedPosition) && (selectedPosition >= 0))
                {
                    mEditedResident.setPreferredMoC(
                            Formatter.fromStringToMethodOfContact(
                                    getActivity(),
                                    methodOfContactList[selectedPosition]));
                }
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        View sectionProfileWallDisplayName = rootView.findViewById(R.id.section_fragment_profile_edit_wall_display_name);
        // The wall display name section is made visible unconditionally, whatever its visibility
        // in the layout.
        sectionProfileWallDisplayName.setVisibility(View.VISIBLE);
        TextInputLayout wallDisplayNameInputLayout = (TextInputLayout) sectionProfileWallDisplayName.findViewById(
                R.id.input_list_item_edit_text);
        wallDisplayNameInputLayout.setHint(getString(R.string.profile_wall_display_name));

        TextView wallDisplayNameTextView = (TextView) sectionProfileWallDisplayName.findViewById(R.id.txt_list_item_edit_text);
        wallDisplayNameTextView.setInputType(InputType.TYPE_CLASS_TEXT);
        wallDisplayNameTextView.setText(mEditedResident.getWallDisplayName());
        wallDisplayNameTextView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                mEditedResident.setWallDisplayName(editable.toString());
            }
        });

        final View sectionProfileBulletinBoardNotification = rootView.findViewById(R.id.section_fragment_profile_edit_bb_email_notification);
        sectionProfileBulletinBoardNotification.setVisibility(View.VISIBLE);
        TextInputLayout bbNotificationInputLayout = (TextInputLayout) sectionProfileBulletinBoardNotification.findViewById(
                R.id.input_list_item_edit_text);
        bbNotificationInputLayout.setHint(getString(R.string.profile_wall_email_option));

        // The digest text defaults to the none string, so any digest other than Daily or Weekly
        // displays as none.
        String bbNoticeText = getString(R.string.none);
        if (mEditedResident != null && mEditedResident.getPMEmailDigest() == Common.ProfilePMEmailDigest.Daily)
        {
            bbNoticeText = getString(R.string.daily);
        }
        else if (mEditedResident != null && mEditedResident.getPMEmailDigest() == Common.ProfilePMEmailDigest.Weekly)
        {
            bbNoticeText = getString(R.string.weekly);
        }
        ((TextInputEditText) sectionProfileBulletinBoardNotification.findViewById(R.id.txt_list_item_edit_text))
                .setText(bbNoticeText);

        // One click handler is shared by the text field, its input layout and the whole section,
        // so a tap anywhere on the row opens the picker.
        final View.OnClickListener bbEmailNotificationOnClick = v ->
        {
            ArrayList<String> options = new ArrayList<>();
            // The first option is an empty string. Choosing it matches neither Daily nor Weekly
            // below, so it stores ProfilePMEmailDigest.None and displays the none string.
            options.add("");
            options.add(getString(R.string.daily));
            options.add(getString(R.string.weekly));

            IconActionDropDown iconActionDropDown = new IconActionDropDown(getActivity());
            iconActionDropDown.setOptions(options);
            iconActionDropDown.setTitle(getString(R.string.profile_wall_email_option));
            iconActionDropDown.setOnOptionSelectedListener((view, option, index) ->
            {
                // set preference value
                if (index >= 0 && index <= 2  && option != null)
                {
                    // Only indexes 0 to 2, the three options above, are accepted. The choice is
                    // matched by its text, ignoring case, not by index, so reordering the list
                    // would not change which digest is stored.
                    String selectedBBEmailNotificationText = getString(R.string.none);
                    if (option.compareToIgnoreCase(getString(R.string.daily)) == 0)
                    {
                        selectedBBEmailNotificationText = getString(R.string.daily);
                        mEditedResident.setPMEmailDigest(Common.ProfilePMEmailDigest.Daily);
                    }
                    else if (option.compareToIgnoreCase(getString(R.string.weekly)) == 0)
                    {
                        selectedBBEmailNotificationText = getString(R.string.weekly);
                        mEditedResident.setPMEmailDigest(Common.ProfilePMEmailDigest.Weekly);
                    }
                    else
                    {
                        mEditedResident.setPMEmailDigest(Common.ProfilePMEmailDigest.None);
                    }

                    // update UI
                    ((TextInputEditText) sectionProfileBulletinBoardNotification.findViewById(
                            R.id.txt_list_item_edit_text)).setText(selectedBBEmailNotificationText);
                }
            });
            iconActionDropDown.showOptionsDialog();
        };

        // The field is made non-focusable and clickable so that a tap opens the picker instead of
        // the keyboard. The same is done for its layout and for the section.
        sectionProfileBulletinBoardNotification.findViewById(R.id.txt_list_item_edit_text).setFocusable(false);
        sectionProfileBulletinBoardNotification.findViewById(R.id.txt_list_item_edit_text).setClickable(true);
        sectionProfileBulletinBoardNotification.findViewById(R.id.txt_list_item_edit_text).setOnClickListener(bbEmailNotificationOnClick);

        sectionProfileBulletinBoardNotification.findViewById(R.id.input_list_item_edit_text).setFocusable(false);
        sectionProfileBulletinBoardNotification.findViewById(R.id.input_list_item_edit_text).setClickable(true);
        sectionProfileBulletinBoardNotification.findViewById(R.id.input_list_item_edit_text).setOnClickListener(bbEmailNotificationOnClick);

        sectionProfileBulletinBoardNotification.setClickable(true);
        sectionProfileBulletinBoardNotification.setOnClickListener(bbEmailNotificationOnClick);

        SwitchCompat bbSendPrivateMessageSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_fragment_profile_edit_allow_pms_from_wall);
        // Checked means private messages from the wall are allowed. The switch writes the value
        // straight through without any confirmation.
        bbSendPrivateMessageSwitch.setChecked(mEditedResident != null && mEditedResident.allowPMsFromWall());
        bbSendPrivateMessageSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            Common.hideSoftKeyboard(getActivity());
            mEditedResident.setAllowPMsFromWall(isChecked);
        });
        bbSendPrivateMessageSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        bbSendPrivateMessageSwitch.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        // Info buttons open a dialog with an empty title and a fixed explanatory string. The email
        // and concierge info buttons below follow the same pattern.
        rootView.findViewById(R.id.btn_fragment_profile_edit_voice_calls_info).setOnClickListener(v ->
                Common.createInformationDialog(
                        getActivity(),
                        "",
                        getString(R.string.profile_voice_call_subscription_notes)));

        SwitchCompat voiceCallSubscriptionSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_fragment_profile_edit_allow_opt_in_voice);
        // The voice call subscription switch mirrors isSubscribeToVoiceCalls and stores each
        // toggle directly.
        voiceCallSubscriptionSwitch.setChecked(mEditedResident != null && mEditedResident.isSubscribeToVoiceCalls());
        voiceCallSubscriptionSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            Common.hideSoftKeyboard(getActivity());
            mEditedResident.setSubscribeToVoiceCalls(isChecked);
        });
        voiceCallSubscriptionSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        voiceCallSubscriptionSwitch.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        rootView.findViewById(R.id.btn_fragment_profile_edit_email_info).setOnClickListener(v ->
                Common.createInformationDialog(
                        getActivity(),
                        "",
                        getString(R.string.profile_email_subscription_notes)));

        SwitchCompat emailOptInSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_fragment_profile_edit_email_opt_in);
        // The email subscription switch mirrors isSubscribeToEmails and stores each toggle
        // directly.
        emailOptInSwitch.setChecked(mEditedResident != null && mEditedResident.isSubscribeToEmails());
        emailOptInSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            Common.hideSoftKeyboard(getActivity());
            mEditedResident.setSubscribeToEmails(isChecked);
        });
        emailOptInSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        emailOptInSwitch.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        // Read once here from the system notification setting. onResume reads it again, so the
        // switch is current after the user returns from system settings.
        final boolean areNotificationEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();

        // Opens this app's system details screen, where the user can change notifications; the
        // fragment itself never changes that setting.
        rootView.findViewById(R.id.btn_fragment_profile_edit_push_notifications).setOnClickListener(v ->
        {
            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(uri);
            startActivity(intent);
        });

        SwitchCompat pushNotificationsSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_fragment_profile_edit_push_notifications);
        pushNotificationsSwitch.setChecked(areNotificationEnabled);
        // Disabled so the switch only mirrors the system state and cannot be toggled from here.
        pushNotificationsSwitch.setEnabled(false);
        pushNotificationsSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        pushNotificationsSwitch.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        // The concierge section is hidden when either concierge flag on the profile is true; both
        // must be false for it to show.
        rootView.findViewById(R.id.section_fragment_profile_edit_email_concierge).setVisibility(
                residentProfile.shouldHideConcierge() || residentProfile.shouldHideConciergePreferences()
                        ? View.GONE
                        : View.VISIBLE);

        rootView.findViewById(R.id.btn_fragment_profile_edit_email_concierge_info).setOnClickListener(v ->
                Common.createInformationDialog(
                        getActivity(),
                        "",
                        getString(R.string.profile_email_concierge_notes)));

        SwitchCompat emailConciergeOptInSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_fragment_profile_edit_email_concierge);
        // Turning the switch on while the resident's flag is still false asks for confirmation
        // first. Turning it off, or on while the flag is already true, stores the value directly.
        emailConciergeOptInSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            Common.hideSoftKeyboard(getActivity());

            if (isChecked && !mEditedResident.shouldUpdateConciergePreferenceEmail())
            {
                Common.createWarningDialog(
                        getActivity(),
                        getString(R.string.profile_email_concierge_confirm_title),
                        getString(R.string.profile_email_concierge_confirm_message),
                        getString(R.string.label_continue),
                        getString(android.R.string.cancel),
                        (dialog, which) ->
                        {
                            // Continue keeps the switch on and stores true. The switch is already
                            // checked, so setChecked(true) does not fire this listener again.
                            buttonView.setChecked(true);
                            mEditedResident.setShouldUpdateConciergePreferenceEmail(true);
                        },
                        (dialog, which) ->
                        {
                            // Cancel turns the switch back off. That fires this listener with
                            // isChecked false, which takes the else branch and stores false; the
                            // next line then stores false again.
                            buttonView.setChecked(false);
                            mEditedResident.setShouldUpdateConciergePreferenceEmail(false);
                            dialog.cancel();
                        });
            }
            else
            {
                mEditedResident.setShouldUpdateConciergePreferenceEmail(isChecked);
            }
        });
        emailConciergeOptInSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        emailConciergeOptInSwitch.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        final View sectionUb = rootView.findViewById(R.id.section_fragment_profile_edit_ub);

        // The section shows only for utility billing properties. Visibility follows the original
        // resident, not the working copy.
        sectionUb.setVisibility(mOriginalResident.isUBProperty() ? View.VISIBLE : View.GONE);

        View.OnClickListener onClickUbSectionAction = clickedView ->
        {
            // The picker options are the utility billing statement types from a string array, read
            // on each tap.
            final List<String> ubValues = Arrays.asList(getResources().getStringArray(R.array.profile_utility_billing_statement_type));

            IconActionDropDown iconActionDropDown = new IconActionDropDown(getActivity());
            iconActionDropDown.setOptions(ubValues);
            iconActionDropDown.setTitle(getString(R.string.profile_ub_title));
            iconActionDropDown.setOnOptionSelectedListener((optionView, selectedOption, index) ->
            {
                // set preference value
                if (index >= 0 && index <= 3  && selectedOption != null)
                {
                    // Any of the first four options with non-null text is accepted. Its text, not
                    // its index, is converted to the statement type, and the same text is then
                    // shown in the field.
                    mEditedResident.setUBStatementType(Formatter.fromStringToUBStatementType(getActivity(), selectedOption ));

                    // update UI
                    ((TextInputEditText) sectionUb.findViewById(R.id.txt_list_item_edit_text)).setText(selectedOption);
                }
            });
            iconActionDropDown.showOptionsDialog();
        };

        // When the original's type is Unknown and it was never changed, the field shows the
        // default statement type instead. For example, Unknown and unchanged shows
        // getUBStatementTypeDefault, while Unknown after a change shows the Unknown text. Only the
        // display is affected; the working copy keeps its value until the user picks an option.
        boolean shouldDisplayDefaultUBStatementValue =
                mOriginalResident.getUBStatementType() == Common.ProfileUBStatementType.Unknown &&
                !mOriginalResident.hasChangedUBStatementType();
        String ubTextDisplayValue = Formatter.fromUBStatementTypeToString(
                getContext(),
                shouldDisplayDefaultUBStatementValue
                        ? mOriginalResident.getUBStatementTypeDefault()
                        : mOriginalResident.getUBStatementType());
        ((TextInputEditText) sectionUb.findViewById(R.id.txt_list_item_edit_text)).setText(ubTextDisplayValue);

        TextInputLayout sectionUbLayout = (TextInputLayout) sectionUb.findViewById(R.id.input_list_item_edit_text);
        sectionUbLayout.setHint(getString(R.string.profile_ub_title));
        // As with the bulletin board row, the field, its layout and the section all open the
        // picker, and none of them takes keyboard focus.
        sectionUb.findViewById(R.id.txt_list_item_edit_text).setFocusable(false);
        sectionUb.findViewById(R.id.txt_list_item_edit_text).setClickable(true);
        sectionUb.findViewById(R.id.txt_list_item_edit_text).setOnClickListener(onClickUbSectionAction);
        sectionUb.findViewById(R.id.input_list_item_edit_text).setFocusable(false);
        sectionUb.findViewById(R.id.input_list_item_edit_text).setClickable(true);
        sectionUb.findViewById(R.id.input_list_item_edit_text).setOnClickListener(onClickUbSectionAction);
        sectionUb.setClickable(true);
        sectionUb.setOnClickListener(onClickUbSectionAction);

        // Vehicles come from the working copy, so the fields show any restored edits. Each vehicle
        // must be non-null, because its getters are called below without checks.
        final Vehicle vehicle1 = mEditedResident.getVehicle1();
        final Vehicle vehicle2 = mEditedResident.getVehicle2();
        final Vehicle vehicle3 = mEditedResident.getVehicle3();
        final Vehicle vehicle4 = mEditedResident.getVehicle4();

        final View vehicle1Section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_1);
        final View vehicle2Section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_2);
        final View vehicle3Section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_3);
        final View vehicle4Section = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_4);
        // The four vehicle sections and their heading are shown only to the primary resident. For
        // other residents the fields are still filled and wired but stay hidden.
        vehicle1Section.setVisibility(residentProfile.isPrimaryResident() ? View.VISIBLE : View.GONE);
        vehicle2Section.setVisibility(residentProfile.isPrimaryResident() ? View.VISIBLE : View.GONE);
        vehicle3Section.setVisibility(residentProfile.isPrimaryResident() ? View.VISIBLE : View.GONE);
        vehicle4Section.setVisibility(residentProfile.isPrimaryResident() ? View.VISIBLE : View.GONE);

        rootView.findViewById(R.id.lbl_fragment_profile_edit_vehicle).setVisibility(
                residentProfile.isPrimaryResident() ? View.VISIBLE : View.GONE);

        View vehicle1MakeSection = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_1_make);
        TextInputLayout vehicle1MakeLayout = (TextInputLayout) vehicle1MakeSection.findViewById(R.id.input_list_item_edit_text);
        vehicle1MakeLayout.setHint(getString(R.string.profile_vehicle_make));
        final TextInputEditText vehicle1MakeText = (TextInputEditText)vehicle1MakeSection.findViewById(R.id.txt_list_item_edit_text);
        vehicle1MakeText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        vehicle1MakeText.setText(vehicle1.getMake());
        vehicle1MakeText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Writes through getVehicle1 on each change rather than through the captured
                // vehicle1. The edit therefore lands on whatever Vehicle the working copy holds at
                // that moment.
                mEditedResident.getVehicle1().setMake(editable.toString());
            }
        });

        View vehicle1ModelSection = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_1_model);
        TextInputLayout vehicle1ModelLayout = (TextInputLayout) vehicle1ModelSection.findViewById(R.id.input_list_item_edit_text);
        vehicle1ModelLayout.setHint(getString(R.string.profile_vehicle_model));
        final TextInputEditText vehicle1ModelText = (TextInputEditText)vehicle1ModelSection.findViewById(R.id.txt_list_item_edit_text);
        vehicle1ModelText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        vehicle1ModelText.setText(vehicle1.getModel());
        vehicle1ModelText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                mEditedResident.getVehicle1().setModel(editable.toString());
            }
        });

        View vehicle1YearSection = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_1_year);
        final TextInputLayout vehicle1YearLayout = (TextInputLayout) vehicle1YearSection.findViewById(R.id.input_list_item_edit_text);
        vehicle1YearLayout.setHint(getString(R.string.profile_vehicle_year));
        final EditText vehicle1YearText = (EditText)vehicle1YearSection.findViewById(R.id.txt_list_item_edit_text);
        vehicle1YearText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // A year of 0 or less is shown as an empty field rather than as a number.
        vehicle1YearText.setText(vehicle1.getYear() > 0 ? Integer.toString(vehicle1.getYear()) : "");
        vehicle1YearText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                try
                {
                    // The whole text is parsed and stored even when it is out of range. The inline
                    // error appears only for a positive year outside 1900 to 2100. For example,
                    // 1850 is stored and flagged, 1995 clears the error, and 0 also clears it.
                    mEditedResident.getVehicle1().setYear(Integer.parseInt(editable.toString()));
                    if (mEditedResident.getVehicle1().getYear() > 0)
                    {
                        if (mEditedResident.getVehicle1().getYear() >= 1900 && mEditedResident.getVehicle1().getYear() <= 2100)
                        {
                            vehicle1YearLayout.setError(null);
                            vehicle1YearLayout.setErrorEnabled(false);
                        }
                        else
                        {
                            vehicle1YearLayout.setErrorEnabled(true);
                            vehicle1YearLayout.setError(getString(R.string.profile_edit_invalid_year));
                        }
                    }
                    else
                    {
                        vehicle1YearLayout.setError(null);
                        vehicle1YearLayout.setErrorEnabled(false);
                    }
                }
                catch (NumberFormatException  nfe)
                {
                    // remove invalid characters
                    try
                    {
                        // This catch is reached by empty text and by any text that does not parse
                        // as an int, such as 99999999999, which is larger than Integer.MAX_VALUE.
                        // The year is reset to 0 and the field is emptied. The watcher is detached
                        // around setText so that the clearing does not re-enter afterTextChanged.
                        mEditedResident.getVehicle1().setYear(0);
                        vehicle1YearText.removeTextChangedListener(this);
                        vehicle1YearText.setText("");
                        vehicle1YearText.addTextChangedListener(this);
                    }
                    catch (Exception e1)
                    {
                        Common.logException(e1);
                    }
                }
            }
        });

        View vehicle1ColorSection = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_1_color);
        TextInputLayout vehicle1ColorLayout = (TextInputLayout) vehicle1ColorSection.findViewById(R.id.input_list_item_edit_text);
        vehicle1ColorLayout.setHint(getString(R.string.profile_vehicle_color));
        final EditText vehicle1ColorText = (EditText)vehicle1ColorSection.findViewById(R.id.txt_list_item_edit_text);
        vehicle1ColorText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        vehicle1ColorText.setText(vehicle1.getColor());
        vehicle1ColorText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                mEditedResident.getVehicle1().setColor(editable.toString());
            }
        });

        View vehicle1LicensePlateSection = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_1_license_plate_number);
        TextInputLayout vehicle1LicensePlateLayout =
                (TextInputLayout) vehicle1LicensePlateSection.findViewById(R.id.input_list_item_edit_text);
        vehicle1LicensePlateLayout.setHint(getString(R.string.profile_vehicle_plate));
        final TextInputEditText vehicle1LicensePlateText =
                (TextInputEditText) vehicle1LicensePlateSection.findViewById(R.id.txt_list_item_edit_text);
        // Plate numbers request capital characters from the keyboard; the text is stored exactly
        // as entered.
        vehicle1LicensePlateText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        vehicle1LicensePlateText.setText(vehicle1.getLicensePlateNumber());
        vehicle1LicensePlateText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                mEditedResident.getVehicle1().setLicensePlateNumber(editable.toString());
            }
        });

        View vehicle1LicensePlateStateSection = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_1_license_plate_state);
        ((TextView) vehicle1LicensePlateStateSection.findViewById(R.id.title_list_item_spinner)).setText(
                getString(R.string.profile_vehicle_plate_state));

        // One state and province array is loaded here and shared by all four plate state spinners.
        final String[] vehicle1StateList = getResources().getStringArray(R.array.state_province);
        // An unknown, empty or null stored state gives -1 from indexOf, so the selection falls
        // back to the first item.
        int vehicle1PlateStatePosition = Arrays.asList(vehicle1StateList).indexOf(
                mEditedResident.getVehicle1().getLicensePlateState());

        ArrayAdapter<String> vehicle1StateAdapter = new ArrayAdapter<>(
                getActivity(), android.R.layout.simple_spinner_item, vehicle1StateList);
        vehicle1StateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner vehicle1StateSpinner = (Spinner) vehicle1LicensePlateStateSection.findViewById(R.id.spinner_list_item_spinner);
        vehicle1StateSpinner.setAdapter(vehicle1StateAdapter);
        vehicle1StateSpinner.setSelection(vehicle1PlateStatePosition >= 0 && vehicle1PlateStatePosition < vehicle1StateList.length
                ? vehicle1PlateStatePosition
                : 0);
        vehicle1StateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(final AdapterView<?> parent, final View view,
                                       final int selectedPosition, final long id)
            {
                // Stores the plain array text as the plate state, so a value is accepted only if
                // it was one of the array entries.
                if ((vehicle1StateList.length > selectedPosition) && (selectedPosition >= 0))
                {
                    mEditedResident.getVehicle1().setLicensePlateState(vehicle1StateList[selectedPosition]);
                }
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // Vehicle 2 repeats the vehicle 1 fields, with every watcher writing through getVehicle2.
        View vehicle2MakeSection = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_2_make);
        TextInputLayout vehicle2MakeLayout = (TextInputLayout) vehicle2MakeSection.findViewById(R.id.input_list_item_edit_text);
        vehicle2MakeLayout.setHint(getString(R.string.profile_vehicle_make));
        final TextInputEditText vehicle2MakeText = (TextInputEditText)vehicle2MakeSection.findViewById(R.id.txt_list_item_edit_text);
        vehicle2MakeText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        vehicle2MakeText.setText(vehicle2.getMake());
        vehicle2MakeText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                mEditedResident.getVehicle2().setMake(editable.toString());
            }
        });

        View vehicle2ModelSection = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_2_model);
        TextInputLayout vehicle2ModelLayout = (TextInputLayout) vehicle2ModelSection.findViewById(R.id.input_list_item_edit_text);
        vehicle2ModelLayout.setHint(getString(R.string.profile_vehicle_model));
        final TextInputEditText vehicle2ModelText = (TextInputEditText)vehicle2ModelSection.findViewById(R.id.txt_list_item_edit_text);
        vehicle2ModelText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        vehicle2ModelText.setText(vehicle2.getModel());
        vehicle2ModelText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                mEditedResident.getVehicle2().setModel(editable.toString());
            }
        });

        View vehicle2YearSection = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_2_year);
        final TextInputLayout vehicle2YearLayout = (TextInputLayout) vehicle2YearSection.findViewById(R.id.input_list_item_edit_text);
        vehicle2YearLayout.setHint(getString(R.string.profile_vehicle_year));
        final EditText vehicle2YearText = (EditText)vehicle2YearSection.findViewById(R.id.txt_list_item_edit_text);
        vehicle2YearText.setInputType(InputType.TYPE_CLASS_NUMBER);
        vehicle2YearText.setText(vehicle2.getYear() > 0 ? Integer.toString(vehicle2.getYear()) : "");
        vehicle2YearText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                try
                {
                    // The same parse-and-range rule applies as for vehicle 1: out-of-range
                    // positive years are stored but flagged, and unparsable text clears the field
                    // and sets the year to 0.
                    mEditedResident.getVehicle2().setYear(Integer.parseInt(editable.toString()));
                    if (mEditedResident.getVehicle2().getYear() > 0)
                    {
                        if (mEditedResident.getVehicle2().getYear() >= 1900 && mEditedResident.getVehicle2().getYear() <= 2100)
                        {
                            vehicle2YearLayout.setError(null);
                            vehicle2YearLayout.setErrorEnabled(false);
                        }
                        else
                        {
                            vehicle2YearLayout.setErrorEnabled(true);
                            vehicle2YearLayout.setError(getString(R.string.profile_edit_invalid_year));
                        }
                    }
                    else
                    {
                        vehicle2YearLayout.setError(null);
                        vehicle2YearLayout.setErrorEnabled(false);
                    }
                }
                catch (NumberFormatException  nfe)
                {
                    // remove invalid characters
                    try
                    {
                        mEditedResident.getVehicle2().setYear(0);
                        vehicle2YearText.removeTextChangedListener(this);
                        vehicle2YearText.setText("");
                        vehicle2YearText.addTextChangedListener(this);
                    }
                    catch (Exception e1)
                    {
                        Common.logException(e1);
                    }
                }
            }
        });

        View vehicle2ColorSection = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_2_color);
        TextInputLayout vehicle2ColorLayout = (TextInputLayout) vehicle2ColorSection.findViewById(R.id.input_list_item_edit_text);
        vehicle2ColorLayout.setHint(getString(R.string.profile_vehicle_color));
        final EditText vehicle2ColorText = (EditText)vehicle2ColorSection.findViewById(R.id.txt_list_item_edit_text);
        vehicle2ColorText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        vehicle2ColorText.setText(vehicle2.getColor());
        vehicle2ColorText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                mEditedResident.getVehicle2().setColor(editable.toString());
            }
        });

        View vehicle2LicensePlateSection = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_2_license_plate_number);
        TextInputLayout vehicle2LicensePlateLayout =
                (TextInputLayout) vehicle2LicensePlateSection.findViewById(R.id.input_list_item_edit_text);
        vehicle2LicensePlateLayout.setHint(getString(R.string.profile_vehicle_plate));
        final TextInputEditText vehicle2LicensePlateText =
                (TextInputEditText) vehicle2LicensePlateSection.findViewById(R.id.txt_list_item_edit_text);
        vehicle2LicensePlateText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        vehicle2LicensePlateText.setText(vehicle2.getLicensePlateNumber());
        vehicle2LicensePlateText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                mEditedResident.getVehicle2().setLicensePlateNumber(editable.toString());
            }
        });

        View vehicle2LicensePlateStateSection = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_2_license_plate_state);
        ((TextView) vehicle2LicensePlateStateSection.findViewById(R.id.title_list_item_spinner)).setText(
                getString(R.string.profile_vehicle_plate_state));

        // The vehicle 2 spinner reuses the state array loaded for vehicle 1, so indexes and stored
        // texts agree across all four vehicles.
        ArrayAdapter<String> vehicle2StateAdapter = new ArrayAdapter<>(
                getActivity(), android.R.layout.simple_spinner_item, vehicle1StateList);
        vehicle2StateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        int vehicle2PlateStatePosition = Arrays.asList(vehicle1StateList).indexOf(
                mEditedResident.getVehicle2().getLicensePlateState());
        Spinner vehicle2StateSpinner = (Spinner) vehicle2LicensePlateStateSection.findViewById(R.id.spinner_list_item_spinner);
        vehicle2StateSpinner.setAdapter(vehicle2StateAdapter);
        vehicle2StateSpinner.setSelection(vehicle2PlateStatePosition >= 0 && vehicle2PlateStatePosition < vehicle1StateList.length
                ? vehicle2PlateStatePosition
                : 0);
        vehicle2StateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(final AdapterView<?> parent, final View view,
                                       final int selectedPosition, final long id)
            {
                if ((vehicle1StateList.length > selectedPosition) && (selectedPosition >= 0))
                {
                    mEditedResident.getVehicle2().setLicensePlateState(vehicle1StateList[selectedPosition]);
                }
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // Vehicle 3 repeats the same fields, with every watcher writing through getVehicle3.
        View vehicle3MakeSection = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_3_make);
        TextInputLayout vehicle3MakeLayout = (TextInputLayout) vehicle3MakeSection.findViewById(R.id.input_list_item_edit_text);
        vehicle3MakeLayout.setHint(getString(R.string.profile_vehicle_make));
        final TextInputEditText vehicle3MakeText = (TextInputEditText)vehicle3MakeSection.findViewById(R.id.txt_list_item_edit_text);
        vehicle3MakeText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        vehicle3MakeText.setText(vehicle3.getMake());
        vehicle3MakeText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                mEditedResident.getVehicle3().setMake(editable.toString());
            }
        });

        View vehicle3ModelSection = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_3_model);
        TextInputLayout vehicle3ModelLayout = (TextInputLayout) vehicle3ModelSection.findViewById(R.id.input_list_item_edit_text);
        vehicle3ModelLayout.setHint(getString(R.string.profile_vehicle_model));
        final TextInputEditText vehicle3ModelText = (TextInputEditText)vehicle3ModelSection.findViewById(R.id.txt_list_item_edit_text);
        vehicle3ModelText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        vehicle3ModelText.setText(vehicle3.getModel());
        vehicle3ModelText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                mEditedResident.getVehicle3().setModel(editable.toString());
            }
        });

        View vehicle3YearSection = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_3_year);
        final TextInputLayout vehicle3YearLayout = (TextInputLayout) vehicle3YearSection.findViewById(R.id.input_list_item_edit_text);
        vehicle3YearLayout.setHint(getString(R.string.profile_vehicle_year));
        final EditText vehicle3YearText = (EditText)vehicle3YearSection.findViewById(R.id.txt_list_item_edit_text);
        vehicle3YearText.setInputType(InputType.TYPE_CLASS_NUMBER);
        vehicle3YearText.setText(vehicle3.getYear() > 0 ? Integer.toString(vehicle3.getYear()) : "");
        vehicle3YearText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                try
                {
                    // The year rule here is the same as for vehicles 1 and 2, applied to
                    // getVehicle3.
                    mEditedResident.getVehicle3().setYear(Integer.parseInt(editable.toString()));
                    if (mEditedResident.getVehicle3().getYear() > 0)
                    {
                        if (mEditedResident.getVehicle3().getYear() >= 1900 && mEditedResident.getVehicle3().getYear() <= 2100)
                        {
                            vehicle3YearLayout.setError(null);
                            vehicle3YearLayout.setErrorEnabled(false);
                        }
                        else
                        {
                            vehicle3YearLayout.setErrorEnabled(true);
                            vehicle3YearLayout.setError(getString(R.string.profile_edit_invalid_year));
                        }
                    }
                    else
                    {
                        vehicle3YearLayout.setError(null);
                        vehicle3YearLayout.setErrorEnabled(false);
                    }
                }
                catch (NumberFormatException  nfe)
                {
                    // remove invalid characters
                    try
                    {
                        mEditedResident.getVehicle3().setYear(0);
                        vehicle3YearText.removeTextChangedListener(this);
                        vehicle3YearText.setText("");
                        vehicle3YearText.addTextChangedListener(this);
                    }
                    catch (Exception e1)
                    {
                        Common.logException(e1);
                    }
                }
            }
        });

        View vehicle3ColorSection = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_3_color);
        TextInputLayout vehicle3ColorLayout = (TextInputLayout) vehicle3ColorSection.findViewById(R.id.input_list_item_edit_text);
        vehicle3ColorLayout.setHint(getString(R.string.profile_vehicle_color));
        final EditText vehicle3ColorText = (EditText)vehicle3ColorSection.findViewById(R.id.txt_list_item_edit_text);
        vehicle3ColorText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        vehicle3ColorText.setText(vehicle3.getColor());
        vehicle3ColorText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                mEditedResident.getVehicle3().setColor(editable.toString());
            }
        });

        View vehicle3LicensePlateSection = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_3_license_plate_number);
        TextInputLayout vehicle3LicensePlateLayout =
                (TextInputLayout) vehicle3LicensePlateSection.findViewById(R.id.input_list_item_edit_text);
        vehicle3LicensePlateLayout.setHint(getString(R.string.profile_vehicle_plate));
        final TextInputEditText vehicle3LicensePlateText =
                (TextInputEditText) vehicle3LicensePlateSection.findViewById(R.id.txt_list_item_edit_text);
        vehicle3LicensePlateText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        vehicle3LicensePlateText.setText(vehicle3.getLicensePlateNumber());
        vehicle3LicensePlateText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                mEditedResident.getVehicle3().setLicensePlateNumber(editable.toString());
            }
        });

        View vehicle3LicensePlateStateSection = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_3_license_plate_state);
        ((TextView) vehicle3LicensePlateStateSection.findViewById(R.id.title_list_item_spinner)).setText(
                getString(R.string.profile_vehicle_plate_state));

        // The position lookup and fallback to the first item work exactly as for vehicles 1 and 2.
        int vehicle3PlateStatePosition = Arrays.asList(vehicle1StateList).indexOf(
                mEditedResident.getVehicle3().getLicensePlateState());

        ArrayAdapter<String> vehicle3StateAdapter = new ArrayAdapter<>(
                getActivity(), android.R.layout.simple_spinner_item, vehicle1StateList);
        vehicle3StateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner vehicle3StateSpinner = (Spinner) vehicle3LicensePlateStateSection.findViewById(R.id.spinner_list_item_spinner);
        vehicle3StateSpinner.setAdapter(vehicle3StateAdapter);
        vehicle3StateSpinner.setSelection(vehicle3PlateStatePosition >= 0 && vehicle3PlateStatePosition < vehicle1StateList.length
                ? vehicle3PlateStatePosition
                : 0);
        vehicle3StateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(final AdapterView<?> parent, final View view,
                                       final int selectedPosition, final long id)
            {
                if ((vehicle1StateList.length > selectedPosition) && (selectedPosition >= 0))
                {
                    mEditedResident.getVehicle3().setLicensePlateState(vehicle1StateList[selectedPosition]);
                }
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // Vehicle 4 repeats the same fields, with every watcher writing through getVehicle4.
        View vehicle4MakeSection = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_4_make);
        TextInputLayout vehicle4MakeLayout = (TextInputLayout) vehicle4MakeSection.findViewById(R.id.input_list_item_edit_text);
        vehicle4MakeLayout.setHint(getString(R.string.profile_vehicle_make));
        final TextInputEditText vehicle4MakeText = (TextInputEditText)vehicle4MakeSection.findViewById(R.id.txt_list_item_edit_text);
        vehicle4MakeText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        vehicle4MakeText.setText(vehicle4.getMake());
        vehicle4MakeText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                mEditedResident.getVehicle4().setMake(editable.toString());
            }
        });

        View vehicle4ModelSection = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_4_model);
        TextInputLayout vehicle4ModelLayout = (TextInputLayout) vehicle4ModelSection.findViewById(R.id.input_list_item_edit_text);
        vehicle4ModelLayout.setHint(getString(R.string.profile_vehicle_model));
        final TextInputEditText vehicle4ModelText = (TextInputEditText)vehicle4ModelSection.findViewById(R.id.txt_list_item_edit_text);
        vehicle4ModelText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        vehicle4ModelText.setText(vehicle4.getModel());
        vehicle4ModelText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                mEditedResident.getVehicle4().setModel(editable.toString());
            }
        });

        View vehicle4YearSection = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_4_year);
        final TextInputLayout vehicle4YearLayout = (TextInputLayout) vehicle4YearSection.findViewById(R.id.input_list_item_edit_text);
        vehicle4YearLayout.setHint(getString(R.string.profile_vehicle_year));
        final EditText vehicle4YearText = (EditText)vehicle4YearSection.findViewById(R.id.txt_list_item_edit_text);
        vehicle4YearText.setInputType(InputType.TYPE_CLASS_NUMBER);
        vehicle4YearText.setText(vehicle4.getYear() > 0 ? Integer.toString(vehicle4.getYear()) : "");
        vehicle4YearText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                try
                {
                    // The year rule for vehicle 4 matches the other three vehicles, including
                    // clearing unparsable text.
                    mEditedResident.getVehicle4().setYear(Integer.parseInt(editable.toString()));
                    if (mEditedResident.getVehicle4().getYear() > 0)
                    {
                        if (mEditedResident.getVehicle4().getYear() >= 1900 && mEditedResident.getVehicle4().getYear() <= 2100)
                        {
                            vehicle4YearLayout.setError(null);
                            vehicle4YearLayout.setErrorEnabled(false);
                        }
                        else
                        {
                            vehicle4YearLayout.setErrorEnabled(true);
                            vehicle4YearLayout.setError(getString(R.string.profile_edit_invalid_year));
                        }
                    }
                    else
                    {
                        vehicle4YearLayout.setError(null);
                        vehicle4YearLayout.setErrorEnabled(false);
                    }
                }
                catch (NumberFormatException  nfe)
                {
                    // remove invalid characters
                    try
                    {
                        mEditedResident.getVehicle4().setYear(0);
                        vehicle4YearText.removeTextChangedListener(this);
                        vehicle4YearText.setText("");
                        vehicle4YearText.addTextChangedListener(this);
                    }
                    catch (Exception e1)
                    {
                        Common.logException(e1);
                    }
                }
            }
        });

        View vehicle4ColorSection = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_4_color);
        TextInputLayout vehicle4ColorLayout = (TextInputLayout) vehicle4ColorSection.findViewById(R.id.input_list_item_edit_text);
        vehicle4ColorLayout.setHint(getString(R.string.profile_vehicle_color));
        final EditText vehicle4ColorText = (EditText)vehicle4ColorSection.findViewById(R.id.txt_list_item_edit_text);
        vehicle4ColorText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        vehicle4ColorText.setText(vehicle4.getColor());
        vehicle4ColorText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                mEditedResident.getVehicle4().setColor(editable.toString());
            }
        });

        View vehicle4LicensePlateSection = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_4_license_plate_number);
        TextInputLayout vehicle4LicensePlateLayout =
                (TextInputLayout) vehicle4LicensePlateSection.findViewById(R.id.input_list_item_edit_text);
        vehicle4LicensePlateLayout.setHint(getString(R.string.profile_vehicle_plate));
        final TextInputEditText vehicle4LicensePlateText =
                (TextInputEditText) vehicle4LicensePlateSection.findViewById(R.id.txt_list_item_edit_text);
        vehicle4LicensePlateText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // Only the last plate field uses the Done action; every earlier vehicle field is chained
        // with Next below.
        vehicle4LicensePlateText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        vehicle4LicensePlateText.setText(vehicle4.getLicensePlateNumber());
        vehicle4LicensePlateText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                mEditedResident.getVehicle4().setLicensePlateNumber(editable.toString());
            }
        });

        View vehicle4LicensePlateStateSection = rootView.findViewById(R.id.section_fragment_profile_edit_vehicle_4_license_plate_state);
        ((TextView) vehicle4LicensePlateStateSection.findViewById(
                R.id.title_list_item_spinner)).setText(getString(R.string.profile_vehicle_plate_state));

        int vehicle4PlateStatePosition = Arrays.asList(vehicle1StateList).indexOf(
                mEditedResident.getVehicle4().getLicensePlateState());

        ArrayAdapter<String> vehicle4StateAdapter = new ArrayAdapter<>(
                getActivity(), android.R.layout.simple_spinner_item, vehicle1StateList);
        vehicle4StateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner vehicle4StateSpinner = (Spinner) vehicle4LicensePlateStateSection.findViewById(
                R.id.spinner_list_item_spinner);
        vehicle4StateSpinner.setAdapter(vehicle4StateAdapter);
        vehicle4StateSpinner.setSelection(vehicle4PlateStatePosition >= 0 && vehicle4PlateStatePosition < vehicle1StateList.length
                ? vehicle4PlateStatePosition
                : 0);
        vehicle4StateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(final AdapterView<?> parent, final View view,
                                       final int selectedPosition, final long id)
            {
                if ((vehicle1StateList.length > selectedPosition) && (selectedPosition >= 0))
                {
                    mEditedResident.getVehicle4().setLicensePlateState(vehicle1StateList[selectedPosition]);
                }
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // IME Next moves focus field by field through make, model, year, color and plate, and from
        // each plate on to the next vehicle's make; the state spinners are skipped. Any other
        // action returns false, so default handling applies.
        vehicle1MakeText.setOnEditorActionListener((textView, actionId, keyEvent) ->
        {
            boolean isHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT)
            {
                vehicle1ModelText.requestFocus();
                isHandled = true;
            }
            return isHandled;
        });

        vehicle1ModelText.setOnEditorActionListener((textView, actionId, keyEvent) ->
        {
            boolean isHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT)
            {
                vehicle1YearText.requestFocus();
                isHandled = true;
            }
            return isHandled;
        });

        vehicle1YearText.setOnEditorActionListener((textView, actionId, keyEvent) ->
        {
            boolean isHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT)
            {
                vehicle1ColorText.requestFocus();
                isHandled = true;
            }
            return isHandled;
        });

        vehicle1ColorText.setOnEditorActionListener((textView, actionId, keyEvent) ->
        {
            boolean isHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT)
            {
                vehicle1LicensePlateText.requestFocus();
                isHandled = true;
            }
            return isHandled;
        });

        // Vehicle 1's plate jumps to vehicle 2's make, linking the four vehicles into one keyboard
        // chain.
        vehicle1LicensePlateText.setOnEditorActionListener((textView, actionId, keyEvent) ->
        {
            boolean isHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT)
            {
                vehicle2MakeText.requestFocus();
                isHandled = true;
            }
            return isHandled;
        });

        vehicle2MakeText.setOnEditorActionListener((textView, actionId, keyEvent) ->
        {
            boolean isHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT)
            {
                vehicle2ModelText.requestFocus();
                isHandled = true;
            }
            return isHandled;
        });

        vehicle2ModelText.setOnEditorActionListener((textView, actionId, keyEvent) ->
        {
            boolean isHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT)
            {
                vehicle2YearText.requestFocus();
                isHandled = true;
            }
            return isHandled;
        });

        vehicle2YearText.setOnEditorActionListener((textView, actionId, keyEvent) ->
        {
            boolean isHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT)
            {
                vehicle2ColorText.requestFocus();
                isHandled = true;
            }
            return isHandled;
        });

        vehicle2ColorText.setOnEditorActionListener((textView, actionId, keyEvent) ->
        {
            boolean isHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT)
            {
                vehicle2LicensePlateText.requestFocus();
                isHandled = true;
            }
            return isHandled;
        });

        // Vehicle 2's plate continues the chain to vehicle 3's make.
        vehicle2LicensePlateText.setOnEditorActionListener((textView, actionId, keyEvent) ->
        {
            boolean isHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT)
            {
                vehicle3MakeText.requestFocus();
                isHandled = true;
            }
            return isHandled;
        });

        vehicle3MakeText.setOnEditorActionListener((textView, actionId, keyEvent) ->
        {
            boolean isHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT)
            {
                vehicle3ModelText.requestFocus();
                isHandled = true;
            }
            return isHandled;
        });

        vehicle3ModelText.setOnEditorActionListener((textView, actionId, keyEvent) ->
        {
            boolean isHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT)
            {
                vehicle3YearText.requestFocus();
                isHandled = true;
            }
            return isHandled;
        });

        vehicle3YearText.setOnEditorActionListener((textView, actionId, keyEvent) ->
        {
            boolean isHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT)
            {
                vehicle3ColorText.requestFocus();
                isHandled = true;
            }
            return isHandled;
        });

        vehicle3ColorText.setOnEditorActionListener((textView, actionId, keyEvent) ->
        {
            boolean isHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT)
            {
                vehicle3LicensePlateText.requestFocus();
                isHandled = true;
            }
            return isHandled;
        });

        // Vehicle 3's plate continues the chain to vehicle 4's make.
        vehicle3LicensePlateText.setOnEditorActionListener((textView, actionId, keyEvent) ->
        {
            boolean isHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT)
            {
                vehicle4MakeText.requestFocus();
                isHandled = true;
            }
            return isHandled;
        });

        vehicle4MakeText.setOnEditorActionListener((textView, actionId, keyEvent) ->
        {
            boolean isHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT)
            {
                vehicle4ModelText.requestFocus();
                isHandled = true;
            }
            return isHandled;
        });

        vehicle4ModelText.setOnEditorActionListener((textView, actionId, keyEvent) ->
        {
            boolean isHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT)
            {
                vehicle4YearText.requestFocus();
                isHandled = true;
            }
            return isHandled;
        });

        vehicle4YearText.setOnEditorActionListener((textView, actionId, keyEvent) ->
        {
            boolean isHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT)
            {
                vehicle4ColorText.requestFocus();
                isHandled = true;
            }
            return isHandled;
        });

        vehicle4ColorText.setOnEditorActionListener((textView, actionId, keyEvent) ->
        {
            boolean isHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT)
            {
                vehicle4LicensePlateText.requestFocus();
                isHandled = true;
            }
            return isHandled;
        });

        // The chain ends here: Done clears focus and hides the keyboard instead of moving on.
        vehicle4LicensePlateText.setOnEditorActionListener((textView, actionId, keyEvent) ->
        {
            boolean isHandled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                vehicle4LicensePlateText.clearFocus();
                Common.hideSoftKeyboard(getActivity());
                isHandled = true;
            }
            return isHandled;
        });

        // These per-field content descriptions are set only when Common.IS_QA is true. Otherwise
        // the only description set in this method is the one on the SMS option section above.
        if (Common.IS_QA)
        {
            emailTextView.setContentDescription(
                    getString(R.string.accessibility_id_fragment_profile_edit_txt_email));
            phone1EditText.setContentDescription(
                    getString(R.string.acc_id_profile_phone_1));
            phone2EditText.setContentDescription(
                    getString(R.string.acc_id_profile_phone_2));
            phone3EditText.setContentDescription(
                    getString(R.string.acc_id_profile_phone_3));
            smsPhoneNumberEditText.setContentDescription(
                    getString(R.string.acc_id_profile_phone_sms));
            allowSmsSwitch.setContentDescription(
                    getString(R.string.acc_id_profile_sms_option));
            sectionPreferredMethodOfContact.setContentDescription(
                    getString(R.string.acc_id_profile_pmoc));
            preferredMocSpinner.setContentDescription(
                    getString(R.string.accessibility_id_fragment_profile_edit_list_pmoc));
            wallDisplayNameTextView.setContentDescription(
                    getString(R.string.accessibility_id_fragment_profile_edit_txt_bb_display_name));
            sectionProfileBulletinBoardNotification.findViewById(R.id.txt_list_item_edit_text).setContentDescription(
                    getString(R.string.accessibility_id_fragment_profile_txt_bb_email_option));
            bbSendPrivateMessageSwitch.setContentDescription(
                    getString(R.string.acc_id_profile_bulletin_board_pm));
            voiceCallSubscriptionSwitch.setContentDescription(
                    getString(R.string.acc_id_profile_subscribe_voice_call));
            emailOptInSwitch.setContentDescription(
                    getString(R.string.acc_id_profile_subscribe_email));
            pushNotificationsSwitch.setContentDescription(
                    getString(R.string.acc_id_profile_notifications));
            vehicle1MakeText.setContentDescription(
                    getString(R.string.acc_id_profile_vehicle_1_make));
            vehicle1ModelText.setContentDescription(
                    getString(R.string.acc_id_profile_vehicle_1_model));
            vehicle1YearText.setContentDescription(
                    getString(R.string.acc_id_profile_vehicle_1_year));
            vehicle1ColorText.setContentDescription(
                    getString(R.string.acc_id_profile_vehicle_1_color));
            vehicle1LicensePlateText.setContentDescription(
                    getString(R.string.acc_id_profile_vehicle_1_plate));
            vehicle1StateSpinner.setContentDescription(
                    getString(R.string.acc_id_profile_vehicle_1_state));
            vehicle2MakeText.setContentDescription(
                    getString(R.string.acc_id_profile_vehicle_2_make));
            vehicle2ModelText.setContentDescription(
                    getString(R.string.acc_id_profile_vehicle_2_model));
            vehicle2YearText.setContentDescription(
                    getString(R.string.acc_id_profile_vehicle_2_year));
            vehicle2ColorText.setContentDescription(
                    getString(R.string.acc_id_profile_vehicle_2_color));
            vehicle2LicensePlateText.setContentDescription(
                    getString(R.string.acc_id_profile_vehicle_2_plate));
            vehicle2StateSpinner.setContentDescription(
                    getString(R.string.acc_id_profile_vehicle_2_state));
            vehicle3MakeText.setContentDescription(
                    getString(R.string.acc_id_profile_vehicle_3_make));
            vehicle3ModelText.setContentDescription(
                    getString(R.string.acc_id_profile_vehicle_3_model));
            vehicle3YearText.setContentDescription(
                    getString(R.string.acc_id_profile_vehicle_3_year));
            vehicle3ColorText.setContentDescription(
                    getString(R.string.acc_id_profile_vehicle_3_color));
            vehicle3LicensePlateText.setContentDescription(
                    getString(R.string.acc_id_profile_vehicle_3_plate));
            vehicle3StateSpinner.setContentDescription(
                    getString(R.string.acc_id_profile_vehicle_3_state));
            vehicle4MakeText.setContentDescription(
                    getString(R.string.acc_id_profile_vehicle_4_make));
            vehicle4ModelText.setContentDescription(
                    getString(R.string.acc_id_profile_vehicle_4_model));
            vehicle4YearText.setContentDescription(
                    getString(R.string.acc_id_profile_vehicle_4_year));
            vehicle4ColorText.setContentDescription(
                    getString(R.string.acc_id_profile_vehicle_4_color));
            vehicle4LicensePlateText.setContentDescription(
                    getString(R.string.acc_id_profile_vehicle_4_plate));
            vehicle4StateSpinner.setContentDescription(
                    getString(R.string.acc_id_profile_vehicle_4_state));
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceSaved)
    {
        // Once the host activity exists, the keyboard is hidden and a content view is logged under
        // the Settings analytics type, named after this class.
        super.onActivityCreated(savedInstanceSaved);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(
                getActivity(),
                this.getClass().getSimpleName(),
                Common.AnalyticsContentType.Settings.name());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The inactivity check runs first on every resume, before the screen is restyled.
        Common.checkUserInactivity(getActivity());

        Common.hideSoftKeyboard(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string.menu_profile));

        // The action bar is restyled on every resume with a dark background, a close icon as the
        // up indicator and an empty title string. This fragment shares the activity's action bar,
        // so it must reapply the style each time it resumes.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setBackgroundDrawable(
                    new ColorDrawable(
                            ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
            actionBar.setTitle("");
        }

        // setStatusBarColor exists only from API 21, hence the Lollipop guard. The flag lets the
        // window draw the status bar background in that color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(
                    ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }

        // Refreshes the read-only push switch, since the user may have changed notifications in
        // system settings, opened through the button above.
        if (getView() != null)
        {
            boolean areNotificationEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_profile_edit_push_notifications))
                    .setChecked(areNotificationEnabled);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // Both objects are saved so that onCreate can restore the baseline and the unsaved edits
        // together.
        outState.putSerializable(BUNDLE_KEY_ORIGINAL_RESIDENT, mOriginalResident);
        outState.putSerializable(BUNDLE_KEY_EDITED_RESIDENT, mEditedResident);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop()
    {
        try
        {
            // A running save is cancelled when the fragment stops. Its onCancelled then runs
            // instead of onPostExecute and shows the general error snackbar if the view still
            // exists.
            if (mProfileSetTask != null) mProfileSetTask.cancel(true);
        }
        catch (Exception ex)
        {
            Common.logException(ex);
        }

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater)
    {
        // Inflates the save menu; the visibility of its items is settled in onPrepareOptionsMenu.
        menuInflater.inflate(R.menu.save, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Hides every item in the merged menu except save, including any items that the activity
        // or other fragments added.
        for (int menuItemIndex = 0; menuItemIndex < menu.size(); menuItemIndex++)
        {
            MenuItem menuItem = menu.getItem(menuItemIndex);
            menuItem.setVisible(menuItem.getItemId() == R.id.action_save);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem)
    {
        // Handles only the save item, and only while the view exists, because validation reads the
        // widgets. Other items go to the default handler.
        if (menuItem.getItemId() == R.id.action_save && getView() != null)
        {
            Common.hideSoftKeyboard(getActivity());

            // The four year checks repeat the watcher's rule: a positive year outside 1900 to 2100
            // is an error, and 0, meaning empty, passes. Each failing field requests focus in
            // turn, so with errors on vehicles 1 and 3 the focus ends on vehicle 3, the last one
            // checked.
            boolean hasVehicle1Error = false;
            boolean hasVehicle2Error = false;
            boolean hasVehicle3Error = false;
            boolean hasVehicle4Error = false;

            final View vehicle1YearSection = getView().findViewById(R.id.section_fragment_profile_edit_vehicle_1_year);
            final TextInputLayout vehicle1YearLayout =
                    (TextInputLayout) vehicle1YearSection.findViewById(R.id.input_list_item_edit_text);
            final TextInputEditText vehicle1YearText =
                    (TextInputEditText) vehicle1YearSection.findViewById(R.id.txt_list_item_edit_text);
            if (mEditedResident.getVehicle1() != null &&
                    mEditedResident.getVehicle1().getYear() > 0 &&
                    (mEditedResident.getVehicle1().getYear() < 1900 ||
                     mEditedResident.getVehicle1().getYear() > 2100))
            {
                hasVehicle1Error = true;
                vehicle1YearLayout.setErrorEnabled(true);
                vehicle1YearLayout.setError("Invalid Year");
                vehicle1YearText.requestFocus();
            }
            else
            {
                // A passing year clears any error the watcher showed earlier for that field, so
                // stale messages do not remain after correction.
                vehicle1YearLayout.setError("");
                vehicle1YearLayout.setErrorEnabled(false);
            }

            final View vehicle2YearSection = getView().findViewById(R.id.section_fragment_profile_edit_vehicle_2_year);
            final TextInputLayout vehicle2YearLayout =
                    (TextInputLayout) vehicle2YearSection.findViewById(R.id.input_list_item_edit_text);
            final TextInputEditText vehicle2YearText =
                    (TextInputEditText) vehicle2YearSection.findViewById(R.id.txt_list_item_edit_text);
            // The vehicle 2 check repeats the vehicle 1 rule; its null check lets an absent
            // vehicle pass.
            if (mEditedResident.getVehicle2() != null &&
                    mEditedResident.getVehicle2().getYear() > 0 &&
                    (mEditedResident.getVehicle2().getYear() < 1900 ||
                     mEditedResident.getVehicle2().getYear() > 2100))
            {
                hasVehicle2Error = true;
                vehicle2YearLayout.setErrorEnabled(true);
                vehicle2YearLayout.setError("Invalid Year");
                vehicle2YearText.requestFocus();
            }
            else
            {
                vehicle2YearLayout.setError("");
                vehicle2YearLayout.setErrorEnabled(false);
            }

            final View vehicle3YearSection = getView().findViewById(R.id.section_fragment_profile_edit_vehicle_3_year);
            final TextInputLayout vehicle3YearLayout =
                    (TextInputLayout) vehicle3YearSection.findViewById(R.id.input_list_item_edit_text);
            final TextInputEditText vehicle3YearText =
                    (TextInputEditText) vehicle3YearSection.findViewById(R.id.txt_list_item_edit_text);
            // The vehicle 3 check repeats the same rule and focus behaviour.
            if (mEditedResident.getVehicle3() != null &&
                    mEditedResident.getVehicle3().getYear() > 0 &&
                    (mEditedResident.getVehicle3().getYear() < 1900 ||
                     mEditedResident.getVehicle3().getYear() > 2100))
            {
                hasVehicle3Error = true;
                vehicle3YearLayout.setErrorEnabled(true);
                vehicle3YearLayout.setError("Invalid Year");
                vehicle3YearText.requestFocus();
            }
            else
            {
                vehicle3YearLayout.setError("");
                vehicle3YearLayout.setErrorEnabled(false);
            }

            final View vehicle4YearSection = getView().findViewById(R.id.section_fragment_profile_edit_vehicle_4_year);
            final TextInputLayout vehicle4YearLayout =
                    (TextInputLayout) vehicle4YearSection.findViewById(R.id.input_list_item_edit_text);
            final TextInputEditText vehicle4YearText =
                    (TextInputEditText) vehicle4YearSection.findViewById(R.id.txt_list_item_edit_text);
            // The vehicle 4 check comes last, so when it fails it takes focus from any earlier
            // failing field.
            if (mEditedResident.getVehicle4() != null &&
                    mEditedResident.getVehicle4().getYear() > 0 &&
                    (mEditedResident.getVehicle4().getYear() < 1900 ||
                     mEditedResident.getVehicle4().getYear() > 2100))
            {
                hasVehicle4Error = true;
                vehicle4YearLayout.setErrorEnabled(true);
                vehicle4YearLayout.setError("Invalid Year");
                vehicle4YearText.requestFocus();
            }
            else
            {
                vehicle4YearLayout.setError("");
                vehicle4YearLayout.setErrorEnabled(false);
            }

            final View sectionPreferredMethodOfContact = getView().findViewById(R.id.section_fragment_profile_edit_preferred_moc);
            final TextView preferredMethodOfContactTitleLabel =
                    (TextView) sectionPreferredMethodOfContact.findViewById(R.id.title_list_item_spinner);
            final ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

            // When the section is shown and no contact method is chosen (Undefine or None), the
            // spinner title turns the tertiary color and the flag set here blocks the save. No
            // other message appears.
            if (residentProfile.shouldShowPreferredMoC() &&
                (mEditedResident.getPreferredMoC() == Common.ProfilePreferredMethodOfContact.Undefine ||
                 mEditedResident.getPreferredMoC() == Common.ProfilePreferredMethodOfContact.None))
            {
                preferredMethodOfContactTitleLabel.setTextColor(
                        ColorManager.getInstance().getColor(getActivity(), R.color.tertiary));
                hasVehicle4Error = true;
            }
            else
            {
                // A valid choice, or a hidden section, resets the title to black, undoing the
                // highlight from an earlier failed save.
                preferredMethodOfContactTitleLabel.setTextColor(Color.BLACK);
            }

            final View sectionProfileEmail = getView().findViewById(R.id.section_fragment_profile_edit_email);
            final TextView emailTextView = (TextView) sectionProfileEmail.findViewById(R.id.txt_list_item_edit_text);
            // The trimmed text of the email field is validated, not the stored value. A failing
            // email blocks the save on its own.
            boolean hasValidEmail = Formatter.isValidEmail(emailTextView.getText().toString().trim());

            // This flag is true only when no other error exists, and any other error already
            // blocks the save. The save therefore runs only when every check passes; for example,
            // an invalid email together with a bad year still blocks it.
            boolean shouldShowEmailError = !hasValidEmail && !hasVehicle1Error &&
                    !hasVehicle2Error && !hasVehicle3Error && !hasVehicle4Error;

            if (!hasVehicle1Error && !hasVehicle2Error && !hasVehicle3Error && !hasVehicle4Error && !shouldShowEmailError)
            {
                Common.hideSoftKeyboard(getActivity());

                try
                {
                    // A request still running is cancelled before the new one is created. An
                    // AsyncTask can run only once, so each save needs a fresh ProfileSetTask.
                    if (mProfileSetTask != null) mProfileSetTask.cancel(true);

                    mProfileSetTask = new ProfileSetTask();
                    mProfileSetTask.execute();
                }
                catch (Exception ex)
                {
                    Common.logException(ex);
                }
            }
            // Returns true whenever the save item was handled, valid or not, so the event is
            // consumed.
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void confirmCancelEdit()
    {
        // Confirms before discarding edits. OK pops this fragment off the back stack without
        // saving, and Cancel only dismisses the dialog.
        Common.hideSoftKeyboard(getActivity());

        Common.createWarningDialog(
                getActivity(),
                "",
                getString(R.string.discard_your_changes),
                getString(android.R.string.ok),
                getString(android.R.string.cancel),
                (dialog, which) -> getFragmentManager().popBackStack(),
                (dialog, which) -> dialog.dismiss());
    }

    @Override
    public boolean onBackClicked()
    {
        // Resident.equals decides whether there are unsaved edits. With none, the fragment pops
        // immediately; otherwise the user is asked first.
        if (!mOriginalResident.equals(mEditedResident))
        {
            confirmCancelEdit();
        }
        else
        {
            getFragmentManager().popBackStack();
        }

        // Returns true on both paths, so the host never applies its own back handling while this
        // fragment is shown.
        return true;
    }

    /**
     * Saves the working copy off the main thread. Any failure in doInBackground records an error
     * and calls cancel(true), which routes completion to onCancelled instead of onPostExecute.
     * onPostExecute therefore runs only when profileSet returned normally, and it then checks the
     * web service's own error code and message.
     */
    private class ProfileSetTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * One web service object per task holds the request data and the error code and message
         * that are read after completion.
         */
        private final ProfileSetWs mWebService = new ProfileSetWs();
        /**
         * Created when the task is constructed, from the current activity and the alert dialog
         * style.
         */
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity(), R.style.RedesignBaseTheme_AlertDialog);

        @Override
        protected void onPreExecute()
        {
            // Cleared before each request so the callback never receives the flag from an earlier
            // save.
            mShouldShowEmailChangedMessage = false;

            mProgressDialog.setMessage(getString(R.string.loading));
            // Not cancelable, so the user cannot dismiss it while the request runs. It is
            // dismissed later in onPostExecute or onCancelled.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {
                // The resident and its four vehicles are passed to the web service as separate
                // values before the call.
                mWebService.setResident(mEditedResident);
                mWebService.setVehicle1(mEditedResident.getVehicle1());
                mWebService.setVehicle2(mEditedResident.getVehicle2());
                mWebService.setVehicle3(mEditedResident.getVehicle3());
                mWebService.setVehicle4(mEditedResident.getVehicle4());
                mWebService.profileSet(getActivity());
            }
            catch (RentCafeResidentException rcre)
            {
                // The exception's message is stored, but onCancelled shows either the certificate
                // dialog or the general snackbar, not this message.
                mWebService.setErrorMessage(rcre.getMessage());
                cancel(true);
            }
            catch (RentCafeCertificateException rcce)
            {
                // This code makes onCancelled offer the certificate dialog with a retry instead of
                // the general error.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception ex)
            {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            try
            {
                // Returns without touching the UI when the view or activity is gone or the
                // activity is finishing.
                if (getView() == null || getActivity() == null || getActivity().isFinishing()) return;

                if (mProgressDialog != null && mProgressDialog.isShowing())
                {
                    mProgressDialog.dismiss();
                }

                // A timeout code logs the user out. Otherwise the save counts as successful when
                // the error message is empty or contains "email notification". Any other message
                // is shown in an information dialog. getErrorMessage must be non-null for these
                // checks.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                {
                    Common.timeoutLogout(getActivity());
                }
                else if (mWebService.getErrorMessage().length() == 0 || mWebService.getErrorMessage().contains("email notification"))
                {
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.ProfileSaved.name()); // log
                    // The email change check ignores case, so changing only the capitalisation
                    // does not set the flag.
                    if (mEditedResident.getEmail().compareToIgnoreCase(mOriginalResident.getEmail()) != 0)
                    {
                        mShouldShowEmailChangedMessage = true;
                    }

                    // Update stored username
                    SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                    // The stored username is overwritten with the saved email even when it did not
                    // change.
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(getString(R.string.pref_key_username), mEditedResident.getEmail()).apply();

                    // With verification-code login on, the stored phone number becomes the digits
                    // of the SMS number. For example, "(555) 010-0199" is stored as "5550100199".
                    // A null or empty SMS number leaves the stored value alone.
                    if (pref.getBoolean(getString(R.string.pref_key_is_using_verification_code), false))
                    {
                        String updatedPhoneNumber = mEditedResident.getSMSPhoneNumber();
                        if (updatedPhoneNumber != null && updatedPhoneNumber.length() > 0)
                        {
                            updatedPhoneNumber = updatedPhoneNumber.replaceAll("[^\\d]", "");  // remove non-numbers
                            editor.putString(getString(R.string.pref_key_phone_number), updatedPhoneNumber).apply();
                        }
                    }

                    // With verification-code login on and an SMS number that differs from the
                    // original, the user is told, and OK finishes the activity with RESULT_OK and
                    // the extra bundle_key_log_out set to true. TextUtils.equals treats two nulls
                    // as equal. The target fragment is not notified on this path.
                    if (pref.getBoolean(getString(R.string.pref_key_is_using_verification_code), false) &&
                        !TextUtils.equals(mOriginalResident.getSMSPhoneNumber(), mEditedResident.getSMSPhoneNumber()))
                    {
                        Common.createWarningDialog(
                                getActivity(),
                                getString(R.string.profile_edit_updated_phone_title),
                                getString(R.string.profile_edit_updated_phone_message),
                                getString(android.R.string.ok),
                                null,
                                (dialog, which) ->
                                {
                                    Intent intent = new Intent();
                                    intent.putExtra("bundle_key_log_out", true);
                                    getActivity().setResult(
                                            Activity.RESULT_OK,
                                            intent);
                                    getActivity().finish();
                                },
                                null);
                    }
                    else
                    {
                        // Otherwise the target fragment, if it implements ProfileEditCallback,
                        // receives the email-changed flag before this fragment pops itself.
                        if (getTargetFragment() != null && getTargetFragment() instanceof ProfileEditCallback)
                        {
                            ((ProfileEditCallback) getTargetFragment()).onProfileEditCompleted(mShouldShowEmailChangedMessage);
                        }

                        // The pop is skipped when the fragment is detached or has no fragment
                        // manager.
                        if (!isDetached() && getFragmentManager() != null)
                        {
                            getFragmentManager().popBackStack();
                        }
                    }
                }
                else
                {
                    // Any other error message from the service is shown as is, in a dialog with an
                    // empty title.
                    if (getActivity() != null) Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                }
            }
            catch (Exception ex)
            {
                // An exception while handling the result is logged, and the general error snackbar
                // appears if the view still exists.
                Common.logException(ex);
                if (getView() != null)
                {
                    Snackbar.make(
                            getView(),
                            getString(R.string.err_msg_general),
                            Snackbar.LENGTH_LONG)
                            .show();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                // The progress dialog is dismissed first, even when the fragment has since lost
                // its view or been removed.
                if (mProgressDialog != null && mProgressDialog.isShowing())
                {
                    mProgressDialog.dismiss();
                }

                // Without a view, or once the fragment is no longer added, nothing else is shown.
                if (getView() == null || !isAdded()) return;

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                {
                    Common.getInvalidCertificateAlertDialog(
                            getActivity(),
                            () ->
                            {
                                // A retry needs a new task because an AsyncTask cannot run twice.
                                // It runs on THREAD_POOL_EXECUTOR rather than through execute.
                                mProfileSetTask = new ProfileSetTask();
                                mProfileSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }).show();
                }
                else
                {
                    // Every other cancellation shows the general error snackbar. That includes
                    // resident and general failures and a cancel from onStop or a new save.
                    Snackbar.make(
                            getView(),
                            getString(R.string.err_msg_general),
                            Snackbar.LENGTH_LONG)
                            .show();
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }
    }
}
