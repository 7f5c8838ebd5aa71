/* Stand-in for the AppsFlyer tracking SDK (com.appsflyer.AppsFlyerLib): records the trackings and
 * in-app events it was sent. Not the vendor's code. */
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class AppsFlyerLib {
    /** App keys of the trackings sent, in order. */
    public static final List<String> trackings = new ArrayList<String>();
    /** Events sent, in order, each as {appKey, eventName, eventValue}. */
    public static final List<String[]> events = new ArrayList<String[]>();

    private AppsFlyerLib() {
    }

    /**
     * Nothing is sent, unlike AppsFlyer, which reports the launch to its servers.
     */
    public static synchronized void sendTracking(Context context, String appKey) {
        trackings.add(appKey);
    }

    public static synchronized void sendTrackingWithEvent(Context context, String appKey, String eventName, String eventValue) {
        events.add(new String[] {appKey, eventName, eventValue});
    }
}
