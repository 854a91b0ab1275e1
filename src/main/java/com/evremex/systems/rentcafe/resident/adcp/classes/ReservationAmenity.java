package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A class representing amenities for reservation
 */
public class ReservationAmenity implements Serializable
{
    /**
     * Part of the serialized form. Changing it makes previously serialized amenities fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    // region Private Members

    private int mAmenityId;
    private String mAmenityCode;
    private String mAmenityName;
    private ArrayList<Integer> mDurations;
    private String mInstructions;
    private String mDailyInfo;
    private String mDailyStartTime;
    private String mDailyEndTime;
    private boolean mIsDaily;
    private boolean mIsWaitlist;
    private boolean mIsOverbookable;
    private boolean mIsGuestBasedPricing;

    // endregion

    /* ############################################################## */

    // region Construction

    /**
     * Default constructor
     */
    public ReservationAmenity()
    {
        super();

        this.mAmenityId = 0;
        this.mAmenityCode = "";
        this.mAmenityName = "";
        // Starts as an empty list so clone and callers can iterate without a null check, as long
        // as setDurations is never given null.
        this.mDurations = new ArrayList<>();
        this.mInstructions = "";
        this.mDailyInfo = "";
        this.mDailyStartTime = "";
        this.mDailyEndTime = "";
        this.mIsDaily = false;
        this.mIsWaitlist = false;
        this.mIsOverbookable = false;
        this.mIsGuestBasedPricing = false;
    }

    // endregion

    /* ############################################################## */

    // region Public Accessors

    /**
     * Gets the id of the amenity
     *
     * @return The id of the amenity
     */
    public int getResourceId()
    {
        // This getter and setAmenityId read and write the same field despite the different names.
        return this.mAmenityId;
    }

    /**
     * Sets the id of the amenity
     *
     * @param resourceId The id of the amenity
     */
    public void setAmenityId(final int resourceId)
    {
        this.mAmenityId = resourceId;
    }

    /**
     * @return The unique identifier code for the amenity
     */
    public String getAmenityCode()
    {
        return this.mAmenityCode;
    }

    /**
     * Sets the unique identifier code for the amenity
     *
     * @param amenityCode The unique identifier code for the amenity
     */
    public void setAmenityCode(final String amenityCode)
    {
        this.mAmenityCode = amenityCode;
    }

    /**
     * @return The display name of the amenity
     */
    public String getAmenityName()
    {
        return this.mAmenityName;
    }

    /**
     * Sets the display name of the amenity
     *
     * @param amenityName The display name of the amenity
     */
    public void setAmenityName(final String amenityName)
    {
        this.mAmenityName = amenityName;
    }

    /**
     * @return The available durations for the amenity
     */
    public ArrayList<Integer> getDurations()
    {
        return this.mDurations;
    }

    /**
     * Sets the available durations for the amenity
     *
     * @param durations The available durations for the amenity
     */
    public void setDurations(final ArrayList<Integer> durations)
    {
        // Stores the given list itself instead of copying it, unlike the list setters on
        // Reservation. The caller keeps a shared reference, and passing null makes a later clone
        // throw NullPointerException.
        this.mDurations = durations;
    }

    /**
     * @return Special instructions for reserving the amenity
     */
    public String getInstructions()
    {
        return this.mInstructions;
    }

    /**
     * Sets special instructions for reserving the amenity
     *
     * @param instructions Special instructions for reserving the amenity
     */
    public void setInstructions(final String instructions)
    {
        this.mInstructions = instructions;
    }

    /**
     * @return Description for daily amenities
     */
    public String getDailyInfo()
    {
        return this.mDailyInfo;
    }

    /**
     * Sets the description for daily amenities
     *
     * @param dailyInfo The description for daily amenities
     */
    public void setDailyInfo(final String dailyInfo)
    {
        this.mDailyInfo = dailyInfo;
    }

    /**
     * @return The start time for daily amenities
     */
    public String getDailyStartTime()
    {
        return this.mDailyStartTime;
    }

