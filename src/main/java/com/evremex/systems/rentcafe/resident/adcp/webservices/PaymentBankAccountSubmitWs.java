/*
 * Submits a bank account by posting a SubmitBankAccount request, then parses any non-empty reply
 * with this object as the SAX handler.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.BankAccount;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class PaymentBankAccountSubmitWs extends WebServiceUtil {

    public void submitBankAccount(final Activity activity, final BankAccount bankAccount) throws Exception {
        List<NameValuePair> postData;

        postData = new ArrayList<>();
        postData.add(new NameValuePair("requestType", "SubmitBankAccount"));
        // Unlike the delete and verify requests, AccountId here carries the text
        // RentCafeAccountId, not the numeric account id; a null id is sent as an empty string.
        postData.add(new NameValuePair("AccountId", bankAccount.getRentCafeAccountId() != null ? bankAccount.getRentCafeAccountId() : ""));

        String result = httpPost(activity, setUsernamePassword(activity, postData));
        if (result.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(result)), this);
        }
    }
}
