/*
 * STAND-IN for com.sylatix.commerce.CheckoutCallback of the wallet payment SDK (a payment service that can't be had
 * here): the SDK asks it for the checkout's request when the checkout button is pressed, and the app hands the request
 * over through the listener once it has one.
 */
package com.sylatix.commerce;

public interface CheckoutCallback {

    void getCheckoutRequest(CheckoutRequestListener listener);

    interface CheckoutRequestListener {
        void setRequest(CheckoutRequest request);
    }
}
