/*
 * Fetches the resident's authorized guests from the web service and parses the XML reply with SAX,
 * using this object as the handler. getAuthorizedGuestList resets the guest list, posts a
 * GetAuthorizedGuest request and feeds the reply to the parser. startElement opens a fresh guest
 * or resets the states list. endElement copies each closed element's text into the current guest,
 * the states list or the narrative, and appends the guest when its element closes. The getters
 * must run after a fetch: getAuthorizedGuests sorts the stored list, and getStates falls back to a
 * built-in list by country.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.AuthorizedGuest;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Web service util for getting a list of authorized guests
 */
public class ConciergeAuthorizedGuestListGetWs extends WebServiceUtil {
    /**
     * Set by getAuthorizedGuestList and read by getStates to look up the resident's country code,
     * so getStates depends on a prior fetch.
     */
    private Activity mActivity;
    /**
     * Guest currently being filled by endElement; replaced with a fresh object when an
     * AuthorisedGuest element opens, and set to null once it is added to the list.
     */
    private AuthorizedGuest mAuthorizedGuest = new AuthorizedGuest();
    /**
     * Guests parsed so far, in response order until getAuthorizedGuests sorts them in place.
     */
    private final ArrayList<AuthorizedGuest> mAuthorizedGuests = new ArrayList<>();
    /**
     * State names from the response; cleared only when a States element opens, so a response
     * without one leaves earlier entries in place.
     */
    private final ArrayList<String> mStates = new ArrayList<>();
    /**
     * Decoded narrative text, or empty when none arrived or decoding failed.
     */
    private String mCustomNarrative = "";

    /**
     * Gets list of authorized guests
     */
    public ArrayList<AuthorizedGuest> getAuthorizedGuests() {
        // Sort list by first initial
        Collections.sort(mAuthorizedGuests, (authorizedGuest1, authorizedGuest2) -> {
            // Compares only the first character, upper-cased in Locale.US; a null guest, null name
            // or empty name counts as the empty string and so sorts ahead of every named guest.
            // Collections.sort is stable, so guests sharing an initial keep their response order;
            // for example "bob" and "Alice" compare as "B" against "A", putting Alice first.
            String guest1Temp = "", guest2Temp = "";
            if ((authorizedGuest1 != null) && (authorizedGuest1.getFullName() != null) && (authorizedGuest1.getFullName().length() > 0)) {
                guest1Temp = authorizedGuest1.getFullName().substring(0, 1);
            }
            if ((authorizedGuest2 != null) && (authorizedGuest2.getFullName() != null) && (authorizedGuest2.getFullName().length() > 0)) {
                guest2Temp = authorizedGuest2.getFullName().substring(0, 1);
            }
            return guest1Temp.toUpperCase(Locale.US).compareTo(guest2Temp.toUpperCase(Locale.US));
        });
        // The sort reorders mAuthorizedGuests itself, so the returned list is the stored one, not
        // a copy, and each call sorts it again.
        return mAuthorizedGuests;
    }

