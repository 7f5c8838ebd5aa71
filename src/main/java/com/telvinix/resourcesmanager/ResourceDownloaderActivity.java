/*
 * Runs a screen that downloads, checks and unpacks resource files, then returns RESULT_OK or
 * RESULT_CANCELED to the activity that started it. A caller starts it through downloadResources,
 * which packs directories and flags into intent extras. tryToStartDownloading first asks
 * ResourcesManager for the download size and, if requested, for a Wi-Fi connection, offering
 * dialogs to retry, open wireless settings, go on over mobile data or exit. After these checks a
 * ResourcesDownloader runs, and its callbacks in downloadState post progress updates to the layout
 * and finish the activity on checkingComplete. Unless stopOnError is set, a NetworkWatcher
 * observer cancels the run when the network drops and starts a new one when it returns.
 */
package com.telvinix.resourcesmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.Settings;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

public final class ResourceDownloaderActivity extends Activity {

	/**
	 * Result codes sent back to the caller; they hide Activity's inherited RESULT_CANCELED and
	 * RESULT_OK, so callers must compare with these values (1 and 2), not the platform ones.
	 */
	public final static int		RESULT_CANCELED		= 1;

	public final static int		RESULT_OK			= 2;

	/**
	 * Request code for the wireless settings screen; onActivityResult repeats the checks when that
	 * screen returns.
	 */
	public final static int		CHECK_WIFI_STATUS	= 3;

	/**
	 * Bytes per megabyte for display, e.g. 5242880 / MEGABYTE = 5.0.
	 */
	static final int			MEGABYTE				= 1024 * 1024;

	private LinearLayout		mLayout;

	private ProgressBar			mProgressBar;

	private TextView			mPercentsView;

	/**
	 * When true, errors open a dialog and no network observer is registered; when false, errors
	 * are only logged and the observer restarts the download.
	 */
	private boolean				mStopOnError;

	/**
	 * The current run, or null when none runs; the network observer uses null to decide whether to
	 * start a new one.
	 */
	ResourcesDownloader			mResourcesDownloader;

	private Class<?>			mMainActivityClass;

	private File				mFilesDir;

	private File				mDownloadFilesDir;

	private Bundle				mExtras;

	/**
	 * Highest percentage reached in the current phase; initProgressBar resets it to 0.
	 */
	private int					mProgressPercents	= 0;

	private NetworkWatcher.NetworkStateObserver mNetworkObserver	= new NetworkWatcher.NetworkStateObserver() {

														@Override
														public void onNetworkWakeup() {
															// Starting only when no run exists keeps two
															// downloaders from working at once if the network
															// comes back while one is active.
															if (mResourcesDownloader == null) startDownload();
														}

														@Override
														public void onNetworkShutdown() {
															if (mResourcesDownloader != null) {
																mResourcesDownloader.cancel();
																mResourcesDownloader = null;
															}
														}
													};

