/*
 * Starts the game with a chosen game.xml in the files folder and checks that only the tools it
 * lists start, with their attributes applied. start and lifecycle are shared with the other
 * marketing tests. start writes or removes game.xml, optionally adds the .loadmain marker and
 * builds the activity. lifecycle then drives pause, state saving, a new intent and an activity
 * result, so each tool's forwarding can be counted.
 */
package com.telvinix.marketing;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.MASTAdView.MASTAdView;
import com.appsflyer.AppsFlyerLib;
import com.facebook.UiLifecycleHelper;
import com.flurry.android.FlurryAgent;
import com.playphone.psgn.PSGN;
import com.sponsorpay.sdk.android.SponsorPay;
import com.telvinix.GameActivity;
import com.telvinix.GameTestSupport;
import com.telvinix.MoreGames;
import com.telvinix.heyzap.HeyZap;
import com.telvinix.pushwoosh.PushWooshWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** game.xml of the external files folder (.loadmain): only its tools, with their attributes. */
@RunWith(RobolectricTestRunner.class)
public class MarketingToolsTest
{
    static ActivityController<GameActivity> start(String xml, boolean marker) throws Exception
    {
        File dir = GameTestSupport.filesDir();
        File file = new File(dir, "game.xml");
        // Deleted first so a file from an earlier start can't leak in; with xml null the folder
        // then has no game.xml.
        file.delete();
        if (xml != null)
        {
            Files.write(file.toPath(), xml.getBytes());
        }
        if (marker)
        {
            // Without the marker the assets' game.xml is used instead, as MarketingToolsAssetsTest
            // checks.
            new File(dir, ".loadmain").createNewFile();
        }
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        // setup runs create, start and resume; idling then lets queued main-looper work finish
        // before any count is read.
        GameTestSupport.idle();
        return controller;
    }

    static void lifecycle(ActivityController<GameActivity> controller)
    {
        // The new intent is the one PushWoosh checks when it is turned on.
        controller.pause().saveInstanceState(new Bundle()).newIntent(new Intent("push"));
        Intent request = new Intent("pick");
        controller.get().startActivityForResult(request, 77);
        // -1 is Activity.RESULT_OK; request code 77 comes back in the helper's recorded
        // "onActivityResult 77 -1".
        shadowOf(controller.get()).receiveResult(request, -1, null);
    }

    @Test
    public void listedToolsOnlyAndTheirLifecycle() throws Exception
    {
        lifecycle(start("<settings><facebook sender='true'/><more_games alawar='false'/><flurry/>"
                + "<billing name='Playphone' debug='true'/></settings>", true));
        // Facebook is listed, so its helper sees each lifecycle step, in order.
        assertEquals(asList("new", "onCreate", "onResume", "onPause", "onSaveInstanceState", "onActivityResult 77 -1"),
                UiLifecycleHelper.getCalls());
        // debug='true' on Playphone billing sets GXDEBUG to 1.
        assertEquals("1", PSGN.getProperty("GXDEBUG"));
        assertEquals(0, PSGN.getActivityCount());
        assertEquals(asList("YOUR_FLURRY_API_KEY"), FlurryAgent.sessionKeys);
        // A bare flurry element uses the default key, and logging stays off because write_log is
        // absent.
        assertFalse(FlurryAgent.isLogEnabled());
        // alawar='false' leaves More Games unstarted, and tools that aren't listed stay off.
        assertEquals(0, MoreGames.getStartCount() + HeyZap.getInitCount() + PushWooshWrapper.getStartCount()
                + AppsFlyerLib.trackings.size() + SponsorPay.getStartCount() + PushWooshWrapper.checkedIntents.size());
        assertNull(MASTAdView.getLast());
        // No banner because mocean is absent, and no offers provider because none is listed.
        assertEquals("", MarketingTools.getOffersName());
    }
}
