package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Saves a property review.
 *
 */
public class PropertyReviewSaveWs extends WebServiceUtil {
	//region XML parsing
	/**
	 * Called when an starting element &lt; is found in the parsing of the XML response.
	 * @param uri Namespace URI.
	 * @param localName The local name.
	 * @param qName The qualified name.
	 * @param attributes The attribute.
	 * @throws SAXException Occurs if the XML went awry.
	 */
	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
		// This only hands the element to the base handler. This class keeps no state of its own.
		super.startElement(uri, localName, qName, attributes);
	}

	/**
	 * Called when an ending element &gt; is found in the parsing of the XML response.
	 * @param uri Namespace URI.
	 * @param localName The local name.
	 * @param qName The qualified name.
	 * @throws SAXException Occurs if the XML went awry.
	 */
	@Override
	public void endElement(final String uri, final String localName, final String qName) throws SAXException {
		super.endElement(uri, localName, qName);
	}
	//endregion

	//region Web service call
	/**
	 * Saves the property review.
	 * @param context The context from which this method is being called.
	 * @param title The title of the review.
	 * @param name The name of the user.
	 * @param email The user's email.
	 * @param comment The user's comment.
	 * @param reviewCategoryRating The user's rating for each category.
	 * @throws Exception Thrown if the web service XML could not be parsed.
	 */
    public void savePropertyReview(
		final Activity context,
		final String title,
		final String name,
		final String email,
		final String comment,
		final HashMap<String, Integer> reviewCategoryRating
	) throws Exception {
    	List<NameValuePair> parms = new ArrayList<NameValuePair>();
    	parms.add(new NameValuePair("requestType", "SavePropertyReview"));
		parms.add(new NameValuePair("ReviewTitle", title));
		parms.add(new NameValuePair("ReviewName", name));
		parms.add(new NameValuePair("ReviewEmail", email));
		parms.add(new NameValuePair("ReviewMessage", comment));
		// The count tells the server how many numbered name and rating pairs follow.
		parms.add(new NameValuePair("ReviewCategoryCount", Integer.toString(reviewCategoryRating.keySet().size())));
		
		// The keys are copied so they can be read by position. HashMap order is unspecified, so
		// the numbering can change between calls, but each name always stays paired with its own
		// rating.
		ArrayList<String> categoryNames = new ArrayList<String>(reviewCategoryRating.keySet());
		for (int i = 0; i < reviewCategoryRating.keySet().size(); i++) {
			final String key = categoryNames.get(i);
			// Each category must map to a non-null rating, because unboxing a null value throws.
			final int rating = reviewCategoryRating.get(key);
			// Numbering starts at 1. Three categories produce ReviewCategoryName1 to
			// ReviewCategoryName3 and ReviewRating1 to ReviewRating3.
			final int index = i + 1;
			// Locale.US keeps the number in the parameter name as ASCII digits whatever the device
			// locale is.
			parms.add(new NameValuePair(String.format(Locale.US, "ReviewCategoryName%d", index), key));
			parms.add(new NameValuePair(String.format(Locale.US, "ReviewRating%d", index), Integer.toString(rating)));
		}
		
    	final String response = httpPost(context, WebServiceUtil.setUsernamePassword(context, parms));
    	// The response goes only to the base handler. This class stores no result from it.
    	if (response.length() > 0) {
    	    final SAXParserFactory spf = SAXParserFactory.newInstance();
    	    spf.setNamespaceAware(true);
    	    final SAXParser sp = spf.newSAXParser();
    	    sp.parse(new InputSource(new StringReader(response)), this);
    	}
    }
	//endregion
}
