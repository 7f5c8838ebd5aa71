/* Stand-in for the SponsorPay SDK's publisher API (com.sponsorpay.sdk.android.publisher): offer walls
 * are plain action intents; coin and unlock requests answer at once, on the calling thread, with what a
 * test credited to the started app id since its last request (SponsorPay.creditCoins / unlockItem). Not the vendor's code. */
package com.sponsorpay.sdk.android.publisher;

import android.content.Context;
import android.content.Intent;

import com.sponsorpay.sdk.android.SponsorPay;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerAbstractResponse;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerDeltaOfCoinsResponse;
import com.sponsorpay.sdk.android.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.sdk.android.publisher.unlock.SPUnlockResponseListener;
import com.sponsorpay.sdk.android.publisher.unlock.UnlockedItemsResponse;

public final class SponsorPayPublisher {
    public static final String ACTION_OFFER_WALL = "com.sponsorpay.sdk.android.OFFER_WALL";
    public static final String ACTION_UNLOCK_OFFER_WALL = "com.sponsorpay.sdk.android.UNLOCK_OFFER_WALL";
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ITEM_ID = "item_id";
    public static final String EXTRA_ITEM_NAME = "item_name";
    public static final String EXTRA_SHOULD_STAY_OPEN = "should_stay_open";

    private SponsorPayPublisher() {
    }

    private static Intent wallIntent(String action) {
        return new Intent(action)
                .putExtra(EXTRA_APP_ID, SponsorPay.getAppId())
                .putExtra(EXTRA_USER_ID, SponsorPay.getUserId());
    }

    public static Intent getIntentForOfferWallActivity(Context context, boolean shouldStayOpen) {
        return wallIntent(ACTION_OFFER_WALL).putExtra(EXTRA_SHOULD_STAY_OPEN, shouldStayOpen);
    }

    public static Intent getIntentForUnlockOfferWallActivity(Context context, String itemId, String itemName) {
        return wallIntent(ACTION_UNLOCK_OFFER_WALL)
                .putExtra(EXTRA_ITEM_ID, itemId)
                .putExtra(EXTRA_ITEM_NAME, itemName);
    }

    /** Answers with the coins credited to the started app id since its last request. */
    public static void requestNewCoins(Context context, SPCurrencyServerListener listener) {
        String appId = SponsorPay.getAppId();
        if (appId == null) {
            listener.onSPCurrencyServerError(new CurrencyServerAbstractResponse("NOT_STARTED", "SponsorPay.start was not called"));
            return;
        }
        listener.onSPCurrencyDeltaReceived(new CurrencyServerDeltaOfCoinsResponse(SponsorPay.takeCoins(appId)));
    }

    /** Answers with the items of the started app id unlocked since its last request. */
    public static void requestUnlockItemsStatus(Context context, SPUnlockResponseListener listener) {
        String appId = SponsorPay.getAppId();
        if (appId == null) {
            listener.onSPUnlockRequestError(new AbstractResponse("NOT_STARTED", "SponsorPay.start was not called") { });
            return;
        }
        listener.onSPUnlockItemsStatusResponseReceived(new UnlockedItemsResponse(SponsorPay.takeUnlockedItems(appId)));
    }
}
