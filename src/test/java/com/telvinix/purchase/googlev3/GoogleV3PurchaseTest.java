/*
 * Covers the Google Play backend, which PurchaseManager reaches through IabHelper. Items IabHelper
 * already owns at start are reported as purchased. unlock and purchaseCurrency settle only after
 * GameTestSupport.answerOk answers the purchase screen, and consume also clears IabHelper's
 * ownership. The second test turns on debug purchasing, which sends IabHelper's test sku in the
 * request, and checks AndroidPurchase.findParameter through reflection.
 */
package com.telvinix.purchase.googlev3;

import static org.junit.Assert.*;


import com.telvinix.GameActivity;
import com.telvinix.GameTestSupport;
import com.telvinix.engine.EngineRecorder;
import com.telvinix.inappbillingv3.IabHelper;
import com.telvinix.purchase.manager.AndroidPurchase;
import com.telvinix.purchase.manager.PurchaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Purchases through PurchaseManager with Google Play. */
@RunWith(RobolectricTestRunner.class)
public class GoogleV3PurchaseTest
{
    @Test
    public void ownedItemsAreRestoredAndUnlockReportsTheOutcome() throws Exception
    {
        // Owned before the game starts, so the start-up restore must report it.
        IabHelper.setPurchased("owned", true);
        GameActivity game = start();
        saw("OnSuccessfull(owned)");
        assertTrue(PurchaseManager.isPurchased("owned"));

        PurchaseManager.unlock(item("sku1"));
        GameTestSupport.answerOk(game);
        // This failure carries an empty id, not sku1.
        saw("OnFail(, -1)");
        assertFalse(PurchaseManager.isPurchased("sku1"));

        IabHelper.setPurchased("sku2", true);
        PurchaseManager.purchaseCurrency(item("sku2"));
        GameTestSupport.answerOk(game);
        saw("OnSuccessfull(sku2)");
        assertTrue(PurchaseManager.isPurchased("sku2"));
        // After the idle lets the backend finish, consume has cleared the item both in
        // PurchaseManager and in IabHelper.
        PurchaseManager.consume("sku2");
        GameTestSupport.idle();
        assertFalse(PurchaseManager.isPurchased("sku2"));
        assertFalse(IabHelper.isOwned("sku2"));
    }

    @Test
    public void debugBuysTheTestSkuAndParametersMustBeFound() throws Exception
    {
        GameActivity game = start();
        PurchaseManager.toggleDebugPurchase(true);
        // In debug mode the purchase goes through TEST_SKU, so IabHelper must own that sku; the
        // engine still hears of sku3.
        IabHelper.setPurchased(IabHelper.TEST_SKU, true);
        PurchaseManager.unlock(item("sku3"));
        assertEquals("android.test.purchased", GameTestSupport.answerOk(game).getStringExtra(IabHelper.EXTRA_SKU));
        saw("OnSuccessfull(sku3)");
        assertTrue(PurchaseManager.isPurchased("sku3"));
        PurchaseManager.consume("sku3");
        GameTestSupport.idle();
        assertFalse(PurchaseManager.isPurchased("sku3"));
        PurchaseManager.toggleDebugPurchase(false);

        // findParameter is private, so it is reached through reflection. A present key returns its
        // value; a missing key throws IllegalStateException with a message ending in the parameter
        // name, which invoke wraps in InvocationTargetException.
        Method find = AndroidPurchase.class.getDeclaredMethod("findParameter", Map.class, String.class);
        find.setAccessible(true);
        assertEquals("k", find.invoke(GoogleV3Purchase.instance, Collections.singletonMap("public_key", "k"), "public_key"));
        try
        {
            find.invoke(GoogleV3Purchase.instance, new HashMap<String, String>(), "secret");
            fail();
        }
        catch (InvocationTargetException e)
        {
            assertTrue(e.getCause() instanceof IllegalStateException);
            assertTrue(e.getCause().getMessage().endsWith("Parameter name: secret"));
        }
    }

    /**
     * Starts the game with GooglePlay billing and idles once, so the start-up restore has reported
     * before the test goes on.
     */
    private static GameActivity start() throws Exception
    {
        File dir = GameTestSupport.filesDir();
        Files.write(new File(dir, "game.xml").toPath(), "<settings><billing name=\"GooglePlay\"/></settings>".getBytes());
        new File(dir, ".loadmain").createNewFile();
        GameActivity game = GameTestSupport.startGame();
        GameTestSupport.idle();
        return game;
    }

    private static Map<String, String> item(String id)
    {
        return Collections.singletonMap("purchaseId", id);
    }

    /**
     * Passes if the engine got the given PurchaseManager call at any point, whatever the order.
     */
    private static void saw(String call)
    {
        assertTrue(call, EngineRecorder.calls().contains("PurchaseManager." + call));
    }
}
