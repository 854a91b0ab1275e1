/*
 * Shows one smart-lock log, either lock activity or guest notifications, as a pull-to-refresh
 * list. newInstance packs the lock, any preloaded lists and the log type into arguments, and
 * onCreate unpacks them. If the list for the chosen type is empty, onActivityCreated starts a
 * LogGetTask. That task calls the web service on the thread pool, refills both shared lists in
 * place, passes the results to a target fragment that implements the settings callback, and
 * switches between progress, empty, error and list views. onStop cancels a running task and marks
 * it for reload in onResume. LogAdapter reads the same lists and mType directly, so it is notified
 * after every refill.
 */
package com.evremex.systems.rentcafe.resident.adcp.views;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLockActivity;
import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLockNotification;
import com.evremex.systems.rentcafe.resident.adcp.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;
import com.evremex.systems.rentcafe.resident.adcp.webservices.SmartHomeLockLogGetWs;

import java.util.ArrayList;

public class SmartHomeLockLogFragment extends Fragment {
	/**
	 * Chooses which of the two lists is shown. Its name is stored in the arguments as a string and
	 * read back with valueOf, so renaming a constant changes what the stored string must match.
	 */
	enum LockLogType {
		Activity,
		Notification
	}

	public static final String FRAGMENT_NAME = "fragment_smart_home_lock_dialog";
	private static final String BUNDLE_KEY_SMART_LOCK = "bundle_key_smart_lock";
	private static final String BUNDLE_KEY_ACTIVITY_LOG = "bundle_key_activity_log";
	private static final String BUNDLE_KEY_NOTIFICATION_LOG = "bundle_key_notification_log";
	private static final String BUNDLE_KEY_LOG_TYPE = "bundle_key_log_type";

	/**
	 * Both lists are shared by LogGetTask and LogAdapter. The task clears and refills them in
	 * place on the main thread, so the adapter's view of them stays current without being
	 * replaced.
	 */
	private ArrayList<SmartHomeLockActivity> mActivities = new ArrayList<>();
	private ArrayList<SmartHomeLockNotification> mNotifications = new ArrayList<>();
	/**
	 * Defaults to Activity when the arguments carry no type.
	 */
	private LockLogType mType = LockLogType.Activity;
	private SmartHomeLock mLock;
	private SwipeRefreshLayout mRefreshLayout;
	private SpinKitView mProgressBar;
	private RecyclerView mRecyclerView;
	private LogAdapter mLogAdapter;
	private TextView mEmptyTextView, mErrorTextView;
	/**
	 * The task currently in flight. onCancelled compares itself to this field, so only the latest
	 * task reports errors.
	 */
	private LogGetTask mGetLogTask;
	/**
	 * Set by onStop only when it actually cancelled a running task. onResume then restarts the
	 * load that was cut off.
	 */
	private boolean mReloadLogOnResume = false;

