package com.evremex.systems.rentcafe.resident.adcp.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Broadcast Receiver used to show a received push notification to the user.
 */
public class CloudMessageBroadcastReceiver extends BroadcastReceiver {
	public static final String INTENT_FILTER = "current_activity_intent_filter";
	public static final String BUNDLE_KEY_MESSAGE_CATEGORY = "push_notification_message_category";
	public static final String BUNDLE_KEY_MESSAGE_TITLE = "push_notification_message_title";
	public static final String BUNDLE_KEY_MESSAGE_BODY = "push_notification_message_body";
	private final Activity mActivity;

	public CloudMessageBroadcastReceiver(final Activity activity) {
		mActivity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// determine the category of the notification
		Common.NotificationCategory category = Common.NotificationCategory.general;
		if (intent.getExtras() != null && intent.getExtras().containsKey(BUNDLE_KEY_MESSAGE_CATEGORY)) {
			try {
				// The value is lowercased and then matched to a constant name. A missing, null or
				// unknown value falls back to general.
				category = Common.NotificationCategory.valueOf(intent.getExtras().getString(BUNDLE_KEY_MESSAGE_CATEGORY).toLowerCase());
			} catch (Exception ex) {
				category = Common.NotificationCategory.general;
			}
		}

		// determine the correct title of the notification
		String notificationTitle = "";
		if (intent.getExtras() != null && intent.getExtras().containsKey(BUNDLE_KEY_MESSAGE_TITLE)) {
			try {
				notificationTitle = intent.getExtras().getString(BUNDLE_KEY_MESSAGE_TITLE);
			} catch (Exception ex) {
				notificationTitle = "";
			}
		}

		// determine the correct content of the notification
		String notificationContent = "";
		if (intent.getExtras() != null && intent.getExtras().containsKey(BUNDLE_KEY_MESSAGE_BODY)) {
			try {
				notificationContent = intent.getExtras().getString(BUNDLE_KEY_MESSAGE_BODY);
			} catch (Exception ex) {
				// intentionally left blank
			}
		}

		// show a dialog while the app is in the foreground, otherwise a system notification
		if (isAppInForeground(context)) {
			Common.createInformationDialog(mActivity, notificationTitle, notificationContent);
		} else {
			Common.sendNotification(mActivity, category, notificationContent);
		}
	}

	private boolean isAppInForeground(final Context context) {
		boolean isInForeground = false;

		// get the current task stack and see if the top activity is our package
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the topmost task is checked. The app counts as foreground when that task's top
		// activity belongs to this package.
		List<ActivityManager.RunningTaskInfo> taskStack = manager.getRunningTasks(1);
		if (!taskStack.isEmpty()) {
			isInForeground = taskStack.get(0).topActivity.getPackageName().equals(context.getPackageName());
		}

		return isInForeground;
	}
}
