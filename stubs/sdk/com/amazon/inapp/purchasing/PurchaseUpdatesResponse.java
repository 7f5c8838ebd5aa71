/* Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing): the answer to a
 * purchase-updates request: receipts since the offset, revoked skus, the next offset. Not the vendor's code. */
package com.amazon.inapp.purchasing;

import java.util.Set;

public final class PurchaseUpdatesResponse
{
    public enum PurchaseUpdatesRequestStatus
    {
        SUCCESSFUL, FAILED
    }

    private final String mRequestId;
    private final PurchaseUpdatesRequestStatus mStatus;
    private final Set<Receipt> mReceipts;
    private final Set<String> mRevokedSkus;
    private final Offset mOffset;
    private final boolean mMore;

    PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts,
            Set<String> revokedSkus, Offset offset, boolean more)
    {
        mRequestId = requestId;
        mStatus = status;
        mReceipts = receipts;
        mRevokedSkus = revokedSkus;
        mOffset = offset;
        mMore = more;
    }

    public String getRequestId()
    {
        return mRequestId;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus()
    {
        return mStatus;
    }

    public Set<Receipt> getReceipts()
    {
        return mReceipts;
    }

    public Set<String> getRevokedSkus()
    {
        return mRevokedSkus;
    }

    public Offset getOffset()
    {
        return mOffset;
    }

    public boolean isMore()
    {
        return mMore;
    }
}
