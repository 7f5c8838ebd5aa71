/*
 * Builds the Mocean banner from game.xml and drives it as the engine does, through a helper that
 * posts calls to the game thread, waits and idles the main looper. It checks the banner's settings
 * at start, and that making it visible adds it to the game's frame with a slide animation. Hiding
 * must remove it, and update plus show must bring back a banner hidden on the view itself.
 */
package com.telvinix.mocean;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;

import com.MASTAdView.MASTAdView;
import com.telvinix.GameActivity;
import com.telvinix.GameTestSupport;
import com.telvinix.sf.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MoceanWrapperTest
{
    /** Banner for the manifest's site and zone, display-wide; shown and hidden once per change. */
    @Test
    public void bannerBuiltShownHiddenAndUpdated() throws Exception
    {
        File dir = GameTestSupport.filesDir();
        dir.mkdirs();
        Files.write(new File(dir, "game.xml").toPath(), "<settings mocean='true'/>".getBytes());
        new File(dir, ".loadmain").createNewFile();
        GameActivity game = GameTestSupport.startGame();
        // The game's view is a frame, and its child count shows whether the banner's container is
        // attached.
        ViewGroup frame = (ViewGroup) game.getView();
        MASTAdView ad = MASTAdView.getLast();

        assertEquals(12345, ad.getSite());
        assertEquals(67890, ad.getZone());
        // maxSizeX equals the display width in pixels.
        assertEquals(game.getResources().getDisplayMetrics().widthPixels, ad.maxSizeX);
        assertEquals(Color.BLACK, ((ColorDrawable) ad.getBackground()).getColor());
        // One ad has been shown at start, before any engine call.
        assertEquals(1, ad.getAdsShown());

        // The second setVisible(true) adds nothing more, so the frame holds only its own child and
        // the container.
        engine(true, true);
        assertEquals(2, frame.getChildCount());
        assertSame(frame, ad.getParent().getParent());
        assertTrue(ad.getAnimation() instanceof TranslateAnimation);
        // Hiding detaches the container, leaving the ad inside it with no grandparent.
        engine(false, false);
        assertEquals(1, frame.getChildCount());
        assertNull(ad.getParent().getParent());

        // Hidden directly on the view, so show must set it back to VISIBLE.
        ad.setVisibility(View.GONE);
        engine(null, null);
        assertEquals(2, ad.getUpdateCount());
        assertEquals(1, ad.getShowCount());
        assertEquals(2, ad.getAdsShown());
        assertEquals(View.VISIBLE, ad.getVisibility());
    }

    /** As the engine: setVisible twice with each value, or update and show when null. */
    private static void engine(final Boolean first, final Boolean second) throws Exception
    {
        FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
            public void run()
            {
                // null selects the update-then-show path instead of the two setVisible calls.
                if (first == null)
                {
                    MoceanWrapper.update();
                    MoceanWrapper.show();
                    return;
                }
                MoceanWrapper.setVisible(first);
                MoceanWrapper.setVisible(second);
            }
        }, null);
        MainActivity.gameThread.post(task);
        task.get(5, TimeUnit.SECONDS);
        // Idling runs the view changes these calls queued on the main looper, so the checks after
        // each call see them.
        GameTestSupport.idle();
    }
}
