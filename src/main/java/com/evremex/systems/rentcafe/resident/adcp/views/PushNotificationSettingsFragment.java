/*
 * Shows a read-only screen of three push notification switches (events, announcements, bulletin
 * board) loaded from a web service, and opens an edit screen for changing them. onCreateView
 * builds the disabled switches. onResume then either repaints them from the cached setting or
 * starts a background SettingsGetTask, whose onPostExecute stores the result in mSetting and calls
 * onSettingsUpdated to copy it onto the switches. The edit fragment is opened with this fragment
 * as its target, and its save callback sets mDidEditSettings so the next onResume confirms the
 * save and reloads from the server instead of reusing the cached value. Failures end in a
 * snackbar, a timeout logout, or a certificate dialog that can retry the load.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.PushNotificationSetting;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PushNotificationSettingsGetWs;

public class PushNotificationSettingsFragment extends Fragment
		implements Common.OnBackClickListener, PushNotificationSettingsEditFragment.PushNotificationsSaveCallback
{
	/**
	 * Task started by onResume or the certificate retry, kept so it can be cancelled in onStop or
	 * replaced by a newer load; the task started by swipe-to-refresh is not stored here.
	 */
	private SettingsGetTask mSettingsGetTask;

	private SwipeRefreshLayout mRefreshLayout;
	private SwitchCompat       mEventSwitch;
	private SwitchCompat       mAnnouncementSwitch;
	private SwitchCompat       mBulletinBoardSwitch;

	/**
	 * Last loaded settings; while null, every switch is shown unchecked.
	 */
	private PushNotificationSetting mSetting;
	/**
	 * Set by the edit screen's save callback and consumed and reset by the next onResume.
	 */
	private boolean mDidEditSettings = false;

	public static PushNotificationSettingsFragment newInstance()
	{
		return new PushNotificationSettingsFragment();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_push_notification, container, false);

		this.mRefreshLayout = view.findViewById(R.id.refresh_fragment_push_notification);
		// Each pull creates a fresh task, since an AsyncTask instance can only be executed once.
		this.mRefreshLayout.setOnRefreshListener(() -> new SettingsGetTask().execute());

		this.mEventSwitch = view.findViewById(R.id.switch_fragment_push_notification_events);
		// Switches are disabled and dimmed to 0.7 alpha because changes are made only through the
		// edit screen.
		this.mEventSwitch.setEnabled(false);
		this.mEventSwitch.setAlpha(0.7f);
		this.mEventSwitch.setHighlightColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));
		this.mEventSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
		this.mEventSwitch.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

		this.mAnnouncementSwitch = view.findViewById(R.id.switch_fragment_push_notification_announcements);
		// On a first creation mSetting is null, so this is unchecked; when the view is rebuilt on
		// an instance that already loaded, such as returning from the back stack, it shows the
		// cached value.
		this.mAnnouncementSwitch.setChecked(this.mSetting != null && this.mSetting.isSubscribedToAnnouncements());
		this.mAnnouncementSwitch.setEnabled(false);
		this.mAnnouncementSwitch.setAlpha(0.7f);
		this.mAnnouncementSwitch.setHighlightColor(ColorManager.getInstance()
		                                                       .getColor(getActivity(), R.color.secondary));
		this.mAnnouncementSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));

		this.mBulletinBoardSwitch = view.findViewById(R.id.switch_fragment_push_notifications_bb);
		this.mBulletinBoardSwitch.setChecked(this.mSetting != null && this.mSetting.isSubscribedToWallPosts());
		this.mBulletinBoardSwitch.setEnabled(false);
		this.mBulletinBoardSwitch.setAlpha(0.7f);
		this.mBulletinBoardSwitch.setHighlightColor(ColorManager.getInstance()
		                                                        .getColor(getActivity(), R.color.secondary));
		this.mBulletinBoardSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));

		// Also sets the event switch, which is not given a checked state above.
		onSettingsUpdated();

		// Accessibility descriptions are applied only when Common.IS_QA is set.
		if (Common.IS_QA)
		{
			this.mAnnouncementSwitch.setContentDescription(getString(R.string.acc_id_push_notification_announcements));
			this.mEventSwitch.setContentDescription(getString(R.string.acc_id_push_notification_events));
			this.mBulletinBoardSwitch.setContentDescription(getString(R.string.acc_id_push_notification_bb));
		}

		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceSaved)
	{
		super.onActivityCreated(savedInstanceSaved);
		Common.hideSoftKeyboard(getActivity());
		Common.logAnalyticContentView(getActivity(),
		                              this.getClass().getSimpleName(),
		                              Common.AnalyticsContentType.Settings.name());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Common.hideSoftKeyboard(getActivity());
		Common.checkUserInactivity(getActivity());
		Common.setCustomTitle(getActivity(), getString(R.string.menu_push_notification));
		// Assumes the host activity is an AppCompatActivity; any other host fails on this cast.
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance()
			                                                              .getColor(getActivity(), R.color.background_dark_content)));
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(null);
			actionBar.setTitle("");
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getActivity().getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
		}

		// With a cached setting and no pending edit, only the switches are repainted; with no
		// setting yet, or after a save, the data is reloaded. For example, returning from a save
		// has mDidEditSettings true, so the snackbar shows, the flag clears and a new load starts.
		if (this.mSetting != null && !this.mDidEditSettings)
		{
			onSettingsUpdated();
		}
		else
		{
			if (getView() != null && this.mDidEditSettings)
			{
				Snackbar.make(getView(), getString(R.string.push_notification_updated), Snackbar.LENGTH_LONG).show();
			}

			// Cleared before reloading so later resumes reuse the cache instead of reloading
			// again.
			this.mDidEditSettings = false;

			// Cancelling the running load keeps two tasks from both writing mSetting and toggling
			// the progress dialog.
			if (this.mSettingsGetTask != null)
			{
				this.mSettingsGetTask.cancel(true);
			}

			this.mSettingsGetTask = new SettingsGetTask();
			this.mSettingsGetTask.execute();
		}
	}

	@Override public void onStop()
	{
		try
		{
			// Cancelling here makes the task finish in onCancelled rather than onPostExecute once
			// the fragment is stopped.
			if (this.mSettingsGetTask != null)
			{
				this.mSettingsGetTask.cancel(true);
			}
		}
		catch (Exception e)
		{
			Common.logException(e);
		}

		super.onStop();
	}

	// ----- ActionBar Menu -----
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
	{
		// Reuses the profile menu; onPrepareOptionsMenu hides every item except edit.
		inflater.inflate(R.menu.fragment_profile, menu);
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu)
	{
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (item.getItemId() == R.id.action_edit)
			{
				if (item.getActionView() != null)
				{
					// The edit item uses a custom action view, and clicks on such a view do not
					// reach onOptionsItemSelected, so the listener is attached here.
					item.getActionView().setOnClickListener(view -> onEditButtonClicked());
					if (Common.IS_QA)
					{
						MenuItemCompat.setContentDescription(menu.getItem(i), getString(R.string.acc_id_edit));
					}
				}
			}
			else
			{
				item.setVisible(false);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean wasItemHandled = false;
		int id = item.getItemId();
		if (id == R.id.action_edit)
		{
			onEditButtonClicked();
			wasItemHandled = true;
		}

		// Returns true when the edit item was handled here or the superclass handled the item.
		if (!wasItemHandled && !super.onOptionsItemSelected(item))
		{
			return false;
		}

		return true;
	}
	// --------------------------

	private void onSettingsUpdated()
	{
		try
		{
			// A null mSetting turns every switch off.
			this.mEventSwitch.setChecked(this.mSetting != null && this.mSetting.isSubscribedToEvents());
			this.mAnnouncementSwitch.setChecked(this.mSetting != null && this.mSetting.isSubscribedToAnnouncements());
			this.mBulletinBoardSwitch.setChecked(this.mSetting != null && this.mSetting.isSubscribedToWallPosts());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void onEditButtonClicked()
	{
		if (getFragmentManager() != null)
		{
			// Passes the current setting, which is null if no load has finished yet.
			Fragment fragment = PushNotificationSettingsEditFragment.newInstance(this.mSetting);
			// The target fragment lets the edit screen call onPushNotificationsSaved on this
			// instance.
			fragment.setTargetFragment(this, 0);

			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.container_activity_blank_content,
			                    fragment, "push_notifications_edit_fragment");
			// Back-stacking the edit screen means leaving it returns here and runs onResume, which
			// acts on mDidEditSettings.
			transaction.addToBackStack("push_notifications_edit_fragment");
			transaction.commit();
		}
	}

	@Override
	public void onPushNotificationsSaved()
	{
		// Only records the save; the confirmation and reload happen in onResume once this fragment
		// is shown again.
		this.mDidEditSettings = true;
	}

	@Override public boolean onBackClicked()
	{
		return false;
	}

	/**
	 * Loads the settings off the main thread; the web service object holds the result, error
	 * message and error code between the background and UI callbacks.
	 */
	private class SettingsGetTask extends AsyncTask<Void, Void, Void>
	{
		private final PushNotificationSettingsGetWs mWebService;

		SettingsGetTask()
		{
			this.mWebService = new PushNotificationSettingsGetWs();
		}

		@Override
		protected void onPreExecute()
		{
			Common.showProgressDialog(getActivity());
		}

		@Override
		protected Void doInBackground(final Void... voids)
		{
			try
			{
				// The result is kept inside mWebService and read in onPostExecute.
				this.mWebService.getPushNotificationSettings(getActivity());
			}
			catch (RentCafeResidentException e)
			{
				this.mWebService.setErrorMessage(e.getMessage());
				// Cancelling routes completion to onCancelled instead of onPostExecute, where
				// failures are reported.
				cancel(true);
			}
			catch (RentCafeCertificateException rex)
			{
				// The certificate error code is what lets onCancelled offer the retry dialog.
				this.mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			}
			catch (Exception ex)
			{
				Common.logException(ex);
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void voids)
		{
			try
			{
				// With no view there are no switches to update, so the result is dropped.
				if (getView() == null)
				{
					return;
				}

				Common.hideProgressDialog(getActivity());
				mRefreshLayout.setRefreshing(false);
				mRefreshLayout.setVisibility(View.VISIBLE);

				// A timeout is checked before the error message and logs the user out instead of
				// showing a message.
				if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
				{
					Common.timeoutLogout(getActivity());
					return;
				}

				// An empty error message means the load succeeded.
				if (this.mWebService.getErrorMessage().length() > 0)
				{
					onAsyncTaskFailed(this.mWebService.getErrorMessage());
					return;
				}

				mSetting = this.mWebService.getSetting();
				onSettingsUpdated();
			}
			catch (Exception ex)
			{
				Common.logException(ex);
				onAsyncTaskFailed(getString(R.string.err_msg_general));
			}
		}

		@Override protected void onCancelled()
		{
			try
			{
				// Skips all UI work once the fragment is detached, since getActivity would then
				// return null.
				if (isAdded())
				{
					Common.hideProgressDialog(getActivity());
					if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
					{
						Common.getInvalidCertificateAlertDialog(getActivity(),
						                                        () -> {
							                                        // The retry is stored in mSettingsGetTask so onStop
							                                        // can cancel it, and it runs on the thread pool
							                                        // executor instead of the default serial one.
							                                        mSettingsGetTask = new SettingsGetTask();
							                                        mSettingsGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						                                        }).show();
					}
					else
					{
						onAsyncTaskFailed(getString(R.string.err_msg_general));
					}
				}
			}
			catch (Exception ex)
			{
				Common.logException(ex);
			}
		}

		/**
		 * Shared failure path: stops the refresh spinner, keeps the layout visible and shows the
		 * message, doing nothing if the view is gone.
		 */
		private void onAsyncTaskFailed(final String errorMessage)
		{
			try
			{
				if (getView() != null)
				{
					mRefreshLayout.setRefreshing(false);
					mRefreshLayout.setVisibility(View.VISIBLE);
					Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
				}
			}
			catch (Exception e)
			{
				Common.logException(e);
			}
		}
	}
}
