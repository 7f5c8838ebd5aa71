/*
 * An abstract Activity that hosts a native game: it loads the "game" library, builds a FrameLayout
 * holding a GameView, and hands that view to a GameThread shared across instances. It passes pause
 * and resume to MediaManager and the game thread, but only when the activity is both resumed and
 * focused. It also forwards hardware keys to the game thread. Static helpers work through the
 * `self` field and cover UI-thread posting, storage paths and expansion-file lookup. Destroying or
 * stopping the activity ends the whole process.
 */
package com.telvinix.sf;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.telvinix.PostCallback;
import com.telvinix.diag.Log;

import java.io.File;
import java.io.FilenameFilter;

public abstract class MainActivity extends Activity implements PostCallback
{
    /**
     * Shared across activity instances: Init creates it only when null, so a recreated activity
     * gives its new view to the same thread.
     */
    public static GameThread gameThread;

    /**
     * Chosen once per process in onCreate: the multi-touch handler above API level DONUT, the
     * single-touch one otherwise.
     */
    private static TouchHandler touchHandler;
    /**
     * Filled from the default display on the first onCreate only; later instances reuse these
     * values.
     */
    public static DisplayMetrics metrics;
    /**
     * Points at the live instance for the static helpers; it is set in onCreate and cleared in
     * onDestroy and stopGame, so static calls made outside that window return empty results or do
     * nothing.
     */
    private static MainActivity self;

    static
    {
        // Loads the native library when the class is initialized, before any instance exists.
        System.loadLibrary("game");

        self = null;
    }

    private FrameLayout frameLayout;
    private GameView gameView = null;

    /**
     * Read only in Init, where it is passed to the game thread, so changing it later does not
     * affect the current view.
     */
    private int backBufferColorDepth = 32;

    /**
     * mResume follows onResume and onPause, mHasFocus follows window focus, and mResumed records
     * whether the game was last told to resume. mResumed starts true, so the first onResume after
     * creation sends no resume.
     */
    private boolean mHasFocus = true;
    private boolean mResume = true;
    private boolean mResumed = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        self = this;

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if( metrics == null )
        {
            metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        if (touchHandler == null)
        {
            if (isMultitouchSupported())
            {
                touchHandler = new MultiTouchEventHandler(this);
            }
            else
            {
                touchHandler = new SingleTouchEventHandler();
            }
        }

        // Runs last because GameView and the game thread both need the touch handler created
        // above.
        Init();
    }

    public View getView()
    {
        return frameLayout;
    }

