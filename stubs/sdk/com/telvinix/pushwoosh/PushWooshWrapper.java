/* Stand-in for the project's PushWoosh wrapper and the PushWoosh push SDK behind it (neither is in the
 * project): records the start arguments, the thread it started on and the intents checked for a push
 * message. Not the vendor's code. */
package com.telvinix.pushwoosh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class PushWooshWrapper {
    private static Activity sActivity;
    private static Bundle sSavedState;
    private static String sAppId;
    private static String sSenderId;
    private static int sStartCount;
    private static Thread sStartThread;
    /** Intents handed to checkMessage, in order. */
    public static final List<Intent> checkedIntents = new ArrayList<Intent>();

    private PushWooshWrapper() {
    }

    public static synchronized void start(Activity activity, Bundle savedInstanceState, String appId, String senderId) {
        sActivity = activity;
        sSavedState = savedInstanceState;
        sAppId = appId;
        sSenderId = senderId;
        sStartCount++;
        sStartThread = Thread.currentThread();
    }

    public static synchronized void checkMessage(Intent intent) {
        checkedIntents.add(intent);
    }

    public static synchronized Activity getActivity() {
        return sActivity;
    }

    public static synchronized Bundle getSavedState() {
        return sSavedState;
    }

    public static synchronized String getAppId() {
        return sAppId;
    }

    public static synchronized String getSenderId() {
        return sSenderId;
    }

    public static synchronized Thread getStartThread() {
        return sStartThread;
    }

    public static synchronized int getStartCount() {
        return sStartCount;
    }
}
