/*
 * Fetches the charges recorded against one reservation and sorts them into two lists, one for
 * deposits and one for all other charges. A caller sets the reservation, calls
 * getReservationChargesList, then reads the lists through the getters. The request posts the
 * reservation id and parses the XML reply with this object as the SAX handler. startElement opens
 * a fresh charge for each Charge element, endElement fills it field by field, and the closing
 * Charge tag files it into one list. The lists are reused across calls, so they hold only the
 * latest request's results.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.Reservation;
import com.evremex.systems.rentcafe.resident.adcp.classes.ReservationCharge;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConciergeReservationChargeListGetWs extends WebServiceUtil {

    private Reservation mReservation = null;
    /**
     * The charge being built between a Charge start tag and its end tag; it is null outside that
     * span.
     */
    private ReservationCharge mReservationCharge = null;

    /**
     * The getter returns this list itself, so a later request clears the same list a caller may
     * still hold.
     */
    private final ArrayList<ReservationCharge> mReservationCharges = new ArrayList<>();
    private final ArrayList<ReservationCharge> mReservationDeposits = new ArrayList<>();

    public void setReservation(final Reservation reservation) {
        mReservation = reservation;
    }

    public ArrayList<ReservationCharge> getReservationCharges() {
        return mReservationCharges;
    }

    public ArrayList<ReservationCharge> getReservationDeposits() {
        return mReservationDeposits;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
            throws SAXException {
        // A Reservations start tag empties both lists, so anything collected earlier in the same
        // parse is discarded when it appears.
        if (localName.equalsIgnoreCase("Reservations")) {
            mReservationCharges.clear();
            mReservationDeposits.clear();
        } else if (localName.equalsIgnoreCase("Charge")) {
            mReservationCharge = new ReservationCharge();
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        // The base handler runs first; each branch below then reads mCurrentValue as the closing
        // element's text.
        super.endElement(uri, localName, qName);

        if (localName.equalsIgnoreCase("ReservationId")) {
            // A non-numeric id falls back to 0 instead of aborting the parse: "42" stores 42,
            // while "abc" stores 0.
            try {
                mReservationCharge.setReservationId(Integer.parseInt(mCurrentValue));
            } catch (NumberFormatException e) {
                mReservationCharge.setReservationId(0);
            }
        } else if (localName.equalsIgnoreCase("PricingId")) {
            try {
                mReservationCharge.setPricingId(Integer.parseInt(mCurrentValue));
            } catch (NumberFormatException e) {
                mReservationCharge.setPricingId(0);
            }
        } else if (localName.equalsIgnoreCase("ChargeId")) {
            try {
                mReservationCharge.setChargeId(Integer.parseInt(mCurrentValue));
            } catch (NumberFormatException e) {
                mReservationCharge.setChargeId(0);
            }
        } else if (localName.equalsIgnoreCase("ChargeCode")) {
            mReservationCharge.setChargeCode(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ChargeDesc")) {
            mReservationCharge.setChargeDescription(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Amount")) {
            try {
                // Amounts are parsed as doubles, so "12.50" becomes 12.5 and text that does not
                // parse becomes 0.0.
                mReservationCharge.setAmount(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException e) {
                mReservationCharge.setAmount(0.0);
            }
        } else if (localName.equalsIgnoreCase("Tax1")) {
            try {
                mReservationCharge.setTax1(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException e) {
                mReservationCharge.setTax1(0.0);
            }
        } else if (localName.equalsIgnoreCase("Tax2")) {
            try {
                mReservationCharge.setTax2(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException e) {
                mReservationCharge.setTax2(0.0);
            }
        } else if (localName.equalsIgnoreCase("IsDeposit")) {
            mReservationCharge.setIsDeposit(Formatter.fromStringToBoolean(mCurrentValue));
        } else if (localName.equalsIgnoreCase("IsDepositHeld")) {
            mReservationCharge.setIsDepositHeld(Formatter.fromStringToBoolean(mCurrentValue));
        } else if (localName.equalsIgnoreCase("Duration")) {
            try {
                mReservationCharge.setDuration(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException e) {
                mReservationCharge.setDuration(0.0);
            }
        } else if (localName.equalsIgnoreCase("ChargeDate")) {
            // The expected pattern is a two-digit month and day, a four-digit year, then hour and
            // minutes on a 12-hour clock followed by an AM/PM marker.
            mReservationCharge.setChargeDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", null));
        } else if (localName.equalsIgnoreCase("PaidDate")) {
            mReservationCharge.setPaidDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", null));
        } else if (localName.equalsIgnoreCase("TranId")) {
            try {
                mReservationCharge.setTransactionId(Long.parseLong(mCurrentValue));
            } catch (NumberFormatException e) {
                mReservationCharge.setTransactionId(0L);
            }
        } else if (localName.equalsIgnoreCase("ControlNum")) {
            mReservationCharge.setControlNumber(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Charge")) {
            // A charge is kept only if its charge date came back non-null. The IsDeposit flag
            // sends it to the deposit list; every other kept charge goes to the charge list.
            if ((mReservationCharge != null) && (mReservationCharge.getChargeDate() != null)) {
                if (mReservationCharge.isDeposit()) {
                    mReservationDeposits.add(mReservationCharge);
                } else {
                    mReservationCharges.add(mReservationCharge);
                }
            }

            // The reference is reset so that the next Charge start tag begins a new object and an
            // already filed charge is not modified further.
            mReservationCharge = null;
        }
    }

    /**
     * setReservation must be called first, because the reservation id is read from it. Both lists
     * are emptied up front, so an empty reply leaves them empty rather than holding earlier
     * results.
     */
    public void getReservationChargesList(final Activity activity) throws Exception {
        mReservationCharges.clear();
        mReservationDeposits.clear();

        final List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new NameValuePair("requestType", "GetReservationCharges"));
        nameValuePairs.add(new NameValuePair("ReservationId", Integer.toString(mReservation.getReservationId())));

        final String xmlDoc = httpPost(activity, setUsernamePassword(activity, nameValuePairs));
        if (xmlDoc.length() > 0) {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness is turned on because the handlers match on localName, which SAX
            // fills reliably only in namespace-aware mode.
            factory.setNamespaceAware(true);
            final SAXParser sp = factory.newSAXParser();
            // Parsing is synchronous, so the lists are complete when this method returns.
            sp.parse(new InputSource(new StringReader(xmlDoc)), this);
        }
    }
}
