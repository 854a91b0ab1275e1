/*
 * Describes one thermostat schedule entry: a schedule type, a day of week, a start time, and heat
 * and cool set points in Celsius. clone makes a new entry with the same values, and the two
 * entries share the start-time Calendar. equals compares all five fields, treating two null start
 * times as a match.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.Serializable;
import java.util.Calendar;

public class SmartHomeThermostatSchedule implements Serializable {

    /**
     * A new entry is Wake on Sunday, with no start time and zero set points until setters change
     * them.
     */
    private Common.SmartHomeThermostatScheduleType mScheduleType = Common.SmartHomeThermostatScheduleType.Wake;
    private Common.DayOfWeek mDayOfWeek = Common.DayOfWeek.Sunday;
    private Calendar mStartTime = null;
    private double mHeatSetPointC = 0;
    private double mCoolSetPointC = 0;

    public Common.SmartHomeThermostatScheduleType getScheduleType() {
        return mScheduleType;
    }

    public void setScheduleType( final Common.SmartHomeThermostatScheduleType scheduleType ) {
        this.mScheduleType = scheduleType;
    }

    public Common.DayOfWeek getDayOfWeek() {
        return mDayOfWeek;
    }

    public void setDayOfWeek( final Common.DayOfWeek dayOfWeek ) {
        this.mDayOfWeek = dayOfWeek;
    }

    public Calendar getStartTime() {
        return mStartTime;
    }

    public void setStartTime( final Calendar startTime ) {
        this.mStartTime = startTime;
    }

    public double getHeatSetPointC() {
        return mHeatSetPointC;
    }

    public void setHeatSetPointC( final double heatSetPoint ) {
        this.mHeatSetPointC = heatSetPoint;
    }

    public double getCoolSetPointC() {
        return mCoolSetPointC;
    }

    public void setCoolSetPointC( final double coolSetPoint ) {
        this.mCoolSetPointC = coolSetPoint;
    }

    /**
     * Builds a new entry through setters, so the start-time Calendar is the same object in the
     * original and the copy.
     */
    @Override
    public SmartHomeThermostatSchedule clone() {

        SmartHomeThermostatSchedule schedule = new SmartHomeThermostatSchedule();

        schedule.setScheduleType( mScheduleType );
        schedule.setDayOfWeek( mDayOfWeek );
        schedule.setStartTime( mStartTime );
        schedule.setHeatSetPointC( mHeatSetPointC );
        schedule.setCoolSetPointC( mCoolSetPointC );

        return schedule;

    }

    @Override
    public boolean equals( Object obj ) {

        if ( this == obj ) {
            return true;
        }

        // instanceof is false for null, so a null argument returns false here without a separate
        // check.
        if ( !(obj instanceof SmartHomeThermostatSchedule) ) {
            return false;
        }

        SmartHomeThermostatSchedule schedule = (SmartHomeThermostatSchedule)obj;

        if ( schedule.getScheduleType() != mScheduleType ) {
            return false;
        }

        if ( schedule.getDayOfWeek() != mDayOfWeek ) {
            return false;
        }

        // Set points must match exactly as doubles; for example, 21.0 and 21.000001 are unequal.
        if ( schedule.getHeatSetPointC() != mHeatSetPointC ) {
            return false;
        }

        if ( schedule.getCoolSetPointC() != mCoolSetPointC ) {
            return false;
        }

        // Skipped only when both start times are null. Otherwise the other entry's time must be
        // non-null and equal to mStartTime, so a null mStartTime alone also yields false.
        if ( !( schedule.getStartTime() == null && mStartTime == null ) ) {

            if ( ( schedule.getStartTime() == null || !schedule.getStartTime().equals( mStartTime ) ) ) {

                return false;

            }

        }

        return true;

    }

}
