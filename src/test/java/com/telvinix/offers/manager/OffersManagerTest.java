/*
 * Checks that an offers provider name the manager does not know leaves OffersManager inert. Even
 * with Flurry ads marked available, isAvailable stays false. openCatalog, handleActivityResult and
 * dispose then start no activity, request no ad, start no SponsorPay and open no Flurry session.
 * The test still expects the Flurry tag to log that AppCircle is not initialized, and waits for
 * that line because it may arrive later.
 */
package com.telvinix.offers.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.sponsorpay.sdk.android.SponsorPay;
import com.telvinix.GameActivity;
import com.telvinix.GameTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OffersManagerTest
{
    @Test
    public void unknownProviderDoesNothingAndFlurryChecksLogUninitialized() throws Exception
    {
        File dir = GameTestSupport.filesDir();
        Files.write(new File(dir, "game.xml").toPath(), "<settings><offers name=\"Nope\"/></settings>".getBytes());
        new File(dir, ".loadmain").createNewFile();
        GameActivity game = GameTestSupport.startGame();
        Map<String, String> params = new HashMap<String, String>();
        params.put("itemId", "sword");
        FlurryAgent.setAdAvailable("YOUR_FLURRY_ADSPACE", true);
        assertFalse(OffersManager.isAvailable(params));
        OffersManager.openCatalog(params);
        // 0xFF is the request code the SponsorPay walls use; here the result must be ignored.
        OffersManager.handleActivityResult(0xFF, Activity.RESULT_OK, null);
        OffersManager.dispose();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(FlurryAgent.adRequests.isEmpty());
        assertEquals(0, SponsorPay.getStartCount());
        assertEquals(0, FlurryAgent.sessionKeys.size());
        GameTestSupport.idleUntil(() -> ShadowLog.getLogsForTag("TelvinixFlurryOffers").stream()
                .anyMatch(log -> "AppCircle is not initialized".equals(log.msg)));
    }
}
