/*
 * Fetches the resident's saved payment methods by posting a GetPayAccount request and parsing the
 * XML reply with this object as the SAX handler. getPaymentAccounts sends the request, and the
 * parse then drives the two callbacks. startElement clears a list when a container element starts,
 * or opens a fresh BankAccount or CreditCardAccount. endElement copies each child element's
 * mCurrentValue into whichever account is current and appends that account to its list when its
 * element closes; it also fills the WIPS, narrative and ACH verification fields. Callers read the
 * results through the getters after getPaymentAccounts returns; the lists are reused across calls
 * and are emptied only when the reply contains their container elements.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.adcp.classes.CreditCardAccount;
import com.evremex.systems.rentcafe.resident.adcp.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;
import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Retrieves the resident's payment accounts from the web service.
 */
public class PaymentAccountsGetWs extends WebServiceUtil {

    /**
     * References to activity that created this object.
     */
    private Activity mActivity;

    /**
     * Array list of bank accounts.
     */
    private final ArrayList<BankAccount> mBankAccounts = new ArrayList<>();

    /**
     * Array list of credit card accounts.
     */
    private final ArrayList<CreditCardAccount> mCreditCardAccounts = new ArrayList<>();

    /**
     * Array list of debit card accounts.
     */
    private final ArrayList<CreditCardAccount> mDebitCardAccounts = new ArrayList<>();

    /**
     * Bank account instance.
     */
    private BankAccount mBankAccount;

    /**
     * Credit/Debit card account instance.
     */
    private CreditCardAccount mCreditCardAccount;

    /**
     * WIPS Number.
     */
    private String mWIPSNumber;

    /**
     * WIPS Provider.
     */
    private String mWIPSProvider;

    /**
     * WIPS URL.
     */
    private String mWIPSUrl = "";

    /**
     * Custom Narrative.
     */
    private String mCustomNarrative = "";

    /**
     * Whether ACH verification is used.
     */
    private boolean mIsUsingVerification = false;

    /**
     * Constructor.
     *
     * @param activity Reference to the activity that created this object.
     */
    public PaymentAccountsGetWs(final Activity activity) {
        // The activity is kept for the HTTP call in getPaymentAccounts and for reading the
        // resident profile while parsing.
        mActivity = activity;
    }

    /**
     * Return the list of bank accounts.
     *
     * @return Return the list of bank accounts.
     */
    public ArrayList<BankAccount> getBankAccounts() {
        // Returns the same list the parser fills, not a copy, so a later getPaymentAccounts call
        // whose reply has a BankAccounts element clears it under the caller.
        return mBankAccounts;
    }

    /**
     * Return the list of credit card accounts.
     *
     * @return Return the list of credit card accounts.
     */
    public ArrayList<CreditCardAccount> getCreditCardAccounts() {
        return mCreditCardAccounts;
    }

    /**
     * Return the list of debit card accounts.
     *
     * @return Return the list of debit card accounts.
     */
    public ArrayList<CreditCardAccount> getDebitCardAccounts() {
        // Cards land here only when their PaymentType was "Debit" (in any case) before the
        // CreditCard element closed.
        return mDebitCardAccounts;
    }

    /**
     * Returns the WIPS number received in the response.
     *
     * @return Return the WIPS Number.
     */
    public String getWIPSNumber() {
        // Stays null unless a WIPSNumber element arrived while the resident profile reported a
        // version of at least 10.8.
        return mWIPSNumber;
    }

    /**
     * Returns the WIPS Provider received in the response.
     *
     * @return Returns the WIPS Provider.
     */
    public String getWIPSProvider() {
        return mWIPSProvider;
    }

    /**
     * Returns the WIPS URL received in the response.
     *
     * @return Return the WIPS URL.
     */
    public String getWIPSUrl() {
        // Remains empty unless a WIPSUrl element decodes without error.
        return mWIPSUrl;
    }

    /**
     * Returns the Custom Narrative received in the response.
     *
     * @return Return the Custom Narrative.
     */
    public String getCustomNarrative() {
        return mCustomNarrative;
    }

