/*
 * Shows one bank account in a fragment that runs in new, view or edit mode, and saves, deletes,
 * verifies or submits it through background web-service tasks. onCreate picks the mode from the
 * arguments and the resident profile and keeps two copies of the account. mBankAccount drives the
 * display and the delete, verify and submit calls, while the clone mEditedBankAccount collects
 * form values for saving. onCreateView wires the controls and their per-country validation rules,
 * then setUpForMode lays the screen out for the mode. Menu items and the action button switch
 * modes or start tasks, and each task ends by reporting an error, offering a retry or returning
 * through backAndRefresh.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.adcp.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconTextView;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.FormValidator;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentAccountGetInternationalWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentBankAccountDeleteWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentBankAccountSetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentBankAccountSubmitWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentBankAccountVerifyWs;

import java.math.BigDecimal;

/**
 * Runs under either PaymentMakeOneTimeActivity or BlankActivity, and several paths branch on which
 * one is the host. The action button saves or deletes only under these two hosts.
 * showProgressDialog uses the one-time payment host's own dialog and falls back to the common one
 * otherwise. backAndRefresh asks whichever of the two hosts is present to reload its data after
 * going back.
 */
public class PaymentAccountBankFragment extends Fragment {

    public final static String FRAGMENT_NAME = "fragment_payment_account_bank";
    /**
     * Values for mFragmentMode. NEW_MODE is the field's default and stays when no account arrives
     * in the arguments, VIEW_MODE is set when one does, and EDIT_MODE is entered only from the
     * edit menu item.
     */
    private final static int NEW_MODE = 0;
    private final static int VIEW_MODE = 1;
    private final static int EDIT_MODE = 2;
    /**
     * Argument key under which newInstance stores the serialized account and onCreate reads it
     * back.
     */
    private final static String BUNDLE_KEY_BANK_ACCOUNT = "bundle_key_bank_account";
    private final static String BUNDLE_KEY_MODE = "bundle_key_mode";
    /**
     * One handle per kind of background task. Starting a task cancels the previous run of the same
     * kind, and onStop cancels whichever of the five are still held.
     */
    private BankAccountSubmitTask mSubmitTask;
    private BankAccountVerifyTask mVerifyTask;
    private BankAccountDeleteTask mDeleteTask;
    private BankAccountGetInternationalTask mGetTask;
    private BankAccountSetTask mSaveTask;
    private TextView mHeaderSubtitle;
    private View mInfoButton;
    private IconTextView mSavingSelect;
    private IconTextView mCheckingSelect;
    private Button mVerifyButton;
    private FormEditText mAccountName;
    private FormEditText mBankName;
    private FormEditText mAccountNumber;
    private FormEditText mAccountNumberConfirm;
    private FormEditText mRoutingNumber;
    private FormEditText mRoutingNumberConfirm;
    private FormEditText mTransitNumber;
    private FormEditText mTransitNumberConfirm;
    private FormEditText mInstitutionNumber;
    private FormEditText mInstitutionNumberConfirm;
    private FormEditText mNotes;
    private FormEditText mVerificationStatus;
    private FormEditText mCreationDate;
    private FormEditText mVerificationDate;
    private FormEditText mRejectReason;
    private Button mActionButton;
    private BottomMenuBar mBottomMenuBar;
    /**
     * Account as passed in or freshly created. It backs the displayed values, is what the delete,
     * verify and submit tasks send, and is what the get-international task fills. Its id (0 or
     * less for an unsaved account) also picks the wording after a save.
     */
    private BankAccount mBankAccount;
    /**
     * Clone taken in onCreate after the country code is set. saveBankAccount copies the form into
     * it, and the set task sends it to the web service.
     */
    private BankAccount mEditedBankAccount;
    /**
     * Tracks the controls added near the end of onCreateView. Its validity drives the action
     * button's opacity and the save paths, and setUpViewMode and setUpEditMode switch it off and
     * on.
     */
    private FormValidator mFormValidator;
    private int mFragmentMode = NEW_MODE;
    /**
     * Starts at 0 (no type chosen); the savings selector sets 1 and the checking selector sets 2.
     * The action button refuses to save while it is 0, and saveBankAccount maps 1 to Saving and
     * any other value to Checking.
     */
    private int mSelectedAccountType = 0;
    /**
     * The check-sample dialog opened by the info button, kept so the next tap can cancel it before
     * another one opens.
     */
    private Dialog mCheckSampleDialog;
    private TextView mAccountType;

    /**
     * Passing null still stores the key with a null value. onCreate then reads null and treats the
     * screen as a new account, just like missing arguments.
     */
    public static PaymentAccountBankFragment newInstance(final BankAccount pBankAccount) {
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_BANK_ACCOUNT, pBankAccount);

        PaymentAccountBankFragment fragment = new PaymentAccountBankFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called, which provide the
        // edit and save items this fragment reacts to.
        this.setHasOptionsMenu(true);

        if (this.getArguments() != null && this.getArguments().containsKey(BUNDLE_KEY_BANK_ACCOUNT)) {
            this.mBankAccount = (BankAccount) this.getArguments().getSerializable(BUNDLE_KEY_BANK_ACCOUNT);
        }

        // No account means a new one is being added. Its verification status is seeded from the
        // profile: NeedsVerify when ACH verification is on, NA otherwise.
        if (this.mBankAccount == null) {
            this.mBankAccount = new BankAccount();

            ResidentProfile residentProfile = Common.getResidentProfile(this.getActivity());

            // International residents cannot add an account here, so the back stack is popped.
            // popBackStack is asynchronous, so the rest of onCreate still runs, the mode stays at
            // its NEW_MODE default, and the new account keeps whatever status BankAccount starts
            // with.
            if (residentProfile.isInternational()) {
                if (this.getFragmentManager() != null) {
                    this.getFragmentManager().popBackStack();
                }
            }

            else {
                this.mBankAccount.setVerificationStatus(residentProfile.isUsingAchVerification() ? Common.PaymentBankVerificationStatus.NeedsVerify : Common.PaymentBankVerificationStatus.NA);
                this.mFragmentMode = NEW_MODE;
            }

        }

        else {
            // A supplied account always opens read-only first. Edit mode can only be reached later
            // through the edit menu item.
            this.mFragmentMode = VIEW_MODE;
        }

        String resCountryCode = Common.getResidentProfile(this.getActivity()).getCountryCode();

        // The resident's country overrides any code the account carried. It is set before cloning
        // so both copies hold it.
        this.mBankAccount.setCountryCode(resCountryCode);
        this.mEditedBankAccount = this.mBankAccount.clone();

