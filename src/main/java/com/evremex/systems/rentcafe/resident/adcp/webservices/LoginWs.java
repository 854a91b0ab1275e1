/*
 * Posts a GetMultipleProfiles request through one of three entry points and parses the XML reply
 * into a list of resident profiles. Each login method first resets shared state: it clears the
 * static Common.ACCESS_TOKEN, keeps the context, empties the list and records in shared
 * preferences whether a verification code was used. SAX then drives startElement and endElement on
 * this same object. Those callbacks open a profile at each ResProfileForApp element, copy each
 * child element's text into it and append it to the list when the element closes. Two elements
 * write outside the profile: AccessToken sets the static token and NetCoreURL is saved to shared
 * preferences. Callers read the profiles through getResidentProfiles once a login call returns.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.URLUtil;

import com.evremex.systems.rentcafe.resident.adcp.R;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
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

/**
 * Acts as its own SAX handler. SAXParser.parse(InputSource, DefaultHandler) needs a
 * DefaultHandler, and it runs the callbacks below synchronously on the caller's thread, so all
 * parsing is done before a login method returns.
 */
public class LoginWs extends WebServiceUtil
{
    /**
     * Parsed profiles in document order. The field is final and returned by reference, so a list
     * obtained from getResidentProfiles is the same one that each login call clears and refills.
     */
    private final ArrayList<ResidentProfile> mResidentProfiles = new ArrayList<>();
    /**
     * The profile being filled while inside a ResProfileForApp element. It is null between
     * profiles, after each one closes and at the start of every login, and points at a fresh
     * object only once startElement has seen ResProfileForApp.
     */
    private ResidentProfile mResidentProfile = new ResidentProfile();
    /**
     * Context from the most recent login call, kept so endElement can write the NetCoreURL
     * preference. While it is null, that element is ignored.
     */
    private Context mContext;

    /**
     * Returns the live list, not a copy. It is empty if the reply was empty or held no
     * ResProfileForApp elements.
     */
    public ArrayList<ResidentProfile> getResidentProfiles() {
        return mResidentProfiles;
    }

    /**
     * Opens collections and profiles. Names are compared ignoring case, so "resprofileforapp"
     * matches as well; every other element only reaches the superclass call.
     */
    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException
    {
        super.startElement(uri, localName, qName, attributes);
        // A list element empties any profiles already gathered, so a reply holding two
        // ArrayOfResProfileForApp blocks keeps only the second block's profiles.
        if (localName.equalsIgnoreCase("ArrayOfResProfileForApp"))
            mResidentProfiles.clear();
        else if (localName.equalsIgnoreCase("ResProfileForApp"))
            mResidentProfile = new ResidentProfile();
    }

