/*
 * Collects a resident's sign-up details (names, date of birth, phone, registration code, apartment
 * code and terms consent) and submits them to a registration web service. The fields are seeded
 * from a serialized UserRegistration passed in the arguments, and every edit is written straight
 * back into that same object. On activity creation a background task fetches the property's rules
 * for which fields to show and require, stores them on the registration's property and then
 * re-renders the form. The register button validates everything locally and only then starts a
 * second background task. That task's outcome either shows an error or warning, or replaces the
 * back stack with the completion screen.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.UserRegistration;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.RegistrationRegisterUserWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.RegistrationValidationInfoGetWs;

import java.util.Calendar;

/**
 * Implements DatePickerCaller so the date picker it opens can hand the chosen or cleared birth
 * date back through onDateSelected and onDateCleared below.
 */
public class RegistrationDetailsFragment extends Fragment implements DatePickerFragment.DatePickerCaller {
    public static final String FRAGMENT_NAME = "registration_details";

    // UI Components
    private TextInputLayout mFirstNameInput, mLastNameInput, mPhoneInput, mRegistrationCodeInput, mApartmentCodeInput;

    // Helper Classes
    private UserRegistration mUserRegistration;
    /**
     * Only one validation-info request is kept; a new one cancels the previous instance, and
     * onStop cancels whichever is still held.
     */
    private GetValidationInfoTask validationInfoTask;
    /**
     * Holds the current submission so a second tap on register, or onStop, can cancel it before
     * anything else starts.
     */
    private RegisterTask registerTask;

    // Bundle Variables
    private static final String BUNDLE_USER_REGISTRATION = "user_registration";

    // Variables
    private boolean mHasAgreedToTermsAndConditions = false;
    /**
     * Filled from the validation-info response; a non-empty value is the only thing that makes the
     * info menu item visible and lets it open a dialog.
     */
    private String mCustomNarrative = "";

