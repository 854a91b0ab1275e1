/*
 * STAND-IN for com.sylatix.commerce.CheckoutButton, the checkout button of the wallet payment SDK, a payment service
 * that can't be had here. It is a plain view; made by the SDK (CommerceWebSdk.getCheckoutButton) for a checkout
 * callback, pressing it starts the SDK's checkout, which answers as not completed unless a test's own call has set a
 * result (see CommerceWebSdk). Made from a context alone, pressing it does nothing.
 */
package com.sylatix.commerce;

import android.content.Context;
import android.widget.FrameLayout;

public class CheckoutButton extends FrameLayout {

    public CheckoutButton(Context context) {
        super(context);
    }

    CheckoutButton(final Context context, final CheckoutCallback callback) {
        super(context);
        setClickable(true);
        setOnClickListener(view -> CommerceWebSdk.getInstance().checkout(callback));
    }
}
