/*
 * Posts the wallet redirect request straight to the payment processor URL held in WalletPayInfo,
 * then judges the reply by scanning its text rather than parsing it as XML. The request carries
 * fixed type and platform values, the app name and an allow-listed subset of the token list. A
 * non-empty reply is stored in mPpResponse and counts as success unless its first Status text
 * contains "error". The first Message text, if there is one, goes into mErrorMessage.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.adcp.classes.WalletPayInfo;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PaymentWalletPayRedirectWs extends WebServiceUtil {

    /**
     * Set only when a non-empty reply arrives, so reading it before getWalletPayRedirect gives
     * false.
     */
    private boolean mIsSuccessful = false;

    private String mPpResponse = "";

    public boolean isSuccessful() {
        return mIsSuccessful;
    }

    public String getPpResponse() {
        return mPpResponse;
    }

    public void getWalletPayRedirect(Context context, WalletPayInfo walletPayInfo) throws Exception {
        mPpResponse = "";

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();

        parameters.add(new NameValuePair("PAYMENT_TYPE_FORCE", "MASTERPASSPAYMENT"));
        parameters.add(new NameValuePair("Platform", "android"));
        parameters.add(new NameValuePair("AppName", Common.getMasterpassAppName(context)));

        Set<String> tokens = walletPayInfo.getTokenList().keySet();
        for (String key : tokens) {
            if (key == null || key.length() == 0) {
                continue;
            }

            String value = walletPayInfo.getTokenList().get(key);
            if (value == null || value.length() == 0) {
                continue;
            }

            // The allow-list is compared ignoring case; entries with an empty key or value were
            // already skipped above.
            if (key.equalsIgnoreCase("CompanyCode")
                    || key.equalsIgnoreCase("KeyVersion")
                    || key.equalsIgnoreCase("RequestToken")
                    || key.equalsIgnoreCase("TransactionId")
                    || key.equalsIgnoreCase("CARD_INFO_KEY")
                    || key.equalsIgnoreCase("CARD_INFO_KEY_VERSION")) {
                parameters.add(new NameValuePair(key, value));
            }
        }

        String postResult = httpPost(context, walletPayInfo.getPaymentProcessorUrl(), parameters, false);
        if (postResult.length() > 0) {
            mPpResponse = postResult;
            mIsSuccessful = true;
            if (postResult.contains("<Status>") && postResult.contains("</Status>")
                    && postResult.indexOf("<Status>") < postResult.length()
                    && postResult.indexOf("</Status>") < postResult.length()) {
                // Takes the text between the first <Status> and the next </Status>. For example,
                // "<Status>Error</Status>" gives "Error", which lower-cases to contain "error" and
                // clears success.
                String status = postResult.substring(postResult.indexOf("<Status>") + "<Status>".length());
                if (status.contains("</Status>")) {
                    status = status.substring(0, status.indexOf("</Status>"));
                }
                if (status.toLowerCase().contains("error")) {
                    mIsSuccessful = false;
                } else {
                    mIsSuccessful = true;
                }
            }
            if (postResult.contains("<Message>") && postResult.contains("</Message>")
                    && postResult.indexOf("<Message>") < postResult.length()
                    && postResult.indexOf("</Message>") < postResult.length()) {
                // The Message text is stored whatever the status, so it can also be set on a
                // successful reply.
                mErrorMessage = postResult.substring(postResult.indexOf("<Message>") + "<Message>".length());
                if (mErrorMessage.contains("</Message>")) {
                    mErrorMessage = mErrorMessage.substring(0, mErrorMessage.indexOf("</Message>"));
                }
            }
        }
    }
}
