package com.telvinix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;


import com.telvinix.resourcesmanager.ResourceDownloaderActivity;
import com.telvinix.servers.FileServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Starts the game the way Android does under Robolectric: a loopback server for the resources,
 * GameActivity, and the download activity that it starts for a result.
 */
public final class GameTestSupport
{
    public static final String RESOURCES = "resources.zip";

    private GameTestSupport()
    {
    }

    /** A resources zip holding version.txt with that version and one data file. */
    public static byte[] resourcesZip(String version) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // version.txt comes first, holding the version string the game compares.
        zip.putNextEntry(new ZipEntry("version.txt"));
        zip.write(version.getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("data/level1.bin"));
        // 64 KiB of zeros serve as the data file.
        zip.write(new byte[64 * 1024]);
        zip.close();
        return bytes.toByteArray();
    }

    /** Sets the application's meta-data value, as a manifest of this machine would. */
    public static void setMetaData(String name, String value)
    {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // This writes into the package info Robolectric serves, so Utils.getManifestStringValue
        // reads the value.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString(name, value);
    }

    /** Serves a resources zip of version 1 and points RESOURCES_URL at it. */
    public static FileServer serveResources() throws IOException
    {
        FileServer server = new FileServer();
        // put's result is the URL the zip is served from, and it becomes RESOURCES_URL.
        setMetaData("RESOURCES_URL", server.put(RESOURCES, resourcesZip("1")));
        return server;
    }

    /** Gives the storage of dir room for the download (StatFs reads nothing otherwise). */
    public static void registerStorage(File dir)
    {
        // The arguments are block count, free blocks and available blocks.
        ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
    }

    public static File filesDir()
    {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // This is the folder the game downloads into and where the test looks for version.txt.
        return context.getExternalFilesDir(null);
    }

    /** Wi-Fi connected or not, its radio on either way (Robolectric's is on and not connected). */
    public static void setWifi(boolean connected)
    {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are detailed state, type, subtype, available and state; available stays
        // true either way.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    public static GameActivity startGame()
    {
        registerStorage(filesDir());
        // Wi-Fi must be connected before setup, since onCreate already checks resources.
        setWifi(true);
        // setup runs create, start and resume, so checkResources has already run on return.
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /**
     * Runs the ResourceDownloaderActivity that the game started, until it finishes, and hands its
     * result back to the game.
     */
    public static ResourceDownloaderActivity runDownload(GameActivity game) throws Exception
    {
        // null here means checkResources started no download activity.
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        assertNotNull("no download started", request);
        final ResourceDownloaderActivity downloader = Robolectric
                .buildActivity(ResourceDownloaderActivity.class, request.intent).setup().get();
        // The download runs on its own thread, so the looper is idled until the activity finishes.
        idleUntil(new Callable<Boolean>() {
            public Boolean call()
            {
                return downloader.isFinishing();
            }
        });
        ShadowActivity shadow = shadowOf(downloader);
        // This stands in for Android delivering onActivityResult to the game.
        shadowOf(game).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        // Runs whatever handling the result posted to the main looper.
        idle();
        return downloader;
    }

    /** Answers the activity that the game started for a result with RESULT_OK; returns its intent. */
    public static Intent answerOk(Activity game)
    {
        idle();
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        // The result carries no data intent.
        shadowOf(game).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        return request.intent;
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception
    {
        // The deadline is 20 s; the 10 ms sleep gives background threads time between idles.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    /** Whether a thread runs a method of the class whose name ends so, in that state unless null. */
    public static boolean threadIn(String className, Thread.State state)
    {
        // This scans every live thread's stack; a suffix match means other classes ending the same
        // way also count.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : thread.getValue())
                if (frame.getClassName().endsWith(className) && (state == null || thread.getKey().getState() == state))
                    return true;
        return false;
    }

    public static Intent nextStarted(Activity activity)
    {
        // Each call takes the next started activity off the list.
        return shadowOf(activity).getNextStartedActivity();
    }
}
