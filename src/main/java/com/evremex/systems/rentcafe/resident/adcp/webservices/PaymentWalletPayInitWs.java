/*
 * Asks the server for a wallet-payment authentication token and fills a caller-supplied
 * WalletPayInfo from the XML reply. initWalletPay must run first. It stores the WalletPayInfo,
 * builds the request from the PaymentDetail, posts it and then feeds the reply to this same object
 * as a SAX handler, so the startElement and endElement callbacks write into that stored
 * WalletPayInfo. Each Token element in the reply carries a Key and a Value, held in mTokenName and
 * mTokenValue until the Token closes, where the pair is routed into WalletPayInfo.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.adcp.classes.UnpaidCharge;
import com.evremex.systems.rentcafe.resident.adcp.classes.WalletPayInfo;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentWalletPayInitWs extends WebServiceUtil {

    /**
     * Target of the parse callbacks, assigned only in initWalletPay before any parsing starts.
     */
    private WalletPayInfo mWalletPayInfo;

    /**
     * Key and Value of the Token element being read; both are cleared when a Token opens, so a
     * pair never carries over into the next Token.
     */
    private String mTokenName = "";
    private String mTokenValue = "";

    public WalletPayInfo getWalletPayInfo() {
        return mWalletPayInfo;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);

        if (localName.equalsIgnoreCase("Token")) {
            mTokenName = "";
            mTokenValue = "";
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if (localName.equalsIgnoreCase("ResPayLogId")) {
            mWalletPayInfo.setResPayLogId(mCurrentValue);
        } else if (localName.equalsIgnoreCase("TrackingId")) {
            mWalletPayInfo.setTrackingId(mCurrentValue);
        } else if (localName.equalsIgnoreCase("AuthenticationToken")) {
            mWalletPayInfo.setAuthenticationToken(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Key")) {
            mTokenName = mCurrentValue;
        } else if (localName.equalsIgnoreCase("Value")) {
            mTokenValue = mCurrentValue;
        } else if (localName.equalsIgnoreCase("Token")) {
            // A Token with an empty Key or an empty Value is dropped without touching
            // WalletPayInfo.
            if (mTokenName != null && mTokenName.length() > 0) {
                if (mTokenValue != null && mTokenValue.length() > 0) {
                    // All whitespace is removed, not just trimmed, so " Request Token " becomes
                    // "RequestToken" and matches below.
                    mTokenName = mTokenName.trim();
                    mTokenName = mTokenName.replaceAll("\\s+", "");

                    mTokenValue = mTokenValue.trim();
                    mTokenValue = mTokenValue.replaceAll("\\s+", "");

                    // RequestToken becomes the authentication token and is also kept in the token
                    // list, while PPURL is not added to the list.
                    if (mTokenName.equalsIgnoreCase("RequestToken")) {
                        mWalletPayInfo.setAuthenticationToken(mTokenValue);
                        mWalletPayInfo.getTokenList().put(mTokenName, mTokenValue);
                    } else if (mTokenName.equalsIgnoreCase("PPURL")) {
                        mWalletPayInfo.setPaymentProcessorUrl(mTokenValue);
                        // The wallet URL replaces the last path segment, so "a/b/Process" becomes
                        // "a/b/HttpPostApplePay"; with no slash lastIndx is -1 and the suffix is
                        // appended to the whole value.
                        int lastIndx = mTokenValue.lastIndexOf("/");
                        if (lastIndx >= 0 && lastIndx < mTokenValue.length()) {
                            mTokenValue = mTokenValue.substring(0, lastIndx);
                        }
                        mTokenValue = mTokenValue + "/HttpPostApplePay";
                        mWalletPayInfo.setPaymentProcessorWalletPayUrl(mTokenValue);
                    } else {
                        mWalletPayInfo.getTokenList().put(mTokenName, mTokenValue);
                    }
                }
            }
        }
    }

    public void initWalletPay(Activity activity, PaymentDetail paymentDetail, WalletPayInfo walletPayInfo) throws Exception {
        String walletPayType = "";

        mTokenName = "";
        mTokenValue = "";

        mWalletPayInfo = walletPayInfo;

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();

        // The US locale fixes '.' as the decimal separator, and "#.##" keeps at most two decimals
        // with no grouping: 1234.5 gives "1234.5", 100.0 gives "100" and 3.456 gives "3.46".
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        df.applyPattern("#.##");

        // Only Masterpass has a case, so any other payment type sends an empty walletPayType.
        switch (paymentDetail.getPaymentType()) {
            case Masterpass:
                walletPayType = "masterpass";
                break;
        }

        parameters.add(new NameValuePair("requestType", "GetApplePayAuthenticationToken"));
        parameters.add(new NameValuePair("prePayAmount", df.format(paymentDetail.getPrepaymentAmountToPay())));
        parameters.add(new NameValuePair("prePayAccountId", paymentDetail.getPrepaymentAccountId()));
        parameters.add(new NameValuePair("prePayChargeCodeId", paymentDetail.getPrepaymentChargeCodeId()));
        parameters.add(new NameValuePair("walletPayType", walletPayType));

        StringBuilder payAmounts = new StringBuilder();
        StringBuilder payCharges = new StringBuilder();

        // Builds two parallel '^'-separated lists in charge order. For example, charges (10.5, id
        // 7) and (20, id 9) give payAmounts "10.5^20" and payCharges "7^9", and no charges give
        // two empty strings.
        for (UnpaidCharge unpaidCharge : paymentDetail.getUnpaidCharges()) {
            if (payAmounts.length() > 0) {
                payAmounts.append("^");
            }
            payAmounts.append(df.format(unpaidCharge.getAmountToPay()));

            if (payCharges.length() > 0) {
                payCharges.append("^");
            }
            payCharges.append(Long.toString(unpaidCharge.getChargeId()));
        }

        parameters.add(new NameValuePair("payAmounts", payAmounts.toString()));
        parameters.add(new NameValuePair("payCharges", payCharges.toString()));

        // The total includes the extra fee, so 500 plus 2.95 sends payTotal "502.95".
        double totalToPay = paymentDetail.getPaymentAmount() + paymentDetail.getExtraFeeAmount();

        parameters.add(new NameValuePair("payTotal", df.format(totalToPay)));

        String postResult = httpPost(activity, setUsernamePassword(activity, parameters));

        // An empty reply skips parsing and leaves WalletPayInfo as the caller passed it.
        if (postResult.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            // Do not resolve external entities from the response
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = spf.newSAXParser();
            InputSource is = new InputSource(new StringReader(postResult));
            // This object is the handler, so parsing drives the startElement and endElement
            // callbacks above.
            saxParser.parse(is, this);
        }
    }
}
