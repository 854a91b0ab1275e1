/*
 * Shows the resident's home name card: initials or a saved profile photo, the full name, a
 * subtitle and the account balance, plus buttons that start one-time payment, autopay setup and
 * guarantor resident selection for a result on the host activity. onCreateView finds the views,
 * attaches the click listeners and then calls updateLabels. OnEvent calls updateLabels again for
 * refreshes, and updateLabels calls configureProfilePicture to load the stored photo and attach
 * the camera and album chooser. Event codes 3 and 4 swap the loading spinner and the balance
 * label, and codes 2 and 5 set mShowRealBalance so the formatted balance replaces the placeholder.
 * Camera and library picks first request runtime permissions, using request codes 1 and 2, which
 * onRequestPermissionsResult handles.
 */
package com.evremex.systems.rentcafe.resident.adcp.views.redesign;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.adcp.data.ProfilePhotoTable;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.adcp.views.GuarantorResidentSelectionActivity;
import com.evremex.systems.rentcafe.resident.adcp.views.PaymentAutopayStartFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.PaymentMakeOneTimeActivity;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A fragment that displays the resident's profile name, property and unit code, as well as
 * their current account balance and access to the make one time payment activity and setup autopay fragment.
 */
public class HomeNameCardFragment extends Fragment implements HomeActivity.HomeActivityListener {
    public static final String FRAGMENT_NAME = "fragment_home_name_card";

    /**
     * Container for the payment area; updateLabels hides it completely when the profile is a
     * maintenance-only portal or hides the payment section.
     */
    private View mBottomSection;
    private ImageView mPhotoIcon;
    private TextView mInitialLabel;
    private TextView mNameLabel;
    private TextView mSubtitleLabel;
    /**
     * Shown only for student guarantor profiles, where it opens the resident selection screen.
     */
    private ImageButton mResidentSwitchButton;
    private TextView mBalanceLabel;
    /**
     * The spinner and mBalanceLabel alternate: the spinner shows while a balance is loading and
     * the label shows once OnEvent receives code 4.
     */
    private ImageView mLoadingIcon;
    private Button mPaymentButton;
    private Button mAutopayButton;
    /**
     * Fetched in both onCreate and onCreateView; the button listeners send this instance to the
     * screens they start.
     */
    private ResidentProfile mProfile;
    /**
     * Stays false until OnEvent receives code 2 or 5, so until then updateLabels writes "--"
     * instead of a balance.
     */
    private boolean mShowRealBalance = false;

    /**
     * Android needs a public no-argument constructor so the framework can recreate the fragment.
     */
    public HomeNameCardFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProfile = Common.getResidentProfile(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home_name_card, container, false);

        // Fetched again here, so each new view hierarchy uses whatever Common returns at that
        // moment rather than the copy read in onCreate.
        mProfile = Common.getResidentProfile(getActivity());

        mBottomSection = view.findViewById(R.id.section_fragment_home_bottom);

        mInitialLabel = view.findViewById(R.id.lbl_fragment_home_initials);

        mNameLabel = view.findViewById(R.id.lbl_fragment_home_name);

        mSubtitleLabel = view.findViewById(R.id.lbl_fragment_home_subtitle);

