/*
 * Adapts the IAP library to the AndroidPurchase interface and keeps a per-id state in a private
 * SharedPreferences file. init copies the configured app id, product id and dialog texts into
 * TStoreActivity's static settings. unlock and purchaseCurrency then mark the requested id PENDING
 * and launch TStoreActivity from the main thread. Completion marks the id PURCHASED, errors reset
 * it to AVAILABLE, and cancellations go back to TStoreActivity's cancel notice. Callers learn the
 * outcome through the inherited onSuccessfull and onFail callbacks.
 */
package com.telvinix.purchase.tstore;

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
import com.telvinix.purchase.manager.AndroidPurchase;

import java.util.Map;

/**
 * Purchase backend for TStore. The purchase UI runs in TStoreActivity, and results come back
 * through mClientListener using the single static sPid, so only one purchase is tracked at a time.
 */
public class TStorePurchase extends AndroidPurchase {
    private static final String TAG = "TelvinixTStorePurchase";
    private static final String PROPERTY_AID = "aid";
    private static final String PROPERTY_PURCHASE_TITLE = "purchaseTitle";
    private static final String PROPERTY_PURCHASE_MESSAGE = "purchaseMessage";
    private static final String PROPERTY_CANCEL_TITLE = "cancelTitle";
    private static final String PROPERTY_CANCEL_MESSAGE = "cancelMessage";
    private static final String PROPERTY_PURCHASE_ID = "purchaseId";

    private static final String PURCHASINGSTATES = "PurchasingStates";
    /**
     * Id of the purchase in progress, set by init and by each start(pid); because the listener and
     * fail read it, starting a second purchase before the first ends changes the id they report.
     */
    private static String sPid;
    public static final TStorePurchase instance = new TStorePurchase();

    /**
     * Saved by ordinal (AVAILABLE 0, PENDING 1, PURCHASED 2); isPurchased counts only 2, so an id
     * left PENDING reads as not purchased.
     */
    private enum PurchaseStates {
        AVAILABLE, PENDING, PURCHASED
    };

