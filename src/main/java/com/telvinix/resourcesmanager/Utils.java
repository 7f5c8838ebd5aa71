package com.telvinix.resourcesmanager;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Utility class, used for logging and working with files
 * 
 *
 */
public final class Utils {

    /**
     * Used for logging
     */
    private static final String TAG = "TelvinixResourceManager";
    /**
     * Logging stays off until enableLog is called, so logged errors are silent by default.
     */
    private static boolean sLogEnabled = false;

    private Utils() {
    };

    public static void enableLog() {
        sLogEnabled = true;
    }

    /**
     * Logging warning message
     * 
     * @param text
     *            warning text
     */
    public static void logWarn(String text) {
        if (sLogEnabled) {
            Log.w(TAG, text);
        }
    }

    /**
     * Logging error message
     * 
     * @param text
     *            error text
     */
    public static void logError(String text) {
        if (sLogEnabled) {
            Log.e(TAG, text);
        }
    }

    /**
     * Logging exception
     * 
     * @param text
     *            error text
     * @param e
     *            thrown exception
     */
    public static void logError(String text, Throwable e) {
        if (sLogEnabled) {
            Log.e(TAG, text, e);
        }
    }

    /**
     * Check, if version file contains specified version
     * 
     * @param file
     *            version.txt
     * @param value
     *            expected version
     */
    public static boolean checkFileValue(File file, long value) {
        // A missing file, a first token that is not a long, or any read error all give false.
        if (!file.exists())
            return false;
        try {
            FileInputStream fin = new FileInputStream(file);
            try {
                Scanner scan = new Scanner(fin);
                boolean result = false;
                if (scan.hasNextLong()) {
                    if (value == scan.nextLong()) {
                        result = true;
                    }
                }

                scan.close();

                return result;
            } finally {
                fin.close();
            }
        } catch (IOException e) {
        }

        return false;
    }

