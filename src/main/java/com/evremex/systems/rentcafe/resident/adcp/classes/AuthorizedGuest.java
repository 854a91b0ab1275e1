package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Serializable record of one guest's access permissions, visit schedule and vehicles. Strings
 * start empty, numbers at 0 and flags false; only the relation list and the two dates start as
 * null. No setter validates its input, so the recurrence fields hold whatever the caller sets.
 */
public class AuthorizedGuest implements Serializable {

	private static final long	serialVersionUID	= 1L;

	/**
	 *	enum for reccuring type when adding event
	 */
	public enum RecurringType {
		/**
		 * Java serializes enum constants by name, so renaming a constant stops already serialized
		 * guests from being read back. Reordering the constants does not.
		 */
		Daily,
		Weekly,
		Monthly,
		Yearly
	}
	
	private int mGuestId = 0;
	private String mCode = "";
	private String mFirstName = "";
	private String mLastName = "";
	private String mFullName = "";
	private String mRelation = "";
	/**
	 * Held by reference: the getter, the setter and clone all share the same array, and equals
	 * ignores it.
	 */
	private String[] mRelationList;
	private boolean mShouldAnnounceGuest = false;
	private boolean mIsAuthorizedForKey = false;
	private boolean mIsAuthorizedForLockoutAssist = false;
	private boolean mHasKey = false;
	private boolean mIsBlocked = false;
	private boolean mIsInactive = false;
	private int mRecurringScheduledId = 0;
	/**
	 * Calendar is mutable and both dates are stored by reference. Changing a Calendar returned by
	 * a getter also changes this guest and any clone made from it.
	 */
	private Calendar mStartDate = null;
	private Calendar mEndDate = null;
	private String mNotes = "";
	private String mPropertyCode = "";
	private String mPropertyId = "";
	private String mUnitCode = "";
	private String mUnitId = "";
	private String mTenantId = "";
	private String mTenantName = "";
	/**
	 * A new guest recurs daily with frequency 1 until told otherwise.
	 */
	private RecurringType mRecurType = RecurringType.Daily;
	private int mFrequency = 1;
	private int mOccurrence = 0;
	private int mDayOfMonth = 0;
	private int mWeekDayOfMonth = 0;
	private String mWeekDay = "";
	private boolean mIsMondaySelected = false;
	private boolean mIsTuesdaySelected = false;
	private boolean mIsWednesdaySelected = false;
	private boolean mIsThursdaySelected = false;
	private boolean mIsFridaySelected = false;
	private boolean mIsSaturdaySelected = false;
	private boolean mIsSundaySelected = false;
	private int mYearPattern = 0;
	private int mYearDayOfMonth = 0;
	private int mYearWeekOfMonth = 0;
	private String mYearDayOfWeek = "";
	private int mMonthOfYear = 0;
	private String mImage = "";
	private boolean mDidUpdateImage = false;
	/**
	 * Final, so the list object is never replaced; setVehicles and addVehicle only alter its
	 * contents. getVehicles hands out this live list, so callers that add or remove through it
	 * modify the guest directly.
	 */
	private final ArrayList<Vehicle> mVehicles = new ArrayList<Vehicle>();
	
	/** Default constructor. Initialize instance variables to default values. */
	public AuthorizedGuest() {
		super();
	}

	/** Get guest ID. */
	public int getGuestId() {
		return mGuestId;
	}

	/** Set guest ID. */
	public void setGuestId(int guestId) {
		mGuestId = guestId;
	}

	/** Get code. */
	public String getCode() {
		return mCode;
	}

	/** Set code. */
	public void setCode(String code) {
		mCode = code;
	}

	/** Get first name. */
	public String getFirstName() {
		return mFirstName;
	}

	/** Set first name. */
	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	/** Get last name. */
	public String getLastName() {
		return mLastName;
	}

	/** Set last name. */
	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	/** Get full name. */
	public String getFullName() {
		return mFullName;
	}

	/** Set full name. */
	public void setFullName(String fullName) {
		mFullName = fullName;
	}

	/** Get relation. */
	public String getRelation() {
		return mRelation;
	}

