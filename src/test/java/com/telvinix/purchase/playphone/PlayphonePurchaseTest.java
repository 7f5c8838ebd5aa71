/*
 * Runs one long scenario over the Playphone backend with debug on in game.xml. At start the
 * backend must report items already bought, keep the icon hidden, set the debug properties on PSGN
 * and register the activity, which pause removes. Each purchase waits on a confirm dialog. An
 * unlock made while another is still pending adds no second PURCHASE action, and the positive
 * answer then settles the first: -1 for an item not owned, -2 for a negative answer, and success
 * for an owned currency item.
 */
package com.telvinix.purchase.playphone;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import com.playphone.psgn.PSGN;
import com.telvinix.GameActivity;
import com.telvinix.GameTestSupport;
import com.telvinix.engine.EngineRecorder;
import com.telvinix.purchase.manager.PurchaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** Purchases through PurchaseManager with Playphone. */
@RunWith(RobolectricTestRunner.class)
public class PlayphonePurchaseTest
{
    @Test
    public void purchaseRestoreIconDebugAndPauseBalance() throws Exception
    {
        // Set before start, so the icon is still hidden once the backend comes up.
        PlayphonePurchase.showIcon(false);
        PSGN.setPurchased("r1", true);
        File dir = GameTestSupport.filesDir();
        Files.write(new File(dir, "game.xml").toPath(),
                "<settings><billing name=\"Playphone\" debug=\"true\"/></settings>".getBytes());
        new File(dir, ".loadmain").createNewFile();
        GameTestSupport.registerStorage(dir);
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        GameTestSupport.idle();
        saw("OnAlreadyPurchased(r1)");
        assertTrue(PurchaseManager.isPurchased("r1"));
        assertFalse(PSGN.isIconShown());
        // With debug="true" in game.xml, these three PSGN properties are set at start.
        assertEquals("1", PSGN.getProperty("GXDEBUG"));
        assertEquals("1", PSGN.getProperty("TEST_MODE"));
        assertEquals("purchased", PSGN.getProperty("TEST_BILLING"));
        assertEquals(1, PSGN.getActivityCount());
        // Pausing must bring PSGN's activity count back to zero.
        game.pause();
        assertEquals(0, PSGN.getActivityCount());
        game.resume();

        unlock("p1");
        unlock("p2");
        click(AlertDialog.BUTTON_POSITIVE);
        saw("OnFail(p1, -1)");
        assertEquals(1, Collections.frequency(PSGN.getActions(), "PURCHASE"));
        unlock("p2");
        click(AlertDialog.BUTTON_NEGATIVE);
        saw("OnFail(p2, -2)");

        PSGN.setPurchased("p3", true);
        PurchaseManager.purchaseCurrency(Collections.singletonMap("purchaseId", "p3"));
        GameTestSupport.idle();
        click(AlertDialog.BUTTON_POSITIVE);
        saw("OnSuccessfull(p3)");
        assertTrue(PurchaseManager.isPurchased("p3"));
        PurchaseManager.consume("p3");
        assertFalse(PurchaseManager.isPurchased("p3"));
    }

    private static void unlock(String id)
    {
        PurchaseManager.unlock(Collections.singletonMap("purchaseId", id));
        GameTestSupport.idle();
    }

    /**
     * Presses a button on the most recent dialog, then idles so its outcome reaches the engine.
     */
    private static void click(int button)
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        GameTestSupport.idle();
    }

    private static void saw(String call)
    {
        assertTrue(call, EngineRecorder.calls().contains("PurchaseManager." + call));
    }
}