    /**
     * Gets list of states received from the web service, or a default list depending on country
     */
    public ArrayList<String> getStates() {
        String countryCode = Common.getResidentProfile(mActivity).getCountryCode();

        // Copy of the received states
        ArrayList<String> tempStates = new ArrayList<>(mStates);

        // If states list was not set from web service, set list depending on country
        if (tempStates.size() == 0) {
            // A country code of "uk" in any letter case picks the UK county list; any other code,
            // including null, picks the list of US state and Canadian province abbreviations.
            String states = (countryCode != null && countryCode.equalsIgnoreCase("uk")) ?
                "^Aberconwy and Colwyn^Aberdeen City^Aberdeenshire^Anglesey^Angus^Antrim^Argyll and Bute^Armagh^Avon" +
                    "^Ayrshire^Bath and NE Somerset^Bedfordshire^Belfast^Berkshire^Berwickshire^BFPO^Blaenau Gwent" +
                    "^Buckinghamshire^Caernarfonshire^Caerphilly^Caithness^Cambridgeshire^Cardiff^Cardiganshire" +
                    "^Carmarthenshire^Ceredigion^Channel Islands^Cheshire^City of Bristol^Clackmannanshire" +
                    "^Clwyd^Conwy^Cornwall/Scilly^Cumbria^Denbighshire^Derbyshire^Derry/Londonderry^Devon" +
                        "^Dorset^Down^Dumfries and Galloway^Dunbartonshire^Dundee^Durham^Dyfed^East Ayrshire" +
                    "^East Dunbartonshire^East Lothian^East Renfrewshire^East Riding Yorkshire^East Sussex" +
                    "^Edinburgh^England^Essex^Falkirk^Fermanagh^Fife^Flintshire^Glasgow^Gloucestershire" +
                    "^Greater London^Greater Manchester^Gwent^Gwynedd^Hampshire^Hartlepool^Hereford and Worcester" +
                    "^Hertfordshire^Highlands^Inverclyde^Inverness-Shire^Isle of Man^Isle of Wight^Kent^Kincardinshire" +
                    "^Kingston Upon Hull^Kinross-Shire^Kirklees^Lanarkshire^Lancashire^Leicestershire^Lincolnshire" +
                    "^Londonderry^Merseyside^Merthyr Tydfil^Mid Glamorgan^Mid Lothian^Middlesex^Monmouthshire" +
                    "^Moray^Neath & Port Talbot^Newport^Norfolk^North Ayrshire^North East Lincolnshire" +
                    "^North Lanarkshire^North Lincolnshire^North Somerset^North Yorkshire^Northamptonshire" +
                    "^Northern Ireland^Northumberland^Nottinghamshire^Orkney and Shetland Isles^Oxfordshire" +
                    "^Pembrokeshire^Perth and Kinross^Powys^Redcar and Cleveland^Renfrewshire^Rhonda Cynon Taff" +
                    "^Rutland^Scottish Borders^Shetland^Shropshire^Somerset^South Ayrshire^South Glamorgan" +
                    "^South Gloucesteshire^South Lanarkshire^South Yorkshire^Staffordshire^Stirling^Stockton On Tees" +
                    "^Suffolk^Surrey^Swansea^Torfaen^Tyne and Wear^Tyrone^Vale Of Glamorgan^Wales^Warwickshire" +
                    "^West Berkshire^West Dunbartonshire^West Glamorgan^West Lothian^West Midlands^West Sussex" +
                    "^West Yorkshire^Western Isles^Wiltshire^Wirral^Worcestershire^Wrexham^York" : "^AL^AK^AZ^AR^CA^CO" +
                "^CT^DE^DC^FL^GA^HI^ID^IL^IN^IA^KS^KY^LA^ME^MD^MA^MI^MN^MS^MO^MT^NE^NV^NH^NJ^NM^NY^NC^ND^OH^OK^OR" +
                "^PA^RI^SC^SD^TN^TX^UT^VT^VA^WA^WV^WI^WY^AB^BC^MB^NB^NL^NT^NS^ON^PE^QC^SK^YT";
            // The caret is escaped because split takes a regex, where a bare ^ is an anchor; the
            // leading caret yields an empty first entry, since String.split keeps leading empty
            // strings.
            tempStates.addAll(Arrays.asList(states.split("\\^")));
        }
        // Returning the copy means callers that edit the list never change mStates, and the
        // fallback is rebuilt on every call rather than stored.
        return tempStates;
    }

    /**
     * Gets custom narrative
     */
    public String getCustomNarrative() {
        return mCustomNarrative;
    }

    /**
     * With the parser namespace-aware, the name parameter holds the element's local name; the base
     * class handling runs first.
     */
    @Override
    public void startElement(final String uri, final String name, final String qName, final Attributes attributes) throws SAXException {
        super.startElement(uri, name, qName, attributes);
        // Starting a fresh object here keeps fields from the previous guest from carrying over;
        // tag matching here and in endElement ignores case.
        if (name.equalsIgnoreCase("AuthorisedGuest")) {
            mAuthorizedGuest = new AuthorizedGuest();
        } else if (name.equalsIgnoreCase("States")) {
            // Clearing at the start of States means a later States block replaces, rather than
            // extends, an earlier one.
            mStates.clear();
        }
    }