    /**
     * Copies the text of each closing element into the current profile, picked by a
     * case-insensitive name match; names that match no branch are ignored. mCurrentValue is read
     * as that element's text. Text fields are percent-decoded as UTF-8 and run through
     * Common.fromHtml, and numeric fields store zero when parsing fails. Flags use
     * Boolean.parseBoolean, which gives true only for "true" in any letter case, so "1", "yes",
     * empty or null all give false. ShowMaintenanceHistory is inverted into a hide flag, so "true"
     * stores false.
     */
    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);

        // Closing a profile appends it and clears the reference. The next ResProfileForApp start
        // creates a fresh object, so no two list entries share one.
        if(localName.equalsIgnoreCase("ResProfileForApp"))
        {
            // Keeps a closing tag that had no matching opening tag, for example after login or an
            // earlier close has nulled the reference, from adding null to the list.
            if (mResidentProfile != null)
                mResidentProfiles.add(mResidentProfile);
            mResidentProfile = null;
        }
        else if(localName.equalsIgnoreCase("PrimaryResId"))
        {
            try
            {
                // Parses the text as a long, so "42" gives 42. Empty, non-numeric, out-of-range or
                // null text throws, and the catch stores 0 instead.
                mResidentProfile.setPrimaryResId(Long.parseLong(mCurrentValue));
            }
            catch (Throwable t)
            {
                mResidentProfile.setPrimaryResId(0l);
            }
        }
        else if(localName.equalsIgnoreCase("PmUserExId"))
        {
            try
            {
                // Follows the same rule as PrimaryResId: any parse failure stores 0.
                mResidentProfile.setPmUserExId(Long.parseLong(mCurrentValue));
            }
            catch (Throwable t)
            {
                mResidentProfile.setPmUserExId(0l);
            }
        }
        else if(localName.equalsIgnoreCase("UserXRefID"))
        {
            // Stored as raw text with no decoding, unlike the name fields below.
            mResidentProfile.setPmUserExResXRefId(mCurrentValue);
        }
        else if(localName.equalsIgnoreCase("FirstName"))
        {
            try
            {
                // Decodes percent escapes as UTF-8, then lets Common.fromHtml handle markup and
                // keeps only the text of its result. URLDecoder also turns '+' into a space, so
                // "Anne%2BMarie" decodes to "Anne+Marie" while "Anne+Marie" decodes to "Anne
                // Marie".
                String val = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
                // Collapses doubled apostrophes after decoding, so "O''Neil" is stored as
                // "O'Neil". The name, company, property and address fields get this step; the
                // phone number, unit code, currency code and URLs do not.
                mResidentProfile.setFirstName(val.replace("''", "'"));
            }
            catch(Exception ex)
            {
                // A malformed escape such as a lone "%", or null text, throws in decode. The
                // setter is then skipped and the profile keeps whatever first name it already had.
                ex.printStackTrace();
            }
        }
        else if(localName.equalsIgnoreCase("LastName"))
        {
            try
            {
                String val = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
                mResidentProfile.setLastName(val.replace("''", "'"));
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else if(localName.equalsIgnoreCase("CompanyName"))
        {
            try
            {
                String val = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
                mResidentProfile.setCompanyName(val.replace("''", "'"));
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else if(localName.equalsIgnoreCase("PropertyName"))
        {
            try
            {
                String val = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
                mResidentProfile.setPropertyName(val.replace("''", "'"));
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else if(localName.equalsIgnoreCase("PropertyImageUrl"))
            mResidentProfile.setPropertyImageUrl(mCurrentValue);
        else if(localName.equalsIgnoreCase("PropertyPhoneNumber"))
        {
            try
            {
                // Decoded and passed through Common.fromHtml like the names, but doubled
                // apostrophes are left as they are.
                mResidentProfile.setPropertyPhoneNumber(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else if(localName.equalsIgnoreCase("PropertyAddress"))
        {
            try
            {
                String val = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
                mResidentProfile.setPropertyAddress(val.replace("''", "'"));
            }
            catch(Exception ex)
            {
                ex.printStackTrace(System.err);
            }
        }
        else if(localName.equalsIgnoreCase("PropertyCity"))
        {
            try
            {
                String val = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
                mResidentProfile.setPropertyCity(val.replace("''", "'"));
            }
            catch(Exception ex)
            {
                ex.printStackTrace(System.err);
            }
        }
        else if(localName.equalsIgnoreCase("PropertyState"))
        {
            try
            {
                String val = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
                mResidentProfile.setPropertyState(val.replace("''", "'"));
            }
            catch(Exception ex)
            {
                ex.printStackTrace(System.err);
            }
        }
        else if(localName.equalsIgnoreCase("UnitCode"))
        {
            try
            {
                // Decoded the same way as the phone number, with no apostrophe handling.
                mResidentProfile.setUnitCode(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else if(localName.equalsIgnoreCase("LockOut"))
            mResidentProfile.setIsInactive(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("IsPrimaryResident"))
            mResidentProfile.setIsPrimaryResident(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("UsePaymentManager"))
            mResidentProfile.setIsUsingPaymentManager(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("UsePWIO"))
            mResidentProfile.setIsUsingPWIO(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("HideConciergeMenu"))
            mResidentProfile.setShouldHideConcierge(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("HideConciergeReservation"))
            mResidentProfile.setShouldHideConciergeReservation(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("HideConciergeNoneReservationMenu"))
            mResidentProfile.setShouldHideConciergeNoneReservationMenu(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("HideConciergeAuthorizedGuest"))
            mResidentProfile.setShouldHideConciergeAuthorizedGuest(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("HideConciergePackageDelivery"))
            mResidentProfile.setShouldHideConciergePackageDelivery(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("HideConciergeAwayNotice"))
            mResidentProfile.setShouldHideConciergeAwayNotice(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("HideConciergeKeyTracking"))
            mResidentProfile.setShouldHideConciergeKeyTracking(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("HideConciergePreference"))
            mResidentProfile.setShouldHideConciergePreference(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("HideConciergeInHomeDelivery"))
            mResidentProfile.setShouldHideConciergeInHomeDelivery(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("HideAutoPay"))
            mResidentProfile.setShouldHideAutoPay(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("IsMaintenanceRequestAttachmentAllowed"))
            mResidentProfile.setCanAddWorkOrderAttachment(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("MaintenancePermissionToEnterDefault"))
        {
            try
            {
                // Text "2" selects Hide. A number outside 0 to 3, such as "5", matches no case and
                // leaves the default unchanged. Non-numeric or null text throws
                // NumberFormatException and is only logged.
                int value = Integer.parseInt(mCurrentValue);
                switch(value)
                {
                    case 0:
                        mResidentProfile.setWorkOrderPermissionToEnterDefault(Common.WorkOrderPermissionToEnter.No);
                        break;
                    case 1:
                        mResidentProfile.setWorkOrderPermissionToEnterDefault(Common.WorkOrderPermissionToEnter.Yes);
                        break;
                    case 2:
                        mResidentProfile.setWorkOrderPermissionToEnterDefault(Common.WorkOrderPermissionToEnter.Hide);
                        break;
                    case 3:
                        mResidentProfile.setWorkOrderPermissionToEnterDefault(Common.WorkOrderPermissionToEnter.UserSelect);
                        break;
                }
            }
            catch(Exception ex)
            {
                // Logged through Common.logException rather than printed, and no fallback value is
                // set.
                Common.logException(ex);
            }
        }
        else if(localName.equalsIgnoreCase("ShowMaintenanceHistory"))
            mResidentProfile.setShouldHideMaintenanceRequest(!Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("ShowMaintenanceFullDescription"))
            mResidentProfile.setShouldShowWorkOrderFullDescription(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("ShowMaintenancePriority"))
            mResidentProfile.setShouldShowWorkOrderPriority(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("ShowMaintenancePetQuestion"))
            mResidentProfile.setShouldShowWorkOrderPetQuestion(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("ShowMaintenanceTechnicianNotes"))
            mResidentProfile.setShouldShowWorkOrderTechnicianNotes(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("ShowMaintenanceVendor"))
            mResidentProfile.setShouldShowWorkOrderVendor(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("ShowMaintenanceAccessInstruction"))
            mResidentProfile.setShouldShowWorkOrderAccessInstruction(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("ShowBulletinBoard"))
            mResidentProfile.setShowBulletinBoard(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("ShowRSVP"))
            mResidentProfile.setShowRSVP(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("CanUploadBulletinBoardImage"))
            mResidentProfile.setCanUploadBulletinBoardImage(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("MaxPaymentAmount"))
        {
            try
            {
                // Double.parseDouble accepts forms such as "1500", "1500.50" or "1.5E3". Null
                // throws NullPointerException and other bad text throws NumberFormatException; the
                // Throwable catch maps both to 0.
                mResidentProfile.setMaxPaymentAmount(Double.parseDouble(mCurrentValue));
            }
            catch(Throwable t)
            {
                mResidentProfile.setMaxPaymentAmount(0d);
            }
        }
        else if(localName.equalsIgnoreCase("CurrencyCode"))
        {
            try
            {
                // Decoded like a name but without apostrophe handling. The CountryCode element
                // just below is stored raw.
                mResidentProfile.setCurrencyCode(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else if(localName.equalsIgnoreCase("CountryCode"))
            mResidentProfile.setCountryCode(mCurrentValue);
        else if(localName.equalsIgnoreCase("VoyagerConnectVersion"))
        {
            try
            {
                // Version numbers are parsed as doubles, so "3.10" and "3.1" become the same
                // value, and unparsable text stores 0.
                mResidentProfile.setVoyagerConnectVersion(Double.parseDouble(mCurrentValue));
            }
            catch(Throwable t)
            {
                mResidentProfile.setVoyagerConnectVersion(0d);
            }
        }
        else if(localName.equalsIgnoreCase("ConciergeConnectVersion"))
        {
            try
            {
                mResidentProfile.setConciergeConnectVersion(Double.parseDouble(mCurrentValue));
            }
            catch(Throwable t)
            {
                mResidentProfile.setConciergeConnectVersion(0d);
            }
        }
        else if(localName.equalsIgnoreCase("VoyagerVersion"))
        {
            try
            {
                // This version is kept as decoded text rather than a number, unlike the
                // neighbouring version fields.
                mResidentProfile.setVoyagerVersion(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else if(localName.equalsIgnoreCase("RentCafeVersion"))
        {
            try
            {
                // Uses the same zero fallback as the other double fields.
                mResidentProfile.setRentCafeVersion(Double.parseDouble(mCurrentValue));
            }
            catch(Throwable t)
            {
                mResidentProfile.setRentCafeVersion(0d);
            }
        }
        else if(localName.equalsIgnoreCase("IsUsingConnectPlus"))
            mResidentProfile.setIsUsingConnectPlus(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("IsPP2"))
            mResidentProfile.setIsPP2(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("CanAddServiceRequest"))
            mResidentProfile.setCanAddServiceRequest(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("ShowServiceRequestHistory"))
            mResidentProfile.setShowServiceRequestHistory(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("IsNYLeaseRenewal"))
            mResidentProfile.setNYLeaseRenewal(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("PortalLoginURL"))
        {
            try
            {
                // Percent escapes in the URL text are decoded here, so "a%3Fb%3D1" is stored as
                // "a?b=1".
                mResidentProfile.setPortalLoginUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else if(localName.equalsIgnoreCase("MyDocumentURL"))
        {
            try
            {
                mResidentProfile.setMyDocumentsUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else if(localName.equalsIgnoreCase("DocumentSigningURL"))
        {
            try
            {
                mResidentProfile.setDocumentSigningUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else if(localName.equalsIgnoreCase("LeaseRenewalURL"))
        {
            try
            {
                mResidentProfile.setLeaseRenewalUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else if(localName.equalsIgnoreCase("ReservationSignatureURL"))
        {
            try
            {
                mResidentProfile.setReservationSignatureURL(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else if(localName.equalsIgnoreCase("ShowPreferredMoc"))
            mResidentProfile.setShouldShowPreferredMoC(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("ShowLeaseRenewal"))
            mResidentProfile.setShouldShowLeaseRenewal(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("ShowDocumentSigning"))
            mResidentProfile.setShouldShowDocumentSigning(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("LeaseStartDate"))
            mResidentProfile.setLeaseStartDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
        else if(localName.equalsIgnoreCase("LeaseEndDate"))
            mResidentProfile.setLeaseEndDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
        else if(localName.equalsIgnoreCase("IsMaintenanceOnlyPortal"))
            mResidentProfile.setIsMaintenanceOnlyPortal(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("IsPaymentOnlyPortal"))
            mResidentProfile.setIsPaymentOnlyPortal(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("ShowSmartHome"))
            mResidentProfile.setShouldShowSmartHome(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("MaintenanceNarrative"))
        {
            try
            {
                // The narrative is decoded only once, unlike the terms and privacy narratives
                // further down, which are decoded three times.
                mResidentProfile.setMaintenanceCustomNarrative(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else if(localName.equalsIgnoreCase("ShowPaymentPercentage"))
            mResidentProfile.setShouldShowPaymentPercentageBox(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("TermOfServiceURL"))
        {
            try
            {
                mResidentProfile.setTermOfServiceURL(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else if(localName.equalsIgnoreCase("PrivacyPolicyURL"))
        {
            try
            {
                mResidentProfile.setPrivacyPolicyURL(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else if(localName.equalsIgnoreCase("TermOfServiceNarrative"))
        {
            try
            {
                // Runs three decoding passes before Common.fromHtml: URLDecoder, then trim, then
                // Uri.decode, then URLDecoder again. Text escaped three deep unwraps fully:
                // "%252520" becomes "%2520", then "%20", then a space. The trim happens after the
                // first pass, so it removes only whitespace that is visible at that stage.
                String narrative = Common.fromHtml(URLDecoder.decode(Uri.decode(URLDecoder.decode(mCurrentValue, "UTF-8").trim()), "UTF-8")).toString();
                mResidentProfile.setTermOfServiceNarrative(narrative);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else if(localName.equalsIgnoreCase("PrivacyPolicyNarrative"))
        {
            try
            {
                // Uses the same three-pass decoding as the terms narrative.
                String narrative = Common.fromHtml(URLDecoder.decode(Uri.decode(URLDecoder.decode(mCurrentValue, "UTF-8").trim()), "UTF-8")).toString();
                mResidentProfile.setPrivacyPolicyNarrative(narrative);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else if(localName.equalsIgnoreCase("ShowInspectionForm"))
            mResidentProfile.setShowInspectionForm(false);
        else if(localName.equalsIgnoreCase("ShowResidentReferrals"))
            mResidentProfile.setShowResidentReferrals(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("HidePaymentSection"))
            mResidentProfile.setHidePaymentSection(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("isRequestSubcategoryRequired"))
            mResidentProfile.setRequestSubcategoryRequired(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("TenantCode"))
            mResidentProfile.setTenantCode(mCurrentValue);
        else if(localName.equalsIgnoreCase("ShowTenantCode"))
            mResidentProfile.setShowTenantCode(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("ResidentReferralsURL"))
        {
            try
            {
                mResidentProfile.setResidentReferralsUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else if(localName.equalsIgnoreCase("EnableWorkOrderRating"))
            mResidentProfile.setIsUsingWorkOrderRating(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("WorkOrderRatingPeriod"))
        {
            try
            {
                // Integer.parseInt turns "30" into 30. Empty, null or decimal text such as "30.5",
                // and anything beyond int range, falls back to 0.
                mResidentProfile.setWorkOrderRatingPeriod(Integer.parseInt(mCurrentValue));
            }
            catch(Exception ex)
            {
                mResidentProfile.setWorkOrderRatingPeriod(0);
            }
        }
        else if(localName.equalsIgnoreCase("WorkOrderRatingNarrative"))
        {
            try
            {
                // Decoded once, with no apostrophe handling.
                mResidentProfile.setWorkOrderRatingNarrative(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else if(localName.equalsIgnoreCase("ShowTextToPay"))
            mResidentProfile.setShowTextToPay(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("HideAutopayEndDate"))
            mResidentProfile.setHideAutopayEndDate(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("ShowPropertyReview"))
            mResidentProfile.setShowPropertyReview(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("HasSubmittedPropertyReview"))
            mResidentProfile.setHasSubmittedPropertyReview(Boolean.parseBoolean(mCurrentValue));
        else if(localName.equalsIgnoreCase("AccessToken"))
            Common.ACCESS_TOKEN = mCurrentValue;
        else if(localName.equalsIgnoreCase("Country"))
            mResidentProfile.setCountry(mCurrentValue);
        else if(localName.equalsIgnoreCase("RentPeriod"))
            mResidentProfile.setRentPeriod(mCurrentValue);
        else if(localName.equalsIgnoreCase("Rent"))
        {
            try
            {
                // Rent uses the same zero fallback as the other double fields. The RentPeriod and
                // Country elements just before it are stored raw.
                mResidentProfile.setRent(Double.parseDouble(mCurrentValue));
            }
            catch(Throwable t)
            {
                mResidentProfile.setRent(0d);
            }
        }
        else if(localName.equalsIgnoreCase("PropertyReviewCategories"))
        {
            try
            {
                // Splits the raw text on '^', escaped because split takes a regex and a bare ^ is
                // an anchor. "Staff^Location^Value" gives three entries. Trailing empty pieces are
                // dropped, so "A^B^" gives two, and an empty string gives one empty entry. The
                // text is not URL-decoded.
                ArrayList<String> categories = new ArrayList<>(Arrays.asList(mCurrentValue.split("\\^")));
                mResidentProfile.setPropertyReviewCategories(categories);
            }
            catch(Exception ex)
            {
                // Reached when the text is null; the categories are then left unset.
                Common.logException(ex);
            }
        }
        else if(localName.equalsIgnoreCase("IsDeferredPaymentEnabled")) {
            mResidentProfile.setPaymentDeferralEnabled(Boolean.parseBoolean(mCurrentValue));
        } else if (localName.equalsIgnoreCase("IsInternational")) {
            mResidentProfile.setIsInternational(Boolean.parseBoolean(mCurrentValue));
        }
        else if(localName.equalsIgnoreCase("DeferredPaymentNarrative")) {
            try
            {
                mResidentProfile.setPaymentDeferralNarrative(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else if(localName.equalsIgnoreCase("DeferredPaymentStatus")) {
            // Starts at Unknown, so any label not listed, including a differently spaced one like
            // "InReview", stays Unknown. Labels are compared ignoring case, so "in review" maps to
            // InReview and "Portal Data Received" maps to Received.
            Common.PaymentDeferralStatus status = Common.PaymentDeferralStatus.Unknown;
            if(mCurrentValue.equalsIgnoreCase("Requested")) {
                status = Common.PaymentDeferralStatus.Requested;
            } else if(mCurrentValue.equalsIgnoreCase("Portal Data Received")) {
                status = Common.PaymentDeferralStatus.Received;
            } else if(mCurrentValue.equalsIgnoreCase("In Review")) {
                status = Common.PaymentDeferralStatus.InReview;
            } else if(mCurrentValue.equalsIgnoreCase("Approved")) {
                status = Common.PaymentDeferralStatus.Approved;
            } else if(mCurrentValue.equalsIgnoreCase("Ready To Post")) {
                status = Common.PaymentDeferralStatus.ReadyToPost;
            } else if(mCurrentValue.equalsIgnoreCase("Posted")) {
                status = Common.PaymentDeferralStatus.Posted;
            } else if(mCurrentValue.equalsIgnoreCase("Denied")) {
                status = Common.PaymentDeferralStatus.Denied;
            }
            // The status is stored for every DeferredPaymentStatus element, matched or not.
            mResidentProfile.setPaymentDeferralStatus(status);
        }
        else if(localName.equalsIgnoreCase("DeferredPaymentURL")) {
            try
            {
                mResidentProfile.setPaymentDeferralUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else if(localName.equalsIgnoreCase("PropertyTimeZone")) {
            // Stored raw, without decoding or trimming.
            mResidentProfile.setPropertyTimeZone(mCurrentValue);
        }
        else if(localName.equalsIgnoreCase("AutoPayLabel")) {
            mResidentProfile.setAutopayLabel(mCurrentValue);
        }
        else if(localName.equalsIgnoreCase("ACHServiceFeeMessage")) {
            // Null text leaves the message unset; otherwise leading and trailing whitespace is
            // removed before storing.
            if (mCurrentValue != null) {
                mResidentProfile.setAchFeeMessage(mCurrentValue.trim());
            }
        } else if (localName.equalsIgnoreCase("IsStudentGuarantor")) {
            // Uses Formatter.fromStringToBoolean rather than Boolean.parseBoolean, so the accepted
            // spellings are whatever that helper defines.
            mResidentProfile.setStudentGuarantor(Formatter.fromStringToBoolean(mCurrentValue));
        } else if (localName.equalsIgnoreCase("PortalName")) {
            mResidentProfile.setPortalName(mCurrentValue.trim());
        } else if(localName.equalsIgnoreCase("EnableWorkOrderSignature")) {
            mResidentProfile.setIsUsingWorkOrderSignature(Boolean.parseBoolean(mCurrentValue));
        } else if(localName.equalsIgnoreCase("EnableConciergeContactlessPickupAuth")) {
            mResidentProfile.setEnableConciergeContactlessPickupAuth(Boolean.parseBoolean(mCurrentValue));
        } else if(localName.equalsIgnoreCase("GuarantorProfileURL")) {
            try
            {
                mResidentProfile.setGuarantorProfileUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        } else if (localName.equalsIgnoreCase("NetCoreURL")) {
            // Saves a base URL to shared preferences instead of the profile, so it outlives this
            // parse. It is written only when a context is set and the text is present.
            if (mContext != null && mCurrentValue != null) {
                // The trimmed text replaces mCurrentValue itself before validation, so surrounding
                // whitespace never reaches the stored preference.
                mCurrentValue = mCurrentValue.trim();
                if (mCurrentValue.length() > 0 && URLUtil.isValidUrl(mCurrentValue)) {
                    // Writes to the same preferences file that the login methods use, named by
                    // R.string.pref_key.
                    SharedPreferences sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.pref_key), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(mContext.getString(R.string.pref_key_net_core_url), mCurrentValue);
                    // commit writes synchronously on the thread running the parse, so the value is
                    // stored by the time login returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Requests profiles using the parameter list returned by setUsernamePassword, then parses the
     * reply into mResidentProfiles. A null activity returns at once and leaves the list, token and
     * preferences untouched. Parser exceptions, and anything httpPost throws, propagate to the
     * caller.
     */
    public void login(final Activity context) throws Exception
    {
        if (context == null)
            return;

        // Clears the static token before the request. If the reply has no AccessToken element, or
        // the request throws, Common.ACCESS_TOKEN stays empty rather than keeping the previous
        // session's value.
        Common.ACCESS_TOKEN = "";

        mContext = context;
        // Nulling the current profile and clearing the list means nothing from a previous call
        // survives. A new profile is created only when the parser reaches a ResProfileForApp
        // element.
        mResidentProfile = null;
        mResidentProfiles.clear();

        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Records that this login did not use a verification code. loginWithVerificationCode
        // writes true to the same key, and commit stores the flag before the network call starts.
        editor.putBoolean(context.getString(R.string.pref_key_is_using_verification_code), false);
        editor.commit();

        List<NameValuePair> params = new ArrayList<>();
        params.add(new NameValuePair("requestType", "GetMultipleProfiles"));
        // This entry point adds only the request type itself. What gets posted is the list
        // returned by setUsernamePassword for this activity.
        final String xmlString = httpPost(context, setUsernamePassword(context, params));

        // An empty reply skips parsing entirely, leaving the list empty and the token cleared.
        if (xmlString.length() > 0)
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes SAX fill localName, which every name check in the
            // callbacks uses. Without it localName can arrive empty and no branch would match.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            InputSource isource = new InputSource(new StringReader(xmlString));
            // Parses with this object as the handler, so the callbacks fill mResidentProfiles and
            // may set Common.ACCESS_TOKEN and the NetCoreURL preference before parse returns.
            sp.parse(isource, this);
        }
    }

    /**
     * Follows the same flow as the activity overload, but adds the username and password to the
     * request itself. A null context returns at once.
     */
    public void login(final Context context, final String prmUsername, final String prmPassword) throws Exception
    {
        if (context == null)
            return;

        // Cleared first, for the same reason as in the activity overload.
        Common.ACCESS_TOKEN = "";

        mContext = context;
        mResidentProfile = null;
        mResidentProfiles.clear();

        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(context.getString(R.string.pref_key_is_using_verification_code), false);
        editor.commit();

        List<NameValuePair> params = new ArrayList<>();
        params.add(new NameValuePair("requestType", "GetMultipleProfiles"));
        params.add(new NameValuePair("username", prmUsername));
        params.add(new NameValuePair("password", prmPassword));
        // The list is posted as built, without passing through setUsernamePassword.
        final String xmlString = httpPost(context, params);

        if (xmlString.length() > 0)
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            InputSource isource = new InputSource(new StringReader(xmlString));
            sp.parse(isource, this);
        }
    }

    /**
     * Follows the same flow, authenticating with a phone number and a verification code. Context
     * is used without a null check, so it must be non-null; by the time the preference call
     * throws, the token has already been cleared.
     */
    public void loginWithVerificationCode(final Context context, final String prmPhoneNumber, final String prmVerificationCode) throws Exception
    {
        Common.ACCESS_TOKEN = "";

        mContext = context;
        mResidentProfile = null;
        mResidentProfiles.clear();

        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The only place the flag is set to true. The other two entry points reset it to false, so
        // it reflects the most recent login attempt, even one that later fails.
        editor.putBoolean(context.getString(R.string.pref_key_is_using_verification_code), true);
        editor.commit();

        List<NameValuePair> params = new ArrayList<>();
        params.add(new NameValuePair("requestType", "GetMultipleProfiles"));
        params.add(new NameValuePair("verificationCode", prmVerificationCode));
        params.add(new NameValuePair("phoneNumber", prmPhoneNumber));

        // Like the username overload, posts the list directly rather than through
        // setUsernamePassword.
        final String xmlString = httpPost(context, params);

        // As in the other overloads, an empty reply leaves no profiles.
        if (xmlString.length() > 0)
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            InputSource isource = new InputSource(new StringReader(xmlString));
            sp.parse(isource, this);
        }
    }
}
