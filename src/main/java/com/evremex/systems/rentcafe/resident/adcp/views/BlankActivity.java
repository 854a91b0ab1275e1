package com.evremex.systems.rentcafe.resident.adcp.views;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.adcp.classes.PropertyAnnouncement;
import com.evremex.systems.rentcafe.resident.adcp.classes.Request;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.PropertyRatingReview;

import java.util.ArrayList;
import java.util.List;

/***********************************************************************************************************************
 * Activity that hosts a single base fragment given by its class name
 *
 **********************************************************************************************************************/
public class BlankActivity extends AppCompatActivity implements PaymentAccountCardEditFragment.AccountPaymentCreditCardEditCallback {

    private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);

    // OPTIONAL BUNDLE ARGUMENTS
    // TYPE: String, the fullname of the fragment being started with
    public static final String BUNDLE_KEY_START_WITH_FRAGMENT_NAME = "bundle_key_start_with_fragment_name";
    // TYPE: Bundle, the arguments of the fragment being started with
    public static final String BUNDLE_KEY_START_FRAGMENT_WITH_ARGS = "bundle_key_start_fragment_with_args";
    // TYPE: String, title to display, defaults to blank
    public static final String BUNDLE_KEY_FRAGMENT_TITLE = "bundle_key_fragment_title";
    protected String mFragmentName = null;
    protected Bundle mFragmentArgs = new Bundle();

    protected ResidentProfile mProfile = null;
    public ResidentProfile getResidentProfile() {
        return mProfile;
    }
    public void setResidentProfile(final ResidentProfile profile) {
        mProfile = profile;
    }

    protected GuarantorResident mResident = null;
    public GuarantorResident getGuarantorResident(){ return mResident; }

    protected String mFragmentTitle = "";

    protected Dialog mProgressDialog;
    public Integer mBaseFragmentIdentifier = null;

    /**
     * Initialize activity data
     *
     * @param savedInstanceState {@link Bundle}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Common.checkUserInactivity(this);
        // Parse text extras
        if (getIntent().getExtras() != null) {
            final Bundle extras = getIntent().getExtras();
            if (extras.containsKey(BUNDLE_KEY_START_WITH_FRAGMENT_NAME)) {
                mFragmentName = extras.getString(BUNDLE_KEY_START_WITH_FRAGMENT_NAME);
            }
            if (extras.containsKey(BUNDLE_KEY_START_FRAGMENT_WITH_ARGS)) {
                // If the value under this key is not a Bundle, this yields null and the fragment
                // receives null arguments.
                mFragmentArgs = extras.getParcelable(BUNDLE_KEY_START_FRAGMENT_WITH_ARGS);
            }
            if (extras.containsKey("bundle_key_selected_profile")) {
                mProfile = (ResidentProfile) extras.getSerializable("bundle_key_selected_profile");
            }
            if (extras.containsKey(BUNDLE_KEY_FRAGMENT_TITLE)) {
                mFragmentTitle = extras.getString(BUNDLE_KEY_FRAGMENT_TITLE);
            }
            if (extras.containsKey("bundle_key_selected_resident")) {
                mResident = (GuarantorResident) extras.getSerializable("bundle_key_selected_resident");
            }
        }
        // A profile is always present after onCreate, so callers of getResidentProfile get an
        // empty profile rather than null when none was passed.
        if(mProfile == null){
            mProfile = new ResidentProfile();
        }
        // Display the Base view
        setContentView(R.layout.activity_blank);
        Common.setCustomTitle(this, mFragmentTitle);

        // Create and Display the Base Fragment
        if (mFragmentName != null) {
            try {
                // The class must be a Fragment with a public no-argument constructor. A bad name,
                // a wrong type or a failing constructor is caught and only printed, which leaves
                // the content container empty.
                final Fragment frag = (Fragment) Class.forName(mFragmentName).newInstance();
                frag.setArguments(mFragmentArgs);
                final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // The base fragment replaces the container without being added to the back stack,
                // so popping every back stack entry always leaves it in place.
                ft.replace(R.id.container_activity_blank_content, frag);
                // Stays null when no fragment name was given or creation failed.
                mBaseFragmentIdentifier = ft.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The rate-us dialog is shown only when the flag is true. A false value just drops the
        // flag.
        if (data != null && data.getExtras() != null && data.getExtras().containsKey("bundle_key_show_rate_us")) {
            if (data.getExtras().getBoolean("bundle_key_show_rate_us")) {
                PropertyRatingReview.showRateUsDialog(this, false);
            }
            data.getExtras().remove("bundle_key_show_rate_us");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so cloud messages reach this activity only
        // while it is started. Both calls must stay paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter(
                "current_activity_intent_filter"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate a placeholder menu when there are no visible menu items
        if (!menu.hasVisibleItems()) {
            // The placeholder is inflated only when no other menu item is visible.
            getMenuInflater().inflate(R.menu.hidden, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem actionHidden = menu.findItem(R.id.action_hidden);
        // A size above 1 means a real item sits beside the placeholder, so the placeholder is
        // hidden and disabled.
        if (actionHidden != null && menu.size() > 1) {
            actionHidden.setVisible(false);
            actionHidden.setEnabled(false);
        }
        final MenuItem actionClose = menu.findItem(R.id.action_close);
        if (actionClose != null) {
            // QA builds use the accessibility-id string as the description.
            MenuItemCompat.setContentDescription(actionClose, getString(Common.IS_QA ? R.string.acc_id_close : R.string.action_close));
            // The icon is wrapped so the tint applies on all API levels.
            final Drawable icon = DrawableCompat.wrap(actionClose.getIcon());
            DrawableCompat.setTint(icon, ColorManager.getInstance().getColor(this, R.color.c_text_color_base));
            actionClose.setIcon(icon);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        try {
            boolean allow = true;
            final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content);
            // The fragment can consume back only while attached and showing a view. onBackClicked
            // returning true blocks the default back handling.
            if(fragment instanceof Common.OnBackClickListener && fragment.isAdded() && fragment.getView() != null) {
                allow = !((Common.OnBackClickListener) fragment).onBackClicked();
            }
            if(allow){
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //**********************************************************************//
    // Progress Dialog
    //**********************************************************************//

    /**
     * Shows a progress dialog on top of the screen
     *
     * @return the progress dialog instance being shown
     */
    public Dialog showProgressDialog() {
        return showProgressDialog(false);
    }

    /**
     * Shows a progress dialog on top of the screen
     *
     * @param cancelable Whether or not the progress dialog is cancelable
     * @return the progress dialog instance being shown
     */
    public Dialog showProgressDialog(final boolean cancelable) {
        // Dismiss the earlier dialog first, because overwriting the field would leave it on screen
        // with no reference to hide it.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = Common.showLoadingDialog(this);
        // The dialog may be null, so callers must handle a null return.
        if (mProgressDialog != null) {
            mProgressDialog.setCancelable(cancelable);
            if (cancelable) {
                // Cancelling the dialog cancels the requests of every listening fragment, not only
                // the one that showed it.
                mProgressDialog.setOnCancelListener(dialogInterface -> {
                    cancelWebserviceListeners();
                });
            }
        }
        return mProgressDialog;
    }

    /**
     * Hides the progress dialog on the screen if there is one
     */
    public void hideProgressDialog() {
        final Dialog dialog = mProgressDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        // Cleared even when no dialog existed, so this can be called repeatedly.
        mProgressDialog = null;
    }

    /**
     * Pop the backstack until there is only one Fragment left - the "Base" fragment
     */
    public void popToBaseFragment() {
        try {
            if (!isFinishing()) {
                // popBackStack only queues a pop, so the entry count does not drop during the
                // loop. With 3 entries, 3 pops are queued, which removes every entry above the
                // base fragment.
                for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); ++i) {
                    getSupportFragmentManager().popBackStack();
                }
                refreshWebserviceListeners();
            }
        } catch (final IllegalStateException e) {
            e.printStackTrace();
        } catch (final Exception e) {
            Common.logException(e);
        }
    }

    /**
     * Broadcast to all the fragments that have web service listeners that they need to refresh their service request again
     */
    public void refreshWebserviceListeners() {
        final List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (final Fragment fragment : fragments) {
                if (fragment instanceof WebServiceListener) {
                    ((WebServiceListener) fragment).refreshRequest();
                }
            }
        }
    }

    /**
     * Broadcast to all the fragments that have web service listeners that they need to cancel their service request
     */
    public void cancelWebserviceListeners() {
        final List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (final Fragment fragment : fragments) {
                if (fragment instanceof WebServiceListener) {
                    ((WebServiceListener) fragment).onCancelRequest();
                }
            }
        }
    }

    /**
     * Interface between an activity and a fragment to send broadcasts to coordinate calling refresh or cancel on a web service
     */
    public interface WebServiceListener {
        /**
         * Functionality to perform when the service request needs to be refreshed
         */
        void refreshRequest();

        /**
         * Functionality to perform on cancel
         */
        void onCancelRequest();
    }

    @Override
    public void onCreditCardEditCompleted() {
        try {
            if (!isFinishing()) {
                // Only the top entry (the card edit screen) is popped, then the listeners refetch
                // the edited data.
                getSupportFragmentManager().popBackStack();
                refreshWebserviceListeners();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreditCardEditCancelled() {
        // Unlike completion, cancelling triggers no refresh, because nothing changed.
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Finish with a result asking the caller to show the work order rating
     */
    public void showWoRating(final ArrayList<Request> requests) {
        final Intent intent = new Intent();
        // The caller reads the constant's name, so renaming the enum value changes this result.
        intent.putExtra("bundle_key_announcement_type",
                PropertyAnnouncement.AnnouncementEventType.WoRating.name());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Finish with a result asking the caller to show the property review
     */
    public void showPropertyReview() {
        final Intent intent = new Intent();
        intent.putExtra("bundle_key_announcement_type",
                PropertyAnnouncement.AnnouncementEventType.PropertyReview.name());
        setResult(RESULT_OK, intent);
        finish();
    }
}
