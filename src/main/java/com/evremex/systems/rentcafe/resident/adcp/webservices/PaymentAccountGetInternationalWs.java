/*
 * Fetches the details of one international bank account from the web service and writes them into
 * a BankAccount supplied by the caller. getInternationalPaymentAccount stores that object, sends
 * its id as AccountId in a GetPayAccountInternational request, and parses the XML reply with this
 * object as SAX handler. endElement copies each leaf value into the stored account. When the
 * BankAccount element closes, it adds the country code from the resident profile, looked up
 * through the Activity given to the constructor.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentAccountGetInternationalWs extends WebServiceUtil {
    /**
     * Used both for the request credentials and for the profile lookup during parsing.
     */
    private final Activity mActivity;
    /**
     * Caller-owned account being filled. endElement writes into it, so it must be set first, which
     * getInternationalPaymentAccount does before parsing.
     */
    private BankAccount mBankAccount;

    public BankAccount getBankAccount() {
        return mBankAccount;
    }

    public PaymentAccountGetInternationalWs(Activity context) {
        super();
        mActivity = context;
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

        super.endElement(namespaceURI, localName, qName);

        // An id that fails to parse as an int becomes 0 instead of stopping the parse.
        if (localName.equalsIgnoreCase("hMy")) {
            try {
                mBankAccount.setAccountId(Integer.parseInt(mCurrentValue));
            } catch (NumberFormatException e) {
                mBankAccount.setAccountId(0);
            }
        } else if (localName.equalsIgnoreCase("sName")) {
            mBankAccount.setAccountHolderName(mCurrentValue);
        } else if (localName.equalsIgnoreCase("sTransit")) {
            mBankAccount.setTransitNumber(mCurrentValue);
        } else if (localName.equalsIgnoreCase("sAcct")) {
            // The same raw number is stored as both the unmasked and the displayed account number.
            mBankAccount.setAccountNumberUnmasked(mCurrentValue);
            mBankAccount.setAccountNumber(mCurrentValue);
        } else if (localName.equalsIgnoreCase("bSavings")) {
            // Only the exact text "0" means checking; any other value, including "1" or an empty
            // string, gives a savings account.
            if (mCurrentValue.equals("0")) {
                mBankAccount.setAccountType(Common.PaymentBankAccountType.Checking);
            } else {
                mBankAccount.setAccountType(Common.PaymentBankAccountType.Saving);
            }
        } else if (localName.equalsIgnoreCase("sBankName")) {
            mBankAccount.setBankName(mCurrentValue);
        } else if (localName.equalsIgnoreCase("sNotes")) {
            mBankAccount.setNotes(mCurrentValue);
        } else if (localName.equalsIgnoreCase("sInstitution")) {
            mBankAccount.setInstitutionNumber(mCurrentValue);
        } else if (localName.equalsIgnoreCase("BankAccount")) {
            // Runs when the account element closes, after its child values have been read.
            ResidentProfile profile = Common.getResidentProfile(mActivity);
            mBankAccount.setCountryCode(profile.getCountryCode());
        }
    }

    public void getInternationalPaymentAccount(BankAccount bankAccount) throws Exception {
        mBankAccount = bankAccount;

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("requestType", "GetPayAccountInternational"));
        // The caller's account id selects which account to fetch, and the reply is written back
        // into that same object.
        params.add(new NameValuePair("AccountId", Integer.toString(mBankAccount.getAccountId())));

        params = setUsernamePassword(mActivity, params);

        String result = httpPost(mActivity, params);

        if (result.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            InputSource inputSource = new InputSource(new StringReader(result));
            parser.parse(inputSource, this);
        }
    }
}
