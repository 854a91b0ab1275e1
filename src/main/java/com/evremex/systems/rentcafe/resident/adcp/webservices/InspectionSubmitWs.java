/*
 * Sends a completed inspection form to the web service as one flat list of name/value pairs.
 * submitInspection walks the form's headers and each header's details, numbering them from 1. It
 * encodes each detail's id, parent, note, value and attachment ids under names built from those
 * indices. The reply is parsed with this object as the SAX handler, whose element callbacks only
 * delegate to WebServiceUtil, so no result is stored here.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.InspectionDetail;
import com.evremex.systems.rentcafe.resident.adcp.classes.InspectionForm;
import com.evremex.systems.rentcafe.resident.adcp.classes.InspectionHeader;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common.InspectionType;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class InspectionSubmitWs extends WebServiceUtil
{
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);
	}

	public void submitInspection(Activity activity, InspectionForm form) throws Exception
	{
		// A null form, or one of type Unknown, sends nothing and returns silently.
		if ((form != null) && (form.getType() != InspectionType.Unknown)) {
			String result;

			// Joins the form-level image ids with commas, so ids 5 and 9 give "5,9". An empty list
			// leaves the builder empty, and the SignatureIds pair is then left out.
			StringBuilder signatureIds = new StringBuilder();
			for (long signatureId : form.getImageIds()) {
				if (signatureIds.length() > 0) {
					signatureIds.append(",");
				}
				signatureIds.append(signatureId);
			}

			List<NameValuePair> params = new ArrayList<>();
			params.add(new NameValuePair("requestType", "SubmitInspection"));
			params.add(new NameValuePair("ObjectType", Long.toString(form.getObjectType())));
			params.add(new NameValuePair("ObjectId", Long.toString(form.getObjectPointer())));
			params.add(new NameValuePair("FormId", Long.toString(form.getFormId())));
			// MoveIn is sent as "0" and any other type as "1". Unknown never reaches here because
			// of the guard above.
			params.add(new NameValuePair("InspectionType", form.getType() == InspectionType.MoveIn ? "0" : "1"));
			params.add(new NameValuePair("HeaderCount", Integer.toString(form.getHeaders().size())));
			if (signatureIds.length() > 0) {
				params.add(new NameValuePair("SignatureIds", signatureIds.toString()));
			}
			// Indices are 1-based. The first header yields HeaderId1 and HeaderDetailCount1, and
			// its second detail yields Header1DetailId2, Header1ParentId2, Header1DetailNotes2 and
			// Header1DetailValue2, plus Header1AttachmentIds2 if it has images.
			for (int i = 1; i <= form.getHeaders().size(); i++) {
				InspectionHeader header = form.getHeaders().get(i - 1);
				params.add(new NameValuePair(String.format(Locale.US, "HeaderId%d", i), Long.toString(header.getHeaderId())));
				params.add(new NameValuePair(String.format(Locale.US, "HeaderDetailCount%d", i), Integer.toString(header.getDetails().size())));
				String prefix = String.format(Locale.US, "Header%d", i);
				for (int j = 1; j <= header.getDetails().size(); j++) {
					InspectionDetail detail = header.getDetails().get(j - 1);
					// Built per detail, so each detail's attachment list starts empty and is
					// omitted when the detail has no images.
					StringBuilder attachmentIds = new StringBuilder();
					for (long attachmentId : detail.getImageIds()) {
						if (attachmentIds.length() > 0) {
							attachmentIds.append(",");
						}
						attachmentIds.append(attachmentId);
					}
					params.add(new NameValuePair(String.format(Locale.US, "%sDetailId%d", prefix, j), Long.toString(detail.getDetailId())));
					params.add(new NameValuePair(String.format(Locale.US, "%sParentId%d", prefix, j), Long.toString(detail.getParentId())));
					params.add(new NameValuePair(String.format(Locale.US, "%sDetailNotes%d", prefix, j), detail.getNote()));
					params.add(new NameValuePair(String.format(Locale.US, "%sDetailValue%d", prefix, j), detail.getValue()));
					if (attachmentIds.length() > 0) {
						params.add(new NameValuePair(String.format(Locale.US, "%sAttachmentIds%d", prefix, j), attachmentIds.toString()));
					}
				}
			}
			// The post is made once, after every pair has been collected.
			result = httpPost(activity, WebServiceUtil.setUsernamePassword(activity, params));
			if (result.length() > 0) {
				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				saxParserFactory.setNamespaceAware(true);
				SAXParser saxParser = saxParserFactory.newSAXParser();
				saxParser.parse(new InputSource(new StringReader(result)), this);
			}
		}
	}
}
