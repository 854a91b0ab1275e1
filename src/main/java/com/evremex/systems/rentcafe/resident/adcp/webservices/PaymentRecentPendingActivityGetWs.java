/*
 * Parses the server's recent and pending ledger activity into ResidentLedger objects and a
 * narrative string. getRecentPendingActivity posts a GetRecentAndPendingActivity request and runs
 * SAX over any non-empty XML reply, with this object as the handler. startElement clears the list
 * at "Trans" and opens a new ledger at each "Tran". endElement fills that ledger from
 * mCurrentValue and appends it to the list when the "Tran" element closes. Callers then read the
 * ledgers, ordered by row, through getResidentLedgers, and the narrative through
 * getCustomNarrative.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentLedger;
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

public class PaymentRecentPendingActivityGetWs extends WebServiceUtil {

    /**
     * Filled during parsing. It is emptied whenever a "Trans" element starts, so a later parse
     * that reaches "Trans" begins from an empty list.
     */
    private final ArrayList<ResidentLedger> mResidentLedgers = new ArrayList<>();

    /**
     * Holds the ledger being built. It is non-null only between the start and end of a "Tran", so
     * field elements such as Id or Bal must sit inside a Tran.
     */
    private ResidentLedger mResidentLedger;

    private String mCustomNarrative = "";

    /**
     * Sorts the list in place by ascending row on every call and returns the field itself, not a
     * copy. Rows 3, 1, 2 come back as 1, 2, 3, and Collections.sort keeps entries with equal rows
     * in parse order.
     */
    public ArrayList<ResidentLedger> getResidentLedgers() {
        Collections.sort(mResidentLedgers, (lhs, rhs) -> {
            return lhs.getRow() - rhs.getRow();
        });
        return mResidentLedgers;
    }

    public String getCustomNarrative() {
        return mCustomNarrative;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
        if (localName.equalsIgnoreCase("Trans")) {
            mResidentLedgers.clear();
        } else if (localName.equalsIgnoreCase("Tran")) {
            mResidentLedger = new ResidentLedger();
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // The base endElement runs first, and each branch then reads the element's text from
        // mCurrentValue. Element names match ignoring case.
        if (localName.equalsIgnoreCase("Id")) {
            // A missing or non-numeric id becomes 0 instead of ending the parse.
            try {
                mResidentLedger.setId(Long.parseLong(mCurrentValue));
            } catch (Throwable throwable) {
                mResidentLedger.setId(0L);
            }
        } else if (localName.equalsIgnoreCase("Type")) {
            mResidentLedger.setType(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Date")) {
            mResidentLedger.setDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
        } else if (localName.equalsIgnoreCase("Chg")) {
            mResidentLedger.setChargeAmount(Formatter.fromStringToDouble(mCurrentValue));
        } else if (localName.equalsIgnoreCase("Pay")) {
            mResidentLedger.setPaymentAmount(Formatter.fromStringToDouble(mCurrentValue));
        } else if (localName.equalsIgnoreCase("Bal")) {
            mResidentLedger.setBalance(Formatter.fromStringToDouble(mCurrentValue));
        } else if (localName.equalsIgnoreCase("Notes")) {
            mResidentLedger.setDescription(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Row")) {
            try {
                mResidentLedger.setRow(Integer.parseInt(mCurrentValue));
            } catch (NumberFormatException e) {
                mResidentLedger.setRow(0);
            }
        } else if (localName.equalsIgnoreCase("IsPendingActivity")) {
            // The flag may arrive either as a number or as "true"/"false"
            int pendingActivity;
            try {
                pendingActivity = Integer.parseInt(mCurrentValue);
            } catch (Exception e) {
                e.printStackTrace();
                pendingActivity = 0;
            }

            // Any non-zero number, such as "1" or "-1", means pending. "0", or text such as "true"
            // that parseInt rejects, falls through to parseBoolean, which accepts "true" in any
            // case: "True" gives true and "yes" gives false.
            boolean isPendingActivity = pendingActivity != 0;
            if (!isPendingActivity) {
                try {
                    isPendingActivity = Boolean.parseBoolean(mCurrentValue);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mResidentLedger.setIsPendingActivity(isPendingActivity);
        } else if (localName.equalsIgnoreCase("Tran")) {
            // Closing a "Tran" stores the finished ledger and drops the reference, so later fields
            // cannot alter the stored entry.
            mResidentLedgers.add(mResidentLedger);
            mResidentLedger = null;
        } else if (localName.equalsIgnoreCase("UserDefined2")) {
            // Only values that start with ":UB" set a reference, and the prefix is stripped:
            // ":UB1234" gives "1234" and ":UB Move Out" gives an empty string. Any other value
            // leaves the reference unset.
            if (mCurrentValue.startsWith(":UB")) {
                mCurrentValue = mCurrentValue.replace(":UB Move Out", "").replace(":UB", "");
                mResidentLedger.setReference(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("CustomNarrative")) {
            try {
                // The text is URL-decoded as UTF-8, then passed through Common.fromHtml and
                // converted to a string. Any failure gives an empty narrative.
                mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            } catch (Exception e) {
                mCustomNarrative = "";
            }
        }
    }


    public void getRecentPendingActivity(final Activity context) throws Exception {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "GetRecentAndPendingActivity"));

        nameValuePairs = setUsernamePassword(context, nameValuePairs);

        String xml = httpPost(context, nameValuePairs);

        // An empty reply skips parsing, which leaves the list and the narrative as the previous
        // parse left them.
        if (xml.length() > 0) {
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            // Namespace awareness makes SAX fill in the localName argument that every handler
            // comparison uses; without it, localName may be empty.
            saxPF.setNamespaceAware(true);
            SAXParser parser = saxPF.newSAXParser();

            parser.parse(new InputSource(new StringReader(xml)), this);
        }
    }
}
