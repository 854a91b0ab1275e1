/*
 * Uploads a signature for one work order. It posts UploadWOSignature with the order code and the
 * signature data as given, then parses a non-empty reply with the handlers inherited from
 * WebServiceUtil.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class RequestSignatureSaveWs extends WebServiceUtil {

	// Online Requests
	public void saveSignature(final Activity activity, final String workOrderCode, final String signatureData) throws Exception {
		String xmlString = "";

		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new NameValuePair("requestType", "UploadWOSignature"));
		nameValuePairs.add(new NameValuePair("WOId",workOrderCode));
		// signatureData is passed on as it is, with no encoding or checks in this method.
		nameValuePairs.add(new NameValuePair("WOSignature", signatureData));

		nameValuePairs = WebServiceUtil.setUsernamePassword(activity, nameValuePairs);
		xmlString = httpPost(activity, nameValuePairs);

	    // An empty reply leaves nothing to parse.
	    if (xmlString.length() > 0) {
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        spf.setNamespaceAware(true);
	        SAXParser sp = spf.newSAXParser();
	        sp.parse(new InputSource(new StringReader(xmlString)), this);
	    } 
	}
}
