/*
 * Represents one vehicle as serializable data: an id, a description, plate details, a permit and a
 * deleted flag. clone copies all nine fields and equals compares the same nine, so a fresh clone
 * equals its source until either one is changed.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;

public class Vehicle implements Serializable {

	private static final long serialVersionUID = 1L;

	private long mVehicleId = 0;
	private String mMake = "";
	private String mModel = "";
	private String mColor = "";
	/**
	 * Zero until set. It is compared like any other field, so a year of 0 and a real year make two
	 * vehicles unequal.
	 */
	private int mYear = 0;
	private String mLicensePlateState = "";
	private String mLicensePlateNumber = "";
	private String mPermit = "";
	/**
	 * Marks deletion without removing anything: the object keeps its data, and the flag takes part
	 * in equals, so a deleted and an undeleted copy of the same vehicle are not equal.
	 */
	private boolean mIsDeleted = false;

	public long getVehicleId() {
		return mVehicleId;
	}

	public void setVehicleId(final long vehicleId) {
		this.mVehicleId = vehicleId;
	}

	public String getMake() {
		return mMake;
	}

	public void setMake(final String make) {
		this.mMake = make;
	}

	public String getModel() {
		return mModel;
	}

	public void setModel(final String model) {
		this.mModel = model;
	}

	public String getColor() {
		return mColor;
	}

	public void setColor(final String color) {
		this.mColor = color;
	}

	public int getYear() {
		return mYear;
	}

	public void setYear(final int year) {
		this.mYear = year;
	}

	public String getLicensePlateState() {
		return mLicensePlateState;
	}

	public void setLicensePlateState(final String licensePlateState) {
		this.mLicensePlateState = licensePlateState;
	}

	public String getLicensePlateNumber() {
		return mLicensePlateNumber;
	}

	public void setLicensePlateNumber(final String licensePlateNumber) {
		this.mLicensePlateNumber = licensePlateNumber;
	}

	public String getPermit() {
		return mPermit;
	}

	public void setPermit(final String permit) {
		this.mPermit = permit;
	}

	public boolean isDeleted() {
		return mIsDeleted;
	}

	public void setDeleted(final boolean isDeleted) {
		this.mIsDeleted = isDeleted;
	}

	/**
	 * Every field is a primitive or an immutable string, so copying the values gives a copy that
	 * shares nothing mutable with this one.
	 */
	public Vehicle clone() {
		Vehicle e = new Vehicle();
		e.setVehicleId(mVehicleId);
		e.setMake(mMake);
		e.setModel(mModel);
		e.setColor(mColor);
		e.setYear(mYear);
		e.setLicensePlateState(mLicensePlateState);
		e.setLicensePlateNumber(mLicensePlateNumber);
		e.setPermit(mPermit);
		e.setDeleted(mIsDeleted);
		return e;
	}

	/**
	 * Each string field matches when both sides are null or the values are equal. For example, a
	 * make of "" on one side and null on the other does not match.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || !(o instanceof Vehicle)) {
			return false;
		}

		Vehicle e = (Vehicle) o;
		return (e.getVehicleId() == mVehicleId
				&& e.getYear() == mYear
				&& e.isDeleted() == mIsDeleted
				&& (e.getMake() == null && mMake == null
						|| e.getMake() != null && e.getMake().equals(mMake))
				&& (e.getModel() == null && mModel == null
						|| e.getModel() != null && e.getModel().equals(mModel))
				&& (e.getColor() == null && mColor == null
						|| e.getColor() != null && e.getColor().equals(mColor))
				&& (e.getLicensePlateState() == null && mLicensePlateState == null
						|| e.getLicensePlateState() != null && e.getLicensePlateState().equals(mLicensePlateState))
				&& (e.getLicensePlateNumber() == null && mLicensePlateNumber == null
						|| e.getLicensePlateNumber() != null && e.getLicensePlateNumber().equals(mLicensePlateNumber))
				&& (e.getPermit() == null && mPermit == null
						|| e.getPermit() != null && e.getPermit().equals(mPermit)));
	}
}
