/*
 * Holds the data of one lock notification. That is who it concerns and their type as text, the
 * notification type, an agent code, when it was sent and the access window it describes. There is
 * no logic beyond get and set. The three Calendar fields start as null and are stored by
 * reference, not copied.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.Serializable;
import java.util.Calendar;

public class SmartHomeLockNotification implements Serializable {

    private String mPersonName = "";
    private String mPersonType = "";
    /**
     * Defaults to Unknown, so the type is non-null until a caller sets something else.
     */
    private Common.SmartHomeLockNotificationType mNotificationType = Common.SmartHomeLockNotificationType.Unknown;
    private String mAgentCode = "";
    /**
     * The send date and both access dates stay null until set, so readers must handle a missing
     * date or an open-ended access window.
     */
    private Calendar mSendDate = null;
    private Calendar mAccessStartDate = null;
    private Calendar mAccessEndDate = null;

    public void setPersonName( final String personName ) {
        this.mPersonName = personName;
    }

    public String getPersonName() {
        return this.mPersonName;
    }

    public void setPersonType( final String personType ) {
        this.mPersonType = personType;
    }

    public String getPersonType() {
        return this.mPersonType;
    }

    public void setNotificationType( final Common.SmartHomeLockNotificationType notificationType ) {
        this.mNotificationType = notificationType;
    }

    public Common.SmartHomeLockNotificationType getNotificationType() {
        return this.mNotificationType;
    }

    public void setAgentCode( final String agentCode ) {
        this.mAgentCode = agentCode;
    }

    public String getAgentCode() {
        return this.mAgentCode;
    }

    public void setSendDate( final Calendar sendDate ) {
        this.mSendDate = sendDate;
    }

    public Calendar getSendDate() {
        return this.mSendDate;
    }

    public void setAccessStartDate( final Calendar accessStartDate ) {
        this.mAccessStartDate = accessStartDate;
    }

    public Calendar getAccessStartDate() {
        return this.mAccessStartDate;
    }

    public void setAccessEndDate( final Calendar accessEndDate ) {
        this.mAccessEndDate = accessEndDate;
    }

    public Calendar getAccessEndDate() {
        return this.mAccessEndDate;
    }

}
