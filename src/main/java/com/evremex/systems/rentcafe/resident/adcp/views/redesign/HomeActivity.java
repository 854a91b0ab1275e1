/*
 * Runs the signed-in resident's home screen for one profile. onCreate reads the profiles, the
 * selected profile and an optional guarantor resident from the intent extras and builds the
 * drawer. On first creation it also adds the name card, the tiles and, when enabled, the bulletin
 * board, and it starts the background loads of the menu, contacts and balance (plus the
 * post-sign-in pop-up unless the resident is a student guarantor). Each task writes its result
 * into shared state on the main thread (mResidentProfile, mResidentContacts, mUnratedRequests, the
 * navigation view) and reports events through notifyListeners to every attached fragment
 * implementing HomeActivityListener. onMenuItemClicked starts screens with the profile and a
 * request code, and onActivityResult uses that code to reload the balance, save a photo, switch
 * profile or show rating dialogs.
 */
package com.evremex.systems.rentcafe.resident.adcp.views.redesign;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.CustomPage;
import com.evremex.systems.rentcafe.resident.adcp.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.adcp.classes.MenuItemData;
import com.evremex.systems.rentcafe.resident.adcp.classes.PropertyAnnouncement;
import com.evremex.systems.rentcafe.resident.adcp.classes.Request;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentContact;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.data.ProfilePhotoTable;
import com.evremex.systems.rentcafe.resident.adcp.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.PropertyRatingReview;
import com.evremex.systems.rentcafe.resident.adcp.utils.RequestRating;
import com.evremex.systems.rentcafe.resident.adcp.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.adcp.views.LoginActivity;
import com.evremex.systems.rentcafe.resident.adcp.views.ProfileSelectionActivity;
import com.evremex.systems.rentcafe.resident.adcp.views.PropertyAnnouncementPopupFragment;
import com.evremex.systems.rentcafe.resident.adcp.views.PropertyBulletinBoardFragment;
import com.evremex.systems.rentcafe.resident.adcp.webservices.CustomPagesWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.InspectionInfoGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.MenuSetGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PaymentInfoGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PropertyAnnouncementsGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.RequestRatingGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ResidentContactListWs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/***********************************************************************************************************************
 * Home screen of the signed-in resident: the name card with the balance and the payment buttons, the tiles, and the
 * navigation menu (menu set, custom pages) in a drawer. Each screen it opens is started for its request code; the home
 * screen reloads what that screen may have changed when it comes back.
 *
 **********************************************************************************************************************/
public class HomeActivity extends AppCompatActivity implements CustomNavigationView.MenuLinkListener {

    // TYPE: ArrayList<ResidentProfile>, every active profile of the signed-in resident
    public static final String BUNDLE_KEY_PROFILES = "bundle_key_profiles";
    // TYPE: ResidentProfile, the profile being shown
    public static final String BUNDLE_KEY_SELECTED_PROFILE = "bundle_key_selected_profile";
    // TYPE: GuarantorResident, the resident a student guarantor acts for
    public static final String BUNDLE_KEY_SELECTED_RESIDENT = "bundle_key_selected_resident";

    // The screens the home screen starts for a result (the request codes its menu links and fragments use)
    public static final int REQUEST_CODE_PROFILE_SELECTION = 4;
    /**
     * These codes must stay distinct, because onActivityResult switches on them to decide what to
     * reload.
     */
    public static final int REQUEST_CODE_PROFILE = 7;
    public static final int REQUEST_CODE_AUTOPAY = 9;
    public static final int REQUEST_CODE_ONE_TIME_PAYMENT = 10;
    public static final int REQUEST_CODE_REQUESTS = 11;
    public static final int REQUEST_CODE_RESERVATIONS = 12;
    public static final int REQUEST_CODE_ANNOUNCEMENT_POPUP = 13;
    public static final int REQUEST_CODE_GUARANTOR_RESIDENT_SELECTION = 14;
    public static final int REQUEST_CODE_LIBRARY_PHOTO = 100;
    /**
     * The camera result carries no path: it is saved from mProfilePhotoPath, which must be set
     * through setProfilePhotoPath before the camera starts.
     */
    public static final int REQUEST_CODE_CAMERA_PHOTO = 200;