	/**
	 * Null or empty lists are not stored. onCreate then keeps its empty lists, and
	 * onActivityCreated fetches the log. The type must be non-null because name() is called on it.
	 */
	public static SmartHomeLockLogFragment newInstance(final SmartHomeLock lock, final ArrayList<SmartHomeLockActivity> activities, final ArrayList<SmartHomeLockNotification> notifications, final LockLogType type) {
		SmartHomeLockLogFragment fragment = new SmartHomeLockLogFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(BUNDLE_KEY_SMART_LOCK, lock);
		if (activities != null && activities.size() > 0) {
			bundle.putSerializable(BUNDLE_KEY_ACTIVITY_LOG, activities);
		}
		if (notifications != null && notifications.size() > 0) {
			bundle.putSerializable(BUNDLE_KEY_NOTIFICATION_LOG, notifications);
		}
		bundle.putString(BUNDLE_KEY_LOG_TYPE, type.name());
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The casts are unchecked. They rely on newInstance having stored ArrayLists of the
		// matching element types under these keys.
		if (getArguments() != null) {
			if (getArguments().getSerializable(BUNDLE_KEY_SMART_LOCK) != null) {
				mLock = (SmartHomeLock) getArguments().getSerializable(BUNDLE_KEY_SMART_LOCK);
			}
			if (getArguments().getSerializable(BUNDLE_KEY_ACTIVITY_LOG) != null) {
				mActivities = (ArrayList<SmartHomeLockActivity>) getArguments().getSerializable(BUNDLE_KEY_ACTIVITY_LOG);
			}
			if (getArguments().getSerializable(BUNDLE_KEY_NOTIFICATION_LOG) != null) {
				mNotifications = (ArrayList<SmartHomeLockNotification>) getArguments().getSerializable(BUNDLE_KEY_NOTIFICATION_LOG);
			}
			if (getArguments().getString(BUNDLE_KEY_LOG_TYPE) != null) {
				mType = LockLogType.valueOf(getArguments().getString(BUNDLE_KEY_LOG_TYPE));
			}
		}
		// After this block mLock and both lists are never null, so later size() and clear() calls
		// need no null checks.
		if (mLock == null) {
			mLock = new SmartHomeLock();
		}
		if (mActivities == null) {
			mActivities = new ArrayList<>();
		}
		if (mNotifications == null) {
			mNotifications = new ArrayList<>();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_smart_home_log, container, false);
		mRefreshLayout = mainView.findViewById(R.id.refresh_fragment_smart_home_log);
		mProgressBar = mainView.findViewById(R.id.progressbar_fragment_smart_home_lock_log);
		mRecyclerView = mainView.findViewById(R.id.list_fragment_smart_home_lock_log);
		mEmptyTextView = mainView.findViewById(R.id.lbl_fragment_smart_home_lock_log_empty);
		mErrorTextView = mainView.findViewById(R.id.lbl_fragment_smart_home_lock_log_error);
		// Swipe-to-refresh goes through updateLog, and the layout's own spinner is shown
		// meanwhile. onPreExecute sees isRefreshing and leaves the list visible instead of showing
		// the progress bar.
		mRefreshLayout.setOnRefreshListener(this::updateLog);
		switch (mType) {
		case Activity:
			mEmptyTextView.setText(getString(R.string.iot_lock_activity_log_empty));
			break;
		case Notification:
			mEmptyTextView.setText(getString(R.string.iot_lock_notification_log_empty));
			break;
		}
		mLogAdapter = new LogAdapter();
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setSmoothScrollbarEnabled(true);
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.setVerticalScrollBarEnabled(true);
		mRecyclerView.setAdapter(mLogAdapter);
		return mainView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Common.hideSoftKeyboard(getActivity());
		Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.SmartHome.name());
		// Fetches only when the list for the current type is empty. For example, Activity type
		// with three preloaded activities shows them at once without a request, even if
		// notifications are empty.
		if ((mType == LockLogType.Activity && mActivities.size() == 0)
				|| (mType == LockLogType.Notification && mNotifications.size() == 0)) {
			updateLog();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Common.checkUserInactivity(getActivity());
		// Title comes from mType, because the action bar title itself is cleared below.
		Common.setCustomTitle(getActivity(), getString((mType == LockLogType.Activity) ? R.string.iot_lock_activity_log : R.string.iot_lock_notification_log));
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			// Passing null restores the theme's default up indicator.
			actionBar.setHomeAsUpIndicator(null);
			actionBar.setTitle("");
		}
		// The flag is cleared before updateLog runs, so one cancelled load triggers exactly one
		// reload.
		if (mReloadLogOnResume) {
			mReloadLogOnResume = false;
			updateLog();
		}
		// Status bar colouring needs API 21, so older devices keep their default bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getActivity().getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
		}
	}

	@Override
	public void onStop() {
		try {
			// cancel returns false when the task has already finished or been cancelled. In that
			// case nothing is reloaded on resume. Clearing mGetLogTask first makes the cancelled
			// task's onCancelled skip its error handling.
			if (mGetLogTask != null && mGetLogTask.cancel(true)) {
				mGetLogTask = null;
				mReloadLogOnResume = true;
			}
		} catch (Exception ex) {
			Common.logException(ex);
		}
		super.onStop();
	}

	private void updateLog() {
		// The old task is replaced before its onCancelled runs on the main thread. It then fails
		// the identity check and shows no error for a load that was superseded.
		if (mGetLogTask != null) {
			mGetLogTask.cancel(true);
		}
		mGetLogTask = new LogGetTask();
		mGetLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class LogGetTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Each task owns a new web service object, which holds both the fetched logs and the error
		 * code and message for this run only.
		 */
		private final SmartHomeLockLogGetWs mWebService = new SmartHomeLockLogGetWs();

		@Override
		protected void onPreExecute() {
			try {
				if (getView() != null) {
					// A swipe refresh keeps the current list on screen. Only a programmatic load
					// hides the list and empty label behind the progress bar.
					if (!mRefreshLayout.isRefreshing()) {
						mRecyclerView.setVisibility(View.GONE);
						mEmptyTextView.setVisibility(View.GONE);
						mProgressBar.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(final Void... nothing) {
			try {
				mWebService.getLockLog(getActivity(), mLock);
			} catch (RentCafeResidentException ex) {
				mWebService.setErrorMessage(ex.getMessage());
				cancel(true);
			} catch (RentCafeCertificateException ex) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			} catch (Exception ex) {
				ex.printStackTrace();
				Common.logException(ex);
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void nothing) {
			try {
				// The view may have been destroyed while the request ran. Views are touched only
				// while it exists.
				if (getView() == null) {
					return;
				}
				mRefreshLayout.setRefreshing(false);
				mProgressBar.setVisibility(View.GONE);
				mErrorTextView.setVisibility(View.GONE);
				// Both lists are emptied before the result check, so the timeout and error
				// branches leave them empty. notifyDataSetChanged below then clears the rows.
				mActivities.clear();
				mNotifications.clear();
				// A timeout logs the user out before any error message is considered.
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(getActivity());
				} else if (mWebService.getErrorMessage().length() > 0) {
					onAsyncTaskFailed(mWebService.getErrorMessage());
				} else {
					mActivities.addAll(mWebService.getActivities());
					mNotifications.addAll(mWebService.getNotifications());
					// instanceof is already false for a null target, so the callback is reached
					// only by a parent that implements it. The parent receives all four lists from
					// this one request.
					if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeLockSettingsCallback) {
						Common.SmartHomeLockSettingsCallback parent = (Common.SmartHomeLockSettingsCallback) getTargetFragment();
						parent.onActiveAccessLogUpdated(mWebService.getActiveAccessLog());
						parent.onInactiveAccessLogUpdated(mWebService.getInactiveAccessLog());
						parent.onActivityLogUpdated(mWebService.getActivities());
						parent.onNotificationLogUpdated(mWebService.getNotifications());
					}
					// Only the list for the current type decides the empty state. A notification
					// view with zero notifications shows its empty label even when activities
					// arrived.
					if ((mType == LockLogType.Activity && mActivities.size() == 0)
							|| (mType == LockLogType.Notification && mNotifications.size() == 0)) {
						mRecyclerView.setVisibility(View.GONE);
						mErrorTextView.setVisibility(View.GONE);
						mEmptyTextView.setVisibility(View.VISIBLE);
					} else {
						mRecyclerView.setVisibility(View.VISIBLE);
						mEmptyTextView.setVisibility(View.GONE);
					}
				}
				// Runs on every branch, including errors, so the adapter never reads counts that
				// differ from what it last drew.
				if (mLogAdapter != null) {
					mLogAdapter.notifyDataSetChanged();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Common.logException(ex);
				onAsyncTaskFailed(getString(R.string.err_msg_general));
			}
		}

		@Override
		protected void onCancelled() {
			try {
				if (isAdded() && mGetLogTask == this) {
					if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
						// Retrying from the dialog starts and records a new task directly, so the
						// next onCancelled identity check matches that new task.
						Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
							mGetLogTask = new LogGetTask();
							mGetLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}).show();
					} else {
						onAsyncTaskFailed(getString(R.string.err_msg_general));
					}
				}
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}

		/**
		 * When the list is hidden the message replaces it inline. When rows are visible a Snackbar
		 * is used so the list stays on screen.
		 */
		private void onAsyncTaskFailed(final String errorMessage) {
			try {
				if (getView() != null) {
					mRefreshLayout.setRefreshing(false);
					mProgressBar.setVisibility(View.GONE);
					if (mRecyclerView.getVisibility() == View.GONE) {
						mErrorTextView.setVisibility(View.VISIBLE);
						mErrorTextView.setText(errorMessage);
					} else {
						final Snackbar snackbar = Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG);
						snackbar.show();
					}
				}
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}
	}

	/**
	 * The item count and binding both depend on mType. Changing the type needs a
	 * notifyDataSetChanged so the count matches the list being read.
	 */
	private class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> {
		@Override
		public int getItemCount() {
			return (mType == LockLogType.Activity) ? mActivities.size() : mNotifications.size();
		}

		@Override
		public LogAdapter.LogViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			LogViewHolder holder = new LogViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false));
			// Every row gets the same minimum height from the dimension resource, whatever its
			// text length.
			holder.getItemView().setMinimumHeight((int) getResources().getDimension(R.dimen.button_height_1_extra_large));
			return holder;
		}

		@Override
		public void onBindViewHolder(final LogAdapter.LogViewHolder holder, int position) {
			// Activity rows put the state in the title view. The detail view shows who acted and
			// how on its first line, then the date. For example, person P with method Keypad gives
			// "P via" then " " plus the keypad label. With method Manual it gives just "P". With
			// method Unknown it also gives just "P", because the switch has no Unknown case.
			if (mType == LockLogType.Activity) {
				SmartHomeLockActivity activity = mActivities.get(position);
				if (activity == null) {
					return;
				}
				StringBuilder sbTitle = new StringBuilder();
				if (activity.getPerson() != null && activity.getPerson().length() > 0) {
					sbTitle.append(activity.getPerson());
					if (activity.getMethod() != Common.SmartHomeLockActivityMethod.Unknown && activity.getMethod() != Common.SmartHomeLockActivityMethod.Manual) {
						sbTitle.append(" via");
					}
				}
				switch (activity.getMethod()) {
				case Manual:
					// do nothing for manual
					break;
				case Cloud:
					sbTitle.append(" ");
					sbTitle.append(getString(R.string.iot_lock_cloud));
					break;
				case Keypad:
					sbTitle.append(" ");
					sbTitle.append(getString(R.string.iot_lock_keypad));
					break;
				}
				// The day-first 24-hour pattern is used when the formatter reports day-month-year
				// ordering. Otherwise the month-first 12-hour pattern with an am/pm marker is
				// used.
				final String FORMAT_24 = "d MMM yy H:mm";
				final String FORMAT_12 = "MMM d, yy h:mma";
				String formatDateTime = Formatter.useDMYForDateFormat(getActivity()) ? FORMAT_24 : FORMAT_12;
				SpannableString ssTitle = new SpannableString(sbTitle);
				AbsoluteSizeSpan assTitle = new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.txt_size_default));
				ForegroundColorSpan fcsTitle = new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.c_light_x3));
				// Each span covers the whole string, so the person and method line is drawn larger
				// and in the lighter colour than the date line.
				ssTitle.setSpan(assTitle, 0, sbTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				ssTitle.setSpan(fcsTitle, 0, sbTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				String detailText = String.format("\n%s", Formatter.fromCalendarToString(activity.getTime(), formatDateTime));
				SpannableString ssDetail = new SpannableString(detailText);
				AbsoluteSizeSpan assDetail = new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.txt_size_small));
				ForegroundColorSpan fcsDetail = new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.c_light_x1));
				ssDetail.setSpan(assDetail, 0, detailText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				ssDetail.setSpan(fcsDetail, 0, detailText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				// The detail string begins with a newline, so the concatenation puts the date on
				// its own line below the person and method text.
				CharSequence tvText = TextUtils.concat(ssTitle, " ", ssDetail);
				holder.getTitleView().setText(activity.getState());
				holder.getDetailView().setText(tvText);
			} else if (mType == LockLogType.Notification) {
				SmartHomeLockNotification notification = mNotifications.get(position);
				if (notification == null) {
					return;
				}
				final String FORMAT_24 = "d MMM yy H:mm";
				final String FORMAT_12 = "MMM d, yy h:mma";
				String formatDateTime = Formatter.useDMYForDateFormat(getActivity()) ? FORMAT_24 : FORMAT_12;
				// A null name or type becomes empty. With both missing the title reads " ()".
				String title = String.format("%s (%s)", (notification.getPersonName() != null) ? notification.getPersonName() : "",
						(notification.getPersonType() != null) ? notification.getPersonType() : "");
				SpannableString ssTitle = new SpannableString(title);
				AbsoluteSizeSpan assTitle = new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.txt_size_default));
				ForegroundColorSpan fcsTitle = new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.c_light_x3));
				ssTitle.setSpan(assTitle, 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				ssTitle.setSpan(fcsTitle, 0, ssTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				String detailText = String.format("\n%s", Formatter.fromCalendarToString(notification.getSendDate(), formatDateTime));
				SpannableString ssDetail = new SpannableString(detailText);
				AbsoluteSizeSpan assDetail = new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.txt_size_small));
				ForegroundColorSpan fcsDetail = new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.c_light_x1));
				ssDetail.setSpan(assDetail, 0, detailText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				ssDetail.setSpan(fcsDetail, 0, ssDetail.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				CharSequence tvText = TextUtils.concat(ssTitle, " ", ssDetail);
				// For notifications the title view carries the name line and send date. The detail
				// view carries the action label and the agent line.
				holder.getTitleView().setText(tvText);
				String type;
				// Maps each known notification type to its label. Any other type falls to an empty
				// label, so only the agent line shows.
				switch (notification.getNotificationType()) {
				case GrantAccess:
					type = getString(R.string.iot_lock_guest_grand_access);
					break;
				case RevokeAccess:
					type = getString(R.string.iot_lock_guest_revoke_access);
					break;
				case RegeneratePin:
					type = getString(R.string.iot_lock_guest_regenerate);
					break;
				case Reminder:
					type = getString(R.string.iot_lock_guest_reminder);
					break;
				case Manage:
					type = getString(R.string.iot_lock_guest_manage);
					break;
				case GrantIntimationToTenant:
					type = getString(R.string.iot_lock_guest_grant_intimation);
					break;
				case RevokeIntimationToTenant:
					type = getString(R.string.iot_lock_guest_revoke_intimation);
					break;
				case ResendPin:
					type = getString(R.string.iot_lock_guest_resend);
					break;
				case UpdateUser:
					type = getString(R.string.iot_lock_guest_update_user);
					break;
				case AddNewUser:
					type = getString(R.string.iot_lock_guest_add_user);
					break;
				case AddKeyholder:
					type = getString(R.string.iot_lock_guest_add_keyholder);
					break;
				case UpdateKeyholder:
					type = getString(R.string.iot_lock_guest_update_keyholder);
					break;
				case AddReservations:
					type = getString(R.string.iot_lock_guest_add_reservations);
					break;
				case DeleteReservations:
					type = getString(R.string.iot_lock_guest_delete_reservations);
					break;
				case RescheduleReservation:
					type = getString(R.string.iot_lock_guest_reschedule_reservation);
					break;
				case ResetKeyholderPin:
					type = getString(R.string.iot_lock_guest_reset_keyholder_pin);
					break;
				case ResendKeyholderPin:
					type = getString(R.string.iot_lock_guest_resend_keyholder_pin);
					break;
				case RefreshStatus:
					type = getString(R.string.iot_lock_guest_refresh_status);
					break;
				case GenerateLockboxPin:
					type = getString(R.string.iot_lock_guest_generate_lockbox_pin);
					break;
				default:
					type = "";
					break;
				}
				SpannableString ssType = new SpannableString(type);
				AbsoluteSizeSpan assType = new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.txt_size_default));
				ForegroundColorSpan fcsType = new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.c_light_x3));
				ssType.setSpan(assType, 0, type.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				ssType.setSpan(fcsType, 0, type.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				// Without an agent code the second line is just a newline, which leaves a blank
				// line under the action label.
				String detailText2 = String.format("\n%s", (notification.getAgentCode() != null) ? "by " + notification.getAgentCode() : "");
				SpannableString ssDetail2 = new SpannableString(detailText2);
				AbsoluteSizeSpan assDetail2 = new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.txt_size_small));
				ForegroundColorSpan fcsDetail2 = new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.c_light_x1));
				ssDetail2.setSpan(assDetail2, 0, detailText2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				ssDetail2.setSpan(fcsDetail2, 0, detailText2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				CharSequence tvText2 = TextUtils.concat(ssType, " ", ssDetail2);
				holder.getDetailView().setText(tvText2);
			}
		}

		/**
		 * The header label is hidden. The title sizes to its content, and the detail takes the
		 * remaining width through weight 1 with zero width. These LinearLayout params assume both
		 * labels sit directly in a LinearLayout.
		 */
		class LogViewHolder extends RecyclerView.ViewHolder {
			private final View mItemView;
			private final TextView mTitle, mDetail;

			View getItemView() {
				return mItemView;
			}

			TextView getTitleView() {
				return mTitle;
			}

			TextView getDetailView() {
				return mDetail;
			}

			LogViewHolder(final View itemView) {
				super(itemView);
				mItemView = itemView;
				View tvHeader = itemView.findViewById(R.id.lbl_list_item_simple_header);
				tvHeader.setVisibility(View.GONE);
				mTitle = itemView.findViewById(R.id.lbl_list_item_simple_title);
				mTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				mDetail = itemView.findViewById(R.id.lbl_list_item_simple_detail);
				mDetail.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
			}
		}
	}
}
