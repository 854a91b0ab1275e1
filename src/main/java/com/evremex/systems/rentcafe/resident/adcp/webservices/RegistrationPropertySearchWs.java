package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.adcp.classes.Property;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The properties used for searching in the registration property search.
 *
 */
public class RegistrationPropertySearchWs extends WebServiceUtil {
	//region Variables
	/**
	 * The list of properties.
	 */
	private final ArrayList<Property> mProperties = new ArrayList<Property>();
	/**
	 * The current property being added to the collection.
	 */
	private Property mProperty = new Property();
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
		// A null or empty value is allowed. In that case getProperties sends no searchText
		// parameter.
		mSearchText = value;
	}
	
	/**
	 * Get the list of properties.  
	 * Make sure to call getProperties first.
	 * @return The list of properties.
	 */
	public ArrayList<Property> getPropertyList(){
		// sort the list by the first letter of each property name
		Collections.sort(mProperties, (p1, p2) -> {
			// Only the first character is compared. Collections.sort is stable, so "Beta" and
			// "Bravo" keep their incoming order. A null or empty name compares as "" and sorts
			// first. The comparison is case-sensitive, so "a" sorts after "Z".
			String s1 = (p1 != null && p1.getName() != null && p1.getName().length() > 0 ? p1.getName().substring(0,1) : "");
			String s2 = (p2 != null && p2.getName() != null && p2.getName().length() > 0 ? p2.getName().substring(0,1) : "");
			return s1.compareTo(s2);
		});
		// The stored list is sorted in place and returned as is.
		return mProperties;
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
		// This name match is case-sensitive, while the end handler ignores case.
		if (localName.equals("Property")){
			mProperty = new Property();
		}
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
		// Every field element must come after a Property start tag. mProperty is null from the
		// start of getProperties until the first Property element.
		super.endElement(url, localName, name);
		
		if (localName.equalsIgnoreCase("Id")){
			try {
				// Only NumberFormatException is caught here, and an unreadable id becomes 0.
				mProperty.setId(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException ex){
				mProperty.setId(0);
			}
		} else if (localName.equalsIgnoreCase("CompanyId")){
			try {
				mProperty.setCompanyId(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException ex){
				mProperty.setCompanyId(0);
			}
		} else if (localName.equalsIgnoreCase("ImageURL")){
			mProperty.setImageUrl(mCurrentValue);
		} else if (localName.equalsIgnoreCase("Name")){
			mProperty.setName(mCurrentValue);
		} else if (localName.equalsIgnoreCase("RentMin")){
			try {
				mProperty.setRentMin(Double.parseDouble(mCurrentValue));
			} catch (NumberFormatException ex){
				mProperty.setRentMin(0);
			}
		} else if (localName.equalsIgnoreCase("RentMax")){
			try {
				mProperty.setRentMax(Double.parseDouble(mCurrentValue));
			} catch (NumberFormatException ex){
				mProperty.setRentMax(0);
			}
		} else if (localName.equalsIgnoreCase("Address")){
			mProperty.setAddress(mCurrentValue);
		} else if (localName.equalsIgnoreCase("City")){
			mProperty.setCity(mCurrentValue);
		} else if (localName.equalsIgnoreCase("State")){
			mProperty.setState(mCurrentValue);
		} else if (localName.equalsIgnoreCase("ZipCode")){
			mProperty.setZipCode(mCurrentValue);
		} else if (localName.equalsIgnoreCase("Phone")){
			mProperty.setPhoneNumber(mCurrentValue);
		} else if (localName.equalsIgnoreCase("BedMin")) {
			try {
				mProperty.setBedMin(Double.parseDouble(mCurrentValue));
			} catch (NumberFormatException ex) {
				mProperty.setBedMin(0);
			}
		} else if (localName.equalsIgnoreCase("BedMax")) {
			try {
				mProperty.setBedMax(Double.parseDouble(mCurrentValue));
			} catch (NumberFormatException ex) {
				mProperty.setBedMax(0);
			}
		} else if (localName.equalsIgnoreCase("BathMin")) {
			try {
				mProperty.setBathMin(Double.parseDouble(mCurrentValue));
			} catch (NumberFormatException ex) {
				mProperty.setBathMin(0);
			}
		} else if (localName.equalsIgnoreCase("BathMax")) {
			try {
				mProperty.setBathMax(Double.parseDouble(mCurrentValue));
			} catch (NumberFormatException ex) {
				mProperty.setBathMax(0);
			}
		} else if (localName.equalsIgnoreCase("Property")){
			// The property is added when its closing tag is reached, with all the fields read
			// before that tag.
			mProperties.add(mProperty);
		}
	}
	//endregion
	
	//region Web service call
    /**
     * Get the list of properties for the user based on the search text.
     * Make sure to call the setSearchText method before calling this method to perform the search.
	 * @param context The context from which this method is called.
	 * @param region The region to use when calling the web service.
	 * @throws Exception Thrown if the web service XML could not be parsed.
     */
    public void getProperties(final Context context, final Common.WebServiceServerCountry region) throws Exception {
    	mProperties.clear();
    	// Clearing the list and the current property first means a failed call or an empty
    	// response returns no earlier results.
    	mProperty = null;
    	
    	final List<NameValuePair> parms = new ArrayList<NameValuePair>();
    	parms.add(new NameValuePair("requestType", "GetProperties"));
    	// With no search text, the request carries no filter parameter.
    	if (mSearchText != null && mSearchText.length() > 0){
    		parms.add(new NameValuePair("searchText", mSearchText));
    	}
    	// The post goes to the given region, and no username or password is added to the
    	// parameters.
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
