/*
 * Hosts one of four tabbed screens, chosen by an integer in the launch intent, and builds a
 * ViewPager whose pages are fragments created by reflection from class names held in a
 * CommonActivitySettings entry. A fragment named in the intent can be laid over the pager in a
 * separate content container and pushed on the back stack. The activity is also a hub for its
 * fragments: bottom action-button presses, back presses, web-data notifications, refresh/cancel
 * requests and a shared loading dialog are all routed through listener lists that fragments
 * register here. Listeners registered before onCreate runs have nowhere to go, because the
 * back-listener list is created there.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.app.Dialog;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.adcp.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.util.ArrayList;

public class CommonActivity extends AppCompatActivity implements Common.BackButtonListener
{
    private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);

    /**
     * These values index settingsOptions in onCreate, so their order must match the order the
     * settings are added there.
     */
    public static final int TYPE_MAINTENANCE = 0;
    public static final int TYPE_CONCIERGE = 1;
    public static final int TYPE_BULLETIN_BOARD = 2;
    public static final int TYPE_LEASING = 3;
    public static final String BUNDLE_KEY_COMMON_ACTIVITY_TYPE = "bundle_key_common_activity_type";
    public static final String BUNDLE_KEY_ITEM_ID = "bundle_key_common_item_id";

    protected ResidentProfile mProfile;
    protected GuarantorResident mResident;

    /**
     * Fragments add themselves here to receive WebDataChanged broadcasts; removal goes through
     * removeWebserviceListener.
     */
    private final ArrayList<WebServiceListener> mWebListeners = new ArrayList<>();
    /**
     * Actors get refreshWebData and cancel calls; nothing in this class ever removes an entry.
     */
    private final ArrayList<WebserviceActor> mWebActors = new ArrayList<>();
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private BottomMenuBar mBottomMenuBar;
    private CommonActivitySettings mCurrentSetting = null;
    /**
     * Defaults to maintenance (0) when the intent carries no type.
     */
    private int mPageType = 0;
    /**
     * Stays null when the intent has no item id, which skips the bulletin-board id argument below.
     */
    private Integer mPassedItemId;

    public ResidentProfile getResidentProfile() { return mProfile; }
    public GuarantorResident getGuarantorResident() { return mResident; }

    public static final String BUNDLE_STRAIGHT_TO_FRAGMENT = "bundle_straight_to_fragment";
    public static final String BUNDLE_STRAIGHT_TO_FRAGMENT_ARGS = "bundle_straight_to_fragment_args";
    private String mGoToFragment;
    /**
     * Defaults to an empty Bundle so the straight-to fragment still gets non-null arguments when
     * the intent supplies none.
     */
    private Bundle mGoToFragmentArgs = new Bundle();

    /**
     * Re-entrancy guard for WebDataChanged; public, so outside code can read or set it.
     */
    public boolean isSendingWebData = false;
    /**
     * Describes one screen as parallel lists: index i of mPageTitles, mPageFragmentTitles and
     * mFragArgs belong to the same tab. The pager counts pages from mPageTitles, so
     * mPageFragmentTitles needs at least as many entries, while mFragArgs may be shorter.
     */
    public static class CommonActivitySettings
    {
        String mPageTitle;
        ArrayList<String> mPageTitles;
        ArrayList<String> mPageFragmentTitles;
        ArrayList<Bundle> mFragArgs;

        CommonActivitySettings(String pageTitle)
        {
            mPageTitle = pageTitle;
            mPageTitles = new ArrayList<>();
            mPageFragmentTitles = new ArrayList<>();
            mFragArgs = new ArrayList<>();
        }
    }

    /**
     * Maps pager position to the fragment currently shown there, so the action button can reach
     * the visible page's fragment.
     */
    private final SparseArray<Fragment> mRegisteredFragments = new SparseArray<>();

    private Dialog mLoadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs before the extras are read or any view is built.
        Common.checkUserInactivity(this);
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle extraBundle = getIntent().getExtras();
            if (extraBundle != null) {
                if (extraBundle.getSerializable("bundle_key_selected_profile") != null)
                    mProfile = (ResidentProfile) extraBundle.getSerializable("bundle_key_selected_profile");
                if (extraBundle.containsKey("bundle_key_selected_resident") && extraBundle.getSerializable("bundle_key_selected_resident") != null)
                    mResident = (GuarantorResident) extraBundle.getSerializable("bundle_key_selected_resident");
                if (extraBundle.containsKey(BUNDLE_KEY_COMMON_ACTIVITY_TYPE))
                    mPageType = extraBundle.getInt(BUNDLE_KEY_COMMON_ACTIVITY_TYPE);
                if (extraBundle.containsKey(BUNDLE_KEY_ITEM_ID))
                    mPassedItemId = extraBundle.getInt(BUNDLE_KEY_ITEM_ID);
                if (extraBundle.containsKey(BUNDLE_STRAIGHT_TO_FRAGMENT))
                    mGoToFragment = extraBundle.getString(BUNDLE_STRAIGHT_TO_FRAGMENT);
                if (extraBundle.containsKey(BUNDLE_STRAIGHT_TO_FRAGMENT_ARGS))
                    mGoToFragmentArgs = extraBundle.getParcelable(BUNDLE_STRAIGHT_TO_FRAGMENT_ARGS);
            }
        }

        // Maintenance shows two RequestListFragment tabs; only the second gets
        // bundle_key_show_all=true, so the first receives no arguments at all.
        final CommonActivitySettings maintenanceSettings = new CommonActivitySettings(getString(R.string.wo).toUpperCase());
        maintenanceSettings.mPageTitles.add(getString(R.string.wo_open_requests));
        maintenanceSettings.mPageTitles.add(getString(R.string.wo_all_requests));
        maintenanceSettings.mPageFragmentTitles.add(RequestListFragment.class.getCanonicalName());
        maintenanceSettings.mPageFragmentTitles.add(RequestListFragment.class.getCanonicalName());
        maintenanceSettings.mFragArgs.add(null);
        Bundle obsoleteRequestArgs = new Bundle();
        obsoleteRequestArgs.putBoolean("bundle_key_show_all", true);
        maintenanceSettings.mFragArgs.add(obsoleteRequestArgs);


        final CommonActivitySettings bulletinBoardSettings = new CommonActivitySettings(getString(R.string.menu_property_bulletin_board).toUpperCase());
        bulletinBoardSettings.mPageTitles.add(getString(R.string.property_bb_all));
        bulletinBoardSettings.mPageTitles.add(getString(R.string.property_bb_my));
        bulletinBoardSettings.mPageFragmentTitles.add(PropertyBulletinBoardFragment.class.getCanonicalName());
        bulletinBoardSettings.mPageFragmentTitles.add(PropertyBulletinBoardFragment.class.getCanonicalName());
        bulletinBoardSettings.mFragArgs.add(null);
        Bundle bbArgs = new Bundle();
        bbArgs.putBoolean("argument_filter_by_resident", true);
        // Only a non-negative id is forwarded. For example, id 42 puts 42 into the second ("my")
        // tab's arguments, while -1 or a missing extra leaves it out.
        if (mPassedItemId != null && mPassedItemId > -1)
            bbArgs.putInt(BUNDLE_KEY_ITEM_ID, mPassedItemId);
        bulletinBoardSettings.mFragArgs.add(bbArgs);

        final CommonActivitySettings eventsSettings = new CommonActivitySettings(getString(R.string.menu_property_events).toUpperCase());
        eventsSettings.mPageTitles.add(getString(R.string.property_events_all));
        eventsSettings.mPageTitles.add(getString(R.string.property_events_week));
        eventsSettings.mPageTitles.add(getString(R.string.property_events_month));
        eventsSettings.mPageFragmentTitles.add(null);

        // Leasing has a single tab that tells RequestListFragment which request type to list by
        // the enum's name.
        final CommonActivitySettings leasingSettings = new CommonActivitySettings(getString(R.string.wo_office_requests));
        leasingSettings.mPageTitles.add(getString(R.string.wo_office_requests));
        leasingSettings.mPageFragmentTitles.add(RequestListFragment.class.getCanonicalName());
        Bundle newArgs = new Bundle();
        newArgs.putString("bundle_key_request_type", Common.RequestType.LeasingOffice.name());
        leasingSettings.mFragArgs.add(newArgs);

        final ArrayList<CommonActivitySettings> settingsOptions = new ArrayList<> ();
        settingsOptions.add(maintenanceSettings);
        // Concierge has no page titles, so the pager shows zero pages and the tab strip is hidden
        // further down.
        settingsOptions.add(new CommonActivitySettings(getString(R.string.menu_concierge)));
        settingsOptions.add(bulletinBoardSettings);
        settingsOptions.add(leasingSettings);

        // mPageType must be one of the four TYPE constants, because it indexes this four-element
        // list directly.
        mCurrentSetting = settingsOptions.get(mPageType);
        // Created here, so addOnBackPressedListener only works once onCreate has run.
        mBackListeners = new ArrayList<Common.OnBackClickListener>();

        Common.setCustomTitle(this, mCurrentSetting.mPageTitle);

        if (Common.IS_QA)
            getSupportActionBar().setHomeActionContentDescription(getString(R.string.acc_id_back));
        setContentView(R.layout.activity_common);
        mViewPager = findViewById(R.id.container_activity_common);
        mTabLayout = findViewById(R.id.tabs_activity_common_header);
        FragmentStatePagerAdapter mPagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager())
        {
            @Override
            public int getCount()
            {
                return mCurrentSetting.mPageTitles.size();
            }

            @Override
            public Fragment getItem(int position) {
                try {
                    // Builds the page from its class name via its no-argument constructor. Any
                    // failure (unknown class, no public constructor, not a Fragment) is printed
                    // and the method returns null.
                    Class<?> newFragClazz = Class.forName(mCurrentSetting.mPageFragmentTitles.get(position));
                    Fragment fragmentPage = (Fragment) newFragClazz.newInstance();
                    mRegisteredFragments.put(position, fragmentPage);
                    // The size check lets mFragArgs be shorter than the page list; missing or null
                    // entries leave the fragment without arguments.
                    if (mCurrentSetting.mFragArgs.size() > position && mCurrentSetting.mFragArgs.get(position) != null)
                        fragmentPage.setArguments(mCurrentSetting.mFragArgs.get(position));
                    return fragmentPage;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            public CharSequence getPageTitle(int position)
            {
                return mCurrentSetting.mPageTitles.get(position);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position)
            {
                // After a state restore, the super call can hand back a restored fragment without
                // calling getItem. Registering here keeps mRegisteredFragments right in that case
                // too.
                Fragment fragmentPage = (Fragment) super.instantiateItem(container, position);
                mRegisteredFragments.put(position, fragmentPage);
                return fragmentPage;
            }
        };

        mViewPager.setAdapter(mPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setSelectedTabIndicatorColor(ColorManager.getInstance().getColor(this, R.color.tertiary));

        if (mTabLayout != null)
        {
            // In QA builds each tab view inside the tab strip (child 0 of the TabLayout) gets a
            // content description formatted with its index.
            for (int i = 0; i < mTabLayout.getTabCount(); i++) {
                if (Common.IS_QA)
                    ((ViewGroup) mTabLayout.getChildAt(0)).getChildAt(i).setContentDescription(String.format(getString(R.string.acc_id_pager_label), i));
            }
        }
        mBottomMenuBar = findViewById(R.id.bottom_menu_bar_activity_common);

        // The fragment named in the intent replaces the content container over the pager and is
        // added to the back stack, so Back pops it and shows the pager again.
        if (mGoToFragment != null)
        {

            try
            {
                Class<?> newFragClazz = Class.forName(mGoToFragment);
                Fragment fragmentInstance = (Fragment) newFragClazz.newInstance();
                fragmentInstance.setArguments(mGoToFragmentArgs);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container_activity_common_content, fragmentInstance);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }

        // A fragment in the content container takes priority. Only when that container is empty
        // does the press go to the fragment at the pager's current position. If the container
        // holds a fragment that is not an ActionButtonListener, the press is ignored.
        mBottomMenuBar.getActionButton().setOnClickListener(view -> {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_activity_common_content);
            if (fragment instanceof ActionButtonListener)
                ((ActionButtonListener)fragment).onActionButtonPressed();
            else if (fragment == null) {
                Fragment viewPagerFragment = mRegisteredFragments.get(mViewPager.getCurrentItem());
                if (viewPagerFragment instanceof ActionButtonListener)
                    ((ActionButtonListener) viewPagerFragment).onActionButtonPressed();
            }
        });

        // Leasing (one page) and concierge (zero pages) hide the tab strip.
        if (mCurrentSetting.mPageTitles.size() <= 1)
            mTabLayout.setVisibility(View.GONE);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with the unregister in onStop, so the receiver only gets local broadcasts while
        // the activity is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter ("current_activity_intent_filter"));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Listeners whose onBackClicked returns false stay registered; those returning true are
     * dropped after one back press.
     */
    public ArrayList<Common.OnBackClickListener> mBackListeners;
    private boolean mNeedsBackConfirm = false;
    @Override
    public void onBackPressed()
    {
        // Collects the survivors. For example, with A returning false and B returning true, the
        // list becomes [A].
        final ArrayList<Common.OnBackClickListener> removeArray = new ArrayList<>();

        // With confirmation pending, nothing runs until the dialog's confirm action. That action
        // clears the flag, notifies the listeners, then performs the normal back navigation.
        // Without the confirm, no listener is called and the activity stays.
        if (mNeedsBackConfirm)
            Common.showConfirmCancelDialog (this, new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    mNeedsBackConfirm= false;
                    for (Common.OnBackClickListener listener : mBackListeners)
                    {
                        if (!listener.onBackClicked())
                        {
                            removeArray.add(listener);
                        }
                    }
                    mBackListeners = removeArray;
                    CommonActivity.super.onBackPressed();
                }
            });

        else {
            for (Common.OnBackClickListener listener : mBackListeners) {
                if (!listener.onBackClicked()) {
                    removeArray.add(listener);
                }
            }
            mBackListeners = removeArray;
            super.onBackPressed();
        }
    }

    /**
     * Adds without checking for duplicates, so the same listener added twice is called twice per
     * press.
     */
    public void addOnBackPressedListener(Common.OnBackClickListener listener) {
        mBackListeners.add(listener);
    }

    /**
     * Hides or shows only the tab strip; the ViewPager itself keeps its visibility.
     */
    public void setViewPagerVisibility(int visibility) {
        if (mTabLayout == null)
            return;
        mTabLayout.setVisibility(visibility);
    }

    public BottomMenuBar getBottomMenuBar() { return mBottomMenuBar; }

    /**
     * A listener that calls back into this method while the dispatch is running is ignored,
     * because the flag is still set. This stops nested notifications from looping.
     */
    public void WebDataChanged(Bundle args)
    {
        if (isSendingWebData)
            return;
        else
            isSendingWebData = true;

        for (WebServiceListener listener: mWebListeners) {
            listener.onDataLoaded(args);
        }

        isSendingWebData = false;
    }

    public void addWebServiceListener(WebServiceListener listener) {
        mWebListeners.add(listener);
    }

    /**
     * Removes the first entry equal to the argument, if there is one.
     */
    public void removeWebserviceListener(WebServiceListener listener) { mWebListeners.remove(listener); }

    public void addWebserviceActor(WebserviceActor webserviceActor) {
        mWebActors.add(webserviceActor);
    }

    /**
     * Asks every registered actor to reload, in the order the actors were added.
     */
    public void refreshWebData()
    {
        for(WebserviceActor actor: mWebActors) {
            actor.refreshWebData();
        }
    }

    /**
     * Also triggered when a cancelable progress dialog is cancelled.
     */
    public void cancelWebData() {
        for(WebserviceActor actor: mWebActors) {
            actor.onCancelWebData();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        int id = item.getItemId();
        // Handles the toolbar home arrow and always consumes it. For a RequestNewFragment with
        // confirmation pending, the dialog appears here, and confirming clears the flag before
        // onBackPressed, so a second dialog is not shown. In every other case onBackPressed runs
        // directly and shows its own dialog if the flag is set.
        if (id == android.R.id.home) {
            if (getSupportFragmentManager() != null && getSupportFragmentManager().findFragmentById(R.id.container_activity_common_content) != null &&
                    getSupportFragmentManager().findFragmentById(R.id.container_activity_common_content) instanceof RequestNewFragment && mNeedsBackConfirm)
            {
                Common.showConfirmCancelDialog(this, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mNeedsBackConfirm= false;
                        onBackPressed();
                    }
                });
            }
            else
                onBackPressed();
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the placeholder menu only when nothing visible has been added yet.
        if (!menu.hasVisibleItems()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.hidden, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem hiddenItem = menu.findItem(R.id.action_hidden);
        // Once the menu holds anything besides the placeholder, the placeholder is hidden and
        // disabled.
        if (hiddenItem != null && menu.size() > 1) {
            hiddenItem.setVisible(false);
            hiddenItem.setEnabled(false);
        }
        MenuItem closeItem = menu.findItem(R.id.action_close);
        if (closeItem != null) {
            MenuItemCompat.setContentDescription(closeItem, getString(Common.IS_QA ? R.string.acc_id_close : R.string.action_close));
            // The icon is wrapped so the theme tint can be applied through DrawableCompat on every
            // API level.
            final Drawable wrapDrawable = DrawableCompat.wrap(closeItem.getIcon());

            DrawableCompat.setTint(wrapDrawable, ColorManager.getInstance().getColor(this, R.color.c_text_color_base));
            closeItem.setIcon(wrapDrawable);
        }
        return true;
    }

    /**
     * Reuses one dialog per activity and creates it only when none is held. Each call updates
     * cancelability, and a cancelable dialog cancels all web actors when dismissed by the user.
     */
    public Dialog showProgressDialog(boolean isDialogCancelable)
    {
        // A null return from Common.showLoadingDialog is tolerated and passed back to the caller.
        if (mLoadingDialog == null) {
            mLoadingDialog = Common.showLoadingDialog(this);
        }
        if (mLoadingDialog != null) {
            mLoadingDialog.setCancelable(isDialogCancelable);
            if (isDialogCancelable)
                mLoadingDialog.setOnCancelListener(dialogInterface -> cancelWebData());
        }
        return mLoadingDialog;
    }

    public void hideProgressDialog()
    {
        // Clearing the reference makes the next showProgressDialog build a fresh dialog.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    /**
     * Set by screens with unsaved input. Both the back and home paths read it and clear it after
     * the user confirms.
     */
    public void setNeedsBackConfirm(boolean val) { mNeedsBackConfirm = val; }

    /**
     * Receives the Bundle passed to WebDataChanged.
     */
    public interface WebServiceListener
    {
        void onDataLoaded(Bundle args);
    }

    /**
     * Lets fragments take part in activity-wide refresh and cancel requests.
     */
    public interface WebserviceActor
    {
        void refreshWebData();
        void onCancelWebData();
    }

    /**
     * Implemented by a fragment that wants the bottom menu bar's action button presses.
     */
    public interface ActionButtonListener
    {
        void onActionButtonPressed();
    }
}
