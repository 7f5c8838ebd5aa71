/*
 * Walks the engine's TStore purchase flow through a started game: init with product t1, a purchase
 * IAPLib reports as bought, and a second product t2 cancelled at its dialog. The steps check
 * pending, purchased and available states and that the store screen finishes.
 */
package com.telvinix.tstore;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import com.feelingk.iap.IAPLib;
import com.telvinix.GameActivity;
import com.telvinix.GameTestSupport;
import com.telvinix.engine.EngineRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** The engine's older TStore entry point. */
@RunWith(RobolectricTestRunner.class)
public class TStoreTest
{
    @Test
    public void engineBuysAndCancels() throws Exception
    {
        File dir = GameTestSupport.filesDir();
        Files.write(new File(dir, "game.xml").toPath(), "<settings/>".getBytes());
        new File(dir, ".loadmain").createNewFile();
        GameActivity game = GameTestSupport.startGame();
        TStore.init("aid", "t1", game, game, "Title", "Message", "Cancelled", "Sorry");
        // t1 is marked bought in IAPLib before start(), so the confirmation path ends in a
        // completed purchase.
        IAPLib.setPurchased("t1", true);
        // With no argument, start() acts on the product given to init, t1.
        TStore.start();
        assertTrue(TStore.isPending("t1"));
        TStoreActivity screen = open(game);
        click(AlertDialog.BUTTON_POSITIVE);
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(EngineRecorder.calls().contains("TStore.setPurchaseComplete()"));
        assertTrue(TStore.isPurchased("t1") && screen.isFinishing());

        TStore.start("t2");
        assertTrue(TStore.isPending("t2"));
        screen = open(game);
        // Cancelling at the first dialog, then confirming the next, leaves t2 available rather
        // than purchased.
        click(AlertDialog.BUTTON_NEGATIVE);
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(TStore.isAvailable("t2") && screen.isFinishing());
    }

    private static TStoreActivity open(GameActivity game)
    {
        // Runs queued main-looper work first, so the game has already started the TStoreActivity
        // intent that is taken here.
        GameTestSupport.idle();
        return Robolectric.buildActivity(TStoreActivity.class, GameTestSupport.nextStarted(game)).setup().get();
    }

    private static void click(int button)
    {
        // Acts on the newest dialog, so each click hits whatever dialog the previous step opened;
        // idle then runs the work the click queued.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        GameTestSupport.idle();
    }
}
