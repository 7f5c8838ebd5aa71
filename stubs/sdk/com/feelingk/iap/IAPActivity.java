/* Stand-in for the TStore in-app purchase library (com.feelingk.iap): the activity the purchase screen
 * extends. Not the vendor's code. IAPLibInit keeps the settings (their ClientListener gets every answer);
 * popPurchaseDlg shows the library's purchase dialog: "Buy" completes the purchase if the store
 * (IAPLib.setPurchased) has the item paid, else answers onError(IAPLib.ERROR_NOT_PAID, 0); "Cancel"
 * answers onDlgPurchaseCancel, Back onPurchaseDismiss. sendItemAuth answers onItemAuthInfo on the main
 * looper. Without settings nothing answers. */
package com.feelingk.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.feelingk.iap.net.ItemAuthInfo;

public class IAPActivity extends Activity
{
    private IAPLibSetting mSetting;

    public void IAPLibInit(IAPLibSetting setting)
    {
        if (setting == null || setting.ClientListener == null)
        {
            throw new IllegalArgumentException("IAP library settings without a client listener");
        }
        mSetting = setting;
    }

    public void sendItemAuth(final String pid)
    {
        final IAPLib.OnClientListener listener = listener();
        if (listener == null)
        {
            return;
        }
        final byte[] token = IAPLib.isPaid(pid) ? ("token." + pid).getBytes() : null;
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                listener.onItemAuthInfo(new ItemAuthInfo(token));
            }
        });
    }

    /** The caller passes only the product id (null for the rest, which this stand-in does not use). */
    public void popPurchaseDlg(final String pid, String unused1, String unused2, String unused3)
    {
        final IAPLib.OnClientListener listener = listener();
        if (listener == null)
        {
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle("TStore")
            .setMessage("Buy " + pid + "?")
            .setPositiveButton("Buy", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if (IAPLib.isPaid(pid))
                    {
                        listener.onItemPurchaseComplete();
                    }
                    else
                    {
                        listener.onError(IAPLib.ERROR_NOT_PAID, 0);
                    }
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    listener.onDlgPurchaseCancel();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    listener.onPurchaseDismiss();
                }
            })
            .show();
    }

    private IAPLib.OnClientListener listener()
    {
        return mSetting == null ? null : mSetting.ClientListener;
    }
}
