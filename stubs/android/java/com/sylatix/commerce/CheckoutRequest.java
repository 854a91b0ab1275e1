/*
 * STAND-IN for com.sylatix.commerce.CheckoutRequest of the wallet payment SDK (a payment service that can't be had
 * here): what a checkout is for, the amount, the cart and its currency, made with its builder.
 */
package com.sylatix.commerce;

public class CheckoutRequest {

    private final double mAmount;
    private final String mCartId;
    private final String mCurrency;

    private CheckoutRequest(final Builder builder) {
        mAmount = builder.mAmount;
        mCartId = builder.mCartId;
        mCurrency = builder.mCurrency;
    }

    public double getAmount() {
        return mAmount;
    }

    public String getCartId() {
        return mCartId;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public static class Builder {
        private double mAmount;
        private String mCartId;
        private String mCurrency;

        public Builder amount(final double amount) {
            mAmount = amount;
            return this;
        }

        public Builder cartId(final String cartId) {
            mCartId = cartId;
            return this;
        }

        public Builder currency(final String currency) {
            mCurrency = currency;
            return this;
        }

        public CheckoutRequest build() {
            return new CheckoutRequest(this);
        }
    }
}
