/*
 * An IAP library activity that shows a spinner under a chain of purchase dialogs. TStore sets its
 * settings, pid and texts as statics before launch. onCreate initializes the library with those
 * settings, records the instance in sThis, then shows the pre-purchase dialog, or closes at once
 * when no pid is set. Confirming opens the library's purchase dialog; declining leads to a
 * cancellation dialog whose dismissal marks the product AVAILABLE and finishes. Static methods act
 * on sThis and do nothing once it is cleared.
 */
package com.telvinix.tstore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.feelingk.iap.IAPActivity;
import com.feelingk.iap.IAPLib;
import com.feelingk.iap.IAPLibSetting;
import com.telvinix.R;
import com.telvinix.diag.Log;

public class TStoreActivity extends IAPActivity
{
    private final static String TAG = "TStoreActivity";

    private final static String IP = null;
    private final static int PORT = 0;

    /**
     * The running instance used by the static methods; it is null before onCreate and after close
     * or setAvailableAndClose.
     */
    private static TStoreActivity sThis = null;
    /**
     * Static so TStore can set them before the activity is launched; onCreate and the dialogs read
     * them.
     */
    private static String sAid;
    private static String sPid;
    private static IAPLibSetting sSetting;

    private static String purchaseTitle;
    private static String purchaseMessage;
    private static String cancelTitle;
    private static String cancelMessage;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "start init");
        try
        {
            // Start-up failures are logged and swallowed, so the activity still goes on to show
            // its dialogs.
            this.IAPLibInit(sSetting);
        }
        catch (Exception e)
        {
            Log.i(TAG, "error init" + e.getMessage());
            e.printStackTrace();
        }
        Log.i(TAG, "finish init");
        // Set after library init, so static calls reach this instance only once init has been
        // attempted.
        sThis = this;

        LinearLayout linear_layout = new LinearLayout(this);
        linear_layout.setGravity(Gravity.CENTER);
        linear_layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(linear_layout, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        ProgressBar progress_bar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        linear_layout.addView(progress_bar, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Without a product id there is nothing to buy, so the product is reset to AVAILABLE and
        // the activity closes.
        if( sPid == null || sPid.length() == 0 )
        {
            Log.e(TAG, "pid is empty");
            setAvailableAndClose();
        }
        else
        {
            showPrePurchaseDialog();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    public static void sendAuth()
    {
        if (sThis != null)
        {
            sThis.sendItemAuth(sPid);
        }
    }

    public static void purchaseDlg()
    {
        if (sThis != null)
        {
            // Opens the library's purchase dialog for sPid; its outcome arrives through TStore's
            // listener.
            sThis.popPurchaseDlg(sPid, null, null, null);
        }
    }

    /**
     * Finishes without changing the stored state; used after a completed purchase.
     */
    public static void close()
    {
        if (sThis != null)
        {
            sThis.finish();
            sThis = null;
        }
    }

    /**
     * Restores AVAILABLE before finishing so the product no longer reads as pending. Both steps
     * are skipped when no instance is live.
     */
    public static void setAvailableAndClose()
    {
        if (sThis != null)
        {
            TStore.setAvailable(sPid);
            sThis.finish();
            sThis = null;
        }
    }

    public static void setPid(final String pid)
    {
        sPid = pid;
    }

    static public void setMessages(final String purchase_title, final String purchase_message, final String cancel_title,final String cancel_message)
    {
        purchaseTitle = purchase_title;
        purchaseMessage = purchase_message;
        cancelTitle = cancel_title;
        cancelMessage = cancel_message;
    }

    static public void setPurchaseMessages(final String purchase_title, final String purchase_message)
    {
        purchaseTitle = purchase_title;
        purchaseMessage = purchase_message;
    }

    /**
     * Only builds the settings object; onCreate initializes the library with it, so this must run
     * before the activity starts.
     */
    public static void initSettings(final String aid, final IAPLib.OnClientListener listener)
    {
        Log.i(TAG, "init IAP activity");
        sAid = aid;
        sSetting = new IAPLibSetting();
        sSetting.AppID = sAid;
        sSetting.BP_IP = IP;
        sSetting.BP_Port = PORT;
        sSetting.ClientListener = listener;
        Log.i(TAG, "init IAP activity done");
    }

    /**
     * First dialog of the flow: OK opens the purchase dialog, while Cancel or dismissing the
     * dialog leads to the cancellation dialog.
     */
    static public void showPrePurchaseDialog()
    {
        if( sThis != null )
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(sThis);
            alert.setTitle(purchaseTitle)
                .setMessage(purchaseMessage)
                .setPositiveButton(sThis.getString(R.string.tstore_dialog_ok),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            purchaseDlg();
                        }
                    })
            .setNegativeButton(sThis.getString(R.string.tstore_dialog_cancel),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        showCancelPurchaseDialog();
                    }
                })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showCancelPurchaseDialog();
                }
            })
            .show();
        }
    }

    /**
     * Last dialog of a cancelled purchase: OK or dismissing it resets the product to AVAILABLE and
     * closes the activity.
     */
    public static void showCancelPurchaseDialog()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(sThis);
        alert.setTitle(cancelTitle)
            .setMessage(cancelMessage)
            .setPositiveButton("ok",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        setAvailableAndClose();
                    }
                })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    setAvailableAndClose();
                }
            })
            .show();
    }
}
