/*
 * Holds a postal address as five strings that start empty, with a field-by-field copy and
 * value-based equality. The equals and hashCode methods read the same five fields and treat null
 * fields alike, so addresses that compare equal also hash equal and behave consistently as keys in
 * hash-based collections.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;

public class Address implements Serializable{

	private static final long		serialVersionUID	= 1L;

	
	private String mAddressLine1 = "";
	private String mAddressLine2 = "";
	private String mCity = "";
	private String mState = "";
	private String mZipCode = "";

	/** Default constructor. Initialize instance variables to default values. */
	public Address() {
		super();
	}

	/** Get address line 1. */
	public String getAddressLine1() {
		return mAddressLine1;
	}

	/** Set address line 1. */
	public void setAddressLine1(String addressLine1) {
		mAddressLine1 = addressLine1;
	}

	/** Get address line 2. */
	public String getAddressLine2() {
		return mAddressLine2;
	}

	/** Set address line 2. */
	public void setAddressLine2(String addressLine2) {
		mAddressLine2 = addressLine2;
	}

	/** Get city. */
	public String getCity() {
		return mCity;
	}

	/** Set city. */
	public void setCity(String city) {
		mCity = city;
	}

	/** Get state. */
	public String getState() {
		return mState;
	}

	/** Set state. */
	public void setState(String state) {
		mState = state;
	}

	/** Get zip code. */
	public String getZipCode() {
		return mZipCode;
	}

	/** Set zip code. */
	public void setZipCode(String zipCode) {
		mZipCode = zipCode;
	}

	/** Get copy of address. */
	@Override
	public Address clone() {
		// Builds the copy through the setters instead of Object.clone, so no
		// CloneNotSupportedException can arise; the copy shares the same String references, which
		// is harmless because strings are immutable.
		Address result = new Address();
		result.setAddressLine1(mAddressLine1);
		result.setAddressLine2(mAddressLine2);
		result.setCity(mCity);
		result.setState(mState);
		result.setZipCode(mZipCode);
		return result;
	}
	
	@Override
	public int hashCode()
	{
		// Starts at 17 and folds in each field as 31 times the running result plus its hash, with
		// null adding 0; for a fresh address all five empty strings hash to 0, giving 17 times 31
		// to the fifth, which is 486695567.
		int result = 17;
		result = 31 * result + (mAddressLine1 == null ? 0 : mAddressLine1.hashCode());
		result = 31 * result + (mAddressLine2 == null ? 0 : mAddressLine2.hashCode());
		result = 31 * result + (mCity == null ? 0 : mCity.hashCode());
		result = 31 * result + (mState == null ? 0 : mState.hashCode());
		result = 31 * result + (mZipCode == null ? 0 : mZipCode.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object a2)
	{
		boolean isEqual = true;
		//Check to see if they are references to the same object
		if (this == a2) {
			return true;
		}
		else
		{
			// A null argument fails instanceof, so equals(null) returns false rather than
			// throwing.
			if (a2 instanceof Address)
			{
				Address addressA2 = (Address)a2;
				
				// A field matches when both sides are null or the argument's value equals this
				// one's; later checks test isEqual first, so they are skipped after the first
				// mismatch.
				if(!((addressA2.getAddressLine1() == null && mAddressLine1 == null) ||
						(addressA2.getAddressLine1() != null && addressA2.getAddressLine1().equals(mAddressLine1))))
				{
					isEqual =  false;
				}
				
				if(isEqual && !((addressA2.getAddressLine2() == null && mAddressLine2 == null) ||
						(addressA2.getAddressLine2() != null && addressA2.getAddressLine2().equals(mAddressLine2))))
				{
					isEqual = false;
				}
				
				if(isEqual && !((addressA2.getCity() == null && mCity == null) ||
						(addressA2.getCity() != null && addressA2.getCity().equals(mCity))))
				{
					isEqual = false;
				}
				
				if(isEqual && !((addressA2.getState() == null && mState == null) ||
						(addressA2.getState() != null && addressA2.getState().equals(mState))))
				{
					isEqual = false;
				}
				
				if(isEqual && !((addressA2.getZipCode() == null && mZipCode == null) ||
						(addressA2.getZipCode() != null && addressA2.getZipCode().equals(mZipCode))))
				{
					isEqual = false;
				}
			}
			else
			{
				isEqual = false;
			}
		}
		return isEqual;
	}
}
