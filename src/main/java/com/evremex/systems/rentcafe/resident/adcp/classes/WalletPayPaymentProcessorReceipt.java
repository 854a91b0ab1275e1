/*
 * Holds one payment-processor receipt as four strings: transaction id, payment reference id,
 * status and request id. Each is set only through its own setter, without any check.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

public class WalletPayPaymentProcessorReceipt
{
    private static final long serialVersionUID = 1L;

    /**
     * All four default to an empty string, so an unset field reads as "" rather than null unless a
     * setter is given null.
     */
    private String                          mTransactionId      = "";
    private String                          mPaymentReferenceId = "";
    private String                          mStatus             = "";
    private String mRequestId          = "";;

    public String getTransactionId() {
        return mTransactionId;
    }

    public void setTransactionId(String pTransactionId) {
        mTransactionId = pTransactionId;
    }

    public String getPaymentReferenceId() {
        return mPaymentReferenceId;
    }

    public void setPaymentReferenceId(String pPaymentReferenceId) {
        mPaymentReferenceId = pPaymentReferenceId;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String pStatus) {
        mStatus = pStatus;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public void setRequestId(String pRequestId) {
        mRequestId = pRequestId;
    }
}
