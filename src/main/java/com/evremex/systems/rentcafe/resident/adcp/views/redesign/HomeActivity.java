package com.evremex.systems.rentcafe.resident.adcp.views.redesign;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;

import java.util.ArrayList;

/***********************************************************************************************************************
 * Home screen of the signed-in resident
 *
 **********************************************************************************************************************/
public class HomeActivity extends AppCompatActivity {

    // TYPE: ArrayList<ResidentProfile>, every active profile of the signed-in resident
    public static final String BUNDLE_KEY_PROFILES = "bundle_key_profiles";
    // TYPE: ResidentProfile, the profile being shown
    public static final String BUNDLE_KEY_SELECTED_PROFILE = "bundle_key_selected_profile";
    // TYPE: GuarantorResident, the resident a student guarantor acts for
    public static final String BUNDLE_KEY_SELECTED_RESIDENT = "bundle_key_selected_resident";

    public ArrayList<ResidentProfile> mResidentProfiles = new ArrayList<>();
    private ResidentProfile mResidentProfile;
    private GuarantorResident mGuarantorResident;

    public ResidentProfile getResidentProfile() {
        return mResidentProfile;
    }

    public GuarantorResident getGuarantorResident() {
        return mGuarantorResident;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(BUNDLE_KEY_PROFILES)) {
                mResidentProfiles = (ArrayList<ResidentProfile>) extras.getSerializable(BUNDLE_KEY_PROFILES);
            }
            mResidentProfile = (ResidentProfile) extras.getSerializable(BUNDLE_KEY_SELECTED_PROFILE);
            mGuarantorResident = (GuarantorResident) extras.getSerializable(BUNDLE_KEY_SELECTED_RESIDENT);
        }
        if (mResidentProfile == null) {
            mResidentProfile = mResidentProfiles.isEmpty() ? new ResidentProfile() : mResidentProfiles.get(0);
        }

        setTitle(mResidentProfile.getPropertyName());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(mResidentProfile.getFullName());
        }
    }
}
