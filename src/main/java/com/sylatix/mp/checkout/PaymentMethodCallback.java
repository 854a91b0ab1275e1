package com.sylatix.mp.checkout;

/**
 * Interface definition for a callback to be notified of a payment method addition.
 **/

@Deprecated
public interface PaymentMethodCallback {

    /**
     * Prepare the payment method request.
     */
    AddPaymentMethodRequest getPaymentMethodRequest();

    /**
     * Called to signify successful payment method addition.
     */
    void onPaymentMethodAdded(MasterpassPaymentMethod responseObject);

    /**
     * Called when payment method addition can not be completed or fails.
     */
    void onFailure(MasterpassError responseObject);
}