    @Override
    public void endElement(final String uri, final String name, final String qName) throws SAXException {
        // The base class runs first; each branch below then reads mCurrentValue for the element
        // that just closed.
        super.endElement(uri, name, qName);
        if (name.equalsIgnoreCase("PropertyCode")) {
            mAuthorizedGuest.setPropertyCode(mCurrentValue);
        } else if (name.equalsIgnoreCase("PropertyId")) {
            mAuthorizedGuest.setPropertyId(mCurrentValue);
        } else if (name.equalsIgnoreCase("UnitCode")) {
            mAuthorizedGuest.setUnitCode(mCurrentValue);
        } else if (name.equalsIgnoreCase("UnitId")) {
            mAuthorizedGuest.setUnitId(mCurrentValue);
        } else if (name.equalsIgnoreCase("TenantId")) {
            mAuthorizedGuest.setTenantId(mCurrentValue);
        } else if (name.equalsIgnoreCase("TenantName")) {
            mAuthorizedGuest.setTenantName(mCurrentValue);
        } else if (name.equalsIgnoreCase("GuestName")) {
            mAuthorizedGuest.setFullName(mCurrentValue);
        } else if (name.equalsIgnoreCase("GuestType")) {
            mAuthorizedGuest.setRelation(mCurrentValue);
        } else if (name.equalsIgnoreCase("GuestAnnounce")) {
            // Boolean flags go through Formatter.fromStringToBoolean; text fields are stored
            // unchanged.
            mAuthorizedGuest.setShouldAnnounceGuest(Formatter.fromStringToBoolean(mCurrentValue));
        } else if (name.equalsIgnoreCase("GuestHasKey")) {
            mAuthorizedGuest.setHasKey(Formatter.fromStringToBoolean(mCurrentValue));
        } else if (name.equalsIgnoreCase("GuestAuth4LockOut")) {
            mAuthorizedGuest.setIsAuthorizedForLockoutAssist(Formatter.fromStringToBoolean(mCurrentValue));
        } else if (name.equalsIgnoreCase("GuestAuth4Key")) {
            mAuthorizedGuest.setIsAuthorizedForKey(Formatter.fromStringToBoolean(mCurrentValue));
        } else if (name.equalsIgnoreCase("GuestId")) {
            try {
                // A non-numeric or empty GuestId, such as "abc", throws NumberFormatException and
                // is stored as 0.
                mAuthorizedGuest.setGuestId(Integer.parseInt(mCurrentValue));
            } catch (NumberFormatException e) {
                mAuthorizedGuest.setGuestId(0);
            }
        } else if (name.equalsIgnoreCase("DateStart")) {
            // Dates use the month/day/year pattern M/d/yyyy, which accepts one- or two-digit month
            // and day.
            mAuthorizedGuest.setStartDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/yyyy", null));
        } else if (name.equalsIgnoreCase("DateEnd")) {
            mAuthorizedGuest.setEndDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/yyyy", null));
        } else if (name.equalsIgnoreCase("IsInactive")) {
            mAuthorizedGuest.setIsInactive(Formatter.fromStringToBoolean(mCurrentValue));
        } else if (name.equalsIgnoreCase("IsBlocked")) {
            mAuthorizedGuest.setIsBlocked(Formatter.fromStringToBoolean(mCurrentValue));
        } else if (name.equalsIgnoreCase("AuthorisedGuest")) {
            // The finished guest is appended and the reference dropped, so each guest is added
            // once, at its closing tag.
            mAuthorizedGuests.add(mAuthorizedGuest);
            mAuthorizedGuest = null;
        } else if (name.equalsIgnoreCase("CustomNarrative")) {
            try {
                // The narrative is URL-decoded as UTF-8 (for example "%20" and "+" both become
                // spaces) before going through Common.fromHtml; any exception along the way leaves
                // it empty.
                mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            } catch (Exception ex) { mCustomNarrative = ""; }
        } else if (name.equalsIgnoreCase("State")) {
            // Each State element appends one entry, in response order.
            mStates.add(mCurrentValue);
        }
    }

    /**
     * Gets all the authorized guest information
     */
    public void getAuthorizedGuestList(final Activity activity) throws Exception {
        mActivity = activity;
        mAuthorizedGuest = null;
        // Clearing the guests means a repeated call keeps none from an earlier response; mStates
        // and mCustomNarrative are not reset here.
        mAuthorizedGuests.clear();

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "GetAuthorizedGuest"));

        String xmlStr = httpPost(activity, setUsernamePassword(activity, nameValuePairs));
        // An empty response skips parsing and leaves the guest list empty; exceptions from the
        // request or the parser propagate to the caller.
        if (xmlStr.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser pass local names to startElement and
            // endElement, which the tag checks compare against.
            factory.setNamespaceAware(true);
            // Passing this as the handler routes every parse event into startElement and
            // endElement above, which fill the fields the getters read.
            factory.newSAXParser().parse(new InputSource(new StringReader(xmlStr)), this);
        }
    }
}
