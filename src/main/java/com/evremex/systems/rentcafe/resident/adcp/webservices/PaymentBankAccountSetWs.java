/*
 * Saves a bank account by posting an AddBankAccount request built from the BankAccount's fields.
 * The reply is parsed with this object as the SAX handler, so endElement can record whether the
 * server reports bank account verification as enabled. Read isUsingAchVerification only after
 * setBankAccount returns.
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
import org.xml.sax.SAXException;

public class PaymentBankAccountSetWs extends WebServiceUtil {
    private boolean mIsUsingAchVerification = false;

    public boolean isUsingAchVerification() {
        return mIsUsingAchVerification;
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // Boolean.parseBoolean gives true only for "true" in any case; any other text, including
        // "1", sets false.
        if (localName.equalsIgnoreCase("isBankAccountVerificationEnabled")) {
            mIsUsingAchVerification = Boolean.parseBoolean(mCurrentValue);
        }
    }

    public void setBankAccount(final Activity activity, final BankAccount bankAccount) throws Exception {
        List<NameValuePair> postData;

        postData = new ArrayList<>();
        postData.add(new NameValuePair("requestType", "AddBankAccount"));
        // An account id of 0 or less is sent as an empty string for both AccountId and ACHDataId;
        // id 0 gives "" for both, and id 57 gives "57" for both.
        postData.add(new NameValuePair("AccountId", bankAccount.getAccountId() > 0 ? Integer.toString(bankAccount.getAccountId()) : ""));
        postData.add(new NameValuePair("ACHDataId", bankAccount.getAccountId() > 0 ? Integer.toString(bankAccount.getAccountId()) : ""));
        postData.add(new NameValuePair("AccountName", bankAccount.getAccountHolderName()));
        postData.add(new NameValuePair("AccountNumber", bankAccount.getAccountNumberUnmasked()));
        // The default flag is sent as "1" or "0".
        postData.add(new NameValuePair("IsDefault", bankAccount.isDefault() ? "1" : "0"));
        // The optional routing, institution, transit, bank name and notes fields are sent only
        // when non-null and non-empty, so a blank value for them is never posted.
        if (bankAccount.getRoutingNumber() != null && bankAccount.getRoutingNumber().length() > 0) {
            postData.add(new NameValuePair("RoutingNumber", bankAccount.getRoutingNumber()));
        }
        // AccountType is sent as "0" for Checking and "1" for any other type, and is left out when
        // the type is null.
        if (bankAccount.getAccountType() != null)
            postData.add(new NameValuePair("AccountType", bankAccount.getAccountType() == Common.PaymentBankAccountType.Checking ? "0" : "1"));
        if (bankAccount.getInstitutionNumber() != null && bankAccount.getInstitutionNumber().length() > 0) {
            postData.add(new NameValuePair("InstitutionNumber", bankAccount.getInstitutionNumber()));
        }
        if (bankAccount.getTransitNumber() != null && bankAccount.getTransitNumber().length() > 0) {
            postData.add(new NameValuePair("TransitNumber", bankAccount.getTransitNumber()));
        }
        if (bankAccount.getBankName() != null && bankAccount.getBankName().length() > 0) {
            postData.add(new NameValuePair("BankName", bankAccount.getBankName()));
        }
        if (bankAccount.getNotes() != null && bankAccount.getNotes().length() > 0) {
            postData.add(new NameValuePair("Notes", bankAccount.getNotes()));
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
