/*
 * Sends install and purchase tracking to the AppsFlyer SDK using a context and app key kept in
 * static fields. start stores both and sends an install tracking call at once, and onInAppPurchase
 * reuses them for each purchase event.
 */
package com.telvinix.appsflyer;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.telvinix.diag.Log;

public class AppsFlyerWrapper {
    private static final String TAG = "TelvinixAppsFlyerWrapper";

    private static Context s_Context = null;
    private static String s_AppKey = null;

    /**
     * Call this before onInAppPurchase; until it runs, s_Context is null and every call only logs
     * an error.
     */
    public static void start(Context context, String appKey) {
        s_Context = context;
        s_AppKey = appKey;
        sendTracking();
    }

    private static void sendTracking() {
        // Exceptions from the SDK are caught and logged as a warning, so they never reach the
        // caller.
        try {
            if (s_Context == null) {
                Log.e(TAG, "AppsFlyer is not initialized.");
            } else {
                AppsFlyerLib.sendTracking(s_Context, s_AppKey);
            }
        } catch (Exception e) {
            Log.w(TAG, "sendTracking error");
        }
    }

    public static void onInAppPurchase(String itemName, String amountInCent) {
        try {
            if (s_Context == null) {
                Log.e(TAG, "AppsFlyer is not initialized.");
            } else {
                AppsFlyerLib.sendTrackingWithEvent(s_Context, s_AppKey, itemName, amountInCent);
            }
        } catch (Exception e) {
            Log.w(TAG, "onInAppPurchase error");
        }
    }
}
