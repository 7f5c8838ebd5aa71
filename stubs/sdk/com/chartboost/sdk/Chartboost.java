/* Stand-in for the Chartboost SDK (com.chartboost.sdk.Chartboost): records the app credentials,
 * sessions and lifecycle; an interstitial "shows" as a flag until back closes it. Not the vendor's code. */
package com.chartboost.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class Chartboost {
    private static final Chartboost sShared = new Chartboost();

    /** Locations of the interstitials shown, in order. */
    public final List<String> locations = new ArrayList<String>();
    private Activity mActivity;
    private String mAppId;
    private String mAppSignature;
    private int mSessions;
    private boolean mStarted;
    private String mShowing;

    private Chartboost() {
    }

    public static Chartboost sharedChartboost() {
        return sShared;
    }

    /**
     * The delegate is ignored, so no ad callbacks ever arrive, unlike Chartboost, which reports ad
     * events to it.
     */
    public synchronized void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
        mActivity = activity;
        mAppId = appId;
        mAppSignature = appSignature;
    }

    public synchronized void startSession() {
        mSessions++;
    }

    public synchronized void onStart(Activity activity) {
        mActivity = activity;
        mStarted = true;
    }

    public synchronized void onStop(Activity activity) {
        mStarted = false;
    }

    public synchronized void showInterstitial(String location) {
        locations.add(location);
        mShowing = location;
    }

    /** Closes the interstitial being shown: true if there was one. */
    public synchronized boolean onBackPressed() {
        boolean wasShowing = mShowing != null;
        mShowing = null;
        return wasShowing;
    }

    public synchronized boolean isShowing() {
        return mShowing != null;
    }

    /** Location of the interstitial being shown, null when none. */
    public synchronized String getShowingLocation() {
        return mShowing;
    }

    public synchronized Activity getActivity() {
        return mActivity;
    }

    public synchronized String getAppId() {
        return mAppId;
    }

    public synchronized String getAppSignature() {
        return mAppSignature;
    }

    public synchronized int getSessions() {
        return mSessions;
    }

    public synchronized boolean isStarted() {
        return mStarted;
    }
}
