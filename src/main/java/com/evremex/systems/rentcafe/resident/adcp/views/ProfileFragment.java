/*
 * Shows a resident's profile as a read-only screen of contact, lease, notification and vehicle
 * fields, loaded over the network by the inner ProfileGetTask. onCreateView inflates the layout,
 * disables every input and fills it from mResident, or with empty text when nothing has loaded
 * yet. onResume then either starts a ProfileGetTask, when no resident is held or an edit has just
 * finished, or refills the views at once through onProfileUpdated. The task stores the fetched
 * Resident and the edit permission in fields, invalidates the options menu so onPrepareOptionsMenu
 * can show the edit and "more" items, and calls onProfileUpdated. The edit item opens
 * ProfileEditFragment with this fragment as its target, and onProfileEditCompleted sets the flags
 * that the next onResume and the next load act on.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.Resident;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.classes.Vehicle;
import com.evremex.systems.rentcafe.resident.adcp.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ProfileGetWs;

import java.util.ArrayList;

/**
 * Displays the resident profile.
 */
public class ProfileFragment extends Fragment implements Common.OnBackClickListener, ProfileEditFragment.ProfileEditCallback {

  public static final String FRAGMENT_NAME = "profile_fragment";

  //<editor-fold desc="Views">
  private BottomMenuBar mBottomMenuBar = null;
  //</editor-fold>

  //<editor-fold desc="Data members">
  private ProfileGetTask mProfileGetTask = null;
  /**
   * Set from the web service after each successful load and read by both menu callbacks; it stays
   * false until the first load succeeds, so the edit item stays hidden and its handler does
   * nothing before then.
   */
  private boolean mCanEditProfile = false;
  /**
   * Null until ProfileGetTask succeeds. The field lives on the fragment instance rather than the
   * view, so when the view is rebuilt after the edit screen is popped, onCreateView can show the
   * previous values at once while onResume decides whether to fetch again.
   */
  private Resident mResident = null;
  /**
   * Raised by onProfileEditCompleted and consumed in onResume, which shows the "updated" snackbar,
   * clears the flag and forces a fresh fetch even though mResident is already set.
   */
  private boolean mDidEditProfile = false;
  /**
   * Raised by onProfileEditCompleted and consumed only in onPostExecute, so the email notice
   * appears after the reload that follows the edit, and only once because it is cleared before the
   * snackbar is built.
   */
  private boolean mShouldShowEmailChangedMessage = false;
  //</editor-fold>

  /**
   * Create instance of this fragment.
   * @return An instance of this fragment.
   */
  public static ProfileFragment newInstance() {
    // Takes no arguments; the fragment keeps no arguments bundle, and all of its data comes from
    // the network task started in onResume.
    return new ProfileFragment();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this call the host never calls onCreateOptionsMenu or onPrepareOptionsMenu for this
    // fragment, so the edit and "more" items would never appear.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself. The pull-to-refresh listener set just below starts a new ProfileGetTask; because the
    // layout is already refreshing at that point, onPreExecute leaves the content visible instead
    // of swapping in the progress bar.
    View view = inflater.inflate(R.layout.fragment_profile, container, false);

    //<editor-fold desc="SwipeRefreshLayout Listener">
    ((SwipeRefreshLayout)view.findViewById(R.id.refresh_fragment_profile)).setOnRefreshListener(() -> new ProfileGetTask().execute());
    //</editor-fold>

    //<editor-fold desc="BottomMenuBar initialization">
    mBottomMenuBar = view.findViewById(R.id.bmb_fragment_profile_narrative);
    // The bottom bar is used only to carry the custom narrative text that onPostExecute supplies,
    // so its action button is hidden.
    mBottomMenuBar.getActionButton().setVisibility(View.GONE);
    //</editor-fold>

    //<editor-fold desc="Resident full name">
    View nameSection = view.findViewById(R.id.section_fragment_profile_name);
    ((TextInputLayout)nameSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_name));

