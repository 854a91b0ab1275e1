/*
 * Fetches the resident's notification preferences with one POST request and turns the XML reply
 * into a ConciergePreference through SAX callbacks. getPreference clears the previous result,
 * sends the request and parses the reply with this object as the handler, so startElement creates
 * the ConciergePreference when ResidentPreference opens and endElement sets one field on it per
 * closing child element. Flag elements go through Formatter.fromStringToBoolean, email and
 * location elements are stored as text, and caret-separated option lists are split into arrays.
 * setResidentProfile has to be called before getPreference for the SMS fields to be shown, because
 * the SMSPhone branch reads that profile.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.ConciergePreference;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConciergePreferenceGetWs extends WebServiceUtil {
	/**
	 * Null until a ResidentPreference element opens; getPreference resets it first, so a reply
	 * lacking that element leaves getPreference() returning null.
	 */
	private ConciergePreference mPreference;
	/**
	 * getPreference does not reset this, so it keeps an earlier narrative when a reply has no
	 * CustomNarrative element.
	 */
	private String mCustomNarrative = "";
    /**
     * Supplies the version checked when SMSPhone is read; while it is null the SMS fields stay
     * hidden.
     */
    private ResidentProfile mResidentProfile;

    public ConciergePreferenceGetWs() {
    }

    /**
     * The profile is only read while a reply is being parsed, so it must be set before
     * getPreference runs.
     */
    public void setResidentProfile(final ResidentProfile residentProfile) {
        mResidentProfile = residentProfile;
    }

	/**
	 * Returns null before any request, after an empty reply, or when the reply had no
	 * ResidentPreference element.
	 */
	public ConciergePreference getPreference() {
		return mPreference;
	}
	
	public String getCustomNarrative() {
		return mCustomNarrative;
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName,
	final Attributes attributes) throws SAXException {
		// Every later field is written into the object created here; element names are matched
		// ignoring case.
		if (localName.equalsIgnoreCase("ResidentPreference")) {
			mPreference = new ConciergePreference();
		}
	}

	@Override
	public void endElement(final String uri, final String localName, final String qName)
		throws SAXException {
		// The inherited endElement runs first; each branch then reads the element text from
		// mCurrentValue.
		super.endElement(uri, localName, qName);
		if (localName.equalsIgnoreCase("Id")) {
			try {
				// Id and PersonId become the preference id and tenant id; empty, null or
				// non-integer text makes Integer.parseInt throw NumberFormatException and stores
				// 0.
				mPreference.setPreferenceId(Integer.parseInt(this.mCurrentValue));
			} catch(NumberFormatException e) {
				mPreference.setPreferenceId(0);
			}
		} else if (localName.equalsIgnoreCase("PersonId")) {
			try {
				mPreference.setTenantId(Integer.parseInt(this.mCurrentValue));
			} catch(NumberFormatException e) {
				mPreference.setTenantId(0);
			}
		} else if (localName.equalsIgnoreCase("DeliveryCreationFlag")) {
			// Each flag element is read through Formatter.fromStringToBoolean into its own setter;
			// the delivery, drop-off, key, guest and reservation groups all follow this pattern.
			mPreference.setShouldNotifyDeliveryCreation(Formatter.fromStringToBoolean(this.mCurrentValue));
		} else if (localName.equalsIgnoreCase("DeliveryPickupFlag")) {
			mPreference.setShouldNotifyDeliveryPickUp(Formatter.fromStringToBoolean(this.mCurrentValue));
		} else if (localName.equalsIgnoreCase("DeliveryRevisionFlag")) {
			mPreference.setShouldNotifyDeliveryRevisions(Formatter.fromStringToBoolean(this.mCurrentValue));
		} else if (localName.equalsIgnoreCase("DeliveryEmailAddr")) {
			// Email addresses are stored exactly as received, with no trimming or format check.
			mPreference.setDeliveryNotificationEmail(this.mCurrentValue);
		} else if (localName.equalsIgnoreCase("DeliverySMSFlag")) {
			mPreference.setShouldNotifyDeliveryBySMS(Formatter.fromStringToBoolean(this.mCurrentValue));
		} else if (localName.equalsIgnoreCase("DropoffCreationFlag")) {
			mPreference.setShouldNotifyOutsidePartyCreation(Formatter.fromStringToBoolean(this.mCurrentValue));
		} else if (localName.equalsIgnoreCase("DropoffPickupFlag")) {
			mPreference.setShouldNotifyOutsidePartyPickUp(Formatter.fromStringToBoolean(this.mCurrentValue));
		} else if (localName.equalsIgnoreCase("DropoffRevisionFlag")) {
			mPreference.setShouldNotifyOutsidePartyRevisions(Formatter.fromStringToBoolean(this.mCurrentValue));
		} else if (localName.equalsIgnoreCase("DropoffEmailAddr")) {
			mPreference.setOutsidePartyNotificationEmail(this.mCurrentValue);
		} else if (localName.equalsIgnoreCase("DropoffSMSFlag")) {
			mPreference.setShouldNotifyOutsidePartyBySMS(Formatter.fromStringToBoolean(this.mCurrentValue));
		} else if (localName.equalsIgnoreCase("KeyPickupFlag")) {
			mPreference.setShouldNotifyKeyPickUp(Formatter.fromStringToBoolean(this.mCurrentValue));
		} else if (localName.equalsIgnoreCase("KeyReturnFlag")) {
			mPreference.setShouldNotifyKeyReturn(Formatter.fromStringToBoolean(this.mCurrentValue));
		} else if (localName.equalsIgnoreCase("KeyPickupBulkFlag")) {
			mPreference.setShouldNotifyKeyPickUpInBulk(Formatter.fromStringToBoolean(this.mCurrentValue));
		} else if (localName.equalsIgnoreCase("KeyReturnBulkFlag")) {
			mPreference.setShouldNotifyKeyReturnInBulk(Formatter.fromStringToBoolean(this.mCurrentValue));
		} else if (localName.equalsIgnoreCase("KeyEmailAddr")) {
			mPreference.setKeyNotificationEmail(this.mCurrentValue);
		} else if (localName.equalsIgnoreCase("KeySMSFlag")) {
			mPreference.setShouldNotifyKeyReturnBySMS(Formatter.fromStringToBoolean(this.mCurrentValue));
		} else if (localName.equalsIgnoreCase("InHomeDeliveryFlag")) {
			// In-home delivery settings: two flags, two chosen location values and then the option
			// list for each location.
			mPreference.setIsInHomeDeliveryApproved(Formatter.fromStringToBoolean(this.mCurrentValue));
		} else if (localName.equalsIgnoreCase("InHomeRefrigerate")) {
			mPreference.setShouldRefrigeratePerishables(Formatter.fromStringToBoolean(this.mCurrentValue));
		} else if (localName.equalsIgnoreCase("InHomeLoc1")) {
			mPreference.setInHomeService1Value(this.mCurrentValue);
		} else if (localName.equalsIgnoreCase("InHomeLoc2")) {
			mPreference.setInHomeService2Value(this.mCurrentValue);
		} else if (localName.equalsIgnoreCase("InHomeLoc1Source")) {
			// Options arrive as one caret-separated string, so "Door^Closet^Kitchen" becomes three
			// entries; the caret is escaped because split takes a regular expression.
			mPreference.setInHomeService1Options(this.mCurrentValue.split("\\^"));
		} else if (localName.equalsIgnoreCase("InHomeLoc2Source")) {
			mPreference.setInHomeService2Options(this.mCurrentValue.split("\\^"));
        } else if (localName.equalsIgnoreCase("SMSPhone")) {
            try {
                // Keep digits only
                if (mCurrentValue != null && mCurrentValue.length() > 0) {
                    // Removes every character that is not a digit, so "(555) 010-2000" becomes
                    // "5550102000".
                    mCurrentValue = mCurrentValue.replaceAll("[^\\d]", "");
                    mCurrentValue = mCurrentValue.replaceAll(" ", "");
                }

                // A null value leaves the stored number untouched, while an empty string is stored
                // as empty.
                if (mCurrentValue != null)
                    mPreference.setSMSPhoneNumber(mCurrentValue);

                // The SMS fields are shown only when a resident profile was set and its Concierge
                // Connect version is 9.4 or higher; this check runs even when the phone value is
                // null.
                mPreference.setShouldShowSMSFields(mResidentProfile != null && mResidentProfile.getConciergeConnectVersion() >= 9.4);
            } catch(Exception e){
                // Any exception in this branch clears the number and hides the SMS fields
                // together.
                mPreference.setSMSPhoneNumber("");
                mPreference.setShouldShowSMSFields(false);
            }
        } else if (localName.equalsIgnoreCase("GuestSignInFlag")) {
			mPreference.setShouldNotifyGuestSignIn(Formatter.fromStringToBoolean(this.mCurrentValue));
		} else if (localName.equalsIgnoreCase("GuestSignOutFlag")) {
			mPreference.setShouldNotifyGuestSignOut(Formatter.fromStringToBoolean(this.mCurrentValue));
		} else if (localName.equalsIgnoreCase("GuestSMSFlag")) {
			mPreference.setShouldNotifyGuestBySMS(Formatter.fromStringToBoolean(this.mCurrentValue));
		} else if (localName.equalsIgnoreCase("GuestEmailAddr")) {
			mPreference.setGuestNotificationEmail(this.mCurrentValue);
		} else if (localName.equalsIgnoreCase("ReservationCreationFlag")) {
			mPreference.setShouldNotifyReservationCreation(Formatter.fromStringToBoolean(this.mCurrentValue));
		} else if (localName.equalsIgnoreCase("ReservationConfirmFlag")) {
			mPreference.setShouldNotifyReservationConfirm(Formatter.fromStringToBoolean(this.mCurrentValue));
		} else if (localName.equalsIgnoreCase("ReservationCompleteFlag")) {
			mPreference.setShouldNotifyReservationComplete(Formatter.fromStringToBoolean(this.mCurrentValue));
		} else if (localName.equalsIgnoreCase("ReservationCancelFlag")) {
			mPreference.setShouldNotifyReservationCancel(Formatter.fromStringToBoolean(this.mCurrentValue));
		} else if (localName.equalsIgnoreCase("ReservationApprovalFlag")) {
			mPreference.setShouldNotifyReservationApproval(Formatter.fromStringToBoolean(this.mCurrentValue));
		} else if (localName.equalsIgnoreCase("ReservationDenyFlag")) {
			mPreference.setShouldNotifyReservationDeny(Formatter.fromStringToBoolean(this.mCurrentValue));
		} else if (localName.equalsIgnoreCase("ReservationSMSFlag")) {
			mPreference.setShouldNotifyReservationBySMS(Formatter.fromStringToBoolean(this.mCurrentValue));
		} else if (localName.equalsIgnoreCase("ReservationEmailAddr")) {
			mPreference.setReservationNotificationEmail(this.mCurrentValue);
		} else if (localName.equalsIgnoreCase("CustomNarrative")) {
			try {
				// URL-decodes as UTF-8, so "a+b%21" becomes "a b!", then renders the HTML through
				// Common.fromHtml and keeps its text; a failure in either step leaves an empty
				// narrative.
				mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			} catch (Exception e) {
				mCustomNarrative = "";
			}
        }
	}
	
	/**
	 * Blocking call that posts the parameter list as returned by setUsernamePassword, then parses
	 * the reply into mPreference and mCustomNarrative with this object as the SAX handler.
	 */
	public void getPreference(final Activity activity) throws Exception {
		// Cleared first so that a thrown request or an empty reply cannot leave the previous
		// result looking current.
		this.mPreference = null;
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		// The request type alone selects what the service returns; no other parameters are added
		// here.
		nameValuePairs.add(new NameValuePair("requestType", "getResidentPreference"));

		final String strResponse = httpPost(activity, setUsernamePassword(activity, nameValuePairs));

		// An empty reply skips parsing and leaves mPreference null.
		if (strResponse.length() > 0) {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which all the name checks in
			// the callbacks compare against.
			factory.setNamespaceAware(true);

			final SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(new InputSource(new StringReader(strResponse)), this);
		}
	}
}
