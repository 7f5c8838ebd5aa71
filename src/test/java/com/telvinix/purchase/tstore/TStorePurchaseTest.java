/*
 * Walks TStore purchases through TStoreActivity and its chain of AlertDialogs. Each purchase
 * stores 1 for its id in PurchasingStates and starts TStoreActivity. For an owned item, OK then
 * Buy reports OnSuccessfull and finishes the screen. Cancel reports OnFail with -1, sets the state
 * to 0 and shows a "Purchase cancelled" dialog. An empty purchase id fails at once, and no
 * activity starts.
 */
package com.telvinix.purchase.tstore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.feelingk.iap.IAPLib;
import com.telvinix.GameActivity;
import com.telvinix.GameTestSupport;
import com.telvinix.engine.EngineRecorder;
import com.telvinix.purchase.manager.PurchaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Purchases through PurchaseManager with TStore and its dialogs. */
@RunWith(RobolectricTestRunner.class)
public class TStorePurchaseTest
{
    @Test
    public void paidItemIsPurchasedThroughTheDialogs() throws Exception
    {
        GameActivity game = start();
        IAPLib.setPurchased("p2", true);
        TStoreActivity screen = open(game, true, "p2");
        // The first dialog offers only OK; Buy is on the second.
        click(AlertDialog.BUTTON_POSITIVE, "OK");
        click(AlertDialog.BUTTON_POSITIVE, "Buy");
        assertTrue(EngineRecorder.calls().contains("PurchaseManager.OnSuccessfull(p2)"));
        assertTrue(PurchaseManager.isPurchased("p2") && screen.isFinishing());
        PurchaseManager.consume("p2");
        assertFalse(PurchaseManager.isPurchased("p2"));
    }

    @Test
    public void cancelledOrEmptyPurchaseFails() throws Exception
    {
        GameActivity game = start();
        TStoreActivity screen = open(game, false, "p1");
        AlertDialog prompt = click(AlertDialog.BUTTON_POSITIVE, "OK");
        // The prompt shows purchaseTitle and purchaseMessage from the item map.
        assertEquals("Title", shadowOf(prompt).getTitle());
        assertEquals("Message", shadowOf(prompt).getMessage());
        assertEquals("Cancel", prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        click(AlertDialog.BUTTON_NEGATIVE, "Cancel");
        assertEquals("Purchase cancelled", shadowOf(click(AlertDialog.BUTTON_POSITIVE, "ok")).getTitle());
        assertTrue(EngineRecorder.calls().contains("PurchaseManager.OnFail(p1, -1)"));
        // Cancelling leaves state 0 for the id, where open had found 1.
        assertEquals(0, game.getSharedPreferences("PurchasingStates", 0).getInt("p1", -1));
        assertTrue(screen.isFinishing());

        PurchaseManager.unlock(item(""));
        // The failure is recorded before any idling, so the empty id is rejected without waiting
        // for the looper.
        assertTrue(EngineRecorder.calls().contains("PurchaseManager.OnFail(, -1)"));
        GameTestSupport.idle();
        assertNull(GameTestSupport.nextStarted(game));
    }

    private static GameActivity start() throws Exception
    {
        File dir = GameTestSupport.filesDir();
        Files.write(new File(dir, "game.xml").toPath(), "<settings><billing name=\"TStore\"/></settings>".getBytes());
        new File(dir, ".loadmain").createNewFile();
        return GameTestSupport.startGame();
    }

    /**
     * Every item carries the title and message that the prompt dialog shows.
     */
    private static Map<String, String> item(String id)
    {
        Map<String, String> item = new HashMap<String, String>();
        item.put("purchaseId", id);
        item.put("purchaseTitle", "Title");
        item.put("purchaseMessage", "Message");
        return item;
    }

    /**
     * Starts a currency or unlock purchase, checks that its state is 1, and builds TStoreActivity
     * from the intent the game started.
     */
    private static TStoreActivity open(GameActivity game, boolean currency, String id)
    {
        if (currency)
        {
            PurchaseManager.purchaseCurrency(item(id));
        }
        else
        {
            PurchaseManager.unlock(item(id));
        }
        GameTestSupport.idle();
        assertEquals(1, game.getSharedPreferences("PurchasingStates", 0).getInt(id, -1));
        return Robolectric.buildActivity(TStoreActivity.class, GameTestSupport.nextStarted(game)).setup().get();
    }

    /**
     * Checks the pressed button's label before clicking, so a dialog shown out of order fails
     * here, and returns the dialog for more checks.
     */
    private static AlertDialog click(int button, String text)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text, dialog.getButton(button).getText());
        dialog.getButton(button).performClick();
        GameTestSupport.idle();
        return dialog;
    }
}
