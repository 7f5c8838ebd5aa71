package com.telvinix.resourcesmanager;

import android.app.Activity;
import android.content.Intent;

import com.telvinix.apkexpansion.ApkExpansionFiles;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

public final class ResourcesManager {

    static private boolean sExpansionFiles = false;

    static private String sDownloadLink;
    static private String sDownloadFilesDir;

    static private String sFilesDir;
    static private String sVersionFileName;

    static private boolean sStopOnError;
    static private boolean sCheckWiFi;
    static private String sPublicKey;
    static private Activity sActivity;
    static private ResourceManagerCallback sCallback;

    static private boolean sIsInited = false;

    private static final String VERSION_FILE = "version.txt";
    private static final String FORCE_START = ".loadmain";
    
    private static final String FIRST_START_FILE = ".firststart";

    private static ArrayList<String> filesToDownload = new ArrayList<String>();

    private static final int PUBLIC_KEY_LENGTH = 392;

    private static final int REQUEST_CODE = 8268;

    /**
     *
     * @param downloadLink
     * If library(or ANDROID_EXOPANSION_FILES) will download the resources, pass the
     * link to file here, otherwise null
     * @param filesDir
     * Library will try to download file to and read it from that directory,
     * so CHANGE THIS FOLDER AND GAME WILL CEASE TO WORK, PLEASE
     *
     * @param versionFileName
     * Library will create version file with that name in fileDir before extracting
     * resources, so if file with that name exists after downloading, that means
     * that all files are downloaded. Change this only if you have a conflict
     * with some other downloaded file, and know what are you doing.
     *
     * @param stopOnError
     * If library failed to download the file - maybe stop trying doing that
     *
     * @param checkWiFi
     * Stop downloading if WiFi is off
     *
     * @param publicKey
     * LVL key
     * @param activity
     * Activity
     * @param callback
     * Updates
     */
    public static void init(String downloadLink,
            String filesDir,
            String versionFileName,
            boolean stopOnError,
            boolean checkWiFi,
            String publicKey,
            Activity activity,
            ResourceManagerCallback callback){

	    

        sDownloadLink = downloadLink;
        sFilesDir = filesDir;
        sStopOnError = stopOnError;
        sCheckWiFi = checkWiFi;
        sPublicKey = publicKey;
        sActivity = activity;
        sCallback = callback;
        sVersionFileName = versionFileName;   
        
        // An empty or null download link selects APK expansion files; sDownloadFilesDir then comes
        // from ApkExpansionFiles instead of sFilesDir.
        sExpansionFiles = sDownloadLink == null || sDownloadLink.length() <= 0;
     
        // Runs before sDownloadFilesDir is read, since the expansion directory is taken from
        // ApkExpansionFiles on the next step.
        ApkExpansionFiles.start(sActivity.getApplicationContext(), sPublicKey);

        sDownloadFilesDir = sExpansionFiles ? ApkExpansionFiles.getExpansionFilesDir() : sFilesDir;
        
        // Path getters return "" and log an error until this flag is set, so it goes last.
        sIsInited = true;
    }

    /**
     * Start the procedure, if all resources already downloaded and extractd,
     * game will be started, otherwise will try to download them and extract
     */
    public static void checkResources(){

	    // A FORCE_START marker in sFilesDir skips every version check and reports success straight
	    // away.
	    if(new File(sFilesDir, FORCE_START).exists()) {
            resourcesDownloaded();
        } else {
            long assetsVersion =
                    Utils.getAssetsFileValue(VERSION_FILE, sActivity);
            if (assetsVersion == -1) {
                Utils.logError("File version.txt is empty does not exists in assets");
                sCallback.downloadFailed();
            } else {
                // The version check only runs when the main resource file exists; otherwise the
                // code falls through to a fresh download.
                if (new File(getMainFilePath()).exists()) {
                    if (Utils.checkFileValue(new File(sFilesDir, sVersionFileName),
                                             assetsVersion)) {
                        resourcesDownloaded();

                        return;
                    } else if (!new File(sFilesDir,sVersionFileName).exists() && !new File(sFilesDir, FIRST_START_FILE).exists() ){
                        try {

                            Utils.unpackAssetsFile(VERSION_FILE, sActivity, new File(sFilesDir));
                            new File(sFilesDir, FIRST_START_FILE).createNewFile();
                            resourcesDownloaded();
                            return;
                        } catch (IOException e) {
                            // An IOException here falls through to the download block below.
                            e.printStackTrace();
                        }

                    }

                }

                {
                    // The version file goes before downloading starts, so an interrupted download
                    // never looks complete on the next check.
                    new File(sFilesDir + "/" + sVersionFileName).delete();
                    ResourceDownloaderActivity.downloadResources(sActivity,
                            sDownloadFilesDir, sFilesDir, sCheckWiFi, sStopOnError, REQUEST_CODE);
                }
            }
        }

    }

    /**
     * @return
     * Size of resources to be downloaded
     * In case of error downloading file size function returns -1
     */
    public static double getSize() {
        double size = 0.0;
        // The list alternates entries: even indices are download URLs and odd indices are local
        // ".tmp" paths.
        ArrayList<String> links = getFilesList();
        for (int i = 0; i < links.size(); i++) {
            if (i % 2 == 0) {
                double fileSize = FileDownload.getFileSize(links.get(i));
                // A size of zero is treated as a failed size lookup, and the whole result becomes
                // -1.
                if (fileSize == 0.)
                    return -1.;
                size += fileSize;
            } else {
                File tmpFile = new File(sDownloadFilesDir, links.get(i));
                // Bytes already present in the partial ".tmp" file are subtracted. For example, a
                // 100 MB file with 30 MB on disk adds 70 MB.
                size -= tmpFile.length();
            }
        }

        return size;
    }

