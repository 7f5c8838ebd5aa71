/* Stand-in for the TStore in-app purchase library (com.feelingk.iap): the answer to an item
 * authorisation request; pToken is null when the item is not paid. Not the vendor's code. */
package com.feelingk.iap.net;

public class ItemAuthInfo
{
    public final byte[] pToken;

    public ItemAuthInfo(byte[] token)
    {
        this.pToken = token;
    }
}
