/*
 * STAND-IN for com.sylatix.mp.checkout.MasterpassError of the wallet payment SDK (a payment service that can't be had here).
 * The app names it only as a type of the deprecated PaymentMethodCallback, so it has no members.
 */
package com.sylatix.mp.checkout;

public class MasterpassError {
}
