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
 * Lets a resident with several profiles pick the one to use.
 *
 * Started from sign-in it stores the picked profile's resident token and opens the home screen; started for a result
 * from the home screen's navigation ("Switch Profile") it stores the token and hands the choice back. A student
 * guarantor's profile goes on to {@link GuarantorResidentSelectionActivity} to pick the resident first.
 *
 **********************************************************************************************************************/
public class ProfileSelectionActivity extends AppCompatActivity implements ProfileSelectionFragment.ProfileSelectionCallback {

    // OPTIONAL BUNDLE ARGUMENTS
    // TYPE: ArrayList<ResidentProfile>, the profiles to choose from (HomeActivity.BUNDLE_KEY_PROFILES)
    // TYPE: ResidentProfile, the profile in use, marked in the list (HomeActivity.BUNDLE_KEY_SELECTED_PROFILE)
    // TYPE: GuarantorResident, the resident a student guarantor acts for (HomeActivity.BUNDLE_KEY_SELECTED_RESIDENT)
    // TYPE: boolean, set by the home screen's navigation: hand the choice back instead of opening the home screen
    private static final String BUNDLE_KEY_INCLUDE_RES_PROFILES = "include_res_profiles";

    private static final String STATE_KEY_PENDING_PROFILE = "state_key_pending_profile";
    private static final String STATE_KEY_PREVIOUS_RESIDENT_TOKEN = "state_key_previous_resident_token";

    // Request code of the guarantor's resident selection
    private static final int REQUEST_CODE_GUARANTOR_RESIDENT = 14;

