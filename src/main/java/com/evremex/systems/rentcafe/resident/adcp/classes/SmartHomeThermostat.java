package com.evremex.systems.rentcafe.resident.adcp.classes;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.Serializable;

/**
 * The temperature and both set points default to 0, which cannot be told apart from a real value
 * of 0 until the fields are filled.
 */
public class SmartHomeThermostat implements Serializable {

    private String mThermostatId = "";
    private String mThermostatName = "";
    private String mThermostatGateway = "";
    private String mThermostatVoyagerId = "";
    private String mUserId = "";
    private double mTemperature = 0;
    /**
     * Heat and cool set points are stored separately. Nothing here checks that one sits below the
     * other.
     */
    private double mHeatSetPointC = 0;
    private double mCoolSetPointC = 0;
    /**
     * Mode and state start as Error, not Unknown, so a thermostat whose status was never set
     * reports Error. Both use the same enum, so any value accepted for one is accepted for the
     * other. Fan mode and state start as Unknown.
     */
    private Common.SmartHomeThermostatHVACStatus mHVACMode = Common.SmartHomeThermostatHVACStatus.Error;
    private Common.SmartHomeThermostatHVACStatus mHVACState = Common.SmartHomeThermostatHVACStatus.Error;
    private Common.SmartHomeThermostatFanStatus mFanMode = Common.SmartHomeThermostatFanStatus.Unknown;
    private Common.SmartHomeThermostatFanStatus mFanState = Common.SmartHomeThermostatFanStatus.Unknown;

    /**
     * Display flag, not transient, so serialization writes it with the readings.
     */
    private boolean mIsLoading = false;

    // region thermostat id

    public void setThermostatId( final String thermostatId ) {
        this.mThermostatId = thermostatId;
    }

    public String getThermostatId() {
        return this.mThermostatId;
    }

    // end region thermostat id

    // region thermostat name

    public void setThermostatName( final String thermostatName ) {
        this.mThermostatName = thermostatName;
    }

    public String getThermostatName() {
        return this.mThermostatName;
    }

    // end region thermostat name

    // region thermostat gateway

    public void setThermostatGateway( final String thermostatGateway ) {
        this.mThermostatGateway = thermostatGateway;
    }

    public String getThermostatGateway() {
        return this.mThermostatGateway;
    }

    // end region thermostat gateway

    // region thermostat voyager id

    public void setThermostatVoyagerId( final String thermostatVoyagerId ) {
        this.mThermostatVoyagerId = thermostatVoyagerId;
    }

    public String getThermostatVoyagerId() {
        return this.mThermostatVoyagerId;
    }

    // end region thermostat voyager id

    // region user id

    public void setUserId( final String userId ) {
        this.mUserId = userId;
    }

    public String getUserId() {
        return this.mUserId;
    }

    // end region user id

    // region temperature

    public void setTemperature( final double temperature ) {
        this.mTemperature = temperature;
    }

    public double getTemperature() {
        return this.mTemperature;
    }

    // end region temperature

    // region heat set point c

    public void setHeatSetPointC( final double heatSetPointC ) {
        this.mHeatSetPointC = heatSetPointC;
    }

    public double getHeatSetPointC() {
        return this.mHeatSetPointC;
    }

    // end region heat set point c

    // region cool set point c

    public void setCoolSetPointC( final double coolSetPointC ) {
        this.mCoolSetPointC = coolSetPointC;
    }

    public double getCoolSetPointC() {
        return this.mCoolSetPointC;
    }

    // end region cool set point c

    // region hvac mode

    public void setHVACMode( final Common.SmartHomeThermostatHVACStatus hvacMode ) {
        this.mHVACMode = hvacMode;
    }

    public Common.SmartHomeThermostatHVACStatus getHVACMode() {
        return this.mHVACMode;
    }

    // end region hvac mode

    // region hvac state

    public void setHVACState( final Common.SmartHomeThermostatHVACStatus hvacState ) {
        this.mHVACState = hvacState;
    }

    public Common.SmartHomeThermostatHVACStatus getHVACState() {
        return this.mHVACState;
    }

    // end region hvac state

    // region fan mode

    public void setFanMode( final Common.SmartHomeThermostatFanStatus mode ) {
        this.mFanMode = mode;
    }

    public Common.SmartHomeThermostatFanStatus getFanMode() {
        return this.mFanMode;
    }

    // end region fan mode

    // region fan state

    public void setFanState( final Common.SmartHomeThermostatFanStatus state ) {
        this.mFanState = state;
    }

    public Common.SmartHomeThermostatFanStatus getFanState() {
        return this.mFanState;
    }

    // end region fan state

    // region set is loading

    public void setIsLoading( final boolean isLoading ) {
        this.mIsLoading = isLoading;
    }

    public boolean isLoading() {
        return this.mIsLoading;
    }

    // end region set is loading

}
