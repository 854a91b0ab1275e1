/*
 * Fetches the resident's concierge reservations and turns the XML reply into Reservation objects.
 * getReservationList resets the list, posts a ReviewReservations request with the stored
 * credentials and feeds the reply to this object as a SAX handler. startElement opens a new
 * Reservation for each Reservation element. endElement copies each child element's text from
 * mCurrentValue into that object and appends the object to the list when the element closes. A
 * CustomNarrative element, read wherever it appears, sets a single plain-text string for the whole
 * reply. Callers read the results through getReservations and getCustomNarrative after the request
 * returns.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.Reservation;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConciergeReservationListGetWs extends WebServiceUtil {
    /**
     * Reservation being filled between its start and end tags; null outside one. Every field
     * branch in endElement relies on the field element sitting inside a Reservation element.
     */
    private Reservation mReservation = null;
    /**
     * Final list that is cleared and refilled in place, so a caller holding the returned reference
     * sees later results too.
     */
    private final ArrayList<Reservation> mReservations = new ArrayList<>();
    /**
     * Stays empty when the reply has no CustomNarrative element or when decoding it fails.
     */
    private String mCustomNarrative = "";

    public ConciergeReservationListGetWs() {
    }

    /**
     * Sorts the live list in place on every call and returns that same list, not a copy.
     */
    public ArrayList<Reservation> getReservations() {
        // Sort the reservations.
        Collections.sort(mReservations, (lhs, rhs) -> rhs.getReservationStartDate().compareTo(lhs.getReservationStartDate()));
        return mReservations;
    }

    public String getCustomNarrative() {
        return mCustomNarrative;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
        // Matching ignores case, and it checks the whole name, so "Reservations" and "Reservation"
        // never match each other.
        if (localName.equalsIgnoreCase("Reservations")) {
            mReservations.clear();
        } else if (localName.equalsIgnoreCase("Reservation")) {
            mReservation = new Reservation();
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equalsIgnoreCase("ReservationId")) {
            // Text that is not a whole number falls back to 0; for example, empty text throws
            // NumberFormatException and the id becomes 0. The other integer and decimal fields
            // below follow the same rule.
            try {
                mReservation.setReservationId(Integer.parseInt(mCurrentValue));
            } catch (final NumberFormatException e) {
                mReservation.setReservationId(0);
            }
        } else if (localName.equalsIgnoreCase("Status")) {
            mReservation.setStatus(mCurrentValue);
        } else if (localName.equalsIgnoreCase("PropertyId")) {
            try {
                mReservation.setPropertyId(Integer.parseInt(mCurrentValue));
            } catch (final NumberFormatException e) {
                mReservation.setPropertyId(0);
            }
        } else if (localName.equalsIgnoreCase("PropertyCode")) {
            mReservation.setPropertyCode(mCurrentValue);
        } else if (localName.equalsIgnoreCase("UnitId")) {
            try {
                mReservation.setUnitId(Integer.parseInt(mCurrentValue));
            } catch (final NumberFormatException e) {
                mReservation.setUnitId(0);
            }
        } else if (localName.equalsIgnoreCase("UnitCode")) {
            mReservation.setUnitCode(mCurrentValue);
        } else if (localName.equalsIgnoreCase("TenantId")) {
            try {
                mReservation.setTenantId(Integer.parseInt(mCurrentValue));
            } catch (final NumberFormatException e) {
                mReservation.setTenantId(0);
            }
        } else if (localName.equalsIgnoreCase("TenantCode")) {
            mReservation.setTenantCode(mCurrentValue);
        } else if (localName.equalsIgnoreCase("CreatedDate")) {
            // All date fields are parsed with a 12-hour pattern that needs an AM/PM marker, such
            // as "03/15/2024 02:30 PM", and null is passed as the third argument.
            mReservation.setCreatedDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", null));
        } else if (localName.equalsIgnoreCase("StartDate")) {
            mReservation.setStartDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", null));
        } else if (localName.equalsIgnoreCase("EndDate")) {
            mReservation.setEndDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", null));
        } else if (localName.equalsIgnoreCase("RsvStart")) {
            // RsvStart fills the reservation start date, which is the sort key used by
            // getReservations.
            mReservation.setReservationStartDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", null));
        } else if (localName.equalsIgnoreCase("RsvEnd")) {
            mReservation.setReservationEndDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", null));
        } else if (localName.equalsIgnoreCase("ApprovalDate")) {
            mReservation.setApprovalDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", null));
        } else if (localName.equalsIgnoreCase("ConfirmedDate")) {
            mReservation.setConfirmedDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", null));
        } else if (localName.equalsIgnoreCase("CompletedDate")) {
            mReservation.setCompletedDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", null));
        } else if (localName.equalsIgnoreCase("CanceledDate")) {
            mReservation.setCanceledDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", null));
        } else if (localName.equalsIgnoreCase("DeniedDate")) {
            mReservation.setDeniedDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", null));
        } else if (localName.equalsIgnoreCase("PayByDate")) {
            mReservation.setPayByDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", null));
        } else if (localName.equalsIgnoreCase("CancelByDate")) {
            mReservation.setCancelByDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", null));
        } else if (localName.equalsIgnoreCase("RsvCost")) {
            try {
                mReservation.setCost(Double.parseDouble(mCurrentValue));
            } catch (final NumberFormatException e) {
                mReservation.setCost(0);
            }
        } else if (localName.equalsIgnoreCase("RsvDeposit")) {
            try {
                mReservation.setDeposit(Double.parseDouble(mCurrentValue));
            } catch (final NumberFormatException e) {
                mReservation.setDeposit(0);
            }
        } else if (localName.equalsIgnoreCase("OpenCharges")) {
            mReservation.setHasOpenCharges(Formatter.fromStringToBoolean(mCurrentValue));
        } else if (localName.equalsIgnoreCase("ResourceTypeId")) {
            try {
                mReservation.setAmenityTypeId(Integer.parseInt(mCurrentValue));
            } catch (final NumberFormatException e) {
                mReservation.setAmenityTypeId(0);
            }
        } else if (localName.equalsIgnoreCase("ResourceType")) {
            mReservation.setAmenityType(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ResourceId")) {
            try {
                mReservation.setAmenityId(Integer.parseInt(mCurrentValue));
            } catch (final NumberFormatException e) {
                mReservation.setAmenityId(0);
            }
        } else if (localName.equalsIgnoreCase("Resource")) {
            mReservation.setAmenityName(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ChargesPosted")) {
            mReservation.setAreChargesPosted(Formatter.fromStringToBoolean(mCurrentValue));
        } else if (localName.equalsIgnoreCase("CanReschedule")) {
            // Boolean.parseBoolean gives true only for "true" in any case, so "1" becomes false
            // here, unlike the Formatter.fromStringToBoolean fields above.
            mReservation.setCanReschedule(Boolean.parseBoolean(mCurrentValue));
        } else if (localName.equalsIgnoreCase("Reservation")) {
            mReservations.add(mReservation);
            mReservation = null;
        } else if (localName.equalsIgnoreCase("isSignatureRequired")) {
            mReservation.setSignatureRequired(Boolean.parseBoolean(mCurrentValue));
        } else if (localName.equalsIgnoreCase("UserNotes")) {
            mReservation.setNotes(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Reason")) {
            mReservation.setReason(mCurrentValue);
        } else if (localName.equalsIgnoreCase("CustomNarrative")) {
            // Decoding follows URL rules, so "%20" and "+" both become spaces. The HTML result is
            // then reduced to plain text. Any exception in either step leaves the narrative empty.
            try {
                final String customNarrative = URLDecoder.decode(mCurrentValue, "UTF-8");
                mCustomNarrative = Common.fromHtml(customNarrative).toString();
            } catch (final Exception e) {
                mCustomNarrative = "";
            }
        }
    }

    /**
     * Clears the state before posting so that a reused instance does not add to old results. An
     * empty reply skips parsing and leaves the list empty.
     */
    public void getReservationList(final Activity activity) throws Exception {
        mReservation = null;
        mReservations.clear();
        final List<NameValuePair> data = new ArrayList<>();
        data.add(new NameValuePair("requestType", "ReviewReservations"));
        final String strXml = httpPost(activity, WebServiceUtil.setUsernamePassword(activity, data));
        if (strXml.length() > 0) {
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser pass the local name, which is the value every
            // branch in the handlers compares.
            spf.setNamespaceAware(true);
            final SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(strXml)), this);
        }
    }
}
