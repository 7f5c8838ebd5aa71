/*
 * Checks that an empty settings element, unclosed XML and no file at all each leave every tool off
 * and no billing named, with the .loadmain marker present.
 */
package com.telvinix.marketing;

import static org.junit.Assert.*;

import com.appsflyer.AppsFlyerLib;
import com.facebook.UiLifecycleHelper;
import com.flurry.android.FlurryAgent;
import com.sponsorpay.sdk.android.SponsorPay;
import com.telvinix.MoreGames;
import com.telvinix.heyzap.HeyZap;
import com.telvinix.pushwoosh.PushWooshWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An empty settings element, a broken and a missing game.xml leave every tool off. */
@RunWith(RobolectricTestRunner.class)
public class MarketingToolsOffTest
{
    @Test
    public void emptyBrokenOrMissingGameXmlTurnsNothingOn() throws Exception
    {
        // The broken XML still names heyzap, so an all-off result shows nothing of it was applied;
        // null makes start delete game.xml and write nothing.
        for (String xml : new String[] {"<settings/>", "<settings><heyzap/>", null})
        {
            MarketingToolsTest.lifecycle(MarketingToolsTest.start(xml, true));
            // The counts can't be negative, so a zero sum means each one is zero.
            assertEquals(0, MoreGames.getStartCount() + HeyZap.getInitCount() + PushWooshWrapper.getStartCount()
                    + AppsFlyerLib.trackings.size() + SponsorPay.getStartCount() + PushWooshWrapper.checkedIntents.size()
                    + FlurryAgent.sessionKeys.size() + UiLifecycleHelper.getCalls().size());
            assertEquals("", MarketingTools.getBillingName());
        }
    }
}