    /**
     * Protected so subclasses can extend the setup, for example by calling setBackBufferColorDepth
     * before it runs.
     */
    protected void Init()
    {
        if( gameThread == null )
        {
            gameThread = new GameThread();
        }

        frameLayout = new FrameLayout(this);
        setContentView(frameLayout);

        gameView = new GameView(this,touchHandler);
        frameLayout.addView(gameView);

        gameThread.onViewCreated(gameView, touchHandler, backBufferColorDepth);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if( gameThread != null )
        {
            gameThread.requestExit();
        }

        self = null;

        // Ends the process after asking the game thread to exit, so static state such as
        // gameThread and metrics does not outlive the activity.
        System.exit(0);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        mResume = false;

        // Keeps pauses and resumes paired: a second onPause with no resume in between sends
        // nothing.
        if (mResumed)
        {
            mResumed = false;

            if( gameThread != null )
            {
                MediaManager.onPause();
                gameThread.onPause();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        mResume = true;
        // Resuming needs both onResume and window focus; if focus arrives later,
        // onWindowFocusChanged triggers the resume instead.
        if (mHasFocus)
            resume();
    }

    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        mHasFocus = hasFocus;
        if (mResume && mHasFocus)
            resume();
    }

    /**
     * Sends at most one resume per pause, e.g. onPause then onResume with focus gives exactly one
     * MediaManager.onPause and one MediaManager.onResume.
     */
    private void resume()
    {
        if (!mResumed)
        {
            mResumed = true;

            if( gameThread != null )
            {
                MediaManager.onResume();
                gameThread.onResume();
            }
        }
    }

    @Override
    public void postToMainThread(Runnable runnable)
    {
        post(runnable);
    }

    @Override
    public void postToGameThread(Runnable runnable)
    {
        if( gameThread != null )
        {
            gameThread.post(runnable);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Starts true, so with no game thread every key is reported handled and the default
        // handling is skipped, including Back finishing the activity.
        boolean rc = true;
        if( gameThread != null )
        {
            // Back, Menu and Search go to the game thread and are consumed; any other key gets the
            // default Activity handling.
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                gameThread.post(new Runnable() {
                    public void run() {
                        CAndroidApplication.onBackButton();
                    }
                });
            }
            else if (keyCode == KeyEvent.KEYCODE_MENU)
            {
                gameThread.post(new Runnable() {
                    public void run() {
                        CAndroidApplication.onMenuButton();
                    }
                });
            }
            else if (keyCode == KeyEvent.KEYCODE_SEARCH)
            {
                gameThread.post(new Runnable() {
                    public void run() {
                        CAndroidApplication.onSearchButton();
                    }
                });
            }
            else
            {
                rc = super.onKeyDown(keyCode, event);
            }
        }
        return rc;
    }

    /**
     * Finishes the activity, asks the game thread to exit, then terminates the process at once.
     */
    public void stopGame()
    {
        finish();

        if( gameThread != null )
        {
            gameThread.requestExit();
        }

        self = null;

        System.exit(0);
    }

    /**
     * On FROYO and later it uses the platform's external files directory and falls back to
     * internal storage when external storage is unavailable. Earlier versions build
     * Android/data/<package>/files on the SD card and create it if missing.
     */
    public File getExternalFilesDir()
    {
        File path;

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
        {
            path = getExternalFilesDir(null);
            if (path == null)
            {
                // External files storage is unavaliable
                path = getFilesDir();
            }
        }
        else
        {
            String packageName = getPackageName();
            String Sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
            path = new File(Sdcard + "/Android/data/" + packageName + "/files");
            if (!path.exists())
                path.mkdirs();
        }

        return path;
    }

    /**
     * Builds Android/obb/<package>/ on external storage and creates it if missing. With no live
     * activity it returns an empty string and does not touch storage.
     */
    static public String getExpansionFilesDir()
    {
        String path = "";
        if( self != null )
        {
            path = Environment.getExternalStorageDirectory().toString() + "/Android/obb/" + self().getPackageName() + "/";

            File f = new File(path);
            if( !f.exists() )
                f.mkdirs();
        }

        return path;
    }

    /**
     * Returns the full path of a file whose name starts with "main.", or an empty string if none
     * is found. If several files match, the one listed last wins.
     */
    static public String getMainExpansionFileName()
    {
        String name = "";
        String path = getExpansionFilesDir();
        File f = new File( path );
        if( f.exists() && f.isDirectory() )
        {
            for (String obb: f.list(new FilenameFilter()
                {
                    public boolean accept(File dir, String filename)
                    {
                        return filename.startsWith("main.");
                    }
                }))
            {
                name = obb;
            }
        }
        return (name.length() > 0) ? path + name : "";
    }

    static public String getPatchExpansionFileName()
    {
        String name = "";
        String path = getExpansionFilesDir();
        File f = new File( path );
        if( f.exists() && f.isDirectory() )
        {
            for (String obb: f.list(new FilenameFilter()
                {
                    public boolean accept(File dir, String filename)
                    {
                        return filename.startsWith("patch.");
                    }
                }))
            {
                name = obb;
            }
        }
        return (name.length() > 0) ? path + name : "";
    }

    public static boolean isMultitouchSupported()
    {
        // DONUT is API level 4, so multi-touch is assumed from API level 5 onward.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT;
    }

    /**
     * Queues the task on the UI thread through the current FrameLayout; with no activity or
     * layout, the task is dropped without running.
     */
    public static void post(Runnable runnable)
    {
        if( (self != null) && (self.frameLayout != null) )
        {
            synchronized(self.frameLayout)
            {
                self.frameLayout.post(runnable);
            }
        }
    }

    public static MainActivity self()
    {
        return self;
    }

    /**
     * On the UI thread, hides the game view before adding the video view on top; removeVideoView
     * undoes both steps in reverse order.
     */
    public void addVideoView(final View view)
    {
        post(new Runnable() {
            public void run() {
                self.gameView.setVisibility(View.INVISIBLE);
                self.frameLayout.addView(view);
            }
        });
    }

    public void removeVideoView(final View view)
    {
        post(new Runnable() {
            public void run() {
                self.frameLayout.removeView(view);
                self.gameView.setVisibility(View.VISIBLE);
            }
        });
    }

    protected void setBackBufferColorDepth(int Depth)
    {
        // Only 16, 24 or 32 are accepted; any other value, such as 8, is logged and replaced by
        // 32.
        if ((Depth != 16) && (Depth != 24) && (Depth != 32))
        {
            Log.e("sf", "Error value for screen buffer depth");
            Depth = 32;
        }

        backBufferColorDepth = Depth;
    }

    protected String getUniqueUserId()
    {
        return android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }
}
