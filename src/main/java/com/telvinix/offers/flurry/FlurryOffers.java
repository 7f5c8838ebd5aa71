/*
 * Provides offers through Flurry: it starts a session, shows fullscreen ads in a configured ad
 * space, and polls the rewards API to detect new incentivized installs. The single instance is
 * created statically, and its constructor starts an endless background loop on the thread pool.
 * That loop calls checkOfferInstall, which asks Connector for installs and compares the newest
 * install time with the value kept in default shared preferences, reporting through offerInstalled
 * when it grows. Until init sets hookname, each check only logs and returns false. resume shortens
 * the poll interval to 3 s until the next reported install restores 60 s; dispose ends the session
 * and interrupts the loop.
 */
package com.telvinix.offers.flurry;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.util.Log;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAgent;
import com.telvinix.Utils;
import com.telvinix.offers.manager.AndroidOffers;

import java.util.List;
import java.util.Map;

/**
 * Class with methods and initialization flow for Flurry.
 * 
 **/
public final class FlurryOffers extends AndroidOffers {

	/**
	 * The loop never exits normally; only an interrupt during sleep, caused by cancel(true) in
	 * dispose, ends it, returning null.
	 */
	private class CheckAsyncTask extends AsyncTask<Void, Void, Boolean> {

	    @Override
	    protected Boolean doInBackground(Void... params) {
	    	try {
				while (true) {
					if (FlurryOffers.this.checkOfferInstall()) {
						// A detected install restores the 60-second interval, undoing resume's 3
						// seconds, and is reported with an empty name and amount 1.
						sCheckTimeout = 60*1000;
						instance.offerInstalled("", 1d);
					}
					Thread.sleep(sCheckTimeout);
				}

			    
			} catch (InterruptedException e) {
				e.printStackTrace();
				return null;
				
			}
	    }
		    
	}

	private static final String TAG = "TelvinixFlurryOffers";

	private static String hookname = null;
	private static String apiAccessCode = null;
	private static String apiKey = null;
	/**
	 * Poll interval in milliseconds, read by the background loop at each sleep.
	 */
	private static int sCheckTimeout = 60*1000;			

	/**
	 * An ANDROID_ID equal to this value, or a null one, makes startSession use a fixed key instead
	 * of the manifest key.
	 */
	private static final String BAD_DEVICE_ID = "9774d56d682e549c";
	/**
	 * Passed as the timeout argument to the FlurryAgent ad calls.
	 */
	private static final int TIMEOUT = 1000;
	private static final String KEY_INSTALL_TIME = "install_time";
	public static final String PROPERTY_ADSPACE = "flurry_adspace";

	/**
	 * Because of this eager creation, polling starts as soon as the class is initialized, before
	 * init supplies any settings.
	 */
	public static FlurryOffers instance = new FlurryOffers();

	private CheckAsyncTask mCheckTask;

	private FlurryOffers() {
		startChecking();
	}

	@Override
	public void openCatalog(Map<String, String> parameters) {
		openCatalog();
	};

	@Override
	public boolean isAvailable(Map<String, String> parameters) {
		return isAdAvailable();
	};

	@Override
	public void init(Map<String, String> parameters) {
		startSession();
		initAd(findParameter(parameters, PROPERTY_ADSPACE));
	}
	
	@Override
	public void resume() {
		if (instance != null) {
			sCheckTimeout = 3*1000;
		}
	}
	
	@Override
	public void dispose() {
		if (instance != null) {
			FlurryAgent.onEndSession(mActivity);
		}
		// interrupts the polling loop, which ends it
		mCheckTask.cancel(true);
	}
	
	public void handleActivityResult(int requestCode, int resultCode,
			Intent intent) {
	};

	private void startSession() {
		if (isBadAndroidId(mActivity))
			// Reset the API Key to some string.
			apiKey = "123QWEASD";
		else
			apiKey = Utils.getManifestStringValue(mActivity, "FLURRY_SDK_API_KEY");
		// With no key in the manifest, the session is not started, but the line below still logs
		// "session started".
		if (apiKey != null) {
			FlurryAgent.setReportLocation(false);
			FlurryAgent.onStartSession(mActivity, apiKey);
		}
		Log.i("flurry", "session started");
	}

	private void initAd(String adSpaceName) {
		if (instance != null) {
			hookname = adSpaceName;
			apiAccessCode = Utils.getManifestStringValue(mActivity, "FLURRY_SDK_API_ACCESS_CODE");
			FlurryAgent.initializeAds(mActivity);
			Log.i("flurry", "ad initialized");
		}
	}

	private boolean openCatalog() {
		if (instance == null) {
			Log.e(TAG, "Flurry is not initiated");
		} else if (hookname == null) {
			Log.e(TAG, "AppCircle is not initialized");
		} else {
			LinearLayout adSpaceLayout = new LinearLayout(mActivity);
			FlurryAgent.getAd(mActivity, hookname, adSpaceLayout,
							FlurryAdSize.FULLSCREEN, TIMEOUT);
		}
		// Returns false in every branch, whether or not an ad was requested.
		return false;
	}
	
	private void startChecking() {
		mCheckTask = new CheckAsyncTask();
		// The thread pool executor keeps this never-ending task from blocking other AsyncTasks on
		// the default serial executor.
		mCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private boolean checkOfferInstall() {
		if (instance == null) {
			Log.e(TAG, "Flurry is not initiated");
		} else if (hookname == null) {
			Log.e(TAG, "AppCircle is not initialized");
		} else {
			Long InstallsTime = getPreferenceValue(KEY_INSTALL_TIME);
			Long maxTime = 0L;

			Connector con = new Connector(mActivity);
			String android_id = getDeviceId();

			List<FlurryReward> RewardContainer = null;

			try {
				RewardContainer = con.getRewards(apiAccessCode, apiKey,
						android_id);
			} catch (Exception e) {
				// On a network, HTTP or parse failure the stored time is left unchanged and no
				// install is reported.
				return false;
			} finally {
				con.closeConnection();
			}

			for (int i = 0; i < RewardContainer.size(); i++)
				if (maxTime < RewardContainer.get(i).getInstallTime())
					maxTime = RewardContainer.get(i).getInstallTime();

			// Example: stored 0, server max 1500 stores 1500 and returns false, so the first sync
			// only sets a baseline. A later max of 1600 stores 1600 and returns true. Another
			// 1600, or an empty list (max 0), returns false.
			if (InstallsTime < maxTime) {
				boolean result = InstallsTime != 0;

				setPreferenceValue(KEY_INSTALL_TIME, maxTime);
				return result;
			}
		}

		return false;
	}

	private boolean isAdAvailable() {
		return FlurryAgent.isAdAvailable(mActivity, hookname,
				FlurryAdSize.FULLSCREEN, TIMEOUT);
	}

	private Boolean setPreferenceValue(String prefernce, Long value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mActivity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(prefernce, value);
		return editor.commit();
	}

	private Long getPreferenceValue(String prefernce) {
		return PreferenceManager.getDefaultSharedPreferences(
				mActivity).getLong(prefernce, 0);
	}

	private String getDeviceId() {
		return Secure.getString(mActivity.getContentResolver(),
				Secure.ANDROID_ID);
	}

	private static boolean isBadAndroidId(Context context) {
		String androidId = Secure.getString(context.getContentResolver(),
				Secure.ANDROID_ID);

		return androidId == null || androidId.equals(BAD_DEVICE_ID);
	}

}
