/*
 * Runs a licence check that also yields the expansion file list, and manages those files on shared
 * storage. start must be called first, because it stores the context and policy used by the
 * getters, needDownload and the directory helpers. Its callback records the outcome in
 * sCheckSuccess, and the URL, name and size getters check that value before touching the policy.
 * Callers learn the result either by polling checkSuccessed or through the registered callback,
 * which runs only if it was set when the result arrived. Other helpers parse versions from file
 * names, pick the newest main or patch file, and delete older ones.
 */
package com.telvinix.apkexpansion;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.telvinix.diag.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

public class ApkExpansionFiles {
	public static final int CHECK_WAIT = 0;
	public static final int CHECK_ALLOW = 1;
	public static final int CHECK_NOT_ALLOW = 2;
	public static final int CHECK_ERROR = 3;
	public static final int MAIN_FILE_URL_INDEX = 0;
	public static final int PATCH_FILE_URL_INDEX = 1;

	private static final String TAG = "ApkExpansion";
	private static String sBase64PublicKey;
	// Placeholder salt; set to the application's own 20 bytes.
	private static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	/**
	 * Volatile because the licence callback can set it on a different thread from the one polling
	 * it; start resets it to CHECK_WAIT.
	 */
	private static volatile int sCheckSuccess;
	private static LicenseChecker sChecker;
	private static APKExpansionPolicy sAep;
	private static Context sContext;
	private static String sDeviceId;
	private static AESObfuscator sObfuscator;
	
	private static volatile ApkExpansionFilesCallback sCallback = null;
	
