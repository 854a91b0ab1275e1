/*
 * Sends a resident's concierge notification preferences to the server in one SetResidentPreference
 * request. The caller stores a ConciergePreference with setConciergePreference, then calls
 * setPreference. setPreference turns that object into named form parameters, adds credentials
 * through setUsernamePassword and posts them with httpPost. A reply that reads as success is
 * dropped. Any other non-empty reply is parsed with this object as the SAX handler, so the
 * inherited callbacks deal with it.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.ConciergePreference;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class ConciergePreferenceSetWs extends WebServiceUtil {
	/**
	 * Preference to send; setPreference reads it without a null check, so it must be set first.
	 */
	private ConciergePreference mPreference = null;

	public void setConciergePreference(ConciergePreference preference) {
		mPreference = preference;
	}

	public void setPreference(Activity activity) throws Exception {
		// Each boolean getter becomes "1" or "0". Text values such as the e-mail addresses,
		// in-home locations and SMS phone number are sent as the preference returns them, in the
		// order added here.
		var params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair("PreferenceId", Integer.toString(mPreference.getPreferenceId())));
		params.add(new NameValuePair("DeliveryCreationFlag", mPreference.shouldNotifyDeliveryCreation() ? "1" : "0"));
		params.add(new NameValuePair("DeliveryPickupFlag", mPreference.shouldNotifyDeliveryPickUp() ? "1" : "0"));
		params.add(new NameValuePair("DeliveryRevisionFlag", mPreference.shouldNotifyDeliveryRevisions() ? "1" : "0"));
		params.add(new NameValuePair("DeliveryEmailAddr", mPreference.getDeliveryNotificationEmail()));
		params.add(new NameValuePair("DeliverySMS", mPreference.shouldNotifyDeliveryBySMS() ? "1" : "0"));
		params.add(new NameValuePair("DropoffCreationFlag", mPreference.shouldNotifyOutsidePartyCreation() ? "1" : "0"));
		params.add(new NameValuePair("DropoffPickupFlag", mPreference.shouldNotifyOutsidePartyPickUp() ? "1" : "0"));
		params.add(new NameValuePair("DropoffRevisionFlag", mPreference.shouldNotifyOutsidePartyRevisions() ? "1" : "0"));
		params.add(new NameValuePair("DropoffEmailAddr", mPreference.getOutsidePartyNotificationEmail()));
		params.add(new NameValuePair("DropoffSMS", mPreference.shouldNotifyOutsidePartyBySMS() ? "1" : "0"));
		params.add(new NameValuePair("KeyPickupFlag", mPreference.shouldNotifyKeyPickUp() ? "1" : "0"));
		params.add(new NameValuePair("KeyReturnFlag", mPreference.shouldNotifyKeyReturn() ? "1" : "0"));
		params.add(new NameValuePair("KeyPickupBulkFlag", mPreference.shouldNotifyKeyPickUpInBulk() ? "1" : "0"));
		params.add(new NameValuePair("KeyReturnBulkFlag", mPreference.shouldNotifyKeyReturnInBulk() ? "1" : "0"));
		params.add(new NameValuePair("KeyEmailAddr", mPreference.getKeyNotificationEmail()));
		params.add(new NameValuePair("KeySMS", mPreference.shouldNotifyKeyReturnBySMS() ? "1" : "0"));
		// In-home delivery approval and refrigeration go out as flags, while the two location
		// values are sent as text.
		params.add(new NameValuePair("InHomeDeliveryFlag", mPreference.isInHomeDeliveryApproved() ? "1" : "0"));
		params.add(new NameValuePair("InHomeRefrigerate", mPreference.shouldRefrigeratePerishables() ? "1" : "0"));
		params.add(new NameValuePair("InHomeLoc1", mPreference.getInHomeService1Value()));
		params.add(new NameValuePair("InHomeLoc2", mPreference.getInHomeService2Value()));
		params.add(new NameValuePair("SMSPhone", mPreference.getSMSPhoneNumber()));
		params.add(new NameValuePair("GuestSignInFlag", mPreference.shouldNotifyGuestSignIn() ? "1" : "0"));
		params.add(new NameValuePair("GuestSignOutFlag", mPreference.shouldNotifyGuestSignOut() ? "1" : "0"));
		params.add(new NameValuePair("GuestSMSFlag", mPreference.shouldNotifyGuestBySMS() ? "1" : "0"));
		params.add(new NameValuePair("GuestEmailAddr", mPreference.getGuestNotificationEmail()));
		params.add(new NameValuePair("ReservationCreationFlag", mPreference.shouldNotifyReservationCreation() ? "1" : "0"));
		params.add(new NameValuePair("ReservationConfirmFlag", mPreference.shouldNotifyReservationConfirm() ? "1" : "0"));
		params.add(new NameValuePair("ReservationCompleteFlag", mPreference.shouldNotifyReservationComplete() ? "1" : "0"));
		params.add(new NameValuePair("ReservationCancelFlag", mPreference.shouldNotifyReservationCancel() ? "1" : "0"));
		params.add(new NameValuePair("ReservationApprovalFlag", mPreference.shouldNotifyReservationApproval() ? "1" : "0"));
		params.add(new NameValuePair("ReservationDenyFlag", mPreference.shouldNotifyReservationDeny() ? "1" : "0"));
		params.add(new NameValuePair("ReservationSMSFlag", mPreference.shouldNotifyReservationBySMS() ? "1" : "0"));
		params.add(new NameValuePair("ReservationEmailAddr", mPreference.getReservationNotificationEmail()));
		// The request type picks the server operation; it is added after all preference fields.
		params.add(new NameValuePair("requestType", "SetResidentPreference"));
		// Credentials are attached to the parameter list before posting, and the reply body comes
		// back as a string.
		var xml = httpPost(activity, setUsernamePassword(activity, params));
		// The reply counts as success when "Success" appears anywhere in it (case-sensitive) or
		// when the whole reply equals "success" in any case. For example, "SUCCESS" passes the
		// second test, while "ok: success" passes neither and goes on to be parsed.
		if (xml.contains("Success") || xml.compareToIgnoreCase("Success") == 0)
			xml = "";
		// Replies emptied above, and replies that were already empty, skip parsing.
		if (xml.length() > 0) {
			SAXParserFactory xmlFactory = SAXParserFactory.newInstance();
			// With namespace awareness on, the parser fills in local names for the inherited
			// handler callbacks.
			xmlFactory.setNamespaceAware(true);
			var reader = new StringReader(xml);
			var input = new InputSource(reader);
			// This object receives the SAX events, so whatever the base handler records from the
			// reply stays on this instance.
			xmlFactory.newSAXParser().parse(input, this);
		}
	}
}
