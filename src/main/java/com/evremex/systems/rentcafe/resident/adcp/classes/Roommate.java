/*
 * Holds one roommate's id, name, email and percentage, and defines value equality over all four
 * fields.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;

public class Roommate implements Serializable  {

    private long mRoommateId = 0;
    private String mName = "";
    private String mEmail = "";
    private double mPercentage = 0;

    public long getRoommateId() {
        return mRoommateId;
    }

    public void setRoommateId( long roommateId ) {
        this.mRoommateId = roommateId;
    }

    public String getName() {
        return mName;
    }

    public void setName( String name ) {
        this.mName = name;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail( String email ) {
        this.mEmail = email;
    }

    public double getPercentage() {
        return mPercentage;
    }

    public void setPercentage( double percentage ) {
        this.mPercentage = percentage;
    }

    /**
     * Two roommates are equal when id and percentage match by primitive comparison and name and
     * email each match. A field matches when both values are null or both are equal strings; a
     * null or non-Roommate argument gives false.
     */
    @Override
    public boolean equals( Object obj ) {

        if ( this == obj ) {
            return true;
        }

        if ( obj == null ) {
            return false;
        }

        if ( !(obj instanceof Roommate) ) {
            return false;
        }

        Roommate roommate = (Roommate)obj;

        if ( roommate.getRoommateId() != mRoommateId ) {
            return false;
        }

        // Doubles are compared with !=, so a percentage computed as 0.1+0.2 does not match one
        // stored as 0.3. A NaN percentage never matches another instance.
        if ( roommate.getPercentage() != mPercentage ) {
            return false;
        }

        // name
        if ( roommate.getName() != null || mName != null ) {

            // Reached only when at least one name is non-null: a single null side means unequal,
            // otherwise String.equals decides. For example, null against "a" returns false, while
            // null against null never enters this block.
            if ( ( roommate.getName() == null || mName == null ) || !roommate.getName().equals( mName ) ) {

                return false;

            }

        }

        // email
        if ( roommate.getEmail() != null || mEmail != null ) {

            if ( ( roommate.getEmail() == null || mEmail == null ) || !roommate.getEmail().equals( mEmail ) ) {

                return false;

            }

        }

        return true;

    }

}
