/*
 * Checks that with posting disallowed, an image share sends no Facebook request, and that opening
 * the market page starts a view of the Facebook app's store listing.
 */
package com.telvinix.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.Request;
import com.telvinix.GameActivity;
import com.telvinix.GameTestSupport;
import com.telvinix.marketing.MarketingTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

/** Facebook on in game.xml but posting not allowed: its own class, as the helper is set up once. */
@RunWith(RobolectricTestRunner.class)
public class ShareToFacebookNotAllowedTest
{
    @Test
    public void imageIsNotSharedAndMarketPageOpens() throws Exception
    {
        // Set before startWithFacebook, so it already holds when sharing is set up.
        ShareToFacebook.allowPost(false);
        GameActivity game = ShareToFacebookTest.startWithFacebook();
        assertTrue(MarketingTools.isInitialized());
        ShareToFacebook.shareImage("missing.png", "Look", 1);
        GameTestSupport.idle();
        // Idling first lets any queued share work run, so an empty list means nothing was sent.
        assertTrue(Request.getExecuted().isEmpty());

        ShareToFacebook.openMarketPage();
        assertEquals("market://details?id=com.facebook.katana", GameTestSupport.nextStarted(game).getDataString());
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(game);
    }
}
