/*
 * Sends a request that deletes one saved card, identified by its numeric id and a card kind code,
 * with credentials added. A non-empty reply is parsed with the inherited SAX callbacks, since this
 * class overrides none of them.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.CreditCardAccount;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class PaymentCreditCardDeleteWs extends WebServiceUtil {
    public PaymentCreditCardDeleteWs() {
        super();
    }

    public void deleteCreditCard(Activity activity, CreditCardAccount accountToDelete) throws Exception {
        List<NameValuePair> requestParam = new ArrayList<NameValuePair>();
        requestParam.add(new NameValuePair("requestType", "DeleteCreditCard"));
        requestParam.add(new NameValuePair("CardId", Long.toString(accountToDelete.getCardId())));
        // Only Common.PaymentType.CreditCard maps to "cc"; every other type, ACH included, is sent
        // as "db".
        requestParam.add(new NameValuePair("CardType",
                accountToDelete.getCardType() == Common.PaymentType.CreditCard ? "cc" : "db"));

        String clientResponse = httpPost(activity,
                WebServiceUtil.setUsernamePassword(activity, requestParam));
        // An empty reply is not parsed. Parser errors are not caught here and reach the caller
        // through the throws clause.
        if (clientResponse.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser saxParser = spf.newSAXParser();
            saxParser.parse(new InputSource(new StringReader(clientResponse)),
                    this);
        }

    }

}
