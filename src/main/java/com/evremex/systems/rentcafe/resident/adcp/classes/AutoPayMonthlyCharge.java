/*
 * Holds one monthly charge line as a date string, notes, an amount and a posted flag, with clone
 * producing an independent copy. The date is kept as text, not parsed.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;

public class AutoPayMonthlyCharge implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mDate = "", mNotes = "";
    private double mAmount = 0.0;
    private boolean mIsPosted = false;

    public String getDate() { return mDate; }
    public void setDate(final String date) { mDate = date; }

    public String getNotes() { return mNotes; }
    public void setNotes(final String notes) { mNotes = notes; }

    public double getAmount() { return mAmount; }
    public void setAmount(final double amount) { mAmount = amount; }

    public boolean isPosted() { return mIsPosted; }
    public void setIsPosted(final boolean isPosted) { mIsPosted = isPosted; }

    /**
     * Copies all four fields through the setters; every field is a String or a primitive, so edits
     * to the copy never reach the source.
     */
    public AutoPayMonthlyCharge clone() {
        AutoPayMonthlyCharge clonedCharge = new AutoPayMonthlyCharge();
        clonedCharge.setDate(mDate);
        clonedCharge.setNotes(mNotes);
        clonedCharge.setAmount(mAmount);
        clonedCharge.setIsPosted(mIsPosted);

        return clonedCharge;
    }
}
