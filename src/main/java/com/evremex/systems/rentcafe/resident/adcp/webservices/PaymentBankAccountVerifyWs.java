/*
 * Verifies a bank account by posting a VerifyBankAccount request with the account's numeric id and
 * an amount. Any non-empty reply is then parsed with this object as the SAX handler.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.BankAccount;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class PaymentBankAccountVerifyWs extends WebServiceUtil {

    public void verifyBankAccount(final Activity activity, final BankAccount bankAccount, final double amount) throws Exception {
        List<NameValuePair> postData;
        // The US-locale formatter keeps a period as the decimal separator whatever the device
        // locale is. Pattern #.## keeps at most two decimals and drops trailing zeros, so 1.0
        // becomes "1", and 0.125 rounds to "0.12" under DecimalFormat's default HALF_EVEN mode.
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        formatter.applyPattern("#.##");

        postData = new ArrayList<>();
        postData.add(new NameValuePair("requestType", "VerifyBankAccount"));
        postData.add(new NameValuePair("AccountId", Integer.toString(bankAccount.getAccountId())));
        postData.add(new NameValuePair("Amount", formatter.format(amount)));

        String result = httpPost(activity, setUsernamePassword(activity, postData));
        if (result.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(result)), this);
        }
    }
}
