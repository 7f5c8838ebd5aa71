/* Stand-in for the TStore in-app purchase library (com.feelingk.iap): the client listener the app
 * implements, and the in-memory static store behind IAPActivity. Nothing is paid unless a test calls
 * setPurchased(pid, true). Not the vendor's code. */
package com.feelingk.iap;

import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;

import java.util.HashSet;
import java.util.Set;

public final class IAPLib
{
    /** onError code when the purchase dialog was confirmed but the store has no payment for the item. */
    public static final int ERROR_NOT_PAID = 100;

    public interface OnClientListener
    {
        Boolean onItemQueryComplete();

        void onJoinDialogCancel();

        void onItemPurchaseComplete();

        void onWholeQuery(ItemAuth[] itemAuth);

        void onItemAuthInfo(ItemAuthInfo itemAuthInfo);

        void onItemUseQuery(ItemUse itemUse);

        void onError(int errorCode, int subCode);

        void onDlgError();

        void onDlgPurchaseCancel();

        void onDlgAutoPurchaseInfoCancel();

        void onPurchaseDismiss();
    }

    private static final Set<String> sPaid = new HashSet<String>();

    private IAPLib()
    {
    }

    /** Test hook: the user has paid for the product id, or not. */
    public static synchronized void setPurchased(String pid, boolean paid)
    {
        if (paid)
        {
            sPaid.add(pid);
        }
        else
        {
            sPaid.remove(pid);
        }
    }

    /** Test hook: empty the store. */
    public static synchronized void reset()
    {
        sPaid.clear();
    }

    static synchronized boolean isPaid(String pid)
    {
        return sPaid.contains(pid);
    }
}
