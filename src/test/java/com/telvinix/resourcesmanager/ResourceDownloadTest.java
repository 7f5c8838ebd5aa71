/*
 * Drives the game's start-up resource check under Robolectric against a local file server. Each
 * test starts GameActivity, lets it request ResourceDownloaderActivity for a result, then checks
 * three things: the files left in the game's files directory, the engine calls logged by
 * EngineRecorder, and the downloader's result code. The helpers build a versioned zip, open the
 * downloader from the game's last requested intent, toggle connectivity by broadcast and read
 * files as UTF-8. The files directory and the recorder's call list are shared state, so tests
 * clear the recorder before any start whose calls they compare, and stop their server at the end.
 */
package com.telvinix.resourcesmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.sponsorpay.sdk.android.SponsorPay;
import com.telvinix.GameActivity;
import com.telvinix.GameTestSupport;
import com.telvinix.engine.EngineRecorder;
import com.telvinix.servers.FileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Resources downloaded from the game's link, checked on each start. */
@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadTest
{
    private final File dir = GameTestSupport.filesDir();
    /**
     * The resources file a finished download must leave behind; its path is the first argument in
     * the engine call that paths() spells out.
     */
    private final File main = new File(dir, GameTestSupport.RESOURCES);
    /**
     * After a download the tests expect this file to hold the '1' written into the zip's own
     * version.txt entry.
     */
    private final File version = new File(dir, "version.txt");

    /** A resources zip of version 1 holding size random bytes. */
    static byte[] zip(int size) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // The version entry is the single character '1', the version every download in these tests
        // installs.
        zip.putNextEntry(new ZipEntry("version.txt"));
        zip.write('1');
        zip.putNextEntry(new ZipEntry("data.bin"));
        byte[] data = new byte[size];
        // Seeding with size makes equal sizes give identical bytes, and random data barely
        // deflates, so the archive is slightly larger than size; for example 3 << 20 gives just
        // over 3 MB.
        new Random(size).nextBytes(data);
        zip.write(data);
        zip.close();
        return bytes.toByteArray();
    }

    /** Builds the ResourceDownloaderActivity that the game asked for last. */
    static ResourceDownloaderActivity open(GameActivity game)
    {
        // Takes the intent from the game's recorded startActivityForResult; the shadow removes it
        // from its queue, so each request can be opened once.
        Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
        // setup() takes the activity through create, start, post-create, resume and visible before
        // it is returned.
        return Robolectric.buildActivity(ResourceDownloaderActivity.class, request).setup().get();
    }

    static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static void network(boolean on)
    {
        // EXTRA_NO_CONNECTIVITY true means the network is down, so on=false sends true; idle()
        // then runs the work the broadcast queued.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
        GameTestSupport.idle();
    }

    private String paths()
    {
        // The exact text EngineRecorder logs for the resources-path call: the main file's path and
        // an empty second argument.
        return "ResourcesManager.setResourcesPaths(" + main.getPath() + ", )";
    }

    @Test
    public void firstStartDownloadsTheResourcesAndTheNextStartDoesNot() throws Exception
    {
        FileServer server = GameTestSupport.serveResources();
        EngineRecorder.clear();
        // Compared as a delta, one start per game start, rather than as an absolute count.
        int started = SponsorPay.getStartCount();
        GameActivity game = GameTestSupport.startGame();
        ResourceDownloaderActivity downloader = GameTestSupport.runDownload(game);

        assertEquals(ResourceDownloaderActivity.RESULT_OK, shadowOf(downloader).getResultCode());
        TextView progress = (TextView) downloader.findViewById(R.id.textDownloadPercents);
        assertEquals("Downloading 0.0/0.0 MB", progress.getText().toString());
        assertTrue(main.exists());
        // The download is written under RESOURCES + ".tmp", which must be gone once the main file
        // is in place.
        assertFalse(new File(dir, GameTestSupport.RESOURCES + ".tmp").exists());
        assertEquals("1", read(version));
        assertEquals(Collections.singletonList(paths()), EngineRecorder.calls());
        assertEquals(started + 1, SponsorPay.getStartCount());

        EngineRecorder.clear();
        GameActivity next = GameTestSupport.startGame();
        // With main and version present, the second start requests no download yet still passes
        // the paths to the engine once.
        assertNull(shadowOf(next).getNextStartedActivityForResult());
        assertEquals(Collections.singletonList(paths()), EngineRecorder.calls());
        assertEquals(started + 2, SponsorPay.getStartCount());
        server.stop();
    }

    @Test
    public void versionFilesAndMarkersDecideWhetherToDownload() throws Exception
    {
        FileServer server = GameTestSupport.serveResources();
        dir.mkdirs();
        // A one-byte main file with no version.txt: the start asks for no download, and
        // version.txt is afterwards found holding 1 once trimmed.
        Files.write(main.toPath(), new byte[1]);
        GameActivity game = GameTestSupport.startGame();
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        assertEquals("1", read(version).trim());
        // getAssetsFileValue gives -1 for an asset file that does not exist.
        assertEquals(-1, Utils.getAssetsFileValue("missing.txt", game));
        assertTrue(new File(dir, ".firststart").exists());

        // Version 2 on disk differs from the served 1, so the next start downloads; afterwards
        // version.txt reads 1 again and main is longer than the one placeholder byte.
        Files.write(version.toPath(), "2".getBytes("UTF-8"));
        game = GameTestSupport.startGame();
        GameTestSupport.runDownload(game);
        assertEquals("1", read(version));
        assertTrue(main.length() > 1);

        main.delete();
        version.delete();
        // Neither main nor version exists, but the .loadmain marker makes the start skip the
        // download and still call the engine with the paths.
        new File(dir, ".loadmain").createNewFile();
        EngineRecorder.clear();
        game = GameTestSupport.startGame();
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        assertEquals(Collections.singletonList(paths()), EngineRecorder.calls());
        server.stop();
    }

    @Test
    public void wifiOffAsksWithTheMegabytesLeftAnd3GGoesOn() throws Exception
    {
        // 3 << 20 is 3,145,728 random bytes, so the archive is just over 3 MB; the 1 << 20 prefix
        // written below leaves just over 2 MB, which the dialog shows as 2.
        byte[] zip = zip(3 << 20);
        FileServer server = GameTestSupport.serveResources();
        server.put(GameTestSupport.RESOURCES, zip);
        dir.mkdirs();
        // The archive's first megabyte sits in the .tmp file, as an interrupted earlier download
        // would leave it.
        Files.write(new File(dir, GameTestSupport.RESOURCES + ".tmp").toPath(), Arrays.copyOf(zip, 1 << 20));
        GameActivity game = GameTestSupport.startGame();
        // Wi-Fi is switched off before the downloader is opened, so it asks before fetching the
        // rest.
        GameTestSupport.setWifi(false);

        final ResourceDownloaderActivity downloader = open(game);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The game needs to download 2 MB. Turn Wi-Fi on?", shadowOf(dialog).getMessage());
        // The neutral button chooses to go on without Wi-Fi; the finished main file must then
        // equal the whole archive byte for byte.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        GameTestSupport.idleUntil(downloader::isFinishing);
        assertEquals(ResourceDownloaderActivity.RESULT_OK, shadowOf(downloader).getResultCode());
        assertArrayEquals(zip, Files.readAllBytes(main.toPath()));
        server.stop();
    }

    @Test
    public void networkLossCancelsTheDownloadAndItsReturnGoesOn() throws Exception
    {
        byte[] zip = zip(300000);
        FileServer server = GameTestSupport.serveResources();
        server.put(GameTestSupport.RESOURCES, zip);
        // The server holds the transfer after 100,000 bytes, so the .tmp file stays at exactly
        // that length until release().
        server.stallAfter(100000);
        final ResourceDownloaderActivity downloader = open(GameTestSupport.startGame());
        final File tmp = new File(dir, GameTestSupport.RESOURCES + ".tmp");
        GameTestSupport.idleUntil(() -> tmp.length() == 100000);

        network(false);
        // Losing the network leaves the downloader with no mResourcesDownloader.
        assertNull(downloader.mResourcesDownloader);
        // The stall is lifted before connectivity returns so the resumed transfer can finish and
        // yield the full archive.
        server.release();
        network(true);
        GameTestSupport.idleUntil(downloader::isFinishing);
        assertEquals(ResourceDownloaderActivity.RESULT_OK, shadowOf(downloader).getResultCode());
        assertArrayEquals(zip, Files.readAllBytes(main.toPath()));
        server.stop();
    }

    @Test
    public void backEndsTheDownloadForGoodAndTheNetworkNoLongerRestartsIt() throws Exception
    {
        FileServer server = GameTestSupport.serveResources();
        server.put(GameTestSupport.RESOURCES, zip(300000));
        server.stallAfter(100000);
        Intent request = shadowOf(GameTestSupport.startGame()).getNextStartedActivityForResult().intent;
        ActivityController<ResourceDownloaderActivity> controller = Robolectric
                .buildActivity(ResourceDownloaderActivity.class, request).setup();
        final File tmp = new File(dir, GameTestSupport.RESOURCES + ".tmp");
        GameTestSupport.idleUntil(() -> tmp.length() == 100000);

        ResourceDownloaderActivity downloader = controller.get();
        // Back goes straight to onKeyDown, and then the controller takes the activity through
        // pause, stop and destroy.
        downloader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.pause().stop().destroy();
        // A later drop and return of the network must not create a new downloader after Back, so
        // mResourcesDownloader stays null.
        network(false);
        network(true);
        assertNull(downloader.mResourcesDownloader);
        server.release();
        server.stop();
    }
}
