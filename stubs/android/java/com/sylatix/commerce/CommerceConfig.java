/*
 * STAND-IN for com.sylatix.commerce.CommerceConfig of the wallet payment SDK (a payment service that can't be had
 * here): the locale, the merchant's checkout id, the checkout address and the card networks the SDK starts with.
 */
package com.sylatix.commerce;

import java.util.Locale;
import java.util.Set;

public class CommerceConfig {

    private final Locale mLocale;
    private final String mCheckoutId;
    private final String mCheckoutUrl;
    private final Set<CardType> mAllowedCardTypes;

    public CommerceConfig(final Locale locale, final String checkoutId, final String checkoutUrl, final Set<CardType> allowedCardTypes) {
        mLocale = locale;
        mCheckoutId = checkoutId;
        mCheckoutUrl = checkoutUrl;
        mAllowedCardTypes = allowedCardTypes;
    }

    public Locale getLocale() {
        return mLocale;
    }

    public String getCheckoutId() {
        return mCheckoutId;
    }

    public String getCheckoutUrl() {
        return mCheckoutUrl;
    }

    public Set<CardType> getAllowedCardTypes() {
        return mAllowedCardTypes;
    }
}
