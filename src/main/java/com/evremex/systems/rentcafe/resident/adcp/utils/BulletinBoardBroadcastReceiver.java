package com.evremex.systems.rentcafe.resident.adcp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evremex.systems.rentcafe.resident.adcp.views.PropertyBulletinBoardFragment;

/**
 * Broadcast Receiver used to pass bulletin board category updates on to the bulletin board fragment.
 */
public class BulletinBoardBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Action for the local broadcast that this receiver must be registered with.
	 */
	public static final String INTENT_FILTER = "bulletin_board_broadcast";
	public static final String BUNDLE_KEY_CATEGORY = "bundle_key_bulletin_board_category";
	private final PropertyBulletinBoardFragment mFragment;

	public BulletinBoardBroadcastReceiver(final PropertyBulletinBoardFragment fragment) {
		mFragment = fragment;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// read the category from the broadcast
		String bulletinBoardCategory = "";
		if (intent.getExtras() != null && intent.getExtras().containsKey(BUNDLE_KEY_CATEGORY)) {
			try {
				bulletinBoardCategory = intent.getExtras().getString(BUNDLE_KEY_CATEGORY);
			} catch (Exception ex) {
				// intentionally left blank
			}
		}

		// alert the fragment that the category was updated
		if (mFragment != null) {
			// The fragment is told on every broadcast, and gets an empty string when the category
			// extra is absent.
			mFragment.onCategoryUpdated(bulletinBoardCategory);
		}
	}
}
