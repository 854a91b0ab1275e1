package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.SmartHomeLock;

/**
 * @description resets the keypad code of a smart lock and returns the new code
 * for the lock's user id, gateway and device id
 */
public class SmartHomeLockCodeResetWs extends SmartHomeLockCodeGetWs {

	/**
	 * Same parameters and parsing as the get request. The new code is read afterwards with
	 * getLockCode.
	 */
	public void resetLockCode(Activity activity, final SmartHomeLock lock) throws Exception {
		postLockCode(activity, lock, "ResetLockCode");
	}
}
