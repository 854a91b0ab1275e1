/*
 * Fetches the resident's AutoPay settings with a GetNewStyleAutoPayInfo post and builds an AutoPay
 * object from the XML reply through SAX callbacks. autoPayNewInfoGet starts a fresh AutoPay, posts
 * the request with the login fields and parses the reply with this object as handler; getAutoPay
 * returns the result afterwards. startElement opens holders for each fixed charge, variable
 * charge, payment account and roommate. endElement fills those holders from child elements, adds
 * each item to its list at the item's closing tag, and hands each list to the AutoPay or its PWIO
 * payment at the list's closing tag. Scalar elements are copied straight onto the AutoPay, with
 * numbers falling back to 0 and flags to false when the text does not parse.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;
import android.text.Html;

import com.evremex.systems.rentcafe.resident.adcp.classes.AutoPay;
import com.evremex.systems.rentcafe.resident.adcp.classes.AutoPayFixedCharge;
import com.evremex.systems.rentcafe.resident.adcp.classes.AutoPayVariableCharge;
import com.evremex.systems.rentcafe.resident.adcp.classes.Roommate;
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

/**
 * Web service call to get general AutoPay info
 */
public class AutoPayNewStyleInfoGetWs extends WebServiceUtil
{

    /**
     * Replaced by a new AutoPay at the start of each autoPayNewInfoGet call, so values from an
     * earlier fetch are not carried over.
     */
    private AutoPay mAutoPay = new AutoPay();

    // used for charge arrays
    private AutoPayFixedCharge mFixedCharge = new AutoPayFixedCharge();
    /**
     * Collects each kept FixedCharge; it is cleared when a FixedCharges element opens and handed
     * to the AutoPay when that element closes.
     */
    private final ArrayList<AutoPayFixedCharge> mFixedCharges = new ArrayList<>();

    /**
     * Holder for the variable charge being parsed; its child elements write into it until the
     * VariableCharge closing tag adds it to mVariableCharges.
     */
    private AutoPayVariableCharge mVariableCharge = new AutoPayVariableCharge();
    private final ArrayList<AutoPayVariableCharge> mVariableCharges = new ArrayList<>();

    /**
     * These hold the two masked forms of the payment account being parsed; both are reset when a
     * PaymentAccount element opens and combined into one entry when it closes.
     */
    private String mPaymentAccountMaskedForDisplay = "";
    private String mPaymentAccountMasked = "";

    private final ArrayList<Roommate> mRoommates = new ArrayList<>();
    /**
     * Null until the first Roommate element opens, so Roommate child elements are expected only
     * inside a Roommate element.
     */
    private Roommate mRoommate;

    /**
     * get AutoPay object with all data
     */
    public AutoPay getAutoPay()
    {
        return mAutoPay;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        super.startElement(uri, localName, qName, attributes);

        // Opening tags only reset state, with a new holder per item and an emptied list per list
        // element, so fields from one item do not leak into the next.
        if (localName.equalsIgnoreCase("FixedCharge"))
        {
            mFixedCharge = new AutoPayFixedCharge();
        }
        else if (localName.equalsIgnoreCase("FixedCharges"))
        {
            mFixedCharges.clear();
        }
        else if (localName.equalsIgnoreCase("VariableCharge"))
        {
            mVariableCharge = new AutoPayVariableCharge();
        }
        else if (localName.equalsIgnoreCase("VariableCharges"))
        {
            mVariableCharges.clear();
        }
        else if (localName.equalsIgnoreCase("PaymentAccounts"))
        {
            // The account list lives on the AutoPay itself, so it is cleared in place before the
            // PaymentAccount entries are appended to it.
            mAutoPay.getPaymentAccounts().clear();
        }
        else if (localName.equalsIgnoreCase("PaymentAccount"))
        {
            // Cleared so that an account missing one of its two child elements gets an empty
            // string instead of the previous account's value.
            mPaymentAccountMaskedForDisplay = "";
            mPaymentAccountMasked = "";
        }
        else if (localName.equalsIgnoreCase("Roommates"))
        {
            mRoommates.clear();
        }
        else if (localName.equalsIgnoreCase("Roommate"))
        {
            mRoommate = new Roommate();
        }

    }


    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // The base class handles the closing tag first, before any of the fields below are set.
        super.endElement(uri, localName, qName);

