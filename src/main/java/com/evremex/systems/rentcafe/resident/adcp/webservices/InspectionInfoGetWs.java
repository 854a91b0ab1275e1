/*
 * Fetches the resident's inspection form status from the web service and exposes the parsed result
 * through getters. getInspectionFormInfo posts a GetInspectionFormInfo request, then feeds the XML
 * reply back into this object as the SAX handler, so endElement fills the fields as each element
 * closes. Callers read the getters only after getInspectionFormInfo returns, and each call
 * overwrites the fields of this instance.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common.InspectionType;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class InspectionInfoGetWs extends WebServiceUtil
{
	/**
	 * Stays Unknown unless a FormType element carries one of the three recognised values.
	 */
	private InspectionType mFormType = InspectionType.Unknown;
	private boolean mShowAnnouncement = false;
	private boolean mHasPropertySetup = false;
	private boolean mHasCompanySetup = false;
	private boolean mHasSubmittedProperty = false;
	private boolean mHasSubmittedCompany = false;
	private String mSignatureCustomNarrative = "";
	private String mHomeCustomNarrative = "";

	public InspectionType getFormType()
	{
		return mFormType;
	}

	public boolean showAnnouncement()
	{
		return mShowAnnouncement;
	}

	public boolean hasPropertySetup()
	{
		return mHasPropertySetup;
	}

	public boolean hasCompanySetup()
	{
		return mHasCompanySetup;
	}

	public boolean hasSubmittedProperty()
	{
		return mHasSubmittedProperty;
	}

	public boolean hasSubmittedCompany()
	{
		return mHasSubmittedCompany;
	}

	public String getHomeCustomNarrative()
	{
		return mHomeCustomNarrative;
	}

	public String getSignatureCustomNarrative()
	{
		return mSignatureCustomNarrative;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);
		// Matching ignores case on both the element name and its text. A FormType value other than
		// Unknown, MoveIn or MoveOut leaves mFormType as it was, which after the reset in
		// getInspectionFormInfo is Unknown.
		if (localName.equalsIgnoreCase("FormType")) {
			if (mCurrentValue.equalsIgnoreCase("Unknown")) {
				mFormType = InspectionType.Unknown;
			} else if (mCurrentValue.equalsIgnoreCase("MoveIn")) {
				mFormType = InspectionType.MoveIn;
			} else if (mCurrentValue.equalsIgnoreCase("MoveOut")) {
				mFormType = InspectionType.MoveOut;
			}
		} else if (localName.equalsIgnoreCase("ShowAnnouncement")) {
			// Boolean.parseBoolean yields true only for "true" in any case, so "1", "yes" or empty
			// text all give false.
			mShowAnnouncement = Boolean.parseBoolean(mCurrentValue);
		} else if (localName.equalsIgnoreCase("hasPropertySetup")) {
			mHasPropertySetup = Boolean.parseBoolean(mCurrentValue);
		} else if (localName.equalsIgnoreCase("hasCompanySetup")) {
			mHasCompanySetup = Boolean.parseBoolean(mCurrentValue);
		} else if (localName.equalsIgnoreCase("hasSubmittedProperty")) {
			mHasSubmittedProperty = Boolean.parseBoolean(mCurrentValue);
		} else if (localName.equalsIgnoreCase("hasSubmittedCompany")) {
			mHasSubmittedCompany = Boolean.parseBoolean(mCurrentValue);
		} else if (localName.equalsIgnoreCase("CustomNarrative")) {
			// Both CustomNarrative and SignatureCustomNarrative write the signature narrative, so
			// whichever of the two closes last in the reply wins.
			try {
				// The text is URL-decoded first, so "a%20b+c" becomes "a b c", and is then passed
				// through Common.fromHtml. Any exception in either step leaves the narrative empty
				// instead of aborting the parse.
				String value = URLDecoder.decode(mCurrentValue, "UTF-8");
				mSignatureCustomNarrative = Common.fromHtml(value).toString();
			} catch (Exception e) {
				mSignatureCustomNarrative = "";
			}
		} else if (localName.equalsIgnoreCase("SignatureCustomNarrative")) {
			try {
				String value = URLDecoder.decode(mCurrentValue, "UTF-8");
				mSignatureCustomNarrative = Common.fromHtml(value).toString();
			} catch (Exception e) {
				mSignatureCustomNarrative = "";
			}
		} else if (localName.equalsIgnoreCase("HomeCustomNarrative")) {
			try {
				String value = URLDecoder.decode(mCurrentValue, "UTF-8");
				mHomeCustomNarrative = Common.fromHtml(value).toString();
			} catch (Exception e) {
				mHomeCustomNarrative = "";
			}
		}
	}

	public void getInspectionFormInfo(Activity activity) throws Exception
	{
		// Clears the form type and the four setup and submission flags before the request, so a
		// reply missing those elements does not report values from a previous call.
		mFormType = InspectionType.Unknown;
		mHasPropertySetup = false;
		mHasCompanySetup = false;
		mHasSubmittedProperty = false;
		mHasSubmittedCompany = false;
		String result;
		List<NameValuePair> params = new ArrayList<>();
		params.add(new NameValuePair("requestType", "GetInspectionFormInfo"));
		result = httpPost(activity, WebServiceUtil.setUsernamePassword(activity, params));
		// An empty reply skips parsing and leaves the reset values in place.
		if (result.length() > 0) {
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which endElement matches
			// against.
			saxParserFactory.setNamespaceAware(true);
			SAXParser saxParser = saxParserFactory.newSAXParser();
			saxParser.parse(new InputSource(new StringReader(result)), this);
		}
	}
}
