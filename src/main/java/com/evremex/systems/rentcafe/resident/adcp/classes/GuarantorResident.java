/*
 * Carries one guarantor's person, contact, location, lease and status data as a serializable bean
 * that is filled through setters and read back through getters. Only the name getters shape their
 * output: they trim the stored value and turn null into an empty string. getFullName builds its
 * result from those two getters. Every other getter returns the stored value unchanged, so callers
 * must handle any null a setter was given.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.Calendar;

public class GuarantorResident implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	
	/**
	 * String fields start as empty strings and numeric ids as 0, so an unfilled object reads as
	 * blank rather than null until a setter passes null.
	 */
	private String				mFirstName			= "";
	private String				mLastName			= "";
	private String				mEmail				= "";
	private String				mPhone				= "";
	private String				mAddress			= "";
	private String				mCity				= "";
	private String				mState				= "";
	private long				mExtHmyPerson		= 0;
	private long				mTenantId			= 0;
	private long				mPropertyId			= 0;
	private long				mUnitId				= 0;
	private String				mUnitCode			= "";
	private long				mRoomId				= 0;
	private String				mRoomCode			= "";
	private long				mBedId				= 0;
	private String				mBedCode			= "";
	private long				mResId				= 0;
	private String				mResCode			= "";
	private long				mPrimaryResId		= 0;
	private String				mPrimaryResCode		= "";
	private boolean				mIsPrimaryResident	= false;
	private boolean				mIsLessee			= false;
	/**
	 * Lease dates are kept as plain strings, while move-in and move-out dates are Calendar
	 * objects; no parsing or format check happens here.
	 */
	private String				mLeaseFromDate		= "";
	private String				mLeaseToDate		= "";
	/**
	 * The due day is an int stored as given; nothing limits it to a day-of-month range, and 0 is
	 * the unset default.
	 */
	private int					mDueDay				= 0;
	/**
	 * Both move dates default to null, so readers must check for null before using them.
	 */
	private Calendar			mMoveInDate			= null;
	private Calendar			mMoveOutDate		= null;
	private long				mPmUserExId			= 0;
	private long				mPmUserExResXRefId	= 0;
	private String				mTenantStatus		= "";
	private String				mStatus				= "";
	
	public String getFirstName()
	{
		// Returns a trimmed copy, so whitespace around the stored name never reaches callers, and
		// a null name reads as an empty string.
		if (mFirstName == null)
		{
			return "";
		} else
		{
			return mFirstName.trim();
		}
	}
	
	public void setFirstName(String firstName)
	{
		// The raw value is stored untrimmed; trimming happens only on read.
		this.mFirstName = firstName;
	}
	
	public String getLastName()
	{
		if (mLastName == null)
		{
			return "";
		} else
		{
			return mLastName.trim();
		}
	}
	
	public void setLastName(String lastName)
	{
		this.mLastName = lastName;
	}
	
	/**
	 * Joins the trimmed first and last names, with one space only when both are non-empty. For
	 * example, first "  Ann " and last "Lee" give "Ann Lee", a null first name with last "Lee"
	 * gives "Lee", and two blank names give an empty string.
	 */
	public String getFullName()
	{
		StringBuilder name = new StringBuilder();
		
		if (this.getFirstName().length() > 0)
		{
			name.append(this.getFirstName());
		}
		
		if (this.getLastName().length() > 0)
		{
			if (name.length() > 0)
			{
				name.append(" ");
			}
			
			name.append(this.getLastName());
		}
		
		return name.toString();
	}
	
	public String getEmail()
	{
		return mEmail;
	}
	
	public void setEmail(String email)
	{
		this.mEmail = email;
	}
	
	public String getPhone()
	{
		return mPhone;
	}
	
	public void setPhone(String phone)
	{
		this.mPhone = phone;
	}
	
	public String getAddress()
	{
		return mAddress;
	}
	
	public void setAddress(String address)
	{
		this.mAddress = address;
	}
	
	public String getCity()
	{
		return mCity;
	}
	
	public void setCity(String city)
	{
		this.mCity = city;
	}
	
	public String getState()
	{
		return mState;
	}
	
	public void setState(String state)
	{
		this.mState = state;
	}
	
	public long getExtHmyPerson()
	{
		return mExtHmyPerson;
	}
	
	public void setExtHmyPerson(long extHmyPerson)
	{
		this.mExtHmyPerson = extHmyPerson;
	}
	
	public long getTenantId()
	{
		return mTenantId;
	}
	
	public void setTenantId(long tenantId)
	{
		this.mTenantId = tenantId;
	}
	
	public long getPropertyId()
	{
		return mPropertyId;
	}
	
	public void setPropertyId(long propertyId)
	{
		this.mPropertyId = propertyId;
	}
	
	public long getUnitId()
	{
		return mUnitId;
	}
	
	public void setUnitId(long unitId)
	{
		this.mUnitId = unitId;
	}
	
	public String getUnitCode()
	{
		return mUnitCode;
	}
	
	public void setUnitCode(String unitId)
	{
		this.mUnitCode = unitId;
	}
	
	public long getRoomId()
	{
		return mRoomId;
	}
	
	public void setRoomId(long roomId)
	{
		this.mRoomId = roomId;
	}
	
	public String getRoomCode()
	{
		return mRoomCode;
	}
	
	public void setRoomCode(String roomId)
	{
		this.mRoomCode = roomId;
	}
	
	public long getBedId()
	{
		return mBedId;
	}
	
	public void setBedId(long bedId)
	{
		this.mBedId = bedId;
	}
	
	public String getBedCode()
	{
		return mBedCode;
	}
	
	public void setBedCode(String bedId)
	{
		this.mBedCode = bedId;
	}
	
	public long getResId()
	{
		return mResId;
	}
	
	public void setResId(long resId)
	{
		this.mResId = resId;
	}
	
	public String getResCode()
	{
		return mResCode;
	}
	
	public void setResCode(String resId)
	{
		this.mResCode = resId;
	}
	
	public long getPrimaryResId()
	{
		return mPrimaryResId;
	}
	
	public void setPrimaryResId(long primaryResId)
	{
		this.mPrimaryResId = primaryResId;
	}
	
	public String getPrimaryResCode()
	{
		return mPrimaryResCode;
	}
	
	public void setPrimaryResCode(String primaryResId)
	{
		this.mPrimaryResCode = primaryResId;
	}
	
	/**
	 * The primary-resident and lessee flags are independent booleans that default to false;
	 * nothing here ties them to the primary resident id or code fields.
	 */
	public boolean isPrimaryResident()
	{
		return mIsPrimaryResident;
	}
	
	public void setPrimaryResident(boolean isPrimaryResident)
	{
		this.mIsPrimaryResident = isPrimaryResident;
	}
	
	public boolean isLessee()
	{
		return mIsLessee;
	}
	
	public void setLessee(boolean isLessee)
	{
		this.mIsLessee = isLessee;
	}
	
	public String getLeaseFromDate()
	{
		return mLeaseFromDate;
	}
	
	public void setLeaseFromDate(String leaseFrom)
	{
		this.mLeaseFromDate = leaseFrom;
	}
	
	public String getLeaseToDate()
	{
		return mLeaseToDate;
	}
	
	public void setLeaseToDate(String leaseTo)
	{
		this.mLeaseToDate = leaseTo;
	}
	
	public int getDueDay()
	{
		return mDueDay;
	}
	
	public void setDueDay(int dueDay)
	{
		this.mDueDay = dueDay;
	}
	
	/**
	 * Returns the stored Calendar itself, so changing it through the result changes this object's
	 * move-in date; the same holds for the move-out date and for both setters.
	 */
	public Calendar getMoveInDate()
	{
		return mMoveInDate;
	}
	
	public void setMoveInDate(Calendar moveInDate)
	{
		this.mMoveInDate = moveInDate;
	}
	
	public Calendar getMoveOutDate()
	{
		return mMoveOutDate;
	}
	
	public void setMoveOutDate(Calendar moveOutDate)
	{
		this.mMoveOutDate = moveOutDate;
	}
	
	public long getPmUserExId()
	{
		return mPmUserExId;
	}
	
	public void setPmUserExId(long pmUserExId)
	{
		this.mPmUserExId = pmUserExId;
	}
	
	public long getPmUserExResXRefId()
	{
		return mPmUserExResXRefId;
	}
	
	public void setPmUserExResXRefId(long pmUserExXRefId)
	{
		this.mPmUserExResXRefId = pmUserExXRefId;
	}
	
	public String getTenantStatus()
	{
		return mTenantStatus;
	}
	
	public void setTenantStatus(String tenantStatus)
	{
		this.mTenantStatus = tenantStatus;
	}
	
	public String getStatus()
	{
		return mStatus;
	}
	
	public void setStatus(String status)
	{
		this.mStatus = status;
	}
}
