/*
 * Walks the engine's older Google Play wrapper through restore, a failed purchase, a successful
 * one, consumption and a debug purchase. Results are read from the calls recorded at the engine
 * boundary and from the wrapper's purchase state.
 */
package com.telvinix.inappbillingv3;

import static org.junit.Assert.*;


import com.telvinix.GameActivity;
import com.telvinix.GameTestSupport;
import com.telvinix.engine.EngineRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The engine's older Google Play entry point. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingWrapperTest
{
    @Test
    public void engineBuysRestoresConsumesAndDebugs() throws Exception
    {
        // Marked as owned before init, so the restore on init reports onSuccess(owned).
        IabHelper.setPurchased("owned", true);
        File dir = GameTestSupport.filesDir();
        Files.write(new File(dir, "game.xml").toPath(), "<settings/>".getBytes());
        new File(dir, ".loadmain").createNewFile();
        GameActivity game = GameTestSupport.startGame();
        GooglePlayBillingWrapper.init(game, "key");
        GameTestSupport.idle();
        saw("onSuccess(owned)");
        assertTrue(GooglePlayBillingWrapper.isPurchased("owned"));

        GooglePlayBillingWrapper.startPurchase("w1");
        // w1 was never marked as purchased, so even an OK answer ends in onFail.
        GameTestSupport.answerOk(game);
        saw("onFail()");
        assertFalse(GooglePlayBillingWrapper.isPurchased("w1"));

        IabHelper.setPurchased("w2", true);
        GooglePlayBillingWrapper.startPurchase("w2");
        GameTestSupport.answerOk(game);
        saw("onSuccess(w2)");
        assertTrue(GooglePlayBillingWrapper.isPurchased("w2"));
        GooglePlayBillingWrapper.consume("w2");
        GameTestSupport.idle();
        // Consuming clears both the wrapper's record and the helper's ownership.
        assertFalse(GooglePlayBillingWrapper.isPurchased("w2") || IabHelper.isOwned("w2"));

        // In debug mode the purchase goes out under IabHelper.TEST_SKU, as the SKU extra shows,
        // yet success is reported for w3.
        GooglePlayBillingWrapper.toggleDebugPurchase(true);
        IabHelper.setPurchased(IabHelper.TEST_SKU, true);
        GooglePlayBillingWrapper.startPurchase("w3");
        assertEquals(IabHelper.TEST_SKU, GameTestSupport.answerOk(game).getStringExtra(IabHelper.EXTRA_SKU));
        saw("onSuccess(w3)");
        assertTrue(GooglePlayBillingWrapper.isPurchased("w3"));
    }

    private static void saw(String call)
    {
        // The message argument names the missing call when the assertion fails.
        assertTrue(call, EngineRecorder.calls().contains("GooglePlayBillingWrapper." + call));
    }
}
