/*
 * Asks the server to compute the fee for a pending payment and reads back the fee amount,
 * description and text, a fee flag, a custom narrative and the raw transaction block. A
 * PaymentDetail must be supplied through setPaymentDetail before getPaymentFee is called. That
 * method flattens the detail's amounts, charges and account data into form fields and posts them
 * with credentials. It then copies the text between the TRANSACTIONS tags verbatim and SAX-parses
 * the whole reply into the fields through endElement. Only the transaction text is reset on each
 * call; the other fields keep earlier values when a reply omits their elements.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.adcp.classes.UnpaidCharge;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentFeeGetWs extends WebServiceUtil {

    /**
     * Starts as an empty PaymentDetail so the field is not null before setPaymentDetail runs; the
     * reference passed in is stored as is.
     */
    private PaymentDetail mPaymentDetail = new PaymentDetail();
    private String mFeeDescription = "";
    private double mFeeAmount = 0.0;
    private String mFeeText = "";
    private boolean mIsPP2Fee = false;
    private String mTransactionDetails = "";
    private String mCustomNarrative = "";

    public void setPaymentDetail(PaymentDetail paymentDetail) {
        mPaymentDetail = paymentDetail;
    }

    public String getFeeDescription() {
        return mFeeDescription;
    }

    public double getFeeAmount() {
        return mFeeAmount;
    }

    public String getFeeText() {
        return mFeeText;
    }

    public boolean isPP2Fee() {
        return mIsPP2Fee;
    }

    public String getTransactionDetails() {
        return mTransactionDetails;
    }

    public String getCustomNarrative() {
        return mCustomNarrative;
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equalsIgnoreCase("FeeDesc")) {
            mFeeDescription = mCurrentValue;
        } else if (localName.equalsIgnoreCase("FeeAmnt")) {
            try {
                // Malformed text such as "12,50" falls back to 0 rather than aborting the parse.
                mFeeAmount = Double.parseDouble(mCurrentValue);
            } catch (NumberFormatException e) {
                mFeeAmount = 0;
            }
        } else if (localName.equalsIgnoreCase("FeeText")) {
            mFeeText = mCurrentValue;
        } else if (localName.equalsIgnoreCase("PPBasedFee")) {
            // Any non-empty text other than "0" counts as set, so "1" gives true, while "" or "0"
            // gives false.
            mIsPP2Fee = (mCurrentValue.length() > 0 && !mCurrentValue.equals("0"));
        } else if (localName.equalsIgnoreCase("CustomNarrative")) {
            try {
                // The text is URL-decoded as UTF-8 and HTML-stripped through Common.fromHtml; any
                // failure clears the narrative rather than keeping a stale one.
                mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            } catch (Exception e) {
                mCustomNarrative = "";
            }
        }
    }

    public void getPaymentFee(Activity activity) throws Exception {
        // Cleared first so that a reply without a TRANSACTIONS block leaves it empty rather than
        // holding the previous call's text.
        mTransactionDetails = "";
        List<NameValuePair> requestParam = new ArrayList<NameValuePair>();
        requestParam.add(new NameValuePair("requestType", "GetFeeByChargeId"));

        // Amounts are sent with a US decimal separator
        Locale currentLocale = Locale.getDefault();
        Locale.setDefault(new Locale("en", "US"));
        // The pattern rounds to at most two decimals and drops trailing zeros: 100.0 gives "100",
        // 12.5 gives "12.5" and 3.456 gives "3.46". Its symbols are fixed when it is built under
        // the temporary en_US default, so it keeps a period separator for every later use in this
        // method, after the default is restored.
        DecimalFormat formatter = new DecimalFormat("#.##");

        requestParam.add(new NameValuePair("Amount", formatter.format(mPaymentDetail.getPaymentAmount())));

        // Restored right after the formatter is built so the rest of the app sees the user's
        // locale again.
        Locale.setDefault(currentLocale);
        // ACH sends "0"; credit, debit and any other type send "1".
        requestParam.add(new NameValuePair("IsCC", (mPaymentDetail.getPaymentType() == Common.PaymentType.ACH ? "0" : "1")));
        // This request always describes a one-time payment.
        requestParam.add(new NameValuePair("IsRecur", "0"));
        requestParam.add(new NameValuePair("prePayAmount", formatter.format(mPaymentDetail.getPrepaymentAmountToPay())));
        requestParam.add(new NameValuePair("prePayAccountId", mPaymentDetail.getPrepaymentAccountId()));
        requestParam.add(new NameValuePair("prePayChargeCodeId", mPaymentDetail.getPrepaymentChargeCodeId()));

        StringBuilder amounts = new StringBuilder();
        StringBuilder charges = new StringBuilder();
        StringBuilder chargeTypes = new StringBuilder();
        // Builds three parallel "^"-joined lists in charge order, so position n in each list
        // refers to the same charge. For example, charges 101 at 50.0 and 102 at 25.5 give
        // payAmounts "50^25.5" and payCharges "101^102". With no unpaid charges all three lists
        // are empty strings.
        for (UnpaidCharge unpaidCharge : mPaymentDetail.getUnpaidCharges()) {
            // The separator is added before every item but the first, so no leading or trailing
            // "^" is sent.
            if (amounts.length() > 0) {
                amounts.append("^");
            }
            amounts.append(formatter.format(unpaidCharge.getAmountToPay()));
            if (charges.length() > 0) {
                charges.append("^");
            }
            charges.append(Long.toString(unpaidCharge.getChargeId()));
            if (chargeTypes.length() > 0) {
                chargeTypes.append("^");
            }
            chargeTypes.append(unpaidCharge.getTypeId());
        }
        requestParam.add(new NameValuePair("payAmounts", amounts.toString()));
        requestParam.add(new NameValuePair("payCharges", charges.toString()));
        requestParam.add(new NameValuePair("payChargeTypeIds", chargeTypes.toString()));
        requestParam.add(new NameValuePair("accountId", mPaymentDetail.getPaymentAccountId()));
        requestParam.add(new NameValuePair("accountDesc", mPaymentDetail.getPaymentAccountDescription()));
        String cardType = "";
        // Maps the payment type to the payType code; any type other than the three listed leaves
        // it empty.
        switch (mPaymentDetail.getPaymentType()) {
            case ACH:
                cardType = "ach";
                break;
            case CreditCard:
                cardType = "cc";
                break;
            case DebitCard:
                cardType = "db";
                break;
            default:
                // There is no default
                break;
        }
        requestParam.add(new NameValuePair("payType", cardType));
        // cardType carries the account's own type string, separate from the payType code above.
        requestParam.add(new NameValuePair("cardType", mPaymentDetail.getPaymentAccountType()));

        String clientResponse = httpPost(activity,
                WebServiceUtil.setUsernamePassword(activity, requestParam));
        if (clientResponse.length() > 0) {
            // The transaction block is cut from the raw text before parsing, so any markup inside
            // it is kept untouched.
            int startIndex = clientResponse.indexOf("<TRANSACTIONS>");
            int endIndex = clientResponse.indexOf("</TRANSACTIONS>");
            if (startIndex >= 0 && startIndex < clientResponse.length() && endIndex >= 0 && endIndex < clientResponse.length()) {
                // Skips the 14 characters of "<TRANSACTIONS>" so that the substring starts at the
                // block's content.
                startIndex += 14;
                mTransactionDetails = clientResponse.substring(startIndex, endIndex);
            }
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Needed so that localName is filled for endElement's matches.
            spf.setNamespaceAware(true);
            SAXParser saxParser = spf.newSAXParser();
            saxParser.parse(new InputSource(new StringReader(clientResponse)),
                    this);
        }
    }
}
