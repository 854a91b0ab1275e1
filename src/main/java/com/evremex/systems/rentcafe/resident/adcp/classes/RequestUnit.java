/*
 * Holds a unit's id, name and a map of occupants keyed by string; RequestProperty lists these
 * units and Request keeps one as its unit. clone copies the map into a new one through
 * setOccupants, so the copy can gain or lose occupants without touching the original.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class RequestUnit implements Serializable {
	
	private final static long serialVersionUID = 1l;
	
	private String mUnitId = "";
	private String mUnitName = "";
	private HashMap<String, String> mOccupants = new HashMap<String, String>();
	
	public RequestUnit() {
		
	}
	
	public String getUnitId() {
		return mUnitId;
	}
	
	public void setUnitId(String unitId) {
		mUnitId = unitId;
	}
	
	public String getUnitName() {
		return mUnitName;
	}
	
	public void setUnitName(String unitName) {
		mUnitName = unitName;
	}
	
	public HashMap<String, String> getOccupants() {
		return mOccupants;
	}
	
	public void setOccupants(HashMap<String, String> occupants) {
		// Skips the self case, since clearing mOccupants first would otherwise empty the very map
		// being copied; null leaves the map empty.
		if (occupants == mOccupants) return;
		mOccupants.clear();
		if (occupants == null) return;
		Iterator<Entry<String, String>> iterator = occupants.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, String> entry = iterator.next();
			mOccupants.put(entry.getKey(), entry.getValue());
		}
	}
	
	@Override
	public RequestUnit clone() {
		RequestUnit unit = new RequestUnit();
		unit.setUnitId(mUnitId);
		unit.setUnitName(mUnitName);
		unit.setOccupants(mOccupants);
		return unit;
	}
	
	@Override
	public boolean equals(Object object) {
		boolean isEqual = true;
		if (this != object) {
			if (object instanceof RequestUnit) {
				RequestUnit unit = (RequestUnit) object;
				isEqual = ((unit.getUnitId() == null && mUnitId == null) || (unit.getUnitId() != null && unit.getUnitId().equals(mUnitId)));
				isEqual &= ((unit.getUnitName() == null && mUnitName == null) || (unit.getUnitName() != null && unit.getUnitName().equals(mUnitName)));
				// HashMap.equals holds when both maps have the same key-value pairs, regardless of
				// insertion order.
				isEqual &= ((unit.getOccupants() == null && mOccupants == null) || (unit.getOccupants() != null && unit.getOccupants().equals(mOccupants)));
			} else {
				isEqual = false;
			}
		}
		return isEqual;
	}
	
}
