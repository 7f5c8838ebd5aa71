/*
 * Checks the dialogs ResourceDownloaderActivity shows. With the resource server stopped, the size
 * can't be read, so a retry dialog comes back after each retry. Its negative button, or cancelling
 * it, ends the download with RESULT_CANCELED, and that result also finishes the game. With a
 * server that stalls after 1000 bytes, an error dialog states how far the download got, in English
 * or, under a Korean locale, in Korean. With too little space in the files dir, a dialog gives the
 * free, needed and missing megabytes.
 */
package com.telvinix.resourcesmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.telvinix.GameActivity;
import com.telvinix.GameTestSupport;
import com.telvinix.servers.FileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Locale;

/** The download's dialogs: retry when the size can't be read, errors, too little space. */
@RunWith(RobolectricTestRunner.class)
public class DownloadDialogsTest
{
    private static String message(AlertDialog dialog)
    {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Waits for a dialog other than the one shown before. */
    private static AlertDialog nextDialog(final AlertDialog before) throws Exception
    {
        // The comparison is by identity, so only a newly built AlertDialog ends the wait.
        GameTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void unreadableSizeAsksToRetryAndExitOrCancelFails() throws Exception
    {
        // With the server stopped at once, the size request gets no answer.
        GameTestSupport.serveResources().stop();
        GameActivity game = GameTestSupport.startGame();
        Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
        ResourceDownloaderActivity downloader = Robolectric
                .buildActivity(ResourceDownloaderActivity.class, request).setup().get();
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Can't reach the download server. Retry?", message(retry));
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog again = nextDialog(retry);
        assertEquals(message(retry), message(again));

        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        GameTestSupport.idle();
        assertEquals(ResourceDownloaderActivity.RESULT_CANCELED, shadowOf(downloader).getResultCode());
        assertTrue(downloader.isFinishing());
        // The game receives the cancel result and finishes on it.
        shadowOf(game).receiveResult(request, ResourceDownloaderActivity.RESULT_CANCELED, null);
        assertTrue(game.isFinishing());

        // checkResources starts the downloader again; this time the retry dialog is cancelled
        // instead of answered.
        ResourcesManager.checkResources();
        downloader = ResourceDownloadTest.open(game);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        GameTestSupport.idle();
        assertEquals(ResourceDownloaderActivity.RESULT_CANCELED, shadowOf(downloader).getResultCode());
        assertTrue(downloader.isFinishing());
    }

    @Test
    public void errorsShowTheErrorDialogWhenStoppingOnError() throws Exception
    {
        FileServer server = GameTestSupport.serveResources();
        // 3 << 20 is 3145728.
        byte[] zip = ResourceDownloadTest.zip(3 << 20);
        server.put(GameTestSupport.RESOURCES, zip);
        GameActivity game = GameTestSupport.startGame();
        shadowOf(game).getNextStartedActivityForResult();
        File dir = GameTestSupport.filesDir();
        ResourcesManager.init(server.url(GameTestSupport.RESOURCES), dir.getPath(), "version.txt", true, false,
                "", game, game);

        // The server sends 1000 bytes and then holds the connection until release. The error then
        // reports 1000 of the full length.
        server.stallAfter(1000);
        ResourcesManager.checkResources();
        ResourceDownloadTest.open(game);
        server.release();
        AlertDialog error = nextDialog(null);
        assertEquals("Connection closed after 1000 of " + zip.length + " bytes", message(error));
        assertEquals("Error", shadowOf(error).getTitle());

        // Registering few free blocks for dir makes the next check fail on space instead of on the
        // network.
        ShadowStatFs.registerStats(dir, 100000, 256, 256);
        ResourcesManager.checkResources();
        ResourceDownloadTest.open(game);
        AlertDialog memory = nextDialog(error);
        assertEquals("Not enough free memory: 2 MB free, 4 MB needed, free 3 MB more.", message(memory));

        // The message text follows the default locale, which is set back to US at the end.
        Locale.setDefault(Locale.KOREAN);
        // After storage is registered again, the third download fails on the network, not on
        // space.
        GameTestSupport.registerStorage(dir);
        server.stallAfter(1000);
        ResourcesManager.checkResources();
        ResourceDownloadTest.open(game);
        server.release();
        assertEquals("네트워크 연결 오류가 발생했습니다. 다시 시도해 주세요.", message(nextDialog(memory)));
        Locale.setDefault(Locale.US);
        server.stop();
    }
}
