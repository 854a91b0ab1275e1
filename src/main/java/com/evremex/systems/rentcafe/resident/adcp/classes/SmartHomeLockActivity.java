/*
 * Carries one recorded lock event as plain mutable fields: a state string, the person text, the
 * time and how the lock was operated, with no logic beyond get and set.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.Serializable;
import java.util.Calendar;

public class SmartHomeLockActivity implements Serializable {

    private String mState = "";
    private String mPerson = "";
    /**
     * Null until setTime is called; the Calendar passed in is stored by reference.
     */
    private Calendar mTime = null;
    /**
     * Starts as Unknown, so the method is non-null unless a caller explicitly passes null.
     */
    private Common.SmartHomeLockActivityMethod mMethod = Common.SmartHomeLockActivityMethod.Unknown;

    // region state

    public void setState( final String state ) {
        this.mState = state;
    }

    public String getState() {
        return this.mState;
    }

    // end region state

    // region person

    public void setPerson( final String person ) {
        this.mPerson = person;
    }

    public String getPerson() {
        return this.mPerson;
    }

    // end region person

    // region time

    public void setTime( final Calendar time ) {
        this.mTime = time;
    }

    public Calendar getTime() {
        return this.mTime;
    }

    // end region time

    // region method

    public void setMethod( final Common.SmartHomeLockActivityMethod method ) {
        this.mMethod = method;
    }

    public Common.SmartHomeLockActivityMethod getMethod() {
        return this.mMethod;
    }

    // end region method

}
