/*
 * Shows a swipeable pager of announcement pages for a resident, built from three web requests that
 * run in parallel: server announcements, inspection-form status and work orders awaiting a rating.
 * Each request's callback sets its completion flag, and whichever finishes last hides the progress
 * dialog and puts the locally built inspection and rating pages at the front; the announcement
 * request also adds a property review page at the end. Paging updates read state, the opt-out
 * checkbox and the learn-more button, whose click opens a screen chosen by event type. On the last
 * page the next button sends the read, opted-out announcements to a hide request and finishes the
 * activity.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.PropertyAnnouncement;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.Request;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.classes.UserPreference;
import com.evremex.systems.rentcafe.resident.adcp.data.UserPreferenceTable;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.WidgetProvider;
import com.evremex.systems.rentcafe.resident.adcp.webservices.InspectionInfoGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PropertyAnnouncementHideWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PropertyAnnouncementsGetWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.RequestHistoryWs;
import com.evremex.systems.rentcafe.resident.adcp.webservices.RequestRatingGetWs;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Fields are shared between the view listeners and the AsyncTask callbacks; onPostExecute and
 * onCancelled run on the main thread, so the lists and completion flags are read and written
 * there.
 */
public class PropertyAnnouncementPopupFragment extends Fragment {

	private ViewPager mViewPager;
	private PagerAdapter mPagerAdapter;
	private TabLayout mTabLayout;
	private CheckBox mDisableCheckbox;
	private Button mLearnMoreButton;
	/**
	 * Holds the checkbox and the learn-more button; it is made invisible only when both of them
	 * are hidden for the current page.
	 */
	private View mBottomSection;
	
	// API Access
	private PropertyAnnouncementsGetTask mAnnouncementGetTask;
	/**
	 * Each task is kept in a field so that a restart in onActivityCreated or onStop can cancel it.
	 */
	private InspectionInfoTask mInspectionInfoTask;
	private WorkOrderTask mWorkOrderTask;
	private PropertyAnnouncementsHideTask mAnnouncementHideTask;
	
	// Data
	private ArrayList<PropertyAnnouncement> mAnnouncements;
	/**
	 * Announcements the user unchecked, so they stay on the dashboard; anything not in this list
	 * that was read and allows opt-out is sent to the hide request.
	 */
	private ArrayList<PropertyAnnouncement> mKeepAnnouncements;
	
	private boolean mHasCompletedInspectionInfoTask;
	/**
	 * Computed from the inspection response and only used by whichever callback finishes last.
	 */
	private boolean mShowInspectionAnnouncement;
	
	private boolean mHasCompletedWorkOrderTask;
	private boolean mShowWorkOrderAnnouncement;
	/**
	 * Final and filled in place by WorkOrderTask, so the same list object is passed to the rating
	 * screen from the learn-more button.
	 */
	private final ArrayList<Request> mUnratedRequests = new ArrayList<Request>();
	
	/**
	 * Together with the two other completion flags this decides which callback is last; each flag
	 * is set even when its request failed, because a failed task routes through onCancelled into
	 * onPostExecute.
	 */
	private boolean mHasCompletedPropertyAnnouncementsGetTask;
	
