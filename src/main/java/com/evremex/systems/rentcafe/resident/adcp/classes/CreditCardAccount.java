package com.evremex.systems.rentcafe.resident.adcp.classes;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.adcp.controls.IconActionView;
import com.evremex.systems.rentcafe.resident.adcp.utils.Common;

import java.io.Serializable;

/**
 * CreditCardAccount class (used for both credit and debit card accounts).
 */
public class CreditCardAccount implements Serializable, IconActionView.IconActionViewObject {
    private static final long serialVersionUID = 1L;

    /**
     * The id stays 0 until one is assigned. The number, association, name, expiry and CVV2 all
     * start as "".
     */
    private long mCardId = 0;
    private String mCardNumber = "";
    private String mCardAssociation = "";
    /**
     * The same class holds debit cards. The type defaults to CreditCard until setCardType changes
     * it.
     */
    private Common.PaymentType mCardType = Common.PaymentType.CreditCard;
    private String mCardHolderName = "";
    private String mExpirationMonth = "";
    private String mExpirationYear = "";
    private String mCardCVV2Code = "";
    /**
     * final and created together with the account, with no setter. Callers change the address in
     * place through getBillingAddress(). It is serialized with the card, so Address must itself be
     * Serializable, or serialization fails with NotSerializableException.
     */
    private final Address mBillingAddress = new Address();

    /**
     * Gets the card Id.
     *
     * @return the card Id
     */
    public long getCardId() {
        return mCardId;
    }

    /**
     * Sets the card Id.
     *
     * @param cardId card Id
     */
    public void setCardId(final long cardId) {
        mCardId = cardId;
    }

    /**
     * Gets the card number.
     *
     * @return the card number
     */
    public String getCardNumber() {
        return mCardNumber;
    }

    /**
     * Sets the card number.
     *
     * @param cardNumber card number
     */
    public void setCardNumber(final String cardNumber) {
        mCardNumber = cardNumber;
    }

    /**
     * Gets the card association (e.g. Visa, MasterCard, UPay).
     *
     * @return the card association
     */
    public String getCardAssociation() {
        return mCardAssociation;
    }

    /**
     * Sets the card association.
     *
     * @param cardAssociation card association
     */
    public void setCardAssociation(final String cardAssociation) {
        mCardAssociation = cardAssociation;
    }

    /**
     * Gets the card type (credit or debit card).
     *
     * @return the card type
     */
    public Common.PaymentType getCardType() {
        return mCardType;
    }

    /**
     * Sets the card type (credit or debit card).
     *
     * @param cardType card type
     */
    public void setCardType(final Common.PaymentType cardType) {
        mCardType = cardType;
    }

    /**
     * Sets the card holder name.
     *
     * @param cardHolderName card holder name
     */
    public void setCardHolderName(final String cardHolderName) {
        mCardHolderName = cardHolderName;
    }

    /**
     * Sets the expiration month.
     *
     * @param expirationMonth expiration month
     */
    public void setExpirationMonth(final String expirationMonth) {
        mExpirationMonth = expirationMonth;
    }

    /**
     * Sets the expiration year.
     *
     * @param expirationYear expiration year
     */
    public void setExpirationYear(final String expirationYear) {
        mExpirationYear = expirationYear;
    }

    /**
     * Sets the card CVV2 code.
     *
     * @param cardCVV2Code card CVV2 code
     */
    public void setCardCVV2Code(final String cardCVV2Code) {
        mCardCVV2Code = cardCVV2Code;
    }

    /**
     * Gets the billing address (never null).
     *
     * @return the billing address
     */
    public Address getBillingAddress() {
        return mBillingAddress;
    }

    /**
     * Gets the title shown for this card in a drop down list: the card association
     * (with "UPay" displayed as "UnionPay") followed by the card number.
     *
     * @param context context
     * @return the action view title
     */
    @Override
    public String getActionViewTitle(final Context context) {
        // A null association is treated as "", so the title never contains the text "null".
        String cardAssociation = mCardAssociation != null ? mCardAssociation : "";
        // The match ignores case, so "upay" and "UPAY" are also renamed.
        if (cardAssociation.equalsIgnoreCase("UPay")) {
            cardAssociation = "UnionPay";
        }

        // trim() removes the separator when one part is empty: association "" with number "1234"
        // gives " 1234", which becomes "1234". If both parts are empty, the title is "".
        return String.format("%s %s", cardAssociation, mCardNumber != null ? mCardNumber : "").trim();
    }

    /**
     * Gets the subtitle shown for this card in a drop down list (none).
     *
     * @return the action view subtitle
     */
    @Override
    public String getActionViewSubtitle() {
        return "";
    }

    /**
     * Gets the status image shown for this card in a drop down list (none, so the option is selectable).
     *
     * @return the action view status image resource
     */
    @Override
    public int getActionViewStatusImageResource() {
        return 0;
    }
}
