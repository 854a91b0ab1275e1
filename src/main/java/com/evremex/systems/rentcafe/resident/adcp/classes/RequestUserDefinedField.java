/*
 * Holds one user-defined field of a request: id, name, value, required and list flags, and a list
 * of string values. setListValues copies into the final list, clone goes through it, and equals
 * compares every member, including the list values in order.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class RequestUserDefinedField implements Serializable {
	
	private final static long serialVersionUID = 1l;
	
	private String mFieldId = "";
	private String mFieldName = "";
	private String mFieldValue = "";
	private boolean mIsRequired = false;
	private boolean mIsList = false;
	private ArrayList<String> mListValues = new ArrayList<String>();
	
	public RequestUserDefinedField() {
		
	}
	
	public String getFieldId() {
		return mFieldId;
	}
	
	public void setFieldId(String id) {
		mFieldId = id;
	}
	
	public String getFieldName() {
		return mFieldName;
	}
	
	public void setFieldName(String name) {
		mFieldName = name;
	}
	
	public String getFieldValue() {
		return mFieldValue;
	}
	
	public void setFieldValue(String value) {
		mFieldValue = value;
	}
	
	public boolean isRequired() {
		return mIsRequired;
	}
	
	public void setIsRequired(boolean isRequired) {
		mIsRequired = isRequired;
	}
	
	public boolean isList() {
		return mIsList;
	}
	
	public void setIsList(boolean isList) {
		mIsList = isList;
	}
	
	public ArrayList<String> getListValues() {
		return mListValues;
	}
	
	public void setListValues(ArrayList<String> listValues) {
		// Returns early when given its own list, since the clear below would otherwise erase it
		// before copying; null or an empty list leaves the list empty.
		if (listValues == mListValues) return;
		mListValues.clear();
		if (listValues == null || listValues.size() <= 0) return;
		mListValues.addAll(listValues);
	}
	
	@Override
	public RequestUserDefinedField clone() {
		RequestUserDefinedField field = new RequestUserDefinedField();
		field.setFieldId(mFieldId);
		field.setFieldName(mFieldName);
		field.setFieldValue(mFieldValue);
		field.setIsRequired(mIsRequired);
		field.setIsList(mIsList);
		field.setListValues(mListValues);
		return field;
	}
	
	@Override
	public boolean equals(Object object) {
		boolean isEqual = true;
		if (this != object) {
			if (object instanceof RequestUserDefinedField) {
				RequestUserDefinedField field = (RequestUserDefinedField) object;
				isEqual = (field.isRequired() == mIsRequired);
				isEqual &= (field.isList() == mIsList);
				// Checking the sizes here makes the index loop below safe, because it only runs
				// when both lists have the same length.
				isEqual &= (field.getListValues().size() == mListValues.size());
				isEqual &= ((field.getFieldId() == null && mFieldId == null) || (field.getFieldId() != null && field.getFieldId().equals(mFieldId)));
				isEqual &= ((field.getFieldName() == null && mFieldName == null) || (field.getFieldName() != null && field.getFieldName().equals(mFieldName)));
				isEqual &= ((field.getFieldValue() == null && mFieldValue == null) || (field.getFieldValue() != null && field.getFieldValue().equals(mFieldValue)));
				// Stops at the first mismatch of flags, size or strings, before walking the list
				// values.
				if (!isEqual) return isEqual;
				// Compares values by position, so order matters: ["A","B"] against ["B","A"] fails
				// at index 0, and against ["A","C"] at index 1.
				for (int i = 0; i < mListValues.size(); i++) {
					isEqual &= (mListValues.get(i).equals(field.getListValues().get(i)));
					if (!isEqual) return isEqual;
				}
			} else {
				isEqual = false;
			}
		}
		return isEqual;
	}
	
}