    /**
     * Handed to the library through TStoreActivity.initSettings in init, so it applies only to
     * activities started after init.
     */
    private IAPLib.OnClientListener mClientListener = new IAPLib.OnClientListener() {
        @Override
        public Boolean onItemQueryComplete() {
            Log.w(TAG, "onItemQueryComplete");
            return true;
        }

        @Override
        public void onJoinDialogCancel() {
            Log.w(TAG, "onJoinDialogCancel");
            // A declined join dialog leads to the same cancel notice as a purchase cancel, and
            // closing that notice reports the failure.
            TStoreActivity.showCancelPurchaseDialog();
            
        }

        @Override
        public void onItemPurchaseComplete() {
            Log.w(TAG, "Purchase complete");

            SharedPreferences settings = mActivity
                    .getSharedPreferences(PURCHASINGSTATES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Saved before closing and before onSuccessfull, so isPurchased already returns true
            // inside the success callback.
            editor.putInt(sPid, PurchaseStates.PURCHASED.ordinal());
            editor.commit();
            // Uses close rather than setAvailableAndClose, so no failure is reported and the
            // PURCHASED state stays.
            TStoreActivity.close();
            instance.onSuccessfull(sPid);
        }

        @Override
        public void onWholeQuery(ItemAuth[] itemauth) {
        }

        @Override
        public void onItemAuthInfo(ItemAuthInfo itemAuth) {
            // The token is only logged; nothing is stored.
            if (itemAuth.pToken != null) {
                Log.w(TAG, new String(itemAuth.pToken));
            }
        }

        @Override
        public void onItemUseQuery(ItemUse itemUse) {
        }

        @Override
        public void onError(int errorCode, int errorCode2) {
            Log.w(TAG, String.format("onError(%d, %d)", errorCode, errorCode2));

            // Resets the id to AVAILABLE and passes the library's first error code to onFail; the
            // second code is only logged, and the activity is not closed here.
            TStorePurchase.this.setAvailable(sPid);
            instance.onFail(sPid, errorCode);
        }

        @Override
        public void onDlgError() {
            Log.w(TAG, "onDlgError");
            // Closes the flow with the AVAILABLE reset and a DEFAULT_ERROR_CODE failure.
            TStoreActivity.setAvailableAndClose();
        }

        // Each cancel-type callback here shows the cancel notice, and the failure is reported only
        // when the user closes that notice.
        @Override
        public void onDlgPurchaseCancel() {
            Log.w(TAG, "onDlgPurchaseCancel");
            TStoreActivity.showCancelPurchaseDialog();
        }

        @Override
        public void onDlgAutoPurchaseInfoCancel() {
            Log.w(TAG, "onDlgAutoPurchaseInfoCancel");
            TStoreActivity.showCancelPurchaseDialog();
        }

        @Override
        public void onPurchaseDismiss() {
            Log.w(TAG, "onPurchaseDismiss");
            TStoreActivity.showCancelPurchaseDialog();
        }
    };

    @Override
    public void init(Map<String, String> parameters) {

        // With null parameters nothing is configured, and TStoreActivity keeps any earlier
        // settings.
        if (parameters != null) {
            init(
                    findParameter(parameters, PROPERTY_AID),
                    findParameter(parameters, PROPERTY_PURCHASE_ID),
                    mActivity, 
                    mPostCallback, 
                    findParameter(parameters, PROPERTY_PURCHASE_TITLE),
                    findParameter(parameters, PROPERTY_PURCHASE_MESSAGE),
                    findParameter(parameters, PROPERTY_CANCEL_TITLE),
                    findParameter(parameters, PROPERTY_CANCEL_MESSAGE) );
        }
    }

    @Override
    public void unlock(final Map<String, String> parameters) {

        if (parameters != null) {
            // Dialog texts from the unlock parameters replace those given to init; a missing key
            // becomes null.
            setPurchaseMessages(parameters.get(PROPERTY_PURCHASE_TITLE),
                    parameters.get(PROPERTY_PURCHASE_MESSAGE));
            start(parameters.get(PROPERTY_PURCHASE_ID));
        }
    }

    @Override
    public void purchaseCurrency(final Map<String, String> parameters) {
        // Currency purchases follow exactly the unlock path.
        unlock(parameters);
    }

    @Override
    public boolean isPurchased(String id) {
        SharedPreferences settings = mActivity.getSharedPreferences(
                PURCHASINGSTATES, Context.MODE_PRIVATE);
        // Unknown ids read as AVAILABLE and so count as not purchased.
        return (settings.getInt(id, PurchaseStates.AVAILABLE.ordinal()) == PurchaseStates.PURCHASED
                .ordinal());
    }

    @Override
    public void consume(String id) {
        setAvailable(id);
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void dispose() {
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode,
            Intent data) {
    }

    /**
     * Called by TStoreActivity.setAvailableAndClose to report an aborted flow for the current sPid
     * with DEFAULT_ERROR_CODE.
     */
    public static void  fail()
    {
        instance.onFail(sPid, DEFAULT_ERROR_CODE);
    }
    
    /**
     * sPid is always set, but pid is forwarded to TStoreActivity only when non-empty, so an empty
     * configured id leaves the activity's previous pid in place.
     */
    private void init(String aid,
        String pid, 
        Activity activity, 
        PostCallback postCallback,
        String purchaseTitle,
        String purchaseMessage,
        String cancelTitle,
        String cancelMessage ) {

        sPid = pid;

        // Builds the library settings now, so mClientListener is bound before any purchase starts.
        TStoreActivity.initSettings(aid, mClientListener);
        setMessages( purchaseTitle,
            purchaseMessage,
            cancelTitle,
            cancelMessage );

        if ( pid != null && pid.length() > 0 )
        {
            TStoreActivity.setPid( pid );
        }
    }

    private static void setMessages( String purchaseTitle,
        String purchaseMessage,
        String cancelTitle,
        String cancelMessage )
    {
        TStoreActivity.setMessages( purchaseTitle,
                purchaseMessage,
                cancelTitle,
                cancelMessage );
    }
    
    private static void setPurchaseMessages( String purchaseTitle,
        String purchaseMessage )
    {
        TStoreActivity.setPurchaseMessages( purchaseTitle,
                purchaseMessage );
    }
    
    /**
     * Needs both mActivity and mPostCallback; without them only a warning is logged, the id is not
     * marked PENDING and no callback is sent.
     */
    private void start() {
        if (mActivity != null && mPostCallback != null) {

            SharedPreferences settings = mActivity
                    .getSharedPreferences(PURCHASINGSTATES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // PENDING is committed before the activity launches, and isPurchased still reads false
            // for it.
            editor.putInt(sPid, PurchaseStates.PENDING.ordinal());
            editor.commit();

            mPostCallback.postToMainThread(new Runnable() {
                public void run() {
                    Intent myIntent = new Intent(mActivity,
                            TStoreActivity.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(myIntent);
                }
            });
        } else
            Log.w(TAG, "can't start");
    }

    /**
     * Keeps this class's sPid and TStoreActivity's copy equal, because the activity's dialogs and
     * setAvailableAndClose read their own copy.
     */
    private static void setPid(String value) {
        sPid = value;
        TStoreActivity.setPid(value);
    }

    private void start(String pid) {
        // An empty id fails at once.
        if (pid == null || pid.length() == 0) {
            Log.e(TAG, "start(pid) : pid is empty");
            // The null or empty id itself is passed to onFail, and no state is written.
            instance.onFail(pid, DEFAULT_ERROR_CODE);
        } else {
            setPid(pid);
            start();
        }
    }

    /**
     * Writes AVAILABLE rather than removing the key; both consume and the library error callback
     * use it.
     */
    private void setAvailable(String id) {
        SharedPreferences settings = mActivity.getSharedPreferences(
                PURCHASINGSTATES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(id, PurchaseStates.AVAILABLE.ordinal());
        editor.commit();
    }

};
