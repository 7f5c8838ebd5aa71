package com.telvinix.inappbillingv3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.telvinix.GameActivity;
import com.telvinix.GameTestSupport;
import com.telvinix.engine.EngineRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

/** Job 9: the engine's older Google Play entry point. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingWrapperTest
{
    @Test
    public void engineBuysRestoresConsumesAndDebugs() throws Exception
    {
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
        pay(game);
        saw("onFail()");
        assertFalse(GooglePlayBillingWrapper.isPurchased("w1"));

        IabHelper.setPurchased("w2", true);
        GooglePlayBillingWrapper.startPurchase("w2");
        pay(game);
        saw("onSuccess(w2)");
        assertTrue(GooglePlayBillingWrapper.isPurchased("w2"));
        GooglePlayBillingWrapper.consume("w2");
        GameTestSupport.idle();
        assertFalse(GooglePlayBillingWrapper.isPurchased("w2") || IabHelper.isOwned("w2"));

        GooglePlayBillingWrapper.toggleDebugPurchase(true);
        GooglePlayBillingWrapper.startPurchase("w3");
        assertEquals(IabHelper.TEST_SKU, pay(game).getStringExtra(IabHelper.EXTRA_SKU));
        saw("onSuccess(w3)");
        assertTrue(GooglePlayBillingWrapper.isPurchased("w3"));
    }

    private static Intent pay(GameActivity game)
    {
        GameTestSupport.idle();
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        shadowOf(game).receiveResult(request.intent, Activity.RESULT_OK, null);
        GameTestSupport.idle();
        return request.intent;
    }

    private static void saw(String call)
    {
        assertTrue(call, EngineRecorder.calls().contains("GooglePlayBillingWrapper." + call));
    }
}
