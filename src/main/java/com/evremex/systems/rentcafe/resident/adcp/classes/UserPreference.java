/*
 * Holds a user's preferred payment account, as a numeric id and a display description, along with
 * the date stored for the Wo rating. Unlike the neighbouring data classes, it is not Serializable.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.util.Calendar;

public class UserPreference {

	private long mPreferredPaymentAccountHmy = 0;
	private String mPreferredPaymentAccountDescription = "";
	/**
	 * Null means no date has been recorded yet.
	 */
	private Calendar mWoRatingLastShownDate = null;

	public long getPreferredPaymentAccountHmy() {
		return mPreferredPaymentAccountHmy;
	}

	public void setPreferredPaymentAccountHmy(final long preferredPaymentAccountHmy) {
		this.mPreferredPaymentAccountHmy = preferredPaymentAccountHmy;
	}

	public String getPreferredPaymentAccountDescription() {
		return mPreferredPaymentAccountDescription;
	}

	public void setPreferredPaymentAccountDescription(final String preferredPaymentAccountDescription) {
		this.mPreferredPaymentAccountDescription = preferredPaymentAccountDescription;
	}

	public Calendar getWoRatingLastShownDate() {
		return mWoRatingLastShownDate;
	}

	public void setWoRatingLastShownDate(final Calendar date) {
		this.mWoRatingLastShownDate = date;
	}

	/**
	 * Copies each field, but the Calendar reference is shared rather than copied, so changing that
	 * date object through one instance also changes it for the other.
	 */
	public UserPreference clone() {
		UserPreference e = new UserPreference();
		e.setPreferredPaymentAccountHmy(mPreferredPaymentAccountHmy);
		e.setPreferredPaymentAccountDescription(mPreferredPaymentAccountDescription);
		e.setWoRatingLastShownDate(mWoRatingLastShownDate);
		return e;
	}
}
