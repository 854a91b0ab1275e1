package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A class representing a time at which a reservation can be made
 */
public class ReservationAvailableTime implements Serializable
{
    /**
     * Part of the serialized form. Changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    // region Private Members

    private Calendar mTime;
    private boolean mIsWaitlist;

    // endregion

    /* ############################################################## */

    // region Construction

    /**
     * Default constructor
     */
    public ReservationAvailableTime()
    {
        super();

        // Stays null until setTime is called, so callers must check it before reading from it.
        this.mTime = null;
        this.mIsWaitlist = false;
    }

    // endregion

    /* ############################################################## */

    // region Public Accessors

    /**
     * @return The time at which the reservation can be made
     */
    public Calendar getTime()
    {
        return this.mTime;
    }

    /**
     * Sets the time at which the reservation can be made
     *
     * @param time The time at which the reservation can be made
     */
    public void setTime(final Calendar time)
    {
        this.mTime = time;
    }

    /**
     * Flag indicating whether the available time is a waitlist time
     *
     * @return True if this available time is a waitlist time
     */
    public boolean isIsWaitlist()
    {
        return mIsWaitlist;
    }

    /**
     * Sets the flag indicating whether the available time is a waitlist time
     *
     * @param isWaitlist True if this available time is a waitlist time
     */
    public void setIsWaitlist(final boolean isWaitlist)
    {
        this.mIsWaitlist = isWaitlist;
    }

    // endregion

    /* ############################################################## */

    // region Cloning

    /**
     * Clones the object
     *
     * @return The cloned object
     */
    @Override
    public ReservationAvailableTime clone()
    {
        ReservationAvailableTime ret = new ReservationAvailableTime();

        // The Calendar is shared with the original rather than copied, so changing it through
        // either object changes both.
        ret.setTime(this.mTime);
        ret.setIsWaitlist(this.mIsWaitlist);

        return ret;
    }

    // endregion
}
