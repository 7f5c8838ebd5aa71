package com.telvinix.apkexpansion;

/**
 * Result of the licence check started by ApkExpansionFiles.start.
 */
public interface ApkExpansionFilesCallback {
	/**
	 * Called when the licence check passes.
	 */
	void onSuccess();

	/**
	 * @param errorCode ApkExpansionFiles.CHECK_NOT_ALLOW or CHECK_ERROR
	 */
	void onError(int errorCode);
}
