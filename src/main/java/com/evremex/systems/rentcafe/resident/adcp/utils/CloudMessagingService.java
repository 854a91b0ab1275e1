/*
 * Handles Firebase Cloud Messaging callbacks. onNewToken registers a new token with the push web
 * service and saves it to preferences only when the service reports no error. onMessageReceived
 * accepts only messages that carry a notification, checks any recipient id in the data against the
 * signed-in user's stored id, and resolves the category. It then rebroadcasts the category, title
 * and body locally to CloudMessageBroadcastReceiver, which shows them as a dialog or a system
 * notification.
 */
package com.evremex.systems.rentcafe.resident.adcp.utils;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.adcp.webservices.PushNotificationTokenSetWs;

/**
 * Service used to receive Firebase Cloud Messages
 */
public class CloudMessagingService extends FirebaseMessagingService {
	/**
	 * Data key for the category, read here and lowercased before the enum lookup.
	 */
	public static final String MESSAGE_KEY_CATEGORY = "category";
	/**
	 * Data key for the recipient id, compared case-insensitively with the id stored in
	 * preferences.
	 */
	private static final String MESSAGE_KEY_PMUSEREXRESXREF_ID = "pmuserexresxrefid";

	@Override
	public void onNewToken(final String token) {
		PushNotificationTokenSetWs web = new PushNotificationTokenSetWs();
		try {
			web.setPushNotificationToken(this, token);
			// If registration fails, the token stored earlier is kept, so the saved value always
			// matches one the service accepted.
			if(web.getErrorMessage() == null || web.getErrorMessage().length() == 0) {
				SharedPreferences pref = getSharedPreferences(getString(R.string.pref_key), MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString(getString(R.string.pref_key_push_notification_token), token);
				editor.apply();
			}
		} catch (RentCafeResidentException ex) {
			// Service exceptions are only printed. Any other exception goes to
			// Common.logException.
			ex.printStackTrace();
		} catch (Exception ex) {
			Common.logException(ex);
		}
	}

	@Override
	public void onMessageReceived(final RemoteMessage remoteMessage) {
		// only process data if a notification has been attached to the remote message object
		if(remoteMessage != null && remoteMessage.getNotification() != null) {
			// determine the xrefid of the current message
			String messageXrefId = "";
			// With no data or no recipient id, messageXrefId stays empty and the message counts as
			// addressed to everyone.
			if(remoteMessage != null && remoteMessage.getData().size() > 0 && remoteMessage.getData().containsKey(MESSAGE_KEY_PMUSEREXRESXREF_ID)) {
				messageXrefId = remoteMessage.getData().get(MESSAGE_KEY_PMUSEREXRESXREF_ID);
			}

			// determine if this is a transmission meant for the current user
			boolean hasMessageXRefId = messageXrefId != null && messageXrefId.length() > 0;
			SharedPreferences pref = getSharedPreferences(getString(R.string.pref_key), MODE_PRIVATE);
			String prefXrefId = pref.getString(getString(R.string.pref_key_push_notification_pmuserexresxrefid), "");
			boolean isUserSignedIn = pref.getBoolean(getString(R.string.pref_key_push_notification_is_user_signed_in), false);
			boolean isMessageForUser = isUserSignedIn && (prefXrefId != null && prefXrefId.length() > 0) && (messageXrefId != null && messageXrefId.length() > 0 && prefXrefId.equalsIgnoreCase(messageXrefId));
			// Example: a message without an id is delivered even when nobody is signed in. A
			// message with id "A1" is delivered only if a user is signed in and the stored id
			// equalsIgnoreCase "a1".
			if (!hasMessageXRefId || isMessageForUser) {
				// determine the category
				Common.NotificationCategory category = Common.NotificationCategory.general;
				if (remoteMessage != null && remoteMessage.getData().size() > 0 && remoteMessage.getData().containsKey(MESSAGE_KEY_CATEGORY)) {
					try {
						// A missing, null or unknown category throws inside the try and falls back
						// to general.
						category = Common.NotificationCategory.valueOf(remoteMessage.getData().get(MESSAGE_KEY_CATEGORY).toLowerCase());
					} catch (Exception ex) {
						category = Common.NotificationCategory.general;
					}
				}

				// create the new intent which will be used to alert accordingly
				Intent intent = new Intent(CloudMessageBroadcastReceiver.INTENT_FILTER);
				// The category is sent as its enum name, and the receiver lowercases it again
				// before valueOf. LocalBroadcastManager delivers only to receivers registered in
				// this process for INTENT_FILTER, so with none registered nothing is shown.
				intent.putExtra(CloudMessageBroadcastReceiver.BUNDLE_KEY_MESSAGE_CATEGORY, category.name());
				intent.putExtra(CloudMessageBroadcastReceiver.BUNDLE_KEY_MESSAGE_TITLE, remoteMessage.getNotification().getTitle());
				intent.putExtra(CloudMessageBroadcastReceiver.BUNDLE_KEY_MESSAGE_BODY, remoteMessage.getNotification().getBody());

				// notify other listeners of the push notification occurrence
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			}
		}
	}
}
