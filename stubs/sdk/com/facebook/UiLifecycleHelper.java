/* Stand-in for the Facebook Android SDK (com.facebook): ties the session to an activity's
 * lifecycle. While resumed, its status callback follows the active session. Records every
 * lifecycle call it gets. Not the vendor's code. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class UiLifecycleHelper {
    private static final List<String> sCalls = new ArrayList<String>();

    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
        record("new");
    }

    public void onCreate(Bundle savedInstanceState) {
        record("onCreate");
    }

    public void onResume() {
        record("onResume");
        if (callback != null && !Session.sHelperCallbacks.contains(callback)) {
            Session.sHelperCallbacks.add(callback);
            Session active = Session.getActiveSession();
            if (active != null) active.addCallback(callback);
        }
    }

    /**
     * Only records; the SDK hands the result to the active session to finish a login.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        record("onActivityResult " + requestCode + " " + resultCode);
    }

    public void onSaveInstanceState(Bundle outState) {
        record("onSaveInstanceState");
    }

    public void onPause() {
        record("onPause");
        Session.sHelperCallbacks.remove(callback);
        Session active = Session.getActiveSession();
        if (active != null) active.removeCallback(callback);
    }

    public void onDestroy() {
        record("onDestroy");
    }

    private static synchronized void record(String call) {
        sCalls.add(call);
    }

    /** Test hook: lifecycle calls received by all helpers so far ("new", "onCreate", "onResume", ...). */
    public static synchronized List<String> getCalls() {
        return new ArrayList<String>(sCalls);
    }

    /** Test hook: forget the recorded calls. */
    public static synchronized void clearCalls() {
        sCalls.clear();
    }
}
