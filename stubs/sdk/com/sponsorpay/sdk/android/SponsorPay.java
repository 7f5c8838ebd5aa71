/* Stand-in for the SponsorPay SDK (com.sponsorpay.sdk.android): keeps the credentials of the last
 * start and the coins/unlocks a test credited to an app id. Nothing is credited unless a test calls a hook.
 * Not the vendor's code. */
package com.sponsorpay.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SponsorPay {
    private static String sAppId;
    private static String sUserId;
    private static String sSecurityToken;
    private static int sStartCount;
    private static final Map<String, Double> sCoins = new HashMap<String, Double>();
    private static final Map<String, List<String>> sUnlocked = new HashMap<String, List<String>>();

    private SponsorPay() {
    }

    public static synchronized void start(String appId, String userId, String securityToken, Context context) {
        sAppId = appId;
        sUserId = userId;
        sSecurityToken = securityToken;
        sStartCount++;
    }

    public static synchronized String getAppId() {
        return sAppId;
    }

    public static synchronized String getUserId() {
        return sUserId;
    }

    public static synchronized String getSecurityToken() {
        return sSecurityToken;
    }

    public static synchronized int getStartCount() {
        return sStartCount;
    }

    /** Test hook: credits coins to the currency of app {@code appId}; the next coin request for it returns them. */
    public static synchronized void creditCoins(String appId, double coins) {
        Double old = sCoins.get(appId);
        sCoins.put(appId, (old == null ? 0 : old) + coins);
    }

    /** Test hook: unlocks an item of app {@code appId}; the next unlock status request for it reports it. */
    public static synchronized void unlockItem(String appId, String itemId) {
        if (!sUnlocked.containsKey(appId))
            sUnlocked.put(appId, new ArrayList<String>());
        sUnlocked.get(appId).add(itemId);
    }

    /** Coins credited to {@code appId} since the last call. */
    public static synchronized double takeCoins(String appId) {
        Double coins = sCoins.remove(appId);
        return coins == null ? 0 : coins;
    }

    /** Items of app {@code appId} unlocked since the last call. */
    public static synchronized List<String> takeUnlockedItems(String appId) {
        List<String> items = sUnlocked.remove(appId);
        return items == null ? new ArrayList<String>() : items;
    }
}
