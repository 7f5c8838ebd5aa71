/*
 * Sets up the marketing tools on create and starts a resource check through ResourcesManager, with
 * this activity as its callback. A good result reaches downloadSucessfull, which starts the
 * marketing side through MarketingTools.onGameStarted; a failure reaches downloadFailed, which
 * finishes the activity. Lifecycle callbacks are passed to MarketingTools and ChartboostWrapper,
 * and activity results go to the resource, billing and marketing handlers in turn. The getters
 * hand out this same object as activity, context and each callback the marketing code asks for,
 * and Twitter and Facebook results are only logged.
 */
package com.telvinix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.telvinix.chartboost.ChartboostWrapper;
import com.telvinix.diag.Log;
import com.telvinix.facebook.FacebookCallback;
import com.telvinix.inappbillingv3.GooglePlayBillingWrapper;
import com.telvinix.marketing.IGameActivity;
import com.telvinix.marketing.MarketingTools;
import com.telvinix.marketing.MarketingToolsConst;
import com.telvinix.resourcesmanager.ResourcesManager;
import com.telvinix.sf.MainActivity;
import com.telvinix.twitter.TwitterWrapperCallback;

/**
 * The game's launcher activity: starts the marketing tools, checks the resources and, once they
 * are in place, lets the game start.
 */
public class GameActivity extends MainActivity implements IGameActivity, FacebookCallback,
        TwitterWrapperCallback, ResourcesManager.ResourceManagerCallback
{
    private static final String TAG = "GameActivity";

    /**
     * Name of the application meta-data entry that holds the resources address;
     * Utils.getManifestStringValue returns null when the entry is absent, and that null is passed
     * on unchanged.
     */
    private static final String RESOURCES_URL = "RESOURCES_URL";
    private static final String VERSION_FILE = "version.txt";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // init hands this activity, as an IGameActivity, to MarketingTools before the saved state
        // is passed to its onCreate.
        MarketingTools.init(this);
        MarketingTools.onCreate(savedInstanceState);

        ResourcesManager.init(Utils.getManifestStringValue(this, RESOURCES_URL),
                getExternalFilesDir().getAbsolutePath(),
                VERSION_FILE,
                false,
                true,
                Utils.getStringResource(this, MarketingToolsConst.PUBLIC_KEY),
                this,
                this);
        // The check only starts here; its outcome comes back later through downloadSucessfull or
        // downloadFailed, since this activity was passed in as the ResourceManagerCallback.
        ResourcesManager.checkResources();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        ChartboostWrapper.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        ChartboostWrapper.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MarketingTools.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MarketingTools.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        MarketingTools.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy()
    {
        // MarketingTools is torn down before super.onDestroy, the reverse of the order in the
        // other callbacks, so the tools finish before the activity runs its own destroy.
        MarketingTools.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that
        // launched the activity.
        setIntent(intent);
        MarketingTools.OnNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to all three handlers; the download activity that ResourcesManager
        // starts for a result reports back this way.
        ResourcesManager.handleActivityResult(requestCode, resultCode, data);
        GooglePlayBillingWrapper.handleActivityResult(requestCode, resultCode, data);
        MarketingTools.handleActivityResult(requestCode, resultCode, data);
    }

    /** MainActivity hands the back key to the engine, so an interstitial gets it first here. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // True consumes the back key only when ChartboostWrapper reports that it took it; any
        // other key, or a back press it didn't take, goes on to MainActivity.
        if (keyCode == KeyEvent.KEYCODE_BACK && ChartboostWrapper.onBackPressed())
        {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed runs only when ChartboostWrapper did not take the press.
        if (!ChartboostWrapper.onBackPressed())
        {
            super.onBackPressed();
        }
    }

    @Override
    public void downloadSucessfull()
    {
        Log.i(TAG, "Resources are in place, the game starts");
        MarketingTools.onGameStarted();
    }

    @Override
    public void downloadFailed()
    {
        Log.e(TAG, "Resources could not be downloaded");
        // A failed download ends the activity; no retry happens here.
        finish();
    }

    @Override
    public Activity getActivity()
    {
        return this;
    }

    @Override
    public FacebookCallback getFacebookCallback()
    {
        return this;
    }

    /**
     * The postToMainThread and postToGameThread methods that make this a PostCallback are
     * inherited from MainActivity.
     */
    @Override
    public PostCallback getCallback()
    {
        return this;
    }

    @Override
    public TwitterWrapperCallback getTwitterCallback()
    {
        return this;
    }

    @Override
    public Context getContext()
    {
        return this;
    }

    @Override
    public void onAuthenticate()
    {
        Log.i(TAG, "Twitter: authenticated");
    }

    @Override
    public void onTweetSend(int code)
    {
        Log.i(TAG, "Twitter: tweet sent, code " + code);
    }

    @Override
    public void onMessageShared(int code)
    {
        Log.i(TAG, "Facebook: message shared, code " + code);
    }
}
