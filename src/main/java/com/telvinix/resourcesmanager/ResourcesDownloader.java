/*
 * Downloads resource archives one after another, unpacks each into the files directory and reports
 * the stages through a ResourcesDownloadState. ResourcesManager supplies a flat list read in
 * pairs: element 0 goes to FileDownload as the source, and element 1 names the local archive under
 * the download directory. When a FileDownload completes, downloadState unpacks the archive,
 * renames it, drops the pair and starts the next one, calling checkingComplete once the list is
 * empty. With expansion files the first download waits for the licence answer from
 * ApkExpansionFiles.
 */
package com.telvinix.resourcesmanager;

import com.telvinix.apkexpansion.ApkExpansionFiles;
import com.telvinix.apkexpansion.ApkExpansionFilesCallback;

import java.io.File;
import java.util.ArrayList;

public class ResourcesDownloader {

	private File				mFilesDir;

	private File				mDownloadFilesDir;

	private ResourcesDownloadState	mCallback;

	/**
	 * Consumed from the front two entries at a time; with fewer than two entries, get(1) in start
	 * throws and the failure goes to onError.
	 */
	private ArrayList<String>	mFilesList;

	/**
	 * Replaced for each pair; cancel acts only on the current one.
	 */
	private FileDownload		mFileDownloader;

	/**
	 * With expansion files, start waits for the ApkExpansionFiles callback, or acts at once on an
	 * answer the licence check gave before (once either way). The returned object exists at once
	 * but may have no FileDownload yet, so cancel does nothing until then.
	 */
	public static ResourcesDownloader downloadResources(File downloadFilesDir, File filesDir, ResourcesDownloadState callback) {
		final ResourcesDownloader d = new ResourcesDownloader(downloadFilesDir, filesDir, callback);
		if (!ResourcesManager.isExpansionFiles())
			d.start();
		else {
			ApkExpansionFilesCallback licence = new ApkExpansionFilesCallback() {
				// Only the first answer acts; both methods are synchronized, so two answers can't
				// both see false.
				private boolean	mAnswered	= false;

				@Override
				public synchronized void onSuccess() {
					if (!mAnswered) d.start();
					mAnswered = true;
				}

				@Override
				public synchronized void onError(int errorCode) {
					if (!mAnswered) d.mCallback.onError("Can't check the license");
					mAnswered = true;
				}
			};
			ApkExpansionFiles.setCallback(licence);
			// CHECK_ALLOW starts at once, CHECK_WAIT leaves it to the callback, and any other
			// value is reported as an error with that code.
			int check = ApkExpansionFiles.checkSuccessed();
			if (check == ApkExpansionFiles.CHECK_ALLOW)
				licence.onSuccess();
			else if (check != ApkExpansionFiles.CHECK_WAIT)
				licence.onError(check);
		}
		return d;
	}

	public void cancel() {
		if (mFileDownloader != null) mFileDownloader.cancel();
	}

	private ResourcesDownloader(File downloadFilesDir, File filesDir, ResourcesDownloadState callback) {
		mFilesDir = filesDir;
		mDownloadFilesDir = downloadFilesDir;
		mCallback = callback;
	}

	private void start() {
		try {
			// Every run, including one restarted after a network drop, begins by removing the
			// existing resources.
			ResourcesManager.deleteExistingResources();
			mFilesList = ResourcesManager.getFilesList();
			// A null or empty list throws an exception with no message, so onError receives null.
			if (mFilesList == null || mFilesList.size() == 0) throw new Exception();

			mFileDownloader = FileDownload.startDownload(mFilesList.get(0), mDownloadFilesDir, downloadState, false,
					mDownloadFilesDir.getPath() + "/" + mFilesList.get(1));
		} catch (Exception e) {
			mCallback.onError(e.getMessage());
		}
	}

	/**
	 * From this object only startDownload, downloadProgress, onError and checkingComplete of the
	 * outer callback are reached.
	 */
	FileDownload.DownloadState	downloadState	= new FileDownload.DownloadState() {
													@Override
													public void startDownload(long size) {
														mCallback.startDownload(size);
													}

													@Override
													public void downloadProgress(long downloadBytes, long fileSize) {
														mCallback.downloadProgress(downloadBytes, fileSize);
													}

													@Override
													public void downloadError(String error) {
														mCallback.onError(error);
													}

													@Override
													public void downloadComplete() {
														String resourcesFile = mDownloadFilesDir.getPath() + "/" + mFilesList.get(1);
														try {
															Utils.unpackSingleFile(resourcesFile, mFilesDir.getPath(),
																	ResourcesManager.getVersionFileName());
															// Drops the last four characters of the archive
															// path, so "/data/pack.zip" becomes "/data/pack".
															new File(resourcesFile).renameTo(new File(resourcesFile.substring(0, resourcesFile.length() - 4)));

															// start load next file
															mFilesList.remove(0);
															// Two removals discard the finished pair, so the
															// next source and archive name sit at indexes 0 and
															// 1.
															mFilesList.remove(0);
															if (mFilesList.size() == 0)
																mCallback.checkingComplete();
															else
																mFileDownloader = FileDownload.startDownload(mFilesList.get(0),
																		mDownloadFilesDir, downloadState, false, mDownloadFilesDir
																				.getPath()
																				+ "/" + mFilesList.get(1));
														} catch (Exception e) {
															// When unpacking fails, the archive is deleted and
															// the same pair is downloaded again; the list isn't
															// advanced, and a failure to start that download is
															// reported.
															try {
																new File(resourcesFile).delete();

																mFileDownloader = FileDownload.startDownload(mFilesList.get(0),
																		mDownloadFilesDir, downloadState, false, mDownloadFilesDir
																				.getPath()
																				+ "/" + mFilesList.get(1));
															} catch (Exception ex) {
																mCallback.onError(ex.getMessage());
															}
														}
													}
												};

	/**
	 * Stage callbacks a caller implements; in this document ResourceDownloaderActivity supplies
	 * them.
	 */
	public interface ResourcesDownloadState {
		public void startDownload(long size);

		public void downloadProgress(long downloadBytes, long fileSize);

		public void downloadComplete();

		public void startChecking(long size);

		public void checkingProgress(long checkedBytes, long fileSize);

		public void checkingComplete();

		public void startUnpacking(long size);

		public void unpackingProgress(long unpackedFiles, long filesCount);

		public void onError(String error);
	}

}
