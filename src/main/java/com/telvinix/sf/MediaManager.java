/*
 * Native hooks that pause and resume the engine's audio.
 */
package com.telvinix.sf;

/**
 * The engine's audio.
 */
public class MediaManager
{
    public static native void onPause();

    public static native void onResume();
}
