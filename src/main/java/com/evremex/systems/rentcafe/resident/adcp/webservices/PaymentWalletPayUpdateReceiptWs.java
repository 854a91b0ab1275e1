/*
 * Reports the processor's reply for a wallet payment back to the server and reads the resulting
 * receipt details. updateReceipt resets the per-call state, posts the payment amounts, the
 * tracking ids and the stored processor reply, then parses the server's XML with this object as
 * handler. Receipt ids and reference ids are indexed by the Amount text of each Receipt element.
 * getPaymentReceiptId uses those maps, together with the last-seen values, to pick one id for the
 * amount in the PaymentDetail, and the remaining getters expose flags and text read from the
 * reply.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.adcp.classes.WalletPayInfo;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.StringReader;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentWalletPayUpdateReceiptWs extends WebServiceUtil {

    private final WalletPayInfo mWalletPayInfo;
    private final PaymentDetail mPaymentDetail;

    /**
     * Values of the Receipt element being read, cleared each time a Receipt opens.
     */
    private String mReceiptId = "";
    private String mReceiptAmount = "";
    private String mPaymentReferenceId = "";
    private String mSoftDescription = "";
    private String mCustomNarrative = "";
    private boolean mIsInProgress = false;
    private boolean mWasPaymentDeclined = false;
    private boolean mHasAutopaySetup = false;
    /**
     * Starts at 1 and falls back to 1 when DueDay can't be read as a number.
     */
    private int mRentDueDay = 1;

    /**
     * Receipt ids and payment reference ids, keyed by the Amount text of their Receipt; a repeated
     * amount keeps the later id.
     */
    private HashMap<String, String> mReceipts = new HashMap<>();
    private HashMap<String, String> mPaymentReferenceIds = new HashMap<>();

    public PaymentWalletPayUpdateReceiptWs(WalletPayInfo walletPayInfo, PaymentDetail paymentDetail) {
        mWalletPayInfo = walletPayInfo;
        mPaymentDetail = paymentDetail;
    }

    public String getSoftDescription() {
        return mSoftDescription;
    }

    public String getCustomNarrative() {
        return mCustomNarrative;
    }

    public boolean isInProgress() {
        return mIsInProgress;
    }

    public boolean wasPaymentDeclined() {
        return mWasPaymentDeclined;
    }


    public boolean hasAutopaySetup() {
        return mHasAutopaySetup;
    }

    public int getRentDueDay() {
        return mRentDueDay;
    }

    public String getPaymentReceiptId() {
        // Fallback order is the receipt id for the paid amount, then the last ReceiptId seen, then
        // the reference id for the amount, then the last Payment_Reference_id seen. The key is
        // Double.toString of the amount, so 1250.0 looks up "1250.0" and matches only if the reply
        // wrote Amount that way.
        String paymentReceiptId = mReceipts.get(Double.toString(mPaymentDetail.getPaymentAmount()));
        if (paymentReceiptId == null || paymentReceiptId.length() == 0) {
            if (mReceiptId != null && mReceiptId.length() > 0) {
                paymentReceiptId = mReceiptId;
            }
        }
        if (paymentReceiptId == null || paymentReceiptId.length() == 0) {
            paymentReceiptId = mPaymentReferenceIds.get(Double.toString(mPaymentDetail.getPaymentAmount()));
        }
        if (paymentReceiptId == null || paymentReceiptId.length() == 0) {
            if (mPaymentReferenceId != null && mPaymentReferenceId.length() > 0) {
                paymentReceiptId = mPaymentReferenceId;
            }
        }
        return paymentReceiptId;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);

        if (localName.equalsIgnoreCase("Receipt")) {
            mReceiptId = "";
            mPaymentReferenceId = "";
            mReceiptAmount = "";
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if (localName.equalsIgnoreCase("ReceiptId")) {
            mReceiptId = mCurrentValue;
        } else if (localName.equalsIgnoreCase("Amount")) {
            mReceiptAmount = mCurrentValue;
            // Amount pairs with the ReceiptId read earlier in the same Receipt, so ReceiptId must
            // come first; otherwise the empty id left by the Receipt reset is stored.
            if (mReceiptAmount != null && mReceiptId != null) {
                mReceipts.put(mReceiptAmount, mReceiptId);
            }
        } else if (localName.equalsIgnoreCase("Payment_Reference_id")) {
            mPaymentReferenceId = mCurrentValue;
            // Payment_Reference_id pairs with the Amount already read, so it must follow Amount
            // within the Receipt.
            if (mReceiptAmount != null && mPaymentReferenceId != null) {
                mPaymentReferenceIds.put(mReceiptAmount, mPaymentReferenceId);
            }
        } else if (localName.equalsIgnoreCase("SoftDescriptor")) {
            try {
                // The text is URL-decoded and then passed through Common.fromHtml; any failure
                // leaves an empty string.
                mSoftDescription = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            } catch (Exception ex) {
                mSoftDescription = "";
            }
        } else if (localName.equalsIgnoreCase("CustomNarrative")) {
            try {
                mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            } catch (Exception ex) {
                mCustomNarrative = "";
            }
        } else if (localName.equalsIgnoreCase("IsInProgress")) {
            // parseBoolean ignores case, so "True" gives true and any other text, including empty,
            // gives false.
            mIsInProgress = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("WasDeclined")) {
            mWasPaymentDeclined = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("HasAutopaySetup")) {
            mHasAutopaySetup = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("DueDay")) {
            try {
                // Non-digits are dropped first, so "15th" gives 15; an empty or too-large result
                // fails to parse and the day becomes 1.
                mCurrentValue = mCurrentValue.replaceAll("[^0-9]", "");

                mRentDueDay = Integer.parseInt(mCurrentValue);
            } catch (Exception ex) {
                mRentDueDay = 1;
            }
        }
    }

    public void updateReceipt(Activity activity) throws Exception {
        String walletPayType = "";

        // Per-call values are cleared before posting; mHasAutopaySetup and mRentDueDay are not
        // reset here.
        mReceiptId = "";
        mReceiptAmount = "";
        mPaymentReferenceId = "";
        mSoftDescription = "";
        mCustomNarrative = "";
        mIsInProgress = false;
        mWasPaymentDeclined = false;

        mReceipts.clear();
        mPaymentReferenceIds.clear();

        // Both amounts use the same two-decimal US format, so 1250.0 is sent as "1250".
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        df.applyPattern("#.##");

        // Only Masterpass maps to a value, so other types send an empty walletPayType.
        switch (mWalletPayInfo.getWalletPayType()) {
            case Masterpass:
                walletPayType = "masterpass";
                break;
        }

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();

        parameters.add(new NameValuePair("requestType", "ProcessApplePayResponse"));
        // The stored processor reply is sent with its Transactions wrapper tags removed but its
        // Transaction elements kept; a null reply sends no ppResponse at all.
        if (mWalletPayInfo.getPpResponse() != null) {
            String ppResp = mWalletPayInfo.getPpResponse();
            ppResp = ppResp.replaceAll("<Transactions>", "");
            ppResp = ppResp.replaceAll("</Transactions>", "");
            parameters.add(new NameValuePair("ppResponse", ppResp));
        }
        parameters.add(new NameValuePair("paymentAmount", df.format(mPaymentDetail.getPaymentAmount())));
        parameters.add(new NameValuePair("convenienceFee", df.format(mPaymentDetail.getExtraFeeAmount())));
        // Missing log and tracking ids are sent as empty strings rather than left out.
        parameters.add(new NameValuePair("resPayLogId", mWalletPayInfo.getResPayLogId() != null ? mWalletPayInfo.getResPayLogId() : ""));
        parameters.add(new NameValuePair("trackingId", mWalletPayInfo.getTrackingId() != null ? mWalletPayInfo.getTrackingId() : ""));
        parameters.add(new NameValuePair("walletPayType", walletPayType));

        String postResult = httpPost(activity, setUsernamePassword(activity, parameters));
        // An empty reply skips parsing and leaves the values reset above.
        if (postResult.length() > 0) {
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
