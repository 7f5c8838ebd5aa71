/* Stand-in for the SponsorPay SDK's unlock status response (com.sponsorpay.sdk.android.publisher.unlock).
 * Not the vendor's code. */
package com.sponsorpay.sdk.android.publisher.unlock;

import com.sponsorpay.sdk.android.publisher.AbstractResponse;

import java.util.LinkedHashMap;
import java.util.Map;

public class UnlockedItemsResponse extends AbstractResponse {
    private final Map<String, Item> mItems = new LinkedHashMap<String, Item>();

    public UnlockedItemsResponse(Iterable<String> unlockedIds) {
        super(null, null);
        for (String id : unlockedIds) {
            mItems.put(id, new Item(id, true));
        }
    }

    public Map<String, Item> getItems() {
        return mItems;
    }

    public static class Item {
        private final String mId;
        private final boolean mUnlocked;

        public Item(String id, boolean unlocked) {
            mId = id;
            mUnlocked = unlocked;
        }

        public String getId() {
            return mId;
        }

        public boolean isUnlocked() {
            return mUnlocked;
        }
    }
}
