/*
 * Checks that a purchase reported before AppsFlyer is started sends no event and only writes a
 * warning under the wrapper's log tag.
 */
package com.telvinix.appsflyer;

import static org.junit.Assert.*;

import com.appsflyer.AppsFlyerLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerWrapperTest
{
    /** The engine may report a purchase while AppsFlyer is off: nothing is sent. */
    @Test
    public void inAppPurchaseBeforeStartOnlyLogs()
    {
        AppsFlyerWrapper.onInAppPurchase("sku1", "199");
        assertTrue(AppsFlyerLib.events.isEmpty());
        // get(0) ties the warning to the first line logged under that tag during this test.
        assertEquals("AppsFlyer is not initialized.",
                ShadowLog.getLogsForTag("TelvinixAppsFlyerWrapper").get(0).msg);
    }
}
