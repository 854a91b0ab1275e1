/*
 * Runs the screen where a resident creates a new maintenance or leasing-office request. onCreate
 * reads the request type from the arguments and restores a saved Request. onCreateView builds the
 * controls, binds each one to that single Request, and registers their validation rules with a
 * FormValidator. onActivityCreated and onResume start RequestLookupTask, which fetches the option
 * lists and then calls updateUI to fill the controls and build the user-defined fields. Photos
 * come from camera or gallery intents and voice memos from a recorder dialog; the camera and
 * gallery images are encoded on background tasks. Submit validates in a fixed order and runs
 * CreateRequestTask, whose result dialog finishes the activity.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.Photo;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.Request;
import com.evremex.systems.rentcafe.resident.adcp.classes.RequestProperty;
import com.evremex.systems.rentcafe.resident.adcp.classes.RequestRecording;
import com.evremex.systems.rentcafe.resident.adcp.classes.RequestUnit;
import com.evremex.systems.rentcafe.resident.adcp.classes.RequestUserDefinedField;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.adcp.controls.FormControl;
import com.evremex.systems.rentcafe.resident.adcp.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.FormValidator;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.RequestCreateWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.RequestLookupWs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that hosts the new-request form. It implements the recorder and player listener
 * interfaces, the host activity's web-service actor and the photo viewer's callback, so those
 * components can report back to it.
 */
