package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A class representing a time in which an amenity is reserved
 */
public class ReservationReservedTime implements Serializable
{
    /**
     * Part of the serialized form. Changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    // region Private Members

    private int mReservationId;
    private Calendar mStartTime;
    private Calendar mEndTime;
    /**
     * Kept separately from mStartTime, and nothing in this class derives one from the other, so
     * callers must set both to agree. For example, a start at 14:30 is 14 * 60 + 30 = 870 minutes.
     */
    private int mStartTimeInMinutes;
    private int mEndTimeInMinutes;

    // endregion

    /* ############################################################## */

    // region Construction

    /**
     * Default constructor
     */
    public ReservationReservedTime()
    {
        super();

        this.mReservationId = 0;
        this.mStartTime = null;
        this.mEndTime = null;
        // Zero stands for midnight as well as for unset, so these fields alone cannot tell a
        // default instance from one that starts at the beginning of the day.
        this.mStartTimeInMinutes = 0;
        this.mEndTimeInMinutes = 0;
    }

    // endregion

    /* ############################################################## */

    // region Public Accessors

    /**
     * @return The id of the reservation for the reserved time
     */
    public int getReservationId()
    {
        return this.mReservationId;
    }

    /**
     * Sets the id of the reservation for the reserved time
     *
     * @param reservationId The id of the reservation for the reserved time
     */
    public void setReservationId(final int reservationId)
    {
        this.mReservationId = reservationId;
    }

    /**
     * @return The time at which the reservation starts to take place
     */
    public Calendar getStartTime()
    {
        return this.mStartTime;
    }

    /**
     * Sets the time at which the reservation starts to take place
     *
     * @param startTime The time at which the reservation starts to take place
     */
    public void setStartTime(final Calendar startTime)
    {
        this.mStartTime = startTime;
    }

    /**
     * @return The time at which the reservation ends
     */
    public Calendar getEndTime()
    {
        return this.mEndTime;
    }

    /**
     * Sets the time at which the reservation ends
     *
     * @param endTime The time at which the reservation ends
     */
    public void setEndTime(final Calendar endTime)
    {
        this.mEndTime = endTime;
    }

    /**
     * @return The number in minutes into the day that the reservation starts
     */
    public int getStartTimeInMinutes()
    {
        return this.mStartTimeInMinutes;
    }

    /**
     * Sets the number in minutes into the day that the reservation starts
     *
     * @param startTimeInMinutes The number in minutes into the day that the reservation starts
     */
    public void setStartTimeInMinutes(final int startTimeInMinutes)
    {
        this.mStartTimeInMinutes = startTimeInMinutes;
    }

    /**
     * @return The time in minutes into the day that the reservation ends
     */
    public int getEndTimeInMinutes()
    {
        return this.mEndTimeInMinutes;
    }

    /**
     * Sets the time in minutes into the day that the reservation ends
     *
     * @param endTimeInMinutes The time in minutes into the day that the reservation ends
     */
    public void setEndTimeInMinutes(final int endTimeInMinutes)
    {
        this.mEndTimeInMinutes = endTimeInMinutes;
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
    public ReservationReservedTime clone()
    {
        ReservationReservedTime newObj = new ReservationReservedTime();

        newObj.setReservationId(this.mReservationId);
        // Both Calendars are shared with the original rather than copied, so changing a time
        // through either object changes both.
        newObj.setStartTime(this.mStartTime);
        newObj.setEndTime(this.mEndTime);
        newObj.setStartTimeInMinutes(this.mStartTimeInMinutes);
        newObj.setEndTimeInMinutes(this.mEndTimeInMinutes);

        return newObj;
    }

    // endregion
}
