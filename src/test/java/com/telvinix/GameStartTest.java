/*
 * End-to-end start test under Robolectric. It serves a version-1 resources zip from a loopback
 * server, launches GameActivity and runs the download activity the game starts for a result. It
 * then checks the written files, the engine's resource path call and the marketing side effects.
 */
package com.telvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.MASTAdView.MASTAdView;
import com.sponsorpay.sdk.android.SponsorPay;
import com.telvinix.engine.EngineRecorder;
import com.telvinix.marketing.MarketingTools;
import com.telvinix.resourcesmanager.ResourceDownloaderActivity;
import com.telvinix.servers.FileServer;
import com.telvinix.sf.GameView;
import com.telvinix.sf.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/** The start, from GameActivity to onGameStarted. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest
{
    @Test
    public void startShowsGameDownloadsResourcesAndStartsTools() throws Exception
    {
        FileServer server = GameTestSupport.serveResources();
        GameActivity game = GameTestSupport.startGame();

        // Before any download runs, the game view, a live game thread, game.xml in the files
        // directory and initialized marketing tools must already be in place.
        android.widget.FrameLayout frame = (android.widget.FrameLayout) game.getView();
        assertTrue(frame.getChildAt(0) instanceof GameView);
        assertTrue(MainActivity.gameThread.isAlive());
        assertTrue(new File(GameTestSupport.filesDir(), "game.xml").exists());
        assertTrue(MarketingTools.isInitialized());

        ResourceDownloaderActivity downloader = GameTestSupport.runDownload(game);
        ShadowActivity shadow = shadowOf(downloader);
        assertEquals(ResourceDownloaderActivity.RESULT_OK, shadow.getResultCode());

        File main = new File(GameTestSupport.filesDir(), GameTestSupport.RESOURCES);
        assertTrue(main.exists());
        // version.txt must hold the version of the served zip, here 1.
        assertEquals("1", new String(java.nio.file.Files.readAllBytes(
                new File(GameTestSupport.filesDir(), "version.txt").toPath()), "UTF-8"));
        // EngineRecorder waits up to 5000 ms for the engine call; the expected text carries the
        // main resources path followed by an empty second path.
        assertEquals("ResourcesManager.setResourcesPaths(" + main.getPath() + ", )",
                EngineRecorder.waitFor("ResourcesManager.setResourcesPaths", 5000));

        // onGameStarted: offers and the banner of game.xml are running
        assertEquals(1, SponsorPay.getStartCount());
        assertNotNull(MASTAdView.getLast());
        server.stop();
    }
}
