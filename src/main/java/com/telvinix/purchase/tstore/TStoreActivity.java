/*
 * Hosts the IAP library's purchase flow in a full-screen activity that shows only a progress
 * spinner and is configured entirely through static fields set before it starts. initSettings
 * builds the library settings, and setPid and setMessages supply the product id and dialog texts;
 * onCreate then initializes the library with those settings, stores itself in sThis and shows a
 * confirmation dialog. Confirming opens the library purchase dialog through purchaseDlg, while
 * declining or dismissing leads to a cancel notice whose close calls setAvailableAndClose. close
 * and setAvailableAndClose finish the activity and clear sThis, so the static helpers act only
 * while an instance is live.
 */
package com.telvinix.purchase.tstore;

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
    private static final String TAG = "TStoreActivity";

    /**
     * Null and zero are passed as the server address and port in every setting built by
     * initSettings.
     */
    private static final String IP = null;
    private static final int PORT = 0;

    private static String sAid = null;
    /**
     * Built by initSettings and read in onCreate, so initSettings must run before the activity
     * starts; an exception from IAPLibInit is only logged and the flow continues.
     */
    private static IAPLibSetting sSetting;
    private static String sPid;

    /**
     * Current live activity, set in onCreate and cleared by close and setAvailableAndClose; the
     * helpers that check it do nothing while it is null.
     */
    private static TStoreActivity sThis = null;
    /**
     * Dialog texts read when the dialogs are built; values from an earlier purchase stay until
     * they are replaced.
     */
    private static String purchaseTitle, purchaseMessage;
    private static String cancelTitle, cancelMessage;

    @Override public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        Log.i(TAG, "start init");
        try
        {
            IAPLibInit( sSetting );
        }
        catch (Exception e)
        {
            Log.i(TAG, "error init" + e.getMessage());
            e.printStackTrace();
        }
        
        Log.i(TAG, "finish init");
        // Assigned only after IAPLibInit has been attempted, so the static helpers never reach an
        // instance before that.
        sThis = this;
        
        LinearLayout linearLayout = new LinearLayout( this );
        linearLayout.setGravity( Gravity.CENTER );
        linearLayout.setOrientation( LinearLayout.VERTICAL );
        setContentView( linearLayout, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT ) );
     
        ProgressBar progress = new ProgressBar( this, null, android.R.attr.progressBarStyleLarge );
        linearLayout.addView( progress, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
        
        // A null or empty pid skips the dialogs and ends the flow at once as a failure.
        if ( sPid != null && sPid.length() != 0 )
        {
            showPrePurchaseDialog();
        }
        else
        {
            Log.e(TAG, "pid is empty");
            setAvailableAndClose();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public static void sendAuth() {
        if (sThis != null) {
            sThis.sendItemAuth(sPid);
        }
    }
    
    public static void purchaseDlg() {
        if (sThis != null) {
            sThis.popPurchaseDlg(sPid, null, null, null);
        }
    }
    
    public static void close() 
    {
        if ( sThis != null )
        {
            // After finishing, sThis is cleared, so every static helper that checks it becomes a
            // no-op until the next onCreate.
            sThis.finish();
            sThis = null;
        }
    }
    
    /**
     * Used by the empty-pid case, the cancel notice and the dialog-error callback: it resets the
     * pid to AVAILABLE through consume, reports a DEFAULT_ERROR_CODE failure through
     * TStorePurchase.fail, then closes.
     */
    public static void setAvailableAndClose()
    {
        if ( sThis != null )
        {
            TStorePurchase.instance.consume( sPid );
            TStorePurchase.fail();
            sThis.finish();
            sThis = null;
        }
    }
    
    public static void setPid( String value )
    {
        // Only stores the id, which is read at the next onCreate, purchaseDlg, sendAuth or
        // setAvailableAndClose.
        sPid = value;
    }
    
    
    public static void setMessages( String inPurchaseTitle, String inPurchaseMessage, String inCancelTitle, String inCancelMessage )
    {
        purchaseTitle = inPurchaseTitle;
        purchaseMessage = inPurchaseMessage;
        
        cancelTitle = inCancelTitle;
        cancelMessage = inCancelMessage;
    }
    
    /**
     * Replaces only the confirmation texts and keeps the cancel texts from the last setMessages
     * call.
     */
    public static void setPurchaseMessages( String inPurchaseTitle, String inPurchaseMessage )
    {
        purchaseTitle = inPurchaseTitle;
        purchaseMessage = inPurchaseMessage;
    }
        
    /**
     * The listener passed here goes into the library settings that onCreate uses, so it receives
     * the results of every later purchase flow.
     */
    public static void initSettings( String inAppID, IAPLib.OnClientListener inClientListener )
    {
        Log.i(TAG, "init IAP activity");
        sAid = inAppID;
        sSetting = new IAPLibSetting();
        sSetting.AppID = sAid;
        sSetting.BP_IP = IP;
        sSetting.BP_Port = PORT;
        sSetting.ClientListener = inClientListener;
        Log.i(TAG, "init IAP activity done");
    }
    
    
    
    public static void showPrePurchaseDialog()
    {
        if ( sThis != null )
        {
            // The positive button opens the library purchase dialog, while the negative button and
            // a back-press dismissal both lead to the cancel notice rather than closing directly.
            new AlertDialog.Builder( sThis )
                .setTitle( purchaseTitle )
                .setMessage( purchaseMessage )
                .setPositiveButton( sThis.getString( R.string.tstore_dialog_ok ), 
                       new DialogInterface.OnClickListener() 
                       {
                            public void onClick( DialogInterface dialog, int whichButton ) 
                            {
                                purchaseDlg();
                            }
                       }
                )
                .setNegativeButton( sThis.getString( R.string.tstore_dialog_cancel ),
                        new DialogInterface.OnClickListener() 
                        {
                            public void onClick( DialogInterface dialog, int whichButton ) 
                            {
                                showCancelPurchaseDialog();
                            }
                        }
                )
                .setOnCancelListener( 
                        new DialogInterface.OnCancelListener()
                        {
                        
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                showCancelPurchaseDialog();
                            }
                        }
                )
                .show();
        }
    }
    
    public static void showCancelPurchaseDialog() 
    {
        // Acknowledging or dismissing this notice both end the flow through setAvailableAndClose,
        // so a cancellation reaches TStorePurchase as a failure.
        new AlertDialog.Builder( sThis )
            .setTitle( cancelTitle )
            .setMessage( cancelMessage )
            .setPositiveButton( "ok", 
                   new DialogInterface.OnClickListener() 
                   {
                        public void onClick( DialogInterface dialog, int whichButton ) 
                        {
                            setAvailableAndClose();
                        }
                   }
            )
            .setOnCancelListener( 
                    new DialogInterface.OnCancelListener()
                    {
                    
                        @Override
                        public void onCancel( DialogInterface dialog )
                        {
                            setAvailableAndClose();
                        }
                    }
            )
            .show();
    }
}
