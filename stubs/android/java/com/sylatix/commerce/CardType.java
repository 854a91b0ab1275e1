/*
 * STAND-IN for com.sylatix.commerce.CardType of the wallet payment SDK (a payment service that can't be had here):
 * the card networks a checkout may offer, as the app names them.
 */
package com.sylatix.commerce;

public enum CardType {
    VISA, MASTER, AMEX, DISCOVER, DINERS, JCB
}
