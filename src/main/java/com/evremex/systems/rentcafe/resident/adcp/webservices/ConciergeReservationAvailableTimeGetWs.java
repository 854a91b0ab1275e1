/*
 * Asks the server which start times an amenity can be booked at for a reservation's date, duration
 * and guest count, and builds a filtered, sorted list of slots from the XML reply. setReservation
 * must be called before getReservationAvailableTimeList, which posts GetAvailableTimesByStartDate
 * and parses the reply with this object as the SAX handler. The reply can carry slots in two
 * forms: AvailableTime elements with attributes, and ReservableTimes elements with child values.
 * It also carries ReservationTimes that list existing bookings, plus cost, deposit and status
 * values. getAvailableTime then reads the same reservation again to drop slots that overlap those
 * bookings.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.Reservation;
import com.evremex.systems.rentcafe.resident.adcp.classes.ReservationAvailableTime;
import com.evremex.systems.rentcafe.resident.adcp.classes.ReservationReservedTime;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConciergeReservationAvailableTimeGetWs extends WebServiceUtil {
	/**
	 * Kept only to look up a localized error string while parsing.
	 */
	private Activity mActivity = null;
	/**
	 * Supplies the resource id, date, duration, guest count and overbook reason for the request,
	 * and the duration and id used for filtering.
	 */
	private Reservation mReservation = null;
	/**
	 * Attributes of the current AvailableTime element, held until it closes.
	 */
	private String mAvailableTimeString = "";
	/**
	 * -1 marks minutes as missing or unreadable.
	 */
	private int mAvailableTimeInMinutes = -1;
	/**
	 * Booking being built between the start and end of a ReservationTimes element.
	 */
	private ReservationReservedTime mReservedTime = null;
	private final ArrayList<ReservationAvailableTime> mAvailableTimeSlots = new ArrayList<>();
	private final ArrayList<ReservationReservedTime> mReservedTimes = new ArrayList<>();
	private double mCost = 0;
	private double mDeposit = 0;
	private boolean mIsCostRequired = false;
	private boolean mIsDepositRequired = false;
	private boolean mIsDepositHeld = false;
	private String mCustomStatus = "";
	/**
	 * Child values of the current ReservableTimes element, reset both when it opens and when it
	 * closes.
	 */
	private Calendar mTime = null;
	private boolean mIsReservable = false;
	private boolean mIsWaitlist = false;

	public ConciergeReservationAvailableTimeGetWs() {
		super();
	}

	public void setReservation(Reservation reservation) {
		mReservation = reservation;
	}

	public double getCost() {
		return mCost;
	}

	public double getDeposit() {
		return mDeposit;
	}

	public boolean isCostRequired() {
		return mIsCostRequired;
	}

	public boolean isDepositRequired() {
		return mIsDepositRequired;
	}

	public boolean isDepositHeld() {
		return mIsDepositHeld;
	}

	public String getCustomStatus() {
		return mCustomStatus;
	}

	/**
	 * Builds a new list, leaving the parsed slots untouched. Each slot is kept only if no other
	 * booking overlaps the span from its start to its start plus the reservation duration in
	 * minutes.
	 */
	public ArrayList<ReservationAvailableTime> getAvailableTime() {
		ArrayList<ReservationAvailableTime> availableTimeNew = new ArrayList<>();
		for (var at : mAvailableTimeSlots) {
			var slotStartTime = at.getTime();
			var availableTimeSlot = true;
			for (var rt : mReservedTimes) {
				// A booking with this reservation's id does not block any slot, so the
				// reservation's current time stays offered.
				if (rt.getReservationId() == mReservation.getReservationId())
					continue;
				// The slot start is cloned before minutes are added so the slot's own Calendar is
				// not moved; this value holds the slot's end.
				var rtEnd = (Calendar) slotStartTime.clone();
				rtEnd.add(Calendar.MINUTE, mReservation.getDuration());
				// Bookings missing either end are ignored.
				if (rt.getEndTime() == null || rt.getStartTime() == null)
					continue;
				// Overlap is inclusive at both ends. With a 60-minute duration, a 10:00 slot ends
				// at 11:00, so a booking from 11:00 to 12:00 still blocks it because 11:00 >=
				// 11:00.
				if (slotStartTime.getTimeInMillis() <= rt.getEndTime().getTimeInMillis() && rtEnd.getTimeInMillis() >= rt.getStartTime().getTimeInMillis()) {
					availableTimeSlot = false;
					break;
				}
			}
			if (availableTimeSlot)
				availableTimeNew.add(at);
		}
		// Slots are ordered by time; a comparison that throws, such as one with a missing time, is
		// logged and counted as equal.
		Collections.sort(availableTimeNew, (a1, a2) -> {
			try {
				return a1.getTime().compareTo(a2.getTime());
			} catch (Exception e) {
				Common.logException(e);
			}
			return 0;
		});
		return availableTimeNew;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		super.startElement(uri, localName, qName, attrs);
		if (localName.equalsIgnoreCase("AvailableTime")) {
			// Time and Minutes are read as attributes with no namespace; a missing or non-numeric
			// Minutes value gives -1, which the end handler rejects.
			mAvailableTimeString = attrs.getValue("", "Time");
			try {
				mAvailableTimeInMinutes = Integer.parseInt(attrs.getValue("", "Minutes"));
			} catch (NumberFormatException e) {
				mAvailableTimeInMinutes = -1;
			}
		}
		else if (localName.equalsIgnoreCase("ReservationTimes")) {
			// A new booking starts with its Id attribute, or 0 if unreadable. StartDate and
			// EndDate elements then fill it, so they are expected inside ReservationTimes.
			mReservedTime = new ReservationReservedTime();
			try {
				mReservedTime.setReservationId(Integer.parseInt(attrs.getValue("", "Id")));
			} catch (NumberFormatException e) {
				mReservedTime.setReservationId(0);
			}
		}
		else if (localName.equalsIgnoreCase("StartDate")) {
			var time = attrs.getValue("", "Time");
			// Booking times use a full date with seconds and AM/PM; unreadable minutes become 0.
			mReservedTime.setStartTime(Formatter.fromStringToCalendar(time, "M/d/yyyy hh:mm:ss aa", null));
			try {
				mReservedTime.setStartTimeInMinutes(Integer.parseInt(attrs.getValue("", "Minutes")));
			} catch (NumberFormatException e) {
				mReservedTime.setStartTimeInMinutes(0);
			}
		}
		else if (localName.equalsIgnoreCase("EndDate")) {
			var time = attrs.getValue("", "Time");
			mReservedTime.setEndTime(Formatter.fromStringToCalendar(time, "M/d/yyyy hh:mm:ss aa", null));
			try {
				mReservedTime.setEndTimeInMinutes(Integer.parseInt(attrs.getValue("", "Minutes")));
			} catch (NumberFormatException e) {
				mReservedTime.setEndTimeInMinutes(0);
			}
		} else if (localName.equalsIgnoreCase("ReservableTimes")) {
			// Reset so values from a previous ReservableTimes element do not carry over.
			mAvailableTimeString = "";
			mTime = null;
			mIsReservable = false;
			mIsWaitlist = false;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equalsIgnoreCase("AvailableTime")) {
			// A slot is accepted only with a non-empty time string and minutes from 0 to 1439, so
			// 1440 or -1 is dropped. The time string is appended after the reservation's date in
			// M/d/yyyy form with one space, and the result is parsed as M/d/yyyy hh:mm aa; a time
			// of 09:30 AM thus lands on the reservation's date.
			if (mAvailableTimeInMinutes >= 0 && mAvailableTimeString.length() > 0 && mAvailableTimeInMinutes < (24 * 60)) {
				var startTimeString = new StringBuilder(Formatter.fromCalendarToString(mReservation.getReservationStartDate(), "M/d/yyyy"));
				if (startTimeString.length() > 0)
					startTimeString.append(" ");
				startTimeString.append(mAvailableTimeString);
				var slot = new ReservationAvailableTime();
				slot.setTime(Formatter.fromStringToCalendar(startTimeString.toString(), "M/d/yyyy hh:mm aa", null));
				// Slots in this form are never waitlist slots.
				slot.setIsWaitlist(false);
				mAvailableTimeSlots.add(slot);
			}
		}
		else if (localName.equalsIgnoreCase("ReservationTimes")) {
			// The finished booking joins the list that getAvailableTime filters against.
			mReservedTimes.add(mReservedTime);
			mReservedTime = null;
		}
		else if (localName.equalsIgnoreCase("Time"))
			mTime = Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd'T'HH:mm:ss", null);
		else if (localName.equalsIgnoreCase("IsReservable"))
			mIsReservable = Boolean.parseBoolean(mCurrentValue);
		else if (localName.equalsIgnoreCase("IsWaitlist"))
			mIsWaitlist = Boolean.parseBoolean(mCurrentValue);
		else if (localName.equalsIgnoreCase("ReservableTimes")) {
			// A ReservableTimes slot is kept only if it has a parsed time and is reservable or
			// waitlisted, and its waitlist flag is copied to the slot. Boolean.parseBoolean
			// accepts only "true" in any case, so "1" counts as false here.
			if (mTime != null && (mIsReservable || mIsWaitlist)) {
				var slot = new ReservationAvailableTime();
				slot.setTime(mTime);
				slot.setIsWaitlist(mIsWaitlist);
				mAvailableTimeSlots.add(slot);
			}
			// Reset after each slot so its flags cannot leak into the next one.
			mTime = null;
			mIsReservable = false;
			mIsWaitlist = false;
		}
		else if (localName.equalsIgnoreCase("DurationMinutes")) {
			// ignored
		}
		else if (localName.equalsIgnoreCase("Cost")) {
			try {
				// Unreadable amounts fall back to 0.
				mCost = Double.parseDouble(mCurrentValue);
			} catch (NumberFormatException e) {
				mCost = 0d;
			}
		}
		else if (localName.equalsIgnoreCase("Deposit")) {
			try {
				mDeposit = Double.parseDouble(mCurrentValue);
			} catch (NumberFormatException e) {
				mDeposit = 0d;
			}
		}
		else if (localName.equalsIgnoreCase("DepositHeld"))
			mIsDepositHeld = Formatter.fromStringToBoolean(mCurrentValue);
		else if (localName.equalsIgnoreCase("ShowOnPortal")) {
			// ignored
		}
		else if (localName.equalsIgnoreCase("CustomStatus"))
			mCustomStatus = mCurrentValue;
		else if (localName.equalsIgnoreCase("RequireDeposit"))
			mIsDepositRequired = Formatter.fromStringToBoolean(mCurrentValue);
		else if (localName.equalsIgnoreCase("RequireCost"))
			mIsCostRequired = Formatter.fromStringToBoolean(mCurrentValue);
		else if (localName.equalsIgnoreCase("ErrorMessage")) {
			// The server message is trimmed. One known message is replaced by a localized string
			// when an activity was given, and a null value leaves the message empty.
			if (mCurrentValue != null) {
				mErrorMessage = mCurrentValue.trim();
				if (mErrorMessage.equalsIgnoreCase("resident cannot reserve this resource type"))
					mErrorMessage = mActivity != null ? mActivity.getString(R.string.concierge_reservation_no_available) : mCurrentValue;
			} else
				mErrorMessage = "";
		}
	}

	/**
	 * Stores the activity for error lookup and clears the slot and booking lists, so results of a
	 * previous call do not mix in. Cost, deposit and status fields are not reset and keep earlier
	 * values if the reply lacks them.
	 */
	public void getReservationAvailableTimeList(Activity activity, boolean isWaitList) throws Exception {
		mActivity = activity;
		mAvailableTimeSlots.clear();
		mReservedTimes.clear();
		final var params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair("requestType", "GetAvailableTimesByStartDate"));
		// Duration is sent in the same minutes used for filtering, ShowWaitlist is "1" or "0", and
		// a null overbook reason is sent as empty.
		params.add(new NameValuePair("ResourceId", Integer.toString(mReservation.getAmenity().getResourceId())));
		params.add(new NameValuePair("StartDate", Formatter.fromCalendarToString(mReservation.getReservationStartDate(), "M/d/yyyy")));
		params.add(new NameValuePair("Duration", Integer.toString(mReservation.getDuration())));
		params.add(new NameValuePair("ShowWaitlist", (isWaitList ? "1" : "0")));
		params.add(new NameValuePair("OverbookReason", mReservation.getOverbookReason() != null ? mReservation.getOverbookReason() : ""));
		params.add(new NameValuePair("GuestCount", Integer.toString(mReservation.getGuestCount())));
		var xml = httpPost(activity, setUsernamePassword(activity, params));
		// An empty reply leaves both lists empty, so getAvailableTime returns nothing.
		if (xml.length() > 0) {
			final var xmlFactory = SAXParserFactory.newInstance();
			xmlFactory.setNamespaceAware(true);
			final var sr = new StringReader(xml);
			final var is = new InputSource(sr);
			xmlFactory.newSAXParser().parse(is, this);
		}
	}
}
