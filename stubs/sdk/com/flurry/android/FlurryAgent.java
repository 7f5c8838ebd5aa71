/* Stand-in for the Flurry analytics/ads SDK (com.flurry.android.FlurryAgent): records sessions, the log
 * and location flags and the ads asked for. No ad is available unless a test says so
 * (setAdAvailable). Not the vendor's code. */
package com.flurry.android;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final Map<String, Boolean> sAvailable = new HashMap<String, Boolean>();
    /** Api keys of the sessions started, in order. */
    public static final List<String> sessionKeys = new ArrayList<String>();
    /** Ad spaces asked for through getAd (catalog opens), in order. */
    public static final List<String> adRequests = new ArrayList<String>();
    private static int sOpenSessions;
    private static boolean sLogEnabled;
    private static boolean sReportLocation = true;
    private static boolean sAdsInitialized;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sessionKeys.add(apiKey);
        sOpenSessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (sOpenSessions > 0) {
            sOpenSessions--;
        }
    }

    public static synchronized void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static synchronized void setReportLocation(boolean report) {
        sReportLocation = report;
    }

    public static synchronized void initializeAds(Context context) {
        sAdsInitialized = true;
    }

    public static synchronized boolean isAdAvailable(Context context, String adSpace, FlurryAdSize size, long timeout) {
        return sAdsInitialized && Boolean.TRUE.equals(sAvailable.get(adSpace));
    }

    /**
     * Container and timeout are ignored, so nothing is fetched or shown, unlike Flurry, which
     * fills the container.
     */
    public static synchronized boolean getAd(Context context, String adSpace, ViewGroup container, FlurryAdSize size, long timeout) {
        adRequests.add(adSpace);
        return isAdAvailable(context, adSpace, size, timeout);
    }

    /** Test hook: makes an ad of {@code adSpace} available (or not). */
    public static synchronized void setAdAvailable(String adSpace, boolean available) {
        sAvailable.put(adSpace, available);
    }

    public static synchronized int getOpenSessions() {
        return sOpenSessions;
    }

    public static synchronized boolean isLogEnabled() {
        return sLogEnabled;
    }

    public static synchronized boolean isReportLocation() {
        return sReportLocation;
    }

    public static synchronized boolean isAdsInitialized() {
        return sAdsInitialized;
    }
}
