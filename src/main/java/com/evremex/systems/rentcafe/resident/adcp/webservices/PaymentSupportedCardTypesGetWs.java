/*
 * Asks the server which card brands it accepts for credit and for debit. getSupportedCardTypes
 * posts a GetSupportedCardTypes request with the user's credentials and runs SAX over a non-empty
 * reply, with this object as the handler. endElement maps each of fourteen elements (a credit and
 * a debit flag for each of seven brands) onto one boolean field through
 * Formatter.fromStringToBoolean. The is...Supported getters return those fields after the call.
 */
package com.evremex.systems.rentcafe.resident.adcp.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.adcp.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentSupportedCardTypesGetWs extends WebServiceUtil {

    /**
     * Every flag starts false and changes only when its own element appears in a parsed reply. An
     * absent element therefore keeps the earlier value, which is false if it was never set.
     */
    private boolean mIsVisaCreditSupported = false;

    private boolean mIsVisaDebitSupported = false;

    private boolean mIsMasterCardCreditSupported = false;

    private boolean mIsMasterCardDebitSupported = false;

    private boolean mIsAmexCreditSupported = false;

    private boolean mIsAmexDebitSupported = false;

    private boolean mIsDiscoverCreditSupported = false;

    private boolean mIsDiscoverDebitSupported = false;

    private boolean mIsDinerCreditSupported = false;

    private boolean mIsDinerDebitSupported = false;

    private boolean mIsJcbCreditSupported = false;

    private boolean mIsJcbDebitSupported = false;

    private boolean mIsUnionPayCreditSupported = false;

    private boolean mIsUnionPayDebitSupported = false;

    /**
     * The getters return whatever the latest parse left; before any call to getSupportedCardTypes
     * they all return false.
     */
    public boolean isVisaCreditSupported() {
        return mIsVisaCreditSupported;
    }

    public boolean isVisaDebitSupported() {
        return mIsVisaDebitSupported;
    }

    public boolean isMasterCardCreditSupported() {
        return mIsMasterCardCreditSupported;
    }

    public boolean isMasterCardDebitSupported() {
        return mIsMasterCardDebitSupported;
    }

    public boolean isAmexCreditSupported() {
        return mIsAmexCreditSupported;
    }

    public boolean isAmexDebitSupported() {
        return mIsAmexDebitSupported;
    }

    public boolean isDiscoverCreditSupported() {
        return mIsDiscoverCreditSupported;
    }

    public boolean isDiscoverDebitSupported() {
        return mIsDiscoverDebitSupported;
    }

    public boolean isDinerCreditSupported() {
        return mIsDinerCreditSupported;
    }

    public boolean isDinerDebitSupported() {
        return mIsDinerDebitSupported;
    }

    public boolean isJcbCreditSupported() {
        return mIsJcbCreditSupported;
    }

    public boolean isJcbDebitSupported() {
        return mIsJcbDebitSupported;
    }

    public boolean isUnionPayCreditSupported() {
        return mIsUnionPayCreditSupported;
    }

    public boolean isUnionPayDebitSupported() {
        return mIsUnionPayDebitSupported;
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        // The base endElement runs first, and each branch then converts the element's text in
        // mCurrentValue. Names match ignoring case, so "isvisaccsupported" also sets the Visa
        // credit flag. Each listed element sets exactly one field, and unlisted elements change
        // nothing.
        super.endElement(uri, localName, qName);

        if (localName.equalsIgnoreCase("IsVisaCCSupported")) {
            mIsVisaCreditSupported = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsVisaDBSupported")) {
            mIsVisaDebitSupported = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsMcCCSupported")) {
            mIsMasterCardCreditSupported = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsMcDBSupported")) {
            mIsMasterCardDebitSupported = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsAmexCCSupported")) {
            mIsAmexCreditSupported = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsAmexDBSupported")) {
            mIsAmexDebitSupported = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsDisocverCCSupported")) {
            mIsDiscoverCreditSupported = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsDiscoverDBSupported")) {
            mIsDiscoverDebitSupported = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsDinersCCSupported")) {
            mIsDinerCreditSupported = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsDinersDBSupported")) {
            mIsDinerDebitSupported = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsJcbCCSupported")) {
            mIsJcbCreditSupported = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsJcbDBSupported")) {
            mIsJcbDebitSupported = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsUnionPayCCSupported")) {
            mIsUnionPayCreditSupported = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IsUnionPayDBSupported")) {
            mIsUnionPayDebitSupported = Formatter.fromStringToBoolean(mCurrentValue);
        }
    }

    /**
     * Exceptions from the post or the parser propagate to the caller. Flags already set before a
     * parse error stay set, because each one is assigned as its element closes.
     */
    public void getSupportedCardTypes(final Activity context) throws Exception {

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "GetSupportedCardTypes"));
        // The list returned by setUsernamePassword replaces the local one and is the list that
        // gets posted.
        nameValuePairs = setUsernamePassword(context, nameValuePairs);

        String xml = httpPost(context, nameValuePairs);

        // An empty reply skips parsing and leaves every flag as it was.
        if (xml.length() > 0) {
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            // Namespace awareness makes SAX supply the localName that endElement compares; without
            // it, localName may be empty and no flag would match.
            saxPF.setNamespaceAware(true);
            SAXParser parser = saxPF.newSAXParser();

            parser.parse(new InputSource(new StringReader(xml)), this);
        }
    }
}
