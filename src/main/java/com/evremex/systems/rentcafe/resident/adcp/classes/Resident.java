/*
 * Holds one resident's profile as a mutable, serializable bean of plain fields, each read and
 * written only through its getter and setter. clone() builds a fresh Resident through the
 * constructor and pushes values across with the setters. Address and the four vehicle slots go
 * through their own clone() rather than sharing the reference, while Strings, primitives, the
 * Common values and the lease Calendars are handed over as they are. equals() first compares
 * primitives and Common values with != and stops at the first mismatch. It then compares Strings,
 * dates, the address and the vehicles with a null-tolerant equals check.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.Serializable;
import java.util.Calendar;

public class Resident implements Serializable {
	
	/**
	 * Instances serialized under one value of this id fail to deserialize once it changes;
	 * serializing a Resident also needs Address, Vehicle and the Common types it holds to be
	 * serializable.
	 */
	private static final long serialVersionUID = 1L;
	
	// Resident info
	private String mResidentId = "";
	/**
	 * String fields start as "" rather than null, so getters return an empty string until a setter
	 * runs; the setters do no checks and will store null.
	 */
	private String mPropertyId = "";
	private String mUnitId = "";
	private String mUnitCode = "";
	/**
	 * Stays 0 until setDueDay is called; nothing in this class limits its range.
	 */
	private int mDueDay = 0;
	private String mFirstName = "";
	private String mLastName = "";
	/**
	 * Both lease dates start null, so getLeaseFromDate and getLeaseToDate can return null on a
	 * fresh instance.
	 */
	private Calendar mLeaseFromDate = null;
	private Calendar mLeaseToDate = null;
	
	// Address
	private Address mAddress = new Address();
	
	// Resident Email
	private String mEmail = "";
	
	// Residen phone numbers
	private String mPhone1 = "";
	private String mPhone2 = "";
	private String mPhone3 = "";
	
	// Resident phone numbers labels
	private String mPhoneLabel1 = "";
	private String mPhoneLabel2 = "";
	private String mPhoneLabel3 = "";
	
	// Resident SMS Info
	private String mSMSPhoneNumber = "";
    /**
     * A fresh resident has the SMS option hidden and is not opted out of SMS.
     */
    private boolean mHideSMSOption = true;
    private boolean mIsOptOutOfSMS = false;
	
	// Resident Vehicles
	private Vehicle mVehicle1 = new Vehicle();
	/**
	 * Like mAddress, every vehicle slot starts as its own empty object, which lets clone() and
	 * equals() call methods on it without a null check.
	 */
	private Vehicle mVehicle2 = new Vehicle();
	private Vehicle mVehicle3 = new Vehicle();
	private Vehicle mVehicle4 = new Vehicle();
	
	// Preferred method of contact
	private Common.ProfilePreferredMethodOfContact mPreferredMoC = Common.ProfilePreferredMethodOfContact.Undefine;

    // Wall
    private boolean mAllowPMsFromWall;
    /**
     * These wall fields have no initializer, so the booleans start false and mWallDisplayName
     * starts null, unlike the other Strings; equals() handles that null.
     */
    private boolean mSubscribeToEmails;
    private boolean mSubscribeToVoiceCalls;
    private String mWallDisplayName;

    // Concierge
    private Common.ProfilePMEmailDigest mPMEmailDigest = Common.ProfilePMEmailDigest.None;

    // ShouldUpdateConciergePreferenceFlag
    private boolean mShouldUpdateConciergePreferenceEmail = false;

    // UB
    private boolean mIsUBProperty = false;
    /**
     * The current and default statement types are kept as two fields, both starting Unknown, and
     * equals() compares each of them.
     */
    private Common.ProfileUBStatementType mUBStatementType = Common.ProfileUBStatementType.Unknown;
    private Common.ProfileUBStatementType mUBStatementTypeDefault = Common.ProfileUBStatementType.Unknown;
    /**
     * Starts false and only changes through setHasChangedUBStatementType.
     */
    private boolean mHasChangedUBStatementType = false;

    // Mobile Notification
    private boolean mSubscribeToEventsNotification = true;
    /**
     * The three notification subscriptions start true, so a new resident counts as subscribed
     * until a setter clears them.
     */
    private boolean mSubscribeToAnnouncementNotification = true;
    private boolean mSubscribeToBulletinBoardNotification = true;

    /**
     * Starts as "", like the other profile Strings.
     */
    private String mProfileUrl = "";
    private boolean mHideLeaseInfo = false;
    private boolean mHideVehicleInfo = false;
    /**
     * These option flags all start false and are set only through their setters.
     */
    private boolean mIsManageOccupantsEnabled = false;
    private boolean mIsWaitlistOfferEnabled = false;
    private boolean mIsUnitTransferEnabled = false;
    private boolean mIsEarlyMoveOutEnabled = false;
    private boolean mHideLeaseTerm = false;
	private String mNickName = "";

	/**
	 * Leaves every field at its declared starting value.
	 */
	public Resident() {
		// Assigns the same value the field initializer already gave.
		mPreferredMoC = Common.ProfilePreferredMethodOfContact.Undefine;
	}
	
	//
	// Getters & Setters
	//

	public String getResidentId() {
		return mResidentId;
	}

	public void setResidentId(final String residentId) {
		this.mResidentId = residentId;
	}

	public String getPropertyId() {
		return mPropertyId;
	}

	public void setPropertyId(final String propertyId) {
		this.mPropertyId = propertyId;
	}

	public String getUnitId() {
		return mUnitId;
	}

	public void setUnitId(final String unitId) {
		this.mUnitId = unitId;
	}

	public String getUnitCode() {
		return mUnitCode;
	}

	public void setUnitCode(final String unitCode) {
		this.mUnitCode = unitCode;
	}

	public int getDueDay() {
		return mDueDay;
	}

	public void setDueDay(final int dueDay) {
		this.mDueDay = dueDay;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(final String firstName) {
		this.mFirstName = firstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(final String lastName) {
		this.mLastName = lastName;
	}

	/**
	 * Returns the stored Calendar itself, not a copy, so changing it also changes this resident
	 * and any clone that shares it.
	 */
	public Calendar getLeaseFromDate() {
		return mLeaseFromDate;
	}

	public void setLeaseFromDate(final Calendar leaseFormDate) {
		this.mLeaseFromDate = leaseFormDate;
	}

	public Calendar getLeaseToDate() {
		return mLeaseToDate;
	}

	public void setLeaseToDate(final Calendar leaseToDate) {
		this.mLeaseToDate = leaseToDate;
	}

	/**
	 * Returns the live Address object; edits made through it change this resident directly.
	 */
	public Address getAddress() {
		return mAddress;
	}

	/**
	 * Accepts null, but clone() calls mAddress.clone() and would then throw NullPointerException.
	 */
	public void setAddress(final Address address) {
		this.mAddress = address;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(final String email) {
		this.mEmail = email;
	}

	public String getPhone1() {
		return mPhone1;
	}

	public void setPhone1(final String phone1) {
		this.mPhone1 = phone1;
	}

	public String getPhone2() {
		return mPhone2;
	}

	public void setPhone2(final String phone2) {
		this.mPhone2 = phone2;
	}

	public String getPhone3() {
		return mPhone3;
	}

	public void setPhone3(final String phone3) {
		this.mPhone3 = phone3;
	}

	public String getPhoneLabel1() {
		return mPhoneLabel1;
	}

	public void setPhoneLabel1(final String phoneLabel1) {
		this.mPhoneLabel1 = phoneLabel1;
	}

	public String getPhoneLabel2() {
		return mPhoneLabel2;
	}

	public void setPhoneLabel2(final String phoneLabel2) {
		this.mPhoneLabel2 = phoneLabel2;
	}

	public String getPhoneLabel3() {
		return mPhoneLabel3;
	}

	public void setPhoneLabel3(final String phoneLabel3) {
		this.mPhoneLabel3 = phoneLabel3;
	}

	public String getSMSPhoneNumber() {
		return mSMSPhoneNumber;
	}

	public void setSMSPhoneNumber(final String smsPhoneNumber) {
		this.mSMSPhoneNumber = smsPhoneNumber;
	}

	public boolean isOptOutOfSMS() {
		return this.mIsOptOutOfSMS;
	}

	public void setIsOptOutOfSMS(final boolean isOptOutOfSMS) {
		this.mIsOptOutOfSMS = isOptOutOfSMS;
	}

	/**
	 * True by default, because mHideSMSOption starts true.
	 */
	public boolean hideSMSOption() {
		return mHideSMSOption;
	}

	public void setHideSMSOption(final boolean hideSMSOption) {
		this.mHideSMSOption = hideSMSOption;
	}

	/**
	 * Returns the live Vehicle in slot 1; the same holds for slots 2 to 4.
	 */
	public Vehicle getVehicle1() {
		return mVehicle1;
	}

	/**
	 * Accepts null, though clone() needs every vehicle slot to be non-null to avoid a
	 * NullPointerException.
	 */
	public void setVehicle1(final Vehicle vehicle1) {
		this.mVehicle1 = vehicle1;
	}

	public Vehicle getVehicle2() {
		return mVehicle2;
	}

	public void setVehicle2(final Vehicle vehicle2) {
		this.mVehicle2 = vehicle2;
	}

	public Vehicle getVehicle3() {
		return mVehicle3;
	}

	public void setVehicle3(final Vehicle vehicle3) {
		this.mVehicle3 = vehicle3;
	}

	public Vehicle getVehicle4() {
		return mVehicle4;
	}

	public void setVehicle4(final Vehicle vehicle4) {
		this.mVehicle4 = vehicle4;
	}

	/**
	 * equals() compares this value with != (by reference), so two residents match only when they
	 * hold the same constant.
	 */
	public Common.ProfilePreferredMethodOfContact getPreferredMoC() {
		return mPreferredMoC;
	}

	public void setPreferredMoC(Common.ProfilePreferredMethodOfContact newPreferredMoC) {
		this.mPreferredMoC = newPreferredMoC;
	}
	
	public boolean allowPMsFromWall() {
		return mAllowPMsFromWall;
	}

	public void setAllowPMsFromWall(boolean allowPMsFromWall) {
		this.mAllowPMsFromWall = allowPMsFromWall;
	}

	public boolean isSubscribeToEmails() {
		return mSubscribeToEmails;
	}

	public void setSubscribeToEmails(boolean subscribeToEmails) {
		this.mSubscribeToEmails = subscribeToEmails;
	}

	public boolean isSubscribeToVoiceCalls() {
		return mSubscribeToVoiceCalls;
	}

	public void setSubscribeToVoiceCalls(boolean subscribeToVoiceCalls) {
		this.mSubscribeToVoiceCalls = subscribeToVoiceCalls;
	}

	/**
	 * Can return null, since mWallDisplayName has no initializer.
	 */
	public String getWallDisplayName() {
		return mWallDisplayName;
	}

	public void setWallDisplayName(String wallDisplayName) {
		this.mWallDisplayName = wallDisplayName;
	}

	public Common.ProfilePMEmailDigest getPMEmailDigest() {
		return mPMEmailDigest;
	}

	public void setPMEmailDigest(Common.ProfilePMEmailDigest pMEmailDigest) {
		this.mPMEmailDigest = pMEmailDigest;
	}

	public boolean shouldUpdateConciergePreferenceEmail() {
		return mShouldUpdateConciergePreferenceEmail;
	}

	public void setShouldUpdateConciergePreferenceEmail(
			final boolean shouldUpdateConciergePreferenceEmail) {
		this.mShouldUpdateConciergePreferenceEmail = shouldUpdateConciergePreferenceEmail;
	}


    public boolean isUBProperty() {
        return mIsUBProperty;
    }

    public void setIsUBProperty(boolean isUBProperty) {
        this.mIsUBProperty = isUBProperty;
    }

    public Common.ProfileUBStatementType getUBStatementType() {
        return mUBStatementType;
    }

    public void setUBStatementType(Common.ProfileUBStatementType UBStatementType) {
        this.mUBStatementType = UBStatementType;
    }

    public Common.ProfileUBStatementType getUBStatementTypeDefault() {
        return mUBStatementTypeDefault;
    }

    public void setUBStatementTypeDefault(Common.ProfileUBStatementType UBStatementTypeDefault) {
        this.mUBStatementTypeDefault = UBStatementTypeDefault;
    }

    public boolean hasChangedUBStatementType() {
        return mHasChangedUBStatementType;
    }

    public void setHasChangedUBStatementType(boolean hasChangedUBStatementType) {
        this.mHasChangedUBStatementType = hasChangedUBStatementType;
    }

    /**
     * Subscribe to Mobile Notification
     */
    public boolean isSubscribeToEventsNotification() {
        // Returns true until setSubscribeToEventsNotification(false) is called.
        return mSubscribeToEventsNotification;
    }

    public void setSubscribeToEventsNotification(final boolean subscribeToEventsNotification) {
        this.mSubscribeToEventsNotification = subscribeToEventsNotification;
    }

    public boolean isSubscribeToAnnouncementNotification() {
        return mSubscribeToAnnouncementNotification;
    }

    public void setSubscribeToAnnouncementNotification(final boolean subscribeToAnnouncementNotification) {
        this.mSubscribeToAnnouncementNotification = subscribeToAnnouncementNotification;
    }

    public boolean isSubscribeToBulletinBoardNotification() {
        return mSubscribeToBulletinBoardNotification;
    }

    public void setSubscribeToBulletinBoardNotification(final boolean subscribeToBulletinBoardNotification) {
        this.mSubscribeToBulletinBoardNotification = subscribeToBulletinBoardNotification;
    }

    public String getProfileUrl() {
        return mProfileUrl;
    }

    public void setProfileUrl(final String profileUrl) {
        this.mProfileUrl = profileUrl;
    }

    //
    // Options
    //
    public boolean hideLeaseInfo() {
        // These option getters report flags that start false.
        return mHideLeaseInfo;
    }

    public void setHideLeaseInfo(final boolean hideLeaseInfo) {
        this.mHideLeaseInfo = hideLeaseInfo;
    }

    public boolean hideVehicleInfo() {
        return mHideVehicleInfo;
    }

    public void setHideVehicleInfo(final boolean hideVehicleInfo) {
        this.mHideVehicleInfo = hideVehicleInfo;
    }

    public boolean isManageOccupantsEnabled() {
        return mIsManageOccupantsEnabled;
    }

    public void setManageOccupantsEnabled(final boolean value) {
        this.mIsManageOccupantsEnabled = value;
    }

    public boolean isWaitlistOfferEnabled() {
        return mIsWaitlistOfferEnabled;
    }

    public void setWaitlistOfferEnabled(final boolean value) {
        this.mIsWaitlistOfferEnabled = value;
    }

    public boolean isUnitTransferEnabled() {
        return mIsUnitTransferEnabled;
    }

    public void setUnitTransferEnabled(final boolean value) {
        this.mIsUnitTransferEnabled = value;
    }

    public boolean isEarlyMoveOutEnabled() {
        return mIsEarlyMoveOutEnabled;
    }

    public void setEarlyMoveOutEnabled(final boolean value) {
        this.mIsEarlyMoveOutEnabled = value;
    }

    public boolean hideLeaseTerm() {
        return mHideLeaseTerm;
    }

    public void setHideLeaseTerm(final boolean value) {
        this.mHideLeaseTerm = value;
    }

    /**
     * Returns "" until a nickname is set.
     */
    public String getNickName() {
        return mNickName;
    }

    public void setNickName(final String nickName) {
        this.mNickName = nickName;
    }

    //
    //
    // Generic members
    //
	@Override
	public Resident clone() {
		// The copy starts from the constructor's values, so any field not set below keeps its
		// starting value.
		final Resident resident = new Resident();
		
		resident.setResidentId(this.mResidentId);
		resident.setPropertyId(this.mPropertyId);
		resident.setUnitId(this.mUnitId);
		resident.setUnitCode(this.mUnitCode);
		resident.setDueDay(this.mDueDay);
		resident.setFirstName(this.mFirstName);
		resident.setLastName(this.mLastName);
		// Calendar is mutable and is passed by reference here, so the copy and the original share
		// both lease date objects.
		resident.setLeaseFromDate(this.mLeaseFromDate);
		resident.setLeaseToDate(this.mLeaseToDate);
		
		// Requires mAddress to be non-null; it is cloned instead of being shared.
		resident.setAddress(this.mAddress.clone());
		
		resident.setEmail(this.mEmail);
		
		resident.setPhone1(this.mPhone1);
		resident.setPhone2(this.mPhone2);
		resident.setPhone3(this.mPhone3);

		resident.setPhoneLabel1(this.mPhoneLabel1);
		resident.setPhoneLabel2(this.mPhoneLabel2);
		resident.setPhoneLabel3(this.mPhoneLabel3);

		resident.setHideSMSOption(this.mHideSMSOption);
		resident.setSMSPhoneNumber(this.mSMSPhoneNumber);
		resident.setIsOptOutOfSMS(this.mIsOptOutOfSMS);
		
		// Each of the four vehicles is cloned separately, and every slot must be non-null.
		resident.setVehicle1(this.mVehicle1.clone());
		resident.setVehicle2(this.mVehicle2.clone());
		resident.setVehicle3(this.mVehicle3.clone());
		resident.setVehicle4(this.mVehicle4.clone());
		
		// The Common values are assigned as references, not rebuilt.
		resident.setPreferredMoC(this.mPreferredMoC);
		
		resident.setAllowPMsFromWall(this.mAllowPMsFromWall);
		resident.setSubscribeToEmails(this.mSubscribeToEmails);
		resident.setSubscribeToVoiceCalls(this.mSubscribeToVoiceCalls);
		resident.setWallDisplayName(this.mWallDisplayName);
		resident.setPMEmailDigest(this.mPMEmailDigest);

        resident.setIsUBProperty(this.mIsUBProperty);
        resident.setUBStatementType(this.mUBStatementType);
        resident.setUBStatementTypeDefault(this.mUBStatementTypeDefault);

        resident.setSubscribeToEventsNotification(this.mSubscribeToEventsNotification);
        resident.setSubscribeToAnnouncementNotification(this.mSubscribeToAnnouncementNotification);
        resident.setSubscribeToBulletinBoardNotification(this.mSubscribeToBulletinBoardNotification);

        resident.setProfileUrl(this.mProfileUrl);

        resident.setHideLeaseInfo(mHideLeaseInfo);
        resident.setHideVehicleInfo(mHideVehicleInfo);
        resident.setManageOccupantsEnabled(mIsManageOccupantsEnabled);
        resident.setWaitlistOfferEnabled(mIsWaitlistOfferEnabled);
        resident.setUnitTransferEnabled(mIsUnitTransferEnabled);
        resident.setEarlyMoveOutEnabled(mIsEarlyMoveOutEnabled);
        resident.setHideLeaseTerm(mHideLeaseTerm);
		resident.setNickName(this.mNickName);
		
		// The new instance shares no Address or Vehicle reference with this one.
		return resident;
	}
	
	@Override
	public boolean equals(final Object other) {
		
		// Comparing an object with itself returns true at once, without checking any field.
		if (this == other) {
			return true;
		}

		// instanceof is false for null, so equals(null) returns false; subclasses of Resident pass
		// this check.
		if ((other instanceof Resident) == false) {
			return false;
		}
		
		final Resident resident = (Resident) other;
		
		// Primitive and reference-compared fields are checked first, and the method returns false
		// at the first one that differs.
		if (resident.getDueDay() != this.mDueDay) {
			return false;
		}
				
		if (resident.hideSMSOption() != this.mHideSMSOption) {
			return false;
		}

		if (resident.isOptOutOfSMS() != this.mIsOptOutOfSMS) {
			return false;
		}
		
		// Common values are compared with !=, so only the same instance counts as equal.
		if (resident.getPreferredMoC() != this.mPreferredMoC) {
			return false;
		}

		if (resident.getPMEmailDigest() != this.mPMEmailDigest) {
			return false;
		}
		
		if (resident.isSubscribeToEmails() != this.mSubscribeToEmails) {
			return false;
		}
		
		if (resident.isSubscribeToVoiceCalls() != this.mSubscribeToVoiceCalls) {
			return false;
		}
		
		if (resident.allowPMsFromWall() != this.mAllowPMsFromWall) {
			return false;
		}
		
		if (resident.isUBProperty() != this.mIsUBProperty) {
			return false;
		}

		if (resident.getUBStatementType() != this.mUBStatementType) {
			return false;
		}

		if (resident.getUBStatementTypeDefault() != this.mUBStatementTypeDefault) {
			return false;
		}

        if (resident.isSubscribeToAnnouncementNotification() != this.mSubscribeToAnnouncementNotification) {
            return false;
        }
        if (resident.isSubscribeToEventsNotification() != this.mSubscribeToEventsNotification) {
            return false;
        }
        if (resident.isSubscribeToBulletinBoardNotification() != this.mSubscribeToBulletinBoardNotification) {
            return false;
        }

        if (resident.hideLeaseInfo() != this.mHideLeaseInfo) {
            return false;
        }
        if (resident.hideVehicleInfo() != this.mHideVehicleInfo) {
            return false;
        }
        if (resident.isManageOccupantsEnabled() != this.mIsManageOccupantsEnabled) {
            return false;
        }
        if (resident.isWaitlistOfferEnabled() != this.mIsWaitlistOfferEnabled) {
            return false;
        }
        if (resident.isUnitTransferEnabled() != this.mIsUnitTransferEnabled) {
            return false;
        }
        if (resident.isEarlyMoveOutEnabled() != this.mIsEarlyMoveOutEnabled) {
            return false;
        }
        if (resident.hideLeaseTerm() != this.mHideLeaseTerm) {
            return false;
        }

		// Null-tolerant check used for every object field below: when both are null the field is
		// skipped; otherwise the other value must be non-null and equal to this one. For example,
		// other "A" against this null gives "A".equals(null), which is false; other null against
		// this "A" fails the non-null test; both "A" passes.
		if ((resident.getResidentId() == null && this.mResidentId == null) == false) {			
			if ((resident.getResidentId() != null && resident.getResidentId().equals(this.mResidentId)) == false) {
				return false;
			}
		}

		if ((resident.getPropertyId() == null && this.mPropertyId == null) == false) {			
			if ((resident.getPropertyId() != null && resident.getPropertyId().equals(this.mPropertyId)) == false) {
				return false;
			}
		}

		if ((resident.getUnitId() == null && this.mUnitId == null) == false) {			
			if ((resident.getUnitId() != null && resident.getUnitId().equals(this.mUnitId)) == false) {
				return false;
			}
		}

		if ((resident.getUnitCode() == null && this.mUnitCode == null) == false) {			
			if ((resident.getUnitCode() != null && resident.getUnitCode().equals(this.mUnitCode)) == false) {
				return false;
			}
		}

		if ((resident.getFirstName() == null && this.mFirstName == null) == false) {			
			if ((resident.getFirstName() != null && resident.getFirstName().equals(this.mFirstName)) == false) {
				return false;
			}
		}

		if ((resident.getLastName() == null && this.mLastName == null) == false) {			
			if ((resident.getLastName() != null && resident.getLastName().equals(this.mLastName)) == false) {
				return false;
			}
		}

		// Calendar.equals compares both the time value and the calendar's settings, such as the
		// time zone, so the same instant held in two zones counts as different.
		if ((resident.getLeaseFromDate() == null && this.mLeaseFromDate == null) == false) {			
			if ((resident.getLeaseFromDate() != null && resident.getLeaseFromDate().equals(this.mLeaseFromDate)) == false) {
				return false;
			}
		}

		if ((resident.getLeaseToDate() == null && this.mLeaseToDate == null) == false) {			
			if ((resident.getLeaseToDate() != null && resident.getLeaseToDate().equals(this.mLeaseToDate)) == false) {
				return false;
			}
		}

		if ((resident.getEmail() == null && this.mEmail == null) == false) {			
			if ((resident.getEmail() != null && resident.getEmail().equals(this.mEmail)) == false) {
				return false;
			}
		}

		if ((resident.getPhone1() == null && this.mPhone1 == null) == false) {			
			if ((resident.getPhone1() != null && resident.getPhone1().equals(this.mPhone1)) == false) {
				return false;
			}
		}

		if ((resident.getPhone2() == null && this.mPhone2 == null) == false) {			
			if ((resident.getPhone2() != null && resident.getPhone2().equals(this.mPhone2)) == false) {
				return false;
			}
		}

		if ((resident.getPhone3() == null && this.mPhone3 == null) == false) {			
			if ((resident.getPhone3() != null && resident.getPhone3().equals(this.mPhone3)) == false) {
				return false;
			}
		}

		if ((resident.getPhoneLabel1() == null && this.mPhoneLabel1 == null) == false) {			
			if ((resident.getPhoneLabel1() != null && resident.getPhoneLabel1().equals(this.mPhoneLabel1)) == false) {
				return false;
			}
		}

		if ((resident.getPhoneLabel2() == null && this.mPhoneLabel2 == null) == false) {			
			if ((resident.getPhoneLabel2() != null && resident.getPhoneLabel2().equals(this.mPhoneLabel2)) == false) {
				return false;
			}
		}

		if ((resident.getPhoneLabel3() == null && this.mPhoneLabel3 == null) == false) {			
			if ((resident.getPhoneLabel3() != null && resident.getPhoneLabel3().equals(this.mPhoneLabel3)) == false) {
				return false;
			}
		}

		if ((resident.getSMSPhoneNumber() == null && this.mSMSPhoneNumber == null) == false) {			
			if ((resident.getSMSPhoneNumber() != null && resident.getSMSPhoneNumber().equals(this.mSMSPhoneNumber)) == false) {
				return false;
			}
		}

		// Equality here depends on Address.equals, called on the other resident's address.
		if ((resident.getAddress() == null && this.mAddress == null) == false) {			
			if ((resident.getAddress() != null && resident.getAddress().equals(this.mAddress)) == false) {
				return false;
			}
		}

		// Each vehicle slot is compared with Vehicle.equals, slot by slot, so the same vehicles in
		// a different slot order do not match.
		if ((resident.getVehicle1() == null && this.mVehicle1 == null) == false) {			
			if ((resident.getVehicle1() != null && resident.getVehicle1().equals(this.mVehicle1)) == false) {
				return false;
			}
		}

		if ((resident.getVehicle2() == null && this.mVehicle2 == null) == false) {			
			if ((resident.getVehicle2() != null && resident.getVehicle2().equals(this.mVehicle2)) == false) {
				return false;
			}
		}

		if ((resident.getVehicle3() == null && this.mVehicle3 == null) == false) {			
			if ((resident.getVehicle3() != null && resident.getVehicle3().equals(this.mVehicle3)) == false) {
				return false;
			}
		}

		if ((resident.getVehicle4() == null && this.mVehicle4 == null) == false) {			
			if ((resident.getVehicle4() != null && resident.getVehicle4().equals(this.mVehicle4)) == false) {
				return false;
			}
		}

		// On fresh instances both sides are null, which the first test treats as a match.
		if ((resident.getWallDisplayName() == null && this.mWallDisplayName == null) == false) {			
			if ((resident.getWallDisplayName() != null && resident.getWallDisplayName().equals(this.mWallDisplayName)) == false) {
				return false;
			}
		}

		if ((resident.getProfileUrl() == null && this.mProfileUrl == null) == false) {
			if ((resident.getProfileUrl() != null && resident.getProfileUrl().equals(this.mProfileUrl)) == false) {
				return false;
			}
		}

		if ((resident.getNickName() == null && this.mNickName == null) == false) {
			if ((resident.getNickName() != null && resident.getNickName().equals(this.mNickName)) == false) {
				return false;
			}
		}

		// Reached only when every field checked above matched.
		return true;
	}
}
