/*
 * STAND-IN for com.sylatix.commerce.CommerceWebSdk, the wallet payment SDK (a payment service that can't be had
 * here). It keeps the activity and configuration it was started with, and makes the checkout buttons. Pressing a
 * button asks the button's callback for the checkout request; once the request is set, the checkout "runs" and its
 * result goes back to the activity as the SDK's own does, through onActivityResult with COMMERCE_REQUEST_CODE: a
 * transaction id (COMMERCE_TRANSACTION_ID) and RESULT_OK when it completed, else RESULT_CANCELED. No wallet is
 * behind it, so a checkout answers as NOT completed, unless a test's own call (completeNextCheckout) has set the
 * transaction id that the next checkout (of the SDK's current start) completes with.
 */
package com.sylatix.commerce;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

public final class CommerceWebSdk {

    public static final int COMMERCE_REQUEST_CODE = 1221;
    public static final String COMMERCE_TRANSACTION_ID = "com.sylatix.commerce.TRANSACTION_ID";

    private static final CommerceWebSdk sInstance = new CommerceWebSdk();
    private static String sNextTransactionId;

    private Context mContext;
    private CommerceConfig mConfig;

    private CommerceWebSdk() {
    }

    public static CommerceWebSdk getInstance() {
        return sInstance;
    }

    /** Starts the SDK for an activity; a later start (a new payment) takes the new activity and configuration, and
     *  forgets a result set for a checkout of the one before */
    public void initialize(final Context context, final CommerceConfig config) {
        mContext = context;
        mConfig = config;
        sNextTransactionId = null;
    }

    /** The checkout button, which asks the callback for the checkout request when pressed */
    public CheckoutButton getCheckoutButton(final CheckoutCallback callback) {
        if (mContext == null || mConfig == null) {
            throw new IllegalStateException("SDK is not initialized");
        }
        return new CheckoutButton(mContext, callback);
    }

    /** A test's own call: the next checkout completes with this transaction id (once) */
    public static void completeNextCheckout(final String transactionId) {
        sNextTransactionId = transactionId;
    }

    void checkout(final CheckoutCallback callback) {
        callback.getCheckoutRequest(request -> {
            final String transactionId = sNextTransactionId;
            sNextTransactionId = null;
            final boolean completed = transactionId != null && request != null && request.getAmount() > 0;
            final Intent data = new Intent();
            if (completed) {
                data.putExtra(COMMERCE_TRANSACTION_ID, transactionId);
            }
            new Handler(Looper.getMainLooper()).post(() -> deliver(completed ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data));
        });
    }

    private void deliver(final int resultCode, final Intent data) {
        if (!(mContext instanceof Activity) || ((Activity) mContext).isFinishing()) {
            return;
        }
        try {
            final Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(mContext, COMMERCE_REQUEST_CODE, resultCode, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