	/** Set relation. */
	public void setRelation(String relation) {
		mRelation = relation;
	}

	/** Get a list of the relations. */
	public String[] getRelationList() {
		return mRelationList;
	}

	/** Set list of relations. */
	public void setRelationList(String[] relationList) {
		mRelationList = relationList;
	}

	/** Determine if guest should be announced.  */
	public boolean shouldAnnounceGuest() {
		return mShouldAnnounceGuest;
	}

	/**
	 *	Set value to determine if guest should be announced.  True will enable a guest,
	 *	false will disable a guest.
	 */
	public void setShouldAnnounceGuest(boolean shouldAnnounceGuest) {
		mShouldAnnounceGuest = shouldAnnounceGuest;
	}

	/** Determine if a guest is authorized for a key.  */
	public boolean isAuthorizedForKey() {
		return mIsAuthorizedForKey;
	}

	/**
	 *	Set value to determine if guest is authorized for key.  True will enable key access,
	 *	false will disable key access.
	 */
	public void setIsAuthorizedForKey(boolean isAuthorizedForKey) {
		mIsAuthorizedForKey = isAuthorizedForKey;
	}

	/** Determine if a guest is authorized for lockout assist.  */
	public boolean isAuthorizedForLockoutAssist() {
		return mIsAuthorizedForLockoutAssist;
	}

	/**
	 *	Set value to determine if guest is authorized for lockout assist.  True will enable
	 *	lockout assist, false will disable lockout assist.
	 */
	public void setIsAuthorizedForLockoutAssist(boolean isAuthorizedForLockoutAssist) {
		mIsAuthorizedForLockoutAssist = isAuthorizedForLockoutAssist;
	}

	/** Determine if a guest has a key.  */
	public boolean hasKey() {
		return mHasKey;
	}

	/**
	 *	Sets value if guest has a key.  True will signify a key exists, false will signify
	 *	key does not exists.
	 */
	public void setHasKey(boolean hasKey) {
		mHasKey = hasKey;
	}

	/** Determine if guest is blocked.  */
	public boolean isBlocked() {
		return mIsBlocked;
	}

	/**
	 *	Sets value of whether or not a guest is blocked.  True will set the guest as blocked,
	 *	false will set guest as unblocked.
	 */
	public void setIsBlocked(boolean isBlocked) {
		mIsBlocked = isBlocked;
	}
	
	/** Determine if guest is inactive. */
	public boolean isInactive() {
		return mIsInactive;
	}

	/** Set whether or not a guest is inactive. */
	public void setIsInactive(boolean isInactive) {
		mIsInactive = isInactive;
	}

	/** Get ID for a reccurring guest. */
	public int getRecurringScheduledId() {
		return mRecurringScheduledId;
	}

	/** Set the ID of a reccuring guest. */
	public void setRecurringScheduledId(int recurringScheduledId) {
		mRecurringScheduledId = recurringScheduledId;
	}

	/** Get start date. */
	public Calendar getStartDate() {
		return mStartDate;
	}

	/** Set start date. */
	public void setStartDate(Calendar startDate) {
		mStartDate = startDate;
	}

	/** Get end date. */
	public Calendar getEndDate() {
		return mEndDate;
	}

	/** Set end date. */
	public void setEndDate(Calendar endDate) {
		mEndDate = endDate;
	}

	/** Get notes. */
	public String getNotes() {
		return mNotes;
	}

	/** Set notes. */
	public void setNotes(String notes) {
		mNotes = notes;
	}

	/** Get property code. */
	public String getPropertyCode() {
		return mPropertyCode;
	}

	/** Set property code. */
	public void setPropertyCode(String propertyCode) {
		mPropertyCode = propertyCode;
	}

	/** Get property ID. */
	public String getPropertyId() {
		return mPropertyId;
	}

	/** Set property ID. */
	public void setPropertyId(String propertyId) {
		mPropertyId = propertyId;
	}

	/** Get unit code. */
	public String getUnitCode() {
		return mUnitCode;
	}

	/** Set unit code. */
	public void setUnitCode(String unitCode) {
		mUnitCode = unitCode;
	}

