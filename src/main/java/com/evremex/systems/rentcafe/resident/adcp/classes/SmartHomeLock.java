package com.evremex.systems.rentcafe.resident.adcp.classes;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.Serializable;

/**
 * Status starts as Unknown, the strings as empty and battery status as 0. The setters store null
 * as given.
 */
public class SmartHomeLock implements Serializable {

    private String mLockId = "";
    private String mLockName = "";
    private String mLockGateway = "";
    private String mLockVoyagerId = "";
    private String mUserId = "";
    private double mBatteryStatus = 0;
    private Common.SmartHomeLockStatus mLockStatus = Common.SmartHomeLockStatus.Unknown;
    /**
     * Kept apart from mIsShowingCode. Setting that flag neither loads nor clears the code, and
     * setting the code does not change the flag.
     */
    private String mLockCode = "";

    /**
     * Both flags are display state. Like every field here they are not transient, so serialization
     * writes them along with the lock code and the rest.
     */
    private boolean mIsLoading = false;
    private boolean mIsShowingCode = false;

    // region lock id

    public void setLockId( final String lockId ) {
        this.mLockId = lockId;
    }

    public String getLockId() {
        return this.mLockId;
    }

    // end region lock id

    // region lock name

    public void setLockName( final String lockName ) {
        this.mLockName = lockName;
    }

    public String getLockName() {
        return this.mLockName;
    }

    // end region lock name

    // region lock gateway

    public void setLockGateway( final String lockGateway ) {
        this.mLockGateway = lockGateway;
    }

    public String getLockGateway() {
        return this.mLockGateway;
    }

    // end region lock gateway

    // region lock voyager id

    public void setLockVoyagerId( final String lockVoyagerId ) {
        this.mLockVoyagerId = lockVoyagerId;
    }

    public String getLockVoyagerId() {
        return this.mLockVoyagerId;
    }

    // end region lock voyager id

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

    // region lock status

    public void setLockStatus( final Common.SmartHomeLockStatus lockStatus ) {
        this.mLockStatus = lockStatus;
    }

    public Common.SmartHomeLockStatus getLockStatus() {
        return this.mLockStatus;
    }

    // end region lock status

    // region lock code

    public void setLockCode( final String lockCode ) {
        this.mLockCode = lockCode;
    }

    public String getLockCode() {
        return this.mLockCode;
    }

    // end region lock code

    // region loading

    public void setLoading( final boolean loading ) {
        this.mIsLoading = loading;
    }

    public boolean isLoading() {
        return this.mIsLoading;
    }

    // end region loading

    // region showing code

    public void setShowingCode( final boolean showingCode ) {
        this.mIsShowingCode = showingCode;
    }

    public boolean isShowingCode() {
        return this.mIsShowingCode;
    }

    // end region showing code

}
