/* Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing): a position in the
 * in-memory store's receipt log, kept by the caller between purchase-updates requests. Not the vendor's code. */
package com.amazon.inapp.purchasing;

public final class Offset
{
    public static final Offset BEGINNING = new Offset(0);

    private final int mPosition;

    Offset(int position)
    {
        mPosition = position;
    }

    /** Reads what toString() wrote; anything else is the beginning. */
    public static Offset fromString(String value)
    {
        try
        {
            return new Offset(Math.max(0, Integer.parseInt(value)));
        }
        catch (NumberFormatException e)
        {
            return BEGINNING;
        }
    }

    int getPosition()
    {
        return mPosition;
    }

    @Override
    public String toString()
    {
        return Integer.toString(mPosition);
    }
}
