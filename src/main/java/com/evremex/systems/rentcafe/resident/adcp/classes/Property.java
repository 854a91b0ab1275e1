/*
 * Holds one property's data as a serializable bean: ids, name, image, address and phone text,
 * rent, bedroom and bathroom ranges, per-field show and validate flags, a list of security
 * questions and an email sign-up option with its text. Each field starts at zero, an empty string
 * or false, and is read and written through its own getter and setter pair. clone builds a
 * separate copy by passing every field through those setters. Going through setSecurityQuestions
 * is also how the copy gets its own question list.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class Property implements Serializable
{
	/**
	 * Serialization version compared with the one stored in a stream when an instance is read
	 * back; a mismatch makes deserialization fail.
	 */
	private static final long	serialVersionUID			= 1L;

	/**
	 * Identifier fields default to 0, which getId and getCompanyId return until a setter runs.
	 */
	private int					mId							= 0;
	private int					mCompanyId					= 0;
	/**
	 * Text fields start as empty strings, so getters return "" rather than null on a fresh
	 * instance; the setters store whatever they get, null included, without trimming.
	 */
	private String				mImageUrl					= "";
	private String				mName						= "";
	/**
	 * Rent range as a min and max pair; the setters store each end separately and nothing here
	 * checks that min is at most max.
	 */
	private double				mRentMin					= 0.0;
	private double				mRentMax					= 0.0;
	private String				mAddress					= "";
	private String				mCity						= "";
	private String				mState						= "";
	private String				mZipCode					= "";
	private String				mPhoneNumber				= "";
	/**
	 * Bedroom and bathroom counts are doubles, so a value such as 1.5 baths is stored exactly as
	 * given.
	 */
	private double				mBedMin						= 0.0;
	private double				mBedMax						= 0.0;
	private double				mBathMin					= 0.0;
	private double				mBathMax					= 0.0;

	/**
	 * Show flags, each read through the show method of the same name; all start false, so a fresh
	 * instance returns false for every field.
	 */
	private boolean				mShowFirstName				= false;
	private boolean				mShowLastName				= false;
	private boolean				mShowPhoneNumber			= false;
	private boolean				mShowEmail					= false;
	private boolean				mShowDateOfBirth			= false;
	private boolean				mShowRegistrationCode		= false;
	private boolean				mShowApartmentNumber		= false;

	/**
	 * Validate flags are stored apart from the show flags, and nothing here ties them together, so
	 * a field can be flagged for validation while its show flag is false.
	 */
	private boolean				mValidateFirstName			= false;
	private boolean				mValidateLastName			= false;
	private boolean				mValidatePhoneNumber		= false;
	private boolean				mValidateEmail				= false;
	private boolean				mValidateDateOfBirth		= false;
	private boolean				mValidateRegistrationCode	= false;
	private boolean				mValidateApartmentNumber	= false;

	/**
	 * One flag held apart from mValidateRegistrationCode and mValidatePhoneNumber; setting it
	 * changes neither of those two flags.
	 */
	private boolean				mValidateEitherRegistrationCodeOrPhoneNumber	= false;
	
	/**
	 * The list object is final and created once per instance; setSecurityQuestions refills it in
	 * place instead of replacing it, so a reference taken from getSecurityQuestions stays tied to
	 * this property.
	 */
	private final ArrayList<String> 	mSecurityQuestions			= new ArrayList<String>();

	private boolean				mShowEmailSignUpOption		= false;
	/**
	 * Text paired with mShowEmailSignUpOption; it defaults to empty and is stored as given.
	 */
	private String				mEmailSignUpNarrative		= "";

	public int getId()
	{
		return mId;
	}

	public void setId(final int id)
	{
		mId = id;
	}

	public int getCompanyId()
	{
		return mCompanyId;
	}

	public void setCompanyId(final int companyId)
	{
		mCompanyId = companyId;
	}

	public String getImageUrl()
	{
		return mImageUrl;
	}

	public void setImageUrl(final String imageUrl)
	{
		mImageUrl = imageUrl;
	}

	public String getName()
	{
		return mName;
	}

	public void setName(final String name)
	{
		mName = name;
	}

	public double getRentMin()
	{
		return mRentMin;
	}

	public void setRentMin(final double rentMin)
	{
		mRentMin = rentMin;
	}

	public double getRentMax()
	{
		return mRentMax;
	}

	public void setRentMax(final double rentMax)
	{
		mRentMax = rentMax;
	}

	public String getAddress()
	{
		return mAddress;
	}

	public void setAddress(final String address)
	{
		mAddress = address;
	}

	public String getCity()
	{
		return mCity;
	}

	public void setCity(final String city)
	{
		mCity = city;
	}

	public String getState()
	{
		return mState;
	}

	public void setState(final String state)
	{
		mState = state;
	}

	public String getZipCode()
	{
		return mZipCode;
	}

	public void setZipCode(final String zipCode)
	{
		mZipCode = zipCode;
	}

	public String getPhoneNumber()
	{
		return mPhoneNumber;
	}
	
	public void setPhoneNumber(final String phoneNumber)
	{
		mPhoneNumber = phoneNumber;
	}

	public double getBedMin()
	{
		return mBedMin;
	}

	public void setBedMin(final double bedMin)
	{
		mBedMin = bedMin;
	}

	public double getBedMax()
	{
		return mBedMax;
	}

	public void setBedMax(final double bedMax)
	{
		mBedMax = bedMax;
	}

	public double getBathMin()
	{
		return mBathMin;
	}

	public void setBathMin(final double bathMin)
	{
		mBathMin = bathMin;
	}

	public double getBathMax()
	{
		return mBathMax;
	}

	public void setBathMax(final double bathMax)
	{
		mBathMax = bathMax;
	}

	public boolean showFirstName()
	{
		return mShowFirstName;
	}

	public void setShowFirstName(final boolean showFirstName)
	{
		mShowFirstName = showFirstName;
	}

	public boolean showLastName()
	{
		return mShowLastName;
	}

	public void setShowLastName(final boolean showLastName)
	{
		mShowLastName = showLastName;
	}

	public boolean showPhoneNumber()
	{
		return mShowPhoneNumber;
	}

	public void setShowPhoneNumber(final boolean showPhoneNumber)
	{
		mShowPhoneNumber = showPhoneNumber;
	}

	public boolean showEmail()
	{
		return mShowEmail;
	}

	public void setShowEmail(final boolean showEmail)
	{
		mShowEmail = showEmail;
	}

	public boolean showDateOfBirth()
	{
		return mShowDateOfBirth;
	}

	public void setShowDateOfBirth(final boolean showDateOfBirth)
	{
		mShowDateOfBirth = showDateOfBirth;
	}

	public boolean showRegistrationCode()
	{
		return mShowRegistrationCode;
	}

	public void setShowRegistrationCode(final boolean showRegistrationCode)
	{
		mShowRegistrationCode = showRegistrationCode;
	}

	public boolean showApartmentNumber()
	{
		return mShowApartmentNumber;
	}

	public void setShowApartmentNumber(final boolean showApartmentNumber)
	{
		mShowApartmentNumber = showApartmentNumber;
	}

	public boolean validateFirstName()
	{
		return mValidateFirstName;
	}

	public void setValidateFirstName(final boolean validateFirstName)
	{
		mValidateFirstName = validateFirstName;
	}

	public boolean validateLastName()
	{
		return mValidateLastName;
	}

	public void setValidateLastName(final boolean validateLastName)
	{
		mValidateLastName = validateLastName;
	}

	public boolean validatePhoneNumber()
	{
		return mValidatePhoneNumber;
	}

	public void setValidatePhoneNumber(final boolean validatePhoneNumber)
	{
		mValidatePhoneNumber = validatePhoneNumber;
	}

	public boolean validateEmail()
	{
		return mValidateEmail;
	}

	public void setValidateEmail(final boolean validateEmail)
	{
		mValidateEmail = validateEmail;
	}

	public boolean validateDateOfBirth()
	{
		return mValidateDateOfBirth;
	}

	public void setValidateDateOfBirth(final boolean validateDateOfBirth)
	{
		mValidateDateOfBirth = validateDateOfBirth;
	}

	public boolean validateRegistrationCode()
	{
		return mValidateRegistrationCode;
	}

	public void setValidateRegistrationCode(final boolean validateRegistrationCode)
	{
		mValidateRegistrationCode = validateRegistrationCode;
	}

	public boolean validateApartmentNumber()
	{
		return mValidateApartmentNumber;
	}

	public void setValidateApartmentNumber(final boolean validateApartmentNumber)
	{
		mValidateApartmentNumber = validateApartmentNumber;
	}

	public boolean validateEitherRegistrationCodeOrPhoneNumber()
	{
		return mValidateEitherRegistrationCodeOrPhoneNumber;
	}

	public void setValidateEitherRegistrationCodeOrPhoneNumber(final boolean validateEitherRegistrationCodeOrPhoneNumber)
	{
		mValidateEitherRegistrationCodeOrPhoneNumber = validateEitherRegistrationCodeOrPhoneNumber;
	}

	/**
	 * Returns the internal list itself, not a copy, so adding or removing items through the result
	 * changes this property's questions.
	 */
	public ArrayList<String> getSecurityQuestions()
	{
		return mSecurityQuestions;
	}

	/**
	 * Copies the elements rather than keeping the caller's list: after clearing, addAll takes each
	 * item, so later edits to the argument leave this property unchanged. A null argument makes
	 * addAll throw NullPointerException after the clear has already emptied the list.
	 */
	public void setSecurityQuestions(final ArrayList<String> securityQuestions)
	{
		this.mSecurityQuestions.clear();
		this.mSecurityQuestions.addAll(securityQuestions);
	}

	public boolean getShowEmailSignUpOption()
	{
		return mShowEmailSignUpOption;
	}

	public void setShowEmailSignUpOption(final boolean showEmailSignUpOption)
	{
		mShowEmailSignUpOption = showEmailSignUpOption;
	}

	public String getEmailSignUpNarrative()
	{
		return mEmailSignUpNarrative;
	}

	public void setEmailSignUpNarrative(final String emailSignUpNarrative)
	{
		mEmailSignUpNarrative = emailSignUpNarrative;
	}
	
	/**
	 * Public, covariant override of Object.clone that builds a new Property through the setters
	 * instead of calling super.clone, so the class needs no Cloneable and no
	 * CloneNotSupportedException can arise. Strings end up shared between both objects, as Java
	 * strings cannot change. A field left out of this method keeps its default value in the copy.
	 */
	@Override 
	public Property clone()
	{
		Property property = new Property();
		
		property.setId(mId);
		property.setCompanyId(mCompanyId);
		property.setImageUrl(mImageUrl);
		property.setName(mName);
		property.setRentMin(mRentMin);
		property.setRentMax(mRentMax);
		property.setAddress(mAddress);
		property.setCity(mCity);
		property.setState(mState);
		property.setZipCode(mZipCode);
		property.setPhoneNumber(mPhoneNumber);
		property.setBedMin(mBedMin);
		property.setBedMax(mBedMax);
		property.setBathMin(mBathMin);
		property.setBathMax(mBathMax);
		property.setShowFirstName(mShowFirstName);
		property.setShowLastName(mShowLastName);
		property.setShowPhoneNumber(mShowPhoneNumber);
		property.setShowEmail(mShowEmail);
		property.setShowDateOfBirth(mShowDateOfBirth);
		property.setShowRegistrationCode(mShowRegistrationCode);
		property.setShowApartmentNumber(mShowApartmentNumber);
		property.setValidateFirstName(mValidateFirstName);
		property.setValidateLastName(mValidateLastName);
		property.setValidatePhoneNumber(mValidatePhoneNumber);
		property.setValidateEmail(mValidateEmail);
		property.setValidateDateOfBirth(mValidateDateOfBirth);
		property.setValidateRegistrationCode(mValidateRegistrationCode);
		property.setValidateApartmentNumber(mValidateApartmentNumber);
		property.setValidateEitherRegistrationCodeOrPhoneNumber(mValidateEitherRegistrationCodeOrPhoneNumber);
		// Goes through setSecurityQuestions, so the copy fills its own list with the same strings;
		// adding or removing questions on either object afterwards does not affect the other.
		property.setSecurityQuestions(mSecurityQuestions);
		property.setShowEmailSignUpOption(mShowEmailSignUpOption);
		property.setEmailSignUpNarrative(mEmailSignUpNarrative);
		
		return property;
	}
}