    private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);

    private ArrayList<ResidentProfile> mProfiles = new ArrayList<>();
    private ResidentProfile mCurrentProfile;
    private GuarantorResident mCurrentResident;
    private boolean mReturnsResult;

    // The student guarantor's profile waiting for its resident to be chosen
    private ResidentProfile mPendingProfile;
    // The resident token stored before the pending profile's, restored when no resident is chosen
    private String mPreviousResidentToken;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_selection);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(HomeActivity.BUNDLE_KEY_PROFILES)) {
                // A null list keeps the empty default.
                ArrayList<ResidentProfile> profiles = (ArrayList<ResidentProfile>) extras.getSerializable(HomeActivity.BUNDLE_KEY_PROFILES);
                if (profiles != null) {
                    mProfiles = profiles;
                }
            }
            mCurrentProfile = (ResidentProfile) extras.getSerializable(HomeActivity.BUNDLE_KEY_SELECTED_PROFILE);
            mCurrentResident = (GuarantorResident) extras.getSerializable(HomeActivity.BUNDLE_KEY_SELECTED_RESIDENT);
            mReturnsResult = extras.getBoolean(BUNDLE_KEY_INCLUDE_RES_PROFILES, false);
        }
        // Started for a result: the home screen gets the choice back
        mReturnsResult = mReturnsResult || getCallingActivity() != null;

        // When only the profile in use is passed, the list holds just that one, so the fragment
        // has something to show.
        if (mProfiles.isEmpty() && mCurrentProfile != null) {
            mProfiles.add(mCurrentProfile);
        }

        if (savedInstanceState != null) {
            // The guarantor's resident choice can return to a recreated activity. Without
            // restoring these, the result would find no pending profile and be handled as a
            // cancel.
            mPendingProfile = (ResidentProfile) savedInstanceState.getSerializable(STATE_KEY_PENDING_PROFILE);
            mPreviousResidentToken = savedInstanceState.getString(STATE_KEY_PREVIOUS_RESIDENT_TOKEN);
        }

        // After recreation the fragment manager restores the tagged fragment. Reusing it avoids
        // stacking a second copy in the container.
        ProfileSelectionFragment fragment = (ProfileSelectionFragment) getSupportFragmentManager()
                .findFragmentByTag(ProfileSelectionFragment.FRAGMENT_NAME);
        if (fragment == null) {
            fragment = ProfileSelectionFragment.newInstance(mProfiles);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container_activity_profile_selection, fragment, ProfileSelectionFragment.FRAGMENT_NAME);
            transaction.commit();
        }
        // Done on every create, for a new or restored fragment alike, so the callback points at
        // this activity instance.
        fragment.setCallback(this);
        fragment.setSelectedProfile(mCurrentProfile);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started and unregistered in onStop, so broadcasts reach this
        // screen only while it is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));

        // The fragment's view now exists: let it show the signed-in resident above the list
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_activity_profile_selection);
        // Before its view exists the fragment is skipped here.
        if (fragment instanceof ProfileSelectionFragment && fragment.getView() != null) {
            ((ProfileSelectionFragment) fragment).setProfiles(mProfiles);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_KEY_PENDING_PROFILE, mPendingProfile);
        outState.putString(STATE_KEY_PREVIOUS_RESIDENT_TOKEN, mPreviousResidentToken);
    }

    /**
     * A profile was picked in the list
     *
     * @param selectedProfile the picked profile
     */
    @Override
    public void onProfileSelected(final ResidentProfile selectedProfile) {
        // Null and inactive picks are ignored. The screen stays open and nothing is stored.
        if (selectedProfile == null || selectedProfile.isInactive()) {
            return;
        }

        if (selectedProfile.isStudentGuarantor()) {
            // The guarantor picks the resident to act for; its residents are loaded with its own token
            mPendingProfile = selectedProfile;
            // Read before storeResidentToken overwrites it, so a cancelled resident choice can put
            // it back. With no stored token this holds "" rather than null, and "" is what gets
            // restored.
            mPreviousResidentToken = getResidentPreferences().getString(getString(R.string.pref_key_pmuserexresxrefid), "");
            storeResidentToken(selectedProfile);

            Intent intent = new Intent(this, GuarantorResidentSelectionActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable(HomeActivity.BUNDLE_KEY_PROFILES, mProfiles);
            bundle.putSerializable(HomeActivity.BUNDLE_KEY_SELECTED_PROFILE, selectedProfile);
            // The current resident is preselected only when the same guarantor profile is picked
            // again.
            if (isSameProfile(selectedProfile, mCurrentProfile) && mCurrentResident != null) {
                bundle.putSerializable(HomeActivity.BUNDLE_KEY_SELECTED_RESIDENT, mCurrentResident);
            }
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE_GUARANTOR_RESIDENT);
        } else if (mReturnsResult && isSameProfile(selectedProfile, mCurrentProfile)) {
            // Nothing changed
            setResult(RESULT_CANCELED);
            finish();
        } else {
            onSelectionCompleted(selectedProfile, null);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_GUARANTOR_RESIDENT) {
            GuarantorResident resident = null;
            // A result with no extras counts as no choice.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                resident = (GuarantorResident) data.getExtras().getSerializable(HomeActivity.BUNDLE_KEY_SELECTED_RESIDENT);
            }

            // Both are needed. A result with no resident, or one arriving with no pending profile,
            // takes the restore path.
            if (resident != null && mPendingProfile != null) {
                onSelectionCompleted(mPendingProfile, resident);
            } else {
                // No resident was chosen: keep the profile that was in use
                if (mPreviousResidentToken != null) {
                    getResidentPreferences().edit()
                            .putString(getString(R.string.pref_key_pmuserexresxrefid), mPreviousResidentToken)
                            .putString(getString(R.string.pref_key_pmuserexresxrefid_widget), mPreviousResidentToken)
                            .putString(getString(R.string.pref_key_push_notification_pmuserexresxrefid), mPreviousResidentToken)
                            .commit();
                }
                mPendingProfile = null;
                mPreviousResidentToken = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_activity_profile_selection);
        boolean goBack = true;

        if (fragment instanceof Common.OnBackClickListener) {
            // The fragment keeps the resident here while no profile is stored
            goBack = !((Common.OnBackClickListener) fragment).onBackClicked();
        }

        if (goBack) {
            // In result mode, leaving by back tells the home screen that nothing changed.
            if (mReturnsResult) {
                setResult(RESULT_CANCELED);
            }
            super.onBackPressed();
        }
    }

    /**
     * Stores the chosen profile and either hands it back to the home screen or opens the home screen with it
     *
     * @param profile  the chosen profile
     * @param resident the resident a student guarantor acts for, else null
     */
    private void onSelectionCompleted(final ResidentProfile profile, final GuarantorResident resident) {
        storeResidentToken(profile);
        // Without a resident, any guarantor resident ids left over from an earlier guarantor
        // choice are cleared. With a resident they are kept.
        if (resident == null) {
            // A guarantor's resident belongs to the guarantor's profile only
            getResidentPreferences().edit()
                    .remove(getString(R.string.pref_key_guarantor_resident_id))
                    .remove(getString(R.string.pref_key_guarantor_resident_prop_id))
                    .commit();
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable(HomeActivity.BUNDLE_KEY_PROFILES, mProfiles);
        bundle.putSerializable(HomeActivity.BUNDLE_KEY_SELECTED_PROFILE, profile);
        if (resident != null) {
            bundle.putSerializable(HomeActivity.BUNDLE_KEY_SELECTED_RESIDENT, resident);
        }

        if (mReturnsResult) {
            Intent data = new Intent();
            data.putExtras(bundle);
            setResult(RESULT_OK, data);
        } else {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtras(bundle);
            // If the home screen is already in the task, the activities above it are cleared and
            // it receives the new extras.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // Finishes in both branches, so this screen is never left behind the home screen.
        finish();
    }

    private void storeResidentToken(final ResidentProfile profile) {
        // Written with commit so the token is stored before the next activity starts and reads it.
        // The widget and push-notification copies always get the same value.
        getResidentPreferences().edit()
                .putString(getString(R.string.pref_key_pmuserexresxrefid), profile.getPmUserExResXRefId())
                .putString(getString(R.string.pref_key_pmuserexresxrefid_widget), profile.getPmUserExResXRefId())
                .putString(getString(R.string.pref_key_push_notification_pmuserexresxrefid), profile.getPmUserExResXRefId())
                .putBoolean(getString(R.string.pref_key_push_notification_is_user_signed_in), true)
                .commit();
    }

    private SharedPreferences getResidentPreferences() {
        return getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
    }

    private static boolean isSameProfile(final ResidentProfile first, final ResidentProfile second) {
        // Both profiles must be non-null, and a null resident token never matches. So such a
        // profile is never treated as the one in use.
        return first != null && second != null
                && first.getPmUserExId() == second.getPmUserExId()
                && first.getPmUserExResXRefId() != null
                && first.getPmUserExResXRefId().equals(second.getPmUserExResXRefId());
    }
}