	public static void start(Context context, String public_key) {
		sContext = context;
		sCheckSuccess = CHECK_WAIT;
		
		sDeviceId = Settings.Secure.getString(sContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		
		sObfuscator	= new AESObfuscator(SALT, sContext.getPackageName(), sDeviceId);
		sAep = new APKExpansionPolicy(sContext, sObfuscator);
		sAep.resetPolicy();
		sBase64PublicKey = public_key;
		sChecker = new LicenseChecker(sContext, sAep, sBase64PublicKey);
		sChecker.checkAccess(new LicenseCheckerCallback() {
			@Override
			public void allow(int reason) {
				sCheckSuccess = CHECK_ALLOW;
				if (sCallback != null) {
					sCallback.onSuccess();
				}
				Log.w("APK_EXPANSION", "Check allowed");
			}
			@Override
			public void dontAllow(int reason) {
				sCheckSuccess = CHECK_NOT_ALLOW;
				if (sCallback != null) {
					sCallback.onError(sCheckSuccess);
				}
				Log.w("APK_EXPANSION", "Check did not allow");
			}
			@Override
			public void applicationError(int errorCode) {
				sCheckSuccess = CHECK_ERROR;
				if (sCallback != null) {
					sCallback.onError(sCheckSuccess);
				}
				Log.w("APK_EXPANSION", "Check error");
			}
		});
	}

	
	/**
	 * Like the next two getters, this answers only after an allowed check; otherwise it returns
	 * null, or 0 for the size.
	 */
	public static String getExpansionURL(int index) {
		return sCheckSuccess == CHECK_ALLOW ? sAep.getExpansionURL(index) : null;
	}
	public static String getExpansionFileName(int index) {
		return sCheckSuccess == CHECK_ALLOW ? sAep.getExpansionFileName(index) : null;
	}
	public static long getExpansionFileSize(int index) {
		return sCheckSuccess == CHECK_ALLOW ? sAep.getExpansionFileSize(index) : 0;
	}
	public static int getExpansionFileVersion(String name) {
		// For a name such as main.12.x.obb, replacing the whole match with group 4 leaves 12,
		// which is then parsed.
		Pattern p = Pattern.compile("((main)|(patch))\\.([0-9]+)\\..*");
		String version = p.matcher(name).replaceAll("$4");
		return version == null || version.length() == 0 ? 0 : Integer.parseInt(version);
	}

	public static void deleteOldVersion(String filename) {
		try {
			// The prefix is the text before the first dot, e.g. main for main.12.x.obb, so only
			// files of the same kind are examined. A name without a dot throws here, and the catch
			// below handles it.
			final String prefix = filename.substring(0, filename.indexOf("."));

			class PrefixFilenameFilter implements FilenameFilter {
				public PrefixFilenameFilter() {
				}

				public boolean accept(File dir, String name) {
					return name.startsWith(prefix);
				}
			}

			final int ver = getExpansionFileVersion(filename);

			File dir = new File(getExpansionFilesDir());
			if (dir.exists()) {
				File[] files = dir.listFiles(new PrefixFilenameFilter());
				for (File f : files) {
					int version = getExpansionFileVersion(f.getName());
					// Only lower versions are deleted: passing main.12.x.obb removes main.11.x.obb
					// but keeps the file itself and main.13.x.obb.
					if (version < ver) {
						f.delete();
					}
				}
			}
		}
		catch (Exception e) {
			Log.w(TAG,"deleteOldversion error");
		}
	}
	
	public static void deleteResourcesOnFileSystem() {
		// Prefers app-specific external storage and falls back to internal storage when that is
		// unavailable; entries starting with game.xml or version are kept.
		File filesDir = sContext.getExternalFilesDir(null);
		if (filesDir == null) {
			filesDir = sContext.getFilesDir();
		}
		File[] files = filesDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return !filename.startsWith("game.xml") && (!filename.startsWith("version"));
			}
		});
		for (File f : files) {
			delete(f);
		}
	}

	/**
	 * Deletes depth first, removing children recursively and then the directory once it is empty,
	 * because File.delete cannot remove a non-empty directory.
	 */
	private static void delete(File f) {
		if (f.isDirectory()) {
			if (f.list().length == 0) {
				f.delete();
			}
			else {
				String[] files = f.list();
				for (String temp : files) {
					File fileDelete = new File(f, temp);
					delete(fileDelete);
				}
				if (f.list().length == 0) {
					f.delete();
				}
			}
		}
		else {
			f.delete();
		}
	}
	
	public static File getMajorExpansionFile() {
		int ver = 0;
		File expansion = null;
		File dir = new File(getExpansionFilesDir());
		class MainExpansionFilenameFilter implements FilenameFilter {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith("main.");
			}
		}
		
		File[] files = dir.listFiles(new MainExpansionFilenameFilter());
		for (File f : files) {
			int version = getExpansionFileVersion(f.getName());
			// With >=, a later-listed file of equal version wins. The patch loop starts from the
			// best main version, so a patch of the same or higher version is preferred. With no
			// matching files the result is null.
			if (version >= ver) {
				ver = version;
				expansion = f;
			}
		}
		
		class PatchExpansionFilenameFilter implements FilenameFilter {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith("patch.");
			}
		}
		
		files = dir.listFiles(new PatchExpansionFilenameFilter());
		for (File f : files) {
			int version = getExpansionFileVersion(f.getName());
			if (version >= ver) {
				ver = version;
				expansion = f;
			}
		}
		return expansion;
	}

	public static String getExpansionFilesDir() {
		String ext_dir_name = "/Android/obb/";
		// Builds <external storage>/Android/obb/<package name>/ and creates it if absent; the
		// trailing slash lets callers append a file name directly.
		String dir_name = Environment.getExternalStorageDirectory().toString() + ext_dir_name + sContext.getPackageName() + "/";
		File expansionDir = new File(dir_name);
		if(!expansionDir.exists()){
			expansionDir.mkdirs();
		}
		return dir_name;
	}
	
	public static boolean mainExpansionFileExists() {
		boolean ret = false;
		File expansionDir = new File(getExpansionFilesDir());
		String[] files = expansionDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith("main.");
			}
		});
		// The loop only tests whether any main. entry exists.
		for (String s : files) {
			ret = true;
		}
		return ret;
	}
	
	public static int getExpansionFilesCount() {
		return sAep.getExpansionURLCount();
	}
	
    public static boolean needDownload() {
    	if (sCheckSuccess == ApkExpansionFiles.CHECK_ALLOW) {
    		int count = getExpansionFilesCount();
    		for (int i = 0; i < count; ++i) {
    			File expansionFile = new File(getExpansionFilesDir() + getExpansionFileName(i));
    			// A file counts as present only if it exists with exactly the size the licence
    			// response reported.
    			if (!(expansionFile.exists() && expansionFile.length() == getExpansionFileSize(i))) {
    				return true;
    			}
    		}
    		return false;
    	}
    	else {
    		// Any state other than allowed, including a check still waiting, reports that a
    		// download is needed.
    		return true;
    	}
    }	
    
    public static int checkSuccessed() {
    	return sCheckSuccess;
    }
    
    public static void setCallback(ApkExpansionFilesCallback callback) {
    	sCallback = callback;
    }
}