    // The events the home screen's fragments are told (HomeActivityListener.OnEvent)
    public static final int EVENT_PROFILE_UPDATED = 1;
    public static final int EVENT_REFRESH = 2;
    /**
     * BalanceTask sends BALANCE_LOADING before its call and BALANCE_LOADED after it whatever the
     * outcome; BALANCE_UPDATED and REFRESH follow only on success.
     */
    public static final int EVENT_BALANCE_LOADING = 3;
    public static final int EVENT_BALANCE_LOADED = 4;
    public static final int EVENT_BALANCE_UPDATED = 5;
    public static final int EVENT_TILES_LOADED = 6;
    public static final int EVENT_CUSTOM_PAGES_LOADED = 7;
    /**
     * Bundle keys for the data that comes with EVENT_TILES_LOADED and EVENT_CUSTOM_PAGES_LOADED;
     * every other event passes null data.
     */
    public static final String ARG_TILE_ITEMS = "ARG_TILE_ITEMS";
    public static final String ARG_CUSTOM_PAGES = "ARG_CUSTOM_PAGES";

    // The posts of the bulletin board that the home screen shows
    private static final int BULLETIN_BOARD_POSTS_SHOWN = 3;
    /**
     * The camera path is saved in onSaveInstanceState and read back in onCreate, so it survives
     * the activity being recreated while the camera is open.
     */
    private static final String STATE_KEY_PROFILE_PHOTO_PATH = "state_key_profile_photo_path";

    /**
     * A part of the home screen that follows what the home screen loads
     */
    public interface HomeActivityListener {
        /**
         * event is one of the EVENT_ codes; data is the tiles or custom pages bundle, or null for
         * the other events.
         */
        void OnEvent(int event, Bundle data);
    }

