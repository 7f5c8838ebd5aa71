/*
 * Drives the SponsorPay offers provider from game start to dispose. At start the SDK gets the app
 * id, the security token and a user id kept in sponsor_pay_preferences. Catalog calls open either
 * an unlock wall or a currency wall for result with request code 0xFF, and no second wall starts
 * until the open one's result arrives. A polling task, held back at first, must then report
 * credited coins and unlocked items to the engine, and the currency list must be in the
 * preferences after dispose.
 */
package com.telvinix.offers.sponsorpay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.sponsorpay.sdk.android.SponsorPay;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;
import com.telvinix.GameActivity;
import com.telvinix.GameTestSupport;
import com.telvinix.engine.EngineRecorder;
import com.telvinix.offers.manager.OffersManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

/** Offers with SponsorPay. */
@RunWith(RobolectricTestRunner.class)
public class SponsorPayOffersTest
{
    @Test
    public void wallsAndPollingReachEngineAndCurrenciesAreSaved() throws Exception
    {
        List<Runnable> held = new ArrayList<Runnable>();
        // Parks every AsyncTask the game submits, so none runs until the loop under the lock hands
        // them to the pool.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        GameActivity game = startGame("SponsorPay");
        SharedPreferences prefs = game.getSharedPreferences("sponsor_pay_preferences", 0);
        String user = SponsorPay.getUserId();
        // The SDK uses the user id stored under user_id.
        assertEquals(prefs.getString("user_id", ""), user);
        assertEquals("YOUR_SPONSORPAY_APP_ID", SponsorPay.getAppId());
        assertEquals("YOUR_SPONSORPAY_SECURITY_TOKEN", SponsorPay.getSecurityToken());
        assertTrue(OffersManager.isAvailable(new HashMap<String, String>()));

        Intent unlockWall = openCatalog(game, "sword", "Sword", null);
        assertEquals(SponsorPayPublisher.ACTION_UNLOCK_OFFER_WALL, unlockWall.getAction());
        // While the unlock wall still waits for its result, a second catalog call starts nothing.
        assertNull(openCatalog(game, "shield", "Shield", null));
        // Delivering the first wall's result lets the next catalog call open a wall again.
        shadowOf(game).receiveResult(unlockWall, Activity.RESULT_OK, null);
        // An isCurrency value of "true" selects the currency wall, whose EXTRA_APP_ID is the
        // itemId (gems here); the user id stays the same.
        Intent currencyWall = openCatalog(game, "gems", "GemsToken", "true");
        assertEquals(SponsorPayPublisher.ACTION_OFFER_WALL, currencyWall.getAction());
        assertEquals("gems", currencyWall.getStringExtra(SponsorPayPublisher.EXTRA_APP_ID));
        assertEquals(user, SponsorPay.getUserId());
        shadowOf(game).receiveResult(currencyWall, Activity.RESULT_OK, null);
        // unlocks stay with the game's app id after a currency wall
        assertEquals("YOUR_SPONSORPAY_APP_ID",
                openCatalog(game, "bow", "Bow", null).getStringExtra(SponsorPayPublisher.EXTRA_APP_ID));

        // Coins credited under the currency's app id are what the polling pass must report, as
        // gems with 5.0.
        SponsorPay.creditCoins("gems", 5);
        // the polling loop starts late, after the walls were opened; a catalog opens while its
        // first pass waits inside the SDK
        synchronized (SponsorPay.class)
        {
            for (Runnable task : held)
                AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
            GameTestSupport.idleUntil(() -> GameTestSupport.threadIn("SponsorPayOffers$CheckAsyncTask", Thread.State.BLOCKED));
            openCatalog(game, "arrow", "Arrow", null);
        }
        assertNotNull(EngineRecorder.waitFor("OffersManager.OnOfferInstalled(gems, 5.0)", 10000));
        // polling asks for unlocks under the game's app id, also after a currency request
        SponsorPay.unlockItem("YOUR_SPONSORPAY_APP_ID", "sword");
        assertNotNull(EngineRecorder.waitFor("OffersManager.OnOfferInstalled(sword, 1.0)", 10000));
        OffersManager.dispose();
        // The currency wall stored its itemId and itemName as one comma-joined pair.
        assertEquals("gems,GemsToken", prefs.getString("currency_list", null));
    }

    /**
     * Writes game.xml naming the given offers provider, adds the .loadmain file and starts the
     * game; SponsorPayRestoreTest uses it too.
     */
    static GameActivity startGame(String offers) throws Exception
    {
        File dir = GameTestSupport.filesDir();
        Files.write(new File(dir, "game.xml").toPath(), ("<settings><offers name=\"" + offers + "\"/></settings>").getBytes());
        new File(dir, ".loadmain").createNewFile();
        return GameTestSupport.startGame();
    }

    /**
     * Opens a catalog with the given item fields and returns the intent started for result, or
     * null when none was started. A null isCurrency goes into the map as null and opens the unlock
     * wall in the calls above.
     */
    private static Intent openCatalog(GameActivity game, String id, String name, String isCurrency)
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("itemId", id);
        params.put("itemName", name);
        params.put("isCurrency", isCurrency);
        OffersManager.openCatalog(params);
        ShadowActivity.IntentForResult wall = shadowOf(game).getNextStartedActivityForResult();
        if (wall == null)
            return null;
        assertEquals(0xFF, wall.requestCode);
        return wall.intent;
    }
}
