/*
 * Represents one contact with an id, a name, a translated name, an email, a title and a phone
 * number, and serves as an IconActionView item. The view shows the translated name as its title
 * and the title as its subtitle. It shows a phone icon when a phone number is present and an email
 * icon otherwise. clone() and equals() work field by field, using the same null-tolerant String
 * check as Resident.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.controls.IconActionView;

import java.io.Serializable;

public class ResidentContact implements Serializable, IconActionView.IconActionViewObject {
	
	/**
	 * Changing this id stops instances serialized under the old value from deserializing.
	 */
	private static final long serialVersionUID = 1L;
	
	private long mContactId;
	private String mName;
	/**
	 * This is what getActionViewTitle shows, not mName.
	 */
	private String mNameTranslated;
	private String mEmail;
	private String mTitle;
	private String mPhoneNumber;

	//
	// Constructor
	//
	public ResidentContact() {
		// Every String starts as "" and the id as 0, so getters return null only if a setter
		// stored null.
		super();
		
		mContactId = 0;
		mName = "";
		mNameTranslated = "";
		mEmail = "";
		mTitle = "";
		mPhoneNumber = "";
	}
	
	//
	// Getters & Setter
	//

	public long getContactId() {
		return mContactId;
	}

	public void setContactId(final long contactId) {
		this.mContactId = contactId;
	}
	
	public String getName() {
		return mName;
	}

	public void setName(final String name) {
		this.mName = name;
	}
	
	public String getNameTranslated() {
		return mNameTranslated;
	}

	public void setNameTranslated(final String nameTranslated) {
		this.mNameTranslated = nameTranslated;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(final String email) {
		this.mEmail = email;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(final String title) {
		this.mTitle = title;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(final String phoneNumber) {
		this.mPhoneNumber = phoneNumber;
	}
	
	//
	// Clone object
	//
	@Override
	public ResidentContact clone() {
		// The copy is built through the constructor, so any field not set below keeps its starting
		// value.
		final ResidentContact contact = new ResidentContact();
		
		contact.setContactId(this.mContactId);
		contact.setEmail(this.mEmail);
		contact.setTitle(this.mTitle);
		contact.setName(this.mName);
		contact.setPhoneNumber(this.mPhoneNumber);

		return contact;
	}
	
	
	@Override
	public boolean equals(final Object other) {
		
		if (this == other) {
			return true;
		}
		
		if ((other instanceof ResidentContact) == false) {
			return false;
		}
		
		final ResidentContact contact = (ResidentContact) other;
		
		// The id is compared first as a primitive; then each String uses the both-null-or-equal
		// check.
		if (contact.getContactId() != this.mContactId) {
			return false;
		}

		if ((contact.getName() == null && this.mName == null) == false) {			
			if ((contact.getName() != null && contact.getName().equals(this.mName)) == false) {
				return false;
			}
		}

		if ((contact.getEmail() == null && this.mEmail == null) == false) {			
			if ((contact.getEmail() != null && contact.getEmail().equals(this.mEmail)) == false) {
				return false;
			}
		}
		
		if ((contact.getTitle() == null && this.mTitle == null) == false) {			
			if ((contact.getTitle() != null && contact.getTitle().equals(this.mTitle)) == false) {
				return false;
			}
		}

		if ((contact.getPhoneNumber() == null && this.mPhoneNumber == null) == false) {			
			if ((contact.getPhoneNumber() != null && contact.getPhoneNumber().equals(this.mPhoneNumber)) == false) {
				return false;
			}
		}
		
		return true;
	}

	@Override
	public String getActionViewTitle(Context context) {
		// Returns mNameTranslated; the context is not read here.
		return mNameTranslated;
	}

	@Override
	public String getActionViewSubtitle() {
		return mTitle;
	}

	@Override
	public int getActionViewStatusImageResource() {
		// A non-empty number such as "555" selects the phone icon, while null or "" falls through
		// to the email icon.
		if (mPhoneNumber != null && mPhoneNumber.length() > 0) {
			return R.drawable.ic_phone_call;
		}
		else {
			return R.drawable.ic_email;
		}
	}

}
