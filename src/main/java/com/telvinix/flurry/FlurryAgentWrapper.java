/*
 * Starts a Flurry analytics session for an activity, using the API key read from the
 * FLURRY_SDK_API_KEY application meta-data, and switches Flurry's own logging on or off.
 */
package com.telvinix.flurry;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.telvinix.PostCallback;
import com.telvinix.Utils;
import com.telvinix.diag.Log;

/**
 * Static facade over FlurryAgent's analytics session, keyed by the FLURRY_SDK_API_KEY
 * application meta-data.
 */
public class FlurryAgentWrapper {
	private static final String TAG = "TelvinixFlurryAgentWrapper";
	private static final String API_KEY = "FLURRY_SDK_API_KEY";

	private static PostCallback sCallback = null;

	public static void startSession(Activity activity) {
		String apiKey = Utils.getManifestStringValue(activity, API_KEY);
		// A missing or empty key skips the session with an error log, so FlurryAgent is never
		// started without a key.
		if (apiKey == null || apiKey.length() == 0) {
			Log.e(TAG, "No " + API_KEY + " meta-data, Flurry session not started");
			return;
		}
		FlurryAgent.onStartSession(activity, apiKey);
		Log.i(TAG, "Flurry session started");
	}

	public static void setCallback(PostCallback callback) {
		sCallback = callback;
	}

	public static void setWriteLog(boolean writeLog) {
		FlurryAgent.setLogEnabled(writeLog);
	}
}
