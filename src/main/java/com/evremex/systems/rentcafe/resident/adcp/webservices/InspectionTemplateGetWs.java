/*
 * Downloads the pending inspection template and rebuilds it into an InspectionForm of headers and
 * their details. The SAX callbacks collect each ResInspectionDetail into a flat list of
 * InspectionObject items. Shared field names go either to the current item or to the form,
 * depending on whether an item is open. When ResInspectionTemplate closes, the flat list is turned
 * into headers, and details are attached to the header whose id matches their parent. The result
 * replaces the form's headers, and getInspectionForm is read after getInspectionTemplate returns.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.InspectionDetail;
import com.evremex.systems.rentcafe.resident.adcp.classes.InspectionForm;
import com.evremex.systems.rentcafe.resident.adcp.classes.InspectionHeader;
import com.evremex.systems.rentcafe.resident.adcp.classes.InspectionObject;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common.InspectionInputType;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class InspectionTemplateGetWs extends WebServiceUtil
{
	private InspectionForm mForm;
	/**
	 * Non-null only between the start and end of a ResInspectionDetail element. This is what tells
	 * endElement whether hmy, sTitle and sDesc belong to an item or to the form.
	 */
	private InspectionObject mObject;
	/**
	 * Flat list of every parsed item, headers and details alike, in document order.
	 */
	private final ArrayList<InspectionObject> mObjects = new ArrayList<>();

	public InspectionForm getInspectionForm()
	{
		return mForm;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
		if (localName.equalsIgnoreCase("ResInspectionHeader")) {
			// Each ResInspectionHeader starts a fresh form, so if several appear only the last one
			// is kept.
			mForm = new InspectionForm();
		} else if (localName.equalsIgnoreCase("ResInspectionDetails")) {
			mObjects.clear();
		} else if (localName.equalsIgnoreCase("ResInspectionDetail")) {
			mObject = new InspectionObject();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);
		if (localName.equalsIgnoreCase("ResInspectionTemplate")) {
			if (mForm != null) {
				// Built in two passes. First each item of type Header becomes an InspectionHeader.
				// Then, for each header, every non-header item whose parent id equals that
				// header's id is copied in as a detail.
				ArrayList<InspectionHeader> headers = new ArrayList<>();
				ArrayList<InspectionHeader> newheaders = new ArrayList<>();
				for (InspectionObject object : mObjects){
					if (object.getType() == InspectionInputType.Header) {
						InspectionHeader header = new InspectionHeader();
						header.setHeaderId(object.getHmy());
						header.setHeaderTitle(object.getTitle());
						header.setHeaderDescription(object.getDescription());
						header.setFormId(object.getFormId());
						header.setOrder(object.getOrder());
						header.getDetails().clear();
						headers.add(header);
					}
				}
				for (InspectionHeader header : headers) {
					for (InspectionObject object : mObjects) {
						if (object.getType() != InspectionInputType.Header) {
							// A parent id of zero or less never matches, and items pointing at an
							// id that is not a header are dropped. With a header of hmy 10, items
							// with hParent 10 attach to it, while an item with hParent 0 is
							// discarded.
							if (object.getParentId() > 0 && object.getParentId() == header.getHeaderId()) {
								InspectionDetail detail = new InspectionDetail();
								detail.setDetailId(object.getHmy());
								detail.setDetailTitle(object.getTitle());
								detail.setDetailDescription(object.getDescription());
								detail.setParentId(object.getParentId());
								// The order value is copied but not used for sorting, so headers
								// and details keep document order.
								detail.setOrder(object.getOrder());
								detail.setValue(object.getValue());
								detail.setType(object.getType());
								detail.setRequired(object.isRequired());
								detail.setHasNA(object.hasNA());
								header.getDetails().add(detail);
							}
						}
					}
				}
				// Headers that ended up with no details are left out of the form.
				for (InspectionHeader header : headers) {
					if (header.getDetails() != null) {
						if (header.getDetails().size() > 0) {
							newheaders.add(header);
						}
					}
				}
				mForm.getHeaders().clear();
				mForm.getHeaders().addAll(newheaders);
			}
		} else if (localName.equalsIgnoreCase("ResInspectionDetail")) {
			if (mObject != null) {
				mObjects.add(mObject);
			}
			// Clearing the item here sends later hmy, sTitle and sDesc elements back to the form.
			mObject = null;
		} else if (localName.equalsIgnoreCase("hmy")) {
			if (mObject != null) {
				// Long.parseLong throws NumberFormatException on empty or non-numeric text, and
				// the exception escapes the parse and getInspectionTemplate.
				mObject.setHmy(Long.parseLong(mCurrentValue));
			} else if (mForm != null){
				mForm.setFormId(Long.parseLong(mCurrentValue));
			}
		} else if (localName.equalsIgnoreCase("sTitle")) {
			if (mObject != null) {
				mObject.setTitle(mCurrentValue);
			} else if (mForm != null){
				mForm.setFormTitle(mCurrentValue);
			}
		} else if (localName.equalsIgnoreCase("sDesc")) {
			if (mObject != null) {
				mObject.setDescription(mCurrentValue);
			} else if (mForm != null){
				mForm.setFormDescription(mCurrentValue);
			}
		} else if (localName.equalsIgnoreCase("bHistorical")) {
			if (mForm != null) {
				mForm.setHistorical(Boolean.parseBoolean(mCurrentValue));
			}
		} else if (localName.equalsIgnoreCase("iCafeObjType")) {
			if (mForm != null) {
				mForm.setObjectType(Long.parseLong(mCurrentValue));
			}
		} else if (localName.equalsIgnoreCase("hCafeObjPointer")) {
			if (mForm != null) {
				mForm.setObjectPointer(Long.parseLong(mCurrentValue));
			}
		} else if (localName.equalsIgnoreCase("hHeader")) {
			// hHeader fills the item's form id, which is later copied onto each header built from
			// it.
			if (mObject != null) {
				mObject.setFormId(Long.parseLong(mCurrentValue));
			}
		} else if (localName.equalsIgnoreCase("hParent")) {
			if (mObject != null) {
				mObject.setParentId(Long.parseLong(mCurrentValue));
			}
		} else if (localName.equalsIgnoreCase("iOrder")) {
			if (mObject != null) {
				mObject.setOrder(Integer.parseInt(mCurrentValue));
			}
		} else if (localName.equalsIgnoreCase("sValue")) {
			if (mObject != null) {
				mObject.setValue(mCurrentValue);
			}
		} else if (localName.equalsIgnoreCase("iType")) {
			if (mObject != null) {
				int iType = Integer.parseInt(mCurrentValue);
				// Codes map 1 to YesNo, 2 to PassFail and 3 to Header, and any other code falls
				// back to YesNo.
				if (iType == 1) {
					mObject.setType(InspectionInputType.YesNo);
				} else if (iType == 2) {
					mObject.setType(InspectionInputType.PassFail);
				} else if (iType == 3) {
					mObject.setType(InspectionInputType.Header);
				} else {
					mObject.setType(InspectionInputType.YesNo);
				}
			}
		} else if (localName.equalsIgnoreCase("bRequired")) {
			if (mObject != null) {
				mObject.setRequired(Boolean.parseBoolean(mCurrentValue));
			}
		} else if (localName.equalsIgnoreCase("HasNA")) {
			if (mObject != null) {
				mObject.setHasNA(Formatter.fromStringToBoolean(mCurrentValue));
			}
		}
	}

	public void getInspectionTemplate(Activity activity) throws Exception
	{
		// Clears items left from an earlier call before the new reply is parsed.
		mObjects.clear();
		String result;
		List<NameValuePair> params = new ArrayList<>();
		params.add(new NameValuePair("requestType", "GetPendingInspections"));
		result = httpPost(activity, WebServiceUtil.setUsernamePassword(activity, params));
		if (result.length() > 0) {
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			saxParserFactory.setNamespaceAware(true);
			SAXParser saxParser = saxParserFactory.newSAXParser();
			saxParser.parse(new InputSource(new StringReader(result)), this);
		}
	}
}
