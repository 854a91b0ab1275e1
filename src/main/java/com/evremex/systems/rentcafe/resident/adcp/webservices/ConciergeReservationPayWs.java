/*
 * Pays the open charges on one concierge reservation and records the server's reply.
 * setReservation must be called first, because payReservation reads every request value from that
 * reservation. The method builds a PayReservationCharges request from the ids, amounts, flags,
 * times and payment account, then posts it with the stored credentials. endElement copies the
 * PaymentErrorMessage and PaymentConfirmationMessage text into fields that the getters expose.
 * These fields are never reset, so a value from an earlier reply stays in place when a later reply
 * lacks that element.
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

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConciergeReservationPayWs extends WebServiceUtil {

    private Reservation mReservation = null;
    private String mPaymentErrorMessage = "";
    private String mPaymentConfirmationMessage = "";

    public ConciergeReservationPayWs() {
    }

    public void setReservation(final Reservation reservation) {
        mReservation = reservation;
    }

    public String getPaymentErrorMessage() {
        return mPaymentErrorMessage;
    }

    public String getPaymentConfirmationMessage() {
        return mPaymentConfirmationMessage;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equalsIgnoreCase("PaymentErrorMessage")) {
            mPaymentErrorMessage = mCurrentValue;
        } else if (localName.equalsIgnoreCase("PaymentConfirmationMessage")) {
            mPaymentConfirmationMessage = mCurrentValue;
        }
    }

    public void payReservation(final Activity activity) throws Exception {

        final List<NameValuePair> data = new ArrayList<>();
        data.add(new NameValuePair("requestType", "PayReservationCharges"));
        // Throws if setReservation was not called with a non-null reservation.
        data.add(new NameValuePair("ReservationId", Integer.toString(mReservation.getReservationId())));
        data.add(new NameValuePair("ResourceId", Integer.toString(mReservation.getAmenityId())));
        // Amounts are formatted with the US locale so the decimal separator is always a dot,
        // whatever the device locale; for example, 12.5 is sent as "12.50".
        data.add(new NameValuePair("Cost", String.format(Locale.US, "%.2f", mReservation.getCost())));
        data.add(new NameValuePair("Deposit", String.format(Locale.US, "%.2f", mReservation.getDeposit())));
        // Flags are sent as "1" or "0", not as "true" or "false".
        data.add(new NameValuePair("IsCostRequired", mReservation.isCostRequired() ? "1" : "0"));
        data.add(new NameValuePair("IsDepositRequired", mReservation.isDepositRequired() ? "1" : "0"));
        data.add(new NameValuePair("IsDepositHeld", mReservation.isDepositHeld() ? "1" : "0"));
        // This pattern has no leading zeros on month or day and includes seconds, unlike the
        // pattern used when reservations are read.
        data.add(new NameValuePair("StartDateAndTime", Formatter.fromCalendarToString(mReservation.getStartDate(), "M/d/yyyy hh:mm:ss aa")));
        data.add(new NameValuePair("EndDateAndTime", Formatter.fromCalendarToString(mReservation.getEndDate(), "M/d/yyyy hh:mm:ss aa")));
        data.add(new NameValuePair("GuestCount", Integer.toString(mReservation.getGuestCount())));

        // An enum value not handled by the switch leaves the type empty. The chosen name is
        // lowercased before it is sent, so CreditCard goes out as "creditcard".
        String paymentType = "";
        switch (mReservation.getPaymentType()) {
            case CreditCard:
                paymentType = "CreditCard";
                break;
            case DebitCard:
                paymentType = "DebitCard";
                break;
            case ACH:
                paymentType = "ACH";
                break;
        }
        // The card type is lowercased first, and "mc" is then renamed, so "MC" is sent as
        // "mastercard" and any other value is sent lowercased.
        String cardType = mReservation.getCardType().toLowerCase(Locale.US);
        cardType = cardType.compareToIgnoreCase("mc") == 0 ? "mastercard" : cardType;
        data.add(new NameValuePair("PaymentAccountId", mReservation.getPaymentAccountId()));
        data.add(new NameValuePair("PaymentAccount", mReservation.getPaymentAccount()));
        data.add(new NameValuePair("PaymentCardType", cardType));
        data.add(new NameValuePair("PaymentType", paymentType.toLowerCase(Locale.US)));

        final String strXml = httpPost(activity, WebServiceUtil.setUsernamePassword(activity, data));

        if (strXml.length() > 0) {
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            final SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(strXml)), this);
        }
    }
}
