/*
 * Exercises PurchaseManager over the Amazon billing backend, where PurchasingManager's test state
 * decides each outcome. Purchases reach the engine as OnSuccessfull or as OnFail with -1;
 * isPurchased follows them, and consume clears them. The second test checks that pause and resume
 * restores owned items and moves the offset in PurchasingStates on by three for three owned skus.
 * It also checks that unlock opens WaitActivity and which purchase states AmazonBilling records.
 */
package com.telvinix.purchase.amazon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.telvinix.GameActivity;
import com.telvinix.GameTestSupport;
import com.telvinix.WaitActivity;
import com.telvinix.amazon.billing.AmazonBilling;
import com.telvinix.engine.EngineRecorder;
import com.telvinix.purchase.manager.PurchaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** Purchases through PurchaseManager with Amazon. */
@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseTest
{
    @Test
    public void unlockReportsTheOutcomeAndConsumeClearsIt() throws Exception
    {
        start();
        // sku1 was never marked purchased, so the attempt fails with -1 and sku1 stays unowned.
        unlock("sku1", "OnFail(sku1, -1)");
        assertFalse(PurchaseManager.isPurchased("sku1"));
        PurchasingManager.setPurchased("sku2", true);
        unlock("sku2", "OnSuccessfull(sku2)");
        assertTrue(PurchaseManager.isPurchased("sku2"));
        PurchaseManager.consume("sku2");
        assertFalse(PurchaseManager.isPurchased("sku2"));
    }

    @Test
    public void responsesSetStatesAndResumeRestoresPurchases() throws Exception
    {
        ActivityController<GameActivity> game = start();
        final SharedPreferences states = game.get().getSharedPreferences("PurchasingStates", 0);
        // Reads the offset the start-up restore left, so the check below does not depend on
        // earlier stored values.
        int offset = Integer.parseInt(states.getString("offset", "0"));
        for (String sku : new String[] {"a", "b", "c"})
        {
            PurchasingManager.setPurchased(sku, true);
        }
        // Pause then resume starts a restore. It counts as done once the offset has moved on by
        // three from its earlier value, for example from 0 to 3.
        game.pause().resume();
        final String end = String.valueOf(offset + 3);
        GameTestSupport.idleUntil(() -> end.equals(states.getString("offset", "")));
        assertTrue(PurchaseManager.isPurchased("a") && PurchaseManager.isPurchased("c"));
        // Once the store no longer owns b, the next resume drops b from the purchased set.
        PurchasingManager.setPurchased("b", false);
        game.pause().resume();
        GameTestSupport.idleUntil(() -> !PurchaseManager.isPurchased("b"));
        PurchaseManager.unlock(Collections.singletonMap("purchaseId", "sku3"));
        // Runs one posted main-thread task, so unlock can start WaitActivity before the next
        // started intent is read.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Intent wait = GameTestSupport.nextStarted(game.get());
        assertEquals(WaitActivity.class.getName(), wait.getComponent().getClassName());
        // WaitActivity finishes itself during setup in this run.
        assertTrue(Robolectric.buildActivity(WaitActivity.class, wait).setup().get().isFinishing());
        assertEquals("PurchaseManager.OnFail(sku3, -1)", EngineRecorder.waitFor("PurchaseManager.", 5000));
        // A failed purchase leaves state 2 in AmazonBilling, and so does the empty sku below.
        assertEquals(2, AmazonBilling.getPurchaseState("sku3"));
        unlock("", "OnFail(, -1)");
        assertEquals(2, AmazonBilling.getPurchaseState(""));
        PurchasingManager.setPurchased("sku4", true);
        unlock("sku4", "OnSuccessfull(sku4)");
        // After consume the same sku can be bought again; it ends in state 1 and owned.
        PurchaseManager.consume("sku4");
        unlock("sku4", "OnSuccessfull(sku4)");
        assertEquals(1, AmazonBilling.getPurchaseState("sku4"));
        assertTrue(PurchaseManager.isPurchased("sku4"));

    }

    /**
     * Starts the game with Amazon billing and waits until PurchasingStates holds an offset, which
     * marks the start-up restore as done. Then it clears the engine record, so tests see only
     * their own calls.
     */
    private static ActivityController<GameActivity> start() throws Exception
    {
        File dir = GameTestSupport.filesDir();
        Files.write(new File(dir, "game.xml").toPath(), "<settings><billing name=\"Amazon\"/></settings>".getBytes());
        new File(dir, ".loadmain").createNewFile();
        GameTestSupport.registerStorage(dir);
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        GameTestSupport.idleUntil(() -> game.get().getSharedPreferences("PurchasingStates", 0).contains("offset"));
        EngineRecorder.clear();
        return game;
    }

    /**
     * Buys id as a currency purchase and checks that the first PurchaseManager call the engine
     * receives is call.
     */
    private static void unlock(String id, String call) throws Exception
    {
        EngineRecorder.clear();
        PurchaseManager.purchaseCurrency(Collections.singletonMap("purchaseId", id));
        GameTestSupport.idle();
        assertEquals("PurchaseManager." + call, EngineRecorder.waitFor("PurchaseManager.", 5000));
    }
}
