/*
 * Cancels a wallet payment by posting a CancelApplePay request. The request carries the payment
 * amount, the fee, the wallet identifiers from WalletPayInfo and a filtered subset of its token
 * list. Credentials are added last through setUsernamePassword. A non-empty reply is SAX-parsed
 * with this object as the handler, and nothing is returned to the caller.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.adcp.classes.WalletPayInfo;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class PaymentWalletPayCancelWs extends WebServiceUtil
{
	//------------------------------------------------------------------------------
	// Public Methods
	//------------------------------------------------------------------------------

	public void cancelWalletPay(Activity activity, PaymentDetail paymentDetail, WalletPayInfo walletPayInfo)
		throws Exception
	{
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		// The US locale keeps the decimal separator a dot whatever the device locale is. The
		// "#.##" pattern gives at most two decimals and no grouping, so 100.0 becomes "100" and
		// 1234.5 becomes "1234.5".
		DecimalFormat amountFormat = ((DecimalFormat)NumberFormat.getNumberInstance(Locale.US));
		amountFormat.applyPattern("#.##");	
		
		String walletPayType = "";
		
		// Only Masterpass maps to a name; every other wallet type sends an empty walletPayType.
		switch (walletPayInfo.getWalletPayType())
		{
		default:
			break;
			
		case Masterpass:
			walletPayType = "masterpass";
			break;
		}					
		
		nameValuePairs.add(new NameValuePair("requestType", "CancelApplePay"));
				
		nameValuePairs.add(new NameValuePair("paymentAmount", amountFormat.format(paymentDetail.getPaymentAmount())));			
		nameValuePairs.add(new NameValuePair("convenienceFee", amountFormat.format(paymentDetail.getExtraFeeAmount())));			
		
		// Null identifiers are sent as empty strings, so each of these parameters is always
		// present in the request.
		nameValuePairs.add(new NameValuePair("resPayLogId", (walletPayInfo.getResPayLogId() != null)?walletPayInfo.getResPayLogId():""));
		nameValuePairs.add(new NameValuePair("trackingId", (walletPayInfo.getTrackingId() != null)?walletPayInfo.getTrackingId():""));
		nameValuePairs.add(new NameValuePair("ppResponse", (walletPayInfo.getPpResponse() != null)?walletPayInfo.getPpResponse():""));
		nameValuePairs.add(new NameValuePair("walletPayType", walletPayType));		

		// Only the CompanyCode, KeyVersion and RequestToken tokens are forwarded, and only when
		// both key and value are non-empty. All other entries are dropped.
		for (String key : walletPayInfo.getTokenList().keySet())
		{
			if (key != null && key.length() > 0)
			{
				String value = walletPayInfo.getTokenList().get(key);
				
				if (value != null && value.length() > 0)
				{
					if (key.equalsIgnoreCase("CompanyCode")
						|| key.equalsIgnoreCase("KeyVersion")
						|| key.equalsIgnoreCase("RequestToken"))
					{
						nameValuePairs.add(new NameValuePair(key, value));
					}
				}
			}
		}	
		
		nameValuePairs = setUsernamePassword(activity, nameValuePairs);

		// Send request to web service.
		String response = httpPost(activity, nameValuePairs);
		
		if (response.length() > 0)
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser parser = spf.newSAXParser();
		
			StringReader stringReader = new StringReader(response);
			InputSource xml = new InputSource(stringReader);
			parser.parse(xml, this);
		}	
	}
}
