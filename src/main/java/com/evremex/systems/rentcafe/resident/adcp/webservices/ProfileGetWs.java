/*
 * Fetches the signed-in resident's profile by posting a "GetProfile" request and parsing the XML
 * reply with SAX, with this object as the handler. getProfile replaces mResident with a blank
 * Resident, sends the request through httpPost with credentials added by setUsernamePassword, then
 * parses the response. For each closing element, endElement copies the inherited mCurrentValue
 * into the Resident, its address or one of four vehicles, or into the edit flag or custom
 * narrative. Callers should read the getters only after getProfile returns. mCanEditProfile and
 * mCustomNarrative are not reset between calls, so a reply without those elements leaves the
 * earlier values in place.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.Resident;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ProfileGetWs extends WebServiceUtil
{
	
	/**
	 * Replaced by a new Resident at the start of every getProfile call, so fields missing from a
	 * reply keep Resident's defaults rather than the previous profile's values.
	 */
	private Resident	mResident			= new Resident();
	/**
	 * Stays false unless an IsProfileEditAllowed element holds "true" in any case; getProfile does
	 * not reset it.
	 */
	private boolean		mCanEditProfile		= false;
	/**
	 * Empty until a CustomNarrative element arrives; it is also cleared to "" when decoding fails.
	 */
	private String		mCustomNarrative	= "";
	
	public Resident getResident()
	{
		return mResident;
	}
	
	public boolean canEditProfile()
	{
		return mCanEditProfile;
	}
	
	public String getCustomNarrative()
	{
		return mCustomNarrative;
	}
	
	/**
	 * Matches only on localName, ignoring case, so "resid" and "ResId" both set the resident id.
	 * The first matching branch wins, and elements not listed here are ignored.
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{
		// The superclass handler runs first, before mCurrentValue is read by the branches below.
		super.endElement(uri, localName, qName);
		
		if (localName.equalsIgnoreCase("ResId"))
		{
			mResident.setResidentId(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("PropId"))
		{
			mResident.setPropertyId(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("UnitId"))
		{
			mResident.setUnitId(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("UnitCode"))
		{
			try
			{
				// The text is URL-decoded first and then HTML-decoded, so "Unit+5" becomes "Unit
				// 5" because URLDecoder turns '+' into a space. A malformed '%' escape throws, and
				// the catch below stores "" instead.
				mResident.setUnitCode(Common
						.fromHtml(
								URLDecoder.decode(mCurrentValue, "UTF-8"))
						.toString());
			}
			catch (Exception e)
			{
				mResident.setUnitCode("");
			}
		}
		else if (localName.equalsIgnoreCase("DueDay"))
		{
			try
			{
				// Removes every non-digit before parsing and writes the result back into
				// mCurrentValue, so "15th" becomes 15. An empty result, or a digit run too long
				// for an int, throws NumberFormatException and sets the due day to 0.
				mCurrentValue = mCurrentValue.replaceAll("[^0-9]", "");
				mResident.setDueDay(Integer.parseInt(mCurrentValue));
			}
			catch (NumberFormatException e)
			{
				mResident.setDueDay(0);
			}
		}
		else if (localName.equalsIgnoreCase("LastName"))
		{
			try
			{
				// Decoded the same way as the unit code, and reset to "" on any failure.
				mResident
						.setLastName(
								Common
										.fromHtml(
												URLDecoder
														.decode(
																mCurrentValue,
																"UTF-8"))
										.toString());
			}
			catch (Exception e)
			{
				mResident.setLastName("");
			}
		}
		else if (localName.equalsIgnoreCase("FirstName"))
		{
			try
			{
				// Same decode-then-fallback path as the last name.
				mResident
						.setFirstName(
								Common
										.fromHtml(
												URLDecoder
														.decode(
																mCurrentValue,
																"UTF-8"))
										.toString());
			}
			catch (Exception e)
			{
				mResident.setFirstName("");
			}
		}

		else if (localName.equalsIgnoreCase("LeaseFrom"))
		{
			// The date text is read with the pattern "M/d/y", for example "3/1/2024".
			mResident.setLeaseFromDate(Formatter.fromStringToCalendar(
					mCurrentValue, "M/d/y", null));
		}
		else if (localName.equalsIgnoreCase("LeaseTo"))
		{
			mResident.setLeaseToDate(Formatter.fromStringToCalendar(
					mCurrentValue, "M/d/y", null));
		}
		else if (localName.equalsIgnoreCase("Addr1"))
		{
			// Address, email and phone values are stored as they arrive, without the URL and HTML
			// decoding applied to names.
			mResident.getAddress().setAddressLine1(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("Addr2"))
		{
			mResident.getAddress().setAddressLine2(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("City"))
		{
			mResident.getAddress().setCity(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("State"))
		{
			mResident.getAddress().setState(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("ZipCode"))
		{
			mResident.getAddress().setZipCode(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("Email"))
		{
			mResident.setEmail(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("Ph0"))
		{
			mResident.setPhone1(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("Ph1"))
		{
			mResident.setPhone2(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("Ph2"))
		{
			mResident.setPhone3(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("Ph0Label"))
		{
			mResident.setPhoneLabel1(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("Ph1Label"))
		{
			mResident.setPhoneLabel2(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("Ph2Label"))
		{
			mResident.setPhoneLabel3(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AutoType1"))
		{
			mResident.getVehicle1().setMake(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AutoModel1"))
		{
			mResident.getVehicle1().setModel(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AutoColor1"))
		{
			mResident.getVehicle1().setColor(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AutoYear1"))
		{
			try
			{
				// Unlike DueDay, nothing is stripped first, so "2015" gives 2015, while " 2015" or
				// "" throws and gives year 0.
				mResident.getVehicle1().setYear(Integer.parseInt(mCurrentValue));
			}
			catch (NumberFormatException e)
			{
				mResident.getVehicle1().setYear(0);
			}
		}
		else if (localName.equalsIgnoreCase("AutoLicense1"))
		{
			mResident.getVehicle1().setLicensePlateNumber(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AutoState1"))
		{
			mResident.getVehicle1().setLicensePlateState(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AutoType2"))
		{
			mResident.getVehicle2().setMake(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AutoModel2"))
		{
			mResident.getVehicle2().setModel(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AutoColor2"))
		{
			mResident.getVehicle2().setColor(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AutoYear2"))
		{
			try
			{
				mResident.getVehicle2().setYear(Integer.parseInt(mCurrentValue));
			}
			catch (NumberFormatException e)
			{
				mResident.getVehicle2().setYear(0);
			}
		}
		else if (localName.equalsIgnoreCase("AutoLicense2"))
		{
			mResident.getVehicle2().setLicensePlateNumber(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AutoState2"))
		{
			mResident.getVehicle2().setLicensePlateState(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AutoType3"))
		{
			mResident.getVehicle3().setMake(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AutoModel3"))
		{
			mResident.getVehicle3().setModel(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AutoColor3"))
		{
			mResident.getVehicle3().setColor(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AutoYear3"))
		{
			try
			{
				mResident.getVehicle3().setYear(Integer.parseInt(mCurrentValue));
			}
			catch (NumberFormatException e)
			{
				mResident.getVehicle3().setYear(0);
			}
		}
		else if (localName.equalsIgnoreCase("AutoLicense3"))
		{
			mResident.getVehicle3().setLicensePlateNumber(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AutoState3"))
		{
			mResident.getVehicle3().setLicensePlateState(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AutoType4"))
		{
			mResident.getVehicle4().setMake(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AutoModel4"))
		{
			mResident.getVehicle4().setModel(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AutoColor4"))
		{
			mResident.getVehicle4().setColor(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AutoYear4"))
		{
			try
			{
				mResident.getVehicle4().setYear(Integer.parseInt(mCurrentValue));
			}
			catch (NumberFormatException e)
			{
				mResident.getVehicle4().setYear(0);
			}
		}
		else if (localName.equalsIgnoreCase("AutoLicense4"))
		{
			mResident.getVehicle4().setLicensePlateNumber(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("AutoState4"))
		{
			mResident.getVehicle4().setLicensePlateState(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("IsProfileEditAllowed"))
		{
			// Boolean.parseBoolean returns true only for "true" in any case, so a value of "1"
			// leaves editing disabled.
			mCanEditProfile = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("SMSPhoneNumber"))
		{
			mResident.setSMSPhoneNumber(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("IsOptOutOfSMS"))
		{
			// The SMS option is un-hidden only when this element is present in the reply.
			mResident.setHideSMSOption(false);
			// Both "1" and "-1" count as opted out; "0" and any other text count as not opted out.
			mResident
					.setIsOptOutOfSMS(mCurrentValue.equalsIgnoreCase("1")
							|| mCurrentValue.equalsIgnoreCase("-1") ? true
									: false);
		}
		else if (localName.equalsIgnoreCase("PreferredMoC"))
		{
			try
			{
				Common.ProfilePreferredMethodOfContact pPreferredMoC = Common.ProfilePreferredMethodOfContact.Undefine;
				// Codes 0 to 3 map to None, Call, Text and Email. Any other integer keeps
				// Undefine, and that value is still stored.
				switch (Integer.parseInt(mCurrentValue))
				{
					case 0 :
						pPreferredMoC = Common.ProfilePreferredMethodOfContact.None;
					break;
					case 1 :
						pPreferredMoC = Common.ProfilePreferredMethodOfContact.Call;
					break;
					case 2 :
						pPreferredMoC = Common.ProfilePreferredMethodOfContact.Text;
					break;
					case 3 :
						pPreferredMoC = Common.ProfilePreferredMethodOfContact.Email;
					break;
				}
				
				mResident.setPreferredMoC(pPreferredMoC);
			}
			catch (Exception e)
			{
				mCustomNarrative = "";
			}
		}
		else if (localName.equalsIgnoreCase("CustomNarrative"))
		{
			try
			{
				// Decoded the same way as the name fields, so "%3Cb%3EHi%3C%2Fb%3E" first becomes
				// "<b>Hi</b>" before HTML handling.
				mCustomNarrative = Common
						.fromHtml(
								URLDecoder.decode(mCurrentValue, "UTF-8"))
						.toString();
			}
			catch (Exception e)
			{
				mCustomNarrative = "";
			}
		}
		else if (localName.equalsIgnoreCase("WallDisplayName"))
		{
			mResident.setWallDisplayName(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("WallDigestEmailType"))
		{
			try
			{
				// Only 0, 1 and 2 change the digest setting. Other integers leave it untouched,
				// and non-numeric text is printed and skipped.
				int iVal = Integer.parseInt(mCurrentValue);
				if (iVal == 0)
				{
					mResident.setPMEmailDigest(Common.ProfilePMEmailDigest.None);
				}
				else if (iVal == 1)
				{
					mResident.setPMEmailDigest(Common.ProfilePMEmailDigest.Daily);
				}
				else if (iVal == 2)
				{
					mResident.setPMEmailDigest(Common.ProfilePMEmailDigest.Weekly);
				}
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (localName.equalsIgnoreCase("bAllowPMsFromWall"))
		{
			try
			{
				// Any nonzero integer means true, so "-1" gives true and "0" gives false.
				// Non-numeric text also gives false through the catch.
				mResident
						.setAllowPMsFromWall(Integer.parseInt(mCurrentValue) == 0 ? false
								: true);
			}
			catch (Exception e)
			{
				mResident.setAllowPMsFromWall(false);
			}
		}
		else if (localName.equalsIgnoreCase("bSubscribeToEmails"))
		{
			try
			{
				// Same integer rule as bAllowPMsFromWall: zero or unparsable text gives false, any
				// other integer gives true.
				mResident
						.setSubscribeToEmails(Integer.parseInt(mCurrentValue) == 0 ? false
								: true);
			}
			catch (Exception e)
			{
				mResident.setSubscribeToEmails(false);
			}
		}
		else if (localName.equalsIgnoreCase("bSubscribeToVoiceCalls"))
		{
			// This flag uses Boolean.parseBoolean, unlike the integer-parsed flags above, so "1"
			// gives false here.
			mResident.setSubscribeToVoiceCalls(Boolean
					.parseBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("TotalLeaseCharges"))
		{
			// this return is not used
		}
		else if (localName.equalsIgnoreCase("IsUBProperty"))
		{
			mResident.setIsUBProperty(Formatter.fromStringToBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("UtilityTenant_StatementType"))
		{
			// Starts as Unknown and is stored even when parsing fails. "30" gives eBill, while
			// "25" or "abc" stores Unknown.
			Common.ProfileUBStatementType type = Common.ProfileUBStatementType.Unknown;
			try
			{
				/*
					10 = Paper
					20 = e-Bill and paper
					30 = e-Bill
				*/
				if (Integer.parseInt(mCurrentValue) == 10)
				{
					type = Common.ProfileUBStatementType.Paper;
				}
				else if (Integer.parseInt(mCurrentValue) == 20)
				{
					type = Common.ProfileUBStatementType.eBillAndPaper;
				}
				else if (Integer.parseInt(mCurrentValue) == 30)
				{
					type = Common.ProfileUBStatementType.eBill;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			mResident.setUBStatementType(type);
		}
		else if (localName.equalsIgnoreCase("UBPropertyDefaultStatementType"))
		{
			// Same code mapping as UtilityTenant_StatementType, but the result is stored as the
			// property's default statement type.
			Common.ProfileUBStatementType type = Common.ProfileUBStatementType.Unknown;
			try
			{
				/*
					10 = Paper
					20 = e-Bill and paper
					30 = e-Bill
				*/
				if (Integer.parseInt(mCurrentValue) == 10)
				{
					type = Common.ProfileUBStatementType.Paper;
				}
				else if (Integer.parseInt(mCurrentValue) == 20)
				{
					type = Common.ProfileUBStatementType.eBillAndPaper;
				}
				else if (Integer.parseInt(mCurrentValue) == 30)
				{
					type = Common.ProfileUBStatementType.eBill;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			mResident.setUBStatementTypeDefault(type);
			
		}
		else if (localName.equalsIgnoreCase("HasChangedUBStatementType"))
		{
			// As with IsProfileEditAllowed, only "true" in any case yields true.
			mResident.setHasChangedUBStatementType(Boolean
					.parseBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("bSubscribeToAnnouncements"))
		{
			mResident.setSubscribeToAnnouncementNotification(Formatter
					.fromStringToBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("bSubscribeToEvents"))
		{
			mResident.setSubscribeToEventsNotification(Formatter
					.fromStringToBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("bSubscribeToWallPosts"))
		{
			mResident.setSubscribeToBulletinBoardNotification(Formatter
					.fromStringToBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("ProfileURL"))
		{
			try
			{
				// On a decode failure the exception is printed and the profile URL keeps whatever
				// value it had, unlike the name fields, which are reset to "".
				mResident
						.setProfileUrl(Common
								.fromHtml(
										URLDecoder.decode(mCurrentValue,
												"UTF-8"))
								.toString());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (localName.equalsIgnoreCase("DisableLeaseInfo"))
		{
			mResident.setHideLeaseInfo(Formatter
					.fromStringToBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("DisableVehicleInfo"))
		{
			mResident.setHideVehicleInfo(Formatter
					.fromStringToBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("EnableEarlyMoveOut"))
		{
			mResident.setEarlyMoveOutEnabled(Formatter
					.fromStringToBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("EnableUnitTransfer"))
		{
			mResident.setUnitTransferEnabled(Formatter
					.fromStringToBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("EnableWaitlistOffer"))
		{
			mResident.setWaitlistOfferEnabled(Formatter
					.fromStringToBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("EnableManageOccupants"))
		{
			mResident.setManageOccupantsEnabled(Formatter
					.fromStringToBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("HideLeaseTerms"))
		{
			mResident.setHideLeaseTerm(Formatter
					.fromStringToBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("NickName"))
		{
			// Stored raw, without the decoding applied to FirstName and LastName.
			mResident.setNickName(mCurrentValue);
		}
		
	}
	
	/**
	 * Blocks until the request and the parse finish. Exceptions from httpPost, parser creation or
	 * parsing propagate to the caller. mResident has already been replaced by then, so after a
	 * failure getResident returns a blank or partly filled Resident.
	 */
	public void getProfile(Activity activity) throws Exception
	{
		mResident = new Resident();
		
		// The only request parameter is the request type. Credentials are added by
		// setUsernamePassword on the next call.
		List<NameValuePair> params = new ArrayList<NameValuePair>(); // Add
																	// parameters
		params.add(new NameValuePair("requestType", "GetProfile"));
		
		String responseXml = httpPost(activity,
				WebServiceUtil.setUsernamePassword(activity, params));
		
		// An empty response skips parsing, leaving getResident with the fresh blank Resident.
		if (responseXml.length() > 0)
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes SAX fill localName, which every branch in endElement
			// compares against. Without it, localName may be empty and no field would be set.
			factory.setNamespaceAware(true);
			// Keep external entities out where the parser supports it
			try
			{
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Exception e)
			{
				// A parser that rejects either feature only prints the error, and parsing
				// continues with its default settings.
				e.printStackTrace();
			}
			SAXParser parser = factory.newSAXParser();
			// Passes this object as the handler, so endElement fills mResident during this call,
			// before parse returns.
			parser.parse(new InputSource(new StringReader(responseXml)), this);
		}
	}
}
