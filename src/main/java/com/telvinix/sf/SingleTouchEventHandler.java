package com.telvinix.sf;

import android.view.MotionEvent;

/**
 * Hands the first pointer of each touch to the engine on the game thread.
 */
public class SingleTouchEventHandler implements TouchHandler
{
    public SingleTouchEventHandler()
    {
    }

    @Override
    public void onTouchEvent(MotionEvent event)
    {
        // getAction keeps the pointer-index bits; only the first pointer is read, and its id is
        // always sent as 0.
        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();

        // Touches before the game thread exists are dropped.
        if (MainActivity.gameThread != null)
        {
            MainActivity.gameThread.post(new Runnable() {
                public void run() {
                    CAndroidApplication.onTouch(action, 0, x, y);
                }
            });
        }
    }
}
