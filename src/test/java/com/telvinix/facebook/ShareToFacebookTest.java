/*
 * Drives sharing of text and images through the Facebook session and request classes. Each check
 * covers both the requests executed and the ids the game logs as shared. Every test begins with no
 * active session, an empty request log and a game.xml that turns on the Facebook sender. Errors
 * are injected one at a time. A permission failure asks for publish permissions and retries, and a
 * reopen failure closes the session, opens a new one and retries.
 */
package com.telvinix.facebook;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookRequestError.Category;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.telvinix.GameActivity;
import com.telvinix.GameTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Sharing on Facebook through the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareToFacebookTest
{
    @Before
    public void startGame() throws Exception
    {
        // Both resets are needed because the active session and the executed-request list are
        // static and would otherwise carry over from the previous test.
        Session.setActiveSession(null);
        Request.reset();
        startWithFacebook();
    }

    static GameActivity startWithFacebook() throws Exception
    {
        File dir = GameTestSupport.filesDir();
        // sender="true" on the facebook element turns sharing on, and the .loadmain marker makes
        // the game read this folder's game.xml.
        Files.write(new File(dir, "game.xml").toPath(), "<settings><facebook sender=\"true\"/></settings>".getBytes());
        new File(dir, ".loadmain").createNewFile();
        return GameTestSupport.startGame();
    }

    @Test
    public void sharesTextAndImage() throws Exception
    {
        File image = new File(GameTestSupport.filesDir(), "shot.png");
        // A real 4x4 PNG, so the image can be read and a photo request is made.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", image);
        ShareToFacebook.share("Level 1", 5);
        // Idling after each share lets its request finish before the next share starts, which
        // keeps the executed list in call order.
        GameTestSupport.idle();
        ShareToFacebook.shareImage(image.getPath(), "Look", 6);
        GameTestSupport.idle();
        assertTrue(Session.getActiveSession().isOpened());
        // A status request carries text only; a photo request carries the picture as well.
        assertEquals("[{Request: status, message: Level 1, picture: false}, {Request: photo, message: Look, picture: true}]",
                Request.getExecuted().toString());
        assertEquals("5 6", sharedIds());
    }

    @Test
    public void unreadableImagePostsTextAndErrorsAreRecoveredOnce() throws Exception
    {
        // The missing file falls back to a plain status post carrying the text, as the first
        // expected request shows.
        ShareToFacebook.shareImage("missing.png", "Text only", 1);
        GameTestSupport.idle();
        // Exactly one failure is queued, so the retry succeeds and Permission appears twice in the
        // list.
        Request.failNextWith(Category.PERMISSION);
        ShareToFacebook.share("Permission", 2);
        GameTestSupport.idle();
        Session first = Session.getActiveSession();
        assertTrue(first.getPermissions().containsAll(asList("publish_actions", "publish_stream")));
        // Same for the reopen case: the failed request and its retry both appear.
        Request.failNextWith(Category.AUTHENTICATION_REOPEN_SESSION);
        ShareToFacebook.share("Reopen", 3);
        GameTestSupport.idle();
        assertEquals(SessionState.CLOSED, first.getState());
        assertNotSame(first, Session.getActiveSession());
        assertTrue(Session.getActiveSession().isOpened());
        assertEquals("[{Request: status, message: Text only, picture: false}, "
                + "{Request: status, message: Permission, picture: false}, {Request: status, message: Permission, picture: false}, "
                + "{Request: status, message: Reopen, picture: false}, {Request: status, message: Reopen, picture: false}]",
                Request.getExecuted().toString());
        // Each id appears once, so a retried request doesn't report the share twice.
        assertEquals("1 2 3", sharedIds());
    }

    /** The ids GameActivity logged as shared. */
    static String sharedIds()
    {
        StringBuilder ids = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameActivity"))
        {
            if (item.msg.startsWith("Facebook: message shared, code "))
            {
                // 31 is the length of the prefix "Facebook: message shared, code ", so only the id
                // is kept; ids are joined by single spaces.
                ids.append(ids.length() == 0 ? "" : " ").append(item.msg.substring(31));
            }
        }
        return ids.toString();
    }
}
