/*
 * Hosts the password-recovery flow in one fragment container and sends each incoming intent to the
 * right screen. onCreate sets the status bar color and then passes its launch intent to
 * onNewIntent, so a first launch and a later intent that reaches the running activity take the
 * same path. An intent with no link data shows the email-entry fragment, a link with a non-empty
 * key query parameter shows the new-password fragment, and a link without one shows an information
 * dialog. The options menu shows the chosen server country as a flag and lets the user change it,
 * and each back press is first offered to the current fragment through Common.OnBackClickListener.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

public class ForgotPasswordActivity extends AppCompatActivity {
    /**
     * Created with the activity but registered only between onStart and onStop, so broadcasts sent
     * with the filter action below reach it only while the activity is started.
     */
    private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager
                    .getInstance()
                    .getColor(this, R.color.background_dark_content));
        }

        // Going through onNewIntent here means the launch intent and any later intent choose their
        // fragment by the same rules.
        onNewIntent(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This registration must stay paired with the unregister in onStop, and the filter action
        // string has to match the action that senders broadcast, or nothing is delivered.
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // A null intent, or an intent without a data URI, is treated as a normal start rather than
        // a reset link.
        if (intent == null || intent.getData() == null) {
            //There was no link data, show the forgot password email fragment.
            ForgotPasswordEmailFragment fragment = ForgotPasswordEmailFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // replace swaps out whatever screen is in the container, and no back-stack entry is
            // added, so the earlier screen is not kept underneath.
            transaction.replace(R.id.container_activity_forgot_password, fragment, ForgotPasswordEmailFragment.FRAGMENT_NAME);
            transaction.commit();
        } else {
            //The activity was opened from a reset link.
            String guid = intent.getData().getQueryParameter("key");

            // A missing (null) parameter and an empty one are both rejected, so the new-password
            // screen never starts without a key.
            if (guid != null && guid.length() > 0) {
                ForgotPasswordNewPasswordFragment fragment = ForgotPasswordNewPasswordFragment.newInstance(guid);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.replace(R.id.container_activity_forgot_password, fragment, "user_forgot_password_new_password");
                transaction.commit();
            } else {
                //The link has no key, inform the user
                Common.createInformationDialog(this, "", getString(R.string.forgot_password_invalid_link));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The menu is rebuilt from the stored country each time it is created, and
        // invalidateOptionsMenu after a country pick triggers this again so the flag follows the
        // choice.
        Common.WebServiceServerCountry country = Common.getCountry(this);

        getMenuInflater().inflate(R.menu.activity_forgot_password, menu);

        // The US flag is the fallback, kept for the US value and for any country not listed in the
        // switch.
        int icon = R.drawable.ic_action_flag_us;

        switch (country) {
            case UK:
                icon = R.drawable.ic_action_flag_uk;
                break;
            case CANADA:
                icon = R.drawable.ic_action_flag_ca;
                break;
            case AUSTRALIA:
                icon = R.drawable.ic_action_flag_au;
                break;
            case NETHERLANDS:
                icon = R.drawable.ic_action_flag_nl;
                break;
            case IRELAND:
                icon = R.drawable.ic_action_flag_irl;
                break;
            case MEXICO:
                icon = R.drawable.ic_action_flag_mex;
                break;
            case INDIA:
                icon = R.drawable.ic_action_flag_in;
                break;
            case UAE:
                icon = R.drawable.ic_action_flag_uae;
                break;
            default:
                break;
        }

        // The selector is hidden when either white-label id is positive; for example, company 0
        // and property 12 still hide it, and it shows only when both are 0 or below.
        boolean isWhiteLabel = Common.getWhiteLabelCompany() > 0 || Common.getWhiteLabelProperty() > 0;

        MenuItem item = menu.findItem(R.id.action_country);
        item.setVisible(!isWhiteLabel);
        item.setIcon(icon);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The keyboard is hidden before the back handling runs so that it does not stay on
                // screen after the fragment or the activity changes.
                Common.hideSoftKeyboard(this);
                onBackPressed();
                return true;
            case R.id.action_country:
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(R.string.login_select_country);
                // Positions map to countries only through this switch, so the order of entries in
                // R.array.countries must match it: index 0 sets Australia and index 8 sets US. Any
                // other index stores nothing but still refreshes the menu.
                dialog.setItems(R.array.countries, (dialog1, which) -> {
                    switch (which) {
                        case 0:
                            Common.setCountry(this, Common.WebServiceServerCountry.AUSTRALIA);
                            break;
                        case 1:
                            Common.setCountry(this, Common.WebServiceServerCountry.CANADA);
                            break;
                        case 2:
                            Common.setCountry(this, Common.WebServiceServerCountry.INDIA);
                            break;
                        case 3:
                            Common.setCountry(this, Common.WebServiceServerCountry.IRELAND);
                            break;
                        case 4:
                            Common.setCountry(this, Common.WebServiceServerCountry.MEXICO);
                            break;
                        case 5:
                            Common.setCountry(this, Common.WebServiceServerCountry.NETHERLANDS);
                            break;
                        case 6:
                            Common.setCountry(this, Common.WebServiceServerCountry.UAE);
                            break;
                        case 7:
                            Common.setCountry(this, Common.WebServiceServerCountry.UK);
                            break;
                        case 8:
                            Common.setCountry(this, Common.WebServiceServerCountry.US);
                            break;
                        default:
                            break;
                    }
                    invalidateOptionsMenu();
                });
                dialog.create().show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment now in the container is asked first. If it implements
        // Common.OnBackClickListener and returns true from onBackClicked, the press is consumed
        // and nothing else happens. The confirmation fragment returns true, and the email fragment
        // returns false.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_activity_forgot_password);
        boolean goBack = true;

        if (fragment instanceof Common.OnBackClickListener) {
            goBack = !((Common.OnBackClickListener) fragment).onBackClicked();
        }

        // When there are back-stack entries, the default handling pops one; when there are none,
        // the activity finishes directly.
        if (goBack) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                super.onBackPressed();
            } else {
                finish();
            }
        }
    }
}
