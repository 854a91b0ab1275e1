/*
 * Holds one request as a serializable record of plain fields (code, status, classification,
 * descriptions, access flags, dates, signer, occupant, property, unit) and of lists of strings,
 * properties, photos, recordings and user-defined fields. The lists and the subcategory map are
 * final: setters clear them and copy elements in, and getters return the live objects, so edits
 * made through a getter change this request. clone rebuilds a Request through those setters,
 * giving the copy its own lists while sharing their elements, the Calendars and the
 * RequestProperty and RequestUnit objects. equals compares most plain fields by value and the
 * photo and property lists only by size.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class Request implements Serializable {
	
	/**
	 * Fixed at 1 so that Java serialization keeps accepting instances written earlier; changing it
	 * makes previously serialized requests fail to deserialize.
	 */
	private final static long serialVersionUID = 1l;
	
	private int mReverseOrder = 0;
	/**
	 * Null until set; equals compares it, like the completion date, by getTimeInMillis, so
	 * Calendars for the same instant in different time zones count as equal.
	 */
	private Calendar mCallDate = null;
	/**
	 * Text fields start as empty strings, so getters return "" until they are set; the setters
	 * accept null, and equals then matches a null only against another null.
	 */
	private String mCode = "";
	private String mStatus = "";
	private String mVoyagerStatus = "";
	private String mPriority = "";
	private String mCategory = "";
	private String mSubcategory = "";
	private String mLocation = "";
	private String mAccessNotes = "";
	private String mProblemDescription = "";
	private String mFullDescription = "";
	private String mTechnicianNotes = "";
	private boolean mIsOkToEnter = false;
	private boolean mHasPet = false;
	/**
	 * Final lists: setters replace their content, never the reference, so a list obtained from a
	 * getter reflects later setter calls.
	 */
	private final ArrayList<String> mPriorities = new ArrayList<String>();
	private final ArrayList<String> mCategories = new ArrayList<String>();
	/**
	 * String keys mapped to string lists; setAllSubcategories copies the entries, but each value
	 * list stays the same object the caller passed in.
	 */
	private final HashMap<String, ArrayList<String>> mAllSubcategories = new HashMap<String, ArrayList<String>>();
	private final ArrayList<String> mSubcategories = new ArrayList<String>();
	private final ArrayList<String> mLocations = new ArrayList<String>();
	private final ArrayList<Photo> mPhotos = new ArrayList<Photo>();
	/**
	 * Has no setter; it is filled and emptied through getRecordings, as clone does.
	 */
	private final ArrayList<RequestRecording> mRecordings = new ArrayList<RequestRecording>();
	private final ArrayList<RequestUserDefinedField> mUDFs = new ArrayList<RequestUserDefinedField>();
	/**
	 * Starts at 0; the setter checks no range.
	 */
	private int mTenantRating = 0;
	private Calendar mCompletionDate = null;
	private String mVendor = "";
	private String mSignerName = "";
	private Calendar mSignDate = null;
	private String mCallerName = "";
	private String mOccupantId = "";
	private String mOccupantName = "";
	private String mPropertyId = "";
	private String mPropertyName = "";
	/**
	 * Null until set. The property object, mPropertyId and mPropertyName each have their own
	 * setter, and nothing in this class keeps them consistent; the same holds for mUnit, mUnitId
	 * and mUnitName.
	 */
	private RequestProperty mProperty;
	private String mUnitId = "";
	private String mUnitName = "";
	private RequestUnit mUnit;
	private final ArrayList<RequestProperty> mProperties = new ArrayList<RequestProperty>();
	
	public Request() {
		
	}
	
	public int getReverseOrder() {
		return mReverseOrder;
	}
	
	public void setReverseOrder(int reverseOrder) {
		mReverseOrder = reverseOrder;
	}
	
	public Calendar getCallDate() {
		return mCallDate;
	}
	
	public void setCallDate(Calendar callDate) {
		mCallDate = callDate;
	}
	
	public String getCode() {
		return mCode;
	}
	
	public void setCode(String code) {
		mCode = code;
	}
	
	public String getProblemDescription() {
		return mProblemDescription;
	}
	
	public void setProblemDescription(String description) {
		mProblemDescription = description;
	}
	
	public String getFullDescription() {
		return mFullDescription;
	}
	
	public void setFullDescription(String description) {
		mFullDescription = description;
	}
	
	public String getTechnicianNotes() {
		return mTechnicianNotes;
	}
	
	public void setTechnicianNotes(String technicianNotes) {
		mTechnicianNotes = technicianNotes;
	}
	
	public String getStatus() {
		return mStatus;
	}
	
	public void setStatus(String status) {
		mStatus = status;
	}
	
	public String getVoyagerStatus() {
		return mVoyagerStatus;
	}
	
	public void setVoyagerStatus(String voyagerStatus) {
		mVoyagerStatus = voyagerStatus;
	}
	
	public String getPriority() {
		return mPriority;
	}
	
	public void setPriority(String priority) {
		mPriority = priority;
	}
	
	public String getCategory() {
		return mCategory;
	}
	
	public void setCategory(String category) {
		this.mCategory = category;
	}
	
	public String getSubcategory() {
		return mSubcategory;
	}
	
	public void setSubcategory(String subcategory) {
		this.mSubcategory = subcategory;
	}
	
	public String getLocation() {
		// Maps a null location to "", so callers never get null here even though setLocation
		// accepts null.
		if (mLocation == null) { return ""; }
		return mLocation;
	}
	
	public void setLocation(String location) {
		this.mLocation = location;
	}
	
	public String getAccessNotes() {
		return mAccessNotes;
	}
	
	public void setAccessNotes(String accessNotes) {
		this.mAccessNotes = accessNotes;
	}
	
	public boolean isOkToEnter() {
		return mIsOkToEnter;
	}
	
	public void setIsOkToEnter(boolean isOkToEnter) {
		this.mIsOkToEnter = isOkToEnter;
	}
	
	public boolean hasPet() {
		return mHasPet;
	}
	
	public void setHasPet(boolean hasPet) {
		mHasPet = hasPet;
	}
	
	public ArrayList<String> getCategories() {
		return mCategories;
	}
	
	/**
	 * Clears first, so null or an empty list leaves the categories empty; otherwise each element
	 * is copied in order, e.g. ["A","B"] fully replaces a previous ["X"]. The copy is shallow, but
	 * the strings are immutable.
	 */
	public void setCategories(ArrayList<String> categories) {
		mCategories.clear();
		if (categories == null || categories.size() <= 0) return;
		for (int i = 0; i < categories.size(); i++) {
			mCategories.add(categories.get(i));
		}
	}
	
	public ArrayList<String> getPriorities() {
		return mPriorities;
	}
	
	/**
	 * Follows the same clear-then-copy rule as setCategories: new priorities replace the current
	 * ones rather than extending them.
	 */
	public void setPriorities(ArrayList<String> priorities) {
		mPriorities.clear();
		if (priorities == null || priorities.size() <= 0) return;
		for (int i = 0; i < priorities.size(); i++) {
			mPriorities.add(priorities.get(i));
		}
	}
	
	public ArrayList<String> getLocations() {
		return mLocations;
	}
	
	public void setLocations(ArrayList<String> locations) {
		mLocations.clear();
		if (locations == null || locations.size() <= 0) return;
		for (int i = 0; i < locations.size(); i++) {
			mLocations.add(locations.get(i));
		}
	}
	
	public HashMap<String, ArrayList<String>> getAllSubcategories() {
		return mAllSubcategories;
	}
	
	/**
	 * putAll copies only the key-to-list entries; each value list remains the caller's object, so
	 * later changes to it show through getAllSubcategories.
	 */
	public void setAllSubcategories(HashMap<String, ArrayList<String>> allSubcategories) {
		mAllSubcategories.clear();
		if (allSubcategories == null || allSubcategories.size() <= 0) return;
		mAllSubcategories.putAll(allSubcategories);
	}
	
	public ArrayList<String> getSubcategories() {
		return mSubcategories;
	}
	
	public void setSubcategories(ArrayList<String> subcategories) {
		mSubcategories.clear();
		if (subcategories == null || subcategories.size() <= 0) return;
		for (int i = 0; i < subcategories.size(); i++) {
			mSubcategories.add(subcategories.get(i));
		}
	}
	
	public ArrayList<RequestUserDefinedField> getUserDefinedFields() {
		return mUDFs;
	}
	
	/**
	 * Copies the field references, not the fields: a RequestUserDefinedField edited through either
	 * list changes in both.
	 */
	public void setUserDefinedFields(ArrayList<RequestUserDefinedField> udfs) {
		mUDFs.clear();
		if (udfs == null || udfs.size() <= 0) return;
		mUDFs.addAll(udfs);
	}
	
	public ArrayList<Photo> getPhotos() {
		return mPhotos;
	}
	
	/**
	 * Only null is tested; an empty list gives the same empty result through addAll.
	 */
	public void setPhotos(ArrayList<Photo> photos) {
		mPhotos.clear();
		if (photos == null) return;
		mPhotos.addAll(photos);
	}
	
	public ArrayList<RequestRecording> getRecordings() {
		return mRecordings;
	}
	
	public int getTenantRating() {
		return mTenantRating;
	}
	
	public void setTenantRating(int rating) {
		mTenantRating = rating;
	}
	
	public Calendar getCompletionDate() {
		return mCompletionDate;
	}
	
	public void setCompletionDate(Calendar date) {
		mCompletionDate = date;
	}
	
	public String getVendor() {
		return mVendor;
	}
	
	public void setVendor(String vendor) {
		mVendor = vendor;
	}
	
	public String getSignerName() {
		return mSignerName;
	}
	
	public void setSignerName(String signerName) {
		mSignerName = signerName;
	}
	
	public Calendar getSignDate() {
		return mSignDate;
	}
	
	public void setSignDate(Calendar signDate) {
		mSignDate = signDate;
	}
	
	public String getCallerName() {
		return mCallerName;
	}
	
	public void setCallerName(String callerName) {
		mCallerName = callerName;
	}
	
	public String getOccupantId() {
		return mOccupantId;
	}
	
	public void setOccupantId(String id) {
		mOccupantId = id;
	}
	
	public String getOccupantName() {
		return mOccupantName;
	}
	
	public void setOccupantName(String name) {
		mOccupantName = name;
	}
	
	public RequestProperty getProperty() {
		return mProperty;
	}
	
	public void setProperty(RequestProperty property) {
		mProperty = property;
	}
	
	public String getPropertyId() {
		return mPropertyId;
	}
	
	public void setPropertyId(String id) {
		mPropertyId = id;
	}
	
	public String getPropertyName() {
		return mPropertyName;
	}
	
	public void setPropertyName(String name) {
		mPropertyName = name;
	}

	public RequestUnit getUnit() {
		return mUnit;
	}

	public void setUnit(RequestUnit unit) {
		mUnit = unit;
	}
	
	public String getUnitId() {
		return mUnitId;
	}
	
	public void setUnitId(String id) {
		mUnitId = id;
	}
	
	public String getUnitName() {
		return mUnitName;
	}
	
	public void setUnitName(String name) {
		mUnitName = name;
	}
	
	public ArrayList<RequestProperty> getProperties() {
		return mProperties;
	}
	
	/**
	 * Replaces the property list's content; the RequestProperty objects stay shared with the
	 * argument.
	 */
	public void setProperties(ArrayList<RequestProperty> properties) {
		mProperties.clear();
		if (properties == null || properties.size() <= 0) return;
		mProperties.addAll(properties);
	}
	
	/**
	 * Builds a new list on each call, skipping null properties and null or empty names; e.g.
	 * properties named "North", "" and null yield ["North"]. Editing the result does not touch
	 * mProperties.
	 */
	public ArrayList<String> getPropertyNames() {
		final ArrayList<String> propertyNames = new ArrayList<String>();
		for (RequestProperty property : mProperties) {
			if (property != null && property.getPropertyName() != null && property.getPropertyName().length() > 0) {
				propertyNames.add(property.getPropertyName());
			}
		}
		return propertyNames;
	}
	
	/**
	 * Copies through the setters rather than Object.clone, so the class need not implement
	 * Cloneable. Each list gets new storage holding the same elements, while the Calendars,
	 * mProperty and mUnit are the same instances, so mutating a shared Calendar changes both
	 * requests.
	 */
	@Override
	public Request clone() {
		final Request request = new Request();
		request.setReverseOrder(mReverseOrder);
		request.setCallDate(mCallDate);
		request.setCode(mCode);
		request.setStatus(mStatus);
		request.setPriority(mPriority);
		request.setCategory(mCategory);
		request.setSubcategory(mSubcategory);
		// Passes the field rather than getLocation, so a null location stays null in the copy
		// instead of becoming "".
		request.setLocation(mLocation);
		request.setAccessNotes(mAccessNotes);
		request.setProblemDescription(mProblemDescription);
		request.setFullDescription(mFullDescription);
		request.setIsOkToEnter(mIsOkToEnter);
		request.setTechnicianNotes(mTechnicianNotes);
		request.setVoyagerStatus(mVoyagerStatus);
		request.setHasPet(mHasPet);
		request.setTenantRating(mTenantRating);
		request.setUserDefinedFields(mUDFs);
		request.setPriorities(mPriorities);
		request.setCategories(mCategories);
		request.setAllSubcategories(mAllSubcategories);
		request.setSubcategories(mSubcategories);
		request.setLocations(mLocations);
		request.setPhotos(mPhotos);
		// Recordings have no setter, so the copy's own list is cleared and filled directly; the
		// RequestRecording objects are shared, not cloned.
		request.getRecordings().clear();
		request.getRecordings().addAll(mRecordings);
		request.setCompletionDate(mCompletionDate);
		request.setVendor(mVendor);
		request.setSignerName(mSignerName);
		request.setSignDate(mSignDate);
		request.setOccupantId(mOccupantId);
		request.setOccupantName(mOccupantName);
		request.setProperty(mProperty);
		request.setPropertyId(mPropertyId);
		request.setPropertyName(mPropertyName);
		request.setUnit(mUnit);
		request.setUnitId(mUnitId);
		request.setUnitName(mUnitName);
		request.setProperties(mProperties);
		request.setCallerName(mCallerName);
		return request;
	}
	
	/**
	 * Returns true for the same object, and false for null or any non-Request because instanceof
	 * rejects null. Otherwise every check below runs and is folded into isEqual with &=, without
	 * short-circuiting.
	 */
	@Override
	public boolean equals(Object object) {
		boolean isEqual = true;
		if (this != object) {
			if (object instanceof Request) {
				final Request request = (Request) object;
				isEqual = (request.getReverseOrder() == mReverseOrder);
				isEqual &= (request.isOkToEnter() == mIsOkToEnter);
				isEqual &= ((request.getCallDate() == null && mCallDate == null) || (request.getCallDate() != null && mCallDate != null && request.getCallDate().getTimeInMillis() == mCallDate.getTimeInMillis()));
				isEqual &= ((request.getCode() == null && mCode == null) || (request.getCode() != null && request.getCode().equals(mCode)));
				isEqual &= ((request.getStatus() == null && mStatus == null) || (request.getStatus() != null && request.getStatus().equals(mStatus)));
				isEqual &= ((request.getPriority() == null && mPriority == null) || (request.getPriority() != null && request.getPriority().equals(mPriority)));
				isEqual &= ((request.getCategory() == null && mCategory == null) || (request.getCategory() != null && request.getCategory().equals(mCategory)));
				isEqual &= ((request.getSubcategory() == null && mSubcategory == null) || (request.getSubcategory() != null && request.getSubcategory().equals(mSubcategory)));
				isEqual &= ((request.getLocation() == null && mLocation == null) || (request.getLocation() != null && request.getLocation().equals(mLocation)));
				isEqual &= ((request.getAccessNotes() == null && mAccessNotes == null) || (request.getAccessNotes() != null && request.getAccessNotes().equals(mAccessNotes)));
				isEqual &= ((request.getProblemDescription() == null && mProblemDescription == null) || (request.getProblemDescription() != null && request.getProblemDescription().equals(mProblemDescription)));
				isEqual &= ((request.getFullDescription() == null && mFullDescription == null) || (request.getFullDescription() != null && request.getFullDescription().equals(mFullDescription)));
				isEqual &= ((request.getCompletionDate() == null && mCompletionDate == null) || (request.getCompletionDate() != null && mCompletionDate != null && request.getCompletionDate().getTimeInMillis() == mCompletionDate.getTimeInMillis()));
				isEqual &= ((request.getVendor() == null && mVendor == null) || (request.getVendor() != null && request.getVendor().equals(mVendor)));
				// Photos are matched by count only: two requests with different photos of the same
				// number pass this check.
				isEqual &= ((request.getPhotos() != null && request.getPhotos().size() == mPhotos.size()) &&
						(request.getPhotos() != null && request.getPhotos().size() == mPhotos.size()));
				isEqual &= ((request.getOccupantId() == null && mOccupantId == null) || (request.getOccupantId() != null && request.getOccupantId().equals(mOccupantId)));
				isEqual &= ((request.getOccupantName() == null && mOccupantName == null) || (request.getOccupantName() != null && request.getOccupantName().equals(mOccupantName)));
				// Delegates to RequestProperty.equals, which in turn compares the unit lists
				// element by element.
				isEqual &= ((request.getProperty() == null && mProperty == null) || (request.getProperty() != null && request.getProperty().equals(mProperty)));
				isEqual &= ((request.getPropertyId() == null && mPropertyId == null) || (request.getPropertyId() != null && request.getPropertyId().equals(mPropertyId)));
				isEqual &= ((request.getPropertyName() == null && mPropertyName == null) || (request.getPropertyName() != null && request.getPropertyName().equals(mPropertyName)));
				isEqual &= ((request.getUnit() == null && mUnit == null) || (request.getUnit() != null && request.getUnit().equals(mUnit)));
				isEqual &= ((request.getUnitId() == null && mUnitId == null) || (request.getUnitId() != null && request.getUnitId().equals(mUnitId)));
				isEqual &= ((request.getUnitName() == null && mUnitName == null) || (request.getUnitName() != null && request.getUnitName().equals(mUnitName)));
				isEqual &= ((request.getSignerName() == null && mSignerName == null) || (request.getSignerName() != null && request.getSignerName().equals(mSignerName)));
				// Uses Calendar.equals rather than getTimeInMillis, so the sign dates must also
				// share calendar parameters such as time zone and leniency.
				isEqual &= ((request.getSignDate() == null && mSignDate == null) || (request.getSignDate() != null && request.getSignDate().equals(mSignDate)));
				isEqual &= ((request.getCallerName() == null && mCallerName == null) || (request.getCallerName() != null && request.getCallerName().equals(mCallerName)));
				// Properties are matched by count only. Technician notes, voyager status, the pet
				// flag, tenant rating, the string lists, user-defined fields and recordings are
				// not compared at all.
				isEqual &= ((request.getProperties() != null && request.getProperties().size() == mProperties.size()));
			} else {
				isEqual = false;
			}
		}
		return isEqual;
	}
	
}
