/*
 * Describes a guest's access to a smart lock: ids, name and contact strings, a guest type, start
 * and end dates, an access flag and access id, plus action and status strings. clone copies every
 * field into a new instance, and the equals overload compares every field. Strings and dates are
 * checked with null-aware tests, and the enum type is compared by reference. The copy shares its
 * two Calendar objects with the source.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.Serializable;
import java.util.Calendar;

public class SmartHomeLockGuest implements Serializable {

    private int mGuestId = 0;
    private String mUserId = "";
    private String mName = "";
    /**
     * Unlike the string fields this has no default, so it is null until setType runs. equals
     * compares it with !=, which works for enum constants.
     */
    private Common.SmartHomeLockGuestType mType;
    private String mEmail = "";
    private String mPhone = "";
    private Calendar mStartDate = null;
    private Calendar mEndDate = null;

    private boolean mHasAccess = false;
    private String mAccessId = "";

    // region guest id

    public void setGuestId( final int guestId ) {
        this.mGuestId = guestId;
    }

    public int getGuestId() {
        return this.mGuestId;
    }

    // end region guest id

    // region user id

    public void setUserId( final String voyagerIoTUserId ) {
        this.mUserId = voyagerIoTUserId;
    }

    public String getUserId() {
        return this.mUserId;
    }

    // end region user id

    // region name

    public void setName( final String name ) {
        this.mName = name;
    }

    /**
     * Maps a stored null to an empty string, while setName and clone keep a null exactly as given.
     */
    public String getName() {

        if ( this.mName == null ) {

            return "";

        }

        return this.mName;

    }

    // end region name

    // region guest type

    public void setType( final Common.SmartHomeLockGuestType type ) {
        this.mType = type;
    }

    public Common.SmartHomeLockGuestType getType() {
        return this.mType;
    }

    // end region guest type

    // region email

    public void setEmail( final String email ) {
        this.mEmail = email;
    }

    public String getEmail() {
        return this.mEmail;
    }

    // end region email

    // region phone

    public void setPhone( final String phone ) {
        this.mPhone = phone;
    }

    public String getPhone() {
        return this.mPhone;
    }

    // end region phone

    // region start date

    public void setStartDate( final Calendar startDate ) {
        this.mStartDate = startDate;
    }

    public Calendar getStartDate() {
        return this.mStartDate;
    }

    // end region start date

    // region end date

    public void setEndDate( final Calendar endDate ) {
        this.mEndDate = endDate;
    }

    public Calendar getEndDate() {
        return this.mEndDate;
    }

    // end region end date

    // region has access

    public void setHasAccess( final boolean hasAccess ) {
        this.mHasAccess = hasAccess;
    }

    public boolean hasAccess() {
        return this.mHasAccess;
    }

    // end region has access

    // region access id

    public void setAccessId( final String accessId ) {
        this.mAccessId = accessId;
    }

    public String getAccessId() {
        return this.mAccessId;
    }

    // end region access id

    private String mAction = "";

    // region action

    public void setAction( final String action ) {
        this.mAction = action;
    }

    public String getAction() {
        return this.mAction;
    }

    // end region action

    private String mStatus = "";

    // region status

    public void setStatus( final String status ) {
        this.mStatus = status;
    }

    public String getStatus() {
        return this.mStatus;
    }

    // end region status

    public SmartHomeLockGuest clone() {

        final SmartHomeLockGuest guest = new SmartHomeLockGuest();

        guest.setGuestId( mGuestId );
        guest.setUserId( mUserId );
        // Reads the field directly rather than through getName, so a null name stays null in the
        // copy.
        guest.setName( mName );
        guest.setType( mType );
        guest.setEmail( mEmail );
        guest.setPhone( mPhone );
        // Both Calendar references are shared, so mutating a date on either guest changes it on
        // both.
        guest.setStartDate( mStartDate );
        guest.setEndDate( mEndDate );
        guest.setHasAccess( mHasAccess );
        guest.setAccessId( mAccessId );
        guest.setAction( mAction );
        guest.setStatus( mStatus );

        return guest;

    }

    /**
     * Overloads Object.equals rather than overriding it, so collections and any call typed as
     * Object still compare by identity. Each string or date pair passes when both are null or both
     * are equal; a single null side returns false.
     */
    public boolean equals( SmartHomeLockGuest guest ) {

        // Stays true unless the catch block runs; every mismatch returns early instead of changing
        // this flag.
        boolean res = true;

        // A null argument throws NullPointerException on the first getter call. The catch below
        // turns that, or any other exception, into a printed stack trace and a false result.
        try {

            if ( mGuestId != guest.getGuestId() || mType != guest.getType() ) {

                return false;

            }

            if ( ( mUserId != null || guest.getUserId() != null ) && ( mUserId == null || !mUserId.equals( guest.getUserId() ) ) ) {
                return false;
            }

            // getName never returns null, so a guest whose own mName is null fails this check
            // against every guest, including one that also holds a null name.
            if ( ( mName != null || guest.getName() != null ) && ( mName == null || !mName.equals( guest.getName() ) ) ) {
                return false;
            }

            if ( ( mEmail != null || guest.getEmail() != null ) && ( mEmail == null || !mEmail.equals( guest.getEmail() ) ) ) {
                return false;
            }

            if ( ( mPhone != null || guest.getPhone() != null ) && ( mPhone == null || !mPhone.equals( guest.getPhone() ) ) ) {
                return false;
            }

            // Calendar.equals also compares time zone and other calendar settings, so two dates
            // for the same instant in different zones count as different.
            if ( ( mStartDate != null || guest.getStartDate() != null ) && ( mStartDate == null || !mStartDate.equals( guest.getStartDate() ) ) ) {
                return false;
            }

            if ( ( mEndDate != null || guest.getEndDate() != null ) && ( mEndDate == null || !mEndDate.equals( guest.getEndDate() ) ) ) {
                return false;
            }

            // The flag is a primitive, so it needs no null test and is compared directly.
            if ( mHasAccess != guest.hasAccess() ) {
                return false;
            }

            if ( ( mAccessId != null || guest.getAccessId() != null ) && ( mAccessId == null || !mAccessId.equals( guest.getAccessId() ) ) ) {
                return false;
            }

            if ( ( mAction != null || guest.getAction() != null ) && ( mAction == null || !mAction.equals( guest.getAction() ) ) ) {
                return false;
            }

            if ( ( mStatus != null || guest.getStatus() != null ) && ( mStatus == null || !mStatus.equals( guest.getStatus() ) ) ) {
                return false;
            }

        } catch ( Exception e ) {
            e.printStackTrace();
            res = false;
        }

        // all equal
        return res;

    }

}
