/*
 * Keeps one banner ad view in static state and shows it over a host layout. init stores the
 * context, callback, site and zone ids, and the screen width in pixels; start must come after it.
 * start builds the ad view inside a LinearLayout on the main thread through the callback.
 * setVisible then adds that LinearLayout to the host layout, sliding it down from above, or
 * removes it. update and show only forward to the ad view, so they depend on start having run.
 */
package com.telvinix.mocean;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.MASTAdView.MASTAdView;
import com.MASTAdView.MASTAdViewCore;
import com.telvinix.PostCallback;
import com.telvinix.diag.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class MoceanWrapper {
	private static final String TAG = "TelvinixMoceanWrapper";

	static Context sContext = null;
	static MASTAdView sAdServerView = null;

	static int sSite;
	static int sZone;
	static int sWidth = 0;
	/**
	 * Height of the ad view in pixels, and also the distance the show animation slides it in from.
	 */
	static int sHeight = 100;

	private static PostCallback sCallback = null;
	private static View sLayout = null;
	private static boolean sVisible = false;
	private static AtomicBoolean sIsRequestStarted = new AtomicBoolean(false);

	static LinearLayout sLinearLayout;

	public static void init(Context context, PostCallback callback, int site,
			int zone, View layout) {
		sContext = context;
		sSite = site;
		sZone = zone;
		sLayout = layout;
		sCallback = callback;

		// initialize TelvinixMoceanWrapper
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Full screen width in pixels; start passes it to setMaxSizeX so the ad never asks for
		// more than the display is wide.
		sWidth = metrics.widthPixels;

	}

	/**
	 * Fails fast with a named message when init has not stored a callback.
	 */
	static PostCallback getCallback() {
		if (sCallback == null) {
			throw new NullPointerException(
					"TelvinixMoceanWrapper wasn't initialzed properly.");
		}
		return sCallback;
	}

	public static void start() {
		// start calls sCallback directly rather than getCallback, so calling it before init throws
		// a NullPointerException without the explanatory message.
		sCallback.postToMainThread(new Runnable() {

			public void run() {

				sAdServerView = new MASTAdView(sContext, sSite, sZone);
				sAdServerView.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT, sHeight));

				sLinearLayout = new LinearLayout(sContext);
				sLinearLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

				sAdServerView.setMaxSizeX(sWidth);
				sAdServerView.setAd_Call_Timeout(100);
				sAdServerView.setTest(false);
				sAdServerView.setPremium(1);
				// The view stays transparent until a download begins, when begin() switches it to
				// opaque black.
				sAdServerView.setBackgroundColor(Color.argb(0, 255, 255, 255));
				sAdServerView.setTextColor(Color.WHITE);
				sAdServerView.setInternalBrowser(false);
				sAdServerView.setUpdateTime(60);
				sAdServerView.setLogLevel(3);
				sAdServerView.update();
				sAdServerView.requestLayout();
				sAdServerView
						.setOnAdDownload(new MASTAdViewCore.MASTOnAdDownload() {

							public void error(MASTAdView view, String error) {
								Log.w(TAG, "Ad hasn't been load successfully");
							}

							public void end(MASTAdView view) {
								Log.i(TAG, "Ad has been load successfully");
							}

							public void begin(MASTAdView view) {
								// Posting to the main thread keeps this view change on the thread
								// that owns the view, whichever thread reports the download start.
								getCallback().postToMainThread(new Runnable() {

									public void run() {
										sAdServerView.setBackgroundColor(Color
												.argb(255, 0, 0, 0));
										sAdServerView.requestLayout();
									}
								});
								Log.i(TAG, "Start loading ad");
							}
						});
				sAdServerView.setFocusable(false);
				// The LinearLayout is not attached to anything yet; setVisible(true) adds it to
				// sLayout.
				sLinearLayout.addView(sAdServerView);
			}
		});
	}

	public static void update() {
		sAdServerView.update();
	}

	public static void show() {
		sAdServerView.show();
	}

	/**
	 * sVisible drops repeated calls: two setVisible(true) calls post only one addView. This
	 * matters because adding a view that already has a parent throws IllegalStateException.
	 */
	public static void setVisible(final boolean value) {
		if (value) {
			if (sVisible) {
				return;
			} else {
				sVisible = true;
			}
		} else {
			if (!sVisible) {
				return;
			} else {
				sVisible = false;
			}
		}
		getCallback().postToMainThread(new Runnable() {

			public void run() {
				if (value) {
					// Moves from y = -sHeight (-100 px) to 0 over 2000 ms, sliding the banner down
					// into place; setFillAfter keeps it at the end position.
					TranslateAnimation ta = new TranslateAnimation(0, 0,
							-sHeight, 0);
					ta.setDuration(2000);
					ta.setFillAfter(true);
					((ViewGroup) sLayout).addView(sLinearLayout);
					sAdServerView.startAnimation(ta);
				} else {
					// Any running slide-in is cancelled before the container is detached.
					Animation animation = sAdServerView.getAnimation();
					if (animation != null) {
						animation.cancel();
					}
					((ViewGroup) sLayout).removeView(sLinearLayout);
				}
			}
		});
	}
}
