/*
 * Fetches the work-order lookup lists (priorities, categories with subcategories, locations,
 * narratives, user-defined fields, and properties with units and occupants) and fills them while
 * SAX-parsing the XML reply. getRequestLookup resets the collections, posts a GetWOLookUpList
 * request and feeds a non-empty reply to this object's startElement and endElement. startElement
 * creates a fresh holder for each Property, Unit, UserDefinedField or Occupant and clears the
 * collections a container element starts. endElement copies the inherited mCurrentValue into the
 * current holder and attaches the holder to its parent when its element closes. Callers read the
 * results through the getters after getRequestLookup returns.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.RequestProperty;
import com.evremex.systems.rentcafe.resident.adcp.classes.RequestUnit;
import com.evremex.systems.rentcafe.resident.adcp.classes.RequestUserDefinedField;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RequestLookupWs extends WebServiceUtil {
	/**
	 * Filled from each Priority element's caret-separated text; getPriorities sorts it in place
	 * before returning it.
	 */
	private final ArrayList<String> mPriorities = new ArrayList<>();
	private final ArrayList<String> mCategories = new ArrayList<>();
	/**
	 * Maps each CategoryName to its subcategory list, which is sorted when the enclosing
	 * Subcategory element closes.
	 */
	private final HashMap<String, ArrayList<String>> mAllSubcategories = new HashMap<>();
	private final ArrayList<String> mLocations = new ArrayList<>();
	private final ArrayList<RequestUserDefinedField> mUDFs = new ArrayList<>();
	private final ArrayList<RequestProperty> mProperties = new ArrayList<>();
	/**
	 * mProperty, mUDF and mUnit are the holders for the element being parsed; they are null
	 * between elements, so the null checks in endElement drop field tags found outside a holder.
	 */
	private RequestProperty mProperty;
	private RequestUserDefinedField mUDF;
	private RequestUnit mUnit;
	/**
	 * Occupant id and name are buffered until Occupant closes, then reset to "" for the next
	 * occupant.
	 */
	private String mOccupantId, mOccupantName;
	private final HashMap<String, String> mOccupants = new HashMap<>();
	/**
	 * CategoryName and Subcategories are held here until Subcategory closes, because both are
	 * needed to build one map entry.
	 */
	private String mCurrentCategoryName = "";
	private String mCurrentSubcategories = "";
	private String mMaintenanceCustomNarrative = "";
	private String mLeasingOfficeCustomNarrative = "";
	private String mEmergencyCustomNarrative = "";

	/**
	 * Units collected for the property now being parsed; it is cleared when a Property or Units
	 * element starts and after Units closes.
	 */
	private final ArrayList<RequestUnit> mUnits = new ArrayList<>();
	
	/**
	 * Sorts the live field in place on every call and returns it, so the caller holds the parser's
	 * own list, not a copy.
	 */
	public ArrayList<String> getPriorities() {
		Collections.sort(mPriorities);
		return mPriorities;
	}
	
	public ArrayList<String> getCategories() {
		Collections.sort(mCategories);
		return mCategories;
	}
	
	/**
	 * No sort here; each value list was already sorted when it was put into the map.
	 */
	public HashMap<String, ArrayList<String>> getAllSubcategories() {
		return mAllSubcategories;
	}
	
	public ArrayList<String> getLocations() {
		Collections.sort(mLocations);
		return mLocations;
	}
	
	public ArrayList<RequestUserDefinedField> getUserDefinedFields() {
		return mUDFs;
	}
	
	public ArrayList<RequestProperty> getProperties() {
		return mProperties;
	}
	
	/**
	 * A null narrative reads as "", and surrounding whitespace is trimmed on each call.
	 */
	public String getMaintenanceCustomNarrative() {
		return mMaintenanceCustomNarrative != null ? mMaintenanceCustomNarrative.trim() : "";
	}
	
	public String getLeasingOfficeCustomNarrative() {
		return mLeasingOfficeCustomNarrative != null ? mLeasingOfficeCustomNarrative.trim() : "";
	}
	
	public String getEmergencyCustomNarrative() {
		return mEmergencyCustomNarrative != null ? mEmergencyCustomNarrative.trim() : "";
	}
	
    /* ****************************************************************************************************************
	 * SAX XML Parser
	 * ****************************************************************************************************************
	 */
	
    @Override
	public void startElement(final String uri, final String name, final String qName, final Attributes atts) throws SAXException {
		// The LookUpLists root clears the lookup collections so this parse appends to empty lists.
		if (name.equalsIgnoreCase("LookUpLists"))			{
										
			mPriorities.clear();
			mCategories.clear();
			mAllSubcategories.clear();
			mLocations.clear();
			mProperties.clear();
		}
        else if (name.equalsIgnoreCase("Subcategory"))		{
            // Reset so a Subcategory missing a child does not reuse the previous entry's text;
            // with no CategoryName the list is stored under the key "".
            mCurrentCategoryName = "";
            mCurrentSubcategories = "";
        }
		else if (name.equalsIgnoreCase("UserDefinedFields")){
			mUDFs.clear();
        }
		else if (name.equalsIgnoreCase("UserDefinedField")){
			mUDF = new RequestUserDefinedField();
        }
		else if (name.equalsIgnoreCase("Properties")) 		{
			mProperties.clear();
		}
		else if (name.equalsIgnoreCase("Property")) 		{
			// A new property also gets a fresh unit holder and empty unit and occupant
			// collections, so nothing from the previous property carries over.
			mProperty = new RequestProperty();
			mUnit = new RequestUnit();
			mUnits.clear();
			mOccupants.clear();

		}
		else if (name.equalsIgnoreCase("Units")) 			{
			mUnits.clear();
		}
		else if (name.equalsIgnoreCase("Unit")) 			{
			// Occupants are cleared per unit so each unit collects only its own.
			mUnit = new RequestUnit();
			mOccupants.clear();
		}
		else if (name.equalsIgnoreCase("Occupants")) 		{
			mOccupants.clear();
		}
		else if (name.equalsIgnoreCase("Occupant")) 		{
			mOccupantId = "";
			mOccupantName = "";
		}
	}
	
    @Override
    public void endElement(final String uri, final String name, final String qName) throws SAXException {
    	// The base class is called first; the branches below read mCurrentValue for the element
    	// that just closed.
    	super.endElement(uri, name, qName);
		if (name.equalsIgnoreCase("Priority"))				{
			// The text is split on carets; for example "High^^Low" becomes High, "", Low, and the
			// next line removes the empty middle entry.
			mPriorities.addAll(Arrays.asList(mCurrentValue.split("\\^")));
			mPriorities.removeAll(Collections.singletonList(""));
		}
		else if (name.equalsIgnoreCase("Category"))			{
			mCategories.addAll(Arrays.asList(mCurrentValue.split("\\^")));
			mCategories.removeAll(Collections.singletonList(""));
		}
        else if (name.equalsIgnoreCase("CategoryName"))     {
            mCurrentCategoryName = mCurrentValue;
        }
        else if (name.equalsIgnoreCase("Subcategories"))    {
            mCurrentSubcategories = mCurrentValue;
        }
		else if ((name.equalsIgnoreCase("Subcategory")))  	{
            ArrayList<String> alSubcategories = new ArrayList<>();
            // Guarded because "".split gives one empty string; here an empty Subcategories yields
            // an empty list instead.
            if (mCurrentSubcategories.length() > 0) {
                alSubcategories.addAll(Arrays.asList(mCurrentSubcategories.split("\\^")));
            }
			// Example: category Plumbing with "Leak^Clog" is stored as Plumbing → [Clog, Leak].
			Collections.sort(alSubcategories);
			mAllSubcategories.put(mCurrentCategoryName, alSubcategories);
		}
		else if  (name.equalsIgnoreCase("Location")) 		{
			mLocations.addAll(Arrays.asList(mCurrentValue.split("\\^")));
		}
		else if (name.equalsIgnoreCase("MaintenanceCustomNarrative")) {
			try {
				// Text is URL-decoded as UTF-8 ("+" and "%20" become spaces), then HTML is turned
				// into plain text; any failure leaves the narrative "".
				mMaintenanceCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			} catch (Exception e) {
				mMaintenanceCustomNarrative = "";			}
		}
		else if (name.equalsIgnoreCase("LeasingOfficeCustomNarrative")) {
			try {
				mLeasingOfficeCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			} catch (Exception e) {
				mLeasingOfficeCustomNarrative = "";
			}
			
		}
		else if (name.equalsIgnoreCase("EmergencyCustomNarrative")) {
			try {
				mEmergencyCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			} catch (Exception e) {
				mEmergencyCustomNarrative = "";
			}
		}
		else if (name.equalsIgnoreCase("FieldId")) 			{
			// mUDF is null outside a UserDefinedField, so FieldId found elsewhere is ignored.
			if (mUDF != null) {
				mUDF.setFieldId(mCurrentValue);
			}
        }
		else if (name.equalsIgnoreCase("FieldName")) 		{
			if (mUDF != null) {
				mUDF.setFieldName(mCurrentValue);
			}
        }
		else if (name.equalsIgnoreCase("IsRequiredField"))  {
			if (mUDF != null) {
				// Boolean.parseBoolean is true only for "true" in any case; "1" or "yes" gives
				// false.
				mUDF.setIsRequired(Boolean.parseBoolean(mCurrentValue));
			}
        }
		else if (name.equalsIgnoreCase("IsList")) 		 	{
			if (mUDF != null) {
				mUDF.setIsList(Boolean.parseBoolean(mCurrentValue));
			}
        }
		else if (name.equalsIgnoreCase("ListOptions")) 	 	{
			if (mUDF != null) {
				// Example: "Small^Large" becomes the list [Small, Large].
				mUDF.setListValues(new ArrayList<>(Arrays.asList(mCurrentValue.split("\\^"))));
			}
        }
		else if (name.equalsIgnoreCase("UserDefinedField")) {
			// The finished field is added to mUDFs, and mUDF is nulled so later field tags outside
			// a UserDefinedField are ignored.
			if (mUDF != null) {
				mUDFs.add(mUDF);
			}
			mUDF = null;
        }
		else if (name.equalsIgnoreCase("Property")) 		{
			// The property is added to mProperties and cleared, so PropertyId or PropertyName tags
			// that follow are ignored until the next Property starts.
			if (mProperty != null) {
				mProperties.add(mProperty);
			}
			mProperty = null;
		}
		else if (name.equalsIgnoreCase("PropertyId"))   	{
			if (mProperty != null) {
				mProperty.setPropertyId(mCurrentValue);
			}
        }
		else if (name.equalsIgnoreCase("PropertyName")) 	{
			if (mProperty != null) {
				mProperty.setPropertyName(mCurrentValue);
			}
        }
		else if (name.equalsIgnoreCase("Units")) 			{
			// The collected units go to the current property, and mUnits is then cleared for the
			// next Units block.
			if (mProperty != null && mUnits != null) {
				mProperty.setUnits(mUnits);
			}
			mUnits.clear();
		}
		else if (name.equalsIgnoreCase("Unit")) 			{
			// The finished unit joins mUnits and mUnit is nulled, so UnitId or UnitName outside a
			// Unit is ignored.
			if (mUnit != null) {
				mUnits.add(mUnit);
			}
			mUnit = null;
		}
		else if (name.equalsIgnoreCase("UnitId")) 			{
			if (mUnit != null) {
				mUnit.setUnitId(mCurrentValue);
			}
        }
		else if (name.equalsIgnoreCase("UnitName")) 		{
			if (mUnit != null) {
				mUnit.setUnitName(mCurrentValue);
			}
        }
		else if (name.equalsIgnoreCase("Occupants")) 		{
			// The occupant map is set on the unit only when it has entries; it is cleared
			// afterwards either way.
			if (mUnit != null && mOccupants != null && mOccupants.size() > 0) {
				mUnit.setOccupants(mOccupants);
			}
			mOccupants.clear();
		}
		else if (name.equalsIgnoreCase("Occupant")) 		{
			// An occupant with an empty id is dropped; a repeated id overwrites the earlier name
			// in the map.
			if (mOccupantId != null && mOccupantId.length() > 0) {
				mOccupants.put(mOccupantId, mOccupantName);
			}
			mOccupantId = "";
			mOccupantName = "";
		}
		else if (name.equalsIgnoreCase("OccupantId")) 		{
			mOccupantId = mCurrentValue;
		}
		else if (name.equalsIgnoreCase("OccupantName")) 	{
			mOccupantName = mCurrentValue;
		}
    }

    /* ****************************************************************************************************************
	 * Online Requests
	 * ****************************************************************************************************************
	 */
	
	public void getRequestLookup(final Activity activity, final Common.RequestType requestType) throws Exception {
		// Results are reset before the request, so an empty reply leaves all lists empty and the
		// getters return nothing from earlier calls.
		mPriorities.clear();
		mCategories.clear();
		mAllSubcategories.clear();
		mLocations.clear();
		mProperties.clear();
		mProperty = null;
		mUnit = null;
		mOccupantId = "";
		mOccupantName = "";
		
		String xmlString = "";

		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new NameValuePair("requestType", "GetWOLookUpList"));
		// Only LeasingOffice adds LookUpType=LeaseOffice; every other type sends just the request
		// type.
		if (requestType == Common.RequestType.LeasingOffice)	nameValuePairs.add(new NameValuePair("LookUpType", "LeaseOffice"));;
		nameValuePairs = WebServiceUtil.setUsernamePassword(activity, nameValuePairs);
		xmlString = httpPost(activity, nameValuePairs);
		
	    // An empty reply is not parsed. Namespace awareness makes SAX pass the local name as the
	    // name parameter, and the handlers match on that name.
	    if (xmlString.length() > 0) {
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        spf.setNamespaceAware(true);
	        SAXParser sp = spf.newSAXParser();
	        sp.parse(new InputSource(new StringReader(xmlString)), this);
	    } 
	}
}