    /**
     * Indicates whether ACH verification is used for bank accounts.
     *
     * @return True if ACH verification is used, false otherwise.
     */
    public boolean isUsingVerification() {
        // Set from the IsUsingAchVerification element; any text other than "true" (in any case)
        // gives false.
        return mIsUsingVerification;
    }

    /**
     * This method to handle startElement at XML response
     */
    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        // Container start tags clear the lists, so a reply without a BankAccounts element leaves
        // bank accounts from an earlier parse in place; equalsIgnoreCase compares the whole name,
        // so BankAccounts never matches BankAccount.
        if (localName.equalsIgnoreCase("BankAccounts")) {
            mBankAccounts.clear();
        } else if (localName.equalsIgnoreCase("BankAccount")) {
            // A listed account starts as NA, so a missing or unknown VerificationStatus code still
            // leaves it with a defined status; an unverified account in the next branch gets no
            // such default here.
            mBankAccount = new BankAccount();
            mBankAccount.setVerificationStatus(Common.PaymentBankVerificationStatus.NA);
        } else if (localName.equalsIgnoreCase("UnverifiedBankAccount")) {
            mBankAccount = new BankAccount();
        } else if (localName.equalsIgnoreCase("CreditCards")) {
            // One CreditCards element empties both card lists, because endElement splits its
            // CreditCard children between them.
            mCreditCardAccounts.clear();
            mDebitCardAccounts.clear();
        } else if (localName.equalsIgnoreCase("CreditCard")) {
            mCreditCardAccount = new CreditCardAccount();
        }
    }

    /**
     * This method to handle endElement at XML response
     */
    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        // mBankAccount and mCreditCardAccount are never reset to null, so the null checks below
        // only skip tags seen before the first account of that kind started; after that, a
        // matching tag updates the most recently built account.
        super.endElement(uri, localName, qName);

        if (localName.equalsIgnoreCase("IsUsingAchVerification")) {
            mIsUsingVerification = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Id")) {
            if (mBankAccount != null) {
                try {
                    mBankAccount.setAccountId(Integer.parseInt(mCurrentValue));
                } catch (Exception ex) {
                    mBankAccount.setAccountId(0);
                }
            }
        } else if (localName.equalsIgnoreCase("UnverifiedId")) {
            if (mBankAccount != null) {
                try {
                    // The raw id is kept as text and also tried as the numeric account id; if "X9"
                    // fails to parse, the text stays set and the account id becomes 0.
                    mBankAccount.setUnverifiedId(mCurrentValue);
                    mBankAccount.setAccountId(Integer.parseInt(mCurrentValue));
                } catch (Exception ex) {
                    mBankAccount.setAccountId(0);
                }
            }
        } else if (localName.equalsIgnoreCase("NameOnAcct")) {
            if (mBankAccount != null) {
                mBankAccount.setAccountHolderName(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("TransitNumber")) {
            // One value feeds both the routing number and the transit number, so if neither is
            // changed, PaymentBankAccountSetWs later sends the same non-empty value under both
            // names.
            if (mBankAccount != null) {
                mBankAccount.setRoutingNumber(mCurrentValue);
                mBankAccount.setTransitNumber(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("AccNumber")) {
            if (mBankAccount != null) {
                mBankAccount.setAccountNumberUnmasked(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("AccountNumber")) {
            if (mBankAccount != null) {
                mBankAccount.setAccountNumber(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("IsSavings")) {
            if (mBankAccount != null) {
                // Only the exact text "-1" means savings; "1", "true" or an empty value all give
                // Checking.
                if (mCurrentValue.equals("-1")) {
                    mBankAccount.setAccountType(Common.PaymentBankAccountType.Saving);
                } else {
                    mBankAccount.setAccountType(Common.PaymentBankAccountType.Checking);
                }
            }
        } else if (localName.equalsIgnoreCase("BankName")) {
            if (mBankAccount != null) {
                mBankAccount.setBankName(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("Notes")) {
            if (mBankAccount != null) {
                mBankAccount.setNotes(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("InstitutionNumber")) {
            if (mBankAccount != null) {
                mBankAccount.setInstitutionNumber(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("VerificationStatus")) {
            if (mBankAccount != null) {
                // The code is parsed without a guard, so non-numeric text throws out of the parse;
                // codes other than 0, 1, 2, 3 and 10 (for example 4) leave the status as it was.
                int verificationStatus = Integer.parseInt(mCurrentValue);
                if (verificationStatus == 0) {
                    mBankAccount.setVerificationStatus(Common.PaymentBankVerificationStatus.NA);
                } else if (verificationStatus == 1) {
                    mBankAccount.setVerificationStatus(Common.PaymentBankVerificationStatus.InProgress);
                } else if (verificationStatus == 2) {
                    mBankAccount.setVerificationStatus(Common.PaymentBankVerificationStatus.NeedsVerify);
                } else if (verificationStatus == 3) {
                    mBankAccount.setVerificationStatus(Common.PaymentBankVerificationStatus.Failed);
                } else if (verificationStatus == 10) {
                    mBankAccount.setVerificationStatus(Common.PaymentBankVerificationStatus.NeedsSubmission);
                }
            }
        } else if (localName.equalsIgnoreCase("RejectReason")) {
            if (mBankAccount != null) {
                mBankAccount.setRejectReason(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("RejectReasonDetail")) {
            if (mBankAccount != null) {
                mBankAccount.setRejectReasonDetail(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("CreationDate")) {
            if (mBankAccount != null) {
                // Dates are read with the pattern M/d/y, for example "3/7/2021".
                mBankAccount.setCreationDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
            }
        } else if (localName.equalsIgnoreCase("VerificationDate")) {
            if (mBankAccount != null) {
                mBankAccount.setVerificationDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
            }
        } else if (localName.equalsIgnoreCase("UnverifiedBankAccount")) {
            // Both the unverified and the listed account close the same way: the country code is
            // copied from the resident profile, which is fetched again for each account, before
            // the account is appended to mBankAccounts.
            if (mBankAccount != null) {
                ResidentProfile residentProfile = Common.getResidentProfile(mActivity);
                mBankAccount.setCountryCode(residentProfile.getCountryCode());
                mBankAccounts.add(mBankAccount);
            }
        } else if (localName.equalsIgnoreCase("RentCafeAccountId")) {
            if (mBankAccount != null) {
                // This text id is what the submit request sends, and what the delete request adds
                // for accounts in NeedsSubmission.
                mBankAccount.setRentCafeAccountId(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("HasAllocations")) {
            if (mBankAccount != null) {
                mBankAccount.setHasAllocations(Formatter.fromStringToBoolean(mCurrentValue));
            }
        } else if (localName.equalsIgnoreCase("HasPendingPayments")) {
            if (mBankAccount != null) {
                mBankAccount.setHasPendingPayments(Formatter.fromStringToBoolean(mCurrentValue));
            }
        } else if (localName.equalsIgnoreCase("BankAccount")) {
            if (mBankAccount != null) {
                ResidentProfile residentProfile = Common.getResidentProfile(mActivity);
                mBankAccount.setCountryCode(residentProfile.getCountryCode());
                mBankAccounts.add(mBankAccount);
            }
        } else if (localName.equalsIgnoreCase("PayerId")) {
            if (mCreditCardAccount != null) {
                try {
                    // Card ids are parsed as long; unparseable text gives 0.
                    mCreditCardAccount.setCardId(Long.parseLong(mCurrentValue));
                } catch (Exception ex) {
                    mCreditCardAccount.setCardId(0L);
                }
            }
        } else if (localName.equalsIgnoreCase("Card_Num")) {
            if (mCreditCardAccount != null) {
                mCreditCardAccount.setCardNumber(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("Card_Type")) {
            if (mCreditCardAccount != null) {
                mCreditCardAccount.setCardAssociation(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("PaymentType")) {
            if (mCreditCardAccount != null) {
                // Any PaymentType other than "Debit" (ignoring case), such as "Credit" or "",
                // marks the card as a credit card.
                if (mCurrentValue.equalsIgnoreCase("Debit")) {
                    mCreditCardAccount.setCardType(Common.PaymentType.DebitCard);
                } else {
                    mCreditCardAccount.setCardType(Common.PaymentType.CreditCard);
                }
            }
        } else if (localName.equalsIgnoreCase("Payer_Name")) {
            if (mCreditCardAccount != null) {
                mCreditCardAccount.setCardHolderName(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("Exp_Month")) {
            if (mCreditCardAccount != null) {
                mCreditCardAccount.setExpirationMonth(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("Exp_Year")) {
            if (mCreditCardAccount != null) {
                mCreditCardAccount.setExpirationYear(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("CVV2_Code")) {
            if (mCreditCardAccount != null) {
                mCreditCardAccount.setCardCVV2Code(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("Payer_Addr1")) {
            if (mCreditCardAccount != null) {
                mCreditCardAccount.getBillingAddress().setAddressLine1(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("Payer_Addr2")) {
            if (mCreditCardAccount != null) {
                mCreditCardAccount.getBillingAddress().setAddressLine2(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("Payer_City")) {
            if (mCreditCardAccount != null) {
                mCreditCardAccount.getBillingAddress().setCity(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("Payer_State")) {
            if (mCreditCardAccount != null) {
                mCreditCardAccount.getBillingAddress().setState(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("Payer_Zip")) {
            if (mCreditCardAccount != null) {
                mCreditCardAccount.getBillingAddress().setZipCode(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("CreditCard")) {
            if (mCreditCardAccount != null) {
                // The card goes to exactly one list by its type; a card whose type matches neither
                // value is added to no list.
                if (mCreditCardAccount.getCardType() == Common.PaymentType.DebitCard) {
                    mDebitCardAccounts.add(mCreditCardAccount);
                } else if (mCreditCardAccount.getCardType() == Common.PaymentType.CreditCard) {
                    mCreditCardAccounts.add(mCreditCardAccount);
                }
            }
        } else if (localName.equalsIgnoreCase("WIPSNumber")) {
            ResidentProfile residentProfile = Common.getResidentProfile(mActivity);
            // The WIPS number is kept only when the profile's version is at least 10.8; below that
            // the field keeps its earlier value, which is null on a fresh object.
            if (residentProfile.getVoyagerConnectVersion() >= 10.8)
                mWIPSNumber = mCurrentValue;
        } else if (localName.equalsIgnoreCase("WIPSProvider")) {
            mWIPSProvider = mCurrentValue;
        } else if (localName.equalsIgnoreCase("WIPSUrl")) {
            try {
                // The value is URL-decoded as UTF-8 and then converted from HTML to plain text, so
                // "a%20b" becomes "a b"; on failure the stack trace is printed and the previous
                // URL is kept.
                mWIPSUrl = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (localName.equalsIgnoreCase("CustomNarrative")) {
            try {
                // Same decoding as WIPSUrl, but a failure resets the narrative to empty instead of
                // keeping the old one.
                mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            } catch (Exception e) {
                mCustomNarrative = "";
            }
        }
    }

    /**
     * This method to connect to web service and handle response
     *
     * @throws Exception
     */
    public void getPaymentAccounts() throws Exception {
        List<NameValuePair> postData;

        postData = new ArrayList<>();
        // Only the request type is added here; the list then passes through setUsernamePassword
        // before httpPost sends it.
        postData.add(new NameValuePair("requestType", "GetPayAccount"));

        String result = httpPost(mActivity, setUsernamePassword(mActivity, postData));
        // An empty reply skips parsing and leaves all lists and fields as they were.
        if (result.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness is needed because the handlers match on localName, which SAX
            // parsers need not fill when it is off.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            // This object is the handler, so parsing drives startElement and endElement above and
            // fills every field before this method returns.
            sp.parse(new InputSource(new StringReader(result)), this);
        }
    }
}