public class RequestNewFragment extends Fragment implements RequestRecorderView.RequestRecorderListener, RequestRecordingView.PlayerStateChangedListener,
                                                            CommonActivity.WebserviceActor, PhotoFragment.PhotoFragmentCallback {
    // Constants
    private static final String BUNDLE_KEY_EDITED_REQUEST = "bundle_key_edited_request";
    /**
     * Saved-state key for whether the lookup has already succeeded. A recreated fragment reads it
     * and does not fetch the option lists again.
     */
    private static final String BUNDLE_KEY_HAS_COMPLETED_LOOK_UP_TASK = "bundle_key_has_completed_look_up_task";
    /**
     * Saved-state key for whether the user picked an ok-to-enter answer. When it is true, updateUI
     * shows the stored answer instead of the profile default.
     */
    private static final String BUNDLE_KEY_HAS_SELECTED_OK_TO_ENTER = "bundle_key_has_selected_ok_to_enter";
    /**
     * Saved-state key for the camera output file path. The camera result (request code 200) can
     * arrive after the fragment was recreated, so the path must survive.
     */
    private static final String BUNDLE_KEY_PHOTO_PATH = "bundle_key_request_photo_path";
    /**
     * Argument key that newInstance writes with the RequestType enum name. onCreate turns it back
     * into the enum with valueOf, so renaming an enum constant breaks existing arguments.
     */
    public static final String BUNDLE_KEY_REQUEST_TYPE = "argument_fragment_type";
    static final String FRAGMENT_NAME = "fragment_name_request_new";

    // Variables
    private Button mAddPhotoButton;
    private Button mAddVoiceMemoButton;
    private IconActionDropDown mCategoryDropDown;
    private IconActionDropDown mLocationDropDown;
    private FormEditText mBriefDescriptionEditText;
    private IconActionDropDown mPriorityDropDown;
    private IconActionDropDown mPropertyDropDown;
    private FormEditText mAccessNoteEditText;
    private IconActionDropDown mPetDropDown;
    private Button mSubmitButton;
    private IconActionDropDown mUnitDropDown;
    private IconActionDropDown mOccupantDropDown;
    private IconActionDropDown mSubCategoryDropDown;
    /**
     * Both watchers are created in onCreateView, attached in onResume and detached in onPause.
     * This keeps exactly one copy of each on its EditText.
     */
    private TextWatcher mBriefDescriptionWatcher;
    private TextWatcher mAccessNoteWatcher;
    /**
     * The section holds mUDFContainer. updateUI empties the container and refills it with one
     * control per user-defined field on each run.
     */
    private LinearLayout mUDFSection;
    private LinearLayout mUDFContainer;
    private IconActionDropDown mOkToEnterDropDown;
    /**
     * Keeps a reference so a new submit, onStop or the certificate retry can cancel or replace the
     * running create call.
     */
    private CreateRequestTask mCreateRequestTask;
    /**
     * Set to null by onStop only when cancel succeeds. onResume then restarts the lookup, and the
     * task's onCancelled uses this reference to ignore superseded tasks.
     */
    private RequestLookupTask mLookupTask;
    private ResidentProfile mResidentProfile;
    /**
     * Narrative text from the lookup, shown in the bottom menu bar. The bar is visible only when
     * this string is non-empty.
     */
    private String mCustomNarrative;
    /**
     * Category whose subcategory list is currently loaded. The category listener compares against
     * it to skip reloading, and a failed submit uses it to recheck whether any subcategory is
     * selectable.
     */
    private String mSubcategoryKey;
    /**
     * When this is non-empty, any priority whose text contains "emergency" or "urgent" (ignoring
     * case) is refused, and this text is shown to the user instead.
     */
    private String mEmergencyCustomNarrative;
    /**
     * Absolute path of the file the camera app writes into. takeRequestPhotos resets it before
     * creating a new file, and request code 200 encodes from it.
     */
    private String mRequestPhotoPath = "";
    /**
     * Latest recorder view. It is kept so that granting the audio permission (request code 3) can
     * start recording in it.
     */
    private RequestRecorderView mRecorderView;
    private boolean mHasCompletedRequestLookupTask = false;
    private boolean mHasSelectedOkToEnter = false;
    private Dialog mRecordingDialog = null;
    /**
     * Set by showRecordingDialog to true when the open dialog hosts a recorder (negative index)
     * and false when it hosts a player. onRecorderSavedRecording reads it.
     */
    private Boolean mIsNewRecording = null;
    /**
     * The single model that every listener, background task and saved-state step reads and writes.
     * onCreate guarantees it is non-null.
     */
    private Request mEditedRequest;
    private com.evremex.systems.rentcafe.resident.adcp.utils.Common.RequestType mRequestType = com.evremex.systems.rentcafe.resident.adcp.utils.Common.RequestType.Maintenance;
    /**
     * Created fresh in onCreateView. Only controls passed to addControl take part in validate()
     * when the user submits.
     */
    private FormValidator mFormValidator = null;
    /**
     * User-defined list fields keyed by field id. Submit reads these maps to copy values back into
     * the request's user-defined fields.
     */
    private final HashMap<String, IconActionDropDown> mUDFList = new HashMap<>();
    private final HashMap<String, FormEditText> mUDFText = new HashMap<>();

    // Creates a new instance for the given request type
    public static RequestNewFragment newInstance(final com.evremex.systems.rentcafe.resident.adcp.utils.Common.RequestType type) {
        // The enum is stored by name as a String, and onCreate converts it back. A fragment
        // created without this argument keeps the Maintenance default.
        RequestNewFragment fragment = new RequestNewFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_REQUEST_TYPE, type.name());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for options-menu callbacks, so the home/up item reaches onOptionsItemSelected
        // and can ask for cancel confirmation.
        setHasOptionsMenu(true);

        // Check the request
        if (getArguments() != null && getArguments().containsKey(BUNDLE_KEY_REQUEST_TYPE))
            mRequestType = com.evremex.systems.rentcafe.resident.adcp.utils.Common.RequestType.valueOf(getArguments().getString(BUNDLE_KEY_REQUEST_TYPE));

        // Check the bundle
        if(savedInstanceState != null) {
            // The saved photo path is read and then removed from the bundle. The try block means a
            // failure here is only logged.
            if (savedInstanceState.getString(BUNDLE_KEY_PHOTO_PATH) != null) {
                try {
                    mRequestPhotoPath = savedInstanceState.getString(BUNDLE_KEY_PHOTO_PATH);
                    savedInstanceState.remove(BUNDLE_KEY_PHOTO_PATH);
                } catch (Exception e) {
                    com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
                }
            }

            // Restores the serialized Request. Its photos were moved into temp files by
            // onSaveInstanceState, and restorePhotos reloads them in onResume.
            if (savedInstanceState.getSerializable(BUNDLE_KEY_EDITED_REQUEST) != null) {
                try {
                    mEditedRequest = (Request) savedInstanceState.getSerializable(BUNDLE_KEY_EDITED_REQUEST);
                    savedInstanceState.remove(BUNDLE_KEY_EDITED_REQUEST);
                } catch (Exception e) {
                    com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
                }
            }

            // getBoolean returns false when the key is missing, so a bundle without these keys
            // means "lookup not done" and "no ok-to-enter choice yet".
            mHasCompletedRequestLookupTask = savedInstanceState.getBoolean(BUNDLE_KEY_HAS_COMPLETED_LOOK_UP_TASK);
            mHasSelectedOkToEnter = savedInstanceState.getBoolean(BUNDLE_KEY_HAS_SELECTED_OK_TO_ENTER);
        }

        // Both a fresh start and a failed restore produce an empty Request. Every later call on
        // mEditedRequest therefore has an object to work on.
        if (mEditedRequest == null)
            mEditedRequest = new Request();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final ScrollView v = (ScrollView) inflater.inflate(R.layout.fragment_request_new, container, false);
        // The profile is read each time the view is built. Its flags decide whether priority,
        // subcategory requirement, access fields, pet question and attachments are shown.
        mResidentProfile = com.evremex.systems.rentcafe.resident.adcp.utils.Common.getResidentProfile(getActivity());
        // A new validator is made for each view. Controls registered below and in updateUI are the
        // ones its validate() checks on submit.
        mFormValidator = new FormValidator(getContext());

        // Title + Subtitle
        TextView lblTitle = v.findViewById(R.id.lbl_fragment_maintenance_request_new_title);
        lblTitle.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
        lblTitle.setText(getString(R.string.wo_new));

        TextView lblSubtitle = v.findViewById(R.id.lbl_fragment_maintenance_request_new_subheader);
        lblSubtitle.setText(getString(R.string.wo_new_message));

        // Validation rules
        FormControl.ValidationRule simpleRequiredRule = formControl -> formControl.getValue() != null && formControl.getValue().length() > 0;

        // PROPERTY
        mPropertyDropDown = v.findViewById(R.id.dd_fragment_maintenance_request_property);
        // Starts hidden. updateUI shows it and adds it to the validator once the lookup returns at
        // least one non-blank property name.
        mPropertyDropDown.setVisibility(View.GONE);
        mPropertyDropDown.setValidationMode(4);
        mPropertyDropDown.setTitle(getString(R.string.property));
        mPropertyDropDown.setText(mEditedRequest.getPropertyName());
        mPropertyDropDown.selectOption(mEditedRequest.getPropertyName());
        mPropertyDropDown.setShowSearchBar(true);
        // Ignores events after the view is destroyed. It acts only when the choice differs from
        // the current property name, so picking the same property again does not clear the unit
        // and occupant.
        mPropertyDropDown.setOnOptionSelectedListener((view1, selectedOption, optionIndex) -> {
            if(getView() == null)
                return;

            try {
                if (selectedOption != null && !selectedOption.equals(mEditedRequest.getPropertyName())) {
                    // Derive the new property
                    RequestProperty currentProperty = null;
                    // Linear search by display name. When two properties share a name, the first
                    // one in the list wins.
                    for (RequestProperty p : mEditedRequest.getProperties()) {
                        if (p.getPropertyName() != null && p.getPropertyName().equals(selectedOption)) {
                            currentProperty = p;
                            break;
                        }
                    }

                    // Assign the property
                    if (currentProperty != null) {
                        // The object, id and name are set together. onPropertyUpdated needs
                        // getProperty to be non-null and the name to be non-empty before it
                        // rebuilds units and occupants.
                        mEditedRequest.setProperty(currentProperty);
                        mEditedRequest.setPropertyId(currentProperty.getPropertyId());
                        mEditedRequest.setPropertyName(currentProperty.getPropertyName());
                        onPropertyUpdated();
                    }
                }
            } catch (Exception e) {
                com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
            }
        });
        mPropertyDropDown.setEnabled(true);
        // The unit and occupant dropdowns start visible only when the property dropdown already
        // reports a non-empty selection. Otherwise onPropertyUpdated reveals them after a property
        // is chosen.
        boolean hasProperties = mPropertyDropDown.getSelectedOption() != null && mPropertyDropDown.getSelectedOption().length() > 0;

        // UNIT
        mUnitDropDown = v.findViewById(R.id.dd_fragment_maintenance_request_unit);
        mUnitDropDown.setTitle(getString(R.string.unit));
        mUnitDropDown.setText(mEditedRequest.getUnitName());
        mUnitDropDown.selectOption(mEditedRequest.getUnitName());
        mUnitDropDown.setVisibility(hasProperties ? View.VISIBLE : View.GONE);
        mUnitDropDown.setEnabled(true);
        mUnitDropDown.setShowSearchBar(true);
        // Mirrors the property listener, but searches only the units of the selected property.
        // Without a property, choosing a unit changes nothing.
        mUnitDropDown.setOnOptionSelectedListener((view12, selectedOption, optionIndex) -> {
            if(getView() == null)
                return;

            try {
                if(selectedOption != null && !selectedOption.equals(mEditedRequest.getUnitName()) && mEditedRequest != null && mEditedRequest.getProperty() != null) {
                    // Derive the new unit
                    RequestUnit currentUnit = null;
                    for (RequestUnit u : mEditedRequest.getProperty().getUnits()) {
                        if (u.getUnitName() != null && u.getUnitName().equals(selectedOption)) {
                            currentUnit = u;
                            break;
                        }
                    }

                    // Assign the unit
                    if(currentUnit != null) {
                        // Stores the unit, then onUnitUpdated narrows the occupant options to this
                        // unit and drops an occupant who does not live there.
                        mEditedRequest.setUnit(currentUnit);
                        mEditedRequest.setUnitId(currentUnit.getUnitId());
                        mEditedRequest.setUnitName(currentUnit.getUnitName());
                        onUnitUpdated();
                    }
                }
            } catch(Exception e) {
                com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
            }
        });

        // OCCUPANT
        mOccupantDropDown = v.findViewById(R.id.dd_fragment_maintenance_request_occupant);
        mOccupantDropDown.setTitle(getString(R.string.tenant));
        mOccupantDropDown.setText(mEditedRequest.getOccupantName());
        mOccupantDropDown.selectOption(mEditedRequest.getOccupantName());
        mOccupantDropDown.setVisibility(hasProperties ? View.VISIBLE : View.GONE);
        mOccupantDropDown.setEnabled(true);
        mOccupantDropDown.setShowSearchBar(true);
        // Only the occupant's display name is written to the request. This listener looks up no
        // occupant id.
        mOccupantDropDown.setOnOptionSelectedListener((view13, selectedOption, optionIndex) -> {
            try {
                mEditedRequest.setOccupantName(selectedOption);
            } catch (Exception e) {
                com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
            }
        });

        // PRIORITY
        final boolean shouldShowPriority = mResidentProfile.shouldShowWorkOrderPriority();
        mPriorityDropDown = v.findViewById(R.id.dd_fragment_maintenance_request_priority);
        mPriorityDropDown.setTitle(getString(R.string.wo_priority));
        mPriorityDropDown.setVisibility(shouldShowPriority ? View.VISIBLE : View.GONE);
        // Mode 4 applies while the dropdown is shown and mode 0 while it is hidden. updateUI
        // repeats this pairing once the priority list is known.
        mPriorityDropDown.setValidationMode(shouldShowPriority ? 4 : 0);
        mPriorityDropDown.setText(mEditedRequest.getPriority());
        mPriorityDropDown.selectOption(mEditedRequest.getPriority());
        mPriorityDropDown.setEnabled(true);
        mPriorityDropDown.setShowSearchBar(true);
        // When an emergency narrative exists, a choice such as "High - Urgent" lowercases to
        // contain "urgent". It is refused: the displayed text is cleared, the narrative dialog
        // opens, and the request keeps its previous priority.
        mPriorityDropDown.setOnOptionSelectedListener((view14, selectedOption, optionIndex) -> {
            // Display the warning?
            if (mEmergencyCustomNarrative != null && mEmergencyCustomNarrative.length() > 0 && selectedOption != null &&
                    (selectedOption.toLowerCase().contains("emergency") || selectedOption.toLowerCase().contains("urgent"))) {
                mPriorityDropDown.setText("");
                com.evremex.systems.rentcafe.resident.adcp.utils.Common.createInformationDialog(getActivity(), "", mEmergencyCustomNarrative);
            } else
                mEditedRequest.setPriority(selectedOption);
        });
        // The rule clears the control's error list on every run, so repeated submits do not pile
        // up messages. It then adds the required message when the value is empty and returns the
        // same emptiness test.
        mPriorityDropDown.addValidationRule(formControl -> {
            mPriorityDropDown.getValidationErrors().clear();
            if (mPriorityDropDown.getValue() == null || mPriorityDropDown.getValue().length() == 0)
                mPriorityDropDown.getValidationErrors().add(getString(R.string.wo_priority_required));

            return formControl.getValue() != null && formControl.getValue().length() > 0;
        });
        // Registered even when the dropdown is hidden. Whether a hidden priority blocks submit
        // depends on the validation mode set above.
        mFormValidator.addControl(mPriorityDropDown);

        // CATEGORY
        mCategoryDropDown = v.findViewById(R.id.dd_fragment_maintenance_request_category);
        mCategoryDropDown.setTitle(getString(R.string.category));
        mCategoryDropDown.setText(mEditedRequest.getCategory());
        mCategoryDropDown.setValidationMode(4);
        mCategoryDropDown.selectOption(mEditedRequest.getCategory());
        mCategoryDropDown.setShowSearchBar(true);
        // Stores the category first. The subcategory options are rebuilt only when the new
        // category differs from mSubcategoryKey.
        mCategoryDropDown.setOnOptionSelectedListener((view15, selectedOption, optionIndex) -> {
            if(getView() == null)
                return;

            try {
                mEditedRequest.setCategory(selectedOption);
                if (selectedOption != null && !selectedOption.equals(mSubcategoryKey)) {
                    // Any selected subcategory belonged to the old category, so it is cleared
                    // before the new list loads.
                    mSubCategoryDropDown.clearSelected();

                    if (mCategoryDropDown.getSelectedOption() != null) {
                        // Only categories that have an entry in the subcategory map change the
                        // subcategory dropdown. For a category without an entry, the dropdown
                        // keeps its previous options and visibility.
                        if (mEditedRequest.getAllSubcategories().containsKey(mCategoryDropDown.getSelectedOption())) {
                            // Derive the new options
                            mSubcategoryKey = mCategoryDropDown.getSelectedOption();
                            ArrayList<String> subCategories = mEditedRequest.getAllSubcategories().get(mSubcategoryKey);

                            // Refresh the subcategory dropdown
                            boolean canShowSubCategory = false;

                            // The dropdown is shown only if at least one entry is non-blank. For
                            // example, a list of "" and " " hides it, while "" and "Leak" shows
                            // it.
                            if (subCategories != null) {
                                for (String subCat : subCategories) {
                                    if (subCat != null && subCat.trim().length() > 0) {
                                        canShowSubCategory = true;
                                        break;
                                    }
                                }

                                // When subcategories are required, exact "" entries are removed so
                                // the blank choice cannot be picked. Entries made only of spaces
                                // stay in the list.
                                if (mResidentProfile.isRequestSubcategoryRequired())
                                    subCategories.removeAll(Collections.singletonList(""));
                            }

                            // Show sub categories
                            mSubCategoryDropDown.setOptions(subCategories);
                            mSubCategoryDropDown.setVisibility(canShowSubCategory ? View.VISIBLE : View.GONE);
                            // Mode 4 applies only when the dropdown is shown and required. In
                            // every other case it uses mode 0.
                            mSubCategoryDropDown.setValidationMode(canShowSubCategory && mResidentProfile.isRequestSubcategoryRequired() ? 4 : 0);
                            StringBuilder subCategoryTitle = new StringBuilder();
                            subCategoryTitle.append(getString(R.string.wo_subcategory));

                            if (canShowSubCategory && mResidentProfile.isRequestSubcategoryRequired()) {
                                // This rule is registered each time a category with visible,
                                // required subcategories is chosen. Each run clears the error list
                                // and adds the required message when nothing is selected.
                                mSubCategoryDropDown.addValidationRule(formControl -> {
                                    mSubCategoryDropDown.getValidationErrors().clear();
                                    if (mSubCategoryDropDown.getValue() == null || mSubCategoryDropDown.getValue().length() == 0)
                                        mSubCategoryDropDown.getValidationErrors().add(getString(R.string.wo_subcategory_required));

                                    return formControl.getValue() != null && formControl.getValue().length() > 0;
                                });
                                // The validator includes the subcategory only while it is required
                                // and selectable. Otherwise it is removed, and the title gains the
                                // optional suffix.
                                mFormValidator.addControl(mSubCategoryDropDown);
                            } else {
                                mFormValidator.removeControl(mSubCategoryDropDown);
                                subCategoryTitle.append(" ");
                                subCategoryTitle.append(getString(R.string.optional));
                            }

                            mSubCategoryDropDown.setTitle(subCategoryTitle.toString());
                        }
                    } else
                        mSubCategoryDropDown.setVisibility(View.GONE);
                }
            } catch(Exception e) {
                com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
            }
        });
        mCategoryDropDown.setEnabled(true);
        // Category is always required. The rule follows the same clear-then-refill pattern as the
        // priority rule.
        mCategoryDropDown.addValidationRule(formControl -> {
            mCategoryDropDown.getValidationErrors().clear();
            if (mCategoryDropDown.getValue() == null || mCategoryDropDown.getValue().length() == 0)
                mCategoryDropDown.getValidationErrors().add(getString(R.string.wo_category_required));

            return formControl.getValue() != null && formControl.getValue().length() > 0;
        });
        mFormValidator.addControl(mCategoryDropDown);

        // SUB CATEGORY
        final StringBuilder subCategoryTitle = new StringBuilder();
        subCategoryTitle.append(getString(R.string.wo_subcategory));

        if (!mResidentProfile.isRequestSubcategoryRequired()) {
            subCategoryTitle.append(" ");
            subCategoryTitle.append(getString(R.string.optional));
        }

        // At creation the subcategory is visible only if a category is already selected, as after
        // a state restore.
        final boolean showSubCategory = mCategoryDropDown.getSelectedOption() != null && mCategoryDropDown.getSelectedOption().length() > 0;
        mSubCategoryDropDown = v.findViewById(R.id.dd_fragment_maintenance_request_sub_category);
        mSubCategoryDropDown.setTitle(subCategoryTitle.toString());
        mSubCategoryDropDown.setText(mEditedRequest.getSubcategory());
        mSubCategoryDropDown.selectOption(mEditedRequest.getSubcategory());
        mSubCategoryDropDown.setVisibility(showSubCategory ? View.VISIBLE : View.GONE);
        mSubCategoryDropDown.setEnabled(true);
        mSubCategoryDropDown.setShowSearchBar(true);
        mSubCategoryDropDown.setOnOptionSelectedListener((view16, selectedOption, optionIndex) -> mEditedRequest.setSubcategory(selectedOption));

        // LOCATION
        final boolean showLocation = mRequestType == com.evremex.systems.rentcafe.resident.adcp.utils.Common.RequestType.Maintenance;
        mLocationDropDown = v.findViewById(R.id.dd_fragment_maintenance_request_location);
        mLocationDropDown.setTitle(getString(R.string.wo_location) + " " + getString(R.string.optional) + " ");
        mLocationDropDown.setText(mEditedRequest.getLocation());
        mLocationDropDown.selectOption(mEditedRequest.getLocation());
        mLocationDropDown.setVisibility(showLocation ? View.VISIBLE : View.GONE);
        mLocationDropDown.setValidationMode(0);
        mLocationDropDown.setEnabled(true);
        mLocationDropDown.setShowSearchBar(true);
        mLocationDropDown.setOnOptionSelectedListener((view17, selectedOption, optionIndex) -> mEditedRequest.setLocation(selectedOption));

        // OK TO ENTER
        final boolean showOkToEnter = mRequestType == com.evremex.systems.rentcafe.resident.adcp.utils.Common.RequestType.Maintenance &&
                mResidentProfile.getWorkOrderPermissionToEnterDefault() != Common.WorkOrderPermissionToEnter.Hide;

        // ACCESS INSTRUCTIONS
        final boolean showAccessInstructions = mRequestType == com.evremex.systems.rentcafe.resident.adcp.utils.Common.RequestType.Maintenance &&
                mResidentProfile.shouldShowWorkOrderAccessInstruction();

        // PROPERTY ACCESS HEADER
        final boolean showAccessSection = showOkToEnter || showAccessInstructions;
        // The property-access header and its label show when either the ok-to-enter question or
        // the access notes show, and never on a leasing-office request.
        final TextView lblPropertyAccess = v.findViewById(R.id.lbl_fragment_maintenance_request_new_property_access);
        lblPropertyAccess.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
        lblPropertyAccess.setVisibility(mRequestType != com.evremex.systems.rentcafe.resident.adcp.utils.Common.RequestType.LeasingOffice && showAccessSection ? View.VISIBLE : View.GONE);
        final TextView lblAccess = v.findViewById(R.id.lbl_fragment_request_new_access);
        lblAccess.setVisibility(mRequestType != com.evremex.systems.rentcafe.resident.adcp.utils.Common.RequestType.LeasingOffice && showAccessSection ? View.VISIBLE : View.GONE);

        // OK TO ENTER
        mOkToEnterDropDown = v.findViewById(R.id.dd_fragment_request_new_ok_to_enter);
        mOkToEnterDropDown.setTitle(getString(R.string.wo_ok_to_enter));
        // The options are reset to exactly Yes and No. Index 0 is therefore Yes and index 1 is No,
        // which the default switch below and updateUI rely on.
        mOkToEnterDropDown.getOptions().clear();
        mOkToEnterDropDown.addOption(getString(R.string.yes));
        mOkToEnterDropDown.addOption(getString(R.string.no));
        mOkToEnterDropDown.setValidationMode(showOkToEnter ? 4 : 0);
        mOkToEnterDropDown.setVisibility(showOkToEnter ? View.VISIBLE : View.GONE);
        mOkToEnterDropDown.setEnabled(true);
        // The rule clears and refills the error list. It passes only when an answer is selected.
        mOkToEnterDropDown.addValidationRule(formControl -> {
            mOkToEnterDropDown.getValidationErrors().clear();
            if(mOkToEnterDropDown.getValue() == null || mOkToEnterDropDown.getValue().length() == 0)
                mOkToEnterDropDown.getValidationErrors().add(getString(R.string.wo_ok_to_enter_required));

            return formControl.getValue() != null && formControl.getValue().length() > 0;
        });
        // Sets mHasSelectedOkToEnter so that later updateUI calls keep this answer instead of the
        // profile default. The answer counts as Yes when its text contains the localized "yes"
        // (ignoring case), and the pet question is then recomputed.
        mOkToEnterDropDown.setOnOptionSelectedListener((view18, selectedOption, optionIndex) -> {
            mHasSelectedOkToEnter = true;
            mEditedRequest.setIsOkToEnter(selectedOption.trim().toLowerCase().contains(getString(R.string.yes).toLowerCase()));
            setPetVisibility();
        });

        mFormValidator.addControl(mOkToEnterDropDown);

        // Set the default
        switch (mResidentProfile.getWorkOrderPermissionToEnterDefault()) {
            case Yes:
                mEditedRequest.setIsOkToEnter(true);
                mOkToEnterDropDown.selectOption(0);
                mOkToEnterDropDown.setText(mOkToEnterDropDown.getSelectedOption());
                break;
            case No:
                mEditedRequest.setIsOkToEnter(false);
                mOkToEnterDropDown.selectOption(1);
                mOkToEnterDropDown.setText(mOkToEnterDropDown.getSelectedOption());
                break;
            case UserSelect:
                mOkToEnterDropDown.setText("");
                break;
        }

        // HAS PET
        final boolean showPetQuestion = mRequestType == com.evremex.systems.rentcafe.resident.adcp.utils.Common.RequestType.Maintenance && mOkToEnterDropDown.getSelectedOption().toLowerCase().contains(getString(R.string.yes).toLowerCase());
        // Index 0 (Yes) is preselected when the request records a pet, otherwise index 1.
        // Visibility is recomputed by setPetVisibility whenever the ok-to-enter answer changes or
        // updateUI runs.
        mPetDropDown = v.findViewById(R.id.dd_fragment_request_new_has_pet);
        mPetDropDown.setTitle(getString(R.string.wo_pets));
        mPetDropDown.getOptions().clear();
        mPetDropDown.addOption(getString(R.string.yes));
        mPetDropDown.addOption(getString(R.string.no));
        mPetDropDown.selectOption(mEditedRequest.hasPet() ? 0 : 1);
        mPetDropDown.setText(mPetDropDown.getSelectedOption());
        mPetDropDown.setVisibility(showPetQuestion ? View.VISIBLE : View.GONE);
        mPetDropDown.setEnabled(true);
        mPetDropDown.setValidationMode(0);
        mPetDropDown.setOnOptionSelectedListener((view19, selectedOption, optionIndex) -> mEditedRequest.setHasPet(selectedOption.trim().toLowerCase().contains(getString(R.string.yes).toLowerCase())));

        // PROBLEM DESCRIPTION
        mBriefDescriptionEditText = v.findViewById(R.id.txt_fragment_maintenance_request_problem_description);
        // The description field uses a done IME action, multi-line input and word wrapping. It
        // grows from 1 to 20 visible lines before scrolling.
        mBriefDescriptionEditText.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        mBriefDescriptionEditText.getEditText().setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mBriefDescriptionEditText.getEditText().setHorizontallyScrolling(false);
        mBriefDescriptionEditText.getEditText().setMinLines(1);
        mBriefDescriptionEditText.getEditText().setMaxLines(20);
        mBriefDescriptionEditText.getEditText().setVerticalScrollBarEnabled(true);
        mBriefDescriptionEditText.getEditText().setEnabled(true);
        mBriefDescriptionEditText.setValidationMode(4);
        // Shows any text already held by the request, for example after a state restore.
        mBriefDescriptionEditText.setValue(mEditedRequest.getFullDescription());
        mBriefDescriptionEditText.setEnabled(true);
        mBriefDescriptionEditText.setFocusable(true);
        mBriefDescriptionEditText.setFocusableInTouchMode(true);
        mBriefDescriptionEditText.setVisibility(View.VISIBLE);

        // The description is required. The rule clears and refills the error list in the same way
        // as the dropdown rules.
        mBriefDescriptionEditText.addValidationRule(formControl -> {
            mBriefDescriptionEditText.getValidationErrors().clear();
            if(mBriefDescriptionEditText.getValue() == null || mBriefDescriptionEditText.getValue().length() == 0)
                mBriefDescriptionEditText.getValidationErrors().add(getString(R.string.wo_description_required));

            return formControl.getValue() != null && formControl.getValue().length() > 0;
        });
        mFormValidator.addControl(mBriefDescriptionEditText);
        // onResume calls updateUI before attaching this watcher, so restoring the field value
        // there does not write back into the request.
        mBriefDescriptionWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every '<' and '>' is stripped before storing, while the on-screen text keeps
                // them. For example, typing "a<b>c" stores "abc".
                mEditedRequest.setFullDescription(s.toString().replaceAll("<", "").replaceAll(">", ""));
            }
        };

        // ACCESS NOTES
        mAccessNoteEditText = v.findViewById(R.id.txt_fragment_request_access_notes);
        // The access notes field has the same setup as the description, except that it shows at
        // least 3 lines.
        mAccessNoteEditText.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        mAccessNoteEditText.getEditText().setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mAccessNoteEditText.getEditText().setHorizontallyScrolling(false);
        mAccessNoteEditText.getEditText().setMinLines(3);
        mAccessNoteEditText.getEditText().setMaxLines(20);
        mAccessNoteEditText.getEditText().setVerticalScrollBarEnabled(true);
        // Shown only when access instructions apply. It is always optional (mode 0) and is not
        // added to the validator.
        mAccessNoteEditText.setVisibility(showAccessInstructions ? View.VISIBLE : View.GONE);
        mAccessNoteEditText.setValue(mEditedRequest.getAccessNotes());
        mAccessNoteEditText.setValidationMode(0);
        mAccessNoteEditText.setEnabled(true);
        mAccessNoteEditText.setFocusable(true);
        mAccessNoteEditText.setFocusableInTouchMode(true);
        mAccessNoteEditText.getEditText().setEnabled(true);
        mAccessNoteWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stores the notes with the same '<' and '>' stripping as the description.
                mEditedRequest.setAccessNotes(s.toString().replaceAll("<", "").replaceAll(">", ""));
            }
        };

        // PHOTO DROPDOWN
        final IconActionDropDown photoDropDown = new IconActionDropDown(getContext());
        photoDropDown.setVisibility(View.GONE);
        // Option index 0 is Camera and index 1 is Album. The listener branches on these indexes.
        photoDropDown.setOptions(new ArrayList<>(Arrays.asList(getString(R.string.camera), getString(R.string.album))));
        photoDropDown.setTitle(getString(R.string.photos));
        photoDropDown.setOnOptionSelectedListener((view2, selectedOption, optionIndex) -> {
            // Camera path: check that the device has a camera, enforce the five-photo limit, then
            // either request the camera permission (request code 1) or take the photo right away.
            if (optionIndex == 0) {
                try {
                    if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        Snackbar.make(v, getString(R.string.camera_unavailable), Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    // The limit counts photos already on the request. With 5 photos the snackbar
                    // appears; with 4, one more is allowed.
                    if (mEditedRequest.getPhotos().size() >= 5)
                        Snackbar.make(v, getString(R.string.wo_photos_max), Snackbar.LENGTH_LONG).show();
                    else {
                        // Request code 1 comes back in onRequestPermissionsResult, which calls
                        // takeRequestPhotos when the permission is granted.
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                        else
                            takeRequestPhotos();
                    }
                } catch (Exception e) {
                    com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
                    Snackbar.make(v, getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
                }
            } else if (optionIndex == 1) {
                // Album path: opens a chooser for any openable image. The result returns to
                // onActivityResult under request code 100.
                if (mEditedRequest.getPhotos().size() < 5) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.photos)), 100);
                } else {
                    // At the limit, the album path shows an indefinite snackbar that stays until
                    // its OK action dismisses it.
                    final Snackbar snackBar = Snackbar.make(v, getString(R.string.wo_photos_max), Snackbar.LENGTH_INDEFINITE);
                    snackBar.setAction(getString(android.R.string.ok), v12 -> snackBar.dismiss());
                    snackBar.show();
                }
            }
        });

        // ATTACHMENTS
        v.findViewById(R.id.section_fragment_maintenance_request_new_attachment).setVisibility(View.VISIBLE);
        v.findViewById(R.id.section_fragment_maintenance_request_new_attachment_view).setVisibility(View.VISIBLE);

        // < PHOTO BUTTON >
        mAddPhotoButton = v.findViewById(R.id.btn_fragment_maintenance_request_submit_add_photos);
        mAddPhotoButton.setOnClickListener(view111 -> photoDropDown.showOptionsDialog());
        mAddPhotoButton.setVisibility(mResidentProfile.canAddWorkOrderAttachment() ? View.VISIBLE : View.GONE);
        // A request holds at most one recording. The voice button is offered only while none
        // exists and the profile allows attachments.
        final boolean canAddRecording = mEditedRequest.getRecordings().size() < 1 && mResidentProfile.canAddWorkOrderAttachment();

        // < VOICE BUTTON >
        mAddVoiceMemoButton = v.findViewById(R.id.btn_fragment_maintenance_request_submit_add_voice);
        // An index of -1 tells showRecordingDialog to open a recorder for a new memo instead of a
        // player.
        mAddVoiceMemoButton.setOnClickListener(view1110 -> showRecordingDialog(-1));
        mAddVoiceMemoButton.setVisibility(mResidentProfile.canAddWorkOrderAttachment() ? View.VISIBLE : View.GONE);
        mAddVoiceMemoButton.setOnClickListener(view1111 -> showRecordingDialog(-1));
        // The final visibility needs all three: attachments allowed, no recording yet, and a
        // maintenance request.
        mAddVoiceMemoButton.setVisibility(mResidentProfile.canAddWorkOrderAttachment() && canAddRecording && mRequestType == com.evremex.systems.rentcafe.resident.adcp.utils.Common.RequestType.Maintenance ? View.VISIBLE : View.GONE);

        // USER DEFINED FIELDS
        mUDFSection = v.findViewById(R.id.section_fragment_request_new_udf);
        mUDFSection.setVisibility(View.GONE);
        mUDFContainer = v.findViewById(R.id.container_fragment_request_new_udf);

        // SUBMIT
        mSubmitButton = v.findViewById(R.id.btn_fragment_maintenance_request_submit);
        // Submit checks run in this order: the main validator, the emergency priority,
        // user-defined text fields, then user-defined dropdowns. On success the values are copied
        // and the create task starts; on failure a message is built from each failing control.
        mSubmitButton.setOnClickListener(view113 -> {
            // Validate
            boolean isValid = mFormValidator.validate();

            // Validate emergency priority
            if (isValid && mEmergencyCustomNarrative != null && mEmergencyCustomNarrative.length() > 0 && mEditedRequest.getPriority() != null &&
                    (mEditedRequest.getPriority().toLowerCase().contains("emergency") || mEditedRequest.getPriority().toLowerCase().contains("urgent"))) {
                // A priority stored earlier (for example restored from saved state) that matches
                // the emergency words still fails here. Both its text and its value are cleared.
                mPriorityDropDown.setText("");
                mPriorityDropDown.setValue("");
                isValid = false;
            }

            // Validate UDFs
            if (isValid) {
                // Text fields are checked before dropdowns. The loop stops at the first failure,
                // and HashMap iteration order decides which failing field that is.
                for (String controlName : mUDFText.keySet()) {
                    final FormEditText formEditText = mUDFText.get(controlName);
                    if (formEditText != null && !formEditText.validate()) {
                        // The scroll is posted so it runs after the current layout pass, when
                        // getTop reflects the final position.
                        v.post(() -> v.scrollTo(0, formEditText.getTop()));
                        isValid = false;
                        break;
                    }
                }
            }

            // Validate dropdowns
            if (isValid) {
                // Dropdown user-defined fields are checked only after every text field has passed.
                for (String controlName : mUDFList.keySet()) {
                    final IconActionDropDown dropDown = mUDFList.get(controlName);
                    if (dropDown != null && !dropDown.validate()) {
                        v.post(() -> v.scrollTo(0, dropDown.getTop()));
                        isValid = false;
                        break;
                    }
                }
            }

            // Submit
            if (isValid) {
                // Set UDFs
                final ArrayList<RequestUserDefinedField> finalUDFs = new ArrayList<>();
                // Copies each field's current value from its control, looked up by field id. A
                // field with no control keeps the value it already had.
                for (RequestUserDefinedField udf : mEditedRequest.getUserDefinedFields()) {
                    final FormEditText formEditText = mUDFText.get(udf.getFieldId());
                    final IconActionDropDown dropDown = mUDFList.get(udf.getFieldId());
                    if (formEditText != null)
                        udf.setFieldValue(formEditText.getValue());
                    else if (dropDown != null)
                        udf.setFieldValue(dropDown.getSelectedOption());

                    finalUDFs.add(udf);
                }

                mEditedRequest.setUserDefinedFields(finalUDFs);

                // Send the request
                if (mCreateRequestTask != null)
                    mCreateRequestTask.cancel(true);
                // Any earlier create task is cancelled before a new one replaces it, so only the
                // latest submission's callbacks update the screen.
                mCreateRequestTask = new CreateRequestTask();
                // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
                // waiting in the default serial queue.
                mCreateRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // Check to make sure there should be a subcategory
                boolean canShowSubCategory = false;
                // Recomputes whether the loaded category offers any non-blank subcategory.
                // Subcategory errors are reported only in that case.
                if (mSubcategoryKey != null && mSubcategoryKey.length() > 0) {
                    final ArrayList<String> subCategories = mEditedRequest.getAllSubcategories().get(mSubcategoryKey);
                    if (subCategories != null) {
                        for (String subCat : subCategories) {
                            if (subCat != null && subCat.trim().length() > 0) {
                                canShowSubCategory = true;
                                break;
                            }
                        }
                    }
                }

                // Not valid, so find which control caused the issues
                final StringBuilder msg = new StringBuilder();

                // Priority
                if (shouldShowPriority) {
                    // Validate emergency priority
                    if (mEmergencyCustomNarrative != null && mEmergencyCustomNarrative.length() > 0 && mEditedRequest.getPriority() != null &&
                            (mEditedRequest.getPriority().toLowerCase().contains("emergency") || mEditedRequest.getPriority().toLowerCase().contains("urgent"))) {
                        // The emergency narrative goes first. Each message is followed by the
                        // platform line separator, so the dialog lists one problem per line.
                        msg.append(mEmergencyCustomNarrative);
                        msg.append(System.lineSeparator());
                    }

                    // validate() runs again on each control so its error list is refilled, because
                    // each rule clears and rebuilds getValidationErrors.
                    if (!mPriorityDropDown.validate()) {
                        for (String validationError : mPriorityDropDown.getValidationErrors()) {
                            msg.append(validationError);
                            msg.append(System.lineSeparator());
                        }
                    }

                    // The priority is announced to accessibility services and scrolled to only
                    // when it added something to the message.
                    if (msg.length() > 0) {
                        com.evremex.systems.rentcafe.resident.adcp.utils.Common.announceAccessibility(getActivity(), mPriorityDropDown.getAccessibilityLabel());
                        v.post(() -> v.scrollTo(0, mPriorityDropDown.getTop()));
                    }
                }

                // Category
                if (!mCategoryDropDown.validate()) {
                    for (String validationError : mCategoryDropDown.getValidationErrors()) {
                        msg.append(validationError);
                        msg.append(System.lineSeparator());
                    }

                    com.evremex.systems.rentcafe.resident.adcp.utils.Common.announceAccessibility(getActivity(), mCategoryDropDown.getAccessibilityLabel());
                    v.post(() -> v.scrollTo(0, mCategoryDropDown.getTop()));
                }

                // Subcategory
                if (mResidentProfile.isRequestSubcategoryRequired() && canShowSubCategory && !mSubCategoryDropDown.validate()) {
                    for (String validationError : mSubCategoryDropDown.getValidationErrors()) {
                        msg.append(validationError);
                        msg.append(System.lineSeparator());
                    }

                    com.evremex.systems.rentcafe.resident.adcp.utils.Common.announceAccessibility(getActivity(), mSubCategoryDropDown.getAccessibilityLabel());
                    v.post(() -> v.scrollTo(0, mSubCategoryDropDown.getTop()));
                }

                // Ok to enter
                if (showOkToEnter && !mOkToEnterDropDown.validate()) {
                    for (String validationError : mOkToEnterDropDown.getValidationErrors()) {
                        msg.append(validationError);
                        msg.append(System.lineSeparator());
                    }

                    com.evremex.systems.rentcafe.resident.adcp.utils.Common.announceAccessibility(getActivity(), mOkToEnterDropDown.getAccessibilityLabel());
                    v.post(() -> v.scrollTo(0, mOkToEnterDropDown.getTop()));
                }

                // Description
                if (!mBriefDescriptionEditText.validate()) {
                    for (String validationError : mBriefDescriptionEditText.getValidationErrors()) {
                        msg.append(validationError);
                        msg.append(System.lineSeparator());
                    }

                    com.evremex.systems.rentcafe.resident.adcp.utils.Common.announceAccessibility(getActivity(), mBriefDescriptionEditText.getAccessibilityLabel());
                    v.post(() -> v.scrollTo(0, mBriefDescriptionEditText.getTop()));
                }

                // Display the alert
                if(msg.length() > 0)
                    com.evremex.systems.rentcafe.resident.adcp.utils.Common.createInformationDialog(getActivity(), getString(R.string.review_information), msg.toString());

                mFormValidator.setValidationModeAllExcept(7, 0);
            }
        });

        // mutate() gives this button its own drawable state, so the colour filter does not tint
        // other views that share the same background resource.
        mSubmitButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        mSubmitButton.setVisibility(View.VISIBLE);
        mSubmitButton.setEnabled(true);

        // In QA builds, the controls get fixed content descriptions that identify them. For the
        // voice button, the second assignment is the one that remains.
        if (com.evremex.systems.rentcafe.resident.adcp.utils.Common.IS_QA) {
            lblTitle.setContentDescription(getString(R.string.acc_id_general_header_title));
            lblSubtitle.setContentDescription(getString(R.string.acc_id_general_header_detail));
            mPriorityDropDown.setContentDescription(getString(R.string.acc_id_wo_priority));
            mCategoryDropDown.setContentDescription(getString(R.string.acc_id_wo_category));
            mSubCategoryDropDown.setContentDescription(getString(R.string.acc_id_wo_subcategory));
            mLocationDropDown.setContentDescription(getString(R.string.acc_id_wo_location));
            mOkToEnterDropDown.setContentDescription(getString(R.string.acc_id_wo_ok_to_enter));
            mPetDropDown.setContentDescription(getString(R.string.acc_id_wo_has_pet));
            mBriefDescriptionEditText.setContentDescription(getString(R.string.acc_id_wo_description));
            mAccessNoteEditText.setContentDescription(getString(R.string.acc_id_wo_access_notes));
            mAddPhotoButton.setContentDescription(getString(R.string.acc_id_attachment_photo));
            mAddVoiceMemoButton.setContentDescription(getString(R.string.acc_id_attachment_voice));
            mAddVoiceMemoButton.setContentDescription(getString(R.string.acc_id_wo_edit_voice_memo));
            mSubmitButton.setContentDescription(getString(R.string.acc_id_submit));
        }

        return v;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Logs a content view for this screen under the work-order analytics type before the host
        // chrome is adjusted.
        com.evremex.systems.rentcafe.resident.adcp.utils.Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.WorkOrder.name());

        // Add the back button
        if (getActivity() instanceof CommonActivity) {
            final CommonActivity activity = (CommonActivity) getActivity();
            // The host's view pager is shown only for maintenance requests. The common header tabs
            // are always hidden while this form is open.
            activity.setViewPagerVisibility(mRequestType == com.evremex.systems.rentcafe.resident.adcp.utils.Common.RequestType.Maintenance ? View.VISIBLE : View.GONE);
            activity.findViewById(R.id.tabs_activity_common_header).setVisibility(View.GONE);

            // Registers as a web-service actor, so the host can call refreshWebData and
            // onCancelWebData on this fragment.
            activity.addWebserviceActor(this);
            final BottomMenuBar bottomMenuBar = activity.getBottomMenuBar();
            bottomMenuBar.setVisibility(View.GONE);

            // On back, the host chrome goes back to the list screen: its title (the office title
            // for leasing-office requests, else the uppercased work-order title), the bottom bar
            // with its action button, and the tabs, which stay hidden for leasing-office requests.
            activity.addOnBackPressedListener(() -> {
                com.evremex.systems.rentcafe.resident.adcp.utils.Common.setCustomTitle(getActivity(), mRequestType == com.evremex.systems.rentcafe.resident.adcp.utils.Common.RequestType.LeasingOffice ? getString(R.string.wo_office_requests) : getString(R.string.wo).toUpperCase());
                bottomMenuBar.setVisibility(View.VISIBLE);
                bottomMenuBar.getActionButton().setVisibility(View.VISIBLE);
                activity.findViewById(R.id.tabs_activity_common_header).setVisibility(mRequestType == com.evremex.systems.rentcafe.resident.adcp.utils.Common.RequestType.LeasingOffice ? View.GONE : View.VISIBLE);
                return true;
            });
        }

        // Launch the task
        if (!mHasCompletedRequestLookupTask) {
            // Cancels a lookup that is still running before starting a new one. The lookup starts
            // only until it has succeeded once.
            if (mLookupTask != null)
                mLookupTask.cancel(true);

            mLookupTask = new RequestLookupTask();
            mLookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Inactivity is checked on every resume. The title is then set to the office-request or
        // new-work-order text in upper case.
        com.evremex.systems.rentcafe.resident.adcp.utils.Common.checkUserInactivity(getActivity());
        com.evremex.systems.rentcafe.resident.adcp.utils.Common.setCustomTitle(getActivity(), getString(mRequestType == com.evremex.systems.rentcafe.resident.adcp.utils.Common.RequestType.LeasingOffice ? R.string.wo_office_request : R.string.menu_wo_new).toUpperCase());

        // Update the ui
        updateUI();

        // Add the text change listeners
        mBriefDescriptionEditText.getEditText().addTextChangedListener(mBriefDescriptionWatcher);
        mAccessNoteEditText.getEditText().addTextChangedListener(mAccessNoteWatcher);

        // Restore photos
        restorePhotos();

        // Update the recordings
        onRecordingCountUpdated(mEditedRequest.getRecordings().size());

        // Restart the lookups that stopping the screen cut off
        if (!mHasCompletedRequestLookupTask && mLookupTask == null) {
            // onStop nulls mLookupTask only when its cancel succeeded, so this restarts a lookup
            // that stopping interrupted. When onActivityCreated has just started one, the
            // reference is non-null and no second task is created.
            mLookupTask = new RequestLookupTask();
            mLookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if (getActivity() instanceof CommonActivity && getView() != null) {
            final CommonActivity activity = (CommonActivity) getActivity();
            // Leaving the form now asks for confirmation. Opening a photo and confirming the
            // cancel dialog set this back to false.
            activity.setNeedsBackConfirm(true);
            final BottomMenuBar bottomMenuBar = activity.getBottomMenuBar();
            // The bottom bar shows only when the narrative is non-empty, and its action button is
            // hidden in both cases.
            bottomMenuBar.setVisibility(mCustomNarrative != null && mCustomNarrative.length() > 0 ? View.VISIBLE : View.GONE);
            activity.getBottomMenuBar().getActionButton().setVisibility(View.GONE);
            activity.getBottomMenuBar().hideActionButton();

            try {
                final View bottomBar = activity.findViewById(R.id.container_activity_common_bottom_menu_bar);
                final View btnSubmit = getView().findViewById(R.id.btn_fragment_maintenance_request_submit);
                // The delegate tells accessibility services to visit the bottom bar after the
                // submit button. setTraversalAfter exists only from API 22, so older devices skip
                // it.
                bottomBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(final View host, final AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                            info.setTraversalAfter(btnSubmit);
                    }
                });
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Only RESULT_OK reaches the request-code switch. A cancel returns quietly, and any other
        // result code shows error 300 without touching the bottom bar.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 100:
                        // User photo picker
                        if (getActivity() == null || imageReturnedIntent == null || imageReturnedIntent.getData() == null)
                            return;

                        InputStream imageStream = null;
                        try {
                            // The first decode sets inJustDecodeBounds and reads only the image
                            // size. That read consumes the stream, so a second stream is opened
                            // for the real decode.
                            imageStream = getActivity().getContentResolver().openInputStream(imageReturnedIntent.getData());

                            // Sub sample the bitmap
                            final BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(imageStream, null, options);
                            imageStream.close();
                            imageStream = getActivity().getContentResolver().openInputStream(imageReturnedIntent.getData());
                            options.inJustDecodeBounds = false;

                            // Calculate the factor to reduce the size of the bitmap by
                            Bitmap tempBitmap;
                            try {
                                // inSampleSize shrinks both sides by that factor. For example, a
                                // 4000×3000 image decoded with a factor of 4 comes out as
                                // 1000×750, which uses a sixteenth of the memory.
                                options.inSampleSize = com.evremex.systems.rentcafe.resident.adcp.utils.Common.calculateInSampleSize(options, 1024, 1024);
                                tempBitmap = BitmapFactory.decodeStream(imageStream, null, options);
                            } catch(OutOfMemoryError e) {
                                imageStream.close();
                                imageStream = getActivity().getContentResolver().openInputStream(imageReturnedIntent.getData());
                                options.inSampleSize = com.evremex.systems.rentcafe.resident.adcp.utils.Common.calculateInSampleSize(options, 512, 512);
                                options.inJustDecodeBounds = false;
                                tempBitmap = BitmapFactory.decodeStream(imageStream, null, options);
                            } catch(Exception e) {
                                imageStream.close();
                                imageStream = getActivity().getContentResolver().openInputStream(imageReturnedIntent.getData());
                                options.inSampleSize = com.evremex.systems.rentcafe.resident.adcp.utils.Common.calculateInSampleSize(options, 512, 512);
                                options.inJustDecodeBounds = false;
                                tempBitmap = BitmapFactory.decodeStream(imageStream, null, options);
                            }

                            final Bitmap rotatedBitmap = tempBitmap;
                            // The bitmap is encoded on a background task. That task's
                            // onPostExecute adds the photo to the request and redraws the
                            // thumbnails.
                            new RequestPhotoEncodeFromBitmapTask().execute(rotatedBitmap);
                        } catch (FileNotFoundException e) {
                            if (getView() != null)
                                Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 304", Snackbar.LENGTH_LONG).show();
                        } catch (OutOfMemoryError e) {
                            if (getView() != null)
                                Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 303", Snackbar.LENGTH_LONG).show();
                        } catch (Exception e) {
                            com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
                            if (getView() != null)
                                Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 303", Snackbar.LENGTH_LONG).show();
                        } finally {
                            // Closes whichever stream was opened last, whether decoding succeeded,
                            // retried or failed.
                            try {
                                if (imageStream != null) {
                                    imageStream.close();
                                }
                            } catch (Exception e) {
                                com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
                            }
                        }
                        break;
                    case 200:
                        // Decode the path
                        try {
                            // Camera result: the image is already in the file at
                            // mRequestPhotoPath, which was set before launch and kept across
                            // recreation through saved state.
                            new RequestPhotoEncodeFromFileTask().execute(mRequestPhotoPath);
                        } catch (OutOfMemoryError e) {
                            com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
                            if(getView() != null)
                                Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 302", Snackbar.LENGTH_LONG).show();
                        } catch (Exception e) {
                            com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
                            if(getView() != null)
                                Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 301", Snackbar.LENGTH_LONG).show();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case Activity.RESULT_CANCELED:
                return;
            default:
                // isAdded is checked because getString needs an attached context.
                if(getView() != null && isAdded())
                {
                    try {
                        Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 300", Snackbar.LENGTH_LONG).show();
                    } catch(Exception e2) {
                        e2.printStackTrace();
                    }
                }

                return;
        }

        // After a successful result, the back-confirmation and the bottom-bar state the form needs
        // are restored.
        if (getActivity() instanceof CommonActivity) {
            final CommonActivity activity = (CommonActivity) getActivity();
            activity.setNeedsBackConfirm(true);
            final BottomMenuBar bottomMenuBar = activity.getBottomMenuBar();
            bottomMenuBar.setVisibility(mCustomNarrative != null && mCustomNarrative.length() > 0 ? View.VISIBLE : View.GONE);
            activity.getBottomMenuBar().getActionButton().setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        // Detaching the watchers here pairs with attaching them in onResume. Without this, each
        // resume would add another copy of each watcher.
        mBriefDescriptionEditText.getEditText().removeTextChangedListener(mBriefDescriptionWatcher);
        mAccessNoteEditText.getEditText().removeTextChangedListener(mAccessNoteWatcher);

        super.onPause();
    }

    @Override
    public void onStop() {
        try {
            // A pending submission is cancelled when the screen stops. The user must submit again
            // after returning.
            if(mCreateRequestTask != null)
                mCreateRequestTask.cancel(true);

            // cancel returns false for a lookup that already finished, so that reference stays set
            // and onResume does not run the lookup again.
            if(mLookupTask != null && mLookupTask.cancel(true))
                mLookupTask = null;
        } catch(Exception e) {
            com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
        }

        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For the home/up item, the photo viewer is closed when it is showing; otherwise a
        // confirm-cancel dialog appears. The item is always reported as handled.
        if (item.getItemId() == android.R.id.home) {

            boolean showCancelDialog = true;
            if (getActivity() != null && getFragmentManager() != null) {
                // Check to see if the photo view fragment is being displayed
                final PhotoFragment photoFragment = (PhotoFragment) getFragmentManager().findFragmentByTag("bulletin_board_photo_fragment");
                if (photoFragment != null && photoFragment.isVisible()) {
                    getActivity().onBackPressed();
                    showCancelDialog = false;
                }
            }

            if (showCancelDialog) {
                // Confirming first clears the back-confirmation, so the activity's back handling
                // does not ask a second time.
                com.evremex.systems.rentcafe.resident.adcp.utils.Common.showConfirmCancelDialog(getContext(), view -> {
                    if (getActivity() instanceof CommonActivity)
                        ((CommonActivity) getActivity()).setNeedsBackConfirm(false);

                    if (getActivity() != null)
                        getActivity().onBackPressed();
                });
                com.evremex.systems.rentcafe.resident.adcp.utils.Common.hideProgressDialog(getActivity());
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 1 is the camera permission from the photo options, and 3 is the audio
        // permission from requestAudioPermission. A denied or empty result does nothing.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                takeRequestPhotos();
        } else if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Start recording
                if (mRecorderView != null) {
                    mRecorderView.startRecording();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Nothing is saved when the fragment has no activity. The restored fragment then starts
        // from an empty Request.
        if (getActivity() != null) {
            // Convert the photos to temp files
            for (int i = 0; i < mEditedRequest.getPhotos().size(); i++) {
                final Photo tempPhoto = mEditedRequest.getPhotos().get(i);
                if (tempPhoto.getEncodedPhotoString() != null && tempPhoto.getEncodedPhotoString().length() > 0) {
                    // Each encoded photo is written to a temp file named by its index (the third
                    // photo uses "2"). The string is then cleared so the large Base64 text stays
                    // out of the bundle.
                    tempPhoto.setPhotoFilePath(com.evremex.systems.rentcafe.resident.adcp.utils.Common.saveEncodedBitmapToTempFile(getActivity(), tempPhoto.getEncodedPhotoString(), Integer.toString(i)));
                    tempPhoto.setEncodedPhotoString("");
                }
            }

            outState.putSerializable(BUNDLE_KEY_EDITED_REQUEST, mEditedRequest);
            outState.putBoolean(BUNDLE_KEY_HAS_COMPLETED_LOOK_UP_TASK, mHasCompletedRequestLookupTask);
            outState.putString(BUNDLE_KEY_PHOTO_PATH, mRequestPhotoPath);
            outState.putBoolean(BUNDLE_KEY_HAS_SELECTED_OK_TO_ENTER, mHasSelectedOkToEnter);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * The pet question needs the profile flag, a maintenance request, and an ok-to-enter answer
     * whose text contains the localized "yes". Its mode is always 0, so it never blocks submit.
     */
    private void setPetVisibility () {
        // HAS PET
        boolean showPetQuestion = mResidentProfile.shouldShowWorkOrderPetQuestion() &&
                mRequestType == com.evremex.systems.rentcafe.resident.adcp.utils.Common.RequestType.Maintenance &&
                mOkToEnterDropDown.getSelectedOption().toLowerCase().contains(getString(R.string.yes).toLowerCase());

        mPetDropDown.setText(mPetDropDown.getSelectedOption());
        mPetDropDown.setVisibility(showPetQuestion ? View.VISIBLE : View.GONE);
        mPetDropDown.setValidationMode(0);
    }

    /**
     * Fills every control from mEditedRequest. It runs on each resume and after a successful
     * lookup, and any exception is logged, leaving the remaining steps undone.
     */
    private void updateUI() {
        try {
            // Properties
            ArrayList<String> propertyList = new ArrayList<>();
            for (RequestProperty p : mEditedRequest.getProperties())
                propertyList.add(p.getPropertyName());

            // The titles are reset on every run. The option lists come straight from the request,
            // so they are empty or null until the lookup succeeds.
            mPriorityDropDown.setTitle(getString(R.string.wo_priority));
            mCategoryDropDown.setTitle(getString(R.string.category));
            mSubCategoryDropDown.setTitle(getString(R.string.wo_subcategory));
            mLocationDropDown.setTitle(getString(R.string.wo_location) + " " + getString(R.string.optional) + " ");
            mPropertyDropDown.setOptions(propertyList);
            mCategoryDropDown.setOptions(mEditedRequest.getCategories());
            mPriorityDropDown.setOptions(mEditedRequest.getPriorities());
            mLocationDropDown.setOptions(mEditedRequest.getLocations());

            // Validate
            boolean propertyValidation = false;
            for (RequestProperty prop : mEditedRequest.getProperties()) {
                if (prop.getPropertyName() != null && prop.getPropertyName().trim().length() > 0) {
                    propertyValidation = true;
                    break;
                }
            }

            boolean priorityValidation = false;
            for (String priority : mEditedRequest.getPriorities()) {
                if (priority.trim().length() > 0) {
                    priorityValidation = true;
                    break;
                }
            }

            boolean locationValidation = false;
            for (String location : mEditedRequest.getLocations()) {
                if (location.trim().length() > 0) {
                    locationValidation = true;
                    break;
                }
            }

            // Property
            mPropertyDropDown.setText(mEditedRequest.getPropertyName());
            mPropertyDropDown.setVisibility(propertyValidation ? View.VISIBLE : View.GONE);
            mPropertyDropDown.setValidationMode(propertyValidation ? 4 : 0);
            // When properties exist, index 0 is selected and the dropdown joins the validator.
            // Otherwise it is removed so a hidden property cannot block submit.
            if (propertyValidation) {
                mPropertyDropDown.selectOption(0);
                mFormValidator.addControl(mPropertyDropDown);
            } else
                mFormValidator.removeControl(mPropertyDropDown);

            // Category
            mCategoryDropDown.setText(mEditedRequest.getCategory());

            // Priority
            boolean showPriority = priorityValidation && mResidentProfile.shouldShowWorkOrderPriority();
            mPriorityDropDown.setText(mEditedRequest.getPriority());
            mPriorityDropDown.setVisibility(showPriority ? View.VISIBLE : View.GONE);
            mPriorityDropDown.setValidationMode(showPriority ? 4 : 0);

            // Location
            boolean showLocation = locationValidation && mRequestType == com.evremex.systems.rentcafe.resident.adcp.utils.Common.RequestType.Maintenance;
            mLocationDropDown.setText(mEditedRequest.getLocation());
            mLocationDropDown.setVisibility(showLocation ? View.VISIBLE : View.GONE);
            // A stored user answer maps back to index 0 when ok-to-enter is true and index 1 when
            // it is false. Otherwise the profile default decides.
            if (mHasSelectedOkToEnter) {
                if (mEditedRequest.isOkToEnter())
                    mOkToEnterDropDown.selectOption(0);
                else
                    mOkToEnterDropDown.selectOption(1);

                mOkToEnterDropDown.selectOption(mOkToEnterDropDown.getSelectedOption());
                mOkToEnterDropDown.setVisibility(View.VISIBLE);
                mOkToEnterDropDown.setValidationMode(4);
                mOkToEnterDropDown.setText(mOkToEnterDropDown.getSelectedOption());
            } else {
                // Retrieve the default permission
                final Common.WorkOrderPermissionToEnter woPermission = mResidentProfile.getWorkOrderPermissionToEnterDefault();

                // Set the values
                switch (woPermission) {
                    case Yes:
                        mOkToEnterDropDown.selectOption(0);
                        mOkToEnterDropDown.selectOption(mOkToEnterDropDown.getSelectedOption());
                        mOkToEnterDropDown.setVisibility(View.VISIBLE);
                        mOkToEnterDropDown.setValidationMode(4);
                        mOkToEnterDropDown.setText(mOkToEnterDropDown.getSelectedOption());
                        break;
                    case No:
                        mOkToEnterDropDown.selectOption(1);
                        mOkToEnterDropDown.selectOption(mOkToEnterDropDown.getSelectedOption());
                        mOkToEnterDropDown.setVisibility(View.VISIBLE);
                        mOkToEnterDropDown.setValidationMode(4);
                        mOkToEnterDropDown.setText(mOkToEnterDropDown.getSelectedOption());
                        break;
                    // UserSelect clears the selection with index -1 and the text, so the user must
                    // pick an answer before the required check passes.
                    case UserSelect:
                        mOkToEnterDropDown.selectOption(-1);
                        mOkToEnterDropDown.setVisibility(View.VISIBLE);
                        mOkToEnterDropDown.setValidationMode(4);
                        mOkToEnterDropDown.setText("");
                        break;
                    // Hide removes the question from view and sets mode 0.
                    case Hide:
                        mOkToEnterDropDown.setValidationMode(0);
                        mOkToEnterDropDown.setVisibility(View.GONE);
                        break;
                }
            }

            // Called after the ok-to-enter selection is settled, because the pet question depends
            // on that answer.
            setPetVisibility();

            mBriefDescriptionEditText.setValue(mEditedRequest.getFullDescription());
            mAccessNoteEditText.setValue(mEditedRequest.getAccessNotes());

            // Both maps and the container are emptied before rebuilding, so repeated updateUI
            // calls do not duplicate the user-defined controls.
            mUDFList.clear();
            mUDFText.clear();
            mUDFContainer.removeAllViews();

            if (mEditedRequest.getUserDefinedFields() != null && mEditedRequest.getUserDefinedFields().size() > 0) {
                mUDFSection.setVisibility(View.VISIBLE);

                // One shared LayoutParams object gives every user-defined control the standard
                // margin on the left, top and right, and no bottom margin.
                final int padding = getResources().getDimensionPixelSize(R.dimen.margin);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(padding, padding, padding, 0);

                for (final RequestUserDefinedField udf : mEditedRequest.getUserDefinedFields()) {
                    // List fields become dropdowns of their values and other fields become
                    // single-line text inputs. Required fields use mode 7 and join the validator;
                    // optional ones use mode 0 and get an optional suffix in the title.
                    if (udf.isList()) {
                        // Create a dropdown
                        final IconActionDropDown actionDropDown = new IconActionDropDown(getActivity());
                        actionDropDown.setLayoutParams(layoutParams);
                        actionDropDown.setTitle(udf.isRequired() ? udf.getFieldName() : udf.getFieldName() + " " + getString(R.string.optional));
                        actionDropDown.setOptions(udf.getListValues());
                        // Selecting an option writes straight into the field object. Submit copies
                        // the value again from this dropdown.
                        actionDropDown.setOnOptionSelectedListener((view, selectedOption, optionIndex) -> udf.setFieldValue(selectedOption));
                        actionDropDown.setValidationMode(udf.isRequired() ? 7 : 0);
                        // Optional fields always pass. A required field needs a non-blank
                        // selection, and the footnote shows the required message or clears it.
                        actionDropDown.addValidationRule(formControl -> {
                            // Validate the required state
                            boolean result = true;
                            if(udf.isRequired()) {
                                result = actionDropDown.getSelectedOption() != null && actionDropDown.getSelectedOption().trim().length() > 0;
                                actionDropDown.setFootnote(result ? "" : getString(R.string.required_field));
                            }

                            return result;
                        });

                        mUDFContainer.addView(actionDropDown);
                        // Keyed by field id, which submit uses for its lookup. Two fields with the
                        // same id leave only the later control in the map.
                        mUDFList.put(udf.getFieldId(), actionDropDown);
                        if (udf.isRequired())
                            mFormValidator.addControl(actionDropDown);
                    } else {
                        // Create a edit text
                        final FormEditText formEditText = new FormEditText(getActivity());
                        formEditText.setLayoutParams(layoutParams);
                        formEditText.setTitle(udf.isRequired() ? udf.getFieldName() : udf.getFieldName() + " " + getString(R.string.optional));
                        formEditText.setHintColor(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x2));
                        formEditText.getEditText().setMaxLines(1);
                        formEditText.getEditText().setMinLines(1);
                        formEditText.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
                        formEditText.getEditText().setRawInputType(InputType.TYPE_CLASS_TEXT);
                        formEditText.setValidationMode(udf.isRequired() ? 7 : 0);
                        // Same rule as for dropdowns, except that a blank required value shows the
                        // required message as an error on the text layout.
                        formEditText.addValidationRule(formControl -> {
                            // Validate the required state
                            boolean result = true;
                            if (udf.isRequired()) {
                                result = formEditText.getValue() != null && formEditText.getValue().trim().length() > 0;
                                formEditText.getTextLayout().setError(result ? "" : getString(R.string.required_field));
                            }

                            return result;
                        });

                        mUDFContainer.addView(formEditText);
                        mUDFText.put(udf.getFieldId(), formEditText);
                        if (udf.isRequired())
                            mFormValidator.addControl(formEditText);
                    }
                }
            } else
                mUDFSection.setVisibility(View.GONE);
        } catch (Exception e) {
            com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
        }
    }

    /**
     * Returns the host's progress dialog when the host is a CommonActivity, and null for any other
     * host. CreateRequestTask keeps the return value so it can dismiss it later.
     */
    public Dialog showLoadingDialog() {
        if (getActivity() instanceof CommonActivity)
            return ((CommonActivity) getActivity()).showProgressDialog(true);

        return null;
    }

    /**
     * On success, shows the saved message followed by a coloured uppercase thank-you. On failure,
     * shows the generic error with a try-again line. Both dialogs' Done button finishes the
     * activity.
     */
    private void showConfirmationWindow(final boolean success) {
        final String thankYou = getString(R.string.thank_you).toUpperCase();
        final StringBuilder contactMessage = new StringBuilder();
        contactMessage.append(getString(mRequestType == com.evremex.systems.rentcafe.resident.adcp.utils.Common.RequestType.Maintenance ? R.string.wo_saved : R.string.wo_office_saved));
        contactMessage.append("\n\n");
        contactMessage.append(thankYou);

        final SpannableString styledMessage = new SpannableString(contactMessage.toString());
        // The colour runs from the first occurrence of the uppercase thank-you to the end. With
        // "Saved\n\nTHANK YOU", indexOf returns 7 and the length is 16, so characters 7 to 15 are
        // coloured.
        styledMessage.setSpan(new ForegroundColorSpan(ColorManager.getInstance().getColor(getActivity(), R.color.secondary)), contactMessage.indexOf(thankYou), contactMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Set the listener
        final View.OnClickListener clickListener = view -> {
            if (getActivity() != null) {
                final Intent returnIntent = new Intent();
                // The host always gets RESULT_OK. The extra carries whether the submission
                // succeeded, which lets the caller tell the two outcomes apart.
                returnIntent.putExtra("bundle_key_show_rate_us", success);
                getActivity().setResult(Activity.RESULT_OK, returnIntent);
                getActivity().finish();
            }
        };

        if(success)
            com.evremex.systems.rentcafe.resident.adcp.utils.Common.showConfirmationDialog(getActivity(), styledMessage, "", "", true, null, null, getString(R.string.done).toUpperCase(), clickListener);
        else
            com.evremex.systems.rentcafe.resident.adcp.utils.Common.showConfirmationDialog(getActivity(), new SpannableString(getString(R.string.err_msg_general)), getString(R.string.err_msg_general_try_again), null, false, null, null, getString(R.string.done).toUpperCase(), clickListener);
    }

    /**
     * Reloads the encoded string for any photo that has a temp-file path but no string, then
     * redraws the thumbnails.
     */
    private void restorePhotos() {
        for (Photo photo : mEditedRequest.getPhotos()) {
            // Check to see if we need to convert and encode file photos
            if (photo.getPhotoFilePath() != null && photo.getPhotoFilePath().length() > 0 && (photo.getEncodedPhotoString() == null || photo.getEncodedPhotoString().length() == 0))
                photo.setEncodedPhotoString(com.evremex.systems.rentcafe.resident.adcp.utils.Common.readEncodedBitmapFromTempFile(getActivity(), photo.getPhotoFilePath()));
        }

        onPhotosUpdated();
    }

    private void takeRequestPhotos() {
        if (getActivity() == null)
            return;

        // Now that we have permission, start the callback
        File photoFile = null;
        // The path is cleared first, so a failed file creation cannot leave an older path for
        // request code 200 to encode.
        mRequestPhotoPath = "";

        try {
            // The file name is a fixed prefix, a yyyyMMdd_HHmmss timestamp in the US locale, and a
            // suffix added by createTempFile. It is stored in the app's external pictures
            // directory with a .jpg extension.
            final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            final String imageFileName = "ResidentWoAttachment_" + timeStamp + "_";
            final File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            photoFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (IOException ex) {
            //Error occurred while creating the File
            ex.printStackTrace();
            if(getView() != null)
                Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
            if(getView() != null)
                Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
        }

        try {
            // If no errors, launch the capture intent
            if (photoFile != null) {
                mRequestPhotoPath = photoFile.getAbsolutePath();
                // The FileProvider authority is the package name plus ".provider". It must match
                // the provider declared for this app, or getUriForFile throws.
                final Uri photoUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", photoFile);

                // Create the capture image intent
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                // From Lollipop on, the grant travels as flags on the intent. On older versions,
                // each camera app that can handle the intent gets an explicit read and write grant
                // for the file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    cameraIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    final List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        final String packageName = resolveInfo.activityInfo.packageName;
                        getActivity().grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }

                // Request code 200 brings the capture back to onActivityResult, which encodes the
                // file at mRequestPhotoPath.
                startActivityForResult(cameraIntent, 200);
            } else if(getView() != null)
                Snackbar.make(getView(), getString(R.string.err_msg_general) + " Error Code: 301", Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            if(getView() != null)
                Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Rebuilds the thumbnail strip from the request's photos. Each square thumbnail opens the
     * photo viewer at its own index.
     */
    private void onPhotosUpdated() {
        if (getView() == null)
            return;

        int photoCount = 0;
        if (mEditedRequest != null && mEditedRequest.getPhotos() != null)
            photoCount = mEditedRequest.getPhotos().size();

        final LinearLayout attachmentView = getView().findViewById(R.id.container_fragment_maintenance_request_photos);
        attachmentView.removeAllViews();

        // Thumbnails are squares of the extra-large button height. Each gets the home-tile padding
        // as margin on all four sides.
        final int shortSize = (int) getResources().getDimension(R.dimen.button_height_2_extra_large);
        final int padding = (int) getResources().getDimension(R.dimen.tile_home_padding);

        for (int i = 0; i < photoCount; i++) {
            final Photo photo = mEditedRequest.getPhotos().get(i);
            final ImageView attachmentImage = new ImageView(getActivity());
            attachmentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            attachmentImage.setLayoutParams(new LinearLayout.LayoutParams(shortSize, shortSize));
            attachmentImage.setContentDescription(getString(R.string.wo_photos_acc));
            final int finalI = i;
            attachmentImage.setOnClickListener(view -> {
                if (getFragmentManager() == null)
                    return;

                // Back-confirmation is switched off, so returning from the photo viewer does not
                // ask for confirmation.
                if (getActivity() instanceof CommonActivity)
                    ((CommonActivity) getActivity()).setNeedsBackConfirm(false);

                // The viewer gets the request's photo list and the tapped index. Its deletions
                // come back through onPhotoDeleted because this fragment is its target.
                final PhotoFragment photoFragment = PhotoFragment.newInstance(mEditedRequest.getPhotos(), finalI);
                photoFragment.setTargetFragment(RequestNewFragment.this, 0);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container_activity_common_content, photoFragment, "bulletin_board_photo_fragment");
                transaction.addToBackStack("bulletin_board_photo_fragment");
                transaction.commit();
            });

            ((LinearLayout.LayoutParams) attachmentImage.getLayoutParams()).setMargins(padding, padding, padding, padding);
            try {
                // If a thumbnail fails to decode, the error is logged and that ImageView stays
                // blank; the other thumbnails still draw.
                attachmentImage.setImageBitmap(com.evremex.systems.rentcafe.resident.adcp.utils.Common.decodeBitmap(getActivity(), photo.getEncodedPhotoString(), shortSize, shortSize));
            } catch (Exception e) {
                com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
            }

            attachmentView.addView(attachmentImage);
        }

        // Enable / disable the button
        mAddPhotoButton.setVisibility(!mResidentProfile.canAddWorkOrderAttachment() && mRequestType == com.evremex.systems.rentcafe.resident.adcp.utils.Common.RequestType.Maintenance || mEditedRequest.getPhotos().size() >= 5 ? View.GONE : View.VISIBLE);
    }

    /**
     * Draws one play icon for each recording, up to count. Tapping an icon opens the player for
     * that index.
     */
    private void onRecordingCountUpdated(final int count) {
        if (getActivity() == null || getView() == null)
            return;

        // Clear and update the count
        final LinearLayout attachmentImageLayout = getView().findViewById(R.id.container_fragment_maintenance_request_voice_memo);
        attachmentImageLayout.removeAllViews();

        final int padding = (int) getResources().getDimension(R.dimen.tile_home_padding);
        final int size = (int) getResources().getDimension(R.dimen.button_height_2_extra_large);
        for (int i = 0; i < count; i++) {
            final ImageView attachmentImage = new ImageView(getContext());
            attachmentImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_request_recorder_play));
            attachmentImage.setBackgroundColor(ColorManager.getInstance().getColor(getContext(), R.color.c_dark));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(padding, padding, padding, padding);
            attachmentImage.setLayoutParams(params);
            final int finalI = i;
            attachmentImage.setOnClickListener(view -> showRecordingDialog(finalI));

            attachmentImageLayout.addView(attachmentImage);
        }

        // The voice button is offered only while the request has no recording and the profile
        // allows attachments.
        final boolean canAddRecording = mEditedRequest.getRecordings().size() < 1 && mResidentProfile.canAddWorkOrderAttachment();
        mAddVoiceMemoButton.setVisibility(canAddRecording ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears the unit and occupant, then collects the names of units that have a name, together
     * with all their occupants. Each list gets a leading blank choice when it is non-empty, and an
     * empty list hides its dropdown.
     */
    private void onPropertyUpdated() {
        // Check the properties
        if (mEditedRequest != null && mEditedRequest.getProperty() != null && mEditedRequest.getPropertyName() != null && mEditedRequest.getPropertyName().length() != 0) {
            // Clear the unit and occupant
            mEditedRequest.setUnitId("");
            mEditedRequest.setUnitName("");
            mEditedRequest.setOccupantId("");
            mEditedRequest.setOccupantName("");
            mUnitDropDown.clearSelected();
            mOccupantDropDown.clearSelected();

            // Update occupants
            ArrayList<String> units = new ArrayList<>();
            ArrayList<String> occupants = new ArrayList<>();
            // For example, unit "A" with occupants X and Y plus an unnamed unit with occupant Z
            // gives units "", "A" and occupants "", X, Y. Z is skipped because its unit has no
            // name.
            for (RequestUnit u : mEditedRequest.getProperty().getUnits()) {
                if (u.getUnitName() != null && u.getUnitName().length() > 0) {
                    units.add(u.getUnitName());

                    // The occupant order follows the key iteration order of each unit's occupant
                    // map.
                    for (String occKey : u.getOccupants().keySet()) {
                        occupants.add(u.getOccupants().get(occKey));
                    }
                }
            }

            if (units.size() > 0)
                units.add(0, "");

            if (occupants.size() > 0)
                occupants.add(0, "");

            mUnitDropDown.setOptions(units);
            mUnitDropDown.setVisibility(units.size() > 0 ? View.VISIBLE : View.GONE);
            mOccupantDropDown.setOptions(occupants);
            mOccupantDropDown.setVisibility(occupants.size() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * With a property set, rebuilds the occupant list from the selected unit, or from all named
     * units when no unit is set. Without a property, clears the unit and occupant.
     */
    private void onUnitUpdated() {
        if(mEditedRequest == null)
            return;

        // Check the properties and units
        if (mEditedRequest.getProperty() != null && mEditedRequest.getPropertyName() != null && mEditedRequest.getPropertyName().length() != 0) {
            // Update occupants
            ArrayList<String> occupants = new ArrayList<>();

            // Get only the occupants by that unit
            if(mEditedRequest.getUnit() != null) {
                for(String occKey : mEditedRequest.getUnit().getOccupants().keySet())
                    occupants.add(mEditedRequest.getUnit().getOccupants().get(occKey));
            } else {
                for(RequestUnit u : mEditedRequest.getProperty().getUnits()) {
                    if(u.getUnitName() != null && u.getUnitName().length() > 0) {
                        for (String occKey : u.getOccupants().keySet())
                            occupants.add(u.getOccupants().get(occKey));
                    }
                }
            }

            // Set the currently looked up occupant
            final String oldOccupantName = mEditedRequest.getOccupantName();
            // The current occupant stays only when the new list contains that exact name. For
            // example, "X" is kept if the chosen unit lists X, and cleared otherwise.
            if (oldOccupantName != null && mEditedRequest.getOccupantName().length() > 0) {
                boolean occFoundInUnit = false;
                for(String occName : occupants) {
                    if(occName.equals(mEditedRequest.getOccupantName())) {
                        occFoundInUnit = true;
                        break;
                    }
                }

                // Clear the occupant if not found
                if(!occFoundInUnit) {
                    mEditedRequest.setOccupantId("");
                    mEditedRequest.setOccupantName("");
                    mOccupantDropDown.clearSelected();
                }
            } else {
                mEditedRequest.setOccupantId("");
                mEditedRequest.setOccupantName("");
                mOccupantDropDown.clearSelected();
            }

            // These options get no leading blank choice, unlike the list built in
            // onPropertyUpdated.
            mOccupantDropDown.setOptions(occupants);
            mOccupantDropDown.setVisibility(occupants.size() > 0 ? View.VISIBLE : View.GONE);
        } else {
            mEditedRequest.setUnit(null);
            mEditedRequest.setUnitId("");
            mEditedRequest.setUnitName("");
            mEditedRequest.setOccupantId("");
            mEditedRequest.setOccupantName("");
            mUnitDropDown.clearSelected();
            mOccupantDropDown.clearSelected();
        }
    }

    @Override
    public boolean hasAudioPermission() {
        // Below API 23, permissions are granted at install time, so the check passes. It also
        // passes when there is no activity to check against.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || getActivity() == null || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean canAddNewRecording() {
        // Allows at most one recording per request.
        return mEditedRequest.getRecordings().size() < 1;
    }

    @Override
    public void requestAudioPermission() {
        // Request code 3 brings the result to onRequestPermissionsResult, which starts
        // mRecorderView when the permission is granted.
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 3);
    }

    @Override
    public void onRecorderStartedRecording() {
        // Hides the keyboard. It then stops any recording player found in the voice memo
        // container, so playback and recording do not overlap.
        com.evremex.systems.rentcafe.resident.adcp.utils.Common.hideSoftKeyboard(getActivity());
        if(getView() != null) {
            final LinearLayout attachmentImageLayout = getView().findViewById(R.id.container_fragment_maintenance_request_voice_memo);
            if(attachmentImageLayout != null) {
                for (int i = 0; i < attachmentImageLayout.getChildCount(); i++) {
                    if (attachmentImageLayout.getChildAt(i) != null && attachmentImageLayout.getChildAt(i) instanceof RequestRecordingView)
                        ((RequestRecordingView) attachmentImageLayout.getChildAt(i)).stopPlaying();
                }
            }
        }
    }

    @Override
    public void onRecorderSavedRecording(final RequestRecording recording) {
        // The recording is added on every save. The count strip is redrawn only when the dialog
        // was opened for a new recording.
        mEditedRequest.getRecordings().add(recording);

        // Update the count
        if (mIsNewRecording)
            onRecordingCountUpdated(mEditedRequest.getRecordings().size());

        // Set the button
        if (getView() != null)
            mAddVoiceMemoButton.setVisibility(mEditedRequest.getRecordings().size() < 1 && mResidentProfile.canAddWorkOrderAttachment() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPlayerDeletedRecording(final int index) {
        if (getView() == null)
            return;

        try {
            // Removes only an index that is in range, then redraws. The button and the dialog
            // dismissal are handled either way.
            if (mEditedRequest.getRecordings().size() > index) {
                mEditedRequest.getRecordings().remove(index);
                onRecordingCountUpdated(mEditedRequest.getRecordings().size());
            }

            mAddVoiceMemoButton.setVisibility(mEditedRequest.getRecordings().size() < 1 ? View.VISIBLE : View.GONE);

            // Dismiss the recording dialog
            if (mRecordingDialog != null)
                mRecordingDialog.dismiss();
        } catch (Exception e) {
            com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
        }
    }

    // Shows the recorder for a new recording (negative index) or the player for an existing one
    private void showRecordingDialog(final int index) {
        // Abort on invalid environment
        if (getActivity() == null || getActivity().isFinishing())
            return;

        // Create the dialog
        if (mRecordingDialog != null) {
            // Cancels any earlier dialog first, so only one recording dialog exists at a time.
            mRecordingDialog.cancel();
            mRecordingDialog = null;
        }

        mRecordingDialog = new Dialog(getActivity(), R.style.PaymentConfirmationDialog);
        // The listeners capture this local reference, so they act on this dialog even after
        // mRecordingDialog points to a newer one.
        final Dialog dialog = mRecordingDialog;
        mRecordingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mRecordingDialog.setContentView(R.layout.dialog_record_container);
        if (mRecordingDialog.getWindow() != null)
            mRecordingDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Set the controls
        final TextView btnNegative = mRecordingDialog.findViewById(R.id.btn_dialog_record_container_negative);

        // Get the recorder view
        LinearLayout container = mRecordingDialog.findViewById(R.id.section_dialog_record_container_recorder_view);
        View v = null;

        // Check for a new recording
        mIsNewRecording = index < 0;
        boolean canDelete = false;
        // A new recording gets a recorder view. An existing index that is in range gets a player,
        // and it can be deleted only when its recording reports isNew.
        if (mIsNewRecording) {
            mRecorderView = new RequestRecorderView(getContext());
            mRecorderView.setRequestRecorderListener(this);
            mRecorderView.setBackgroundColor(ColorManager.getInstance().getColor(getContext(), R.color.background_dark_content));
            v = mRecorderView;
            container.addView(v);
        } else if (mEditedRequest != null && mEditedRequest.getRecordings() != null && mEditedRequest.getRecordings().size() > 0 && mEditedRequest.getRecordings().size() > index) {
            final RequestRecording recording = mEditedRequest.getRecordings().get(index);
            canDelete = recording != null && recording.isNew();
            final RequestRecordingView recordingView = new RequestRecordingView(getContext());
            v = recordingView;
            recordingView.setPlayerListener(this);
            recordingView.setRecording(recording, index);
            recordingView.setBackgroundColor(ColorManager.getInstance().getColor(getContext(), R.color.background_dark_content));
            container.addView(recordingView);
        }

        // Set the listeners
        btnNegative.setText(getString(!mIsNewRecording && canDelete ? R.string.delete : R.string.cancel));
        btnNegative.setContentDescription(getString(android.R.string.no));
        final View view1 = v;
        btnNegative.setOnClickListener(view12 -> {
            // Check for a new recording
            if (mIsNewRecording) {
                if (view1 != null) {
                    if (view1 instanceof RequestRecorderView)
                        ((RequestRecorderView) view1).stopRecording();
                    else
                        ((RequestRecordingView) view1).stopPlaying();
                    mEditedRequest.getRecordings().clear();
                    onRecordingCountUpdated(mEditedRequest.getRecordings().size());
                }
            } else if (mEditedRequest != null && mEditedRequest.getRecordings() != null && mEditedRequest.getRecordings().size() > 0 && mEditedRequest.getRecordings().size() > index) {
                final RequestRecording recording = mEditedRequest.getRecordings().get(index);
                if (recording != null && recording.isNew()) {
                    // Deleting an existing recording closes this dialog and asks for confirmation.
                    // OK removes the recording through onPlayerDeletedRecording, and cancel only
                    // dismisses.
                    dialog.cancel();
                    com.evremex.systems.rentcafe.resident.adcp.utils.Common.createWarningDialog(getActivity(), "", getString(R.string.wo_recording_delete), getString(android.R.string.ok), getString(android.R.string.cancel), (dialogInterface, selectedOption) -> {
                        onPlayerDeletedRecording(index);
                    }, (dialogInterface, selectedOption) -> dialog.dismiss());
                    return;
                }
            }

            dialog.cancel();
        });

        // Set the controls
        final TextView btnPositive = mRecordingDialog.findViewById(R.id.btn_dialog_record_container_positive);
        btnPositive.setText(getString(R.string.done));
        btnPositive.setContentDescription(getString(android.R.string.yes));
        // Done stops the recorder or the player, redraws the count from the request, and closes
        // the dialog.
        btnPositive.setOnClickListener(view13 -> {
            if (view1 != null) {
                // Dismiss and save the recording
                if (view1 instanceof RequestRecorderView) {
                    ((RequestRecorderView) view1).stopRecording();
                } else {
                    ((RequestRecordingView) view1).stopPlaying();
                }

                onRecordingCountUpdated(mEditedRequest.getRecordings().size());
            }
            dialog.dismiss();
        });

        mRecordingDialog.show();
    }

    @Override
    public void refreshWebData() {
        // No action needs to be taken
    }

    @Override
    public void onCancelWebData() {
        // Hides the progress dialog and leaves the form, but only while attached to a
        // CommonActivity with a view.
        if (getActivity() instanceof CommonActivity && getView() != null) {
            com.evremex.systems.rentcafe.resident.adcp.utils.Common.hideProgressDialog(getActivity());
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onPhotoDeleted(ArrayList<Photo> photos) {
        // Update the list
        if (mEditedRequest != null) {
            // The photo list is cleared and refilled in place with the viewer's remaining photos,
            // so the request keeps the same list object.
            mEditedRequest.getPhotos().clear();
            mEditedRequest.getPhotos().addAll(photos);
            onPhotosUpdated();
        }
    }

    /**
     * Encodes the camera file at the given path to Base64 within a 1024×1024 bound. The result is
     * added to the request as a new photo.
     */
    private class RequestPhotoEncodeFromFileTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected String doInBackground(final String... params) {
            String encodedPhoto = "";
            try {
                if(params.length > 0)
                    encodedPhoto = com.evremex.systems.rentcafe.resident.adcp.utils.Common.imageFileToBase64String(params[0], 1024, 1024);
            } catch(Throwable e) {
                com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
                // Any Throwable cancels the task. AsyncTask then calls onCancelled instead of
                // onPostExecute, which only hides the loading dialog.
                cancel(true);
            }

            return encodedPhoto;
        }

        @Override
        protected void onPostExecute(final String encodedPhoto) {
            try {
                com.evremex.systems.rentcafe.resident.adcp.utils.Common.hideProgressDialog(getActivity());
                final Photo requestPhoto = new Photo();
                requestPhoto.setIsNew(true);
                requestPhoto.setEncodedPhotoString(encodedPhoto);
                mEditedRequest.getPhotos().add(requestPhoto);
                onPhotosUpdated();
            } catch (Exception e) {
                com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
                if (getView() != null)
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            com.evremex.systems.rentcafe.resident.adcp.utils.Common.hideProgressDialog(getActivity());
        }
    }

    /**
     * Encodes a decoded gallery bitmap to Base64 within a 1024×1024 bound. Only a non-empty result
     * is added as a new photo.
     */
    private class RequestPhotoEncodeFromBitmapTask extends AsyncTask<Bitmap, Void, String> {
        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected String doInBackground(final Bitmap... params) {
            String encodedPhoto = "";
            try {
                if(params != null && params.length > 0)
                    encodedPhoto = com.evremex.systems.rentcafe.resident.adcp.utils.Common.bitmapToBase64String(params[0], 1024, 1024);
            } catch(Throwable e) {
                com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
                cancel(true);
            }

            return encodedPhoto;
        }

        @Override
        protected void onPostExecute(final String encodedPhoto) {
            try {
                com.evremex.systems.rentcafe.resident.adcp.utils.Common.hideProgressDialog(getActivity());
                if(encodedPhoto != null && encodedPhoto.length() > 0) {
                    final Photo requestPhoto = new Photo();
                    requestPhoto.setIsNew(true);
                    requestPhoto.setEncodedPhotoString(encodedPhoto);
                    mEditedRequest.getPhotos().add(requestPhoto);
                }

                // The thumbnails are redrawn even when no photo was added.
                onPhotosUpdated();
            } catch(Throwable e) {
                com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
                if(getView() != null)
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            com.evremex.systems.rentcafe.resident.adcp.utils.Common.hideProgressDialog(getActivity());
        }
    }

    /**
     * Fetches the option lists, user-defined fields, properties and narratives for this request
     * type. On success it stores them in the request and refreshes the form.
     */
    private class RequestLookupTask extends AsyncTask<Void, Void, Void> {
        private final RequestLookupWs mWebService = new RequestLookupWs();

        @Override
        protected void onPreExecute() {
            // Marked as not completed while the lookup is running. Only a successful onPostExecute
            // sets the flag back to true.
            mHasCompletedRequestLookupTask = false;

            if(getView() != null)
                getView().announceForAccessibility(getString(R.string.loading_content));

            showLoadingDialog();
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                // Errors are recorded on the web-service object before cancelling: a resident
                // exception as an error message, a certificate failure as CERTIFICATE_ERROR.
                // onCancelled then reads them.
                mWebService.getRequestLookup(getActivity(), mRequestType);
            } catch(RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch(RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if(getView() == null)
                    return;

                getView().announceForAccessibility(getString(R.string.loading_finished));

                com.evremex.systems.rentcafe.resident.adcp.utils.Common.hideProgressDialog(getActivity());

                // Reset values
                mEditedRequest.setPriorities(null);
                mEditedRequest.setCategories(null);
                mEditedRequest.setSubcategories(null);
                mEditedRequest.setAllSubcategories(null);
                mEditedRequest.setLocations(null);

                // A timeout logs the user out. A non-empty error message shows the fatal dialog.
                // Only a clean result fills the request and runs updateUI.
                if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    Common.timeoutLogout(getActivity());
                else if(mWebService.getErrorMessage().length() > 0)
                    showFatalErrorMessage();
                else {
                    // Setting this flag means saved state will skip the lookup when the fragment
                    // is recreated.
                    mHasCompletedRequestLookupTask = true;
                    mEmergencyCustomNarrative = mWebService.getEmergencyCustomNarrative();

                    mEditedRequest.setPriorities(mWebService.getPriorities());
                    mEditedRequest.setCategories(mWebService.getCategories());
                    mEditedRequest.setAllSubcategories(mWebService.getAllSubcategories());
                    mEditedRequest.setLocations(mWebService.getLocations());
                    mEditedRequest.setUserDefinedFields(mWebService.getUserDefinedFields());
                    mEditedRequest.setProperties(mWebService.getProperties());
                    updateUI();
                }

                // For a maintenance request, the bar text is the formatted web-service narrative
                // followed by the formatted profile narrative. A leasing-office request uses the
                // leasing narrative as it comes.
                if (getActivity() instanceof CommonActivity) {
                    // Update the bottom menu bar
                    mCustomNarrative = mRequestType == com.evremex.systems.rentcafe.resident.adcp.utils.Common.RequestType.Maintenance ? Formatter.formatCustomNarrative(mWebService.getMaintenanceCustomNarrative()) + Formatter.formatCustomNarrative(mResidentProfile.getMaintenanceCustomNarrative()) : mWebService.getLeasingOfficeCustomNarrative();
                    ((CommonActivity) getActivity()).getBottomMenuBar().setVisibility(mCustomNarrative != null && mCustomNarrative.length() > 0 ? View.VISIBLE : View.GONE);
                    ((CommonActivity) getActivity()).getBottomMenuBar().getActionButton().setVisibility(View.GONE);
                    ((CommonActivity) getActivity()).getBottomMenuBar().setNarrativeText(mCustomNarrative);
                }

                // The options menu is rebuilt once the data has arrived.
                if(getActivity() != null && !getActivity().isFinishing())
                    getActivity().invalidateOptionsMenu();
            } catch(Throwable e) {
                com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
                showFatalErrorMessage();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Ignores cancellation when the fragment is detached or this task was replaced. A
                // lookup cancelled by onStop already had mLookupTask set to null, so its callback
                // returns here silently.
                if(!isAdded() || mLookupTask != this)
                    return;

                // A certificate failure shows an alert whose callback starts a fresh lookup. Every
                // other failure shows the fatal dialog.
                if(mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    com.evremex.systems.rentcafe.resident.adcp.utils.Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mLookupTask = new RequestLookupTask();
                        mLookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else
                    showFatalErrorMessage();
            } catch (Throwable e) {
                com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
            }
        }

        /**
         * Hides the progress dialog, then shows a one-button warning that asks the user to try
         * again.
         */
        private void showFatalErrorMessage() {
            try {
                com.evremex.systems.rentcafe.resident.adcp.utils.Common.hideProgressDialog(getActivity());
                com.evremex.systems.rentcafe.resident.adcp.utils.Common.createWarningDialog(getActivity(), "", getString(R.string.err_msg_general_try_again), getString(android.R.string.ok), "", (dialogInterface, selectedOption) -> dialogInterface.dismiss(), null);
            } catch (Exception e) {
                com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
            }
        }
    }

    /**
     * Sends the filled request to the create web service. Depending on the outcome it shows the
     * success or failure confirmation, logs out on timeout, or offers a retry after a certificate
     * error.
     */
    private class CreateRequestTask extends AsyncTask<Void, Void, Void> {
        // Web Service
        private final RequestCreateWs mWebService = new RequestCreateWs();
        private final Dialog mProgressDialog;

        public CreateRequestTask() {
            super();
            // The progress dialog is shown in the constructor and kept. onCancelled dismisses this
            // instance directly, while onPostExecute hides it through the shared helper.
            mProgressDialog = showLoadingDialog();
        }

        @Override
        protected void onPreExecute() {
            try {
                // Disables submit while the call runs. Both completion paths turn it back on.
                mSubmitButton.setEnabled(false);
                showLoadingDialog();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                // Errors are recorded on the web-service object in the same way as in the lookup
                // task, so that onCancelled can choose between a certificate retry and a snackbar.
                mWebService.createRequest(getActivity(), mEditedRequest, mRequestType);
            } catch(RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch(RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                mSubmitButton.setEnabled(true);
                com.evremex.systems.rentcafe.resident.adcp.utils.Common.hideProgressDialog(getActivity());
                // A timeout logs out. An empty error message counts as success and stores the
                // returned code on the request. Any other message shows the failure confirmation.
                if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    Common.timeoutLogout(getActivity());
                else if (mWebService.getErrorMessage().length() == 0) {
                    mEditedRequest.setCode(mWebService.getCode());

                    // The success dialog and analytics event happen only while the fragment still
                    // has a view and neither this task nor the fragment was cancelled or detached.
                    if (getView() != null && !isCancelled() && !isDetached()) {
                        com.evremex.systems.rentcafe.resident.adcp.utils.Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.WorkOrderCreated.name());
                        showConfirmationWindow(true);
                    }
                } else if (!isCancelled() && !isDetached())
                    showConfirmationWindow(false);
            } catch(Exception e) {
                com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
                try {
                    if (getView() != null && !isDetached())
                        showConfirmationWindow(false);
                } catch(Exception e1) {
                    com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e1);
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Does nothing once the view is gone or the fragment is detached, because the
                // button and snackbar need a live view.
                if(getView() == null || !isAdded())
                    return;

                mSubmitButton.setEnabled(true);
                if(mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();

                // On a certificate error, the alert's callback creates and starts a new create
                // task, replacing mCreateRequestTask. Any other cancellation shows the generic
                // error snackbar.
                if(mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    com.evremex.systems.rentcafe.resident.adcp.utils.Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mCreateRequestTask = new CreateRequestTask();
                        mCreateRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            } catch (Exception e) {
                com.evremex.systems.rentcafe.resident.adcp.utils.Common.logException(e);
            }
        }
    }
}
