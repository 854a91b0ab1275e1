/*
 * Asks the server what a reservation's payment will cost, including the convenience fee for the
 * chosen payment method, and stores the figures it returns. The caller sets a reservation, calls
 * getReservationConvenienceFees, then reads the results through the getters. The request is built
 * from the reservation's resource, times, payment account and amounts. The XML reply is parsed
 * with this object as the SAX handler, and endElement copies each recognized element into its
 * field. The fields are not reset between calls, so a value missing from a reply keeps whatever
 * the previous reply or the initial default left.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.Reservation;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConciergeReservationConvenienceFeesGetWs extends WebServiceUtil {

    private Reservation mReservation = null;
    /**
     * Holds 0.0 until a reply supplies ConvFeeAmt. It also becomes 0.0 when that element's text
     * does not parse.
     */
    private double mConvenienceFee = 0.0;
    private String mConvenienceFeeDescription = "";
    private boolean mIsPP2Fee = false;
    private double mCost = 0.0;
    private double mDeposit = 0.0;
    private double mTotalPaymentAmount = 0.0;

    public void setReservation(final Reservation reservation) {
        mReservation = reservation;
    }

    public double getConvenienceFee() {
        return mConvenienceFee;
    }

    public String getConvenienceFeeDescription() {
        return mConvenienceFeeDescription;
    }

    public boolean isPP2Fee() {
        return mIsPP2Fee;
    }

    public double getCost() {
        return mCost;
    }

    public double getDeposit() {
        return mDeposit;
    }

    public double getTotalPaymentAmount() {
        return mTotalPaymentAmount;
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // Each recognized element overwrites one field, and an unparseable number falls back to
        // 0.0: "3.95" stores 3.95, while "n/a" stores 0.0.
        if (localName.equalsIgnoreCase("ConvFeeAmt")) {
            try {
                mConvenienceFee = Double.parseDouble(mCurrentValue);
            } catch (NumberFormatException e) {
                mConvenienceFee = 0.0;
            }
        } else if (localName.equalsIgnoreCase("ConvFeeDesc")) {
            mConvenienceFeeDescription = mCurrentValue;
        } else if (localName.equalsIgnoreCase("IsPP2Fee")) {
            mIsPP2Fee = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Cost")) {
            try {
                mCost = Double.parseDouble(mCurrentValue);
            } catch (NumberFormatException e) {
                mCost = 0.0;
            }
        } else if (localName.equalsIgnoreCase("Deposit")) {
            try {
                mDeposit = Double.parseDouble(mCurrentValue);
            } catch (NumberFormatException e) {
                mDeposit = 0.0;
            }
        } else if (localName.equalsIgnoreCase("TotalPayAmt")) {
            try {
                mTotalPaymentAmount = Double.parseDouble(mCurrentValue);
            } catch (NumberFormatException e) {
                mTotalPaymentAmount = 0.0;
            }
        }
    }

    /**
     * setReservation must be called first, because the card type, resource, dates and amounts are
     * all read from the reservation.
     */
    public void getReservationConvenienceFees(final Activity activity) throws Exception {
        String paymentType = "";
        if (mReservation != null) {
            // The enum value is mapped to a name that is lowercased when sent, so CreditCard is
            // posted as "creditcard". Any other value sends an empty payment type.
            switch (mReservation.getPaymentType()) {
                case ACH:
                    paymentType = "ACH";
                    break;
                case DebitCard:
                    paymentType = "DebitCard";
                    break;
                case CreditCard:
                    paymentType = "CreditCard";
                    break;
                default:
                    paymentType = "";
                    break;
            }
        }

        // Card types are sent in lowercase, and the abbreviation "mc" in any case is expanded:
        // "MC" goes out as "mastercard", while "VISA" goes out as "visa".
        String cardType = mReservation.getCardType().toLowerCase(Locale.US);
        if (cardType.compareToIgnoreCase("mc") == 0) {
            cardType = "mastercard";
        }

        final List<NameValuePair> nameValuePairs = new ArrayList<>();

        // In ReserveAndPay mode the resource id comes from the attached amenity. Otherwise the
        // amenity id and the existing reservation id identify the booking.
        nameValuePairs.add(new NameValuePair("IsReserveAndPay", Boolean.toString(mReservation.getReservationMode() == Reservation.ReservationMode.ReserveAndPay)));
        if (mReservation.getReservationMode() == Reservation.ReservationMode.ReserveAndPay) {
            nameValuePairs.add(new NameValuePair("ResourceId", Integer.toString(mReservation.getAmenity().getResourceId())));
        } else {
            nameValuePairs.add(new NameValuePair("ResourceId", Integer.toString(mReservation.getAmenityId())));
            nameValuePairs.add(new NameValuePair("ReservationId", Integer.toString(mReservation.getReservationId())));
        }

        // Start and end times are sent as month/day/year with hours, minutes and seconds on a
        // 12-hour clock.
        nameValuePairs.add(new NameValuePair("StartDateAndTime", Formatter.fromCalendarToString(mReservation.getStartDate(), "M/d/yyyy hh:mm:ss aa")));
        nameValuePairs.add(new NameValuePair("EndDateAndTime", Formatter.fromCalendarToString(mReservation.getEndDate(), "M/d/yyyy hh:mm:ss aa")));
        nameValuePairs.add(new NameValuePair("PaymentAccountId", mReservation.getPaymentAccountId()));
        nameValuePairs.add(new NameValuePair("PaymentAccount", mReservation.getPaymentAccount()));
        nameValuePairs.add(new NameValuePair("PaymentType", paymentType.toLowerCase(Locale.US)));
        nameValuePairs.add(new NameValuePair("PaymentCardType", cardType));
        // Flags are sent as "1" or "0", not as true or false.
        nameValuePairs.add(new NameValuePair("IsCostRequired", mReservation.isCostRequired() ? "1" : "0"));
        nameValuePairs.add(new NameValuePair("IsDepositRequired", mReservation.isDepositRequired() ? "1" : "0"));
        nameValuePairs.add(new NameValuePair("IsDepositHeld", mReservation.isDepositHeld() ? "1" : "0"));
        // Amounts use the US locale with two decimals, so the decimal separator is always a
        // period: 25 is sent as "25.00" and 7.5 as "7.50".
        nameValuePairs.add(new NameValuePair("Cost", String.format(Locale.US, "%.2f", mReservation.getCost())));
        nameValuePairs.add(new NameValuePair("Deposit", String.format(Locale.US, "%.2f", mReservation.getDeposit())));
        nameValuePairs.add(new NameValuePair("GuestCount", Integer.toString(mReservation.getGuestCount())));
        nameValuePairs.add(new NameValuePair("requestType", "GetReservationConvenienceFee"));

        final String xmlDoc = httpPost(activity, setUsernamePassword(activity, nameValuePairs));
        // An empty reply skips parsing, and every result field keeps its earlier value.
        if (xmlDoc.length() > 0) {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            final SAXParser sp = factory.newSAXParser();
            sp.parse(new InputSource(new StringReader(xmlDoc)), this);
        }

    }
}