    // Every section reuses one list-item layout, so each field is reached through the same two ids
    // inside its own section view: the TextInputLayout for the hint and the EditText for the
    // value.
    EditText nameSectionEditTxt = nameSection.findViewById(R.id.txt_list_item_edit_text);
    // All fields are disabled because changes go through the separate edit screen; the display
    // fields here accept no input.
    nameSectionEditTxt.setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Resident nick name">
    View nickNameSection = view.findViewById(R.id.section_fragment_profile_nick_name);
    // The nickname section is always shown, even when the nickname is empty, unlike the name and
    // email sections, which onProfileUpdated hides when their values are empty.
    nickNameSection.setVisibility(View.VISIBLE);
    ((TextInputLayout)nickNameSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_nick_name));

    EditText nickNameSectionEditTxt = nickNameSection.findViewById(R.id.txt_list_item_edit_text);
    nickNameSectionEditTxt.setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Resident ID">
    View residentIdSection = view.findViewById(R.id.section_fragment_profile_resident_id);
    ((TextInputLayout)residentIdSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_resident_id));

    EditText residentIdSectionEditTxt = residentIdSection.findViewById(R.id.txt_list_item_edit_text);
    residentIdSectionEditTxt.setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Email">
    View emailSection = view.findViewById(R.id.section_fragment_profile_email);
    ((TextInputLayout)emailSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.email));

    EditText emailSectionEditTxt = emailSection.findViewById(R.id.txt_list_item_edit_text);
    emailSectionEditTxt.setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Phone 1">
    View phone1Section = view.findViewById(R.id.section_fragment_profile_phone_1);
    EditText phone1SectionEditTxt = phone1Section.findViewById(R.id.txt_list_item_edit_text);
    // Before the first load mResident is null, so the field stays empty; after a load the number
    // goes through PhoneNumberUtils.formatNumber, which uses the platform's formatting rules for
    // the number.
    phone1SectionEditTxt.setText(mResident == null ? "" : PhoneNumberUtils.formatNumber(mResident.getPhone1()));
    // Looks up the same EditText again instead of reusing the local above; both disable the same
    // view.
    phone1Section.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Phone 2">
    View phone2Section = view.findViewById(R.id.section_fragment_profile_phone_2);
    // Phone 2, phone 3 and the SMS phone follow the phone 1 pattern; their hints are not set here
    // but come from the resident's labels in onProfileUpdated once data has loaded.
    phone2Section.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    EditText phone2SectionEditTxt = phone2Section.findViewById(R.id.txt_list_item_edit_text);
    phone2SectionEditTxt.setText(mResident == null ? "" : PhoneNumberUtils.formatNumber(mResident.getPhone2()));
    //</editor-fold>

    //<editor-fold desc="Phone 3">
    View phone3Section = view.findViewById(R.id.section_fragment_profile_phone_3);
    phone3Section.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    EditText phone3SectionEditTxt = phone3Section.findViewById(R.id.txt_list_item_edit_text);
    phone3SectionEditTxt.setText(mResident == null ? "" : PhoneNumberUtils.formatNumber(mResident.getPhone3()));
    //</editor-fold>

    //<editor-fold desc="Phone for SMS">
    View phoneSmsSection = view.findViewById(R.id.section_fragment_profile_phone_sms);
    phoneSmsSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    EditText phoneSmsSectionEditTxt = phoneSmsSection.findViewById(R.id.txt_list_item_edit_text);
    phoneSmsSectionEditTxt.setText(mResident == null ? "" : PhoneNumberUtils.formatNumber(mResident.getSMSPhoneNumber()));
    //</editor-fold>

    //<editor-fold desc="SMS">
    View smsSection = view.findViewById(R.id.section_fragment_profile_sms);
    // The SMS section is hidden only when a resident has loaded and hideSMSOption is true; before
    // any load it stays visible, so the section does not flash away and back while the first fetch
    // runs.
    smsSection.setVisibility(mResident != null && mResident.hideSMSOption() ? View.GONE : View.VISIBLE);

    SwitchCompat smsSwitch = view.findViewById(R.id.switch_fragment_profile_allow_sms);
    // Checked only when a resident is loaded and has not opted out; for example isOptOutOfSMS
    // false gives a checked switch, and a null resident gives an unchecked one.
    smsSwitch.setChecked(mResident != null && !mResident.isOptOutOfSMS());
    // Disabled plus 0.7 alpha makes the switch read as a display value; users cannot toggle it
    // here.
    smsSwitch.setEnabled(false);
    smsSwitch.setAlpha(0.7f);
    // Highlight, thumb and track tints all come from ColorManager so the switch matches the app's
    // color scheme; the other switches below repeat the same three calls.
    smsSwitch.setHighlightColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));
    smsSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
    smsSwitch.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));
    //</editor-fold>

    //<editor-fold desc="Preferred Method of Contact">
    String preferredMoc = "";
    // With no resident the text stays empty; otherwise each preferred method of contact maps to
    // its localized label.
    if(mResident != null) {
      switch(mResident.getPreferredMoC()) {
        case Text:
          preferredMoc = getString(R.string.text);
          break;

        case Email:
          preferredMoc = getString(R.string.email);
          break;

        case Call:
          preferredMoc = getString(R.string.call);
          break;

        // Any value other than Text, Email or Call, including a "none" value if the enum has one,
        // shows the "none selected" label instead of an empty field.
        default:
          preferredMoc = getString(R.string.profile_moc_none_select);
          break;
      }
    }

    View mocSection = view.findViewById(R.id.section_fragment_profile_preferred_method_of_contact);
    // Visibility comes from the stored ResidentProfile held by Common, not from mResident, so this
    // section can show or hide correctly before the network load finishes; onProfileUpdated only
    // changes its text.
    mocSection.setVisibility(Common.getResidentProfile(getActivity()).shouldShowPreferredMoC() ? View.VISIBLE : View.GONE);
    mocSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    ((TextInputEditText)mocSection.findViewById(R.id.txt_list_item_edit_text)).setText(preferredMoc);
    ((TextInputLayout)mocSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_moc));
    //</editor-fold>

    //<editor-fold desc="Address">
    View addressSection = view.findViewById(R.id.section_fragment_profile_address);
    ((TextInputLayout)addressSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_address));
    addressSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);

    // Built only when a resident exists; the address getters are called without null checks, so a
    // loaded resident is expected to always carry an address object.
    String cityStateZip = mResident == null ? "" : Formatter.buildAddressCityLine(mResident.getAddress().getCity(), mResident.getAddress().getState(), mResident.getAddress().getZipCode());

    ((TextInputEditText)addressSection.findViewById(R.id.txt_list_item_edit_text)).setText(mResident == null ? "" : mResident.getAddress().getAddressLine1() + "\n" + cityStateZip);
    //</editor-fold>

    //<editor-fold desc="Lease From Date">
    View leaseFromSection = view.findViewById(R.id.section_fragment_profile_lease_from);
    ((TextInputLayout)leaseFromSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_lease_from));
    EditText leaseFromEditTxt = leaseFromSection.findViewById(R.id.txt_list_item_edit_text);
    // Dates are formatted with the device's localized date pattern so the order of day, month and
    // year follows the user's locale.
    leaseFromEditTxt.setText(mResident == null ? "" : Formatter.fromCalendarToString(mResident.getLeaseFromDate(), Formatter.getLocalizedDatePattern(getActivity())));
    leaseFromSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Lease To Date">
    View leaseToSection = view.findViewById(R.id.section_fragment_profile_lease_to);
    ((TextInputLayout)leaseToSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_lease_to));
    EditText leaseToEditTxt = leaseToSection.findViewById(R.id.txt_list_item_edit_text);
    leaseToEditTxt.setText(mResident == null ? "" : Formatter.fromCalendarToString(mResident.getLeaseToDate(), Formatter.getLocalizedDatePattern(getActivity())));
    leaseToSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Rent Due Date">
    // An example of rent due would be 1st of the month.
    View rentDueSection = view.findViewById(R.id.section_fragment_profile_rent_due);
    ((TextInputLayout)rentDueSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_rent_due));
    EditText rentDueEditTxt = rentDueSection.findViewById(R.id.txt_list_item_edit_text);
    // A due day of zero or less shows nothing; for a due day of 1 the field gets Formatter's
    // ordinal text for 1, a space, and the localized "of the month" string.
    rentDueEditTxt.setText((mResident == null || mResident.getDueDay() <= 0) ? "" : Formatter.getOrdinalNumberForDateOfMonth(getActivity(), mResident.getDueDay()) + " " + getString(R.string.of_the_month));
    rentDueSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Rent">
    final ResidentProfile profile = Common.getResidentProfile(getActivity());
    // True only when the stored profile's country equals "uae" ignoring case and a rent period is
    // present; for example country "UAE" with period "Monthly" shows the section, while country
    // "US" or an empty period hides it.
    boolean shouldShowRentSection =
            profile.getCountry() != null &&
            profile.getCountry().equalsIgnoreCase("uae") &&
            profile.getRentPeriod() != null &&
            profile.getRentPeriod().length() > 0;

    View rentSection = view.findViewById(R.id.section_fragment_profile_rent);
    // The hint is a format string that takes the rent period, and the value is the profile's rent
    // formatted as currency using the profile's currency code; both are written even when the
    // section ends up hidden.
    rentSection.setVisibility(shouldShowRentSection ? View.VISIBLE : View.GONE);
    ((TextInputLayout)rentSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_rent, profile.getRentPeriod()));
    ((TextInputEditText)rentSection.findViewById(R.id.txt_list_item_edit_text)).setText(Formatter.getCurrencyFormatter(Common.getResidentProfile(getActivity()).getCurrencyCode()).format(profile.getRent()));
    rentSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Wall Display Name">
    View wallDisplayNameSection = view.findViewById(R.id.section_fragment_profile_bb_display_name);
    // The wall display name and wall email sections are always shown; their values are filled only
    // by onProfileUpdated, so they stay blank until the first load.
    wallDisplayNameSection.setVisibility(View.VISIBLE);
    ((TextInputLayout)wallDisplayNameSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_wall_display_name));
    wallDisplayNameSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Wall Email Notification">
    View wallEmailNotificationSection = view.findViewById(R.id.section_fragment_profile_bb_email_notification);
    wallEmailNotificationSection.setVisibility(View.VISIBLE);
    ((TextInputLayout)wallEmailNotificationSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_wall_email_option));
    wallEmailNotificationSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Allow PMs From Walls">
    view.findViewById(R.id.section_fragment_profile_all_pm_from_wall).setVisibility(View.VISIBLE);

    // Styled like the SMS switch; its checked state here is only an initial value that
    // onProfileUpdated replaces from allowPMsFromWall once data is present.
    SwitchCompat allowPMsFromWallsSwitch = view.findViewById(R.id.switch_fragment_profile_allow_pms_from_walls);
    allowPMsFromWallsSwitch.setChecked(mResident != null && !mResident.allowPMsFromWall());
    allowPMsFromWallsSwitch.setEnabled(false);
    allowPMsFromWallsSwitch.setAlpha(0.7f);
    allowPMsFromWallsSwitch.setHighlightColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));
    allowPMsFromWallsSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
    allowPMsFromWallsSwitch.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));
    //</editor-fold>

    //<editor-fold desc="Subscribe to Voice Calls">
    view.findViewById(R.id.btn_fragment_profile_voice_calls_info).setOnClickListener((btnView) -> Common.createInformationDialog(getActivity(), "", getString(R.string.profile_voice_call_subscription_notes)));

    // Styled like the other read-only switches; the info button set up just above opens a plain
    // information dialog, and onProfileUpdated later sets this switch from
    // isSubscribeToVoiceCalls.
    SwitchCompat signupForVoiceCallsSwitch = view.findViewById(R.id.switch_fragment_profile_subscribe_to_voice);
    signupForVoiceCallsSwitch.setChecked(mResident != null && !mResident.isSubscribeToVoiceCalls());
    signupForVoiceCallsSwitch.setEnabled(false);
    signupForVoiceCallsSwitch.setAlpha(0.7f);
    signupForVoiceCallsSwitch.setHighlightColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));
    signupForVoiceCallsSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
    signupForVoiceCallsSwitch.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));
    //</editor-fold>

    //<editor-fold desc="Subscribe to Emails">
    view.findViewById(R.id.btn_fragment_profile_email_info).setOnClickListener((btnView) -> Common.createInformationDialog(getActivity(), "", getString(R.string.profile_email_subscription_notes)));

    // Same pattern as the voice switch, with its own info button; onProfileUpdated sets the final
    // state from isSubscribeToEmails.
    SwitchCompat signupForEmailsSwitch = view.findViewById(R.id.switch_fragment_profile_email_opt_in);
    signupForEmailsSwitch.setChecked(mResident != null && !mResident.isSubscribeToEmails());
    signupForEmailsSwitch.setEnabled(false);
    signupForEmailsSwitch.setAlpha(0.7f);
    signupForEmailsSwitch.setHighlightColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));
    signupForEmailsSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
    signupForEmailsSwitch.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));
    //</editor-fold>

    //<editor-fold desc="Push Notifications">
    view.findViewById(R.id.section_fragment_profile_push_notifications).setOnClickListener((v) -> {
      // Builds a "package:" URI for this app so the system settings screen opens on this app's
      // details page, where the user can change notification permission.
      final Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
      final Intent intent = new Intent();

      // ACTION_APPLICATION_DETAILS_SETTINGS with the package URI as data is the standard way to
      // open one app's entry in system settings.
      intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.setData(uri);

      // When the user comes back, onResume reads the system notification state again and updates
      // the switch, so a change made there is reflected here.
      startActivity(intent);
    });

    SwitchCompat allowPushNotificationsSwitch = view.findViewById(R.id.switch_fragment_profile_push_notification);
    // The switch mirrors the operating system's notification setting for the app, not a value
    // stored on the resident profile.
    allowPushNotificationsSwitch.setChecked(NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
    // Disabled because the state can only change through system settings, reached by tapping the
    // section rather than the switch.
    allowPushNotificationsSwitch.setEnabled(false);
    allowPushNotificationsSwitch.setAlpha(0.7f);
    allowPushNotificationsSwitch.setHighlightColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));
    allowPushNotificationsSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
    allowPushNotificationsSwitch.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));
    allowPushNotificationsSwitch.setOnCheckedChangeListener((v, isChecked) -> {

    });
    //</editor-fold>

    //<editor-fold desc="Vehicle 1 Make">
    View vehicle1MakeSection = view.findViewById(R.id.section_fragment_profile_vehicle_1_make);
    ((TextInputLayout)vehicle1MakeSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_vehicle_make));
    // Each vehicle field shows an empty string when no resident has loaded or when the slot has no
    // vehicle; vehicle 1 through vehicle 4 repeat the same six fields against getVehicle1 through
    // getVehicle4.
    EditText vehicle1MakeEditTxt = vehicle1MakeSection.findViewById(R.id.txt_list_item_edit_text);
    vehicle1MakeEditTxt.setText(mResident == null || mResident.getVehicle1() == null ? "" : mResident.getVehicle1().getMake());
    vehicle1MakeSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Vehicle 1 Model">
    View vehicle1ModelSection = view.findViewById(R.id.section_fragment_profile_vehicle_1_model);
    ((TextInputLayout)vehicle1ModelSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_vehicle_model));
    EditText vehicle1ModelEditTxt = vehicle1ModelSection.findViewById(R.id.txt_list_item_edit_text);
    vehicle1ModelEditTxt.setText(mResident == null || mResident.getVehicle1() == null ? "" : mResident.getVehicle1().getModel());
    vehicle1ModelSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Vehicle 1 Year">
    View vehicle1YearSection = view.findViewById(R.id.section_fragment_profile_vehicle_1_year);
    ((TextInputLayout)vehicle1YearSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_vehicle_year));
    EditText vehicle1YearEditTxt = vehicle1YearSection.findViewById(R.id.txt_list_item_edit_text);
    // The year is printed as-is here; onProfileUpdated later writes an empty string when the year
    // is zero or less.
    vehicle1YearEditTxt.setText(mResident == null || mResident.getVehicle1() == null ? "" : Integer.toString(mResident.getVehicle1().getYear()));
    vehicle1YearSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Vehicle 1 Color">
    View vehicle1ColorSection = view.findViewById(R.id.section_fragment_profile_vehicle_1_color);
    ((TextInputLayout)vehicle1ColorSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_vehicle_color));
    EditText vehicle1ColorEditTxt = vehicle1ColorSection.findViewById(R.id.txt_list_item_edit_text);
    vehicle1ColorEditTxt.setText(mResident == null || mResident.getVehicle1() == null ? "" : mResident.getVehicle1().getColor());
    vehicle1ColorSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Vehicle 1 Plate">
    View vehicle1PlateSection = view.findViewById(R.id.section_fragment_profile_vehicle_1_license_plate_number);
    ((TextInputLayout) vehicle1PlateSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_vehicle_plate));
    EditText vehicle1PlateEditTxt = vehicle1PlateSection.findViewById(R.id.txt_list_item_edit_text);
    vehicle1PlateEditTxt.setText(mResident == null || mResident.getVehicle1() == null ? "" : mResident.getVehicle1().getLicensePlateNumber());
    vehicle1PlateSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Vehicle 1 Plate State">
    View vehicle1PlateStateSection = view.findViewById(R.id.section_fragment_profile_vehicle_1_license_plate_state);
    ((TextInputLayout) vehicle1PlateStateSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_vehicle_plate_state));
    EditText vehicle1PlateStateEditTxt = vehicle1PlateStateSection.findViewById(R.id.txt_list_item_edit_text);
    // The plate state is filled like the other fields, but onProfileUpdated does not count it when
    // deciding whether the vehicle has any data to show.
    vehicle1PlateStateEditTxt.setText(mResident == null || mResident.getVehicle1() == null ? "" : mResident.getVehicle1().getLicensePlateState());
    vehicle1PlateStateSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Vehicle 2 Make">
    View vehicle2MakeSection = view.findViewById(R.id.section_fragment_profile_vehicle_2_make);
    ((TextInputLayout)vehicle2MakeSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_vehicle_make));
    // Vehicle 2 uses the same six lookups as vehicle 1, each guarded against a missing resident or
    // a missing second vehicle.
    EditText vehicle2MakeEditTxt = vehicle2MakeSection.findViewById(R.id.txt_list_item_edit_text);
    vehicle2MakeEditTxt.setText(mResident == null || mResident.getVehicle2() == null ? "" : mResident.getVehicle2().getMake());
    vehicle2MakeSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Vehicle 2 Model">
    View vehicle2ModelSection = view.findViewById(R.id.section_fragment_profile_vehicle_2_model);
    ((TextInputLayout)vehicle2ModelSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_vehicle_model));
    EditText vehicle2ModelEditTxt = vehicle2ModelSection.findViewById(R.id.txt_list_item_edit_text);
    vehicle2ModelEditTxt.setText(mResident == null || mResident.getVehicle2() == null ? "" : mResident.getVehicle2().getModel());
    vehicle2ModelSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Vehicle 2 Year">
    View vehicle2YearSection = view.findViewById(R.id.section_fragment_profile_vehicle_2_year);
    ((TextInputLayout)vehicle2YearSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_vehicle_year));
    EditText vehicle2YearEditTxt = vehicle2YearSection.findViewById(R.id.txt_list_item_edit_text);
    vehicle2YearEditTxt.setText(mResident == null || mResident.getVehicle2() == null ? "" : Integer.toString(mResident.getVehicle2().getYear()));
    vehicle2YearSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Vehicle 2 Color">
    View vehicle2ColorSection = view.findViewById(R.id.section_fragment_profile_vehicle_2_color);
    ((TextInputLayout)vehicle2ColorSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_vehicle_color));
    EditText vehicle2ColorEditTxt = vehicle2ColorSection.findViewById(R.id.txt_list_item_edit_text);
    vehicle2ColorEditTxt.setText(mResident == null || mResident.getVehicle2() == null ? "" : mResident.getVehicle2().getColor());
    vehicle2ColorSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Vehicle 2 Plate">
    View vehicle2PlateSection = view.findViewById(R.id.section_fragment_profile_vehicle_2_license_plate_number);
    ((TextInputLayout) vehicle2PlateSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_vehicle_plate));
    EditText vehicle2PlateEditTxt = vehicle2PlateSection.findViewById(R.id.txt_list_item_edit_text);
    vehicle2PlateEditTxt.setText(mResident == null || mResident.getVehicle2() == null ? "" : mResident.getVehicle2().getLicensePlateNumber());
    vehicle2PlateSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Vehicle 2 Plate State">
    View vehicle2PlateStateSection = view.findViewById(R.id.section_fragment_profile_vehicle_2_license_plate_state);
    ((TextInputLayout) vehicle2PlateStateSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_vehicle_plate_state));
    EditText vehicle2PlateStateEditTxt = vehicle2PlateStateSection.findViewById(R.id.txt_list_item_edit_text);
    vehicle2PlateStateEditTxt.setText(mResident == null || mResident.getVehicle2() == null ? "" : mResident.getVehicle2().getLicensePlateState());
    vehicle2PlateStateSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Vehicle 3 Make">
    View vehicle3MakeSection = view.findViewById(R.id.section_fragment_profile_vehicle_3_make);
    ((TextInputLayout)vehicle3MakeSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_vehicle_make));
    // Vehicle 3 repeats the pattern with getVehicle3; a null vehicle leaves every field empty
    // instead of throwing.
    EditText vehicle3MakeEditTxt = vehicle3MakeSection.findViewById(R.id.txt_list_item_edit_text);
    vehicle3MakeEditTxt.setText(mResident == null || mResident.getVehicle3() == null ? "" : mResident.getVehicle3().getMake());
    vehicle3MakeSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Vehicle 3 Model">
    View vehicle3ModelSection = view.findViewById(R.id.section_fragment_profile_vehicle_3_model);
    ((TextInputLayout)vehicle3ModelSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_vehicle_model));
    EditText vehicle3ModelEditTxt = vehicle3ModelSection.findViewById(R.id.txt_list_item_edit_text);
    vehicle3ModelEditTxt.setText(mResident == null || mResident.getVehicle3() == null ? "" : mResident.getVehicle3().getModel());
    vehicle3ModelSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Vehicle 3 Year">
    View vehicle3YearSection = view.findViewById(R.id.section_fragment_profile_vehicle_3_year);
    ((TextInputLayout)vehicle3YearSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_vehicle_year));
    EditText vehicle3YearEditTxt = vehicle3YearSection.findViewById(R.id.txt_list_item_edit_text);
    vehicle3YearEditTxt.setText(mResident == null || mResident.getVehicle3() == null ? "" : Integer.toString(mResident.getVehicle3().getYear()));
    vehicle3YearSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Vehicle 3 Color">
    View vehicle3ColorSection = view.findViewById(R.id.section_fragment_profile_vehicle_3_color);
    ((TextInputLayout)vehicle3ColorSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_vehicle_color));
    EditText vehicle3ColorEditTxt = vehicle3ColorSection.findViewById(R.id.txt_list_item_edit_text);
    vehicle3ColorEditTxt.setText(mResident == null || mResident.getVehicle3() == null ? "" : mResident.getVehicle3().getColor());
    vehicle3ColorSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Vehicle 3 Plate">
    View vehicle3PlateSection = view.findViewById(R.id.section_fragment_profile_vehicle_3_license_plate_number);
    ((TextInputLayout) vehicle3PlateSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_vehicle_plate));
    EditText vehicle3PlateEditTxt = vehicle3PlateSection.findViewById(R.id.txt_list_item_edit_text);
    vehicle3PlateEditTxt.setText(mResident == null || mResident.getVehicle3() == null ? "" : mResident.getVehicle3().getLicensePlateNumber());
    vehicle3PlateSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Vehicle 3 Plate State">
    View vehicle3PlateStateSection = view.findViewById(R.id.section_fragment_profile_vehicle_3_license_plate_state);
    ((TextInputLayout) vehicle3PlateStateSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_vehicle_plate_state));
    EditText vehicle3PlateStateEditTxt = vehicle3PlateStateSection.findViewById(R.id.txt_list_item_edit_text);
    vehicle3PlateStateEditTxt.setText(mResident == null || mResident.getVehicle3() == null ? "" : mResident.getVehicle3().getLicensePlateState());
    vehicle3PlateStateSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Vehicle 4 Make">
    View vehicle4MakeSection = view.findViewById(R.id.section_fragment_profile_vehicle_4_make);
    ((TextInputLayout)vehicle4MakeSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_vehicle_make));
    // Vehicle 4 is the last slot; the layout has exactly four vehicle sections, matching
    // getVehicle1 through getVehicle4.
    EditText vehicle4MakeEditTxt = vehicle4MakeSection.findViewById(R.id.txt_list_item_edit_text);
    vehicle4MakeEditTxt.setText(mResident == null || mResident.getVehicle4() == null ? "" : mResident.getVehicle4().getMake());
    vehicle4MakeSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Vehicle 4 Model">
    View vehicle4ModelSection = view.findViewById(R.id.section_fragment_profile_vehicle_4_model);
    ((TextInputLayout)vehicle4ModelSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_vehicle_model));
    EditText vehicle4ModelEditTxt = vehicle4ModelSection.findViewById(R.id.txt_list_item_edit_text);
    vehicle4ModelEditTxt.setText(mResident == null || mResident.getVehicle4() == null ? "" : mResident.getVehicle4().getModel());
    vehicle4ModelSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Vehicle 4 Year">
    View vehicle4YearSection = view.findViewById(R.id.section_fragment_profile_vehicle_4_year);
    ((TextInputLayout)vehicle4YearSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_vehicle_year));
    EditText vehicle4YearEditTxt = vehicle4YearSection.findViewById(R.id.txt_list_item_edit_text);
    vehicle4YearEditTxt.setText(mResident == null || mResident.getVehicle4() == null ? "" : Integer.toString(mResident.getVehicle4().getYear()));
    vehicle4YearSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Vehicle 4 Color">
    View vehicle4ColorSection = view.findViewById(R.id.section_fragment_profile_vehicle_4_color);
    ((TextInputLayout)vehicle4ColorSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_vehicle_color));
    EditText vehicle4ColorEditTxt = vehicle4ColorSection.findViewById(R.id.txt_list_item_edit_text);
    vehicle4ColorEditTxt.setText(mResident == null || mResident.getVehicle4() == null ? "" : mResident.getVehicle4().getColor());
    vehicle4ColorSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Vehicle 4 Plate">
    View vehicle4PlateSection = view.findViewById(R.id.section_fragment_profile_vehicle_4_license_plate_number);
    ((TextInputLayout) vehicle4PlateSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_vehicle_plate));
    EditText vehicle4PlateEditTxt = vehicle4PlateSection.findViewById(R.id.txt_list_item_edit_text);
    vehicle4PlateEditTxt.setText(mResident == null || mResident.getVehicle4() == null ? "" : mResident.getVehicle4().getLicensePlateNumber());
    vehicle4PlateSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    //<editor-fold desc="Vehicle 4 Plate State">
    View vehicle4PlateStateSection = view.findViewById(R.id.section_fragment_profile_vehicle_4_license_plate_state);
    ((TextInputLayout) vehicle4PlateStateSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_vehicle_plate_state));
    EditText vehicle4PlateStateEditTxt = vehicle4PlateStateSection.findViewById(R.id.txt_list_item_edit_text);
    vehicle4PlateStateEditTxt.setText(mResident == null || mResident.getVehicle4() == null ? "" : mResident.getVehicle4().getLicensePlateState());
    vehicle4PlateStateSection.findViewById(R.id.txt_list_item_edit_text).setEnabled(false);
    //</editor-fold>

    // The following code is used by Quality Assurance for UI testing.

    if(Common.IS_QA) {
      //<editor-fold desc="Resident full name">
      nameSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_name));
      //</editor-fold>

      //<editor-fold desc="Resident ID">
      residentIdSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_resident_id));
      //</editor-fold>

      //<editor-fold desc="Email">
      emailSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_email));
      //</editor-fold>

      //<editor-fold desc="Phone 1">
      phone1Section.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_phone_1));
      //</editor-fold>

      //<editor-fold desc="Phone 2">
      phone2Section.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_phone_2));
      //</editor-fold>

      //<editor-fold desc="Phone 3">
      phone3Section.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_phone_3));
      //</editor-fold>

      //<editor-fold desc="Phone for SMS">
      phoneSmsSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_phone_sms));
      //</editor-fold>

      //<editor-fold desc="SMS Switch">
      smsSwitch.setContentDescription(getString(R.string.acc_id_profile_sms_option));
      //</editor-fold>

      //<editor-fold desc="Preferred Method of Contact">
      mocSection.setContentDescription(getString(R.string.acc_id_profile_pmoc));
      //</editor-fold>

      //<editor-fold desc="Address">
      addressSection.setContentDescription(getString(R.string.acc_id_profile_address));
      //</editor-fold>

      //<editor-fold desc="Lease From Date">
      leaseFromSection.setContentDescription(getString(R.string.acc_id_profile_lease_from));
      //</editor-fold>

      //<editor-fold desc="Lease To Date">
      leaseToSection.setContentDescription(getString(R.string.acc_id_profile_lease_to));
      //</editor-fold>

      //<editor-fold desc="Rent Due Date">
      rentDueSection.setContentDescription(getString(R.string.acc_id_profile_rent_due));
      //</editor-fold>

      //<editor-fold desc="Rent">
      rentSection.setContentDescription(getString(R.string.acc_id_profile_rent));
      //</editor-fold>

      //<editor-fold desc="Preferred Method of Contact">
      mocSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_pmoc));
      //</editor-fold>

      //<editor-fold desc="Address">
      addressSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_address));
      //</editor-fold>

      //<editor-fold desc="Lease From Date">
      leaseFromSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_lease_from));
      //</editor-fold>

      //<editor-fold desc="Lease To Date">
      leaseToSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_lease_to));
      //</editor-fold>

      //<editor-fold desc="Rent Due Date">
      rentDueSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_rent_due));
      //</editor-fold>

      //<editor-fold desc="Rent">
      rentSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_rent));
      //</editor-fold>

      //<editor-fold desc="Wall Display Name">
      wallDisplayNameSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_bb_display_name));
      //</editor-fold>

      //<editor-fold desc="Wall Email Notification">
      wallEmailNotificationSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_bb_email_option));
      //</editor-fold>

      //<editor-fold desc="Allow PMs From Walls Switch">
      allowPMsFromWallsSwitch.setContentDescription(getString(R.string.acc_id_profile_bulletin_board_pm));
      //</editor-fold>

      //<editor-fold desc="Subscribe to Voice Calls Switch">
      signupForVoiceCallsSwitch.setContentDescription(getString(R.string.acc_id_profile_subscribe_voice_call));
      //</editor-fold>

      //<editor-fold desc="Subscribe to Emails Switch">
      signupForEmailsSwitch.setContentDescription(getString(R.string.acc_id_profile_subscribe_email));
      //</editor-fold>

      //<editor-fold desc="Allow Push Notifications Switch">
      allowPushNotificationsSwitch.setContentDescription(getString(R.string.acc_id_profile_notifications));
      //</editor-fold>

      //<editor-fold desc="Vehicle 1 Make">
      vehicle1MakeSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_1_make));
      //</editor-fold>

      //<editor-fold desc="Vehicle 1 Model">
      vehicle1ModelSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_1_model));
      //</editor-fold>

      //<editor-fold desc="Vehicle 1 Year">
      vehicle1YearSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_1_year));
      //</editor-fold>

      //<editor-fold desc="Vehicle 1 Color">
      vehicle1ColorSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_1_color));
      //</editor-fold>

      //<editor-fold desc="Vehicle 1 Plate">
      vehicle1PlateSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_1_plate));
      //</editor-fold>

      //<editor-fold desc="Vehicle 1 Plate State">
      vehicle1PlateStateSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_list_vehicle_1_state));
      //</editor-fold>

      //<editor-fold desc="Vehicle 2 Make">
      vehicle2MakeSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_2_make));
      //</editor-fold>

      //<editor-fold desc="Vehicle 2 Model">
      vehicle2ModelSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_2_model));
      //</editor-fold>

      //<editor-fold desc="Vehicle 2 Year">
      vehicle2YearSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_2_year));
      //</editor-fold>

      //<editor-fold desc="Vehicle 2 Color">
      vehicle2ColorSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_2_color));
      //</editor-fold>

      //<editor-fold desc="Vehicle 2 Plate">
      vehicle2PlateSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_2_plate));
      //</editor-fold>

      //<editor-fold desc="Vehicle 2 Plate State">
      vehicle2PlateStateSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_list_vehicle_2_state));
      //</editor-fold>

      //<editor-fold desc="Vehicle 3 Make">
      vehicle3MakeSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_3_make));
      //</editor-fold>

      //<editor-fold desc="Vehicle 3 Model">
      vehicle3ModelSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_3_model));
      //</editor-fold>

      //<editor-fold desc="Vehicle 3 Year">
      vehicle3YearSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_3_year));
      //</editor-fold>

      //<editor-fold desc="Vehicle 3 Color">
      vehicle3ColorSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_3_color));
      //</editor-fold>

      //<editor-fold desc="Vehicle 3 Plate">
      vehicle3PlateSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_3_plate));
      //</editor-fold>

      //<editor-fold desc="Vehicle 3 Plate State">
      vehicle3PlateStateSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_list_vehicle_3_state));
      //</editor-fold>

      //<editor-fold desc="Vehicle 4 Make">
      vehicle4MakeSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_4_make));
      //</editor-fold>

      //<editor-fold desc="Vehicle 4 Model">
      vehicle4ModelSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_4_model));
      //</editor-fold>

      //<editor-fold desc="Vehicle 4 Year">
      vehicle4YearSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_4_year));
      //</editor-fold>

      //<editor-fold desc="Vehicle 4 Color">
      vehicle4ColorSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_4_color));
      //</editor-fold>

      //<editor-fold desc="Vehicle 4 Plate">
      vehicle4PlateSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_vehicle_4_plate));
      //</editor-fold>

      //<editor-fold desc="Vehicle 4 Plate State">
      vehicle4PlateStateSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_list_vehicle_4_state));
      //</editor-fold>

      vehicle1MakeSection.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_make));
      // When Common.IS_QA is set, each vehicle section container also gets its own accessibility
      // id, in addition to the id already set on its EditText, so UI tests can find both the
      // container and the value.
      vehicle1ModelSection.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_model));
      vehicle1YearSection.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_year));
      vehicle1ColorSection.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_color));
      vehicle1PlateSection.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_plate));
      vehicle1PlateStateSection.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_state));

      // Same container ids for vehicle 2; when the QA flag is off none of these descriptions is
      // set.
      vehicle2MakeSection.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_make));
      vehicle2ModelSection.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_model));
      vehicle2YearSection.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_year));
      vehicle2ColorSection.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_color));
      vehicle2PlateSection.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_plate));
      vehicle2PlateStateSection.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_state));

      // Container ids for vehicle 3 follow the same naming as the other vehicles.
      vehicle3MakeSection.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_make));
      vehicle3ModelSection.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_model));
      vehicle3YearSection.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_year));
      vehicle3ColorSection.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_color));
      vehicle3PlateSection.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_plate));
      vehicle3PlateStateSection.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_state));

      // Container ids for vehicle 4 complete the set of twenty-four vehicle container
      // descriptions.
      vehicle4MakeSection.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_make));
      vehicle4ModelSection.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_model));
      vehicle4YearSection.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_year));
      vehicle4ColorSection.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_color));
      vehicle4PlateSection.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_plate));
      vehicle4PlateStateSection.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_state));
    }

    // The view returned here holds placeholder or cached values; onResume fills it from fresh or
    // cached data afterwards.
    return view;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceSaved) {
    super.onActivityCreated(savedInstanceSaved);
    // The keyboard is hidden because a previous screen, such as the edit form, may have left it
    // open.
    Common.hideSoftKeyboard(getActivity());
    // Records a content view for analytics under this class's simple name, with the Settings
    // content type.
    Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Settings.name());
  }

  @Override
  public void onResume() {
    super.onResume();
    Common.hideSoftKeyboard(getActivity());
    // Runs on every resume through Common, so the inactivity check also happens when the user
    // comes back from the edit screen or from system settings.
    Common.checkUserInactivity(getActivity());
    Common.setCustomTitle(getActivity(), getString(R.string.menu_profile));

    //<editor-fold desc="Set custom tool bar">
    AppCompatActivity activity = ((AppCompatActivity)getActivity());
    // The cast requires the host activity to be an AppCompatActivity; any other host would throw
    // ClassCastException here.
    ActionBar actionBar = activity.getSupportActionBar();

    // The action bar can be absent, for example with a theme that has none, so toolbar styling is
    // skipped in that case.
    if(actionBar != null) {
      actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
      actionBar.setDisplayShowTitleEnabled(false);// Prevent main title from showing in the toolbar
      actionBar.setDisplayHomeAsUpEnabled(true);
      // Passing null restores the theme's default up indicator.
      actionBar.setHomeAsUpIndicator(null);
      // The screen title is shown through Common.setCustomTitle above, so the bar's own title is
      // cleared.
      actionBar.setTitle("");
    }

    // Window.setStatusBarColor exists only from API 21, and the status bar color is drawn only
    // when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so both calls sit behind this check.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      final Window window = getActivity().getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }
    //</editor-fold>

    //<editor-fold desc="Check if a GET network call needs to take place">
    if(mResident == null || mDidEditProfile) { // Should require a GET network call
      // Taken when returning from the edit screen: the "updated" snackbar is shown and the flag is
      // cleared, so a later resume without a new edit does not fetch again.
      if(mDidEditProfile) {
        // getView can be null if resume runs before the view exists; the snackbar needs a view to
        // attach to.
        if(getView() != null) {
          Snackbar.make(getView(), getString(R.string.profile_edit_updated), Snackbar.LENGTH_LONG).show();
        }

        mDidEditProfile = false;
      }

      // Any task still running from an earlier resume is cancelled first so two loads do not race
      // to write mResident and the views.
      if(mProfileGetTask != null) {
        mProfileGetTask.cancel(true);
      }

      // Stored in the field so onStop and the next onResume can cancel it.
      mProfileGetTask = new ProfileGetTask();
      mProfileGetTask.execute();
    }
    else {
      // Taken when data is already held and no edit happened, for example after coming back from
      // system settings, so the views are refilled without a network call.
      onProfileUpdated();
    }
    //</editor-fold>

    //<editor-fold desc="Update push notification switch">
    if(getView() != null) {
      // Read on every resume because the user may have changed notification permission in system
      // settings while away.
      final boolean isNotificationsEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();

      // Check the state of Android system notifications and update the in-app switch accordingly.
      ((SwitchCompat)getView().findViewById(R.id.switch_fragment_profile_push_notification)).setChecked(isNotificationsEnabled);
    }
    //</editor-fold>
  }

  /**
   * Stopping cancels the running load so it does not touch views after the fragment leaves the
   * screen; after cancel(true), onCancelled runs instead of onPostExecute, and it returns early
   * when the fragment is no longer added.
   */
  @Override
  public void onStop() {
    try {
      if (mProfileGetTask != null) { mProfileGetTask.cancel(true); } // Interrupts network call if currently running.
    }
    catch (Exception exception) {
      // Any failure while cancelling is only logged so super.onStop still runs, which the fragment
      // lifecycle requires.
      Common.logException(exception);
    }

    super.onStop();
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    // The menu resource supplies the items that onPrepareOptionsMenu later shows or hides item by
    // item.
    inflater.inflate(R.menu.fragment_profile, menu);

    // Tint the "more" icon with the base text color.
    MenuItem iconItem = menu.findItem(R.id.action_more);

    // The more item can be missing from the inflated menu, and the icon tint needs an attached
    // activity for the color lookup, so either case skips tinting.
    if(iconItem != null && getActivity() != null) {
      // DrawableCompat.wrap returns a drawable that accepts setTint on older API levels too; the
      // wrapped drawable is put back on the item so the tint is what gets drawn.
      Drawable icon = DrawableCompat.wrap(iconItem.getIcon());
      DrawableCompat.setTint(icon, ContextCompat.getColor(getActivity(), R.color.c_text_color_base));
      iconItem.setIcon(icon);
    }
  }

  /**
   * Called after each invalidateOptionsMenu, so the menu follows mResident and mCanEditProfile
   * after every load.
   */
  @Override
  public void onPrepareOptionsMenu(final Menu menu) {
    MenuItem menuItem;
    int menuSize = menu.size();

    // Walks every item by index; each branch decides visibility for one id.
    for(int i = 0; i < menuSize; i++) {
      menuItem = menu.getItem(i);

      if(menuItem.getItemId() == R.id.action_edit) {
        // The edit item shows only when the last load granted edit permission; under the QA flag
        // it also gets an accessibility id for tests.
        menuItem.setVisible(mCanEditProfile);

        if(Common.IS_QA) {
          MenuItemCompat.setContentDescription(menu.getItem(i), getString(R.string.acc_id_edit));
        }
      } else if(menuItem.getItemId() == R.id.action_more) {
        // The more item needs a loaded resident and at least one of four feature flags; for
        // example a resident with only manage occupants enabled shows it, and a resident with all
        // four flags false hides it.
        menuItem.setVisible(mResident != null && (
                mResident.isEarlyMoveOutEnabled() ||
                        mResident.isUnitTransferEnabled() ||
                        mResident.isWaitlistOfferEnabled() ||
                        mResident.isManageOccupantsEnabled()));
      } else if(menuItem.getItemId() == R.id.action_hidden) {
        // The hidden item is shown exactly when the edit item is not, so one of the two is always
        // visible.
        menu.getItem(i).setVisible(!mCanEditProfile);
      } else {
        // For any other id the comparison is false, so every item not named above is hidden.
        menu.getItem(i).setVisible(menuItem.getItemId() == R.id.action_hidden);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Stays false for ids this fragment does not handle, so those reach the superclass.
    boolean didHandleOptionSelected = false;

    if(item.getItemId() == R.id.action_edit) {
      // Repeats the permission check from the menu and also needs a fragment manager, which is
      // null once the fragment is detached.
      if(mCanEditProfile && getFragmentManager() != null) {
        didHandleOptionSelected = true;

        // The current resident is handed to the edit screen so it can start from the values shown
        // here.
        ProfileEditFragment profileEditFragment = ProfileEditFragment.newInstance(mResident);
        // Setting this fragment as target lets the edit screen call onProfileEditCompleted through
        // the ProfileEditCallback interface this class implements.
        profileEditFragment.setTargetFragment(this, 0);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replacing the content container destroys this fragment's view; adding the transaction to
        // the back stack means Back restores it, running onCreateView and then onResume, where
        // mDidEditProfile triggers the reload.
        transaction.replace(R.id.container_activity_blank_content, profileEditFragment, "profile_edit_fragment");
        transaction.addToBackStack("profile_edit_fragment");
        transaction.commit();
      }
    } else if(item.getItemId() == R.id.action_more) {
      // The item is shown only when mResident is non-null, so this branch reads the resident
      // without a null check.
      didHandleOptionSelected = true;
      // Options are added in a fixed order: manage occupants, waitlist offer, then early move out,
      // each only when its flag is on.
      ArrayList<String> actions = new ArrayList<>();

      if(mResident.isManageOccupantsEnabled()) {
        actions.add(getString(R.string.profile_option_manage_occupants));
      }

      if(mResident.isWaitlistOfferEnabled()) {
        actions.add(getString(R.string.profile_option_waitlist_offer));
      }

      if(mResident.isEarlyMoveOutEnabled()) {
        actions.add(getString(R.string.profile_option_early_move_out));
      }

      mResident.isUnitTransferEnabled();

      // The drop-down is never added to a layout; it is kept GONE and used only to open its
      // options dialog.
      IconActionDropDown dropDown = new IconActionDropDown(getActivity());
      dropDown.setVisibility(View.GONE);
      dropDown.setTitle(getString(R.string.profile_options));
      dropDown.setOptions(actions);

      dropDown.setOnOptionSelectedListener((view, option, position) -> {
        // Every option opens the resident's profile web page, so nothing happens when the profile
        // URL is missing or empty.
        if(mResident != null && mResident.getProfileUrl() != null && mResident.getProfileUrl().length() > 0) {
          // Script run by the web page to open the section for the chosen option.
          String js = "";

          // The chosen label is matched against the same localized strings used to build the list,
          // ignoring case; for example picking the waitlist label sets the script that clicks the
          // offer-acceptance element on the loaded page.
          if((option.compareToIgnoreCase(getString(R.string.profile_option_manage_occupants))) == 0) {
            js = "document.getElementById('AddRoommates').click();";
          } else if((option.compareToIgnoreCase(getString(R.string.profile_option_waitlist_offer))) == 0) {
            js = "document.getElementById('OfferAcceptance').click();";
          } else if((option.compareToIgnoreCase(getString(R.string.profile_option_early_move_out))) == 0) {
            js = "document.getElementById('NotifyMO').click();";
          } else if((option.compareToIgnoreCase(getString(R.string.profile_option_unit_transfer))) == 0) {
            // If no label matches, the script stays empty and the page opens without any automatic
            // click.
            js = "document.getElementById('UnitTransfer').click();";
          }

          // The web view gets the profile URL, the chosen label and the script to run on the page.
          final WebViewFragment webViewFragment = WebViewFragment.newInstance(mResident.getProfileUrl(), option, false, true, js);
          FragmentTransaction transaction = getFragmentManager().beginTransaction();
          // The web view replaces this screen with a back-stack entry, so Back returns here and
          // onResume refills from the cached resident without a new fetch.
          transaction.replace(R.id.container_activity_blank_content, webViewFragment, "lease_renewal_signing");
          transaction.addToBackStack("profile_edit_fragment");
          transaction.commit();
        }
      });

      // Opens the dialog; navigation happens only in the selection listener above.
      dropDown.showOptionsDialog();
    }

    // True when this fragment handled the item; otherwise the superclass decides.
    return (didHandleOptionSelected || super.onOptionsItemSelected(item));
  }

  /**
   * Sets up the resident information that the view uses.
   * This should be called once the user's profile information has been retrieved from the internet.
   */
  private void onProfileUpdated() {
    // Does nothing until both the view and the resident exist, so calling it before the first load
    // or after the view is destroyed is harmless.
    if(getView() != null && mResident != null) {
      if(getActivity() != null) {
        getActivity().invalidateOptionsMenu(); // Causes ProfileFragment onPrepareOptionsMenu to get called to update the menu options if necessary.
      }

      //<editor-fold desc="Resident full name">
      View nameSection = getView().findViewById(R.id.section_fragment_profile_name);
      // The name section is hidden only when both names are empty; the text always joins first and
      // last with a space, so a resident with first name "Ana" and an empty last name shows "Ana
      // ".
      nameSection.setVisibility((mResident.getFirstName().length() > 0 || mResident.getLastName().length() > 0) ? View.VISIBLE : View.GONE);

      EditText nameSectionEditTxt = nameSection.findViewById(R.id.txt_list_item_edit_text);
      nameSectionEditTxt.setText(mResident.getFirstName() + " " + mResident.getLastName());
      //</editor-fold>

      //<editor-fold desc="Resident nick name">
      View nickNameSection = getView().findViewById(R.id.section_fragment_profile_nick_name);
      nickNameSection.setVisibility(View.VISIBLE);

      EditText nickNameSectionEditTxt = nickNameSection.findViewById(R.id.txt_list_item_edit_text);
      nickNameSectionEditTxt.setText(mResident.getNickName());
      //</editor-fold>

      //<editor-fold desc="Resident ID">
      final ResidentProfile profile = Common.getResidentProfile(getActivity());
      // Resident ID comes from the stored ResidentProfile rather than from the fetched resident,
      // and shows only when showTenantCode is true.
      View residentIdSection = getView().findViewById(R.id.section_fragment_profile_resident_id);
      residentIdSection.setVisibility(profile.showTenantCode() ? View.VISIBLE : View.GONE);

      EditText residentIdSectionEditTxt = residentIdSection.findViewById(R.id.txt_list_item_edit_text);
      residentIdSectionEditTxt.setText(profile.getTenantCode());
      //</editor-fold>

      //<editor-fold desc="Email">
      View emailSection = getView().findViewById(R.id.section_fragment_profile_email);
      // Email is hidden when empty; getEmail is expected to return a non-null string because
      // length is called on it directly.
      emailSection.setVisibility(mResident.getEmail().length() > 0 ? View.VISIBLE : View.GONE);

      EditText emailSectionEditTxt = emailSection.findViewById(R.id.txt_list_item_edit_text);
      emailSectionEditTxt.setText(mResident.getEmail());
      //</editor-fold>

      //<editor-fold desc="Phone 1">
      View phone1Section = getView().findViewById(R.id.section_fragment_profile_phone_1);
      // All three phone sections are made visible and take their hint text from the resident's
      // phone labels, so the label shown matches whatever type the server named for each number.
      phone1Section.setVisibility(View.VISIBLE);
      ((TextInputLayout) phone1Section.findViewById(R.id.input_list_item_edit_text)).setHint(mResident.getPhoneLabel1());

      EditText phone1SectionEditTxt = phone1Section.findViewById(R.id.txt_list_item_edit_text);
      phone1SectionEditTxt.setText(PhoneNumberUtils.formatNumber(mResident.getPhone1()));
      //</editor-fold>

      //<editor-fold desc="Phone 2">
      View phone2Section = getView().findViewById(R.id.section_fragment_profile_phone_2);
      phone2Section.setVisibility(View.VISIBLE);
      ((TextInputLayout) phone2Section.findViewById(R.id.input_list_item_edit_text)).setHint(mResident.getPhoneLabel2());

      EditText phone2SectionEditTxt = phone2Section.findViewById(R.id.txt_list_item_edit_text);
      phone2SectionEditTxt.setText(PhoneNumberUtils.formatNumber(mResident.getPhone2()));
      //</editor-fold>

      //<editor-fold desc="Phone 3">
      View phone3Section = getView().findViewById(R.id.section_fragment_profile_phone_3);
      phone3Section.setVisibility(View.VISIBLE);
      ((TextInputLayout) phone3Section.findViewById(R.id.input_list_item_edit_text)).setHint(mResident.getPhoneLabel3());

      EditText phone3SectionEditTxt = phone3Section.findViewById(R.id.txt_list_item_edit_text);
      phone3SectionEditTxt.setText(PhoneNumberUtils.formatNumber(mResident.getPhone3()));
      //</editor-fold>

      //<editor-fold desc="Phone for SMS">
      View phoneSmsSection = getView().findViewById(R.id.section_fragment_profile_phone_sms);
      // The SMS phone section is always shown and uses a fixed hint rather than a label from the
      // resident.
      phoneSmsSection.setVisibility(View.VISIBLE);
      ((TextInputLayout) phoneSmsSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_phone_sms));

      // Formatted with PhoneNumberUtils like the other phones before being put in the field.
      String smsPhone = PhoneNumberUtils.formatNumber(mResident.getSMSPhoneNumber());
      EditText phoneSmsSectionEditTxt = phoneSmsSection.findViewById(R.id.txt_list_item_edit_text);
      phoneSmsSectionEditTxt.setText((smsPhone.length() != 1) ? smsPhone : "");
      //</editor-fold>

      //<editor-fold desc="SMS">

      View smsSection = getView().findViewById(R.id.section_fragment_profile_sms);
      // Repeats the SMS visibility and checked-state rules from onCreateView so they follow the
      // freshly loaded resident.
      smsSection.setVisibility(mResident != null && mResident.hideSMSOption() ? View.GONE : View.VISIBLE);

      SwitchCompat smsSwitch = getView().findViewById(R.id.switch_fragment_profile_allow_sms);
      smsSwitch.setChecked(mResident != null && !mResident.isOptOutOfSMS());
      smsSwitch.setEnabled(false);
      smsSwitch.setHighlightColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));
      //</editor-fold>

      //<editor-fold desc="Preferred Method of Contact">
      String preferredMoC = "";
      // Same mapping as in onCreateView; visibility of this section stays as onCreateView set it
      // from the stored profile.
      if(mResident != null) {
        switch(mResident.getPreferredMoC()) {
          case Text:
            preferredMoC = getString(R.string.text);
            break;

          case Email:
            preferredMoC = getString(R.string.email);
            break;

          case Call:
            preferredMoC = getString(R.string.call);
            break;

          default:
            preferredMoC = getString(R.string.profile_moc_none_select);
            break;
        }
      }

      View mocSection = getView().findViewById(R.id.section_fragment_profile_preferred_method_of_contact);
      ((TextInputEditText)mocSection.findViewById(R.id.txt_list_item_edit_text)).setText(preferredMoC);
      ((TextInputLayout)mocSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_moc));
      //</editor-fold>

      //<editor-fold desc="Bulletin Board Display Name">
      View wallDisplayNameSection = getView().findViewById(R.id.section_fragment_profile_bb_display_name);
      ((TextInputEditText)wallDisplayNameSection.findViewById(R.id.txt_list_item_edit_text)).setText(mResident.getWallDisplayName());
      //</editor-fold>

      //<editor-fold desc="Wall Email Notification">
      String notificationValue = getString(R.string.none);

      // The wall email option defaults to the "none" label; only Daily and Weekly digests replace
      // it, so any other digest value also shows "none".
      if(mResident.getPMEmailDigest() == Common.ProfilePMEmailDigest.Daily) {
        notificationValue = getString(R.string.daily);
      } else if(mResident.getPMEmailDigest() == Common.ProfilePMEmailDigest.Weekly) {
        notificationValue = getString(R.string.weekly);
      }

      View wallEmailNotificationSection = getView().findViewById(R.id.section_fragment_profile_bb_email_notification);
      ((TextInputEditText)wallEmailNotificationSection.findViewById(R.id.txt_list_item_edit_text)).setText(notificationValue);
      //</editor-fold>

      //<editor-fold desc="Allow PMs From Walls">
      SwitchCompat allowPMS = getView().findViewById(R.id.switch_fragment_profile_allow_pms_from_walls);
      // Here the switch follows allowPMsFromWall directly, replacing the initial state set when
      // the view was created.
      allowPMS.setChecked(mResident != null && mResident.allowPMsFromWall());
      //</editor-fold>

      //<editor-fold desc="Subscribe to Voice Calls">
      SwitchCompat signupForVoiceCallsSwitch = getView().findViewById(R.id.switch_fragment_profile_subscribe_to_voice);
      // Checked when the resident is subscribed to voice calls.
      signupForVoiceCallsSwitch.setChecked(mResident != null && mResident.isSubscribeToVoiceCalls());
      //</editor-fold>

      //<editor-fold desc="Subscribe to Emails">
      SwitchCompat signupForEmailsSwitch = getView().findViewById(R.id.switch_fragment_profile_email_opt_in);
      // Checked when the resident is subscribed to emails.
      signupForEmailsSwitch.setChecked(mResident != null && mResident.isSubscribeToEmails());
      //</editor-fold>

      //<editor-fold desc="Address">
      String cityStateZip =  Formatter.buildAddressCityLine(mResident.getAddress().getCity(), mResident.getAddress().getState(), mResident.getAddress().getZipCode());

      View addressSection = getView().findViewById(R.id.section_fragment_profile_address);
      addressSection.setVisibility((mResident.getAddress().getAddressLine1().length() > 0 || cityStateZip.length() > 0) ? View.VISIBLE : View.GONE);

      ((TextInputEditText)addressSection.findViewById(R.id.txt_list_item_edit_text)).setText(mResident.getAddress().getAddressLine1() + "\n" + cityStateZip);
      //</editor-fold>

      //<editor-fold desc="Lease From Date">
      View leaseFromSection = getView().findViewById(R.id.section_fragment_profile_lease_from);
      EditText leaseFromEditTxt = leaseFromSection.findViewById(R.id.txt_list_item_edit_text);
      // Lease start date is always filled; its own visibility is not changed here, only the lease
      // section as a whole below.
      leaseFromEditTxt.setText(Formatter.fromCalendarToString(mResident.getLeaseFromDate(), Formatter.getLocalizedDatePattern(getActivity())));
      //</editor-fold>

      //<editor-fold desc="Lease To Date">
      View leaseToSection = getView().findViewById(R.id.section_fragment_profile_lease_to);
      // The lease end date can be hidden on its own through hideLeaseTerm while the start date
      // stays visible.
      leaseToSection.setVisibility(mResident.hideLeaseTerm() ? View.GONE : View.VISIBLE);
      EditText leaseToEditTxt = leaseToSection.findViewById(R.id.txt_list_item_edit_text);
      leaseToEditTxt.setText(Formatter.fromCalendarToString(mResident.getLeaseToDate(), Formatter.getLocalizedDatePattern(getActivity())));
      //</editor-fold>

      //<editor-fold desc="Rent Due Date">
      View rentDueSection = getView().findViewById(R.id.section_fragment_profile_rent_due);
      EditText rentDueEditTxt = rentDueSection.findViewById(R.id.txt_list_item_edit_text);
      // Same due-day rule as in onCreateView: zero or less gives an empty field, otherwise the
      // ordinal day followed by "of the month".
      rentDueEditTxt.setText(
              mResident.getDueDay() <= 0
                      ? ""
                      : Formatter.getOrdinalNumberForDateOfMonth(getActivity(), mResident.getDueDay()) + " " + getString(R.string.of_the_month));

      boolean shouldShowSection = profile.getCountry() != null && profile.getCountry().equalsIgnoreCase("uae") && profile.getRentPeriod() != null && profile.getRentPeriod().length() != 0;
      rentDueSection.setVisibility(shouldShowSection ? View.VISIBLE : View.GONE);
      //</editor-fold>

      //<editor-fold desc="Utility Billing">
      View ubSection = getView().findViewById(R.id.section_fragment_profile_ub);
      // The utility billing section shows only for UB properties, and its text is written only in
      // that case.
      ubSection.setVisibility(mResident.isUBProperty() ? View.VISIBLE : View.GONE);

      if(mResident.isUBProperty()) {
        // When the statement type is Unknown and the resident never changed it, the default type
        // is shown; for example Unknown with hasChangedUBStatementType false shows the default,
        // while Unknown after a change shows Unknown itself.
        final boolean shouldShowDefault =
                (mResident.getUBStatementType() == Common.ProfileUBStatementType.Unknown) &&
                        !mResident.hasChangedUBStatementType();

        // Formatter turns the chosen statement type enum into localized text for the field.
        String type = Formatter.fromUBStatementTypeToString(getContext(), shouldShowDefault ? mResident.getUBStatementTypeDefault() : mResident.getUBStatementType());
        ((TextInputEditText)ubSection.findViewById(R.id.txt_list_item_edit_text)).setText(type);
        ((TextInputLayout)ubSection.findViewById(R.id.input_list_item_edit_text)).setHint(getString(R.string.profile_ub_title));
      }
      //</editor-fold>

      Vehicle vehicle1 = mResident.getVehicle1();
      Vehicle vehicle2 = mResident.getVehicle2();
      Vehicle vehicle3 = mResident.getVehicle3();
      Vehicle vehicle4 = mResident.getVehicle4();

      // A vehicle counts as present when it is non-null and has a make, model, plate number or
      // color, or a year above zero; the plate state alone does not count, so a vehicle with only
      // a plate state is treated as empty.
      boolean hasVehicle1 = vehicle1 != null && (vehicle1.getMake().length() > 0 || vehicle1.getModel().length() > 0 || vehicle1.getLicensePlateNumber().length() > 0 || vehicle1.getColor().length() > 0 || vehicle1.getYear() > 0);
      boolean hasVehicle2 = vehicle2 != null && (vehicle2.getMake().length() > 0 || vehicle2.getModel().length() > 0 || vehicle2.getLicensePlateNumber().length() > 0 || vehicle2.getColor().length() > 0 || vehicle2.getYear() > 0);
      boolean hasVehicle3 = vehicle3 != null && (vehicle3.getMake().length() > 0 || vehicle3.getModel().length() > 0 || vehicle3.getLicensePlateNumber().length() > 0 || vehicle3.getColor().length() > 0 || vehicle3.getYear() > 0);
      boolean hasVehicle4 = vehicle4 != null && (vehicle4.getMake().length() > 0 || vehicle4.getModel().length() > 0 || vehicle4.getLicensePlateNumber().length() > 0 || vehicle4.getColor().length() > 0 || vehicle4.getYear() > 0);

      //<editor-fold desc="Lease section">
      View leaseSection = getView().findViewById(R.id.section_fragment_profile_lease);
      // The whole lease block is hidden when hideLeaseInfo is true, regardless of the per-field
      // rules above.
      leaseSection.setVisibility(mResident.hideLeaseInfo() ? View.GONE : View.VISIBLE);
      //</editor-fold>

      //<editor-fold desc="Vehicle section">
      View vehicleSection = getView().findViewById(R.id.section_fragment_profile_vehicle);
      // The whole vehicle block is hidden when hideVehicleInfo is true; the per-vehicle flags
      // below only matter when it is visible.
      vehicleSection.setVisibility(mResident.hideVehicleInfo() ? View.GONE : View.VISIBLE);

      View lblNoVehiclesSection = getView().findViewById(R.id.lbl_fragment_profile_no_vehicles);
      // The "no vehicles" label shows exactly when none of the four slots has data.
      lblNoVehiclesSection.setVisibility((hasVehicle1 || hasVehicle2 || hasVehicle3 || hasVehicle4) ? View.GONE : View.VISIBLE);

      //<editor-fold desc="Vehicle 1 Section">
      View vehicle1Section = getView().findViewById(R.id.section_fragment_profile_vehicle_1);
      // Each vehicle card is shown only when its own slot has data, so an empty slot 2 can be
      // hidden while slots 1 and 3 show.
      vehicle1Section.setVisibility(hasVehicle1 ? View.VISIBLE : View.GONE);

      //<editor-fold desc="Vehicle 1 Make">
      View vehicle1MakeSection = getView().findViewById(R.id.section_fragment_profile_vehicle_1_make);
      ((TextInputEditText)vehicle1MakeSection.findViewById(R.id.txt_list_item_edit_text)).setText(mResident.getVehicle1() == null ? "" : mResident.getVehicle1().getMake());
      //</editor-fold>

      //<editor-fold desc="Vehicle 1 Model">
      View vehicle1ModelSection = getView().findViewById(R.id.section_fragment_profile_vehicle_1_model);
      ((TextInputEditText)vehicle1ModelSection.findViewById(R.id.txt_list_item_edit_text)).setText(mResident.getVehicle1() == null ? "" : mResident.getVehicle1().getModel());
      //</editor-fold>

      //<editor-fold desc="Vehicle 1 Year">
      View vehicle1YearSection = getView().findViewById(R.id.section_fragment_profile_vehicle_1_year);
      ((TextInputEditText)vehicle1YearSection.findViewById(R.id.txt_list_item_edit_text)).setText((mResident.getVehicle1() == null || mResident.getVehicle1().getYear() <= 0) ? "" : Integer.toString(mResident.getVehicle1().getYear()));
      //</editor-fold>

      //<editor-fold desc="Vehicle 1 Color">
      View vehicle1ColorSection = getView().findViewById(R.id.section_fragment_profile_vehicle_1_color);
      ((TextInputEditText)vehicle1ColorSection.findViewById(R.id.txt_list_item_edit_text)).setText(mResident.getVehicle1() == null ? "" : mResident.getVehicle1().getColor());
      //</editor-fold>

      //<editor-fold desc="Vehicle 1 Plate">
      View vehicle1PlateSection = getView().findViewById(R.id.section_fragment_profile_vehicle_1_license_plate_number);
      ((TextInputEditText)vehicle1PlateSection.findViewById(R.id.txt_list_item_edit_text)).setText(mResident.getVehicle1() == null ? "" : mResident.getVehicle1().getLicensePlateNumber());
      //</editor-fold>

      //<editor-fold desc="Vehicle 1 Plate State">
      View vehicle1PlateStateSection = getView().findViewById(R.id.section_fragment_profile_vehicle_1_license_plate_state);
      ((TextInputEditText)vehicle1PlateStateSection.findViewById(R.id.txt_list_item_edit_text)).setText(mResident.getVehicle1() == null ? "" : mResident.getVehicle1().getLicensePlateState());
      //</editor-fold>

      //</editor-fold>

      //<editor-fold desc="Vehicle 2 Section">
      View vehicle2Section = getView().findViewById(R.id.section_fragment_profile_vehicle_2);
      // Vehicle 2 card follows hasVehicle2; its fields are written even when the card is hidden.
      vehicle2Section.setVisibility(hasVehicle2 ? View.VISIBLE : View.GONE);

      //<editor-fold desc="Vehicle 2 Make">
      View vehicle2MakeSection = getView().findViewById(R.id.section_fragment_profile_vehicle_2_make);
      ((TextInputEditText)vehicle2MakeSection.findViewById(R.id.txt_list_item_edit_text)).setText(mResident.getVehicle2() == null ? "" : mResident.getVehicle2().getMake());
      //</editor-fold>

      //<editor-fold desc="Vehicle 2 Model">
      View vehicle2ModelSection = getView().findViewById(R.id.section_fragment_profile_vehicle_2_model);
      ((TextInputEditText)vehicle2ModelSection.findViewById(R.id.txt_list_item_edit_text)).setText(mResident.getVehicle2() == null ? "" : mResident.getVehicle2().getModel());
      //</editor-fold>

      //<editor-fold desc="Vehicle 2 Year">
      View vehicle2YearSection = getView().findViewById(R.id.section_fragment_profile_vehicle_2_year);
      ((TextInputEditText)vehicle2YearSection.findViewById(R.id.txt_list_item_edit_text)).setText((mResident.getVehicle2() == null || mResident.getVehicle2().getYear() <= 0) ? "" : Integer.toString(mResident.getVehicle2().getYear()));
      //</editor-fold>

      //<editor-fold desc="Vehicle 2 Color">
      View vehicle2ColorSection = getView().findViewById(R.id.section_fragment_profile_vehicle_2_color);
      ((TextInputEditText)vehicle2ColorSection.findViewById(R.id.txt_list_item_edit_text)).setText(mResident.getVehicle2() == null ? "" : mResident.getVehicle2().getColor());
      //</editor-fold>

      //<editor-fold desc="Vehicle 2 Plate">
      View vehicle2PlateSection = getView().findViewById(R.id.section_fragment_profile_vehicle_2_license_plate_number);
      ((TextInputEditText)vehicle2PlateSection.findViewById(R.id.txt_list_item_edit_text)).setText(mResident.getVehicle2() == null ? "" : mResident.getVehicle2().getLicensePlateNumber());
      //</editor-fold>

      //<editor-fold desc="Vehicle 2 Plate State">
      View vehicle2PlateStateSection = getView().findViewById(R.id.section_fragment_profile_vehicle_2_license_plate_state);
      ((TextInputEditText)vehicle2PlateStateSection.findViewById(R.id.txt_list_item_edit_text)).setText(mResident.getVehicle2() == null ? "" : mResident.getVehicle2().getLicensePlateState());
      //</editor-fold>

      //</editor-fold>

      //<editor-fold desc="Vehicle 3 Section">
      View vehicle3Section = getView().findViewById(R.id.section_fragment_profile_vehicle_3);
      // Vehicle 3 card follows hasVehicle3.
      vehicle3Section.setVisibility(hasVehicle3 ? View.VISIBLE : View.GONE);

      //<editor-fold desc="Vehicle 3 Make">
      View vehicle3MakeSection = getView().findViewById(R.id.section_fragment_profile_vehicle_3_make);
      ((TextInputEditText)vehicle3MakeSection.findViewById(R.id.txt_list_item_edit_text)).setText(mResident.getVehicle3() == null ? "" : mResident.getVehicle3().getMake());
      //</editor-fold>

      //<editor-fold desc="Vehicle 3 Model">
      View vehicle3ModelSection = getView().findViewById(R.id.section_fragment_profile_vehicle_3_model);
      ((TextInputEditText)vehicle3ModelSection.findViewById(R.id.txt_list_item_edit_text)).setText(mResident.getVehicle3() == null ? "" : mResident.getVehicle3().getModel());
      //</editor-fold>

      //<editor-fold desc="Vehicle 3 Year">
      View vehicle3YearSection = getView().findViewById(R.id.section_fragment_profile_vehicle_3_year);
      ((TextInputEditText)vehicle3YearSection.findViewById(R.id.txt_list_item_edit_text)).setText((mResident.getVehicle3() == null || mResident.getVehicle3().getYear() <= 0) ? "" : Integer.toString(mResident.getVehicle3().getYear()));
      //</editor-fold>

      //<editor-fold desc="Vehicle 3 Color">
      View vehicle3ColorSection = getView().findViewById(R.id.section_fragment_profile_vehicle_3_color);
      ((TextInputEditText)vehicle3ColorSection.findViewById(R.id.txt_list_item_edit_text)).setText(mResident.getVehicle3() == null ? "" : mResident.getVehicle3().getColor());
      //</editor-fold>

      //<editor-fold desc="Vehicle 3 Plate">
      View vehicle3PlateSection = getView().findViewById(R.id.section_fragment_profile_vehicle_3_license_plate_number);
      ((TextInputEditText)vehicle3PlateSection.findViewById(R.id.txt_list_item_edit_text)).setText(mResident.getVehicle3() == null ? "" : mResident.getVehicle3().getLicensePlateNumber());
      //</editor-fold>

      //<editor-fold desc="Vehicle 3 Plate State">
      View vehicle3PlateStateSection = getView().findViewById(R.id.section_fragment_profile_vehicle_3_license_plate_state);
      ((TextInputEditText)vehicle3PlateStateSection.findViewById(R.id.txt_list_item_edit_text)).setText(mResident.getVehicle3() == null ? "" : mResident.getVehicle3().getLicensePlateState());
      //</editor-fold>

      //</editor-fold>

      //<editor-fold desc="Vehicle 4 Section">
      View vehicle4Section = getView().findViewById(R.id.section_fragment_profile_vehicle_4);
      // Vehicle 4 card follows hasVehicle4; the year field for each slot shows empty for a year of
      // zero or less.
      vehicle4Section.setVisibility(hasVehicle4 ? View.VISIBLE : View.GONE);

      //<editor-fold desc="Vehicle 4 Make">
      View vehicle4MakeSection = getView().findViewById(R.id.section_fragment_profile_vehicle_4_make);
      ((TextInputEditText)vehicle4MakeSection.findViewById(R.id.txt_list_item_edit_text)).setText(mResident.getVehicle4() == null ? "" : mResident.getVehicle4().getMake());
      //</editor-fold>

      //<editor-fold desc="Vehicle 4 Model">
      View vehicle4ModelSection = getView().findViewById(R.id.section_fragment_profile_vehicle_4_model);
      ((TextInputEditText)vehicle4ModelSection.findViewById(R.id.txt_list_item_edit_text)).setText(mResident.getVehicle4() == null ? "" : mResident.getVehicle4().getModel());
      //</editor-fold>

      //<editor-fold desc="Vehicle 4 Year">
      View vehicle4YearSection = getView().findViewById(R.id.section_fragment_profile_vehicle_4_year);
      ((TextInputEditText)vehicle4YearSection.findViewById(R.id.txt_list_item_edit_text)).setText((mResident.getVehicle4() == null || mResident.getVehicle4().getYear() <= 0) ? "" : Integer.toString(mResident.getVehicle4().getYear()));
      //</editor-fold>

      //<editor-fold desc="Vehicle 4 Color">
      View vehicle4ColorSection = getView().findViewById(R.id.section_fragment_profile_vehicle_4_color);
      ((TextInputEditText)vehicle4ColorSection.findViewById(R.id.txt_list_item_edit_text)).setText(mResident.getVehicle4() == null ? "" : mResident.getVehicle4().getColor());
      //</editor-fold>

      //<editor-fold desc="Vehicle 4 Plate">
      View vehicle4PlateSection = getView().findViewById(R.id.section_fragment_profile_vehicle_4_license_plate_number);
      ((TextInputEditText)vehicle4PlateSection.findViewById(R.id.txt_list_item_edit_text)).setText(mResident.getVehicle4() == null ? "" : mResident.getVehicle4().getLicensePlateNumber());
      //</editor-fold>

      //<editor-fold desc="Vehicle 4 Plate State">
      View vehicle4PlateStateSection = getView().findViewById(R.id.section_fragment_profile_vehicle_4_license_plate_state);
      ((TextInputEditText)vehicle4PlateStateSection.findViewById(R.id.txt_list_item_edit_text)).setText(mResident.getVehicle4() == null ? "" : mResident.getVehicle4().getLicensePlateState());
      //</editor-fold>

      //</editor-fold>
      //</editor-fold>
    }
  }

  /**
   * Only records the outcome; the reload and messages happen later, when onResume runs as this
   * fragment comes back from the back stack.
   */
  @Override
  public void onProfileEditCompleted(final boolean shouldShowEmailChangedMessage) {
    mShouldShowEmailChangedMessage = shouldShowEmailChangedMessage;
    mDidEditProfile = true;
  }

  @Override
  public boolean onBackClicked() {
    // Always reports false, so this fragment takes no action of its own on back.
    return false;
  }

  /**
   * AsyncTask to retrieve profile's account information.
   */
  private class ProfileGetTask extends AsyncTask<Void, Void, Void> {

    //<editor-fold desc="Data members">
    private final ProfileGetWs mWebService;
    //</editor-fold>

    /**
     * Constructor that initializes the profile web service.
     */
    ProfileGetTask() {
      // Each task owns a new web service object, so error codes, messages and results from an
      // earlier run never carry into the next one.
      mWebService = new ProfileGetWs();
    }

    @Override
    protected void onPreExecute() {
      // Runs on the main thread before the background work; failures here are only logged so the
      // load still proceeds.
      try {
        if(getView() != null) {
          // Announce that content is loading to the UI for Accessibility Settings users.
          getView().announceForAccessibility(getString(R.string.loading_content));
          // Hide for UI changes only if SwipeRefreshLayout is NOT refreshing.
          boolean isLoading = !((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_profile)).isRefreshing();

          // A pull-to-refresh already shows its own spinner, so the full-screen progress bar
          // replaces the content only for loads not started by a pull.
          if (isLoading) {
            getView().findViewById(R.id.section_fragment_profile_progress_bar).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.refresh_fragment_profile).setVisibility(View.GONE);
          }
        }
      } catch(Exception exception) {
        Common.logException(exception);
      }
    }

    @Override
    protected Void doInBackground(Void... params) {
      try {
        // Runs off the main thread; the fetched resident, permissions, narrative and error state
        // stay inside mWebService for onPostExecute to read.
        mWebService.getProfile(getActivity());
      } catch(RentCafeResidentException exception) {
        // The resident exception type keeps its message; cancelling means onCancelled runs instead
        // of onPostExecute.
        mWebService.setErrorMessage(exception.getMessage());
        cancel(true);
      } catch (RentCafeCertificateException exception) {
        // Certificate failures get a dedicated error code, which onCancelled checks to offer the
        // certificate dialog.
        mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
        cancel(true);
      } catch(Exception exception) {
        // Any other failure is logged and cancelled too; onCancelled then shows the general error
        // text.
        Common.logException(exception);
        cancel(true);
      }

      // Nothing is returned; all results travel in mWebService.
      return null;
    }

    @Override
    protected void onPostExecute(Void param) {
      // Runs on the main thread after a load that was not cancelled; any exception inside falls to
      // the catch at the end and shows the general error.
      try {
        // If instance is no longer attached, don't perform any UI changes.
        if(getView() == null) {
          // The view can be gone if the fragment was detached while the request ran; no UI work
          // happens then.
          return;
        }

        // Announce that loading finished to the UI for Accessibility Settings users.
        getView().announceForAccessibility(getString(R.string.loading_finished));

        //<editor-fold desc="Hide loading views">
        SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.refresh_fragment_profile);
        // Stops both loading indicators and clears any earlier error label, whatever the outcome
        // below.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.section_fragment_profile_progress_bar).setVisibility(View.GONE);

        // Hide error message.
        getView().findViewById(R.id.lbl_fragment_profile_error).setVisibility(View.GONE);
        getView().findViewById(R.id.refresh_fragment_profile).setVisibility(View.VISIBLE);
        //</editor-fold>

        if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
          // A timeout error code logs the user out instead of showing the data.
          Common.timeoutLogout(getActivity());
        }
        else if(mWebService.getErrorMessage().length() > 0) {
          // A non-empty error message from the web service is shown through onAsyncTaskFailed and
          // the previous resident is kept.
          onAsyncTaskFailed(mWebService.getErrorMessage());
        }
        else {
          // A custom narrative from the server is formatted for display; with none the narrative
          // starts as an empty string.
          String narrative = (mWebService.getCustomNarrative() != null && mWebService.getCustomNarrative().length() > 0)
                  ? Formatter.formatCustomNarrative(mWebService.getCustomNarrative())
                  : "";

          if(mWebService.getResident().isUnitTransferEnabled()) {
            narrative += Formatter.formatCustomNarrative(getString(R.string.profile_unit_transfer_disabled));
          }

          // The narrative is stored on the bottom bar every time, even when empty, so an old
          // narrative does not linger.
          mBottomMenuBar.setNarrativeText(narrative);

          if(narrative != null && narrative.length() > 0) {
            // The narrative dialog opens only when there is text to show.
            mBottomMenuBar.showNarrativeDialog();
          }

          // mResident must be assigned before onProfileUpdated, which reads only the field.
          mResident = mWebService.getResident();
          // The permission from the server decides whether onPrepareOptionsMenu shows the edit
          // item.
          mCanEditProfile = mWebService.canEditProfile();

          if(getActivity() != null) {
            // Invalidating the menu makes onPrepareOptionsMenu run again with the new resident and
            // permission.
            getActivity().invalidateOptionsMenu(); // Causes ProfileFragment onPrepareOptionsMenu to get called to update the menu options if necessary.
          }

          onProfileUpdated();
        }

        // Runs after any of the three branches above, so the email notice is shown even when the
        // reload reported an error.
        if(mShouldShowEmailChangedMessage && getView() != null) {
          mShouldShowEmailChangedMessage = false;

          // LENGTH_INDEFINITE keeps the notice on screen until the user taps OK, whose action
          // dismisses it.
          final Snackbar snackbar = Snackbar.make(getView(), getString(R.string.profile_edit_updated_email), Snackbar.LENGTH_INDEFINITE);
          snackbar.setAction(getString(android.R.string.ok), (view) -> snackbar.dismiss());
          snackbar.show();
        }
      } catch(Exception exception) {
        Common.logException(exception);
        // Any unexpected failure while applying the result falls back to the general error
        // message.
        onAsyncTaskFailed(getString(R.string.err_msg_general));
      }
    }

    /**
     * Runs instead of onPostExecute both for cancels from doInBackground and for cancels from
     * onStop or onResume.
     */
    @Override
    protected void onCancelled() {
      try {
        // If instance is no longer attached, don't handle displaying errors or perform UI changes.
        if (!isAdded()) {
          // After a cancel from onStop the fragment may no longer be added, and no dialog or error
          // is shown then.
          return;
        }

        // Check to display invalid certificate dialog to user.
        if(mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
          // The certificate dialog gets a callback that starts a new load; onCancelled shows the
          // general error for every other cancel reason.
          Dialog dialog = Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
            // The retry task replaces the field so onStop can still cancel it, and runs on
            // AsyncTask's thread pool executor.
            mProfileGetTask = new ProfileGetTask();
            mProfileGetTask.executeOnExecutor(THREAD_POOL_EXECUTOR);
          });
          dialog.show();
        }
        else { // Unhandled error
          // The general error text is shown for every cancel without a certificate error code,
          // including ones that carried a server message.
          onAsyncTaskFailed(getString(R.string.err_msg_general));
        }
      } catch (Exception exception) {
        Common.logException(exception);
      }
    }

    /**
     * Called when there is an issue during async task operation. Will display error message to user.
     * @param errorMessage Message intended for displaying error.
     */
    private void onAsyncTaskFailed(String errorMessage) {
      // Stops the loading indicators in the same way as onPostExecute, then decides whether the
      // error text is shown.
      try {
        if (getView() != null) {
          SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.refresh_fragment_profile);
          swipeRefreshLayout.setRefreshing(false);
          swipeRefreshLayout.setVisibility(View.VISIBLE);
          getView().findViewById(R.id.section_fragment_profile_progress_bar).setVisibility(View.GONE);

          // The error label is shown only when the main content section is GONE; otherwise the
          // content already on screen stays and the message is not displayed.
          if (getView().findViewById(R.id.section_fragment_profile_main).getVisibility() == View.GONE) {
            TextView txtError = getView().findViewById(R.id.lbl_fragment_profile_error);
            txtError.setVisibility(View.VISIBLE);
            txtError.setText(errorMessage);
          }
        }
      }
      catch (Exception exception) {
        // Any failure while showing the error is logged so it never escapes the callback.
        Common.logException(exception);
      }
    }
  }
}
