/*
 * Submits a reservation to the server and records the outcome messages it sends back.
 * createReservation uses the reservation's cost and deposit to decide whether the request is
 * reserve-only or reserve-and-pay, and adds payment details only in the second case. It then posts
 * the form and parses the XML reply with this object as the SAX handler. endElement copies the
 * payment messages, the addendum flag and the signing URL into fields that the getters expose
 * afterwards. setReservation must be called before createReservation.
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

public class ConciergeReservationCreateWs extends WebServiceUtil {

    private Reservation mReservation = null;

    /**
     * The result fields start empty or false, and only matching elements overwrite them, so they
     * are not reset between calls.
     */
    private String mPaymentErrorMessage = "";
    private String mPaymentConfirmationMessage = "";
    private boolean mHasAddendumToSign = false;
    private String mSignatureUrl = "";
    public void setReservation(final Reservation reservation) {
        mReservation = reservation;
    }

    public String getPaymentErrorMessage() {
        return mPaymentErrorMessage;
    }

    public String getPaymentConfirmationMessage() {
        return mPaymentConfirmationMessage;
    }


    public boolean hasAddendumToSign() {
        return mHasAddendumToSign;
    }

    public String getSignatureUrl() {
        return mSignatureUrl;
    }


    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
            throws SAXException {
        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if (localName.equalsIgnoreCase("PaymentErrorMessage")) {
            mPaymentErrorMessage = mCurrentValue;
        } else if (localName.equalsIgnoreCase("PaymentConfirmationMessage")) {
            mPaymentConfirmationMessage = mCurrentValue;
        } else if (localName.equalsIgnoreCase("hasAddendumToSign")) {
            // Boolean.parseBoolean accepts only "true", in any case: "True" gives true, while "1"
            // or "yes" give false.
            mHasAddendumToSign = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ReservationsURL")) {
            // The ReservationsURL element's text is stored as the signature URL that the getter
            // returns.
            mSignatureUrl = mCurrentValue;
        }

    }


    public void createReservation(final Activity activity) throws Exception {
        final List<NameValuePair> nameValuePairs = new ArrayList<>();

        // Payment is needed only when a required amount is positive. A required cost of 20.00 with
        // no deposit gives ReserveAndPay, while a required cost of 0.00 with no required deposit
        // gives ReserveOnly.
        boolean isReserveAndPay = false;
        if ((mReservation.isCostRequired() && (mReservation.getCost() > 0.0))
                || ((mReservation.isDepositRequired() && (mReservation.getDeposit() > 0.0)))) {
            isReserveAndPay = true;
        }

        nameValuePairs.add(new NameValuePair("ReservationMode", (isReserveAndPay) ? "ReserveAndPay" : "ReserveOnly"));
        nameValuePairs.add(new NameValuePair("requestType", "CreateReservation"));
        nameValuePairs.add(new NameValuePair("ReservationId", Integer.toString(mReservation.getReservationId())));
        // Unlike the fee lookup's reserve-only branch, this always takes the resource id from the
        // attached amenity, so the reservation must carry one.
        nameValuePairs.add(new NameValuePair("ResourceId", Integer.toString(mReservation.getAmenity().getResourceId())));
        nameValuePairs.add(new NameValuePair("StartDateAndTime", Formatter.fromCalendarToString(mReservation.getStartDate(), "M/d/yyyy hh:mm:ss aa")));
        nameValuePairs.add(new NameValuePair("EndDateAndTime", Formatter.fromCalendarToString(mReservation.getEndDate(), "M/d/yyyy hh:mm:ss aa")));
        nameValuePairs.add(new NameValuePair("IsCostRequired", mReservation.isCostRequired()? "1" : "0"));
        nameValuePairs.add(new NameValuePair("IsDepositRequired", mReservation.isDepositRequired() ? "1" : "0"));
        nameValuePairs.add(new NameValuePair("IsDepositHeld", mReservation.isDepositHeld() ? "1" : "0"));
        // A cost or deposit that is not required is sent as "0" whatever the stored amount. A
        // required one uses two decimals with a period separator, such as "15.00".
        nameValuePairs.add(new NameValuePair("Cost", (mReservation.isCostRequired()) ? String.format(Locale.US, "%.2f", mReservation.getCost()) : "0"));
        nameValuePairs.add(new NameValuePair("Deposit", (mReservation.isDepositRequired()) ? String.format(Locale.US, "%.2f", mReservation.getDeposit()) : "0"));
        // A null note or overbook reason is sent as empty text instead of null.
        nameValuePairs.add(new NameValuePair("Notes", (mReservation.getNotes() != null) ? mReservation.getNotes() : ""));
        nameValuePairs.add(new NameValuePair("OverbookReason", (mReservation.getOverbookReason() != null) ? mReservation.getOverbookReason() : ""));
        nameValuePairs.add(new NameValuePair("GuestCount", Integer.toString(mReservation.getGuestCount())));

        // Payment fields are added only for reserve-and-pay with a payment type set; a
        // reserve-only request omits them entirely.
        if (isReserveAndPay && (mReservation.getPaymentType() != null)) {
            String paymentType = "";

            switch (mReservation.getPaymentType()) {
                case ACH:
                    paymentType = "ACH";
                    break;
                case CreditCard:
                    paymentType = "CreditCard";
                    break;
                case DebitCard:
                    paymentType = "DebitCard";
                    break;
                // An unrecognized payment type leaves the value empty, so the request still
                // carries a PaymentType parameter with no text.
                default:
                    break;
            }

            // The card type is lowercased, with "mc" expanded to "mastercard", the same way as in
            // the fee request.
            String cardType = mReservation.getCardType().toLowerCase(Locale.US);
            if (cardType.compareToIgnoreCase("mc") == 0) {
                cardType = "mastercard";
            }

            nameValuePairs.add(new NameValuePair("PaymentAccountId", mReservation.getPaymentAccountId()));
            nameValuePairs.add(new NameValuePair("PaymentAccount", mReservation.getPaymentAccount()));
            nameValuePairs.add(new NameValuePair("PaymentType", paymentType.toLowerCase(Locale.US)));
            nameValuePairs.add(new NameValuePair("PaymentCardType", cardType));
        }

        final String xmlDoc = httpPost(activity, setUsernamePassword(activity, nameValuePairs));
        // An empty reply is not parsed, so the messages keep their earlier values.
        if (xmlDoc.length() > 0) {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            final SAXParser sp = factory.newSAXParser();
            sp.parse(new InputSource(new StringReader(xmlDoc)), this);
        }
    }
}
