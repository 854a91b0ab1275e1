/*
 * Asks the web service to send a login verification code for a phone number. The reply is parsed
 * with this object as the SAX handler, which adds no element handling of its own.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.content.Context;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class LoginVerificationCodeGetWs extends WebServiceUtil
{
	public void getVerificationCode(Context context, String phoneNumber) throws Exception
	{
		String result;

		// A null number is sent as an empty string, and a longer one is cut to its first ten
		// characters, so "12345678901" becomes "1234567890".
		if (phoneNumber == null) {
			phoneNumber = "";
		} else {
			if (phoneNumber.length() > 10) {
				phoneNumber = phoneNumber.substring(0, 10);
			}
		}

		List<NameValuePair> params = new ArrayList<>();
		params.add(new NameValuePair("requestType", "GetVerificationCode"));
		params.add(new NameValuePair("PhoneNumber", phoneNumber));
		// Unlike the inspection requests, the pairs are posted without going through
		// setUsernamePassword.
		result = httpPost(context, params);
		if (result.length() > 0) {
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			saxParserFactory.setNamespaceAware(true);
			SAXParser saxParser = saxParserFactory.newSAXParser();
			saxParser.parse(new InputSource(new StringReader(result)), this);
		}
	}
}
