package com.evremex.systems.rentcafe.resident.adcp.classes;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.Serializable;

/**
 * Type and status start as Unknown and the strings as empty. The setters store whatever they are
 * given, null included.
 */
public class SmartHomeDevice implements Serializable {

    private Common.SmartHomeDeviceType mDeviceType = Common.SmartHomeDeviceType.Unknown;

    private String mDeviceId = "";
    private String mDeviceName = "";
    private String mGatewayId = "";
    private String mDeviceVoyagerId = "";
    private String mUserId = "";
    /**
     * Battery status and brightness default to 0, which looks the same as a real reading of zero.
     */
    private double mBatteryStatus = 0;
    private Common.SmartHomeDeviceStatus mDeviceStatus = Common.SmartHomeDeviceStatus.Unknown;
    private double mBrightnessLevel = 0;

    /**
     * Display state, not device data. It is not transient, so serialization writes it with the
     * rest.
     */
    private boolean mIsLoading = false;

    // region device type

    public void setDeviceType( final Common.SmartHomeDeviceType deviceType ) {
        this.mDeviceType = deviceType;
    }

    public Common.SmartHomeDeviceType getDeviceType() {
        return this.mDeviceType;
    }

    // end region device type

    // region device id

    public void setDeviceId( final String deviceId ) {
        this.mDeviceId = deviceId;
    }

    public String getDeviceId() {
        return this.mDeviceId;
    }

    // end region device id

    // region device name

    public void setDeviceName( final String deviceName ) {
        this.mDeviceName = deviceName;
    }

    public String getDeviceName() {
        return this.mDeviceName;
    }

    // end region device name

    // region gateway id

    public void setGatewayId( final String gatewayId ) {
        this.mGatewayId = gatewayId;
    }

    public String getGatewayId() {
        return this.mGatewayId;
    }

    // end region gateway id

    // region voyager device id

    public void setDeviceVoyagerId( final String voyagerId ) {
        this.mDeviceVoyagerId = voyagerId;
    }

    public String getDeviceVoyagerId() {
        return this.mDeviceVoyagerId;
    }

    // end region voyager device id

    // region user id

    public void setUserId( final String userId ) {
        this.mUserId = userId;
    }

    public String getUserId() {
        return this.mUserId;
    }

    // end region user id

    // region battery status

    public void setBatteryStatus( final double batteryStatus ) {
        this.mBatteryStatus = batteryStatus;
    }

    public double getBatteryStatus() {
        return this.mBatteryStatus;
    }

    // end region battery status

    // region device status

    public void setDeviceStatus( final Common.SmartHomeDeviceStatus deviceStatus ) {
        this.mDeviceStatus = deviceStatus;
    }

    public Common.SmartHomeDeviceStatus getDeviceStatus() {
        return this.mDeviceStatus;
    }

    // end region device status

    // region brightness level

    public void setBrightnessLevel( final double brightnessLevel ) {
        this.mBrightnessLevel = brightnessLevel;
    }

    public double getBrightnessLevel() {
        return this.mBrightnessLevel;
    }

    // end region brightness level

    // region is loading

    public void setLoading( final boolean loading ) {
        this.mIsLoading = loading;
    }

    public boolean isLoading() {
        return this.mIsLoading;
    }

    // end region is loading

}
