package com.telvinix.sf;

/**
 * Entries of the engine's application object, called on the game thread.
 */
public class CAndroidApplication
{
    /**
     * These are implemented natively; a call before the library loads throws UnsatisfiedLinkError.
     */
    public static native void onBackButton();

    public static native void onMenuButton();

    public static native void onSearchButton();

    /**
     * action is a MotionEvent action value; pointerId is the event's pointer id.
     */
    public static native void onTouch(int action, int pointerId, float x, float y);
}
