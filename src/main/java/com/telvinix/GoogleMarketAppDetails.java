package com.telvinix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.telvinix.diag.Log;

/**
 * Opens the store's details page of one package.
 */
public class GoogleMarketAppDetails {
    private static final String TAG = "GoogleMarketAppDetails";

    private final Activity mActivity;

    private final String mPackageName;

    public GoogleMarketAppDetails(Activity activity, String packageName) {
        mActivity = activity;
        mPackageName = packageName;
    }

    public void execute() {
        // The package name goes into the URI as is, so it must be a bare package name.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mPackageName));
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no store app nothing opens, and the caller is not told.
            Log.w(TAG, "No store app to open " + mPackageName);
        }
    }
}
