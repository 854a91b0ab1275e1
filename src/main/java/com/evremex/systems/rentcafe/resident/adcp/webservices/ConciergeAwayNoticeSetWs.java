/*
 * Saves one away notice to the server with a SetResidentAwayNotice POST. setAwayNotice(AwayNotice)
 * must be called first to supply the notice. setAwayNotice(Activity) then turns its fields into
 * request parameters and sends them. When the reply is not empty, it is parsed with the SAX
 * handling inherited from the base class, since this class overrides none.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.AwayNotice;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class ConciergeAwayNoticeSetWs extends WebServiceUtil {
    private AwayNotice mAwayNotice = null;


    /*
    **  Set the away notice object to store
     */
    public void setAwayNotice(AwayNotice notice) {
        mAwayNotice = notice;
    }


    /*
     *  Make request to set the value
     */
    public void setAwayNotice(Activity activity) throws Exception {
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new NameValuePair("AwayNoticeId", Integer.toString(mAwayNotice.getAwayNoticeId())));
        // Dates are sent as M/d/yyyy with no time part.
        params.add(new NameValuePair("StartDate", Formatter.fromCalendarToString(mAwayNotice.getStartDate(), "M/d/yyyy")));
        params.add(new NameValuePair("EndDate", Formatter.fromCalendarToString(mAwayNotice.getEndDate(), "M/d/yyyy")));
        params.add(new NameValuePair("Email", mAwayNotice.getEmail()));
        params.add(new NameValuePair("Phone", mAwayNotice.getPhone()));
        params.add(new NameValuePair("Address1", mAwayNotice.getAddress1()));
        params.add(new NameValuePair("Address2", mAwayNotice.getAddress2()));
        params.add(new NameValuePair("Address3", mAwayNotice.getAddress3()));
        params.add(new NameValuePair("City", mAwayNotice.getCity()));
        // A chosen state object sends its code; otherwise the free-text state name is sent.
        params.add(new NameValuePair("State", mAwayNotice.getState() != null ? mAwayNotice.getState().getCode() : mAwayNotice.getStateName()));
        params.add(new NameValuePair("ZipCode", mAwayNotice.getZipCode()));
        // Without a resolved country object, an empty string is sent instead of an id.
        params.add(new NameValuePair("Country", mAwayNotice.getCountry() != null ? Integer.toString(mAwayNotice.getCountry().getCountryId()) : ""));

        // services selected
        StringBuilder sb = new StringBuilder();
        // Builds a ^-separated list of selected service ids; e.g. services 3 (selected), 5 (not
        // selected) and 7 (selected) give "3^7", and no selection gives an empty string.
        for (AwayNotice.AwayNoticeService service : mAwayNotice.getServices()) {
            if (service.isSelected()) {
                if (sb.length() > 0) {
                    sb.append("^");
                }
                sb.append(service.getServiceId());
            }
        }
        params.add(new NameValuePair("ServiceId", sb.toString()));
        params.add(new NameValuePair("Notes", mAwayNotice.getNotes()));
        params.add(new NameValuePair("requestType", "SetResidentAwayNotice"));

        // execute HTTP Post Request
        final String response = httpPost(activity, setUsernamePassword(activity, params));
        if (!response.isEmpty()) {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new InputSource(new StringReader(response)), this);
        }
    }
}
