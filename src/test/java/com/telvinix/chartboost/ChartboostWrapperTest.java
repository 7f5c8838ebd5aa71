/*
 * Drives the Chartboost wrapper the way the engine does, by posting calls onto the game thread. It
 * checks that the activity's lifecycle and the back key are forwarded only after the wrapper is
 * initialised. A first back press closes the showing interstitial and a second one reaches the
 * engine. A small helper posts a runnable to the game thread and blocks until it has run.
 */
package com.telvinix.chartboost;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import com.chartboost.sdk.Chartboost;
import com.telvinix.GameActivity;
import com.telvinix.GameTestSupport;
import com.telvinix.engine.EngineRecorder;
import com.telvinix.sf.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ChartboostWrapperTest
{
    /** Nothing before init; after it the game forwards start, stop and the back key. */
    @Test
    public void interstitialLifecycleAndBackKey() throws Exception
    {
        // Prepares the folder GameActivity reads at start: an empty settings element plus the
        // .loadmain marker.
        File dir = GameTestSupport.filesDir();
        dir.mkdirs();
        Files.write(new File(dir, "game.xml").toPath(), "<settings/>".getBytes());
        new File(dir, ".loadmain").createNewFile();
        GameTestSupport.registerStorage(dir);
        // The controller is kept so the lifecycle can be stepped by hand further down.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        final GameActivity game = controller.get();
        Chartboost chartboost = Chartboost.sharedChartboost();

        engine(new Runnable() {
            public void run()
            {
                ChartboostWrapper.showInterstitial("menu");
            }
        });
        // Before init the calls do nothing: no location is cached and no session is started.
        assertFalse(ChartboostWrapper.onBackPressed());
        assertTrue(chartboost.locations.isEmpty());
        assertFalse(chartboost.isStarted());

        engine(new Runnable() {
            public void run()
            {
                ChartboostWrapper.init(game, "app", "signature");
                ChartboostWrapper.showInterstitial("menu");
            }
        });
        assertEquals(1, chartboost.getSessions());
        assertEquals("menu", chartboost.getShowingLocation());
        // A full pause, stop, restart and resume cycle shows that the start step is forwarded once
        // the wrapper is initialised.
        controller.pause().stop().restart().resume();
        assertTrue(chartboost.isStarted());
        // Cleared so the size check below counts only what the two back presses sent.
        EngineRecorder.clear();
        // The first press is taken by the showing interstitial and closes it.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(chartboost.isShowing());
        assertFalse(ChartboostWrapper.onBackPressed());
        // With nothing showing, this press goes on to the engine; waitFor is needed because the
        // call arrives on the game thread.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("CAndroidApplication.onBackButton()",
                EngineRecorder.waitFor("CAndroidApplication.onBackButton", 5000));
        assertEquals(1, EngineRecorder.calls().size());
        // Stopping the activity again must end the Chartboost session as well.
        controller.pause().stop();
        assertFalse(chartboost.isStarted());
    }

    private static void engine(Runnable call) throws Exception
    {
        FutureTask<Void> task = new FutureTask<Void>(call, null);
        MainActivity.gameThread.post(task);
        // get rethrows anything the runnable threw, wrapped in ExecutionException, and gives up
        // after five seconds if the game thread never runs it.
        task.get(5, TimeUnit.SECONDS);
    }
}
