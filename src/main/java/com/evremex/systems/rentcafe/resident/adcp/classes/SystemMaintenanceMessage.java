/*
 * Holds one maintenance notice as plain serializable data: the message text, an optional start and
 * end time, and a flag marking whether the notice concerns the payment processor. Nothing here
 * checks that the end comes after the start, and both dates stay null until set.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.Calendar;

public class SystemMaintenanceMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mMessage = "";
	private Calendar mStartDate = null;
	private Calendar mEndDate = null;
	private boolean mIsForPaymentProcessor = false;

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(final String message) {
		this.mMessage = message;
	}

	public Calendar getStartDate() {
		return mStartDate;
	}

	public void setStartDate(final Calendar startDate) {
		this.mStartDate = startDate;
	}

	public Calendar getEndDate() {
		return mEndDate;
	}

	public void setEndDate(final Calendar endDate) {
		this.mEndDate = endDate;
	}

	public boolean isForPaymentProcessor() {
		return mIsForPaymentProcessor;
	}

	public void setIsForPaymentProcessor(final boolean isForPaymentProcessor) {
		this.mIsForPaymentProcessor = isForPaymentProcessor;
	}
}