	/** Get unit ID. */
	public String getUnitId() {
		return mUnitId;
	}

	/** Set unit ID. */
	public void setUnitId(String unitId) {
		mUnitId = unitId;
	}

	/** Get tenant ID. */
	public String getTenantId() {
		return mTenantId;
	}

	/** Set tenant ID. */
	public void setTenantId(String tenantId) {
		mTenantId = tenantId;
	}

	/** Get tenant name. */
	public String getTenantName() {
		return mTenantName;
	}

	/** Set tenant name. */
	public void setTenantName(String tenantName) {
		mTenantName = tenantName;
	}

	/** Get reccurence type. */
	public RecurringType getRecurType() {
		return mRecurType;
	}

	/**
	 *	Set reccurence type.
	 *
	 *	@param recurType An enum of type RecurringType.
	 */
	public void setRecurType(RecurringType recurType) {
		mRecurType = recurType;
	}

	/** Get reccur frequency. */
	public int getFrequency() {
		return mFrequency;
	}

	/** Set reccur frequency. */
	public void setFrequency(int frequency) {
		mFrequency = frequency;
	}

	/** Get reccur occurrence. */
	public int getOccurrence() {
		return mOccurrence;
	}

	/** Set reccur occurrence. */
	public void setOccurrence(int occurrence) {
		mOccurrence = occurrence;
	}

	/** Get day of a month to reccur. */
	public int getDayOfMonth() {
		return mDayOfMonth;
	}

	/** Set day of a month to reccur. */
	public void setDayOfMonth(int dayOfMonth) {
		mDayOfMonth = dayOfMonth;
	}

	/** Get week of the month. */
	public int getWeekDayOfMonth() {
		return mWeekDayOfMonth;
	}

	/** Set week of the month. */
	public void setWeekDayOfMonth(int weekDayOfMonth) {
		mWeekDayOfMonth = weekDayOfMonth;
	}

	/** Get week day for a reccurance. */
	public String getWeekDay() {
		return mWeekDay;
	}

	/** Set week day for a reccurance. */
	public void setWeekDay(String weekDay) {
		mWeekDay = weekDay;
	}

	/** Determine if Monday is selected for an event. */
	public boolean isMondaySelected() {
		return mIsMondaySelected;
	}

	/**
	 *	Set if Monday is selected to reccur. True will set Monday as selected day for reccurance,
	 *	false will set Monday as unselected.
	 */
	public void setMondaySelected(boolean isMondaySelected) {
		mIsMondaySelected = isMondaySelected;
	}

	/** Determine if Tuedsay is selected for an event. */
	public boolean isTuesdaySelected() {
		return mIsTuesdaySelected;
	}

	/**
	 *	Set if Tuesday is selected to reccur. True will set Tuesday as selected day for reccurance,
	 *	false will set Tuesday as unselected.
	 */
	public void setTuesdaySelected(boolean isTuesdaySelected) {
		mIsTuesdaySelected = isTuesdaySelected;
	}

	/** Determine if Wednesday is selected for an event. */
	public boolean isWednesdaySelected() {
		return mIsWednesdaySelected;
	}

	/**
	 *	Set if Wednesday is selected to reccur. True will set Wednesday as selected day for reccurance,
	 *	false will set Wednesday as unselected.
	 */
	public void setWednesdaySelected(boolean isWednesdaySelected) {
		mIsWednesdaySelected = isWednesdaySelected;
	}

	/** Determine if Thursday is selected for an event. */
	public boolean isThursdaySelected() {
		return mIsThursdaySelected;
	}

	/**
	 *	Set if Thursday is selected to reccur. True will set Thursday as selected day for reccurance,
	 *	false will set Thursday as unselected.
	 */
	public void setThursdaySelected(boolean isThursdaySelected) {
		mIsThursdaySelected = isThursdaySelected;
	}

	/** Determine if Friday is selected for an event. */
	public boolean isFridaySelected() {
		return mIsFridaySelected;
	}

	/**
	 *	Set if Friday is selected to reccur. True will set Friday as selected day for reccurance,
	 *	false will set Friday as unselected.
	 */
	public void setFridaySelected(boolean isFridaySelected) {
		mIsFridaySelected = isFridaySelected;
	}

