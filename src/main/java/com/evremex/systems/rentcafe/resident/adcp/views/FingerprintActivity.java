package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

/**
 * Hosts the fingerprint setup fragment and gives it the first chance to handle Back.
 */
public class FingerprintActivity extends AppCompatActivity {

    private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);

    /**
     * Initializes the activity.
     *
     * @param savedInstanceState Saved instance data
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint);

        FingerprintSetupFragment fingerprintSetupFragment = FingerprintSetupFragment.newInstance();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Also runs on recreation, so a restored setup fragment is replaced by a new one under the
        // same tag.
        ft.replace(R.id.container_activity_fingerprint, fingerprintSetupFragment, "fingerprint_setup");
        ft.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so cloud messages reach this screen only
        // while it is visible. The filter string must match the sender's action.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Initializes the options menu.
     *
     * @param menu The options menu in which items are placed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.close, menu);
        return true;
    }

    /**
     * Handles action bar item clicks here. The action bar will automatically handle clicks on the
     * Home/Up button, so long as you specify a parent activity in AndroidManifest.xml.
     *
     * @param item The menu item that was selected.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow goes through onBackPressed, so the fragment can consume it the same
                // way as hardware Back.
                onBackPressed();
                handled = true;
                break;
            case R.id.action_close:
                finish();
                handled = true;
                break;
        }

        // Unhandled items fall through to the default handling.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The hardware back button has been clicked.
     */
    @Override
    public void onBackPressed() {
        // Get an instance of the fragment to notify it of the hardware
        // back button click
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_activity_fingerprint);
        // A fragment returning false from onBackClicked lets the default Back run.
        if (fragment instanceof Common.OnBackClickListener) {
            boolean isConsumed = ((Common.OnBackClickListener) fragment).onBackClicked();
            if (!isConsumed) {
                super.onBackPressed();
            }
        } else {
            // If the fragment did not toss the method up, perform the default action
            super.onBackPressed();
        }
    }
}
