/*
 * Checks what GameActivity and MainActivity pass to the engine, as logged by EngineRecorder: keys,
 * touches, and pause and resume as gated by window focus. Also checks the video overlay, expansion
 * file lookup, the Android id and the surface format chosen for a colour depth. start() writes a
 * minimal game.xml and the .loadmain marker so the game starts without a download, builds the
 * activity through setup(), and clears the recorder so that each test's expected calls begin after
 * start-up. callsUpTo waits up to five seconds for a given call before taking the whole list.
 */
package com.telvinix.sf;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.telvinix.GameActivity;
import com.telvinix.GameTestSupport;
import com.telvinix.engine.EngineRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Engine input, lifecycle, video view, colour depth, files and user id. */
@RunWith(RobolectricTestRunner.class)
public class EngineInputTest
{
    /** A game activity that sets its depth before MainActivity.Init reads it. */
    public static class DepthGame extends GameActivity
    {
        /**
         * Static because Robolectric, not the test, constructs the activity; each loop pass sets
         * it before its start.
         */
        static int depth;

        @Override
        public void onCreate(Bundle state)
        {
            setBackBufferColorDepth(depth);
            super.onCreate(state);
        }
    }

    private static <T extends GameActivity> ActivityController<T> start(Class<T> type) throws Exception
    {
        File dir = GameTestSupport.filesDir();
        Files.write(new File(dir, "game.xml").toPath(), "<settings/>".getBytes());
        new File(dir, ".loadmain").createNewFile();
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        // Cleared after setup so that start-up calls never appear in the expected lists.
        EngineRecorder.clear();
        return controller;
    }

    private static View gameView(GameActivity game)
    {
        // The game's view is a FrameLayout whose first child is the rendering view, a SurfaceView
        // in the depth test.
        return ((FrameLayout) game.getView()).getChildAt(0);
    }

