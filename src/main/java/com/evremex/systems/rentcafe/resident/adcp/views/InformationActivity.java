/*
 * Hosts InformationMenuFragment in a container, with the bottom menu bar hidden. Its fragments can
 * read the profile and guarantor resident from the launching intent through the getters. A local
 * broadcast receiver listens only between onStart and onStop. A back press goes first to the
 * fragment in the container if it implements Common.OnBackClickListener, and a true return
 * consumes the press.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.adcp.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

public class InformationActivity extends AppCompatActivity {
    
    /**
     * Built with this activity and registered for the "current_activity_intent_filter" action
     * while the activity is started.
     */
    private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);
    
    private BottomMenuBar   mBottomMenuBar;
    /**
     * Never null after onCreate, because it falls back to an empty ResidentProfile. mResident, by
     * contrast, stays null when the intent does not carry it.
     */
    private ResidentProfile mProfile;
    private GuarantorResident mResident;
    
    public ResidentProfile getResidentProfile() {
        return mProfile;
    }

    public GuarantorResident getGuarantorResident() { return mResident; }

    public BottomMenuBar getBottomMenuBar() {
        return mBottomMenuBar;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        mBottomMenuBar = findViewById(R.id.bottom_menu_bar_activity_information);
        mBottomMenuBar.setVisibility(View.GONE);
        mBottomMenuBar.getActionButton().setVisibility(View.GONE);
        if (getIntent().getExtras() != null) {
            Bundle reqData = getIntent().getExtras();
            // Each extra is read only if its key is present, so a missing key leaves the field
            // unchanged.
            if (reqData.containsKey("bundle_key_selected_profile")) {
                mProfile = (ResidentProfile) reqData.getSerializable("bundle_key_selected_profile");
            }
            if (reqData.containsKey("bundle_key_selected_resident")) {
                mResident = (GuarantorResident) reqData.getSerializable("bundle_key_selected_resident");
            }
        }
        if (mProfile == null) { mProfile = new ResidentProfile(); }
        Fragment fragment = InformationMenuFragment.newInstance();
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        // This runs on every onCreate, including recreation, so the container always starts with a
        // new menu fragment under the tag "information_menu_fragment".
        trans.replace(R.id.container_activity_information, fragment, "information_menu_fragment");
        trans.commit();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                new IntentFilter("current_activity_intent_filter"));
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }
    
    
    // region ### Options Menu Handlers ###
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.hidden, menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.action_hidden) { break; }
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            // Up is routed through onBackPressed so the current fragment still gets to veto it.
            // action_close finishes the activity directly and skips that check.
            case android.R.id.home:
                onBackPressed();
                isHandled = true;
                break;
            case R.id.action_close:
                finish();
                isHandled = true;
                break;
        }
        // Items not matched here fall through to the default AppCompat handling.
        return isHandled || super.onOptionsItemSelected(item);
    }
    // endregion ### Options Menu Handlers ###
    
    @Override
    public void onBackPressed() {
        boolean backPressed = true;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_activity_information);
        if (fragment instanceof Common.OnBackClickListener) {
            // For example, if the fragment returns true, backPressed becomes false and the press
            // is consumed. If it returns false, or the fragment has no listener, the default back
            // runs.
            backPressed = !((Common.OnBackClickListener) fragment).onBackClicked();
        }
        if (backPressed) { super.onBackPressed(); }
    }
}
