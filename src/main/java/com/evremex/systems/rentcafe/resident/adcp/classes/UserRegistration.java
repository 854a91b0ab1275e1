/*
 * Gathers the details a person enters while registering: the property, identity and contact data,
 * codes, password and security question, plus flags for an existing profile and email consent. It
 * is serializable, and clone builds a copy whose date of birth is a separate Calendar.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.Calendar;

public class UserRegistration implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until a property is chosen, and clone keeps it null in that case.
	 */
	private Property mProperty = null;
	private String mEmail = "";
	private String mFirstName = "";
	private String mLastName = "";
	private Calendar mDateOfBirth = null;
	private String mPhoneNumber = "";
	private String mRegistrationCode = "";
	private String mApartmentCode = "";
	/**
	 * The password and security answer are held as plain strings and are carried into clones and
	 * the serialized form like every other field.
	 */
	private String mPassword = "";
	private String mSecurityQuestion = "";
	private String mSecurityAnswer = "";
	/**
	 * Consent to emails starts as true, so a registration that never calls the setter counts as
	 * agreed.
	 */
	private boolean mHasExistingProfile = false;
	private boolean mHasAgreedToReceiveEmails = true;

	public Property getProperty() {
		return mProperty;
	}

	public void setProperty(final Property property) {
		this.mProperty = property;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(final String email) {
		this.mEmail = email;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(final String firstName) {
		this.mFirstName = firstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(final String lastName) {
		this.mLastName = lastName;
	}

	public Calendar getDateOfBirth() {
		return mDateOfBirth;
	}

	public void setDateOfBirth(final Calendar dateOfBirth) {
		this.mDateOfBirth = dateOfBirth;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(final String phoneNumber) {
		this.mPhoneNumber = phoneNumber;
	}

	public String getRegistrationCode() {
		return mRegistrationCode;
	}

	public void setRegistrationCode(final String registrationCode) {
		this.mRegistrationCode = registrationCode;
	}

	public String getApartmentCode() {
		return mApartmentCode;
	}

	public void setApartmentCode(final String apartmentCode) {
		this.mApartmentCode = apartmentCode;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(final String password) {
		this.mPassword = password;
	}

	public String getSecurityQuestion() {
		return mSecurityQuestion;
	}

	public void setSecurityQuestion(final String securityQuestion) {
		this.mSecurityQuestion = securityQuestion;
	}

	public String getSecurityAnswer() {
		return mSecurityAnswer;
	}

	public void setSecurityAnswer(final String securityAnswer) {
		this.mSecurityAnswer = securityAnswer;
	}

	public boolean hasExistingProfile() {
		return mHasExistingProfile;
	}

	public void setHasExistingProfile(final boolean hasExistingProfile) {
		this.mHasExistingProfile = hasExistingProfile;
	}

	public boolean hasAgreedToReceiveEmails() {
		return mHasAgreedToReceiveEmails;
	}

	public void setHasAgreedToReceiveEmails(final boolean hasAgreedToReceiveEmails) {
		this.mHasAgreedToReceiveEmails = hasAgreedToReceiveEmails;
	}

	/**
	 * Strings are immutable and can be shared. The date of birth is cloned so that edits to one
	 * Calendar do not show in the other, and the property is copied through its own clone. Each of
	 * these stays null when it is null.
	 */
	public UserRegistration clone() {
		UserRegistration e = new UserRegistration();
		e.setProperty(mProperty != null ? mProperty.clone() : null);
		e.setEmail(mEmail);
		e.setFirstName(mFirstName);
		e.setLastName(mLastName);
		// Calendar.clone returns Object, which is why the cast is needed.
		e.setDateOfBirth(mDateOfBirth != null ? (Calendar) mDateOfBirth.clone() : null);
		e.setPhoneNumber(mPhoneNumber);
		e.setRegistrationCode(mRegistrationCode);
		e.setApartmentCode(mApartmentCode);
		e.setPassword(mPassword);
		e.setSecurityQuestion(mSecurityQuestion);
		e.setSecurityAnswer(mSecurityAnswer);
		e.setHasExistingProfile(mHasExistingProfile);
		e.setHasAgreedToReceiveEmails(mHasAgreedToReceiveEmails);
		return e;
	}
}
