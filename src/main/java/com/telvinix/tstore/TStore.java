/*
 * A static front end for an in-app purchase library. init stores the activity, callback and
 * product id, and configures TStoreActivity with the app id and this class's listener. start marks
 * the product PENDING in private SharedPreferences and launches TStoreActivity on the main thread.
 * The listener then records PURCHASED (after notifying native code) or AVAILABLE, and the is*
 * methods read those states back. init must run first because every preference access goes through
 * sActivity.
 */
package com.telvinix.tstore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.feelingk.iap.IAPLib;
import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;
import com.telvinix.PostCallback;
import com.telvinix.diag.Log;

public class TStore
{
    private final static String TAG = "TStore";

    /**
     * Name of the private SharedPreferences file holding one int state per product id.
     */
    private final static String PURCHASINGSTATES = "PurchasingStates";

    private static PostCallback sCallback = null;
    private static Activity sActivity;
    /**
     * Product id that start and the listener store results under; setPid and start(pid) replace
     * it.
     */
    private static String sPid;

    /**
     * Stores the context and callback, configures TStoreActivity, and passes the dialog texts. A
     * null or empty pid is kept here but not forwarded to TStoreActivity.
     */
    static public void init(String aid, String pid, Activity activity, PostCallback callback, final String purchase_title, final String purchase_message, final String cancel_title, final String cancel_message)
    {
        sActivity = activity;
        sCallback = callback;
        sPid = pid;

        TStoreActivity.initSettings(aid, sClientListener);
        setMessages(purchase_title, purchase_message, cancel_title, cancel_message);
        if( pid != null && pid.length() > 0 )
        {
            TStoreActivity.setPid(pid);
        }
    }

    static public void setMessages(final String purchase_title, final String purchase_message, final String cancel_title,final String cancel_message)
    {
        TStoreActivity.setMessages(purchase_title,purchase_message,cancel_title,cancel_message);
    }

    static public void setPurchaseMessages(final String purchase_title, final String purchase_message)
    {
        TStoreActivity.setPurchaseMessages(purchase_title,purchase_message);
    }

    /**
     * Marks the product PENDING before launching, so isPending is true while the purchase screen
     * runs. Without init it only logs a warning.
     */
    static public void start()
    {
        if (sActivity != null && sCallback != null)
        {
            SharedPreferences settings = sActivity.getSharedPreferences(PURCHASINGSTATES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(sPid, PurchaseStates.PENDING.ordinal());
            editor.commit();

            sCallback.postToMainThread(new Runnable()
            {
                public void run()
                {
                    Intent intent = new Intent(sActivity, TStoreActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    sActivity.startActivity(intent);
                }
            });
        }
        else
        {
            Log.w(TAG, "can't start");
        }
    }

    static public void setPid(final String pid)
    {
        sPid = pid;
        TStoreActivity.setPid(pid);
    }

    /**
     * Rejects a null or empty pid with an error log; otherwise it makes the pid current in both
     * classes and starts the purchase.
     */
    static public void start(final String pid)
    {
        if( pid == null || pid.length() == 0 )
        {
            Log.e(TAG, "start(pid) : pid is empty");
            return;
        }
        setPid(pid);
        start();
    }

    static public void setAvailable(final String pid)
    {
        SharedPreferences settings = sActivity.getSharedPreferences(PURCHASINGSTATES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(sPid, PurchaseStates.AVAILABLE.ordinal());
        editor.commit();
    }

    static public boolean isPurchased(final String pid)
    {
        SharedPreferences settings = sActivity.getSharedPreferences(PURCHASINGSTATES, Context.MODE_PRIVATE);
        // A product never recorded reads as AVAILABLE, so it is neither purchased nor pending.
        return settings.getInt(pid, PurchaseStates.AVAILABLE.ordinal()) == PurchaseStates.PURCHASED.ordinal();
    }

    static public boolean isPending(final String pid)
    {
        SharedPreferences settings = sActivity.getSharedPreferences(PURCHASINGSTATES, Context.MODE_PRIVATE);
        return settings.getInt(pid, PurchaseStates.AVAILABLE.ordinal()) == PurchaseStates.PENDING.ordinal();
    }

    static public boolean isAvailable(final String pid)
    {
        SharedPreferences settings = sActivity.getSharedPreferences(PURCHASINGSTATES, Context.MODE_PRIVATE);
        return settings.getInt(pid, PurchaseStates.AVAILABLE.ordinal()) == PurchaseStates.AVAILABLE.ordinal();
    }

    private static native void setPurchaseComplete();


    /**
     * Stored by ordinal, so reordering these constants would change the meaning of states already
     * saved on the device.
     */
    private enum PurchaseStates
    {
        AVAILABLE,
        PENDING,
        PURCHASED
    }

    /**
     * Library callbacks: completion stores PURCHASED, onError stores AVAILABLE, and the cancel
     * callbacks show the cancellation dialog, which stores AVAILABLE when dismissed.
     */
    private static IAPLib.OnClientListener sClientListener = new IAPLib.OnClientListener()
    {
        public Boolean onItemQueryComplete()
        {
            Log.w(TAG,"onItemQueryComplete");
            return true;
        }

        public void onItemPurchaseComplete()
        {
            Log.w(TAG,"Purchase complete");
            // Notifies native code first, then records PURCHASED for sPid and closes the purchase
            // activity.
            setPurchaseComplete();
            SharedPreferences settings = sActivity.getSharedPreferences(PURCHASINGSTATES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(sPid, PurchaseStates.PURCHASED.ordinal());
            editor.commit();
            TStoreActivity.close();
        }

        public void onItemAuthInfo(ItemAuthInfo info)
        {
            if (info.pToken != null)
            {
                Log.w(TAG, new String(info.pToken));
            }
        }

        public void onWholeQuery(ItemAuth[] infos)
        {
        }

        public void onItemUseQuery(ItemUse infos) {
        }

        // Resets the product to AVAILABLE but does not close the purchase activity here.
        public void onError(int errorCode, int errorCode2)
        {
            Log.w(TAG, String.format("onError(%d, %d)", errorCode, errorCode2));
            setAvailable(sPid);
        }

        public void onDlgError()
        {
            Log.w(TAG, "onDlgError");
            TStoreActivity.setAvailableAndClose();
        }

        // Any of these cancel paths ends in TStoreActivity's cancellation dialog, which restores
        // AVAILABLE and finishes.
        public void onDlgPurchaseCancel()
        {
            Log.w(TAG, "onDlgPurchaseCancel");
            TStoreActivity.showCancelPurchaseDialog();
        }

        public void onJoinDialogCancel()
        {
            Log.w(TAG, "onJoinDialogCancel");
            TStoreActivity.showCancelPurchaseDialog();
        }

        public void onDlgAutoPurchaseInfoCancel()
        {
            Log.w(TAG, "onDlgAutoPurchaseInfoCancel");
            TStoreActivity.showCancelPurchaseDialog();
        }

        public void onPurchaseDismiss()
        {
            Log.w(TAG, "onPurchaseDismiss");
            TStoreActivity.showCancelPurchaseDialog();
        }
    };
}
