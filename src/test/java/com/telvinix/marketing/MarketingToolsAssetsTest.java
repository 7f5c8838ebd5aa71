/*
 * Starts the game without the .loadmain marker, so game.xml comes from the assets. Checks that
 * every tool it lists started once, and the billing and offers providers it names.
 */
package com.telvinix.marketing;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.appsflyer.AppsFlyerLib;
import com.facebook.UiLifecycleHelper;
import com.flurry.android.FlurryAgent;
import com.telvinix.MoreGames;
import com.telvinix.heyzap.HeyZap;
import com.telvinix.pushwoosh.PushWooshWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Without the .loadmain marker the assets' game.xml (every tool) replaces the folder's one. */
@RunWith(RobolectricTestRunner.class)
public class MarketingToolsAssetsTest
{
    @Test
    public void assetsGameXmlTurnsOnEveryTool() throws Exception
    {
        // The folder's empty settings would turn nothing on, so any tool started here came from
        // the assets' file.
        MarketingToolsTest.lifecycle(MarketingToolsTest.start("<settings/>", false));
        assertEquals(asList("com.telvinix"), AppsFlyerLib.trackings);
        // A product of three counts is 1 only if each count is exactly 1; a 0 or a 2 fails.
        assertEquals(1, HeyZap.getInitCount() * MoreGames.getStartCount() * PushWooshWrapper.getStartCount());
        assertEquals(1, PushWooshWrapper.checkedIntents.size());
        assertTrue(FlurryAgent.isLogEnabled());
        // Six helper calls: the construction plus the five lifecycle steps in MarketingToolsTest's
        // list.
        assertEquals(6, UiLifecycleHelper.getCalls().size());
        assertEquals("GooglePlay", MarketingTools.getBillingName());
        assertEquals("SponsorPay", MarketingTools.getOffersName());
    }
}
