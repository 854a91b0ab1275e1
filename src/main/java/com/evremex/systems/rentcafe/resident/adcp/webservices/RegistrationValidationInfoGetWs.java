/*
 * Loads a property's registration form settings from the web service. These settings say which
 * fields to show and which to validate, list the security questions, and give the email sign-up
 * and custom narrative texts. Callers set the property id, call getValidationInfo, and then read
 * the getters. getValidationInfo posts the request and parses the XML reply with this object as
 * the handler, and endElement stores each recognised element in its field. A flag that is absent
 * from the reply keeps its previous value, which is false on a new instance, while the security
 * question list is emptied at the start of every call.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RegistrationValidationInfoGetWs extends WebServiceUtil {

    private Context mContext;
    /**
     * Sent as propertyId, and 0 unless setPropertyId is called before getValidationInfo.
     */
    private int mPropertyId = 0;
    private boolean mShowFirstName = false;
    private boolean mShowLastName = false;
    private boolean mShowPhoneNumber = false;
    private boolean mShowEmail = false;
    private boolean mShowDateOfBirth = false;
    private boolean mShowRegistrationCode = false;
    private boolean mShowApartmentNumber = false;
    private boolean mValidateFirstName = false;
    private boolean mValidateLastName = false;
    private boolean mValidatePhoneNumber = false;
    private boolean mValidateEmail = false;
    private boolean mValidateDateOfBirth = false;
    private boolean mValidateRegistrationCode = false;
    private boolean mValidateApartmentNumber = false;
    private boolean mValidateEitherRegistrationCodeOrPhoneNumber = false;
    /**
     * Final and handed out directly by getSecurityQuestions. A caller holding that list therefore
     * sees it cleared and refilled by the next getValidationInfo call.
     */
    private final ArrayList<String> mSecurityQuestions = new ArrayList<>();
	private boolean mShowEmailSignUpOption = false;
	private String mEmailSignUpNarrative = "";
	private String mCustomNarrative = "";

    public RegistrationValidationInfoGetWs() {
    }

    public void setPropertyId(final int propertyId) {
        mPropertyId = propertyId;
    }

    public boolean getShowFirstName() {
        return mShowFirstName;
    }

    public boolean getShowLastName() {
        return mShowLastName;
    }

    public boolean getShowPhoneNumber() {
        return mShowPhoneNumber;
    }

    public boolean getShowEmail() {
        return mShowEmail;
    }

    public boolean getShowDateOfBirth() {
        return mShowDateOfBirth;
    }

    public boolean getShowRegistrationCode() {
        return mShowRegistrationCode;
    }

    public boolean getShowApartmentNumber() {
        return mShowApartmentNumber;
    }

    public boolean getValidateFirstName() {
        return mValidateFirstName;
    }

    public boolean getValidateLastName() {
        return mValidateLastName;
    }

    public boolean getValidatePhoneNumber() {
        return mValidatePhoneNumber;
    }

    public boolean getValidateEmail() {
        return mValidateEmail;
    }

    public boolean getValidateDateOfBirth() {
        return mValidateDateOfBirth;
    }

    public boolean getValidateRegistrationCode() {
        return mValidateRegistrationCode;
    }

    public boolean getValidateApartmentNumber() {
        return mValidateApartmentNumber;
    }

    public boolean getValidateEitherRegistrationCodeOrPhoneNumber() {
        return mValidateEitherRegistrationCodeOrPhoneNumber;
    }

    /**
     * Returns the live field, not a copy.
     */
    public ArrayList<String> getSecurityQuestions() {
        return mSecurityQuestions;
    }

	public boolean showEmailSignUpOption() {
		return mShowEmailSignUpOption;
	}

	public String getEmailSignUpNarrative() {
		return mEmailSignUpNarrative;
	}

	public String getCustomNarrative() {
		return mCustomNarrative;
	}

    @Override
    public void startElement(final String uri, final String localName, final String qName,
            final Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName)
            throws SAXException {
        super.endElement(uri, localName, qName);

        // Each flag element's text becomes a boolean through Formatter.fromStringToBoolean, and
        // element names match localName case-insensitively.
        if (localName.equalsIgnoreCase("ShowFirstName")) {
            mShowFirstName = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ShowLastName")) {
            mShowLastName = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ShowPhoneNumber")) {
            mShowPhoneNumber = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ShowEmail")) {
            mShowEmail = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ShowDateOfBirth")) {
            mShowDateOfBirth = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ShowRegistrationCode")) {
            mShowRegistrationCode = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ShowApartmentNumber")) {
            mShowApartmentNumber = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ValidateFirstName")) {
            mValidateFirstName = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ValidateLastName")) {
            mValidateLastName = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ValidatePhoneNumber")) {
            mValidatePhoneNumber = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ValidateEmail")) {
            mValidateEmail = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ValidateDateOfBirth")) {
            mValidateDateOfBirth = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ValidateRegistrationCode")) {
            mValidateRegistrationCode = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ValidateApartmentNumber")) {
            mValidateApartmentNumber = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ValidateEitherRegistrationCodeOrPhoneNumber")) {
            mValidateEitherRegistrationCodeOrPhoneNumber = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("SecurityQuestions")) {
            // Cleared first so that a repeated SecurityQuestions element replaces the list rather
            // than adding to it.
            mSecurityQuestions.clear();
            try {
                // The text is URL-decoded as UTF-8, converted from HTML by Common.fromHtml, and
                // written back into mCurrentValue before the split.
                mCurrentValue = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
                // Questions are separated by a caret, so "Q1^Q2" gives the two entries Q1 and Q2.
                // A decode failure is only printed and leaves the list empty.
                mSecurityQuestions.addAll(Arrays.asList(mCurrentValue.split("\\^")));
            } catch (Exception e) {
                e.printStackTrace();
            }
		} else if (localName.equalsIgnoreCase("ShowEmailSignUpOption")) {
			mShowEmailSignUpOption = Formatter.fromStringToBoolean(mCurrentValue);
		} else if (localName.equalsIgnoreCase("EmailSignUpNarrative")) {
			try {
				mEmailSignUpNarrative = Common.fromHtml(URLDecoder.decode(
						mCurrentValue, "UTF-8")).toString();
				// When the decoded text equals this English phrase, ignoring case, it is swapped
				// for the app's string resource. With no context the server text is kept as it is.
				if (mEmailSignUpNarrative
						.equalsIgnoreCase("Receive Future Marketing Messages")) {
					if (mContext != null) {
						mEmailSignUpNarrative = mContext
								.getString(R.string.err_msg_registration_marketing);
					}
				}
			} catch (Exception e) {
				// Any failure while decoding or reading the resource blanks the narrative instead
				// of stopping the parse.
				mEmailSignUpNarrative = "";
			}
		} else if (localName.equalsIgnoreCase("CustomNarrative")) {
			try {
				mCustomNarrative = Common.fromHtml(
						URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			} catch (Exception e) {
				// A decode failure blanks the narrative, so the parse carries on.
				mCustomNarrative = "";
			}
        }
	}

	public void getValidationInfo(final Context context,
			final Common.WebServiceServerCountry webServiceServerLocation)
			throws Exception {
		// Stored so that endElement can read string resources while the reply is parsed.
		mContext = context;
        // Cleared before the request, so the list stays empty if the reply is empty or has no
        // SecurityQuestions element.
        mSecurityQuestions.clear();

        List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new NameValuePair("requestType",
				"GetValidationInfo"));
		nameValuePairs
				.add(new NameValuePair("propertyId", Integer.toString(mPropertyId)));

        String xmlString = httpPost(context, webServiceServerLocation, nameValuePairs);
        // An empty reply skips parsing, which leaves every flag and text with its previous value.
        if(xmlString.length() > 0) {
            SAXParserFactory saxFactory = SAXParserFactory.newInstance();
            // Namespace awareness fills localName for endElement, and external general and
            // parameter entities are turned off.
            saxFactory.setNamespaceAware(true);
            saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = saxFactory.newSAXParser();
            InputSource inputSource = new InputSource(new StringReader(xmlString));
            parser.parse(inputSource, this);
        }
    }
}
