/*
 * Asks the server to delete a bank account by posting a DeleteBankAccount request keyed by the
 * account's numeric id. Any non-empty reply is then parsed with this object as the SAX handler,
 * which relies on the base class callbacks.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class PaymentBankAccountDeleteWs extends WebServiceUtil {

    public void deleteBankAccount(final Activity activity, final BankAccount bankAccount) throws Exception {
        List<NameValuePair> postData;

        postData = new ArrayList<>();
        postData.add(new NameValuePair("requestType", "DeleteBankAccount"));
        postData.add(new NameValuePair("AccountId", Integer.toString(bankAccount.getAccountId())));
        // RentCafeAccountId is added only for accounts still in NeedsSubmission that have a
        // non-empty id; an account with status Failed, or one with an empty id, sends AccountId
        // alone.
        if (bankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NeedsSubmission &&
                bankAccount.getRentCafeAccountId() != null && bankAccount.getRentCafeAccountId().length() > 0) {
            postData.add(new NameValuePair("RentCafeAccountId", bankAccount.getRentCafeAccountId()));
        }

        String result = httpPost(activity, setUsernamePassword(activity, postData));
        if (result.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(result)), this);
        }
    }
}
