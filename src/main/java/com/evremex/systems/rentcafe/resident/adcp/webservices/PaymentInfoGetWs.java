/*
 * Fetches the resident's account and payment settings, exposed through getters: a balance, an
 * auto-pay total, many per-method and per-gateway permission flags, a custom narrative and a
 * currency code. accountInfoGet posts a GetAccountInfo request with credentials. When the reply is
 * non-empty it SAX-parses it with this object as handler, and endElement maps each known element
 * name, compared ignoring case, onto one field. Unknown elements are ignored, and fields whose
 * elements are absent keep their defaults, so an empty reply reads as zero amounts with every
 * permission off. Call accountInfoGet before reading the getters.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentInfoGetWs extends WebServiceUtil {

    /**
     * The amounts default to 0.0 and change only when their element appears.
     */
    private double mAccountBalance = 0.0;
    private double mMonthlyAutoPayAmount = 0.0;
    /**
     * Every flag starts false, so a capability stays off unless the reply turns it on.
     */
    private boolean mIsOneTimeAchEnabled = false;
    private boolean mIsOneTimeCreditCardEnabled = false;
    private boolean mIsOneTimeDebitCardEnabled = false;
    private boolean mIsRecurringAchEnabled = false;
    private boolean mIsRecurringCreditCardEnabled = false;
    private boolean mIsRecurringDebitCardEnabled = false;
    /**
     * The third-party and per-gateway flags are independent of the per-method flags above; each
     * one is read from its own Allow element.
     */
    private boolean mIsThirdPartyPaymentEnabled = false;
    private boolean mIsWorldPayEnabled = false;
    private boolean mIsSagePayEnabled = false;
    private boolean mIsPayPalEnabled = false;
    private boolean mIsCCAvenueEnabled = false;
    private boolean mIsEMSPAYEnabled = false;
    private boolean mIsUAEPGSEnabled = false;
    private boolean mIsMPGSEnabled = false;
    /**
     * Set from the IsResLedgerAllowed element, not from an element with a matching name.
     */
    private boolean mShouldShowRecentActivity = false;
    private boolean mIsAchPaymentEnabled = false;
    private boolean mIsCreditCardPaymentEnabled = false;
    private boolean mIsDebitCardPaymentEnabled = false;
    private boolean mCanAddBankAccount = false;
    private boolean mCanAddCreditCardAccount = false;
    private boolean mCanAddDebitCardAccount = false;
    private boolean mIsUsingPaymentManager = false;
    private boolean mIsUsingPWIO = false;
    /**
     * Both strings stay empty when their elements are missing.
     */
    private String mCustomNarrative = "";
    private String mCurrencyCode = "";

    public PaymentInfoGetWs() {
        super();
    }

    public double getAccountBalance() {
        return mAccountBalance;
    }

    public double getMonthlyAutoPayAmount() {
        return mMonthlyAutoPayAmount;
    }

    public boolean isOneTimeAchEnabled() {
        return mIsOneTimeAchEnabled;
    }

    public boolean isOneTimeCreditCardEnabled() {
        return mIsOneTimeCreditCardEnabled;
    }

    public boolean isOneTimeDebitCardEnabled() {
        return mIsOneTimeDebitCardEnabled;
    }

    public boolean isRecurringAchEnabled() {
        return mIsRecurringAchEnabled;
    }

    public boolean isRecurringCreditCardEnabled() {
        return mIsRecurringCreditCardEnabled;
    }

    public boolean isRecurringDebitCardEnabled() {
        return mIsRecurringDebitCardEnabled;
    }

    public boolean isThirdPartyPaymentEnabled() {
        return mIsThirdPartyPaymentEnabled;
    }

    public boolean isWorldPayEnabled() {
        return mIsWorldPayEnabled;
    }

    public boolean isSagePayEnabled() {
        return mIsSagePayEnabled;
    }

    public boolean isPayPalEnabled() {
        return mIsPayPalEnabled;
    }

    public boolean isCCAvenueEnabled() {
        return mIsCCAvenueEnabled;
    }

    public boolean isEMSPayEnabled() {
        return mIsEMSPAYEnabled;
    }

    public boolean isUAEPGSEnabled() {
        return mIsUAEPGSEnabled;
    }

    public boolean isMPGSEnabled() {
        return mIsMPGSEnabled;
    }

    public boolean isAchPaymentEnabled() {
        return mIsAchPaymentEnabled;
    }

    public boolean isCreditCardPaymentEnabled() {
        return mIsCreditCardPaymentEnabled;
    }

    public boolean isDebitCardPaymentEnabled() {
        return mIsDebitCardPaymentEnabled;
    }

    public boolean shouldShowPaymentRecentActivity() {
        return mShouldShowRecentActivity;
    }

    public boolean canAddBankAccount() {
        return mCanAddBankAccount;
    }

    public boolean canAddCreditCardAccount() {
        return mCanAddCreditCardAccount;
    }

    public boolean canAddDebitCardAccount() {
        return mCanAddDebitCardAccount;
    }

    public boolean isUsingPaymentManager() {
        return mIsUsingPaymentManager;
    }

    public boolean isUsingPWIO() {
        return mIsUsingPWIO;
    }

    public String getCustomNarrative() {
        return mCustomNarrative;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // The base handler runs before any of the mCurrentValue reads below.
        super.endElement(uri, localName, qName);
        if (localName.equalsIgnoreCase("AccountBalance")) {
            try {
                // Unparsable text such as "1,200.00" resets the balance to 0 rather than keeping
                // an earlier value or aborting the parse.
                mAccountBalance = Double.parseDouble(mCurrentValue);
            } catch (NumberFormatException e) {
                mAccountBalance = 0;
            }
        } else if (localName.equalsIgnoreCase("MonthlyAutoPays")) {
            try {
                // Fed by the MonthlyAutoPays element, with the same fall-back to 0.
                mMonthlyAutoPayAmount = Double.parseDouble(mCurrentValue);
            } catch (NumberFormatException e) {
                mMonthlyAutoPayAmount = 0;
            }
        } else if (localName.equalsIgnoreCase("IsACHOneTimeAllowed")) {
            // Each Boolean.parseBoolean flag is true only for "true" in any letter case; "1",
            // "yes" or empty text gives false.
            mIsOneTimeAchEnabled = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsACHRecurringAllowed")) {
            mIsRecurringAchEnabled = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsCCOneTimeAllowed")) {
            mIsOneTimeCreditCardEnabled = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsCCRecurringAllowed")) {
            mIsRecurringCreditCardEnabled = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsDBOneTimeAllowed")) {
            mIsOneTimeDebitCardEnabled = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsDBRecurringAllowed")) {
            mIsRecurringDebitCardEnabled = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsACHPaymentAllowed")) {
            mIsAchPaymentEnabled = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsCCPaymentAllowed")) {
            mIsCreditCardPaymentEnabled = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsDBPaymentAllowed")) {
            mIsDebitCardPaymentEnabled = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsResLedgerAllowed")) {
            // Parsed with Formatter.fromStringToBoolean instead of Boolean.parseBoolean, so this
            // flag follows that helper's rules rather than the "true"-only rule the other flags
            // use.
            mShouldShowRecentActivity = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("AllowThirdPartyPayment")) {
            mIsThirdPartyPaymentEnabled = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("AllowWorldPayPayment")) {
            mIsWorldPayEnabled = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("AllowSagePayPayment")) {
            mIsSagePayEnabled = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("AllowPayPalPayment")) {
            mIsPayPalEnabled = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("AllowCCAvenuePayment")) {
            mIsCCAvenueEnabled = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("AllowEMSPayment")) {
            // The element is named AllowEMSPayment, while the field and the getter use EMSPAY and
            // EMSPay.
            mIsEMSPAYEnabled = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("AllowUAEPGSPayment")) {
            mIsUAEPGSEnabled = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("AllowMPGSPayment")) {
            mIsMPGSEnabled = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("CanAddNewACHAccount")) {
            // These flags are read apart from the Is...PaymentAllowed flags, so a method can be
            // payable while adding a new account of that kind is off, or the reverse.
            mCanAddBankAccount = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("CanAddNewCreditCardAccount")) {
            mCanAddCreditCardAccount = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("CanAddNewDebitCardAccount")) {
            mCanAddDebitCardAccount = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("UsePaymentManager")) {
            mIsUsingPaymentManager = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("UsePWIO")) {
            mIsUsingPWIO = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("CustomNarrative")) {
            try {
                // URL-decoded as UTF-8, then HTML-stripped. A malformed escape such as "%zz" makes
                // decode throw, and the narrative becomes empty.
                mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            } catch (Exception e) {
                mCustomNarrative = "";
            }
        } else if (localName.equalsIgnoreCase("CurrencyCode")) {
            try {
                // Decoded the same way as the narrative, but on failure the stack trace is printed
                // and the previous code is kept, which is "" on first use.
                mCurrencyCode = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void accountInfoGet(Activity activity) throws Exception {
        List<NameValuePair> requestParam = new ArrayList<NameValuePair>();
        requestParam.add(new NameValuePair("requestType", "GetAccountInfo"));

        String clientResponse = httpPost(activity,
                WebServiceUtil.setUsernamePassword(activity, requestParam));
        // An empty reply is not parsed, so all fields keep their defaults or previous values.
        if (clientResponse.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace-aware parsing supplies the localName values that endElement compares
            // against.
            spf.setNamespaceAware(true);
            SAXParser saxParser = spf.newSAXParser();
            saxParser.parse(new InputSource(new StringReader(clientResponse)),
                    this);
        }
    }
}
