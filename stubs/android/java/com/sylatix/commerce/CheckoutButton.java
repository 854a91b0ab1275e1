/*
 * STAND-IN for com.sylatix.commerce.CheckoutButton, the checkout button of the wallet payment SDK, a payment service
 * that can't be had here. It is a plain view that the one-time payment's list of accounts can show: pressing it starts
 * no checkout, so a checkout through it answers as not completed (the SDK's checkout flow, CommerceWebSdk and its
 * callbacks, comes with the wallet pay part, where a test's own call sets a checkout result). It offers only what the
 * app's compiled files use: a view to add to a layout, made from a context.
 */
package com.sylatix.commerce;

import android.content.Context;
import android.widget.FrameLayout;

public class CheckoutButton extends FrameLayout {

    public CheckoutButton(Context context) {
        super(context);
    }
}
