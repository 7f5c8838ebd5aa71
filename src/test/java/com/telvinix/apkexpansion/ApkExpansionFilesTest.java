/*
 * Checks the expansion-file path while the licence check refuses. An empty resources address makes
 * the game use expansion files, and the downloader screen it launches logs that the licence can't
 * be checked. The static helpers that find, version and delete files still work while the licence
 * is refused. Two small helpers create empty files, parent folders included, and read a folder's
 * entry names as a set so their order doesn't matter.
 */
package com.telvinix.apkexpansion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.telvinix.GameActivity;
import com.telvinix.GameTestSupport;
import com.telvinix.resourcesmanager.ResourceDownloaderActivity;
import com.telvinix.resourcesmanager.ResourcesManager;
import com.telvinix.resourcesmanager.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/** APK expansion files, with the licence check that the stand-in always refuses. */
@RunWith(RobolectricTestRunner.class)
public class ApkExpansionFilesTest
{
    private static void create(File dir, String... names) throws Exception
    {
        for (String name : names)
        {
            // Parent folders come first, so nested names such as data/level1.bin can be created;
            // createNewFile leaves an existing file as it is.
            new File(dir, name).getParentFile().mkdirs();
            new File(dir, name).createNewFile();
        }
    }

    private static HashSet<String> names(File dir)
    {
        // Only direct entries are listed, so a subfolder shows up by its own name, not by its
        // contents.
        return new HashSet<String>(Arrays.asList(dir.list()));
    }

    @Test
    public void expansionDownloadReportsTheRefusedLicence() throws Exception
    {
        // With RESOURCES_URL empty, the resources manager is expected to choose expansion files,
        // as the next assertion confirms.
        GameTestSupport.setMetaData("RESOURCES_URL", "");
        // Enabled before the game starts, so the resource manager's messages reach ShadowLog for
        // the check further down.
        Utils.enableLog();
        GameActivity game = GameTestSupport.startGame();
        assertTrue(ResourcesManager.isExpansionFiles());
        assertEquals(ApkExpansionFiles.CHECK_NOT_ALLOW, ApkExpansionFiles.checkSuccessed());

        // Built from the exact intent the game started for a result, so the downloader gets the
        // same extras the game set.
        Robolectric.buildActivity(ResourceDownloaderActivity.class,
                shadowOf(game).getNextStartedActivityForResult().intent).setup();
        GameTestSupport.idle();
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TelvinixResourceManager"))
        {
            // An OR over every message under the tag: any one matching line is enough.
            reported |= item.msg.equals("Can't check the license");
        }
        assertTrue(reported);
    }

    @Test
    public void helpersFindAndDeleteFilesWhileTheLicenceIsRefused() throws Exception
    {
        // Even with this 392-character key, the check after start still reports CHECK_NOT_ALLOW.
        char[] key = new char[392];
        Arrays.fill(key, 'A');
        ApkExpansionFiles.start(RuntimeEnvironment.getApplication(), new String(key));
        assertEquals(ApkExpansionFiles.CHECK_NOT_ALLOW, ApkExpansionFiles.checkSuccessed());
        // With the licence refused, a download is still reported as needed and no main-file URL is
        // known.
        assertTrue(ApkExpansionFiles.needDownload());
        assertNull(ApkExpansionFiles.getExpansionURL(ApkExpansionFiles.MAIN_FILE_URL_INDEX));

        File obb = new File(ApkExpansionFiles.getExpansionFilesDir());
        assertFalse(ApkExpansionFiles.mainExpansionFileExists());
        // Two main files and two patch files, versions 1, 12, 2 and 12, let the version parsing
        // and the selection be traced.
        create(obb, "main.1.com.telvinix.obb", "main.12.com.telvinix.obb", "patch.2.com.telvinix.obb",
                "patch.12.com.telvinix.obb");
        assertTrue(ApkExpansionFiles.mainExpansionFileExists());
        assertEquals(12, ApkExpansionFiles.getExpansionFileVersion("main.12.com.telvinix.obb"));
        // Of these four, patch.12 is returned: it has the highest version and wins over main.12,
        // which has the same version.
        assertEquals("patch.12.com.telvinix.obb", ApkExpansionFiles.getMajorExpansionFile().getName());
        // Keeping main.12 removes only main.1; both patch files stay, as the expected set shows.
        ApkExpansionFiles.deleteOldVersion("main.12.com.telvinix.obb");
        assertEquals(new HashSet<String>(Arrays.asList("main.12.com.telvinix.obb", "patch.2.com.telvinix.obb",
                "patch.12.com.telvinix.obb")), names(obb));

        File files = GameTestSupport.filesDir();
        create(files, "game.xml", "version.txt", "resources.zip", "data/level1.bin");
        // Everything but game.xml and version.txt goes, the data subfolder included.
        ApkExpansionFiles.deleteResourcesOnFileSystem();
        assertEquals(new HashSet<String>(Arrays.asList("game.xml", "version.txt")), names(files));
    }
}
