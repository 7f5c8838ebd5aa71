/*
 * Receives the game view's touch events so they can be passed on to the engine.
 */
package com.telvinix.sf;

import android.view.MotionEvent;

public interface TouchHandler
{
    void onTouchEvent(MotionEvent event);
}
