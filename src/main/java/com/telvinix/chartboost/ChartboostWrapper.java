/*
 * Keeps one shared Chartboost instance and its activity in static fields. init creates it and
 * starts a session, and the lifecycle, back-press and interstitial methods forward to that
 * instance.
 */
package com.telvinix.chartboost;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;

public class ChartboostWrapper {
    private static Activity sActivity;
    private static Chartboost sChartboost = null;

    /**
     * Call this before the other methods; until it runs, sChartboost is null and they do nothing.
     */
    public static void init(Activity activity, String appID, String appSignature) {
        sActivity = activity;
        sChartboost = Chartboost.sharedChartboost();
        sChartboost.onCreate(sActivity, appID, appSignature, null);
        sChartboost.startSession();
    }

    public static void onStart() {
        if (sChartboost != null) {
            sChartboost.onStart(sActivity);
        }
    }

    public static void onStop() {
        if (sChartboost != null) {
            sChartboost.onStop(sActivity);
        }
    }

    public static boolean onBackPressed() {
        if (sChartboost != null) {
            // Returns the SDK's answer, or false when init has not run.
            return sChartboost.onBackPressed();
        }
        return false;
    }

    public static void showInterstitial(String location) {
        if (sChartboost != null) {
            sChartboost.showInterstitial(location);
        }
    }
}
