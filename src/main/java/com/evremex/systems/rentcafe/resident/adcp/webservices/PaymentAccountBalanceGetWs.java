/*
 * Loads the resident's unpaid charges and account payment settings from the web service for use by
 * payment screens. getAccountBalance resets the stored results, posts a GetUnpaidCharges request
 * and parses the XML reply with this object as SAX handler. startElement opens a new UnpaidCharge
 * for each UnpaidCharge tag, and endElement copies leaf values into it or into account-level
 * fields. The closing UnpaidCharge tag files the charge and adds it to a running total.
 * getUnpaidChargesByDate can then sort the stored charges and group them by date.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.UnpaidCharge;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentAccountBalanceGetWs extends WebServiceUtil {
    /**
     * Charges with a nonzero unpaid amount, kept in reply order until getUnpaidChargesByDate sorts
     * this list in place.
     */
    private final ArrayList<UnpaidCharge> mUnpaidCharges = new ArrayList<UnpaidCharge>();
    private UnpaidCharge mUnpaidCharge;
    /**
     * Sum of the unpaid amounts of the kept charges plus the available prepayment.
     */
    private double mUnpaidAmountTotal = 0;
    private double mPrepaymentAmount = 0;
    private double mMaxPrepaymentAmount = 0;
    private boolean mIsFIFOReceipts = false;
    private boolean mIsPayNewestCharges = false;
    private boolean mIsOregonRents = false;
    private String mCustomNarrative = "";

    public PaymentAccountBalanceGetWs() {
        super();
    }

    public ArrayList<UnpaidCharge> getUnpaidCharges() {
        return mUnpaidCharges;
    }

    /**
     * Groups charges whose dates compare equal into runs, giving one inner list per distinct date
     * in ascending order. For example, dates 5/1, 5/1 and 6/1 give [[a, b], [c]], and an empty
     * list gives an empty outer list. The sort is in place, so getUnpaidCharges returns the sorted
     * order afterwards.
     */
    public ArrayList<ArrayList<UnpaidCharge>> getUnpaidChargesByDate() {
        // Sort the unpaid charges list first
        Collections.sort(mUnpaidCharges, (uc1, uc2) -> uc1.getDate().compareTo(uc2.getDate()));

        Calendar currentDate = null;
        ArrayList<UnpaidCharge> charges = new ArrayList<UnpaidCharge>();
        ArrayList<ArrayList<UnpaidCharge>> chargesDict = new ArrayList<ArrayList<UnpaidCharge>>();

        // Because the list is sorted, a date change means the previous date's run is complete. The
        // first charge seeds currentDate, so it always joins the first run.
        for (UnpaidCharge charge : mUnpaidCharges) {
            if (currentDate == null)
                currentDate = charge.getDate();

            if (currentDate.compareTo(charge.getDate()) == 0) {
                charges.add(charge);
            } else {
                if (charges.size() > 0)
                    chargesDict.add(charges);

                charges = new ArrayList<UnpaidCharge>();
                charges.add(charge);
                currentDate = charge.getDate();
            }
        }

        // The last run is not followed by a date change, so it is added after the loop.
        if (charges.size() > 0)
            chargesDict.add(charges);

        return chargesDict;
    }

    public double getUnpaidAmountTotal() {
        return mUnpaidAmountTotal;
    }

    public double getPrepaymentAmount() {
        return mPrepaymentAmount;
    }

    public double getMaxPrepaymentAmount() {
        return mMaxPrepaymentAmount;
    }

    public boolean isFIFOReceipts() {
        return mIsFIFOReceipts;
    }

    public boolean isPayNewestCharges() {
        return mIsPayNewestCharges;
    }

    public boolean isOregonRents() {
        return mIsOregonRents;
    }

    public String getCustomNarrative() {
        return mCustomNarrative;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {

        // Only UnpaidCharge opens a new object; the leaf tags that follow write into whichever
        // charge is currently open.
        if (localName.equalsIgnoreCase("UnpaidCharge")) {
            mUnpaidCharge = new UnpaidCharge();
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

        super.endElement(namespaceURI, localName, qName);

        // Numeric leaf values that fail to parse fall back to 0 instead of stopping the parse; for
        // example, an empty Amount gives a total amount of 0.
        if (localName.equalsIgnoreCase("Id")) {
            try {
                mUnpaidCharge.setChargeId(Integer.parseInt(mCurrentValue));
            } catch (NumberFormatException e) {
                mUnpaidCharge.setChargeId(0);
            }
        } else if (localName.equalsIgnoreCase("Desc")) {
            mUnpaidCharge.setNotes(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Amount")) {
            try {
                mUnpaidCharge.setTotalAmount(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException e) {
                mUnpaidCharge.setTotalAmount(0);
            }
        } else if (localName.equalsIgnoreCase("Paid")) {
            try {
                mUnpaidCharge.setPaidAmount(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException e) {
                mUnpaidCharge.setPaidAmount(0);
            }
        } else if (localName.equalsIgnoreCase("Unpaid")) {
            try {
                mUnpaidCharge.setUnpaidAmount(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException e) {
                mUnpaidCharge.setUnpaidAmount(0);
            }
        } else if (localName.equalsIgnoreCase("Date")) {
            // Charge dates are read with a month/day/year pattern, so the month comes first in the
            // text.
            mUnpaidCharge.setDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
        } else if (localName.equalsIgnoreCase("ChargeSequenceWeight")) {
            try {
                mUnpaidCharge.setSequence(Integer.parseInt(mCurrentValue));
            } catch (NumberFormatException e) {
                mUnpaidCharge.setSequence(0);
            }
        } else if (localName.equalsIgnoreCase("CamChargeId")) {
            try {
                mUnpaidCharge.setCamChargeId(Integer.parseInt(mCurrentValue));
            } catch (NumberFormatException e) {
                mUnpaidCharge.setCamChargeId(0);
            }
        } else if (localName.equalsIgnoreCase("ChargeTypeId")) {
            mUnpaidCharge.setTypeId(mCurrentValue);
        } else if (localName.equalsIgnoreCase("CashAcctId")) {
            mUnpaidCharge.setCashAccountId(mCurrentValue);
        } else if (localName.equalsIgnoreCase("OregonChargeSequenceWeight")) {
            try {
                mUnpaidCharge.setOregonChargeSequenceWeight(Long.parseLong(mCurrentValue));
            } catch (NumberFormatException e) {
                mUnpaidCharge.setOregonChargeSequenceWeight(0);
            }
        } else if (localName.equalsIgnoreCase("UnpaidCharge")) {
            // Only charges with a nonzero unpaid amount are kept, each marked as selected to pay
            // and added to the running total. For example, unpaid amounts of 120.50 and 0 leave
            // one charge and a total of 120.50. A zero-amount charge stays open until the next
            // UnpaidCharge tag replaces it.
            if (mUnpaidCharge.getUnpaidAmount() != 0) {
                mUnpaidCharge.setSelectedToPay(true);
                mUnpaidAmountTotal += mUnpaidCharge.getUnpaidAmount();
                mUnpaidCharges.add(mUnpaidCharge);
                mUnpaidCharge = null;
            }
        } else if (localName.equalsIgnoreCase("AvailablePrepay")) {
            try {
                mPrepaymentAmount = Double.parseDouble(mCurrentValue);
            } catch (NumberFormatException e) {
                mPrepaymentAmount = 0;
            }
            // The prepayment goes into the same total as the charges, so getUnpaidAmountTotal
            // includes it; for example, charges of 100 and a prepayment of 50 give 150.
            mUnpaidAmountTotal += mPrepaymentAmount;
        } else if (localName.equalsIgnoreCase("MaxPrepaymentAmount")) {
            try {
                mMaxPrepaymentAmount = Double.parseDouble(mCurrentValue);
            } catch (NumberFormatException e) {
                mMaxPrepaymentAmount = 0;
            }
        } else if (localName.equalsIgnoreCase("IsPayNewestCharges")) {
            mIsPayNewestCharges = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsFIFOReceipts")) {
            mIsFIFOReceipts = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsOregonRents")) {
            mIsOregonRents = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("CustomNarrative")) {
            try {
                // The narrative arrives as URL-encoded HTML. It is decoded as UTF-8 and rendered
                // to plain text, and any failure leaves an empty string.
                String narrative = URLDecoder.decode(mCurrentValue, "UTF-8");
                mCustomNarrative = Common.fromHtml(narrative).toString();
            } catch (Exception ex) {
                mCustomNarrative = "";
            }
        }
    }

    public void getAccountBalance(Activity context, boolean includeTaxCharges) throws Exception {
        // Clear all previous values
        mUnpaidCharges.clear();
        mUnpaidAmountTotal = 0;
        mPrepaymentAmount = 0;
        mIsFIFOReceipts = false;
        mIsPayNewestCharges = false;
        mIsOregonRents = false;

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // ShowTaxCharges=1 is sent only when tax charges are requested; otherwise the parameter is
        // absent.
        if (includeTaxCharges) {
            params.add(new NameValuePair("ShowTaxCharges", "1"));
        }

        params.add(new NameValuePair("requestType", "GetUnpaidCharges"));

        params = setUsernamePassword(context, params);

        // This object is the SAX handler, so parsing adds to the fields reset above. An empty
        // reply leaves them at their reset values.
        String result = httpPost(context, params);

        if (result.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            InputSource inputSource = new InputSource(new StringReader(result));
            parser.parse(inputSource, this);
        }
    }
}