    /**
     * Unpacks file from assets folder
     * 
     * @param fileName
     *            name of the file to unpack
     * @param activity
     *            activity
     * @param destFolder
     *            folder to unpack the file to
     * @throws IOException
     */
    public static void unpackAssetsFile(String fileName, Activity activity,
            File destFolder) throws IOException {
        // Reads straight from the installed APK file, which is a zip, under the "assets/" prefix.
        // An existing file of the same name in destFolder is overwritten.
        ZipFile zipFile = new ZipFile(activity.getPackageResourcePath());
        try {
            ZipEntry entry = zipFile.getEntry("assets/" + fileName);
            if (entry == null) {
                throw new IOException("apk not contains file '" + fileName + "'");
            }
            InputStream in = zipFile.getInputStream(entry);
            try {

                FileOutputStream out = new FileOutputStream(new File(destFolder,
                        fileName));
                try {
                    byte[] buffer = new byte[4096];
                    while (true) {
                        int read = in.read(buffer);
                        if (read == -1) {
                            break;
                        }

                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } finally {
            zipFile.close();
        }
    }

    /**
     * Return numeric value of file
     * 
     * @param file
     *            file
     * @return numeric value of file text or -1 if file contains non numeric
     *         text
     */
    public static long getFileValue(File file) {

        // -1 covers a missing file, non-numeric text and read errors alike, so -1 cannot be told
        // apart from a stored value of -1.
        if (!file.exists())
            return -1;
        try {
            FileInputStream fin = new FileInputStream(file);
            try {
                Scanner scan = new Scanner(fin);
                long version = -1;
                if (scan.hasNextLong()) {
                    version = scan.nextLong();
                }

                scan.close();

                return version;
            } finally {
                fin.close();
            }
        } catch (IOException e) {
        }

        return -1;
    }

    /**
     * Return the number, stored in the file from assets.
     * 
     * @param assetsFile
     *            file name (without assets/)
     * @return value, stored in file
     */
    public static long getAssetsFileValue(String assetsFile, Activity activity) {
        try {
            ZipFile zipFile = new ZipFile(activity.getPackageResourcePath());
            try {
                // A missing entry gives -1 as well.
                ZipEntry entry = zipFile.getEntry("assets/" + assetsFile);
                if (entry == null)
                    return -1;
                Scanner scan = new Scanner(zipFile.getInputStream(entry));
                long version = -1;
                if (scan.hasNextLong()) {
                    version = scan.nextLong();
                }

                scan.close();

                return version;
            } finally {
                zipFile.close();
            }
        } catch (IOException e) {
        }

        return -1;
    }

    /**
     * Remove all files from folder except exludedFiles
     * 
     * @param folder
     *            folder, containing files
     * @param excludedFiles
     */
    public static void removeAllFiles(File folder, File[] excludedFiles) {
        // listFiles returns null when the folder does not exist or cannot be read: nothing to
        // remove then.
        File[] files = folder.listFiles();
        if (files == null)
            return;

        for (int i = 0; i < files.length; i++) {

            boolean exclude = false;
            for (int k = 0; k < excludedFiles.length; k++) {
                // Files are matched by absolute path, so excluded entries must resolve to the same
                // absolute path to be kept.
                if (excludedFiles[k].getAbsolutePath().equals(
                        files[i].getAbsolutePath())) {
                    exclude = true;
                    break;
                }
            }

            if (!exclude) {
                files[i].delete();
            }
        }
    }

    /**
     * Return extrnal directory
     * 
     * @param context
     *            context
     * @return
     */

    public static File getExternalFilesDir(Context context) {

        File result;
        // API level 8 added Context.getExternalFilesDir. Earlier versions build the same
        // Android/data/<package>/files path by hand under external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // getExternalFilesDir(null) can be null when storage is not mounted, hence the
            // internal-storage fallback.
            result = context.getExternalFilesDir(null);
            if (result == null) {
                // fallback when external storage is unavailable
                result = context.getFilesDir();
            }
        } else {
            String appPackageName = context.getPackageName();

            File externalStorageDir = Environment.getExternalStorageDirectory();

            String dataDirPath = externalStorageDir.getAbsolutePath()
                    + "/Android/data/" + appPackageName + "/files";

            result = new File(dataDirPath);
            if (result.exists() == false) {
                result.mkdirs();
            }
        }

        return result;
    }

    public static void unpackSingleFile(String location_zip, String dir_to,
            String fileName) throws IOException {
        ZipFile zip = new ZipFile(location_zip);
        OutputStream os = null;
        InputStream is = null;
        try {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries
                    .hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                // Names are compared ignoring case, and the entry is written under its own name. A
                // name containing "/" needs its parent directories to exist already.
                if (entry.getName().equalsIgnoreCase(fileName)) {
                    is = zip.getInputStream(entry);
                    os = new FileOutputStream(dir_to + "/" + entry.getName());
                    byte[] buffer = new byte[4096];
                    for (int len; (len = is.read(buffer)) >= 0;) {
                        os.write(buffer, 0, len);
                    }
                    is.close();
                    os.close();
                }
            }
        } finally {
            if (is != null)
                is.close();
            if (os != null)
                os.close();
            zip.close();
        }
    }

    public static String extractFileNameFromLink(String link) {

        if (link == null)
            return "";

        // Takes the text after the last "/"; a link with no slash is returned whole.
        return link.substring(link.lastIndexOf("/") + 1);
    }

	public static void delete(File f) {
		if (f.isDirectory()) {
			// Children are deleted first, because File.delete fails on a non-empty directory. The
			// directory is removed only if it is empty afterwards, so a failed child leaves it in
			// place.
			if(f.list().length != 0) {
			    for (String temp : f.list()) {
				    File fileDelete = new File(f, temp);
				    delete(fileDelete);
			    }
			    if (f.list().length == 0) { 
				    f.delete(); 
			    }
			} else {
				f.delete();
			}
		} else {
			f.delete();
		}
	}
}