        // Only accounts with status NA whose resident country code equals "ca" (case ignored)
        // fetch extra details. The task writes into mBankAccount, not the clone taken just above,
        // and on success redraws through setUpForMode. Any earlier run is cancelled first.
        if ("ca".equalsIgnoreCase(resCountryCode) && this.mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NA) {
            if (this.mGetTask != null) {
                this.mGetTask.cancel(true);
            }

            this.mGetTask = new BankAccountGetInternationalTask();
            this.mGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Builds the whole form once per view. Every control gets its visibility, content description
     * and validation rule for the resident's country, the controls are registered with the
     * validator, and only then does setUpForMode apply the current mode.
     */
    @Override
    public View onCreateView(final LayoutInflater pInflater, final ViewGroup pContainer, final Bundle pSavedInstanceState) {
        // inflate the main fragment view
        View rootView = pInflater.inflate(R.layout.fragment_payment_account_add, pContainer, false);

        ResidentProfile resProfile = Common.getResidentProfile(this.getActivity());
        String resCountryCode = resProfile.getCountryCode();
        // A null or empty country code counts as US, so the US layout with routing fields is the
        // fallback. For example, null and "US" both give true, while "ca" gives false.
        boolean isCountryUS = (resCountryCode == null || resCountryCode.length() == 0 || resCountryCode.equalsIgnoreCase("us"));

        this.mFormValidator = new FormValidator(this.getActivity());

        // The bottom bar's floating action button is hidden. The bar only carries the narrative
        // text set in onActivityCreated and setUpEditMode.
        this.mBottomMenuBar = rootView.findViewById(R.id.bmb_fragment_payment_account_bank_menu);
        FloatingActionButton actionButton = this.mBottomMenuBar.getActionButton();
        actionButton.setVisibility(View.GONE);

        // header
        TextView headerTitle = rootView.findViewById(R.id.lbl_fragment_payment_account_bank_title);
        headerTitle.setText(this.getString(R.string.payment_account_ach).toUpperCase());
        headerTitle.setTextColor(ColorManager.getInstance().getColor(this.getActivity(), R.color.secondary));
        this.mHeaderSubtitle = rootView.findViewById(R.id.lbl_fragment_payment_account_bank_subtitle);
        // Only when Common.IS_QA is set do controls get their acc_id content descriptions. The
        // same guard repeats for most controls below.
        if (Common.IS_QA) {
            this.mHeaderSubtitle.setContentDescription(this.getString(R.string.acc_id_general_header_detail));
            headerTitle.setContentDescription(this.getString(R.string.acc_id_general_header_title));
        }

        this.mInfoButton = rootView.findViewById(R.id.img_fragment_payment_account_bank_info);
        if (Common.IS_QA) {
            this.mInfoButton.setContentDescription(this.getString(R.string.acc_id_info));
        }

        // Only an initial value. setUpViewMode, setUpEditMode and setUpNewMode each set this
        // visibility again when they run.
        this.mInfoButton.setVisibility((this.mBankAccount.getVerificationStatus() != Common.PaymentBankVerificationStatus.InProgress && !resProfile.isInternational()) ? View.VISIBLE : View.GONE);
        this.mInfoButton.setOnClickListener(view -> {
                    // Cancels a sample dialog still held from an earlier tap, so at most one is
                    // tracked at a time.
                    if (this.mCheckSampleDialog != null) {
                        this.mCheckSampleDialog.cancel();
                        this.mCheckSampleDialog = null;
                    }

                    final Dialog dialog = new Dialog(this.getActivity(), R.style.PaymentConfirmationDialog);

                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    LinearLayout layout = new LinearLayout(this.getActivity());
                    layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // An alpha of 200 out of 255 gives a mostly opaque black backdrop behind the
                    // sample image.
                    layout.setBackgroundColor(Color.argb(200, 0, 0, 0));

                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
                    layoutParams.gravity = Gravity.CENTER;
                    layout.setPadding(this.getActivity().getResources().getDimensionPixelSize(R.dimen.tile_home_padding), this.getActivity().getResources().getDimensionPixelSize(R.dimen.tile_home_padding), this.getActivity().getResources().getDimensionPixelSize(R.dimen.tile_home_padding), this.getActivity().getResources().getDimensionPixelSize(R.dimen.tile_home_padding));

                    // US residents see the US check sample. Every other country, not only Canada,
                    // gets the second image.
                    Drawable checkSample = ContextCompat.getDrawable(this.getActivity(), isCountryUS ? R.drawable.img_check_sample : R.drawable.img_check_sample_ca);

                    ImageView checkSampleImage = new ImageView(this.getActivity());

                    checkSampleImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    checkSampleImage.setImageDrawable(checkSample);
                    checkSampleImage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    ((LinearLayout.LayoutParams) checkSampleImage.getLayoutParams()).gravity = Gravity.CENTER;
                    checkSampleImage.setBackgroundColor(ColorManager.getInstance().getColor(this.getActivity(), android.R.color.white));

                    layout.addView(checkSampleImage);

                    dialog.setContentView(layout);

                    // getWindow can return null, so the full-screen size is applied only when a
                    // window exists.
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    }
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    // Tapping the backdrop or the image cancels the dialog and forgets it. Closing
                    // it another way leaves the field set, and the next info tap then cancels that
                    // already closed dialog before opening a new one.
                    layout.setOnClickListener(view1 -> {
                        dialog.cancel();

                        this.mCheckSampleDialog = null;
                    });
                    dialog.show();

                    this.mCheckSampleDialog = dialog;
                }

        );

        // account type
        this.mSavingSelect = rootView.findViewById(R.id.btn_fragment_payment_account_bank_savings);
        this.mSavingSelect.setContentDescription(this.getString(Common.IS_QA ? R.string.acc_id_payment_account_ach_type_savings : R.string.payment_account_ach_saving));
        this.mSavingSelect.setIconFilter(-1);
        this.mSavingSelect.setIconFilter(-1);
        this.mSavingSelect.setSelected(false);
        this.mSavingSelect.setAlpha(1);
        // Reports the selector to accessibility services with the Button class name, so it is
        // announced as a button. The checking selector below gets the same delegate.
        this.mSavingSelect.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(final View host, final AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);

                info.setClassName(android.widget.Button.class.getName());
            }
        });
        // Choosing savings records type 1, marks this selector selected, and recolors both: the
        // success color on the chosen one and the normal clickable color on the other. The
        // checking listener mirrors this with type 2.
        this.mSavingSelect.setOnClickListener(view -> {
                    this.mSelectedAccountType = 1;
                    this.mSavingSelect.setSelected(true);
                    this.mCheckingSelect.setSelected(false);

                    Common.setDrawableBackgroundColor(this.getActivity(), this.mSavingSelect.getBackground(), R.id.background_button_rounded_solid_tint_green_layer, R.color.c_success_valid);
                    Common.setDrawableBackgroundColor(this.getActivity(), this.mCheckingSelect.getBackground(), R.id.background_button_rounded_solid_tint_green_layer, R.color.background_dark_clickable);
                }

        );
        // Both selectors start in the unselected color. setUpViewMode and setUpEditMode later
        // choose one by calling performClick.
        Common.setDrawableBackgroundColor(this.getActivity(), this.mSavingSelect.getBackground(), R.id.background_button_rounded_solid_tint_green_layer, R.color.background_dark_clickable);

        this.mCheckingSelect = rootView.findViewById(R.id.btn_fragment_payment_account_bank_checking);
        this.mCheckingSelect.setContentDescription(this.getString(Common.IS_QA ? R.string.acc_id_payment_account_ach_type_checkings : R.string.payment_account_ach_checking));
        this.mCheckingSelect.setIconFilter(-1);
        this.mCheckingSelect.setIconFilter(-1);
        this.mCheckingSelect.setSelected(false);
        this.mCheckingSelect.setAlpha(1);
        this.mCheckingSelect.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(final View host, final AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);

                info.setClassName(android.widget.Button.class.getName());
            }
        });
        this.mCheckingSelect.setOnClickListener(view -> {
                    this.mSelectedAccountType = 2;
                    this.mSavingSelect.setSelected(false);
                    this.mCheckingSelect.setSelected(true);

                    Common.setDrawableBackgroundColor(this.getActivity(), this.mSavingSelect.getBackground(), R.id.background_button_rounded_solid_tint_green_layer, R.color.background_dark_clickable);
                    Common.setDrawableBackgroundColor(this.getActivity(), this.mCheckingSelect.getBackground(), R.id.background_button_rounded_solid_tint_green_layer, R.color.c_success_valid);
                }

        );
        Common.setDrawableBackgroundColor(this.getActivity(), this.mCheckingSelect.getBackground(), R.id.background_button_rounded_solid_tint_green_layer, R.color.background_dark_clickable);

        // general
        this.mAccountName = rootView.findViewById(R.id.txt_fragment_payment_account_bank_name);
        if (Common.IS_QA) {
            this.mAccountName.setContentDescription(this.getString(R.string.acc_id_payment_account_ach_name));
        }
        this.mAccountName.setValidationMode(5);
        this.mAccountName.addValidationRule(pControl -> {
                    // Each rule clears its control's error list before checking, so repeated
                    // validation shows only the current messages. Every rule below does the same.
                    this.mAccountName.getValidationErrors().clear();

                    // Blank or whitespace-only input adds the required message and fails. For
                    // example, "  " trims to length 0.
                    if (this.mAccountName.getValue() == null || this.mAccountName.getValue().trim().length() == 0) {
                        this.mAccountName.getValidationErrors().add(this.getString(R.string.payment_account_ach_name_required));
                    }

                    return this.mAccountName.getValue().trim().length() > 0;
                }

        );

        this.mBankName = rootView.findViewById(R.id.txt_fragment_payment_account_bank_bank_name);
        this.mBankName.setVisibility(isCountryUS ? View.GONE : View.VISIBLE);
        this.mBankName.setValidationMode(5);
        // The bank name has only a pass or fail rule and adds no message. announceAccessibility
        // can therefore focus it but has no text to list for it.
        this.mBankName.addValidationRule(pControl -> this.mBankName.getValue().trim().length() > 0);

        this.mAccountNumber = rootView.findViewById(R.id.txt_fragment_payment_account_bank_account_number);
        this.mAccountNumber.setValidationMode(5);
        if (Common.IS_QA) {
            this.mAccountNumber.setContentDescription(this.getString(R.string.acc_id_payment_account_ach_account));
        }
        // when editing, a masked value is cleared on focus so a new number can be typed
        this.mAccountNumber.getEditText().setOnFocusChangeListener((pView, pHasFocus) -> {
                    try {
                        if (pView == this.mAccountNumber.getEditText()) {
                            // Only in edit mode does gaining focus touch the value. The text is
                            // cleared only when it contains '*', so a number typed during this
                            // session survives refocusing, while a masked prefill such as
                            // "****1234" is emptied.
                            if (pHasFocus && this.mFragmentMode == EDIT_MODE && this.mAccountNumber != null && this.mAccountNumber.getEditText() != null && this.mAccountNumber.getEditText().getText() != null) {
                                if (this.mAccountNumber.getEditText().getText().toString().contains("*")) {
                                    this.mAccountNumber.getEditText().setText("");
                                }

                                this.mAccountNumber.getEditText().requestFocus();
                            }

                            else if (!pHasFocus && this.mAccountNumber.isValidationMode(1)) {
                                // On losing focus the field validates itself only when the control
                                // reports validation mode 1.
                                this.mAccountNumber.validate();
                            }
                        }

                    }

                    catch (Exception ignored) {
                        // Any failure inside the listener is printed and swallowed, so it does not
                        // propagate out of the focus change. The other focus listeners below do
                        // the same.
                        ignored.printStackTrace();
                    }

                }

        );
        this.mAccountNumber.addValidationRule(pControl -> {
                    this.mAccountNumber.getValidationErrors().clear();

                    boolean isValid = true;

                    if (this.mAccountNumber.getValue() == null || this.mAccountNumber.getValue().length() == 0) {
                        this.mAccountNumber.getValidationErrors().add(this.getString(R.string.payment_account_ach_account_number_required));
                        isValid = false;
                    }

                    else if ("ca".equalsIgnoreCase(resCountryCode)) {
                        // Canadian account numbers must be 7 to 12 characters long. For example, a
                        // 5-digit value adds the invalid message here and fails.
                        if (this.mAccountNumber.getValue().length() < 7 || this.mAccountNumber.getValue().length() > 12) {
                            this.mAccountNumber.getValidationErrors().add(this.getString(R.string.payment_account_ach_account_number_invalid));
                            isValid = false;
                        }
                    }

                    else {
                        // Every other country, US included, accepts 3 to 16 characters, so the
                        // same 5-digit value passes.
                        if (this.mAccountNumber.getValue().length() < 3 || this.mAccountNumber.getValue().length() > 16) {
                            this.mAccountNumber.getValidationErrors().add(this.getString(R.string.payment_account_ach_account_number_invalid));
                            isValid = false;
                        }
                    }

                    // Re-checks the confirm field only if it was validated before. A fix here then
                    // updates its mismatch message without raising errors on a confirm field the
                    // user has not reached yet.
                    if (this.mAccountNumberConfirm.hasValidated()) {
                        this.mAccountNumberConfirm.validate();
                    }

                    return isValid;
                }

        );
        // Runs the same confirm re-check after any validation of the account number, not only
        // through the rule above.
        this.mAccountNumber.addOnValidateListener(pControl -> {
                    if (this.mAccountNumberConfirm.hasValidated()) {
                        this.mAccountNumberConfirm.validate();
                    }
                }

        );

        this.mAccountNumberConfirm = rootView.findViewById(R.id.txt_fragment_payment_account_bank_account_number_confirm);
        this.mAccountNumberConfirm.setValidationMode(6);
        if (Common.IS_QA) {
            this.mAccountNumberConfirm.setContentDescription(this.getString(R.string.acc_id_payment_account_ach_account_confirm));
        }
        this.mAccountNumberConfirm.addValidationRule(pControl -> {
                    this.mAccountNumberConfirm.getValidationErrors().clear();

                    // Messages are added only when the primary number is valid, so a bad primary
                    // shows a single error rather than two. The rule still fails in that case.
                    if (this.mAccountNumber.isValid()) {
                        if (this.mAccountNumberConfirm.getValue() == null || this.mAccountNumberConfirm.getValue().length() == 0) {
                            this.mAccountNumberConfirm.getValidationErrors().add(this.getString(R.string.payment_account_ach_account_number_confirm_required));
                        }

                        else if (!this.mAccountNumber.getValue().equals(this.mAccountNumberConfirm.getValue())) {
                            this.mAccountNumberConfirm.getValidationErrors().add(this.getString(R.string.payment_account_ach_account_number_confirm_mismatch));
                        }
                    }

                    // Passes only on an exact string match with a valid primary value. For
                    // example, "12345" against "12345 " fails because of the trailing space.
                    return this.mAccountNumber.isValid() && this.mAccountNumber.getValue().equals(this.mAccountNumberConfirm.getValue());
                }

        );

        this.mRoutingNumber = rootView.findViewById(R.id.txt_fragment_payment_account_bank_routing_number);
        this.mRoutingNumber.setVisibility(isCountryUS ? View.VISIBLE : View.GONE);
        if (Common.IS_QA) {
            this.mRoutingNumber.setContentDescription(this.getString(R.string.acc_id_payment_account_ach_routing));
        }
        // Outside the US the routing field is hidden, gets validation mode 0 instead of 5, and is
        // not added to the form validator.
        this.mRoutingNumber.setValidationMode(isCountryUS ? 5 : 0);
        this.mRoutingNumber.getEditText().setOnFocusChangeListener((pView, pHasFocus) -> {
                    try {
                        if (pView == this.mRoutingNumber.getEditText()) {
                            if (pHasFocus && this.mFragmentMode == EDIT_MODE && this.mRoutingNumber != null && this.mRoutingNumber.getEditText() != null && this.mRoutingNumber.getEditText().getText() != null) {
                                if (this.mRoutingNumber.getEditText().getText().toString().contains("*")) {
                                    this.mRoutingNumber.getEditText().setText("");
                                }

                                this.mRoutingNumber.getEditText().requestFocus();
                            }

                            else if (!pHasFocus && this.mRoutingNumber.isValidationMode(1)) {
                                this.mRoutingNumber.validate();
                            }
                        }

                    }

                    catch (Exception ignored) {
                        ignored.printStackTrace();
                    }

                }

        );
        this.mRoutingNumber.addValidationRule(pControl -> {
                    this.mRoutingNumber.getValidationErrors().clear();

                    if (this.mRoutingNumber.getValue() == null || this.mRoutingNumber.getValue().length() == 0) {
                        this.mRoutingNumber.getValidationErrors().add(this.getString(R.string.payment_account_ach_routing_required));
                    }

                    else if (!Formatter.isValidRoutingNumber(this.mRoutingNumber.getValue())) {
                        this.mRoutingNumber.getValidationErrors().add(this.getString(R.string.payment_account_ach_routing_invalid));
                    }

                    // Messages are added for every country, but the result is true outside the US.
                    // In the US the outcome rests entirely on Formatter.isValidRoutingNumber.
                    return !isCountryUS || Formatter.isValidRoutingNumber(this.mRoutingNumber.getValue());
                }

        );
        this.mRoutingNumber.addOnValidateListener(pControl -> {
                    if (this.mRoutingNumberConfirm.hasValidated()) {
                        this.mRoutingNumberConfirm.validate();
                    }
                }

        );

        this.mRoutingNumberConfirm = rootView.findViewById(R.id.txt_fragment_payment_account_bank_routing_number_confirm);
        this.mRoutingNumberConfirm.setVisibility(isCountryUS ? View.VISIBLE : View.GONE);
        if (Common.IS_QA) {
            this.mRoutingNumberConfirm.setContentDescription(this.getString(R.string.acc_id_payment_account_ach_routing_confirm));
        }
        this.mRoutingNumberConfirm.setValidationMode(isCountryUS ? 6 : 0);
        this.mRoutingNumberConfirm.addValidationRule(pControl -> {
                    this.mRoutingNumberConfirm.getValidationErrors().clear();

                    if (this.mRoutingNumber.isValid()) {
                        if (this.mRoutingNumberConfirm.getValue() == null || this.mRoutingNumberConfirm.getValue().length() == 0) {
                            this.mRoutingNumberConfirm.getValidationErrors().add(this.getString(R.string.payment_account_ach_routing_confirm_required));
                        }

                        else if (!this.mRoutingNumber.getValue().equals(this.mRoutingNumberConfirm.getValue())) {
                            this.mRoutingNumberConfirm.getValidationErrors().add(this.getString(R.string.payment_account_ach_routing_confirm_mismatch));
                        }
                    }

                    // Same rule as the account-number confirm: the primary must be valid and the
                    // two values must match exactly.
                    return this.mRoutingNumber.isValid() && this.mRoutingNumberConfirm.getValue().equals(this.mRoutingNumber.getValue());
                }

        );

        // international
        boolean isSpecialCountry = (resProfile.getCountryCode() != null && (resProfile.getCountryCode().equalsIgnoreCase("nl") || resProfile.getCountryCode().equalsIgnoreCase("de")));

        this.mTransitNumber = rootView.findViewById(R.id.txt_fragment_payment_account_bank_transit_number);
        // International residents see this field labeled as a bank sort code and everyone else as
        // a transit number. The value is stored as the transit number in both cases.
        this.mTransitNumber.getTextLayout().setHint(this.getString(resProfile.isInternational() ? R.string.payment_account_ach_bank_sort_code : R.string.payment_account_ach_transit));
        // Hidden for US residents and, through isSpecialCountry, for "nl" and "de".
        this.mTransitNumber.setVisibility(isCountryUS || isSpecialCountry ? View.GONE : View.VISIBLE);
        this.mTransitNumber.setValidationMode(isCountryUS ? 0 : 5);
        this.mTransitNumber.addValidationRule(pControl -> {
                    this.mTransitNumber.getValidationErrors().clear();

                    if (!isCountryUS) {
                        if (this.mTransitNumber.getValue() == null || this.mTransitNumber.getValue().length() == 0) {
                            this.mTransitNumber.getValidationErrors().add(this.getString(R.string.payment_account_ach_transit_required));
                        }

                        else if (this.mTransitNumber.getValue().length() != 5) {
                            this.mTransitNumber.getValidationErrors().add(this.getString(R.string.payment_account_ach_transit_invalid));
                        }
                    }

                    // Outside the US the transit value must be exactly 5 characters. For example,
                    // "1234" adds the invalid message and fails, while US residents always pass.
                    return isCountryUS || this.mTransitNumber.getValue().length() == 5;
                }

        );
        this.mTransitNumber.getEditText().setOnFocusChangeListener((pView, pHasFocus) -> {
                    try {
                        // The transit and institution focus listeners act only for non-US
                        // residents, unlike the account and routing listeners above.
                        if (!isCountryUS && pView == this.mTransitNumber.getEditText()) {
                            if (pHasFocus && this.mFragmentMode == EDIT_MODE && this.mTransitNumber != null && this.mTransitNumber.getEditText() != null && this.mTransitNumber.getEditText().getText() != null) {
                                if (this.mTransitNumber.getEditText().getText().toString().contains("*")) {
                                    this.mTransitNumber.getEditText().setText("");
                                }

                                this.mTransitNumber.getEditText().requestFocus();
                            }

                            else if (!pHasFocus && this.mTransitNumber.isValidationMode(1)) {
                                this.mTransitNumber.validate();
                            }
                        }

                    }

                    catch (Exception ignored) {
                        ignored.printStackTrace();
                    }

                }

        );
        this.mTransitNumber.addOnValidateListener(pControl -> {
                    if (this.mTransitNumberConfirm.hasValidated()) {
                        this.mTransitNumberConfirm.validate();
                    }
                }

        );

        this.mTransitNumberConfirm = rootView.findViewById(R.id.txt_fragment_payment_account_bank_transit_number_confirm);
        this.mTransitNumberConfirm.setVisibility(isCountryUS ? View.GONE : View.VISIBLE);
        this.mTransitNumberConfirm.setValidationMode(isCountryUS ? 0 : 6);
        this.mTransitNumberConfirm.addValidationRule(pControl -> {
                    this.mTransitNumberConfirm.getValidationErrors().clear();

                    if (this.mTransitNumber.isValid()) {
                        if (this.mTransitNumberConfirm.getValue() == null || this.mTransitNumberConfirm.getValue().length() == 0) {
                            this.mTransitNumberConfirm.getValidationErrors().add(this.getString(R.string.payment_account_ach_transit_confirm_required));
                        }

                        else if (!this.mTransitNumber.getValue().equals(this.mTransitNumberConfirm.getValue())) {
                            this.mTransitNumberConfirm.getValidationErrors().add(this.getString(R.string.payment_account_ach_transit_confirm_mismatch));
                        }
                    }

                    return this.mTransitNumber.isValid() && this.mTransitNumberConfirm.getValue().equals(this.mTransitNumber.getValue());
                }

        );

        this.mInstitutionNumber = rootView.findViewById(R.id.txt_fragment_payment_account_bank_institution_number);
        this.mInstitutionNumber.setVisibility(isCountryUS ? View.GONE : View.VISIBLE);
        this.mInstitutionNumber.setValidationMode(isCountryUS ? 0 : 5);
        this.mInstitutionNumber.addValidationRule(pControl -> {
                    this.mInstitutionNumber.getValidationErrors().clear();

                    if (!isCountryUS) {
                        if (this.mInstitutionNumber.getValue() == null || this.mInstitutionNumber.getValue().length() == 0) {
                            this.mInstitutionNumber.getValidationErrors().add(this.getString(R.string.payment_account_ach_institution_required));
                        }

                        else if (this.mInstitutionNumber.getValue().length() != 3) {
                            this.mInstitutionNumber.getValidationErrors().add(this.getString(R.string.payment_account_ach_institution_invalid));
                        }
                    }

                    // Outside the US the institution value must be exactly 3 characters. For
                    // example, "0012" fails and "001" passes.
                    return isCountryUS || this.mInstitutionNumber.getValue().length() == 3;
                }

        );
        this.mInstitutionNumber.getEditText().setOnFocusChangeListener((pView, pHasFocus) -> {
                    try {
                        if (!isCountryUS && pView == this.mInstitutionNumber.getEditText()) {
                            if (pHasFocus && this.mFragmentMode == EDIT_MODE && this.mInstitutionNumber != null && this.mInstitutionNumber.getEditText() != null && this.mInstitutionNumber.getEditText().getText() != null) {
                                if (this.mInstitutionNumber.getEditText().getText().toString().contains("*")) {
                                    this.mInstitutionNumber.getEditText().setText("");
                                }

                                this.mInstitutionNumber.getEditText().requestFocus();
                            }

                            else if (!pHasFocus && this.mInstitutionNumber.isValidationMode(1)) {
                                this.mInstitutionNumber.validate();
                            }
                        }

                    }

                    catch (Exception ignored) {
                        ignored.printStackTrace();
                    }

                }

        );
        this.mInstitutionNumber.addOnValidateListener(pControl -> {
                    if (this.mInstitutionNumberConfirm.hasValidated()) {
                        this.mInstitutionNumberConfirm.validate();
                    }
                }

        );

        this.mInstitutionNumberConfirm = rootView.findViewById(R.id.txt_fragment_payment_account_bank_institution_number_confirm);
        this.mInstitutionNumberConfirm.setVisibility(isCountryUS ? View.GONE : View.VISIBLE);
        this.mInstitutionNumberConfirm.setValidationMode(isCountryUS ? 0 : 6);
        this.mInstitutionNumberConfirm.addValidationRule(pControl -> {
                    this.mInstitutionNumberConfirm.getValidationErrors().clear();

                    if (this.mInstitutionNumber.isValid()) {
                        if (this.mInstitutionNumberConfirm.getValue() == null || this.mInstitutionNumberConfirm.getValue().length() == 0) {
                            this.mInstitutionNumberConfirm.getValidationErrors().add(this.getString(R.string.payment_account_ach_institution_confirm_required));
                        }

                        else if (!this.mInstitutionNumber.getValue().equals(this.mInstitutionNumberConfirm.getValue())) {
                            this.mInstitutionNumberConfirm.getValidationErrors().add(this.getString(R.string.payment_account_ach_institution_confirm_mismatch));
                        }
                    }

                    return this.mInstitutionNumber.isValid() && this.mInstitutionNumberConfirm.getValue().equals(this.mInstitutionNumber.getValue());
                }

        );

        // Notes are shown only outside the US, have no rule, and are never added to the validator.
        this.mNotes = rootView.findViewById(R.id.txt_fragment_payment_account_bank_notes);
        this.mNotes.setVisibility(isCountryUS ? View.GONE : View.VISIBLE);
        this.mNotes.setValidationMode(0);

        // verification only
        this.mVerificationStatus = rootView.findViewById(R.id.txt_fragment_payment_account_bank_verification_status);
        if (Common.IS_QA) {
            this.mVerificationStatus.setContentDescription(this.getString(R.string.acc_id_payment_account_ach_verification_status));
        }
        this.mVerificationStatus.setValidationMode(0);

        this.mCreationDate = rootView.findViewById(R.id.txt_fragment_payment_account_bank_creation_date);
        if (Common.IS_QA) {
            this.mCreationDate.setContentDescription(this.getString(R.string.acc_id_payment_account_ach_creation_date));
        }
        this.mCreationDate.setValidationMode(0);

        this.mVerificationDate = rootView.findViewById(R.id.txt_fragment_payment_account_bank_verification_date);
        if (Common.IS_QA) {
            this.mVerificationDate.setContentDescription(this.getString(R.string.acc_id_payment_account_ach_verification_date));
        }
        this.mVerificationDate.setValidationMode(0);

        this.mRejectReason = rootView.findViewById(R.id.txt_fragment_payment_account_bank_reject_reason);
        if (Common.IS_QA) {
            this.mRejectReason.setContentDescription(this.getString(R.string.acc_id_payment_account_ach_reject_reason));
        }
        this.mRejectReason.setValidationMode(0);

        // verify button
        this.mVerifyButton = rootView.findViewById(R.id.btn_fragment_payment_account_bank_verify);
        if (Common.IS_QA) {
            this.mVerifyButton.setContentDescription(this.getString(R.string.acc_id_verify));
        }
        // The background is wrapped and mutated before tinting, so the tint applies to this
        // button's own drawable state instead of a shared one.
        Drawable wrappedDrawable = DrawableCompat.wrap(this.mVerifyButton.getBackground());
        wrappedDrawable.mutate();
        DrawableCompat.setTint(wrappedDrawable, ColorManager.getInstance().getColor(this.getActivity(), R.color.secondary));
        // The label reflects the status at view creation: submit for NeedsSubmission and verify
        // for every other status.
        this.mVerifyButton.setText(this.getString(this.mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NeedsSubmission ? R.string.payment_account_ach_submit : R.string.payment_account_ach_verify));
        this.mVerifyButton.setBackground(wrappedDrawable);
        this.mVerifyButton.setOnClickListener(view -> {
                    // International residents get no action from this button. Domestic ones branch
                    // on mBankAccount's verification status, and each branch also requires ACH
                    // verification.
                    if (!resProfile.isInternational()) {
                        switch (this.mBankAccount.getVerificationStatus()) {
                            case NeedsVerify:
                                if (resProfile.isUsingAchVerification()) {
                                    // Builds a dialog with an explanatory message and a numeric
                                    // field where the resident types the verification amount.
                                    AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this.getActivity(), R.style.RateUsDialogTheme);
                                    confirmDialog.setTitle(this.getString(R.string.payment_account_ach_verify_title));

                                    final LinearLayout layout = new LinearLayout(this.getActivity());
                                    layout.setOrientation(LinearLayout.VERTICAL);
                                    LinearLayout.LayoutParams paramsMessage = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                                    paramsMessage.leftMargin = this.getResources().getDimensionPixelSize(R.dimen.margin);
                                    paramsMessage.rightMargin = this.getResources().getDimensionPixelSize(R.dimen.margin);
                                    paramsMessage.bottomMargin = this.getResources().getDimensionPixelSize(R.dimen.margin);
                                    paramsMessage.topMargin = this.getResources().getDimensionPixelSize(R.dimen.margin);

                                    final TextView message = new TextView(this.getActivity());
                                    message.setLayoutParams(paramsMessage);
                                    message.setText(this.getString(R.string.payment_account_ach_verify_message));
                                    message.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.txt_size_default));
                                    message.setTextColor(ColorManager.getInstance().getColor(this.getActivity(), R.color.c_light_x2));
                                    message.setBackgroundColor(Color.TRANSPARENT);

                                    LinearLayout.LayoutParams paramsVerification = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    paramsVerification.leftMargin = this.getResources().getDimensionPixelSize(R.dimen.margin);
                                    paramsVerification.rightMargin = this.getResources().getDimensionPixelSize(R.dimen.margin);
                                    paramsVerification.bottomMargin = this.getResources().getDimensionPixelSize(R.dimen.margin);
                                    paramsVerification.topMargin = 0;

                                    EditText amountVerify = new EditText(this.getActivity());
                                    amountVerify.setLayoutParams(paramsVerification);
                                    amountVerify.setHint(this.getString(R.string.payment_account_ach_verify_hint));
                                    amountVerify.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.txt_size_default));
                                    amountVerify.setTextColor(ColorManager.getInstance().getColor(this.getActivity(), R.color.c_light_x1));
                                    amountVerify.setHintTextColor(ColorManager.getInstance().getColor(this.getActivity(), R.color.c_light));
                                    amountVerify.setBackgroundColor(ColorManager.getInstance().getColor(this.getActivity(), R.color.background_dark_clickable));

                                    // A PaymentAccountBankAmountWatcher is attached to the field.
                                    // Whatever text it shows, the submit handler strips every
                                    // non-digit before parsing.
                                    amountVerify.setInputType(InputType.TYPE_CLASS_NUMBER);
                                    amountVerify.addTextChangedListener(new PaymentAccountBankAmountWatcher(this, amountVerify));

                                    LinearLayout container = new LinearLayout(this.getActivity());
                                    container.setOrientation(LinearLayout.VERTICAL);
                                    container.addView(message);
                                    container.addView(amountVerify);
                                    confirmDialog.setView(container);

                                    confirmDialog.setPositiveButton(this.getString(R.string.submit), (pDialog, pWhich) -> {
                                                        double verifyAmount = 0;

                                                        try {
                                                            // digits only, read as cents
                                                            String validValue = amountVerify.getText().toString().replaceAll("\\D+", "");

                                                            // Input of 8 or more digits keeps only its first 7,
                                                            // which caps the amount at 99999.99.
                                                            if (validValue.length() >= 8) {
                                                                validValue = validValue.substring(0, 7);
                                                            }

                                                            // The digits are read as cents. For example, "1234"
                                                            // becomes 1234.00 / 100 = 12.34, and "123456789" is
                                                            // cut to "1234567", giving 12345.67. Empty input
                                                            // makes the BigDecimal constructor throw; that is
                                                            // logged and leaves the amount at 0.
                                                            verifyAmount = new BigDecimal(validValue).setScale(2, BigDecimal.ROUND_FLOOR).divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR).doubleValue();
                                                        }

                                                        catch (Exception ex) {
                                                            Common.logException(ex);
                                                        }

                                                        // A zero result or a failed parse shows the error
                                                        // dialog instead of calling the web service. For
                                                        // example, "000" gives 0.00.
                                                        if (verifyAmount <= 0) {
                                                            Common.createInformationDialog(this.getActivity(), this.getString(R.string.payment_account_ach_verify_error_title), this.getString(R.string.payment_account_ach_verify_error_message));
                                                        }

                                                        else {
                                                            // Any earlier verify run is cancelled before a new
                                                            // one starts with this amount.
                                                            if (this.mVerifyTask != null) {
                                                                mVerifyTask.cancel(true);
                                                            }

                                                            this.mVerifyTask = new BankAccountVerifyTask(verifyAmount);
                                                            this.mVerifyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                        }

                                                    }

                                    );

                                    confirmDialog.setNegativeButton(this.getString(android.R.string.cancel), (pDialog, pWhich) -> pDialog.cancel());

                                    confirmDialog.create().show();
                                }
                                break;

                            // For an account already in progress this only explains that
                            // verification is pending; no task starts.
                            case InProgress:
                                if (resProfile.isUsingAchVerification()) {
                                    String message = this.getString(R.string.payment_account_ach_verify_in_progress_message);

                                    Common.createInformationDialog(this.getActivity(), this.getString(R.string.payment_account_ach_verify_in_progress_title), message);
                                }
                                break;

                            case NeedsSubmission:
                                if (resProfile.isUsingAchVerification()) {
                                    // Submission is refused while the account has pending
                                    // payments. Otherwise any earlier submit task is cancelled and
                                    // a new one runs.
                                    if (this.mBankAccount.hasPendingPayments()) {
                                        Common.createInformationDialog(this.getActivity(), "", this.getString(R.string.payment_account_ach_submit_has_pending));
                                    }

                                    else {
                                        if (this.mSubmitTask != null) {
                                            this.mSubmitTask.cancel(true);
                                        }

                                        this.mSubmitTask = new BankAccountSubmitTask();
                                        this.mSubmitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }

                                }
                                break;

                            default:
                                break;

                        }

                    }

                }

        );

        // action
        this.mActionButton = rootView.findViewById(R.id.btn_fragment_payment_account_bank_submit);
        // Behavior depends on the host. In PaymentMakeOneTimeActivity the button saves in new and
        // edit modes and does nothing in view mode. In BlankActivity it saves in new mode and asks
        // to delete in any other mode. Under any other host a click does nothing.
        this.mActionButton.setOnClickListener(view -> {
                    if (this.getActivity() instanceof PaymentMakeOneTimeActivity) {
                        if (this.mFragmentMode != VIEW_MODE) {
                            // Saving needs both a valid form and a chosen account type. Otherwise
                            // announceAccessibility lists and announces the failing fields.
                            if (this.mFormValidator.isValid() && this.mSelectedAccountType != 0) {
                                this.saveBankAccount();
                            }

                            else {
                                this.announceAccessibility();
                            }

                        }

                    }

                    else if (this.getActivity() instanceof BlankActivity) {
                        if (this.mFragmentMode == NEW_MODE) {
                            if (this.mFormValidator.isValid() && this.mSelectedAccountType != 0) {
                                this.saveBankAccount();
                            }

                            else {
                                this.announceAccessibility();
                            }

                        }

                        else {
                            // Deletion is confirmed first. The delete button cancels any running
                            // delete task and starts a new one, and cancel just dismisses the
                            // dialog.
                            Common.createWarningDialog(this.getActivity(),
                                    this.getString(R.string.are_you_sure), "",
                                    this.getString(R.string.delete), this.getString(android.R.string.cancel),
                                    (pDialog, pWhich) -> {
                                                        if (this.mDeleteTask != null) {
                                                            this.mDeleteTask.cancel(true);
                                                        }

                                                        this.mDeleteTask = new BankAccountDeleteTask();
                                                        this.mDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                    }, (pDialog, pWhich) -> pDialog.dismiss());
                        }

                    }

                }

        );
        // Starts dimmed, and the validator listener below brightens it once the form is valid.
        // Opacity is only a cue; the click handler checks validity itself.
        this.mActionButton.setAlpha(0.5f);

        // add to track validation
        this.mFormValidator.addControl(this.mAccountNumber);
        this.mFormValidator.addControl(this.mAccountNumberConfirm);
        this.mFormValidator.addControl(this.mAccountName);
        // Only one country group is tracked: the routing pair for US residents, or the bank name,
        // transit pair and institution pair for everyone else. Notes and the status fields are
        // never added.
        if (isCountryUS) {
            this.mFormValidator.addControl(this.mRoutingNumber);
            this.mFormValidator.addControl(this.mRoutingNumberConfirm);
        }

        else {
            this.mFormValidator.addControl(this.mBankName);
            this.mFormValidator.addControl(this.mTransitNumber);
            this.mFormValidator.addControl(this.mTransitNumberConfirm);
            this.mFormValidator.addControl(this.mInstitutionNumber);
            this.mFormValidator.addControl(this.mInstitutionNumberConfirm);
        }

        // action button ux
        this.mAccountType = rootView.findViewById(R.id.lbl_fragment_payment_account_bank_type);
        // After any validation the button's opacity follows the whole form's validity. The
        // account-type label turns the success color once a type is chosen and the warning color
        // while mSelectedAccountType is 0.
        this.mFormValidator.setOnValidateListener(pControl -> {
                    if (this.mFormValidator.isValid()) {
                        this.mActionButton.setAlpha(1);
                    }

                    else {
                        this.mActionButton.setAlpha(0.5f);
                    }

                    this.mAccountType.setTextColor(this.mSelectedAccountType != 0 ? ColorManager.getInstance().getColor(this.getContext(), R.color.c_success_valid) : ColorManager.getInstance().getColor(this.getActivity(), R.color.warning));
                }

        );

        // Applies the mode chosen in onCreate now that every control exists and is registered.
        this.setUpForMode();

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Records an analytics content view for this screen under the Payment content type.
        Common.logAnalyticContentView(this.getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());

        // Clears the host's progress UI now that this fragment is displayed.
        if (this.getActivity() instanceof PaymentMakeOneTimeActivity) {
            ((PaymentMakeOneTimeActivity) this.getActivity()).hideProgressUI();
        }

        ResidentProfile resProfile = Common.getResidentProfile(this.getActivity());

        // The bottom bar is shown only with ACH verification on. For the status cases below, its
        // narrative dialog opens immediately.
        if (resProfile.isUsingAchVerification()) {
            this.mBottomMenuBar.setVisibility(View.VISIBLE);

            switch (this.mBankAccount.getVerificationStatus()) {
                case NeedsVerify:
                    // For NeedsVerify, the prompt appears only for an account that has not been
                    // saved yet, that is, with id 0.
                    if (this.mBankAccount.getAccountId() == 0 && resProfile.isUsingAchVerification()) {
                        String message = this.getString(R.string.payment_account_ach_verify_new);

                        this.mBottomMenuBar.setNarrativeText(message);

                        this.mBottomMenuBar.showNarrativeDialog();
                    }
                    break;

                case InProgress:
                    // An in-progress account gets a narrative only for international residents.
                    if (resProfile.isUsingAchVerification() && resProfile.isInternational()) {
                        String message = this.getString(R.string.payment_account_ach_verify_in_progress_message_international);

                        this.mBottomMenuBar.setNarrativeText(message);

                        this.mBottomMenuBar.showNarrativeDialog();
                    }
                    break;

                case Failed:
                    if (resProfile.isUsingAchVerification()) {
                        // The failure text is filled with the reject reason and the verification
                        // date, formatted as "d MMM yyyy" or "MMM d, yyyy" depending on
                        // Formatter.useDMYForDateFormat.
                        String verifyMessage = this.getString(R.string.payment_account_ach_verify_failed_message,
                                this.mBankAccount.getRejectReasonDetail(),
                                Formatter.fromCalendarToString(this.mBankAccount.getVerificationDate(), Formatter.useDMYForDateFormat(this.getActivity()) ? "d MMM yyyy" : "MMM d, yyyy"));

                        this.mBottomMenuBar.setNarrativeText(verifyMessage);

                        this.mBottomMenuBar.showNarrativeDialog();
                    }
                    break;

                case NeedsSubmission:
                    if (resProfile.isUsingAchVerification()) {
                        String message = this.getString(R.string.payment_account_ach_submit_message);

                        this.mBottomMenuBar.setNarrativeText(message);

                        this.mBottomMenuBar.showNarrativeDialog();
                    }
                    break;

                case NA:
                    // NA gets a narrative only when the fragment is in edit mode at this point.
                    if (this.mFragmentMode == EDIT_MODE) {
                        if (resProfile.isUsingAchVerification()) {
                            String message = this.getString(R.string.payment_account_ach_verify_edit);

                            this.mBottomMenuBar.setNarrativeText(message);

                            this.mBottomMenuBar.showNarrativeDialog();
                        }

                    }
                    break;

                default:
                    break;

            }

        }

        else {
            this.mBottomMenuBar.setVisibility(View.GONE);
        }

    }

    @Override
    public void onStop() {
        // Cancels each task still held. A task stopped with cancel(true) runs onCancelled instead
        // of onPostExecute, so the delete, verify and submit tasks may show their generic error
        // snackbar while the view is still attached.
        if (this.mGetTask != null) {
            this.mGetTask.cancel(true);
        }

        if (this.mSaveTask != null) {
            this.mSaveTask.cancel(true);
        }

        if (this.mDeleteTask != null) {
            this.mDeleteTask.cancel(true);
        }

        if (this.mVerifyTask != null) {
            this.mVerifyTask.cancel(true);
        }

        if (this.mSubmitTask != null) {
            this.mSubmitTask.cancel(true);
        }

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(final Menu pMenu, final MenuInflater pInflater) {
        // Inflates the shared edit menu that holds the edit and save items handled below.
        pInflater.inflate(R.menu.edit, pMenu);

        super.onCreateOptionsMenu(pMenu, pInflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu pMenu) {
        MenuItem actionEdit = pMenu.findItem(R.id.action_edit_general);
        MenuItem actionSave = pMenu.findItem(R.id.action_save_general);

        if (Common.IS_QA) {
            MenuItemCompat.setContentDescription(actionEdit, this.getString(R.string.acc_id_edit));
            MenuItemCompat.setContentDescription(actionSave, this.getString(R.string.acc_id_save));
        }

        ResidentProfile resProfile = Common.getResidentProfile(this.getActivity());

        // International residents get neither action.
        if (resProfile.isInternational()) {
            actionSave.setVisible(false);
            actionEdit.setVisible(false);
        }

        else {
            // Edit is offered only for NA accounts, the same check onOptionsItemSelected repeats.
            // New mode leaves both items as the menu resource defines them.
            if (this.mFragmentMode == VIEW_MODE) {
                actionEdit.setVisible(this.mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NA);
                actionSave.setVisible(false);
            }

            else if (this.mFragmentMode == EDIT_MODE) {
                actionSave.setVisible(true);
                actionEdit.setVisible(false);
            }

        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem pItem) {
        ResidentProfile resProfile = Common.getResidentProfile(this.getActivity());

        // Home shows the host's progress UI first when the host is PaymentMakeOneTimeActivity,
        // then navigates back and consumes the event.
        if (pItem.getItemId() == android.R.id.home) {
            if (this.getActivity() instanceof PaymentMakeOneTimeActivity) {
                ((PaymentMakeOneTimeActivity) this.getActivity()).showProgressUI();
            }

            if (this.getActivity() != null) {
                this.getActivity().onBackPressed();
            }

            return true;
        }

        else if (pItem.getItemId() == R.id.action_edit_general) {
            // The status is checked again here, so edit mode starts only for NA accounts of
            // domestic residents. The item is consumed either way.
            if (!resProfile.isInternational() && this.mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NA) {
                this.mFragmentMode = EDIT_MODE;

                this.setUpForMode();

                if (this.getActivity() != null) {
                    // Invalidating the menu re-runs onPrepareOptionsMenu, which in edit mode hides
                    // edit and shows save.
                    this.getActivity().invalidateOptionsMenu();
                }

            }

            return true;
        }

        else if (pItem.getItemId() == R.id.action_save_general) {
            // Saves after a full validate() pass; otherwise the failing fields are announced. No
            // account-type check is needed here because setUpEditMode already clicked a selector.
            // This branch falls through to the super call instead of returning true.
            if (!resProfile.isInternational()) {
                if (this.mFormValidator.validate()) {
                    this.saveBankAccount();
                }

                else {
                    this.announceAccessibility();
                }

            }

        }

        return super.onOptionsItemSelected(pItem);
    }

    /**
     * Every task's onPreExecute comes here. Every task hides the dialog with
     * Common.hideProgressDialog, whichever host showed it.
     */
    private void showProgressDialog() {
        if (this.getActivity() instanceof PaymentMakeOneTimeActivity) {
            ((PaymentMakeOneTimeActivity) this.getActivity()).showProgressDialog(false);
        }

        else {
            Common.showProgressDialog(getActivity());
        }

    }

    /**
     * Loads extra account details into mBankAccount for Canadian NA accounts and redraws the form
     * on success.
     */
    private class BankAccountGetInternationalTask extends AsyncTask<Void, Void, Void> {

        /**
         * Unlike the other tasks' services, this one receives the activity when the task object is
         * built.
         */
        private final PaymentAccountGetInternationalWs mWebService = new PaymentAccountGetInternationalWs(PaymentAccountBankFragment.this.getActivity());

        @Override
        protected void onPreExecute() {
            try {
                PaymentAccountBankFragment.this.showProgressDialog();
            }

            catch (Exception ex) {
                Common.logException(ex);
            }

        }

        @Override
        protected Void doInBackground(final Void... pVoids) {
            // Any failure cancels the task, so onCancelled runs instead of onPostExecute. A
            // resident exception keeps its message, a certificate exception sets
            // CERTIFICATE_ERROR, and anything else is only logged. The other four tasks follow the
            // same pattern.
            try {
                this.mWebService.getInternationalPaymentAccount(PaymentAccountBankFragment.this.mBankAccount);

            }

            catch (RentCafeResidentException ex) {
                this.mWebService.setErrorMessage(ex.getMessage());
                this.cancel(true);

            }

            catch (RentCafeCertificateException ex) {
                this.mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            }

            catch (Exception ex) {
                Common.logException(ex);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void pVoid) {
            try {
                // Returns when the fragment was detached during the call; the progress dialog is
                // not hidden on this path.
                if (!PaymentAccountBankFragment.this.isAdded()) {
                    return;
                }

                Common.hideProgressDialog(PaymentAccountBankFragment.this.getActivity());

                // A timeout code from the service logs the resident out. An empty error message
                // means success and redraws the form with the loaded details. Any other message is
                // shown in an information dialog.
                if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(PaymentAccountBankFragment.this.getActivity());
                }

                else if (this.mWebService.getErrorMessage().length() == 0) {
                    PaymentAccountBankFragment.this.setUpForMode();
                }

                else if (this.mWebService.getErrorMessage().length() > 0) {

                    if (PaymentAccountBankFragment.this.getActivity() != null) {
                        Common.createInformationDialog(PaymentAccountBankFragment.this.getActivity(), "", this.mWebService.getErrorMessage());
                    }

                }

            }

            catch (Exception ex) {
                Common.logException(ex);
            }

        }

        @Override
        protected void onCancelled() {
            try {
                // A certificate failure opens the invalid-certificate dialog, whose callback
                // starts a fresh task; the progress dialog stays up on that branch. Any other
                // cancellation, including one after a resident exception or from onStop, only
                // hides the progress dialog.
                if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(PaymentAccountBankFragment.this.getActivity(), () -> {
                                        PaymentAccountBankFragment.this.mGetTask = new BankAccountGetInternationalTask();
                                        PaymentAccountBankFragment.this.mGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }).show();
                }

                else {
                    Common.hideProgressDialog(PaymentAccountBankFragment.this.getActivity());
                }

            }

            catch (Exception ex) {
                Common.logException(ex);
            }

        }

    }

    /**
     * Saves mEditedBankAccount. On success it confirms with a dialog and then leaves through
     * backAndRefresh.
     */
    private class BankAccountSetTask extends AsyncTask<Void, Void, Void> {

        private final PaymentBankAccountSetWs mWebService = new PaymentBankAccountSetWs();

        @Override
        protected void onPreExecute() {
            try {
                PaymentAccountBankFragment.this.showProgressDialog();
            }

            catch (Exception ex) {
                Common.logException(ex);
            }

        }

        @Override
        protected Void doInBackground(final Void... pParams) {
            try {
                // The clone carrying the form values is sent, not mBankAccount.
                this.mWebService.setBankAccount(PaymentAccountBankFragment.this.getActivity(),
                        PaymentAccountBankFragment.this.mEditedBankAccount);

            }

            catch (RentCafeResidentException ex) {
                this.mWebService.setErrorMessage(ex.getMessage());
                this.cancel(true);
            }

            catch (RentCafeCertificateException ex) {
                this.mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            }

            catch (Exception ex) {
                Common.logException(ex);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void pVoid) {
            try {
                if (!PaymentAccountBankFragment.this.isAdded()) {
                    return;
                }

                Common.hideProgressDialog(PaymentAccountBankFragment.this.getActivity());

                if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(PaymentAccountBankFragment.this.getActivity());
                }

                else if (this.mWebService.getErrorMessage().length() == 0) {
                    ResidentProfile resProfile = Common.getResidentProfile(PaymentAccountBankFragment.this.getActivity());
                    String message;

                    // mBankAccount's id picks the wording. An id of 0 or less means a new account
                    // and logs the created event; anything higher means an edit. With ACH
                    // verification on, both messages say the account can now be verified.
                    if (PaymentAccountBankFragment.this.mBankAccount.getAccountId() <= 0) {
                        Common.logAnalyticCustom(PaymentAccountBankFragment.this.getActivity(), Common.AnalyticsEvent.PaymentAccountCreated.name());

                        message = PaymentAccountBankFragment.this.getString(resProfile.isUsingAchVerification() ? R.string.payment_account_ach_added_available_verify : R.string.payment_account_ach_saved);
                    }

                    else {
                        Common.logAnalyticCustom(PaymentAccountBankFragment.this.getActivity(), Common.AnalyticsEvent.PaymentAccountEdited.name());

                        message = PaymentAccountBankFragment.this.getString(resProfile.isUsingAchVerification() ? R.string.payment_account_ach_updated_available_verify : R.string.payment_account_ach_saved);
                    }

                    // The Continue button goes back and asks the host to refresh its accounts.
                    Common.showConfirmationDialog(PaymentAccountBankFragment.this.getActivity(),
                            new SpannableString(PaymentAccountBankFragment.this.getString(R.string.thank_you)),
                            message, null, true, null, null, PaymentAccountBankFragment.this.getString(R.string.label_continue), view -> PaymentAccountBankFragment.this.backAndRefresh());

                }

                else if (this.mWebService.getErrorMessage().length() > 0) {
                    if (PaymentAccountBankFragment.this.getActivity() != null) {
                        Common.createInformationDialog(PaymentAccountBankFragment.this.getActivity(), "", this.mWebService.getErrorMessage());
                    }

                }

            }

            catch (Exception ex) {
                Common.logException(ex);
            }

        }

        @Override
        protected void onCancelled() {
            try {
                // Same handling as the get task: a certificate failure offers a retry with a fresh
                // set task, and anything else only hides the progress dialog.
                if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(PaymentAccountBankFragment.this.getActivity(), () -> {
                                        PaymentAccountBankFragment.this.mSaveTask = new BankAccountSetTask();
                                        PaymentAccountBankFragment.this.mSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }).show();
                }

                else {
                    Common.hideProgressDialog(PaymentAccountBankFragment.this.getActivity());
                }

            }

            catch (Exception ex) {
                Common.logException(ex);
            }

        }

    }

    /**
     * Deletes mBankAccount after the user confirms. Success logs an analytics event and goes back
     * with a refresh.
     */
    private class BankAccountDeleteTask extends AsyncTask<Void, Void, Void> {

        private final PaymentBankAccountDeleteWs mWebService = new PaymentBankAccountDeleteWs();

        @Override
        protected void onPreExecute() {
            try {
                PaymentAccountBankFragment.this.showProgressDialog();
            }

            catch (Exception ex) {
                Common.logException(ex);
            }

        }

        @Override
        protected Void doInBackground(final Void... pParams) {
            try {
                this.mWebService.deleteBankAccount(PaymentAccountBankFragment.this.getActivity(),
                        PaymentAccountBankFragment.this.mBankAccount);

            }

            catch (RentCafeResidentException ex) {
                this.mWebService.setErrorMessage(ex.getMessage());
                this.cancel(true);
            }

            catch (RentCafeCertificateException ex) {
                this.mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            }

            catch (Exception ex) {
                Common.logException(ex);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void pVoid) {
            try {
                // Hides progress without checking isAdded. Any exception while reporting is logged
                // and replaced by the generic error snackbar when a view exists.
                Common.hideProgressDialog(PaymentAccountBankFragment.this.getActivity());

                if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(PaymentAccountBankFragment.this.getActivity());
                }

                else if (this.mWebService.getErrorMessage().length() == 0) {
                    Common.logAnalyticCustom(PaymentAccountBankFragment.this.getActivity(), Common.AnalyticsEvent.PaymentAccountDeleted.name());

                    PaymentAccountBankFragment.this.backAndRefresh();
                }

                else if (this.mWebService.getErrorMessage().length() > 0) {
                    if (PaymentAccountBankFragment.this.getActivity() != null) {
                        Common.createInformationDialog(PaymentAccountBankFragment.this.getActivity(), "", this.mWebService.getErrorMessage());
                    }

                }

            }

            catch (Exception ex) {
                Common.logException(ex);

                if (PaymentAccountBankFragment.this.getView() != null) {
                    Snackbar.make(PaymentAccountBankFragment.this.getView(), PaymentAccountBankFragment.this.getString(R.string.err_msg_general),
                            Snackbar.LENGTH_LONG).show();
                }
            }

        }

        @Override
        protected void onCancelled() {
            try {
                // Hides progress first, then reacts only while the view is attached. A certificate
                // failure offers a retry; any other cancellation, including one from onStop or
                // after a resident exception, shows the generic error snackbar.
                Common.hideProgressDialog(PaymentAccountBankFragment.this.getActivity());

                if (PaymentAccountBankFragment.this.getView() != null && PaymentAccountBankFragment.this.isAdded()) {
                    if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(PaymentAccountBankFragment.this.getActivity(), () -> {
                                            PaymentAccountBankFragment.this.mDeleteTask = new BankAccountDeleteTask();
                                            PaymentAccountBankFragment.this.mDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }).show();
                    }

                    else {
                        Snackbar.make(PaymentAccountBankFragment.this.getView(), PaymentAccountBankFragment.this.getString(R.string.err_msg_general),
                                Snackbar.LENGTH_LONG).show();
                    }

                }

            }

            catch (Exception ex) {
                Common.logException(ex);
            }

        }

    }

    /**
     * Sends the entered verification amount for mBankAccount. On success it confirms and leaves
     * through backAndRefresh.
     */
    private class BankAccountVerifyTask extends AsyncTask<Void, Void, Void> {

        /**
         * Kept so a certificate retry resends exactly the amount the user typed, for example
         * 12.34.
         */
        private final double mAmount;
        private final PaymentBankAccountVerifyWs mWebService = new PaymentBankAccountVerifyWs();

        BankAccountVerifyTask(final double pAmount) {
            this.mAmount = pAmount;
        }

        @Override
        protected void onPreExecute() {
            try {
                PaymentAccountBankFragment.this.showProgressDialog();
            }

            catch (Exception ex) {
                Common.logException(ex);
            }

        }

        @Override
        protected Void doInBackground(final Void... pVoids) {
            try {
                this.mWebService.verifyBankAccount(PaymentAccountBankFragment.this.getActivity(),
                        PaymentAccountBankFragment.this.mBankAccount, this.mAmount);

            }

            catch (RentCafeResidentException ex) {
                this.mWebService.setErrorMessage(ex.getMessage());
                this.cancel(true);
            }

            catch (RentCafeCertificateException ex) {
                this.mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            }

            catch (Exception ex) {
                Common.logException(ex);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void pVoid) {
            try {
                Common.hideProgressDialog(PaymentAccountBankFragment.this.getActivity());

                if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(PaymentAccountBankFragment.this.getActivity());
                }

                else if (this.mWebService.getErrorMessage().length() == 0) {
                    Common.logAnalyticCustom(PaymentAccountBankFragment.this.getActivity(), Common.AnalyticsEvent.PaymentAccountVerified.name());

                    Common.showConfirmationDialog(PaymentAccountBankFragment.this.getActivity(),
                            new SpannableString(PaymentAccountBankFragment.this.getString(R.string.thank_you)),
                            PaymentAccountBankFragment.this.getString(R.string.payment_account_ach_verified), null, true, null, null,
                            PaymentAccountBankFragment.this.getString(R.string.label_continue), view -> PaymentAccountBankFragment.this.backAndRefresh());

                }

                else if (this.mWebService.getErrorMessage().length() > 0) {
                    if (PaymentAccountBankFragment.this.getActivity() != null) {
                        Common.createInformationDialog(PaymentAccountBankFragment.this.getActivity(), "", this.mWebService.getErrorMessage());
                    }

                }

            }

            catch (Exception ex) {
                Common.logException(ex);

                if (PaymentAccountBankFragment.this.getView() != null) {
                    Snackbar.make(PaymentAccountBankFragment.this.getView(), PaymentAccountBankFragment.this.getString(R.string.err_msg_general),
                            Snackbar.LENGTH_LONG).show();
                }
            }

        }

        @Override
        protected void onCancelled() {
            try {
                Common.hideProgressDialog(PaymentAccountBankFragment.this.getActivity());

                if (PaymentAccountBankFragment.this.getView() != null && PaymentAccountBankFragment.this.isAdded()) {
                    if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(PaymentAccountBankFragment.this.getActivity(),
                                () -> {
                                    // The retry builds a new task from this task's stored amount,
                                    // so the resident does not need to retype it.
                                    PaymentAccountBankFragment.this.mVerifyTask = new BankAccountVerifyTask(this.mAmount);
                                    PaymentAccountBankFragment.this.mVerifyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }).show();
                    }

                    else {
                        Snackbar.make(PaymentAccountBankFragment.this.getView(), PaymentAccountBankFragment.this.getString(R.string.err_msg_general),
                                Snackbar.LENGTH_LONG).show();
                    }

                }

            }

            catch (Exception ex) {
                Common.logException(ex);
            }

        }

    }

    /**
     * Submits mBankAccount, which the verify button starts only for NeedsSubmission accounts
     * without pending payments.
     */
    private class BankAccountSubmitTask extends AsyncTask<Void, Void, Void> {

        private final PaymentBankAccountSubmitWs mWebService = new PaymentBankAccountSubmitWs();

        @Override
        protected void onPreExecute() {
            try {
                PaymentAccountBankFragment.this.showProgressDialog();
            }

            catch (Exception ex) {
                Common.logException(ex);
            }

        }

        @Override
        protected Void doInBackground(final Void... pParams) {
            try {
                this.mWebService.submitBankAccount(PaymentAccountBankFragment.this.getActivity(),
                        PaymentAccountBankFragment.this.mBankAccount);

            }

            catch (RentCafeResidentException ex) {
                this.mWebService.setErrorMessage(ex.getMessage());
                this.cancel(true);
            }

            catch (RentCafeCertificateException ex) {
                this.mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            }

            catch (Exception ex) {
                Common.logException(ex);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void pVoid) {
            try {
                Common.hideProgressDialog(PaymentAccountBankFragment.this.getActivity());

                if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(PaymentAccountBankFragment.this.getActivity());
                }

                else if (this.mWebService.getErrorMessage().length() == 0) {
                    // Success logs the PaymentAccountVerified event, the same one the verify task
                    // logs, and shows the submitted message.
                    Common.logAnalyticCustom(PaymentAccountBankFragment.this.getActivity(), Common.AnalyticsEvent.PaymentAccountVerified.name());

                    Common.showConfirmationDialog(PaymentAccountBankFragment.this.getActivity(),
                            new SpannableString(PaymentAccountBankFragment.this.getString(R.string.thank_you)),
                            PaymentAccountBankFragment.this.getString(R.string.payment_account_ach_submitted), null, true, null, null,
                            PaymentAccountBankFragment.this.getString(R.string.label_continue), view -> PaymentAccountBankFragment.this.backAndRefresh());

                }

                else if (this.mWebService.getErrorMessage().length() > 0) {

                    if (PaymentAccountBankFragment.this.getActivity() != null) {
                        Common.createInformationDialog(PaymentAccountBankFragment.this.getActivity(), "", this.mWebService.getErrorMessage());
                    }

                }

            }

            catch (Exception ex) {
                Common.logException(ex);

                if (PaymentAccountBankFragment.this.getView() != null) {
                    Snackbar.make(PaymentAccountBankFragment.this.getView(), PaymentAccountBankFragment.this.getString(R.string.err_msg_general),
                            Snackbar.LENGTH_LONG).show();
                }
            }

        }

        @Override
        protected void onCancelled() {
            try {
                Common.hideProgressDialog(PaymentAccountBankFragment.this.getActivity());

                // Same as the verify task's cancellation: a retry for certificate failures,
                // otherwise the generic snackbar, and only while the view is attached.
                if (PaymentAccountBankFragment.this.getView() != null && PaymentAccountBankFragment.this.isAdded()) {
                    if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(PaymentAccountBankFragment.this.getActivity(),
                                () -> {
                                    PaymentAccountBankFragment.this.mSubmitTask = new BankAccountSubmitTask();
                                    PaymentAccountBankFragment.this.mSubmitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }).show();
                    }

                    else {
                        Snackbar.make(PaymentAccountBankFragment.this.getView(), PaymentAccountBankFragment.this.getString(R.string.err_msg_general),
                                Snackbar.LENGTH_LONG).show();
                    }

                }

            }

            catch (Exception ex) {
                Common.logException(ex);
            }

        }

    }

    /**
     * Leaves the screen and asks the host to reload. BlankActivity refreshes its web-service
     * listeners and PaymentMakeOneTimeActivity reloads its payment accounts. The host checks run
     * after onBackPressed, against whatever getActivity returns at that point.
     */
    private void backAndRefresh() {
        if (this.getActivity() != null) {
            this.getActivity().onBackPressed();
        }

        if (this.getActivity() instanceof BlankActivity) {
            ((BlankActivity) this.getActivity()).refreshWebserviceListeners();
        }

        if (this.getActivity() instanceof PaymentMakeOneTimeActivity) {
            ((PaymentMakeOneTimeActivity) this.getActivity()).getPaymentAccounts();
        }

    }

    /**
     * Dispatches on mFragmentMode. It is called from onCreateView, after the edit menu item
     * switches to edit mode, and after the get-international task succeeds.
     */
    private void setUpForMode() {
        switch (this.mFragmentMode) {
            case NEW_MODE:
                this.setUpNewMode();
                break;

            case VIEW_MODE:
                this.setUpViewMode();
                break;

            case EDIT_MODE:
                this.setUpEditMode();
                break;

            default:
                break;

        }

    }

    /**
     * Builds the read-only layout. It disables validation, hides the confirm fields and any
     * optional field without a value, shows verification details when ACH verification is on,
     * fixes the account type, and offers delete only for NA accounts.
     */
    private void setUpViewMode() {
        ResidentProfile resProfile = Common.getResidentProfile(this.getActivity());

        String subtitle;

        // The first matching case wins. International Failed or InProgress accounts get their own
        // text, then NeedsSubmission, then any other non-NA status gets the generic verify text,
        // and NA gets the review text. For example, a domestic Failed account falls through to the
        // verify text.
        if (resProfile.isInternational() && this.mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.Failed) {
            subtitle = this.getString(R.string.payment_account_ach_message_verify_failed);
        }

        else if (resProfile.isInternational() && this.mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.InProgress) {
            subtitle = this.getString(R.string.payment_account_ach_message_verify_in_progress);
        }

        else if (this.mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NeedsSubmission) {
            subtitle = this.getString(R.string.payment_account_ach_message_submit);
        }

        else if (this.mBankAccount.getVerificationStatus() != Common.PaymentBankVerificationStatus.NA) {
            subtitle = this.getString(R.string.payment_account_ach_message_verify);
        }

        else {
            subtitle = this.getString(R.string.payment_account_ach_message_review);
        }

        this.mHeaderSubtitle.setText(subtitle);

        // Turns form validation off for the read-only display; setUpEditMode turns it back on.
        this.mFormValidator.setEnabled(false);

        this.mAccountNumberConfirm.setVisibility(View.GONE);
        this.mRoutingNumberConfirm.setVisibility(View.GONE);

        this.mTransitNumberConfirm.setVisibility(View.GONE);
        this.mInstitutionNumberConfirm.setVisibility(View.GONE);

        // Optional fields appear only when the account holds a value. For example, a null or empty
        // bank name hides that field even for a non-US resident.
        this.mBankName.setVisibility((this.mBankAccount.getBankName() != null && this.mBankAccount.getBankName().length() != 0) ? View.VISIBLE : View.GONE);
        this.mNotes.setVisibility((this.mBankAccount.getNotes() != null && this.mBankAccount.getNotes().length() != 0) ? View.VISIBLE : View.GONE);
        this.mInstitutionNumber.setVisibility((this.mBankAccount.getInstitutionNumber() != null && this.mBankAccount.getInstitutionNumber().length() != 0) ? View.VISIBLE : View.GONE);
        this.mNotes.getTextLayout().setHint(this.getString(R.string.notes));

        // Status details appear with ACH verification on and a status of NA, Failed or InProgress.
        // The reject reason appears only for Failed, and each date only when the account has it.
        boolean showVerification = (resProfile.isUsingAchVerification() && (this.mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NA ||
                this.mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.Failed ||
                this.mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.InProgress));

        this.mVerificationStatus.setVisibility(showVerification ? View.VISIBLE : View.GONE);
        this.mCreationDate.setVisibility(resProfile.isUsingAchVerification() && this.mBankAccount.getCreationDate() != null ? View.VISIBLE : View.GONE);
        this.mVerificationDate.setVisibility(resProfile.isUsingAchVerification() && this.mBankAccount.getVerificationDate() != null ? View.VISIBLE : View.GONE);
        this.mRejectReason.setVisibility(resProfile.isUsingAchVerification() && this.mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.Failed ? View.VISIBLE : View.GONE);

        this.mInfoButton.setVisibility(resProfile.isInternational() ? View.GONE : View.VISIBLE);

        this.mAccountType.setVisibility(resProfile.isInternational() ? View.GONE : View.VISIBLE);

        this.mSavingSelect.setVisibility(resProfile.isInternational() ? View.GONE : View.VISIBLE);
        this.mCheckingSelect.setVisibility(resProfile.isInternational() ? View.GONE : View.VISIBLE);

        String verificationStatusValue = "";

        // NA is displayed as verified. NeedsVerify, NeedsSubmission and any other status leave the
        // value empty, and the field is hidden for those statuses anyway.
        switch (this.mBankAccount.getVerificationStatus()) {

            case InProgress:
                verificationStatusValue = this.getString(R.string.payment_account_ach_verification_in_progress);
                break;

            case Failed:
                verificationStatusValue = this.getString(R.string.payment_account_ach_verification_failed);
                break;

            case NA:
                verificationStatusValue = this.getString(R.string.payment_account_ach_verification_verified);
                break;

            default:
                break;

        }

        String dateFormat = Formatter.useDMYForDateFormat(this.getActivity()) ? "d MMM yyyy" : "MMM d, yyyy";

        // The number fields receive the account's masked getters. The holder name, bank name and
        // notes are shown as stored.
        this.mAccountNumber.setValue(this.mBankAccount.getAccountNumberMasked());
        this.mAccountName.setValue(this.mBankAccount.getAccountHolderName());
        this.mRoutingNumber.setValue(this.mBankAccount.getRoutingNumberMasked());
        this.mBankName.setValue(this.mBankAccount.getBankName());
        this.mTransitNumber.setValue(this.mBankAccount.getTransitNumberMasked());
        this.mInstitutionNumber.setValue(this.mBankAccount.getInstitutionNumberMasked());
        this.mNotes.setValue(this.mBankAccount.getNotes());
        this.mVerificationStatus.setValue(verificationStatusValue);
        this.mCreationDate.setValue(Formatter.fromCalendarToString(this.mBankAccount.getCreationDate(), dateFormat));
        this.mVerificationDate.setValue(Formatter.fromCalendarToString(this.mBankAccount.getVerificationDate(), dateFormat));
        this.mRejectReason.setValue(this.mBankAccount.getRejectReasonDetail());

        // performClick runs the selector's listener, which sets mSelectedAccountType and the
        // colors. The other selector is then hidden and both are disabled. Any type other than
        // Checking is shown as savings.
        if (this.mBankAccount.getAccountType() == Common.PaymentBankAccountType.Checking) {
            this.mCheckingSelect.performClick();
            this.mSavingSelect.setVisibility(View.GONE);
        }

        else {
            this.mSavingSelect.performClick();
            this.mCheckingSelect.setVisibility(View.GONE);
        }

        this.mCheckingSelect.setEnabled(false);
        this.mSavingSelect.setEnabled(false);

        Drawable wrappedDrawable = DrawableCompat.wrap(this.mActionButton.getBackground());

        wrappedDrawable.mutate();
        DrawableCompat.setTint(wrappedDrawable, ColorManager.getInstance().getColor(this.getActivity(), R.color.warning));
        this.mActionButton.setBackground(wrappedDrawable);
        this.mActionButton.setText(this.getString(R.string.payment_account_delete).toUpperCase());
        if (Common.IS_QA) {
            this.mActionButton.setContentDescription(this.getString(R.string.acc_id_delete));
        }

        // The action button, labeled delete, appears only for NA accounts. The verify button
        // appears only for other statuses of domestic residents. The info button's final
        // visibility is NA and domestic, replacing the value set a few lines above.
        this.mActionButton.setVisibility((this.mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NA ? View.VISIBLE : View.GONE));

        this.mVerifyButton.setVisibility((this.mBankAccount.getVerificationStatus() != Common.PaymentBankVerificationStatus.NA && !resProfile.isInternational()) ? View.VISIBLE : View.GONE);

        this.mInfoButton.setVisibility((this.mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NA && !resProfile.isInternational()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the edit layout for a domestic resident. It re-enables validation and the selectors,
     * shows the confirm fields for the resident's country, prefills the stored values, validates
     * once, and reselects the stored type. It hides the action and verify buttons, so saving goes
     * through the menu's save item.
     */
    private void setUpEditMode() {
        ResidentProfile resProfile = Common.getResidentProfile(this.getActivity());
        String resCountryCode = resProfile.getCountryCode();
        boolean isCountryUS = (resCountryCode == null || resCountryCode.length() == 0 || resCountryCode.equalsIgnoreCase("us"));

        // International residents get no edit layout, and the edit menu item already refuses to
        // switch them into this mode.
        if (resProfile.isInternational()) {
            return;
        }

        this.mHeaderSubtitle.setText(this.getString(R.string.payment_account_ach_message_edit));

        this.mFormValidator.setEnabled(true);

        this.mCheckingSelect.setEnabled(true);
        this.mSavingSelect.setEnabled(true);

        this.mAccountNumberConfirm.setVisibility(View.VISIBLE);
        this.mRoutingNumberConfirm.setVisibility(isCountryUS ? View.VISIBLE : View.GONE);

        this.mTransitNumberConfirm.setVisibility(isCountryUS ? View.GONE : View.VISIBLE);
        this.mInstitutionNumberConfirm.setVisibility(isCountryUS ? View.GONE : View.VISIBLE);

        this.mCheckingSelect.setVisibility(View.VISIBLE);
        this.mSavingSelect.setVisibility(View.VISIBLE);

        this.mBankName.setVisibility(isCountryUS ? View.GONE : View.VISIBLE);
        this.mNotes.setVisibility(isCountryUS ? View.GONE : View.VISIBLE);
        this.mInstitutionNumber.setVisibility(isCountryUS ? View.GONE : View.VISIBLE);
        this.mNotes.getTextLayout().setHint(this.getString(R.string.notes_optional));

        this.mVerificationStatus.setVisibility(View.GONE);
        this.mCreationDate.setVisibility(View.GONE);
        this.mVerificationDate.setVisibility(View.GONE);
        this.mRejectReason.setVisibility(View.GONE);

        // The number fields are prefilled with masked values. The focus listeners in onCreateView
        // empty such a value when its field gains focus in this mode.
        this.mAccountNumber.setValue(this.mBankAccount.getAccountNumberMasked());
        this.mAccountName.setValue(this.mBankAccount.getAccountHolderName());
        this.mRoutingNumber.setValue(this.mBankAccount.getRoutingNumberMasked());
        this.mBankName.setValue(this.mBankAccount.getBankName());
        this.mTransitNumber.setValue(this.mBankAccount.getTransitNumberMasked());
        this.mInstitutionNumber.setValue(this.mBankAccount.getInstitutionNumberMasked());
        this.mNotes.setValue(this.mBankAccount.getNotes());

        // Runs before the type is reselected below, so the account-type label color in the
        // validator listener reflects the type already chosen when view mode clicked a selector.
        this.mFormValidator.validate();

        if (this.mBankAccount.getAccountType() == Common.PaymentBankAccountType.Checking) {
            this.mCheckingSelect.performClick();
        }

        else {
            this.mSavingSelect.performClick();
        }

        // The action button is restyled as delete and then hidden, so in edit mode it offers
        // neither delete nor save.
        Drawable wrappedDrawable = DrawableCompat.wrap(this.mActionButton.getBackground());

        wrappedDrawable.mutate();
        DrawableCompat.setTint(wrappedDrawable, ColorManager.getInstance().getColor(this.getActivity(), R.color.warning));
        this.mActionButton.setBackground(wrappedDrawable);
        this.mActionButton.setText(this.getString(R.string.payment_account_delete).toUpperCase());
        if (Common.IS_QA) {
            this.mActionButton.setContentDescription(this.getString(R.string.acc_id_delete));
        }

        this.mActionButton.setVisibility(View.GONE);

        this.mVerifyButton.setVisibility(View.GONE);

        this.mInfoButton.setVisibility(resProfile.isInternational() ? View.GONE : View.VISIBLE);

        // Only an existing account, with ACH verification on, gets the edit narrative.
        if (this.mBankAccount.getAccountId() > 0 && resProfile.isUsingAchVerification()) {
            String message = this.getString(R.string.payment_account_ach_verify_edit);

            this.mBottomMenuBar.setNarrativeText(message);

            this.mBottomMenuBar.showNarrativeDialog();
        }

    }

    /**
     * New mode keeps the layout built in onCreateView. It only hides the verify button and the
     * status fields, and sets the info button for domestic residents.
     */
    private void setUpNewMode() {
        ResidentProfile residentProfile = Common.getResidentProfile(this.getActivity());

        if (Common.IS_QA) {
            this.mActionButton.setContentDescription(this.getString(R.string.acc_id_save));
        }

        this.mVerifyButton.setVisibility(View.GONE);

        this.mInfoButton.setVisibility(residentProfile.isInternational() ? View.GONE : View.VISIBLE);

        this.mVerificationStatus.setVisibility(View.GONE);
        this.mCreationDate.setVisibility(View.GONE);
        this.mVerificationDate.setVisibility(View.GONE);
        this.mRejectReason.setVisibility(View.GONE);
    }

    /**
     * Shows the first failing field of each group in an information dialog, announces that field's
     * label to accessibility services, and scrolls to it. It is called whenever a save attempt
     * finds the form invalid or the account type missing.
     */
    private void announceAccessibility() {
        try {
            boolean isCountryUS = true;
            String resCountryCode = Common.getResidentProfile(this.getActivity()).getCountryCode();

            // Same US test as onCreateView: a null, empty or "us" code keeps isCountryUS true.
            if (resCountryCode != null && resCountryCode.length() != 0 && !resCountryCode.equalsIgnoreCase("us")) {
                isCountryUS = false;
            }

            // getView returns null once the view is gone; the resulting exception is caught below,
            // and nothing is shown.
            ScrollView scrollView = this.getView().findViewById(R.id.scroll_fragment_payment_account_add);

            StringBuilder message = new StringBuilder();

            // The general group is an else-if chain, so only its first failure is reported. Each
            // validate() reruns that field's rule, so the account-number rule also re-checks its
            // confirm field as a side effect.
            if (!this.mAccountNumber.validate()) {
                for (String error : this.mAccountNumber.getValidationErrors()) {
                    message.append(error);
                    message.append(System.lineSeparator());
                }

                Common.announceAccessibility(this.getActivity(), this.mAccountNumber.getAccessibilityLabel());

                // The scroll is posted, so it runs after pending layout and reads the control's
                // top at that moment.
                scrollView.post(() -> scrollView.scrollTo(0, this.mAccountNumber.getTop()));
            }

            else if (!this.mAccountNumberConfirm.validate()) {
                for (String error : this.mAccountNumberConfirm.getValidationErrors()) {
                    message.append(error);
                    message.append(System.lineSeparator());
                }

                // For the confirm field, the account-number label is appended after its errors
                // with no line break in between.
                message.append(this.getString(R.string.payment_account_ach_account_number));

                Common.announceAccessibility(this.getActivity(), this.mAccountNumberConfirm.getAccessibilityLabel());

                scrollView.post(() -> scrollView.scrollTo(0, this.mAccountNumberConfirm.getTop()));
            }

            else if (!this.mAccountName.validate()) {
                for (String error : this.mAccountName.getValidationErrors()) {
                    message.append(error);
                    message.append(System.lineSeparator());
                }

                Common.announceAccessibility(this.getActivity(), this.mAccountName.getAccessibilityLabel());

                scrollView.post(() -> scrollView.scrollTo(0, this.mAccountName.getTop()));
            }

            // The country group is checked separately from the general group, so a form failing
            // both lists two fields. Both scrolls are posted, and the later country-field scroll
            // wins.
            if (isCountryUS) {
                if (!this.mRoutingNumber.validate()) {
                    for (String error : this.mRoutingNumber.getValidationErrors()) {
                        message.append(error);
                        message.append(System.lineSeparator());
                    }

                    Common.announceAccessibility(this.getActivity(), this.mRoutingNumber.getAccessibilityLabel());

                    scrollView.post(() -> scrollView.scrollTo(0, this.mRoutingNumber.getTop()));
                }

                else if (!this.mRoutingNumberConfirm.validate()) {
                    for (String error : this.mRoutingNumberConfirm.getValidationErrors()) {
                        message.append(error);
                        message.append(System.lineSeparator());
                    }

                    Common.announceAccessibility(this.getActivity(), this.mRoutingNumberConfirm.getAccessibilityLabel());

                    scrollView.post(() -> scrollView.scrollTo(0, this.mRoutingNumberConfirm.getTop()));
                }

            }

            else {
                if (!this.mBankName.validate()) {
                    for (String error : this.mBankName.getValidationErrors()) {
                        message.append(error);
                        message.append(System.lineSeparator());
                    }

                    Common.announceAccessibility(this.getActivity(), this.mBankName.getAccessibilityLabel());

                    scrollView.post(() -> scrollView.scrollTo(0, this.mBankName.getTop()));
                }

                else if (!this.mTransitNumber.validate()) {
                    for (String error : this.mTransitNumber.getValidationErrors()) {
                        message.append(error);
                        message.append(System.lineSeparator());
                    }

                    Common.announceAccessibility(this.getActivity(), this.mTransitNumber.getAccessibilityLabel());

                    scrollView.post(() -> scrollView.scrollTo(0, this.mTransitNumber.getTop()));
                }

                else if (!this.mTransitNumberConfirm.validate()) {
                    for (String error : this.mTransitNumberConfirm.getValidationErrors()) {
                        message.append(error);
                        message.append(System.lineSeparator());
                    }

                    Common.announceAccessibility(this.getActivity(), this.mTransitNumberConfirm.getAccessibilityLabel());

                    scrollView.post(() -> scrollView.scrollTo(0, this.mTransitNumberConfirm.getTop()));
                }

                else if (!this.mInstitutionNumber.validate()) {
                    for (String error : this.mInstitutionNumber.getValidationErrors()) {
                        message.append(error);
                        message.append(System.lineSeparator());
                    }

                    Common.announceAccessibility(this.getActivity(), this.mInstitutionNumber.getAccessibilityLabel());

                    scrollView.post(() -> scrollView.scrollTo(0, this.mInstitutionNumber.getTop()));
                }

                else if (!this.mInstitutionNumberConfirm.validate()) {
                    for (String error : this.mInstitutionNumberConfirm.getValidationErrors()) {
                        message.append(error);
                        message.append(System.lineSeparator());
                    }

                    Common.announceAccessibility(this.getActivity(), this.mInstitutionNumberConfirm.getAccessibilityLabel());

                    scrollView.post(() -> scrollView.scrollTo(0, this.mInstitutionNumberConfirm.getTop()));
                }

            }

            // No dialog appears when every checked field passed. For example, a valid form with no
            // account type chosen shows nothing here.
            if (message.length() > 0) {
                Common.createInformationDialog(this.getActivity(), this.getString(R.string.review_information), message.toString());
            }

        }

        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Copies the form into mEditedBankAccount and starts the set task, cancelling any earlier one.
     * The holder name, account number and routing number are copied for every country.
     */
    private void saveBankAccount() {
        this.mEditedBankAccount.setAccountHolderName(this.mAccountName.getValue());
        this.mEditedBankAccount.setAccountNumberUnmasked(this.mAccountNumber.getValue());
        this.mEditedBankAccount.setRoutingNumber(this.mRoutingNumber.getValue());

        // Type 1 maps to Saving; 2, and 0 if it were reached, map to Checking.
        this.mEditedBankAccount.setAccountType((this.mSelectedAccountType == 1 ? Common.PaymentBankAccountType.Saving : Common.PaymentBankAccountType.Checking));

        String resCountryCode = Common.getResidentProfile(this.getActivity()).getCountryCode();
        // Unlike the other US checks, an empty code is not treated as US here. For example, ""
        // also copies the bank name, institution, transit number and notes.
        boolean isCountryUS = (resCountryCode == null || resCountryCode.equalsIgnoreCase("us"));

        if (!isCountryUS) {
            this.mEditedBankAccount.setBankName(this.mBankName.getValue());
            this.mEditedBankAccount.setInstitutionNumber(this.mInstitutionNumber.getValue());
            this.mEditedBankAccount.setTransitNumber(this.mTransitNumber.getValue());
            this.mEditedBankAccount.setNotes(this.mNotes.getValue());
        }

        if (this.mSaveTask != null) {
            this.mSaveTask.cancel(true);
        }

        this.mSaveTask = new BankAccountSetTask();
        this.mSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
