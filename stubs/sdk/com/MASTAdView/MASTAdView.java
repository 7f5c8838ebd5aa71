/* Stand-in for the Mocean/MAST ad view SDK (com.MASTAdView.MASTAdView): records site, zone, settings,
 * update and show calls; each update "downloads" on the main thread (begin, then end or error to the
 * registered listener) and shows a placeholder ad, a solid box reading "AD". Not the vendor's code. */
package com.MASTAdView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class MASTAdView extends MASTAdViewCore {
    public static final int PLACEHOLDER_COLOR = Color.rgb(0x22, 0x66, 0xCC);
    private static MASTAdView sLast;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final int mSite;
    private final int mZone;
    private MASTOnAdDownload mListener;
    private TextView mPlaceholder;
    private int mUpdates;
    private int mShows;
    private int mAdsShown;

    /** Settings as the caller gave them. */
    public int maxSizeX, adCallTimeout, premium, updateTime, logLevel, textColor = Color.WHITE;
    public boolean test, internalBrowser = true;

    public MASTAdView(Context context, int site, int zone) {
        super(context);
        mSite = site;
        mZone = zone;
        sLast = this;
    }

    /** The view made last, null before any. */
    public static MASTAdView getLast() {
        return sLast;
    }

    public void setMaxSizeX(int value) {
        maxSizeX = value;
    }

    public void setAd_Call_Timeout(int value) {
        adCallTimeout = value;
    }

    public void setTest(boolean value) {
        test = value;
    }

    public void setPremium(int value) {
        premium = value;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setInternalBrowser(boolean value) {
        internalBrowser = value;
    }

    public void setUpdateTime(int seconds) {
        updateTime = seconds;
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }

    public void setOnAdDownload(MASTOnAdDownload listener) {
        mListener = listener;
    }

    /** Asks for a new ad; it arrives later on the main thread. */
    public synchronized void update() {
        mUpdates++;
        mMain.post(new Runnable() {
            public void run() {
                download();
            }
        });
    }

    private void download() {
        MASTOnAdDownload listener = mListener;
        if (listener != null) {
            listener.begin(this);
        }
        if (mSite <= 0 || mZone <= 0) {
            if (listener != null) {
                listener.error(this, "no ad for site " + mSite + ", zone " + mZone);
            }
            return;
        }
        if (mPlaceholder == null) {
            mPlaceholder = new TextView(getContext());
            mPlaceholder.setText("AD");
            mPlaceholder.setTypeface(Typeface.DEFAULT_BOLD);
            mPlaceholder.setGravity(Gravity.CENTER);
            mPlaceholder.setBackgroundColor(PLACEHOLDER_COLOR);
            addView(mPlaceholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        mPlaceholder.setTextColor(textColor);
        synchronized (this) {
            mAdsShown++;
        }
        if (listener != null) {
            listener.end(this);
        }
    }

    public synchronized void show() {
        mShows++;
        mMain.post(new Runnable() {
            public void run() {
                setVisibility(VISIBLE);
            }
        });
    }

    public int getSite() {
        return mSite;
    }

    public int getZone() {
        return mZone;
    }

    public synchronized int getUpdateCount() {
        return mUpdates;
    }

    public synchronized int getShowCount() {
        return mShows;
    }

    /** Ads (placeholders) put up so far. */
    public synchronized int getAdsShown() {
        return mAdsShown;
    }

    /** The placeholder ad, null until the first ad arrived. */
    public TextView getPlaceholder() {
        return mPlaceholder;
    }
}
