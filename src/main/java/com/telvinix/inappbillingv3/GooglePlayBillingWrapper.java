/*
 * Wraps Google Play in-app billing v3 behind static calls and keeps a per-SKU purchase state in
 * the shared preferences file named by PURCHASING_STATES. init builds the helper and, once setup
 * succeeds, queries the inventory; each owned SKU found is marked purchased and reported through
 * the native onSuccess. startPurchase marks a SKU pending and launches the purchase flow, whose
 * listener records the result and reports success or failure to native code. consume asks the
 * helper to consume a SKU only when it is both cached and marked purchased. init must run before
 * any other call, since they use the stored activity or helper.
 */
package com.telvinix.inappbillingv3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.telvinix.WaitActivity;
import com.telvinix.diag.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * A class which wraps google play billing v3. Makes initialization and purchase requests easier.
 *
 */
public final class GooglePlayBillingWrapper {
	private final static String TAG = "BillingV3Wrapper";
	private static Activity sActivity;
	private static IabHelper sHelper;
	private static String sPublicKey;
	/**
	 * Purchase objects by SKU, as last returned by the inventory query or by a finished purchase;
	 * consume needs an entry here to act.
	 */
	private static Map<String, Purchase> sPurchases = new HashMap<String, Purchase>();
	/**
	 * When true, every state read and write uses TEST_SKU instead of the caller's SKU.
	 */
	private static boolean sDebugPurchase = false;
	/**
	 * In debug mode, the real SKUs in the order purchases were started; each success or failure
	 * report polls the oldest one, so native code hears the SKU it asked for.
	 */
	private static LinkedList<String> sSkus = new LinkedList<String>();
		
	private final static String TEST_SKU = "android.test.purchased";
	
	private final static String PURCHASING_STATES = "PurchasingStates";
		
	/**
	 * Request code passed to launchPurchaseFlow for the purchase activity.
	 */
	static final int RC_REQUEST = 12379;
	
