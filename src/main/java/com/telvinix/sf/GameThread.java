/*
 * A single daemon thread that runs posted runnables one at a time in the order they were posted,
 * with all state guarded by this object's monitor. post, onResume and requestExit wake the loop
 * with notifyAll; while the thread is paused, posted runnables pile up in the queue. onViewCreated
 * sets the surface pixel format and starts the thread on its first call.
 */
package com.telvinix.sf;

import android.graphics.PixelFormat;

import com.telvinix.diag.Log;

import java.util.LinkedList;

/**
 * The engine's thread: runs the posted runnables in order. While paused it holds them until
 * resumed.
 */
public class GameThread extends Thread
{
    private final LinkedList<Runnable> queue = new LinkedList<Runnable>();

    private boolean paused = false;
    private boolean exit = false;

    public GameThread()
    {
        super("GameThread");
        setDaemon(true);
    }

    public void onViewCreated(GameView view, TouchHandler touchHandler, int backBufferColorDepth)
    {
        int format;
        // A depth of 16 maps to RGB_565 and 24 maps to RGB_888; any other depth, such as 32, falls
        // through to RGBA_8888.
        if (backBufferColorDepth == 16)
        {
            format = PixelFormat.RGB_565;
        }
        else if (backBufferColorDepth == 24)
        {
            format = PixelFormat.RGB_888;
        }
        else
        {
            format = PixelFormat.RGBA_8888;
        }
        view.getHolder().setFormat(format);

        synchronized (this)
        {
            // Checking for NEW under the lock keeps a later onViewCreated from calling start
            // again, which would throw IllegalThreadStateException.
            if (getState() == State.NEW)
            {
                start();
            }
        }
    }

    public synchronized void post(Runnable runnable)
    {
        queue.add(runnable);
        notifyAll();
    }

    public synchronized void onPause()
    {
        paused = true;
    }

    public synchronized void onResume()
    {
        paused = false;
        notifyAll();
    }

    public synchronized void requestExit()
    {
        exit = true;
        notifyAll();
    }

    @Override
    public void run()
    {
        while (true)
        {
            Runnable runnable;
            synchronized (this)
            {
                // The loop waits while it is not exiting and is either paused or has an empty
                // queue; exit overrides both, so any runnables still queued are dropped.
                while (!exit && (paused || queue.isEmpty()))
                {
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
                if (exit)
                {
                    return;
                }
                runnable = queue.removeFirst();
            }
            // The runnable runs outside the lock so post can keep adding meanwhile; a
            // RuntimeException is logged and the loop goes on, while an Error ends the thread.
            try
            {
                runnable.run();
            }
            catch (RuntimeException e)
            {
                Log.e("sf", "Error on the game thread", e);
            }
        }
    }
}
