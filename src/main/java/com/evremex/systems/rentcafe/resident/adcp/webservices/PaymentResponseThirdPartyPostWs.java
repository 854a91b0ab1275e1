/*
 * Reports the outcome of a third-party payment to the server and reads back the receipt. The
 * caller stores the provider's response and the payment detail through the two setters, then calls
 * setThirdPartyResponse. That method builds a PostPaymentResponse request from both objects, posts
 * it, and parses the reply with this object as the handler. endElement extracts the receipt id,
 * soft descriptor and custom narrative, which the getters then return.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evremex.systems.rentcafe.resident.adcp.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.adcp.classes.PaymentResponseThirdParty;
import com.evremex.systems.rentcafe.resident.adcp.classes.UnpaidCharge;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentResponseThirdPartyPostWs extends WebServiceUtil {

    /**
     * Both fields start as new empty objects, so calling setThirdPartyResponse before the setters
     * sends whatever those default objects hold.
     */
    private PaymentResponseThirdParty mPaymentResponse = new PaymentResponseThirdParty();

    private PaymentDetail mPaymentDetail = new PaymentDetail();

    private String mReceiptId = "";

    private String mSoftDescriptor = "";

    private String mCustomNarrative = "";

    public void setThirdPartyPaymentResponse(final PaymentResponseThirdParty thirdPartyResponse) {
        mPaymentResponse = thirdPartyResponse;
    }

    public void setPaymentDetail(final PaymentDetail paymentDetail) {
        mPaymentDetail = paymentDetail;
    }

    public String getReceiptId() {
        return mReceiptId;
    }

    public String getSoftDescriptor() { return mSoftDescriptor; }

    public String getCustomNarrative() {
        return mCustomNarrative;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // The base endElement runs first. Element names match ignoring case, and any other element
        // is ignored.
        if (localName.equalsIgnoreCase("ReceiptId")) {
            mReceiptId = mCurrentValue;
        }
        else if (localName.equalsIgnoreCase("SoftDescriptor")) {
            mSoftDescriptor = mCurrentValue;
        } else if (localName.equalsIgnoreCase("CustomNarrative")) {
            try {
                // The text is URL-decoded as UTF-8 and then turned into a string through
                // Common.fromHtml. On any failure the narrative is empty.
                mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            } catch (Exception e) {
                mCustomNarrative = "";
            }
        }
    }

    public void setThirdPartyResponse(final Activity context) throws Exception {
        final List<NameValuePair> nameValuePairs = new ArrayList<>();

        // US formatting with the pattern "#.##" writes at most two decimals, uses a dot as the
        // separator, and adds no grouping or trailing zeros: 100.0 gives "100", 12.5 gives "12.5",
        // 12.456 gives "12.46" and 1234.5 gives "1234.5".
        DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getNumberInstance(Locale.US);
        decimalFormat.applyPattern("#.##");
        Locale.getDefault();
        // This changes the default locale for the whole process, not only for this request.
        Locale.setDefault(new Locale("en", "US"));

        nameValuePairs.add(new NameValuePair("requestType", "PostPaymentResponse"));
        nameValuePairs.add(new NameValuePair("TransId", mPaymentResponse.getTransId()));
        nameValuePairs.add(new NameValuePair("LogId", mPaymentResponse.getLogId()));
        nameValuePairs.add(new NameValuePair("TranStatus", mPaymentResponse.getTranStatus()));
        nameValuePairs.add(new NameValuePair("ProviderName", mPaymentResponse.getProvider()));
        nameValuePairs.add(new NameValuePair("CartId", mPaymentResponse.getCartId()));

        nameValuePairs.add(new NameValuePair("payId", mPaymentDetail.getPaymentAccountId()));
        nameValuePairs.add(new NameValuePair("TotAmt", mPaymentResponse.getTotAmt()));
        nameValuePairs.add(new NameValuePair("FeeAmt", mPaymentResponse.getFeeAmt()));

        nameValuePairs.add(new NameValuePair("prePayAmount", decimalFormat.format(mPaymentDetail.getPrepaymentAmountToPay())));
        nameValuePairs.add(new NameValuePair("prePayAccountId", mPaymentDetail.getPrepaymentAccountId()));
        nameValuePairs.add(new NameValuePair("prePayChargeCodeId", mPaymentDetail.getPrepaymentChargeCodeId()));

        // Per-charge values are sent as "^"-separated lists
        final StringBuilder amounts = new StringBuilder();
        final StringBuilder charges = new StringBuilder();
        final StringBuilder typeIds = new StringBuilder();
        final StringBuilder chargeAmount = new StringBuilder();
        final StringBuilder descriptions = new StringBuilder();
        // Each pass adds one entry to each list, with "^" only before entries after the first, so
        // index i of every list refers to the same charge. Two charges paying 50 and 25.5 with ids
        // 11 and 12 give payAmounts "50^25.5" and payCharges "11^12". With no charges, every list
        // is an empty string.
        for (UnpaidCharge charge : mPaymentDetail.getUnpaidCharges()) {
            if (amounts.length() > 0) {
                amounts.append("^");
            }
            amounts.append(decimalFormat.format(charge.getAmountToPay()));

            if (charges.length() > 0) {
                charges.append("^");
            }
            charges.append(Long.toString(charge.getChargeId()));

            if (typeIds.length() > 0) {
                typeIds.append("^");
            }
            // Type ids, total amounts and notes are appended as they are, not through
            // decimalFormat.
            typeIds.append(charge.getTypeId());

            if (chargeAmount.length() > 0) {
                chargeAmount.append("^");
            }
            chargeAmount.append(charge.getTotalAmount());

            if (descriptions.length() > 0) {
                descriptions.append("^");
            }
            descriptions.append(charge.getNotes());
        }
        nameValuePairs.add(new NameValuePair("payChargeDescs", descriptions.toString()));
        nameValuePairs.add(new NameValuePair("payChargeAmounts", chargeAmount.toString()));
        nameValuePairs.add(new NameValuePair("payAmounts", amounts.toString()));
        nameValuePairs.add(new NameValuePair("payCharges", charges.toString()));
        nameValuePairs.add(new NameValuePair("payChargeTypeIds", typeIds.toString()));

        nameValuePairs.add(new NameValuePair("convFee", decimalFormat.format(mPaymentDetail.getExtraFeeAmount())));
        nameValuePairs.add(new NameValuePair("isPP2", mPaymentDetail.isPP2Fee() ? "1" : "0"));

        // This is a cross-check: the prepayment plus each charge's amount to pay should equal the
        // selected payment amount (e.g. 10 + 50 + 25.5 = 85.5). A difference is only logged to
        // Crashlytics, and the request is still sent.
        double paymentAmount = mPaymentDetail.getPrepaymentAmountToPay();
        for (UnpaidCharge charge : mPaymentDetail.getUnpaidCharges()) {
            paymentAmount += charge.getAmountToPay();
        }
        if (paymentAmount != mPaymentDetail.getPaymentAmount())
        {
            // Failures while logging are caught, so they cannot stop the payment post.
            try {
                String s1 = String.format("PaymentMakeOneTimeWS: miss matching payment amount. Calculated: %s. Selected: %s. Difference: %s", paymentAmount, mPaymentDetail.getPaymentAmount(), paymentAmount - mPaymentDetail.getPaymentAmount());
                FirebaseCrashlytics.getInstance().log(s1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The total sent is the selected payment amount plus the extra fee: 85.5 + 2.5 is
        // formatted as "88".
        nameValuePairs.add(new NameValuePair("payTotal", decimalFormat.format(mPaymentDetail.getPaymentAmount() + mPaymentDetail.getExtraFeeAmount())));

        nameValuePairs.add(new NameValuePair("emailPayAccount", mPaymentDetail.getPaymentAccountEmail()));

        // Transaction details are sent URL-encoded, and only when non-null and non-empty;
        // otherwise the parameter is left out.
        if (mPaymentDetail.getTransactionDetails() != null && mPaymentDetail.getTransactionDetails().length() > 0) {
            nameValuePairs.add(new NameValuePair("transactionDetails", URLEncoder.encode(mPaymentDetail.getTransactionDetails(), "UTF-8")));
        }

        String xml = httpPost(context, setUsernamePassword(context, nameValuePairs));

        // An empty reply skips parsing, which leaves the receipt id, descriptor and narrative at
        // their previous values.
        if (xml.length() > 0) {
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            saxPF.setNamespaceAware(true);
            SAXParser parser = saxPF.newSAXParser();

            parser.parse(new InputSource(new StringReader(xml)), this);
        }
    }
}