    public static boolean isExpansionFiles(){
        return sExpansionFiles;
    }

    public static void handleActivityResult(int requestCode, int resultCode,
            Intent data) {
        if (requestCode == REQUEST_CODE) {
            if (resultCode == ResourceDownloaderActivity.RESULT_OK) {
                resourcesDownloaded();
            } else if (resultCode == ResourceDownloaderActivity.RESULT_CANCELED) {
                sCallback.downloadFailed();
            }

        }

    }

    private static void resourcesDownloaded() {

        ResourcesManager.setResourcesPaths(getMainFilePath(), getPatchFilePath());
        sCallback.downloadSucessfull();
    }

    public static String getVersionFileName() {
	    return sVersionFileName;
	}

	/**
     * In case of extracting error, use this method to redownload resources
     */
    public static void deleteExistingResources() {

        if (sExpansionFiles == true) {
            for (int i = 0; i < ApkExpansionFiles.getExpansionFilesCount(); i++) {
                String fileName = ApkExpansionFiles.getExpansionFileName(i);
                ApkExpansionFiles.deleteOldVersion(fileName);
            }

            ApkExpansionFiles.deleteResourcesOnFileSystem();
            return;
        }

        File localAppDir =  new File(sFilesDir);
        // Names starting with "game.xml" or "version", and ".tmp" partial downloads, are kept.
        // Everything else in sFilesDir is removed recursively.
        File[] files = localAppDir.listFiles(new FilenameFilter(){
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.startsWith("game.xml")) return false;
                if (filename.startsWith("version")) return false;
                if (filename.endsWith(".tmp")) return false;
                return true;
            }
        });

        for (File file : files) {
            Utils.delete(file);
        }
    }

    /**
     * Returns URL and ".tmp" path pairs in that order; getSize depends on this pairing.
     */
    public static ArrayList<String> getFilesList() {
        ArrayList<String> linkList = new ArrayList<String>();
        if (sExpansionFiles == true) {
            for (int i = 0; i < ApkExpansionFiles.getExpansionFilesCount(); i++) {
                linkList.add(ApkExpansionFiles.getExpansionURL(i));
                linkList.add(ApkExpansionFiles.getExpansionFileName(i)
                        + ".tmp");
            }

        } else {
            linkList.add(sDownloadLink);
            // With a null link this yields ".tmp", since extractFileNameFromLink returns "" for
            // null.
            linkList.add(Utils.extractFileNameFromLink(sDownloadLink) + ".tmp");
        }
        return linkList;
    }

    public interface ResourceManagerCallback {
        public void downloadSucessfull();
        public void downloadFailed();
    }

    private static native void setResourcesPaths(String mainFilePath,
            String patchFilePath);

    public static String getMainFilePath() {
        if (sIsInited == false) {
            Utils.logError("You should init ResourceManager...");
            return "";
        }

        return sExpansionFiles ? getMainExpansionFilePath()
                : getResourceFilePath();
    }

    public static String getPatchFilePath() {

        if (sIsInited == false) {
            Utils.logError("You should init ResourceManager...");
            return "";
        }

        return sExpansionFiles ? getPatchExpansionFilePath() : "";
    }

    private static String getResourceFilePath() {
        String fileName = Utils.extractFileNameFromLink(sDownloadLink);
        return sFilesDir + "/" + fileName;
    }

    private static String getMainExpansionFilePath() {
        String folder = ApkExpansionFiles.getExpansionFilesDir();

        // A null name for the main expansion file means a directory scan for "main.*.obb" or
        // "main.*.zip".
        String fileName = ApkExpansionFiles.getExpansionFileName(ApkExpansionFiles.MAIN_FILE_URL_INDEX);

        if (fileName == null) {
            File dir = new File(folder);
            String[] names = dir.list(new FilenameFilter() {

                public boolean accept(File dir, String file) {
                    return file.startsWith("main.")
                            && (file.endsWith(".obb") || file.endsWith(".zip"));
                }
            });

            // When several names match, the last one listed wins, and list order is not defined.
            for (String name : names) {
                fileName = name;
            }
        }

        if (fileName == null)
            return "";

        // The folder is joined with no separator, so the directory string has to end with one.
        return folder + fileName;
    }

    private static String getPatchExpansionFilePath() {
        String folder = ApkExpansionFiles.getExpansionFilesDir();

        // The patch expansion file is found the same way as the main file but with a "patch."
        // prefix.
        String fileName = ApkExpansionFiles.getExpansionFileName(ApkExpansionFiles.PATCH_FILE_URL_INDEX);

        if (fileName == null) {
            File dir = new File(folder);
            String[] names = dir.list(new FilenameFilter() {

                public boolean accept(File dir, String file) {
                    return file.startsWith("patch.")
                            && (file.endsWith(".obb") || file.endsWith(".zip"));
                }
            });

            for (String name : names) {
                fileName = name;
            }
        }

        if (fileName == null)
            return "";

        // The folder is joined with no separator, as in getMainExpansionFilePath.
        return folder + fileName;
    }

}