    /**
     * Sets the start time for daily amenities
     *
     * @param dailyStartTime The start time for daily amenities
     */
    public void setDailyStartTime(final String dailyStartTime)
    {
        this.mDailyStartTime = dailyStartTime;
    }

    /**
     * @return The end time for daily amenities
     */
    public String getDailyEndTime()
    {
        return this.mDailyEndTime;
    }

    /**
     * Sets the end time for daily amenities
     *
     * @param dailyEndTime The end time for daily amenities
     */
    public void setDailyEndTime(final String dailyEndTime)
    {
        this.mDailyEndTime = dailyEndTime;
    }

    /**
     * Flag indicating whether the amenity is managed on a single daily or whole day basis
     *
     * @return Flag indicating whether the amenity is managed on a single daily or whole day basis
     */
    public boolean isDaily()
    {
        return this.mIsDaily;
    }

    /**
     * Sets the flag indicating whether the amenity is managed on a single daily or whole day basis
     *
     * @param isDaily Flag indicating whether the amenity is managed on a single daily or whole day basis
     */
    public void setIsDaily(final boolean isDaily)
    {
        this.mIsDaily = isDaily;
    }

    /**
     * Flag indicating whether the amenity is a waitlist amenity
     *
     * @return Flag indicating whether the amenity is a waitlist amenity
     */
    public boolean isWaitlist()
    {
        return this.mIsWaitlist;
    }

    /**
     * Sets the flag indicating whether the amenity is a waitlist amenity
     *
     * @param isWaitlist Flag indicating whether the amenity is a waitlist amenity
     */
    public void setIsWaitlist(final boolean isWaitlist)
    {
        this.mIsWaitlist = isWaitlist;
    }

    /**
     * Flag indicating whether the amenity can be overbooked
     *
     * @return Flag indicating whether the amenity can be overbooked
     */
    public boolean isOverbookable()
    {
        return this.mIsOverbookable;
    }

    /**
     * Sets the flag indicating whether the amenity can be overbooked
     *
     * @param isOverbookable Flag indicating whether the amenity can be overbooked
     */
    public void setIsOverbookable(final boolean isOverbookable)
    {
        this.mIsOverbookable = isOverbookable;
    }

    /**
     * Flag indicating whether the amenity is guest based pricing
     *
     * @return Flag indicating whether the amenity is guest based pricing
     */
    public boolean isGuestBasedPricing()
    {
        return this.mIsGuestBasedPricing;
    }

    /**
     * Sets the flag indicating whether the amenity is guest based pricing
     *
     * @param isGuestBasedPricing Flag indicating whether the amenity is guest based pricing
     */
    public void setIsGuestBasedPricing(final boolean isGuestBasedPricing)
    {
        this.mIsGuestBasedPricing = isGuestBasedPricing;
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
    public ReservationAmenity clone()
    {
        // Only the durations need element copying. Every other field is a primitive or an
        // immutable String.
        ReservationAmenity newObj = new ReservationAmenity();

        newObj.setAmenityId(this.mAmenityId);
        newObj.setAmenityCode(this.mAmenityCode);
        newObj.setAmenityName(this.mAmenityName);
        newObj.setInstructions(this.mInstructions);
        newObj.setDailyInfo(this.mDailyInfo);
        newObj.setDailyStartTime(this.mDailyStartTime);
        newObj.setDailyEndTime(this.mDailyEndTime);
        newObj.setIsDaily(this.mIsDaily);
        newObj.setIsWaitlist(this.mIsWaitlist);
        newObj.setIsOverbookable(this.mIsOverbookable);
        newObj.setIsGuestBasedPricing(this.mIsGuestBasedPricing);

        // Each Integer is unboxed to an int and added to the new instance's own list, so the copy
        // does not share the durations list. A null element in the list throws
        // NullPointerException here.
        for (int val : this.mDurations)
        {
            newObj.getDurations().add(val);
        }

        return newObj;
    }

    // endregion
}
