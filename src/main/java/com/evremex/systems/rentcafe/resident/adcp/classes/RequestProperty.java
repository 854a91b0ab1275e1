/*
 * Holds a property's id, name and list of RequestUnit objects, as Request uses both for its single
 * property and for its property list. clone copies through setUnits, giving a new list that shares
 * the units, and equals compares id, name and the unit lists.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class RequestProperty implements Serializable {
	
	private final static long serialVersionUID = 1l;
	
	private String mPropertyId = "";
	private String mPropertyName = "";
	private ArrayList<RequestUnit> mUnits = new ArrayList<RequestUnit>();
	
	public RequestProperty() {
		
	}
	
	public String getPropertyId() {
		return mPropertyId;
	}
	
	public void setPropertyId(String propertyId) {
		mPropertyId = propertyId;
	}
	
	public String getPropertyName() {
		return mPropertyName;
	}
	
	public void setPropertyName(String propertyName) {
		mPropertyName = propertyName;
	}
	
	public ArrayList<RequestUnit> getUnits() {
		return mUnits;
	}
	
	public void setUnits(ArrayList<RequestUnit> units) {
		// Guards against being passed its own list, which the clear below would otherwise empty
		// before the copy.
		if (units == mUnits) return;
		mUnits.clear();
		if (units == null) return;
		mUnits.addAll(units);
	}
	
	@Override
	public RequestProperty clone() {
		RequestProperty property = new RequestProperty();
		property.setPropertyId(mPropertyId);
		property.setPropertyName(mPropertyName);
		property.setUnits(mUnits);
		return property;
	}
	
	@Override
	public boolean equals(Object object) {
		boolean isEqual = true;
		if (this != object) {
			if (object instanceof RequestProperty) {
				RequestProperty property = (RequestProperty) object;
				isEqual = ((property.getPropertyId() == null && mPropertyId == null) || (property.getPropertyId() != null && property.getPropertyId().equals(mPropertyId)));
				isEqual &= ((property.getPropertyName() == null && mPropertyName == null) || (property.getPropertyName() != null && property.getPropertyName().equals(mPropertyName)));
				// ArrayList.equals compares the units in order with RequestUnit.equals, so the
				// same units in a different order make two properties unequal.
				isEqual &= ((property.getUnits() == null && mUnits == null) || (property.getUnits() != null && property.getUnits().equals(mUnits)));
			} else {
				isEqual = false;
			}
		}
		return isEqual;
	}
	
}
