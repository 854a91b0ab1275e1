/*
 * Shows a resident's concierge packages in a two-tab list, with pick-ups at tab index 0 and
 * drop-offs at index 1, loaded from a web service on a background task. PackageDeliveryGetTask
 * fills both per-tab lists in one call. The selected tab then copies its list into mPackages, the
 * single list the RecyclerView adapter reads. The tab listener, onActivityCreated and
 * onPostExecute each repeat that copy-then-notify step and toggle the list, empty label and error
 * label. The selected tab is saved in onPause and restored on resume, and tapping a row opens a
 * detail fragment that can call back through onAuthorizePackageRelease to pop itself and reload.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.Package;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.ConciergePackageDeliveryGetWs;

import java.util.ArrayList;

/**
 * Owns the tab bar, pull-to-refresh and list. The inner task and adapter read and write this
 * class's fields directly; doInBackground touches only its web service object, and the lists are
 * changed from main-thread callbacks.
 */
public class ConciergePackagesFragment extends Fragment {

	/************************************************
	 * Members
	 ***********************************************/

	// Tag reference for the current fragment
	public static final String FRAGMENT_NAME = "concierge_package_deliveries";
	/**
	 * Set when a fetch ends in onPostExecute with the view present, whether or not it carried an
	 * error message. While it is false, an empty tab starts a fetch instead of showing the empty
	 * label; once it is true, an empty tab shows the empty label. A fetch that ends in onCancelled
	 * leaves it unchanged.
	 */
	private boolean mHasFinishedPackageDeliveriesTask = false;

	// Web Service
	private PackageDeliveryGetTask mListGetTask;

	// Adapter
	private ConciergePackageDeliveriesListAdapter mConciergePackageDeliveriesAdapter;
	/**
	 * Backing list of the adapter: either empty or a copy of one of the two lists below, chosen by
	 * the selected tab. Each change must be followed by notifyDataSetChanged.
	 */
	private final ArrayList<Package> mPackages = new ArrayList<>();
	/**
	 * Drop-offs from the last successful fetch, shown on tab 1.
	 */
	private final ArrayList<Package> mPackageDropOffs = new ArrayList<>();
	/**
	 * Pick-ups from the last successful fetch, shown on tab 0.
	 */
	private final ArrayList<Package> mPackagePickUps = new ArrayList<>();

	// Info
	private String mCustomNarrative = "";
	/**
	 * Tab to restore; written in onPause and read in onCreateView and onResume, where only 0 and 1
	 * are accepted.
	 */
	private int mLastSelectedTabIndex = 0;

	/************************************************
	 * Constructor
	 ***********************************************/

	public static ConciergePackagesFragment newInstance() {
		// Takes no arguments; all data comes from the web service task.
		return new ConciergePackagesFragment();
	}