	//
	// LIFE CYCLE
	//
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Setup member data
		mAnnouncements = new ArrayList<PropertyAnnouncement>();
		// Both lists must exist before onCreateView, because the adapter's getCount and every
		// listener read them directly.
		mKeepAnnouncements = new ArrayList<PropertyAnnouncement>();
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_property_announcement_popup, container, false);
		
		mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager_fragment_property_announcement_popup_pager);
		
		// Set viewpager adapter
		mPagerAdapter = new ViewAdapter();
		// The adapter starts with zero pages; the task callbacks fill mAnnouncements and call
		// notifyDataSetChanged.
		mViewPager.setAdapter(mPagerAdapter);
		
		mTabLayout = (TabLayout) rootView.findViewById(R.id.tabs_fragment_property_announcement_popup_dots);
		
		// Ties the tab strip to the pager so it shows one dot per page; updateUI hides it when
		// there is at most one page.
		mTabLayout.setupWithViewPager(mViewPager);
		
		View mNextButton = rootView.findViewById(R.id.icon_fragment_property_announcement_popup_next);
		// Accessibility id is only attached in QA builds.
		if (Common.IS_QA) { mNextButton.setContentDescription(getString(R.string.acc_id_announcement_next)); }
		
		// Set click listener
		mNextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Ensure view pager has content
				if (mViewPager != null && mViewPager.getCurrentItem() >= 0) {
					// With three pages, positions 0 and 1 advance to the next page, while position
					// 2 fails this test (2 < 2 is false), passes the range check below and closes
					// the popup.
					if (mViewPager.getCurrentItem() < mAnnouncements.size() - 1) {
						
						// Shift to the next page
						mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
						
					}
					
					// Close fragment
					else if (mViewPager.getCurrentItem() < mAnnouncements.size()) {
						// The last page is marked read here because onPageSelected does not fire
						// for a page that was already showing, such as the only page of a one-item
						// list.
						mAnnouncements.get(mViewPager.getCurrentItem()).setBeenRead(true);
						hideAnnouncements();
						// The hide request started just above keeps running after this, because
						// onStop skips cancelling it while the activity is finishing.
						getActivity().finish();
					}
				}
				
			}
		});
		
		mBottomSection = rootView.findViewById(R.id.container_fragment_property_announcement_popup_bottom);
		mDisableCheckbox = (CheckBox) rootView.findViewById(R.id.chk_fragment_property_announcement_popup_dashboard_show);
		// Updates the keep list for the page currently shown, so the checkbox state is stored per
		// announcement rather than in the view.
		mDisableCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Ensure there are announcements
				if (mViewPager != null && mViewPager.getCurrentItem() >= 0 && mViewPager.getCurrentItem() < mAnnouncements.size()) {
					
					// Remember the checked box
					PropertyAnnouncement currentAnnouncement = mAnnouncements.get(mViewPager.getCurrentItem());
					
					// Checked means the announcement may be hidden, so it leaves the keep list;
					// unchecking adds it once, with the contains test preventing duplicates.
					if (isChecked) {
						mKeepAnnouncements.remove(currentAnnouncement);
					} else if (!mKeepAnnouncements.contains(currentAnnouncement)) {
						mKeepAnnouncements.add(currentAnnouncement);
					}
					
				}
			}
		});
		
		mLearnMoreButton = (Button) rootView.findViewById(R.id.btn_fragment_property_announcement_popup_learn_more);
		// The background drawable is mutated first so the tint applies to this button only and not
		// to other views sharing the same drawable state.
		mLearnMoreButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);
		mLearnMoreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Ensure announcement data is good
				PropertyAnnouncement currentAnnouncement = null;
				if (mAnnouncements != null && mViewPager != null && mViewPager.getCurrentItem() >= 0 && mViewPager.getCurrentItem() < mAnnouncements.size()) {
					currentAnnouncement = mAnnouncements.get(mViewPager.getCurrentItem());
				}
				
				// Verify announcement data
				if (currentAnnouncement != null) {
					
					// Create Bundle
					Bundle tempBundle = new Bundle();
					
					// Determine component to link to by the way of fragment
					Fragment nextFragment = null;
					// Event types either pick a fragment plus its bundle arguments, or delegate
					// directly to the host activity and leave nextFragment null so no transaction
					// happens.
					switch (currentAnnouncement.getEventType()) {
						case RegenerateRenewalLease:
						case NYLeaseRenewal:
						case PendingRenewalOffer:
							// Lease Renewal
							nextFragment = new WebViewFragment();
							// Lease renewal is shown in a web view with the URL taken from the
							// stored resident profile.
							tempBundle.putString("bundle_key_url", Common.getResidentProfile(getActivity()).getLeaseRenewalUrl());
							tempBundle.putString("bundle_key_title", getString(R.string.menu_lease_renewal));
							tempBundle.putBoolean("bundle_key_force_iframe_content", true);
							tempBundle.putBoolean("bundle_key_can_go_back", true);
							tempBundle.putBoolean("bundle_key_show_cancel", false);
							break;
						case PendingAddendum:
							// Document Signing
							nextFragment = new WebViewFragment();
							tempBundle.putString("bundle_key_url", Common.getResidentProfile(getActivity()).getDocumentSigningUrl());
							tempBundle.putString("bundle_key_title", getActivity().getString(R.string.menu_doc_signing));
							tempBundle.putBoolean("bundle_key_can_go_back", true);
							tempBundle.putBoolean("bundle_key_show_cancel", false);
							break;
						case AutopaySetupAfterRenewal:
							// Opens with an empty bundle, since no keys are put for this case.
							nextFragment = new PaymentAutopayStartFragment();
							break;
						case RSVP:
							nextFragment = new PropertyRSVPsFragment();
							// This case also passes the lease renewal URL under the URL key.
							tempBundle.putString("bundle_key_url", Common.getResidentProfile(getActivity()).getLeaseRenewalUrl());
							tempBundle.putString("bundle_key_title", getString(R.string.property_rsvp));
							tempBundle.putBoolean("bundle_key_can_go_back", true);
							tempBundle.putBoolean("bundle_key_show_cancel", false);
							break;
						case Inspection:
							nextFragment = new InspectionHomeFragment();
							break;
						case WoRating:
							// Rating and review screens are opened by the host activity itself, so
							// they work only when the host is a BlankActivity.
							if (getActivity() instanceof BlankActivity) {
								((BlankActivity) getActivity()).showWoRating(mUnratedRequests);
							}
							break;
						case PropertyReview:
							if (getActivity() instanceof BlankActivity) {
								((BlankActivity) getActivity()).showPropertyReview();
							}
							break;
						case RefundPaymentSetup:
						case PaymentAccountSubmission:
							// Refund setup and account submission both open the payment accounts
							// list in view mode.
							nextFragment = PaymentAccountsFragment.newInstance(PaymentAccountsFragment.PaymentAccountsPageMode.View);
							break;
						case UtilityBillDeliveryOptionChanged:
							nextFragment = ProfileFragment.newInstance();
							break;
						default:
							break;
					}
					
					// Link to determined fragment
					if (nextFragment != null) {
						// Fragment navigation also requires the BlankActivity host, because the
						// target container id belongs to its layout.
						if (getActivity() instanceof BlankActivity) {
							// Show fragment from blank activity
							if (nextFragment != null) {
								// Set arguments
								nextFragment.setArguments(tempBundle);
								
								// Create fragment manager
								FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
								// Replaces the popup in the host container and adds it to the back
								// stack, so pressing back returns to the announcements.
								ft.replace(R.id.container_activity_blank_content, nextFragment);
								ft.addToBackStack(null);
								
								// Commit to layout
								ft.commit();
							}
						}
					}
				}
				
			}
		});
		
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int state) { }

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

			@Override
			public void onPageSelected(int position) {
				
				// Guards against a page change firing while the list is being rebuilt or after it
				// has been cleared.
				if (position >= 0 && position < mAnnouncements.size()) {
				
					PropertyAnnouncement currentAnnouncement = mAnnouncements.get(position);
					
					currentAnnouncement.setBeenRead(true);
					// setChecked fires the checkbox listener, which reads the same current item
					// and so rewrites the keep list consistently for this page.
					mDisableCheckbox.setChecked(!mKeepAnnouncements.contains(currentAnnouncement));
					// Opt-out cannot be offered for locally built pages, which set the disabled
					// flag, so the checkbox is hidden but keeps its space.
					mDisableCheckbox.setVisibility(currentAnnouncement.isOptOutDisabled() ? View.INVISIBLE : View.VISIBLE);
					
					// Event types that are not in this list have no linked page
					boolean hasNoLinkedPage = currentAnnouncement.getEventType() != PropertyAnnouncement.AnnouncementEventType.PendingAddendum
							&& currentAnnouncement.getEventType() != PropertyAnnouncement.AnnouncementEventType.NYLeaseRenewal
							&& currentAnnouncement.getEventType() != PropertyAnnouncement.AnnouncementEventType.PendingRenewalOffer
							&& currentAnnouncement.getEventType() != PropertyAnnouncement.AnnouncementEventType.RegenerateRenewalLease
							&& currentAnnouncement.getEventType() != PropertyAnnouncement.AnnouncementEventType.AutopaySetupAfterRenewal
							&& currentAnnouncement.getEventType() != PropertyAnnouncement.AnnouncementEventType.RSVP
							&& currentAnnouncement.getEventType() != PropertyAnnouncement.AnnouncementEventType.Inspection
							&& currentAnnouncement.getEventType() != PropertyAnnouncement.AnnouncementEventType.WoRating
							&& currentAnnouncement.getEventType() != PropertyAnnouncement.AnnouncementEventType.PropertyReview
							&& currentAnnouncement.getEventType() != PropertyAnnouncement.AnnouncementEventType.RefundPaymentSetup
							&& currentAnnouncement.getEventType() != PropertyAnnouncement.AnnouncementEventType.UtilityBillDeliveryOptionChanged
							&& currentAnnouncement.getEventType() != PropertyAnnouncement.AnnouncementEventType.PaymentAccountSubmission;
					// Inside this callback the pager's current item already equals position, so
					// this is the same announcement as above.
					PropertyAnnouncement currentPropertyAnnouncement = mAnnouncements.get(mViewPager.getCurrentItem());
					ResidentProfile mResidentProfile = Common.getResidentProfile(getActivity());
					String learnMoreText = getString(R.string.property_announcements_learn_more);
					// Every path through the switch below assigns this flag, so no default value
					// is needed.
					boolean showLearnMore;
					// Adjust the learn more link by event type
					switch (currentPropertyAnnouncement.getEventType()) {
						case RegenerateRenewalLease:
						case NYLeaseRenewal:
						case PendingRenewalOffer:
							// Determine if menu link should be shown
							showLearnMore = mResidentProfile.shouldShowLeaseRenewal();
							break;
						case PendingAddendum:
							showLearnMore = mResidentProfile.shouldShowDocumentSigning();
							break;
						case AutopaySetupAfterRenewal:
							// Check if menu link exists
							showLearnMore = !mResidentProfile.shouldHideAutoPay();
							break;
						// There is no break here, so RSVP sets its own label and then falls into
						// default, where showLearnMore becomes true.
						case RSVP:
							learnMoreText = getString(R.string.property_rsvp);
						default:
							showLearnMore = true;
							break;
						// Cases after default are still matched by value; default only runs for
						// types not listed anywhere in this switch.
						case Inspection:
							showLearnMore = mResidentProfile.showInspectionForm();
							learnMoreText = getString(R.string.menu_inspection_form).toUpperCase();
							break;
						case WoRating:
							showLearnMore = mResidentProfile.isUsingWorkOrderRating();
							learnMoreText = getString(R.string.wo_rating_rate_us).toUpperCase();
							break;
						case PropertyReview:
							showLearnMore = mResidentProfile.showPropertyReview() && !mResidentProfile.hasSubmittedPropertyReview();
							learnMoreText = getString(R.string.property_review_title).toUpperCase();
							// Records that the review page was seen, which stops the announcement
							// task from adding it again on a later load.
							updateLastSeenDate(currentPropertyAnnouncement.getEventType());
							break;
					}
					
					// The button is hidden only when the type has no linked page and the flag is
					// still true; for example a type outside the list reaches default, gets true,
					// and is hidden, while a lease renewal page always keeps the button visible.
					boolean hideLearnMore = hasNoLinkedPage && showLearnMore;
					mLearnMoreButton.setVisibility(hideLearnMore ? View.INVISIBLE : View.VISIBLE);
	                mLearnMoreButton.setText(learnMoreText);
					// Hidden button plus disabled opt-out leaves nothing to show, so only then
					// does the whole bottom bar become invisible.
					mBottomSection.setVisibility((!hideLearnMore || !currentAnnouncement.isOptOutDisabled()) ? View.VISIBLE : View.INVISIBLE);
					
				}
				
			}
			
		});
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		// Runs after the view exists, so the task callbacks can rely on the pager, adapter and
		// checkbox fields being set.
		super.onActivityCreated(savedInstanceState);
		
		// Execute web service to get property announcements
		if (this.mAnnouncementGetTask != null) { this.mAnnouncementGetTask.cancel(true); }
		mAnnouncementGetTask = new PropertyAnnouncementsGetTask();
		// The thread pool executor lets the three requests run at the same time instead of one
		// after another.
		mAnnouncementGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		if (this.mInspectionInfoTask != null) { this.mInspectionInfoTask.cancel(true); }
		mInspectionInfoTask = new InspectionInfoTask();
		mInspectionInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		if (this.mWorkOrderTask != null) { this.mWorkOrderTask.cancel(true); }
		mWorkOrderTask = new WorkOrderTask();
		mWorkOrderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}
	
	@Override
	public void onResume() {
		// The title is reapplied on every resume, since another fragment shown in the same
		// activity may have changed it.
		super.onResume();
		
		// Setup action bar
		Common.setCustomTitle(getActivity(), getString(R.string.menu_property_announcements));
		
	}

	@Override
	public void onStop() {
		
		// "Stop" any async tasks
		try {
			
			// Announcement get task
			if (mAnnouncementGetTask != null) { mAnnouncementGetTask.cancel(true); }
			// The hide request is allowed to finish when the activity is closing, because it is
			// started right before finish() by the next button.
			if (mAnnouncementHideTask != null && !getActivity().isFinishing()) { mAnnouncementHideTask.cancel(true); }
			
			// Inspection info task
			if (mInspectionInfoTask != null) { mInspectionInfoTask.cancel(true); }
			
			// Work Order task
			if (mWorkOrderTask != null) { mWorkOrderTask.cancel(true); }
		}
		catch (Exception ex) { Common.logException(ex); }
		
		// Any exception from cancelling, such as getActivity returning null, is logged so
		// super.onStop always runs.
		super.onStop();
	}

	//
	// HELPERS
	//
	
	/**
	 * Determine which announcements to hide, then hide them upon closing the modals
	 */
	private void hideAnnouncements () {
		
		// Create new array list to store announcements to hide
		final ArrayList<PropertyAnnouncement> hideAnnouncements = new ArrayList<PropertyAnnouncement>();
		
		// Mark an announcement as hidden if it has been read and should not be shown on dashboard
		for (PropertyAnnouncement currAnnouncement : mAnnouncements) {
			// An announcement is hidden only if all three hold: the user did not keep it, it was
			// shown (been-read flag), and its opt-out is not disabled; a page never swiped to
			// stays visible on the dashboard.
			if (!mKeepAnnouncements.contains(currAnnouncement) && currAnnouncement.getBeenRead() && !currAnnouncement.isOptOutDisabled()) {
				hideAnnouncements.add(currAnnouncement);
			}
		}
		
		if (this.mAnnouncementHideTask != null) { this.mAnnouncementHideTask.cancel(true); }
		mAnnouncementHideTask = new PropertyAnnouncementsHideTask();
		// The list is passed as the task parameter so the background call gets this snapshot
		// rather than reading shared fields.
		mAnnouncementHideTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hideAnnouncements);
		
	}
	
	
	/**
	 * Brings the bottom controls in line with the current page after data loads, repeating the
	 * rules from onPageSelected because that callback does not fire for the first page shown.
	 */
	private void updateUI () {
		
		// Determine whether tab layout pagination should be visible
		if (mAnnouncements.size() <= 1) {
			// Dots are only ever hidden here; a later reload with more pages does not make them
			// visible again.
			mTabLayout.setVisibility(View.GONE);
		}
		
		// When the list is empty the range test fails and the checkbox stays visible.
		mDisableCheckbox.setVisibility((mViewPager.getCurrentItem() < mAnnouncements.size() && mAnnouncements.get(mViewPager.getCurrentItem()).isOptOutDisabled()) ? View.INVISIBLE : View.VISIBLE);
		
		// Event types that are not in this list have no linked page
		boolean hasNoLinkedPage = ((mViewPager.getCurrentItem() < mAnnouncements.size()) 
				&& (mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() != PropertyAnnouncement.AnnouncementEventType.PendingAddendum
				&& mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() != PropertyAnnouncement.AnnouncementEventType.NYLeaseRenewal
				&& mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() != PropertyAnnouncement.AnnouncementEventType.PendingRenewalOffer
				&& mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() != PropertyAnnouncement.AnnouncementEventType.RegenerateRenewalLease
				&& mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() != PropertyAnnouncement.AnnouncementEventType.AutopaySetupAfterRenewal
				&& mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() != PropertyAnnouncement.AnnouncementEventType.RSVP
				&& mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() != PropertyAnnouncement.AnnouncementEventType.Inspection
				&& mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() != PropertyAnnouncement.AnnouncementEventType.WoRating
				&& mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() != PropertyAnnouncement.AnnouncementEventType.PropertyReview
				&& mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() != PropertyAnnouncement.AnnouncementEventType.RefundPaymentSetup
				&& mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() != PropertyAnnouncement.AnnouncementEventType.UtilityBillDeliveryOptionChanged
				&& mAnnouncements.get(mViewPager.getCurrentItem()).getEventType() != PropertyAnnouncement.AnnouncementEventType.PaymentAccountSubmission));
		
		// Get current announcement
		PropertyAnnouncement currentAnnouncement = ((mViewPager.getCurrentItem() >= 0 && mViewPager.getCurrentItem() < mAnnouncements.size()) ? mAnnouncements.get(mViewPager.getCurrentItem()) : null);
		ResidentProfile mResidentProfile = Common.getResidentProfile(getActivity());
		String learnMoreText = getString(R.string.property_announcements_learn_more);
		// Starts true so that an empty list, where currentAnnouncement is null, leaves the default
		// label and flag.
		boolean showLearnMore = true;
		// Adjust the learn more link by event type
		if (currentAnnouncement != null) {
			switch (currentAnnouncement.getEventType()) {
				case RegenerateRenewalLease:
				case NYLeaseRenewal:
				case PendingRenewalOffer:
					// Determine if menu link should be shown
					showLearnMore = mResidentProfile.shouldShowLeaseRenewal();
					break;
				case PendingAddendum:
					showLearnMore = mResidentProfile.shouldShowDocumentSigning();
					break;
				case AutopaySetupAfterRenewal:
					// Check if menu link exists
					showLearnMore = !mResidentProfile.shouldHideAutoPay();
					break;
				case RSVP:
					learnMoreText = getString(R.string.property_rsvp);
					showLearnMore = true;
					break;
				case Inspection:
					showLearnMore = mResidentProfile.showInspectionForm();
					learnMoreText = getString(R.string.menu_inspection_form).toUpperCase();
					break;
				case WoRating:
					learnMoreText = getString(R.string.wo_rating_rate_us).toUpperCase();
                    // Unlike onPageSelected, this path also records when the rating page was
                    // shown.
                    updateLastSeenDate(currentAnnouncement.getEventType());
					showLearnMore = true;
					break;
				case PropertyReview:
					showLearnMore = mResidentProfile.showPropertyReview() && !mResidentProfile.hasSubmittedPropertyReview();
					learnMoreText = getString(R.string.property_review_title).toUpperCase();
                    updateLastSeenDate(currentAnnouncement.getEventType());
					break;
                default:
                    showLearnMore = true;
                    break;
			}
		}
		
		// The same hide rule as in onPageSelected, except that a hidden button is removed from the
		// layout with GONE instead of keeping its space.
		boolean hideLearnMore = hasNoLinkedPage && showLearnMore;
		mLearnMoreButton.setVisibility(hideLearnMore ? View.GONE : View.VISIBLE);
		mLearnMoreButton.setText(learnMoreText);
		// This reads the current item without a range check, so with an empty list it throws and
		// the calling task callback catches and logs the exception.
		mBottomSection.setVisibility((!hideLearnMore || !mAnnouncements.get(mViewPager.getCurrentItem()).isOptOutDisabled()) ? View.VISIBLE : View.INVISIBLE);
		
		// Mark current announcement as read when it's not the first one
		if (mViewPager.getCurrentItem() > 0 && mAnnouncements.size() > 0 && mViewPager.getCurrentItem() < mAnnouncements.size()) {
			// Later pages reached through notifyDataSetChanged are marked read here, since no
			// page-selected event fires for them.
			mAnnouncements.get(mViewPager.getCurrentItem()).setBeenRead(true);
		}
		
		// Combined with POSITION_NONE in the adapter, this rebuilds every page from the current
		// list.
		if (mPagerAdapter != null) { mPagerAdapter.notifyDataSetChanged(); }

    }

    /**
     * Stores that a locally built announcement was shown: for the rating page it saves the current
     * time in the user's preference row, and for the review page it sets a flag in shared
     * preferences; other types do nothing.
     */
    private void updateLastSeenDate(final PropertyAnnouncement.AnnouncementEventType eventType) {
        if(getActivity() == null){
            return;
        }
        try {
            if(eventType == PropertyAnnouncement.AnnouncementEventType.WoRating) {
                final UserPreferenceTable userPreferenceTable = new UserPreferenceTable(getActivity());
                // The preference row is read and written in two separate open/close sessions of
                // the same table object.
                userPreferenceTable.open();

                SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                // The user id from shared preferences is the key for the preference row; a missing
                // id falls back to the default given here.
                final String mUserId = prefs.getString(getString(R.string.pref_key_pmuserexresxrefid), "");
                UserPreference mUserPreference = userPreferenceTable.getUserPreference(mUserId);
                userPreferenceTable.close();
                // A null row means no preferences exist yet for this id, so a new object is
                // created before the date is set.
                if (mUserPreference == null) {
                    // User prefs not created yet so create a new one for this user
                    mUserPreference = new UserPreference();
                }
                mUserPreference.setWoRatingLastShownDate(Calendar.getInstance());

                userPreferenceTable.open();
                // Save the updated user preferences to the database
                userPreferenceTable.updateUserPreference(mUserId, mUserPreference);
                userPreferenceTable.close();
            } else if (eventType == PropertyAnnouncement.AnnouncementEventType.PropertyReview){
                // commit() writes synchronously, so the flag is stored before the next
                // announcement load reads it.
                final SharedPreferences.Editor editor = this.getActivity().getSharedPreferences(this.getString(R.string.pref_key), Context.MODE_PRIVATE).edit();
                editor.putBoolean(getString(R.string.pref_key_has_seen_prop_review_announcement), true);
                editor.commit();
            }
        } catch(Exception e){
            // Storage failures are logged only, so showing a page never fails because of this
            // bookkeeping.
            Common.logException(e);
        }
    }


	//
	// CLASSES
	//

	protected class ViewAdapter extends PagerAdapter {

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is identified by its own inflated root view, which instantiateItem
			// returns.
			return view == object;
		}
		
		@Override
		public int getCount() {
			// Reads the shared list directly, so the page count changes as soon as the callbacks
			// modify it and notifyDataSetChanged is called.
			return mAnnouncements.size();
		}
		
		@Override
		public CharSequence getPageTitle(int position) { return ""; }
		
		@Override
		public int getItemPosition(Object object) {
			// Reporting every page as changed forces the pager to rebuild them all, which is
			// needed because the callbacks insert pages at index 0 and shift positions.
			return PagerAdapter.POSITION_NONE;
		}
		
		@Override
		public Object instantiateItem(final ViewGroup container, int position) {
			
			// Position is within range here, because the pager only asks for positions below
			// getCount.
			PropertyAnnouncement currentAnnouncement = mAnnouncements.get(position);
			
			// Get layout inflater
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			
			// Inflate component layout
			ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.dialog_announcements_content, container, false);
			
			// Widgets
			TextView titleLabel = (TextView) layout.findViewById(R.id.lbl_dialog_announcements_content_title);
			titleLabel.setText(currentAnnouncement.getTitle());
			
			TextView messageLabel = (TextView) layout.findViewById(R.id.lbl_dialog_announcements_content_message);
			// Strip img elements from the HTML source, then prepare for display
			String tempDescr = currentAnnouncement.getDescription().replaceAll("<img[^>]*>", "");
			// The description is rendered as HTML with its image tags removed first, since the
			// image is shown separately in the ImageView below.
			messageLabel.setText(Html.fromHtml(tempDescr));
			// Makes links inside the rendered HTML respond to taps.
			messageLabel.setMovementMethod(LinkMovementMethod.getInstance());
			
			// Image, need to fetch from list of images from the HTML code
			final ImageView img = (ImageView) layout.findViewById(R.id.img_dialog_announcements_content_image);
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Height target used when decoding an embedded image into a bitmap.
            int thumbnailSize = (int) getResources().getDimension(R.dimen.button_height_3_extra_large);


			// Image sources are taken from the original description, before the tags were
			// stripped, and only the first one is used.
			ArrayList<String> imageUrls = Common.getImageSourcesFromHtmlString(currentAnnouncement.getDescription());
			
			// Setup image
			if (imageUrls.size() > 0) {
                String imageUrl = imageUrls.get(0); // Safe to use this without rechecking size
				
				// A source starting with http is loaded asynchronously into the view; anything
				// else is treated as encoded image data and decoded now at the fragment's measured
				// width, or 0 before layout.
				if (imageUrl.startsWith("http")) {

                    // If encoded image is a URL
                    if (imageUrl.contains("rentcafe") || imageUrl.contains("securecafe") || imageUrl.contains("rcqatol") || imageUrl.contains("securerc")) {
						// Only sources containing one of the listed host substrings are switched
						// from http to https; other URLs are fetched as given.
						imageUrl = imageUrl.replace("http://", "https://");
					}

                    // Fetch image from url and place on view
                    Common.FetchImageFromUrlTask task = new Common.FetchImageFromUrlTask(imageUrl, img);
                    // Task options are set before execute(), so they apply to this fetch.
                    task.setCheckImageViewValidityUsingProperty(false);
                    task.setPlaceholderImage(false);
                    task.execute();
                }
				else {
					
					// If encoded image is alphanumeric
					img.setImageBitmap(Common.decodeBitmap(getActivity(), imageUrl, (getView() != null ? getView().getMeasuredWidth() : 0), thumbnailSize));
					
				}
				
			}
			
			// Collapse image container if there is no content
			img.setVisibility(imageUrls.size() > 0 ? View.VISIBLE : View.GONE);
			
			// Add to container
			container.addView(layout);
			
			// Ensure container layout is wrap content
			ViewGroup.LayoutParams containerParams = container.getLayoutParams();
			// Forces the pager container to wrap its content each time a page is added, so its
			// height follows the page content.
			containerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			container.setLayoutParams(containerParams);
			
			container.refreshDrawableState();
			
			// The returned view is the key object later compared in isViewFromObject and removed
			// in destroyItem.
			return layout;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view that instantiateItem added for this position.
			container.removeView((View) object);
		}
		
	}
	
	/**
	 * Web service request on a separate thread for hiding announcements
	 */
	private class PropertyAnnouncementsHideTask extends AsyncTask<ArrayList, Void, Void> {
		
		/**
		 * Each task instance owns its web service object, so errors and results from one run never
		 * mix with another run.
		 */
		private final PropertyAnnouncementHideWs mWebService = new PropertyAnnouncementHideWs();
		/**
		 * The activity is captured when the task is created, before finish(), so the background
		 * call still has a context after the fragment is detached.
		 */
		private final FragmentActivity mActivity = getActivity();
		
		@Override
		protected Void doInBackground(final ArrayList... params) {
			
			// Hide announcements
			try {
				
				// Only the first parameter is used; a null list makes no request.
				if (params != null && params[0] != null) {
					
					mWebService.setAnnouncements(params[0]);
					mWebService.hidePropertyAnnouncement(mActivity);
					
				}
				
			} catch (final RentCafeResidentException ex) {
				// Errors are recorded on the web service object and the task is cancelled; this
				// task has no completion callback, so nothing reads them afterward.
				mWebService.setErrorMessage(ex.getMessage());
				this.cancel(true);
			} catch (final RentCafeCertificateException ex) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				this.cancel(true);
			} catch (final Exception ex) {
				Common.logException(ex);
				this.cancel(true);
			}
            return null;
		}
		
	}
	
	/**
	 * Web service request on a separate thread for getting property announcements
	 */
	private class PropertyAnnouncementsGetTask extends AsyncTask<Void, Void, Void> {
		
		private final PropertyAnnouncementsGetWs mWebService = new PropertyAnnouncementsGetWs();
		
		/**
		 * The dialog shown here is hidden by whichever of the three task callbacks completes last.
		 */
		@Override
		protected void onPreExecute() {
			// Show progress dialog
			Common.showProgressDialog(getActivity());
		}
		
		@Override
		protected Void doInBackground(final Void... params) {
			
			// Get announcements
			try {
				// Requests the pop-up variant of the announcement list.
				mWebService.setIsForPopUps(true);
				mWebService.getPropertyAnnouncements(getActivity(), false);
			} catch (final RentCafeResidentException ex) {
				mWebService.setErrorMessage(ex.getMessage());
				this.cancel(true);
			} catch (final RentCafeCertificateException ex) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				this.cancel(true);
			} catch (final Exception ex) {
				Common.logException(ex);
				this.cancel(true);
			}
            return null;
		}
		
		/**
		 * After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so forwarding
		 * here makes failures still set the completion flag.
		 */
		@Override
		protected void onCancelled(final Void result) {
			// A request error cancels the task; still complete the loading flow
			onPostExecute(result);
		}
		
		@Override
		protected void onPostExecute(final Void result) {
			try {
				// Ensure view is still valid
				if (getView() == null || getActivity() == null) { return; }
				
				// The flag is set only when the view and activity still exist; after an early
				// return the other callbacks never see this task as done.
				mHasCompletedPropertyAnnouncementsGetTask = true;

				// This task is last only if the other two flags are already set; otherwise the
				// last of them hides the dialog.
				if (mHasCompletedInspectionInfoTask && mHasCompletedWorkOrderTask) {
					// Hide progress dialog
					Common.hideProgressDialog(getActivity());
				}
				
				// Both lists are rebuilt from scratch on each load, which also drops any keep
				// choices tied to the old objects.
				mAnnouncements.clear();
				mKeepAnnouncements.clear();
				
				// A timeout logs the user out and leaves the list empty; any other error message
				// also skips the rebuild below.
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(getActivity());
				} else if (mWebService.getErrorMessage().length() == 0) {
					// Server announcements come first; the local pages are added around them
					// below.
					ArrayList<PropertyAnnouncement> propertyAnnouncements = mWebService.getAnnouncements();

					mAnnouncements.addAll(propertyAnnouncements);


					SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
					boolean hasSeenPendingReviewMessage = prefs.getBoolean(getString(R.string.pref_key_has_seen_prop_review_announcement), false);

					ResidentProfile resProfile = Common.getResidentProfile(getActivity());
					// A positive white-label company or property id suppresses the review page.
					boolean white_label = Common.getWhiteLabelCompany() > 0 || Common.getWhiteLabelProperty() > 0;

					// The review page is added at the end only when reviews are enabled, none has
					// been submitted, and the seen flag written by updateLastSeenDate is still
					// false.
					if (!white_label && resProfile.showPropertyReview() && !resProfile.hasSubmittedPropertyReview() && !hasSeenPendingReviewMessage) {

						PropertyAnnouncement tempAnnouncement = new PropertyAnnouncement();
						tempAnnouncement.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
						tempAnnouncement.setEventType(PropertyAnnouncement.AnnouncementEventType.PropertyReview);
						tempAnnouncement.setTitle(getString(R.string.property_review_title));
						tempAnnouncement.setDescription(getString(R.string.property_review_message));
						tempAnnouncement.setIsOptOutDisabled(true);
						// Local pages use small fixed ids; the three callbacks do not all use the
						// same numbers for the same page type.
						tempAnnouncement.setAnnouncementId(1);
						tempAnnouncement.setMessageId(1);
						mAnnouncements.add(tempAnnouncement);

					}
					// When this task finishes last it inserts the inspection and rating pages
					// itself; otherwise whichever other task finishes last does it, after this
					// list has been filled.
					if (mHasCompletedInspectionInfoTask && mHasCompletedWorkOrderTask) {
						// Show inspection announcement
						if (mShowInspectionAnnouncement) {
							final PropertyAnnouncement tempAnnouncement = new PropertyAnnouncement();
							tempAnnouncement.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
							tempAnnouncement.setEventType(PropertyAnnouncement.AnnouncementEventType.Inspection);
							tempAnnouncement.setTitle(getString(R.string.menu_inspection_form));
							tempAnnouncement.setDescription(getString(R.string.inspection_announcement_message));
							tempAnnouncement.setIsOptOutDisabled(true);
							tempAnnouncement.setAnnouncementId(2);
							tempAnnouncement.setMessageId(2);
							// Inserting at index 0 and then inserting the rating page at index 0
							// gives this order: server [A, B] with review R becomes [I, A, B, R],
							// then [W, I, A, B, R].
							mAnnouncements.add(0, tempAnnouncement);
						}

						// Show work order rating
						if (mShowWorkOrderAnnouncement) {
							// The profile is read again here to choose the rating message text.
							final ResidentProfile mResidentProfile = Common.getResidentProfile(getActivity());

							// Get text from user defined narrative.
							String rateAnnouncementMessage = getString(R.string.wo_rating_message);
							// A non-empty narrative from the profile replaces the default rating
							// message.
							if (mResidentProfile.getWorkOrderRatingNarrative() != null && mResidentProfile.getWorkOrderRatingNarrative().length() > 0) {
								rateAnnouncementMessage = mResidentProfile.getWorkOrderRatingNarrative();
							}

							final PropertyAnnouncement tempAnnouncement = new PropertyAnnouncement();
							tempAnnouncement.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
							tempAnnouncement.setEventType(PropertyAnnouncement.AnnouncementEventType.WoRating);
							tempAnnouncement.setTitle(getString(R.string.wo_rating_title));
							tempAnnouncement.setDescription(rateAnnouncementMessage);
							tempAnnouncement.setIsOptOutDisabled(true);
							tempAnnouncement.setAnnouncementId(3);
							tempAnnouncement.setMessageId(3);
							mAnnouncements.add(0, tempAnnouncement);
						}
					}

					// The adapter is refreshed before updateUI so the pager's page set matches the
					// list when the controls are computed.
					mPagerAdapter.notifyDataSetChanged();

					// Update UI
					updateUI();

					// The first page, or null when there are none, is sent to the home-screen
					// widget.
					WidgetProvider.setAnnouncementText(getActivity(), (mAnnouncements != null && mAnnouncements.size() > 0 ? mAnnouncements.get(0) : null));
					// The refresh broadcast is posted to the main thread queue, so it runs after
					// this callback returns.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							WidgetProvider.sendRefreshBroadcast(getActivity());
						}
					});

				}
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}
		
	}

	/**
	 * Asks whether the inspection-form announcement applies and records the answer in
	 * mShowInspectionAnnouncement; it does not show a progress dialog itself.
	 */
	private class InspectionInfoTask extends AsyncTask<Void, Void, Void> {

		private final InspectionInfoGetWs mWebService = new InspectionInfoGetWs();

		@Override
		protected Void doInBackground(Void... params) {

			try {
				// The activity is read from the background thread, and the response is kept on the
				// web service object for onPostExecute.
				mWebService.getInspectionFormInfo(getActivity());
			} catch (final RentCafeResidentException ex) {
				mWebService.setErrorMessage(ex.getMessage());
				this.cancel(true);
			} catch (final RentCafeCertificateException ex) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				this.cancel(true);
			} catch (final Exception ex) {
				Common.logException(ex);
				this.cancel(true);
			}

            return null;
		}
		
		@Override
		protected void onCancelled(final Void result) {
			// A request error cancels the task; still complete the loading flow
			onPostExecute(result);
		}
		
		@Override
		protected void onPostExecute(final Void result) {

			try {
                // Ensure view is still valid
                if (getView() == null) { return; }

				// Unlike the announcement task, only the view is checked here before the flag is
				// set.
				mHasCompletedInspectionInfoTask = true;

				if (mHasCompletedPropertyAnnouncementsGetTask && mHasCompletedWorkOrderTask) {
					// Hide progress dialog
					Common.hideProgressDialog(getActivity());
				}
				
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(getActivity());
				} else if (mWebService.getErrorMessage().length() == 0) {
					
					// Show inspection form announcement?
					mShowInspectionAnnouncement = mWebService.showAnnouncement() && (mWebService.hasCompanySetup() || mWebService.hasPropertySetup()) && !mWebService.hasSubmittedCompany() && !mWebService.hasSubmittedProperty();
					
					// Inserting here happens only when this is the last task; the flag computed
					// just above is then used together with the rating flag the work order task
					// stored earlier.
					if (mHasCompletedPropertyAnnouncementsGetTask && mHasCompletedWorkOrderTask) {
						// Show inspection announcement
						if (mShowInspectionAnnouncement) {
							PropertyAnnouncement tempAnnouncement = new PropertyAnnouncement();
							tempAnnouncement.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
							tempAnnouncement.setEventType(PropertyAnnouncement.AnnouncementEventType.Inspection);
							tempAnnouncement.setTitle(getString(R.string.menu_inspection_form));
							tempAnnouncement.setDescription(getString(R.string.inspection_announcement_message));
							tempAnnouncement.setIsOptOutDisabled(true);
							tempAnnouncement.setAnnouncementId(1);
							tempAnnouncement.setMessageId(1);
							// The inspection page goes in first so the rating page, inserted at
							// index 0 after it, ends up in front.
							mAnnouncements.add(0, tempAnnouncement);
						}
						
						// Show work order rating
						if (mShowWorkOrderAnnouncement) {
							final ResidentProfile mResidentProfile = Common.getResidentProfile(getActivity());

							// Get text from user defined narrative.
							String rateAnnouncementMessage = getString(R.string.wo_rating_message);
							if (mResidentProfile.getWorkOrderRatingNarrative() != null && mResidentProfile.getWorkOrderRatingNarrative().length() > 0) {
								rateAnnouncementMessage = mResidentProfile.getWorkOrderRatingNarrative();
							}
							
							final PropertyAnnouncement tempAnnouncement = new PropertyAnnouncement();
							tempAnnouncement.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
							tempAnnouncement.setEventType(PropertyAnnouncement.AnnouncementEventType.WoRating);
							tempAnnouncement.setTitle(getString(R.string.wo_rating_title));
							tempAnnouncement.setDescription(rateAnnouncementMessage);
							tempAnnouncement.setIsOptOutDisabled(true);
							tempAnnouncement.setAnnouncementId(2);
							tempAnnouncement.setMessageId(2);
							mAnnouncements.add(0, tempAnnouncement);
						}
					}
					
					// Reached on every successful response, even when this task is not last, which
					// refreshes the pages and controls with the data so far.
					mPagerAdapter.notifyDataSetChanged();
					
					// Update UI
					updateUI();
				}
				
			} catch (Exception ex) {
				// Error with loading data or updating UI
				Common.logException(ex);
			}
			
		}
		
	}
	
	/**
	 * Fetches work orders awaiting a rating and sets mShowWorkOrderAnnouncement; the request list
	 * is kept in mUnratedRequests for the rating screen.
	 */
	private class WorkOrderTask extends AsyncTask<Void, Void, Void> {

		private final RequestHistoryWs mWebService = new RequestHistoryWs();
		private final RequestRatingGetWs mNewWebService = new RequestRatingGetWs();
		
		@Override
		protected void onPreExecute() {
			// Show progress dialog
			Common.showProgressDialog(getActivity());
		}
		
		@Override
		protected Void doInBackground(final Void... params) {
			
			try {
				// Only the rating web service is called; its response is read back in
				// onPostExecute.
				mNewWebService.getMaintenanceForRating(getActivity());
			} catch (final RentCafeResidentException ex) {
				mNewWebService.setErrorMessage(ex.getMessage());
				this.cancel(true);
			} catch (final RentCafeCertificateException ex) {
				mNewWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				this.cancel(true);
			} catch (final Exception ex) {
				Common.logException(ex);
				this.cancel(true);
			}
			
            return null;

		}
		
		@Override
		protected void onCancelled(final Void result) {
			// A request error cancels the task; still complete the loading flow
			onPostExecute(result);
		}
		
		@Override
		protected void onPostExecute(final Void result) {
			
			try {
				
				// No view check comes first, so this flag is set even after the view is gone; the
				// catch below sets it again if anything later throws.
				mHasCompletedWorkOrderTask = true;
				
				// If pop up data is already loaded and this is last async task, hide
				// progress and show pop up
				if (mHasCompletedInspectionInfoTask && mHasCompletedPropertyAnnouncementsGetTask) {
					// Hide progress dialog
					Common.hideProgressDialog(getActivity());
				}
				
				// Check if there was an error or not
				if (mNewWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(getActivity());
				} else if (mNewWebService.getErrorMessage().length() == 0) {
					
					// Cleared before refilling so a repeated load does not append duplicate
					// requests.
					mUnratedRequests.clear();
					mUnratedRequests.addAll(mNewWebService.getRequests());
					
					// The rating page is shown only when the profile uses work order rating and at
					// least one unrated request came back; for example an empty response gives
					// false.
					mShowWorkOrderAnnouncement = Common.getResidentProfile(getActivity()).isUsingWorkOrderRating() && mUnratedRequests != null && mUnratedRequests.size() > 0;
					
					if (mHasCompletedPropertyAnnouncementsGetTask && mHasCompletedInspectionInfoTask) {
					
						// Show inspection announcement
						if (mShowInspectionAnnouncement) {
							PropertyAnnouncement tempAnnouncement = new PropertyAnnouncement();
							tempAnnouncement.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
							tempAnnouncement.setEventType(PropertyAnnouncement.AnnouncementEventType.Inspection);
							tempAnnouncement.setTitle(getString(R.string.menu_inspection_form));
							tempAnnouncement.setDescription(getString(R.string.inspection_announcement_message));
							tempAnnouncement.setIsOptOutDisabled(true);
							tempAnnouncement.setAnnouncementId(1);
							tempAnnouncement.setMessageId(1);
							mAnnouncements.add(0, tempAnnouncement);
						}
						
						// Show work order rating
						if (mShowWorkOrderAnnouncement) {
							final ResidentProfile mResidentProfile = Common.getResidentProfile(getActivity());

							// Get text from user defined narrative.
							String rateAnnouncementMessage = getString(R.string.wo_rating_message);
							if (mResidentProfile.getWorkOrderRatingNarrative() != null && mResidentProfile.getWorkOrderRatingNarrative().length() > 0) {
								rateAnnouncementMessage = mResidentProfile.getWorkOrderRatingNarrative();
							}
							
							final PropertyAnnouncement tempAnnouncement = new PropertyAnnouncement();
							tempAnnouncement.setAnnouncementType(PropertyAnnouncement.AnnouncementType.Adhoc);
							tempAnnouncement.setEventType(PropertyAnnouncement.AnnouncementEventType.WoRating);
							tempAnnouncement.setTitle(getString(R.string.wo_rating_title));
							tempAnnouncement.setDescription(rateAnnouncementMessage);
							tempAnnouncement.setIsOptOutDisabled(true);
							tempAnnouncement.setAnnouncementId(2);
							tempAnnouncement.setMessageId(2);
							// Ids here are 1 and 2, while the announcement task uses 2 and 3 for
							// the same two pages.
							mAnnouncements.add(0, tempAnnouncement);
						}
					}
					
					mPagerAdapter.notifyDataSetChanged();
					
					// Update UI
					updateUI();
				}
				
			}
			catch (Exception ex) {
				// Setting the flag again in the catch keeps the other callbacks able to treat this
				// task as finished, even if the profile lookup or UI update threw.
				mHasCompletedWorkOrderTask = true;
				Common.logException(ex);
			}
			
		}
		
	}
	
}
