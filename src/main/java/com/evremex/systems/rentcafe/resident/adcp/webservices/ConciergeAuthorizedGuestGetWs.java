/*
 * Loads one resident's authorized guest by id from the service and builds an AuthorizedGuest with
 * its vehicles from the XML reply. Callers set the id with setGuestId, call getAuthorizedGuest,
 * which sends a GetResidentGuest request with credentials and SAX-parses the reply into this
 * object, then read getGuest. startElement creates the guest or a vehicle. endElement copies each
 * field's text onto the guest, or onto the vehicle while one is open, and attaches the vehicle
 * when its element closes. A non-null mVehicle is what marks being inside a vehicle element.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.AuthorizedGuest;
import com.evremex.systems.rentcafe.resident.adcp.classes.Vehicle;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConciergeAuthorizedGuestGetWs extends WebServiceUtil {
	/**
	 * Guest under construction; null until a ResidentGuest element starts, and reset to null at
	 * each fetch.
	 */
	private AuthorizedGuest mGuest;
	/**
	 * Vehicle being read; non-null only between a ResidentGuestVehicle start and end.
	 */
	private Vehicle mVehicle;
	
	/**
	 * Id sent with the request; 0 unless setGuestId ran first.
	 */
	private int mGuestId = 0;
	
	public ConciergeAuthorizedGuestGetWs() {}
	
	public void setGuestId(int guestId) {mGuestId = guestId;}
	
	public AuthorizedGuest getGuest() {return mGuest;}
	
	@Override
	public void startElement(String uri, String localName, String qName, 
			Attributes attributes) throws SAXException 
	{
		if (localName.equalsIgnoreCase("ResidentGuest")) {
			// Guest-level setters in endElement use mGuest without null checks, so the reply must
			// open ResidentGuest before any guest field.
			mGuest = new AuthorizedGuest();
		} else if (localName.equalsIgnoreCase("ResidentGuestVehicle")) {
			mVehicle = new Vehicle();
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)throws SAXException 
	{
		super.endElement(uri, localName, qName);
		
		if (localName.equalsIgnoreCase("Id")) {
			// Inside a vehicle element the id belongs to the vehicle
			try {
				// Vehicle ids parse as long and guest ids as int; non-numeric text in either case
				// lands in the catch, which sets the guest id to 0.
				if (mVehicle != null) {
					mVehicle.setVehicleId(Long.parseLong(mCurrentValue));
				} else {
					mGuest.setGuestId(Integer.parseInt(mCurrentValue));
				}
				
			} catch (NumberFormatException e) {
				mGuest.setGuestId(0);
			}
			
		} else if (localName.equalsIgnoreCase("PropertyId")) {
			mGuest.setPropertyId(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("UnitId")) {
			mGuest.setUnitId(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("PersonId")) {
			// PersonId is stored as the guest's tenant id.
			mGuest.setTenantId(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("TenantName")) {
			mGuest.setTenantName(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("Code")) {
			mGuest.setCode(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("FirstName")) {
			mGuest.setFirstName(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("LastName")) {
			mGuest.setLastName(mCurrentValue);
		
		} else if (localName.equalsIgnoreCase("RelationOrFunction")) {
			mGuest.setRelation(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("RelationOrFunctionSource")) {
			// Splits on a literal caret, escaped because split takes a regex; e.g. A^B^C gives
			// three entries.
			mGuest.setRelationList(mCurrentValue.split("\\^"));
			
		} else if (localName.equalsIgnoreCase("AnnounceFlag")) {
			mGuest.setShouldAnnounceGuest(Formatter.fromStringToBoolean(mCurrentValue));
			
		} else if (localName.equalsIgnoreCase("AuthorizedForKeyFlag")) {
			mGuest.setIsAuthorizedForKey(Formatter.fromStringToBoolean(mCurrentValue));
			
		} else if (localName.equalsIgnoreCase("LockoutAssistanceFlag")) {
			mGuest.setIsAuthorizedForLockoutAssist(Formatter.fromStringToBoolean(mCurrentValue));
			
		} else if (localName.equalsIgnoreCase("HasKeyFlag")) {
			mGuest.setHasKey(Formatter.fromStringToBoolean(mCurrentValue));
			
		} else if (localName.equalsIgnoreCase("InactiveFlag")) {
			mGuest.setIsInactive(Formatter.fromStringToBoolean(mCurrentValue));
			
		} else if (localName.equalsIgnoreCase("AccessBlockedFlag")) {
			mGuest.setIsBlocked(Formatter.fromStringToBoolean(mCurrentValue));
			
		} else if (localName.equalsIgnoreCase("Notes")) {
			mGuest.setNotes(mCurrentValue);

		} else if (localName.equalsIgnoreCase("RecurSchedId")) {
			try {
				mGuest.setRecurringScheduledId(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mGuest.setRecurringScheduledId(0);
			}
			
		} else if (localName.equalsIgnoreCase("DateStart")) {
			// Guest dates use the zero-padded MM/dd/yyyy pattern, unlike the M/d/y used for
			// bulletin board dates.
			mGuest.setStartDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy", null));
			
		} else if (localName.equalsIgnoreCase("DateEnd")) {
			mGuest.setEndDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy", null));
			
		} else if (localName.equalsIgnoreCase("RecurType")) {
			int i = 0;
			// Non-numeric text counts as 0.
			try {i = Integer.parseInt(mCurrentValue);} catch (NumberFormatException e) {i = 0;}
			
			AuthorizedGuest.RecurringType theType = AuthorizedGuest.RecurringType.Daily;
			
			// 0 to 3 map to Daily, Weekly, Monthly and Yearly; any other value, e.g. 5, keeps the
			// Daily default.
			switch (i) {
			
			case 0: theType = AuthorizedGuest.RecurringType.Daily; break;
			case 1: theType = AuthorizedGuest.RecurringType.Weekly; break;
			case 2: theType = AuthorizedGuest.RecurringType.Monthly; break;
			case 3: theType = AuthorizedGuest.RecurringType.Yearly; break;
			}
			
			mGuest.setRecurType(theType);
							
		} else if (localName.equalsIgnoreCase("Frequency")) {
			try {
				// This and the other numeric schedule fields below fall back to 0 on unparsable
				// text.
				mGuest.setFrequency(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mGuest.setFrequency(0);
			}
			
		} else if (localName.equalsIgnoreCase("Occurence")) {
			try {
				mGuest.setOccurrence(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mGuest.setOccurrence(0);
			}
			
		} else if (localName.equalsIgnoreCase("DayOfMonth")) {
			try {
				mGuest.setDayOfMonth(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mGuest.setDayOfMonth(0);
			}
			
		} else if (localName.equalsIgnoreCase("WeekDayOfMonth")) {
			try {
				mGuest.setWeekDayOfMonth(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mGuest.setWeekDayOfMonth(0);
			}
			
		} else if (localName.equalsIgnoreCase("WeekDay")) {
			mGuest.setWeekDay(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("Monday")) {
			// Boolean.parseBoolean is true only for the text true in any letter case, so 1, yes or
			// null all give false.
			mGuest.setMondaySelected(Boolean.parseBoolean(mCurrentValue));
			
		} else if (localName.equalsIgnoreCase("Tuesday")) {
			mGuest.setTuesdaySelected(Boolean.parseBoolean(mCurrentValue));
			
		} else if (localName.equalsIgnoreCase("Wednesday")) {
			mGuest.setWednesdaySelected(Boolean.parseBoolean(mCurrentValue));
			
		} else if (localName.equalsIgnoreCase("Thursday")) {
			mGuest.setThursdaySelected(Boolean.parseBoolean(mCurrentValue));
			
		} else if (localName.equalsIgnoreCase("Friday")) {
			mGuest.setFridaySelected(Boolean.parseBoolean(mCurrentValue));
			
		} else if (localName.equalsIgnoreCase("Saturday")) {
			mGuest.setSaturdaySelected(Boolean.parseBoolean(mCurrentValue));
			
		} else if (localName.equalsIgnoreCase("Sunday")) {
			mGuest.setSundaySelected(Boolean.parseBoolean(mCurrentValue));
			
		} else if (localName.equalsIgnoreCase("YearPattern")) {
			try {
				mGuest.setYearPattern(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mGuest.setYearPattern(0);
			}
			
		} else if (localName.equalsIgnoreCase("YearDayOfMonth")) {
			try {
				mGuest.setYearDayOfMonth(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mGuest.setYearDayOfMonth(0);
			}
			
		} else if (localName.equalsIgnoreCase("YearWeekOfMonth")) {
			try {
				mGuest.setYearWeekOfMonth(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mGuest.setYearWeekOfMonth(0);
			}
		
		} else if (localName.equalsIgnoreCase("YearDayOfWeek")) {
			mGuest.setYearDayOfWeek(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("MonthOfYear")) {
			try {
				mGuest.setMonthOfYear(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mGuest.setMonthOfYear(0);
			}
			
		} else if (localName.equalsIgnoreCase("b64String")) {
			// The base64 text is stored on the guest as it arrives, with no decoding here.
			mGuest.setImage(mCurrentValue);
			
		} else if (localName.equalsIgnoreCase("Make")) {
			// Vehicle fields that arrive while no vehicle is open are ignored.
			if (mVehicle != null) {mVehicle.setMake(mCurrentValue);}
			
		} else if (localName.equalsIgnoreCase("Model")) {
			if (mVehicle != null) {mVehicle.setModel(mCurrentValue);}
			
		} else if (localName.equalsIgnoreCase("Color")) {
			if (mVehicle != null) {mVehicle.setColor(mCurrentValue);}
			
		} else if (localName.equalsIgnoreCase("Year")) {
			if (mVehicle != null) {
				// Catches any exception, so bad year text sets 0.
				try {mVehicle.setYear(Integer.parseInt(mCurrentValue));} catch (Exception e) {mVehicle.setYear(0);}
			}
			
		} else if (localName.equalsIgnoreCase("License")) {
			if (mVehicle != null) {mVehicle.setLicensePlateNumber(mCurrentValue);}
			
		} else if (localName.equalsIgnoreCase("Area")) {
			if (mVehicle != null) {mVehicle.setLicensePlateState(mCurrentValue);}
			
		} else if (localName.equalsIgnoreCase("Permit")) {
			if (mVehicle != null) {mVehicle.setPermit(mCurrentValue);}
			
		} else if (localName.equalsIgnoreCase("ResidentGuestVehicle")) {
			if (mVehicle != null) {
				// The vehicle is attached only when a guest exists to hold it.
				if (mGuest != null) {mGuest.addVehicle(mVehicle);}
			}
			
			// Cleared so that later Id elements go to the guest again.
			mVehicle = null;
			
		}
	}
	
	public void getAuthorizedGuest(Activity activity) throws Exception
	{
		// Cleared so getGuest returns null when the reply is empty or has no ResidentGuest
		// element.
		mGuest = null;
		
		List<NameValuePair> mParameters = new ArrayList<NameValuePair>();
		
		mParameters.add(new NameValuePair("GuestId", Integer.toString(mGuestId)));
		mParameters.add(new NameValuePair("requestType", "GetResidentGuest"));
		
		mParameters = WebServiceUtil.setUsernamePassword(activity, mParameters);
		
		String s = httpPost(activity, mParameters);
		
		// An empty reply skips parsing.
		if (s.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			
			SAXParser sp = spf.newSAXParser();
			InputSource is = new InputSource(new StringReader(s));
			
			sp.parse(is, ConciergeAuthorizedGuestGetWs.this);
		}
	}
}