	/************************************************
	 * Life Cycle Methods
	 ***********************************************/

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Slide transitions are available only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Slide slide = new Slide();
			// START is resolved to left or right for the current layout direction, so the exit
			// slide uses the leading edge in both left-to-right and right-to-left layouts.
			slide.setSlideEdge(GravityCompat.getAbsoluteGravity(GravityCompat.START, getResources().getConfiguration().getLayoutDirection()));
			slide.setDuration(300);
			setExitTransition(slide);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.fragment_concierge_package_deliveries, container, false);

		TabLayout tabLayout = view.findViewById(R.id.section_fragment_concierge_package_deliveries_tab);
		// The first colour is for unselected tabs and the second is for the selected one.
		tabLayout.setTabTextColors(ColorManager.getInstance().getColor(getContext(), R.color.gray), ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base));
		tabLayout.setSelectedTabIndicatorColor(ColorManager.getInstance().getColor(getActivity(), R.color.tertiary));
		// The order of addTab fixes the indexes the rest of the class checks: pick-ups 0,
		// drop-offs 1. Adding the first tab selects it before the listener below is attached, so
		// that selection fires no callback.
		tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.concierge_package_pick_ups)));
		tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.concierge_package_drop_off)));
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(final TabLayout.Tab tab) {
				// During onCreateView getView() is still null, so the select() that restores tab 1
				// arrives here and returns; the first fill is left to onActivityCreated. Restoring
				// tab 0 while it is already selected goes to onTabReselected, which does nothing.
				if (getView() == null) return;

				// Cleared first so the other tab's rows never remain, even when this tab goes on
				// to wait for a fetch.
				mPackages.clear();

				if (tabLayout.getSelectedTabPosition() == 1) {
					((TextView) getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_no_package)).setText(getString(R.string.concierge_package_empty));

					// Cached rows exist, so show the list and hide both labels.
					if (mPackageDropOffs.size() > 0) {
						getView().findViewById(R.id.list_fragment_concierge_package_deliveries).setVisibility(View.VISIBLE);
						getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_error).setVisibility(View.GONE);
						getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_no_package).setVisibility(View.GONE);

						mPackages.addAll(mPackageDropOffs);
					} else if (!mHasFinishedPackageDeliveriesTask) {
						// Nothing is cached and no fetch has finished, so load now; the task's
						// callbacks set the views.
						refreshPackageList();
					} else {
						// A fetch already finished with no rows for this tab, so only the empty
						// label is shown.
						getView().findViewById(R.id.list_fragment_concierge_package_deliveries).setVisibility(View.GONE);
						getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_error).setVisibility(View.GONE);
						getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_no_package).setVisibility(View.VISIBLE);
					}

				} else if (tabLayout.getSelectedTabPosition() == 0) {
					((TextView) getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_no_package)).setText(getString(R.string.concierge_package_empty));

					if (mPackagePickUps.size() > 0) {
						getView().findViewById(R.id.list_fragment_concierge_package_deliveries).setVisibility(View.VISIBLE);
						getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_error).setVisibility(View.GONE);
						getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_no_package).setVisibility(View.GONE);

						mPackages.addAll(mPackagePickUps);
					} else if (!mHasFinishedPackageDeliveriesTask) {
						refreshPackageList();
					} else {
						getView().findViewById(R.id.list_fragment_concierge_package_deliveries).setVisibility(View.GONE);
						getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_error).setVisibility(View.GONE);
						getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_no_package).setVisibility(View.VISIBLE);
					}
				}

				// The adapter is still null while onCreateView runs the restoring select().
				if (mConciergePackageDeliveriesAdapter != null)
					mConciergePackageDeliveriesAdapter.notifyDataSetChanged();
			}

			@Override
			public void onTabUnselected(final TabLayout.Tab tab) {}

			@Override
			public void onTabReselected(final TabLayout.Tab tab) {}
		});

		// Go to last selected tab
		if (mLastSelectedTabIndex >= 0 && mLastSelectedTabIndex < 2)
			tabLayout.getTabAt(mLastSelectedTabIndex).select();

		// Pull to refresh fetches the packages again
		final SwipeRefreshLayout.OnRefreshListener refreshListener = () -> refreshPackageList();
		// A swipe starts a new fetch and cancels any running one; onPreExecute keeps the list
		// visible while the swipe spinner shows.
		final SwipeRefreshLayout refreshLayout = view.findViewById(R.id.refresh_fragment_concierge_package_deliveries);
		refreshLayout.setOnRefreshListener(refreshListener);

		// Adapter
		mConciergePackageDeliveriesAdapter = new ConciergePackageDeliveriesListAdapter();

		// List
		RecyclerView listView = view.findViewById(R.id.list_fragment_concierge_package_deliveries);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setSmoothScrollbarEnabled(true);
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		listView.setLayoutManager(layoutManager);
		listView.setVerticalScrollBarEnabled(true);
		// The adapter reads mPackages, so rows appear once that list is filled and notified.
		listView.setAdapter(mConciergePackageDeliveriesAdapter);

		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Hide the keyboard
		Common.hideSoftKeyboard(getActivity());

		// Tracking
		Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());

		// Repeats the tab listener's logic for the tab restored in onCreateView, since that
		// listener returned early while the view was null. For example, when the view is rebuilt
		// on tab 0 with cached pick-ups, mPackages is refilled from mPackagePickUps without a
		// network call.
		if (getView() != null) {
			mPackages.clear();
			TabLayout tabLayout = getView().findViewById(R.id.section_fragment_concierge_package_deliveries_tab);

			if (tabLayout.getSelectedTabPosition() == 1) {
				if (mPackageDropOffs.size() > 0) {
					getView().findViewById(R.id.list_fragment_concierge_package_deliveries).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_error).setVisibility(View.GONE);
					getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_no_package).setVisibility(View.GONE);

					mPackages.addAll(mPackageDropOffs);
				} else if (!mHasFinishedPackageDeliveriesTask) {
					refreshPackageList();
				} else if (getView() != null) {
					getView().findViewById(R.id.list_fragment_concierge_package_deliveries).setVisibility(View.GONE);
					getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_error).setVisibility(View.GONE);
					getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_no_package).setVisibility(View.VISIBLE);
				}
			} else if (tabLayout.getSelectedTabPosition() == 0) {
				if (mPackagePickUps.size() > 0) {
					getView().findViewById(R.id.list_fragment_concierge_package_deliveries).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_error).setVisibility(View.GONE);
					getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_no_package).setVisibility(View.GONE);

					mPackages.addAll(mPackagePickUps);
				} else if (!mHasFinishedPackageDeliveriesTask) {
					refreshPackageList();
				} else if (getView() != null) {
					getView().findViewById(R.id.list_fragment_concierge_package_deliveries).setVisibility(View.GONE);
					getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_error).setVisibility(View.GONE);
					getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_no_package).setVisibility(View.VISIBLE);
				}
			}

			if (mConciergePackageDeliveriesAdapter != null)
				mConciergePackageDeliveriesAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Check for last user interaction
		Common.checkUserInactivity(getActivity());

		// Title
		Common.setCustomTitle(getActivity(), getString(R.string.menu_concierge_package_delivery));
		// The cast assumes the host is an AppCompatActivity.
		ActionBar toolbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (toolbar != null) {
			toolbar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
			toolbar.setDisplayShowTitleEnabled(true);
			toolbar.setDisplayHomeAsUpEnabled(true);
			// Passing null lets the action bar use the theme's default up indicator.
			toolbar.setHomeAsUpIndicator(null);
			toolbar.setTitle("");
		}

		// The status bar colour can be set only from API 21, and it needs the
		// draws-system-bar-backgrounds flag to take effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getActivity().getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
		}

		// Go to last selected tab
		if (mLastSelectedTabIndex >= 0 && mLastSelectedTabIndex < 2) {
			// If the saved index differs from the current tab, this fires onTabSelected and
			// refills mPackages. If it is the same tab, it counts as a reselect and nothing
			// changes.
			if (getView() != null) {
				TabLayout tabLayout = getView().findViewById(R.id.section_fragment_concierge_package_deliveries_tab);
				if (tabLayout != null)
					tabLayout.getTabAt(mLastSelectedTabIndex).select();
			}
		}
	}

	@Override
	public void onPause() {
		// Save last selected index
		if (getView() != null) {
			// The index is read before super.onPause and kept in a field, so it survives the view
			// being destroyed and rebuilt.
			TabLayout tabLayout = getView().findViewById(R.id.section_fragment_concierge_package_deliveries_tab);
			if (tabLayout != null)
				mLastSelectedTabIndex = tabLayout.getSelectedTabPosition();
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		// Cancel async task
		try {
			// A cancelled AsyncTask skips onPostExecute and runs onCancelled instead, so a load
			// still in flight never updates the lists.
			if (mListGetTask != null)
				mListGetTask.cancel(true);
		} catch (Exception ex) {
			Common.logException(ex);
		}

		super.onStop();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.info, menu);
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		// Only the info action can show, and only after a non-empty narrative has arrived. Every
		// other item in the inflated menu is hidden.
		for (int i = 0; i < menu.size(); i++)
        	if (menu.getItem(i).getItemId() == R.id.action_info) {
        		MenuItem item = menu.getItem(i);
        		item.setVisible(mCustomNarrative != null && mCustomNarrative.length() > 0);
        	} else
        		menu.getItem(i).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
			// Counted as handled even when the narrative is empty, so the event is not passed to
			// the superclass.
			case R.id.action_info:
				handled = true;

				if (mCustomNarrative != null && mCustomNarrative.length() > 0)
					Common.createInformationDialog(getActivity(), "", mCustomNarrative);
				break;
		}

		if (!handled)
			handled =  super.onOptionsItemSelected(item);

		return handled;
	}

	/************************************************
	 * Main Methods
	 ***********************************************/

	private void refreshPackageList() {
		// One fetch at a time: the previous task is cancelled so its results cannot replace newer
		// ones.
		if (mListGetTask != null)
			mListGetTask.cancel(true);

		mListGetTask = new PackageDeliveryGetTask();
		// THREAD_POOL_EXECUTOR runs the task in parallel rather than on AsyncTask's default serial
		// executor, so it is not queued behind other tasks.
		mListGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Package-private entry point. It pops the top back-stack entry synchronously and then reloads
	 * the list from the web service.
	 */
	void onAuthorizePackageRelease() {
		if (getFragmentManager() != null)
			getFragmentManager().popBackStackImmediate();

		refreshPackageList();
	}

	/************************************************
	 * Web Service Data Fetch Task
	 ***********************************************/

	/**
	 * Async task responsible for loading the list of package deliveries
	 * from the web service.
	 */
	private class PackageDeliveryGetTask extends AsyncTask<Void, Void, Void> {

		/********************************************
		 * Members
		 *******************************************/

		private final ConciergePackageDeliveryGetWs mWebService;

		/********************************************
		 * Constructor
		 *******************************************/

		PackageDeliveryGetTask() {
			// Initialize
			mWebService = new ConciergePackageDeliveryGetWs();
		}

		/********************************************
		 * Async Task Methods
		 *******************************************/

		@Override
		protected void onPreExecute() {
			// If the pull-to-refresh spinner is already showing, the current list stays on screen.
			// Otherwise the list and empty label are replaced by the centre progress bar.
			if (getView() != null && !((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_package_deliveries)).isRefreshing()) {
				getView().findViewById(R.id.list_fragment_concierge_package_deliveries).setVisibility(View.GONE);
				getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_no_package).setVisibility(View.GONE);
				getView().findViewById(R.id.progressbar_fragment_concierge_package_deliveries).setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Void doInBackground(final Void... params) {
			try {
				// Fills the web service object with the lists, narrative and error fields that
				// onPostExecute and onCancelled read.
				mWebService.conciergePackageDeliveryGet(getActivity());
			} catch (RentCafeResidentException e) {
				// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, and
				// onCancelled shows the message stored here.
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			} catch (RentCafeCertificateException ex) {
				// This error code makes onCancelled show the certificate dialog instead of an
				// error message.
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			} catch (Exception e) {
				// No message is stored here, so onCancelled uses the general error text unless the
				// web service set its own message.
				Common.logException(e);
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {

			try {
				// The task can finish after the view is gone. In that case nothing is updated, not
				// even the finished flag.
				if (getView() == null) return;

				((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_package_deliveries)).setRefreshing(false);
				getView().findViewById(R.id.progressbar_fragment_concierge_package_deliveries).setVisibility(View.GONE);
				getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_error).setVisibility(View.GONE);

				// Flag for finishing the packages task
				mHasFinishedPackageDeliveriesTask = true;

				// Clear out the list
				mPackages.clear();
				// Both lists are cleared before the error checks, so a failed load leaves both
				// tabs with no rows.
				mPackageDropOffs.clear();
				mPackagePickUps.clear();

				// Custom info
				mCustomNarrative = mWebService.getCustomNarrative();

				// A timeout logs the user out and leaves the lists empty.
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(getActivity());
				} // Error Handling
				else if (mWebService.getErrorMessage().length() > 0) {
					// An error message reported by the web service without an exception is shown
					// here, through the same helper onCancelled uses.
					onAsyncTaskFailed(mWebService.getErrorMessage());
				} // No Error
				else {
					// Loading packages into the list
					mPackageDropOffs.addAll(mWebService.getPackageDropOffs());
					// Both tabs are filled from this single response, so switching tabs afterwards
					// needs no further request.
					mPackagePickUps.addAll(mWebService.getPackagePickUps());

					TabLayout tabLayout = getView().findViewById(R.id.section_fragment_concierge_package_deliveries_tab);
					// Only the selected tab's rows go into mPackages; the other tab copies from
					// its own list when it is selected.
					if (tabLayout.getSelectedTabPosition() == 1) {
						mPackages.addAll(mPackageDropOffs);
					} else if (tabLayout.getSelectedTabPosition() == 0) {
						mPackages.addAll(mPackagePickUps);
					}

					// With no rows for the selected tab, only the empty label shows. The other tab
					// may still have rows.
					if (mPackages.size() == 0) {
						((TextView) getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_no_package)).setText(getString(R.string.concierge_package_empty));
						getView().findViewById(R.id.list_fragment_concierge_package_deliveries).setVisibility(View.GONE);
						getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_error).setVisibility(View.GONE);
						getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_no_package).setVisibility(View.VISIBLE);
					} else {
						getView().findViewById(R.id.list_fragment_concierge_package_deliveries).setVisibility(View.VISIBLE);
						getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_no_package).setVisibility(View.GONE);
					}
				}

				// The adapter is notified on error paths too, so rows cleared above disappear from
				// the screen.
				if (mConciergePackageDeliveriesAdapter != null)
					mConciergePackageDeliveriesAdapter.notifyDataSetChanged();

				// Invalidate toolbar
				if (getActivity() != null && !getActivity().isFinishing())
					getActivity().invalidateOptionsMenu();
			}
			catch (Exception ex) {
				// Any failure while updating views is only logged, which can leave the progress
				// bar or spinner showing.
				Common.logException(ex);
			}
		}

		@Override
		protected void onCancelled() {

			try {
				// getString and getActivity need an attached fragment, so nothing is shown once it
				// is detached.
				if (isAdded()) {
					if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
						Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
							// A retry from the certificate dialog starts a new task directly and
							// stores it in mListGetTask, so onStop and refreshPackageList can
							// still cancel it.
							mListGetTask = new PackageDeliveryGetTask();
							mListGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}).show();
					else if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0)
						onAsyncTaskFailed(mWebService.getErrorMessage());
					else
						onAsyncTaskFailed(getString(R.string.err_msg_general));
				}
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}

		/********************************************
		 * Helper Methods
		 *******************************************/

		/**
		 * Helper method responsible for displaying an error message if any
		 * issues while running the async task occurred.
		 *
		 * @param errorMessage The message to be displayed.
		 */
		private void onAsyncTaskFailed(final String errorMessage) {
			try {
				if (getView() != null) {
					((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_package_deliveries)).setRefreshing(false);
					getView().findViewById(R.id.progressbar_fragment_concierge_package_deliveries).setVisibility(View.GONE);
					// Clears both loading indicators before choosing where the error goes.
					getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_no_package).setVisibility(View.GONE);

					// Handle error on a TextView or Snackbar depending upon previous state
					if (getView().findViewById(R.id.list_fragment_concierge_package_deliveries).getVisibility() == View.GONE) {
						// If the list was hidden, as on a first load or an empty tab, the error
						// goes into the label. If rows are visible they stay on screen and the
						// error appears in a Snackbar.
						TextView lblErrorMsg = getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_error);
						lblErrorMsg.setVisibility(View.VISIBLE);
						lblErrorMsg.setText(errorMessage);
					} else {
						Snackbar snackbar = Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG);
						snackbar.show();
					}
				}
			}
			catch (Exception ex) {
				Common.logException(ex);
			}
		}
	}

	/************************************************
	 * Adapter (RecyclerView)
	 ***********************************************/

	/**
	 * Adapter responsible for populating each package
	 * data item on the list.
	 */
	private class ConciergePackageDeliveriesListAdapter extends RecyclerView.Adapter<ConciergePackageDeliveriesListAdapter.ConciergePackageDeliveryViewHolder> {

		/********************************************
		 * Adapter Methods
		 *******************************************/

		@Override
		public int getItemCount() {
			return mPackages.size();
		}

		@Override
		public ConciergePackageDeliveryViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			// list_item_simple supplies the header, title and detail labels the holder looks up.
			return new ConciergePackageDeliveryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false));
		}

		@Override
		public void onBindViewHolder(final ConciergePackageDeliveryViewHolder holder, final int position) {

			final Package pkg = mPackages.get(position);
			// The previous row, or null for the first row, is used to decide whether this row
			// needs a date header.
			final Package prevPkg = (position > 0) ? mPackages.get(position - 1) : null;

			// The day-first or month-first pattern is picked by Formatter.useDMYForDateFormat.
			final String dateFormat = Formatter.useDMYForDateFormat(getActivity()) ? "d MMM yyyy" : "MMM d, yyyy";
			String pkgDate = Formatter.fromCalendarToString((pkg != null) ? pkg.getPackageDate() : null, dateFormat);
			// The header is hidden when this row's formatted date equals the previous row's. For
			// rows dated A, A, B, row 1 hides its header and row 2 shows one. Grouping therefore
			// works only when equal dates are next to each other in the order the web service
			// returns.
			String prevDate = Formatter.fromCalendarToString((prevPkg != null) ? prevPkg.getPackageDate() : null, dateFormat);

			// Show the date header only when the date differs from the previous item
			holder.getHeader().setVisibility((pkgDate.equals(prevDate)) ? View.GONE : View.VISIBLE);
			// The header text is formatted from the same date and pattern as pkgDate.
			holder.getHeader().setText(Formatter.fromCalendarToString((pkg != null) ? pkg.getPackageDate() : null, dateFormat));

			holder.getTitle().setText((pkg != null) ? pkg.getSource() : "");
			holder.getDetail().setText((pkg != null) ? pkg.getStatus() : "");

			// QA builds only. The second pair of calls replaces the first with the row position
			// formatted into the string, so the description that stays set includes the position,
			// for example 3 for the fourth row.
			if (Common.IS_QA) {
				holder.getTitle().setContentDescription(getString(R.string.acc_id_general_list_cell_title));
				holder.getDetail().setContentDescription(getString(R.string.acc_id_general_list_cell_detail));
				holder.getTitle().setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_title), position));
				holder.getDetail().setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_detail), position));
			}

			// The listener captures this binding's pkg, and rebinding a recycled holder replaces
			// the listener.
			holder.getItemView().setOnClickListener(view -> {
                // Go to detail
                ConciergePackageFragment fragment = ConciergePackageFragment.newInstance(pkg);
                // The target fragment gives the detail screen a reference back to this instance,
                // such as for calling onAuthorizePackageRelease.
                fragment.setTargetFragment(ConciergePackagesFragment.this, 0);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // Replaces the host's content container and adds the change to the back stack.
                // Back then returns here, and the rebuilt view runs onActivityCreated again.
                transaction.replace(R.id.container_activity_blank_content, fragment, "concierge_package_delivery");
                transaction.addToBackStack("concierge_package_delivery");
                transaction.commit();
            });
		}

		/********************************************
		 * View Holder
		 *******************************************/

		class ConciergePackageDeliveryViewHolder extends RecyclerView.ViewHolder {
			private View mItemView;
			private TextView mHeader;
			private TextView mTitle;
			private TextView mDetail;

			View getItemView() {
				return mItemView;
			}

			TextView getHeader() {
				return mHeader;
			}
			TextView getTitle() {
				return mTitle;
			}
			TextView getDetail() {
				return mDetail;
			}

			ConciergePackageDeliveryViewHolder(final View itemView) {
				super(itemView);

				// Views are looked up once per holder and reused on every bind.
				mItemView = itemView;
				mHeader = itemView.findViewById(R.id.lbl_list_item_simple_header);
				mTitle = itemView.findViewById(R.id.lbl_list_item_simple_title);
				mDetail = itemView.findViewById(R.id.lbl_list_item_simple_detail);
			}
		}
	}
}