    /**
     * It is registered in onStart and unregistered in onStop, so it only receives broadcasts while
     * the screen is visible.
     */
    private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);

    /**
     * Passed on to the profile selection screen and to a new HomeActivity in showProfile.
     */
    public ArrayList<ResidentProfile> mResidentProfiles = new ArrayList<>();
    /**
     * Empty until ContactsTask succeeds and replaces it with a copy of the loaded list.
     */
    public ArrayList<ResidentContact> mResidentContacts = new ArrayList<>();
    /**
     * Never null after onCreate; BalanceTask and ContactsTask write into this same object, so
     * fragments reading it through getResidentProfile see their updates.
     */
    private ResidentProfile mResidentProfile;
    /**
     * Null unless a guarantor acts for a resident; it is only put into extras when set.
     */
    private GuarantorResident mGuarantorResident;
    /**
     * An empty string means no camera photo is pending; it is never null.
     */
    private String mProfilePhotoPath = "";
    // the work orders to rate that the pop-up after sign-in offers to rate
    private ArrayList<Request> mUnratedRequests = new ArrayList<>();

    private DrawerLayout mDrawerLayout;
    private CustomNavigationView mNavigationView;

    public ResidentProfile getResidentProfile() {
        return mResidentProfile;
    }

    public GuarantorResident getGuarantorResident() {
        return mGuarantorResident;
    }

    /**
     * Where the camera saves the profile photo being taken
     */
    public void setProfilePhotoPath(final String path) {
        // A null path is stored as "" so that the length check in onActivityResult still works.
        mProfilePhotoPath = path == null ? "" : path;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(BUNDLE_KEY_PROFILES)) {
                // The cast is unchecked, which the @SuppressWarnings on onCreate covers.
                mResidentProfiles = (ArrayList<ResidentProfile>) extras.getSerializable(BUNDLE_KEY_PROFILES);
            }
            mResidentProfile = (ResidentProfile) extras.getSerializable(BUNDLE_KEY_SELECTED_PROFILE);
            mGuarantorResident = (GuarantorResident) extras.getSerializable(BUNDLE_KEY_SELECTED_RESIDENT);
        }
        // The extras may lack the list or hold null under its key.
        if (mResidentProfiles == null) {
            mResidentProfiles = new ArrayList<>();
        }
        if (mResidentProfile == null) {
            // With no selected profile the first one is shown, or an empty profile when the list
            // is empty, so the code below can read it.
            mResidentProfile = mResidentProfiles.isEmpty() ? new ResidentProfile() : mResidentProfiles.get(0);
        }
        if (savedInstanceState != null) {
            // Restored before anything can deliver a camera result.
            mProfilePhotoPath = savedInstanceState.getString(STATE_KEY_PROFILE_PHOTO_PATH, "");
        }

        // the navigation menu reads the profile as it is inflated
        setContentView(R.layout.activity_home);

        setTitle(mResidentProfile.getPropertyName());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(mResidentProfile.getFullName());
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mDrawerLayout = findViewById(R.id.drawer_activity_home);
        mNavigationView = findViewById(R.id.nav_activity_home);
        mNavigationView.setActivity(this);
        mNavigationView.setMenuLinkListener(this);
        // initView runs here and again after the menu and the balance load, each time rebuilding
        // the drawer from the current data.
        mNavigationView.initView();

        // After recreation the FragmentManager restores these fragments itself, so they are only
        // added on first creation.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_activity_home_name_card, new HomeNameCardFragment(), HomeNameCardFragment.FRAGMENT_NAME)
                    .replace(R.id.container_activity_home_tiles, new HomeTileButtonFragment(), HomeTileButtonFragment.FRAGMENT_NAME);
            // Student guarantors never get the board, even when it is enabled.
            if (mResidentProfile.showBulletinBoard() && !mResidentProfile.isStudentGuarantor()) {
                // the newest posts of the bulletin board, with its see all and new post links
                PropertyBulletinBoardFragment board = new PropertyBulletinBoardFragment();
                Bundle args = new Bundle();
                args.putInt(PropertyBulletinBoardFragment.BUNDLE_KEY_MESSAGE_LIMIT, BULLETIN_BOARD_POSTS_SHOWN);
                args.putBoolean(PropertyBulletinBoardFragment.BUNDLE_KEY_SHOW_TITLE, true);
                board.setArguments(args);
                transaction.replace(R.id.container_activity_home_bulletin_board, board);
            }
            // commitNow attaches the fragments before onCreate returns, so they exist when the
            // tasks started below send their events.
            transaction.commitNow();
        }

        // The tasks run in parallel on the pool and report on the main thread in whatever order
        // they finish.
        new MenuTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new ContactsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new BalanceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        if (savedInstanceState == null && !mResidentProfile.isStudentGuarantor()) {
            // Only on first creation, so recreating the activity does not open the pop-up again.
            new AnnouncementPopUpTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Common.checkUserInactivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_KEY_PROFILE_PHOTO_PATH, mProfilePhotoPath);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button toggles the drawer, and returning true marks the press as handled.
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back, and the menu's sign-out icon, close the menu and ask to sign out
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        Common.showConfirmCancelDialog(this, getString(R.string.home_sign_out), getString(R.string.home_sign_out_confirm),
                view -> signOut(), null);
    }

    /**
     * Forgets who signed in and goes back to the sign-in screen
     */
    private void signOut() {
        // The flags clear the whole task, so back cannot return from the sign-in screen to
        // signed-in screens.
        Common.clearPreferences(this);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the screen of a menu entry (or a tile, or a screen's link to another one) for its request code, with the
     * signed-in profile
     */
    @Override
    public void onMenuItemClicked(final CustomNavigationView.GridLink link) {
        if (link == null) {
            return;
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        // A link without a screen does nothing unless its title or content description matches the
        // property review.
        if (link.getActivityClass() == null) {
            // the property review has no screen: it is a dialog
            if (getString(R.string.menu_property_review).equalsIgnoreCase(link.getTitle())
                    || getString(R.string.acc_id_menu_community_review).equals(link.getContentDescription())) {
                PropertyRatingReview.showPropertyReviewCategoryDialog(this);
            }
            return;
        }

        // The link's extras are copied into a new Bundle, so the profile keys added below leave
        // the link's own bundle unchanged.
        Bundle extras = link.getExtras() != null ? new Bundle(link.getExtras()) : new Bundle();
        extras.putSerializable(BUNDLE_KEY_SELECTED_PROFILE, mResidentProfile);
        if (mGuarantorResident != null) {
            extras.putSerializable(BUNDLE_KEY_SELECTED_RESIDENT, mGuarantorResident);
        }
        // Only profile selection needs the full list of profiles.
        if (link.getActivityClass() == ProfileSelectionActivity.class) {
            extras.putSerializable(BUNDLE_KEY_PROFILES, mResidentProfiles);
        }
        // A link without this key starts with code 0, which matches no case in onActivityResult
        // and so triggers no reload.
        int requestCode = extras.getInt(CustomNavigationView.START_ACTIVITY_FOR_RESULT_CODE, 0);

        Intent intent = new Intent(this, link.getActivityClass());
        intent.putExtras(extras);
        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // a screen that asks for it (a new request, a reservation) has the app ask for a rating, as BlankActivity does
        if (data != null && data.getBooleanExtra("bundle_key_show_rate_us", false)) {
            PropertyRatingReview.showRateUsDialog(this, false);
        }

        switch (requestCode) {
            case REQUEST_CODE_PROFILE_SELECTION:
            case REQUEST_CODE_GUARANTOR_RESIDENT_SELECTION:
                // The selection must come back as extras; a cancelled selection keeps the current
                // profile.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    showProfile(data.getExtras());
                }
                break;
            case REQUEST_CODE_CAMERA_PHOTO:
                // The camera writes to the path set beforehand, so no result data is needed.
                if (resultCode == RESULT_OK && mProfilePhotoPath.length() > 0) {
                    saveProfilePhoto(mProfilePhotoPath);
                }
                break;
            case REQUEST_CODE_LIBRARY_PHOTO:
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    // The library returns a content Uri, which is copied to a file so that a path
                    // can be stored.
                    String path = copyLibraryPhoto(data.getData());
                    if (path.length() > 0) {
                        saveProfilePhoto(path);
                    }
                }
                break;
            case REQUEST_CODE_PROFILE:
                // The profile event goes out first, and then the balance is loaded again.
                notifyListeners(EVENT_PROFILE_UPDATED, null);
                new BalanceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case REQUEST_CODE_AUTOPAY:
            case REQUEST_CODE_ONE_TIME_PAYMENT:
            case REQUEST_CODE_RESERVATIONS:
                // a payment may have changed the balance
                new BalanceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case REQUEST_CODE_ANNOUNCEMENT_POPUP:
                // the pop-up's links to the work order rating and the property review ask the home screen to show them
                String type = resultCode == RESULT_OK && data != null ? data.getStringExtra("bundle_key_announcement_type") : null;
                if (PropertyAnnouncement.AnnouncementEventType.WoRating.name().equals(type)) {
                    // Uses the requests AnnouncementPopUpTask stored before it opened the pop-up.
                    RequestRating.showWORatingDialog(this, mUnratedRequests, null);
                } else if (PropertyAnnouncement.AnnouncementEventType.PropertyReview.name().equals(type)) {
                    PropertyRatingReview.showPropertyReviewCategoryDialog(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the home screen of the profile (and the guarantor's resident) chosen in the selection screens
     */
    private void showProfile(final Bundle selection) {
        Bundle extras = new Bundle();
        // Keys missing from the selection fall back to the current values; a guarantor resident is
        // passed on only when the selection holds one.
        extras.putSerializable(BUNDLE_KEY_PROFILES, selection.containsKey(BUNDLE_KEY_PROFILES)
                ? selection.getSerializable(BUNDLE_KEY_PROFILES) : mResidentProfiles);
        extras.putSerializable(BUNDLE_KEY_SELECTED_PROFILE, selection.containsKey(BUNDLE_KEY_SELECTED_PROFILE)
                ? selection.getSerializable(BUNDLE_KEY_SELECTED_PROFILE) : mResidentProfile);
        if (selection.containsKey(BUNDLE_KEY_SELECTED_RESIDENT)) {
            extras.putSerializable(BUNDLE_KEY_SELECTED_RESIDENT, selection.getSerializable(BUNDLE_KEY_SELECTED_RESIDENT));
        }
        // A fresh HomeActivity replaces this one, so every load reruns for the chosen profile.
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
        finish();
    }

    private void saveProfilePhoto(final String path) {
        // The photo is stored under the username kept in the app's preferences, or under "" when
        // there is none.
        SharedPreferences preferences = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        ProfilePhotoTable table = new ProfilePhotoTable(this);
        // The table is opened for the single update and closed straight after.
        table.open();
        table.updateProfilePhoto(preferences.getString(getString(R.string.pref_key_username), ""), path);
        table.close();
        notifyListeners(EVENT_PROFILE_UPDATED, null);
    }

    /**
     * Copies a photo picked in the library into the app's pictures; its path, or "" when it could not be read
     */
    private String copyLibraryPhoto(final Uri uri) {
        // The current time in milliseconds makes the file name differ between picks, inside the
        // app's own pictures directory.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "ResidentProfilePicture_" + System.currentTimeMillis() + ".jpg");
        // try-with-resources closes both streams on every path, including the early return when
        // the resolver gives no stream.
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return "";
            }
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Common.logException(e);
            return "";
        }
    }

    /**
     * Tells the name card and the tiles what happened
     */
    private void notifyListeners(final int event, final Bundle data) {
        // Events are dropped while finishing or after the state is saved; a balance result that
        // arrives after onSaveInstanceState is not delivered.
        if (isFinishing() || getSupportFragmentManager().isStateSaved()) {
            return;
        }
        // Every attached fragment that implements the interface gets the event, in the manager's
        // order.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeActivityListener) {
                ((HomeActivityListener) fragment).OnEvent(event, data);
            }
        }
    }

    // region Web calls

    /**
     * The menu set (the menu's entries and the tiles) and the custom pages they link to
     */
    private class MenuTask extends AsyncTask<Void, Void, Void> {
        private final MenuSetGetWs mMenuWebService = new MenuSetGetWs();
        private final CustomPagesWs mPagesWebService = new CustomPagesWs();
        /**
         * Each flag is true only when its call finished without an exception and with an empty
         * error message.
         */
        private boolean mMenuLoaded;
        private boolean mPagesLoaded;

        @Override
        protected Void doInBackground(final Void... params) {
            // Two separate try blocks, so a failed menu call still lets the custom pages load.
            try {
                mMenuWebService.getMenuSet(HomeActivity.this);
                mMenuLoaded = mMenuWebService.getErrorMessage().length() == 0;
            } catch (Exception ex) {
                Common.logException(ex);
            }
            try {
                mPagesWebService.getCustomPages(HomeActivity.this);
                mPagesLoaded = mPagesWebService.getErrorMessage().length() == 0;
            } catch (Exception ex) {
                Common.logException(ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            if (isFinishing()) {
                return;
            }
            // Only the menu call's timeout signs the resident out; the pages call's error code is
            // not checked.
            if (mMenuWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                Common.timeoutLogout(HomeActivity.this);
                return;
            }
            // Pages that failed to load become an empty list for both the drawer and the
            // listeners.
            ArrayList<CustomPage> customPages = mPagesLoaded ? mPagesWebService.getCustomPages() : new ArrayList<>();
            mNavigationView.setCustomPages(customPages);
            // Server menu items replace the drawer's only when loaded, not the default set, and
            // not null; otherwise the current items stay.
            if (mMenuLoaded && !mMenuWebService.useDefaultMenuSet() && mMenuWebService.getMenuItems() != null) {
                mNavigationView.setMenuItems(mMenuWebService.getMenuItems());
            }
            mNavigationView.initView();

            Bundle pages = new Bundle();
            pages.putSerializable(ARG_CUSTOM_PAGES, customPages);
            notifyListeners(EVENT_CUSTOM_PAGES_LOADED, pages);
            // The tiles event follows the same conditions, so the tiles fragment keeps its own
            // tiles when the default set is used.
            if (mMenuLoaded && !mMenuWebService.useDefaultMenuSet() && mMenuWebService.getTileSet() != null) {
                Bundle tiles = new Bundle();
                tiles.putSerializable(ARG_TILE_ITEMS, mMenuWebService.getTileSet());
                notifyListeners(EVENT_TILES_LOADED, tiles);
            }
        }
    }

    /**
     * The property's contacts, which the contact us tile offers
     */
    private class ContactsTask extends AsyncTask<Void, Void, Void> {
        private final ResidentContactListWs mWebService = new ResidentContactListWs();

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                mWebService.getResidentContacts(HomeActivity.this);
            } catch (Exception ex) {
                Common.logException(ex);
                // An exception is turned into the general error, so onPostExecute skips the
                // update.
                mWebService.setErrorMessage(getString(R.string.err_msg_general));
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            if (isFinishing() || mWebService.getErrorMessage().length() > 0) {
                return;
            }
            // The loaded contacts are copied into a new list.
            mResidentContacts = new ArrayList<>(mWebService.getContacts());
            // The flag is only set on success, so it stays unset when the contacts failed to load.
            mResidentProfile.setIsResidentContactTaskCompleted(true);
        }
    }

    /**
     * The balance and the ways of paying that the name card's buttons offer
     */
    private class BalanceTask extends AsyncTask<Void, Void, Void> {
        private final PaymentInfoGetWs mWebService = new PaymentInfoGetWs();

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the call, so listeners can show that the balance is
            // loading.
            notifyListeners(EVENT_BALANCE_LOADING, null);
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                mWebService.accountInfoGet(HomeActivity.this);
            } catch (Exception ex) {
                Common.logException(ex);
                mWebService.setErrorMessage(getString(R.string.err_msg_general));
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            if (isFinishing()) {
                return;
            }
            // A timeout signs the resident out before any profile field is touched.
            if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                Common.timeoutLogout(HomeActivity.this);
                return;
            }
            if (mWebService.getErrorMessage().length() == 0) {
                // Writes straight into the shared profile that the fragments and the drawer read.
                ResidentProfile profile = mResidentProfile;
                profile.setAccountBalance(mWebService.getAccountBalance());
                profile.setIsOneTimeAchEnabled(mWebService.isOneTimeAchEnabled());
                profile.setIsOneTimeCreditCardEnabled(mWebService.isOneTimeCreditCardEnabled());
                profile.setIsOneTimeDebitCardEnabled(mWebService.isOneTimeDebitCardEnabled());
                profile.setIsRecurringAchEnabled(mWebService.isRecurringAchEnabled());
                profile.setIsRecurringCreditCardEnabled(mWebService.isRecurringCreditCardEnabled());
                profile.setIsRecurringDebitCardEnabled(mWebService.isRecurringDebitCardEnabled());
                profile.setAchPaymentEnabled(mWebService.isAchPaymentEnabled());
                profile.setCreditCardPaymentEnabled(mWebService.isCreditCardPaymentEnabled());
                profile.setDebitCardPaymentEnabled(mWebService.isDebitCardPaymentEnabled());
                profile.setThirdPartyPaymentEnabled(mWebService.isThirdPartyPaymentEnabled());
                profile.setShouldShowPaymentRecentActivity(mWebService.shouldShowPaymentRecentActivity());
                // An empty currency code leaves the profile's current one in place.
                if (mWebService.getCurrencyCode().length() > 0) {
                    profile.setCurrencyCode(mWebService.getCurrencyCode());
                }
                // Order on success: LOADED, UPDATED, REFRESH, then a drawer rebuild; a failure
                // sends only LOADED so the loading state still ends.
                notifyListeners(EVENT_BALANCE_LOADED, null);
                notifyListeners(EVENT_BALANCE_UPDATED, null);
                notifyListeners(EVENT_REFRESH, null);
                mNavigationView.initView();
            } else {
                notifyListeners(EVENT_BALANCE_LOADED, null);
            }
        }
    }

    /**
     * The pop-up screen's pages after sign-in: the announcements to pop up, the property review prompt, the inspection
     * form reminder and the work orders to rate, judged by the answers the pop-up screen reads; when one of them would
     * show, that screen opens over the home screen
     */
    private class AnnouncementPopUpTask extends AsyncTask<Void, Void, Void> {
        private final PropertyAnnouncementsGetWs mWebService = new PropertyAnnouncementsGetWs();
        private final InspectionInfoGetWs mInspectionWebService = new InspectionInfoGetWs();
        private final RequestRatingGetWs mRatingWebService = new RequestRatingGetWs();

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                // Asks the announcements service for the pop-up announcements only.
                mWebService.setIsForPopUps(true);
                mWebService.getPropertyAnnouncements(HomeActivity.this, false);
            } catch (Exception ex) {
                Common.logException(ex);
                mWebService.setErrorMessage(getString(R.string.err_msg_general));
            }
            try {
                mInspectionWebService.getInspectionFormInfo(HomeActivity.this);
            } catch (Exception ex) {
                Common.logException(ex);
                mInspectionWebService.setErrorMessage(getString(R.string.err_msg_general));
            }
            try {
                mRatingWebService.getMaintenanceForRating(HomeActivity.this);
            } catch (Exception ex) {
                Common.logException(ex);
                mRatingWebService.setErrorMessage(getString(R.string.err_msg_general));
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // Each of the four flags needs its own call to have finished without an error message.
            boolean announcements = mWebService.getErrorMessage().length() == 0 && !mWebService.getAnnouncements().isEmpty();
            // The review prompt also needs both white-label values to be 0, the profile to allow a
            // review it has not submitted, and the preference flag for having seen the prompt to
            // be false.
            boolean propertyReview = mWebService.getErrorMessage().length() == 0 && Common.getWhiteLabelCompany() == 0
                    && Common.getWhiteLabelProperty() == 0 && mResidentProfile.showPropertyReview()
                    && !mResidentProfile.hasSubmittedPropertyReview() && !getSharedPreferences(getString(R.string.pref_key),
                    Context.MODE_PRIVATE).getBoolean(getString(R.string.pref_key_has_seen_prop_review_announcement), false);
            // The inspection reminder needs the announcement turned on, a company or property
            // setup, and neither form submitted.
            boolean inspection = mInspectionWebService.getErrorMessage().length() == 0 && mInspectionWebService.showAnnouncement()
                    && (mInspectionWebService.hasCompanySetup() || mInspectionWebService.hasPropertySetup())
                    && !mInspectionWebService.hasSubmittedCompany() && !mInspectionWebService.hasSubmittedProperty();
            boolean rating = mRatingWebService.getErrorMessage().length() == 0 && mResidentProfile.isUsingWorkOrderRating()
                    && !mRatingWebService.getRequests().isEmpty();
            // Nothing opens when the activity is finishing or when none of the four would show.
            if (isFinishing() || !(announcements || propertyReview || inspection || rating)) {
                return;
            }
            // Kept for the rating dialog that onActivityResult shows when the pop-up returns
            // WoRating.
            mUnratedRequests = mRatingWebService.getRequests();
            Intent intent = new Intent(HomeActivity.this, BlankActivity.class);
            intent.putExtra(BlankActivity.BUNDLE_KEY_START_WITH_FRAGMENT_NAME, PropertyAnnouncementPopupFragment.class.getCanonicalName());
            intent.putExtra(BUNDLE_KEY_SELECTED_PROFILE, mResidentProfile);
            if (mGuarantorResident != null) {
                intent.putExtra(BUNDLE_KEY_SELECTED_RESIDENT, mGuarantorResident);
            }
            // The pop-up's answer is handled in the REQUEST_CODE_ANNOUNCEMENT_POPUP case of
            // onActivityResult.
            startActivityForResult(intent, REQUEST_CODE_ANNOUNCEMENT_POPUP);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    // endregion
}