	/**
	 * The extra keys here must match the ones read in onCreate and tryToStartDownloading; the
	 * caller's class travels along as mainActivityClass, and requestCode comes back with the
	 * result.
	 */
	public static void downloadResources(Activity activity, String downloadFilesDir, String filesDir,
			boolean checkWiFi, boolean stopOnError, int requestCode) {
		Intent intent = new Intent(activity, ResourceDownloaderActivity.class);

		intent.putExtra("downloadFilesDir", downloadFilesDir);
		intent.putExtra("filesDir", filesDir);
		intent.putExtra("checkWiFi", checkWiFi);
		intent.putExtra("stopOnError", stopOnError);
		intent.putExtra("mainActivityClass", activity.getClass());

		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mExtras = getIntent().getExtras();
		setContentView(R.layout.download_resources);
		mLayout = (LinearLayout) findViewById(R.id.download_layout);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBarDownload);
		mProgressBar.setProgress(0);
		// A placeholder maximum until initProgressBar sets the real size reported by the
		// downloader.
		mProgressBar.setMax(Integer.MAX_VALUE);
		mPercentsView = (TextView) findViewById(R.id.textDownloadPercents);
		mStopOnError = mExtras.getBoolean("stopOnError");
		tryToStartDownloading(true);

	}

	/**
	 * The network observer and a running download end with this activity, however it ends.
	 */
	@Override
	protected void onDestroy() {
		NetworkWatcher.unregisterObserver(mNetworkObserver);
		if (mResourcesDownloader != null) mResourcesDownloader.cancel();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both checks run again whatever resultCode says, because Wi-Fi may still be off after the
		// settings screen closes.
		if (requestCode == CHECK_WIFI_STATUS) {
			tryToStartDownloading(true);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * With checkConnection false the size and Wi-Fi checks are skipped; the mobile data button
	 * uses this to go straight to the download.
	 */
	private void tryToStartDownloading(final boolean checkConnection) {
		if (checkConnection) {
			// check connection
			double size = ResourcesManager.getSize();
			Utils.logError(String.valueOf((int) (size / MEGABYTE)));
			// A negative size is treated as a failure to learn the download size; the dialog lets
			// the user repeat the checks or leave with RESULT_CANCELED.
			if (size < 0) {
				AlertDialog.Builder ad = new AlertDialog.Builder(ResourceDownloaderActivity.this);
				ad.setMessage(R.string.retry_downloading);
				ad.setCancelable(true);
				ad.setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						tryToStartDownloading(true);

					}
				});

				ad.setNegativeButton(R.string.exit_button, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						setResult(RESULT_CANCELED);
						ResourceDownloaderActivity.this.finish();

					}
				});
				ad.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						setResult(RESULT_CANCELED);
						ResourceDownloaderActivity.this.finish();

					}
				});
				ad.show();
				return;
			}

			// The message shows the size in whole megabytes, truncated: 5767168 bytes gives 5.
			if (mExtras.getBoolean("checkWiFi") && !checkWiFi()) {
				AlertDialog.Builder ad = new AlertDialog.Builder(ResourceDownloaderActivity.this);
				ad.setMessage(String.format(getString(R.string.download_suggestion), (int) (size / MEGABYTE)));
				ad.setPositiveButton(R.string.wifi_button, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), CHECK_WIFI_STATUS);

					}
				});
				ad.setNeutralButton(R.string.internet3g_button, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Skips all checks, so the download starts over whatever network is
						// connected.
						tryToStartDownloading(false);
					}
				});
				ad.setNegativeButton(R.string.exit_button, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						setResult(RESULT_CANCELED);
						ResourceDownloaderActivity.this.finish();
					}
				});
				ad.setCancelable(true);
				ad.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						setResult(RESULT_CANCELED);
						ResourceDownloaderActivity.this.finish();

					}
				});
				ad.show();
				return;
			}
		}
		// The directories and caller class are read only once the checks have passed, just before
		// the first download.
		mFilesDir = new File(mExtras.getString("filesDir"));
		mDownloadFilesDir = new File(mExtras.getString("downloadFilesDir"));
		mMainActivityClass = (Class<?>) mExtras.get("mainActivityClass");

		// Registered only when errors don't stop the run; downloadComplete and onDestroy
		// unregister it.
		if (!mStopOnError) NetworkWatcher.registerObserver(mNetworkObserver);
		startDownload();
	}

	private void startDownload() {
		mResourcesDownloader = ResourcesDownloader.downloadResources(mDownloadFilesDir,
				mFilesDir, downloadState);
	}

	private void downloadComplete() {
		if (!mStopOnError) NetworkWatcher.unregisterObserver(mNetworkObserver);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels any running download and leaves with RESULT_CANCELED before the default key
		// handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mResourcesDownloader != null) {
				mResourcesDownloader.cancel();
				mResourcesDownloader = null;
			}
			setResult(RESULT_CANCELED);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Turns downloader callbacks into screen updates; the long counts are cast to int before they
	 * reach the progress methods.
	 */
	ResourcesDownloader.ResourcesDownloadState	downloadState	= new ResourcesDownloader.ResourcesDownloadState() {
												@Override
												public void startDownload(long size) {
													initProgressBar(size, false);
													// The storage check runs after the bar is set up,
													// with the size the download reported.
													checkMemory(size);
												}

												@Override
												public void downloadProgress(long downloadBytes, long fileSize) {
													ResourceDownloaderActivity.this.downloadProgress(
															(int) downloadBytes, (int) fileSize);
												}

												// The activity finishes on checkingComplete instead,
												// which ResourcesDownloader sends after the last
												// archive has been unpacked.
												@Override
												public void downloadComplete() {
													// nothing to do
												}

												@Override
												public void startChecking(long size) {
													initProgressBar(size, true);
												}

												@Override
												public void checkingProgress(long checkedBytes, long fileSize) {
													ResourceDownloaderActivity.this.checkingProgress((int) checkedBytes,
															(int) fileSize);
												}

												@Override
												public void checkingComplete() {
													ResourceDownloaderActivity.this.downloadComplete();
												}

												@Override
												public void unpackingProgress(long unpackedFiles, long filesCount) {
													ResourceDownloaderActivity.this.unpackingProgress(
															(int) unpackedFiles, (int) filesCount);
												}

												@Override
												public void onError(String error) {
													// A null error, as from an exception with no
													// message, is neither logged nor shown; only the
													// downloader reference is cleared.
													if (error != null) {
														Utils.logError(error);
														if (mStopOnError) ResourceDownloaderActivity.this.onError(error);
													}
													// Clearing the reference through the layout's queue
													// lets a later network wakeup start a fresh run.
													mLayout.post(new Runnable() {
														@Override
														public void run() {
															mResourcesDownloader = null;
														}
													});
												}

												@Override
												public void startUnpacking(long size) {
													initProgressBar(size, true);
												}
											};

	/**
	 * Shows an error dialog with no buttons, so only cancelling it closes it, and that leaves with
	 * RESULT_CANCELED; under a Korean locale a fixed network-error string replaces the given text.
	 */
	private void onError(final String error) {
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			// nothing to do
		}
		mLayout.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ResourceDownloaderActivity.this);
				String message = error;
				String lang = Locale.getDefault().getLanguage();
				if (lang.equals("ko")) message = getString(R.string.network_connection_error_ko);
				builder.setMessage(message).setTitle(getString(R.string.error_dialog_caption)).setCancelable(true)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								setResult(RESULT_CANCELED);
								ResourceDownloaderActivity.this.finish();
							}
						});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		});
	}

	/**
	 * Builds text such as the label followed by "2.5/10.0 " and the megabyte unit string.
	 */
	private void downloadProgress(int downloadBytes, int fileSize) {
		setProgress(getString(R.string.loader_downloading_progress) + " " + convertProgress(downloadBytes, fileSize),
				downloadBytes, fileSize);
	}

	private void checkingProgress(int checkedBytes, int fileSize) {
		setProgress(getString(R.string.loader_checking_progress) + " " + convertProgress(checkedBytes, fileSize),
				checkedBytes, fileSize);
	}

	private void unpackingProgress(int unpackedFiles, int fileSize) {
		setProgress(getString(R.string.loader_unpacking_progress) + " " + convertProgress(unpackedFiles, fileSize),
				unpackedFiles, fileSize);
	}

	/**
	 * The text and bar update is posted to the layout's queue; the percentage uses long
	 * arithmetic, so 30000000 bytes times 100 doesn't overflow int, and 5242880 of 10485760 gives
	 * 50.
	 */
	private void setProgress(final String text, final int bytesProgress, final int fileSize) {
		if (mPercentsView != null) {
			mLayout.post(new Runnable() {
				@Override
				public void run() {
					try {
						mPercentsView.setText(new SpannableString(text == null ? "" : text));
						mProgressBar.setProgress(bytesProgress);
					} catch (Exception ex) {
						Utils.logWarn("setProgress error");
					}
				}
			});
		}
		int percents = (int) ((bytesProgress * 100L / fileSize));
		if (percents > mProgressPercents) mProgressPercents = percents;
	}

	/**
	 * clearProgress false, used when a download starts, keeps the bar's current value and changes
	 * only its maximum; checking and unpacking pass true and restart from 0.
	 */
	private void initProgressBar(final long size, final boolean clearProgress) {
		mProgressPercents = 0;
		mLayout.post(new Runnable() {
			@Override
			public void run() {
				if (clearProgress) mProgressBar.setProgress(0);
				mProgressBar.setMax((int) size);
			}
		});
	}

	/**
	 * Converts to megabytes with one decimal: 2621440 of 10485760 gives "2.5/10.0 " plus the unit
	 * string; the default locale decides the decimal separator.
	 */
	private String convertProgress(int bytes, int sizeTotal) {
		float p = ((float) bytes) / MEGABYTE;
		float t = ((float) sizeTotal) / MEGABYTE;
		String s = String.format("%.1f/%.1f ", p, t);
		return s + getString(R.string.loader_megabytes);
	}

	/**
	 * Compares the size with the total and the free space of the filesystem holding mFilesDir.
	 * Each megabyte figure in the messages is truncated and then raised by 1: for a size of
	 * 10485760 with 4194304 free, the message gets 5 free, 11 needed and 7 missing.
	 */
	private void checkMemory(long size) {
		StatFs stat = new StatFs(mFilesDir.getAbsolutePath());
		long memorySize = (long) stat.getBlockCount() * stat.getBlockSize();
		long freeMemory = (long) stat.getFreeBlocks() * stat.getBlockSize();
		if (memorySize < size) {
			onError(String.format(getString(R.string.no_memory_message), size / MEGABYTE + 1));
		} else if (freeMemory < size) {
			onError(String.format(getString(R.string.no_free_memory_message), (int) (freeMemory / MEGABYTE) + 1,
					(int) (size / MEGABYTE) + 1, (int) ((size - freeMemory) / MEGABYTE) + 1));
		} else return;
		try {
			Thread.sleep(Long.MAX_VALUE);
		} catch (InterruptedException e) {
		}
	}

	private boolean checkWiFi() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Wi-Fi must be connected; a device without Wi-Fi has no network info for it.
		return netInfo != null && netInfo.isConnected();
	}

}
