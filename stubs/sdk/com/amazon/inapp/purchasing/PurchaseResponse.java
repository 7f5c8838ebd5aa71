/* Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing): the answer to a purchase
 * request, handed to the registered observer. Not the vendor's code. */
package com.amazon.inapp.purchasing;

public final class PurchaseResponse
{
    public enum PurchaseRequestStatus
    {
        SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
    }

    private final String mRequestId;
    private final PurchaseRequestStatus mStatus;
    private final Receipt mReceipt;

    PurchaseResponse(String requestId, PurchaseRequestStatus status, Receipt receipt)
    {
        mRequestId = requestId;
        mStatus = status;
        mReceipt = receipt;
    }

    public String getRequestId()
    {
        return mRequestId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus()
    {
        return mStatus;
    }

    /** The receipt of a SUCCESSFUL purchase, else null. */
    public Receipt getReceipt()
    {
        return mReceipt;
    }
}
