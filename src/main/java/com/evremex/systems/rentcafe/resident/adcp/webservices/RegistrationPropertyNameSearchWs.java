package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The property names suggested while searching in the registration property search.
 *
 */
public class RegistrationPropertyNameSearchWs extends WebServiceUtil {
	//region Variables
	/**
	 * The list of property names.
	 */
	private final ArrayList<String> mPropertyNames = new ArrayList<String>();
	/**
	 * The search text.
	 */
	private String mSearchText = "";
	//endregion

	//region Properties
	/**
	 * Sets the search text value.
	 * @param value The new search text.
	 */
	public void setSearchText(final String value){
		mSearchText = value;
	}

	/**
	 * Get the list of property names.
	 * Make sure to call getPropertyNames(Context, WebServiceServerCountry) first.
	 * @return The list of property names.
	 */
	public ArrayList<String> getPropertyNames(){
		// This is the live list, not a copy. Every getPropertyNames(Context, ...) call clears and
		// refills it, so a caller holding it sees the new results.
		return mPropertyNames;
	}
	//endregion

	//region XML parsing
	/**
	 * Called when an starting element &lt; is found in the parsing of the XML response.
	 * @param url Namespace URI.
	 * @param localName The local name.
	 * @param name The qualified name.
	 * @param attributes The attribute.
	 * @throws SAXException Occurs if the XML went awry.
	 */
	@Override
	public void startElement(String url, String localName, String name, Attributes attributes) throws SAXException {
		super.startElement(url, localName, name, attributes);
	}

	/**
	 * Called when an ending element &gt; is found in the parsing of the XML response.
	 * @param url Namespace URI.
	 * @param localName The local name.
	 * @param name The qualified name.
	 * @throws SAXException Occurs if the XML went awry.
	 */
	@Override
	public void endElement(String url, String localName, String name) throws SAXException {
		super.endElement(url, localName, name);

		// Only non-empty Name values are kept, each once. A repeated name keeps its first
		// position, so the list is distinct names in response order.
		if (localName.equalsIgnoreCase("Name")){
			if (mCurrentValue != null && mCurrentValue.length() > 0 && !mPropertyNames.contains(mCurrentValue)) {
				mPropertyNames.add(mCurrentValue);
			}
		}
	}
	//endregion

	//region Web service call
    /**
     * Get the list of property names matching the search text.
     * Make sure to call the setSearchText method before calling this method to perform the search.
	 * @param context The context from which this method is called.
	 * @param region The region to use when calling the web service.
	 * @throws Exception Thrown if the web service XML could not be parsed.
     */
    public void getPropertyNames(final Context context, final Common.WebServiceServerCountry region) throws Exception {
    	// The list is cleared before the request. A failed post or an empty response leaves it
    	// empty, never holding names from an earlier search.
    	mPropertyNames.clear();

    	final List<NameValuePair> parms = new ArrayList<NameValuePair>();
    	parms.add(new NameValuePair("requestType", "GetPropertyNames"));
    	// Null or empty search text leaves searchText out of the request entirely instead of
    	// sending an empty value.
    	if (mSearchText != null && mSearchText.length() > 0){
    		parms.add(new NameValuePair("searchText", mSearchText));
    	}
    	final String response = httpPost(context, region, parms);
    	if (response.length() > 0) {
    	    final SAXParserFactory spf = SAXParserFactory.newInstance();
    	    spf.setNamespaceAware(true);
    	    final SAXParser sp = spf.newSAXParser();
    	    sp.parse(new InputSource(new StringReader(response)), this);
    	}
    }
	//endregion
}
