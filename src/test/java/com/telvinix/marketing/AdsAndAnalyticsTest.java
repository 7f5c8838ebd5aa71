/*
 * Turns on several tools in game.xml, starts GameActivity and checks each tool was started from
 * it. Then it makes the calls the engine makes on the game thread and checks their effects on the
 * banner, the events and the lifecycle. A new intent and the destroy call close the run.
 */
package com.telvinix.marketing;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Looper;

import com.MASTAdView.MASTAdView;
import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.telvinix.GameActivity;
import com.telvinix.GameTestSupport;
import com.telvinix.MoreGames;
import com.telvinix.appsflyer.AppsFlyerWrapper;
import com.telvinix.chartboost.ChartboostWrapper;
import com.telvinix.heyzap.HeyZap;
import com.telvinix.mocean.MoceanWrapper;
import com.telvinix.pushwoosh.PushWooshWrapper;
import com.telvinix.sf.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Ads and analytics turned on in game.xml, then called as the engine does. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndAnalyticsTest
{
    @Test
    public void adsAndAnalyticsWorkFromTheGame() throws Exception
    {
        File dir = GameTestSupport.filesDir();
        dir.mkdirs();
        // write_log='true' is what turns Flurry logging on, as asserted below; a bare flurry
        // element leaves it off in MarketingToolsTest.
        Files.write(new File(dir, "game.xml").toPath(), ("<settings mocean='true'><apps_flyer/><heyzap/>"
                + "<flurry write_log='true'/><push_woosh/><more_games alawar='true'/></settings>").getBytes());
        new File(dir, ".loadmain").createNewFile();
        // The Flurry key is read from manifest metadata, so it must be set before the activity is
        // built.
        GameTestSupport.setMetaData("FLURRY_SDK_API_KEY", "flurry-key");
        GameTestSupport.registerStorage(dir);
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        final GameActivity game = controller.get();

        // AppsFlyer tracking is started once, with the app's package name.
        assertEquals(Arrays.asList("com.telvinix"), AppsFlyerLib.trackings);
        assertEquals(Arrays.asList("flurry-key"), FlurryAgent.sessionKeys);
        assertTrue(FlurryAgent.isLogEnabled());
        assertSame(game, HeyZap.getActivity());
        assertEquals("YOUR_PUSHWOOSH_SENDER_ID", PushWooshWrapper.getSenderId());
        assertEquals("YOUR_PUSHWOOSH_APP_ID", PushWooshWrapper.getAppId());
        // PushWoosh is started from the main looper's thread, not from the game thread.
        assertSame(Looper.getMainLooper().getThread(), PushWooshWrapper.getStartThread());
        assertTrue(MoreGames.isRunning());

        // Run on the game thread and waited on, as the engine calls these from there; get rethrows
        // any failure.
        FutureTask<Void> engine = new FutureTask<Void>(new Runnable() {
            public void run()
            {
                ChartboostWrapper.init(game, "app", "signature");
                ChartboostWrapper.showInterstitial("level_end");
                AppsFlyerWrapper.onInAppPurchase("sku1", "199");
                MoceanWrapper.setVisible(true);
            }
        }, null);
        MainActivity.gameThread.post(engine);
        engine.get(5, TimeUnit.SECONDS);
        // Idling then runs the main-thread work these calls queued, such as attaching the banner.
        GameTestSupport.idle();
        // The banner sits in a container added to the game's view, hence parent of parent.
        assertSame(game.getView(), MASTAdView.getLast().getParent().getParent());
        // The event carries the package name, the SKU and the price exactly as given.
        assertArrayEquals(new String[] {"com.telvinix", "sku1", "199"}, AppsFlyerLib.events.get(0));
        assertEquals("level_end", Chartboost.sharedChartboost().getShowingLocation());
        controller.pause().stop().restart().resume();
        assertTrue(Chartboost.sharedChartboost().isStarted());

        Intent push = new Intent(Intent.ACTION_VIEW);
        // The new intent is handed to PushWoosh to be checked.
        controller.newIntent(push);
        assertEquals(Arrays.asList(push), PushWooshWrapper.checkedIntents);
        MarketingTools.onDestroy();
        assertFalse(MoreGames.isRunning());
    }
}
