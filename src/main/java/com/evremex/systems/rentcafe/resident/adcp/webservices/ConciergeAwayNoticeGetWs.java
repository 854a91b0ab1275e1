/*
 * Fetches one resident away notice by id with a GetResidentAwayNotice POST and builds an
 * AwayNotice from the SAX events of the XML reply. getAwayNotice(Activity) resets the parse state,
 * sends the request and runs this object as the handler. startElement opens the notice and its
 * nested service, state and country objects. endElement fills whichever of them is open from the
 * element text, and endDocument attaches the collected states and services. getAwayNotice() then
 * returns the result, first linking the country object that matches the parsed country id.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.AwayNotice;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConciergeAwayNoticeGetWs extends WebServiceUtil {
    /**
     * Sent as awayNoticeId; stays 0 unless setAwayNoticeId is called before the request.
     */
    private int  mAwayNoticeId = 0;
    private AwayNotice mAwayNotice;
    /**
     * Child objects open in the XML; each is non-null only between its own start and end tags, and
     * endElement uses this to decide which object an Id or Code belongs to.
     */
    private AwayNotice.AwayNoticeService mAwayNoticeService;
    private AwayNotice.AwayNoticeState mAwayNoticeState;
    private AwayNotice.AwayNoticeCountry mAwayNoticeCountry;
    /**
     * Services and states are gathered here during the parse and attached to the notice only in
     * endDocument.
     */
    private final ArrayList<AwayNotice.AwayNoticeService> mServiceList = new ArrayList<>();
    private final ArrayList<AwayNotice.AwayNoticeState> mStateList = new ArrayList<>();  // temp storage


    /*
    **  Set the id for which item is to be retrieved
     */
    public void setAwayNoticeId(int id) {
        mAwayNoticeId = id;
    }


    /*
     *  Get the parsed away notice
     */
    public AwayNotice getAwayNotice() {
        AwayNotice.AwayNoticeCountry country;

        // resolve the country object from the country id when it is not set yet
        if (mAwayNotice != null && mAwayNotice.getCountry() == null &&  mAwayNotice.getCountryId() > 0 && mAwayNotice.getCountries() != null
                && mAwayNotice.getCountries().size() > 0) {
            // Linear search where the first match wins; e.g. a parsed country id of 5 picks the
            // entry whose id is 5. If none matches, the country stays null and the search repeats
            // on the next call.
            for (AwayNotice.AwayNoticeCountry country2 : mAwayNotice.getCountries()) {
                country = country2;
                if(country.getCountryId() ==  mAwayNotice.getCountryId()) {
                    mAwayNotice.setCountry(country);
                    break;
                }
            }
        }
        // Null when no request was made, the response was empty, or no NoticeDetails element was
        // seen.
        return mAwayNotice;
    }


    /*
     *  XML element started
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
        // A NoticeDetails element replaces any notice under construction. It must open before
        // ServiceDetails, States or Country, because those are created as inner instances of
        // mAwayNotice and need a non-null enclosing object.
        if (localName.equalsIgnoreCase("NoticeDetails")) {
            mAwayNotice = new AwayNotice();
        }
        else if (localName.equalsIgnoreCase("ServiceDetails")) {
            mAwayNoticeService = mAwayNotice.new AwayNoticeService();
        }
        else if (localName.equalsIgnoreCase("States")) {
            mAwayNoticeState = mAwayNotice.new AwayNoticeState();
        }
        else if (localName.equalsIgnoreCase("Country")) {
            mAwayNoticeCountry = mAwayNotice.new AwayNoticeCountry();
        }
    }


    /*
     *  XML element ended
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Base-class handling runs first, before the element text in mCurrentValue is used below.
        super.endElement(uri, localName, qName);
        // Id is shared by several element kinds and is routed by which object is open: an open
        // state wins, then an open country, otherwise the notice itself.
        if (localName.equalsIgnoreCase("Id")) {
            if (mAwayNoticeState != null) {
                // State ids are kept as raw text, while country and notice ids are parsed to int,
                // with 0 for text that is not a number.
                mAwayNoticeState.setStateId(mCurrentValue);
            }
            else if (mAwayNoticeCountry != null) {
                try  {
                    mAwayNoticeCountry.setCountryId(Integer.parseInt(mCurrentValue));
                }
                catch (NumberFormatException ignored) {
                    mAwayNoticeCountry.setCountryId(0);
                }
            }
            else if (mAwayNotice != null) {
                try  {
                    mAwayNotice.setAwayNoticeId(Integer.parseInt(mCurrentValue));
                }
                catch (NumberFormatException ignored) {
                    mAwayNotice.setAwayNoticeId(0);
                }
            }
        }
        else if (localName.equalsIgnoreCase("dtStart")) {
            try {
                // Parsed with no time zone, unlike the list request, which parses as UTC; on
                // failure the trace is printed and the start date stays unset.
                mAwayNotice.setStartDate(Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd HH:mm:ss.S", null));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("dtEnd")) {
            try {
                mAwayNotice.setEndDate(Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd HH:mm:ss.S", null));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("sEmail")) {
            mAwayNotice.setEmail(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("sNotes")) {
            mAwayNotice.setNotes(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("sPhone")) {
            mAwayNotice.setPhone(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("sAddress1")) {
            mAwayNotice.setAddress1(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("sAddress2")) {
            mAwayNotice.setAddress2(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("sAddress3")) {
            mAwayNotice.setAddress3(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("sCity")) {
            mAwayNotice.setCity(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("sState")) {
            mAwayNotice.setStateName(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("sZip")) {
            mAwayNotice.setZipCode(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("hCountry")) {
            try {
                // Only the numeric id is stored here; getAwayNotice() later maps it to a country
                // object.
                mAwayNotice.setCountryId(Integer.parseInt(mCurrentValue));
            }
            catch (NumberFormatException ignored) {
                mAwayNotice.setCountryId(0);
            }
        }
        else if (localName.equalsIgnoreCase("ServiceDetails")) {
            // Services with an id of 0 or less are dropped, including those whose ServiceId failed
            // to parse.
            if (mAwayNoticeService.getServiceId() > 0) {
                mServiceList.add(mAwayNoticeService);
            }
            mAwayNoticeService = null;
        }
        else if (localName.equalsIgnoreCase("ServiceId")) {
            try {
                mAwayNoticeService.setServiceId(Integer.parseInt(mCurrentValue));
            }
            catch (NumberFormatException ignored) {
                mAwayNoticeService.setServiceId(0);
            }
        }
        else if (localName.equalsIgnoreCase("ServiceName")) {
            mAwayNoticeService.setServiceName(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("SelectedId")) {
            mAwayNoticeService.setIsSelected(Formatter.fromStringToBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("Code")) {
            if (mAwayNoticeState != null) {
                mAwayNoticeState.setCode(mCurrentValue);
            }
            else if (mAwayNoticeCountry != null) {
                mAwayNoticeCountry.setCode(mCurrentValue);
            }
        }
        else if (localName.equalsIgnoreCase("States")) {
            // A state is kept only when both its id text and its code are non-empty.
            if (mAwayNoticeState.getStateId().length() > 0 && mAwayNoticeState.getCode().length() > 0) {
                mStateList.add(mAwayNoticeState);
            }
            mAwayNoticeState = null;
        }
        else if (localName.equalsIgnoreCase("Country")) {
            // Countries are appended without filtering to the list returned by getCountries(),
            // which getAwayNotice() later searches.
            mAwayNotice.getCountries().add(mAwayNoticeCountry);
            mAwayNoticeCountry = null;
        }
    }


    /*
     *  Document loaded and terminated so append the states and services to the item
     */
    @Override
    public void endDocument() {
        try
        {
            // Any exception here, including one from the base class, is logged and not rethrown,
            // so the states and services may stay unattached.
            super.endDocument();

            if (mAwayNotice != null) {
                mAwayNotice.setStates(mStateList);
                mAwayNotice.setServices(mServiceList);
            }
        }
        catch (Exception e)
        {
            Common.logException(e);
        }
    }


    /*
     *  Parse the Away Notice XML
     */
    public void getAwayNotice(Activity activity) throws Exception {
        // Clearing every field lets one instance be reused for several requests without mixing in
        // results from an earlier parse.
        mAwayNotice = null;
        mAwayNoticeState = null;
        mAwayNoticeCountry = null;
        mAwayNoticeService = null;
        mServiceList.clear();
        mStateList.clear();

        final List<NameValuePair> params = new ArrayList<>();
        params.add(new NameValuePair("requestType", "GetResidentAwayNotice"));
        params.add(new NameValuePair("awayNoticeId", Integer.toString(mAwayNoticeId)));

        // execute HTTP Post Request
        final String response = httpPost(activity, setUsernamePassword(activity, params));
        // An empty response skips parsing and leaves the notice null.
        if (!response.isEmpty()) {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // This object is the SAX handler. Namespace awareness is on so that localName, which
            // every handler branch compares, is filled in.
            factory.newSAXParser().parse(new InputSource(new StringReader(response)), this);
        }
    }
}