	/** Determine if Saturday is selected for an event. */
	public boolean isSaturdaySelected() {
		return mIsSaturdaySelected;
	}

	/**
	 *	Set if Saturday is selected to reccur. True will set Saturday as selected day for reccurance,
	 *	false will set Saturday as unselected.
	 */
	public void setSaturdaySelected(boolean isSaturdaySelected) {
		mIsSaturdaySelected = isSaturdaySelected;
	}

	/** Determine if Sunday is selected for an event. */
	public boolean isSundaySelected() {
		return mIsSundaySelected;
	}

	/**
	 *	Set if Sunday is selected to reccur. True will set Sunday as selected day for reccurance,
	 *	false will set Sunday as unselected.
	 */
	public void setSundaySelected(boolean isSundaySelected) {
		mIsSundaySelected = isSundaySelected;
	}

	/** Get reccurring year pattern. */
	public int getYearPattern() {
		return mYearPattern;
	}

	/** Set reccurring year pattern. */
	public void setYearPattern(int yearPattern) {
		mYearPattern = yearPattern;
	}

	/** Get reccurring year day of the month. */
	public int getYearDayOfMonth() {
		return mYearDayOfMonth;
	}

	/** Set reccurring year day of the month. */
	public void setYearDayOfMonth(int yearDayOfMonth) {
		mYearDayOfMonth = yearDayOfMonth;
	}

	/** Get reccurring week of the month. */
	public int getYearWeekOfMonth() {
		return mYearWeekOfMonth;
	}

	/** Set reccurring week of the month. */
	public void setYearWeekOfMonth(int yearWeekOfMonth) {
		mYearWeekOfMonth = yearWeekOfMonth;
	}

	/** Get reccurring day of the week. */
	public String getYearDayOfWeek() {
		return mYearDayOfWeek;
	}

	/** Set reccurring day of the week. */
	public void setYearDayOfWeek(String yearDayOfWeek) {
		mYearDayOfWeek = yearDayOfWeek;
	}

	/** Get reccurring month of the year. */
	public int getMonthOfYear() {
		return mMonthOfYear;
	}

	/** Set reccurring month of the year. */
	public void setMonthOfYear(int monthOfYear) {
		mMonthOfYear = monthOfYear;
	}

	/** Get guest image. */
	public String getImage() {
		return mImage;
	}

	/** Set guest image. */
	public void setImage(String image) {
		mImage = image;
	}

	/** Determine if user updated their image. */
	public boolean didUpdateImage() {
		return mDidUpdateImage;
	}

	/** Set whether or not a user updated their image. */
	public void setDidUpdateImage(boolean didUpdateImage) {
		mDidUpdateImage = didUpdateImage;
	}

    /** Get vehicles list. */
    public ArrayList<Vehicle> getVehicles() {
        return mVehicles;
    }

    /** Set vehicles. */
    public void setVehicles(ArrayList<Vehicle> vehicles) {
        // Clearing first makes this call replace rather than append, and a null or empty argument
        // leaves the guest with no vehicles. Only the list is copied; the Vehicle objects are
        // shared with the caller's list.
        mVehicles.clear();
        if (vehicles != null && vehicles.size() > 0) { //add new in its place, or empty list to clear
            mVehicles.addAll(vehicles);
        }
    }

    /** Add a vehicle to vehicle list. */
    public void addVehicle(Vehicle vehicle) {
        // A null vehicle is ignored instead of being added.
        if (vehicle != null) {
            mVehicles.add(vehicle);
        }
    }

