/*
 * Runs the whole start-up once under Robolectric and prints each stage instead of asserting it. A
 * loopback server serves the resources archive, the game activity is built, and the download
 * screen is driven to its end. Then it prints the billing wrapper's log lines, the offers app id
 * and every call recorded at the engine boundary. The server is stopped only after all output.
 */
package com.telvinix;

import com.sponsorpay.sdk.android.SponsorPay;
import com.telvinix.engine.EngineRecorder;
import com.telvinix.marketing.MarketingTools;
import com.telvinix.servers.FileServer;
import com.telvinix.sf.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The program's start, run under Robolectric (README: "Start"): serves a resources zip from a
 * loopback server, points RESOURCES_URL at it, builds GameActivity and prints what reached the
 * engine.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun
{
    @Test
    public void start() throws Exception
    {
        // Served before the game is built, so the archive can be fetched when the download step
        // runs below.
        FileServer server = GameTestSupport.serveResources();
        System.out.println("run: resources served at " + server.url(GameTestSupport.RESOURCES));
        GameActivity game = GameTestSupport.startGame();
        System.out.println("run: GameActivity created: " + game);
        System.out.println("run: game thread running: " + MainActivity.gameThread.isAlive());
        System.out.println("run: game.xml read: " + new File(GameTestSupport.filesDir(), "game.xml").exists()
                + ", marketing tools initialized: " + MarketingTools.isInitialized());
        // version.txt existing afterwards is the printed sign that the downloaded resources were
        // put in place.
        GameTestSupport.runDownload(game);
        System.out.println("run: resources in place: " + new File(GameTestSupport.filesDir(), "version.txt").exists());
        System.out.println("run: game started with billing " + MarketingTools.getBillingName()
                + " and offers " + MarketingTools.getOffersName());
        // Lets queued main-looper work finish, so the billing wrapper's log lines exist before
        // they are read.
        GameTestSupport.idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
        {
            // Only lines under the billing wrapper's tag are printed; all other log output is
            // skipped.
            if (item.tag.equals("StargazeBillingV3Wrapper"))
            {
                System.out.println("run: billing: " + item.msg);
            }
        }
        System.out.println("run: offers: SponsorPay started for app " + SponsorPay.getAppId());
        System.out.println("run: what reached the engine:");
        for (String call : EngineRecorder.calls())
        {
            System.out.println("  " + call);
        }
        // Stopped last so the server outlives every step above that may still read from it.
        server.stop();
    }
}
