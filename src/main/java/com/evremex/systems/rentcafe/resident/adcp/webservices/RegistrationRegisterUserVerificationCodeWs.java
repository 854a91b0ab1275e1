package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.adcp.classes.UserRegistration;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Registration process for a user of this app.
 *
 */
public class RegistrationRegisterUserVerificationCodeWs extends WebServiceUtil {
    //region Variables
	/**
     * Any error returned from registering a user.
     */
    private String mRegistrationRegisterError = "";
    /**
     * Any error returned from email verification.
     */
    private String mRegistrationEmailError = "";
    /**
     * The user registration sent to the web service.
     */
	private UserRegistration mUserRegistration;
	//endregion
	
	//region Properties
	/**
	 * Sets the user registration.
	 * @param ur The user registration.
	 */
	public void setUserRegistration(final UserRegistration ur){
		// This must be set, with a property, before registerUser is called, because registerUser
		// reads it without checking for null.
		mUserRegistration = ur;
	}
	
	/**
	 * Gets the error that might have occurred during registration.
	 * @return The error, if any.
	 */
	public String getRegistrationRegisterError(){
		// This is empty when no RegistrationError element was parsed. The value is not reset
		// between calls, so a reused instance keeps an earlier error.
		return mRegistrationRegisterError;
	}
	
	/**
	 * Gets the error that might have occurred during email verification.
	 * @return The error, if any.
	 */
	public String getRegistrationEmailError(){
		// This is empty when no EmailError element was parsed. Like the registration error, it is
		// not reset between calls.
		return mRegistrationEmailError;
	}
	//endregion
	
	//region XML parsing
	/**
	 * Called when an starting element &lt; is found in the parsing of the XML response.
	 * @param uri Namespace URI.
	 * @param localName The local name.
	 * @param qName The qualified name.
	 * @param attributes The attribute.
	 * @throws SAXException Occurs if the XML went awry.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
	}

	/**
	 * Called when an ending element &gt; is found in the parsing of the XML response.
	 * @param uri Namespace URI.
	 * @param localName The local name.
	 * @param qName The qualified name.
	 * @throws SAXException Occurs if the XML went awry.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		
		if (localName.equalsIgnoreCase("RegistrationError")){
			// The text of the element is stored as given. An empty element gives an empty string.
			mRegistrationRegisterError = mCurrentValue;
		} else if (localName.equalsIgnoreCase("EmailError")){
			mRegistrationEmailError = mCurrentValue;
		}
	}
	//endregion
	
	//region Web service call
	/**
	 * Calls the web service to register the user based on their phone number and the verification code sent out to them.
     * @param context The context from which this method is being called.
     * @param region The region to use for the web service.
     * @param phoneNumber The user's phone number to verify.
     * @param verificationCode The verification code to check against.
     * @throws Exception Thrown if the web service XML could not be parsed.
     */
    public void registerUser(
    	final Context context,
    	final Common.WebServiceServerCountry region,
    	final String phoneNumber,
    	final String verificationCode) throws Exception{
    	final List<NameValuePair> parms = new ArrayList<NameValuePair>();
    	parms.add(new NameValuePair("requestType", "RegisterWithVerificationCode"));
    	parms.add(new NameValuePair("PhoneNumber", phoneNumber));
    	parms.add(new NameValuePair("VerificationCode", verificationCode));
    	// The property and company ids are sent as decimal strings taken from the selected
    	// property.
    	parms.add(new NameValuePair("PropertyId", Integer.toString(mUserRegistration.getProperty().getId())));
    	parms.add(new NameValuePair("CompanyId", Integer.toString(mUserRegistration.getProperty().getCompanyId())));
    	parms.add(new NameValuePair("Email", mUserRegistration.getEmail()));
    	parms.add(new NameValuePair("Password", mUserRegistration.getPassword()));
    	parms.add(new NameValuePair("SecurityQuestion", mUserRegistration.getSecurityQuestion()));
    	parms.add(new NameValuePair("SecurityAnswer", mUserRegistration.getSecurityAnswer()));
    	// The email opt-in is sent only when the property offers it. Otherwise the parameter is
    	// left out. The value is sent as "true" or "false", unlike the "1" and "0" flags used
    	// elsewhere.
    	if (mUserRegistration.getProperty().getShowEmailSignUpOption()) {
    		parms.add(new NameValuePair("AgreeToReceiveEmails", Boolean.toString(mUserRegistration.hasAgreedToReceiveEmails())));
    	}
    	// The post goes to the given region, and no username or password is added to the
    	// parameters.
    	final String response = httpPost(context, region, parms);
    	// An empty response skips parsing, so both error fields keep their earlier values.
    	if (response.length() > 0) {
    	    final SAXParserFactory spf = SAXParserFactory.newInstance();
    	    spf.setNamespaceAware(true);
    	    final SAXParser sp = spf.newSAXParser();
    	    sp.parse(new InputSource(new StringReader(response)), this);
    	}
    }
	//endregion
}