    // New Instance of Fragment
    public static RegistrationDetailsFragment newInstance(UserRegistration userRegistration) {
        // Passes the registration through the argument bundle rather than a field, so the
        // framework restores it along with the fragment when it is recreated.
        RegistrationDetailsFragment fragment = new RegistrationDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_USER_REGISTRATION, userRegistration);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reads the registration out of the arguments once, before any view exists, because every view
     * setup and watcher below dereferences mUserRegistration.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true);

        // Extract Bundle Parameters
        if (getArguments() != null) {
            // Arguments may be absent or may hold no registration; both cases fall through to the
            // empty-registration branch below.
            this.mUserRegistration = (UserRegistration) getArguments().getSerializable(BUNDLE_USER_REGISTRATION);
        }

        // Create User Registration if Missing
        if (this.mUserRegistration == null) {
            // A fresh registration starts every field empty, so the form opens blank instead of
            // failing on a null model.
            this.mUserRegistration = new UserRegistration();
        }
    }

    /**
     * Binds each input to the shared registration; the watchers, picker and terms checkbox all
     * funnel into updateRegisterButtonState, and the register button runs the full validation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_registration_details, container, false);

        // Get Views
        this.mFirstNameInput = view.findViewById(R.id.input_fragment_registration_details_first_name);
        // The stored value is set before the watcher is attached, so prefilling the field neither
        // rewrites the model nor flags an empty required field on first display.
        EditText firstNameText = view.findViewById(R.id.txt_fragment_registration_details_first_name);
        firstNameText.setText(this.mUserRegistration.getFirstName());
        firstNameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit is first copied into the model so that the button state and the inline
                // error below both see the new text rather than the previous value.
                mUserRegistration.setFirstName(s.toString());
                updateRegisterButtonState();

                // The first-name error is tied to the show flag, not a validate flag; clearing a
                // visible first name marks it required at once, while typing any character clears
                // the error.
                if (mUserRegistration.getProperty().showFirstName() && mUserRegistration.getFirstName().length() == 0) {
                    mFirstNameInput.setErrorEnabled(true);
                    mFirstNameInput.setError(RegistrationDetailsFragment.this.getString(R.string.required_field));
                } else {
                    mFirstNameInput.setError(null);
                    mFirstNameInput.setErrorEnabled(false);
                }
            }
        });

        this.mLastNameInput = view.findViewById(R.id.input_fragment_registration_details_last_name);
        EditText lastNameText = view.findViewById(R.id.txt_fragment_registration_details_last_name);
        lastNameText.setText(this.mUserRegistration.getLastName());
        lastNameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mUserRegistration.setLastName(s.toString());
                updateRegisterButtonState();

                // A length of zero or less is simply an empty last name; the check mirrors the
                // first-name watcher and also uses the show flag.
                if (mUserRegistration.getProperty().showLastName() && mUserRegistration.getLastName().length() <= 0) {
                    mLastNameInput.setErrorEnabled(true);
                    mLastNameInput.setError(RegistrationDetailsFragment.this.getString(R.string.required_field));
                } else {
                    mLastNameInput.setError(null);
                    mLastNameInput.setErrorEnabled(false);
                }
            }
        });

        final TextView dateOfBirthView = view.findViewById(R.id.btn_fragment_registration_details_date_of_birth);
        // With no stored date the button keeps its placeholder text in gray; otherwise it shows
        // the date in black, formatted with the device's localized date pattern.
        if (this.mUserRegistration.getDateOfBirth() == null) {
            dateOfBirthView.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.gray));
        } else {
            dateOfBirthView.setTextColor(Color.BLACK);
            dateOfBirthView.setText(Formatter.fromCalendarToString(this.mUserRegistration.getDateOfBirth(), Formatter.getLocalizedDatePattern(getActivity())));
        }
        dateOfBirthView.setOnClickListener(v -> {
            // Opens the picker preset to the current birth date (null when none is set), titled
            // with the date-of-birth label whose format argument is left blank.
            DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(DatePickerFragment.DatePickerCallerContext.REGISTRATION_DATE_OF_BIRTH, mUserRegistration.getDateOfBirth(), null, String.format(getString(R.string.registration_details_date_of_birth), ""), false, false, false, false);
            datePickerFragment.setCancelable(true);
            // Registers this fragment as the picker's target, which is how the picker can reach
            // the DatePickerCaller callbacks implemented below.
            datePickerFragment.setTargetFragment(this, 0);
            datePickerFragment.show(getFragmentManager(), "date_picker");
        });

        this.mPhoneInput = view.findViewById(R.id.input_fragment_registration_details_phone_number);
        EditText phoneText = view.findViewById(R.id.txt_fragment_registration_details_phone_number);
        phoneText.setText(this.mUserRegistration.getPhoneNumber());
        phoneText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mUserRegistration.setPhoneNumber(s.toString());
                updateRegisterButtonState();

                // Unlike the name fields, the phone error depends on the property's validate flag,
                // so an optional phone number never shows a required-field error.
                if (mUserRegistration.getProperty().validatePhoneNumber() && mUserRegistration.getPhoneNumber().length() <= 0) {
                    mPhoneInput.setErrorEnabled(true);
                    mPhoneInput.setError(RegistrationDetailsFragment.this.getString(R.string.required_field));
                } else {
                    mPhoneInput.setError(null);
                    mPhoneInput.setErrorEnabled(false);
                }
            }
        });

        this.mRegistrationCodeInput = view.findViewById(R.id.input_fragment_registration_details_registration_code);
        EditText registrationCodeText = view.findViewById(R.id.txt_fragment_registration_details_registration_code);
        registrationCodeText.setText(this.mUserRegistration.getRegistrationCode());
        registrationCodeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mUserRegistration.setRegistrationCode(s.toString());
                updateRegisterButtonState();

                if (mUserRegistration.getProperty().validateRegistrationCode() && mUserRegistration.getRegistrationCode().length() <= 0) {
                    mRegistrationCodeInput.setErrorEnabled(true);
                    mRegistrationCodeInput.setError(RegistrationDetailsFragment.this.getString(R.string.required_field));
                } else {
                    mRegistrationCodeInput.setError(null);
                    mRegistrationCodeInput.setErrorEnabled(false);
                }
            }
        });

        // The icon is forced visible whatever the layout says; tapping it opens an untitled
        // information dialog that explains the registration code.
        ImageView informationIcon = view.findViewById(R.id.img_fragment_registration_details_code_info);
        informationIcon.setVisibility(View.VISIBLE);
        if (getActivity() != null) {
            // SRC_IN recolors every opaque pixel of the icon with the tint, keeping its shape
            // while replacing its original colors.
            informationIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.c_light_x2), PorterDuff.Mode.SRC_IN);
        }

        informationIcon.setOnClickListener(v -> Common.createInformationDialog(getActivity(), "", getString(R.string.registration_details_registration_code_info)));

        this.mApartmentCodeInput = view.findViewById(R.id.input_fragment_registration_details_apartment_code);
        EditText apartmentCodeText = view.findViewById(R.id.txt_fragment_registration_details_apartment_code);
        apartmentCodeText.setText(this.mUserRegistration.getApartmentCode());
        apartmentCodeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mUserRegistration.setApartmentCode(s.toString());
                updateRegisterButtonState();

                if (mUserRegistration.getProperty().validateApartmentNumber() && mUserRegistration.getApartmentCode().length() <= 0) {
                    mApartmentCodeInput.setErrorEnabled(true);
                    mApartmentCodeInput.setError(RegistrationDetailsFragment.this.getString(R.string.required_field));
                } else {
                    mApartmentCodeInput.setError(null);
                    mApartmentCodeInput.setErrorEnabled(false);
                }
            }
        });

        // Terms And Conditions Link
        String fullText = getString(R.string.i_agree_to, getString(R.string.terms_and_conditions));
        // Builds the agreement sentence with the terms phrase substituted in, so that only part of
        // the sentence can be made a link.
        SpannableStringBuilder termsSpannable = new SpannableStringBuilder(fullText);

        ClickableSpan termsClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View textView) {
                // Opens the information screen and passes it the stored resident profile under the
                // key that screen reads.
                Intent intent = new Intent(getActivity(), InformationActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        };

        if (termsSpannable.length() > 0) {
            int startFeature = fullText.indexOf(getString(R.string.terms_and_conditions));
            // The link runs from the start of the terms phrase to the end of the sentence; for a
            // 20-character sentence whose phrase begins at 11, characters 11 to 19 become
            // clickable, and if the phrase is not found the whole sentence becomes the link.
            termsSpannable.setSpan(termsClickableSpan, startFeature >= 0 ? startFeature : 0, fullText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TextView termsTitle = view.findViewById(R.id.lbl_fragment_registration_details_accept_terms);
        termsTitle.setText(termsSpannable);
        termsTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.c_light_x3));
        // A ClickableSpan only receives taps when the TextView uses a link movement method.
        termsTitle.setMovementMethod(LinkMovementMethod.getInstance());

        CheckBox termsSwitch = view.findViewById(R.id.switch_fragment_registration_details_accept_terms);
        termsSwitch.setOnCheckedChangeListener((v, isChecked) -> {
            // The checkbox is the only writer of the consent flag, which both the button state and
            // the click validation read.
            this.mHasAgreedToTermsAndConditions = isChecked;
            updateRegisterButtonState();
        });

        View mRegisterButton = view.findViewById(R.id.btn_fragment_registration_details_register);
        Drawable buttonBackground = mRegisterButton.getBackground();
        // Mutating first gives this button its own drawable state, so the tint does not spread to
        // other views that share the same background resource.
        buttonBackground = buttonBackground.mutate();
        buttonBackground.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        // The button is never disabled, only dimmed, so this handler always runs and re-checks
        // every field, marking each one as in error or clearing it.
        mRegisterButton.setOnClickListener(v -> {
            // Validation Holders
            boolean hasErrors = false;
            // Holds a single message for the snackbar; each later failing check overwrites it, so
            // the last failing check in the order below decides what is shown.
            String errorMessage = "";

            // Validate UI Components
            if (mUserRegistration.getProperty().validateApartmentNumber()) {
                // Unlike the watchers, these checks also treat a null value as missing, because a
                // field the user never touched may still be null in the model.
                if (mUserRegistration.getApartmentCode() == null || mUserRegistration.getApartmentCode().length() == 0) {
                    hasErrors = true;
                    mApartmentCodeInput.setErrorEnabled(true);
                    mApartmentCodeInput.setError(RegistrationDetailsFragment.this.getString(R.string.required_field));
                } else {
                    mApartmentCodeInput.setError(null);
                    mApartmentCodeInput.setErrorEnabled(false);
                }
            } else {
                mApartmentCodeInput.setError(null);
                mApartmentCodeInput.setErrorEnabled(false);
            }

            if (mUserRegistration.getProperty().validateRegistrationCode()) {
                if (mUserRegistration.getRegistrationCode() == null || mUserRegistration.getRegistrationCode().length() == 0) {
                    hasErrors = true;
                    mRegistrationCodeInput.setErrorEnabled(true);
                    mRegistrationCodeInput.setError(RegistrationDetailsFragment.this.getString(R.string.required_field));
                } else {
                    mRegistrationCodeInput.setError(null);
                    mRegistrationCodeInput.setErrorEnabled(false);
                }
            } else {
                mRegistrationCodeInput.setError(null);
                mRegistrationCodeInput.setErrorEnabled(false);
            }

            if (mUserRegistration.getProperty().validatePhoneNumber()) {
                if (mUserRegistration.getPhoneNumber() == null || mUserRegistration.getPhoneNumber().length() == 0) {
                    hasErrors = true;
                    mPhoneInput.setErrorEnabled(true);
                    mPhoneInput.setError(RegistrationDetailsFragment.this.getString(R.string.required_field));
                } else {
                    mPhoneInput.setError(null);
                    mPhoneInput.setErrorEnabled(false);
                }
            } else {
                mPhoneInput.setError(null);
                mPhoneInput.setErrorEnabled(false);
            }

            // When the birth date is required, a missing date and an age under 18 both fail; the
            // label turns red and the matching message is stored.
            if (mUserRegistration.getProperty().validateDateOfBirth()) {
                if (mUserRegistration.getDateOfBirth() == null) {
                    hasErrors = true;
                    dateOfBirthView.setTextColor(Color.RED);
                    errorMessage = getString(R.string.registration_details_date_of_birth_missing);
                } else {
                    // Adults are those for whom Common.getYearDifference between today and the
                    // birth date reports 18 or more; 17 fails with the too-young message.
                    if (Common.getYearDifference(Calendar.getInstance(), mUserRegistration.getDateOfBirth()) >= 18) {
                        dateOfBirthView.setTextColor(Color.BLACK);
                    } else {
                        hasErrors = true;
                        dateOfBirthView.setTextColor(Color.RED);
                        errorMessage = getString(R.string.registration_details_too_young);
                    }
                }
            } else {
                // When the birth date is optional, leaving it empty passes, but a date that gives
                // an age under 18 still blocks registration.
                if (mUserRegistration.getDateOfBirth() != null) {
                    if (Common.getYearDifference(Calendar.getInstance(), mUserRegistration.getDateOfBirth()) < 18) {
                        hasErrors = true;
                        dateOfBirthView.setTextColor(Color.RED);
                        errorMessage = getString(R.string.registration_details_too_young);
                    }
                }
            }

            if (mUserRegistration.getProperty().showLastName()) {
                if (mUserRegistration.getLastName() == null || mUserRegistration.getLastName().length() == 0) {
                    hasErrors = true;
                    mLastNameInput.setErrorEnabled(true);
                    mLastNameInput.setError(RegistrationDetailsFragment.this.getString(R.string.required_field));
                } else {
                    mLastNameInput.setError(null);
                    mLastNameInput.setErrorEnabled(false);
                }
            } else {
                mLastNameInput.setError(null);
                mLastNameInput.setErrorEnabled(false);
            }

            if (mUserRegistration.getProperty().showFirstName()) {
                if (mUserRegistration.getFirstName() == null || mUserRegistration.getFirstName().length() == 0) {
                    hasErrors = true;
                    mFirstNameInput.setErrorEnabled(true);
                    mFirstNameInput.setError(RegistrationDetailsFragment.this.getString(R.string.required_field));
                } else {
                    mFirstNameInput.setError(null);
                    mFirstNameInput.setErrorEnabled(false);
                }
            } else {
                mFirstNameInput.setError(null);
                mFirstNameInput.setErrorEnabled(false);
            }

            // Consent is checked last, so its message wins; with a missing birth date and no
            // consent, the snackbar shows the terms message rather than the date message.
            if (!this.mHasAgreedToTermsAndConditions) {
                hasErrors = true;
                ((TextView)view.findViewById(R.id.lbl_fragment_registration_details_accept_terms)).setTextColor(Color.RED);
                errorMessage = getString(R.string.registration_details_term_missing);
            } else {
                ((TextView)view.findViewById(R.id.lbl_fragment_registration_details_accept_terms)).setTextColor(Color.BLACK);
            }

            if (hasErrors) {
                // Text-field failures leave errorMessage empty, so for example an empty required
                // phone alone produces the generic review-information snackbar.
                Snackbar.make(view, errorMessage.length() > 0 ? errorMessage : getString(R.string.review_information), Snackbar.LENGTH_LONG).show();
            } else {
                try {
                    // Cancel Any Previous Task Running
                    if (this.registerTask != null) {
                        this.registerTask.cancel(true);
                    }

                    // Create New Background Task
                    this.registerTask = new RegisterTask();
                    this.registerTask.execute();
                } catch (Exception e) {
                    Common.logException(e);
                }
            }
        });

        // Add Accessibility
        if (Common.IS_QA) {
            // Content descriptions are set only in QA builds, which gives UI tests stable
            // identifiers for every input, the checkbox and the button.
            this.mFirstNameInput.getEditText().setContentDescription(getString(R.string.acc_id_registration_detail_first_name));
            this.mLastNameInput.getEditText().setContentDescription(getString(R.string.acc_id_registration_detail_last_name));
            dateOfBirthView.setContentDescription(getString(R.string.acc_id_registration_detail_date_of_birth));
            this.mPhoneInput.getEditText().setContentDescription(getString(R.string.acc_id_registration_detail_phone));
            this.mRegistrationCodeInput.getEditText().setContentDescription(getString(R.string.acc_id_registration_detail_registration_code));
            this.mApartmentCodeInput.getEditText().setContentDescription(getString(R.string.acc_id_registration_detail_apartment_code));
            view.findViewById(R.id.switch_fragment_registration_details_accept_terms).setContentDescription(getString(R.string.acc_id_registration_detail_terms));
            mRegisterButton.setContentDescription(getString(R.string.acc_id_registration_detail_register));
        }

        // By this point every listener is attached, but the show and validate flags still hold
        // their earlier values until the validation-info task completes.
        return view;
    }

    /**
     * Runs once the host activity exists, because the validation task's progress dialog and its
     * web-service call both need the activity.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hide Keyboard
        Common.hideSoftKeyboard(getActivity());

        // Log Analytics
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Registration.name());

        // Load Validation Information
        // Cancel Any Previous Task Running
        if (this.validationInfoTask != null) {
            // A leftover task from an earlier creation is cancelled so that two responses cannot
            // both overwrite the property flags.
            this.validationInfoTask.cancel(true);
        }

        // Create New Background Task
        this.validationInfoTask = new GetValidationInfoTask();
        // The thread pool executor lets this request run even while another background task
        // occupies the default serial executor.
        this.validationInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Update Register Button State
        updateRegisterButtonState();
    }

    /**
     * Reapplies the dark header styling on every resume, because another screen sharing the action
     * bar may have changed it.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Update To Custom Header
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_clickable)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle(getString(R.string.registration));
        }

        // Status Bar Color if 21+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Status bar coloring only exists on API 21 and later, and the color is applied only
            // when the window draws the system bar backgrounds.
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    /**
     * Stopping cancels both tasks, so a response that arrives later goes to onCancelled, whose
     * attached-view check keeps it from touching a stopped screen.
     */
    @Override
    public void onStop() {
        try {
            // Cancel Background Tasks
            if (this.registerTask != null) {
                this.registerTask.cancel(true);
            }

            if (this.validationInfoTask != null) {
                this.validationInfoTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }

        // The tasks are cancelled before the superclass call, so nothing is left running once the
        // fragment is reported as stopped.
        super.onStop();
    }

    // Menu Methods
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the shared registration menu; which items are actually shown is decided
        // afterwards in onPrepareOptionsMenu.
        inflater.inflate(R.menu.fragment_registration_details, menu);
    }

    /**
     * Walks every item so that close is always shown, info only with a narrative, search is hidden
     * and collapsed, and every other item is hidden.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            switch (menu.getItem(i).getItemId()) {
                case R.id.action_close:
                    menu.getItem(i).setVisible(true);
                    break;
                case R.id.action_info:
                    // This item appears only after the validation-info response has supplied a
                    // non-empty narrative and the menu has been invalidated.
                    menu.getItem(i).setVisible(this.mCustomNarrative != null && this.mCustomNarrative.length() > 0);
                    break;
                case R.id.action_search:
                    // Collapsing the item and hiding its SearchView keeps an expanded search field
                    // from staying on screen after the item itself is hidden.
                    MenuItem search = menu.findItem(R.id.action_search);
                    if (search != null) {
                        search.setVisible(false);
                        search.collapseActionView();
                        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(search);
                        if (searchView != null) {
                            searchView.setVisibility(View.GONE);
                        }
                    }
                    break;
                default:
                    // Any item not named above, including ones added to the menu resource later,
                    // stays hidden on this screen.
                    menu.getItem(i).setVisible(false);
            }
        }
    }

    /**
     * Handles close and info here and hands every other item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasExecuted = false;
        switch (item.getItemId()) {
            case R.id.action_close:
                this.confirmCancelRegistration();
                wasExecuted = true;
                break;
            case R.id.action_info:
                if (this.mCustomNarrative != null && this.mCustomNarrative.length() > 0) {
                    Common.createInformationDialog(getActivity(), "", this.mCustomNarrative);
                }

                wasExecuted = true;
                break;
        }

        // Returning true for the two handled items stops the event from propagating further up the
        // menu chain.
        return wasExecuted || super.onOptionsItemSelected(item);
    }

    // Background Task
    private class GetValidationInfoTask extends AsyncTask<Void, Void, Void> {

        // Variables
        private final RegistrationValidationInfoGetWs mWebService;
        /**
         * Each task owns its own web-service object, which doubles as the carrier for the error
         * message or error code that is read later on the UI thread.
         */
        private final ProgressDialog mProgressDialog;

        /**
         * Both members are built on the UI thread when the task is created, using the current
         * activity as the dialog's context.
         */
        private GetValidationInfoTask() {
            this.mWebService = new RegistrationValidationInfoGetWs();
            this.mProgressDialog = new ProgressDialog(getActivity());
        }

        /**
         * The dialog cannot be dismissed by the user, so the form stays blocked until
         * onPostExecute or onCancelled dismisses it.
         */
        @Override
        protected void onPreExecute() {
            try {
                this.mProgressDialog.setMessage(getString(R.string.loading));
                this.mProgressDialog.setCancelable(false);
                this.mProgressDialog.show();
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Every failure records what it knows on the web service and cancels the task, so
            // AsyncTask calls onCancelled instead of onPostExecute, and that method picks the
            // message to show.
            try {
                // Request Information
                this.mWebService.setPropertyId(mUserRegistration.getProperty().getId());
                this.mWebService.getValidationInfo(getActivity(), Common.getCountry(getActivity()));
            } catch (RentCafeResidentException e) {
                // Track Error Message
                this.mWebService.setErrorMessage(e.getMessage());

                // Cancel Task
                this.cancel(true);
            } catch (RentCafeCertificateException e) {
                // Track Error Code
                this.mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);

                // Cancel Task
                this.cancel(true);
            } catch (Exception e) {
                // Track Error
                Common.logException(e);

                // Cancel Task
                this.cancel(true);
            }
            // The task has no result value; all output travels through mWebService.
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Runs only when doInBackground finished without cancelling the task, and the
            // error-message check below is a second guard on top of that.
            try {
                // Hide Progress Dialog
                if (this.mProgressDialog != null && this.mProgressDialog.isShowing()) {
                    this.mProgressDialog.dismiss();
                }

                // Set Custom Narrative
                mCustomNarrative = this.mWebService.getCustomNarrative();

                // Validate Results
                if (this.mWebService.getErrorMessage().length() == 0) {
                    // Extract Property Requirements
                    mUserRegistration.getProperty().setShowFirstName(this.mWebService.getShowFirstName());
                    // Every show and validate flag is copied onto the shared property object,
                    // which the watchers, the click validation and shouldEnableNextButton all read
                    // afterwards.
                    mUserRegistration.getProperty().setShowLastName(this.mWebService.getShowLastName());
                    mUserRegistration.getProperty().setShowPhoneNumber(this.mWebService.getShowPhoneNumber());
                    mUserRegistration.getProperty().setShowEmail(this.mWebService.getShowEmail());
                    mUserRegistration.getProperty().setShowDateOfBirth(this.mWebService.getShowDateOfBirth());
                    mUserRegistration.getProperty().setShowRegistrationCode(this.mWebService.getShowRegistrationCode());
                    mUserRegistration.getProperty().setShowApartmentNumber(this.mWebService.getShowApartmentNumber());
                    mUserRegistration.getProperty().setValidateFirstName(this.mWebService.getValidateFirstName());
                    mUserRegistration.getProperty().setValidateLastName(this.mWebService.getValidateLastName());
                    mUserRegistration.getProperty().setValidatePhoneNumber(this.mWebService.getValidatePhoneNumber());
                    mUserRegistration.getProperty().setValidateEmail(this.mWebService.getValidateEmail());
                    mUserRegistration.getProperty().setValidateDateOfBirth(this.mWebService.getValidateDateOfBirth());
                    mUserRegistration.getProperty().setValidateRegistrationCode(this.mWebService.getValidateRegistrationCode());
                    mUserRegistration.getProperty().setValidateApartmentNumber(this.mWebService.getValidateApartmentNumber());
                    mUserRegistration.getProperty().setValidateEitherRegistrationCodeOrPhoneNumber(this.mWebService.getValidateEitherRegistrationCodeOrPhoneNumber());
                    mUserRegistration.getProperty().setSecurityQuestions(this.mWebService.getSecurityQuestions());
                    mUserRegistration.getProperty().setShowEmailSignUpOption(this.mWebService.showEmailSignUpOption());
                    mUserRegistration.getProperty().setEmailSignUpNarrative(this.mWebService.getEmailSignUpNarrative());

                    // Update Validation Requirements
                    onValidateInfoUpdated();
                } else {
                    // Display Error Dialog if Activity Exists
                    if (getActivity() != null) {
                        Common.createInformationDialog(getActivity(), "", this.mWebService.getErrorMessage());
                    }
                }

                // Invalidate Options Menu
                if (getActivity() != null && !getActivity().isFinishing()) {
                    // Invalidating the menu triggers onPrepareOptionsMenu again, which is what
                    // reveals the info item once a narrative has been stored.
                    getActivity().invalidateOptionsMenu();
                }
            } catch (Exception e) {
                // Track Error
                Common.logException(e);

                // Display Generic Message
                if (getView() != null) {
                    // Any exception while applying the response falls back to a generic snackbar,
                    // but only when the fragment still has a view to anchor it.
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        /**
         * The no-argument callback is invoked by the default result-taking version after cancel,
         * and it decides which error, if any, the user sees.
         */
        @SuppressWarnings("deprecation")
        @Override
        protected void onCancelled() {
            try {
                // Hide Progress Dialog
                if (this.mProgressDialog != null && this.mProgressDialog.isShowing()) {
                    this.mProgressDialog.dismiss();
                }

                // Validate Fragment is Attached
                if (getView() == null || !isAdded()) {
                    // When the fragment is detached or has lost its view there is nowhere to show
                    // an error, so nothing further happens.
                    return;
                }

                // Handle Certificate Error
                if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    // The certificate alert's retry action starts a brand new task and stores it
                    // in the field, so onStop can still cancel the retry.
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        // Create New Background Task
                        validationInfoTask = new GetValidationInfoTask();
                        validationInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else if (this.mWebService.getErrorMessage() != null && this.mWebService.getErrorMessage().length() > 0) {
                    Common.createInformationDialog(getActivity(), "", this.mWebService.getErrorMessage());
                } else {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            } catch (IllegalArgumentException e) {
                // Caught on its own and only printed, unlike the other exceptions, which go
                // through Common.logException.
                e.printStackTrace();
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Submits the whole registration, then routes the response to an error, an email warning, a
     * general error or success, in that order of priority.
     */
    private class RegisterTask extends AsyncTask<Void, Void, Void> {

        // Variables
        private final RegistrationRegisterUserWs mWebService;
        private final ProgressDialog mProgressDialog;

        /**
         * Like the validation task, it captures the activity for its dialog when it is built on
         * the UI thread at tap time.
         */
        private RegisterTask() {
            this.mWebService = new RegistrationRegisterUserWs();
            this.mProgressDialog = new ProgressDialog(getActivity());
        }

        /**
         * A modal dialog while submitting prevents edits to the form while the request is running.
         */
        @Override
        protected void onPreExecute() {
            try {
                this.mProgressDialog.setMessage(getString(R.string.loading));
                this.mProgressDialog.setCancelable(false);
                this.mProgressDialog.show();
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Register User
                this.mWebService.setUserRegistration(mUserRegistration);
                // The service is given the same registration object that the form edits, so the
                // values sent are whatever the fields held when the task started.
                this.mWebService.registerUser(getActivity(), Common.getCountry(getActivity()));
            } catch (RentCafeResidentException e) {
                // Track Error Message
                this.mWebService.setErrorMessage(e.getMessage());

                // Cancel Task
                this.cancel(true);
            } catch (RentCafeCertificateException e) {
                // Track Error Code
                this.mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);

                // Cancel Task
                this.cancel(true);
            } catch (Exception e) {
                // Track Error
                Common.logException(e);

                // Cancel Task
                this.cancel(true);
            }
            return null;
        }

        /**
         * The error strings are checked in a fixed order, registration error first, email error
         * second and general error third, and only when all are empty is the user treated as
         * registered.
         */
        @Override
        protected void onPostExecute(Void param) {
            try {
                // Hide Progress Dialog
                if (this.mProgressDialog != null && this.mProgressDialog.isShowing()) {
                    this.mProgressDialog.dismiss();
                }

                // Validate Results
                if (this.mWebService.getRegistrationRegisterError().length() > 0) {
                    // Display Error Message
                    if (getActivity() != null) {
                        // The registration error is shown to the user and recorded as a
                        // registration-failure analytics event.
                        Common.createInformationDialog(getActivity(), "", this.mWebService.getRegistrationRegisterError());
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.RegistrationFailure.name());
                    }

                    // Force Registration Code
                    if (this.mWebService.shouldForceRegistrationCode()) {
                        // When the service demands a registration code, it becomes both shown and
                        // required, and onValidateInfoUpdated reveals that section and drops the
                        // optional suffix from its hint.
                        mUserRegistration.getProperty().setShowRegistrationCode(true);
                        mUserRegistration.getProperty().setValidateRegistrationCode(true);
                        onValidateInfoUpdated();
                    }
                } else if (this.mWebService.getRegistrationEmailError().length() > 0) {
                    // Display Warning Message and Continue if Confirmed
                    if (getActivity() != null) {
                        // An email error is only a warning; confirming it goes to the completion
                        // screen exactly as a clean success does, while cancelling just closes the
                        // dialog.
                        Common.createWarningDialog(getActivity(),
                                "",
                                this.mWebService.getRegistrationEmailError(),
                                getString(android.R.string.ok),
                                getString(android.R.string.cancel),
                                (dialog, which) -> {
                                    // The task's cancelled state is checked again when the user
                                    // confirms, so a task cancelled while the dialog was open does
                                    // not navigate.
                                    if (!isCancelled()) {
                                        // User Registered
                                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.RegistrationUserRegistered.name());
                                        Bundle bundle = new Bundle();
                                        bundle.putString(FirebaseAnalytics.Param.METHOD, Common.RegistrationType.Manual.name());
                                        FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
                                        // Popping with a null name and INCLUSIVE clears the whole
                                        // back stack, so back from the completion screen cannot
                                        // return to this form.
                                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                        RegistrationCompleteFragment fragment = RegistrationCompleteFragment.newInstance();
                                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                        transaction.replace(R.id.container_activity_registration, fragment, "user_registration_complete");
                                        transaction.commit();
                                    }
                                },
                                (dialog, which) -> dialog.dismiss());
                    }
                } else if (this.mWebService.getErrorMessage().length() > 0) {
                    // Display Error Message
                    if (getActivity() != null) {
                        // The general web-service error is reported the same way as a registration
                        // error.
                        Common.createInformationDialog(getActivity(), "", this.mWebService.getErrorMessage());
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.RegistrationFailure.name());
                    }
                } else {
                    // User Registered
                    if (!isCancelled()) {
                        // Both a custom event and the standard sign-up event, with the manual
                        // method, are logged before the navigation happens.
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.RegistrationUserRegistered.name());
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.METHOD, Common.RegistrationType.Manual.name());
                        FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        RegistrationCompleteFragment fragment = RegistrationCompleteFragment.newInstance();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.container_activity_registration, fragment, "user_registration_complete");
                        transaction.commit();
                    }
                }
            } catch (Exception e) {
                // A failure while applying the result is logged and followed by a generic
                // snackbar, provided the view still exists.
                Common.logException(e);

                // Display Generic Message
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        /**
         * In this task the attached check comes first, so a detached fragment leaves the progress
         * dialog alone.
         */
        @SuppressWarnings("deprecation")
        @Override
        protected void onCancelled() {
            try {
                // Validate Fragment is Attached
                if (getView() == null || !isAdded()) {
                    return;
                }

                // Hide Progress Dialog
                if (this.mProgressDialog != null && this.mProgressDialog.isShowing()) {
                    this.mProgressDialog.dismiss();
                }

                // Handle Certificate Error
                if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    // The retry task runs on the thread pool and is stored in registerTask, which
                    // keeps the cancel-before-restart logic and onStop working for it.
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        // Create New Background Task
                        registerTask = new RegisterTask();
                        registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else if (this.mWebService.getErrorMessage() != null && this.mWebService.getErrorMessage().length() > 0) {
                    // A recorded error message takes precedence over the generic snackbar and is
                    // also counted as a registration failure.
                    Common.createInformationDialog(getActivity(), "", this.mWebService.getErrorMessage());
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.RegistrationFailure.name());
                } else {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Asks the user before abandoning registration; the keyboard is hidden first so it does not
     * cover the dialog.
     */
    private void confirmCancelRegistration() {
        // Hide Keyboard
        Common.hideSoftKeyboard(getActivity());

        // Display Confirmation Dialog
        Common.createWarningDialog(getActivity(),
                "",
                getString(R.string.registration_cancel),
                getString(android.R.string.ok),
                getString(android.R.string.cancel),
                (dialog, which) -> {
                    // Only a live RegistrationActivity host is finished; any other host is left as
                    // it is.
                    if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof RegistrationActivity) {
                        getActivity().finish();
                    }
                },
                (dialog, which) -> dialog.dismiss());
    }

    /**
     * Mirrors the click validation without touching the UI: names use their show flags, while
     * birth date, phone, code and apartment use their validate flags, and consent is always
     * required.
     */
    private boolean shouldEnableNextButton() {
        return (!this.mUserRegistration.getProperty().showFirstName() || this.mUserRegistration.getFirstName().length() > 0)
                && (!this.mUserRegistration.getProperty().showLastName() || this.mUserRegistration.getLastName().length() > 0)
                && (!this.mUserRegistration.getProperty().validateDateOfBirth() || this.mUserRegistration.getDateOfBirth() != null)
                && (!this.mUserRegistration.getProperty().validatePhoneNumber() || this.mUserRegistration.getPhoneNumber().length() > 0)
                && (!this.mUserRegistration.getProperty().validateRegistrationCode() || this.mUserRegistration.getRegistrationCode().length() > 0)
                && (!this.mUserRegistration.getProperty().validateApartmentNumber() || this.mUserRegistration.getApartmentCode().length() > 0)
                && this.mHasAgreedToTermsAndConditions;
    }

    private void updateRegisterButtonState() {
        // Evaluated on every edit, checkbox change and validation-info load.
        boolean shouldEddableNextButton = shouldEnableNextButton();

        if (getView() != null) {
            // Only opacity changes: 1.0 when everything passes and 0.5 otherwise, for example with
            // consent unchecked; the button stays clickable either way.
            getView().findViewById(R.id.btn_fragment_registration_details_register).setAlpha(shouldEddableNextButton ? 1.0f : 0.5f);
        }
    }

    /**
     * Does nothing without a view, since every change it makes is a visibility or text update on
     * view children.
     */
    private void onValidateInfoUpdated() {
        if (getView() != null) {
            // The shared name section stays visible while either name field is shown, and is
            // hidden only when both are.
            getView().findViewById(R.id.section_fragment_registration_details_name).setVisibility(this.mUserRegistration.getProperty().showFirstName() || this.mUserRegistration.getProperty().showLastName() ? View.VISIBLE : View.GONE);
            this.mFirstNameInput.setVisibility(this.mUserRegistration.getProperty().showFirstName() ? View.VISIBLE : View.GONE);
            // The name hints always get a blank argument, so they never carry the optional suffix,
            // whatever the flags say.
            this.mFirstNameInput.setHint(getString(R.string.registration_details_first_name, ""));
            this.mLastNameInput.setVisibility(this.mUserRegistration.getProperty().showLastName() ? View.VISIBLE : View.GONE);
            this.mLastNameInput.setHint(getString(R.string.registration_details_last_name, ""));
            getView().findViewById(R.id.section_fragment_registration_details_date_of_birth).setVisibility(this.mUserRegistration.getProperty().showDateOfBirth() ? View.VISIBLE : View.GONE);
            ((TextView)getView().findViewById(R.id.title_fragment_registration_details_date_of_birth)).setText(getString(R.string.registration_details_date_of_birth, this.mUserRegistration.getProperty().validateDateOfBirth() ? "" : getString(R.string.optional)));
            ((TextView)getView().findViewById(R.id.btn_fragment_registration_details_date_of_birth)).setText(getString(R.string.registration_details_date_of_birth, this.mUserRegistration.getProperty().validateDateOfBirth() ? "" : getString(R.string.optional)));
            getView().findViewById(R.id.section_fragment_registration_details_phone_number).setVisibility(this.mUserRegistration.getProperty().showPhoneNumber() ? View.VISIBLE : View.GONE);
            // Each non-required field's hint takes the optional string as its format argument, and
            // each required field's hint takes a blank one.
            this.mPhoneInput.setHint(getString(R.string.registration_details_phone, this.mUserRegistration.getProperty().validatePhoneNumber() ? "" : getString(R.string.optional)));
            getView().findViewById(R.id.section_fragment_registration_details_registration_code).setVisibility(this.mUserRegistration.getProperty().showRegistrationCode() ? View.VISIBLE : View.GONE);
            this.mRegistrationCodeInput.setHint(getString(R.string.registration_details_registration_code, this.mUserRegistration.getProperty().validateRegistrationCode() ? "" : getString(R.string.optional)));
            getView().findViewById(R.id.section_fragment_registration_details_apartment_code).setVisibility(this.mUserRegistration.getProperty().showApartmentNumber() ? View.VISIBLE : View.GONE);
            this.mApartmentCodeInput.setHint(getString(R.string.registration_details_apartment_code, this.mUserRegistration.getProperty().validateApartmentNumber() ? "" : getString(R.string.optional)));
        }
    }

    /**
     * Ignores callbacks meant for other picker contexts; for the birth date it stores the chosen
     * date and shows it in the localized date pattern.
     */
    @Override
    public void onDateSelected(DatePickerFragment.DatePickerCallerContext context, Calendar dateSelected, boolean isBasicRent) {
        if (context == DatePickerFragment.DatePickerCallerContext.REGISTRATION_DATE_OF_BIRTH) {
            mUserRegistration.setDateOfBirth(dateSelected);

            if (getView() != null) {
                ((TextView)getView().findViewById(R.id.btn_fragment_registration_details_date_of_birth)).setText(Formatter.fromCalendarToString(mUserRegistration.getDateOfBirth(), Formatter.getLocalizedDatePattern(getActivity())));
            }
        }
    }

    @Override
    public void onDateCleared(DatePickerFragment.DatePickerCallerContext context) {
        if (context == DatePickerFragment.DatePickerCallerContext.REGISTRATION_DATE_OF_BIRTH) {
            // Clearing resets the model to null, which the click validation treats as a missing
            // birth date.
            this.mUserRegistration.setDateOfBirth(null);

            if (getView() != null) {
                ((TextView)getView().findViewById(R.id.btn_fragment_registration_details_date_of_birth)).setText(String.format(getString(R.string.registration_details_date_of_birth), mUserRegistration.getProperty().validateDateOfBirth() ? " *" : ""));
            }
        }
    }
}
