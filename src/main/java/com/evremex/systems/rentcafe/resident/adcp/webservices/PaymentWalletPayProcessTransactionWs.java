/*
 * Sends the wallet payment authorization request and records the reply both as raw text and as
 * parsed fields in the WalletPayInfo given to the constructor. processTransaction builds the
 * request from WalletPayInfo's wallet type, its payment token and an allow-listed subset of its
 * token list. It posts the request, keeps the raw reply in mPpResponse and then parses it with
 * this object as the SAX handler. During parsing, mTransaction shows whether the parser is inside
 * a Transaction element: general status fields go to WalletPayInfo, and per-transaction fields go
 * to the receipt being built, which is appended when its element closes.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.appclasses.WalletPay;
import com.evremex.systems.rentcafe.resident.adcp.classes.WalletPayInfo;
import com.evremex.systems.rentcafe.resident.adcp.classes.WalletPayPaymentProcessorReceipt;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentWalletPayProcessTransactionWs extends WebServiceUtil {

    private final WalletPayInfo mWalletPayInfo;

    /**
     * Raw reply text; it is reset to empty at the start of each call and stays empty when the
     * reply is empty.
     */
    private String mPpResponse = "";

    /**
     * Receipt for the Transaction element currently open, or null outside one.
     */
    private WalletPayPaymentProcessorReceipt mTransaction = null;

    public PaymentWalletPayProcessTransactionWs(WalletPayInfo walletPayInfo) {
        mWalletPayInfo = walletPayInfo;
    }

    public String getPpResponse() {
        return mPpResponse;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);

        // Opening Transactions clears the list, so a repeat parse replaces earlier receipts rather
        // than adding to them.
        if (localName.equalsIgnoreCase("Transactions")) {
            // Clean Transactions list!
            mWalletPayInfo.getPpTransactions().clear();
        } else if (localName.equalsIgnoreCase("Transaction")) {
            mTransaction = new WalletPayPaymentProcessorReceipt();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if (localName.equalsIgnoreCase("TimeStamp")) {
            mWalletPayInfo.setPpTimeStamp(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Status")) {
            if (mTransaction == null) {
                // General status
                mWalletPayInfo.setPpStatus(mCurrentValue);
            } else {
                // Status of the current transaction
                mTransaction.setStatus(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("StatusCode")) {
            mWalletPayInfo.setPpStatusCode(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Message")) {
            mWalletPayInfo.setPpMessage(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Transaction")) {
            // Closing a Transaction adds its receipt and resets mTransaction to null, so a later
            // Status again counts as the general status.
            if (mTransaction != null) {
                mWalletPayInfo.getPpTransactions().add(mTransaction);
            }
            mTransaction = null;
        } else if (localName.equalsIgnoreCase("TransactionId")) {
            // TransactionId, PaymentReferenceId and RequestId write to mTransaction, so they rely
            // on appearing inside a Transaction element.
            mTransaction.setTransactionId(mCurrentValue);
        } else if (localName.equalsIgnoreCase("PaymentReferenceId")) {
            mTransaction.setPaymentReferenceId(mCurrentValue);
        } else if (localName.equalsIgnoreCase("RequestId")) {
            mTransaction.setRequestId(mCurrentValue);
        }
    }

    public void processTransaction(Activity activity) throws Exception {
        String walletPayType = "";

        mPpResponse = "";

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();

        // Only Masterpass maps to a value; for other types PAYMENT_TYPE and CARD_SOURCE are sent
        // empty.
        switch (mWalletPayInfo.getWalletPayType()) {
            case Masterpass:
                walletPayType = "MASTER_PASS";
                break;
        }

        parameters.add(new NameValuePair("RequestType", "PAYMENT"));
        parameters.add(new NameValuePair("RequestCode", "PAYMENT_AUTHORIZE"));
        parameters.add(new NameValuePair("RequestVersion", "1"));
        parameters.add(new NameValuePair("PAYMENT_TYPE", walletPayType));
        parameters.add(new NameValuePair("CARD_SOURCE", walletPayType));
        parameters.add(new NameValuePair("PAYMENT_APP", WalletPay.getWalletPayAppName(activity)));

        // PAYMENT_TOKEN is sent only when it is non-empty.
        if (mWalletPayInfo.getPaymentToken() != null && mWalletPayInfo.getPaymentToken().length() > 0) {
            parameters.add(new NameValuePair("PAYMENT_TOKEN", mWalletPayInfo.getPaymentToken()));
        }

        // Only entries with a non-empty key and value, whose key matches the list below ignoring
        // case, are forwarded, and each key keeps its stored spelling.
        Set<String> tokens = mWalletPayInfo.getTokenList().keySet();
        for (String key : tokens) {
            if (key == null || key.length() == 0) {
                continue;
            }

            String value = mWalletPayInfo.getTokenList().get(key);
            if (value == null || value.length() == 0) {
                continue;
            }

            if (key.equalsIgnoreCase("CompanyCode")
                    || key.equalsIgnoreCase("KeyVersion")
                    || key.equalsIgnoreCase("RequestToken")
                    || key.equalsIgnoreCase("CheckoutResourceURL")
                    || key.equalsIgnoreCase("TransactionID")
                    || key.equalsIgnoreCase("CartID")
                    || key.equalsIgnoreCase("PairingTransactionID")
                    || key.equalsIgnoreCase("PairingUserID")) {
                parameters.add(new NameValuePair(key, value));
            }
        }

        // mPpResponse is set before parsing, so it holds the reply even if parsing then throws.
        String postResult = httpPost(activity, setUsernamePassword(activity, parameters));
        if (postResult.length() > 0) {
            mPpResponse = postResult;

            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            // Do not resolve external entities from the response
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = spf.newSAXParser();
            InputSource is = new InputSource(new StringReader(postResult));
            saxParser.parse(is, this);
        }
    }
}