	/** Get copy of authorized guest.  */
	@Override
	public AuthorizedGuest clone() {
		// A shallow copy built through the setters, so super.clone and Cloneable are not involved.
		// The clone gets its own vehicle list, but the Vehicle objects, the two Calendars and the
		// relation array are shared with this instance.
		AuthorizedGuest result = new AuthorizedGuest();
		result.setGuestId(mGuestId);
		result.setCode(mCode);
		result.setFirstName(mFirstName);
		result.setLastName(mLastName);
		result.setFullName(mFullName);
		result.setRelation(mRelation);
		result.setRelationList(mRelationList);
		result.setShouldAnnounceGuest(mShouldAnnounceGuest);
		result.setIsAuthorizedForKey(mIsAuthorizedForKey);
		result.setIsAuthorizedForLockoutAssist(mIsAuthorizedForLockoutAssist);
		result.setHasKey(mHasKey);
		result.setIsBlocked(mIsBlocked);
		result.setIsInactive(mIsInactive);
		result.setRecurringScheduledId(mRecurringScheduledId);
		result.setStartDate(mStartDate);
		result.setEndDate(mEndDate);
		result.setNotes(mNotes);
		result.setPropertyCode(mPropertyCode);
		result.setPropertyId(mPropertyId);
		result.setUnitCode(mUnitCode);
		result.setUnitId(mUnitId);
		result.setTenantId(mTenantId);
		result.setTenantName(mTenantName);
		result.setRecurType(mRecurType);
		result.setFrequency(mFrequency);
		result.setOccurrence(mOccurrence);
		result.setDayOfMonth(mDayOfMonth);
		result.setWeekDayOfMonth(mWeekDayOfMonth);
		result.setWeekDay(mWeekDay);
		result.setMondaySelected(mIsMondaySelected);
		result.setTuesdaySelected(mIsTuesdaySelected);
		result.setWednesdaySelected(mIsWednesdaySelected);
		result.setThursdaySelected(mIsThursdaySelected);
		result.setFridaySelected(mIsFridaySelected);
		result.setSaturdaySelected(mIsSaturdaySelected);
		result.setSundaySelected(mIsSundaySelected);
		result.setYearPattern(mYearPattern);
		result.setYearDayOfMonth(mYearDayOfMonth);
		result.setYearWeekOfMonth(mYearWeekOfMonth);
		result.setYearDayOfWeek(mYearDayOfWeek);
		result.setMonthOfYear(mMonthOfYear);
		result.setImage(mImage);
		// setVehicles copies into the clone's own final list, so adding or removing vehicles on
		// the clone leaves this guest's list untouched.
		result.setVehicles(mVehicles);
		return result;
	}

