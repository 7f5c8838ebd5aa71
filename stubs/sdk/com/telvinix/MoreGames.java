/* Stand-in for the project's "more games" promotion module (not in the project): records start and
 * stop. Not the vendor's code. */
package com.telvinix;

import android.app.Activity;

public final class MoreGames {
    private static Activity sActivity;
    private static boolean sRunning;
    private static int sStartCount;
    private static int sStopCount;

    private MoreGames() {
    }

    public static synchronized void start(Activity activity) {
        sActivity = activity;
        sRunning = true;
        sStartCount++;
    }

    public static synchronized void stop() {
        sRunning = false;
        sStopCount++;
    }

    public static synchronized Activity getActivity() {
        return sActivity;
    }

    public static synchronized boolean isRunning() {
        return sRunning;
    }

    public static synchronized int getStartCount() {
        return sStartCount;
    }

    public static synchronized int getStopCount() {
        return sStopCount;
    }
}
