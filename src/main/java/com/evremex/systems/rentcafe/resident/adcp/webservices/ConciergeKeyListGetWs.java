/*
 * Fetches key activity records with a GetKeyActivity POST and builds one KeyActivity per
 * KeyActivity element of the XML reply. getKeyList(Activity) clears earlier results, sends the
 * request and runs this object as the SAX handler. startElement starts a new record for each
 * KeyActivity and empties the list at a KeyActivities element. endElement copies each child
 * element's text into the current record and appends the record at its end tag. A CustomNarrative
 * element is decoded to plain text kept beside the list, and getKeys() returns the records ordered
 * by return date.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.KeyActivity;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConciergeKeyListGetWs extends WebServiceUtil {
    /**
     * Record being filled; replaced at each KeyActivity start tag and set to null once it is
     * stored.
     */
    private KeyActivity mKeyActivity = new KeyActivity();
    private final ArrayList<KeyActivity> mKeyActivities = new ArrayList<>();
    private String mCustomNarrative = "";


    /*
     *  Get key activity
     */
    public ArrayList<KeyActivity> getKeys() {
        // Sorts in place by ascending return date, with records lacking a return date placed after
        // all dated ones; e.g. dates B, null, A come out as A, B, null.
        Collections.sort(mKeyActivities, (keyActivity, t1) -> keyActivity.getReturnDate() == null ? (t1.getReturnDate() == null ? 0 : 1) : (t1.getReturnDate() == null ? -1 : keyActivity.getReturnDate().compareTo(t1.getReturnDate())));
        return mKeyActivities;
    }

    public String getCustomNarrative() {
        return mCustomNarrative;
    }


    /*
     *  XML element started
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
        if (localName.equalsIgnoreCase("KeyActivities")) {
            // A KeyActivities element empties the list, so only records after the last such start
            // tag are kept.
            mKeyActivities.clear();
        }
        else if (localName.equalsIgnoreCase("KeyActivity")) {
            mKeyActivity = new KeyActivity();
        }
    }


    /*
     *  XML element ended
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Base-class handling runs before mCurrentValue is read.
        super.endElement(uri, localName, qName);
        if(localName.equalsIgnoreCase("PropCode")) {
            mKeyActivity.setPropertyCode(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("UnitCode")) {
            mKeyActivity.setUnitCode(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("TenantName")) {
            mKeyActivity.setTenantName(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("TenantEmail")) {
            mKeyActivity.setTenantEmail(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("KeyCode")) {
            mKeyActivity.setKeyCode(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("KeyDesc")) {
            mKeyActivity.setKeyDescription(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("KeyType")) {
            mKeyActivity.setKeyType(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("PickupDt")) {
            try {
                // A 25-character value is taken as the pattern yyyy-MM-dd'T'HH:mm:ss (19
                // characters) followed by six trailing characters, which are cut off before
                // parsing. Any other length is parsed with the space-separated pattern with
                // fractional seconds. Both are read as UTC, and a failure prints the trace and
                // leaves the date unset.
                if (mCurrentValue.length() == 25) {
                    mKeyActivity.setPickUpDate(Formatter.fromStringToCalendar(mCurrentValue.substring(0, 19), "yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("UTC")));
                }
                else {
                    mKeyActivity.setPickUpDate(Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd HH:mm:ss.S", TimeZone.getTimeZone("UTC")));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("ReturnDt")) {
            try {
                // Same two-format rule as PickupDt.
                if (mCurrentValue.length() == 25) {
                    mKeyActivity.setReturnDate(Formatter.fromStringToCalendar(mCurrentValue.substring(0, 19), "yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("UTC")));
                }
                else {
                    mKeyActivity.setReturnDate(Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd HH:mm:ss.S", TimeZone.getTimeZone("UTC")));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("ElapsedTime")) {
            mKeyActivity.setElapsedTime(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("KeyId")) {
            try {
                // Numeric ids that fail to parse are stored as 0, here and for KeyActivityId and
                // ResId.
                mKeyActivity.setKeyId(Integer.parseInt(mCurrentValue));
            }
            catch (NumberFormatException ignored) {
                mKeyActivity.setKeyId(0);
            }
        }
        else if (localName.equalsIgnoreCase("KeyActivityId")) {
            try {
                mKeyActivity.setKeyActivityId(Integer.parseInt(mCurrentValue));
            }
            catch (NumberFormatException ignored) {
                mKeyActivity.setKeyActivityId(0);
            }
        }
        else if (localName.equalsIgnoreCase("ResId")) {
            try {
                mKeyActivity.setTenantId(Integer.parseInt(mCurrentValue));
            }
            catch (NumberFormatException ignored) {
                mKeyActivity.setTenantId(0);
            }
        }
        else if (localName.equalsIgnoreCase("KeyActivity")) {
            // Every record is appended with no id check, unlike the away notice list.
            mKeyActivities.add(mKeyActivity);
            mKeyActivity = null;
        }
        else if (localName.equalsIgnoreCase("CustomNarrative")) {
            try {
                // URL-decoded as UTF-8, then converted from HTML to plain text; on failure the
                // narrative is empty.
                mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();  // FROM HTML FORMAT
            }
            catch (Exception ignored) {
                mCustomNarrative = "";
            }
        }
    }


    /*
     *  Get the key list
     */
    public void getKeyList(Activity activity) throws Exception {
        // Clears the record in progress and results from an earlier call before the new request.
        mKeyActivity = null;
        mKeyActivities.clear();

        final List<NameValuePair> params = new ArrayList<>();
        params.add(new NameValuePair("requestType", "GetKeyActivity"));

        // execute HTTP Post Request
        final String response = httpPost(activity, setUsernamePassword(activity, params));
        // An empty response leaves the list empty.
        if (!response.isEmpty()) {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new InputSource(new StringReader(response)), this);
        }
    }
}
