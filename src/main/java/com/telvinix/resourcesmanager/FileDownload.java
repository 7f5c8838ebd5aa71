package com.telvinix.resourcesmanager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file over HTTP on its own thread, reporting through a DownloadState.
 */
public final class FileDownload implements Runnable {

    /**
     * In milliseconds; this applies to connecting and to each read separately.
     */
    private static final int TIMEOUT = 15000;

    private final String mUrl;
    private final File mDestFile;
    private final DownloadState mState;
    private final boolean mRestart;

    /**
     * It is volatile because run reads it outside the lock as well.
     */
    private volatile boolean mCancelled = false;

    /**
     * @param url
     *            file to download
     * @param dir
     *            download folder, made when missing
     * @param state
     *            callbacks, called on the download thread
     * @param restart
     *            true to drop a partial file at destPath, false to go on from its end
     * @param destPath
     *            where the file is written
     * @return the running download
     */
    public static FileDownload startDownload(String url, File dir, DownloadState state,
            boolean restart, String destPath) {
        // The result of mkdirs is ignored; a missing folder surfaces as a downloadError when the
        // file is opened.
        dir.mkdirs();
        FileDownload download = new FileDownload(url, new File(destPath), state, restart);
        // Every DownloadState callback runs on this thread.
        new Thread(download, "FileDownload").start();
        return download;
    }

    /**
     * @return size of the file at url in bytes, 0 when it can't be read
     */
    public static long getFileSize(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Any status other than 200 reads as size 0, the same as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return 0;
            // getContentLength is -1 when the length is unknown or too large for an int; max maps
            // that to 0.
            return Math.max(connection.getContentLength(), 0);
        } catch (Exception e) {
            Utils.logError("Can't read the size of " + url, e);
            return 0;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private FileDownload(String url, File destFile, DownloadState state, boolean restart) {
        mUrl = url;
        mDestFile = destFile;
        mState = state;
        mRestart = restart;
    }

    /**
     * Stops the download; no callback and no write to the file follows. It does not wait for a
     * blocked read (disconnecting from here would, on this thread).
     */
    public synchronized void cancel() {
        // This is synchronized with the write block in run, so once cancel returns no further
        // write starts.
        mCancelled = true;
    }

    @Override
    public void run() {
        try {
            // Resumes from what is on disk: 40000 bytes there give "Range: bytes=40000-".
            long done = mRestart ? 0 : mDestFile.length();
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (done > 0)
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
                throw new IOException("HTTP " + code + " for " + mUrl);
            // A 200 means the server ignored Range and sent the whole file, so it starts over and
            // the file is truncated.
            if (code == HttpURLConnection.HTTP_OK)
                done = 0;
            // For a 206 the length covers only the rest: 40000 done plus 60000 sent gives 100000.
            // Without a length, -1 leaves size below done, so the short-read check never fires.
            long size = done + connection.getContentLength();
            // A download cancelled before this point makes no callback at all.
            if (mCancelled)
                return;
            mState.startDownload(size);

            InputStream in = connection.getInputStream();
            // It appends only when resuming; otherwise the old file is overwritten.
            FileOutputStream out = new FileOutputStream(mDestFile, done > 0);
            try {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    synchronized (this) {
                        // Returning here still runs the finally block, which closes both streams
                        // and the connection.
                        if (mCancelled)
                            return;
                        out.write(buffer, 0, read);
                    }
                    done += read;
                    mState.downloadProgress(done, size);
                }
            } finally {
                out.close();
                in.close();
                connection.disconnect();
            }
            // A stream that ends early is an error; the partial file stays, so a later non-restart
            // download resumes from it.
            if (!mCancelled && done < size)
                throw new IOException("Connection closed after " + done + " of " + size + " bytes");
            if (!mCancelled)
                mState.downloadComplete();
        } catch (Exception e) {
            // Some exceptions carry no message, so toString gives the error at least a class name.
            if (!mCancelled)
                mState.downloadError(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    public interface DownloadState {
        public void startDownload(long size);

        public void downloadProgress(long downloadBytes, long fileSize);

        public void downloadError(String error);

        public void downloadComplete();
    }
}
