/*
 * Stand-in part of the game engine (libgame.so, built from stubs/engine/game.c): every JNI native of
 * the stand-in engine records its call here, as "Class.method(arg, ...)", so that runs and tests can
 * read what reached the engine. Not the engine's code.
 */
package com.telvinix.engine;

import java.util.ArrayList;
import java.util.List;

public final class EngineRecorder
{
    private static final List<String> sCalls = new ArrayList<String>();

    private EngineRecorder()
    {
    }

    /** Called from the natives. */
    public static synchronized void record(String call)
    {
        sCalls.add(call);
        EngineRecorder.class.notifyAll();
    }

    public static synchronized List<String> calls()
    {
        return new ArrayList<String>(sCalls);
    }

    public static synchronized void clear()
    {
        sCalls.clear();
    }

    /**
     * Waits until a call starting with prefix was recorded.
     *
     * @return the call, or null when none came within timeoutMs
     */
    public static synchronized String waitFor(String prefix, long timeoutMs) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true)
        {
            for (String call : sCalls)
            {
                if (call.startsWith(prefix))
                {
                    return call;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0)
            {
                return null;
            }
            EngineRecorder.class.wait(left);
        }
    }
}
