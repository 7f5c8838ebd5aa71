/*
 * Checks the Flurry offers path end to end under Robolectric. A local RewardsServer is registered
 * under the FLURRY_REWARDS_SERVER metadata key, holds installs per device and counts requests,
 * while game.xml names Flurry as the offer provider. The first test holds back AsyncTask work so
 * it can start the polling loop itself, then steps the loop through a success, a failing server
 * and a pause, and expects the install report to reach the engine only after resume. The second
 * test checks that the Connector throws while offline and sends nothing.
 */
package com.telvinix.offers.flurry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.provider.Settings;

import com.flurry.android.FlurryAgent;
import com.telvinix.GameActivity;
import com.telvinix.GameTestSupport;
import com.telvinix.engine.EngineRecorder;
import com.telvinix.offers.manager.OffersManager;
import com.telvinix.servers.RewardsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

/** Offers with Flurry. */
@RunWith(RobolectricTestRunner.class)
public class FlurryOffersTest
{
    /**
     * Built with each test instance, so the metadata URL is set before any activity starts, and
     * every test gets its own server and request count.
     */
    private final RewardsServer server = serve();

    @Test
    public void catalogAndNewInstallsReachEngineOnGameThread() throws Exception
    {
        // Installs on the server are filed by device id, so ANDROID_ID is fixed to the id the
        // installs below use.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "dev1");
        server.addInstall("dev1", 150, 200);
        server.addInstall("dev1", 50, 100);
        List<Runnable> held = new ArrayList<Runnable>();
        // From here on, every AsyncTask the game submits is parked in held instead of run, so the
        // polling task cannot start until the loop below hands it to the real pool.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        File dir = GameTestSupport.filesDir();
        // The name attribute of the offers element picks the provider that OffersManager sets up
        // when the game starts.
        Files.write(new File(dir, "game.xml").toPath(), "<settings><offers name=\"Flurry\"/></settings>".getBytes());
        new File(dir, ".loadmain").createNewFile();
        GameTestSupport.registerStorage(dir);
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();

        Map<String, String> params = new HashMap<String, String>();
        // Availability is asked of the SDK at each call: false before Flurry reports an ad for the
        // adspace, and true right after setAdAvailable.
        assertFalse(OffersManager.isAvailable(params));
        FlurryAgent.setAdAvailable("YOUR_FLURRY_ADSPACE", true);
        assertTrue(OffersManager.isAvailable(params));
        OffersManager.openCatalog(params);
        // openCatalog issues exactly one ad request, for the same adspace that isAvailable
        // checked.
        assertEquals(Arrays.asList("YOUR_FLURRY_ADSPACE"), FlurryAgent.adRequests);

        // the polling loop starts late, after resume shortened its wait
        for (Runnable task : held)
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        // The counts 2, 3 and 4 are the server's running request total, so they mark successive
        // polls: one that succeeds, one answered with failure after a third install is added, and
        // one made while the game is paused.
        awaitRequests(2);
        server.setFailing(true);
        server.addInstall("dev1", 250, 300);
        awaitRequests(3);
        game.pause();
        server.setFailing(false);
        awaitRequests(4);
        // While paused, polls still reach the server, but no install report may reach the engine
        // within half a second.
        assertNull(EngineRecorder.waitFor("OffersManager.OnOfferInstalled", 500));
        game.resume();
        // After resume the pending install is delivered once, with an empty first argument and
        // 1.0.
        assertEquals("OffersManager.OnOfferInstalled(, 1.0)",
                EngineRecorder.waitFor("OffersManager.OnOfferInstalled", 10000));
        OffersManager.dispose();
        // dispose must end the polling task, so the test waits until no thread is still inside
        // FlurryOffers$CheckAsyncTask.
        GameTestSupport.idleUntil(() -> !GameTestSupport.threadIn("FlurryOffers$CheckAsyncTask", null));
    }

    @Test
    public void connectorFailsOfflineWithoutRequest() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // A null active network puts the device offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        Connector connector = new Connector(context);
        assertThrows(Exception.class, () -> connector.getRewards("code", "key", "dev1"));
        // The connector must fail before it opens a connection, so the server's count stays at
        // zero.
        assertEquals(0, server.requests());
    }

    /**
     * Starts the server and publishes its URL as metadata. The checked IOException becomes an
     * AssertionError because the field initializer that calls this method cannot declare it.
     */
    private RewardsServer serve()
    {
        try
        {
            RewardsServer server = new RewardsServer();
            GameTestSupport.setMetaData("FLURRY_REWARDS_SERVER", server.url());
            return server;
        }
        catch (java.io.IOException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits, through GameTestSupport.idleUntil, until the server has seen at least count requests
     * since the test began.
     */
    private void awaitRequests(int count) throws Exception
    {
        GameTestSupport.idleUntil(() -> server.requests() >= count);
    }
}