        mPhotoIcon = view.findViewById(R.id.img_fragment_home);
        mPhotoIcon.setContentDescription(getString(R.string.acc_id_home_profile_image));
        // The dark SRC_IN tint styles the placeholder icon; configureProfilePicture replaces it
        // when a stored photo exists.
        mPhotoIcon.setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.c_dark), android.graphics.PorterDuff.Mode.SRC_IN);

        // Setup the loading spinner
        mLoadingIcon = view.findViewById(R.id.img_fragment_home_balance_spinner);
        // One full turn from 0 to 360 degrees with a duration argument of 1000; the spinner shows
        // straight away because the balance is not loaded yet.
        Animation rotateAnimation = Common.createRotationAnimation(0, 360, 1000);
        mLoadingIcon.setAnimation(rotateAnimation);
        mLoadingIcon.setVisibility(View.VISIBLE);
        // Accessibility ids are set only when Common.IS_QA is true.
        if (Common.IS_QA) {
            mLoadingIcon.setContentDescription(getString(R.string.acc_id_loading));
        }
        // Show the actual balance label (initially set invisible as the data is still loading)
        mBalanceLabel = view.findViewById(R.id.lbl_fragment_home_balance);
        // INVISIBLE rather than GONE keeps the label's space in the layout, so the card does not
        // shift when the balance appears.
        mBalanceLabel.setVisibility(View.INVISIBLE);
        if (Common.IS_QA) {
            mBalanceLabel.setContentDescription(getString(R.string.acc_id_home_balance));
        }
        View buttonsSection = view.findViewById(R.id.section_fragment_home_buttons);
        buttonsSection.setVisibility(View.VISIBLE);

        View balanceSection = view.findViewById(R.id.section_fragment_home_balance);
        balanceSection.setVisibility(View.VISIBLE);

        mPaymentButton = view.findViewById(R.id.btn_fragment_home_payment);
        mPaymentButton.getBackground().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.primary), PorterDuff.Mode.SRC_IN);
        // The getActivity() check skips clicks that arrive after the fragment is detached. The
        // result for request code 10 goes to the host activity, not to this fragment, because the
        // activity starts the payment screen.
        mPaymentButton.setOnClickListener((final View v) -> {
            if (getActivity() != null) {
                // Create the intent to start the Make One Time Payment activity
                Intent intent = new Intent(getActivity(), PaymentMakeOneTimeActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("bundle_key_selected_profile", mProfile);
                bundle.putSerializable("bundle_key_selected_resident", Common.getGuarantorResident(getActivity()));
                intent.putExtras(bundle);

                // Start the activity with its request code
                getActivity().startActivityForResult(intent, 10);

                // Fade between the activities
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        mAutopayButton = view.findViewById(R.id.btn_fragment_home_autopay);
        mAutopayButton.getBackground().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        // Opens BlankActivity with request code 9 and passes the canonical class name of
        // PaymentAutopayStartFragment, so the autopay start screen is shown first.
        mAutopayButton.setOnClickListener((final View v) -> {
            if (getActivity() != null) {
                // Create the intent to start the blank activity and show the autopay start fragment
                Intent intent = new Intent(getActivity(), BlankActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("bundle_key_selected_profile", mProfile);
                bundle.putSerializable("bundle_key_selected_resident", Common.getGuarantorResident(getActivity()));
                bundle.putString("bundle_key_start_with_fragment_name", PaymentAutopayStartFragment.class.getCanonicalName());
                intent.putExtras(bundle);

                // Start the activity with its request code
                getActivity().startActivityForResult(intent, 9);

                // Fade between the activities
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        // Replaces the button text only when the profile supplies a non-empty label; otherwise the
        // layout's default text stays.
        if (mProfile.getAutopayLabel() != null && mProfile.getAutopayLabel().length() > 0) {
            mAutopayButton.setText(mProfile.getAutopayLabel());
        }

        mResidentSwitchButton = view.findViewById(R.id.btn_fragment_home_name_card_residents);
        // Acts only for student guarantor profiles. It reads the current resident from
        // HomeActivity, while the payment buttons read it from Common, and starts the selection
        // screen with request code 14.
        mResidentSwitchButton.setOnClickListener((final View v) -> {
            // Create the intent to start the resident selection activity
            if (mProfile != null && mProfile.isStudentGuarantor()) {
                Intent intent = new Intent(getActivity(), GuarantorResidentSelectionActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("bundle_key_selected_profile", mProfile);
                bundle.putSerializable("bundle_key_selected_resident", ((HomeActivity) getActivity()).getGuarantorResident());
                intent.putExtras(bundle);

                // Start the activity with its request code
                getActivity().startActivityForResult(intent, 14);
            }
        });

        // Update the UI
        updateLabels();

        // Like the block above, these accessibility ids apply only when Common.IS_QA is true.
        if (Common.IS_QA) {
            mLoadingIcon.setContentDescription(getString(R.string.acc_id_loading));
            mPaymentButton.setContentDescription(getString(R.string.acc_id_home_one_time_payment));
            mAutopayButton.setContentDescription(getString(R.string.acc_id_home_autopay));
        }

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Take care of result for the selected request code
        switch (requestCode) {
            // Code 1 is the camera request made in configureProfilePicture. An empty grantResults
            // array means the request was cancelled, so the photo step runs only when the first
            // permission is granted.
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    takeProfilePhoto();
                }
                break;
            // Code 2 is the storage read request made for the album option; when granted, the
            // library picker opens.
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    getLibraryPhoto();
                }
                break;
        }
    }

    @Override
    public void OnEvent(int event, Bundle data) {
        // Every case checks getView() because an event can arrive before onCreateView or after the
        // view is destroyed, when the view fields are missing or stale.
        switch (event) {
            case 1:
                if (getView() != null) {
                    // Refresh the labels
                    updateLabels();
                }
                break;
            case 2:
            case 5:
                // The flag is set before the view check, so an event that arrives without a view
                // still makes the next updateLabels show the real balance.
                mShowRealBalance = true;
                if (getView() != null) {
                    // Show the true balance
                    updateLabels();
                }
                break;
            case 3:
                if (getView() != null) {
                    // Show the spinner
                    mLoadingIcon.setVisibility(View.VISIBLE);
                    // A new animation is attached because case 4 cancels and clears the previous
                    // one.
                    mLoadingIcon.setAnimation(Common.createRotationAnimation(0, 360, 1000));
                    mBalanceLabel.setVisibility(View.INVISIBLE);
                }
                break;
            case 4:
                if (getView() != null) {
                    // Hide the spinner
                    mLoadingIcon.setVisibility(View.GONE);
                    // Cancelling and then clearing stops the rotation, rather than leaving it
                    // running on a hidden view.
                    if (mLoadingIcon.getAnimation() != null) {
                        mLoadingIcon.getAnimation().cancel();
                        mLoadingIcon.clearAnimation();
                    }
                    mLoadingIcon.setVisibility(View.GONE);

                    mBalanceLabel.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Update the appropriate labels for the fragment
     */
    private void updateLabels() {
        // With no profile, nothing is updated and the views keep their layout defaults.
        if (mProfile != null) {
            // Initials are the first letters of the first and last names, each added only if that
            // name is non-empty; "ann" and "lee" give "AL" after the uppercasing below.
            StringBuilder initialLabelStringBuilder = new StringBuilder();
            if (mProfile.getFirstName().length() > 0) {
                initialLabelStringBuilder.append(mProfile.getFirstName().charAt(0));
            }
            if (mProfile.getLastName().length() > 0) {
                initialLabelStringBuilder.append(mProfile.getLastName().charAt(0));
            }

            mNameLabel.setText(mProfile.getFullName());

            // Guarantors see an "on behalf of" line with the selected resident's name, or an empty
            // subtitle if no resident is stored. Other residents see the property name and unit
            // code, such as "Oak Court, 204".
            if (mProfile.isStudentGuarantor()) {
                GuarantorResident guarantorResident = Common.getGuarantorResident(getActivity());
                String subtitle = "";
                if (guarantorResident != null) {
                    subtitle = getString(R.string.guarantor_on_behalf, guarantorResident.getFullName());
                }
                mSubtitleLabel.setText(subtitle);
                mResidentSwitchButton.setVisibility(View.VISIBLE);
            } else {
                mSubtitleLabel.setText(mProfile.getPropertyName() + ", " + mProfile.getUnitCode());
                mResidentSwitchButton.setVisibility(View.GONE);
            }

            if (mShowRealBalance) {
                // The formatter comes from the profile's currency code, so the symbol and grouping
                // follow that currency.
                NumberFormat currencyFormat = Formatter.getCurrencyFormatter(mProfile.getCurrencyCode());
                mBalanceLabel.setText(currencyFormat.format(mProfile.getAccountBalance()));
            } else {
                mBalanceLabel.setText("--");
            }

            mInitialLabel.setText(initialLabelStringBuilder.toString().toUpperCase());
            mInitialLabel.setContentDescription(getString(R.string.acc_id_home_profile_image));

            // Configure the profile picture button
            configureProfilePicture();

            // Enable one time payments if the profile has enabled them
            boolean enableMakeOneTimePayment = !mProfile.isMaintenanceOnlyPortal() &&
                    !mProfile.hidePaymentSection() && (
                    mProfile.isThirdPartyPaymentEnabled() ||
                            mProfile.isOneTimeCreditCardEnabled() ||
                            mProfile.isOneTimeDebitCardEnabled() ||
                            mProfile.isOneTimeAchEnabled()
            );

            // Enable autopay if the profile has enabled them
            boolean enableAutopay = !mProfile.isMaintenanceOnlyPortal() &&
                    !mProfile.shouldHideAutoPay() &&
                    !mProfile.hidePaymentSection() && (
                    mProfile.isRecurringAchEnabled() ||
                            mProfile.isRecurringCreditCardEnabled() ||
                            mProfile.isRecurringDebitCardEnabled()
            );

            // One-time payments need a non-maintenance portal, a visible payment section and at
            // least one one-time method. For example, a profile with only one-time ACH enabled can
            // pay once but cannot set up autopay. Autopay also needs shouldHideAutoPay to be false
            // and at least one recurring method.
            mPaymentButton.setEnabled(enableMakeOneTimePayment);
            mAutopayButton.setEnabled(enableAutopay);

            // Disabled buttons stay visible but are drawn at half opacity.
            mPaymentButton.setAlpha(enableMakeOneTimePayment ? 1.0f : 0.5f);
            mAutopayButton.setAlpha(enableAutopay ? 1.0f : 0.5f);

            // Hide the entire bottom section if maintenance only
            mBottomSection.setVisibility((mProfile.isMaintenanceOnlyPortal() || mProfile.hidePaymentSection()) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Configure the profile photo icon and its edit photo options
     */
    private void configureProfilePicture() {
        // The table is opened before the single lookup and closed right after it, so no connection
        // stays open between refreshes.
        ProfilePhotoTable profilePhotoTable = new ProfilePhotoTable(getActivity());
        profilePhotoTable.open();

        // Get the appropriate preferences for the user
        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                getString(R.string.pref_key),
                Context.MODE_PRIVATE
        );

        // Get the last-saved user photos (if any)
        String residentUsername = sharedPref.getString(getString(R.string.pref_key_username), "");
        // Photos are stored per username from shared preferences; a missing preference looks up
        // the key "" instead.
        String imageFilePath = profilePhotoTable.getProfilePhoto(residentUsername);
        profilePhotoTable.close();

        // A null or empty path keeps the dark-tinted placeholder. A stored path is decoded into a
        // square rounded bitmap whose side is the button_height_2_extra_large dimension.
        if (imageFilePath != null && imageFilePath.length() > 0) {
            int size = (int) getResources().getDimension(R.dimen.button_height_2_extra_large);
            RoundedBitmapDrawable roundedBitmapDrawable = Common.decodeRoundedBitmap(getActivity(), getResources(), imageFilePath, size, size);
            mPhotoIcon.setImageDrawable(roundedBitmapDrawable);

            // Hide the initials lbl
            mInitialLabel.setVisibility(View.INVISIBLE);

            // Clear the color filter from the photo icon
            mPhotoIcon.setColorFilter(Color.parseColor("#00000000"), PorterDuff.Mode.OVERLAY);
        } else {
            mPhotoIcon.setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.c_dark), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Setup the modal to add a photo with options
        IconActionDropDown modal = new IconActionDropDown(getContext());
        modal.setTitle(getString(R.string.profile_edit_photo));
        modal.setOptions(new ArrayList<>(Arrays.asList(getString(R.string.camera), getString(R.string.album))));
        modal.setOnOptionSelectedListener((selectView, selectValue, selectIndex) -> {
            // Handle the selected option in the modal
            switch (selectIndex) {
                case 0:
                    try {
                        // Don't call camera if permission is not enabled
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                        } else {
                            takeProfilePhoto();
                        }
                    } catch (Exception e) {
                        Common.logException(e);
                    }
                    break;
                case 1:
                    try {
                        // Don't call photos if permission is not enabled
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                        } else {
                            getLibraryPhoto();
                        }
                    } catch (Exception e) {
                        Common.logException(e);
                    }
                    break;
            }
        });

        // Show the modal when clicked to allow user to choose an option
        mPhotoIcon.setOnClickListener(view -> modal.showOptionsDialog());
    }

    /**
     * Take a profile photo from the camera
     */
    private void takeProfilePhoto() {
        // Stays empty if the temp file cannot be created, and that empty value is still passed to
        // HomeActivity below.
        String currentPhotoPath = "";
        try {
            // Create the filename timestamp from the current time
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

            // Construct the image file name
            String imageFileName = "ResidentProfilePicture_" + timestamp + "_";

            // Construct temporary file for saving the image
            File temp = File.createTempFile(imageFileName, ".jpg", getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));

            // Pass image file to Intent if successfully created
            if (temp != null) {
                // Save the file path of the new photo
                currentPhotoPath = temp.getAbsolutePath();

                // FileProvider issues a content URI for the temp file under the authority
                // "<package>.provider"; a provider with that authority must be declared for this
                // call to succeed.
                Uri photoURI = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", temp);
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                // Grant the camera app access to the created image file
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    takePictureIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        getActivity().grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }
                // Request code 200 goes to the host activity, which receives the capture result.
                getActivity().startActivityForResult(takePictureIntent, 200);
            }
        } catch (Exception e) {
            Common.logException(e);
        }

        // The path is handed to HomeActivity, even when empty, so the activity can locate the
        // captured file when the code-200 result returns.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).setProfilePhotoPath(currentPhotoPath);
        }
    }

    /**
     * Pick a profile photo from the photo library
     */
    private void getLibraryPhoto() {
        try {
            if (getActivity() != null) {
                Intent intent = new Intent();
                // Show only images, no videos or anything else
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Only show content that can be opened as a stream
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // The chooser is titled with the photos string and started with request code 100;
                // the host activity receives the picked image.
                getActivity().startActivityForResult(Intent.createChooser(intent, getString(R.string.photos)), 100);
            }
        } catch (Exception e) {
            Common.logException(e);
        }
    }
}