        // $$$$ AutoPay $$$$
        if (localName.equalsIgnoreCase("AllowedPaymentDays"))
        {
            try
            {
                ArrayList<Integer> allowedPaymentDays = new ArrayList<>();
                // Days arrive separated by '^', which must be escaped because it is a regex anchor
                // in split: "1^15^28" yields [1, 15, 28], "1^x^28" yields [1, 28] with the bad
                // token logged, and an empty value yields one empty token that fails, so the list
                // comes out empty.
                String[] days = mCurrentValue.split("\\^");
                for (String day : days)
                {
                    try
                    {
                        allowedPaymentDays.add(Integer.parseInt(day));
                    }
                    catch (Throwable ex)
                    {
                        Common.logException(ex);
                    }
                }
                mAutoPay.setAllowedPaymentDays(allowedPaymentDays);
            }
            catch (Throwable e)
            {
                // A failure outside the per-day parse clears the day list the AutoPay already
                // holds.
                mAutoPay.getAllowedPaymentDays().clear();
            }
        }
        else if (localName.equalsIgnoreCase("LateFeeWarning"))
        {
            String tempString = mCurrentValue;
            // Converts the server's HTML to plain text with Android's Html.fromHtml, called
            // directly here rather than through Common.fromHtml.
            tempString = Html.fromHtml(tempString).toString();
            mAutoPay.setLateFeeWarning(tempString);
        }
        else if (localName.equalsIgnoreCase("HasPaymentAccount"))
        {
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
            // an empty value included, gives false, and the same rule holds for every flag below.
            mAutoPay.setHasPaymentAccount(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("PaymentAccountMaskedForDisplay"))
        {
            mPaymentAccountMaskedForDisplay = mCurrentValue;
        }
        else if (localName.equalsIgnoreCase("PaymentAccountMasked"))
        {
            mPaymentAccountMasked = mCurrentValue;
        }
        else if (localName.equalsIgnoreCase("PaymentAccount"))
        {
            // Runs at the PaymentAccount closing tag, after both masked child elements have been
            // read, and appends one display/masked pair to the AutoPay's accounts.
            mAutoPay.addPaymentAccount(mPaymentAccountMaskedForDisplay, mPaymentAccountMasked);
        }

        //$$$$$   PARTIAL $$$$$
        else if (localName.equalsIgnoreCase("isPartialPaymentEnabled"))
        {
            mAutoPay.setIsPartialPaymentEnabled(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("isMaxAmountEnabled"))
        {
            mAutoPay.setIsMaxAmountEnabled(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ShowLeaseDates"))
        {
            mAutoPay.setShowLeaseDates(Boolean.parseBoolean(mCurrentValue));
        }

        // $$$$$$$  PWIO # $$$$$$$$$$$$$$
        else if (localName.equalsIgnoreCase("isPWIOMaxAmountEnabled"))
        {
            mAutoPay.setIsPWIOMaxAmountEnabled(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ShowPWIOPayment"))
        {
            mAutoPay.setShowPWIOPayment(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ShowPWIOAdd"))
        {
            mAutoPay.setShowPWIOAdd(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ShowPWIODelete"))
        {
            mAutoPay.setShowPWIODelete(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("HasPWIOPayment"))
        {
            mAutoPay.setHasPWIOPayment(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("RoommateHasPWIOPayment"))
        {
            mAutoPay.setRoommateHasPWIOPayment(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("PWIOAverageMonthlyCharge"))
        {
            try
            {
                // Numeric elements are parsed inside a catch of Throwable, so a blank or malformed
                // value such as "12,50" sets 0 instead of ending the parse.
                mAutoPay.getPWIOPayment().setAverageMonthlyCharge(Double.parseDouble(mCurrentValue));
            }
            catch (Throwable e)
            {
                mAutoPay.getPWIOPayment().setAverageMonthlyCharge(0);
            }
        }
        else if (localName.equalsIgnoreCase("PWIOSelectedAccountMasked"))
        {
            mAutoPay.getPWIOPayment().setSelectedAccountMasked(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("PWIOSelectedAccountUnmasked"))
        {
            mAutoPay.getPWIOPayment().setSelectedAccountUnmasked(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("PWIOSelectedAccountUnmaskedForDisplay"))
        {
            mAutoPay.getPWIOPayment().setSelectedAccountUnmaskedForDisplay(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("PWIOStartDate"))
        {
            // PWIO start and end dates are parsed with the "M/d/y" pattern through Formatter.
            mAutoPay.getPWIOPayment().setStartDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
        }
        else if (localName.equalsIgnoreCase("PWIOEndDate"))
        {
            mAutoPay.getPWIOPayment().setEndDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
        }
        else if (localName.equalsIgnoreCase("PWIOPayOnDay"))
        {
            try
            {
                // A missing or non-numeric pay-on-day becomes 0.
                mAutoPay.getPWIOPayment().setPayOnDay(Integer.parseInt(mCurrentValue));
            }
            catch (Throwable e)
            {
                mAutoPay.getPWIOPayment().setPayOnDay(0);
            }
        }
        else if (localName.equalsIgnoreCase("PWIOPercentage"))
        {
            try
            {
                mAutoPay.getPWIOPayment().setPercentage(Double.parseDouble(mCurrentValue));
            }
            catch (Throwable e)
            {
                mAutoPay.getPWIOPayment().setPercentage(0);
            }
        }
        else if (localName.equalsIgnoreCase("PWIOMaxAmount"))
        {
            try
            {
                mAutoPay.getPWIOPayment().setMaxAmount(Double.parseDouble(mCurrentValue));
            }
            catch (Throwable e)
            {
                mAutoPay.getPWIOPayment().setMaxAmount(0);
            }
        }
        else if (localName.equalsIgnoreCase("PWIOByPercentageEnabled"))
        {
            mAutoPay.getPWIOPayment().setIsByPercentageEnabled(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("PWIOErrorMessage"))
        {
            // The element is named as an error message but is stored as the PWIO warning message.
            mAutoPay.setPWIOWarningMessage(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("PWIOCustomNarrative"))
        {
            try
            {
                // Custom narratives are URL-decoded and then turned from HTML into plain text; any
                // exception in either step stores an empty string.
                String customNarrative = URLDecoder.decode(mCurrentValue, "UTF-8");
                customNarrative = Common.fromHtml(customNarrative).toString();
                mAutoPay.setPWIOCustomNarrative(customNarrative);
            }
            catch (Exception ex)
            {
                mAutoPay.setPWIOCustomNarrative("");
            }
        }
        else if (localName.equalsIgnoreCase("PWIOAllowPrimaryResSetup"))
        {
            mAutoPay.getPWIOPayment().setPrimaryResSetupEnabled(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("RoommateName"))
        {
            try
            {
                // Roommate names go through the same decode and HTML steps as the narratives,
                // falling back to an empty name.
                String name = URLDecoder.decode(mCurrentValue, "UTF-8");
                name = Common.fromHtml(name).toString();
                mRoommate.setName(name);
            }
            catch (Exception ex)
            {
                mRoommate.setName("");
            }
        }
        else if (localName.equalsIgnoreCase("RoommateEmail"))
        {
            mRoommate.setEmail(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("RoommateId"))
        {
            try
            {
                // A roommate id that does not parse is stored as 0.
                mRoommate.setRoommateId(Long.parseLong(mCurrentValue));
            }
            catch (Throwable e)
            {
                mRoommate.setRoommateId(0);
            }
        }
        else if (localName.equalsIgnoreCase("RoommatePercentage"))
        {
            try
            {
                mRoommate.setPercentage(Double.parseDouble(mCurrentValue));
            }
            catch (Throwable e)
            {
                mRoommate.setPercentage(0);
            }
        }
        else if (localName.equalsIgnoreCase("Roommate"))
        {
            // Each roommate is appended at its closing tag with no filtering, unlike fixed
            // charges.
            mRoommates.add(mRoommate);
        }
        else if (localName.equalsIgnoreCase("Roommates"))
        {
            // The collected roommates are attached to the PWIO payment rather than to the AutoPay
            // directly.
            mAutoPay.getPWIOPayment().setRoommates(mRoommates);
        }

        // $$$$$$$ FIXED & VARIABLE $$$$$$$$$$$$$$
        else if (localName.equalsIgnoreCase("ShowFixedAndVariableCharges"))
        {
            mAutoPay.setShowFixedAndVariableCharges(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ShowFixedAndVariableAdd"))
        {
            mAutoPay.setShowFixedAndVariableAdd(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("FixedAndVariableErrorMessage"))
        {
            mAutoPay.setFixedAndVariableWarningMessage(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("HasLeaseChargesForFixedPayment"))
        {
            mAutoPay.setHasLeaseChargesForFixedPayment(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("HasExistingFixedPayments"))
        {
            mAutoPay.setHasExistingFixedPayments(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ShowFixedAdd"))
        {
            mAutoPay.setShowFixedAdd(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("FixedChargesAmount"))
        {
            try
            {
                mAutoPay.setFixedChargesAmount(Double.parseDouble(mCurrentValue));
            }
            catch (Throwable e)
            {
                mAutoPay.setFixedChargesAmount(0);
            }
        }
        else if (localName.equalsIgnoreCase("FixedChargesCustomNarrative"))
        {
            try
            {
                String customNarrative = URLDecoder.decode(mCurrentValue, "UTF-8");
                customNarrative = Common.fromHtml(customNarrative).toString();
                mAutoPay.setFixedChargesCustomNarrative(customNarrative);
            }
            catch (Exception ex)
            {
                mAutoPay.setFixedChargesCustomNarrative("");
            }
        }
        else if (localName.equalsIgnoreCase("FixedCharges"))
        {
            // Hands over the charges kept so far; the list is cleared again only when another
            // FixedCharges element opens.
            mAutoPay.setFixedCharges(mFixedCharges);
        }
        else if (localName.equalsIgnoreCase("FixedCharge"))
        {
            // only charges with a server id are kept
            if (mFixedCharge.getId() > 0)
            {
                mFixedCharges.add(mFixedCharge);
            }
        }
        else if (localName.equalsIgnoreCase("FixedChargeId"))
        {
            try
            {
                mFixedCharge.setId(Long.parseLong(mCurrentValue));
            }
            catch (Throwable e)
            {
                // An id that does not parse becomes 0, which makes the FixedCharge closing tag
                // drop this charge.
                mFixedCharge.setId(0);
            }
        }
        else if (localName.equalsIgnoreCase("FixedChargeSelectedAccountMasked"))
        {
            mFixedCharge.setSelectedAccountMasked(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("FixedChargeSelectedAccountUnmasked"))
        {
            mFixedCharge.setSelectedAccountUnmasked(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("FixedChargeSelectedAccountUnmaskedForDisplay"))
        {
            mFixedCharge.setSelectedAccountUnmaskedForDisplay(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("FixedChargeStartDate"))
        {
            // Uses the same "M/d/y" date pattern as the PWIO dates.
            mFixedCharge.setStartDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
        }
        else if (localName.equalsIgnoreCase("FixedChargeEndDate"))
        {
            mFixedCharge.setEndDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
        }
        else if (localName.equalsIgnoreCase("FixedChargePayOnDay"))
        {
            try
            {
                mFixedCharge.setPayOnDay(Integer.parseInt(mCurrentValue));
            }
            catch (Throwable e)
            {
                mFixedCharge.setPayOnDay(0);
            }
        }
        else if (localName.equalsIgnoreCase("FixedChargeAmount"))
        {
            try
            {
                mFixedCharge.setAmount(Double.parseDouble(mCurrentValue));
            }
            catch (Throwable e)
            {
                mFixedCharge.setAmount(0);
            }
        }
        else if (localName.equalsIgnoreCase("FixedChargeCanBeEdited"))
        {
            mFixedCharge.setCanBeEdited(Boolean.parseBoolean(mCurrentValue));
        }

        // $$$$$$$ VARIABLE $$$$$$$$$$$$$$
        else if (localName.equalsIgnoreCase("HasVariableCharges"))
        {
            mAutoPay.setHasVariableCharges(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("CanEditVariableCharges"))
        {
            mAutoPay.setCanEditVariableCharges(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ShowVariableAdd"))
        {
            mAutoPay.setShowVariableAdd(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("VariableChargesCustomNarrative"))
        {
            try
            {
                String customNarrative = URLDecoder.decode(mCurrentValue, "UTF-8");
                customNarrative = Common.fromHtml(customNarrative).toString();
                mAutoPay.setVariableChargesCustomNarrative(customNarrative);
            }
            catch (Exception ex)
            {
                mAutoPay.setVariableChargesCustomNarrative("");
            }
        }
        else if (localName.equalsIgnoreCase("VariableCharges"))
        {
            mAutoPay.setVariableCharges(mVariableCharges);
        }
        else if (localName.equalsIgnoreCase("VariableCharge"))
        {
            // Variable charges are kept whatever their ids, and a fresh holder is made at once so
            // stray child elements after this tag cannot change the stored charge.
            mVariableCharges.add(mVariableCharge);
            mVariableCharge = new AutoPayVariableCharge();
        }
        else if (localName.equalsIgnoreCase("VariableChargeChargeId"))
        {
            try
            {
                // Both ids of a variable charge fall back to 0 when they do not parse, but unlike
                // fixed charges a 0 id does not drop the charge.
                mVariableCharge.setChargeId(Long.parseLong(mCurrentValue));
            }
            catch (Throwable e)
            {
                mVariableCharge.setChargeId(0);
            }
        }
        else if (localName.equalsIgnoreCase("VariableChargePaymentId"))
        {
            try
            {
                mVariableCharge.setPaymentId(Long.parseLong(mCurrentValue));
            }
            catch (Throwable e)
            {
                mVariableCharge.setPaymentId(0);
            }
        }
        else if (localName.equalsIgnoreCase("VariableChargeDescription"))
        {
            mVariableCharge.setDescription(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("VariableChargeSelectedAccountMasked"))
        {
            mVariableCharge.setSelectedAccountMasked(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("VariableChargeSelectedAccountUnmasked"))
        {
            mVariableCharge.setSelectedAccountUnmasked(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("VariableChargeSelectedAccountUnmaskedForDisplay"))
        {
            mVariableCharge.setSelectedAccountUnmaskedForDisplay(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("VariableChargeStartDate"))
        {
            mVariableCharge.setStartDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
        }
        else if (localName.equalsIgnoreCase("VariableChargeEndDate"))
        {
            mVariableCharge.setEndDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
        }
        else if (localName.equalsIgnoreCase("VariableChargePayOnDay"))
        {
            try
            {
                mVariableCharge.setPayOnDay(Integer.parseInt(mCurrentValue));
            }
            catch (Throwable e)
            {
                mVariableCharge.setPayOnDay(0);
            }
        }
        else if (localName.equalsIgnoreCase("VariableChargePercent"))
        {
            try
            {
                // The percent is parsed as a double and cast to int, which truncates toward zero:
                // "12.75" becomes 12 and "-3.9" becomes -3.
                mVariableCharge.setPercentage((int) Double.parseDouble(mCurrentValue));
            }
            catch (Throwable e)
            {
                mVariableCharge.setPercentage(0);
            }
        }
        else if (localName.equalsIgnoreCase("VariableChargeMaxAmount"))
        {
            try
            {
                mVariableCharge.setMaxAmount(Double.parseDouble(mCurrentValue));
            }
            catch (Throwable e)
            {
                mVariableCharge.setMaxAmount(0);
            }
        }
        else if (localName.equalsIgnoreCase("VariableChargeCanBeEdited"))
        {
            mVariableCharge.setCanBeEdited(Boolean.parseBoolean(mCurrentValue));
        }
    }


    /**
     * Get AutoPay info from the server, and fills mAutoPay with the information
     * @param context calling activity
     * @throws Exception
     */
    public void autoPayNewInfoGet(Activity context) throws Exception
    {
        // Starting from a new AutoPay makes getAutoPay reflect only this reply; when the reply is
        // empty it returns an AutoPay with no parsed values.
        mAutoPay = new AutoPay();

        // build request
        List<NameValuePair> postData = new ArrayList<>();
        postData.add(new NameValuePair("requestType", "GetNewStyleAutoPayInfo"));
        postData = WebServiceUtil.setUsernamePassword(context, postData);

        String xmlString = httpPost(context, postData);

        if (xmlString.length() > 0)
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill localName, which every branch of
            // startElement and endElement matches on; without it, localName can arrive empty.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            InputSource inputSource = new InputSource(new StringReader(xmlString));

            // Parsing is synchronous, so mAutoPay is complete when this method returns.
            sp.parse(inputSource, this);
        }
    }

}
