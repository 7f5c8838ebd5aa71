/* Stand-in for the project's HeyZap wrapper and the HeyZap SDK behind it (neither is in the project):
 * records what init was given. Not the vendor's code. */
package com.telvinix.heyzap;

import android.app.Activity;

import com.telvinix.PostCallback;

public final class HeyZap {
    private static Activity sActivity;
    private static PostCallback sCallback;
    private static int sInitCount;

    private HeyZap() {
    }

    public static synchronized void init(Activity activity, PostCallback callback) {
        sActivity = activity;
        sCallback = callback;
        sInitCount++;
    }

    public static synchronized Activity getActivity() {
        return sActivity;
    }

    public static synchronized PostCallback getCallback() {
        return sCallback;
    }

    public static synchronized int getInitCount() {
        return sInitCount;
    }
}