    private static void touch(GameActivity game, int action, float... xy)
    {
        // xy holds x,y pairs, one pair per pointer; pointer ids start at 5, so two pairs make
        // pointers 5 and 6, the second number in each logged onTouch.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++)
        {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i + 5;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        // All pointers are packed into one event with precision 1 and every other field 0, and it
        // goes to the game's child view.
        gameView(game).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static boolean key(GameActivity game, int code)
    {
        // True when the activity consumed the key; BACK, MENU and SEARCH are consumed, while A is
        // not.
        return game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private static List<String> callsUpTo(String last) throws Exception
    {
        // Fails unless the call appears within 5000 ms; the returned list is everything recorded
        // since the last clear.
        assertNotNull(EngineRecorder.waitFor(last, 5000));
        return EngineRecorder.calls();
    }

    @Test
    public void engineInputAndLifecycle() throws Exception
    {
        ActivityController<GameActivity> controller = start(GameActivity.class);
        GameActivity game = controller.get();
        controller.pause();
        assertTrue(key(game, KeyEvent.KEYCODE_BACK));
        touch(game, MotionEvent.ACTION_DOWN, 10, 20);
        controller.resume();
        // Although the key and touch came while paused, they are logged after onResume; onTouch(0,
        // 5, 10.0, 20.0) is ACTION_DOWN for pointer 5 at (10, 20).
        assertEquals(asList("MediaManager.onPause()", "MediaManager.onResume()", "CAndroidApplication.onBackButton()",
                "CAndroidApplication.onTouch(0, 5, 10.0, 20.0)"), callsUpTo("CAndroidApplication.onTouch"));

        View video = new View(game);
        game.addVideoView(video);
        GameTestSupport.idle();
        // Adding a video view hides the game view and puts the video in the game's container;
        // removing it shows the game view again and detaches the video.
        assertEquals(View.INVISIBLE, gameView(game).getVisibility());
        assertSame(game.getView(), video.getParent());
        game.removeVideoView(video);
        GameTestSupport.idle();
        assertEquals(View.VISIBLE, gameView(game).getVisibility());
        assertNull(video.getParent());

        // Each name stays empty until a file of that kind exists in the obb directory, and then it
        // is that file's path.
        assertEquals("", MainActivity.getMainExpansionFileName());
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.telvinix");
        File main = new File(obb, "main.3.com.telvinix.obb");
        File patch = new File(obb, "patch.4.com.telvinix.obb");
        main.createNewFile();
        assertEquals(main.getPath(), MainActivity.getMainExpansionFileName());
        assertEquals("", MainActivity.getPatchExpansionFileName());
        patch.createNewFile();
        assertEquals(patch.getPath(), MainActivity.getPatchExpansionFileName());

        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // getUniqueUserId returns ANDROID_ID exactly as stored.
        assertEquals("a1b2c3", game.getUniqueUserId());
    }

    @Test
    public void keysAndEveryPointerReachEngineInOrder() throws Exception
    {
        GameActivity game = start(GameActivity.class).get();
        assertTrue(key(game, KeyEvent.KEYCODE_MENU));
        assertTrue(key(game, KeyEvent.KEYCODE_SEARCH));
        assertFalse(key(game, KeyEvent.KEYCODE_A));
        // Each event logs one onTouch per pointer: the pointer at the action index gets the masked
        // action (5 for POINTER_DOWN, 6 for POINTER_UP), and every other pointer gets 2,
        // ACTION_MOVE. Here index 1 logs pointer 5 with 2 and pointer 6 with 5.
        touch(game, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1, 2, 3, 4);
        touch(game, MotionEvent.ACTION_MOVE, 5, 6, 7, 8);
        // The pointer index is 0, so pointer 5 logs 6 and pointer 6 logs 2.
        touch(game, MotionEvent.ACTION_POINTER_UP, 9, 8, 7, 6);
        assertEquals(asList("CAndroidApplication.onMenuButton()", "CAndroidApplication.onSearchButton()",
                "CAndroidApplication.onTouch(2, 5, 1.0, 2.0)", "CAndroidApplication.onTouch(5, 6, 3.0, 4.0)",
                "CAndroidApplication.onTouch(2, 5, 5.0, 6.0)", "CAndroidApplication.onTouch(2, 6, 7.0, 8.0)",
                "CAndroidApplication.onTouch(6, 5, 9.0, 8.0)", "CAndroidApplication.onTouch(2, 6, 7.0, 6.0)"),
                callsUpTo("CAndroidApplication.onTouch(2, 6, 7.0, 6.0)"));
    }

    @Test
    public void pausedOnceResumedOnceOnlyWhenResumedAndFocused() throws Exception
    {
        ActivityController<GameActivity> controller = start(GameActivity.class);
        controller.pause();
        controller.windowFocusChanged(false);
        controller.windowFocusChanged(true);
        key(controller.get(), KeyEvent.KEYCODE_MENU);
        controller.windowFocusChanged(false);
        controller.resume();
        // Resumed but unfocused: neither the resume nor the earlier menu key may reach the engine
        // within 300 ms.
        assertNull(EngineRecorder.waitFor("CAndroidApplication", 300));
        // Gaining focus after resume gives the single onResume and then the held menu key; the
        // next loss and regain of focus add no second pause or resume.
        controller.windowFocusChanged(true);
        controller.windowFocusChanged(false);
        controller.windowFocusChanged(true);
        assertEquals(asList("MediaManager.onPause()", "MediaManager.onResume()", "CAndroidApplication.onMenuButton()"),
                callsUpTo("CAndroidApplication"));
    }

    @Test
    public void colourDepthSetsSurfaceFormatAndFallsBackTo32() throws Exception
    {
        // Depths 16, 24 and 32 map to RGB_565, RGB_888 and RGBA_8888; 12 has no mapping and falls
        // back to RGBA_8888.
        int[][] cases = {{16, PixelFormat.RGB_565}, {24, PixelFormat.RGB_888}, {32, PixelFormat.RGBA_8888},
                {12, PixelFormat.RGBA_8888}};
        for (int[] c : cases)
        {
            DepthGame.depth = c[0];
            SurfaceView view = (SurfaceView) gameView(start(DepthGame.class).get());
            assertEquals(c[1], ((ShadowSurfaceView.FakeSurfaceHolder) view.getHolder()).getRequestedFormat());
        }
        // Across all four starts, only one message is logged under tag sf.
        assertEquals(1, ShadowLog.getLogsForTag("sf").size());
    }
}
