package com.telvinix.sf;

import android.view.MotionEvent;

/**
 * Hands every pointer of each touch to the engine on the game thread.
 */
public class MultiTouchEventHandler implements TouchHandler
{
    private final MainActivity activity;

    public MultiTouchEventHandler(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onTouchEvent(MotionEvent event)
    {
        // Masking drops the pointer-index bits from the action.
        final int masked = event.getActionMasked();
        final boolean pointerAction = masked == MotionEvent.ACTION_POINTER_DOWN || masked == MotionEvent.ACTION_POINTER_UP;
        for (int i = 0; i < event.getPointerCount(); i++)
        {
            // only the pointer at the action index goes down or up; the others still move
            final int action = (pointerAction && i != event.getActionIndex()) ? MotionEvent.ACTION_MOVE : masked;
            // A finger keeps its id across events, while its index may change.
            final int pointerId = event.getPointerId(i);
            final float x = event.getX(i);
            final float y = event.getY(i);

            // Each pointer gets its own post, so three fingers give three runnables; the values
            // are copied now, before the event is recycled.
            activity.postToGameThread(new Runnable() {
                public void run() {
                    CAndroidApplication.onTouch(action, pointerId, x, y);
                }
            });
        }
    }
}
