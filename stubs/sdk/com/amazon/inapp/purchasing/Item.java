/* Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing): the item types.
 * The store sells entitlements only, the one type the callers handle. Not the vendor's code. */
package com.amazon.inapp.purchasing;

public final class Item
{
    public enum ItemType
    {
        ENTITLED
    }

    private Item()
    {
    }
}
