/*
 * Hands a runnable to the UI thread or to the engine's game thread.
 */
package com.telvinix;

public interface PostCallback
{
    void postToMainThread(Runnable runnable);

    void postToGameThread(Runnable runnable);
}
