/*
 * Fetches the resident's monthly charges with a GetMonthlyCharges request and turns the XML reply
 * into MonthlyCharge objects, each holding EPay entries, while summing three running totals.
 * autoPayGet resets the list and totals, posts, and parses with this object as the SAX handler.
 * startElement opens a fresh MonthlyCharge at each Cam and a fresh EPay at each ePay. endElement
 * fills whichever objects are current, attaches the EPay to the current charge when ePay closes,
 * and adds the charge to the list when Cam closes. The getters read this shared state, so
 * autoPayGet must run first.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.EPay;
import com.evremex.systems.rentcafe.resident.adcp.classes.MonthlyCharge;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AutoPayOldStyleGetWs extends WebServiceUtil {

    /**
     * Placeholder objects so tags that arrive before any Cam or ePay element do not write to null;
     * anything attached to these placeholders is never listed.
     */
    private MonthlyCharge mMonthlyCharge = new MonthlyCharge();
    private EPay mEPay = new EPay();

    private final ArrayList<MonthlyCharge> mMonthlyCharges = new ArrayList<MonthlyCharge>();
    /**
     * Running totals, each increased as the matching Amount, Paid or Unpaid element closes and
     * reset by autoPayGet.
     */
    private double mRemainingBalance = 0;
    private double mTotalAutoPayAmount = 0;
    private double mTotalChargeAmount = 0;


    public ArrayList<MonthlyCharge> getMonthlyCharges() {
        // Sorts the stored list in place and returns that same list, so callers share and can
        // change the handler's state.
        Collections.sort(mMonthlyCharges, (lhs, rhs) -> lhs.getFromDate().compareTo(rhs.getFromDate()));
        return mMonthlyCharges;
    }


    // Groups the sorted charges into lists that share the same from date.
    public ArrayList<ArrayList<MonthlyCharge>> getMonthlyChargesByDate() {

        // Grouping relies on this sort: equal from dates become adjacent, so one pass can cut the
        // list wherever the date changes. For dates A, A, B the result is [[c1, c2], [c3]].
        Collections.sort(mMonthlyCharges, (lhs, rhs) -> lhs.getFromDate().compareTo(rhs.getFromDate()));

        Calendar fromCalendar = null;
        ArrayList<MonthlyCharge> chargeArrayList = new ArrayList<>();
        ArrayList<ArrayList<MonthlyCharge>> chargeArrayListArrayList = new ArrayList<>();

        for (MonthlyCharge m : mMonthlyCharges) {

            // The first charge seeds the current date, so it always lands in the first group.
            if (fromCalendar == null)
                fromCalendar = m.getFromDate();

            // Calendar.compareTo compares exact instants, so two charges share a group only when
            // their from dates match to the millisecond.
            if (fromCalendar.compareTo(m.getFromDate()) == 0)
                chargeArrayList.add(m);
            else {

                if (chargeArrayList.size() > 0)
                    chargeArrayListArrayList.add(chargeArrayList);

                chargeArrayList = new ArrayList<>();
                chargeArrayList.add(m);
                fromCalendar = m.getFromDate();

            }

        }

        // Flushes the last group, which the loop never closes; an empty list yields an empty outer
        // list.
        if (chargeArrayList.size() > 0)
            chargeArrayListArrayList.add(chargeArrayList);

        return chargeArrayListArrayList;

    }


    public double getRemainingBalance() {
        return mRemainingBalance;
    }

    public double getTotalAutoPayAmount() {
        return mTotalAutoPayAmount;
    }

    public double getTotalChargeAmount() {
        return mTotalChargeAmount;
    }


    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        // A new object is created at each opening tag so values from the previous Cam or ePay
        // never carry into the next.
        if (localName.equalsIgnoreCase("Cam"))
            mMonthlyCharge = new MonthlyCharge();

        else if (localName.equalsIgnoreCase("ePay"))
            mEPay = new EPay();

    }


    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        super.endElement(uri, localName, qName);

        // Tag names are matched case-insensitively on localName; "Name" and "eName" are distinct
        // tags, so charge and ePay fields do not collide.
        if (localName.equalsIgnoreCase("Id"))
            mMonthlyCharge.setMonthlyChargeId(mCurrentValue);

        else if (localName.equalsIgnoreCase("ResName"))
            mMonthlyCharge.setResidentName(mCurrentValue);

        else if (localName.equalsIgnoreCase("Name"))
            mMonthlyCharge.setDescription(mCurrentValue);

        else if (localName.equalsIgnoreCase("ChgCode"))
            mMonthlyCharge.setChargeCode(mCurrentValue);

        else if (localName.equalsIgnoreCase("IsAch"))
            mMonthlyCharge.setAch(mCurrentValue.equals("1"));

        else if (localName.equalsIgnoreCase("IsCc"))
            mMonthlyCharge.setCreditCard(mCurrentValue.equals("1"));

        else if (localName.equalsIgnoreCase("DtFr"))
            mMonthlyCharge.setFromDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));

        else if (localName.equalsIgnoreCase("DtTo"))
            mMonthlyCharge.setToDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));

        else if (localName.equalsIgnoreCase("Amount")) {

            // A value that cannot be parsed becomes 0 and still adds to the total, which then
            // grows by nothing.
            try {
                mMonthlyCharge.setTotalAmount(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException e) {
                mMonthlyCharge.setTotalAmount(0);
            }

            // Added for every Amount element closed, so the total covers all charges in the reply.
            mTotalChargeAmount += mMonthlyCharge.getTotalAmount();

        }

        else if (localName.equalsIgnoreCase("TaxRate")) {

            try {
                mMonthlyCharge.setTaxRate(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException e) {
                mMonthlyCharge.setTaxRate(0);
            }

        }

        else if (localName.equalsIgnoreCase("Paid")) {

            try {
                mMonthlyCharge.setPaidAmount(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException e) {
                mMonthlyCharge.setPaidAmount(0);
            }

            mTotalAutoPayAmount += mMonthlyCharge.getPaidAmount();

        }

        else if (localName.equalsIgnoreCase("Unpaid")) {

            try {
                mMonthlyCharge.setRemainingAmount(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException e) {
                mMonthlyCharge.setRemainingAmount(0);
            }

            mRemainingBalance += mMonthlyCharge.getRemainingAmount();

        }

        else if (localName.equalsIgnoreCase("CanPay")) {

            try {
                mMonthlyCharge.setCanPayAmount(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException e) {
                mMonthlyCharge.setCanPayAmount(0);
            }

        }

        else if (localName.equalsIgnoreCase("ePayRoom")) {

            try {
                mMonthlyCharge.setEPayByRoommate(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException e) {
                mMonthlyCharge.setEPayByRoommate(0);
            }

        }

        else if (localName.equalsIgnoreCase("ePayUser")) {

            try {
                mMonthlyCharge.setEPayByUser(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException e) {
                mMonthlyCharge.setEPayByUser(0);
            }

        }

        else if (localName.equalsIgnoreCase("Cam")) {

            // When Cam closes, the user and roommate ePay amounts go into either the ACH or the
            // card fields and the other pair is zeroed; ACH wins if both flags are set. For
            // example, IsAch=1, ePayUser=100 and ePayRoom=50 give PayAmountAch 100,
            // PayAmountAchRoommate 50 and both card amounts 0.
            if (mMonthlyCharge.isAch()) {

                mMonthlyCharge.setPayAmountAch(mMonthlyCharge.getEPayByUser());
                mMonthlyCharge.setPayAmountAchRoommate(mMonthlyCharge.getEPayByRoommate());
                mMonthlyCharge.setPayAmountCc(0);
                mMonthlyCharge.setPayAmountCcRoommate(0);

            }
            else if (mMonthlyCharge.isCreditCard()) {

                mMonthlyCharge.setPayAmountAch(0);
                mMonthlyCharge.setPayAmountAchRoommate(0);
                mMonthlyCharge.setPayAmountCc(mMonthlyCharge.getEPayByUser());
                mMonthlyCharge.setPayAmountCcRoommate(mMonthlyCharge.getEPayByRoommate());

            }
            else {

                mMonthlyCharge.setPayAmountAch(0);
                mMonthlyCharge.setPayAmountAchRoommate(0);
                mMonthlyCharge.setPayAmountCc(0);
                mMonthlyCharge.setPayAmountCcRoommate(0);

            }

            // The charge is listed only at its closing tag, after all its child values have been
            // read.
            mMonthlyCharges.add(mMonthlyCharge);

        }

        else if (localName.equalsIgnoreCase("eName"))
            mEPay.setName(mCurrentValue);

        else if (localName.equalsIgnoreCase("eType"))
            mEPay.setType("Auto-Pay " + mCurrentValue);

        else if (localName.equalsIgnoreCase("ePaid")) {

            try {
                mEPay.setPaidAmount(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException e) {
                mEPay.setPaidAmount(0);
            }

        }

        else if (localName.equalsIgnoreCase("ePay"))
            mMonthlyCharge.addEPay(mEPay);

    }


    public void autoPayGet(Activity activity) throws Exception {

        // Clearing first keeps repeated calls from duplicating charges or doubling the totals.
        mMonthlyCharges.clear();
        mRemainingBalance = 0;
        mTotalAutoPayAmount = 0;
        mTotalChargeAmount = 0;

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new NameValuePair("requestType", "GetMonthlyCharges"));

        String xmlResponse = httpPost(activity, WebServiceUtil.setUsernamePassword(activity, nameValuePairs));

        if (xmlResponse.length() > 0) {

            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes SAX fill localName, which every comparison in the handler
            // methods relies on.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(new StringReader(xmlResponse)), this);

        }

    }

}
