package com.telvinix;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * A busy screen with a progress spinner, shown while a store request runs; close() ends it.
 */
public class WaitActivity extends Activity
{
    /**
     * It is volatile because close may run on any thread.
     */
    private static volatile WaitActivity sInstance = null;

    /**
     * Finishes the live wait screen, if there is one.
     */
    public static void close()
    {
        final WaitActivity activity = sInstance;
        if (activity != null)
        {
            // It is cleared before finishing, so a second close finds nothing to finish.
            sInstance = null;
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    activity.finish();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER);
        layout.addView(new ProgressBar(this, null, android.R.attr.progressBarStyleLarge));
        setContentView(layout);

        // The instance is set only here, so a close before onCreate has no effect and the screen
        // stays.
        sInstance = this;
    }

    @Override
    protected void onDestroy()
    {
        // A newer wait screen may already have replaced this one; only our own entry is cleared.
        if (sInstance == this)
        {
            sInstance = null;
        }
        super.onDestroy();
    }
}
