/*
 * Picks the resident a student guarantor acts for and passes that choice on. onCreate reads the
 * optional profiles, profile and resident from the intent and writes the profile's
 * getPmUserExResXRefId value to the shared preferences. It then adds the list fragment, but only
 * if the container is empty. The fragment reports a pick through onResidentSelected, which stores
 * the resident's ids in the same preferences before finishing. Back presses are first offered to
 * the fragment, which can block leaving.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.views.redesign.HomeActivity;

import java.util.ArrayList;

/***********************************************************************************************************************
 * Lets a student guarantor pick the resident to act for.
 *
 * Started for a result (by the home screen's name card or by {@link ProfileSelectionActivity}) it hands the chosen
 * resident back; otherwise it opens the home screen with the guarantor's profile and the chosen resident.
 *
 **********************************************************************************************************************/
public class GuarantorResidentSelectionActivity extends AppCompatActivity
        implements GuarantorResidentSelectionFragment.GuarantorResidentSelectionCallback {

    // OPTIONAL BUNDLE ARGUMENTS
    // TYPE: ResidentProfile, the student guarantor's profile (HomeActivity.BUNDLE_KEY_SELECTED_PROFILE)
    // TYPE: GuarantorResident, the resident acted for so far (HomeActivity.BUNDLE_KEY_SELECTED_RESIDENT)
    // TYPE: ArrayList<ResidentProfile>, the resident's profiles, passed on to the home screen (HomeActivity.BUNDLE_KEY_PROFILES)

    private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);

    /**
     * Starts as an empty list rather than null, so an empty list is forwarded when no profiles
     * came in.
     */
    private ArrayList<ResidentProfile> mProfiles = new ArrayList<>();
    private ResidentProfile mProfile;
    private GuarantorResident mResident;

    /**
     * Exposes what onCreate read from the intent. After onCreate mProfile is never null, while
     * mResident may be.
     */
    public ResidentProfile getResidentProfile() {
        return mProfile;
    }

    public GuarantorResident getGuarantorResident() {
        return mResident;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guarantor_resident_selection);

        // Every extra is optional. A missing key keeps the field's default.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(HomeActivity.BUNDLE_KEY_PROFILES)) {
                ArrayList<ResidentProfile> profiles = (ArrayList<ResidentProfile>) extras.getSerializable(HomeActivity.BUNDLE_KEY_PROFILES);
                // A null list keeps the empty default.
                if (profiles != null) {
                    mProfiles = profiles;
                }
            }
            if (extras.containsKey(HomeActivity.BUNDLE_KEY_SELECTED_PROFILE)) {
                mProfile = (ResidentProfile) extras.getSerializable(HomeActivity.BUNDLE_KEY_SELECTED_PROFILE);
            }
            if (extras.containsKey(HomeActivity.BUNDLE_KEY_SELECTED_RESIDENT)) {
                mResident = (GuarantorResident) extras.getSerializable(HomeActivity.BUNDLE_KEY_SELECTED_RESIDENT);
            }
        }
        // Defaults to an empty profile so getResidentProfile and the calls below never see null.
        if (mProfile == null) {
            mProfile = new ResidentProfile();
        }

        // The residents are loaded for the stored resident token: make it the guarantor's
        if (mProfile.getPmUserExResXRefId() != null && mProfile.getPmUserExResXRefId().length() > 0) {
            // commit() writes synchronously, so the value is stored before this method goes on.
            getResidentPreferences().edit()
                    .putString(getString(R.string.pref_key_pmuserexresxrefid), mProfile.getPmUserExResXRefId())
                    .commit();
        }

        // On re-creation the fragment manager restores the existing fragment, so a new one is
        // added only on first creation.
        if (getSupportFragmentManager().findFragmentById(R.id.container_activity_guarantor_resident_selection) == null) {
            GuarantorResidentSelectionFragment fragment = GuarantorResidentSelectionFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container_activity_guarantor_resident_selection, fragment,
                    GuarantorResidentSelectionFragment.FRAGMENT_NAME);
            transaction.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Receives local broadcasts only while the activity is started, between onStart and
        // onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * A resident was picked in the list
     *
     * @param resident the resident the guarantor acts for from now on
     */
    @Override
    public void onResidentSelected(final GuarantorResident resident) {
        // A null pick is ignored and the screen stays open.
        if (resident == null) {
            return;
        }
        mResident = resident;

        // The person id and property id are written synchronously, before the choice is handed on.
        getResidentPreferences().edit()
                .putLong(getString(R.string.pref_key_guarantor_resident_id), resident.getExtHmyPerson())
                .putLong(getString(R.string.pref_key_guarantor_resident_prop_id), resident.getPropertyId())
                .commit();

        Bundle bundle = new Bundle();
        bundle.putSerializable(HomeActivity.BUNDLE_KEY_PROFILES, mProfiles);
        bundle.putSerializable(HomeActivity.BUNDLE_KEY_SELECTED_PROFILE, mProfile);
        bundle.putSerializable(HomeActivity.BUNDLE_KEY_SELECTED_RESIDENT, resident);

        // getCallingActivity is non-null only when this activity was started with
        // startActivityForResult.
        if (getCallingActivity() != null) {
            Intent data = new Intent();
            data.putExtras(bundle);
            setResult(RESULT_OK, data);
        } else {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtras(bundle);
            // FLAG_ACTIVITY_CLEAR_TOP closes any activities that sit above an existing
            // HomeActivity in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // Finishes in both cases, so this screen leaves the back stack.
        finish();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_activity_guarantor_resident_selection);
        boolean goBack = true;

        if (fragment instanceof Common.OnBackClickListener) {
            // GuarantorResidentSelectionFragment answers whether leaving is allowed: a student guarantor
            // who has no resident stored yet has to pick one
            goBack = ((Common.OnBackClickListener) fragment).onBackClicked();
        }

        // RESULT_CANCELED tells a caller waiting for a result that no resident was picked.
        if (goBack) {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    /**
     * The same private preference file holds all three keys this activity writes.
     */
    private SharedPreferences getResidentPreferences() {
        return getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
    }
}
