package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;

/**
 * EPay class (an auto-pay entry of an old style monthly charge).
 */
public class EPay implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both fields start as an empty string and the amount as zero, so an entry never set reads
     * blank; the setters store whatever they get, null included.
     */
    private String mName = "";
    private String mType = "";
    private double mPaidAmount = 0;

    /**
     * Sets the name.
     *
     * @param name name
     */
    public void setName(final String name) {
        mName = name;
    }

    /**
     * Sets the type.
     *
     * @param type type
     */
    public void setType(final String type) {
        mType = type;
    }

    /**
     * Sets the paid amount.
     *
     * @param paidAmount paid amount
     */
    public void setPaidAmount(final double paidAmount) {
        mPaidAmount = paidAmount;
    }
}
