/* Stand-in for the SponsorPay SDK's unlock listener (com.sponsorpay.sdk.android.publisher.unlock).
 * Not the vendor's code. */
package com.sponsorpay.sdk.android.publisher.unlock;

import com.sponsorpay.sdk.android.publisher.AbstractResponse;

public interface SPUnlockResponseListener {
    void onSPUnlockItemsStatusResponseReceived(UnlockedItemsResponse response);

    void onSPUnlockRequestError(AbstractResponse response);
}
