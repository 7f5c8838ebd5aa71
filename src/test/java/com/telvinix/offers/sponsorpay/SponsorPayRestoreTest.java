/*
 * Checks what a later SponsorPay start picks up from what an earlier one left: the stored user id
 * is kept, and both an item unlocked earlier and coins credited under a saved currency are
 * reported to the engine. A second init is then run while currency_list holds three entries, an
 * odd count. After dispose the list must hold the earlier ruby pair again.
 */
package com.telvinix.offers.sponsorpay;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import com.sponsorpay.sdk.android.SponsorPay;
import com.telvinix.GameActivity;
import com.telvinix.engine.EngineRecorder;
import com.telvinix.offers.manager.OffersManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** SponsorPay on a later start: what an earlier start left behind. */
@RunWith(RobolectricTestRunner.class)
public class SponsorPayRestoreTest
{
    @Test
    public void laterStartKeepsUserRestoresCurrenciesAndDropsOddList() throws Exception
    {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sponsor_pay_preferences", 0);
        // commit writes at once, so the values are stored before the game reads them.
        prefs.edit().putString("user_id", "u1").putString("currency_list", "ruby,RubyToken").commit();
        SponsorPay.unlockItem("YOUR_SPONSORPAY_APP_ID", "axe");
        SponsorPay.creditCoins("ruby", 2);
        GameActivity game = SponsorPayOffersTest.startGame("SponsorPay");
        assertEquals("u1", SponsorPay.getUserId());
        assertNotNull(EngineRecorder.waitFor("OffersManager.OnOfferInstalled(axe, 1.0)", 10000));
        assertNotNull(EngineRecorder.waitFor("OffersManager.OnOfferInstalled(ruby, 2.0)", 10000));

        prefs.edit().putString("currency_list", "x,X,y").commit();
        // init is called directly on the running game, so it reads the odd list that was just
        // written.
        OffersManager.init(game, game, "SponsorPay", new HashMap<String, String>());
        OffersManager.dispose();
        assertEquals("ruby,RubyToken", prefs.getString("currency_list", null));
    }
}
