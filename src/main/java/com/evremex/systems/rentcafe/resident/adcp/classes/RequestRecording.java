/*
 * Holds one recording as an encoded string plus an isNew flag, and copies and compares it by both
 * values.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;

public class RequestRecording implements Serializable {
	
	private final static long serialVersionUID = 1l;
	
	private String mEncodedRecordingString = "";
	private boolean mIsNew = false;
	
	public RequestRecording() {
		
	}
	
	public String getEncodedRecordingString() {
		return mEncodedRecordingString.trim();
	}
	
	/**
	 * Trims its argument, so passing null throws NullPointerException and the stored string is
	 * never null; the getter trims again, which leaves such a value unchanged.
	 */
	public void setEncodedRecordingString(String encodedRecordingString) {
		mEncodedRecordingString = encodedRecordingString.trim();
	}
	
	public boolean isNew() {
		return mIsNew;
	}
	
	public void setIsNew(boolean isNew) {
		mIsNew = isNew;
	}
	
	@Override
	public RequestRecording clone() {
		RequestRecording recording = new RequestRecording();
		recording.setEncodedRecordingString(mEncodedRecordingString);
		recording.setIsNew(mIsNew);
		return recording;
	}
	
	@Override
	public boolean equals(Object object) {
		boolean isEqual = true;
		if (this != object) {
			// Compares the trimmed stored texts, so recordings set with "abc " and "abc" count as
			// equal when their isNew flags match.
			if (object != null && object instanceof RequestRecording) {
				RequestRecording recording = (RequestRecording) object;
				isEqual = (recording.isNew() == mIsNew);
				isEqual &= ((recording.getEncodedRecordingString() == null && mEncodedRecordingString == null) ||
						(recording.getEncodedRecordingString() != null && recording.getEncodedRecordingString().equals(mEncodedRecordingString)));
			} else {
				isEqual = false;
			}
		}
		return isEqual;
	}
	
}