	private static IabHelper.QueryInventoryFinishedListener sGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		
		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            if (result.isFailure()) {
            	Log.e(TAG, "Failed to query inventory: " + result);
                return;
            }
            Log.d(TAG, "Query inventory was successful.");
            // Replaces the cache rather than merging into it, so a purchase no longer in the
            // inventory drops out.
            sPurchases.clear();
            sPurchases.putAll(inventory.mPurchaseMap);
            Set<String> skus = inventory.mSkuMap.keySet();
            // Goes over the SKUs that have details in the inventory and reports each one shown as
            // owned, which also marks it purchased in preferences.
            for(String sku : skus){
            	if (inventory.hasPurchase(sku)) {
            		purchaseSuccessfull(sku);
            	}
            }
            Log.d(TAG, "Initial inventory query finished.");
		}
	};
	
	private static IabHelper.OnIabPurchaseFinishedListener sPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            if (result.isFailure()) {
                Log.e(TAG, "Error purchasing: " + result);
                purchaseFailed("");
                return;
            }      
            Log.d(TAG, "Purchase successful.");
            String sku = purchase.getSku();
			// Cached so that a later consume of this SKU can find the purchase object.
			sPurchases.put(sku, purchase);
			purchaseSuccessfull(sku);
            WaitActivity.close();
		}
	};
	
	private static IabHelper.OnConsumeFinishedListener sConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (result.isSuccess()) {
                // After a successful consume the SKU can be bought again; a failed consume leaves
                // it marked purchased.
                changePurchaseState(purchase.getSku(), PurchaseStates.AVAILABLE.ordinal());
            }
            Log.d(TAG, "End consumption flow.");
		}
	};

	/** Is not meant to be instantiated. */
	private GooglePlayBillingWrapper(){
		
	}
	
	/**
	 * Summary: Init purchase manager with activity and public key.
	 * Parameters:
	 * <p>
     * activity 
     * <p>
     * Purchase callback activity. Must be actual before billing is used.
     * <p>
     * publicKey 
     * <p>
     * The public key provided by developer.
	 */
	public static void init(Activity activity, String publicKey){
		sActivity = activity;
		sPublicKey = publicKey;
		
        // The helper is rebuilt on each call; setup runs asynchronously and the listener below
        // continues the startup.
        sHelper = new IabHelper(sActivity, sPublicKey);
        sHelper.enableDebugLogging(true);
        sHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                if (!result.isSuccess()) {
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    // On setup failure no inventory is queried, so states stay as last stored in
                    // preferences.
                    return;
                }           
                Log.d(TAG, "Setup successful. Querying inventory.");
                sHelper.queryInventoryAsync(sGotInventoryListener);
            }
        });
	}
	
	public static void dispose(){
        Log.d(TAG, "Destroying helper.");
        if (sHelper != null) sHelper.dispose();
        // Clearing the reference makes handleActivityResult return false until init runs again.
        sHelper = null;
	}
	
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data){
		// Returns false when no helper exists; otherwise the helper decides whether the result was
		// its own.
		return sHelper != null && sHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	public static void startPurchase(final String sku){
		String skuToPurchase = sku;
		if(sDebugPurchase){
			skuToPurchase = GooglePlayBillingWrapper.TEST_SKU;
		}
		// The state becomes pending before the flow starts; in debug mode, buying "gold" writes
		// PENDING under TEST_SKU and queues "gold".
		changePurchaseState(skuToPurchase, PurchaseStates.PENDING.ordinal());
		if(sDebugPurchase){
			sSkus.addLast(sku);
		}
		sHelper.launchPurchaseFlow(sActivity, skuToPurchase, RC_REQUEST, sPurchaseFinishedListener);
	}
	
	public static boolean isPurchased(final String sku){
		String skuToPurchase = sku;
		if(sDebugPurchase){
			skuToPurchase = GooglePlayBillingWrapper.TEST_SKU;
		}
		// Only the stored state is consulted, so a SKU left pending or never seen reads as not
		// purchased.
		return readPurchaseState(skuToPurchase) == PurchaseStates.PURCHASED.ordinal();
	}
	
	public static void consume(final String sku){
		Log.d(TAG, "Start consuming.");
		String skuToConsume = sku;
		if(sDebugPurchase){
			skuToConsume = GooglePlayBillingWrapper.TEST_SKU;
		}
        Purchase purchase = sPurchases.get(skuToConsume);
        // Does nothing unless the purchase is cached and its stored state is PURCHASED.
        if(purchase != null && readPurchaseState(skuToConsume) == PurchaseStates.PURCHASED.ordinal()){
        	sHelper.consumeAsync(purchase, sConsumeFinishedListener);
        }
	}
	
    private static void changePurchaseState(final String sku, final int purchaseState){
    	// Writes synchronously with commit, so the state is on disk before the caller goes on; the
    	// stored value is the enum ordinal, so reordering PurchaseStates changes what stored
    	// numbers mean.
    	SharedPreferences settings = sActivity.getSharedPreferences(PURCHASING_STATES, Context.MODE_PRIVATE);      
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(sku, purchaseState);
        editor.commit();
    }
    
    private static int readPurchaseState(final String sku){
    	SharedPreferences settings = sActivity.getSharedPreferences(PURCHASING_STATES, Context.MODE_PRIVATE);
        // A SKU with no stored entry reads as AVAILABLE.
        return settings.getInt(sku, PurchaseStates.AVAILABLE.ordinal());
    }
    
    private static void purchaseSuccessfull(final String sku){
    	String skuToPurchase = sku;
    	if(sDebugPurchase){
    		skuToPurchase = GooglePlayBillingWrapper.TEST_SKU;
    	}
    	changePurchaseState(skuToPurchase, PurchaseStates.PURCHASED.ordinal());
		if(sDebugPurchase){
			// Pairs this result with the oldest queued real SKU; poll gives null if nothing was
			// queued.
			String real_sku = sSkus.poll();
			GooglePlayBillingWrapper.onSuccess(real_sku);
		}else{
			GooglePlayBillingWrapper.onSuccess(sku);
		}
    }
    
    private static void purchaseFailed(final String sku){
    	String skuToPurchase = sku;
    	if(sDebugPurchase){
    		skuToPurchase = GooglePlayBillingWrapper.TEST_SKU;
    	}
    	changePurchaseState(skuToPurchase, PurchaseStates.AVAILABLE.ordinal());
		if(sDebugPurchase){
			String real_sku = sSkus.poll();
			GooglePlayBillingWrapper.onFail(real_sku);
		}else{
			GooglePlayBillingWrapper.onFail(sku);
		}
    }
	    
    public static void toggleDebugPurchase(boolean isDebug){
    	sDebugPurchase = isDebug;
    }
	
	
	/**
	 * Stored by ordinal: AVAILABLE is 0, PENDING is 1, PURCHASED is 2.
	 */
	private enum PurchaseStates{
		AVAILABLE,
		PENDING,
		PURCHASED;
	}
	
	/**
	 * Implemented in native code through JNI; they report the outcome of a purchase for a SKU.
	 */
	private native static void onSuccess(final String sku);
	private native static void onFail(final String sku);
}
