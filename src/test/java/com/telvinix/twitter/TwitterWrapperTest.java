/*
 * Exercises the game's Twitter posting against a loopback TwitterServer. Tweets go through
 * MarketingTools.sendTweet on the game thread; with no usable token the call returns false and the
 * game opens an authorization page. browserCallback follows that page to its redirect and hands it
 * back to the game as a VIEW intent. The server is made once, with twitter4j's REST and OAuth URLs
 * pointed at it through system properties. Every test starts a fresh game whose game.xml sets
 * sender on the twitter element, and reads posted statuses relative to the count at its start.
 */
package com.telvinix.twitter;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.telvinix.GameActivity;
import com.telvinix.GameTestSupport;
import com.telvinix.Utils;
import com.telvinix.marketing.MarketingTools;
import com.telvinix.servers.TwitterServer;
import com.telvinix.sf.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Tweets through twitter4j and the OAuth flow, against a loopback Twitter. */
@RunWith(RobolectricTestRunner.class)
public class TwitterWrapperTest
{
    /** One for the class: twitter4j keeps the settings it read first for the authentication URL. */
    private static TwitterServer server;
    private GameActivity game;
    /**
     * Number of statuses already on the shared server; posted() returns only the ones added after
     * it.
     */
    private int seen;

    @Before
    public void startGame() throws Exception
    {
        if (server == null)
        {
            server = new TwitterServer(string("twitter_consumer_key"), string("twitter_consumer_secret"));
            for (String setting : new String[] {"restBaseURL=1.1/", "oauth.requestTokenURL=oauth/request_token",
                    "oauth.authenticationURL=oauth/authenticate", "oauth.accessTokenURL=oauth/access_token"})
            {
                // Each setting splits at '=' into a twitter4j property name and a path appended to
                // the server URL; for example, restBaseURL becomes server.url() + "1.1/".
                System.setProperty("twitter4j." + setting.split("=")[0], server.url() + setting.split("=")[1]);
            }
        }
        seen = server.statuses().size();
        File dir = GameTestSupport.filesDir();
        Files.write(new File(dir, "game.xml").toPath(), "<settings><twitter sender=\"true\"/></settings>".getBytes());
        new File(dir, ".loadmain").createNewFile();
        game = GameTestSupport.startGame();
    }

    @Test
    public void tweetAuthorizesInBrowserThenPosts() throws Exception
    {
        // With no token the first tweet returns false; the callback intent then completes
        // authorization, and "Level 1" is posted.
        assertFalse(tweet("Level 1", 7));
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(game, browserCallback());
        assertEquals(asList("Level 1"), posted());
        // The stored oauth_token must be one the server issued.
        assertTrue(server.accessTokens().contains(tokens().getString("oauth_token", null)));
        String log = ShadowLog.getLogsForTag("GameActivity").toString();
        assertTrue(log, log.contains("Twitter: authenticated") && log.contains("tweet sent, code 7"));

        // With a token stored, the next tweet succeeds at once.
        assertTrue(tweet("Level 2", 8));
        assertEquals(asList("Level 1", "Level 2"), posted());
    }

    @Test
    public void photoPostsMediaAndRefusalAuthorizesAgain() throws Exception
    {
        File image = new File(GameTestSupport.filesDir(), "shot.png");
        Files.write(image.toPath(), new byte[1234]);
        TwitterWrapper twitter = new TwitterWrapper(string("twitter_consumer_key"), string("twitter_consumer_secret"),
                string("twitter_scheme"), string("twitter_host"), game);
        // publishPhoto also fails before authorization; here the callback goes straight to
        // onIntent instead of through the activity.
        assertFalse(twitter.publishPhoto(image.getPath(), "Look", 1));
        twitter.onIntent(browserCallback());
        assertTrue(twitter.publishPhoto(image.getPath(), "Again", 2));
        // A missing image returns false and logs nothing with its code 5.
        assertFalse(twitter.publishPhoto(new File(image.getParent(), "missing.png").getPath(), "Gone", 5));
        assertFalse(ShadowLog.getLogsForTag("GameActivity").toString().contains("code 5"));

        server.revokeAccess();
        // After revocation the tweet is refused, returns false, and leaves an empty stored token,
        // so the next tweet asks for authorization again.
        assertFalse(tweet("Refused", 3));
        assertEquals("", tokens().getString("oauth_token", null));
        assertFalse(tweet("Level 3", 4));
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(game, browserCallback());
        // Photos are recorded with their media size; "Refused" never posts, and "Level 3" posts
        // after the new callback.
        assertEquals(asList("Look +media(1234 bytes)", "Again +media(1234 bytes)", "Level 3"), posted());
    }

    private List<String> posted()
    {
        List<String> all = server.statuses();
        return all.subList(seen, all.size());
    }

    private static String string(String name)
    {
        return Utils.getStringResource(RuntimeEnvironment.getApplication(), name);
    }

    private SharedPreferences tokens()
    {
        return game.getSharedPreferences("twitter_preferences", 0);
    }

    /** MarketingTools.sendTweet on the game thread, as the engine calls it. */
    private static boolean tweet(final String text, final int id) throws Exception
    {
        FutureTask<Boolean> task = new FutureTask<Boolean>(() -> MarketingTools.sendTweet(text, id));
        MainActivity.gameThread.post(task);
        // Waits at most 20 seconds; a hang or an exception on the game thread surfaces here as a
        // TimeoutException or an ExecutionException and fails the test.
        return task.get(20, TimeUnit.SECONDS);
    }

    /** Follows the page the game opened as the browser does; the redirect's intent, which GameActivity takes. */
    private Intent browserCallback() throws Exception
    {
        final Intent[] opened = new Intent[1];
        // Polls until the game starts an activity; the assignment inside the lambda keeps that
        // intent.
        GameTestSupport.idleUntil(() -> (opened[0] = GameTestSupport.nextStarted(game)) != null);
        HttpURLConnection page = (HttpURLConnection) new URL(opened[0].getDataString()).openConnection();
        // Redirects are not followed, so the 302 and its Location header, the callback address,
        // can be read.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The callback must resolve to GameActivity through the manifest's intent filters, as a
        // browser's redirect would.
        assertEquals(GameActivity.class.getName(),
                game.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
        return callback;
    }
}
