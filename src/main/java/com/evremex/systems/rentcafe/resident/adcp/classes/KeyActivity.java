/*
 * Carries one key activity record as a serializable holder with plain getters and setters and no
 * logic. The record covers property, unit, tenant and key details, pick-up and return dates and an
 * elapsed-time string. Text fields default to empty strings and IDs to zero, but both Calendar
 * fields start as null, so readers must handle a missing pick-up or return date.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.Calendar;

public class KeyActivity implements Serializable {
    /**
     * Fixing the version ID keeps it from being computed from the class layout, which would change
     * when fields change.
     */
    private static final long serialVersionUID = 1L;

    private int mKeyActivityId = 0;
    private String mPropertyCode = "";
    private String mUnitCode = "";
    private String mTenantName = "";
    private String mTenantEmail = "";
    private int mTenantId = 0;
    private int mKeyId = 0;
    private String mKeyCode = "";
    private String mKeyDescription = "";
    private String mKeyType = "";
    /**
     * Null means not set; the getter hands back the stored Calendar itself, so changing it in
     * place also changes this record.
     */
    private Calendar mPickUpDate = null;
    private Calendar mReturnDate = null;
    /**
     * Stored as given text; nothing here works it out from the two dates.
     */
    private String mElapsedTime = "";

    public int getKeyActivityId() { return mKeyActivityId; }
    public void setKeyActivityId(int keyActivityId) { mKeyActivityId = keyActivityId; }

    public String getPropertyCode() { return mPropertyCode; }
    public void setPropertyCode(String code) { mPropertyCode = code; }

    public String getUnitCode() { return mUnitCode; }
    public void setUnitCode(String code) { mUnitCode = code; }

    public String getTenantName() { return mTenantName; }
    public void setTenantName(String name) { mTenantName = name; }

    public String getTenantEmail() { return mTenantEmail; }
    public void setTenantEmail(String email) { mTenantEmail = email; }

    public int getTenantId() { return mTenantId; }
    public void setTenantId(int tenantId) { mTenantId = tenantId; }

    public int getKeyId() { return mKeyId; }
    public void setKeyId(int keyId) { mKeyId = keyId; }

    public String getKeyCode() { return mKeyCode; }
    public void setKeyCode(String keyCode) { mKeyCode = keyCode; }

    public String getKeyDescription() { return mKeyDescription; }
    public void setKeyDescription(String keyDesc) { mKeyDescription = keyDesc; }

    public String getKeyType() { return mKeyType; }
    public void setKeyType(String keyType) { mKeyType = keyType; }

    public Calendar getPickUpDate() { return mPickUpDate; }
    public void setPickUpDate(Calendar pickUpDate) { mPickUpDate = pickUpDate; }

    public Calendar getReturnDate() { return mReturnDate; }
    public void setReturnDate(Calendar returnDate) { mReturnDate = returnDate; }

    public String getElapsedTime() { return mElapsedTime; }
    public void setElapsedTime(String elapsedTime) { mElapsedTime = elapsedTime; }
}
