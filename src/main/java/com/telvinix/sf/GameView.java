package com.telvinix.sf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * The surface the engine draws on; touches go to the touch handler.
 */
public class GameView extends SurfaceView
{
    private final TouchHandler touchHandler;

    public GameView(Context context, TouchHandler touchHandler)
    {
        super(context);
        this.touchHandler = touchHandler;
        // Focus in touch mode lets key events such as back reach the view.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        touchHandler.onTouchEvent(event);
        // Consuming every event, including DOWN, keeps the later MOVE and UP events coming to this
        // view.
        return true;
    }
}