	@Override
	public boolean equals(Object a2)
	{
		boolean isEqual = true;
		//Check to see if they are references to the same object
		if (this == a2) {
			return true;
		}
		else
		{
			// A null argument fails instanceof and yields false; subclasses pass the check.
			if (a2 instanceof AuthorizedGuest)
			{
				AuthorizedGuest guestA2 = (AuthorizedGuest)a2;
				
				// The cheap primitive and enum comparisons run first, so the string and date
				// checks are reached only when those match. The vehicle count is compared here so
				// the per-index loop below can safely index the other list. Dates use
				// Calendar.equals, which also compares time zone and other calendar settings, so
				// the same instant in two zones counts as different. The relation list and the
				// image-updated flag take no part in equality.
				if(!(guestA2.getGuestId() == mGuestId &&
						guestA2.shouldAnnounceGuest() == mShouldAnnounceGuest &&
						guestA2.isAuthorizedForKey() == mIsAuthorizedForKey &&
						guestA2.isAuthorizedForLockoutAssist() == mIsAuthorizedForLockoutAssist &&
						guestA2.hasKey() == mHasKey &&
						guestA2.isBlocked() == mIsBlocked &&
						guestA2.isInactive() == mIsInactive &&
						guestA2.getRecurringScheduledId() == mRecurringScheduledId &&
						guestA2.getRecurType() == mRecurType &&
						guestA2.getFrequency() == mFrequency &&
						guestA2.getOccurrence() == mOccurrence &&
						guestA2.getDayOfMonth() == mDayOfMonth &&
						guestA2.getWeekDayOfMonth() == mWeekDayOfMonth &&
						guestA2.isMondaySelected() == mIsMondaySelected &&
						guestA2.isTuesdaySelected() == mIsTuesdaySelected &&
						guestA2.isWednesdaySelected() == mIsWednesdaySelected &&
						guestA2.isThursdaySelected() == mIsThursdaySelected &&
						guestA2.isFridaySelected() == mIsFridaySelected &&
						guestA2.isSaturdaySelected() == mIsSaturdaySelected &&
						guestA2.isSundaySelected() == mIsSundaySelected &&
						guestA2.getYearPattern() == mYearPattern &&
						guestA2.getYearDayOfMonth() == mYearDayOfMonth &&
						guestA2.getYearWeekOfMonth() == mYearWeekOfMonth &&
						guestA2.getMonthOfYear() == mMonthOfYear &&
						guestA2.getVehicles().size() == mVehicles.size() &&
						((guestA2.getStartDate() == null && mStartDate == null) ||
								(guestA2.getStartDate() != null &&
										guestA2.getStartDate().equals(mStartDate))) &&
						((guestA2.getEndDate() == null && mEndDate == null) ||
								(guestA2.getEndDate() != null &&
										guestA2.getEndDate().equals(mEndDate))) &&
						((guestA2.getCode() == null && mCode == null) ||
								(guestA2.getCode() != null &&
										guestA2.getCode().equals(mCode))) &&
						((guestA2.getFirstName() == null && mFirstName == null) ||
								(guestA2.getFirstName() != null &&
										guestA2.getFirstName().equals(mFirstName))) &&
						((guestA2.getLastName() == null && mLastName == null) ||
								(guestA2.getLastName() != null &&
										guestA2.getLastName().equals(mLastName))) &&
						((guestA2.getFullName() == null && mFullName == null) ||
								(guestA2.getFullName() != null &&
										guestA2.getFullName().equals(mFullName))) &&
						((guestA2.getRelation() == null && mRelation == null) ||
								(guestA2.getRelation() != null &&
										guestA2.getRelation().equals(mRelation))) &&
						((guestA2.getNotes() == null && mNotes == null) ||
								(guestA2.getNotes() != null &&
										guestA2.getNotes().equals(mNotes))) &&
						((guestA2.getPropertyCode() == null && mPropertyCode == null) ||
								(guestA2.getPropertyCode() != null &&
										guestA2.getPropertyCode().equals(mPropertyCode))) &&
						((guestA2.getPropertyId() == null && mPropertyId == null) ||
								(guestA2.getPropertyId() != null &&
										guestA2.getPropertyId().equals(mPropertyId))) &&
						((guestA2.getUnitCode() == null && mUnitCode == null) ||
								(guestA2.getUnitCode() != null &&
										guestA2.getUnitCode().equals(mUnitCode))) &&
						((guestA2.getUnitId() == null && mUnitId == null) ||
								(guestA2.getUnitId() != null &&
										guestA2.getUnitId().equals(mUnitId))) &&
						((guestA2.getTenantId() == null && mTenantId == null) ||
								(guestA2.getTenantId() != null &&
										guestA2.getTenantId().equals(mTenantId))) &&
						((guestA2.getTenantName() == null && mTenantName == null) ||
								(guestA2.getTenantName() != null &&
										guestA2.getTenantName().equals(mTenantName))) &&
						((guestA2.getWeekDay() == null && mWeekDay == null) ||
								(guestA2.getWeekDay() != null &&
										guestA2.getWeekDay().equals(mWeekDay))) &&
						((guestA2.getYearDayOfWeek() == null && mYearDayOfWeek == null) ||
								(guestA2.getYearDayOfWeek() != null &&
										guestA2.getYearDayOfWeek().equals(mYearDayOfWeek))) &&
						((guestA2.getImage() == null && mImage == null) ||
								(guestA2.getImage() != null &&
										guestA2.getImage().equals(mImage)))))
				{
					isEqual = false;
				}
				
				// Skipped once any field differs, so the loop only runs when both vehicle lists
				// are known to have the same length.
				if(isEqual)
				{
					// Vehicles are compared position by position through Vehicle.equals, so the
					// same vehicles in a different order make two guests unequal.
					for(int i = 0; i < mVehicles.size(); i++)
					{
						if(!(mVehicles.get(i).equals((guestA2.getVehicles().get(i)))))
						{
							isEqual = false;
							break;
						}
					}
				}
			}
			else
			{
				isEqual = false;
			}
		}
		return isEqual;
	}
}
