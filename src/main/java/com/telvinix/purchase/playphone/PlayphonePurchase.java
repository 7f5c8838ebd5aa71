/*
 * Adapts the PSGN billing SDK to the AndroidPurchase interface and records which item ids are
 * owned in a private SharedPreferences file. init sets the SDK properties and starts SDK
 * initialization, and only its completion callback registers this singleton as the billing
 * listener, marks the SDK ready and requests a restore of earlier purchases. unlock and
 * purchaseCurrency both go through startPurchase, which posts a purchase action to the main thread
 * while a static pending flag blocks a second request. The SDK answers through onSuccess, onFail,
 * onCancel and onRestore, which clear that flag, update the stored state and report through the
 * inherited AndroidPurchase callbacks.
 */
package com.telvinix.purchase.playphone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;

import com.playphone.psgn.PSGN;
import com.playphone.psgn.PSGNBillingInterface;
import com.playphone.psgn.PSGNConst;
import com.playphone.psgn.PSGNHandler;
import com.telvinix.diag.Log;
import com.telvinix.purchase.manager.AndroidPurchase;

import java.util.HashMap;
import java.util.Map;

public class PlayphonePurchase extends AndroidPurchase implements
		PSGNBillingInterface {
	private static final String TAG = "TelvinixPlayphonePurchase";
	public  static final String PROPERTY_SECRET_KEY = "playphone_key";
    private static final String PLAYPHONE_PURCHASES = "PlayphonePurchases";
    /**
     * Set when a purchase action is posted and cleared by each SDK result callback; while it is
     * set, startPurchase drops new requests with no failure reported.
     */
    private static boolean sPendingFlag = false;
    /**
     * Becomes true only in the init completion callback; until then showIcon and login make no SDK
     * call.
     */
    private static boolean sInited = false;
    /**
     * Last visibility requested through showIcon, kept so the init completion callback can apply
     * it; starts as shown.
     */
    private static boolean sShowIcon = true;
    
    /**
     * Single shared instance passed to PSGN.setBilling, so the SDK's billing callbacks arrive on
     * this object.
     */
    public static final PlayphonePurchase instance = new PlayphonePurchase();
    
    /**
     * Item id reported by onCancel when the SDK result carries no item id.
     */
    private static final String INVALID_ITEM_ID = "__UNKNOWN_ID__";

    /**
     * Saved by ordinal, so AVAILABLE is 0 and PURCHASED is 1; reordering the constants would
     * change the meaning of values already saved.
     */
    private enum PurchaseStates {
		AVAILABLE, PURCHASED
	};

	@Override
	public void unlock(final Map<String, String> parameters) {
		startPurchase(parameters);

	}

	@Override
	public void purchaseCurrency(final Map<String, String> parameters) {
		startPurchase(parameters);
	}

	@Override
	public boolean isPurchased(String id) {
		// Ids never written read back as AVAILABLE, so an unknown id counts as not purchased.
		SharedPreferences settings = mActivity.getSharedPreferences(PLAYPHONE_PURCHASES, Context.MODE_PRIVATE);
		return (settings.getInt(id, PurchaseStates.AVAILABLE.ordinal()) == PurchaseStates.PURCHASED
				.ordinal());
	}

	@Override
	public void consume(String id) {
	    SharedPreferences settings = mActivity.getSharedPreferences(PLAYPHONE_PURCHASES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Resets the id to AVAILABLE rather than removing the key; isPurchased treats both the
        // same.
        editor.putInt(id, PurchaseStates.AVAILABLE.ordinal());
        // commit writes synchronously, so a following isPurchased call sees the new state.
        editor.commit();
	}

	@Override
	public void init(Map<String, String> parameters) {
	    // Set property arguments
        PSGN.setProperty(PSGNConst.PROPERTY_SECRET_KEY, findParameter(parameters, PROPERTY_SECRET_KEY), mActivity);
        // Set position of icon
        PSGN.setProperty(PSGNConst.PROPERTY_ICON_GRAVITY, String.valueOf(Gravity.BOTTOM | Gravity.LEFT), mActivity);
        PSGN.setProperty(PSGNConst.PROPERTY_ICON, PSGNConst.PROPERTY_VALUE_ICON_SHOW, mActivity);
        
        // Initialization finishes asynchronously, and this object becomes the billing listener
        // only inside onComplete.
        PSGN.init(mActivity, new PSGNHandler()
        {
            public void onFail(HashMap<String, Object> result)
            {
                // On failure sInited stays false, so showIcon and login remain no-ops.
                Log.w(TAG, "Playphone SDK init failed, continuing in offline mode");
            }

            public void onComplete(HashMap<String, Object> result)
            {
                Log.d(TAG, "PSGN init completed, showing the icon!");
                // Registered before the restore action below is sent, so restore results have a
                // listener.
                PSGN.setBilling(instance);
                sInited = true;
                // Applies any visibility requested through showIcon before init finished.
                showIcon(sShowIcon);
                PSGN.doAction( PSGNConst.PSGN_RESTORE_PURCHASES );
            }
        });
	}

    @Override
	public void resume() {
        // Paired with pause: each resume increments the SDK activity count and each pause
        // decrements it, so the calls should stay balanced.
        PSGN.incrementActivity(mActivity);
    }

    @Override
	public void pause() {
        PSGN.decrementActivity(mActivity);
    }

    @Override
	public void dispose() {	
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private void startPurchase(final Map<String, String> parameters) {
		// A request made while another is pending is ignored, and the caller gets no callback for
		// it.
		if (sPendingFlag == false) {
		    // Read on the calling thread so the Runnable captures the id; a missing key gives
		    // null.
		    final String purchaseId = parameters.get("purchaseId");
	        // Set before posting, so a second call arriving before the Runnable runs is already
	        // blocked.
	        sPendingFlag = true;
			mPostCallback.postToMainThread(new Runnable() {
			      public void run() {
			          Log.d(TAG, "Try to buy");
			          HashMap<String, Object> values = new HashMap<String, Object>();
			          values.put(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID, purchaseId);
			          PSGN.doAction(PSGNConst.PSGN_PURCHASE, values);
			      }
		    });
		} 
	}

	@Override
	public void onCancel(HashMap<String, Object> data) {
        sPendingFlag = false;
        Object purchaseId = data.get(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID);
        String id =  (purchaseId != null)? purchaseId.toString() : INVALID_ITEM_ID;
        Log.d(TAG, "Canceled. Item id:  " + id);
        // Reported through the inherited onFail with CANCEL_ERROR_CODE, so callers tell a cancel
        // from a failure only by the code.
        this.onFail(id, CANCEL_ERROR_CODE);
	}

	@Override
	public void onFail(HashMap<String, Object> data) {
		sPendingFlag = false;
		Log.d(TAG, "Failed");
		Object purchaseId = data.get(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID);
		String id =  (purchaseId != null)? purchaseId.toString() : "UNKNOWN ITEM ID";
		// A failure is reported with DEFAULT_ERROR_CODE.
		this.onFail(id, DEFAULT_ERROR_CODE);
	}

    @Override
    public void onRestore(HashMap<String, Object> data)
    {
        sPendingFlag = false;
        Log.d(TAG, "Restored");
        // Each restored item is stored as PURCHASED, then reported as already purchased rather
        // than as a new success.
        String purchaseId = data.get( PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID ).toString();
        SharedPreferences settings = mActivity.getSharedPreferences( PLAYPHONE_PURCHASES, Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(purchaseId, PurchaseStates.PURCHASED.ordinal());
        editor.commit();
        // must call AlreadyPurchased
        this.onAlreadyPurchased( data.get( PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID ).toString() );
    }

	@Override
	public void onSuccess(HashMap<String, Object> data) {
        sPendingFlag = false;
	    Object purchaseId = data.get(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID);
        // A missing id becomes the empty string, and that key is still written as PURCHASED.
        String id =  (purchaseId != null)? purchaseId.toString() : "";
        SharedPreferences settings = mActivity.getSharedPreferences(PLAYPHONE_PURCHASES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(id, PurchaseStates.PURCHASED.ordinal());
        editor.commit();
		Log.d(TAG, "Success");
		// The state is committed before the success callback, so isPurchased already returns true
		// inside it.
		this.onSuccessfull(id);
	}

    @Override
    public void toggleDebugPurchase(boolean debugPurchase)
    {
        // The base class records the flag first; TEST_BILLING is set only when enabling and is not
        // reset when disabling.
        super.toggleDebugPurchase(debugPurchase);
        if (debugPurchase)
        {
            PSGN.setProperty( "GXDEBUG", "1", mActivity );
            PSGN.setProperty( PSGNConst.PROPERTY_TEST_MODE, "1", mActivity );
            PSGN.setProperty( "TEST_BILLING", "purchased", mActivity );
        }
        else
        {
            PSGN.setProperty( "GXDEBUG", "0", mActivity );
            PSGN.setProperty( PSGNConst.PROPERTY_TEST_MODE, "0", mActivity );
        }       
    }
    
    /**
     * May be called before init completes: the value is stored, sInited gates the SDK call, and
     * onComplete applies the stored value later.
     */
    public static void showIcon( boolean show )
    {
        sShowIcon = show;
        if (!sInited)
        {
            // We don't have event handler yet. Postpone operation
            return;
        }
        
        if (show)
        {
            PSGN.doAction( PSGNConst.PSGN_SHOW_ICON );
        }
        else
        {
            PSGN.doAction( PSGNConst.PSGN_HIDE_ICON );
        }
    }

    /**
     * Unlike showIcon, a login requested before init has completed is dropped, not deferred.
     */
    public static void login() {
        // Call "login" only in case SDK was successfully initialized
        if (sInited) {
            PSGN.doAction( PSGNConst.PSGN_LOGIN );
        }
    }
}
